// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.effect;

public final class Presentation {
    private Presentation() {}

    public static Presentation createForHeight(int height) {
        return new Presentation();
    }
}
