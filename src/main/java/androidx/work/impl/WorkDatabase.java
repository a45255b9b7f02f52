/*
 * Wraps one open SQLite database, forwards the begin, mark-successful and end transaction calls
 * straight to it, and leaves the two DAOs to a subclass.
 */
package androidx.work.impl;

import android.database.sqlite.SQLiteDatabase;

import app.model.WorkProgressDao;
import app.model.WorkSpecQueries;

/** The project's small work store: an SQLite database with the work tables, its transaction calls and its two DAOs. */
public abstract class WorkDatabase {
    public final SQLiteDatabase db;

    protected WorkDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Callers follow SQLiteDatabase's pattern: begin, then setTransactionSuccessful when the work
     * succeeds, then endTransaction in a finally. Ending without the success mark rolls the work
     * back.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void assertNotSuspendingTransaction() {
        // Every call here is blocking; there is no suspending transaction to guard against.
    }

    public abstract WorkProgressDao workProgressDao();

    public abstract WorkSpecQueries workSpecDao();
}
