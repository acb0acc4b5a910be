/*
 * Describes the older IDEN database: its call-log type and subtype codes, its table and column
 * names, the chained schema upgrades named 102 through 111, and a query that reads old calls
 * joined to the new conversation table. The name constants feed both the UPGRADE_ strings here and
 * the migration scripts in INewModelDbUpgradeConstants. MIGRATE_EVENTS_CALLS_QUERY returns its
 * columns in the order given by MigrateEventsCallQueryIndex, so a cursor column can be found by
 * ordinal. It can only run once conversation exists and before calls is dropped.
 */
package com.motorola.ptt.data.db.upgrade;

/**
 * Table names and column constants for the older IDEN data model.
 */
interface IOldDataModelConstants {
	/**
	 * Codes found in the old numbertype and subtype columns; the migration scripts filter on
	 * IDEN_DISPATCH_TALKGROUP, IDEN_TALKGROUP_AFFILIATION and SUBTYPE_AFFILIATION_BASE.
	 */
	public static interface IOldCallLogConstants {

		// Incoming, outgoing and missed types
		int INCOMING_TYPE = 1;
		int OUTGOING_TYPE = 2;
		int MISSED_TYPE = 3;
		int AFFILIATION_TYPE = 4;
		int LOCATION_TYPE = 5;

		/**
		 * The IDEN kinds run from 1001 to 1009 above this base, but they are not declared in
		 * numeric order: 1001 comes last.
		 */
		int IDEN_DISPATCH_BASE = 1000;
		int IDEN_DISPATCH_ALERT = 1002;
		int IDEN_DISPATCH_TALKGROUP = 1003;
		int IDEN_DISPATCH_PTX = 1004;
		int IDEN_ATTACHMENT = 1005;
		int IDEN_TALKGROUP_AFFILIATION = 1006;
		int IDEN_DISPATCH_FULL_DUPLEX = 1007;
		int IDEN_DISPATCH_CROWD_CALL = 1008;
		int IDEN_LOCATION_STATUS = 1009;
		int IDEN_DISPATCH_PRIVATE = 1001;

		// Subtype bases:
		// PTX base subtype = 2000
		// Attachment base subtype = 3000
		// Talkgroup affiliation base subtype = 4000
		// Crowd base subtype = 5000
		// Location base subtype = 6000

		int SUBTYPE_PTX_ATTACHMENT_BASE = 2000;
		/**
		 * Each subtype adds a small offset to its family base; for example, SUBTYPE_PTX_AUDIO =
		 * 2000 + 8 = 2008. Every offset here is below 10, so the thousands digit gives the family.
		 */
		int SUBTYPE_PTX_MYINFO = SUBTYPE_PTX_ATTACHMENT_BASE + 1;
		int SUBTYPE_PTX_CONTACT = SUBTYPE_PTX_ATTACHMENT_BASE + 2;
		int SUBTYPE_PTX_CALENGAR = SUBTYPE_PTX_ATTACHMENT_BASE + 3;
		int SUBTYPE_PTX_PTV = SUBTYPE_PTX_ATTACHMENT_BASE + 4;
		int SUBTYPE_PTX_IPVCARD = SUBTYPE_PTX_ATTACHMENT_BASE + 5;
		int SUBTYPE_PTX_LINK = SUBTYPE_PTX_ATTACHMENT_BASE + 6;
		int SUBTYPE_PTX_LOCATION = SUBTYPE_PTX_ATTACHMENT_BASE + 7;
		int SUBTYPE_PTX_AUDIO = SUBTYPE_PTX_ATTACHMENT_BASE + 8;

		int SUBTYPE_ATTACHMENT_BASE = 3000;
		int SUBTYPE_ATT_VOICENOTE = SUBTYPE_ATTACHMENT_BASE + 1;
		int SUBTYPE_ATT_LOCATION = SUBTYPE_ATTACHMENT_BASE + 2;

