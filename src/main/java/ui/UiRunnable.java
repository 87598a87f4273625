/*
 * Turns the bridge status map into the main screen's status text. It touches a view, so it has to
 * run on the UI thread.
 */
package ui;

import android.widget.TextView;

import cz.lorrivio.lorrivio_bridge.MainActivity;
import cz.lorrivio.lorrivio_bridge.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Shows the bridge status map from BridgeController.buildStatus on the screen.
 */
public final class UiRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Map status;

    public UiRunnable(int kind, MainActivity activity, Map status) {
        this.kind = kind;
        this.activity = activity;
        this.status = status;
    }

    @Override
    public void run() {
        // Only Boolean.TRUE counts as running; a missing or null "running" entry shows the stopped
        // text.
        StringBuilder text = new StringBuilder(Boolean.TRUE.equals(status.get("running")) ? "Most běží" : "Most je zastavený");
        Object device = status.get("device");
        // A null device shows "žádný".
        text.append("\nDisplej: ").append(device != null ? device : "žádný");
        Object phone = status.get("last_call");
        // When last_call is present, last_call_at must hold a Long of epoch milliseconds, because
        // it is cast and unboxed for DateFormat.
        if (phone != null) {
            text.append("\nPoslední hovor: ").append(phone).append(", ")
                .append(DateFormat.getDateTimeInstance().format(new Date((Long) status.get("last_call_at"))));
        }
        ((TextView) activity.findViewById(R.id.status)).setText(text);
    }
}
