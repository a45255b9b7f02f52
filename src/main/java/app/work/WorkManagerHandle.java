package app.work;

/** The work manager: the processor that runs its work. */
public final class WorkManagerHandle {
    public final WorkProcessor processor;

    public WorkManagerHandle(WorkProcessor processor) {
        this.processor = processor;
    }
}
