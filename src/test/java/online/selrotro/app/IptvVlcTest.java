/*
 * Tests VlcIptvPlayerActivity as the page starts it through playWithEngine and playPremium: live
 * proxied and direct streams, reconnecting, pausing, handing a stream over to ExoPlayer with its
 * lease, the resume position, seeking, audio tracks and the actions returned to the page. It also
 * holds static helpers that IptvExoTest uses. started builds the activity just launched for a
 * result and records it in the shared players list, and closeAll destroys those players after each
 * test. field, button, awaitPlaying and advance read private state, find buttons by text and move
 * the main looper's clock, so that delayed tasks fire at exact times.
 */
package online.selrotro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import online.selrotro.stubs.StartApp;
import online.selrotro.stubs.VarsRunner;
import online.selrotro.stubs.server.StandInServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.videolan.libvlc.MediaPlayer;

/** The VLC player, started as the page starts it through VarsIPTVDeviceBridge. */
@RunWith(VarsRunner.class)
public class IptvVlcTest {
    static final String LIVE = "https://www.media-app.example/api/user/iptv/proxy/1.ts";
    /**
     * A direct link in the Xtream shape on a host other than the app's own.
     */
    static final String XTREAM = "http://xtream.media-host.example/live/u/p/7.ts";
    static final String MOVIE = "https://www.media-app.example/api/user/premium/proxy/9.mp4";
    static final String LEASE = "lease_0123456789abcdefXYZ";
    /**
     * Static so that both test classes fill and empty the same list through started and closeAll.
     */
    static final List<ActivityController<?>> players = new ArrayList<>();
    private StandInServer server;
    private MainActivity main;
    private IptvDeviceBridge bridge;

    @Before public void openPage() throws Exception {
        server = TestPage.server();
        server.register("/api/user/iptv/proxy/1.ts", new byte[188 * 20], "video/mp2t").live();
        server.register("/live/u/p/7.ts", new byte[188 * 20], "video/mp2t").live();
        // The 600 s duration and the two audio tracks feed the seek, resume and audio tests.
        server.register("/api/user/premium/proxy/9.mp4", new byte[4096], "video/mp4").live()
                .duration(600).audioTracks("English", "Português");
        CookieManager.getInstance().setCookie("https://www.media-app.example", "session=s1");
        main = TestPage.openTrusted();
        bridge = bridge(main);
    }

    static IptvDeviceBridge bridge(MainActivity main) {
        // Looks up the object the page reaches under the name VarsIPTVDeviceBridge.
        return TestPage.bridge(main, "VarsIPTVDeviceBridge", IptvDeviceBridge.class);
    }

    /** The player the activity just asked for, built as Android builds it. */
    static <A extends Activity> ActivityController<A> started(Activity from, Class<A> type) {
        // Idling first lets the bridge's posted start request run before the launched intent is
        // read.
        TestPage.idle();
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, as a real launch would.
        ActivityController<A> player = Robolectric.buildActivity(type, intent).setup();
        players.add(player);
        return player;
    }

    /** Ends the players a test left open, so no stream outlives it. */
    @After public void closePlayers() { closeAll(); }

