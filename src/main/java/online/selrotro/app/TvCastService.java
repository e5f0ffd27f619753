/*
 * A foreground service that keeps the process and the CPU running while the shared static
 * TvLanServer serves the TV, and stops itself once that server is gone or idle. Each start posts
 * an ongoing notification with a stop action, takes a partial wake lock once, and restarts a check
 * that runs every 15 seconds. onDestroy clears and closes the server and releases the lock.
 */
package online.selrotro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

public final class TvCastService extends Service {
    /**
     * Set from outside this class and read here; volatile so the main-thread check sees the latest
     * value, and onDestroy clears it.
     */
    static volatile TvLanServer server;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wake;
    private final Runnable expire = new Runnable() {
        public void run() {
            TvLanServer current = server;
            // seen is compared with elapsedRealtime, so it must be stored in that clock; if seen
            // was 200 s ago, that is over 180 s and the service stops.
            if (current == null || current.closed ||
                    SystemClock.elapsedRealtime() - current.seen > 180000L) stopSelf();
            else handler.postDelayed(this, 15000L);
        }
    };

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("vars-tv",
            "VARS FLIX TV", NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 0,
            new Intent(this, TvCastService.class).setAction("stop"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "vars-tv")
            .setContentTitle("VARS FLIX TV Lite")
            .setContentText("Transmitindo para sua TV")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "Encerrar", stop).build())
            .build();
        // Called before the stop check, so a stop request also goes into the foreground before
        // stopSelf runs.
        startForeground(7109, notification);
        if (intent != null && "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Acquired only once, with no timeout; later starts reuse it, and only onDestroy releases
        // it.
        if (wake == null) {
            wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vars:tv");
            wake.acquire();
        }
        // Removing before posting keeps a single chain of checks however many times the service is
        // started.
        handler.removeCallbacks(expire);
        handler.post(expire);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Drops the pending check so it cannot run after the service is destroyed.
        handler.removeCallbacksAndMessages(null);
        TvLanServer current = server;
        // Cleared before close so that other readers already see no server while it is shutting
        // down.
        server = null;
        if (current != null) current.close();
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
