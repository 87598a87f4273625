/*
 * Starts an activity only when the package manager resolves the intent, and returns whether it
 * started, so callers can fall back to another intent.
 */
package util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public abstract class ComponentUtils {
    /**
     * Starts the activity only when something resolves the intent. A component that resolves but
     * refuses to start, such as an unexported vendor screen, counts as not started.
     */
    public static boolean startIfResolvable(Context context, Intent intent) {
        // A null result means no activity handles the intent, so startActivity is never tried.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
