/*
 * Runs account sign-in in three modes picked by MainApp flags. The classic mode is a form of user,
 * password, BUID and server. The subscription mode trades a login and password for server
 * credentials. The simplified mode takes a phone number through a step machine (initial, get
 * challenge code, send challenge code, send password, finished) that uses SMS verification. Every
 * path ends in handleLogin, which stores the account, attaches MainApp and then waits: dispatch
 * service-state callbacks and a one-minute LOGIN_TIMEOUT message, both delivered to mHandler, feed
 * onAuthenticationResult, which returns an account result or records a failure state. Network
 * requests run on plain threads and report back through mHandler messages, sharing mStatus and the
 * static step field with the main thread.
 */
package com.motorola.ptt.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.ChangePasswordActivity;
import com.motorola.ptt.EndUserLoggingActivity;
import com.motorola.ptt.HelpActivity;
import com.motorola.ptt.LoggedOutActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainReceiver;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.R;
import com.motorola.ptt.XmppConnectionSettingsActivity;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.authenticator.ui.IdentificationView;
import com.motorola.ptt.compat.SupportAccountAuthenticatorActivity;
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager;
import com.motorola.ptt.frameworks.dispatch.DispatchManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.hiddensettings.HiddenSettingsUnlocker;
import com.motorola.ptt.hiddensettings.ui.HiddenApnCheckDialogFragment;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.subscription.WebviewActivity;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends SupportAccountAuthenticatorActivity {
    private static final String TAG = "AuthenticatorActivity";

    /**
     * Intent extra: when true, the classic form submits itself in onCreateHelper, and the
     * subscription screen fills itself from the stored NII account and presses its own login
     * button.
     */
    public static final String EXTRA_AUTO_LOGIN = "EXTRA_AUTO_LOGIN";

    /**
     * Intent extra giving the simplified-login step to start at; onCreateHelper falls back to
     * STEP_INITIAL when the extra is absent.
     */
    public static final String EXTRA_SIMPLIFIED_LOGIN_STEP = "EXTRA_SIMPLIFIED_LOGIN_STEP";

    /**
     * Request code for the contact permissions asked for in checkPermissions;
     * onRequestPermissionsResult matches on it to bind the service or finish.
     */
    private static final int REQUEST_MANDATORY_PERMISSION = 1;

    /**
     * Request code handed to PermissionManager.hasSmsPermissions; when an answer carries it,
     * onRequestPermissionsResult registers the SMS receiver if granted and requests the challenge
     * code either way.
     */
    private static final int REQUEST_SMS_PERMISSION = 2;

    /**
     * Default-preference key holding the login typed on the subscription screen, so a later
     * confirm-credentials pass can prefill the field.
     */
    private static final String SUBSCRIPTION_LOGIN_EMAIL_USERNAME = "SUBSCRIPTION_LOGIN_EMAIL_USERNAME";

    /**
     * Message the dispatch object sends to mHandler on each service-state change, as registered in
     * onResume.
     */
    private static final int SERVICE_STATE_CHANGED = 100;

    /**
     * Posted to mHandler LOGIN_TIMEOUT_TIMER ms after a login starts. If a result arrives first
     * the message is removed; if it fires first, the attempt is reported as out of service or
     * timed out.
     */
    private static final int LOGIN_TIMEOUT = 101;

    /**
     * 60000 ms, so both the login timeout and the simplified-login timeout fire one minute after
     * being posted.
     */
    private static final int LOGIN_TIMEOUT_TIMER = 60000;

    /**
     * Saved-state key for mLoginInProgress. onCreate reads it before onCreateHelper, so a
     * recreated activity knows a login was already under way.
     */
    private static final String LOGIN_IN_PROGRESS_BUNDLE_KEY = "in_login";

    /**
     * Saved-state key for mEditInProgress, which setEditTextEditable keeps equal to whether the
     * form fields are editable.
     */
    private static final String EDIT_IN_PROGRESS_BUNDLE_KEY = "edit_in_progress";

    /**
     * Saved-state key for the digits-only phone number of the simplified login.
     */
    private static final String SIMP_LOGIN_PHONE_BUNDLE_KEY = "simp_login_phone";

    /**
     * Saved-state key for the current simplified-login step.
     */
    private static final String SIMP_LOGIN_STEP_BUNDLE_KEY = "simp_login_step";

    /**
     * mHandler message that only dismisses the progress dialog. Every simplified-login request
     * posts it with a one-minute delay, and the activation-failure listener sends it at once.
     */
    private static final int SIMP_LOGIN_TIMEOUT = 200;

    // Success. Login complete.
    public static final int LOGIN_ATTEMPT_STATE_SUCCESS = 0;
    // Out of service or timeout.
    public static final int LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT = 1;
    // Wrong credentials.
    public static final int LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL = 2;
    // Internet connectivity issues.
    public static final int LOGIN_ATTEMPT_STATE_INTERNET_CONNECTIVITY_ISSUE = 3;

    /**
     * Sent by the simplified-login worker threads after they fill mStatus; on the main thread it
     * runs processResponseCode and then draws the screen for the resulting step.
     */
    private static final int SIMP_LOGIN_STEP_DONE_MSG = 201;
    /**
     * Sent by handleException when a simplified-login request throws IOException; the handler
     * answers with a try-again alert.
     */
    private static final int SIMP_LOGIN_CONNECTION_FAILED = 202;

    /**
     * Broadcast action for incoming SMS, used as the filter of SmsReceiver so challenge codes can
     * be read without the user typing them.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Steps of the simplified login. processResponseCode moves forward on server replies,
     * onBackPressed moves backward, and handleSimplifiedLogin draws the screen for the current
     * step.
     */
    public static final int STEP_INITIAL = 0;
    public static final int STEP_GET_CHALLENGE_CODE = 1;
    public static final int STEP_SEND_CHALLENGE_CODE = 2;
    public static final int STEP_SEND_PASSWORD = 3;
    public static final int STEP_FINISHED = 4;

    /**
     * Static, so the current step is shared by every instance of this activity and outlives any
     * single one; it is also written to the saved-state bundle.
     */
    private static int mSimplifiedLoginStep = STEP_INITIAL;
    /**
     * Number of one-second ticks the resend-code button stays disabled after a countdown starts.
     */
    private static final int CHALLENGE_CODE_TIMEOUT = 30;

    /**
     * Set to the password in finishLogin and returned as the auth token when the caller asked for
     * the app's own token type.
     */
    private String mAuthtoken;

    /**
     * Token type from the calling intent; finishLogin adds an auth token to the result only when
     * this matches the app's own type string.
     */
    private String mAuthtokenType;

    /**
     * Dispatch object fetched from MainApp in onResume; mHandler is registered with it there and
     * unregistered in onPause.
     */
    private Dispatch mIpDispatch;

    /**
     * From the "confirmCredentials" extra: the caller wants an existing account's password checked
     * again instead of a new account being made.
     */
    private Boolean mConfirmCredentials = false;

    /**
     * True when the intent named no user and no login was running. A failed attempt then removes
     * the half-made account, and a not-authorized reply is reported as out of service rather than
     * wrong credentials.
     */
    protected boolean mRequestNewAccount = false;

    /**
     * Values the login is made with. In classic mode handleLogin copies them from the form; in
     * subscription and simplified modes attemptLogin fills them from the server reply.
     */
    private String mUsername;

    private String mPassword;

    private String mBuid;

    private String mServer;

    private AccountManager mAccountManager;

    private EditText mPasswordEdit;

    private EditText mBuidEdit;

    private EditText mServerEdit;

    /**
     * Login field of the current layout. getUserId is read only for the hidden-code checks;
     * getLogin supplies the value that is validated and stored.
     */
    private IdentificationView mUsernameEdit;

    /**
     * Buttons at the foot of the classic form; each form state rebinds their labels and click
     * handlers (Save and Cancel, or Change password and Edit).
     */
    private Button mLeftButton;

    private Button mRightButton;

    /**
     * The single progress dialog that showProgress opens and hideProgress dismisses; opening a new
     * one replaces the reference.
     */
    private ProgressDialog mProgressDialog;

    /**
     * True from handleLogin's attach until onAuthenticationResult. It is saved across recreation
     * and checked in onDestroy to roll back an interrupted new-account login.
     */
    private boolean mLoginInProgress = false;

    /**
     * Outcome of the last login, one of the LOGIN_ATTEMPT_STATE values, saved through MainApp on
     * pause and after every result. WRONG_CREDENTIAL blocks the back key and the Cancel button, so
     * the user has to log in again.
     */
    private int mLoginAttemptState;

    private boolean mAutoLogin = false;

    /**
     * Whether the form is editable; setEditTextEditable keeps it current and it is saved so a
     * recreated activity reopens in edit mode.
     */
    private boolean mEditInProgress = false;

    /**
     * Login button of the subscription screen, which is also the first simplified-login screen.
     */
    private Button mLoginButton;

    /**
     * Values parsed by retrieveOmegaLinkAccountInfo from a stored link; onCreateHelper uses them
     * only when all four were found.
     */
    private String username = null;

    private String pwd = null;

    private String buid = null;

    private String svr = null;

    /**
     * Login string sent to the subscription service: "login;password" in subscription mode, or "u"
     * plus the digits, ";" and the Base64 password in simplified mode. handleLogin also stores it
     * on the account.
     */
    private String mNiiAccount = null;

    /**
     * Alert shown by showAlert outside simplified mode; onResume dismisses it before rebuilding
     * the screen, so it does not stack with a new one.
     */
    private AlertDialog mSubInfoDialog = null;

    /**
     * Phone field of the get-challenge-code screen. The send-code screen and mHandler keep reading
     * it after the layout has been replaced.
     */
    private IdentificationView mPhone;

    private Button mGetChallengeCodeButton;

    private Button mSendChallengeCodeButton;

    private Button mSendPasswordButton;

    private EditText mChallengeCode;

    private EditText mSimpLoginNewPassword;

    private EditText mSimpLoginConfirmPassword;

    /**
     * Digits-only phone number of the simplified login. It is saved across recreation and reused
     * to prefill each later screen and the final login field.
     */
    private String mPhoneNumber = null;

    private String mLanguageCode = null;

    /**
     * Challenge code the server accepted, kept so that the password request can send it along.
     */
    private String mChallengeCodeText = null;
    private String mPasswordText = null;
    /**
     * The two passwords typed on the last step. They survive the return to STEP_INITIAL, where
     * being equal makes the login screen press its own button.
     */
    private String mNewPasswordText = null;
    private String mConfirmPasswordText = null;

    /**
     * Server reply to the latest simplified-login request. A worker thread writes it before
     * sending SIMP_LOGIN_STEP_DONE_MSG, and mHandler reads it when handling that message.
     */
    SimplifiedLoginRetrieval.SimplifiedLoginResult mStatus = null;

    /**
     * String resource of the last validation failure. The evaluate methods set it whenever they
     * return null; it stays 0 until the first failure.
     */
    private int mErrorMessage;

    /**
     * Phone number taken from the account name when credentials are confirmed in simplified mode,
     * used to prefill the login field.
     */
    private String mSimpLoginCredUserName = null;

    /**
     * Step that handleSimplifiedLogin drew last; -1 matches no step, so the first call always
     * draws a screen.
     */
    private int mLastSimplifiedLoginStep = -1;

    private Toolbar mToolbar;

    /**
     * The activity itself, so anonymous listeners can pass a context without writing
     * AuthenticatorActivity.this.
     */
    private final Context mContext = this;

    /**
     * Resend button on the send-code screen; it is disabled while the countdown runs.
     */
    private Button mResendChallengeCodeButton;

    /**
     * Non-null only while registered. registerSmsReceiver and unregisterSmsReceiver use the null
     * check, so repeated calls neither register twice nor unregister an absent receiver.
     */
    private BroadcastReceiver mSmsReceiver = null;
    /**
     * Timer that drives the resend countdown; it is cancelled and replaced each time the countdown
     * restarts.
     */
    private Timer mChallengeCodeTimer;

    /**
     * Listener handed to the account activator in handleLogin. On activation failure it drops the
     * pending login timeout and hides the progress dialog through SIMP_LOGIN_TIMEOUT.
     */
    private OmegaAccountActivator.OmegaAccountActivatorListener mActivationListener = null;

    /**
     * The bundle is read before onCreateHelper because mRequestNewAccount depends on
     * mLoginInProgress: a login that was running when the activity was recreated keeps treating
     * the account as existing. With NDM disabled the activity quits with a toast, and until the
     * welcome flow is complete it hands over to MainActivity.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Contact permissions are requested first; the answer arrives in
        // onRequestPermissionsResult, which can still finish the activity.
        checkPermissions();

        if (icicle != null) {
            mEditInProgress = icicle.getBoolean(EDIT_IN_PROGRESS_BUNDLE_KEY);
            mLoginInProgress = icicle.getBoolean(LOGIN_IN_PROGRESS_BUNDLE_KEY);
            mPhoneNumber = icicle.getString(SIMP_LOGIN_PHONE_BUNDLE_KEY);
            mSimplifiedLoginStep = icicle.getInt(SIMP_LOGIN_STEP_BUNDLE_KEY);
        }

        if (!NdmAccount.getNdmEnabled()) {
            Toast.makeText(this, R.string.login_activity_loginfail_disabled, Toast.LENGTH_LONG)
                    .show();
            finish();
        } else if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "preferences_welcome_complete", false)) {
            // Go back to the main screen which will bring the welcome activity.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
        } else {
            onCreateHelper(this.getIntent());

            // Created only on the normal path; handleLogin passes it to the activator when one
            // exists.
            mActivationListener = new OmegaAccountActivator.OmegaAccountActivatorListener() {
                @Override
                public void onActivationFailure(String activationError) {
                    // Once LOGIN_TIMEOUT is removed, no timeout result follows, so the progress
                    // dialog is closed directly through SIMP_LOGIN_TIMEOUT.
                    mHandler.removeMessages(LOGIN_TIMEOUT);
                    mHandler.sendEmptyMessage(SIMP_LOGIN_TIMEOUT);
                }
            };
        }
    }

    /**
     * PermissionManager receives the request code, so the user's answer reaches
     * onRequestPermissionsResult; here the missing permission is only logged.
     */
    private void checkPermissions() {
        if (!PermissionManager.hasMandatoryPermissionsAndRequest(this,
                Arrays.asList(PermissionManager.CONTACT_PERMISSIONS), REQUEST_MANDATORY_PERMISSION)) {
            OLog.v(TAG, "No permissions, Request dialog will be shown");
        }
    }

     /**
      * Turns the whole help label into one clickable span without an underline. LinkMovementMethod
      * is needed, because without it a TextView does not pass clicks to the span.
      */
     private void setupHelpURL() {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder();
        final Spannable span = Spannable.Factory.getInstance().newSpannable(
                getResources().getText(R.string.ccr_login_help_label));
        span.setSpan(new ClickableSpan() {
            @Override public void onClick(View v) {
                // The URL is looked up when the span is clicked, not when it is built.
                final String url = HelpActivity.getUrl(AuthenticatorActivity.this, HelpActivity.UrlType.NII_LOGIN_HELP);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            @Override public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        strBuilder.append(span);

        TextView textView = (TextView) findViewById(R.id.help_text);
        textView.setText(strBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Reads four values from a link in fixed order: usrname, pwd, buid, svr. Each key must appear
     * after the previous one, and each value runs to the next '&' or the end of the text. Example:
     * "x?usrname=a&pwd=b&buid=c&svr=d.e" yields "a", "b", "c" and "d.e". Parsing stops at the
     * first missing or out-of-order key, leaving the later fields null, and no value is
     * URL-decoded.
     */
    private void retrieveOmegaLinkAccountInfo(String clickLinkStr) {
        int startIndex = clickLinkStr.indexOf("usrname=");
        if (startIndex > -1) {
            int endIndex = clickLinkStr.indexOf("&", startIndex);
            if (endIndex < 0) endIndex = clickLinkStr.length();
            username = clickLinkStr.substring(startIndex + "usrname=".length(), endIndex);

            int prevIndex = startIndex;
            // indexOf searches from the start of the text, so a "pwd=" that occurs before the user
            // key fails the order check and ends parsing.
            startIndex = clickLinkStr.indexOf("pwd=");
            if (username != null && startIndex > -1 && (startIndex > prevIndex)) {
                endIndex = clickLinkStr.indexOf("&", startIndex);
                if (endIndex < 0) endIndex = clickLinkStr.length();
                pwd = clickLinkStr.substring(startIndex + "pwd=".length(), endIndex);
            } else
                return;

            prevIndex = startIndex;
            startIndex = clickLinkStr.indexOf("buid=");
            if (pwd != null && startIndex > -1 && (startIndex > prevIndex)) {
                endIndex = clickLinkStr.indexOf("&", startIndex);
                if (endIndex < 0) endIndex = clickLinkStr.length();
                buid = clickLinkStr.substring(startIndex + "buid=".length(), endIndex);
            } else
                return;

            prevIndex = startIndex;
            startIndex = clickLinkStr.indexOf("svr=");
            if (buid != null && startIndex > -1 && (startIndex > prevIndex)) {
                // No '&' is searched here, so everything after "svr=" becomes the server value.
                svr = clickLinkStr.substring(startIndex + "svr=".length());
            }
        }
    }

    /**
     * Puts the classic form in edit mode: Save submits and Cancel finishes. After a
     * wrong-credential failure Cancel stays disabled, so the user has to enter a working password.
     */
    private void setupEditAccount() {
        // Username should already be populated.
        mLeftButton.setText(getResources().getString(R.string.save_label));
        mRightButton.setText(getResources().getString(R.string.cancel_label));

        enableEdit();

        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before submitting so the wrong-credential state is gone even when
                // handleLogin returns early, for example without a network, which frees the back
                // key again.
                mLoginAttemptState = LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT;
                handleSubmit(v);
            }
        });

        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCancel(v);
            }
        });

        if (mLoginAttemptState == LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL) {
            mRightButton.setEnabled(false);
        }
    }

    /**
     * Saves the flags and simplified-login data that onCreate reads back before it calls
     * onCreateHelper.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EDIT_IN_PROGRESS_BUNDLE_KEY, mEditInProgress);
        outState.putBoolean(LOGIN_IN_PROGRESS_BUNDLE_KEY, mLoginInProgress);
        outState.putString(SIMP_LOGIN_PHONE_BUNDLE_KEY, mPhoneNumber);
        outState.putInt(SIMP_LOGIN_STEP_BUNDLE_KEY, mSimplifiedLoginStep);
    }

    /**
     * Unregistering means no service-state result reaches a paused activity; onResume registers
     * again. In simplified mode, while migration is being chosen, leaving the screen ends the
     * activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIpDispatch.unregisterForDispatchServiceStateChanged(mHandler);
        saveLoginAttemptState(mLoginAttemptState);

        if (MainApp.isSimpleLoginModeOn() && MainApp.isMigrationConsidered() && MainApp.migrationInChoice()) {
            MainApp.setMigrationStatus(1);
            finish();
        }
    }

    /**
     * Cleanup runs only when the activity is really finishing, not when it is destroyed for
     * recreation. An unfinished new-account login is rolled back: the account is removed and
     * MainApp detaches.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isFinishing()) {

            if (null != mIpDispatch) {
                mIpDispatch.unregisterForDispatchServiceStateChanged(mHandler);
            }
            mHandler.removeMessages(LOGIN_TIMEOUT);

            // If we 'cancel' the authentication when we have the request a new
            // account, remove the account.
            if (mLoginInProgress) {
                mLoginInProgress = false;
                if (mRequestNewAccount) {
                    Account account = AccountHelper.getCurrentAccount(this);
                    if (account != null) {
                        // The removeAccount overload that takes an activity exists only from API
                        // 22 (LOLLIPOP_MR1); older releases use the three-argument form.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                            mAccountManager.removeAccount(account, null, new Handler());
                        } else {
                            mAccountManager.removeAccount(account, this, null, new Handler());
                        }
                        if (MainApp.isMigrationConsidered()) {
                            MainApp.setMigrationStatus(6);
                        }
                    }
                }
                MainApp.getInstance().detach();
            }
        }
    }

    /**
     * The progress dialog is dismissed whenever the activity leaves the screen, so it does not
     * stay attached to a stopped activity; onCreateHelper shows it again for a login still in
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        hideProgress();
    }

    /**
     * Subscription and simplified screens are rebuilt on every resume, because onCreateHelper
     * returns before drawing a layout for those modes. The dispatch registration here pairs with
     * the unregister in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Remove revalidate notification.
        if (NotificationBoss.getInstance() != null) {
            NotificationBoss.getInstance().cancel(NotificationBoss.NotificationType.REVALIDATE_CREDS);
        }

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "preferences_welcome_complete", false)) {

            // Go back to the main screen which will bring the welcome activity.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
        } else {
            mIpDispatch = MainApp.getInstance().getIpDispatch();
            mIpDispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED,
                    null);

            if (MainApp.isSubscriptionModeOn()) {
                // Make sure we recreate the dialog
                if (mSubInfoDialog != null) {
                    mSubInfoDialog.dismiss();
                    mSubInfoDialog = null;
                }
                handleSubscriptionAndInitialSimpLogin();
            }

            if (MainApp.isSimpleLoginModeOn()) {
                // A finished new-account login, or a credentials check, starts the simplified flow
                // again from its first screen.
                if ((mRequestNewAccount && mSimplifiedLoginStep == STEP_FINISHED)
                        || mConfirmCredentials) {
                    mSimplifiedLoginStep = STEP_INITIAL;
                }
                handleSimplifiedLogin();
            }

            // The roaming question is asked only after the screen has been drawn.
            dataRoamingCheck();
        }
    }

    /**
     * Reads the calling intent, applies the one-account rule and then builds the classic form in
     * one of three states. It is editable for a new account or auto-login, in edit mode when an
     * edit or login was in progress or credentials are being confirmed, and otherwise read-only
     * with Change password and a hidden Edit button. onCreate and onNewIntent call it. For
     * subscription and simplified modes it stops after reading the extras and leaves the layout to
     * onResume.
     */
    private void onCreateHelper(Intent intent) {
        mAccountManager = AccountManager.get(this);

        final Intent i = intent;
        mUsername = i.getStringExtra("username");
        mAuthtokenType = i.getStringExtra("authtokenType");
        // Depends on mLoginInProgress, which onCreate restored first; no username and no running
        // login gives true.
        mRequestNewAccount = mUsername == null && !mLoginInProgress;
        mConfirmCredentials = i.getBooleanExtra("confirmCredentials", false);
        mAutoLogin = i.getBooleanExtra(EXTRA_AUTO_LOGIN, false);
        mSimplifiedLoginStep = i.getIntExtra(EXTRA_SIMPLIFIED_LOGIN_STEP, STEP_INITIAL);

        // auto complete user/phone number for simplified login
        if (MainApp.isSimpleLoginModeOn() && mConfirmCredentials) {
            mSimpLoginCredUserName = null;
            // Simplified account names are "u" followed by the digits, as built on the
            // subscription screen; "u5551234567" yields "5551234567".
            if (mUsername != null && mUsername.charAt(0) == 'u') {
                mSimpLoginCredUserName = mUsername.substring(1, mUsername.length());
                mSimpLoginCredUserName = evaluatePhoneNumber(mSimpLoginCredUserName);
            }
        }

        if (MainApp.isSubscriptionModeOn() || MainApp.isSimpleLoginModeOn()) {
            return;
        }

        /*
         * Since the authenticator intent filter is also used for updating
         * account credentials via AccountManager.confirmCredentials() we verify
         * that there is only a single account per application.
         */
        NdmAccount account = NdmAccount.getCurrentNdmAccount();
        if (mRequestNewAccount) {
            if (null != account) {
                // Only allow one account per device.
                Toast.makeText(this, R.string.login_activity_loginfail_text_too_many_accounts,
                        Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, i);
                finish();
                return;
            }
        } else {
            // Another user's account, with no login running, sends RESULT_CANCELED back to the
            // caller and closes the activity.
            if (null != account) {
                if (!account.getUser().equals(mUsername) && !mLoginInProgress) {
                    // Not the same account!
                    Toast.makeText(this, R.string.login_activity_loginfail_text_too_many_accounts,
                            Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED, i);
                    finish();
                    return;
                } else {
                    // The stored password is reused unless credentials are being confirmed, in
                    // which case the user must type it. BUID and server already filled in, as
                    // after onNewIntent, are kept.
                    if (!mConfirmCredentials)
                        mPassword = account.getPassword();
                    if (TextUtils.isEmpty(mBuid))
                        mBuid = account.getBuid();
                    if (TextUtils.isEmpty(mServer))
                        mServer = account.getServer();
                }
            }
        }

        setContentView(R.layout.login_activity);

        mBuidEdit = (EditText) findViewById(R.id.buid_edit);
        mServerEdit = (EditText) findViewById(R.id.server_edit);
        mUsernameEdit = (IdentificationView) findViewById(R.id.username_idview);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mPasswordEdit.setTypeface(Typeface.DEFAULT);
        mPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
        mLeftButton = (Button) findViewById(R.id.ok_button);
        mRightButton = (Button) findViewById(R.id.cancel_button);

        // A link saved under "clickable_link_prefs" can prefill a new account; the key is removed
        // after it is read, so the link applies only once.
        SharedPreferences clPrefs = getSharedPreferences("clickable_link_prefs", 0);
        final String clickUrl = clPrefs.getString("preference_temp_omega_login_url", null);
        if (clickUrl != null) {
            retrieveOmegaLinkAccountInfo(clickUrl);
        }

        // With a known user every field is locked unless credentials are being confirmed, and the
        // password field and help text are hidden.
        if (!TextUtils.isEmpty(mUsername)) {
            mUsernameEdit.setLogin(mUsername);
            mUsernameEdit.setEnabled(mConfirmCredentials);
            mUsernameEdit.setFocusable(mConfirmCredentials);
            mPasswordEdit.setEnabled(mConfirmCredentials);
            mPasswordEdit.setFocusable(mConfirmCredentials);
            mPasswordEdit.setVisibility(View.GONE);
            mBuidEdit.setEnabled(mConfirmCredentials);
            mBuidEdit.setFocusable(mConfirmCredentials);
            mServerEdit.setEnabled(mConfirmCredentials);
            mServerEdit.setFocusable(mConfirmCredentials);
            TextView textView = (TextView) findViewById(R.id.help_text);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else if (clickUrl != null) {
            // Link values replace the form data only when all four were parsed; a partial link
            // changes nothing.
            if (username != null && pwd != null && buid != null && svr != null) {
                mUsername = username;
                mUsernameEdit.setLogin(mUsername);
                mPassword = pwd;
                mBuid = buid;
                mServer = svr;
            }
            clPrefs.edit().remove("preference_temp_omega_login_url").apply();
        }

        // set server credential defaults if debugging
        if (MainApp.isDebuggable(this)) {
            if (TextUtils.isEmpty(mPassword)) {
            }
            if (TextUtils.isEmpty(mBuid)) {
                mBuid = "mmi";
            }
            if (TextUtils.isEmpty(mServer)) {
                mServer = "ptt.carrier.example";
            }
        }

        mPasswordEdit.setText(mPassword);
        mBuidEdit.setText(mBuid);
        mServerEdit.setText(mServer);
        // Each cursor is moved to the end of its text; any exception thrown while doing so is
        // ignored.
        try {
            mPasswordEdit.setSelection(mPasswordEdit.getText().length());
        } catch (Exception ex) {
        }
        try {
            mBuidEdit.setSelection(mBuidEdit.getText().length());
        } catch (Exception ex) {
        }
        try {
            mServerEdit.setSelection(mServerEdit.getText().length());
        } catch (Exception ex) {
        }
        try {
            mUsernameEdit.setSelection(mUsernameEdit.getLogin().length());
        } catch (Exception ex) {
        }

        // A new account or an auto-login gets an editable form whose Save and Cancel act at once.
        if (mRequestNewAccount || mAutoLogin) {
            enableEdit();
            mLeftButton.setText(getResources().getString(R.string.save_label));
            mRightButton.setText(getResources().getString(R.string.cancel_label));

            mLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSubmit(v);
                }
            });

            mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCancel(v);
                }
            });

            if (mAutoLogin) {
                mPasswordEdit.setText(mPassword);
            }
        } else {
            // The stored outcome of the last attempt decides, through setupEditAccount, whether
            // Cancel stays enabled.
            mLoginAttemptState = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                    "preference_login_attempt_status", LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT);

            if (mEditInProgress || mLoginInProgress || mConfirmCredentials) {
                if (mLoginInProgress) {
                    // A login still running after recreation shows its progress dialog again.
                    showProgress(R.string.ui_activity_authenticating);
                }
                setupEditAccount();
            } else {
                disableEdit();
                mLeftButton.setText(getResources()
                        .getString(R.string.login_activity_change_password_button));
                mRightButton.setText(getResources().getString(R.string.edit_label));

                mLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changePassword();
                        finish();
                    }
                });

                mRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setupEditAccount();
                    }
                });

                // The Edit button keeps its handler but is hidden, so the read-only form offers
                // only Change password.
                mRightButton.setVisibility(View.INVISIBLE);
            }
        }

        // Auto-login submits only when a network is present. Otherwise checkWifiSettings shows its
        // dialog and the attempt is recorded as out of service or timeout.
        if (mAutoLogin) {
            if (checkWifiSettings()) {
                handleSubmit(mLeftButton);
            } else {
                mLoginAttemptState = LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT;
                saveLoginAttemptState(mLoginAttemptState);
            }
        }

        setupHelpURL();
    }

    /**
     * Called when a new Intent is delivered to a running Activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getStringExtra("username") == null
                && !MainApp.isSubscriptionModeOn() && !MainApp.isSimpleLoginModeOn()) {
            mBuid = "";
            mPassword = "";
            mServer = "";
        }
        onCreateHelper(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MainApp sees every key first; only keys it does not consume reach the default handling.
        return MainApp.handleKey(this, keyCode, event) ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * In simplified mode the back key walks the step machine back instead of leaving, and it is
     * ignored while migration is being chosen. After a wrong-credential failure, back never leaves
     * the screen in any mode.
     */
    @Override
    public void onBackPressed() {
        if (MainApp.isSimpleLoginModeOn()) {
            if (MainApp.isMigrationConsidered() && MainApp.migrationInChoice()) {
                return;
            }
            switch (mSimplifiedLoginStep) {
                case STEP_INITIAL:
                    if (mLoginAttemptState != LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL) {
                        finish();
                    }
                    break;
                case STEP_GET_CHALLENGE_CODE:
                    mSimplifiedLoginStep = STEP_INITIAL;
                    handleSimplifiedLogin();
                    break;
                case STEP_SEND_CHALLENGE_CODE:
                    mSimplifiedLoginStep = STEP_GET_CHALLENGE_CODE;
                    handleSimplifiedLogin();
                    break;
                case STEP_SEND_PASSWORD:
                    // Going back from the password screen returns to the phone-number screen.
                    // Clearing both passwords keeps a later STEP_INITIAL screen from logging in
                    // with them by itself.
                    mSimplifiedLoginStep = STEP_GET_CHALLENGE_CODE;
                    mNewPasswordText = null;
                    mConfirmPasswordText = null;
                    handleSimplifiedLogin();
                    break;
                default:
                    if (mLoginAttemptState != LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL) {
                        super.onBackPressed();
                    }
                    break;
            }
        } else {
            if (mLoginAttemptState != LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Nothing happens when the manager is missing or no view has focus, because the window token
     * comes from the focused view.
     */
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Cancel the authentication attempt.
     * 
     * @param view The Cancel button.
     */
    public void handleCancel(View view) {
        // The keyboard is hidden before finishing, so it does not stay open over the next screen.
        hideInputMethod();
        finish();
    }

    /**
     * Handle a click on the Save or OK button.
     * 
     * @param view The OK or Save button.
     */
    public void handleSubmit(View view) {
        String user = mUsernameEdit.getUserId();
        String pass = mPasswordEdit.getText().toString();

        if (("##6564#".equals(user) && user.equals(pass))) {
            mUsernameEdit.setUserId("");
            mPasswordEdit.setText("");
            startXmppConnectionSettingsActivity();
        } else if (("##84626#".equals(user) && user.equals(pass))) {
            mUsernameEdit.setUserId("");
            mPasswordEdit.setText("");
            new HiddenApnCheckDialogFragment().show(getSupportFragmentManager(), null);
        } else {
            OLog.i(TAG, "User is attempting to log in");
            // Detach first so that the login starts from a clean state.
            MainApp ndm = MainApp.getInstance();
            if (ndm.isAttached()) {
                ndm.detach();
            }
            handleLogin();
        }
    }

    /**
     * Debuggable builds open the connection settings directly. Other builds first ask for a
     * password that HiddenSettingsUnlocker must accept; a wrong entry just closes the dialog.
     */
    private void startXmppConnectionSettingsActivity() {
        if(MainApp.isDebuggable(this)) {
            final Intent intent = new Intent(getApplicationContext(), XmppConnectionSettingsActivity.class);
            intent.putExtra("atlogin", true);
            startActivity(intent);
        } else {
            FrameLayout layout = new FrameLayout(this);
            final EditText hiddenSettingsPasswordEdit = new EditText(this);
            hiddenSettingsPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hiddenSettingsPasswordEdit.setPadding(20, 40, 20, 40);
            layout.addView(hiddenSettingsPasswordEdit);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Password")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (HiddenSettingsUnlocker.checkPassword(hiddenSettingsPasswordEdit
                                    .getText().toString())) {
                                final Intent intent = new Intent(getApplicationContext(),
                                        XmppConnectionSettingsActivity.class);
                                intent.putExtra("atlogin", true);
                                startActivity(intent);
                            }
                            dialog.cancel();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setView(layout);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Disable editing of the username/password.
     */
    private void disableEdit() {
        mUsernameEdit.removeTextChangedListener(mTextEditorWatcher);
        mPasswordEdit.removeTextChangedListener(mTextEditorWatcher);
        mBuidEdit.removeTextChangedListener(mTextEditorWatcher);
        mServerEdit.removeTextChangedListener(mTextEditorWatcher);
        setEditTextEditable((ViewGroup) findViewById(R.id.account_layout), false);
    }

    /**
     * Enable editing of the username/password.
     */
    private void enableEdit() {
        mUsernameEdit.addTextChangedListener(mTextEditorWatcher);
        mPasswordEdit.addTextChangedListener(mTextEditorWatcher);
        mBuidEdit.addTextChangedListener(mTextEditorWatcher);
        mServerEdit.addTextChangedListener(mTextEditorWatcher);
        setEditTextEditable((ViewGroup) findViewById(R.id.account_layout), true);

        if (mRequestNewAccount) {
            mUsernameEdit.addTextChangedListener(mTextEditorWatcher);
        } else {
            mPasswordEdit.setText("");
            mPasswordEdit.requestFocus();
        }
        checkFields();
    }

    /**
     * Only direct children of root whose class is exactly EditText change; subclasses and views
     * nested deeper keep their state. The flag is recorded first, so it is saved even when no
     * field changes.
     */
    private void setEditTextEditable(ViewGroup root, boolean editable) {
        mEditInProgress = editable;
        for (int i = 0; i < root.getChildCount(); ++i) {
            View v = root.getChildAt(i);
            Class<? extends View> c = v.getClass();
            if (c == EditText.class) {
                v.setEnabled(editable);
                v.setFocusable(editable);
                v.setFocusableInTouchMode(editable);
            }
        }
    }

    /**
     * Re-runs checkFields on every text change in any watched field.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkFields();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Save is enabled only when login, password, BUID and server are all non-empty; an empty
     * server, for example, keeps it disabled.
     */
    private void checkFields() {
        if (!TextUtils.isEmpty(mUsernameEdit.getLogin())
                && !TextUtils.isEmpty(mPasswordEdit.getText().toString())
                && !TextUtils.isEmpty(mBuidEdit.getText().toString())
                && !TextUtils.isEmpty(mServerEdit.getText().toString())) {
            mLeftButton.setEnabled(true);
        } else {
            mLeftButton.setEnabled(false);
        }
    }

    /**
     * Opens ChangePasswordActivity; the button's handler finishes this activity right after.
     */
    private void changePassword() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the logged in account to the caller and opens the main screen.
     */
    protected void finishLogin() {
        final Intent intent = new Intent();
        mAuthtoken = mPassword;
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountHelper.getAccountType(mContext));

        if (mAuthtokenType != null
                && mAuthtokenType.equals("com.motorola.ptt")) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, mAuthtoken);
        }
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);

        // Start MainActivity.
        Intent intentMain = new Intent(this, MainActivity.class);
        intentMain.putExtra("extra_show_contacts", true);
        startActivity(intentMain);

        finish();

        // initial contact discovery
        ContactDiscoveryManager.getInstance().runContactDiscovery();
    }

    /**
     * Handle the result of a login attempt.
     */
    private void onAuthenticationResult(int result) {
        OLog.v(TAG, "onAuthenticationResult, result = " + result);

        mLoginInProgress = false;
        // hasMessages has to be read before the removeMessages call below, because it would always
        // be false afterwards. True means no timeout was pending: it had already fired or had
        // never been posted.
        final boolean hadTimedout = !mHandler.hasMessages(LOGIN_TIMEOUT); // keep fact to be used later
        mHandler.removeMessages(LOGIN_TIMEOUT);
        ((MainApp) getApplication()).enableServiceEnabledListener(result == LOGIN_ATTEMPT_STATE_SUCCESS);

        if (!isFinishing()) {
            hideProgress();
            switch (result) {
                case LOGIN_ATTEMPT_STATE_SUCCESS:
                    if (!mConfirmCredentials) {
                        finishLogin();
                    } else {
                        finishConfirmCredentials(true);
                    }
                    break;
                case LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT:
                case LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL:
                    // A failed first login removes the account made for it; a new user with a
                    // rejected password, for example, leaves no account behind.
                    if (mRequestNewAccount) {
                        Account account = AccountHelper.getCurrentAccount(this);
                        if (account != null) {
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                mAccountManager.removeAccount(account, null, new Handler());
                            } else {
                                mAccountManager.removeAccount(account, this, null, new Handler());
                            }
                            if (MainApp.isMigrationConsidered()) {
                                MainApp.setMigrationStatus(6);
                            }

                        }
                    }
                    // Detaching ends the attempt in both failure cases, so the next try starts
                    // from a clean state.
                    MainApp.getInstance().detach();
                    // OOS or timeout reason should predominate
                    if (result == LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT) {
                        // The timeout dialog is shown when there is no network or the timeout has
                        // fired. A not-authorized reply for a new account, with a network present
                        // and the timeout still pending, shows nothing further.
                        if (!checkWifiSettings() || hadTimedout) {
                            Intent i = new Intent();
                            i.setClass(AuthenticatorActivity.this, LoggedOutActivity.class);
                            i.putExtra(
                                    "dlg_title",
                                    AuthenticatorActivity.this
                                            .getString(R.string.login_activity_login_timeout_title));
                            i.putExtra(
                                    "dlg_message",
                                    AuthenticatorActivity.this
                                            .getString(R.string.login_activity_login_timeout_message));
                            i.putExtra("dlg_type", LoggedOutActivity.ID_LOGIN_TIMEOUT_FAILURE);
                            try {
                                AuthenticatorActivity.this.startActivity(i);
                            } catch (Exception e) {
                                OLog.v(TAG,
                                        "onAuthenticationResult "
                                                + "show login timeout dialog, could not start activity",
                                        e);
                            }
                        }
                    }
                    // Disable right button when the login failed.
                    if (!MainApp.isSubscriptionModeOn() && !MainApp.isSimpleLoginModeOn()) {
                        mRightButton.setEnabled(false);
                    }

                    // Any account activation under way is cleaned up after a failed attempt.
                    OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
                    if (mgr != null) {
                        mgr.cleanup();
                    }
                    break;
                case LOGIN_ATTEMPT_STATE_INTERNET_CONNECTIVITY_ISSUE:
                    MainApp.showConnectivityErrorDialog(this);
                    break;
            }
            // The result becomes the new state that onBackPressed and setupEditAccount consult,
            // and it is persisted through MainApp.
            mLoginAttemptState = result;
            saveLoginAttemptState(mLoginAttemptState);
        }
    }

    /**
     * Stores the checked password on the account named by mUsername and reports the outcome under
     * KEY_BOOLEAN_RESULT.
     */
    protected void finishConfirmCredentials(boolean result) {
        final Account account = new Account(mUsername, AccountHelper.getAccountType(mContext));
        mAccountManager.setPassword(account, mPassword);

        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens an indeterminate dialog that cannot be cancelled. The key listener returns true only
     * for the search key, so that key is consumed and every other key gets the dialog's default
     * handling. Each call replaces mProgressDialog, which is why callers hide an older dialog
     * first.
     */
    private void showProgress(@StringRes int id) {
        mProgressDialog = ProgressDialog.show(this, null, getText(id), true, false);
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return KeyEvent.KEYCODE_SEARCH == keyCode;
            }
        });

    }

    /**
     * Does nothing when no dialog is open, so it can be called more than once for the same
     * attempt.
     */
    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Returns whether NetworkUtils reports a connection. When it does not, a dialog is also shown
     * whose OK button opens the Wi-Fi settings, and callers treat false as a reason to stop.
     */
    private boolean checkWifiSettings() {
        boolean connected = NetworkUtils.isNetworkConnected(this);
        if (!connected) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.network_not_available)
                    .setMessage(R.string.setup_wifi)
                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.cancel_label, null)
                    .show();
        }
        return connected;
    }

    /**
     * Forwards to MainApp; the parameter shadows the field of the same name.
     */
    private void saveLoginAttemptState(int mLoginAttemptState) {
        ((MainApp) this.getApplication()).saveLoginAttemptState(mLoginAttemptState);
    }

    /**
     * Draws the shared screen used by subscription mode and the first simplified step, prefills
     * it, and wires the login, register and forgot-password controls; it can also press login by
     * itself. The login button validates input, builds mNiiAccount, posts the one-minute timeout
     * and passes control to attemptLogin on a worker thread.
     */
    @SuppressLint("NewApi")
    private void handleSubscriptionAndInitialSimpLogin() {
        setContentView(R.layout.subscription_login);

        mUsernameEdit = (IdentificationView) findViewById(R.id.username_idview);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);

        if (MainApp.isSimpleLoginModeOn()) {
            setTitle(R.string.app_name);
            if (!TextUtils.isEmpty(mPhoneNumber)) {
                mUsernameEdit.setLogin(mPhoneNumber);
            }
            // The new password chosen on the last simplified step is placed here so this screen
            // can log in with it.
            if (!TextUtils.isEmpty(mNewPasswordText)) {
                mPasswordEdit.setText(mNewPasswordText);
            }
            mPasswordEdit.setTypeface(Typeface.DEFAULT);
            TextView help = (TextView) findViewById(R.id.sub_help_text);
            help.setText(R.string.simp_login_register_text);
        } else {
            setTitle(R.string.sub_title);
        }

        if (mAutoLogin) {
            // The stored NII account is "login;password", or in simplified mode "u" plus the
            // number, ";" and a Base64 password. The 'u' is skipped and the text after the first
            // ';' becomes the password; "u5551234;X" gives the login "5551234".
            String existing_account_info = AccountHelper.getNIIAccount(this);
            if (existing_account_info != null) {
                mUsernameEdit.setLogin(existing_account_info.substring(
                        MainApp.isSimpleLoginModeOn() ? 1 : 0, existing_account_info.indexOf(';')));
                if (!MainApp.isSimpleLoginModeOn()) {
                    mPasswordEdit.setText(existing_account_info.substring(
                            existing_account_info.indexOf(';') + 1, existing_account_info.length()));
                } else {
                    String encrypted_password = existing_account_info.substring(
                            existing_account_info.indexOf(';') + 1, existing_account_info.length());
                    String password = new String(Base64.decode(encrypted_password, Base64.DEFAULT));
                    mPasswordEdit.setText(password);
                }
            }
        } else {
            if (MainApp.isSimpleLoginModeOn() && mConfirmCredentials) {
                mUsernameEdit.setLogin(mSimpLoginCredUserName);
            } else if (MainApp.isSubscriptionModeOn() && mConfirmCredentials) {
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(this);
                mUsernameEdit
                        .setLogin(preferences.getString(SUBSCRIPTION_LOGIN_EMAIL_USERNAME, null));
            }
        }

        setupHelpURL();

        mLoginButton = (Button) findViewById(R.id.ok_button1);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = mUsernameEdit.getUserId();
                String pass = mPasswordEdit.getText().toString();
                // The same hidden codes as handleSubmit, plus one more that opens
                // EndUserLoggingActivity.
                if (("##6564#".equals(user) && user.equals(pass))) {
                    mUsernameEdit.setUserId("");
                    mPasswordEdit.setText("");
                    startXmppConnectionSettingsActivity();
                } else if (("##33284#".equals(user) && user.equals(pass))) {
                    mUsernameEdit.setUserId("");
                    mPasswordEdit.setText("");
                    Intent intent = new Intent(getApplicationContext(),
                            EndUserLoggingActivity.class);
                    startActivity(intent);
                } else if (("##84626#".equals(user) && user.equals(pass))) {
                    mUsernameEdit.setUserId("");
                    mPasswordEdit.setText("");
                    new HiddenApnCheckDialogFragment().show(getSupportFragmentManager(), null);
                } else {
                    boolean inputsuccess = false;
                    if (MainApp.isSimpleLoginModeOn()) {
                        // Simplified mode accepts the input only when the number contains digits
                        // and the password has 8 to 20 characters.
                        mPhoneNumber = evaluatePhoneNumber(mUsernameEdit.getLogin());
                        mPasswordText = evaluatePassword(mPasswordEdit.getText().toString());
                        if (!TextUtils.isEmpty(mPhoneNumber) && !TextUtils.isEmpty(mPasswordText)) {
                            inputsuccess = true;
                        }
                    } else {
                        if (!TextUtils.isEmpty(mUsernameEdit.getLogin())
                                && !TextUtils.isEmpty(mPasswordEdit.getText().toString())) {
                            inputsuccess = true;
                        }
                        // The typed login is saved even when the password is empty, so a later
                        // confirm-credentials pass can prefill it.
                        if (MainApp.isSubscriptionModeOn()) {
                            SharedPreferences preferences = PreferenceManager
                                    .getDefaultSharedPreferences(mContext);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(SUBSCRIPTION_LOGIN_EMAIL_USERNAME, mUsernameEdit
                                    .getLogin().toString());
                            editor.apply();
                        }
                    }

                    if (inputsuccess) {
                        if (checkWifiSettings()) {
                            showProgress(R.string.simp_login_please_wait);
                            // This is the only login timeout for these modes, because handleLogin
                            // posts its own only in classic mode.
                            mHandler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, LOGIN_TIMEOUT_TIMER);
                            // Auto-login is cleared so that resuming this screen does not press
                            // login again.
                            mAutoLogin = false;
                            if (MainApp.isSimpleLoginModeOn()) {
                                // Android's Base64.DEFAULT wraps lines and ends its output with a
                                // newline, so the stored string carries one after the encoded
                                // password.
                                mNiiAccount = "u"
                                        + mPhoneNumber
                                        + ";"
                                        + Base64
                                                .encodeToString(mPasswordText.getBytes(), Base64.DEFAULT);
                            } else {
                                mNiiAccount = String.format("%s;%s",
                                        mUsernameEdit.getLogin(),
                                        mPasswordEdit.getText().toString());
                            }
                            attemptLogin(mNiiAccount);
                        }
                    } else {
                        // Input that fails the checks gets the password alert instead of a
                        // request.
                        AuthenticatorActivity.this.showAlert(R.string.login_activity_loginfail_text_pwonly);
                    }
                }
            }
        });

        Button register = (Button) findViewById(R.id.reg_sub);
        // In simplified mode the register button starts the challenge-code flow; it is disabled
        // while credentials are being confirmed.
        if (MainApp.isSimpleLoginModeOn()) {
            register.setText(R.string.simp_login_register);
            if (mConfirmCredentials) {
                register.setEnabled(false);
            }
        }

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainApp.isSimpleLoginModeOn()) {
                    String url = "https://store.example/";
                    OLog.v(TAG, "URL: " + url);
                    final Intent intent = new Intent(AuthenticatorActivity.this,
                            WebviewActivity.class);
                    intent.putExtra("url-to-show", url);
                    startActivity(intent);
                } else {
                    mSimplifiedLoginStep = STEP_GET_CHALLENGE_CODE;
                    handleSimplifiedLogin();
                }
            }
        });

        boolean loginInformationProvided = !TextUtils.isEmpty(mUsernameEdit.getLogin().toString())
                && !TextUtils.isEmpty(mPasswordEdit.getText().toString());
        // True after the password step: simp_login_send_password left the two new-password fields
        // equal, and the step machine returned to STEP_INITIAL.
        boolean cameFromAccountRegistration = !TextUtils.isEmpty(mNewPasswordText)
                && mNewPasswordText.equals(mConfirmPasswordText);

        if (loginInformationProvided && (mAutoLogin || cameFromAccountRegistration)) {
            // callOnClick exists only from API 15; older releases use performClick, which also
            // plays the click sound.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                mLoginButton.performClick();
            } else {
                mLoginButton.callOnClick();
            }
        }

        SpannableStringBuilder strBuilder = new SpannableStringBuilder();
        final Spannable span = Spannable.Factory.getInstance().newSpannable(
                getResources().getText(R.string.forgot_password));
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(AuthenticatorActivity.this,
                        WebviewActivity.class);
                // In simplified mode, a forgotten password removes the current account when
                // credentials are being confirmed, turns the flow into a new-account registration
                // and jumps to the challenge-code step.
                if (MainApp.isSimpleLoginModeOn()) {
                    if (mConfirmCredentials) {
                        simpLoginRemoveAccount();
                        mConfirmCredentials = false;
                        mRequestNewAccount = true;

                    }
                    mSimplifiedLoginStep = STEP_GET_CHALLENGE_CODE;
                    handleSimplifiedLogin();
                } else {
                    String url = "https://store.example/users/password/new";
                    intent.putExtra("url-to-show", url);
                    startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        strBuilder.append(span);

        TextView textView = (TextView) findViewById(R.id.forgot_password);
        textView.setText(strBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Outside simplified mode the dialog is kept, so onResume can dismiss it. In simplified mode
     * an id that is not positive, as when mErrorMessage was never set, shows nothing.
     */
    void showAlert(int errorMsg) {
        if (!MainApp.isSimpleLoginModeOn()) {
            mSubInfoDialog = new AlertDialog.Builder(AuthenticatorActivity.this)
                    .setMessage(errorMsg).setNeutralButton(R.string.ok_label, null).show();
        } else {
            if (errorMsg > 0) {
                new AlertDialog.Builder(AuthenticatorActivity.this)
                        .setMessage(errorMsg)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                null).show();
            }
        }
    }

    /**
     * Draws a screen only when the step has changed since the last draw. A resend from the
     * send-code screen, for example, ends back at STEP_SEND_CHALLENGE_CODE and keeps that screen
     * and its countdown. Each draw reloads the stored login-attempt state.
     */
    private void handleSimplifiedLogin() {
        if (mSimplifiedLoginStep != mLastSimplifiedLoginStep) {
            mLastSimplifiedLoginStep = mSimplifiedLoginStep;

            mLoginAttemptState = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                    "preference_login_attempt_status", LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT);

            switch (mSimplifiedLoginStep) {
                case STEP_INITIAL:
                    handleSubscriptionAndInitialSimpLogin();
                    break;
                case STEP_GET_CHALLENGE_CODE:
                    simpLoginGetChallengeCode();
                    break;
                case STEP_SEND_CHALLENGE_CODE:
                    simp_login_send_challenge_code();
                    break;
                case STEP_SEND_PASSWORD:
                    simp_login_send_password();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Phone-number screen. A receiver left from an earlier code is dropped, and the number is
     * prefilled from the SIM line number when none was typed. A tap validates the number and
     * language; with SMS permission it registers the receiver and requests a code. Otherwise
     * nothing is sent here, and onRequestPermissionsResult sends the request when the answer to
     * that permission request arrives.
     */
    private void simpLoginGetChallengeCode() {
        unregisterSmsReceiver();

        setContentView(R.layout.simplified_login);
        mToolbar = (Toolbar) findViewById(R.id.tool_bar);

        mToolbar.setTitle(R.string.simp_login_challenge_title);
        TextView announcetext = (TextView) findViewById(R.id.simp_login_announce_text);
        announcetext.setVisibility(View.VISIBLE);
        mPhone = (IdentificationView) findViewById(R.id.simp_login_phonenumber_idview);
        mPhone.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(mPhoneNumber)) {
            mPhoneNumber = TelephonyUtils.getLine1Number(mContext);
            mPhoneNumber = evaluatePhoneNumber(mPhoneNumber);
        }
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            mPhone.setLogin(mPhoneNumber);
        }
        mGetChallengeCodeButton = (Button) findViewById(R.id.simp_login_get_challenge_code_button);
        mGetChallengeCodeButton.setVisibility(View.VISIBLE);

        mGetChallengeCodeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkWifiSettings()) {
                    mPhoneNumber = evaluatePhoneNumber(mPhone.getLogin());
                    mLanguageCode = getLanguageCode();
                    if (!TextUtils.isEmpty(mPhoneNumber) && !TextUtils.isEmpty(mLanguageCode)) {
                        if (PermissionManager.hasSmsPermissions(AuthenticatorActivity.this, REQUEST_SMS_PERMISSION)) {
                            registerSmsReceiver();
                            requestChallengeCode();
                        } else {
                            OLog.v(TAG, "SMS permission not granted. Unable to read challenge code.");
                        }
                    } else {
                        showAlert(mErrorMessage);
                    }
                }
            }
        });
    }

    /**
     * Countdown that runs every 1000 ms, starting at once from CHALLENGE_CODE_TIMEOUT. The first
     * tick shows "29s", and on reaching 0 it restores the label, enables resend and stops. Any
     * earlier timer is cancelled first, so only one countdown updates the button.
     */
    private void scheduleChallengeCodeTimer() {
        TimerTask t = new TimerTask() {

            private int timer = CHALLENGE_CODE_TIMEOUT;

            private final TransformationMethod mTransformationMethod = mResendChallengeCodeButton
                    .getTransformationMethod();

            @Override
            public void run() {
                --timer;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (timer > 0) {
                            // The button's transformation method is removed while counting, so the
                            // "Ns" text appears exactly as written; it is restored for the normal
                            // label.
                            mResendChallengeCodeButton.setTransformationMethod(null);
                            mResendChallengeCodeButton.setText(String.format("%ds", timer));
                        } else {
                            mResendChallengeCodeButton.setTransformationMethod(mTransformationMethod);
                            mResendChallengeCodeButton
                                    .setText(R.string.simp_login_retry_get_challenge_code);
                            mResendChallengeCodeButton.setEnabled(true);
                            // Runnable has no cancel method, so this call resolves to the
                            // enclosing TimerTask and stops further ticks.
                            cancel();
                        }
                    }
                });
            }
        };
        if (mChallengeCodeTimer != null) {
            mChallengeCodeTimer.cancel();
            mChallengeCodeTimer.purge();
        }
        mChallengeCodeTimer = new Timer();
        mChallengeCodeTimer.scheduleAtFixedRate(t, 0, 1000);
        mResendChallengeCodeButton.setEnabled(false);
    }

    /**
     * Code-entry screen. It shows the number from mPhone, treats the wrong-number text as a back
     * press and starts the resend countdown. Send accepts only a six-digit code. SmsReceiver can
     * also deliver a code straight to sendChallengeCode without the user.
     */
    void simp_login_send_challenge_code() {
        setContentView(R.layout.simplified_login);
        mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        mToolbar.setTitle(R.string.simp_login_challenge_title);

        TextView entercodetext = (TextView) findViewById(R.id.simp_login_enter_code_text);
        entercodetext.setVisibility(View.VISIBLE);

        TextView smsConfirmationText = (TextView) findViewById(R.id.simp_login_sms_confirmation_text);
        smsConfirmationText.setVisibility(View.VISIBLE);

        TextView smsConfirmationPhoneNumber = (TextView) findViewById(R.id.simp_login_sms_confirmation_phone_number);
        smsConfirmationPhoneNumber.setVisibility(View.VISIBLE);
        smsConfirmationPhoneNumber.setText(mPhone.getFormattedLogin());

        TextView smsWrongNumber = (TextView) findViewById(R.id.simp_login_sms_wrong_number_message);
        smsWrongNumber.setVisibility(View.VISIBLE);
        smsWrongNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mChallengeCode = (EditText) findViewById(R.id.simp_login_challenge_code);
        mChallengeCode.setVisibility(View.VISIBLE);

        mResendChallengeCodeButton = (Button) findViewById(R.id.simp_login_retry_get_challenge_code_button);
        mResendChallengeCodeButton.setVisibility(View.VISIBLE);
        mResendChallengeCodeButton.setEnabled(false);

        scheduleChallengeCodeTimer();

        mSendChallengeCodeButton = (Button) findViewById(R.id.simp_login_send_challenge_code_button);
        mSendChallengeCodeButton.setVisibility(View.VISIBLE);

        // Unlike the first request, the number is not read from a field here; the one already in
        // mPhoneNumber is sent again.
        mResendChallengeCodeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkWifiSettings()) {
                    mLanguageCode = getLanguageCode();
                    if (!TextUtils.isEmpty(mPhoneNumber) && !TextUtils.isEmpty(mLanguageCode)) {
                        if (PermissionManager.hasSmsPermissions(AuthenticatorActivity.this, REQUEST_SMS_PERMISSION)) {
                            registerSmsReceiver();
                            scheduleChallengeCodeTimer();
                            requestChallengeCode();
                        } else {
                            OLog.v(TAG, "SMS permission not granted. Unable to read challenge code.");
                        }
                    } else {
                        showAlert(mErrorMessage);
                    }
                }
            }
        });

        mSendChallengeCodeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkWifiSettings()) {
                    mChallengeCodeText = evaluateChallengeCode(mChallengeCode.getText().toString());
                    if (!TextUtils.isEmpty(mPhoneNumber) && !TextUtils.isEmpty(mChallengeCodeText)) {
                        sendChallengeCode(mChallengeCodeText);
                    } else {
                        showAlert(mErrorMessage);
                    }
                }
            }
        });
    }

    /**
     * Password screen of the registration. SMS listening stops because the code has already been
     * accepted, and earlier passwords are cleared. A tap requires both fields to hold the same 8
     * to 20 characters, then sends them with the stored challenge code on a worker thread.
     */
    void simp_login_send_password() {
        unregisterSmsReceiver();

        mConfirmPasswordText = null;
        mNewPasswordText = null;
        setContentView(R.layout.simplified_login);
        mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        mToolbar.setTitle(R.string.simp_login_challenge_title);

        TextView createpwtext = (TextView) findViewById(R.id.simp_login_choose_password_text);
        createpwtext.setVisibility(View.VISIBLE);

        mSimpLoginNewPassword = (EditText) findViewById(R.id.simp_login_new_password_edit);
        mSimpLoginNewPassword.setVisibility(View.VISIBLE);
        mSimpLoginNewPassword.setTypeface(Typeface.DEFAULT);

        mSimpLoginConfirmPassword = (EditText) findViewById(R.id.simp_login_confirm_password_edit);
        mSimpLoginConfirmPassword.setVisibility(View.VISIBLE);
        mSimpLoginConfirmPassword.setTypeface(Typeface.DEFAULT);

        mSendPasswordButton = (Button) findViewById(R.id.simp_login_send_password_button);
        mSendPasswordButton.setVisibility(View.VISIBLE);

        mSendPasswordButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkWifiSettings()) {
                    mNewPasswordText = evaluatePassword(mSimpLoginNewPassword.getText().toString());
                    mConfirmPasswordText = evaluatePassword(mSimpLoginConfirmPassword.getText()
                            .toString());
                    if (!TextUtils.isEmpty(mPhoneNumber)
                            && !TextUtils.isEmpty(mNewPasswordText)
                            && mNewPasswordText.equals(mConfirmPasswordText)) {
                        showProgress(R.string.simp_login_please_wait);
                        mHandler.sendEmptyMessageDelayed(SIMP_LOGIN_TIMEOUT, LOGIN_TIMEOUT_TIMER);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SimplifiedLoginRetrieval check = new SimplifiedLoginRetrieval();
                                try {
                                    // The last argument is 3 here, against 1 in
                                    // requestChallengeCode and 2 in sendChallengeCode, the same
                                    // values as the STEP constants of those screens.
                                    mStatus = check.registerOmicronUser(AuthenticatorActivity.this,
                                            mPhoneNumber, null, mChallengeCodeText,
                                            mNewPasswordText, 3);
                                    mHandler.sendEmptyMessage(SIMP_LOGIN_STEP_DONE_MSG);
                                    hideProgress();
                                    mHandler.removeMessages(SIMP_LOGIN_TIMEOUT);
                                } catch (IOException e) {
                                    handleException(e);
                                }
                            }
                        }).start();
                    } else {
                        // Two different valid passwords get the mismatch alert; anything else gets
                        // the message left by the last failed check.
                        if (mNewPasswordText != null
                                && !mNewPasswordText.equals(mConfirmPasswordText)) {
                            showAlert(R.string.password_not_match);
                        } else {
                            showAlert(mErrorMessage);
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps the device language to the server's code: "en" to 1, "pt" to 2, "es" to 3, and anything
     * else, for example French, to 1. The result is never empty, so callers' empty checks on it
     * always pass.
     */
    String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        int code;

        OLog.v(TAG, "The language code is:" + language);

        if (language.equals("en")) {
            code = 1;
        } else if (language.equals("pt")) {
            code = 2;
        } else if (language.equals("es")) {
            code = 3;
        } else {
            // Only Portuguese, English and Spanish are supported so far.
            code = 1;
        }
        return String.valueOf(code);
    }

    /**
     * Moves the step according to the server's response code and shows an alert for several error
     * codes. For example, step GET with "SUCCESS_00" becomes SEND_CHALLENGE_CODE and returns true,
     * while "ERROR_06" shows its alert and returns to GET. Codes that change nothing leave the
     * step as it is, so handleSimplifiedLogin draws nothing new. A null result returns false and
     * changes nothing.
     */
    boolean processResponseCode(SimplifiedLoginRetrieval.SimplifiedLoginResult result) {
        boolean ret = false;

        if (result == null) {
            return ret;
        }

        OLog.v(TAG, "Server response code is:" + result.response_code);

        if (result.response_code.equals("SUCCESS_00")
                || result.response_code.equals("FF")) {
            OLog.v(TAG, "mSimplifiedLoginStep is:" + mSimplifiedLoginStep);
            if (mSimplifiedLoginStep == STEP_GET_CHALLENGE_CODE) {
                mSimplifiedLoginStep = STEP_SEND_CHALLENGE_CODE;
            } else if (mSimplifiedLoginStep == STEP_SEND_CHALLENGE_CODE) {
                mSimplifiedLoginStep = STEP_SEND_PASSWORD;
            } else if (mSimplifiedLoginStep == STEP_SEND_PASSWORD) {
                mSimplifiedLoginStep = STEP_INITIAL;
            }
            ret = true;
        } else if (result.response_code.equals("SUCCESS_01")) {
            mSimplifiedLoginStep = STEP_GET_CHALLENGE_CODE;
        } else if (result.response_code.equals("SUCCESS_02")) {
            if (mSimplifiedLoginStep == STEP_SEND_CHALLENGE_CODE) {
                mSimplifiedLoginStep = STEP_SEND_PASSWORD;
            }
            ret = true;
        } else if (result.response_code.equals("SUCCESS_03")) {
            mSimplifiedLoginStep = STEP_GET_CHALLENGE_CODE;
        } else if (result.response_code.equals("SUCCESS_04")) {
            mSimplifiedLoginStep = STEP_SEND_PASSWORD;
            ret = true;
        } else if (result.response_code.equals("SUCCESS_05")) {
            showAlert(R.string.simp_login_ERROR_05);
            mSimplifiedLoginStep = STEP_SEND_CHALLENGE_CODE;
        } else if (result.response_code.equals("SUCCESS_06")) {
            ;
        } else if (result.response_code.equals("ERROR_01")) {
            ;
        } else if (result.response_code.equals("ERROR_02")) {
            showAlert(R.string.simp_login_try_again);
        } else if (result.response_code.equals("ERROR_03")) {
            showAlert(R.string.simp_login_ERROR_08);
        } else if (result.response_code.equals("ERROR_04")) {
            showAlert(R.string.simp_login_ERROR_04);
            mSimplifiedLoginStep = STEP_SEND_CHALLENGE_CODE;
        } else if (result.response_code.equals("ERROR_05")) {
            showAlert(R.string.simp_login_ERROR_05);
            mSimplifiedLoginStep = STEP_SEND_CHALLENGE_CODE;
        } else if (result.response_code.equals("ERROR_06")) {
            showAlert(R.string.simp_login_ERROR_06);
            mSimplifiedLoginStep = STEP_GET_CHALLENGE_CODE;
        } else if (result.response_code.equals("ERROR_07")) {
            showAlert(R.string.simp_login_ERROR_07);
            mSimplifiedLoginStep = STEP_SEND_PASSWORD;
        } else if (result.response_code.equals("ERROR_08")) {
            showAlert(R.string.simp_login_ERROR_08);
        } else if (result.response_code.equals("ERROR_09")) {
            showAlert(R.string.simp_login_ERROR_09);
        } else if (result.response_code.equals("ERROR_10")) {
            ;
        } else if (result.response_code.equals("ERROR_11")) {
            ;
        } else if (result.response_code.equals("ERROR_12")) {
            ;
        } else if (result.response_code.equals("ERROR_13")) {
            showAlert(R.string.simp_login_ERROR_13);
            mSimplifiedLoginStep = STEP_GET_CHALLENGE_CODE;
        } else if (result.response_code.equals("ERROR_14")) {
            ;
        } else if (result.response_code.equals("ERROR_15")) {
            ;
        }
        return ret;
    }

    /**
     * Hides any older progress dialog before showing a new one, posts the one-minute
     * SIMP_LOGIN_TIMEOUT, and sends the number and language on a worker thread. The step is set to
     * GET after the reply, so a success always moves to the send-code screen, also for a resend
     * from that screen.
     */
    private void requestChallengeCode() {
        hideProgress();
        showProgress(R.string.simp_login_please_wait);
        mHandler.sendEmptyMessageDelayed(SIMP_LOGIN_TIMEOUT, LOGIN_TIMEOUT_TIMER);

        new Thread(new Runnable() {
            @Override
            public void run() {
                SimplifiedLoginRetrieval check = new SimplifiedLoginRetrieval();
                try {
                    mStatus = check.registerOmicronUser(AuthenticatorActivity.this,
                            mPhoneNumber, mLanguageCode, null, null, 1);
                    mSimplifiedLoginStep = STEP_GET_CHALLENGE_CODE;
                    mHandler.sendEmptyMessage(SIMP_LOGIN_STEP_DONE_MSG);
                } catch (IOException e) {
                    handleException(e);
                } finally {
                    // Runs on failure too, after handleException has already done the same; hiding
                    // and removing twice have no further effect.
                    hideProgress();
                    mHandler.removeMessages(SIMP_LOGIN_TIMEOUT);
                }
            }
        }).start();
    }

    /**
     * Called by the Send button and by SmsReceiver. The code is stored before the request, so the
     * password step can send it after the server accepts it.
     */
    private void sendChallengeCode(final String challengeCode) {
        hideProgress();
        showProgress(R.string.simp_login_please_wait);
        mHandler.sendEmptyMessageDelayed(SIMP_LOGIN_TIMEOUT, LOGIN_TIMEOUT_TIMER);

        new Thread(new Runnable() {
            @Override
            public void run() {
                SimplifiedLoginRetrieval check = new SimplifiedLoginRetrieval();
                try {
                    mChallengeCodeText = challengeCode;
                    mStatus = check.registerOmicronUser(AuthenticatorActivity.this,
                            mPhoneNumber, null, challengeCode, null, 2);
                    mHandler.sendEmptyMessage(SIMP_LOGIN_STEP_DONE_MSG);
                } catch (IOException e) {
                    handleException(e);
                } finally {
                    hideProgress();
                    mHandler.removeMessages(SIMP_LOGIN_TIMEOUT);
                }
            }
        }).start();
    }

    /**
     * Keeps only the digits, so "+1 (555) 010-2000" becomes "15550102000". Null, or text without
     * any digit, returns null and sets the phone error message.
     */
    private String evaluatePhoneNumber(String phonenumber) {
        String ret = null;

        if (phonenumber == null) {
            mErrorMessage = R.string.simp_login_ERROR_08;
        } else {
            String tempphone = phonenumber;
            String s = tempphone.replaceAll("[^0-9]", "");
            OLog.v(TAG, "phonenumber is:" + s);

            if (s.matches("[0-9]+")) {
                ret = s;
            } else {
                mErrorMessage = R.string.simp_login_ERROR_08;
            }
        }
        return ret;
    }

    /**
     * Accepts exactly six digits; "12345" or "12a456" return null and set the challenge error
     * message.
     */
    private String evaluateChallengeCode(String code) {
        String ret = null;

        if (code == null) {
            mErrorMessage = R.string.simp_login_challenge_wrong;
        } else {
            if (code.matches("[0-9]+") && code.length() == 6) {
                ret = code;
            } else {
                mErrorMessage = R.string.simp_login_challenge_wrong;
            }
        }
        return ret;
    }

    /**
     * Accepts any content 8 to 20 characters long, inclusive; a 7-character password returns null
     * and sets the length error message.
     */
    private String evaluatePassword(String password) {
        String ret = null;

        if (password == null) {
            mErrorMessage = R.string.simp_login_password_wrong_length_char;
        } else {
            if (password.length() >= 8 && password.length() <= 20) {
                ret = password;
            } else {
                mErrorMessage = R.string.simp_login_password_wrong_length_char;
            }
        }
        return ret;
    }

    /**
     * Tells MainApp to keep the welcome and TC status before the account is removed; without a
     * current account nothing happens.
     */
    private void simpLoginRemoveAccount() {
        // remove current onboard ccr account before redirect to confirm login
        // screen for
        // reset/recover password process.
        final Account account = AccountHelper.getCurrentAccount(this);
        if (account != null) {
            MainApp.setKeepWelcomeAndTCStatus(true);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                mAccountManager.removeAccount(account, null, new Handler());
            } else {
                mAccountManager.removeAccount(account, this, null, new Handler());
            }
        }
    }

    /**
     * Runs on a worker thread: it hides the progress dialog, drops the pending timeout and lets
     * mHandler show the failure alert on the main thread.
     */
    private void handleException(Exception e) {
        OLog.w(TAG, "SimplifiedLoginRetrieval failed", e);
        hideProgress();
        mHandler.removeMessages(SIMP_LOGIN_TIMEOUT);
        mHandler.sendEmptyMessage(SIMP_LOGIN_CONNECTION_FAILED);
    }

    /**
     * Asks the subscription service for server credentials on a worker thread. On success it fills
     * the login values and continues into handleLogin on that same thread, which is why
     * handleLogin posts its UI work through runOnUiThread.
     */
    private void attemptLogin(final String niiAccount) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SubscriptionLoginRetrieval check = new SubscriptionLoginRetrieval();
                try {
                    SubscriptionLoginRetrieval.SubscriptionLoginResult status = check.getSubAccount(AuthenticatorActivity.this,
                            niiAccount);
                    // A missing or "ERROR" status ends the attempt with the login error dialog and
                    // leaves the account untouched.
                    if (status.Status == null || status.Status.equals("ERROR")) {
                        hideProgress();
                        mHandler.removeMessages(LOGIN_TIMEOUT);
                        MainApp.showLoginErrorDialog(AuthenticatorActivity.this);
                    } else {
                        mPassword = status.Password;
                        mServer = status.Server;
                        mBuid = status.BUID;
                        mUsername = status.Username;
                        MainApp.getInstance().setClientOmicronProvisioned(
                                status.omicronProvisioned);
                        if (status.omicronProvisioned) {
                            // The UFMI becomes the dispatch id only for provisioned clients; other
                            // clients get an empty id.
                            MainApp.getInstance().ipDispatch.setDispatchId(status.UFMI);
                        } else {
                            MainApp.getInstance().ipDispatch.setDispatchId("");
                        }
                        handleLogin();
                        if (MainApp.isMigrationConsidered() && MainApp.migrationInProgress()) {
                            MainApp.setMigrationStatus(5);
                        }
                    }
                } catch (IOException e) {
                    OLog.w(TAG, "SimplifiedLoginRetrieval failed", e);
                    onAuthenticationResult(LOGIN_ATTEMPT_STATE_INTERNET_CONNECTIVITY_ISSUE);
                }
            }
        }).start();
    }

    /**
     * Classic mode reads the form; the other modes use the values attemptLogin filled in. It goes
     * on only with a network and all four values, so otherwise it returns without posting a
     * timeout. It creates the account if missing, stores the data, marks the login as running,
     * starts activation and attaches MainApp; the outcome then arrives through mHandler.
     */
    public void handleLogin() {
        if (!MainApp.isSubscriptionModeOn() && !MainApp.isSimpleLoginModeOn()) {
            if (mRequestNewAccount) {
                mUsername = mUsernameEdit.getLogin();
            }
            mPassword = mPasswordEdit.getText().toString();
            mServer = mServerEdit.getText().toString();
            mBuid = mBuidEdit.getText().toString();
        }

        hideInputMethod();

        if (checkWifiSettings() && !TextUtils.isEmpty(mUsername)
                && !TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(mServer)
                && !TextUtils.isEmpty(mBuid)) {
            // The attempt starts as out of service or timeout, and that is what stays stored
            // unless a later result replaces it.
            mLoginAttemptState = LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT;
            saveLoginAttemptState(mLoginAttemptState);

            Account account = AccountHelper.getAccount(this, mUsername);

            if (account == null) {
                if (AccountHelper.newAccount(this, mUsername, mPassword) == null) {
                    OLog.e(TAG, "Failed to create new account.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AuthenticatorActivity.this,
                                    R.string.fail_to_create_account, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // A failed account creation stops the login here: nothing is attached and no
                    // timeout is posted.
                    return;
                }
                // Before API 22 the subscriber id is also validated right after the account is
                // created.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    AccountHelper.validateSubscriberId(this);
                }
            }

            // Account data packed as user;password;buid;server;0, for example
            // "alice;pw;b1;host;0".
            final String ndm = mUsername + ";" + mPassword + ";" + mBuid + ";" + mServer + ";" + 0;
            AccountHelper.updateAccount(this, mPassword, ndm, null, null);
            if (!TextUtils.isEmpty(mNiiAccount)) {
                AccountHelper.setNIIAccount(this, mNiiAccount);
            }

            if (!MainApp.isSubscriptionModeOn() && !MainApp.isSimpleLoginModeOn()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(R.string.ui_activity_authenticating);
                    }
                });
            }
            // Set before attaching, so from here on onDestroy rolls back an unfinished new-account
            // login.
            mLoginInProgress = true;
            NdmAccount.updateNdmEnabledPreference(true);
            NdmSettings.getInstance(this).refresh();

            OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
            if (mgr != null) {
                OLog.v(TAG, "authActivity calling activate");
                mgr.activate(mActivationListener);
            }

            MainApp.getInstance().attach();

            if (!MainApp.isSubscriptionModeOn() && !MainApp.isSimpleLoginModeOn()) {
                // Only classic mode posts the timeout here; the subscription and simplified
                // screens posted theirs when their button was pressed.
                mHandler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, LOGIN_TIMEOUT_TIMER);
            }
        }
    }

    /**
     * Created on the main thread while the activity is constructed, so every message runs there.
     * It joins the service-state callbacks, the two timeouts and the worker-thread replies to
     * onAuthenticationResult and the step machine.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SERVICE_STATE_CHANGED:
                    AsyncResult ar = (AsyncResult) msg.obj;
                    if (null == ar) {
                        OLog.e(TAG, "handleMessage, AsynResult in Message was null");
                        break;
                    }
                    DispatchServiceState dss = (DispatchServiceState) ar.result;

                    // Make sure we are getting status for the service we are
                    // trying to login
                    boolean clientOmicronProvisioned = MainApp.getInstance()
                            .isClientOmicronProvisioned();
                    // Only the technology being logged in counts: Omicron for an
                    // Omicron-provisioned client, NDM otherwise. An NDM in-service state for a
                    // provisioned client, for example, is ignored.
                    if (!(clientOmicronProvisioned && dss.getDispatchTechnology() == DispatchManager.DISPATCH_TECHNOLOGY_OMICRON) &&
                            !(!clientOmicronProvisioned && dss.getDispatchTechnology() == DispatchManager.DISPATCH_TECHNOLOGY_NDM)) {
                        // Not for us
                        break;
                    }
                    switch (dss.getState()) {
                        case DispatchServiceState.STATE_IN_SERVICE:
                            // Marks the simplified flow as finished; onResume uses this to restart
                            // at the first step for the next new account.
                            if (MainApp.isSimpleLoginModeOn()) {
                                mSimplifiedLoginStep = STEP_FINISHED;
                            }
                            onAuthenticationResult(LOGIN_ATTEMPT_STATE_SUCCESS);
                            break;
                        case DispatchServiceState.STATE_OUT_OF_SERVICE:
                            // Only a not-authorized reason ends the attempt early; other
                            // out-of-service reasons wait for the timeout. A new account is
                            // reported as out of service, so the stored state does not lock the
                            // back key and Cancel.
                            if (dss.getOutOfServiceReason() == DispatchServiceState.REASON_NOT_AUTHORIZED) {
                                OLog.w(TAG, "handleMessage, out of service because of bad credentials");
                                if (mRequestNewAccount) {
                                    onAuthenticationResult(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT);
                                } else {
                                    onAuthenticationResult(LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case LOGIN_TIMEOUT:
                    onAuthenticationResult(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT);
                    break;
                case SIMP_LOGIN_TIMEOUT:
                    hideProgress();
                    break;
                case SIMP_LOGIN_STEP_DONE_MSG:
                    // Refreshes both phone fields, since processResponseCode may keep the current
                    // screen without redrawing it.
                    processResponseCode(mStatus);
                    if (mPhone != null) {
                        mPhone.setLogin(mPhoneNumber);
                    }
                    if (mUsernameEdit != null) {
                        mUsernameEdit.setLogin(mPhoneNumber);
                    }
                    // When migration is being chosen and the code has been sent, the old account
                    // is removed before registration goes on.
                    if (MainApp.isMigrationConsidered() && MainApp.migrationInChoice() && mSimplifiedLoginStep == STEP_SEND_CHALLENGE_CODE) {
                        simpLoginRemoveAccount();
                        MainApp.setMigrationStatus(4);
                    }
                    handleSimplifiedLogin();
                    break;
                case SIMP_LOGIN_CONNECTION_FAILED:
                    showAlert(R.string.simp_login_try_again);
                    break;
            }
        }
    };

    /**
     * The question is asked once, recorded through MainApp's shown flag, and only while app data
     * roaming is off and the ISST flag is set. Either answer is also stored under
     * "preferences_data_roaming_flag".
     */
    private void dataRoamingCheck() {

        // If roaming now and the ISST flag is on, ask the user whether
        // data roaming should be used and notify MainReceiver.
        if (!PttUtils.isApplicationDataRoamingEnabled(this) && MainApp.getISSTDataRoaming()
                && !MainApp.getShownDataRoamingFlag()) {
            MainApp.setShownDataRoamingFlag(true);
            OLog.v(TAG, "Roaming now and show dialog");

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.data_roaming_attention_title);
            builder.setMessage(R.string.data_roaming_registering_summary);
            builder.setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Send data roaming on intent to MainReceiver
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.motorola.ptt.data_roaming_on_action");
                    broadcast.setClass(mContext, MainReceiver.class);
                    sendBroadcast(broadcast);

                    SharedPreferences.Editor ineditor = PreferenceManager
                            .getDefaultSharedPreferences(mContext).edit();
                    ineditor.putBoolean("preferences_data_roaming_flag", true);
                    ineditor.apply();

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.no_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Send data roaming off intent to MainReceiver
                    final Intent broadcast = new Intent();
                    broadcast.setClass(mContext, MainReceiver.class);
                    broadcast.setAction("com.motorola.ptt.data_roaming_off_action");
                    sendBroadcast(broadcast);

                    SharedPreferences.Editor ineditor = PreferenceManager
                            .getDefaultSharedPreferences(mContext).edit();
                    ineditor.putBoolean("preferences_data_roaming_flag", false);
                    ineditor.apply();

                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * When mandatory permissions are granted, the NDM service is bound. When they are denied with
     * never-ask-again, an explanatory dialog is shown; otherwise the activity finishes. For SMS,
     * the receiver is registered only if granted, but the countdown restart and the code request
     * happen either way, so the user can still type the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MANDATORY_PERMISSION:
                if (PermissionManager.verifyPermissions(grantResults)) {
                    OLog.v(TAG, "Mandatory permission has now been granted.");
                    MainApp.getInstance().bindNdmService();
                } else {
                    OLog.v(TAG, "Mandatory permission was not granted.");
                    if (PermissionManager.isMandatoryNeverAskAgainChecked(this,
                            Arrays.asList(PermissionManager.CONTACT_PERMISSIONS))) {
                        PermissionManager.getPermissionDeniedDialog(this, R.string.permission_denied_message).create().show();
                    } else {
                        // We do not have the permission. So finish.
                        finish();
                    }
                }
                break;
            case REQUEST_SMS_PERMISSION:
                if (PermissionManager.verifyPermissions(grantResults)) {
                    registerSmsReceiver();
                } else {
                    OLog.v(TAG, "SMS permission not granted. Unable to read challenge code.");
                }

                // Restart timer function only if simplified login form is being displayed.
                if (mResendChallengeCodeButton != null &&
                        mResendChallengeCodeButton.getVisibility() == View.VISIBLE) {
                    scheduleChallengeCodeTimer();
                }

                requestChallengeCode();
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Registered with BROADCAST_SMS, so only senders holding that permission can deliver to it. A
     * second call while registered does nothing.
     */
    private void registerSmsReceiver() {
        if (mSmsReceiver == null) {
            mSmsReceiver = new SmsReceiver();
            registerReceiver(mSmsReceiver, new IntentFilter(SMS_RECEIVED),
                    android.Manifest.permission.BROADCAST_SMS, null);
        }
    }

    /**
     * Called whenever the flow leaves the code-entry stage, so codes arriving later are not sent.
     */
    private void unregisterSmsReceiver() {
        if (mSmsReceiver != null) {
            unregisterReceiver(mSmsReceiver);
            mSmsReceiver = null;
        }
    }

    /**
     * Checks every PDU of an incoming SMS. A part counts only if its lowercased body contains the
     * lowercased app name and the first "[ dddddd ]" match. Each valid code is sent at once, so
     * two matching parts send two requests.
     */
    private final class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            OLog.i(TAG, "Intent received: " + intent.getAction());

            if (SMS_RECEIVED.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {

                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    for (Object pdu : pdusObj) {
                        SmsMessage smsMessage;
                        // The createFromPdu overload that takes a format exists only from API 23
                        // (M); older releases use the one-argument form.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                        } else {
                            smsMessage = SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"));
                        }
                        String bodySmsMessage = smsMessage.getDisplayMessageBody().toLowerCase();

                        String appName = getString(R.string.app_name).toLowerCase();
                        // Each \s matches exactly one whitespace character, so "[123456]" without
                        // spaces, or with two spaces, does not match.
                        Pattern pattern = Pattern.compile("\\[\\s\\d{6}\\s\\]");
                        Matcher matcher = pattern.matcher(bodySmsMessage);
                        if (bodySmsMessage.contains(appName) && matcher.find()) {
                            String stringMatched = matcher.group(0);

                            // The match looks like "[ 123456 ]": drop the bracket and
                            // the whitespace on each side to get the code.
                            String challengeCode = stringMatched.substring(2, stringMatched.length() - 2);

                            // Checks for a valid challenge code.
                            if (!TextUtils.isEmpty(evaluateChallengeCode(challengeCode))) {
                                sendChallengeCode(challengeCode);
                            }
                        }
                    }
                }
            }
        }
    }

}
