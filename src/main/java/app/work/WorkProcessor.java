/*
 * Tracks which work specs have a runner: startWork adds one under lock unless the spec already has
 * a runner. getWorkerWrapper and removeWorker do not take lock themselves, so callers must hold it
 * around them.
 */
package app.work;

import app.common.StartExtras;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Keeps the runner of each work spec being processed, by spec id; read and changed under lock. */
public final class WorkProcessor {
    public static final String TAG = "WorkProcessor";

    public final Object lock = new Object();
    public final Map<String, WorkRunner> workers = new HashMap<>();
    /** Told, in the order they were added, each time a piece of work has run. */
    public final ArrayList<ExecutionCallback> listeners = new ArrayList<>();

    /** The runner of the spec with this id, or null. */
    public WorkRunner getWorkerWrapper(String workSpecId) {
        return workers.get(workSpecId);
    }

    /** Drops the runner of the spec with this id; the caller holds the lock. */
    public void removeWorker(String workSpecId) {
        workers.remove(workSpecId);
    }

    /** Registers a runner for the token's spec; false, changing nothing, if one is registered already. */
    public boolean startWork(WorkToken token, StartExtras extras) {
        synchronized (lock) {
            // A second start for the same spec id is refused and the existing runner is kept, so
            // the false result tells the caller it was a duplicate.
            if (workers.containsKey(token.workSpec.id)) {
                return false;
            }
            workers.put(token.workSpec.id, new WorkRunner(token.workSpec));
            return true;
        }
    }
}
