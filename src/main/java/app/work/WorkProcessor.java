package app.work;

import java.util.HashMap;
import java.util.Map;

/** Keeps the runner of each work spec being processed, by spec id; read and changed under lock. */
public final class WorkProcessor {
    public final Object lock = new Object();
    public final Map<String, WorkRunner> workers = new HashMap<>();

    /** The runner of the spec with this id, or null. */
    public WorkRunner getWorkerWrapper(String workSpecId) {
        return workers.get(workSpecId);
    }
}
