package com.motorola.ptt.frameworks.dispatch.iden;

import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that provides a way to convert UFMI IDs into simple numbers and
 * the other way around, using native methods.
 */
public class DispatchNumberUtils {
    private static final String TAG = "DispatchNumberUtils-Omega";

    private static final boolean DBG = false;

    private static boolean sHasParsedPrivateId = false;

    private static String sPrivateId;

    private static String sUrbanId;

    private static String sFleetId;

    private static String sMemberId;

    private static int sNumericalOwnUrbanId = -1;

    private static int sNumericalOwnFleetId = -1;

    /**
     * Checks whether the request number is a dispatch UFMI number (ie,
     * "<urban>*<fleet>*<memberid>") or whether it is a simple phone number.
     * 
     * @param number Number to be checked.
     * @param full_validation Passed on to the native validation.
     * @return whether the number can be considered a valid UFMI.
     */
    static public boolean isValidUFMI(final String number,
            final boolean full_validation) {
        boolean ret = false;
        int index = -1;
        int last_index = 0;

        if (number == null || number.length() == 0) {
            return ret;
        }

        // last_index holds the first '*' and index the second; for "1*2*3" they are 1 and 3.
        index = number.indexOf('*');
        last_index = index;
        index = number.indexOf('*', last_index + 1);

        // exactly two '*' separators, with a non-empty fleet part between them
        if (index == -1 || last_index == -1 || index - last_index == 1
                || number.indexOf('*', index + 1) != -1) {
            return ret;
        }

        // These locals shadow the static fields of the same name, so the cached own IDs are left
        // untouched.
        final String sUrbanId = number.substring(0, last_index);
        final String sFleetId = number.substring(last_index + 1, index);
        final String sMemberId = number.substring(index + 1);

        try {
            // An empty part, such as the urban part of "*2*3", or a value outside the int range
            // throws here and yields false. A leading sign is accepted.
            Integer.parseInt(sUrbanId);
            Integer.parseInt(sFleetId);
            Integer.parseInt(sMemberId);
        } catch (NumberFormatException nfe) {
            return ret;
        }

        // The own IDs are -1 when the device ID could not be parsed.
        ret = isValidUFMINative(number, getNumericalOwnUrbanId(),
                getNumericalOwnFleetId(), full_validation);

        return ret;
    }
    
    /**
     * Converts a string in format "<urban>*<fleet>*<memberId>" to its
     * encodeable form, as reported by the native code.
     * 
     * Note: the input string is returned unchanged if it can't be converted.
     * @param number UFMI in format <urban>*<fleet>*<memberId>
     * @return encodeable format <urban>*<fleet>*<memberId>, or null if input string is null or empty
     */
    static public String convertToEncodeableUFMI(final String number) {
        int index = -1;
        int last_index = 0;
        String result = number;
                
        if (number == null || number.length() == 0) {
            return null;
        }

        final int paramSize = 3;
        int[] params = new int[paramSize];

        index = number.indexOf('*');
        last_index = index;
        index = number.indexOf('*', last_index + 1);

        // Only the first two '*' are used; any extra '*' stays in the member part, fails parseInt,
        // and the input comes back unchanged. With fewer than two '*' the input is also returned
        // unchanged.
        if (index != -1 && last_index != -1) {
        
            final String sUrbanId = number.substring(0, last_index);
            final String sFleetId = number.substring(last_index + 1, index);
            final String sMemberId = number.substring(index + 1);            
            
            try {
                boolean bIsEncodeable = DispatchNumberUtils.convertToEncodeableUfmiIdNative(
                        Integer.parseInt(sUrbanId), Integer
                        .parseInt(sFleetId), Integer.parseInt(sMemberId), params);
                
                if (bIsEncodeable) {
                    // The native call fills params in urban, fleet, member order.
                    result = params[0] + "*" + params[1] + "*"
                            + params[2];
                }

            } catch (NumberFormatException nfe) {
                return result;
            }
        }
        
        return result;
    }

