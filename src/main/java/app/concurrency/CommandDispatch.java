package app.concurrency;

import kotlin.collections.MapsKt;

import android.util.Log;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkDatabase_Impl;

import app.logging.Logger2;

import java.util.UUID;

import o1.l_2;
import o1.m_2;
import o1.o_2;

import p1.q_2;

/**
 * kind 0 runs a player command and answers its result object, and any other kind writes
 * WorkManager progress. target, payload and context hold different types for each kind.
 */
public final class CommandDispatch implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object context;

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
                // Any Throwable, Errors included, becomes an error reply. The log line carries
                // only the class name, and the message sent back goes through redactSensitive().
                try {
                    result.success(work.invoke());
                } catch (Throwable e) {
                    Log.e("AcmeNativePlayer", "Native player command failed: " + e.getClass().getSimpleName());
                    String msg = e.getMessage();
                    // A null message falls back to the exception class name.
                    if (msg == null) {
                        msg = e.getClass().getSimpleName();
                    }
                    String safeMessage = owner.redactSensitive(msg);
                    result.error("NATIVE_PLAYER_COMMAND_FAILED", safeMessage, MapsKt.mapOf(
                            new kotlin.Pair("type", e.getClass().getSimpleName())));
                }
                return kotlin.Unit.INSTANCE;
            default:
                // Stores worker progress while the work spec is still running.
                final f1.i_2 progress = (f1.i_2) this.context;
                final q_2 updater = (q_2) this.target;
                final UUID id = (UUID) this.payload;
                final String idString = id.toString();
                Logger2 logger = Logger2.get();
                String str = q_2.c;
                logger.debug(str, "Updating progress for " + id + " (" + progress + ")");
                final WorkDatabase workDatabase = updater.a;
                workDatabase.c();
                try {
                    o_2 workSpec = workDatabase.u().i(idString);
                    // A missing spec throws, since progress cannot be set after the work has
                    // completed.
                    if (workSpec == null) {
                        throw new IllegalStateException(
                                "Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                    }
                    // Progress is written only when workSpec.b == 2. Any other state logs a
                    // warning and returns null without writing.
                    if (workSpec.b == 2) {
                        l_2 progressRecord = new l_2(idString, progress);
                        m_2 progressDao = workDatabase.t();
                        WorkDatabase_Impl workProgressDatabase_Impl = (WorkDatabase_Impl) progressDao.k;
                        workProgressDatabase_Impl.b();
                        workProgressDatabase_Impl.c();
                        try {
                            o1.b_2 progressInsert = (o1.b_2) progressDao.l;
                            progressInsert.q(progressRecord);
                            workProgressDatabase_Impl.p();
                        } finally {
                            workProgressDatabase_Impl.k();
                        }
                    } else {
                        Logger2.get()
                                .warning(str, "Ignoring setProgressAsync(...). WorkSpec (" + idString + ") is not in a RUNNING state.");
                    }
                    workDatabase.p();
                    return null;
                } catch (Throwable e2) {
                    // Failures are logged and rethrown, and k() still runs in finally on every
                    // path.
                    Logger2.get().error(str, "Error updating Worker progress", e2);
                    throw e2;
                } finally {
                    workDatabase.k();
                }
        }
    }
}
