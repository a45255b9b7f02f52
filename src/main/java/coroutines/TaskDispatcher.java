/*
 * Forwards every block to the executor it was built with, whatever the context; how and where the
 * block runs is up to that executor, for example one at a time when WorkTaskExecutor wraps a
 * SerialExecutor.
 */
package coroutines;

import java.util.concurrent.Executor;

/** Runs the blocks dispatched to it on its executor; it always asks for a dispatch. */
public class TaskDispatcher {
    private final Executor executor;

    public TaskDispatcher(Executor executor) {
        this.executor = executor;
    }

    /** Whether work running in this context should give the thread back and be dispatched again. */
    public boolean isDispatchNeeded(Object context) {
        return true;
    }

    /** Runs block on the executor; context, what the block runs for, is not needed for that. */
    public void dispatch(Object context, Runnable block) {
        executor.execute(block);
    }
}
