/*
 * Converts crowd and crowd-member rows from the content provider into Crowd objects and back.
 * Every single-crowd lookup goes through the private getCrowd with a Uri. It reads the first
 * matching row and, when asked, runs a second query for the members. saveCrowd inserts or updates
 * by address and rebuilds the member list. deactivateCrowdsExcept marks crowds missing from a
 * given list as inactive, and deleteInactiveCrowds drops all inactive rows. Cursors are closed in
 * finally blocks, even when a query throws.
 */
package com.motorola.ptt.crowd;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.data.NdmContract.CrowdColumns;
import com.motorola.ptt.data.NdmContract.CrowdMemberColumns;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes crowds and their members through the content provider. Cursor rows are read by
 * enum ordinals, so each enum must stay aligned with its projection.
 */
public class CrowdDAO {

    /**
     * Id is ordinal 0, so _ID must stay first in CROWD_PROJECTION; IsActive is ordinal 5 and
     * matches the sixth column.
     */
    private enum CrowdProjectionIndexes {
        Id,
        Alias,
        Address,
        OwnerAddress,
        Version,
        IsActive
    }

    private static final String[] CROWD_PROJECTION = new String[] {
            CrowdColumns._ID,
            CrowdColumns.ALIAS,
            CrowdColumns.ADDRESS,
            CrowdColumns.OWNER_ADDRESS,
            CrowdColumns.VERSION,
            CrowdColumns.IS_ACTIVE
    };

    private enum CrowdMemberProjectionIndexes {
        Address
    }

    private static final String[] CROWD_MEMBER_PROJECTION = new String[] {
            CrowdMemberColumns.ADDRESS
    };

    public Crowd getCrowd(Context context, long crowdId, boolean withMembers) {
        // The id goes into the URI path, so no selection string is needed.
        return getCrowd(context, ContentUris.withAppendedId(NdmContract.CROWDS_URI, crowdId),
                null, null, withMembers);
    }

    public Crowd getCrowd(Context context, String address, boolean withMembers) {
        return getCrowd(context, NdmContract.CROWDS_URI, CrowdColumns.ADDRESS + " = ?",
                new String[] { address }, withMembers);
    }

