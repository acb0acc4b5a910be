/*
 * Stores and loads conversation event rows through the ContentResolver at
 * NdmContract.CONVERSATION_EVENTS_URI, converting between ConversationEvent and ContentValues or
 * Cursor columns. Adding an event resolves its Conversation through ConversationDAO, inserts the
 * row, copies the generated id back onto the event and then updates the conversation's last-event
 * timestamp. Attachments (media, my-info, location) are first inserted by their own DAOs, and the
 * event row is then updated with the new id. Every query uses EVENT_PROJECTION, and getEvent reads
 * columns by EventProjectionIndexes ordinal.
 */
package com.motorola.ptt.conversation;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;

import java.util.ArrayList;
import java.util.List;

public class ConversationEventDAO {

    /**
     * Each constant's ordinal is the position of its column in EVENT_PROJECTION, so the two lists
     * must stay in the same order; for example MediaId, ordinal 12, reads "media_id".
     */
    public enum EventProjectionIndexes {
        Id,
        Timestamp,
        Duration,
        Direction,
        Missed,
        Type,
        Subtype,
        OriginatorAddress,
        ControlMessageData,
        ConversationId,
        MyInfoId,
        LocationId,
        MediaId
    }

    /**
     * Column names here match the keys written by getContentValues, with "_id" added as the row
     * id.
     */
    public static String[] EVENT_PROJECTION =
    {
                "_id",
                "timestamp",
                "duration",
                "direction",
                "missed",
                "type",
                "subtype",
                "originator_address",
                "control_message_data",
                "conversation_id",
                "myinfo_id",
                "location_id",
                "media_id"
    };

    public ConversationEventDAO() {
    }

    /**
     * Resolves the address to a Conversation through ConversationDAO and delegates to the
     * Conversation overload.
     */
    public boolean addEvent(Context context, String conversationAddress, ConversationEvent event) {
        ConversationDAO conversationDAO = new ConversationDAO();
        Conversation conversation = conversationDAO.getConversation(context, conversationAddress, true);
        return addEvent(context, conversation, event);
    }

    /**
     * A conversation whose crowd id is still -1 gets it from CrowdDAO by alias, and it is saved
     * before the event is added, so later events skip this lookup.
     */
    public boolean addCrowdEvent(Context context, String crowdAlias, ConversationEvent event) {
        ConversationDAO dao = new ConversationDAO();
        Conversation conv = dao.getConversation(context, crowdAlias, true);

        if (conv.getCrowdId() == -1) {
            CrowdDAO crowdDao = new CrowdDAO();
            long crowdId = crowdDao.getCrowdId(context, crowdAlias);
            conv.setCrowdId(crowdId);
            dao.updateConversation(context, conv);
        }

        return addEvent(context, conv, event);
    }

    /**
     * The conversation id is set first so that getContentValues fills conversation_id. Only when
     * the returned URI parses to an id >= 0 does the event take that id (e.g. ".../42" gives 42)
     * and the conversation's last-event timestamp become the event's timestamp. The result of that
     * conversation update does not affect the return value.
     */
    public boolean addEvent(Context context, Conversation conversation, ConversationEvent event) {
        event.setConversationId(conversation.getId());
        Uri insertedUri = context.getContentResolver().insert(
                NdmContract.CONVERSATION_EVENTS_URI, getContentValues(event));
        if (insertedUri != null && ContentUris.parseId(insertedUri) >= 0) {
            event.setId(ContentUris.parseId(insertedUri));
            conversation.setLastEventTimestamp(event.getTimestamp());
            ConversationDAO dao = new ConversationDAO();
            dao.updateConversation(context, conversation);
        }
        return insertedUri != null && event.getId() >= 0;
    }

