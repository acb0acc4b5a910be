/*
 * Turns a contact into an icard string for PTX. prepareCreate accepts an ACTION_SEND of a contact
 * or raw-contact item carrying EXTRA_STREAM, stores that URI in the inherited uri field and
 * rewrites the intent action to PTX_VCARD. finishCreate and onActivityResult both check the
 * contact through VContacts. An invalid contact opens a dialog whose every outcome finishes the
 * activity; a valid one goes on to target selection or push-to-send. loadContent converts the
 * stored contact into an icard string in the PTX_DATA extra.
 */
package com.motorola.ptt.ptx.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * PTContactActivity entry.
 */
public class PTContactActivity extends PTXEntry {
    private static final String TAG = "PTContactActivity";
    /**
     * True only when OK is pressed in the SDG dialog; Cancel and Back set it to false.
     */
    private boolean isAddMeToSDG = false;
    private boolean isSDGDialogShown = false;

    @Override
    public boolean prepareCreate() {
        Intent in = getIntent();
        String action = in.getAction();
        boolean ok = false;
        Bundle bundle = in.getExtras();

        // Only ACTION_SEND is accepted. Any other action, or a missing stream URI, returns false.
        if (Intent.ACTION_SEND.equals(action)) {
            String mime = in.getType();
            OLog.e(TAG, "ACTION_SEND with mime: " + mime);
            if (mime != null
                    && (mime.equals("vnd.android.cursor.item/raw_contact") || mime
                            .equals("vnd.android.cursor.item/contact"))) {
                if (bundle != null) {
                    Uri tempUri = (Uri) bundle
                            .getParcelable(Intent.EXTRA_STREAM);
                    if (tempUri != null) {
                        uri = tempUri.toString();
                        OLog.e(TAG, "share contact " + uri);
                        // Rewrites the launching intent itself, so later reads of getIntent() see
                        // the PTX vCard action instead of ACTION_SEND.
                        in.setAction("motorola.intent.action.PTX_VCARD");
                        ok = true;
                    }
                }
            }
        }
        return ok;
    }

    @Override
    public void finishCreate() {
        // A null uri skips validation and goes straight to the target selector.
        if (uri != null && !validateContact(uri)) {
            showInvalidContactDialog();
        } else {
            startTargetSelector();
        }
    }

    /**
     * All three outcomes (OK, Cancel, Back) call startPushToSend; they differ only in the value of
     * isAddMeToSDG.
     */
    private void showSDGAddMeDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sdg_alert_dialog_title)
                .setMessage(R.string.sdg_alert_dialog_msg)
                .setPositiveButton(R.string.ok_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                isAddMeToSDG = true;
                                startPushToSend();
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                isAddMeToSDG = false;
                                startPushToSend();
                            }
                        }).show();

        DialogInterface.OnKeyListener listener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Back is consumed here; any other key returns false and keeps its default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    isAddMeToSDG = false;
                    startPushToSend();
                    return true;
                }
                return false;
            }
        };
        dialog.setOnKeyListener(listener);
        isSDGDialogShown = true;
    }

    @Override
    public boolean loadContent(Intent in) {
        boolean ok = false;
        VContacts vcontact = null;
        // A null contact returns false and leaves the activity open. An exception while loading
        // finishes the activity and then returns false.
        try {
            vcontact = VContacts.getVcontact(getContentResolver(),
                    Uri.parse(uri), "motorola.intent.action.PTX_VCARD");
            if (vcontact == null)
                return false;
        } catch (Exception e) {
            OLog.e(TAG, "vcontact load error uri" + uri);
            finish();
            return false;
        }

        String icard = vcontact.toIcardStr();
        OLog.e(TAG, "icard str : " + icard);
        // The icard string is placed on the intent passed in, not on getIntent().
        in.putExtra("motorola.intent.extra.PTX_DATA", icard);
        ok = true;

        return ok;
    }

    /**
     * Opens the contacts app's list activity by explicit class name for picking. If that activity
     * is absent, ActivityNotFoundException makes this return false.
     */
    @Override
    public boolean selectContent() {
        Intent intent = new Intent();
        int requestCode = SELECT_CONTENT_CONTACT;
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(Uri.parse("content://com.android.contacts/contacts/"));
        intent.setClassName("com.android.contacts",
                "com.android.contacts.ContactsListActivity");
        try {
            startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the contact-pick request when the result is OK; a cancelled pick leaves the
        // activity unchanged.
        if (requestCode == SELECT_CONTENT_CONTACT) {
            if (resultCode == RESULT_OK) {

                Uri uriTmp = null;
                if (null != data) {
                    uriTmp = data.getData();
                }
                // Without a data URI the earlier uri is kept. If that is null, validation is
                // skipped and push-to-send still starts.
                if (null != uriTmp) {
                    uri = uriTmp.toString();
                }

                if (uri != null && !validateContact(uri)) {
                    showInvalidContactDialog();
                } else {
                    startPushToSend();
                }

            }
        }
    }

    /**
     * Returns true for null input. Any load exception or null contact gives false; otherwise the
     * result of vcontact.isValid() is returned.
     */
    private boolean validateContact(String inUri) {
        boolean ret = true;
        if (inUri != null) {
            try {
                VContacts vcontact = VContacts.getVcontact(getContentResolver(),
                        Uri.parse(inUri),
                        "motorola.intent.action.PTX_VCARD");
                if (vcontact != null) {
                    ret = vcontact.isValid();
                } else {
                    ret = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Both OK and Back finish the activity, so no path continues with the invalid contact.
     */
    private void showInvalidContactDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.invalid_contact_alert_dialog_title)
                .setMessage(R.string.invalid_contact_alert_dialog_msg)
                .setPositiveButton(R.string.ok_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                finish();
                            }
                        }).show();
        DialogInterface.OnKeyListener listener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    return true;
                }
                return false;
            }
        };
        dialog.setOnKeyListener(listener);
    }
}
