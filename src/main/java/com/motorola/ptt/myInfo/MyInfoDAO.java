/*
 * Stores MyInfo records through the content provider at NdmContract.MYINFO_URI, and marks which
 * row is the device's own record by keeping its id in a private SharedPreferences file. Add and
 * update turn a MyInfo into ContentValues with fillValuesFromMyInfo and pass them to private
 * resolver helpers; reads query one row by id and map it back with getMyInfo(Cursor). getMyOwnInfo
 * resolves the own record in a fixed order: first the stored own id, then a one-time migration of
 * older keys from the default SharedPreferences, then a freshly created default record. The last
 * two paths insert the record and mark its id as the own id. Type fields travel as enum ordinals,
 * and Other or a negative talkgroup is written as null.
 */
package com.motorola.ptt.myInfo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.myInfo.MyInfo.InfoType;

import java.util.Locale;

public final class MyInfoDAO {

	private static final String TAG = MyInfoDAO.class.getSimpleName();

	/**
	 * Name of the private preferences file that holds only the own record's row id, separate from
	 * the default preferences that migrateMyInfo reads.
	 */
	private static final String NDM_DEVICE_MY_INFO_PREFERENCES = "NDM_DEVICE_MY_INFO_PREFERENCES";

	private static final String SHARED_PREF_DEVICE_MY_INFO_ID = "MY_INFO_ID";

	private static final String MYINFO_KEY_TALKGROUP = "myinfo_talkgroup";

	/**
	 * Keys of the older layout in the default SharedPreferences; migrateMyInfo copies each key
	 * that is present and then removes it.
	 */
	private static final String MYINFO_KEY_NAME = "myinfo_name";
	private static final String MYINFO_KEY_PTT = "myinfo_ptt";
	private static final String MYINFO_KEY_PTT2 = "myinfo_ptt2";
	private static final String MYINFO_KEY_FIRST_PHONE_NUMBER = "myinfo_phone1_number";
	private static final String MYINFO_KEY_FIRST_PHONE_TYPE = "myinfo_phone1_type";
	private static final String MYINFO_KEY_SECOND_PHONE_NUMBER = "myinfo_phone2_number";
	private static final String MYINFO_KEY_SECOND_PHONE_TYPE = "myinfo_phone2_type";
	private static final String MYINFO_KEY_FIRST_EMAIL = "myinfo_email1";
	private static final String MYINFO_KEY_FIRST_EMAIL_TYPE = "myinfo_email1_type";
	private static final String MYINFO_KEY_SECOND_EMAIL = "myinfo_email2";
	private static final String MYINFO_KEY_SECOND_EMAIL_TYPE = "myinfo_email2_type";

	/**
	 * Column order must match MyInfoProjectionIndexesEnum, because getMyInfo(Cursor) reads columns
	 * by that enum's ordinals; for example talkgroup is at index 12, which is the ordinal of
	 * Talkgroup.
	 */
	private static String[] MYINFO_PROJECTION_ALL = { "_id", "mail1",
			"mail1_type", "mail2", "mail2_type", "name",
			"phone1", "phone1_type", "phone2", "phone2_type",
			"ptt1", "ptt2", "talkgroup" };

	/**
	 * Each constant's ordinal is the index of its column in MYINFO_PROJECTION_ALL, so a new column
	 * needs a constant at the same position.
	 */
	private static enum MyInfoProjectionIndexesEnum {
		Id, Mail1, Mail1Type, Mail2, Mail2Type, Name, Phone1, Phone1Type, Phone2, Phone2Type, PTT1, PTT2, Talkgroup
	}

	public MyInfoDAO() {
		super();
	}

