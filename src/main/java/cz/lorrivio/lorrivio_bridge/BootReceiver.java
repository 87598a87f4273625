/*
 * After a boot or an update of this app, restarts the bridge service with the START action, but
 * only when the autostart preference is on (true if never set) and a non-empty pairing secret is
 * stored. On API 31 and later BLUETOOTH_CONNECT must also be granted; otherwise the receiver only
 * logs a warning. If the platform refuses the start from the background, the IllegalStateException
 * is logged instead of crashing the receiver.
 */
package cz.lorrivio.lorrivio_bridge;

import permissions.PermissionChecker;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import platform.ChannelSetup;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Calling getClass on each argument throws NullPointerException at once if either one is
        // null.
        context.getClass();
        intent.getClass();
        String action;
        action = intent.getAction();
        if (Intrinsics.areEqual(action, "android.intent.action.BOOT_COMPLETED")
                || Intrinsics.areEqual(action, "android.intent.action.MY_PACKAGE_REPLACED")) {
            if (context.getSharedPreferences("lorrivio_bridge", 0).getBoolean("autostart", true)) {
                String string;
                string = context.getSharedPreferences("lorrivio_bridge", 0).getString("pair_secret", "");
                if (string == null) {
                    string = "";
                }
                if (string.length() > 0) {
                    // BLUETOOTH_CONNECT exists only from API 31, so older versions skip the check;
                    // a result of 0 counts as granted.
                    if (Build.VERSION.SDK_INT < 31 || PermissionChecker.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                        try {
                            Intent intentX = new Intent(context, BridgeService.class);
                            intentX.setAction("cz.lorrivio.bridge.START");
                            ChannelSetup.start(context, intentX);
                        } catch (IllegalStateException exception) {
                            Log.w("BootReceiver", "most nelze nahodit z pozad\u00ed", exception);
                        }
                    } else {
                        Log.w("BootReceiver", "most nem\u00e1 opr\u00e1vn\u011bn\u00ed, po restartu se nespust\u00ed");
                    }
                }
            }
        }
    }
}
