/*
 * Immutable pairing of a spec id with its progress data, handed to the insertion adapter to be
 * written.
 */
package app.model;

/** The progress of one work spec: a row of the workprogress table. */
public final class WorkProgress {
    public final String workSpecId;
    public final WorkData progress;

    public WorkProgress(String workSpecId, WorkData progress) {
        this.workSpecId = workSpecId;
        this.progress = progress;
    }
}
