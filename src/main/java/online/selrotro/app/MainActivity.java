/*
 * Hosts the app's web front end in one WebView and connects it to native features: music
 * notification controls, IPTV players, casting to a TV through a local server, and, on the TV
 * edition, a mandatory update flow. Pages from the two accepted HTTPS hosts get JavaScript bridges
 * and injected helper scripts once they finish loading. Results go back to the page as evaluated
 * scripts that call window callbacks or dispatch window events. Most view state is touched on the
 * main thread, while update checks, cast preparation and pairing run on single-thread executors
 * and return through runOnUiThread. On the TV edition, onCreate holds back the page load until an
 * update check answers, and the update screen covers the WebView until the installed version code
 * reaches the offered one.
 */
package online.selrotro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Clock;
import androidx.media3.datasource.DataSourceBitmapLoader;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.effect.Presentation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.muxer.FragmentedMp4Muxer;
import androidx.media3.muxer.Muxer;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultAssetLoaderFactory;
import androidx.media3.transformer.DefaultDecoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the host interfaces that the three JavaScript bridges and the music notification
 * service call back into. Bridge methods can arrive off the main thread, so the ones that touch
 * views or the WebView post that work with runOnUiThread; tvCastState and tvCastCommand only read
 * or command the static cast server.
 */
