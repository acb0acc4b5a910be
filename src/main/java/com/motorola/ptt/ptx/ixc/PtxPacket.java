/*
 * Base type for packets parsed from the socket, with static helpers for the byte formats those
 * packets use. An instance keeps the sender's address and port, fixed at construction. Its public
 * fields, such as mNMT, mResult and mData, are set by code outside this class. The helpers read
 * and write big-endian integers, pack digit strings that may include '*', '#', 'P' and 'W' to and
 * from a BCD form stored with a 0x10 offset, and split a decoded UFMI string into three integers.
 */
package com.motorola.ptt.ptx.ixc;

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;

public abstract class PtxPacket {

    public PtxPacket(InetAddress addr, int port) {
        mAddr = addr;
        mPort = port;
    }

    private InetAddress mAddr;

    private int mPort;

    public int mNMT;

    public int mResult;

    public int mFingerprint;

    public int mContentType;

    public int mContentVersion;

    public byte[] mData;

    /**
     * Status values 0 to 3, with success at 0, unlike the 1-based result codes in IEConstant.
     */
    public final static int RESMGR_IB_SUCCESS = 0;

    public final static int RESMGR_IB_FAIL = 1;

    public final static int RESMGR_IB_TX_FAIL = 2;

    public final static int RESMGR_IB_REG_FAIL = 3;

    Client mClient = null;

