/*
 * Holds the scheduler that due work is passed to; Scheduler takes any number of specs, so one call
 * can hand over several at once.
 */
package scheduling;

import app.model.WorkSpec;

/** Hands delayed work, once due, to the scheduler that runs work now (DispatchTask kind 2). */
public final class DelayedWorkScheduler {
    public static final String TAG = "DelayedWorkScheduler";

    public final Scheduler scheduler;

    public DelayedWorkScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /** Schedules work specs. */
    public interface Scheduler {
        void schedule(WorkSpec... workSpecs);
    }
}
