/*
 * Implements a listenable future over one volatile slot that changes once, from null to its final
 * form. A writer claims the slot through ATOMIC_HELPER's compare-and-set; if it wins, it calls
 * complete. complete holds the future's monitor while it wakes the threads blocked in get and
 * takes the listeners queued so far, then runs them outside the lock. addListener checks the slot
 * under the same monitor, so every listener is either drained by complete or run at once, never
 * both. doneValue turns the slot's form back into a value or an exception for get.
 */
package app.async;

import failure.FailureAccessFuture;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.logging.Level;

/**
 * A future with one value slot: null while pending, then the value (NULL_VALUE for null), a
 * Failure or a Cancellation. The first write wins; complete then wakes the waiters and runs each
 * listener once on its executor.
 */
public abstract class BaseFuture implements ListenableFuture, FailureAccessFuture {
    /**
     * A sentinel that stores a null result without it looking like the pending null.
     */
    static final Object NULL_VALUE = new Object();
    static final AtomicHelper ATOMIC_HELPER = new AtomicHelper();
    static final LazyLogger log = new LazyLogger();

    volatile Object value;

    /* Listener and executor pairs not yet run; guarded by this. */
    private final ArrayList<Object[]> listeners = new ArrayList<>();

    /** Compare-and-set on the value slot. */
    static final class AtomicHelper {
        private static final AtomicReferenceFieldUpdater<BaseFuture, Object> VALUE =
                AtomicReferenceFieldUpdater.newUpdater(BaseFuture.class, Object.class, "value");

        /**
         * Returns true only for the first writer; a later set or cancel sees false and leaves the
         * slot as it is.
         */
        boolean casValue(BaseFuture future, Object expect, Object update) {
            return VALUE.compareAndSet(future, expect, update);
        }
    }

    static void complete(BaseFuture future) {
        ArrayList<Object[]> pending;
        // notifyAll needs the monitor held. Copying and then clearing the list under that monitor
        // hands each queued listener to exactly one drain.
        synchronized (future) {
            future.notifyAll();
            pending = new ArrayList<>(future.listeners);
            future.listeners.clear();
        }
        for (Object[] listener : pending) {
            execute((Runnable) listener[0], (Executor) listener[1]);
        }
    }

    private static void execute(Runnable listener, Executor executor) {
        // A refusing executor is logged at SEVERE and the loop in complete goes on to the next
        // listener.
        try {
            executor.execute(listener);
        } catch (RuntimeException e) {
            // A listener's executor that refuses it must not stop the others.
            log.getLogger().log(Level.SEVERE,
                    "Listener " + listener + " failed on executor " + executor, e);
        }
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        synchronized (this) {
            if (value == null) {
                listeners.add(new Object[]{listener, executor});
                return;
            }
        }
        // Runs outside the lock when the future is already done, so an executor that runs the
        // listener inline does not hold this future's monitor.
        execute(listener, executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // mayInterruptIfRunning is not read. Cancelling succeeds only while the slot is still
        // null.
        if (ATOMIC_HELPER.casValue(this, null, new Cancellation())) {
            complete(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        return value instanceof Cancellation;
    }

    @Override
    public boolean isDone() {
        return value != null;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        synchronized (this) {
            // The loop guards against spurious wakeups; complete's notifyAll ends the wait once
            // the slot is set.
            while (value == null) {
                wait();
            }
        }
        return doneValue(value);
    }

    @Override
    public Object get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // One fixed deadline keeps wakeups from restarting the full timeout. For example, a 100 ms
        // timeout woken after 30 ms waits only the remaining 70 ms.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            while (value == null) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException("Waited " + timeout + " " + unit + " for " + this);
                }
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        }
        return doneValue(value);
    }

    private static Object doneValue(Object value) throws ExecutionException {
        if (value instanceof Cancellation) {
            throw new CancellationException("Task was cancelled.");
        }
        if (value instanceof Failure) {
            throw new ExecutionException(((Failure) value).exception);
        }
        return value == NULL_VALUE ? null : value;
    }
}
