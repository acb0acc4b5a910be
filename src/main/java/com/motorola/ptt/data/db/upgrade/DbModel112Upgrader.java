/*
 * Migrates a version-111 database to version 112 in place, rebuilding its schema around
 * conversations and conversation events. upgrade checks the version, cleans and rewrites old calls
 * and threads rows with SQL scripts, and creates the new tables. Some of them carry a _NEW suffix
 * so they can exist beside the old tables they replace. migrateEvents then turns each old calls
 * row into a conversation_events row, plus optional media, location and myinfo rows, translating
 * old codes through the static SparseIntArray tables and the nested enums. Old tables are dropped
 * and _NEW tables renamed only after migration, and the version is set to 112 last.
 */
package com.motorola.ptt.data.db.upgrade;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.data.db.upgrade.DbModel112Upgrader.DBModel112Constants.EventCallSubtype;
import com.motorola.ptt.data.db.upgrade.DbModel112Upgrader.DBModel112Constants.EventControlSubtype;
import com.motorola.ptt.data.db.upgrade.DbModel112Upgrader.DBModel112Constants.EventDirection;
import com.motorola.ptt.data.db.upgrade.DbModel112Upgrader.DBModel112Constants.EventMediaSubtype;
import com.motorola.ptt.data.db.upgrade.DbModel112Upgrader.DBModel112Constants.EventType;
import com.motorola.ptt.data.db.upgrade.IOldDataModelConstants.MigrateEventsCallQueryIndex;
import com.motorola.ptt.frameworks.logger.OLog;

