// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.datasource;

public interface DataSource {
    /** Where media bytes come from; here every factory ends in an HTTP(S) read. */
    interface Factory {
        HttpLoad load(String url, HttpLoad.Sink sink);
    }
}
