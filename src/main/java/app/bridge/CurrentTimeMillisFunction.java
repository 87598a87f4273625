/*
 * Kotlin function reference to System.currentTimeMillis for use where a Function0 is expected;
 * invoke returns the current time boxed as a Long.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class CurrentTimeMillisFunction extends FunctionReferenceImpl implements Function0 {
    public static final CurrentTimeMillisFunction INSTANCE = new CurrentTimeMillisFunction(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    public CurrentTimeMillisFunction(int i, Class cls, String str, String str2, int i2) { super(i, cls, str, str2, i2); }

    @Override
    public final Object invoke() { return Long.valueOf(System.currentTimeMillis()); }
}
