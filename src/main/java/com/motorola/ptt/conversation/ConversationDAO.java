/*
 * Reads and writes conversation rows through the ContentResolver and maps them to Conversation and
 * RecentConversation objects. Cursor columns are read by enum ordinal, so each projection array
 * and its index enum must stay in the same order. The update path reloads the stored row, keeps
 * the stored values when their timestamp is newer, then writes by id and reports success only when
 * exactly one row changed. Deletion removes media-bearing events, or all media content, before the
 * conversation rows themselves.
 */
package com.motorola.ptt.conversation;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.data.NdmContract;

public class ConversationDAO {

    /**
     * Ordinals are the column positions in CONVERSATION_PROJECTION, e.g. CrowdId has ordinal 3 and
     * reads crowd_id; reordering either side makes reads pick the wrong column.
     */
    public enum ConversationProjectionIndexes {
        Id,
        Address,
        AndroidContactId,
        CrowdId,
        HasNewEvent,
        LastEventTimestamp,
        ShareLocationEnabled;
    }

    public static String[] CONVERSATION_PROJECTION =
            new String[] {
            "_id",
            "address",
            "android_contact_id",
            "crowd_id",
            "has_new_event",
            "last_event_timestamp",
            "share_location_enabled"
            };

    /**
     * Ordinals index RECENT_CONVERSATION_PROJECTION and the names differ from the columns, e.g.
     * Timestamp (4) reads last_event_timestamp and CrowdAlias (12) reads alias.
     */
    public enum RecentConversationProjectionIndexes {
        Id,
        Address,
        AndroidContactId,
        HasNewEvent,
        Timestamp,
        Duration,
        Direction,
        Missed,
        Type,
        Subtype,
        OriginatorAddress,
        ControlMessageData,
        CrowdAlias,
        CrowdOwner;
    }

    public static String[] RECENT_CONVERSATION_PROJECTION =
            new String[] {
            "_id",
            "address",
            "android_contact_id",
            "has_new_event",
            "last_event_timestamp",
            "duration",
            "direction",
            "missed",
            "type",
            "subtype",
            "originator_address",
            "control_message_data",
            "alias",
            "owner_address"
    };

