/*
 * A single Function1 whose kind picks the behaviour. Kind 2 starts a thread named bridge-call that
 * runs the given Function0 through CallbackTask. Every other kind formats a Byte as two lowercase
 * hex digits, which is the per-byte transform PairingSecurity uses when joining byte arrays into
 * strings.
 */
package app.bridge;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import threads.ComponentUtils;

public final class DispatchFunction implements Function1 {
    public final int kind;

    public DispatchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                // bajt jako dvě hex číslice
                Object p0 = (Object) ((Byte) value);
                Object[] args = new Object[]{p0};
                return String.format("%02x", Arrays.copyOf(args, args.length));
            }

            case 1: {
                Object p0 = (Object) ((Byte) value);
                Object[] args = new Object[]{p0};
                return String.format("%02x", Arrays.copyOf(args, args.length));
            }

            case 2: {
                Function0 task = (Function0) value;
                ComponentUtils.startThread("bridge-call", new CallbackTask(0, task));
                return Unit.INSTANCE;
            }
            default: {
                Object p0 = (Object) ((Byte) value);
                Object[] args = new Object[]{p0};
                return String.format("%02x", Arrays.copyOf(args, args.length));
            }
        }
    }
}
