package online.selrotro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import online.selrotro.stubs.StartApp;
import online.selrotro.stubs.VarsRunner;
import online.selrotro.stubs.server.StandInServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** TV casting and the adult transcode: the page's VarsTvDeviceBridge through MainActivity; the test plays the TV. */
@RunWith(VarsRunner.class)
public class TvCastTest {
    private static final String CDN = "https://cdn.media-host.example";
    /**
     * Prefix of the script the app evaluates to answer a bridge request; the quoted request id and
     * a JSON answer follow it, as answer() parses.
     */
    private static final String RESULT = "window.__varsNativeTvResult?.(";
    private static final String CODE = "4821";
    /**
     * Reset before each test by TestPage.server(), so registrations and recorded requests do not
     * carry over between tests.
     */
    private StandInServer server;

    @Before public void phoneOnWifi() throws Exception {
        server = TestPage.server();
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals(0x0100007f, wifi.getConnectionInfo().getIpAddress());
    }

    @After public void closeCast() {
        // The LAN server lives in a static field, so one left by a failing test would be seen by
        // the next; the field is cleared first, then the server is closed.
        TvLanServer left = TvCastService.server;
        TvCastService.server = null;
        if (left != null) left.close();
        StandInServer.start();
    }

    @Test public void signedInTransmitPairsServesAndDisconnects() throws Exception {
        // 300,000 bytes, so the range request below reads a slice from the middle of a much larger
        // file.
        byte[] film = bytes(300_000);
        server.register("/v/filme.mp4", film, "video/mp4");
        server.registerTvCode(CODE);
        signIn(7);
        MainActivity page = TestPage.openTrusted();
        transmit(page, "t1", "/v/filme.mp4", "video");
        AlertDialog dialog = dialog(page, "t1");
        // A three-digit code is refused in place: the dialog stays open, the field shows an error,
        // and no answer reaches the page yet.
        type(dialog, "482");
        assertTrue("a 3-digit code keeps the dialog", dialog.isShowing());
        assertNotNull(input(dialog).getError());
        assertNull(TestPage.script(page, RESULT + "\"t1\""));
        type(dialog, CODE);
        assertTrue(answer(page, "t1").getBoolean("ok"));
        assertFalse(dialog.isShowing());
        // The URL the app claimed for the code must be the loopback address, a port and a
        // 32-hex-digit token path.
        String url = server.claimedUrl(CODE);
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/[0-9a-f]{32}/"));
        // Robolectric only records the started service's intent, so the test builds and starts
        // TvCastService itself with that intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TvCastService.class.getName(), started.getComponent().getClassName());
        ServiceController<TvCastService> service = Robolectric.buildService(TvCastService.class, started)
                .create().startCommand(0, 1);

        // The LAN server's root answers with a JSON manifest giving title, mime, size and the
        // media and state URLs.
        JSONObject manifest = new JSONObject(text(tvGet(url, null)));
        assertEquals("Filme t1", manifest.getString("title"));
        assertEquals("video/mp4", manifest.getString("mime"));
        assertEquals(film.length, manifest.getLong("size"));
        // HTTP ranges are inclusive, so bytes=1000-1999 is 1,000 bytes, matching copyOfRange(film,
        // 1000, 2000) with its exclusive end; Content-Range reports the full 300,000.
        HttpURLConnection range = tvGet(manifest.getString("media"), "bytes=1000-1999");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 1000-1999/300000", range.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(film, 1000, 2000), body(range));

        // The state URL works both ways: the TV posts its playback state, and the reply lists the
        // commands queued by the page.
        String state = manifest.getString("state");
        assertEquals(0, post(state, "{\"position\":42,\"duration\":600,\"paused\":true}").length());
        // The state the TV posted is what the page reads back through the bridge.
        JSONObject shown = new JSONObject(tv(page).state());
        assertEquals(42, shown.getDouble("position"), 0);
        assertEquals(600, shown.getDouble("duration"), 0);
        assertTrue(shown.getBoolean("paused"));
        tv(page).command("seek", 90);
        // A command queued through the bridge rides on the next state post and then leaves the
        // queue, so each command is delivered once.
        JSONArray commands = post(state, "{\"position\":43,\"paused\":false}");
        assertEquals(1, commands.length());
        assertEquals("seek", commands.getJSONObject(0).getString("action"));
        assertEquals(90, commands.getJSONObject(0).getDouble("value"), 0);
        assertEquals("delivered once", 0, post(state, "{}").length());

        // disconnect answers under its own request id, like transmit, and stops the service.
        tv(page).disconnect("t2");
        assertTrue(answer(page, "t2").getBoolean("ok"));
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(TvCastService.class.getName(), stopped.getComponent().getClassName());
        TvLanServer lan = TvCastService.server;
        service.destroy(); // as Android does after stopService
        // Destroying the service closes the LAN server, empties the bridge's state to {} and
        // leaves the URL refusing connections; getResponseCode is what first opens the socket.
        assertTrue(lan.closed);
        assertEquals("{}", tv(page).state());
        assertThrows(IOException.class, () -> tvGet(url, null).getResponseCode());
    }

