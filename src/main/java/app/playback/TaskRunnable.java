/*
 * Packs small deferred jobs into one Runnable: kind, fixed at construction, selects a switch case,
 * and owner, target and other hold that case's inputs, which are cast on each run. The cases cover
 * surface synchronisation, media3 audio and DRM event dispatch, running a task into a
 * ResultCompleter unless it was cancelled, WorkProcessor completion and start, and cancelling the
 * unfinished work specs that carry a tag. Nothing is checked at construction, so a mismatch
 * between kind and field types surfaces as a ClassCastException when run executes.
 */
package app.playback;

import android.database.Cursor;
import android.media.AudioTrack;
import android.os.Handler;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceView;
import android.window.SurfaceSyncGroup;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeyRequestInfo;
import androidx.work.impl.WorkDatabase;

import androidx.media3.common.util.Assertions;
import app.common.StartExtras;
import app.compat.SurfaceSyncHost;
import app.compat.SurfaceTransactionFactory;
import app.concurrency.PrivateMembers;
import app.concurrency.TaskRunner;
import app.functions.MainThreadTask;
import app.futures.PendingResult;
import app.futures.ResultCompleter;
import app.lambdas.BaseLambda;
import app.logging.Logger;
import androidx.media3.common.util.ListenerSet;
import app.model.MediaStyle;
import app.model.WorkId;
import app.model.WorkSpecQueries;
import app.model.WorkSpecs;
import app.roomutil.DbQueries;
import app.sqlite.PooledQuery;
import app.surface.SurfaceControlCompat;
import app.work.ExecutionCallback;
import app.work.WorkManagerHandle;
import app.work.WorkProcessor;
import app.work.WorkRunner;
import app.work.WorkToken;
import app.workutil.CancelWork;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

// Runs one of several small deferred tasks, chosen by kind.
public final class TaskRunnable implements Runnable {
    /**
     * The meaning of each field depends on kind; the casts at the top of each case give it.
     */
    public final Object other;
    public final Object owner;
    public final Object target;
    public final int kind;

