/*
 * Upgrades an SQLite call-log database one schema version at a time, from version 101 or 102 up to
 * 111, running each step's SQL script and then recording the new version. The 104 to 105 step also
 * moves data. It builds an addresses table and a threads table from the existing calls rows,
 * stamps each of those calls with thread_id and group_id, and then splits each thread's calls into
 * groups. The 109 to 110 step fills a normalized crowd alias. Every helper reads the db field that
 * upgrade sets first, so the helpers only work when called from inside upgrade.
 */
package com.motorola.ptt.data.db.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.StringUtils;

public class OldDataModelUpgrader implements IDbUpgrader {

    private static final String TAG = OldDataModelUpgrader.class.getSimpleName();
    
    /**
     * Set at the start of upgrade and used by every private helper; the helpers have no database
     * until upgrade has stored it here.
     */
    private SQLiteDatabase db;

    /**
     * The stored version chooses the first step to run, and every later step follows in order. A
     * database at version 111, above 111, or below 101 matches no step, reaches default and is
     * left unchanged.
     */
    @Override
    public void upgrade(SQLiteDatabase db) {
        this.db = db;
        // Each step falls through to the next so an old database is upgraded step by step.
        switch (db.getVersion()) {
        // Versions 101 and 102 share one step, so both go straight to 103.
        case 101:
        case 102:
            OLog.i(TAG, "upgrade, upgrading to db version 103");
            // The added columns have no declared type, which SQLite allows.
            DbUtils.executeSqlScript(this.db,
                    "ALTER TABLE calls ADD COLUMN subtype;" +
                            "ALTER TABLE calls ADD COLUMN auxdata");
            db.setVersion(103);

        case 103:
            OLog.i(TAG, "upgrade, upgrading to db version 104");
            DbUtils.executeSqlScript(this.db,
                    "CREATE TABLE capabilities"
                            + " (" +
                            "_id"
                            + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "number"
                            + " TEXT," +
                            "om_capable"
                            + " INTEGER" +
                            ");");
            db.setVersion(104);

        case 104:
            OLog.i(TAG, "upgrade, upgrading to db version 105");

            // threads._id uses UNIQUE ON CONFLICT REPLACE, so inserting a thread whose _id already
            // exists replaces that row. addresses.number is UNIQUE, so each number can have only
            // one address id.
            DbUtils.executeSqlScript(this.db,
                    "CREATE TABLE threads"
                            + " ("
                            + "_id INTEGER UNIQUE ON CONFLICT REPLACE,"
                            + "number TEXT,"
                            + "date INTEGER,"
                            + "duration INTEGER,"
                            + "type INTEGER,"
                            + "new INTEGER,"
                            + "name TEXT,"
                            + "numbertype INTEGER,"
                            + "numberlabel TEXT,"
                            + "subtype INTEGER NOT NULL DEFAULT 0,"
                            + "auxdata TEXT"
                            + ");"
                            
                            + "CREATE TABLE addresses"
                            + " (" +
                            "_id"
                            + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "number"
                            + " TEXT UNIQUE"
                            + ");"
                            
                            + "ALTER TABLE calls"
                            + " ADD COLUMN thread_id;" 
                            + "ALTER TABLE calls"
                            + " ADD COLUMN group_id;" 
                            );

           // This must run after the script above, because it needs the new addresses and threads
           // tables and the thread_id and group_id columns. The id it returns is the upper bound
           // of the loop that regroups the threads.
           long lastThreadId = updateCalls();
           updateCallsGrouping(lastThreadId);
           db.setVersion(105);

        case 105:
            OLog.i(TAG, "upgrade, upgrading to db version 106");
            DbUtils.executeSqlScript(this.db,
                "ALTER TABLE calls"
                + " ADD COLUMN status;"
                
                + "ALTER TABLE threads"
                + " ADD COLUMN status;"

                + "ALTER TABLE capabilities"
                + " ADD COLUMN feature_capabilities;"
                
                + "ALTER TABLE capabilities"
                + " ADD COLUMN capability_acquire_time;"
                );
            db.setVersion(106);

        case 106:
            OLog.i(TAG, "upgrade, upgrading to db version 107");
            DbUtils.executeSqlScript(this.db,
                "ALTER TABLE calls"
                + " ADD COLUMN vnid;"
                
                + "ALTER TABLE threads"
                + " ADD COLUMN vnId;"
                );
            db.setVersion(107);

        case 107:
            OLog.i(TAG, "upgrade, upgrading to db version 108");
            DbUtils.executeSqlScript(this.db,
                "ALTER TABLE capabilities"
                + " ADD COLUMN om_fail_count;"
                
                + "ALTER TABLE capabilities"
                + " ADD COLUMN om_fail_time;"
                );
            db.setVersion(108);
            
        case 108:
            OLog.i(TAG, "upgrade, upgrading to db version 109");
            DbUtils.executeSqlScript(this.db,
                "CREATE TABLE crowd ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "server_id TEXT UNIQUE, "
                + "alias TEXT, "
                + "owner_id TEXT, "
                + "active INTEGER, "
                + "version INTEGER"
                + ");" 
                
                + "CREATE TABLE crowd_member ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "crowd_id INTEGER, "
                + "ufmi TEXT, "
                + "UNIQUE (crowd_id, ufmi) "
                + "FOREIGN KEY(crowd_id) REFERENCES crowd(_id) ON DELETE CASCADE"
                + ");"

                + "ALTER TABLE calls"
                + " ADD COLUMN crowd_orig_id TEXT;"
                
                + "ALTER TABLE threads"
                + " ADD COLUMN crowd_orig_id TEXT;"
                
                );
                
            db.setVersion(109);
            
        case 109:
            OLog.i(TAG, "upgrade, upgrading to db version 110");
            DbUtils.executeSqlScript(this.db,
                "ALTER TABLE crowd"
                + " ADD COLUMN alias_normalized TEXT"
                );
            // Runs only after alias_normalized has been added. If filling the column fails, the
            // failure is logged, and the version is still set to 110 below.
            addNormalizedCrowdAlias();
            db.setVersion(110);
            
        case 110:
            OLog.i(TAG, "upgrade, upgrading to db version 111");
            DbUtils.executeSqlScript(this.db,
                "ALTER TABLE capabilities"
                + " ADD COLUMN share_location INTEGER;"
                +"ALTER TABLE threads ADD COLUMN "
                + "location_data TEXT;"
                +"ALTER TABLE calls ADD COLUMN "
                + "location_data TEXT;"
                );
            db.setVersion(111);

        // Versions outside 101 to 110 reach this point directly, with no steps run.
        default:
            break;
        }

    }

