/*
 * Robolectric tests of MainActivity's launch, its permission handling, its buttons and its status
 * display. @Before registers a resolver for the app-details settings intent and launches the
 * activity; @After destroys it. Reading a view through text idles the main looper first, so posted
 * updates are on screen before the assert.
 */
package cz.lorrivio.lorrivio_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import app.bridge.BridgeController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order matches the grant arrays passed to onRequestPermissionsResult, where -1 means
     * denied and 0 granted.
     */
    private static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS"};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.getPackageName()));
        ResolveInfo page = new ResolveInfo();
        page.activityInfo = new ActivityInfo();
        page.activityInfo.packageName = "com.android.settings";
        page.activityInfo.name = "InstalledAppDetails";
        // Without this resolver, resolveActivity returns null and startIfResolvable would refuse
        // to open the settings page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, page);
        // setup runs create, start and resume, just as a real launch would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.destroy();
    }

    private String text(int id) {
        // Idling runs any UiRunnable posted from another thread before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchAsksForPermissionsStartsTheBridgeAndShowsItsStatus() {
        // The launch sends START to the service and requests permissions with code 9001. The
        // service is only recorded, not created, so the screen still shows the stopped text.
        assertEquals("cz.lorrivio.bridge.START", shadowOf(app).getNextStartedService().getAction());
        assertEquals(9001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(text(R.id.status).startsWith("Most je zastavený"));
    }

    @Test
    public void deniedPermissionWithoutRationaleOpensTheSettingsPage() {
        // All four permissions are denied and no rationale was due, so the test expects the
        // activity to send the user to the app details page.
        activity.onRequestPermissionsResult(9001, PERMISSIONS, new int[] {-1, -1, -1, -1});
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());

        List<Map> answers = new ArrayList<>();
        // Setting the callback directly plays the part of PermissionHelper.request leaving a
        // pending callback.
        activity.permissionResult = answers::add;
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(9001, PERMISSIONS, new int[] {0, 0, 0, 0});
        // A second granted result must not answer again, so the callback has to be used once and
        // then cleared.
        activity.onRequestPermissionsResult(9001, PERMISSIONS, new int[] {0, 0, 0, 0});
        assertEquals(1, answers.size());
        assertTrue(((List) answers.get(0).get("missing")).isEmpty());
        // With everything granted, the answer has an empty missing list and blocked set to false.
        assertEquals(false, answers.get(0).get("blocked"));
    }

    @Test
    public void pairButtonShowsTheNewCode() {
        activity.findViewById(R.id.pair).performClick();
        assertTrue(text(R.id.pair_code).contains(BridgeController.getPairCode(activity)));
    }

    @Test
    public void autostartWithoutVendorScreenOpensTheAppSettings() {
        // No vendor autostart screen resolves here, so the click falls back to the app details
        // intent with the data "package:" plus the package name.
        activity.findViewById(R.id.autostart).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("package:" + app.getPackageName()), opened.getData());
    }

    @Test
    public void startAndStopButtonsSendTheirActions() {
        // Clearing the recorded starts drops the launch's START, so the next read sees only what
        // the buttons sent.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.stop).performClick();
        assertEquals("cz.lorrivio.bridge.STOP", shadowOf(app).getNextStartedService().getAction());
        activity.findViewById(R.id.start).performClick();
        assertEquals("cz.lorrivio.bridge.START", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void publishedCallShowsOnTheScreen() throws Exception {
        BridgeService.currentPhone = "+420601234567";
        BridgeService.callTimeMillis = System.currentTimeMillis();
        // publishStatus runs on a separate thread. The join, and then the idle inside text, make
        // sure its posted UI update has run before the check.
        Thread publisher = new Thread(BridgeController::publishStatus);
        publisher.start();
        publisher.join();
        assertTrue(text(R.id.status).contains("+420601234567"));
    }
}
