/*
 * Lets the user of the current account change its password on that account's server. onCreate
 * copies the user, buid and server from the current NdmAccount, or finishes early if NDM is
 * disabled or there is no account. It then wires three masked fields to one watcher that keeps
 * Submit disabled until all three hold text. changePassword checks the new password locally, shows
 * a progress dialog that cannot be cancelled, and starts an HttpThread. The thread reports back
 * through onChangeComplete, which posts to the main-thread Handler to close the dialog and show a
 * toast. On success the thread also stores the new password in the account and refreshes the
 * settings.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;

import java.io.IOException;

/**
 * Change password activity
 */
public class ChangePasswordActivity extends BaseActivity {
    public static final String TAG = "ChangePasswordActivity";

    /**
     * Boolean intent extra. When it is true, the old-password field starts filled with the
     * password already stored for the account.
     */
    public static final String EXTRA_NEW_ACCOUNT_CHANGE_PASSWORD = "newAccount";

    /**
     * getServerUrl puts this path on the server URL in place of any path that mServer already
     * carries.
     */
    private static final String SERVER_PATH = "/chgpwd/chgpwd";

    private static final String OMEGA_SERVER_PROTOCOL = "https://";

    private EditText mOld;

    private EditText mNew;

    private EditText mConfirm;

    private Button mSubmit;

    private Button mCancel;

    /**
     * Is non-null only while the wait dialog is showing. showWait checks this so that a second
     * call does not open a second dialog.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Set when a request starts and set back to null in onChangeComplete.
     */
    private Thread mThread;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread. Runnables that onChangeComplete posts from HttpThread therefore run on the UI
     * thread.
     */
    private Handler mHandler = new Handler();

    /**
     * mBuid, mServer and mName are empty until onCreate copies them from the current NdmAccount.
     * HttpThread puts them into the request body and the URL.
     */
    private String mBuid = "";

    private String mServer = "";

