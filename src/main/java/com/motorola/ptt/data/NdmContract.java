package com.motorola.ptt.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Declares data structures for the application database.
 */
public class NdmContract {

    /**
     * Authority for the content provider. It should match the
     * android:authorities tag in the app manifest.
     */
    public static final String AUTHORITY = "com.motorola.ptt.data.v2.com.motorola.ptt.prip";

    /**
     * Common URI. All other URIs are built on top of this one.
     */
    private static final String BASE_URI = "content://" + AUTHORITY + "/";

    /**
     * URI for querying information on crowds (original data columns).
     * <ul>
     * <li>To find all crowds, use
     * {@link android.database.sqlite.SQLiteDatabase.query} with a null
     * <code>selection</code> parameter.
     * <li>To find a crowd by id, use
     * {@link android.database.sqlite.SQLiteDatabase.query} with
     * <code>NdmContract.CrowdColumns._ID + " = ?"</code> for the
     * <code>selection</code> and the value of the desired crowd, as an Integer,
     * as the <code>selection_arguments</code>.
     * <li>To find crowds by address, use
     * {@link android.database.sqlite.SQLiteDatabase.query} with
     * <code>NdmContract.CrowdColumns.ADDRESS + " = ?"</code> for the
     * <code>selection</code> and the value of the desired crowd, as an String,
     * as the <code>selection_arguments</code>
     * </ul>
     */
    public static final Uri CROWDS_URI = Uri.parse(BASE_URI + "crowd");


    /**
     * URI for querying information on crowds AND the number of members on each
     * crowd.
     * <ul>
     * <li>To find crowds by address, use
     * {@link android.database.sqlite.SQLiteDatabase.query} with
     * <code>NdmContract.CrowdColumns.ADDRESS + " = ?"</code> for the
     * <code>selection</code> and the value of the desired crowd, as an String,
     * as the <code>selection_arguments</code>
     * </ul>
     */
    public static final Uri CROWDS_WITH_MEMBERS_COUNT_URI = Uri
            .parse(BASE_URI + "crowd_WITH_MEMBERS_COUNT");


    /**
     * URI for querying information on crowd members.
     * <ul>
     * <li>To find all crowd members, use
     * {@link android.database.sqlite.SQLiteDatabase.query} with a null
     * <code>selection</code> parameter.
     * <li>To find a particular crowd member by crowd id and address, use
     * {@link android.database.sqlite.SQLiteDatabase.query} with the
     * <code>selection</code> parameter set to
     * <code>NdmContract.CrowdMemberColumns.CROWD_ID + " = ? AND " + NdmContract.CrowdMemberColumns.ADDRESS + " = ?"</code>
     * and the <code>selection_arguments</code> set to the crowd id as a String, and
     * the crowd member address
     * </ul>
     */
    public static final Uri CROWDS_MEMBER_URI = Uri.parse(BASE_URI + "crowd_member");


    /**
     * URI for querying campaign information.
     */
    public static final Uri CAMPAIGN_URI = Uri.parse(BASE_URI + "campaign");


    /**
     * URI for querying all locations information.
     */
    public static final Uri LOCATION_URI = Uri.parse(BASE_URI + "location");


    /**
     * URI for querying the user info.
     */
    public static final Uri MYINFO_URI = Uri.parse(BASE_URI + "myinfo");


    /**
     * URI for querying all media objects.
     */
    public static final Uri MEDIA_URI = Uri.parse(BASE_URI + "media");


    /**
     * URI for querying conversation capabilities.
     */
    public static final Uri CAPABILITIES_URI = Uri.parse(BASE_URI + "capabilities");


    /**
     * URI for querying all conversation events objects.
     */
    public static final Uri CONVERSATION_EVENTS_URI = Uri.parse(BASE_URI + "conversation_events");


    /**
     * URI for querying the last received conversation event object.
     */
    public static final Uri CONVERSATION_EVENTS_NEWEST_URI = Uri.parse(BASE_URI
            + "conversation_events/newest");


    /**
     * URI for querying conversations objects.
     */
    public static final Uri CONVERSATION_URI = Uri.parse(BASE_URI + "conversation");


    /**
     * URI for querying all media in event cross conversation.
     */
    public static final Uri CONVERSATION_MEDIA_URI = Uri.parse(BASE_URI + "conversation/media");


    /**
     * URI for querying most recent conversation objects.
     */
    public static final Uri CONVERSATION_MOST_RECENT_URI = Uri.parse(BASE_URI
            + "conversation/recents");

