/*
 * Decodes packets received from the exchange server and builds the requests sent to it. The
 * constructor stores the sender's address and port and runs parse, which checks the version byte
 * and stores the 16-bit message type in mNMT. Depending on the type, parse then fills mResult,
 * mFingerprint, mValid, mContentType, mContentVersion or mData. Unknown types and packets that are
 * too short throw iExException. The static mk methods write the same four-byte header that parse
 * reads, followed by each request's fields.
 */
package com.motorola.ptt.ptx.ixc;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class iExPacket extends PtxPacket implements IEConstant {

	public static final String TAG = "MOT_iExPacket";
	private boolean DEBUG = false;
	/**
	 * False when a data indication's validity nibble is nonzero; mkDiscoverInd in iExCPacket
	 * builds nothing from a packet with this unset.
	 */
	public boolean mValid;
	
	public iExPacket(byte[] data, InetAddress addr, int port) throws iExException {
		super(addr, port);
		parse(data);
	}
	
	private void parse(byte[] data) throws iExException {
		
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		
		try {
			int version = in.read();
			if (version != 1) {
				OLog.e(TAG,"bad version in iE packet:"+version);
				throw new iExException("bad version");
			}
			in.read();
			int nmt = readshort(in);
			mNMT = nmt;
			
			switch (nmt) {
			case 32769:
				if (DEBUG) {
					OLog.e(TAG,"registration response from iexchange");
				}
				if (in.available() < 1) {
					OLog.e(TAG,"unexpected size of registration res");
					throw new iExException("bad packet");
				}
				mResult = in.read();
				break;
			case 32782:
				if (DEBUG) {
					OLog.e(TAG,"priority data ind from iexchange");
				}
				// The 17 bytes cover one skipped byte, the validity byte, 13 skipped bytes and the
				// 16-bit size; the body is then checked against what remains.
				if (in.available() < 17) {
					OLog.e(TAG,"unexpected size of priority data indication");
					throw new iExException("bad packet");
				}
				in.skip(1);
				int crc_v = in.read();

				// Only the high four bits are tested and zero means valid; an invalid indication
				// keeps no data but does not throw.
				int valid = crc_v >> 4;
				if (valid == 0) {
					mValid = true;
					in.skip(13);
					int msg_size = readshort(in);
					if (msg_size <= 0 || msg_size > in.available()) {
						OLog.e(TAG,"unexpected size of priority data indication");
						throw new iExException("bad packet");
					}
					mData = new byte[msg_size];
					in.read(mData,0,msg_size);
				} else {
					mValid = false;
					OLog.e(TAG,"invalid priority data indication");
				}
				break;
			case 32771:
				if (DEBUG) {
					OLog.e(TAG,"priority data response from iexchange");
				}
				if (in.available() < 3) {
					OLog.e(TAG,"unexpected size of priority data response");
					throw new iExException("bad packet");
				}
				mResult = in.read();
				in.read();
				mFingerprint = in.read();
				break;
			case 32783:
				if (DEBUG) {
					OLog.e(TAG,"data indication from iexchange");
				}
				
				// Here the validity byte is read before the size check, so mValid is set even if
				// the packet then throws.
				crc_v = in.read();

				valid = crc_v >> 4;

				if (valid != 0) {
					mValid = false;
					OLog.e(TAG,"corrupted data received");
				} else {
					mValid = true;
				}
				
				if (in.available() < 17) {
					OLog.e(TAG,"unexpected size of simple data indication");
					throw new iExException("bad packet");
				}
				in.read();
				in.skip(12);
				int msg_length = readshort(in);
				// The length includes two 16-bit words ahead of the body, so 4 is the minimum and
				// 4 is subtracted; exactly 4 leaves mData unassigned.
				if (msg_length < 4 ||
						msg_length > in.available()) {
					OLog.e(TAG,"simple data indication has wrong data");
					throw new iExException("bad packet");
				}
				msg_length -= 4;
				readshort(in);
				// The low 6 bits are the content version and the higher bits the content type, as
				// mkSimpleData packs them: 0x1901 gives version 1 and type 100.
				int content_t_v = readshort(in);
				mContentVersion = content_t_v&0x3f;
				mContentType = content_t_v>>6;
				if(msg_length > 0){
					mData = new byte[msg_length];
					in.read(mData,0,msg_length);

				}
				break;
			case 32772:
				if (DEBUG) {
					OLog.e(TAG,"simple data response from iexchange");
				}
				if (in.available() < 3) {
					OLog.e(TAG,"expected size of simple data response");
					throw new iExException("bad packet");
				}
				mResult = in.read();
				in.read();
				mFingerprint = in.read();
				break;
			case 32775:
				if (DEBUG) {
					OLog.e(TAG,"priority subscription response from iexchange");
				}
				if (in.available() < 1) {
					OLog.e(TAG,"unexpected size of priority sub res");
					throw new iExException("bad packet");
				}
				mResult = in.read();
				break;
			default:
				OLog.e(TAG,"unexpected nmt packet : " + nmt);
				throw new iExException("unexpected nmt");
			}
		} finally {
			try { in.close(); } catch (IOException e) {}
		}
	}
	
	private static void appendHeader(ByteArrayOutputStream s, int nmt) {
		s.write(1);
		s.write(4);
		byte[] data = short2bytes(nmt);
		s.write(data,0,data.length);
	}
	
	/**
	 * Registration request: message type 1, four fixed bytes and a fixed int; mkPrioritySub sends
	 * the same int after three bytes under message type 7.
	 */
	public static byte[] mkRegister() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		appendHeader(buffer,1);
		
		buffer.write(1);
		buffer.write(0);
		buffer.write(1);
		buffer.write(1);
		byte[] data = int2bytes(0x69424D00);
		buffer.write(data, 0,data.length);
		
		data = buffer.toByteArray();
		
		try { buffer.close(); }	catch (IOException e) {}
		
		return data;
	}
	
	public static byte[] mkPrioritySub() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		appendHeader(buffer,7);
		
		buffer.write(1);
		buffer.write(0);
		buffer.write(1);
		byte[] data = int2bytes(0x69424D00);

		buffer.write(data, 0,data.length);
		
		data = buffer.toByteArray();
		
		try { buffer.close(); }	catch (IOException e) {}
		
		return data;
	}	
	
	/**
	 * Its length field and packed type/version word follow the rules parse applies to message type
	 * 32783: the length is the payload plus 4, and the low 6 bits hold the version.
	 */
	public static byte[] mkSimpleData(int  fingerprint, int content_version, int content_type,byte[] simple_data) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		appendHeader(buffer, 4);
		buffer.write(1);
		buffer.write(fingerprint);
		
		// length covers the 4 bytes below plus the payload
		byte[] data = short2bytes(simple_data.length + 4);
		buffer.write(data,0,data.length);
		
		buffer.write(0);
		buffer.write(1);
		
		// 10-bit content type and 6-bit content version in one int16
		int temp_version = content_version&0x3f;
		// Masking limits the type to 0..1023 and the version to 0..63, so higher bits are lost:
		// type 1124 is sent as 100.
		int content_t_v = content_type&0x3ff;
		data = short2bytes(temp_version | (content_t_v << 6));
		buffer.write(data, 0,data.length);
		
		buffer.write(simple_data, 0,simple_data.length);
		
		data = buffer.toByteArray();
		
		try { buffer.close(); }	catch (IOException e) {}
		
		return data;
	}
	
	/**
	 * Message type 3 request: bytes 1, fingerprint, 0 and 1, then the caller's discover bytes
	 * unchanged after their 16-bit length.
	 */
	public static byte[] mkDiscover(int finger_print, byte[] discover) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		appendHeader(buffer, 3);
		
		buffer.write(1);
		buffer.write(finger_print);
		buffer.write(0);
		buffer.write(1);
		
		byte[] data = short2bytes(discover.length);
		buffer.write(data,0,data.length);
		
		buffer.write(discover, 0,discover.length);
		data = buffer.toByteArray();
		
		try { buffer.close(); }	catch (IOException e) {}
		
		return data;
	}
	
}
