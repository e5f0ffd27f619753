// Plain stand-in for media3 (the real library is not served by any registry reachable here).
package androidx.media3.transformer;

public final class ExportResult {
    public ExportResult() {}
}
