/*
 * Keeps the bridge's display links in a shared list and pushes the newest call from the shared
 * WorkerPool to one link at a time. Links join through addLink, and leave through removeLink or
 * when deliverCall finds their send failed.
 */
package channels;

import app.bridge.BridgeLink;
import app.bridge.CallRecord;
import app.bridge.DispatchFunction;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

import workers.WorkerPool;

// Připojené displeje mostu a doručení hovoru každému z nich.
public final class ChannelHub {
    public WorkerPool pool;
    public Function0 clock;
    public DispatchFunction dispatcher;
    public List<BridgeLink> links;

    public void addLink(BridgeLink link) {
        links.add(link);
    }

    public void removeLink(BridgeLink link) {
        links.remove(link);
    }

    /**
     * Sends the newest recorded call to one display: a JSON line over Bluetooth, a box over Wi-Fi.
     * A link that fails to take it is closed and leaves the hub.
     */
    public void deliverCall(BridgeLink link) {
        CallRecord call = pool.newest();
        // The message has three keys: type "call", the record's phone and its callTimeMillis under
        // "at".
        JSONObject msg = new JSONObject(MapsKt.mapOf(new Pair[] {
            new Pair("type", "call"),
            new Pair("phone", call.phone),
            new Pair("at", call.callTimeMillis)
        }));
        // Kind 0 takes the plain JSON line; every other kind value goes through sendBox.
        boolean sent = link.kind == 0 ? link.sendLine(msg) : link.sendBox(msg);
        if (!sent) {
            // The link is closed before it leaves the list, so the hub does not drop a link that
            // is still open.
            link.close();
            removeLink(link);
        }
    }
}
