/*
 * Gives Android's advice on showing a permission rationale; it is false both before the first
 * request and after a permanent denial.
 */
package rationale;

import android.app.Activity;

public abstract class PermissionCheckLegacy {
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
