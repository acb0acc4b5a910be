/*
 * Runs the iExchange engine as a single shared instance: init stores the call tracker and, on its
 * first call only, builds the instance. The constructor starts a looper thread, initialises the
 * iExEngine and iExRR singletons, then starts a receiver thread if both of their sockets exist.
 * The receiver blocks on the engine socket, parses each datagram on its own thread and posts the
 * result to ServiceHandler, which hands it to mEngine.handlePacket on the looper thread.
 * iExRRThread turns dispatch call states into message codes on a handler bound to that same
 * looper.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.motorola.ptt.frameworks.dispatch.DetailedDispatchCallState;
import com.motorola.ptt.frameworks.dispatch.DispatchManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenCallTracker;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class iExEngineMain {
    public static final boolean              DEBUG         = false;
    private static final String              TAG           = "MOT_iExEngine-Omega";

    /**
     * Codes posted by iExRRThread.onDispatchStateChanged; its handler acts only on CONNECTING (1),
     * states without their own case become INVALID (7), and code 6 is not produced by that
     * mapping.
     */
    public static final int                  DISPATCH_CALL_STATE_IDLE_MSG             = 0;
    public static final int                  DISPATCH_CALL_STATE_CONNECTING_MSG       = 1;
    public static final int                  DISPATCH_CALL_STATE_TALKING_MSG          = 2;
    public static final int                  DISPATCH_CALL_STATE_LISTENING_MSG        = 3;
    public static final int                  DISPATCH_CALL_STATE_LISTEN_INHIBIT_MSG   = 4;
    public static final int                  DISPATCH_CALL_STATE_TALK_INHIBIT_MSG     = 5;
    public static final int                  DISPATCH_CALL_STATE_DISCONNECTED_MSG     = 6;
    public static final int                  DISPATCH_CALL_STATE_INVALID_MSG          = 7;

    private Context                          mContext;
    private static iExEngineMain             mInstance   = null;

    private iExEngine                        mEngine;
    private iExRR                            mRR;
    /**
     * Replaced on every init call, but only read while the single instance is being built, where
     * it is passed to iExRR.init.
     */
    private static IdenCallTracker           mCT;

    private iExEngineReceiver                mReceiver;
    private Looper                           mServiceLooper;
    private ServiceHandler                   mServiceHandler;

    /**
     * Must run before the engine is used; later calls create nothing new and only replace mCT.
     */
    public static void init(Context context, IdenCallTracker ct) {
        writeLog("Entering iExEngineMain Init()");

        mCT = ct;
        if (mInstance == null) {
            writeLog("iExEngineMain mInstance is null");
            mInstance = new iExEngineMain(context);
        }
        writeLog("Leaving iExEngineMain Init()");
    }

    public iExEngineMain(Context context) {
        writeLog("Entering iExEngineMain()");

        mContext = context;

        // Looper thread, created with priority 10, on which every handlePacket call runs, so
        // packets are handled one at a time in the order they were posted.
        HandlerThread enginethread = new HandlerThread(TAG, 10);
        enginethread.start();
        writeLog("iExEngineMain() enginethread started");

        mServiceLooper = enginethread.getLooper();
        // If no looper is returned, mServiceHandler stays null and the receiver drops every parsed
        // packet.
        if (mServiceLooper != null) {
            mServiceHandler = new ServiceHandler(mServiceLooper);
            writeLog("iExEngineMain() mServiceHandler started");
        }

        // Each singleton is initialised before getInstance; mEngine must be set before the
        // receiver is built, because its constructor reads mEngine.getSocket().
        iExEngine.init(mContext);
        mEngine = iExEngine.getInstance();

        iExRR.init(mContext, mCT);
        mRR = iExRR.getInstance();

        // No receiver thread is started here unless both the engine and RR sockets are non-null.
        if ((mEngine.mSocket != null) && (mRR.mSocket != null))
        {
            new Thread(new iExEngineReceiver()).start();
            writeLog("iExEngineMain() iExEngineReceiver thread started");

            writeLog("Leaving iExEngineMain()");
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            writeLog("iExEngineMain handleMessage in");

            // In this file the only sender is the receiver, which always puts a non-null parsed
            // iExPacket in msg.obj.
            mEngine.handlePacket((iExPacket)msg.obj);

            writeLog("iExEngineMain handleMessage out");
        }
    }

    private class iExEngineReceiver implements Runnable {
        /**
         * Largest datagram read in one receive; DatagramSocket discards any bytes beyond this
         * size.
         */
        private static final int IE_MAX_BUFF_SIZE = 1500;

        private DatagramSocket mSocket;
        private byte[] mBuffer;

        public iExEngineReceiver() {
            writeLog("Entering iExEngineMain iExEngineReceiver()");

            // One buffer is allocated here and reused for every datagram this receiver reads.
            mBuffer = new byte[IE_MAX_BUFF_SIZE];
            mSocket = mEngine.getSocket();

            writeLog("Leavinging iExEngineMain iExEngineReceiver()");
        }

        public void run() {
            while (true) {
                iExPacket pkt;
                DatagramPacket packet;
                try {
                    // A new DatagramPacket each pass restores the full 1500-byte length, because
                    // receive shrinks the packet length to the size of the last datagram.
                    packet = new DatagramPacket(mBuffer, mBuffer.length);
                    mSocket.receive(packet);
                } catch (IOException ex) {
                    OLog.e(TAG, "fatal error in receiver", ex);
                    break;
                }
                writeLog("iExEngineMain iExEngineReceiver() received a packet on socket");
                // Parsing runs on this receiver thread; a null result, or a missing handler,
                // discards the datagram without queuing anything.
                pkt = mEngine.parsePacket(packet);
                if ((pkt != null) && (mServiceHandler != null)) {
                    Message msg = mServiceHandler.obtainMessage();

                    msg.obj     = (Object)pkt;
                    mServiceHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Thread named TAG at maximum priority that holds the dispatch-state mapping and mHandler;
     * run() is not overridden in this class.
     */
    private class iExRRThread extends Thread {
        public DispatchManager mDispatchManager;

        public iExRRThread() {
            super(TAG);

            setPriority(Thread.MAX_PRIORITY);
        }

        /**
         * Posts the message code for the given state to mHandler, so the reaction runs on the
         * engine looper thread rather than the caller's; for example, CONNECTING posts code 1.
         */
        protected void onDispatchStateChanged(DetailedDispatchCallState detailedState) {
            switch (detailedState.getState()) {
                case DispatchManager.DETAILED_DISPATCH_CALL_STATE_IDLE_OR_DISCONNECTED:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_IDLE_MSG));
                    break;

                case DispatchManager.DETAILED_DISPATCH_CALL_STATE_CONNECTING:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_CONNECTING_MSG));
                    break;

                case DispatchManager.DETAILED_DISPATCH_CALL_STATE_TALKING:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_TALKING_MSG));
                    break;

                case DispatchManager.DETAILED_DISPATCH_CALL_STATE_LISTENING:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_LISTENING_MSG));
                    break;

                case DispatchManager.DETAILED_DISPATCH_CALL_STATE_LISTEN_INHIBIT:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_LISTEN_INHIBIT_MSG));
                    break;

                case DispatchManager.DETAILED_DISPATCH_CALL_STATE_TALK_INHIBIT:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_TALK_INHIBIT_MSG));
                    break;

                default:
                    mHandler.sendMessage(mHandler.obtainMessage(DISPATCH_CALL_STATE_INVALID_MSG));
            }

         }

        /**
         * Bound to mServiceLooper, the thread ServiceHandler also uses, so RR work never runs at
         * the same time as packet handling; only code 1 does anything, asking iExRR to check the
         * next priority datagram with true.
         */
        public Handler mHandler = new Handler(mServiceLooper) {

            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    case DISPATCH_CALL_STATE_CONNECTING_MSG:
                        mRR.iExchangeCheckNextPriorityDatagram(true);
                        break;
                }
             }
        };
    }

    public static void writeLog(byte[] data) {
    }

    /**
     * Appends the decimal number to the text, so ("size:", 3) passes "size:3" to the
     * single-argument overload.
     */
    public static void writeLog(String msg, int num)
    {
        writeLog(msg + Integer.toString(num));
    }

    public static void writeLog(String msg) {
    }
}
