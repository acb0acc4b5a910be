/*
 * Keeps a sticky Android service that connects the dispatch layer to the app's screens and to
 * outside clients. onCreate registers mHandler for dispatch disconnects, call-state and
 * service-state changes, incoming connections, voice-note events and shared-location events. The
 * handler turns them into audio modes, tones, notifications, background conversation-database
 * writes and a debug overlay. Bound screens get MainServiceBinder, which dials through the
 * per-type call interfaces and routes PTT key presses; binding with the IOmegaInterface action
 * instead returns the OmegaInterface, whose listeners hear idle and offhook changes. Telephony
 * listeners mask dispatch services during phone calls, and mDispatchDetailState and mIsPttPressed
 * tie key handling to call state.
 */
package com.motorola.ptt;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.call.AlertCallInterface;
import com.motorola.ptt.call.CrowdCallInterface;
import com.motorola.ptt.call.GroupCallInterface;
import com.motorola.ptt.call.MainServiceMaskHandler;
import com.motorola.ptt.call.MissedCallInterface;
import com.motorola.ptt.call.MissedEventRecord;
import com.motorola.ptt.call.PrivateCallInterface;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.LocationDAO;
import com.motorola.ptt.conversation.LocationInfo;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.VoiceNote;
import com.motorola.ptt.frameworks.common.IOmegaInterface;
import com.motorola.ptt.frameworks.common.IOmegaListener;
import com.motorola.ptt.frameworks.common.OmegaEvent;
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder;
import com.motorola.ptt.frameworks.dispatch.DispatchManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SharedLocation;
import com.motorola.ptt.frameworks.dispatch.internal.iden.VoiceNotesStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.SharedLocationMessage;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.thirds.SonimBroadcastReceiver;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.SecondaryTelephonyManagerWrapper;
import com.motorola.ptt.util.VoicenoteUtils;
import com.motorola.ptt.vn.VoiceNotesGetResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This Service offers access to the Dispatch classes to help bridge the gap
 * between the UI and low level implementation classes. This Service is designed
 * to run across the application life cycle.
 */
public class MainService extends Service {

    /**
     * Message codes given to the dispatch object in onCreate and switched on in mHandler. Together
     * with the codes declared further down (5, 6 and 7), every value here is distinct, so a new
     * code must avoid 1 to 9 and 17.
     */
    public static final int SERVICE_STATE_CHANGED = 4;
    public static final int DISPATCH_STATE_CHANGED = 1;
    public static final int DISPATCH_DISCONNECT = 2;
    public static final int DISPATCH_NEW_INCOMING = 3;
    public static final int VN_STATUS_UPDATE = 8;
    public static final int VN_AVAILABLE = 9;
    public static final int LOC_AVAILABLE = 17;
    private static final String TAG = "MainService";

    private Context mContext = null;
    private Dispatch ipDispatch;
    /**
     * Posted by notifyNativePttCallState, with the state carried in arg1.
     */
    public static final int NOTIFY_NATIVE_DISPATCH_STATE = 5;
    /**
     * Latest call state delivered by DISPATCH_STATE_CHANGED; it is put back to
     * IDLE_OR_DISCONNECTED after each disconnect. getOmegaPttCallState, the phone listener's
     * speaker delay, the debug channel refresh and the binder all read it. onDispatchDisconnect
     * checks it before the handler resets it.
     */
    private DispatchCall.State mDispatchDetailState =
            DispatchCall.State.IDLE_OR_DISCONNECTED;
    public static final int AFFILIATION_CHANGED = 6;
    private MDTAudioSystem mMDTAudioSystem = null;
    protected NotificationBoss mNotificationMgr;
    // Add OMEGA support
    private OmegaInterface mInterface = null;
    // OMEGA support
    private TelephonyManager mTelephonyMgr;
    private SecondaryTelephonyManagerWrapper mSecondaryTelephonyMgr;
    public static final int MSG_MISSED_CALL = 7;

    /**
     * Set by the constructor, so getInstance returns the most recently constructed service, or
     * null before one exists; onDestroy does not clear it.
     */
    private static MainService mInstance = null;
    /**
     * True between PTT key down and key up, and written only through setIsPttPressed.
     * onDispatchStateChanged uses it to give the floor back if permit arrives after release, to
     * ask again after an inhibit, and to start the bonk tone while listening.
     */
    private boolean mIsPttPressed;

    private long mStartTime;
    private GroupCallInterface mTgInterface;
    private PrivateCallInterface mPcInterface;
    private CrowdCallInterface mCcInterface;
    private AlertCallInterface mAlertInterface;
    private MissedCallInterface mMissedCallInterface;

    private MainServiceMaskHandler mMainServiceMaskHandler;

    /**
     * Used both as the first line of the overlay text and as the overlay window's title.
     */
    private static final String sDebugOverlayTitle = "Debug Overlay\n";
    private String mDebugOverlayOmega = "";
    private String mDebugOverlayOmicron = "";
    private String mDebugOverlayCallType = "";
    private String mDebugOverlayVocoderType = "";
    private String mDebugOverlayConnectedToCbs = "";
    private String mDebugOverlayCallChannel = "";
    TextView mDebugOverlayTextView;
    /**
     * Static, so it alternates across every dialPrivate call in the process while the alternate
     * debug flag is on. The first such call goes out as OMICRON, the next as NDM, and so on.
     */
    private static Dispatch.Technology nextTechForAlternateDebug =
            Dispatch.Technology.OMICRON;

    /**
     * Receives the external PTT key-down broadcast; it is registered in onCreate and unregistered
     * in onDestroy.
     */
    private SonimBroadcastReceiver mSonimBroadcastReceiver =
            new SonimBroadcastReceiver();
    // Add OMEGA support
    private final ArrayList<Record> mRecords = new ArrayList<>();
    /**
     * Idle or offhook value last passed through notifyCallStateChanged; listeners are called only
     * when a new value differs from it. The listener list above is locked on itself by listen,
     * remove and notifyCallStateChanged. remove may run while that lock is already held, because
     * Java monitors are reentrant.
     */
    private int mLastState;
    /**
     * Set once an out-of-service caused by a server kill or by not-authorized clears the service
     * icon. Later out-of-service events then keep the icon cleared instead of showing offline;
     * in-service, power-off and background-limited states reset it.
     */
    private boolean mNeedRemoveServiceIcon = false;
    /**
     * Makes the vocoder check and the Opus notification happen only once per call, on the first
     * TALKING or LISTENING state; onDispatchDisconnect clears it for the next call.
     */
    private boolean mIsServiceIconForVocoderUpdated = false;
    /**
     * Lock for processPttKeyEvent, so a key down and a key up arriving from different threads
     * cannot interleave their state checks and floor requests.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Object mSyncPttKeyPress = new Object();
    /**
     * Listener for the primary telephony manager; the secondary listener exists only when onCreate
     * finds a second phone service.
     */
    private MainServicePhoneStateListener mPrimaryPhoneListener;
    private MainServicePhoneStateListener mSecondaryPhoneListener;
    // End OMEGA support

    @Override
    public void onDestroy() {
        // Undoes onCreate: it unregisters both receivers, releases notification and tone resources
        // and the mask handler, stops phone listening and tears down the call interfaces. It
        // dereferences the five call interfaces without null checks, so onCreate must have
        // completed first.
        OLog.v(TAG, "onDestroy");
        unregisterReceiver(mSonimBroadcastReceiver);
        unregisterReceiver(receiver);
        super.onDestroy();

        if (null != mNotificationMgr) {
            mNotificationMgr.destroy();
        }

        PttTonePlayer.destroy();

        if (null != mMainServiceMaskHandler) {
            mMainServiceMaskHandler.destroy();
            mMainServiceMaskHandler = null;
        }

        // LISTEN_NONE detaches the primary listener and also the secondary one when it exists.
        registerPhoneListener(PhoneStateListener.LISTEN_NONE); // Clean up
                                                               // PhoneListeners

        // Clean up call interfaces
        mTgInterface.onDestroy();
        mPcInterface.onDestroy();
        mCcInterface.onDestroy();
        mAlertInterface.onDestroy();
        mMissedCallInterface.onDestroy();
    }

    @Override
    public void onCreate() {
        // Order matters here. The dispatch registrations need mHandler and ipDispatch, and
        // initCallInterfaces needs mMainServiceMaskHandler. The phone listeners read MainApp's
        // audio mode manager when they are constructed. The foreground helpers are resolved before
        // any binder call can reach setMainServiceToFg.
        super.onCreate();
        IntentFilter _filter = new IntentFilter();
        // Only this one broadcast action is routed to the external key receiver.
        _filter.addAction("com.sonim.intent.action.PTT_KEY_DOWN");
        registerReceiver(mSonimBroadcastReceiver, _filter);
        OLog.d(TAG, "onCreate");
        mContext = this;
        mMDTAudioSystem = MDTAudioSystem.getInstance();
        // The audio system is a shared singleton; it is set up with this service as its context
        // before the handler issues any tone or dispatch mode calls.
        mMDTAudioSystem.setup(2, mContext);
        // Add OMEGA support
        mInterface = new OmegaInterface(this);
        // End Add OMEGA support
        ipDispatch = MainApp.getInstance().getIpDispatch();

        // Register for dispatch events
        ipDispatch.registerForDispatchDisconnect(mHandler, DISPATCH_DISCONNECT,
                null);
        // Every dispatch registration in this block sends its events to mHandler under the
        // matching message code with no extra object, so the handler takes the payload only from
        // AsyncResult.result.
        ipDispatch.registerForDispatchStateChanged(mHandler,
                DISPATCH_STATE_CHANGED, null);
        ipDispatch.registerForDispatchServiceStateChanged(mHandler,
                SERVICE_STATE_CHANGED, null);
        ipDispatch.registerForIncomingDispatchConnection(mHandler,
                DISPATCH_NEW_INCOMING, null);
        ipDispatch.registerForVoiceNotesStatusNotification(mHandler,
                VN_STATUS_UPDATE, null);
        ipDispatch.registerForVoiceNotesAvailableNotification(mHandler,
                VN_AVAILABLE, null);

        // Receiving Location
        ipDispatch.registerForSharedLocationReceived(mHandler, LOC_AVAILABLE,
                null);
        // end of receiving Location

        mNotificationMgr = NotificationBoss.getInstance();
        // Paired with PttTonePlayer.destroy in onDestroy.
        PttTonePlayer.init();
        // unmask all services for the initial sources
        ipDispatch.maskServices(ServiceMask.ALL_SERVICES, false, ServiceMask.SOURCE_PHONE_APP);
        // Together with the call above, this starts the phone-app and queued-call-alert sources
        // with nothing masked. Each maskServices call names its source as the last argument; the
        // telephony and crowd sources are set elsewhere in this service.
        ipDispatch.maskServices(ServiceMask.ALL_SERVICES, false, ServiceMask.SOURCE_CALL_ALERT_QUEUED);
        // Built before initCallInterfaces, which hands it to every call interface through
        // setServiceMaskHander; with the order swapped they would receive null.
        mMainServiceMaskHandler = new MainServiceMaskHandler(this);
        initCallInterfaces();

        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Each listener carries its own source, so the masks set in onCallStateChanged are
        // attributed to either the primary or the secondary telephony source.
        mPrimaryPhoneListener =
                new MainServicePhoneStateListener(ServiceMask.SOURCE_TELEPHONY_MANAGER);
        // A second phone service is looked up by name. When it is absent, mSecondaryTelephonyMgr
        // and mSecondaryPhoneListener stay null, and registerPhoneListener and
        // isTelephonyCallActive skip them.
        Object obj =
                mContext.getSystemService("phone2");
        if (obj != null) {
            mSecondaryTelephonyMgr =
                    new SecondaryTelephonyManagerWrapper(obj);
            mSecondaryPhoneListener =
                    new MainServicePhoneStateListener(ServiceMask.SOURCE_SECONDARY_TELEPHONY_MANAGER);
        }

        // Resolves the foreground start and stop methods by reflection; throws
        // IllegalStateException when the platform has neither form.
        initForFgBgSerivce();
        // content is not used, just for action
        Intent i = new Intent("motorola.intent.OMEGA_APP_READY");
        // Sent through LocalBroadcastManager, so only receivers inside this app process see it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        // Receiving network change
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes reach the receiver field, which refreshes the CBS overlay line and
        // retries pending voice notes.
        registerReceiver(receiver, filter);
        // done receiving network change

        // validate the subscriber below API 22 if a user is already logged in
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 &&
                AccountHelper.getCurrentAccount(mContext) != null) {
            // Runs only below API 22, and only when an account is already present.
            AccountHelper.validateSubscriberId(mContext);
        }

