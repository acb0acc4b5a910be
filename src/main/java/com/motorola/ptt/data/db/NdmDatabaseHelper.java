/*
 * Opens the app's SQLite database ndm.db at schema version 113, creating all tables on a fresh
 * install and upgrading an older file one step at a time through upgraders from DbUpgraderFactory.
 * SQLiteOpenHelper calls onCreate or onUpgrade before onOpen, so a failed step only sets
 * mFailedUpgrade. onOpen then drops every table, recreates the schema and resets a stored
 * preference. Foreign keys are switched on for each writable connection so the CASCADE rules in
 * DbConstants apply.
 */
package com.motorola.ptt.data.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.data.db.upgrade.DbUpgraderFactory;
import com.motorola.ptt.data.db.upgrade.IDbUpgrader;
import com.motorola.ptt.data.db.upgrade.exception.DbUpgradeException;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;

@SuppressLint("NewApi")
public class NdmDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG      = NdmDatabaseHelper.class.getSimpleName();
    private static final int    DATABASE_VERSION    = 113;

    private static final String OLD_DATABASE_NAME = "iden_call_log.db";
    private static final String DATABASE_NAME = "ndm.db";

    private static NdmDatabaseHelper sSingleton = null;
    private boolean mFailedUpgrade;

    /**
     * The helper opens the file lazily, so renaming a legacy iden_call_log.db here lets it be
     * opened, and upgraded, as ndm.db.
     */
    private NdmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        File oldDb = context.getDatabasePath(OLD_DATABASE_NAME);
        if (oldDb.exists()) {
            oldDb.renameTo(context.getDatabasePath(DATABASE_NAME));
        }
    }

    /**
     * Test contexts get a fresh helper on each call, keeping test databases apart; any other
     * context shares one instance created under a class lock.
     */
    public static NdmDatabaseHelper getInstance(Context context) {
        if (context.getClass().getName().equals("android.test.IsolatedContext")
                || context.getClass().getName().equals("android.test.RenamingDelegatingContext")) {
            return new NdmDatabaseHelper(context);
        } else {
            if (sSingleton == null) {
                synchronized (NdmDatabaseHelper.class) {
                    if (sSingleton == null) {
                        sSingleton = new NdmDatabaseHelper(context);
                    }
                }
            }

            return sSingleton;
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        enableFkConstraints(db);

        // The wipe runs at most once per failed upgrade: the finally clears the flag even when
        // dropping or recreating throws, and that error is only logged.
        if (mFailedUpgrade) {
            try {
                dropTables(db);
                onCreate(db);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());
                prefs.edit().putLong("preference_last_xmpp_detach", 0L).apply();
            } catch (Exception e) {
                Crashlytics.log(6, "Crashlytics",
                        "DB clear-up failed after a failed attempt to upgrade the db.");
                Crashlytics.logException(e);
            } finally {
                mFailedUpgrade = false;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        OLog.v(TAG, "onCreate");

        enableFkConstraints(db);
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int newVer) {
        enableFkConstraints(db);
        // Each upgrader is chosen by the version the previous one left. For example, going from
        // 110 to 113 repeats until getVersion reaches 113, so each upgrader must raise the version
        // or the same one is fetched again.
        while (db.getVersion() < newVer) {
            DbUpgraderFactory factory = new DbUpgraderFactory();
            IDbUpgrader upgrader;

            try {
                upgrader = factory.getDbUpgrader(db.getVersion());
            } catch (DbUpgradeException e) {
                // A version with no upgrader aborts the open instead of wiping data.
                throw new IllegalStateException(e);
            }

            try {
                upgrader.upgrade(db);
            } catch(Throwable e) {
                OLog.e(TAG, "Failed to upgrade database, clearing all data.", e);
                Crashlytics.logException(e);
                // Breaking out without rethrowing lets SQLiteOpenHelper finish the open and stamp
                // the new version, so onOpen receives the flag.
                mFailedUpgrade = true;
                // The error handling will be done in onOpen(SQLiteDatabase) method.
                break;
            }
        }
    }

    private void dropTables(SQLiteDatabase db) {
        DbUtils.executeSqlScript(db, DbConstants.DROP_ALL_TABLES);
    }

    private void enableFkConstraints(SQLiteDatabase db) {
        if (!db.isReadOnly() && !db.inTransaction()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                db.setForeignKeyConstraintsEnabled(true);
            } else {
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL(DbConstants.CREATE_LOCATION_TABLE);
        db.execSQL(DbConstants.CREATE_MYINFO_TABLE);
        db.execSQL(DbConstants.CREATE_CAPABILITIES_TABLE);
        db.execSQL(DbConstants.CREATE_CROWD_TABLE);
        db.execSQL(DbConstants.CREATE_CROWD_MEMBER_TABLE);
        db.execSQL(DbConstants.CREATE_CONVERSATION_TABLE);
        db.execSQL(DbConstants.CREATE_CONVERSATION_EVENTS_TABLE);
        db.execSQL(DbConstants.CREATE_MEDIA_TABLE);
        db.execSQL(DbConstants.CREATE_CAMPAIGN_TABLE);
        db.execSQL(DbConstants.CREATE_NEW_CONTACTS_TABLE);
    }
}
