/*
 * Maps a data row's mimetype to a DataKind whose two inflaters turn the row's ContentValues into a
 * header line and a body line. The constructor fills the map with the phone kind and two profile
 * kinds. Callers look up a row's mimetype and get null for any other type.
 */
package com.motorola.ptt.model;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * How the data rows a PTT contact can hold are shown when no account source describes them:
 * phone numbers, and the PTT and call alert profile rows.
 */
public class FallbackSource {

    /**
     * Keyed by mimetype; add replaces any kind already stored under the same key.
     */
    private final Map<String, DataKind> mKinds = new HashMap<String, DataKind>();

    public FallbackSource() {
        DataKind phone = new DataKind(Phone.CONTENT_ITEM_TYPE);
        phone.typeColumn = Phone.TYPE;
        phone.actionHeader = new StringInflater() {
            @Override
            public CharSequence inflateUsing(Context context, ContentValues values) {
                // Read as an Integer, so a missing or unconvertible type gives null and no header
                // rather than a default label.
                Integer type = values.getAsInteger(Phone.TYPE);
                if (type == null) {
                    return null;
                }
                // Phone.getTypeLabel gives the standard label for the type, or the LABEL column's
                // text when the type is the custom one.
                return Phone.getTypeLabel(context.getResources(), type,
                        values.getAsString(Phone.LABEL));
            }
        };
        // The body is the raw number text, unformatted.
        phone.actionBody = new ColumnInflater(Phone.NUMBER);
        add(phone);

        // Neither profile kind sets typeColumn, so both have no types.
        add(newProfileKind("vnd.android.cursor.item/vnd.iden20.profile"));
        add(newProfileKind("vnd.android.cursor.item/vnd.iden20.profile_alert"));
    }

    /**
     * The kind for a mimetype, null for rows this source does not show.
     */
    public DataKind getKindForMimetype(String mimeType) {
        return mKinds.get(mimeType);
    }

    private void add(DataKind kind) {
        mKinds.put(kind.mimeType, kind);
    }

    /**
     * Profile rows carry their own label in DATA3 and the PTT number in DATA1.
     */
    private static DataKind newProfileKind(String mimeType) {
        DataKind kind = new DataKind(mimeType);
        kind.actionHeader = new ColumnInflater(Data.DATA3);
        kind.actionBody = new ColumnInflater(Data.DATA1);
        return kind;
    }

    /**
     * Builds display text out of a data row's values.
     */
    public interface StringInflater {
        CharSequence inflateUsing(Context context, ContentValues values);
    }

    private static final class ColumnInflater implements StringInflater {
        private final String mColumn;

        ColumnInflater(String column) {
            mColumn = column;
        }

        @Override
        public CharSequence inflateUsing(Context context, ContentValues values) {
            // null when the row lacks the column.
            return values.getAsString(mColumn);
        }
    }

    public static class DataKind {
        public final String mimeType;

        /**
         * Icon of the row's action, 0 for none.
         */
        public int iconRes = 0;

        /**
         * Column holding the row's type, null when the kind has no types.
         */
        public String typeColumn;

        public StringInflater actionHeader;

        public StringInflater actionBody;

        public DataKind(String mimeType) {
            this.mimeType = mimeType;
        }
    }
}
