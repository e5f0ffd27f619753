/*
 * Serves a web page's music calls: search, resolving a track to a playable URL, and download for
 * offline play, each answered later through Host.returnNativeMusicResult with the page's request
 * id. The three JavaScript entry points check their ids on the calling thread, then submit a Task
 * to one worker thread that calls the app's JSON API through get or reads stored files. Stored
 * tracks sit in the music-offline directory under the host's files dir, as an audio file named by
 * the video id plus a .json sidecar. offlineDownloadResponse serves them back to the WebView under
 * a fixed path on the app's origin, with byte ranges. The host is held weakly; when it is gone or
 * disallows music, calls are dropped and no result is delivered.
 */
package online.selrotro.app;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import com.google.common.io.ByteStreams;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ponte JavaScript para buscar músicas, tocá-las e guardá-las para ouvir sem internet. */
final class NativeMusicBridge {
    /**
     * What the bridge needs from its owner: a switch checked by every submit and answer, the
     * callback that hands JSON to the page, and the base directory of the offline store.
     */
    interface Host {
        boolean nativeMusicAllowed();
        void returnNativeMusicResult(String requestId, String resultJson);
        File getFilesDir();
    }

    private static final String ORIGIN = "https://www.media-app.example";
    private static final String OFFLINE_PATH = "/__vars_native/music/";
    private static final String NO_DOWNLOAD = "Não foi possível baixar a música.";

    /** Thrown with a message meant for the page; any other failure gets a generic one. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        Failure(String message) { super(message); }
    }

    /**
     * Work run on the worker; the returned object is sent as the result, a thrown Failure as its
     * message, anything else as a generic error.
     */
    private interface Task { JSONObject run(Host host) throws Exception; }

