/*
 * Tests the checks that IptvDeviceBridge and NativeTvBridge make on arguments before they call
 * their host, and the URL shape that XtreamDirectUrl accepts for direct stream links. A recording
 * Host serves as the host of both bridges. Each call it accepts adds a line to calls, so an empty
 * list proves that a rejected call never reached it. Its allowed flag withdraws permission, and
 * its failing flag makes every recorded call throw. The last test loads real pages into
 * MainActivity to check which page origins make the bridge available.
 */
package online.selrotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import online.selrotro.stubs.VarsRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the bridges and the stream-link check apply before anything reaches the app. */
@RunWith(VarsRunner.class)
public class BridgeRulesTest {
    private static final String TITLE = "Canal";
    /**
     * A proxied https path on the app's host; the Host-based tests use it wherever the URL must
     * pass.
     */
    private static final String URL = "https://www.media-app.example/api/user/iptv/proxy/1.ts";

    /** Records what reaches the host; allowed and failing on demand. */
    private static final class Host implements IptvDeviceBridge.Host, NativeTvBridge.Host {
        /**
         * The accepted host calls in order, each as the text its method builds. tvBridgeError adds
         * to it directly, so errors are recorded even while failing is set.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Answers both nativeIptvAllowed and nativeTvAllowed, so one flag withdraws permission
         * from either bridge.
         */
        boolean allowed = true;
        /**
         * When set, every call that goes through record throws instead of being recorded.
         */
        boolean failing;

        /**
         * Returns true so that the boolean host methods can return its result directly.
         */
        private boolean record(String call) {
            if (failing) throw new IllegalStateException("host failed");
            calls.add(call);
            return true;
        }

        @Override public boolean nativeIptvAllowed() { return allowed; }
        /**
         * The recorded text carries kind, format, engine and token, so the expected list can show
         * what the bridge passed on, such as the engine that play fills in.
         */
        @Override public boolean openNativeIptv(String title, String url, String kind, String format, String engine, String token) { return record("open " + kind + " " + format + " " + engine + " " + token); }
        @Override public boolean openInlineNativeIptv(String title, String url, String kind, String format, double left, double top, double width, double height) { return record("inline " + width + "x" + height); }
        @Override public boolean openNativePremium(String title, String url, String kind, String format, double start, boolean mini, boolean back, String token) { return record("premium " + start); }
        @Override public void updateInlineNativeIptv(double left, double top, double width, double height) { record("update " + left); }
        @Override public void closeInlineNativeIptv() { record("close"); }
        @Override public boolean nativeTvAllowed() { return allowed; }
        @Override public boolean tvCastActive() { return record("active"); }
        /**
         * A failing host throws inside record before the JSON is returned, which lets the test see
         * the bridge's own fallback value.
         */
        @Override public String tvCastState() { record("state"); return "{\"active\":true}"; }
        @Override public void tvCastCommand(String action, double seconds) { record(action + " " + seconds); }
        @Override public void requestTvTransmit(String id, String title, String server, String subtitle, String kind, String context) { record("transmit " + id + " " + kind); }
        @Override public void requestTvTranscode(String id) { record("transcode " + id); }
        @Override public void requestTvDisconnect(String id) { record("disconnect " + id); }
        /**
         * Bypasses record, so an error report is never turned into an exception by the failing
         * flag.
         */
        @Override public void tvBridgeError(String id, String message) { calls.add("error " + id + " " + message); }
    }