    /**
     * Reads server_id and alias from every crowd row and writes the normalized alias back to rows
     * with the same server_id, all inside one transaction. If an exception occurs, it is logged
     * and swallowed. setTransactionSuccessful is then skipped, so endTransaction rolls back all
     * the updates, and the caller goes on as though the step had worked.
     */
    private void addNormalizedCrowdAlias() {
        Cursor c = db.query("crowd", 
                        new String[]{
                        "server_id", 
                        "alias"}, 
                        null, null, null, null, null);
        if (c != null) {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                while (c.moveToNext()) {
                    String remoteId = c.getString(0);
                    String normalizedAlias = StringUtils.getNormalizedString(c.getString(1));
                    values.put("alias_normalized", normalizedAlias);

                    String where = "server_id = ?";
                    String[] whereArgs = new String[] { remoteId };
                    db.update("crowd", values, where, whereArgs);
                    values.clear();
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                OLog.e(TAG, "onUpgrade, failed to add normalized alias.", e);
            } finally {
                db.endTransaction();
                c.close();
            }
        }
    }

    /**
     * Returns the _id of the addresses row for this number, and inserts a new row when none
     * exists. The existing _id is read as a string and parsed; if it is null, the result stays -1.
     * A null cursor also leads to the insert branch. If the insert fails, SQLiteDatabase.insert
     * returns -1, and that is passed back unchanged.
     */
    private long addContactAddress(String number) {
        long addr_id = -1;
        String[] columns = {"_id",
                "number"};
        String[] selectionargs = {number};
        Cursor c = db.query("addresses", columns,
                "number=?", selectionargs, null,
                null, null);
        try {
            if (c != null && c.moveToFirst()) {
                if ((c.getString(0)) != null) {
                    addr_id = Long.valueOf(c.getString(0)).longValue();
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("number", number);
                addr_id = db.insert("addresses", null, values);
                OLog.v(TAG, "addAddresses, inserting with number = "+number+" into database with id = "+addr_id);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return addr_id;
    }

    /**
     * Inserts one threads row whose _id is the given id, which updateCalls takes from the address.
     * This makes a thread's id equal to its address's id. The thread's type and subtype come from
     * call_media_type and call_private_type, and isUnseen is stored as 1 or 0 in new. Returns the
     * row id that insert gives.
     */
    private long addCall(String callerName, String number_type, String number_label, long id,
           String  address, int type, int call_media_type, int call_private_type, 
           long call_date, int call_duration, boolean isUnseen) {
        long call_id;
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("number", address);
        values.put("type", call_media_type);
        values.put("subtype", call_private_type);
        values.put("date", call_date);
        values.put("duration", (long) call_duration);
        values.put("new", isUnseen ? 1 : 0);
        values.put("name", callerName);
        values.put("numbertype", number_type);
        values.put("numberlabel", number_label);

        call_id = db.insert("threads", null, values);
        OLog.v(TAG,"addCall, inserting with number = "+address+"_id ="+id+" into database with id = "+call_id);
        return call_id;
    }

    /**
     * Groups the non-null-numbered calls by number, so each distinct number is handled once, in
     * date order. For each number it gets or creates an address, creates a thread with that id,
     * and then updates every call with that number. Those calls get that thread_id and a group_id
     * of count, which stays 1 here; updateCallsGrouping changes it later. The id returned is the
     * one from the last number handled, or 0 when no rows match.
     */
    private long updateCalls() {
        long thread_id = 0;
        String selection = "number NOT NULL";
        String[] columns = {"number",
                "numbertype", "name",
                "numberlabel", "date",
                "duration", "type",
                "subtype", "new"};

        Cursor cursor = db.query("calls", columns, selection,
                null, "number", null,
                "date ASC");

        int count = 1;
        if (cursor != null) {
            try {
                ContentValues callTypeValue = new ContentValues();

                while (cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    thread_id = addContactAddress(number);

                    // A value of 1 in the calls new column means the call is unseen; any other
                    // value counts as seen.
                    boolean isUnseen = cursor.getInt(8) == 1;
                    // Cursor indexes follow the columns array: 2 is name, 1 is numbertype, 3 is
                    // numberlabel, 6 is type, 7 is subtype, 4 is date and 5 is duration.
                    addCall(cursor.getString(2), cursor.getString(1), cursor.getString(3), thread_id, number, 0, 
                    cursor.getInt(6), cursor.getInt(7), cursor.getLong(4), cursor.getInt(5), isUnseen);

                    callTypeValue.clear();
                    callTypeValue.put("thread_id", thread_id);
                    callTypeValue.put("group_id", count);

                    String where = "number=?";
                    String[] whereArgs = { number };
                    db.update("calls", callTypeValue, where, whereArgs);
                }
            } finally {
                cursor.close();
            }
        }
        return thread_id;
    }
    
    /**
     * Tells whether two calls that follow each other in a thread belong to the same group, given
     * each one's number type and call type. For example, (1001, type 1) with (1004, type 1) gives
     * true, (1001, 1) with (1002, 1) gives false, and (1002, 3) with (1002, 3) gives true.
     */
    private static boolean isCallsSameGroup(int number_type1, int call_type1, 
                                           int number_type2, int call_type2) {
        // Call type 4 and number type 1005 never group with anything.
        if (call_type1 == 4 
        ||call_type2 == 4
        || number_type1 == 1005
        || number_type2 == 1005){
            return false;
        }
        
        // Call type 3 only groups with call type 3.
        if (call_type1 == 3 
        && call_type2 != 3){
            return false;
        }
        if (call_type1 != 3 
        && call_type2 == 3){
            return false;
        } 
        // Number types 1004 and 1001 also group with each other.
        if (number_type1 == number_type2) {
            return true;
        } else if((number_type1 == 1004 
                   && number_type2 == 1001 )
                   ||(number_type2 == 1004 
                   && number_type1 == 1001 )){
            return true;
        }
        return false;
    }

    /**
     * For thread ids 0 through lastThreadId, it reads that thread's calls in date order and
     * compares each call with the call just before it. When isCallsSameGroup is false, group_id
     * goes up by one, and each call after the first is updated with the current value. The first
     * call keeps the 1 that updateCalls gave it. For example, (numbertype, type) rows (1001,1),
     * (1004,1), (1002,1), (1002,3) end with groups 1, 1, 2 and 3.
     */
    private void updateCallsGrouping(long lastThreadId) {
        // group_id is reset to 1 for each thread, so group numbers only rise within a thread. For
        // example, two threads that each split once each end with ids 1 and 2.
        int group_id=1;
        // These starting values are replaced by the first row before any comparison, so they never
        // decide a grouping.
        int number_type = 1000;
        int call_type = 0;

        String[] columns = {"_id", "numbertype", "type"};
        Cursor cursor = null;
        ContentValues  callTypeValue = new ContentValues();
        // Ids that have no calls give an empty cursor; that cursor fails the count check below and
        // is only closed.
        for (int i = 0; i <= lastThreadId; i++) {
            try {
                cursor = db.query("calls",
                                  columns,
                                  "thread_id=" + i, 
                                  null, null, null, 
                                  "date ASC");
                // Threads with a single call are skipped, so that call keeps group_id 1.
                if (cursor != null && cursor.getCount() > 1) {
                    if (cursor.moveToFirst()){
                        group_id = 1;
                        number_type = cursor.getInt(1);
                        call_type = cursor.getInt(2);
                    }
                    while(cursor.moveToNext()){
                        if (isCallsSameGroup(cursor.getInt(1), cursor.getInt(2), number_type, call_type)){
                            OLog.d(TAG," :same number type. group them");
                        }else{
                            group_id++;
                        }

                        callTypeValue.clear();
                        callTypeValue.put("group_id", group_id);
                        db.update(
                            "calls", callTypeValue,
                            "_id=?",
                            new String[] { String.valueOf(cursor.getInt(0)) });
                        
                        // The current row becomes the one to compare against, so each call is
                        // checked against the call just before it, not against the first call of
                        // its group.
                        number_type = cursor.getInt(1);
                        call_type = cursor.getInt(2);
                    }
                } 
            } finally {  
                cursor.close(); 
            }
        }
    }
}
