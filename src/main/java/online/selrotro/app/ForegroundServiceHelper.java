/*
 * Starts the given music service in the foreground with an explicit service type, used on API 29
 * and later.
 */
package online.selrotro.app;

import android.app.Notification;

public final class ForegroundServiceHelper {
    public static void startForegroundWithType(MusicControlsService service, int notificationId, Notification notification, int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }
}
