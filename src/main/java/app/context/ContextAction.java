package app.context;

import app.base.BaseFunction;
import app.context.function.UnaryFunction;
import app.store.PairingStore;

public final class ContextAction extends BaseFunction implements UnaryFunction {
    public static final ContextAction INSTANCE = new ContextAction(1);

    public ContextAction(int size) {
        super(size);
    }

    @Override
    public final Object invoke(Object context) {
        // The argument is ignored, so every call returns the same PairingStore.DEFAULT.
        return PairingStore.DEFAULT;
    }
}
