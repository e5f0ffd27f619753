// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
