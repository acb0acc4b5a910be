/*
 * Contract for one upgrade step, run on an open SQLite database.
 */
package com.motorola.ptt.data.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

/**
 * Moves the database on from the version it is at; each upgrader sets the version it reached.
 */
public interface IDbUpgrader {

    void upgrade(SQLiteDatabase db);
}
