/*
 * Runs the local exchange protocol over one UDP socket bound to loopback, with packets told apart
 * by source port: the exchange service's port versus local applications. At construction it sends
 * the service a register and a priority subscription. The two pending flags stay set until the
 * matching confirmations arrive, and the subscription confirmation broadcasts a sticky ready
 * intent carrying the socket's port. Application requests are registered through ClientManager or
 * forwarded to the service as simple data. Service results and indications go back to the client
 * found by fingerprint or by content type. One instance is created by init, and getInstance
 * returns null before that.
 */
package com.motorola.ptt.ptx.ixc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Class represents the main control of the iExchange protocol. the function
 * includes packet handling, client management, response and indication.
 * This class is a singleton, which is created through init()
 * 
 */
public class Engine {
    public static final String TAG = "MOT_IXC_Engine";

    private static final boolean DBG_PKT = false;

    private static final boolean DEBUG = false;

    private ClientManager mManager;
    private DatagramSocket mSocket;
    public final static int IXC_UDP_PORT = 58965;
    private static Engine sEngine;

    /**
     * Set once both setup messages have gone out; data and discover requests are ignored until
     * then.
     */
    private boolean mSetup = false;

    /**
     * Raised after both setup messages are sent and cleared by the confirmations; discover
     * requests get result 3 while either is set.
     */
    private boolean mPendingRegistrateServer;
    private boolean mPendingRegistratePriority;

    private InetAddress mIEAddr;
    private Context mContext;

    private final boolean DBG_WITH_BP = false;

    public static int getIEPort() {
        return iExCMain.sIEPort;
    }

