/*
 * Provides static helpers that encode 16- and 32-bit values big-endian (most significant byte
 * first) to and from byte arrays and ByteArrayInputStream, plus bulk read and copy routines shared
 * by packet subclasses such as iExRRPacket.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import java.io.ByteArrayInputStream;

public abstract class iExPacket {

	
	/**
	 * Combines two reads, high byte then low; bytes 0x12,0x34 give 4660, while 0xFF,0xFE give -2
	 * because the result is a signed short. If either read hits end of stream, read returns -1 and
	 * the OR makes the whole result -1.
	 */
	public static short readshort(ByteArrayInputStream in) {
		int byte1 = in.read();
		int byte2 = in.read();
		return (short)((byte1 << 8) | (byte2 << 0));
	}

	/**
	 * Bytes 0x00,0x00,0x01,0x02 give 258; as with readshort, an end-of-stream -1 in any position
	 * turns the result into -1.
	 */
	public static int readint(ByteArrayInputStream in) {
		int byte1 = in.read();
		int byte2 = in.read();
		int byte3 = in.read();
		int byte4 = in.read();
		return ((byte1 << 24) | (byte2 << 16) | (byte3 << 8) | (byte4 << 0));
	}
	
	/**
	 * Takes an int but keeps only its low 16 bits, e.g. 0x12345 becomes {0x23, 0x45}.
	 */
	public static byte[] short2bytes(int i) {
		byte[] b = new byte[2];
		b[0] = (byte)((i >> 8) & 0xff);
		b[1] = (byte)(i & 0xff);

		return b;
	}
	
	/**
	 * Writes four bytes in place, so b needs room for indexes off through off+3.
	 */
	public static void int2bytes(int i, byte[] b, int off) {
		b[off] = (byte)((i >> 24) & 0xff);
		b[off+1] = (byte)((i >> 16) & 0xff);
		b[off+2] = (byte)((i >> 8) & 0xff);
		b[off+3] = (byte)(i & 0xff);
	}
	
	public static byte[] int2bytes(int i) {
		byte[] b = new byte[4];
		b[0] = (byte)((i >> 24) & 0xff);
		b[1] = (byte)((i >> 16) & 0xff);
		b[2] = (byte)((i >> 8) & 0xff);
		b[3] = (byte)(i & 0xff);

		return b;
	}
	
	/**
	 * Masks each byte to 0..255, so the result is unsigned in 0..65535; {0xFF, 0xFE} gives 65534,
	 * where readshort would give -2.
	 */
	public static int bytes2short(byte[] b, int off) {
		return ((char)(0xff & b[off]) << 8) |
        ((char)(0xff & b[off+1]) << 0);
	}
	
	/**
	 * The top byte shifted by 24 sets the sign bit when it is 0x80 or above, e.g. {0x80,0,0,0}
	 * gives -2147483648.
	 */
	public static int bytes2int(byte[] b, int off) {
		return ((char)(0xff & b[off]) << 24) |
        ((char)(0xff & b[off+1]) << 16) |
        ((char)(0xff & b[off+2]) << 8) |
        ((char)(0xff & b[off+3]) << 0);
	}
	
	/**
	 * Returns min(available, max) bytes, e.g. 10 bytes left with max 4 gives 4 and leaves 6 in the
	 * stream.
	 */
	public static byte[] inputstream2bytearray(ByteArrayInputStream in, int max, boolean len) {		
		byte[] out = null;
    	if(in.available() > max) {
			out = new byte[max];
			in.read(out, 0, max);		
		}
		else {
			out = new byte[in.available()];
			in.read(out, 0, in.available());
		}
		return out;
	}
	
	/**
	 * The array always has len bytes; if fewer remain in the stream, the tail stays zero.
	 */
	public static byte[] inputstream2bytearray(ByteArrayInputStream in, int len) {
		byte[] out = new byte[len];
		in.read(out, 0, len);
		return out;
	}
	
	public static void copy_short(byte[] data, short d_start, short s_data){
		data[d_start] = (byte)((s_data >> 8) & 0xff);
		data[d_start + 1] = (byte)(s_data & 0xff);
		return ;
	}

	
	/**
	 * Copies one byte at a time; an s_len of zero or less copies nothing.
	 */
	public static void copy_bytes(byte[] d_data, short d_start, byte[] s_data, short s_start, short s_len) {
		for(int i = 0; i < s_len; i++) {
			d_data[d_start + i] = s_data[s_start + i];
		}
		return;
	}


	
}
