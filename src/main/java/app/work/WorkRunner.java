package app.work;

import o1.o_2;

/** Runs one work spec. */
public final class WorkRunner {
    public final o_2 workSpec;

    public WorkRunner(o_2 workSpec) {
        this.workSpec = workSpec;
    }
}