	/**
	 * @return ID of the created myInfo.
	 */
	private long addMyInfo(Context context, MyInfo info, boolean isDeviceOwnInfo) {
		// Only a record with id -1 may be inserted. On success the provider's row id is written
		// back into info, and when isDeviceOwnInfo is set it also becomes the stored own id, which
		// deletes the previous own row (see setLocalMyInfoId).
		if (info.getId() != -1) {
			throw new IllegalArgumentException("MyInfo [ID=" + info.getId() + "] must be a new entity");
		}

		ContentValues values = new ContentValues();
		fillValuesFromMyInfo(values, info);
		long id = addMyInfo(context, values);

		// A failed insert returns -1, leaving info's id at -1 and the stored own id untouched.
		if (id > -1) {
			info.setId(id);
			if (isDeviceOwnInfo) {
				setLocalMyInfoId(context, id);
			}
		}

		return id;
	}

	/**
	 * Inserts a record without marking it as the device's own record.
	 */
	public long addMyInfo(Context context, MyInfo info) {
		return addMyInfo(context, info, false);
	}

	/**
	 * @return ID of the created myInfo.
	 */
	public long addMyOwnInfo(Context context, MyInfo ownInfo) {
		// Also saves the new id as the own id, so any earlier own row is deleted from the
		// provider.
		return addMyInfo(context, ownInfo, true);
	}

	public boolean updateMyInfo(Context context, MyInfo info) {
		// An update needs a stored id. Every field is written, so all columns are rewritten, and
		// the result is true only when exactly one row changed.
		if (info.getId() == -1) {
			throw new IllegalStateException("Unable to update MyInfo that was not stored yet.");
		}

		ContentValues values = new ContentValues();
		fillValuesFromMyInfo(values, info);
		return updateMyInfo(context, info.getId(), values);
	}

	public boolean deleteMyInfo(Context context, long id) {
		// The row is deleted first; the own-id mark is cleared only when it points at this id, so
		// deleting any other record keeps the mark.
		boolean ret = deleteMyInfoFromDB(context, id);

		long ownInfoId = getLocalMyInfoId(context);
		if (ownInfoId != -1 && ownInfoId == id) {
			deleteLocalMyInfoId(context);
		}

		return ret;
	}

	public boolean deleteMyOwnInfo(Context context) {
		long ownInfoId = getLocalMyInfoId(context);
		boolean retVal = false;

		// With no own id stored nothing happens and false is returned; otherwise the mark is
		// cleared even when the row delete matched nothing.
		if (ownInfoId != -1) {
			retVal = deleteMyInfoFromDB(context, ownInfoId);
			deleteLocalMyInfoId(context);
		}

		return retVal;
	}

	public void deleteAllMyInfos(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// A null selection deletes every row at the URI, so the own-id mark is removed as well,
		// since its row no longer exists.
		contentResolver.delete(NdmContract.MYINFO_URI, null, null);
		deleteLocalMyInfoId(context);
	}

