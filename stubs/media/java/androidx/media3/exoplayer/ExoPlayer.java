// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpLoad;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Plays nothing on screen: prepare() reads the item over HTTP(S) in the background. The first body
 * byte makes it READY (playing while play-when-ready, the position then following wall time); the
 * body's end makes it ENDED; an HTTP error or I/O failure reports onPlayerError and goes IDLE.
 * State lives on the main thread; listeners are called through the main looper, and nothing from
 * a load that setMediaItem, prepare or release has since replaced reaches them.
 */
public final class ExoPlayer implements Player {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final DefaultMediaSourceFactory sources;
    private MediaItem item;
    private HttpLoad load;
    private int generation;
    private boolean released;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long clockStartMs;
    private long durationMs = C.TIME_UNSET;

    private ExoPlayer(DefaultMediaSourceFactory sources) {
        this.sources = sources;
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    /** No audio is rendered here, so the volume has nothing to act on. */
    public void setVolume(float volume) {}

    public void setMediaItem(MediaItem mediaItem) {
        if (released) return;
        stopLoad();
        change(STATE_IDLE, playWhenReady);
        item = mediaItem;
        positionMs = 0;
        durationMs = C.TIME_UNSET;
    }

    public void prepare() {
        if (released || item == null) return;
        stopLoad();
        change(STATE_BUFFERING, playWhenReady);
        int owner = generation;
        load = sources.load(item, new HttpLoad.Sink() {
            private volatile long duration = C.TIME_UNSET;
            private boolean started;

            @Override public void opened(HttpURLConnection connection) {
                long ms = HttpLoad.durationMs(connection);
                if (ms >= 0) duration = ms;
            }

            @Override public void data(byte[] buffer, int length) {
                if (started) return;
                started = true;
                onMain(owner, () -> {
                    durationMs = duration;
                    change(STATE_READY, playWhenReady);
                    notifyListeners(Player.Listener::onRenderedFirstFrame);
                });
            }

            @Override public void done(Exception error) {
                onMain(owner, () -> {
                    load = null;
                    if (error == null) {
                        change(STATE_ENDED, playWhenReady);
                        return;
                    }
                    PlaybackException failure = new PlaybackException("Source error: " + error.getMessage(), error);
                    notifyListeners(listener -> listener.onPlayerError(failure));
                    change(STATE_IDLE, playWhenReady);
                });
            }
        });
    }

    public void play() {
        change(state, true);
    }

    public void pause() {
        change(state, false);
    }

    public void release() {
        if (released) return;
        positionMs = getCurrentPosition();
        released = true;
        stopLoad();
        state = STATE_IDLE;
        listeners.clear();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return !released && state == STATE_READY && playWhenReady;
    }

    public long getCurrentPosition() {
        return positionMs + (isPlaying() ? nowMs() - clockStartMs : 0);
    }

    public long getDuration() {
        return durationMs;
    }

    /** Moves to a new state, keeping the position, and tells the listeners what changed. */
    private void change(int newState, boolean newPlayWhenReady) {
        if (released) return;
        boolean wasPlaying = isPlaying();
        int oldState = state;
        positionMs = getCurrentPosition();
        clockStartMs = nowMs();
        state = newState;
        playWhenReady = newPlayWhenReady;
        boolean playing = isPlaying();
        if (oldState != newState) notifyListeners(listener -> listener.onPlaybackStateChanged(newState));
        if (wasPlaying != playing) notifyListeners(listener -> listener.onIsPlayingChanged(playing));
    }

    private void stopLoad() {
        if (load == null) return;
        load.cancel();
        load = null;
        generation++;
    }

    /** Tells the listeners, in order, of a change that has happened, unless released meanwhile. */
    private void notifyListeners(Consumer<Player.Listener> call) {
        main.post(() -> {
            if (!released) listeners.forEach(call);
        });
    }

    /** Runs a load's result on the main looper unless the player was released or the load replaced. */
    private void onMain(int owner, Runnable action) {
        main.post(() -> {
            if (!released && owner == generation) action.run();
        });
    }

    private static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }

    public static final class Builder {
        private final Context context;
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setRenderersFactory(DefaultRenderersFactory renderersFactory) {
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(mediaSourceFactory != null ? mediaSourceFactory
                    : new DefaultMediaSourceFactory(context));
        }
    }
}