    /**
     * Updates the row whose id is appended to the URI; the event needs an id from addEvent or
     * getEvent. It returns true only when exactly one row changed.
     */
    public boolean updateEvent(Context context, ConversationEvent event) {
        Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_EVENTS_URI, event.getId());
        return context.getContentResolver().update(uri, getContentValues(event), null, null) == 1;
    }

    /**
     * Media content is deleted first; if that fails, the && short-circuit skips the row delete and
     * the method returns false.
     */
    public boolean deleteEvent(Context context, ConversationEvent event) {
        Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_EVENTS_URI, event.getId());

        boolean deleted = true;

        if (event.getMediaId() >= 0) {
            MediaDAO mediaDao = new MediaDAO();
            deleted = deleted && mediaDao.deleteMediaContent(context, event.getMediaId());
        }

        deleted = deleted && context.getContentResolver().delete(uri, null, null) == 1;

        return deleted;
    }

    /**
     * Media deletions run one at a time before the batch. After the first failure, later media
     * deletions are skipped by short-circuit, but every event delete is still queued. Provider
     * exceptions propagate to the caller.
     */
    public boolean deleteEvents(Context context, List<ConversationEvent> eventsList) throws RemoteException, OperationApplicationException {
        boolean deleted = true;

        MediaDAO mediaDao = new MediaDAO();
        ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
        for (ConversationEvent event : eventsList) {
            if (event.getMediaId() >= 0) {
                deleted = deleted && mediaDao.deleteMediaContent(context, event.getMediaId());
            }

            Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_EVENTS_URI, event.getId());
            opsList.add(
                    ContentProviderOperation
                            .newDelete(uri)
                            .build());
        }
        // The batch goes to the authority named here, which has to be the one serving
        // CONVERSATION_EVENTS_URI for these deletes to reach the event rows.
        ContentProviderResult[] results = context.getContentResolver().applyBatch("com.motorola.ptt.data.v2.com.motorola.ptt.prip", opsList);

        // Each delete must report exactly one row; the loop stops at the first failure.
        for (int i = 0; i < results.length && deleted; i++) {
            deleted = deleted && results[i].count == 1;
        }

        return deleted;
    }

    /**
     * Passes the conversation id as a query parameter on the newest-event URI and converts only
     * the first row. It returns null for an empty or null cursor, and the cursor is closed even if
     * getEvent throws.
     */
    public ConversationEvent getNewestEvent(Context context, Conversation conversation) {
        ConversationEvent event = null;
        Uri eventsUri = NdmContract.CONVERSATION_EVENTS_NEWEST_URI.buildUpon()
                .appendQueryParameter("conversation_id", String.valueOf(conversation.getId()))
                .build();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(eventsUri, ConversationEventDAO.EVENT_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                event = getEvent(cursor);
            }
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return event;
    }

    /**
     * Returns null when no conversation matches the address, without querying events.
     */
    public ConversationEvent getNewestEvent(Context context, String conversationAddress) {
        ConversationEvent event = null;
        ConversationDAO conversationDAO = new ConversationDAO();
        Conversation conversation = conversationDAO.getConversation(context, conversationAddress, false);
        if(conversation != null) {
            event = getNewestEvent(context, conversation);
        }
        return event;
    }

    /**
     * Narrows the rows to Control events by the type ordinal (Control is ordinal 3, so the
     * selection is "type=3"). It then walks backward from the last row and keeps the first one
     * whose subtype is 6000, 6001 or 6002. For example, last-to-first subtypes 5001, 4000, 6000
     * give the 6000 row. If none match, the walk ends before the first row and null is returned.
     */
    public ConversationEvent getNewestLocationEvent(Context context, Conversation conversation) {
        ConversationEvent event = null;
        Uri eventsUri = NdmContract.CONVERSATION_EVENTS_URI.buildUpon()
                .appendQueryParameter("conversation_id", String.valueOf(conversation.getId()))
                .build();

        String where = "type" + "=" + String.valueOf(
                ConversationEvent.EventType.Control.ordinal());

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    eventsUri,
                    ConversationEventDAO.EVENT_PROJECTION,
                    where,
                    null,
                    null
                    );

            if (cursor != null && cursor.moveToLast()) {
                while ((event == null) && !cursor.isBeforeFirst()) {
                    event = getEvent(cursor);
                    if (event.getSubtype() !=
                            ConversationEvent.EventControlSubtype.LocationSharingActivated
                                    .getValue()
                            && event.getSubtype() !=
                            ConversationEvent.EventControlSubtype.LocationSharingDeactivated
                                    .getValue()
                            && event.getSubtype() !=
                            ConversationEvent.EventControlSubtype.LocationSharingWaiting
                                    .getValue()) {
                        event = null;
                    }

                    // Needed even after a match: the loop condition checks event first, so the
                    // extra step back is harmless and ends the loop.
                    cursor.moveToPrevious();
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return event;
    }

    public ConversationEvent getNewestMyInfoEvent(Context context, String conversationAddress) {
        ConversationEvent event = null;
        ConversationDAO conversationDAO = new ConversationDAO();
        Conversation conversation = conversationDAO.getConversation(context, conversationAddress, false);
        if(conversation != null) {
            Uri threadUri = NdmContract.CONVERSATION_EVENTS_URI.buildUpon()
                    .appendQueryParameter("conversation_id", String.valueOf(conversation.getId()))
                    .build();
            // Keeps only events linked to a my-info record; the last row of the result is taken as
            // the newest.
            String query = "myinfo_id" + " IS NOT NULL";
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(threadUri, ConversationEventDAO.EVENT_PROJECTION, query, null, null);
                if (cursor != null && cursor.moveToLast()) {
                    event = getEvent(cursor);
                }
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        return event;
    }

    /**
     * Inserts the media through MediaDAO, then records its id on the event and persists it. It
     * returns false if either step fails.
     */
    public boolean addMedia(Context context, ConversationEvent event, Media media) {
        MediaDAO dao = new MediaDAO();
        boolean added = dao.addMedia(context, media);
        if (added) {
            event.setMediaId(media.getId());
            added = updateEvent(context, event);
        }
        return added;
    }

    public boolean addMyInfo(Context context, ConversationEvent event, MyInfo myInfo) {
        MyInfoDAO myInfoDAO = new MyInfoDAO();
        // The DAO's result is treated as successful when it is >= 0; myInfo.getId() is then used
        // as the link.
        boolean added = myInfoDAO.addMyInfo(context, myInfo) >= 0;
        if (added) {
            event.setMyInfoId(myInfo.getId());
            added = updateEvent(context, event);
            if (!added) {
                // Removes the new my-info row when the event could not be linked to it, so no
                // unreferenced record is left behind.
                myInfoDAO.deleteMyInfo(context, myInfo.getId());
            }
        }

        return added;
    }

    /**
     * Same order as addMedia: insert the location first, then store its id on the event row.
     */
    public boolean addLocation(Context context, ConversationEvent event, LocationInfo locationInfo) {
        LocationDAO locationDAO = new LocationDAO();
        boolean added = locationDAO.addLocation(context, locationInfo);
        if (added) {
            event.setLocationId(locationInfo.getId());
            added = updateEvent(context, event);
        }

        return added;
    }

    /**
     * Never includes "_id"; the row id comes from the URI. Enums are stored as ordinals and missed
     * as a Boolean.
     */
    private static ContentValues getContentValues(ConversationEvent event) {
        ContentValues values = new ContentValues();
        values.put("timestamp", event.getTimestamp());
        // Negative durations and -1 link ids are left out of the values, so an update leaves those
        // columns as they are.
        if (event.getDuration() >= 0) {
            values.put("duration", event.getDuration());
        }
        values.put("direction", event.getDirection().ordinal());
        values.put("missed", event.isMissed());
        values.put("type", event.getType().ordinal());
        values.put("subtype", event.getSubtype());
        values.put("originator_address", event.getOriginatorAddress());
        values.put("control_message_data", event.getControlMessageData());
        values.put("conversation_id", event.getConversationId());
        if (event.getMyInfoId() >= 0) {
            values.put("myinfo_id", event.getMyInfoId());
        }

        if (event.getLocationId() >= 0) {
            values.put("location_id", event.getLocationId());
        }
        if (event.getMediaId() >= 0) {
            values.put("media_id", event.getMediaId());
        }

        return values;
    }

    /**
     * Reads by EventProjectionIndexes ordinal, so the cursor must come from a query with
     * EVENT_PROJECTION. NULL duration keeps the default 0, NULL link columns keep -1, and missed
     * is true for any value > 0.
     */
    public static ConversationEvent getEvent(Cursor cursor) {
        ConversationEvent event = new ConversationEvent();
        event.setId(cursor.getLong(EventProjectionIndexes.Id.ordinal()));
        event.setTimestamp(cursor.getLong(EventProjectionIndexes.Timestamp.ordinal()));
        if (!cursor.isNull(EventProjectionIndexes.Duration.ordinal())) {
            event.setDuration(cursor.getLong(EventProjectionIndexes.Duration.ordinal()));
        }
        event.setDirection(ConversationEvent.EventDirection.values()[cursor.getInt(EventProjectionIndexes.Direction.ordinal())]);
        event.setMissed(cursor.getInt(EventProjectionIndexes.Missed.ordinal()) > 0 ? true : false);
        event.setType(ConversationEvent.EventType.values()[cursor.getInt(EventProjectionIndexes.Type.ordinal())]);
        event.setSubtype(cursor.getInt(EventProjectionIndexes.Subtype.ordinal()));
        event.setOriginatorAddress(cursor.getString(EventProjectionIndexes.OriginatorAddress.ordinal()));
        event.setControlMessageData(cursor.getString(EventProjectionIndexes.ControlMessageData.ordinal()));
        event.setConversationId(cursor.getLong(EventProjectionIndexes.ConversationId.ordinal()));
        if (!cursor.isNull(EventProjectionIndexes.MyInfoId.ordinal())) {
            event.setMyInfoId(cursor.getLong(EventProjectionIndexes.MyInfoId.ordinal()));
        }
        if (!cursor.isNull(EventProjectionIndexes.MediaId.ordinal())) {
            event.setMediaId(cursor.getLong(EventProjectionIndexes.MediaId.ordinal()));
        }
        if (!cursor.isNull(EventProjectionIndexes.LocationId.ordinal())) {
            event.setLocationId(cursor.getLong(EventProjectionIndexes.LocationId.ordinal()));
        }

        return event;
    }

}
