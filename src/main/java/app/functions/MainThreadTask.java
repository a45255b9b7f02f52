/*
 * A single-method task whose invoke returns its result as an Object.
 */
package app.functions;

/** A task that returns a value when invoked (the form of a no-argument Kotlin function). */
public interface MainThreadTask {
    Object invoke();
}
