/*
 * Turns one WorkProgress into a workprogress row and writes it.
 */
package app.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.impl.WorkDatabase;

/** Writes a work progress row, replacing the spec's earlier one. */
public final class WorkProgressInsertionAdapter {
    private final WorkDatabase database;

    public WorkProgressInsertionAdapter(WorkDatabase database) {
        this.database = database;
    }

    public void insert(WorkProgress progress) {
        ContentValues values = new ContentValues();
        values.put("work_spec_id", progress.workSpecId);
        values.put("progress", progress.progress.toJson());
        // With work_spec_id as the primary key, CONFLICT_REPLACE deletes the spec's old row and
        // inserts this one, so each spec keeps only its latest progress.
        database.db.insertWithOnConflict("workprogress", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
