/*
 * Coordinates at most one dispatch call at a time over two command interfaces, mNdmRil and
 * mXmppRil. Both report into this Handler with the same event codes, and the technology comes back
 * as the AsyncResult user object. Dial, hangup and floor methods create or act on the single
 * dispatchConnection under dispatchConnectionLock. Events then fill it in: the call id on
 * CALL_SENT, caller data on CALL_STATUS, floor states on state change. The end, hangup or
 * origination-failure events set it back to null. After each change, foregroundDispatchCall and
 * dispatchState are brought up to date and the phone is notified; wifi may be switched off for a
 * new call and turned back on by a delayed session-ended message.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.RILConstants;
import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExEngine;
import com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange.iExRR;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.CapbilityRequestStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.vn.VoiceNotesGetResponse;

import java.util.ArrayList;
import java.util.HashMap;

public final class IdenCallTracker extends Handler {

    /**
     * Constant true, so every DBG-guarded log call in this class runs.
     */
    private static final boolean DBG = true;

    static final String LOG_TAG = "Omega";

    /**
     * Owning phone: it supplies the command interfaces, context and service state, and receives
     * every notify call made here.
     */
    IdenDispatchPhone phone;
    /**
     * Set only when hijackWifi actually turned wifi off; it tells the session-ended event to turn
     * wifi back on, and abortWifiHijack clears it so that does not happen.
     */
    boolean mIsWifiHijacked = false;

    /**
     * Either interface may be null; the constructor then registers nothing on it, and
     * getDispatchCommandsInterface for that technology is expected to return null, which the dial
     * methods report as an invalid technology.
     */
    private DispatchCommandsInterface mNdmRil;
    private DispatchCommandsInterface mXmppRil;

     // Events

    static final int EVENT_CALL_ENDED                 = 256;
    /**
     * Response code for every dial request; only an error result is acted on, by dropping the
     * pending connection.
     */
    static final int EVENT_DISPATCH_CALL_ORIG_RESPONSE  = 257;
    static final int EVENT_CALL_SENT                  = 258;
    static final int EVENT_DISPATCH_CALL_STATE_CHANGE   = 259;
    static final int EVENT_CALL_STATUS                = 260;
    static final int EVENT_DISPATCH_HANGUP_RESPONSE       = 261;
    static final int EVENT_CALL_RING                  = 262;
    static final int EVENT_REQUEST_FLOOR_RESPONSE     = 268;
    static final int EVENT_DISPATCH_BUSY                = 269;
    static final int EVENT_MISSED_CALL                = 270;
    static final int EVENT_VOICE_NOTES_STATUS_CHANGE  = 271;
    static final int EVENT_VOICE_NOTES_AVAILABLE  = 272;
    static final int EVENT_CAPABILITY_REQUEST_STATUS  = 273;
    static final int EVENT_SHARED_LOCATION_RECEIVED  = 274;
    static final int EVENT_LISTENER_AUDIO_QUALITY_SCORE = 275;
    /**
     * Not registered with either interface: this handler posts it to itself after a delay, from
     * startExtendedDispatchSession.
     */
    static final int EVENT_EXTENDED_DISPATCH_SESSION_ENDED = 500;

    /**
     * Guards dispatchConnection; every handler and command method reads or replaces the connection
     * only while holding this lock.
     */
    Object dispatchConnectionLock = new Object();
    /**
     * The one live connection, or null when there is none. An outgoing one starts with index -1
     * until CALL_SENT supplies the call id; incoming ones get the id from the ring.
     */
    IdenDispatchConnection dispatchConnection;

    /**
     * Holds the state of the current call; the connection is passed to its update method, and its
     * idle flag drives dispatchState and canDialDispatch.
     */
    IdenDispatchCall foregroundDispatchCall = new IdenDispatchCall(this);

    /**
     * IDLE or IN_DISPATCH, recomputed from foregroundDispatchCall by updateDispatchState.
     */
    Dispatch.DispatchState dispatchState = Dispatch.DispatchState.IDLE;

    /* Constructors */
    IdenCallTracker(IdenDispatchPhone phone) {
        // The same event codes go to both interfaces, and each registration passes its technology,
        // so the handlers can tell NDM and OMICRON events apart and check them against
        // dispatchConnection.technology.
        this.phone = phone;
        this.mNdmRil = phone.mNdmRil;
        this.mXmppRil = phone.mXmppRil;
        if (mNdmRil!= null) {
            mNdmRil.setOnCallRing(this, EVENT_CALL_RING, Dispatch.Technology.NDM);
            mNdmRil.setOnCallSent(this, EVENT_CALL_SENT, Dispatch.Technology.NDM);
            mNdmRil.setOnCallStatus(this, EVENT_CALL_STATUS, Dispatch.Technology.NDM);
            mNdmRil.registerForDispatchCallStateChanged(this, EVENT_DISPATCH_CALL_STATE_CHANGE,
                    Dispatch.Technology.NDM);
            mNdmRil.registerForDispatchBusy(this, EVENT_DISPATCH_BUSY, Dispatch.Technology.NDM);
            mNdmRil.registerForCallEnded(this, EVENT_CALL_ENDED, Dispatch.Technology.NDM);
            mNdmRil.registerForMissedCallEvents(this, EVENT_MISSED_CALL, Dispatch.Technology.NDM);
        }

        // The XMPP interface also registers voice notes, shared location, capability and listener
        // audio quality events; these are passed straight to the phone.
        if (mXmppRil!= null) {
            mXmppRil.setOnCallRing(this, EVENT_CALL_RING, Dispatch.Technology.OMICRON);
            mXmppRil.setOnCallSent(this, EVENT_CALL_SENT, Dispatch.Technology.OMICRON);
            mXmppRil.setOnCallStatus(this, EVENT_CALL_STATUS, Dispatch.Technology.OMICRON);
            mXmppRil.registerForDispatchCallStateChanged(this, EVENT_DISPATCH_CALL_STATE_CHANGE,
                    Dispatch.Technology.OMICRON);
            mXmppRil.registerForDispatchBusy(this, EVENT_DISPATCH_BUSY, Dispatch.Technology.OMICRON);
            mXmppRil.registerForCallEnded(this, EVENT_CALL_ENDED, Dispatch.Technology.OMICRON);
            mXmppRil.registerForMissedCallEvents(this, EVENT_MISSED_CALL, Dispatch.Technology.OMICRON);
            mXmppRil.registerForVoiceNotesStatus(this, EVENT_VOICE_NOTES_STATUS_CHANGE,
                    Dispatch.Technology.OMICRON);
            mXmppRil.registerForVoiceNotesAvailable(this, EVENT_VOICE_NOTES_AVAILABLE,
                    Dispatch.Technology.OMICRON);
            mXmppRil.registerForSharedLocationReceived(this, EVENT_SHARED_LOCATION_RECEIVED,
                    Dispatch.Technology.OMICRON);
            mXmppRil.registerForCapabilityRequestStatus(this, EVENT_CAPABILITY_REQUEST_STATUS,
                    Dispatch.Technology.OMICRON);
            mXmppRil.registerForListenerAudioQualityScore(this, EVENT_LISTENER_AUDIO_QUALITY_SCORE,
                    Dispatch.Technology.OMICRON);
        }
    }

    /**
     * Reads the current connection under the lock; the result may be null or may be replaced right
     * after the call returns.
     */
    DispatchConnection getConnection() {
        synchronized (dispatchConnectionLock) {
            return dispatchConnection;
        }
    }

    /**
     * Dialing needs the service for that technology to be on (anything but STATE_POWER_OFF) and
     * the foreground call to be idle; the dial methods also check, under the lock, that no
     * connection exists.
     */
    boolean canDialDispatch(Dispatch.Technology tech) {
        return phone.getDispatchServiceState(tech).getState() != DispatchServiceState.STATE_POWER_OFF
                && foregroundDispatchCall.isIdle();
    }

    /**
     * Recomputes dispatchState from the foreground call; when it moves from IDLE to IN_DISPATCH,
     * any pending session-ended message is removed, so wifi is not turned back on while a call is
     * under way.
     */
    private void updateDispatchState() {
        Dispatch.DispatchState oldDispatchState = dispatchState;

        if (foregroundDispatchCall.isIdle()) {
            dispatchState = Dispatch.DispatchState.IDLE;
        } else {
            dispatchState = Dispatch.DispatchState.IN_DISPATCH;
        }

        if (dispatchState != oldDispatchState) {
            if (oldDispatchState == Dispatch.DispatchState.IDLE) {
                cancelExtendedDispatchSession();
            }
        }
    }

    // Private

    private void handleCallSent(AsyncResult ar) {
        // The result is a CallSentData. Only the private, call alert, group and crowd services are
        // handled; any other service is logged and dropped.
        CallSentData callSentData = (CallSentData) ar.result;

        switch (callSentData.service) {
        case CallSentData.SERVICE_PRIVATE:
        case CallSentData.SERVICE_CALL_ALERT:
        case CallSentData.SERVICE_GROUP:
        case CallSentData.SERVICE_CROWDCALL:
            handleDispatchCallSent(callSentData, (Dispatch.Technology) ar.userObj);
            break;
        default:
            logw("handleCallSent(): received unknown service" + callSentData.service);
            break;
        }

    }

    /**
     * Matches a sent confirmation to the outgoing connection that is still waiting for its id:
     * index -1 and the same technology.
     */
    private void handleDispatchCallSent(CallSentData callSentData, Dispatch.Technology tech) {
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null && dispatchConnection.index == -1
                    && dispatchConnection.technology == tech) {
                // From here on, state, status and end events for this call are matched by this id;
                // wifi may then be switched off for the call.
                dispatchConnection.index = callSentData.callId;
                hijackWifi();
            } else {
                OLog.w(LOG_TAG, "handleDispatchCallSent, received unexpected sent");
            }
        }

    }

    /**
     * The result is an int array of {primitive, callId}. The event is applied only when the
     * technology and call id both match the current connection; otherwise it is logged and
     * ignored.
     */
    private void handleDispatchCallStateChange(AsyncResult ar) {
        int rilPrim = ((int[]) ar.result)[0];
        int callId = ((int[]) ar.result)[1];
        Dispatch.Technology tech = (Dispatch.Technology) ar.userObj;

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null || dispatchConnection.technology != tech
                    || dispatchConnection.index != callId) {
                logw("handleDispatchCallStateChange(): received call dispatch call state change ind "
                        + "for unknown connection, ignoring");
                return;
            }
            // a repeated listening indication while already listening is treated as listen inhibit
            if (rilPrim == RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALK_OPEN &&
                foregroundDispatchCall.getState() == DispatchCall.State.LISTENING) {
                rilPrim = RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTEN_OPEN;
            }
            // update returns true only when the call state actually changed, and only then are the
            // talker reset, the MY_INFO send and the phone notification done.
            boolean changed = foregroundDispatchCall.update(dispatchConnection, rilPrim);

            if (changed) {
                DispatchCall.State state = foregroundDispatchCall.getState();
                OLog.v(LOG_TAG, "handleDispatchCallStateChange, changed, state="+state);
                // Once a group call leaves LISTENING and TALKING, no one holds the floor, so the
                // talker id is cleared.
                if (state != DispatchCall.State.LISTENING && state != DispatchCall.State.TALKING
                        && dispatchConnection instanceof GroupCallConnection) {
                    ((GroupCallConnection)dispatchConnection).setTalkerId(null);
                }
                /*
                 * Send MY_INFO on a listen or talk inhibit notification
                 */
                if (((state == DispatchCall.State.LISTEN_INHIBIT) || (state == DispatchCall.State.TALK_INHIBIT)
                   ) && IdenDispatchCall.mShouldSendMyInfoXmpp && (dispatchConnection instanceof PrivateCallConnection)
                                       && dispatchConnection.getTechnology() == Dispatch.Technology.OMICRON) {
                    // MY_INFO goes to the remote private call party over XMPP once; the static
                    // flag is cleared here so later inhibit states do not send it again until
                    // something sets it again.
                    PrivateCallConnection pc = (PrivateCallConnection) dispatchConnection;
                    String targetUfmi = pc.getAddress();
                    mXmppRil.sendMyinfoXmpp(targetUfmi);
                    IdenDispatchCall.mShouldSendMyInfoXmpp = false;
                }
                phone.notifyDispatchCallStateChanged(state);
            }
            // Runs even when the state did not change, so dispatchState always follows the
            // foreground call.
            updateDispatchState();
        }

    }

    private void handleCallStatus(AsyncResult ar) {

        // The list holds a primary entry at index 0, whose type selects the handling, followed by
        // subtype entries; an empty list would fail at get(0).
        ArrayList<CallStatusData> callStatusData = (ArrayList<CallStatusData>) ar.result;

        switch (callStatusData.get(0).type) {
        case CallStatusData.STATUS_TYPE_UFMI:
        case CallStatusData.STATUS_TYPE_TALK_GROUP_ID:
        case CallStatusData.STATUS_TYPE_CROWDCALL_PARTICIPANT_STATUS:
            handleDispatchCallStatus(callStatusData, (Dispatch.Technology) ar.userObj);
            break;
        default:
            logw("handleCallStatus(): received invalid call status, type="
                    + callStatusData.get(0).type);
            break;
        }
    }

    private void handleMissedCallEvent(AsyncResult ar) {
        phone.notifyMissedCall((DispatchCallMissedEvent) ar.result);
    }

    private void handleVoiceNotesStatusChange(AsyncResult ar) {
        phone.notifyVoiceNotesStatus((VoiceNotesStatusData) ar.result);
    }

    private void handleVoiceNotesAvailable(AsyncResult ar) {
        phone.notifyVoiceNotesAvailable((VoiceNotesGetResponse) ar.result);
    }

    private void handleSharedLocationReceived(AsyncResult ar) {
        phone.notifySharedLocationReceived((SharedLocation) ar.result);
    }

    private void handleCapabilityReqStatus(AsyncResult ar) {
        phone.notifyCapabilityRequestStatus((CapbilityRequestStatus) ar.result);
    }

    private void handleListenerAudioQualityScore(AsyncResult ar) {
        phone.notifyListenerAudioQualityScore((AudioQuality) ar.result);
    }

    /**
     * Two passes over the subtype entries (index 1 onward): the first finds the call id and crowd
     * address, and the second, once the connection is matched, applies talker, originator and
     * full-duplex data.
     */
    private void handleDispatchCallStatus(ArrayList<CallStatusData> callStatusData,
            Dispatch.Technology tech) {
        boolean broadcastNewIncomingConnection = false;
        int numPairs = callStatusData.size();
        int callId = -1;

        // For example, [UFMI "x", CALL_IDENTIFIER "7"] gives callId 7; if several call identifier
        // entries come, the last one wins.
        for (int i = 1; i < numPairs; i++) {
            // call id
            if (callStatusData.get(i).type == CallStatusData.STATUS_SUBTYPE_CALL_IDENTIFIER) {
                // The call id arrives as a String and is parsed; a non-numeric value throws
                // NumberFormatException out of this handler.
                callId = Integer.parseInt((String) callStatusData.get(i).data);
            }
            // The crowd address is set before the call id is checked, so it is applied to the
            // current crowd call even when the status turns out to be for another call.
            synchronized (dispatchConnectionLock) {
                // crowd address
                if (callStatusData.get(i).type == CallStatusData.STATUS_SUBTYPE_CROWD_ID
                        && dispatchConnection instanceof CrowdCallConnection) {
                    ((CrowdCallConnection) dispatchConnection).setCrowdAddress((String) callStatusData
                            .get(i).data);
                }
            }
        }

        // A status with no call identifier entry cannot be matched to the connection and is
        // dropped.
        if (callId == -1) {
            logw("handleDispatchCallStatus: callId not found, ignoring");
            return;
        }
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null || dispatchConnection.technology != tech
                    || dispatchConnection.index != callId) {
                logw("handleDispatchCallStatus: received call status ind for unknown connection, "
                        + "ignoring");
                return;
            }

            // The first status for an incoming connection is what announces it: the flag is
            // cleared so it is announced only once, and this status is reported as a new
            // connection rather than as a status update.
            if (dispatchConnection.isNewIncomingConnection()) {
                dispatchConnection.setIsNewIncomingConnection(false);
                broadcastNewIncomingConnection = true;
            }

            // UFMI data is stored in a different field per connection type: the private call ufmi,
            // the call alert address, the group talker id, or both the crowd originator and
            // talker.
            Object data = callStatusData.get(0).data;
            switch (callStatusData.get(0).type) {
            case CallStatusData.STATUS_TYPE_UFMI:
                if (dispatchConnection instanceof PrivateCallConnection) {
                    ((PrivateCallConnection) dispatchConnection).setUfmi((String) data);
                } else if (dispatchConnection instanceof CallAlertConnection) {
                    ((CallAlertConnection) dispatchConnection).setAddress((String) data);
                } else if (dispatchConnection instanceof GroupCallConnection) {
                    ((GroupCallConnection) dispatchConnection).setTalkerId((String) data);
                } else if (dispatchConnection instanceof CrowdCallConnection) {
                    ((CrowdCallConnection) dispatchConnection).setOriginator((String) data);
                    ((CrowdCallConnection) dispatchConnection).setTalker((String) data);
                } else {
                    logw("handleDispatchCallStatus: received STATUS_TYPE_UFMI for invalid conn type");
                }
                break;
            case CallStatusData.STATUS_TYPE_CROWDCALL_PARTICIPANT_STATUS:
                ((CrowdCallConnection) dispatchConnection).updateParticipantStatus((HashMap<String, CrowdCallParticipantStatus>) data);
                break;
            }

            // Set only by a FULL_DUPLEX entry; it matters only when the connection is being
            // announced.
            boolean fullDuplex = false;

            // Call identifier entries were handled in the first pass and are skipped here; unknown
            // subtypes are logged and ignored.
            for (int i = 1; i < numPairs; i++) {
                data = callStatusData.get(i).data;
                switch (callStatusData.get(i).type) {
                case CallStatusData.STATUS_SUBTYPE_TALKER_ID_UFMI_FORMAT:
                case CallStatusData.STATUS_SUBTYPE_TALKER_ID_FMI_FORMAT:
                    // talker
                    ((GroupCallConnection) dispatchConnection)
                            .setTalkerId((String) data);
                    break;
                case CallStatusData.STATUS_SUBTYPE_CROWDCALL_ORIGINATOR:
                    // crowd call originator
                    if (dispatchConnection instanceof CrowdCallConnection) {
                        ((CrowdCallConnection) dispatchConnection)
                                .setOriginator((String) data);
                    } else {
                        OLog.e(LOG_TAG, "Received crowd call status data but there is no crowd call connection. "
                                + "Ignoring status data");
                    }

                    break;
                case CallStatusData.STATUS_SUBTYPE_CALL_IDENTIFIER:
                    break;
                case CallStatusData.STATUS_SUBTYPE_FULL_DUPLEX:
                    // full duplex flag
                    fullDuplex = (Boolean) data;
                    break;
                default:
                    logw("handleDispatchCallStatus(): unknown subtype found: "
                            + callStatusData.get(i).type);
                    break;
                }
            }
            // A new incoming connection is announced with its current state; if full duplex, the
            // call then moves to RINGING, and the new state is sent as a second notification.
            if (broadcastNewIncomingConnection) {
                phone.notifyNewIncomingDispatchConnection(dispatchConnection);
                phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());

                if (fullDuplex) {
                    foregroundDispatchCall.update(dispatchConnection, RILConstants.RIL_UNSOL_OMICRON_STATE_RINGING);
                    phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
                }
            } else {
                // For a known connection, only group and crowd calls produce a status
                // notification; for other types, statusType stays NONE and nothing is sent.
                DispatchCallStatusData statusData = new DispatchCallStatusData();
                if (dispatchConnection instanceof GroupCallConnection) {
                    statusData.statusType = DispatchCallStatusData.StatusType.GROUP_CALL_TALKER_ID;
                } else if (dispatchConnection instanceof CrowdCallConnection) {
                    statusData.statusType = DispatchCallStatusData.StatusType.CROWDCALL_DATA;
                }
                if (statusData.statusType != DispatchCallStatusData.StatusType.NONE) {
                    statusData.dispatchConnection = dispatchConnection;
                    phone.notifyDispatchCallStatus(statusData);
                }
            }
            updateDispatchState();
        }

    }

    /**
     * The result is an int array of {callType, callId}; only the five dispatch call types are
     * passed on.
     */
    private void handleCallRing(AsyncResult ar) {
        int callType = ((int[]) ar.result)[0];
        int callId = ((int[]) ar.result)[1];

        switch (callType) {
        case RILConstants.RIL_CALL_TYPE_PRIVATE:
        case RILConstants.RIL_CALL_TYPE_CALL_ALERT:
        case RILConstants.RIL_CALL_TYPE_GROUP:
        case RILConstants.RIL_CALL_TYPE_CROWDCALL:
        case RILConstants.RIL_CALL_TYPE_FULL_DUPLEX:
            handleDispatchCallRing(callType, callId, (Dispatch.Technology) ar.userObj);
            break;
        default:
            logw("handleCallRing(): invalid calltype: " + callType);
        }
    }

    private void handleDispatchCallRing(int callType, int callId, Dispatch.Technology tech) {
        OLog.v(LOG_TAG, "handleDispatchCallRing, callType="+callType);
        synchronized (dispatchConnectionLock) {

            // Only one connection is allowed, so a new ring while one exists is rejected with a
            // hangup on the ringing technology, and the current connection is left alone.
            if (null != dispatchConnection) {
                logw("handleDispatchCallRing: conn already exists, hang up new conn");
                DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(tech);
                if (dcm != null) {
                    dcm.hangupDispatch(null);
                }
            } else {
                // Wifi may be switched off before the call type is checked, so this also happens
                // for a type the switch below does not handle.
                hijackWifi();
                // Incoming connections start with the ring's call id and the incoming flag set,
                // and have no address yet; a later CALL_STATUS fills in the caller and announces
                // them.
                switch (callType) {
                 case RILConstants.RIL_CALL_TYPE_PRIVATE:
                    dispatchConnection = new PrivateCallConnection(phone.getContext(), null, this,
                            callId, true, tech);
                    break;
                case RILConstants.RIL_CALL_TYPE_CALL_ALERT:
                    dispatchConnection = new CallAlertConnection(phone.getContext(), null, this,
                            callId, true, tech);
                    break;
                case RILConstants.RIL_CALL_TYPE_GROUP:
                    dispatchConnection = new GroupCallConnection(phone.getContext(),
                            GroupCallConnection.AREA_TYPE_UNKNOWN, 0,
                            this, callId, true, tech);
                    break;
                // A full-duplex ring becomes a private call connection with the full-duplex flag
                // set.
                case RILConstants.RIL_CALL_TYPE_FULL_DUPLEX:
                    dispatchConnection = new PrivateCallConnection(phone.getContext(), null, this,
                            callId, true, tech, true);
                    break;
                case RILConstants.RIL_CALL_TYPE_CROWDCALL:
                    dispatchConnection = new CrowdCallConnection(phone.getContext(), this,
                            callId, true, tech);
                    break;
                default:
                    logw("handleDispatchCallRing(): invalid calltype: " + callType);
                    break;
                }
            }
        }
    }

    /**
     * The result is an int array of {callId, causeCode}, matched to the connection by technology
     * and call id.
     */
    private void handleDispatchCallEnded(AsyncResult ar) {
        int callId = ((int[]) ar.result)[0];
        int causeCode = ((int[]) ar.result)[1];
        Dispatch.Technology tech = (Dispatch.Technology) ar.userObj;

        if (DBG) {
            log("+handleDispatchCallEnded(), callId=" + callId + ", causeCode=" + causeCode
                    + ", tech=" + tech);
        }
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null || dispatchConnection.technology != tech
                    || dispatchConnection.index != callId) {
                logw("handleDispatchCallEnded(): received call end ind for unknown connection, "
                        + "ignoring");
                return;
            }

            // The end counts as a local hangup if the connection was already marked LOCAL or the
            // network cause is EERC_HANGUP; otherwise the cause code goes to onRemoteDisconnect.
            if (dispatchConnection.cause == DispatchConnection.DisconnectCause.LOCAL
                    || causeCode == IdenCallFailCause.EERC_HANGUP) {
                if (DBG)
                    log("handleDispatchCallEnded(), cause=local hangup");
                dispatchConnection.onDisconnect(DispatchConnection.DisconnectCause.LOCAL);
            } else {
                dispatchConnection.onRemoteDisconnect(causeCode);
            }
            // Clearing the connection before updateDispatchState lets the foreground call become
            // idle and allows the next dial.
            dispatchConnection = null;
            updateDispatchState();
        }
        // Done after the lock is released: for NDM calls with PTX enabled, the shared iExEngine
        // data queue is flushed when the call ends.
        if (MainApp.isPTXEnabled() && tech == Dispatch.Technology.NDM){
            iExEngine.mDataTxQueue.flush();
        }
    }

    private void handleDispatchCallHangupResponse(AsyncResult ar) {
        synchronized (dispatchConnectionLock) {
            // If the call-ended event already cleared the connection, or it is already
            // disconnected, there is nothing to do; otherwise the hangup response itself ends the
            // call locally.
            if (dispatchConnection == null
                    || dispatchConnection.getState() == DispatchCall.State.IDLE_OR_DISCONNECTED) {
                OLog.w(LOG_TAG, "handleDispatchCallHangupResponse, connection already disconnected");
            } else {
                dispatchConnection.onDisconnect(DispatchConnection.DisconnectCause.LOCAL);
                dispatchConnection = null;
            }
            updateDispatchState();
        }
    }

    private void handleRequestFloorErrorResponse(AsyncResult ar) {
        Dispatch.Technology tech = (Dispatch.Technology) ar.userObj;
        OLog.d(LOG_TAG, "handleRequestFloorErrorResponse");
        synchronized (dispatchConnectionLock) {
            // Matched by technology only, not by call id, since the result has only the error.
            if (dispatchConnection == null || dispatchConnection.technology != tech) {
                logw("handleRequestFloorErrorResponse(): received request floor "
                        + "error response for unknown connection, ignoring");
            } else {
                DispatchCallStatusData statusData = new DispatchCallStatusData(
                        DispatchCallStatusData.StatusType.DISPATCH_FLOOR_REQUEST_FAILED,
                        dispatchConnection);

                phone.notifyDispatchCallStatus(statusData);
            }
        }
    }

    private void handleDispatchBusy(AsyncResult ar) {
        // The result is the call id as an Integer; a busy indication for the current call is
        // passed to the phone as a DISPATCH_BUSY status.
        int callId = (Integer) ar.result;
        Dispatch.Technology tech = (Dispatch.Technology) ar.userObj;
        OLog.d(LOG_TAG, "handleDispatchBusy");
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null || dispatchConnection.technology != tech
                    || dispatchConnection.index != callId) {
                logw("handleDispatchBusy: received dispatch busy for unknown connection, ignoring");
            } else {
                DispatchCallStatusData statusData = new DispatchCallStatusData(
                        DispatchCallStatusData.StatusType.DISPATCH_BUSY, dispatchConnection);

                phone.notifyDispatchCallStatus(statusData);
            }
        }
    }

    // Interface

    DispatchConnection dialPrivate(String dialString, Dispatch.Technology technology,
            boolean fullDuplex)
            throws DispatchCallStateException {

        // All four dial methods run the same steps: check state, look up the command interface,
        // check for an existing connection under the lock, mask the other technology, create the
        // connection with index -1, send the dial and notify; any failed check throws
        // DispatchCallStateException and changes nothing.
        if (DBG)
            log("+dialPrivate(" + dialString + ", " + technology + ")");

        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dialPrivate in current state");
        }

        DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(technology);
        if (dcm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) {
                throw new DispatchCallStateException(
                        "cannot dialPrivate, connection already in use");
            }

            // Incoming calls on the other technology are masked while this call is set up; the
            // mask is reset in handleMessage when an end event comes for a call that is no longer
            // alive.
            phone.maskIncomingDispatchCallOnAlternativeTech(technology, true);
            dispatchConnection = new PrivateCallConnection(
                    phone.getContext(), dialString, this, -1, false, technology, fullDuplex);
            // The dial result comes back as EVENT_DISPATCH_CALL_ORIG_RESPONSE; the call id comes
            // later with EVENT_CALL_SENT.
            dcm.dialPrivate(dialString, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE),
                    fullDuplex);
            // The SRC_SESSION and SRC_UI_ACTIVE pings are stopped on every dial.
            stopSessionAndUiActiveSandPings();
            // If the new connection makes the foreground call non-idle, this moves dispatchState
            // out of IDLE and removes any pending session-ended message.
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            // A full-duplex dial moves straight on to the remote-ringing state, so listeners get
            // two state notifications.
            if (fullDuplex) {
                foregroundDispatchCall.update(dispatchConnection, RILConstants.RIL_UNSOL_OMICRON_STATE_REMOTE_RINGING);
                phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            }
            return dispatchConnection;
        }
    }

    /**
     * Same steps as dialPrivate; areaType and area are sent as given, and the group connection
     * starts with no talker.
     */
    DispatchConnection dialGroup(int areaType, int area, Dispatch.Technology technology)
            throws DispatchCallStateException {
        if (DBG)
            log("+dialGroup( areaType = " + areaType + ", area = " + area + ")");

        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dial in current state");
        }

        DispatchCommandsInterface dcm = phone
                .getDispatchCommandsInterface(technology);
        if (dcm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) {
                throw new DispatchCallStateException(
                        "cannot dialGroup, connection already in use");
            }

            phone.maskIncomingDispatchCallOnAlternativeTech(technology, true);
            dispatchConnection = new GroupCallConnection(phone.getContext(),
                    areaType, area, this, -1, false, technology);
            dcm.dialGroup(areaType, area,
                    obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));
            stopSessionAndUiActiveSandPings();
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            return dispatchConnection;
        }
    }

    /**
     * Same steps as dialPrivate, with a call alert connection for the dialed address.
     */
    DispatchConnection dialCallAlert(String dialString, Dispatch.Technology technology)
            throws DispatchCallStateException {
        if (DBG)
            log("+dialCallAlert(" + dialString + ")");

        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dialCallAlert in current state");
        }

        DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(technology);
        if (dcm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) {
                throw new DispatchCallStateException(
                        "cannot dialCallAlert, connection already in use");
            }

            phone.maskIncomingDispatchCallOnAlternativeTech(technology, true);
            dispatchConnection = new CallAlertConnection(
                    phone.getContext(), dialString, this, -1, false, technology);
            dcm.dialCallAlert(dialString, obtainMessage(EVENT_DISPATCH_CALL_ORIG_RESPONSE));
            stopSessionAndUiActiveSandPings();
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            return dispatchConnection;
        }
    }

    /**
     * Same steps as dialPrivate; the crowd connection is created with the current XmppAccount
     * username as its originator argument.
     */
    DispatchConnection dialCrowd(String crowdAddress, Dispatch.Technology technology) throws DispatchCallStateException {
        if (DBG)
            log("+dialCrowd(crowdAddress=" + crowdAddress + ")");

        if (!canDialDispatch(technology)) {
            throw new DispatchCallStateException("cannot dialCrowd in current state");
        }

        DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(technology);
        if (dcm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        synchronized (dispatchConnectionLock) {
            if (dispatchConnection != null) {
                throw new DispatchCallStateException(
                        "cannot dialCrowd, connection already in use");
            }

            phone.maskIncomingDispatchCallOnAlternativeTech(technology, true);
            dispatchConnection = new CrowdCallConnection(
                    phone.getContext(), crowdAddress,
                    XmppAccount.getUsername(),
                    this, -1, false, technology);
            dcm.dialCrowd(crowdAddress, obtainMessage(
                    EVENT_DISPATCH_CALL_ORIG_RESPONSE));
            stopSessionAndUiActiveSandPings();
            updateDispatchState();
            phone.notifyDispatchCallStateChanged(foregroundDispatchCall.getState());
            return dispatchConnection;
        }
    }

    /**
     * Sends the hangup with the connection index, which is still -1 if CALL_SENT has not come yet,
     * then marks the connection as locally hung up. The connection stays set until the hangup
     * response or call-ended event clears it.
     */
    void hangup(IdenDispatchCall dispatchCall) throws DispatchCallStateException {
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null) {
                throw new DispatchCallStateException("no connections in dispatch call");
            }
            DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(dispatchConnection.getTechnology());
            if (dcm == null) {
                throw new DispatchCallStateException("invalid dispatch technology");
            }

            dcm.hangupDispatch(dispatchConnection.index, obtainMessage(EVENT_DISPATCH_HANGUP_RESPONSE));
            dispatchConnection.onHangupLocal();
        }
    }

    /**
     * The technology is passed as the message object, and handleRequestFloorErrorResponse reads it
     * back as the AsyncResult user object; only an error result is acted on.
     */
    void requestFloor(IdenDispatchCall dispatchCall) throws DispatchCallStateException {
        OLog.v(LOG_TAG, "CT.requestFloor");
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null) {
                throw new DispatchCallStateException("no connections in dispatch call");
            }
            Dispatch.Technology tech = dispatchConnection.getTechnology();
            DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(tech);
            if (dcm == null) {
                throw new DispatchCallStateException("invalid dispatch technology");
            }

            dcm.requestFloor(dispatchConnection.index, obtainMessage(EVENT_REQUEST_FLOOR_RESPONSE,
                    tech));
        }
    }

    /**
     * Only a private call connection can be upgraded. Its full-duplex flag is set before the
     * interface and OMICRON checks, so it stays set even when those checks throw.
     */
    void upgradeToFullDuplex(IdenDispatchCall dispatchCall) throws DispatchCallStateException {
        OLog.d(LOG_TAG, "CT.upgradeToFullDuplex");
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null) {
                throw new DispatchCallStateException("no connections in dispatch call");
            }

            if (!(dispatchConnection instanceof PrivateCallConnection)) {
                throw new DispatchCallStateException("cannot fd-upgrade non-privatecall type");
            }

            ((PrivateCallConnection) dispatchConnection).setFullDuplex();

            Dispatch.Technology tech = dispatchConnection.getTechnology();
            DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(tech);
            if (dcm == null) {
                throw new DispatchCallStateException("invalid dispatch technology");
            }

            if (tech != Dispatch.Technology.OMICRON) {
                throw new DispatchCallStateException("full duplex not support for " + tech);
            }

            dcm.upgradeToFullDuplex(null);
        }
    }

    /**
     * For an NDM call with PTX enabled and a PTX send pending, the flag is cleared and an
     * end-of-transmission goes through iExRR instead of a direct floor release; every other case
     * releases the floor directly.
     */
    void releaseFloor(IdenDispatchCall dispatchCall) throws DispatchCallStateException {
        OLog.v(LOG_TAG,"CT.releaseFloor");
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null) {
                throw new DispatchCallStateException("no connections in dispatch call");
            }
            if (dispatchConnection.getTechnology() == Dispatch.Technology.NDM && MainApp.isPTXEnabled()) {
                OLog.v(LOG_TAG,"CT.releaseFloor, mShouldSendPTX = "+ iExEngine.mShouldSendPTX);
                if (iExEngine.mShouldSendPTX) {
                    iExEngine.mShouldSendPTX = false;
                    iExRR.getInstance().commonEOT();
                } else {
                    // Takes the same lock again; Java monitors are reentrant, so this nested call
                    // cannot block itself.
                    releaseFloor(false);
                }
            } else {
                releaseFloor(false);
            }
        }
    }

    /**
     * @param fromIexchange - whether the release comes from iExchange; only logged.
     */
    public void releaseFloor(boolean fromIexchange) throws DispatchCallStateException {
        // Sends the release with a null message, so no response is handled; it also throws when no
        // connection exists or the technology has no command interface.
        OLog.v(LOG_TAG,"CT.releaseFloor, fromIexchange="+ fromIexchange);
        synchronized (dispatchConnectionLock) {
            if (dispatchConnection == null) {
                throw new DispatchCallStateException("no connections in dispatch call");
            }
            DispatchCommandsInterface dcm = phone
                    .getDispatchCommandsInterface(dispatchConnection.getTechnology());
            if (dcm == null) {
                throw new DispatchCallStateException("invalid dispatch technology");
            }
            dcm.releaseFloor(dispatchConnection.index, null);
        }
    }

    /**
     * Every case except the session timer expects msg.obj to be the AsyncResult from the command
     * interface; unknown codes fall through with no action.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case EVENT_CALL_ENDED:
            // An end event is handled only while the foreground call is alive; otherwise it only
            // clears the incoming-call masks on both technologies.
            if (foregroundDispatchCall.getState().isAlive()) {
                handleDispatchCallEnded((AsyncResult) msg.obj);
            } else {
                logw("EVENT_CALL_ENDED, call already disconnected");
                /**
                 * Workaround - reset mask if call is already ended
                 */
                phone.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.NDM, false);
                phone.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, false);
            }
            break;
        case EVENT_DISPATCH_CALL_ORIG_RESPONSE:
            OLog.v(LOG_TAG,"[IdenCallTracker] EVENT_DISPATCH_CALL_ORIG_RESPONSE");
            AsyncResult ar = (AsyncResult) msg.obj;
            if (ar.exception != null) {
                // The cause code is 0 unless the error is a CommandException carrying
                // EXTENDED_ERROR, in which case the extended code is used.
                int causeCode = 0;
                if (ar.exception instanceof CommandException) {
                    CommandException ex = (CommandException) ar.exception;
                    if (ex.getCommandError() == CommandException.Error.EXTENDED_ERROR) {
                        causeCode = ex.getExtendedError();
                    }
                }

                // A failed dial drops the pending connection as a remote disconnect, which frees
                // the tracker for the next dial.
                synchronized (dispatchConnectionLock) {
                    if (dispatchConnection != null) {
                        dispatchConnection.onRemoteDisconnect(causeCode);
                        dispatchConnection = null;
                        updateDispatchState();
                    }
                }
            }
            break;
        case EVENT_CALL_SENT: {
            handleCallSent((AsyncResult) msg.obj);
            break;
        }
        case EVENT_DISPATCH_CALL_STATE_CHANGE:
            handleDispatchCallStateChange((AsyncResult) msg.obj);
            break;
        case EVENT_CALL_STATUS:
            OLog.v(LOG_TAG,"[IdenCallTracker] EVENT_CALL_STATUS");
            handleCallStatus((AsyncResult) msg.obj);
            break;
        case EVENT_DISPATCH_HANGUP_RESPONSE:
            handleDispatchCallHangupResponse((AsyncResult) msg.obj);
            break;
        case EVENT_CALL_RING:
            handleCallRing((AsyncResult) msg.obj);
            break;
        case EVENT_REQUEST_FLOOR_RESPONSE:
            // A successful request-floor result is not acted on here; the granted floor shows up
            // as a call state change.
            ar = (AsyncResult) msg.obj;
            if (ar.exception != null) {
                handleRequestFloorErrorResponse(ar);
            }
            break;
        case EVENT_DISPATCH_BUSY:
            handleDispatchBusy((AsyncResult) msg.obj);
            break;
        case EVENT_MISSED_CALL:
            handleMissedCallEvent((AsyncResult) msg.obj);
            break;
        case EVENT_VOICE_NOTES_STATUS_CHANGE:
            handleVoiceNotesStatusChange((AsyncResult) msg.obj);
            break;
        case EVENT_VOICE_NOTES_AVAILABLE:
            handleVoiceNotesAvailable((AsyncResult) msg.obj);
            break;
        case EVENT_CAPABILITY_REQUEST_STATUS:
            handleCapabilityReqStatus((AsyncResult) msg.obj);
            break;
        case EVENT_SHARED_LOCATION_RECEIVED:
            handleSharedLocationReceived((AsyncResult) msg.obj);
            break;
        case EVENT_EXTENDED_DISPATCH_SESSION_ENDED:
            // Fires 20 seconds after startExtendedDispatchSession, unless updateDispatchState or
            // cancelExtendedDispatchSession removed it; wifi is turned back on only if this
            // tracker turned it off.
            if (mIsWifiHijacked) {
                OLog.d(LOG_TAG, "re-enable wifi after session timer");
                WifiManager wifiManager = (WifiManager)
                        phone.getContext().getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.setWifiEnabled(true)) {
                    OLog.e(LOG_TAG, "failed to re-enable wifi!");
                }
                // Cleared even if turning wifi on fails, so no later event retries it.
                mIsWifiHijacked = false;
            }
            break;
        case EVENT_LISTENER_AUDIO_QUALITY_SCORE:
            handleListenerAudioQualityScore((AsyncResult) msg.obj);
            break;
        }
    }

    /**
     * Debug log with the class prefix, used behind the DBG checks.
     */
    protected void log(String msg) {
        OLog.d(LOG_TAG, "[IdenCallTracker] " + msg);
    }

    /**
     * Warning log with the class prefix, used when an event is ignored or unexpected.
     */
    private void logw(String msg) {
        OLog.w(LOG_TAG, "[IdenCallTracker] " + msg);
    }

    // Service timer
    private static final long DISPATCH_SESSION_TIMER_VALUE = 20000;

    /**
     * Posts the session-ended message after DISPATCH_SESSION_TIMER_VALUE milliseconds (20000, so
     * 20 seconds); each call posts another message without removing earlier ones.
     */
    void startExtendedDispatchSession() {
        sendEmptyMessageDelayed(EVENT_EXTENDED_DISPATCH_SESSION_ENDED, DISPATCH_SESSION_TIMER_VALUE);
    }

    /**
     * Removes every pending session-ended message, so wifi is not turned back on by the timer.
     */
    void cancelExtendedDispatchSession() {
        removeMessages(EVENT_EXTENDED_DISPATCH_SESSION_ENDED);
    }

    /**
     * Called when a call id is confirmed for an outgoing call and when a new call rings.
     */
    private void hijackWifi() {
        WifiManager wifiManager = (WifiManager)
                phone.getContext().getSystemService(Context.WIFI_SERVICE);
        boolean isWifiEnabled = wifiManager.isWifiEnabled();
        // Wifi is switched off only when it is on and the IP dispatch network type is not
        // TYPE_WIFI; the flag is set only if the WifiManager call succeeds.
        if (isWifiEnabled && phone.getIpDispatchNetworkType()!= ConnectivityManager.TYPE_WIFI) {
            OLog.d(LOG_TAG, "new call, disable wifi");
            if (wifiManager.setWifiEnabled(false)) {
                mIsWifiHijacked = true;
            } else {
                OLog.e(LOG_TAG, "failed to disable wifi");
            }
        }
    }

    /**
     * Clears the flag without changing wifi, so a later session-ended event leaves wifi as it is.
     */
    void abortWifiHijack() {
        OLog.d(LOG_TAG, "release control of wifi re-enable");
        mIsWifiHijacked = false;
    }

    /**
     * Stops the session and UI-active SandPinger sources; called by each dial method after the
     * dial request is sent.
     */
    private void stopSessionAndUiActiveSandPings() {
        phone.stopSandPing(SandPinger.SRC_SESSION);
        phone.stopSandPing(SandPinger.SRC_UI_ACTIVE);
    }

    /**
     * Allowed only while the foreground call is RINGING; the reply goes through the command
     * interface of that call's technology.
     */
    void respondToFullDuplex(boolean accept) throws DispatchCallStateException {

        if (foregroundDispatchCall.getState() != DispatchCall.State.RINGING) {
            throw new DispatchCallStateException("foregroundDispatchCall not ringing");
        }

        Dispatch.Technology tech = foregroundDispatchCall.getTechnology();
        DispatchCommandsInterface dcm = phone.getDispatchCommandsInterface(tech);

        if (dcm == null) {
            throw new DispatchCallStateException("invalid dispatch technology");
        }

        ((PrivateCallConnection) dispatchConnection).setFullDuplex();
        // The full-duplex flag on the private call connection is set before the reply is sent,
        // whether accept is true or false.
        dcm.respondToFullDuplex(accept);
    }
}