import java.net.URISyntaxException;
import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class DbModel112Upgrader implements IDbUpgrader {

    private static final String TAG = DbModel112Upgrader.class.getSimpleName();

    /**
     * The only database version upgrade accepts; any other version makes it throw before the
     * schema is touched.
     */
    private static final int MIN_VERSION = 111;

    /**
     * Codes written into the new tables. EventDirection, EventType, EventCallSubtype and
     * EventMediaSubtype are stored by ordinal, so reordering their constants changes the stored
     * numbers. EventControlSubtype stores explicit values built from the three bases below.
     */
    interface DBModel112Constants {

        /**
         * Each base starts a block of control subtypes; for example CrowdCallAliasChanged is 5000
         * + 4 = 5004 and LocationSharingWaiting is 6000 + 2 = 6002.
         */
        static final int CONTROL_SUBTYPE_LOCATION_BASE = 6000;
        static final int CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE = 4000;
        static final int CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE = 5000;

        static enum EventDirection {
            Incoming, Outgoing
        };

        static enum EventType {
            Call, Alert, Media, Control
        };

        static enum EventCallSubtype {
            Private, Talkgroup, Crowd, FullDuplex
        };

        static enum EventMediaSubtype {
            TextOnly, VoiceNote
        };

        static enum EventControlSubtype {
            TalkgroupJoined(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE), //
            TalkgroupLeft(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE + 1), //
            CrowdCallJoined(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE), //
            CrowdCallLeft(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 1), //
            CrowdCallUserAdded(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 2), //
            CrowdCallUserRemoved(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 3), //
            CrowdCallAliasChanged(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 4), //
            CrowdCallDeleted(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 5), //
            LocationSharingActivated(CONTROL_SUBTYPE_LOCATION_BASE), //
            LocationSharingDeactivated(CONTROL_SUBTYPE_LOCATION_BASE + 1), //
            LocationSharingWaiting(CONTROL_SUBTYPE_LOCATION_BASE + 2), //
            ;
            /**
             * Reverse lookup from stored value to constant, filled in the static block. Java
             * initializes an enum's static fields after its constants, so values() is already
             * complete when the block runs.
             */
            static SparseArray<EventControlSubtype> sEnumMapping = new SparseArray<EventControlSubtype>();
            static {
                for (EventControlSubtype s : values()) {
                    sEnumMapping.put(s.getValue(), s);
                }
            }

            private int value;

            private EventControlSubtype(int value) {
                this.value = value;
            }

            public int getValue() {
                return this.value;
            }

            /**
             * Returns the constant whose value equals the argument, or null when none has it; for
             * example 5004 gives CrowdCallAliasChanged and 5006 gives null.
             */
            public static EventControlSubtype valueOf(int value) {
                return sEnumMapping.get(value);
            }
        }
    }

    /**
     * Maps an old crowd control subtype to its new value: 5001 becomes 5000 (CrowdCallJoined),
     * 5002 becomes 5001 (CrowdCallLeft), and 5004 and 5005 keep their numbers. Old subtype 5003 is
     * absent because getAffiliationSubType splits it by its JSON payload instead.
     * SparseIntArray.get returns 0 for any key not put here.
     */
    @SuppressWarnings("boxing")
    private static SparseIntArray crowdAffiliationMap = new SparseIntArray();
    static {
        crowdAffiliationMap.put(5001, EventControlSubtype.CrowdCallJoined.getValue());
        crowdAffiliationMap.put(5002, EventControlSubtype.CrowdCallLeft.getValue());
        crowdAffiliationMap.put(5005, EventControlSubtype.CrowdCallDeleted.getValue());
        crowdAffiliationMap.put(5004, EventControlSubtype.CrowdCallAliasChanged.getValue());
    }

    /**
     * Old talkgroup control subtypes 4001 and 4002 become TalkgroupJoined (4000) and TalkgroupLeft
     * (4001).
     */
    @SuppressWarnings("boxing")
    private static SparseIntArray talkgroupAffiliationMap = new SparseIntArray();
    static {
        talkgroupAffiliationMap.put(4001, EventControlSubtype.TalkgroupJoined.getValue());
        talkgroupAffiliationMap.put(4002, EventControlSubtype.TalkgroupLeft.getValue());
    }

    /**
     * Maps an old call type to a direction ordinal: types 1 and 3 become Incoming (0) and type 2
     * becomes Outgoing (1). Any other type, including the control types 4 and 5, reads back as the
     * default 0, which is also Incoming.
     */
    @SuppressWarnings("boxing")
    private static SparseIntArray typeDirectionMap = new SparseIntArray();
    static {
        typeDirectionMap.put(1, EventDirection.Incoming.ordinal());
        typeDirectionMap.put(3, EventDirection.Incoming.ordinal());
        typeDirectionMap.put(2, EventDirection.Outgoing.ordinal());
    }

    /**
     * Maps an old number type to a call subtype ordinal: 1001, 1002 and 1004 give Private (0),
     * 1003 gives Talkgroup (1), 1008 gives Crowd (2) and 1007 gives FullDuplex (3). Unlisted
     * number types read back as 0, the same as Private.
     */
    @SuppressWarnings("boxing")
    private static SparseIntArray numberTypeCallSubTypeMap = new SparseIntArray();
    static {
        numberTypeCallSubTypeMap.put(1001,
                EventCallSubtype.Private.ordinal());
        numberTypeCallSubTypeMap.put(1004,
                EventCallSubtype.Private.ordinal());
        numberTypeCallSubTypeMap.put(1002,
                EventCallSubtype.Private.ordinal());
        numberTypeCallSubTypeMap.put(1003,
                EventCallSubtype.Talkgroup.ordinal());
        numberTypeCallSubTypeMap.put(1007,
                EventCallSubtype.FullDuplex.ordinal());
        numberTypeCallSubTypeMap.put(1008, EventCallSubtype.Crowd.ordinal());
    }

    /**
     * Pair of the new type and subtype that getCallType computes for one old calls row. As an
     * inner class, it is only created from instance methods of the upgrader.
     */
    class ConversationType {
        private final int type;
        private final int subType;

        public ConversationType(int type, int subType) {
            this.type = type;
            this.subType = subType;
        }

        public int getType() {
            return this.type;
        }

        public int getSubType() {
            return this.subType;
        }

    }

    /**
     * Runs the whole 111-to-112 migration. The order of the scripts matters: later steps read
     * tables that earlier steps create or fill. The drops come only after migrateEvents has read
     * calls, and after conversation has read threads and capabilities.
     */
    @Override
    public void upgrade(SQLiteDatabase db) {

        final int version = db.getVersion();
        // Accepts only version 111, so upgrades must be chained one step at a time and this step
        // cannot be applied twice.
        if (version != MIN_VERSION) {
            throw new InvalidParameterException(
                    "Database version different from expected, expected: " + MIN_VERSION + " got: "
                            + version);
        }
        OLog.i(TAG, "onUpgrade, upgrading to db version 112");

        // Delete calls without a thread and number type 1006 calls outside the
        // talkgroup affiliation subtypes
        DbUtils.executeSqlScript(db,
                "DELETE FROM calls WHERE thread_id NOT IN (SELECT _id FROM threads); DELETE FROM calls WHERE numbertype = "
                        + "1006"
                        + " AND subtype NOT BETWEEN "
                        + DBModel112Constants.CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE
                        + " AND " + (DBModel112Constants.CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE + 3) + ";");

        // TALKGROUP numberType uses numbers as address, from now on we prepend
        // '#' to identify which addresses are talkgroup and which addresses are
        // private_audio
        DbUtils.executeSqlScript(
                db,
                "UPDATE calls SET number='#'||number WHERE numbertype = "
                        + "1003" + " OR numbertype = "
                        + "1006" + " AND number NOT LIKE '#%';" + //
                        "UPDATE threads SET number='#'||number WHERE numbertype = "
                        + "1003" + " OR numbertype = "
                        + "1006" + " AND number NOT LIKE '#%';");

        // Create tables that changes from old to new data model
        DbUtils.executeSqlScript(
                db,
                // capabilities
                "CREATE TABLE capabilities_NEW "
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "address TEXT NOT NULL UNIQUE, "
                        + "timestamp INTEGER NOT NULL, "
                        + "type_bitmask INTEGER NOT NULL, "
                        + "omicron_call_fail_count INTEGER, omicron_call_fail_timestamp INTEGER);"
                        + "UPDATE capabilities SET capability_acquire_time = 0 WHERE capability_acquire_time IS NULL;"
                        + "UPDATE capabilities SET feature_capabilities = 0 WHERE feature_capabilities IS NULL;"
                        + "INSERT INTO capabilities_NEW (address, timestamp, type_bitmask, omicron_call_fail_count, "
                        + "omicron_call_fail_timestamp) "
                        + "SELECT number, capability_acquire_time, feature_capabilities, om_fail_count, om_fail_time "
                        + "FROM capabilities WHERE number IS NOT NULL GROUP BY number;");

        // crowd table
        DbUtils.executeSqlScript(
                db,
                "CREATE TABLE crowd_NEW "
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "alias TEXT, "
                        + "alias_normalized TEXT, "
                        + "address TEXT NOT NULL UNIQUE, "
                        + "owner_address TEXT NOT NULL, "
                        + "version INTEGER NOT NULL, "
                        + "is_active INTEGER NOT NULL DEFAULT 0);"
                        + "INSERT INTO crowd_NEW (_id, alias, alias_normalized, address, owner_address, version, is_active) "
                        + "SELECT _id, alias, alias_normalized, server_id, owner_id, version, active FROM crowd;");

        // Members keep their crowd_id values unchanged; these stay valid because crowd_NEW copied
        // each crowd _id as it was. android_contact_id is left null for every migrated member.
        DbUtils.executeSqlScript(
                db,
                "CREATE TABLE crowd_member_NEW "
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "address TEXT, "
                        + "crowd_id INTEGER NOT NULL REFERENCES crowd ON DELETE CASCADE, "
                        + "android_contact_id INTEGER,"
                        + "UNIQUE (crowd_id, address));"
                        + "INSERT INTO crowd_member_NEW (address, crowd_id) "
                        + "SELECT ufmi, crowd_id FROM crowd_member;");

        // conversation
        DbUtils.executeSqlScript(
                db,
                "CREATE TABLE conversation "
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "address TEXT NOT NULL, "
                        + "android_contact_id INTEGER, "
                        + "crowd_id INTEGER REFERENCES crowd ON DELETE CASCADE, "
                        + "last_event_timestamp INTEGER, "
                        + "has_new_event INTEGER NOT NULL DEFAULT 0, "
                        + "share_location_enabled INTEGER NOT NULL DEFAULT 0);"
                        + "UPDATE threads SET new = 0 WHERE new IS NULL;"
                        + "INSERT INTO conversation (address, crowd_id, last_event_timestamp, has_new_event) "
                        + "SELECT t.number, c._id, t.date, t.new FROM threads as t "
                        + " LEFT JOIN crowd_NEW as c ON c.address = t.number WHERE t.number IS NOT NULL;"
                        + "UPDATE conversation SET share_location_enabled = 1 WHERE conversation.address IN (SELECT capabilities.number FROM conversation, capabilities WHERE capabilities.number = conversation.address AND capabilities.share_location = 1);");

        // conversation events
        DbUtils.executeSqlScript(
                db,
                "CREATE TABLE conversation_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "direction INTEGER NOT NULL, " + "duration INTEGER, "
                        + "missed INTEGER NOT NULL DEFAULT 0, " + "timestamp INTEGER NOT NULL, "
                        + "type INTEGER NOT NULL, " + "subtype INTEGER NOT NULL, "
                        + "originator_address TEXT, " + "control_message_data TEXT, "
                        + "conversation_id INTEGER NOT NULL REFERENCES conversation ON DELETE CASCADE, "
                        + "location_id INTEGER REFERENCES location ON DELETE CASCADE, "
                        + "myinfo_id REFERENCES myinfo ON DELETE CASCADE, "
                        + "media_id REFERENCES media ON DELETE CASCADE ON UPDATE CASCADE);");
        // location
        DbUtils.executeSqlScript(
                db,
                "CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "country TEXT, " + "state TEXT, " + "city TEXT, " + "description TEXT, "
                        + "latitude REAL NOT NULL, " + "longitude REAL NOT NULL" + ");");
        // myinfo
        DbUtils.executeSqlScript(
                db,
                "CREATE TABLE myinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "name TEXT, " + "ptt1 TEXT, " + "ptt2 TEXT, " + "phone1 TEXT, "
                        + "phone1_type TEXT, phone2 TEXT, " + "phone2_type TEXT, " + "mail1 TEXT, "
                        + "mail1_type TEXT, " + "mail2 TEXT, " + "mail2_type TEXT, "
                        + "talkgroup INTEGER);");
        // media
        DbUtils.executeSqlScript(
                db,
                "CREATE TABLE media"
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "remote_id TEXT, " + "text TEXT, path TEXT UNIQUE, status INTEGER);");

        // campaign
        DbUtils.executeSqlScript(
                db,
                "CREATE TABLE campaign (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "campaign_id TEXT NOT NULL UNIQUE);");

        // Migrate call events
        migrateEvents(db);

        // Drop old tables and change names of new tables
        DbUtils.executeSqlScript(
                db,
                "DROP TABLE capabilities;"
                        + "DROP TABLE calls;"
                        + "DROP TABLE crowd;"
                        + "DROP TABLE crowd_member;"
                        + "DROP TABLE addresses;"
                        + "DROP TABLE threads;");
        // The renames must follow the DROP script, because the target names stay taken until the
        // old tables are gone. conversation and the other new tables already have their final
        // names.
        DbUtils.executeSqlScript(
                db,
                "ALTER TABLE capabilities_NEW RENAME TO capabilities;"
                        + "ALTER TABLE crowd_NEW RENAME TO crowd;"
                        + "ALTER TABLE crowd_member_NEW RENAME TO crowd_member;");

        // Change to next db version
        db.setVersion(112);
    }

    /**
     * Copies every calls row into conversation_events inside one transaction, so a failure
     * anywhere commits none of the event, media, location or myinfo inserts. Each row finds its
     * conversation by matching number to address, which is why this runs after conversation is
     * filled and before calls is dropped.
     */
    private void migrateEvents(SQLiteDatabase db) {
        // The order of the select list must match the ordinals of MigrateEventsCallQueryIndex,
        // because the loop reads columns by those ordinals rather than by name.
        String eventQuery = "SELECT "
                + "conv._id as conversation_id, "
                + "call.type, call.subtype, call.date, call.duration, call.crowd_orig_id, call.auxdata, call.vnid, " //
                + "call.status, call.location_data, call.numbertype " //
                + "FROM calls as call " //
                + " LEFT JOIN conversation as conv ON conv.address = call.number;";

        Cursor c = null;
        try {
            // The transaction starts before the query so the reads and all inserts form one unit;
            // endTransaction in finally rolls back unless setTransactionSuccessful was reached.
            db.beginTransaction();
            c = db.rawQuery(eventQuery, null);

            if (c != null) {
                // One ContentValues is reused for every insert in the loop, so each use clears it
                // first. Without the clear, keys from a media or location insert would leak into
                // the next table's row.
                ContentValues values = new ContentValues();

                while (c.moveToNext()) {
                    final long conversationId = c
                            .getLong(MigrateEventsCallQueryIndex.CONVERSATION_ID.ordinal());
                    final int type = c.getInt(MigrateEventsCallQueryIndex.TYPE.ordinal());
                    final int subType = c.getInt(MigrateEventsCallQueryIndex.SUBTYPE.ordinal());
                    final long timestamp = c.getLong(MigrateEventsCallQueryIndex.DATE.ordinal());
                    final long duration = c.getLong(MigrateEventsCallQueryIndex.DURATION.ordinal());
                    final String crowdOriginator = c.getString(MigrateEventsCallQueryIndex.CROWD_ORIG_ID
                            .ordinal());
                    final String auxData = c.getString(MigrateEventsCallQueryIndex.AUX_DATA.ordinal());
                    final String vnId = c.getString(MigrateEventsCallQueryIndex.VNID.ordinal());
                    final int status = c.getInt(MigrateEventsCallQueryIndex.STATUS.ordinal());
                    final String locationData = c.getString(MigrateEventsCallQueryIndex.LOCATION_DATA
                            .ordinal());
                    final int numberType = c.getInt(MigrateEventsCallQueryIndex.NUMBER_TYPE.ordinal());

                    // Old subtype 3001 marks a voice note, and number type 1004 marks a row whose
                    // auxData carries MyInfo data as an intent URI.
                    boolean isVoiceNote = subType == 3001;
                    boolean hasLocationData = locationData != null;
                    boolean isMyInfoEvent = numberType == 1004;

                    // Insert media
                    long mediaId = -1;
                    // A voice note stores its remote id, its file path (taken from auxData) and
                    // its status as a media row, and the event links to the new id. db.insert
                    // returns -1 on failure, which the later check treats the same as no media.
                    if (isVoiceNote) {
                        values.clear();
                        values.put("remote_id", vnId);
                        values.put("path", auxData);
                        values.put("status", status);
                        mediaId = db.insert("media", null, values);
                    }

                    // Insert location
                    long locationId = -1;
                    if (hasLocationData) {
                        // location_data is read as "lat:long"; for example "45.1:-93.2" gives
                        // latitude "45.1" and longitude "-93.2". The parts are put as strings and
                        // converted by the REAL column affinity.
                        String[] latlong = locationData.split(":");
                        values.clear();
                        values.put("latitude", latlong[0]);
                        values.put("longitude", latlong[1]);
                        locationId = db.insert("location", null, values);
                    }

                    // Insert MyInfo
                    long myInfoId = -1;
                    if (isMyInfoEvent) {
                        // Returns -1 when auxData is not a valid intent URI or carries no MyInfo
                        // extra; the event then gets no myinfo_id.
                        myInfoId = insertMyInfo(db, values, auxData);
                    }

                    // Direction comes from the old type alone, so control rows (types 4 and 5) are
                    // stored as Incoming through the map's default of 0.
                    long direction = typeDirectionMap.get(type);
                    ConversationType convType = getCallType(type, numberType, subType, auxData);

                    // Insert conversation event
                    values.clear();
                    values.put("conversation_id", conversationId);
                    values.put("type", convType.getType());
                    values.put("subtype", convType.getSubType());
                    // Old type 3 is a missed incoming call; every other row relies on the column's
                    // default of 0.
                    if (type == 3) {
                        values.put("missed", 1);
                    }
                    // The -1 checks here and below keep foreign key columns null when no related
                    // row was created, instead of storing -1.
                    if (myInfoId != -1) {
                        values.put("myinfo_id", myInfoId);
                    }
                    values.put("direction", direction);
                    values.put("timestamp", timestamp);
                    values.put("duration", duration);
                    if (mediaId != -1) {
                        values.put("media_id", mediaId);
                    }
                    if (locationId != -1) {
                        values.put("location_id", locationId);
                    }

                    // Non-control events keep crowd_orig_id as their originator. Control events
                    // replace it with the address parsed from auxData, which is non-null only for
                    // crowd user added or removed events.
                    String originatorAddress = crowdOriginator;
                    if (convType.getType() == DBModel112Constants.EventType.Control.ordinal()) {
                        originatorAddress = getCrowdOriginatorAddress(convType, auxData);
                    }
                    // Null or empty originators are left out, so the column stays null.
                    if (!TextUtils.isEmpty(originatorAddress)) {
                        values.put("originator_address", originatorAddress);
                    }

                    // Only alias-change control events yield a value here; it is stored as
                    // control_message_data.
                    String newAlias = getNewAlias(convType, auxData);
                    if (!TextUtils.isEmpty(newAlias)) {
                        values.put("control_message_data", newAlias);
                    }
                    db.insert("conversation_events", null, values);
                }
            }

            // Reached only when every row was processed without an exception; a thrown exception
            // skips it, and the transaction then rolls back.
            db.setTransactionSuccessful();
        } finally {

            // Commits if the transaction was marked successful and rolls back otherwise. The
            // cursor is closed afterwards, whether or not the loop finished.
            db.endTransaction();
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the new crowd alias from the "aliasChanged" key of the auxData JSON, but only for
     * subtype CrowdCallAliasChanged (5004); for example {"aliasChanged":"Team A"} gives "Team A".
     * Any other subtype, a missing key or unparseable JSON gives null.
     */
    private String getNewAlias(ConversationType convType, String auxData) {
        String newAlias = null;
        if (convType.getSubType() == EventControlSubtype.CrowdCallAliasChanged.getValue()) {
            JSONObject jsonData;
            try {
                jsonData = new JSONObject(auxData);
                if (jsonData.has("aliasChanged")) {
                    newAlias = jsonData.getString("aliasChanged");
                }
            } catch (JSONException e) {
                // In case JSON is invalid, nothing to write here
            }
        }
        return newAlias;
    }

    /**
     * Used for CrowdCallUserAdded (5002) and CrowdCallUserRemoved (5003), and gives null for any
     * other subtype. Reads the member address from the "add" key, or from "remove" when "add" is
     * absent, then keeps the text before the first '@'; for example {"remove":"555*1*22@host"}
     * gives "555*1*22". When neither key exists, getString throws and the result stays null.
     */
    private String getCrowdOriginatorAddress(ConversationType convType, String auxData) {
        String crowdOriginatorAddress = null;
        if (convType.getSubType() == EventControlSubtype.CrowdCallUserAdded.getValue()
                || convType.getSubType() == EventControlSubtype.CrowdCallUserRemoved.getValue()) {
            JSONObject jsonData;
            try {
                jsonData = new JSONObject(auxData);
                if (jsonData.has("add")) {
                    crowdOriginatorAddress = jsonData.getString("add");
                } else {
                    crowdOriginatorAddress = jsonData.getString("remove");
                }
            } catch (JSONException e) {
                // In case JSON is invalid, we don't have the originator
            }
        }
        // Keep only the part before '@'
        if (!TextUtils.isEmpty(crowdOriginatorAddress)) {
            // A value without '@' is kept whole, since split then returns the entire string as
            // element 0.
            crowdOriginatorAddress = crowdOriginatorAddress.split("@")[0];
        }
        return crowdOriginatorAddress;
    }

    /**
     * Parses auxData as an intent URI and reads its MYINFO_XMPP extra, a ';'-separated list whose
     * first eleven fields map in order to name, ptt1, ptt2, phone1, phone1_type, phone2,
     * phone2_type, mail1, mail1_type, mail2 and mail2_type. Only non-empty fields are put, so
     * empty ones stay null in the row, and talkgroup is never set here. Returns the new row id, or
     * -1 for a malformed URI or an empty extra.
     */
    private long insertMyInfo(SQLiteDatabase db, ContentValues values, String auxData) {
        long myInfoId = -1;

        try {
            // The caller shares values across all its inserts, so it is cleared before any MyInfo
            // field is added.
            values.clear();
            Intent intent = Intent.parseUri(auxData, 0);
            String myinfoString = intent
                    .getStringExtra("motorola.intent.extra.MYINFO_XMPP");
            if (!TextUtils.isEmpty(myinfoString)) {
                // TextUtils.split keeps empty fields, including trailing ones, so each field keeps
                // its position and the indexes below stay aligned.
                String[] mi = TextUtils.split(myinfoString, ";");
                String name = mi[0];
                String ptt1 = mi[1];
                String ptt2 = mi[2];
                String phone1 = mi[3];
                String phone1_type = mi[4];
                String phone2 = mi[5];
                String phone2_type = mi[6];
                String mail1 = mi[7];
                String mail1_type = mi[8];
                String mail2 = mi[9];
                String mail2_type = mi[10];

                if (!TextUtils.isEmpty(name)) {
                    values.put("name", name);
                }
                if (!TextUtils.isEmpty(ptt1)) {
                    values.put("ptt1", ptt1);
                }
                if (!TextUtils.isEmpty(ptt2)) {
                    values.put("ptt2", ptt2);
                }
                if (!TextUtils.isEmpty(phone1)) {
                    values.put("phone1", phone1);
                }
                if (!TextUtils.isEmpty(phone1_type)) {
                    values.put("phone1_type", phone1_type);
                }
                if (!TextUtils.isEmpty(phone2)) {
                    values.put("phone2", phone2);
                }
                if (!TextUtils.isEmpty(phone2_type)) {
                    values.put("phone2_type", phone2_type);
                }
                if (!TextUtils.isEmpty(mail1)) {
                    values.put("mail1", mail1);
                }
                if (!TextUtils.isEmpty(mail1_type)) {
                    values.put("mail1_type", mail1_type);
                }
                if (!TextUtils.isEmpty(mail2)) {
                    values.put("mail2", mail2);
                }
                if (!TextUtils.isEmpty(mail2_type)) {
                    values.put("mail2_type", mail2_type);
                }

                myInfoId = db.insert("myinfo", null, values);
            }
        } catch (URISyntaxException e) {
            // A malformed URI is only logged; the event is still migrated, without MyInfo.
            OLog.e(TAG, "readFromIntent, wrong uri = " + auxData);
        }
        return myInfoId;
    }

    /**
     * Picks the new type and subtype, checking cases in order. Subtype 3001 comes first, so a
     * voice note becomes Media/VoiceNote (2, 1) whatever its number type. Next, number type 1002
     * becomes Alert with subtype Private (1, 0), and old types 4 and 5 become Control with a
     * subtype from getControlSubType. Everything else becomes Call with its subtype from
     * numberTypeCallSubTypeMap; for example type 2 with number type 1003 gives (0, 1).
     */
    private ConversationType getCallType(int type, int numberType, int subType, String auxData) {
        ConversationType callType = null;
        if (subType == 3001) {
            callType = new ConversationType(EventType.Media.ordinal(),
                    EventMediaSubtype.VoiceNote.ordinal());
        } else if (numberType == 1002) {
            callType = new ConversationType(EventType.Alert.ordinal(),
                    numberTypeCallSubTypeMap.get(numberType));
        } else if (type == 5 || type == 4) {
            callType = new ConversationType(EventType.Control.ordinal(), getControlSubType(type,
                    numberType, subType, auxData));
        } else {
            callType = new ConversationType(EventType.Call.ordinal(),
                    numberTypeCallSubTypeMap.get(numberType));
        }
        return callType;
    }

    /**
     * Old type 4 is an affiliation change and type 5 a location-sharing change; any other type
     * gives -1.
     */
    private int getControlSubType(int type, int numberType, int subType, String auxData) {
        int controlSubType = -1;
        switch (type) {
            case 4:
                controlSubType = getAffiliationSubType(numberType, subType, auxData);
                break;
            case 5:
                controlSubType = getLocationSubType(auxData);
                break;
            default:
                break;
        }
        return controlSubType;
    }

    /**
     * auxData holds the sharing flag as text. Null gives LocationSharingWaiting (6002) and "true"
     * in any letter case gives LocationSharingActivated (6000). Any other text, such as "false" or
     * "yes", gives LocationSharingDeactivated (6001).
     */
    private int getLocationSubType(String auxData) {
        int locationSubType;
        if (auxData != null) {
            boolean locationSharingStatus = Boolean.parseBoolean(auxData);
            if (locationSharingStatus) {
                locationSubType = DBModel112Constants.EventControlSubtype.LocationSharingActivated
                        .getValue();
            } else {
                locationSubType = DBModel112Constants.EventControlSubtype.LocationSharingDeactivated
                        .getValue();
            }
        } else {
            locationSubType = DBModel112Constants.EventControlSubtype.LocationSharingWaiting
                    .getValue();
        }
        return locationSubType;
    }

    /**
     * Crowd rows (number type 1008) and talkgroup rows (1006) translate through their maps, where
     * a subtype missing from the map gives 0. Any other number type keeps -1, and so does crowd
     * subtype 5003 with unparseable JSON.
     */
    private int getAffiliationSubType(int numberType, int subType, String auxData) {
        int affiliationSubType = -1;
        switch (numberType) {
            case 1008:
                // Old subtype 5003 covers both member changes: an "add" key picks
                // CrowdCallUserAdded (5002), and anything else picks CrowdCallUserRemoved (5003).
                if (subType == 5003) {
                    JSONObject jsonData;
                    try {
                        jsonData = new JSONObject(auxData);
                        if (jsonData.has("add")) {
                            affiliationSubType = EventControlSubtype.CrowdCallUserAdded.getValue();
                        } else {
                            affiliationSubType = EventControlSubtype.CrowdCallUserRemoved
                                    .getValue();
                        }
                    } catch (JSONException e) {
                        // In case of invalid data, the subtype stays unset
                    }
                } else {
                    // For example, old subtype 5001 gives 5000 (CrowdCallJoined).
                    affiliationSubType = crowdAffiliationMap.get(subType);
                }
                break;
            case 1006:
                // For example, 4002 gives 4001 (TalkgroupLeft). upgrade has already deleted 1006
                // rows whose subtypes fall outside 4000 to 4003.
                affiliationSubType = talkgroupAffiliationMap.get(subType);
                break;

            default:
                break;
        }
        return affiliationSubType;
    }
}