		/**
		 * CLEAN_OLD_DB_INCONSISTENCIES keeps affiliation rows only for subtypes from this base
		 * through base + 3 (4000..4003), which covers the base, JOINED, LEFT and UPDATED.
		 */
		int SUBTYPE_AFFILIATION_BASE = 4000;
		int SUBTYPE_AFFILIATION_JOINED = SUBTYPE_AFFILIATION_BASE + 1;
		int SUBTYPE_AFFILIATION_LEFT = SUBTYPE_AFFILIATION_BASE + 2;
		int SUBTYPE_AFFILIATION_UPDATED = SUBTYPE_AFFILIATION_BASE + 3;

		int SUBTYPE_CROWD_BASE = 5000;
		int SUBTYPE_CROWD_JOINED = SUBTYPE_CROWD_BASE + 1;
		int SUBTYPE_CROWD_LEFT = SUBTYPE_CROWD_BASE + 2;
		int SUBTYPE_CROWD_UPDATED = SUBTYPE_CROWD_BASE + 3;
		int SUBTYPE_CROWD_ALIAS_CHANGED = SUBTYPE_CROWD_BASE + 4;
		int SUBTYPE_CROWD_DELETED = SUBTYPE_CROWD_BASE + 5;

		int SUBTYPE_LOCATION_BASE = 6000;
		int SUBTYPE_LOCATION_ACTIVATED = SUBTYPE_LOCATION_BASE + 1;
		int SUBTYPE_LOCATION_DEACTIVATED = SUBTYPE_LOCATION_BASE + 2;
		int SUBTYPE_LOCATION_WAITING = SUBTYPE_LOCATION_BASE + 3;
	}

	/**
	 * Represents the position of the columns in the projection list of
	 * MIGRATE_EVENTS_CALLS_QUERY
	 */
	public static enum MigrateEventsCallQueryIndex {
		/**
		 * Ordinal i names column i of MIGRATE_EVENTS_CALLS_QUERY: CONVERSATION_ID is 0 (conv._id)
		 * and NUMBER_TYPE is 10 (call.numbertype). Adding, removing or reordering a constant here,
		 * or a column there, shifts every later lookup.
		 */
		CONVERSATION_ID, TYPE, SUBTYPE, DATE, DURATION, CROWD_ORIG_ID, AUX_DATA, VNID, STATUS, LOCATION_DATA, NUMBER_TYPE

	};

	/**
	 * Constants for columns on the old tables
	 */
	public static interface OldColumnConstants {

		/**
		 * Constants for columns on calls table
		 */
		public static interface IdenCallsColumns {
			String _ID = "_id";
			String NUMBER = "number";
			String DATE = "date";
			String DURATION = "duration";
			String TYPE = "type";
			String NEW = "new";
			String THREAD_ID = "thread_id";
			String SUBTYPE = "subtype";
			String GROUP_ID = "group_id";
			String VNID = "vnid";
			String STATUS = "status";
			String CACHED_NAME = "name";
			/**
			 * This column holds the IDEN_ codes that FIX_TG_ADDRESSES and
			 * CLEAN_OLD_DB_INCONSISTENCIES filter on.
			 */
			String CACHED_NUMBER_TYPE = "numbertype";
			String CACHED_NUMBER_LABEL = "numberlabel";
			String CROWD_ORIG_ID = "crowd_orig_id";
			String AUX_DATA = "auxdata";
			String LOCATION_DATA = "location_data";
		}

		/**
		 * Constants for columns on threads table
		 */
		public static interface ConvThreadsColumns {
			/**
			 * The thread key is _id in threads; calls.thread_id refers to it, and
			 * CLEAN_OLD_DB_INCONSISTENCIES deletes calls that match no thread.
			 */
			String THREAD_ID = "_id";
			String NUMBER = "number";
			String DATE = "date";
			String DURATION = "duration";
			String TYPE = "type";
			String NEW = "new";
			String SUBTYPE = "subtype";
			/**
			 * Spelled vnId here but vnid in calls; SQLite compares identifiers without regard to
			 * case, so the spelling makes no difference in SQL.
			 */
			String VNID = "vnId";
			String LOCATION_DATA = "location_data";
			String CACHED_NAME = "name";
			String CACHED_NUMBER_TYPE = "numbertype";
			String CACHED_NUMBER_LABEL = "numberlabel";
			String CROWD_ORIG_ID = "crowd_orig_id";
			String AUX_DATA = "auxdata";
			String STATUS = "status";
		}

