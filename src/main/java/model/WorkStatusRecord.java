/*
 * Carries a row's id and raw state and converts them into a WorkStatus with the same id and state.
 */
package model;

import work.WorkStatus;

/** A work status row as a query returns it. */
public final class WorkStatusRecord {
    public final String id;
    public final int state;

    public WorkStatusRecord(String id, int state) {
        this.id = id;
        this.state = state;
    }

    public WorkStatus toWorkStatus() {
        return new WorkStatus(id, state);
    }
}
