/*
 * Static helpers over the contacts provider: pattern checks for addresses, look-ups of ids,
 * numbers and photos, and a batch that adds a PTT profile to a contact. Every query closes its
 * cursor in a finally block and falls back to null or -1 when there is no row.
 * cursorFilterMultiData and the private FilteredCursor together hide repeated addresses from list
 * cursors. Photo helpers share readPhotoData and fall back to a bundled generic picture.
 */
package com.motorola.ptt.util;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Patterns;

import com.motorola.ptt.CallerInfoAsyncQuery;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Contact look-ups and address checks of the app screens. PTT numbers are UFMIs
 * ("urban*fleet*member"), talk groups "#1" to "#255"; a PTT profile row of a contact is a data
 * row of mimetype vnd.iden20.profile whose DATA5 holds the contact's default PTT number.
 */
public class ContactUtils {
    private static final String TAG = "ContactUtils";

    private static final String MIMETYPE_PTT_PROFILE = "vnd.android.cursor.item/vnd.iden20.profile";

    private static final int CALLER_INFO_QUERY_TOKEN = -1;

    /**
     * matches() needs the whole string: "12*345*6789" passes, while "12*345" and "12*345*6789x"
     * fail; each group may be of any length.
     */
    private static final Pattern PTT_NUMBER = Pattern.compile("[0-9]+\\*[0-9]+\\*[0-9]+");

    /**
     * Same set as the talk group GLOBs of the contact queries: "#7", "#05", "#199", "#255".
     */
    private static final Pattern TALK_GROUP_NUMBER =
            Pattern.compile("#([1-9]|[0-9]{2}|[01][0-9]{2}|2[0-4][0-9]|25[0-5])");

    /**
     * A contact of the phonebook file.
     */
    public static class PTTContact {
        public final String name;

        public final String phone;

        public final String email;

        public PTTContact(String name, String phone, String email) {
            this.name = name;
            this.phone = phone;
            this.email = email;
        }
    }

    public static boolean isPttNumberRex(String number) {
        // Null is never a PTT number.
        return number != null && PTT_NUMBER.matcher(number).matches();
    }

    public static boolean isTalkGroupNumberRex(String number) {
        return number != null && TALK_GROUP_NUMBER.matcher(number).matches();
    }

