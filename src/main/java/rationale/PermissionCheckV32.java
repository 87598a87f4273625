/*
 * Makes the same rationale query as the other two variants, unchanged.
 */
package rationale;

import android.app.Activity;

public abstract class PermissionCheckV32 {
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
