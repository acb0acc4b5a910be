/*
 * Moves a version-112 database to 113 by adding a new_contacts table, which holds each contact id
 * at most once, and then raising the version.
 */
package com.motorola.ptt.data.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.security.InvalidParameterException;

public class DbModel113Upgrader implements IDbUpgrader {

    private static final String TAG = DbModel113Upgrader.class.getSimpleName();

    private static final int MIN_VERSION = 112;

    @Override
    public void upgrade(SQLiteDatabase db) {
        final int version = db.getVersion();
        // Only a database at exactly 112 is accepted; any other version throws before the table is
        // created, so this step cannot run twice.
        if (version != MIN_VERSION) {
            throw new InvalidParameterException(
                    "Database version different from expected, expected: " + MIN_VERSION + " got: "
                            + version);
        }
        OLog.i(TAG, "onUpgrade, upgrading to db version 113");

        // Create the new_contacts table
        DbUtils.executeSqlScript(
                db,
                "CREATE TABLE new_contacts "
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "contact_id INTEGER NOT NULL UNIQUE);");
        // Change to next db version
        db.setVersion(113);

    }

}
