/*
 * Requests the bridge's missing runtime permissions, and answers at once when none are missing.
 */
package helpers;

import channels.PermissionCallback;

import cz.lorrivio.lorrivio_bridge.MainActivity;

import java.util.ArrayList;

import threads.ComponentUtils;

/**
 * Asks for the missing runtime permissions with request code 9001. MainActivity answers the
 * callback in onRequestPermissionsResult.
 */
public final class PermissionHelper {
    public final MainActivity activity;

    public PermissionHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void request(PermissionCallback callback) {
        // Missing holds only the permissions still denied, chosen by API level in
        // getMissingPermissions.
        ArrayList<String> missing = ComponentUtils.getMissingPermissions(activity);
        if (missing.isEmpty()) {
            callback.onResult(activity.buildPermissionMap(false));
            return;
        }
        // The callback is parked on the activity before the request, so the result handler can
        // find it; a second request replaces a pending one.
        activity.permissionResult = callback;
        activity.requestPermissions(missing.toArray(new String[0]), 9001);
    }
}
