/*
 * Runs as an Android service that relays PTX and iExchange requests from bound clients to a peer
 * on the loopback address over UDP, then turns the replies into broadcast intents. An IXC-ready
 * broadcast opens the socket, starts the PTXReceiver thread and queues a version query plus two
 * registrations. Client requests are refused until the version reply arrives. PTXSender records
 * each request in mRequestsList and sends it on a new thread, and ReceiverHandler matches replies
 * back to those entries by serial. A partial wake lock is held while requests are pending, and a
 * 120-second timeout fails them all.
 */
package com.motorola.ptt.ptx.mgr;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.ptx.IPTXService;
import com.motorola.ptt.ptx.IexchangeConstant;
import com.motorola.ptt.ptx.IexchangeReqData;
import com.motorola.ptt.ptx.IexchangeService;
import com.motorola.ptt.ptx.PTXConstant;
import com.motorola.ptt.ptx.PTXReqData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Bound clients pick a binder by intent action. Both PTXSender and ReceiverHandler are built
 * inside the broadcast receiver's onReceive, which runs on the main thread, so every queued send
 * and every parsed reply is handled on the main looper. Only the datagram receive loop and the
 * per-packet send threads run elsewhere.
 */
public final class PTXManager extends Service {

    public static final String PTX_SERVICE_ACTION = "com.motorola.ptt.ptx.IPTXService";

    /**
     * Returns the value of the ready broadcast's "port" extra. It stays 0 until that broadcast
     * arrives, and is also 0 when the extra is absent, because getIntExtra falls back to 0.
     */
    public static int getIXCPort() {
        return sIXCPort;
    }

    private static int sIXCPort = 0;

    /**
     * Cap on pending requests: sendReq and sendDiscoverData refuse new work once mRequestsList
     * holds exactly one less than this, 511 entries. The request itself is added later, when
     * PTXSender handles it.
     */
    static final int MAX_PTX_REQUEST_LIST_SIZE = 512;

    // Largest datagram sent or received, in bytes.
    static final int PTX_MAX_COMMAND_BYTES = 8192;

    static final int PTX_MAX_IEXCHANGE_COMMAND_BYTES = 1022;

    /**
     * Result byte put in response intents when a request fails inside this service rather than at
     * the peer: a send error, an exception while parsing a reply, or the wake-lock timeout.
     */
    static final byte PTX_REQUEST_RESULT_INTERNAL_FAILURE = 0x00;
    /**
     * Used only in log text.
     */
    static final String SOCKET_NAME_PTX = "ptxmgr";

    // Timeout for pending requests.
    static final int WAKE_LOCK_TIMEOUT = 120000; // in ms.

    // ***** Events
    static final int EVENT_SEND = 1;
    /**
     * EVENT_SEND, EVENT_IEXCHANGE_SEND and EVENT_WAKE_LOCK_TIMEOUT are posted to PTXSender, while
     * EVENT_RECEIVE and EVENT_RECEIVE_IEXCHANGE are posted to ReceiverHandler.
     */
    static final int EVENT_WAKE_LOCK_TIMEOUT = 2;
    static final int EVENT_RECEIVE = 3;
    static final int EVENT_IEXCHANGE_SEND = 4;
    static final int EVENT_RECEIVE_IEXCHANGE = 5;

    private final boolean mFlagDBG = false; // for local debugging

    /**
     * Handed to clients through ptxmgrGetFingerPrint and stamped on the internal version and
     * small-data requests. As a byte it wraps: after 127 the next value is -128.
     */
    private byte mFingerPrint = 0; // global sequence number, associated with request, and response
    private final Object mFingerPrintMonitor = new Object();

    /**
     * Both are created on each IXC-ready broadcast and are null before it. send, acquireWakeLock
     * and releaseWakeLockIfDone dereference mSender, so they rely on that broadcast having arrived
     * first.
     */
    private PTXSender mSender;
    private PTXReceiver mReceiver;

    /**
     * Bound to PTX_UDP_PORT on 127.0.0.1. It is shared by the receiver thread, which blocks in
     * receive, and by the per-request sender threads. Closing it makes the blocked receive throw,
     * which ends the receiver loop.
     */
    private DatagramSocket mSocket;

    private Thread mReceiverThread;
    /**
     * Not reference counted, so one release undoes any number of acquire calls.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Set when the first version-query reply is parsed. Until then sendReq and sendDiscoverData
     * reject every request.
     */
    private boolean mFlagPtxVersionQueryIsOK = false;
    /**
     * Keeps the three startup requests from being queued again when another ready broadcast
     * arrives.
     */
    private boolean mFlagPtxAvailable = false;

    /**
     * Maps an application id to the serial of the register request sent for it. Register replies
     * identify themselves by application id, not by fingerprint. PTXSender writes each entry, and
     * the reply parser reads and removes it. An id registered twice before its reply keeps only
     * the later serial.
     */
    private Map<Integer, Byte> mPTXRegistrantMap = new HashMap<Integer, Byte>();
    /**
     * Same scheme for the version query, keyed by NMT instead of application id.
     */
    private Map<Integer, Byte> mPTXQueryMap = new HashMap<Integer, Byte>();

    /**
     * One flag per slot, set to 1 only by a successful registration reply: 0 myinfo, 1 contact, 2
     * PTV, 3 calendar, 4 PTV IP vCard, 5 iExchange, 6 small data, 7 location. After onCreate, no
     * code in this class resets a slot to 0.
     */
    private byte[] mRegisterList = new byte[PTXMgrConstant.PTX_APP_NUM];

    /**
     * Replaced by the version string from the version-query reply, and returned to clients by
     * ptxmgrQueryVersion.
     */
    private String mIExchangeClentVersion = "R000000";

    /**
     * Requests still awaiting a reply, in send order. It is guarded by its own monitor wherever it
     * is searched or changed, and the wake lock is kept while it is non-empty.
     */
    private ArrayList<PTXRequest> mRequestsList = new ArrayList<PTXRequest>();

    /**
     * Resolved on the ready broadcast. The receiver loop compares each sender against it and
     * ignores datagrams from any other address.
     */
    private InetAddress mLoopbackAddr;

    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PTXManager");
        // With reference counting off, the repeated acquire in acquireWakeLock (one per request)
        // needs only the single release in releaseWakeLockIfDone or in the timeout handler.
        mWakeLock.setReferenceCounted(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.ptt.ptx.ACTION_PTX_IXC_READY_IND");
        filter.addCategory("android.intent.category.DEFAULT");

        // The overload that takes an export flag exists only from API 33. Registering as not
        // exported means other apps cannot deliver the ready action to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mIntentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mIntentReceiver, filter);
        }

        // All slots start unregistered, which is also the zero value a new byte array already
        // holds.
        for (int i = 0; i < PTXMgrConstant.PTX_APP_NUM; i++) {
            mRegisterList[i] = 0;
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mIntentReceiver);

        // The socket exists only after a ready broadcast. Closing it makes the receiver thread's
        // blocked receive throw, so that thread logs and exits.
        if (mSocket != null) {
            mSocket.close();
        } else {
            OLog.e("PTXManager", "mSocket is null. It's impossible to close it");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Chooses the binder by intent action. The IPTXService name gives the PTX binder, the
        // IexchangeService name gives the iExchange binder, and any other action gets null, which
        // refuses the bind.
        return IPTXService.class.getName().equals(intent.getAction()) ? mBinder
                : IexchangeService.class.getName().equals(intent.getAction()) ? miExchangeBinder
                    : null;
    }

