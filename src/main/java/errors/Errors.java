/*
 * Turns a failed check into an IllegalArgumentException that carries the message.
 */
package errors;

public abstract class Errors {
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
