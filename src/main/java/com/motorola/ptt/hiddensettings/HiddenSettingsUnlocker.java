/*
 * Checks a typed password by hashing its bytes with SHA-1, writing the digest as zero-padded hex
 * and comparing it, ignoring case, with a stored hex digest. The class also holds dial codes that
 * other classes match against typed commands.
 */
package com.motorola.ptt.hiddensettings;

import com.motorola.ptt.frameworks.logger.OLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HiddenSettingsUnlocker {
    private static final String TAG = "HiddenSettings";

    public static final String UNLOCK_STRING = "##6564#";
    public static final String UNLOCK_EUL_STRING = "##33284#";
    public static final String CBS_APN_VALIDATOR_STRING = "##84626#";

    public static final String UNLOCK_PASSWORD_HASH_SHA1 = "2d4e1dd41394de1436cc782377fced40a152580d";

    public static boolean checkPassword(String password){
        boolean matches = false;
        byte[] hash = getHash(password);
        if(hash != null){
            // The format width is twice the digest length, 40 for SHA-1's 20 bytes, so leading
            // zero bytes that BigInteger drops come back as zeros.
            String hashString = String.format("%0" + (hash.length*2) + "X", new BigInteger(1, hash));
            matches = hashString.equalsIgnoreCase(HiddenSettingsUnlocker.UNLOCK_PASSWORD_HASH_SHA1);
        }
        return matches;
    }

	private static byte[] getHash(String password){
	    MessageDigest messageDigest = null;
	    byte[] hash = null;

	    try {
	        messageDigest = MessageDigest.getInstance("SHA-1");
	    } catch (NoSuchAlgorithmException e) {
            OLog.e(TAG, "getHash, SHA-1 algorithm not supported", e);
            // Returns null, which checkPassword treats as no match.
            return hash;
	    }

	    messageDigest.reset();
	    hash = messageDigest.digest(password.getBytes());
	    return hash;
	}
}
