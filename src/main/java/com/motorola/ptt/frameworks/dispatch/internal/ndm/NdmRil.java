/*
 * Connects the dispatch command interface to a single native NDM client, turning caller requests
 * into calls on that client and native callbacks into framework notifications. Public command
 * methods run on the caller's thread and mostly just post messages to NdmHandler, which runs on
 * its own HandlerThread, calls the native client, and answers the caller's Message through
 * AsyncResult. MyNdmClientListener receives native callbacks, tracks the call state in mState,
 * raises call and service-state notifications, and schedules AlarmManager alarms. AlarmReceiver
 * turns those alarms back into handler messages under partial wake locks. Authorization, server
 * addresses, the config version and the own UFMI persist in the CFG_NAME SharedPreferences. A PTX
 * config download runs on its own thread, and the handler's EVENT_CFG_* cases decide whether to
 * attach, re-attach or detach afterwards.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.RILConstants;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallSentData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SharedLocation;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.TelephonyUtils;

public class NdmRil extends DispatchBaseCommands {
    private static final String LOG_TAG = "NdmRil-Omega";

    public static final String CFG_NAME = "NDM_CONFIG";
    /**
     * Standard Android location of the XML file behind the CFG_NAME preferences, built from the
     * manifest package name.
     */
    private static final String CFG_FILE_PATH = "/data/data/" + MainApp.sManifestPackage + "/shared_prefs/" + CFG_NAME + ".xml";
    /**
     * Static, so every NdmRil instance drives the same native client. The handler thread issues
     * commands on it and the TimerTask thread calls tick on it.
     */
    public static final NdmClient mNdmClient = new NdmClient();
    private NdmConfigData mNdmCfg;
    public NdmClientListener mNdmClientListener = new MyNdmClientListener();
    /**
     * Call id reported in every call-ended notification this class raises, because the native
     * client tracks one dispatch call at a time.
     */
    private static final int NDM_DISPATCH_CALL_ID = 1;

    /**
     * Cleared before each dial and on hangup.
     */
    private static boolean sPlayListenPermitTone = false;

    /**
     * Actions of the three AlarmManager broadcasts that AlarmReceiver listens for; the same
     * strings tag the matching wake locks. The two native action strings below only tag wake locks
     * and are never broadcast.
     */
    public static final String ALARM_ASG_CONN_MGR_KEEP_ALIVE =
            "ALARM_ASG_CONN_MGR_KEEP_ALIVE";
    private static final String ALARM_ASG_CONN_MGR_REG =
            "ALARM_ASG_CONN_MGR_REG";
    private static final String ALARM_ASG_CONN_MGR_REG_RENEWAL =
            "ALARM_ASG_CONN_MGR_REG_RENEWAL";
    private static final String ALARM_NATIVE_SOCKET =
            "ALARM_NDM_NATIVE_SOCKET";
    private static final String ALARM_NATIVE_NAT_PROCEDURE =
            "ALARM_NDM_NATIVE_NAT_PROCEDURE";

    /**
     * Comma-prefixed version and device suffix built once in the constructor and appended to every
     * registration KPI line.
     */
    private static String sAppInfo;
    private static final String SYSTEM_SETTINGS_UFMI_DEBUG_KEY =
            "ndm_ufmi_debug";

    /**
     * Value that getMaxKeepAliveWaitTime hands to the native client.
     */
    private static final int MAX_KEEP_ALIVE_WAIT_TIME_SHORT_NAT_TIMEOUT = 280;

    /**
     * Attach parameters kept from the last ConnectData, so that an EVENT_CONNECT or config
     * download posted without ConnectData reuses them. setNdmCfg copies them into the native
     * config.
     */
    private int mTalkgroupId = 0;
    private boolean mIsTalkgroupSilent = false;
    private int mRanType = 0;

    /**
     * Both timeouts are in milliseconds (10 s). They arm EVENT_ATTACH_OR_AFFILIATION_TIMEOUT,
     * which a registration accept cancels.
     */
    private static final int AFFILIATION_TIMEOUT_VALUE = 10000;
    private static final int ATTACH_TIMEOUT_VALUE = 10000;

    /**
     * Registration rejects since the last accept. On reaching MAX_ASG_REG_FAIL_COUNT the listener
     * detaches and requests a fresh config download.
     */
    private int mAspRegRejectCount = 0;
    private  final static int MAX_ASG_REG_FAIL_COUNT = 3;

    /**
     * Set after a successful config download, copied into the native config by setNdmCfg, and
     * cleared right after the next connect. Only the first connect after a download therefore asks
     * for a full registration.
     */
    private boolean mForceFullReg = false;

    /**
     * Volatile because getDispatchId reads it on caller threads while registration callbacks write
     * it. Empty until a UFMI has been stored.
     */
    private volatile String mStoredUfmi = "";

    /**
     * Set when the native client reports a missed private call. maskService uses it to force a
     * re-attach when service 4 is unmasked.
     */
    private volatile boolean mMissedNdmCallReceived = false;

    /**
     * Last native state number from stateChangeEvent, using the numbering in ndmStateToString.
     * isInDispatchCall treats 6 through 22 as in a call.
     */
    private int mState = 0;
    private Object mNdmStateLock = new Object();
    private Object mNdmNetworkStateInfoLock = new Object();
    /**
     * True from an accepted affiliation request until a registration accept, a timeout or an
     * out-of-service transition clears it.
     */
    private boolean mIsAffiliating = false;
    /**
     * Guards connect against a second native connect. Only disconnect and a finished config
     * download reset it.
     */
    private boolean mAlreadyRequestedAttach = false;
    /**
     * True while attaching after a config download, so the service-state notice reports that
     * context and a DISCONNECTED state is not treated as a plain out-of-service.
     */
    private boolean mIsAttachingAfterPtxCfg = false;
    /**
     * True while a NdmPtxAsClient thread is running. Connect and affiliation are refused
     * meanwhile, and disconnect closes that client.
     */
    private boolean mIsPtxCfgDownloadInProgress = false;
    private boolean mIsAuthorized = false;
    /**
     * Selects the registration-service flavour of the config download, which re-attaches only when
     * the stored version changes, rather than the attach flavour.
     */
    private boolean mRegAsgCfgRequired = false;
    /**
     * Config version read just before a download starts, compared with the stored one in
     * EVENT_CFG_DOWNLOADED.
     */
    private String mOldCfgVersion;
    private NdmPtxAsClient mPtxClient;

    /**
     * elapsedRealtime at which the handler began its current message, or 0 while it is idle. A
     * nonzero value that stays old means one message is still running.
     */
    private volatile long mWatchDogTimestamp = 0;

    // Alarm / wake lock IDs
    private static final int ALARM_ID_REGISTRATION = 1;
    /**
     * Ids 1 to 3 name alarms that the native client schedules; 4 and 5 only name timed wake locks
     * the native client takes directly.
     */
    private static final int ALARM_ID_KEEP_ALIVE = 2;
    private static final int ALARM_ID_REGISTRATION_RENEWAL = 3;
    private static final int ALARM_ID_NATIVE_NAT_PROCEDURE = 4;
    private static final int ALARM_ID_NATIVE_SOCKET_READ = 5;

    /**
     * Created lazily by getWakeLock, one per id, and shared by all instances. They are not
     * reference counted, so a single release undoes any number of acquires.
     */
    private static PowerManager.WakeLock mRegistrationWakeLock = null;
    private static PowerManager.WakeLock mKeepAliveWakeLock = null;
    private static PowerManager.WakeLock mRegRenewWakeLock = null;
    private static PowerManager.WakeLock mNatProcedureWakeLock = null;
    private static PowerManager.WakeLock mNativeSocketReadWakeLock = null;
    /**
     * Thread running TimerTask, started by the first accepted connect.
     */
    private Thread mTimerTaskThread;
    private TimerTask mTimerTaskRunnable;

    /**
     * Every handler message, and every Runnable posted by maskService, runs on this one thread,
     * which serializes all native client commands.
     */
    HandlerThread mHandlerThread;
    NdmHandler mHandler;

    public NdmRil(Context context) {
        super(context);

        OLog.v(LOG_TAG, "+NdmRil");
        // The handler thread must be started before getLooper, which blocks until the thread's
        // looper exists.
        mHandlerThread = new HandlerThread("NdmHandler-Omega");
        mHandlerThread.start();

        Looper looper = mHandlerThread.getLooper();
        mHandler = new NdmHandler(looper);
        // The own UFMI comes from preferences, so getDispatchId answers even before the first
        // registration of this run.
        mStoredUfmi = readOwnUfmi();

        String settingsUfmi = Settings.System.getString(mContext.getContentResolver(),
                SYSTEM_SETTINGS_UFMI_DEBUG_KEY);
        // Below API 23 the stored UFMI is mirrored into a system setting whenever that setting is
        // missing or differs. For example, with nothing stored and no setting, an empty string is
        // written.
        if ((settingsUfmi == null || !mStoredUfmi.equals(settingsUfmi)) &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Settings.System.putString(mContext.getContentResolver(),
                    SYSTEM_SETTINGS_UFMI_DEBUG_KEY,
                    mStoredUfmi);
        }

        mIsAuthorized = readIsAuthorized();

        // Posted before the constructor returns, so the native init runs on the handler thread
        // ahead of any command queued through this object.
        mHandler.sendEmptyMessage(EVENT_CREATE);
        // Only the three connection-manager actions are registered; the receiver has no scheduler
        // Handler, so onReceive runs on the main thread.
        AlarmReceiver myAlarmReceiver = new AlarmReceiver();
        IntentFilter intentFince = new IntentFilter();
        intentFince.addAction(ALARM_ASG_CONN_MGR_REG);
        intentFince.addAction(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
        intentFince.addAction(ALARM_ASG_CONN_MGR_REG_RENEWAL);

        mContext.registerReceiver(myAlarmReceiver, intentFince);

        // If the package lookup fails, the defaults 0 and "" go into the suffix, giving a string
        // that begins ",0,," followed by manufacturer, model and fingerprint.
        int appVersionNumber = 0;
        String appVersionName = "";

        try {
            PackageInfo pi;
            pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersionName = pi.versionName;
            appVersionNumber = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
        StringBuilder sb = new StringBuilder();
        sb.append(",").append(appVersionNumber);
        sb.append(",").append(appVersionName);
        sb.append(",").append(android.os.Build.MANUFACTURER);
        sb.append(",").append(android.os.Build.MODEL);
        sb.append(",").append(android.os.Build.FINGERPRINT);

        sAppInfo = sb.toString();
    }

    /**
     * Synchronized and static, so each wake lock is created at most once per process even when the
     * main thread and the handler thread ask at the same time. Any id other than the five
     * constants returns null.
     */
    private synchronized static PowerManager.WakeLock getWakeLock(Context context, int id) {
        PowerManager.WakeLock wakeLock = null;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        switch (id) {
            case ALARM_ID_REGISTRATION: {
                if (null == mRegistrationWakeLock) {
                    mRegistrationWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            ALARM_ASG_CONN_MGR_REG);
                    mRegistrationWakeLock.setReferenceCounted(false);
                }
                wakeLock = mRegistrationWakeLock;
                break;
            }
            case ALARM_ID_KEEP_ALIVE: {
                if (null == mKeepAliveWakeLock) {
                    mKeepAliveWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                    mKeepAliveWakeLock.setReferenceCounted(false);
                }
                wakeLock = mKeepAliveWakeLock;
                break;
            }
            case ALARM_ID_REGISTRATION_RENEWAL: {
                if (null == mRegRenewWakeLock) {
                    mRegRenewWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            ALARM_ASG_CONN_MGR_REG_RENEWAL);
                    mRegRenewWakeLock.setReferenceCounted(false);
                }
                wakeLock = mRegRenewWakeLock;
                break;
            }
            case ALARM_ID_NATIVE_NAT_PROCEDURE: {
                if (null == mNatProcedureWakeLock) {
                    mNatProcedureWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            ALARM_NATIVE_NAT_PROCEDURE);
                    mNatProcedureWakeLock.setReferenceCounted(false);
                }
                wakeLock = mNatProcedureWakeLock;
                break;
            }
            case ALARM_ID_NATIVE_SOCKET_READ: {
                if (null == mNativeSocketReadWakeLock) {
                    mNativeSocketReadWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            ALARM_NATIVE_SOCKET);
                    mNativeSocketReadWakeLock.setReferenceCounted(false);
                }
                wakeLock = mNativeSocketReadWakeLock;
                break;
            }
            default:
                break;
        }
        return wakeLock;
    }

    /**
     * Tells call-ended registrants that the single NDM call ended with a fixed cause code. Used by
     * the group, private and call-alert message timeouts.
     */
    protected void notifyTimeout() {
        int[] callEndedData =
                {
                        NDM_DISPATCH_CALL_ID,
                        33536};
        if (mCallEndedRegistrants != null) {
            mCallEndedRegistrants.notifyRegistrants(
                    new AsyncResult(null, callEndedData, null));
        }
    }

    @Override
    public boolean isAuthorized() {
        return mIsAuthorized;
    }

    @Override
    public void dialPrivate(String callee, Message result, boolean fullDuplex) {
        if (fullDuplex) {
            if (result != null) {
                CommandException e =
                        CommandException.fromRilErrno(
                                RILConstants.EXTENDED_ERROR,
                                ERR_UNSUPPORTED);
                AsyncResult.forMessage(result, null, e);
                result.sendToTarget();
            }
        } else
            mHandler.sendMessage(
                mHandler.obtainMessage(EVENT_DIAL_PRIVATE, new DialData(callee, result)));
    }

    @Override
    public void dialGroup(int selectAll, int groupId, Message result) {
        // NDM ignores the selectAll and groupId parameters
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_DIAL_GROUP, result));
    }

    @Override
    public void dialCrowd(String crowdId, Message result) {
        unsupported(result);
    }

    @Override
    public void dialCallAlert(String address, Message result) {
        mHandler.sendMessage(
            mHandler.obtainMessage(
                    EVENT_DIAL_CALL_ALERT,
                    new DialData(address, result)));
    }

    @Override
    public void requestFloor(Message result) {
        OLog.v(LOG_TAG,"requestFloor");
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_REQUEST_FLOOR, result));
    }

    @Override
    public void requestFloor(int calId, Message result) {
        requestFloor(result);
    }

    @Override
    public void releaseFloor(Message result) {
        OLog.v(LOG_TAG,"releaseFloor");
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_RELEASE_FLOOR, result));
    }

    @Override
    public void releaseFloor(int callId, Message result) {
        releaseFloor(result);
    }

    @Override
    public void upgradeToFullDuplex(Message result) {
        throw new UnsupportedOperationException("API is currently unsupported for non-OMICRON technologies!");
    }

    @Override
    public void hangupDispatch(Message result) {
        OLog.v(LOG_TAG,"hangupDispatch");
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_HANGUP_DISPATCH, result));
    }

    @Override
    public void hangupDispatch(int callId, Message result) {
        hangupDispatch(result);
    }

    @Override
    public void respondToFullDuplex(boolean accept) {
        throw new UnsupportedOperationException("API is currently unsupported for non-OMICRON technologies!");
    }

    @Override
    public void voteToGoDormant()
    {
        OLog.e(LOG_TAG, "voteToGoDormant API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void resetNumAuthenticationFailures()
    {
        OLog.e(LOG_TAG, "resetNumAuthenticationFailures API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendEarlyWakeup(String jid, int payloadSize)
    {
        OLog.e(LOG_TAG, "sendPing API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendBulkEarlyWakeup(String jidNodesAsCsl, int payloadSize)
    {
        OLog.e(LOG_TAG, "sendBulkPing API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void startBindingRequest()
    {
        OLog.e(LOG_TAG, "startBindingRequest API is currently unsupported for " +
               "non-XMPP technologies!");
    }

    @Override
    public boolean isAuthenticated()
    {
        OLog.e(LOG_TAG, "isAuthenticated API is currently unsupported for non-XMPP technologies!");
        return false;
    }

    @Override
    public void sendCapabilityReq(String destinationId)
    {
        OLog.e(LOG_TAG, "sendVnCapabilityReq API is currently unsupported for non-XMPP " +
               "technologies!");
    }

    @Override
    public void sendMyinfoXmpp(String destinationId)
    {
        OLog.e(LOG_TAG, "sendVnCapabilityReq API is currently unsupported for non-XMPP " +
               "technologies!");
    }

    @Override
    public void sendLocation(String recipientIPDAddress, SharedLocation myLocation)
    {
        OLog.e(LOG_TAG, "sendLocation API is currently unsupported for " +
               "non-XMPP technologies!");
    }

    @Override
    public void affiliateGroup(String address, Message result) {
        int tg_id = Integer.parseInt(address);
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_AFFILIATE_GROUP,
                tg_id, 0, result));
    }

    @Override
    public void maskService(final int service, final boolean shouldMask) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "maskService, " +
                        (shouldMask ? "mask " : "unmask ") +
                        "service=" + ServiceMask.serviceToString(service));
                switch (service) {
                    case 1:
                    case 2:
                    case 4:
                    case 8:
                    case 16:
                    case 32:
                        mNdmClient.maskService(ServiceMask.serviceToRilValue(service),
                                ServiceMask.serviceToRilDirection(service),
                                ServiceMask.maskActionToRilValue(shouldMask));
                        break;
                    default:
                        break;
                }
                // Unmasking service 4 after a missed NDM private call forces a disconnect without
                // deregistration and then a reconnect using the stored talkgroup parameters.
                // disconnect clears mAlreadyRequestedAttach, which lets connect go ahead.
                if (service == 4 &&
                        !shouldMask && mMissedNdmCallReceived && !MainApp.getInstance().shouldForceOutgoingOmicronCalls()) {
                    OLog.d(LOG_TAG, "Reattaching to DIG to clear service conflict flag since we" +
                            " previously had a missed NDM PC");
                    mHandler.disconnect(true, false);
                    mHandler.connect(null);
                    mMissedNdmCallReceived = false;
                }
            }
        });
    }

    @Override
    public void setTalkgroupSilent(boolean silent) {
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_SET_TALKGROUP_SILENT, silent));
    }

    @Override
    public Dispatch.Technology getDispatchTechnology() {
        return Dispatch.Technology.NDM;
    }

    @Override
    public void setNativeLogLevel(int logLevel) {
        mNdmClient.setNativeLogLevel(logLevel);
    }

    /**
     * Builds a new NdmConfigData on every call. Only mIsAuthorized is checked before copying
     * preference values; without it the timer and server fields keep NdmConfigData's defaults,
     * while account fields are still filled.
     */
    public void setNdmCfg() {
        mNdmCfg = new NdmConfigData();
        if (mIsAuthorized) {
            SharedPreferences params = mContext.getSharedPreferences(CFG_NAME, 0);

            mNdmCfg.regRenewalBaseTimer = params.getString("RenewalBT", "");
            mNdmCfg.regRenewalSpreadTimer = params.getString("RenewalST", "");
            mNdmCfg.regRetryBaseTimer = params.getString("RetryBT", "");
            mNdmCfg.regRetrySpreadTimer = params.getString("RetryST", "");
            mNdmCfg.reconnBaseTimer = params.getString("ReconnBT", "");
            mNdmCfg.reconnSpreadTimer = params.getString("ReconnST", "");
            mNdmCfg.asp1IpAddr = params.getString("asp1Ip", "");
            mNdmCfg.asp1Port = params.getString("asp1Port", "");
            // Empty stored ports fall back to defaults: an asp1Port of "" becomes "10020", and the
            // same applies to asp2Port, and to dmPort with "16800".
            if (mNdmCfg.asp1Port.equals("")) mNdmCfg.asp1Port = "10020";
            mNdmCfg.asp2IpAddr = params.getString("asp2Ip", "");
            mNdmCfg.asp2Port = params.getString("asp2Port", "");
            if (mNdmCfg.asp2Port.equals("")) mNdmCfg.asp2Port = "10020";
            mNdmCfg.ttsVoiceUri = params.getString("ttsURI", "");
            mNdmCfg.ttsVoiceFontUri = params.getString("ttsFontURI", "");
            mNdmCfg.pbUri = params.getString("pbURI", "");
            mNdmCfg.pwdUri = params.getString("pwdURI", "");
            mNdmCfg.egcAvail = params.getString("egcAvail", "");
            mNdmCfg.dmPort = params.getString("dmPort", "");
            if (mNdmCfg.dmPort.equals("")) mNdmCfg.dmPort = "16800";
            mNdmCfg.talkgroupId = this.mTalkgroupId;
            mNdmCfg.isTalkgroupSilent = this.mIsTalkgroupSilent;
            mNdmCfg.ranType = this.mRanType;
            mNdmCfg.forceFullReg = this.mForceFullReg;

        } else {
            OLog.e(LOG_TAG, "setNdmCfg, shared prefs file does not exist");
        }

        NdmSettings settings = NdmSettings.getInstance(mContext);
        // Index 0 is a boolean that gates the copy; indexes 1 to 4 fill username, passwd, buid and
        // domain.
        boolean isAccountConfigured = settings.getBoolean(0);
        if (isAccountConfigured) {
            mNdmCfg.username = settings.getString(1);
            mNdmCfg.passwd = settings.getString(2);
            mNdmCfg.buid = settings.getString(3);
            mNdmCfg.domain = settings.getString(4);
        } else {
            OLog.w(LOG_TAG, "setNdmCfg, NDM Account not configured");
        }
    }

    @Override
    public void attach(int talkgroupId, boolean isTalkgroupSilent, boolean ptxCfg, int ranType) {
        OLog.d(LOG_TAG, "attach"+", talkgroupId=" + talkgroupId + ", isTalkgroupSilent=" + isTalkgroupSilent +
                ", ptxCfg=" + ptxCfg + ", ranType=" + ranType);
        boolean digDisabled = MainApp.getInstance().isDigDisabled();
        boolean isOmicronProv = MainApp.getInstance().isClientOmicronProvisioned();
        // Nothing is queued while DIG is disabled or the client is Omicron provisioned; the
        // request is only logged.
        if (digDisabled || isOmicronProv) {
            OLog.w(LOG_TAG, "attach, digDisabled=" +
                    digDisabled + ", isOmicronProv=" + isOmicronProv + ", ignoring");
        } else {
            if(ptxCfg){
                // EVENT_DISCONNECT from detach is queued before EVENT_CFG_START_DOWNLOAD on the
                // same handler, so the native disconnect runs before the download starts. No state
                // change is reported and no deregistration is sent.
                detach(null,false, false);
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_START_DOWNLOAD,
                        new ConnectData(talkgroupId, isTalkgroupSilent, ranType)));
            }else{
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT,
                        new ConnectData(talkgroupId, isTalkgroupSilent, ranType)));
            }
        }
    }

    public void validatePtxAuthentication() {
        boolean digDisabled = MainApp.getInstance().isDigDisabled();
        boolean isOmicronProv = MainApp.getInstance().isClientOmicronProvisioned();
        if (digDisabled || isOmicronProv) {
            OLog.w(LOG_TAG, "validatePtxAuthentication, digDisabled=" +
                    digDisabled + ", isOmicronProv=" + isOmicronProv + ", ignoring");
        } else {
            // Only an authorized client starts the registration-service flavour of the download,
            // through EVENT_CFG_NEW_VERSION.
            if(mIsAuthorized) {
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_NEW_VERSION));
            } else {
                OLog.w(LOG_TAG, "validatePtxAuthentication, mIsAuthorized=false, ignoring");
            }
        }
    }

    @Override
    public void detach(Message result, boolean sendDeregRequest) {
        detach(result, true, sendDeregRequest);
    }

    public long getWatchDogTimestamp() {
        return this.mWatchDogTimestamp;
    }

    /**
     * result is answered with success right away, before the handler has run the disconnect. The
     * two flags travel as a boxed Object array unpacked by EVENT_DISCONNECT.
     */
    private void detach(Message result, boolean shouldNotifyStateChange, boolean sendDeregRequest) {
        OLog.d(LOG_TAG, "detach, notifyChange=" + shouldNotifyStateChange + ", sendDereg=" + sendDeregRequest);
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_DISCONNECT,
          new Object[]{ shouldNotifyStateChange, sendDeregRequest }));
        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    @Override
    public String getDispatchId() {
        // Empty until a registration accept or a stored value provides the UFMI.
        return mStoredUfmi;
    }

    @Override
    public boolean isInterfaceConfigured() {
        // True once a UFMI is stored, whether or not the client is attached now.
        return !TextUtils.isEmpty(getDispatchId());
    }

    /**
     * Reads mState as last set by stateChangeEvent. States 0 to 5 (disconnected through
     * deregistering) and any unknown value count as not in a call.
     */
    private boolean isInDispatchCall() {
        boolean result = false;
        switch (mState) {
        // Private call, group call and call alert states
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
            result = true;
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    private void cleanupDispatchCall() {
        // Reports the end of the call only when the last known state was a call state, so a call
        // that has already ended is not reported twice. The cause code differs from the one
        // notifyTimeout uses.
        if (isInDispatchCall()) {
            int[] callEndedData =
                    {
                            NDM_DISPATCH_CALL_ID,
                            33024};
            if (mCallEndedRegistrants != null) {
                mCallEndedRegistrants.notifyRegistrants(
                        new AsyncResult(null, callEndedData, null));
            }
        }
    }

    private void transitionOutOfService(int oosReason) {
        OLog.d(LOG_TAG, "transitionOutOfService(" + oosReason + ")");
        // Drops any pending attach or affiliation timeout so it cannot raise a second
        // out-of-service notice later.
        mHandler.removeMessages(NdmRil.EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);

        IpDispatchNetworkStateInfo regInfo;
        // The info captures mIsAffiliating and mIsAttachingAfterPtxCfg before they are cleared, so
        // receivers learn which request failed. Listeners are notified outside the lock.
        synchronized (mNdmNetworkStateInfoLock) {
            cleanupDispatchCall();
            regInfo = new IpDispatchNetworkStateInfo(false, 0, mIsAffiliating,
                    mIsAttachingAfterPtxCfg, false, oosReason);
            mIsAffiliating = false;
            mIsAttachingAfterPtxCfg = false;
        }
        notifyServiceStateChanged(regInfo);
    }

    /**
     * Callers pass 0 for a network failure and 1 for an authentication failure; the
     * attaching-after-config flag is always set in this notice.
     */
    void notifyServiceConfigFailed(int outOfServiceReason) {
        OLog.d(LOG_TAG, "notifyServiceConfigFailed, " + outOfServiceReason);
        IpDispatchNetworkStateInfo regInfo =
                new IpDispatchNetworkStateInfo(false, 0, false, true, false, outOfServiceReason);
        notifyServiceStateChanged(regInfo);
    }

    // Names of the native NDM client states
    private static final String ndmStateToString(int state) {
        String result;
        switch (state) {
            case 0:
                result = "DISCONNECTED";
                break;
            case 1:
                result = "CONNECTED";
                break;
            case 2:
                result = "ACTIVATING";
                break;
            case 3:
                result = "REGISTERING_AGENT";
                break;
            case 4:
                result = "REGISTERED_AGENT";
                break;
            case 5:
                result = "DEREGISTERING";
                break;
            case 6:
                result = "PC_CHANNEL_LOCKED_LOCAL";
                break;
            case 7:
                result = "PC_CHANNEL_LOCKED_REMOTE";
                break;
            case 8:
                result = "PC_INCALL_IDLE";
                break;
            case 9:
                result = "PC_WAIT_FOR_BOT_RSP";
                break;
            case 10:
                result = "PC_WAIT_FOR_CHANNEL";
                break;
            case 11:
                result = "PC_RCV_PAGING_REQ";
                break;
            case 12:
                result = "PC_SENT_PAGE_RSP";
                break;
            case 13:
                result = "PC_ABORTING";
                break;
            case 14:
                result = "GC_RCV_PAGING_REQ";
                break;
            case 15:
                result = "GC_WAIT_FOR_BOT_RSP";
                break;
            case 16:
                result = "GC_CHANNEL_LOCKED_LOCAL";
                break;
            case 17:
                result = "GC_CHANNEL_LOCKED_REMOTE";
                break;
            case 18:
                result = "GC_INCALL_IDLE";
                break;
            case 19:
                result = "GC_WAIT_FOR_CHANNEL";
                break;
            case 20:
                result = "GC_SENT_PAGE_RSP";
                break;
            case 21:
                result = "CA_WAIT_FOR_RSP";
                break;
            case 22:
                result = "CA_RCV_REQ";
                break;
            default:
                result = "unknown state: " + state;
                break;
        }
        return result;
    }

    // Names of the native NDM client events
    private static final String ndmEventToString(int event) {
        String result;
        switch (event) {
            case 0:
                result = "TIMEOUT_EVENT";
                break;
            case 1:
                result = "DEREG_EVENT";
                break;
            case 2:
                result = "CONNECT_EVENT";
                break;
            case 3:
                result = "DISCONNECT_EVENT";
                break;
            case 4:
                result = "REG_REQUEST_EVENT";
                break;
            case 5:
                result = "REG_DENIED_EVENT";
                break;
            case 6:
                result = "REG_ACCEPT_EVENT";
                break;
            case 7:
                result = "ACTIVATING_EVENT";
                break;
            case 8:
                result = "ACTIVATED_EVENT";
                break;
            case 9:
                result = "ACTIVATE_FAILED_EVENT";
                break;
            case 10:
                result = "CLIENT_KILLED_EVNET";
                break;
            case 11:
                result = "PC_CALL_REJECT_EVENT";
                break;
            case 12:
                result = "PC_VOICE_READY_EVENT";
                break;
            case 13:
                result = "PC_VOICE_CONT_EVENT";
                break;
            case 14:
                result = "PC_EOT_EVENT";
                break;
            case 15:
                result = "PC_OPEN_CHANNEL_EVENT";
                break;
            case 16:
                result = "PC_CHANNEL_LOCKED_EVENT";
                break;
            case 17:
                result = "PC_ENDCALL_INCOMING_EVENT";
                break;
            case 18:
                result = "PC_ENDCALL_OUTGOING_EVENT";
                break;
            case 19:
                result = "PC_PAGEREQ_INCOMING_EVENT";
                break;
            case 20:
                result = "PC_PAGEBUSY_INCOMING_EVENT";
                break;
            case 21:
                result = "PC_PAGERSP_OUTGOING_EVENT";
                break;
            case 22:
                result = "GC_CALL_REJECT_EVENT";
                break;
            case 23:
                result = "GC_VOICE_READY_EVENT";
                break;
            case 24:
                result = "GC_VOICE_CONT_EVENT";
                break;
            case 25:
                result = "GC_EOT_EVENT";
                break;
            case 26:
                result = "GC_OPEN_CHANNEL_EVENT";
                break;
            case 27:
                result = "GC_CHANNEL_LOCKED_EVENT";
                break;
            case 28:
                result = "GC_ENDCALL_INCOMING_EVENT";
                break;
            case 29:
                result = "GC_ENDCALL_OUTGOING_EVENT";
                break;
            case 30:
                result = "GC_PAGEREQ_INCOMING_EVENT";
                break;
            case 31:
                result = "GC_PAGERSP_OUTGOING_EVENT";
                break;
            case 32:
                result = "CA_INIT_EVENT";
                break;
            case 33:
                result = "CA_COMP_EVENT";
                break;
            case 34:
                result = "CA_CALL_REJECT_EVENT";
                break;
            case 35:
                result = "CA_REQ_INCOMING_EVENT";
                break;
            case 36:
                result = "CA_BUSY_INCOMING_EVENT";
                break;
            case 37:
                result = "CA_RSP_OUTGOING_EVENT";
                break;
            default:
                result = "unknown event: " + event;
                break;
        }
        return result;
    }

    class NdmHandler extends Handler {
        public NdmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Wraps both messages and posted Runnables, because both go through dispatchMessage.
            // It resets the timestamp even when the work finishes normally.
            NdmRil.this.mWatchDogTimestamp = SystemClock.elapsedRealtime();
            super.dispatchMessage(msg);
            NdmRil.this.mWatchDogTimestamp = 0;
        }

        @Override
        public void handleMessage(Message msg) {

            // Ignore all events without an NDM client other than EVENT_CREATE
            if (msg.what != EVENT_CREATE && mNdmClient == null) {
                OLog.w(LOG_TAG, "no NDM Client, tossing msg " + msg.what);
                return;
            }

            // Holds the native return code; 1 means success for every native command below, and
            // any other value is turned into an error.
            int result;

            switch (msg.what) {
            case EVENT_CREATE: {
                // The native log level is set before init so init's own logging already uses it.
                mNdmClient.setNativeLogLevel(OLog.getLogLevel());
                mNdmClient.init(mNdmClientListener, NDM_MODE);
                break;
            }

            case EVENT_CONNECT:
                connect((ConnectData) msg.obj);
                break;

            case EVENT_DISCONNECT:
                disconnect((Boolean) ((Object[]) msg.obj)[0],
                        (Boolean) ((Object[]) msg.obj)[1]);
                break;

            // The reply tells only whether an attempt is running. Already affiliating answers
            // success without a new request; unauthorized or downloading answers GENERIC_FAILURE.
            // The real outcome arrives later as a registration accept or the 10 s timeout.
            case EVENT_AFFILIATE_GROUP: {
                int tg_id = msg.arg1;
                Message m = (Message) msg.obj;
                boolean attemptingAffil = true;

                if (mIsAffiliating) {
                    OLog.w(LOG_TAG, "EVENT_AFFILIATE_GROUP, already affiliating, ignore request!");
                } else if (!mIsAuthorized || mIsPtxCfgDownloadInProgress) {
                    OLog.w(LOG_TAG, "EVENT_AFFILIATE_GROUP, invalid state, reject affil request");
                    attemptingAffil = false;
                } else {
                    // The flag and the timeout are set before the native call, so a fast accept
                    // callback finds them and cancels the timeout.
                    mIsAffiliating = true;
                    mTalkgroupId = tg_id;
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(
                            EVENT_ATTACH_OR_AFFILIATION_TIMEOUT), AFFILIATION_TIMEOUT_VALUE);
                    mNdmClient.affiliateGroup(tg_id);
                }
                if (m != null) {
                    CommandException e = attemptingAffil
                            ? null
                            : new CommandException(CommandException.Error.GENERIC_FAILURE);
                    AsyncResult.forMessage(m, null, e);
                    m.sendToTarget();
                }
                break;
            }

            case EVENT_REQUEST_FLOOR: {
                Message m = (Message) msg.obj;
                result = mNdmClient.requestFloor();
                CommandException err = null;
                if (result != 1) {
                    OLog.w(LOG_TAG, "nNdmClient.requestFloor returned error: " + result);
                    err = new CommandException(CommandException.Error.GENERIC_FAILURE);
                }
                if (m != null) {
                    AsyncResult.forMessage(m, null, err);
                    m.sendToTarget();
                }
                break;
            }

            case EVENT_RELEASE_FLOOR: {
                Message m = (Message) msg.obj;
                result = mNdmClient.releaseFloor();
                CommandException err = null;
                if (result != 1) {
                    OLog.w(LOG_TAG, "nNdmClient.releaseFloor returned error: " + result);
                    err = new CommandException(CommandException.Error.GENERIC_FAILURE);
                }

                if (m != null) {
                    AsyncResult.forMessage(m, null, err);
                    m.sendToTarget();
                }
                break;
            }

            case EVENT_HANGUP_DISPATCH: {
                Message m = (Message) msg.obj;

                // Abort ends whatever call is active; the native result decides the reply.
                sPlayListenPermitTone = false;

                result = mNdmClient.abort();
                CommandException err = null;
                if (result != 1) {
                    OLog.w(LOG_TAG, "nNdmClient.hangupDispatch returned error: " + result);
                    err = new CommandException(CommandException.Error.GENERIC_FAILURE);
                }

                if (m != null) {
                    AsyncResult.forMessage(m, null, err);
                    m.sendToTarget();
                }
                break;
            }

            case EVENT_CFG_START_DOWNLOAD: {
                 // obj is null when posted from EVENT_CFG_NEW_VERSION, which keeps the previous
                 // talkgroup parameters.
                 ConnectData connectData = (ConnectData) msg.obj;

                 if(connectData != null ){
                     mTalkgroupId = connectData.talkgroupId;
                     mIsTalkgroupSilent = connectData.isTalkgroupSilent;
                     mRanType = connectData.ranType;
                 }
                 // Captured before the download so EVENT_CFG_DOWNLOADED can tell whether the
                 // version changed.
                 mOldCfgVersion = readCfgVersion();
                 if(mIsPtxCfgDownloadInProgress == false) {
                     mIsPtxCfgDownloadInProgress = true;
                     // The client gets true for an attach download and false for a
                     // registration-service download.
                     mPtxClient = new NdmPtxAsClient(mContext, NdmRil.this, !mRegAsgCfgRequired);
                     new Thread(mPtxClient).start();
                 } else {
                     OLog.w(LOG_TAG, "PTX Config Download already in progress, ignore request");
                 }
                 break;
            }

            case EVENT_CFG_NEW_VERSION: {
                OLog.d(LOG_TAG, "EVENT_CFG_NEW_VERSION");
                // mRegAsgCfgRequired is set only when no download is running. The start is posted
                // instead of run inline, so it queues behind messages already waiting.
                if(mIsPtxCfgDownloadInProgress == false){
                    // Forcing a registration service as new cfg is available
                    mRegAsgCfgRequired = true;
                    mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_START_DOWNLOAD));
                } else {
                     OLog.d(LOG_TAG, "PTX Config Download already in progress, ignore request");
                }
                break;
            }

            case EVENT_CFG_DOWNLOADED: {
                // Ignored unless a download is running, for example after a disconnect has already
                // closed it. Otherwise authorization is persisted, mAlreadyRequestedAttach is
                // cleared so connect can proceed, and the next connect forces a full registration.
                if(mIsPtxCfgDownloadInProgress) {
                    mIsPtxCfgDownloadInProgress = false;
                    mAlreadyRequestedAttach = false;
                    mForceFullReg = true;
                    writeIsAuthorized(true);
                    if(!mRegAsgCfgRequired){
                        // Attach with the downloaded config
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                EVENT_ATTACH_OR_AFFILIATION_TIMEOUT), ATTACH_TIMEOUT_VALUE);
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT));
                        mIsAttachingAfterPtxCfg = true;
                    } else {
                        // Registration service, re-attach only if the version has changed
                        mRegAsgCfgRequired = false;
                        // A stored version of "3" before the download and "4" after triggers a
                        // full re-attach; an unchanged "3" keeps the current attachment.
                        // readCfgVersion returns "0" when none is stored, so neither side is ever
                        // null.
                        if(!mOldCfgVersion.equals(readCfgVersion())) {
                            // Disconnect before attaching
                            detach(null, true, true);
                            mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT));
                            mIsAttachingAfterPtxCfg = true;
                        }
                    }
                }
                break;
            }

            case EVENT_CFG_FAILED_NETWORK_ERROR: {
                OLog.e(LOG_TAG, "EVENT_CFG_FAILED_NETWORK_ERROR");
                mIsPtxCfgDownloadInProgress = false;
                // Non authorization failure, let the user/framework handle this
                notifyServiceConfigFailed(0);
                // A failed registration-service download keeps the current attachment; a failed
                // attach download detaches with deregistration and reports out of service.
                if (mRegAsgCfgRequired) {
                    mRegAsgCfgRequired = false;
                } else {
                    detach(null, true, true);
                }
                break;
            }

            case EVENT_CFG_FAILED_AUTHENTICATION: {
                OLog.e(LOG_TAG, "EVENT_CFG_FAILED_AUTHENTICATION");
                mIsPtxCfgDownloadInProgress = false;
                // Client not authorized (authentication and/or authorization), notify the user
                notifyServiceConfigFailed(1);
                // Authorization is persisted as false, so connect and affiliation are refused
                // until a later download succeeds. The detach does not notify again because
                // notifyServiceConfigFailed already reported the failure.
                mRegAsgCfgRequired = false;
                writeIsAuthorized(false);
                detach(null, false, true);
                break;
            }

            case EVENT_ATTACH_OR_AFFILIATION_TIMEOUT: {
                OLog.d(LOG_TAG, "EVENT_ATTACH_OR_AFFILIATION_TIMEOUT");
                // Removes any other queued copy of this timeout so a second armed copy cannot fire
                // after this one.
                mHandler.removeMessages(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);
                transitionOutOfService(0);
                break;
            }

            case EVENT_DIAL_PRIVATE: {
                DialData dialData = (DialData) msg.obj;

                // Looks up the OMICRON command interface and invalidates its audio binding before
                // dialing over NDM. Call alerts skip this step.
                XmppRil xmppRil = ((XmppRil)((IdenDispatchPhone) MainApp.getInstance().
                    getIpDispatch()).getDispatchCommandsInterface(Dispatch.Technology.OMICRON));
                xmppRil.mAudioClientListener.notifyBindingInvalidated();

                CommandException callResult = null;
                int dialStatus = 0;

                // The address must be exactly three '*'-separated decimal parts; for example,
                // "123*45*678" dials 123, 45, 678. split drops trailing empty parts, so "1*2*" has
                // length 2 and is rejected. A part that is not a valid int is rejected the same
                // way.
                String[] subscriber = dialData.address.split("\\*");
                int[] parts = parseSubscriber(subscriber);
                if (parts != null) {

                    // Parse failure is answered with ERR_INVALID_TARGET and native failure with
                    // ERR_OUT_OF_SERVICE.
                    sPlayListenPermitTone = false;
                    result = mNdmClient.dialPrivate(parts[0], parts[1], parts[2]);

                    if (result != 1) {
                        OLog.w(LOG_TAG, "mNdmClient.dialPrivate returned error: " + result);
                        callResult = CommandException.fromRilErrno(
                                RILConstants.EXTENDED_ERROR,
                                ERR_OUT_OF_SERVICE);
                    } else {
                        dialStatus = 1;
                    }
                } else {
                    OLog.e(LOG_TAG, "EVENT_DIAL_PRIVATE, invalid UFMI: " + dialData.address);
                    dialStatus = 0;
                    callResult = CommandException.fromRilErrno(
                            RILConstants.EXTENDED_ERROR,
                            ERR_INVALID_TARGET);
                }

                // The caller's Message is answered before registrants hear that the call was sent,
                // and only a native result of 1 reaches notifyDispatchCallSent.
                if (dialData.result != null) {
                    AsyncResult.forMessage(dialData.result, null, callResult);
                    dialData.result.sendToTarget();
                }

                if (dialStatus == 1) {
                    notifyDispatchCallSent(dialData.address, CallSentData.SERVICE_PRIVATE,
                            DEFAULT_DISPATCH_CALL_ID);
                }
                break;
            }

            case EVENT_DIAL_GROUP: {
                Message m = (Message) msg.obj;

                XmppRil xmppRil = ((XmppRil)((IdenDispatchPhone) MainApp.getInstance().
                    getIpDispatch()).getDispatchCommandsInterface(Dispatch.Technology.OMICRON));
                xmppRil.mAudioClientListener.notifyBindingInvalidated();

                CommandException callResult = null;
                int dialStatus = 0;

                sPlayListenPermitTone = false;

                // The group dial takes no address, so a successful dial reports an empty address
                // to notifyDispatchCallSent.
                result = mNdmClient.dialGroup();
                if (result != 1) {
                    OLog.w(LOG_TAG, "nNdmClient.dialGroup returned error: " + result);
                    callResult = CommandException.fromRilErrno(
                            RILConstants.EXTENDED_ERROR,
                            ERR_OUT_OF_SERVICE);
                } else {
                    dialStatus = 1;
                }
                if (m != null) {
                    AsyncResult.forMessage(m, null, callResult);
                    m.sendToTarget();
                }

                if (dialStatus == 1) {
                    notifyDispatchCallSent("", CallSentData.SERVICE_GROUP,
                            DEFAULT_DISPATCH_CALL_ID);
                }
                break;
            }

            case EVENT_DIAL_CALL_ALERT: {
                DialData dialData = (DialData) msg.obj;
                CommandException callResult = null;
                int dialStatus = 0;
                // Uses the same three-part UFMI parsing and error mapping as the private dial.
                String[] subscriber = dialData.address.split("\\*");
                int[] parts = parseSubscriber(subscriber);
                if (parts != null) {

                    sPlayListenPermitTone = false;

                    result = mNdmClient.dialCallAlert(parts[0], parts[1], parts[2]);

                    if (result != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.dialCallAlert returned error: " + result);
                        callResult = CommandException.fromRilErrno(
                                RILConstants.EXTENDED_ERROR,
                                ERR_OUT_OF_SERVICE);
                    } else {
                        dialStatus = 1;
                    }
                } else {
                    OLog.e(LOG_TAG, "EVENT_DIAL_CALL_ALERT, invalid UFMI: " + dialData.address);
                    dialStatus = 0;
                    callResult = CommandException.fromRilErrno(
                            RILConstants.EXTENDED_ERROR,
                            ERR_INVALID_TARGET);
                }
                if (dialData.result != null) {
                    AsyncResult.forMessage(dialData.result, null, callResult);
                    dialData.result.sendToTarget();
                }
                if (dialStatus == 1) {
                    notifyDispatchCallSent(dialData.address, CallSentData.SERVICE_CALL_ALERT,
                            DEFAULT_DISPATCH_CALL_ID);
                }
                break;
            }

            case EVENT_SET_TALKGROUP_SILENT: {
                boolean silent = (Boolean) msg.obj;
                // Stored so the next setNdmCfg carries the new setting into the native config.
                mIsTalkgroupSilent = silent;
                mNdmClient.setTalkgroupSilent(silent);
                break;
            }

            case EVENT_ALARM_MANAGER_TIMER: {
                int id = (Integer) msg.obj;
                // The dispatch network type is passed on unchanged unless it is 0. In that case a
                // telephony type of 13 substitutes 6, and any other telephony type leaves 0.
                int ranType = sApp.getIpDispatch().getIpDispatchNetworkType();
                if (ranType == 0) {
                    int nwMode = TelephonyUtils.getNetworkType(mContext);
                    // LTE network
                    if (nwMode == 13) {
                        ranType = 6;
                    }
                }
                mNdmClient.onAlarmManagerTimeout(id, ranType);
                break;
            }

            case EVENT_SERVICE_HANGUP: {
                // Posted by notifyNoAudioPacketsReceived, so the hangup runs on this thread and
                // not inside the native callback.
                sApp.getMainServiceBinder().hangup();
                break;
            }

            case EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK: {
                // Arrives 21 s after AlarmReceiver took the lock unless
                // scheduleNdmAlarmManagerTimer removed it first and released the lock itself.
                // Releasing a lock that is not held only logs.
                int id = (Integer) msg.obj;
                PowerManager.WakeLock wakeLock = getWakeLock(mContext, id);
                synchronized (wakeLock) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    } else {
                        OLog.e(LOG_TAG, "EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, " +
                                "id=" + alarmIdToString(id) + " is under-locked!");
                    }
                }
                break;
            }

            default:
                break;
            }
        }

        private void connect(ConnectData connectData) {
            SharedPreferences params = mContext.getSharedPreferences(CFG_NAME, 0);
            boolean isConfigured = false;
            // Configured needs CfgStatus SRVC_CFG_SUCCESS plus at least one stored server address.
            // For example, a success status with asp1Ip "" and a non-empty asp2Ip qualifies.
            if (params.getString("CfgStatus", "").equals("SRVC_CFG_SUCCESS") &&
                    (params.getString("asp1Ip", "").length() != 0 ||
                     params.getString("asp2Ip", "").length() != 0)) {
                isConfigured = true;
            }
            // Parameters are stored even when the attach is then rejected, so a later connect
            // without ConnectData uses them.
            if(connectData != null) {
                mTalkgroupId = connectData.talkgroupId;
                mIsTalkgroupSilent = connectData.isTalkgroupSilent;
                mRanType =  connectData.ranType;
            }
            if (!mIsAuthorized || !isConfigured || mAlreadyRequestedAttach
                    || mIsPtxCfgDownloadInProgress) {
                OLog.d(LOG_TAG, "attach rejected, isAuthorized=" + mIsAuthorized +
                        ", isConfigured=" + isConfigured +
                        ", mAlreadyRequestedAttach=" + mAlreadyRequestedAttach +
                        ", mIsPtxCfgDownloadInProgress=" + mIsPtxCfgDownloadInProgress);
            } else {
                // Set before the native call so a repeated EVENT_CONNECT is refused until
                // disconnect or a finished download clears it.
                mAlreadyRequestedAttach = true;
                setNdmCfg();
                mNdmClient.connect(mNdmCfg);

                // Cleared only after setNdmCfg has copied it, limiting the forced full
                // registration to this one connect.
                mForceFullReg = false;

                //Run the Tick Mechanism here
                if(mTimerTaskRunnable == null && mTimerTaskThread == null) {
                    mTimerTaskRunnable = new TimerTask();
                    mTimerTaskThread = new Thread(mTimerTaskRunnable);
                    mTimerTaskThread.start();
                }
            }
        }

        private void disconnect(boolean shouldNotifyStateChange, boolean sendDeregRequest) {
            // A running download is closed first so its result cannot start an attach after this
            // disconnect.
            if (mIsPtxCfgDownloadInProgress) {
                mPtxClient.ptxCloseConnection(false);
                mIsPtxCfgDownloadInProgress = false;
            }
            mMissedNdmCallReceived = false;
            mNdmClient.disconnect(sendDeregRequest);
            mAlreadyRequestedAttach = false;
            mRegAsgCfgRequired = false;
            // With notify the listeners get an out-of-service notice, which also ends any active
            // call; without it only the active call is ended.
            if (shouldNotifyStateChange) {
                transitionOutOfService(0);
            } else {
                cleanupDispatchCall();
            }
        }
    }

    /**
     * Carries the dial target and the caller's reply Message through msg.obj.
     */
    class DialData {
        String address;
        Message result;

        public DialData(String address, Message result) {
            this.address = address;
            this.result = result;
        }
    }

    /**
     * Carries the attach parameters through msg.obj for EVENT_CONNECT and
     * EVENT_CFG_START_DOWNLOAD.
     */
    class ConnectData {
        int talkgroupId;
        boolean isTalkgroupSilent;
        int ranType;

        public ConnectData(int talkgroupId, boolean isTalkgroupSilent, int ranType) {
            this.talkgroupId = talkgroupId;
            this.isTalkgroupSilent = isTalkgroupSilent;
            this.ranType = ranType;
        }
    }

    // Handler events
    public static final int EVENT_CREATE = 2;
    /**
     * The public event numbers can be posted by other classes; the private ones are only posted
     * from inside this class.
     */
    public static final int EVENT_CONNECT = 3;
    private static final int EVENT_DISCONNECT = 4;
    private static final int EVENT_AFFILIATE_GROUP = 5;
    private static final int EVENT_REQUEST_FLOOR = 6;
    private static final int EVENT_RELEASE_FLOOR = 7;
    private static final int EVENT_HANGUP_DISPATCH = 8;
    public static final int EVENT_CFG_DOWNLOADED = 10;
    public static final int EVENT_CFG_FAILED_NETWORK_ERROR = 11;
    public static final int EVENT_CFG_FAILED_AUTHENTICATION = 12;
    public static final int EVENT_CFG_START_DOWNLOAD = 13;
    public static final int EVENT_CFG_NEW_VERSION = 14;
    public static final int EVENT_ATTACH_OR_AFFILIATION_TIMEOUT = 15;
    public static final int EVENT_DIAL_PRIVATE = 16;
    public static final int EVENT_DIAL_GROUP = 17;
    public static final int EVENT_DIAL_CALL_ALERT = 18;
    public static final int EVENT_SET_TALKGROUP_SILENT = 19;
    public static final int EVENT_ALARM_MANAGER_TIMER = 20;
    public static final int EVENT_SERVICE_HANGUP = 24;
    public static final int EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK = 21;
    public static final int EVENT_DETERMINE_TO_GO_DORMANT = 25;

    @SuppressLint("NewApi")
    class MyNdmClientListener implements NdmClientListener, MediaPlayer.OnCompletionListener {
        @Override
        public void notifyNatTimeoutOnPageReq() {
            OLog.d(LOG_TAG, "+notifyNatTimeoutOnPageReq");
            // Lets the alternative technology take incoming dispatch calls again when NAT times
            // out on a page request.
            sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.NDM, false);
        }

        @Override
        public void notifyBindingRequestComplete(int failureLevel, int rflx_port, String rflx_addr) {
        }

        @Override
        public void notifyBindingInvalidated() {
        }

        @Override
        public void notifyRSDisabled() {
        }

        @Override
        public void notifyGCRequest() {
            // NOP, NDM is using notifyGCReceivePagingRequest()
        }

        @Override
        public void notifyGCReceivePagingRequest(char call_modifier) {
            // Logs a KPI line with the current talkgroup id and network description and bumps
            // statistics counter 9; call_modifier is not used.
            OLog.customerKpi("PTT_PAGE_GROUP,#" + mTalkgroupId + "," + sApp.ipDispatch.getIpDispatchNetworkDescription(), Dispatch.Technology.NDM);
            StatisticsLogger.getInstance().update(9, null, Dispatch.Technology.NDM);
            notifyIncomingGroupCall();
        }

        @Override
        public void notifyGCPagingResponse() {
            // NOP, NDM is using notifyGCOpenChannel.
        }

        @Override
        public void notifyGCChannelLockedLocal() {
            // Local lock, open channel and remote lock each map to one fixed state code, and the
            // private-call callbacks below use the same three codes.
            notifyDispatchCallStateChanged(1031, 1);
        }

        @Override
        public void notifyGCChannelLockedRemote(String talkerUFMI, char call_modifier) {
            notifyDispatchCallStateChanged(1033, 1);
            // The talker is reported only when the UFMI is non-empty and not "0".
            if ((talkerUFMI != null) && (!TextUtils.isEmpty(talkerUFMI))
                && (!talkerUFMI.equals("0"))) {
                notifyDispatchCallStatus(talkerUFMI);
            }
        }

        @Override
        public void notifyGCOpenChannel(char call_modifier) {
            notifyDispatchCallStateChanged(1032, 1);
        }

        @Override
        public void notifyGCUpdateRequest() {
        }

        @Override
        public void notifyGCComplete(char rrcause) {
            // The native release cause is passed unchanged to notifyCallEnded, as in the private
            // and call-alert completions.
            notifyCallEnded(rrcause);
        }

        @Override
        public void notifyGCEot() {
        }

        @Override
        public void notifyGCMsgTimeout() {
            OLog.w(LOG_TAG, "notifyGCMsgTimeout");
            notifyTimeout();
        }

        @Override
        public void notifyPCRequest(String targetUFMI) {
            // NOP, NDM is using notifyPCReceivePagingRequest()
        }

        @Override
        public void notifyPCReceivePagingRequest(String callerUfmi) {
            // Logs the caller in a KPI line, bumps statistics counter 10, and raises an incoming
            // private call with the flag false.
            OLog.customerKpi("PTT_PAGE_PRIVATE," + callerUfmi + "," + sApp.ipDispatch.getIpDispatchNetworkDescription(), Dispatch.Technology.NDM);
            StatisticsLogger.getInstance().update(10, callerUfmi, Dispatch.Technology.NDM);
            notifyIncomingPrivateCall(callerUfmi, false);
        }

        @Override
        public void notifyPCPagingResponse() {
            // NOP, NDM is using notifyPCOpenChannel
        }

        @Override
        public void notifyPCChannelLockedLocal() {
            notifyDispatchCallStateChanged(1031,
                    1);
        }

        @Override
        public void notifyPCChannelLockedRemote() {
            notifyDispatchCallStateChanged(1033,
                    1);
        }

        @Override
        public void notifyPCOpenChannel() {
            notifyDispatchCallStateChanged(1032,
                    1);
        }

        @Override
        public void notifyPCUpdateRequest() {
        }

        @Override
        public void notifyPCComplete(char rrcause) {
            notifyCallEnded(rrcause);
        }

        @Override
        public void notifyPCEot() {
        }

        @Override
        public void notifyPCMsgTimeout() {
            OLog.w(LOG_TAG, "notifyPCMsgTimeout");
            notifyTimeout();
        }

        @Override
        public void notifyCallAlertRequest(String ufmi) {
            // NOP, NDM is using notifyCallAlertPagingRequest
        }

        @Override
        public void printEndUserLogNative(String TAG, String ENDUSERLOGGERBUFFER) {
            EndUserLogger.logNative(TAG,ENDUSERLOGGERBUFFER);
        }

        @Override
        public void notifyCallAlertPagingRequest(String ufmi, char ms_status_code) {
            // A call alert is taken only while dispatch is idle and no voice note is being
            // recorded. It then masks incoming calls on the alternative technology; otherwise it
            // is reported as missed with status 3.
            Dispatch.DispatchState dispatchState = sApp.ipDispatch.getDispatchState();
            if (dispatchState == Dispatch.DispatchState.IDLE && !sApp.getVoiceNoteUtils().isVNRecordingInProgress()) {
                sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.NDM, true);
                notifyIncomingCallAlert(ufmi, ms_status_code);
            } else {
                OLog.w(LOG_TAG, "There is an active dispatch call, send MissedCallNotificaiton to UI");
                notifyMissedCACall(ufmi, 3);
            }
        }

        @Override
        public void notifyCallAlertComplete(char rrcause) {
            notifyCallEnded(rrcause);
        }

        @Override
        public void notifyCallAlertPagingResponse(String ufmi) {
            // A paging response ends the call alert with a fixed cause instead of a native one.
            notifyCallEnded('\u0080');
        }

        @Override
        public void notifyCallAlertMsgTimeout() {
            OLog.w(LOG_TAG, "notifyCallAlertMsgTimeout");
            notifyTimeout();
        }

        @Override
        public void notifyUpdRegistrationAccept(String ufmi, char tg_mode, String service_config_version, String Asg1Ip, String Asg2Ip) {
            OLog.d(LOG_TAG, "notifyUpdRegistrationAccept(" + ufmi + ", " + Integer.toHexString(tg_mode)+", "+service_config_version+", "+Asg1Ip+", "+Asg2Ip + ")");
            // Cancels the attach or affiliation timeout before building the notice, so the pending
            // timeout cannot follow with an out-of-service notice.
            sApp.getIpDispatch().setRadioDormant();
            logRegistrationKpi(ufmi);

            mHandler.removeMessages(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);

            IpDispatchNetworkStateInfo regInfo;
            // A new UFMI is persisted and flagged in the notice. The info captures the affiliation
            // and post-config flags before they are cleared, and the reject counter restarts at 0.
            synchronized (mNdmNetworkStateInfoLock) {
                boolean ownUfmdChanged = false;
                if (!ufmi.equals(mStoredUfmi)) {
                    writeOwnUfmi(ufmi);
                    ownUfmdChanged = true;
                }
                regInfo = new IpDispatchNetworkStateInfo(true, tg_mode, mIsAffiliating,
                        mIsAttachingAfterPtxCfg, ownUfmdChanged, 0);
                mIsAttachingAfterPtxCfg = false;
                mIsAffiliating = false;
                mAspRegRejectCount = 0;
            }
            notifyServiceStateChanged(regInfo);

            // Update ASG Information after registration
            SharedPreferences asgAddr = mContext.getSharedPreferences(CFG_NAME, 0);
            SharedPreferences.Editor editor = asgAddr.edit();
            if (Asg1Ip.length() != 0) {
                editor.putString("asp1Ip", Asg1Ip);
            }
            if (Asg2Ip.length() != 0) {
                editor.putString("asp2Ip", Asg2Ip);
            }
            editor.apply();

            // An accept ends any pending registration-service request. A non-empty version
            // different from the stored one, for example "6" against a stored "5", starts a new
            // registration-service download.
            mRegAsgCfgRequired = false;
            // If service_config_version is different than the stored config version then
            // execute the Configuration Client Procedure for PT-X
            if(service_config_version.length() != 0){
                String v = readCfgVersion();
                if(!service_config_version.equals(v)) {
                    mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_NEW_VERSION));
                }
            }
        }

        @Override
        public void notifyUpdRegistrationReject(char cause) {
            OLog.d(LOG_TAG, "notifyUpdRegistrationReject, cause=" + (int) cause);

            // Rejects 1 and 2 only report out of service. From the third on, because only an
            // accept resets the count, each reject also detaches with deregistration and requests
            // a fresh config.
            mAspRegRejectCount++;
            if (mAspRegRejectCount >= MAX_ASG_REG_FAIL_COUNT) {
                detach(null, true, true);
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_NEW_VERSION));
            }

            transitionOutOfService(0);
        }

        @Override
        public void notifyUpdRegistrationRequest(String usrname, char tg_mode) {
            // NOP, NDM is using notifyUpdRegistrationAccept()
        }

        @Override
        public void notifyUpdRegistrationTimeout() {
            OLog.w(LOG_TAG, "notifyUpdRegistrationTimeout");
            transitionOutOfService(0);
        }

        @Override
        public void notifyMissedPCReceived(String callerUfmi) {
            // Status 3 marks the private call as missed; the flag lets maskService re-attach
            // later.
            notifyMissedPrivateCall(callerUfmi, 3);
            mMissedNdmCallReceived = true;
        }

        @Override
        public void notifyMissedGCReceived() {
            notifyMissedGroupCall(mTalkgroupId, 3);
        }

        @Override
        public void scheduleNdmAlarmManagerTimer(int alarmId, int seconds) {
            Intent i;
            // Ids 1 to 3 map to their own actions, and any other id falls back to the registration
            // action. The pending delayed wake-lock release for that id is dropped because the
            // lock is released at the end of this method.
            switch (alarmId) {
                case ALARM_ID_REGISTRATION: {
                    i = new Intent(ALARM_ASG_CONN_MGR_REG);
                    // removeMessages matches obj by identity. Autoboxed small Integers come from
                    // the Integer cache, so this matches the Integer that AlarmReceiver boxed.
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, 1);
                    break;
                }
                case ALARM_ID_KEEP_ALIVE: {
                    i = new Intent(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, 2);
                    break;
                }
                case ALARM_ID_REGISTRATION_RENEWAL: {
                    i = new Intent(ALARM_ASG_CONN_MGR_REG_RENEWAL);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, 3);
                    break;
                }
                default: {
                    i = new Intent(ALARM_ASG_CONN_MGR_REG);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, 1);
                    break;
                }

            }

            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // FLAG_NO_CREATE only looks up an existing PendingIntent. If one exists, the alarm is
            // left as it is and the new delay is ignored.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_NO_CREATE);
            if (pi == null) { // Not already scheduled
                pi = PendingIntent.getBroadcast(mContext, 0, i, 0);
                // From API 19 set may be delivered inexactly, so setExact is used there. The delay
                // is seconds times 1000 ms, for example 30 gives 30000.
                if (Build.VERSION.SDK_INT >= 19)
                    am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + (seconds * 1000), pi);
                else
                    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + (seconds * 1000), pi);
            } else {
                OLog.v(LOG_TAG, "scheduleNdmAlarmManagerTimer, id=" +
                        alarmIdToString(alarmId) + " already scheduled");
            }

            // The native client scheduling its next timer ends the work started by the alarm, so
            // the wake lock AlarmReceiver took is released now instead of after 21 s.
            PowerManager.WakeLock wakeLock = getWakeLock(mContext, alarmId);
            synchronized(wakeLock) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }

        @Override
        public void cancelNdmAlarmManagerTimer(int alarmId) {
            Intent i;
            switch (alarmId) {
                case ALARM_ID_REGISTRATION: {
                    i = new Intent(ALARM_ASG_CONN_MGR_REG);
                    break;
                }
                case ALARM_ID_KEEP_ALIVE: {
                    i = new Intent(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                    break;
                }
                case ALARM_ID_REGISTRATION_RENEWAL: {
                    i = new Intent(ALARM_ASG_CONN_MGR_REG_RENEWAL);
                    break;
                }
                default: {
                    i = new Intent(ALARM_ASG_CONN_MGR_REG);
                    break;
                }
            }
            // getBroadcast with flag 0 returns the matching PendingIntent or creates one.
            // Cancelling both the alarm and the PendingIntent makes the next FLAG_NO_CREATE lookup
            // in scheduleNdmAlarmManagerTimer find nothing, so the timer can be scheduled again.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, 0);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            pi.cancel();
        }

        @Override
        public void notifyNoAudioPacketsReceived(int seconds) {
            // Ignored outside a call; during one, the hangup is posted to the handler.
            if (isInDispatchCall()) {
                OLog.e(LOG_TAG, "notifyNoAudioPacketsReceived, " + seconds);
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_SERVICE_HANGUP));
            }
        }

        @Override
        public int getMaxKeepAliveWaitTime(){
            return MAX_KEEP_ALIVE_WAIT_TIME_SHORT_NAT_TIMEOUT;
        }

        @Override
        public void stateChangeEvent(int state, int u_state, int event) {
            // mState is updated only at the end, so cleanupDispatchCall here sees the state before
            // this transition. For example, going from 18 to 0 reports the call as ended.
            switch(state) {
            // DISCONNECTED
            case 0: {
                OLog.d(LOG_TAG, "STATE_DISCONNECTED"+", mIsAffiliating="+mIsAffiliating+", mIsAttachingAfterPtxCfg="+mIsAttachingAfterPtxCfg+", mIsPtxCfgDownloadInProgress="+mIsPtxCfgDownloadInProgress);
                mMissedNdmCallReceived = false;
                // While affiliating, attaching after a config download or downloading, a
                // disconnect only ends the call. The pending timeout or the config flow reports
                // the service state instead.
                if(mIsAffiliating || mIsAttachingAfterPtxCfg || mIsPtxCfgDownloadInProgress){
                    cleanupDispatchCall();
                } else {
                   transitionOutOfService(0);
                }
                break;
            }
            // CONNECTED, ACTIVATING, REGISTERING_AGENT
            case 1:
            case 2:
            case 3: {
                cleanupDispatchCall();
                break;
            }
            default:
                break;
            }
            switch(event) {
            // CLIENT_KILLED_EVNET
            case 10: {
                OLog.d(LOG_TAG, "EVENT_CLIENT_KILLED_EVNET");
                // A killed native client ends any call and reports out of service with reason 2
                // instead of 0.
                cleanupDispatchCall();
                transitionOutOfService(2);
                break;
            }
            default:
                break;
            }

            synchronized (mNdmStateLock) {
                mState = state;
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            OLog.d(LOG_TAG, "onCompletion, tone play completed");
            // The player is released after one playback, so each tone needs a new MediaPlayer.
            mp.release();
        }

        @Override
        public void notifyNatProcedureComplete() {
            sApp.getIpDispatch().stopSandPing(1);
        }

        @Override
        public void notifyPreNatPCPagingRequest(String targetUFMI) {
            // Before NAT handling of an incoming page, both pre-NAT callbacks mask the alternative
            // technology and stop pings that are not for an active call.
            sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.NDM, true);
            sApp.getIpDispatch().stopNonInCallSandPings();
        }

        @Override
        public void notifyPreNatGCPagingRequest(char call_modifier) {
            sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.NDM, true);
            sApp.getIpDispatch().stopNonInCallSandPings();
        }

        @Override
        public void acquireTimedWakeLock(int id, int duration) {
            // Only the two native ids are accepted here; the alarm ids are left to AlarmReceiver.
            // acquire with a duration in milliseconds releases the lock by itself when the
            // duration ends.
            if (id != ALARM_ID_NATIVE_NAT_PROCEDURE &&
                    id != ALARM_ID_NATIVE_SOCKET_READ) {
                OLog.e(LOG_TAG, "acquireTimedWakeLock, invalid id, " + id);
                return;
            }
            PowerManager.WakeLock wakeLock = getWakeLock(mContext, id);
            synchronized(wakeLock) {
                wakeLock.acquire(duration);
            }
        }

        @Override
        public void releaseTimedWakeLock(int id) {
            // Releasing is skipped when the lock has already timed out, because releasing a lock
            // that is not held throws.
            if (id != ALARM_ID_NATIVE_NAT_PROCEDURE &&
                    id != ALARM_ID_NATIVE_SOCKET_READ) {
                OLog.e(LOG_TAG, "releaseTimedWakeLock, invalid id, " + id);
                return;
            }
            PowerManager.WakeLock wakeLock = getWakeLock(mContext, id);
            synchronized(wakeLock) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }

        @Override
        public void notifyListenerAudioQualityScore(int receivedAudioQualityScore) {
            // Not used
        }
    }

    /**
     * Clears only the in-memory value. Preferences keep the old UFMI, so the next construction
     * reads it again.
     */
    public void clearOwnUfmi() {
        mStoredUfmi = "";
    }

    /**
     * Writes memory, preferences and, below API 23, the debug system setting, keeping all three in
     * step.
     */
    public void writeOwnUfmi(String ufmi) {
        mStoredUfmi = ufmi;
        SharedPreferences cfgValues = mContext.getSharedPreferences(CFG_NAME, 0);
        SharedPreferences.Editor editor = cfgValues.edit();
        editor.putString("ownUfmi", ufmi);
        editor.apply();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Settings.System.putString(mContext.getContentResolver(),
                    SYSTEM_SETTINGS_UFMI_DEBUG_KEY,
                    ufmi);
        }
    }

    private String readOwnUfmi() {
        SharedPreferences cfgValues = mContext.getSharedPreferences(CFG_NAME, 0);
        return cfgValues.getString("ownUfmi", "");
    }

    private String readCfgVersion() {
        SharedPreferences cfgValues = mContext.getSharedPreferences(CFG_NAME, 0);
        // Returns "0" when no version is stored, so version comparisons never see null.
        return cfgValues.getString("CfgVersion", "0");
    }

    /**
     * Stored as 1 or 0, and readIsAuthorized accepts only 1 as authorized.
     */
    private void writeIsAuthorized(boolean isAuthorized) {
        mIsAuthorized = isAuthorized;
        SharedPreferences cfgValues = mContext.getSharedPreferences(CFG_NAME, 0);
        SharedPreferences.Editor editor = cfgValues.edit();
        editor.putInt("isAuthorized", isAuthorized ? 1 : 0);
        editor.apply();
    }

    private boolean readIsAuthorized() {
        SharedPreferences cfgValues = mContext.getSharedPreferences(CFG_NAME, 0);
        return cfgValues.getInt("isAuthorized", 0) == 1;
    }

    /**
     * Produces "NDM_REGISTERED,<ufmi>,<network>,<operator>" followed by sAppInfo, which already
     * starts with a comma. UNKNOWN stands in for the network when ipDispatch is null.
     */
    private void logRegistrationKpi(String ufmi) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("NDM_REGISTERED,");
        stringBuilder.append(ufmi);
        if (sApp.ipDispatch != null) {
            stringBuilder.append(",").append(sApp.ipDispatch.getIpDispatchNetworkDescription());
        } else {
            stringBuilder.append(",").append("UNKNOWN");
            OLog.e(LOG_TAG, "ipDispatch is NULL, cannot get network description");
        }
        stringBuilder.append(",").append(TelephonyUtils.getNetworkOperatorName(mContext));
        stringBuilder.append(sAppInfo);
        OLog.customerKpi(stringBuilder.toString(), Dispatch.Technology.NDM);
    }

    /**
     * Returns null unless there are exactly three parts that all parse as int. A leading sign is
     * accepted, so "-1*2*3" gives -1, 2 and 3.
     */
    private static int[] parseSubscriber(String[] subscriber) {
        if (subscriber.length != 3) {
            return null;
        }
        try {
            return new int[] { Integer.parseInt(subscriber[0]),
                    Integer.parseInt(subscriber[1]), Integer.parseInt(subscriber[2]) };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String alarmIdToString(int id) {
        String result;
        switch (id) {
            case ALARM_ID_REGISTRATION:
                result = "REG";
                break;
            case ALARM_ID_KEEP_ALIVE:
                result = "KEEP_ALIVE";
                break;
            case ALARM_ID_REGISTRATION_RENEWAL:
                result = "REG_RENEW";
                break;
            default:
                // Ids without a name, including the two native wake-lock ids, print as their
                // number.
                result = Integer.toString(id);
        }
        return result;
    }

    class TimerTask implements Runnable {

        private  volatile boolean shouldStop = false;

        public TimerTask(){
        }

        public void run(){
            // Calls tick repeatedly on this thread; the loop itself never sleeps, so tick alone
            // sets the pace. The volatile flag lets another thread stop the loop.
            while (!shouldStop) {
                if(mNdmClient != null){
                    mNdmClient.tick();
                }
            }
            OLog.d(LOG_TAG,"TimerTask ended");
        }
        public synchronized boolean isShouldStop() {
            return shouldStop;
        }
        public synchronized void setShouldStop(boolean shouldStop) {
            this.shouldStop = shouldStop;
        }
    }

    class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each of the three branches holds its partial wake lock, queues the timer for the
            // handler, and queues a release 21 s later as a backstop. scheduleNdmAlarmManagerTimer
            // releases sooner once the native client reschedules.
            if (ALARM_ASG_CONN_MGR_REG.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock wakeLock = getWakeLock(context, ALARM_ID_REGISTRATION);
                    synchronized(wakeLock) {
                        wakeLock.acquire();
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                ALARM_ID_REGISTRATION));
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, ALARM_ID_REGISTRATION),
                                21000);
                    }
                }
            } else if (ALARM_ASG_CONN_MGR_KEEP_ALIVE.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock wakeLock = getWakeLock(context, ALARM_ID_KEEP_ALIVE);
                    synchronized(wakeLock) {
                        wakeLock.acquire();
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                ALARM_ID_KEEP_ALIVE));
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, ALARM_ID_KEEP_ALIVE),
                                21000);
                    }
                }
            } else if (ALARM_ASG_CONN_MGR_REG_RENEWAL.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock wakeLock = getWakeLock(
                            context, ALARM_ID_REGISTRATION_RENEWAL);
                    synchronized(wakeLock) {
                        wakeLock.acquire();
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                ALARM_ID_REGISTRATION_RENEWAL));
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                                    ALARM_ID_REGISTRATION_RENEWAL), 21000);
                    }
                }
            }
        }
    }
}
