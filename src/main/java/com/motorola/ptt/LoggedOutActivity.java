/*
 * Shows one alert, chosen by intent extras, about a logout, a block, a subscription problem or a
 * login problem, and finishes as soon as that alert is dismissed. onCreate reads the title,
 * message and dialog type and requests the managed dialog. onCreateDialog builds it, and the
 * shared onDismiss listener ends the activity. Some buttons also start the next step, such as a
 * login, a password change or the welcome screen, or write a preference flag. Window transitions
 * are turned off on both entry and exit.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.authenticator.AuthenticatorActivity;

public class LoggedOutActivity extends BaseActivity
		implements DialogInterface.OnDismissListener {

	/**
	 * Intent extra keys read in onCreate; the title and message stay empty strings when their
	 * extra is absent.
	 */
	public static final String DLG_TITLE = "dlg_title";

	public static final String DLG_MESSAGE = "dlg_message";

	public static final String DLG_TYPE = "dlg_type";

	/**
	 * Type used when the intent carries none; onCreateDialog has no case for it and returns null.
	 */
	public static final int ID_NO_DIALOG = -1;

	public static final int ID_LOGGED_OUT_DIALOG = 0;

	public static final int ID_NOT_AUTHORIZED_DIALOG = 1;

	public static final int ID_SIM_BLOCKED_DIALOG = 2;

	public static final int ID_DIG_BLOCKED_DIALOG = 3;

	public static final int ID_CHANGE_PASSWORD_DIALOG = 4;

	public static final int ID_SUBSCRIPTION_EXPIRED_DIALOG = 5;

	public static final int ID_SUBSCRIPTION_LOGIN_ERROR_DIALOG = 6;

	public static final int ID_LOGIN_TIMEOUT_FAILURE = 7;

	public static final int ID_LOGIN_CONNECTIVITY_ISSUE_DIALOG = 8;

	private String mTitle = "";

	private String mMessage = "";

	private int mDialogId = ID_NO_DIALOG;

	@Override
	public void onCreate(Bundle savedInstanBundle) {
		super.onCreate(savedInstanBundle);
		overridePendingTransition(0, 0);

		/* Get the message from the intent */
		Intent intent = getIntent();

		if (intent.hasExtra(DLG_TITLE)) {
			mTitle = intent.getStringExtra(DLG_TITLE);
		}

		if (intent.hasExtra(DLG_MESSAGE)) {
			mMessage = intent.getStringExtra(DLG_MESSAGE);
		}

		mDialogId = intent.getIntExtra(DLG_TYPE, ID_NO_DIALOG);

		showDialog(mDialogId);
	}

	/**
	 * Every dialog built here gets this listener, so any button press or cancel ends the activity;
	 * the isFinishing check avoids calling finish twice.
	 */
	public void onDismiss(DialogInterface dialog) {
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the managed dialog for this id so it is not kept or restored with the activity.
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

	/**
	 * Builds the dialog for a type; an unknown type yields null, and no dismiss listener is
	 * attached.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// These types are plain notices whose positive button only dismisses.
		case ID_LOGGED_OUT_DIALOG:
		case ID_DIG_BLOCKED_DIALOG:
		case ID_SUBSCRIPTION_LOGIN_ERROR_DIALOG:
			AlertDialog.Builder blockedUserDialogBuilder = new AlertDialog.Builder(
					this);
			blockedUserDialogBuilder.setTitle(mTitle);
			blockedUserDialogBuilder.setMessage(mMessage);
			blockedUserDialogBuilder.setPositiveButton(android.R.string.yes,
					null);

			dialog = blockedUserDialogBuilder.create();
			break;

		case ID_NOT_AUTHORIZED_DIALOG:
			AlertDialog.Builder notAuthorizedDialogBuilder = new AlertDialog.Builder(
					this);
			notAuthorizedDialogBuilder.setTitle(mTitle);
			notAuthorizedDialogBuilder.setMessage(mMessage);
			// OK records a wrong-credential login attempt when an account exists. It then opens
			// the login screen with that account's name, or with no name when there is no account,
			// and with auto-login switched off.
			notAuthorizedDialogBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Account currentAccount = AccountHelper
									.getCurrentAccount(MainApp.getInstance());
							if (currentAccount != null) {
								MainApp.getInstance().saveLoginAttemptState(AuthenticatorActivity.LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL);
							}

							Intent intent = NdmAccount.getAutoLoginIntent(
									currentAccount == null ? null
											: currentAccount.name,
									"com.motorola.ptt",
									currentAccount != null);

							intent.putExtra("EXTRA_AUTO_LOGIN", false);

							startActivity(intent);
						}
					});
			// Not cancellable, so the back key cannot skip the login step.
			notAuthorizedDialogBuilder.setCancelable(false);
			dialog = notAuthorizedDialogBuilder.create();
			break;
		case ID_SIM_BLOCKED_DIALOG:
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			AlertDialog.Builder blockedSimDialogBuilder = new AlertDialog.Builder(
					this);
			blockedSimDialogBuilder.setTitle(mTitle);
			blockedSimDialogBuilder.setMessage(mMessage);
			// Confirming sets show_blocked_sim_dialog to false; closing the dialog with back or an
			// outside touch leaves that flag unchanged.
			blockedSimDialogBuilder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(
									"show_blocked_sim_dialog",
									false);
							editor.apply();
						}
					});
			dialog = blockedSimDialogBuilder.create();
			break;

		case ID_CHANGE_PASSWORD_DIALOG:
			AlertDialog.Builder changePasswordDialogBuilder = new AlertDialog.Builder(
					this);
			changePasswordDialogBuilder.setTitle(mTitle);
			changePasswordDialogBuilder.setMessage(mMessage);
			changePasswordDialogBuilder.setNegativeButton(R.string.not_now_label,
					null);
			changePasswordDialogBuilder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							changePassword();
						}
					});
			dialog = changePasswordDialogBuilder.create();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			// The flag is written when the dialog is built, not when a button is pressed. Managed
			// dialogs are built once per id until removeDialog, so this runs once per showing.
			final SharedPreferences prefChange = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editorChange = prefChange.edit();
			editorChange.putBoolean(
					"preference_change_password_dialog", true);
			editorChange.apply();
			break;
		case ID_SUBSCRIPTION_EXPIRED_DIALOG:
			AlertDialog.Builder subscriptionExpireChgraceBuilder = new AlertDialog.Builder(
					this);
			subscriptionExpireChgraceBuilder.setTitle(mTitle);
			subscriptionExpireChgraceBuilder.setMessage(mMessage);
			subscriptionExpireChgraceBuilder.setPositiveButton(
					R.string.ok_label, new DialogInterface.OnClickListener() {
						// OK removes the account, sets migration status 6 when migration is
						// considered, clears local user data and opens the welcome screen.
						public void onClick(DialogInterface dialog,
								int whichButton) {
							AccountHelper.removeAccount(LoggedOutActivity.this);
							if (MainApp.isMigrationConsidered()) {
								MainApp.setMigrationStatus(6);
							}
							AccountHelper
									.clearLocalUserData(LoggedOutActivity.this);
							Intent intent = new Intent(LoggedOutActivity.this,
									WelcomeActivity.class);
							startActivity(intent);
						}
					});
			dialog = subscriptionExpireChgraceBuilder.create();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			break;
		// Login failures offer only OK and cannot be cancelled.
		case ID_LOGIN_TIMEOUT_FAILURE:
		case ID_LOGIN_CONNECTIVITY_ISSUE_DIALOG:
			AlertDialog.Builder loginFailureDialogBuilder = new AlertDialog.Builder(
					this);
			loginFailureDialogBuilder.setTitle(mTitle);
			loginFailureDialogBuilder.setMessage(mMessage);
			loginFailureDialogBuilder.setPositiveButton(android.R.string.ok,
					null);
			dialog = loginFailureDialogBuilder.create();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			break;
		}

		if (dialog != null) {
			dialog.setOnDismissListener(this);
		}

		return dialog;
	}

	/**
	 * Opens the password change screen with newAccount set to true.
	 */
	private void changePassword() {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		intent.putExtra("newAccount", true);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MainApp gets the first chance at every key; only keys it does not handle reach the
		// default handling.
		if (MainApp.handleKey(this, keyCode, event)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