    @Test public void secondTransmitForTheSameAccountReusesThePairedTv() throws Exception {
        byte[] second = bytes(5_000);
        server.register("/v/um.mp4", bytes(4_000), "video/mp4");
        server.register("/v/dois.mp4", second, "video/mp4");
        // The second title is requested by a path that redirects to another path on the same
        // public origin.
        server.redirect("/v/mudou.mp4", CDN + "/v/dois.mp4");
        signIn(7);
        MainActivity page = TestPage.openTrusted();
        assertTrue(pair(page, "p1", "/v/um.mp4", "video").getBoolean("ok"));
        // The first pairing's dialog is kept to prove later that no second dialog opened.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        TvLanServer lan = TvCastService.server;
        // The first title's media URL, which must answer 404 once the manifest has switched
        // titles.
        String oldMedia = new JSONObject(text(tvGet(lan.url, null))).getString("media");

        transmit(page, "p2", "/v/mudou.mp4", "video"); // a public origin may redirect
        assertTrue(answer(page, "p2").getBoolean("ok"));
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertSame(lan, TvCastService.server);
        assertEquals(1, server.requests("/api/tv/claim").size());
        JSONObject manifest = new JSONObject(text(tvGet(lan.url, null)));
        assertEquals("Filme p2", manifest.getString("title"));
        assertEquals(404, tvGet(oldMedia, null).getResponseCode());
        assertArrayEquals(second, body(tvGet(manifest.getString("media"), null)));
    }

    @Test public void liveChannelReachesTheTvChunked() throws Exception {
        byte[] channel = bytes(10_000);
        // live() marks this source as a stream rather than a file of fixed size.
        server.register("/live/canal.ts", channel, "video/mp2t").live();
        signIn(7);
        MainActivity page = TestPage.openTrusted();
        assertTrue(pair(page, "l1", "/live/canal.ts", "live").getBoolean("ok"));
        JSONObject manifest = new JSONObject(text(tvGet(TvCastService.server.url, null)));
        assertTrue(manifest.getBoolean("live"));
        assertEquals("video/mp2t", manifest.getString("mime"));
        HttpURLConnection live = tvGet(manifest.getString("media"), null);
        assertEquals(200, live.getResponseCode());
        assertEquals("chunked", live.getHeaderField("Transfer-Encoding"));
        try (InputStream in = live.getInputStream()) {
            // Reading 25,000 bytes from a 10,000-byte channel spans two and a half passes; the
            // loop expects byte i to equal channel[i % 10,000], so at i = 10,000 the data starts
            // again at channel[0].
            byte[] got = in.readNBytes(25_000);
            for (int i = 0; i < got.length; i++) assertEquals("byte " + i, channel[i % channel.length], got[i]);
        }
        live.disconnect();
    }

    @Test public void adultVideoIsTranscodedAndReadWhileItGrows() throws Exception {
        byte[] film = bytes(900_000);
        server.register("/adult/cena.mp4", film, "video/mp4");
        signIn(7);
        MainActivity page = TestPage.openTrusted();
        assertTrue(pair(page, "a1", "/adult/cena.mp4", "adult").getBoolean("ok"));
        // The transcode writes into one cache file with this prefix; once the page has its answer,
        // that file already holds at least 384 KiB, 393,216 bytes.
        File[] outputs = page.getCacheDir().listFiles((dir, name) -> name.startsWith("vars-tv-live-"));
        assertEquals(1, outputs.length);
        assertTrue(outputs[0].length() >= 384 * 1024);
        JSONObject manifest = new JSONObject(text(tvGet(TvCastService.server.url, null)));
        assertEquals("adult", manifest.getString("kind"));
        // progressive marks media that is served while the transcode output is still being
        // written.
        assertTrue(manifest.getBoolean("progressive"));
        // The TV is another device: it reads on its own thread while the phone's main looper runs.
        FutureTask<byte[]> read = new FutureTask<>(() -> {
            HttpURLConnection media = tvGet(manifest.getString("media"), null);
            assertEquals("chunked", media.getHeaderField("Transfer-Encoding"));
            return body(media);
        });
        // As a daemon, a hung read cannot keep the test JVM alive; the connection's read timeout
        // also bounds it.
        Thread tv = new Thread(read, "the TV");
        tv.setDaemon(true);
        tv.start();
        // Idling the main looper meanwhile lets the phone keep transcoding and serving until the
        // TV's read completes.
        TestPage.idleUntil(read::isDone, "the TV reading the growing file");
        // All 900,000 bytes must arrive unchanged, and a1 must be answered once, not again when
        // the transcode ends.
        assertArrayEquals(film, read.get());
        assertEquals("answered once", 1, TestPage.scripts(page).stream()
                .filter(s -> s.startsWith(RESULT + "\"a1\"")).count());
    }

