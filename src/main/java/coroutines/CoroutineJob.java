/*
 * Guards start and stop with the job's monitor, so run and cancel on different threads never
 * interleave; a second run, or a run after cancel, does nothing, and stop runs at most once.
 */
package coroutines;

/**
 * A job that, once run, starts its work and, once cancelled, stops it; a job cancelled first never
 * starts.
 */
public final class CoroutineJob implements Runnable {
    private final Runnable start;
    private final Runnable stop;
    private boolean started;
    private boolean cancelled;

    public CoroutineJob(Runnable start, Runnable stop) {
        this.start = start;
        this.stop = stop;
    }

    @Override
    public synchronized void run() {
        if (!cancelled && !started) {
            started = true;
            start.run();
        }
    }

    public synchronized void cancel() {
        if (!cancelled) {
            cancelled = true;
            if (started) {
                stop.run();
            }
        }
    }
}
