/*
 * Looks up single work specs by id with a parameterised query on the workspec table.
 */
package app.model;

import android.database.Cursor;

import androidx.work.impl.WorkDatabase;

/**
 * The work spec DAO: reads specs from the workspec table. The state column holds the state's
 * code from 0 (0 enqueued, 1 running, 2 succeeded, 3 failed, 4 blocked, 5 cancelled), which
 * the given SQL relies on ("state NOT IN (2, 3, 5)" leaves the unfinished work); a spec's
 * state counts from 1, so it is the column plus one.
 */
public final class WorkSpecQueries {
    public final WorkDatabase database;

    public WorkSpecQueries(WorkDatabase database) {
        this.database = database;
    }

    /** The spec with this id, or null when there is none. */
    public WorkSpec getWorkSpec(String id) {
        // The id is bound as an argument rather than spliced into the SQL text, and
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = database.db.rawQuery("SELECT id, state FROM workspec WHERE id=?", new String[] {id})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Shifts the 0-based column to the spec's 1-based state; for example, a stored 1
            // (running) becomes state 2.
            return new WorkSpec(cursor.getString(0), cursor.getInt(1) + 1);
        }
    }
}
