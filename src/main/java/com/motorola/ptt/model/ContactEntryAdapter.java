/*
 * Plain data holder for list rows; its fields are public and set directly by whatever fills the
 * list.
 */
package com.motorola.ptt.model;

import android.net.Uri;

/**
 * Holds the row model of the contact detail lists.
 */
public final class ContactEntryAdapter {

    private ContactEntryAdapter() {
    }

    /**
     * One data row of a contact as a list shows it: a label ("Mobile", "Private call") over the
     * data (the number).
     */
    public static class Entry {
        /**
         * -1 here and in type marks a value that has not been set.
         */
        public long id = -1;

        public Uri uri;

        public String mimetype;

        public String label;

        public String data;

        public int type = -1;

        public int maxLines = 1;
    }
}
