/*
 * Base Handler for the call types: the constructor subscribes to four Dispatch events, and
 * handleMessage routes them to overridable hooks that subclasses narrow to their own connection
 * type. Subclasses set mCurrentCallType on dial or incoming, and it is reset to 0 before every
 * disconnect hook; mIsMissedCall, set by a subclass, makes disconnect handling skip the duration
 * update and wake request. Disconnect handling shows the error, updates the newest call event's
 * duration on a worker thread and schedules a delayed silent-join message, which a call becoming
 * alive cancels. onDestroy must be called to drop the four subscriptions.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PttErrorMsg;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

public abstract class GenericCallInterface extends Handler {
    private static final String TAG = "GenericCallInterface";

    protected static final Boolean DBG = false;
    protected Context mContext;

    protected MainService.MainServiceBinder mBinder;

    protected Dispatch mIpDispatch;

    /*
     * type of the current call
     */
    protected int mCurrentCallType;

    protected static final int SILENT_JOIN_TALK_GROUP = 100;

    // silent_join_talk_group_duration
    protected static final int SILENT_JOIN_TALK_GROUP_DURATION = 6 * 1000;

    protected static final int PROCESS_GROUP_CALL_CMD = 101;

    protected MainServiceMaskHandler mMainServiceMaskHandler;

    protected boolean mIsMissedCall;

    GenericCallInterface(Context context, Dispatch ipDispatch,
            MainService.MainServiceBinder binder) {
        mContext = context;
        mBinder = binder;
        mIpDispatch = ipDispatch;

        // message codes: 1 state changed, 2 disconnect, 3 new incoming, 4 service state changed
        mIpDispatch.registerForDispatchDisconnect(this, 2, null);
        mIpDispatch.registerForIncomingDispatchConnection(this, 3, null);
        mIpDispatch.registerForDispatchStateChanged(this, 1, null);
        mIpDispatch.registerForDispatchServiceStateChanged(this, 4,
                null);
    }

    public void handleMessage(Message msg) {
        AsyncResult result = null;
        switch (msg.what) {
            case 2:
                OLog.v(TAG, "handleMessage, DISPATCH_DISCONNECT");
                // Reset before the hook runs, so subclass disconnect handlers already see no
                // current call.
                mCurrentCallType = 0;
                result = (AsyncResult) msg.obj;
                onDispatchDisconnect(result);
                break;
            case 3:
                OLog.v(TAG, "handleMessage, DISPATCH_NEW_INCOMING");
                result = (AsyncResult) msg.obj;
                DispatchConnection c = (DispatchConnection) result.result;
                onDispatchNewIncoming(c);
                break;

            case 1:
                OLog.v(TAG, "handleMessage, DISPATCH_STATE_CHANGED");
                result = (AsyncResult) msg.obj;
                onDispatchStateChanged(result);
                break;
            case 4:
                result = (AsyncResult) msg.obj;
                onServiceStateChanged(result);
                break;
        }
    }

    public void onDestroy() {
        mIpDispatch.unregisterForDispatchDisconnect(this);
        mIpDispatch.unregisterForIncomingDispatchConnection(this);
        mIpDispatch.unregisterForDispatchStateChanged(this);
        mIpDispatch.unregisterForDispatchServiceStateChanged(this);
    }

    public void setServiceMaskHander(MainServiceMaskHandler handler) {
        mMainServiceMaskHandler = handler;
    }

    public int getCurrentConnection() {
        return mCurrentCallType;
    }

    /**
     * Only the precondition shared by subclasses: returns false and shows an error while a
     * telephony call is active; subclasses dial only when this returns true.
     */
    public boolean dialCall(String callHomeId) throws DispatchCallStateException {
        boolean ret = true;
        if (mBinder.isTelephonyCallActive()) {
            // show error msg here
            PttErrorMsg.showErrorMsgFromApp(mContext, 11);
            ret = false;
        }

        return ret;
    }

    protected void onServiceStateChanged(AsyncResult result) {

    }

    protected void onDispatchNewIncoming(DispatchConnection c) {
        // Null connections are dropped before reaching processIncomingCall.
        if (c != null) processIncomingCall(c);
    }

    protected Dispatch.DispatchState getDispatchState() {
        return mIpDispatch.getDispatchState();
    }

    private long mStartTime;

    protected void onDispatchStateChanged(AsyncResult ar) {
        DispatchCall.State callState = (DispatchCall.State) ar.result;
        if (callState == DispatchCall.State.CONNECTING) {
            // Start time for the duration written on disconnect; a call that never reports
            // CONNECTING keeps the previous start time.
            mStartTime = System.currentTimeMillis();
        }

        if (callState.isAlive()) {
            // A live call cancels any pending silent-join message scheduled by the last
            // disconnect.
            removeMessages(SILENT_JOIN_TALK_GROUP);
        }
    }

    protected void onDispatchDisconnect(AsyncResult result) {

        DispatchConnection c = (DispatchConnection) result.result;
        DispatchConnection.DisconnectCause cause = DispatchConnection.DisconnectCause.NORMAL_COMPLETE;
        DispatchConnection.DisconnectCause dis_cause = c.getDisconnectCause();
        int detailedCause = c.getDetailedDisconnectCause();
        // Errors are shown for every connection except outgoing call alerts.
        if (!(c instanceof CallAlertConnection) || c.isIncoming()) {
            if (dis_cause == DispatchConnection.DisconnectCause.GENERAL_ERROR) {
                PttErrorMsg.showErrorMsgFromService(mContext, dis_cause, detailedCause, true);
            } else {
                PttErrorMsg.showErrorMsgFromService(mContext, dis_cause, true);
            }
        }

        String address = c.getAddress();
        // Group calls are logged under '#' plus the integer setting 5 from NdmSettings, so a value
        // of 42 becomes #42.
        if (c instanceof GroupCallConnection) {
            NdmSettings ndmSettingsManager = NdmSettings.getInstance(mContext);
            int gid = ndmSettingsManager.getInt(5);
            address = "#" + gid;
        }
        final String finalAddress = address;

        if (!mIsMissedCall) {
            // Runs on a separate thread so the event read and update stay off the handler's
            // thread. Duration is whole seconds since CONNECTING: a call started at 10,000 ms and
            // ended at 25,500 ms gives 15.
            new Thread(new Runnable() {
                public void run() {
                    ConversationEventDAO dao = new ConversationEventDAO();

                    ConversationEvent event = dao.getNewestEvent(mContext, finalAddress);
                    // Only the newest event for the address is updated, and only if it is a call,
                    // so alerts keep no duration.
                    if (event != null && event.getType() == ConversationEvent.EventType.Call) {
                        event.setDuration(
                                (System.currentTimeMillis() - mStartTime) / 1000);
                        dao.updateEvent(mContext, event);
                    }
                }
            }).start();
            // Call alerts leave the wake state alone.
            if (!(c instanceof CallAlertConnection)) MainApp.requestWakeState(0);
        }

        // Clearing first keeps at most one silent-join message pending, due 6 seconds after the
        // latest disconnect.
        removeMessages(SILENT_JOIN_TALK_GROUP);
        Message msg = obtainMessage(SILENT_JOIN_TALK_GROUP);
        sendMessageDelayed(msg, SILENT_JOIN_TALK_GROUP_DURATION);
        // Reset here as well, so a missed flag affects only the disconnect that follows it.
        mIsMissedCall = false;

    }

    /**
     * Empty by default; subclasses override it to handle their own connection type.
     */
    protected void processIncomingCall(DispatchConnection c) {

    }
}
