/*
 * Stand-in for the device's native voice/NDM engine library libvoiceclient, which is not rebuilt:
 * the UFMI (urban*fleet*member) natives of DispatchNumberUtils, as a Robolectric shadow.
 *
 * Field widths: urban 0..255, fleet 0..65535, member 0..65535 (member 0 names no subscriber, so
 * it is never a valid number). A zero urban means the device's own urban, and a zero urban with a
 * zero fleet the own urban and fleet, as amendNumberToDispatchNumber and decodeUfmiId read them.
 *
 * Encoding (8 bytes as the engine fills them): byte 0 = urban; bytes 1..3 = padding (0);
 * bytes 4..7 = the 32-bit word (fleet << 16 | member), least significant byte first. The Java
 * side keeps bytes 0,7,6,5,4, so the 5 octets on the air read urban, fleet, member big-endian.
 *
 * Validity (isValidUFMINative): three '*'-separated integers within the widths above, member >= 1.
 * With full_validation the parts must also be plain digits (no sign) of at most 3/5/5 digits, and
 * a number that leans on the own IDs must be resolvable: urban 0 needs a known own urban (1..255),
 * and urban 0 with fleet 0 also a known own fleet (0..65535); -1 means unknown.
 */
package libvoiceclient;

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DispatchNumberUtils.class)
public class ShadowDispatchNumberUtils {

    static final int MAX_URBAN = 0xFF;
    static final int MAX_FLEET = 0xFFFF;
    static final int MAX_MEMBER = 0xFFFF;

    private static final int[] MAX_DIGITS = {3, 5, 5};

    @Implementation
    protected static boolean isValidUFMINative(String number, int own_urban_id,
            int own_fleet_id, boolean full_validation) {
        if (number == null) {
            return false;
        }
        String[] parts = number.split("\\*", -1);
        if (parts.length != 3) {
            return false;
        }
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            if (full_validation && !parts[i].matches("[0-9]{1," + MAX_DIGITS[i] + "}")) {
                return false;
            }
            try {
                ids[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (!inRange(ids[0], ids[1], ids[2]) || ids[2] == 0) {
            return false;
        }
        if (full_validation && ids[0] == 0) {
            if (own_urban_id < 1 || own_urban_id > MAX_URBAN) {
                return false;
            }
            if (ids[1] == 0 && (own_fleet_id < 0 || own_fleet_id > MAX_FLEET)) {
                return false;
            }
        }
        return true;
    }

    // Any number within the widths is encodeable as it stands; output is urban, fleet, member.
    @Implementation
    protected static boolean convertToEncodeableUfmiIdNative(int urban_id, int fleet_id,
            int member_id, int[] output) {
        if (output == null || output.length < 3 || !inRange(urban_id, fleet_id, member_id)) {
            return false;
        }
        output[0] = urban_id;
        output[1] = fleet_id;
        output[2] = member_id;
        return true;
    }

    @Implementation
    protected static boolean encodeUfmiIdNative(int urban_id, int fleet_id, int member_id,
            byte[] output) {
        if (output == null || output.length < 8 || !inRange(urban_id, fleet_id, member_id)) {
            return false;
        }
        int word = (fleet_id << 16) | member_id;
        output[0] = (byte) urban_id;
        output[1] = 0;
        output[2] = 0;
        output[3] = 0;
        for (int i = 0; i < 4; i++) {
            output[4 + i] = (byte) (word >>> (8 * i));
        }
        return true;
    }

    @Implementation
    protected static boolean decodeUfmiIdNative(byte[] input, int[] output) {
        if (input == null || input.length < 8 || output == null || output.length < 3) {
            return false;
        }
        if (input[1] != 0 || input[2] != 0 || input[3] != 0) {
            return false;
        }
        int word = 0;
        for (int i = 3; i >= 0; i--) {
            word = (word << 8) | (input[4 + i] & 0xFF);
        }
        int member = word & 0xFFFF;
        if (member == 0) {
            return false;
        }
        output[0] = input[0] & 0xFF;
        output[1] = word >>> 16;
        output[2] = member;
        return true;
    }

    private static boolean inRange(int urban, int fleet, int member) {
        return urban >= 0 && urban <= MAX_URBAN && fleet >= 0 && fleet <= MAX_FLEET
                && member >= 0 && member <= MAX_MEMBER;
    }
}
