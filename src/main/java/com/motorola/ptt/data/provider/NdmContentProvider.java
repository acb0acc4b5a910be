/*
 * Exposes a SQLite database as an Android content provider, serving tables and joined views
 * addressed by URIs under a single authority. Every operation resolves the URI through sUriMatcher
 * to a match code, then uses sUriMatchTableArray to turn that code into a table name or join
 * expression, so the two static maps must stay in step. query adds per-code filters, projection
 * maps, sort orders and limits before running a SQLiteQueryBuilder. insert, delete and update
 * accept a narrower set of codes and write directly to the table. Each write notifies observers of
 * the request URI, and query registers its cursor on that URI so the cursor sees those
 * notifications.
 */
package com.motorola.ptt.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.motorola.ptt.data.db.NdmDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public class NdmContentProvider extends ContentProvider {
    // A UriMatcher maps each requested URI to a match code, which selects a table and/or a
    // specific row

    // Basic operation codes
    private static final int MYINFO = 1;
    /**
     * Codes only need to be distinct from each other and from UriMatcher.NO_MATCH (-1), so 0 is a
     * usable value here.
     */
    private static final int LOCATION = 0;
    private static final int CROWD_MEMBER = 2;
    private static final int CAPABILITIES = 3;
    private static final int CONVERSATION = 4;
    private static final int CONVERSATION_EVENTS = 5;
    private static final int CROWD = 6;

    /**
     * Codes ending in _ID address one row whose numeric _id is the last path segment; the
     * remaining codes address a whole table or a joined view.
     */
    private static final int LOCATION_ID = 7;
    private static final int MYINFO_ID = 8;
    private static final int CROWD_MEMBER_ID = 9;
    private static final int CAPABILITIES_ID = 10;
    private static final int CONVERSATION_ID = 11;
    /**
     * CONVERSATION_MEDIA, CONVERSATION_MOST_RECENT and CROWD_WITH_MEMBERS_COUNT map to join
     * expressions rather than plain tables, so they are readable through query but rejected by
     * insert, delete and update.
     */
    private static final int CONVERSATION_MEDIA = 12;
    private static final int CONVERSATION_MOST_RECENT = 13;
    private static final int CONVERSATION_EVENTS_ID = 14;
    private static final int CONVERSATION_EVENTS_NEWEST = 15;
    private static final int CROWD_ID = 16;
    private static final int CAMPAIGN = 17;
    private static final int CROWD_WITH_MEMBERS_COUNT = 18;
    private static final int CROWD_WITH_MEMBERS_COUNT_ID = 19;
    private static final int MEDIA = 20;
    private static final int MEDIA_ID = 21;
    private static final int NEW_CONTACT = 22;
    private static final int NEW_CONTACT_ID = 23;

    // Join clause that adds the number of crowd members of each crowd
    private static final String JOIN_CROWD_WITH_MEMBERS_COUNT = " inner join "
            + "(select crowd_member.crowd_id as crowd_id, count(crowd_member._id) as number_members from crowd_member GROUP BY crowd_id ) "
            + "on crowd_id = crowd._id";

    /**
     * Evaluates to "crowd_WITH_MEMBERS_COUNT"; it is both the URI path and the key for the joined
     * crowd view.
     */
    private static final String CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX = "crowd_" + "WITH_MEMBERS_COUNT";

    /**
     * Unregistered URIs match NO_MATCH, which every switch below sends to its default branch and
     * an IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Every registration uses the same authority. A "/#" pattern matches only an all-digit
        // segment, so literal children such as "conversation/media" or
        // "conversation_events/newest" never collide with the id patterns.
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "conversation", CONVERSATION);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "conversation" + "/#", CONVERSATION_ID);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "conversation" + "/media", CONVERSATION_MEDIA);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "conversation" + "/recents",
                CONVERSATION_MOST_RECENT);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "conversation_events", CONVERSATION_EVENTS);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "conversation_events" + "/#",
                CONVERSATION_EVENTS_ID);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "conversation_events" + "/newest",
                CONVERSATION_EVENTS_NEWEST);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "location", LOCATION);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "location" + "/#", LOCATION_ID);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "myinfo", MYINFO);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "myinfo" + "/#", MYINFO_ID);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "crowd_member", CROWD_MEMBER);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "crowd_member" + "/#", CROWD_MEMBER_ID);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "crowd", CROWD);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "crowd" + "/#", CROWD_ID);
        // The joined crowd view gets its own top-level path, with an id variant that filters on
        // _id after the join.
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX,
                CROWD_WITH_MEMBERS_COUNT);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX + "/#",
                CROWD_WITH_MEMBERS_COUNT_ID);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "capabilities", CAPABILITIES);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "capabilities" + "/#", CAPABILITIES_ID);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "campaign", CAMPAIGN);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "media", MEDIA);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "media" + "/#", MEDIA_ID);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "new_contacts", NEW_CONTACT);
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.ptt.prip", "new_contacts" + "/#", NEW_CONTACT_ID);
    }

    // Associates each URI match code with the table(s) it works on
    private static final SparseArray<String> sUriMatchTableArray = new SparseArray<String>();

    static {
        // Every code handled by the switches must have an entry here, or SparseArray.get returns
        // null and the statement runs without a table name.
        sUriMatchTableArray.put(LOCATION, "location");
        sUriMatchTableArray.put(LOCATION_ID, "location");
        sUriMatchTableArray.put(MYINFO, "myinfo");
        sUriMatchTableArray.put(MYINFO_ID, "myinfo");
        sUriMatchTableArray.put(CROWD_MEMBER, "crowd_member");
        sUriMatchTableArray.put(CROWD_MEMBER_ID, "crowd_member");
        sUriMatchTableArray.put(CAPABILITIES, "capabilities");
        sUriMatchTableArray.put(CAPABILITIES_ID, "capabilities");

        // Join entries alias their tables as c, e, m and cr; the projection maps built in query
        // refer to these aliases, so renaming an alias here requires the same change there.
        sUriMatchTableArray.put(CONVERSATION, "conversation");
        // Produces one row per conversation event that references a media row. Events without a
        // matching media row are dropped by the inner joins.
        sUriMatchTableArray.put(CONVERSATION_MEDIA, "conversation" + " as c join "
                + "conversation_events" + " as e on e.conversation_id=c._id join "
                + "media" + " as m on e.media_id = m._id");
        // The subquery groups events by conversation and uses max(timestamp); SQLite then takes
        // the other bare columns from the row holding that maximum, so e is each conversation's
        // newest event. The left join keeps conversations that have no crowd, with null cr
        // columns.
        sUriMatchTableArray
                .put(
                        CONVERSATION_MOST_RECENT,
                        "conversation"
                                + " as c join (select *, max(timestamp) from conversation_events group by conversation_id) as e "
                                + "on e.conversation_id=c._id left join " + "crowd"
                                + " as cr on c.crowd_id = cr._id");
        sUriMatchTableArray.put(CONVERSATION_ID, "conversation");

        sUriMatchTableArray.put(CONVERSATION_EVENTS, "conversation_events");
        sUriMatchTableArray.put(CONVERSATION_EVENTS_ID, "conversation_events");
        // NEWEST reads the plain events table; query turns it into "newest event" by forcing the
        // sort order and a limit of 1.
        sUriMatchTableArray.put(CONVERSATION_EVENTS_NEWEST, "conversation_events");

        sUriMatchTableArray.put(CROWD, "crowd");
        sUriMatchTableArray.put(CROWD_ID, "crowd");

        sUriMatchTableArray.put(MEDIA, "media");
        sUriMatchTableArray.put(MEDIA_ID, "media");

        sUriMatchTableArray.put(CAMPAIGN, "campaign");

        // Because JOIN_CROWD_WITH_MEMBERS_COUNT is an inner join, a crowd with no crowd_member
        // rows does not appear in this view, while a crowd with three members gets number_members
        // = 3.
        sUriMatchTableArray.put(CROWD_WITH_MEMBERS_COUNT, "crowd"
                + JOIN_CROWD_WITH_MEMBERS_COUNT);
        sUriMatchTableArray.put(CROWD_WITH_MEMBERS_COUNT_ID, "crowd"
                + JOIN_CROWD_WITH_MEMBERS_COUNT);

        sUriMatchTableArray.put(NEW_CONTACT, "new_contacts");
        sUriMatchTableArray.put(NEW_CONTACT_ID, "new_contacts");
    }

    // The helper object that provides access to the database
    private NdmDatabaseHelper dbHelper;

    /**
     * Returning true tells the framework the provider loaded; dbHelper is used by every later
     * call.
     */
    @Override
    public boolean onCreate() {
        dbHelper = NdmDatabaseHelper.getInstance(getContext());

        return true;
    }

    @Override
    public void shutdown() {
        // Closes the helper so that any open database handles are released.
        dbHelper.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // A readable handle is enough because this method never writes.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        String limit = null;
        Map<String, String> projectionMap = null;

        // The code chosen here drives both the switch and the table lookup below.
        int match = sUriMatcher.match(uri);

        switch (match) {
            // Defaults to newest first only when the caller gives no order; a caller-supplied
            // sortOrder is kept.
            case CONVERSATION_MOST_RECENT:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "timestamp DESC";
                }
                // With a projection map, SQLiteQueryBuilder rewrites each requested column name to
                // its qualified source, and a null projection selects every mapped column. This
                // avoids ambiguous names such as _id, which several joined tables share.
                projectionMap = new HashMap<String, String>();
                projectionMap.put("_id", "c._id");
                projectionMap.put("address", "c.address");
                projectionMap.put("android_contact_id", "c.android_contact_id");
                projectionMap.put("has_new_event", "c.has_new_event");
                projectionMap.put("last_event_timestamp", "c.last_event_timestamp");
                projectionMap.put("duration", "e.duration");
                projectionMap.put("direction", "e.direction");
                projectionMap.put("missed", "e.missed");
                projectionMap.put("type", "e.type");
                projectionMap.put("subtype", "e.subtype");
                projectionMap.put("originator_address", "e.originator_address");
                projectionMap.put("control_message_data", "e.control_message_data");
                projectionMap.put("alias", "cr.alias");
                projectionMap.put("owner_address", "cr.owner_address");
                qBuilder.setProjectionMap(projectionMap);
                break;
            // An optional media_status query parameter limits rows to media with that status.
            // appendWhereEscapeString quotes the value, so it does not need to be passed as a
            // selection argument.
            case CONVERSATION_MEDIA:
                String statusOnSqlTableM = uri
                        .getQueryParameter("media_status");
                if (!TextUtils.isEmpty(statusOnSqlTableM)) {
                    qBuilder.appendWhere("m." + "status" + " = ");
                    qBuilder.appendWhereEscapeString(statusOnSqlTableM);
                }
                projectionMap = new HashMap<String, String>();
                // _id comes from the media row, so each result row identifies one media item
                // rather than the conversation.
                projectionMap.put("_id", "m._id");
                projectionMap.put("address", "c.address");
                projectionMap.put("android_contact_id", "c.android_contact_id");
                projectionMap.put("has_new_event", "c.has_new_event");
                projectionMap
                        .put("last_event_timestamp", "c.last_event_timestamp");
                projectionMap.put("duration", "e.duration");
                projectionMap.put("direction", "e.direction");
                projectionMap.put("missed", "e.missed");
                projectionMap.put("type", "e.type");
                projectionMap.put("subtype", "e.subtype");
                projectionMap.put("originator_address", "e.originator_address");
                projectionMap.put("control_message_data", "e.control_message_data");

                projectionMap.put("path", "m." + "path");
                projectionMap.put("remote_id", "m." + "remote_id");
                projectionMap.put("status", "m." + "status");
                projectionMap.put("text", "m." + "text");
                qBuilder.setProjectionMap(projectionMap);
                break;
            // An optional conversation_id parameter narrows the search to one conversation.
            case CONVERSATION_EVENTS_NEWEST:
                String conversationIdFilter = uri
                        .getQueryParameter("conversation_id");
                if (!TextUtils.isEmpty(conversationIdFilter)) {
                    qBuilder.appendWhere("conversation_id" + " = ");
                    qBuilder.appendWhereEscapeString(conversationIdFilter);
                }
                // Both values overwrite anything the caller passed, so this URI always returns at
                // most one row: the event with the largest timestamp.
                sortOrder = "timestamp" + " DESC";
                limit = "1";
                break;
            case CONVERSATION_EVENTS_ID:
                // The "/#" pattern guarantees that the last segment is all digits before it is
                // concatenated into the clause. For example, ".../conversation_events/42" yields
                // "_id = 42".
                qBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case MEDIA_ID:
            case LOCATION_ID:
            case MYINFO_ID:
            case CROWD_MEMBER_ID:
            case CROWD_ID:
            case CAPABILITIES_ID:
            case CROWD_WITH_MEMBERS_COUNT_ID:
            case NEW_CONTACT_ID:
                // For the joined crowd view, the unqualified _id must resolve unambiguously across
                // crowd and the member-count subquery, which exposes only crowd_id and
                // number_members.
                qBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case CONVERSATION_ID:
                qBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case CONVERSATION_EVENTS:
                // Without a conversation_id parameter, events from all conversations are returned.
                String eventsConversationIdFilter = uri.getQueryParameter("conversation_id");
                if (!TextUtils.isEmpty(eventsConversationIdFilter)) {
                    qBuilder.appendWhere("conversation_id" + " = ");
                    qBuilder.appendWhereEscapeString(eventsConversationIdFilter);
                }
                // Events default to chronological order, the reverse of the two "newest" paths
                // above.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "timestamp ASC";
                }
                break;
            case NEW_CONTACT:
                break;
            case CONVERSATION:
                String addressFilter = uri.getQueryParameter("address");
                if (!TextUtils.isEmpty(addressFilter)) {
                    qBuilder.appendWhere("address" + " = ");
                    qBuilder.appendWhereEscapeString(addressFilter);
                }
                break;
            case CAPABILITIES:
                // An address parameter selects one row, and limit 1 is set only in that case.
                // Without the parameter, every capabilities row is returned unlimited.
                String addressFilter2 = uri.getQueryParameter("address");
                if (!TextUtils.isEmpty(addressFilter2)) {
                    qBuilder.appendWhere("address" + " = ");
                    qBuilder.appendWhereEscapeString(addressFilter2);
                    limit = "1";
                }
                break;
            case LOCATION:
            case MYINFO:
            case CROWD_MEMBER:
            case CROWD:
            case CAMPAIGN:
            case CROWD_WITH_MEMBERS_COUNT:
                break;
            // Up to three optional parameters are combined. An " AND " is inserted only when an
            // earlier filter was actually appended. For example, remote_id=r1 with media_path=p
            // gives "remote_id = 'r1' AND path = 'p'", while media_path alone gives just "path =
            // 'p'".
            case MEDIA:
                String remoteIdFilter = uri.getQueryParameter("remote_id");
                if (!TextUtils.isEmpty(remoteIdFilter)) {
                    qBuilder.appendWhere("remote_id" + " = ");
                    qBuilder.appendWhereEscapeString(remoteIdFilter);
                }
                String statusFilter = uri.getQueryParameter("media_status");
                if (!TextUtils.isEmpty(statusFilter)) {
                    if (!TextUtils.isEmpty(remoteIdFilter)) {
                        qBuilder.appendWhere(" AND ");
                    }
                    qBuilder.appendWhere("status" + " = ");
                    qBuilder.appendWhereEscapeString(statusFilter);
                }
                String mediaPathFilter = uri.getQueryParameter("media_path");
                if (!TextUtils.isEmpty(mediaPathFilter)) {
                    if (!TextUtils.isEmpty(remoteIdFilter) || !TextUtils.isEmpty(statusFilter)) {
                        qBuilder.appendWhere(" AND ");
                    }
                    qBuilder.appendWhere("path" + " = ");
                    qBuilder.appendWhereEscapeString(mediaPathFilter);
                }
                break;
            // Any URI without a registered code, or with a code not listed above, fails here
            // before the database is queried.
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        // Supplies the plain table or the join expression recorded for this code.
        qBuilder.setTables(sUriMatchTableArray.get(match));
        if (projectionMap != null) {
            qBuilder.setProjectionMap(projectionMap);
        }
        // SQLiteQueryBuilder wraps the appended where clause in parentheses and ANDs it with the
        // caller's selection. Group-by and having are never used, and limit stays null except in
        // the one-row cases.
        Cursor c = qBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder,
                limit);
        // Ties the cursor to the request URI, so notifyChange calls from the write methods on that
        // URI or its descendants reach the cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Returning null means this provider reports no MIME type for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // nullColumnHack stays null, so values must contain at least one column for SQLite to
        // accept the insert.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String nullColumnHack = null;
        Uri contentUri = uri;

        // Only whole-table codes are accepted. Id URIs and the joined views fall to default and
        // throw, since a row cannot be inserted into a join or at a chosen id.
        switch (sUriMatcher.match(uri)) {
            case CONVERSATION_EVENTS:
                break;
            case LOCATION:
            case MYINFO:
            case CROWD_MEMBER:
            case CAPABILITIES:
            case CONVERSATION:
            case CROWD:
            case CAMPAIGN:
            case MEDIA:
            case NEW_CONTACT:
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        int match = sUriMatcher.match(uri);
        String tableName = sUriMatchTableArray.get(match);
        // The match is computed a second time to look up the table, which yields the same code as
        // the switch.
        long objectId = db.insert(tableName, nullColumnHack, values);

        // The new row id is appended to the request URI. For example, an insert into ".../crowd"
        // that creates row 5 returns ".../crowd/5".
        Uri objectUri = ContentUris.withAppendedId(contentUri, objectId);

        // Observers are notified on the collection URI, which also reaches cursors registered on
        // its id children.
        getContext().getContentResolver().notifyChange(uri, null);

        return objectUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri contentUri = uri;

        switch (sUriMatcher.match(uri)) {
            // An id URI restricts the delete to that row, keeping any caller selection as an extra
            // condition. For example, ".../crowd/7" with "alias = ?" becomes "_id=7 AND (alias =
            // ?)", and selectionArgs still bind only to the caller's placeholders.
            case CONVERSATION_EVENTS_ID:
                // fall through
            case CONVERSATION_ID:
                // fall through
            case LOCATION_ID:
                // fall through
            case MEDIA_ID:
                // fall through
            case MYINFO_ID:
                // fall through
            case CROWD_MEMBER_ID:
                // fall through
            case CROWD_ID:
                // fall through
            case CAPABILITIES_ID:
                // fall through
            case NEW_CONTACT_ID:
                selection = "_id=" + uri.getLastPathSegment()
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                break;
            // Whole-table URIs pass the caller's selection through unchanged; a null or empty
            // selection deletes every row in the table.
            case CAMPAIGN:
                // fall through
            case LOCATION:
                // fall through
            case MYINFO:
                // fall through
            case CROWD_MEMBER:
                // fall through
            case CAPABILITIES:
                // fall through
            case CONVERSATION:
                // fall through
            case CROWD:
                // fall through
            case CONVERSATION_EVENTS:
                // fall through
            case MEDIA:
                // fall through
            case NEW_CONTACT:
                break;
            // Joined views such as the crowd member-count view are not listed, so deleting through
            // them throws.
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        int match = sUriMatcher.match(uri);
        String tableName = sUriMatchTableArray.get(match);

        // Returns the number of rows SQLite removed, which is 0 when the selection matches
        // nothing.
        int deletedItemsCount = db.delete(tableName, selection, selectionArgs);

        // Notifies the exact URI used, so an id URI notifies that row's observers and its
        // descendants.
        getContext().getContentResolver().notifyChange(contentUri, null);

        return deletedItemsCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri contentUri = uri;

        switch (sUriMatcher.match(uri)) {
            // The id list matches delete's except that NEW_CONTACT_ID is absent, so
            // ".../new_contacts/3" reaches the default branch here. new_contacts rows can only be
            // updated through the collection URI with a selection.
            case CONVERSATION_EVENTS_ID:
                // fall through
            case CONVERSATION_ID:
                // fall through
            case LOCATION_ID:
                // fall through
            case MEDIA_ID:
                // fall through
            case MYINFO_ID:
                // fall through
            case CROWD_MEMBER_ID:
                // fall through
            case CROWD_ID:
                // fall through
            case CAPABILITIES_ID:
                // This uses the same "_id=N AND (selection)" composition as delete, so the id
                // always narrows the caller's condition rather than replacing it.
                selection = "_id=" + uri.getLastPathSegment()
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                break;
            // For whole-table URIs, a null selection applies values to every row of the table.
            case CAMPAIGN:
                // fall through
            case LOCATION:
                // fall through
            case MYINFO:
                // fall through
            case CROWD_MEMBER:
                // fall through
            case CAPABILITIES:
                // fall through
            case CONVERSATION:
                // fall through
            case CROWD:
                // fall through
            case CONVERSATION_EVENTS:
                // fall through
            case MEDIA:
                // fall through
            case NEW_CONTACT:
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        int match = sUriMatcher.match(uri);
        String tableName = sUriMatchTableArray.get(match);
        // Only columns present in values are changed. The returned count is the number of rows
        // matched by the final selection.
        int updatedItemsCount = db.update(tableName, values, selection, selectionArgs);

        // The notification is sent even when no rows changed, so observers may re-query needlessly
        // but never miss an update.
        getContext().getContentResolver().notifyChange(contentUri, null);

        return updatedItemsCount;
    }

}
