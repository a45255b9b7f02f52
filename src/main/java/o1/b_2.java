package o1;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.impl.WorkDatabase;

/** Writes a work progress row, replacing the spec's earlier one. */
public final class b_2 {
    private final WorkDatabase database;

    public b_2(WorkDatabase database) {
        this.database = database;
    }

    public void q(l_2 progress) {
        ContentValues values = new ContentValues();
        values.put("work_spec_id", progress.workSpecId);
        values.put("progress", progress.progress.toJson());
        database.db.insertWithOnConflict("workprogress", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
