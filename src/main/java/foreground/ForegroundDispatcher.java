/*
 * Groups the work manager, the task executor and a constraint tracker with two maps keyed by id;
 * the maps are plain HashMaps with no locking of their own, and lock is the monitor kept beside
 * them.
 */
package foreground;

import app.model.WorkId;
import app.model.WorkSpec;
import app.work.WorkManagerHandle;

import constraints.ConstraintTracking;

import coroutines.CoroutineJob;

import java.util.HashMap;
import java.util.Map;

import model.WorkTaskExecutor;

/**
 * Keeps the foreground work specs that have constraints, each with the job tracking them
 * (DispatchTask kind 5).
 */
public final class ForegroundDispatcher {
    public final WorkManagerHandle workManager;
    public final WorkTaskExecutor taskExecutor;
    public final ConstraintTracking constraintsTracker = new ConstraintTracking();
    public final Object lock = new Object();
    public final Map<WorkId, WorkSpec> workSpecsById = new HashMap<>();
    /**
     * Uses the same keys as workSpecsById; cancelling a job removes its spec from the tracker
     * through the stop action set up in ConstraintTracking.listen.
     */
    public final Map<WorkId, CoroutineJob> trackedWorkSpecs = new HashMap<>();

    public ForegroundDispatcher(WorkManagerHandle workManager, WorkTaskExecutor taskExecutor) {
        this.workManager = workManager;
        this.taskExecutor = taskExecutor;
    }
}
