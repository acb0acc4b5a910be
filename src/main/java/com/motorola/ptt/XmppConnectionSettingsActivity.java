/*
 * Lets the user override the XMPP connection settings (credentials, server address and port,
 * environment, encryption and certificate policy) and apply them. onCreate wires the views, fills
 * hints from the current account values or an auto hint, and attaches watchers that enable Apply
 * only when some field differs from its starting state. apply copies the entries into the static
 * AccountOverrides fields, saves them and clears stored crowds. It then either finishes, in the
 * login flow, or restarts the account and waits for a network-state message to confirm the
 * reconnect. The mInitial* buttons set by prefillEnvironmentAndEncryption are the baseline that
 * every change check compares against.
 */
package com.motorola.ptt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

import org.json.JSONException;

public class XmppConnectionSettingsActivity extends BaseActivity {
    private static final String TAG = "XmppSettingsActivity";
    /**
     * Passed to registerForNetworkStateChanged, so network-state messages reach
     * ServiceStateHandler with this what value.
     */
    private static final int EVENT_NEW_SERVICE_STATE = 0;

    /**
     * One watcher instance is shared by several widgets, and all three kinds end in
     * updateApplyButtonState.
     */
    private EditTextWatcher mEtWatcher = new EditTextWatcher();
    private RadioGroupWatcher mRgWatcher = new RadioGroupWatcher();
    private CheckboxWatcher mCbWatcher = new CheckboxWatcher();

    private EditText mEtHost;
    private EditText mEtPort;
    private EditText mEtUsername;
    private EditText mEtPassword;

    private RadioGroup mRgServerEnv;
    private RadioButton mRbtnServerEnvProd;
    private RadioButton mRbtnServerEnvDev;

    private RadioGroup mRgServerEnc;
    private RadioButton mRbtnServerEncNone;
    private RadioButton mRbtnServerEncSsl;
    private RadioButton mRbtnServerEncTlsUpgrade;

    private CheckBox mCbCertsAllowAny;

    private Button mBtnApply;
    private Button mBtnReset;

    private Handler mServiceStateHandler;
    private XmppRil mXmppRil;
    /**
     * True only when the launching intent carries the "atlogin" extra set to true. It chooses the
     * Apply button text, whether hints show the auto text, and whether apply finishes at once.
     */
    private boolean mAtLogin;

