/*
 * Runs tasks one at a time over a dispatcher: execute queues each task and dispatches a worker
 * only when none is running, and that DispatchTask takes further tasks through obtainTask until
 * the queue is empty.
 */
package dispatch;

import app.async.DispatchTask;

import coroutines.TaskDispatcher;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/** Runs the tasks given to it on its dispatcher through one worker at a time (DispatchTask kind 10). */
public final class BoundedDispatcher implements Executor {
    public final TaskDispatcher dispatcher;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean workerRunning;

    public BoundedDispatcher(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void execute(Runnable task) {
        Runnable first;
        synchronized (queue) {
            queue.add(task);
            // The running worker will reach this task through obtainTask, so no second dispatch is
            // made.
            if (workerRunning) {
                return;
            }
            workerRunning = true;
            first = queue.poll();
        }
        dispatcher.dispatch(this, new DispatchTask(10, first, this));
    }

    /** The next queued task, or null when the queue is empty, which ends the worker. */
    public Object obtainTask() {
        synchronized (queue) {
            Runnable next = queue.poll();
            if (next == null) {
                // Cleared under the same lock as the empty poll, so a concurrent execute either
                // has its task taken by this worker or starts a new one.
                workerRunning = false;
            }
            return next;
        }
    }
}
