/*
 * Function1 callback that gets the status map from BridgeController.publishStatus and posts it to
 * MainActivity on the UI thread, returning Unit.
 */
package app.bridge;

import cz.lorrivio.lorrivio_bridge.MainActivity;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ui.UiRunnable;

// Předává stav mostu do MainActivity na UI vlákně.
public final class StatusPublisher implements Function1 {
    public final MainActivity activity;

    public StatusPublisher(MainActivity activity) {
        this.activity = activity;
    }

    @Override public Object invoke(Object p1) {
        Map status = (Map) p1;
        activity.runOnUiThread(new UiRunnable(1, activity, status));
        return Unit.INSTANCE;
    }
}
