/*
 * Keeps early-wakeup pings going while any of the sources SRC_SESSION, SRC_EARLY_WAKEUP_TARGET,
 * SRC_UI_ACTIVE or SRC_IN_CALL asks for them. startPing and stopPing set a per-source flag in
 * mIsPinging. A single EVENT_SEND_PING message runs as a loop on a dedicated HandlerThread,
 * sending one ping per tick and re-posting itself while mIsPingingSandServer is true. Each tick
 * picks the transport from mPingTarget: a UDP datagram for the server target, or an XMPP early
 * wakeup through mXmppRil for the echo target, a single user or a comma list. Payload sizes and
 * the in-call period come from per-MCC/MNC parameters parsed from a shared preference.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class SandPinger {
    private static final String TAG = "SandPinger";

    private static final boolean DBG = false;

    /**
     * Source ids index mIsPinging, and SRC_LAST sets both the array size and the range check in
     * startPing, so a new source must be numbered within it and SRC_LAST moved to match.
     */
    public static final int SRC_SESSION                   = 0;
    public static final int SRC_EARLY_WAKEUP_TARGET       = 1;
    public static final int SRC_UI_ACTIVE                 = 2;
    public static final int SRC_IN_CALL                   = 3;
    private static final int SRC_LAST                     = SRC_IN_CALL;

    public static final int  DEFAULT_SESSION_TIMER        = 20000;
    public static final int  DEFAULT_UI_ACTIVE_TIMER      = 20000;
    public static final int  DEFAULT_EARLY_WAKEUP_TIMER   = 20000;
    public static final int  DEFAULT_HANGTIME_TIMER       = 10000;
    /**
     * Delay between loop ticks whenever SRC_IN_CALL is not pinging; in call the period comes from
     * the early-wakeup parameters instead.
     */
    private static final long  DEFAULT_SAND_SERVER_PING_PERIOD = 2500L;

    private static final int MAX_UDP_PAYLOAD_SIZE           = 1024;
    /**
     * The first three payload bytes are the header: byte 0 stays zero from the fill in the
     * constructor, and bytes 1 and 2 hold the sequence number, high byte first.
     */
    private static final int UDP_PAYLOAD_HEADER_SIZE        = 3;

    public static final String OMEGA_SERVER_TARGET          = "ping-bot";
    public static final String OMEGA_SERVER_ECHO_TARGET     = "ping-bot-echo";

    /**
     * One flag per source; the send loop keeps running while any of them is true.
     */
    boolean[] mIsPinging = null;

    /**
     * True while the EVENT_SEND_PING loop should stay scheduled; startPing uses it to decide
     * whether a new loop must be started.
     */
    private boolean mIsPingingSandServer = false;
    private String mPingTarget           = OMEGA_SERVER_TARGET;

    private byte[] mUdpPayload;
    private DatagramSocket mUdpSocket = null;
    private InetAddress mUdpIp        = null;
    /**
     * Math.random() * 32767 truncates to 0..32766, and the send code wraps 32767 back to 0, so the
     * value stays a non-negative short that fits the two header bytes.
     */
    private short mSequenceNumber     = (short) (Math.random() * 32767);
    private int OMEGA_UDP_SERVER_PORT;
    private String OMEGA_UDP_SERVER_NAME;

    /**
     * Handler bound to mPingSenderThread; every send and every scheduled stop runs on that thread.
     */
    PingSender mPingSender;
    HandlerThread mPingSenderThread;

    private Map<String, InCallEwParamsData> mInCallEwParamsMap;
    private static SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener = null;
    private DispatchCommandsInterface mXmppRil;
    private IdenDispatchPhone mPhone;


    /**
     * The sender thread is started before its looper is read, because PingSender needs a running
     * looper to be built. The initial sequence number is written into the header here as well.
     */
    public SandPinger(IdenDispatchPhone phone) {
        mPhone = phone;
        mXmppRil = phone.mXmppRil;
        mUdpPayload = new byte[MAX_UDP_PAYLOAD_SIZE];
        Arrays.fill(mUdpPayload, (byte) 0);
        mUdpPayload[1] = (byte) (mSequenceNumber >> 8 & 0xff);
        mUdpPayload[2] = (byte) (mSequenceNumber & 0xff);

        mPingSenderThread = new HandlerThread("PingSender");
        mPingSenderThread.start();

        Looper looper = mPingSenderThread.getLooper();
        mPingSender = new PingSender(looper);

        mIsPinging = new boolean[SRC_LAST + 1];
        for (int i = 0; i < mIsPinging.length; i++) {
            mIsPinging[i] = false;
        }

        // Read In Call Early Wake Up configs and put them in a map
        String data = PreferenceManager.getDefaultSharedPreferences(mPhone.getContext())
                .getString("preference_in_call_ew_params",
                        "0,2500,0,false,512");

        mInCallEwParamsMap = InCallEwParamsData.decodeInCallEwParams(data);
        initSharedPrefsListener();
    }

    /**
     * Pings the UDP server target for this source.
     */
    public void startPing(int src, int maxDurationMillis) {
        startPing(src, OMEGA_SERVER_TARGET, maxDurationMillis);
    }

    public void startPing(int src, String target, int maxDurationMillis) {
        startPing(src, target, maxDurationMillis, target);
    }

    /**
     * Marks the source active and takes the new target; a null target keeps the current
     * mPingTarget. The send loop is restarted at once when nothing was running or the target
     * changed, and pending sends are removed first so that only one loop exists. For
     * maxDurationMillis, a positive value replaces any pending auto-stop for this source, 0
     * cancels it so the source runs until stopPing, and a negative value leaves a pending stop in
     * place. A src outside 0..SRC_LAST throws.
     */
    public void startPing(int src, String target, int maxDurationMillis,
                          String descriptor) {

        if (!MainApp.isOmegaServerEnabled()) {
            return;
        }

        OLog.v(TAG, "+startSandPing(" + srcToString(src) + ", " + descriptor
                + ", " + maxDurationMillis + ")");

        if (src > SRC_LAST || src < 0) {
            throw new RuntimeException("invalid src: " + src + "!");
        }

        // Customer KPIs - Begin
        if (src == SRC_SESSION) {
            OLog.customerKpi("UI Inactive", Dispatch.Technology.NDM);
        } else if (src == SRC_EARLY_WAKEUP_TARGET) {
            OLog.customerKpi("UI Active " + descriptor, Dispatch.Technology.NDM);
        }
        // Customer KPIs - End

        mIsPinging[src] = true;
        boolean newPingerRequired = false;

        if (target != null) {
            // Interrupt early wakeup pings if we are going to Ping the server.
            if (src != SRC_EARLY_WAKEUP_TARGET && mIsPinging[SRC_EARLY_WAKEUP_TARGET] && changedTargetToServer(target)) {
                stopPing(SRC_EARLY_WAKEUP_TARGET);
            }
        }

        // Example: the loop is already pinging ping-bot and another source asks for ping-bot, so
        // there is no restart and the existing cadence continues; asking for ping-bot-echo instead
        // restarts the loop immediately.
        if (!mIsPingingSandServer || (target != null && !target.equals(mPingTarget))) {
            newPingerRequired = true;
        }

        if (target != null) {
            mPingTarget = target;
        }

        mIsPingingSandServer = true;

        if (newPingerRequired) {
            mPingSender.removeMessages(PingSender.EVENT_SEND_PING);
            mPingSender.sendMessage(mPingSender.obtainMessage(PingSender.EVENT_SEND_PING));
        }

        if (maxDurationMillis == 0) {
            // removeMessages compares obj by identity. Autoboxing reuses the cached Integer for
            // small values, so the boxed src here is the same object that was posted.
            mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, src);
        } else if (maxDurationMillis > 0) {
            mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, src);
            mPingSender.sendMessageDelayed(mPingSender
                    .obtainMessage(PingSender.EVENT_STOP_SAND_PING, src),
                    maxDurationMillis);
        }
    }

    /**
     * Clears the source flag. When no source remains, it cancels the send loop and closes the UDP
     * socket, which the next ping reopens. A call for a source that is not active returns early
     * without side effects, so repeated stops and the loop in stopAllPings change nothing further.
     */
    public void stopPing(int src) {

        if (!MainApp.isOmegaServerEnabled()) {
            return;
        }

        OLog.v(TAG, "+stopSandPing(" + srcToString(src) + ")");

        if (!mIsPinging[src]) {
            return;
        }

        mIsPinging[src] = false;
        // Customer KPIs - Begin
        if (src == SRC_SESSION || src == SRC_EARLY_WAKEUP_TARGET) {
            // "UI Done" is logged only once both the session source and the early-wakeup source
            // are off.
            if (mIsPinging[SRC_SESSION] == false &&
                mIsPinging[SRC_EARLY_WAKEUP_TARGET] == false) {
                OLog.customerKpi("UI Done", Dispatch.Technology.NDM);
            }
        }
        // Customer KPIs - End

        boolean stillPinging = false;
        for (int i = 0; i <= SRC_LAST; i++) {
            if (mIsPinging[i]) {
                stillPinging = true;
            }
        }

        // Ending early wakeup points any remaining sources back at the UDP server target on the
        // next tick.
        if (src == SRC_EARLY_WAKEUP_TARGET) {
            mPingTarget = OMEGA_SERVER_TARGET;
        }

        if (!stillPinging) {
            OLog.v(TAG, "stopPing, no more sources pinging");
            mPingSender.removeMessages(PingSender.EVENT_SEND_PING);
            mIsPingingSandServer = false;

            if (mUdpSocket != null) {
                mUdpSocket.close();
                mUdpSocket = null;
            }
        }

        // Cancels this source's pending auto-stop. When this call came from EVENT_STOP_SAND_PING,
        // that message has already been delivered.
        mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, src);
    }

    public void stopAllPings() {
        for (int i = 0; i <= SRC_LAST; i++) {
            stopPing(i);
        }
    }

    private static String srcToString(int src) {
        String s;
        switch (src) {
        case SRC_SESSION: s = "SRC_SESSION"; break;
        case SRC_EARLY_WAKEUP_TARGET: s = "SRC_EARLY_WAKEUP_TARGET"; break;
        case SRC_UI_ACTIVE: s = "SRC_UI_ACTIVE"; break;
        case SRC_IN_CALL: s = "SRC_IN_CALL"; break;
        default: s = "<unknown src (" + src + ")>"; break;
        }
        return s;
    }

    /**
     * Runs on mPingSenderThread. EVENT_SEND_PING is one tick of the ping loop, and
     * EVENT_STOP_SAND_PING carries the boxed source id to stop.
     */
    private class PingSender extends Handler {

        private static final int EVENT_SEND_PING = 1;
        private static final int EVENT_STOP_SAND_PING = 2;

        public PingSender(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            case EVENT_SEND_PING:
                long interval = DEFAULT_SAND_SERVER_PING_PERIOD;

                // A ping goes out only for an active early-wakeup source or when the dispatch
                // network is not Wi-Fi; in either case the tick still schedules the next one
                // below.
                if (mIsPinging[SRC_EARLY_WAKEUP_TARGET] || mPhone.getIpDispatchNetworkType() != ConnectivityManager.TYPE_WIFI) {
                    // We send early wakeups even in the presence of in Call Pings
                    String mccMnc = mPhone.getCurrentMccMnc();
                    // Parameters are looked up on every tick, so a changed MCC/MNC or a reloaded
                    // preference takes effect on the next send.
                    InCallEwParamsData params = getInCallEwParams(mccMnc);

                    if (OMEGA_SERVER_TARGET.equals(mPingTarget)) {
                        try {
                            if (prepareUdpPingSocket()) {
                                // The sequence number is written just before sending and is
                                // incremented only after send returns, so a failed send reuses the
                                // same number.
                                mUdpPayload[1] = (byte) (mSequenceNumber >> 8 & 0xff);
                                mUdpPayload[2] = (byte) (mSequenceNumber & 0xff);
                                OLog.d(TAG, "UDP EW " + mSequenceNumber);

                                // The size is clamped to at least the three header bytes; for
                                // example, a fastDormancySize of 0 sends only the header.
                                int payloadSize = params.fastDormancySize;
                                if (payloadSize < UDP_PAYLOAD_HEADER_SIZE) {
                                    payloadSize = UDP_PAYLOAD_HEADER_SIZE;
                                }

                                mUdpSocket.send(new DatagramPacket(mUdpPayload, payloadSize,
                                        mUdpIp, OMEGA_UDP_SERVER_PORT));

                                if (mSequenceNumber == 32767) {
                                    mSequenceNumber = 0;
                                } else {
                                    mSequenceNumber++;
                                }
                            }

                        } catch (IOException | NullPointerException ignored) {
                        }
                    } else if (OMEGA_SERVER_ECHO_TARGET.equals(mPingTarget)) {
                        int payloadSize = 0;
                        boolean send = true;
                        // During a call, a LISTENING call sends nothing unless sendInAllStates is
                        // set, ringing states use fastDormancySize, and other states use size;
                        // outside a call fastDormancySize is used.
                        if (mIsPinging[SRC_IN_CALL]) {
                            if (!params.sendInAllStates && mPhone.getForegroundDispatchCall().getState() == DispatchCall.State.LISTENING) {
                                send = false;
                            } else if (mPhone.getForegroundDispatchCall().getState() == DispatchCall.State.RINGING
                                    || mPhone.getForegroundDispatchCall().getState() == DispatchCall.State.REMOTE_RINGING) {
                                payloadSize = params.fastDormancySize;
                            } else {
                                payloadSize = params.size;
                            }
                        } else {
                            payloadSize = params.fastDormancySize;
                        }

                        if (send) {
                            mXmppRil.sendEarlyWakeup(mPingTarget + "." + XmppAccount.getDomain(), payloadSize);
                        }
                    } else {
                        // Any other target is a single user, which gets the account domain
                        // appended, or a comma-separated list, which is passed unchanged to the
                        // bulk request.
                        if (mPingTarget.indexOf(",") == -1) {
                            mXmppRil.sendEarlyWakeup(mPingTarget + "@" + XmppAccount.getDomain(), params.fastDormancySize);
                        } else {
                            mXmppRil.sendBulkEarlyWakeup(mPingTarget, params.fastDormancySize);
                        }
                    }
                }

                // The binding request is sent on every tick, whether or not a ping went out,
                // except while SRC_IN_CALL is active.
                if (MainApp.getInstance().isOmicronAllowed() && !mIsPinging[SRC_IN_CALL]) {
                    mXmppRil.startBindingRequest();
                }

                // The loop reschedules only while this flag is set; stopPing clears it and removes
                // EVENT_SEND_PING, which ends the chain.
                if (mIsPingingSandServer) {
                    interval = DEFAULT_SAND_SERVER_PING_PERIOD;
                    if (mIsPinging[SRC_IN_CALL]) {
                        // Use Early Wakeup configs for in Call ping frequency
                        interval = getInCallEwParams(mPhone.getCurrentMccMnc()).freq;
                    }
                    sendMessageDelayed(obtainMessage(EVENT_SEND_PING), interval);

                }

                break;

            case EVENT_STOP_SAND_PING:
                // obj is the Integer posted by startPing for this source.
                int src = (Integer) msg.obj;
                stopPing(src);
                break;
            }

        }
    }

    /**
     * True when newTarget is one of the two server targets and differs from the current one.
     * Example: current ping-bot and new ping-bot-echo gives true; the same target given again
     * gives false.
     */
    public boolean changedTargetToServer(String newTarget) {

        return (!mPingTarget.equals(OMEGA_SERVER_TARGET) && newTarget.equals(OMEGA_SERVER_TARGET))
                || (!mPingTarget.equals(OMEGA_SERVER_ECHO_TARGET) && newTarget.equals(OMEGA_SERVER_ECHO_TARGET));
    }

    /**
     * Resolves the server address and opens the socket only when needed, caching both. A failure
     * leaves the field null so the next tick retries. The server preference is read only while
     * mUdpIp is null, so once an address has resolved it is kept for the life of this object.
     */
    private boolean prepareUdpPingSocket() {

        if (mUdpIp == null) {
            updateUdpServerParams();
            try {
                mUdpIp = InetAddress.getByName(OMEGA_UDP_SERVER_NAME);
            } catch (UnknownHostException e) {
                mUdpIp = null;
            }
        }

        if (mUdpSocket == null) {
            try {
                mUdpSocket = new DatagramSocket();
            } catch (SocketException e) {
                mUdpSocket = null;
            }
        }

        return ((mUdpIp != null) && (mUdpSocket != null));

    }

    /**
     * Splits a host:port preference at the first colon; for example, name:9000 gives host name and
     * port 9000. An empty preference falls back to the built-in host with port 11000.
     */
    void updateUdpServerParams() {
        String udpServerString = PreferenceManager.getDefaultSharedPreferences(
        MainApp.getInstance()).getString("preference_early_wakeup_server_address", "");

        if (!udpServerString.equals("")) {
            int i = udpServerString.indexOf(':');
            OMEGA_UDP_SERVER_NAME = udpServerString.substring(0, i);
            OMEGA_UDP_SERVER_PORT = Integer.parseInt(udpServerString.substring(i + 1,
                    udpServerString.length()));
        } else {
            OMEGA_UDP_SERVER_PORT = 11000;
            OMEGA_UDP_SERVER_NAME = "pbudp.pingserver.example";
        }
    }

    /**
     * Falls back from the exact MCC/MNC to the entry keyed "0", then to default-constructed
     * parameters, so this never returns null.
     */
    private InCallEwParamsData getInCallEwParams(String mccMnc) {
        InCallEwParamsData params = mInCallEwParamsMap.get(mccMnc);
        if (params == null) {
            params = mInCallEwParamsMap.get("0");

            if (params == null) {
                params = new InCallEwParamsData();
            }
        }

        return params;
    }

    /**
     * The listener is kept in a static field, which holds the strong reference while the
     * preferences object holds only a weak one. Only the first instance to reach this point
     * registers it, and the listener updates that instance's map.
     */
    private void initSharedPrefsListener() {
        if (mSharedPrefsListener == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mPhone.getContext());
            mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (key.equals("preference_in_call_ew_params")) {
                        // Read In Call Early Wake Up configs again if they changed
                        String data = sharedPreferences.getString("preference_in_call_ew_params",
                                "0,2500,0,false,512");

                        OLog.d(TAG, "SHARED_PREF_IN_CALL_EW_PARAMS changes: " + data);
                        mInCallEwParamsMap = InCallEwParamsData.decodeInCallEwParams(data);
                    }
                }
            };
            sp.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
        }
    }
}
