/*
 * Shows one managed AlertDialog with no enter or exit animation, and closes the screen when that
 * dialog goes away. onCreate reads the extras and calls showDialog only for ID_APP_UPGRADE_DIALOG,
 * and finishes straight away for any other type. onCreateDialog builds the dialog from the stored
 * title and message and registers the activity as its dismiss listener. onDismiss then finishes
 * the activity, and onDestroy removes the managed dialog.
 */
package com.motorola.ptt.update;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.motorola.ptt.BaseActivity;

/**
 * Shows an upgrade notice as a dialog over an empty screen, like LoggedOutActivity: the title,
 * message and dialog type come as the dlg_title, dlg_message and dlg_type extras. Closing the
 * dialog closes the screen.
 */
public class UpgradeAlertActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    public static final String DLG_TITLE = "dlg_title";

    public static final String DLG_MESSAGE = "dlg_message";

    public static final String DLG_TYPE = "dlg_type";

    public static final int ID_NO_DIALOG = -1;

    /**
     * The application was upgraded and its service switched off (SettingsActivity).
     */
    public static final int ID_APP_UPGRADE_DIALOG = 0;

    private String mTitle = "";

    private String mMessage = "";

    private int mDialogId = ID_NO_DIALOG;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with the finish override, this makes the screen appear and disappear without a
        // transition.
        overridePendingTransition(0, 0);

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, so the hasExtra checks keep the
        // empty-string defaults instead.
        if (intent.hasExtra(DLG_TITLE)) {
            mTitle = intent.getStringExtra(DLG_TITLE);
        }
        if (intent.hasExtra(DLG_MESSAGE)) {
            mMessage = intent.getStringExtra(DLG_MESSAGE);
        }
        // A missing type gives ID_NO_DIALOG, which takes the finish branch below.
        mDialogId = intent.getIntExtra(DLG_TYPE, ID_NO_DIALOG);

        if (mDialogId == ID_APP_UPGRADE_DIALOG) {
            showDialog(mDialogId);
        } else {
            finish();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The check keeps finish from being called again when the dismiss happens while the
        // activity is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only types of 0 or more were shown as managed dialogs, so only those are removed; the id
        // is then reset so removal happens once.
        if (mDialogId > ID_NO_DIALOG) {
            removeDialog(mDialogId);
            mDialogId = ID_NO_DIALOG;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that no exit animation is used either.
        overridePendingTransition(0, 0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == ID_APP_UPGRADE_DIALOG) {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(mTitle)
                    .setMessage(mMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(this);
        }
        return dialog;
    }
}
