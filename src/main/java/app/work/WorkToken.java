package app.work;

import o1.o_2;

/** Names the work spec a start request is for. */
public final class WorkToken {
    public final o_2 workSpec;

    public WorkToken(o_2 workSpec) {
        this.workSpec = workSpec;
    }
}
