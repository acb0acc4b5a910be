package com.motorola.ptt.ptx.mgr;

interface PTXMgrConstant
{
    /* application UDP port for ptx */
    int PTX_UDP_PORT = 1517;

    /* permissions for iExchange */
    String PTX_PERMISSION_RECEIVE_IEXCHANGE = "com.motorola.android.iexchange.permission.RECEIVE_IEXCHANGE";
	
    String PTX_PERMISSION_SEND_IEXCHANGE = "com.motorola.android.iexchange.permission.SEND_IEXCHANGE";

    /* message handler's request value for application module to request for sending data to SPT server */
    /* The values for PTX_REQUEST_* should be numbered contiguously */
    int PTX_REQUEST_VERSION_QUERY = 21;

    int PTX_REQUEST_SEND_PTV_DISCOVER_DATA = 22;

    int PTX_REQUEST_SEND_MYINFO_DISCOVER_DATA = 23;

    int PTX_REQUEST_SEND_CONTACT_DISCOVER_DATA = 24;

    int PTX_REQUEST_SEND_CALENDAR_DISCOVER_DATA = 25;

    int PTX_REQUEST_SEND_PTV_IP_VCARD_DISCOVER_DATA = 26;
		
    int PTX_REQUEST_SMALL_DATA_REGISTER = 27;

    int PTX_REQUEST_SEND_SMALL_DATA_DISCOVER_DATA = 28;

    int PTX_REQUEST_SEND_LOCATION_DISCOVER_DATA = 29;

    int PTX_REQUEST_REGISTER_IEXCHANGE = 30;

    /* App ID for PTV feature */
    byte PTX_APP_ID_LO_PTV = 0x04;

    /* App ID for MyInfo feature */
    byte PTX_APP_ID_LO_MYINFO = 0x01;

    /* App ID for contact feature */
    byte PTX_APP_ID_LO_CONTACT = 0x02;

    /* App ID for calendar feature */
    byte PTX_APP_ID_LO_CALENDAR = 0x03;

    /* App ID for PTV IP vCard feature */
    byte PTX_APP_ID_LO_PTV_IP_VCARD = 0x05;

    /* App ID for small data feature */
    byte PTX_APP_ID_LO_SMALL_DATA = 0x06;

    /* App ID for location feature */
    byte PTX_APP_ID_LO_LOCATION = 0x07;

    /**
     * High byte paired with the PTX_APP_ID_LO_* values, so the regular feature IDs read as 0x0001
     * to 0x0007 through byte2int.
     */
    byte PTX_APP_ID_HI = 0x00;

    /* App ID for iExchange API */
    byte PTX_APP_ID_LO_IEXCHANGE_API = 0x01;

    /**
     * The iExchange API ID is 0x4001 once paired with its low byte, and that keeps it apart from
     * the feature IDs whose high byte is 0x00.
     */
    byte PTX_APP_ID_HI_IEXCHANGE_API = 0x40;

    /* Number of different options defined in App ID*/
    int PTX_APP_NUM = 8;

    String LOG_TAG = "PTXManager";

    /*
     * NMT Context
     */
    /* register request NMT ID */
    byte PTX_NMT_REGISTER = 0x01;

    /* location NMT ID */
    byte PTX_NMT_LOCATION = 0x03;

    /* ptv billing information ID */
    byte PTX_NMT_PTV_BILLING_DATA = 0x0e;

    /* PTV customized IP vcard NMT ID */
    byte PTX_NMT_PTV_IP_VCARD = 0x0d;

    /* small data NMT ID */
    byte PTX_NMT_SMALL_DATA = 0x0b;

    /* PTV NMT ID */
    byte PTX_NMT_PTV = 0x08;

    /* discover latest data version */
    byte PTX_NMT_VERSION_QUERY = 0x09;

    /* discover PTV data */
    byte PTX_NMT_DISCOVER_DATA = 0x0a;

    /* calendar NMT ID */
    byte PTX_NMT_CALENDAR = 0x07;

    /* MyInfo NMT ID */
    byte PTX_NMT_MYINFO = 0x04;

    /* Contact NMT ID */
    byte PTX_NMT_CONTACT = 0x05;

    /**
     * Indication NMTs are their request NMTs plus 0x20 (0x0d to 0x2e, 0x0b to 0x2c, 0x08 to 0x2b,
     * 0x0a to 0x2a), except for the discover indication at 0x20.
     */
    byte PTX_NMT_IND_PTV_IP_VCARD = 0x2e;

    byte PTX_NMT_IND_SMALL_DATA = 0x2c;

    byte PTX_NMT_IND_PTV = 0x2b;

    byte PTX_NMT_IND_DISCOVER_DATA = 0x20;

    byte PTX_NMT_IND_MYINFO = 0x23;

    byte PTX_NMT_IND_CONTACT = 0x24;

    byte PTX_NMT_IND_CALENDAR = 0x2a;

    byte PTX_NMT_IND_LOCATION = 0x22;

    /* NMT IDs used In API */
    byte PTX_NMT_IEX_REGISTER_REQ = 0x01;

    byte PTX_NMT_IEX_PRIVATE_REQ = 0x05;

    byte PTX_NMT_IEX_GROUP_REQ = 0x06;

