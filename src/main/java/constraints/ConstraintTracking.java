package constraints;

import coroutines.CoroutineJob;
import coroutines.TaskDispatcher;

import foreground.ForegroundDispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import o1.o_2;

/**
 * Tracks the constraints of work specs: each tracked spec with the listener its constraint changes
 * go to.
 */
public final class ConstraintTracking {
    public final Map<o_2, ForegroundDispatcher> tracked = new ConcurrentHashMap<>();

    /** Starts tracking spec for listener in a job run on dispatcher; cancelling the job stops it. */
    public static CoroutineJob listen(ConstraintTracking tracker, o_2 spec, TaskDispatcher dispatcher,
            ForegroundDispatcher listener) {
        CoroutineJob job = new CoroutineJob(() -> tracker.tracked.put(spec, listener),
                () -> tracker.tracked.remove(spec));
        dispatcher.dispatch(job, job);
        return job;
    }
}
