/*
 * Calls NativeMusicBridge methods as the page's script would, with tracks registered on the test
 * server, and reads each answer back from the script the bridge evaluates. An answer has the form
 * RESULT, the quoted request id, then JSON.parse of a string. The answer helper waits for that
 * script and unwraps the JSON inside it. serverBack restarts the server after every test, because
 * one test stops it.
 */
package online.selrotro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import online.selrotro.stubs.ShadowServiceWorkerController;
import online.selrotro.stubs.VarsRunner;
import online.selrotro.stubs.server.StandInServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The page's native music, called as the page's script calls VarsMusicDeviceBridge. */
@RunWith(VarsRunner.class)
public class NativeMusicBridgeTest {
    /**
     * Every answer script begins with this prefix, followed by the request id as a JSON string.
     */
    private static final String RESULT = "window.__varsNativeMusicResult?.(";

    @After public void serverBack() {
        StandInServer.start();
    }

    @Test public void searchFindsMatchingTracksAndResolveGivesPlayableUrl() throws Exception {
        StandInServer server = TestPage.server();
        byte[] audio = audio(512);
        server.addTrack("sol_1", "Sol de Verão", "Banda Clara", audio);
        server.addTrack("sol_2", "Outro Sol", "Banda Clara", audio(64));
        server.addTrack("lua_1", "Lua Cheia", "Banda Escura", audio(64));
        MainActivity activity = TestPage.openTrusted();
        NativeMusicBridge bridge = bridge(activity);

        // "sol" matches the two titles containing "Sol", whatever their case or position, and not
        // "Lua Cheia".
        bridge.search("s1", "sol");
        JSONArray tracks = answer(activity, "s1").getJSONArray("tracks");
        assertEquals(2, tracks.length());
        assertTrue(tracks.toString().contains("\"sol_1\"") && tracks.toString().contains("\"sol_2\""));
        assertFalse(tracks.toString().contains("lua_1"));

        bridge.resolve("r1", "sol_1");
        JSONObject track = answer(activity, "r1");
        assertEquals("Sol de Verão", track.getString("title"));
        assertEquals("Banda Clara", track.getString("artist"));
        String url = track.getString("url");
        assertTrue(url, url.startsWith("https://"));
        // The resolved URL must serve the same bytes that were registered for the track.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(audio, ByteStreams.toByteArray(in));
        }
    }

    @Test public void preparedTrackResolvesAndPlaysOfflineWithRanges() throws Exception {
        StandInServer server = TestPage.server();
        byte[] audio = audio(1000);
        server.addTrack("mar_3", "Mar Aberto", "Banda Clara", audio);
        MainActivity activity = TestPage.openTrusted();
        NativeMusicBridge bridge = bridge(activity);
        String local = "https://www.media-app.example/__vars_native/music/mar_3";

        // prepareOffline answers with a local __vars_native/music/<id> URL and offline true.
        bridge.prepareOffline("p1", "mar_3");
        JSONObject prepared = answer(activity, "p1");
        assertEquals(local, prepared.getString("url"));
        assertTrue(prepared.getBoolean("offline"));

        // With the server stopped, resolve still answers with the local URL and title, so both
        // come from the copy on the device.
        server.stop();
        bridge.resolve("r2", "mar_3");
        JSONObject resolved = answer(activity, "r2");
        assertEquals(local, resolved.getString("url"));
        assertEquals("Mar Aberto", resolved.getString("title"));

        // The page's audio element asks the engine, which asks the WebViewClient.
        WebView web = TestPage.web(activity);
        WebResourceResponse whole = shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, TestPage.request(local, "GET", Collections.emptyMap(), false));
        assertEquals(200, whole.getStatusCode());
        assertEquals("audio/mp4", whole.getMimeType());
        assertEquals("1000", whole.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(audio, ByteStreams.toByteArray(whole.getData()));

        // The service worker fetches a slice.
        WebResourceResponse slice = ShadowServiceWorkerController.client().shouldInterceptRequest(
                TestPage.request(local, "GET", Collections.singletonMap("Range", "bytes=100-199"), false));
        // The range 100-199 is inclusive, so its 100 bytes match copyOfRange(100, 200) with an
        // exclusive end. Content-Range states the total of 1000.
        assertEquals(206, slice.getStatusCode());
        assertEquals("bytes 100-199/1000", slice.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(audio, 100, 200), ByteStreams.toByteArray(slice.getData()));
    }

    @Test public void unknownAndMalformedIdsComeBackAsErrors() throws Exception {
        TestPage.server();
        MainActivity activity = TestPage.openTrusted();
        NativeMusicBridge bridge = bridge(activity);

        bridge.resolve("e1", "nao_existe");
        assertEquals("Música não encontrada.", answer(activity, "e1").getString("error"));
        // A path-like id is rejected as invalid rather than looked up.
        bridge.prepareOffline("e2", "../../shared_prefs");
        assertEquals("Música inválida.", answer(activity, "e2").getString("error"));
    }

    @Test public void untrustedPageGetsNoAnswer() throws Exception {
        StandInServer server = TestPage.server();
        server.addTrack("sol_1", "Sol de Verão", "Banda Clara", audio(64));
        MainActivity activity = TestPage.open();
        NativeMusicBridge bridge = bridge(activity);

        bridge.search("u1", "sol");
        bridge.resolve("u2", "../x");
        // Once trusted, a later request on the same single worker is answered; the earlier ones are not.
        TestPage.load(activity, TestPage.HOME);
        bridge.resolve("t1", "sol_1");
        answer(activity, "t1");
        assertNull(TestPage.script(activity, RESULT + "\"u1\""));
        assertNull(TestPage.script(activity, RESULT + "\"u2\""));
    }

    /**
     * Fetches the object the activity registered as a JavaScript interface under this name.
     */
    private static NativeMusicBridge bridge(MainActivity activity) {
        return TestPage.bridge(activity, "VarsMusicDeviceBridge", NativeMusicBridge.class);
    }

    /** Waits for the page's answer to a request id and reads its JSON from the evaluated script. */
    private static JSONObject answer(MainActivity activity, String id) throws Exception {
        // For id "r1" the prefix ends in ("r1",JSON.parse( and the part up to the last )); is a
        // JSON string literal. Wrapping it in brackets lets JSONArray unescape it, and the
        // unescaped text is then parsed as the answer object.
        String prefix = RESULT + JSONObject.quote(id) + ",JSON.parse(";
        TestPage.idleUntil(() -> TestPage.script(activity, prefix) != null, "the answer to " + id);
        String script = TestPage.script(activity, prefix);
        String literal = script.substring(script.indexOf(prefix) + prefix.length(), script.lastIndexOf("));"));
        return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
    }

    /**
     * Fills each byte with i*31+7 truncated to a byte, for example 38 at index 1 and 30 at index
     * 9, where 286 wraps by 256. Slices taken at different offsets therefore compare as different.
     */
    private static byte[] audio(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + 7);
        return bytes;
    }
}
