package com.motorola.ptt.ptx.mgr;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.ptx.IPTXService;
import com.motorola.ptt.ptx.IexchangeReqData;
import com.motorola.ptt.ptx.IexchangeService;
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

public final class PTXManager extends Service {

    public static final String PTX_SERVICE_ACTION = "com.motorola.ptt.ptx.IPTXService";

    public static int getIXCPort() {
        return sIXCPort;
    }

    private static int sIXCPort = 0;

    static final int MAX_PTX_REQUEST_LIST_SIZE = 512;

    // Largest datagram sent or received, in bytes.
    static final int PTX_MAX_COMMAND_BYTES = 8192;

    static final int PTX_MAX_IEXCHANGE_COMMAND_BYTES = 1022;

    static final byte PTX_REQUEST_RESULT_INTERNAL_FAILURE = 0x00;
    static final String SOCKET_NAME_PTX = "ptxmgr";

    // Timeout for pending requests.
    static final int WAKE_LOCK_TIMEOUT = 120000; // in ms.

    // ***** Events
    static final int EVENT_SEND = 1;
    static final int EVENT_WAKE_LOCK_TIMEOUT = 2;
    static final int EVENT_RECEIVE = 3;
    static final int EVENT_IEXCHANGE_SEND = 4;
    static final int EVENT_RECEIVE_IEXCHANGE = 5;

    private final boolean mFlagDBG = false; // for local debugging

    private byte mFingerPrint = 0; // global sequence number, associated with request, and response
    private final Object mFingerPrintMonitor = new Object();

    private PTXSender mSender;
    private PTXReceiver mReceiver;

    private DatagramSocket mSocket;

    private Thread mReceiverThread;
    private PowerManager.WakeLock mWakeLock;

    private boolean mFlagPtxVersionQueryIsOK = false;
    private boolean mFlagPtxAvailable = false;

    private Map<Integer, Byte> mPTXRegistrantMap = new HashMap<Integer, Byte>();
    private Map<Integer, Byte> mPTXQueryMap = new HashMap<Integer, Byte>();

    private byte[] mRegisterList = new byte[8];

    private String mIExchangeClentVersion = "R000000";

    private ArrayList<PTXRequest> mRequestsList = new ArrayList<PTXRequest>();