		/**
		 * Constants for columns on addresses table
		 */
		public static interface ConvAddressesColumns {
			String _ID = "_id";
			String NUMBER = "number";
		}

		/**
		 * Constants for columns on capabilities table
		 */
		public static interface IdenCapabilityColumns {
			String _ID = "_id";
			String NUMBER = "number";
			String OM_CAPABLE = "om_capable";
			// Added in IDEN DB upgrade version 106:
			String FEATURE_CAPABILITIES = "feature_capabilities";
			String CAPABILITY_ACQUIRE_TIME = "capability_acquire_time";
			// Added in IDEN DB upgrade version 108:
			String OMICRON_FAIL_TIME = "om_fail_time";
			String OMICRON_FAIL_COUNT = "om_fail_count";
			// Added in IDEN DB upgrade version 111:
			String SHARE_LOCATION_SETTING = "share_location";

		}

		/**
		 * Constants for columns on crowd table
		 */
		public static interface CrowdColumns {
			String _ID = "_id";
			String SERVER_ID = "server_id";
			String ALIAS = "alias";
			String ALIAS_NORMALIZED = "alias_normalized";
			String OWNER_ID = "owner_id";
			String VERSION = "version";
			String MEMBER_COUNT = "member_count";
			String ACTIVE = "active";

			/**
			 * Expands to COUNT(crowd_member._id); COUNT skips NULLs, so a crowd that has no member
			 * rows in an outer join counts 0.
			 */
			String CROWD_COUNT_MEMBERS = "COUNT(" + OldTableNames.CROWD_MEMBER + "."
					+ CrowdMemberColumns._ID + ")";
		}

		/**
		 * Constants for columns on crowd member table
		 */
		public static interface CrowdMemberColumns {
			String _ID = "_id";
			String CROWD_ID = "crowd_id";
			/**
			 * Becomes address in crowd_member_NEW.
			 */
			String UFMI = "ufmi";
		}

	}

	/**
	 * Table names of the old data model
	 */
	public static interface OldTableNames {
		String CALLS = "calls";

		String CAPABILITIES = "capabilities";
		/**
		 * threads and addresses are only created by UPGRADE_104_105, so earlier steps must not
		 * touch them.
		 */
		String CTHREADS = "threads";
		String CADDRESSES = "addresses";

		String CROWD = "crowd";
		String CROWD_MEMBER = "crowd_member";
	}

	/**
	 * The UPGRADE_ strings build on one another: UPGRADE_105_106 alters threads and capabilities,
	 * which only UPGRADE_104_105 and UPGRADE_103_104 create. Columns added without a type, such as
	 * subtype and auxdata here, get no declared type in SQLite.
	 */
	String UPGRADE_102_103 = "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CALLS
			+ " ADD COLUMN "
			+ OldColumnConstants.IdenCallsColumns.SUBTYPE
			+ ";"
			+ "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CALLS
			+ " ADD COLUMN "
			+ OldColumnConstants.IdenCallsColumns.AUX_DATA;
	/**
	 * capabilities starts with only number and om_capable; later steps add the feature,
	 * acquire-time, failure and share_location columns that the migration reads.
	 */
	String UPGRADE_103_104 = "CREATE TABLE "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES + " ("
			+ OldColumnConstants.IdenCapabilityColumns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ OldColumnConstants.IdenCapabilityColumns.NUMBER + " TEXT,"
			+ OldColumnConstants.IdenCapabilityColumns.OM_CAPABLE + " INTEGER" + ");";
	/**
	 * UNIQUE ON CONFLICT REPLACE on the thread _id makes an insert with an existing id replace
	 * that thread row instead of failing. subtype defaults to 0 and may not be NULL.
	 */
	String UPGRADE_104_105 = "CREATE TABLE "
			+ IOldDataModelConstants.OldTableNames.CTHREADS + " ("
			+ OldColumnConstants.ConvThreadsColumns.THREAD_ID + " INTEGER UNIQUE ON CONFLICT REPLACE,"
			+ OldColumnConstants.ConvThreadsColumns.NUMBER + " TEXT,"
			+ OldColumnConstants.ConvThreadsColumns.DATE + " INTEGER,"
			+ OldColumnConstants.ConvThreadsColumns.DURATION + " INTEGER,"
			+ OldColumnConstants.ConvThreadsColumns.TYPE + " INTEGER,"
			+ OldColumnConstants.ConvThreadsColumns.NEW + " INTEGER,"
			+ OldColumnConstants.ConvThreadsColumns.CACHED_NAME + " TEXT,"
			+ OldColumnConstants.ConvThreadsColumns.CACHED_NUMBER_TYPE + " INTEGER,"
			+ OldColumnConstants.ConvThreadsColumns.CACHED_NUMBER_LABEL + " TEXT,"
			+ OldColumnConstants.ConvThreadsColumns.SUBTYPE + " INTEGER NOT NULL DEFAULT 0,"
			+ OldColumnConstants.ConvThreadsColumns.AUX_DATA + " TEXT);"

