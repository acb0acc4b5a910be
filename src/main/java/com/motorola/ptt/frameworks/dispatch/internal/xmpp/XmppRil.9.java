package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.logger.OLog;
import com.elrefen.voice.core.VoiceClient;
import com.elrefen.voice.core.XmppState;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class XmppRil extends DispatchBaseCommands {

    //
    // Member variables
    //

    // VoiceClient
    private VoiceClient mElrefenClient;

    // Indicates our state with the XMPP server (whether we are Initializing, Provisionied, Connected ...etc)
    private XmppState mXmppState = XmppState.NONE;

    // Indicates our binding state (Binding Requested, Binding Response Received ...etc)
    private int mBindingState;

    // Reflexive address and port we are bound to, as "address:port"
    private String mReflexiveAddress;

    // Relay host server used for the current binding
    private String mActiveRelayHostAddress;

    // Call request held until the binding interface responds
    private IQ mPendingCallRequest;

    // The paging request to be responded to after binding finishes
    private OmicronPageIq mPendingPageRequest;

    // The status registrant updates to be handled after binding finishes
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;

    // Used to enable/disable Dispatch UI notifications after some transition.
    private boolean mBlockNotificationToUi = false;

    // Address of the active private call
    private String mActivePrivateCallAddress = null;

    // Current SID of the outgoing P2P channel.
    private Long mOriginatedP2pSid = null;

    // Address of the target endpoint.
    private String mOriginatedP2pTarget = null;

    // Flag enabling P2P calls during PC sessions
    private boolean mIsP2pAllowed;

    // Handle a map of current private connections
    // Key is a jid, value is:
    // true for P2P
    // false for server relayed
    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();

    // key = call id, value = jingle id.
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray<String>();

    /**
     * Lock who need to be taken when attempting to access the voice stream state
     **/
    private Object mVoiceStreamLock;

    /**
     * Lock who need to be taken when attempting to get/modify the omicron state/event
     **/
    private Object mOmicronStateUpdateLock;


    // Lock guarding the P2P call state
    private Object mP2pCallLock;

    // NDM client
    private NdmClient mAudioClient;

    /** Lock object for Call Quality Indication timer operations */
    private final Object mCQITimerLock;

    // Timer that downgrades the call quality score when no new score arrives
    private Timer mCallQualityIndicationTimer;

    // the flag to record quality indication function enable
    private boolean mCallQualitySelfCapable;
    private boolean mCallQualityTargetCapable;

    // record last received call quality
    private AudioQuality mLastReceivedCallQuality;

    private Handler mJingleHandler;

    /**
     * Replaces each non-null entry in place with its part before "@"; null entries and a null list
     * are left as they are.
     */
    public static void normalizeParticipantAddresses(List<String> participantAddresses) {
        if (participantAddresses != null) {
            int position = 0;
            for (String address : participantAddresses) {
                if (address != null) {
                    participantAddresses.set(position, normalizeAddress(address));
                }
                position++;
            }
        }
    }

    /**
     * Keeps the text before the first "@", e.g. "123@host" becomes "123"; an address without "@"
     * or a null address is returned unchanged.
     */
    public static String normalizeAddress(String address) {
        if (address != null) {
            int pos = address.indexOf("@");
            if (pos != -1) {
                address = address.substring(0, pos);
            }
        }
        return address;
    }


    private void enableCallQualityIndication(AudioQualityIndicationParams indParams) {

        // Both flags start false, so a null parameter or any call type other than Private or
        // FullDuplex leaves quality indication marked as not capable; NDM indication is still
        // turned on.
        mCallQualitySelfCapable = false;
        mCallQualityTargetCapable = false;

        if (indParams != null) {
            CapabilityManager cm = CapabilityManager.getInstance(mContext);

            switch (indParams.getCallType()) {
            case Private:
                mCallQualitySelfCapable = cm.isSelfPcAudioQualityCapable();
                mCallQualityTargetCapable = cm.isTargetPcAudioQualityCapable(
                        indParams.getAddress());
                break;
            case FullDuplex:
                mCallQualitySelfCapable = cm.isSelfFdAudioQualityCapable();
                mCallQualityTargetCapable = cm.isTargetFdAudioQualityCapable(
                        indParams.getAddress());
                break;
            default:
                break;
            }
        }

        // enable the call quality indication in NDM lib
        mAudioClient.enableQualityInd(true);

        // init the record to UNKNOWN
        mLastReceivedCallQuality = AudioQuality.UNKNOWN;

        // A downgrade timer left over from the previous call is stopped so it cannot lower the new
        // call's UNKNOWN score.
        cancelCallQualityTimer();
    }

    private void cancelCallQualityTimer() {
        synchronized (mCQITimerLock) {
            if (mCallQualityIndicationTimer != null) {
                OLog.v("XmppRil", "cancelCallQualityTimer");
                mCallQualityIndicationTimer.cancel();
                mCallQualityIndicationTimer = null;
            }
        }
    }

    // schedule the down-grade timer
    private void scheduleCallQualityIndicationTimer(AudioQuality currentQuality) {

        // The old timer is cancelled first so that at most one downgrade timer runs at once.
        cancelCallQualityTimer();

        // POOR is the lowest score, so no downgrade timer is armed for it; the existing timer was
        // already cancelled above.
        if (currentQuality != AudioQuality.POOR) {

            OLog.v("XmppRil", "setCallQualityIndicationTimer, current quality is: " + currentQuality);

            synchronized (mCQITimerLock) {

                // A daemon timer, so a pending downgrade does not keep the process alive.
                mCallQualityIndicationTimer = new Timer("CallQualityIndicationTimer", true);

                mCallQualityIndicationTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        AudioQuality newQuality;

                        // After 1500 ms with no new score, UNKNOWN or GOOD drop to FAIR and FAIR
                        // drops to POOR; each new score restarts the timer, so the score falls one
                        // step at a time.
                        switch (currentQuality) {
                        case UNKNOWN:
                        case GOOD:
                            newQuality = AudioQuality.FAIR;
                            break;
                        default:
                            newQuality = AudioQuality.POOR;
                            break;
                        }

                        if (newQuality != currentQuality) {
                            notifyListenerAudioQualityScore(newQuality);
                        }

                        OLog.v("XmppRil", "CallQualityIndicationTimer, " +
                                "Call Quality score timer expired. Previous score: " +
                                currentQuality + " new score: " + newQuality);
                    }

                },
                        1500L);
            }
        }
    }

    class MyAudioClientListener implements NdmClientListener,
            MediaPlayer.OnCompletionListener
    {

        @Override
        public void onCompletion(MediaPlayer mp) {
        }

        @Override
        public void stateChangeEvent(int newState, int prevState, int event) {
        }

        @Override
        public void notifyRSDisabled() {
        }

        @Override
        public void notifyGCRequest() {
        }

        @Override
        public void notifyGCReceivePagingRequest(char groupId) {
        }

        @Override
        public void notifyGCPagingResponse() {
        }

        @Override
        public void notifyGCChannelLockedLocal() {
        }

        @Override
        public void notifyGCChannelLockedRemote(String talkerUfmi,
                                                char floorIndicator) {
        }

        @Override
        public void notifyGCOpenChannel(char floorIndicator) {
        }

        @Override
        public void notifyGCUpdateRequest() {
        }

        @Override
        public void notifyGCComplete(char rrCause) {
        }

        @Override
        public void notifyGCEot() {
        }

        @Override
        public void notifyGCMsgTimeout() {
        }

        @Override
        public void notifyPCRequest(String remoteUserId) {
        }

        @Override
        public void notifyPCReceivePagingRequest(String remoteUserId) {
        }

        @Override
        public void notifyPCPagingResponse() {
        }

        @Override
        public void notifyPCChannelLockedLocal() {
        }

        @Override
        public void notifyPCChannelLockedRemote() {
        }

        @Override
        public void notifyPCOpenChannel() {
        }

        @Override
        public void notifyPCUpdateRequest() {
        }

        @Override
        public void notifyPCComplete(char rrCause) {
        }

        @Override
        public void notifyPCEot() {
        }

        @Override
        public void notifyPCMsgTimeout() {
        }

        @Override
        public void notifyCallAlertRequest(String remoteUserId) {
        }

        @Override
        public void notifyCallAlertPagingRequest(String remoteUserId,
                                                 char callState) {
        }

        @Override
        public void notifyCallAlertComplete(char rrCause) {
        }

        @Override
        public void notifyCallAlertPagingResponse(String remoteUserId) {
        }

        @Override
        public void notifyCallAlertMsgTimeout() {
        }

        @Override
        public void notifyUpdRegistrationAccept(String remoteUserId,
                                                char tgMode, String serviceConfigVersion,
                                                String asg2Address, String asg1Address) {
        }

        @Override
        public void notifyUpdRegistrationReject(char rejectCause) {
        }

        @Override
        public void notifyUpdRegistrationRequest(String ufac,
                                                 char registeredStateCode) {
        }

        @Override
        public void notifyUpdRegistrationTimeout() {
        }

        @Override
        public void scheduleNdmAlarmManagerTimer(int timerId, int timerValue) {
        }

        @Override
        public void cancelNdmAlarmManagerTimer(int timerId) {
        }

        @Override
        public void notifyNoAudioPacketsReceived(int sec_to_timer_expiry) {
            OLog.e("XmppRil", "notifyNoAudioPacketsReceived, " + sec_to_timer_expiry);
            // Missing audio packets end the dispatch call from inside the listener.
            hangupDispatch(null);
        }

        @Override
        public void notifyMissedPCReceived(String remoteUserId) {
        }

        @Override
        public void notifyMissedGCReceived() {
        }

        @Override
        public int getMaxKeepAliveWaitTime() {
            return 0;
        }

        @Override
        public void notifyNatProcedureComplete() {
        }

        @Override
        public void notifyPreNatPCPagingRequest(String remoteUserId) {
            // A Pre-NAT sequence resets the binding
            synchronized (mVoiceStreamLock) {
                // The binding state and the reflexive address are reset together under the voice
                // stream lock so readers never see one without the other.
                mBindingState = 0;
                mReflexiveAddress = null;
            }
        }

        @Override
        public void notifyPreNatGCPagingRequest(char state) {
            // A Pre-NAT sequence resets the binding
            synchronized (mVoiceStreamLock) {
                mBindingState = 0;
                mReflexiveAddress = null;
            }
        }

        @Override
        public void notifyNatTimeoutOnPageReq() {
        }

        // Handles a BindingRequest response.
        @Override
        public void notifyBindingRequestComplete(int status, int rflx_port,
                String rflx_addr) {
            OLog.d("XmppRil",
                    "+notifyAddressUpdateComplete rflx_port" + rflx_port +
                            " rflx_addr" + rflx_addr + " status=" + status);

            synchronized (mVoiceStreamLock) {
                mReflexiveAddress = rflx_addr + ":" + rflx_port;

                // Without an XMPP connection no IQ could be sent, so the response is treated as a
                // failure whatever its status.
                if (!connectionIsOpen()) {
                    OLog.d("XmppRil",
                            "cannot send, mElrefenClient is not connected, state="
                                    + mXmppState);
                    handleBindingFailure();
                } else if (OmicronStates.canHandleEventInCurrentState(2)) {
                    if (status == 1) {
                        handleBindingSuccess();
                    } else {
                        handleBindingFailure();
                    }
                }
            }
        }

        // handle Binding procedure success
        // The pending call or page request is processed.
        private void handleBindingSuccess() {
            // Runs with mVoiceStreamLock held by notifyBindingRequestComplete; the Omicron state
            // lock is taken inside it, so that nesting order must be kept elsewhere to avoid
            // deadlock.
            OLog.d("XmppRil", "Binding success");
            // Schedule the alarm to inform us that the binding has expired
            setAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM",
                     15000L);
            // we are binded to Relay host and reflexive address and port
            mBindingState = 2;
            // check the request that has just been binded
            if (OmicronStates.getOmicronCurrentState() == 2
                    && mPendingCallRequest instanceof StartOneToOneIq) {
                // binding succeeded, finish the negotiation
                synchronized (mOmicronStateUpdateLock) {
                    // The state moves to 3 before the IQ is sent so that a reply arriving quickly
                    // finds the state already advanced.
                    OmicronStates.setOmicronStateAndEvent(3, 12);
                }

                StartOneToOneIq privateCallRequest = (StartOneToOneIq) mPendingCallRequest;
                privateCallRequest.setReflexiveAddress(mReflexiveAddress);
                privateCallRequest.setRelayServer(mActiveRelayHostAddress);

                // Send the packet
                mElrefenClient.sendIq(privateCallRequest.getPacketToken(),
                                     privateCallRequest.getType().toString(),
                                     privateCallRequest.getTo(),
                                     privateCallRequest.getChildElementXML());

                // Cleanup
                mPendingCallRequest = null;
                // Schedule the TIMEOUT procedure for the response to this initial
                // private call request
                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                // The expiry is removed first so that only one expiry message is pending; full
                // duplex calls wait 22000 ms, others 10000 ms.
                mJingleHandler.sendEmptyMessageDelayed(
                        JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                        privateCallRequest.fullDuplex ?
                                22000L :
                                10000L);
            } else if (OmicronStates.getOmicronCurrentState() == 10
                    && mPendingCallRequest instanceof StartCrowdCallIq) {
                // Crowd call requests are sent without the state change or expiry timer used for
                // private calls; sendStartCrowdCallIq handles the rest.
                StartCrowdCallIq crowdCallRequest = (StartCrowdCallIq) mPendingCallRequest;
                crowdCallRequest.setReflexiveAddress(mReflexiveAddress);
                crowdCallRequest.setRelayServer(mActiveRelayHostAddress);
                sendStartCrowdCallIq(crowdCallRequest);
                mPendingCallRequest = null;
            } else if (mPendingPageRequest != null) {
                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                //check which page request is pending
                int omicronState = OmicronStates.getOmicronCurrentState();
                // The page is cast by state: state 4 must hold a OneToOnePageIq and state 11 a
                // CrowdCallPageIq, or the cast throws ClassCastException.
                if (omicronState == 4) {
                    // We are in the process of responding to a received private call request
                    OneToOnePageIq pcPage = (OneToOnePageIq) mPendingPageRequest;

                    synchronized (mOmicronStateUpdateLock) {
                        // full duplex pages move to a different state
                        if (pcPage.fullDuplex) {
                            OmicronStates
                                    .setOmicronStateAndEvent(15, 12);
                        } else {
                            // binding succeeded, finish the negotiation
                            OmicronStates.setOmicronStateAndEvent(5, 12);
                        }
                    }

                    // A full duplex page is not answered here: mPendingPageRequest stays set and
                    // only the 22000 ms expiry is armed, so the response must come from another
                    // path before that timer fires.
                    if (pcPage.fullDuplex) {
                        // full duplex pages stay pending and get a longer timeout
                        mJingleHandler.sendEmptyMessageDelayed(
                                JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                22000L);

                    } else {
                        // Inform the server we are ready to receive the VoiceStream
                        respondToPendingPageRequest();
                        // Clearing after respondToPendingPageRequest() matters; that call reads
                        // mPendingPageRequest, so nulling it first would leave nothing to answer.
                        mPendingPageRequest = null;
                        // Schedule the timeout that tells us the request has expired
                        mJingleHandler.sendEmptyMessageDelayed(
                                JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                10000L);
                    }

                    //Inform upper layer about the incoming call request
                    if (!mBlockNotificationToUi) {
                        String originatorUFMI = StringUtils.parseName(pcPage.originator);
                        notifyIncomingPrivateCall(originatorUFMI, pcPage.fullDuplex);
                    }
                } else if (omicronState == 11) {

                    // We are in the process of responding to a received crowd call request
                    synchronized (mOmicronStateUpdateLock) {
                        // binding succeeded, finish the negotiation
                        OmicronStates.setOmicronStateAndEvent(12, 12);
                    }
                    // Inform the server we are ready to receive the VoiceStream
                    respondToPendingPageRequest();
                    //Inform about the incoming crowd call
                    if (!mBlockNotificationToUi) {
                        CrowdCallPageIq crowdCallPageIq = (CrowdCallPageIq) mPendingPageRequest;
                        notifyIncomingCrowdCall(crowdCallPageIq.originator,
                                                crowdCallPageIq.getCrowdAddress());

                    }
                    // The crowd page is read for the UI notification above before it is cleared
                    // here, so this line must stay after that block.
                    mPendingPageRequest = null;
                    // Schedule the timeout that tells us the request has expired
                    mJingleHandler.sendEmptyMessageDelayed(
                            JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                            10000L);
                    // The participant status group is only delivered here in state 11 and cleared
                    // either here or by the failure path, so it never outlives the pending crowd
                    // page.
                    if (mPendingParticipantStatusGroup != null) {
                        // deliver the participant status received while binding
                        notifyCrowdCallParticipantStatusRegistrants(mPendingParticipantStatusGroup);
                        mPendingParticipantStatusGroup = null;
                    }
                }
                // The UI block flag covers a single binding attempt; it is reset on every
                // pending-page path so the next incoming call is announced.
                mBlockNotificationToUi = false;
            } else {
                OLog.d("XmppRil", "Got a binding rsp but no pending messages ");
            }
        }

        private void handleBindingFailure() {
            OLog.e("XmppRil", "got BindingRsp failure");

            // Tear down the audio stream
            mJingleHandler.removeMessages(JingleHandler.DESTROY_AUDIOSTREAM);
            mJingleHandler.sendEmptyMessage(JingleHandler.DESTROY_AUDIOSTREAM);

            // Mark the current relay host as failed
            setFailedRelayHost();

            // Only an outgoing request (state 2 or 10) or a pending incoming page (state 4 or 11)
            // goes back to idle and reports the call ended; in any other state only the cleanup
            // below runs.
            if (OmicronStates.getOmicronCurrentState() == 2
                            || OmicronStates.getOmicronCurrentState() == 10) {
                //we are either sending a private call request or crowd call request, return
                //to idle
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(1, 12);
                }
                // The same end cause is used for both the outgoing and incoming failure paths.
                notifyCallEnded('\u00ed');

                // Stop send packets over sand for dispatch call on alternative tech
                DispatchBaseCommands.sApp.getIpDispatch().stopSandPing(1);
            } else if (mPendingPageRequest != null &&
                    (OmicronStates.getOmicronCurrentState() == 4 ||
                    OmicronStates.getOmicronCurrentState() == 11)) {
                OLog.d("XmppRil", "Binding procedure failed, send IQ error to XMPP server");

                // The state goes back to idle before the page is rejected, so a late response to
                // the page is not handled as part of a call.
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(1, 12);
                }

                // reject the pending page since the binding failed
                respondToPendingPageRequest(false, 237,
                                            "binding-request-failed");

                if (mBlockNotificationToUi) {
                    mBlockNotificationToUi = false;
                }

                // Notify that the call ended
                notifyCallEnded('\u00ed');
            }

            // Unmask the DISPATCH Incoming CALL
            DispatchBaseCommands.sApp.ipDispatch
                    .maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, false);

            // Clear pending request
            mPendingPageRequest = null;
            // All pending requests are cleared on every failure so that a later binding success
            // cannot send a stale request.
            mPendingParticipantStatusGroup = null;
            mPendingCallRequest = null;
        }

        // Resets the binding state once the binding, hence our reflexive address and port, is lost
        @Override
        public void notifyBindingInvalidated() {
            // When nothing is bound the call is a no-op, so repeated invalidations do not cancel
            // the alarm again or stop the SAND pings twice.
            if (mBindingState != 0) {
                // Reflexive address (if any) has expired, stop binding
                OLog.d("XmppRil", "notifyBindingInvalidated");
                synchronized (mVoiceStreamLock) {
                    mBindingState = 0;
                    mReflexiveAddress = null;
                    // The relay host is reset to an empty string, not null, unlike the reflexive
                    // address.
                    mActiveRelayHostAddress = "";
                    // Since the binding need to be reset, we must cancel the alarm related to it
                    cancelAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");
                }
                DispatchBaseCommands.sApp.getIpDispatch().stopNonInCallSandPings();
            }
        }

        @Override
        public void acquireTimedWakeLock(int timerId, int timeout) {
        }

        @Override
        public void releaseTimedWakeLock(int timerId) {
        }

        @Override
        public void printEndUserLogNative(String connector, String message) {
            EndUserLogger.logNative(connector, message);
        }

        @Override
        public void notifyListenerAudioQualityScore(int score) {
            OLog.v("XmppRil", "notifyListenerAudioQualityScore, " +
                    "Call Quality score received: " + score);

            AudioQuality currentQuality = AudioQuality.UNKNOWN;
            // A score at or past the end of AudioQuality.values() maps to UNKNOWN. A negative
            // score would throw ArrayIndexOutOfBoundsException. UNKNOWN is never passed on to the
            // listener.
            if (score < AudioQuality.values().length) {
                currentQuality = AudioQuality.values()[score];
            }

            if (currentQuality != AudioQuality.UNKNOWN) {
                XmppRil.this.notifyListenerAudioQualityScore(currentQuality);
            }
        }
    } // end class for AudioClient listener

    public void openP2pChannel(String address) {
        String jid = bareJidToJingleJid(address);
        boolean outgoingP2pCallExists = false;
        boolean p2pCallExists = false;

        synchronized (mP2pCallLock) {
            // The outgoing target is compared as given, but existing connections are keyed by the
            // Jingle JID.
            if (mOriginatedP2pTarget != null && mOriginatedP2pTarget.equals(address))
                outgoingP2pCallExists = true;
            if (mP2pConnections.containsKey(jid)) {
                p2pCallExists = mP2pConnections.get(jid);
            }
            // A new P2P call starts only when the device is allowed and connected and there is
            // neither an outgoing P2P call to this address nor an existing P2P connection to it; a
            // connection marked false (server relayed) does not block it.
            if (isSelfP2PAllowed() && isConnected() && !outgoingP2pCallExists && !p2pCallExists) {
                CapabilityManager capMgr = CapabilityManager.getInstance(mContext);
                if (capMgr.isTargetP2pCapable(address)) {
                    // The target is recorded before the call is placed, under the P2P lock, so a
                    // second request for the same address is refused.
                    mOriginatedP2pTarget = address;
                    mElrefenClient.call(bareJidToJingleJid(address));
                }
            }
        }
    }

    public void closeOutgoingP2pChannel() {
        closeOutgoingP2pChannel(false);
    }

    public void closeOutgoingP2pChannel(boolean endAnyway) {
        boolean canEndP2p = false;

        synchronized (mP2pCallLock) {
            if (mOriginatedP2pSid != null && isConnected()) {

                // The channel is kept only when it goes to the active private call's address and
                // P2P is allowed, unless endAnyway is true.
                boolean sameAddress = (mOriginatedP2pTarget != null &&
                        mActivePrivateCallAddress != null) &&
                        !TextUtils.isEmpty(mActivePrivateCallAddress) && mActivePrivateCallAddress
                        .equals(mOriginatedP2pTarget);
                canEndP2p = endAnyway || !sameAddress || !mIsP2pAllowed;

                if (canEndP2p) {
                    // The call ID is also removed from the received map so the two maps stay
                    // consistent for this SID.
                    mElrefenClient.endCall(mOriginatedP2pSid);
                    mP2pConnections.remove(bareJidToJingleJid(mOriginatedP2pTarget));
                    mP2pReceivedCallIdToJingleId.remove(mOriginatedP2pSid);
                    mOriginatedP2pSid = null;
                    mOriginatedP2pTarget = null;
                }
            }
        }
    }


    private boolean isSelfP2PAllowed() {

        CapabilityManager cm = CapabilityManager.getInstance(mContext);
        boolean p2pMobileData = cm.isSelfP2pCapableMobileNetwork();
        boolean p2pWifi = cm.isSelfP2pCapableWiFi();
        if (!p2pMobileData && !p2pWifi) {
            OLog.d("XmppRil", "Not capable of peer-to-peer calls");
        }

        boolean currentlyOnWifi = false;
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = connManager.getActiveNetworkInfo();
        // The device is on WiFi
        if (nwInfo != null && nwInfo.getType() == ConnectivityManager.TYPE_WIFI
                && nwInfo.isConnected()) {
            currentlyOnWifi = true;
        }

        //Check for Wifi and MobileData capability
        return (p2pMobileData && !currentlyOnWifi) || (p2pWifi && currentlyOnWifi);
    }

    //
    // JingleHandler Class
    //
    // A message handler that handles messages send to mJingleHandler
    //
    class JingleHandler extends Handler {

        //
        // Member Constants
        //

        // The JingleHandler classes event id
        public static final int INIT = 0x00;
        /**
         * These values are message IDs for mJingleHandler and must stay distinct.
         */
        public static final int CONNECT = 0x01;
        public static final int DISCONNECT = 0x02;
        public static final int DETERMINE_TO_GO_DORMANT = 0x03;
        public static final int XMPP_EVENT_KEEPALIVE = 0x04;
        public static final int XMPP_EVENT_KEEPALIVE_TIMEOUT = 0x05;
        public static final int CREATE_AUDIOSTREAM = 0x06;
        public static final int DESTROY_AUDIOSTREAM = 0x07;
        public static final int OMICRON_CALL_STATE_EXPIRED_EVENT = 0x08;
        public static final int VOICE_NOTES_POST_COMPLETE_EVENT = 0x09;
        public static final int VOICE_NOTES_GET_COMPLETE_EVENT = 0x0a;
        public static final int OMICRON_CONTENT_IQ_EXPIRED_EVENT = 0x0b;
    }
}
