package com.motorola.ptt.ptx.mgr;

import com.motorola.ptt.ptx.IexchangeConstant;
import com.motorola.ptt.ptx.IexchangeReqData;
import com.motorola.ptt.ptx.PTXConstant;
import com.motorola.ptt.ptx.PTXReqData;

/**
 * A PTX protocol request in its raw byte format, built from the data passed
 * by the API layer.
 */
public class PTXRawReqData extends PTXRawData {

	/**
	 * PTX framework requires application to send the Application Token when
	 * sending registration request to PTX framework. The token is the literal
	 * string "iBM" (in ASCII code) with a tailing zero byte.
	 */
	private final byte[] PTX_APP_TOKEN = { 0x69, 0x42, 0x4D, 0x00 };

	/**
	 * This variable specifies the content type of the message
	 */
	private byte[] mContentType = new byte[4];

	// Constant definition for iExchange API, PTX Interprocess
	// service/control protocol

	/**
	 * iExchange API Token. PTX framework requires application to send the
	 * Application Token when sending registration request to PTX framework.
	 * The iExchange API token is the literal string "JiX" (in ASCII code) with
	 * a tailing zero byte.
	 */
	private final byte[] PTX_IEXCHANGE_API_TOKEN = { 0x4A, 0x69, 0x58, 0x00 };

	/**
	 * A reserved byte in the interprocess service/control interface.
	 * Initialised to 0x00.
	 */
	private final byte PTX_IEXCHANGE_REGISTER_REQ_RESERVED = 0x00;

	/**
	 * This field is used to identify that the request is for basic client
	 * registration.
	 */
	private final byte PTX_IEXCHANGE_REGISTER_REQ_CLIENT = 0x01;

	/**
	 * This field is used to identify that the request is for client
	 * deregistration.
	 */
	private final byte PTX_IEXCHANGE_REGISTER_REQ_DEREGISTER_CLIENT = 0x02;

	/**
	 * This field is used to identify that the request is for de-registering all
	 * clients from iExchange Interface.
	 */
	private final byte PTX_IEXCHANGE_REGISTER_REQ_DEREGISTER_ALL_CLIENT = 0x03;

	/**
	 * If an AMC supports broadcasting of PTS update messages, this flag may be
	 * used to enable broadcast & vice versa.
	 */
	private final byte PTX_IEXCHANGE_REGISTER_REQ_ALLOW_BROADCAST = 0x00;

	/**
	 * If an AMC supports broadcasting of PTS update messages, this flag may be
	 * used to enable/disable broadcast.
	 */
	private final byte PTX_IEXCHANGE_REGISTER_REQ_DENY_BROADCAST = 0x01;

	/**
	 * Version
	 */
	private final byte PTX_IEXCHANGE_REGISTER_REQ_APP_VERSION = 0x01;

	/**
	 * The actual data type is ASCII.
	 */
	private final byte PTX_IEXCHANGE_REQ_DATA_TEXT = (byte) 0x54;

	/**
	 * The actual data type is binary.
	 */
	private final byte PTX_IEXCHANGE_REQ_DATA_BINARY = (byte) 0x42;

	/**
	 * The private/group request transaction counter field is 1 byte.
	 */
	private final byte IEXCHANGE_API_REQ_TX_COUNT = 0x01;

	/**
	 * The call list length field is 1 byte. It is set to 2 (representing 2
	 * bytes of group number and area qualifier.)
	 */
	private final byte IEXCHANGE_API_REQ_CALL_LIST_LENGTH = 0x02;

	/**
	 * Call list length of a group request.
	 */
	private byte mCallListLen;

	/**
	 * Urban, fleet and member id of a user
	 */
	private int mUrban, mFleet, mMember;

	/**
	 * Group and area id of a group
	 */
	private byte mGroup, mArea;

	/**
	 * Transmission count
	 */
	private byte mTxCount;

	/**
	 * Actual data type
	 */
	private byte mActualDataType;

	/**
	 * Actual data
	 */
	private byte[] mActualData;

	/**
	 * The request type from PA to PTX
	 */
	private byte mRequest;

