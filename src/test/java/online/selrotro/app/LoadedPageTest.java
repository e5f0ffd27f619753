/*
 * Robolectric tests that call the WebView clients MainActivity installs directly, as the engine
 * would, and check what the activity does through Robolectric shadows. They cover navigation, load
 * errors, request interception, the file chooser, full-screen views, page dialogs and the back
 * key. Each test starts from openApp, so activity and web belong to a freshly opened activity.
 * Pages count as loaded through TestPage.load. Assertions read the evaluated scripts, the last
 * loaded URL, the started intents and the widgets in the decor view. The client and chrome helpers
 * depend on openApp having run, since they read whatever clients that activity set on its WebView.
 */
package online.selrotro.app;

import static online.selrotro.app.TestPage.HOME;
import static online.selrotro.app.TestPage.get;
import static online.selrotro.app.TestPage.load;
import static online.selrotro.app.TestPage.request;
import static online.selrotro.app.TestPage.script;
import static online.selrotro.app.TestPage.scripts;
import static online.selrotro.app.TestPage.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import online.selrotro.stubs.ShadowServiceWorkerController;
import online.selrotro.stubs.StartApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import online.selrotro.stubs.VarsRunner;

/** What the shell does on a loaded page, as the engine and the page drive them. */
@RunWith(VarsRunner.class)
public class LoadedPageTest {
    private MainActivity activity;
    private WebView web;

    /**
     * Starts the test server before opening the activity, so each test works on the WebView of an
     * activity opened for it alone.
     */
    @Before public void openApp() throws Exception {
        TestPage.server();
        activity = TestPage.open();
        web = web(activity);
    }

    /**
     * Reads the clients from the shadow on every call rather than caching them, so a client the
     * activity installs later is the one exercised.
     */
    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

    /**
     * Try-with-resources closes the stream even if readAllBytes throws. Asset files and response
     * bodies both go through here, so comparisons are byte for byte.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) { return input.readAllBytes(); }
    }

    /**
     * Reads the expected bytes straight from the application's assets, the same files the
     * interceptor is expected to serve.
     */
    private static byte[] asset(String name) throws Exception {
        return read(RuntimeEnvironment.getApplication().getAssets().open(name));
    }

    /**
     * Walks every Button under the decor view and returns the first whose text matches exactly. It
     * returns null when none matches, which tests use to prove the error view is not showing.
     */
    private Button button(String text) {
        View view = activity.getWindow().getDecorView();
        for (Button button : StartApp.all(view, Button.class))
            if (text.contentEquals(button.getText())) return button;
        return null;
    }

    /**
     * Comparing the script count before and after the untrusted load proves that nothing was
     * injected. The platforms script must embed platforms.json verbatim followed by a semicolon.
     */
    @Test public void trustedPageGetsTheNativeApisAndItsOriginIsRemembered() throws Exception {
        int before = scripts(activity).size();
        load(activity, "https://evil.example/app");
        assertEquals("an untrusted page gets nothing", before, scripts(activity).size());
        assertFalse(TestPage.bridge(activity, "VarsIPTVDeviceBridge", IptvDeviceBridge.class).isAvailable());

        load(activity, "https://media-app.example/login");
        assertNotNull(script(activity, "window.varsAppVersion={name:\"1.1.37\",code:12}"));
        assertNotNull(script(activity, "window.varsNativeMusic={"));
        assertNotNull(script(activity, "window.varsNativeTv={"));
        String platforms = new String(asset("platforms.json"), StandardCharsets.UTF_8);
        assertNotNull(script(activity, "window.varsNativePlatforms=" + platforms + ";"));
        assertNotNull(script(activity, "window.varsNativeLogin=true"));
        assertNull("the TV edition keeps its own logo", script(activity, "const logo="));
        assertTrue(TestPage.bridge(activity, "VarsIPTVDeviceBridge", IptvDeviceBridge.class).isAvailable());

        // A second activity, opened after the trusted load, starts on that trusted origin with the
        // premium edition path, so the origin outlived the first activity.
        MainActivity next = TestPage.open();
        assertTrue(web(next).getUrl().startsWith("https://media-app.example/app?edition=premium"));
    }

