/*
 * Handles call alerts on top of GenericCallInterface: outgoing alerts are dialed, announced with a
 * tone and logged as outgoing events, while incoming alert connections are either shown through
 * CallAlertReceiver or, when a telephony call is active, recorded as missed. Every handler filters
 * on CallAlertConnection, so other connection types reaching the shared dispatch callbacks are
 * ignored here. mIsMissedCall, set by the missed path, tells the base disconnect handling to skip
 * the duration update and wake-state request for that alert.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.CallAlertReceiver;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.os.AsyncResult;

public class AlertCallInterface extends GenericCallInterface {
    private static final String TAG = "AlertCallInterface";

    private long mCallStartTime = 0;
    private MissedEventRecord mMissedEventRecord;

    public AlertCallInterface(Context context, Dispatch ipDispatch, MainService.MainServiceBinder binder) {
        super(context, ipDispatch, binder);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean dialCall(String callHomeId, boolean isOmicron) throws DispatchCallStateException {

        // The base check fails while a telephony call is active and shows an error; in that case
        // nothing is dialed or logged.
        boolean result = super.dialCall(callHomeId);
        if (result) {
            mIpDispatch.dialCallAlert(callHomeId, isOmicron ? Dispatch.Technology.OMICRON : Dispatch.Technology.NDM);
            // 3 marks an alert as the current call type; the base resets it to 0 on disconnect.
            mCurrentCallType = 3;

            PttTonePlayer.startTone(mContext, 2);
            // Masks all voice services, with the phone app as source, while the outgoing alert is
            // in progress.
            mIpDispatch.maskServices(ServiceMask.ALL_VOICE_SERVICES, true, ServiceMask.SOURCE_PHONE_APP);

            mCallStartTime = System.currentTimeMillis();

            ConversationEvent evt = new ConversationEvent();
            evt.setDirection(ConversationEvent.EventDirection.Outgoing);
            evt.setType(ConversationEvent.EventType.Alert);
            evt.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());
            // record outgoing Alert history
            new ConversationEventDAO().addEvent(mContext, callHomeId, evt);
        }

        return result;
    }

    @Override
    protected void processIncomingCall(DispatchConnection c) {
        if (c instanceof CallAlertConnection) {
            super.processIncomingCall(c);

            mCurrentCallType = 3;

            mMissedEventRecord = mBinder.getMissedRecorder();
            // Both conditions are needed: without a missed-event recorder the alert is shown and
            // logged normally even during a telephony call.
            if (mBinder.isTelephonyCallActive() && mMissedEventRecord != null) {
                onMissedAlert(c);
            } else {
                // let the receiver show the incoming alert
                Intent it = new Intent();
                it.setAction("com.motorola.ptt.SHOW_IN_CALL_ALERT");
                it.putExtra("address",
                        ((CallAlertConnection) c).getAddress());
                it.setClass(mContext, CallAlertReceiver.class);
                mContext.sendBroadcast(it);
                // add call log
                addAlertCallLog(c, false);
            }
        }
    }

    @Override
    protected void onDispatchDisconnect(AsyncResult result) {
        DispatchConnection c = (DispatchConnection) result.result;
        if (c instanceof CallAlertConnection) {
            // Base handling runs first so it can read mIsMissedCall before the flag is cleared
            // here.
            super.onDispatchDisconnect(result);
            mIsMissedCall = false;
        }
    }

    private void onMissedAlert(DispatchConnection c) {
        // Set before logging so that the coming disconnect is treated as missed.
        mIsMissedCall = true;
        mMissedEventRecord.addMissedItem(0,
                ((CallAlertConnection) c).getAddress());

        MDTAudioSystem mMDTAudioSystem = mBinder.getMDTAudioSystem();

        // The tone is skipped when there is no audio system or when the dispatch mode is 2.
        if (mMDTAudioSystem != null && NDMAudioManager.getDispatchMode() != 2) {
            mMDTAudioSystem.startTone(24);
        }

        // add call log
        addAlertCallLog(c, true);
    }

    /**
     * Logs an incoming private alert under the caller's address, flagged as missed or not.
     */
    private void addAlertCallLog(DispatchConnection c, boolean isMissed) {
        ConversationEvent evt = new ConversationEvent();
        evt.setDirection(ConversationEvent.EventDirection.Incoming);
        evt.setMissed(isMissed);
        evt.setType(ConversationEvent.EventType.Alert);
        evt.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());

        new ConversationEventDAO().addEvent(mContext, ((CallAlertConnection) c).getAddress(), evt);
    }

}
