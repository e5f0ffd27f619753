package online.selrotro.app;

import static online.selrotro.app.TestPage.HOME;
import static online.selrotro.app.TestPage.idleUntil;
import static online.selrotro.app.TestPage.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.time.Duration;

import online.selrotro.stubs.StartApp;
import online.selrotro.stubs.VarsRunner;
import online.selrotro.stubs.server.StandInServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

/** The TV edition's start: the update gate, the mandatory update and the one-time resets. */
@RunWith(VarsRunner.class)
public class TvStartTest {
    /**
     * Reset before each test, so recorded update requests start empty.
     */
    private StandInServer server;

    @Before public void resetServer() {
        server = TestPage.server();
    }

    private static boolean shows(Activity activity, String text) {
        return StartApp.shows(activity.getWindow().getDecorView(), text);
    }

    private static Button button(Activity activity) {
        return StartApp.find(activity.getWindow().getDecorView(), Button.class);
    }

    @Test public void startWaitsForTheUpdateCheckThenLoadsTheApp() throws Exception {
        // holdUpdates keeps the update request pending, so the loading text stays and the WebView
        // has no URL yet.
        server.holdUpdates(true);
        ActivityController<? extends Activity> controller = StartApp.launch();
        Activity activity = controller.get();
        assertTrue(shows(activity, "Verificando atualizações"));
        assertNull(web(activity).getUrl());
        // The first request reports the installed version code in its query, installed_code=12.
        assertEquals("12", server.requests("/api/app/android/tv/update").get(0).query.replace("installed_code=", ""));
        server.holdUpdates(false);
        idleUntil(() -> web(activity).getUrl() != null, "the app page");
        assertFalse(shows(activity, "Verificando atualizações"));
        assertTrue(web(activity).getUrl().startsWith(HOME));
        String agent = web(activity).getSettings().getUserAgentString();
        // The TV edition adds login, premium and Android TV tokens around the version tokens that
        // the phone edition also sends.
        assertTrue(agent, agent.endsWith(" VARSNativeLogin/1 VARSAppPremium/1 VARSApp/1.1.37 VARSCode/12 VARSAndroidTV/1"));
        for (String name : new String[]{"VarsMusicDeviceBridge", "VarsTvDeviceBridge", "VarsIPTVDeviceBridge"})
            assertTrue(name, shadowOf(web(activity)).getJavascriptInterface(name) != null);

        // Back in front after ten minutes, the check runs again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        // After nine minutes, pause and resume make no new request; two more minutes, eleven in
        // all, pass the ten-minute mark and start a second check.
        controller.pause().resume();
        assertEquals(1, server.requests("/api/app/android/tv/update").size());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        controller.pause().resume();
        idleUntil(() -> server.requests("/api/app/android/tv/update").size() == 2, "the second check");
    }

    @Test public void newerVersionBlocksTheAppUntilItIsInstalled() throws Exception {
        // Version code 13 is above the installed 12, so the check demands an update.
        server.setLatestVersion(13, "1.1.38");
        Activity activity = StartApp.launch().get();
        idleUntil(() -> shows(activity, "Atualização necessária"), "the update screen");
        assertNull(web(activity).getUrl());
        // The WebView stays hidden and unloaded while the update is required.
        assertEquals(View.GONE, web(activity).getVisibility());
        // Back must not finish the activity, so the gate cannot be left.
        activity.onBackPressed();
        assertFalse("Back is ignored", activity.isFinishing());

        assertEquals("Baixar e instalar atualização", button(activity).getText().toString());
        button(activity).performClick();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The download id is not handed to the test, so ids are scanned upward from 0 to find the
        // single recorded request.
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) id++;
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("https://www.media-app.example/app/android/tv/download", shadowOf(request).getUri().toString());
        assertEquals("Baixando atualização…", button(activity).getText().toString());

        // The request is marked successful before the broadcast so the app reads a finished
        // status; its receiver must be exported, since Android delivers another app's broadcast
        // only to exported receivers.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion comes from the download provider, another app.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().anyMatch(r ->
                r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && (r.flags & Context.RECEIVER_EXPORTED) != 0));
        // The broadcast carries the id found above, so the app can match it to its own request.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(activity.getPackageName()));
        TestPage.idle();
        // Without install permission, the app asks for it through the unknown-sources settings
        // screen.
        assertEquals("Permitir instalação", button(activity).getText().toString());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With permission granted, the settings result leads straight to the package installer,
        // started for a result.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, installer.intent.getAction());
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());

        // A cancelled install keeps the gate: the message shows, the page stays unloaded and Back
        // still does nothing.
        shadowOf(activity).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shows(activity, "A instalação ainda não foi concluída"));
        assertNull(web(activity).getUrl());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test public void resetsRunOnceWatchPositionsAndTheTvWebCache() throws Exception {
        SharedPreferences positions = RuntimeEnvironment.getApplication()
                .getSharedPreferences("vars_watch_positions", Context.MODE_PRIVATE);
        positions.edit().putLong("movie-1", 90_000L).commit();
        MainActivity first = TestPage.open();
        // The first start removes the saved positions, adds tv_refresh with the app version to the
        // URL and clears the WebView cache.
        assertFalse(positions.contains("movie-1"));
        assertEquals(HOME + "&tv_refresh=1.1.37", web(first).getUrl());
        assertTrue(shadowOf(web(first)).wasClearCacheCalled());

        positions.edit().putLong("movie-2", 30_000L).commit();
        // A second start finds the reset already done: new positions stay, the URL is plain HOME
        // and the cache is left alone.
        MainActivity second = TestPage.open();
        assertTrue(positions.contains("movie-2"));
        assertEquals(HOME, web(second).getUrl());
        assertFalse(shadowOf(web(second)).wasClearCacheCalled());
    }
}
