package o1;

/** A work spec: its id and its state b (1 enqueued, 2 running, 3 succeeded, 4 failed, 5 blocked, 6 cancelled). */
public final class o_2 {
    public final String id;
    public final int b;
    /** The constraints the spec requires, one bit each; 0 when it has none. */
    public int constraints;

    public o_2(String id, int b) {
        this.id = id;
        this.b = b;
    }

    public boolean hasConstraints() {
        return constraints != 0;
    }
}
