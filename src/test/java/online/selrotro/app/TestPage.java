package online.selrotro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import online.selrotro.stubs.StartApp;
import online.selrotro.stubs.server.StandInServer;
import org.robolectric.shadow.api.Shadow;

/** Plays the host and the page: starts the app as Android does and finishes its page loads. */
final class TestPage {
    static final String HOME = "https://www.media-app.example/app?edition=premium";

    private TestPage() { }

    /** The stand-in server, started once and reset for each test. */
    static StandInServer server() {
        StandInServer server = StandInServer.start();
        server.reset();
        return server;
    }

    /** Starts the launcher activity and waits until its update check let the page load. */
    static MainActivity open() throws Exception {
        StandInServer.start();
        MainActivity activity = (MainActivity) StartApp.launch().get();
        idleUntil(() -> web(activity).getUrl() != null, "the app page");
        return activity;
    }

    /** Starts the app and finishes a trusted load of its home page. */
    static MainActivity openTrusted() throws Exception {
        MainActivity activity = open();
        load(activity, HOME);
        return activity;
    }

    static WebView web(Activity activity) {
        return StartApp.find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** Plays the engine loading a page: started, then finished. */
    static void load(MainActivity activity, String url) {
        WebView web = web(activity);
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
    }

    /** A request as the engine or the service worker hands it to the app. */
    static WebResourceRequest request(String url, String method, Map<String, String> headers, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static WebResourceRequest get(String url) {
        return request(url, "GET", Collections.emptyMap(), true);
    }

    static <T> T bridge(MainActivity activity, String name, Class<T> type) {
        return type.cast(shadowOf(web(activity)).getJavascriptInterface(name));
    }

    /** Every script the app evaluated in the page, in order. */
    static List<String> scripts(MainActivity activity) {
        RecordingWebView shadow = Shadow.extract(web(activity));
        return shadow.scripts;
    }

    /** The last evaluated script containing the text, or null. */
    static String script(MainActivity activity, String text) {
        List<String> all = scripts(activity);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).contains(text)) return all.get(i);
        return null;
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void idleUntil(java.util.function.BooleanSupplier condition, String what) {
        StartApp.idleUntil(condition, what);
    }
}
