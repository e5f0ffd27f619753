// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.exoplayer.source;

import android.content.Context;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpLoad;

public final class DefaultMediaSourceFactory {
    private DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(Context context) {
        this(new DefaultHttpDataSource.Factory());
    }

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        return this;
    }

    /** Reads the item's address through the data source factory (used by the player and transformer). */
    public HttpLoad load(MediaItem item, HttpLoad.Sink sink) {
        return dataSourceFactory.load(item.uri, sink);
    }
}
