/*
 * Opens the work store through SQLiteOpenHelper and creates the three work tables when the file is
 * new. Each DAO getter returns the same instance on every call.
 */
package androidx.work.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.WorkProgressDao;
import app.model.WorkSpecQueries;

/** The work store opened on a Context: creates the schema and holds one instance of each DAO. */
public final class WorkDatabase_Impl extends WorkDatabase {
    /**
     * IF NOT EXISTS lets the statements run over an existing file without failing. The primary key
     * on workprogress keeps one row per spec.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS workspec (id TEXT NOT NULL PRIMARY KEY, state INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS worktag (tag TEXT NOT NULL, work_spec_id TEXT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS workprogress (work_spec_id TEXT NOT NULL PRIMARY KEY, progress TEXT NOT NULL)",
    };

    /**
     * These initializers run after super() has opened the database, so each DAO is handed a store
     * whose db is already set.
     */
    private final WorkProgressDao progressDao = new WorkProgressDao(this);
    private final WorkSpecQueries workSpecDao = new WorkSpecQueries(this);

    /** Opens (creating if needed) the database file {@code name}; a null name keeps it in memory. */
    public WorkDatabase_Impl(Context context, String name) {
        // getWritableDatabase opens the file inside the constructor and runs onCreate when the
        // file is new. onUpgrade is only reached if the version passed here rises above 1.
        super(new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Version 1 is the only schema.
            }
        }.getWritableDatabase());
    }

    @Override
    public WorkProgressDao workProgressDao() {
        return progressDao;
    }

    @Override
    public WorkSpecQueries workSpecDao() {
        return workSpecDao;
    }
}
