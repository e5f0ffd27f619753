// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.exoplayer;

/** Buffer settings; the stand-in player buffers nothing, so they are accepted and not used. */
public final class DefaultLoadControl {
    private DefaultLoadControl() {}

    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs,
                                            int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl();
        }
    }
}
