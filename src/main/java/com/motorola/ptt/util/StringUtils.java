/*
 * Holds two text helpers. One strips accent marks by decomposing characters and deleting the
 * combining marks. The other splits comma separated text into trimmed, non-empty items.
 */
package com.motorola.ptt.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers shared by the search, crowd and packet code.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The text with its accents taken off, so "Jos\u00e9" and "Jose" search alike. Case is kept;
     * null stays null.
     */
    public static String getNormalizedString(String text) {
        if (text == null) {
            return null;
        }
        // NFD splits an accented letter into its base letter plus a combining mark, and the regex
        // then deletes every run of such marks, so only the base letter is left.
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Splits a comma separated list, trimming each item and leaving out empty ones; null or ""
     * give an empty list.
     */
    public static List<String> cslToList(String csl) {
        List<String> list = new ArrayList<String>();
        if (csl != null) {
            // split drops trailing empty strings and the length check drops the rest, so " a, ,b,"
            // gives [a, b].
            for (String item : csl.split(",")) {
                String trimmed = item.trim();
                if (trimmed.length() > 0) {
                    list.add(trimmed);
                }
            }
        }
        return list;
    }
}
