/*
 * Marks work cancelled by writing the state column directly in the store, with the id bound as a
 * parameter; if no row has that id, nothing changes.
 */
package app.workutil;

import app.work.WorkManagerHandle;

/** Cancels work in the work manager's store. */
public final class CancelWork {
    private CancelWork() {
    }

    /** Sets the state of the spec with this id to cancelled (5). */
    public static void cancel(WorkManagerHandle workManager, String workSpecId) {
        workManager.database.db.execSQL("UPDATE workspec SET state = 5 WHERE id = ?", new Object[] {workSpecId});
    }
}
