/*
 * Tracks network connectivity and the service state of the NDM and OMICRON IP dispatch
 * technologies, and decides when each one should attach or detach. A broadcast receiver turns
 * connectivity intents into Wi-Fi, WiMAX and mobile connection flags plus a data roaming flag,
 * then posts one attach or detach message to this Handler. Network-state callbacks from the two
 * command interfaces are turned into fresh DispatchServiceState objects, compared with the stored
 * ones, and passed to the phone as service, attach and affiliation notifications. An NDM
 * not-authorized result in simple-login or subscription mode starts a background check that may
 * reprovision the account for OMICRON only. The constructor sets the static instance, so
 * getInstance returns null until one tracker has been built.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.AttachInfo;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchAffilInfo;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExEngineMain;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.IOException;
import java.util.List;

public final class IdenServiceStateTracker extends Handler {
    /**
     * Message codes handled in handleMessage. The network-state code is registered with both
     * command interfaces, and the technology in the AsyncResult user object tells the two sources
     * apart.
     */
    static final int EVENT_RADIO_STATE_CHANGED = 1;
    static final int EVENT_IDEN_NETWORK_STATE_CHANGED = 2;

    // message codes for ipDispatch messages
    static final int EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED = 39;

    static final int EVENT_RADIO_ON = 13;

    // Messages for attaching and detaching ip dispatch.
    static final int EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH = 42;
    static final int EVENT_DETACH_IP_DISPATCH_TECH = 43;
    static final int EVENT_AFFILIATION_RESPONSE = 44;
    /**
     * Static guard read before a provisioning thread is started and cleared at the end of that
     * thread's run, so a second request that arrives while one is running is logged and dropped.
     */
    private static volatile boolean isProvisioning = false;
    /**
     * Holds the preference listener built in the constructor, so a reference to it lives on after
     * the constructor returns.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener spListener = null;

    private static final boolean DBG = false;
    /**
     * Being true, the constructor registers both command interfaces for network-state callbacks.
     * Without that registration no EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED message arrives and the
     * stored service states never change.
     */
    private static final boolean NDM_DBG = true;

    static final String LOG_TAG = "Omega";

    private static final String TAG = IdenServiceStateTracker.class.getSimpleName();

    /**
     * Supplies the context, both command interfaces and the call tracker, and receives every
     * service, attach and affiliation notification this class sends.
     */
    private IdenDispatchPhone phone;

    /**
     * Last known state for each technology. handleIpDispatchNetworkStateChanged replaces these
     * objects instead of changing them, and compares the new one with the old one through equals
     * to decide whether anything changed.
     */
    private DispatchServiceState ipDssNdm;
    private DispatchServiceState ipDssXmpp;

    /**
     * Starts from the "service_enabled" preference. The preference listener, attach(true), detach
     * and a server kill also change it, and isPossibleToAttach refuses every attach while it is
     * false.
     */
    private boolean mIsIpDispatchEnabledByUser;

    private static IdenServiceStateTracker self = null;

    public enum NetworkType {NET_NONE, NET_WIFI, NET_3G, NET_4G};

    /**
     * Connection flags. When the receiver sees one type connect it clears the other two, but the
     * constructor seeds all three from every network, so more than one can be true at start.
     * Attach picks Wi-Fi first, then WiMAX, then mobile.
     */
    private boolean mIsWifiConnected = false;
    private boolean mIsWimaxConnected = false;
    private boolean mIsMobileConnected = false;

    /**
     * Makes sure the PTX engine is initialized at most once for this tracker, on the first NDM
     * in-service report.
     */
    private boolean mIsPtxInitialized = false;

    // Current data roaming status
    private boolean mIsDataRoaming = false;

    /**
     * ConnectivityManager type used for the last attach, or -1 when none.
     * shouldOverrideNetworkType reads it to decide whether a better interface has appeared since
     * that attach.
     */
    private int mAttemptedNetworkType = -1;
    private String mAttemptedNetworkDescription;

    private DispatchCommandsInterface mNdmRil;
    private DispatchCommandsInterface mXmppRil;

    // Set while the mobile network reports its state as BLOCKED
    private boolean mIsBackgroundDataBlocked = false;

    /**
     * Only written by foregroundStateChanged and only read for logging.
     */
    private boolean mIsOmegaInFG = false;

    /**
     * Network operator MCC/MNC. Set in the constructor and refreshed on each mobile connectivity
     * broadcast, whether mobile connected or disconnected.
     */
    private String mCurrentNetworkMccMnc = "";

    /**
     * Action string declared here because ConnectivityManager has no public constant for it. The
     * constructor registers the receiver for it.
     */
    public static final String INET_CONDITION_ACTION = "android.net.conn.INET_CONDITION_ACTION";
    public static final String EXTRA_INET_CONDITION = "inetCondition";

    /**
     * Handles connectivity, inet-condition and Wi-Fi state broadcasts. Only a connectivity
     * broadcast that passes the blocked check reaches the flag update and the final
     * attach-or-detach post. Every path that posts first removes both pending message kinds, so
     * the queue holds at most the latest decision.
     */
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The active network wins over the network carried in the intent extra. The decisions
            // below follow the network the system routes through, not just the one the broadcast
            // is about. The extra is used only when no network is active.
            NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
            if (info == null) {
                info = (NetworkInfo) intent.getParcelableExtra
                        (ConnectivityManager.EXTRA_NETWORK_INFO);
            }

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    || action.equals(INET_CONDITION_ACTION)) {

                if (info != null) {
                    // we won't get dislodged from the main active network, so just check that out
                    int inetType = info.getType();
                    boolean inetConnected = info.isConnected();
                    NetworkInfo.DetailedState inetDetail = info.getDetailedState();
                    OLog.v(LOG_TAG, "CONNECTIVITY_ACTION/INET_CONDITION_ACTION, inet" +
                       info + " isConnected: " + inetConnected + " isOmegaInFG:"+mIsOmegaInFG);

                    // A blocked mobile network clears both the mobile and Wi-Fi flags and posts an
                    // immediate detach. It returns before the flag update, so the flags stay
                    // cleared until a later broadcast or a foreground change sets them again.
                    if (inetType == ConnectivityManager.TYPE_MOBILE &&
                            inetDetail == NetworkInfo.DetailedState.BLOCKED) {
                        OLog.v(LOG_TAG, "CONNECTIVITY_ACTION: " + inetType
                                + ") Blocked, requesting detach");
                        mAttemptedNetworkDescription = "<mobile, Limited / Blocked>";
                        mIsMobileConnected = false;
                        mIsWifiConnected = false;
                        removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                        removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                        sendEmptyMessage(EVENT_DETACH_IP_DISPATCH_TECH);
                        mIsBackgroundDataBlocked = true;
                        return;
                    } else {
                        // Any other type or state lifts the block. A broadcast with no network
                        // info leaves the flag as it was.
                        mIsBackgroundDataBlocked = false;
                    }
                }
            }

            // Inet-condition and Wi-Fi state broadcasts stop here, so only a connectivity
            // broadcast updates the connection flags or posts an attach or detach.
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_DISABLED);
                    switch(wifiState) {
                    // While Wi-Fi is turning on or is on, the call tracker's Wi-Fi hijack is
                    // aborted and the process binding to the CBS APN is released, so traffic is no
                    // longer tied to mobile data.
                    case WifiManager.WIFI_STATE_ENABLING:
                    case WifiManager.WIFI_STATE_ENABLED:
                        phone.mCT.abortWifiHijack();
                        CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_UNKNOWN:
                    default:
                        // Do nothing
                        break;
                    }
                }
                return;
            }

            // Without network info nothing is posted and the connection flags keep their old
            // values.
            if (info == null) {
                return;
            }

            boolean processedConnectivityAction;

            String netTypeName = info.getTypeName();
            int netTypeNum = info.getType();
            boolean connectivityState = info.isConnected();
            OLog.v(LOG_TAG, "CONNECTIVITY_ACTION: " + netTypeName +
                    ", " + info.getState() + " type: " + netTypeNum);
            OLog.customerKpi("CONNECTIVITY_ACTION: " + netTypeName + ", " +
                    info.getState(),Technology.NDM);
            // Saved so that a roaming change caused by this broadcast can be logged below.
            boolean oldDataRoamingStatus = mIsDataRoaming;

            switch (netTypeNum) {
            // A WiMAX connect clears the other two flags and roaming. A WiMAX disconnect only
            // drops its own flag and leaves the others as they were.
            case ConnectivityManager.TYPE_WIMAX:
                mIsWimaxConnected = connectivityState;
                OLog.v(LOG_TAG, "Type is ConnectivityManager.TYPE_WIMAX and the connection is " + connectivityState);
                if(mIsWimaxConnected) {
                    CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                    mIsWifiConnected = false;
                    mIsMobileConnected = false;
                    mIsDataRoaming = false;
                }

                processedConnectivityAction = true;
            break;
            case ConnectivityManager.TYPE_WIFI:
                mIsWifiConnected = connectivityState;
                OLog.v(LOG_TAG, "Type is ConnectivityManager.TYPE_WIFI and the connection is " + connectivityState);
                if(mIsWifiConnected) {
                    CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                    mIsMobileConnected = false;
                    mIsWimaxConnected = false;
                    mIsDataRoaming = false;
                }

                processedConnectivityAction = true;
                break;
            // The operator MCC/MNC is refreshed and the process is bound to the CBS APN on every
            // mobile broadcast, even a disconnect. Roaming follows the network info only while
            // mobile is connected.
            case ConnectivityManager.TYPE_MOBILE:
                mIsMobileConnected = connectivityState;
                mCurrentNetworkMccMnc = TelephonyUtils.getNetworkOperator(phone.getContext());
                CbsNetworkBinder.getInstance().bindProcessToCbsApn();
                OLog.v(LOG_TAG, "Type is ConnectivityManager.TYPE_MOBILE and the connection is " + connectivityState);
                if(mIsMobileConnected) {
                    mIsWifiConnected = false;
                    mIsWimaxConnected = false;
                    mIsDataRoaming = info.isRoaming();
                } else {
                    mIsDataRoaming = false;
                }

                processedConnectivityAction = true;
                break;
            // Any other type leaves processedConnectivityAction false. The code below then posts a
            // detach even when that network is connected, for example a connected Ethernet link.
            default:
                // any other network type (ethernet, vpn, bluetooth, etc.)
                processedConnectivityAction = false;

                if (phone.getDispatchServiceState().getState() == ServiceState.STATE_OUT_OF_SERVICE
                        && connectivityState
                        && (netTypeNum == ConnectivityManager.TYPE_WIFI
                                || netTypeNum == ConnectivityManager.TYPE_MOBILE
                                || netTypeNum == ConnectivityManager.TYPE_WIMAX)) {
                    CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                    processedConnectivityAction = true;
                    OLog.v(LOG_TAG, "Checking activeNetworkInfo with inetType:"
                            + netTypeNum + " inetConnected:"
                            + connectivityState);
                }

                OLog.v(LOG_TAG, "processedConnectivityAction = " + processedConnectivityAction);
            }

            // Notify data roaming status
            MainApp.setISSTDataRoaming(mIsDataRoaming);

            OLog.d(LOG_TAG, "The Old mIsDataRoaming is: " + (oldDataRoamingStatus ? "YES" : "NO"));
            OLog.d(LOG_TAG, "The New mIsDataRoaming is: " + (mIsDataRoaming ? "YES" : "NO"));

            if(oldDataRoamingStatus != mIsDataRoaming) {
                OLog.d(LOG_TAG, "Data Roaming Status Changed!");
            }

            // Check the technology before we connect to make sure that it is able to work
            processedConnectivityAction = processedConnectivityAction && MainApp.getInstance().canBeOnline();

            int activeConnectionAction;
            // Example: Wi-Fi connects and canBeOnline is true, so an attach is posted. Wi-Fi
            // disconnects, or canBeOnline is false, so a detach is posted.
            if (connectivityState && processedConnectivityAction) {
                if (netTypeNum == ConnectivityManager.TYPE_MOBILE) {
                    int phoneDataNetworkType = TelephonyUtils.getNetworkType(phone.getContext());
                    OLog.d(LOG_TAG, info.getTypeName() + " ("
                            + phoneNetworkTypeToString(phoneDataNetworkType) +
                            ") connected, attempting attach");
                } else {
                    OLog.d(LOG_TAG, info.getTypeName() + " connected, attempting attach");
                }
                activeConnectionAction = EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH;
            } else {
                // the active network is disconnected or can't be used,
                // so a detach is requested
                if (ipDssNdm.getState() == ServiceState.STATE_IN_SERVICE ||
                        ipDssXmpp.getState() == ServiceState.STATE_IN_SERVICE) {
                    OLog.v(LOG_TAG, "active connection (" + info.getTypeName() +
                            ") disconnected, requesting detach");

                    mAttemptedNetworkType = -1;
                    mAttemptedNetworkDescription = "<none, detached on disconnected>";
                }
                activeConnectionAction = EVENT_DETACH_IP_DISPATCH_TECH;
            }
            // Remove all previous attach requests and re-plan.
            removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
            removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
            sendEmptyMessage(activeConnectionAction);
        }
    };

    /**
     * Acts only while the phone is data roaming; otherwise the flag is just logged. Enabling posts
     * an attach. Disabling forgets the attempted network and posts a detach. The attach decision
     * reads the roaming preference when the message is handled, not here.
     */
    public void setDataRoamingState(boolean enable) {
        if (enable) {
            OLog.v(LOG_TAG, "User just enabled PTT service when data roaming");
            if (mIsDataRoaming) {
                OLog.v(LOG_TAG, "Phone is in data roaming when user enables PTT service when data roaming");
                removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                sendEmptyMessage(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
            }
        } else {
            OLog.v(LOG_TAG, "User just disabled PTT service when data roaming");
            if (mIsDataRoaming) {
                OLog.v(LOG_TAG, "Phone is in data roaming when user disables PTT service when data roaming");

                mAttemptedNetworkType = -1;
                mAttemptedNetworkDescription = "<none, detached on disconnected>";

                removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                sendEmptyMessage(EVENT_DETACH_IP_DISPATCH_TECH);
            }
        }
    }

    /**
     * Returns the most recently constructed tracker, or null before the first one exists.
     */
    public static IdenServiceStateTracker getInstance() {
        return self;
    }

    /**
     * The "preferences_wifi_only" preference, default false, forbids WiMAX and mobile attaches
     * when set. Wi-Fi is never affected.
     */
    private boolean isMobileDataAllowed() {
        return !PreferenceManager.getDefaultSharedPreferences(phone.getContext()).getBoolean(
                "preferences_wifi_only", false);
    }

    /**
     * Reads "preferences_data_roaming_flag", default true. isPossibleToAttach checks it only while
     * data roaming.
     */
    private boolean isApplicationDataRoamingAllowed() {
        return PreferenceManager.getDefaultSharedPreferences(phone.getContext()).getBoolean(
                "preferences_data_roaming_flag", true);
    }

    /** Constructor */
    IdenServiceStateTracker(IdenDispatchPhone phone) {
        this.phone = phone;

        // Set first, so getInstance returns this tracker from here on.
        self = this;

        // Both interfaces are later used without null checks in attemptAttach, handleMessage and
        // the provisioning thread, so the phone must provide both.
        mNdmRil = phone.mNdmRil;
        mXmppRil = phone.mXmppRil;
        if(NDM_DBG) {
            mNdmRil.registerForNetworkStateChanged(this, EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED, Technology.NDM);
            mXmppRil.registerForNetworkStateChanged(this, EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED, Technology.OMICRON);
        }

        ipDssNdm = new DispatchServiceState(Technology.NDM.ordinal());
        ipDssXmpp = new DispatchServiceState(Technology.OMICRON.ordinal());
        mIsIpDispatchEnabledByUser = isIpDispatchEnabledByUser();

        // Seeds the connection flags from every known network, not only the active one. Unlike in
        // the receiver, more than one flag can end up true here.
        NetworkInfo []connectivityInfo = NetworkUtils.getAllNetworkInfo(phone.getContext());
        for (NetworkInfo networkInfo : connectivityInfo) {
            switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                mIsWifiConnected = networkInfo.isConnected();
                break;
            case ConnectivityManager.TYPE_WIMAX:
                mIsWimaxConnected = networkInfo.isConnected();
                break;
            case ConnectivityManager.TYPE_MOBILE:
                mIsMobileConnected = networkInfo.isConnected();
                break;
            default:
                break;
            }
        }

        // Roaming counts only when the active network is mobile. No active network, or a
        // non-mobile one, means not roaming.
        NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(phone.getContext());
        if (networkInfo == null) {
            mIsDataRoaming = false;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            mIsDataRoaming = networkInfo.isRoaming();
        } else {
            mIsDataRoaming = false;
        }

        OLog.i(LOG_TAG, "The initial mIsDataRoaming is: " + mIsDataRoaming);

        // Notify data roaming status
        MainApp.setISSTDataRoaming(mIsDataRoaming);

        mCurrentNetworkMccMnc = TelephonyUtils.getNetworkOperator(phone.getContext());

        // The three actions registered here are the three that mIntentReceiver handles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(INET_CONDITION_ACTION);
        phone.getContext().registerReceiver(mIntentReceiver, intentFilter);

        // The subscriptions-changed listener exists from API 22 on and needs telephony permission.
        // Without it, SIM changes are not tracked while this tracker runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (PermissionManager.hasTelephonyPermission(phone.getContext())) {
                SubscriptionManager.from(phone.getContext()).addOnSubscriptionsChangedListener(new SubscriptionManager.OnSubscriptionsChangedListener() {
                    @Override
                    public void onSubscriptionsChanged() {
                        syncSIMMccMnc();
                    }
                });
            } else {
                OLog.e(TAG, "Telephony permission denied. It's not possible to sync SIM MccMnc.");
            }
        }

        // Only the "service_enabled" key is reacted to. The default of true matches
        // isIpDispatchEnabledByUser. The change only updates the flag; no attach or detach is
        // posted from here.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(phone.getContext());
        spListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if(key.equals("service_enabled")){
                    mIsIpDispatchEnabledByUser = sharedPreferences.getBoolean("service_enabled", true);
                    OLog.v(LOG_TAG,
                            "OnSharedPreferenceChangeListener: EnabledByUser is updated:"
                                    + mIsIpDispatchEnabledByUser);
                }
            }
        };
        sp.registerOnSharedPreferenceChangeListener(spListener);
    }

    @Override
    protected void finalize() {
        // Unregisters the receiver registered in the constructor.
        phone.getContext().unregisterReceiver(mIntentReceiver);
    }

    /**
     * Affiliate to some NDM talkgroup
     *
     * @param address The address of the NDM talkgroup.
     */
    public void affiliateGroup (String address, Technology technology) {
        // affiliateGroup never returns a status. It either notifies a failure right away or sends
        // the request, whose reply comes back as EVENT_AFFILIATION_RESPONSE.
        OLog.d(LOG_TAG, "ISST: affiliateGroup, " + address + ", " + technology);

        // The interface lookup comes before the technology check. A technology with no interface
        // is logged and returns quietly, while a non-NDM technology that has one throws
        // UnsupportedOperationException.
        DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(technology);
        if (dcm == null) {
            OLog.e(LOG_TAG, "ISST: affiliateGroup, invalid dispatch technology: " + technology);
            return;
        }

        boolean shouldAffiliate = true;

        if (technology != Technology.NDM) {
            throw new UnsupportedOperationException(
                "API is currently unsupported for non-NDM technologies!");
        }
        else if (getDispatchServiceState(Technology.NDM).getState() != ServiceState.STATE_IN_SERVICE) {
            OLog.w(LOG_TAG, "ISST: affiliateGroup, return error because OOS");

            // Talkgroup "0" reports a failed affiliation, here and in the affiliation error
            // response.
            DispatchAffilInfo affilInfo = new DispatchAffilInfo(technology,"0");
            phone.notifyAffiliationChanged(affilInfo);

            shouldAffiliate = false;
        }

        if (shouldAffiliate) {
            // The technology rides along as the message object and comes back as
            // AsyncResult.userObj, which handleMessage uses to pick the NDM error path.
            dcm.affiliateGroup(address,
                    obtainMessage(EVENT_AFFILIATION_RESPONSE, technology));
        }
    }

    /**
     * Handles messages posted to this tracker.
     * @param msg The message that was delivered.
     */
    @Override
    public void handleMessage(Message msg) {
        // Each message runs on this Handler's looper. The attach message is handed to MainApp. The
        // detach message detaches both technologies without a deregistration request, unlike
        // detach(true).
        AsyncResult ar;
        switch (msg.what) {
            case EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED:
                handleIpDispatchNetworkStateChanged((AsyncResult) msg.obj);
                break;
            case EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH:
                MainApp.getInstance().attach();
                break;
            case EVENT_DETACH_IP_DISPATCH_TECH:
                mNdmRil.detach(null, false);
                mXmppRil.detach(null, false);
                break;
            case EVENT_AFFILIATION_RESPONSE:
                ar = (AsyncResult) msg.obj;

                // Only NDM error responses produce a notification here, again with talkgroup "0".
                // A successful affiliation is reported later through the isAffiliating flag of a
                // network-state callback.
                if (ar.userObj != null) {
                    Technology tech = (Technology) ar.userObj;
                    if (tech == Technology.NDM && ar.exception != null) {

                        // check whether we are currently in service
                        DispatchServiceState currentDss = getDispatchServiceState(Technology.NDM);
                        if (currentDss.getState() == ServiceState.STATE_IN_SERVICE) {
                            // this shouldn't happen in theory
                            OLog.e(LOG_TAG, "received affil error response, but we are in service!");
                        }

                        DispatchAffilInfo affilInfo = new DispatchAffilInfo(tech,"0");
                        phone.notifyAffiliationChanged(affilInfo);
                    }
                }
                break;
        }
    }
    /**
     * Turns one network-state callback into a new DispatchServiceState and stores it before any
     * early return, so even the provisioning paths keep the latest state. It then handles server
     * kills, authorization failures and UFMI changes, and sends attach, affiliation and service
     * notifications.
     */
    private void handleIpDispatchNetworkStateChanged(AsyncResult ar) {

        DispatchServiceState ipDss;
        // The technology comes from the registration in the constructor. Any other technology is
        // ignored without storing or notifying anything.
        Technology tech = (Technology) ar.userObj;

        if (tech == Technology.NDM) {
            ipDss = ipDssNdm;
        } else if (tech == Technology.OMICRON) {
            ipDss = ipDssXmpp;
        } else {
            return;
        }

        IpDispatchNetworkStateInfo networkStateInfo = (IpDispatchNetworkStateInfo) ar.result;

        DispatchServiceState newIpDss = new DispatchServiceState(tech.ordinal());

        // In service maps to IN_SERVICE, otherwise OUT_OF_SERVICE. When background data is
        // blocked, out of service is reported as POWER_OFF instead. Roaming is always set false
        // for these states.
        newIpDss.setState(networkStateInfo.inService ?
                ServiceState.STATE_IN_SERVICE : ServiceState.STATE_OUT_OF_SERVICE);
        if(!networkStateInfo.inService && mIsBackgroundDataBlocked) {
            newIpDss.setState(ServiceState.STATE_POWER_OFF);
        }

        newIpDss.setRoaming(false);

        newIpDss.setTalkgroupId(networkStateInfo.talkgroupId);
        newIpDss.setOutOfServiceReason(networkStateInfo.outOfServiceReason);

        OLog.d(LOG_TAG, "handleIpDispatchNetworkStateChanged: newIpDss:" + newIpDss);
        OLog.customerKpi("handleIpDispatchNetworkStateChanged: newIpDss:" + newIpDss, tech);


        // Compared before the overwrite below. A change into IN_SERVICE triggers a check for an
        // updated audio configuration.
        boolean hasDispatchChanged = !newIpDss.equals(ipDss);

        if(hasDispatchChanged && newIpDss.getState() == ServiceState.STATE_IN_SERVICE){
            NDMAudioManager am = NDMAudioManager.getInstance();
            am.checkConfigurationUpdate();
        }

        OLog.d(LOG_TAG, "handleIpDispatchNetworkStateChanged: hasDispatchChanged=" + hasDispatchChanged +
                ", isAttaching=" + networkStateInfo.isAttaching +
                ", isAffiliating=" + networkStateInfo.isAffiliating +
                ", didOwnUfmiChange=" + networkStateInfo.didOwnUfmiChange +
                ", outOfServiceReason=" + networkStateInfo.outOfServiceReason);

        // overwrite old states
        if (tech == Technology.NDM) {
            ipDssNdm = newIpDss;

        } else if (tech == Technology.OMICRON) {
            ipDssXmpp = newIpDss;
        }

        // handle out of service
        if(!networkStateInfo.inService) {
            if (tech == Technology.OMICRON) {
                OLog.customerKpi(
                    "Not registered with Omega server: cause=" +
                    networkStateInfo.outOfServiceReason, Technology.NDM);
            }

            // don't react for NDM not auth for simple login users or if
            // we're provisioned for omicron-only
            if(tech == Technology.NDM &&
               (MainApp.isSimpleLoginModeOn() || MainApp.isSubscriptionModeOn())) {
                if (networkStateInfo.outOfServiceReason == DispatchServiceState.REASON_NOT_AUTHORIZED) {
                    OLog.v(LOG_TAG, "received DIG not auth, attempt omicron provisioning");
                    DispatchServiceState copyDss = new DispatchServiceState(newIpDss);
                    attemptOmicronOnlyProvisioning(copyDss);
                    return;

                } else if (networkStateInfo.outOfServiceReason == DispatchServiceState.REASON_KILLED_BY_SERVER &&
                           MainApp.getInstance().isClientOmicronProvisioned()) {
                    OLog.e(LOG_TAG, "received DIG KILL, but provisioning for omicron-only, ignoring");
                    return;
                }
            }

            // A server kill turns the user flag off, so isPossibleToAttach stays false until
            // attach(true) or a "service_enabled" change. OMICRON is detached too and the push
            // activator is cleaned up without being reactivated.
            if (networkStateInfo.outOfServiceReason == DispatchServiceState.REASON_KILLED_BY_SERVER) {
                mIsIpDispatchEnabledByUser = false;

                // if dig is dead, detach omicron as well.
                if (mXmppRil != null) {
                    mXmppRil.detach(null, false);
                }

                // and disconnect from the push
                OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
                if (mgr != null) mgr.cleanup();

            } else if (networkStateInfo.outOfServiceReason == DispatchServiceState.REASON_NOT_AUTHORIZED &&
                       mXmppRil != null) {
                mXmppRil.detach(null, false);
            }
        } else {
            // When NDM reports a changed own UFMI, the OMICRON session is dropped and the push
            // activator is cleaned up and activated again.
            if (networkStateInfo.didOwnUfmiChange && tech == Technology.NDM) {
                // Detach omicron session
                if (mXmppRil != null) {
                    mXmppRil.detach(null, false);
                }

                // and reconnect to the push
                OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
                if (mgr != null) {
                    mgr.cleanup();
                    mgr.activate();
                }
            }

            // initialize PTX once NDM is in service
            if (tech == Technology.NDM && !mIsPtxInitialized && MainApp.isPTXEnabled()) {
                iExEngineMain.init(phone.getContext(), phone.mCT);
                    OLog.d(LOG_TAG, "PTXEnabled iExEngineMain init");
                mIsPtxInitialized = true;
            }
        }

        // The attach outcome follows inService, with the out-of-service reason attached, for
        // example ATTACH_FAILURE with REASON_NOT_AUTHORIZED.
        if (networkStateInfo.isAttaching) {
            AttachInfo.Status attachStatus = networkStateInfo.inService ?
                    AttachInfo.Status.ATTACH_SUCCESS : AttachInfo.Status.ATTACH_FAILURE;

            AttachInfo attachInfo = new AttachInfo(attachStatus, networkStateInfo.outOfServiceReason);
            phone.notifyAttachStatusChanged(attachInfo);
        }

        if (networkStateInfo.isAffiliating && tech == Technology.NDM) {
            // The talkgroup id is sent as its decimal string, for example 1234 becomes "1234".
            DispatchAffilInfo affilInfo = new DispatchAffilInfo(tech, Integer.toString(newIpDss.getTalkgroupId()));
            phone.notifyAffiliationChanged(affilInfo);
        }

        // Example: a repeated identical in-service report, with isAttaching false and REASON_NONE,
        // sends nothing. A repeated out-of-service report with any reason other than REASON_NONE
        // is sent again even though nothing changed.
        if (hasDispatchChanged || networkStateInfo.isAttaching ||
            networkStateInfo.outOfServiceReason != DispatchServiceState.REASON_NONE)
        {
            phone.notifyDispatchServiceStateChanged(newIpDss);
        }
    }

    /**
     * An empty NII account, or a provisioning run already in progress, only logs; neither sends
     * the given state. Otherwise a new thread queries the subscription. Only an ACTIVE,
     * OMICRON-provisioned result with a matching UFMI reprovisions the account. Every other
     * result, including an IOException, detaches OMICRON and sends the given state. The thread
     * calls the interfaces and the phone directly, off this Handler's looper.
     */
    private void attemptOmicronOnlyProvisioning(final DispatchServiceState dss) {
        // prevent multiple threads
        OLog.v(LOG_TAG, "+attemptOmicronOnlyProvisioning");

        final String niiAccount = AccountHelper.getNIIAccount(phone.getContext());
        if (TextUtils.isEmpty(niiAccount)) {
            OLog.w(LOG_TAG, "attemptOmicronOnlyProvisioning, empty niiAccount");
        } else if (isProvisioning) {
            OLog.w(LOG_TAG, "attemptOmicronOnlyProvisioning, already attempting provisioning, ignoring new request");
        } else {
            isProvisioning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SubscriptionLoginRetrieval check = new SubscriptionLoginRetrieval();
                    try {
                        SubscriptionLoginRetrieval.SubscriptionLoginResult status =
                            check.getSubAccount(phone.getContext(), niiAccount);

                        if (status.Status != null && status.Status.equals("ACTIVE")) {
                            if (status.omicronProvisioned) {
                                OLog.v(LOG_TAG, "user provisioned for omicron-only, ignore DIG auth failure");

                                // A UFMI that differs from the current dispatch id is handled like
                                // a provisioning failure. The account is left untouched and the
                                // failure state is sent.
                                if (!status.UFMI.equals(phone.getDispatchId())) {
                                    OLog.e(LOG_TAG, "UFMI mismatch after omicron provisioning, old=" +
                                          phone.getDispatchId() + ", new=" + status.UFMI);

                                    mXmppRil.detach(null, false);
                                    phone.notifyDispatchServiceStateChanged(dss);
                                } else {
                                    // Marking the client OMICRON-provisioned makes attemptAttach
                                    // treat DIG as disabled. It also makes later NDM kill reports
                                    // in simple-login or subscription mode be ignored.
                                    MainApp.getInstance().setClientOmicronProvisioned(status.omicronProvisioned);
                                    // configure accounts
                                    Account account = AccountHelper.getAccount(phone.getContext(), status.Username);
                                    if (account == null) {
                                        AccountHelper.newAccount(phone.getContext(), status.Username, status.Password);

                                        // Below API 22 the subscriber id is checked here. From API
                                        // 22 on, the subscriptions-changed listener registered in
                                        // the constructor tracks SIM changes.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                                            AccountHelper.validateSubscriberId(phone.getContext());
                                        }
                                    }

                                    // Semicolon-separated settings, with fields in this order:
                                    // username, password, BUID, server, then a constant 0.
                                    // NdmSettings is refreshed right after so the new values are
                                    // picked up.
                                    String ndm = status.Username + ";" + status.Password + ";" + status.BUID + ";" + status.Server + ";0";
                                    AccountHelper.updateAccount(phone.getContext(), status.Password, ndm, null, null);
                                    NdmSettings.getInstance(phone.getContext()).refresh();

                                    // NDM is detached after the account update. The push activator
                                    // is then activated, and it is not cleaned up first as it is
                                    // for a UFMI change.
                                    mNdmRil.detach(null, false);
                                    OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
                                    if (mgr != null) mgr.activate();
                                }
                            } else {
                                OLog.w(LOG_TAG, "user not provisioned for omicron-only, process DIG auth failure");
                                mXmppRil.detach(null, false);
                                phone.notifyDispatchServiceStateChanged(dss);
                            }
                        } else {
                            OLog.w(LOG_TAG, "provisioning error, status=" +
                                   (status.Status != null ? status.Status : "null") +
                                   ", process DIG auth failure");

                            mXmppRil.detach(null, false);
                            phone.notifyDispatchServiceStateChanged(dss);
                        }
                    } catch (IOException e) {
                        OLog.w(LOG_TAG, "SimplifiedLoginRetrieval failed", e);
                        mXmppRil.detach(null, false);
                        phone.notifyDispatchServiceStateChanged(dss);
                    }
                    // Reached after every outcome above, including an IOException, so a later
                    // failure can start provisioning again.
                    isProvisioning = false;
                }
            }).start();
        }
    }

    /**
     * @return the ipDss related to the desired technology, or a powered-off
     * state for any other technology.
     */
    public DispatchServiceState getDispatchServiceState(Technology technology) {
        // Returns the stored objects themselves, so callers share the instance that
        // handleIpDispatchNetworkStateChanged later replaces.
        if (technology == Technology.NDM) {
            return ipDssNdm;
        } else if (technology == Technology.OMICRON) {
            return ipDssXmpp;
        } else {
            return new DispatchServiceState(ServiceState.STATE_POWER_OFF);
        }
    }

    /**
     * ptxCfg marks an explicit request. It turns the user flag on, skips the already-attached
     * checks in attemptAttach and reports ATTACHING or ATTACH_FAILURE. With false, the flag stays
     * as it was and only a re-plan happens.
     */
    public void attach(final boolean ptxCfg)
    {
        if (ptxCfg) {
            mIsIpDispatchEnabledByUser = true;
        }

        attemptAttach(ptxCfg);
    }

    public void detach(final boolean sendDeregRequest)
    {
        // Clearing the flag makes later connectivity-driven attaches fail isPossibleToAttach until
        // attach(true) or the "service_enabled" preference turns it back on.
        mIsIpDispatchEnabledByUser = false;
        if(mNdmRil != null) {
            mNdmRil.detach(null, sendDeregRequest);
        }

        if(mXmppRil != null) {
            mXmppRil.detach(null, sendDeregRequest);
        }
    }

    /**
     * Check if user allows to attach ipDispatch.
     *
     * @return whether or not it is allowed to use ipDispatch
     */
    boolean isIpDispatchEnabledByUser() {
        // Same key and default as the preference listener in the constructor, so both agree before
        // and after a change.
        return PreferenceManager.getDefaultSharedPreferences(phone.getContext()).getBoolean(
                "service_enabled", true);
    }

    /**
     * Check if it is okay to replan attach or it should return.
     * This check exists to permit handover between interfaces.
     * @return whether it has a proper interface to attach, or nope.
     */
    private boolean shouldOverrideNetworkType() {
        // Example: the last attach used mobile and Wi-Fi is now connected, so it returns true.
        // Last WiMAX with Wi-Fi connected gives true. Last Wi-Fi has no case and always gives
        // false. -1 always gives true. A true result makes attemptAttach detach and attach again
        // on the new interface.
        boolean override = false;
        switch (mAttemptedNetworkType) {
            case -1:
                override = true;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                if (mIsWifiConnected || mIsWimaxConnected) {
                    override = true;
                }
                break;
            case ConnectivityManager.TYPE_WIMAX:
                if (mIsWifiConnected) {
                    override = true;
                }
                break;
        }
        return override;
    }

    /**
     * Check if Omega can be connected to Dispatch service
     */
    private boolean isPossibleToAttach() {
        // Example: user enabled, roaming, roaming preference false gives false. Not roaming, only
        // mobile connected, Wi-Fi-only preference true gives false. Wi-Fi connected gives true
        // whatever the Wi-Fi-only preference says.
        return mIsIpDispatchEnabledByUser &&
                (!mIsDataRoaming || (mIsDataRoaming && isApplicationDataRoamingAllowed())) &&
                (mIsWifiConnected || ((mIsWimaxConnected || mIsMobileConnected) && isMobileDataAllowed()));
    }

    private void attemptAttach(final boolean ptxCfg) {
        // OMICRON may attach only if NDM is authorized or the client is OMICRON-only, its
        // interface is configured, and the request is explicit, it is not authenticated, or an
        // override applies. NDM may attach only if DIG is not disabled, and the request is
        // explicit, NDM is not in service, or an override applies.
        int ndmState = ipDssNdm.getState();
        boolean override = shouldOverrideNetworkType();

        boolean xmppAuthenticated = mXmppRil.isAuthenticated();
        boolean ndmAuthorized = mNdmRil.isAuthorized();

        boolean isOmicronOnly =
            MainApp.getInstance().isClientOmicronProvisioned();
        boolean isDigDisabled = MainApp.getInstance().isDigDisabled() || isOmicronOnly;

        boolean isPossibleToAttach = isPossibleToAttach();
        boolean allowXmppAttach = isPossibleToAttach &&
                                (isOmicronOnly || ndmAuthorized) &&
                                (mXmppRil.isInterfaceConfigured()) &&
                                (ptxCfg || !xmppAuthenticated || override);
        boolean allowNdmAttach = isPossibleToAttach && !isDigDisabled &&
                                (ptxCfg || ndmState != ServiceState.STATE_IN_SERVICE || override);

        String s1 = ", userEnabled=" + mIsIpDispatchEnabledByUser;
        String s2 = ", isOmicronOnly=" + isOmicronOnly;
        String s3 = ", isDigDisabled=" + isDigDisabled;
        String s4 = ", wifiConnected=" + mIsWifiConnected;
        String s5 = ", wimaxConnected=" + mIsWimaxConnected;
        String s6 = ", mobileConnected=" + mIsMobileConnected;
        String s7 = ", mobileDataAllowed=" + isMobileDataAllowed();
        String s9 = ", override=" + override;
        String s10 = ", ptxCfg=" + ptxCfg;
        String s11 = ", isXmppAuthenticated=" + xmppAuthenticated;
        String s12 = ", ipDssNdm=" + ndmState;
        String s13 = ", isNdmAuthorized=" + ndmAuthorized;
        String s14 = ", isBackgroundDataBlocked=" + mIsBackgroundDataBlocked;
        String s15 = ", isDataRoaming=" + mIsDataRoaming;
        String s16 = ", isAppPttEnabledAtDataRoaming=" + isApplicationDataRoamingAllowed();
        OLog.d(LOG_TAG, "attemptAttach, isPossible=" + isPossibleToAttach +
                                       ", shouldAttachXmpp=" + allowXmppAttach +
                                       ", shouldAttachNdm=" + allowNdmAttach +
              " [" + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s9 + s10 + s11 + s12 + s13 + s14 + s15 + s16 + "]");

        if (isPossibleToAttach) {
            // On an override, sessions are torn down first so they come back up on the better
            // interface. NDM is left alone when DIG is disabled.
            if (override) {
                if (!isDigDisabled) {
                    mNdmRil.detach(null, false);
                }
                mXmppRil.detach(null, false);
            }

            String prevAttemptedNetworkDescription = mAttemptedNetworkDescription;
            boolean isLTE = false;

            // Wi-Fi wins over WiMAX, and WiMAX wins over mobile. An LTE mobile connection is
            // flagged so it is passed to the interfaces as TYPE_WIMAX below. The description text
            // is only used for logging.
            if(mIsWifiConnected) {
                mAttemptedNetworkType = ConnectivityManager.TYPE_WIFI;
                mAttemptedNetworkDescription = "WIFI";
            } else if(mIsWimaxConnected) {
                mAttemptedNetworkType = ConnectivityManager.TYPE_WIMAX;
                mAttemptedNetworkDescription = "4G";
            } else if(mIsMobileConnected) {
                mAttemptedNetworkType = ConnectivityManager.TYPE_MOBILE;
                mAttemptedNetworkDescription = "3G";
                int phoneDataNetworkType = TelephonyUtils.getNetworkType(phone.getContext());
                mAttemptedNetworkDescription += "/" + phoneNetworkTypeToString(phoneDataNetworkType);

                if (phoneDataNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    isLTE = true;
                }
            } else {
                OLog.w(LOG_TAG, "attemptAttachToIpDispatchTech, no active network!");
                mAttemptedNetworkType = -1;
                mAttemptedNetworkDescription = "(no active nework)";
            }

            OLog.d(LOG_TAG, "attemptAttachToIpDispatchTech, active network, " +
                  prevAttemptedNetworkDescription + " -> " + mAttemptedNetworkDescription);

            if(allowNdmAttach) {
                // NDM gets the last selected talkgroup and its silent setting, while OMICRON gets
                // 0 and false. Both receive TYPE_WIMAX for LTE, otherwise the attempted type.
                mNdmRil.attach(phone.getLastSelectTalkgroupID(), phone.getTalkgroupSilentSetting(), ptxCfg, (isLTE) ? ConnectivityManager.TYPE_WIMAX : mAttemptedNetworkType);
            }
            if(allowXmppAttach) {
                // The authentication failure count is reset only on an explicit request, so
                // automatic re-plans keep counting failures.
                if (ptxCfg) {
                    mXmppRil.resetNumAuthenticationFailures();
                }
                mXmppRil.attach(0, false, ptxCfg, isLTE ? ConnectivityManager.TYPE_WIMAX : mAttemptedNetworkType);
            }

            // ATTACHING is reported only for explicit requests. The final success or failure
            // arrives later through the isAttaching flag of a network-state callback.
            if (ptxCfg) {
                AttachInfo attachInfo = new AttachInfo(AttachInfo.Status.ATTACHING);
                phone.notifyAttachStatusChanged(attachInfo);
            }
        } else {
            // if we were asked to attach, but attaching is not possible,
            // just send back an error
            if (ptxCfg) {
                AttachInfo attachInfo = new AttachInfo(AttachInfo.Status.ATTACH_FAILURE);
                phone.notifyAttachStatusChanged(attachInfo);
            }
        }
    }

    /**
     * Maps TelephonyManager network types to names for logs and descriptions. A value that is not
     * listed comes back as its decimal string.
     */
    private static String phoneNetworkTypeToString(int networkType) {
        String networkTypeString;
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            networkTypeString = "UNKNOWN";
            break;
        case TelephonyManager.NETWORK_TYPE_GPRS:
            networkTypeString = "GPRS";
            break;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            networkTypeString = "EDGE";
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
            networkTypeString = "UMTS";
            break;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            networkTypeString = "HSDPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            networkTypeString = "HSUPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSPA:
            networkTypeString = "HSPA";
            break;
        case TelephonyManager.NETWORK_TYPE_CDMA:
            networkTypeString = "CDMA";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            networkTypeString = "EVDO_0";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            networkTypeString = "EVDO_A";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            networkTypeString = "EVDO_B";
            break;
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            networkTypeString = "1xRTT";
            break;
        case TelephonyManager.NETWORK_TYPE_LTE:
            networkTypeString = "LTE";
            break;
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            networkTypeString = "HSPAP";
            break;
        case TelephonyManager.NETWORK_TYPE_IDEN:
            networkTypeString = "IDEN";
            break;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            networkTypeString = "EHRPD";
            break;
        default:
            networkTypeString = String.valueOf(networkType);
        }
        return networkTypeString;
    }

    /**
     * Disables DIG and attempts omicron-only provisioning instead.
     */
    void disableDig() {
        // Posted, so provisioning starts from this Handler's looper. The POWER_OFF state carries
        // REASON_NOT_AUTHORIZED and is the state sent to the phone if provisioning fails.
        post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "disabling DIG, adios!");
                DispatchServiceState dss = new DispatchServiceState(ServiceState.STATE_POWER_OFF);
                dss.setOutOfServiceReason(DispatchServiceState.REASON_NOT_AUTHORIZED);
                attemptOmicronOnlyProvisioning(dss);
            }
        });
    }

    /**
     * Unlike the logged mAttemptedNetworkDescription, WiMAX is named "WIMAX" here. For mobile, the
     * radio type is read at call time, so it can differ from the one in use at attach.
     */
    public String getAttemptedIpDispatchNetworkDescription() {
        String networkDescription;

        switch(mAttemptedNetworkType) {
            case ConnectivityManager.TYPE_WIFI:
                networkDescription = "WIFI";
                break;
            case ConnectivityManager.TYPE_WIMAX:
                networkDescription = "WIMAX";
                break;
            case ConnectivityManager.TYPE_MOBILE:
                networkDescription = "MOBILE ";
                int phoneDataNetworkType = TelephonyUtils.getNetworkType(phone.getContext());
                networkDescription += phoneNetworkTypeToString(phoneDataNetworkType);
                break;
            default:
                networkDescription = "NONE";
        }

        return networkDescription;
    }

    public int getAttemptedIpDispatchNetworkType() {
        return mAttemptedNetworkType;
    }

    /**
     * Always returns true.
     */
    public boolean isIpDispatchManuallyConfigured() {
        return true;
    }

    public void foregroundStateChanged(boolean fgState) {
        OLog.v(LOG_TAG, "foregroundStateChanged called with: " + fgState + " Blocked="+mIsBackgroundDataBlocked);

        // Coming to the foreground while background data is blocked forces the mobile flag on and
        // posts an attach. Going to the background only records the state.
        mIsOmegaInFG = fgState;
        if (fgState && mIsBackgroundDataBlocked) {
            mIsMobileConnected = true;
            removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
            removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
            sendEmptyMessage(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
        }
    }

    public boolean getBackgroundDataState() {
        return mIsBackgroundDataBlocked;
    }

    public String getCurrentMccMnc() {
        return mCurrentNetworkMccMnc;
    }

    /**
     * Compares the ICCIDs of the active subscriptions with the two stored in preferences,
     * overwrites the stored pair on any difference, and then cleans up and reactivates the push
     * activator. Example: stored "A","B" and current "B","A" count as no change, while stored
     * "A","" and current "B","" count as a change.
     */
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    // sync the SubscriptionId1 & 2 if changes
    private void syncSIMMccMnc() {
        final String PREFERENCE_SUBSCRIBER_ID1 = "preference_subscriber_id1";
        final String PREFERENCE_SUBSCRIBER_ID2 = "preference_subscriber_id2";
        SubscriptionManager mSubscriptionManager = (SubscriptionManager) phone.getContext()
                                                                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        String currentSubID1 = "";
        String currentSubID2 = "";
        boolean detectedSubChanges = false;
        int storedCount = 0;
        // The system's active count is compared with the number of non-empty stored ids. A
        // mismatch alone is enough to store the new pair.
        int currentCount = mSubscriptionManager.getActiveSubscriptionInfoCount();

        List<SubscriptionInfo> subs = mSubscriptionManager.getActiveSubscriptionInfoList();

        if (subs != null && subs.size() != 0) {
            // The first ICCID fills slot one. Each later one overwrites slot two, so with three
            // subscriptions the third replaces the second.
            for (SubscriptionInfo sub: subs) {
                if (currentSubID1.isEmpty()) {
                    currentSubID1 = sub.getIccId();
                } else {
                    currentSubID2 = sub.getIccId();
                }
            }
        }
        else
        {
            OLog.w(LOG_TAG, "Empty getActiveSubInfoList returned from SubscriptionManager");
            currentSubID1 = "";
            currentSubID2 = "";
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                                                            phone.getContext());
        String storedSubID1 = prefs.getString(PREFERENCE_SUBSCRIBER_ID1, "");
        String storedSubID2 = prefs.getString(PREFERENCE_SUBSCRIBER_ID2, "");
        if (!storedSubID1.isEmpty()) {
            ++storedCount;
        }
        if (!storedSubID2.isEmpty()) {
            ++storedCount;
        }

        if (currentCount != storedCount) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFERENCE_SUBSCRIBER_ID1, currentSubID1);
            editor.putString(PREFERENCE_SUBSCRIBER_ID2, currentSubID2);
            editor.apply();
            detectedSubChanges = true;
        }
        else if (!currentSubID1.equals(storedSubID1) && !currentSubID1.equals(storedSubID2) ||
                    (!currentSubID2.equals(storedSubID1) && !currentSubID2.equals(storedSubID2))) {
                    detectedSubChanges = true;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PREFERENCE_SUBSCRIBER_ID1, currentSubID1);
                    editor.putString(PREFERENCE_SUBSCRIBER_ID2, currentSubID2);
                    editor.apply();
            }

        if (detectedSubChanges) {
            OLog.d(LOG_TAG, "validateSubscriberId: detected SUB changes");
            OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
            if (mgr != null) {
                mgr.cleanup();
                mgr.activate();
            }
        }
    }

    /**
     * @return String comma separated containing the mcc/mnc for every active
     *         subscription
     */
    @SuppressLint("MissingPermission")
    public String getSIMSubscriptionInfo() {
        // Joins MCC and MNC as decimal integers, one entry per subscription, for example MCC 310
        // and MNC 260 give "310260". Entries where both are zero are skipped. Without telephony
        // permission, or with no active subscriptions, it returns an empty string.
        String subscriptionInformation = "";
        List<SubscriptionInfo> subs = null;

        if (PermissionManager.hasTelephonyPermission(phone.getContext())) {
            SubscriptionManager subscriptionManager =
                    (SubscriptionManager) phone.getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            subs = subscriptionManager.getActiveSubscriptionInfoList();
        } else {
            OLog.e(TAG, "Telephony permission denied. Unable to get Active Subscription Info List.");
        }

        if (subs != null && !subs.isEmpty()) {
            for (SubscriptionInfo sub : subs) {
                if (sub.getMcc() == 0 && sub.getMnc() == 0) {
                    OLog.i(LOG_TAG," no mcc/mnc for sub: " + sub);
                    continue;
                } else {
                    if (subscriptionInformation.isEmpty()) {
                        subscriptionInformation = Integer.toString(sub.getMcc()) +
                                Integer.toString(sub.getMnc());
                    } else {
                        subscriptionInformation += "," + Integer.toString(sub.getMcc()) +
                                Integer.toString(sub.getMnc());
                    }
                }
            }
            OLog.d(LOG_TAG, "getSIMSubscriptionInfo returning: " + subscriptionInformation);
        }
        else {
            OLog.e(LOG_TAG, " -- empty getActiveSubInfoList");
        }

        return subscriptionInformation;
    }
}
