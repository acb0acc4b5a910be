/*
 * Handles crowd group calls on top of GenericCallInterface: dialing a crowd logs an outgoing crowd
 * call event, an incoming live crowd connection opens PrivateCallActivity in crowd mode, and a
 * disconnect caused by a bad crowd version or an unknown crowd makes CrowdManager query all crowds
 * again. Incoming handling also broadcasts ACTION_CALL_ALERT_LATER to CallAlertReceiver for each
 * connection passed in, not only crowd ones.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.CallAlertReceiver;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.os.AsyncResult;

public class CrowdCallInterface extends GenericCallInterface {

    private static final String TAG = "CrowdCallInterface";

    /**
     * Holds the same context the base constructor stores, set right after super returns.
     */
    private Context mContext;

    public CrowdCallInterface(Context context, Dispatch ipDispatch, MainService.MainServiceBinder binder) {
        super(context, ipDispatch, binder);
        mContext = context;
    }

    @Override
    protected void onDispatchDisconnect(AsyncResult result) {
        DispatchConnection c = (DispatchConnection) result.result;
        // The cause is read before the type check, so it is fetched for every disconnecting
        // connection.
        DispatchConnection.DisconnectCause cause = c.getDisconnectCause();

        if (c instanceof CrowdCallConnection) {
            // Base handling first shows any error and updates the event duration; the crowd list
            // refresh follows.
            super.onDispatchDisconnect(result);
            if (cause == DispatchConnection.DisconnectCause.BAD_CROWD_VERSION) {
                CrowdManager.getInstance().queryAllCrowds();
            } else if (cause == DispatchConnection.DisconnectCause.CROWD_NOT_FOUND) {
                CrowdManager.getInstance().queryAllCrowds();
            }
        }
    }

    @Override
    protected void processIncomingCall(DispatchConnection c) {
        super.processIncomingCall(c);
        // show in call interface
        if (c.isAlive() && c instanceof CrowdCallConnection) {
            // 7 marks a crowd call as the current call type; the base resets it to 0 on
            // disconnect.
            mCurrentCallType = 7;
            String incomingCallNumber = c.getAddress();

            Intent it = new Intent(mContext, PrivateCallActivity.class);
            it.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            it.putExtra("address", incomingCallNumber);
            it.putExtra("is_crowd", true);
            mContext.startActivity(it);
        }

        // Sent for every incoming connection, including ones that are not crowd calls or are no
        // longer alive.
        Intent it = new Intent("com.motorola.ptt.ACTION_CALL_ALERT_LATER");
        it.setClass(mContext, CallAlertReceiver.class);
        mContext.sendBroadcast(it);
    }

    @Override
    public boolean dialCall(String number) throws DispatchCallStateException {
        boolean result = super.dialCall(number);
        if (result) {
            mIpDispatch.dialCrowd(number);
            mCurrentCallType = 7;

            ConversationEvent evt = new ConversationEvent();
            evt.setDirection(ConversationEvent.EventDirection.Outgoing);
            evt.setType(ConversationEvent.EventType.Call);
            evt.setSubtype(ConversationEvent.EventCallSubtype.Crowd.ordinal());
            // record outgoing crowd group call history
            new ConversationEventDAO().addCrowdEvent(mContext, number, evt);
        }

        return result;
    }

}
