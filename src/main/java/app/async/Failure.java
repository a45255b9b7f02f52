/*
 * Wraps the throwable so get can rethrow it as the cause of an ExecutionException.
 */
package app.async;

/** The value slot's form of a failed future: the exception it failed with. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