    @Test public void adultTranscodeFailingAfterTheAnswerReachesTheErrorHook() throws Exception {
        server.register("/adult/longa.mp4", bytes(100_000), "video/mp4");
        signIn(7);
        MainActivity page = TestPage.openTrusted();
        // The TV code is registered only after the page is open; transmit then waits for the
        // dialog, as pair does.
        server.registerTvCode(CODE);
        transmit(page, "a2", "/adult/longa.mp4", "adult");
        AlertDialog pairing = dialog(page, "a2");
        // From here the source streams without end, until the origin goes away.
        server.register("/adult/longa.mp4", bytes(100_000), "video/mp4").live();
        type(pairing, CODE);
        assertTrue(answer(page, "a2").getBoolean("ok"));
        // Stopping the origin breaks the endless source mid-transcode, after the page was already
        // told ok.
        server.stop();
        TestPage.idleUntil(() -> TestPage.script(page, "window.__varsAdultTvTranscodeError?.(") != null, "the error hook");
        // The failure goes through the separate error hook; the request's own answer stays the
        // single ok.
        assertEquals(1, TestPage.scripts(page).stream().filter(s -> s.startsWith(RESULT + "\"a2\"")).count());
    }

    @Test public void errorsReachThePage() throws Exception {
        server.register("/v/filme.mp4", bytes(2_000), "video/mp4");
        // With no session cookie, the first transmit fails before any pairing.
        CookieManager.getInstance().removeAllCookies(null);
        MainActivity page = TestPage.openTrusted();
        transmit(page, "e1", "/v/filme.mp4", "video");
        assertEquals("Sessão expirada. Entre novamente.", answer(page, "e1").getString("error"));

        signIn(7);
        transmit(page, "e2", "/v/nada.mp4", "video");
        // A path the origin lacks reports its HTTP status inside the error text.
        assertTrue(answer(page, "e2").getString("error").contains("(HTTP 404)"));

        transmit(page, "e3", "/v/filme.mp4", "video");
        type(dialog(page, "e3"), "9999");
        assertEquals("Código da TV não encontrado. Confira os números exibidos na TV.",
                answer(page, "e3").getString("error"));

        // The public origin redirects to a private address; the app refuses it and leaves no LAN
        // server behind.
        server.redirect("/v/interna.mp4", "https://10.0.0.5/v/filme.mp4");
        transmit(page, "e4", "/v/interna.mp4", "video");
        assertEquals("A origem da mídia não é válida para transmissão.", answer(page, "e4").getString("error"));
        assertNull(TvCastService.server);
    }