    private String mName = "";
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // When NDM is disabled the activity finishes before setContentView. The view fields stay
        // null and no listeners are attached.
        if (!NdmAccount.getNdmEnabled()) {
            Toast.makeText(this, R.string.login_activity_loginfail_disabled,
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            NdmAccount account = NdmAccount.getCurrentNdmAccount();
            // With no current NDM account the activity finishes quietly, without a message.
            if (account == null) {
                finish();
            } else {
                mBuid = account.getBuid();
                mServer = account.getServer();
                mName = account.getUser();
                setContentView(R.layout.change_password);
                toolbar = (Toolbar) findViewById(R.id.tool_bar);
                toolbar.setTitle(R.string.preferences_change_password_title);
                setSupportActionBar(toolbar);

                mOld = (EditText) findViewById(R.id.old_password_edit);
                mOld.setTypeface(Typeface.DEFAULT);
                mOld.setTransformationMethod(new PasswordTransformationMethod());

                Intent intent = getIntent();
                boolean isNewAccount = intent.getBooleanExtra(EXTRA_NEW_ACCOUNT_CHANGE_PASSWORD, false);
                // mOld is filled before the watcher is attached, so this setText does not call
                // checkFields. The explicit call at the end of this block sets the first button
                // state.
                if(isNewAccount) {
                    mOld.setText(account.getPassword());
                }

                mNew = (EditText) findViewById(R.id.new_password_edit);
                mNew.setTypeface(Typeface.DEFAULT);
                mNew.setTransformationMethod(new PasswordTransformationMethod());

                mConfirm = (EditText) findViewById(R.id.confirm_password_edit);
                mConfirm.setTypeface(Typeface.DEFAULT);
                mConfirm
                        .setTransformationMethod(new PasswordTransformationMethod());

                mSubmit = (Button) findViewById(R.id.ok_button);

                mCancel = (Button) findViewById(R.id.cancel_button);

                // The same watcher instance listens to all three fields. An edit in any of them
                // re-evaluates the Submit button.
                mOld.addTextChangedListener(mTextEditorWatcher);
                mNew.addTextChangedListener(mTextEditorWatcher);
                mConfirm.addTextChangedListener(mTextEditorWatcher);

                mCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });

                mSubmit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        changePassword();
                    }
                });

                // Sets the first enabled state of Submit. With a prefilled old password it stays
                // disabled, because the new and confirm fields are still empty.
                checkFields();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This checks the account in AccountHelper, not the NdmAccount checked in onCreate. It
        // runs on every resume. If the account is gone, MainActivity is started in a new task and
        // this screen closes.
        Account account = AccountHelper.getCurrentAccount(this);
        if (account == null) {
            OLog.d(TAG, "Account not found.");
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void showWait() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getText(R.string.ui_activity_changing_password));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

    }

    /**
     * Calling it again does nothing, because the field is already null. It runs from both
     * onChangeComplete and onDestroy.
     */
    protected void dismissWait() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
        mProgressDialog = null;
    }

    /**
     * The OK listener is empty, so pressing OK only closes the dialog and leaves the form as
     * typed.
     */
    private void displayErrorDialog(int title, int message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok_label,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        }).show();
    }

    /**
     * Checks run in this order: new and confirm must match, then the new password must have at
     * least 8 characters, each a letter, digit, '-' or '_'. For example, "abc-1234" passes, "abc
     * 1234" fails at the space, and "abc123" fails on length. The old password is not checked
     * locally. Character.isLetter also accepts non-ASCII letters.
     */
    private void changePassword() {
        String old = mOld.getText().toString();
        String _new = mNew.getText().toString();
        String confirm = mConfirm.getText().toString();

        if (!_new.equals(confirm)) {
            displayErrorDialog(R.string.password_not_match_title,
                    R.string.password_not_match);
            return;
        }
        if (_new.length() >= 8) {
            for (int i = 0; i != _new.length(); i++) {
                char c = _new.charAt(i);
                if (!(Character.isDigit(c) || Character.isLetter(c) || c == '-' || c == '_')) {
                    displayErrorDialog(R.string.wrong_password_title,
                            R.string.wrong_password);
                    return;
                }
            }
        } else {
            displayErrorDialog(R.string.wrong_password_title,
                    R.string.wrong_password);
            return;
        }

        // The wait dialog is shown before the thread starts, so the user cannot press Submit again
        // while the request runs.
        showWait();
        mThread = new HttpThread(old, _new);
        mThread.start();
    }

    /**
     * Called from the worker thread, with message as a string resource id. On success the toast is
     * shown and the activity finishes. On failure the form stays open with its contents, so the
     * user can try again.
     */
    private void onChangeComplete(final boolean result, final int message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissWait();
                mThread = null;
                if (result) {
                    Toast.makeText(ChangePasswordActivity.this, message,
                            Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(ChangePasswordActivity.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog if the activity is destroyed while a request is still
        // running. The thread itself keeps running.
        dismissWait();
    }

    /**
     * Only tests for empty fields. Length, characters and matching are checked in changePassword.
     */
    private void checkFields() {
        if (TextUtils.isEmpty(mOld.getText().toString())
                || TextUtils.isEmpty(mNew.getText().toString())
                || TextUtils.isEmpty(mConfirm.getText().toString())) {
            mSubmit.setEnabled(false);
        } else {
            mSubmit.setEnabled(true);
        }
    }

    /**
     * Only onTextChanged does work; the other two callbacks are empty.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            checkFields();
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Runs the network request off the UI thread. The old and new passwords are captured as they
     * were when Submit was pressed.
     */
    public class HttpThread extends Thread {
        String old_pass;

        String new_pass;

        public HttpThread(String old, String _new) {
            old_pass = old;
            new_pass = _new;
        }

        public void run() {
            String url = getServerUrl();
            // The body joins user, old password, buid and new password with semicolons, for
            // example "u;oldpass1;b7;newpass-1". It is encoded with the platform default charset.
            String text = mName + ";" + old_pass + ";" + mBuid + ";" + new_pass;
            byte[] data = text.getBytes();

            byte[] resp = null;
            // An IOException is logged and reported as a generic server failure. No status code is
            // read in that case.
            try {
            	resp = HttpsUtils.httpConnection(ChangePasswordActivity.this, url, data, 
            	         1, false, null, 0, false);
            } catch (IOException e) {
                OLog.e(TAG, "exception in http connection:" + e.getMessage());
                onChangeComplete(false, R.string.server_request_failure);
                return;
            }
            // At least three bytes are needed, because the status code is taken from the first
            // three bytes of the response.
            if (resp == null || resp.length < 3) {
                OLog.e(TAG, "did not get a response from server");
                onChangeComplete(false, R.string.server_request_failure);
                return;
            }

            // The first three bytes are parsed as a decimal number. A response starting "100"
            // counts as success and "300" as a wrong old password. A prefix that is not a number
            // leaves the value at 200, which falls through to the generic failure message.
            String resp_code = new String(resp, 0, 3);
            int code = 200;
            try {
                code = Integer.valueOf(resp_code);
            } catch (Exception e) {
            }
            if (code == 100) {
                // On success the new password is read again from the field, not from new_pass. It
                // is written to both the NdmAccount and the AccountHelper account before settings
                // are refreshed.
                String pwd = mNew.getText().toString();
                NdmAccount ndm = NdmAccount.getCurrentNdmAccount();
                ndm.setPassword(pwd);
                AccountHelper.updateAccount(ChangePasswordActivity.this,
                        pwd, ndm.toString(), null, null);
                NdmSettings.getInstance(ChangePasswordActivity.this).refresh();
                onChangeComplete(true, R.string.password_changed);
                // Runs on the worker thread after the completion Runnable has been posted, so the
                // toast and finish may come before or after attach.
                MainApp.getInstance().attach();
           } else if (code == 300) {
                onChangeComplete(false, R.string.wrong_old_password);
           } else {
                onChangeComplete(false, R.string.server_request_failure);
            }
        }

        private String getServerUrl() {
			if (!mServer.startsWith("http://")
					&& !mServer.startsWith("https://")) {
				mServer = OMEGA_SERVER_PROTOCOL + mServer;
			}

            Uri.Builder b = Uri.parse(mServer).buildUpon();
			b.path(SERVER_PATH);
            return b.build().toString();
        }

    }

}