    public TaskRunnable(Object owner, Object target, Object other, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.other = other;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any kind outside 0 to 8, negative values included, runs the default tag-cancel case.
        switch (this.kind) {
            case 0:
                SurfaceSyncHost syncHost = (SurfaceSyncHost) owner;
                SurfaceView surfaceView = (SurfaceView) target;
                TaskRunner callable = (TaskRunner) other;
                // A view that is not attached has no root surface control; in that case nothing
                // happens and the callable is not run.
                AttachedSurfaceControl surfaceControl = surfaceView.getRootSurfaceControl();
                if (surfaceControl != null) {
                    SurfaceSyncGroup surfaceSyncGroup = ApiCompat.createSyncGroup();
                    syncHost.syncGroup = surfaceSyncGroup;
                    // add returns false when the surface control is not added to the group, and
                    // checkState then throws IllegalStateException.
                    Assertions.checkState(surfaceSyncGroup.add(surfaceControl, new NoOpRunnable()));
                    // The callable runs only after the view's surface control has joined the
                    // group, and the transaction is then applied on that surface control's next
                    // draw.
                    callable.run();
                    SurfaceControlCompat.applyTransactionOnDraw(surfaceControl, SurfaceTransactionFactory.create());
                }
                break;
            case 1:
                AudioRendererEventListener.EventDispatcher audioDispatcher = (AudioRendererEventListener.EventDispatcher) owner;
                Format format = (Format) target;
                DecoderReuseEvaluation evaluation = (DecoderReuseEvaluation) other;
                // Private in media3 (the lambda inputFormatChanged posts), called by its real name: tells the listener now.
                PrivateMembers.call(audioDispatcher, "lambda$inputFormatChanged$2", format, evaluation);
                break;
            case 2:
                AudioTrack audioTrack = (AudioTrack) owner;
                Handler handler = (Handler) target;
                ListenerSet signal = (ListenerSet) other;
                // Private in media3, called by its real name: flushes and releases the track, then posts onReleased.
                PrivateMembers.callStatic(AudioTrackAudioOutput.class, "lambda$releaseAudioTrackAsync$1", audioTrack, handler, signal);
                break;
            case 3:
                DrmSessionEventListener.EventDispatcher dispatcher = (DrmSessionEventListener.EventDispatcher) owner;
                DrmSessionEventListener eventListener = (DrmSessionEventListener) target;
                Exception exception = (Exception) other;
                // The error is reported with the dispatcher's window index and media period id.
                eventListener.onDrmSessionManagerError(dispatcher.windowIndex, dispatcher.mediaPeriodId, exception);
                break;
            case 4:
                DrmSessionEventListener.EventDispatcher keysDispatcher = (DrmSessionEventListener.EventDispatcher) owner;
                DrmSessionEventListener keysListener = (DrmSessionEventListener) target;
                KeyRequestInfo keyRequestInfo = (KeyRequestInfo) other;
                // Both overloads of onDrmKeysLoaded are called, the one without KeyRequestInfo
                // first, so a listener that implements either one receives the event.
                keysListener.onDrmKeysLoaded(keysDispatcher.windowIndex, keysDispatcher.mediaPeriodId);
                keysListener.onDrmKeysLoaded(keysDispatcher.windowIndex, keysDispatcher.mediaPeriodId, keyRequestInfo);
                break;
            case 5:
                AtomicBoolean cancelled = (AtomicBoolean) owner;
                ResultCompleter completer = (ResultCompleter) target;
                MainThreadTask task = (MainThreadTask) other;
                // The cancel flag is read once, before invoking; if it is set the completer is
                // left untouched. Any Throwable from the task, Errors included, becomes the
                // completer's exception.
                if (!cancelled.get()) {
                    try {
                        completer.set(task.invoke());
                        break;
                    } catch (Throwable e) {
                        completer.setException(e);
                        break;
                    }
                }
                break;
            case 6:
                AtomicBoolean lambdaCancelled = (AtomicBoolean) owner;
                ResultCompleter lambdaCompleter = (ResultCompleter) target;
                BaseLambda lambda = (BaseLambda) other;
                // Same as kind 5, except the task is held as a BaseLambda and cast back; the
                // constructor below builds this kind.
                if (!lambdaCancelled.get()) {
                    try {
                        lambdaCompleter.set(((MainThreadTask) lambda).invoke());
                        break;
                    } catch (Throwable e) {
                        lambdaCompleter.setException(e);
                        break;
                    }
                }
                break;
            case 7:
                WorkProcessor processor = (WorkProcessor) owner;
                PendingResult pending = (PendingResult) target;
                WorkRunner runner = (WorkRunner) other;
                // If waiting on the future is interrupted or the work failed, reschedule stays
                // true.
                boolean reschedule = true;
                try {
                    reschedule = (Boolean) pending.future.get();
                } catch (InterruptedException | ExecutionException ignored) {
                }
                // Under the processor lock, the runner is removed only if it is still the one
                // registered for this id, so a newer runner for the same id stays in place.
                // Listeners are called while the lock is held, up to the size read before the
                // loop.
                synchronized (processor.lock) {
                    WorkId workId = WorkSpecs.workId(runner.workSpec);
                    String workSpecId = workId.workSpecId;
                    WorkRunner current = processor.getWorkerWrapper(workSpecId);
                    if (current == runner) {
                        processor.removeWorker(workSpecId);
                    }
                    String tag = WorkProcessor.TAG;
                    Logger.get().debug(tag, WorkProcessor.class.getSimpleName() + " " + workSpecId + " executed; reschedule = " + reschedule);
                    ArrayList listeners = processor.listeners;
                    int size = listeners.size();
                    int i = 0;
                    while (i < size) {
                        Object listener = listeners.get(i);
                        i++;
                        ((ExecutionCallback) listener).onExecuted(workId, reschedule);
                    }
                    // Leaving the switch here also releases the processor lock.
                    break;
                }
            case 8:
                MediaStyle launcher = (MediaStyle) owner;
                WorkToken token = (WorkToken) target;
                StartExtras extras = (StartExtras) other;
                ((WorkProcessor) launcher.delegate).startWork(token, extras);
                break;
            default:
                WorkDatabase workDatabase = (WorkDatabase) owner;
                String workTag = (String) target;
                WorkManagerHandle workManager = (WorkManagerHandle) other;
                WorkSpecQueries queries = workDatabase.workSpecDao();
                // Selects the ids of work specs that carry the tag and whose state is not one of
                // the three excluded values.
                PooledQuery query = PooledQuery.acquire(1, "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM worktag WHERE tag=?)");
                query.bindString(1, workTag);
                WorkDatabase database = queries.database;
                // Checks that the database is not inside a suspending transaction before the
                // blocking query runs.
                database.assertNotSuspendingTransaction();
                int index = 0;
                Cursor cursor = DbQueries.query(database, query, false);
                ArrayList ids;
                try {
                    ids = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                    query.release();
                }
                // Cancellation starts only after the cursor is closed and goes one id at a time;
                // an empty result cancels nothing.
                int count = ids.size();
                while (index < count) {
                    Object id = ids.get(index);
                    index++;
                    CancelWork.cancel(workManager, (String) id);
                }
                break;
        }
    }

    /**
     * Constructor that fixes kind 6, for a cancellable task.
     */
    public TaskRunnable(AtomicBoolean cancelled, ResultCompleter completer, MainThreadTask task) {
        this.kind = 6;
        this.owner = cancelled;
        this.target = completer;
        this.other = (BaseLambda) task;
    }
}