    /**
     * Returning true means the activity consumed the URL, and false lets the WebView load it
     * itself.
     */
    @Test public void navigationKeepsTrustedPagesAndHandsOnOutsideLinks() {
        load(activity, HOME);
        // The native login path on the trusted host is consumed and reloaded in the same WebView
        // as the plain /login page.
        assertTrue(client().shouldOverrideUrlLoading(web, get("https://www.media-app.example/__vars_native/login")));
        assertEquals("https://www.media-app.example/login", shadowOf(web).getLastLoadedUrl());
        assertFalse(client().shouldOverrideUrlLoading(web, get("https://www.media-app.example/cloud")));
        // An https link to a foreign host is consumed and handed to an ACTION_VIEW intent carrying
        // the same URL.
        assertTrue(client().shouldOverrideUrlLoading(web, get("https://help.example/page")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://help.example/page", outside.getDataString());
        assertTrue(client().shouldOverrideUrlLoading(web, get("intent://scan/#Intent;scheme=zxing;end")));
        assertTrue(client().shouldOverrideUrlLoading(web, get("tel:123")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * A request for a different URL, built with false as the last argument of request, fails
     * without bringing up the error view. A failure for the page's own URL does bring it up.
     */
    @Test public void loadErrorsShowTheErrorViewWithRetryAndOffline() {
        load(activity, "https://www.media-app.example/music");
        client().onReceivedError(web, request("https://cdn.example/x.js", "GET", Collections.emptyMap(), false), null);
        assertNull("a failed subframe changes nothing", button("Tentar novamente"));

        client().onReceivedError(web, get("https://www.media-app.example/music"), null);
        assertTrue(StartApp.shows(activity.getWindow().getDecorView(), "Não foi possível abrir o VARS."));
        // Retry reloads the exact URL that failed, not HOME.
        button("Tentar novamente").performClick();
        assertEquals("https://www.media-app.example/music", shadowOf(web).getLastLoadedUrl());

        // An HTTP 503 on HOME shows the server-unavailable message, and the offline button loads
        // /static/offline.html on the www host.
        client().onReceivedHttpError(web, get(HOME), new WebResourceResponse("text/html", "UTF-8", 503,
                "Unavailable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
        assertTrue(StartApp.shows(activity.getWindow().getDecorView(), "O servidor está indisponível"));
        button("Abrir Offline").performClick();
        assertEquals("https://www.media-app.example/static/offline.html", shadowOf(web).getLastLoadedUrl());

        boolean[] cancelled = {false};
        // The handler overrides only cancel, so the assertion proves that the activity cancels the
        // TLS error and also shows a message about the secure connection.
        client().onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME));
        assertTrue(cancelled[0]);
        assertTrue(StartApp.shows(activity.getWindow().getDecorView(), "verificar a conexão segura"));
    }

    /**
     * The page path, through client(), and the service worker path, through
     * ShadowServiceWorkerController, both serve local assets. A HEAD request gets status 200 with
     * an empty body. provider-brands.json is answered from platforms.json even on the bare host.
     * An untrusted host and a file with no local copy, app.js, both get null, so the engine
     * fetches them from the network.
     */
    @Test public void localResourcesServeAssetsToPageAndServiceWorker() throws Exception {
        WebResourceResponse clip = client().shouldInterceptRequest(web, get("https://www.media-app.example/static/videos/abertura.mp4"));
        assertEquals("video/mp4", clip.getMimeType());
        assertArrayEquals(asset("videos/abertura.mp4"), read(clip.getData()));
        WebResourceResponse head = ShadowServiceWorkerController.client().shouldInterceptRequest(request(
                "https://www.media-app.example/static/videos/abertura.mp4", "HEAD", Collections.emptyMap(), false));
        assertEquals(200, head.getStatusCode());
        assertEquals(0, read(head.getData()).length);

        WebResourceResponse brands = ShadowServiceWorkerController.client().shouldInterceptRequest(
                get("https://media-app.example/static/provider-brands.json"));
        assertEquals("application/json", brands.getMimeType());
        assertArrayEquals(asset("platforms.json"), read(brands.getData()));
        assertNull(client().shouldInterceptRequest(web, get("https://evil.example/static/provider-brands.json")));
        assertNull(client().shouldInterceptRequest(web, get("https://www.media-app.example/static/app.js")));
    }

    /**
     * Minimal params allowing several files of any type; createIntent yields the
     * ACTION_GET_CONTENT intent the test expects to see started.
     */
    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test public void fileChooserHandsPickedFilesToTrustedPagesOnly() {
        // Starts as an empty array, not null, so a null afterwards proves that the callback really
        // received null.
        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = picked::set;
        load(activity, "https://evil.example/");
        // Even for an untrusted page the chooser call returns true, as if handled, but it answers
        // null at once and starts no picker.
        assertTrue(chrome().onShowFileChooser(web, callback, chooser()));
        assertNull("an untrusted page gets null at once", picked.get());

        load(activity, "https://www.media-app.example/cloud");
        assertTrue(chrome().onShowFileChooser(web, callback, chooser()));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        Uri one = Uri.parse("content://files/1");
        // A result carrying a single data Uri reaches the page as a one-element array.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, picked.get());

        assertTrue(chrome().onShowFileChooser(web, callback, chooser()));
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A result carrying only ClipData with two items reaches the page as both Uris, in clip
        // order.
        ClipData clip = ClipData.newRawUri("files", one);
        clip.addItem(new ClipData.Item(Uri.parse("content://files/2")));
        Intent picked2 = new Intent();
        picked2.setClipData(clip);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, picked2);
        assertArrayEquals(new Uri[]{one, Uri.parse("content://files/2")}, picked.get());
    }

    /**
     * The custom view is attached and the WebView is hidden. The back key detaches the view, calls
     * the engine's hide callback and shows the WebView again.
     */
    @Test public void fullScreenViewCoversThePageUntilBack() {
        View video = new FrameLayout(activity);
        boolean[] hidden = {false};
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertNotNull(video.getParent());
        assertEquals(View.INVISIBLE, web.getVisibility());
        activity.onBackPressed();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test public void alertAndConfirmAnswerThePage() {
        boolean[] confirmed = {false};
        // The receiver records getResult, which becomes true once the positive button confirms the
        // result. TestPage.idle lets the posted work run before the assertion.
        assertTrue(chrome().onJsAlert(web, HOME, "Salvo", new JsResult(result -> confirmed[0] = result.getResult())));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Salvo", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPage.idle();
        assertTrue(confirmed[0]);

        // The negative button on a confirm dialog cancels the JsResult rather than confirming it.
        JsResult confirm = new JsResult(result -> { });
        assertTrue(chrome().onJsConfirm(web, HOME, "Remover?", confirm));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestPage.idle();
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    /**
     * The back key first evaluates a script on the page and decides from its answer. "true" means
     * the page handled it, so there is no goBack. "false" with history goes back once, and the
     * goBack count is cumulative, so it reads 1. "false" with no history, while
     * MusicControlsService.running is set, moves the task to the background instead of finishing.
     */
    @Test public void backClosesThePageDialogElseGoesBackElseMovesToBackground() {
        load(activity, HOME);
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        MusicControlsService.running = true;
        try {
            activity.onBackPressed();
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            assertFalse(activity.isFinishing());
            assertTrue(shadowOf(activity).isTaskMovedToBack());
        } finally {
            MusicControlsService.running = false;
        }
    }
}
