/*
 * A static helper that builds a spec's equality key from its id alone.
 */
package app.model;

/** Work spec helpers. */
public final class WorkSpecs {
    private WorkSpecs() {
    }

    /** The key of a work spec. */
    public static WorkId workId(WorkSpec spec) {
        return new WorkId(spec.id);
    }
}