public class MainActivity extends Activity
        implements MusicControlsService.Controls, NativeMusicBridge.Host,
        NativeTvBridge.Host, IptvDeviceBridge.Host {
    /**
     * Request code for the page's file chooser; onActivityResult matches it to hand the picked
     * URIs back to cloudFileChooserCallback.
     */
    private static final int CLOUD_FILE_CHOOSER_REQUEST = 7110;
    /**
     * Raising this value makes resetWatchHistoryIfNeeded clear the saved watch positions once, on
     * the next launch.
     */
    private static final int WATCH_HISTORY_RESET_VERSION = 2;
    /**
     * Raising this value makes the TV edition clear the WebView cache and history once and load
     * the front end with a refresh query parameter.
     */
    private static final int TV_WEB_CACHE_RESET_VERSION = 4;
    /**
     * Request codes for the unknown-sources settings screen and the package installer; both are
     * routed in onActivityResult.
     */
    private static final int TV_INSTALL_PERMISSION_REQUEST = 7114;
    private static final int TV_INSTALL_PACKAGE_REQUEST = 7115;
    /**
     * 600000 ms, ten minutes; onResume starts a non-blocking update check once the last check
     * started longer ago than this.
     */
    private static final long TV_UPDATE_RECHECK_INTERVAL_MS = 600000L;
    /**
     * Default start address; onBackPressed also uses it in place of a missing WebView URL when
     * deciding whether the page is trusted.
     */
    private static final String HOME = "https://www.media-app.example/app?edition=premium";
    private FrameLayout root;
    private WebView web;
    private ProgressBar progress;
    /**
     * Last trusted URL that started loading; the error screen's retry button reloads it.
     */
    private String retryUrl = HOME;
    private LinearLayout error;
    /**
     * Set by showError and cleared when a new page starts, so onPageFinished injects nothing and
     * grants no trust for a page that ended on the error screen.
     */
    private boolean failed;
    /**
     * Scheme and host of the last trusted page that finished loading, saved in preferences; API,
     * download, login and retry addresses are built from it.
     */
    private String origin = "https://www.media-app.example";
    /**
     * Cached data URI of the bundled logo, filled once by premiumLogoDataUri.
     */
    private String premiumLogoDataUri;
    /**
     * View the WebView asked to show full screen; while it is non-null the insets listener drops
     * root's padding and a second request is refused.
     */
    private View fullscreen;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private NativeMusicBridge nativeMusicBridge;
    private NativeTvBridge nativeTvBridge;
    private IptvDeviceBridge iptvDeviceBridge;
    /**
     * Pending file chooser callback. Each path that drops it first hands it a value, null when
     * nothing was picked, because the WebView waits for an answer.
     */
    private ValueCallback<Uri[]> cloudFileChooserCallback;
    /**
     * True only between onPageFinished for a trusted page and the next page start, main-frame
     * error or onDestroy. The host permission checks read it, which can happen from bridge
     * threads, so it is volatile.
     */
    private volatile boolean nativePageTrusted;
    /**
     * WebView user agent after the app tokens are appended; transcode fetches use it when the
     * source media has no user agent of its own.
     */
    private volatile String webUserAgent;
    /**
     * Set in onResume and cleared in onPause; pollMusic starts a new music service only while this
     * is true.
     */
    private boolean visible;
    /**
     * Elapsed-realtime of the first tick on which the music was seen paused, 0 while it plays;
     * pollMusic measures the five-minute paused limit from here.
     */
    private long pausedSince;
    /**
     * Set when the premium player is launched, so onActivityResult reports a 7112 result only for
     * a launch this activity made.
     */
    private boolean premiumPlayerResultPending;
    /**
     * Lets reportInlineIptvError send its page event at most once per inline session; reset when a
     * new inline player opens.
     */
    private boolean inlineIptvErrorReported;
    /**
     * Set once the inline player has made progress; it shortens the stall deadline from 35 s to 18
     * s.
     */
    private boolean inlineIptvHasPlayed;
    /**
     * Recoveries since the last progress; scheduleInlineIptvRecovery uses it as the backoff
     * exponent and progress resets it to 0.
     */
    private int inlineIptvRecoveryCount;
    /**
     * Keeps a second recovery from being queued while one is already pending.
     */
    private boolean inlineIptvRecoveryScheduled;
    /**
     * Starts at -1 so any real position, including 0, counts as progress on the first check.
     */
    private long inlineIptvLastPositionMs = -1L;
    /**
     * Wall-clock time of the last progress or (re)start; the stall monitor measures the quiet time
     * from here.
     */
    private long inlineIptvLastProgressAtMs = System.currentTimeMillis();
    private ExoPlayer inlineIptvPlayer;
    private PlayerView inlineIptvPlayerView;
    /**
     * Kept so a restart can set the same source on the player again.
     */
    private MediaItem inlineIptvMediaItem;
    private final Handler inlineIptvHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs every five seconds on the main looper while an inline player exists. It stops posting
     * itself once the player field is null or the activity is destroyed, and
     * releaseInlineIptvPlayer removes it.
     */
    private final Runnable inlineIptvStallMonitor = new Runnable() {
        @Override public void run() {
            ExoPlayer player = inlineIptvPlayer;
            if (player == null || isDestroyed()) return;
            long now = System.currentTimeMillis();
            // Only a player that is meant to play is judged; a paused player never counts as
            // stalled.
            if (player.getPlayWhenReady()) {
                long position = player.getCurrentPosition();
                // Progress means playing with a position beyond the last recorded one; it records
                // the time and clears the recovery count.
                if (player.isPlaying() && position > inlineIptvLastPositionMs) {
                    inlineIptvLastPositionMs = position;
                    inlineIptvLastProgressAtMs = now;
                    inlineIptvHasPlayed = true;
                    inlineIptvRecoveryCount = 0;
                } else if ((inlineIptvHasPlayed || player.getPlaybackState() == Player.STATE_BUFFERING)
                        && (player.getPlaybackState() == Player.STATE_BUFFERING
                        || player.getPlaybackState() == Player.STATE_READY)) {
                    // Reached with no progress while buffering, or while ready after playback once
                    // started. Example: started, last progress at t=0, the ticks at 5, 10 and 15 s
                    // see quiet below 18000 ms, and the tick at 20 s restarts playback.
                    long quiet = now - inlineIptvLastProgressAtMs;
                    long dead = inlineIptvHasPlayed ? 18_000L : 35_000L;
                    if (quiet >= dead) restartInlineIptvPlayback(player);
                }
            }
            // Reposts even when nothing changed, so checking continues as long as the player
            // exists.
            inlineIptvHandler.postDelayed(this, 5_000L);
        }
    };
    /**
     * DownloadManager id of the current update download, -1 when none; the receiver ignores
     * completions carrying any other id.
     */
    private long tvUpdateDownloadId = -1L;
    /**
     * While true the update button is disabled, shows a spinner, and handleTvUpdateButton ignores
     * presses.
     */
    private boolean tvUpdateDownloadRunning;
    private boolean tvInstallSettingsOpened;
    /**
     * While true the back key does nothing and onResume skips the periodic recheck.
     */
    private boolean tvUpdateRequired;
    /**
     * Version code the server offered; onTvInstallReturned compares the installed code against it.
     */
    private int tvLatestVersionCode;
    private String tvLatestVersionName = "";
    private View tvUpdateScreen;
    private String tvUpdateStatus = "";
    private boolean tvInstallerLaunched;
    /**
     * Set when the startup check blocks loading, cleared once the page may load or an install
     * succeeds.
     */
    private boolean tvStartupGatePending;
    /**
     * Set after the first check answers, so onResume's recheck only happens after startup is past.
     */
    private boolean tvUpdateCheckFinished;
    /**
     * Keeps at most one update check in flight.
     */
    private boolean tvUpdateCheckRunning;
    private long tvUpdateLastCheckAt;
    /**
     * Startup instructions kept until the update gate opens: whether to load the refresh URL, and
     * the saved WebView state to restore.
     */
    private boolean forceTvRefreshOnStartup;
    private Bundle pendingStartupState;
    /**
     * content URI of the downloaded package; non-null makes the button install instead of
     * downloading again.
     */
    private Uri tvPendingInstallUri;
    private DownloadManager tvDownloadManager;
    private BroadcastReceiver tvUpdateDownloadReceiver;
    /**
     * Two single-thread executors: one for update checks, stopped with shutdownNow in onDestroy,
     * and one that runs cast preparation and pairing one job at a time.
     */
    private final ExecutorService tvUpdateWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService tvWorker = Executors.newSingleThreadExecutor();
    private final Handler tvTranscodeHandler = new Handler(Looper.getMainLooper());
    private final Handler musicHandler = new Handler(Looper.getMainLooper());
    /**
     * State of the single running transcode; startAdultTvTranscode sets these fields together and
     * clearTvTranscodeState clears them together.
     */
    private Transformer tvTransformer;
    private File tvTranscodeOutput;
    private String tvTranscodeRequestId;
    private TvLanServer tvTranscodeServer;
    private TvRemoteMedia tvTranscodeMedia;
    /**
     * Set once the bridge request was answered early, so the completion and error listeners do not
     * answer it again.
     */
    private boolean tvTranscodeRequestCompleted;
    /**
     * Polls every 250 ms while a transcode runs and stops posting itself once the transcode fields
     * are cleared.
     */
    private final Runnable tvTranscodeProgress = new Runnable() {
        @Override public void run() {
            Transformer transformer = tvTransformer;
            File output = tvTranscodeOutput;
            TvLanServer server = tvTranscodeServer;
            TvRemoteMedia media = tvTranscodeMedia;
            String requestId = tvTranscodeRequestId;
            if (transformer == null || output == null || media == null
                    || server == null || requestId == null) return;
            // Ends the transcode when the cast server it feeds has closed, was replaced in
            // TvCastService, or now carries other media.
            if (server.closed || server != TvCastService.server
                    || server.remoteMedia != media) {
                stopTvTranscode("A transmissão foi encerrada.", true);
                return;
            }
            // Answers the bridge request once 384 KiB (393216 bytes) of output exist, so the page
            // can start the cast before the export ends; the file keeps growing afterwards.
            long produced = output.isFile() ? output.length() : 0L;
            if (!tvTranscodeRequestCompleted && produced >= 384L * 1024L) {
                tvTranscodeRequestCompleted = true;
                completeTvRequest(requestId, null);
            }
            tvTranscodeHandler.postDelayed(this, 250L);
        }
    };
    /**
     * Refreshes the music notification once a second. onResume starts it and only onDestroy
     * removes it, so it keeps running while the activity is paused.
     */
    private final Runnable musicPoll = new Runnable() {
        @Override public void run() {
            pollMusic();
            musicHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * The edition is told apart by the package name suffix alone.
     */
    private boolean isAndroidTvEdition() {
        return getPackageName().endsWith(".premium.tv");
    }
    /** Hides the system bars on the Android TV edition. */
    private void applyAndroidTvSystemUi() {
        // From API 30 the insets controller hides the bars; older versions use the
        // immersive-sticky view flags on root, which are skipped before root exists.
        if (!isAndroidTvEdition()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else if (root != null) {
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Reads this package's version code, narrowing the long code to int on API 28 and later; if
     * the lookup fails it falls back to the build constant.
     */
    private int installedVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) info.getLongVersionCode()
                    : info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return BuildConfig.VERSION_CODE;
        }
    }

    /**
     * Registered at most once, only on the TV edition, and exported on API 33 and later, since the
     * completion is sent by the download provider, another app.
     */
    private void registerTvUpdateReceiver() {
        // The download manager goes into a field so the receiver and beginTvUpdateDownload share
        // one instance.
        if (!isAndroidTvEdition() || tvUpdateDownloadReceiver != null) return;
        tvDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        tvUpdateDownloadReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent == null || !DownloadManager.ACTION_DOWNLOAD_COMPLETE
                        .equals(intent.getAction())) return;
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Completions of other downloads arrive through the same broadcast and are dropped
                // by id.
                if (id != tvUpdateDownloadId || tvDownloadManager == null) return;
                tvUpdateDownloadRunning = false;
                Uri uri = tvDownloadManager.getUriForDownloadedFile(id);
                // A null URI means no usable file; resetting the id and leaving
                // tvPendingInstallUri null lets the button start a fresh download.
                if (uri == null) {
                    tvUpdateDownloadId = -1L;
                    tvUpdateStatus = "O download não foi concluído. Confira a conexão e tente novamente.";
                    showTvUpdateScreen(false);
                    return;
                }
                tvPendingInstallUri = uri;
                tvUpdateStatus = "Download concluído. Preparando a instalação.";
                showTvUpdateScreen(false);
                // Installation starts right away, without another button press.
                installDownloadedTvUpdate();
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(tvUpdateDownloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(tvUpdateDownloadReceiver, filter);
        }
    }

    /**
     * A blocking call shows the checking screen even when a check is already running, so the gate
     * still opens when that running check answers. Non-blocking calls only start a check.
     */
    private void checkTvUpdate(boolean blockUntilComplete) {
        if (!isAndroidTvEdition() || isFinishing() || isDestroyed()) return;
        if (blockUntilComplete) {
            tvStartupGatePending = true;
            showTvUpdateChecking();
        }
        if (tvUpdateCheckRunning) return;
        tvUpdateCheckRunning = true;
        // The start time of the check is what onResume's ten-minute interval is measured from.
        tvUpdateLastCheckAt = SystemClock.elapsedRealtime();
        // Example: installed code 56 gives the update path with installed_code=56.
        String endpoint = origin + "/api/app/android/tv/update?installed_code="
                + installedVersionCode();
        // Network work runs on the update executor; the result is posted back to the main thread,
        // where all screen changes happen.
        tvUpdateWorker.execute(() -> {
            JSONObject result = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(7_000);
                connection.setReadTimeout(7_000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache, no-store");
                connection.setRequestProperty("Accept", "application/json");
                // Only a 200 response body is read; any other status leaves result null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1)
                            output.write(buffer, 0, read);
                        result = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                    }
                }
            } catch (Exception ignored) {
                // A failed check is treated as "no update required".
            } finally {
                if (connection != null) connection.disconnect();
            }
            JSONObject parsed = result;
            runOnUiThread(() -> {
                tvUpdateCheckRunning = false;
                tvUpdateCheckFinished = true;
                // An update is required only when the server says so and offers a higher code than
                // the installed one. Example: update_required true with code 57 over installed 56
                // requires it; a failed fetch, bad JSON or code 56 does not.
                boolean requiresUpdate = parsed != null
                        && parsed.optBoolean("update_required", false)
                        && parsed.optInt("code", 0) > installedVersionCode();
                if (requiresUpdate) {
                    tvUpdateRequired = true;
                    tvLatestVersionCode = parsed.optInt("code", 0);
                    tvLatestVersionName = parsed.optString("name", "nova versão");
                    tvUpdateStatus = "Esta atualização é necessária para continuar usando o VARS FLIX.";
                    // The WebView is hidden so the update screen is the only thing left to use.
                    web.setVisibility(View.GONE);
                    showTvUpdateScreen(false);
                } else if (tvStartupGatePending) {
                    tvStartupGatePending = false;
                    dismissTvUpdateScreen();
                    loadTvAppAfterUpdateCheck();
                }
            });
        });
    }

    /**
     * Same load order as the end of onCreate: the refresh URL when asked for, else the saved state
     * if restoreState accepts it, else the start page.
     */
    private void loadTvAppAfterUpdateCheck() {
        if (web == null || isFinishing() || isDestroyed()) return;
        if (forceTvRefreshOnStartup) {
            web.loadUrl(origin + "/app?edition=premium&tv_refresh=" + BuildConfig.VERSION_NAME);
        } else if (pendingStartupState == null || web.restoreState(pendingStartupState) == null) {
            web.loadUrl(origin + "/app?edition=premium");
        }
        // The saved state is used at most once.
        pendingStartupState = null;
    }

    /**
     * Replaces any update screen with a full-screen checking message. Clearing tvUpdateRequired
     * lets the back key through while the check runs.
     */
    private void showTvUpdateChecking() {
        tvUpdateRequired = false;
        if (web != null) web.setVisibility(View.GONE);
        if (tvUpdateScreen != null) root.removeView(tvUpdateScreen);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setPadding(dp(64), dp(42), dp(64), dp(42));
        layout.setBackgroundColor(Color.rgb(7, 7, 10));

        TextView brand = new TextView(this);
        brand.setText("VARS FLIX");
        brand.setTextColor(Color.rgb(255, 70, 100));
        brand.setTextSize(15);
        brand.setLetterSpacing(.18f);
        brand.setGravity(Gravity.CENTER);
        layout.addView(brand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText("Verificando atualizações");
        title.setTextColor(Color.WHITE);
        title.setTextSize(30);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(22), 0, dp(12));
        layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView message = new TextView(this);
        message.setText("Aguarde enquanto verificamos se há uma nova versão para sua TV.");
        message.setTextColor(Color.LTGRAY);
        message.setTextSize(18);
        message.setGravity(Gravity.CENTER);
        layout.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ProgressBar spinner = new ProgressBar(this);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(42), dp(42));
        spinnerParams.topMargin = dp(24);
        layout.addView(spinner, spinnerParams);

        tvUpdateScreen = layout;
        root.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Focus moves to the layout, made focusable above, since the WebView underneath is gone.
        layout.requestFocus();
    }

    /**
     * Shows the mandatory update screen of the Android TV edition, covering
     * the WebView until the new version is installed.
     */
    private void showTvUpdateScreen(boolean startDownload) {
        // Rebuilt from scratch on each call rather than updated in place. tvUpdateStatus,
        // tvUpdateDownloadRunning and tvPendingInstallUri decide its text, spinner and button
        // label, so callers set them before calling.
        if (!isAndroidTvEdition() || root == null) return;
        if (tvUpdateScreen != null) root.removeView(tvUpdateScreen);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setPadding(dp(64), dp(42), dp(64), dp(42));
        layout.setBackgroundColor(Color.rgb(7, 7, 10));

        TextView brand = new TextView(this);
        brand.setText("VARS FLIX");
        brand.setTextColor(Color.rgb(255, 70, 100));
        brand.setTextSize(15);
        brand.setLetterSpacing(.18f);
        brand.setGravity(Gravity.CENTER);
        layout.addView(brand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText("Atualização necessária");
        title.setTextColor(Color.WHITE);
        title.setTextSize(32);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(18), 0, dp(12));
        layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView message = new TextView(this);
        message.setText(tvUpdateStatus.isEmpty()
                ? "Uma nova versão está disponível. Atualize para continuar usando o aplicativo."
                : tvUpdateStatus);
        message.setTextColor(Color.LTGRAY);
        message.setTextSize(18);
        message.setGravity(Gravity.CENTER);
        layout.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView version = new TextView(this);
        String latest = tvLatestVersionName.isEmpty() ? "nova versão" : tvLatestVersionName;
        version.setText("Instalada: " + BuildConfig.VERSION_NAME + "   •   Disponível: " + latest);
        version.setTextColor(Color.rgb(175, 180, 192));
        version.setTextSize(15);
        version.setGravity(Gravity.CENTER);
        version.setPadding(0, dp(14), 0, dp(20));
        layout.addView(version, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (tvUpdateDownloadRunning) {
            ProgressBar spinner = new ProgressBar(this);
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(42), dp(42));
            spinnerParams.gravity = Gravity.CENTER;
            spinnerParams.bottomMargin = dp(16);
            layout.addView(spinner, spinnerParams);
        }

        Button action = new Button(this);
        // Label priority: downloading, then permission missing, then install, then download.
        // Example: a finished download while installs from this app are not allowed shows the
        // permission label.
        boolean needsPermission = tvPendingInstallUri != null
                && !getPackageManager().canRequestPackageInstalls();
        action.setText(tvUpdateDownloadRunning
                ? "Baixando atualização…"
                : needsPermission
                ? "Permitir instalação"
                : tvPendingInstallUri != null ? "Instalar atualização" : "Baixar e instalar atualização");
        // Disabled while downloading; handleTvUpdateButton checks the same flag.
        action.setEnabled(!tvUpdateDownloadRunning);
        action.setTextSize(18);
        action.setAllCaps(false);
        action.setMinWidth(dp(330));
        action.setMinHeight(dp(58));
        action.setFocusable(true);
        action.setFocusableInTouchMode(true);
        action.setOnClickListener(view -> handleTvUpdateButton());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(62));
        buttonParams.topMargin = dp(8);
        layout.addView(action, buttonParams);

        TextView hint = new TextView(this);
        hint.setText("A tela será liberada depois que a nova versão estiver instalada.");
        hint.setTextColor(Color.GRAY);
        hint.setTextSize(14);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(18), 0, 0);
        layout.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        tvUpdateScreen = layout;
        root.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Focus goes to the button so a single remote press acts on it.
        action.requestFocus();
    }

    /**
     * Removes the overlay and shows the WebView again; it also works when no screen is shown.
     */
    private void dismissTvUpdateScreen() {
        if (tvUpdateScreen != null && root != null) root.removeView(tvUpdateScreen);
        tvUpdateScreen = null;
        if (web != null) web.setVisibility(View.VISIBLE);
    }

    /**
     * A finished download installs; otherwise a new download starts.
     */
    private void handleTvUpdateButton() {
        if (tvUpdateDownloadRunning) return;
        if (tvPendingInstallUri != null) installDownloadedTvUpdate();
        else beginTvUpdateDownload();
    }

    /**
     * Enqueues the package with DownloadManager into the app's external files Downloads folder.
     * Completion reaches the receiver from registerTvUpdateReceiver, which matches it by the
     * stored id.
     */
    private void beginTvUpdateDownload() {
        if (tvDownloadManager == null)
            tvDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (tvDownloadManager == null) {
            tvUpdateStatus = "Não foi possível iniciar o download nesta TV. Tente novamente.";
            showTvUpdateScreen(false);
            return;
        }
        try {
            Uri source = Uri.parse(origin + "/app/android/tv/download");
            DownloadManager.Request request = new DownloadManager.Request(source);
            request.setTitle("VARS FLIX · Atualização");
            request.setDescription("Baixando a versão " + tvLatestVersionName + " para Android TV.");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            // A timestamped name keeps each attempt in its own file.
            String fileName = "VARS-FLIX-TV-update-" + System.currentTimeMillis() + ".apk";
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
            // The id is stored before the screen refresh so the completion broadcast can be
            // matched.
            tvUpdateDownloadId = tvDownloadManager.enqueue(request);
            tvUpdateDownloadRunning = true;
            tvUpdateStatus = "A atualização está sendo baixada. Aguarde a conclusão.";
            showTvUpdateScreen(false);
        } catch (Exception ignored) {
            tvUpdateStatus = "Não foi possível iniciar o download nesta TV. Tente novamente.";
            showTvUpdateScreen(false);
        }
    }

    /**
     * Without permission to install packages, the settings screen for this package opens and
     * onActivityResult retries when the user returns. With it, the system installer opens on the
     * downloaded URI and its return goes to onTvInstallReturned.
     */
    private void installDownloadedTvUpdate() {
        if (tvPendingInstallUri == null) return;
        if (!getPackageManager().canRequestPackageInstalls()) {
            tvUpdateStatus = "A TV precisa permitir a instalação de aplicativos baixados para concluir a atualização.";
            showTvUpdateScreen(false);
            try {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                tvInstallSettingsOpened = true;
                startActivityForResult(settings, TV_INSTALL_PERMISSION_REQUEST);
            } catch (Exception ignored) {
                tvInstallSettingsOpened = false;
            }
            return;
        }
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(tvPendingInstallUri,
                    "application/vnd.android.package-archive");
            // The installer needs read access to the download's content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            tvInstallerLaunched = true;
            startActivityForResult(install, TV_INSTALL_PACKAGE_REQUEST);
        } catch (Exception ignored) {
            tvInstallerLaunched = false;
            tvUpdateStatus = "A TV não conseguiu abrir o instalador. Tente novamente.";
            showTvUpdateScreen(false);
        }
    }

    /**
     * Success is decided by reading the installed version code again rather than by the
     * installer's result code. Example: offered 57, still 56 installed, the screen stays up with a
     * retry message.
     */
    private void onTvInstallReturned() {
        tvInstallerLaunched = false;
        tvInstallSettingsOpened = false;
        if (installedVersionCode() >= tvLatestVersionCode) {
            tvUpdateRequired = false;
            tvPendingInstallUri = null;
            tvUpdateDownloadId = -1L;
            tvStartupGatePending = false;
            dismissTvUpdateScreen();
            // Loads the page only if nothing was ever loaded, which is the case when the startup
            // gate never opened.
            if (web != null && web.getUrl() == null) loadTvAppAfterUpdateCheck();
        } else {
            tvUpdateStatus = "A instalação ainda não foi concluída. Selecione o botão para tentar novamente.";
            showTvUpdateScreen(false);
        }
    }

    /** One-time local reset of the saved watch positions. */
    private void resetWatchHistoryIfNeeded() {
        // clear() also wipes the marker key, which the same edit then writes again.
        SharedPreferences preferences = getSharedPreferences("vars_watch_positions", MODE_PRIVATE);
        if (preferences.getInt("_history_reset_version", 0) < WATCH_HISTORY_RESET_VERSION)
            preferences.edit().clear().putInt("_history_reset_version", WATCH_HISTORY_RESET_VERSION).apply();
    }

    /**
     * Called by the music notification service; maps a control action to the page's player
     * controls and ignores unknown actions and pages off the trusted hosts.
     */
    @Override public void command(String action) {
        runOnUiThread(() -> {
            if (web == null || !trusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) return;
            String script;
            switch (action) {
                // play clicks the toggle only while the audio is paused, so a repeated play never
                // pauses it.
                case "play" ->
                        script = "(()=>{const a=document.getElementById('musicAudio');if(a?.paused)document.getElementById('musicPlayPause')?.click();})()";
                case "pause" -> script = "document.getElementById('musicAudio')?.pause()";
                case "next" -> script = "document.getElementById('musicNext')?.click()";
                case "previous" -> script = "document.getElementById('musicPrev')?.click()";
                default -> { return; }
            }
            web.evaluateJavascript(script, null);
        });
    }

    /**
     * Stops the notification service only when it reports running.
     */
    private void stopMusicControls() {
        if (MusicControlsService.running)
            stopService(new Intent(this, MusicControlsService.class));
    }
    /**
     * Reads the page's audio state once per tick and forwards it to MusicControlsService. Leaving
     * the trusted hosts, losing the audio, or a long pause stops the controls.
     */
    private void pollMusic() {
        if (web == null || isDestroyed()) return;
        if (!trusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) {
            stopMusicControls();
            return;
        }
        // The script yields null without audio, source, or after an error or the end.
        // JSON.stringify turns the state into a string, and evaluateJavascript returns that string
        // JSON-encoded, hence the two parse steps below.
        web.evaluateJavascript("JSON.stringify((()=>{const a=document.getElementById('musicAudio');" +
                "if(!a||!a.currentSrc||a.error||a.ended)return null;" +
                "return {title:document.getElementById('musicNowTitle')?.textContent||'VARS Music+'," +
                "artist:document.getElementById('musicNowArtist')?.textContent||''," +
                "paused:a.paused,buffering:!a.paused&&a.readyState<3," +
                "position:Math.round(a.currentTime*1000),duration:Number.isFinite(a.duration)?Math.round(a.duration*1000):0};})())", json -> {
            if (isDestroyed()) return; try {
                // First decode the outer JSON string; anything but a string, or the string null,
                // ends the controls.
                Object parsed = new JSONTokener(json).nextValue();
                if (!(parsed instanceof String) || parsed.equals("null")) { stopMusicControls(); return; }
                JSONObject state = new JSONObject((String) parsed);
                boolean paused = state.optBoolean("paused", true);
                // pausedSince holds the first paused tick; any playing tick resets it.
                if (paused) { if (pausedSince == 0L) pausedSince = SystemClock.elapsedRealtime(); }
                else pausedSince = 0L;
                // Paused music stops the controls when no service is running, or after more than
                // 300000 ms paused. Example: paused at t, still paused at t plus 301 s, the
                // service stops.
                if (paused && (!MusicControlsService.running || SystemClock.elapsedRealtime() - pausedSince > 300000L)) {
                    stopMusicControls();
                    return;
                }
                // A hidden activity never starts a new service; it only updates one already
                // running.
                if (!MusicControlsService.running && !visible) return;
                Intent i = new Intent(this, MusicControlsService.class).setAction("update")
                        .putExtra("title", state.optString("title")).putExtra("artist", state.optString("artist"))
                        .putExtra("paused", paused).putExtra("buffering", state.optBoolean("buffering"))
                        .putExtra("position", state.optLong("position")).putExtra("duration", state.optLong("duration"));
                // startForegroundService is used only for the first start; later ticks send
                // updates with startService.
                if (MusicControlsService.running) startService(i);
                else startForegroundService(i);
            } catch (Exception ignored) { }
        });
    }

    /**
     * Order matters here: the saved origin is checked before the WebView exists, the bridges and
     * clients are set before any load, and on the TV edition the load waits for the update check.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); if (isAndroidTvEdition())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        resetWatchHistoryIfNeeded();
        MusicControlsService.controls = new WeakReference<>(this);
        // Restores the origin of the last trusted page; the next line puts the default back when
        // the saved value fails trusted().
        origin = getPreferences(MODE_PRIVATE).getString("origin", origin);
        if (!trusted(Uri.parse(origin))) origin = "https://www.media-app.example";
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
        applyAndroidTvSystemUi();
        registerTvUpdateReceiver();
        // Pads root by the system bars, display cutout and keyboard so the page stays clear of
        // them; a full-screen view gets no padding.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (fullscreen != null) {
                view.setPadding(0, 0, 0, 0);
                return insets;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        web = new WebView(this); web.setFocusable(true); web.setFocusableInTouchMode(true);
        web.setBackgroundColor(Color.BLACK);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (isAndroidTvEdition()) web.requestFocus(View.FOCUS_DOWN);
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true);
        // The bridges are added for every page the WebView loads; the host permission methods
        // below, such as nativeIptvAllowed, depend on nativePageTrusted.
        nativeMusicBridge = new NativeMusicBridge(this);
        nativeTvBridge = new NativeTvBridge(this);
        iptvDeviceBridge = new IptvDeviceBridge(this);
        web.addJavascriptInterface(nativeMusicBridge, "VarsMusicDeviceBridge");
        web.addJavascriptInterface(nativeTvBridge, "VarsTvDeviceBridge");
        web.addJavascriptInterface(iptvDeviceBridge, "VarsIPTVDeviceBridge");
        // On the TV edition the trusted update download link starts the in-app download; other
        // trusted downloads open in another app, and untrusted ones are ignored.
        web.setDownloadListener((url, userAgent, disposition, mimetype, length) -> {
            Uri download = Uri.parse(url);
            if (isAndroidTvEdition() && trusted(download)
                    && "/app/android/tv/download".equals(download.getPath())) {
                beginTvUpdateDownload();
            } else if (trusted(download)) {
                startActivity(new Intent(Intent.ACTION_VIEW, download));
            }
        });
        // Appends tokens with the build's version name and code, plus a TV token on the TV
        // edition; webUserAgent keeps the final string.
        s.setUserAgentString(s.getUserAgentString() + " VARSNativeLogin/1 " +
                "VARSAppPremium/1 VARSApp/" + BuildConfig.VERSION_NAME
                + " VARSCode/" + BuildConfig.VERSION_CODE
                + (isAndroidTvEdition() ? " VARSAndroidTV/1" : ""));
        // Media may start playing without a tap.
        webUserAgent = s.getUserAgentString(); s.setDomStorageEnabled(true); s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setBuiltInZoomControls(false);
        // Pages get neither file nor content access by default.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // HTTP subresources on HTTPS pages are blocked.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // True once per raise of TV_WEB_CACHE_RESET_VERSION, and only on the TV edition; the new
        // version is stored right away so the clear is not repeated.
        boolean refreshFrontend = isAndroidTvEdition() &&
                getPreferences(MODE_PRIVATE).getInt("tv_web_cache_reset_version", 0)
                        < TV_WEB_CACHE_RESET_VERSION;
        if (refreshFrontend) {
            // Clear the WebView cache and history once per reset version.
            web.clearCache(true);
            web.clearHistory();
            getPreferences(MODE_PRIVATE).edit()
                    .putInt("tv_web_cache_reset_version",
                            TV_WEB_CACHE_RESET_VERSION).apply();
        }
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        ServiceWorkerWebSettings workerSettings =
                ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
        // Keep page and worker filesystem capabilities identical.
        workerSettings.setAllowFileAccess(false);
        workerSettings.setAllowContentAccess(false);
        workerSettings.setBlockNetworkLoads(false);
        workerSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The service worker client is set on the process-wide controller, so it holds the
        // activity weakly and answers nothing once the activity is gone.
        WeakReference<MainActivity> activityRef = new WeakReference<>(this);
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebResourceRequest request) {
                MainActivity activity = activityRef.get();
                return activity == null ? null : activity.interceptLocalResources(request);
            }
        });
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
        root.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));
        web.setWebViewClient(new WebViewClient() {
            // Subframe navigations are never intercepted. The trusted native-login path is sent to
            // the site's login page, other trusted URLs load in place, other http and https links
            // go to another app, and any other scheme is dropped by returning true.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false;
                Uri u = request.getUrl();
                if (trusted(u) && "/__vars_native/login".equals(u.getPath())) {
                    view.loadUrl(origin + "/login"); return true;
                }
                // Trusted pages stay in the WebView; other web links open externally.
                if (trusted(u)) return false;
                if ("https".equals(u.getScheme()) || "http".equals(u.getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) { }
                }
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Every navigation closes the inline player and withdraws native trust until the
                // new page finishes.
                closeInlineNativeIptv();
                Uri page = Uri.parse(url);
                nativePageTrusted = false;
                // Content access is only allowed on the trusted cloud page.
                view.getSettings().setAllowContentAccess(
                        trusted(page) && "/cloud".equals(page.getPath()));
                if ("/login".equals(Uri.parse(url).getPath()) || "/static/login.html".equals(Uri.parse(url).getPath()))
                    // Stop any TV cast when the login page opens.
                    stopService(new Intent(MainActivity.this, TvCastService.class));
                // Resets the error state; the error overlay is hidden, not removed.
                failed = false; progress.setVisibility(View.VISIBLE);
                if (error != null) error.setVisibility(View.GONE);
                // Only trusted URLs become the retry target.
                if (trusted(Uri.parse(url))) retryUrl = url;
            }
            // After an error or on an untrusted page nothing is injected and trust stays off.
            // Otherwise origin follows the loaded host, trust is granted, origin and cookies are
            // saved, and the helper scripts and data are injected in the order below.
            @Override public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                if (failed || !trusted(Uri.parse(url))) return;
                Uri loaded = Uri.parse(url);
                // Whichever of the two accepted hosts finished loading becomes origin, so later
                // API and download addresses use that host.
                origin = "https://" + loaded.getHost();
                nativePageTrusted = true;
                getPreferences(MODE_PRIVATE).edit().putString("origin", origin).apply();
                CookieManager.getInstance().flush();
                installPremiumBranding();
                installNativeMusic(); // trusted VARS origin only, never a third-party page
                installNativeTv();
                installLocalPlatformManifest();
                // Reports the installed build to the page.
                web.evaluateJavascript("window.varsAppVersion={name:\"" + BuildConfig.VERSION_NAME + "\",code:"
                        + BuildConfig.VERSION_CODE + "};window.dispatchEvent(" +
                        "new Event('vars-app-version'));", null);
                if ("/login".equals(loaded.getPath()) || "/static/login.html".equals(loaded.getPath()))
                    // Tells the login page that it runs inside the native app.
                    web.evaluateJavascript("window.varsNativeLogin=true;" +
                            "window.dispatchEvent(new Event('vars-native-login'))", null);
            }
            // Only main-frame failures show the error screen; failed subresources are ignored.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    nativePageTrusted = false;
                    showError("Não foi possível abrir o VARS. Confira sua conexão ou abra seus downloads.");
                }
            }
            // Called off the main thread for each request; local answers come from
            // interceptLocalResources, and null lets the request go to the network.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return interceptLocalResources(request);
            }
            // Only a 5xx status on the main frame shows the error screen; 4xx pages render as
            // served.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && response.getStatusCode() >= 500)
                    showError("O servidor está indisponível neste momento. Seus downloads podem continuar acessíveis.");
            }
            // Certificate errors always cancel the load.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                showError("Não foi possível verificar a conexão segura com o servidor.");
            }

            // Rebuild the activity when the WebView renderer process is gone.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The dead WebView cannot be reused, so it is removed and destroyed before the
                // activity recreates itself with a new one. Returning true tells WebView the crash
                // was handled, which keeps the app process running.
                root.removeView(web);
                web.destroy();
                recreate();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); if (value == 100) progress.setVisibility(View.GONE); }

            // Untrusted pages get an immediate null answer. A new request answers the pending one
            // with null before replacing it, because the WebView waits for each callback to be
            // answered.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                if (!trusted(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) {
                    callback.onReceiveValue(null);
                    return true;
                }
                if (cloudFileChooserCallback != null) cloudFileChooserCallback.onReceiveValue(null);
                cloudFileChooserCallback = callback;
                try {
                    startActivityForResult(params.createIntent(), CLOUD_FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception ignored) {
                    cloudFileChooserCallback = null;
                    callback.onReceiveValue(null);
                    Toast.makeText(MainActivity.this,
                            "Não foi possível abrir os arquivos deste aparelho.",
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            // One custom view at a time; a second is dismissed at once. The WebView turns
            // invisible, the view covers root, landscape is requested and the bars are hidden;
            // requestApplyInsets then lets the insets listener drop root's padding.
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                if (fullscreen != null) { callback.onCustomViewHidden(); return; }
                fullscreen = view; fullscreenCallback = callback; web.setVisibility(View.INVISIBLE);
                root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
                    getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
                root.requestApplyInsets();
            }
            @Override public void onHideCustomView() {
                leaveFullscreen();
            }

            // Page alert() and confirm() calls are shown as native dialogs.
            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The dialog answers the JsResult once: OK confirms, while back or a tap outside
                // cancels.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("OK", (dialog, value) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("Confirmar", (dialog, value) -> result.confirm())
                        .setNegativeButton("Cancelar", (dialog, value) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }
        });
        // TV edition: remember what to load and let the update check decide when to load it.
        if (isAndroidTvEdition()) {
            pendingStartupState = state; forceTvRefreshOnStartup = refreshFrontend;
            // Check for updates before the WebView loads the app.
            checkTvUpdate(true);
            return;
        }
        // Outside the TV edition refreshFrontend is false, so this restores the saved state when
        // restoreState accepts it and otherwise loads the start page.
        if (refreshFrontend) web.loadUrl(origin + "/app?edition=premium&tv_refresh=" + BuildConfig.VERSION_NAME);
        else if (state == null || web.restoreState(state) == null) web.loadUrl(origin + "/app?edition=premium");
    }
    /**
     * Accepts only https on the default port with a host equal to one of two fixed names, ignoring
     * case. Subdomains, other ports, http and a missing host all fail; example: https on port 8443
     * fails, https on 443 passes.
     */
    private boolean trusted(Uri u) {
        return "https".equals(u.getScheme()) && (u.getPort() == -1 || u.getPort() == 443)
                && ("www.media-app.example".equalsIgnoreCase(u.getHost())
                || "media-app.example".equalsIgnoreCase(u.getHost()));
    }

    /**
     * The music and TV checks also refuse while the activity is finishing or destroyed.
     */
    @Override public boolean nativeMusicAllowed() {
        return !isFinishing() && !isDestroyed() && nativePageTrusted;
    }

    @Override public boolean nativeTvAllowed() {
        return !isFinishing() && !isDestroyed() && nativePageTrusted;
    }

    /**
     * Unlike the music and TV checks, this reads only the page trust flag.
     */
    @Override public boolean nativeIptvAllowed() {
        return nativePageTrusted;
    }

    /**
     * Validates every argument first: title up to 240 chars, source up to 8192, kind and extension
     * from fixed lists, decoder exo or vlc. The source must be a trusted proxy path or a URL
     * XtreamDirectUrl.isAllowed accepts. true means the launch was queued, not that a player
     * opened.
     */
    @Override public boolean openNativeIptv(String title, String source,
                                            String kind, String extension, String decoder,
                                            String leaseToken) {
        if (!nativeIptvAllowed() || title == null || title.length() > 240
                || source == null || source.length() > 8192
                || kind == null || !kind.matches("live|movie|series")
                || extension == null || !extension.matches("m3u8|ts|mp4|mkv|avi|m4v|mov|webm")
                || decoder == null || !decoder.matches("exo|vlc")) return false;
        Uri uri;
        try { uri = Uri.parse(source); } catch (Exception ignored) { return false; }
        String path = uri.getPath();
        boolean proxied = trusted(uri) && path != null
                && (path.startsWith("/api/user/iptv/proxy/")
                || path.startsWith("/api/user/premium/proxy/"));
        boolean directXtream = XtreamDirectUrl.isAllowed(uri, kind, extension);
        if (!proxied && !directXtream) return false;
        // The proxy cookie is sent only for proxied sources; the session cookie for origin is
        // always passed.
        String cookie = proxied ? CookieManager.getInstance().getCookie(source) : null;
        String session = CookieManager.getInstance().getCookie(origin + "/");
        // A lease token that is not 20 to 80 letters, digits, underscores or dashes is replaced by
        // an empty string.
        final String safeLease = leaseToken != null && leaseToken.matches("[A-Za-z0-9_-]{20,80}")
                ? leaseToken : "";
        runOnUiThread(() -> {
            // Trust is checked again on the main thread, since the page may have navigated after
            // the bridge call.
            if (!nativeIptvAllowed()) return;
            try {
                // Request code 7113 for VlcIptvPlayerActivity and 7111 for IptvPlayerActivity;
                // onActivityResult treats their results differently.
                Class<?> player = "vlc".equals(decoder)
                        ? VlcIptvPlayerActivity.class : IptvPlayerActivity.class;
                startActivityForResult(
                        new Intent(this, player)
                                .putExtra("iptv_url", source)
                                .putExtra("iptv_title", title)
                                .putExtra("iptv_kind", kind)
                                .putExtra("iptv_extension", extension)
                                .putExtra("iptv_cookie", cookie)
                                .putExtra("iptv_session_cookie", session)
                                .putExtra("iptv_playback_origin", origin)
                                .putExtra("iptv_playback_lease", safeLease),
                        "vlc".equals(decoder) ? 7113 : 7111);
            } catch (Exception ignored) {
                if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('vars-native-iptv-error',{detail:'Não foi possível abrir o player do aparelho.'}))", null);
            }
        });
        return true;
    }

    /**
     * Same checks as openNativeIptv without a decoder, then builds a muted ExoPlayer view that
     * takes no input and places it over the WebView at the given page rectangle. Returns true once
     * the work is queued.
     */
    @Override public boolean openInlineNativeIptv(String title, String source, String kind,
                                                  String extension,
                                                  double left, double top,
                                                  double width, double height) {
        if (!nativeIptvAllowed() || title == null || title.length() > 240
                || source == null || source.length() > 8192
                || kind == null || !kind.matches("live|movie|series")
                || extension == null || !extension.matches("m3u8|ts|mp4|mkv|avi|m4v|mov|webm")) return false;
        Uri uri;
        try {
            uri = Uri.parse(source);
        } catch (Exception ignored) {
            return false;
        }
        String path = uri.getPath();
        boolean proxied = trusted(uri) && path != null
                && (path.startsWith("/api/user/iptv/proxy/")
                || path.startsWith("/api/user/premium/proxy/"));
        boolean directXtream = XtreamDirectUrl.isAllowed(uri, kind, extension);
        if (!proxied && !directXtream) return false;
        String cookie = proxied ? CookieManager.getInstance().getCookie(source) : null;
        runOnUiThread(() -> {
            // Lost trust answers the page with the inline error event instead of staying silent.
            if (!nativeIptvAllowed()) { reportInlineIptvError(); return; }
            try {
                // Any earlier inline player is released first, so at most one exists.
                releaseInlineIptvPlayer();
                inlineIptvErrorReported = false;
                inlineIptvRecoveryCount = 0;
                inlineIptvHasPlayed = false;
                inlineIptvRecoveryScheduled = false;
                inlineIptvLastPositionMs = -1L;
                inlineIptvLastProgressAtMs = System.currentTimeMillis();
                PlayerView view = new PlayerView(this);
                // No native controls; the view ignores touches.
                view.setUseController(false);
                view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
                view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                view.setBackgroundColor(Color.BLACK);
                view.setClickable(false);
                view.setFocusable(false);
                view.setFocusableInTouchMode(false);
                // The listener consumes every touch on the view.
                view.setOnTouchListener((ignored, event) -> true);
                view.setClipToOutline(true);
                view.setOutlineProvider(new ViewOutlineProvider() {
                    @Override public void getOutline(View target, Outline outline) {
                        outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), dp(6));
                    }
                });
                inlineIptvPlayerView = view;
                // Added at 1×1 px; positionInlineIptv sets the real size at the end of setup.
                root.addView(view, new FrameLayout.LayoutParams(1, 1));

                Map<String,String> headers = new HashMap<>();
                headers.put("Accept", "*/*");
                // Requests carry the app page as Referer and, when present, the proxy cookie.
                headers.put("Referer", origin + "/app");
                if (cookie != null && !cookie.trim().isEmpty()) headers.put("Cookie", cookie);
                DefaultHttpDataSource.Factory
                        rawFactory = new DefaultHttpDataSource.Factory()
                        .setUserAgent("VARS-FLIX-Premium/" + BuildConfig.VERSION_NAME)
                        .setConnectTimeoutMs(15_000)
                        .setReadTimeoutMs(60_000)
                        .setAllowCrossProtocolRedirects(true)
                        .setDefaultRequestProperties(headers);
                DefaultDataSource.Factory
                        smartFactory = new DefaultDataSource.Factory(
                                this, rawFactory);
                DefaultMediaSourceFactory
                        mediaSourceFactory = new DefaultMediaSourceFactory(
                                this).setDataSourceFactory(smartFactory);
                // Buffers between 30 s and 120 s of media, starts after 3 s is buffered, and
                // resumes after a rebuffer once 8 s is buffered.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(30_000, 120_000, 3_000, 8_000)
                        .build();
                // Decoder fallback lets the player try another decoder when the first one fails to
                // start.
                ExoPlayer player = new ExoPlayer.Builder(this)
                        .setRenderersFactory(new DefaultRenderersFactory(this)
                                .setEnableDecoderFallback(true))
                        .setLoadControl(loadControl)
                        .setMediaSourceFactory(mediaSourceFactory).build();
                inlineIptvPlayer = player;
                // The inline preview plays muted.
                player.setVolume(0f);
                view.setPlayer(player);
                player.addListener(new Player.Listener() {
                    @Override public void onPlaybackStateChanged(int state) {
                        // Each callback compares against the current player, so events from a
                        // replaced player are ignored.
                        if (inlineIptvPlayer != player) return;
                        if (state == Player.STATE_READY) {
                            // Reaching ready counts as fresh activity and clears the
                            // pending-recovery mark, so a later stall can schedule again.
                            inlineIptvLastProgressAtMs = System.currentTimeMillis();
                            inlineIptvRecoveryScheduled = false;
                        }
                    }

                    @Override public void onIsPlayingChanged(boolean isPlaying) {
                        if (inlineIptvPlayer != player || !isPlaying) return;
                        inlineIptvHasPlayed = true;
                        inlineIptvLastPositionMs = player.getCurrentPosition();
                        inlineIptvLastProgressAtMs = System.currentTimeMillis();
                        inlineIptvRecoveryCount = 0;
                        inlineIptvRecoveryScheduled = false;
                    }

                    @Override public void onRenderedFirstFrame() {
                        if (inlineIptvPlayer == player && web != null && nativePageTrusted) {
                            web.evaluateJavascript("window.dispatchEvent(new Event('vars-inline-iptv-ready'))", null);
                        }
                    }

                    // Errors never release the player; they schedule a restart with backoff.
                    @Override public void onPlayerError(PlaybackException error) {
                        if (inlineIptvPlayer != player) return;
                        Log.w("VARS-IPTV", "Inline MPEG-TS player error", error);
                        scheduleInlineIptvRecovery(player);
                    }
                });
                // The MIME type follows the validated extension instead of being inferred from the
                // URL. Every value the regex above admits has a case in iptvMimeType.
                String type = iptvMimeType(extension);
                MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
                if (type != null) item.setMimeType(type);
                inlineIptvMediaItem = item.build();
                player.setMediaItem(inlineIptvMediaItem);
                player.prepare(); player.play();
                // Removed first so only one monitor is posted; its first check runs five seconds
                // after start.
                inlineIptvHandler.removeCallbacks(inlineIptvStallMonitor);
                inlineIptvHandler.postDelayed(inlineIptvStallMonitor, 5_000L);
                positionInlineIptv(left, top, width, height);
            } catch (Exception error) {
                // Partial setup is undone before the page hears of the failure.
                releaseInlineIptvPlayer();
                Log.w("VARS-IPTV", "Could not start inline native player", error);
                reportInlineIptvError();
            }
        });
        return true;
    }

    /** Every extension the players admit has a case here; anything else gives null. */
    static String iptvMimeType(String extension) {
        // Lower-cases with the root locale so upper-case extensions still match; example: MOV maps
        // to the MP4 type.
        return switch (extension.toLowerCase(Locale.ROOT)) {
            case "m3u8" -> MimeTypes.APPLICATION_M3U8;
            case "ts" -> MimeTypes.VIDEO_MP2T;
            case "mp4", "m4v", "mov" -> MimeTypes.VIDEO_MP4;
            case "webm" -> MimeTypes.VIDEO_WEBM;
            case "mkv" -> MimeTypes.VIDEO_MATROSKA;
            case "avi" -> MimeTypes.VIDEO_AVI;
            default -> null;
        };
    }

    /**
     * Moves the inline view to a new page rectangle on the main thread.
     */
    @Override public void updateInlineNativeIptv(double left, double top,
                                                 double width, double height) {
        runOnUiThread(() -> positionInlineIptv(left, top, width, height));
    }

    /**
     * Also called by onPageStarted and onDestroy, so a navigation or teardown always drops the
     * inline player.
     */
    @Override public void closeInlineNativeIptv() {
        runOnUiThread(this::releaseInlineIptvPlayer);
    }

    /**
     * Converts page coordinates to pixels inside root: scales by the WebView scale and adds the
     * WebView's offset from root. Example: WebView 76 px below root's top, scale 2.0, top 50 gives
     * y = 76 + 100 = 176. Width or height under 2 hides the view; otherwise each side is at least
     * 1 px.
     */
    private void positionInlineIptv(double left, double top, double width, double height) {
        PlayerView view = inlineIptvPlayerView;
        if (view == null || root == null || web == null) return;
        if (width < 2 || height < 2) {
            view.setVisibility(View.GONE);
            return;
        }
        int[] webLocation = new int[2];
        int[] rootLocation = new int[2];
        web.getLocationOnScreen(webLocation);
        root.getLocationOnScreen(rootLocation);
        float scale = web.getScale();
        int x = webLocation[0] - rootLocation[0] + Math.round((float) left * scale);
        int y = webLocation[1] - rootLocation[1] + Math.round((float) top * scale);
        int pixelWidth = Math.max(1, Math.round((float) width * scale));
        int pixelHeight = Math.max(1, Math.round((float) height * scale));
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(pixelWidth, pixelHeight);
        params.leftMargin = x;
        params.topMargin = y;
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Fields are cleared before the player is released, so callbacks from the old player no longer
     * match inlineIptvPlayer. removeCallbacksAndMessages(null) also drops pending recovery
     * runnables, not only the monitor.
     */
    private void releaseInlineIptvPlayer() {
        inlineIptvHandler.removeCallbacks(inlineIptvStallMonitor);
        inlineIptvHandler.removeCallbacksAndMessages(null);
        inlineIptvMediaItem = null;
        inlineIptvRecoveryScheduled = false;
        PlayerView view = inlineIptvPlayerView;
        inlineIptvPlayerView = null;
        ExoPlayer player = inlineIptvPlayer;
        inlineIptvPlayer = null;
        if (view != null) {
            view.setPlayer(null);
            if (root != null) root.removeView(view);
        }
        if (player != null) player.release();
    }

    /**
     * Backoff doubles from 1 s with the exponent capped at 4 and the delay at 15 s: counts 0, 1,
     * 2, 3 give 1, 2, 4, 8 s, and count 4 or more gives 16 s clipped to 15 s. The count rises with
     * each scheduled attempt and resets on progress.
     */
    private void scheduleInlineIptvRecovery(ExoPlayer player) {
        if (player == null || inlineIptvPlayer != player
                || inlineIptvRecoveryScheduled) return;
        inlineIptvRecoveryScheduled = true;
        long delay = Math.min(1_000L << Math.min(inlineIptvRecoveryCount++, 4), 15_000L);
        // The restart runs only if the same player is still current when the delay ends.
        inlineIptvHandler.postDelayed(() -> {
            if (inlineIptvPlayer == player) restartInlineIptvPlayback(player);
        }, delay);
    }

    /**
     * Sets the saved item again and prepares the same player; a paused player or one already
     * replaced is left alone. Progress tracking restarts from now, so the stall monitor grants a
     * full new deadline.
     */
    private void restartInlineIptvPlayback(ExoPlayer player) {
        if (player == null || inlineIptvPlayer != player
                || inlineIptvMediaItem == null || !player.getPlayWhenReady()) return;
        // The pending recovery has run, so a failure of this attempt schedules the next one, after
        // a longer delay.
        inlineIptvRecoveryScheduled = false;
        inlineIptvLastProgressAtMs = System.currentTimeMillis();
        inlineIptvLastPositionMs = -1L;
        player.setMediaItem(inlineIptvMediaItem);
        player.prepare();
        player.play();
    }

    /**
     * Sent at most once per inline session, and only to a trusted page.
     */
    private void reportInlineIptvError() {
        if (inlineIptvErrorReported) return;
        inlineIptvErrorReported = true;
        if (web != null && nativePageTrusted) {
            web.evaluateJavascript("window.dispatchEvent(new Event('vars-inline-iptv-error'))", null);
        }
    }

    /**
     * Stricter than openNativeIptv: only movie or series, only the premium proxy path, a finite
     * start position from 0 to 604800, and always VlcIptvPlayerActivity with request 7112. The
     * position is multiplied by 1000; example: 90.5 becomes 90500.
     */
    @Override public boolean openNativePremium(String title, String source, String kind,
                                               String extension, double position,
                                               boolean hasPrevious, boolean hasNext,
                                               String leaseToken) {
        if (!nativeIptvAllowed() || title == null || title.length() > 240
                || source == null || source.length() > 8192
                || kind == null || !kind.matches("movie|series")
                || extension == null || !extension.matches("m3u8|ts|mp4|mkv|avi|m4v|mov|webm")
                || !Double.isFinite(position) || position < 0 || position > 604_800) return false;
        Uri uri;
        try { uri = Uri.parse(source); } catch (Exception ignored) { return false; }
        String path = uri.getPath();
        boolean proxied = trusted(uri) && path != null && path.startsWith("/api/user/premium/proxy/");
        boolean directXtream = XtreamDirectUrl.isAllowed(uri, kind, extension);
        if (!proxied && !directXtream) return false;
        String cookie = proxied ? CookieManager.getInstance().getCookie(source) : null;
        String session = CookieManager.getInstance().getCookie(origin + "/");
        String safeLease = leaseToken != null && leaseToken.matches("[A-Za-z0-9_-]{20,80}")
                ? leaseToken : "";
        runOnUiThread(() -> {
            // With trust lost, a page still on a trusted host gets an error event.
            if (!nativeIptvAllowed()) {
                if (web != null && trusted(Uri.parse(web.getUrl() != null ? web.getUrl() : "")))
                    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('vars-native-iptv-error',{detail:'O app perdeu a conexão com o player. Feche e abra o título novamente.'}))", null);
                return;
            }
            try {
                Intent intent = new Intent(this, VlcIptvPlayerActivity.class)
                        .putExtra("iptv_url", source)
                        .putExtra("iptv_title", title)
                        .putExtra("iptv_kind", kind)
                        .putExtra("iptv_extension", extension)
                        .putExtra("iptv_cookie", cookie)
                        .putExtra("iptv_session_cookie", session)
                        .putExtra("iptv_playback_origin", origin)
                        .putExtra("iptv_playback_lease", safeLease)
                        .putExtra("iptv_premium", true)
                        .putExtra("iptv_start_position",
                                (long) (position * 1000))
                        .putExtra("iptv_has_previous", hasPrevious)
                        .putExtra("iptv_has_next", hasNext);
                // Set before launch and cleared if it throws, so a 7112 result is reported only
                // for a real launch.
                premiumPlayerResultPending = true;
                startActivityForResult(intent, 7112);
            } catch (Exception ignored) {
                premiumPlayerResultPending = false;
                if (web != null && trusted(Uri.parse(web.getUrl() != null ? web.getUrl() : "")))
                    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('vars-native-iptv-error',{detail:'Não foi possível abrir o VLC.'}))", null);
            }
        });
        return true;
    }

    /**
     * A cast counts as active only with a server that exists, is open and is paired.
     */
    @Override public boolean tvCastActive() {
        TvLanServer server = TvCastService.server;
        return server != null && !server.closed && server.paired;
    }

    /**
     * Returns an empty JSON object when no paired server exists or building the state throws.
     * paused comes from the server description containing the word Pausado.
     */
    @Override public String tvCastState() {
        TvLanServer server = TvCastService.server;
        if (server == null || server.closed || !server.paired) return "{}";
        try {
            TvRemoteMedia media = server.remoteMedia;
            return new JSONObject()
                    .put("active", true)
                    .put("kind", media == null ? "video" : media.kind)
                    .put("title", media == null ? "VARS FLIX" : media.title)
                    .put("position", server.position())
                    .put("duration", server.duration())
                    .put("paused", server.description().contains("Pausado"))
                    .put("error", server.receiverError())
                    .put("errorCode", server.receiverErrorCode())
                    .toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    /**
     * Non-finite values are dropped and others clamped to the range -86400 to 86400 before
     * reaching the server; example: 100000 becomes 86400.
     */
    @Override public void tvCastCommand(String action, double value) {
        TvLanServer server = TvCastService.server;
        if (server == null || server.closed || !server.paired || !Double.isFinite(value)) return;
        server.command(action, Math.max(-86_400, Math.min(86_400, value)));
    }

    /**
     * Reads origin, the referer and the system HTTP agent on the calling thread, then prepares the
     * media on tvWorker. A paired server of the same account takes the new media directly;
     * otherwise a pairing dialog opens. Answers reach the page through completeTvRequest.
     */
    @Override public void requestTvTransmit(String requestId, String title, String url,
                                            String mimeType, String kind,
                                            String sourcePageUrl) {
        if (!nativeTvAllowed()) {
            completeTvRequest(requestId,
                    "O VARS FLIX não está disponível neste momento.");
            return;
        }
        String sessionOrigin = origin;
        String sourceReferer = tvReferer(kind, sourcePageUrl);
        String userAgent = System.getProperty("http.agent");
        tvWorker.execute(() -> {
            try {
                PremiumAccountConnection account = PremiumAccountConnection.resolve(sessionOrigin);
                String sourceCookie = null;
                try {
                    // The source URL's cookies are passed only when it is on a trusted host.
                    if (trusted(Uri.parse(url)))
                        sourceCookie = CookieManager.getInstance().getCookie(url);
                } catch (Exception ignored) { }
                TvRemoteMedia media = TvRemoteMedia.prepare(title, url, mimeType,
                        kind, sourceReferer, sourceCookie, userAgent);
                TvLanServer existing = TvCastService.server;
                // Reuse needs the same account id; another account has to pair again.
                if (existing != null && !existing.closed && existing.paired
                        && existing.accountId == account.accountId()) {
                    if ("adult".equals(kind))
                        runOnUiThread(() -> startAdultTvTranscode(existing, media, requestId));
                    else runOnUiThread(() -> {
                        // Non-adult media replaces any running transcode before being attached.
                        if (tvTransformer != null)
                            stopTvTranscode("Transmissão substituída.", false);
                        existing.attach(media);
                        completeTvRequest(requestId, null);
                    });
                    return;
                }
                runOnUiThread(() -> showTvPairDialog(requestId, title, media, account));
            } catch (Exception error) {
                completeTvRequest(requestId, error.getMessage() == null
                        ? "Não foi possível preparar a transmissão para a TV."
                        : error.getMessage());
            }
        });
    }


    /**
     * Restarts the transcode for the media already on a paired server, and only for adult media
     * that is not a local file; anything else answers with an error message.
     */
    @Override public void requestTvTranscode(String requestId) {
        if (!nativeTvAllowed()) {
            completeTvRequest(requestId,
                    "Abra o VARS FLIX para preparar o vídeo.");
            return;
        }
        runOnUiThread(() -> {
            TvLanServer server = TvCastService.server;
            TvRemoteMedia media = server == null ? null
                    : server.remoteMedia;
            if (server != null && !server.closed && server.paired
                    && media != null && "adult".equals(media.kind)
                    && !media.isLocalFile())
                startAdultTvTranscode(server, media, requestId);
            else completeTvRequest(requestId,
                    "Abra o vídeo +18 e toque em Transmitir para preparar o formato da TV.");
        });
    }

    /**
     * Transcodes the source with Media3 Transformer into a fragmented MP4 that grows in the cache
     * directory, scaled to 480 px height with H.264 video and AAC audio. The server is switched to
     * that file before the export starts, and the request is answered when enough output exists or
     * when the export ends.
     */
    private void startAdultTvTranscode(TvLanServer server, TvRemoteMedia sourceMedia,
                                       String requestId) {
        if (server == null || server.closed || sourceMedia == null
                || !"adult".equals(sourceMedia.kind)) {
            completeTvRequest(requestId,
                    "Não foi possível preparar este vídeo para a TV.");
            return;
        }
        // One transcode at a time; a running one is cancelled without answering its request.
        if (tvTransformer != null)
            stopTvTranscode("Preparando o próximo vídeo.", false);
        String source = sourceMedia.sourceAddress();
        if (source == null) {
            completeTvRequest(requestId,
                    "Não encontrei a origem deste vídeo.");
            return;
        }
        // A random name keeps each transcode's output in its own file.
        File output = new File(getCacheDir(),
                "vars-tv-live-" + UUID.randomUUID() + ".mp4");
        TvRemoteMedia media = TvRemoteMedia.fromGrowingFile(sourceMedia.title,
                output, "adult");
        try {
            Map<String, String> headers = new HashMap<>();
            if (sourceMedia.sourceReferer() != null)
                headers.put("Referer", sourceMedia.sourceReferer());
            if (sourceMedia.sourceCookie() != null
                    && !sourceMedia.sourceCookie().isEmpty())
                headers.put("Cookie", sourceMedia.sourceCookie());
            // The fetch reuses the source's referer, cookie and user agent, falling back to the
            // WebView agent.
            DefaultHttpDataSource.Factory httpFactory =
                    new DefaultHttpDataSource.Factory()
                            .setUserAgent(sourceMedia.sourceUserAgent() == null
                                    ? webUserAgent : sourceMedia.sourceUserAgent())
                            .setDefaultRequestProperties(headers);
            DefaultDataSource.Factory dataSource =
                    new DefaultDataSource.Factory(getApplicationContext(), httpFactory);
            DefaultMediaSourceFactory sourceFactory =
                    new DefaultMediaSourceFactory(dataSource);
            DefaultDecoderFactory decoderFactory =
                    new DefaultDecoderFactory.Builder(getApplicationContext()).build();
            DefaultAssetLoaderFactory assetLoaderFactory =
                    new DefaultAssetLoaderFactory(getApplicationContext(), decoderFactory,
                            Clock.DEFAULT, sourceFactory,
                            new DataSourceBitmapLoader(getApplicationContext()));
            // Presentation.createForHeight(480) scales the video to 480 px tall, keeping the
            // aspect ratio.
            Effects effects = new Effects(Collections.emptyList(),
                    Collections.singletonList(
                            Presentation.createForHeight(480)));
            EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(source))
                    .setEffects(effects).build();
            // Register playback before the first fragment is muxed so a user
            // can start watching instead of waiting for the complete file.
            server.attach(media);
            tvTranscodeOutput = output;
            tvTranscodeRequestId = requestId;
            tvTranscodeServer = server;
            tvTranscodeMedia = media;
            tvTranscodeRequestCompleted = false;
            // Custom muxer factory: writes 750 ms fragments so the file can be read while it
            // grows, and declares only H.264 and AAC as supported sample types.
            Muxer.Factory fragmentedMp4Factory = new Muxer.Factory() {
                @Override public Muxer create(String path)
                        throws Muxer.MuxerException {
                    try {
                        return new FragmentedMp4Muxer.Builder(new FileOutputStream(path))
                                .setFragmentDurationMs(750L).build();
                    } catch (IOException error) {
                        throw new Muxer.MuxerException(
                                "Não foi possível criar o arquivo fragmentado.", error);
                    }
                }

                @Override public ImmutableList<String> getSupportedSampleMimeTypes(
                        @C.TrackType int trackType) {
                    if (trackType == C.TRACK_TYPE_VIDEO)
                        return ImmutableList.of(MimeTypes.VIDEO_H264);
                    if (trackType == C.TRACK_TYPE_AUDIO)
                        return ImmutableList.of(MimeTypes.AUDIO_AAC);
                    return ImmutableList.of();
                }
            };
            tvTransformer = new Transformer.Builder(getApplicationContext())
                    .setAssetLoaderFactory(assetLoaderFactory)
                    .setMuxerFactory(fragmentedMp4Factory)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        @Override public void onCompleted(Composition composition,
                                                          ExportResult result) {
                            // Callbacks of an earlier transcode are ignored once another output is
                            // current or the state was cleared.
                            if (tvTranscodeOutput != output) return;
                            tvTranscodeHandler.removeCallbacks(tvTranscodeProgress);
                            media.markCompleted();
                            boolean requestWasComplete =
                                    tvTranscodeRequestCompleted;
                            MainActivity.this.clearTvTranscodeState();
                            // Answered here only if the 384 KiB threshold was never reached.
                            if (!requestWasComplete) {
                                completeTvRequest(requestId, null);
                            }
                        }

                        @Override public void onError(Composition composition,
                                                      ExportResult result,
                                                      ExportException error) {
                            if (tvTranscodeOutput != output) return;
                            tvTranscodeHandler.removeCallbacks(tvTranscodeProgress);
                            media.markFailed("Este celular não conseguiu preparar o vídeo para a TV. Tente novamente em outro aparelho.");
                            boolean requestWasComplete =
                                    tvTranscodeRequestCompleted;
                            MainActivity.this.clearTvTranscodeState();
                            // Before the threshold the failure goes back as the request's error;
                            // after it the request was already answered, so the page hears through
                            // its transcode-error callback.
                            if (!requestWasComplete) {
                                completeTvRequest(requestId,
                                        "Este celular não conseguiu preparar o vídeo para a TV. Tente novamente em outro aparelho.");
                            } else {
                                notifyTvTranscodeFailure(
                                        "Este celular não conseguiu preparar o vídeo para a TV. Tente novamente em outro aparelho.");
                            }
                        }
                    }).build();
            // The progress poll is removed before posting so only one runs.
            tvTransformer.start(item, output.getAbsolutePath());
            tvTranscodeHandler.removeCallbacks(tvTranscodeProgress);
            tvTranscodeHandler.post(tvTranscodeProgress);
        } catch (Exception error) {
            // Setup failures mark the media failed, delete the partial file, clear the state and
            // answer the request.
            media.markFailed("Não foi possível preparar este vídeo para a TV.");
            output.delete();
            clearTvTranscodeState();
            completeTvRequest(requestId,
                    "Não foi possível iniciar a preparação do vídeo neste celular.");
        }
    }

    /**
     * Leaves the output file, the server and the cast media untouched.
     */
    private void clearTvTranscodeState() {
        tvTransformer = null;
        tvTranscodeOutput = null;
        tvTranscodeRequestId = null;
        tvTranscodeServer = null;
        tvTranscodeMedia = null;
        tvTranscodeRequestCompleted = false;
    }

    /**
     * Snapshots the state, clears it, then cancels. Clearing first makes the listeners' output
     * check fail, so a callback arriving after this point does nothing. Media not yet completed is
     * marked failed with the message; the request is answered only when asked and not answered
     * before.
     */
    private void stopTvTranscode(String message, boolean completePendingRequest) {
        Transformer transformer = tvTransformer;
        TvRemoteMedia transcodeMedia = tvTranscodeMedia;
        String requestId = tvTranscodeRequestId;
        boolean completed = tvTranscodeRequestCompleted;
        tvTranscodeHandler.removeCallbacks(tvTranscodeProgress);
        clearTvTranscodeState();
        if (transcodeMedia != null && !transcodeMedia.isCompleted())
            transcodeMedia.markFailed(message);
        if (transformer != null) transformer.cancel();
        if (completePendingRequest && requestId != null && !completed)
            completeTvRequest(requestId, message);
    }

    /**
     * Calls the page's optional callback; JSONObject.quote turns the message into a JS string
     * literal.
     */
    private void notifyTvTranscodeFailure(String message) {
        runOnUiThread(() -> {
            if (web != null && !isDestroyed())
                web.evaluateJavascript("window.__varsAdultTvTranscodeError?.(" +
                        JSONObject.quote(message) + ")", null);
        });
    }

    /**
     * Only adult media gets a referer: the page URL itself when it is https on one fixed host or
     * its subdomains, otherwise a fixed default on that host. Example: an http page URL, or one
     * with no host, gets the default.
     */
    private static String tvReferer(String kind, String pageUrl) {
        if (!"adult".equals(kind)) return null;
        try {
            Uri uri = Uri.parse(pageUrl);
            String host = uri.getHost();
            if ("https".equalsIgnoreCase(uri.getScheme()) && host != null) {
                String lowerHost = host.toLowerCase(Locale.ROOT);
                if (lowerHost.equals("xnxx.com") || lowerHost.endsWith(".xnxx.com"))
                    return uri.toString();
            }
        } catch (Exception ignored) { }
        return "https://www.xnxx.com/";
    }

    /**
     * The positive button's listener is set after show, so a wrong code keeps the dialog open;
     * only exactly four digits dismiss it and start pairing. Example: 123 shows an input error,
     * 0427 pairs.
     */
    private void showTvPairDialog(String requestId, String title,
                                  TvRemoteMedia media, PremiumAccountConnection account) {
        if (!nativeTvAllowed()) {
            completeTvRequest(requestId,
                    "O VARS FLIX não está disponível neste momento.");
            return;
        }
        int padding = dp(20);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 3, padding, padding / 2);
        TextView help = new TextView(this);
        help.setText("Na TV, abra www.media-app.example e escolha Conecte sua TV. Digite aqui o código de quatro números exibido.");
        help.setTextColor(0xffd0d1db);
        help.setTextSize(14);
        help.setLineSpacing(2, 1.05f);
        layout.addView(help);
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input.setHint("0000");
        input.setSingleLine(true);
        input.setGravity(Gravity.CENTER);
        input.setTextSize(25);
        input.setLetterSpacing(.18f);
        input.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        layout.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Transmitir para a TV")
                .setMessage(title)
                .setView(layout)
                .setNegativeButton("Cancelar",
                        (ignored, which) -> completeTvRequest(requestId,
                                "Transmissão cancelada."))
                .setPositiveButton("Conectar", null)
                .create();
        // Setting the click listener on the button itself replaces the builder's auto-dismissing
        // handler.
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String code = input.getText().toString();
                    if (!code.matches("[0-9]{4}")) {
                        input.setError("Digite os quatro números exibidos na TV.");
                        return;
                    }
                    dialog.dismiss();
                    connectRemoteTv(requestId, code, media, account);
                }));
        dialog.show();
    }

    /**
     * On tvWorker, creates a local server and pairs it with the TV code; adult media starts on an
     * empty growing file that the transcode fills later. The server is installed into
     * TvCastService on the main thread, closing any earlier server, and the foreground service is
     * started.
     */
    private void connectRemoteTv(String requestId, String code, TvRemoteMedia media,
                                 PremiumAccountConnection account) {
        tvWorker.execute(() -> {
            TvLanServer candidate = null;
            try {
                TvRemoteMedia sessionMedia = "adult".equals(media.kind)
                        ? TvRemoteMedia.fromGrowingFile(media.title,
                        new File(getCacheDir(), "vars-tv-wait-"
                                + UUID.randomUUID() + ".mp4"), "adult")
                        : media;
                candidate = new TvLanServer(getApplicationContext(),
                        account.accountId(), sessionMedia);
                TvLanServer server = candidate;
                // If pairing throws, the new server is closed and the exception message, or a
                // default one, reaches the page.
                account.pairTv(code, server.url);
                runOnUiThread(() -> {
                    // The activity may have finished while pairing ran; the new server is then
                    // closed and the request answered.
                    if (isFinishing() || isDestroyed()) {
                        server.close();
                        completeTvRequest(requestId,
                                "A transmissão foi cancelada.");
                        return;
                    }
                    if (tvTransformer != null)
                        stopTvTranscode("Transmissão substituída.", false);
                    TvLanServer previous = TvCastService.server;
                    if (previous != null && previous != server) previous.close();
                    TvCastService.server = server;
                    // paired is set before the service starts; a start failure undoes the flag,
                    // closes the server and clears the static reference.
                    server.paired = true;
                    try {
                        startForegroundService(new Intent(this, TvCastService.class));
                        if ("adult".equals(media.kind)) {
                            startAdultTvTranscode(server, media, requestId);
                        } else completeTvRequest(requestId, null);
                    } catch (Exception error) {
                        server.paired = false;
                        server.close();
                        TvCastService.server = null;
                        completeTvRequest(requestId,
                                "Não foi possível manter a conexão com a TV.");
                    }
                });
            } catch (Exception error) {
                if (candidate != null) candidate.close();
                completeTvRequest(requestId, error.getMessage() == null
                        ? "Não foi possível conectar à TV." : error.getMessage());
            }
        });
    }

    /**
     * Stops any transcode first; the request is answered ok whether or not a cast was active.
     */
    @Override public void requestTvDisconnect(String requestId) {
        runOnUiThread(() -> {
            if (tvTransformer != null) stopTvTranscode("Transmissão encerrada.", false);
            if (!tvCastActive()) { completeTvRequest(requestId, null); return; }
            stopService(new Intent(this, TvCastService.class));
            completeTvRequest(requestId, null);
        });
    }

    @Override public void tvBridgeError(String requestId, String message) {
        completeTvRequest(requestId, message);
    }

    /**
     * Delivers {ok:true} or {error:message} to the page's optional result callback; callable from
     * any thread, and dropped after destroy.
     */
    private void completeTvRequest(String requestId, String error) {
        runOnUiThread(() -> {
            if (web == null || isDestroyed()) return;
            JSONObject result = new JSONObject();
            try {
                if (error == null) result.put("ok", true);
                else result.put("error", error);
            } catch (JSONException ignored) { }
            web.evaluateJavascript("window.__varsNativeTvResult?.(" +
                    JSONObject.quote(requestId) + "," + result + ")", null);
        });
    }

    /**
     * Passes the JSON as a quoted string that the page parses with JSON.parse; dropped when music
     * is not allowed.
     */
    @Override public void returnNativeMusicResult(String requestId, String resultJson) {
        runOnUiThread(() -> {
            if (!nativeMusicAllowed()) return;
            String script = "window.__varsNativeMusicResult?.(" +
                    JSONObject.quote(requestId) + ",JSON.parse(" +
                    JSONObject.quote(resultJson) + "));";
            web.evaluateJavascript(script, null);
        });
    }

    /**
     * Serves the opening video from the app's assets for one trusted path. HEAD gets the headers
     * with an empty body, and a missing asset gives a 404 without touching the network.
     */
    private WebResourceResponse localOpening(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!trusted(uri) || !"/static/videos/abertura.mp4".equals(uri.getPath()))
            return null;
        try {
            InputStream input = getAssets().open("videos/abertura.mp4");
            if ("HEAD".equals(request.getMethod())) {
                input.close();
                input = new ByteArrayInputStream(new byte[0]);
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("Content-Type", "video/mp4");
            headers.put("X-Content-Type-Options", "nosniff");
            return new WebResourceResponse("video/mp4", null, 200, "OK", headers, input);
        } catch (IOException error) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                    Collections.singletonMap("Cache-Control", "no-store"),
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * The asset text is inserted as a script expression, so it has to be valid JSON for the page
     * to receive it; a read error skips the injection.
     */
    private void installLocalPlatformManifest() {
        // Hands the bundled platform manifest to the page.
        try {
            InputStream input = getAssets().open("platforms.json");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            input.close();
            String json = new String(output.toByteArray(), StandardCharsets.UTF_8);
            web.evaluateJavascript("window.varsNativePlatforms=" + json +
                    ";window.dispatchEvent(new Event('vars-native-platforms'));", null);
        } catch (IOException ignored) {
        }
    }

    /**
     * Same asset as installLocalPlatformManifest, served for the trusted brands path with a
     * one-year immutable cache header; a missing asset returns null, so the request goes to the
     * network.
     */
    private WebResourceResponse localPlatformManifest(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!trusted(uri) || !"/static/provider-brands.json".equals(uri.getPath()))
            return null;
        try {
            InputStream input = getAssets().open("platforms.json");
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "public, max-age=31536000, immutable");
            headers.put("X-Content-Type-Options", "nosniff");
            return new WebResourceResponse("application/json", "UTF-8", 200, "OK",
                    headers, input);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Shared by the page client and the service worker client, so worker fetches get the same
     * local answers. Checks run in order: opening video, brands manifest, offline music downloads.
     */
    private WebResourceResponse interceptLocalResources(WebResourceRequest request) {
        WebResourceResponse opening = localOpening(request);
        if (opening != null) return opening;
        Uri uri = request.getUrl();
        if (trusted(uri) && uri.getPath() != null) {
            WebResourceResponse manifest = localPlatformManifest(request);
            if (manifest != null) return manifest;
            NativeMusicBridge bridge = nativeMusicBridge;
            WebResourceResponse offline = bridge == null ? null
                    : bridge.offlineDownloadResponse(request);
            if (offline != null) return offline;
        }
        return null;
    }

    /**
     * Reads the bundled PNG once and caches it as a base64 data URI. A read failure or a size over
     * 1 MiB returns null and caches nothing, so the next call tries again.
     */
    private String premiumLogoDataUri() {
        if (premiumLogoDataUri != null) return premiumLogoDataUri;
        try (InputStream input = getAssets().open("selrotro-premium-logo.png");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Refuse logo assets larger than 1 MiB.
                if (output.size() + read > 1_048_576) return null;
                output.write(buffer, 0, read);
            }
            premiumLogoDataUri = "data:image/png;base64," +
                    Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            return premiumLogoDataUri;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Replaces the page's VARS FLIX logos and icons with the bundled premium logo. */
    private void installPremiumBranding() {
        // The TV edition keeps the page's own logos. The script swaps each matching image once,
        // marks it, and keeps one MutationObserver per page to catch images added later.
        if (isAndroidTvEdition()) return;
        String logo = premiumLogoDataUri();
        if (logo == null || web == null) return;
        String script = "(()=>{const logo=" + JSONObject.quote(logo) + ";" +
                "const apply=()=>{document.querySelectorAll(\"img.vars-custom-logo," +
                "img[src*='vars-logo.png'],img[src*='vars-logo-wide.jpg']," +
                "img[src*='vars-logo-wide-transparent.png']\").forEach(img=>{" +
                "if(img.dataset.varsPremiumLogo==='1')return;img.src=logo;" +
                "img.dataset.varsPremiumLogo='1';" +
                "img.style.setProperty('object-fit','contain','important');" +
                "img.style.setProperty('background-color','transparent','important');" +
                "img.style.setProperty('border-radius','0','important');" +
                "img.style.setProperty('box-shadow','none','important');});" +
                "document.querySelectorAll(\"link[rel~='icon']\").forEach(link=>{" +
                "link.href=logo;});};apply();" +
                "if(!window.__varsPremiumLogoObserver){window.__varsPremiumLogoObserver=" +
                "new MutationObserver(apply);window.__varsPremiumLogoObserver.observe(" +
                "document.documentElement,{childList:true,subtree:true});}})()";
        web.evaluateJavascript(script, null);
    }

    /**
     * Defines window.varsNativeMusic once per page. Each call gets an id from the time and a
     * counter, waits up to 90 s, and is settled when returnNativeMusicResult calls
     * __varsNativeMusicResult with that id; a result with an error field rejects.
     */
    private void installNativeMusic() {
        String script = "(()=>{if(window.varsNativeMusic)return;const pending=new Map();let sequence=0;\n" +
                "window.__varsNativeMusicResult=(id,result)=>{const item=pending.get(id);if(!item)return false;" +
                "pending.delete(id);clearTimeout(item.timer);result?.error?item.reject(new Error(result.error))" +
                ":item.resolve(result);return true;};\n" +
                "const request=(method,value)=>new Promise((resolve,reject)=>{const id=Date.now().toString(36)" +
                "+'-'+(++sequence).toString(36);const timer=setTimeout(()=>{pending.delete(id);reject(new Error(" +
                "'A operação no aparelho demorou. Tente novamente.'));},90000);pending.set(id,{resolve,reject," +
                "timer});try{window.VarsMusicDeviceBridge[method](id,value);}catch(error){clearTimeout" +
                "(timer);pending.delete(id);reject(error);}});\n" +
                "window.varsNativeMusic={search(query){return request('search',query);},resolve(videoId){return " +
                "request('resolve',videoId);},prepareOffline(videoId){return request('prepareOffline'," +
                "videoId);}};\nwindow.dispatchEvent(new Event('vars-native-music-ready'));})()\n";
        web.evaluateJavascript(script, null);
    }

    /**
     * Same request pattern as the music script with longer timeouts: 21600000 ms for transcode,
     * 600000 ms for an adult transmit, 90000 ms otherwise. isActive, state and command call the
     * bridge directly and turn errors into defaults.
     */
    private void installNativeTv() {
        String script = "(()=>{if(window.varsNativeTv)return;const pending=new Map();let sequence=0;\n" +
                "window.__varsNativeTvResult=(id,result)=>{const item=pending.get(id);if(!item)return false;" +
                "pending.delete(id);clearTimeout(item.timer);result?.error?item.reject(new Error(result.error))" +
                ":item.resolve(result);return true;};\n" +
                "const request=(method,...args)=>new Promise((resolve,reject)=>{const id=Date.now().toString(36)" +
                "+'-'+(++sequence).toString(36);const timeout=method==='transcode'?21600000:" +
                "(method==='transmit'&&args[3]==='adult'?600000:90000);" +
                "const timer=setTimeout(()=>{pending.delete(id);reject(new Error(" +
                "'A preparação para a TV demorou mais que o esperado.'));},timeout);" +
                "pending.set(id,{resolve,reject,timer});try{window.VarsTvDeviceBridge[method](id,...args);}" +
                "catch(error){clearTimeout(timer);pending.delete(id);reject(error);}});\n" +
                "window.varsNativeTv={isActive(){try{return !!window.VarsTvDeviceBridge.isActive();}catch{return false;}}," +
                "state(){try{return JSON.parse(window.VarsTvDeviceBridge.state()||'{}');}catch{return {}; }}," +
                "command(action,value=0){try{window.VarsTvDeviceBridge.command(action,Number(value)||0);}catch{}}," +
                "transmit(title,url,mime,kind,referer=''){return request('transmit',title,url,mime||'',kind||'video',referer||'');}," +
                "transcode(){return request('transcode');}," +
                "disconnect(){return request('disconnect');}};\n" +
                "window.__varsAdultTvTranscodeError=(message)=>{const status=document.getElementById('xnxxCastStatus');" +
                "if(status){status.hidden=false;status.textContent=String(message||'Não foi possível preparar este vídeo para a TV.');}};\n" +
                "window.dispatchEvent(new Event('vars-native-tv-ready'));})()\n";
        web.evaluateJavascript(script, null);
    }

    /**
     * Routes by request code; each branch returns, so one result reaches at most one branch.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == TV_INSTALL_PERMISSION_REQUEST) {
            tvInstallSettingsOpened = false;
            // Permission now granted: install right away.
            if (getPackageManager().canRequestPackageInstalls()) installDownloadedTvUpdate();
            else {
                tvUpdateStatus = "A permissão ainda está desligada. Ative-a para instalar a atualização.";
                showTvUpdateScreen(false);
            }
            return;
        }
        if (request == TV_INSTALL_PACKAGE_REQUEST) {
            onTvInstallReturned();
            return;
        }
        if (request == CLOUD_FILE_CHOOSER_REQUEST) {
            ValueCallback<Uri[]> callback = cloudFileChooserCallback;
            cloudFileChooserCallback = null;
            // parseResult covers the usual case; when it gives null on success, ClipData and then
            // the single data URI are tried.
            Uri[] files = result == RESULT_OK
                    ? WebChromeClient.FileChooserParams.parseResult(result, data) : null;
            if (files == null && result == RESULT_OK && data != null) {
                // Some file providers return the selected URIs in ClipData.
                ClipData clip = data.getClipData();
                if (clip != null && clip.getItemCount() > 0) {
                    files = new Uri[clip.getItemCount()];
                    for (int i = 0; i < files.length; i++) files[i] = clip.getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    files = new Uri[]{data.getData()};
                }
            }
            if (callback != null) callback.onReceiveValue(files);
            return;
        }
        // A successful 7108 result reloads the start page.
        if (request == 7108 && result == RESULT_OK) {
            web.loadUrl(origin + "/app?edition=premium"); return;
        }
        // Premium player result: progress and one action, picked in the order transmit, offline,
        // next, previous, go to a trusted page as one event.
        if (request == 7112) {
            boolean active = premiumPlayerResultPending;
            premiumPlayerResultPending = false;
            if (web == null || !active || !trusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) return;
            JSONObject detail = new JSONObject();
            if (data != null) {
                try {
                    String progress = data.getStringExtra("premiumProgress");
                    if (progress != null) detail.put("progress", new JSONObject(progress));
                    String action = data.getBooleanExtra("requestTransmit", false)
                            ? "transmit"
                            : data.getBooleanExtra("requestOffline", false)
                            ? "offline"
                            : data.getBooleanExtra("nextEpisode", false)
                            ? "next"
                            : data.getBooleanExtra("previousEpisode", false)
                                    ? "previous" : "";
                    detail.put("action", action);
                } catch (Exception ignored) {
                }
            }
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('vars-native-premium-result',{detail:" + detail + "}))", null);
            return;
        }
        // Progress goes first. A transmit request fires a cancelable action event and sends closed
        // only if no listener cancelled it; otherwise closed fires, followed by a next or previous
        // action when requested.
        if (request == 7111) {
            if (web == null || !trusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) return;
            if (data != null) {
                String progress = data.getStringExtra("premiumProgress");
                if (progress != null)
                    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('vars-native-iptv-progress',{detail:" + progress + "}))", null);
            }
            if (result == RESULT_OK && data != null
                    && data.getBooleanExtra("requestTransmit", false)) {
                web.evaluateJavascript("(()=>{const action=new CustomEvent('vars-native-iptv-action',{detail:'transmit',cancelable:true});if(window.dispatchEvent(action))window.dispatchEvent(new Event('vars-native-iptv-closed'));})()", null);
                return;
            }
            web.evaluateJavascript("window.dispatchEvent(new Event('vars-native-iptv-closed'))", null);
            if (result == RESULT_OK && data != null) {
                String moved = data.getBooleanExtra("requestTransmit", false)
                        ? "transmit"
                        : data.getBooleanExtra("nextEpisode", false)
                        ? "next"
                        : data.getBooleanExtra("previousEpisode", false)
                                ? "previous" : "";
                if (!moved.isEmpty())
                    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('vars-native-iptv-action',{detail:'" + moved + "'}))", null);
            }
            return;
        }
        // When the player reports it is switching to another player, the page is not told it
        // closed.
        if (request == 7113) {
            if (data != null && data.getBooleanExtra(
                        "iptv_switching_player", false)) {
                return;
            }
            if (web != null && trusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl())))
                web.evaluateJavascript("window.dispatchEvent(new Event('vars-native-iptv-closed'))", null);
            return;
        }
    }

    /**
     * Example: density 2.0 turns dp(20) into 40 px; density 2.625 turns dp(6) from 15.75 into 16.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rebuilds the error overlay on each call, removing the old one; failed keeps onPageFinished
     * from granting trust to whatever loads underneath.
     */
    private void showError(String message) {
        failed = true; progress.setVisibility(View.GONE);
        if (error != null) root.removeView(error);
        error = new LinearLayout(this); error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER); error.setPadding(dp(28), dp(28), dp(28), dp(28));
        error.setBackgroundColor(Color.rgb(18, 18, 18));
        TextView title = new TextView(this); title.setText("VARS FLIX"); title.setTextSize(28); title.setTextColor(Color.WHITE);
        error.addView(title);
        TextView text = new TextView(this); text.setText(message); text.setTextSize(16); text.setTextColor(Color.LTGRAY); text.setPadding(0, dp(20), 0, dp(20));
        error.addView(text);
        Button retry = new Button(this); retry.setText("Tentar novamente");
        // Retry reloads the last trusted URL; the offline button loads a static page on the
        // current origin.
        retry.setOnClickListener(ignored -> web.loadUrl(retryUrl));
        error.addView(retry);
        Button offline = new Button(this); offline.setText("Abrir Offline");
        offline.setOnClickListener(ignored -> web.loadUrl(origin + "/static/offline.html"));
        error.addView(offline);
        TextView hint = new TextView(this);
        hint.setText("O primeiro acesso e a preparação dos downloads precisam de internet.");
        hint.setTextColor(Color.GRAY); hint.setPadding(0, dp(20), 0, 0); error.addView(hint);
        root.addView(error, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Undoes onShowCustomView: view removed, WebView shown, orientation unlocked, bars shown. The
     * callback field is cleared before the call, so the callback runs once.
     */
    private void leaveFullscreen() {
        if (fullscreen == null) return;
        root.removeView(fullscreen); fullscreen = null; web.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        else root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        root.requestApplyInsets();
    }

    // Restore the TV system UI and WebView focus when the window regains focus.
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isAndroidTvEdition()) {
            applyAndroidTvSystemUi();
            if (web != null && !web.hasFocus()) web.requestFocus(View.FOCUS_DOWN);
        }
    }

    /**
     * A required TV update swallows back. Then, in order: leave full screen, close from the error
     * screen, give an untrusted page the default action, or ask the page to close its own dialog
     * or panel.
     */
    @Override public void onBackPressed() {
        if (isAndroidTvEdition() && tvUpdateRequired) return;
        if (fullscreen != null) {
            leaveFullscreen();
        }
        else if (error != null && error.getVisibility() == View.VISIBLE)
            finish();
        else if (!trusted(Uri.parse(web.getUrl() == null ? HOME : web.getUrl()))) {
            super.onBackPressed();
        }
        else web.evaluateJavascript("(()=>{if(document.getElementById('varsMandatoryUpdate'))" +
                "return true;const visible=e=>e&&e.getClientRects().length&&!e.closest('[hidden],.hidden');const modal=" +
                "document.querySelector('dialog[open]');if(modal){modal.close();return true;}for(const id" +
                " of ['movieDetailsClose','closePlayer','musicDetailBack']){const e=document.getElementById(id);if" +
                "(visible(e)){e.click();return true;}}return false;})()", result -> {
            // The script returns true when it handled back, which includes while the mandatory
            // update element exists; otherwise history back, then backgrounding while music plays,
            // then the default.
            if ("true".equals(result)) return;
            if (web.canGoBack()) web.goBack();
            else if (MusicControlsService.running) moveTaskToBack(true);
            else super.onBackPressed();
        });
    }

    /**
     * Saves WebView history for restoreState in onCreate or behind the TV startup gate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { web.saveState(outState); super.onSaveInstanceState(outState); }
    /**
     * Cookies are written to storage on every pause.
     */
    @Override protected void onPause() { visible = false; CookieManager.getInstance().flush(); super.onPause(); }
    /**
     * The music poll is removed and posted again, so resuming never runs two.
     */
    @Override protected void onResume() {
        super.onResume(); visible = true; if (web != null) web.onResume();
        musicHandler.removeCallbacks(musicPoll); musicHandler.post(musicPoll);
        // Recheck for TV updates when the last check is older than the interval.
        if (isAndroidTvEdition() && tvUpdateCheckFinished && !tvUpdateRequired
                && SystemClock.elapsedRealtime() - tvUpdateLastCheckAt
                > TV_UPDATE_RECHECK_INTERVAL_MS) checkTvUpdate(false);
    }
    /**
     * Tears down in order: inline player, trust, pending chooser, receiver, update worker and
     * transcode, TV worker, music, bridges, and the WebView last.
     */
    @Override protected void onDestroy() {
        closeInlineNativeIptv();
        // Deny bridge calls from here on.
        nativePageTrusted = false;
        if (cloudFileChooserCallback != null) {
            cloudFileChooserCallback.onReceiveValue(null);
            cloudFileChooserCallback = null;
        }
        if (tvUpdateDownloadReceiver != null) {
            try { unregisterReceiver(tvUpdateDownloadReceiver); } catch (Exception ignored) { }
            tvUpdateDownloadReceiver = null;
        }
        tvUpdateWorker.shutdownNow();
        if (tvTransformer != null)
            stopTvTranscode("A preparação foi interrompida.", false);
        tvTranscodeHandler.removeCallbacksAndMessages(null);
        tvWorker.shutdown();
        musicHandler.removeCallbacksAndMessages(null);
        stopMusicControls();
        if (nativeMusicBridge != null) { nativeMusicBridge.close(); nativeMusicBridge = null; }
        nativeTvBridge = null; iptvDeviceBridge = null;
        // A newer instance's reference is left in place; only this instance's is cleared.
        if (MusicControlsService.controls.get() == this) MusicControlsService.controls.clear();
        if (web != null) { root.removeView(web); web.destroy(); } super.onDestroy();
    }
}