    private static void log(final String msg) {
        String outMsg = msg;
        if (outMsg == null) {
            outMsg = "null";
        }

        OLog.d(TAG, outMsg);
    }

    /**
     * Returns the local device's URBAN ID as a String.
     * @return urban ID.
     */
    public static String getOwnUrbanId() {
        parsePrivateId();
        return sUrbanId;
    }

    /**
     * Returns the local device's FLEET ID as a String.
     * @return fleet ID.
     */
    public static String getOwnFleetId() {
        parsePrivateId();
        return sFleetId;
    }
       
    public static int getNumericalOwnUrbanId() {
        // -1 means "not parsed yet", so a failed parse is retried on every call. Once parsed, the
        // value is kept; resetParserPrivateIdFlag does not clear it.
        if (DispatchNumberUtils.sNumericalOwnUrbanId == -1) {
            try {
                DispatchNumberUtils.sNumericalOwnUrbanId = Integer
                        .parseInt(getOwnUrbanId());
            } catch (NumberFormatException nfe) {
                // stays -1
            }
        }

        return DispatchNumberUtils.sNumericalOwnUrbanId;
    }

    public static int getNumericalOwnFleetId() {
        if (DispatchNumberUtils.sNumericalOwnFleetId == -1) {
            try {
                DispatchNumberUtils.sNumericalOwnFleetId = Integer
                        .parseInt(getOwnFleetId());
            } catch (NumberFormatException nfe) {
                // stays -1
            }
        }

        return DispatchNumberUtils.sNumericalOwnFleetId;
    }    

    /**
     * Completes a dispatch number to the full "<urban>*<fleet>*<member>" form,
     * filling missing or zero IDs with the device's own ones and dropping leading zeros.
     * @param number the dispatch number
     * @return the amended number, "" for null or empty input, or null if it can't be parsed.
     */
    public static String amendNumberToDispatchNumber(final String number) {
        String result = "";
        int index = -1;
        int last_index = 0;

        if (number == null || number.length() < 1) {
            return result;
        }

        result = null;
        index = number.indexOf('*');
        // Unlike the other methods, index is the first '*' and last_index the second. With no '*',
        // both are -1.
        last_index = number.indexOf('*', index + 1);

        try {
            // "007" becomes "<own urban>*<own fleet>*7"; parseInt drops the leading zeros.
            if (index == -1) { // User entered only Member ID
                result = DispatchNumberUtils.getOwnUrbanId() + "*"
                        + DispatchNumberUtils.getOwnFleetId() + "*"
                        + Integer.parseInt(number);
            } else if (last_index == -1 && (number.length() > 1)) { // User entered only fleet and member id
                // "12*34" becomes "<own urban>*12*34".
                final int fleet_id = Integer.parseInt(number.substring(0, index));
                final int member_id = Integer.parseInt(number.substring(index + 1));
                
                result = (DispatchNumberUtils.getOwnUrbanId() + "*") 
                        + Integer.toString(fleet_id) + "*" 
                        + Integer.toString(member_id);
                
            } else { // User entered all fields or some of them    
                // A lone "*" lands here and fails on the empty urban part, giving null.
                final int urban_id = Integer.parseInt(number.substring(0, index));
                final int fleet_id = Integer.parseInt(number.substring(index + 1, last_index));
                final int member_id = Integer.parseInt(number.substring(last_index + 1));

                // "0*0*5" becomes "<own urban>*<own fleet>*5". A zero fleet with a non-zero urban
                // is kept as entered.
                if (fleet_id == 0 && urban_id == 0) { // User did not entered any ID
                    result = DispatchNumberUtils.getOwnUrbanId() + "*"
                            + DispatchNumberUtils.getOwnFleetId() + "*"
                            + Integer.toString(member_id);
                } else if (urban_id == 0) { // Urban ID is not provided
                    result = DispatchNumberUtils.getOwnUrbanId() + "*" 
                            + Integer.toString(fleet_id) + "*" 
                            + Integer.toString(member_id);
                } else { // User entered valid ID numbers
                    result = Integer.toString(urban_id) + "*" 
                            + Integer.toString(fleet_id) + "*" 
                            + Integer.toString(member_id);
                }

            }
        } catch (NumberFormatException nfe) {
            // result stays null on any parse failure.
            OLog.e(TAG, "error parsing number: " + nfe);
        }

        return result;
    }
    
    
    /**
     * Forces the Private Id to be parsed again on the next lookup.
     * Otherwise the already parsed id is used.
     */
    static public void resetParserPrivateIdFlag() {
        sHasParsedPrivateId = false;
    }

