package app.context.function;

import app.async.AsyncCallback;
import app.marker.FunctionMarker;

public interface ContextFunction extends FunctionMarker {
    /**
     * Callers pass the AsyncCallback continuation last, after the context and event.
     */
    Object invoke(Object context, Object event, AsyncCallback continuation);
}