    /**
     * Response NMTs are the request NMT with bit 0x80 set in the high byte, the r bit that
     * PTXRawData.setRbit tests and getNMT strips.
     */
    int PTX_NMT_IEX_REGISTER_RSP = 0x8001;

    int PTX_NMT_IEX_RPIVATE_RSP = 0x8005;

    int PTX_NMT_IEX_GROUP_RSP = 0x8006;

    /* maximum length of the actual iExchange data */
    int IEXCHANGE_ACTUAL_DATA_LENGTH = 900;

    /* indication format */
    int PTX_NMT_IEX_DATA_IND = 0x800f;

    /* register request */
    byte PTX_REGISTER_REQUEST = 1;

    /* deregister request */
    byte PTX_DEREGISTER_REQUEST = 16;

    /*
     * Data Length
     */
    /* length of the register request packet without data field */
    byte PTX_REGISTER_REQUEST_LENGTH = 0x11;

    /* length of the register response packet without data field */
    byte PTX_REGISTER_RESPONSE_LENGTH = 0x07;

    /* length of the application data request packet without data field */
    byte PTX_APP_DATA_REQUEST_LENGTH = 0x0e;

    /* length of the application data response packet without data field */
    byte PTX_APP_DATA_RESPONSE_LENGTH = 0x08;

    /* length of the application data indication packet header without data field */
    byte PTX_APP_DATA_IND_HEADER_LENGTH = 0x0e;

    /* length of the discover data request packet without data field */
    byte PTX_DISCOVER_DATA_REQUEST_LENGTH = 0x07;

    /* length of the version query request packet without data field */
    byte PTX_VERSION_QUERY_REQUEST_LENGTH = 0x04;

    /* length of the version query response packet without data field */
    byte PTX_VERSION_QUERY_RESPONSE_LENGTH = 0x0b;

    /**
     * iExchange length values are full byte counts, unlike the PTX_*_LENGTH values above, which
     * leave out the data field.
     */
    byte PTX_IEX_REGISTER_REQ_LENGTH = 12;

    byte PTX_IEX_REGISTER_RSP_LENGTH = 5;

    byte PTX_IEX_PRIVATE_GROUP_RSP_LENGTH = 7;

    byte PTX_IEX_PRIVATE_REQ_HEADER_LENGTH = 22;

    byte PTX_IEX_GROUP_REQ_HEADER_LENGTH = 13;

    /**
     * 1022 is 18 header bytes plus 4 bytes plus 1000 payload bytes, and 1000 is the 21-byte
     * actual-data header plus IEXCHANGE_ACTUAL_DATA_LENGTH (900) plus 79.
     */
    int PTX_IEX_DATA_IND_LENGTH = 1022;

    byte PTX_IEX_DATA_IND_HEADER_LENGTH = 18;

    /**
     * Inside the iExchange data, bytes 0-3 hold the local port, 4-7 the remote port or group ID,
     * and byte 20 the actual data type, for 21 bytes before the payload.
     */
    byte PTX_IEX_ACTUAL_DATA_HEADER_LENGTH = 21;
    /*
     * Predefined Value
     */
    /* version of ptx protocol */
    byte PTX_CONTENT_VERSION = 0x01;

    /*
     * Data Type
     */

    /* myinfo content type */
    int PTX_CONTENT_TYPE_MYINFO = 0x64;

    /* contact content type */
    int PTX_CONTENT_TYPE_CONTACT = 0x65;

    /* calendar content type */
    int PTX_CONTENT_TYPE_CALENDAR = 0x67;

    /* ptv content type */
    int PTX_CONTENT_TYPE_PTV = 0x66;

    /* PTV IP vCard content type*/
    int PTX_CONTENT_TYPE_PTV_IP_VCARD = 0x69;

    /* small data content type*/
    int PTX_CONTENT_TYPE_SMALL_DATA = 0x6b;
		
    /* location content type*/
    int PTX_CONTENT_TYPE_LOCATION = 0x6a;

    /* PTV billing info content type*/
    int PTX_CONTENT_TYPE_PTV_BILLING_DATA = 0x6f;

    /* advertise content flag values */
    byte PTX_ADVERTISE_CONTENT_FALSE = 0;

    byte PTX_ADVERTISE_CONTENT_TRUE = 1;

    byte IEXCHANGE_CLIENT_API_VN = 1;

    byte IEXCHANGE_CLIENT_API_HL = 4;

    byte IEXCHANGE_CLIENT_API_NMT_HI = 0;

    /**
     * OR-ed into the high NMT byte of client API responses; it matches
     * PTXRawData.RESPONSE_SOLICITED.
     */
    byte IEXCHANGE_CLIENT_API_NMT_HI_RESPONSE = (byte)0x80;

    byte IEXCHANGE_API_VN_1 = 1;

    byte IEXCHANGE_API_HL = 4;

    byte IEXCHANGE_API_REQ_NMT_HI = 0;

    /**
     * The client and server iExchange ports differ, so they cannot be swapped when binding or
     * addressing.
     */
    int IEXCHANGE_CLIENT_SERVERPORT = 58965;
    int IEXCHANGE_SERVERPORT = 58962;
    
    /* small data header version  */
    byte PTX_SMALL_DATA_VERSION = 1;

    byte REGISTER_SUCCESS = 1;
}
