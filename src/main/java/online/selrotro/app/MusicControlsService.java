/*
 * Keeps a foreground media notification and MediaSession for music, and turns buttons, session
 * callbacks and headphone unplugging into command strings for the registered Controls.
 * onStartCommand either forwards an action as a command or, for update intents, refreshes
 * metadata, playback state and the notification. A watchdog stops the service when updates stop,
 * and onDestroy releases what onCreate set up.
 */
package online.selrotro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.ref.WeakReference;

/** Foreground service showing media controls for music playback and forwarding commands to the registered Controls. */
public class MusicControlsService extends Service {
    /**
     * Receiver of the play, pause, next and previous strings passed by send.
     */
    interface Controls {
        void command(String action);
    }

    /**
     * Weak so the service never keeps the controller alive; when it is empty, commands stop the
     * service instead.
     */
    static WeakReference<Controls> controls = new WeakReference<>(null);
    /**
     * True between onCreate and onDestroy.
     */
    static boolean running;
    private static final String CHANNEL = "music";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Watchdog that each update reschedules, so it fires only if updates stop arriving.
     */
    private final Runnable expire = () -> { send("pause"); stopSelf(); };
    private MediaSession session;
    private boolean paused;
    private String title = "VARS Music+", artist = "";

    /**
     * Pauses when audio becomes noisy, such as when headphones are unplugged; the service keeps
     * running.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { send("pause"); }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    private void send(String action) {
        Controls c = controls.get();
        if (c != null) c.command(action);
        else stopSelf();
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Reprodução de música", NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "VARS Music+");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { send("play"); }
            @Override public void onPause() { send("pause"); }
            @Override public void onSkipToNext() { send("next"); }
            @Override public void onSkipToPrevious() { send("previous"); }
            @Override public void onStop() { send("pause"); stopSelf(); }
        }, handler);
        // Reopens MainActivity, reusing an existing instance on top instead of stacking a new one.
        session.setSessionActivity(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        session.setActive(true);
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(noisy, filter);
        running = true;
        // Puts the service in the foreground at once, with the default title, before any update.
        notifyPlayer();
    }

    /**
     * Each button's action string comes back through onStartCommand to send; distinct request
     * codes keep the three PendingIntents apart.
     */
    private PendingIntent action(String name, int code) {
        Intent i = new Intent(this, MusicControlsService.class).setAction(name);
        return PendingIntent.getService(this, code, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Reuses id 31, so each call replaces the notification; only a playing notification is
     * ongoing, so a paused one can be swiped away.
     */
    private void notifyPlayer() {
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_music_notification)
                .setContentTitle(title)
                .setContentText(artist)
                .setContentIntent(session.getController().getSessionActivity())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(!paused)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "Anterior", action("previous", 1)).build())
                .addAction(new Notification.Action.Builder(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause, paused ? "Reproduzir" : "Pausar", action(paused ? "play" : "pause", 2)).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "Próxima", action("next", 3)).build())
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1,2));
        Notification notification = b.build();
        // API 29 and later also declare the media playback foreground type.
        if (Build.VERSION.SDK_INT >= 29) ForegroundServiceHelper.startForegroundWithType(this, 31, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(31, notification);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or no controller leaves nothing to control, so the service stops.
        if (intent == null || controls.get() == null) { stopSelf(); return START_NOT_STICKY; }
        String command = intent.getAction();
        // Non-null actions other than update, such as next from a button, are commands; a null
        // action is treated as an update.
        if (!"update".equals(command) && command != null) { send(command); return START_NOT_STICKY; }
        title = intent.getStringExtra("title");
        artist = intent.getStringExtra("artist");
        paused = intent.getBooleanExtra("paused", false);
        if (title == null) title = "VARS Music+";
        if (artist == null) artist = "";
        // Buffering wins over paused: with buffering and paused both true, the state is still
        // STATE_BUFFERING.
        int state = intent.getBooleanExtra("buffering", false) ? PlaybackState.STATE_BUFFERING : (paused ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING);
        session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist).putLong(MediaMetadata.METADATA_KEY_DURATION, intent.getLongExtra("duration", 0)).build());
        // Speed is 1 only while playing, so the shown position stays still while paused or
        // buffering.
        session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE).setState(state, intent.getLongExtra("position", 0), state == PlaybackState.STATE_PLAYING ? 1f : 0f).build());
        handler.removeCallbacks(expire);
        // 30000 ms (30 s) while playing, 300000 ms (5 min) while paused.
        handler.postDelayed(expire, paused ? 300000 : 30000);
        notifyPlayer();
        return START_NOT_STICKY;
    }

    /**
     * Removing the app's task pauses playback and ends the service.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { send("pause"); stopSelf(); super.onTaskRemoved(rootIntent); }

    @Override public void onDestroy() {
        running = false;
        // Cancels the pending watchdog so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(noisy);
        session.setActive(false);
        session.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
