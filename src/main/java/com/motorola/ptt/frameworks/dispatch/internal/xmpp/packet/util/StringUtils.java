/*
 * Parses XMPP addresses (jids) and builds strings for outgoing packets. parseName works on the
 * result of parseBareAddress, so a resource never leaks into the node. randomString draws from one
 * shared generator, and escapeForXML turns raw text into text that can be written between tags or
 * inside quotes. All methods are static, and the generator is the only state they hold.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util;

import java.util.Random;

/**
 * Jid and XML text helpers of the packet layer.
 */
public class StringUtils {

    /**
     * The 62 characters randomString picks from, each with equal chance.
     */
    private static final char[] NUMBERS_AND_LETTERS =
            ("0123456789abcdefghijklmnopqrstuvwxyz"
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

    private static final Random sRandom = new Random();

    private StringUtils() {
    }

    /**
     * The node of a jid: "ufmi@domain/resource" gives "ufmi"; a jid without node gives "".
     */
    public static String parseName(String address) {
        if (address == null) {
            return null;
        }
        // Cutting the resource first keeps an '@' inside the resource out of the search: "d/x@y"
        // gives the bare address "d" and so "".
        String bare = parseBareAddress(address);
        int atIndex = bare.indexOf('@');
        // indexOf gives -1 when there is no '@', as in "domain/res"; both that and a leading '@'
        // yield "".
        if (atIndex <= 0) {
            return "";
        }
        return bare.substring(0, atIndex);
    }

    /**
     * The jid without its resource: "ufmi@domain/resource" gives "ufmi@domain".
     */
    public static String parseBareAddress(String address) {
        if (address == null) {
            return null;
        }
        // Only the first slash counts, so "a@b/c/d" gives "a@b".
        int slashIndex = address.indexOf('/');
        if (slashIndex < 0) {
            return address;
        }
        return address.substring(0, slashIndex);
    }

    /**
     * Random digits and letters of the given length; null when the length is below one.
     */
    public static String randomString(int length) {
        if (length < 1) {
            return null;
        }
        char[] randBuffer = new char[length];
        for (int i = 0; i < length; i++) {
            // nextInt(62) gives 0 to 61, always a valid index.
            randBuffer[i] = NUMBERS_AND_LETTERS[sRandom.nextInt(NUMBERS_AND_LETTERS.length)];
        }
        return new String(randBuffer);
    }

    /**
     * Escapes the characters that may not stand as such in XML text or attribute values.
     */
    public static String escapeForXML(String string) {
        if (string == null) {
            return null;
        }
        // Sized to the input; each escape adds up to five characters, and the builder grows as
        // needed.
        StringBuilder sb = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            // Example: "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;"; every other character,
            // including non-ASCII ones, is copied unchanged.
            switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        return sb.toString();
    }
}
