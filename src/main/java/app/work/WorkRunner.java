/*
 * Ties a runner to one spec for its whole life; the field never changes.
 */
package app.work;

import app.model.WorkSpec;

/** Runs one work spec. */
public final class WorkRunner {
    public final WorkSpec workSpec;

    public WorkRunner(WorkSpec workSpec) {
        this.workSpec = workSpec;
    }
}
