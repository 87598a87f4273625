package app.context.function;

import kotlin.Function;
import kotlin.coroutines.Continuation;

public interface ContextFunction extends Function {
    /**
     * Callers pass the continuation last, after the context and event.
     */
    Object invoke(Object context, Object event, Continuation continuation);
}
