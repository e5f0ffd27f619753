// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.C;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.datasource.HttpLoad;
import androidx.media3.muxer.Muxer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Re-encodes nothing: start() reads the item's source over HTTP(S) in the background and hands
 * each piece, as it arrives, to the muxer that the muxer factory creates for the output path.
 * Listeners hear onCompleted or onError on the main looper; after cancel() they hear nothing.
 */
public final class Transformer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DefaultMediaSourceFactory sources;
    private final Muxer.Factory muxerFactory;
    private final String videoMimeType;
    private final String audioMimeType;
    private final List<Listener> listeners;
    private HttpLoad load;
    private boolean cancelled;

    private Transformer(Builder builder) {
        sources = builder.assetLoaderFactory != null ? builder.assetLoaderFactory.mediaSourceFactory
                : new DefaultMediaSourceFactory(builder.context);
        muxerFactory = builder.muxerFactory;
        videoMimeType = builder.videoMimeType;
        audioMimeType = builder.audioMimeType;
        listeners = new ArrayList<>(builder.listeners);
    }

    /**
     * Unlike media3, which throws IllegalStateException while an export is already running, a
     * second start() here begins another read, and cancel() then reaches only the newest read.
     */
    public void start(EditedMediaItem item, String path) {
        Composition composition = new Composition();
        load = sources.load(item.mediaItem, new HttpLoad.Sink() {
            private Muxer muxer;

            @Override public void opened(HttpURLConnection connection) throws Exception {
                requireMuxable(C.TRACK_TYPE_VIDEO, videoMimeType);
                requireMuxable(C.TRACK_TYPE_AUDIO, audioMimeType);
                muxer = muxerFactory.create(path);
            }

            @Override public void data(byte[] buffer, int length) throws Muxer.MuxerException {
                // The downloaded bytes reach the muxer unchanged, whereas media3 extracts samples
                // per track and re-encodes or copies them before muxing.
                muxer.write(buffer, 0, length);
            }

            @Override public void done(Exception error) {
                Exception failure = error;
                try {
                    if (muxer != null) muxer.close();
                } catch (Muxer.MuxerException closeError) {
                    if (failure == null) failure = closeError;
                }
                ExportException exportError = failure == null ? null : failure instanceof ExportException
                        ? (ExportException) failure : new ExportException("Export failed: " + failure.getMessage(), failure);
                main.post(() -> {
                    if (cancelled) return;
                    ExportResult result = new ExportResult();
                    for (Listener listener : listeners) {
                        if (exportError == null) listener.onCompleted(composition, result);
                        else listener.onError(composition, result, exportError);
                    }
                });
            }
        });
    }

    public void cancel() {
        cancelled = true;
        if (load != null) load.cancel();
    }

    private void requireMuxable(@C.TrackType int trackType, String mimeType) throws ExportException {
        if (mimeType != null && !muxerFactory.getSupportedSampleMimeTypes(trackType).contains(mimeType))
            throw new ExportException("The muxer takes no " + mimeType + ".", null);
    }

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();
        private DefaultAssetLoaderFactory assetLoaderFactory;
        private Muxer.Factory muxerFactory;
        private String videoMimeType;
        private String audioMimeType;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAssetLoaderFactory(DefaultAssetLoaderFactory assetLoaderFactory) {
            this.assetLoaderFactory = assetLoaderFactory;
            return this;
        }

        public Builder setMuxerFactory(Muxer.Factory muxerFactory) {
            this.muxerFactory = muxerFactory;
            return this;
        }

        public Builder setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
            return this;
        }

        public Builder setAudioMimeType(String audioMimeType) {
            this.audioMimeType = audioMimeType;
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(this);
        }
    }
}