    /**
     * Crowds are addressed by their server id, which is neither a UFMI nor a talk group.
     */
    public static boolean isCrowdCallNumber(String number) {
        // Examples: "12*3*4" and "#5" are not crowds, while "abc" is; any string starting with "#"
        // is excluded, even one that is not a valid talk group.
        return !TextUtils.isEmpty(number) && !isPttNumberRex(number) && !number.startsWith("#");
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The contact holding the UFMI as a PTT number, -1 when none does.
     */
    public static long getContactIdFromUfmi(Context context, String ufmi) {
        long contactId = -1;
        // Fully qualified because a different class of the same simple name is used; this class's
        // own name would resolve first.
        Cursor c = com.motorola.ptt.ptx.app.ContactUtils.getPTTByNumber(
                context.getContentResolver(), ufmi);
        if (c != null) {
            try {
                // When several contacts hold the number, only the first returned row counts.
                if (c.moveToFirst()) {
                    contactId = c.getLong(com.motorola.ptt.ptx.app.ContactUtils.PTT_CONTACT_ID_COLUMN);
                }
            } finally {
                c.close();
            }
        }
        return contactId;
    }

    /**
     * The default PTT number the user chose for the contact (DATA5 of its PTT profile row), or
     * null when none was chosen.
     */
    public static String getDefaultOmegaPttData(Context context, long contactId) {
        String defaultPtt = null;
        Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] {
                Data.DATA5
        }, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] {
                String.valueOf(contactId), MIMETYPE_PTT_PROFILE
        }, null);
        if (c != null) {
            try {
                // The loop stops at the first non-empty DATA5 and skips empty ones, so a contact
                // with several profile rows gets its first filled value.
                while (defaultPtt == null && c.moveToNext()) {
                    if (!TextUtils.isEmpty(c.getString(0))) {
                        defaultPtt = c.getString(0);
                    }
                }
            } finally {
                c.close();
            }
        }
        return defaultPtt;
    }

    /**
     * Drops the rows whose address column repeats an earlier row (one number stored under the
     * phone and the PTT mimetypes, or in two linked raw contacts). The result reads through to the
     * given cursor with the same columns; closing it closes that cursor. Null stays null.
     */
    public static Cursor cursorFilterMultiData(Cursor c, int dataColumnIndex) {
        if (c == null) {
            return null;
        }
        // String.valueOf maps a null address to "null", so all null-address rows share one key and
        // only the first of them is kept.
        Set<String> seen = new HashSet<String>();
        ArrayList<Integer> rows = new ArrayList<Integer>();
        // The loop ends when moveToPosition returns false past the last row; an empty cursor
        // yields no rows.
        for (int i = 0; c.moveToPosition(i); i++) {
            // add returns false for a key already seen. For example, addresses A, B, A, C keep
            // rows 0, 1 and 3, giving a count of 3.
            if (seen.add(String.valueOf(c.getString(dataColumnIndex)))) {
                rows.add(i);
            }
        }
        // Puts the wrapped cursor back before the first row, matching the wrapper's starting mPos
        // of -1.
        c.moveToPosition(-1);
        int[] kept = new int[rows.size()];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = rows.get(i);
        }
        return new FilteredCursor(c, kept);
    }

    /**
     * Opens the contacts app: a new contact, or with a number, a new or existing contact that
     * gets the number. The description only goes to the log.
     */
    public static void addContact(Context context, String description, String number) {
        OLog.v(TAG, "addContact, " + description + ", number = " + number);
        Intent intent;
        // Without a number the contacts app opens a blank new contact; otherwise the user picks a
        // new or existing contact to receive it.
        if (number == null) {
            intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
        } else {
            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        }
        context.startActivity(intent);
    }

    /**
     * Gives the contact a raw contact of the app's account holding a PTT profile row for the
     * UFMI, with defaultPtt as its default, joined to the contact's first raw contact.
     */
    public static void createRawContact(Context context, long contactId, String ufmi,
            String defaultPtt) {
        // Without the app's account nothing is written.
        Account account = AccountHelper.getCurrentAccount(context);
        if (account == null) {
            OLog.e(TAG, "createRawContact, no account");
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        long joinedRawContactId = -1;
        // No sort order is given, so which raw contact counts as "first" depends on the provider.
        Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] {
                RawContacts._ID
        }, RawContacts.CONTACT_ID + "=?", new String[] {
                String.valueOf(contactId)
        }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    joinedRawContactId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // This must stay operation 0, because both back references below take the new raw
        // contact's id from result 0.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(RawContacts.ACCOUNT_NAME, account.name)
                .build());
        // DATA1 holds the UFMI and DATA5 the default PTT number read by getDefaultOmegaPttData;
        // the two strings fill the title and label columns.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, MIMETYPE_PTT_PROFILE)
                .withValue(Data.DATA1, ufmi)
                .withValue(Data.DATA2, context.getString(R.string.native_contact_omega_title))
                .withValue(Data.DATA3, context.getString(R.string.native_contact_omega_ptt_lable))
                .withValue(Data.DATA5, defaultPtt)
                .build());
        // With no existing raw contact found, the profile raw contact is written without the
        // keep-together rule.
        if (joinedRawContactId != -1) {
            // Aggregation exceptions are written with an update operation; KEEP_TOGETHER makes the
            // provider show both raw contacts as one contact.
            ops.add(ContentProviderOperation
                    .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                    .withValue(ContactsContract.AggregationExceptions.TYPE,
                            ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                    .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
                            joinedRawContactId)
                    .withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
                            0)
                    .build());
        }
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            OLog.e(TAG, "createRawContact, unable to store the PTT profile", e);
        }
    }

    /**
     * The contact's telephone number: its first phone row that is not a PTT or talk group number,
     * the primary one first. Null when it has none.
     */
    public static String getPhoneNumber(Context context, long contactId) {
        String number = null;
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] {
                Phone.NUMBER
        }, Phone.CONTACT_ID + "=?", new String[] {
                String.valueOf(contactId)
        }, Phone.IS_SUPER_PRIMARY + " DESC");
        if (c != null) {
            try {
                while (number == null && c.moveToNext()) {
                    String candidate = c.getString(0);
                    // For example, with rows "12*3*4", "#7" and "5551234", the first two are
                    // skipped and "5551234" is returned.
                    if (!TextUtils.isEmpty(candidate) && !isPttNumberRex(candidate)
                            && !candidate.startsWith("#")) {
                        number = candidate;
                    }
                }
            } finally {
                c.close();
            }
        }
        return number;
    }

    /**
     * The PTT number of the contact with that display name, its primary one first; null when no
     * such contact has one.
     */
    public static String startGetCallerInfoByName(Context context, String name) {
        String address = null;
        // Matches the display name exactly and reads phone rows as well as PTT profile rows, whose
        // DATA1 holds the UFMI.
        Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] {
                Data.DATA1
        }, Data.DISPLAY_NAME + "=? AND (" + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?)",
                new String[] {
                        name, Phone.CONTENT_ITEM_TYPE, MIMETYPE_PTT_PROFILE
                }, Data.IS_SUPER_PRIMARY + " DESC");
        if (c != null) {
            try {
                while (address == null && c.moveToNext()) {
                    // Only a value in UFMI form is accepted, so ordinary telephone numbers on
                    // phone rows are passed over.
                    if (isPttNumberRex(c.getString(0))) {
                        address = c.getString(0);
                    }
                }
            } finally {
                c.close();
            }
        }
        return address;
    }

    /**
     * Looks up the contact behind the number; the listener hears back on the main thread.
     */
    public static void startGetCallerInfo(Context context, String number,
            CallerInfoAsyncQuery.OnQueryCompleteListener listener, Object cookie) {
        // Every caller uses the same token, so results can be told apart only by their listener
        // and cookie.
        CallerInfoAsyncQuery.startQuery(CALLER_INFO_QUERY_TOKEN, context, number, listener,
                cookie);
    }

    /**
     * The contact's photo, null when it has none.
     */
    public static Bitmap loadContactPhoto(Context context, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(),
                contactUri);
        if (in == null) {
            return null;
        }
        try {
            // decodeStream returns null for data it cannot decode; the stream is closed in either
            // case.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                OLog.e(TAG, "loadContactPhoto, close failed", e);
            }
        }
    }

    /**
     * The photo of that photo id (or the generic picture for an id of 0 or less, or a photo that
     * cannot be read), scaled to width x height pixels and cut to a circle.
     */
    public static Bitmap loadCircledContactPhoto(Context context, long photoId, int width,
            int height, BitmapFactory.Options options) {
        Bitmap photo = null;
        // An id of 0 or less skips the provider and goes straight to the generic picture.
        if (photoId > 0) {
            byte[] data = readPhotoData(context, photoId);
            if (data != null) {
                photo = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
        }
        if (photo == null) {
            photo = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_contact_picture_holo_light, options);
        }
        // Null only when even the bundled picture fails to decode.
        if (photo == null) {
            return null;
        }
        // Scaling to the exact size does not keep the aspect ratio, so a non-square photo is
        // stretched.
        Bitmap scaled = Bitmap.createScaledBitmap(photo, width, height, true);
        Bitmap circled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Example: a 96x64 target gives a circle centred at (48, 32) with radius 32; the rest of
        // the new ARGB_8888 bitmap stays transparent.
        new Canvas(circled).drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f,
                paint);
        return circled;
    }

    /**
     * The user's own picture (the device owner's profile photo) or the generic picture.
     */
    public static Bitmap getUserThumbnail(Context context) {
        long photoId = getUserPhotoId(context);
        Bitmap photo = null;
        if (photoId > 0) {
            // Decoded without options, so this picture keeps the photo's own size.
            byte[] data = readPhotoData(context, photoId);
            if (data != null) {
                photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        if (photo == null) {
            photo = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_contact_picture_holo_light);
        }
        return photo;
    }

    /**
     * The user's own picture as the photo cache has it now; a fresher one reaches the listener
     * once loaded.
     */
    public static Bitmap getUserThumbnail(Context context,
            PttPhotoCache.PhotoLoadedListener listener) {
        // When there is no permission or no profile photo, the id passed here is -1.
        return PttPhotoCache.getInstance(context).getPhoto(getUserPhotoId(context), listener);
    }

    private static long getUserPhotoId(Context context) {
        long photoId = -1;
        // Returns -1 without touching the profile when contacts permission is missing.
        if (!PermissionManager.hasContactsPermissions(context)) {
            return photoId;
        }
        Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[] {
                    ContactsContract.Profile.PHOTO_ID
                }, null, null, null);
        if (c != null) {
            try {
                // A profile with no photo has a null PHOTO_ID, which keeps -1.
                if (c.moveToFirst() && !c.isNull(0)) {
                    photoId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return photoId;
    }

    private static byte[] readPhotoData(Context context, long photoId) {
        byte[] data = null;
        // The photo id is a Data row id, so the row is read directly by id and its Photo.PHOTO
        // blob is returned.
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(Data.CONTENT_URI, photoId), new String[] {
                    Photo.PHOTO
                }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    data = c.getBlob(0);
                }
            } finally {
                c.close();
            }
        }
        return data;
    }

    /**
     * Shows only the given rows of the wrapped cursor.
     */
    private static final class FilteredCursor extends CursorWrapper {
        /**
         * Maps each filtered position to a wrapped row, in ascending order; column reads go to the
         * wrapped cursor at the row it was last moved to.
         */
        private final int[] mRows;

        /**
         * Uses the Cursor convention: -1 before the first row and mRows.length after the last.
         */
        private int mPos = -1;

        FilteredCursor(Cursor cursor, int[] rows) {
            super(cursor);
            mRows = rows;
        }

        @Override
        public int getCount() {
            return mRows.length;
        }

        @Override
        public int getPosition() {
            return mPos;
        }

        @Override
        public boolean moveToPosition(int position) {
            // Any negative position parks both cursors before the first row.
            if (position < 0) {
                mPos = -1;
                getWrappedCursor().moveToPosition(-1);
                return false;
            }
            // Moving past the end parks the wrapped cursor after its own last row too, so reads
            // from it also fail there.
            if (position >= mRows.length) {
                mPos = mRows.length;
                getWrappedCursor().moveToPosition(getWrappedCursor().getCount());
                return false;
            }
            mPos = position;
            return getWrappedCursor().moveToPosition(mRows[position]);
        }

        @Override
        public boolean move(int offset) {
            // All relative moves go through mPos, so they step over filtered rows and never land
            // on a hidden one.
            return moveToPosition(mPos + offset);
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public boolean moveToLast() {
            // With no rows this becomes moveToPosition(-1) and returns false.
            return moveToPosition(mRows.length - 1);
        }

        @Override
        public boolean moveToNext() {
            return moveToPosition(mPos + 1);
        }

        @Override
        public boolean moveToPrevious() {
            return moveToPosition(mPos - 1);
        }

        @Override
        public boolean isFirst() {
            return mRows.length > 0 && mPos == 0;
        }

        @Override
        public boolean isLast() {
            return mRows.length > 0 && mPos == mRows.length - 1;
        }

        @Override
        public boolean isBeforeFirst() {
            // With no rows the cursor counts as both before the first and after the last row, as
            // an empty Cursor does.
            return mRows.length == 0 || mPos == -1;
        }

        @Override
        public boolean isAfterLast() {
            return mRows.length == 0 || mPos == mRows.length;
        }
    }
}
