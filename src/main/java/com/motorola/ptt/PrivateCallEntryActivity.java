/*
 * Turns a contact data row named by the launching intent's URI into a push-to-talk private call, a
 * call alert, or a chooser dialog over several of the contact's private numbers. onCreate, or
 * onRequestPermissionsResult once contacts access is granted, runs init. init calls
 * getContactPrivateNumberCountType, which fills mPrivateCallType, mPrivateCallNumber and
 * mPttCursor as side effects, then branches on the count it returns. Most branches end the
 * activity at once or when their dialog is dismissed. After branching, clearNewContact removes the
 * contact from the new-contact store on a background thread.
 */
package com.motorola.ptt;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;

public class PrivateCallEntryActivity extends BaseActivity
{
    private static String TAG = "PrivateCallEntryActivity";
    private static final int REQUEST_CONTACT_PERMISSION = 1;

	private static final int CONTACT_NO_PRIVATE_NUMBER   = 0;
	private static final int CONTACT_ONE_PRIVATE_NUMBER  = 1;
	private static final int CONTACT_MULTI_PRIVATE_NUMBER= 2;
	private String mPrivateCallNumber = null;    
	private Cursor mPttCursor = null;
	private final int PRIVATE_CALL_TYPE_PTT = 1;
	private final int PRIVATE_CALL_TYPE_ALERT = 2;
	private int mPrivateCallType = 0;

    /** Dialog for multiple GIDs of a contact. */
    MultipleTargetDialog mMultiPttDialog = null;

    @Override
    protected void onCreate(final Bundle b) {
        super.onCreate(b);
        // When this returns false, init is deferred until onRequestPermissionsResult arrives with
        // this same request code.
        if (PermissionManager.hasContactsPermissions(this, REQUEST_CONTACT_PERMISSION)) {
            init();
        } else {
            OLog.v(TAG, "There isn't contact permission to send PTT or alert.");
        }
    }

