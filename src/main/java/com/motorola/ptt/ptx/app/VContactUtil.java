/*
 * Converts identifiers, dialing strings, IP addresses, integers and text between string and byte
 * forms used in PTX payloads. UFMI ids are '*'-separated decimal parts packed as 4-byte big-endian
 * ints. Dialing strings are packed two characters per byte in an offset BCD form whose odd-length
 * pad is dropped when unpacked. Text is carried as byte-swapped UTF-16 with no byte order mark.
 * All methods are static and stateless.
 */
package com.motorola.ptt.ptx.app;

import android.content.Intent;

import com.motorola.ptt.ptx.PTXIndData;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class VContactUtil {

    public static final boolean SW_SIM = true;
    public static final boolean SW_WAIT_DIALING = SW_SIM & true;

    public static final char PAUSE_DELIMITER = 'P';
    public static final char WAIT_DELIMITER = 'W';

    public static final int PB_IP_ADDRESS_LENGTH = 4;
    public static final byte BCD_OFFSET = 0x10;

    static final byte[] HEX_CHAR_TABLE = {(byte)'0', (byte)'1',
        (byte)'2', (byte)'3', (byte)'4', (byte)'5',
        (byte)'6', (byte)'7', (byte)'8', (byte)'9',
        (byte)'a', (byte)'b', (byte)'c', (byte)'d',
        (byte)'e', (byte)'f'};

    /**
     * Produces lowercase hex, two characters per byte, high nibble first. Masking with 0xFF stops
     * sign extension, so {0x0A, 0xFF} becomes "0aff". Returns null only if ASCII is unsupported.
     */
    public static String getHexString(byte[] raw) {
        byte[] hex = new byte[2 * raw.length];
        int index = 0;

        for (byte b : raw) {
            int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }

        String str = null;
        try {
            str = new String(hex, "ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    private static int LESSER_OF(int n1, int n2) {
        return ((n1) < (n2) ? (n1) : (n2));
    }

    public static boolean isValidPTTNumber(String pttNumber) {
        // A leading '+' is ignored. The number is valid when encodeUfmiId yields at least one
        // part, so "+1*2*3" is valid while "", "1*x" or a part beyond int range is not.
        String pttUserId = pttNumber.startsWith("+") ? pttNumber.substring(1) : pttNumber;
        byte[] encoded_pttId = encodeUfmiId(pttUserId);
        if (encoded_pttId != null && encoded_pttId.length > 0) {
            return true;
        }

        return false;
    }

    public static String decodeUfmiId(byte[] ufmi) {
        // every 4 bytes hold one big-endian part of the number
        int nCount = ufmi.length / 4;
        String formattedString = "";
        // number is never reset between parts; its four 8-bit shifts push the previous part fully
        // out of the 32-bit int, so each part starts clean.
        int number = 0;

        // Trailing bytes beyond a multiple of four are ignored, and a part with its top bit set
        // prints as a negative number.
        for (int k = 0; k < nCount; k++) {
            byte [] temp = new byte [4];
            System.arraycopy(ufmi, k * 4, temp, 0, 4);

            for (int i=0; i<4; ++i) {
                number <<=8;
                int nNumber = temp[i] & 0x000000ff;
                number |= nNumber;
            }
            if (k > 0) {
                formattedString += "*";
            }
            formattedString += number;
        }

        // pad missing leading parts with zeros up to three parts
        if (nCount < 3) {
            // Example: bytes 00 00 00 07 00 00 00 2A decode to "7*42" and then "0*7*42"; three or
            // more parts get no padding.
            for (int i = 0; i < 3 - nCount; i++) {
                formattedString = "0*" + formattedString;
            }
        }
        return formattedString;
    }

    public static byte[] encodeUfmiId(String ufmi) {
        int nLen = 0;
        byte[] pNumber = null;
        try {
            StringTokenizer ufmiSplitter = new StringTokenizer(ufmi, "*", false);
            // StringTokenizer skips empty tokens, so "1**2" gives two parts and 8 bytes.
            nLen = ufmiSplitter.countTokens() * 4;
            pNumber = new byte [nLen];

            int nPartNumber;
            int nIndex = 0;
            while(ufmiSplitter.hasMoreTokens()) {
                nPartNumber = Integer.parseInt(ufmiSplitter.nextToken());
                for(int j = 0; j < 4; j++) {
                    // Each part is written big-endian, so "7*42" becomes 00 00 00 07 00 00 00 2A.
                    pNumber[nIndex++] = (byte)(nPartNumber >>> (24-(8*j)));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric or out-of-range part, returns null rather than a
            // partial array.
            pNumber = null;
        }

        return pNumber;
    }

    /**
     * Subtracts BCD_OFFSET from each byte, then turns its high and low nibbles into one character
     * each. Nibbles 10 to 13 map to *, # , P and W, and other values map to '0' plus the nibble.
     * Empty input gives an empty string.
     */
    public static String bcd2ascii_ex(byte[] bcd_string) {
        byte[] ascii_string;
        byte[] retByteArray = new byte[0];
        byte bcd_character;
        byte nibble;
        int i = 0;
        int length_of_input = bcd_string.length;

        ascii_string = new byte[length_of_input * 2];

        if (length_of_input > 0) {
            for (i = 0; i < length_of_input; i++) {
                bcd_character = bcd_string[i];
                bcd_character -= VContactUtil.BCD_OFFSET;
                nibble = (byte) (bcd_character >> 4);
                nibble = (byte) (nibble & 0x0F);
                if (nibble == 10) {
                    ascii_string[i * 2] = '*';
                } else if (nibble == 11) {
                    ascii_string[i * 2] = '#';
                } else if (nibble == 12) {
                    ascii_string[i * 2] = 'P';
                } else if (nibble == 13) {
                    ascii_string[i * 2] = 'W';
                } else
                    ascii_string[i * 2] = (byte) (nibble | 0x30);

                nibble = (byte) (bcd_character & 0x0F);
                if (nibble == 10) {
                    ascii_string[i * 2 + 1] = '*';
                } else if (nibble == 11) {
                    ascii_string[i * 2 + 1] = '#';
                } else if (nibble == 12) {
                    ascii_string[i * 2 + 1] = 'P';
                } else if (nibble == 13) {
                    ascii_string[i * 2 + 1] = 'W';
                } else
                    ascii_string[i * 2 + 1] = (byte) (nibble | 0x30);
            }

            // A final '?' comes from nibble 15, the pad ascii2bcd_ex adds for odd lengths, and is
            // dropped. Example: "123" packs to 0x22, 0x4F; unpacking gives 0x12 and 0x3F, so "12"
            // and "3?" and finally "123".
            if (ascii_string[2 * length_of_input - 1] == '?') {
                ascii_string[2 * length_of_input - 1] = 0;
                retByteArray = new byte[(2 * length_of_input) - 1];
                System.arraycopy(ascii_string, 0,retByteArray ,0,
                        retByteArray.length);
            }else{
                retByteArray = ascii_string;
            }
        }
        return new String(retByteArray);
    }

    /**
     * Packs two characters per byte, the first in the high nibble. *, #, P and W map to 10 to 13,
     * and any other character keeps only its low four bits. BCD_OFFSET is then added with byte
     * wraparound, which bcd2ascii_ex undoes. Empty input returns null.
     */
    public static byte[] ascii2bcd_ex(byte[] ascii_string_source) {
        byte[] bcd_string = null;
        byte[] ascii_string;
        byte[] ascii_string_odd;
        byte ascii_character;
        byte bcd_character;
        byte first_nibble;
        byte second_nibble;
        byte pad = (byte) 0xff;
        int length_of_input = ascii_string_source.length;
        int i = 0;
        int j = 0;

        if (length_of_input > 0) {
            if ((length_of_input % 2) == 1) {
                ascii_string_odd = new byte[(length_of_input + 1)];
                System.arraycopy(ascii_string_source, 0, ascii_string_odd, 0,
                        length_of_input);
                // An odd length gets a 0xff pad whose low nibble 15 marks the end. For example, 3
                // characters grow to 4, and (4 + 1) / 2 gives 2 bytes.
                ascii_string_odd[length_of_input] = pad;
                length_of_input++;
                ascii_string = ascii_string_odd;
                bcd_string = new byte[(length_of_input + 1) / 2];
            } else {
                ascii_string = ascii_string_source;
                bcd_string = new byte[length_of_input / 2];
            }

            i = 0;
            j = 0;
            while (i < length_of_input) {
                ascii_character = ascii_string[i];
                if (ascii_character == '#') {
                    ascii_character = (byte) 0x0b;
                } else if (ascii_character == '*') {
                    ascii_character = (byte) 0x0a;
                } else if (ascii_character == 'P') {
                    ascii_character = (byte) 0x0c;
                } else if (ascii_character == 'W') {
                    ascii_character = (byte) 0x0d;
                }
                ascii_character &= 0x0F;

                first_nibble = (byte) (ascii_character << 4);

                ascii_character = ascii_string[i + 1];
                if (ascii_character == '#') {
                    ascii_character = (byte) 0x0b;
                } else if (ascii_character == '*') {
                    ascii_character = (byte) 0x0a;
                } else if (ascii_character == 'P') {
                    ascii_character = (byte) 0x0c;
                } else if (ascii_character == 'W') {
                    ascii_character = (byte) 0x0d;
                }
                ascii_character &= 0x0F;

                second_nibble = ascii_character;
                bcd_character = (byte) (first_nibble | second_nibble);
                bcd_character += VContactUtil.BCD_OFFSET;

                bcd_string[j++] = bcd_character;
                i = i + 2;
            }
        }
        return bcd_string;
    }

    /**
     * Each dotted part is cast to a byte, so 255 is stored as -1. Fewer than four parts leave
     * trailing zeros, and more than four, or a non-numeric part, throws.
     */
    public static byte[] ascii2ip(String ascii_string) {
        byte[] ip = new byte[PB_IP_ADDRESS_LENGTH];
        int i = 0;

        StringTokenizer ipSplitter = new StringTokenizer(ascii_string, ".", false);
        while(ipSplitter.hasMoreTokens()) {
            ip[i++] = (byte)Integer.parseInt(ipSplitter.nextToken());
        }
        return ip;
    }

    public static String ip2ascii(byte[] ip_string) {
        // Masking with 0xff turns stored bytes back to 0..255; the array must hold at least four
        // bytes.
        return String.format("%d%s%d%s%d%s%d", (ip_string[0]&0xff), ".", (ip_string[1]&0xff), ".", (ip_string[2]&0xff), ".", (ip_string[3]&0xff));
    }

    /**
     * Big-endian: 0x01020304 becomes {1, 2, 3, 4}.
     */
    public static final byte[] intToByteArray(int value) {
        return new byte[]{
                (byte)(value >>> 24),
                (byte)(value >> 16 & 0xff),
                (byte)(value >> 8 & 0xff),
                (byte)(value & 0xff)
        };
    }

    /**
     * Big-endian inverse of intToByteArray. An empty array gives 0, and for arrays longer than
     * four bytes only the last four survive the shifts.
     */
    public static final int byteArrayToInt(byte[] b) {
        int ret = 0;
        for (int i=0; i<b.length; ++i) {
            ret <<=8;
            ret |= b[i] & 0x000000ff;
        }
        return ret;
    }

    /**
     * Reads the payload from the intent and returns the type code VContacts reports for it;
     * PTXReceiver compares the result with 1000.
     */
    public static int GetVCardType(Intent intent) {
        byte[] contactData;
        PTXIndData mInd = new PTXIndData(intent);
        contactData = mInd.getIndData();
        return VContacts.getContactType(contactData);
    }

    /**
     * Encodes with the "unicode" charset, whose output starts with a big-endian byte order mark,
     * so "A" gives FE FF 00 41 and then 41 00. Any encoding failure yields an empty array.
     */
    public static byte[] getUnicodeArray(String strUnicode){
        byte[] ret = new byte[0];
        try{
            // drop the byte order mark and swap each byte pair
            byte[] strUTFString = strUnicode.getBytes("unicode");
            ret = new byte[strUTFString.length-2];
            for(int i=2; i<strUTFString.length; i+=2){
                ret[i-2] = strUTFString[i+1];
                ret[i-1] = strUTFString[i];
            }
        }catch(Exception e){
        }
        return ret;
    }

    public static String getStringFromUnicode(byte[] ret){
        // Input length must be even, because each step reads a pair; {0x41, 0x00} decodes to "A".
        // Carriage returns are removed from the result, and null is returned only if the charset
        // is unsupported.
        byte[] strUnicode = new byte[ret.length + 2];
        // big-endian mark, as the pairs are swapped back below (the reverse of getUnicodeArray)
        strUnicode[0] = (byte)0xfe;
        strUnicode[1] = (byte)0xff;
        for(int i=0; i<ret.length; i+=2){
            strUnicode[i+2] = ret[i+1];
            strUnicode[i+3] = ret[i];
        }
        String strUTFString = null;
        try {
            strUTFString = new String(strUnicode,"unicode");
            return strUTFString.replaceAll("\\r", "");
        } catch (UnsupportedEncodingException e) {
        }
        return strUTFString;
    }
}
