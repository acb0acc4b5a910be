/*
 * Maps Capabilities objects to and from rows behind NdmContract.CAPABILITIES_URI via the caller's
 * ContentResolver. getCapabilities looks up an address and builds an object from the first row
 * returned. addCapabilities inserts a row and writes its new id back into the object, and
 * updateCapabilities addresses the row by that id, so an object must be added or loaded before it
 * can be updated. Call-failure fields at -1 are omitted when writing, and null columns leave them
 * at -1 when reading.
 */
package com.motorola.ptt.capabilities;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.data.NdmContract;

public class CapabilitiesDao {

    /**
     * Column order must match the CapabilitiesProjectionIndexes ordinals below, since those
     * ordinals are used as cursor column indexes.
     */
    private static final String[] CAPABILITIES_PROJECTION = {
            "_id", "address", "type_bitmask",
            "timestamp", "omicron_call_fail_count",
            "omicron_call_fail_timestamp"
    };

    /**
     * Example: Bitmask has ordinal 2, which reads "type_bitmask"; reordering either list without
     * the other reads the wrong columns.
     */
    private enum CapabilitiesProjectionIndexes {
        Id, Address, Bitmask, Timestamp, OmicronCallFailCount, OmicronCallFailTimestamp
    }

    public Capabilities getCapabilities(Context context, String address) {
        Capabilities capabilities = null;
        // The address travels as a URI query parameter, so the query passes no selection or
        // selection arguments.
        Uri uri =
                NdmContract.CAPABILITIES_URI.buildUpon()
                        .appendQueryParameter("address", address)
                        .build();

        Cursor cursor =
                context.getContentResolver().query(uri, CAPABILITIES_PROJECTION, null, null, null);

        if (cursor != null) {
            try {
                // With no row the method returns null; if several rows come back, only the first
                // is turned into an object.
                if (cursor.moveToFirst()) {
                    capabilities = getCapabilities(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return capabilities;
    }

    public boolean addCapabilities(Context context, Capabilities capabilities) {
        ContentValues values = getContentValues(capabilities);

        Uri itemUri = context.getContentResolver().insert(NdmContract.CAPABILITIES_URI, values);

        if (itemUri != null) {
            // parseId reads the last path segment as the id; a URI without one gives -1, which
            // makes the method return false.
            capabilities.setId(ContentUris.parseId(itemUri));
        }

        return itemUri != null && capabilities.getId() != -1;
    }

    public boolean updateCapabilities(Context context, Capabilities capabilities) {
        // The row is addressed by id alone; an object never inserted or loaded still has id -1.
        // The method returns true only when exactly one row changed.
        Uri uri = ContentUris.withAppendedId(NdmContract.CAPABILITIES_URI, capabilities.getId());

        ContentValues values = getContentValues(capabilities);
        int updatedRows = context.getContentResolver().update(uri, values, null, null);
        return updatedRows == 1;
    }

    public int clearCapabilities(Context context) {
        // Returns the number of rows deleted; null selection matches all of them.
        return context.getContentResolver().delete(NdmContract.CAPABILITIES_URI, null, null);
    }

    private ContentValues getContentValues(Capabilities capabilities) {
        ContentValues values = new ContentValues();
        values.put("address", capabilities.getAddress());
        // getCapBitmask includes overrideMask bits, so overridden capabilities are stored as if
        // they were real ones.
        values.put("type_bitmask", capabilities.getCapBitmask());
        values.put("timestamp", capabilities.getTimeStamp());
        // Sentinel values of -1 are left out of the values rather than written as -1.
        if (capabilities.getOmicronCallFailCount() != -1) {
            values.put("omicron_call_fail_count",
                    capabilities.getOmicronCallFailCount());
        }
        if (capabilities.getOmicronCallFailTimestamp() != -1) {
            values.put("omicron_call_fail_timestamp",
                    capabilities.getOmicronCallFailTimestamp());
        }
        return values;
    }

    private Capabilities getCapabilities(Cursor cursor) {
        // Expects a cursor already positioned on a row, as the public getCapabilities ensures with
        // moveToFirst.
        Capabilities capabilities = new Capabilities(cursor
                .getString(CapabilitiesProjectionIndexes.Address.ordinal()));

        capabilities.setId(cursor.getLong(CapabilitiesProjectionIndexes.Id.ordinal()));
        capabilities.setCapBitmask(cursor.getInt(CapabilitiesProjectionIndexes.Bitmask.ordinal()));
        capabilities.setTimeStamp(cursor.getLong(CapabilitiesProjectionIndexes.Timestamp.ordinal()));
        // Skipping null columns keeps the -1 sentinel instead of whatever getInt or getLong
        // returns for a null.
        if (!cursor
                .isNull(CapabilitiesProjectionIndexes.OmicronCallFailCount.ordinal())) {
            capabilities.setOmicronCallFailCount(cursor
                    .getInt(CapabilitiesProjectionIndexes.OmicronCallFailCount.ordinal()));
        }
        if (!cursor
                .isNull(CapabilitiesProjectionIndexes.OmicronCallFailTimestamp.ordinal())) {
            capabilities.setOmicronCallFailTimestamp(cursor
                    .getLong(CapabilitiesProjectionIndexes.OmicronCallFailTimestamp
                            .ordinal()));
        }
        return capabilities;
    }
}