    /**
     * Maps a request type to a short label, used only in log lines. Unknown values give a
     * placeholder instead of throwing. Constants from PTXConstant, PTXMgrConstant and
     * IexchangeConstant share one switch, so their values must stay distinct or the class will not
     * compile.
     */
    static String requestToString(int reqType) {
        String ret;

        switch (reqType) {
            case PTXConstant.PTX_REQUEST_PTV_REGISTER:
                ret = "PTV_REGISTER";
                break;

            case PTXConstant.PTX_REQUEST_PTV_IP_VCARD_REGISTER:
                ret = "PTV_IP_VCARD_REGISTER";
                break;

            case PTXConstant.PTX_REQUEST_MYINFO_REGISTER:
                ret = "MYINFO_REGISTER";
                break;

            case PTXConstant.PTX_REQUEST_CONTACT_REGISTER:
                ret = "CONTACT_REGISTER";
                break;

            case PTXConstant.PTX_REQUEST_CALENDAR_REGISTER:
                ret = "CALENDAR_REGISTER";
                break;

            case PTXConstant.PTX_REQUEST_SEND_PTV_DATA:
                ret = "PTV_DATA";
                break;

            case PTXConstant.PTX_REQUEST_SEND_PTV_IP_VCARD_DATA:
                ret = "PTV_IP_VCARD_DATA";
                break;

            case PTXConstant.PTX_REQUEST_SEND_MYINFO_DATA:
                ret = "MYINFO_DATA";
                break;

            case PTXConstant.PTX_REQUEST_SEND_CONTACT_DATA:
                ret = "CONTACT_DATA";
                break;

            case PTXConstant.PTX_REQUEST_SEND_CALENDAR_DATA:
                ret = "CALENDAR_DATA";
                break;

            case PTXConstant.PTX_REQUEST_SEND_LOCATION_DATA:
                ret = "LOCATION_DATA";
                break;

            case PTXConstant.PTX_REQUEST_LOCATION_REGISTER:
                ret = "LOCATION_REGISTER";
                break;

            case PTXMgrConstant.PTX_REQUEST_VERSION_QUERY:
                ret = "VERSION_QUERY";
                break;

            case PTXMgrConstant.PTX_REQUEST_SEND_PTV_DISCOVER_DATA:
                ret = "PTV_DISCOVER";
                break;

            case PTXMgrConstant.PTX_REQUEST_SEND_MYINFO_DISCOVER_DATA:
                ret = "MYINFO_DISCOVER";
                break;

            case PTXMgrConstant.PTX_REQUEST_SEND_CONTACT_DISCOVER_DATA:
                ret = "CONTACT_DISCOVER";
                break;

            case PTXMgrConstant.PTX_REQUEST_SEND_CALENDAR_DISCOVER_DATA:
                ret = "CALENDAR_DISCOVER";
                break;

            case PTXMgrConstant.PTX_REQUEST_SEND_PTV_IP_VCARD_DISCOVER_DATA:
                ret = "PTV_IP_VCARD_DISCOVER";
                break;

            case PTXMgrConstant.PTX_REQUEST_SMALL_DATA_REGISTER:
                ret = "SMALL_DATA_REGISTER";
                break;

            case PTXMgrConstant.PTX_REQUEST_SEND_SMALL_DATA_DISCOVER_DATA:
                ret = "SMALL_DATA_DISCOVER";
                break;

            case PTXMgrConstant.PTX_REQUEST_SEND_LOCATION_DISCOVER_DATA:
                ret = "LOCATION_DISCOVER";
                break;

            case PTXConstant.PTX_REQUEST_SEND_SMALL_DATA:
                ret = "SMALL_DATA";
                break;

            case PTXConstant.PTX_REQUEST_SEND_PTV_BILLING_DATA:
                ret = "PTV_BILLING_DATA";
                break;

            case PTXMgrConstant.PTX_REQUEST_REGISTER_IEXCHANGE:
                ret = "IEXCHANGE_API_REGISTER";
                break;

            case IexchangeConstant.SEND_PRIVATE_TEXT_MESSAGE:
                ret = "SENT_PRIVATE_TEXT_MESSAGE";
                break;

            case IexchangeConstant.SEND_PRIVATE_DATA_MESSAGE:
                ret = "SENT_PRIVATE_DATA_MESSAGE";
                break;

            case IexchangeConstant.SEND_GROUP_TEXT_MESSAGE:
                ret = "SENT_GROUP_TEXT_MESSAGE";
                break;

            case IexchangeConstant.SEND_GROUP_DATA_MESSAGE:
                ret = "SENT_GROUP_DATA_MESSAGE";
                break;

            default:
                ret = "<unknown request type>";
                break;
        }

        return ret;
    }

