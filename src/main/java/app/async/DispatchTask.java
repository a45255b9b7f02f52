/*
 * Bundles an integer kind with two untyped slots, payload and target, so that one Runnable class
 * can carry many different posted actions. run switches on kind and casts the slots to the types
 * that branch expects, so a task built with the wrong pair throws ClassCastException when it runs.
 * The branches deliver a completed future to a callback, poll a player for frame progress and
 * health, show an overflow popup, deduplicate a work status, track constrained work, schedule
 * delayed work, deliver typefaces, resume targets, and drain queued runnables in bounded batches.
 * Kinds 1 and 10 repost the same instance, and kind 10 rewrites payload between runs.
 */
package app.async;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

import app.concurrency.NativePlayerHandler;

import callbacks.ValueConsumer;

import com.google.common.util.concurrent.Futures;

import constraints.ConstraintTracking;

import context.EmptyContext;

import coroutines.CoroutineExceptions;
import coroutines.CoroutineJob;
import coroutines.ResumeTarget;
import coroutines.ResumeValue;
import coroutines.TaskDispatcher;

import dispatch.BoundedDispatcher;

import events.ResumeEvent;

import executor.SerialExecutor;

import failure.FailureAccessFuture;

import fonts.ResourceHolder;

import foreground.ForegroundDispatcher;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import menu.OverflowMenuPresenter;
import menu.OverflowPopup;
import menu.TypefaceTextHelper;

import app.model.WorkSpec;
import app.model.WorkSpecs;

import model.ValueHolder;
import model.WorkStatusRecord;

import observers.DedupedObserver;

import processing.TypefaceCallback;
import app.work.WorkProcessor;
import app.work.WorkRunner;

import scheduling.DelayedWorkScheduler;

import text.DescriptionBuilder;

import kotlin.Pair;

import app.logging.Logger;
import work.WorkStatus;

/**
 * Runnable that performs one of several tasks, selected by {@code kind}.
 */
public final class DispatchTask implements Runnable {

    /**
     * Selects the branch in run; a value with no case of its own falls to the default branch,
     * which treats payload as a ValueConsumer.
     */
    public final int kind;
    /**
     * Not final because kind 10 replaces it with each task taken from the bounded dispatcher's
     * queue before running that task.
     */
    public Object payload; /* data / runnable / future */
    public final Object target; /* receiver or target ref */