    /**
     * URI for querying/updating the new contacts.
     */
    public static final Uri NEW_CONTACTS_URI = Uri.parse(BASE_URI + "new_contacts");
    
    /**
     * Parameters for queries and update methods.
     */
    public interface QueryParams {

        /**
         * [query] - Media only. Path of file represented by media.
         */
        String MEDIA_PATH = "media_path";

        /**
         * [query] - Media only. Remote ID of media, set by server.
         */
        String MEDIA_REMOTE_ID = "remote_id";

        /**
         * [query] - Media only. Status of media of the current media object
         */
        String MEDIA_STATUS = "media_status";

        /**
         * [query] - Address of the originator of the request.
         */
        String ADDRESS = "address";

        /**
         * [update] [query - only for conversation_event table calls.] - Conversation of conversation
         * event.
         */
        String CONVERSATION_ID = "conversation_id";
    }

    /**
     * Structure for new contacts table.
     */
    public interface NewContactColumns extends BaseColumns {

        /**
         * ID of a new contact.
         */
        String NEW_CONTACT_ID = "contact_id";

    }

    /**
     * Structure for campaign table.
     */
    public interface CampaignColumns extends BaseColumns {

        /**
         * Campaign ID.
         */
        String CAMPAIGN_ID = "campaign_id";

    }

    /**
     * Structure for crowd table.
     */
    public interface CrowdColumns extends BaseColumns {

        /**
         * Crowd alias.
         */
        String ALIAS = "alias";

        /**
         * Normalized Crowd alias.
         */
        String ALIAS_NORMALIZED = "alias_normalized";

        /**
         * Address of owner.
         */
        String OWNER_ADDRESS = "owner_address";

        /**
         * Address of crowd (e.g. PTT ID, or SMS Number).
         */
        String ADDRESS = "address";

        /**
         * Indicates if crowd is in active state
         */
        String IS_ACTIVE = "is_active";

        /**
         * Version number hold by prip service.
         */
        String VERSION = "version";
    }


    /**
     * Structure for crowd table with the number of members.
     */
    public interface CrowdWithMembersCountColumns extends CrowdColumns {

        /**
         * number of members on the crowd
         */
        String NUMBER_OF_MEMBERS = "number_members";

    }


    /**
     * Structure for crowd_member table.
     */
    public interface CrowdMemberColumns extends BaseColumns {

        /**
         * Crowd ID.
         */
        String CROWD_ID = "crowd_id";

        /**
         * Address of crowd_member (e.g. PTT ID, or SMS Number).
         */
        String ADDRESS = "address";

        /**
         * Contact ID.
         */
        String ANDROID_CONTACT_ID = "android_contact_id";

    }


    /**
     * Structure for myinfo table.
     */
    public interface MyInfoColumns extends BaseColumns {

        /**
         * Dispatch name.
         */
        String NAME = "name";

        /**
         * Phone 1.
         */
        String PHONE1 = "phone1";

        /**
         * Phone 2.
         */
        String PHONE2 = "phone2";

        /**
         * Phone 1 Type.
         */
        String PHONE1_TYPE = "phone1_type";

        /**
         * Phone 2 Type.
         */
        String PHONE2_TYPE = "phone2_type";

        /**
         * ptt1.
         */
        String PTT1 = "ptt1";

        /**
         * ptt2.
         */
        String PTT2 = "ptt2";

        /**
         * mail1.
         */
        String MAIL1 = "mail1";

        /**
         * mail1_type.
         */
        String MAIL1_TYPE = "mail1_type";

        /**
         * mail2.
         */
        String MAIL2 = "mail2";

        /**
         * mail2_type.
         */
        String MAIL2_TYPE = "mail2_type";

        /**
         * talkgroup.
         */
        String TALKGROUP = "talkgroup";
    }


    /**
     * Structure for location table.
     */
    public interface LocationColumns extends BaseColumns {

        /**
         * City name.
         */
        String CITY = "city";

        /**
         * State name.
         */
        String STATE = "state";

        /**
         * Country name.
         */
        String COUNTRY = "country";

        /**
         * Location address.
         */
        String DESCRIPTION = "description";

        /**
         * latitude.
         */
        String LATITUDE = "latitude";

        /**
         * longitude.
         */
        String LONGITUDE = "longitude";
    }


    /**
     * Structure for conversation_events table.
     */
    public interface ConversationEventColumns extends BaseColumns {

