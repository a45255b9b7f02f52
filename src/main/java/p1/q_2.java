package p1;

import androidx.work.impl.WorkDatabase;

/** Updates a worker's progress in the work store (the state CommandDispatch's default kind reads). */
public final class q_2 {
    public static final String c = "WorkProgressUpdater";

    public final WorkDatabase a;

    public q_2(WorkDatabase a) {
        this.a = a;
    }
}
