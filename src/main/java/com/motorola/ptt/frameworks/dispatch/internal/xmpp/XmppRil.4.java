package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ReleaseFloor;
import com.motorola.ptt.frameworks.logger.OLog;
import com.elrefen.voice.core.VoiceClient;
import java.util.HashMap;
import java.util.Map;

/**
 * Dispatch command layer over XMPP: page, heartbeat, floor and participant packets are handled by
 * posting work to mJingleHandler, so the handlers run one at a time on its thread and in arrival
 * order.
 */
public class XmppRil
    extends DispatchBaseCommands {

    private Handler mJingleHandler;

    private NdmClient mAudioClient;

    private VoiceClient mElrefenClient;

    private boolean mBlockNotificationToUi = false;

    private int mAudioTransportType = 1;

    private int mBindingState;

    private String mActiveSignalingSid = null;

    private String mReflexiveAddress;

    private String mActiveRelayHostAddress;

    private String mActivePrivateCallAddress = null;

    private String mOriginatedP2pTarget = null;

    private IQ mPendingCallRequest;

    private OmicronPageIq mPendingPageRequest;

    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;

    private boolean mIsFirstFloor = true;

    private boolean mIsP2pAllowed;

    private boolean mOriginatedCallInP2pChannel = false;

    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();

    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray<String>();

    /**
     * Vocoders parameters
     */
    private int mVocoder;

    private HashMap<String, Integer> mVocoderOptions;

    // Conference
    private CrowdDAO mCrowdDAO;

    private Object mVoiceStreamLock;

    private Object mOmicronStateUpdateLock;

    private Object mP2pCallLock;

    private AudioQuality mLastReceivedCallQuality;

    private boolean mCallQualitySelfCapable;

    private boolean mCallQualityTargetCapable;

    private void handleCrowdCallPageRequest(final CrowdCallPageIq page) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.customerKpi(
                        "PTT_PAGE_CROWD," + page.getCrowdAddress() + ","
                        + sApp.ipDispatch.getIpDispatchNetworkDescription(), Dispatch.Technology.OMICRON);

                boolean isOmicronAllowed = MainApp.getInstance().isOmicronAllowed();
                boolean crowdCallCapability =
                        CapabilityManager.getInstance(mContext).isSelfCrowdCallCapable();

                if (!isOmicronAllowed || !crowdCallCapability) {
                    // Reject the page if omicron is not allowed or crowd calls are not supported
                    OLog.w("XmppRil", "Rejecting crowd call page, omicron-allowed: "
                            + isOmicronAllowed
                            + ", crowdcall-capable: " + crowdCallCapability);
                    CrowdCallPageIqResult pageResponse =
                            new CrowdCallPageIqResult(page, false, "",
                                    "target-not-omicron-allowed");
                    mElrefenClient.sendIq(-1,
                            pageResponse.getType().toString(),
                            pageResponse.getTo(),
                            pageResponse.getChildElementXML(),
                            pageResponse.getPacketID());
                    return;
                }

                // A page is refused as busy when the state machine cannot take event 13, or when
                // mask bit 64 is set and the state is anything but 10; the user still gets a
                // missed crowd call notice.
                if (!OmicronStates.canHandleEventInCurrentState(13)
                        || (mServiceMaskTracker.isMasked(64)
                                && OmicronStates.getOmicronCurrentState() != 10)) {
                    OLog.w("XmppRil", "Dropping crowdcall page: crowdcalls are masked or wrong"
                            + " state: "
                            + OmicronStates.getOmicronCurrentState());
                    CrowdCallPageIqResult pageResponse =
                            new CrowdCallPageIqResult(page, false, "",
                                    "user-busy");
                    mElrefenClient.sendIq(-1,
                            pageResponse.getType().toString(),
                            pageResponse.getTo(),
                            pageResponse.getChildElementXML(),
                            pageResponse.getPacketID());
                    String group = normalizeAddress(page.originator);
                    final String crowdAddress = page.getCrowdAddress();
                    // notify missed crowd call
                    notifyMissedCrowdCall(group,
                            crowdAddress,
                            5);
                    return;
                }

                // State 10 means an outgoing crowd call page is pending, so an incoming page is
                // refused rather than allowed to replace it.
                if (10 == OmicronStates
                        .getOmicronCurrentState()) {
                    // an outgoing crowd call page is pending
                    OLog.w("XmppRil", "Rejecting crowd call page due to conficting outgoing"
                            + " crowd call");
                    CrowdCallPageIqResult pageResponse =
                            new CrowdCallPageIqResult(page, false, "",
                                    "user-busy");
                    mElrefenClient.sendIq(-1,
                            pageResponse.getType().toString(),
                            pageResponse.getTo(),
                            pageResponse.getChildElementXML(),
                            pageResponse.getPacketID());
                    return;
                }

                int localCrowdVersion =
                        getCrowdDAO().getCrowdVersion(
                                mContext, page.getCrowdAddress());
                // Any version difference rejects the page, newer or older; the update is then
                // applied locally so a later page can match.
                if (localCrowdVersion != page.getCrowdVersion()) {
                    OLog.w("XmppRil", "Rejecting crowd call page due to crowd version mismatch");
                    CrowdCallPageIqResult pageResponse =
                            new CrowdCallPageIqResult(page, false, "",
                                    "bad-crowd-version");
                    mElrefenClient.sendIq(-1,
                            pageResponse.getType().toString(),
                            pageResponse.getTo(),
                            pageResponse.getChildElementXML(),
                            pageResponse.getPacketID());

                    // Handle the crowd update locally, without sending a response
                    CrowdUpdatedIndicationIq crowdUpdatedIndication =
                            new CrowdUpdatedIndicationIq(page.getCrowdAddress(),
                                    page.getCrowdVersion());

                    XmppRil.this.handleCrowdUpdatedIndication(
                            crowdUpdatedIndication, false);
                    return;
                }
                // Incoming calls on the other technology are masked from here on, because every
                // branch below commits to this page.
                sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(
                        Dispatch.Technology.OMICRON, true);

                // Accepting this page drops leftovers of any earlier call: buffered participant
                // statuses, an outgoing p2p channel and the private call target, which would
                // otherwise be applied to the crowd call.
                mPendingParticipantStatusGroup = null;
                closeOutgoingP2pChannel();
                mActivePrivateCallAddress = null;

                // reuse an existing binding to the same relay
                if (mBindingState != 0
                        && page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
                    // bind still in progress
                    if (mBindingState == 1) {
                        // Just record state and wait for bind response
                        synchronized (mOmicronStateUpdateLock) {
                            // While the bind is in flight, the page is kept so it can be answered
                            // once the bind result brings the reflexive address.
                            mPendingPageRequest = page;
                            mActiveSignalingSid = page.sid;
                            // In state 10 an outgoing request is dropped in favour of the page,
                            // and UI notices are held back.
                            if (10 == OmicronStates
                                    .getOmicronCurrentState()) {
                                mPendingCallRequest = null;
                                mBlockNotificationToUi = true;
                            }
                            OmicronStates.setOmicronStateAndEvent(11, 13);
                        }
                        mAudioClient.setVoiceStreamState(2,
                                mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                        // Long.parseLong throws NumberFormatException if rid is not a decimal
                        // long, and that would end this runnable.
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                    } else if (OmicronStates.getOmicronCurrentState() == 1) {
                        // bind already done, answer the page and notify ui of the incoming crowd call
                        mJingleHandler.removeMessages(8);
                        mActiveSignalingSid = page.sid;
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                        CrowdCallPageIqResult pageResponse =
                                new CrowdCallPageIqResult(page, true,
                                        mReflexiveAddress, "");
                        mElrefenClient.sendIq(-1,
                                pageResponse.getType().toString(),
                                pageResponse.getTo(),
                                pageResponse.getChildElementXML(),
                                pageResponse.getPacketID());
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(12, 12);
                        }
                        mAudioClient.setVoiceStreamState(2,
                                mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                        mJingleHandler.removeMessages(8);
                        mJingleHandler.sendEmptyMessageDelayed(8, 10000L);
                        notifyIncomingCrowdCall(page.originator, page.getCrowdAddress());
                    } else if (OmicronStates.getOmicronCurrentState() == 11) {
                        // should never occur
                        OLog.e("XmppRil", "should never be in this state: "
                                + OmicronStates.getOmicronCurrentState());
                    }
                } else {
                    // mBindingState is also guarded by mVoiceStreamLock elsewhere, so it is reset
                    // under that lock.
                    synchronized (mVoiceStreamLock) {
                        mBindingState = 0;
                    }
                    // bind is necessary
                    mReflexiveAddress = null;
                    // An empty relay host, not null, keeps the equals() test above false until a
                    // bind sets the address again.
                    mActiveRelayHostAddress = "";
                    mPendingPageRequest = page;
                    mActiveSignalingSid = page.sid;
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(11, 13);
                    }
                    // start binding
                    mJingleHandler.removeMessages(6);
                    mJingleHandler.sendEmptyMessage(6);
                    mAudioClient.setCallID(Long.parseLong(page.rid));
                    mAudioClient.setCallJid(null);
                }
            }
        });
    }

    /**
     * Builds the DAO on first use. This is not synchronized; in this class it is only called from
     * the handler thread.
     */
    private CrowdDAO getCrowdDAO() {
        if (null == mCrowdDAO) {
            mCrowdDAO = new CrowdDAO();
        }
        return mCrowdDAO;
    }

    private void handleInCallHeartBeat(final InCallHeartBeatIq heartBeat) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                // Make sure we only send responses when we are in-call
                if (heartBeat.sid != null && heartBeat.sid.equals(mActiveSignalingSid)) {
                    InCallHeartBeatIqResult result = new InCallHeartBeatIqResult(heartBeat.sid);
                    mElrefenClient.sendIq(
                            -1,
                            "result",
                            heartBeat.getFrom(),
                            result.getChildElementXML(),
                            heartBeat.getPacketID());
                } else {
                    OLog.i("XmppRil", "ignoring heartbeat for invalid sid=" + heartBeat.sid);
                }
            }
        });
    }

    /**
     * Gives -1 when the options are null or empty, or when the vocoder is neither 1 nor 4. For
     * vocoder 4 the RR and PT options are also passed to the audio client. Unboxing throws if a
     * needed key is missing.
     */
    private int parseAndConfigureVocoderOptions(int vocoder,
            HashMap<String, Integer> vocoder_options) {
        int payload_type = -1;

        if (vocoder_options != null && vocoder_options.size() > 0) {
            if (vocoder == 1) {
                payload_type = vocoder_options.get("PL");
            } else if (vocoder == 4) {
                payload_type = vocoder_options.get("PL");
                int rr = vocoder_options.get("RR");
                int pt = vocoder_options.get("PT");
                mAudioClient.setEvrcParams(rr, pt);
            }
        }
        return payload_type;
    }

    /**
     * Handles incoming floor status message from Omicron
     */
    private void handleOmicronFloorStatusMessage(final FloorStatus floorStatus) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                String sid = floorStatus.getSid();
                String status = floorStatus.getState();
                final String talker = floorStatus.getTalker();
                mVocoder = floorStatus.getVocoder();
                mVocoderOptions = floorStatus.getVocoderOptions();
                // Without p2p, audio always uses transport 1. With p2p, the status sets the
                // transport.
                if(!mIsP2pAllowed)
                {
                    mAudioTransportType = 1;
                }
                else
                {
                    // On the first floor status of a call that was set up over p2p, a server
                    // status with target 1 means the p2p channel stalled. An outgoing channel is
                    // reopened; an incoming one is removed from the p2p maps.
                    if(mActivePrivateCallAddress != null && mOriginatedCallInP2pChannel &&
                            floorStatus.getCallChannelTarget() == 1 && mIsFirstFloor)
                    {
                        if(mOriginatedP2pTarget != null &&
                           mOriginatedP2pTarget.equals(mActivePrivateCallAddress))
                        {
                            OLog.d("XmppRil", "handleOmicronFloorStatusMessage, closing " +
                                    "stalled originated p2p call");
                            closeOutgoingP2pChannel(true);
                            openP2pChannel(mActivePrivateCallAddress);
                        }
                        else
                        {
                            synchronized(mP2pCallLock)
                            {
                                OLog.d("XmppRil", "handleOmicronFloorStatusMessage, clearing " +
                                        "stalled incoming p2p call");
                                mP2pConnections.remove(mActivePrivateCallAddress);
                                // indexOfValue matches values by identity, not equals, so only
                                // that exact String instance is found; a negative index means it
                                // is not there.
                                int index = mP2pReceivedCallIdToJingleId.
                                        indexOfValue(mActivePrivateCallAddress);
                                if(index >= 0)
                                {
                                    mP2pReceivedCallIdToJingleId.removeAt(index);
                                }
                            }
                        }
                    }
                    mAudioTransportType = floorStatus.getCallChannelTarget();
                }
                mIsFirstFloor = false;
                // A floor status in state 1, or with a sid that does not match the active one (or
                // with no active sid), is stale, so the session is aborted to clear it.
                if (OmicronStates.getOmicronCurrentState() == 1) {
                    OLog.d("XmppRil", "Got floorStatus in IDLE state, send Abort to clear up the"
                            + " stale state in the plugin");
                    // send Call Abort message to clear up stale state
                    XmppRil.this.abortCall(sid, true);
                } else if ((mActiveSignalingSid != null && !mActiveSignalingSid.equals(sid))
                        || mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "Got floorStatus for a different call session, send Abort"
                            + " to clear up the stale state in the plugin");
                    // send Call Abort message to clear up stale state
                    XmppRil.this.abortCall(sid, true);
                } else {
                    MainService.getInstance().setDebugOverlayCallChannel(mAudioTransportType);

                    if (status.equals("talking")) {
                        if (OmicronStates.canHandleEventInCurrentState(6)) {
                            // A vocoder other than the default first closes the stream (state 0)
                            // so that it reopens with the new codec.
                            if (mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                mAudioClient.setVoiceStreamState(
                                        0,
                                        mAudioTransportType, 0);
                            }
                            mAudioClient.setVoiceStreamState(
                                    1,
                                    mAudioTransportType, mVocoder,
                                    parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
                            notifyDispatchCallStateChanged(
                                    1031,
                                    1);
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(7, 12);
                            }
                            // Stop inactivity counter
                            mJingleHandler.removeMessages(8);
                            if(mCallQualitySelfCapable && mCallQualityTargetCapable)
                            {
                                scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                            }
                        } else if (OmicronStates.getOmicronCurrentState()
                                == 6) {
                            // Send a release floor for the active call
                            ReleaseFloor relFloor = new ReleaseFloor(mActiveSignalingSid);
                            mElrefenClient.sendRawMessage("relay.example",
                                    relFloor.toXML());
                        }
                    } else if (status.equals("listening")) {
                        if (OmicronStates.canHandleEventInCurrentState(7)) {
                            if (mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                mAudioClient.setVoiceStreamState(
                                        0,
                                        mAudioTransportType, 0);
                            }
                            mAudioClient.setVoiceStreamState(
                                    2,
                                    mAudioTransportType, mVocoder,
                                    parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
                            notifyDispatchCallStateChanged(
                                    1033,
                                    1);
                            // The talker can be absent; the call status is sent only when there is
                            // one.
                            if (talker != null) {
                                notifyDispatchCallStatus(talker);
                            }
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(8, 12);
                            }
                            mJingleHandler.removeMessages(8);
                        }
                    } else if (status.equals("open")) {
                        if (OmicronStates.canHandleEventInCurrentState(8)) {
                            mAudioClient.setVoiceStreamState(
                                    0,
                                    mAudioTransportType, 0);

                            // The notified call state depends on whether we were listening
                            if (OmicronStates.getOmicronCurrentState() == 8) {
                                notifyDispatchCallStateChanged(
                                        1034,
                                        1);
                            } else {
                                notifyDispatchCallStateChanged(
                                        1032,
                                        1);
                            }
                            mJingleHandler.removeMessages(8);
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(6, 12);
                            }
                            // open floor refreshes the inactivity timer
                            int sessionTimeoutMs = 10000;

                            DispatchConnection conn = MainApp.getCurrentDispatchConnection();
                            if (conn != null) {
                                if (conn instanceof CrowdCallConnection) {
                                    // Crowd calls get a longer timeout for the floor open state
                                    sessionTimeoutMs = 19000;
                                }
                            }
                            mJingleHandler.sendEmptyMessageDelayed(
                                    8, sessionTimeoutMs);
                            // The quality timer is stopped while nobody holds the floor, and the
                            // last quality is reset so the next talk spurt starts from UNKNOWN.
                            cancelCallQualityTimer();
                            mLastReceivedCallQuality = AudioQuality.UNKNOWN;
                        }
                    } else if (status.equals("fd")) {
                        if (OmicronStates.canHandleEventInCurrentState(16)) {
                            if (mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                mAudioClient.setVoiceStreamState(
                                        0,
                                        mAudioTransportType, 0);
                            }
                            // Full Duplex, so we need to "Bind" duplex
                            mAudioClient.setVoiceStreamStateDuplex(
                                    3, mAudioTransportType,
                                    mVocoder, MainApp.getInstance().getApplicationContext());
                            // Add Debug information for Channel to overlay
                            MainService.getInstance().setDebugOverlayCallChannel(
                                    mAudioTransportType);
                            notifyDispatchCallStateChanged(
                                    1102,
                                    1);
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(16, 12);
                            }
                            //start periodic call quality indication timer
                            if(mCallQualitySelfCapable && mCallQualityTargetCapable)
                            {
                                scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                            }
                            // Remove inactivity timer for full duplex
                            mJingleHandler.removeMessages(8);
                        }
                    } else {
                        OLog.w("XmppRil", "Unknown floor status (" + status + ")");
                    }
                }
            }
        });
    }

    private void handleOmicronParticipantStatusMessage(final CrowdCallParticipantStatusGroup statusGroup) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                // Every participant status is logged, even ones dropped below; the dropped code is
                // added only when the participant was dropped.
                for (Map.Entry<String, CrowdCallParticipantStatus> staus : statusGroup.getStatuses().entrySet()) {
                    CrowdCallParticipantStatus participantStatus = staus.getValue();
                    OLog.customerKpi(
                            "CROWD-PARTICIPANT-STATUS," + staus.getKey() + ","
                            + participantStatus.status
                            + (participantStatus.droppedReason.code
                                    == CrowdCallParticipantStatus.DroppedReason.NOT_DROPPED.code ?
                                    "" : "," + participantStatus.droppedReason.code),
                            Dispatch.Technology.OMICRON);
                }
                if (mActiveSignalingSid == null) {// No active call
                    OLog.w("XmppRil", "Participant status received while idle");
                    return;
                }
                if (!mActiveSignalingSid.equals(statusGroup.getSid())) {
                    OLog.w("XmppRil",
                            "Participant status received does not match the current call");
                    return;
                }

                // While a crowd page is still pending, statuses are buffered and merged by sid
                // instead of being sent to registrants before the call is set up.
                if (mPendingPageRequest != null
                        && mPendingPageRequest instanceof CrowdCallPageIq) {
                    if (mPendingParticipantStatusGroup != null
                            && mPendingParticipantStatusGroup.getSid().equals(statusGroup.getSid())) {
                        mPendingParticipantStatusGroup.update(statusGroup);
                    } else {
                        mPendingParticipantStatusGroup = statusGroup;
                    }
                } else {
                    notifyCrowdCallParticipantStatusRegistrants(statusGroup);
                }
            }
        });
    }
}
