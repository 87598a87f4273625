/*
 * Immutable pair of a BridgeLink and a time value.
 */
package app.bridge;

public final class TimedItem {
    public final BridgeLink call;
    public final long time;

    public TimedItem(BridgeLink call, long time) {
        this.call = call;
        this.time = time;
    }
}
