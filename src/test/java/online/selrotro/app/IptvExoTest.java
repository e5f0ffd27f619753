/*
 * Tests the ExoPlayer-based IptvPlayerActivity and the inline PlayerView on the phone edition,
 * driving both through the page's IptvDeviceBridge against a StandInServer. Each test opens a
 * trusted page with a session cookie. It then reads stream requests, lease heartbeats and stop
 * calls back from the server, and checks player results by delivering them to MainActivity and
 * reading the scripts they run on the page. It borrows its helpers from IptvVlcTest, whose
 * closeAll runs after each test so that no player keeps streaming. The ZoomedWebView shadow fixes
 * the page scale that assertAt uses to turn page coordinates into view pixels.
 */
package online.selrotro.app;

import static online.selrotro.app.IptvVlcTest.LEASE;
import static online.selrotro.app.IptvVlcTest.LIVE;
import static online.selrotro.app.IptvVlcTest.advance;
import static online.selrotro.app.IptvVlcTest.awaitPlaying;
import static online.selrotro.app.IptvVlcTest.button;
import static online.selrotro.app.IptvVlcTest.field;
import static online.selrotro.app.IptvVlcTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import online.selrotro.stubs.StartApp;
import online.selrotro.stubs.VarsRunner;
import online.selrotro.stubs.server.StandInServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** On the phone edition: the ExoPlayer player, the inline player and the lease. */
@RunWith(VarsRunner.Phone.class)
@Config(shadows = IptvExoTest.ZoomedWebView.class)
public class IptvExoTest {
    /** The page zoom, which Robolectric's WebView leaves at 0, as a phone's 2.5. */
    @Implements(WebView.class)
    public static class ZoomedWebView extends RecordingWebView {
        /**
         * assertAt multiplies page coordinates by this scale. At the default 0 every expected size
         * would round to 0.
         */
        @Implementation protected float getScale() { return 2.5f; }
    }

    /**
     * The proxied path that LIVE points to.
     */
    private static final String TS = "/api/user/iptv/proxy/1.ts";
    private StandInServer server;
    private MainActivity main;
    private IptvDeviceBridge bridge;

    @Before public void openPage() throws Exception {
        server = TestPage.server();
        // Twenty 188-byte transport stream packets, served as an MPEG-TS live stream.
        server.register(TS, new byte[188 * 20], "video/mp2t").live();
        // Set before the page opens. The tests expect this cookie on both the stream request and
        // the heartbeat.
        CookieManager.getInstance().setCookie("https://www.media-app.example", "session=s1");
        main = TestPage.openTrusted();
        bridge = IptvVlcTest.bridge(main);
    }

    @After public void closePlayers() {
        IptvVlcTest.closeAll();
    }

    /**
     * Starts through play, which picks ExoPlayer, then builds the activity from the intent it
     * launched and waits until its status line is hidden.
     */
    private IptvPlayerActivity exo(String lease) {
        assertTrue(bridge.play("Canal 1", LIVE, "live", "ts", lease));
        IptvPlayerActivity exo = started(main, IptvPlayerActivity.class).get();
        awaitPlaying(exo);
        return exo;
    }

    /** Hands the player's result back to the page, as Android does when it finishes. */
    private List<String> deliver(Activity player) {
        // Only a finished player has a final result to hand back.
        assertTrue(player.isFinishing());
        // Clearing the scripts first leaves only the ones this result causes in the returned list.
        TestPage.scripts(main).clear();
        shadowOf(main).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        return TestPage.scripts(main);
    }

    @Test public void exoPlaysAndReportsProgressOnClose() throws Exception {
        server.startLease(7, LEASE);
        IptvPlayerActivity exo = exo(LEASE);
        StandInServer.Request stream = server.requests(TS).get(0);
        assertEquals("session=s1", stream.header("cookie"));
        Thread.sleep(1_000); // the stand-in's position follows wall time
        button(exo, "✕").performClick();
        String result = shadowOf(exo).getResultIntent().getStringExtra("premiumProgress");
        JSONObject progress = new JSONObject(result);
        // The position is expected between 1 and 4 s after about a second of wall time. A live
        // stream reports a duration of 0.
        assertEquals(2.5, progress.getDouble("position"), 1.5);
        assertEquals(0, progress.getDouble("duration"), 0);
        assertFalse(progress.getBoolean("completed"));
        List<String> page = deliver(exo);
        assertEquals(2, page.size());
        // The page gets two scripts in order: first the progress event, whose detail is the exact
        // JSON in the result, and then the closed event.
        assertTrue(page.get(0).contains("vars-native-iptv-progress") && page.get(0).contains("{detail:" + result + "}"));
        assertTrue(page.get(1).contains("new Event('vars-native-iptv-closed')"));
        // Destroying the player is what sends the lease stop, so the wait comes after closeAll.
        IptvVlcTest.closeAll();
        TestPage.idleUntil(() -> "stopped".equals(server.leaseState(LEASE)), "closing sends stop");
    }

    @Test public void transmitGivesTheCancelableAction() {
        // An empty lease, since this test checks only the transmit action.
        IptvPlayerActivity exo = exo("");
        button(exo, "Transmitir para TV").performClick();
        assertTrue(shadowOf(exo).getResultIntent().getBooleanExtra("requestTransmit", false));
        List<String> page = deliver(exo);
        String last = page.get(page.size() - 1);
        assertTrue(last, last.contains("'vars-native-iptv-action',{detail:'transmit',cancelable:true}"));
        // DOM dispatchEvent returns false once a listener cancels the event, so the closed event
        // follows only when the page lets the action through.
        assertTrue(last, last.contains("if(window.dispatchEvent(action))window.dispatchEvent(new Event('vars-native-iptv-closed'))"));
    }

