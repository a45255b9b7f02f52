/*
 * WorkProcessor.startWork keys its runner map by this token's spec id.
 */
package app.work;

import app.model.WorkSpec;

/** Names the work spec a start request is for. */
public final class WorkToken {
    public final WorkSpec workSpec;

    public WorkToken(WorkSpec workSpec) {
        this.workSpec = workSpec;
    }
}
