/*
 * SQL text for the app's SQLite schema: one CREATE TABLE statement per table, plus a script that
 * drops every current table and three more named in OldTableNames. The helper runs each CREATE
 * string through execSQL one at a time. DROP_ALL_TABLES holds many statements and must go through
 * DbUtils.executeSqlScript, which splits it on semicolons. A column that REFERENCES a table
 * without naming a column points at that table's _id primary key, and its CASCADE actions apply
 * only while foreign keys are switched on.
 */
package com.motorola.ptt.data.db;

interface DbConstants {

    /**
     * address is UNIQUE, so inserting a second row for the same address fails unless the caller
     * picks a conflict strategy such as replace.
     */
    String CREATE_CAPABILITIES_TABLE = "CREATE TABLE capabilities ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "address TEXT NOT NULL UNIQUE, "
            + "timestamp INTEGER NOT NULL, "
            + "type_bitmask INTEGER NOT NULL, "
            + "omicron_call_fail_count INTEGER, "
            + "omicron_call_fail_timestamp INTEGER"
            + ");";

    String CREATE_LOCATION_TABLE = "CREATE TABLE location ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "country TEXT, "
            + "state TEXT, "
            + "city TEXT, "
            + "description TEXT, "
            + "latitude REAL NOT NULL, "
            + "longitude REAL NOT NULL);";

    /**
     * Deleting a crowd row deletes every conversation whose crowd_id points at it; has_new_event
     * and share_location_enabled are 0 when an insert leaves them out.
     */
    String CREATE_CONVERSATION_TABLE = "CREATE TABLE conversation"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "address TEXT NOT NULL UNIQUE, "
            + "android_contact_id INTEGER, "
            + "crowd_id INTEGER REFERENCES "
            + "crowd ON DELETE CASCADE, "
            + "last_event_timestamp INTEGER, "
            + "has_new_event INTEGER NOT NULL DEFAULT 0, "
            + "share_location_enabled INTEGER NOT NULL DEFAULT 0);";

    /**
     * Each event must belong to a conversation and is deleted with it; deleting the linked
     * location, myinfo or media row also deletes the event, and a changed media _id is copied into
     * media_id. myinfo_id and media_id declare no type, so SQLite gives them no type affinity.
     */
    String CREATE_CONVERSATION_EVENTS_TABLE = "CREATE TABLE "
            + "conversation_events"
            + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "direction INTEGER NOT NULL, "
            + "duration INTEGER, "
            + "missed INTEGER NOT NULL DEFAULT 0, "
            + "timestamp INTEGER NOT NULL, "
            + "type INTEGER NOT NULL, "
            + "subtype INTEGER NOT NULL, "
            + "originator_address TEXT, "
            + "control_message_data TEXT, "
            + "conversation_id INTEGER NOT NULL REFERENCES "
            + "conversation ON DELETE CASCADE, "
            + "location_id INTEGER REFERENCES "
            + "location ON DELETE CASCADE, "
            + "myinfo_id REFERENCES "
            + "myinfo ON DELETE CASCADE, "
            + "media_id REFERENCES "
            + "media ON DELETE CASCADE ON UPDATE CASCADE"
            + ");";

    String CREATE_MYINFO_TABLE = "CREATE TABLE myinfo"
            + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT, "
            + "ptt1 TEXT, "
            + "ptt2 TEXT, "
            + "phone1 TEXT, "
            + "phone1_type INTEGER, "
            + "phone2 TEXT, "
            + "phone2_type INTEGER, "
            + "mail1 TEXT, "
            + "mail1_type INTEGER, "
            + "mail2 TEXT, "
            + "mail2_type INTEGER, "
            + "talkgroup INTEGER"
            + ");";

    /**
     * path is UNIQUE, yet SQLite treats NULLs as distinct, so many rows may have no path.
     */
    String CREATE_MEDIA_TABLE = "CREATE TABLE media("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "remote_id"
            + " TEXT, " + "text" + " TEXT, " + "path" + " TEXT UNIQUE, " + "status" + " INTEGER);";

    String CREATE_CROWD_TABLE = "CREATE TABLE crowd ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "alias TEXT, "
            + "alias_normalized TEXT, "
            + "address TEXT NOT NULL UNIQUE, "
            + "owner_address TEXT NOT NULL, "
            + "version INTEGER NOT NULL, "
            + "is_active INTEGER NOT NULL DEFAULT 0"
            + ");";

    String CREATE_CAMPAIGN_TABLE = "CREATE TABLE campaign ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "campaign_id TEXT NOT NULL UNIQUE);";

    /**
     * The pair (crowd_id, address) is unique: one address may sit in many crowds but only once in
     * each.
     */
    String CREATE_CROWD_MEMBER_TABLE = "CREATE TABLE crowd_member ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "address TEXT, "
            + "crowd_id INTEGER NOT NULL REFERENCES "
            + "crowd ON DELETE CASCADE, "
            + "android_contact_id INTEGER," +
            "UNIQUE (crowd_id, address));";

    String CREATE_NEW_CONTACTS_TABLE = "CREATE TABLE new_contacts ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "contact_id INTEGER NOT NULL UNIQUE);";

    /**
     * IF EXISTS makes each drop do nothing when the table is absent, so the repeated crowd,
     * crowd_member and capabilities drops are harmless and the script runs whatever tables exist.
     */
    String DROP_ALL_TABLES = "DROP TABLE IF EXISTS capabilities;"
            + "DROP TABLE IF EXISTS " + OldTableNames.CALLS + ";"
            + "DROP TABLE IF EXISTS crowd;"
            + "DROP TABLE IF EXISTS crowd_member;"
            + "DROP TABLE IF EXISTS " + OldTableNames.CADDRESSES + ";"
            + "DROP TABLE IF EXISTS " + OldTableNames.CTHREADS + ";"
            + "DROP TABLE IF EXISTS conversation;"
            + "DROP TABLE IF EXISTS conversation_events;"
            + "DROP TABLE IF EXISTS media;"
            + "DROP TABLE IF EXISTS location;"
            + "DROP TABLE IF EXISTS myinfo;"
            + "DROP TABLE IF EXISTS crowd;"
            + "DROP TABLE IF EXISTS crowd_member;"
            + "DROP TABLE IF EXISTS capabilities;"
            + "DROP TABLE IF EXISTS new_contacts;"
            + "DROP TABLE IF EXISTS campaign;";

    /**
     * CALLS, CADDRESSES and CTHREADS are spliced into DROP_ALL_TABLES; createTables creates none
     * of those three.
     */
    interface OldTableNames {

        String CADDRESSES = "addresses";

        String CTHREADS = "threads";

        String CROWD = "crowd";

        String CROWD_MEMBER = "crowd_member";

        String CALLS = "calls";

        String CAPABILITIES = "capabilities";

    }
}
