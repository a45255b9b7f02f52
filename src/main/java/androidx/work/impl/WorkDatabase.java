package androidx.work.impl;

import android.database.sqlite.SQLiteDatabase;

import app.model.WorkSpecQueries;

import o1.m_2;

/**
 * The project's small work store: an SQLite database with the work tables, its transaction calls
 * (c begins, p marks successful, k ends, b checks the caller may block) and its two DAOs
 * (t the progress DAO, u the work spec DAO).
 */
public abstract class WorkDatabase {
    public final SQLiteDatabase db;

    protected WorkDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    public void c() {
        db.beginTransaction();
    }

    public void p() {
        db.setTransactionSuccessful();
    }

    public void k() {
        db.endTransaction();
    }

    public void b() {
        // Every call here is blocking; there is no suspending transaction to guard against.
    }

    public abstract m_2 t();

    public abstract WorkSpecQueries u();
}
