/*
 * Passes a task's uncaught exception to the current thread's handler, so the failure is reported
 * on whichever thread was running the task.
 */
package coroutines;

import context.EmptyContext;

/** Handles an exception a task did not catch. */
public final class CoroutineExceptions {
    private CoroutineExceptions() {
    }

    /**
     * The empty context has no handler, so the exception goes to the thread's uncaught-exception
     * handler.
     */
    public static void handleException(EmptyContext context, Throwable exception) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
