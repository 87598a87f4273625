/*
 * Robolectric tests that send boot, package-replaced and phone-state broadcasts through the
 * application and check which service start, if any, each one produces. Every test begins paired
 * (pair secret stored, BLUETOOTH_CONNECT granted, last call number cleared), and the tests remove
 * one condition at a time, expecting no start.
 */
package cz.lorrivio.lorrivio_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pairedAndAllowed() {
        Displays.prefs().edit().putString("pair_secret", Displays.SECRET).commit();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // The field is static, so without clearing it a number from an earlier test could make the
        // first call here look like a repeat.
        PhoneStateReceiver.lastNumber = null;
    }

    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before the check; getNextStartedService
        // then takes one queued start or returns null, so each call sees only its own broadcast's
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheBridgeOnlyWhenPairedAllowedAndAutostartOn() {
        Intent boot = new Intent("android.intent.action.BOOT_COMPLETED");
        assertEquals("cz.lorrivio.bridge.START", broadcast(boot).getAction());
        assertEquals("cz.lorrivio.bridge.START", broadcast(new Intent("android.intent.action.MY_PACKAGE_REPLACED")).getAction());

        Displays.prefs().edit().putBoolean("autostart", false).commit();
        assertNull(broadcast(boot));
        Displays.prefs().edit().putBoolean("autostart", true).commit();
        shadowOf(app).denyPermissions("android.permission.BLUETOOTH_CONNECT");
        assertNull(broadcast(boot));
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        Displays.prefs().edit().remove("pair_secret").commit();
        assertNull(broadcast(boot));
    }

    private Intent ring(String number) {
        return broadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra("state", "RINGING").putExtra("incoming_number", number));
    }

    @Test
    public void phoneStateReceiverDropsShortRepeatedAndUnpairedCalls() {
        // A five-digit number is expected to start nothing.
        assertNull(ring("12345"));
        Intent call = ring("+420 601 111 222");
        assertEquals("cz.lorrivio.bridge.CALL", call.getAction());
        // Spaces are stripped before forwarding, so "+420 601 111 222" becomes "+420601111222".
        assertEquals("+420601111222", call.getStringExtra("phone"));
        // The same number ringing again is dropped as a repeat.
        assertNull(ring("+420 601 111 222"));
        Displays.prefs().edit().remove("pair_secret").commit();
        // A new number still starts nothing once the pair secret is gone.
        assertNull(ring("+420 602 333 444"));
    }
}