    @Test public void iptvBridgeChecksEveryArgumentBeforeTheHost() {
        Host host = new Host();
        IptvDeviceBridge bridge = new IptvDeviceBridge(host);
        // Each call in this block breaks one rule while its other arguments are valid, so a false
        // result pins that rule: a 241-character title, an 8193-character URL, an unknown kind,
        // format or engine, a non-finite or too large position, a negative or too large size, and
        // a premium call with kind live or with a NaN, too large or negative start.
        assertFalse(bridge.play("x".repeat(241), URL, "live", "ts", "t"));
        assertFalse(bridge.play(TITLE, "x".repeat(8193), "live", "ts", "t"));
        assertFalse(bridge.play(TITLE, URL, "radio", "ts", "t"));
        assertFalse(bridge.play(TITLE, URL, "live", "m3u8x", "t"));
        assertFalse(bridge.playWithEngine(TITLE, URL, "live", "ts", "mpv", "t"));
        assertFalse(bridge.playInline(TITLE, URL, "live", "ts", Double.NaN, 0, 10, 10));
        assertFalse(bridge.playInline(TITLE, URL, "live", "ts", 100001, 0, 10, 10));
        assertFalse(bridge.playInline(TITLE, URL, "live", "ts", 0, 0, -1, 10));
        assertFalse(bridge.playInline(TITLE, URL, "live", "ts", 0, 0, 10, 10001));
        assertFalse(bridge.playPremium(TITLE, URL, "live", "mp4", 0, false, false, "t"));
        assertFalse(bridge.playPremium(TITLE, URL, "movie", "mp4", Double.NaN, false, false, "t"));
        assertFalse(bridge.playPremium(TITLE, URL, "movie", "mp4", 604801, false, false, "t"));
        assertFalse(bridge.playPremium(TITLE, URL, "movie", "mp4", -1, false, false, "t"));
        // updateInline returns nothing, so its rejection shows only as a missing "update" line in
        // the check below.
        bridge.updateInline(0, 0, Double.POSITIVE_INFINITY, 1);
        // None of the rejected calls got through to the host.
        assertTrue(host.calls.isEmpty());

        // The same bridge still accepts valid calls after the rejections, so rejection leaves no
        // state behind.
        assertTrue(bridge.play(TITLE, URL, "live", "ts", "lease"));
        // A null token reaches the host unchanged and is recorded as the text "null".
        assertTrue(bridge.playWithEngine(TITLE, URL, "series", "mkv", "vlc", null));
        // A negative left and a zero size pass. Only non-finite values, positions out of range and
        // negative sizes were refused above.
        assertTrue(bridge.playInline(TITLE, URL, "live", "ts", -5, 0, 0, 0));
        // A start of 604800 passes, while 604801 was refused, so the limit is inclusive.
        assertTrue(bridge.playPremium(TITLE, URL, "series", "mp4", 604800, true, true, "t"));
        bridge.updateInline(12, 0, 10, 10);
        // The first entry shows that play hands the host engine exo when no engine is given.
        assertEquals(List.of("open live ts exo lease", "open series mkv vlc null", "inline 0.0x0.0",
                "premium 604800.0", "update 12.0"), host.calls);

        // Without permission, isAvailable and play fail, but stopInline is not gated and still
        // reaches the host.
        host.allowed = false;
        assertFalse(bridge.isAvailable());
        assertFalse(bridge.play(TITLE, URL, "live", "ts", "t"));
        bridge.stopInline();
        assertEquals("close still reaches the host", "close", host.calls.get(host.calls.size() - 1));
        host.allowed = true;
        host.failing = true;
        // record throws here, yet play returns false, so the bridge turns a host exception into a
        // false result.
        assertFalse("a failing host reads as false", bridge.play(TITLE, URL, "live", "ts", "t"));
    }

    @Test public void tvBridgeChecksIdsAndInputAndReportsErrorsToThePage() {
        Host host = new Host();
        NativeTvBridge bridge = new NativeTvBridge(host);
        // Each call breaks one rule: a dot in the id, a 65-character id, a 241-character title, an
        // 8193-character server, a 121-character subtitle, a null context, a stop command with 1
        // s, an empty id and an id with a space.
        bridge.transmit("a.b", TITLE, "{}", "", "video", "{}");
        bridge.transmit("x".repeat(65), TITLE, "{}", "", "video", "{}");
        bridge.transmit("id1", "x".repeat(241), "{}", "", "video", "{}");
        bridge.transmit("id1", TITLE, "x".repeat(8193), "", "video", "{}");
        bridge.transmit("id1", TITLE, "{}", "x".repeat(121), "video", "{}");
        bridge.transmit("id1", TITLE, "{}", "", "video", null);
        bridge.command("stop", 1);
        bridge.disconnect("");
        bridge.transcode("a b");
        // Rejected input is dropped silently. Not even tvBridgeError is called, because it would
        // have added to calls.
        assertTrue(host.calls.isEmpty());

        // Underscores and hyphens pass in ids. The expected list shows that kind tv reaches the
        // host as video, while adult passes through unchanged.
        bridge.transmit("id_1", TITLE, "{}", "", "tv", "{}");
        bridge.transmit("id-2", TITLE, "{}", "", "adult", "{}");
        bridge.command("seek", 90);
        bridge.disconnect("id3");
        bridge.transcode("id4");
        // isActive and state forward to the host, which records "active" and "state".
        assertTrue(bridge.isActive());
        assertEquals("{\"active\":true}", bridge.state());
        assertEquals(List.of("transmit id_1 video", "transmit id-2 adult", "seek 90.0", "disconnect id3",
                "transcode id4", "active", "state"), host.calls);

        host.calls.clear();
        // Without permission the host is not consulted: isActive gives false and state gives "{}",
        // with nothing recorded. transmit and transcode report a message to the page, while
        // disconnect and command are dropped without a word.
        host.allowed = false;
        assertFalse(bridge.isActive());
        assertEquals("{}", bridge.state());
        bridge.transmit("id5", TITLE, "{}", "", "video", "{}");
        bridge.transcode("id6");
        bridge.disconnect("id7");
        bridge.command("play", 0);
        assertEquals(List.of("error id5 Abra o VARS FLIX para transmitir.",
                "error id6 Abra o VARS FLIX para preparar o vídeo."), host.calls);

        host.calls.clear();
        host.allowed = true;
        // With a failing host, transmit and transcode each turn the exception into their own error
        // message, and state falls back to "{}".
        host.failing = true;
        bridge.transmit("id8", TITLE, "{}", "", "video", "{}");
        bridge.transcode("id9");
        assertEquals("{}", bridge.state());
        assertEquals(List.of("error id8 Não foi possível iniciar a transmissão.",
                "error id9 Não foi possível preparar o formato para a TV."), host.calls);
    }