    @Test public void serviceEndsAfterSilenceAndOnItsStopAction() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Built directly, without the page or pairing, so the test covers only the service's own
        // lifetime.
        TvLanServer lan = new TvLanServer(app, 7, fileMedia(app));
        TvCastService.server = lan;
        ServiceController<TvCastService> service = Robolectric.buildService(TvCastService.class,
                new Intent(app, TvCastService.class)).create().startCommand(0, 1);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofSeconds(150));
        text(tvGet(lan.url, null)); // the TV is still there
        main.idleFor(Duration.ofSeconds(150));
        // 300 s after the start but only 150 s after the last request, the service still runs, so
        // silence counts from the TV's last request.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // 45 s more makes 195 s since that request, past the 180-second limit.
        main.idleFor(Duration.ofSeconds(45));
        assertTrue("silent over 180 s", shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(lan.closed);
        // Destroying the service both closed the server and cleared the static field.
        assertNull(TvCastService.server);

        TvLanServer next = new TvLanServer(app, 7, fileMedia(app));
        TvCastService.server = next;
        ServiceController<TvCastService> again = Robolectric.buildService(TvCastService.class,
                new Intent(app, TvCastService.class)).create().startCommand(0, 1);
        // The foreground notification's first action carries the stop intent; the test sends it
        // back as a start command.
        Notification shown = shadowOf(again.get()).getLastForegroundNotification();
        assertEquals("Encerrar", shown.actions[0].title.toString());
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        again.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        again.destroy();
        assertTrue(next.closed);
        assertThrows(IOException.class, () -> tvGet(next.url, null).getResponseCode());
    }

    // ---- the page ----

    private void signIn(long account) {
        CookieManager.getInstance().setCookie("https://www.media-app.example", "session=s" + account);
        server.addSession("s" + account, account);
    }

    private static NativeTvBridge tv(MainActivity page) {
        return TestPage.bridge(page, "VarsTvDeviceBridge", NativeTvBridge.class);
    }

    /** The page's call: the bridge's "server" and "subtitle" arguments carry the URL and the mime. */
    private static void transmit(MainActivity page, String id, String path, String kind) {
        tv(page).transmit(id, "Filme " + id, CDN + path, "", kind, TestPage.HOME);
    }

    /** Transmits and types the TV's code into the pairing dialog; the page's answer. */
    private JSONObject pair(MainActivity page, String id, String path, String kind) throws Exception {
        // Registered again for each pairing, since a test may call pair more than once.
        server.registerTvCode(CODE);
        transmit(page, id, path, kind);
        type(dialog(page, id), CODE);
        return answer(page, id);
    }

    /** The pairing dialog for the request; an answer that comes instead fails with its text. */
    private static AlertDialog dialog(MainActivity page, String id) {
        // Quoted, the id matches the answer's first argument exactly, for example "t1" with its
        // quotes.
        String answered = RESULT + JSONObject.quote(id);
        // && binds tighter than ||, so the wait ends on an answer, or on a dialog that exists and
        // is showing.
        TestPage.idleUntil(() -> TestPage.script(page, answered) != null || ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "the pairing dialog");
        assertNull("answered before pairing", TestPage.script(page, answered));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText input(AlertDialog dialog) {
        return StartApp.find(dialog.getWindow().getDecorView(), EditText.class);
    }

    private static void type(AlertDialog dialog, String code) {
        input(dialog).setText(code);
        // The positive button submits the code; idling lets the click's work run before the caller
        // checks the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPage.idle();
    }

    /** The page's answer to a request, read from the script; time runs so timed checks happen. */
    private static JSONObject answer(MainActivity page, String id) throws Exception {
        // The comma requires the answer payload to follow the id. For a script RESULT
        // "t1",{"ok":true}), the text between the prefix and the last ')' is {"ok":true}.
        String prefix = RESULT + JSONObject.quote(id) + ",";
        TestPage.idleUntil(() -> {
            // Each poll advances the main looper's clock by 250 ms, so delayed steps in the app
            // run while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return TestPage.script(page, prefix) != null;
        }, "the answer to " + id);
        String script = TestPage.script(page, prefix);
        return new JSONObject(script.substring(script.indexOf(prefix) + prefix.length(), script.lastIndexOf(')')));
    }

    // ---- the TV ----

    private static HttpURLConnection tvGet(String url, String range) throws IOException {
        // NO_PROXY keeps loopback requests off any configured proxy, and the timeouts stop a
        // stalled LAN server from hanging the test; nothing connects until the response code or
        // the body is read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(15_000);
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    private static JSONArray post(String url, String json) throws Exception {
        // The connection is not yet open, so the method and output can still be changed.
        HttpURLConnection connection = tvGet(url, null);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Writing the body sends the request; text() then reads the reply, and its commands array
        // is returned.
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(text(connection)).getJSONArray("commands");
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        // finally disconnects even when reading throws, for example on a 404.
        try (InputStream in = connection.getInputStream()) { return in.readAllBytes(); }
        finally { connection.disconnect(); }
    }

    private static String text(HttpURLConnection connection) throws IOException {
        return new String(body(connection), StandardCharsets.UTF_8);
    }

    private static TvRemoteMedia fileMedia(Context app) throws IOException {
        File file = File.createTempFile("tv-", ".mp4", app.getCacheDir());
        Files.write(file.toPath(), bytes(1_000));
        // fromFile wraps a local file as media, so the service test needs no origin and no
        // pairing.
        return TvRemoteMedia.fromFile("Arquivo", file, "video");
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Each byte depends on its index: 0 gives 0, 1 gives 31, and at 251 the i/251 term shifts
        // the series, 7,782 truncating to 102, so a wrong offset or slice fails the comparisons.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + i / 251);
        return bytes;
    }
}
