package app.context;

import app.bridge.BridgeController;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ContextAction extends Lambda implements Function1 {
    public static final ContextAction INSTANCE = new ContextAction(1);

    public ContextAction(int size) {
        super(size);
    }

    @Override
    public final Object invoke(Object context) {
        // The argument is ignored, so every call returns the same BridgeController.INSTANCE.
        return BridgeController.INSTANCE;
    }
}