    /**
     * Parses the text with android.net.Uri so that the checks run on the same Uri type that the
     * bridge uses.
     */
    private static boolean xtream(String url, String kind, String extension) {
        return XtreamDirectUrl.isAllowed(Uri.parse(url), kind, extension);
    }

    @Test public void directStreamLinksMustHaveTheXtreamShape() {
        // Accepted are http or https, an explicit port, a path prefix before the kind segment, and
        // extensions that differ only in case, either in the URL or in the expected argument.
        assertTrue(xtream("https://xtream.media-host.example/movie/u/p/1.mp4", "movie", "mp4"));
        assertTrue(xtream("http://xtream.media-host.example:8080/live/u/p/7.TS", "live", "ts"));
        assertTrue(xtream("https://xtream.media-host.example/base/series/u/p/3.mkv", "series", "MKV"));
        // 172.32.x lies just past the 172.16 to 172.31 private block tested below, so it counts as
        // a public host.
        assertTrue("172.32 is public", xtream("http://172.32.0.1/live/u/p/7.ts", "live", "ts"));

        // Refused are a non-http scheme, a query, a fragment and user info in the authority.
        assertFalse(xtream("ftp://xtream.media-host.example/movie/u/p/1.mp4", "movie", "mp4"));
        assertFalse(xtream("https://xtream.media-host.example/movie/u/p/1.mp4?token=1", "movie", "mp4"));
        assertFalse(xtream("https://xtream.media-host.example/movie/u/p/1.mp4#t", "movie", "mp4"));
        assertFalse(xtream("https://user@xtream.media-host.example/movie/u/p/1.mp4", "movie", "mp4"));
        // Local names and loopback, private and link-local addresses are refused. 172.16 and
        // 172.31 test both ends of the private 172 block.
        for (String host : new String[]{"localhost", "tv.localhost", "box.local", "db.internal", "127.0.0.1",
                "10.0.0.2", "192.168.1.5", "169.254.1.1", "172.16.0.1", "172.31.9.9"})
            assertFalse(host, xtream("http://" + host + "/live/u/p/7.ts", "live", "ts"));
        // Also refused: a path without the two segments before the id, a kind that differs from
        // the path, an empty segment, a non-numeric id, an extension that differs from the
        // expected one, and an unknown kind.
        assertFalse(xtream("https://xtream.media-host.example/movie/1.mp4", "movie", "mp4"));
        assertFalse(xtream("https://xtream.media-host.example/movie/u/p/1.mp4", "live", "mp4"));
        assertFalse(xtream("https://xtream.media-host.example/movie//p/1.mp4", "movie", "mp4"));
        assertFalse(xtream("https://xtream.media-host.example/movie/u/p/one.mp4", "movie", "mp4"));
        assertFalse(xtream("https://xtream.media-host.example/movie/u/p/1.mkv", "movie", "mp4"));
        assertFalse(xtream("https://xtream.media-host.example/movie/u/p/1.mp4", "music", "mp4"));
    }

    @Test public void bridgesTrustOnlyTheAppsHostsOverHttps() throws Exception {
        MainActivity activity = TestPage.open();
        IptvDeviceBridge bridge = TestPage.bridge(activity, "VarsIPTVDeviceBridge", IptvDeviceBridge.class);
        for (String page : new String[]{"http://www.media-app.example/app", "https://www.media-app.example:8443/app",
                "https://tv.media-app.example/app", "https://media-app.example.evil.example/app"}) {
            TestPage.load(activity, page);
            assertFalse(page, bridge.isAvailable());
        }
        // The host is matched without regard to case, and an explicit :443 counts as the default
        // https port.
        TestPage.load(activity, "https://MEDIA-APP.example:443/app");
        assertTrue(bridge.isAvailable());
        // A trusted page does not make every URL playable. A proxy path must still use https and
        // be on the app's host.
        assertFalse("a proxied path over http is neither trusted nor a direct link",
                bridge.play(TITLE, "http://www.media-app.example/api/user/iptv/proxy/1.ts", "live", "ts", null));
        assertFalse(bridge.play(TITLE, "https://cdn.media-host.example/api/user/iptv/proxy/1.ts", "live", "ts", null));
    }
}
