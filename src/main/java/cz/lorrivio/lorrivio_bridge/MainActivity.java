/*
 * Main screen of the bridge. Its buttons show a new pairing code, start or stop the service and
 * open an autostart settings page. Each onCreate registers the activity as the target of the
 * service's status publisher, asks for permissions and starts the bridge. A result for request
 * 9001 is turned into a map of missing permissions and a blocked flag, which goes once to the
 * stored permissionResult callback. onResult shows the missing list and opens the app settings
 * when something is blocked.
 */
package cz.lorrivio.lorrivio_bridge;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import app.bridge.BridgeController;
import app.bridge.NotificationHelper;
import app.bridge.StatusPublisher;
import app.bridge.VendorAutostart;

import channels.PermissionCallback;

import helpers.PermissionHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import rationale.PermissionCheckV32;
import rationale.PermissionCheckV31;
import rationale.PermissionCheckLegacy;

import kotlin.Pair;

import threads.ComponentUtils;

import kotlin.collections.MapsKt;

import activity.BaseActivity;

public final class MainActivity extends BaseActivity implements PermissionCallback {
    public static final int INITIAL_STATE = 0;
    public PermissionHelper permissionHelper;
    /**
     * One-shot callback, cleared before it is invoked so a single permission request yields at
     * most one onResult.
     */
    public PermissionCallback permissionResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.pair).setOnClickListener(v -> showNewPairCode());
        findViewById(R.id.start).setOnClickListener(v -> startBridge());
        // STOP goes as a plain start: a foreground start that never reaches startForeground crashes.
        findViewById(R.id.stop).setOnClickListener(v -> startService(bridgeIntent("cz.lorrivio.bridge.STOP")));
        findViewById(R.id.autostart).setOnClickListener(v -> openAutostart());
        // The publisher is static, so service-side status updates reach this activity; onDestroy
        // clears it only if it still belongs to this activity.
        BridgeService.statusPublisher = new StatusPublisher(this);
        BridgeController.publishStatus();
        permissionHelper = new PermissionHelper(this);
        // Passes this activity as the permission callback; the bridge is started right after
        // without waiting for the answer.
        permissionHelper.request(this);
        startBridge();
    }

    @Override
    protected void onDestroy() {
        StatusPublisher publisher = BridgeService.statusPublisher;
        if (publisher != null && publisher.activity == this) {
            BridgeService.statusPublisher = null;
        }
        super.onDestroy();
    }

    /**
     * Explicit intent aimed at BridgeService, carrying only the action.
     */
    public Intent bridgeIntent(String action) {
        return new Intent(this, BridgeService.class).setAction(action);
    }

    public void startBridge() {
        // From API 26 the start goes through the foreground route, which the service satisfies
        // with startForeground in its own startBridge; older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.startForegroundService(this, bridgeIntent("cz.lorrivio.bridge.START"));
        } else {
            startService(bridgeIntent("cz.lorrivio.bridge.START"));
        }
    }

    public void showNewPairCode() {
        String code = BridgeController.newPairCode(this);
        // The expiry comes from pair_code_until in milliseconds and is shown as a short local
        // time; a missing value reads as 0 and formats as the epoch instant.
        String until = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(getSharedPreferences("lorrivio_bridge", MODE_PRIVATE).getLong("pair_code_until", 0L)));
        ((TextView) findViewById(R.id.pair_code)).setText("Kód pro displej: " + code + " (platí do " + until + ")");
    }

    /**
     * The vendor's own autostart screen when one starts, else this app's page in the settings.
     */
    public void openAutostart() {
        List components = VendorAutostart.findAutostartComponents();
        if (components != null) {
            for (Object component : components) {
                // The first vendor component that startIfResolvable reports as started ends the
                // search; if the list is null or none starts, the app settings page opens.
                if (util.ComponentUtils.startIfResolvable(this, new Intent().setComponent((ComponentName) component))) {
                    return;
                }
            }
        }
        VendorAutostart.openAppSettings(this);
    }

    @Override
    public void onResult(Map result) {
        // missing is read without a null check; maps from buildPermissionMap always contain it.
        List missing = (List) result.get("missing");
        if (!missing.isEmpty()) {
            Toast.makeText(this, "Chybí oprávnění: " + TextUtils.join(", ", missing), Toast.LENGTH_LONG).show();
        }
        if (Boolean.TRUE.equals(result.get("blocked"))) {
            // A blocked permission can't be requested again from here, so the user is sent to the
            // app's settings page.
            VendorAutostart.openAppSettings(this);
        }
    }

    public final Map buildPermissionMap(boolean blocked){
        Pair[] entries = new Pair[2];
        // The missing list is recomputed on each call rather than taken from the request's
        // grantResults.
        ArrayList list = ComponentUtils.getMissingPermissions(this);
        entries[0] = new Pair("missing", list);
        entries[1] = new Pair("blocked", Boolean.valueOf(blocked));
        return MapsKt.mapOf(entries);
	}

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean isPermissionBlocked;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request 9001 is handled, and only while a callback is waiting.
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
                        // Each API range has its own rationale helper. Below API 33
                        // POST_NOTIFICATIONS gets no rationale check and counts as having none.
                        int sdk = Build.VERSION.SDK_INT;
                        boolean showRationale;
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
                            // One blocked permission is enough. For example, with missing [A, B],
                            // where A still has a rationale and B does not, the loop stops at B
                            // with blocked true.
                            break;
                        }
                    }
                }

                callback.onResult(buildPermissionMap(isPermissionBlocked));
			}
        }
	}
}
