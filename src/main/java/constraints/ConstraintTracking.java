/*
 * Records which listener each tracked spec reports to; jobs add and remove the entries, so
 * tracking lasts exactly as long as its job.
 */
package constraints;

import app.model.WorkSpec;

import coroutines.CoroutineJob;
import coroutines.TaskDispatcher;

import foreground.ForegroundDispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the constraints of work specs: each tracked spec with the listener its constraint changes
 * go to.
 */
public final class ConstraintTracking {
    public final Map<WorkSpec, ForegroundDispatcher> tracked = new ConcurrentHashMap<>();

    /** Starts tracking spec for listener in a job run on dispatcher; cancelling the job stops it. */
    public static CoroutineJob listen(ConstraintTracking tracker, WorkSpec spec, TaskDispatcher dispatcher,
            ForegroundDispatcher listener) {
        // The entry is put only when the dispatcher runs the job and removed only if the job
        // started, so a job cancelled before it runs leaves no entry behind.
        CoroutineJob job = new CoroutineJob(() -> tracker.tracked.put(spec, listener),
                () -> tracker.tracked.remove(spec));
        dispatcher.dispatch(job, job);
        return job;
    }
}
