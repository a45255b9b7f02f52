/*
 * Checks SettableFuture's contract: only the first of setResult, setException or cancel takes
 * effect, get returns or rethrows that outcome, and each listener runs exactly once on its own
 * executor, whether it is added before or after completion. RecordingExecutor runs commands on the
 * calling thread, so listener effects are visible immediately.
 */
package app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class SettableFutureTest {
    /** Records what it was given to run, then runs it. */
    static final class RecordingExecutor implements Executor {
        /**
         * Every command handed over, so a test can count listener dispatches.
         */
        final List<Runnable> ran = new ArrayList<>();

        @Override
        public void execute(Runnable command) {
            ran.add(command);
            command.run();
        }
    }

    @Test
    public void firstResultWinsAndListenersRunOnceOnTheirExecutor() throws Exception {
        SettableFuture future = new SettableFuture();
        RecordingExecutor executor = new RecordingExecutor();
        int[] calls = new int[2];
        future.addListener(() -> calls[0]++, executor);
        assertFalse(future.isDone());

        assertTrue(future.setResult("done"));
        // Later completions all return false and leave the stored result unchanged.
        assertFalse(future.setResult("again"));
        assertFalse(future.setException(new RuntimeException()));
        assertFalse(future.cancel(true));

        assertEquals("done", future.get());
        assertEquals(1, calls[0]);
        assertEquals(1, executor.ran.size());
        // A listener added after completion runs at once, once.
        future.addListener(() -> calls[1]++, executor);
        assertEquals(1, calls[1]);
        // The earlier listener is not run again by the later add.
        assertEquals(1, calls[0]);
    }

    @Test
    public void nullResultReadsBackAsNull() throws Exception {
        SettableFuture future = new SettableFuture();
        assertTrue(future.setResult(null));
        assertTrue(future.isDone());
        // null is a real result: get with a timeout returns it instead of waiting.
        assertNull(future.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void exceptionComesBackAsExecutionException() throws Exception {
        SettableFuture future = new SettableFuture();
        IllegalStateException cause = new IllegalStateException("boom");
        assertTrue(future.setException(cause));
        assertFalse(future.setResult("late"));
        try {
            future.get();
            fail();
        } catch (ExecutionException e) {
            // The stored cause comes back through getCause as the same instance.
            assertSame(cause, e.getCause());
        }
    }

    @Test
    public void cancelRunsListenersAndGetThrows() throws Exception {
        SettableFuture future = new SettableFuture();
        RecordingExecutor executor = new RecordingExecutor();
        future.addListener(() -> { }, executor);
        // cancel still dispatches the pending listener, and setResult is refused afterwards.
        assertTrue(future.cancel(false));
        assertTrue(future.isCancelled());
        assertTrue(future.isDone());
        assertFalse(future.setResult("late"));
        assertEquals(1, executor.ran.size());
        try {
            future.get();
            fail();
        } catch (CancellationException expected) {
        }
    }

    @Test
    public void getWaitsForAResultFromAnotherThreadOrTimesOut() throws Exception {
        SettableFuture future = new SettableFuture();
        try {
            // With no result set, a 10 ms wait ends in TimeoutException.
            future.get(10, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException expected) {
        }
        // A result set on another thread must wake the untimed get.
        new Thread(() -> future.setResult(7)).start();
        assertEquals(7, future.get());
    }

    @Test
    public void refusingExecutorDoesNotStopOtherListeners() {
        SettableFuture future = new SettableFuture();
        int[] calls = new int[1];
        // The first executor throws instead of running its command; the second listener must still
        // run, leaving calls at 1.
        future.addListener(() -> calls[0]++, command -> {
            throw new IllegalStateException("refused");
        });
        future.addListener(() -> calls[0]++, Runnable::run);
        future.setResult("x");
        assertEquals(1, calls[0]);
    }
}
