// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Not a media3 class: the stand-ins' one HTTP(S) GET, run on a daemon thread. The answer goes to
 * the sink: its headers to opened, each piece of body to data, then done(null) when the body
 * ends, or done(error) on an HTTP error status or an I/O failure. cancel() closes the connection;
 * done still follows on the reading thread, so owners drop the results of a load they cancelled.
 */
public final class HttpLoad {
    public interface Sink {
        default void opened(HttpURLConnection connection) throws Exception {}
        void data(byte[] buffer, int length) throws Exception;
        void done(Exception error);
    }

    private static final int MAX_REDIRECTS = 5;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    private HttpLoad() {}

    static HttpLoad start(DefaultHttpDataSource.Factory http, String url, Sink sink) {
        HttpLoad load = new HttpLoad();
        Thread thread = new Thread(() -> load.run(http, url, sink), "media-http");
        thread.setDaemon(true);
        thread.start();
        return load;
    }

    /** The answer's X-Content-Duration (seconds, may be fractional) in ms, or -1 without one. */
    public static long durationMs(HttpURLConnection connection) {
        try {
            return Math.round(Double.parseDouble(connection.getHeaderField("X-Content-Duration").trim()) * 1000);
        } catch (RuntimeException missingOrBad) {
            return -1;
        }
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
    }

    private void run(DefaultHttpDataSource.Factory http, String url, Sink sink) {
        Exception error = null;
        try {
            HttpURLConnection open = open(http, url);
            sink.opened(open);
            try (InputStream in = open.getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    if (n > 0) sink.data(buffer, n);
                }
            }
        } catch (Exception failure) {
            error = failure;
        } finally {
            HttpURLConnection open = connection;
            if (open != null) open.disconnect();
        }
        sink.done(error);
    }

    /** Connects, following up to five redirects itself; returns only on a 2xx answer. */
    private HttpURLConnection open(DefaultHttpDataSource.Factory http, String url) throws IOException {
        URI target = URI.create(url);
        for (int redirects = 0; ; redirects++) {
            String scheme = target.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                throw new IOException("Not an HTTP(S) address: " + target);
            HttpURLConnection c = (HttpURLConnection) target.toURL().openConnection();
            connection = c;
            if (cancelled) throw new IOException("Cancelled");
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(http.connectTimeoutMs);
            c.setReadTimeout(http.readTimeoutMs);
            http.requestProperties.forEach(c::setRequestProperty);
            if (http.userAgent != null) c.setRequestProperty("User-Agent", http.userAgent);
            int status = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                c.disconnect();
                URI next = target.resolve(location);
                if (!http.allowCrossProtocolRedirects && !scheme.equalsIgnoreCase(next.getScheme()))
                    throw new IOException("Cross-protocol redirect refused: " + next);
                target = next;
                continue;
            }
            if (status < 200 || status > 299) throw new IOException("HTTP " + status + " for " + target);
            return c;
        }
    }
}