	/**
	 * D/E/G interface will use this field to tell PTX whether the PA supports
	 * broadcasting of update messages. 0 means support, 1 means not.
	 */
	private byte mAdvertiseContent;

	/**
	 * PA interface will set this field to indicate the version of its specific
	 * interface with PTX.
	 */
	private byte mContentVersion;

	/**
	 * Fingerprint is used to identify which request of PA and is used in each
	 * subsequent correspondence.
	 */
	private byte mFingerPrint;

	/**
	 * The data length field is 2 bytes that stores the length of the data
	 * provided to PTX by the PA.
	 */
	private int mDataLen;

	/**
	 * Additional information sent with the request
	 */
	private byte[] mData;

	public PTXRawReqData(byte request, byte advertiseContent, byte version,
			int appReq) {
		// For registration requests
		super();

		// Each constructor fills only the header fields its matching encode method writes; pairing
		// a constructor with another encoder emits default zeros.
		mVN = 1;
		mHL = 4;
		mNMT[0] = 0;
		mNMT[1] = PTXMgrConstant.PTX_NMT_REGISTER;

		mAppId[0] = PTXMgrConstant.PTX_APP_ID_HI;
		mRequest = request;
		mAdvertiseContent = advertiseContent;
		mContentVersion = version;
		// Each registration code pairs a content type low byte with an application id. An unlisted
		// code leaves both at zero, and the token still follows.
		switch (appReq) {
		case PTXConstant.PTX_REQUEST_MYINFO_REGISTER:
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_MYINFO;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_MYINFO;
			break;

		case PTXConstant.PTX_REQUEST_CONTACT_REGISTER:
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_CONTACT;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_CONTACT;
			break;

		case PTXConstant.PTX_REQUEST_CALENDAR_REGISTER:
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_CALENDAR;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_CALENDAR;
			break;

		case PTXConstant.PTX_REQUEST_PTV_IP_VCARD_REGISTER:
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_PTV_IP_VCARD;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_PTV_IP_VCARD;
			break;

		case PTXConstant.PTX_REQUEST_PTV_REGISTER:
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_PTV;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_PTV;
			break;

		case PTXMgrConstant.PTX_REQUEST_SMALL_DATA_REGISTER:
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_SMALL_DATA;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_SMALL_DATA;
			break;

		case PTXConstant.PTX_REQUEST_LOCATION_REGISTER:
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_LOCATION;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_LOCATION;
			break;
		}
	}

	public PTXRawReqData(int appReq) {
		// For version query and iExchange registration requests
		super();

		// Only 21 (version query) and 30 (iExchange register) set a header; any other code leaves
		// the header fields at their defaults.
		if (appReq == PTXMgrConstant.PTX_REQUEST_VERSION_QUERY) {
			mVN = 1;
			mHL = 4;
			mNMT[0] = 0;
			mNMT[1] = PTXMgrConstant.PTX_NMT_VERSION_QUERY;

		} else if (appReq == PTXMgrConstant.PTX_REQUEST_REGISTER_IEXCHANGE) {
			mVN = PTXMgrConstant.IEXCHANGE_API_VN_1;
			mHL = PTXMgrConstant.IEXCHANGE_API_HL;
			mNMT[0] = PTXMgrConstant.IEXCHANGE_API_REQ_NMT_HI;
			mNMT[1] = PTXMgrConstant.PTX_NMT_IEX_REGISTER_REQ;

			mRequest = PTX_IEXCHANGE_REGISTER_REQ_CLIENT;
			mAppId[0] = (byte) PTXMgrConstant.PTX_APP_ID_HI_IEXCHANGE_API;
			mAppId[1] = (byte) PTXMgrConstant.PTX_APP_ID_LO_IEXCHANGE_API;

			mContentVersion = PTX_IEXCHANGE_REGISTER_REQ_APP_VERSION;
		}
	}

