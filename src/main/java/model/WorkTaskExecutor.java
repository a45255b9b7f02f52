/*
 * Wraps the background executor in a SerialExecutor beneath the dispatcher, so blocks dispatched
 * here run in order and never two at once.
 */
package model;

import coroutines.TaskDispatcher;

import executor.SerialExecutor;

import java.util.concurrent.Executor;

/** The work library's task executor: background work runs one task at a time through its dispatcher. */
public final class WorkTaskExecutor {
    public final TaskDispatcher dispatcher;

    public WorkTaskExecutor(Executor backgroundExecutor) {
        this.dispatcher = new TaskDispatcher(new SerialExecutor(backgroundExecutor));
    }
}
