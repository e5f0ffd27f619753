/*
 * Gives a WebView's JavaScript native player calls, checking each argument and forwarding only
 * passing calls to a Host held through a weak reference. Each call looks up the host again, and
 * returns false or does nothing once the host is gone or nativeIptvAllowed is false; stopInline
 * skips that permission check. Exceptions from the host become false or are ignored.
 */
package online.selrotro.app;

import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/**
 * JavaScript bridge that validates player requests before handing them to the
 * native IPTV host.
 */
final class IptvDeviceBridge {
    /**
     * Native side that opens, moves and closes players; its boolean results go straight back to
     * JavaScript.
     */
    interface Host {
        boolean nativeIptvAllowed();
        boolean openNativeIptv(String title, String url, String kind, String format, String engine, String token);
        boolean openInlineNativeIptv(String title, String url, String kind, String format, double left, double top, double width, double height);
        boolean openNativePremium(String title, String url, String kind, String format, double startSeconds, boolean hasPrevious, boolean hasNext, String token);
        void updateInlineNativeIptv(double left, double top, double width, double height);
        void closeInlineNativeIptv();
    }

    /**
     * Weak so this bridge does not keep the host alive; get() returns null once the host is
     * collected.
     */
    private final WeakReference<Host> host;

    IptvDeviceBridge(Host host) {
        this.host = new WeakReference<>(host);
    }

    @JavascriptInterface
    public boolean isAvailable() {
        try { Host h = host.get(); return h != null && h.nativeIptvAllowed(); }
        catch (Throwable t) { return false; }
    }

    @JavascriptInterface
    public boolean play(String title, String url, String kind, String format, String token) {
        // matches needs the whole string, so a kind of "movie " or a format of "MP4" fails; titles
        // over 240 chars and URLs over 8192 chars also fail. This call always uses the exo engine.
        if (title == null || title.length() > 240 || url == null || url.length() > 8192 || kind == null || !kind.matches("live|movie|series") || format == null || !format.matches("m3u8|ts|mp4|mkv|avi|m4v|mov|webm")) return false;
        try { Host h = host.get(); return h != null && h.nativeIptvAllowed() && h.openNativeIptv(title, url, kind, format, "exo", token); }
        catch (Throwable t) { return false; }
    }

    @JavascriptInterface
    public boolean playWithEngine(String title, String url, String kind, String format, String engine, String token) {
        // Same checks as play, plus the engine must be exactly exo or vlc.
        if (title == null || title.length() > 240 || url == null || url.length() > 8192 || kind == null || !kind.matches("live|movie|series") || format == null || !format.matches("m3u8|ts|mp4|mkv|avi|m4v|mov|webm") || engine == null || !engine.matches("exo|vlc")) return false;
        try { Host h = host.get(); return h != null && h.nativeIptvAllowed() && h.openNativeIptv(title, url, kind, format, engine, token); }
        catch (Throwable t) { return false; }
    }

    @JavascriptInterface
    public boolean playInline(String title, String url, String kind, String format, double left, double top, double width, double height) {
        // Adds the rectangle bounds of validRect to the play checks.
        if (title == null || title.length() > 240 || url == null || url.length() > 8192 || kind == null || !kind.matches("live|movie|series") || format == null || !format.matches("m3u8|ts|mp4|mkv|avi|m4v|mov|webm") || !validRect(left,top,width,height)) return false;
        try { Host h = host.get(); return h != null && h.nativeIptvAllowed() && h.openInlineNativeIptv(title,url,kind,format,left,top,width,height); }
        catch (Throwable t) { return false; }
    }

    @JavascriptInterface
    public void updateInline(double left, double top, double width, double height) {
        // A bad rectangle is dropped silently, leaving the inline player where it was.
        if (!validRect(left,top,width,height)) return;
        try { Host h = host.get(); if (h != null && h.nativeIptvAllowed()) h.updateInlineNativeIptv(left,top,width,height); }
        catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void stopInline() {
        // Not gated by nativeIptvAllowed, so closing still works after permission is withdrawn.
        try { Host h = host.get(); if (h != null) h.closeInlineNativeIptv(); }
        catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public boolean playPremium(String title, String url, String kind, String format, double startSeconds, boolean hasPrevious, boolean hasNext, String token) {
        // Live is refused here; startSeconds must be finite and from 0 to 604800, which is seven
        // days, so NaN or -1 fail.
        if (title == null || title.length() > 240 || url == null || url.length() > 8192 || kind == null || !kind.matches("movie|series") || format == null || !format.matches("m3u8|ts|mp4|mkv|avi|m4v|mov|webm") || !Double.isFinite(startSeconds) || startSeconds < 0 || startSeconds > 604800) return false;
        try { Host h = host.get(); return h != null && h.nativeIptvAllowed() && h.openNativePremium(title,url,kind,format,startSeconds,hasPrevious,hasNext,token); }
        catch (Throwable t) { return false; }
    }

    private boolean validRect(double left, double top, double width, double height) {
        // Position may be up to 100000 either way on each axis and size from 0 to 10000; (10, 20,
        // 640, 360) passes, while a width of -1 fails.
        return Double.isFinite(left) && Double.isFinite(top) && Double.isFinite(width) && Double.isFinite(height) && Math.abs(left) <= 100000 && Math.abs(top) <= 100000 && width >= 0 && width <= 10000 && height >= 0 && height <= 10000;
    }
}
