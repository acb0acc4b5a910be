/*
 * Checks that DbUtils.executeSqlScript runs a semicolon-separated script on an in-memory database
 * as one unit. A good script leaves its table and row behind, while a script whose second
 * statement fails throws SQLException and leaves no trace of its first.
 */
package com.motorola.ptt.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbUtilsTest {

    /**
     * Counts tables named t in sqlite_master, so 0 means the failed script's CREATE was undone.
     */
    private static long count(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' AND name='t'");
    }

    @Test
    public void scriptRunsWholeOrNotAtAll() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DbUtils.executeSqlScript(db, "CREATE TABLE t (x INTEGER);INSERT INTO t VALUES (1);");
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "t"));

        // Dropped so the next script's CREATE can succeed and its failure comes only from the
        // missing table.
        db.execSQL("DROP TABLE t");
        try {
            DbUtils.executeSqlScript(db, "CREATE TABLE t (x INTEGER);INSERT INTO missing VALUES (1)");
            fail("a failing statement must fail the script");
        } catch (SQLException expected) {
            assertEquals(0, count(db));
        }
    }
}
