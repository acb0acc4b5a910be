/*
 * Builds one contact record and moves it between three forms: the Android contacts provider, the
 * device owner's MyInfo profile, and a compact byte record called an icard. A contact is loaded
 * from a provider URI (or from MyInfo for the owner URI) or parsed from icard bytes, and its
 * entries go into three lists of PtxInfoGetterBase subclasses: phone numbers, PTT numbers and
 * contact methods. Each subclass turns its entry into an icard type code and payload. The lists
 * are then written back out as icard bytes or Base64, as an insert-or-edit Intent, as a direct
 * batch insert into the provider, or as a list of one-entry maps. PersonInfo holds the name, and
 * mPerson must be set before any output method runs.
 */
package com.motorola.ptt.ptx.app;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfo.InfoType;
import com.motorola.ptt.myInfo.MyInfoDAO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * A contact built from a provider query, from MyInfo or from icard bytes; the icard codes ICARD_*
 * and writeVCardName come from VContacts.
 */
public class VNormalContacts extends VContacts{

    public final static String TAG = "VNormalContacts";
    public final static boolean DEBUG = false;

    public static final int TYPE_PTT1 = 1;
    public static final int TYPE_PTT2 = 2;
    public static final int TYPE_WIFI = 3;

    /**
     * Resolver used for every provider query and for the batch insert in addContact; each
     * constructor sets it.
     */
    ContentResolver mResolver;

    /**
     * Name holder; it stays null when the settings constructor is used or the provider query finds
     * no row, and getName, toIcard and the Intent builders all dereference it.
     */
    PersonInfo mPerson;
    /**
     * Phone entries in load order; besides the byte-record path, only PhoneItem objects are added,
     * and the Intent and insert builders cast to PhoneItem without checking.
     */
    ArrayList<PtxInfoGetterBase> mPhoneEntries = new ArrayList<PtxInfoGetterBase>();
    /**
     * Email, IM and postal rows from the provider, or email entries from MyInfo or icard bytes.
     */
    ArrayList<PtxInfoGetterBase> mContactMethodsEntries = new ArrayList<PtxInfoGetterBase>();
    /**
     * PTT numbers; the icard parser and the provider loader keep only entries that pass
     * isValidEntry.
     */
    ArrayList<PtxInfoGetterBase> mPttEntries = new ArrayList<PtxInfoGetterBase>();
    /**
     * Holds the three entry lists, in the order phones, contact methods, PTT, so initPTXContact
     * can clear them all in one loop before reloading.
     */
    ArrayList<ArrayList> mSections = new ArrayList<ArrayList>();

    // update this array when add new projections
    public static final String[] CONTACT_PROJECTION = new String[] {
            Contacts._ID, Contacts.DISPLAY_NAME,
            Contacts.STARRED,
            Contacts.CUSTOM_RINGTONE,
            Contacts.SEND_TO_VOICEMAIL,
    };
    
    /**
     * Indexes into CONTACT_PROJECTION; only the id and display name columns are read by index.
     */
    public static final int CONTACT_ID_COLUMN = 0;
    public static final int CONTACT_NAME_COLUMN = 1;

    public static final String[] PHONES_PROJECTION = new String[] {
             Phone._ID, Phone.NUMBER, Phone.TYPE,
             Phone.LABEL,
             Phone.IS_SUPER_PRIMARY
    };

    /**
     * Indexes into PHONES_PROJECTION; PttItem(Cursor) also reads PHONES_NUMBER_COLUMN from the PTT
     * cursor, so that cursor must put the number at index 1 too.
     */
    public static final int PHONES_ID_COLUMN = 0;
    public static final int PHONES_NUMBER_COLUMN = 1;
    public static final int PHONES_TYPE_COLUMN = 2;
    public static final int PHONES_LABEL_COLUMN = 3;
    public static final int PHONES_ISPRIMARY_COLUMN = 4;

    public static final String[] METHODS_PROJECTION = new String[] {
        ContactsContract.Data._ID,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.Data.DATA1,
        ContactsContract.Data.DATA2,
        ContactsContract.Data.DATA3,
        ContactsContract.Data.IS_SUPER_PRIMARY,
        ContactsContract.Data.DATA5,
    };

    /**
     * Indexes into METHODS_PROJECTION; METHODS_AUX_DATA_COLUMN (6) is DATA5, which for IM rows is
     * the protocol and feeds ContactMethodItem's type.
     */
    public final static int METHODS_ID_COLUMN = 0;
    public final static int METHODS_MIME_COLUMN = 1;
    public final static int METHODS_DATA_COLUMN = 2;
    public final static int METHODS_TYPE_COLUMN = 3;
    public final static int METHODS_LABEL_COLUMN = 4;
    public final static int METHODS_ISPRIMARY_COLUMN = 5;
    public final static int METHODS_AUX_DATA_COLUMN = 6;
    public final static int METHODS_STATUS_COLUMN = 7;

    /**
     * These strings are the literal values of Intents.Insert.PHONE, SECONDARY_PHONE and
     * TERTIARY_PHONE, so at most three numbers fit; index i pairs with sInsertPhoneTypes[i].
     */
    private static String[] sInsertPhones = {"phone", "secondary_phone", "tertiary_phone"};
    private static String[] sInsertPhoneTypes = {"phone_type", "secondary_phone_type", "tertiary_phone_type"};
    /**
     * Extra keys for the first two PTT numbers in getIntentUsingInsertedExtras; index i pairs with
     * sInsertPttTypes[i].
     */
    private static String[] sInsertPttLabels = {"PTT", "PTT2"};
    private static String[] sInsertPttTypes = {"PTT_TYPE", "PTT2_TYPE"};
    /**
     * Types assigned by position, not taken from the item: the first phone is saved as mobile, the
     * second as home, the third as work, and any further phones are dropped by addContact and
     * getIntentUsingArrayListExtra.
     */
    private static int[] sPhoneTypes = {Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK};
    /**
     * Only its length (2) is used, to cap how many PTT numbers addContact and
     * getIntentUsingArrayListExtra write.
     */
    private static String[] sPttTypeLabels = {"PTT1", "PTT2"};

    
    /**
     * Registers the three lists in mSections before initPTXContact, which clears them through that
     * list; the reverse order would leave the clearing loop with nothing to clear.
     */
    public VNormalContacts(ContentResolver resolver, Uri mUri) throws VContactException {
        mResolver = resolver;
        mSections.add(mPhoneEntries);
        mSections.add(mContactMethodsEntries);
        mSections.add(mPttEntries);
        initPTXContact(mUri);
    }  
    
    
    /**
     * Sets up the lists but loads nothing, so mPerson stays null and every list stays empty until
     * a caller fills them.
     */
    public VNormalContacts(ContentResolver resolver, Uri mUri, boolean isSettings) throws VContactException {
        mResolver = resolver;
        mSections.add(mPhoneEntries);
        mSections.add(mContactMethodsEntries);
        mSections.add(mPttEntries);
    }    
    
