package app.bridge;

import app.context.function.Task;
import references.MethodReference;

public final class CurrentTimeMillisFunction extends MethodReference implements Task {
    /**
     * Shared stateless instance.
     */
    public static final CurrentTimeMillisFunction INSTANCE = new CurrentTimeMillisFunction(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    public CurrentTimeMillisFunction(int i, Class cls, String str, String str2, int i2) { super(i, cls, str, str2, i2); }

    @Override
    public final Object invoke() { return Long.valueOf(System.currentTimeMillis()); }
}
