package app.async;

/**
 * Marks a future whose value slot only this package writes, so a Failure found there can be
 * handed on directly.
 */
public interface TrustedFuture {
}
