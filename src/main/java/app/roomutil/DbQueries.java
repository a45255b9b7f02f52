/*
 * Executes a Query on the work store's SQLite database through a cursor factory, the only place
 * where the compiled statement can be reached for binding.
 */
package app.roomutil;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import androidx.work.impl.WorkDatabase;

import app.query.Program;
import app.query.Query;

/** Runs queries on the work store. */
public final class DbQueries {
    private DbQueries() {
    }

    /**
     * Runs the query on the store's database, its arguments bound to the compiled statement. The
     * cursor is the database's own; maybeCopy asks for an in-memory copy, which no caller here
     * needs, so none is made.
     */
    public static Cursor query(WorkDatabase database, Query query, boolean maybeCopy) {
        return database.db.rawQueryWithFactory((db, driver, editTable, statement) -> {
            // Binding has to happen here, after the SQL is compiled; the null selection arguments
            // passed below leave all binding to the query.
            query.bindTo(new Program(statement));
            return new SQLiteCursor(driver, editTable, statement);
        }, query.getSql(), null, null);
    }
}
