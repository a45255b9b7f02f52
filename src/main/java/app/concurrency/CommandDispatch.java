/*
 * Runs one of two deferred jobs chosen by kind. Kind 0 runs a player command and hands its value,
 * or a redacted error, to a channel result. Any other kind writes a worker's progress into the
 * work database, but only while that work is running. The three Object fields mean something
 * different in each branch and are cast inside invoke(), so a caller must pass objects of the
 * types that branch casts to.
 */
package app.concurrency;

import kotlin.collections.MapsKt;

import android.util.Log;

import androidx.work.impl.WorkDatabase;

import app.logging.Logger;
import app.model.WorkData;
import app.model.WorkProgress;
import app.model.WorkProgressDao;
import app.model.WorkSpec;
import app.work.WorkProgressUpdater;

import java.util.UUID;

/**
 * Implements Function0 so the job can be passed around as a no-argument callback and run later
 * through invoke().
 */
public final class CommandDispatch implements kotlin.jvm.functions.Function0 {
    /**
     * 0 selects the player-command branch. Every other value selects the progress branch.
     */
    public final int kind;
    /**
     * Kind 0: the channel Result that receives the outcome. Other kinds: the WorkProgressUpdater
     * whose database is written.
     */
    public final Object target;
    /**
     * Kind 0: the Function0 whose value is reported. Other kinds: the UUID of the work spec.
     */
    public final Object payload;
    /**
     * Kind 0: the NativePlayerHandler used for redaction. Other kinds: the WorkData progress to
     * store.
     */
    public final Object context;

    /**
     * The constructor takes kind last even though kind is the first field.
     */
    public CommandDispatch(Object target, Object payload, Object context, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Runs a player command and reports its result or a redacted error.
                app.channel.Result result = (app.channel.Result) this.target;
                kotlin.jvm.functions.Function0 work = (kotlin.jvm.functions.Function0) this.payload;
                NativePlayerHandler owner = (NativePlayerHandler) this.context;
                try {
                    // The command's return value is passed straight to success(). Any Throwable it
                    // raises goes to error() instead.
                    result.success(work.invoke());
                } catch (Throwable e) {
                    // Only the exception's class name is logged here. The message, which may be
                    // sensitive, is not.
                    Log.e("AcmeNativePlayer", "Native player command failed: " + e.getClass().getSimpleName());
                    // Some exceptions have no message, so the class name is used as a fallback.
                    // For example, a bare NullPointerException reports "NullPointerException".
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = e.getClass().getSimpleName();
                    }
                    // The message is passed through the handler's redaction before it leaves the
                    // process in the error reply.
                    String safeMessage = owner.redactSensitive(msg);
                    result.error("NATIVE_PLAYER_COMMAND_FAILED", safeMessage, MapsKt.mapOf(
                            new kotlin.Pair("type", e.getClass().getSimpleName())));
                }
                // Unit is returned on both paths, because the outcome is delivered through the
                // Result rather than through the return value.
                return kotlin.Unit.INSTANCE;
            default:
                // Stores worker progress while the work spec is still running.
                final WorkData progress = (WorkData) this.context;
                final WorkProgressUpdater updater = (WorkProgressUpdater) this.target;
                final UUID id = (UUID) this.payload;
                final String idString = id.toString();
                String tag = WorkProgressUpdater.TAG;
                Logger.get().debug(tag, "Updating progress for " + id + " (" + progress + ")");
                final WorkDatabase workDatabase = updater.workDatabase;
                // An outer transaction covers both the state read and the insert, so they commit
                // or roll back together.
                workDatabase.beginTransaction();
                try {
                    // The spec is looked up by the UUID's string form, the same key used for the
                    // progress row.
                    WorkSpec workSpec = workDatabase.workSpecDao().getWorkSpec(idString);
                    if (workSpec == null) {
                        // A missing spec for this id is treated as a caller error and aborts the
                        // outer transaction.
                        throw new IllegalStateException(
                                "Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                    }
                    // Progress is written only while the spec is running (state 2). Any other state
                    // logs a warning and returns null without writing.
                    if (workSpec.state == 2) {
                        WorkProgress progressRecord = new WorkProgress(idString, progress);
                        WorkProgressDao progressDao = workDatabase.workProgressDao();
                        WorkDatabase progressDatabase = progressDao.database;
                        // The assertion runs before the inner transaction begins, as the DAO
                        // pattern requires.
                        progressDatabase.assertNotSuspendingTransaction();
                        // This inner transaction nests inside the outer one. Its endTransaction in
                        // finally runs even if the insert throws.
                        progressDatabase.beginTransaction();
                        try {
                            progressDao.insertionAdapter.insert(progressRecord);
                            progressDatabase.setTransactionSuccessful();
                        } finally {
                            progressDatabase.endTransaction();
                        }
                    } else {
                        Logger.get()
                                .warning(tag, "Ignoring setProgressAsync(...). WorkSpec (" + idString + ") is not in a RUNNING state.");
                    }
                    // The outer transaction is marked successful on both the running and the
                    // not-running paths, so a skipped write still commits cleanly.
                    workDatabase.setTransactionSuccessful();
                    // Null is returned whether or not progress was written.
                    return null;
                } catch (Throwable e) {
                    // Failures are logged and rethrown, and endTransaction() still runs in finally on
                    // every path.
                    Logger.get().error(tag, "Error updating Worker progress", e);
                    throw e;
                } finally {
                    workDatabase.endTransaction();
                }
        }
    }
}
