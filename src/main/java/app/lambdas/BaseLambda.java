package app.lambdas;

import app.functions.MainThreadTask;

/** The base of tasks written as lambda classes; TaskRunnable's three-argument form stores a task as one. */
public abstract class BaseLambda implements MainThreadTask {
}
