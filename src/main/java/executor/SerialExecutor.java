/*
 * Keeps at most one task on the wrapped executor: execute queues the task and starts scheduling
 * when idle, and each DispatchTask wrapper calls scheduleNext when its task ends, chaining through
 * the rest.
 */
package executor;

import app.async.DispatchTask;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the tasks given to it one after another on its executor: queue holds the tasks not yet
 * started, running is set while one of them is active.
 */
public final class SerialExecutor implements Executor {
    public final Object lock = new Object();
    public final Executor executor;
    public final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    public final AtomicBoolean running = new AtomicBoolean();

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        synchronized (lock) {
            queue.add(task);
            if (!running.get()) {
                scheduleNext();
            }
        }
    }

    /**
     * Hands the next queued task to the executor; DispatchTask kind 8 calls this, under lock,
     * when its task ends.
     */
    public void scheduleNext() {
        Runnable next = queue.poll();
        // running is false only when the queue was empty, so the next execute restarts the chain;
        // a task added while another runs waits for that task's scheduleNext.
        running.set(next != null);
        if (next != null) {
            executor.execute(new DispatchTask(8, this, next));
        }
    }
}
