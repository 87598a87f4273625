/*
 * Bounded, synchronized history of calls. queue and recordCall add to it, and newest reads the
 * last entry.
 */
package workers;

import app.bridge.CallRecord;

import java.util.ArrayDeque;

/**
 * The recent calls, newest last. An equal record is kept once, so a call queued by
 * BridgeController and recorded again by the service counts as one.
 */
public final class WorkerPool {
    public final int capacity;
    public final ArrayDeque<CallRecord> calls = new ArrayDeque<>();

    public WorkerPool(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void queue(String phone, long at) {
        CallRecord call = new CallRecord(phone, at);
        // An equal record is removed first, so a repeated call moves to the end instead of
        // appearing twice.
        calls.remove(call);
        calls.addLast(call);
        // At most one entry is evicted per add. With capacity 3, a fourth distinct call drops the
        // oldest.
        if (calls.size() > capacity) {
            calls.removeFirst();
        }
    }

    public void recordCall(String phone, long at) {
        queue(phone, at);
    }

    public synchronized CallRecord newest() {
        // Returns null while no call has been queued.
        return calls.peekLast();
    }
}
