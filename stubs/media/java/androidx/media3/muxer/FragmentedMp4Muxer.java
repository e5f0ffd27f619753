// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.muxer;

import java.io.IOException;
import java.io.OutputStream;

/** Writes each piece it is given to its stream and flushes it, so the output grows as it goes. */
public final class FragmentedMp4Muxer implements Muxer {
    private final OutputStream out;

    private FragmentedMp4Muxer(OutputStream out) {
        this.out = out;
    }

    @Override public void write(byte[] data, int offset, int length) throws MuxerException {
        try {
            out.write(data, offset, length);
            out.flush();
        } catch (IOException error) {
            throw new MuxerException("Could not write the output.", error);
        }
    }

    @Override public void close() throws MuxerException {
        try {
            out.close();
        } catch (IOException error) {
            throw new MuxerException("Could not close the output.", error);
        }
    }

    public static final class Builder {
        private final OutputStream out;

        public Builder(OutputStream out) {
            this.out = out;
        }

        /** Accepted; the bytes written are the source's own, so there are no fragments to size. */
        public Builder setFragmentDurationMs(long fragmentDurationMs) {
            return this;
        }

        public FragmentedMp4Muxer build() {
            return new FragmentedMp4Muxer(out);
        }
    }
}
