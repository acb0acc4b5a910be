/*
 * Starts IXC with two threads: a background HandlerThread that handles packets, and a receiver
 * thread that blocks on the datagram socket taken from Engine. The receiver passes each datagram
 * through Engine.parsePacket and posts any non-null result as a Message. ServiceHandler hands it
 * to Engine.handlePacket on the looper thread, so packets are handled one at a time in arrival
 * order. A repeated init keeps the existing threads and queues an Engine reset instead.
 */
package com.motorola.ptt.ptx.ixc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class iExCMain {

    private static final String TAG = "MOT_IXCMain";

    private static iExCMain sInstance = null;

    /**
     * Every init call rewrites this value, repeated calls included.
     */
    public static int sIEPort = 0;

    private IXCReceiver mReceiver;

    private Engine mEngine;

    private Context mContext;

    private ServiceHandler mServiceHandler;

    private Looper mServiceLooper;

    public static void init(Context context, int iExPort) {
        sIEPort = iExPort;
        OLog.e(TAG, "Initialize IXC, iEx at port : " + sIEPort);
        if (sInstance == null) {
            sInstance = new iExCMain(context);
        } else {
            // Restart, previous registration which
            // already exist. Need to register again.
            OLog.w(TAG, "Ap iexchange restarted, register again");
            sInstance.reset();
        }
    }

    /**
     * Posting puts the reset on the handler thread, so it never overlaps handlePacket and runs
     * after packets already queued.
     */
    public void reset() {
        mServiceHandler.post(new Runnable() {
            public void run() {
                mEngine.reset();
            }
        });
    }

    private iExCMain(Context context) {
        mContext = context;
        HandlerThread thread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started first, because getLooper returns null for a thread that is
        // not alive.
        thread.start();

        mServiceLooper = thread.getLooper();
        if (mServiceLooper != null)
            mServiceHandler = new ServiceHandler(mServiceLooper);
        new Thread(new IXCReceiver()).start();
    }

    private class IXCReceiver implements Runnable {
        private static final int IXC_MAX_BUFF_SIZE = 1500;

        private byte[] mBuffer = new byte[IXC_MAX_BUFF_SIZE];

        private DatagramSocket mSocket;

        public void run() {
            Engine.init(mContext);
            mEngine = Engine.getInstance();
            mSocket = mEngine.getIXCSocket();

            while (true) {
                DatagramPacket pkt;

                try {
                    // A fresh packet each pass restores the full buffer length, which receive
                    // shrinks to the size of each datagram; the buffer itself is overwritten every
                    // time.
                    pkt = new DatagramPacket(mBuffer, mBuffer.length);

                    mSocket.receive(pkt);
                } catch (IOException ie) {
                    OLog.e(TAG, "fatal error in receiver", ie);
                    return;
                }

                PtxPacket ptxPkt = mEngine.parsePacket(pkt);
                if (ptxPkt != null) {
                    Message msg = mServiceHandler.obtainMessage();
                    msg.obj = ptxPkt;
                    mServiceHandler.sendMessage(msg);
                }
            }
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            mEngine.handlePacket((PtxPacket) msg.obj);
        }
    }
}
