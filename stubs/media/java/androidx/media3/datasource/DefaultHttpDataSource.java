// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.datasource;

import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    /** The request settings HttpLoad uses: headers, user agent, timeouts, redirect policy. */
    public static final class Factory implements DataSource.Factory {
        String userAgent;
        int connectTimeoutMs = 8_000;
        int readTimeoutMs = 8_000;
        boolean allowCrossProtocolRedirects;
        final Map<String, String> requestProperties = new HashMap<>();

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            this.allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            requestProperties.clear();
            requestProperties.putAll(properties);
            return this;
        }

        /**
         * Unlike media3, whose factory hands out a DataSource from createDataSource, this starts
         * the HTTP(S) GET at once on its own thread and returns its handle.
         */
        @Override public HttpLoad load(String url, HttpLoad.Sink sink) {
            return HttpLoad.start(this, url, sink);
        }
    }
}
