/*
 * Shows one alert, chosen by the integer extra dlg_type, with no open or close animation, and
 * finishes once that alert is dismissed. onCreate passes the id to showDialog, which calls
 * onCreateDialog to build it. Each dialog it builds gets this activity as its dismiss listener.
 * Only the app-not-enabled dialog can keep the activity open after dismissal: it does so while a
 * permission request is pending, and onRequestPermissionsResult then enables NDM and finishes.
 * onDestroy removes the managed dialog so it is not restored later.
 */
package com.motorola.ptt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.settings.ui.SettingsActivity;

public class DialogActivity extends BaseActivity implements
		DialogInterface.OnDismissListener {

	public static final String EXTRA_DLG_TYPE = "dlg_type";
	public static final String EXTRA_DLG_MSG = "dgl_msg";

	/**
	 * The default when the extra is missing. onCreateDialog returns null for it, and for any id
	 * without a case, so no dialog is shown.
	 */
	public static final int ID_NO_DIALOG = -1;
	public static final int ID_APP_NOT_ENABLED_DIALOG = 0;
	public static final int ID_IN_AIRPLANE_MODE_DIALOG = 1;
	public static final int ID_NOT_LOGGED_IN_DIALOG = 2;
	public static final int ID_DATA_ROAMING_DISABLED_DIALOG = 3;
	public static final int ID_FILE_NAME_NOT_EXIST_DIALOG = 4;
	public static final int ID_AUDIO_DUMP_INSUFFICIENT_MEMORY_DIALOG = 5;
	
	/**
	 * Passed to hasMandatoryPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_MANDATORY_PERMISSIONS = 1000;

	private int mDialogId = ID_NO_DIALOG;
	/**
	 * Set back to true each time a dialog is built. Only the Yes button of the app-not-enabled
	 * dialog clears it.
	 */
	private boolean mFinishOnDismiss = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zero animation resources turn off the enter transition; finish does the same for the
		// exit.
		overridePendingTransition(0, 0);

		mDialogId = getIntent().getIntExtra(EXTRA_DLG_TYPE, ID_NO_DIALOG);

		showDialog(mDialogId);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		mFinishOnDismiss = true;
		AlertDialog.Builder builder;
		switch (id) {
		case ID_APP_NOT_ENABLED_DIALOG:
			builder = new AlertDialog.Builder(this);
			String title = getResources().getString(R.string.app_not_enabled_dialog_title, 
					getResources().getString(R.string.app_name));
			builder.setTitle(title);

			String msg = getResources().getString(R.string.app_not_enabled_dialog_message, 
					getResources().getString(R.string.app_name));
			builder.setMessage(msg);

			builder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							// If the mandatory permissions are already held, NDM is enabled at
							// once and the dismiss finishes the activity. Otherwise the activity
							// stays open so that the permission result can finish it.
							if(PermissionManager.hasMandatoryPermissions(DialogActivity.this, REQUEST_MANDATORY_PERMISSIONS)) {
							  NdmAccount.setNdmEnabled(true);
							} else {
							  mFinishOnDismiss = false;
							}
						}
					});

			// A null listener only closes the dialog. The dismiss listener then finishes the
			// activity without enabling NDM.
			builder.setNegativeButton(android.R.string.no, null);
			builder.setCancelable(false);
			dialog = builder.create();
			break;

		case ID_IN_AIRPLANE_MODE_DIALOG:
		    builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.airplane_enabled_dialog_title);
	        final Intent settings = new  Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
		    // resolveActivity returns null when no installed activity handles the airplane-mode
		    // settings action. In that case the dialog offers only OK and asks the user to change
		    // the setting by hand.
		    boolean am_settings_supported = settings.resolveActivity(getPackageManager()) != null;
		    
		    if(am_settings_supported) {
			    builder.setMessage(R.string.airplane_enabled_dialog_message);

			    builder.setPositiveButton(android.R.string.yes,
			            new DialogInterface.OnClickListener() {

			                public void onClick(DialogInterface dialog,
			                        int whichButton) {
			                    startActivity(settings);
			                }
			            });

			    builder.setNegativeButton(android.R.string.no, null);
		    } else {
		    	// no settings activity for airplane mode; the user has to change it manually
			     builder.setMessage(R.string.airplane_enabled_manual_dialog_message);
				 builder.setPositiveButton(android.R.string.ok, null);
		    }
		    
		    builder.setCancelable(false);
		    dialog = builder.create();
		    break;
					
		case ID_DATA_ROAMING_DISABLED_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.data_roaming_disabled_dialog_title);

			builder.setMessage(R.string.data_roaming_disabled_dialog_message);

			// Yes opens the app's own SettingsActivity, not a system screen. The dismiss then
			// finishes this activity.
			builder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent settingsActivityIntent = new Intent(
									DialogActivity.this, SettingsActivity.class);
							startActivity(settingsActivityIntent);
						}
					});

			builder.setNegativeButton(android.R.string.no, null);
			builder.setCancelable(false);
			dialog = builder.create();
			break;

		case ID_FILE_NAME_NOT_EXIST_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.file_name_not_exist_dialog_title);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setCancelable(false);
			dialog = builder.create();
			break;
		case ID_AUDIO_DUMP_INSUFFICIENT_MEMORY_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.audio_dump_low_memory_title);
			builder.setMessage(R.string.audio_dump_low_memory_message);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setCancelable(false);
			dialog = builder.create();
			break;
		default:
			;
		}

		// Attaching the listener here covers every case that builds a dialog, so any dismissal
		// reaches onDismiss.
		if (dialog != null) {
			dialog.setOnDismissListener(this);
		}
		return dialog;
	}

	public void onDismiss(DialogInterface dialog) {
		// The isFinishing check keeps finish from running twice when the activity is already
		// closing.
		if (mFinishOnDismiss && !isFinishing()) {
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		// The activity finishes whether or not the permissions were granted. NDM is enabled only
		// if verifyPermissions accepts the grant results.
		case REQUEST_MANDATORY_PERMISSIONS:
			if(PermissionManager.verifyPermissions(grantResults)) {
			  NdmAccount.setNdmEnabled(true);
			}
			finish();
			break;
		default:
			break;
		}  // switch
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a real id, above -1, is removed. Resetting to -1 makes a second onDestroy call do
		// nothing.
		if (mDialogId > ID_NO_DIALOG) {
			removeDialog(mDialogId);
			mDialogId = ID_NO_DIALOG;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}
}
