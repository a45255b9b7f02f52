/*
 * Holds a spec's id and 1-based state, both fixed at construction, plus a mutable constraint bit
 * set that hasConstraints tests for any set bit.
 */
package app.model;

/** A work spec: its id and its state (1 enqueued, 2 running, 3 succeeded, 4 failed, 5 blocked, 6 cancelled). */
public final class WorkSpec {
    public final String id;
    public final int state;
    /** The constraints the spec requires, one bit each; 0 when it has none. */
    public int constraints;

    public WorkSpec(String id, int state) {
        this.id = id;
        this.state = state;
    }

    public boolean hasConstraints() {
        return constraints != 0;
    }
}