        /**
         * Conversation ID.
         */
        String CONVERSATION_ID = "conversation_id";

        /**
         * Event type
         */
        String TYPE = "type";

        /**
         * Event timestamp
         */
        String TIMESTAMP = "timestamp";

        /**
         * Duration for voice/video
         */
        String DURATION = "duration";

        /**
         * Event direction
         */
        String DIRECTION = "direction";

        /**
         * Address of user of the current event
         */
        String ORIGINATOR_ADDRESS = "originator_address";

        /**
         * MyInfo id of user of the application
         */
        String MYINFO_ID = "myinfo_id";

        /**
         * Event subtype
         */
        String SUBTYPE = "subtype";

        /**
         * ID of MEDIA.
         */
        String MEDIA_ID = "media_id";

        /**
         * ID of LOCATION.
         */
        String LOCATION_ID = "location_id";

        /**
         * Timestamp for sections.
         */
        String SECTION_TIMESTAMP = "section_timestamp";

        /**
         * Control message data
         */
        String CONTROL_MESSAGE_DATA = "control_message_data";

        /**
         * Event missed.
         */
        String MISSED = "missed";


        /**
         * Technology used for the event.
         */
        String TECHNOLOGY = "technology";
    }


    /**
     * Structure for conversation table.
     */
    public interface ConversationColumns extends BaseColumns {

        /**
         * Address of the current conversation
         */
        String ADDRESS = "address";

        /**
         * Android Contact ID
         */
        String ANDROID_CONTACT_ID = "android_contact_id";

        /**
         * Crowd ID
         */
        String CROWD_ID = "crowd_id";

        /**
         * conversation has new event to be viewed
         */
        String HAS_NEW_EVENT = "has_new_event";

        /**
         * The time when conversation was updated
         */
        String LAST_EVENT_TIMESTAMP = "last_event_timestamp";

        /**
         * Share location enabled for the group
         */
        String SHARE_LOCATION_ENABLED = "share_location_enabled";
    }


    /**
     * Structure for media table.
     */
    public interface MediaColumns extends BaseColumns {

        /**
         * relativePath to file
         */
        String PATH = "path";

        /**
         * Remote ID of media
         */
        String REMOTE_ID = "remote_id";

        /**
         * media object status
         */
        String STATUS = "status";

        /**
         * Text content, if any.
         */
        String TEXT = "text";
    }


    /**
     * Structure for capabilities table.
     */
    public interface CapabilitiesColumns extends BaseColumns {

        /**
         * Address of the user
         */
        String ADDRESS = "address";
        
        /**
         * Bitmask of the support capabilities (ie voip) 
         */
        String TYPE_BITMASK = "type_bitmask";
        
        /**
         * Last timestamp when this entry was created or updated
         */
        String TIMESTAMP = "timestamp";

        /**
         * Amount of times that a specific user fail when we try 
         * to trigger an outgoing call through voip.
         */
        String OMICRON_CALL_FAIL_COUNT = "omicron_call_fail_count";

        /**
         * Timestamp of when the last failed call for a specific user took place
         */
        String OMICRON_CALL_FAIL_TIMESTAMP = "omicron_call_fail_timestamp";
    }

    /**
     * Names of the tables of the database.
     */
    public interface TableNames {

        /**
         * What is the name of the crowd table in the database.
         */
        String CROWD_TABLE = "crowd";

        /**
         * What is the name of the crowd_member table in the database.
         */
        String CROWD_MEMBER_TABLE = "crowd_member";

        /**
         * What is the name of the campaign table in the database.
         */
        String CAMPAIGN_TABLE = "campaign";

        /**
         * What is the name of the location table in the database.
         */
        String LOCATION_TABLE = "location";

        /**
         * What is the name of the myinfo table in the database.
         */
        String MYINFO_TABLE = "myinfo";

        /**
         * What is the name of the conversation event table in the database.
         */
        String CONVERSATION_EVENTS_TABLE = "conversation_events";

        /**
         * What is the name of the conversation table in the database.
         */
        String CONVERSATION_TABLE = "conversation";

        /**
         * What is the name of the media table in the database.
         */
        String MEDIA_TABLE = "media";

        /**
         * What is the name of the capabilities table in the database.
         */
        String CAPABILITIES_TABLE = "capabilities";

        /**
         * What is the name of the new contacts table in the database.
         */
        String NEW_CONTACTS_TABLE = "new_contacts";

    }

}
