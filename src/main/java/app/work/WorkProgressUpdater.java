/*
 * Its only state is the work store that progress is written to, fixed at construction.
 */
package app.work;

import androidx.work.impl.WorkDatabase;

/** Updates a worker's progress in the work store (the state CommandDispatch's default kind reads). */
public final class WorkProgressUpdater {
    public static final String TAG = "WorkProgressUpdater";

    public final WorkDatabase workDatabase;

    public WorkProgressUpdater(WorkDatabase workDatabase) {
        this.workDatabase = workDatabase;
    }
}