			+ "CREATE TABLE "
			+ IOldDataModelConstants.OldTableNames.CADDRESSES + " ("
			+ OldColumnConstants.ConvAddressesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ OldColumnConstants.ConvAddressesColumns.NUMBER + " TEXT UNIQUE);"

			+ "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CALLS
			+ " ADD COLUMN "
			+ OldColumnConstants.IdenCallsColumns.THREAD_ID
			+ ";"

			+ "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CALLS
			+ " ADD COLUMN "
			+ OldColumnConstants.IdenCallsColumns.GROUP_ID + ";";
	String UPGRADE_105_106 = "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CALLS
			+ " ADD COLUMN "

			+ OldColumnConstants.IdenCallsColumns.STATUS
			+ ";"

			+ "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CTHREADS
			+ " ADD COLUMN "

			+ OldColumnConstants.ConvThreadsColumns.STATUS
			+ ";"

			+ "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES
			+ " ADD COLUMN "

			+ OldColumnConstants.IdenCapabilityColumns.FEATURE_CAPABILITIES
			+ ";"

			+ "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES
			+ " ADD COLUMN "

			+ OldColumnConstants.IdenCapabilityColumns.CAPABILITY_ACQUIRE_TIME + ";";

	String UPGRADE_106_107 = "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CALLS
			+ " ADD COLUMN "
			+ OldColumnConstants.IdenCallsColumns.VNID
			+ ";"

			+ "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CTHREADS
			+ " ADD COLUMN "

			+ OldColumnConstants.ConvThreadsColumns.VNID + ";";

	/**
	 * These failure count and time columns are copied by MIGRATE_CAPABILITIES into
	 * omicron_call_fail_count and omicron_call_fail_timestamp.
	 */
	String UPGRADE_107_108 = // Add column om_fail_count

	"ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES
			+ " ADD COLUMN "

			+ OldColumnConstants.IdenCapabilityColumns.OMICRON_FAIL_COUNT
			+ ";"

			+ // Add column om_fail_time

			"ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CAPABILITIES
			+ " ADD COLUMN "

			+ OldColumnConstants.IdenCapabilityColumns.OMICRON_FAIL_TIME + ";";

	/**
	 * server_id is UNIQUE and later becomes crowd address. Member rows are removed with their
	 * crowd through ON DELETE CASCADE, which SQLite enforces only while foreign keys are switched
	 * on.
	 */
	String UPGRADE_108_109 = "CREATE TABLE "
			+ IOldDataModelConstants.OldTableNames.CROWD
			+ " ("
			+ OldColumnConstants.CrowdColumns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ OldColumnConstants.CrowdColumns.SERVER_ID + " TEXT UNIQUE, "
			+ OldColumnConstants.CrowdColumns.ALIAS + " TEXT, "
			+ OldColumnConstants.CrowdColumns.OWNER_ID + " TEXT, "
			+ OldColumnConstants.CrowdColumns.ACTIVE + " INTEGER, "
			+ OldColumnConstants.CrowdColumns.VERSION + " INTEGER);"