    private InetAddress mLoopbackAddr;

    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PTXManager");
        mWakeLock.setReferenceCounted(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.ptt.ptx.ACTION_PTX_IXC_READY_IND");
        filter.addCategory("android.intent.category.DEFAULT");

        registerReceiver(mIntentReceiver, filter);

        for (int i = 0; i < 8; i++) {
            mRegisterList[i] = 0;
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mIntentReceiver);

        if (mSocket != null) {
            mSocket.close();
        } else {
            OLog.e("PTXManager", "mSocket is null. It's impossible to close it");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return IPTXService.class.getName().equals(intent.getAction()) ? mBinder
                : IexchangeService.class.getName().equals(intent.getAction()) ? miExchangeBinder
                    : null;
    }

    static String requestToString(int reqType) {
        String ret;

        switch (reqType) {
            case 1:
                ret = "PTV_REGISTER";
                break;

            case 2:
                ret = "PTV_IP_VCARD_REGISTER";
                break;

            case 3:
                ret = "MYINFO_REGISTER";
                break;

            case 4:
                ret = "CONTACT_REGISTER";
                break;

            case 5:
                ret = "CALENDAR_REGISTER";
                break;

            case 6:
                ret = "PTV_DATA";
                break;

            case 7:
                ret = "PTV_IP_VCARD_DATA";
                break;

            case 8:
                ret = "MYINFO_DATA";
                break;

            case 9:
                ret = "CONTACT_DATA";
                break;

            case 10:
                ret = "CALENDAR_DATA";
                break;

            case 14:
                ret = "LOCATION_DATA";
                break;

            case 15:
                ret = "LOCATION_REGISTER";
                break;

            case 21:
                ret = "VERSION_QUERY";
                break;

            case 22:
                ret = "PTV_DISCOVER";
                break;

            case 23:
                ret = "MYINFO_DISCOVER";
                break;

            case 24:
                ret = "CONTACT_DISCOVER";
                break;

            case 25:
                ret = "CALENDAR_DISCOVER";
                break;

            case 26:
                ret = "PTV_IP_VCARD_DISCOVER";
                break;

            case 27:
                ret = "SMALL_DATA_REGISTER";
                break;

            case 28:
                ret = "SMALL_DATA_DISCOVER";
                break;

            case 29:
                ret = "LOCATION_DISCOVER";
                break;

            case 12:
                ret = "SMALL_DATA";
                break;

            case 13:
                ret = "PTV_BILLING_DATA";
                break;

            case 30:
                ret = "IEXCHANGE_API_REGISTER";
                break;

            case 31:
                ret = "SENT_PRIVATE_TEXT_MESSAGE";
                break;

            case 32:
                ret = "SENT_PRIVATE_DATA_MESSAGE";
                break;

            case 33:
                ret = "SENT_GROUP_TEXT_MESSAGE";
                break;

            case 34:
                ret = "SENT_GROUP_DATA_MESSAGE";
                break;

            default:
                ret = "<unknown request type>";
                break;
        }

        return ret;
    }

    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("com.motorola.ptt.ptx.ACTION_PTX_IXC_READY_IND")) {
                try {
                    mLoopbackAddr = InetAddress.getByName("127.0.0.1");
                } catch (UnknownHostException e) {
                    // Shouldn't reach here
                }

                try {
                    mSocket = new DatagramSocket(1517, mLoopbackAddr);
                } catch (SocketException e) {
                    OLog.e("PTXManager", "PTX can not get UPD socket.");
                    e.printStackTrace();
                    stopSelf();
                }
                mSender = new PTXSender();
                mReceiver = new PTXReceiver();

                mReceiverThread = new Thread(mReceiver, "PTXReceiver");
                mReceiverThread.start();
                sIXCPort = intent.getIntExtra("port", 0);

                if (mFlagPtxAvailable == false) {
                    mFlagPtxAvailable = true;
                    ptxmgrSendVersionQueryReq();
                    ptxmgrSendiExchangeRegisterReq();
                    ptxmgrSendPTXSmallDataRegisterReq();
                }

                context.removeStickyBroadcast(intent);
            }
        }

    };

    /**
     * The IPTX interface.
     */
    private final IPTXService.Stub mBinder = new IPTXService.Stub() {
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

    private int sendReq(PTXReqData req) {
        int ret;

        synchronized (mRequestsList) {
            if (mRequestsList.size() == MAX_PTX_REQUEST_LIST_SIZE - 1) {
                return 3;
            }
        }

        if (findRequestFromList(req.fingerPrint) != null) {
            ret = 3;
            OLog.e("PTXManager", "duplicated req fingerprint");
        } else if (req.data != null
                && ((req.data.length < 0)
                || (req.data.length > 65536)
                || ((req.reqType == 12) && (req.data.length > 1000)))) {
            ret = 1;

            OLog.e("PTXManager", "wrong req length : " + req.data.length);
        } else if ((req.reqType < 1)
                || (req.reqType > 15)) {
            OLog.d("PTXManager", "unrecognized request type :" + req.reqType);
            ret = 2;
        } else if (mFlagPtxVersionQueryIsOK == false) {
            ret = 3;

            OLog.e("PTXManager", "get req before we have version response back");
        } else {
            send(req);
            ret = 0;
        }

        return ret;
    }

    private int sendDiscoverData(PTXReqData req) {
        int ret;
        int type;

        synchronized (mRequestsList) {
            if (mRequestsList.size() == MAX_PTX_REQUEST_LIST_SIZE - 1) {
                return 3;
            }
        }

        if (mRegisterList[0] == 1) {
            type = 23;
        } else if (mRegisterList[1] == 1) {
            type = 24;
        } else if (mRegisterList[2] == 1) {
            type = 22;
        } else if (mRegisterList[3] == 1) {
            type = 25;
        } else if (mRegisterList[4] == 1) {
            type = 26;
        } else if (mRegisterList[6] == 1) {
            type = 28;
        } else if (mRegisterList[7] == 1) {
            type = 29;
        } else {
            return 4;
        }

        if (mFlagPtxVersionQueryIsOK == false) {
            ret = 3;
        } else {
            req.reqType = type;
            send(req);
            ret = 0;
        }

        return ret;
    }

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
        req.reqType = 21;

        send(req);
    }

    /**
     * Ask to register iExchange API.
     */
    private void ptxmgrSendiExchangeRegisterReq() {
        IexchangeReqData iExReq = new IexchangeReqData();

        iExReq.reqType = 30;

        send(iExReq);
    }

    /**
     * Ask to register for small data.
     */
    private void ptxmgrSendPTXSmallDataRegisterReq() {
        PTXReqData req = new PTXReqData();

        req.fingerPrint = getFingerPrint();
        req.reqType = 27;
        req.request = 0x01;
        req.version = 0x01;
        req.advertiseContent = 0x01;

        send(req);
    }

    /**
     * Hold the wake lock and restart the request timeout.
     */
    private void acquireWakeLock() {
        synchronized (mWakeLock) {
            mWakeLock.acquire();

            mSender.removeMessages(EVENT_WAKE_LOCK_TIMEOUT);
            Message msg = mSender.obtainMessage(EVENT_WAKE_LOCK_TIMEOUT);
            mSender.sendMessageDelayed(msg, WAKE_LOCK_TIMEOUT);
        }
    }

    private void releaseWakeLockIfDone() {
        synchronized (mWakeLock) {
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
        PTXRawData.setRbit(rspBuff[2]);

        if (PTXRawData.getRbit()) {
            processSolicited(rspBuff, transport);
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
        PTXRequest rr = null;

        byte serial = 0;
        byte ret;

        try {
            int nMT;
            byte bpRet;
            int nmt_type;

            PTXRawRspData rawRspData = new PTXRawRspData(rspBuff);

            if (rspBuff.length == 7) {
                int appId = rawRspData.getAppID();

                if (!mPTXRegistrantMap.isEmpty()) {
                    serial = mPTXRegistrantMap.get(appId);
                    mPTXRegistrantMap.remove(appId);
                }
            } else if (rspBuff.length == 11) {
                nMT = rawRspData.getNMT();
                serial = mPTXQueryMap.get(nMT);
                mPTXQueryMap.remove(nMT);
            } else {
                serial = rawRspData.getFingerPrint();
            }

            rr = findAndRemoveRequestFromList(serial);

            if (rr == null) {
                OLog.e("PTXManager", "Unexpected solicited response! sn: " + serial);
                return;
            }

            bpRet = rawRspData.getResult();

            // Map the request type to the NMT expected in its response.
            switch (rr.mRequest) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 15:
                case 27:
                    setRegisterList(rr.mRequest, bpRet);
                    nmt_type = 1;

                    break;

                case 6:
                    nmt_type = 8;

                    break;

                case 7:
                    nmt_type = 13;

                    break;

                case 8:
                    nmt_type = 4;

                    break;

                case 9:
                    nmt_type = 5;

                    break;

                case 10:
                    nmt_type = 7;

                    break;

                case 12:
                    nmt_type = 11;
                    break;

                case 13:
                    nmt_type = 14;
                    break;

                case 14:
                    nmt_type = 3;
                    break;

                case 21:
                    nmt_type = 9;

                    break;

                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 28:
                case 29:
                    rr.mResult.reqType = 11;
                    nmt_type = 10;

                    break;

                default:
                    throw new RuntimeException("PTXManagerUnrecognized solicited response: "
                            + rr.mRequest);
            }

            ret = processResponse(nmt_type, rawRspData);

            if (ret == -1) {
                ret = 0;
            }
        } catch (RuntimeException exc) {
            OLog.e("PTXManager", "Uncaught exception ", exc);

            if (rr != null) {
                if (rr.mResult != null) {
                    ret = 0;
                    sendRspIntent(rr, ret);
                    OLog.e("PTXManager", "processSolicited failed: send general error intent.");
                }

                rr.release();
            }

            return;
        }

        if ((rr.mResult != null)
                && (rr.mRequest != 21)
                && (rr.mRequest != 27)) {
            sendRspIntent(rr, ret);
        }

        rr.release();
    }

    private byte processVersionQueryResponse(PTXRawRspData rawData) {
        byte[] version;
        byte ret = -1;

        if (rawData.getNMT() == 9) {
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

    private byte processResponse(int nmt, PTXRawRspData rawData) {
        byte ret = -1;

        if (nmt == 9) {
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

    private byte processiExResponse(int nmt, PTXRawRspData rawData) {
        byte ret = rawData.getResult();

        switch (nmt) {
            case 32773:
            case 32774:
                // Map the BP result of an iExchange message response
                switch (ret) {
                    case -128:
                    case -127:
                        ret = 5;
                        break;

                    case 0:
                        ret = 0;
                        break;

                    case 1:
                        ret = 1;
                        break;

                    case 2:
                    case 3:
                    case 4:
                        ret = 2;
                        break;

                    case 5:
                        ret = 3;
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        ret = 4;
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

    private void processUnsolicited(byte[] indBuff, int transport) {
        OLog.d("PTXManager", "enter processUnsolicited ");
        try {
            int nmt;
            boolean ret;

            PTXRawIndData rawIndData = new PTXRawIndData(indBuff);
            nmt = rawIndData.getNMT();

            if (nmt == 32) {
                ret = responseIndDiscover(rawIndData);
            } else {
                int contentType;

                switch (nmt) {
                    case 34:
                        contentType = 106;
                        break;

                    case 35:
                        contentType = 100;
                        break;

                    case 36:
                        contentType = 101;
                        break;

                    case 42:
                        contentType = 103;
                        break;

                    case 43:
                        contentType = 102;
                        break;

                    case 44:
                        contentType = 107;
                        break;

                    case 46:
                        contentType = 105;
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

        if (dataLen == indBuffLen - 5) {
            OLog.d("PTXManager", "Discover Data indication is ok.");
            ret = true;
        }

        return ret;
    }

    private boolean responseInd(PTXRawIndData rawData, int type) {
        boolean ret = false;

        int appId = rawData.getAppID();
        byte contentVersion = rawData.getContentVersion();

        int contentType = rawData.getContentType();
        byte dataValid = rawData.getDataValid();

        if ((contentType == type) && (dataValid == 0x01)) {
            int length = rawData.getIndBuffLen() - 14;

            if (length == rawData.getDataLen()) {
                byte[] data = rawData.getData();
                Intent intent = new Intent();

                intent.setClass(this, com.motorola.ptt.ptx.app.PTXReceiver.class);

                switch (appId) {
                    case 1:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_MYINFO_IND");
                        break;

                    case 2:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_CONTACT_IND");
                        break;

                    case 3:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_CALENDAR_IND");
                        break;

                    case 4:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_PTV_IND");
                        break;

                    case 5:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_PTV_IP_VCARD_IND");
                        break;

                    case 6:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_SMALL_DATA_IND");
                        break;

                    case 7:
                        intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_LOCATION_IND");
                        break;

                    default:
                        OLog.e("PTXManager", "Invalid Application ID.");

                        return ret;
                }

                intent.addCategory("android.intent.category.DEFAULT");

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

    private void processBPiExResponse(byte[] rspBuff) {
        byte[] tmpNMT = new byte[2];
        System.arraycopy(rspBuff, 2, tmpNMT, 0, 2);
        int tmpIntNMT = PTXRawData.byte2int(tmpNMT);

        switch (tmpIntNMT) {
            case 32769:
            case 32773:
            case 32774:
                processiExSolicited(rspBuff, tmpIntNMT);
                releaseWakeLockIfDone();
                break;

            case 32783:
                processiExUnsolicited(rspBuff, tmpIntNMT);
                break;

            default:
                OLog.w("PTXManager", "processBPiExResponse receives unknown iExchange API NMT RSP/IND"
                        + tmpIntNMT);
                break;
        }
    }

    private void processiExSolicited(byte[] rspBuff, int rspNMT) {
        PTXRequest rr = null;

        OLog.d("PTXManager", "enter processiExSolicited ");

        byte ret;

        try {
            PTXRawRspData rawRspData = new PTXRawRspData(rspBuff, rspNMT);

            byte serial = rawRspData.getFingerPrint();
            byte bpRet = rawRspData.getResult();

            if (rspNMT == 32769) {
                int appId = rawRspData.getAppID();
                serial = mPTXRegistrantMap.get(appId);
                mPTXRegistrantMap.remove(appId);
                setRegisterList(32769, bpRet);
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
                    ret = 0;
                    sendRspIntent(rr, ret);
                    OLog.e("PTXManager", "processiExSolicited failed: send general error intent.");
                }

                if (rspNMT != 32769) {
                    removeRequestFromList(rr.mSerial);
                }

                rr.release();
            }

            return;
        }

        if ((rr.miExResult != null) && (rspNMT != 32769)) {
            sendRspIntent(rr, ret);

            if (ret != 5) {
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

    private void broadcastIntent(String action) {
        Intent intent = new Intent();

        intent.setAction(action);
        intent.addCategory("android.intent.category.DEFAULT");

        sendStickyBroadcast(intent);
        OLog.d("PTXManager", "Broadcast indication: " + action);
    }

    private void setRegisterList(int req, byte ret) {
        if (ret == 1) {
            switch (req) {
                case 3:
                    mRegisterList[0] = 0x01;
                    break;

                case 4:
                    mRegisterList[1] = 0x01;
                    break;

                case 1:
                    mRegisterList[2] = 0x01;
                    break;

                case 5:
                    mRegisterList[3] = 0x01;
                    break;

                case 32769:
                    mRegisterList[5] = 0x01;
                    break;

                case 2:
                    mRegisterList[4] = 0x01;
                    break;

                case 27:
                    mRegisterList[6] = 0x01;
                    break;
                case 15:
                    mRegisterList[7] = 0x01;
                    break;

                default:
                    break;
            }
        }
    }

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

    private void handleErrPTXMgr(PTXRequest rr, boolean alreadySubtracted) {
        PTXRequest ret = findAndRemoveRequestFromList(rr.mSerial);

        if ((ret != null) || ((rr != null) && (!alreadySubtracted))) {
            sendRspIntent(rr, PTX_REQUEST_RESULT_INTERNAL_FAILURE);
            rr.release();
        }
    }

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

    class PTXReceiver implements Runnable {

        private byte[] mBuffer = new byte[PTX_MAX_COMMAND_BYTES];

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

                    transport = 1;

                    if (sourceAddr.equals(mLoopbackAddr)) {
                        if (sourcePort == 58965) {
                            int finalDataLen;

                            byte[] tmpNMT = new byte[2];
                            byte[] dataLenArray;

                            System.arraycopy(recData, 2, tmpNMT, 0, 2);
                            // Clear the response bit before reading the NMT.
                            tmpNMT[0] = (byte) (tmpNMT[0] & 0x7f);

                            int tmpIntNMT = PTXRawData.byte2int(tmpNMT);

                            switch (tmpIntNMT) {
                                case 1:
                                    finalDataLen = 7;

                                    break;

                                case 3:
                                case 4:
                                case 5:
                                case 7:
                                case 8:
                                case 10:
                                case 11:
                                case 13:
                                case 14:
                                    finalDataLen = 8;

                                    break;

                                case 9:
                                    finalDataLen = 11;

                                    break;

                                case 34:
                                case 35:
                                case 36:
                                case 42:
                                case 43:
                                case 44:
                                case 46:
                                    dataLenArray = new byte[2];
                                    System.arraycopy(recData, 12, dataLenArray, 0, 2);
                                    finalDataLen = 14 + PTXRawData.byte2int(dataLenArray);

                                    break;

                                default:
                                    finalDataLen = 0;
                                    OLog.w("PTXManager", "Receiver receives unknown NMT response"
                                            + tmpIntNMT);
                                    break;
                            }

                            byte[] finalData = null;

                            if (finalDataLen > 0) {
                                try {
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
                        } else if (sourcePort == 58962) {
                            int finalDataLen;

                            byte[] tmpNMT = new byte[2];
                            byte[] dataLenArray;

                            System.arraycopy(recData, 2, tmpNMT, 0, 2);

                            int tmpIntNMT = PTXRawData.byte2int(tmpNMT);

                            switch (tmpIntNMT) {
                                case 32769:
                                    finalDataLen = 5;
                                    break;

                                case 32773:
                                case 32774:
                                    finalDataLen = 7;
                                    break;

                                case 32783:
                                    dataLenArray = new byte[2];
                                    System.arraycopy(recData, 18, dataLenArray, 0, 2);
                                    finalDataLen = 18 + PTXRawData.byte2int(dataLenArray) + 2;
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
                OLog.e("PTXManager", "'" + SOCKET_NAME_PTX + "' socket closed", ex);
            } catch (Throwable tr) {
                OLog.e("PTXManager", "Uncaught exception", tr);
            }

            OLog.w("PTXManager", "Disconnected from '" + SOCKET_NAME_PTX + "' socket");
            stopSelf();
        }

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
                        rr = PTXRequest.obtain(req.reqType, req, null, (byte) 0);

                        // Register requests are answered by application id.
                        if ((req.reqType == 1)
                                || (req.reqType == 3)
                                || (req.reqType == 4)
                                || (req.reqType == 5)
                                || (req.reqType == 2)
                                || (req.reqType == 27)
                                || (req.reqType == 15)) {
                            int appId = rr.mRawReqData.getAppID();

                            mPTXRegistrantMap.put(appId, rr.mSerial);
                        }

                        // The version query is answered by NMT.
                        if (req.reqType == 21) {
                            int nMT = rr.mRawReqData.getNMT();

                            mPTXQueryMap.put(nMT, rr.mSerial);
                        }

                        synchronized (mRequestsList) {
                            mRequestsList.add(rr);
                        }

                        alreadySubtracted = true;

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
                        synchronized (mWakeLock) {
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
