package com.motorola.ptt.ptx.mgr;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * A PTX protocol response in its raw byte format.
 */
public class PTXRawRspData extends PTXRawData {

	/**
	 * The result byte of the response.
	 */
	private byte mResult;

	/**
	 * Fingerprint of the request this response belongs to.
	 */
	private byte mFingerPrint;

	/**
	 * Here is the actual data of version query response from the PTX protocol
	 * stack. It is used to identify the version of PTM. The data always has 7
	 * bytes.
	 */
	private byte[] mVersion = new byte[7];

	/**
	 * The length of the version query response. It has the header (4 bytes)
	 * and the version (7 bytes).
	 */
	private static final int RSP_LENGTH_VERSION_QUERY = 11;

	/**
	 * The length of register response. It has the header (4 bytes), the
	 * application id (2 bytes) and the result (1 byte).
	 */
	private static final int RSP_LENGTH_REGISTER = 7;

	/**
	 * The length of application response. It has the header (4 bytes), the
	 * application id (2 bytes), the result (1 byte) and the fingerprint (1
	 * byte).
	 */
	private static final int RSP_LENGTH_NORMAL = 8;

	/**
	 * Length of the version data.
	 */
	private static final int VERSION_LENGTH = 7;

	/**
	 * Parses a raw PTX response.
	 * 
	 * @param rspBuff
	 *            raw response data
	 * @throws RuntimeException
	 */
	public PTXRawRspData(byte[] rspBuff) throws RuntimeException {

		// 7 is the minimum length, which is the registration response
		if (rspBuff.length < RSP_LENGTH_REGISTER) {
			// This check runs before any read, so every branch below may read bytes 0 to 6.
			throw new RuntimeException(
					"PTXManagerPTXRawRspData, the rspBuff.length < "
							+ "PTX_REGISTER_RESPONSE_LENGTH.");
		}

		// Set version number
		mVN = rspBuff[0];

		switch (mVN) {
		case 1:
			// Copy byte data to object
			mHL = rspBuff[1];
			System.arraycopy(rspBuff, 2, mNMT, 0, 2);

			// NMT 1 is a registration response, 9 is a version query, and anything else is read as
			// an application response carrying a fingerprint at byte 7.
			int intNMT = getNMT();
			if (intNMT == PTXMgrConstant.PTX_NMT_REGISTER) {
				// This check repeats the outer one, so it never fails.
				if (rspBuff.length < RSP_LENGTH_REGISTER) {
					throw new RuntimeException(
							"PTXManagerPTXRawRspData, the rspBuff.length < "
									+ "PTX_REGISTER_RESPONSE_LENGTH.");
				}
				System.arraycopy(rspBuff, 4, mAppId, 0, 2);
				mResult = rspBuff[6];
			} else if (intNMT == PTXMgrConstant.PTX_NMT_VERSION_QUERY) {
				if (rspBuff.length < RSP_LENGTH_VERSION_QUERY) {
					throw new RuntimeException(
							"PTXManagerPTXRawRspData, the rspBuff.length < "
									+ "PTX_VERSION_QUERY_RESPONSE_LENGTH.");
				}
				System.arraycopy(rspBuff, 4, mVersion, 0, VERSION_LENGTH);
			} else {
				if (rspBuff.length < RSP_LENGTH_NORMAL) {
					throw new RuntimeException(
							"PTXManagerPTXRawRspData, the rspBuff.length < "
									+ "PTX_APP_DATA_RESPONSE_LENGTH.");
				}
				System.arraycopy(rspBuff, 4, mAppId, 0, 2);
				mResult = rspBuff[6];
				mFingerPrint = rspBuff[7];
			}
			break;

		default:
			throw new RuntimeException(
					"PTXManagerPTXRawRspData, mVN is not supported, mVN = "
							+ mVN);
		}
	}
	
	
	
	
	/* iExchange API begin */
	