	/**
	 * For iExchange private and group messages
	 */
	public PTXRawReqData(int appReq, byte fingerPrint,
			IexchangeReqData appiExReqData) {

		super();

		mVN = PTXMgrConstant.IEXCHANGE_API_VN_1;
		mHL = PTXMgrConstant.IEXCHANGE_API_HL;
		mNMT[0] = PTXMgrConstant.IEXCHANGE_API_REQ_NMT_HI;

		mAppId[0] = (byte) PTXMgrConstant.PTX_APP_ID_HI_IEXCHANGE_API;
		mAppId[1] = (byte) PTXMgrConstant.PTX_APP_ID_LO_IEXCHANGE_API;
		mFingerPrint = fingerPrint;
		mTxCount = IEXCHANGE_API_REQ_TX_COUNT;

		// Item 1, local port
		byte[] originalFrom = int2byte4(appiExReqData.localPort);

		// Item 2, remote port
		byte[] actualFrom = int2byte4(appiExReqData.remotePort);

		// Zero padding after the ports
		byte[] notUsed = int2byte4(0);

		// For application targeted to an individual
		switch (appReq) {
		case IexchangeConstant.SEND_PRIVATE_TEXT_MESSAGE:
		case IexchangeConstant.SEND_PRIVATE_DATA_MESSAGE:

			mNMT[1] = PTXMgrConstant.PTX_NMT_IEX_PRIVATE_REQ;

			// URBAN_UNSIGNED_INTEGER*FLEET_UNSIGNED_INTEGER*MEMBER_UNSIGNED_INTEGER
			String[] pttNumber = appiExReqData.destinationAddress.split("\\*");
			// Expects exactly "urban*fleet*member" in decimal; fewer parts throw
			// ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
			mUrban = Integer.parseInt(pttNumber[0]);
			mFleet = Integer.parseInt(pttNumber[1]);
			mMember = Integer.parseInt(pttNumber[2]);

			break;

		// For application targeted to a group
		case IexchangeConstant.SEND_GROUP_TEXT_MESSAGE:
		case IexchangeConstant.SEND_GROUP_DATA_MESSAGE:
			mNMT[1] = PTXMgrConstant.PTX_NMT_IEX_GROUP_REQ;
			mCallListLen = IEXCHANGE_API_REQ_CALL_LIST_LENGTH;

			// Set group & area
			mGroup = (byte) Integer.parseInt(appiExReqData.groupNumber);
			mArea = (byte) Integer.parseInt(appiExReqData.area);
			break;

		// Other request codes leave mNMT[1] at its initial value, so the header carries no
		// specific message type.
		default:
			break;
		}

		// Set actual data type
		// For GO requests (binary data)
		if (appReq == IexchangeConstant.SEND_PRIVATE_DATA_MESSAGE || appReq == IexchangeConstant.SEND_GROUP_DATA_MESSAGE) {
			mActualDataType = PTX_IEXCHANGE_REQ_DATA_BINARY;
			mActualData = new byte[appiExReqData.data.length];
			System.arraycopy(appiExReqData.data, 0, mActualData, 0, mActualData.length);
		} else {
			mActualDataType = PTX_IEXCHANGE_REQ_DATA_TEXT;
			// Uses the platform default charset, so the byte count can differ from the string
			// length for non-ASCII text.
			mActualData = appiExReqData.text.getBytes();
		}

		// Payload layout: local port (4 bytes), remote port (4), three zero words (12), data type
		// byte (1), then the data; 4+4+12+1 gives the fixed 21. For example, text "hi" gives a
		// length of 23.
		mDataLen = PTXMgrConstant.PTX_IEX_ACTUAL_DATA_HEADER_LENGTH + mActualData.length;
		mData = new byte[mDataLen];

		System.arraycopy(originalFrom, 0, mData, 0, originalFrom.length);

		System.arraycopy(actualFrom, 0, mData, 4, actualFrom.length);

		System.arraycopy(notUsed, 0, mData, 8, notUsed.length);
		System.arraycopy(notUsed, 0, mData, 12, notUsed.length);
		System.arraycopy(notUsed, 0, mData, 16, notUsed.length);

		mData[20] = mActualDataType;

		System.arraycopy(mActualData, 0, mData, 21, mActualData.length);
	}

