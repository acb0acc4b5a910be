/*
 * Binds to the PTX manager service, registers this app's modules with it, and sends MyInfo,
 * contact, link and location data during PTT calls. getInstance builds the single object lazily.
 * Its init binds the service, starts a background HandlerThread and listens for the iExchange
 * ready broadcast. registerPTX later queues module registration onto that thread. The call hooks
 * PcInit, PcPermitXmt and PcEnd drive per-call state: a once-per-call MyInfo flag, a pending push
 * set by pushToSend, and delayed messages that stop location listening. It also arbitrates two
 * wake locks and a counted keyguard disable, and keeps static attachment counters that build a
 * notification summary.
 */
package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.widget.Toast;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MyInfoManager;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.ptx.IPTXService;
import com.motorola.ptt.ptx.PTXConstant;
import com.motorola.ptt.ptx.PTXReqData;
import com.motorola.ptt.ptx.PTXRspData;
import com.motorola.ptt.ptx.ixc.iExCMain;
import com.motorola.ptt.ptx.mgr.PTXManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class PTXApp {
    private static final String TAG = "PTXApp";

    private static final boolean DBG = true;

    /**
     * The single instance. init sets it before binding starts and close clears it, so getInstance
     * builds a fresh one after close.
     */
    private static PTXApp sPTXApp  = null;
    /**
     * Static context stored by init; each new instance overwrites it.
     */
    public static Context mContext = null;

    private static final byte APP_VERSION = 0x01;

    private static final byte REGISTER_APP = 0x01;
    private static final byte ADVERTISE_CONTENT = 0x01;

    public static boolean sPtxReady = false; // Flag when PTX ready to send

    protected static void logd(final String s) {
        OLog.d(TAG, s == null ? "null" : s);
    }

    private PTXApp(Context context) {
        init(context);
    }

    /**
     * Message codes for myHandler, which runs on the PTXApp thread.
     */
    final private int MSG_REGISTER_PTX    = 100;
    final private int MSG_REGISTER_AP_IEX = 101;
    final private int MSG_APP_QUIT = 102;
    final private int MSG_REMOVE_LOCATION_LISTENER = 110;

    /**
     * The full lock keeps the screen on and the partial lock keeps only the CPU running;
     * requestWakeState leaves at most one of them held.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mPartialWakeLock;

    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mKeyguardLock;

    public enum WakeState {
        SLEEP, PARTIAL, FULL
    };

    /**
     * Records the last requested state, which requestWakeState compares against to skip repeat
     * requests.
     */
    private WakeState mWakeState = WakeState.SLEEP;

    private myHandler mHandler;

    public boolean mPushForPTX = false;

    public final WakeState getWakeState() {
        return mWakeState;
    }

    /**
     * Acquires the new lock before releasing the other, so there is no gap in which neither keeps
     * the device awake. Returning early on an unchanged state keeps each lock acquired at most
     * once, which matters because Android wake locks are reference counted by default. Example:
     * SLEEP to FULL acquires the full lock; FULL to PARTIAL then acquires the partial lock and
     * releases the full one.
     */
    public void requestWakeState(WakeState ws) {
        if (mWakeState != ws) {
            switch (ws) {
                case PARTIAL:
                    mPartialWakeLock.acquire();
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                    break;
                case FULL:
                    mWakeLock.acquire();
                    if (mPartialWakeLock.isHeld()) {
                        mPartialWakeLock.release();
                    }
                    break;
                case SLEEP:
                default:
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                    if (mPartialWakeLock.isHeld()) {
                        mPartialWakeLock.release();
                    }
                    break;
            }
            mWakeState = ws;
        }
    }

    public LocationTracker mLocationTracker = null;

    /**
     * Bound to the HandlerThread created in init, so registration and listener teardown run off
     * the caller's thread.
     */
    private final class myHandler extends Handler {

        public myHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case MSG_REGISTER_PTX:

                // mPTXService is filled in asynchronously by onServiceConnected; while it is still
                // null this message only logs.
                if (mPTXService == null) {
                    OLog.e(TAG, "null PTX connection");
                } else {
                    if (DBG) OLog.d(TAG, "Register PTX Apps to Ap iExchange engine");
                    // Registrations with request types 3, 4 and 15, each sent on its own thread
                    // by registerApp().
                    registerApp(PTXConstant.PTX_REQUEST_MYINFO_REGISTER, REGISTER_APP, ADVERTISE_CONTENT, APP_VERSION, PTXConstant.PTT_TRANSPORT_WIFI);
                    registerApp(PTXConstant.PTX_REQUEST_CONTACT_REGISTER, REGISTER_APP, ADVERTISE_CONTENT, APP_VERSION, PTXConstant.PTT_TRANSPORT_WIFI);
                    registerApp(PTXConstant.PTX_REQUEST_LOCATION_REGISTER, REGISTER_APP, ADVERTISE_CONTENT, APP_VERSION, PTXConstant.PTT_TRANSPORT_WIFI);
                }

                break;
            case MSG_APP_QUIT:
                // Quits the thread's loop once this message is reached; messages queued behind it,
                // such as delayed listener removals not yet due, are discarded.
                getLooper().quit();
                break;

            case MSG_REMOVE_LOCATION_LISTENER:
                // Each PcEnd posts one delayed message and increments the counter, so only the
                // last outstanding message can bring it to zero. Example: two calls end 10 s
                // apart; the first message, at 30 s, leaves the count at 1 and does nothing, and
                // the second, at 40 s, brings it to 0.
                stopListenerQueuedmsg--;
                DispatchCallTracker tracker = DispatchCallTracker.getInstance();
                // Stops unless the dispatch tracker reports being in a dispatch and in a PC at the
                // same time.
                if ( (!tracker.inDispatch() || !tracker.inPc()) && 0 == stopListenerQueuedmsg ) {
                    mLocationTracker.stopGetMyLocation();
                }
                break;

            }
        }
    }

    /**
     * Runs once, from the private constructor. The context and singleton are set first, the
     * handler thread exists before registerPTX can post to it, and the service bind comes last.
     */
    private void init(Context context) {
        mContext = context;

        mKeyguardManager = (KeyguardManager) mContext
                .getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = mKeyguardManager.newKeyguardLock(TAG);

        if (DBG)
            OLog.d(TAG, "initializing PTX application.");

        sPTXApp = this;

        // Start a thread that will handle messages for this app
        final HandlerThread thread = new HandlerThread("PTXApp Thread");
        thread.start();
        // getLooper waits until the new thread has created its looper, so mHandler is always bound
        // to that thread.
        mLooper = thread.getLooper();
        mHandler = new myHandler(mLooper);

        // Register to be noticed by iexchange ready
        final IntentFilter intentFilter = new IntentFilter(
                "com.motorola.ptt.ptx.ACTION_PTX_IEX_READY_IND");
        // Registered without a handler, so onReceive runs on the main thread, and an already
        // present sticky ready broadcast is delivered right away.
        mContext.registerReceiver(mReceiver, intentFilter);

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
        // ON_AFTER_RELEASE keeps it on briefly after release.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "PTXApp");
        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, "PTXApp");

        mLocationTracker = new LocationTracker(mContext);

        // Clear any stale IXC ready sticky broadcast
        final Intent intent = new Intent();
        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_IXC_READY_IND");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        mContext.removeStickyBroadcast(intent);

        // Starts PTXAppService, whose onCreate creates the DispatchCallTracker instance that the
        // call hooks here query.
        context.startService(new Intent(context, PTXAppService.class));

        startPTX();
    }

    private Looper mLooper;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each send path checks
     * it before use.
     */
    IPTXService      mPTXService = null;

    // IPTXService interface, used for PTX framework
    private class myPTXConnection
            implements
            ServiceConnection {

        public void onServiceConnected(ComponentName className,
                IBinder boundService) {
            OLog.d(TAG, "Connection to PTX service setup!");
            // asInterface gives null only for a null binder; otherwise it returns a proxy, or the
            // local object when the service is in the same process.
            mPTXService = IPTXService.Stub
                    .asInterface(boundService);
            if (mPTXService == null) {
                OLog.d(TAG, "service is null");
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (DBG)
                OLog.d(TAG, "Connection to PTX service closed!");
            mPTXService = null;
        }
    }

    private ServiceConnection mPTXConn = new myPTXConnection();

    public IPTXService getPTXServiceInstance() {
        return mPTXService;
    }

        public boolean  PictureFeesNoticeDisplayed = false;
    // Register an app module with the PTX manager
    private void registerApp(int reqType, byte request, byte advertise, byte version, byte transport) {

        // Called from myHandler after it has checked mPTXService. The fingerprint is fetched
        // synchronously on the handler thread, and only the send moves to a new thread. A failed
        // fingerprint call therefore returns before any thread starts, while a failure in the send
        // is only printed.
        final PTXReqData data = new PTXReqData();

        // Receiver that gets the responses for this app
        data.reqAppBroadcastReceiverClsName = PTXReceiver.class.getName();
        data.reqAppBroadcastReceiverPkgName = "com.motorola.ptt";

        data.reqType = reqType;
        data.request = request;
        data.advertiseContent = advertise;
        data.version = version;
        data.transport = transport;

        // Get Pushto's fingerprint from PTX and send register Request
        try {
            data.fingerPrint = mPTXService.ptxmgrGetFingerPrint();

            if (DBG)
                OLog.d(TAG,
                        "register app:" + " reqType:" + reqType
                                + " request:" + request + " advertise:"
                                + advertise + " version:" + version
                                + " fingerprint:" + data.fingerPrint
                                + " package:" + data.reqAppBroadcastReceiverPkgName
                                + " class:" + data.reqAppBroadcastReceiverClsName
                               );

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPTXService.ptxmgrSendReq(data);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }).start();


        } catch (RemoteException e) {
            if (DBG)
                OLog.d(TAG, "fail to send req to ptx manager");
            return;
        }

    }

    /**
     * Binds only when no connection exists yet. The bind completes later through myPTXConn, so
     * mPTXService is still null when this returns.
     */
    private void startPTX() {
        OLog.v(TAG, "Start PTX");

        if (mPTXService == null) {
            if (DBG)
                OLog.d(TAG, "bind to PTX service "
                        + PTXManager.class.getName() + " ....");

            final Intent intent = new Intent(mContext, PTXManager.class);
            intent.setAction("com.motorola.ptt.ptx.IPTXService");
            mContext.bindService(intent, mPTXConn,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Does nothing unless external storage is mounted. An existing directory is left as is, and
     * the mkdirs result is only logged.
     */
    public static void createDownloadDirectoryInSdcard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // Create download directory in sdcard if not presented
            File appDir = new File("/sdcard/download");
            if (!appDir.exists()) {
                boolean ret = appDir.mkdirs();
                if (DBG)
                    OLog.d(TAG, "Directory created.. result = " + ret);
            }
        }
    }

    public void sendDiscover() {
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                  // Acts only on the iExchange ready action. A missing or non-positive port extra
                  // (default 0) leaves the sticky broadcast in place, so it is delivered again on
                  // a later registration.
                  final String action = intent.getAction();
                if (action != null
                        && action.equals("com.motorola.ptt.ptx.ACTION_PTX_IEX_READY_IND")) {

                    final int port = intent.getIntExtra("port", 0);

                    OLog.e(TAG, "got iexchange ready at port " + port);

                    if (port > 0) {
                        // IEX ready, init iExCMain
                        iExCMain.init(mContext, port);
                        // Removing the sticky broadcast after a successful init stops it being
                        // replayed to the next registration, such as one from a new instance after
                        // close.
                        context.removeStickyBroadcast(intent);
                    }
            }
        }
    };

    // PTX ready: queue app registration once
    public void registerPTX() {
        // sPtxReady is static; close() clears it, so a new instance after close() registers
        // again.
        if (!sPtxReady) {
            if (DBG)
                OLog.d(TAG, "PTX Ready");

            // Avoid potential blocking operations in this method
            Message m = android.os.Message.obtain(mHandler, MSG_REGISTER_PTX, null);
            mHandler.sendMessage(m);

            // Set as soon as the message is queued, before the handler thread has run the
            // registration.
            sPtxReady = true;
        }
    }

    /**
     * Creates the instance lazily with the application context from MainApp. After close, a call
     * here builds and initialises a new instance, which binds the service again.
     */
    public static PTXApp getInstance() {

        if (sPTXApp == null) {
            final Context ctx = MainApp.getInstance();

            sPTXApp = new PTXApp(ctx);
        }

        return sPTXApp;
    }

    // Returns the PTT contact name for a number, or the number itself if none is found
    public static String getPTTName(Context context, String number) {
        String name = null;
        OLog.d(TAG, "looking up name for number : " + number);
        // Only the first matching row is read, and an empty name counts as missing. The result is
        // null only when no name is found and number itself is null.
        Cursor cursor = ContactUtils.getPTTByNumber(context.getContentResolver(), number);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(ContactUtils.PTT_NAME_COLUMN);
            }
            cursor.close();
        }
        if (name == null || name.equalsIgnoreCase("")) {
            name = number;
        }
        return name;
    }

    public void handleDefRsp(Intent intent, Activity pActivity) {
        int nResId;
        // The result byte is used directly as an index into the array below: 0 is general failure,
        // 1 is success and 8 is invalid response.
        final PTXRspData data = new PTXRspData(intent);
        byte result = data.getResult();

        int[] mResArray = { R.string.ptx_general_failure,
                R.string.ptx_successfully, R.string.ptx_invalid_data_length,
                R.string.ptx_unable_to_send,
                R.string.ptx_application_not_register,
                R.string.ptx_application_id_mismatch,
                R.string.ptx_receiver_reject_request,
                R.string.ptx_transfer_cancelled, R.string.ptx_invalid_response };

        // Any value outside 0..8, including negative bytes, shows the invalid-response text.
        // Example: result 1 gives ptx_successfully, while 12 or -3 gives ptx_invalid_response.
        if (result < 0 || result > 8)
            result = 8;

        nResId = mResArray[result];

        Toast.makeText(pActivity, pActivity.getString(nResId),
                Toast.LENGTH_SHORT).show();
    }

    // For location sharing in PT app
    private static final int LOCATION_LISTENER_DURATION = 30000;//30sec
    /**
     * Number of MSG_REMOVE_LOCATION_LISTENER messages posted by PcEnd that myHandler has not yet
     * handled.
     */
    private int stopListenerQueuedmsg = 0;

    /**
     * Called on a talk permit. With no push pending, a press sends MyInfo (once per call) and may
     * start automatic location sending. With a push pending, a press sends the stored data only
     * when the current PTT party equals the push target. Otherwise nothing is sent and the push
     * stays pending. A release (pttPressed false) does nothing.
     */
    public void PcPermitXmt(boolean pttPressed) {
        if(!mPushForPTX && pttPressed) {
            //Ready to initiate sending Myinfo immediately if Myinfo is enabled and not sent yet
            sendMyinfo(mContext);

            if(getPTLocationEnabled() && getShareMyLocationEnabled()){
                mLocationTracker.autoSend();
            }
        } else if (pttPressed && mPushTarget.equals(getCurrentPTT())) {
            // this push sends what pushToSend holds for the call's peer
            mPushForPTX = false;
            ptxData(mPushReqType, mPushData);
        }
    }

    private static final int MAX_DISCOVER_ATTEMPTS = 2; // how many times to try to discover PT
    public int mDiscoverAttempts = 0;

    /**
     * Resets the per-call state at call start, so MyInfo can be sent again in the new call.
     */
    public void PcInit() {
        PcCleanup();
        sendDiscover();

        if(getPTLocationEnabled() && getShareMyLocationEnabled()) {
            mLocationTracker.startGetMyLocation();
        }
    }

    public void PcInhibitXmt() {

    }

    /**
     * Shared by PcInit and PcEnd; clearing isMyinfoSent is what lets the next call send MyInfo
     * again.
     */
    private void PcCleanup() {
        mDiscoverAttempts = 0;
        isMyinfoSent = false;
    }

    /**
     * Drops any pending push at call end. Location listening is not stopped at once but after
     * LOCATION_LISTENER_DURATION, through myHandler.
     */
    public void PcEnd() {
        mPushForPTX = false;
        PcCleanup();

        if(getPTLocationEnabled() && getShareMyLocationEnabled()) {
            mHandler.sendEmptyMessageDelayed(MSG_REMOVE_LOCATION_LISTENER, LOCATION_LISTENER_DURATION);
            stopListenerQueuedmsg++;
        }
    }

    // Application should terminate the
    // service to release the resources.
    public void close() {
        // Quitting the loop is only queued, so messages already ahead of it still run. Clearing
        // both statics lets the next getInstance build and bind a new instance, and lets
        // registerPTX register again.
        if (DBG)
            OLog.d(TAG, "PTX application terminated");

        mHandler.sendEmptyMessage(MSG_APP_QUIT);

        //unBind the PTXService
        if(mPTXConn != null){
            mContext.unbindService(mPTXConn);
        }

        requestWakeState(WakeState.SLEEP);
        sPtxReady = false;
        sPTXApp = null;
    }

    public String getCurrentPTT() {
        return DispatchCallTracker.getInstance().getCurrentPTT();
    }

    public String getLastPTT() {
        return DispatchCallTracker.getInstance().getLastPTT();
    }

    /**
     * Static counters of received attachments by kind; they are summed for the notification and
     * cleared together.
     */
    private static int contactNotiCount = 0;
    private static int calendarNotiCount = 0;
    private static int linkNotiCount = 0;

    static void clearAttachmentCount() {
        contactNotiCount = 0;
        calendarNotiCount = 0;
        linkNotiCount = 0;
    }

    static int getAttachmentCount() {
        return contactNotiCount + calendarNotiCount + linkNotiCount;
    }

    static void addContactNotiCount() {
        contactNotiCount++;
    }

    static void addCalendarNotiCount() {
        calendarNotiCount++;
    }

    static void addLinkNotiCount() {
        linkNotiCount++;
    }

    /**
     * Joins the counts with commas in the order contacts, events, links, skips any zero count, and
     * uses the singular string for a count of 1. Example: 2 contacts and 1 link give "2 " plus the
     * many-contacts text, then ", 1 " plus the one-link text. All counts zero give null.
     */
    static String getNotiSummary(Context cxt) {
        String contactNotiText = null;
        String calendarNotiText = null;
        String linkNotiText = null;
        if (contactNotiCount > 0) {
            int notiResId = contactNotiCount == 1 ? R.string.ptx_notify_onecontact
                    : R.string.ptx_notify_manycontacts;
            contactNotiText = contactNotiCount + " " + cxt.getText(notiResId);
        }
        if (calendarNotiCount > 0) {
            int notiResId = calendarNotiCount == 1 ? R.string.ptx_notify_oneevent
                    : R.string.ptx_notify_manyevents;
            calendarNotiText = calendarNotiCount
                    + " "
                    + cxt.getText(notiResId);
        }
        if (linkNotiCount > 0) {
            int notiResId = linkNotiCount == 1 ? R.string.ptx_notify_onelink
                    : R.string.ptx_notify_manylinks;
            linkNotiText = linkNotiCount + " " + cxt.getText(notiResId);
        }

        StringBuilder ret = null;
        if (contactNotiText != null) {
            ret = new StringBuilder();
            ret.append(contactNotiText);
        }
        if (calendarNotiText != null) {
            if (ret == null) {
                ret = new StringBuilder();
                ret.append(calendarNotiText);
            } else {
                ret.append(", ").append(calendarNotiText);
            }
        }
        if (linkNotiText != null) {
            if (ret == null) {
                ret = new StringBuilder();
                ret.append(linkNotiText);
            } else {
                ret.append(", ").append(linkNotiText);
            }
        }
        return (ret != null ? ret.toString() : null);
    }

    public static boolean getShareMyLocationEnabled() {
        return true;
    }

    /**
     * Frames a location as an 8-byte header (four ptoken bytes, then the big-endian length)
     * followed by the encoded location. Example: a 20-byte encoding gives bytes 4..7 = 0,0,0,20
     * and a 28-byte payload. Unlike registerApp, the send runs synchronously on the caller's
     * thread. It returns false on a failed encoding, no connection or a remote error.
     */
    public boolean sendPtxReqForLocate(PTXLocation loc) {

        boolean ret = false;

        final byte[] vLocBytes = PTXLocation.toVLocateByte(loc);
        if (vLocBytes == null)
            return ret;

        final byte[] byteData = new byte[vLocBytes.length + 8];
        byteData[0] = 4; // ptoken 1st byte, 4 is type
        byteData[1] = 1; // ptoken 2nd byte version
        byteData[2] = 2; // ptoken 3rd byte
        byteData[3] = 0; // ptoken 4th byte
        byteData[4] = (byte) (vLocBytes.length >> 24); // data length 1st bytes
        byteData[5] = (byte) (vLocBytes.length >> 16);
        byteData[6] = (byte) (vLocBytes.length >> 8);
        byteData[7] = (byte) vLocBytes.length;
        System.arraycopy(vLocBytes, 0, byteData, 8, vLocBytes.length);

        if (mPTXService != null) {

            final PTXReqData data = new PTXReqData();

            // Receiver that gets the responses for this app
            data.reqAppBroadcastReceiverClsName = PTXReceiver.class.getName();
            data.reqAppBroadcastReceiverPkgName = "com.motorola.ptt";

            data.reqType = PTXConstant.PTX_REQUEST_SEND_LOCATION_DATA;
            data.data = byteData;

            try {
                data.fingerPrint = mPTXService.ptxmgrGetFingerPrint();
                mPTXService.ptxmgrSendReq(data);
                ret = true;
            } catch (RemoteException e) {
                if (DBG)
                    OLog.e(TAG, "fail to send location req to ptx manager");
                return ret;
            }
        } else {
            if (DBG)
                OLog.e(TAG, "Connection to ptx manager is null when we want to do ptloc!");
        }

        return ret;
    }

    // #####################################
    // MyInfo Related Code
    // #####################################

    private boolean isMyinfoSent = false;

    /**
     * query the database to get VMyInfo
     */
    private VMyInfo vmyinfo = null;

    /**
     * Rebuilds vmyinfo from the current MyInfo URI on each call. Any exception leaves it null,
     * which sendMyinfo treats as nothing to send.
     */
    private void loadMyinfo() {

        final String uri = VMyInfo.getActualMyinfoURI(mContext
                .getContentResolver());

        try {
            vmyinfo = new VMyInfo(mContext.getContentResolver(),
                    Uri.parse(uri));
        } catch (Exception e) {
            e.printStackTrace();
            vmyinfo = null;
        }

        return;
    }

    public boolean ptxDataForMyinfo(String value) {
        // The value is Base64-decoded into raw bytes; a null value sends the request with no data.
        return ptxData(PTXConstant.PTX_REQUEST_SEND_MYINFO_DATA, value != null ? Base64.decodeBase64(value.getBytes()) : null);
    }

    /**
     * Hands one data request (8 MyInfo, 9 contact, 12 small data) to the PTX manager; a
     * RemoteException is swallowed and just gives false.
     */
    private boolean ptxData(int reqType, byte[] byteData) {
        boolean ret = false;

        logd("Entering ptxData " + reqType);

        // Send out the data
        if (mPTXService != null) {

            final PTXReqData data = new PTXReqData();

            // Receiver that gets the responses for this app
            data.reqAppBroadcastReceiverClsName = PTXReceiver.class.getName();
            data.reqAppBroadcastReceiverPkgName = "com.motorola.ptt";

            data.reqType = reqType;
            // Unlike the location request, these data requests name the Wi-Fi transport.
            data.transport = PTXConstant.PTT_TRANSPORT_WIFI;
            data.data = byteData;

            try {
                data.fingerPrint = mPTXService.ptxmgrGetFingerPrint();
                mPTXService.ptxmgrSendReq(data);
                ret = true;
            } catch (RemoteException e) {
            }

        }

        return ret;
    }

    // #####################################
    // Push to send: content shared from another app through a PTXEntry
    // #####################################

    private String mPushTarget = null;
    /**
     * Request type and payload chosen by pushToSend; PcPermitXmt reads them only while mPushForPTX
     * is true.
     */
    private int mPushReqType;
    private byte[] mPushData = null;

    /**
     * Holds what a PTXEntry loaded for the target: a contact or MyInfo icard (Base64, as
     * toIcardStr gives it, under the PTX_VCARD or PTX_MYINFO action) or a link. It goes out on
     * the next talk permit in a call with the target, in place of the automatic MyInfo.
     */
    public void pushToSend(String target, String action, String value) {
        if ("motorola.intent.action.PTX_MYINFO".equals(action)
                || "motorola.intent.action.PTX_VCARD".equals(action)) {
            // The action's suffix picks the request type: the MYINFO action goes as MyInfo data,
            // and the VCARD action as contact data.
            mPushReqType = action.endsWith("MYINFO") ? PTXConstant.PTX_REQUEST_SEND_MYINFO_DATA : PTXConstant.PTX_REQUEST_SEND_CONTACT_DATA;
            // value is read with getBytes in both branches, so callers pass a non-null value.
            mPushData = Base64.decodeBase64(value.getBytes());
        } else {
            // A link goes as small data: the ptoken (type 4, version 1, 3 for small data, 0), the
            // length of what follows, the small data app id (6), then the link.
            byte[] link = value.getBytes();
            mPushReqType = PTXConstant.PTX_REQUEST_SEND_SMALL_DATA;
            // ByteBuffer writes ints big-endian by default. Example: a 10-byte link gives a
            // 22-byte buffer whose length field is 14 (4 for the app id plus 10 for the link).
            mPushData = ByteBuffer.allocate(12 + link.length).put(new byte[] {4, 1, 3, 0})
                    .putInt(4 + link.length).putInt(6).put(link).array();
        }
        mPushTarget = target;
        // Makes PcPermitXmt send this data instead of MyInfo; a second call before then replaces
        // the earlier push.
        mPushForPTX = true;
    }

    public static boolean getPTLocationEnabled(){
        return false;
    }

    public static boolean getPTVEnabled(){
        return false;
    }

    public static boolean getPTLinkEnabled() {
        return true;
    }

    public static boolean getPTMeetEnabled() {
        return false;
    }

    /**
     * Sends at most once per call, and only when MyInfoManager has auto-send enabled and
     * isMyinfoSent is still false. The flag is set only when ptxData reports the request handed
     * over, and the send goes through the sPTXApp instance.
     */
    public void sendMyinfo(Context cxt){

        OLog.v(TAG, "begin send myinfo");

        if(MyInfoManager.getInstance().getAutoSendMyInfoEnabled() && !isMyinfoSent) {
            loadMyinfo();
            boolean ret;
            if (vmyinfo != null) {
                // mark isMyinfoSent to true if sending out successfully
                OLog.d(TAG, "do sendMyinfo");
                ret = sPTXApp.ptxDataForMyinfo(vmyinfo.toIcardStr());

                if(ret == true) {
                    OLog.v(TAG, "myinfo is sent successfullly ,set flag to true ");
                    isMyinfoSent = true;
                }
            }
            OLog.v(TAG, "end send myinfo");
        } else{
            OLog.e(TAG, "MyInfo: auto " + MyInfoManager.getInstance().getAutoSendMyInfoEnabled()
                    + " Sent "+ isMyinfoSent);
        }
    }

    /**
     * increase counter when detecting keyguard is active, decrease otherwise
     */
    private int mKeyguardDisableCount;

    /**
     * disable keyguard. when called, it will increase counter in case of there are
     * multiple usages of disableKeyguard()
     */
    public void disableKeyguard() {
        // Only the change from 0 to 1 disables the keyguard, so nested users each need one
        // reenableKeyguard. Example: disable, disable, reenable leaves the count at 1 and the
        // keyguard still disabled.
        logd("disableKeyguard(): " + mKeyguardDisableCount);
        synchronized (mKeyguardLock) {
            if (mKeyguardDisableCount++ == 0) {
                mKeyguardLock.disableKeyguard();
            }
        }
    }

    public void reenableKeyguard() {
        logd("reenableKeyguard(): " + mKeyguardDisableCount);
        // to avoid unbalance call to reenableKeyguard(),
        synchronized (mKeyguardLock) {
            // Only the change from 1 to 0 reenables the keyguard. A call at zero is logged and
            // changes nothing, so extra calls cannot push the count below zero.
            if (mKeyguardDisableCount > 0) {
                if (--mKeyguardDisableCount == 0) {
                    mKeyguardLock.reenableKeyguard();
                }
            } else {
                OLog.e(TAG, "mKeyguardDisableCount is already zero");
            }
        }
    }
    /**
     * Snapshot for a call record: CONNECT_TIME is the current time in epoch milliseconds (a Long),
     * and CONNECT_NUMBER is the last PTT party from DispatchCallTracker.
     */
    public Map getPTTCallInfo()    {
        Map<String, Object> connectMap;
        long date;
        Calendar calendar = Calendar.getInstance();
        date = calendar.getTimeInMillis();

        connectMap = new HashMap<String, Object>();
        connectMap.put("CONNECT_TIME", date);
        connectMap.put("CONNECT_NUMBER",DispatchCallTracker.getInstance().getLastPTT());

        return connectMap;
    }
}
