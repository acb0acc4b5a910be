/*
 * Runs a semicolon-separated SQL script as one all-or-nothing transaction.
 */
package com.motorola.ptt.data.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public final class DbUtils {

    public static void executeSqlScript(SQLiteDatabase db, String script) throws SQLException {
        // A semicolon inside a string literal would cut a statement apart; split drops the empty
        // piece after a trailing semicolon.
        String[] sqlCommands = script.split(";");
        try {
            db.beginTransaction();
            for (String command : sqlCommands) {
                db.execSQL(command);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
