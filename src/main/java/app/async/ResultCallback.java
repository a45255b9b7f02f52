/*
 * Splits a future's outcome into a success path with the value and a failure path with the
 * throwable.
 */
package app.async;

/** Receives a future's outcome: its value or the exception it failed with. */
public interface ResultCallback {
    void onSuccess(Object value);

    void onFailure(Throwable throwable);
}
