/*
 * Static wrapper over Context.checkSelfPermission, so getMissingPermissions can compare the result
 * against PERMISSION_GRANTED.
 */
package permissions;

import android.content.Context;

public abstract class PermissionChecker {
    /**
     * The context's grant state of the permission: 0 (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED).
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