	/**
	 * For application data requests
	 */
	public PTXRawReqData(final int appReq, final PTXReqData appReqData) {
		super();

		mVN = 1;

		mHL = 4;
		mNMT[0] = 0;

		// Default value for APPID
		mAppId[0] = PTXMgrConstant.PTX_APP_ID_HI;

		mFingerPrint = appReqData.fingerPrint;
		mContentVersion = PTXMgrConstant.PTX_CONTENT_VERSION;

		// Set the data buffer for different API parameters
		mData = appReqData.data;
		mDataLen = 0;
		if (mData != null) {
			mDataLen = mData.length;
		}

		switch (appReq) {
		case PTXConstant.PTX_REQUEST_SEND_PTV_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_PTV;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_PTV;
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_PTV;
			break;

		case PTXConstant.PTX_REQUEST_SEND_PTV_IP_VCARD_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_PTV_IP_VCARD;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_PTV_IP_VCARD;
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_PTV_IP_VCARD;
			break;

		case PTXConstant.PTX_REQUEST_SEND_MYINFO_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_MYINFO;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_MYINFO;
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_MYINFO;
			break;

		case PTXConstant.PTX_REQUEST_SEND_CONTACT_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_CONTACT;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_CONTACT;
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_CONTACT;
			break;

		case PTXConstant.PTX_REQUEST_SEND_CALENDAR_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_CALENDAR;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_CALENDAR;
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_CALENDAR;
			break;

		case PTXConstant.PTX_REQUEST_SEND_SMALL_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_SMALL_DATA;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_SMALL_DATA;
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_SMALL_DATA;
			break;

		case PTXConstant.PTX_REQUEST_SEND_PTV_BILLING_DATA:
			// Shares application id 4 with code 6 but differs in message type and content type.
			mNMT[1] = PTXMgrConstant.PTX_NMT_PTV_BILLING_DATA;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_PTV;
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_PTV_BILLING_DATA;
			break;

		case PTXConstant.PTX_REQUEST_SEND_LOCATION_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_LOCATION;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_LOCATION;
			mContentType[3] = PTXMgrConstant.PTX_CONTENT_TYPE_LOCATION;
			break;

		// These codes set no content type, so bytes 7 to 10 of the data request stay zero.
		case PTXMgrConstant.PTX_REQUEST_SEND_PTV_DISCOVER_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_DISCOVER_DATA;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_PTV;
			break;

		case PTXMgrConstant.PTX_REQUEST_SEND_MYINFO_DISCOVER_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_DISCOVER_DATA;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_MYINFO;
			break;

		case PTXMgrConstant.PTX_REQUEST_SEND_CONTACT_DISCOVER_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_DISCOVER_DATA;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_CONTACT;
			break;

		case PTXMgrConstant.PTX_REQUEST_SEND_CALENDAR_DISCOVER_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_DISCOVER_DATA;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_CALENDAR;
			break;

		case PTXMgrConstant.PTX_REQUEST_SEND_PTV_IP_VCARD_DISCOVER_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_DISCOVER_DATA;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_PTV_IP_VCARD;
			break;

		case PTXMgrConstant.PTX_REQUEST_SEND_SMALL_DATA_DISCOVER_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_DISCOVER_DATA;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_SMALL_DATA;
			break;

		case PTXMgrConstant.PTX_REQUEST_SEND_LOCATION_DISCOVER_DATA:
			mNMT[1] = PTXMgrConstant.PTX_NMT_DISCOVER_DATA;
			mAppId[1] = PTXMgrConstant.PTX_APP_ID_LO_LOCATION;
			break;

		default:
			break;
		}
	}

	/**
	 * This function turns the PTXManagerPTXRawReqData into byte array format
	 * which is ready to send to PTX protocol stack.
	 * 
	 * @return byte array format of the PTX request
	 */
	public byte[] encodeRegisterRawData() {

		byte[] tmpReq = null;

		// Register req has a special format
		tmpReq = new byte[PTXMgrConstant.PTX_REGISTER_REQUEST_LENGTH];
		tmpReq[0] = mVN;
		tmpReq[1] = mHL;
		tmpReq[2] = mNMT[0];
		tmpReq[3] = mNMT[1];
		tmpReq[4] = mAppId[0];
		tmpReq[5] = mAppId[1];
		tmpReq[6] = mRequest;

		System.arraycopy(mContentType, 0, tmpReq, 7, mContentType.length);

		tmpReq[11] = mContentVersion;
		tmpReq[12] = mAdvertiseContent;

		System.arraycopy(PTX_APP_TOKEN, 0, tmpReq, 13, PTX_APP_TOKEN.length);

		return tmpReq;
	}

