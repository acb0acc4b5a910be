/*
 * Tests DispatchNumberUtils's parsing, validation, amendment and five-byte encoding of UFMI
 * numbers, as well as PttUtils.isValidTargetAddress. Several results depend on the device's own
 * UFMI, which setOwnId sets on the app's IP dispatch before clearing the parser's flag.
 * forgetOwnId resets the static caches before every test, so an own ID set by one test cannot leak
 * into another.
 */
package com.motorola.ptt.frameworks.dispatch.iden;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.util.PttUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * PTT numbers (urban*fleet*member) as dialling checks and PTX cards use them, with the engine's
 * UFMI rules (libvoiceclient stand-in): urban 0..255, fleet and member 0..65535, member not 0.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchNumberUtilsTest {

    @Before
    public void forgetOwnId() {
        // The parsed own IDs are cached in statics that outlive one test.
        ReflectionHelpers.setStaticField(DispatchNumberUtils.class, "sNumericalOwnUrbanId", -1);
        ReflectionHelpers.setStaticField(DispatchNumberUtils.class, "sNumericalOwnFleetId", -1);
        ReflectionHelpers.setStaticField(DispatchNumberUtils.class, "sUrbanId", null);
        ReflectionHelpers.setStaticField(DispatchNumberUtils.class, "sFleetId", null);
        // Also resets the parser's flag, so the own ID is read again.
        DispatchNumberUtils.resetParserPrivateIdFlag();
    }

    /**
     * Resetting the flag after setting the ID makes the next call re-read it instead of using an
     * earlier parse.
     */
    private static void setOwnId(String ufmi) {
        MainApp.getInstance().getIpDispatch().setDispatchId(ufmi);
        DispatchNumberUtils.resetParserPrivateIdFlag();
    }

    @Test
    public void validity() {
        assertTrue(DispatchNumberUtils.isValidUFMI("100*20*300", true));
        assertTrue(DispatchNumberUtils.isValidUFMI("255*65535*65535", true));
        // 256 exceeds the urban range, 65536 exceeds the fleet range and a member of 0 is refused;
        // the next two lines show that exactly three parts are required.
        assertFalse(DispatchNumberUtils.isValidUFMI("256*1*1", false));
        assertFalse(DispatchNumberUtils.isValidUFMI("1*65536*1", false));
        assertFalse(DispatchNumberUtils.isValidUFMI("1*2*0", false));
        assertFalse(DispatchNumberUtils.isValidUFMI("1*2", false));
        assertFalse(DispatchNumberUtils.isValidUFMI("1*2*3*4", false));
        // a sign passes the loose check only
        assertTrue(DispatchNumberUtils.isValidUFMI("+1*2*3", false));
        assertFalse(DispatchNumberUtils.isValidUFMI("+1*2*3", true));

        // own-ID shorthand needs a known own ID under full validation
        assertTrue(DispatchNumberUtils.isValidUFMI("0*0*5", false));
        // 0*0*5 means member 5 in the own urban and fleet, so with no own ID set, full validation
        // fails.
        assertFalse(DispatchNumberUtils.isValidUFMI("0*0*5", true));
        setOwnId("100*20*3");
        assertTrue(DispatchNumberUtils.isValidUFMI("0*0*5", true));
        // Only the zero urban is filled in here; the explicit fleet 7 is kept.
        assertTrue(DispatchNumberUtils.isValidUFMI("0*7*5", true));
    }

    @Test
    public void dialledNumbersAreAmendedWithOwnIds() {
        setOwnId("100*20*3");
        // Worked examples with own ID 100*20*3. A lone member 007 becomes 100*20*7, and
        // fleet*member 12*34 gets the own urban. Zeros are replaced, but a nonzero urban leaves
        // them as typed (9*0*5), and a non-numeric part gives null.
        assertEquals("100*20*7", DispatchNumberUtils.amendNumberToDispatchNumber("007"));
        assertEquals("100*12*34", DispatchNumberUtils.amendNumberToDispatchNumber("12*34"));
        assertEquals("100*20*5", DispatchNumberUtils.amendNumberToDispatchNumber("0*0*5"));
        assertEquals("9*0*5", DispatchNumberUtils.amendNumberToDispatchNumber("9*0*5"));
        assertNull(DispatchNumberUtils.amendNumberToDispatchNumber("1*x*5"));

        assertTrue(PttUtils.isValidTargetAddress("7"));
        assertTrue(PttUtils.isValidTargetAddress("12*34"));
        // A bare member must be within 1..65535, so 0 and 70000 fail.
        assertFalse(PttUtils.isValidTargetAddress("0"));
        assertFalse(PttUtils.isValidTargetAddress("70000"));

        // Leading zeros in a part are dropped, and an out-of-range urban such as 300 is returned
        // unchanged.
        assertEquals("100*20*3", DispatchNumberUtils.convertToEncodeableUFMI("100*020*3"));
        assertEquals("300*1*1", DispatchNumberUtils.convertToEncodeableUFMI("300*1*1"));
    }

    @Test
    public void encodeDecodeRoundTrip() {
        byte[] ufmi = DispatchNumberUtils.encodeUfmiId(100, 20, 300);
        // urban, fleet, member big-endian in 5 octets
        assertArrayEquals(new byte[] {100, 0, 20, 1, 44}, ufmi);
        assertEquals("100*20*300", DispatchNumberUtils.decodeUfmiId(ufmi));
        assertEquals("255*65535*65535",
                DispatchNumberUtils.decodeUfmiId(DispatchNumberUtils.encodeUfmiId(255, 65535, 65535)));

        // Out-of-range parts give null instead of bytes. Decoding gives null for a member of 0 and
        // for a four-byte array.
        assertNull(DispatchNumberUtils.encodeUfmiId(256, 1, 1));
        assertNull(DispatchNumberUtils.encodeUfmiId(1, -1, 1));
        assertNull(DispatchNumberUtils.decodeUfmiId(new byte[] {1, 0, 2, 0, 0}));
        assertNull(DispatchNumberUtils.decodeUfmiId(new byte[4]));

        // a zero urban and fleet stand for the own ones
        setOwnId("100*20*3");
        // 0,0,7 decodes to the own urban and fleet with member 7.
        assertEquals("100*20*7",
                DispatchNumberUtils.decodeUfmiId(DispatchNumberUtils.encodeUfmiId(0, 0, 7)));
    }
}