   /**
     * create the Contact from byte array
     * 
     * @param data  the byte array
     */    
    public VNormalContacts(ContentResolver resolver, byte[] data){

        // Expected layout: a contact type byte, a size byte (both skipped), the name as a length
        // byte followed by two bytes per character, an item count byte, then for each item a type
        // byte, a dial flag byte, a length byte and that many data bytes.
        log("VNormalContacts byte constructor data="+VContactUtil.getHexString(data));      
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // read out the header of data
        // skip the contact type size
        in.read();
        // skip the contact size
        in.read();
        // get the name
        mPerson = new PersonInfo(in);
        mResolver = resolver;
        
        // the number of items
        int itemNumber = in.read(); 
        // create item sepecified by the type
        for (int i = 0; i < itemNumber; i++){
            // ByteArrayInputStream.read returns -1 once the data runs out, which falls to the
            // default branch; a count byte of -1 makes the loop run zero times.
            int itemType = in.read();
            switch(itemType){
            // Codes handled as phone numbers; PhoneItem.getTypeFromIcard maps each to a PhoneItem
            // type and turns unknown codes into OTHER.
            case 0x00:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x09:{
                log("phone item, type "+itemType);
                PhoneItem item = new PhoneItem(itemType, in);
                mPhoneEntries.add(item);
                break;
            }
            // Codes 0x0a and 0x0f (10 and 15) are the two email codes
            // ContactMethodItem.getIcardType writes back.
            case 0x0a:
            case 0x0f: {
                log("email type");
                ContactMethodItem contactItem = new ContactMethodItem(itemType, in);
                mContactMethodsEntries.add(contactItem);
                break;
            }
            // PTT codes 0x01, 0x0e and 0x18 map to PTT1, PTT2 and PTT_WIFI; entries that fail
            // isValidEntry are read past but dropped.
            case 0x01:
            case 0x0e:
            case 0x18: {
                log("ptt type : "+itemType);
                PttItem pttitem = new  PttItem(itemType, in);                
                if(pttitem.isValidEntry()){
                    mPttEntries.add(pttitem);
                }                
                break;
            }
            default:{
                // skip an unknown entry: dial flag, length and data
                in.read();
                // Math.max turns the -1 from an exhausted stream into 0, so the array allocation
                // cannot be given a negative size.
                int numberLen = Math.max(0, in.read());
                byte[] ipArray = new byte[numberLen];
                in.read(ipArray, 0, numberLen);
            }
            }
        }
        // Only produces output when DEBUG is true.
        printContact();
    }
    
    /**
     * Debug output is turned off at compile time by the DEBUG constant, so these calls are no-ops
     * unless it is changed.
     */
    private void log(String s){
        if(DEBUG){
            OLog.d(TAG, s);
        }
    }
    
    /**
     * The insert-or-edit Intent is built from the ContentValues list form;
     * getIntentUsingInsertedExtras is the older per-field extras form.
     */
    @Override
    public Intent getInsertOrEditIntent() {

        return getIntentUsingArrayListExtra();
    }
    
    /**
     * Fills the classic Intents.Insert extras: name, up to three phones with each item's own type,
     * the first two PTT numbers under custom PTT keys, and email fields.
     */
    public Intent getIntentUsingInsertedExtras() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(Contacts.CONTENT_ITEM_TYPE);
        
        Bundle contactData = new Bundle();
        
        String value = mPerson.getData();
        contactData.putString(Intents.Insert.NAME, value);

        // Caps at three because Intents.Insert has only three phone slots; extra phones are
        // dropped.
        int n = Math.min(sInsertPhones.length, mPhoneEntries.size());
        for (int i = 0; i < n; i++) {
            VNormalContacts.PhoneItem phoneItem = (PhoneItem)mPhoneEntries.get(i);
            // A prefix is glued in front of the number as a plain string, e.g. prefix "0" and
            // number "5551234" give "05551234".
            if(phoneItem.getPhonePrefix() != null){
                value = phoneItem.getPhonePrefix() +phoneItem.getData();
                contactData.putString(sInsertPhones[i], value);
            } else{
                value = phoneItem.getData();
                contactData.putString(sInsertPhones[i], value);
            }
            // Passes the PhoneItem type as stored; its 1 to 7 values line up with ContactsContract
            // Phone.TYPE_* constants.
            contactData.putInt(sInsertPhoneTypes[i], phoneItem.getType());
        }
        
        // The PTT type is set both in the bundle and directly on the Intent, under the same key.
        n = Math.min(sInsertPttLabels.length, mPttEntries.size());
        for (int i = 0; i < n; i++) {
        	PtxInfoGetterBase pttItem = mPttEntries.get(i);
            value = pttItem.getData();
            contactData.putString(sInsertPttLabels[i], value);
            contactData.putInt(sInsertPttTypes[i], pttItem.getType());
            intent.putExtra(sInsertPttTypes[i], pttItem.getType());
        }
        
        // There is one EMAIL and one SECONDARY_EMAIL slot, so a later entry with the same code
        // overwrites an earlier one; entries with any other code, IM and postal included, are not
        // sent.
        for (int i = 0; i < mContactMethodsEntries.size(); i++) {
        	PtxInfoGetterBase contactInfoItem = mContactMethodsEntries.get(i);
        	int iCardType = contactInfoItem.getIcardType();
        	if(iCardType==ICARD_EMAIL){
             	 contactData.putString(Intents.Insert.EMAIL, contactInfoItem.getData());
             	 contactData.putInt(Intents.Insert.EMAIL_TYPE, contactInfoItem.getType());
            }
            
            else if(iCardType==ICARD_EMAIL2){
               	 contactData.putString(Intents.Insert.SECONDARY_EMAIL, contactInfoItem.getData());
               	 contactData.putInt(Intents.Insert.SECONDARY_EMAIL_TYPE, contactInfoItem.getType());
            }
        }
       
        intent.putExtras(contactData);