	/**
	 * This function turns the PTXManagerPTXRawReqData into byte array format
	 * which is ready to send to PTX protocol stack.
	 * 
	 * @return byte array format of the PTX request
	 */
	public byte[] encodeVersionQueryReq() {

		byte[] tmpReq = new byte[PTXMgrConstant.PTX_VERSION_QUERY_REQUEST_LENGTH];

		// Copy the appropriate data into the PTX byte request
		tmpReq[0] = mVN;
		tmpReq[1] = mHL;
		tmpReq[2] = mNMT[0];
		tmpReq[3] = mNMT[1];

		return tmpReq;
	}

	/**
	 * This function turns the PTXManagerPTXRawReqData into byte array format
	 * which is ready to send to PTX protocol stack.
	 * 
	 * @return byte array format of the PTX request
	 */
	public byte[] encodeDiscoverDataReq() {

		byte[] tmpReq = new byte[PTXMgrConstant.PTX_DISCOVER_DATA_REQUEST_LENGTH];

		// Copy the appropriate data into the PTX byte request
		tmpReq[0] = mVN;
		tmpReq[1] = mHL;
		tmpReq[2] = mNMT[0];
		tmpReq[3] = mNMT[1];
		tmpReq[4] = mAppId[0];
		tmpReq[5] = mAppId[1];
		tmpReq[6] = mFingerPrint;

		return tmpReq;
	}

	/**
	 * This function turns the PTXManagerPTXRawReqData into byte array format
	 * which is ready to send to PTX protocol stack.
	 * 
	 * @return byte array format of the PTX request
	 * @throws RuntimeException
	 */
	public byte[] encodeDataReq() throws RuntimeException {

		byte[] tmpReq = null;

		// Fixed header of 14 bytes: VN, HL, NMT (2), app id (2), version, content type (4),
		// fingerprint, and a 2-byte length. The payload follows at offset 14.
		tmpReq = new byte[PTXMgrConstant.PTX_APP_DATA_REQUEST_LENGTH + mDataLen];

		tmpReq[0] = mVN;
		tmpReq[1] = mHL;
		tmpReq[2] = mNMT[0];
		tmpReq[3] = mNMT[1];
		tmpReq[4] = mAppId[0];
		tmpReq[5] = mAppId[1];

		// Copy the appropriate data into the PTX byte request
		tmpReq[6] = mContentVersion;

		System.arraycopy(mContentType, 0, tmpReq, 7, mContentType.length);

		tmpReq[11] = mFingerPrint;

		// The length is written in 2 bytes, so payloads over 65535 bytes are silently truncated in
		// this field while the array still holds all the data.
		byte[] dataLength = int2byte(mDataLen);
		System.arraycopy(dataLength, 0, tmpReq, 12, dataLength.length);

		if (mData != null) {
			System.arraycopy(mData, 0, tmpReq, 14, mDataLen);
		}

		return tmpReq;
	}

	/**
	 * This function turns the PTXManagerPTXRawReqData into byte array format
	 * which is ready to send to PTX protocol stack.
	 * 
	 * @return byte array format of the PTX request
	 */
	public byte[] encodeiExchangeApiRegisterReq() {

		// An 8-byte header followed by the 4-byte API token, 12 bytes in all. Here the request
		// byte comes before the app id, unlike the registration layout.
		byte[] tmpReq = new byte[8 + PTX_IEXCHANGE_API_TOKEN.length];

		// Copy the appropriate data into the PTX byte request
		tmpReq[0] = mVN;
		tmpReq[1] = mHL;
		tmpReq[2] = mNMT[0];
		tmpReq[3] = mNMT[1];
		tmpReq[4] = mRequest;
		tmpReq[5] = mAppId[0];
		tmpReq[6] = mAppId[1];
		tmpReq[7] = mContentVersion;

		System.arraycopy(PTX_IEXCHANGE_API_TOKEN, 0, tmpReq, 8,
				PTX_IEXCHANGE_API_TOKEN.length);

		return tmpReq;
	}

