// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultDecoderFactory {
    private DefaultDecoderFactory() {}

    public static final class Builder {
        public Builder(Context context) {}

        public DefaultDecoderFactory build() {
            return new DefaultDecoderFactory();
        }
    }
}
