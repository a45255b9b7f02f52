/*
 * WorkProcessor's listeners list holds instances of this type.
 */
package app.work;

import app.model.WorkId;

/** Told when a piece of work has run, and whether it must be rescheduled. */
public interface ExecutionCallback {
    void onExecuted(WorkId id, boolean needsReschedule);
}