			+ "CREATE TABLE "
			+ IOldDataModelConstants.OldTableNames.CROWD_MEMBER
			+ " ("
			+ OldColumnConstants.CrowdMemberColumns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ OldColumnConstants.CrowdMemberColumns.CROWD_ID + " INTEGER, "
			+ OldColumnConstants.CrowdMemberColumns.UFMI + " TEXT, "
			+ "UNIQUE (" + OldColumnConstants.CrowdMemberColumns.CROWD_ID + ", "
			+ OldColumnConstants.CrowdMemberColumns.UFMI + ") "
			+ "FOREIGN KEY(" + OldColumnConstants.CrowdMemberColumns.CROWD_ID
			+ ") REFERENCES " + IOldDataModelConstants.OldTableNames.CROWD
			+ "(" + OldColumnConstants.CrowdColumns._ID + ") ON DELETE CASCADE"
			+ ");"

			+ "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CALLS
			+ " ADD COLUMN "

			+ OldColumnConstants.IdenCallsColumns.CROWD_ORIG_ID
			+ " TEXT;"

			+ "ALTER TABLE "
			+ IOldDataModelConstants.OldTableNames.CTHREADS
			+ " ADD COLUMN "

			+ OldColumnConstants.ConvThreadsColumns.CROWD_ORIG_ID + " TEXT;";

	String UPGRADE_109_110 = "ALTER TABLE " + OldTableNames.CROWD + " ADD COLUMN "
			+ OldColumnConstants.CrowdColumns.ALIAS_NORMALIZED + " TEXT";

	/**
	 * share_location is what MIGRATE_CONVERSATIONS turns into share_location_enabled.
	 */
	String UPGRADE_110_111 = "ALTER TABLE " + OldTableNames.CAPABILITIES + " ADD COLUMN "
			+ OldColumnConstants.IdenCapabilityColumns.SHARE_LOCATION_SETTING + " INTEGER;" +

			"ALTER TABLE " + OldTableNames.CTHREADS + " ADD COLUMN "
			+ OldColumnConstants.ConvThreadsColumns.LOCATION_DATA + " TEXT;" +

			"ALTER TABLE " + OldTableNames.CALLS + " ADD COLUMN "
			+ OldColumnConstants.IdenCallsColumns.LOCATION_DATA + " TEXT;";

	/**
	 * Reads every old call with the id of the conversation whose address equals the call number.
	 * The LEFT JOIN keeps calls with no matching conversation and gives them a NULL
	 * conversation_id. Because conversation addresses come from threads.number, FIX_TG_ADDRESSES
	 * has to prefix calls and threads alike, or talkgroup calls would not match here.
	 */
	public String MIGRATE_EVENTS_CALLS_QUERY = "SELECT conv."
			+ "_id" + " as "
			+ "conversation_id" + ", "
			+ "call." + OldColumnConstants.IdenCallsColumns.TYPE + ", " + "call."
			+ OldColumnConstants.IdenCallsColumns.SUBTYPE + ", " + "call."
			+ OldColumnConstants.IdenCallsColumns.DATE + ", " + "call."
			+ OldColumnConstants.IdenCallsColumns.DURATION + ", " + "call."
			+ OldColumnConstants.IdenCallsColumns.CROWD_ORIG_ID + ", " + "call."
			+ OldColumnConstants.IdenCallsColumns.AUX_DATA + ", " + "call."
			+ OldColumnConstants.IdenCallsColumns.VNID + ", " + "call."
			+ OldColumnConstants.IdenCallsColumns.STATUS + ", " + "call."
			+ OldColumnConstants.IdenCallsColumns.LOCATION_DATA + ", " + "call."
			+ OldColumnConstants.IdenCallsColumns.CACHED_NUMBER_TYPE + " FROM "
			+ OldTableNames.CALLS + " as call " + " LEFT JOIN "
			+ "conversation" + " as conv ON conv."
			+ "address" + " = " + "call."
			+ OldColumnConstants.IdenCallsColumns.NUMBER + ";";

}