    /**
     * Parse the Private Id of the current
     * device. Store it our Parsed Id.
     *  
     */
    static private void parsePrivateId() {

        // Fetches again when nothing has been parsed yet, or when the cached ID is empty or starts
        // with "null", "0*" or "*", even if the flag is set.
        if (sPrivateId == null || sPrivateId.length() == 0
                || sPrivateId.startsWith("null") 
                || sPrivateId.startsWith("0*") 
                || sPrivateId.startsWith("*")
                || !sHasParsedPrivateId) {

            sPrivateId = MainApp.getInstance().getIpDispatch()
                    .getDispatchId();
            String number = sPrivateId;
            
            // Returning early keeps the previous urban, fleet and member values and leaves the
            // flag false, so the next call fetches again.
            if (number == null || number.trim().length() == 0) {
                return;
            }

            int loc = number.indexOf('*');
            // loc > 0 requires a non-empty urban part. sUrbanId is stored before the fleet is
            // checked, so a later early return can leave it updated while the fleet keeps its old
            // value.
            if (loc > 0) {
                try {
                    sUrbanId = number.substring(0, loc);
                    loc++;
                    int loc2 = number.indexOf('*', loc);
                    if (loc2 > 0) {
                        sFleetId = number.substring(loc, loc2);
                        loc2++;
                    } else {
                        return;
                    }
                    // A trailing '*' with no member part leaves the ID unparsed.
                    if (loc2 == number.length()) {
                        return;
                    }
                    sMemberId = number.substring(loc2);
                    sHasParsedPrivateId = true;

                } catch (Exception e) {
                    log(e.toString());
                }
            }
        }

    }

    private static byte[] encodeUfmiId_(final String ufmi) {
        if (ufmi == null || ufmi.length() == 0) {
            return null;
        }

        // Uses the same splitting rules as parsePrivateId; any failure returns null.
        int loc = ufmi.indexOf('*');
        if (loc > 0) {
            try {
                int urban_id = Integer.parseInt(ufmi.substring(0, loc));
                loc++;
                int loc2 = ufmi.indexOf('*', loc);
                int fleet_id;
                if (loc2 > 0) {
                    fleet_id = Integer.parseInt(ufmi.substring(loc, loc2));
                    loc2++;
                } else {
                    return null;
                }
                if (loc2 == ufmi.length()) {
                    return null;
                }
                int member_id = Integer.parseInt(ufmi.substring(loc2));
                return encodeUfmiId(urban_id, fleet_id, member_id);
            } catch (Exception e) {
                log(e.toString());
            }
        }
        return null;
    }

    /**
     * Takes numeric urban, fleet, and member ID and returns it in UFMI format.
     * 
     * Assume format of ufmi:8 will be GGGGGGGG where GGGG = Reversed order of
     * std. UFMI  encoding: G1G2G3G4 <-- G5G6G7G8
     * 
     * @param urban_id urban ID
     * @param fleet_id fleet ID
     * @param member_id member ID
     * @return UFMI in expected format or null if it can't be encoded;
     * 
     */
    public static byte[] encodeUfmiId(final int urban_id, final int fleet_id,
            final int member_id) {        
        final int paramSize = 8;

        byte[] inout = new byte[paramSize];
        byte[] ret = null;

        if (encodeUfmiIdNative(urban_id, fleet_id, member_id, inout)) {
            // The native call fills 8 bytes. The result keeps byte 0, then bytes 7, 6, 5, 4 in
            // that order, and drops bytes 1 to 3: [in0, in7, in6, in5, in4].
            ret = new byte[5];
            ret[0] = inout[0];
            for (int i = 1; i < 5; ++i) {
                ret[i] = inout[8 - i];
            }
        }
        return ret;
    }    

