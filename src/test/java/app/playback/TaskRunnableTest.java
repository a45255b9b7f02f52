/*
 * Exercises TaskRunnable one kind at a time under Robolectric: each test builds the arguments that
 * kind takes, calls run() once and checks what changed, and the last tests cover PatternQuery,
 * ApiCompat and ResourceIds the same way. Listener interfaces are replaced by proxies from
 * recorder, which append every call to the calls list, so whole call sequences, order included,
 * can be compared as strings. Where a kind may post work, the main looper is idled between asserts
 * to tell what ran inside run() from what was queued. Work kinds are checked through a real
 * WorkProcessor and a WorkDatabase_Impl whose rows are read back with SQL.
 */
package app.playback;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Format;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeyRequestInfo;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.work.impl.WorkDatabase_Impl;

import app.async.SettableFuture;
import app.common.StartExtras;
import app.compat.SurfaceSyncHost;
import app.concurrency.TaskRunner;
import app.futures.PendingResult;
import app.futures.ResultCompleter;
import app.lambdas.BaseLambda;
import app.model.MediaStyle;
import app.model.WorkId;
import app.model.WorkSpec;
import app.roomutil.DbQueries;
import app.text.TextSplitter;
import app.work.ExecutionCallback;
import app.work.WorkManagerHandle;
import app.work.WorkProcessor;
import app.work.WorkRunner;
import app.work.WorkToken;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnableTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 builds a new instance for each test method, so calls starts empty in every test;
     * tests that check two phases clear it in between.
     */
    private final List<String> calls = new ArrayList<>();

    /** A listener of the given interface that records each call as "method args...". */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Every proxy method returns null, so recorder suits only listener methods that return
        // void or an object; a method with a primitive return type would throw
        // NullPointerException when called.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            // Proxy passes null, not an empty array, for a method without parameters, so such a
            // call records just its name, for example onReleased.
            for (Object arg : args == null ? new Object[0] : args) {
                // A Format is recorded by its sample MIME type alone, so the expected strings can
                // name audio/raw instead of relying on Format.toString; any other argument is
                // appended through String.valueOf.
                call.append(' ').append(arg instanceof Format ? ((Format) arg).sampleMimeType : arg);
            }
            calls.add(call.toString());
            return null;
        });
    }

    @Test
    public void kind0JoinsAnAttachedSurfaceToASyncGroupThenRunsTheCallable() {
        BitmapHost host = new BitmapHost(context);
        // Making host an activity's content view attaches it to a window, which the kind-0 path
        // needs; the flag is cleared next so that only an invalidation from run() can set it
        // again.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(host);
        shadowOf(host).clearWasInvalidated();
        SurfaceSyncHost syncHost = new SurfaceSyncHost();
        // The sync group being set and host being invalidated both come from this one run(); the
        // invalidation is the sign that the TaskRunner's work ran.
        new TaskRunnable(syncHost, host.surfaceView, new TaskRunner(3, host), 0).run();
        assertNotNull(syncHost.syncGroup);
        assertTrue(shadowOf(host).wasInvalidated());
    }

    @Test
    public void kind0WithoutARootSurfaceControlDoesNothing() {
        BitmapHost host = new BitmapHost(context);
        SurfaceSyncHost syncHost = new SurfaceSyncHost();
        // Here host was never attached, so run() must leave the sync group null and must not
        // invalidate host.
        new TaskRunnable(syncHost, host.surfaceView, new TaskRunner(3, host), 0).run();
        assertNull(syncHost.syncGroup);
        assertFalse(shadowOf(host).wasInvalidated());
    }

    @Test
    public void kinds1_3_4CallTheListenerAtOnceWithTheDispatchersWindowAndPeriod() {
        Format format = new Format.Builder().setSampleMimeType("audio/raw").build();
        DecoderReuseEvaluation evaluation = new DecoderReuseEvaluation("dec", format, format, DecoderReuseEvaluation.REUSE_RESULT_NO, 1);
        // The dispatcher's handler is on the main looper, yet the call is asserted without idling
        // it, so kind 1 must reach the listener during run().
        new TaskRunnable(new AudioRendererEventListener.EventDispatcher(new Handler(Looper.getMainLooper()), recorder(AudioRendererEventListener.class)), format, evaluation, 1).run();
        assertEquals(asList("onAudioInputFormatChanged audio/raw " + evaluation), calls);

        calls.clear();
        MediaPeriodId period = new MediaPeriodId("p");
        // withParameters fixes window index 2 and this period, which is why every DRM call below
        // is recorded as 2, then the period, then any further arguments.
        DrmSessionEventListener.EventDispatcher drm = new DrmSessionEventListener.EventDispatcher().withParameters(2, period);
        Exception error = new Exception("e");
        KeyRequestInfo info = new KeyRequestInfo.Builder().build();
        new TaskRunnable(drm, recorder(DrmSessionEventListener.class), error, 3).run();
        // Kind 4 yields two calls in a row: onDrmKeysLoaded with only window and period, then the
        // overload that also takes the KeyRequestInfo.
        new TaskRunnable(drm, recorder(DrmSessionEventListener.class), info, 4).run();
        assertEquals(asList("onDrmSessionManagerError 2 " + period + " " + error, "onDrmKeysLoaded 2 " + period, "onDrmKeysLoaded 2 " + period + " " + info), calls);
    }

    private static AudioTrack.Builder trackBuilder() {
        // 1600 bytes holds 100 ms of audio here: 8000 samples per second times 2 bytes per mono
        // 16-bit sample is 16000 bytes per second.
        return new AudioTrack.Builder().setBufferSizeInBytes(1600).setAudioFormat(new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(8000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build());
    }

    @Test
    public void kind2ReleasesTheTrackThenTellsTheListenersOnTheHandler() {
        AudioTrack track = trackBuilder().build();
        ListenerSet<AudioOutput.Listener> listeners = new ListenerSet<>(Looper.getMainLooper());
        listeners.add(recorder(AudioOutput.Listener.class));
        new TaskRunnable(track, new Handler(Looper.getMainLooper()), listeners, 2).run();
        // The track is released during run(), but onReleased is posted to the handler and only
        // recorded once the main looper is idled.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("onReleased"), calls);
    }

    /** Returns its value, or throws it when it is an exception. */
    static final class Task extends BaseLambda {
        final Object value;

        Task(Object value) {
            this.value = value;
        }

        @Override
        public Object invoke() {
            // Only RuntimeException values can be thrown, since invoke() declares no checked
            // exceptions; any other value, a checked exception included, is returned.
            if (value instanceof RuntimeException) {
                throw (RuntimeException) value;
            }
            return value;
        }
    }

    @Test
    public void kinds5And6CompleteWithTheResultOrTheThrowUnlessCancelled() throws Exception {
        RuntimeException thrown = new IllegalStateException("x");
        // Eight runs: kinds 5 and 6, each with a plain value and a thrown one, each with the flag
        // cleared and set; kind 6 is built by the constructor that takes no kind.
        for (int kind : new int[] {5, 6}) {
            for (Object value : new Object[] {"v", thrown}) {
                for (boolean cancelled : new boolean[] {false, true}) {
                    ResultCompleter completer = new ResultCompleter();
                    AtomicBoolean flag = new AtomicBoolean(cancelled);
                    Task task = new Task(value);
                    (kind == 5 ? new TaskRunnable(flag, completer, task, 5) : new TaskRunnable(flag, completer, task)).run();
                    // A set flag counts as cancelled: the future is then left incomplete, neither
                    // failed nor cancelled, since isDone would be true for either.
                    assertEquals(!cancelled, completer.future.isDone());
                    if (!cancelled && value == thrown) {
                        // The very exception thrown by invoke() must come back as the cause of the
                        // ExecutionException from get().
                        assertSame(thrown, assertThrows(ExecutionException.class, completer.future::get).getCause());
                    } else if (!cancelled) {
                        assertEquals("v", completer.future.get());
                    }
                }
            }
        }
    }

    private WorkRunner register(WorkProcessor processor, String id) {
        // Registering is only an entry in processor.workers keyed by id, which is what
        // getWorkerWrapper is expected to return below.
        WorkRunner runner = new WorkRunner(new WorkSpec(id, 2));
        processor.workers.put(id, runner);
        return runner;
    }

    @Test
    public void kind7RemovesItsOwnRunnerAndTellsTheListenersInOrder() {
        WorkProcessor processor = new WorkProcessor();
        for (String name : new String[] {"first", "second"}) {
            // Two callbacks are added in order, each recording its name, the work spec id and the
            // reschedule flag, so the assert also checks that they are told first to last.
            processor.listeners.add((ExecutionCallback) (id, reschedule) -> calls.add(name + " " + id.workSpecId + " " + reschedule));
        }
        SettableFuture done = new SettableFuture();
        // A future that succeeded with false must lead to reschedule false for both callbacks.
        done.setResult(false);
        new TaskRunnable(processor, new PendingResult(done), register(processor, "a"), 7).run();
        assertNull(processor.getWorkerWrapper("a"));
        assertEquals(asList("first a false", "second a false"), calls);

        // A newer runner under the same id stays; a failed future asks for a reschedule.
        WorkRunner old = new WorkRunner(new WorkSpec("b", 2));
        // Only newer sits under b; run() is given old, which was never registered, and the
        // callbacks are still told about b.
        WorkRunner newer = register(processor, "b");
        SettableFuture failed = new SettableFuture();
        failed.setException(new Exception());
        calls.clear();
        new TaskRunnable(processor, new PendingResult(failed), old, 7).run();
        assertSame(newer, processor.getWorkerWrapper("b"));
        assertEquals(asList("first b true", "second b true"), calls);
    }

    @Test
    public void kind8StartsTheTokensWorkOnTheDelegateProcessor() {
        MediaStyle style = new MediaStyle();
        WorkProcessor processor = new WorkProcessor();
        // Kind 8 reaches the processor only through style.delegate; the proof that it ran is a
        // runner appearing under the token's spec id.
        style.delegate = processor;
        new TaskRunnable(style, new WorkToken(new WorkSpec("a", 1)), new StartExtras(), 8).run();
        assertEquals("a", processor.getWorkerWrapper("a").workSpec.id);
    }

    @Test
    public void defaultKindCancelsTheTagsUnfinishedWorkOnly() {
        WorkDatabase_Impl database = new WorkDatabase_Impl(context, null);
        // Six specs s0 to s5 take states 0 to 5 in turn and all carry tag t, so each state meets
        // the cancel once.
        for (int state = 0; state <= 5; state++) {
            database.db.execSQL("INSERT INTO workspec VALUES (?, ?)", new Object[] {"s" + state, state});
            database.db.execSQL("INSERT INTO worktag VALUES ('t', ?)", new Object[] {"s" + state});
        }
        // A spec in state 0 under another tag, u, shows that only work tagged t is touched.
        database.db.execSQL("INSERT INTO workspec VALUES ('other', 0)");
        database.db.execSQL("INSERT INTO worktag VALUES ('u', 'other')");
        // Kind 9 is used as the default kind, given the database, tag t and a WorkManagerHandle
        // over the same database.
        new TaskRunnable(database, "t", new WorkManagerHandle(new WorkProcessor(), database), 9).run();
        List<String> states = new ArrayList<>();
        // Ordering by id fixes the list order, with other sorting before s0.
        try (Cursor cursor = database.db.rawQuery("SELECT id, state FROM workspec ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                states.add(cursor.getString(0) + "=" + cursor.getInt(1));
            }
        }
        // 0 enqueued, 1 running and 4 blocked become 5 cancelled; finished work and other tags stay.
        assertEquals(asList("other=0", "s0=5", "s1=5", "s2=2", "s3=3", "s4=5", "s5=5"), states);
    }

    @Test
    public void patternQueryRunsThroughTheStoreAndSplitsTextOnItsString() {
        WorkDatabase_Impl database = new WorkDatabase_Impl(context, null);
        database.db.execSQL("INSERT INTO worktag VALUES ('t', 'a')");
        // The query runs through DbQueries against the same database, and its first row must hold
        // the single tag inserted above.
        try (Cursor cursor = DbQueries.query(database, new PatternQuery("SELECT tag FROM worktag", true), false)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("t", cursor.getString(0));
        }
        PatternQuery comma = new PatternQuery(", ");
        List<Object> pieces = new ArrayList<>();
        // Split on a comma and space, the text gives an empty piece before the leading separator,
        // then a, an empty piece between the two adjacent separators, then b.
        comma.iterator(new TextSplitter(false), ", a, , b").forEachRemaining(pieces::add);
        // With TextSplitter(true) the same text yields only a and b, so the empty pieces are
        // dropped.
        comma.iterator(new TextSplitter(true), ", a, , b").forEachRemaining(pieces::add);
        assertEquals(asList("", "a", "", "b", "a", "b"), pieces);
    }

    @Test
    public void apiCompatCallsWorkAndTheFontAttrResolves() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        assertEquals("androidx.work.systemjobscheduler", ApiCompat.getWorkJobScheduler(scheduler).getNamespace());
        AudioTrack.Builder builder = trackBuilder();
        ApiCompat.setBuilderContext(builder, context);
        // Setting the builder's context must still give a track in STATE_INITIALIZED, as the plain
        // builder's track was in kind 2 before its release.
        assertEquals(AudioTrack.STATE_INITIALIZED, builder.build().getState());
        // Nothing is asserted for applySurfaceLifecycle; the call only has to not throw on a fresh
        // SurfaceView.
        ApiCompat.applySurfaceLifecycle(new android.view.SurfaceView(context));
        // The first entry of ResourceIds.attributeIds must resolve, through the app's resources,
        // to an attribute named font.
        assertTrue(context.getResources().getResourceName(ResourceIds.attributeIds[0]).endsWith(":attr/font"));
    }
}
