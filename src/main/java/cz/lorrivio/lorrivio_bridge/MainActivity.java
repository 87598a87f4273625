package cz.lorrivio.lorrivio_bridge;

import android.os.Build;
import android.text.TextUtils;

import channels.PermissionCallback;

import helpers.PermissionHelper;

import java.util.ArrayList;
import java.util.Map;

import rationale.PermissionCheckV32;
import rationale.PermissionCheckV31;
import rationale.PermissionCheckLegacy;

import kotlin.Pair;

import threads.ComponentUtils;

import kotlin.collections.MapsKt;

import activity.BaseActivity;

public final class MainActivity extends BaseActivity {
    public static final int INITIAL_STATE = 0;
    public PermissionHelper permissionHelper;
    public PermissionCallback permissionResult;

    /**
     * The result map holds "missing" (the permissions still not granted) and "blocked".
     */
    public final Map buildPermissionMap(boolean blocked){
        Pair[] entries = new Pair[2];
        ArrayList list = ComponentUtils.getMissingPermissions(this);
        entries[0] = new Pair("missing", list);
        entries[1] = new Pair("blocked", Boolean.valueOf(blocked));
        return MapsKt.mapOf(entries);
	}

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean isPermissionBlocked;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 9001 must match the request code used when asking. The callback is cleared before use so
        // it fires once per request. Granted state is re-read from the system, not taken from
        // grantResults.
        if (requestCode == 9001) {
			PermissionCallback callback = this.permissionResult;
		    if (callback != null) {
                this.permissionResult = null;
	            ArrayList permList = ComponentUtils.getMissingPermissions(this);
                boolean missingListEmpty = permList.isEmpty();
				isPermissionBlocked = false;
                if (!missingListEmpty) {
					String permItem;
                    int listIndex = 0;
                    int listSize = permList.size();
                    while (listIndex < listSize) {
                        Object element = permList.get(listIndex);
						listIndex++;
                        permItem = (String) element;
                        int sdk = Build.VERSION.SDK_INT;
                        boolean showRationale;
                        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that
                        // it never shows a rationale, so if it is still listed as missing it marks
                        // the result as blocked.
                        if (sdk < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permItem)) {
                            showRationale = false;
                        } else if (sdk >= 32) {
                            showRationale = PermissionCheckV32.shouldShowRationale(this, permItem);
                        } else if (sdk == 31) {
                            showRationale = PermissionCheckV31.shouldShowRationale(this, permItem);
                        } else {
                            showRationale = PermissionCheckLegacy.shouldShowRationale(this, permItem);
                        }
                        // a missing permission without a rationale prompt counts as permanently denied
                        if (!showRationale) {
                            isPermissionBlocked = true;
                            // One blocked permission is enough to set the flag.
                            break;
                        }
                    }
                }

                callback.onResult(buildPermissionMap(isPermissionBlocked));
			}
        }
	}
}
