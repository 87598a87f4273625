/*
 * Lets Java code read a boxed kotlin.Result by checking for its Failure wrapper.
 */
package results;

import kotlin.Result;

public abstract class ResultUtils {
    /**
     * The exception a Result.Failure holds; null for any other value.
     */
    public static Throwable exceptionOf(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
