/*
 * Static wrappers around platform calls used by the service and the activity. They build a
 * notification on the lorrivio_bridge channel, fetch the sRGB color space, start a foreground
 * service and mark a view for autofill.
 */
package app.bridge;

import android.app.Notification;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.view.View;

import cz.lorrivio.lorrivio_bridge.BridgeService;
import cz.lorrivio.lorrivio_bridge.MainActivity;

public abstract class NotificationHelper {
    public static Notification.Builder createNotificationBuilder(BridgeService service) {
        // The constructor that takes a channel id requires API level 26 or newer.
        return new Notification.Builder(service, "lorrivio_bridge");
    }
    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }
    public static void noOp() {
    }
    public static void startForegroundService(MainActivity activity, Intent serviceIntent) {
        activity.startForegroundService(serviceIntent);
    }
    public static void markImportantForAutofill(View view) {
        // The value 1 is View.IMPORTANT_FOR_AUTOFILL_YES.
        view.setImportantForAutofill(1);
    }
}
