// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.datasource;

import android.content.Context;

public final class DefaultDataSource {
    private DefaultDataSource() {}

    /** Hands every read to the upstream (HTTP) factory it wraps. */
    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstream;

        public Factory(Context context, DataSource.Factory upstream) {
            this.upstream = upstream;
        }

        @Override public HttpLoad load(String url, HttpLoad.Sink sink) {
            return upstream.load(url, sink);
        }
    }
}