    /**
     * The socket is created unbound so address reuse can be set before binding to the fixed port.
     * If creation fails mSocket stays null, sendUDP returns false, and setup leaves mSetup false.
     */
    private Engine(Context ctx) {
        mContext = ctx;
        mManager = new ClientManager();

        try {
            mSocket = new DatagramSocket(null);
            mSocket.setReuseAddress(true);
            mSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), IXC_UDP_PORT));
        } catch (SocketException e1) {
            OLog.e(TAG, "can't create ixc socket");
            e1.printStackTrace();
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ANY_DATA_STATE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        try {
            mIEAddr = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            // dont expect to come here.
        }
        setup();
    }

    public ClientManager getManager() {
        return mManager;
    }

    /**
     * Only the first call creates the engine; contexts passed later are ignored.
     */
    public static void init(Context ctx) {
        if (sEngine == null) {
            sEngine = new Engine(ctx);
        }
    }

    public static Engine getInstance() {
        return sEngine;
    }

    public DatagramSocket getIXCSocket() {
        return mSocket;
    }

    public void releaseIXCSocket() {
        if (mSocket != null) {
            mSocket.close();
            mSocket.disconnect();
        }
    }

    /**
     * Clearing the flag and the client table makes setup resend registration and subscription; the
     * PVT entry returns on the next registration.
     */
    public void reset() {
        mSetup = false;
        mManager.reset();
        setup();
    }

    /**
     * If either send fails it returns with mSetup still false, so a later reset retries. On
     * success both pending flags are raised before any confirmation arrives.
     */
    private void setup() {
        if (!mSetup) {
            OLog.d(TAG, "Setup for AP iExchagne Client engine");
            byte[] packet = iExPacket.mkRegister();
            if (!sendUDP(packet, mIEAddr, getIEPort())) {
                OLog.e(TAG, "fail to registrate");
                return;
            }

            byte[] regPack = iExPacket.mkPrioritySub();
            if (!sendUDP(regPack, mIEAddr, getIEPort())) {
                OLog.e(TAG, "fail to send priority subscription");
                return;
            }
            mPendingRegistrateServer = true;
            mPendingRegistratePriority = true;
        }
        mSetup = true;
    }

    /**
     * Returns false for null data, a missing socket or an I/O error; true means the socket
     * accepted the datagram, not that it was delivered.
     */
    public boolean sendUDP(byte[] data, InetAddress addr, int port) {
        boolean sent = false;

        if (data != null) {
            try {
                DatagramPacket pkt = new DatagramPacket(data, data.length, addr, port);
                if (mSocket != null) {
                    mSocket.send(pkt);
                    sent = true;
                }
            } catch (IOException e) {
                OLog.e(TAG, "fail to send udp");
            }
        }
        return sent;
    }

    /**
     * The source port picks the parser: the service's port gives an iExPacket, any other port an
     * iExCPacket. A parse exception is logged and yields null.
     */
    public PtxPacket parsePacket(DatagramPacket pkt) {
        if (pkt == null) {
            return null;
        }
        int port = pkt.getPort();
        InetAddress addr = pkt.getAddress();
        byte[] packet = pkt.getData();
        PtxPacket parsed = null;
        try {
            if (port == getIEPort()) {
                parsed = new iExPacket(packet, addr, port);
            } else {
                parsed = new iExCPacket(packet, addr, port);
            }
        } catch (Exception e) {
            OLog.e(TAG, "invalid packet detected");
        }
        return parsed;
    }

    /**
     * Send results from the service become 0 for success and 2 otherwise, and are routed back by
     * fingerprint.
     */
    private void handleIE(iExPacket pkt) {
        int result;

        switch (pkt.mNMT) {
            case IEConstant.IE_REGISTER_RES: // registration confirm
                if (pkt.mResult == IEConstant.IB_REG_RESP_SUCCESS) {
                    mPendingRegistrateServer = false;
                } else {
                    OLog.e(TAG, "registration fail with result: " + pkt.mResult);
                }
                break;
            // Only this confirmation triggers the ready broadcast; being sticky, it also reaches
            // receivers registered afterwards.
            case IEConstant.IE_PRIORITY_SUB_RES: // priority subscription confirm
                if (pkt.mResult == 1) {
                    mPendingRegistratePriority = false;
                    Intent intent = new Intent();
                    intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_IXC_READY_IND");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("port", mSocket.getLocalPort());
                    mContext.sendStickyBroadcast(intent);
                } else {
                    OLog.e(TAG, "priority subscription fail with result: " + pkt.mResult);
                }
                break;
            case IEConstant.IE_PRIORITY_DATA_RES:
                result = 0;
                if (pkt.mResult != IEConstant.IB_PRIORITY_SEND_RES_SUCCESS) {
                    result = 2;
                }
                mManager.sendRsp(result, pkt.mFingerprint);
                break;
            case IEConstant.IE_SIMPLE_DATA_RES:
                result = 0;
                if (pkt.mResult != IEConstant.IB_DATA_SEND_RES_SUCCESS) {
                    result = 2;
                }
                mManager.sendRsp(result, pkt.mFingerprint);
                break;
            // Priority data indications go to the PVT entry, which exists only after a first
            // registration.
            case IEConstant.IE_PRIORITY_DATA_IND: // discover status indication
                if (pkt.mData == null || !pkt.mValid) {
                    break;
                }
                Client cli = null;
                cli = mManager.getClientByType(Client.RESMGR_IB_PVT_ENTITY);
                if (cli != null) {
                    cli.sendInd(pkt);
                }
                break;
            case IEConstant.IE_DATA_IND: // push to content indication
                cli = null;

                int contentType = pkt.mContentType;
                if ((pkt.mData == null) || (!pkt.mValid)) {
                    break;
                }

                // For PTX payloads the catalog byte in the header picks the target client: meet
                // maps to calendar, location to PTX, small data to PTX data. Short payloads, other
                // message types and unknown catalogs are dropped.
                if (pkt.mContentType == Client.RESMGR_IB_PTX) {
                    if (pkt.mData.length < IXCConstant.IXC_PTX_MSG_HEADER_SIZE) {
                        break;
                    }
                    int messageType = pkt.mData[IXCConstant.IXC_PTX_MSG_OFFSET_TYPE];
                    int catalog = pkt.mData[IXCConstant.IXC_PTX_MSG_OFFSET_CAT];

                    if (messageType != IXCConstant.IXC_PTX_MSG_CONTENT_DATA) {
                        break;
                    } else {
                        if (catalog == IXCConstant.IXC_PTX_CAT_PT_MEET) {
                            log("got indication of push to meet");
                            contentType = Client.RESMGR_IB_CALENDAR;
                        } else if (catalog == IXCConstant.IXC_PTX_CAT_PTL) {
                            log("got indication of push to location");
                            contentType = Client.RESMGR_IB_PTX;
                        } else if (catalog == IXCConstant.IXC_PTX_CAT_PT_DATA) {
                            log("got indication of small data");
                            contentType = Client.RESMGR_IB_PTX_DATA;
                        } else {
                            log("unknown ptx data catalog, ignore");
                            break;
                        }
                    }
                }

                cli = mManager.getClientByType(contentType);
                if (cli != null) {
                    cli.sendInd(pkt);
                } else {
                    OLog.e(TAG, "unregistered content received: " + contentType);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replies use the request's message type OR-ed with 0x8000, except discover, which uses its
     * own response type.
     */
    private void handleIXC(iExCPacket pkt) {
        byte[] response = null;
        switch (pkt.mNMT) {
            case IXCConstant.IXC_REGISTER_REQ: // registration request
                // The client parsed from the request is answered even when registration fails;
                // only on success may it be stored in the manager.
                int result = mManager.registerClient(pkt.mClient, pkt.mRequest);
                pkt.mClient.sendRsp(result, pkt.mFingerprint, pkt.mNMT | 0x8000);
                break;
            case IXCConstant.IXC_REGISTER_QUERY_REQ: // registration query
            case IXCConstant.IXC_VERSION_QUERY_REQ:
                response = iExCPacket.mkRegQueryRsp();
                if (response != null) {
                    sendUDP(response, pkt.getAddr(), pkt.getPort());
                }
                break;
            case IXCConstant.IXC_LOCATION_REQ:
            case IXCConstant.IXC_VCARD_MYINFO_REQ:
            case IXCConstant.IXC_VCARD_CONTACTS_REQ:
            case IXCConstant.IXC_CALENDAR_REQ:
            case IXCConstant.IXC_PTX_DATA_REQ:
                if (!mSetup) {
                    OLog.e(TAG, "not yet register, ignore request");
                    break;
                }
                int contentType = pkt.mContentType;

                // Calendar, location and PTX data requests all go to the service as PTX content,
                // matching how fillDiscover advertises them.
                if ((pkt.mNMT == IXCConstant.IXC_CALENDAR_REQ)
                        || (pkt.mNMT == IXCConstant.IXC_LOCATION_REQ)
                        || (pkt.mNMT == IXCConstant.IXC_PTX_DATA_REQ)) {
                    contentType = Client.RESMGR_IB_PTX;
                }

                // Only a result field of 1 is forwarded. A failed send turns it into 3 in the
                // reply, while a null packet from mkSimpleData leaves it at 1.
                if (pkt.mResult == 1) {
                    byte[] ind = iExPacket.mkSimpleData(pkt.mFingerprint, pkt.mContentVersion,
                            contentType, pkt.mData);
                    if (ind != null) {
                        boolean ok = sendUDP(ind, mIEAddr, getIEPort());
                        if (!ok) {
                            pkt.mResult = 3;
                        }
                    } else {
                        OLog.e(TAG, "fail to create simple data");
                    }
                } else {
                    OLog.e(TAG, "ignore wrong packet");
                }
                if (pkt.mClient != null) {
                    pkt.mClient.sendRsp(pkt.mResult, pkt.mFingerprint, pkt.mNMT | 0x8000);
                }
                break;
            case IXCConstant.IXC_SEND_DISCOVER_REQ: // discover query
                if (!mSetup) {
                    OLog.e(TAG, "not yet register, ignore request");
                    break;
                }

                // Answered with 3 until both setup confirmations arrive. With no advertising
                // clients nothing is sent, but the client still gets 1.
                result = pkt.mResult;
                if (result == 1) {
                    if (!mPendingRegistrateServer && !mPendingRegistratePriority) {
                        byte[] discovers = DiscoverData.mkDiscover();
                        if (discovers != null) {
                            byte[] discover = iExPacket.mkDiscover(1, discovers);
                            if (!sendUDP(discover, mIEAddr, getIEPort())) {
                                result = 3;
                            }
                        }
                    } else {
                        result = 3;
                    }
                }
                if (pkt.mClient != null) {
                    pkt.mClient.sendRsp(result, pkt.mFingerprint, IXCConstant.IXC_DISCOVERY_RES);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any other packet type, including null, is ignored.
     */
    public void handlePacket(PtxPacket packet) {
        if (packet instanceof iExPacket) {
            handleIE((iExPacket) packet);
        } else if (packet instanceof iExCPacket) {
            handleIXC((iExCPacket) packet);
        }
    }

    /**
     * Writes only while DEBUG is true.
     */
    private void log(String s) {
        if (DEBUG) {
            OLog.d(TAG, s);
        }
    }
}
