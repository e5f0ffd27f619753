/*
 * Exposes TV casting to a WebView's JavaScript by forwarding calls to a Host that is held only
 * weakly. Each method reads the host again and forwards only when it still exists and
 * nativeTvAllowed returns true; otherwise queries answer false or "{}" and commands do nothing.
 * Arguments are checked before the host is read. When the host refuses or fails, transmit and
 * transcode report back through tvBridgeError with the same callback id, while command and
 * disconnect stay silent. Every host call sits inside a block that catches Throwable.
 */
package online.selrotro.app;

import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/** Ponte JavaScript para consultar e controlar a transmissão nativa para a TV. */
final class NativeTvBridge {
    interface Host {
        boolean nativeTvAllowed();
        boolean tvCastActive();
        String tvCastState();
        void tvCastCommand(String action, double seconds);
        void requestTvTransmit(String callbackId, String title, String url,
                               String mimeType, String kind, String sourcePageUrl);
        void requestTvTranscode(String callbackId);
        void requestTvDisconnect(String callbackId);
        void tvBridgeError(String callbackId, String message);
    }

    /**
     * Held weakly so the bridge does not keep the host alive; once it is collected, get() returns
     * null and every method falls back to its no-op or empty answer.
     */
    private final WeakReference<Host> host;

    NativeTvBridge(Host host) {
        this.host = new WeakReference<>(host);
    }

    @JavascriptInterface
    public boolean isActive() {
        try {
            Host value = host.get();
            return value != null && value.nativeTvAllowed() && value.tvCastActive();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public String state() {
        try {
            Host value = host.get();
            // The page gets the same "{}" when access is not allowed and when the host call
            // throws, so it cannot tell the two apart.
            if (value == null || !value.nativeTvAllowed()) return "{}";
            return value.tvCastState();
        } catch (Throwable ignored) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void command(String action, double seconds) {
        // Only play, pause and seek reach the host; any other action, null included, returns
        // before the host is read, and seconds is passed on unchanged.
        if (!"play".equals(action) && !"pause".equals(action) && !"seek".equals(action)) return;
        try {
            Host value = host.get();
            if (value == null || !value.nativeTvAllowed()) return;
            value.tvCastCommand(action, seconds);
        } catch (Throwable ignored) {
        }
    }

    @JavascriptInterface
    public void transmit(String callbackId, String title, String url,
                         String mimeType, String kind, String sourcePageUrl) {
        // Caps are: title 240 characters, URL and page URL 8192 each, MIME type 120.
        // Input failing here gets no error callback at all.
        if (!validId(callbackId) || title == null || title.length() > 240
                || url == null || url.length() > 8192
                || mimeType == null || mimeType.length() > 120
                || sourcePageUrl == null || sourcePageUrl.length() > 8192) return;
        try {
            Host value = host.get();
            if (value == null || !value.nativeTvAllowed()) {
                // The error callback goes out only when the host exists but refuses; a collected
                // host gets no callback.
                if (value != null) value.tvBridgeError(callbackId, "Abra o VARS FLIX para transmitir.");
                return;
            }
            // kind collapses to four values: "live" stays "live", while null or "movie" become
            // "video".
            String normalized = "audio".equals(kind) ? "audio" : "adult".equals(kind)
                    ? "adult" : "live".equals(kind) ? "live" : "video";
            value.requestTvTransmit(callbackId, title, url, mimeType, normalized, sourcePageUrl);
        } catch (Throwable ignored) {
            // The host is read again here because the try block's variable is out of scope; the
            // error call is wrapped so a throwing host cannot escape the bridge.
            Host value = host.get();
            if (value != null) {
                try {
                    value.tvBridgeError(callbackId, "Não foi possível iniciar a transmissão.");
                } catch (Throwable ignoredAgain) {
                }
            }
        }
    }

    @JavascriptInterface
    public void disconnect(String callbackId) {
        if (!validId(callbackId)) return;
        try {
            Host value = host.get();
            // Unlike transmit and transcode, a refused disconnect sends no error callback.
            if (value == null || !value.nativeTvAllowed()) return;
            value.requestTvDisconnect(callbackId);
        } catch (Throwable ignored) {
        }
    }

    @JavascriptInterface
    public void transcode(String callbackId) {
        if (!validId(callbackId)) return;
        try {
            Host value = host.get();
            if (value == null || !value.nativeTvAllowed()) {
                if (value != null) value.tvBridgeError(callbackId, "Abra o VARS FLIX para preparar o vídeo.");
                return;
            }
            value.requestTvTranscode(callbackId);
        } catch (Throwable ignored) {
            Host value = host.get();
            if (value != null) {
                try {
                    value.tvBridgeError(callbackId, "Não foi possível preparar o formato para a TV.");
                } catch (Throwable ignoredAgain) {
                }
            }
        }
    }

    private static boolean validId(String callbackId) {
        // matches tests the whole string, so the id must be 1 to 64 letters, digits, underscores
        // or hyphens; "" and "abc!" both fail.
        return callbackId != null && callbackId.matches("[A-Za-z0-9_-]{1,64}");
    }
}