    /**
     * Argument order here is kind, payload, target; the four-argument constructor below takes
     * target first.
     */
    public DispatchTask(int kind, Object payload, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /* kind 8: run the task, then let the serial executor schedule the next one */
    private void runAndRelease() {
        // The finally block makes the serial executor advance even when the task throws, so one
        // failing task does not stall the queue behind it.
        try {
            ((Runnable) target).run();
        } finally {
            // scheduleNext runs while holding the executor's own lock, so it cannot interleave
            // with other code that holds that lock.
            synchronized (((SerialExecutor) payload).lock) {
                ((SerialExecutor) payload).scheduleNext();
            }
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            // Failures are read from the stored Failure when possible, so the callback gets the
            // original exception without going through getDone.
            case 0: { /* Deliver a future's outcome to its callback */
                ResultCallback callback = (ResultCallback) target;
                Future<?> future = (Future<?>) payload;
                {
                    // Stays null unless a stored Failure is found, which sends control on to
                    // getDone.
                    Throwable throwable = null;
                    if (future instanceof FailureAccessFuture) {
                        BaseFuture setFuture = (BaseFuture) (FailureAccessFuture) future;
                        if (setFuture instanceof TrustedFuture) {
                            Object obj = setFuture.value;
                            // A stored Failure yields its exception; a normal value or a
                            // cancellation leaves throwable null.
                            if (obj instanceof Failure) {
                                throwable = ((Failure) obj).exception;
                            }
                        }
                    }
                    if (throwable != null) {
                        // Delivered directly, so the exception is not wrapped in an
                        // ExecutionException.
                        callback.onFailure(throwable);
                        break;
                    }
                }

                Object value;
                try {
                    // getDone does not wait: it expects the future to be done already. An
                    // ExecutionException is unwrapped to its cause, and anything else thrown, such
                    // as a CancellationException from a cancelled future, is passed on as is.
                    value = Futures.getDone(future);
                } catch (ExecutionException e) {
                    callback.onFailure(e.getCause());
                    break;
                } catch (Throwable e) {
                    callback.onFailure(e);
                    break;
                }
                // Reached only when getDone returned normally, so the callback receives exactly
                // one of onSuccess or onFailure.
                callback.onSuccess(value);
                break;
            }
            case 1: { /* Playback health poll */
                NativePlayerHandler handler = (NativePlayerHandler) payload;
                // Read both for the health log and for the position event below.
                AtomicLong bytesLoaded = handler.bytesLoaded;
                ExoPlayer expectedPlayer = (ExoPlayer) target;
                // The poll stops once the handler's player is no longer the one this task was
                // created for; the task is then not reposted, which ends the loop for the old
                // player.
                if (handler.player == expectedPlayer) {
                    // elapsedRealtime is monotonic, so the gaps measured below are unaffected by
                    // wall-clock changes.
                    long now = SystemClock.elapsedRealtime();
                    long currentFrames = 0;

                    /* Rendered frame count */
                    DecoderCounters vdc;
                    {
                        ExoPlayer player = handler.player;
                        // With no player or no video decoder counters, the frame count is taken as
                        // 0.
                        if (player != null && (vdc = player.getVideoDecoderCounters()) != null) {
                            // ensureUpdated makes the counters' latest values visible to this
                            // thread before renderedOutputBufferCount is read.
                            vdc.ensureUpdated();
                            currentFrames = vdc.renderedOutputBufferCount;
                        } else {
                            currentFrames = 0;
                        }
                    }
                    // A change in the rendered-frame count marks progress, stamps the time and rearms
                    // the stall report.
                    if (currentFrames != handler.lastRenderedFrames) {
                        /* New frames appeared */
                        handler.lastRenderedFrames = currentFrames;
                        handler.lastFrameProgressMs = now;
                        handler.stallReported = false;
                    } else if (!handler.isRadio
                            && expectedPlayer.isPlaying()
                            && expectedPlayer.getVideoFormat() != null
                            && handler.lastFrameProgressMs > 0
                            && (now - handler.lastFrameProgressMs >= 3000)
                            && !handler.stallReported) {
                        /* Report once when frames stop advancing for 3 s during playback */
                        handler.stallReported = true;
                        // Requires lastFrameProgressMs > 0, so frames must have advanced at least
                        // once. Example: last advance at 10000 ms and now 13000 ms gives 3000,
                        // which is reported once until frames move again.
                        handler.logError("renderer", "VIDEO_FRAMES_STALLED", false, null, null);
                        // stalledForMs is computed from the same now, so it equals the gap that
                        // triggered the report and is at least 3000.
                        handler.sendEvent(handler.buildEvent("error",
                                new Pair("category", "renderer"),
                                new Pair("code", "VIDEO_FRAMES_STALLED"),
                                new Pair("message", "Video renderer stopped producing frames"),
                                new Pair("fatal", false),
                                new Pair("recoverable", true),
                                new Pair("stalledForMs",
                                        now - handler.lastFrameProgressMs)), true);
                    }

                    /* Health log */
                    if (now - handler.lastHealthLogMs >= 5000) {
                        // The health line is written at most once per 5000 ms; with the poll
                        // reposting every 1000 ms, only some polls log.
                        long lastByte = handler.lastNetworkTimeMs.get();
                        // The time since the last network activity, or none while
                        // lastNetworkTimeMs is still 0 or less.
                        String dataAgeMs = lastByte > 0L
                                ? String.valueOf(now - lastByte)
                                : "none";
                        Format video = expectedPlayer.getVideoFormat();
                        Format audio = expectedPlayer.getAudioFormat();
                        // Gives width x height, for example 1920x1080, only when both dimensions
                        // are set; otherwise unknown.
                        String resolution = video != null && video.width != Format.NO_VALUE
                                && video.height != Format.NO_VALUE
                                ? video.width + "x" + video.height : "unknown";
                        // decoderResets does not count the first decoder initialization and is
                        // clamped at 0, so 3 initializations report 2 and 0 initializations report
                        // 0.
                        Log.d("SampleNativePlayer",
                                "health gen=" + handler.generation
                                + " state=" + NativePlayerHandler.playbackStateName(expectedPlayer.getPlaybackState())
                                + " playing=" + expectedPlayer.isPlaying()
                                + " buffering=" + (expectedPlayer.getPlaybackState() == Player.STATE_BUFFERING)
                                + " posMs=" + expectedPlayer.getCurrentPosition()
                                + " bufferMs=" + expectedPlayer.getTotalBufferedDuration()
                                + " bytes=" + bytesLoaded.get()
                                + " dataAgeMs=" + dataAgeMs
                                + " rendered=" + currentFrames
                                + " dropped=" + handler.getDroppedFrames()
                                + " audioUnderruns=" + handler.audioUnderruns
                                + " decoderResets=" + Math.max(0L, handler.decoderInitializations - 1)
                                + " videoDecoder=" + NativePlayerHandler.sanitizeForLog(handler.videoDecoderName)
                                + " audioDecoder=" + NativePlayerHandler.sanitizeForLog(handler.audioDecoderName)
                                + " videoMime=" + NativePlayerHandler.sanitizeForLog(video != null ? video.sampleMimeType : null)
                                + " resolution=" + resolution
                                + " audioMime=" + NativePlayerHandler.sanitizeForLog(audio != null ? audio.sampleMimeType : null)
                                + " surface=SurfaceView"
                                + " visible=" + (handler.videoView.getVisibility() == View.VISIBLE)
                                + " frameRateStrategy=off");
                        // Stamped after logging, so the next health line is due 5000 ms from now.
                        handler.lastHealthLogMs = now;
                    }

                    /* Position update event + reschedule */
                    long duration = expectedPlayer.getDuration();
                    // C.TIME_UNSET means the duration is not yet known, so it is sent as null
                    // instead of the sentinel.
                    Long durationMs = duration == C.TIME_UNSET ? null : duration;
                    boolean isPlaying = expectedPlayer.isPlaying();
                    boolean isBuffering = expectedPlayer.getPlaybackState() == Player.STATE_BUFFERING;
                    // Each state flag is sent under two keys with the same value, such as
                    // isPlaying and playing.
                    handler.sendEvent(handler.buildEvent("position",
                            new Pair("state", NativePlayerHandler.playbackStateName(
                                    expectedPlayer.getPlaybackState())),
                            new Pair("isPlaying", isPlaying),
                            new Pair("playing", isPlaying),
                            new Pair("isBuffering", isBuffering),
                            new Pair("buffering", isBuffering),
                            new Pair("playWhenReady", expectedPlayer.getPlayWhenReady()),
                            new Pair("positionMs", expectedPlayer.getCurrentPosition()),
                            new Pair("durationMs", durationMs),
                            new Pair("bufferedPositionMs", expectedPlayer.getBufferedPosition()),
                            new Pair("bufferedDurationMs", expectedPlayer.getTotalBufferedDuration()),
                            new Pair("bytesLoaded", bytesLoaded.get()),
                            new Pair("renderedFrames", currentFrames),
                            new Pair("droppedFrames", handler.getDroppedFrames()),
                            new Pair("audioUnderruns", handler.audioUnderruns),
                            new Pair("decoderResets",
                                    Math.max(0L, handler.decoderInitializations - 1))), false);
                    // Reposts this same instance after 1000 ms, which keeps the poll running until
                    // the player check above fails.
                    handler.mainHandler.postDelayed(this, 1000);
                }
                break;
            }
            case 3: { /* Show the overflow popup if its view is attached */
                OverflowPopup popup = (OverflowPopup) payload;
                OverflowMenuPresenter presenter = (OverflowMenuPresenter) target;
                View view = presenter.menuView;
                // The popup is shown only while the presenter's menu view is attached to a window,
                // as shown by a non-null window token.
                if (view != null && view.getWindowToken() != null) {
                    if (!popup.isShowing()) {
                        // A popup with no anchor view is neither shown nor recorded.
                        if (popup.anchorView != null) {
                            popup.showPopup(0, 0, false, false);
                            presenter.overflowPopup = popup;
                        }
                    } else {
                        // A popup that is already showing is only recorded as the presenter's
                        // current popup.
                        presenter.overflowPopup = popup;
                    }
                }
                // Cleared on every path, so the presenter has no pending open request once this
                // task has run, even if nothing was shown.
                presenter.postedOpenRunnable = null;
                break;
            }
            case 7: { /* Publish the first item's status when it changes */
                // The check and update of currentValue happen under the observer's lock, so two
                // deliveries cannot both publish the same change.
                synchronized (((DedupedObserver) target).lock) {
                    List<?> items = (List<?>) payload;
                    WorkStatus status;
                    // Only the first record counts; a null or empty list gives a null status.
                    if (items != null && items.size() > 0) {
                        status = ((WorkStatusRecord) items.get(0)).toWorkStatus();
                    } else {
                        status = null;
                    }
                    DedupedObserver holder;
                    // The first non-null status is always stored and posted.
                    if ((holder = (DedupedObserver) target).currentValue == null
                            && status != null) {
                        holder.currentValue = status;
                        holder.output.postValue(status);
                    } else {
                        // Otherwise nothing is posted while there is no current value yet, so
                        // leading nulls are dropped, or when the status equals the current one;
                        // any change is stored and posted, including a change to null. Example:
                        // current A and new A posts nothing, while current A and new null posts
                        // null.
                        if (holder.currentValue == null
                                || holder.currentValue.equals(status)) {
                            // Leaving the switch here also releases the observer's lock.
                            break;
                        }
                        holder = (DedupedObserver) target;
                        holder.currentValue = status;
                        holder.output.postValue(status);
                    }
                }
                break;
            }
            case 5: { /* Track a work spec that has constraints */
                // The worker lookup holds the processor's lock and the map updates hold the
                // dispatcher's own lock, one after the other rather than nested.
                WorkProcessor processor = ((ForegroundDispatcher) target).workManager.processor;
                WorkSpec workSpec;
                synchronized (processor.lock) {
                    WorkRunner workRunner = processor.getWorkerWrapper((String) payload);
                    workSpec = workRunner != null ? workRunner.workSpec : null;
                }
                // Work whose runner is no longer found, or which has no constraints, is not
                // tracked.
                if (workSpec != null && workSpec.hasConstraints()) {
                    synchronized (((ForegroundDispatcher) target).lock) {
                        Map workSpecsById = ((ForegroundDispatcher) target).workSpecsById;
                        Object workKey = WorkSpecs.workId(workSpec);
                        workSpecsById.put(workKey, workSpec);
                        // Starts listening to the spec's constraints on the task executor's
                        // dispatcher, with this dispatcher as the listener; the returned job is
                        // stored by work id.
                        CoroutineJob job = ConstraintTracking.listen(((ForegroundDispatcher) target).constraintsTracker, workSpec, ((ForegroundDispatcher) target).taskExecutor.dispatcher, (ForegroundDispatcher) target);

                        Map trackedWorkSpecs = ((ForegroundDispatcher) target).trackedWorkSpecs;
                        // Both maps are keyed by the same work id, so the spec and its job can be
                        // found together.
                        workKey = WorkSpecs.workId(workSpec);
                        trackedWorkSpecs.put(workKey, job);
                    }
                }
                break;
            }
            case 2: { /* Hand delayed work to the scheduler */
                String tag = DelayedWorkScheduler.TAG;
                WorkSpec workSpec = (WorkSpec) payload;
                // Logs the work id before passing the spec to the wrapped scheduler.
                Logger.get().debug(tag, "Scheduling work " + workSpec.id);
                ((DelayedWorkScheduler) target).scheduler.schedule(workSpec);
                break;
            }
            case 11: { /* Deliver a loaded typeface */
                TypefaceCallback callback = (TypefaceCallback) payload;
                Typeface typeface = (Typeface) target;
                ResourceHolder holder = callback.holder;
                // When the callback has no holder, the typeface is dropped.
                if (holder != null) {
                    holder.onTypefaceLoaded(typeface);
                }
                break;
            }
            // Kinds 6 and 9 both resume a ResumeTarget but keep it in opposite slots: target here,
            // payload in kind 9.
            case 6: {
                ((ResumeTarget) target).resumeWithValue((ResumeValue) payload);
                break;
            }
            case 9: {
                ((ResumeTarget) payload).resumeWithEvent((ResumeEvent) target);
                break;
            }
            case 8: {
                runAndRelease();
                break;
            }
            case 10: { /* Run queued tasks; after 16, yield to the dispatcher if it asks for it */
                // Runs a batch of queued runnables on the current thread instead of dispatching
                // each one separately.
                BoundedDispatcher boundedDispatcher = (BoundedDispatcher) target;
                TaskDispatcher dispatcher = boundedDispatcher.dispatcher;
                // Counts runs in this batch; after the sixteenth run, each further run first asks
                // the dispatcher whether this thread should yield.
                int i = 0;
                do {
                    try {
                        ((Runnable) payload).run();
                    } catch (Throwable e) {
                        // An exception from one task goes to the coroutine exception handler with
                        // an empty context, so the batch keeps running.
                        CoroutineExceptions.handleException(EmptyContext.INSTANCE, e);
                    }
                    // An empty queue ends the batch by returning, and the task is not
                    // redispatched.
                    Object cmd = boundedDispatcher.obtainTask();
                    if (cmd == null) {
                        return;
                    }
                    payload = cmd;
                } while (++i < 16 || !dispatcher.isDispatchNeeded(boundedDispatcher));
                // Redispatches this same instance with the next task already in payload, so the
                // queue keeps draining in later batches.
                dispatcher.dispatch(boundedDispatcher, this);
                break;
            }
            case 4: { /* Apply a typeface while the async font is still pending */
                // Held weakly, so a helper that has been collected is skipped.
                TypefaceTextHelper textHelper = (TypefaceTextHelper) ((WeakReference) payload)
                        .get();
                if (textHelper != null) {
                    Typeface typeface = (Typeface) target;
                    // The typeface is applied only while an async font is still marked pending on
                    // the helper.
                    if (textHelper.asyncFontPending) {
                        textHelper.view.setTypeface(typeface);
                        textHelper.fontTypeface = typeface;
                    }
                }
                break;
            }
            // Any kind without its own case hands target to payload as a ValueConsumer.
            default: {
                ((ValueConsumer) payload).accept(target);
                break;
            }
        }
    }

    @Override
    public String toString() {
        // Only kind 0 gets a custom description: the simple class name with the callback appended
        // as a value; every other kind uses Object.toString.
        switch (kind) {
            case 0: {
                DescriptionBuilder builder = new DescriptionBuilder(DispatchTask.class.getSimpleName(), 17);
                ResultCallback callback = (ResultCallback) target;
                ValueHolder holder = new ValueHolder();
                // Links a new holder onto the builder's tail and makes it the new tail before
                // filling in the callback.
                builder.tail.next = holder;
                builder.tail = holder;
                holder.value = callback;
                return builder.toString();
            }
            default: {
                return super.toString();
            }
        }
    }

    /* Same as the other constructor with target given first; the flag is unused. */
    public DispatchTask(Object target, Object payload, int kind, boolean targetFirst) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
