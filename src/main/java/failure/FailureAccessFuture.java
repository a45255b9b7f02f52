package failure;

/**
 * Marks a future whose stored failure can be read without going through get, as DispatchTask kind
 * 0 does for a trusted future.
 */
public interface FailureAccessFuture {
}
