/*
 * Decodes requests from local client applications and encodes the messages sent back to them. The
 * constructor stores the sender's address and port, then parse checks the version byte, stores the
 * 16-bit message type in mNMT and passes the stream to one request parser. The parsers fill the
 * inherited fields mClient, mData, mContentType, mContentVersion, mFingerprint and mResult, where
 * 1 means parsed, 2 means a bad length and 4 means the application ID is unknown to the
 * ClientManager. The static mk methods go the other way and build byte arrays that all begin with
 * the four-byte header from appendHeader. parseVCardReq and mkVCardInd mirror each other: alias
 * lengths go from characters to bytes and back, and talkgroup values are cut from 8 bytes to 4 and
 * padded back to 8.
 */
package com.motorola.ptt.ptx.ixc;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class iExCPacket extends PtxPacket implements IXCConstant { 
	
	public static final boolean DEBUG = false;
	public static final String TAG = "iExCPacket";
	/**
	 * Request byte of a registration request; only parseRegReq sets it.
	 */
	int mRequest;
	/**
	 * Set by parseDataHeader; parsePtxDataReq copies this many body bytes into mData.
	 */
	int mMessageLength; // length of the message after the data header

	/**
	 * Parsing runs inside the constructor, so an object exists only if parse did not throw, though
	 * mResult can still be 2 or 4 for a rejected request.
	 */
	public iExCPacket(byte[] data, InetAddress addr, int port  ) throws iExException  {
		super(addr, port);
		parse(data);
	}
	
	/**
	 * These classes decide how each contact field is encoded, and a type can be in several of them
	 * (0x1 is both dispatch and private), so the order of the branches that test them decides the
	 * encoding.
	 */
	private static boolean isGroup(int type) {
		return (type == 7 || type == 0xB || type == 0xC);
	}
	
	private static boolean isDispatch(int type) {
		return (type == 0x1 || isGroup(type) || type == 0xD  || type ==0xE  || type == 0x18);
	}
	
    /**
     * Phone number is whatever is left over, so any new type code that is not added to one of
     * these sets is BCD decoded by mkVCardInd.
     */
    private static boolean isPhoneNumber(int type)  {
        return (0x1A != type && 0x8 != type && !isEmail(type) && !isDispatch(type) && !isRIM(type));
    }
    
    private static boolean isEmail(int type) {
        return (type == 0xA || type == 0xF);
    }
    
    /**
     * Covers 0x97 up to and including 0xC7.
     */
    private static boolean isRIM(int type) {
    	return (type >= 0x97 && type < 0xC8);
    }
    
    private static boolean isPrivate(int type) {
    	return (type == 0x1 || type == 0xE || type == 0x18);
    }

	/*
	 *  Read order: application ID (2 bytes), request, content type (int),
	 *  content version, advertise, content key (int)
	 */	
	private void parseRegReq(ByteArrayInputStream in) throws iExException {
		// The 19-byte minimum is checked before any read, so a short registration is refused as a
		// whole and no field is filled partly.
		if (in.available() < 19) {
			OLog.e(TAG, "incorrect size of register req");
			throw new iExException("bad packet");
		}
		int app_hi = in.read();
		int app_low = in.read();
		
		mRequest = in.read();
		
		// The client is built only from the two application ID bytes; the third argument is 0, as
		// in the mkClientID lookups elsewhere in this class.
		mClient = new Client(app_hi,app_low,0);
		
		mClient.mContentType = readint(in);
		mClient.mContentVersion = in.read();
		
		// Any nonzero byte turns advertising on.
		int advertise = in.read();
		if (advertise != 0 ) {
			mClient.mAdvertise = true;
		} else {
			mClient.mAdvertise = false;
		}
		mClient.mToken = readint(in);
		// Address and port come from where the packet was received, as given to the constructor,
		// not from the payload.
		mClient.mAddr = getAddr();
		mClient.mPort = getPort();
				
		mResult = 1;
	}
	
	
	/**
	 * Rewrites a contact request into mData as an alias record followed by type, flag, length,
	 * value records, which countVCard and mkVCardInd can walk. It throws on an unknown
	 * application, a bad header, a talkgroup or private number shorter than required, or a UFMI
	 * that cannot be encoded even with urban 0.
	 */
	private void parseVCardReq(ByteArrayInputStream in) throws iExException {
		
		// parseDataHeader has already set mResult to 2 or 4, but the exception makes the
		// constructor fail regardless.
		if (!parseDataHeader(in)) {
			throw new iExException("wrong data header");
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Alias type and flag bytes, copied unchanged.
		out.write(in.read());
		out.write(in.read());
		
		
		// The request counts the alias in 16-bit characters; doubling gives bytes, so 5 characters
		// become a 10-byte alias written with length 10, the form countVCard needs for skipping
		// and mkVCardInd halves again.
		int alias_length = in.read();
		alias_length *=2;
		
		byte[] alias = new byte[alias_length];
		if (alias != null) {
			in.read(alias,0,alias.length);
			out.write(alias_length);
			out.write(alias,0,alias.length);
		}
		
		
		// -1 means the stream ended before the member count; counts above 20 are cut to 20 and any
		// further fields stay unread.
		int members = in.read();
		if (members < 0) {
			throw new iExException("bad packet");
		}
		if (members > 20) {
			members = 20;
		}
		
		// Peeks at the first member type without consuming it: mark records the position
		// (ByteArrayInputStream ignores the read limit) and reset returns to it. A first type of
		// 0xC means every field is a UFMI triple with no size byte.
		in.mark(0);
		boolean sdg_contact = false;
		if ( in.read() == 0xC ) {
			sdg_contact = true;
		}
		
		in.reset(); 
		// The loop runs members times even when fields are skipped; a zero-size field uses up its
		// type, flag and size bytes and writes nothing.
		for (int i = 0; i != members; i++ ) {
			int n_type = in.read();
			int n_flag = in.read(); 
			int n_size;
			if (!sdg_contact) {
				n_size = in.read();
				if (n_size == 0) {
					continue;
				}
			} else {
				n_size = 12;
			}
			
			out.write(n_type);
			out.write(n_flag);
			
			if (sdg_contact) {
				// Each field here is urban, fleet and member ints; if encodeUFMI rejects the
				// triple it is retried with urban 0 before the request is refused.
				int urban = readint(in);
				int fleet = readint(in);
				int member = readint(in);
				
				byte[] ufmi = encodeUFMI(urban, fleet, member);
				
				if (ufmi == null) {
					ufmi = encodeUFMI(0, fleet, member); // try without urban
				}
				
				if (ufmi == null) {
					OLog.e(TAG,"bad ufmi:"+urban+"*"+fleet+"*"+member);
					throw new iExException("bad ufmi");
				}
				out.write(ufmi.length);
				out.write(ufmi,0,ufmi.length);
 
			} else {
				byte[] n_data = new byte[n_size];
				
				in.read(n_data,0,n_data.length);
				
				// Talkgroups arrive as 8 bytes and only bytes 4 to 7 are kept, written with length
				// 4; longer values are logged and cut, shorter ones throw, and mkVCardInd restores
				// the 8-byte form by prefixing four zero bytes.
				if (n_type == 0xB || n_type == 0x7) {
					out.write(4); // talkgroup id length
					if (n_size != 8) {
						OLog.e(TAG,"bad size for talkgroup");
						mResult = 2;
						if (n_size < 8) {
							throw new iExException("bad talkgroup");
						}
					}
					out.write(n_data, 4, 4);// only the second part
				
				} else if (n_type == 8) {
					out.write(n_size);
					out.write(n_data,0,n_data.length);
					
				} else if (isEmail(n_type)) {
					out.write(n_size);
					out.write(n_data,0,n_data.length);
 
				} else if (isRIM(n_type)) {
					out.write(n_size);
					out.write(n_data, 0,n_data.length);
					
				} else if (isPrivate(n_type)) {
					
					// Private numbers need 12 bytes, read as three ints at offsets 0, 4 and 8; any
					// extra bytes are ignored.
					if (n_size != 12) {
						mResult = 2;
						OLog.e(TAG,"bad size for private number");
						if (n_size < 12) {
							throw new iExException("bad private number");
						}
					}
					int urban = bytes2int(n_data,0);
					int fleet = bytes2int(n_data,4);
					int member = bytes2int(n_data,8);
					
					byte[] ufmi = encodeUFMI(urban, fleet, member);
					
					if (ufmi == null) {
						ufmi = encodeUFMI(0, fleet, member); // try without urban
					}
					
					if (ufmi == null) {
						OLog.e(TAG,"bad ufmi:"+urban+"*"+fleet+"*"+member);
						throw new iExException("bad ufmi");
					}
					out.write(ufmi.length);
					out.write(ufmi,0,ufmi.length);
					
				} else {
					// All other types are treated as digit strings and BCD encoded, including a
					// 0xC field that is not the first member.
					byte[] bcd = encodeBCD(n_data);
					if (bcd != null) {
						out.write(bcd.length);
						out.write(bcd,0,bcd.length);
					}
				}
			}
		}		
		
		// mData holds the alias record and then the fields but no member count; readers count the
		// records instead.
		mData = out.toByteArray();
		mResult = 1;

		try { out.close(); } catch (IOException e) {}
	}


	/**
	 * Copies the body after the data header into mData. A length of 1 to 3 passes the header check
	 * but is rejected here with mResult 2. A failed header leaves mResult as parseDataHeader set
	 * it and does not throw.
	 */
	private void parsePtxDataReq(ByteArrayInputStream in) throws iExException {
		if (parseDataHeader(in)) {
			int m_size = mMessageLength;
			if (m_size < 4) {
				mResult = 2;
				OLog.e(TAG,"bad length of message");
			} else {
				mData = new byte[m_size];
				in.read(mData, 0, mData.length);
				mResult = 1;
			}
		} 
	} 	

	
	/**
	 * Reads the common data header: two application ID bytes, content version, content type int,
	 * fingerprint and 16-bit message length. It returns true only for an application known to the
	 * ClientManager with a length from 1 to 1002. For an unknown application it stops right after
	 * the ID with mResult 4.
	 */
	private boolean parseDataHeader(ByteArrayInputStream in) throws iExException {
		boolean ok = false;
		int high = in.read();
		int low = in.read();
		int clientid = Client.mkClientID(high, low,0);
		
		ClientManager m = Engine.getInstance().getManager();
		mClient = m.getClient(clientid);
		
		if (mClient == null) {
			mResult = 4; // not authorized
			OLog.e(TAG,"APP ID : "+clientid+" not authorized");
		} else {
		
			mContentVersion = in.read();
	
			mContentType = readint(in);
			mFingerprint = in.read();
			int message_length = readshort(in);
			mMessageLength = message_length;
			
			if (message_length == 0 || message_length > 1002) {
				mResult = 2; 
				OLog.e(TAG,"bad length of message: "+message_length);
			} else {
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * mResult starts at 0, so message types 2 and 9, which read nothing more, leave it at 0.
	 */
	private void parse(byte[] data) throws iExException {
		
		mResult = 0;
		
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		
		try {
			// Every packet starts with version 1, one ignored byte and the 16-bit message type,
			// the same four bytes appendHeader writes.
			int version = in.read();
			if (version != 1) {
				OLog.e(TAG,"bad version in iE packet:"+version);
				throw new iExException("bad version");
			}
			in.read();
			int nmt = readshort(in);
			mNMT = nmt;
			
			switch (nmt) {
			case 1:
				parseRegReq(in);
				break;
			case 3:
			case 7:
				parsePtxDataReq(in);
				break;
			case 11:
				parsePtxDataReq(in);
				break;
			case 4:
				parseVCardReq(in);
				break;
			case 5:
				parseVCardReq(in);
				break;
			// Only looks up the application and, when it is known, reads its fingerprint byte; no
			// data follows.
			case 10:
				{
					int high = in.read();
					int low = in.read();
					int clientid = Client.mkClientID(high, low,0);
					ClientManager m = Engine.getInstance().getManager();
					mClient = m.getClient(clientid);
					if (mClient == null) {
						mResult = 4;
					} else {
						mResult = 1;
						mFingerprint = in.read();
					}
				}
				break;
			case 2:
			case 9:
				break;	
			default:
				OLog.e(TAG,"unsupported iexchange client nmt: "+nmt);
				throw new iExException("bad version");
			}
		} finally {
			try { in.close(); } catch (IOException e) {}
		}
	}


	/*
	 * 	Header: protocol version (1), 4, network message type (int16)
	 */
		
	private static void appendHeader(ByteArrayOutputStream s, int nmt) {
		// The second header byte is always 4 when sending; parse reads that byte and discards it.
		s.write(1);
		s.write(4);
		byte[] data = short2bytes(nmt);
		s.write(data,0,data.length);
	}
	
	/**
	 * Response layout: header, the client's 16-bit application ID, the result code and the
	 * fingerprint from the request.
	 */
	public static byte[] mkRsp(Client client, int result, int fingerprint, int nmt) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		appendHeader(buffer,nmt);			
		
		byte[] bytes = short2bytes(client.getAppID());
		buffer.write(bytes, 0,bytes.length);
		buffer.write(result);
		buffer.write(fingerprint);
		
		byte[] data = buffer.toByteArray();
		
		try { buffer.close(); }	catch (IOException e) {}
		
		return data;
	}
	
	// counts the fields (type, flag, length, data) other than the alias field
	public static int countVCard(byte[] data, int index) { 
		// Each step jumps size + 3 bytes to the next record. If a size byte lies past the end, the
		// exception ends the walk and the count so far is returned. For FE 00 02 a b 01 00 03 x y
		// z the walk visits offsets 0, 5 and 11 and returns 1, since the 0xFE alias is not
		// counted.
		int offset = index;
		int number = 0;		
		try {
			while (offset < data.length) {
				if ((data[offset] & 0xFF) != 0xFE) { // field alias
					number++;
				}
				int size = data[offset+2] & 0xFF;
				offset+= size + 3;
			}
		} catch (Exception e) { }
		
		return number;
	}
	
	
	/**
	 * Expands the field list in pkt.mData into the client's contact indication. It returns null as
	 * soon as a field is empty or a UFMI or BCD value cannot be decoded.
	 */
	public static byte[] mkVCardInd(Client client, iExPacket pkt) {		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(pkt.mData);
		
		int nmt;
		
		// Content type 100 selects message type 35, and any other type selects 36.
		if (pkt.mContentType == 100) {
			nmt = 35;
		} else { 
			nmt = 36;
		}
		appendHeader(out,nmt);
		
		
		byte[] appid = short2bytes(client.getAppID());
		out.write(appid,0,appid.length);
		
		out.write(pkt.mContentVersion);
		
		byte[] ct = int2bytes(pkt.mContentType);
		out.write(ct,0,ct.length);

		// A 1 and then two zero placeholders at offsets 12 and 13, which are overwritten at the
		// end with the length of everything after them.
		out.write(1);
		out.write(0);
		out.write(0);
		
		// alias field (optional)
		in.mark(0);
		int a_type = in.read();
		
		in.reset();
		
		// A present alias keeps its byte count in the list but is sent as 16-bit characters, so 10
		// bytes become 5; without one, an empty alias record FE 00 00 is written.
		if (a_type == 0xFE ) {
			out.write(in.read());
			out.write(in.read());
			int a_length = in.read(); 
			out.write(a_length/2); // length in 16-bit characters
			
			byte[] a_name = new byte[a_length];
			in.read(a_name, 0, a_name.length); // read the name
			out.write(a_name, 0,a_name.length);
		} else {
			out.write(0xFE);
			out.write(0);
			out.write(0); // no alias
		}
		
		// The member count comes from scanning the whole list and leaves out the alias record.
		int members = countVCard(pkt.mData, 0);
		
		out.write(members);
				
		in.mark(0);
		// As in parseVCardReq, a first member of type 0xC switches on contact mode, where every
		// value is decoded as a UFMI and written without a length prefix.
		boolean sdg_contact = false;
		int pb_type = in.read();
		if (pb_type == 0xC ) {
			sdg_contact = true;
		}
		
		in.reset();
		
		
		// FIELD VALUE 
		for (int i = 0; i < members; i++) {
			pb_type = in.read();
			out.write(pb_type);		
			out.write(in.read()); // flags
			int pb_length = in.read() & 0xFF;
			// An empty field aborts the whole indication with null, as does any value below that
			// cannot be decoded.
			if (pb_length == 0) {
				OLog.e(TAG,"bad field length");
				return null;
			}
			byte[] pb_data = new byte[pb_length];
			
			in.read(pb_data,0,pb_length);
		
			if (sdg_contact) {
				byte[] ufmi = decodeUFMI2Bytes(pb_data);
				if (ufmi == null) {
					OLog.e(TAG,"bad ufmi");
					return null;
				} else {
					out.write(ufmi,0,ufmi.length);
				}
			} else {
				// Branch order matters here: private types 0x1, 0xE and 0x18 are also dispatch
				// types. isPhoneNumber excludes dispatch, email, RIM, 8 and 0x1A, so groups and
				// the remaining types fall through to the later branches.
				if (isPrivate(pb_type)) {
					byte[] ufmi = decodeUFMI2Bytes(pb_data);
					if (ufmi == null) {
						OLog.e(TAG,"bad ufmi");
						return null;
					} else {
						out.write(ufmi.length);
						out.write(ufmi,0,ufmi.length);
					}					
				} else if (isPhoneNumber(pb_type)) {
					byte [] number = decodeBCD(pb_data);
					if (number == null) {
						OLog.e(TAG,"bad number");
						return null;
					}
					out.write(number.length);
					out.write(number,0,number.length);
				} else if (isGroup(pb_type)) {
					// Reverses the talkgroup trimming done by parseVCardReq: the first 4 bytes go
					// out as an 8-byte value behind four zero bytes.
					if (pb_length < 4) {
						OLog.e(TAG,"bad size for talkgroup");
						return null;
					}
					out.write(0x8); // talkgroup length: four zero bytes, then the id
					byte [] zeroBytes = int2bytes(0);
					out.write(zeroBytes,0,zeroBytes.length);
		
					out.write(pb_data,0,4);
				} else if (pb_type != 0xFE ) { // don't loop on alias... shouldn't be there
					out.write(pb_length);
					out.write(pb_data,0,pb_data.length);
				}
			}
		}
		
		byte[] data = out.toByteArray();
		try { out.close(); } catch (IOException e) {}

		// The length covers every byte after offset 13, so a 40-byte message gets 26, written as
		// 0x00 then 0x1A.
		int length = data.length - 14;
		data[ 12 ] = (byte)(length >> 8 & 0xFF);
		data[ 13 ] = (byte)(length & 0xFF);
		return data;
	}

	/**
	 * Returns null unless pkt is valid, carries data and DiscoverData.parseDiscover accepts that
	 * data. Otherwise each entry is written as content type int, version, flag and advertise byte
	 * (1 or 0).
	 */
	public static byte[] mkDiscoverInd(iExPacket pkt) {
		
		byte[] data = null;
		
		if (pkt.mData != null && pkt.mValid) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				
			DiscoverData[] discovers = DiscoverData.parseDiscover(pkt.mData);
			appendHeader(buffer,32);
						
			if (discovers == null) {
				data = null;
			} else {
				buffer.write(discovers.length); // number of entries
															
				for (int i = 0; i != discovers.length; i++) {
					
					DiscoverData discover = discovers[i];					
					// When flag bit value 2 is clear, the 0x6A entry is left out entirely.
					if (discover.mContentType == 0x6A) {
						// reported as content type 0x67, only when flag bit 2 is set
						if ((discover.mFlag &  2) != 0) {
							
							byte[] c_type = int2bytes(0x67);
							buffer.write(c_type, 0, c_type.length);
	
							buffer.write(discover.mContentVersion);							
							buffer.write(discover.mFlag);
							buffer.write( ((discover.mAdvertise) ? 1 : 0) );
						}
					} else {
						byte[] c_type = int2bytes(discover.mContentType);
						buffer.write(c_type, 0, c_type.length);
						
						buffer.write(discover.mContentVersion);
						
						buffer.write(discover.mFlag);
						buffer.write( ((discover.mAdvertise) ? 1 : 0) );
					}
				}
				
				data = buffer.toByteArray();
	
				// Byte 4, first written as the entry count, is replaced by the number of bytes
				// after it, cut to one byte: two 7-byte entries give 19 bytes in all and 14 here.
				data[4] = (byte)(data.length - 5);
	
				try { buffer.close(); }	catch (IOException e) {}
			}
		}
		return data;
	}


	/**
	 * The client's content type picks the message type (0x67 gives 42, 0x6A gives 34, 0x6B gives
	 * 44), and any other type returns null.
	 */
	public static byte[] mkPtxDataInd(Client client, iExPacket pkt) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nmt;
		
		if (client.mContentType == 0x67) {
			nmt = 42;
		} else if (client.mContentType == 0x6A) {
			nmt = 34;
		} else if (client.mContentType == 0x6B) {
			nmt = 44;
		} else {
			return null;
		}
		
		appendHeader(buffer,nmt);
		
		byte[] bytes = short2bytes(client.getAppID());
		buffer.write(bytes, 0,bytes.length);
						
		buffer.write( pkt.mContentVersion);
		
		bytes = int2bytes(client.mContentType);
		buffer.write(bytes,0,bytes.length);
				
		buffer.write(1);
		
		// The first 8 bytes of pkt.mData are dropped and the rest is sent with its 16-bit length,
		// so a 20-byte payload sends 12 bytes; mData must hold at least 8.
		int length = pkt.mData.length - 8;
		bytes = short2bytes(length);
		buffer.write(bytes, 0,bytes.length); // length
		buffer.write(pkt.mData,8,length);
	
		byte[] data = buffer.toByteArray();
		
		try { buffer.close(); }	catch (IOException e) {}
		return data;
	}
	
	/**
	 * Header with message type 32770, then the fixed version string's bytes in the platform
	 * default charset, with no length field or terminator.
	 */
	public static byte[] mkVerQueryRsp() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
		appendHeader(buffer,32770);
		
		String version = "A000001";
		
		byte [] data = version.getBytes();
				
		buffer.write(data,0,data.length);
	
		data = buffer.toByteArray();
		
		try { buffer.close(); }	catch (IOException e) {}
		
		return data;
	}



	/**
	 * Lists the registered clients as 16-bit application ID, content type int and content version,
	 * leaving out clients whose DiscoverData has content type 2.
	 */
	public static byte[] mkRegQueryRsp() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		appendHeader(buffer,32777);
		
		ClientManager manager = Engine.getInstance().getManager();
		Client[] clients = manager.getClients();
		
		byte[] data;
		
		// With 3 clients the length field is 7 * 2 = 14; with one client or none it is 2.
		if (clients.length <= 1 ) {
			data = short2bytes(2);
		} else {
			data = short2bytes( 7 *( clients.length - 1 ) ); // 7 bytes per client, one client not counted
		}
		
		buffer.write(data,0,data.length);

		for (int i  = 0; i != clients.length; i++) {
			// Every client must have mDiscover set, since it is read without a null check.
			DiscoverData discover = clients[i].mDiscover;
			
			if ( discover.mContentType != 2 ) { // content type 2 is not reported
				data = short2bytes(clients[i].getAppID());
				buffer.write(data,0,data.length);				
				data = int2bytes(discover.mContentType);
				buffer.write(data,0,data.length);
				buffer.write(discover.mContentVersion);
			}
		}
		
		data = buffer.toByteArray();
		
		try { buffer.close(); }	catch (IOException e) {}
		
		return data;
	}	

}
