/*
 * Plays one IPTV URL full screen with ExoPlayer and returns progress to the caller. onCreate
 * checks the intent extras, starts a PlaybackLeaseHeartbeat, builds the views and then the player,
 * and openStream loads the single MediaItem. The player listener, the pause button and the
 * main-thread handler share userPaused, destroyed, reconnectAttempts and pendingReconnect. Errors
 * and ended live streams queue a delayed openStream, while playing again, pausing and onDestroy
 * cancel it. Every exit goes through finish, which writes a JSON progress result and the transmit
 * request before closing.
 */
package online.selrotro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ExoPlayer player for IPTV streams, started by MainActivity (engine "exo", request 7111) and
 * by VlcIptvPlayerActivity's "Abrir com ExoPlayer" (request 9014). It is the twin of the VLC
 * player's live mode: same accepted URLs, lease heartbeat, pause/resume and reconnect backoff.
 */
public final class IptvPlayerActivity extends Activity {
    /**
     * Main-thread handler that runs the delayed reconnects; onDestroy clears every post on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerView playerView;
    private TextView status;
    private Button playPause;
    private ExoPlayer player;
    /**
     * Built once in onCreate and reused by every openStream, so each reconnect reloads the same
     * URI and MIME type.
     */
    private MediaItem mediaItem;
    private String url;
    private String title;
    private String kind;
    private String extension;
    private String cookie;
    /**
     * Set by the pause button; while true, scheduleReconnect queues nothing, and a queued
     * reconnect that still runs does not reopen.
     */
    private boolean userPaused;
    /**
     * Set first in onDestroy; listener callbacks, reconnects and openStream check it and do
     * nothing after teardown.
     */
    private boolean destroyed;
    /**
     * True only after a non-live stream reaches STATE_ENDED; openStream clears it, and saveResult
     * reports completion and position 0 from it.
     */
    private boolean playbackEnded;
    /**
     * Set only by the transmit button just before finish, and returned to the caller as the
     * requestTransmit extra.
     */
    private boolean requestTransmit;
    private PlaybackLeaseHeartbeat playbackLease;
    /**
     * Reconnects scheduled since playback last started; it picks the backoff delay and returns to
     * 0 when playing resumes.
     */
    private int reconnectAttempts;
    /**
     * The one queued reconnect, or null; while non-null, further scheduling is refused until it
     * runs or is cancelled.
     */
    private Runnable pendingReconnect;

