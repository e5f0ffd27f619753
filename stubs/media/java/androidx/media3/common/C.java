// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;

    /** Marks an int that holds a TRACK_TYPE_* value. */
    public @interface TrackType {}

    private C() {}
}
