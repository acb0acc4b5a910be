/*
 * Holds the SQL that moves the old IDEN tables (calls, threads, capabilities, crowd, crowd_member,
 * addresses) into a conversation-based model. Several constants pack more than one
 * semicolon-separated statement into one string, and they depend on each other's tables.
 * MIGRATE_CROWD builds crowd_NEW, which MIGRATE_CONVERSATIONS joins against, and any read of old
 * calls, such as MIGRATE_EVENTS_CALLS_QUERY, must come before DROP_OLD_TABLES. RENAME_NEW_TABLES
 * can only succeed after that drop, since each _NEW table takes a dropped table's name. New-model
 * names are written as literals, while old names come from IOldDataModelConstants.
 */
package com.motorola.ptt.data.db.upgrade;

import com.motorola.ptt.data.db.upgrade.IOldDataModelConstants.OldColumnConstants;

interface INewModelDbUpgradeConstants {
	/**
	 * Intent extra key rather than SQL; it is the only constant here that is not a database
	 * statement.
	 */
	static String EXTRA_MYINFO_XMPP = "motorola.intent.extra.MYINFO_XMPP";

	/**
	 * Prefixes '#' to the number of talkgroup rows (numbertype 1003 or 1006) in both calls and
	 * threads, so calls still match conversations built from threads. The NOT LIKE '#%' guard
	 * makes it repeatable: '42' becomes '#42', and a second run leaves '#42' alone.
	 */
	static String FIX_TG_ADDRESSES = "UPDATE calls SET number='#'"
			+ "||number WHERE (numbertype = "
			+ IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_TALKGROUP
			+ " OR numbertype = "
			+ IOldDataModelConstants.IOldCallLogConstants.IDEN_TALKGROUP_AFFILIATION
			+ ") AND number NOT LIKE '#%';"
			+ "UPDATE threads SET number='#'"
			+ "||number WHERE (numbertype = "
			+ IOldDataModelConstants.IOldCallLogConstants.IDEN_DISPATCH_TALKGROUP
			+ " OR numbertype = "
			+ IOldDataModelConstants.IOldCallLogConstants.IDEN_TALKGROUP_AFFILIATION
			+ ") AND number NOT LIKE '#%';";

	/**
	 * First deletes calls whose thread_id matches no threads._id. It then deletes affiliation rows
	 * (numbertype 1006) whose subtype lies outside the inclusive range 4000..4003. For example,
	 * subtype 4002 is kept and 5001 is deleted; a NULL subtype makes NOT BETWEEN yield NULL, so
	 * such rows survive.
	 */
	static String CLEAN_OLD_DB_INCONSISTENCIES = "DELETE FROM "
			+ IOldDataModelConstants.OldTableNames.CALLS + " WHERE "
			+ OldColumnConstants.IdenCallsColumns.THREAD_ID + " NOT IN "
			+ "(SELECT " + OldColumnConstants.ConvThreadsColumns.THREAD_ID
			+ " FROM " + IOldDataModelConstants.OldTableNames.CTHREADS + "); DELETE FROM "
			+ IOldDataModelConstants.OldTableNames.CALLS + " WHERE " + OldColumnConstants.IdenCallsColumns.CACHED_NUMBER_TYPE + " = "
			+ IOldDataModelConstants.IOldCallLogConstants.IDEN_TALKGROUP_AFFILIATION
			+ " AND " + OldColumnConstants.IdenCallsColumns.SUBTYPE + " NOT BETWEEN "
			+ IOldDataModelConstants.IOldCallLogConstants.SUBTYPE_AFFILIATION_BASE
			+ " AND "
			+ (IOldDataModelConstants.IOldCallLogConstants.SUBTYPE_AFFILIATION_BASE + 3) + ";";

