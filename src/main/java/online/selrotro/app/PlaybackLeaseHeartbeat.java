/*
 * Keeps a playback lease alive on the server by POSTing the playback id to a heartbeat endpoint
 * every 25 seconds until closed, and can then POST a stop. Timing runs on a main-looper Handler,
 * while requests run on one background thread, so they go out in the order they are queued. The
 * closed flag, read from both threads, ends the rescheduling and blocks the rejection callback.
 * close queues the stop before it shuts the executor down, so the stop still runs. An empty
 * playback id turns everything off: nothing is scheduled and close returns at once.
 */
package online.selrotro.app;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Mantém viva a sessão de reprodução no servidor enquanto o player nativo reproduz.
 */
final class PlaybackLeaseHeartbeat {
    private static final long INTERVAL_MS = 25_000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final String origin;
    private final String cookie;
    private final String playbackId;
    private final Runnable onRejected;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Posted once by the constructor, so sends happen at about 0, 25 and 50 seconds; each run
     * queues a send and then schedules itself again.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (closed.get()) return;
            network.execute(() -> send("heartbeat", true));
            // It reschedules right after queuing, not after the request finishes, so a slow
            // request does not delay the schedule.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    PlaybackLeaseHeartbeat(String origin, String cookie, String playbackId, Runnable onRejected) {
        this.origin = origin == null ? "" : origin;
        this.cookie = cookie == null ? "" : cookie;
        this.playbackId = playbackId == null ? "" : playbackId;
        this.onRejected = onRejected;
        if (!this.playbackId.isEmpty()) handler.post(heartbeat);
    }

    void close() {
        close(true);
    }

    void close(boolean notifyServer) {
        // compareAndSet lets only the first call through; later calls return without sending a
        // second stop.
        if (playbackId.isEmpty() || !closed.compareAndSet(false, true)) return;
        handler.removeCallbacks(heartbeat);
        if (notifyServer) network.execute(() -> send("stop", false));
        network.shutdown();
    }

    private void send(String action, boolean reportRejection) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(origin + "/api/auth/playback/" + action);
            // A request is dropped silently unless it uses HTTPS and one of the two allowed hosts;
            // an empty origin makes the URL constructor throw, and the catch below swallows it.
            if (!"https".equalsIgnoreCase(url.getProtocol()) ||
                (!"www.media-app.example".equalsIgnoreCase(url.getHost()) &&
                 !"media-app.example".equalsIgnoreCase(url.getHost()))) return;
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            // JSONObject.quote escapes the id, so quotes or backslashes in it cannot break the
            // JSON body.
            byte[] body = ("{\"playback_id\":" + JSONObject.quote(playbackId) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int code = connection.getResponseCode();
            // Only heartbeats report here. Status 401, 403, 409 or 410 counts as a lost lease;
            // other statuses and network errors are ignored until the next tick.
            if (reportRejection && (code == 401 || code == 403 || code == 409 || code == 410)) {
                // Runs on the main thread and checks closed again there, so a close that lands
                // between the response and this callback suppresses it.
                handler.post(() -> { if (!closed.get() && onRejected != null) onRejected.run(); });
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