        // show the debug overlay if it is enabled
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Without this preference mDebugOverlayTextView stays null, and every updateDebugOverlay
        // call is then a no-op.
        if (pref.getBoolean("preference_debug_overlay_enabled", false)) {
            initDebugOverlay();
        }
        // setup mask crowd if user switch on
        boolean mIsCrowdSilent = pref.getBoolean("preferences_crowd", false);
        // The crowd preference masks incoming crowd calls when true and unmasks them when false
        // (the default), under the crowd-feature source. The mask therefore matches the stored
        // setting after each start.
        OLog.d(TAG, "Preference isCrowdSilent = " + mIsCrowdSilent);
        ipDispatch.maskServices(ServiceMask.INCOMING_CROWD_CALL, mIsCrowdSilent, ServiceMask.SOURCE_CROWD_CALL_FEATURE_ENABLE);
    }

    /**
     * Creates the four dialling interfaces and the missed-call interface, each with this service,
     * the dispatch object and mBinder, then gives each one the mask handler. mBinder is a final
     * field set during construction, so it is already non-null here.
     */
    private void initCallInterfaces() {
        mTgInterface =
                new GroupCallInterface(this, ipDispatch, mBinder);
        mTgInterface.setServiceMaskHander(mMainServiceMaskHandler);

        mPcInterface =
                new PrivateCallInterface(this, ipDispatch, mBinder);
        mPcInterface.setServiceMaskHander(mMainServiceMaskHandler);
        mCcInterface =
                new CrowdCallInterface(this, ipDispatch, mBinder);
        mCcInterface.setServiceMaskHander(mMainServiceMaskHandler);

        mAlertInterface =
                new AlertCallInterface(this, ipDispatch, mBinder);
        mAlertInterface.setServiceMaskHander(mMainServiceMaskHandler);

        mMissedCallInterface =
                new MissedCallInterface(this, ipDispatch, mBinder);
        mMissedCallInterface.setServiceMaskHander(mMainServiceMaskHandler);
    }

    public void initDebugOverlay() {
        // Builds a right-aligned white text view with a black shadow on a transparent background,
        // with extra top padding so the text sits below the top edge.
        mDebugOverlayTextView = new TextView(this);
        mDebugOverlayTextView.setGravity(Gravity.RIGHT);
        mDebugOverlayTextView.setVisibility(View.VISIBLE);
        mDebugOverlayTextView.setBackgroundColor(0x00000000);
        mDebugOverlayTextView.setTextColor(0xffffffff);
        mDebugOverlayTextView.setShadowLayer(4f, 0f, 0f, 0xff000000);
        mDebugOverlayTextView.setPadding(4, 100, 4, 4);
        mDebugOverlayTextView.setTextSize(9);

        // A toast-type window that is neither focusable nor touchable, so the overlay spans the
        // screen width at the top without taking key or touch input.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,

                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP;
        params.setTitle(sDebugOverlayTitle);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // resetDebugOverlay removes this same view. The text is then seeded from the current state
        // instead of waiting for the next event.
        wm.addView(mDebugOverlayTextView, params);

        if (ipDispatch != null) {
            String service;
            // Service state is shown as IS for STATE_IN_SERVICE and as OOS for any other state,
            // first for NDM and then for OMICRON.
            int state = ipDispatch.getDispatchServiceState(
                    Dispatch.Technology.NDM).getState();
            if (state == DispatchServiceState.STATE_IN_SERVICE) {
                service = "IS";
            } else {
                service = "OOS";
            }
            mDebugOverlayOmega = DispatchManager
                    .dispatchTechnologyToString(DispatchManager.DISPATCH_TECHNOLOGY_NDM)
                    + ":" + service + "\n";

            state = ipDispatch.getDispatchServiceState(
                    Dispatch.Technology.OMICRON).getState();
            if (state == DispatchServiceState.STATE_IN_SERVICE) {
                service = "IS";
            } else {
                service = "OOS";
            }
            mDebugOverlayOmicron = DispatchManager
                    .dispatchTechnologyToString(DispatchManager.DISPATCH_TECHNOLOGY_OMICRON)
                    + ":" + service + "\n";

            DispatchCall call = ipDispatch.getForegroundDispatchCall();
            // An ordinal of 0 leaves the call type line empty; any other ordinal is converted to a
            // name for a Call Type line.
            int call_tech = call.getTechnology().ordinal();

            mDebugOverlayCallType = (call_tech == 0) ? "" : "Call Type:"
                    + DispatchManager.dispatchTechnologyToString(call_tech)
                    + "\n";
            CbsNetworkBinder cbsBinder = CbsNetworkBinder.getInstance();
            // The CBS line appears only when the CBS APN is in use, and shows true or false for
            // whether the network is bound.
            mDebugOverlayConnectedToCbs = cbsBinder.shouldUseCbsApn() ? "CBS Network: "
                    + CbsNetworkBinder.getInstance().isBoundToCbsNetwork()
                    + "\n"
                    : "";
            updateDebugOverlay();
        }
    }

    /**
     * Removes the overlay window and empties its state and call text parts; when no overlay is
     * shown it does nothing.
     */
    public void resetDebugOverlay() {
        if (mDebugOverlayTextView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(mDebugOverlayTextView);
            mDebugOverlayTextView = null;
            mDebugOverlayOmega = "";
            mDebugOverlayOmicron = "";
            mDebugOverlayCallType = "";
            mDebugOverlayConnectedToCbs = "";
            mDebugOverlayCallChannel = "";
        }
    }

    /**
     * Joins the title and each part in a fixed order. Every part is either empty or ends with a
     * newline, so absent parts leave no blank lines. For example, with only the Omicron part set
     * to X:IS plus a newline, the text is the title line followed by X:IS.
     */
    private void updateDebugOverlay() {
        if (mDebugOverlayTextView != null) {
            String output = sDebugOverlayTitle +
                    mDebugOverlayOmega + mDebugOverlayOmicron
                    + mDebugOverlayCallType
                    + mDebugOverlayVocoderType
                    + mDebugOverlayCallChannel
                    + mDebugOverlayConnectedToCbs;
            mDebugOverlayTextView.setText(output);
        }
    }

    // Add OMEGA support
    @Override
    public IBinder onBind(Intent intent) {
        // Clients binding with the IOmegaInterface class name as the action get the
        // OmegaInterface; any other action, including none, gets mBinder.
        OLog.d(TAG, "onBind, intent = " + intent.getAction());
        String iFace = IOmegaInterface.class.getName();
        if (iFace.equals(intent.getAction())) {
            return mInterface;
        } else {
            return mBinder;
        }
    }

    // End Add OMEGA support

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OLog.v(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent itself is ignored.
        return START_STICKY;
    }

    public int getIpDispatchNetworkType() {
        return ipDispatch.getIpDispatchNetworkType();
    }

    public void onXmppConnect(boolean newAcct) {
        // The change-password dialog is offered only for a new account outside subscription and
        // simple-login modes, and only when the app is on top; if the app is not on top, nothing
        // is recorded. In every other case, including an existing account, the preference flag is
        // set to true instead.
        if (!MainApp.isSubscriptionModeOn() && !MainApp.isSimpleLoginModeOn() && newAcct) {
            if (MainApp.checkIfAppIsOnTop(mContext)) {
                MainApp.showChangePasswdDialog(mContext);
            }
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("preference_change_password_dialog", true);
            editor.apply();
        }
    }

    // Add Receiving Location
    public void onLocAvailable(AsyncResult r) {
        // Stores a received shared location against the current private call; the payload must be
        // a SharedLocation. The location is dropped when there is no foreground call or that call
        // has no connection. The database work runs on a new thread. It finds the conversation for
        // the connection's address and, when the newest event is a private call event, either adds
        // the location (event id -1 means it has none) or overwrites the stored coordinates.
        SharedLocation location_received = (SharedLocation) r.result;
        DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();
        SharedLocationMessage slm = new SharedLocationMessage(location_received);
        OLog.d(TAG, "Location is received:" + slm.getLatitude() + ":" + slm.getLongitude());
        // Receive location
        if (foregroundCall != null && foregroundCall.getConnection() != null) {
            final String address = foregroundCall.getConnection().getAddress();
            // check whether this address exists in event table and if there is any location entry

            // Create new location object
            final LocationInfo location =
                    new LocationInfo();
            location.setCoordinates(location_received.getLatitude(), location_received.getLongitude());
            Thread t = new Thread() {
                public void run() {
                    Conversation conversation = new ConversationDAO().getConversation(
                            mContext,
                            address);
                    ConversationEventDAO conversationEventDAO =
                            new ConversationEventDAO();
                    // A missing conversation for the address ends the thread without storing
                    // anything.
                    if (conversation != null) {
                        ConversationEvent event = conversationEventDAO.getNewestEvent(
                                mContext,
                                conversation);
                        // Only a Call event of Private subtype gets a location; talkgroup, crowd
                        // and non-call events are left unchanged.
                        if (event.getType() == ConversationEvent.EventType.Call &&
                                (event.getSubtype() == ConversationEvent.EventCallSubtype.Private
                                        .ordinal())) {
                            if (event.getLocationId() == -1) {
                                conversationEventDAO.addLocation(mContext, event, location);
                            } else {
                                LocationInfo locationToUpdate =
                                        event.getLocation(mContext);
                                locationToUpdate.setCoordinates(
                                        location.getLatitude(),
                                        location.getLongitude());
                                //noinspection ResultOfMethodCallIgnored
                                new LocationDAO().updateLocation(
                                        mContext,
                                        locationToUpdate);
                            }
                        }
                    }
                }
            };
            t.start();
        }
        // Done Receive location
    }

    // End Add Receiving Location

    // Add OMEGA support
    private Handler mHandler = new Handler() {

        // Runs on the thread whose looper was current when mHandler was created, that is, the
        // thread that constructed the service. Each dispatch payload arrives as an AsyncResult in
        // msg.obj, and codes without a case are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISPATCH_DISCONNECT:
                    OLog.d(TAG, "handleMessage, DISPATCH_DISCONNECT");
                    // onDispatchDisconnect runs before the state is reset because it compares
                    // mDispatchDetailState with IDLE_OR_DISCONNECTED to decide whether to set
                    // dispatch mode 0 first; resetting earlier would skip that step.
                    onDispatchDisconnect((AsyncResult) msg.obj);
                    // Add OMEGA support
                    mDispatchDetailState =
                            DispatchCall.State.IDLE_OR_DISCONNECTED;
                    // Listeners hear idle only if the previous value sent to them was offhook.
                    notifyCallStateChanged(mDispatchDetailState);
                    // End OMEGA support
                    break;
                // Logs an incoming call into the conversation history and plays tone 6. handled
                // stays true only for a half-duplex private, a group or a crowd connection. A
                // full-duplex private call, any other connection type or a null connection writes
                // nothing and plays no tone.
                case DISPATCH_NEW_INCOMING:
                    OLog.v("OMICRON_INT_KPI",
                            "MAIN_SERVICE_NEW_INCOMING_CALL");

                    AsyncResult ar1 = (AsyncResult) msg.obj;
                    DispatchConnection connection =
                            (DispatchConnection) ar1.result;
                    // mStartTime records when the incoming connection arrived.
                    mStartTime = System.currentTimeMillis();
                    boolean handled = true;
                    CallerInfoAsyncQuery.CallerInfo ci =
                            mNotificationMgr.getCurrentCallerInfo();
                    if (ci == null) {
                        ci = new CallerInfoAsyncQuery.CallerInfo();
                    }

                    // start to save event info into table
                    if (connection != null) {
                        final ConversationEvent event =
                                new ConversationEvent();
                        event.setDirection(
                                ConversationEvent.EventDirection.Incoming
                        );
                        event.setType(ConversationEvent.EventType.Call);
                        String address = connection.getAddress();
                        boolean markAsNew = false;

                        if (connection instanceof PrivateCallConnection) {
                            PrivateCallConnection pcConnection =
                                    (PrivateCallConnection) connection;
                            if (!pcConnection.isFullDuplex()) {
                                event.setSubtype(
                                        ConversationEvent.EventCallSubtype.Private
                                                .ordinal()
                                );
                            } else {
                                handled = false;
                            }
                        } else if (connection instanceof GroupCallConnection) {
                            event.setSubtype(
                                    ConversationEvent.EventCallSubtype.Talkgroup
                                            .ordinal()
                            );
                            NdmSettings settings =
                                    NdmSettings.getInstance(mContext);
                            // Group events are filed under '#' plus the integer NdmSettings
                            // returns for 5, not under the connection address; a value of 12 gives
                            // '#12'.
                            address =
                                    "#" +
                                            settings.getInt(5);
                        } else if (connection instanceof CrowdCallConnection) {
                            event.setSubtype(
                                    ConversationEvent.EventCallSubtype.Crowd
                                            .ordinal()
                            );
                            // Crowd events also record the connection's originator.
                            event.setOriginatorAddress(
                                    ((CrowdCallConnection) connection).getOriginator());
                        } else {
                            handled = false;
                        }

                        if (handled) {
                            // An event is marked new in two cases: it is a private or talkgroup
                            // call with no dispatch call attached, or it has a dispatch call that
                            // reports no user interaction. For example, a crowd connection without
                            // a dispatch call is not marked, and neither is a private call whose
                            // dispatch call reports interaction.
                            if (((event.getSubtype() ==
                                    ConversationEvent.EventCallSubtype.Private
                                            .ordinal() || // For Private and Talkgroup call
                                    event.getSubtype() ==
                                            ConversationEvent.EventCallSubtype.Talkgroup
                                                    .ordinal()) &&
                                    connection.getDispatchCall() == null)
                                    || (connection.getDispatchCall() != null &&
                                    !connection.getDispatchCall()
                                            .hasUserInteracted())) {
                                // If the call was not initiated by current user, mark as new unread event
                                markAsNew = true;
                            }

                            // Copies the values into finals for the thread below. The database
                            // insert and the new-events flag run off the handler thread, so the
                            // tone plays without waiting for the database.
                            final String finalAddress = address;
                            final boolean finalMarkAsNew = markAsNew;
                            // Crowd events go through addCrowdEvent and all others through
                            // addEvent; setHasNewEvents is called only when the event is to be
                            // marked new.
                            Thread t = new Thread() {
                                public void run() {
                                    // Add event info into DB
                                    if (event.getSubtype() ==
                                            ConversationEvent.EventCallSubtype.Crowd
                                                    .ordinal()) {
                                        new ConversationEventDAO().addCrowdEvent(
                                                mContext,
                                                finalAddress,
                                                event);
                                    } else {
                                        new ConversationEventDAO().addEvent(
                                                mContext,
                                                finalAddress,
                                                event);
                                    }
                                    if (finalMarkAsNew) {
                                        new ConversationDAO().setHasNewEvents(
                                                mContext,
                                                finalAddress,
                                                finalMarkAsNew);
                                    }
                                }
                            };
                            t.start();
                        }
                    } else {
                        handled = false;
                    }

                    if (handled) {
                        mMDTAudioSystem.startTone(6);
                    }
                    break;
                case SERVICE_STATE_CHANGED: {

                    AsyncResult ar = (AsyncResult) msg.obj;
                    // A missing AsyncResult is logged and the event is dropped; the voice-note and
                    // location cases use the same guard.
                    if (null == ar) {
                        OLog.e(TAG,
                               "handleMessage, AsyncResult in Message was null!");
                        break;
                    }
                    final DispatchServiceState dss =
                            (DispatchServiceState) ar.result;
                    // IS or OOS text used for the overlay lines below.
                    final int state = dss.getState();
                    String service;
                    if (state == DispatchServiceState.STATE_IN_SERVICE) {
                        service = "IS";
                    } else {
                        service = "OOS";
                    }
                    int tech = dss.getDispatchTechnology();
                    if (MainApp.isSubscriptionModeOn() || MainApp.isSimpleLoginModeOn()) {
                        // In subscription or simple-login mode, this exact state, reason and
                        // technology code triple (1, 1, 5) logs the user out. It removes the
                        // account, sets migration status 6 when migration applies, clears local
                        // data and opens the welcome screen as a new task.
                        if (dss.getState() == 1 &&
                                dss.getOutOfServiceReason() == 1 &&
                                tech == 5) {
                            // remove the account and return to the welcome screen
                            AccountHelper.removeAccount(mContext);
                            if (MainApp.isMigrationConsidered())
                                MainApp.setMigrationStatus(6);

                            AccountHelper.clearLocalUserData(mContext);

                            Intent intent =
                                    new Intent(mContext, WelcomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }

                    // Only NDM and OMICRON events update an overlay line; an OMICRON event that is
                    // in service also retries pending voice notes.
                    if (tech == DispatchManager.DISPATCH_TECHNOLOGY_NDM) {
                        mDebugOverlayOmega =
                                DispatchManager.dispatchTechnologyToString(tech)
                                        + ":" + service + "\n";
                    } else if (tech == DispatchManager.DISPATCH_TECHNOLOGY_OMICRON) {
                        mDebugOverlayOmicron =
                                DispatchManager.dispatchTechnologyToString(tech)
                                        + ":" + service + "\n";
                        if (service == "IS") {
                            VoicenoteUtils voicenoteutil_dss = MainApp.getInstance()
                                    .getVoiceNoteUtils();
                            if (voicenoteutil_dss != null) {
                                voicenoteutil_dss.resendAtNetworkAvailable();
                            }
                        }
                    }
                    updateDebugOverlay();
                    // Decides whether this event drives the service icon, phone listening and
                    // widget. An event is processed when its technology is the active one: OMICRON
                    // when outgoing calls are forced to it, otherwise NDM. It is also processed as
                    // a logout in two cases: an NDM kill or not-authorized while forcing Omicron
                    // on a client not provisioned for it, or an Omicron kill while not forcing.
                    // For example, an NDM in-service event while forcing Omicron is dropped.
                    boolean shouldForceOutgoingOmicronCalls =
                            MainApp.getInstance()
                                    .shouldForceOutgoingOmicronCalls();
                    boolean processDss = false;
                    if (shouldForceOutgoingOmicronCalls &&
                            dss.getDispatchTechnology() == DispatchManager.DISPATCH_TECHNOLOGY_OMICRON) {
                        processDss = true;
                    } else if (!shouldForceOutgoingOmicronCalls &&
                            dss.getDispatchTechnology() == DispatchManager.DISPATCH_TECHNOLOGY_NDM) {
                        processDss = true;
                    } else if (state == DispatchServiceState.STATE_OUT_OF_SERVICE &&
                            (dss.getOutOfServiceReason() == DispatchServiceState.REASON_KILLED_BY_SERVER ||
                                    dss.getOutOfServiceReason() == DispatchServiceState.REASON_NOT_AUTHORIZED) &&
                            dss.getDispatchTechnology() == DispatchManager.DISPATCH_TECHNOLOGY_NDM &&
                            CapabilityManager.getInstance(mContext)
                                    .isSelfForceOmicron() &&
                            !MainApp
                                    .getInstance().isClientOmicronProvisioned()) {
                        OLog.w(TAG, "received NDM KILL/Not Auth " +
                                "when forcing Omicron, but not omicron-provisioned, process and log user out");
                        processDss = true;
                    } else if (state == DispatchServiceState.STATE_OUT_OF_SERVICE &&
                            dss.getOutOfServiceReason() == DispatchServiceState.REASON_KILLED_BY_SERVER &&
                            dss.getDispatchTechnology() == DispatchManager.DISPATCH_TECHNOLOGY_OMICRON) {
                        OLog.w(TAG,
                               "received Omicron KILL, process and log user out");
                        processDss = true;
                    }
                    if (processDss) {
                        // The work runs on a new thread. Phone-state listening is turned on only
                        // while in service and off otherwise, so telephony masks are applied only
                        // while dispatch is usable. The status notification is then updated, and
                        // SwitchWidget is told to refresh through an explicit broadcast.
                        new Thread(new Runnable() {

                            public void run() {
                                if (state == DispatchServiceState.STATE_IN_SERVICE) {
                                    registerPhoneListener
                                                    (PhoneStateListener.LISTEN_CALL_STATE);
                                } else {
                                    registerPhoneListener
                                                    (PhoneStateListener.LISTEN_NONE);
                                }
                                addServiceStateNotification(dss);
                                Intent i = new Intent(
                                        "com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE");
                                i.setClass(mContext, SwitchWidget.class);
                                mContext.sendBroadcast(i);
                            }
                        }).start();
                    }
                    break;
                }

                case VN_STATUS_UPDATE: {

                    // Maps each voice-note status to a media status in the voice-note database.
                    // SENT becomes Sent; POST_FAILED becomes Resend and starts a resend timer;
                    // FAILED becomes Failed and posts a failure notification; DELIVERED becomes
                    // Delivered. Other types, or a null VoicenoteUtils, change nothing.
                    AsyncResult arvn = (AsyncResult) msg.obj;
                    if (null == arvn) {
                        OLog.v(TAG,
                               "handleMessage, AsyncResult in Message was null!");
                        break;
                    }
                    final VoiceNotesStatusData vnStatus =
                            (VoiceNotesStatusData) arvn.result;

                    VoicenoteUtils voicenoteutil_status = MainApp.getInstance()
                            .getVoiceNoteUtils();

                    if (voicenoteutil_status != null) {
                        if (vnStatus.vnStatusType.ordinal() ==
                                VoiceNotesStatusData.VoiceNotesStatusType.STATUS_SENT
                                        .ordinal()) {
                            voicenoteutil_status.updateVoiceNoteDatabase(
                                    VoicenoteUtils.mVNContext,
                                    Media.MediaStatus.Sent,
                                    vnStatus.vnFileName,
                                    vnStatus.vnId);
                        } else if (vnStatus.vnStatusType.ordinal() ==
                                VoiceNotesStatusData.VoiceNotesStatusType.STATUS_POST_FAILED
                                        .ordinal()) // Need to reresend
                        {
                            voicenoteutil_status.updateVoiceNoteDatabase(
                                    VoicenoteUtils.mVNContext,
                                    Media.MediaStatus.Resend,
                                    vnStatus.vnFileName,
                                    vnStatus.vnId);
                            voicenoteutil_status.startVNResendTimer();
                        } else if (vnStatus.vnStatusType.ordinal() ==
                                VoiceNotesStatusData.VoiceNotesStatusType.STATUS_FAILED
                                        .ordinal()) {
                            voicenoteutil_status.updateVoiceNoteDatabase(
                                    VoicenoteUtils.mVNContext,
                                    Media.MediaStatus.Failed,
                                    vnStatus.vnFileName,
                                    vnStatus.vnId);

                            VoicenoteUtils.addNotification(
                                    "com.motorola.ptt.ACTION_FAILED_VOICE_NOTE",
                                    vnStatus.vnTarget,
                                    mContext);
                        } else if (vnStatus.vnStatusType.ordinal() ==
                                VoiceNotesStatusData.VoiceNotesStatusType.STATUS_DELIVERED
                                        .ordinal()) {
                            voicenoteutil_status.updateVoiceNoteDatabase(
                                    VoicenoteUtils.mVNContext,
                                    Media.MediaStatus.Delivered,
                                    vnStatus.vnFileName,
                                    vnStatus.vnId);
                        }
                    }
                    break;
                }

                case VN_AVAILABLE: {

                    // Records a newly available incoming voice note as Received, updates the
                    // sender's voice-note capability and posts an alert notification. With no
                    // VoicenoteUtils, only the log lines remain.
                    AsyncResult arvnav = (AsyncResult) msg.obj;
                    if (null == arvnav) {
                        OLog.e(TAG,
                               "handleMessage, AsyncResult in Message was null!");
                        break;
                    }

                    final VoiceNotesGetResponse vnGetRsp =
                            (VoiceNotesGetResponse) arvnav.result;
                    OLog.v(TAG, "Voice Note Available Received, file=" +
                            vnGetRsp.vnDownloadFileName);

                    VoicenoteUtils voicenoteutil_available = MainApp
                            .getInstance().getVoiceNoteUtils();

                    if (voicenoteutil_available != null) {
                        voicenoteutil_available.addToVoiceNoteDatabase(
                                VoicenoteUtils.mVNContext,
                                vnGetRsp.origUFMI,
                                ConversationEvent.EventDirection.Incoming,
                                vnGetRsp.rcvTime,
                                vnGetRsp.fileLengthByTime,
                                vnGetRsp.vnDownloadFileName,
                                Media.MediaStatus.Received,
                                vnGetRsp.page.cid,
                                false
                                                                         );
                        CapabilityManager.getInstance(mContext)
                                .updateVNCapabilityAtReceiving(
                                        vnGetRsp.origUFMI);
                        VoicenoteUtils.addNotification(
                                "com.motorola.ptt.ACTION_ALERT_VOICE_NOTE",
                                vnGetRsp.origUFMI,
                                mContext);
                        OLog.v(TAG, "receive time is:" + vnGetRsp.rcvTime);
                    }

                    break;
                }
                case DISPATCH_STATE_CHANGED:
                    onDispatchStateChanged((AsyncResult) msg.obj);
                    break;

                case LOC_AVAILABLE: {
                    AsyncResult arloc = (AsyncResult) msg.obj;
                    if (null == arloc) {
                        OLog.e(TAG,
                               "handleMessage, AsyncResult in Message was null!");
                        break;
                    }
                    onLocAvailable(arloc);
                    break;
                }
            }
        }
    };

    /**
     * Stores the new state and notifies OMEGA listeners before acting, then sets the audio mode,
     * tones, LED, notifications and floor control for that state. The foreground call is fetched
     * once, and its technology is used for KPI and statistics. A DispatchCallStateException from a
     * floor or hangup call is logged, and the remaining steps of that case are skipped.
     */
    private void onDispatchStateChanged(AsyncResult r) {
        // r is the state
        DispatchCall.State state = (DispatchCall.State) r.result;
        OLog.v(TAG, "onDispatchStateChanged, state = " + state);
        mDispatchDetailState = state;
        notifyCallStateChanged(mDispatchDetailState);

        DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();
        Dispatch.Technology tech = foregroundCall.getTechnology();
        try {
            switch (state) {
                case IDLE_OR_DISCONNECTED:
                    mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
                    break;
                case TALKING:
                    OLog.v("OMICRON_INT_KPI",
                            "MAIN_SERVICE_TALK_PERMIT");
                    OLog.customerKpi(
                            "TALK_PERMIT",
                            tech);
                    StatisticsLogger.getInstance().update(
                            StatisticsLogger.OP_TALK_PERMIT,
                            null,
                            tech);
                    updateDebugOverlay();
                    // Only on the first TALKING or LISTENING of a call: the notification is redone
                    // with the Opus flag when vocoder 2 is active. The flag is set either way, so
                    // later permits skip the check.
                    if (!mIsServiceIconForVocoderUpdated) {
                        if (isOpusVocoderInUse()) {
                            addNotification(true);
                        }
                        mIsServiceIconForVocoderUpdated = true;
                    }
                    mMDTAudioSystem
                            .startTone(9);
                    mMDTAudioSystem.setDispatchMode(2);

                    // If the key was released before permit arrived, the floor is given back at
                    // once.
                    if (!mIsPttPressed) {
                        foregroundCall.releaseFloor();
                    }
                    mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
                    break;
                case TALK_INHIBIT:
                    OLog.customerKpi(
                            "TALK_INHIBIT",
                            tech);
                    StatisticsLogger.getInstance().update(
                            StatisticsLogger.OP_TALK_INHIBIT,
                            null,
                            tech);
                    mMDTAudioSystem.setDispatchMode(0);
                    // Holding PTT through a talk inhibit asks for the floor again and counts it as
                    // a rekey.
                    if (mIsPttPressed) {
                        foregroundCall.requestFloor();
                        StatisticsLogger.getInstance().update(
                                StatisticsLogger.OP_REKEY,
                                null,
                                tech);
                    }
                    break;
                case CONNECTING:
                    // Sets the call type line from the foreground call's technology ordinal and
                    // posts the in-call notification without the Opus flag.
                    mDebugOverlayCallType =
                            "Call Type:"
                                    + DispatchManager
                                    .dispatchTechnologyToString(
                                            foregroundCall.getTechnology()
                                                    .ordinal()) + "\n";
                    updateDebugOverlay();
                    addNotification(false);
                    DispatchConnection c = foregroundCall.getConnection();
                    if (c == null) {
                        break;
                    }
                    // Call alerts and full-duplex private calls keep their dispatch mode, and
                    // other connections go back to mode 0; a null connection has already left the
                    // case above.
                    if (!(c instanceof CallAlertConnection)) {
                        if (!(c instanceof PrivateCallConnection &&
                                ((PrivateCallConnection) c).isFullDuplex())) {
                            // Reset the dispatch mode for half-duplex calls
                            mMDTAudioSystem.setDispatchMode(0);
                        }
                    }
                    break;
                case LISTENING:
                    OLog.v("OMICRON_INT_KPI",
                            "MAIN_SERVICE_LISTEN_PERMIT");
                    OLog.customerKpi(
                            "LISTEN_PERMIT",
                            tech);
                    StatisticsLogger.getInstance().update(
                            StatisticsLogger.OP_LISTEN_PERMIT,
                            null,
                            tech);
                    updateDebugOverlay();
                    // Listening sets mode 1 and a fast LED blink. Pressing PTT while another party
                    // talks plays the bonk tone until release.
                    mMDTAudioSystem.setDispatchMode(1);
                    mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_FAST_BLINK);
                    if (!mIsServiceIconForVocoderUpdated) {
                        if (isOpusVocoderInUse()) {
                            addNotification(true);
                        }
                        mIsServiceIconForVocoderUpdated = true;
                    }
                    if (mIsPttPressed) {
                        playBonk(true);
                    }
                    break;
                case LISTEN_INHIBIT:
                    OLog.customerKpi(
                            "LISTEN_INHIBIT",
                            tech);
                    StatisticsLogger.getInstance().update(
                            StatisticsLogger.OP_LISTEN_INHIBIT,
                            null,
                            tech);
                    // A listen inhibit sets mode 0, plays tone 3 and stops any bonk. If PTT is
                    // still held, the call is hung up with error 12 when the microphone is
                    // unavailable; otherwise the floor is requested again as a rekey.
                    mMDTAudioSystem.setDispatchMode(0);
                    mMDTAudioSystem.startTone(3);
                    playBonk(false);
                    if (mIsPttPressed) {
                        if (!MDTAudioSystem.getInstance().isMicAvailable()) {
                            PttErrorMsg
                                    .showErrorMsgFromApp(mContext,
                                                         12);
                            foregroundCall.hangup();
                        } else {
                            foregroundCall.requestFloor();
                            StatisticsLogger.getInstance().update(
                                    StatisticsLogger.OP_REKEY,
                                    null,
                                    tech);
                        }
                    }
                    break;
                // Ringing in either direction stops the bonk; remote ringing uses mode 5 and local
                // ringing uses mode 6.
                case REMOTE_RINGING:
                    playBonk(false);
                    mMDTAudioSystem
                            .setDispatchMode(5);
                    break;
                case RINGING:
                    playBonk(false);
                    mMDTAudioSystem
                            .setDispatchMode(6);
                    break;
                // Full duplex uses mode 4, posts the in-call notification with a fresh vocoder
                // check and requests wake state 1.
                case FULL_DUPLEX:
                    OLog.customerKpi(
                            "FULL_DUPLEX",
                            tech);
                    mMDTAudioSystem.setDispatchMode(4);
                    addNotification(isOpusVocoderInUse());
                    MainApp.requestWakeState(1);
                    break;
                default:
                    OLog.e(TAG,
                           "onDispatchStateChanged, foreground CallState = UNKNOWN");
                    break;
            }
        } catch (DispatchCallStateException ex) {
            OLog.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Reads the active vocoder id and shows it in the overlay as a side effect; returns true only
     * when the id is 2.
     */
    private boolean isOpusVocoderInUse() {
        int vocoder = mMDTAudioSystem.getActiveVocoder();
        mDebugOverlayVocoderType = "Vocoder Type: " + vocoder + "\n";
        updateDebugOverlay();
        return vocoder ==
               2;
    }

    /**
     * Cleans up after a connection ends; r.result must be the DispatchConnection. The call lines
     * of the overlay are cleared, then the end is logged with the cause name and detail code
     * joined by a colon, for example NORMAL_COMPLETE:0.
     */
    private void onDispatchDisconnect(AsyncResult r) {

        DispatchConnection c = (DispatchConnection) r.result;
        // clear the call info from the debug overlay

        mDebugOverlayCallType = "";
        mDebugOverlayVocoderType = "";
        mDebugOverlayCallChannel = "";
        updateDebugOverlay();
        // disconnect cause & detailed cause code
        OLog.customerKpi("PTT_CALL_ENDED",
                         c.getTechnology());
        DispatchConnection.DisconnectCause cause = DispatchConnection.DisconnectCause.NORMAL_COMPLETE;
        final DispatchConnection.DisconnectCause cause1 = c.getDisconnectCause();
        final int detailCause = c.getDetailedDisconnectCause();
        StatisticsLogger.getInstance()
                .update(StatisticsLogger.OP_CALL_END,
                        cause1.name() + ":" + Integer.toString(detailCause),
                        c.getTechnology());
        // Only for an outgoing call alert: voice services are unmasked for the phone-app source. A
        // normal completion plays tone 0 and shows a centred toast with the cached caller name, or
        // the address when there is none. PttErrorMsg then handles the cause.
        if (c instanceof CallAlertConnection && !c.isIncoming()) {
            // unmask the call type for outgoing call alert
            ipDispatch.maskServices(ServiceMask.ALL_VOICE_SERVICES, false, ServiceMask.SOURCE_PHONE_APP);
            if (c.getDisconnectCause() == DispatchConnection.DisconnectCause.NORMAL_COMPLETE) {
                mMDTAudioSystem.startTone(0);
                String displayName = c.getAddress();
                CallerInfoAsyncQuery.CallerInfo ci =
                        mNotificationMgr.getCurrentCallerInfo();
                if (ci != null && !TextUtils.isEmpty(ci.name)) {
                    displayName = ci.name;
                }
                Toast toast = Toast
                        .makeText(getApplicationContext(),
                                  getText(R.string.alert_successful_toast) +
                                          displayName, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            PttErrorMsg.showErrorMsgForCA(this, cause1, detailCause,
                                          c.isIncoming());
        }
        // Runs for every connection type, so the in-call and call-alert icons are cleared and the
        // service icon is restored from the current service state.
        removeNotifications();
        // Non-alert calls turn the LED off. Mode 0 is set first only if the state is not yet idle,
        // and mode 3 is set in both cases.
        if (!(c instanceof CallAlertConnection)) {
            mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
            if (mDispatchDetailState != DispatchCall.State.IDLE_OR_DISCONNECTED) {
                mMDTAudioSystem.setDispatchMode(0);
            }
            mMDTAudioSystem.setDispatchMode(3);
        }
        // Lets the next call check the vocoder again.
        mIsServiceIconForVocoderUpdated = false;
    }

    // OMEGA support
    private boolean bonkPlaying = false;

    /**
     * bonkPlaying records that tone 26 was started here. A stop request calls stopTone only when
     * this method started the tone, so repeated stops do nothing.
     */
    public void playBonk(boolean needToPlay) {
        OLog.v(TAG, "playBonk, needToPlay = " + needToPlay);
        if (needToPlay) {
            bonkPlaying = true;
            mMDTAudioSystem.startTone(26);
        } else {
            if (bonkPlaying) {
                mMDTAudioSystem.stopTone();
                bonkPlaying = false;
            }
        }
    }

    /**
     * Passes SERVICE_STAT_CLEAR to the service status, then builds the in-call notification for a
     * live foreground connection. With no connection, or one that is not alive, nothing else is
     * posted.
     */
    private void addNotification(boolean isOpusVocoderUsed) {
        // add service icon if it is not there
        mNotificationMgr.notifyServiceStatus(NotificationBoss.SERVICE_STAT_CLEAR);
        // Send notification for incall
        DispatchCall call = ipDispatch.getForegroundDispatchCall();
        DispatchConnection c = call.getConnection();
        if (c != null && c.isAlive()) {
            OLog.v(TAG, "addNotification, connection is alive");
            // Call alerts get no in-call screen: outgoing ones report send status 6 with the
            // address, and the in-call notification is cleared with null.
            if (c instanceof CallAlertConnection) {
                // just show call alert
                if (!c.isIncoming()) { // don't need to send out status for
                                      // incoming call case
                    OLog.v(TAG,
                           "addNotification, sending call alert notification");
                    mNotificationMgr
                            .notifySendCallAlertStatus(
                                    6,
                                    c.getAddress());
                }
                mNotificationMgr.notifyIncallStatus(null);
            } else {
                // Other calls open PrivateCallActivity with a fixed numeric flag set and request
                // wake state 2. Every call gets isgroup. Non-group calls also get
                // isOpusVocoderUsed and isfullduplex, and crowd connections also get is_crowd.
                // address is the connection address or, for groups, '#' followed by the
                // NdmSettings value for 5, as in the incoming-call handler.
                Intent intent = new Intent(this, PrivateCallActivity.class);
                intent.setFlags(277151744);
                MainApp.requestWakeState(2);
                String number = c.getAddress();
                if (c instanceof GroupCallConnection) {

                    intent.putExtra("isgroup",
                                    true);
                    NdmSettings settings =
                            NdmSettings.getInstance(this);
                    number =
                            "#" +
                                    settings.getInt(5);
                } else {
                    intent.putExtra("isgroup",
                                    false);
                    intent.putExtra("isOpusVocoderUsed",
                                    isOpusVocoderUsed);
                    if (c instanceof PrivateCallConnection &&
                            ((PrivateCallConnection) c).isFullDuplex()) {
                        intent.putExtra(
                                "isfullduplex",
                                true);
                    } else {
                        intent.putExtra(
                                "isfullduplex",
                                false);
                        if (c instanceof CrowdCallConnection) {
                            intent.putExtra(
                                    "is_crowd", true);
                        }
                    }
                }
                intent.putExtra("address",
                                number);

                mNotificationMgr.notifyIncallStatus(intent);
            }
        }
    }

    /**
     * Maps the service state to the status icon: in service shows online, while power off and
     * background-limited show offline. Out of service depends on the reason, as handled below.
     * Every branch except out-of-service sets mNeedRemoveServiceIcon to false, and unknown states
     * change nothing.
     */
    private void addServiceStateNotification(DispatchServiceState dss) {
        OLog.v(TAG, "addServiceStateNotification state = " + dss.getState() +
                " reason = " + dss.getOutOfServiceReason());
        switch (dss.getState()) {
            case DispatchServiceState.STATE_IN_SERVICE:
                mNotificationMgr.notifyServiceStatus(NotificationBoss.SERVICE_STAT_ONLINE);
                mNeedRemoveServiceIcon = false;
                break;
            case DispatchServiceState.STATE_OUT_OF_SERVICE:
                // A server kill also shows the logged-out dialog and disables the NDM account
                // before the icon is cleared.
                if (dss.getOutOfServiceReason() == DispatchServiceState.REASON_KILLED_BY_SERVER) {
                    MainApp.showLoggedOutDialog(mContext);
                    NdmAccount.setNdmEnabled(false);
                }

                // A kill, a not-authorized reason or an earlier such clear keeps the icon cleared.
                // Not-authorized also shows a dialog if the app is on top; otherwise it saves a
                // wrong-credential login attempt state.
                if (dss.getOutOfServiceReason() == DispatchServiceState.REASON_KILLED_BY_SERVER ||
                        dss.getOutOfServiceReason() == DispatchServiceState.REASON_NOT_AUTHORIZED
                        || mNeedRemoveServiceIcon) {
                    mNotificationMgr
                            .notifyServiceStatus(NotificationBoss.SERVICE_STAT_CLEAR);
                    mNeedRemoveServiceIcon = true;

                    if (dss.getOutOfServiceReason() == DispatchServiceState.REASON_NOT_AUTHORIZED) {
                        ActivityManager activityManager =
                                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

                        if (MainApp.checkIfAppIsOnTop(mContext)) {

                            MainApp.showNotAuthorizedDialog(mContext);

                        } else {
                            MainApp.getInstance().saveLoginAttemptState(
                                    AuthenticatorActivity.LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL);
                        }
                    }
                } else {
                    // Other out-of-service reasons show offline only when an NDM account exists
                    // and is enabled; otherwise the icon is cleared.
                    if (NdmAccount.getCurrentNdmAccount() != null &&
                            NdmAccount.getNdmEnabled()) {
                        mNotificationMgr.notifyServiceStatus(
                                NotificationBoss.SERVICE_STAT_OFFLINE);
                    } else {
                        mNotificationMgr.notifyServiceStatus(NotificationBoss.SERVICE_STAT_CLEAR);
                    }
                }
                break;
            case DispatchServiceState.STATE_POWER_OFF:
                mNotificationMgr.notifyServiceStatus(NotificationBoss.SERVICE_STAT_OFFLINE);
                mNeedRemoveServiceIcon = false;
                break;
            case DispatchServiceState.STATE_OUT_OF_SERVICE_BACKGROUND_LIMITED:
                mNotificationMgr.notifyServiceStatus(NotificationBoss.SERVICE_STAT_OFFLINE);
                mNeedRemoveServiceIcon = false;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the in-call and call-alert notifications. The service icon is rebuilt last from the
     * dispatch object's current service state, because addNotification passes SERVICE_STAT_CLEAR
     * during calls.
     */
    private void removeNotifications() {
        // Remove incall notification
        mNotificationMgr.notifyIncallStatus(null);
        // notifyIncallStatus will remove CA icon by default, so add notice here
        mNotificationMgr
                .notifySendCallAlertStatus(7,
                                           null);
        // add service icon again if necessary
        DispatchServiceState dss = ipDispatch.getDispatchServiceState();
        addServiceStateNotification(dss);
    }

    public static MainService getInstance() {
        return mInstance;
    }

    /**
     * Runs before onCreate. Starting mLastState at idle means the first offhook state reaches
     * listeners.
     */
    public MainService() {
        super();
        mInstance = this;
        mLastState = OmegaEvent.OMEGA_CALL_STATE_IDLE;
    }

    /**
     * Posts to mHandler with the state in arg1 and no object.
     */
    public void notifyNativePttCallState(int state) {
        Message.obtain(mHandler, NOTIFY_NATIVE_DISPATCH_STATE, state, 0, null)
                .sendToTarget();
    }

    /**
     * Any state other than IDLE_OR_DISCONNECTED counts as offhook, for example RINGING or
     * LISTENING.
     */
    public int getOmegaPttCallState() {
        int state =
                mDispatchDetailState != DispatchCall.State.IDLE_OR_DISCONNECTED ?
                        OmegaEvent.OMEGA_CALL_STATE_OFFHOOK :
                        OmegaEvent.OMEGA_CALL_STATE_IDLE;

        return state;
    }

    /**
     * One registered listener: binder identifies it across calls, and events is its bitmask of
     * OmegaEvent flags.
     */
    private static class Record {
        IBinder binder;
        IOmegaListener callback;
        int events;
    }

    /**
     * Registers, updates or removes a listener. EVENT_OMEGA_NONE unregisters by binder. Otherwise
     * the record is found by binder identity, so registering the same remote listener again
     * replaces its event mask instead of adding a second record. With notifyNow and the call-state
     * bit set, the current state is sent at once, and a RemoteException there drops the record.
     */
    public void listen(IOmegaListener callback, int events, boolean notifyNow) {
        OLog.v(TAG, "listen, pkg =  events = 0x" + Integer.toHexString(events));
        Record r = null;

        if (events == OmegaEvent.EVENT_OMEGA_NONE) {
            // unregister
            remove(callback.asBinder());
            return;
        }

        synchronized (mRecords) {
            // register
            IBinder b = callback.asBinder();
            int N = mRecords.size();
            for (int i = 0; i < N; i++) {
                Record existing = mRecords.get(i);
                if (b == existing.binder) {
                    r = existing;
                    break;
                }
            }

            if (r == null) {
                r = new Record();
                r.binder = b;
                r.callback = callback;
                mRecords.add(r);
            }

            r.events = events;

            if (notifyNow && ((events & OmegaEvent.EVENT_OMEGA_CALL_STATE) != 0)) {
                // immediately notify current state
                try {
                    r.callback.onOmegaCallStateChanged(getOmegaPttCallState());
                } catch (RemoteException ex) {
                    remove(r.binder);
                }
            }
        }
    }

    /**
     * Removes the first record whose binder is the same object; an unknown binder is ignored.
     * Callers already holding the list lock may call this, since the lock is reentrant.
     */
    private void remove(IBinder binder) {
        synchronized (mRecords) {
            final int N = mRecords.size();
            for (int i = 0; i < N; i++) {
                if (mRecords.get(i).binder == binder) {
                    mRecords.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Maps the detail state to idle or offhook and sends it to listeners with the call-state bit,
     * but only on a change. For example, TALKING then LISTENING sends one offhook and skips the
     * second. mLastState is updated even when there are no listeners.
     */
    private void notifyCallStateChanged(DispatchCall.State detailstate) {
        int state =
                (detailstate == DispatchCall.State.IDLE_OR_DISCONNECTED) ?
                        OmegaEvent.OMEGA_CALL_STATE_IDLE :
                        OmegaEvent.OMEGA_CALL_STATE_OFFHOOK;
        synchronized (mRecords) {
            final int N = mRecords.size();
            // Walks from the end, so a record removed after a RemoteException does not shift the
            // ones still to be visited.
            for (int i = N - 1; i >= 0; i--) {
                Record r = mRecords.get(i);
                if (((r.events & OmegaEvent.EVENT_OMEGA_CALL_STATE) != 0) &&
                        (state != mLastState)) {
                    try {
                        r.callback.onOmegaCallStateChanged(state);
                    } catch (RemoteException ex) {
                        remove(r.binder);
                    }
                }
            }
        }

        mLastState = state;
    }

    /**
     * Applies the same event mask to the primary listener and, when present, the secondary one;
     * LISTEN_NONE detaches both.
     */
    private void registerPhoneListener(int events) {
        if (mTelephonyMgr != null) {
            mTelephonyMgr.listen(mPrimaryPhoneListener, events);
        }
        if (mSecondaryTelephonyMgr != null) {
            mSecondaryTelephonyMgr.listen(mSecondaryPhoneListener, events);
        }
    }

    /**
     * Handles a PTT key action under mSyncPttKeyPress and returns whether it was handled. Key down
     * marks PTT pressed and vibrates for 10 ms; when dispatch is idle it starts a call chosen from
     * target, otherwise it is a rekey that requests the floor. Key up releases the floor if a call
     * is active, then clears the pressed flag, which stops any bonk. Any other action returns
     * false.
     */
    private boolean processPttKeyEvent(int action, String target, boolean isCrowdCall) {
        synchronized (mSyncPttKeyPress) {
            if (ipDispatch == null || mBinder == null) {
                return false;
            }
            if (action == KeyEvent.ACTION_DOWN) {
                setIsPttPressed(true);
                ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(10);
                if (ipDispatch.getDispatchState() == Dispatch.DispatchState.IDLE) {
                    // Key down with no target while idle is rejected, although the pressed flag is
                    // already set.
                    if (TextUtils.isEmpty(target)) {
                        OLog.w(TAG, "processPttKeyEvent, ignoring because no number provided");
                        return false;
                    }
                    try {
                        // A leading '#' dials a group, for example '#12', and the crowd flag dials
                        // a crowd. Anything else is converted to a dispatch number and dialled as
                        // a half-duplex private call only if it is a valid UFMI; an invalid number
                        // shows a short toast.
                        if (target.startsWith("#")) {
                            OLog.customerKpi("PTT_PRESS_INITIAL_GROUP," + target + ","
                                    + ipDispatch.getIpDispatchNetworkDescription(),
                                    Dispatch.Technology.NDM);
                            StatisticsLogger.getInstance().update(StatisticsLogger.OP_GC_PTT, target, Dispatch.Technology.NDM);
                            return mBinder.dialGroup(target);
                        }
                        if (isCrowdCall) {
                            return mBinder.dialCrowd(target);
                        }
                        String number = DispatchNumberUtils.amendNumberToDispatchNumber(target);
                        if (DispatchNumberUtils.isValidUFMI(number, true)) {
                            return mBinder.dialPrivate(number, false);
                        }
                        OLog.e(TAG, "processPttKeyEvent, cannot start call as target " + number
                                + " is invalid");
                        Toast.makeText(this, R.string.ptt_validation_failed, Toast.LENGTH_SHORT).show();
                        return false;
                    } catch (DispatchCallStateException e) {
                        OLog.e(TAG, "processPttKeyEvent, could not get the dispatch call state", e);
                        return false;
                    }
                }
                // a call is already in progress, so this is a rekey
                Dispatch.Technology tech = ipDispatch.getForegroundDispatchCall().getTechnology();
                // A press during an existing call is logged as a rekey before the floor is
                // requested.
                OLog.customerKpi("PTT_PRESS_REKEY", tech);
                StatisticsLogger.getInstance().update(StatisticsLogger.OP_REKEY, null, tech);
                requestFloor(true);
            } else if (action == KeyEvent.ACTION_UP) {
                // The release is skipped when dispatch is idle; the pressed flag is cleared
                // afterwards either way.
                if (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
                    requestFloor(false);
                }
                setIsPttPressed(false);
            } else {
                OLog.w(TAG, "processPttKeyEvent, ignoring unexpected ptt key action");
                return false;
            }
            return true;
        }
    }

    /**
     * With true, a press while LISTENING plays the bonk tone instead of requesting the floor, and
     * any other call state requests it. With false, the floor is released only when TALKING; other
     * states are logged and ignored. Call state exceptions are logged. state is a boxed Boolean,
     * so null throws on unboxing.
     */
    public void requestFloor(Boolean state) {
        OLog.v(TAG, "requestFloor, state = " + state);
        DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();
        DispatchCall.State callState = foregroundCall.getState();
        try {
            if (state) {
                if (callState == DispatchCall.State.LISTENING) {
                    playBonk(true);
                } else {
                    foregroundCall.requestFloor();
                }
            } else if (callState == DispatchCall.State.TALKING) {
                foregroundCall.releaseFloor();
            } else {
                OLog.i(TAG, "requestFloor, release requested in " + callState
                        + " so ignoring since this is not TALKING");
            }
        } catch (DispatchCallStateException ex) {
            OLog.e(TAG, "requestFloor, could not get the call state", ex);
        }
    }

    /**
     * Releasing PTT always stops any bonk tone started by playBonk.
     */
    private void setIsPttPressed(boolean pressed) {
        OLog.v(TAG, "isPttPressed, pressed = " + pressed);
        mIsPttPressed = pressed;
        if (!mIsPttPressed) {
            playBonk(false);
        }
    }

    /**
     * Telephony listener bound to one mask source. The primary and secondary listeners differ only
     * in that source, and only the primary one updates the audio mode manager.
     */
    class MainServicePhoneStateListener extends PhoneStateListener {
        private int mSource;
        private AudioManager mAudioManager;
        private AudioModeManager mAudioModeManager;

        public MainServicePhoneStateListener(int source) {
            super();
            mSource = source;
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioModeManager = MainApp.getInstance().mAudioModeManager;
        }

        /**
         * Translates phone call states into dispatch masks for this listener's source. Idle
         * unmasks every service. Ringing and offhook stop any voice-note recording and mask
         * ALL_VOICE_AND_OUTGOING_CALL_ALERT on PTT-capable devices, or
         * INCOMING_VOICE_AND_OUTGOING_CALL_ALERT otherwise. Offhook also ends an active dispatch
         * call.
         */
        public void onCallStateChanged(int state, String incomingNumber) {
            OLog.v(TAG, "onCallStateChanged, call State=" + state + ", source=" +
                    ServiceMask.sourceToString(mSource));
            if (mSource == ServiceMask.SOURCE_TELEPHONY_MANAGER) {
                mAudioModeManager.updateUMTSCallState(state);
            }
            boolean isHeadsetPluged = false;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mSource == ServiceMask.SOURCE_TELEPHONY_MANAGER) {
                        isHeadsetPluged =
                                mMDTAudioSystem.isHeadSetPlugged();
                        // Before the primary source clears the audio mode, this waits 200 ms when
                        // the speaker is on, a dispatch call is alive and no headset is plugged;
                        // an interruption is ignored.
                        if (mAudioModeManager.isSpeakerOn() &&
                                mDispatchDetailState.isAlive() && !isHeadsetPluged) {
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                            }
                        }
                        mMDTAudioSystem
                                .clearAudioMode();
                    }
                    ipDispatch
                            .maskServices(ServiceMask.ALL_SERVICES, false, mSource);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // stop voice note if recording
                    VoiceNote.getVoiceNoteInstance().stop();
                    if (DeviceProfile.mPttCapable) {
                        ipDispatch.maskServices(ServiceMask.ALL_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    } else {
                        ipDispatch.maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // stop voice note if recording
                    VoiceNote.getVoiceNoteInstance().stop();
                    // With a dispatch call active, the speakerphone is turned off when both
                    // speaker checks report on, and the call is hung up. Error 10 is shown for
                    // half duplex and error 13 for full duplex. A hangup failure is logged and the
                    // error is still shown.
                    if (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
                        // When UMTS Call, show prompt.
                        DispatchCall foregroundCall =
                                ipDispatch.getForegroundDispatchCall();
                        try {
                            if (mAudioModeManager.isSpeakerOn()) {
                                if (mAudioManager.isSpeakerphoneOn()) {
                                    mAudioManager.setSpeakerphoneOn(false);
                                }
                            }
                            foregroundCall.hangup();
                        } catch (DispatchCallStateException ex) {
                            OLog.e(TAG, ex.getMessage(), ex);
                        }
                        if (!foregroundCall.isFullDuplex()) {
                            PttErrorMsg
                                    .showErrorMsgFromApp(mContext,
                                                         10);
                        } else {
                            PttErrorMsg
                                    .showErrorMsgFromApp(mContext, 13);
                        }
                    }
                    if (DeviceProfile.mPttCapable) {
                        ipDispatch.maskServices(ServiceMask.ALL_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    } else {
                        ipDispatch.maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    }
                    break;
            }
        }
    }

    // End OMEGA support

    /**
     * This class provides binder objects between the service and the UI
     * components.
     */
    public class MainServiceBinder extends Binder {

        /**
         * Returns <B>true</B> if any telephony call state is active.
         * 
         * @return boolean TRUE if a telephony call is active
         */
        public boolean isTelephonyCallActive() {
            // True when the primary telephony manager, or the secondary one if present, reports a
            // non-idle call state.
            boolean isTelephonyCallActive = false;
            if (mTelephonyMgr != null &&
                    mTelephonyMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                isTelephonyCallActive = true;
            } else if (mSecondaryTelephonyMgr != null &&
                    mSecondaryTelephonyMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                isTelephonyCallActive = true;
            }

            return isTelephonyCallActive;
        }

        /**
         * Returns <B>true</B> if the call should be an omicron call.
         *
         * @param address
         *            (the dispatch number payload)
         * @return boolean TRUE if should be and omicron call
         */
        public boolean isOmicronCall(Context context, String address) {
            // Forcing outgoing Omicron calls returns true without further checks. Otherwise true
            // requires Omicron to be allowed on this client, the target to be reported
            // Omicron-capable by CapabilityManager and Omicron to be in service.
            boolean targetOmicronCapable = false;
            MainApp app = MainApp.getInstance();
            if (app.shouldForceOutgoingOmicronCalls()) {
                // self force omicron: we should set the isOmicronCall to true
                targetOmicronCapable = true;
            } else {
                if (app.isOmicronAllowed()) {
                    CapabilityManager cm =
                            CapabilityManager.getInstance(context);
                    targetOmicronCapable =
                            cm.isTargetOmicronCapable(address) &&
                                    isInService(Dispatch.Technology.OMICRON);
                    OLog.d(TAG, "Client is Omicron-allowed, targetOmicronCapable=" +
                            targetOmicronCapable);
                } else {
                    OLog.d(TAG,
                           "Omicron is not allowed from this client");
                }
            }
            return targetOmicronCapable;
        }

        /**
         * Dial private (regular and depth charge call)
         *
         * @param address
         *            The private number to dial
         * @param fullDuplex
         *            (Full duplex or not)
         * @return Boolean true false
         */
        public boolean dialPrivate(String address, boolean fullDuplex) {
            boolean result = false;

            // Prevent the call while data roaming is not allowed.
            if (PttUtils.stopDueToDataRoaming(mContext)) {
                // A data-roaming block returns false before anything is shown or logged.
                return result;
            }

            // Omicron is chosen when the target qualifies, when Omega is not allowed, or for any
            // full-duplex call. For example, a half-duplex call to a non-capable target with Omega
            // allowed goes over NDM.
            boolean isOmicronCall =
                    isOmicronCall(mContext, address) ||
                            !MainApp.isOmegaAllowed() || fullDuplex;
            Dispatch.Technology tech = (isOmicronCall) ?
                    Dispatch.Technology.OMICRON : Dispatch.Technology.NDM;
            // The alternate debug flag overrides that choice and flips the static technology used
            // by the next call.
            if (MainApp.getAlternateOmegaOmicronPcDebug()) {
                OLog.i(TAG,
                       "Alternating between omega/omicron calls for debug");
                if (nextTechForAlternateDebug ==
                        Dispatch.Technology.OMICRON) {
                    tech = Dispatch.Technology.OMICRON;
                    isOmicronCall = true;
                    nextTechForAlternateDebug = Dispatch.Technology.NDM;
                } else {
                    tech = Dispatch.Technology.NDM;
                    isOmicronCall = false;
                    nextTechForAlternateDebug = Dispatch.Technology.OMICRON;
                }
            }
            // An out-of-service technology shows error 5 and returns false. Otherwise the press is
            // logged, as a private PTT press with statistics or as full duplex without them, and
            // the private interface dials. A DispatchCallStateException shows error 5 and returns
            // false.
            if (!isInService(tech)) {
                PttErrorMsg.showErrorMsgFromApp(mContext,
                                                5);
            } else {
                if (!fullDuplex) {
                    OLog.customerKpi(
                            "PTT_PRESS_INITIAL_PRIVATE," +
                                    address
                                    + "," +
                                    ipDispatch.getIpDispatchNetworkDescription(),
                            tech);
                    StatisticsLogger.getInstance().update(
                            StatisticsLogger.OP_PC_PTT,
                            address,
                            tech);
                } else {
                    OLog.customerKpi(
                            "INITIAL_FULL_DUPLEX," +
                                    address
                                    + "," +
                                    ipDispatch.getIpDispatchNetworkDescription(),
                            tech);
                }
                try {
                    result =
                            mPcInterface.dialCall(address, isOmicronCall, fullDuplex);
                } catch (DispatchCallStateException ex) {
                    OLog.e(TAG, "Unable to dial call to address [" + address +
                            "], omicronCall [" + isOmicronCall + "], fullduplex [" +
                            fullDuplex + "] ", ex);
                    PttErrorMsg.showErrorMsgFromApp(mContext,
                                                    5);
                }
            }

            return result;
        }

        /**
         * Dial crowd
         *
         * @param address
         *            The crowd id (subscribe to dial)
         * @return Boolean true false
         */
        public boolean dialCrowd(String address) throws DispatchCallStateException {
            boolean result;

            // Crowd calls go only over Omicron, and out of service shows error 5 and returns
            // false. Exceptions from the crowd interface propagate to the caller.
            if (!isInService(Dispatch.Technology.OMICRON)) {
                PttErrorMsg.showErrorMsgFromApp(mContext,
                                                5);
                result = false;
            } else {
                OLog.customerKpi(
                        "PTT_PRESS_INITIAL_CROWD," +
                                address +
                                "," +
                                ipDispatch.getIpDispatchNetworkDescription(),

                        Dispatch.Technology.OMICRON);
                result = mCcInterface.dialCall(address);
            }

            return result;
        }

        /**
         * Dial group
         *
         * @param address
         *            The group id (subscribe to dial)
         * @return Boolean true false
         */
        public boolean dialGroup(String address) throws DispatchCallStateException {
            boolean result;
            // Group calls go only over NDM, with the same out-of-service handling; exceptions from
            // the group interface propagate.
            if (!isInService(Dispatch.Technology.NDM)) {
                PttErrorMsg.showErrorMsgFromApp(mContext,
                                                5);
                result = false;
            } else {
                result = mTgInterface.dialCall(address);
            }

            return result;
        }

        /**
         * Dial call alert
         *
         * @param address
         *            The number to send an alert call to
         * @return Boolean true false
         */
        public boolean dialCallAlert(String address) {
            boolean result = false;

            // Uses the same Omicron choice as dialPrivate, without the full-duplex case and the
            // debug alternation. Out of service or a dial exception shows error 5 and returns
            // false.
            boolean isOmicronCall =
                    isOmicronCall(mContext, address) ||
                            !MainApp.isOmegaAllowed();
            Dispatch.Technology tech = (isOmicronCall) ?
                    Dispatch.Technology.OMICRON : Dispatch.Technology.NDM;
            if (!isInService(tech)) {
                PttErrorMsg.showErrorMsgFromApp(mContext,
                                                5);
            } else {
                OLog.customerKpi(
                        "INITIAL_CALL_ALERT," +
                                address +
                                "," +
                                ipDispatch.getIpDispatchNetworkDescription(),
                        tech);

                try {
                    result =
                            mAlertInterface.dialCall(address, isOmicronCall);
                } catch (DispatchCallStateException e) {
                    OLog.e(TAG, "Unable to call alert to address: [" + address
                            + "], isOmicronCall [" + isOmicronCall + "]");
                    PttErrorMsg.showErrorMsgFromApp(mContext,
                                                    5);
                }
            }

            return result;
        }

        /**
         * Returns <B>true</B> if the technology is in service.
         * <P>
         * Used for tasks such as call alert validation.
         *
         * @param tech
         *            Technology
         * @return Boolean True false
         */
        public boolean isInService(Dispatch.Technology tech) {
            // False when ipDispatch is null; otherwise the technology's service state is compared
            // with 0.
            boolean result =
                    ipDispatch != null &&
                            ipDispatch.getDispatchServiceState(tech).getState()
                                    == 0;

            return result;
        }

        public void hangup() {
            DispatchCall foregroundCall =
                    ipDispatch.getForegroundDispatchCall();
            // A hangup failure is logged and not rethrown.
            try {
                foregroundCall.hangup();
            } catch (DispatchCallStateException ex) {
                OLog.e(TAG, "Could not hangup the foreground call", ex);
            }
        }

        public void notifyIncallStatus(Intent intent) {
            if (mNotificationMgr != null) {
                mNotificationMgr.notifyIncallStatus(intent);
            }
        }

        public boolean getIsPttPressed() {
            return mIsPttPressed;
        }

        public DispatchCall.State getDispatchDetailState() {
            return mDispatchDetailState;
        }

        public int getCurrentCallType() {
            // ORs the current-connection values of the group, private, crowd and alert interfaces;
            // the missed-call interface is not included. The result is 0 only when all four values
            // are 0.
            int ret = mTgInterface.getCurrentConnection() |
                    mPcInterface.getCurrentConnection() |
                    mCcInterface.getCurrentConnection() |
                    mAlertInterface.getCurrentConnection();
            return ret;
        }

        public void joinGroup(String address) {
            int dialGroupId;
            try {
                // The first character is dropped before parsing, so '#12' joins group 12 while
                // '#ab' shows error 1; address must be non-empty.
                dialGroupId = Integer.parseInt(address.substring(1));
                mTgInterface.joinGroup(dialGroupId);
            } catch (NumberFormatException nfe) {
                PttErrorMsg.showErrorMsgFromApp(mContext,
                                                1);
            }
        }

        public int getCurrentJoinedTgId() {
            // 0 when the group interface has not been created.
            return mTgInterface != null ? mTgInterface.getCurrentTgId() : 0;
        }

        public void updateServiceStateNotification(int status) {
            if (mNotificationMgr != null) {
                mNotificationMgr.notifyServiceStatus(status);
            }
        }

        /**
         * Joins a group; when silent, no error message is shown.
         *
         * @param address
         *            Group id
         */
        public void joinGroup(String address, boolean silent) {
            int dialGroupId;
            try {
                dialGroupId = Integer.parseInt(address.substring(1));
                // Silent mode uses silentJoinGroup and also suppresses the parse error message.
                if (!silent) {
                    mTgInterface.joinGroup(dialGroupId);
                } else {
                    mTgInterface.silentJoinGroup(dialGroupId);
                }
            } catch (NumberFormatException e) {
                if (!silent) {
                    PttErrorMsg.showErrorMsgFromApp(mContext,
                                                    1);
                }
            }
        }

        /**
         * Processes the key event at the lowest activity level. Activities that
         * utilize the main Service architecture must forward the PTT event to
         * the application helper for correct processing.
         *
         * @param action
         *            One of KeyEvent.ACTION_UP, or KeyEvent.ACTION_DOWN.
         * @param dialnumber
         *            The number passed from the current activity.
         * @return boolean Whether or not the event was handled (TRUE), or not
         *         handled (FALSE)
         */
        public boolean processPttKeyEvent(int action, String dialnumber) {
            // Defaults to a non-crowd call.
            return processPttKeyEvent(action, dialnumber, false);
        }

        public boolean processPttKeyEvent(int action, String dialnumber,
                                          boolean isCrowdCall) {
            // Delegates to the service method, which serializes key handling on mSyncPttKeyPress.
            return MainService.this.processPttKeyEvent(action, dialnumber,
                                                       isCrowdCall);
        }

        public MissedEventRecord getMissedRecorder() {
            // Returns null, after logging an error, when the missed-call interface is absent.
            MissedEventRecord hostRecorder = null;
            if (mMissedCallInterface != null) {
                hostRecorder = mMissedCallInterface.getMissedEventRecord();
            } else {
                OLog.e(TAG,
                       "getMissedRecorder, the missed call interface is null");
            }
            return hostRecorder;
        }

        public MDTAudioSystem getMDTAudioSystem() {
            return mMDTAudioSystem;
        }

        public CallerInfoAsyncQuery.CallerInfo getCurrentCallerInfo() {
            return mNotificationMgr.getCurrentCallerInfo();
        }

        public void setCurrentCallerInfoCache(
                CallerInfoAsyncQuery.CallerInfo callerInfo) {
            mNotificationMgr.setCurrentCallerInfo(callerInfo);
        }

        public void setMainServiceToFg(int id, Notification notification) {
            // Goes through the reflection helpers, so the same call works with startForeground or
            // with the older setForeground.
            startForegroundCompat(id, notification);
        }

        public void setMainServiceToBg(int id) {
            stopForegroundCompat(id);
        }

        public void updatePttLedStatus(int status) {
            if (mNotificationMgr != null) {
                mNotificationMgr.updatePttLedStatus(status);
            }
        }
    }

    /**
     * Static helper: true only when an active network exists and reports that it is connected.
     */
    public static boolean hasConnection(Context context) {
        NetworkInfo networkInfo =
                NetworkUtils.getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The main binder.
     * 
     * @see MainService#MainServiceBinder
     */
    private final MainServiceBinder mBinder = new MainServiceBinder();

    /**
     * When the task is removed, notification id 2 is cancelled and CallAlertReceiver gets an
     * explicit call-alert-later broadcast.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        OLog.i(TAG, "MainService - onTaskRemoved");

        // Remove notifications
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);

        // notify the call alert receiver
        Intent i = new Intent("com.motorola.ptt.ACTION_CALL_ALERT_LATER");
        i.setClass(mContext, CallAlertReceiver.class);
        mContext.sendBroadcast(i);
    }

    // Add network change to receiver
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Only CONNECTIVITY_ACTION is handled, and a null action is ignored. The CBS overlay line
        // is rebuilt and resendAtNetworkAvailable is called on every connectivity change, whether
        // the network came up or went down.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((action != null) &&
                    action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                CbsNetworkBinder cbsBinder =
                        CbsNetworkBinder.getInstance();
                mDebugOverlayConnectedToCbs =
                        cbsBinder.shouldUseCbsApn() ? "CBS Network: " +
                                CbsNetworkBinder.getInstance().isBoundToCbsNetwork()
                                + "\n" : "";
                updateDebugOverlay();
                VoicenoteUtils voicenoteutil_connectivity =
                        MainApp.getInstance().getVoiceNoteUtils();
                if (voicenoteutil_connectivity != null) {
                    voicenoteutil_connectivity.resendAtNetworkAvailable();
                }
            }
        }
    };

    // foreground methods looked up by reflection, and their argument holders
    private Method mSetForeground;
    /**
     * Reflection handles for the foreground API. mStartForeground and mStopForeground are either
     * both set or both null, and mSetForeground is looked up only when they are null.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused on each call, each sized to its method's parameter list.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    private NotificationManager mNM;

    /**
     * Parameter types passed to getMethod: startForeground(int, Notification),
     * stopForeground(boolean) and setForeground(boolean).
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
            boolean.class };
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class };
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
            boolean.class };

    /**
     * getMethod finds public methods, inherited ones included, so the Service methods are found
     * through this subclass. When both newer methods resolve it returns; otherwise it falls back
     * to setForeground and throws IllegalStateException if that is missing too.
     */
    private void initForFgBgSerivce() {
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            mStartForeground = getClass().getMethod("startForeground",
                                                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                                                   mStopForegroundSignature);
            return;
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
        try {
            mSetForeground = getClass().getMethod("setForeground",
                                                  mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(
                    "OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }

    /**
     * Invokes the method on this service and logs invocation or access failures instead of
     * throwing; other runtime exceptions from invoke still propagate.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            OLog.e(TAG, "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            OLog.e(TAG, "Unable to invoke method", e);
        }
    }

    /**
     * The newer path calls startForeground(id, notification). The fallback marks the service
     * foreground first, then posts the notification itself under the same id.
     */
    void startForegroundCompat(int id, Notification notification) {
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
        mNM.notify(id, notification);
    }

    /**
     * The newer path calls stopForeground(true), which also removes the notification, so id is
     * unused there. The fallback cancels the notification by id and then clears the foreground
     * flag.
     */
    void stopForegroundCompat(int id) {
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        mNM.cancel(id);
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    // DEBUG_OVERLAY add upcall from connection to display call channel
    public void setDebugOverlayCallChannel(int callChannel) {
        // Channel 1 is shown as RELAY and any other value as P2P. The text is always stored, but a
        // refresh is posted through mHandler only during LISTENING, TALKING or FULL_DUPLEX, so the
        // TextView is updated on the handler's thread. In other states the text appears at the
        // next overlay update.
        mDebugOverlayCallChannel =
                "Channel: "
                        + ((callChannel == 1) ? "RELAY" :
                                "P2P") + "\n";
        if ((mDispatchDetailState == DispatchCall.State.LISTENING) ||
                (mDispatchDetailState == DispatchCall.State.TALKING) ||
                (mDispatchDetailState == DispatchCall.State.FULL_DUPLEX)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainService.this.updateDebugOverlay();
                }
            });
        }

    }

}
