package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAbort;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.elrefen.voice.core.VoiceClient;

/// Omicron support.
public class XmppRil extends DispatchBaseCommands {
    private String mReflexiveAddress;
    private String mActiveRelayHostAddress;

    private int mBindingState;

    private Object mVoiceStreamLock;

    /// Flag set if p2p is allowed in the call
    private boolean mIsP2pAllowed;
    /// Currently active call session identifier
    private String mActiveSignalingSid = null;
    /// Currently active private Call Address
    private String mActivePrivateCallAddress = null;
    /**
     * Transport type used when setting up the voice stream.
     */
    private int mAudioTransportType = 1;

    /**
     * Prevents pending call requests from triggering UI notifications.
     */
    private boolean mBlockNotificationToUi = false;

    private VoiceClient mElrefenClient;
    private NdmClient mAudioClient;

    /// Runs call handling and its timeout messages.
    private Handler mJingleHandler;

    private void destroyVoiceStream() { mAudioClient.destroyVoiceStream(); }

    private Object mOmicronStateUpdateLock;

    private OmicronPageIq mPendingPageRequest;

    /**
     * Outgoing call request pending confirmation.
     */
    private IQ mPendingCallRequest;

    /**
     * The capabilities are stored only when the name part of the jid is a valid UFMI; other jids
     * are logged and ignored.
     */
    private void addCapabilities(String jid, int capabilities) {
        String targetUfmi = StringUtils.parseName(jid);
        OLog.d("XmppRil", "add Capabilities for " + jid + ": " + capabilities);

        if (DispatchNumberUtils.isValidUFMI(targetUfmi, true)) {
            CapabilityManager.getInstance(mContext)
                    .setTargetCapabilities(targetUfmi, capabilities);
        }
    }

    /**
     * Sends the abort to the dispatch service; the UI is informed only when asked, reporting end
     * reason 128 for the session.
     */
    private void abortCall(String sessionId, boolean informUi) {
        CallAbort abort = new CallAbort(sessionId);
        mElrefenClient.sendRawMessage(
                "xmpp.dispatch.example", abort.toXML());
        if (informUi) {
            handleOmicronDispatchCallEnded(128,
                    sessionId);
        }
    }

