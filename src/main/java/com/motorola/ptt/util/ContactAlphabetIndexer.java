/*
 * Lets one AlphabetIndexer be pointed at a different sorted column of its cursor, so the same
 * indexer can follow a cursor whose sort column changes.
 */
package com.motorola.ptt.util;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

/**
 * An AlphabetIndexer whose sorted column can change, as the contact list switches between
 * contacts, talk groups and crowds on the same adapter.
 */
public class ContactAlphabetIndexer extends AlphabetIndexer {

    public ContactAlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
    }

    /**
     * Takes effect with the next setCursor, which also drops the cached section positions.
     */
    public void setColumnIndex(int columnIndex) {
        // mColumnIndex is AlphabetIndexer's protected field, which it reads when it compares rows
        // with section letters.
        mColumnIndex = columnIndex;
    }
}