	public MyInfo getMyInfo(Context context, long myInfoId) {
		MyInfo myInfo = null;
		// Queries the single-row URI for this id and returns null when the query gives no cursor
		// or no row. The cursor is closed in finally even if mapping throws.
		Cursor cursor = getMyInfoCursor(context, myInfoId, MYINFO_PROJECTION_ALL);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					myInfo = getMyInfo(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return myInfo;
	}

	public MyInfo getMyOwnInfo(Context context) {
		MyInfo myOwnInfo = null;
		// -1 means no own id is stored, which sends control to the migration of the older
		// preference keys.
		long id = getLocalMyInfoId(context);

		if (id != -1) {
			myOwnInfo = getMyInfo(context, id);
		} else {
			myOwnInfo = migrateMyInfo(context);
		}

		// Reached when the stored id's row is missing or nothing was migrated. A default record is
		// then created and marked, so later calls find it by id.
		if (myOwnInfo == null) {
			myOwnInfo = getDefaultOwnInfo(context);
		}
		return myOwnInfo;
	}

	private Cursor getMyInfoCursor(Context context, long myInfoId, String[] projections) {
		// Appends the id as a path segment, e.g. id 7 gives MYINFO_URI followed by /7; the
		// selection, its arguments and the sort order are passed as null.
		Builder builder = NdmContract.MYINFO_URI.buildUpon().appendPath(String.valueOf(myInfoId));
		Uri uri = builder.build();

		ContentResolver resolver = context.getContentResolver();
		return resolver.query(uri, projections, null, null, null);
	}

	private MyInfo getDefaultOwnInfo(Context context) {
		MyInfo defaultOwnInfo = new MyInfo();
		// Only ptt1 is set, from the dispatch id; every other field keeps MyInfo's defaults (null
		// strings, Other types, talkgroup -1) before the record is stored and marked as own.
		defaultOwnInfo.setPtt1(MainApp.getInstance().getIpDispatch().getDispatchId());

		addMyOwnInfo(context, defaultOwnInfo);

		return defaultOwnInfo;
	}

	private MyInfo migrateMyInfo(Context context) {
		MyInfo migratedMyInfo = null;

		// Each older key that is present creates the record on first hit, is copied into it, and
		// is queued for removal. Once the removals apply and the record is marked as own, later
		// calls take the stored-id path instead.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final Editor editor = prefs.edit();

		if (prefs.contains(MYINFO_KEY_NAME)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}
			migratedMyInfo.setName(prefs.getString(MYINFO_KEY_NAME, ""));
			editor.remove(MYINFO_KEY_NAME);
		}
		if (prefs.contains(MYINFO_KEY_PTT)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}

			// A stored ptt value that is empty falls back to the dispatch id.
			if (TextUtils.isEmpty(prefs.getString(MYINFO_KEY_PTT, ""))) {
				migratedMyInfo.setPtt1(MainApp.getInstance().ipDispatch.getDispatchId());
			} else {
				migratedMyInfo.setPtt1(prefs.getString(MYINFO_KEY_PTT, ""));
			}

			editor.remove(MYINFO_KEY_PTT);
		}
		if (prefs.contains(MYINFO_KEY_PTT2)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}
			migratedMyInfo.setPtt2(prefs.getString(MYINFO_KEY_PTT2, ""));
			editor.remove(MYINFO_KEY_PTT2);
		}
		if (prefs.contains(MYINFO_KEY_FIRST_PHONE_NUMBER)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}
			migratedMyInfo.setPhone1(prefs.getString(MYINFO_KEY_FIRST_PHONE_NUMBER, ""));
			editor.remove(MYINFO_KEY_FIRST_PHONE_NUMBER);
		}
		if (prefs.contains(MYINFO_KEY_FIRST_PHONE_TYPE)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}
			// getInfoType maps the text, so any value not recognised as a home or work word
			// becomes Mobile.
			InfoType infoType = getInfoType(prefs.getString(MYINFO_KEY_FIRST_PHONE_TYPE, ""));
			migratedMyInfo.setPhone1Type(infoType);
			editor.remove(MYINFO_KEY_FIRST_PHONE_TYPE);
		}
		if (prefs.contains(MYINFO_KEY_SECOND_PHONE_NUMBER)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}
			migratedMyInfo.setPhone2(prefs.getString(MYINFO_KEY_SECOND_PHONE_NUMBER, ""));
			editor.remove(MYINFO_KEY_SECOND_PHONE_NUMBER);
		}
		if (prefs.contains(MYINFO_KEY_SECOND_PHONE_TYPE)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}
			InfoType infoType = getInfoType(prefs.getString(MYINFO_KEY_SECOND_PHONE_TYPE, ""));
			migratedMyInfo.setPhone2Type(infoType);
			editor.remove(MYINFO_KEY_SECOND_PHONE_TYPE);
		}

		if (prefs.contains(MYINFO_KEY_FIRST_EMAIL)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}
			migratedMyInfo.setMail1(prefs.getString(MYINFO_KEY_FIRST_EMAIL, ""));
			editor.remove(MYINFO_KEY_FIRST_EMAIL);
		}
		if (prefs.contains(MYINFO_KEY_FIRST_EMAIL_TYPE)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}
			InfoType infoType = getInfoType(prefs.getString(MYINFO_KEY_FIRST_EMAIL_TYPE, ""));
			migratedMyInfo.setMail1Type(infoType);
			editor.remove(MYINFO_KEY_FIRST_EMAIL_TYPE);
		}
		if (prefs.contains(MYINFO_KEY_SECOND_EMAIL)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}
			migratedMyInfo.setMail2(prefs.getString(MYINFO_KEY_SECOND_EMAIL, ""));
			editor.remove(MYINFO_KEY_SECOND_EMAIL);
		}
		if (prefs.contains(MYINFO_KEY_SECOND_EMAIL_TYPE)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}
			InfoType infoType = getInfoType(prefs.getString(MYINFO_KEY_SECOND_EMAIL_TYPE, ""));
			migratedMyInfo.setMail2Type(infoType);
			editor.remove(MYINFO_KEY_SECOND_EMAIL_TYPE);
		}
		if (prefs.contains(MYINFO_KEY_TALKGROUP)) {
			if (migratedMyInfo == null) {
				migratedMyInfo = new MyInfo();
			}
			migratedMyInfo.setTalkgroup(prefs.getInt(MYINFO_KEY_TALKGROUP, 0));
			editor.remove(MYINFO_KEY_TALKGROUP);
		}

		// apply updates the in-memory preferences at once and writes them to disk in the
		// background, so the removed keys are already gone for any later read.
		editor.apply();

		// Null means none of the older keys existed, letting getMyOwnInfo fall through to the
		// default record.
		if (migratedMyInfo == null) {
			return null;
		}

		// ptt1 is overwritten here with the dispatch id, replacing whatever was copied from
		// MYINFO_KEY_PTT above.
		migratedMyInfo.setPtt1(MainApp.getInstance().getIpDispatch().getDispatchId());
		addMyOwnInfo(context, migratedMyInfo);
		return migratedMyInfo;
	}

	private long addMyInfo(Context context, ContentValues values) {
		// Both checks throw before any provider call; a new row's id must come from the provider,
		// not from the caller.
		if (values == null) {
			OLog.e(TAG, "addMyInfo, Failure: Null instance: values");
			throw new IllegalArgumentException(" Parameter values must not be null.");
		}

		if (values.containsKey("_id")) {
			OLog.e(TAG, "Invalid state: ID already exists into values.");
			throw new IllegalArgumentException("ID must not be included into values for new myInfo.");
		}

		long id = -1;

		ContentResolver resolver = context.getContentResolver();
		// A null result URI leaves id at -1; otherwise ContentUris.parseId takes the row id from
		// the URI's last path segment.
		Uri result = resolver.insert(NdmContract.MYINFO_URI, values);

		if (result != null) {
			id = ContentUris.parseId(result);
			OLog.v(TAG, "addMyInfo, inserting into database with result = " + result);
		}

		return id;
	}

	private boolean updateMyInfo(Context context, long myInfoID, ContentValues values) {
		ContentResolver resolver = context.getContentResolver();
		// Selects by _id on the base URI rather than the per-id URI used for reading; true only
		// when exactly one row matched.
		int count = resolver.update(NdmContract.MYINFO_URI, values, "_id= ?",
				new String[] { String.valueOf(myInfoID) });
		return count == 1;
	}

	/**
	 * Saving the same id again changes nothing. A different id replaces the stored one, and the
	 * row of the previously stored id is then deleted from the provider.
	 */
	private void setLocalMyInfoId(Context context, long myInfoId) {
		SharedPreferences preferences = context.getSharedPreferences(NDM_DEVICE_MY_INFO_PREFERENCES,
				Context.MODE_PRIVATE);

		if (preferences != null) {

			long oldMyInfoId = -1;
			if (preferences != null && preferences.contains(SHARED_PREF_DEVICE_MY_INFO_ID)) {
				oldMyInfoId = preferences.getLong(SHARED_PREF_DEVICE_MY_INFO_ID, -1);
			}

			if (myInfoId != oldMyInfoId) {
				Editor edit = preferences.edit();
				edit.putLong(SHARED_PREF_DEVICE_MY_INFO_ID, myInfoId);
				// apply updates memory and schedules the write; the following commit writes
				// synchronously, before the old row is deleted.
				edit.apply();
				edit.commit();

				// The delete runs after the new id is saved, so the preference already points at
				// the new row when the old one is removed.
				deleteMyInfoFromDB(context, oldMyInfoId);
			}
		}
	}

	private long getLocalMyInfoId(Context context) {
		// Returns -1 when no id is saved, the same value MyInfo uses for an unstored record.
		long myInfoId = -1;
		SharedPreferences preferences = context.getSharedPreferences(NDM_DEVICE_MY_INFO_PREFERENCES,
				Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(SHARED_PREF_DEVICE_MY_INFO_ID)) {
			myInfoId = preferences.getLong(SHARED_PREF_DEVICE_MY_INFO_ID, -1);
		}

		return myInfoId;
	}

	private void deleteLocalMyInfoId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(NDM_DEVICE_MY_INFO_PREFERENCES,
				Context.MODE_PRIVATE);

		if (preferences != null) {

			Editor edit = preferences.edit();
			// Removing the key makes getLocalMyInfoId return -1, which sends the next getMyOwnInfo
			// call to the migration path.
			edit.remove(SHARED_PREF_DEVICE_MY_INFO_ID);
			edit.apply();
			edit.commit();
		}
	}

	private boolean deleteMyInfoFromDB(Context context, long id) {
		ContentResolver resolver = context.getContentResolver();
		// Deletes by _id on the base URI; false when no row or more than one row was removed.
		int count = resolver.delete(NdmContract.MYINFO_URI, "_id = ? ",
				new String[] { String.valueOf(id) });
		return (count == 1);
	}

	/**
	 * Maps the row the caller has already positioned the cursor on, by the column order of
	 * MYINFO_PROJECTION_ALL. A null type column keeps Other; a stored ordinal indexes
	 * InfoType.values(), e.g. 3 gives Work.
	 */
	private static MyInfo getMyInfo(Cursor cursor) {

		MyInfo info = null;

		if (cursor == null) {
			OLog.e(TAG, "convertCursorToMyInfo, Null instance: cursor");
		} else {

			int columnIndexId = MyInfoProjectionIndexesEnum.Id.ordinal();
			int columnIndexMail1 = MyInfoProjectionIndexesEnum.Mail1.ordinal();
			int columnIndexMail1Type = MyInfoProjectionIndexesEnum.Mail1Type.ordinal();
			int columnIndexMail2 = MyInfoProjectionIndexesEnum.Mail2.ordinal();
			int columnIndexMail2Type = MyInfoProjectionIndexesEnum.Mail2Type.ordinal();
			int columnIndexName = MyInfoProjectionIndexesEnum.Name.ordinal();
			int columnIndexPhone1 = MyInfoProjectionIndexesEnum.Phone1.ordinal();
			int columnIndexPhone1Type = MyInfoProjectionIndexesEnum.Phone1Type.ordinal();
			int columnIndexPhone2 = MyInfoProjectionIndexesEnum.Phone2.ordinal();
			int columnIndexPhone2Type = MyInfoProjectionIndexesEnum.Phone2Type.ordinal();
			int columnIndexPTT1 = MyInfoProjectionIndexesEnum.PTT1.ordinal();
			int columnIndexPTT2 = MyInfoProjectionIndexesEnum.PTT2.ordinal();
			int columnIndexTalkgroup = MyInfoProjectionIndexesEnum.Talkgroup.ordinal();

			info = new MyInfo();
			info.setId(cursor.getLong(columnIndexId));
			info.setMail1(cursor.getString(columnIndexMail1));
			if (!cursor.isNull(columnIndexMail1Type)) {
				info.setMail1Type(InfoType.values()[cursor.getInt(columnIndexMail1Type)]);
			}
			info.setMail2(cursor.getString(columnIndexMail2));
			if (!cursor.isNull(columnIndexMail2Type)) {
				info.setMail2Type(InfoType.values()[cursor.getInt(columnIndexMail2Type)]);
			}
			info.setName(cursor.getString(columnIndexName));
			info.setPhone1(cursor.getString(columnIndexPhone1));
			if (!cursor.isNull(columnIndexPhone1Type)) {
				info.setPhone1Type(InfoType.values()[cursor.getInt(columnIndexPhone1Type)]);
			}
			info.setPhone2(cursor.getString(columnIndexPhone2));
			if (!cursor.isNull(columnIndexPhone2Type)) {
				info.setPhone2Type(InfoType.values()[cursor.getInt(columnIndexPhone2Type)]);
			}
			info.setPtt1(cursor.getString(columnIndexPTT1));
			info.setPtt2(cursor.getString(columnIndexPTT2));

			// A null talkgroup leaves -1 in place, matching fillValuesFromMyInfo, which writes
			// negative values as null.
			if (!cursor.isNull(columnIndexTalkgroup)) {
				info.setTalkgroup(cursor.getInt(columnIndexTalkgroup));
			}
		}

		return info;
	}

	/**
	 * Puts every column except _id, so an update overwrites all of them, including strings that
	 * are null; addMyInfo(Context, ContentValues) rejects values that contain _id.
	 */
	private static void fillValuesFromMyInfo(ContentValues values, MyInfo info) {
		values.put("name", info.getName());

		values.put("mail1", info.getMail1());
		// Other is stored as null rather than as ordinal 0, e.g. Home is stored as 2; reading a
		// null back yields Other again.
		if (info.getMail1Type() != InfoType.Other) {
			values.put("mail1_type", info.getMail1Type().ordinal());
		} else {
			values.putNull("mail1_type");
		}

		values.put("mail2", info.getMail2());
		if (info.getMail2Type() != InfoType.Other) {
			values.put("mail2_type", info.getMail2Type().ordinal());
		} else {
			values.putNull("mail2_type");
		}

		values.put("phone1", info.getPhone1());
		if (info.getPhone1Type() != InfoType.Other) {
			values.put("phone1_type", info.getPhone1Type().ordinal());
		} else {
			values.putNull("phone1_type");
		}

		values.put("phone2", info.getPhone2());
		if (info.getPhone2Type() != InfoType.Other) {
			values.put("phone2_type", info.getPhone2Type().ordinal());
		} else {
			values.putNull("phone2_type");
		}

		values.put("ptt1", info.getPtt1());
		values.put("ptt2", info.getPtt2());

		// Any negative talkgroup is stored as null; 0 and above are stored as they are.
		if (info.getTalkgroup() > -1) {
			values.put("talkgroup", info.getTalkgroup());
		} else {
			values.putNull("talkgroup");
		}
	}

	/**
	 * Upper-cases with the default locale before comparing. Home words give Home and work words
	 * give Work; null and any other text give Mobile. Other is never returned.
	 */
	public static InfoType getInfoType(String infoTypeString) {
		InfoType ret = InfoType.Mobile;
		if (infoTypeString == null) {
			return ret;
		}

		if (isHomeType(infoTypeString)) {
			ret = InfoType.Home;
		} else if (isWorkType(infoTypeString)) {
			ret = InfoType.Work;
		}

		return ret;
	}

	private static boolean isMobileType(String infoTypeString) {
		String str = infoTypeString.toUpperCase(Locale.getDefault());

		return (str.equals("MOBILE") || str.equals("CELULAR"));
	}

	private static boolean isHomeType(String infoTypeString) {
		String str = infoTypeString.toUpperCase(Locale.getDefault());

		return (str.equals("HOME") || str.equals("CASA") || str.equals("PRINCIPAL"));
	}

	private static boolean isWorkType(String infoTypeString) {
		String str = infoTypeString.toUpperCase(Locale.getDefault());

		return (str.equals("WORK") || str.equals("TRABALHO") || str.equals("TRABAJO"));
	}

	/**
	 * Mobile, Home and Work each get their own string resource; Other falls to the default
	 * branch's label.
	 */
	public static String getTypeLabel(Context context, InfoType type) {
		String typeLabel;
		switch (type) {
		case Mobile:
			typeLabel = context.getString(R.string.myinfo_phone_mobile);
			break;
		case Home:
			typeLabel = context.getString(R.string.myinfo_phone_home);
			break;
		case Work:
			typeLabel = context.getString(R.string.myinfo_phone_work);
			break;
		default:
			typeLabel = context.getString(R.string.myinfo_phone_first);
		}
		return typeLabel;
	}
}
