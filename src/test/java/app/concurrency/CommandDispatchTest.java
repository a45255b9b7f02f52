/*
 * Drives CommandDispatch kind 1, which sets a work item's progress through WorkProgressUpdater,
 * against a WorkDatabase_Impl whose workspec row is inserted by hand. Tests read the workprogress
 * table and the updater's log to check that progress is stored only for a running spec, that a
 * second write replaces the first, and that every path leaves no transaction open.
 */
package app.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.Log;

import androidx.work.impl.WorkDatabase_Impl;

import app.model.WorkData;
import app.work.WorkProgressUpdater;

import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandDispatchTest {
    // State column codes: 0 enqueued, 1 running (a spec's state 2), 3 failed.
    private static final int ENQUEUED = 0;
    private static final int RUNNING = 1;

    /**
     * One id per test instance, used for both the spec row and the progress lookup.
     */
    private final UUID id = UUID.randomUUID();
    private WorkDatabase_Impl database;
    private WorkProgressUpdater updater;

    @Before
    public void setUp() {
        database = new WorkDatabase_Impl(RuntimeEnvironment.getApplication(), null);
        updater = new WorkProgressUpdater(database);
    }

    private void insertSpec(int state) {
        // Inserts only id and state, which is all the updater's state check reads.
        database.db.execSQL("INSERT INTO workspec (id, state) VALUES (?, ?)", new Object[] {id.toString(), state});
    }

    private Object setProgress(int percent) {
        WorkData data = new WorkData(Collections.singletonMap("percent", percent));
        // Wraps the map in WorkData and runs the dispatch synchronously; the tests expect null
        // back on success.
        return new CommandDispatch(updater, id, data, 1).invoke();
    }

    private int progressRows() {
        try (Cursor cursor = database.db.rawQuery("SELECT COUNT(*) FROM workprogress", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private String storedProgress() {
        try (Cursor cursor = database.db.rawQuery(
                "SELECT progress FROM workprogress WHERE work_spec_id=?", new String[] {id.toString()})) {
            // null when no progress row exists for this id.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private int logCount(int level) {
        return (int) ShadowLog.getLogsForTag(WorkProgressUpdater.TAG).stream().filter(item -> item.type == level).count();
    }

    @Test
    public void runningSpecGetsItsProgressWrittenAndReplaced() {
        insertSpec(RUNNING);
        assertNull(setProgress(40));
        assertEquals("{\"percent\":40}", storedProgress());
        assertNull(setProgress(80));
        assertEquals("{\"percent\":80}", storedProgress());
        // Both writes hit the same work_spec_id, so the table still holds a single row, carrying
        // 80.
        assertEquals(1, progressRows());
        assertFalse(database.db.inTransaction());
        // Entry 1 is the second call's log line, which prints the data as Data {percent=80}.
        assertEquals("Updating progress for " + id + " (Data {percent=80})",
                ShadowLog.getLogsForTag(WorkProgressUpdater.TAG).get(1).msg);
    }

    @Test
    public void specInAnotherStateWritesNothingAndWarns() {
        insertSpec(ENQUEUED);
        assertNull(setProgress(40));
        assertEquals(0, progressRows());
        // An enqueued spec gets one warning and no row.
        assertEquals(1, logCount(Log.WARN));
        assertFalse(database.db.inTransaction());
    }

    @Test
    public void missingSpecThrowsAndEndsTheTransaction() {
        // With no workspec row at all, the call fails with an IllegalStateException and logs one
        // error.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> setProgress(40));
        assertTrue(e.getMessage().startsWith("Calls to setProgressAsync() must complete"));
        assertEquals(1, logCount(Log.ERROR));
        // The failed call must not leave the transaction open.
        assertFalse(database.db.inTransaction());
        // The store still works afterwards.
        insertSpec(RUNNING);
        assertNull(setProgress(50));
        assertEquals("{\"percent\":50}", storedProgress());
    }
}