    /** The TV edition is detected by package suffix. It hides the back chevron, the close button and transmit. */
    private boolean isAndroidTvEdition() {
        return getPackageName().endsWith(".premium.tv");
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Any extra may be absent: kind and extension are normalized below, title falls back in
        // buildHeader, and a blank cookie is not sent.
        url = getIntent().getStringExtra("iptv_url");
        title = getIntent().getStringExtra("iptv_title");
        kind = getIntent().getStringExtra("iptv_kind");
        extension = getIntent().getStringExtra("iptv_extension");
        cookie = getIntent().getStringExtra("iptv_cookie");
        // The same fixed lists as the VLC player: unknown values fall back to live and ts.
        if (kind == null || !kind.matches("live|movie|series")) kind = "live";
        if (extension == null || !extension.matches("m3u8|ts|mp4|mkv|avi|m4v|mov|webm")) extension = "ts";

        // The VLC player's URL rule. On rejection the activity finishes before any view, player or
        // lease is created.
        if (!VlcIptvPlayerActivity.acceptedUrl(url, kind, extension)) { finish(); return; }
        // When the lease reports the screen limit, the toast is shown and finish runs, so the
        // result is still set.
        playbackLease = new PlaybackLeaseHeartbeat(getIntent().getStringExtra("iptv_playback_origin"), getIntent().getStringExtra("iptv_session_cookie"), getIntent().getStringExtra("iptv_playback_lease"), () -> {
            Toast.makeText(this, "O limite de telas da conta foi atingido.", Toast.LENGTH_LONG).show();
            finish();
        });
        // Locks to either landscape direction, keeps the screen on and hides the system bars for
        // the whole session.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyFullscreen();

        // Children are added to the FrameLayout in drawing order: video, header at the top, status
        // label, then the bottom bar.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        playerView = new PlayerView(this);
        // ExoPlayer's own controls and buffering spinner are off; the status label and bottom bar
        // take their place.
        playerView.setUseController(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setBackgroundColor(Color.BLACK);
        root.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        buildHeader(root);

        status = new TextView(this);
        status.setText("Conectando ao canal…");
        status.setTextColor(Color.WHITE);
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(14), dp(8), dp(14), dp(8));
        status.setBackgroundColor(0x9908080B);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        statusParams.topMargin = dp(60);
        root.addView(status, statusParams);

        buildControls(root);

        try {
            player = buildPlayer();
            playerView.setPlayer(player);
            // The MIME type follows the validated extension, as in MainActivity's inline player.
            String type = MainActivity.iptvMimeType(extension);
            MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url));
            if (type != null) item.setMimeType(type);
            mediaItem = item.build();
            openStream();
        } catch (RuntimeException error) {
            // A failure here leaves the activity open with only this message; player may then be
            // null, which togglePlayback and saveResult allow for.
            showStatus("Não foi possível iniciar o ExoPlayer.");
        }
    }

    private ExoPlayer buildPlayer() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        // The cookie goes out trimmed on every request of the stream, and only when it has
        // non-blank text.
        if (cookie != null && !cookie.trim().isEmpty()) headers.put("Cookie", cookie.trim());
        // Connects time out after 15 s and stalled reads after 60 s; either surfaces as a player
        // error and so reaches the reconnect path.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(60_000)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);
        // Live streams identify with the system user agent, as VLC's live mode does.
        String userAgent = System.getProperty("http.agent");
        if (userAgent != null && !userAgent.trim().isEmpty()) http.setUserAgent(userAgent.trim());
        DefaultMediaSourceFactory sources = new DefaultMediaSourceFactory(this)
                .setDataSourceFactory(new DefaultDataSource.Factory(this, http));
        // Buffers between 30 and 120 s of media, starts once 3 s are buffered and resumes after a
        // stall once 8 s are; decoder fallback lets another decoder be tried if the first fails to
        // initialize.
        ExoPlayer exo = new ExoPlayer.Builder(this)
                .setRenderersFactory(new DefaultRenderersFactory(this).setEnableDecoderFallback(true))
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(30_000, 120_000, 3_000, 8_000).build())
                .setMediaSourceFactory(sources).build();
        exo.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Only the switch to playing matters here; pausing or stalling arrives with false
                // and is ignored.
                if (destroyed || !isPlaying) return;
                // Playing again resets the backoff and drops any queued reconnect.
                status.setVisibility(View.GONE);
                reconnectAttempts = 0;
                cancelPendingReconnect();
            }

            @Override public void onPlaybackStateChanged(int state) {
                if (destroyed || state != Player.STATE_ENDED) return;
                // A live stream that ends is reopened; a finite video is complete.
                if ("live".equals(kind)) scheduleReconnect("Atualizando o sinal do canal…");
                else {
                    playbackEnded = true;
                    showStatus("Reprodução concluída.");
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                // Every playback error, live or not, takes the same backoff, after which
                // openStream prepares the item again.
                if (!destroyed) scheduleReconnect("A transmissão oscilou. Reconectando automaticamente…");
            }
        });
        return exo;
    }

    private void buildHeader(FrameLayout root) {
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(8), dp(10), dp(8));
        top.setBackgroundColor(0xAA08080B);

        TextView topTitle = new TextView(this);
        topTitle.setText((isAndroidTvEdition() ? "" : "‹   ") + (title == null || title.trim().isEmpty() ? "IPTV+" : title));
        topTitle.setTextColor(Color.WHITE);
        topTitle.setTextSize(16);
        topTitle.setSingleLine(true);
        topTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Outside the TV edition the title itself acts as the back button.
        if (!isAndroidTvEdition()) topTitle.setOnClickListener(v -> finish());
        // Width 0 with weight 1 lets the title fill the remaining width and ellipsize, leaving the
        // close button at the right edge.
        top.addView(topTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        if (!isAndroidTvEdition()) {
            Button close = button("✕");
            close.setOnClickListener(v -> finish());
            top.addView(close);
        }
        root.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    private void buildControls(FrameLayout root) {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(8), dp(12), dp(8));
        bar.setBackgroundColor(0xCC08080B);

        playPause = button("Pausar");
        playPause.setOnClickListener(v -> togglePlayback());
        bar.addView(playPause);

        if (!isAndroidTvEdition()) {
            Button transmit = button("Transmitir para TV");
            // The flag must be set before finish, since finish writes it into the result.
            transmit.setOnClickListener(v -> { requestTransmit = true; finish(); });
            bar.addView(transmit, spaced());
        }
        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Loads the item from scratch; it runs from onCreate, from each reconnect and when resuming an
     * idle or ended player.
     */
    private void openStream() {
        if (destroyed || player == null || mediaItem == null) return;
        playbackEnded = false;
        showStatus("Conectando ao canal…");
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    /** Same backoff as the VLC player: 1 s, then 2, 4, 8 and at most 15 s, one attempt queued at a time. */
    private void scheduleReconnect(String message) {
        // Returns without queuing while paused, destroyed, without a player or with one already
        // pending, so repeated errors during one wait do not stack.
        if (destroyed || userPaused || player == null || pendingReconnect != null) return;
        // The shift is capped at 4 so it cannot overflow: attempts 0 to 3 give 1, 2, 4 and 8 s,
        // and attempt 4 or later gives 16 s, cut to 15 s.
        long delay = Math.min(1_000L << Math.min(reconnectAttempts++, 4), 15_000L);
        showStatus(message);
        pendingReconnect = () -> {
            // Cleared before reopening so that an error from this new attempt can queue the next
            // one.
            pendingReconnect = null;
            // Checked again because a pause or teardown may come between posting and running.
            if (!destroyed && !userPaused) openStream();
        };
        handler.postDelayed(pendingReconnect, delay);
    }

    private void cancelPendingReconnect() {
        // Removes the queued runnable from the handler and frees the single slot for
        // scheduleReconnect.
        if (pendingReconnect != null) handler.removeCallbacks(pendingReconnect);
        pendingReconnect = null;
    }

    private void togglePlayback() {
        if (player == null) return;
        if (!userPaused) {
            // Pausing cancels any queued reconnect, and userPaused keeps new ones from being queued.
            userPaused = true;
            cancelPendingReconnect();
            player.pause();
            showStatus("Reprodução pausada.");
            playPause.setText("Retomar");
        } else {
            userPaused = false;
            playPause.setText("Pausar");
            // A stream that failed or ended while paused is reopened; otherwise playback resumes.
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) openStream();
            else {
                // READY means buffered media is waiting, so the label hides at once; while
                // buffering, the connecting message stays until onIsPlayingChanged hides it.
                if (state == Player.STATE_READY) status.setVisibility(View.GONE);
                else showStatus("Conectando ao canal…");
                player.play();
            }
        }
    }

    private void saveResult() {
        // Position and duration go in seconds, as the VLC player reports them; a completed
        // playback reports position 0 and an unknown duration 0.
        long duration = player == null || player.getDuration() == C.TIME_UNSET ? 0 : Math.max(0, player.getDuration());
        long position = player == null || playbackEnded ? 0 : Math.max(0, player.getCurrentPosition());
        try {
            JSONObject progress = new JSONObject().put("position", position / 1000.0).put("duration", duration / 1000.0).put("completed", playbackEnded);
            setResult(RESULT_OK, new Intent().putExtra("premiumProgress", progress.toString())
                    .putExtra("requestTransmit", requestTransmit));
        } catch (JSONException ignored) { }
    }

    private void applyFullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Re-applies the immersive flags each time the window gets focus back.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) applyFullscreen(); }

    private void showStatus(String message) {
        // Guards calls made before the status label exists.
        if (status == null) return;
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    private Button button(String text) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(13);
        button.setBackgroundTintList(ColorStateList.valueOf(0xCC26262C));
        return button;
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.leftMargin = dp(8);
        return layout;
    }

    /**
     * Converts dp to pixels, rounded to the nearest integer: at density 2.0, dp(14) is 28 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void finish() {
        // Every exit path (close, back, transmit, lease limit) sets the result first.
        saveResult();
        super.finish();
    }

    /**
     * Back goes through finish, so the result is set as for the on-screen buttons.
     */
    @Override public void onBackPressed() { finish(); }

    @Override protected void onDestroy() {
        // Set first so callbacks still arriving during teardown return early.
        destroyed = true;
        // Drops every post on the handler, the pending reconnect included; cancelPendingReconnect
        // then clears the field.
        handler.removeCallbacksAndMessages(null);
        cancelPendingReconnect();
        // Null only when onCreate returned before creating the lease.
        if (playbackLease != null) playbackLease.close();
        // The view is detached from the player before the player is released.
        if (playerView != null) playerView.setPlayer(null);
        if (player != null) player.release();
        player = null;
        super.onDestroy();
    }
}