    private void handleStartOneToOneIqResult(StartOneToOneIqResult resultIq) {

        final StartOneToOneIqResult rcvResultIq = resultIq;

        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {

                // state 1 is IDLE
                if (OmicronStates.getOmicronCurrentState() == 1) {
                    OLog.d("XmppRil", "Received start-one-to-one-result in IDLE state, "
                            + "send Abort to clear up the stale state in the plugin");
                    abortCall(rcvResultIq.getSid(), true);
                } else {
                    StatisticsLogger.getInstance().update(
                            0,
                            rcvResultIq.getSid(), Dispatch.Technology.OMICRON);

                    // The session id is taken in the awaiting-result state 3, or in any non-IDLE
                    // state when none is set yet; an id already present is overwritten after a
                    // warning.
                    if (OmicronStates.getOmicronCurrentState() == 3
                            || (mActiveSignalingSid == null
                            && OmicronStates.getOmicronCurrentState() != 1)) {
                        if (mActiveSignalingSid != null) {
                            OLog.w("XmppRil", "unexpected session id already assigned");
                        }
                        mActiveSignalingSid = rcvResultIq.getSid();
                    }

                    // The result id is parsed as a long; an id that is not numeric throws
                    // NumberFormatException on the handler thread.
                    mAudioClient.setCallID(Long.parseLong(rcvResultIq.getRid()));

                    // Only half-duplex calls arm timeout message 8; the earlier copy is removed
                    // first so exactly one 10000 ms timeout is pending.
                    if (!rcvResultIq.getFD()) {
                        mJingleHandler.removeMessages(8);
                        mJingleHandler.sendEmptyMessageDelayed(8,
                                10000L);
                    }

                    updateP2pChannelState(rcvResultIq.isP2pAllowed());
                }
            }
        });
    }

    /**
     * Closes outgoing p2p channel if p2p traffic is disabled.
     *
     * @param p2pAllowed P2P data can be exchanged over the network
     */
    private void updateP2pChannelState(boolean p2pAllowed) {
        // The flag is stored on every call, but only a disallowed value acts at once by closing
        // the outgoing p2p channel.
        mIsP2pAllowed = p2pAllowed;

        if (!p2pAllowed) {
            closeOutgoingP2pChannel();
        }
    }

    private void handleStartCrowdCallIqResult(StartCrowdCallIqResult resultIq) {

        final StartCrowdCallIqResult rcvResultIq = resultIq;

        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {

                // A crowd-call result in IDLE is treated like a stale one-to-one result: the
                // session is aborted and the UI told it ended.
                if (OmicronStates.getOmicronCurrentState() == 1) {
                    OLog.d("XmppRil",
                            "Received start-cc-result in IDLE state, "
                                    + "send Abort to clear up the stale state in the plugin");
                    abortCall(rcvResultIq.getSid(), true);
                } else {
                    // Like the one-to-one case, but state 13 is the one whose result always takes
                    // the session id.
                    if (OmicronStates.getOmicronCurrentState() == 13
                            || (mActiveSignalingSid == null
                            && OmicronStates.getOmicronCurrentState() != 1)) {
                        if (mActiveSignalingSid != null) {
                            OLog.w("XmppRil", "unexpected session id already assigned");
                        }
                        mActiveSignalingSid = rcvResultIq.getSid();
                    }

                    mAudioClient.setCallID(Long.parseLong(rcvResultIq.getRid()));
                }
            }
        });
    }

    /**
     * All page handling runs on the jingle handler thread, in the same order as its timeout
     * messages, so state checks and updates do not interleave with timeouts.
     */
    private void handleOneToOnePageRequest(OneToOnePageIq pageRequest) {
        final OneToOnePageIq page = pageRequest;

        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {

                OLog.v("OMICRON_INT_KPI", "XMPP_RIL_PC_PAGE");

                String pageOriginatorUfmi = StringUtils.parseName(page.originator);
                if (!page.fullDuplex) {
                    OLog.customerKpi("PTT_PAGE_PRIVATE,"
                            + pageOriginatorUfmi + ","
                            + sApp.ipDispatch.getIpDispatchNetworkDescription(),
                            Dispatch.Technology.OMICRON);

                    // incoming private call indicates private call works
                    CapabilityManager.getInstance(mContext).resetOmicronFailCount(
                            pageOriginatorUfmi);
                } else {
                    OLog.customerKpi(
                            "PAGE_FULL_DUPLEX,"
                                    + pageOriginatorUfmi + ","
                                    + sApp.ipDispatch
                                    .getIpDispatchNetworkDescription(),
                            Dispatch.Technology.OMICRON);
                }

                // The permission check comes first: when Omicron is not allowed every page is
                // rejected with code 230, whatever the current state.
                if (false == MainApp.getInstance().isOmicronAllowed()) {
                    OLog.w("XmppRil", "Rejecting private call page, not allowed");
                    OneToOnePageIqResult resultIq = new OneToOnePageIqResult(
                            page, false, "", "",
                            230,
                            "target-not-omicron-allowed");
                    mElrefenClient.sendIq(-1, resultIq
                                    .getType().toString(), resultIq.getTo(),
                            resultIq.getChildElementXML(), resultIq
                                    .getPacketID());
                } else if (OmicronStates.canHandleEventInCurrentState(5)
                        && (!mServiceMaskTracker
                        .isMasked(4)
                        || OmicronStates.getOmicronCurrentState() == 2)
                        && (!page.fullDuplex || MDTAudioSystem
                        .getInstance().isMicAvailable())) {
                    // In state 2 an outgoing private call awaits confirmation; the page is taken
                    // only if it comes from that same target and neither side is full duplex,
                    // otherwise both would contend.
                    if (OmicronStates.getOmicronCurrentState() == 2) {

                        // This cast assumes the pending request in state 2 is always a
                        // StartOneToOneIq; any other IQ type throws ClassCastException.
                        StartOneToOneIq pendingPc = (StartOneToOneIq) mPendingCallRequest;
                        String outgoingPcUfmi = StringUtils
                                .parseName(pendingPc.target);

                        if (!pageOriginatorUfmi.equals(outgoingPcUfmi)
                                || page.fullDuplex || pendingPc.fullDuplex) {
                            OLog.w("XmppRil", "Rejecting private call page due "
                                    + "to conflicting outgoing private call");
                            OneToOnePageIqResult resultIq = new OneToOnePageIqResult(
                                    page, false, "", "",
                                    227,
                                    "target-busy-in-another-call");

                            mElrefenClient.sendIq(-1,
                                    resultIq.getType().toString(), resultIq
                                            .getTo(), resultIq
                                            .getChildElementXML(), resultIq
                                            .getPacketID());
                            return;
                        }
                    }

                    // Full-duplex pages are dropped silently, with no result sent, when this
                    // device cannot do full duplex or the page is named "pc-page-omg".
                    if (page.fullDuplex && (!CapabilityManager.getInstance(
                            mContext).isSelfFullDuplexCapable() || "pc-page-omg"
                            .equals(page.name))) {
                        OLog.d("XmppRil", "Ignoring full duplex pages, not allowed");
                    } else {

                        // Incoming dispatch calls on the other technology are masked before setup
                        // so a second call cannot arrive while this page is handled.
                        sApp.ipDispatch
                                .maskIncomingDispatchCallOnAlternativeTech(
                                        Dispatch.Technology.OMICRON, true);

                        StatisticsLogger
                                .getInstance()
                                .update(
                                        10,
                                        pageOriginatorUfmi,
                                        Dispatch.Technology.OMICRON);
                        StatisticsLogger.getInstance().update(
                                0, page.sid,
                                Dispatch.Technology.OMICRON);

                        mActivePrivateCallAddress = jidToUfmi(page.originator);
                        closeOutgoingP2pChannel();

                        // Omicron call already in progress and we received a page for the same relay
                        if (mBindingState != 0 && page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
                            // A binding state of 1 takes the page straight to state 4, keeping the
                            // current relay; the IDLE branch below answers or stages the page
                            // itself on the existing binding.
                            if (mBindingState == 1) {
                                // The pending page, session id and state change under the state
                                // lock together, so a reader holding that lock never sees the new
                                // state without the page that caused it.
                                synchronized (mOmicronStateUpdateLock) {
                                    mPendingPageRequest = page;
                                    mActiveSignalingSid = page.sid;

                                    // State 2 means an outgoing private call is awaiting
                                    // confirmation; dropping the request and blocking UI
                                    // notification keeps that call's setup screen from showing
                                    // once the incoming page wins.
                                    if (OmicronStates.getOmicronCurrentState() == 2) {
                                        // Make sure to immediately cancel any pending outgoing private call
                                        mPendingCallRequest = null;
                                        // Used to block setup screen on UI
                                        mBlockNotificationToUi = true;
                                    }
                                    OmicronStates.setOmicronStateAndEvent(
                                            4,
                                            5);
                                }
                                // Half-duplex pages open the voice stream at once; full-duplex
                                // pages leave it for later call setup.
                                if (!page.fullDuplex) {
                                    mAudioClient.setVoiceStreamState(2,
                                            mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                                }
                                mAudioClient.setCallID(Long.parseLong(page.rid));
                                mAudioClient.setCallJid(bareJidToJingleJid(page.originator));

                            } else if (OmicronStates.getOmicronCurrentState() == 1) {
                                mJingleHandler
                                        .removeMessages(8);

                                mActiveSignalingSid = page.sid;

                                mAudioClient.setCallID(Long.parseLong(page.rid));
                                mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
                                // Full-duplex pages are only staged here and not answered; the
                                // result IQ is sent later, and message 8 fires after 22000 ms if
                                // nothing completes the setup.
                                if (page.fullDuplex) {
                                    mPendingPageRequest = page;

                                    synchronized (mOmicronStateUpdateLock) {
                                        OmicronStates.setOmicronStateAndEvent(
                                                15,
                                                12);
                                    }
                                    mJingleHandler
                                            .sendEmptyMessageDelayed(
                                                    8,
                                                    22000L);
                                } else {
                                    // Half-duplex pages are accepted at once, advertising the
                                    // current reflexive address and the page's own relay.
                                    OneToOnePageIqResult resultIq = new OneToOnePageIqResult(
                                            page, true, mReflexiveAddress,
                                            page.omicronRelayServer, 0, "");

                                    mElrefenClient.sendIq(
                                            -1,
                                            resultIq.getType().toString(),
                                            resultIq.getTo(),
                                            resultIq.getChildElementXML(),
                                            resultIq.getPacketID());

                                    synchronized (mOmicronStateUpdateLock) {
                                        OmicronStates.setOmicronStateAndEvent(
                                                5,
                                                12);
                                    }

                                    mAudioClient.setVoiceStreamState(2,
                                            mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                                    // Message 8 is removed before it is re-queued so only one
                                    // timeout is pending, restarting the 10000 ms window from this
                                    // page.
                                    mJingleHandler.removeMessages(
                                            8);
                                    mJingleHandler
                                            .sendEmptyMessageDelayed(
                                                    8,
                                                    10000L);
                                }

                                notifyIncomingPrivateCall(pageOriginatorUfmi, page.fullDuplex);
                            } else if (OmicronStates.getOmicronCurrentState() == 4) {
                                OLog.e("XmppRil", "should never be in this state: "
                                        + OmicronStates.getOmicronCurrentState());
                            }
                        } else {

                            // Not bound, or the page is for a different relay: reset omicron state
                            if (!page.omicronRelayServer.equals(mActiveRelayHostAddress)
                                    && OmicronStates.getOmicronCurrentState() == 2) {
                                // Make sure to immediately cancel any pending outgoing private call
                                mPendingCallRequest = null;
                                // Used to block setup screen on UI
                                mBlockNotificationToUi = true;
                            }

                            // The binding state is written under the voice stream lock, which
                            // other users of the binding state are expected to hold.
                            synchronized (mVoiceStreamLock) {
                                mBindingState = 0;
                            }

                            // With the binding reset, the reflexive and relay addresses are
                            // cleared so no later step reuses values from the old binding.
                            mReflexiveAddress = null;
                            mActiveRelayHostAddress = "";
                            mPendingPageRequest = page;
                            mActiveSignalingSid = page.sid;

                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(
                                        4,
                                        5);
                            }

                            // Message 6 is removed before a fresh one is sent, so only one copy is
                            // ever queued.
                            mJingleHandler.removeMessages(
                                    6);

                            // Pages named "pc-page-omg" send message 6 with no audio quality
                            // payload; all others carry the call type and originator for the
                            // initial indication.
                            if (!"pc-page-omg".equals(page.name)) {

                                AudioQualityIndicationParams initialAudioQualityIndicationValue;
                                AudioQualityIndicationParams.CallType callType =
                                        page.fullDuplex ? AudioQualityIndicationParams.CallType.FullDuplex
                                                : AudioQualityIndicationParams.CallType.Private;
                                initialAudioQualityIndicationValue = new AudioQualityIndicationParams(callType,
                                        pageOriginatorUfmi);

                                Message timeoutMessage = mJingleHandler.obtainMessage(
                                        6,
                                        initialAudioQualityIndicationValue);
                                mJingleHandler.sendMessage(
                                        timeoutMessage);
                            } else {
                                mJingleHandler.sendEmptyMessage(6);
                            }

                            mAudioClient.setCallID(Long.parseLong(page.rid));
                            mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
                        }

                        updateP2pChannelState(page.isP2pAllowed());
                    }
                } else {
                    // Pages refused for state, mask or microphone reasons get code 227 like a busy
                    // target, and the UI is told of a missed call with event 5.
                    OLog.w("XmppRil", "Dropping private call page due to masked or wrong state ("
                            + OmicronStates.getOmicronCurrentState() + ")");
                    OneToOnePageIqResult resultIq = new OneToOnePageIqResult(
                            page, false, "", "",
                            227,
                            "target-busy-in-another-call");
                    mElrefenClient.sendIq(-1,
                            resultIq.getType().toString(), resultIq.getTo(),
                            resultIq.getChildElementXML(), resultIq.getPacketID());
                    notifyMissedPrivateCall(pageOriginatorUfmi,
                            5, page.fullDuplex);

                }
            }
        });

    }

}