        return intent;
    }

	/**
	 * Inserts a new contact using the name this object holds.
	 */
	@Override
	public Uri addContact(Context context) {
		return addContact(context, null);
	}
	
	/**
	 * Sends one batch: a raw contact row at index 0, then name, phone, PTT and email data rows
	 * that each back-reference index 0 for their RAW_CONTACT_ID. Returns the aggregate contact
	 * URI, or null if the batch fails.
	 */
	private Uri addContact(Context context, String contactName){

	    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

	    //Create a Raw Contact and save its ID..
	    int rawContactInsertIndex = ops.size();
	    // Null account type and name create a raw contact with no sync account; this operation
	    // must stay first, because the data rows and the result lookup both rely on index 0.
	    ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
	        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
	        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
	        .build()); 

	    String name = mPerson.getData();
	    // editContact passes the existing display name here; otherwise the parsed name is used.
	    if(contactName != null){
	    	name = contactName;
	    }
	    
	    //Display name/Contact name
	    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	        .withValueBackReference(
	            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 
	            rawContactInsertIndex)
	        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
	        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
	        .build());  

	    // phone types
	    int numPhoneTypes = Math.min(sPhoneTypes.length, mPhoneEntries.size());
	    // Stores each number without its prefix and with a positional type from sPhoneTypes, not
	    // the item's own type, so the item types are not kept in this path.
	    for (int i = 0; i < numPhoneTypes; i++) {
	        PhoneItem phoneItem = (PhoneItem)mPhoneEntries.get(i);
	        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	        .withValueBackReference(
	        ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
	        .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneItem.getData())
	        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, sPhoneTypes[i])
	        .build());
	    }

	    // PTT types
	    int numPttTypes = Math.min(sPttTypeLabels.length, mPttEntries.size());
	    // PTT numbers become ordinary phone rows; DATA2 is the Phone.TYPE column, so each is saved
	    // as TYPE_OTHER and only the first two are kept.
	    for (int i = 0; i < numPttTypes; i++) {
	    	PtxInfoGetterBase pttItem = mPttEntries.get(i);
	        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	        .withValueBackReference(
	        ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
	        .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
	        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, pttItem.getData())
	        .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
	        .build());
	    }
	    //Email details
	    for (int i = 0;i < mContactMethodsEntries.size();i++){
		  // Every contact-method entry becomes an email row, IM and postal included; only the two
		  // email codes get a TYPE, home for the first and work for the second, and other rows are
		  // written without one.
		  PtxInfoGetterBase contactInfoItem = mContactMethodsEntries.get(i);
		  // KIND_EMAIL
		  int iCardType = contactInfoItem.getIcardType();
		  
	      ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	      builder.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex);
	      builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
	      builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, contactInfoItem.getData());

	      if(iCardType==ICARD_EMAIL){
	        	 builder.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
	        }
	        
	        else if(iCardType==ICARD_EMAIL2){
	          	 builder.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_WORK);	          	 
	            }
	      ops.add(builder.build());
	    }
	    
	    Uri contactUri = null;
	    try {
	      // res[0] holds the result of the raw contact insert, whose URI is turned into the
	      // aggregate contact URI.
	      ContentProviderResult[] res = mResolver.applyBatch(ContactsContract.AUTHORITY, ops);
	      if (res != null && res[0] != null) {
	        contactUri = getContactUriFromRawContactUri(res[0].uri);
	      } else {
    	      OLog.e(TAG, "getIntentUsingRawContactInsert, contact not added");
	      }
	    } catch (RemoteException e) {
	      // On either failure the error is logged and the method returns null.
	      OLog.e(TAG, "addContact, could not add new contact: ", e);
	    } catch (OperationApplicationException e) {
	      OLog.e(TAG, "addContact, could not add new contact: ", e);
	    }
	    return contactUri;
	  }
	  
	  /**
	   * Reads CONTACT_ID from the new raw contact row and appends it to Contacts.CONTENT_URI; the
	   * raw contact's own id is not the contact id, so this second query is needed.
	   */
	  private Uri getContactUriFromRawContactUri(Uri rawContactUri) {
	    // read contactId from column CONTACT_ID from row contacts raw_contacts.
	    Cursor c = mResolver.query(rawContactUri, null, null, null, null);
	    Uri contactUri = null;
	    try {
	      // The moveToFirst result is not checked, so the raw contact row must exist for getString
	      // to return an id.
	      c.moveToFirst();
	      String contactId = c.getString(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
	      contactUri = Uri.withAppendedPath(Contacts.CONTENT_URI, contactId);
		} finally {
			c.close();
		}
	    return contactUri; // "content://com.android.contacts/contacts/X" where X is the contactId
	  }
	  
	/**
	 * Reads the display name of contactId and passes it to addContact, which inserts a new raw
	 * contact carrying that name and this object's entries; no existing row of contactId is
	 * updated.
	 */
	@Override
	public void editContact(Context context, long contactId) {

    	String contactName = null;
		Cursor c = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[] { Contacts.DISPLAY_NAME },
				Contacts._ID + "=?", new String[] { String.valueOf(contactId) },
				null);
		try {
			int indexName = c
					.getColumnIndex(Contacts.DISPLAY_NAME);
			// The moveToFirst result is not checked, so a missing contact id leaves the cursor
			// without a row before getString.
			c.moveToFirst();
			contactName = c.getString(indexName);
			OLog.d(TAG, contactName);
		} finally {
			c.close();
		}
		addContact(context, contactName);
	}

    /**
     * Builds an ACTION_INSERT_OR_EDIT Intent whose Intents.Insert.DATA extra is a list of
     * ContentValues rows; the contacts app fills the editor from those rows and the NAME extra.
     */
    private Intent getIntentUsingArrayListExtra() {

        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        Bundle contactData = new Bundle();
        
        String value = mPerson.getData();
        contactData.putString(Intents.Insert.NAME, value);

        // Same positional typing as addContact: the first phone becomes mobile, the second home,
        // the third work; unlike addContact, a prefix, when present, is written in front of the
        // number.
        int n = Math.min(sPhoneTypes.length, mPhoneEntries.size());
        for (int i = 0; i < n; i++) {
            VNormalContacts.PhoneItem phoneItem = (PhoneItem)mPhoneEntries.get(i);
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            if(phoneItem.getPhonePrefix() != null){
                value = phoneItem.getPhonePrefix() +phoneItem.getData();
                phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, value);
            } else{
                value = phoneItem.getData();
                phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, value);
            }
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, sPhoneTypes[i]);
            data.add(phone);
        }
        
        // The first two PTT numbers are added as phone rows of TYPE_OTHER, as addContact does.
        n = Math.min(sPttTypeLabels.length, mPttEntries.size());
        for (int i = 0; i < n; i++) {
        	PtxInfoGetterBase pttItem = mPttEntries.get(i);
        	ContentValues ptt = new ContentValues();
            ptt.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            ptt.put(ContactsContract.CommonDataKinds.Phone.NUMBER, pttItem.getData());
            ptt.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
            data.add(ptt);
        }

        // One email row per contact-method entry; only the two email codes get a TYPE, so IM and
        // postal entries also show up as untyped email rows.
        for (int i = 0; i < mContactMethodsEntries.size(); i++) {
        	PtxInfoGetterBase contactInfoItem = mContactMethodsEntries.get(i);
        	// KIND_EMAIL
        	int iCardType = contactInfoItem.getIcardType();
            ContentValues email = new ContentValues();
            email.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            email.put(ContactsContract.CommonDataKinds.Email.DATA, contactInfoItem.getData());
            if(iCardType==ICARD_EMAIL){
                email.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                contactInfoItem.getType();
             }
             else if(iCardType==ICARD_EMAIL2){
                 email.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                 contactInfoItem.getType();
             }
            data.add(email);
        }
        
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(Contacts.CONTENT_ITEM_TYPE);
        // Intents.Insert.DATA expects an ArrayList of ContentValues, each carrying its own
        // MIMETYPE.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        
        // The name travels as a separate extra, not as a structured-name row in the data list.
        intent.putExtras(contactData);
        
        return intent;
    }

	/**
	 * Base64 form of toIcard through commons-codec, turned into a String with the platform default
	 * charset.
	 */
	@Override
	public String toIcardStr() {
		byte[] contactBytes = toIcard();
    	return new String(Base64.encodeBase64(contactBytes));
	}

    /**
     * Keeps at most one entry per icard code, then writes the header, the name, a count byte and
     * each entry. Phones come first, then PTT numbers, then contact methods, and a later primary
     * phone or PTT entry takes the place of the earlier one with the same code.
     */
    @Override
    public byte[] toIcard() {

    	HashMap<Integer, Boolean> isIcardProduced = new HashMap<Integer, Boolean>();
    	
    	ArrayList<PtxInfoGetterBase> mEntries = new ArrayList<PtxInfoGetterBase>();
    	
    	// icard types that may be written, none produced yet
    	isIcardProduced.put(0, Boolean.FALSE);
    	// Each code checked below is looked up here and unboxed to boolean, so any code an entry
    	// can return other than -1 needs a key in this map.
    	isIcardProduced.put(1, Boolean.FALSE);
    	isIcardProduced.put(2, Boolean.FALSE);
    	isIcardProduced.put(3, Boolean.FALSE);
    	isIcardProduced.put(4, Boolean.FALSE);
    	isIcardProduced.put(5, Boolean.FALSE);
    	isIcardProduced.put(6, Boolean.FALSE);
    	isIcardProduced.put(7, Boolean.FALSE);
    	isIcardProduced.put(8, Boolean.FALSE);
    	isIcardProduced.put(9, Boolean.FALSE);
    	isIcardProduced.put(10, Boolean.FALSE);
    	isIcardProduced.put(11, Boolean.FALSE);
    	isIcardProduced.put(12, Boolean.FALSE);
    	isIcardProduced.put(13, Boolean.FALSE);
    	isIcardProduced.put(14, Boolean.FALSE);
    	isIcardProduced.put(15, Boolean.FALSE);
    	isIcardProduced.put(16, Boolean.FALSE);
    	isIcardProduced.put(25, Boolean.FALSE);
    	isIcardProduced.put(24, Boolean.FALSE);
    	isIcardProduced.put(26, Boolean.FALSE);
    	
    	isIcardProduced.put(0xFE, Boolean.FALSE);
    	isIcardProduced.put(0xFF, Boolean.FALSE);
    	
    	// Example: mobile A, mobile B marked primary, home C gives [A], then [B] (B replaces A in
    	// place), then [B, C]; a non-primary duplicate is dropped.
    	for (int i = 0; i < mPhoneEntries.size(); i++) {
    		PtxInfoGetterBase ptxInfoGetterBase = mPhoneEntries.get(i);
    		if (!(ptxInfoGetterBase instanceof PhoneItem))
    			continue;
    		PhoneItem phoneItem = (PhoneItem)ptxInfoGetterBase;
    		int iCardType = phoneItem.getIcardType();
    		// Entries whose type has no icard code return -1 and are left out.
    		if(-1 != iCardType){
    			boolean isExisted = isIcardProduced.get(iCardType);
        		//It is not existed, add it, and set true
        		if(isExisted == false){
        			mEntries.add(phoneItem);
        			isIcardProduced.put(iCardType, Boolean.TRUE);
        		}else if(isExisted == true && phoneItem.isPrimary){
        			//It is primary, replace it with the entry in the list
        			for (int k = 0; k < mEntries.size(); k++){
        				// Replaces the kept entry in place, so its position in the output stays
        				// fixed.
        				if(mEntries.get(k).getIcardType() ==  iCardType){
        					mEntries.set(k, phoneItem);
        					break;
        				}	
        			}
        		}
    		}
    	}

    	// Same dedupe rule for PTT numbers: PTT1, PTT2 and Wi-Fi codes are separate keys, and a
    	// primary entry replaces the earlier one; MyInfo PTT entries are always primary.
    	for (int i = 0; i < mPttEntries.size(); i++) {
    		PtxInfoGetterBase ptxInfoGetterBase = mPttEntries.get(i);
    		if (!(ptxInfoGetterBase instanceof PttItem))
    			continue;
    		PttItem pttItem = (PttItem)ptxInfoGetterBase;
    		int iCardType = pttItem.getIcardType();
    		if(-1 != iCardType){
    			boolean isExisted = isIcardProduced.get(iCardType);
        		//It is not existed, add it, and set true
        		if(isExisted == false){
        			mEntries.add(pttItem);
        			isIcardProduced.put(iCardType, Boolean.TRUE);
        		}else if(isExisted == true && pttItem.isPrimary){
        			//It is primary, replace it with the entry in the list
        			for (int k = 0; k < mEntries.size(); k++){
        				if(mEntries.get(k).getIcardType() ==  iCardType){
        					mEntries.set(k, pttItem);
        					break;
        				}	
        			}
        		}
    		}
    	}

    	// Contact methods have no primary replacement: the first entry for each email code wins,
    	// and IM or postal entries (code -1) are never written.
    	for (int i = 0; i < mContactMethodsEntries.size(); i++) {
    		PtxInfoGetterBase contactInfoItem = mContactMethodsEntries.get(i);
    		// KIND_EMAIL
     		  int iCardType = contactInfoItem.getIcardType();
			if(-1 != iCardType){
				boolean isExisted = isIcardProduced.get(iCardType);
	    		//It is not existed, add it, and set true
	    		if(isExisted == false){
	    			mEntries.add(contactInfoItem);
	    			isIcardProduced.put(iCardType, Boolean.TRUE);
	    		}
			}
    	}
    	
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	// Write the type
    	out.write(ICARD_VCARD);
    	// Written as 0; the byte constructor reads this position as a size but ignores it.
    	out.write(0);

        String name = mPerson.getData();
        // The name layout comes from VContacts.writeVCardName; the byte constructor parses it as a
        // length byte followed by two bytes per character.
        VContacts.writeVCardName(out, name);

    	// Counted after deduplication, so the count matches the entries that writeToIcard will
    	// actually write.
    	int entrySize = 0;
    	for (int i = 0; i < mEntries.size(); i++) {
    		if (mEntries.get(i).isValidEntry()) {
    			entrySize++;
    		}
    	}
    	// The count is written as a single byte, so more than 255 entries would wrap. Entries that
    	// fail isValidEntry are not counted, since writeToIcard writes nothing for them.
    	out.write(entrySize);

    	// Invalid entries stay in mEntries but writeToIcard writes nothing for them, which keeps
    	// the stream in step with the count.
    	for (int i = 0; i < mEntries.size(); i++) {
    		PtxInfoGetterBase item = mEntries.get(i);
    		item.writeToIcard(out);
    	}
    	byte[] icardArray = out.toByteArray();
    	
        printContact();
        return icardArray;
    }

    /**
     * Returns one single-entry map per entry, keyed by the Integer icard code with the data string
     * as value; entries are not deduplicated here, and entries with code -1 still appear.
     */
    @Override
    public ArrayList<Map> toArrayList() {

        ArrayList<Map> list = new ArrayList<Map>();
        PtxInfoGetterBase phoneItem;
        PtxInfoGetterBase pttItem;
        PtxInfoGetterBase contactInfoItem;

        log("create array from NormalContacts");

        Map mapItem;
        int i;
        for (i = 0; i < mPhoneEntries.size(); i++) {

            phoneItem = mPhoneEntries.get(i);
            mapItem = new HashMap();
            mapItem.put(phoneItem.getIcardType(), phoneItem.getData());
            log("icard type " + phoneItem.getIcardType() + " data "
                    + phoneItem.getData());
            list.add(mapItem);
        }

        for (i = 0; i < mPttEntries.size(); i++) {
            pttItem = mPttEntries.get(i);
            mapItem = new HashMap();
            mapItem.put(pttItem.getIcardType(), pttItem.getData());
            list.add(mapItem);
        }

        for (i = 0; i < mContactMethodsEntries.size(); i++) {
            contactInfoItem = mContactMethodsEntries.get(i);
            mapItem = new HashMap();
            mapItem.put(contactInfoItem.getIcardType(), contactInfoItem
                    .getData());
            list.add(mapItem);
        }

        return list;
    }

    /**
     * Dumps the name and the three lists through log, so it prints nothing while DEBUG is false.
     */
    @Override
    public void printContact() {
        log("mPersionInfo:");
        log(mPerson.getData());

        log("mPhoneEntries:" + mPhoneEntries.size());
        int i = 0;
        while (i < mPhoneEntries.size()) {
            PtxInfoGetterBase item = mPhoneEntries
                    .get(i);
            log("mPhoneEntries element " + i
                    + " type:" + item.getType()
                    + " number:" + item.getData());
            i++;
        }

        log("mPttEntries:" + mPttEntries.size());
        i = 0;
        while (i < mPttEntries.size()) {
            PtxInfoGetterBase item = mPttEntries.get(i);
            log("mPttEntries element " + i
                    + " type:" + item.getType() + " number:"
                    + item.getData());
            i++;
        }

        log("mContactMethodsEntries:"
                + mContactMethodsEntries.size());
        i = 0;
        while (i < mContactMethodsEntries.size()) {
            PtxInfoGetterBase item = mContactMethodsEntries
                    .get(i);
            log("mContactMethodsEntries element " + i
                    + " type:" + item.getType() + " data:"
                    + item.getData());
            i++;
        }
    }

    /**
     * Fills the contact from the owner's MyInfo in a fixed order (PTT1, PTT2, phone 1, phone 2,
     * email 1, email 2). Each field is added only if its preference is on and the value is
     * non-empty.
     */
    private void loadMyInfo() {
        OLog.w(TAG,"Load myinfo");
        MyInfoDAO dao = new MyInfoDAO();
        MyInfo info = dao.getMyOwnInfo(MainApp.getInstance().getApplicationContext());

        mPerson = new PersonInfo(info.getName());
        
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());
        // A missing preference counts as enabled, so a fresh install shares every non-empty field.
        if(prefs.getBoolean("myinfo_privatecall_enable", true)) {
            if(!TextUtils.isEmpty(info.getPtt1())) {
                PttItem ptt = new PttItem(PttItem.PTT1, info.getPtt1());
                log("ptt1 : "+ptt);
                mPttEntries.add(ptt);
            }
        }
        
        if(prefs.getBoolean("myinfo_privatecall2_enable", true)) {
            if(!TextUtils.isEmpty(info.getPtt2())) {
                PttItem ptt = new PttItem(PttItem.PTT2, info.getPtt2());
                log("ptt2 : "+ptt);
                mPttEntries.add(ptt);            
            }
        }
        
        if(prefs.getBoolean("myinfo_firstphone_enable", true)) {
            if(!TextUtils.isEmpty(info.getPhone1())) {
                PhoneItem phone = new PhoneItem(info.getPhone1(), info.getPhone1Type());
                log("phone1 : "+phone);
                mPhoneEntries.add(phone);
            }
        }
        
        if(prefs.getBoolean("myinfo_secondphone_enable", true)) {
            if(!TextUtils.isEmpty(info.getPhone2())) {
                PhoneItem phone = new PhoneItem(info.getPhone2(), info.getPhone2Type());
                log("phone2 : "+phone);
                mPhoneEntries.add(phone);
            }
        }
        
        if(prefs.getBoolean("myinfo_firstemail_enable", true)) {
            if(!TextUtils.isEmpty(info.getMail1())) {
                log("email1 : "+info.getMail1());
                // Both emails are built with KIND_EMAIL and a type from getTypeFromInfoType, so a
                // Work mail type gives code 15 and any other gives code 10.
                mContactMethodsEntries.add(new ContactMethodItem(ContactMethodItem.KIND_EMAIL, info.getMail1Type(), info.getMail1()));
            }
        }
        
        if(prefs.getBoolean("myinfo_secondemail_enable", true)) {
            if(!TextUtils.isEmpty(info.getMail2())) {
                log("email2 : "+info.getMail2());
                mContactMethodsEntries.add(new ContactMethodItem(ContactMethodItem.KIND_EMAIL, info.getMail2Type(), info.getMail2()));
            }
        }
        
    }

    /**
     * Loads the contact behind mUri: the name from the contact row, then phones, PTT numbers and
     * contact methods from its data rows. If the contact row is missing, only an error is logged
     * and nothing is loaded.
     */
    protected void initPTXContact(Uri mUri) throws VContactException {
        // the owner's own profile is read from MyInfo instead of the contacts provider
        if (mUri.toString().equals("content://com.android.contacts/me/owner_data")) {
            loadMyInfo();
        } else {
            Cursor personCursor = mResolver.query(mUri, CONTACT_PROJECTION, null, null, null);
            if (personCursor == null) {
                OLog.e(TAG, "invalid contact uri: " + mUri);
            } else if (!personCursor.moveToFirst()) {
                OLog.e(TAG, "invalid contact uri: " + mUri);
                personCursor.close();
            } else {
                // The id is read before the cursor is handed to PersonInfo and closed, because the
                // data queries below need it.
                long id = personCursor.getLong(CONTACT_ID_COLUMN);
                int numSections = mSections.size();
                for (int i = 0; i < numSections; i++) {
                    // Clears every list so that reloading does not duplicate entries.
                    mSections.get(i).clear();
                }
                mPerson = new PersonInfo(personCursor);
                personCursor.close();

                // phones
                Uri phonesUri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts/contacts/"),
                        id + "/data");
                Uri.Builder phonesBuilder = phonesUri.buildUpon();
                phonesUri = phonesBuilder.build();
                String[] args = { Phone.CONTENT_ITEM_TYPE };
                // Reads only phone rows of this contact's data, with the columns PhoneItem(Uri,
                // Cursor) expects by index.
                Cursor phonesCursor = mResolver.query(phonesUri, PHONES_PROJECTION, "mimetype =?", args, null);
                if (phonesCursor != null) {
                    while (phonesCursor.moveToNext()) {
                        PhoneItem item = new PhoneItem(phonesUri, phonesCursor);
                        // Rows whose number is null or empty are skipped.
                        if (item.isValidEntry()) {
                            mPhoneEntries.add(item);
                        }
                    }
                    phonesCursor.close();
                }

                // ptt numbers
                Cursor pttCursor = ContactUtils.getPTTByContactId(mResolver, id);
                // PTT rows come from ContactUtils, not from the phone query above, and each
                // becomes PTT1 with the validity filter applied.
                if (pttCursor != null) {
                    while (pttCursor.moveToNext()) {
                        PttItem item = new PttItem(pttCursor);
                        if (item.isValidEntry()) {
                            mPttEntries.add(item);
                        }
                    }
                    pttCursor.close();
                }

                // emails, ims and postal addresses
                Uri methodsUri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts/contacts/"),
                        id + "/data").buildUpon().build();
                // One query fetches email, IM and postal rows together; ContactMethodItem sorts
                // them by MIME type.
                String where = "mimetype =? OR mimetype =? OR mimetype =?";
                String[] queryArgs = { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
                Cursor methodsCursor = mResolver.query(methodsUri, METHODS_PROJECTION, where, queryArgs, null);
                if (methodsCursor != null) {
                    while (methodsCursor.moveToNext()) {
                        // No validity filter here; toIcard later drops IM and postal entries
                        // through their -1 code.
                        mContactMethodsEntries.add(new ContactMethodItem(methodsUri, methodsCursor));
                    }
                    methodsCursor.close();
                }
            }
        }
    }

    /**
     * Dereferences mPerson, so it needs a loaded or parsed contact.
     */
    @Override
    public String getName() {
        return mPerson.getData();
    }

    /**
     * True when every PTT number passes isValidEntry, including when there are none; other entry
     * kinds are not checked, and each entry is cast to PttItem.
     */
    @Override
    public boolean isValid() {
        boolean ret = true;
        for (int i = 0; i < mPttEntries.size(); i++) {
            PttItem pttItem = (PttItem)mPttEntries.get(i);
            if (!pttItem.isValidEntry()) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Shared shape of every entry: data string, icard code, icard payload and validity. The
     * defaults (null, 0, true) give an entry that writes code 0 and a flag byte but no length or
     * payload.
     */
    class PtxInfoGetterBase {
        public String getData() {
            return null;
        }

        public byte[] getIcardData() {
            return null;
        }

        
        public int getType() {
            return 0;
        }

        public int getIcardType() {
            return 0;
        }

        /**
         * Defaults to valid; only PttItem and PhoneItem check their data.
         */
        public boolean isValidEntry() {
            return true;
        }
        
        public int getSecondIcardType() {
            return 0;
        }
        
        /**
         * Writes one entry as a code byte, a dial flag byte, a length byte and the payload.
         * Example: PhoneItem "+15551234" of a given code writes that code, then 1, then 8, then
         * the bytes "15551234".
         */
        public void writeToIcard(ByteArrayOutputStream out) {
        	if(isValidEntry()){	
	            int type = getIcardType();
	            out.write(type);
	            
	            // The dialing code flag
	            String data = getData();
	        	// The flag records a leading "+" that getIcardData removes for phones; the phone
	        	// and PTT readers put it back when they see 1.
	        	if(data != null && data.startsWith("+")) {
	        		out.write(1);
	        	}else {
	        		out.write(0);
	        	}
	
	            byte[] array = getIcardData();
	            // A null payload writes no length byte, so a reader expecting one would go out of
	            // step; every subclass used in toIcard returns a non-null array.
	            if(array != null){
	                try{
	                    // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so lengths
	                    // above 255 wrap; PhoneItem caps its payload at 64 characters.
	                    out.write(array.length);
	                    out.write(array);
	                }catch(Exception e){
	                    e.printStackTrace();
	                }
	            }
        	}
        }
        
    }
    
    /**
     * Holds only the contact name; the other fields are never filled in the shown code.
     */
    class PersonInfo extends PtxInfoGetterBase {

        String name = null;
        boolean isSendTovoiceMail = false;
        String note = null;
        String ringTone = null;
        
        /**
         * Reads the display name at CONTACT_NAME_COLUMN; a null name becomes "" so getData never
         * returns null from this path.
         */
        public PersonInfo(Cursor personCursor) {

            name = personCursor.getString(
                    VNormalContacts.CONTACT_NAME_COLUMN);
            if (name == null) {
                name = "";
            }
        }

        /**
         * Reads a length byte counting characters, then twice that many bytes, decoded by
         * VContactUtil.getStringFromUnicode. A missing length gives an empty array.
         */
        public PersonInfo(ByteArrayInputStream in) {
            int len = Math.max(0, in.read());
            byte[] array = new byte[len *2];
            try{
                // ByteArrayInputStream inherits read(byte[]) from InputStream, which declares
                // IOException, hence the catch.
                in.read(array);    
            }catch(IOException e){
                e.printStackTrace();
            }
            name = VContactUtil.getStringFromUnicode(array);            
        }

        /**
         * Used by loadMyInfo; a null name becomes "".
         */
        public PersonInfo(String _name) {
            this.name = _name;
            if (this.name == null) {
                this.name = "";
            }
        }

        @Override
        public String getData() {
            return name;
        }
        
        @Override
        public byte[] getIcardData() {
            // Encoded by VContactUtil.getUnicodeArray, the counterpart of the decoder used in the
            // byte constructor.
            return VContactUtil.getUnicodeArray(name);
        }
        
        @Override
        public int getType() {
            return 0;
        }
    }
    
    /**
     * One PTT number with its kind (PTT1, PTT2 or Wi-Fi) and a primary flag that toIcard uses to
     * pick one entry per icard code.
     */
    class PttItem extends PtxInfoGetterBase {
    	
	    private String number;
	    private int type;
	    public boolean isPrimary = false;
	    private String ipAddress = null;
	    
	    public final static int PTT1 = 1;
	    public final static int PTT2 = 2;
	    public final static int PTT_WIFI = 3;
	    
	    /**
	     * Every row from the PTT cursor is treated as PTT1, so toIcard keeps at most one of them,
	     * the last primary one or else the first.
	     */
	    public PttItem(Cursor c) {
	        type = PTT1;
	        number = c.getString(PHONES_NUMBER_COLUMN);
	        if (number == null) {
	            number = "";
	        }
	        // the ptt cursor carries the primary flag in column 2
	        isPrimary = c.getLong(ContactUtils.PTT_IS_SUPER_PRIMARY_COLUMN) != 0;
	   }

	    /**
	     * Reads a dial flag, a length byte and the encoded id; the id is decoded by
	     * VContactUtil.decodeUfmiId, then the "+" is restored and the number normalised by
	     * DispatchNumberUtils.
	     */
	    public PttItem(int _type, ByteArrayInputStream in) {
	        type = getTypeFromIcard(_type);
	           
	        int dialFlag = in.read();
	        int numberLen = Math.max(0, in.read());
	        byte[] numberArr = new byte[numberLen];
	        in.read(numberArr, 0, numberLen);
	        number = VContactUtil.decodeUfmiId(numberArr);
	        
	        // The dialing code
	        if(dialFlag == 1) {
	            // Puts back the "+" that writeToIcard recorded as flag 1.
	            number = "+" + number;
	        }
	        
	        // normalize the number to the dispatch number format
	        number = DispatchNumberUtils.amendNumberToDispatchNumber(number);

	    }

	    /**
	     * Used by loadMyInfo; marked primary so a MyInfo entry replaces an earlier entry of the
	     * same code in toIcard.
	     */
	    public PttItem(int _type, String _ptt1) {
	        type = _type;
	        number = _ptt1;
	        if (number == null) {
	            number = "";
	        }
	        isPrimary = true;
	   }

	    /**
	     * Maps PTT1 to 0x01, PTT2 to 0x0e and Wi-Fi to 0x18; any other type, such as the -1 from
	     * an unknown icard code, gives -1 and is left out of toIcard.
	     */
	    @Override
	    public int getIcardType() {
	        int ret = -1;
	        switch (type) {
	        case PTT1: {
	            ret = 0x01;
	            break;
	        }
	        case PTT2: {
	            ret = 0x0e;
	            break;
	        }
	        case PTT_WIFI: {
	            ret = 0x18;
	            break;
	        }
	        }
	        return ret;
	    }

	    /**
	     * Inverse of getIcardType; unknown codes give -1.
	     */
	    public int getTypeFromIcard(int _type){
	        int ret = -1;
	        switch (_type) {
	        case 0x01: {
	            ret = PTT1;
	            break;
	        }
	        case 0x0e: {
	            ret = PTT2;
	            break;
	        }
	        case 0x18: {
	            ret = PTT_WIFI;
	            break;
	        }
	        }
	        return ret;
	    }
	    
	    /**
	     * Validity is decided by DispatchNumberUtils.isValidUFMI with its flag set to true, and
	     * this filter is applied when entries are loaded or parsed.
	     */
	    @Override
	    public boolean isValidEntry() {
	        return DispatchNumberUtils.isValidUFMI(number, true);
	    }

	    @Override
	    public String getData() {
	        return number;
	    }

	    /**
	     * Converted by DispatchNumberUtils.convertToEncodeableUFMI, then encoded by
	     * VContactUtil.encodeUfmiId; the byte constructor reverses this with decodeUfmiId.
	     */
	    @Override
	    public byte[] getIcardData() {
	        return VContactUtil.encodeUfmiId(DispatchNumberUtils.convertToEncodeableUFMI(number));
	    }
	    
	    @Override
	    public int getType() {
	        return type;
	    }
	}
    
    /**
     * One phone number with a type that uses the values of ContactsContract Phone.TYPE_* (1 home,
     * 2 mobile, 3 work, 4 work fax, 5 home fax, 6 pager, 7 other), so provider types can be stored
     * unchanged.
     */
    class PhoneItem extends PtxInfoGetterBase {

	    /**
	     * Maximum payload length in characters after the leading "+" is removed; it keeps the
	     * single length byte below 256 for ASCII digits.
	     */
	    public final static int PHONE_NUMBER_MAX_LENGTH = 64;
        public final static int HOME = 1;
        public final static int MOBILE = 2;
        public final static int WORK = 3;

        public final static int WORK_FAX = 4;
        public final static int HOME_FAX = 5;
        public final static int PAPER = 6;
        public final static int OTHER = 7;  

        private long id;
        private String number;
        private int type;
        private String label;
        /**
         * Cache for getIcardType; -1 means not yet computed, or no code for this type.
         */
        private int icardType = -1;
        public boolean isPrimary;
        private byte[] mbcdNumber;
        private String mPrefix = null;

        /**
         * Keeps the provider's type as is and strips separators such as spaces, dashes and
         * brackets from the number, so "(555) 123-4567" becomes "5551234567".
         */
        public PhoneItem(Uri pUri, Cursor c) {
            type = c.getInt(PHONES_TYPE_COLUMN);
            label = c.getString(PHONES_LABEL_COLUMN);
            number = c.getString(PHONES_NUMBER_COLUMN);
            if (number == null) {
                number = "";
            }
            number = PhoneNumberUtils.stripSeparators(number);
            
            id = c.getLong(PHONES_ID_COLUMN);
	        isPrimary = c.getLong(PHONES_ISPRIMARY_COLUMN) != 0;
        }


        /**
         * The type is taken as given, without mapping.
         */
        public PhoneItem(String _number, int _type) {
            type = _type;
            number = _number;
            if (number == null) {
                number = "";
            }
            number = PhoneNumberUtils.stripSeparators(number);
        }

        /**
         * Maps a MyInfo type to a PhoneItem type through getTypeFromInfoType after stripping
         * separators.
         */
        public PhoneItem(String _number, InfoType infoType) {
            number = _number;
            if (number == null) {
                number = "";
            }
            number = PhoneNumberUtils.stripSeparators(number);
            type = getTypeFromInfoType(infoType);
        }

      
	    /**
	     * Reads a dial flag, a length byte and the digits as text; the icard code is turned into a
	     * PhoneItem type, with unknown codes becoming OTHER.
	     */
	    public PhoneItem(int _type, ByteArrayInputStream in) {
	        type = getTypeFromIcard(_type);
	           
	        int dialFlag = in.read();
	        int numberLen = Math.max(0, in.read());
	        byte[] numberArr = new byte[numberLen];
	        in.read(numberArr, 0, numberLen);
	        // Decoded with the platform default charset, the same one getIcardData uses through
	        // getBytes.
	        number = new String(numberArr);
	        
	        // The dialing code
	        if(dialFlag == 1) {
	            number = "+" + number;
	        }
	        
	    }

	    /**
	     * @return is valid
	     */
	    @Override
	    public boolean isValidEntry() {
	        // Only an empty number is rejected; the digits are not checked.
	        return number != null && number.length() > 0;
	    }
	    
        /**
         * This tests the cached icardType field, so getIcardType must have run first; before that
         * the field is -1 and no prefix is stored.
         */
        public void addPrefix(String prefix) {
            // only mobile (4) and other (9) icard entries take a prefix
            if(icardType == ICARD_MOBILE 
                    || icardType == ICARD_OTHER){
                mPrefix = prefix;
            }
        }
        
        public String getPhonePrefix() {
            return mPrefix;
        }

        @Override
        public int getIcardType() {
            int ret = -1;
            // Computed once and cached; a type with no case leaves ret at -1, which is stored, so
            // such types get no code and toIcard leaves them out.
            if(icardType == -1){
                switch (type) {
                case HOME: {
                    ret = ICARD_HOME;
                    break;
                }
                case HOME_FAX: {
                    // Home fax maps to code 0; getTypeFromIcard maps 0 back to HOME_FAX, so this
                    // type survives a round trip.
                    ret = 0;
                    break;
                }
                case MOBILE: {
                    ret = ICARD_MOBILE;
                    break;
                }
                case OTHER: {
                    ret = ICARD_OTHER;
                    break;
                }
                case PAPER: {
                    ret = ICARD_PAGER;
                    break;
                }
                case WORK: {
                    ret = ICARD_WORK;
                    break;
                }
                case WORK_FAX: {
                    ret = ICARD_FAX;
                    break;
                }
                }
                icardType = ret;
            }
            return icardType;
        }

	    /**
	     * Inverse of getIcardType for the listed codes; any other code becomes OTHER.
	     */
	    public int getTypeFromIcard(int _type){
	        int ret = OTHER;
	        switch (_type) {
	        case 0: {
	            ret = HOME_FAX;
	            break;
	        }
	        case ICARD_HOME: {
	            ret = HOME;
	            break;
	        }
	        case ICARD_WORK: {
	            ret = WORK;
	            break;
	        }
	        case ICARD_MOBILE: {
	            ret = MOBILE;
	            break;
	        }
	        case ICARD_FAX: {
	            ret = WORK_FAX;
	            break;
	        }
	        case ICARD_PAGER: {
	            ret = PAPER;
	            break;
	        }
	        case ICARD_OTHER: {
	            ret = OTHER;
	            break;
	        }
	        }
	        return ret;
	    }
	    
	    /**
	     * Home, Mobile and Work map to matching types; every other MyInfo type becomes OTHER.
	     */
	    public int getTypeFromInfoType(InfoType infoType){
	        int ret = OTHER;
	        switch (infoType) {
	        case Home: {
	            ret = HOME;
	            break;
	        }
	        case Mobile: {
	            ret = MOBILE;
	            break;
	        }
	        case Work: {
	            ret = WORK;
	            break;
	        }
	        }
	        return ret;
	    }

        @Override
        public String getData() {
            return number;
        }

        /**
         * Example: "+15551234" gives the 8 bytes "15551234"; the "+" is kept as the dial flag
         * byte, and numbers longer than 64 characters are cut to their first 64.
         */
        @Override
        public byte[] getIcardData() {
            // remove the "+" before the number
            String num_buf;
            if(number.startsWith("+")){
                num_buf = number.substring(1);
            }else{
                num_buf = number;
            }
            if(num_buf.length() > PHONE_NUMBER_MAX_LENGTH){
                num_buf = num_buf.substring(0, PHONE_NUMBER_MAX_LENGTH);
            }
            return num_buf.getBytes();
        }


        @Override
        public int getType() {
            return type;
        }
    }
    
    /**
     * An email, IM or postal entry; only email entries have icard codes, home (10) or work (15).
     */
    class ContactMethodItem extends PtxInfoGetterBase {

        public final static int KIND_EMAIL = 1;
        public final static int KIND_POSTAL = 2;
        public final static int KIND_IM = 3;

        public final static int TYPE_HOMEEMIAL = 1;
        public final static int TYPE_WORKEMIAL = 2;
        public final static int TYPE_POSTAL = 2;
        public final static int TYPE_IM = 3;

        long id;
        int kind;
        String data;
        int type;
        String label;
        String auxData;
        boolean isPrimary;
        Uri uri;
        
        /**
         * MyInfo path: the type comes from the MyInfo type through getTypeFromInfoType.
         */
        public ContactMethodItem(int _kind, MyInfo.InfoType _type, String _data ) {
            kind = _kind;
            type = getTypeFromInfoType(_type);
            data = _data;
        }
        
        /**
         * Kind and type are taken as given, without mapping.
         */
        public ContactMethodItem(int _kind, int _type, String _data ) {
            kind = _kind;
            type = _type;
            data = _data;
        }

	    /**
	     * Work gives TYPE_WORKEMIAL; every other MyInfo type gives TYPE_HOMEEMIAL.
	     */
	    public int getTypeFromInfoType(InfoType infoType){
	        int ret = TYPE_HOMEEMIAL;
	        switch (infoType) {
	        case Work: {
	            ret = TYPE_WORKEMIAL;
	            break;
	        }
	        }
	        return ret;
	    }
	    
        /**
         * Sorts the row by MIME type into email, IM or postal and reads the data, label, type and
         * primary flag by METHODS_* index, keeping a per-row URI built from the contacts data URI.
         */
        public ContactMethodItem(Uri pUri, Cursor c) {
            String mimetype = c.getString(METHODS_MIME_COLUMN);
            if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                kind = KIND_EMAIL;
            }
            else if (mimetype.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                kind = KIND_IM;
            }
            else if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                kind = KIND_POSTAL;
            }
            label = c.getString(METHODS_LABEL_COLUMN);
            data = c.getString(METHODS_DATA_COLUMN);

            // DATA5 is read only for postal and IM rows.
            if (kind == KIND_POSTAL || kind == KIND_IM) {
                auxData = c.getString(METHODS_AUX_DATA_COLUMN);
            }

            type = c.getInt(METHODS_TYPE_COLUMN);
            // For IM rows, type is replaced by the protocol number in DATA5; a null or non-numeric
            // value makes parseInt throw and gives 0.
            if (kind == KIND_IM) {
                try {
                    type = Integer.parseInt(auxData);
	            } catch(Exception e) {
	                type = 0;
	            }
            }

            id = c.getLong(METHODS_ID_COLUMN);
            isPrimary = c.getLong(METHODS_ISPRIMARY_COLUMN) != 0;
            // Appends the row id to the contact's data URI, giving a URI for this one row.
            uri = ContentUris.withAppendedId(pUri, id);
        }

        /**
         * Reads a dial flag, a length byte and text bytes; the icard code sets kind and type
         * through setTypeFromIcard, and bytes after the first zero byte are ignored.
         */
        public ContactMethodItem(int _type, ByteArrayInputStream in) {
            
            setTypeFromIcard(_type);
            int dialFlag = in.read();
            int numberLen = Math.max(0, in.read());
            byte[] numberArr = new byte[numberLen];
            in.read(numberArr, 0, numberLen);
            // the data ends at the first zero byte
            int count_null = 0;
            for (count_null = 0; count_null < numberArr.length
                    && numberArr[count_null] != 0; count_null++) {
                ;
            }

            // use the count to create the new array
            data = new String(numberArr, 0, count_null);

            // The dialing code
            if(dialFlag == 1) {
                // A flag of 1 removes the first character of the decoded text.
                data = data.substring(1);
            }

        }
     // determine the kind and type according to the data
        public void setTypeFromIcard(int _data){
            
             
            // Any code other than the two email codes leaves kind and type at 0, so getIcardType
            // returns -1 for that entry.
            switch(_data){
            case ICARD_EMAIL:{
                kind = KIND_EMAIL;
                type = TYPE_HOMEEMIAL;
                break;
            }
            case ICARD_EMAIL2:{
                kind = KIND_EMAIL;
                type = TYPE_WORKEMIAL;
                break;
            }                
            }
            
        }
        
        /**
         * Only email entries get a code: home gives 10 and work gives 15, which the byte
         * constructor reads back as 0x0a and 0x0f; IM, postal and untyped entries give -1.
         */
        @Override
        public int getIcardType() {
            int ret = -1;
            if(kind == KIND_EMAIL){
                if(type == TYPE_HOMEEMIAL){
                    ret = 10;
                }else if(type == TYPE_WORKEMIAL){
                    ret = 15;
                }
            }
            
            return ret;
        }

        @Override
        public String getData() {
            return data;
        }

        /**
         * The payload is the text bytes in the default charset with no length cap, so text longer
         * than 255 bytes wraps the single length byte in writeToIcard.
         */
        @Override
        public byte[] getIcardData() {
            byte[] src_array = data.getBytes();
            byte[] des_array = new byte[src_array.length];
            System.arraycopy(src_array, 0, des_array, 0, src_array.length);
            return des_array;
        }

        @Override
        public int getType() {
            return type;
        }
    }    
}