    static void closeAll() {
        for (ActivityController<?> player : players)
            if (!player.get().isDestroyed()) player.pause().stop().destroy();
        players.clear();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not
            // inherited ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion, with the reflection error as the
            // cause.
            throw new AssertionError(e);
        }
    }

    static Button button(Activity activity, String text) {
        for (Button button : StartApp.all(activity.getWindow().getDecorView(), Button.class))
            if (text.contentEquals(button.getText())) return button;
        throw new AssertionError("no button " + text);
    }

    static void awaitPlaying(Activity player) {
        // A player counts as playing once its status TextView is gone.
        TestPage.idleUntil(() -> ((TextView) field(player, "status")).getVisibility() == View.GONE, "playing");
    }

    static void advance(long millis) {
        // Runs every main-looper task that falls due while the clock moves forward by millis.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private ActivityController<VlcIptvPlayerActivity> live(String url, String lease) {
        assertTrue(bridge.playWithEngine("Canal 1", url, "live", "ts", "vlc", lease));
        return started(main, VlcIptvPlayerActivity.class);
    }

    private ActivityController<VlcIptvPlayerActivity> movie(double start, boolean hasNext) {
        // An empty token. The helper returns only once VLC reports playing.
        assertTrue(bridge.playPremium("Filme", MOVIE, "movie", "mp4", start, false, hasNext, ""));
        ActivityController<VlcIptvPlayerActivity> vlc = started(main, VlcIptvPlayerActivity.class);
        TestPage.idleUntil(() -> vlc(vlc.get()).isPlaying(), "premium playing");
        return vlc;
    }

    private static MediaPlayer vlc(Activity player) { return field(player, "player"); }

    @Test public void liveProxiedAndXtreamStreamsPlay() {
        for (String url : new String[]{LIVE, XTREAM}) {
            VlcIptvPlayerActivity vlc = live(url, "").get();
            awaitPlaying(vlc);
            assertTrue(vlc(vlc).isPlaying());
        }
        // The proxied request goes to the app's host with the session cookie, and the direct one
        // goes to its own host.
        StandInServer.Request proxied = server.requests("/api/user/iptv/proxy/1.ts").get(0);
        assertEquals("www.media-app.example", proxied.host);
        assertEquals("session=s1", proxied.header("cookie"));
        assertEquals("xtream.media-host.example", server.requests("/live/u/p/7.ts").get(0).host);
    }

    @Test public void untrustedUrlStartsNothing() {
        // A foreign https host and plain http on the app's host are both refused, and no activity
        // is launched.
        assertFalse(bridge.playWithEngine("Canal", "https://evil.example/api/user/iptv/proxy/1.ts", "live", "ts", "vlc", ""));
        assertFalse(bridge.playWithEngine("Canal", "http://www.media-app.example/api/user/iptv/proxy/1.ts", "live", "ts", "vlc", ""));
        TestPage.idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test public void failingStreamReconnectsWithGrowingDelay() {
        server.fail("/api/user/iptv/proxy/1.ts", 502);
        VlcIptvPlayerActivity vlc = live(LIVE, "").get();
        for (int attempt = 1; attempt <= 4; attempt++) {
            int sent = attempt;
            // Waits until a reconnect is scheduled and the server has seen exactly one request per
            // attempt so far.
            TestPage.idleUntil(() -> field(vlc, "pendingReconnect") != null
                    && server.requests("/api/user/iptv/proxy/1.ts").size() == sent, "reconnect " + attempt);
            assertTrue(StartApp.shows(vlc.getWindow().getDecorView(), "Reconectando automaticamente"));
            Object pending = field(vlc, "pendingReconnect");
            // The first failure may land while setup() moves the clock; later ones land on a still clock.
            long delay = attempt == 1 ? 1000 : 1000L << (attempt - 1);
            if (attempt > 1) {
                advance(delay - 1);
                // One millisecond before the delay ends, the same scheduled reconnect is still
                // pending.
                assertSame("not before " + delay + " ms", pending, field(vlc, "pendingReconnect"));
            }
            advance(attempt == 1 ? delay : 1);
            // When the delay ends, the pending reconnect is replaced, which shows that it ran.
            assertNotSame(pending, field(vlc, "pendingReconnect"));
        }
        // Four reconnects after the first request make five requests in all.
        TestPage.idleUntil(() -> server.requests("/api/user/iptv/proxy/1.ts").size() == 5, "the fifth attempt");
    }

    @Test public void pauseStopsReconnecting() {
        VlcIptvPlayerActivity vlc = live(LIVE, "").get();
        awaitPlaying(vlc);
        ((Button) field(vlc, "playPause")).performClick();
        TestPage.idleUntil(() -> StartApp.shows(vlc.getWindow().getDecorView(), "Reprodução pausada."), "paused");
        server.stop(); // the stream breaks while paused
        try {
            // Waits until VLC's load field is cleared, which shows that the broken stream was
            // noticed while paused.
            TestPage.idleUntil(() -> field(vlc(vlc), "load") == null, "the broken stream");
            advance(30_000);
            // After 30 s, no reconnect has been scheduled and the paused message still shows.
            assertNull(field(vlc, "pendingReconnect"));
            assertEquals(1, server.requests("/api/user/iptv/proxy/1.ts").size());
            assertTrue(StartApp.shows(vlc.getWindow().getDecorView(), "Reprodução pausada."));
        } finally {
            // Restarts the server even if an assertion fails, so that later tests find it running.
            StandInServer.start();
        }
    }

    @Test public void openWithExoPlayerHandsOverTheStreamAndKeepsTheLease() throws Exception {
        server.startLease(7, LEASE);
        ActivityController<VlcIptvPlayerActivity> vlc = live(LIVE, LEASE);
        TestPage.idleUntil(() -> server.heartbeats(LEASE) == 1, "heartbeat");
        button(vlc.get(), "Abrir com ExoPlayer").performClick();
        Intent vlcIntent = vlc.get().getIntent();
        ActivityController<IptvPlayerActivity> exo = started(vlc.get(), IptvPlayerActivity.class);
        for (String key : new String[]{"iptv_url", "iptv_title", "iptv_kind", "iptv_extension", "iptv_cookie",
                "iptv_session_cookie", "iptv_playback_origin", "iptv_playback_lease"})
            assertEquals(key, vlcIntent.getStringExtra(key), exo.get().getIntent().getStringExtra(key));
        awaitPlaying(exo.get());
        // Paused behind the ExoPlayer, the VLC player counts no stall, even 21 s without progress.
        advance(3_000);
        Field stall = VlcIptvPlayerActivity.class.getDeclaredField("lastProgressAtMs");
        stall.setAccessible(true);
        // Moves the last progress 21 s into the past, so only the paused state can explain why no
        // stall reconnect follows.
        stall.setLong(vlc.get(), System.currentTimeMillis() - 21_000);
        advance(3_000);
        assertNull(field(vlc.get(), "pendingReconnect"));
        vlc.pause().stop().destroy();
        // Gives any stop request time to reach the server before the check.
        Thread.sleep(300);
        TestPage.idle();
        assertTrue(server.requests("/api/auth/playback/stop").isEmpty());
        // Closing VLC after the hand-over leaves the lease live, since ExoPlayer now holds it.
        assertEquals("live", server.leaseState(LEASE));
    }

    @Test public void premiumResumePositionAppliedOnce() {
        VlcIptvPlayerActivity vlc = movie(120, false).get();
        // The resume start of 120 s is applied on opening.
        assertEquals(120_000, vlc(vlc).getTime(), 500);
        button(vlc, "|◀").performClick();
        Button playPause = field(vlc, "playPause");
        playPause.performClick();
        TestPage.idleUntil(() -> !vlc(vlc).isPlaying(), "paused");
        playPause.performClick();
        TestPage.idleUntil(() -> vlc(vlc).isPlaying(), "playing again");
        // After jumping to 0, a pause and a resume keep the time at 0, so the resume position is
        // not applied again.
        assertEquals(0, vlc(vlc).getTime(), 500);
    }

    @Test public void premiumSeekButtonsAndSeekBarMoveTheTime() {
        VlcIptvPlayerActivity vlc = movie(60, false).get();
        button(vlc, "10s ↷").performClick();
        // Each skip moves the time by 10 s: 60 to 70 and then down to 50.
        assertEquals(70_000, vlc(vlc).getTime(), 500);
        button(vlc, "↶ 10s").performClick();
        button(vlc, "↶ 10s").performClick();
        assertEquals(50_000, vlc(vlc).getTime(), 500);
        button(vlc, "▶|").performClick();
        // The end button stops 1 s short of the 600 s duration.
        assertEquals(599_000, vlc(vlc).getTime(), 500);
        SeekBar bar = field(vlc, "seekBar");
        bar.setProgress(250);
        // The seek is applied when tracking stops, so the listener is called as a finger lift
        // would call it. Progress 250 gives 150 s, a quarter of 600 s, which fits a bar of 1000
        // steps.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(150_000, vlc(vlc).getTime(), 500);
    }

    @Test public void audioListsTracksWithPortugueseChosen() {
        VlcIptvPlayerActivity vlc = movie(0, false).get();
        TestPage.idle();
        button(vlc, "Áudio").performClick();
        // Portuguese is chosen by default and marked with ✓.
        assertArrayEquals(new CharSequence[]{"English", "Português ✓"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test public void optionsAndEpisodeButtonsReturnTheirActionToThePage() throws Exception {
        String[][] cases = {{"⋮", "offline"}, {"Próximo episódio →", "next"}};
        for (String[] which : cases) {
            // A new player for each case, since each action finishes the player.
            VlcIptvPlayerActivity vlc = movie(30, true).get();
            button(vlc, which[0]).performClick();
            if (which[0].equals("⋮")) {
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                assertEquals("Baixar offline", menu.getMenu().getItem(0).getTitle().toString());
                menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
            }
            assertTrue(vlc.isFinishing());
            shadowOf(main).receiveResult(vlc.getIntent(), shadowOf(vlc).getResultCode(), shadowOf(vlc).getResultIntent());
            String event = TestPage.script(main, "vars-native-premium-result");
            // "{detail:" has 8 characters. The substring keeps what follows it, less the closing
            // three characters, which leaves the JSON object.
            JSONObject detail = new JSONObject(event.substring(event.indexOf("{detail:") + 8, event.length() - 3));
            assertEquals(which[1], detail.getString("action"));
            // The progress in the result carries the 600 s duration and a position near the 30 s
            // start.
            assertEquals(600, detail.getJSONObject("progress").getDouble("duration"), 0);
            assertEquals(30, detail.getJSONObject("progress").getDouble("position"), 5);
            TestPage.scripts(main).clear();
        }
    }
}