    /**
     * Acts only on the IXC-ready action. Each delivery resolves the loopback address, opens a
     * socket, and starts a fresh receiver thread with new handlers.
     */
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("com.motorola.ptt.ptx.ACTION_PTX_IXC_READY_IND")) {
                try {
                    // Resolving a numeric address literal does no name lookup, so this exception
                    // path is not expected.
                    mLoopbackAddr = InetAddress.getByName("127.0.0.1");
                } catch (UnknownHostException e) {
                    // Shouldn't reach here
                }

                try {
                    // Binding to the loopback address limits the socket to traffic from the same
                    // device.
                    mSocket = new DatagramSocket(PTXMgrConstant.PTX_UDP_PORT, mLoopbackAddr);
                } catch (SocketException e) {
                    OLog.e("PTXManager", "PTX can not get UPD socket.");
                    e.printStackTrace();
                    stopSelf();
                }
                // The handlers take the looper of the current thread, which is the main thread
                // here, so queued sends and received packets are processed there.
                mSender = new PTXSender();
                mReceiver = new PTXReceiver();

                // The receive loop blocks in receive, so it needs its own thread.
                mReceiverThread = new Thread(mReceiver, "PTXReceiver");
                mReceiverThread.start();
                sIXCPort = intent.getIntExtra("port", 0);

                // The version query is queued first. sendReq and sendDiscoverData refuse work
                // until its reply sets mFlagPtxVersionQueryIsOK.
                if (mFlagPtxAvailable == false) {
                    mFlagPtxAvailable = true;
                    ptxmgrSendVersionQueryReq();
                    ptxmgrSendiExchangeRegisterReq();
                    ptxmgrSendPTXSmallDataRegisterReq();
                }

                // The ready indication is sticky. Removing it stops it from being redelivered as
                // soon as this receiver is registered again.
                context.removeStickyBroadcast(intent);
            }
        }

    };

    /**
     * The IPTX interface.
     */
    private final IPTXService.Stub mBinder = new IPTXService.Stub() {
        // Reports the initial placeholder until the version-query reply has been parsed.
        @Override
        public String ptxmgrQueryVersion() {
            return mIExchangeClentVersion;
        }

        @Override
        public int ptxmgrSendReq(PTXReqData req) {
            return sendReq(req);
        }

        @Override
        public int ptxmgrSendDiscoverData(PTXReqData req) {
            return sendDiscoverData(req);
        }

        // Clients take fingerprints from the same counter as internal requests. sendReq then
        // refuses any fingerprint that is still pending.
        @Override
        public byte ptxmgrGetFingerPrint() {
            return getFingerPrint();
        }

    };

    private final IexchangeService.Stub miExchangeBinder = new IexchangeService.Stub() {
        @Override
        public int sendiExchangeMessage(IexchangeReqData iexchangeReq) {
            return 0;
        }
    };

    /**
     * Validates a client request in a fixed order, and the first failing check picks the error
     * code: full list, fingerprint already pending, bad data length, type outside 1..15, then
     * version query not yet answered. A request that passes every check is queued for PTXSender.
     * PTX_SEND_REQUEST_OK means queued, not answered.
     */
    private int sendReq(PTXReqData req) {
        int ret;

        synchronized (mRequestsList) {
            if (mRequestsList.size() == MAX_PTX_REQUEST_LIST_SIZE - 1) {
                return PTXConstant.PTX_SEND_REQUEST_ERR_UNKNOWN_REASON;
            }
        }

        // The fingerprint is compared with each pending request's mSerial, so reusing a
        // fingerprint before its reply arrives is refused.
        if (findRequestFromList(req.fingerPrint) != null) {
            ret = PTXConstant.PTX_SEND_REQUEST_ERR_UNKNOWN_REASON;
            OLog.e("PTXManager", "duplicated req fingerprint");
        } else if (req.data != null
                && ((req.data.length < 0)
                || (req.data.length > 65536)
                || ((req.reqType == PTXConstant.PTX_REQUEST_SEND_SMALL_DATA) && (req.data.length > 1000)))) {
            // Reached when data is present and either exceeds 65536 bytes, or the request is small
            // data and exceeds 1000 bytes. Example: 1200 bytes of small data fails here, while a
            // 1200-byte PTV request passes. Null data skips this check.
            ret = PTXConstant.PTX_SEND_REQUEST_ERR_WRONG_REQUEST_LENGTH;

            OLog.e("PTXManager", "wrong req length : " + req.data.length);
        } else if ((req.reqType < 1)
                || (req.reqType > 15)) {
            // Types outside 1..15 are refused; for example, 0 and 16 both end here.
            OLog.d("PTXManager", "unrecognized request type :" + req.reqType);
            ret = PTXConstant.PTX_SEND_REQUEST_ERR_WRONG_REQUEST_TYPE;
        } else if (mFlagPtxVersionQueryIsOK == false) {
            ret = PTXConstant.PTX_SEND_REQUEST_ERR_UNKNOWN_REASON;

            OLog.e("PTXManager", "get req before we have version response back");
        } else {
            send(req);
            ret = PTXConstant.PTX_SEND_REQUEST_OK;
        }

        return ret;
    }

    /**
     * Discover data is sent under a type chosen by which application slot has registered, not by
     * the caller. The first set slot in the order 0, 1, 2, 3, 4, 6, 7 wins, and slot 5 is never
     * consulted. Example: with only slots 1 and 6 set, the request goes out as CONTACT discover.
     * With no slot set, it fails before the version check.
     */
    private int sendDiscoverData(PTXReqData req) {
        int ret;
        int type;

        synchronized (mRequestsList) {
            if (mRequestsList.size() == MAX_PTX_REQUEST_LIST_SIZE - 1) {
                return PTXConstant.PTX_SEND_REQUEST_ERR_UNKNOWN_REASON;
            }
        }

        if (mRegisterList[0] == 1) {
            type = PTXMgrConstant.PTX_REQUEST_SEND_MYINFO_DISCOVER_DATA;
        } else if (mRegisterList[1] == 1) {
            type = PTXMgrConstant.PTX_REQUEST_SEND_CONTACT_DISCOVER_DATA;
        } else if (mRegisterList[2] == 1) {
            type = PTXMgrConstant.PTX_REQUEST_SEND_PTV_DISCOVER_DATA;
        } else if (mRegisterList[3] == 1) {
            type = PTXMgrConstant.PTX_REQUEST_SEND_CALENDAR_DISCOVER_DATA;
        } else if (mRegisterList[4] == 1) {
            type = PTXMgrConstant.PTX_REQUEST_SEND_PTV_IP_VCARD_DISCOVER_DATA;
        } else if (mRegisterList[6] == 1) {
            type = PTXMgrConstant.PTX_REQUEST_SEND_SMALL_DATA_DISCOVER_DATA;
        } else if (mRegisterList[7] == 1) {
            type = PTXMgrConstant.PTX_REQUEST_SEND_LOCATION_DISCOVER_DATA;
        } else {
            return PTXConstant.PTX_SEND_REQUEST_ERR_NO_REGISTER_PTXAPP;
        }

        if (mFlagPtxVersionQueryIsOK == false) {
            ret = PTXConstant.PTX_SEND_REQUEST_ERR_UNKNOWN_REASON;
        } else {
            // Overwrites the caller's reqType in place. PTXSender and processSolicited later
            // dispatch on this value.
            req.reqType = type;
            send(req);
            ret = PTXConstant.PTX_SEND_REQUEST_OK;
        }

        return ret;
    }

    /**
     * Pre-increments, so the first value handed out is 1. After 127 it wraps to -128 and later
     * passes through 0 again.
     */
    private byte getFingerPrint() {
        synchronized (mFingerPrintMonitor) {
            ++mFingerPrint;
        }

        return mFingerPrint;
    }

    /**
     * Ask the ptx manager version.
     */
    private void ptxmgrSendVersionQueryReq() {
        PTXReqData req = new PTXReqData();

        req.fingerPrint = getFingerPrint();
        // Its reply is matched through mPTXQueryMap by NMT, not by fingerprint.
        req.reqType = PTXMgrConstant.PTX_REQUEST_VERSION_QUERY;

        send(req);
    }

    /**
     * Ask to register iExchange API.
     */
    private void ptxmgrSendiExchangeRegisterReq() {
        IexchangeReqData iExReq = new IexchangeReqData();

        // Queued through the iExchange overload of send, with no fingerprint set.
        iExReq.reqType = PTXMgrConstant.PTX_REQUEST_REGISTER_IEXCHANGE;

        send(iExReq);
    }

    /**
     * Ask to register for small data.
     */
    private void ptxmgrSendPTXSmallDataRegisterReq() {
        PTXReqData req = new PTXReqData();

        req.fingerPrint = getFingerPrint();
        // The service registers for small data on its own behalf. The reply sets slot 6 of
        // mRegisterList, but processSolicited sends no response intent for it.
        req.reqType = PTXMgrConstant.PTX_REQUEST_SMALL_DATA_REGISTER;
        req.request = PTXMgrConstant.PTX_REGISTER_REQUEST;
        req.version = PTXMgrConstant.PTX_CONTENT_VERSION;
        req.advertiseContent = PTXMgrConstant.PTX_ADVERTISE_CONTENT_TRUE;

        send(req);
    }

    /**
     * Hold the wake lock and restart the request timeout.
     */
    private void acquireWakeLock() {
        // Every new request restarts the full 120-second window by removing the pending timeout
        // message and posting a fresh one. Example: requests at 0 s and 100 s push the timeout out
        // to 220 s.
        synchronized (mWakeLock) {
            mWakeLock.acquire();

            mSender.removeMessages(EVENT_WAKE_LOCK_TIMEOUT);
            Message msg = mSender.obtainMessage(EVENT_WAKE_LOCK_TIMEOUT);
            mSender.sendMessageDelayed(msg, WAKE_LOCK_TIMEOUT);
        }
    }

    private void releaseWakeLockIfDone() {
        synchronized (mWakeLock) {
            // Keeps the lock while any request still awaits its reply. Only the reply that empties
            // the list releases the lock and cancels the timeout.
            if (mWakeLock.isHeld() && mRequestsList.size() == 0) {
                mSender.removeMessages(EVENT_WAKE_LOCK_TIMEOUT);
                mWakeLock.release();
            }
        }
    }

    /**
     * Send the Request which was from the PTX APP.
     *
     * @param rr the request data
     */
    private void send(PTXReqData rr) {
        // The lock is taken before the message is posted, so the device cannot sleep between
        // queuing the request and sending it.
        Message msg = mSender.obtainMessage(EVENT_SEND, rr);
        acquireWakeLock();
        msg.sendToTarget();
    }

    private void send(IexchangeReqData rr) {
        Message msg = mSender.obtainMessage(EVENT_IEXCHANGE_SEND, rr);
        acquireWakeLock();
        msg.sendToTarget();
    }

    /**
     * Process the Resp and Ind packet from BP.
     *
     * @param byte[] rspBuff, int transport
     */
    private void processBPResponse(byte[] rspBuff, int transport) {
        // The flag comes from the byte at offset 2, the first NMT byte. The receiver masked that
        // byte's top bit only in its own copy, not in this buffer. A set flag marks a reply to one
        // of this service's requests, and a clear flag marks an indication from the peer.
        PTXRawData.setRbit(rspBuff[2]);

        if (PTXRawData.getRbit()) {
            processSolicited(rspBuff, transport);
            // Only replies can empty the pending list, so only they try to release the wake lock.
            releaseWakeLockIfDone();
        } else {
            processUnsolicited(rspBuff, transport);
        }
    }

    /**
     * Process the Resp packet from BP.
     *
     * @param byte[] rspBuff, int transport
     */
    private void processSolicited(byte[] rspBuff, int transport) {
        // Finds the pending request for a reply and reports its outcome. The lookup key depends on
        // buffer length, which the receiver trimmed to the exact size for each NMT. Register
        // replies map app id to serial, version replies map NMT to serial, and every other reply
        // carries the fingerprint itself.
        PTXRequest rr = null;

        byte serial = 0;
        byte ret;

        try {
            int nMT;
            byte bpRet;
            int nmt_type;

            PTXRawRspData rawRspData = new PTXRawRspData(rspBuff);

            // A missing map entry unboxes null and throws NullPointerException, which the catch
            // below logs. With an empty registrant map the serial stays 0.
            if (rspBuff.length == PTXMgrConstant.PTX_REGISTER_RESPONSE_LENGTH) {
                int appId = rawRspData.getAppID();

                if (!mPTXRegistrantMap.isEmpty()) {
                    serial = mPTXRegistrantMap.get(appId);
                    mPTXRegistrantMap.remove(appId);
                }
            } else if (rspBuff.length == PTXMgrConstant.PTX_VERSION_QUERY_RESPONSE_LENGTH) {
                nMT = rawRspData.getNMT();
                serial = mPTXQueryMap.get(nMT);
                mPTXQueryMap.remove(nMT);
            } else {
                serial = rawRspData.getFingerPrint();
            }

            // The request is removed before its outcome is known, so a second reply with the same
            // serial is logged as unexpected.
            rr = findAndRemoveRequestFromList(serial);

            if (rr == null) {
                OLog.e("PTXManager", "Unexpected solicited response! sn: " + serial);
                return;
            }

            // The peer's result byte. setRegisterList compares it with REGISTER_SUCCESS to decide
            // whether a slot is marked.
            bpRet = rawRspData.getResult();

            // Map the request type to the NMT expected in its response.
            switch (rr.mRequest) {
                // Registration results are written into mRegisterList before the response intent
                // goes out, so sendDiscoverData already sees the new slot when the client hears of
                // it.
                case PTXConstant.PTX_REQUEST_PTV_REGISTER:
                case PTXConstant.PTX_REQUEST_PTV_IP_VCARD_REGISTER:
                case PTXConstant.PTX_REQUEST_MYINFO_REGISTER:
                case PTXConstant.PTX_REQUEST_CONTACT_REGISTER:
                case PTXConstant.PTX_REQUEST_CALENDAR_REGISTER:
                case PTXConstant.PTX_REQUEST_LOCATION_REGISTER:
                case PTXMgrConstant.PTX_REQUEST_SMALL_DATA_REGISTER:
                    setRegisterList(rr.mRequest, bpRet);
                    nmt_type = PTXMgrConstant.PTX_NMT_REGISTER;

                    break;

                case PTXConstant.PTX_REQUEST_SEND_PTV_DATA:
                    nmt_type = PTXMgrConstant.PTX_NMT_PTV;

                    break;

                case PTXConstant.PTX_REQUEST_SEND_PTV_IP_VCARD_DATA:
                    nmt_type = PTXMgrConstant.PTX_NMT_PTV_IP_VCARD;

                    break;

                case PTXConstant.PTX_REQUEST_SEND_MYINFO_DATA:
                    nmt_type = PTXMgrConstant.PTX_NMT_MYINFO;

                    break;

                case PTXConstant.PTX_REQUEST_SEND_CONTACT_DATA:
                    nmt_type = PTXMgrConstant.PTX_NMT_CONTACT;

                    break;

                case PTXConstant.PTX_REQUEST_SEND_CALENDAR_DATA:
                    nmt_type = PTXMgrConstant.PTX_NMT_CALENDAR;

                    break;

                case PTXConstant.PTX_REQUEST_SEND_SMALL_DATA:
                    nmt_type = PTXMgrConstant.PTX_NMT_SMALL_DATA;
                    break;

                case PTXConstant.PTX_REQUEST_SEND_PTV_BILLING_DATA:
                    nmt_type = PTXMgrConstant.PTX_NMT_PTV_BILLING_DATA;
                    break;

                case PTXConstant.PTX_REQUEST_SEND_LOCATION_DATA:
                    nmt_type = PTXMgrConstant.PTX_NMT_LOCATION;
                    break;

                case PTXMgrConstant.PTX_REQUEST_VERSION_QUERY:
                    nmt_type = PTXMgrConstant.PTX_NMT_VERSION_QUERY;

                    break;

                case PTXMgrConstant.PTX_REQUEST_SEND_PTV_DISCOVER_DATA:
                case PTXMgrConstant.PTX_REQUEST_SEND_MYINFO_DISCOVER_DATA:
                case PTXMgrConstant.PTX_REQUEST_SEND_CONTACT_DISCOVER_DATA:
                case PTXMgrConstant.PTX_REQUEST_SEND_CALENDAR_DISCOVER_DATA:
                case PTXMgrConstant.PTX_REQUEST_SEND_PTV_IP_VCARD_DISCOVER_DATA:
                case PTXMgrConstant.PTX_REQUEST_SEND_SMALL_DATA_DISCOVER_DATA:
                case PTXMgrConstant.PTX_REQUEST_SEND_LOCATION_DISCOVER_DATA:
                    // Every discover variant is reported to the client under the single public
                    // discover type.
                    rr.mResult.reqType = PTXConstant.PTX_REQUEST_SEND_DISCOVER_DATA;
                    nmt_type = PTXMgrConstant.PTX_NMT_DISCOVER_DATA;

                    break;

                default:
                    // Any other type lands in the catch below, which sends an internal-failure
                    // intent when a result object exists.
                    throw new RuntimeException("PTXManagerUnrecognized solicited response: "
                            + rr.mRequest);
            }

            // processResponse returns -1 when the reply's NMT is not the expected one, and that is
            // reported to the client as 0.
            ret = processResponse(nmt_type, rawRspData);

            if (ret == -1) {
                ret = 0;
            }
        } catch (RuntimeException exc) {
            OLog.e("PTXManager", "Uncaught exception ", exc);

            // Only requests that carry a result object can be answered with an intent.
            if (rr != null) {
                if (rr.mResult != null) {
                    ret = PTX_REQUEST_RESULT_INTERNAL_FAILURE;
                    sendRspIntent(rr, ret);
                    OLog.e("PTXManager", "processSolicited failed: send general error intent.");
                }

                // The request was already taken off the list above, so releasing it is the only
                // cleanup left.
                rr.release();
            }

            return;
        }

        // The version query and small-data registration come from this service itself, so no
        // client is told about them.
        if ((rr.mResult != null)
                && (rr.mRequest != PTXMgrConstant.PTX_REQUEST_VERSION_QUERY)
                && (rr.mRequest != PTXMgrConstant.PTX_REQUEST_SMALL_DATA_REGISTER)) {
            sendRspIntent(rr, ret);
        }

        rr.release();
    }

    /**
     * Returns 1 for a version-query NMT and -1 otherwise. Only the first successful reply sets the
     * ready flag and sends the sticky ready broadcast, and later replies just refresh the version
     * string. new String decodes the bytes with the platform default charset.
     */
    private byte processVersionQueryResponse(PTXRawRspData rawData) {
        byte[] version;
        byte ret = -1;

        if (rawData.getNMT() == PTXMgrConstant.PTX_NMT_VERSION_QUERY) {
            version = rawData.getVersion();
            mIExchangeClentVersion = new String(version); // get the String

            if (mFlagPtxVersionQueryIsOK == false) {
                mFlagPtxVersionQueryIsOK = true;
                broadcastIntent("com.motorola.ptt.ptx.ACTION_PTX_READY_IND");
            }

            ret = 1;
        }

        return ret;
    }

    /**
     * For a data reply, the result byte counts only if the reply's NMT equals the one expected for
     * the request type. A mismatch gives -1, which the caller turns into 0.
     */
    private byte processResponse(int nmt, PTXRawRspData rawData) {
        byte ret = -1;

        if (nmt == PTXMgrConstant.PTX_NMT_VERSION_QUERY) {
            OLog.e("PTXManager", "version query response from ixc");
            ret = processVersionQueryResponse(rawData);
        } else {
            int nMT = rawData.getNMT();

            if (nMT == nmt) {
                ret = rawData.getResult();
            }
        }

        return ret;
    }

    /**
     * Translates the peer's signed result byte for private and group message replies into
     * iExchange codes. Examples: -128 or -127 means in progress, 1 success, 2..4 invalid id, 5 too
     * long, 6..11 generic failure. 0 and unknown values pass through unchanged, as does the raw
     * byte for any other NMT, such as the register reply.
     */
    private byte processiExResponse(int nmt, PTXRawRspData rawData) {
        byte ret = rawData.getResult();

        switch (nmt) {
            case PTXMgrConstant.PTX_NMT_IEX_RPIVATE_RSP:
            case PTXMgrConstant.PTX_NMT_IEX_GROUP_RSP:
                // Map the BP result of an iExchange message response
                switch (ret) {
                    case -128:
                    case -127:
                        ret = IexchangeConstant.RESULT_IN_PROGRESS;
                        break;

                    case 0:
                        ret = 0;
                        break;

                    case 1:
                        ret = IexchangeConstant.RESULT_SUCCESSFUL;
                        break;

                    case 2:
                    case 3:
                    case 4:
                        ret = IexchangeConstant.RESULT_ERROR_INVALID_ID;
                        break;

                    case 5:
                        ret = IexchangeConstant.RESULT_ERROR_MESSAGE_TOO_LONG;
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        ret = IexchangeConstant.RESULT_ERROR_GENERIC_FAILURE;
                        break;

                    default:
                        OLog.d("PTXManager",
                                "processResponse get unknown ret of iExchange. Result = " + ret);
                        break;
                }
                break;

            default:
                break;
        }

        OLog.d("PTXManager", "processiExResponse get ret of iExchange. Result = " + ret);
        return ret;
    }

    /**
     * Handles an indication the peer sent unprompted. Discover-data indications only get a length
     * check. The other known NMTs are mapped to the content type their payload must declare and
     * passed to responseInd. Unknown NMTs are logged and dropped, and a false result from either
     * check is logged as a failure.
     */
    private void processUnsolicited(byte[] indBuff, int transport) {
        OLog.d("PTXManager", "enter processUnsolicited ");
        try {
            int nmt;
            boolean ret;

            PTXRawIndData rawIndData = new PTXRawIndData(indBuff);
            nmt = rawIndData.getNMT();

            if (nmt == PTXMgrConstant.PTX_NMT_IND_DISCOVER_DATA) {
                ret = responseIndDiscover(rawIndData);
            } else {
                int contentType;

                switch (nmt) {
                    case PTXMgrConstant.PTX_NMT_IND_LOCATION:
                        contentType = PTXMgrConstant.PTX_CONTENT_TYPE_LOCATION;
                        break;

                    case PTXMgrConstant.PTX_NMT_IND_MYINFO:
                        contentType = PTXMgrConstant.PTX_CONTENT_TYPE_MYINFO;
                        break;

                    case PTXMgrConstant.PTX_NMT_IND_CONTACT:
                        contentType = PTXMgrConstant.PTX_CONTENT_TYPE_CONTACT;
                        break;

                    case PTXMgrConstant.PTX_NMT_IND_CALENDAR:
                        contentType = PTXMgrConstant.PTX_CONTENT_TYPE_CALENDAR;
                        break;

                    case PTXMgrConstant.PTX_NMT_IND_PTV:
                        contentType = PTXMgrConstant.PTX_CONTENT_TYPE_PTV;
                        break;

                    case PTXMgrConstant.PTX_NMT_IND_SMALL_DATA:
                        contentType = PTXMgrConstant.PTX_CONTENT_TYPE_SMALL_DATA;
                        break;

                    case PTXMgrConstant.PTX_NMT_IND_PTV_IP_VCARD:
                        contentType = PTXMgrConstant.PTX_CONTENT_TYPE_PTV_IP_VCARD;
                        break;

                    default:
                        OLog.e("PTXManager", "Unrecognized unsol response: " + nmt);
                        return;
                }

                ret = responseInd(rawIndData, contentType);
            }

            if (ret) {
                return;
            }
        } catch (RuntimeException exc) {
            OLog.e("PTXManager", "Uncaught exception ", exc);
            return;
        }

        OLog.e("PTXManager", "Failed processing unsol response.");
    }

    private boolean responseIndDiscover(PTXRawIndData rawData) {
        boolean ret = false;
        int dataLen = rawData.getDataLen();
        int indBuffLen = rawData.getIndBuffLen();

        // The payload length field must equal the buffer size minus a 5-byte header. Example: a
        // 25-byte buffer needs a data length of 20. No broadcast is sent either way.
        if (dataLen == indBuffLen - 5) {
            OLog.d("PTXManager", "Discover Data indication is ok.");
            ret = true;
        }

        return ret;
    }

    /**
     * Forwards an app-data indication only when three checks pass: the declared content type
     * matches the NMT's type, the valid flag is 1, and the length field equals buffer size minus
     * PTX_APP_DATA_IND_HEADER_LENGTH. The application id picks the action. An unknown id returns
     * false without broadcasting.
     */
    private boolean responseInd(PTXRawIndData rawData, int type) {
        boolean ret = false;

        int appId = rawData.getAppID();
        byte contentVersion = rawData.getContentVersion();

        int contentType = rawData.getContentType();
        byte dataValid = rawData.getDataValid();

        if ((contentType == type) && (dataValid == 0x01)) {
            int length = rawData.getIndBuffLen() - PTXMgrConstant.PTX_APP_DATA_IND_HEADER_LENGTH;

            if (length == rawData.getDataLen()) {
                byte[] data = rawData.getData();
                Intent intent = new Intent();

                // An explicit component, so the indication reaches only the app's own PTXReceiver
                // class.
                intent.setClass(this, com.motorola.ptt.ptx.app.PTXReceiver.class);

                switch (appId) {
                    case PTXMgrConstant.PTX_APP_ID_LO_MYINFO:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_MYINFO_IND");
                        break;

                    case PTXMgrConstant.PTX_APP_ID_LO_CONTACT:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_CONTACT_IND");
                        break;

                    case PTXMgrConstant.PTX_APP_ID_LO_CALENDAR:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_CALENDAR_IND");
                        break;

                    case PTXMgrConstant.PTX_APP_ID_LO_PTV:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_PTV_IND");
                        break;

                    case PTXMgrConstant.PTX_APP_ID_LO_PTV_IP_VCARD:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_PTV_IP_VCARD_IND");
                        break;

                    case PTXMgrConstant.PTX_APP_ID_LO_SMALL_DATA:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_SMALL_DATA_IND");
                        break;

                    case PTXMgrConstant.PTX_APP_ID_LO_LOCATION:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_LOCATION_IND");
                        break;

                    default:
                        OLog.e("PTXManager", "Invalid Application ID.");

                        return ret;
                }

                intent.addCategory("android.intent.category.DEFAULT");

                // Receivers get the payload, its length and the content version byte.
                intent.putExtra("indDataLen", data.length);
                intent.putExtra("indData", data);
                intent.putExtra("contentVersion", contentVersion);

                sendBroadcast(intent);
                OLog.d("PTXManager", "responseInd, Send  Data indication broadcast.");

                ret = true;
            }
        }

        return ret;
    }

    /**
     * Routes an iExchange-port datagram by the 2-byte NMT at offset 2, read here without masking
     * any bit. Replies go to processiExSolicited and may free the wake lock, while data
     * indications go to processiExUnsolicited.
     */
    private void processBPiExResponse(byte[] rspBuff) {
        byte[] tmpNMT = new byte[2];
        System.arraycopy(rspBuff, 2, tmpNMT, 0, 2);
        int tmpIntNMT = PTXRawData.byte2int(tmpNMT);

        switch (tmpIntNMT) {
            case PTXMgrConstant.PTX_NMT_IEX_REGISTER_RSP:
            case PTXMgrConstant.PTX_NMT_IEX_RPIVATE_RSP:
            case PTXMgrConstant.PTX_NMT_IEX_GROUP_RSP:
                processiExSolicited(rspBuff, tmpIntNMT);
                releaseWakeLockIfDone();
                break;

            case PTXMgrConstant.PTX_NMT_IEX_DATA_IND:
                processiExUnsolicited(rspBuff, tmpIntNMT);
                break;

            default:
                OLog.w("PTXManager", "processBPiExResponse receives unknown iExchange API NMT RSP/IND"
                        + tmpIntNMT);
                break;
        }
    }

    /**
     * Matches an iExchange reply to its pending request. A register reply is keyed by app id
     * through mPTXRegistrantMap, marks slot 5 on success, and is removed at once without an
     * intent. Private and group replies are keyed by fingerprint and stay listed while the peer
     * reports in progress, so one request can yield several response intents.
     */
    private void processiExSolicited(byte[] rspBuff, int rspNMT) {
        PTXRequest rr = null;

        OLog.d("PTXManager", "enter processiExSolicited ");

        byte ret;

        try {
            PTXRawRspData rawRspData = new PTXRawRspData(rspBuff, rspNMT);

            byte serial = rawRspData.getFingerPrint();
            byte bpRet = rawRspData.getResult();

            if (rspNMT == PTXMgrConstant.PTX_NMT_IEX_REGISTER_RSP) {
                int appId = rawRspData.getAppID();
                // A missing map entry throws on unboxing, and the catch below handles it.
                serial = mPTXRegistrantMap.get(appId);
                mPTXRegistrantMap.remove(appId);
                setRegisterList(PTXMgrConstant.PTX_NMT_IEX_REGISTER_RSP, bpRet);
                rr = findAndRemoveRequestFromList(serial);
            } else {
                rr = findRequestFromList(serial);
            }

            if (rr == null) {
                OLog.e("PTXManager", "Unexpected solicited iExchange API response! sn: " + serial);
                return;
            }

            OLog.d("PTXManager", "processiExSolicited before processResponse, ret = " + bpRet);

            ret = processiExResponse(rspNMT, rawRspData);

            if (ret == -1) {
                ret = 0;
            }
        } catch (RuntimeException exc) {
            OLog.e("PTXManager", "Uncaught exception in processiExSolicited", exc);

            if (rr != null) {
                OLog.e("PTXManager", rr.serialString() + "< "
                        + requestToString(rr.mRequest)
                        + " exception, possible invalid PTX iExchange response", exc);

                if (rr.miExResult != null) {
                    ret = PTX_REQUEST_RESULT_INTERNAL_FAILURE;
                    sendRspIntent(rr, ret);
                    OLog.e("PTXManager", "processiExSolicited failed: send general error intent.");
                }

                // Register requests were already removed by findAndRemoveRequestFromList. Others
                // are still listed, so they are removed here.
                if (rspNMT != PTXMgrConstant.PTX_NMT_IEX_REGISTER_RSP) {
                    removeRequestFromList(rr.mSerial);
                }

                rr.release();
            }

            return;
        }

        if ((rr.miExResult != null) && (rspNMT != PTXMgrConstant.PTX_NMT_IEX_REGISTER_RSP)) {
            sendRspIntent(rr, ret);

            // An in-progress result keeps the request pending and restarts the 120-second timeout.
            // The request is not released, so a later reply can still find it.
            if (ret != IexchangeConstant.RESULT_IN_PROGRESS) {
                removeRequestFromList(rr.mSerial);
            } else {
                acquireWakeLock();
                return;
            }
        }

        rr.release();
    }

    private void processiExUnsolicited(byte[] indBuff, int rspNMT) {
        OLog.d("PTXManager", "enter processiExUnsolicited ");

        try {
            PTXRawIndData rawIndData = new PTXRawIndData(indBuff, rspNMT);
            responseiExInd(rawIndData, rspNMT);
        } catch (RuntimeException exc) {
            OLog.e("PTXManager", "Uncaught exception in processiExUnsolicited", exc);
            return;
        }
    }

    /**
     * Broadcasts an iExchange data indication when the valid flag is 0 and the length field equals
     * the buffer size minus a 22-byte header. Example: a 122-byte buffer needs a data length of
     * 100. The intent URI carries the remote port, and only holders of the receive permission
     * named below get the broadcast.
     */
    private void responseiExInd(PTXRawIndData rawData, int type) {
        boolean ret = false;
        rawData.getAppID();
        byte dataValid = rawData.getDataValid();

        if (dataValid == 0) {
            int length = rawData.getIndBuffLen() - 22;

            if (length == rawData.getDataLen()) {
                byte actualDataType = rawData.getActualDataType();
                byte[] actualData = rawData.getActualData();
                int remotePort = rawData.getRemotePort();
                int localPort = rawData.getLocalPort();

                OLog.d("PTXManager", "responseInd, remotePort = " + remotePort + "localPort="
                        + localPort);

                Uri uri = Uri.parse("iexchange://localhost:" + remotePort);

                Intent intent = new Intent("com.motorola.ptt.ptx.ACTION_IEXCHANGE_MESSAGE_RECEIVED", uri);

                intent.addCategory("android.intent.category.DEFAULT");

                intent.putExtra("iExchangeIndDataType", actualDataType);
                intent.putExtra("iExchangeIndDataLength", actualData.length);
                intent.putExtra("iExchangeIndData", actualData);
                intent.putExtra("iExchangeIndDataRemotePort", localPort);

                sendBroadcast(intent, "com.motorola.android.iexchange.permission.RECEIVE_IEXCHANGE");

                OLog.d("PTXManager", "responseInd, Send iExchange Data indication broadcast.");

                ret = true;
            }
        }

        if (!ret) {
            OLog.e("PTXManager", "Failed processing unsol response in responseiExInd.");
        }

        return;
    }

    /**
     * Sticky, so receivers registered after the broadcast still get it.
     */
    private void broadcastIntent(String action) {
        Intent intent = new Intent();

        intent.setAction(action);
        intent.addCategory("android.intent.category.DEFAULT");

        sendStickyBroadcast(intent);
        OLog.d("PTXManager", "Broadcast indication: " + action);
    }

    /**
     * Marks a slot only on REGISTER_SUCCESS, and a failed reply leaves an earlier success in
     * place. The iExchange case is keyed by its reply NMT rather than a request type, so that
     * value must differ from every request type in the switch.
     */
    private void setRegisterList(int req, byte ret) {
        if (ret == PTXMgrConstant.REGISTER_SUCCESS) {
            switch (req) {
                case PTXConstant.PTX_REQUEST_MYINFO_REGISTER:
                    mRegisterList[0] = 0x01;
                    break;

                case PTXConstant.PTX_REQUEST_CONTACT_REGISTER:
                    mRegisterList[1] = 0x01;
                    break;

                case PTXConstant.PTX_REQUEST_PTV_REGISTER:
                    mRegisterList[2] = 0x01;
                    break;

                case PTXConstant.PTX_REQUEST_CALENDAR_REGISTER:
                    mRegisterList[3] = 0x01;
                    break;

                case PTXMgrConstant.PTX_NMT_IEX_REGISTER_RSP:
                    mRegisterList[5] = 0x01;
                    break;

                case PTXConstant.PTX_REQUEST_PTV_IP_VCARD_REGISTER:
                    mRegisterList[4] = 0x01;
                    break;

                case PTXMgrConstant.PTX_REQUEST_SMALL_DATA_REGISTER:
                    mRegisterList[6] = 0x01;
                    break;
                case PTXConstant.PTX_REQUEST_LOCATION_REGISTER:
                    mRegisterList[7] = 0x01;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * iExchange requests, flagged by miExResultFlag, get a broadcast addressed by a local-port URI
     * and limited to holders of the receive permission. Other requests go to the app's
     * PTXReceiver, unless the request named both its own package and class, which then replace the
     * target. If either name is null, the default target stays.
     */
    private void sendRspIntent(PTXRequest rr, byte ret) {
        if (rr.miExResultFlag == true) {
            OLog.d("PTXManager", "responseRsp, remotePort = " + rr.miExResult.remotePort
                    + "localPort=" + rr.miExResult.localPort);

            Uri uri = Uri.parse("iexchange://localhost:" + rr.miExResult.localPort);
            Intent intent = new Intent("com.motorola.ptt.ptx.ACTION_IEXCHANGE_RESPONSE", uri);

            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("iExchangeRspReqestType", rr.miExResult.reqType);
            intent.putExtra("iExchangeRspResult", ret);

            sendBroadcast(intent, "com.motorola.android.iexchange.permission.RECEIVE_IEXCHANGE");
        } else {
            Intent intent = new Intent();

            intent.setClass(this, com.motorola.ptt.ptx.app.PTXReceiver.class);
            intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_RESPONSE");
            intent.addCategory("android.intent.category.DEFAULT");

            if ((rr.mResult.reqAppBroadcastReceiverPkgName != null)
                    && (rr.mResult.reqAppBroadcastReceiverClsName != null)) {
                intent.setClassName(rr.mResult.reqAppBroadcastReceiverPkgName, rr.mResult.reqAppBroadcastReceiverClsName);
            }

            intent.putExtra("reqType", rr.mResult.reqType);
            intent.putExtra("reqFingerPrint", rr.mResult.fingerPrint);
            intent.putExtra("reqResult", ret);

            sendBroadcast(intent);
        }

        OLog.d("PTXManager", "sendIntent: send out intent. Response's result = " + ret);
    }

    /**
     * Reports an internal failure for a request whose send failed. It fires if the request was
     * still pending, or if it never reached the list (alreadySubtracted false). If a reply already
     * removed it, nothing is sent, so the client does not get two answers.
     */
    private void handleErrPTXMgr(PTXRequest rr, boolean alreadySubtracted) {
        PTXRequest ret = findAndRemoveRequestFromList(rr.mSerial);

        if ((ret != null) || ((rr != null) && (!alreadySubtracted))) {
            sendRspIntent(rr, PTX_REQUEST_RESULT_INTERNAL_FAILURE);
            rr.release();
        }
    }

    /**
     * Linear search from the oldest entry, where the first matching serial wins if serials repeat.
     * Returns null when no entry matches.
     */
    private PTXRequest findAndRemoveRequestFromList(byte serial) {
        synchronized (mRequestsList) {
            int s = mRequestsList.size();

            for (int i = 0; i < s; i++) {
                PTXRequest request = mRequestsList.get(i);

                if (request.mSerial == serial) {
                    mRequestsList.remove(i);

                    return request;
                }
            }
        }

        return null;
    }

    /**
     * Same search without removal, used for the duplicate check in sendReq and for iExchange
     * replies that may arrive more than once.
     */
    private PTXRequest findRequestFromList(byte serial) {
        synchronized (mRequestsList) {
            int s = mRequestsList.size();

            for (int i = 0; i < s; i++) {
                PTXRequest request = mRequestsList.get(i);

                if (request.mSerial == serial) {
                    return request;
                }
            }
        }

        return null;
    }

    private void removeRequestFromList(byte serial) {
        synchronized (mRequestsList) {
            int s = mRequestsList.size();

            for (int i = 0; i < s; i++) {
                PTXRequest rr = mRequestsList.get(i);

                if (rr.mSerial == serial) {
                    mRequestsList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Formats at most the first 80 bytes as comma-terminated hex with two digits each. Example:
     * {0x0A, -1} gives "0x0a,0xff,".
     */
    private static String Bytes2HexString(byte[] b) {
        int i;
        int length;

        String ret = "";

        length = b.length;

        if (b.length >= 80) {
            length = 80;
        }

        for (i = 0; i < length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);

            if (hex.length() == 1) {
                hex = '0' + hex;
            }

            hex = "0x" + hex + ",";
            ret += hex;
        }

        return ret;
    }

    /**
     * Reads datagrams in a loop on its own thread. It keeps only those from the loopback address
     * on one of two peer ports, trims each to the length its NMT implies, and posts the copy to
     * ReceiverHandler.
     */
    class PTXReceiver implements Runnable {

        /**
         * Reused for every receive, and packet.getData returns this same array, so each posted
         * message must carry its own copy.
         */
        private byte[] mBuffer = new byte[PTX_MAX_COMMAND_BYTES];

        /**
         * Takes the constructing thread's looper, which is the main thread's, because PTXReceiver
         * is built in onReceive.
         */
        private ReceiverHandler mReceiverHandler = new ReceiverHandler();

        public PTXReceiver() {
            OLog.d("PTXManager", "PTX Receiver created successfully.");
        }

        public void run() {
            int sourcePort = 0;

            OLog.d("PTXManager", "PTX Receiver is running now.");

            OLog.d("PTXManager", "Connected to '" + SOCKET_NAME_PTX + "' socket");
            int transport;

            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(mBuffer, mBuffer.length);

                    mSocket.receive(packet);

                    byte[] recData = packet.getData();

                    sourcePort = packet.getPort();

                    InetAddress sourceAddr = packet.getAddress();

                    // Every packet is tagged WiFi, and the value rides in arg1 to
                    // processBPResponse.
                    transport = PTXConstant.PTT_TRANSPORT_WIFI;

                    if (sourceAddr.equals(mLoopbackAddr)) {
                        if (sourcePort == PTXMgrConstant.IEXCHANGE_CLIENT_SERVERPORT) {
                            int finalDataLen;

                            byte[] tmpNMT = new byte[2];
                            byte[] dataLenArray;

                            // The top bit of the first NMT byte is the reply flag, so it is
                            // cleared in this copy. Replies and indications then share one NMT
                            // table.
                            System.arraycopy(recData, 2, tmpNMT, 0, 2);
                            // Clear the response bit before reading the NMT.
                            tmpNMT[0] = (byte) (tmpNMT[0] & 0x7f);

                            int tmpIntNMT = PTXRawData.byte2int(tmpNMT);

                            switch (tmpIntNMT) {
                                case PTXMgrConstant.PTX_NMT_REGISTER:
                                    // Fixed-size replies use their constant length, and
                                    // processSolicited later tells them apart by that length.
                                    finalDataLen = PTXMgrConstant.PTX_REGISTER_RESPONSE_LENGTH;

                                    break;

                                case PTXMgrConstant.PTX_NMT_LOCATION:
                                case PTXMgrConstant.PTX_NMT_MYINFO:
                                case PTXMgrConstant.PTX_NMT_CONTACT:
                                case PTXMgrConstant.PTX_NMT_CALENDAR:
                                case PTXMgrConstant.PTX_NMT_PTV:
                                case PTXMgrConstant.PTX_NMT_DISCOVER_DATA:
                                case PTXMgrConstant.PTX_NMT_SMALL_DATA:
                                case PTXMgrConstant.PTX_NMT_PTV_IP_VCARD:
                                case PTXMgrConstant.PTX_NMT_PTV_BILLING_DATA:
                                    finalDataLen = PTXMgrConstant.PTX_APP_DATA_RESPONSE_LENGTH;

                                    break;

                                case PTXMgrConstant.PTX_NMT_VERSION_QUERY:
                                    finalDataLen = PTXMgrConstant.PTX_VERSION_QUERY_RESPONSE_LENGTH;

                                    break;

                                case PTXMgrConstant.PTX_NMT_IND_LOCATION:
                                case PTXMgrConstant.PTX_NMT_IND_MYINFO:
                                case PTXMgrConstant.PTX_NMT_IND_CONTACT:
                                case PTXMgrConstant.PTX_NMT_IND_CALENDAR:
                                case PTXMgrConstant.PTX_NMT_IND_PTV:
                                case PTXMgrConstant.PTX_NMT_IND_SMALL_DATA:
                                case PTXMgrConstant.PTX_NMT_IND_PTV_IP_VCARD:
                                    dataLenArray = new byte[2];
                                    // Indications carry a 2-byte payload length at offset 12, so
                                    // the total size is header plus payload.
                                    System.arraycopy(recData, 12, dataLenArray, 0, 2);
                                    finalDataLen = PTXMgrConstant.PTX_APP_DATA_IND_HEADER_LENGTH + PTXRawData.byte2int(dataLenArray);

                                    break;

                                default:
                                    // Zero leaves finalData null, so the packet is logged and
                                    // dropped.
                                    finalDataLen = 0;
                                    OLog.w("PTXManager", "Receiver receives unknown NMT response"
                                            + tmpIntNMT);
                                    break;
                            }

                            byte[] finalData = null;

                            if (finalDataLen > 0) {
                                try {
                                    // The copy is needed because the next receive overwrites
                                    // mBuffer while the handler runs later. A length beyond the
                                    // 8192-byte buffer makes arraycopy throw
                                    // IndexOutOfBoundsException, which is caught here, and the
                                    // packet is dropped.
                                    finalData = new byte[finalDataLen];
                                    System.arraycopy(recData, 0, finalData, 0, finalDataLen);
                                } catch (Exception e) {
                                    OLog.w("PTXManager", "Receiver System.arraycopy() error.");
                                    finalData = null;
                                }
                            }

                            if (finalData == null) {
                                OLog.w("PTXManager", "Receiver receives finalData is null.");
                            } else {
                                Message msg = mReceiverHandler.obtainMessage(EVENT_RECEIVE,
                                        transport, 0, finalData);
                                msg.sendToTarget();
                            }
                        } else if (sourcePort == PTXMgrConstant.IEXCHANGE_SERVERPORT) {
                            int finalDataLen;

                            byte[] tmpNMT = new byte[2];
                            byte[] dataLenArray;

                            System.arraycopy(recData, 2, tmpNMT, 0, 2);

                            // No masking on this port: the full 16-bit NMT is matched as received.
                            int tmpIntNMT = PTXRawData.byte2int(tmpNMT);

                            switch (tmpIntNMT) {
                                case PTXMgrConstant.PTX_NMT_IEX_REGISTER_RSP:
                                    finalDataLen = PTXMgrConstant.PTX_IEX_REGISTER_RSP_LENGTH;
                                    break;

                                case PTXMgrConstant.PTX_NMT_IEX_RPIVATE_RSP:
                                case PTXMgrConstant.PTX_NMT_IEX_GROUP_RSP:
                                    finalDataLen = PTXMgrConstant.PTX_IEX_PRIVATE_GROUP_RSP_LENGTH;
                                    break;

                                case PTXMgrConstant.PTX_NMT_IEX_DATA_IND:
                                    dataLenArray = new byte[2];
                                    System.arraycopy(recData, 18, dataLenArray, 0, 2);
                                    // The payload length sits at offset 18, and two bytes are
                                    // added to header plus payload. Example: a declared length of
                                    // 100 gives header plus 102 bytes.
                                    finalDataLen = PTXMgrConstant.PTX_IEX_DATA_IND_HEADER_LENGTH + PTXRawData.byte2int(dataLenArray) + 2;
                                    break;

                                default:
                                    finalDataLen = 0;
                                    OLog.w("PTXManager", "Receiver receives unknown iExchange API"
                                            + " NMT response" + tmpIntNMT);
                                    break;
                            }

                            byte[] finalData = null;

                            if (finalDataLen > 0) {
                                try {
                                    finalData = new byte[finalDataLen];
                                    System.arraycopy(recData, 0, finalData, 0, finalDataLen);
                                } catch (Exception e) {
                                    OLog.w("PTXManager",
                                            "Receiver of iExchange API finds System.arraycopy() error.");
                                    finalData = null;
                                }
                            }

                            if (finalData == null) {
                                OLog.w("PTXManager",
                                        "Receiver of iExchange API receives finalData is null.");
                            } else {
                                Message msg = mReceiverHandler.obtainMessage(EVENT_RECEIVE_IEXCHANGE,
                                        finalData);
                                msg.sendToTarget();
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                // Reached when the socket is closed, for example by onDestroy, which breaks the
                // blocking receive.
                OLog.e("PTXManager", "'" + SOCKET_NAME_PTX + "' socket closed", ex);
            } catch (Throwable tr) {
                OLog.e("PTXManager", "Uncaught exception", tr);
            }

            OLog.w("PTXManager", "Disconnected from '" + SOCKET_NAME_PTX + "' socket");
            // Any exit from the loop stops the service, since no more datagrams can be read.
            stopSelf();
        }

        /**
         * Runs on the main looper, the same one PTXSender uses, so reply parsing and map updates
         * never run at the same time as request handling.
         */
        class ReceiverHandler extends Handler {

            public ReceiverHandler() {
                OLog.d("PTXManager", "PTX Receiver Handler is created successfully.");
            }

            @Override
            public void handleMessage(Message msg) {
                byte[] recData = (byte[]) msg.obj;

                switch (msg.what) {
                    case EVENT_RECEIVE:
                        processBPResponse(recData, msg.arg1);
                        break;

                    case EVENT_RECEIVE_IEXCHANGE:
                        processBPiExResponse(recData);
                        break;

                    default:
                        OLog.w("PTXManager", "Unknown Event in Receiver Handler HandleMessage().");
                        break;
                }
            }
        }
    }

    /**
     * Turns queued requests into datagrams and handles the wake-lock timeout, all on the looper it
     * was created on.
     */
    class PTXSender extends Handler {

        public PTXSender() {
            OLog.d("PTXManager", "PTX Sender Handler created successfully.");
        }

        @Override
        public void handleMessage(Message msg) {
            PTXRequest rr = null;
            boolean alreadySubtracted = false;

            switch (msg.what) {
                case EVENT_SEND:
                    OLog.d("PTXManager", "PTX Sender handle EVENT_SEND now.");
                    PTXReqData req = (PTXReqData) msg.obj;

                    try {
                        // Builds the request record from the client data. The code below reads its
                        // raw data, serial, wire bytes and destination port.
                        rr = PTXRequest.obtain(req.reqType, req, null, (byte) 0);

                        // Register requests are answered by application id.
                        if ((req.reqType == PTXConstant.PTX_REQUEST_PTV_REGISTER)
                                || (req.reqType == PTXConstant.PTX_REQUEST_MYINFO_REGISTER)
                                || (req.reqType == PTXConstant.PTX_REQUEST_CONTACT_REGISTER)
                                || (req.reqType == PTXConstant.PTX_REQUEST_CALENDAR_REGISTER)
                                || (req.reqType == PTXConstant.PTX_REQUEST_PTV_IP_VCARD_REGISTER)
                                || (req.reqType == PTXMgrConstant.PTX_REQUEST_SMALL_DATA_REGISTER)
                                || (req.reqType == PTXConstant.PTX_REQUEST_LOCATION_REGISTER)) {
                            int appId = rr.mRawReqData.getAppID();

                            // A second register for the same app id before the reply overwrites
                            // the earlier serial.
                            mPTXRegistrantMap.put(appId, rr.mSerial);
                        }

                        // The version query is answered by NMT.
                        if (req.reqType == PTXMgrConstant.PTX_REQUEST_VERSION_QUERY) {
                            int nMT = rr.mRawReqData.getNMT();

                            mPTXQueryMap.put(nMT, rr.mSerial);
                        }

                        synchronized (mRequestsList) {
                            // The request is listed before it is sent, so even a very fast reply
                            // can find it.
                            mRequestsList.add(rr);
                        }

                        // From here on the request is in the list, so handleErrPTXMgr reports it
                        // only if it is still there.
                        alreadySubtracted = true;

                        // An oversized request is already listed, and the catch path removes it
                        // and reports failure.
                        if (rr.mFinalReq.length > PTX_MAX_COMMAND_BYTES) {
                            throw new RuntimeException(
                                    "PTXManagerParcel larger than max bytes allowed! "
                                    + rr.mFinalReq.length);
                        }

                        OLog.d("PTXManager", "send packet to mLoopbackAddr");
                        final PTXRequest frr = rr;
                        final boolean f_alreadySubtracted = alreadySubtracted;
                        final DatagramPacket packet = new DatagramPacket(rr.mFinalReq,
                                rr.mFinalReq.length, mLoopbackAddr, rr.mDesPort);

                        // The send runs on a fresh thread so the looper never blocks on socket
                        // I/O. A null socket or an IOException reports failure and stops the
                        // service.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    if (mSocket != null) {
                                        mSocket.send(packet);
                                    } else {
                                        OLog.e("PTXManager",
                                                "mSocket is null. Can't send the packet.");
                                        handleErrPTXMgr(frr, f_alreadySubtracted);
                                        stopSelf();
                                    }
                                } catch (IOException ex) {
                                    OLog.e("PTXManager", "IOException", ex);
                                    handleErrPTXMgr(frr, f_alreadySubtracted);
                                    stopSelf();
                                }
                            }
                        }).start();
                        // The DatagramPacket holds its own reference to the byte array, so
                        // clearing this field does not affect the send in flight.
                        rr.mFinalReq = null;
                    } catch (RuntimeException exc) {
                        OLog.e("PTXManager", "Uncaught exception ", exc);

                        handleErrPTXMgr(rr, alreadySubtracted);
                    }

                    break;
                case EVENT_WAKE_LOCK_TIMEOUT:
                    OLog.d("PTXManager", "PTX Sender handle TIMEOUT event now.");
                    // Answer every pending request with an internal error.
                    try {
                        // Locks are taken as wake lock first, then list. No path in this class
                        // takes them in the opposite order.
                        synchronized (mWakeLock) {
                            // If a reply already emptied the list and released the lock, the
                            // timeout does nothing.
                            if (mWakeLock.isHeld()) {
                                synchronized (mRequestsList) {
                                    int count = mRequestsList.size();
                                    OLog.d("PTXManager", "WAKE_LOCK_TIMEOUT  mRequestList=" + count);
                                    for (int i = 0; i < count; i++) {
                                        rr = mRequestsList.get(i);
                                        OLog.d("PTXManager", i + ": [" + (int) rr.mSerial + "] "
                                                + requestToString(rr.mRequest));
                                        sendRspIntent(rr, PTX_REQUEST_RESULT_INTERNAL_FAILURE);
                                        rr.release();
                                    }
                                    // The list is cleared after the loop rather than entry by
                                    // entry, so the index range stays valid while iterating.
                                    mRequestsList.clear();
                                }
                                mWakeLock.release();
                            }
                        }
                    } catch (RuntimeException exc) {
                        OLog.e("PTXManager", "in EVENT_WAKE_LOCK_TIMEOUT, Uncaught exception ", exc);
                    }
                    break;

                default:
                    OLog.w("PTXManager", "Unknown Event in Sender HandleMessage().");
                    break;
            }
        }

    }
}