    private Crowd getCrowd(Context context, Uri uri, String selection, String[] selectionArgs,
            boolean withMembers) {
        Crowd crowd = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, CROWD_PROJECTION, selection,
                    selectionArgs, null);
            // Only the first row is read, and no sort order is given, so for several matches the
            // provider decides which row comes first.
            if (c != null && c.moveToFirst()) {
                crowd = getCrowd(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Members are queried only after the crowd cursor is closed, and only when a crowd was
        // found; otherwise the member list stays null.
        if (crowd != null && withMembers) {
            crowd.setCrowdMembers(getCrowdMembers(context, crowd.getId()));
        }
        return crowd;
    }

    public List<CrowdMember> getCrowdMembers(Context context, long crowdId) {
        // Never null: a crowd with no members, or a null cursor, gives an empty list.
        List<CrowdMember> members = new ArrayList<CrowdMember>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(NdmContract.CROWDS_MEMBER_URI,
                    CROWD_MEMBER_PROJECTION, CrowdMemberColumns.CROWD_ID + " = ?",
                    new String[] { String.valueOf(crowdId) }, null);
            while (c != null && c.moveToNext()) {
                CrowdMember member = new CrowdMember();
                // Members carry only their address; the crowd id is not copied onto them.
                member.setAddress(c.getString(CrowdMemberProjectionIndexes.Address.ordinal()));
                members.add(member);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return members;
    }

    /**
     * Returns -1 when no crowd has the address.
     */
    public long getCrowdId(Context context, String address) {
        Crowd crowd = getCrowd(context, address, false);
        return crowd != null ? crowd.getId() : -1;
    }

    /**
     * Returns -1 when no crowd has the address.
     */
    public int getCrowdVersion(Context context, String address) {
        Crowd crowd = getCrowd(context, address, false);
        return crowd != null ? crowd.getVersion() : -1;
    }

    /**
     * Inserts the crowd row, or updates the row already stored for its address, and replaces its
     * members with the given addresses. On success the crowd holds its row id.
     */
    public boolean saveCrowd(Context context, Crowd crowd, List<String> memberAddresses) {
        // The address decides between insert and update: -1 from getCrowdId means no row has that
        // address.
        long id = getCrowdId(context, crowd.getAddress());
        if (id < 0) {
            Uri uri = context.getContentResolver().insert(NdmContract.CROWDS_URI,
                    getContentValues(crowd));
            // A null URI becomes -1, so a failed insert returns false before any member is
            // written, and the crowd keeps its old id.
            id = uri != null ? ContentUris.parseId(uri) : -1;
            if (id < 0) {
                return false;
            }
        } else {
            context.getContentResolver().update(
                    ContentUris.withAppendedId(NdmContract.CROWDS_URI, id),
                    getContentValues(crowd), null, null);
            // Old members are deleted first, so after the loop the stored members are exactly the
            // given list; for example, stored {a, b} with given {b, c} ends as {b, c}.
            context.getContentResolver().delete(NdmContract.CROWDS_MEMBER_URI,
                    CrowdMemberColumns.CROWD_ID + " = ?", new String[] { String.valueOf(id) });
        }
        crowd.setId(id);
        // A null list adds no members; for an existing crowd the old members are already deleted,
        // so a null list leaves the crowd with none.
        if (memberAddresses != null) {
            for (String address : memberAddresses) {
                // Each insert result is ignored, so a true result from saveCrowd does not show
                // that every member was written.
                addCrowdMember(context, id, address);
            }
        }
        return true;
    }

    /**
     * Writes alias, owner, version and active state of a stored crowd.
     */
    public boolean updateCrowd(Context context, Crowd crowd) {
        // True only when exactly one row changed; a crowd still at id -1 matches no row and
        // returns false.
        return 1 == context.getContentResolver().update(
                ContentUris.withAppendedId(NdmContract.CROWDS_URI, crowd.getId()),
                getContentValues(crowd), null, null);
    }

    public boolean addCrowdMember(Context context, long crowdId, String address) {
        ContentValues values = new ContentValues();
        values.put(CrowdMemberColumns.CROWD_ID, crowdId);
        values.put(CrowdMemberColumns.ADDRESS, address);
        Uri uri = context.getContentResolver().insert(NdmContract.CROWDS_MEMBER_URI, values);
        // False for a null URI or for an id below zero.
        return uri != null && ContentUris.parseId(uri) >= 0;
    }

    public boolean removeCrowdMember(Context context, long crowdId, String address) {
        // True when at least one row was deleted; duplicate rows for the same address are all
        // removed.
        return context.getContentResolver().delete(NdmContract.CROWDS_MEMBER_URI,
                CrowdMemberColumns.CROWD_ID + " = ? AND " + CrowdMemberColumns.ADDRESS + " = ?",
                new String[] { String.valueOf(crowdId), address }) > 0;
    }

    /**
     * Marks every active crowd whose address is not listed as inactive.
     */
    public void deactivateCrowdsExcept(Context context, List<String> addresses) {
        // Example: addresses [x, y] produce IS_ACTIVE = ? AND ADDRESS NOT IN (?, ?) with the
        // arguments "1", "x", "y".
        StringBuilder where = new StringBuilder(CrowdColumns.IS_ACTIVE + " = ?");
        List<String> args = new ArrayList<String>();
        args.add("1");
        // An empty list keeps only the active test, so every active crowd is deactivated and no
        // empty NOT IN () is built; a null list throws here.
        if (!addresses.isEmpty()) {
            where.append(" AND ").append(CrowdColumns.ADDRESS).append(" NOT IN (");
            for (int i = 0; i < addresses.size(); i++) {
                where.append(i == 0 ? "?" : ", ?");
                args.add(addresses.get(i));
            }
            where.append(")");
        }
        ContentValues values = new ContentValues();
        // Only the flag changes; the rows keep their aliases until deleteInactiveCrowds removes
        // them.
        values.put(CrowdColumns.IS_ACTIVE, 0);
        context.getContentResolver().update(NdmContract.CROWDS_URI, values, where.toString(),
                args.toArray(new String[args.size()]));
    }

    /**
     * Members and, through the cascade, the crowds' conversations go with them.
     */
    public void deleteInactiveCrowds(Context context) {
        context.getContentResolver().delete(NdmContract.CROWDS_URI,
                CrowdColumns.IS_ACTIVE + " = ?", new String[] { "0" });
    }

    public void deleteAllCrowds(Context context) {
        // No selection is given, so every crowd row is deleted, active or not.
        context.getContentResolver().delete(NdmContract.CROWDS_URI, null, null);
    }

    private static ContentValues getContentValues(Crowd crowd) {
        ContentValues values = new ContentValues();
        values.put(CrowdColumns.ALIAS, crowd.getAlias());
        // The normalized alias is recomputed on every insert and update made here, so it follows
        // any change to the alias.
        values.put(CrowdColumns.ALIAS_NORMALIZED, StringUtils.getNormalizedString(crowd.getAlias()));
        values.put(CrowdColumns.ADDRESS, crowd.getAddress());
        values.put(CrowdColumns.OWNER_ADDRESS, crowd.getOwnerAddress());
        values.put(CrowdColumns.VERSION, crowd.getVersion());
        // The boolean goes in through ContentValues and is read back in getCrowd(Cursor) as an
        // int.
        values.put(CrowdColumns.IS_ACTIVE, crowd.isActive());
        return values;
    }

    private static Crowd getCrowd(Cursor c) {
        Crowd crowd = new Crowd();
        crowd.setId(c.getLong(CrowdProjectionIndexes.Id.ordinal()));
        crowd.setAlias(c.getString(CrowdProjectionIndexes.Alias.ordinal()));
        crowd.setAddress(c.getString(CrowdProjectionIndexes.Address.ordinal()));
        crowd.setOwnerAddress(c.getString(CrowdProjectionIndexes.OwnerAddress.ordinal()));
        crowd.setVersion(c.getInt(CrowdProjectionIndexes.Version.ordinal()));
        // Any positive value reads as active, so 1 gives true and 0 gives false.
        crowd.setActive(c.getInt(CrowdProjectionIndexes.IsActive.ordinal()) > 0);
        return crowd;
    }
}