    public InetAddress getAddr() {
        return mAddr;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Reads two bytes big-endian, so 0x12 then 0x34 gives 0x1234. At the end of the stream, read()
     * returns -1, and OR-ing in -1 sets every bit, so a short read yields -1.
     */
    public static int readshort(ByteArrayInputStream bis) {
        int value;

        value = bis.read();
        return (value << 8) | bis.read();
    }

    /**
     * Uses the same scheme over four bytes. Once the stream runs out, every later read is -1, so
     * any short read ends as -1, the same value that four 0xFF bytes give.
     */
    public static int readint(ByteArrayInputStream bis) {
        int value;

        value = bis.read();
        value = (value << 8) | bis.read();
        value = (value << 8) | bis.read();
        return (value << 8) | bis.read();
    }

    /**
     * Only the low 16 bits survive: 0x12345 becomes {0x23, 0x45}.
     */
    public static byte[] short2bytes(int value) {
        byte bytes[] = new byte[2];

        bytes[0] = (byte) ((value >> 8) & 0xff);
        bytes[1] = (byte) ((value) & 0xff);

        return bytes;
    }

    public static String decodeUFMI2String(byte[] bcd) {
        // Only a 5-byte array is decoded; null or any other length gives null, which the two
        // callers below pass on.
        if (bcd == null || bcd.length != 5) {
            return null;
        }
        return DispatchNumberUtils.decodeUfmiId(bcd);
    }

    public static byte[] decodeUFMI2Bytes(byte[] bcd) {
        int[] res = decodeUFMI2Int(bcd);
        byte[] resData = null;
        if (res != null) {
            // Three 4-byte big-endian ints are written at offsets 0, 4 and 8.
            resData = new byte[12];

            int2bytes(res[0], resData, 0);
            int2bytes(res[1], resData, 4);
            int2bytes(res[2], resData, 8);
        }
        return resData;
    }

    public static int[] decodeUFMI2Int(byte[] bcd) {
        int[] ufmi = null;
        String ufmiStr;
        ufmiStr = decodeUFMI2String(bcd);
        if (ufmiStr == null) {
            return null;
        }
        OLog.d("UFMI", "decoded ufmi : " + ufmiStr);
        ufmi = new int[3];
        // The count of '*' separators picks the split: "123*45*678" gives {123, 45, 678}, "45*678"
        // gives {0, 45, 678} and "678" gives {0, 0, 678}. Integer.parseInt throws
        // NumberFormatException on an empty or non-numeric part, as with "1**2" or a third '*'.
        int first = ufmiStr.indexOf('*');
        if (first != -1) {
            int second = ufmiStr.indexOf('*', first + 1);
            if (second != -1) {
                ufmi[0] = Integer.parseInt((ufmiStr.substring(0, first)));
                ufmi[1] = Integer.parseInt((ufmiStr.substring(first + 1,
                        second)));
                ufmi[2] = Integer.parseInt((ufmiStr.substring(second + 1)));
            } else {
                ufmi[0] = 0;
                ufmi[1] = Integer.parseInt((ufmiStr.substring(0, first)));
                ufmi[2] = Integer.parseInt((ufmiStr.substring(first + 1)));
            }
        } else {
            ufmi[0] = 0;
            ufmi[1] = 0;
            ufmi[2] = Integer.parseInt(ufmiStr);
        }
        return ufmi;
    }

    public static byte[] encodeUFMI(int u, int f, int i) {
        return DispatchNumberUtils.encodeUfmiId(u, f, i);
    }

    /**
     * 0x0a to 0x0d become '*', '#', 'P' and 'W'; 0 to 9 become '0' to '9' by setting the 0x30
     * bits.
     */
    private static byte convertBCD(byte bcd) {

        if (bcd == 0x0a) {
            bcd = 0x2A;// '*'
        } else if (bcd == 0x0b) {
            bcd = 0x23;// '#'
        } else if (bcd == 0x0c) {
            bcd = 0x50;// 'P'
        } else if (bcd == 0x0d) {
            bcd = 0x57;// 'W'
        } else {
            bcd = (byte) (0x30 | bcd);
        }
        return bcd;
    }

    /**
     * Inverse of convertBCD for the four symbols. Other bytes pass through unchanged, and the
     * caller's 0x0F mask turns '0' to '9' (0x30 to 0x39) into 0 to 9.
     */
    private static byte convertByte(byte b) {
        if (35 == b) { // '#'
            b = 11;
        } else if (42 == b) { // '*'
            b = 10;
        } else if (80 == b) { // 'P'
            b = 12;
        } else if (87 == b) { // 'W'
            b = 13;
        }
        return b;
    }

    /**
     * The array must not be empty, because its last byte is read first. Each byte, minus 0x10,
     * holds two digits, high nibble first, and a low nibble of 0xF ends the number. Example:
     * {0x22, 0x4F} becomes 0x12 and 0x3F, giving "123".
     */
    public static byte[] decodeBCD(byte data[]) {

        byte[] bcd = null;

        if (data != null) {

            for (int i = 0; i != data.length; i++) {
                OLog.d("BCD", "bcd[" + i + "] = 0x"
                        + Integer.toHexString(data[i] & 0xFF));
            }
            int length = data.length;
            if ((data[length - 1] & 0x0F) == 0x0F) {
                bcd = new byte[length * 2 - 1];
            } else {
                bcd = new byte[length * 2];
            }

            int index = 0;
            for (int loop = 0; loop < data.length; loop++) {
                int value = (((int) data[loop]) & 0xFF) - 0x10;
                byte temp = convertBCD((byte) (value >> 4));
                bcd[index++] = temp;
                // a low nibble of 0xF terminates the number
                if ((byte) (value & 0x0F) == 15)
                    break;
                temp = convertBCD((byte) (value & 0x0F));
                bcd[index++] = temp;
            }

            OLog.d("BCD", "decoded bcd: " + new String(bcd));
        }

        return bcd;
    }

    /**
     * Leading bytes equal to 0 (not the character '0') are skipped, and null, empty or all-zero
     * input gives null. Example: "123" packs to 0x12 and 0x3F, with the odd count padded by 0xF,
     * and after adding 0x10 is stored as {0x22, 0x4F}.
     */
    public static byte[] encodeBCD(byte[] data) {
        byte[] bcd = null;
        if (data != null) {
            int pos = 0;
            while (pos != data.length && data[pos] == 0) {
                pos++;
            }

            int length = data.length - pos;
            if (length == 0) {
                return null;
            }
            if (length % 2 == 1) {
                length++;
            }

            bcd = new byte[(length) / 2];
            int sub_loop = 0;
            for (int loop = pos; loop < data.length; loop += 2) {
                byte temp = (byte) (convertByte(data[loop]) & 0x0F);
                temp = (byte) (temp << 4);
                byte s_temp = 0x0F;
                if (loop + 1 < data.length)
                    s_temp = data[loop + 1];
                s_temp = convertByte(s_temp);
                s_temp &= 0x0F;
                int value = temp | s_temp;
                // The byte cast stores the sum modulo 256; for example, 0x92 is stored as 0xA2.
                value += 0x10;
                bcd[sub_loop++] = (byte) (value);
            }
        }

        return bcd;
    }

    /**
     * The & 0xFF stops sign extension, which would turn a byte of 0x80 into 0xFFFFFF80 and
     * overwrite the higher bytes. The array needs at least start+4 bytes.
     */
    public static int bytes2int(byte[] bytes, int start) {
        int count = (((int) bytes[start]) & 0xFF) << 24;
        count += (((int) bytes[start + 1]) & 0xFF) << 16;
        count += (((int) bytes[start + 2]) & 0xFF) << 8;
        count += (((int) bytes[start + 3]) & 0xFF);
        return count;
    }

    /**
     * Inverse of bytes2int, writing into size[start] to size[start+3]; the caller supplies the
     * room.
     */
    public static void int2bytes(int count, byte[] size, int start) {
        size[start] = (byte) ((count >> 24) & 0xFF);
        size[start + 1] = (byte) ((count >> 16) & 0xFF);
        size[start + 2] = (byte) ((count >> 8) & 0xFF);
        size[start + 3] = (byte) (count & 0xFF);
    }

    public static byte[] int2bytes(int count) {
        byte size[] = new byte[4];
        size[0] = (byte) ((count >> 24) & 0xFF);
        size[1] = (byte) ((count >> 16) & 0xFF);
        size[2] = (byte) ((count >> 8) & 0xFF);
        size[3] = (byte) (count & 0xFF);
        return size;
    }
}
