// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.exoplayer;

import android.content.Context;

/** Decoder settings; the stand-in player decodes nothing, so they are accepted and not used. */
public final class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) {
        return this;
    }
}