    /**
     * Weak, so the bridge does not keep its owner alive; each use reads it again and stops when it
     * is gone.
     */
    private final WeakReference<Host> host;
    /**
     * One thread runs tasks one at a time in submission order, so two downloads of the same id
     * never write the same .part file at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    NativeMusicBridge(Host host) {
        this.host = new WeakReference<>(host);
    }

    @JavascriptInterface
    public void search(String id, String query) {
        // An invalid request id gets no answer at all, since there is no valid id to answer to.
        if (!validId(id)) return;
        String text = query == null ? "" : query.trim();
        // Example: a query of only spaces trims to empty and is refused here without any network
        // call.
        if (text.isEmpty() || text.length() > 200) {
            answer(id, error("Digite de 1 a 200 caracteres para buscar."));
            return;
        }
        submit(id, value -> {
            // The query is URL-encoded as UTF-8; a response without a tracks array yields an empty
            // list.
            JSONArray found = get("/api/music/search?q=" + URLEncoder.encode(text, "UTF-8"))
                    .optJSONArray("tracks");
            JSONArray tracks = new JSONArray();
            // Only tracks the bridge can later resolve go back to the page.
            for (int i = 0; found != null && i < found.length(); i++) {
                JSONObject track = found.optJSONObject(i);
                if (track != null && validId(track.optString("videoId"))) tracks.put(track);
            }
            return new JSONObject().put("tracks", tracks);
        });
    }

    @JavascriptInterface
    public void resolve(String id, String videoId) {
        if (!validId(id)) return;
        if (!validId(videoId)) { answer(id, error("Música inválida.")); return; }
        submit(id, value -> {
            // A prepared track is answered from storage, so it plays without network.
            if (audioFile(value, videoId).isFile()) return offlineAnswer(videoId, sidecar(value, videoId));
            // Otherwise the API resolves the id; resolveRemote has already required an https URL
            // with a host.
            JSONObject track = resolveRemote(videoId);
            return new JSONObject().put("videoId", videoId).put("url", track.getString("url"))
                    .put("title", track.optString("title")).put("artist", track.optString("artist"));
        });
    }

    @JavascriptInterface
    public void prepareOffline(String id, String videoId) {
        if (!validId(id)) return;
        if (!validId(videoId)) { answer(id, error("Música inválida.")); return; }
        submit(id, value -> {
            File audio = audioFile(value, videoId);
            // Already stored: answered from the sidecar without downloading again.
            if (audio.isFile()) return offlineAnswer(videoId, sidecar(value, videoId));
            JSONObject track = resolveRemote(videoId);
            File dir = audio.getParentFile();
            // Creates the offline directory on first use.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new Failure("Não foi possível guardar a música.");
            File partial = new File(dir, videoId + ".part");
            // The resolved URL is outside the app's origin, so open sends no cookie and follows
            // redirects.
            HttpsURLConnection connection = open(track.getString("url"));
            try {
                if (connection.getResponseCode() != 200) throw new Failure(NO_DOWNLOAD);
                // The type comes from the API's mime field, then the response Content-Type, then
                // audio/mp4; an empty field with "audio/webm; codecs=opus" gives audio/webm.
                String mime = mime(track.optString("mime"), mime(connection.getContentType(), "audio/mp4"));
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partial)) {
                    // An empty body counts as a failure, so no zero-byte track is stored.
                    if (ByteStreams.copy(in, out) == 0) throw new Failure(NO_DOWNLOAD);
                }
                JSONObject stored = new JSONObject().put("title", track.optString("title"))
                        .put("artist", track.optString("artist")).put("mime", mime);
                // The sidecar is written before the audio is renamed into place, so a stored
                // audio file always has its metadata.
                Files.write(new File(dir, videoId + ".json").toPath(),
                        stored.toString().getBytes(StandardCharsets.UTF_8));
                // Renaming the finished .part file makes the audio appear only once it is
                // complete.
                if (!partial.renameTo(audio)) throw new Failure("Não foi possível guardar a música.");
                return offlineAnswer(videoId, stored);
            } finally {
                connection.disconnect();
                // Removes a partial file left by any failure; after a successful rename there is
                // nothing left to delete.
                partial.delete();
            }
        });
    }

    /**
     * Answers a WebView request for a stored track, returning null for anything it does not serve.
     */
    WebResourceResponse offlineDownloadResponse(WebResourceRequest request) {
        try {
            Uri uri = request.getUrl();
            String path = uri.getPath();
            if (!"https".equals(uri.getScheme()) || (uri.getPort() != -1 && uri.getPort() != 443)
                    || !(ORIGIN.equalsIgnoreCase("https://" + uri.getHost())
                    || ORIGIN.equalsIgnoreCase("https://www." + uri.getHost()))
                    || path == null || !path.startsWith(OFFLINE_PATH)) return null;
            String videoId = path.substring(OFFLINE_PATH.length());
            boolean head = "HEAD".equalsIgnoreCase(request.getMethod());
            if (!validId(videoId) || !(head || "GET".equalsIgnoreCase(request.getMethod()))) return null;
            Host value = host.get();
            if (value == null) return null;
            File audio = audioFile(value, videoId);
            if (!audio.isFile()) return null;
            String mime = mime(sidecar(value, videoId).optString("mime"), "audio/mp4");
            // Without a Range, start and end cover the file: for 1 000 bytes, 0 to 999 and a
            // Content-Length of 1 000.
            long total = audio.length(), start = 0, end = total - 1;
            int status = 200;
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Ranges", "bytes"); headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            // The TV server's Range rule; any other Range gets the whole file.
            long[] range = TvLanServer.byteRange(header(request, "Range"), total);
            if (range != null) {
                start = range[0]; end = range[1];
                // Example: a 1 000-byte file and "bytes=1000-" give start 1000, past the end, so
                // the answer is 416 with an empty body.
                if (start >= total || end < start) {
                    headers.put("Content-Range", "bytes */" + total);
                    return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", headers,
                            new ByteArrayInputStream(new byte[0]));
                }
                status = 206;
                headers.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
            }
            headers.put("Content-Length", String.valueOf(end - start + 1));
            InputStream body = new ByteArrayInputStream(new byte[0]);
            // HEAD gets the same headers with an empty body.
            if (!head) {
                FileInputStream file = new FileInputStream(audio);
                // The stream starts at start and is cut to the range length, so "bytes=500-599"
                // sends exactly 100 bytes.
                file.getChannel().position(start);
                body = ByteStreams.limit(file, end - start + 1);
            }
            return new WebResourceResponse(mime, null, status, status == 206 ? "Partial Content" : "OK",
                    headers, body);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Interrupts the running task and makes later submits fail, which submit ignores.
     */
    void close() { worker.shutdownNow(); }

    private void submit(String id, Task task) {
        Host value = host.get();
        // Nothing is queued while the host is gone or music is not allowed; the page then gets no
        // answer.
        if (value == null || !value.nativeMusicAllowed()) return;
        try {
            worker.execute(() -> {
                // Fetched again on the worker, as the host may have gone while the task waited.
                Host current = host.get();
                if (current == null) return;
                String result;
                try { result = task.run(current).toString(); }
                catch (Failure failure) { result = error(failure.getMessage()); }
                catch (Throwable other) { result = error("Não foi possível falar com o VARS."); }
                answer(id, result);
            });
        } catch (RejectedExecutionException closed) {
            // After close() calls do nothing.
        }
    }

    private void answer(String id, String json) {
        try {
            Host value = host.get();
            // Exceptions from the host callback are swallowed so the worker keeps running later
            // tasks.
            if (value != null && value.nativeMusicAllowed()) value.returnNativeMusicResult(id, json);
        } catch (Throwable ignored) {
        }
    }

    private static JSONObject resolveRemote(String videoId) throws Exception {
        // The id is already limited to letters, digits, "_" and "-", so it goes into the query
        // unencoded.
        JSONObject track = get("/api/music/resolve?id=" + videoId);
        Uri url = Uri.parse(track.optString("url"));
        if (!"https".equals(url.getScheme()) || url.getHost() == null || url.getHost().isEmpty())
            throw new Failure("Esta música não está disponível.");
        return track;
    }

    private static JSONObject get(String path) throws Exception {
        HttpsURLConnection connection = open(ORIGIN + path);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            InputStream raw = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (raw == null) throw new Failure("Não foi possível falar com o VARS.");
            byte[] body;
            // Limita a resposta a 256 KiB.
            try (InputStream in = raw) { body = ByteStreams.toByteArray(ByteStreams.limit(in, 262145)); }
            if (body.length > 262144) throw new Failure("Resposta inválida do VARS.");
            String text = new String(body, StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                Object detail = null;
                // For an error status, a non-empty string "detail" in a JSON body becomes the
                // message shown to the page.
                try { detail = new JSONObject(text).opt("detail"); } catch (Exception ignored) { }
                throw new Failure(detail instanceof String && !((String) detail).isEmpty()
                        ? (String) detail : "Não foi possível falar com o VARS.");
            }
            try { return new JSONObject(text); }
            catch (Exception invalid) { throw new Failure("Resposta inválida do VARS."); }
        } finally { connection.disconnect(); }
    }

