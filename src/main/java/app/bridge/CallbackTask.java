/*
 * Runs a deferred action chosen by kind. Kind 0 invokes the wrapped Function0, and any other kind
 * hands the hub's latest call to every link currently in the hub. Both paths return Unit, so the
 * object fits wherever a Kotlin no-argument function is expected.
 */
package app.bridge;

import channels.ChannelHub;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CallbackTask implements Function0 {
    public final int kind;
    public final Object target;

    public CallbackTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                Function0 task = (Function0) this.target;
                task.invoke();
                return Unit.INSTANCE;
            }

            default: {
                // Pošle poslední hovor všem připojením v hubu.
                ChannelHub hub = (ChannelHub) this.target;
                // Iterating a CopyOnWriteArrayList walks a snapshot, so sessions that add or
                // remove links during delivery do not disturb this loop.
                for (BridgeLink channel : (CopyOnWriteArrayList<BridgeLink>) hub.links) {
                    hub.deliverCall(channel);
                }

                return Unit.INSTANCE;
            }
        }
    }
}
