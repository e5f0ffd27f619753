// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.transformer;

import java.util.List;

/** Accepted and not applied: the stand-in transformer re-encodes nothing. */
public final class Effects {
    public Effects(List<?> audioProcessors, List<?> videoEffects) {}
}