    /**
     * Inserts a row and copies the id parsed from the returned URI's last segment into the object;
     * returns false when the insert yields no URI or the parsed id is negative.
     */
    public boolean addConversation(Context context, Conversation conversation) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = contentResolver.insert(NdmContract.CONVERSATION_URI, getContentValues(conversation));
        if (uri != null) {
            conversation.setId(ContentUris.parseId(uri));
        }
        return uri != null && conversation.getId() >= 0;
    }

    public Conversation getConversation(Context context, String destinationAddress) {
        return getConversation(context, destinationAddress, false);
    }

    /**
     * Looks the row up by an address query parameter and maps the first match. With insertIfNull
     * set and no match, it inserts a new conversation; if that insert fails it looks up once more
     * without inserting, so recursion is one level deep and the result may still be null.
     */
    Conversation getConversation(Context context, String destinationAddress, boolean insertIfNull) {
        Conversation conversation = null;
        ContentResolver contentResolver = context.getContentResolver();

        Uri requestUri = NdmContract.CONVERSATION_URI.buildUpon().appendQueryParameter(
                "address", destinationAddress).build();
        Cursor c = null;
        try {
            c = contentResolver.query(requestUri, CONVERSATION_PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                conversation = getConversation(c);
            } else if (insertIfNull) {
                conversation = new Conversation();
                conversation.setAddress(destinationAddress);
                if (!addConversation(context, conversation)) {
                    conversation = getConversation(context, destinationAddress, false);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return conversation;
    }

    /**
     * Queries by the id appended to the URI; returns null when no row matches.
     */
    public Conversation getConversation(Context context, long conversationId) {
        Conversation conversation = null;
        Cursor c = null;
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversationId);
            c = cr.query(uri, CONVERSATION_PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                conversation = getConversation(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return conversation;
    }

    /**
     * Reloads before writing, so when the stored timestamp is newer the object's flags, timestamp,
     * crowd id and contact id are replaced by the stored ones first. All values from
     * getContentValues are then written; true means exactly one row changed.
     */
    public boolean updateConversation(Context context, Conversation conversation) {
        ContentResolver cr = context.getContentResolver();
        Uri resultUri = ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversation.getId());
        refreshConversation(context, conversation);
        int rowCount = cr.update(resultUri, getContentValues(conversation), null, null);
        return rowCount == 1;
    }

    /**
     * Copies stored values only when the stored timestamp is strictly greater: local 100 and
     * stored 200 adopts the stored row, while equal timestamps keep the local values. Address and
     * id are never touched, and a missing row leaves the object unchanged.
     */
    private void refreshConversation(Context context, Conversation conversation) {
        Cursor c = null;
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = NdmContract.CONVERSATION_URI;
            uri = ContentUris.withAppendedId(uri, conversation.getId());

            c = cr.query(uri, CONVERSATION_PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                Conversation remote = getConversation(c);
                if (remote.getLastEventTimestamp() > conversation.getLastEventTimestamp()) {
                    conversation.setHasNewEvents(remote.hasNewEvents());
                    conversation.setShareLocationEnabled(remote.isShareLocationEnabled());
                    conversation.setLastEventTimestamp(remote.getLastEventTimestamp());
                    conversation.setCrowdId(remote.getCrowdId());
                    conversation.setAndroidContactId(remote.getAndroidContactId());
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    /**
     * Media content is removed before all conversation rows.
     */
    public void deleteAllConversations (Context context) {
        //Delete all media objects
        MediaDAO dao = new MediaDAO();
        dao.deleteAllMediaContent(context);

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(NdmContract.CONVERSATION_URI, null, null);
    }

    public boolean deleteConversation(Context context, Conversation conversation) {
        boolean result = true;

        //Delete all media objects
        String where = "conversation_id = ? AND media_id IS NOT NULL";
        Cursor c = null;
        try {
          // Only events with a media id are fetched, so each can be removed through
          // ConversationEventDAO; the conversation id is passed as a bound argument.
          c = context.getContentResolver().query(NdmContract.CONVERSATION_EVENTS_URI, ConversationEventDAO.EVENT_PROJECTION, where, new String[] {String.valueOf(conversation.getId())}, null);
          if (c != null && c.moveToFirst()) { //is there any media?
              ConversationEventDAO dao = new ConversationEventDAO();
              while(!c.isAfterLast()) {
                  ConversationEvent event = ConversationEventDAO.getEvent(c);
                  // After the first failed event delete no further events are deleted, but the
                  // loop still walks the cursor to its end.
                  if (result && !dao.deleteEvent(context, event)) {
                      result = false;
                  }
                  c.moveToNext();
              }
          }
          Uri uri = NdmContract.CONVERSATION_URI;
          uri = ContentUris.withAppendedId(uri, conversation.getId());
          // The && short-circuits: if any event delete failed, the conversation row is not deleted
          // and false is returned; otherwise success needs exactly one deleted row.
          result = result && (1 == context.getContentResolver().delete(uri, null, null));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }


    /**
     * Does nothing when no conversation exists for the address; it never creates one.
     */
    public void setHasNewEvents(Context context, String address, boolean hasNewEvents) {
        Conversation conversation = getConversation(context, address);
        if (conversation != null) {
            conversation.setHasNewEvents(hasNewEvents);
            updateConversation(context, conversation);
        }
    }

    /**
     * Reloads first and writes only when the value differs from the current one, skipping an
     * update that would change nothing; updateConversation reloads once more before writing.
     */
    public void setAndroidContactId(Context context, Conversation conversation, long androidContactId) {
        refreshConversation(context, conversation);
        if (conversation.getAndroidContactId() != androidContactId) {
            conversation.setAndroidContactId(androidContactId);
            updateConversation(context, conversation);
        }
    }

    public void setShareLocationEnabled(Context context, Conversation conversation, boolean shareLocationEnabled) {
        refreshConversation(context, conversation);
        if (conversation.isShareLocationEnabled() != shareLocationEnabled) {
            conversation.setShareLocationEnabled(shareLocationEnabled);
            updateConversation(context, conversation);
        }
    }

    /**
     * Same pattern; a crowd id of -1 passed here is set on the object but left out of the written
     * values, so the stored column keeps its old value.
     */
    public void setCrowdId(Context context, Conversation conversation, long crowdId) {
        refreshConversation(context, conversation);
        if (conversation.getCrowdId() != crowdId) {
            conversation.setCrowdId(crowdId);
            updateConversation(context, conversation);
        }
    }

    /**
     * Creates values considering only the non -1 values
     */
    private static ContentValues getContentValues(Conversation conversation) {
        // Address, timestamp and both flags are always included, booleans going in as Boolean; the
        // id is never included, since it travels in the URI or comes back from the insert.
        ContentValues contentValues = new ContentValues();
        contentValues.put("address", conversation.getAddress());
        contentValues.put("last_event_timestamp", conversation.getLastEventTimestamp());
        contentValues.put("has_new_event", conversation.hasNewEvents());
        contentValues.put("share_location_enabled", conversation.isShareLocationEnabled());
        // e.g. a contact id of -1 adds no android_contact_id key, so an update leaves that column
        // as stored.
        if (conversation.getAndroidContactId() >=0) {
            contentValues.put("android_contact_id", conversation.getAndroidContactId());
        }
        if (conversation.getCrowdId() >=0) {
            contentValues.put("crowd_id", conversation.getCrowdId());
        }
        return contentValues;
    }

    /**
     * Expects a cursor already positioned on a row of CONVERSATION_PROJECTION and neither moves
     * nor closes it; NULL contact or crowd ids keep the constructor's -1.
     */
    public static Conversation getConversation(Cursor c) {
        Conversation conversation = new Conversation();
        conversation.setId(c.getLong(ConversationProjectionIndexes.Id.ordinal()));
        conversation.setAddress(c.getString(ConversationProjectionIndexes.Address.ordinal()));
        if (!c.isNull(ConversationProjectionIndexes.AndroidContactId.ordinal())) {
            conversation.setAndroidContactId(c.getLong(ConversationProjectionIndexes.AndroidContactId.ordinal()));
        }
        if (!c.isNull(ConversationProjectionIndexes.CrowdId.ordinal())) {
            conversation.setCrowdId(c.getLong(ConversationProjectionIndexes.CrowdId.ordinal()));
        }
        // Flags are stored as integers and read as true for any value above zero.
        conversation.setHasNewEvents(c.getInt(ConversationProjectionIndexes.HasNewEvent.ordinal()) > 0);
        conversation.setLastEventTimestamp(c.getLong(ConversationProjectionIndexes.LastEventTimestamp.ordinal()));
        conversation.setShareLocationEnabled(c.getInt(ConversationProjectionIndexes.ShareLocationEnabled.ordinal()) > 0);
        return conversation;
    }

    /**
     * Expects a row of RECENT_CONVERSATION_PROJECTION; the _id column is not read, so the result
     * carries no id from the cursor.
     */
    public static RecentConversation getRecentConversation(Cursor c) {
        RecentConversation conversation = new RecentConversation();
        //From Conversation
        conversation.setAddress(c.getString(
                RecentConversationProjectionIndexes.Address.ordinal()));
        if (!c.isNull(RecentConversationProjectionIndexes.AndroidContactId.ordinal())) {
            conversation.setAndroidContactId(
                    c.getLong(RecentConversationProjectionIndexes.AndroidContactId.ordinal()));
        }
        conversation.setControlMessageData(c.getString(
                RecentConversationProjectionIndexes.ControlMessageData.ordinal()));
        conversation.setCrowdAlias(c.getString(
                RecentConversationProjectionIndexes.CrowdAlias.ordinal()));
        conversation.setCrowdOwner(c.getString(
                RecentConversationProjectionIndexes.CrowdOwner.ordinal()));
        // Direction and type are stored as enum ordinals; an integer outside the enum's range
        // throws ArrayIndexOutOfBoundsException, and reordering an enum changes the meaning of
        // stored rows.
        conversation.setDirection(ConversationEvent.EventDirection
                .values()[c.getInt(RecentConversationProjectionIndexes.Direction.ordinal())]);
        conversation.setDuration(c.getLong(RecentConversationProjectionIndexes.Duration.ordinal()));
        conversation.setHasNewEvents(
                c.getInt(RecentConversationProjectionIndexes.HasNewEvent.ordinal()) > 0);
        conversation.setMissed(
                c.getInt(RecentConversationProjectionIndexes.Missed.ordinal()) > 0);
        conversation.setOriginatorAddress(c.getString(
                RecentConversationProjectionIndexes.OriginatorAddress.ordinal()));
        conversation.setSubtype(
                c.getInt(
                RecentConversationProjectionIndexes.Subtype.ordinal()));
        conversation.setTimestamp(
                c.getLong(RecentConversationProjectionIndexes.Timestamp.ordinal()));
        conversation.setType(
                    ConversationEvent.EventType.values()[
                       c.getInt(RecentConversationProjectionIndexes.Type.ordinal())]);
        return conversation;
    }
}
