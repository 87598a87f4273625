/*
 * Drives the activity, the service and the main looper by hand for a fixed time, so the bridge's
 * real sockets can be used from outside while the screen output is logged.
 */
package cz.lorrivio.lorrivio_bridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app under Robolectric as Android would, outside the default test run:
 * mvn test -Dtest=AppLauncher -Drun.seconds=30
 * Launches MainActivity, builds BridgeService with the intent the screen started, taps the pair
 * button, prints the screen and each change of it while the bridge serves on this machine
 * (TCP 47820, UDP 47821), then stops the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Launching the activity only records the service start it made; that same intent is
        // reused so the service gets the action the screen sent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1, as for a first start.
        ServiceController<BridgeService> bridge = Robolectric.buildService(BridgeService.class, started).create().startCommand(0, 1);
        screen.get().findViewById(R.id.pair).performClick();
        TextView status = screen.get().findViewById(R.id.status);
        TextView pairCode = screen.get().findViewById(R.id.pair_code);
        // The run.seconds property defaults to 30, which puts the end 30000 ms from now.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 30);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // Idling runs the UI updates posted from bridge threads before the text is read.
            shadowOf(Looper.getMainLooper()).idle();
            String text = status.getText() + "\n" + pairCode.getText();
            // Printing only on a change gives one block per screen update instead of one every 200
            // ms.
            if (!text.equals(shown)) {
                System.out.println("--- screen ---\n" + text);
                shown = text;
            }
            Thread.sleep(200);
        }
        // The service is destroyed and the looper idled before printing, so the final stopped
        // status has reached the view.
        bridge.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("--- bridge stopped ---\n" + status.getText());
        screen.destroy();
    }
}
