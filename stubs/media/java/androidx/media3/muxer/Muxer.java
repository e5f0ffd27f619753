// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.muxer;

import androidx.media3.common.C;
import com.google.common.collect.ImmutableList;

/** Takes the output bytes as they are made; here nothing is re-encoded, so they are written as given. */
public interface Muxer {
    void write(byte[] data, int offset, int length) throws MuxerException;

    void close() throws MuxerException;

    interface Factory {
        Muxer create(String path) throws MuxerException;

        ImmutableList<String> getSupportedSampleMimeTypes(@C.TrackType int trackType);
    }

    final class MuxerException extends Exception {
        public MuxerException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
