/*
 * Defines the contract for a content provider under the authority motorola.android.ptlsettings. It
 * gives the URI of its locations table, the MIME types for a set of rows and for a single row,
 * column names and a default sort order.
 */
package com.motorola.ptt.ptx.app;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PTLSettings {
    public static final String AUTHORITY = "motorola.android.ptlsettings";

    public static final class Locations implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/locations");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.motorola.location";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.motorola.location";
        /**
         * Sorts newest-modified rows first.
         */
        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        public static final String CREATED_DATE = "created";
        public static final String MODIFIED_DATE = "modified";
        public static final String LOCATION = "location";
        public static final String LATITUDE = "latitude";
        /**
         * The column string is spelled exactly as in this constant. Queries should use the
         * constant so they match the provider's column.
         */
        public static final String LONGTITUDE = "longtitude";
        public static final String LABEL = "label";
        public static final String SELECTED_TO_SHARE = "selected";
    }

}
