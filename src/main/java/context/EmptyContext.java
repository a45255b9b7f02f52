/*
 * A singleton; since the constructor is private, compare against INSTANCE by reference.
 */
package context;

/** The context that holds nothing, so it names no exception handler of its own. */
public final class EmptyContext {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }
}
