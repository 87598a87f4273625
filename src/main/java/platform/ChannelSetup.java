/*
 * Builds the bridge's quiet notification channel and starts the bridge service the way the running
 * Android version allows. createChannel gives the channel, and setChannelDefaults and
 * setChannelBadge then adjust that same instance.
 */
package platform;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// Kanál upozornění mostu a spuštění služby podle verze Androidu.
public abstract class ChannelSetup {
    /**
     * The id must match the one NotificationHelper builds its notifications with.
     */
    public static NotificationChannel createChannel() {
        // IMPORTANCE_LOW shows the notification without a sound or a heads-up popup.
        return new NotificationChannel("lorrivio_bridge", "LorriVio Most", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * An ongoing status needs no sound or vibration.
     */
    public static void setChannelDefaults(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
    }

    /**
     * Hides the launcher badge for this channel's notifications.
     */
    public static void setChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * From API 26 the service has to be started as a foreground service.
     */
    public static void start(Context context, Intent intent) {
        // startForegroundService exists only from API 26, so older devices use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
