/*
 * Bundles the work processor and the store, so helpers such as CancelWork take one argument and
 * reach the database through it.
 */
package app.work;

import androidx.work.impl.WorkDatabase;

/** The work manager: the processor that runs its work and the store that keeps it. */
public final class WorkManagerHandle {
    public final WorkProcessor processor;
    public final WorkDatabase database;

    public WorkManagerHandle(WorkProcessor processor, WorkDatabase database) {
        this.processor = processor;
        this.database = database;
    }
}