	/**
	 * NULL new flags are set to 0 first because has_new_event is NOT NULL, and threads with a NULL
	 * number are skipped because address is NOT NULL. The LEFT JOIN needs crowd_NEW to exist
	 * already and leaves crowd_id NULL for threads that are not crowds. The last UPDATE sets
	 * share_location_enabled only where a capabilities row with the same number has share_location
	 * = 1, so it must run before capabilities is dropped.
	 */
	static String MIGRATE_CONVERSATIONS = "CREATE TABLE "
			+ "conversation" + " ("
			+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "address" + " TEXT NOT NULL, "
			+ "android_contact_id" + " INTEGER, "
			+ "crowd_id" + " INTEGER REFERENCES "
			+ "crowd" + " ON DELETE CASCADE, "
			+ "last_event_timestamp" + " INTEGER, "
			+ "has_new_event" + " INTEGER NOT NULL DEFAULT 0, "
			+ "share_location_enabled"
			+ " INTEGER NOT NULL DEFAULT 0);" + "UPDATE "
			+ IOldDataModelConstants.OldTableNames.CTHREADS + " SET "
			+ OldColumnConstants.ConvThreadsColumns.NEW
			+ " = 0 WHERE " + OldColumnConstants.ConvThreadsColumns.NEW
			+ " IS NULL;" + "INSERT INTO "
			+ "conversation" + " ("
			+ "address" + ", "
			+ "crowd_id" + ", "
			+ "last_event_timestamp" + ", "
			+ "has_new_event" + ") SELECT "
			+ "t." + OldColumnConstants.ConvThreadsColumns.NUMBER
			+ ", c." + OldColumnConstants.CrowdColumns._ID + ", "
			+ "t." + OldColumnConstants.ConvThreadsColumns.DATE + ", "
			+ "t." + OldColumnConstants.ConvThreadsColumns.NEW + " FROM "
			+ IOldDataModelConstants.OldTableNames.CTHREADS + " as t "
			+ " LEFT JOIN " + "crowd_NEW"
			+ " as c ON c." + "address"
			+ " = " + "t." + OldColumnConstants.ConvThreadsColumns.NUMBER
			+ " WHERE " + "t." + OldColumnConstants.ConvThreadsColumns.NUMBER
			+ " IS NOT NULL;" + "UPDATE "
			+ "conversation" + " SET "
			+ "share_location_enabled" + " = 1 "
			+ "WHERE " + "conversation.address" + " IN (SELECT "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES + "."
			+ OldColumnConstants.IdenCapabilityColumns.NUMBER + " FROM "
			+ "conversation" + ", "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES + " WHERE "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES + "."
			+ OldColumnConstants.IdenCapabilityColumns.NUMBER + " = "
			+ "conversation" + "."
			+ "address" + " AND "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES + "."
			+ OldColumnConstants.IdenCapabilityColumns.SHARE_LOCATION_SETTING + " = 1);";

	/**
	 * Maps number to address, capability_acquire_time to timestamp and feature_capabilities to
	 * type_bitmask; om_capable and share_location are not carried over. The UPDATEs must precede
	 * the copy because timestamp and type_bitmask are NOT NULL. GROUP BY number keeps one row per
	 * number so the UNIQUE address holds; with duplicate numbers, SQLite takes the other columns
	 * from one row of the group without a defined choice.
	 */
	static String MIGRATE_CAPABILITIES = "CREATE TABLE "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES
			+ "_NEW ("
			+ "_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "address" + " TEXT NOT NULL UNIQUE, "
			+ "timestamp" + " INTEGER NOT NULL, "
			+ "type_bitmask" + " INTEGER NOT NULL, "
			+ "omicron_call_fail_count" + " INTEGER, "
			+ "omicron_call_fail_timestamp" + " INTEGER);"

			// Default missing capability_acquire_time to 0
			+ "UPDATE " + IOldDataModelConstants.OldTableNames.CAPABILITIES + " SET "
			+ OldColumnConstants.IdenCapabilityColumns.CAPABILITY_ACQUIRE_TIME
			+ " = 0 WHERE "
			+ OldColumnConstants.IdenCapabilityColumns.CAPABILITY_ACQUIRE_TIME
			+ " IS NULL;"

			// Default missing feature_capabilities to 0
			+ "UPDATE " + IOldDataModelConstants.OldTableNames.CAPABILITIES + " SET "
			+ OldColumnConstants.IdenCapabilityColumns.FEATURE_CAPABILITIES + " = 0 "
			+ "WHERE "
			+ OldColumnConstants.IdenCapabilityColumns.FEATURE_CAPABILITIES
			+ " IS NULL;"

