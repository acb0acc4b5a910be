/*
 * Boots the push-to-talk stack once per process and then acts as a process-wide hub. onCreate
 * stores the application context and package name, reads a server flag, settles the sign-in
 * migration status, publishes the singleton and runs initMainApp. initMainApp reads preferences,
 * builds the dispatch object from two RIL objects, registers mHandler for service-state changes
 * and posts one synthetic change, so startup takes the same path as a live change. Static helpers
 * read and write default shared preferences through the stored context, so they depend on onCreate
 * having run. Wake locks are kept per thread, and each dialog helper starts LoggedOutActivity with
 * a title, message and type.
 */
package com.motorola.ptt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager;
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder;
import com.motorola.ptt.frameworks.dispatch.DispatchManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.ptx.app.DispatchCallTracker;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttPhotoLoader;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.VoicenoteUtils;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;

/**
 * Also serves as the shared-preference listener, but it is registered only when an account exists
 * at startup or when enableServiceEnabledListener(true) is called.
 */
public class MainApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String LOG_TAG = "MainApp";

    /**
     * Application context stored at the start of onCreate; every static helper that reads
     * preferences or starts a dialog goes through it.
     */
    private static Context mContext;

    //wake state
    public static final int WAKE_STATE_SLEEP = 0;
    /**
     * updateWakeState keeps at most one lock per state: partial holds only the CPU lock, full
     * holds the screen lock and drops the partial one, and sleep releases both.
     */
    public static final int WAKE_STATE_PARTIAL = 1;
    public static final int WAKE_STATE_FULL = 2;

    public static final int FAIL_TO_ATTACH_PTT = 25;

    /**
     * Hidden power manager interface obtained by reflection in initMainApp; if the lookup throws
     * it stays null, because the exception is only logged.
     */
    private static Object sPowerManagerService;

    /**
     * Set in initMainApp; isOmicronServerAllowed, shouldForceOutgoingOmicronCalls and
     * isDigDisabled all dereference it, so they can run only after that assignment.
     */
    public static CapabilityManager mCapMgr;

    public static final boolean CONTACTS_SHARING_ENABLED = false;

    public static final boolean DBG = false;

    public static VoicenoteUtils mVNUtils;

    /**
     * Holds the two locks for one thread together with the state last applied to them;
     * sThreadLocal holds one instance per thread that calls requestWakeState.
     */
    private static class WakeLocks {
        PowerManager.WakeLock mWakeLock;
        PowerManager.WakeLock mPartialWakeLock;
        /**
         * Starts at sleep, so a first request for sleep on a new thread returns at once without
         * touching either lock.
         */
        int mWakeState = WAKE_STATE_SLEEP;
    }

    /**
     * Each thread drives its own pair of locks and its own state, so a sleep request on one thread
     * doesn't release locks that another thread acquired.
     */
    public static ThreadLocal<WakeLocks> sThreadLocal = new ThreadLocal<WakeLocks>();

    /**
     * Kept static so the static wake-state methods can create locks on any thread; initMainApp
     * sets it before createWakeLocks can need it.
     */
    private static PowerManager sPowerManager;

    static {
        // Runs once when the class is initialised; any Throwable, including link errors, is caught
        // and logged so the application still starts without the native library.
        try {
            System.loadLibrary("voiceclient");
        } catch (Throwable t) {
            OLog.e(LOG_TAG, "Could not load one or all of the "
                    + "native libraries", t);
        }
    }

    /**
     * Created in initMainApp as an IdenDispatchPhone; attach, detach, setEnabled and
     * setOmegaClientAllowed use it with no null check, so they need initMainApp to have finished.
     */
    public Dispatch ipDispatch;

    private NotificationBoss mNotificationMgr;

    /**
     * Last known value of the service_enabled preference; onSharedPreferenceChanged compares
     * against it so setEnabled runs only on a real change.
     */
    private boolean mPttServiceEnabled = true;

    /**
     * Published in onCreate just before initMainApp, so getInstance already returns this object to
     * anything reached from there.
     */
    private static MainApp sInstance;

    /**
     * Defaults to true and is replaced in onCreate by a boolean resource.
     */
    private static boolean sIsOmegaServerEnabled = true;

    /**
     * Mirrors preference_omega_client_allowed at startup; when false, initMainApp masks every
     * service on the NDM technology, and setOmegaClientAllowed masks or unmasks only when the
     * value changes.
     */
    private static boolean sIsOmegaAllowed;
    /**
     * Combined with the capability manager's answer in isOmicronAllowed; setOmicronClientAllowed
     * changes it in memory only.
     */
    private boolean mIsOmicronClientAllowed;
    private boolean mIsOmicronServerAllowed;
    /**
     * Cached copy of preference_user_omicron_provisioned; setClientOmicronProvisioned updates the
     * field and the preference together.
     */
    private boolean mIsClientOmicronProvisioned = false;

    /**
     * Asked to activate from setEnabled when service is turned on and from mHandler on each
     * in-service change for the selected technology.
     */
    public OmegaAccountActivator mOmegaAccountActivator;

    private ProximityListener mProximityListener;

    /**
     * Set through setISSTDataRoaming; while true, isDataConnectionAvailable lets the app's
     * data-roaming setting decide instead of the Wi-Fi-only preference.
     */
    public static boolean mISSTDataRoaming = false;
    /**
     * Cleared by every call to setISSTDataRoaming(false).
     */
    public static boolean mShownDataRoamingFlag = false;

    private PttPhotoLoader mPhotoLoader = null;

    //migration related code
    public static boolean mSimplifiedLoginEnabled = true;

    /* mSimpLoginMigrationStatus carries the migration status.
     * It has the following states.
     * SIMP_LOGIN_DO_NOT_MIGRATE: Do not migrate
     * SIMP_LOGIN_BEFORE_MIGRATE : before migration
     * SIMP_LOGIN_CHOOSE_MIGRATE : show migration choose dialog
     * SIMP_LOGIN_IN_MIGRATE : in migration process
     * SIMP_LOGIN_AFTER_MIGRATE : after migration
     * SIMP_LOGIN_NEW_APP : new user, nothing to migrate
     */
    public static final int SIMP_LOGIN_DO_NOT_MIGRATE = 0;
    public static final int SIMP_LOGIN_BEFORE_MIGRATE = 1;
    public static final int SIMP_LOGIN_CHOOSE_MIGRATE = 3;
    public static final int SIMP_LOGIN_IN_MIGRATE = 4;
    public static final int SIMP_LOGIN_AFTER_MIGRATE = 5;
    public static final int SIMP_LOGIN_NEW_APP = 6;
    /**
     * Message code for mHandler: the dispatch object posts it on state changes and initMainApp
     * posts it once at startup.
     */
    public static final int SERVICE_STATE_CHANGED = 7;

    /**
     * Starts at new app and may be replaced in onCreate by initializeSimplifiedLoginMigration.
     * isSimpleLoginModeOn relies on the numeric order: with status 1 (before migration) it gives
     * false, while 3, 4, 5 and 6 all pass its at-least-choose test.
     */
    public static int mSimpLoginMigrationStatus = SIMP_LOGIN_NEW_APP;

    //this flag to refer if welcome screen and t&c need to stay
    public static boolean mKeepWelcomeAndTCStatus = false;

    /**
     * Package name captured in onCreate; the feature and mode helpers below decide by comparing it
     * with fixed package names, so each build's package selects its own behaviour.
     */
    public static String sManifestPackage;

    private static final Intent sHomeIntent =
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    /**
     * Returns null until onCreate has reached the point where it publishes the instance.
     */
    public static MainApp getInstance() {
        return sInstance;
    }
    // check if the ptt is currently attached to network
    public boolean isAttached() {
        // Counts as attached only when the dispatch object exists and reports in service; every
        // other state, or a null dispatch object, gives false.
        Dispatch ip = getIpDispatch();
        return (ip != null && ip.getDispatchServiceState().getState() == ServiceState.STATE_IN_SERVICE);
    }

    public static boolean mShowControl = true;

    /**
     * Always detaches with false before attaching, so each call goes through a fresh attach
     * instead of relying on the current connection.
     */
    public void attach() {
        ipDispatch.detach(false);
        ipDispatch.attach();
    }

    public void detach() {
        // Passes true, whereas attach passes false on its own detach step.
        ipDispatch.detach(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics only for non-debuggable builds
        if (!isDebuggable(this)){
            // isDebuggable also returns false when the package lookup fails, so crash reporting
            // starts in that case too.
            Crashlytics.start(this);
        }

        // Must be stored before anything else runs, because every static helper and the migration
        // check depend on mContext.
        mContext = this.getApplicationContext();

        mContext.setTheme(R.style.Theme_Moto);

        // Recorded before initializeSimplifiedLoginMigration, which acts only for one specific
        // package name.
        sManifestPackage = this.getPackageName();
        sIsOmegaServerEnabled = getResources().getBoolean(R.bool.is_omega_server_enabled);

        // Runs before the singleton is published and before initMainApp, so the migration status
        // is settled before the rest of startup.
        initializeSimplifiedLoginMigration();

        sInstance = this;
        initMainApp();
    }

    /**
     * Builds the runtime in a fixed order: account and settings, notifier, optional service
     * binding, the reflected power service, proximity handling, preferences and logging, the
     * dispatch object and its listener, capability-based flags, then helper singletons, the
     * watchdog and the network binder.
     */
    private void initMainApp() {

        // Runs first because the account checks later in this method, and in the upgrade check,
        // read the current account.
        NdmAccount.Initialize(this);

        NdmSettings.getInstance(this).refresh();

        mNotificationMgr = new NotificationBoss(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        /* Bind ndm service only if everything is allowed */
        if (checkUpgradeScenarios() && sharedPreferences.getBoolean("preferences_welcome_complete", false)) {
            // checkUpgradeScenarios is evaluated first, so its preference updates and any
            // welcome-screen launch happen on every start whether or not the welcome flow is
            // complete; the service binds only when it returns true and the welcome flag is set.
            bindNdmService();
        }

        // Must be set before any thread calls requestWakeState, since createWakeLocks uses it
        // directly.
        sPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

        // Looks up the system power binder through the hidden ServiceManager class and converts it
        // with the hidden stub's asInterface, all by reflection; any failure leaves
        // sPowerManagerService null and is logged.
        try {
            ClassLoader loader = this.getClassLoader();
            Class<?> serviceManagerClass = loader.loadClass("android.os.ServiceManager");
            Method getService = serviceManagerClass.getDeclaredMethod("getService", String.class);
            getService.setAccessible(true);
            IBinder powerServiceBinder = (IBinder)getService.invoke(null, "power");
            Class<?> iPowerManagerClass = loader.loadClass("android.os.IPowerManager$Stub");
            Method asInterface = iPowerManagerClass.getDeclaredMethod("asInterface",IBinder.class);
            asInterface.setAccessible(true);
            sPowerManagerService = asInterface.invoke(null, powerServiceBinder);
        } catch (Exception e) {
            OLog.e(LOG_TAG, e.toString());
        }

        // Created on every device so getProximityListener and onTerminate have an object to work
        // with, even where the sensor is never started.
        mProximityListener = new ProximityListener(this);
        // The callback does nothing; it is only the handle passed to start and stop the sensor.
        ProximityListener.ProximitySensorListener mProximitySensorListener = new ProximityListener.ProximitySensorListener() {
            @Override
            public void onFaceplant(boolean up) {
            }
        };
        // The sensor is started only on one specific manufacturer and model pair, and the same
        // test near the end of this method stops it again.
        if(DeviceProfile.getManufacturer().equalsIgnoreCase("motorola") && DeviceProfile.getModel().equalsIgnoreCase("MB886")){
            getProximityListener().startProximitySensor(mProximitySensorListener);
        }

        // Create ipdispatch
        mPttServiceEnabled = sharedPreferences.getBoolean("service_enabled", true);

        //Set hidden preferences first, so they dont flash
        PreferenceManager.setDefaultValues(this, R.xml.settings_hidden, false);

        // Without an account at startup the listener isn't registered here, so changes to
        // service_enabled or preferences_wifi_only have no effect until
        // enableServiceEnabledListener(true) is called.
        if (NdmAccount.getCurrentNdmAccount() != null){
            // After creating, the MainApp will listen for changes in this pref.
            enableServiceEnabledListener(true);
        }
        // Uses the stored log level, falling back to OLog's default for this context when none is
        // saved.
        OLog.setLogLevel(sharedPreferences.getInt("preference_olog_dbg_level",
                OLog.getDefaultLogLevel(this)));

        if (sharedPreferences.getBoolean("preference_olog_customer_logging_enabled", false)) {
            OLog.enableCustomerLogging();
        }

        // The same two RIL instances go to the dispatch object and, later, to the watchdog.
        NdmRil ndmRil = new NdmRil(this);
        XmppRil xmppRil = new XmppRil(this);
        // Only constructed; no reference to it is kept here.
        new StatisticsLogger(this);
        ipDispatch = new IdenDispatchPhone(this, ndmRil, xmppRil);
        // mHandler expects msg.obj to be an AsyncResult whose result is a DispatchServiceState;
        // the synthetic message below uses the same shape.
        ipDispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);

        //capability mgr
        mCapMgr = CapabilityManager.getInstance(this.getApplicationContext());

        // An absent preference counts as allowed.
        sIsOmegaAllowed = sharedPreferences.getBoolean("preference_omega_client_allowed", true);

        mIsOmicronClientAllowed = sharedPreferences.getBoolean("preference_omicron_client_allowed_v2", true);
        // Calls the capability manager, so it has to follow the mCapMgr assignment above.
        mIsOmicronServerAllowed = isOmicronServerAllowed();
        mIsClientOmicronProvisioned = sharedPreferences.getBoolean("preference_user_omicron_provisioned", false);

        // Must exist before the first SERVICE_STATE_CHANGED message is handled, because the
        // in-service branch calls setSpeaker on it.
        mAudioModeManager = new AudioModeManager(this);

        mPhotoLoader = new PttPhotoLoader(this);

        //Initialize Omega account activator
        mOmegaAccountActivator = new OmegaAccountActivator(this);

        // Simulate a service state change for initialization
        DispatchServiceState dss = ipDispatch.getDispatchServiceState();
        // Wraps the current state in an AsyncResult with no exception, the same shape the dispatch
        // object delivers, so the handler applies speaker, activation or error checks to the state
        // the app starts in.
        AsyncResult ar = new AsyncResult(null, dss, null);
        mHandler.sendMessage(mHandler.obtainMessage(SERVICE_STATE_CHANGED, ar));

        // Update the widget with the actual status.
        Intent switchStatusChangeIntent = new Intent("com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE");
        // Addressed explicitly to SwitchWidget so the widget shows the actual status from the
        // start.
        switchStatusChangeIntent.setClass(mContext, SwitchWidget.class);
        sendBroadcast(switchStatusChangeIntent);

        if(DeviceProfile.getManufacturer().equalsIgnoreCase("motorola") && DeviceProfile.getModel().equalsIgnoreCase("MB886")){
            getProximityListener().stopProximitySensor(mProximitySensorListener);
        }

        // Masks every service on NDM with the Omega app as source; setOmegaClientAllowed(true)
        // reverses it with the same source and technology.
        if (!sIsOmegaAllowed) {
            ((IdenDispatchPhone) ipDispatch).maskServices(ServiceMask.ALL_SERVICES, true, ServiceMask.SOURCE_OMEGA_APP, Dispatch.Technology.NDM);
        }

        //Initialize VoiceNoteListUpdater
        mVNUtils = new VoicenoteUtils(mContext);

        //Initialize CrowdManager
        CrowdManager.getInstance();

        //register for multi-user switches
        if (Build.VERSION.SDK_INT >= 17) {
            // Registered only on API 17 and up, where the user background and foreground
            // broadcasts exist.
            SwitchUserReceiver switchUserReceiver = new SwitchUserReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_BACKGROUND);
            filter.addAction(Intent.ACTION_USER_FOREGROUND);

            this.registerReceiver(switchUserReceiver, filter);
        }

        // Failures here are logged and startup continues: JSON parse errors get their own message,
        // and any other exception a generic one.
        try {
            AccountOverrides.loadFromSharedPrefs(this);
        } catch (Exception aoe) {
            if (aoe instanceof JSONException) {
                OLog.e(LOG_TAG, "Unable to parse account overrides", aoe);
            } else {
                OLog.e(LOG_TAG, "Unknown error while loading account overrides", aoe);
            }
        }

        // The watchdog gets the same RIL objects as the dispatch object; start is called only when
        // its thread isn't already running.
        WatchDogTask watchDog = WatchDogTask.createInstance(this, xmppRil, ndmRil);
        if (!watchDog.isAlive())
            watchDog.start();

        // Contact discovery is created only when an account already exists.
        if (NdmAccount.getCurrentNdmAccount() != null) {
            ContactDiscoveryManager.getInstance();
        }

        CbsNetworkBinder.getInstance().init();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The platform calls onTerminate only in emulated process environments, not on production
        // devices.
        mProximityListener.forceStopProximitySensor();
    }

    /**
     * Receives the result of bindNdmService; on connect it stores the binder, posts a service
     * status to the notifier and starts call tracking when PTX is enabled.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to MainService, cast the IBinder and get
            // MainService instance
            OLog.i(LOG_TAG, "onServiceConnected, ready to roll!");
            // Only the local MainServiceBinder type is accepted; any other binder is logged and
            // ignored, leaving mMainServiceBinder as it was.
            if (service instanceof  MainService.MainServiceBinder) {

                mMainServiceBinder = (MainService.MainServiceBinder) service;

                // Status choice when an account exists: revoked permissions disable the account
                // and post 0; a disabled account or an available network posts 2; an enabled
                // account without a usable network posts 0. For example, an enabled account with
                // Wi-Fi up but XMPP down gives isNetworkAvailable false, so 0.
                if (NdmAccount.getCurrentNdmAccount() != null) {
                    if (!PermissionManager.hasMandatoryPermissions(MainApp.this.getApplicationContext())) {
                        OLog.v(LOG_TAG, "Mandatory permission have been revoked. Application will be put into offline mode");
                        NdmAccount.setNdmEnabled(false);
                        NotificationBoss.getInstance().notifyServiceStatus(0);
                    } else if (!NdmAccount.getNdmEnabled() || isNetworkAvailable()) {
                        NotificationBoss.getInstance().notifyServiceStatus(2);
                    } else {
                        NotificationBoss.getInstance().notifyServiceStatus(0);
                    }
                }

                // PTX counts as enabled when its preference is absent.
                if (isPTXEnabled()) {
                    //Initialize the DispatchCallTracker - relation between dispatch and ptx
                    DispatchCallTracker.newInstance(MainApp.this).start();
                }

            } else {
                OLog.i(LOG_TAG, "service is not MainServiceBinder!");
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This should not happen in general.
            OLog.e(LOG_TAG, "onServiceDisconnected, this should never happen!");
            // getMainServiceBinder returns null from here until the next connection.
            mMainServiceBinder = null;
        }
    };

    /**
     * Null until onServiceConnected accepts a binder; callers of getMainServiceBinder must handle
     * null.
     */
    private MainService.MainServiceBinder mMainServiceBinder;

    /**
     * BIND_AUTO_CREATE creates MainService if needed; the binder arrives later through
     * mConnection, not from this call.
     */
    public void bindNdmService() {
        Intent intent = new Intent(this, MainService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    // Attaches or detaches the app according to the "PTT enabled" setting
    private void setEnabled() {
        // When turned on, activation is requested first and then attach runs; the activator is
        // null-checked but ipDispatch isn't.
        if (!mPttServiceEnabled) {
            // If the service is disabled, detach the app
            // from the server
            detach();
        } else {
            /*start omega account activation*/
            OmegaAccountActivator mgr = mOmegaAccountActivator;
            if(mgr != null){
                OLog.v(LOG_TAG, "MainApp calling activate");
                mgr.activate();
            }
            // Attach the app to the server
            attach();
        }
    }

    /**
     * Adds or removes this object as a listener on the default preferences; it is what makes
     * onSharedPreferenceChanged run at all.
     */
    public void enableServiceEnabledListener(boolean enable) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        if (enable) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        } else {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    // Handle changes to the "PTT enabled" and "Wi-Fi only" setting prefs.
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a real change of service_enabled runs setEnabled; writing the same value again does
        // nothing. The default true matches the startup read in initMainApp.
        if (key.equals("service_enabled")) {
            boolean serviceEnabled = sharedPreferences.getBoolean("service_enabled", true);
            if (serviceEnabled != mPttServiceEnabled) {
                mPttServiceEnabled = serviceEnabled;
                setEnabled();
            }
        }
        else if (key.equals("preferences_wifi_only")) {
            // Reattaches only when a network is connected and it isn't Wi-Fi, since only then can
            // the new setting change whether the current link may be used; on Wi-Fi or with no
            // connection nothing happens.
            int currentDispatchConnection = NetworkUtils.getActiveNetworkType(mContext);
            if (NetworkUtils.isNetworkConnected(mContext)){
                if (currentDispatchConnection !=  ConnectivityManager.TYPE_WIFI){
                    attach();
                }
            }
        }
    }

    // Method to save the login attempt state in
    // shared preferences
    public void saveLoginAttemptState(int loginState) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("preference_login_attempt_status", loginState);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public AudioModeManager mAudioModeManager;

    /**
     * Built with the no-argument constructor while the application object is constructed, so it
     * runs on the main thread's looper; only SERVICE_STATE_CHANGED is handled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AsyncResult ar;

            switch (msg.what) {
            case SERVICE_STATE_CHANGED:
                ar = (AsyncResult)msg.obj;
                DispatchServiceState dss = (DispatchServiceState) ar.result;
                // Acts only on changes for the technology in use: Omicron when outgoing Omicron
                // calls are forced, NDM otherwise. For example, with forcing off, an Omicron
                // in-service change is ignored. In service sets the speaker mode and requests
                // activation; out of service checks the stored activation error; other states do
                // nothing.
                if ((shouldForceOutgoingOmicronCalls()
                        && dss.getDispatchTechnology() == DispatchManager.DISPATCH_TECHNOLOGY_OMICRON)
                        || (!shouldForceOutgoingOmicronCalls()
                        && dss.getDispatchTechnology() == DispatchManager.DISPATCH_TECHNOLOGY_NDM)) {
                    switch (dss.getState()) {
                    case ServiceState.STATE_IN_SERVICE:
                        mAudioModeManager.setSpeaker();
                        mOmegaAccountActivator.activate();
                        break;
                    case ServiceState.STATE_OUT_OF_SERVICE:
                        checkActivationErrorStatus();
                        break;
                    }
                }
                break;
            }
        }
    };

    /**
     * Reads the error saved by setOmegaActivationError; with none stored, neither branch matches.
     * The SIM dialog shows only while show_blocked_sim_dialog is true or absent, and the DIG
     * dialog shows every time this error is found.
     */
    private void checkActivationErrorStatus() {
        String activationError = getOmegaActivationError();
        if (activationError.equals("OMEGA_SIM_BLOCKED")) {
            OLog.v(LOG_TAG, "STATE_OUT_SERVICE: SIM is LOCKED");
            if (PreferenceManager.getDefaultSharedPreferences(mContext).
                    getBoolean("show_blocked_sim_dialog", true))
                showSimBlockedDialog();
        } else if (activationError.equals("OMEGA_DIG_NOT_SUPPORTED")) {
            OLog.d(LOG_TAG, "checkActivationErrorStatus, DIG not supported");
            showDigBlockedDialog();
        }
    }

    /**
     * Request the specified Wake State.
     *
     * Drives a state machine to handle wake lock and partial wake lock state.
     * Should be the singular way to hold wake locks.
     *
     * @param state Wake lock state to return into.
     */
    public static void requestWakeState(int state) {
        // Passes the fixed tag MainApp, which names the locks only if this is the thread's first
        // request.
        requestWakeState(state, "MainApp");
    }

    /**
     * The tag matters only on a thread's first call, where it names the locks created then; later
     * calls on that thread reuse the stored pair whatever tag they pass.
     */
    public static void requestWakeState(int state, String tag) {
        OLog.v(LOG_TAG, "requestWakeState, state = " + state +
                      " from thread = " + Thread.currentThread().getId());

        WakeLocks wakeLocks = sThreadLocal.get();

        if (wakeLocks == null) {
            wakeLocks = createWakeLocks(tag);
            sThreadLocal.set(wakeLocks);
        }

        if (wakeLocks!=null)
            updateWakeState(state, wakeLocks);
    }

    /**
     * Does nothing when the state is unchanged. Moving to partial acquires the partial lock before
     * releasing the full one, and moving to full acquires the full lock before releasing the
     * partial one, so there is no gap without a lock. For example, full to partial: partial
     * acquired, then full released. An unknown value touches no lock but is still stored as the
     * state.
     */
    private static void updateWakeState(int state, WakeLocks wakeLocks) {

        if (wakeLocks.mWakeState == state) {
            return;
        }
        PowerManager.WakeLock wakeLock = wakeLocks.mWakeLock;
        PowerManager.WakeLock partialWakeLock = wakeLocks.mPartialWakeLock;

        switch (state) {
            case WAKE_STATE_SLEEP:
                if (wakeLock.isHeld())
                    wakeLock.release();

                if (partialWakeLock.isHeld())
                    partialWakeLock.release();
                break;

            case WAKE_STATE_PARTIAL:
                partialWakeLock.acquire();

                if (wakeLock.isHeld())
                    wakeLock.release();
                break;

            case WAKE_STATE_FULL:
                wakeLock.acquire();

                if (partialWakeLock.isHeld())
                    partialWakeLock.release();
                break;
            default:
                break;

        }
        wakeLocks.mWakeState = state;
    }

    /**
     * Builds a screen lock that wakes the device on acquire and keeps the screen on briefly after
     * release, plus a CPU-only partial lock, both named with the tag.
     */
    private static WakeLocks createWakeLocks(String tag) {
        WakeLocks wakeLocks = new WakeLocks();
        final int SCREEN_FLAGS =
                PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE;

        wakeLocks.mWakeLock = sPowerManager.newWakeLock(SCREEN_FLAGS, tag);
        // Not reference counted, so one release frees the lock even after several acquires, which
        // is what lets updateWakeState acquire on every state change.
        wakeLocks.mWakeLock.setReferenceCounted(false);

        wakeLocks.mPartialWakeLock = sPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                PowerManager.ON_AFTER_RELEASE, tag);
        wakeLocks.mPartialWakeLock.setReferenceCounted(false);
        return wakeLocks;
    }

    public MainService.MainServiceBinder getMainServiceBinder() {
        return mMainServiceBinder;
    }

    public Dispatch getIpDispatch() {
        return ipDispatch;
    }

    /**
     * Empty targets, targets starting with # and targets containing a hyphen return without a
     * ping. For example, #12 and 12-34 are skipped, while 1234 is pinged with the fixed arguments
     * below.
     */
    public void startEarlyWakeupOfTarget(String target) {
        OLog.v(LOG_TAG, "startEarlyWakeupOfTarget, target = " + target);

        if (TextUtils.isEmpty(target) || target.startsWith("#") || target.contains("-")) {
            return;
        }

        if (ipDispatch != null) {
            ipDispatch.startSandPing(1, target, 20000);
        }
    }

    /**
     * Joins every target with commas into one ping tagged with uuid, so a and b become a,b; a null
     * or empty list does nothing. Unlike the single-target form, no target is filtered, and the
     * log line prints the uuid, not the targets.
     */
    public void startEarlyWakeupOfTargets(String uuid, String... targets) {
        OLog.v(LOG_TAG, "startEarlyWakeupOfTargets, targets = " + uuid);

        if (targets == null || targets.length <= 0) {
            return;
        }
        String targetsConcatenated = TextUtils.join(",", targets);
        if (ipDispatch != null) {
            ipDispatch.startSandPing(1, targetsConcatenated,
                    20000, uuid);
        }
    }

    /**
     * Stops the ping using the same first argument that both start methods pass.
     */
    public void stopEarlyWakeupOfTarget() {
        OLog.v(LOG_TAG, "stopEarlyWakeupOfTarget");

        if (ipDispatch != null) {
            ipDispatch.stopSandPing(1);
        }
    }

    public ProximityListener getProximityListener() {
        return mProximityListener;
    }

    public static boolean isOmegaServerEnabled() {
        return sIsOmegaServerEnabled;
    }

    /**
     * Read on each call, so a change to the preference applies at once; absent counts as enabled.
     */
    public static boolean isPTXEnabled() {
        boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("preference_ptx_enabled", true);

        return isEnabled;
    }

    /**
     * Absent counts as disabled.
     */
    public static boolean getAlternateOmegaOmicronPcDebug() {
        boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("preference_alternate_omega_omicron_pc", false);

        return isEnabled;
    }

    public PttPhotoLoader getPhotoLoader() {
        return mPhotoLoader;
    }

    /**
     * Returns true only when the key is a PTT key and is also the camera key; every other key, PTT
     * or not, returns false.
     */
    public static boolean handleKey(Context context, int keycode, KeyEvent event) {
        if (PttUtils.isPttKeycode(keycode, context)) {
            return keycode == KeyEvent.KEYCODE_CAMERA;
        }

        // not ptt keyCode,  so nothing interested
        return false;
    }

    /**
     * Uses the stored application context, so FLAG_ACTIVITY_NEW_TASK is needed to start an
     * activity. API 22 and up uses the plain message; older versions use the multi-SIM message
     * with the app name inserted. A launch failure is logged, not thrown.
     */
    public static void showSimBlockedDialog() {
        Intent i = new Intent();
        i.setClass(mContext, LoggedOutActivity.class);

        i.putExtra("dlg_title", mContext.getString(R.string.app_name));
        if(Build.VERSION.SDK_INT >= 22) {
            i.putExtra("dlg_message", mContext.getString(R.string.sim_blocked_message));
        } else {
            i.putExtra("dlg_message", mContext.getString(R.string.sim_block_message_multisim,
                    mContext.getString(R.string.app_name)));
        }
        i.putExtra("dlg_type", LoggedOutActivity.ID_SIM_BLOCKED_DIALOG);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            mContext.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showSimBlockedDialog, could not start activity", e);
        }
    }

    /**
     * Same launch pattern as the SIM dialog, with the DIG message and type and no API-level
     * branch.
     */
    public static void showDigBlockedDialog() {
        Intent i = new Intent();
        i.setClass(mContext, LoggedOutActivity.class);

        i.putExtra("dlg_title", mContext.getString(R.string.app_name));
        i.putExtra("dlg_message", mContext.getString(R.string.dig_blocked_message));
        i.putExtra("dlg_type", LoggedOutActivity.ID_DIG_BLOCKED_DIALOG);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            mContext.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showDigBlockedDialog, could not start activity", e);
        }
    }

    /**
     * Unlike the two dialogs above, uses the caller's context for both the strings and the launch.
     */
    public static void showNotAuthorizedDialog(Context eContext) {
        Intent i = new Intent();
        i.setClass(eContext, LoggedOutActivity.class);

        i.putExtra("dlg_title", eContext.getString(R.string.login_activity_loginfail_title));
        i.putExtra("dlg_message", eContext.getString(R.string.login_activity_loginfail_text_pwonly));
        i.putExtra("dlg_type", LoggedOutActivity.ID_NOT_AUTHORIZED_DIALOG);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            eContext.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showNotAuthorizedDialog, could not start activity", e);
        }
    }

    /**
     * Shows the app name as title with the logged-out message; launch failures are logged.
     */
    public static void showLoggedOutDialog(Context eContext) {
        Intent i = new Intent();
        i.setClass(eContext, LoggedOutActivity.class);

        i.putExtra("dlg_title", eContext.getString(R.string.app_name));
        i.putExtra("dlg_message", eContext.getString(R.string.logged_out_dlg_message));
        i.putExtra("dlg_type", LoggedOutActivity.ID_LOGGED_OUT_DIALOG);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            eContext.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showLoggedOutDialog, could not start activity", e);
        }
    }

    /**
     * Same pattern with the change-password strings and dialog type.
     */
    public static void showChangePasswdDialog(Context eContext) {
        Intent i = new Intent();
        i.setClass(eContext, LoggedOutActivity.class);

        i.putExtra("dlg_title", eContext.getString(R.string.login_activity_change_password_button));
        i.putExtra("dlg_message", eContext.getString(R.string.change_password_new_acct));
        i.putExtra("dlg_type", LoggedOutActivity.ID_CHANGE_PASSWORD_DIALOG);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            eContext.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showChangePasswdDialog, could not start activity", e);
        }
    }

    /**
     * Uses the OK-button string as the title with the login failure message.
     */
    public static void showLoginErrorDialog(Context eContext) {
        Intent i = new Intent();
        i.setClass(eContext, LoggedOutActivity.class);

        i.putExtra("dlg_title", eContext.getString(R.string.login_activity_ok_button));
        i.putExtra("dlg_message", eContext.getString(R.string.login_activity_loginfail));
        i.putExtra("dlg_type", LoggedOutActivity.ID_SUBSCRIPTION_LOGIN_ERROR_DIALOG);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            eContext.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showLoginErrorDialog, could not start activity", e);
        }
    }

    /**
     * Same title as the login error dialog, with the connectivity message and its own dialog type.
     */
    public static void showConnectivityErrorDialog(Context eContext) {
        Intent i = new Intent();
        i.setClass(eContext, LoggedOutActivity.class);

        i.putExtra("dlg_title", eContext.getString(R.string.login_activity_ok_button));
        i.putExtra("dlg_message", eContext.getString(R.string.login_activity_connectivity_error));
        i.putExtra("dlg_type", LoggedOutActivity.ID_LOGIN_CONNECTIVITY_ISSUE_DIALOG);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            eContext.startActivity(i);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showConnectivityErrorDialog, could not login", e);
        }
    }

    /**
     * Tests FLAG_DEBUGGABLE in this package's ApplicationInfo; if the package can't be found the
     * result stays false.
     */
    public static boolean isDebuggable(Context ctx)
    {
        boolean debuggable = false;

        PackageManager pm = ctx.getPackageManager();
        try
        {
            ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
            debuggable = (0 != ( appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE ));
        }
        catch(PackageManager.NameNotFoundException e)
        {
            /*debuggable variable will remain false*/
        }

        return debuggable;
    }

    /**
     * Returns an empty string when no error has been stored.
     */
    public static String getOmegaActivationError() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("preference_server_activation_error", "");
    }

    public static void setOmegaActivationError(String error) {
        OLog.d(LOG_TAG, "setOmegaActivationError, error = " + error);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("preference_server_activation_error", error);
        editor.apply();
    }

    public static boolean isOmegaAllowed() {
        return sIsOmegaAllowed;
    }

    /**
     * Masks or unmasks every NDM service only when the value changes, then stores it in memory; it
     * is not written back to preferences here. It needs the singleton and its dispatch object to
     * exist.
     */
    public static void setOmegaClientAllowed(boolean allowed) {
        OLog.d(LOG_TAG, "setOmegaClientAllowed, allowed = " + allowed);

        if (allowed != sIsOmegaAllowed) {
            if (allowed) {
                // unmask all services
                ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch()).maskServices(ServiceMask.ALL_SERVICES, false, ServiceMask.SOURCE_OMEGA_APP, Dispatch.Technology.NDM);
            } else {
                // mask all services
                ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch()).maskServices(ServiceMask.ALL_SERVICES, true, ServiceMask.SOURCE_OMEGA_APP, Dispatch.Technology.NDM);
            }
        }
        sIsOmegaAllowed = allowed;
    }

    /**
     * Reattaches XMPP only when the combined result changes. For example, with the capability
     * present, client true to false turns allowed from true to false, so it reattaches; without
     * the capability both answers are false and nothing happens.
     */
    public void setOmicronClientAllowed(boolean allowed) {
        OLog.d(LOG_TAG, "setOmicronClientAllowed, allowed=" + allowed);

        boolean prevAllowed = isOmicronAllowed();
        mIsOmicronClientAllowed = allowed;

        if (prevAllowed != isOmicronAllowed()) {
            getIpDispatch().reattachXmpp();
        }
    }

    /**
     * Both parts must agree; the capability part is read from the manager on every call rather
     * than from a stored field.
     */
    public boolean isOmicronAllowed() {
        return isOmicronClientAllowed() && isOmicronServerAllowed();
    }

    public boolean isOmicronClientAllowed() {
        return mIsOmicronClientAllowed;
    }

    public boolean isOmicronServerAllowed() {
        return mCapMgr.isSelfOmicronCapable();
    }

    public boolean isClientOmicronProvisioned() {
        return mIsClientOmicronProvisioned;
    }

    /**
     * Persisted so initMainApp restores the value on the next start.
     */
    public void setClientOmicronProvisioned(boolean allowed) {
        mIsClientOmicronProvisioned = allowed;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("preference_user_omicron_provisioned", allowed);
        editor.apply();
    }

    /**
     * True when the capability manager forces Omicron or the user is provisioned; mHandler uses
     * this to pick which technology's state changes to act on.
     */
    public boolean shouldForceOutgoingOmicronCalls() {
        return mCapMgr.isSelfForceOmicron() || isClientOmicronProvisioned();
    }

    public boolean isDigDisabled() {
        return mCapMgr.isSelfDigDisabled();
    }

    /**
     * Chains through the singleton, its dispatch object and the foreground call with no null
     * checks, so all three must exist.
     */
    public static DispatchConnection getCurrentDispatchConnection(){
        return MainApp.getInstance().getIpDispatch().getForegroundDispatchCall().getConnection();
    }

    /**
     * True only for one specific package name.
     */
    public static boolean isSubscriptionModeOn(){
        if("com.motorola.ptt.pripww".equals(sManifestPackage)){
            return true;
        }
        return false;
    }
    /**
     * Considered only for one specific package, with simplified login enabled and any status other
     * than new app.
     */
    public static boolean isMigrationConsidered() {
        if ("com.motorola.ptt.prip".equals(sManifestPackage)) {
            if (mSimplifiedLoginEnabled &&
                    (mSimpLoginMigrationStatus != SIMP_LOGIN_NEW_APP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The branded package is always on when simplified login is enabled; the other package needs
     * status at least choose. For example, before migration (1) gives false, choose (3) gives
     * true. Any other package gives false.
     */
    public static boolean isSimpleLoginModeOn() {
        boolean result = false;

        // simplified login mode will be turned on only if following conditions
        // are satisfied.
        if (mSimplifiedLoginEnabled) {
            //Using these since the branded build has different package names
            if ("com.motorola.ptt.prip.br".equals(sManifestPackage)) {
                result = true;
            } else if ("com.motorola.ptt.prip".equals(sManifestPackage)) {
                if (mSimpLoginMigrationStatus >= SIMP_LOGIN_CHOOSE_MIGRATE) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Invite friends is off only for the base package, the exact opposite of isTalkGroupFeatureOn.
     */
    public static boolean isInviteFriendsFeatureOn(){
        if ("com.motorola.ptt".equals(sManifestPackage)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isTalkGroupFeatureOn(){
        if ("com.motorola.ptt".equals(sManifestPackage)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean getISSTDataRoaming() {
        return mISSTDataRoaming;
    }

    /**
     * Logs only on an actual change, but any call with false resets the shown flag, even if
     * roaming was already off.
     */
    public static void setISSTDataRoaming(boolean dataRoaming) {
        if(mISSTDataRoaming != dataRoaming) {
            OLog.d(LOG_TAG, "setISSTDataRoaming is called when roaming changed and with isRoaming="+dataRoaming);
            mISSTDataRoaming = dataRoaming;
        }

        if(!dataRoaming){
            setShownDataRoamingFlag(false);
        }
    }

    public static boolean getShownDataRoamingFlag() {
        return mShownDataRoamingFlag;
    }

    public static void setShownDataRoamingFlag(boolean flag) {
        mShownDataRoamingFlag = flag;
    }

    public static boolean migrationInProgress(){
        return (mSimpLoginMigrationStatus == SIMP_LOGIN_IN_MIGRATE);
    }

    public static boolean migrationInChoice(){
        return (mSimpLoginMigrationStatus == SIMP_LOGIN_CHOOSE_MIGRATE);
    }

    public static void setMigrationStatus(int status) {
        OLog.v(LOG_TAG, "mSimpLoginMigrationStatus:"+status);
        mSimpLoginMigrationStatus = status;
    }

    /**
     * True for every status except before migration, including new app and do-not-migrate.
     */
    public static boolean triedMigration(){
        return (mSimpLoginMigrationStatus != SIMP_LOGIN_BEFORE_MIGRATE);
    }

    public static void setKeepWelcomeAndTCStatus(boolean status) {
        mKeepWelcomeAndTCStatus = status;
    }

    public static boolean getKeepWelcomeAndTCStatus() {
        return mKeepWelcomeAndTCStatus;
    }


    /**
     * Acts only for one package with simplified login on; otherwise the status keeps its default.
     * No account gives new app; an NII account gives after migration even when an NDM account also
     * exists; only an NDM account gives before migration; neither gives new app.
     */
    void initializeSimplifiedLoginMigration() {
        //
        // Determine what is the initial migration status.
        //

        if("com.motorola.ptt.prip".equals(sManifestPackage) && mSimplifiedLoginEnabled) {
            if(AccountHelper.getCurrentAccount(this) == null) {
                // New user here
                setMigrationStatus(SIMP_LOGIN_NEW_APP);
            }
            else {
                String existing_ndm_account = AccountHelper.getNdmAccount(this);
                String existing_nii_account = AccountHelper.getNIIAccount(this);

                if (existing_nii_account != null) {
                    // NII Account Exists, No need to show
                    // migration options here
                    setMigrationStatus(SIMP_LOGIN_AFTER_MIGRATE);
                }
                else if (existing_ndm_account != null) {
                    // No migration done yet,  show migration options
                    setMigrationStatus(SIMP_LOGIN_BEFORE_MIGRATE);
                }
                else {
                    setMigrationStatus(SIMP_LOGIN_NEW_APP);
                }
            }
        }
    }

    public VoicenoteUtils getVoiceNoteUtils() {
        return mVNUtils;
    }

    // this function checks if the application has been upgraded and handles the settings that the user has turned off
    public boolean checkUpgradeScenarios() {

        // Returns false only when the upgrade branch below disables the account; it compares the
        // version saved under VERSION_LEGAL_INFO_ACCEPTED with the installed versionName and then
        // overwrites the saved value.
        boolean result = true;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String currentTermsAndCondVersion = null;
        String currentVersion = "";
        PackageInfo pInfo;
        boolean versionChanged;
        // Stays true if the package lookup throws, so the device is then treated as an updated
        // system app and currentVersion stays empty.
        boolean updatedSystemApp = true;

        // first check for the version of terms and conditions accepted by the user
        currentTermsAndCondVersion = sharedPreferences.getString("VERSION_LEGAL_INFO_ACCEPTED", null);

        //get the version of currently installed application and store in preferences for future refrences
        try {
            pInfo = MainApp.this.getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionName;
            // Queued now so the next start compares against this version; it reaches storage with
            // the apply after the version check.
            editor.putString("VERSION_LEGAL_INFO_ACCEPTED", currentVersion);
            ApplicationInfo AppInfo = MainApp.this.getPackageManager().getApplicationInfo(getPackageName(), 0);
            if((AppInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0){
                updatedSystemApp = true;
            }
            else{
                updatedSystemApp = false;
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        // A first run, with nothing stored, doesn't count as a change. For example, stored
        // OMEGA-1-x against installed y counts as changed.
        versionChanged = (currentTermsAndCondVersion != null && !currentTermsAndCondVersion.equals(currentVersion));

        // On any version change the Omicron config registration is cleared and the invite notice
        // reset; subscriber ids are removed only when the stored version has either marker.
        if (versionChanged) {
            if (currentTermsAndCondVersion.contains("OMEGA-1-") || currentTermsAndCondVersion.contains("OMEGA-2-")) {
                // reset subscriber Ids
                editor.remove("preference_subscriber_id1");
                editor.remove("preference_subscriber_id2");
            }

            // clear any omicron config registration
            OmicronConfigRegistration.clearConfigRegistration();

            // Reset the Invite Friends Notice
            editor.remove("preference_invite_friends_notice").apply();
        }

        editor.apply();

        // Runs only for one package, only as an updated system app, and only on a first run or a
        // change from a version with the OMEGA-1- marker. It saves whether service was enabled,
        // disables the account, marks the upgrade incomplete and returns false, so initMainApp
        // doesn't bind the service.
        if (("com.motorola.ptt.prip").equals(sManifestPackage) && updatedSystemApp &&
            ((currentTermsAndCondVersion == null) || (versionChanged && currentTermsAndCondVersion.contains("OMEGA-1-")) )) {
            String make = DeviceProfile.getManufacturer();
            String model = DeviceProfile.getModel();

            // Matched case-insensitively against a fixed list of manufacturer and model pairs; any
            // other device keeps its settings and the method returns true.
            if ((make.equalsIgnoreCase("motorola") && (model.equalsIgnoreCase("XT626")||(model.equalsIgnoreCase("XT1053")) || (model.equalsIgnoreCase("XT1058")) || (model.equalsIgnoreCase("MB886"))))
                   || (make.equalsIgnoreCase("huawei") && ((model.equalsIgnoreCase("HUAWEI P6-U06")) || model.equalsIgnoreCase("HUAWEI MT1-U06")))
                   || (make.equalsIgnoreCase("HTC") && ((model.equalsIgnoreCase("HTC One S")) || model.equalsIgnoreCase("HTC One")))
                   || (make.equalsIgnoreCase("samsung") && ((model.equalsIgnoreCase("SGH-M919V"))))
                   || (make.equalsIgnoreCase("TCT") && (model.equalsIgnoreCase("ALCATEL ONE TOUCH 5020W")))
                   )  {

                // Defaults to false here, unlike the true default at startup, so an absent value
                // opens no welcome screen.
                Boolean enabledFlag = sharedPreferences.getBoolean("service_enabled", false);
                editor.putBoolean("preference_upgrade_was_service_enabled", enabledFlag);
                NdmAccount.setNdmEnabled(false);
                editor.putBoolean("preference_upgrade_completed", false).apply();
                result = false;
                if(enabledFlag == true){
                    Intent i = new Intent(mContext, WelcomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    mContext.startActivity(i);
                }
            }
        }
        return result;
    }
    
    /**
     * Needs the dispatch object, an XMPP connection and a usable data connection; any missing part
     * gives false.
     */
    public boolean isNetworkAvailable(){
        /**
        * We are not able to send messages out if xmpp is not connected,
        * Add this to be considered as connecting state
        */

        return ((ipDispatch != null) && (ipDispatch.isXmppConnected())
                        && isDataConnectionAvailable());
    }

    /**
     * Needs an active network that is available and connected. While roaming, the app's
     * data-roaming setting alone decides; otherwise Wi-Fi always counts and other networks count
     * only with Wi-Fi-only off. For example, mobile data, not roaming, Wi-Fi-only on gives false.
     */
    private boolean isDataConnectionAvailable(){
        boolean mConnected = false;
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(mContext);


        if ((info != null) && info.isAvailable() && info.isConnected()) {
            if (getISSTDataRoaming()) {
                mConnected = PttUtils.isApplicationDataRoamingEnabled(mContext);
            } else {
                // We've got an active connection
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                boolean mRequireWifi = sharedPreferences.getBoolean(
                        "preferences_wifi_only", false);

                if ((info.getType() == ConnectivityManager.TYPE_WIFI)
                        || (mRequireWifi == false)) {
                    mConnected = true;
                }
            }
        } else {
            // No Network
            OLog.v(LOG_TAG, "Data connection does not exist");
        }
        return mConnected;
    }


    /**
     * Opens settings with the deactivate extra, plus the permission extra when asked, then
     * finishes the activity and each parent in turn, so host activities close as well.
     */
    public void deactivateApplication(Activity activity, boolean askMandatoryPermission) {

        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("EXTRA_DEACTIVATE", true);

        if(askMandatoryPermission) {
            intent.putExtra("EXTRA_ASK_MANDATORY_PERMISSIONS", true);
        }

        activity.startActivity(intent);

        while(activity!=null) {
            activity.finish();
            activity = activity.getParent();
        }
    }

    /**
     * Returns whether all mandatory permissions are held; when not, it deactivates through the
     * singleton, which must already exist.
     */
    public static boolean askMandatoryPermissions(Activity activity){

        boolean hasAllPermissions = PermissionManager.hasMandatoryPermissions(activity);

        if(!hasAllPermissions){
            OLog.v(LOG_TAG, "No mandatory permissions, Request dialog will be shown");

            MainApp mainApp = MainApp.getInstance();
            mainApp.deactivateApplication(activity, true);
        }

        return hasAllPermissions;
    }

    /**
     * Online needs all four: mandatory permissions, a usable data connection, a current account
     * and an enabled account.
     */
    public boolean canBeOnline() {
        return PermissionManager.hasMandatoryPermissions(mContext) &&
               isDataConnectionAvailable() &&
               NdmAccount.getCurrentNdmAccount() != null &&
               NdmAccount.getNdmEnabled();
    }

    /**
     * Reads the enabled flag from this package's ApplicationInfo; gives false if the package can't
     * be found.
     */
    public static boolean isAppEnabled(Context context)
    {
        OLog.v(LOG_TAG, "isAppEnabled");
        PackageManager pm = context.getPackageManager();
        boolean appStatus = false;

        try
        {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            OLog.v(LOG_TAG, "isAppEnabled: " + ai.enabled);
            appStatus = ai.enabled;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            OLog.v(LOG_TAG, "NameNotFoundException in isAppEnabled", e);
        }
        return appStatus;
    }

    /**
     * On Lollipop and up, checks the base intent of the first task from getAppTasks; older
     * versions check the top activity of the single most recent running task. Either way the
     * result is true only when that component's package is this package.
     */
    public static boolean checkIfAppIsOnTop(Context context){
        boolean result = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.AppTask> procInfo = am.getAppTasks();
            if (procInfo != null && (!procInfo.isEmpty())) {
                ActivityManager.RecentTaskInfo taskInfo = procInfo.get(0).getTaskInfo();
                if (taskInfo != null) {
                    ComponentName topActivity = taskInfo.baseIntent.getComponent();

                    if(topActivity != null && topActivity.getPackageName().equals(context.getPackageName())) {
                        result = true;
                    }else {
                        result = false;
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> procInfo = am.getRunningTasks(1);
            if (procInfo != null && (!procInfo.isEmpty())) {
                ComponentName topActivity = procInfo.get(0).topActivity;

                if(topActivity != null && topActivity.getPackageName().equals(context.getPackageName())) {
                    result = true;
                    if(topActivity != null && topActivity.getPackageName().equals(context.getPackageName())) {
                        result = true;
                    }else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shown by default when the preference is unset; setControlMenuShow writes the same key.
     */
    public static boolean isControlMenuShown(){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            return preferences.getBoolean("preference_menu_control", true);
    }

    public static void setControlMenuShow(boolean show){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_menu_control", show)
        .apply();
    }
}