	/**
	 * Create a class based on byte array.
	 * 
	 * @param rspBuff
	 *            raw response data
	 * @param nmt
	 *            message type of the response
	 */
	public PTXRawRspData(byte[] rspBuff, int nmt) throws RuntimeException {

		// 5 bytes is the minimum length, which is the registration response
		if (rspBuff.length < PTXMgrConstant.PTX_IEX_REGISTER_RSP_LENGTH) {

			throw new RuntimeException(
					"PTXManagerPTXRawRspData, iExchange API RSP, the rspBuff.length < "
					+ "PTX_IEX_REGISTER_RSP_LENGTH.");
		}
		
		// PTX Header
		// Set version number
		mVN = rspBuff[0];

		switch (mVN) {
		// Only version 1 is supported
		case PTXMgrConstant.IEXCHANGE_API_VN_1:
			// Copy byte data to object
			mHL = rspBuff[1];
			System.arraycopy(rspBuff, 2, mNMT, 0, 2);
			
			// The nmt argument is the type with the response bit set: 32769 is 0x8001 (register),
			// and 32773/32774 are 0x8005/0x8006 (private/group).
			if (nmt == PTXMgrConstant.PTX_NMT_IEX_REGISTER_RSP) {
				
				if (rspBuff.length < PTXMgrConstant.PTX_IEX_REGISTER_RSP_LENGTH) {

					throw new RuntimeException(
							"PTXManagerPTXRawRspData, iExchange API RSP, the rspBuff.length < "
							+ "PTX_IEX_REGISTER_RSP_LENGTH.");
				}
				mResult = rspBuff[4];
				
				// The register response carries no app id, so the fixed iExchange app id is filled
				// in here.
				mAppId[0] = (byte) PTXMgrConstant.PTX_APP_ID_HI_IEXCHANGE_API;
				mAppId[1] = (byte) PTXMgrConstant.PTX_APP_ID_LO_IEXCHANGE_API;
				
			} else if ((nmt == PTXMgrConstant.PTX_NMT_IEX_RPIVATE_RSP)
					|| (nmt == PTXMgrConstant.PTX_NMT_IEX_GROUP_RSP)) {
				
				if (rspBuff.length < PTXMgrConstant.PTX_IEX_PRIVATE_GROUP_RSP_LENGTH) {

					throw new RuntimeException(
							"PTXManagerPTXRawRspData, iExchange API RSP, the rspBuff.length < "
							+ "PTX_IEX_PRIVATE_GROUP_RSP_LENGTH.");
				}
				mResult = rspBuff[4];
				mFingerPrint = rspBuff[6];
				
			} else {
				// An unknown type is only logged, so result and fingerprint stay zero and no
				// exception is raised.
				OLog.d("PTXManager",
						"PTXRawRspData, iExchange API RSP, invalid nmt: "
								+ nmt);
			}
			break;
		default:

			throw new RuntimeException(
					"PTXManagerPTXRawRspData, iExchange API RSP, mVN is not supported, mVN = "
					+ mVN);
		}
	}
	
	/* iExchange API end */
	
	
	

	/**
	 * This function turns the PTXManagerPTXRawRspData into byte array format
	 * which is ready to send to PTX protocol stack.
	 * 
	 * @return byte array format of the PTX response
	 */
	public byte[] encodeResponse() {

		byte[] tmpRsp = null;
		int rspLength = RSP_LENGTH_NORMAL;

		// The length depends on the type read before the response bit is set, so later calls still
		// choose the same layout.
		int intNMT = getNMT();
		if (PTXMgrConstant.PTX_NMT_REGISTER == intNMT) {
			rspLength = RSP_LENGTH_REGISTER;
		} else if (PTXMgrConstant.PTX_NMT_VERSION_QUERY == intNMT) {
			rspLength = RSP_LENGTH_VERSION_QUERY;
		}

		tmpRsp = new byte[rspLength];

		tmpRsp[0] = mVN;

		tmpRsp[1] = mHL;

		// Set the response bit of the message type
		mNMT[0] |= 0xffffff80;

		tmpRsp[2] = mNMT[0];
		tmpRsp[3] = mNMT[1];

		if (PTXMgrConstant.PTX_NMT_VERSION_QUERY == intNMT) {
			System.arraycopy(mVersion, 0, tmpRsp, 4, VERSION_LENGTH);
		} else {
			tmpRsp[4] = mAppId[0];
			tmpRsp[5] = mAppId[1];
			tmpRsp[6] = mResult;

			if (PTXMgrConstant.PTX_NMT_REGISTER != intNMT) {
				tmpRsp[7] = mFingerPrint;
			}
		}

		return tmpRsp;
	}

	/**
	 * return the fingerprint
	 * 
	 * @return the fingerprint
	 */
	public byte getFingerPrint() {

		return mFingerPrint;
	}

	/**
	 * set the fingerprint to the specified value
	 * 
	 * @param fingerPrint
	 *            the fingerprint to set
	 */
	public void setFingerPrint(byte fingerPrint) {

		mFingerPrint = fingerPrint;
	}

	/**
	 * @return mResult the Result of request
	 */
	public byte getResult() {

		return mResult;
	}

	/**
	 * set the result to the specified value
	 * 
	 * @param result
	 *            the result to set
	 */
	public void setResult(byte result) {

		mResult = result;
	}

	/**
	 * return mVersion for version query
	 * 
	 * @return byte[] real version of PTX
	 */
	public byte[] getVersion() {
		// Returns the internal array, so callers that write to it change this object.
		return mVersion;
	}

	/**
	 * set the mVersion to the specified value
	 * 
	 * @param version
	 *            the version to set
	 * @return boolean to indicate if the set operation succeeded or not.
	 */
	public boolean setVersion(byte[] version) {

		boolean isSet = false;
		// Any length other than 7 is rejected and false is returned, leaving the old version in
		// place; a null argument throws.
		if (VERSION_LENGTH == version.length) {
			System.arraycopy(version, 0, mVersion, 0, VERSION_LENGTH);
			isSet = true;
		}

		return isSet;
	}
}