			// Copy capabilities into the new table
			+ "INSERT INTO "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES + "_NEW ("
			+ "address" + ", "
			+ "timestamp" + ", "
			+ "type_bitmask" + ", "
			+ "omicron_call_fail_count" + ", "
			+ "omicron_call_fail_timestamp"
			+ ") SELECT "
			+ OldColumnConstants.IdenCapabilityColumns.NUMBER + ", "
			+ OldColumnConstants.IdenCapabilityColumns.CAPABILITY_ACQUIRE_TIME + ", "
			+ OldColumnConstants.IdenCapabilityColumns.FEATURE_CAPABILITIES + ", "
			+ OldColumnConstants.IdenCapabilityColumns.OMICRON_FAIL_COUNT + ", "
			+ OldColumnConstants.IdenCapabilityColumns.OMICRON_FAIL_TIME
			+ " FROM " + IOldDataModelConstants.OldTableNames.CAPABILITIES + " WHERE "
			+ OldColumnConstants.IdenCapabilityColumns.NUMBER
			+ " IS NOT NULL GROUP BY "
			+ OldColumnConstants.IdenCapabilityColumns.NUMBER
			+ ";";

	/**
	 * Drops all six old tables, freeing the names capabilities, crowd and crowd_member for
	 * RENAME_NEW_TABLES.
	 */
	static String DROP_OLD_TABLES = "DROP TABLE "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES + ";" + "DROP TABLE "
			+ IOldDataModelConstants.OldTableNames.CALLS + ";" + "DROP TABLE "
			+ IOldDataModelConstants.OldTableNames.CROWD + ";" + "DROP TABLE "
			+ IOldDataModelConstants.OldTableNames.CROWD_MEMBER + ";" + "DROP TABLE "
			+ IOldDataModelConstants.OldTableNames.CADDRESSES + ";" + "DROP TABLE "
			+ IOldDataModelConstants.OldTableNames.CTHREADS + ";";

	/**
	 * An event is deleted along with its conversation, or with any linked location, myinfo or
	 * media row, and a changed media id cascades into media_id. myinfo_id and media_id have no
	 * declared type.
	 */
	static String CREATE_EVENTS_TABLE = "CREATE TABLE "
			+ "conversation_events" + " ("
			+ "_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "direction" + " INTEGER NOT NULL, "
			+ "duration" + " INTEGER, "
			+ "missed"
			+ " INTEGER NOT NULL DEFAULT 0, "
			+ "timestamp" + " INTEGER NOT NULL, "
			+ "type" + " INTEGER NOT NULL, "
			+ "subtype" + " INTEGER NOT NULL, "
			+ "originator_address" + " TEXT, "
			+ "control_message_data" + " TEXT, "
			+ "conversation_id" + " INTEGER NOT NULL "
			+ "REFERENCES " + "conversation"
			+ " ON DELETE CASCADE, " + "location_id"
			+ " INTEGER REFERENCES " + "location"
			+ " ON DELETE CASCADE, " + "myinfo_id"
			+ " REFERENCES " + "myinfo"
			+ " ON DELETE CASCADE, " + "media_id"
			+ " REFERENCES " + "media"
			+ " ON DELETE CASCADE ON UPDATE CASCADE);";

	/**
	 * Keeps each old _id so the crowd_id values that MIGRATE_CROWD_MEMBERS copies still point at
	 * the same crowd. server_id becomes address and owner_id becomes owner_address. A row with
	 * NULL server_id, owner_id, version or active fails the NOT NULL checks, because an explicit
	 * NULL does not fall back to the is_active default.
	 */
	static String MIGRATE_CROWD = "CREATE TABLE "
			+ "crowd_NEW" + " ("
			+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "alias" + " TEXT, " + "alias_normalized"
			+ " TEXT, " + "address" + " TEXT NOT NULL UNIQUE, "
			+ "owner_address" + " TEXT NOT NULL, "
			+ "version" + " INTEGER NOT NULL, "
			+ "is_active" + " INTEGER NOT NULL DEFAULT 0);" + "INSERT INTO "
			+ "crowd_NEW" + " (" + "_id" + ", "
			+ "alias" + ", " + "alias_normalized" + ", "
			+ "address" + ", " + "owner_address" + ", "
			+ "version" + ", " + "is_active"
			+ ") SELECT " + OldColumnConstants.CrowdColumns._ID + ", "
			+ OldColumnConstants.CrowdColumns.ALIAS + ", "
			+ OldColumnConstants.CrowdColumns.ALIAS_NORMALIZED + ", "
			+ OldColumnConstants.CrowdColumns.SERVER_ID + ", "
			+ OldColumnConstants.CrowdColumns.OWNER_ID + ", "
			+ OldColumnConstants.CrowdColumns.VERSION + ", "
			+ OldColumnConstants.CrowdColumns.ACTIVE
			+ " FROM " + IOldDataModelConstants.OldTableNames.CROWD + ";";

