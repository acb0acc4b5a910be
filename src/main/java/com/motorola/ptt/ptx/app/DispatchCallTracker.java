/*
 * A process-wide tracker of the foreground dispatch call. Once started, it listens for Dispatch
 * state and disconnect events through a Handler and turns them into PTXApp private-call steps:
 * PcInit, PcPermitXmt, PcInhibitXmt and PcEnd. It also caches the peer number for later lookups
 * such as ContactUtils. newInstance must run before getInstance, and start must find MainApp's
 * service binder and dispatch, because several queries use ipDispatch without a null check.
 */
package com.motorola.ptt.ptx.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

public class DispatchCallTracker {

    private static final boolean LOCAL_LOGD = false;
    private static final String TAG = "MOT/PTX DispatchCallTracker";

    /**
     * Singleton set by the first newInstance call and never cleared.
     */
    private static DispatchCallTracker mTracker = null;
    private Context mContext;
    private boolean mStarted = false;
    /**
     * Set on every state change and by newPc; cleared only in endPc.
     */
    private boolean mInPc = false;
    private boolean mListening = false;
    private Dispatch ipDispatch;
    private MainService.MainServiceBinder mMainServiceBinder;

    /**
     * Peer number of the current or last private call. It is kept after PcEnd so that data
     * arriving after hang-up can still be attributed, and it is reset on every getCurrentPTT call.
     */
    private String mLastNumber = null;

    private static final int DISPATCH_STATE_CHANGED = 1;
    private static final int DISPATCH_DISCONNECT = 2;

    /**
     * Created with the no-argument constructor, so messages are handled on the Looper of the
     * thread that builds the tracker; msg.obj carries the AsyncResult posted by Dispatch.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DISPATCH_STATE_CHANGED:
                onDispatchStateChanged((AsyncResult) msg.obj);
                break;

                case DISPATCH_DISCONNECT:
                    onDispatchDisconnect((AsyncResult) msg.obj);
                    break;

            default:
                break;
            }
        }

    };

    private DispatchCallTracker(Context ctx) {

        mContext = ctx;

    }

    private void log(String s) {
        if (LOCAL_LOGD) {
            OLog.d(TAG, s);
        }
    }

    /**
     * Only the first call's context is kept; later calls return the existing tracker unchanged.
     */
    public static DispatchCallTracker newInstance(Context ctx) {
        if (mTracker == null) {
            mTracker = new DispatchCallTracker(ctx);
        }
        return mTracker;
    }

    public static DispatchCallTracker getInstance() {
        return mTracker;
    }

    private void onDispatchStateChanged(AsyncResult r) {
        DispatchCall.State state = (DispatchCall.State) r.result;
        onDispatchStateChanged(state);
    }

    /**
     * mInPc is forced true before the switch, so IDLE_OR_DISCONNECTED always reaches PcEnd. For
     * example, IDLE sets mInPc true, endPc calls PcEnd, and mInPc becomes false. LISTENING is the
     * only state that leaves mListening true.
     */
    private void onDispatchStateChanged(DispatchCall.State state) {
        mInPc = true;
        mListening = false;

        switch (state) {
        case IDLE_OR_DISCONNECTED:
            endPc();
            break;

        case CONNECTING: {
            // Captures the peer number before the PTX session is initialised.
            getCurrentPTT();
            PTXApp.getInstance().PcInit();
            break;
        }

        case TALKING: {
            DispatchConnection c = ipDispatch.getForegroundDispatchCall().getConnection();
            if (c != null && c.isAlive()) {
                // Transmit is permitted only on NDM connections while PTX is enabled; otherwise
                // TALKING changes nothing.
                if (c.getTechnology() == Dispatch.Technology.NDM && MainApp.isPTXEnabled()) {
                    PTXApp.getInstance().PcPermitXmt(true);
                }
            }
            break;
        }

        case LISTENING: {
            mListening = true;
            break;
        }

        case TALK_INHIBIT:
        case LISTEN_INHIBIT:
            PTXApp.getInstance().PcInhibitXmt();
            break;

        }
    }

    private void onDispatchDisconnect(AsyncResult r) {
        endPc();
    }