    /** The WebView's cookie goes only to the app's origin, which is never left by a redirect. */
    private static HttpsURLConnection open(String url) throws Exception {
        if (!url.startsWith("https://")) throw new Failure("Esta música não está disponível.");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        boolean own = url.startsWith(ORIGIN + "/");
        // Redirects are followed only for URLs outside the origin.
        connection.setInstanceFollowRedirects(!own);
        // Connects time out after 10 s and reads after 20 s.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        String cookie = own ? CookieManager.getInstance().getCookie(ORIGIN + "/") : null;
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    private static JSONObject offlineAnswer(String videoId, JSONObject meta) throws Exception {
        return new JSONObject().put("videoId", videoId).put("url", ORIGIN + OFFLINE_PATH + videoId)
                .put("title", meta.optString("title")).put("artist", meta.optString("artist"))
                .put("offline", true);
    }

    private static File audioFile(Host host, String videoId) {
        return new File(new File(host.getFilesDir(), "music-offline"), videoId);
    }

    /** The stored title, artist and type; a missing or oversized sidecar reads as empty. */
    private static JSONObject sidecar(Host host, String videoId) {
        File meta = new File(audioFile(host, videoId).getParentFile(), videoId + ".json");
        try {
            // A missing sidecar has length 0, then fails to read and lands in the catch below.
            if (meta.length() > 65536) return new JSONObject();
            return new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
        } catch (Exception missing) {
            return new JSONObject();
        }
    }

    private static String header(WebResourceRequest request, String name) {
        Map<String, String> headers = request.getRequestHeaders();
        // Header names match case-insensitively; an absent header reads as an empty string, which
        // byteRange does not take as a range.
        if (headers != null) for (Map.Entry<String, String> entry : headers.entrySet())
            if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null)
                return entry.getValue().trim();
        return "";
    }

    /** Keeps "audio/mpeg" from "audio/mpeg; charset=x"; anything not audio or video falls back. */
    private static String mime(String type, String fallback) {
        // Example: " AUDIO/MP4; codecs=x" gives "audio/mp4", while "text/html" or null gives the
        // fallback.
        String value = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return value.matches("(audio|video)/[a-z0-9.+-]{1,64}") ? value : fallback;
    }

    private static String error(String message) {
        // JSONObject.quote escapes the message, so the result is a JSON object with one error
        // field.
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    /** Request ids and video ids alike: 1 to 64 letters, digits, "_" or "-". */
    private static boolean validId(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
    }
}
