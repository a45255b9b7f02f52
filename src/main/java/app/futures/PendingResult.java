/*
 * Wraps one untyped Future fixed at construction; callers read the outcome through future.get.
 */
package app.futures;

import java.util.concurrent.Future;

/** The future of a piece of work still running; its value says whether the work must be rescheduled. */
public final class PendingResult {
    public final Future future;

    public PendingResult(Future future) {
        this.future = future;
    }
}