    private void init() {
        // This call must come first because it sets mPrivateCallType, mPrivateCallNumber and
        // mPttCursor, and every branch below reads them.
        final int contactPrivateNumberCount = getContactPrivateNumberCountType();
        if (contactPrivateNumberCount == CONTACT_ONE_PRIVATE_NUMBER) {
            if (!TextUtils.isEmpty(mPrivateCallNumber)) {
                // A type other than PTT or alert leaves the activity open.
                // getContactPrivateNumberCountType sets only these two types before returning ONE,
                // though.
                if(mPrivateCallType == PRIVATE_CALL_TYPE_PTT) {
                    PttUtils.dialPrivate(this, mPrivateCallNumber);
                    finish();
                } else if(mPrivateCallType == PRIVATE_CALL_TYPE_ALERT) {
                    // When dialCallAlert returns a dialog, finishing waits until that dialog is
                    // dismissed so it can stay on screen. When it returns null, the activity
                    // finishes at once.
                    Dialog d =  PttUtils.dialCallAlert(this, mPrivateCallNumber);
                    if(d != null) {
                        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                finish();
                            }
                        });
                    } else {
                        finish();
                    }
                }
            } else {
                OLog.e(TAG, "init, invalid address");
                finish();
            }
        } else if (contactPrivateNumberCount == CONTACT_MULTI_PRIVATE_NUMBER) {
            if (PttUtils.isDispatchCallActive()) {
                OLog.w(TAG, "init, ignoring dial request because another call is active");
                Toast.makeText(this, R.string.error_user_already_in_call, Toast.LENGTH_SHORT)
                        .show();
                finish();
            } else {
                // mPttCursor is null when the data query produced no cursor. In that case no
                // dialog is shown and this branch does not finish the activity.
                if (mPttCursor != null) {
                    boolean isSendAlert = false;
                    if( mPrivateCallType == PRIVATE_CALL_TYPE_ALERT)
                    	isSendAlert = true;
                    mMultiPttDialog = new MultipleTargetDialog(this, mPttCursor,isSendAlert,true);
                    // The back key dismisses the dialog and also finishes the activity. It returns
                    // true so the dialog does not handle the key itself.
                    mMultiPttDialog.mDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

						@Override
						public boolean onKey(final DialogInterface dialog, final int keyCode,
								final KeyEvent event) {
							boolean isHandled = false;
							switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								dialog.dismiss();
								finish();
								isHandled = true;
								break;
							}
							return isHandled;
						}
                    	
                    });
                    mMultiPttDialog.mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            finish();
                        }
                    });
                    mMultiPttDialog.show();
                }
            }
        } else {
            Toast.makeText(this, "No private number for this contacts", Toast.LENGTH_LONG).show();
            finish();
        }
        // This runs after every branch, including ones that already called finish. It needs only
        // mPttCursor.
        clearNewContact();
    }

    @Override
    protected void onRestart() {
        // Coming back to a stopped instance closes it instead of running init again.
        super.onRestart();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The dialog has already launched a private call or alert, nothing left to show
        if (mMultiPttDialog != null && mMultiPttDialog.mDialogIsLaunchPrivateCallAlert) {
            finish();
        }
    }

    /**
     * Queries the intent's data row for its mimetype and contact_id. The mimetype decides the call
     * type, and any other mimetype returns NO at once. It then loads all of that contact's phone
     * and profile rows into mPttCursor. One matching row gives ONE with that row's data1. With
     * several rows, getDefaultOmegaPttData picks the number, and ONE follows if it returns text.
     * An empty default, or no matching rows at all, gives MULTI.
     */
    private int getContactPrivateNumberCountType() {
        String privateNumber = null;
        int ret = CONTACT_NO_PRIVATE_NUMBER;
        final Intent intent = getIntent();
        final Uri uri = intent.getData();
        if (uri != null) {
            Cursor c = getContentResolver().query(uri, new String[] {
                    "mimetype", "contact_id"
            }, null, null, null);
            try {
                // Only the first row of the intent's URI is read. Column 0 is mimetype and column
                // 1 is contact_id, in the projection's order.
                if (c != null && c.getCount() != 0) {
                    long contactID = 0;
                    c.moveToFirst();
                    contactID = c.getLong(1);
                    final String mime = c.getString(0);
                    if ("vnd.android.cursor.item/vnd.iden20.profile".equals(mime)) {
                        mPrivateCallType = PRIVATE_CALL_TYPE_PTT;
                    } else if ("vnd.android.cursor.item/vnd.iden20.profile_alert".equals(mime)) {
                        mPrivateCallType = PRIVATE_CALL_TYPE_ALERT;
                    } else {
                        ret = CONTACT_NO_PRIVATE_NUMBER;
                        return ret;
                    }
                    final Uri dataUri = Uri
                            .withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                    contactID), "data");
                    // Each LIKE underscore requires at least one character. So data1 must have
                    // three non-empty parts separated by two asterisks, and no comma.
                    String where = " ( mimetype='vnd.android.cursor.item/phone_v2' OR "
                            + "mimetype='vnd.android.cursor.item/vnd.iden20.profile' OR "
                            + "mimetype='vnd.android.cursor.item/vnd.iden20.profile_alert') "
                            + "AND data1 LIKE '_%*_%*_%' AND data1 NOT LIKE '%,%' ";
                    // Devices without talk-group support also match data1 values that begin with
                    // '#'.
                    if (!DeviceProfile.mIdenTalkGroupCapable) {
                        where += " OR data1 LIKE '#%'";
                    }
                    mPttCursor = getContentResolver().query(
                            dataUri,
                            new String[] {
                                    "_id", "data1", "is_super_primary",
                                    "data2", "data3", "data5",
                                    "display_name", "photo_id",
                                    "raw_contact_id", "mimetype", "contact_id"
                            }, where, null, null);
                    // The cursor is replaced by the one ContactUtils.cursorFilterMultiData
                    // returns, keyed on the data1 column.
                    mPttCursor = ContactUtils.cursorFilterMultiData(mPttCursor,
                            mPttCursor.getColumnIndex("data1"));
                    if (mPttCursor != null && mPttCursor.getCount() != 0) {
                        if ((mPttCursor.getCount() == 1) && mPttCursor.moveToFirst()) {
                            privateNumber = mPttCursor.getString(mPttCursor
                                    .getColumnIndex("data1"));
                        } else {
                            privateNumber = ContactUtils.getDefaultOmegaPttData(this, contactID);
                        }
                    } else {
                        OLog.e(TAG, "getContactPrivateNumberCountType, no record found");
                    }
                    if (TextUtils.isEmpty(privateNumber)) {
                        ret = CONTACT_MULTI_PRIVATE_NUMBER;
                    } else {
                        ret = CONTACT_ONE_PRIVATE_NUMBER;
                    }
                } else {
                    OLog.e(TAG, "getContactPrivateNumberCountType, cursor was null or empty");
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // This line is reached only when the early return is not taken.
        mPrivateCallNumber = privateNumber;
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CONTACT_PERMISSION) {
            if (PermissionManager.verifyPermissions(grantResults)) {
                OLog.v(TAG, "Contact permission has now been granted.");
                init();
            } else {
                OLog.v(TAG, "Contact permission was not granted.");
                // The warning appears only when the user has chosen not to be asked again. Either
                // way, a denial finishes the activity.
                if (PermissionManager.isContactsNeverAskAgainChecked(this)) {
                    PermissionManager.showContactsWarning(this);
                }
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    private void clearNewContact() {
        if (mPttCursor != null && mPttCursor.moveToFirst()) {
            // Index 10 is contact_id in the mPttCursor projection: _id is 0, data1 is 1, and so on
            // through contact_id at 10.
            final long contactId = mPttCursor.getLong(10);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The thread uses the application context, which outlives this activity.
                    // finish may already have been called by the time the thread runs.
                    Context context = MainApp.getInstance();
                    NewContactDAO dao = new NewContactDAO();
                    dao.deleteNewContact(context, contactId);
                }
            }).start();
        }
    }
}