	/**
	 * This function turns the PTXManagerPTXRawReqData into byte array format
	 * which is ready to send to PTX protocol stack.
	 * 
	 * @return byte array format of the PTX request
	 * @throws RuntimeException
	 */
	public byte[] encodeiExPrivateMesgReq() throws RuntimeException {

		byte[] tmpReq = null;

		// Header of 22 bytes: VN, HL, NMT (2), tx count, fingerprint, urban/fleet/member (4 each),
		// length (2), app id (2).
		tmpReq = new byte[PTXMgrConstant.PTX_IEX_PRIVATE_REQ_HEADER_LENGTH + mDataLen];

		tmpReq[0] = mVN;
		tmpReq[1] = mHL;
		tmpReq[2] = mNMT[0];
		tmpReq[3] = mNMT[1];

		tmpReq[4] = mTxCount;
		tmpReq[5] = mFingerPrint;

		byte[] urban = int2byte4(mUrban);
		byte[] fleet = int2byte4(mFleet);
		byte[] member = int2byte4(mMember);
		System.arraycopy(urban, 0, tmpReq, 6, urban.length);
		System.arraycopy(fleet, 0, tmpReq, 10, fleet.length);
		System.arraycopy(member, 0, tmpReq, 14, member.length);

		// This length covers the 2 app id bytes plus the data, so a 23-byte payload gives 25.
		int appMesgLen = 2 + mDataLen;
		byte[] appLength = int2byte(appMesgLen);
		System.arraycopy(appLength, 0, tmpReq, 18, appLength.length);

		tmpReq[20] = mAppId[0];

		tmpReq[21] = mAppId[1];

		if (mData != null) {
			System.arraycopy(mData, 0, tmpReq, 22, mDataLen);
		}

		return tmpReq;
	}

	/**
	 * This function turns the PTXManagerPTXRawReqData into byte array format
	 * which is ready to send to PTX protocol stack.
	 * 
	 * @return byte array format of the PTX request
	 * @throws RuntimeException
	 */
	public byte[] encodeiExGroupMesgReq() throws RuntimeException {

		byte[] tmpReq = null;

		// Header of 13 bytes: VN, HL, NMT (2), tx count, fingerprint, call list length, group,
		// area, length (2), app id (2).
		tmpReq = new byte[PTXMgrConstant.PTX_IEX_GROUP_REQ_HEADER_LENGTH + mDataLen];

		tmpReq[0] = mVN;
		tmpReq[1] = mHL;
		tmpReq[2] = mNMT[0];
		tmpReq[3] = mNMT[1];

		tmpReq[4] = mTxCount;
		tmpReq[5] = mFingerPrint;

		tmpReq[6] = mCallListLen;
		tmpReq[7] = mGroup;
		tmpReq[8] = mArea;

		// Counts the trailing app id bytes as part of the application message, as in the private
		// request.
		int appMesgLen = 2 + mDataLen;
		byte[] appLength = int2byte(appMesgLen);

		System.arraycopy(appLength, 0, tmpReq, 9, appLength.length);

		tmpReq[11] = mAppId[0];

		tmpReq[12] = mAppId[1];

		if (mData != null) {
			System.arraycopy(mData, 0, tmpReq, 13, mDataLen);
		}

		return tmpReq;
	}

	/**
	 * Turns a 2 bytes value into an array of bytes, big-endian
	 */
	private byte[] int2byte(int res) {

		byte[] targets = new byte[2];

		// Keeps only the low 16 bits; for example 300 becomes {0x01, 0x2C}.
		targets[0] = (byte) ((res >> 8) & 0xff);
		targets[1] = (byte) (res & 0xff);

		return targets;
	}

	/**
	 * Turns a 4 bytes value into an array of bytes, big-endian
	 */
	private byte[] int2byte4(int res) {

		byte[] targets = new byte[4];

		// The unsigned shift avoids sign fill, although the byte cast would drop the high bits
		// anyway.
		targets[0] = (byte) (res >>> 24);
		targets[1] = (byte) ((res >> 16) & 0xff);
		targets[2] = (byte) ((res >> 8) & 0xff);
		targets[3] = (byte) (res & 0xff);

		return targets;
	}

}
