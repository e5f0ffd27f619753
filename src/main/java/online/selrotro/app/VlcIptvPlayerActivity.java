/*
 * Plays a live IPTV channel or a premium video URL through LibVLC, in a full-screen activity whose
 * views are all built in code. onCreate reads and normalizes the intent extras, rejects unaccepted
 * URLs, starts a playback lease heartbeat, builds either the live bar or the premium overlay, then
 * creates the player and starts a repeating monitor on the main-thread handler. In live mode,
 * stalls, errors, end-of-stream and unexpected stops lead to reconnects with exponential backoff.
 * In premium mode, the activity shows auto-hiding seek controls, resumes at a start position and,
 * whenever finish() runs, returns progress and user requests to the caller as an activity result.
 * Flags such as openingStream, userPaused, switchingPlayer and pendingReconnect coordinate the
 * monitor, player events and reconnects, and onDestroy tears everything down.
 */
package online.selrotro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class VlcIptvPlayerActivity extends Activity {
    /**
     * Bound to the main looper, so the monitor, reconnect and auto-hide tasks all run on the UI
     * thread and can touch views and fields without locking; onDestroy clears every task on it at
     * once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VLCVideoLayout videoLayout;
    private TextView status;
    private Button playPause;
    private LibVLC libVlc;
    private MediaPlayer player;
    private String url;
    private String title;
    private String kind;
    private String extension;
    private String cookie;
    private boolean userPaused;
    private boolean destroyed;
    /**
     * Chooses nearly every branch: caching of 1000 ms versus 300 ms, a monitor period of 500 ms
     * versus 3 s, which controls are built, and whether automatic reconnects may happen at all.
     */
    private boolean premiumPlayback;
    /**
     * Clamped to non-negative and forced to 0 outside premium mode; it is applied once on the
     * first Playing event and is also the reported position if the player was never created.
     */
    private long startPositionMs;
    /**
     * -1 means no position has been seen yet; openStream resets it so the first real reading
     * counts as progress.
     */
    private long lastObservedTimeMs = -1L;
    private boolean didApplyResume;
    /**
     * Set on EndReached in premium mode; it makes the saved result report position 0 with
     * completed true and keeps the status text visible when the controls hide. A new start or a
     * resume clears it.
     */
    private boolean playbackEnded;

    /**
     * TV edition is detected purely by package-name suffix; it hides the tappable back arrow, the
     * close button and the transmit menu entry.
     */
    private boolean isAndroidTvEdition() {
        return getPackageName().endsWith(".premium.tv");
    }
    private boolean fullscreenEnabled = true;
    /**
     * Created in onCreate only after the URL is accepted, so it stays null when the activity
     * finishes early; onDestroy checks for that.
     */
    private PlaybackLeaseHeartbeat playbackLease;
    private LinearLayout top;
    private LinearLayout bottom;
    private LinearLayout topActions;
    private LinearLayout centerActions;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView totalTime;
    /**
     * True while the user drags the seek bar, so updateProgressUi leaves the thumb and time labels
     * alone until release.
     */
    private boolean trackingSeek;
    private boolean hasPreviousEpisode;
    private boolean hasNextEpisode;
    /**
     * The four request flags are only set just before finish() and only read by savePremiumResult,
     * which copies them into the result intent.
     */
    private boolean requestPreviousEpisode;
    private boolean requestNextEpisode;
    private boolean requestTransmit;
    private boolean requestOffline;
    /**
     * Set while the ExoPlayer activity is being launched; it blocks scheduled reconnects and
     * changes the argument passed to the lease's close in onDestroy.
     */
    private boolean switchingPlayer;

    // Estado dos streams IPTV ao vivo: reconexão com backoff, watchdog de
    // oscilação e botão de fallback para o ExoPlayer.
    private int reconnectAttempts;
    /**
     * Wall-clock time of the last observed progress; the live monitor reconnects once 20 s pass
     * without a change.
     */
    private long lastProgressAtMs;
    /**
     * True from openStream until Playing, EncounteredError or EndReached; in live mode a Stopped
     * event during this window does not trigger a reconnect, and in premium mode the loading text
     * is shown only while it is set.
     */
    private boolean openingStream;

    /**
     * Posted by schedulePremiumHide after 3.5 s; re-checks state because the user may have paused,
     * or the activity may have been destroyed, during the delay.
     */
    private final Runnable hidePremiumControls = () -> {
        if (!destroyed && premiumPlayback && !userPaused) setPremiumControls(View.GONE);
    };

    private final Runnable playbackMonitor = new Runnable() {
        @Override
        public void run() {
            if (destroyed || player == null) return;
            // Premium branch: once the position advances after opening, it hides a lingering
            // loading message; it refreshes the time labels and seek bar on every 500 ms tick.
            if (premiumPlayback) {
                long currentPosition = player.getTime();
                if (currentPosition >= 0 && currentPosition != lastObservedTimeMs) {
                    lastObservedTimeMs = currentPosition;
                    if (!openingStream && status != null && "Carregando vídeo…".contentEquals(status.getText())) {
                        status.setVisibility(View.GONE);
                    }
                }
                updateProgressUi();
            } else if (!userPaused && player != null) {
                long now = System.currentTimeMillis();
                long currentPosition = player.getTime();
                if (currentPosition >= 0 && currentPosition != lastObservedTimeMs) {
                    lastObservedTimeMs = currentPosition;
                    lastProgressAtMs = now;
                    // Um progresso estável zera o backoff para a próxima falha
                    // começar com a reconexão rápida.
                    if (player.isPlaying()) reconnectAttempts = 0;
                } else if (currentPosition < 0 && player.isPlaying()) {
                    lastProgressAtMs = now;
                } else if (now - lastProgressAtMs >= 20_000) {
                    scheduleReconnect("A transmissão oscilou. Reconectando automaticamente…");
                }
            }
            // Reposts itself on every tick; the chain stops only through the early return when the
            // activity is destroyed or has no player.
            handler.postDelayed(this, premiumPlayback ? 500 : 3_000);
        }
    };
    /**
     * Non-null exactly while a reconnect runnable is queued; it is cleared by that runnable itself
     * or by cancelPendingReconnect.
     */
    private Runnable pendingReconnect;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        url = getIntent().getStringExtra("iptv_url");
        title = getIntent().getStringExtra("iptv_title");
        kind = getIntent().getStringExtra("iptv_kind");
        extension = getIntent().getStringExtra("iptv_extension");
        cookie = getIntent().getStringExtra("iptv_cookie");
        premiumPlayback = getIntent().getBooleanExtra("iptv_premium", false);
        // Episode navigation only exists in premium mode; the extras are ignored otherwise.
        hasPreviousEpisode = premiumPlayback && getIntent().getBooleanExtra("iptv_has_previous", false);
        hasNextEpisode = premiumPlayback && getIntent().getBooleanExtra("iptv_has_next", false);
        startPositionMs = premiumPlayback ? Math.max(0, getIntent().getLongExtra("iptv_start_position", 0)) : 0;
        // Missing or unknown values are normalized before validation: kind falls back to movie for
        // premium and live otherwise, and extension falls back to ts. These normalized values are
        // also what switchToExo forwards.
        if (kind == null || !kind.matches("live|movie|series")) kind = premiumPlayback ? "movie" : "live";
        if (extension == null || !extension.matches("m3u8|ts|mp4|mkv|avi|m4v|mov|webm")) extension = "ts";

        // A URL precisa usar HTTPS e apontar para a proxy oficial, ou ser
        // aceita pela validação Xtream local.
        // On rejection the activity finishes before any view, player or lease is created.
        if (!acceptedUrl(url, kind, extension)) { finish(); return; }
        // O heartbeat mantém a sessão remota de reprodução e encerra o player
        // quando o limite de telas da conta é atingido.
        playbackLease = new PlaybackLeaseHeartbeat(getIntent().getStringExtra("iptv_playback_origin"), getIntent().getStringExtra("iptv_session_cookie"), getIntent().getStringExtra("iptv_playback_lease"), () -> {
            // Runs when the heartbeat reports the screen limit; finish() also saves the premium
            // result first.
            Toast.makeText(this, "O limite de telas da conta foi atingido.", Toast.LENGTH_LONG).show();
            finish();
        });
        // Landscape and immersive mode are applied before any view exists, matching the initial
        // fullscreenEnabled value.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyFullscreen(true);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        videoLayout = new VLCVideoLayout(this);
        // FrameLayout draws later children on top, so the video, added first, stays beneath the
        // header, status and controls.
        root.addView(videoLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (premiumPlayback) {
            videoLayout.setOnClickListener(v -> togglePremiumControls());
        }

        buildHeader(root);

        status = new TextView(this);
        status.setText(premiumPlayback ? "Preparando filme…" : "Conectando ao canal…");
        status.setTextColor(Color.WHITE);
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(14), dp(8), dp(14), dp(8));
        status.setBackgroundColor(0x9908080B);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // The premium margin clears the action row placed at 54 dp under the header.
        statusParams.topMargin = dp(premiumPlayback ? 72 : 60);
        root.addView(status, statusParams);

        if (premiumPlayback) buildPremiumControls(root); else buildLiveControls(root);

        ArrayList<String> options = new ArrayList<>();
        // Global LibVLC caching options; openStream repeats the network and file values per media.
        options.add("--network-caching=" + (premiumPlayback ? 1000 : 300));
        options.add("--live-caching=" + (premiumPlayback ? 1000 : 300));
        options.add("--file-caching=" + (premiumPlayback ? 1000 : 300));
        options.add("--input-fast-seek");
        options.add("--http-reconnect");
        // Repeat is used only for live channels; premium video must reach EndReached so completion
        // can be reported.
        if (!premiumPlayback) options.add("--repeat");
        options.add("--avcodec-hw=any");
        options.add("--aout=android_audiotrack");
        options.add("--audio-time-stretch");
        options.add("--avcodec-skip-frame");
        options.add("--avcodec-skip-idct");
        options.add("--no-ts-trust-pcr");
        options.add("--ts-seek-percent");
        options.add("--no-video-title-show");

        // If LibVLC or the player cannot be created, the monitor is never posted and only a
        // message is shown; every later player method guards against the null player.
        try {
            libVlc = new LibVLC(getApplicationContext(), options);
            player = new MediaPlayer(libVlc);
            player.attachViews(videoLayout, null, false, false);
            // Events are forwarded as bare type codes to onPlayerEvent, which hops to the UI
            // thread.
            player.setEventListener(event -> onPlayerEvent(event.type));
            startPlayback();
            handler.postDelayed(playbackMonitor, premiumPlayback ? 500 : 3_000);
        } catch (RuntimeException error) {
            showStatus(premiumPlayback ? "Não foi possível iniciar o VLC neste aparelho." : "Não foi possível iniciar o VLC.");
        }
    }

    /**
     * A URL is accepted only over https, on one of the two proxy hosts, under one of the two proxy
     * path prefixes. Anything else must pass XtreamDirectUrl.
     */
    static boolean acceptedUrl(String url, String kind, String extension) {
        // A null URL parses as empty, so it has no scheme and never matches the proxy route,
        // leaving the decision to XtreamDirectUrl.
        Uri uri = Uri.parse(url == null ? "" : url);
        String path = uri.getPath();
        // The scheme must be exactly lowercase https, while the host is compared without regard to
        // case; the path prefix check is case-sensitive.
        boolean proxyRoute = "https".equals(uri.getScheme()) &&
                ("www.media-app.example".equalsIgnoreCase(uri.getHost()) ||
                        "media-app.example".equalsIgnoreCase(uri.getHost())) &&
                path != null && (path.startsWith("/api/user/iptv/proxy/") ||
                        path.startsWith("/api/user/premium/proxy/"));
        return proxyRoute || XtreamDirectUrl.isAllowed(uri, kind, extension);
    }

    private void buildHeader(FrameLayout root) {
        top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(8), dp(10), dp(8));
        top.setBackgroundColor(0xAA08080B);

        TextView topTitle = new TextView(this);
        // Falls back to a fixed brand label when the title is null or blank; on non-TV builds the
        // title also gets a back-arrow prefix and acts as a back button.
        topTitle.setText((isAndroidTvEdition() ? "" : "‹   ") + (title == null || title.trim().isEmpty() ? (premiumPlayback ? "VARS FLIX" : "IPTV+") : title));
        topTitle.setTextColor(Color.WHITE);
        topTitle.setTextSize(16);
        topTitle.setSingleLine(true);
        topTitle.setEllipsize(TextUtils.TruncateAt.END);
        if (!isAndroidTvEdition()) topTitle.setOnClickListener(v -> finish());
        top.addView(topTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        if (premiumPlayback) {
            Button option = button("⋮");
            option.setTextSize(20);
            option.setMinWidth(dp(38));
            option.setMinimumHeight(dp(38));
            option.setPadding(0, 0, 0, 0);
            option.setContentDescription("Opções de reprodução");
            option.setOnClickListener(this::showPremiumOptionsMenu);
            top.addView(option, spaced());
        }

        // The close button is always created but only attached outside the TV edition.
        Button close = button("✕");
        close.setOnClickListener(v -> finish());
        if (!isAndroidTvEdition()) top.addView(close);
        root.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // The action row exists only in premium mode and is shown and hidden together with the
        // other premium controls.
        if (premiumPlayback) {
            topActions = new LinearLayout(this);
            topActions.setGravity(Gravity.CENTER);
            topActions.setPadding(dp(6), dp(3), dp(6), dp(3));
            topActions.setBackground(roundBackground(0xAA08080B, 0x5544444C, 14));
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            layout.topMargin = dp(54);
            root.addView(topActions, layout);
            if (hasPreviousEpisode) {
                Button previous = actionButton("← Episódio anterior");
                previous.setOnClickListener(v -> {
                    // Setting the flag before finish() matters: finish() immediately writes it
                    // into the result through savePremiumResult.
                    requestPreviousEpisode = true;
                    finish();
                });
                topActions.addView(previous, compactActionParams());
            }
            if (hasNextEpisode) {
                Button next = actionButton("Próximo episódio →");
                next.setOnClickListener(v -> {
                    requestNextEpisode = true;
                    finish();
                });
                topActions.addView(next, compactActionParams());
            }
            Button audio = actionButton("Áudio");
            audio.setOnClickListener(v -> chooseAudio());
            topActions.addView(audio, compactActionParams());
        }
    }

    private void buildLiveControls(FrameLayout root) {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(8), dp(12), dp(8));
        bar.setBackgroundColor(0xCC08080B);

        playPause = button("Pausar");
        playPause.setOnClickListener(v -> togglePlayback());
        bar.addView(playPause);

        // Manual reconnect goes through startPlayback, which clears the user pause and resets the
        // backoff, unlike automatic reconnects that call openStream directly.
        Button reconnect = button("Reconectar");
        reconnect.setOnClickListener(v -> startPlayback());
        bar.addView(reconnect, spaced());

        // Alternativa: abre o mesmo stream no ExoPlayer.
        Button exo = button("Abrir com ExoPlayer");
        exo.setOnClickListener(v -> switchToExo());
        bar.addView(exo, spaced());
        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private void buildPremiumControls(FrameLayout root) {
        centerActions = new LinearLayout(this);
        centerActions.setGravity(Gravity.CENTER);
        centerActions.setPadding(dp(6), dp(5), dp(6), dp(5));
        centerActions.setBackground(roundBackground(0xAA08080B, 0x5544444C, 18));
        FrameLayout.LayoutParams centerLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(centerActions, centerLayout);
        Button start = actionButton("|◀");
        start.setContentDescription("Voltar ao início");
        start.setOnClickListener(v -> seekToStart());
        centerActions.addView(start, centerControlParams());
        Button rewind = actionButton("↶ 10s");
        rewind.setOnClickListener(v -> seekRelative(-10));
        centerActions.addView(rewind, centerControlParams());
        playPause = actionButton("Ⅱ");
        playPause.setTextSize(20);
        playPause.setContentDescription("Pausar ou reproduzir");
        playPause.setOnClickListener(v -> togglePlayback());
        centerActions.addView(playPause, centerControlParams());
        Button forward = actionButton("10s ↷");
        forward.setOnClickListener(v -> seekRelative(10));
        centerActions.addView(forward, centerControlParams());
        Button end = actionButton("▶|");
        end.setContentDescription("Avançar ao final");
        end.setOnClickListener(v -> seekToEnd());
        centerActions.addView(end, centerControlParams());

        bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(12), dp(6), dp(12), dp(7));
        bottom.setBackgroundColor(0xD908080B);
        FrameLayout.LayoutParams bottomLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(bottom, bottomLayout);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        currentTime = timeLabel("00:00");
        totalTime = timeLabel("00:00");
        seekBar = new SeekBar(this);
        // Progress is in thousandths of the length: with a 7_200_000 ms video, progress 250 maps
        // to 1_800_000 ms, shown as 30:00.
        seekBar.setMax(1000);
        LinearLayout.LayoutParams seekLayout = new LinearLayout.LayoutParams(0, dp(34), 1);
        seekLayout.setMargins(dp(7), 0, dp(7), 0);
        row.addView(currentTime);
        row.addView(seekBar, seekLayout);
        row.addView(totalTime);
        bottom.addView(row);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int value, boolean changed) {
                // changed is false for programmatic updates from updateProgressUi, so only user
                // drags preview a new time here.
                if (!changed || player == null) return;
                long length = Math.max(0, player.getLength());
                currentTime.setText(formatTime(length * value / 1000));
            }
            @Override public void onStartTrackingTouch(SeekBar s) { trackingSeek = true; showPremiumControls(); }
            // The seek is applied only on release, using the same thousandths mapping; it then
            // restarts the auto-hide timer.
            @Override public void onStopTrackingTouch(SeekBar s) { trackingSeek = false; if (player != null) player.setTime(Math.max(0, player.getLength()) * s.getProgress() / 1000); schedulePremiumHide(); }
        });
    }

    private void showPremiumOptionsMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("Baixar offline").setOnMenuItemClickListener(item -> {
            requestOffline = true;
            finish();
            return true;
        });
        if (!isAndroidTvEdition()) {
            menu.getMenu().add("Transmitir para TV").setOnMenuItemClickListener(item -> {
                requestTransmit = true;
                finish();
                return true;
            });
        }
        // The menu is rebuilt on every open, so this label always reflects the current fullscreen
        // state.
        menu.getMenu().add(fullscreenEnabled ? "Sair da tela cheia" : "Tela cheia").setOnMenuItemClickListener(item -> {
            applyFullscreen(!fullscreenEnabled);
            showPremiumControls();
            return true;
        });
        menu.show();
    }

    private void startPlayback() {
        // User-initiated full restart: it clears the pause and end flags and resets the backoff
        // before opening; scheduled reconnects call openStream directly so their backoff keeps
        // growing.
        if (destroyed || player == null || libVlc == null || url == null) return;
        userPaused = false;
        playbackEnded = false;
        reconnectAttempts = 0;
        cancelPendingReconnect();
        openStream();
    }

    private void openStream() {
        if (destroyed || player == null || libVlc == null || url == null) return;
        // Restarts the stall clock so the monitor gives the new connection a full 20 s.
        lastProgressAtMs = System.currentTimeMillis();
        lastObservedTimeMs = -1L;
        openingStream = true;
        showStatus(premiumPlayback ? "Preparando filme…" : "Conectando ao canal…");
        try {
            // A new Media is built on every open, so cookie, user agent and caching options are
            // applied again on each reconnect.
            Media media = new Media(libVlc, Uri.parse(url));
            media.addOption(":network-caching=" + (premiumPlayback ? 1000 : 300));
            media.addOption(":file-caching=" + (premiumPlayback ? 1000 : 300));
            media.addOption(":no-sout-all");
            media.addOption(":sout-keep");
            media.addOption(":http-reconnect");
            // The cookie option is added only when non-blank, and it is trimmed.
            if (cookie != null && !cookie.trim().isEmpty()) media.addOption(":http-cookie=" + cookie.trim());
            // Premium uses an app name plus the build version; live uses the system http.agent
            // property, and the option is skipped when that is null or blank.
            String userAgent = premiumPlayback ? "VARS-FLIX-Premium/" + BuildConfig.VERSION_NAME : System.getProperty("http.agent");
            if (userAgent != null && !userAgent.trim().isEmpty()) media.addOption(":http-user-agent=" + userAgent.trim());
            if (premiumPlayback) media.addOption(":http-referrer=https://www.media-app.example/app");
            media.setHWDecoderEnabled(true, false);
            player.setMedia(media);
            // Releases this method's reference after handing the media to the player.
            media.release();
            player.play();
            if (playPause != null) playPause.setText("Ⅱ");
        } catch (RuntimeException error) {
            if (premiumPlayback) showStatus("Não foi possível iniciar este vídeo no VLC.");
            else scheduleReconnect("Não foi possível conectar. Reconectando automaticamente…");
        }
    }

    private void onPlayerEvent(int type) {
        // All handling is moved to the UI thread; the destroyed check matters because events
        // queued before teardown can still run afterwards.
        runOnUiThread(() -> {
            if (destroyed || status == null) return;
            // Playing ends the opening window and resets the stall clock, the backoff and any
            // queued reconnect.
            if (type == MediaPlayer.Event.Playing) {
                openingStream = false;
                status.setVisibility(View.GONE);
                lastProgressAtMs = System.currentTimeMillis();
                lastObservedTimeMs = player == null ? -1L : player.getTime();
                reconnectAttempts = 0;
                cancelPendingReconnect();
                // didApplyResume makes the resume seek happen once per activity, so later Playing
                // events after a pause or seek do not jump back.
                if (premiumPlayback && !didApplyResume && startPositionMs > 0 && player != null) {
                    didApplyResume = true;
                    player.setTime(startPositionMs);
                }
                if (premiumPlayback) preferPortugueseAudio();
                if (playPause != null) playPause.setText("Ⅱ");
                if (premiumPlayback) schedulePremiumHide();
            } else if (type == MediaPlayer.Event.Paused) {
                if (premiumPlayback) showPremiumControls(); else showStatus("Reprodução pausada.");
                if (playPause != null) playPause.setText("▶");
            } else if (type == MediaPlayer.Event.Buffering || type == MediaPlayer.Event.Opening) {
                // Only seeds the stall clock when no timestamp was ever recorded; normally
                // openStream has already set it.
                if (lastProgressAtMs == 0) lastProgressAtMs = System.currentTimeMillis();
                // Live mode shows the loading text on every buffering event; premium shows it only
                // while opening, so short mid-playback buffering does not flash it.
                if (!premiumPlayback || openingStream) showStatus(premiumPlayback ? "Carregando vídeo…" : "Carregando canal…");
            } else if (type == MediaPlayer.Event.EncounteredError) {
                openingStream = false;
                if (premiumPlayback) {
                    showStatus("Não foi possível reproduzir este vídeo no VLC.");
                    showPremiumControls();
                } else scheduleReconnect("A transmissão oscilou. Reconectando automaticamente…");
            } else if (type == MediaPlayer.Event.EndReached) {
                openingStream = false;
                if (premiumPlayback) {
                    playbackEnded = true;
                    if (status != null) {
                        status.setText(hasNextEpisode ? "Episódio concluído." : "Reprodução concluída.");
                        status.setVisibility(View.VISIBLE);
                    }
                    showPremiumControls();
                } else scheduleReconnect("Atualizando o sinal do canal…");
            } else if (type == MediaPlayer.Event.Stopped && !premiumPlayback && !openingStream && !userPaused) {
                scheduleReconnect("A transmissão foi interrompida. Reconectando automaticamente…");
            }
        });
    }

    /** Espera antes de repetir para evitar martelar a origem. */
    private void scheduleReconnect(String message) {
        // At most one reconnect is queued at a time. Further failures while one is waiting neither
        // stack up nor advance the backoff. Premium playback never reconnects automatically, and a
        // user pause or a switch to the other player blocks it.
        if (premiumPlayback || destroyed || userPaused || switchingPlayer || player == null || pendingReconnect != null) return;
        // Primeira nova tentativa em 1 s, depois 2, 4, 8 e no máximo 15 s.
        long delay = Math.min(1_000L << Math.min(reconnectAttempts++, 4), 15_000L);
        showStatus(message);
        // The runnable clears the field first so that a failure inside openStream can queue the
        // next attempt, and re-checks state that may have changed during the delay.
        pendingReconnect = () -> {
            pendingReconnect = null;
            if (!destroyed && !userPaused && !switchingPlayer) openStream();
        };
        handler.postDelayed(pendingReconnect, delay);
    }

    private void cancelPendingReconnect() {
        if (pendingReconnect != null) {
            handler.removeCallbacks(pendingReconnect);
            pendingReconnect = null;
        }
    }

    private void togglePlayback() {
        if (player == null) return;
        // Pausing sets userPaused, which stops stall detection and blocks reconnects. Resuming
        // restarts the stall clock so the time spent paused is not counted as a stall; it also
        // calls play() after an end or an error.
        if (player.isPlaying()) {
            userPaused = true;
            cancelPendingReconnect();
            player.pause();
        } else {
            userPaused = false;
            playbackEnded = false;
            lastProgressAtMs = System.currentTimeMillis();
            player.play();
            if (premiumPlayback) schedulePremiumHide();
        }
    }

    private void seekRelative(int deltaSeconds) {
        if (player == null || !premiumPlayback) return;
        // Clamps at both ends: at 5 000 ms, a -10 s jump targets 0. The upper clamp applies only
        // when the length is known, that is, greater than 0.
        long target = Math.max(0, player.getTime() + deltaSeconds * 1000L);
        long length = player.getLength();
        if (length > 0) target = Math.min(length, target);
        player.setTime(target);
        showPremiumControls();
    }

    private void seekToStart() {
        if (player == null || !premiumPlayback) return;
        player.setTime(0);
        showPremiumControls();
    }

    private void seekToEnd() {
        if (player == null || !premiumPlayback) return;
        long length = player.getLength();
        // Targets one second before the reported length; with an unknown length no seek happens,
        // but the controls are still shown.
        if (length > 0) player.setTime(Math.max(0, length - 1_000));
        showPremiumControls();
    }

    private void updateProgressUi() {
        if (!premiumPlayback || player == null || trackingSeek) return;
        long length = Math.max(0, player.getLength());
        long position = Math.max(0, player.getTime());
        if (currentTime != null) currentTime.setText(formatTime(position));
        if (totalTime != null) totalTime.setText(formatTime(length));
        if (seekBar != null) {
            seekBar.setEnabled(length > 0);
            // Example: position 1_800_000 of 7_200_000 gives 250. The min keeps a position past
            // the length at 1000, and the bar stays disabled at 0 while the length is unknown.
            seekBar.setProgress(length > 0 ? (int) Math.min(1000, position * 1000 / length) : 0);
        }
    }

    private void chooseAudio() {
        if (player == null) return;
        try {
            // Tracks are read through reflection, so a missing method or field lands in the outer
            // catch and shows a toast instead of crashing.
            Object tracks = player.getClass().getMethod("getAudioTracks").invoke(player);
            int count = tracks == null ? 0 : Array.getLength(tracks);
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> ids = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Object track = Array.get(tracks, i);
                int id = track.getClass().getField("id").getInt(track);
                String name = String.valueOf(track.getClass().getField("name").get(track));
                // Tracks with negative ids are left out of the list, so labels and ids keep
                // matching indices for the dialog's which argument.
                if (id < 0) continue;
                labels.add(name + (isSelectedAudioTrack(id) ? " ✓" : ""));
                ids.add(id);
            }
            if (ids.isEmpty()) {
                Toast.makeText(this, "As faixas de áudio ainda não estão disponíveis.", Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Idioma do áudio")
                    .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                        try {
                            player.getClass().getMethod("selectAudioTrack", int.class).invoke(player, ids.get(which));
                        } catch (Exception ignored) { }
                        showPremiumControls();
                    })
                    .show();
        } catch (Exception error) {
            Toast.makeText(this, "Não foi possível carregar as faixas de áudio.", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isSelectedAudioTrack(int id) {
        // Any runtime error while querying the current track just leaves the label without a check
        // mark.
        try { return player.getAudioTrack() == id; } catch (RuntimeException ignored) { return false; }
    }

    private void preferPortugueseAudio() {
        try {
            Object tracks = player.getClass().getMethod("getAudioTracks").invoke(player);
            int count = tracks == null ? 0 : Array.getLength(tracks);
            for (int i = 0; i < count; i++) {
                Object track = Array.get(tracks, i);
                int id = track.getClass().getField("id").getInt(track);
                String name = String.valueOf(track.getClass().getField("name").get(track)).toLowerCase(Locale.ROOT);
                // Picks the first non-negative track whose lowercased name mentions Portuguese or
                // a standalone pt token; if none match, or reflection fails, the current track is
                // kept.
                if (id >= 0 && (name.contains("portugu") || name.contains("português") || name.contains("pt-br") || name.matches(".*\\bpt\\b.*"))) {
                    player.getClass().getMethod("selectAudioTrack", int.class).invoke(player, id);
                    return;
                }
            }
        } catch (Exception ignored) { }
    }

    private void togglePremiumControls() {
        if (top == null) return;
        // The header's visibility stands in for all control groups, since setPremiumControls
        // always changes them together.
        if (top.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hidePremiumControls);
            setPremiumControls(View.GONE);
        } else {
            showPremiumControls();
        }
    }

    private void showPremiumControls() {
        if (!premiumPlayback || destroyed) return;
        handler.removeCallbacks(hidePremiumControls);
        setPremiumControls(View.VISIBLE);
        // The hide timer is rescheduled only while actually playing, so paused or ended playback
        // keeps the controls on screen.
        if (player != null && player.isPlaying() && !userPaused) schedulePremiumHide();
    }

    private void schedulePremiumHide() {
        // Always removes a pending hide first, so each call restarts the 3.5 s countdown instead
        // of adding another one.
        handler.removeCallbacks(hidePremiumControls);
        if (!premiumPlayback || player == null || !player.isPlaying() || userPaused) return;
        handler.postDelayed(hidePremiumControls, 3_500);
    }

    private void setPremiumControls(int visibility) {
        if (top != null) top.setVisibility(visibility);
        if (topActions != null) topActions.setVisibility(visibility);
        if (centerActions != null) centerActions.setVisibility(visibility);
        if (bottom != null) bottom.setVisibility(visibility);
        // When controls hide after the end, the completion message is forced to stay visible.
        if (status != null && visibility == View.GONE && playbackEnded) status.setVisibility(View.VISIBLE);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // In premium mode, the first touch while the controls are hidden only reveals them and is
        // consumed, so it does not also press a view underneath.
        if (premiumPlayback && event.getActionMasked() == MotionEvent.ACTION_DOWN && top != null && top.getVisibility() != View.VISIBLE) {
            showPremiumControls();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private void savePremiumResult() {
        if (!premiumPlayback) return;
        // When ended, it reports position 0 with completed true; times go out as seconds, so
        // 95_500 ms becomes 95.5. With no player, it falls back to startPositionMs and duration 0.
        boolean ended = playbackEnded;
        long duration = player == null ? 0 : Math.max(0, player.getLength());
        long position = ended ? 0 : (player == null ? startPositionMs : Math.max(0, player.getTime()));
        try {
            JSONObject progress = new JSONObject().put("position", position / 1000.0).put("duration", duration / 1000.0).put("completed", ended);
            // Live mode returns early and sets no result; a JSON error also leaves the result
            // unset.
            setResult(RESULT_OK, new Intent().putExtra("premiumProgress", progress.toString())
                    .putExtra("requestTransmit", requestTransmit)
                    .putExtra("requestOffline", requestOffline)
                    .putExtra("nextEpisode", requestNextEpisode)
                    .putExtra("previousEpisode", requestPreviousEpisode));
        } catch (JSONException ignored) { }
    }

    private void switchToExo() {
        Intent intent = new Intent(this, IptvPlayerActivity.class)
                .putExtra("iptv_url", url)
                .putExtra("iptv_title", title)
                .putExtra("iptv_kind", kind)
                .putExtra("iptv_extension", extension)
                .putExtra("iptv_cookie", cookie)
                .putExtra("iptv_session_cookie", getIntent().getStringExtra("iptv_session_cookie"))
                .putExtra("iptv_playback_origin", getIntent().getStringExtra("iptv_playback_origin"))
                .putExtra("iptv_playback_lease", getIntent().getStringExtra("iptv_playback_lease"));
        try {
            // Set before pausing so that the pause, and any stop it causes, cannot trigger a live
            // reconnect; request code 9014 is matched in onActivityResult.
            switchingPlayer = true;
            if (player != null) player.pause();
            startActivityForResult(intent, 9014);
        } catch (RuntimeException error) {
            // If the launch fails, the flag is cleared and playback resumes, so reconnects work
            // again.
            switchingPlayer = false;
            if (player != null) player.play();
            showStatus("Não foi possível trocar de player.");
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ao voltar do ExoPlayer, este player também é encerrado.
        if (requestCode == 9014) finish();
    }

    private void applyFullscreen(boolean enabled) {
        fullscreenEnabled = enabled;
        // Fullscreen locks to sensor landscape with sticky immersive flags; leaving it unlocks
        // orientation and keeps only the stable-layout flag.
        setRequestedOrientation(enabled
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        int visibility = enabled ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) : View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * The system can drop immersive mode while another window has focus, such as a menu or dialog,
     * so it is reapplied when focus returns.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus && fullscreenEnabled) applyFullscreen(true); }

    private void showStatus(String message) {
        if (status == null) return;
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    private TextView timeLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(12);
        return label;
    }

    private String formatTime(long milliseconds) {
        // Negative input clamps to 0. Example: 3_725_000 ms gives 1:02:05, and 65_000 ms gives
        // 01:05 because hours are omitted when 0.
        long seconds = Math.max(0, milliseconds / 1000);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long remaining = seconds % 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remaining)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, remaining);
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

    private Button actionButton(String text) {
        Button button = button(text);
        button.setTextSize(12);
        button.setMinHeight(dp(36));
        button.setMinWidth(0);
        button.setPadding(dp(10), 0, dp(10), 0);
        // Replaces the tinted default background from button with a rounded, stroked drawable.
        button.setBackground(roundBackground(0xE61A1D27, 0x665E6474, 12));
        return button;
    }

    private GradientDrawable roundBackground(int fillColor, int strokeColor, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    private LinearLayout.LayoutParams compactActionParams() {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(38));
        layout.setMargins(dp(3), dp(2), dp(3), dp(2));
        return layout;
    }

    private LinearLayout.LayoutParams centerControlParams() {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(44), dp(44));
        layout.setMargins(dp(3), 0, dp(3), 0);
        return layout;
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.leftMargin = dp(8);
        return layout;
    }

    /**
     * Density-scaled and rounded: 14 dp at density 2.75 is 38.5, which becomes 39 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void finish() {
        // Every exit path, including back press, the close button, episode requests and the lease
        // limit, passes here, so the result is written before the activity finishes.
        savePremiumResult();
        super.finish();
    }

    @Override public void onBackPressed() {
        finish();
    }

    @Override protected void onDestroy() {
        // Set first, so handler tasks or UI-thread events that still run see it and return without
        // touching the player.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        cancelPendingReconnect();
        PlaybackLeaseHeartbeat closing = playbackLease;
        // The argument is false only after a switch to the other player; every other teardown
        // passes true.
        if (closing != null) closing.close(!switchingPlayer);
        if (player != null) {
            // Stop and detach errors are swallowed so that release still runs; the player is
            // released before the LibVLC instance it was created from.
            try { player.stop(); } catch (RuntimeException ignored) { }
            try { player.detachViews(); } catch (RuntimeException ignored) { }
            player.release();
            player = null;
        }
        if (libVlc != null) {
            libVlc.release();
            libVlc = null;
        }
        super.onDestroy();
    }
}