    @Test public void leaseHeartbeatAndRejectionEndThePlayer() {
        server.startLease(7, LEASE);
        IptvPlayerActivity exo = exo(LEASE);
        // The first heartbeat goes out right after the player starts, before any clock advance.
        TestPage.idleUntil(() -> server.heartbeats(LEASE) == 1, "first heartbeat");
        StandInServer.Request beat = server.requests("/api/auth/playback/heartbeat").get(0);
        // Heartbeats go to the app's host with the page's session cookie, and the lease is in the
        // body.
        assertEquals("www.media-app.example", beat.host);
        assertEquals("session=s1", beat.header("cookie"));
        assertTrue(beat.body.contains(LEASE));
        advance(25_000);
        // After 25 s the second heartbeat follows. Once the lease is revoked, the next heartbeat's
        // rejection ends the player with a toast.
        TestPage.idleUntil(() -> server.heartbeats(LEASE) == 2, "heartbeat after 25 s");
        server.revokeLease(LEASE);
        advance(25_000);
        TestPage.idleUntil(exo::isFinishing, "the player ending on 409");
        assertEquals("O limite de telas da conta foi atingido.", ShadowToast.getTextOfLatestToast());
    }

    private PlayerView inline() {
        // Returns null once no PlayerView is left in the window, which the end of the inline test
        // relies on.
        return StartApp.find(main.getWindow().getDecorView(), PlayerView.class);
    }

    /**
     * Expected margins are the WebView's screen offset from the overlay's parent plus the page
     * coordinate times the scale. With scale 2.5, left 10 and width 320 give 25 plus the offset
     * and 800 pixels.
     */
    private void assertAt(double left, double top, double width, double height) {
        View web = TestPage.web(main), root = (View) inline().getParent();
        float scale = TestPage.web(main).getScale();
        int[] page = new int[2], over = new int[2];
        web.getLocationOnScreen(page);
        root.getLocationOnScreen(over);
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) inline().getLayoutParams();
        assertEquals(View.VISIBLE, inline().getVisibility());
        assertEquals(page[0] - over[0] + Math.round(left * scale), at.leftMargin);
        assertEquals(page[1] - over[1] + Math.round(top * scale), at.topMargin);
        assertEquals(Math.round(width * scale), at.width);
        assertEquals(Math.round(height * scale), at.height);
    }

    @Test public void inlinePlayerFollowsTheRectangleOverThePage() {
        assertTrue(bridge.playInline("Canal 1", LIVE, "live", "ts", 10, 20, 320, 180));
        TestPage.idle();
        // Sharing a parent and sitting at a higher child index than the WebView, the player draws
        // over the page.
        assertTrue("over the page", ((android.view.ViewGroup) inline().getParent()).indexOfChild(inline())
                > ((android.view.ViewGroup) inline().getParent()).indexOfChild(TestPage.web(main)));
        assertAt(10, 20, 320, 180);
        // The page is told with vars-inline-iptv-ready once the first frame shows.
        TestPage.idleUntil(() -> TestPage.script(main, "vars-inline-iptv-ready") != null, "first frame");
        bridge.updateInline(40, 60, 160, 90);
        TestPage.idle();
        assertAt(40, 60, 160, 90);
        // A width of 1 hides the player instead of removing it. stopInline is what removes it from
        // the window.
        bridge.updateInline(40, 60, 1, 90);
        TestPage.idle();
        assertEquals(View.GONE, inline().getVisibility());
        bridge.stopInline();
        TestPage.idle();
        assertNull(inline());
    }

    @Test public void inlineFailingStreamIsRestartedWithGrowingBackoff() {
        server.fail(TS, 503);
        assertTrue(bridge.playInline("Canal 1", LIVE, "live", "ts", 0, 0, 320, 180));
        TestPage.idleUntil(() -> !server.requests(TS).isEmpty(), "the first load");
        ExoPlayer player = (ExoPlayer) inline().getPlayer();
        TestPage.idleUntil(() -> player.getPlaybackState() == ExoPlayer.STATE_IDLE, "the failure");
        // 999 ms and then 1 ms bracket the 1 s first delay exactly.
        advance(999);
        assertEquals("not restarted before 1 s", 1, server.requests(TS).size());
        advance(1);
        TestPage.idleUntil(() -> server.requests(TS).size() == 2 && player.getPlaybackState() == ExoPlayer.STATE_IDLE,
                "the second failure");
        // The stream is made healthy again so that the third attempt can play.
        server.reset();
        server.register(TS, new byte[188 * 20], "video/mp2t").live();
        // The second restart waits 2 s, so at 1999 ms the player is still idle and at 2000 ms it
        // starts buffering.
        advance(1999);
        assertEquals("the next attempt waits 2 s", ExoPlayer.STATE_IDLE, player.getPlaybackState());
        advance(1);
        assertEquals(ExoPlayer.STATE_BUFFERING, player.getPlaybackState());
        TestPage.idleUntil(player::isPlaying, "the restarted stream");
        assertNotNull(TestPage.script(main, "vars-inline-iptv-ready"));
    }
}
