// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.transformer;

import android.content.Context;
import androidx.media3.common.util.Clock;
import androidx.media3.datasource.DataSourceBitmapLoader;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

/** Holds where the transformer reads its input from. */
public final class DefaultAssetLoaderFactory {
    final DefaultMediaSourceFactory mediaSourceFactory;

    public DefaultAssetLoaderFactory(Context context, DefaultDecoderFactory decoderFactory, Clock clock,
                                     DefaultMediaSourceFactory mediaSourceFactory,
                                     DataSourceBitmapLoader bitmapLoader) {
        this.mediaSourceFactory = mediaSourceFactory;
    }
}
