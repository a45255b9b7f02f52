/*
 * Completes only once, by compare-and-set of the value field from null; setResult stores a null
 * result as NULL_VALUE and setException wraps the throwable in a Failure.
 */
package app.async;

/**
 * A future whose value or failure is set directly.
 */
public final class SettableFuture extends BaseFuture implements TrustedFuture {

    @Override
    public final boolean isCancelled() {
        // Cancellation is read only from the stored value being a Cancellation marker.
        return value instanceof Cancellation;
    }

    public final boolean setResult(Object value) {
        Object valueToSet = value == null ? BaseFuture.NULL_VALUE : value;
        // Fails and returns false when any value is already set; only the winning call runs
        // completion.
        if (BaseFuture.ATOMIC_HELPER.casValue(this, null, valueToSet)) {
            BaseFuture.complete(this);
            return true;
        }
        return false;
    }

    public final boolean setException(Throwable throwable) {
        Object valueToSet = new Failure(throwable);
        if (BaseFuture.ATOMIC_HELPER.casValue(this, null, valueToSet)) {
            complete(this);
            return true;
        }
        return false;
    }
}
