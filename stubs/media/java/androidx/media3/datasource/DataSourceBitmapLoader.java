// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.datasource;

import android.content.Context;

public final class DataSourceBitmapLoader {
    public DataSourceBitmapLoader(Context context) {}
}
