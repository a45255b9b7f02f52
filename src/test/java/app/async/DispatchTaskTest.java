/*
 * Exercises DispatchTask, whose int kind picks what run does with its two arguments, by pairing
 * each kind with the real object it drives and checking the effect. Each test builds the
 * collaborators, runs the task directly on the test thread and, where the task posts work,
 * advances the Robolectric main looper by hand. Effects are gathered in got, and turns queues
 * posted runnables so that a test decides when each one runs.
 */
package app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

import app.channel.MethodCall;
import app.channel.Result;
import app.concurrency.NativePlayerHandler;
import app.model.WorkId;
import app.model.WorkSpec;
import app.work.WorkManagerHandle;
import app.work.WorkProcessor;
import app.work.WorkRunner;

import callbacks.ValueConsumer;
import coroutines.ResumeTarget;
import coroutines.ResumeValue;
import coroutines.TaskDispatcher;
import dev.nikaj.noxaplayer.MainActivity;
import dispatch.BoundedDispatcher;
import events.ResumeEvent;
import executor.SerialExecutor;
import foreground.ForegroundDispatcher;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import menu.OverflowMenuPresenter;
import menu.OverflowPopup;
import menu.TypefaceTextHelper;
import model.WorkStatusRecord;
import model.WorkTaskExecutor;
import observers.DedupedObserver;
import processing.TypefaceCallback;
import scheduling.DelayedWorkScheduler;
import work.WorkStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    /**
     * Collects every value, event or failure delivered during one test; JUnit makes a fresh
     * instance per test, so it starts empty each time.
     */
    private final List<Object> got = new ArrayList<>();
    /**
     * Receives runnables from the executors under test instead of running them, so each turn runs
     * only when a test polls it.
     */
    private final ArrayDeque<Runnable> turns = new ArrayDeque<>();

    /**
     * Moves the paused main-looper clock forward by ms and runs every task that falls due, which
     * is how the polling test steps time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void kind0HandsTheOutcomeToTheCallbackOnce() {
        ResultCallback callback = new ResultCallback() {
            public void onSuccess(Object value) { got.add(value); }
            public void onFailure(Throwable throwable) { got.add(throwable); }
            public String toString() { return "cb"; }
        };
        Exception boom = new Exception("boom");
        SettableFuture failed = new SettableFuture();
        failed.setException(boom);
        CompletableFuture<Object> cancelled = new CompletableFuture<>();
        cancelled.cancel(false);
        SettableFuture done = new SettableFuture();
        done.setResult("v");
        // Order matters: a settable failure, a library-failed future, a cancelled one and a
        // success, so got must read boom, boom, the cancellation, then v; both failure kinds must
        // hand over boom itself, not a wrapper.
        for (Future<?> future : List.of(failed, CompletableFuture.failedFuture(boom), cancelled, done)) {
            new DispatchTask(0, future, callback).run();
        }
        assertEquals(List.of(boom, boom, got.get(2), "v"), got);
        assertTrue(got.get(2) instanceof CancellationException);
        // toString wraps the callback's own text, here cb.
        assertEquals("DispatchTask{cb}", new DispatchTask(0, done, callback).toString());
    }

    @Test
    public void kind1PollsPositionReportsAStallOnceAndLogsHealthEvery5s() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Events from the activity's event channel land in got as maps, which count later filters
        // by key.
        activity.engine.listen(MainActivity.EVENT_CHANNEL, null, got::add);
        activity.engine.invokeMethod(MainActivity.METHOD_CHANNEL, new MethodCall("initialize", Map.of()), new Result() {
            public void success(Object result) {}
            public void error(String code, String message, Object details) { throw new AssertionError(message); }
            public void notImplemented() {}
        });
        // Runs what initialize posted; three seconds of clock then give three position events, one
        // per second.
        shadowOf(Looper.getMainLooper()).idle();
        idle(3000);
        assertEquals(3, count("type", "position"));

        // A playing video whose rendered-frame count the test sets, over the handler's real player.
        NativePlayerHandler handler = activity.playerHandler;
        ExoPlayer real = handler.player;
        DecoderCounters counters = new DecoderCounters();
        Format video = new Format.Builder().setWidth(640).setHeight(360).build();
        ExoPlayer playing = (ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(),
                new Class<?>[] {ExoPlayer.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "isPlaying" -> true;
                    case "getVideoFormat" -> video;
                    case "getVideoDecoderCounters" -> counters;
                    default -> method.invoke(real, args);
                });
        handler.player = playing;
        // Starting the health clock now means the first health log needs a further five seconds of
        // clock.
        handler.lastHealthLogMs = android.os.SystemClock.elapsedRealtime();
        ShadowLog.clear();
        counters.renderedOutputBufferCount = 5;
        // A second kind-1 poll bound to the proxy player; the counters stay at 5, so no frames
        // appear to advance.
        new DispatchTask(1, handler, playing).run();
        // Two seconds unchanged is not yet a stall; by four seconds one stall is reported, and it
        // is not repeated while the count stays the same.
        idle(2000);
        assertEquals(0, count("code", "VIDEO_FRAMES_STALLED"));
        idle(2000);
        assertEquals(1, count("code", "VIDEO_FRAMES_STALLED"));
        // Moving the count to 6 clears the stall, so after four more unchanged seconds a second
        // one is reported; over these eight seconds the five-second health log fires once and sees
        // rendered=6.
        counters.renderedOutputBufferCount = 6;
        idle(4000);
        assertEquals(2, count("code", "VIDEO_FRAMES_STALLED"));
        List<ShadowLog.LogItem> health = ShadowLog.getLogsForTag("SampleNativePlayer");
        assertEquals(1, health.size());
        assertTrue(health.get(0).msg.contains(" rendered=6 ") && health.get(0).msg.contains("resolution=640x360"));

        // With the real player back, the test expects polling to have stopped: no position event
        // follows in three seconds.
        handler.player = real;
        int positions = count("type", "position");
        idle(3000);
        assertEquals(positions, count("type", "position"));
    }

    private int count(String key, String value) {
        // Counts only events whose value under key equals value; every entry of got is cast to a
        // map.
        return (int) got.stream().filter(event -> value.equals(((Map<?, ?>) event).get(key))).count();
    }

    @Test
    public void kind3ShowsThePopupOnlyWhileTheMenuViewIsAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        View anchor = new View(activity);
        root.addView(anchor);
        OverflowPopup popup = new OverflowPopup(new TextView(activity), anchor);
        // The first menu view is never attached to a window, while the second is the attached
        // anchor; only the latter may show the popup and keep it as overflowPopup, yet both runs
        // clear postedOpenRunnable.
        for (View menuView : List.of(new View(activity), anchor)) {
            OverflowMenuPresenter presenter = new OverflowMenuPresenter(menuView);
            presenter.postedOpenRunnable = new DispatchTask(3, popup, presenter);
            presenter.postedOpenRunnable.run();
            assertNull(presenter.postedOpenRunnable);
            assertEquals(menuView == anchor, popup.isShowing());
            assertEquals(menuView == anchor ? popup : null, presenter.overflowPopup);
        }
    }

    @Test
    public void kind4AppliesAPendingTypefaceAndKind11HandsOneToItsHolder() {
        TypefaceTextHelper helper = new TypefaceTextHelper(new TextView(RuntimeEnvironment.getApplication()));
        WeakReference<TypefaceTextHelper> ref = new WeakReference<>(helper);
        // Without a pending async font the typeface is ignored, so fontTypeface stays null.
        new DispatchTask(4, ref, Typeface.SERIF).run();
        assertNull(helper.fontTypeface);
        helper.asyncFontPending = true;
        // With asyncFontPending set, the typeface reaches the view.
        new DispatchTask(4, ref, Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, helper.view.getTypeface());
        // Once the reference is cleared the task has no helper to reach, so SERIF is dropped and
        // MONOSPACE remains.
        ref.clear();
        new DispatchTask(4, ref, Typeface.SERIF).run();
        assertSame(Typeface.MONOSPACE, helper.fontTypeface);

        new DispatchTask(11, new TypefaceCallback(got::add), Typeface.SERIF).run();
        // A TypefaceCallback without a consumer swallows the typeface, so got holds SERIF once.
        new DispatchTask(11, new TypefaceCallback(null), Typeface.SERIF).run();
        assertEquals(List.of(Typeface.SERIF), got);
    }

    @Test
    public void kinds6And9ResumeAndTheDefaultKindConsumes() {
        ResumeTarget target = new ResumeTarget(got::add);
        ResumeValue value = new ResumeValue();
        ResumeEvent event = new ResumeEvent();
        // Kind 6 resumes the target with the first argument and kind 9 with the second; kind 12
        // falls to the default branch, which feeds the second argument to the consumer.
        new DispatchTask(6, value, target).run();
        new DispatchTask(9, target, event).run();
        new DispatchTask(12, (ValueConsumer) got::add, "x").run();
        assertEquals(List.of(value, event, "x"), got);
    }

    @Test
    public void kind8SchedulesTheNextTaskWhenOneThrows() {
        // execute only queues a turn into turns; a second execute while one is pending adds no
        // turn, hence size 1.
        SerialExecutor serial = new SerialExecutor(turns::add);
        serial.execute(() -> { throw new IllegalStateException(); });
        serial.execute(() -> got.add("second"));
        assertEquals(1, turns.size());
        // The first task's exception escapes its turn, yet the next turn is already queued, so the
        // second task still runs; afterwards nothing is queued and running is false.
        assertThrows(IllegalStateException.class, () -> turns.poll().run());
        turns.poll().run();
        assertEquals(List.of("second"), got);
        assertTrue(turns.isEmpty());
        assertFalse(serial.running.get());
    }

    @Test
    public void kind10RunsSixteenTasksBeforeAskingToYieldAndStopsOnAnEmptyQueue() {
        int[] asks = {0};
        // isDispatchNeeded counts its calls in asks and always answers true.
        BoundedDispatcher bounded = new BoundedDispatcher(new TaskDispatcher(turns::add) {
            @Override
            public boolean isDispatchNeeded(Object context) {
                return ++asks[0] > 0;
            }
        });
        RuntimeException failure = new RuntimeException();
        for (int i = 0; i < 20; i++) {
            int n = i;
            // Task 3 throws, to check that one failure does not end the batch.
            bounded.execute(() -> { got.add(n); if (n == 3) throw failure; });
        }
        List<Throwable> handled = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
        // The failure is expected at the thread's uncaught-exception handler, so the handler is
        // swapped for a recorder and restored in finally.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> handled.add(e));
        try {
            // The first turn runs 16 tasks and then asks once for a new turn; the second turn runs
            // the remaining 4 and, finding the queue empty, asks nothing more, so asks stays 1.
            turns.poll().run();
            assertEquals(16, got.size());
            assertEquals(1, asks[0]);
            turns.poll().run();
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(previous);
        }
        assertEquals(20, got.size());
        assertEquals(1, asks[0]);
        assertTrue(turns.isEmpty());
        assertEquals(List.of(failure), handled);
    }

    @Test
    public void kind2HandsDelayedWorkToTheScheduler() {
        WorkSpec spec = new WorkSpec("w1", 1);
        // The scheduler receives the spec as a one-element array and logs its id.
        new DispatchTask(2, spec, new DelayedWorkScheduler(specs -> got.addAll(List.of(specs)))).run();
        assertEquals(List.of(spec), got);
        assertEquals("Scheduling work w1", ShadowLog.getLogsForTag(DelayedWorkScheduler.TAG).get(0).msg);
    }

    @Test
    public void kind5TracksOnlyASpecWithConstraints() {
        WorkProcessor processor = new WorkProcessor();
        ForegroundDispatcher foreground = new ForegroundDispatcher(new WorkManagerHandle(processor, null),
                new WorkTaskExecutor(Runnable::run));
        WorkSpec plain = new WorkSpec("plain", 2);
        WorkSpec constrained = new WorkSpec("net", 2);
        // Only a spec with constraints set is stored by id, tracked, and registered with the
        // constraints tracker against the dispatcher; the unconstrained one leaves every map
        // empty.
        constrained.constraints = 1;
        processor.workers.put("plain", new WorkRunner(plain));
        processor.workers.put("net", new WorkRunner(constrained));
        new DispatchTask(5, "plain", foreground).run();
        assertTrue(foreground.workSpecsById.isEmpty() && foreground.trackedWorkSpecs.isEmpty());
        new DispatchTask(5, "net", foreground).run();
        assertSame(constrained, foreground.workSpecsById.get(new WorkId("net")));
        assertTrue(foreground.trackedWorkSpecs.containsKey(new WorkId("net")));
        assertSame(foreground, foreground.constraintsTracker.tracked.get(constrained));
    }

    @Test
    public void kind7PublishesOnlyChangedStatuses() {
        DedupedObserver observer = new DedupedObserver(got::add);
        // A null list publishes nothing.
        new DispatchTask(7, null, observer).run();
        // States 1, 1, 2: the repeat is dropped, so only two statuses reach got once the main
        // looper runs the posted deliveries.
        for (int state : new int[] {1, 1, 2}) {
            new DispatchTask(7, List.of(new WorkStatusRecord("w", state)), observer).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(new WorkStatus("w", 1), new WorkStatus("w", 2)), got);
    }
}