    /**
     * Takes byte array representing ufmi and returns an String in standard UFMI format.
     * 
     * Assume format of ufmi:5 will be GGGGG where GGGG = Reversed order of
     * std. UFMI  encoding: G1G2G3G4 <-- G5G6G7G8
     * 
     * @param ufmiArr byte array containing UFMI is standard 5 octets format;
     * @return Standard UFMI in String format e.g 1*2*3 (Urban*Fleet*ID), or null if it can't be decoded
     * 
     */    
    public static String decodeUfmiId(final byte[] ufmiArr) {
        final int paramSize = 8;
        String result;

        if (ufmiArr == null || ufmiArr.length != 5) {
            return null;
        }

        final int[] outFields = new int[3];
        final byte[] input = new byte[paramSize];

        Arrays.fill(input, (byte) 0);

        input[0] = ufmiArr[0];
        // Inverse of encodeUfmiId: input[4..7] = ufmiArr[4], [3], [2], [1], and bytes 1 to 3 stay
        // zero.
        for (int i = 4; i < paramSize; ++i) {
            input[i] = ufmiArr[paramSize - i];
        }

        boolean isValidUfmi = decodeUfmiIdNative(input, outFields);
        if (isValidUfmi) {
            // A zero urban and fleet decode to the device's own IDs, as in
            // amendNumberToDispatchNumber.
            if (outFields[0] == 0x0 && outFields[1] == 0x0) {
                result = DispatchNumberUtils.getOwnUrbanId() + "*"
                        + DispatchNumberUtils.getOwnFleetId() + "*" + outFields[2];
            } else {
                result = outFields[0] + "*" + outFields[1] + "*" + outFields[2];
            }
        } else {
            result = null;
        }

        return result;
    }
    
    /**
     * Check whether a UFMI number contains urban code or not
     * 
     * @param number to be checked
     * @return whether the number contains two '*' separators.
     */
    
    static public boolean isUrbanPresent(final String number) {
        boolean isPresent = false;
        
        if (!TextUtils.isEmpty(number)) {
            // With no '*', urbanEndIndex is -1 and the search below starts at 0, so it returns
            // false. Three or more '*' also count as present.
            int urbanEndIndex = number.indexOf('*');

            if (number.indexOf('*', urbanEndIndex + 1) != -1) {
                isPresent = true;
            }
        }
        
        return isPresent; 
    }
    
    /**
     * Trims leading zeros after the '#' of a trunk group number
     * 
     * @param number to be checked
     * @return trimmed number, or an empty string if it doesn't match
     */
    public static String trimTgNumber(String number) {
  
        // "#007" becomes "#7" and "#000" becomes "#". Any input not starting with '#' followed
        // only by digits gives "". A null number throws from matcher.
        Pattern p = Pattern.compile("(^#)(0*)([0-9]*)");
        Matcher m = p.matcher(number);
        StringBuilder ret = new StringBuilder();

        if (m.matches()) {
                      
            ret.append(m.group(1));
            ret.append(m.group(3));
        }

       return ret.toString();
    }
    
    private static native boolean isValidUFMINative(
            final String number, final int own_urban_id,
            final int own_fleet_id, final boolean full_validation);

    private static native boolean convertToEncodeableUfmiIdNative(
            final int urban_id, final int fleet_id, final int member_id, final int []output);
    
    private static native boolean encodeUfmiIdNative(final int urban_id,
            final int fleet_id, final int member_id, final byte[] output);

    private static native boolean decodeUfmiIdNative(final byte[] input,
            final int []output);
}
