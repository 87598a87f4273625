/*
 * Receives the result of a runtime permission request as a map.
 */
package channels;

import java.util.Map;

public interface PermissionCallback {
    /**
     * The map holds "missing" (the permissions still not granted) and "blocked".
     */
    void onResult(Map result);
}