    public void start() {

        if (mStarted) {
            OLog.e(TAG, "Error! Dispatch call tracker already started before");
        } else {
            // The flag is set before the service check, so a start that finds no binder or
            // dispatch is not retried by a later call.
            mStarted = true;

            mMainServiceBinder = MainApp.getInstance().getMainServiceBinder();
            ipDispatch = MainApp.getInstance().getIpDispatch();

            if (mMainServiceBinder == null || ipDispatch == null) {
                log("There is no service when tracker is started !!!");

            } else {
                ipDispatch.registerForDispatchStateChanged(handler, DISPATCH_STATE_CHANGED, null);
                ipDispatch.registerForDispatchDisconnect(handler, DISPATCH_DISCONNECT, null);

                // Applies the current state at once, so a call already in progress is reflected
                // without waiting for the next event.
                onDispatchStateChanged(mMainServiceBinder.getDispatchDetailState());
            }
        }
    }

    /**
     * Returns the same flag as inPc.
     */
    public boolean inDispatch() {
        return mInPc;
    }

    public boolean inPc() {
        return mInPc;
    }

    private void endPc() {
        if (mInPc) {
            // save the last number of the pc if it is still empty
            if (TextUtils.isEmpty(mLastNumber)) {
                getCurrentPTT();
            }
            // PcEnd runs before the flag is cleared; the mInPc guard keeps repeated ends from
            // calling it while no call is marked active.
            PTXApp.getInstance().PcEnd();
            mInPc = false;
        }
    }

    public boolean isListening() {
        return mListening;
    }

    /**
     * Returns and caches null when dispatch is idle, when there is no live connection, or when the
     * call is a group call.
     */
    public String getCurrentPTT() {
        mLastNumber = null;

        if (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
            DispatchConnection c = ipDispatch.getForegroundDispatchCall().getConnection();
            if (c != null && c.isAlive()) {

                OLog.d(TAG, "Alive connection");
                // group calls have no single peer number
                if (!(c instanceof GroupCallConnection)) {
                    mLastNumber = c.getAddress();
                }
            }
        }
        return mLastNumber;
    }

    public String getLastPTT() {
        // Refreshes only while a call is marked active; after the call ends, the cached number
        // from that call is returned.
        if (mInPc && TextUtils.isEmpty(mLastNumber)) {
            getCurrentPTT();
        }
        return mLastNumber;
    }

    /**
     * Marks a call active and captures its peer number.
     */
    public void newPc() {
        mInPc = true;
        getCurrentPTT();
    }

    public String getMyPtt() {
        String ptt = null;

        if (ipDispatch != null) {
            ptt = ipDispatch.getDispatchId();
        }

        return ptt;

    }

    /**
     * Sends a PTT key down event for the given number.
     */
    public void onPttDown(String number) {

        // Does nothing when no binder was obtained, unlike onPttUp, which logs the failure.
        if (mMainServiceBinder != null) {
            mMainServiceBinder.processPttKeyEvent(0, number);
        }

    }

    public void onPttUp() {

        if (mMainServiceBinder != null) {
            mMainServiceBinder.processPttKeyEvent(1, null);
        } else {
            OLog.e(TAG, "onPttUp, cannot release floor, mMainServiceBinder is null!");
        }
    }

    public boolean isInTalkgroupCall() {
        if (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
            DispatchConnection c = ipDispatch.getForegroundDispatchCall().getConnection();
            if (c != null && c.isAlive() && c instanceof GroupCallConnection) {
                return true;
            }
        }
        return false;
    }

    public String getTalkerIdForTalkgroup() {
        String talkerId = null;

        if (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
            DispatchConnection c = ipDispatch.getForegroundDispatchCall().getConnection();
            if (c != null && c.isAlive() && c instanceof GroupCallConnection) {
                talkerId = ((GroupCallConnection) c).getTalkerId();
                // A talker id without an urban part gets the device's own urban id prefixed. For
                // example, own urban "100" and talker "1234" give "100*1234".
                if (talkerId != null && !DispatchNumberUtils.isUrbanPresent(talkerId)) {
                    talkerId = DispatchNumberUtils.getOwnUrbanId() + "*" + talkerId;
                }
            }
        }

        return talkerId;
    }

}
