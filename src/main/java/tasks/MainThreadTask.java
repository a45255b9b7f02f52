package tasks;

/** A task posted to run on the main thread (TaskRunner type 0). */
public interface MainThreadTask {
    /** Does the task's work. */
    void execute();
}
