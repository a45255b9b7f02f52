/*
 * A value key over a spec id. equals and hashCode both depend only on workSpecId, so two keys for
 * one id match in hash maps and sets.
 */
package app.model;

/** The key of a work spec: its id; equal ids are equal keys. */
public final class WorkId {
    public final String workSpecId;

    public WorkId(String workSpecId) {
        this.workSpecId = workSpecId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WorkId && ((WorkId) other).workSpecId.equals(workSpecId);
    }

    @Override
    public int hashCode() {
        return workSpecId.hashCode();
    }
}
