// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Player events, called on the main looper. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onRenderedFirstFrame() {}
        default void onPlayerError(PlaybackException error) {}
    }
}