    /**
     * Baselines recorded by prefillEnvironmentAndEncryption. While null, the matching change check
     * returns false.
     */
    private RadioButton mInitialRbtnServerEnv;
    private RadioButton mInitialRbtnServerEnc;

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.xmpp_connection_settings);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        OLog.i(TAG, "Enter");

        mServiceStateHandler = new ServiceStateHandler();
        IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        // All network-state registration and certificate policy calls go through this XmppRil.
        mXmppRil = (XmppRil) phone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);

        mEtUsername = (EditText) findViewById(R.id.xmpp_connection_settings_creds_username);
        mEtPassword = (EditText) findViewById(R.id.xmpp_connection_settings_creds_password);
        mEtHost = (EditText) findViewById(R.id.xmpp_connection_settings_server_address);
        mEtPort = (EditText) findViewById(R.id.xmpp_connection_settings_server_port);
        mRgServerEnv = (RadioGroup) findViewById(R.id.xmpp_connection_settings_server_env);
        mRbtnServerEnvProd =
                (RadioButton) findViewById(R.id.xmpp_connection_settings_server_env_prod);
        mRbtnServerEnvDev = (RadioButton) findViewById(R.id.xmpp_connection_settings_server_env_dev);
        mRgServerEnc = (RadioGroup) findViewById(R.id.xmpp_connection_settings_server_enc);
        mRbtnServerEncNone =
                (RadioButton) findViewById(R.id.xmpp_connection_settings_server_enc_none);
        mRbtnServerEncSsl =
                (RadioButton) findViewById(R.id.xmpp_connection_settings_server_enc_ssl);
        mRbtnServerEncTlsUpgrade =
                (RadioButton) findViewById(R.id.xmpp_connection_settings_server_enc_tlsup);
        mCbCertsAllowAny =
                (CheckBox) findViewById(R.id.xmpp_connection_settings_certs_allow_all);
        mBtnApply = (Button) findViewById(R.id.xmpp_connection_settings_apply);
        mBtnReset = (Button) findViewById(R.id.xmpp_connection_settings_reset);

        // An intent without extras counts as not at login.
        mAtLogin = (getIntent().getExtras() == null) ? false :
            getIntent().getExtras().getBoolean("atlogin");

        final String btnTxt = mAtLogin ?
                getResources().getString(R.string.xmpp_connection_settings_apply) :
                getResources().getString(R.string.xmpp_connection_settings_reconnect);
        mBtnApply.setText(btnTxt);

        // Both prefills run before any listener is attached, so their setText and setChecked calls
        // do not fire the watchers here.
        prefillEnvironmentAndEncryption();
        prefillCredentialsAndServer(mAtLogin);

        mEtUsername.addTextChangedListener(mEtWatcher);
        mEtPassword.addTextChangedListener(mEtWatcher);
        mEtHost.addTextChangedListener(mEtWatcher);
        mEtPort.addTextChangedListener(mEtWatcher);
        mRgServerEnv.setOnCheckedChangeListener(mRgWatcher);
        mRgServerEnc.setOnCheckedChangeListener(mRgWatcher);
        mCbCertsAllowAny.setOnCheckedChangeListener(mCbWatcher);

        mBtnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });

        mBtnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By now the watchers are attached, so the setChecked calls inside the prefill
                // fire them. The explicit call with true afterwards makes the auto hints win
                // whatever the environment watcher chose.
                AccountOverrides.resetToDefaults(XmppConnectionSettingsActivity.this);
                prefillEnvironmentAndEncryption();
                prefillCredentialsAndServer(true);
                // Enabled by hand because the fields now match the new baseline, so the watchers
                // would have left Apply disabled. This way the defaults can still be applied.
                mBtnApply.setEnabled(true);

                Toast toast = Toast.makeText(XmppConnectionSettingsActivity.this,
                        getResources().getString(R.string.xmpp_connection_settings_default),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Receives network-state results only after apply has registered it outside the login flow. In
     * service, it shows a toast and closes the screen. Out of service, it re-enables Apply after
     * 2000 ms so the user can retry.
     */
    private class ServiceStateHandler extends Handler {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_NEW_SERVICE_STATE:
                    AsyncResult ar = (AsyncResult) msg.obj;
                    IpDispatchNetworkStateInfo state = (IpDispatchNetworkStateInfo) ar.result;
                    if (state.inService) {
                        OLog.d(TAG, "(Re)connected");
                        Toast toast = Toast.makeText(XmppConnectionSettingsActivity.this,
                                getResources().getString(R.string.xmpp_connection_settings_connected),
                                Toast.LENGTH_LONG);
                        toast.show();
                        finish();
                    } else {
                        OLog.d(TAG, "Disconnected");
                        // Posted on this same handler, so removeCallbacksAndMessages in onPause
                        // also cancels the pending re-enable.
                        mServiceStateHandler.postDelayed(new Runnable() {
                            public void run() {
                                mBtnApply.setEnabled(true);
                            }
                        }, 2000);
                    }
                    break;
            }
        }
    }

    private class CheckboxWatcher
    implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateApplyButtonState();
        }
    }

    private class EditTextWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
            updateApplyButtonState();
        }
        /**
         * Only afterTextChanged matters. These two are empty because TextWatcher requires them.
         */
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    private class RadioGroupWatcher
    implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (group.equals(mRgServerEnv)) {
                // Not at login, with Prod as the initial environment: picking Dev makes
                // serverEnvironmentChanged true and shows auto hints, and picking Prod again shows
                // the account values. Either way any typed credentials and server text are
                // cleared.
                prefillCredentialsAndServer(mAtLogin || serverEnvironmentChanged());
            } else if (group.equals(mRgServerEnc)) {
                // The certificate checkbox is disabled whenever None is selected, and enabled for
                // SSL or TLS upgrade.
                mCbCertsAllowAny.setEnabled(!mRbtnServerEncNone.isChecked());
            }
            updateApplyButtonState();
        }
    }

    @Override
    public void onPause() {
        // Drops pending state messages and the delayed re-enable. The network-state registration
        // itself remains until onDestroy.
        mServiceStateHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Registration only happens in apply outside the login flow, but this unregistration runs
        // every time.
        mXmppRil.unregisterForNetworkStateChanged(mServiceStateHandler);

        super.onDestroy();
    }

    /**
     * All four fields are always cleared, so after this credentialsOrServerChanged is false. An
     * empty field means the existing value is kept. setAuto picks between the auto hint and the
     * current XmppAccount values.
     */
    private void prefillCredentialsAndServer(boolean setAuto) {
        final String hint_auto = getResources().
                getString(R.string.xmpp_connection_settings_creds_password_auto);

        mEtUsername.setText("");
        mEtUsername.setHint(setAuto ? hint_auto : XmppAccount.getUsername());

        mEtPassword.setText("");
        mEtPassword.setHint(setAuto ? hint_auto : XmppAccount.getPassword());

        mEtHost.setText("");
        mEtHost.setHint(setAuto ? hint_auto : XmppAccount.getServerAddr());

        mEtPort.setText("");
        mEtPort.setHint(setAuto ? hint_auto : String.valueOf(XmppAccount.getServerPort()));
    }

    private void prefillEnvironmentAndEncryption() {
        // With the DEFAULT environment, the choice comes from the activation_path string: Dev if
        // it contains "devactivation" ignoring case, otherwise Prod. Any override other than
        // DEFAULT or PRODUCTION selects Dev.
        if (AccountOverrides.environment == AccountOverrides.Env.DEFAULT) {
            String initial_prod = getResources().getString(R.string.activation_path);
            if (initial_prod.toLowerCase().contains("devactivation")) {
                mInitialRbtnServerEnv = mRbtnServerEnvDev;
            } else {
                mInitialRbtnServerEnv = mRbtnServerEnvProd;
            }
        } else if (AccountOverrides.environment == AccountOverrides.Env.PRODUCTION) {
            mInitialRbtnServerEnv = mRbtnServerEnvProd;
        } else {
            mInitialRbtnServerEnv = mRbtnServerEnvDev;
        }
        mInitialRbtnServerEnv.setChecked(true);

        // Codes 0, 1 and 2 select None, SSL and TLS upgrade. An unknown code only logs, leaving
        // mInitialRbtnServerEnc as it was (null on first run), so encryption never counts as
        // changed.
        switch (XmppAccount.getEncryptionType()) {
        case 0:
            mRbtnServerEncNone.setChecked(true);
            mInitialRbtnServerEnc = mRbtnServerEncNone;
            break;

        case 1:
            mRbtnServerEncSsl.setChecked(true);
            mCbCertsAllowAny.setEnabled(true);
            mInitialRbtnServerEnc = mRbtnServerEncSsl;
            break;

        case 2:
            mRbtnServerEncTlsUpgrade.setChecked(true);
            mCbCertsAllowAny.setEnabled(true);
            mInitialRbtnServerEnc = mRbtnServerEncTlsUpgrade;
            break;

        default:
            OLog.e(TAG, "Unknown xmpp encryption type");
        }
        // This value is also the baseline that serverCertsPolicyChanged compares against.
        mCbCertsAllowAny.setChecked(AccountOverrides.allowAnySslCert);
    }

    private boolean credentialsOrServerChanged() {
        // Any non-empty text in any of the four fields counts as a change, even text equal to the
        // current value.
        return mEtUsername.getText().length() != 0 ||
            mEtPassword.getText().length() != 0 ||
            mEtHost.getText().length() != 0 ||
            mEtPort.getText().length() != 0;
    }

    private boolean serverEnvironmentChanged() {
        // Compares view ids, so the baseline must be one of the buttons inside mRgServerEnv.
        return ((mInitialRbtnServerEnv != null) &&
                (mRgServerEnv.getCheckedRadioButtonId() != mInitialRbtnServerEnv.getId()));
    }

    private boolean serverEncryptionChanged() {
        return ((mInitialRbtnServerEnc != null) &&
                (mRgServerEnc.getCheckedRadioButtonId() != mInitialRbtnServerEnc.getId()));
    }

    private boolean serverCertsPolicyChanged() {
        // Compares against the static override directly. Once apply stores the checkbox state
        // there, the checkbox no longer counts as changed.
        return (mCbCertsAllowAny.isChecked() != AccountOverrides.allowAnySslCert);
    }

    private void apply() {
        // Disabled first so it cannot be pressed again while reconnecting. Only the disconnect
        // path, reset or a later edit turns it back on.
        mBtnApply.setEnabled(false);
        updateOverrides();

        try {
            AccountOverrides.saveToSharedPrefs(this);
        } catch (JSONException e) {
            // A save failure is only logged. The in-memory overrides are already updated and the
            // rest of apply still runs.
            OLog.e(TAG, "Unable to save to shared prefs", e);
        }

        mXmppRil.ignoreBadSslCertificates(mCbCertsAllowAny.isChecked());

        // Before reconnecting, the stored detach time is set to 0 and every stored crowd is
        // deleted.
        PreferenceManager.getDefaultSharedPreferences(this).edit().
                putLong("preference_last_xmpp_detach", 0).apply();

        CrowdDAO dao = new CrowdDAO();
        dao.deleteAllCrowds(this);

        if (mAtLogin) {
            finish();
        } else {
            // Registration comes before disabling NDM, so the state change caused by the restart
            // is delivered to ServiceStateHandler.
            mXmppRil.registerForNetworkStateChanged(mServiceStateHandler, EVENT_NEW_SERVICE_STATE, null);
            NdmAccount.setNdmEnabled(false);
            MainApp.getInstance().mOmegaAccountActivator.cleanup();
            // This is a separate Handler that onPause does not clear. NDM is turned back on after
            // 2500 ms even if the screen has been closed.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    NdmAccount.setNdmEnabled(true);
                }
            }, 2500);
        }
    }

    /**
     * Only non-empty text fields overwrite their override, so an empty field keeps the previous
     * one. Environment and encryption are written only when they differ from the baseline. The
     * certificate policy is always written.
     */
    private void updateOverrides() {
        if (mEtUsername.getText().length() != 0) {
            AccountOverrides.xmppUsername = mEtUsername.getText().toString();
        }
        if (mEtPassword.getText().length() != 0) {
            AccountOverrides.xmppPassword = mEtPassword.getText().toString();
        }
        if (mEtHost.getText().length() != 0) {
            AccountOverrides.xmppHost = mEtHost.getText().toString();
        }
        if (mEtPort.getText().length() != 0) {
            AccountOverrides.xmppPort = Integer.valueOf(mEtPort.getText().toString());
        }
        if (serverEnvironmentChanged()) {
            if (mRbtnServerEnvProd.isChecked()) {
                AccountOverrides.environment = AccountOverrides.Env.PRODUCTION;
            } else {
                AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
            }
        }
        if (serverEncryptionChanged()) {
            if (mRbtnServerEncNone.isChecked()) {
                AccountOverrides.encryption = AccountOverrides.Enc.NONE;
            } else if (mRbtnServerEncSsl.isChecked()) {
                AccountOverrides.encryption = AccountOverrides.Enc.SSL;
            } else if (mRbtnServerEncTlsUpgrade.isChecked()) {
                AccountOverrides.encryption = AccountOverrides.Enc.TLS_UPGRADE;
            }
        }
        // Written last, after the saved-state checks above, and always taken from the checkbox.
        AccountOverrides.allowAnySslCert = mCbCertsAllowAny.isChecked();
    }

    private void updateApplyButtonState() {
        // The button is enabled if any of the four checks is true. For example, typing "5223" into
        // the port enables it. Clearing that text again, with everything else at baseline,
        // disables it.
        boolean enableApplyBtn =
                credentialsOrServerChanged() ||
                serverEnvironmentChanged() ||
                serverEncryptionChanged() ||
                serverCertsPolicyChanged();

        mBtnApply.setEnabled(enableApplyBtn);
    }
}
