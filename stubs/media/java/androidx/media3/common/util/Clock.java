// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.common.util;

public interface Clock {
    Clock DEFAULT = new Clock() {};
}
