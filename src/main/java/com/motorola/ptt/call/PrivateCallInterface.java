/*
 * Drives private calls: it dials outgoing ones, opens the call screen for incoming ones, and
 * decides on disconnect whether a ringing call counts as missed. It keeps the last dispatch call
 * state seen in onDispatchStateChanged, and onDispatchDisconnect reads that state. State changes
 * must therefore arrive before the disconnect for a call to be classified correctly. A ringing
 * state that arrives after a call is already past connecting is treated as an upgrade to full
 * duplex, and a ringing call that ends after such an upgrade is not marked missed. Outgoing dials
 * also write an outgoing entry to conversation history.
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
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.os.AsyncResult;

/**
 * Interface for private call.
 */
public class PrivateCallInterface extends GenericCallInterface {

    private static final String TAG = "PrivateCallInterface";

    /**
     * Last state reported by dispatch. It is reset to IDLE_OR_DISCONNECTED after every disconnect.
     */
    private DispatchCall.State mCurrentState = DispatchCall.State.IDLE_OR_DISCONNECTED;

    /**
     * Set when ringing arrives mid-call and cleared on every disconnect.
     */
    private boolean mIsUpgradedFullDuplexCall = false;

    public PrivateCallInterface(Context context, Dispatch ipDispatch, MainService.MainServiceBinder binder) {
        super(context, ipDispatch, binder);
    }

    @Override
    protected void onDispatchDisconnect(AsyncResult r) {
        DispatchConnection c = (DispatchConnection) r.result;

        // Only private connections get missed-call classification and base disconnect handling.
        // The state resets below apply to a disconnect of any connection.
        if (c instanceof PrivateCallConnection) {
            if (mCurrentState == DispatchCall.State.RINGING) {
                // An incoming ring that goes unanswered before disconnect is missed. A call that
                // went past connecting, rang again as an upgrade, then disconnected while ringing
                // is not.
                mIsMissedCall = !mIsUpgradedFullDuplexCall;
            }

            super.onDispatchDisconnect(r);
        }
        mCurrentState = DispatchCall.State.IDLE_OR_DISCONNECTED;
        mIsUpgradedFullDuplexCall = false;
    }

    public boolean dialCall(String address, boolean isOmicron, boolean fullDuplex)
            throws DispatchCallStateException {

        // Dialing proceeds only when the base call returns true, and that result is returned
        // unchanged.
        boolean isStartEmergencyCall = super.dialCall(address);
        if (!isStartEmergencyCall) {
            isStartEmergencyCall = false;
        } else {
            if (isOmicron) {
                mIpDispatch.dialPrivate(address, Dispatch.Technology.OMICRON, fullDuplex);
            } else {
                if (fullDuplex == true) {
                    // Full duplex is accepted only with OMICRON. On NDM the request throws before
                    // anything is dialed or logged.
                    throw new DispatchCallStateException("Cannot initiate a full duplex call on NDM");
                } else {
                    mIpDispatch.dialPrivate(address, Dispatch.Technology.NDM);
                }
            }
            // The same call-type value that processIncomingCall sets for incoming private calls.
            mCurrentCallType = 1;
            ConversationEvent event = new ConversationEvent();
            event.setDirection(ConversationEvent.EventDirection.Outgoing);
            event.setType(ConversationEvent.EventType.Call);

            // The history subtype follows the requested mode, FullDuplex or Private.
            event.setSubtype(fullDuplex ? ConversationEvent.EventCallSubtype.FullDuplex.ordinal()
                    : ConversationEvent.EventCallSubtype.Private.ordinal());

            ConversationEventDAO historySDAO = new ConversationEventDAO();
            historySDAO.addEvent(mContext, address, event);
        }
        return isStartEmergencyCall;
    }

    @Override
    protected void onDispatchStateChanged(AsyncResult r) {
        DispatchCall.State newState = (DispatchCall.State) r.result;

        // Compared against the previous state before it is overwritten below. Any state other than
        // idle or connecting followed by RINGING or REMOTE_RINGING sets the upgrade flag. Idle
        // followed by RINGING, a normal incoming call, does not.
        if (mCurrentState != DispatchCall.State.IDLE_OR_DISCONNECTED
                && mCurrentState != DispatchCall.State.CONNECTING) {
            if (newState == DispatchCall.State.REMOTE_RINGING
                    || newState == DispatchCall.State.RINGING) {
                mIsUpgradedFullDuplexCall = true;
            }
        }
        mCurrentState = (DispatchCall.State) r.result;

        // Base handling runs after mCurrentState is updated.
        super.onDispatchStateChanged(r);
    }

    @Override
    protected void processIncomingCall(DispatchConnection connection) {
        super.processIncomingCall(connection);
        // Only live private connections open the call screen, but base handling has already run
        // for every connection.
        if (connection.isAlive()
                && connection instanceof PrivateCallConnection) {
            mCurrentCallType = 1;

            String address =
                ((PrivateCallConnection) connection).getAddress();

            Intent i =
                new Intent(mContext,
                        PrivateCallActivity.class);
            // NEW_TASK is required because mContext need not be an Activity. The other flags
            // suppress onUserLeaveHint on the current activity and the transition animation.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                       Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("address", address);
            mContext.startActivity(i);
            {
                // Explicitly targeted at CallAlertReceiver, sent right after the call screen is
                // launched.
                Intent ai = new Intent("com.motorola.ptt.ACTION_CALL_ALERT_LATER");
                ai.setClass(mContext, CallAlertReceiver.class);
                mContext.sendBroadcast(ai);
            }
        }
    }
}
