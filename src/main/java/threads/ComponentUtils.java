/*
 * Starts named threads for Kotlin blocks and lists which runtime permissions the bridge still
 * lacks. getMissingPermissions builds the wanted list by API level and checks each entry through
 * PermissionChecker. PermissionHelper passes the result straight to requestPermissions.
 */
package threads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

import permissions.PermissionChecker;

public abstract class ComponentUtils {
    public static Thread startThread(String name, Function0 block) {
        // The thread calls block.invoke and discards its return value; it is started here, so
        // callers get a thread that is already running.
        Thread thread = new Thread(block::invoke, name);
        thread.start();
        return thread;
    }

    /**
     * The runtime permissions the bridge uses that are not granted yet. BLUETOOTH_CONNECT is
     * asked for only from API 31, POST_NOTIFICATIONS only from API 33.
     */
    public static ArrayList getMissingPermissions(Context context) {
        ArrayList<String> wanted = new ArrayList<>();
        wanted.add("android.permission.READ_PHONE_STATE");
        wanted.add("android.permission.READ_CALL_LOG");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted.add("android.permission.BLUETOOTH_CONNECT");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add("android.permission.POST_NOTIFICATIONS");
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            // Anything other than PERMISSION_GRANTED counts as missing. For example, on API 33
            // with only READ_PHONE_STATE granted, the result is READ_CALL_LOG, BLUETOOTH_CONNECT,
            // POST_NOTIFICATIONS in that order.
            if (PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is granted the list is empty rather than null, and PermissionHelper then
        // answers without asking.
        return missing;
    }
}
