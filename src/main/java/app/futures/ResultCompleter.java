/*
 * Each completer owns its own SettableFuture, created with it, and forwards set and setException
 * to that future's setResult and setException.
 */
package app.futures;

import app.async.SettableFuture;

/** Completes its future with a task's result or with what the task threw. */
public final class ResultCompleter {
    public final SettableFuture future = new SettableFuture();

    public void set(Object value) {
        future.setResult(value);
    }

    public void setException(Throwable throwable) {
        future.setException(throwable);
    }
}
