// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.ui;

public final class AspectRatioFrameLayout {
    public static final int RESIZE_MODE_FIT = 0;

    private AspectRatioFrameLayout() {}
}
