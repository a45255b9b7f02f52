/*
 * Ties the progress insertion adapter to its database. The constructor builds the adapter from
 * that same database, so both fields share one store.
 */
package app.model;

import androidx.work.impl.WorkDatabase;

/** The work progress DAO: its database and the insertion adapter that writes progress rows. */
public final class WorkProgressDao {
    public final WorkDatabase database;
    public final WorkProgressInsertionAdapter insertionAdapter;

    public WorkProgressDao(WorkDatabase database) {
        this.database = database;
        this.insertionAdapter = new WorkProgressInsertionAdapter(database);
    }
}