	/**
	 * Maps ufmi to address and keeps crowd_id, which matches the preserved crowd _id values. The
	 * UNIQUE (crowd_id, address) pair mirrors the old UNIQUE (crowd_id, ufmi). android_contact_id
	 * starts NULL.
	 */
	static String MIGRATE_CROWD_MEMBERS = "CREATE TABLE "
			+ "crowd_member_NEW" + " ("
			+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "address" + " TEXT, "
			+ "crowd_id" + " INTEGER NOT NULL REFERENCES "
			+ "crowd" + " ON DELETE CASCADE, "
			+ "android_contact_id" + " INTEGER,"

			+ "UNIQUE (" + "crowd_id" + ", "
			+ "address" + "));" + "INSERT INTO "
			+ "crowd_member_NEW" + " ("
			+ "address" + ", " + "crowd_id"
			+ ") SELECT " + OldColumnConstants.CrowdMemberColumns.UFMI + ", "
			+ OldColumnConstants.CrowdMemberColumns.CROWD_ID + " FROM "
			+ IOldDataModelConstants.OldTableNames.CROWD_MEMBER + ";";

	/**
	 * Each rename fails while a table of the target name still exists, so DROP_OLD_TABLES must run
	 * first.
	 */
	static String RENAME_NEW_TABLES = "ALTER TABLE "
			+ "capabilities" + "_NEW "
			+ "RENAME TO " + "capabilities" + ";" + "ALTER TABLE "
			+ "crowd_NEW" + " " + "RENAME TO "
			+ "crowd" + ";" + "ALTER TABLE "
			+ "crowd_member_NEW" + " "
			+ "RENAME TO " + "crowd_member" + ";";

	/**
	 * path is UNIQUE, though several rows may leave it NULL, since SQLite treats NULLs as
	 * distinct.
	 */
	static String CREATE_MEDIA_TABLE = "CREATE TABLE "
			+ "media" + "("
			+ "_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "remote_id" + " TEXT, "
			+ "text" + " TEXT, "
			+ "path" + " TEXT UNIQUE, "
			+ "status" + " INTEGER);";

	/**
	 * Latitude and longitude are required; the address parts are optional.
	 */
	static String CREATE_LOCATION_TABLE = "CREATE TABLE "
			+ "location" + " ("
			+ "_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "country" + " TEXT, "
			+ "state" + " TEXT, "
			+ "city" + " TEXT, "
			+ "description" + " TEXT, "
			+ "latitude" + " REAL NOT NULL, "
			+ "longitude" + " REAL NOT NULL);";

	static String CREATE_MYINFO_TABLE = "CREATE TABLE "
			+ "myinfo" + " (" + "_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + "name"
			+ " TEXT, " + "ptt1" + " TEXT, " + "ptt2"
			+ " TEXT, " + "phone1" + " TEXT, "
			+ "phone1_type" + " TEXT, " + "phone2"
			+ " TEXT, " + "phone2_type" + " TEXT, "
			+ "mail1" + " TEXT, " + "mail1_type"
			+ " TEXT, " + "mail2" + " TEXT, "
			+ "mail2_type" + " TEXT, " + "talkgroup"
			+ " INTEGER);";

	/**
	 * campaign_id is UNIQUE, so inserting the same id twice fails unless the insert carries a
	 * conflict clause.
	 */
	static String CREATE_CAMPAIGN_TABLE = "CREATE TABLE "
			+ "campaign"
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "campaign_id TEXT NOT NULL UNIQUE);";

	/**
	 * contact_id is required and UNIQUE, so each contact id appears at most once.
	 */
	static String CREATE_NEW_CONTACTS_TABLE = "CREATE TABLE "
			+ "new_contacts"
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "contact_id INTEGER NOT NULL UNIQUE);";
}
