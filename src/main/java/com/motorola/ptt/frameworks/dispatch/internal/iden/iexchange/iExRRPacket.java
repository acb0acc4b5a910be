/*
 * Decodes one received datagram payload into fields chosen by its first byte, the opcode, and
 * keeps the sender's address and port. The constructor logs the raw bytes, stores addr and port,
 * then calls parse, so every field is set by the time construction returns. Transmit indications
 * carry app ID, call type, status, fingerprint and transmit count. Receive and dekey indications
 * keep the remaining bytes as mData, and IX_RX_DATA_IND first reads the app ID and a declared
 * message length. Unknown opcodes are logged and leave the other fields at their defaults.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;

public class iExRRPacket extends iExPacket implements iExEngineConst {

	public final static String TAG = "MOT_iExEngine-Omega";

	byte mOpcode;
    byte[] mData;
	short mAppId;
	short mMessageLen;
	byte mCallType;
	byte mStatus;
    byte mFingerPrint;
    byte mTxCount;
    
    InetAddress mAddr;
    int mPort;
	
	public iExRRPacket(byte[] data, InetAddress addr, int port) {
		super();
		
		iExEngineMain.writeLog("iExRRPacket(byte[] data, InetAddress addr, int port)");
		iExEngineMain.writeLog("iExRRPacket data:");
		iExEngineMain.writeLog(data);
		mAddr = addr;
		mPort = port;
		parse(data);
	}
	
	public void parse(byte[] data) {
		// len is the whole packet length and serves as the cap for inputstream2bytearray; the
		// opcode byte is already consumed when it is used, so the cap never cuts anything and
		// mData gets every remaining byte.
		int len = data.length;
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		
		try {
		// An empty array makes read return -1, so mOpcode becomes (byte)-1.
		mOpcode = (byte)in.read();
		switch(mOpcode) {
			case IX_TX_PRIORITY_DATA_IND:
	    	    iExEngineMain.writeLog("iExRRPacket parse IX_TX_PRIORITY_DATA_IND");
				// Layout after the opcode is 2-byte big-endian app ID, then one byte each for call
				// type, status, fingerprint and transmit count; a truncated packet leaves -1 in
				// the missing fields.
				mAppId = readshort(in);
				mCallType = (byte) in.read();
				mStatus = (byte) in.read();
				mFingerPrint = (byte) in.read();
                mTxCount = (byte) in.read();
                break;
			case IX_RX_PRIORITY_DATA_IND:
				iExEngineMain.writeLog("iExRRPacket parse IX_RX_PRIORITY_DATA_IND");
				// Unlike IX_TX_PRIORITY_DATA_IND, no app ID is read, so mData starts right after
				// the opcode.
				mData = inputstream2bytearray(in, len, true);
				break;
			case IX_RX_DATA_IND:
				mAppId = readshort(in);
	    	    // mMessageLen is only stored; mData is sized by the bytes actually present, not by
	    	    // this value.
	    	    mMessageLen = readshort(in);
	    	    iExEngineMain.writeLog("iExRRPacket parse IX_RX_DATA_IND");
				mData = inputstream2bytearray(in, len, true);
				break;
			case IX_DEKEY_IND:
	    	    iExEngineMain.writeLog("iExRRPacket parse IX_DEKEY_IND");
				mData = inputstream2bytearray(in, len, true);
				break;
			case IX_TX_DATA_IND:
	    	    iExEngineMain.writeLog("iExRRPacket parse IX_TX_DATA_IND");
				mAppId = readshort(in);
				mCallType = (byte) in.read();
				mStatus = (byte) in.read();
				mFingerPrint = (byte) in.read();
                mTxCount = (byte) in.read();
                iExEngineMain.writeLog("iExRRPacket mAppId:", mAppId);
                iExEngineMain.writeLog("iExRRPacket mCallType:", mCallType);
                iExEngineMain.writeLog("iExRRPacket mStatus:", mStatus);
                iExEngineMain.writeLog("iExRRPacket mFingerPrint:", mFingerPrint);
                iExEngineMain.writeLog("iExRRPacket mTxCount:", mTxCount);
				break;
			default:
	    	    iExEngineMain.writeLog("iExRRPacket parse default");
				OLog.d(TAG, "unexpected rr packet : " + mOpcode);
				break;
		}

		}
        finally {
        	// Closing a ByteArrayInputStream has no effect and cannot fail in practice, hence the
        	// empty catch.
        	try { in.close(); } catch (IOException e) {}
        }

	}
}
