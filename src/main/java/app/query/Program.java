/*
 * Wraps the platform SQLite statement so that Query implementations can bind values without
 * touching it; indices start at 1, as SQLite's do.
 */
package app.query;

import android.database.sqlite.SQLiteProgram;

/** The compiled statement a Query binds its arguments to, by 1-based index. */
public final class Program {
    private final SQLiteProgram statement;

    public Program(SQLiteProgram statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }
}
