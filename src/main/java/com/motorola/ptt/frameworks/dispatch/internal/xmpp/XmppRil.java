/*
 * Connects the dispatch command interface to an XMPP voice client. One handler thread
 * (JingleHandler) creates the VoiceClient, registers packet providers and runs connect,
 * disconnect, keepalive, binding and timeout work in order. OmicronPacketListener routes incoming
 * IQs and messages to handler methods, most of which post Runnables back onto that thread.
 * Outgoing private and crowd calls and incoming pages drive the shared OmicronStates machine, with
 * updates taken under mOmicronStateUpdateLock. A request is held in mPendingCallRequest or
 * mPendingPageRequest until the audio client's MyAudioClientListener reports that the relay
 * binding succeeded or failed. INIT is queued in the constructor ahead of every other message,
 * because it assigns mElrefenClient and mPacketManager, which the other message and Runnable paths
 * call.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.MyInfoManager;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.WatchDogTask;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.accounts.OmicronLoginParams;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.VoiceNote;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.OslConstants;
import com.motorola.ptt.frameworks.dispatch.internal.RILConstants;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallSentData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SharedLocation;
import com.motorola.ptt.frameworks.dispatch.internal.iden.VoiceNotesStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAbort;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallEnd;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContactDiscoveryResultPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentCapReqIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MulticastMessageExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MyInfoXmpp;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Omicron;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PingIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ReleaseFloor;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RequestFloor;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.SharedLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.UpgradeToFullDuplex;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.AndFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTokenFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTypeFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;
import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.TelephonyUtils;
import com.motorola.ptt.vn.VoiceNotesGetResponse;
import com.motorola.ptt.vn.VoiceNotesPost;
import com.motorola.ptt.vn.VoiceNotesRetriever;
import com.elrefen.voice.core.CallError;
import com.elrefen.voice.core.CallState;
import com.elrefen.voice.core.VoiceClient;
import com.elrefen.voice.core.XmppError;
import com.elrefen.voice.core.XmppState;
import com.elrefen.voice.core.XmppStreamError;
import com.elrefen.voice.core.data.Connection;
import com.elrefen.voice.core.manager.BuddyManager;
import com.elrefen.voice.core.manager.CallManager;
import com.elrefen.voice.core.manager.ConnectionManager;
import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * XMPP based dispatch commands: connection handling, call and page state,
 * call quality, wake locks and the related helper objects.
 */
/// Omicron support.
public class XmppRil extends DispatchBaseCommands {
    private static final String TAG = "XmppRil";

    // XMPP error conditions
    private static final String XMPP_ERROR_UNDEFINED_CONDITION =
        XMPPError.Condition.undefined_condition.toString();
    /**
     * These condition strings are compared in OmicronPacketListener against the condition of an
     * error IQ from the call component. Feature-not-implemented, internal server error and
     * service-unavailable end the call with code 133, and item-not-found ends it with 230.
     * Undefined condition triggers a lookup of the omicron-error extension, and any other
     * condition ends the call with 111.
     */
    private static final String XMPP_ERROR_FEATURE_NOT_IMPLEMENTED =
        XMPPError.Condition.feature_not_implemented.toString();
    private static final String XMPP_ERROR_INTERNAL_SERVER_ERROR =
        XMPPError.Condition.interna_server_error.toString();
    private static final String XMPP_ERROR_ITEM_NOT_FOUND =
        XMPPError.Condition.item_not_found.toString();
    private static final String XMPP_ERROR_SERVICE_UNAVAILABLE =
        XMPPError.Condition.service_unavailable.toString();

    /**
     * These are the values of mBindingState. IDLE means there is no usable reflexive address.
     * CREATE_AUDIOSTREAM sets IN_PROGRESS when it asks the audio client for a voice stream, and
     * handleBindingSuccess sets VALID. The binding-expired alarm, DESTROY_AUDIOSTREAM, a pre-NAT
     * page, notifyBindingInvalidated or a page for another relay return the state to IDLE.
     */
    public static final int BINDING_STATE_IDLE = 0;
    public final static int BINDING_STATE_IN_PROGRESS = 1;
    public final static int BINDING_STATE_VALID = 2;

    /**
     * Delay in milliseconds after which scheduleCallQualityIndicationTimer downgrades the shown
     * quality by one step if no fresh score has arrived. The same delay applies to each later
     * step, so without scores the display walks down to POOR in steps of 1.5 s.
     */
    private static final long CALL_QUALITY_INDICATION_TIMER = 1500;

    // Timer that downgrades the call quality score when no new score arrives
    private Timer mCallQualityIndicationTimer;
    /**
     * Receives Jingle call events from the VoiceClient; INIT installs it with setCallManager.
     * Every state change is handled under mP2pCallLock, because openP2pChannel,
     * closeOutgoingP2pChannel, getFloorChannel and the floor-status handler read and change the
     * same P2P fields from other threads.
     */
    private CallManager mCallManager = new CallManager() {

        // Only logs the error and the call id. No P2P bookkeeping changes, so cleanup waits for
        // the terminate or de-init state that follows.
        @Override
        public void handleCallError(int error, long callId) {
            CallError.fromInteger(error).ordinal();
            OLog.e("XmppRil", "call error ------------------, callid " + callId + "error " + error);
        }

        @Override
        public void handleCallStateChanged(int state, String remoteJid, long callId) {
            boolean hasValidConnection = false;
            CallState callState = CallState.fromInteger(state);
            OLog.d("XmppRil", "handleCallStateChanged, state=" + callState + ", remoteJid="
                    + XmppRil.this.cleanJid(remoteJid) + ", callId=" + callId);
            synchronized (mP2pCallLock) {
                // Only the initiate, reject, busy and terminate states change P2P state.
                // Intermediate states fall through to the default case and are ignored.
                switch (callState) {
                    case SENT_INITIATE:
                        // An outgoing initiate is recorded only while openP2pChannel's target is
                        // still set. If the target was cleared before the library reported the
                        // initiate, the new call is ended at once so no Jingle session remains
                        // open without its bookkeeping.
                        if (mOriginatedP2pTarget == null) {
                            mElrefenClient.endCall(callId);
                            break;
                        }
                        // closeOutgoingP2pChannel ends this call id, and the terminate and
                        // candidates callbacks compare against it to recognise the originated
                        // call.
                        mOriginatedP2pSid = callId;
                        break;
                    case RECEIVED_INITIATE:
                        // An incoming P2P call is accepted only when this device's P2P capability
                        // fits the current network (isSelfP2PAllowed) and there is no entry for
                        // the same jid that is already marked ready. In every other case the call
                        // is declined, so a second session to a peer never replaces a working one.
                        if (XmppRil.this.isSelfP2PAllowed()) {
                            // containsKey is checked first because get on a missing key returns
                            // null, and auto-unboxing that null to boolean would throw
                            // NullPointerException.
                            if (mP2pConnections.containsKey(remoteJid) && mP2pConnections.get(remoteJid)) {
                                hasValidConnection = true;
                            }
                            if (!hasValidConnection) {
                                OLog.d("XmppRil", "handleCallStateChanged, accepting the P2P call");
                                // The old entry is replaced with false, which means accepted but
                                // candidates not yet ready; handleP2pCandidatesReady later flips
                                // it to true. The call id to jid mapping lets the terminate case
                                // find the peer even when that callback arrives with an empty
                                // remoteJid.
                                mP2pConnections.remove(remoteJid);
                                mElrefenClient.acceptCall(callId);
                                mP2pConnections.put(remoteJid, false);
                                mP2pReceivedCallIdToJingleId.put(callId, remoteJid);
                                break;
                            }
                            mElrefenClient.declineCall(callId, false);
                            break;
                        }
                        mElrefenClient.declineCall(callId, false);
                        break;
                    case RECEIVED_REJECT:
                    case RECEIVED_BUSY:
                        // A reject or busy answer to our own outgoing call clears the originated
                        // target and sid so openP2pChannel may try again later. remoteJid arrives
                        // in Jingle form (bare jid plus resource), so the stored plain address is
                        // converted before the comparison.
                        if (mOriginatedP2pTarget != null
                                && remoteJid.equals(XmppRil.this.bareJidToJingleJid(mOriginatedP2pTarget))) {
                            mOriginatedP2pTarget = null;
                            mOriginatedP2pSid = null;
                        }
                        break;
                    case SENT_TERMINATE:
                    case RECEIVED_TERMINATE:
                    case DE_INIT:
                        // The peer is resolved from the received-call map first and from remoteJid
                        // second. If neither yields a jid, null is used. LongSparseArray.get
                        // returns null for an unknown id, which TextUtils.isEmpty treats as empty.
                        String jid = mP2pReceivedCallIdToJingleId.get(callId);
                        if (TextUtils.isEmpty(jid)) {
                            if (TextUtils.isEmpty(remoteJid)) {
                                jid = null;
                            } else {
                                jid = remoteJid;
                            }
                        }
                        // If the terminated call is the one we originated, the originated sid and
                        // target are cleared so a new outgoing P2P call can be started.
                        if (mOriginatedP2pSid != null && callId == mOriginatedP2pSid.longValue()) {
                            mOriginatedP2pSid = null;
                            mOriginatedP2pTarget = null;
                        }
                        // HashMap.remove(null) just returns null, so a call with no known jid
                        // still has its id mapping removed. Audio is moved back to relay only when
                        // a jid is known, because revertVoiceStreamChannelToRelay dereferences it.
                        mP2pConnections.remove(jid);
                        mP2pReceivedCallIdToJingleId.remove(callId);
                        if (!TextUtils.isEmpty(jid)) {
                            XmppRil.this.revertVoiceStreamChannelToRelay(jid);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void handleCallTrackerId(long callId, String callTrackerId) {
            OLog.d("XmppRil", "handleCallTrackerId, callId=" + callId + ", callTrackerId=" + callTrackerId);
        }

        @Override
        public void handleMissedPrivateCall(String jid) {
            // A missed private call reported by the call library is forwarded with the value 5,
            // the same second argument every missed-call notification in this class passes.
            XmppRil.this.notifyMissedPrivateCall(jid, 5);
        }

        @Override
        public void handleAudioPlayout() {
        }
    };
    /**
     * Static, so initSPListener registers the preference listener only once per process. The
     * listener keeps updating the mRelayHosts of the instance that created it, and the static
     * field also holds a strong reference to the listener object.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener spListener = null;
    /**
     * Looper thread behind mJingleHandler; the constructor starts it before any message is sent.
     */
    private HandlerThread mJingleHandlerThread;

    // Classes to handle Jingle/XMPP protocol, etc
    private BuddyManager mBuddyManager;
    /**
     * Singleton taken in INIT. It hands out packet tokens for outgoing IQs and delivers incoming
     * packets to the registered listeners: OmicronPacketListener for everything, and
     * mKeepAlivePacketListener for one ping at a time.
     */
    private PacketManager mPacketManager;
    /**
     * XMPP connection callbacks from the VoiceClient. They update mXmppState, which
     * connectionIsOpen and every send path read, and they drive reconnection, service-state
     * notifications and wake-lock release.
     */
    private ConnectionManager mConnectionManager = new ConnectionManager() {

        @Override
        public void handleXmppError(int error, String data) {
            // Classifies the error to decide whether to retry, which out-of-service reason to
            // report and whether it counts as an authentication failure. For example, a STREAM
            // error whose data is conflict sets shouldRetry to false and oosReason to 2. No
            // reconnect alarm is then set, and notifyServiceChanged(false, 2) is sent.
            boolean shouldActivate = true;
            OLog.d("XmppRil", "handleXmppError, " + error + " (" + XmppError.fromInteger(error) + "), data=" + data);
            boolean shouldRetry = true;
            boolean isAuthFailure = false;
            int oosReason = 0;
            // The state is set to CLOSED before anything else, so connectionIsOpen is already
            // false for the call-ending steps below and for any posted Runnable that runs after
            // them.
            mXmppState = XmppState.CLOSED;
            switch (XmppError.fromInteger(error)) {
                case STREAM:
                    switch (XmppStreamError.fromString(data)) {
                        case conflict:
                            shouldRetry = false;
                            oosReason = 2;
                            break;
                        case not_authorized:
                            isAuthFailure = true;
                            break;
                        case system_shutdown:
                            // system_shutdown, and DOCUMENT_CLOSED below, jump the attempt counter
                            // to LEAST_AGGRESSIVE (9). scheduleXmppReconnection then skips the 10
                            // s and 30 s tiers and picks a random delay of 10 to 310 s.
                            mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS;
                            break;
                        default:
                            break;
                    }
                    break;
                case UNAUTHORIZED:
                    isAuthFailure = true;
                    break;
                case DOCUMENT_CLOSED:
                    mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS;
                    break;
                default:
                    break;
            }
            // A call or call alert in progress can no longer be signalled once the stream is gone.
            // It is ended locally with cause 128, passing the current sid so
            // handleOmicronDispatchCallEnded matches the active call.
            if (OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_IDLE_STATE) {
                XmppRil.this.handleOmicronDispatchCallEnded(128, mActiveSignalingSid);
            }
            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                XmppRil.this.handleCallAlertEnded(128);
            }
            // An authentication failure is never retried through the alarm. The first three force
            // a new account activation unless subscription or simple-login mode is on. The fourth
            // sets mShouldXmppConnect to false, and attachInternal ignores requests from then on
            // until resetNumAuthenticationFailures sets the counter back to zero.
            if (isAuthFailure) {
                shouldRetry = false;
                oosReason = 1;
                mNumAuthenticationFailures++;
                if (mNumAuthenticationFailures > MAX_XMPP_AUTHENTICATION_ATTEMPTS) {
                    OLog.w("XmppRil", "Authorization Failure, reached max retries");
                    mShouldXmppConnect = false;
                } else {
                    // no forced activation in subscription or simple login mode
                    if (MainApp.isSubscriptionModeOn() || MainApp.isSimpleLoginModeOn()) {
                        shouldActivate = false;
                    }
                    OLog.w("XmppRil", "Authorization Failure #" + mNumAuthenticationFailures
                            + (shouldActivate ? ", force activation" : ""));
                    if (shouldActivate) {
                        OmegaAccountActivator activator = MainApp.getInstance().mOmegaAccountActivator;
                        if (activator != null) {
                            activator.cleanup();
                            activator.activate();
                        }
                    }
                }
            }
            // A retry alarm is scheduled only when connecting is still wanted and the error allows
            // it. Otherwise the attaching flag is cleared so that a later attachInternal call is
            // accepted.
            if (mShouldXmppConnect && shouldRetry) {
                XmppRil.this.scheduleXmppReconnection();
            } else {
                mIsXmppAttachingOrRetrying = false;
            }
            // Reports out of service with the reason chosen above: 0 by default, 1 for an
            // authentication failure, 2 for a conflict. It then drops every XMPP wake lock except
            // SOCKET_READ, which ends by its own 500 ms timeout.
            XmppRil.this.notifyServiceChanged(false, oosReason);
            XmppRil.this.releaseWakeLock(XMPP_WAKELOCK_DISCONNECT);
            XmppRil.this.releaseWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT);
            XmppRil.this.releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
            XmppRil.this.releaseWakeLock(XMPP_WAKELOCK_INCOMING_PAGE);
        }

        @Override
        public void handleXmppSocketClose(int state) {
            OLog.d("XmppRil", "handleXmppSocketClose, state=" + state);
            // State 0 is logged as a FIN from the server. Like a server shutdown, it moves the
            // next retry into the slow, randomised tier.
            if (state == 0) {
                OLog.e("XmppRil", "handleXmppSocketClose, detected FIN");
                mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS;
            }
        }

        @Override
        public void handleXmppStateChanged(int state) {
            XmppState xmppState = XmppState.fromInteger(state);
            OLog.d("XmppRil", "handleXmppStateChanged, state=" + xmppState);
            // Every state is stored first so connectionIsOpen sees it at once. Only NONE and OPEN
            // start further work; OPEN runs handleLoggedIn.
            mXmppState = xmppState;
            switch (xmppState) {
                case NONE:
                    XmppRil.this.handleConnectionReady();
                    break;
                case OPEN:
                    XmppRil.this.handleLoggedIn();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void handleLibjingleWakelock(int wakelockType) {
            // Only socket-read wake-lock requests are served. Each read holds the SOCKET_READ lock
            // for 500 ms and pushes the keepalive alarm a full interval away, since incoming
            // traffic already shows that the connection is alive.
            if (wakelockType == XMPP_WAKELOCK_SOCKET_READ) {
                XmppRil.this.acquireWakeLock(wakelockType, XMPP_WAKELOCK_SOCKET_READ_TIMEOUT_TIMER);
                XmppRil.this.scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            }
        }

        @Override
        public void handleP2pCandidatesReady(boolean ready, String jid, long callId) {
            // Records whether the candidates toward jid are usable. Only a change from ready to
            // not ready acts on it: the originated call is dropped if it is this call, the Jingle
            // call is ended while XMPP is open, and the active private call's audio moves back to
            // relay.
            if (!TextUtils.isEmpty(jid)) {
                synchronized (mP2pCallLock) {
                    OLog.v("XmppRil", "handleCandidatesReady, candidates with remote: " + jid + " call id: " + callId
                            + " ready: " + String.valueOf(ready));
                    boolean previouslyReady = false;
                    if (mP2pConnections.containsKey(jid)) {
                        // Unboxing is done only after containsKey, so a missing entry counts as
                        // not previously ready instead of throwing.
                        previouslyReady = mP2pConnections.get(jid);
                    }
                    mP2pConnections.put(jid, ready);
                    if (!ready && previouslyReady) {
                        if (mOriginatedP2pSid != null && mOriginatedP2pSid.longValue() == callId) {
                            OLog.v("XmppRil", "handleCandidatesReady, originated call is not valid, removing");
                            mOriginatedP2pSid = null;
                            mOriginatedP2pTarget = null;
                        }
                        if (XmppRil.this.isConnected()) {
                            OLog.v("XmppRil", "handleCandidatesReady, killing call");
                            mElrefenClient.endCall(callId);
                        }
                        XmppRil.this.revertVoiceStreamChannelToRelay(jid);
                    }
                }
            }
        }
    };

    // Conference
    private CrowdDAO mCrowdDAO;

	// XMPP connection state
    // Indicates our state with the XMPP server (whether we are Initializing, Provisionied, Connected ...etc)
    private XmppState mXmppState = XmppState.NONE;

    // Other fastdormancy initialization internal objects
	private boolean mFastDormancyCapable = false;
	/**
	 * Set once voteToGoDormant has tried to load the hook class, whatever the outcome, so the
	 * reflective loading runs at most once. mFastDormancyCapable keeps the outcome.
	 */
	private boolean mQcRilClassLoaded = false;
	/**
	 * Window in milliseconds over which DETERMINE_TO_GO_DORMANT compares the mobile packet
	 * counters. Any packet sent or received during this second stops the dormancy request.
	 */
	private final int MONITOR_RXTX_PKTS_INTERVAL_MILLIS = 1000;

    /**
     * Prevents pending call requests from triggering UI notifications.
     */
    // Used to enable/disable Dispatch UI notifications after some transition.
    private boolean mBlockNotificationToUi = false;

    /**
     * Lock who need to be taken when attempting to access the voice stream state
     **/
    private Object mVoiceStreamLock = new Object();

    /**
     * Lock who need to be taken when attempting to get/modify the omicron state/event
     **/
    private Object mOmicronStateUpdateLock = new Object();

    // Lock guarding the P2P call state
    private Object mP2pCallLock = new Object();

    /**
     * Indices into mXmppWakeLock. acquireWakeLock rejects any value outside 0..4 with
     * IllegalArgumentException.
     */
    private static final int XMPP_WAKELOCK_KEEPALIVE = 0;
    private static final int XMPP_WAKELOCK_SOCKET_READ = 1;
    private static final int XMPP_WAKELOCK_HANDLE_CONNECT = 2;
    private static final int XMPP_WAKELOCK_DISCONNECT = 3;
    private static final int XMPP_WAKELOCK_INCOMING_PAGE = 4;
	/**
	 * All five locks are created non-reference-counted in the constructor. Repeated acquires
	 * therefore do not pile up, and a single release drops the lock, while each acquire(timeout)
	 * bounds how long it can stay held.
	 */
	private PowerManager.WakeLock[] mXmppWakeLock = new PowerManager.WakeLock[5]; // index 0 - KEEPALIVE
																				  // index 1 - SOCKETREAD
																				  // index 2 - HANDLELOGIN
																				  // index 3 - DISCONNECT
																				  // index 4 - INCOMING_PAGE

    private static final long XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER = 16 * 1000; // 16
                                                                                 // seconds
                                                                                 // (
                                                                                 // Longer
                                                                                 // than
                                                                                 // keepalive
                                                                                 // ping
                                                                                 // timer
                                                                                 // ).
    private static final long KEEPALIVE_PING_TIMEOUT = 15000; // 15 seconds
    /**
     * Each lock's timeout bounds the work it covers: 500 ms per socket read, 20 s for connect, 3 s
     * for disconnect, 6 s for an incoming private or crowd page and 3 s for a call alert page.
     */
    private static final long XMPP_WAKELOCK_SOCKET_READ_TIMEOUT_TIMER = 500; // 500
                                                                             // milliseconds
    private static final long XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER = 20 * 1000; // 20
                                                                                      // seconds
    private static final long XMPP_WAKELOCK_JINGLE_DISCONNECT_TIMEOUT_TIMER = 3 * 1000; // 3
                                                                                        // seconds
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_PRIVATE_CALL_TIMEOUT = 6 * 1000; // 6
                                                                                            // seconds
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CROWD_CALL_TIMEOUT = 6 * 1000; // 6
                                                                                         // seconds
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CALL_ALERT_TIMEOUT = 3 * 1000; // 3
                                                                                          // seconds
    private static final int MAX_XMPP_CONNECTION_ATTEMPTS = 1000;
    /**
     * MAX_XMPP_AUTHENTICATION_ATTEMPTS caps the forced reactivations in handleXmppError. The
     * AGGRESSIVE values are attempt-count thresholds in scheduleXmppReconnection: below 3 it
     * retries in 10 s, below 9 in 30 s, and up to 1000 after a random 10 to 310 s. Past 1000 it
     * gives up.
     */
    private static final int MAX_XMPP_AUTHENTICATION_ATTEMPTS = 3;
    private static final int MOST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 3;
    private static final int LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 9;
    private static final int CROWD_CALL_HANG_TIMER = 15 * 1000; // 15 seconds
    /**
     * How long a successful binding is trusted. handleBindingSuccess arms the binding-expired
     * alarm with it, and the alarm receiver re-arms it instead of expiring while a full-duplex
     * page is ringing.
     */
    private static final long BINDING_TIMEOUT_TIMER = 15 * 1000; // 15 seconds
    /**
     * Inactivity guard for call setup and for in-call idle periods. When
     * OMICRON_CALL_STATE_EXPIRED_EVENT fires, handleOmicronTimeout tears the call down. Crowd
     * calls in the floor-open state use 19000 ms instead, full-duplex ringing uses the 22 s timer,
     * and a capability request uses the separate 10 s content timer.
     */
    private static final int OMICRON_CALL_STATE_EXPIRED_TIMER = 10 * 1000; // 10
                                                                           // seconds
    private static final int OMICRON_CONTENT_IQ_EXPIRED_TIMER = 10 * 1000; // 10
                                                                           // seconds
    private static final int OMICRON_FD_RINGING_EXPIRED_TIMER = 22 * 1000; // 22
                                                                           // seconds

    private static final String INTENT_XMPP_RECONNECT_ALARM = "com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM";
    /**
     * Actions of the broadcasts that setAlarm schedules and the constructor's receiver handles.
     * The receiver and the cancelAlarm calls use the same strings as literals, so any change here
     * must be made there too.
     */
    private static final String INTENT_BINDING_EXPIRED_ALARM = "com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM";
    public static final String INTENT_XMPP_KEEP_ALIVE_ALARM = "com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM";

    // Reflexive address and port we are bound to, as "address:port"
    private String mReflexiveAddress;

    /// Flag set if p2p is allowed in the call
    // Flag enabling P2P calls during PC sessions
    private boolean mIsP2pAllowed;

    // the flag to record quality indication function enable
    private boolean mCallQualitySelfCapable;
    /**
     * Both flags are recomputed by enableCallQualityIndication for the call type. The downgrade
     * timer starts on a talking or full-duplex floor status only when both are true, while
     * notifyListenerAudioQualityScore checks only the self flag.
     */
    private boolean mCallQualityTargetCapable;

    /**
     * Transport type used when setting up the voice stream.
     */
    // Audio connection type: 1 = relay, 128 = p2p
    private int mAudioTransportType = OslConstants.TRANSPORT_TYPE_RELAY;

    /// Currently active call session identifier
    private String mActiveSignalingSid = null;

    /// Currently active private Call Address
    // Address of the active private call
    private String mActivePrivateCallAddress = null;

    // Call id and target of an originated P2P call.
    // Current SID of the outgoing P2P channel.
    private Long mOriginatedP2pSid = null;

    // Address of the target endpoint.
    private String mOriginatedP2pTarget = null;
    /**
     * True until the first floor status of a call has been processed;
     * handleOmicronDispatchCallEnded resets both flags. Together they let that first floor status
     * detect a call we requested on the P2P channel (128) that the server placed on relay (1).
     */
    private boolean mIsFirstFloor = true;
    private boolean mOriginatedCallInP2pChannel = false;

    /**
     * Keyed by string; the Boolean value is kept per entry, so a missing key and a key mapped to
     * false are two different states.
     */
    // Tracks P2P connections with other clients. The key of the map is the
    // remote party's jid, the value indicates whether candidates are ready.
    // Handle a map of current private connections
    // Key is a jid, value is:
    // true for P2P
    // false for server relayed
    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();
    /**
     * Maps a received call id (a long key) to a Jingle id string; LongSparseArray avoids boxing
     * the long keys that a HashMap would need.
     */
    // The list of received P2P call ids, maps from received call id to remote party
    // jingle id. The remote party jid is removed from mP2pConnections
    // when a call is terminated.
    // key = call id, value = jingle id.
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray<String>();

    /**
     * Last vocoder option map received in a floor status. revertVoiceStreamChannelToRelay reuses
     * it with mVocoder to rebuild the stream on relay.
     */
    private HashMap<String, Integer> mVocoderOptions;

    /**
     * Vocoders parameters
     */
    private int mVocoder;

    /**
     * Voice note transfer helpers. Each reports completion to mJingleHandler as
     * VOICE_NOTES_POST_COMPLETE_EVENT or VOICE_NOTES_GET_COMPLETE_EVENT, with an AsyncResult in
     * msg.obj.
     */
    private VoiceNotesRetriever mVnDataRetriever;
    private VoiceNotesPost mVnDataPost;

	/**
	 * Given to the audio client in the constructor. Binding results, binding invalidation, pre-NAT
	 * resets, audio quality scores and no-audio reports reach this class through it.
	 */
	public NdmClientListener mAudioClientListener = new MyAudioClientListener(); 

    /** Lock object for Call Quality Indication timer operations */
	private final Object mCQITimerLock = new Object();

    // record last received call quality
	private AudioQuality mLastReceivedCallQuality = AudioQuality.UNKNOWN;

    private boolean mDidHangup = false;
	/**
	 * Volatile because attach, detach and handleXmppError write it from their own threads while
	 * the handler and the alarm receiver read it. While it is false, neither a CONNECT message nor
	 * the reconnect alarm starts a login.
	 */
	private volatile boolean mShouldXmppConnect = false;

    /**
     * A comma-led list of version code, version name, manufacturer, model and build fingerprint.
     * The constructor builds it, and logRegistrationKpi appends it to the registration log line.
     */
    private static String sAppInfo;

    // Indicates our binding state (Binding Requested, Binding Response Received ...etc)
    private int mBindingState = BINDING_STATE_IDLE;

    /* Relay server data holder */
    private class RelayHostData {
        String relayServerAddress = ""; // Address of relay host server
        /**
         * setFailedRelayHost sets this after a binding failure. selectNextRelayServer clears it
         * when it skips that host once, and the preference listener clears it when that slot's
         * address changes.
         */
        boolean relayServerFailed = false; // If set, data channel blocked on this particular relay server
    }

    /**
     * Holds two entries from the constructor on: index 0 is the primary relay and index 1 the
     * secondary. selectNextRelayServer, the random pick and the preference listener all index
     * these two slots directly.
     */
    ArrayList<RelayHostData> mRelayHosts = new ArrayList<RelayHostData>(2);

    // Relay host server used for the current binding
    private String mActiveRelayHostAddress = "";

    /**
     * Status values compared in notifyBindingRequestComplete. Any status other than
     * BINDING_SUCCESS is handled as a failure.
     */
    public static final int BINDING_FAIL = 0;
    public static final int BINDING_SUCCESS = 1;

    private static final boolean ALLOW_SELF_SIGNED_SSL_CERTS = false;

    private static final boolean MASKING_DEBUG = true;

    //
    // Member variables
    //
    // VoiceClient
    private VoiceClient mElrefenClient;

    // NDM client
    private NdmClient mAudioClient;

    /**
     * mCallAlertState is ACTIVE from dialCallAlert until handleCallAlertEnded. While it is ACTIVE,
     * timeouts and server errors end the alert instead of a dispatch call, and dialCallAlert
     * refuses another alert.
     */
    public static final int MO_CALL_ALERT_STATE_IDLE = 0;
    public static final int MO_CALL_ALERT_STATE_ACTIVE = 1;

    // call alert state
    private int mCallAlertState = MO_CALL_ALERT_STATE_IDLE;

    /**
     * Outgoing call request pending confirmation.
     */
    // Call request held until the binding interface responds
    private IQ mPendingCallRequest;

    // The paging request to be responded to after binding finishes
    private OmicronPageIq mPendingPageRequest;

    // The status registrant updates to be handled after binding finishes
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;
	/**
	 * Packet id of the latest modify-page request. respondToFullDuplex sends its modify-page
	 * result with this id so that the server matches the answer to that request.
	 */
	private String mPendingModifyPageIqId = "";

	/**
	 * Counts login attempts since the last successful login. handleLogin adds one, handleLoggedIn
	 * sets it back to 0, and some disconnect causes set it to 9 to choose the slow retry tier. It
	 * is volatile because callbacks and the handler both write it.
	 */
	private volatile int mXmppConnectionAttempts = 0;
    private Random mRandomGenerator = new Random();

    PacketFilter mOmegaPacketFilter = new PacketFilter() {
		public boolean accept(Packet packet) {
			return true;
		}
	};
    /**
     * Added once per ping by sendKeepAlivePing, with a filter on that ping's token. On the reply
     * it restores the client's non-keepalive activity time from its saved value, marks the radio
     * dormant, cancels the 15 s timeout, unregisters itself, re-arms the keepalive alarm and
     * releases the keepalive wake lock.
     */
    private PacketListener mKeepAlivePacketListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) {
            // A reply flagged as timed out is only logged; the rest of the cleanup still runs, so
            // the next keepalive is scheduled either way.
            if (packet.timedOut) {
                OLog.e("XmppRil", "Keep-alive send timeout!");
            }
            mElrefenClient.setNonKeepalivePacketActivityTime(mElrefenClient.getPreviousSavedNonKeepalivePacketSentTime());
            DispatchBaseCommands.sApp.getIpDispatch().setRadioDormant();
            mJingleHandler.removeMessages(JingleHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT);
            mPacketManager.removePacketListener(this);
            XmppRil.this.scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            XmppRil.this.releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
        }
    };

	// Watchdog timestamp
    volatile long mWatchDogTimestamp = 0;

	/**
	 * True from an accepted attachInternal until login succeeds, retrying stops or a detach runs.
	 * While it is true, further attach requests are ignored so that only one connect sequence runs
	 * at a time.
	 */
	private volatile boolean mIsXmppAttachingOrRetrying = false;
	/**
	 * Counts authentication failures since the last reset. Once it exceeds 3, attachInternal
	 * refuses to connect.
	 */
	private int mNumAuthenticationFailures = 0;

    /// Runs call handling and its timeout messages.
    // Handler for Jingle-related tasks
    private Handler mJingleHandler;

    // QC RIL Hook
	private final String QCRIL_HOOK_JAR_PATH = "/system/framework/qcrilhook.jar";
	/**
	 * The two hook class names tried in order. The names match the literals that
	 * loadQcRilClassAttempt1 and loadQcRilClassAttempt2 pass to Class.forName.
	 */
	private final String QCRIL_HOOK_CLASS_NAME_1 = "com.android.qualcomm.qcrilhook.QcRilHook";
	private final String QCRIL_HOOK_CLASS_NAME_2 = "com.qualcomm.qcrilhook.QcRilHook";
	private final String QCRIL_GO_DORMANT_METHOD_NAME = "qcRilGoDormant";

    /**
     * Filled through reflection from the jar path and class names above; mQcRilClassLoaded records
     * whether that load worked.
     */
    // Reflection methods/class fields for accessing the qcrilHook class.
    private Class mQcRilHookClass;
    private Object mQcRilHookObject;
    private Method mQcRilGoDormantMethod;

	/**
	 * Mobile packet counters sampled by voteToGoDormant. DETERMINE_TO_GO_DORMANT runs one second
	 * later and invokes the dormancy hook only if both counters are unchanged.
	 */
	private long mTxPkts = 0;
	private long mRxPkts = 0;

	/**
	 * Connects the audio client in XMPP mode, registers the alarm receiver, creates the wake
	 * locks, starts the handler thread and queues INIT, then records app info and the relay
	 * addresses. INIT runs later on the handler thread, so mElrefenClient stays null until that
	 * message has been processed.
	 */
	public XmppRil(Context context) {
        super(context);
        
        XmppAccount.initialize(context);
        
        // The audio client is the one NdmRil holds in its static field. It must already exist when
        // this constructor runs, since init is called on it on the next line.
        mAudioClient = NdmRil.mNdmClient;
        
        mAudioClient.init(mAudioClientListener, XMPP_MODE);
        
        mVnDataPost = new VoiceNotesPost(mContext);
        mVnDataRetriever = new VoiceNotesRetriever(mContext);
        
        // Only these four actions reach the receiver: this class's three alarms and the external
        // ALARM_ASG_CONN_MGR_KEEP_ALIVE broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");
        intentFilter.addAction("ALARM_ASG_CONN_MGR_KEEP_ALIVE");
        intentFilter.addAction("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");
        intentFilter.addAction("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");
        
        mContext.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				WatchDogTask.checkWatchDog();
				
				String action = intent.getAction();
				
				if ("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM".equals(action)) {
					// hasMessages stops a second keepalive from being queued while one is already
					// waiting. The wake lock is taken before the message is sent so the device
					// stays awake until keepAlive runs; keepAlive or the ping reply releases it.
					if (!mJingleHandler.hasMessages(JingleHandler.XMPP_EVENT_KEEPALIVE)) {
						acquireWakeLock(XMPP_WAKELOCK_KEEPALIVE, XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER);
						mJingleHandler.sendEmptyMessage(JingleHandler.XMPP_EVENT_KEEPALIVE);
					}

				} else if ("ALARM_ASG_CONN_MGR_KEEP_ALIVE"
						.equals(action)) {
					
					// The external keepalive broadcast attaches Boolean true. keepAlive then
					// measures the interval test from non-keepalive traffic only, so a ping can
					// still go out shortly after an earlier ping.
					if (!mJingleHandler.hasMessages(JingleHandler.XMPP_EVENT_KEEPALIVE)) {
						acquireWakeLock(XMPP_WAKELOCK_KEEPALIVE, XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER);
						mJingleHandler.sendMessage(mJingleHandler
								.obtainMessage(JingleHandler.XMPP_EVENT_KEEPALIVE, Boolean.valueOf(true)));
					}

				} else if ("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM"
						.equals(action)) {
					OLog.v("XmppRil", "INTENT_BINDING_EXPIRED_ALARM");
					
					// An expired binding is dropped unless a full-duplex page is ringing, because
					// answering that page later needs the stored reflexive address. In that case
					// the alarm is re-armed for another BINDING_TIMEOUT_TIMER.
					if (OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_RINGING_STATE) {
						synchronized (mVoiceStreamLock) {
							mBindingState = BINDING_STATE_IDLE; //invalid
						}
						mReflexiveAddress = null;
						mActiveRelayHostAddress = "";
						
					} else {
						OLog.v("XmppRil", "Resetting binding-expired alarm since we're currently in ringing (fd) state");
						setAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM", BINDING_TIMEOUT_TIMER);
					}
				} else if ("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM"
						.equals(action)) {	
					
					// The connect lock is taken before the checks. When no CONNECT is sent below,
					// it ends through its 20 s timeout or a later login or error.
					acquireWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT, XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER);
					    						
					// Reconnects only while a connection is still wanted and the stream is neither
					// open nor opening, so an alarm that fires after a successful login does
					// nothing.
					if (mShouldXmppConnect && mXmppState != XmppState.OPEN && mXmppState != XmppState.OPENING) {
						mJingleHandler.sendEmptyMessage(JingleHandler.CONNECT);  
					}
				}			
			}}, intentFilter);
		
		mQcRilClassLoaded  = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(
               Context.POWER_SERVICE);
        
        // Each lock has its own tag, so the system's wake-lock reports show which XMPP activity
        // kept the device awake.
        mXmppWakeLock[XMPP_WAKELOCK_KEEPALIVE] = powerManager.newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_KEEPALIVE");
        mXmppWakeLock[XMPP_WAKELOCK_KEEPALIVE].setReferenceCounted(false);
        mXmppWakeLock[XMPP_WAKELOCK_SOCKET_READ] = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_SOCKETREAD");
        mXmppWakeLock[XMPP_WAKELOCK_SOCKET_READ].setReferenceCounted(false);
        mXmppWakeLock[XMPP_WAKELOCK_HANDLE_CONNECT] = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_HANDLELOGIN");
        mXmppWakeLock[XMPP_WAKELOCK_HANDLE_CONNECT].setReferenceCounted(false);
        mXmppWakeLock[XMPP_WAKELOCK_DISCONNECT] = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_DISCONNECT");
        mXmppWakeLock[XMPP_WAKELOCK_DISCONNECT].setReferenceCounted(false);
        mXmppWakeLock[XMPP_WAKELOCK_INCOMING_PAGE] = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_INCOMING_PAGE");
        mXmppWakeLock[XMPP_WAKELOCK_INCOMING_PAGE].setReferenceCounted(false);
        
        // All XMPP client work runs on this dedicated looper. INIT is queued first, so it runs
        // before any CONNECT message or posted Runnable, all of which use the client it creates.
        mJingleHandlerThread = new HandlerThread("JingleHandler");
        mJingleHandlerThread.start();
        mJingleHandler = new JingleHandler(mJingleHandlerThread.getLooper());
        mJingleHandler.sendEmptyMessage(JingleHandler.INIT);
        
        String apk_version = "";
        int apk_version_int = 0;
        try {
            PackageInfo pinfo;
            // If the package lookup fails, the empty version name and version code 0 are kept
            // instead of aborting construction.
            pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            apk_version = pinfo.versionName;
            apk_version_int = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        
        StringBuilder appInfoBuilder = new StringBuilder();
        // For example, version code 42 with name 1.2 yields ",42,1.2," followed by manufacturer,
        // model and fingerprint, each after a comma. logRegistrationKpi appends this string as is.
        appInfoBuilder.append(",").append(apk_version_int);
        appInfoBuilder.append(",").append(apk_version);
        appInfoBuilder.append(",").append(Build.MANUFACTURER);
        appInfoBuilder.append(",").append(Build.MODEL);
        appInfoBuilder.append(",").append(Build.FINGERPRINT);
        sAppInfo = appInfoBuilder.toString();
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        RelayHostData _primary = new RelayHostData();
        // An unset preference stores an empty address. selectNextRelayServer falls back to the
        // primary when its pick turns out empty.
        _primary.relayServerAddress = sp.getString("preference_primary_relay_server_address", "");
        _primary.relayServerFailed = false;
        
        mRelayHosts.add(_primary);
       
        RelayHostData _secondary = new RelayHostData();
        _secondary.relayServerAddress = sp.getString("preference_secondary_relay_server_address", "");
        _secondary.relayServerFailed = false;
       
        mRelayHosts.add(_secondary);
        
        OLog.v("XmppRil", "mRelayHostAddress Primary=" + mRelayHosts.get(0).relayServerAddress 
        		+ ", mRelayHostAddress Secondary" + mRelayHosts.get(1).relayServerAddress);
        
        // From here on, initSPListener keeps both relay entries and the bloat length in step with
        // later preference edits.
        initSPListener();
        
	    // Applies the stored bloat length to Omicron messages at startup. The preference listener
	    // updates it when the setting changes.
	    Omicron.sBloatedOmicronMsgLength = sp.getInt("preference_omicron_bloat_size", 0);	   
    }

    private void destroyVoiceStream() { mAudioClient.destroyVoiceStream(); }

    private void addCapabilities(String jid, int capabilities) {
        // Capabilities are stored only when the node part of the jid is a valid UFMI; any other
        // jid is logged and ignored.
        String targetUfmi = StringUtils.parseName(jid);
        OLog.d("XmppRil", "add Capabilities for " + jid + ": " + capabilities);

        if (DispatchNumberUtils.isValidUFMI(targetUfmi, true)) {
            CapabilityManager.getInstance(mContext)
                    .setTargetCapabilities(targetUfmi, capabilities);
        }
    }

    /**
     * Sends a raw call-abort for the session to the call component without checking the connection
     * state. With informUi set, the local call also ends with cause 128 through
     * handleOmicronDispatchCallEnded.
     */
    private void abortCall(String sessionId, boolean informUi) {
        CallAbort abort = new CallAbort(sessionId);
        mElrefenClient.sendRawMessage(
                Omicron.XMPP_COMPONENT, abort.toXML());
        if (informUi) {
            handleOmicronDispatchCallEnded(128,
                    sessionId);
        }
    }

    private void handleStartOneToOneIqResult(StartOneToOneIqResult resultIq) {

        final StartOneToOneIqResult rcvResultIq = resultIq;

        // Handled on the handler thread, so it is ordered with page, floor and timeout processing
        // for the same call.
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {

                // state 1 is IDLE
                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
                    OLog.d("XmppRil", "Received start-one-to-one-result in IDLE state, "
                            + "send Abort to clear up the stale state in the plugin");
                    abortCall(rcvResultIq.getSid(), true);
                } else {
                    // Records the start of the call's signalling session in the statistics logger,
                    // under the sid just received.
                    StatisticsLogger.getInstance().update(
                            0,
                            rcvResultIq.getSid(), Dispatch.Technology.OMICRON);

                    // The sid is adopted when we were waiting for this result, or as a fallback in
                    // any non-idle state when no sid is known yet. An existing sid is overwritten,
                    // with a warning.
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE
                            || (mActiveSignalingSid == null
                            && OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_IDLE_STATE)) {
                        if (mActiveSignalingSid != null) {
                            OLog.w("XmppRil", "unexpected session id already assigned");
                        }
                        mActiveSignalingSid = rcvResultIq.getSid();
                    }

                    // rid becomes the audio client's numeric call id; a rid that is not a number
                    // makes parseLong throw and ends this Runnable.
                    mAudioClient.setCallID(Long.parseLong(rcvResultIq.getRid()));

                    // Full-duplex calls keep the 22 s ringing guard armed in dialPrivate. Only
                    // half-duplex calls restart the 10 s guard until the first floor status.
                    if (!rcvResultIq.getFD()) {
                        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                OMICRON_CALL_STATE_EXPIRED_TIMER);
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
        // Stores the server's P2P permission for this call. When P2P is not allowed,
        // closeOutgoingP2pChannel(false) always ends an originated P2P call, because
        // !mIsP2pAllowed makes canEndP2p true.
        mIsP2pAllowed = p2pAllowed;

        if (!p2pAllowed) {
            closeOutgoingP2pChannel();
        }
    }

    private void handleStartCrowdCallIqResult(StartCrowdCallIqResult resultIq) {

        final StartCrowdCallIqResult rcvResultIq = resultIq;

        // Mirrors the private-call result handling but keys on the crowd start-sent state and
        // changes no timer or P2P setting. Crowd and private calls share the same idle constant,
        // so the idle check reads the same.
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {

                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
                    OLog.d("XmppRil",
                            "Received start-cc-result in IDLE state, "
                                    + "send Abort to clear up the stale state in the plugin");
                    // Aborts with informUi true, so a stale crowd result also clears any local
                    // leftovers through handleOmicronDispatchCallEnded.
                    abortCall(rcvResultIq.getSid(), true);
                } else {
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_SENT_STATE
                            || (mActiveSignalingSid == null
                            && OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_IDLE_STATE)) {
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

    private void handleOneToOnePageRequest(OneToOnePageIq pageRequest) {
        final OneToOnePageIq page = pageRequest;

        // On the handler thread, decides what happens to an incoming private or full-duplex page.
        // It rejects when omicron is not allowed, rejects as busy when the state or mask forbids
        // the page, resolves a crossing outgoing call, then either reuses the binding to the same
        // relay or starts a new one with the page held pending. Most rejections send a result IQ
        // with a code and reason.
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {

                OLog.v("OMICRON_INT_KPI", "XMPP_RIL_PC_PAGE");

                String pageOriginatorUfmi = StringUtils.parseName(page.originator);
                // Only half-duplex pages reset the caller's omicron failure count; full-duplex
                // pages are logged under their own tag.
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

                // Omicron not allowed on this device: the page is rejected with code 230 and
                // target-not-omicron-allowed, and no missed call is recorded.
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
                } else if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT)
                        && (!mServiceMaskTracker
                        .isMasked(4)
                        || OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE)
                        && (!page.fullDuplex || MDTAudioSystem
                        .getInstance().isMicAvailable())) {
                    // Reaching this point needs three things. The state must accept a page, and
                    // private calls must be unmasked (value 4) or an outgoing private call must be
                    // waiting for its binding. A full-duplex page also needs the microphone to be
                    // free. The crossing case is handled next.
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE) {

                        StartOneToOneIq pendingPc = (StartOneToOneIq) mPendingCallRequest;
                        String outgoingPcUfmi = StringUtils
                                .parseName(pendingPc.target);

                        // A crossing page is allowed to continue only when it comes from the
                        // target of our pending outgoing call and neither side is full duplex.
                        // Otherwise the page is rejected with 227 and the outgoing call goes on.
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

                    // A full-duplex page is dropped without any reply when this device lacks
                    // full-duplex capability or the page is the pc-page-omg variant.
                    if (page.fullDuplex && (!CapabilityManager.getInstance(
                            mContext).isSelfFullDuplexCapable() || "pc-page-omg"
                            .equals(page.name))) {
                        OLog.d("XmppRil", "Ignoring full duplex pages, not allowed");
                    } else {

                        // From here the page is being accepted: incoming dispatch calls on the
                        // alternative technology are masked until the call ends or the binding
                        // fails.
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

                        // The caller's UFMI becomes the active private address before
                        // closeOutgoingP2pChannel runs, so an originated P2P call to the same
                        // caller is kept while a call to anyone else is ended.
                        mActivePrivateCallAddress = jidToUfmi(page.originator);
                        closeOutgoingP2pChannel();

                        // Omicron call already in progress and we received a page for the same relay
                        if (mBindingState != BINDING_STATE_IDLE && page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
                            // A binding is already running for the same relay, so the page is only
                            // recorded: a crossing outgoing call is dropped and its setup screen
                            // blocked, and handleBindingSuccess will answer the page.
                            if (mBindingState == BINDING_STATE_IN_PROGRESS) {
                                synchronized (mOmicronStateUpdateLock) {
                                    mPendingPageRequest = page;
                                    mActiveSignalingSid = page.sid;

                                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE) {
                                        // Make sure to immediately cancel any pending outgoing private call
                                        mPendingCallRequest = null;
                                        // Used to block setup screen on UI
                                        mBlockNotificationToUi = true;
                                    }
                                    OmicronStates.setOmicronStateAndEvent(
                                            OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE,
                                            OmicronStates.PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
                                }
                                // Half-duplex pages start listening at once. Full-duplex pages
                                // wait for the user's answer in the ringing state after binding.
                                if (!page.fullDuplex) {
                                    mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING,
                                            mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                                }
                                mAudioClient.setCallID(Long.parseLong(page.rid));
                                mAudioClient.setCallJid(bareJidToJingleJid(page.originator));

                            } else if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
                                // The binding is valid and no call is active, so the page is
                                // answered directly. A full-duplex page rings for up to 22 s and
                                // stays stored for respondToFullDuplex. A half-duplex page is
                                // accepted at once with the stored reflexive address and gets the
                                // 10 s guard.
                                mJingleHandler
                                        .removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);

                                mActiveSignalingSid = page.sid;

                                mAudioClient.setCallID(Long.parseLong(page.rid));
                                mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
                                if (page.fullDuplex) {
                                    mPendingPageRequest = page;

                                    synchronized (mOmicronStateUpdateLock) {
                                        OmicronStates.setOmicronStateAndEvent(
                                                OmicronStates.PC_OMICRON_RINGING_STATE,
                                                OmicronStates.EVENT_NONE);
                                    }
                                    mJingleHandler
                                            .sendEmptyMessageDelayed(
                                                    JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                                    OMICRON_FD_RINGING_EXPIRED_TIMER);
                                } else {
                                    // The relay server in the result is the one named in the page,
                                    // which equals the active relay by the check above.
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
                                                OmicronStates.PC_OMICRON_PAGE_RESPONSE_SENT_STATE,
                                                OmicronStates.EVENT_NONE);
                                    }

                                    mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING,
                                            mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                                    mJingleHandler.removeMessages(
                                            JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                                    mJingleHandler
                                            .sendEmptyMessageDelayed(
                                                    JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                                    OMICRON_CALL_STATE_EXPIRED_TIMER);
                                }

                                // Both direct branches notify the UI without checking
                                // mBlockNotificationToUi; the block flag is only read on the
                                // binding-success path.
                                notifyIncomingPrivateCall(pageOriginatorUfmi, page.fullDuplex);
                            } else if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE) {
                                OLog.e("XmppRil", "should never be in this state: "
                                        + OmicronStates.getOmicronCurrentState());
                            }
                        } else {

                            // Not bound, or the page is for a different relay: reset omicron state
                            if (!page.omicronRelayServer.equals(mActiveRelayHostAddress)
                                    && OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE) {
                                // Make sure to immediately cancel any pending outgoing private call
                                mPendingCallRequest = null;
                                // Used to block setup screen on UI
                                mBlockNotificationToUi = true;
                            }

                            // No usable binding for this relay: the old binding and reflexive
                            // address are discarded and the page is held pending.
                            // CREATE_AUDIOSTREAM then binds to the page's own relay server, since
                            // mPendingPageRequest is set.
                            synchronized (mVoiceStreamLock) {
                                mBindingState = BINDING_STATE_IDLE;
                            }

                            mReflexiveAddress = null;
                            mActiveRelayHostAddress = "";
                            mPendingPageRequest = page;
                            mActiveSignalingSid = page.sid;

                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(
                                        OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE,
                                        OmicronStates.PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
                            }

                            // Any earlier CREATE_AUDIOSTREAM is removed first, so only one binding
                            // request is queued.
                            mJingleHandler.removeMessages(
                                    JingleHandler.CREATE_AUDIOSTREAM);

                            // Pages other than pc-page-omg carry quality-indication parameters,
                            // and enableCallQualityIndication checks both sides' capability for
                            // this caller. A pc-page-omg page passes none, so both capability
                            // flags end up false.
                            if (!"pc-page-omg".equals(page.name)) {

                                AudioQualityIndicationParams initialAudioQualityIndicationValue;
                                AudioQualityIndicationParams.CallType callType =
                                        page.fullDuplex ? AudioQualityIndicationParams.CallType.FullDuplex
                                                : AudioQualityIndicationParams.CallType.Private;
                                initialAudioQualityIndicationValue = new AudioQualityIndicationParams(callType,
                                        pageOriginatorUfmi);

                                Message timeoutMessage = mJingleHandler.obtainMessage(
                                        JingleHandler.CREATE_AUDIOSTREAM,
                                        initialAudioQualityIndicationValue);
                                mJingleHandler.sendMessage(
                                        timeoutMessage);
                            } else {
                                mJingleHandler.sendEmptyMessage(JingleHandler.CREATE_AUDIOSTREAM);
                            }

                            mAudioClient.setCallID(Long.parseLong(page.rid));
                            mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
                        }

                        // The page's P2P permission applies on every accept path, including the
                        // two binding branches above.
                        updateP2pChannelState(page.isP2pAllowed());
                    }
                } else {
                    // Masked or wrong state: the caller gets busy code 227 and a missed call is
                    // recorded, with the full-duplex flag passed through.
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

    /**
     * Checks run in a fixed order. Not allowed or not crowd-capable rejects with
     * target-not-omicron-allowed. A wrong state, or crowd calls masked (value 64), rejects as
     * user-busy and records a missed crowd call. A pending outgoing crowd call rejects as
     * user-busy, and a crowd version that differs from the local copy rejects with
     * bad-crowd-version. Only then is the page accepted on a reused or new binding.
     */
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

                // The mask is ignored in the outgoing crowd-call state. The next check rejects
                // that case anyway, with the same reason but without a missed-call notice.
                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT)
                        || (mServiceMaskTracker.isMasked(64)
                                && OmicronStates.getOmicronCurrentState() != OmicronStates.CC_OMICRON_START_CALL_REQ_STATE)) {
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
                    // The missed-call record uses the originator without its domain, together with
                    // the crowd address from the page.
                    String group = normalizeAddress(page.originator);
                    final String crowdAddress = page.getCrowdAddress();
                    // notify missed crowd call
                    notifyMissedCrowdCall(group,
                            crowdAddress,
                            5);
                    return;
                }

                if (OmicronStates.CC_OMICRON_START_CALL_REQ_STATE == OmicronStates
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

                // The local version comes from CrowdDAO; a crowd that is not stored locally gives
                // whatever default that lookup returns, which then has to match the page's
                // version.
                int localCrowdVersion =
                        getCrowdDAO().getCrowdVersion(
                                mContext, page.getCrowdAddress());
                if (localCrowdVersion != page.getCrowdVersion()) {
                    OLog.w("XmppRil", "Rejecting crowd call page due to crowd version mismatch");
                    CrowdCallPageIqResult pageResponse =
                            new CrowdCallPageIqResult(page, false, "",
                                    "bad-crowd-version");
                    // The page is rejected first. The crowd details are then refreshed through
                    // handleCrowdUpdatedIndication with sendAck false, since that indication is
                    // built locally and has no server request to answer.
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
                // From here the page is accepted, and incoming calls on the alternative technology
                // are masked until the call ends.
                sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(
                        Dispatch.Technology.OMICRON, true);

                // Accepting a crowd page clears participant statuses left from an earlier call and
                // ends any outgoing P2P call whose target is not the current private address. It
                // then clears that address, so getFloorChannel picks relay for this crowd call.
                mPendingParticipantStatusGroup = null;
                closeOutgoingP2pChannel();
                mActivePrivateCallAddress = null;

                // reuse an existing binding to the same relay
                if (mBindingState != BINDING_STATE_IDLE
                        && page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
                    // bind still in progress
                    if (mBindingState == BINDING_STATE_IN_PROGRESS) {
                        // Just record state and wait for bind response
                        synchronized (mOmicronStateUpdateLock) {
                            mPendingPageRequest = page;
                            mActiveSignalingSid = page.sid;
                            if (OmicronStates.CC_OMICRON_START_CALL_REQ_STATE == OmicronStates
                                    .getOmicronCurrentState()) {
                                mPendingCallRequest = null;
                                mBlockNotificationToUi = true;
                            }
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE, OmicronStates.CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
                        }
                        // Crowd pages start listening even while the binding runs, and crowd calls
                        // set no call jid on the audio client.
                        mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING,
                                mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                    } else if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
                        // bind already done, answer the page and notify ui of the incoming crowd call
                        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                        mActiveSignalingSid = page.sid;
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                        // The crowd result sends no relay server, unlike the private-call result;
                        // only the reflexive address goes back.
                        CrowdCallPageIqResult pageResponse =
                                new CrowdCallPageIqResult(page, true,
                                        mReflexiveAddress, "");
                        mElrefenClient.sendIq(-1,
                                pageResponse.getType().toString(),
                                pageResponse.getTo(),
                                pageResponse.getChildElementXML(),
                                pageResponse.getPacketID());
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_PAGE_RESPONSE_SENT_STATE, OmicronStates.EVENT_NONE);
                        }
                        mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING,
                                mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
                        // notifyIncomingCrowdCall rings and delivers the originator, call id and
                        // crowd id to the call status registrant.
                        notifyIncomingCrowdCall(page.originator, page.getCrowdAddress());
                    } else if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE) {
                        // should never occur
                        OLog.e("XmppRil", "should never be in this state: "
                                + OmicronStates.getOmicronCurrentState());
                    }
                } else {
                    // The binding is reset under mVoiceStreamLock so that a binding result
                    // arriving concurrently sees IDLE.
                    synchronized (mVoiceStreamLock) {
                        mBindingState = BINDING_STATE_IDLE;
                    }
                    // bind is necessary
                    mReflexiveAddress = null;
                    mActiveRelayHostAddress = "";
                    mPendingPageRequest = page;
                    mActiveSignalingSid = page.sid;
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE, OmicronStates.CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
                    }
                    // start binding
                    mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);
                    // Crowd bindings carry no quality parameters, so enableCallQualityIndication
                    // leaves both capability flags false for crowd calls.
                    mJingleHandler.sendEmptyMessage(JingleHandler.CREATE_AUDIOSTREAM);
                    mAudioClient.setCallID(Long.parseLong(page.rid));
                    mAudioClient.setCallJid(null);
                }
            }
        });
    }

    private CrowdDAO getCrowdDAO() {
        // Created on first use. Its callers run on the handler thread (crowd page, dial crowd), so
        // there is no concurrent creation in this class.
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

    private int parseAndConfigureVocoderOptions(int vocoder,
            HashMap<String, Integer> vocoder_options) {
        // Returns the payload type for vocoders 1 and 4, and for 4 also passes RR and PT to the
        // audio client. Any other vocoder, or a null or empty map, returns -1. For example,
        // vocoder 4 with PL=97, RR=2, PT=3 calls setEvrcParams(2, 3) and returns 97. A missing key
        // unboxes null and throws.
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
                // Vocoder and transport are taken from every floor status before the session is
                // validated, so even a status later rejected as stale changes mVocoder,
                // mVocoderOptions and possibly mAudioTransportType.
                String sid = floorStatus.getSid();
                String status = floorStatus.getState();
                final String talker = floorStatus.getTalker();
                mVocoder = floorStatus.getVocoder();
                mVocoderOptions = floorStatus.getVocoderOptions();
                // Without P2P permission, audio always uses relay (1). Otherwise the server's
                // channel target is used, after a one-time check on the first floor status of the
                // call.
                if(!mIsP2pAllowed)
                {
                    mAudioTransportType = 1;
                }
                else
                {
                    // On the first floor status of a private call that we asked to run on P2P, the
                    // server chose relay (1), so the P2P channel is treated as stalled. If it is
                    // our own originated call to this peer, it is ended and reopened. Otherwise
                    // the incoming P2P entries for that peer are removed so that a new call can be
                    // accepted.
                    if(mActivePrivateCallAddress != null && mOriginatedCallInP2pChannel &&
                            floorStatus.getCallChannelTarget() == 1 && mIsFirstFloor)
                    {
                        if(mOriginatedP2pTarget != null &&
                           mOriginatedP2pTarget.equals(mActivePrivateCallAddress))
                        {
                            OLog.d("XmppRil", "handleOmicronFloorStatusMessage, closing " +
                                    "stalled originated p2p call");
                            // endAnyway is needed here, because the originated target equals the
                            // active address and closeOutgoingP2pChannel(false) would keep the
                            // call.
                            closeOutgoingP2pChannel(true);
                            openP2pChannel(mActivePrivateCallAddress);
                        }
                        else
                        {
                            synchronized(mP2pCallLock)
                            {
                                OLog.d("XmppRil", "handleOmicronFloorStatusMessage, clearing " +
                                        "stalled incoming p2p call");
                                String stalledJid = bareJidToJingleJid(mActivePrivateCallAddress);
                                mP2pConnections.remove(stalledJid);
                                // Entries are matched by value with equals, keyed by the Jingle
                                // jid of the active private call address.
                                for(int i = mP2pReceivedCallIdToJingleId.size() - 1; i >= 0; i--)
                                {
                                    if(stalledJid.equals(mP2pReceivedCallIdToJingleId.valueAt(i)))
                                    {
                                        mP2pReceivedCallIdToJingleId.removeAt(i);
                                    }
                                }
                            }
                        }
                    }
                    mAudioTransportType = floorStatus.getCallChannelTarget();
                }
                // Cleared after every floor status, so the stall check above runs at most once per
                // call.
                mIsFirstFloor = false;
                // A floor status while idle, or for any sid other than the active one, is answered
                // with an abort. informUi also runs the local call-ended cleanup.
                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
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

                    // Talking: when a non-default vocoder is in use the stream is first reset to
                    // state 0, then set to 1 with the negotiated vocoder and payload type. The UI
                    // is notified, the inactivity guard stops and, if both sides support it, the
                    // quality downgrade timer starts. A talking grant that arrives in in-call
                    // idle, after we released the floor, is given back with a release floor.
                    if (status.equals("talking")) {
                        if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT)) {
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
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_TALKING_STATE, OmicronStates.EVENT_NONE);
                            }
                            // Stop inactivity counter
                            mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            if(mCallQualitySelfCapable && mCallQualityTargetCapable)
                            {
                                scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                            }
                        } else if (OmicronStates.getOmicronCurrentState()
                                == OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE) {
                            // Send a release floor for the active call
                            ReleaseFloor relFloor = new ReleaseFloor(mActiveSignalingSid);
                            mElrefenClient.sendRawMessage(Omicron.XMPP_COMPONENT,
                                    relFloor.toXML());
                        }
                    } else if (status.equals("listening")) {
                        // Listening mirrors talking with stream state 2, and it also reports the
                        // talker to the UI when the status names one.
                        if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT)) {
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
                            if (talker != null) {
                                notifyDispatchCallStatus(talker);
                            }
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_LISTENING_STATE, OmicronStates.EVENT_NONE);
                            }
                            mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                        }
                    } else if (status.equals("open")) {
                        // Open: the stream goes to state 0. The UI hears a different call state
                        // depending on whether we were listening, and the state becomes in-call
                        // idle.
                        if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT)) {
                            mAudioClient.setVoiceStreamState(
                                    0,
                                    mAudioTransportType, 0);

                            // The notified call state depends on whether we were listening
                            if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_LISTENING_STATE) {
                                notifyDispatchCallStateChanged(
                                        1034,
                                        1);
                            } else {
                                notifyDispatchCallStateChanged(
                                        1032,
                                        1);
                            }
                            mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE, OmicronStates.EVENT_NONE);
                            }
                            // open floor refreshes the inactivity timer
                            int sessionTimeoutMs = OMICRON_CALL_STATE_EXPIRED_TIMER;

                            DispatchConnection conn = MainApp.getCurrentDispatchConnection();
                            if (conn != null) {
                                if (conn instanceof CrowdCallConnection) {
                                    // Crowd calls get a longer timeout for the floor open state
                                    sessionTimeoutMs = 19000;
                                }
                            }
                            mJingleHandler.sendEmptyMessageDelayed(
                                    JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, sessionTimeoutMs);
                            // The quality timer stops and the last score resets, so the next talk
                            // spurt starts from UNKNOWN and shows GOOD.
                            cancelCallQualityTimer();
                            mLastReceivedCallQuality = AudioQuality.UNKNOWN;
                        }
                    } else if (status.equals("fd")) {
                        // Full duplex uses the duplex stream state 3 with the application context.
                        // The inactivity guard is removed entirely, because a full-duplex call has
                        // no floor changes to refresh it.
                        if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT)) {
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
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_FULL_DUPLEX_STATE, OmicronStates.EVENT_NONE);
                            }
                            //start periodic call quality indication timer
                            if(mCallQualitySelfCapable && mCallQualityTargetCapable)
                            {
                                scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                            }
                            // Remove inactivity timer for full duplex
                            mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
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
                // Every participant status is logged before the session checks, including statuses
                // for other calls; a drop reason code is appended only when the participant was
                // dropped.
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

                // While a crowd page is still waiting for its binding, statuses are held back: a
                // group for the same sid is merged with update, and any other group replaces the
                // held one. handleBindingSuccess delivers the held group after announcing the
                // call.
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

    private void notifyCrowdCallParticipantStatusRegistrants(CrowdCallParticipantStatusGroup crowdCallParticipantStatusGroup) {
        // Sends two entries, the status map and the default call id as a string. Nothing is sent
        // when no call status registrant is set.
        ArrayList<CallStatusData> status = new ArrayList<CallStatusData>(2);
        CallStatusData callStatusData = new CallStatusData();
        callStatusData.data = crowdCallParticipantStatusGroup.getStatuses();
        callStatusData.type = CallStatusData.STATUS_TYPE_CROWDCALL_PARTICIPANT_STATUS;
        status.add(callStatusData);
        callStatusData = new CallStatusData();
        callStatusData.data = Integer.valueOf(DEFAULT_DISPATCH_CALL_ID).toString();
        callStatusData.type = CallStatusData.STATUS_SUBTYPE_CALL_IDENTIFIER;
        status.add(callStatusData);

        if (mCallStatusRegistrant != null) {
            mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, status, null));
        }
    }

    private void handleAdminConfigUpdate(final AdminConfigUpdateIq adminConfigUpdate) {
        // Runs on the caller's thread, not the handler. Only conf-update-check is accepted: it
        // clears the saved config registration and starts registration again. Any other command
        // gets a negative result with command-not-implemented.
        OLog.d("XmppRil", "received a admin-config-update with command:" + adminConfigUpdate.command);

        boolean valid = false;
        String reason = "";

        if (adminConfigUpdate.command.equals("conf-update-check")) {
            valid = true;
            OmicronConfigRegistration.clearConfigRegistration();
            NotificationBoss.getInstance().initConfigRegistration(false);
        } else {
            reason = "command-not-implemented";
        }

        AdminConfigUpdateIqResult adminConfigUpdateResponse = new AdminConfigUpdateIqResult(adminConfigUpdate,
                valid, reason);
        mElrefenClient.sendIq(-1,
                adminConfigUpdateResponse.getType().toString(),
                adminConfigUpdateResponse.getTo(),
                adminConfigUpdateResponse.getChildElementXML(),
                adminConfigUpdateResponse.getPacketID());
    }

    private void handleCallAlertPage(final CallAlertPageIq page) {

        // Handled synchronously. The page is always answered. When it is accepted, the 3 s
        // incoming-page wake lock keeps the device up long enough to ring.
        OLog.customerKpi("CALL_ALERT_PAGE," +
                  StringUtils.parseName(page.originator) + "," +
                        sApp.ipDispatch.getIpDispatchNetworkDescription(), Dispatch.Technology.OMICRON);

        boolean valid = true;
        String reason = "";

        if (!MainApp.getInstance().isOmicronAllowed()) {
            OLog.w("XmppRil", "Rejecting call alert page, not allowed");
            valid = false;
            reason = "target-not-omicron-allowed";
        } else {
            acquireWakeLock(XMPP_WAKELOCK_INCOMING_PAGE, XMPP_WAKELOCK_INCOMING_PAGE_CALL_ALERT_TIMEOUT);
        }

        CallAlertPageIqResult callAlertPageResponse = new CallAlertPageIqResult(page, valid, reason);
        mElrefenClient.sendIq(-1,
                callAlertPageResponse.getType().toString(),
                callAlertPageResponse.getTo(),
                callAlertPageResponse.getChildElementXML(),
                callAlertPageResponse.getPacketID());

        if(valid)
        {
            String originator = StringUtils.parseName(page.originator);

            // The alert rings only when call alerts are unmasked (value 1), omicron is idle, IP
            // dispatch is idle and no voice note is being recorded; otherwise a missed call alert
            // is recorded. After ringing, handleCallAlertEnded(128) at once sets mCallAlertState
            // back to idle and reports the end.
            if (!mServiceMaskTracker.isMasked(1) &&
                    OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE &&
                    sApp.ipDispatch.getDispatchState() == Dispatch.DispatchState.IDLE &&
                    !sApp.getVoiceNoteUtils().isVNRecordingInProgress()) {
                notifyIncomingCallAlert(originator);
                handleCallAlertEnded(128);
            } else {
                OLog.w("XmppRil", "Accepted call alert page, however due to masked or wrong state (" + OmicronStates.getOmicronCurrentState() + ") results in a missed call alert");
                notifyMissedCACall(originator, 5);
            }
        }
    }

    private void handleCapIqResult(final CapabilityIqResult resultIq) {
        // Cancels the pending 10 s capability timeout and treats an empty cap value as "0", so an
        // empty answer stores no capabilities. A cap that is not a number makes parseInt throw.
        // Listeners are then told the target's capabilities were updated.
        mJingleHandler.removeMessages(JingleHandler.OMICRON_CONTENT_IQ_EXPIRED_EVENT);
        if (resultIq.cap.isEmpty()) {
            resultIq.cap = "0";
        }
        addCapabilities(resultIq.getFor(), Integer.parseInt(resultIq.cap));
        String targetUfmi = StringUtils.parseName(resultIq.getFor());
        notifyCapabilityRequestStatus(new CapbilityRequestStatus(
                CapbilityRequestStatus.CapbilityRequestState.CAPABILITY_UPDATED, targetUfmi));
    }

    private void handleContactDiscoveryPacketExtension(final ContactDiscoveryResultPacketExtension result) {
        // Copies the discovery result into response data on the handler thread, then notifies the
        // listeners of the contact discovery response.
        mJingleHandler.post(new Runnable() {

            @Override public void run() {
                ContactDiscoveryResponseData contactDiscoveryResponseData = new ContactDiscoveryResponseData();
                contactDiscoveryResponseData.setContacts(result.getContacts());
                contactDiscoveryResponseData.setCount(result.getCount());
                contactDiscoveryResponseData.setPage(result.getPage());
                contactDiscoveryResponseData.setOrig(result.getOrig());
                notifyContactDiscoveryResponse(contactDiscoveryResponseData);
            }
        });
    }

    private void handleContentStatusIq(final ContentStatusIq statusIq) {
        // For vn and vhd, dlvr reports delivered and fail reports failed with the target's domain
        // stripped; other statuses are only logged. Every status, even for unsupported types, is
        // acknowledged with the same status, cid, type and user.
        if (statusIq.ctype.equals("vn") || statusIq.ctype.equals("vhd")) {
            if (statusIq.status.equals("dlvr")) {
                VoiceNotesStatusData vnStatus = new VoiceNotesStatusData(VoiceNotesStatusData.VoiceNotesStatusType.STATUS_DELIVERED, statusIq.cid);
                notifyVoiceNotesStatus(vnStatus);
            } else if (statusIq.status.equals("fail")) {
                VoiceNotesStatusData vnStatus = new VoiceNotesStatusData(VoiceNotesStatusData.VoiceNotesStatusType.STATUS_FAILED, statusIq.cid);
                vnStatus.vnTarget = normalizeAddress(statusIq.forUser);
                notifyVoiceNotesStatus(vnStatus);
            } else {
                OLog.e("XmppRil", "Unexpected Content status !");
            }
        } else {
           OLog.e("XmppRil", "Not Supported Content Type: " + statusIq.ctype);
        }
        sendVoiceNotesStatusIqResult(statusIq.getPacketID(), statusIq.status,
                statusIq.cid, statusIq.ctype, statusIq.forUser);
    }

    private void handleContentPage(final ContentPageIq page) {
        // Only vn and vhd pages start a download, which VOICE_NOTES_GET_COMPLETE_EVENT
        // acknowledges later. Pages of other types are logged and get no reply here.
        if (page.ctype.equals("vhd") || page.ctype.equals("vn")) {
            getVoiceNotesFromServer(page, page.ctype);
        } else {
           OLog.e("XmppRil", "Not Supported Content Type: " + page.ctype);
        }
    }

    private void handleModifyPageIq(final ModifyPageIq modifyPage) {
        mJingleHandler.post(new Runnable() {
            @Override public void run() {
                // Only full-duplex modify pages are handled. While idle, an abort clears the stale
                // session. When the state allows the upgrade, the stream opens and quality
                // indication is enabled for the private peer. Either an upgrade we asked for is
                // accepted at once or the user is rung for up to 22 s; any other state is rejected
                // with 232 bad-call-state.
                if (modifyPage.fullDuplex) {
                    OLog.customerKpi("UPGRADE_FULL_DUPLEX_PAGE", Dispatch.Technology.OMICRON);

                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
                        OLog.d("XmppRil", "Got ModifyPageIq in IDLE state, send Abort to clear up the stale state in the plugin");
                        abortCall(modifyPage.sid, true);
                    } else if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT)) {
                        mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_OPEN, mAudioTransportType,
                                OslConstants.VOCODER_NONE);

                        // The id is stored before answering, because respondToFullDuplex sends its
                        // modify-page result with this id, both right away below and later after
                        // the user answers.
                        mPendingModifyPageIqId = modifyPage.getPacketID();

                        if (!TextUtils.isEmpty(mActivePrivateCallAddress)) {
                            enableCallQualityIndication(new AudioQualityIndicationParams(
                                    AudioQualityIndicationParams.CallType.FullDuplex,
                                    mActivePrivateCallAddress));
                        }

                        // WAIT_FOR_FULL_DUPLEX means upgradeToFullDuplex was sent from this side,
                        // so the peer's modify page is accepted without asking the user.
                        if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE) {
                            respondToFullDuplex(true);
                        } else {
                            notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_OMICRON_STATE_RINGING, DEFAULT_DISPATCH_CALL_ID);

                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_RINGING_STATE, OmicronStates.EVENT_NONE);
                            }
                            // Guard timer for the full duplex upgrade
                            mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                    OMICRON_FD_RINGING_EXPIRED_TIMER);
                        }
                    } else {
                        OLog.w("XmppRil",
                                "rejecting modify page due to unexpected state (" + OmicronStates.getOmicronCurrentState() + ")");
                        respondToFullDuplex(false,
                                232, "bad-call-state");
                    }
                }
            }
        });
    }

    private void handleOmicronTimeout() {
        mJingleHandler.post(new Runnable() {
            @Override public void run() {
                // Runs when OMICRON_CALL_STATE_EXPIRED_EVENT fires. An active call alert ends with
                // 192. Otherwise the call is torn down: an in-call-idle session is aborted without
                // UI notice, the stream is destroyed, registrants get {1, code}, a ringing
                // full-duplex page becomes a missed call, and all pending state and the sid are
                // cleared.
                OLog.e("XmppRil", "handleOmicronTimeout: OmicronState: " + OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));
                if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                    handleCallAlertEnded(192);
                } else {
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE && mActiveSignalingSid != null) {
                        abortCall(mActiveSignalingSid, false);
                    }

                    sApp.getIpDispatch().stopSandPing(1);
                    int[] data = new int[2];
                    data[0] = 1;

                    // The second code is one value when a start request got no answer and another
                    // for every other timeout, so listeners can tell the two cases apart.
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE ||
                            OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_SENT_STATE) {
                        data[1] = 33536;
                    } else {
                        data[1]= 33792;
                    }
                    mJingleHandler.removeMessages(JingleHandler.DESTROY_AUDIOSTREAM);
                    mJingleHandler.sendEmptyMessage(JingleHandler.DESTROY_AUDIOSTREAM);

                    if(mCallEndedRegistrants != null) {
                        mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, data, null));
                    }

                    // This check runs before the state is reset below, so the missed call is
                    // reported only for a page that rang until the timeout.
                    if(OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_RINGING_STATE &&
                            mPendingPageRequest != null) {
                        notifyMissedPrivateCall(StringUtils.parseName(mPendingPageRequest.originator), 5, true);
                    }

                    mPendingPageRequest = null;
                    mPendingParticipantStatusGroup = null;
                    mPendingCallRequest = null;
                    mActiveSignalingSid = null;

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }
            }
        });
    }

    private void handleOmicronApplicationErrorMessage(int omicronErrorCode, String omicronErrorReason, String SID) {
        OLog.d("XmppRil", "handleOmicronApplicationErrorMessage: " + omicronErrorCode + " omicronErrorReason: " + omicronErrorReason);
        boolean sendCallEndedMessage = true;
        // Code 98 does not end the call, and 229 also removes this device's omicron server
        // permission before ending it. Every other code ends the alert or the call, with the code
        // itself as cause.
        switch(omicronErrorCode){
            case 98:
                sendCallEndedMessage = false;
                break;
            case 229:
                CapabilityManager.getInstance(mContext).disableSelfOmicronServerAllowed();
                break;
            default:
                break;
        }

        if (sendCallEndedMessage) {
            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                handleCallAlertEnded(omicronErrorCode);
            } else {
                handleOmicronDispatchCallEnded(omicronErrorCode, SID);
            }
        }
    }

    private void initSPListener() {
        // Registers only once per process. The listener updates a relay slot and clears its failed
        // flag when that preference changes, and it re-reads the bloat length.
        if (spListener == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            spListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (key.equals("preference_primary_relay_server_address")) {
                        mRelayHosts.get(0).relayServerAddress = sharedPreferences.getString("preference_primary_relay_server_address", "");
                        mRelayHosts.get(0).relayServerFailed = false;
                        OLog.v("XmppRil", "onSharedPreferenceChanged,  mRelayHostAddress Primary = " + mRelayHosts.get(0).relayServerAddress);
                    } else if (key.equals("preference_secondary_relay_server_address")) {
                        mRelayHosts.get(1).relayServerAddress = sharedPreferences.getString("preference_secondary_relay_server_address", "");
                        mRelayHosts.get(1).relayServerFailed = false;
                        OLog.v("XmppRil", "onSharedPreferenceChanged,  mRelayHostAddress Secondary = " + mRelayHosts.get(1).relayServerAddress);
                    } else if (key.equals("preference_omicron_bloat_size")) {
                        Omicron.sBloatedOmicronMsgLength = sharedPreferences.getInt("preference_omicron_bloat_size", 0);
                    }
                }
            };
            sp.registerOnSharedPreferenceChangeListener(spListener);
        }
    }

    public void attachInternal(boolean forceAttach) {

        // Refreshes all crowds when the stored detach time is older than the threshold. The
        // default threshold, 604800000 ms, is 7 days, so a device last detached 8 days ago queries
        // all crowds and stamps the time as now.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long time = prefs.getLong("preference_last_xmpp_detach", 0);
        long timeThreshold = prefs.getLong("preference_all_crowds_time_threshold", 604800000L);

        if(System.currentTimeMillis() - time > timeThreshold) {
            prefs.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
            CrowdManager.getInstance().queryAllCrowds();
        }

        // The wake lock is taken first and released right away unless CONNECT was sent. In that
        // case handleLoggedIn, handleXmppError or an ignored CONNECT releases it.
        acquireWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT, XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER);

        boolean didRequestConnect = false;
        boolean isXmppConfigured = XmppAccount.isXmppConfigured();
        // forceAttach is only logged; every attach goes through the same checks.
        OLog.d("XmppRil", "attach, forceAttach=" + forceAttach + ", isXmppConfigured=" + isXmppConfigured);
        if (!isXmppConfigured) {
            OLog.w("XmppRil", "attach request failed, xmpp not configured");
            notifyServiceChanged(false, 3);
        } else if (mIsXmppAttachingOrRetrying || mNumAuthenticationFailures > MAX_XMPP_AUTHENTICATION_ATTEMPTS) {
            OLog.w("XmppRil", "ignoring attach request");
        } else {
            didRequestConnect = true;

            mShouldXmppConnect = true;
            mIsXmppAttachingOrRetrying = true;
            mJingleHandler.sendEmptyMessage(JingleHandler.CONNECT);
        }
        if (!didRequestConnect) {
            releaseWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT);
        }
    }

    private void detachInternal() {
        // The detach time is refreshed only while it is still within the threshold. An expired
        // stamp is left for the next attach, which then runs a full crowd query.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long time = prefs.getLong("preference_last_xmpp_detach", 0);
        long timeThreshold = prefs.getLong("preference_all_crowds_time_threshold", 604800000L);

        if(System.currentTimeMillis() - time < timeThreshold) {
            prefs.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
        }

        // Holds the disconnect lock for up to 3 s while DISCONNECT logs out; the DISCONNECT
        // handler releases it.
        acquireWakeLock(XMPP_WAKELOCK_DISCONNECT, XMPP_WAKELOCK_JINGLE_DISCONNECT_TIMEOUT_TIMER);

        // Clearing these flags first stops pending reconnect alarms and queued CONNECT messages
        // from logging in again.
        mShouldXmppConnect = false;
        mIsXmppAttachingOrRetrying = false;
        mJingleHandler.sendEmptyMessage(JingleHandler.DISCONNECT);
    }

    // Update relay addresses:
    private void updateHostRelayAddresses () {
        // Re-reads both relay addresses before each connect. Unlike the preference listener, it
        // keeps the failed flags.
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mRelayHosts.get(0).relayServerAddress = sharedPrefs.getString("preference_primary_relay_server_address", "");
        mRelayHosts.get(1).relayServerAddress = sharedPrefs.getString("preference_secondary_relay_server_address", "");
        OLog.v("XmppRil", "mRelayHostAddress Primary=" + mRelayHosts.get(0).relayServerAddress + ", mRelayHostAddress Secondary" + mRelayHosts.get(1).relayServerAddress);
    }

    public void processPostLogin() {
        // Connects the audio client's XMPP side once the VoiceClient login has been issued.
        mAudioClient.connectXmpp();
    }

    @Override public void sendEarlyWakeup(String jid, int size) {
        String wkup = "";

        // Pads a message with a random z attribute. minimum estimates the overhead: jid length +
        // 32 + 21 + 2. For example, a 20-character jid and size 200 give minimum 75 and 125 random
        // characters; when size is at most minimum, one character is used. A size of 0 or less
        // sends an empty body.
        if (size > 0) {
            int minimum = jid.length() +  32 //uuid length
                          + 21 //z element open+close tags.
                          + 2; //leading spaces
            wkup = "<z xmlns='omic1' z='" +
                    StringUtils.randomString(size > minimum ? size - minimum : 1)
                    + "'/>";
        }

        sendRawMessage(jid, wkup);
    }

    @Override
    public void sendBulkEarlyWakeup(String jidNodesAsCsl, int size) {
        // Sent only when omicron is allowed. The multicast extension, addressed to the fixed
        // service domain, is followed by a padding element sized as in sendEarlyWakeup, with 45 in
        // place of the jid-based part.
        if (MainApp.getInstance().isOmicronAllowed()) {
            String wkup = "";
            final MulticastMessageExtension multicastMessageExtension = new MulticastMessageExtension(jidNodesAsCsl);
            String multicastMessageXML = multicastMessageExtension.toXML();

            if (size > 0) {
                int minimum = multicastMessageXML.length() +  45
                              + 21 //z element open+close tags.
                              + 2; //leading spaces
                wkup = "<z xmlns='omic1' z='" +
                        StringUtils.randomString(size > minimum ? size - minimum : 1)
                        + "'/>";
            }

            sendRawMultiElementMessage("ptt-service.example",
                                       new MulticastMessageExtension(jidNodesAsCsl).toXML()
                                                                       + wkup);
        }
    }

    public void sendRawMessage(String jid, String msgBody) {
        // The send wrappers drop the message without notice unless the XMPP state is OPEN.
        if (connectionIsOpen()) {
            mElrefenClient.sendRawMessage(jid, msgBody);
        }
    }

    public void sendRawMultiElementMessage(String jid, String msgBody) {
        if (connectionIsOpen()) {
            mElrefenClient.sendRawMultiElementMessage(jid, msgBody);
        }
    }

    public void sendChatMessage(String jid, String msgBody) {
        sendChatMessage(jid, XmppMessageState.XMPP_CHAT_NONE, msgBody);
    }

    public void sendChatMessage(String jid, XmppMessageState state, String msgBody) {
        if (connectionIsOpen()) {
            // The state is passed as its enum ordinal, so XmppMessageState's declaration order
            // must match what the client expects.
            mElrefenClient.sendChatMessage(jid, state.ordinal(), msgBody);
        }
    }

    String jidToUfmi(String jid) {
        // Returns the part before the first '@'; for example "1234@host/r" gives "1234". A jid
        // without '@' makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        int i = jid.indexOf('@');
        return jid.substring(0, i);
    }

    // Prefer a relay host that has not failed; clears the failed flags on the way
    private void selectNextRelayServer () {
        // Walks both hosts. A failed host has its flag cleared and is remembered as blocked, and
        // each healthy host becomes the candidate, the later one winning. If none had failed, one
        // of the two is picked at random. An empty result falls back to the primary. For example,
        // if the primary failed and the secondary did not, the secondary is chosen and the primary
        // becomes eligible again.
        String blockedRelayServer = "";
        for (RelayHostData relayHost: mRelayHosts) {
            if (relayHost.relayServerFailed) {
                blockedRelayServer = relayHost.relayServerAddress;
                relayHost.relayServerFailed = false;
            } else {
                mActiveRelayHostAddress = relayHost.relayServerAddress;
            }
        }
        if (blockedRelayServer.equals("")) {
            // If none failed, randomly select RELAY1 or RELAY2
            int randomIdx = mRandomGenerator.nextInt(2); // only either 0 or 1 selected
            mActiveRelayHostAddress = mRelayHosts.get(randomIdx).relayServerAddress;
        }
        if (mActiveRelayHostAddress.equals("")) {
            // Fall back to the primary relay host
            mActiveRelayHostAddress = mRelayHosts.get(0).relayServerAddress;
        }
    }

    private void setFailedRelayHost() {
        // Marks every host whose address equals the active one, so a failed binding steers the
        // next selectNextRelayServer to the other host.
        for (RelayHostData relayHost: mRelayHosts) {
            if (relayHost.relayServerAddress.equals(mActiveRelayHostAddress)) {
                relayHost.relayServerFailed = true;
            }
        }
    }

    @Override
    public void startBindingRequest() {
    }

    public BuddyManager getBuddyManager() {
        return this.mBuddyManager;
    }

    private String cleanJid(String jid) {
        // Strips the resource, so "a@b/r" becomes "a@b", and null becomes an empty string; the
        // result is used only for logging. A slash at index 0 is kept, because only index > 0 is
        // cut.
        if (jid == null) {
            jid = "";
        } else {
            int index = jid.indexOf('/');
            if (index > 0) {
                jid = jid.substring(0, index);
            }
        }

        return jid;
    }

    @Override
    public boolean isAuthenticated() {
        // Authenticated, connected and authorized all mean the same here: the XMPP state is OPEN.
        return isConnected();
    }

    public boolean isConnected() {
        return this.connectionIsOpen();
    }

    public void notifyServiceChanged(boolean inService, int pttState) {
        // Only the in-service flag and the PTT state reason vary; the other network fields are
        // always 0 or false for this technology.
        IpDispatchNetworkStateInfo regInfo = new IpDispatchNetworkStateInfo(inService,
                0, false, false, false, pttState);

        notifyServiceStateChanged(regInfo);
    }

    private void notifyIncomingCallAlert(String ufmi) {
        // Rings as a call alert and sends the originator's UFMI as the call status.
        super.notifyRing(RILConstants.RIL_CALL_TYPE_CALL_ALERT);
        notifyDispatchCallStatus(ufmi);

    }

    @Override
    public void resetNumAuthenticationFailures() {
        mNumAuthenticationFailures = 0;
    }

    @Override
    public void respondToFullDuplex(boolean accept) {
        // Accepting passes -1 and no reason; rejecting uses code 235 with call-target-rejected.
        if (accept) {
            respondToFullDuplex(accept, -1, null);
        } else {
            respondToFullDuplex(accept, 235,
                    "call-target-rejected");
        }
    }

    private void respondToFullDuplex(final boolean accept, final int code, final String reason) {
        // Answers a full-duplex offer on the handler thread. A still-pending private page, which
        // is an incoming full-duplex call, is answered as a page result. Otherwise the answer is a
        // modify-page result carrying the stored modify-page id.
        mJingleHandler.post(new Runnable() {
            public void run() {
                if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_ACCEPT_FULL_DUPLEX_EVENT)) {
                    mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                    if (mPendingPageRequest != null
                            && mPendingPageRequest instanceof OneToOnePageIq) {
                        if (accept) {
                            respondToPendingPageRequest();
                        } else {
                            respondToPendingPageRequest(false, code, reason);
                        }
                        mPendingPageRequest = null;
                    } else {
                        // A new token is used because the answer goes out as a result addressed to
                        // the call component; its packet id still refers to the modify page.
                        int token = mPacketManager.nextPacketToken();
                        ModifyPageIqResult result = null;

                        if (accept) {
                            result = new ModifyPageIqResult(mActiveSignalingSid, accept);
                        } else {
                            result = new ModifyPageIqResult(mActiveSignalingSid, false, code,
                                    reason);
                        }

                        mElrefenClient.sendIq(token, "result",
                                Omicron.XMPP_COMPONENT, result.getChildElementXML(),
                                mPendingModifyPageIqId);
                    }

                    // Accepting moves to WAIT_FOR_FULL_DUPLEX with the 10 s guard, which the fd
                    // floor status later removes. Rejecting ends the call locally with 236.
                    if (accept) {
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE, OmicronStates.EVENT_NONE);
                        }
                        mJingleHandler
                                .sendEmptyMessageDelayed(
                                        JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                        OMICRON_CALL_STATE_EXPIRED_TIMER);
                    } else {
                        handleOmicronDispatchCallEnded(236,
                                mActiveSignalingSid);
                    }
                } else {
                    OLog.d("XmppRil", "acceptFullDuplex request cannot be processed in "
                            + OmicronStates.getOmicronStateName() + ", ignoring");
                }

            }
        });
    }

    private boolean connectionIsOpen() {
        // OPENING does not count as open, so sends during login are dropped.
        return (mXmppState == XmppState.OPEN);
    }

    private void scheduleKeepalive(long timeUntilNextKeepAliveMs) {
        // setAlarm replaces any earlier keepalive alarm, so only the latest schedule survives.
        setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM", timeUntilNextKeepAliveMs);
    }

    private void keepAlive(boolean forced) {
        // Decides whether a ping is due. With a 60 s interval, traffic 58 s ago and a ping 70 s
        // ago, inactivity is 58 s, which is over 3 s and at least 57 s, so a ping is sent. With
        // activity 20 s ago, no ping goes out and the alarm is re-armed for 40 s. In forced mode
        // only non-keepalive traffic counts toward the 57 s test.
        boolean sentKeepAlive = false;

        // The alarm and any queued keepalive are cancelled first. If the connection is not open,
        // nothing is re-armed here; handleLoggedIn arms the alarm again after the next login.
        cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");
        mJingleHandler.removeMessages(JingleHandler.XMPP_EVENT_KEEPALIVE);

        if (connectionIsOpen()) {
            long now = System.currentTimeMillis();
            long lastNonKeepalivePacketActivityTime = mElrefenClient
                    .getNonKeepalivePacketActivityTime();
            long lastKeepalivePacketSentTime = mElrefenClient
                    .getLastKeepalivePacketSentTime();

            long lastActivityTime = Math.max(lastNonKeepalivePacketActivityTime,
                    lastKeepalivePacketSentTime);

            long lastSyncActivity = forced ? lastNonKeepalivePacketActivityTime : lastActivityTime;

            long inactivityTimeMs = (now - lastSyncActivity);
            // The seconds value always uses the latest of both activity times, so no ping goes out
            // within 3 s of any send, even in forced mode.
            long inactivityTimeSec = (now - lastActivityTime) / 1000;
            long keepAliveReminderMs = now
                    + (XmppAccount.getXmppKeepAliveInterval() - (now - lastActivityTime));

            if ((inactivityTimeSec > 3)
                    && (inactivityTimeMs >= (XmppAccount.getXmppKeepAliveInterval() - 3000))) {
                sendKeepAlivePing();
                sentKeepAlive = true;
            } else {
                scheduleKeepalive(keepAliveReminderMs - now);
            }
        }

        // When no ping was sent, nothing will reply, so the keepalive wake lock is released here
        // instead of by the listener.
        if (!sentKeepAlive) {
            releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
        }
    }

    private void sendKeepAlivePing() {
        int packetToken;
        PingIq pingIq;

        // Sends a ping IQ to the service with a fresh token. The listener is added before sending
        // so a fast reply is not missed. If no reply arrives within 15 s,
        // XMPP_EVENT_KEEPALIVE_TIMEOUT removes the listener and reconnects.
        packetToken = mPacketManager.nextPacketToken();
        pingIq = new PingIq();
        pingIq.setType(IQ.Type.GET);
        pingIq.setTo(XmppAccount.getServiceName());
        pingIq.setPacketToken(packetToken);

        PacketFilter filter = new AndFilter(new PacketTokenFilter(pingIq.getPacketToken()),
                new PacketTypeFilter(IQ.class));

        mPacketManager.addPacketListener(mKeepAlivePacketListener, filter);

        mElrefenClient.sendPingIq(packetToken, pingIq.getType().toString(), pingIq.getTo(),
                pingIq.getChildElementXML());

        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT, KEEPALIVE_PING_TIMEOUT);

        // Each ping also gives the statistics logger a chance to upload its logs.
        StatisticsLogger.getInstance().checkToPushLogToServer();
    }

    @Override
    public void sendMyinfoXmpp(String ufmi) {
        // Sends this user's own info to the target only when auto-send is enabled and the stream
        // is open; otherwise nothing happens and no error is reported.
        if (MyInfoManager.getInstance().getAutoSendMyInfoEnabled()) {
            String jids = ufmi + "@" + XmppAccount.getDomain();

            if (connectionIsOpen()) {
                MyInfo myOwnInfo = new MyInfoDAO().getMyOwnInfo(mContext);

                MyInfoXmpp myInfoXmpp = new MyInfoXmpp(myOwnInfo);

                mElrefenClient.sendRawMessage(jids, myInfoXmpp.toXML());
            }
        }
    }

    private void handleMyInfoReceived(MyInfoXmpp xmppMyInfo) {
        // Optional fields are copied only when non-empty, each with its type mapped through
        // MyInfoDAO. PTT 1 is always copied, even when it is empty.
        MyInfo myInfo = new MyInfo();

        if (!TextUtils.isEmpty(xmppMyInfo.getName())) {
            myInfo.setName(xmppMyInfo.getName());
        }

        myInfo.setPtt1(xmppMyInfo.getUfmi1());
        if (!TextUtils.isEmpty(xmppMyInfo.getUfmi2())) {
            myInfo.setPtt2(xmppMyInfo.getUfmi2());
        }

        if (!TextUtils.isEmpty(xmppMyInfo.getPhone1())) {
            myInfo.setPhone1(xmppMyInfo.getPhone1());
            myInfo.setPhone1Type(MyInfoDAO.getInfoType(xmppMyInfo.getPhone1Type()));
        }

        if (!TextUtils.isEmpty(xmppMyInfo.getPhone2())) {
            myInfo.setPhone2(xmppMyInfo.getPhone2());
            myInfo.setPhone2Type(MyInfoDAO.getInfoType(xmppMyInfo.getPhone2Type()));
        }

        if (!TextUtils.isEmpty(xmppMyInfo.getEmail1())) {
            myInfo.setMail1(xmppMyInfo.getEmail1());
            myInfo.setMail1Type(MyInfoDAO.getInfoType(xmppMyInfo.getEmail1Type()));
        }

        if (!TextUtils.isEmpty(xmppMyInfo.getEmail2())) {
            myInfo.setMail2(xmppMyInfo.getEmail2());
            myInfo.setMail2Type(MyInfoDAO.getInfoType(xmppMyInfo.getEmail2Type()));
        }

        MyInfoManager.getInstance().newMyInfoReceived(this.mContext, myInfo);
    }

    @Override
    public void sendLocation(String ufmi, SharedLocation location) {

        // The target is the UFMI plus the account domain, and the location is sent only while the
        // stream is open.
        String jids = ufmi + "@" + XmppAccount.getDomain();

        if (connectionIsOpen()) {
            mElrefenClient.sendRawMessage(jids, new SharedLocationMessage(location).toXML());
        }

    }

    @Override
    public void sendCapabilityReq(final String ufmi) {
        // Only one capability request is tracked at a time. A new request replaces the pending 10
        // s timeout, so an earlier request never gets its own timeout report. Without a
        // connection, listeners are told NO_XMPP_CONNECTION at once.
        if (connectionIsOpen()) {
            OLog.v("XmppRil", "sending content-cap for " + ufmi);
            String targetJid = ufmi + "@" + XmppAccount.getDomain();
            int token = mPacketManager.nextPacketToken();
            ContentCapReqIq cRequest = new ContentCapReqIq();
            cRequest.setType(IQ.Type.GET);
            cRequest.setTo(Omicron.CONTENT_SERVER_COMPONENT);
            cRequest.setForUser(targetJid);
            cRequest.setPacketToken(token);
            mElrefenClient.sendIq(token, cRequest.getType().toString(), cRequest.getTo(),
                    cRequest.getChildElementXML());
            mJingleHandler.removeMessages(JingleHandler.OMICRON_CONTENT_IQ_EXPIRED_EVENT);
            mJingleHandler.sendMessageDelayed(mJingleHandler.obtainMessage(
                    JingleHandler.OMICRON_CONTENT_IQ_EXPIRED_EVENT, ufmi), OMICRON_CONTENT_IQ_EXPIRED_TIMER);
        } else {
            notifyCapabilityRequestStatus(new CapbilityRequestStatus(
                    CapbilityRequestStatus.CapbilityRequestState.NO_XMPP_CONNECTION, ufmi));
        }
    }

    private void sendVoiceNotesStatusIqResult(String packetid, String status, String cid,
            String ctype, String orig) {
        // Acknowledges a content status with the server's packet id, echoing the status, type, cid
        // and user; it is sent only while the stream is open.
        if (connectionIsOpen()) {
            ContentStatusIqResult vnStatusIqResult = new ContentStatusIqResult();
            vnStatusIqResult.setType(IQ.Type.RESULT);
            vnStatusIqResult.setPacketID(packetid);
            vnStatusIqResult.setTo(Omicron.CONTENT_SERVER_COMPONENT);
            vnStatusIqResult.setStatus(status);
            vnStatusIqResult.setCtype(ctype);
            vnStatusIqResult.setStatus(status);
            vnStatusIqResult.setCid(cid);
            vnStatusIqResult.setForUser(orig);
            mElrefenClient.sendIq(-1, vnStatusIqResult.getType().toString(), vnStatusIqResult.getTo(),
                    vnStatusIqResult.getChildElementXML(), vnStatusIqResult.getPacketID());
        }
    }

    private void sendVoiceNotesPageIqResult(String packetid, String cid, String orig, String ctype) {
        // Acknowledges a content page after a download, echoing its cid, originator and type under
        // the page's packet id.
        if (connectionIsOpen()) {
            ContentPageIqResult vnPageIqResult = new ContentPageIqResult();
            vnPageIqResult.setType(IQ.Type.RESULT);
            vnPageIqResult.setPacketID(packetid);
            vnPageIqResult.setTo(Omicron.CONTENT_SERVER_COMPONENT);
            vnPageIqResult.setCid(cid);
            vnPageIqResult.setCtype(ctype);
            vnPageIqResult.setOrig(orig);
            mElrefenClient.sendIq(-1, vnPageIqResult.getType().toString(),
                    vnPageIqResult.getTo(), vnPageIqResult.getChildElementXML(),
                    vnPageIqResult.getPacketID());
        }
    }

    /**
     * synchronized together with releaseWakeLock, so the isHeld and release pair cannot interleave
     * with an acquire of the same lock. Each acquire restarts that lock's timeout.
     */
    public synchronized void acquireWakeLock(int wakelockType, long guardTimeInMillis) {
        switch (wakelockType) {
            case XMPP_WAKELOCK_KEEPALIVE:
            case XMPP_WAKELOCK_SOCKET_READ:
            case XMPP_WAKELOCK_HANDLE_CONNECT:
            case XMPP_WAKELOCK_DISCONNECT:
            case XMPP_WAKELOCK_INCOMING_PAGE:
                mXmppWakeLock[wakelockType].acquire(guardTimeInMillis);
                break;
            default:
                throw new IllegalArgumentException("invalid wakelockType: "
                        + wakelockType);
        }

    }

    public synchronized void releaseWakeLock(int wakelockType) {
        // Releasing only when the lock is held avoids the RuntimeException that releasing a lock
        // not held would throw.
        if (mXmppWakeLock[wakelockType].isHeld()) {
            mXmppWakeLock[wakelockType].release();
        }
    }

    public void fetchAddresses(boolean fetch) {
        // Passes the fetch flag straight to the VoiceClient.
        mElrefenClient.fetch(fetch);
    }

    @Override
    public void dialPrivate(final String targetUfmi, final Message result, final boolean fullDuplex) {
        // On the handler thread, validates the connection and state, answers result, then builds
        // the start request. The request is sent at once with a valid binding, merged with a
        // pending page from the same peer, or parked while a binding is created or completes.
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException e = null;
                // When not connected, the state machine is forced to idle before the state check.
                // Each later check overwrites e, so the caller receives the last failing reason.
                if (!connectionIsOpen()) {
                    OLog.w("XmppRil", "cannot send, xmpp is not connected ("
                            + mXmppState + ")");
                    e = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_OUT_OF_SERVICE);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }
                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_START_CALL_REQUEST_EVENT)) {
                    OLog.d("XmppRil", "dialPrivate request cannot be processed in the current state: " + OmicronStates.getOmicronCurrentState());
                    e = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_UNSUPPORTED);
                }

                // These three steps run only when no error was found above.
                if (e == null) {
                    // An outgoing P2P call to the target starts here; until its candidates are
                    // ready, getFloorChannel keeps choosing relay.
                    openP2pChannel(targetUfmi);
                    mActivePrivateCallAddress = targetUfmi;
                    mAudioClient.setCallJid(bareJidToJingleJid(targetUfmi));
                }
                if (result != null) {
                    AsyncResult.forMessage(result, null, e);
                    result.sendToTarget();
                }
                if (e == null) {
                    OLog.d("XmppRil", "dialPrivate is called with targetJid: " + targetUfmi
                            + " XmppAccount.getServerAddr()" + XmppAccount.getServerAddr()
                            + " bindingState = " + mBindingState + " fullDuplex = " + fullDuplex);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_START_CALL_REQ_STATE, OmicronStates.PC_OMICRON_START_CALL_REQUEST_EVENT);
                    }

                    // The UI learns the call was sent before the request goes out or is parked, so
                    // it shows setup even while the binding runs.
                    notifyDispatchCallSent(targetUfmi, CallSentData.SERVICE_PRIVATE, DEFAULT_DISPATCH_CALL_ID);

                    final String finalTargetJidAddr = targetUfmi + "@" + XmppAccount.getDomain();

                    StartOneToOneIq pcIq = new StartOneToOneIq();
                    pcIq.setType(IQ.Type.SET);
                    pcIq.setTo(Omicron.XMPP_COMPONENT);
                    int token = mPacketManager.nextPacketToken();
                    pcIq.setPacketToken(token);
                    pcIq.setP2pCapable(isSelfP2PAllowed());
                    // The P2P permission starts from this device's own capability; the server's
                    // start result later replaces it through updateP2pChannelState.
                    mIsP2pAllowed = isSelfP2PAllowed();
                    int callchannel = getFloorChannel();
                    pcIq.setCallChannel(callchannel);
                    // Records whether the request asked for the P2P channel (128), for the
                    // first-floor stall check in handleOmicronFloorStatusMessage.
                    mOriginatedCallInP2pChannel = callchannel == 128;
                    pcIq.setTarget(finalTargetJidAddr);
                    pcIq.setFullDuplex(fullDuplex);

                    // With a valid binding the request is sent at once with the reflexive address
                    // and relay. The guard then waits 22 s for a full-duplex call and 10 s
                    // otherwise.
                    if (mBindingState == BINDING_STATE_VALID) {
                        DispatchBaseCommands.sApp.getIpDispatch().stopSandPing(1);

                        // Include the reflexive address and the relay server in the call request
                        pcIq.setReflexiveAddress(mReflexiveAddress);
                        pcIq.setRelayServer(mActiveRelayHostAddress);
                        mElrefenClient.sendIq(pcIq.getPacketToken(), pcIq.getType().toString(), Omicron.XMPP_COMPONENT,
                                pcIq.getChildElementXML());
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE, OmicronStates.EVENT_NONE);
                        }
                        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                        long modifyMessageResTimeout = fullDuplex ?
                                OMICRON_FD_RINGING_EXPIRED_TIMER : OMICRON_CALL_STATE_EXPIRED_TIMER;
                        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                modifyMessageResTimeout);
                    } else if (mPendingPageRequest != null) {
                        synchronized (mOmicronStateUpdateLock) {
                            if (StringUtils.parseName(mPendingPageRequest.originator).equals(
                                    StringUtils.parseName(finalTargetJidAddr))) {

                                mBlockNotificationToUi = true;

                                /*
                                 * A page was received and a call to the same
                                 * peer was originated, so continue with the
                                 * modify-page handling.
                                 */
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE, OmicronStates.EVENT_NONE);
                            } else {
                                /*
                                 * A page is being received while an outgoing
                                 * call to another address was requested
                                 */
                                mPendingCallRequest = pcIq;

                                /*
                                 * Reject the pending page as busy and keep the
                                 * outgoing call request pending
                                 */

                                respondToPendingPageRequest(false,
                                            227,
                                            "target-busy-in-another-call");

                                mPendingPageRequest = null;

                                mActiveSignalingSid = null;
                            }
                        }

                    } else if (mBindingState == BINDING_STATE_IDLE) {
                        // No binding: the request is parked and one is started. With no page
                        // pending, CREATE_AUDIOSTREAM picks a relay through selectNextRelayServer,
                        // and handleBindingSuccess sends the parked request.
                        mPendingCallRequest = pcIq;
                        mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);
                        AudioQualityIndicationParams aParams;
                        AudioQualityIndicationParams.CallType callType = (fullDuplex)
                                ? AudioQualityIndicationParams.CallType.FullDuplex
                                : AudioQualityIndicationParams.CallType.Private;
                        aParams = new AudioQualityIndicationParams(callType, targetUfmi );
                        mJingleHandler.sendMessage(mJingleHandler.obtainMessage(JingleHandler.CREATE_AUDIOSTREAM, aParams));
                    } else if (mBindingState == BINDING_STATE_IN_PROGRESS) {
                        // A binding is already running, so the request is only parked;
                        // handleBindingSuccess checks the state and request type before sending
                        // it.
                        mPendingCallRequest = pcIq;
                    }
                }
            }
        });
    }

    private String bareJidToJingleJid(String targetUfmi) {
        // Adds the service domain and the /omicron-1 resource when absent. "1234" and "1234@" plus
        // the domain both become the full Jingle form, and an address that already ends in the
        // resource is returned unchanged.
        if (!targetUfmi.contains("@ptt-service.example")) {
            targetUfmi = targetUfmi + "@ptt-service.example";
        }
        String targetJid = targetUfmi;
        if (!targetUfmi.endsWith("/omicron-1")) {
            targetJid = targetUfmi + "/omicron-1";
        }
        return targetJid;
    }

    // 1 selects the standard channel, 128 the peer-to-peer channel
    private int getFloorChannel() {
        // Returns 128 only when a private call address is set, P2P is allowed for the call and
        // that peer's entry is marked ready. A missing or false entry keeps 1.
        int channel = 1;
        if (!TextUtils.isEmpty(mActivePrivateCallAddress) && mIsP2pAllowed) {
            String targetJid = bareJidToJingleJid(mActivePrivateCallAddress);
            synchronized (mP2pCallLock) {
                if (mP2pConnections.containsKey(targetJid) && mP2pConnections.get(targetJid)) {
                    channel = 128;
                }
            }
        }
        return channel;
    }

    /**
     * Requests the floor for the active dispatch call.
     * @param result : the request result
     */
    @Override
    public void requestFloor(final Message result) {
    	// Each failing check overwrites ex, so the caller sees the last one. On success the
    	// request carries the current channel, the state becomes WAIT_FOR_FLOOR and the 10 s guard
    	// restarts until a floor status arrives.
    	mJingleHandler.post(new Runnable() {

			public void run() {
                CommandException ex = null;
                if (!connectionIsOpen()) {
                    ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_OUT_OF_SERVICE);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }
                
                if (mActiveSignalingSid == null) {
                	OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_INVALID_TARGET);
                }

                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_REQUEST_FLOOR_EVENT)){
                    OLog.d("XmppRil", "requestFloor request cannot be processed in the current state .. rejecting the request" );
                    ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_UNSUPPORTED);
                }

                if (result != null) {
                    AsyncResult.forMessage(result, null, ex);
                    result.sendToTarget();
                }
                
                if (ex == null) {
					RequestFloor reqFloor = new RequestFloor(mActiveSignalingSid);
					reqFloor.setCallChannel(getFloorChannel());
					mElrefenClient.sendRawMessage(Omicron.XMPP_COMPONENT,
							reqFloor.toXML());
					
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_WAIT_FOR_FLOOR_STATE, OmicronStates.EVENT_NONE);
                    }
                    
                    // Re-arm the watchdog
                    mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
					mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
							OMICRON_CALL_STATE_EXPIRED_TIMER);
                }
			}
		});
    }

    /**
     * Releases the floor of the active dispatch call.
     * @param result : the request result
     */
    @Override
    public void releaseFloor(final Message result){
    	// Same check pattern as requestFloor. On success the UI is told talking ended only if we
    	// were talking, and the quality timer and last score are reset.
    	mJingleHandler.post(new Runnable() {
			public void run() {
                CommandException ex = null;
                if (!connectionIsOpen()) {
                    ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_OUT_OF_SERVICE);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }
                
                if (mActiveSignalingSid == null) {
                	OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_INVALID_TARGET);
                }

                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_RELEASE_FLOOR_EVENT)){
                    OLog.d("XmppRil", "releaseFloor request cannot be processed in the current state .. rejecting the request" );
                    ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_UNSUPPORTED);
                }
                
                if (result != null) {
                    AsyncResult.forMessage(result, null, ex);
                    result.sendToTarget();
                }

                if (ex == null) {
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_TALKING_STATE) {
                        notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALK_OPEN, DEFAULT_DISPATCH_CALL_ID);
                    }
                    
                    // Shut down the call quality timer, the call is being torn down here
                    cancelCallQualityTimer();
                    mLastReceivedCallQuality = AudioQuality.UNKNOWN;

                    // Stop the voice stream right away
                    mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_OPEN, mAudioTransportType, OslConstants.VOCODER_NONE);

                    ReleaseFloor relFloor = new ReleaseFloor(mActiveSignalingSid);
                    relFloor.setCallChannel(getFloorChannel());
					mElrefenClient.sendRawMessage(Omicron.XMPP_COMPONENT,
							relFloor.toXML());

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                    
					mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
					
					// Crowd calls get a longer watchdog timeout than other calls.
					DispatchConnection currConn = MainApp
							.getCurrentDispatchConnection();
					// For example, a crowd call waits 19000 ms in in-call idle, while a private
					// call or no current connection waits the standard 10000 ms.
					int timeoutTime = (currConn == null || !(currConn instanceof CrowdCallConnection)) ? OMICRON_CALL_STATE_EXPIRED_TIMER
							: 19000;
					mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
							timeoutTime);                   
                }
			}
		});
    }

    @Override
    public void upgradeToFullDuplex(final Message result) {
    	// Opens the stream, sends the upgrade and tells the UI the remote side is ringing. The
    	// guard, 12000 + 10000 ms, equals the 22 s of OMICRON_FD_RINGING_EXPIRED_TIMER.
    	mJingleHandler.post(new Runnable() {

			public void run() {
                CommandException ex = null;
                if (!connectionIsOpen()) {
                    ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_OUT_OF_SERVICE);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }
                
                if (mActiveSignalingSid == null) {
                	OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                	ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_INVALID_TARGET);
                }

                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT)){
                	OLog.d("XmppRil", "upgradeToFulDuplex request cannot be processed in the current state .. rejecting the request");
                	ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_UNSUPPORTED);
                }

                if (result != null) {
                	AsyncResult.forMessage(result, null, ex);
                	result.sendToTarget();
                }
                
                if (ex == null) {
					mAudioClient.setVoiceStreamState(
							OslConstants.VS_STATE_OPEN,
							mAudioTransportType, OslConstants.VOCODER_NONE);

					UpgradeToFullDuplex upgradeRequest = new UpgradeToFullDuplex(
							mActiveSignalingSid);
					mElrefenClient.sendRawMessage(Omicron.XMPP_COMPONENT,
							upgradeRequest.toXML());

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE, OmicronStates.EVENT_NONE);
                    }
                    
                    notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_OMICRON_STATE_REMOTE_RINGING, DEFAULT_DISPATCH_CALL_ID);
					mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
					mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
							12000 + 10000);
                }
			}
		});
    }

    /**
     * Ends the active dispatch call.
     * @param result : the request result
     */
    @Override
    public void hangupDispatch(final Message result){
    	// Four outcomes. Not connected gives an error and idle. A state that cannot abort is
    	// ignored without sending result. No sid gives ERR_ABORTED_NORMAL_RELEASE and idle.
    	// Otherwise the abort is sent, result succeeds and the call ends locally with 128.
    	mJingleHandler.post(new Runnable() {
			public void run() {
                if (!connectionIsOpen()) {
                	OLog.d("XmppRil", "cannot send, mElrefenClient is not connected, state=" + mXmppState);
                    final CommandException ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_OUT_OF_SERVICE);
                    if (result != null) {
                    	AsyncResult.forMessage(result, null, ex);
                    	result.sendToTarget();
                    }
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                } else if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_ABORT_CALL_EVENT)) {
                	OLog.d("XmppRil", "hangupDispatch request cannot be processed in the current state .. ignoring the request");
                } else if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, end the call since cannot send Abort");
                    final CommandException ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_ABORTED_NORMAL_RELEASE);
                    if (result != null) {
                    	AsyncResult.forMessage(result, null, ex);
                    	result.sendToTarget();
                    }
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                } else {
                    abortCall(mActiveSignalingSid, false);
                    if (result != null) {
                        AsyncResult.forMessage(result, null, null);
                        result.sendToTarget();
                    }
					if (mOriginatedP2pSid != null) {
                    	mDidHangup = true;
                    } 
					
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                    
					mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
					// The call-ended cleanup is posted, so it runs after this Runnable finishes,
					// with the sid captured here.
					handleOmicronDispatchCallEnded(128,mActiveSignalingSid);
                }
			}
		});
    }

    /**
     * Cleans up the dispatch call with the given session id and returns to idle.
     */
    private void handleOmicronDispatchCallEnded(final int rrcause,final String SID) {
        // Posted, so it runs after Runnables already queued. A pending page with this sid is
        // dropped and the alternative-tech mask lifted. Only if no sid is active, or it matches,
        // is the call torn down and every per-call field reset. A mismatching sid, or a null sid
        // while a call is active, leaves the active call alone.
        mJingleHandler.post(new Runnable() {
            public void run() {
                OLog.d("XmppRil", "Call End:  code=" + rrcause + " in: " + OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));

                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);

                String from = null;
				if (mPendingPageRequest != null
						&& mPendingPageRequest.sid.equals(SID)) {
					from = StringUtils.parseName(mPendingPageRequest.originator);
                    mPendingPageRequest = null;
                    mPendingParticipantStatusGroup = null;
                    sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, false);
                }
				   
                if ((mActiveSignalingSid == null) || (mActiveSignalingSid.equals(SID))){
                // The stream is destroyed and the end reported only when not already idle, so
                // repeated end messages for one call notify once.
                if (OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_IDLE_STATE) {
                    mJingleHandler.removeMessages(JingleHandler.DESTROY_AUDIOSTREAM);
                    mJingleHandler.sendEmptyMessage(JingleHandler.DESTROY_AUDIOSTREAM);
                    // The cause is cast to char, so values are carried as 0..65535.
                    notifyCallEnded((char)rrcause);
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_RINGING_STATE && from != null) {
						notifyMissedPrivateCall(from,
								5, true);
                    }
                }

                mActiveSignalingSid = null;
                
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                }

                mActivePrivateCallAddress = null;
                mAudioClient.setCallID(0L);
                mAudioClient.setCallJid(null);
                mIsFirstFloor = true;
                mOriginatedCallInP2pChannel = false;
                }
            }
        });
    }

    /**
     * Resets the call alert state once a call alert has ended.
     */
    protected void handleCallAlertEnded(int rrcause) {
        // Runs on the caller's thread, unlike the dispatch-call version. It also cancels the guard
        // timer, which dialCallAlert armed for the alert.
        mCallAlertState = MO_CALL_ALERT_STATE_IDLE;
        notifyCallEnded((char)rrcause);
        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
    }

    public long getWatchDogTimestamp() {
		// Non-zero only while the handler is dispatching; the value is the elapsedRealtime at
		// which that message started.
		return mWatchDogTimestamp;
	}

	@Override
    public boolean isInterfaceConfigured() {
        // Configured means XMPP credentials exist and the initial config registration stored the
        // string "true".
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String isInitialConfigRegComplete = defaultSharedPrefs.getString("preference_config_reg_initial_complete", "");
        
        OLog.v("XmppRil", "isInterfaceConfigured, isInitialConfigRegComplete=" + isInitialConfigRegComplete 
        		+ ", isXmppConfigured=" +  XmppAccount.isXmppConfigured());
        return XmppAccount.isXmppConfigured() && isInitialConfigRegComplete.equals("true");
    }

    @Override
    public void attach(int talkgroupId, boolean isTalkgroupSilent, boolean ptxCfg, int ranType) {
        // Only ptxCfg is used, as forceAttach; the talkgroup and RAN arguments do not apply here.
        attachInternal(ptxCfg);
    }

    public void reattach() {
        // Acts only when a connection exists or is starting. detachInternal clears the attaching
        // flag, which lets the attach right after it pass its check, and DISCONNECT is queued
        // ahead of CONNECT.
        if (mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING || mXmppState == XmppState.START) {
            detachInternal();
            attachInternal(false);
        }
    }

    @Override
    public Dispatch.Technology getDispatchTechnology() {
        return Dispatch.Technology.OMICRON;
    }

    @Override
	public void affiliateGroup(String talkgroupName, Message result) {
		throw new UnsupportedOperationException(
				"API is currently unsupported for non-NDM technologies!");
	}

    @Override
    public String getDispatchId() {
        return XmppAccount.getUsername();
    }

    @Override
    public void maskService(int service, boolean mask) {
        // Only logged, nothing is masked here.
        OLog.d("XmppRil", "maskService, " + (mask ? "mask " : "unmask ") + "service=" + ServiceMask.serviceToString(service));
    }

    @Override
	public void setTalkgroupSilent(boolean isSilent) {
		OLog.e("XmppRil",
				"setTalkgroupSilent API is currently unsupported for non-NDM technologies!");
	}

    @Override
    public void dialGroup(int talkgroupId, int ranId, Message result) {
        // Talkgroup calls are not offered over this technology; unsupported answers the result
        // message.
        unsupported(result);
    }

    /**
     * Dials a crowd call.
     * @param crowdId : the crowd id
     * @param result : the request result
     */
    @Override
    public void dialCrowd(final String crowdId, final Message result) {
    	// Unlike dialPrivate, the checks are exclusive and the first failure decides. The request
    	// carries the local crowd version and the active relay, which may be empty. Without a
    	// valid binding it is parked, and a binding starts if none is running; with a valid
    	// binding it is sent at once.
    	mJingleHandler.post(new Runnable(){

			public void run() {
				CommandException ex = null;
				if (!connectionIsOpen()) {
					OLog.w("XmppRil",
							"dialCrowd, Not connected; state: "
									+ mXmppState);
					ex = CommandException.fromRilErrno(
							RILConstants.EXTENDED_ERROR,
							ERR_OUT_OF_SERVICE);
					synchronized (mOmicronStateUpdateLock) {
						OmicronStates.setOmicronStateAndEvent(
								OmicronStates.PC_OMICRON_IDLE_STATE,
								OmicronStates.EVENT_NONE);
					}
				} else if (!OmicronStates
						.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_START_CALL_REQUEST_EVENT)) {
					OLog.e("XmppRil",
							"Invalid state: "
									+ OmicronStates
											.getOmicronCurrentState());
					ex = CommandException.fromRilErrno(
							RILConstants.EXTENDED_ERROR,
							ERR_UNSUPPORTED);
				} else if (TextUtils.isEmpty(crowdId)) {
					OLog.e("XmppRil", "Invalid parameter crowdId (empty)");
					ex = CommandException.fromRilErrno(
							RILConstants.EXTENDED_ERROR,
							ERR_UNSUPPORTED);
					synchronized (mOmicronStateUpdateLock) {
						OmicronStates.setOmicronStateAndEvent(
								OmicronStates.PC_OMICRON_IDLE_STATE,
								OmicronStates.EVENT_NONE);
					}
				}

				if (result != null) {
					AsyncResult.forMessage(result, null, ex);
					result.sendToTarget();
				}

				if (ex == null) {
					synchronized (mOmicronStateUpdateLock) {
						OmicronStates.setOmicronStateAndEvent(
								OmicronStates.CC_OMICRON_START_CALL_REQ_STATE,
								OmicronStates.CC_OMICRON_START_CALL_REQUEST_EVENT);
					}
					notifyDispatchCallSent(crowdId, CallSentData.SERVICE_CROWDCALL,
							DEFAULT_DISPATCH_CALL_ID);
					mPendingParticipantStatusGroup = null;

					StartCrowdCallIq ccIq = new StartCrowdCallIq();

					int packetToken = mPacketManager.nextPacketToken();
					ccIq.setTo(Omicron.XMPP_COMPONENT);
					ccIq.setType(IQ.Type.SET);
					ccIq.setCrowdId(crowdId);
					ccIq.setCrowdVersion(getCrowdDAO().getCrowdVersion(
							mContext, crowdId));
					ccIq.setRelayServer(mActiveRelayHostAddress);
					ccIq.setPacketToken(packetToken);
					// Without a binding, keep the request pending and start one;
					// while binding is in progress, keep it pending.
					if (mBindingState == BINDING_STATE_IDLE) {
						mPendingCallRequest = ccIq;
						mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);
						mJingleHandler.sendEmptyMessage(JingleHandler.CREATE_AUDIOSTREAM);
					} else if (mBindingState == BINDING_STATE_IN_PROGRESS) {
						mPendingCallRequest = ccIq;
					} else { 
						ccIq.setReflexiveAddress(mReflexiveAddress);
						ccIq.setRelayServer(mActiveRelayHostAddress);

						sendStartCrowdCallIq(ccIq);
					}
				}
			}
    		
    	});
    }

    @Override
    public void dialCallAlert(String address, Message result) {
        // Runs on the caller's thread. The last failing check sets the error. On success a
        // start-call-alert IQ goes out, the UI is told the alert was sent, the state becomes
        // ACTIVE and the 10 s guard ends the alert if no result arrives.
        CommandException ex = null;
        if (!connectionIsOpen()) {
            OLog.w("XmppRil", "cannot send, xmpp is not connected (" + mXmppState + ")");
            ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_OUT_OF_SERVICE);
        }

        if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
            OLog.d("XmppRil", "dialCallAlert request cannot be processed in the current state: " + mCallAlertState);
            ex = CommandException.fromRilErrno(RILConstants.EXTENDED_ERROR, ERR_UNSUPPORTED);
        }

        if (result != null) {
            AsyncResult.forMessage(result, null, ex);
            result.sendToTarget();
        }

        if (ex == null) {
            String callAlertTarget = address + "@" + XmppAccount.getDomain();
            
            StartCallAlertIq iq = new StartCallAlertIq();
            int packetToken = mPacketManager.nextPacketToken();
            iq.setTo(Omicron.XMPP_COMPONENT);
            iq.setType(IQ.Type.SET);
            iq.setTarget(callAlertTarget);
            iq.setPacketToken(packetToken);
            mElrefenClient.sendIq(packetToken, iq.getType().toString(), iq.getTo(), iq.getChildElementXML());
            notifyDispatchCallSent(callAlertTarget, CallSentData.SERVICE_CALL_ALERT, DEFAULT_DISPATCH_CALL_ID);
            mCallAlertState = MO_CALL_ALERT_STATE_ACTIVE;
            mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
            mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
        }
    }

    @Override
    public void requestFloor(int callId, Message result) {
        // The call id is ignored, because this class tracks a single dispatch call through
        // mActiveSignalingSid.
        requestFloor(result);
    }

    @Override
    public void releaseFloor(int callId, Message result) {
        releaseFloor(result);
    }

    @Override
    public void hangupDispatch(int callId, Message result) {
        OLog.v("XmppRil", "hangupDispatch");
        hangupDispatch(result);
    }

    @Override
    public void detach(Message result, boolean deregister) {
        // Detach is queued on the handler, and result succeeds immediately, before the logout has
        // run.
        detachInternal();
        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    @Override
    public boolean isAuthorized() {
        return isConnected();
    }

    @Override
    public void setNativeLogLevel(int level) {
        // Passes the native log level straight to the audio client.
        mAudioClient.setNativeLogLevel(level);
    }

    private boolean loadQcRilClass() {
		// Tries the two hook class layouts in order, but only after the manufacturer check passes.
		// Returns true if either one loaded, which enables fast dormancy.
		boolean status = false;
		boolean status1 = false;
		boolean status2 = false;

		if (checkManufactureCompatibility() == true) {
			status1 = loadQcRilClassAttempt1();
			if (status1 == false) {
				status2 = loadQcRilClassAttempt2();
			}
		}
		status = (status1 || status2) ? true : false;
		if (status) {
			OLog.d("XmppRil", "QcRilHook class loaded successfully. Set1 ="
							+ status1 + ", Set2 = " + status2);
		} else {
			OLog.d("XmppRil",
							"QcRilHook class loading failed. Fast dormancy disabled.");
		}
		return status;
	}

    private boolean loadQcRilClassAttempt1() {
        // First layout: a class with a no-argument constructor. qcRilGoDormant(String) is made
        // accessible for the reflective invoke in DETERMINE_TO_GO_DORMANT. Any reflection
        // exception returns false.
        boolean status = true;
        try {
            // Load QcRilHook from the framework jar with its own class loader.
            PathClassLoader myClassLoader = new PathClassLoader(
                    "/system/framework/qcrilhook.jar", ClassLoader
                            .getSystemClassLoader());
            mQcRilHookClass = Class.forName(
                    "com.android.qualcomm.qcrilhook.QcRilHook", true,
                    myClassLoader);
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod(
                    "qcRilGoDormant", new Class[] {
                        String.class
                    });
            mQcRilGoDormantMethod.setAccessible(true);
            mQcRilHookObject = mQcRilHookClass.newInstance();
        } catch (Exception exc) {
            status = false;
            OLog.e("XmppRil", "loadQcRilClassAttemp1(): " + exc.toString());
        }
        return status;
    }

    private boolean loadQcRilClassAttempt2() {
        // Second layout: the same method, but the instance is built with the constructor that
        // takes a Context.
        boolean status = true;
        Class[] cs = new Class[1];

        try {
            PathClassLoader myClassLoader = new PathClassLoader("/system/framework/" + "qcrilhook.jar",
                      ClassLoader.getSystemClassLoader());

            mQcRilHookClass = Class.forName("com.qualcomm.qcrilhook.QcRilHook", true, myClassLoader);
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod("qcRilGoDormant", new Class[] {String.class});
            mQcRilGoDormantMethod.setAccessible(true);
            cs[0] = Context.class;
            Class<?>[] type = cs;
            mQcRilHookObject = mQcRilHookClass.getConstructor(type).newInstance(mContext);

        } catch (Exception e) {
            status = false;
            OLog.e("XmppRil", "loadQcRilClassAttemp2():" + e.toString());
        }
        return status;
    }

    private boolean checkManufactureCompatibility() {
        // On devices whose manufacturer equals the constant below, a vendor extension class must
        // load from the same jar, or the hook is not used. Other manufacturers pass without a
        // check.
        boolean status = true;
        final String MANUFACTURER_SONY = "sony";
        String manufCompatClass = "com.sonyericsson.android.semcrilextension.IQcSemcService";

        if (DeviceProfile.getManufacturer().equalsIgnoreCase(MANUFACTURER_SONY)) {
            try {
                PathClassLoader myclassloader2 = new PathClassLoader("/system/framework/"
                        + "qcrilhook.jar",
                        ClassLoader.getSystemClassLoader());
                Class.forName(manufCompatClass, true, myclassloader2);
            } catch (Exception e) {
                OLog.d("XmppRil", "Sony fails check: " + e.toString());
                status = false;
            }
        }
        OLog.d("XmppRil", "checkManufactureCompatiability():" + status);
        return status;
    }

    @Override
    public synchronized void voteToGoDormant() {
        if (!(mQcRilClassLoaded)) {
            mFastDormancyCapable = loadQcRilClass();
            mQcRilClassLoaded = true;
        }
        if (mFastDormancyCapable
               && sApp.ipDispatch.getIpDispatchNetworkType() == 0) {

            final int MODEM_CAPABILITY_WCDMA_HSPDA = 3;
            final int MODEM_PREFERED_CAPABILITY_WCDMA_onlyHSPDA_PREF = 8;
            final int MODEM_PREFERED_CAPABILITY_WCDMA_HSPDA_GSM = 9;
            final int MODEM_PREFERED_CAPABILITY_WCDMA_HSPDA_GSM_PREF = 10;
            final int MODEM_PREFERED_CAPABILITY_WCDMA_only = 15;

            int networkType = TelephonyUtils.getNetworkType(mContext);
            // Supporting fast dormancy only on network 3, 8, 9, 10, 15
            if (networkType == MODEM_CAPABILITY_WCDMA_HSPDA
                || networkType == MODEM_PREFERED_CAPABILITY_WCDMA_onlyHSPDA_PREF
                || networkType == MODEM_PREFERED_CAPABILITY_WCDMA_HSPDA_GSM
                || networkType == MODEM_PREFERED_CAPABILITY_WCDMA_HSPDA_GSM_PREF
                || networkType == MODEM_PREFERED_CAPABILITY_WCDMA_only) {
                TelephonyManager tm = (TelephonyManager) mContext.
                                   getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                    mJingleHandler.sendMessageDelayed(
                      mJingleHandler.obtainMessage(JingleHandler.DETERMINE_TO_GO_DORMANT), MONITOR_RXTX_PKTS_INTERVAL_MILLIS);
                    mTxPkts = TrafficStats.getMobileTxPackets();
                    mRxPkts = TrafficStats.getMobileRxPackets();
                } else {
                    OLog.d("XmppRil", "QcRilGoDormant NOT sent due to concurrent voice call");
                }
            }
        }
    }

    private void handleConnectionReady() {
    }

    private void handleLoggedIn() {
        //set current reconnection status to attached
        mIsXmppAttachingOrRetrying = false;
        mXmppConnectionAttempts = 0;
        OLog.customerKpi("Successfully registered with Omega server", Dispatch.Technology.NDM);
        logRegistrationKpi(XmppAccount.getUsername());
        setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM", XmppAccount.getXmppKeepAliveInterval());
        notifyServiceChanged(true, 0);
        releaseWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT);

        // Cleanup old P2P calls
        closeOutgoingP2pChannel(true);
        List<Long> callsToKill = new ArrayList<Long>();
        synchronized (mP2pCallLock) {
            for (int i = 0; i < mP2pReceivedCallIdToJingleId.size(); i++) {
                callsToKill.add(mP2pReceivedCallIdToJingleId.keyAt(i));
            }
            mP2pConnections.clear();
            mP2pReceivedCallIdToJingleId.clear();
            mOriginatedP2pSid = null;
            mOriginatedP2pTarget = null;
        }
        OLog.d("XmppRil", "handleLoggedIn. Clearing opened p2p calls: " + callsToKill);
        for (long callId: callsToKill) {
            mElrefenClient.endCall(callId);
        }
    }

    private void revertVoiceStreamChannelToRelay(String jid) {
        // Acts only when jid is the active private peer in Jingle form and audio is on P2P. It
        // switches to relay and re-applies the talking, full-duplex or listening stream state with
        // the stored vocoder. In any other state only the transport value changes, and the next
        // floor status uses it.
        if (mActivePrivateCallAddress != null && jid.equals(bareJidToJingleJid(mActivePrivateCallAddress))) {
            if (mAudioTransportType == OslConstants.TRANSPORT_TYPE_P2P) {
                OLog.w("XmppRil", "P2p channel died. Reverting back to relay");
                mAudioTransportType = OslConstants.TRANSPORT_TYPE_RELAY;
                switch (OmicronStates.getOmicronCurrentState()) {
                    case OmicronStates.PC_OMICRON_TALKING_STATE:
                        mAudioClient.setVoiceStreamState(
                                OslConstants.VS_STATE_TALKING, mAudioTransportType,
                                mVocoder, parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
                        break;
                    case OmicronStates.PC_OMICRON_FULL_DUPLEX_STATE:
                        // Switch to Full Duplex
                        mAudioClient.setVoiceStreamStateDuplex(OslConstants.VS_STATE_FULL_DUPLEX, mAudioTransportType,
                                mVocoder, MainApp.getInstance().getApplicationContext());
                        break;
                    case OmicronStates.PC_OMICRON_LISTENING_STATE:
                        mAudioClient.setVoiceStreamState(
                                OslConstants.VS_STATE_LISTENING, mAudioTransportType,
                                mVocoder, parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
                        break;
                }

                MainService.getInstance().setDebugOverlayCallChannel(mAudioTransportType);
            }
        }
    }

    /**
     * Perform XMPP login.
     */
    private void handleLogin(Connection conn) {
        // Cancels any reconnect alarm and counts the attempt before anything else. Login is sent
        // only with telephony permission and a non-empty device id; otherwise nothing is sent, but
        // the attempt still counts.
        cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");

        if (mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING) {
            OLog.d("XmppRil", "handleLogin, already opening or open, connecting anyway");
        }

        mXmppConnectionAttempts += 1;

        String portAllocatorFlagsString = "0";
        int portAllocatorFlags = 0;

        try {
            // The flags string is fixed as "0", so the parse always succeeds and login gets 0.
            portAllocatorFlags = Integer.parseInt(portAllocatorFlagsString);
        } catch (NumberFormatException e) {
            OLog.e("XmppRil", "handleLogin, invalid int for portAllocatorFlagsString, "
                    + portAllocatorFlagsString);
        }

        if (PermissionManager.hasTelephonyPermission(mContext)) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);

            String device_id = tm.getDeviceId();
            if (!TextUtils.isEmpty(device_id)) {
                mElrefenClient.login(conn.getUsername(), conn.getPassword(),
                        conn.getResource(),
                        conn.getStunHost(),
                        conn.getRelayHost(),
                        conn.getTurnHost(), conn.getTurnUsername(), conn.getTurnPassword(),
                        conn.getXmppHost(), conn.getXmppPort(), conn.getXmppUseSsl(),
                        portAllocatorFlags, false,
                        device_id, OmicronLoginParams.getNetworkTechnology(),
                        tm.getNetworkOperator(), tm.isNetworkRoaming(),
                        OmicronLoginParams.getCurrentTimezoneOffset(),
                        "0", OmicronLoginParams.getAppVersion());
                // processPostLogin connects the audio client right after the login call is issued,
                // without waiting for the stream to open.
                processPostLogin();
            }
        }
    }

    void scheduleXmppReconnection() {
        // Chooses the delay from the attempt count. For example, 2 attempts retry in 10 s, 5 in 30
        // s and 9 after a random 10 to 310 s. At 1001 no alarm is set and the attaching flag is
        // cleared, so a new attach can start.
        int numSeconds = 0;

        if (mXmppConnectionAttempts < MOST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS) {
            // Attempt to reconnect after 10 seconds
            numSeconds = 10;

        } else if (mXmppConnectionAttempts < LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS) {
            // Attempt to reconnect after 30 seconds
            numSeconds = 30;

        } else if (mXmppConnectionAttempts <= MAX_XMPP_CONNECTION_ATTEMPTS) {
            // Attempt to reconnect after 10 seconds up to a max of 310 seconds
            numSeconds = mRandomGenerator.nextInt(301) + 10;
        } else {
            OLog.w("XmppRil", "reached max connections attempts (" + mXmppConnectionAttempts
                    + "), giving up!");
            // Reset connection lock
            mIsXmppAttachingOrRetrying = false;
        }
        if (numSeconds > 0) {
            OLog.d("XmppRil", "scheduling reconnection to XMPP Server in " + numSeconds + " seconds"
                    + " (numAttempts=" + mXmppConnectionAttempts + ")");
            setAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM", numSeconds * 1000);
        }
    }

    @SuppressLint("NewApi")
    public void setAlarm(String event, long delayMillis) {
        // Each action uses request code 0 and the same intent, so a new alarm for an action
        // replaces the previous one. Exact wake-up alarms from API 19 keep keepalive and retry
        // timing, and older versions use set.
        Intent intent = new Intent(event);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= 19)
            mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);
        else
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);
    }

    public void cancelAlarm(String event) {
        Intent intent = new Intent(event);
        // Cancels the alarm and also cancels the PendingIntent itself, so a stale PendingIntent
        // with the same key is not reused by a later setAlarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public XmppState getState() {
        return mXmppState;
    }

    public void logRegistrationKpi(String username) {
        // Builds the KPI line: tag, username, network description or UNKNOWN, operator name, then
        // sAppInfo with its own leading comma.
        StringBuilder logString = new StringBuilder();
        logString.append("OMICRON_REGISTERED");
        logString.append(",").append(username);

        // Obtain connection description info
        if (sApp.ipDispatch != null) {
            logString.append(",").append(sApp.ipDispatch.getIpDispatchNetworkDescription());
        } else {
            logString.append(",").append("UNKNOWN");
            OLog.e("XmppRil", "ipDispatch is NULL, cannot get network description");
        }

        String operatorName = TelephonyUtils.getNetworkOperatorName(mContext);
        logString.append(",").append(operatorName);

        logString.append(sAppInfo);
        OLog.customerKpi(logString.toString(), Dispatch.Technology.OMICRON);
    }

    private void sendStartCrowdCallIq(StartCrowdCallIq startCrowdCallIq) {
        //For jingle we should use the token as requested to Libjingle.
        mElrefenClient.sendIq(
            startCrowdCallIq.getPacketToken(),
            startCrowdCallIq.getType().toString(),
            startCrowdCallIq.getTo(),
            startCrowdCallIq.getChildElementXML());

        synchronized (mOmicronStateUpdateLock) {
            OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_START_CALL_REQ_SENT_STATE, OmicronStates.EVENT_NONE);
        }
        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
    }

    /**
     * Responds to a page request with the previously stored reflexive address.
     */
    private void respondToPendingPageRequest() {
        // The accepting form: the stored reflexive address and current floor channel, no reject
        // code or reason.
        respondToPendingPageRequest(true, 0, "");
    }

    /**
     * Responds to a page request.
     */
    private void respondToPendingPageRequest(boolean accepted, int rejectCode,
            String rejectReason) {
        // Accepted answers carry the reflexive address and the current floor channel; rejections
        // send an empty address and channel -1. Crowd results carry no code, only the reason. With
        // no pending page, nothing is sent.
        String address = accepted ? mReflexiveAddress : "";
        int channelNumber = accepted ? getFloorChannel() : -1;

        IQ packet = null;
        if (mPendingPageRequest instanceof OneToOnePageIq) {
            packet = new OneToOnePageIqResult((OneToOnePageIq) mPendingPageRequest, accepted,
                    address, "", rejectCode, rejectReason, channelNumber);
        } else if (mPendingPageRequest instanceof CrowdCallPageIq) {
            packet = new CrowdCallPageIqResult((CrowdCallPageIq) mPendingPageRequest, accepted,
                    address, rejectReason);
        }

        if (packet != null) {
            mElrefenClient.sendIq(
                    -1, // token
                    packet.getType().toString(),
                    packet.getTo(),
                    packet.getChildElementXML(),
                    packet.getPacketID());
        }
    }

    protected void notifyIncomingCrowdCall(String originatorAddress,
            String crowdAddress) {
        // Rings, then sends four entries to the registrant: the originator as UFMI and again as
        // crowd originator, the default call id and the crowd id.
        notifyRing(RILConstants.RIL_CALL_TYPE_CROWDCALL);
        ArrayList<CallStatusData> crQueue = new ArrayList<CallStatusData>(6);

        CallStatusData data = new CallStatusData();
        data.data = originatorAddress;
        data.type = CallStatusData.STATUS_TYPE_UFMI;
        crQueue.add(data);

        data = new CallStatusData();
        data.data = originatorAddress;
        data.type = CallStatusData.STATUS_SUBTYPE_CROWDCALL_ORIGINATOR;
        crQueue.add(data);

        data = new CallStatusData();
        data.data = Integer.valueOf(DEFAULT_DISPATCH_CALL_ID).toString();
        data.type = CallStatusData.STATUS_SUBTYPE_CALL_IDENTIFIER;
        crQueue.add(data);

        data = new CallStatusData();
        data.data = crowdAddress;
        data.type = CallStatusData.STATUS_SUBTYPE_CROWD_ID;
        crQueue.add(data);

        if (mCallStatusRegistrant != null) {
            mCallStatusRegistrant.notifyRegistrant(new
                    AsyncResult(null, crQueue, null));
        }
    }

    @Override
    public void notifyListenerAudioQualityScore(AudioQuality qualityScore) {
        // Smooths against the previous raw score. After GOOD or UNKNOWN any score shows as GOOD,
        // and after FAIR a POOR shows as FAIR. For example, raw GOOD, POOR, POOR shows GOOD, GOOD,
        // POOR. The raw score is stored, and the timer restarts from the shown value.
        if (mCallQualitySelfCapable) {
            AudioQuality toBeNotifiedQuality = qualityScore;
            switch (mLastReceivedCallQuality) {
                case GOOD:
                case UNKNOWN:
                    toBeNotifiedQuality = AudioQuality.GOOD;
                    break;
                case FAIR:
                    // A fair previous score lifts a poor score to fair
                    if (qualityScore == AudioQuality.POOR) {
                        toBeNotifiedQuality = AudioQuality.FAIR;
                    }
                    break;
                default:
                    break;
            }
            mLastReceivedCallQuality = qualityScore;
            scheduleCallQualityIndicationTimer(toBeNotifiedQuality);
            super.notifyListenerAudioQualityScore(toBeNotifiedQuality);
        }
    }

    public void postVoiceNotesToHttpServer(String address, String fileUriStr) {
        // The source is this account's username, and the target is the address with the XMPP
        // domain added.
        String sourceJID = getDispatchId();
        String targetJid = address + "@" + XmppAccount.getDomain();
        postVoiceNotesToHttpServer(sourceJID, targetJid, fileUriStr);
    }

    private void postVoiceNotesToHttpServer(String sourceJID, String targetJIDs,
            String voiceNotesUploadFileUri) {
        // The upload's completion arrives on the handler as VOICE_NOTES_POST_COMPLETE_EVENT.
        mVnDataPost.postVnToServer(sourceJID, targetJIDs, voiceNotesUploadFileUri,
                mJingleHandler.obtainMessage(JingleHandler.VOICE_NOTES_POST_COMPLETE_EVENT));
    }

    public void getVoiceNotesFromServer(ContentPageIq iq, final String cType) {
        // The download's completion arrives as VOICE_NOTES_GET_COMPLETE_EVENT, and that handler
        // acknowledges the page.
        mVnDataRetriever.getVnFromServer(iq, getDispatchId(),
                mJingleHandler.obtainMessage(JingleHandler.VOICE_NOTES_GET_COMPLETE_EVENT));
    }

    private void handleCrowdCreatedIndication(final CrowdCreatedIndicationIq crowdCreatedIndicationIq) {
        // On the handler thread: the domain is stripped from the owner and, in place, from the
        // member list. The crowd is reported to listeners, then the IQ is acknowledged.
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                final String crowdAddress = crowdCreatedIndicationIq.getCrowdId();
                String ownerAddress = crowdCreatedIndicationIq.getOwner();
                ownerAddress = normalizeAddress(ownerAddress);

                List<String> members = crowdCreatedIndicationIq.getMembers();

                normalizeParticipantAddresses(members);

                CrowdData crowdData = new CrowdData();
                crowdData.setAddress(crowdAddress);
                crowdData.setAlias(crowdCreatedIndicationIq.getAlias());
                crowdData.setMembers(members);
                crowdData.setVersion(crowdCreatedIndicationIq.getCrowdVersion());
                crowdData.setOwnerAddress(ownerAddress);

                notifyCrowdCreated(crowdData);

                CrowdCreatedIqResult result = new CrowdCreatedIqResult(crowdCreatedIndicationIq);
                mElrefenClient.sendIq(
                        -1, // token
                        result.getType().toString(),
                        result.getTo(),
                        result.getChildElementXML(),
                        result.getPacketID());
            }
        });
    }

    private void handleCrowdUpdatedIndication(final CrowdUpdatedIndicationIq crowdUpdatedIndicationIq) {
        // Indications from the server are always acknowledged; the two-argument form is also used
        // for local refreshes without an ack.
        handleCrowdUpdatedIndication(crowdUpdatedIndicationIq, true);
    }

    private void handleCrowdUpdatedIndication(final CrowdUpdatedIndicationIq crowdUpdatedIndicationIq, final boolean sendAck) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                // Members to add and to remove are stripped of their domain in place before
                // notifying. The ack is sent only when sendAck is true.
                String crowdAddress = crowdUpdatedIndicationIq.getCrowdId();
                List<String> membersToAdd = crowdUpdatedIndicationIq.getMembersToAdd();
                List<String> membersToRemove = crowdUpdatedIndicationIq.getMembersToRemove();

                normalizeParticipantAddresses(membersToAdd);
                normalizeParticipantAddresses(membersToRemove);

                CrowdUpdateMessageData crowd = new CrowdUpdateMessageData();
                crowd.setAddress(crowdAddress);
                crowd.setAlias(crowdUpdatedIndicationIq.getNewAlias());
                crowd.setMembersToAdd(membersToAdd);
                crowd.setMembersToRemove(membersToRemove);
                crowd.setVersion(crowdUpdatedIndicationIq.getCrowdVersion());

                notifyCrowdUpdated(crowd);

                if (sendAck) {
                    CrowdUpdatedIqResult result = new CrowdUpdatedIqResult(crowdUpdatedIndicationIq);
                    mElrefenClient.sendIq(
                            -1, // token
                            result.getType().toString(),
                            result.getTo(),
                            result.getChildElementXML(),
                            result.getPacketID());
                }
            }
        });
    }

    private void handleCrowdDeletedIndication(final CrowdDeletedIndicationIq crowdDeletedIndicationIq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners hear of the deletion first, then the server gets its acknowledgement.
                notifyCrowdDeleted(crowdDeletedIndicationIq.getCrowdId());

                CrowdDeletedIqResult result = new CrowdDeletedIqResult(crowdDeletedIndicationIq);
                mElrefenClient.sendIq(
                        -1, // token
                        result.getType().toString(),
                        result.getTo(),
                        result.getChildElementXML(),
                        result.getPacketID());
            }
        });
    }

    /**
     * Convenience method for using the method in VoiceClient: indicates whether or not to
     * "ignore bad SSL certificates".
     *
     * @param   ignore  true if if bad certificates should be ignored, false otherwise.
     * @return  true  if the setting was accepted, false if the client is not initialized.
     */
    public boolean ignoreBadSslCertificates(boolean ignore) {
        boolean success = false;
        // With no client yet, because INIT has not run, the setting is refused and false is
        // returned.
        if (mElrefenClient == null) {
            OLog.e("XmppRil", "ignoreBadSslCertifiates: Elrefen client not yet initialized");
        } else {
            if (ignore) {
                OLog.w("XmppRil", "Allowing self-signed SSL certificates");
            } else {
                OLog.i("XmppRil", "Blocking self-signed SSL certificates");
            }
            mElrefenClient.ignoreBadSslCertificates(ignore);
            success = true;
        }
        return success;
    }

    public static void normalizeParticipantAddresses(List<String> participantAddresses) {
        // Rewrites the list in place with set during a for-each; set is not a structural change,
        // so the iteration goes on. Null entries are skipped but still advance position. The list
        // must support set.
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

    public static String normalizeAddress(String address) {
        // Strips everything from the first '@', so "1234@host" becomes "1234". null, and strings
        // without '@', are returned unchanged.
        if (address != null) {
            int pos = address.indexOf("@");
            if (pos != -1) {
                address = address.substring(0, pos);
            }
        }
        return address;
    }

    private void enableCallQualityIndication(AudioQualityIndicationParams indParams) {

        // Both capability flags are reset, then set from CapabilityManager for the call type; null
        // params leave both false. Quality indication in the audio client is switched on in every
        // case, and the last score and any timer are cleared.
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

        cancelCallQualityTimer();
    }

    private void cancelCallQualityTimer() {
        // Guarded by mCQITimerLock because the timer thread and the handler thread both replace
        // and cancel the timer.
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

        // Without fresh scores the display steps down. Starting from UNKNOWN with the last score
        // UNKNOWN, the ticks show GOOD at 1.5 s, FAIR at 3 s, FAIR at 4.5 s and POOR at 6 s. Each
        // tick feeds notifyListenerAudioQualityScore, which reschedules; once POOR is shown no
        // timer is set.
        cancelCallQualityTimer();

        if (currentQuality != AudioQuality.POOR) {

            OLog.v("XmppRil", "setCallQualityIndicationTimer, current quality is: " + currentQuality);

            synchronized (mCQITimerLock) {

                // A new daemon Timer is created for each schedule, and cancel discards the old
                // one, so at most one downgrade task is pending.
                mCallQualityIndicationTimer = new Timer("CallQualityIndicationTimer", true);

                mCallQualityIndicationTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        AudioQuality newQuality;

                        switch (currentQuality) {
                        case UNKNOWN:
                        case GOOD:
                            newQuality = AudioQuality.FAIR;
                            break;
                        default:
                            newQuality = AudioQuality.POOR;
                            break;
                        }

                        // When the downgrade gives the same level, the task ends without notifying
                        // or rescheduling, so the timer stops.
                        if (newQuality != currentQuality) {
                            notifyListenerAudioQualityScore(newQuality);
                        }

                        OLog.v("XmppRil", "CallQualityIndicationTimer, " +
                                "Call Quality score timer expired. Previous score: " +
                                currentQuality + " new score: " + newQuality);
                    }

                },
                        CALL_QUALITY_INDICATION_TIMER);
            }
        }
    }

    /**
     * Of the audio client callbacks, only these change state here: binding completion and
     * invalidation, pre-NAT resets, quality scores, native log lines and the no-audio report.
     */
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
            // When the audio client reports no incoming audio, the active call is hung up with no
            // result message.
            OLog.e("XmppRil", "notifyNoAudioPacketsReceived, " + sec_to_timer_expiry);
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
            // Returns 0 to the audio client for its keepalive wait time.
            return 0;
        }

        @Override
        public void notifyNatProcedureComplete() {
        }

        @Override
        public void notifyPreNatPCPagingRequest(String remoteUserId) {
            // A Pre-NAT sequence resets the binding
            synchronized (mVoiceStreamLock) {
                // A pre-NAT private page drops the binding and reflexive address, so the next call
                // must bind again.
                mBindingState = BINDING_STATE_IDLE;
                mReflexiveAddress = null;
            }
        }

        @Override
        public void notifyPreNatGCPagingRequest(char state) {
            // A Pre-NAT sequence resets the binding
            synchronized (mVoiceStreamLock) {
                // A pre-NAT group page resets the binding the same way.
                mBindingState = BINDING_STATE_IDLE;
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
            // The reflexive address is stored as "addr:port" even on failure. If the XMPP
            // connection is gone, the binding counts as failed. Otherwise the result is handled
            // only if the state machine accepts a binding-complete event, so a late result after
            // the call ended does nothing.
            OLog.d("XmppRil",
                    "+notifyAddressUpdateComplete rflx_port" + rflx_port +
                            " rflx_addr" + rflx_addr + " status=" + status);

            synchronized (mVoiceStreamLock) {
                mReflexiveAddress = rflx_addr + ":" + rflx_port;

                if (!connectionIsOpen()) {
                    OLog.d("XmppRil",
                            "cannot send, mElrefenClient is not connected, state="
                                    + mXmppState);
                    handleBindingFailure();
                } else if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_BINDING_COMPLETE_EVENT)) {
                    if (status == BINDING_SUCCESS) {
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
            // Runs inside mVoiceStreamLock from notifyBindingRequestComplete. The binding is valid
            // for BINDING_TIMEOUT_TIMER and completes whichever request waited: an outgoing
            // private call with a 22 s or 10 s guard, an outgoing crowd call, or a pending private
            // or crowd page.
            OLog.d("XmppRil", "Binding success");
            // Schedule the alarm to inform us that the binding has expired
            setAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM",
                     BINDING_TIMEOUT_TIMER);
            // we are binded to Relay host and reflexive address and port
            mBindingState = BINDING_STATE_VALID;
            // check the request that has just been binded
            if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE
                    && mPendingCallRequest instanceof StartOneToOneIq) {
                // binding succeeded, finish the negotiation
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE, OmicronStates.EVENT_NONE);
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
                mJingleHandler.sendEmptyMessageDelayed(
                        JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                        privateCallRequest.fullDuplex ?
                                OMICRON_FD_RINGING_EXPIRED_TIMER :
                                OMICRON_CALL_STATE_EXPIRED_TIMER);
            } else if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_STATE
                    && mPendingCallRequest instanceof StartCrowdCallIq) {
                StartCrowdCallIq crowdCallRequest = (StartCrowdCallIq) mPendingCallRequest;
                crowdCallRequest.setReflexiveAddress(mReflexiveAddress);
                crowdCallRequest.setRelayServer(mActiveRelayHostAddress);
                sendStartCrowdCallIq(crowdCallRequest);
                mPendingCallRequest = null;
            } else if (mPendingPageRequest != null) {
                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                //check which page request is pending
                int omicronState = OmicronStates.getOmicronCurrentState();
                // A private page: full duplex goes to ringing and stays stored for
                // respondToFullDuplex with a 22 s guard, while half duplex is answered now with
                // the 10 s guard. The UI is told unless mBlockNotificationToUi was set because
                // this page merged with or replaced an outgoing call.
                if (omicronState == OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE) {
                    // We are in the process of responding to a received private call request
                    OneToOnePageIq pcPage = (OneToOnePageIq) mPendingPageRequest;

                    synchronized (mOmicronStateUpdateLock) {
                        // full duplex pages move to a different state
                        if (pcPage.fullDuplex) {
                            OmicronStates
                                    .setOmicronStateAndEvent(OmicronStates.PC_OMICRON_RINGING_STATE, OmicronStates.EVENT_NONE);
                        } else {
                            // binding succeeded, finish the negotiation
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_PAGE_RESPONSE_SENT_STATE, OmicronStates.EVENT_NONE);
                        }
                    }

                    if (pcPage.fullDuplex) {
                        // full duplex pages stay pending and get a longer timeout
                        mJingleHandler.sendEmptyMessageDelayed(
                                JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                OMICRON_FD_RINGING_EXPIRED_TIMER);

                    } else {
                        // Inform the server we are ready to receive the VoiceStream
                        respondToPendingPageRequest();
                        mPendingPageRequest = null;
                        // Schedule the timeout that tells us the request has expired
                        mJingleHandler.sendEmptyMessageDelayed(
                                JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                OMICRON_CALL_STATE_EXPIRED_TIMER);
                    }

                    //Inform upper layer about the incoming call request
                    if (!mBlockNotificationToUi) {
                        String originatorUFMI = StringUtils.parseName(pcPage.originator);
                        notifyIncomingPrivateCall(originatorUFMI, pcPage.fullDuplex);
                    }
                } else if (omicronState == OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE) {

                    // We are in the process of responding to a received crowd call request
                    synchronized (mOmicronStateUpdateLock) {
                        // binding succeeded, finish the negotiation
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_PAGE_RESPONSE_SENT_STATE, OmicronStates.EVENT_NONE);
                    }
                    // Inform the server we are ready to receive the VoiceStream
                    respondToPendingPageRequest();
                    //Inform about the incoming crowd call
                    if (!mBlockNotificationToUi) {
                        // The cast is taken before mPendingPageRequest is cleared below, since the
                        // notification needs its originator and crowd address.
                        CrowdCallPageIq crowdCallPageIq = (CrowdCallPageIq) mPendingPageRequest;
                        notifyIncomingCrowdCall(crowdCallPageIq.originator,
                                                crowdCallPageIq.getCrowdAddress());

                    }
                    mPendingPageRequest = null;
                    // Schedule the timeout that tells us the request has expired
                    mJingleHandler.sendEmptyMessageDelayed(
                            JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                            OMICRON_CALL_STATE_EXPIRED_TIMER);
                    if (mPendingParticipantStatusGroup != null) {
                        // deliver the participant status received while binding
                        notifyCrowdCallParticipantStatusRegistrants(mPendingParticipantStatusGroup);
                        mPendingParticipantStatusGroup = null;
                    }
                }
                // The block flag lasts for one binding result only.
                mBlockNotificationToUi = false;
            } else {
                OLog.d("XmppRil", "Got a binding rsp but no pending messages ");
            }
        }

        private void handleBindingFailure() {
            // Destroys the stream and marks the relay failed, so selectNextRelayServer prefers the
            // other relay next time. An outgoing start request ends, or a pending page is rejected
            // with 237. Both report the end with character 237, the same value as that reject
            // code. The mask is lifted and all pending requests cleared.
            OLog.e("XmppRil", "got BindingRsp failure");

            // Tear down the audio stream
            mJingleHandler.removeMessages(JingleHandler.DESTROY_AUDIOSTREAM);
            mJingleHandler.sendEmptyMessage(JingleHandler.DESTROY_AUDIOSTREAM);

            // Mark the current relay host as failed
            setFailedRelayHost();

            if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE
                            || OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_STATE) {
                //we are either sending a private call request or crowd call request, return
                //to idle
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                }
                notifyCallEnded('\u00ed');

                // Stop send packets over sand for dispatch call on alternative tech
                DispatchBaseCommands.sApp.getIpDispatch().stopSandPing(1);
            } else if (mPendingPageRequest != null &&
                    (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE ||
                    OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE)) {
                OLog.d("XmppRil", "Binding procedure failed, send IQ error to XMPP server");

                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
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
            mPendingParticipantStatusGroup = null;
            mPendingCallRequest = null;
        }

        // Resets the binding state once the binding, hence our reflexive address and port, is lost
        @Override
        public void notifyBindingInvalidated() {
            // Acts only when a binding exists or is in progress. The binding-expired alarm is
            // cancelled, since the binding is already gone, and out-of-call sand pings stop.
            if (mBindingState != BINDING_STATE_IDLE) {
                // Reflexive address (if any) has expired, stop binding
                OLog.d("XmppRil", "notifyBindingInvalidated");
                synchronized (mVoiceStreamLock) {
                    mBindingState = BINDING_STATE_IDLE;
                    mReflexiveAddress = null;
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
            // Native log lines go to the end-user log unchanged.
            EndUserLogger.logNative(connector, message);
        }

        @Override
        public void notifyListenerAudioQualityScore(int score) {
            // The raw score is converted by AudioQuality ordinal. Out-of-range values and the
            // UNKNOWN result are dropped. A score equal to GOOD's ordinal becomes GOOD and goes
            // through the smoothing in the outer method.
            OLog.v("XmppRil", "notifyListenerAudioQualityScore, " +
                    "Call Quality score received: " + score);

            AudioQuality currentQuality = AudioQuality.UNKNOWN;
            if (score < AudioQuality.values().length) {
                currentQuality = AudioQuality.values()[score];
            }

            if (currentQuality != AudioQuality.UNKNOWN) {
                XmppRil.this.notifyListenerAudioQualityScore(currentQuality);
            }
        }
    } // end class for AudioClient listener

    public void openP2pChannel(String address) {
        // Starts an outgoing Jingle call only when P2P suits the current network and XMPP is open.
        // There must be no originated call to the same address, no ready connection to it, and the
        // target must be P2P capable. The target is recorded before calling so the SENT_INITIATE
        // callback can match it.
        String jid = bareJidToJingleJid(address);
        boolean outgoingP2pCallExists = false;
        boolean p2pCallExists = false;

        synchronized (mP2pCallLock) {
            if (mOriginatedP2pTarget != null && mOriginatedP2pTarget.equals(address))
                outgoingP2pCallExists = true;
            if (mP2pConnections.containsKey(jid)) {
                p2pCallExists = mP2pConnections.get(jid);
            }
            if (isSelfP2PAllowed() && isConnected() && !outgoingP2pCallExists && !p2pCallExists) {
                CapabilityManager capMgr = CapabilityManager.getInstance(mContext);
                if (capMgr.isTargetP2pCapable(address)) {
                    mOriginatedP2pTarget = address;
                    mElrefenClient.call(bareJidToJingleJid(address));
                }
            }
        }
    }

    public void closeOutgoingP2pChannel() {
        // The default form keeps an originated call that still serves the active private peer.
        closeOutgoingP2pChannel(false);
    }

    public void closeOutgoingP2pChannel(boolean endAnyway) {
        // Ends the originated call unless it targets the active private peer and P2P is still
        // allowed; endAnyway forces the end. For example, with an originated call to A and an
        // active call with A, it is kept; if the active call moves to B, it is ended and its
        // entries removed.
        boolean canEndP2p = false;

        synchronized (mP2pCallLock) {
            if (mOriginatedP2pSid != null && isConnected()) {

                boolean sameAddress = (mOriginatedP2pTarget != null &&
                        mActivePrivateCallAddress != null) &&
                        !TextUtils.isEmpty(mActivePrivateCallAddress) && mActivePrivateCallAddress
                        .equals(mOriginatedP2pTarget);
                canEndP2p = endAnyway || !sameAddress || !mIsP2pAllowed;

                if (canEndP2p) {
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

        // True on mobile data with mobile P2P capability, or on connected Wi-Fi with Wi-Fi
        // capability. For example, with Wi-Fi connected but only mobile capability, it returns
        // false. No active network counts as mobile.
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
         * Message ids handled by handleMessage. CONNECT, keepalive and the call guard are also
         * removed or re-queued by id elsewhere, so each id needs a distinct value.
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

        @SuppressWarnings("synthetic-access")
        public JingleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Brackets every message and posted Runnable with the watchdog timestamp, so an item
            // that keeps running shows a growing age and an idle handler shows 0.
            mWatchDogTimestamp = SystemClock.elapsedRealtime();
            super.dispatchMessage(msg);
            mWatchDogTimestamp = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT: // initialize XMPP client and packet providers

                    // The client, managers and packet providers are created here once, on the
                    // handler's looper; other messages use mElrefenClient and mPacketManager, so
                    // this message has to run first.
                    mElrefenClient = new VoiceClient();
                    mElrefenClient.setConnectionManager(mConnectionManager);
                    mPacketManager = PacketManager.getInstance();
                    mElrefenClient.setCallManager(mCallManager);

                    mBuddyManager = new BuddyManager(mElrefenClient);
                    mElrefenClient.setBuddyManager(mBuddyManager);

                    mElrefenClient.init(mContext);

                    // Each provider maps an element name and namespace to a parser, and
                    // OmicronPacketListener routes on the classes these produce. pc-page and
                    // pc-page-omg share one provider and are told apart later by page.name.
                    ProviderManager.getInstance().addIQProvider("pc-page", "omic1",
                            new OneToOnePageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("pc-page-omg", "omic1",
                            new OneToOnePageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("ca-page", "omic1",
                            new CallAlertPageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("ca-page-omg", "omic1",
                            new CallAlertPageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("cc-page2", "omic1",
                            new CrowdCallPageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("pc", "omic1",
                            new StartOneToOneIqResult.Provider());
                    ProviderManager.getInstance().addIQProvider("ca", "omic1",
                            new StartCallAlertIqResult.Provider());
                    ProviderManager.getInstance().addIQProvider("cc", "omic1",
                            new StartCrowdCallIqResult.Provider());
                    ProviderManager.getInstance().addIQProvider("admin-config-update", "omic1",
                            new AdminConfigUpdateIq.Provider());
                    ProviderManager.getInstance().addIQProvider("content-cap", "ocontent1",
                            new CapabilityIqResult.Provider());
                    ProviderManager.getInstance().addIQProvider("content-page", "ocontent1",
                            new ContentPageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("content-status", "ocontent1",
                            new ContentStatusIq.Provider());

                    // ping in the omic1 namespace is parsed as an in-call heartbeat, which is
                    // answered only for the active sid.
                    ProviderManager.getInstance().addIQProvider("ping", "omic1",
                            new InCallHeartBeatIq.Provider());
                    ProviderManager.getInstance().addIQProvider("crowd-create", "omic1",
                            new CrowdCreatedIndicationIq.Provider());
                    ProviderManager.getInstance().addIQProvider("crowd-update", "omic1",
                            new CrowdUpdatedIndicationIq.Provider());
                    ProviderManager.getInstance().addIQProvider("crowd-delete", "omic1",
                            new CrowdDeletedIndicationIq.Provider());

                    ProviderManager.getInstance().addIQProvider("modify-page", "omic1",
                            new ModifyPageIq.Provider());

                    // Add Omicron extension providers
                    ProviderManager.getInstance().addExtensionProvider("floor", "omic1",
                            new FloorStatus.Provider());
                    ProviderManager.getInstance().addExtensionProvider("cc-status-group2", "omic1",
                            new CrowdCallParticipantStatusGroup.Provider());
                    ProviderManager.getInstance().addExtensionProvider("end", "omic1",
                            new CallEnd.Provider());

                    ProviderManager.getInstance().addExtensionProvider("omicron-error", "omic1",
                            new OmicronError.Provider());
                    ProviderManager.getInstance().addExtensionProvider("my-info", "omic1",
                            new MyInfoXmpp.Provider());

                    ProviderManager.getInstance().addExtensionProvider("location", "omic1",
                            new SharedLocationMessage.Provider());

                    // Add Contact discovery Extension
                    ProviderManager.getInstance().addExtensionProvider("contact-provider",
                            "contactprovider", new ContactDiscoveryResultPacketExtension.Provider());

                    // A null filter sends every packet to this listener, which does its own
                    // routing.
                    mPacketManager.addPacketListener(new OmicronPacketListener(), null);

                    break;

                case CONNECT: // start login
                    // Builds the connection fresh from XmppAccount and preferences on every
                    // attempt; the resource is omicron-1 only when omicron is allowed. If
                    // connecting is no longer wanted, the attaching flag and the connect lock are
                    // released instead.
                    if (mShouldXmppConnect) {

                        if ((mXmppState == XmppState.OPEN) || (mXmppState == XmppState.OPENING)) {
                            OLog.d("XmppRil", "XMPP already open or opening, connecting anyway");
                        }

                        SharedPreferences sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(mContext);
                        String stunHostAddress = sharedPreferences.getString("preference_stun_server_address","");

                        Connection connection = new Connection();
                        connection.setUsername(XmppAccount.getUsername());

                        if (MainApp.getInstance().isOmicronAllowed()) {
                            connection.setResource("omicron-1");
                        } else {
                            connection.setResource("omega");
                        }

                        connection.setPassword(XmppAccount.getPassword());

                        if (!TextUtils.isEmpty(stunHostAddress)) {
                            connection.setStunHost(stunHostAddress);
                        } else {
                            OLog.e("XmppRil", "Stun Host address is not available");
                        }

                        // Relay addresses are refreshed here so that bindings after this login use
                        // the current preferences.
                        updateHostRelayAddresses();

                        connection.setXmppHost(XmppAccount.getServerAddr());
                        connection.setXmppPort(XmppAccount.getServerPort());

                        connection.setXmppUseSsl(XmppAccount.getEncryptionType());
                        handleLogin(connection);

                    } else {
                        OLog.w("XmppRil", "ignoring connect request");
                        mIsXmppAttachingOrRetrying = false;
                        releaseWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT);
                    }
                    break;

                case DISCONNECT: // start logout
                    // Removes the messages that would act on the old session, cancels the
                    // reconnect and keepalive alarms, logs out and reports out of service. Every
                    // lock except SOCKET_READ is released.
                    mJingleHandler.removeMessages(JingleHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT);
                    mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                    mJingleHandler.removeMessages(JingleHandler.VOICE_NOTES_POST_COMPLETE_EVENT);
                    mJingleHandler.removeMessages(JingleHandler.VOICE_NOTES_GET_COMPLETE_EVENT);
                    mJingleHandler.removeMessages(JingleHandler.OMICRON_CONTENT_IQ_EXPIRED_EVENT);
                    cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");
                    cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");

                    mElrefenClient.logout();
                    notifyServiceChanged(false, 0);
                    releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
                    releaseWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT);
                    releaseWakeLock(XMPP_WAKELOCK_DISCONNECT);
                    releaseWakeLock(XMPP_WAKELOCK_INCOMING_PAGE);

                    break;

                case DETERMINE_TO_GO_DORMANT: // determine whether to go dormant
                    OLog.d("XmppRil", "DETERMINE_TO_GO_DORMANT");

                    // The hook runs only if the counters are supported and neither changed since
                    // voteToGoDormant sampled them. Both counters UNSUPPORTED count as traffic,
                    // and the hook is skipped.
                    long currTxPkts = TrafficStats.getMobileTxPackets();
                    long currRxPkts = TrafficStats.getMobileRxPackets();

                    if (((currTxPkts == TrafficStats.UNSUPPORTED) && (currRxPkts == TrafficStats.UNSUPPORTED))
                            || (mTxPkts != currTxPkts) || (mRxPkts != currRxPkts)) {
                        OLog.d("XmppRil","QcRilGoDormant NOT sent due to concurrent data traffic");
                    } else
                    {
                        try {
                            mQcRilGoDormantMethod.invoke(mQcRilHookObject, "");
                            OLog.d("XmppRil", "QcRilGoDormant sent");
                        } catch (Exception e) {
                            OLog.e("XmppRil", e.toString());
                        }
                    }

                    break;

                case XMPP_EVENT_KEEPALIVE: // send keep alive

                    // msg.obj is Boolean true only for the external keepalive broadcast, which
                    // selects forced mode.
                    boolean considerLastNonKeepalive = (msg != null) && (msg.obj != null) && ((Boolean)msg.obj);
                    keepAlive(considerLastNonKeepalive);
                    break;

                case XMPP_EVENT_KEEPALIVE_TIMEOUT: // keep alive timeout
                    OLog.w("XmppRil", "xmpp keep alive timeout; restablish connection");

                    // No ping reply within 15 s: the listener is removed so a late reply is
                    // ignored. The connection is rebuilt through attachInternal(true), unless an
                    // attach or retry is already running.
                    mPacketManager.removePacketListener(mKeepAlivePacketListener);

                    if (mShouldXmppConnect && !mIsXmppAttachingOrRetrying) {
                        attachInternal(true);
                    }

                    releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
                    break;

                case CREATE_AUDIOSTREAM: // start audio stream binding
                    OLog.v("OMICRON_INT_KPI", "XMPP_START_BINDING");
                    // With a pending page, voice note playback stops and the stream binds to the
                    // page's relay. Otherwise selectNextRelayServer chooses one. Half-duplex pages
                    // start listening immediately, and mBindingState stays IN_PROGRESS until
                    // notifyBindingRequestComplete.
                    AudioQualityIndicationParams params = null;
                    if (null != msg && null != msg.obj && msg.obj instanceof AudioQualityIndicationParams) {
                       params = ((AudioQualityIndicationParams)msg.obj);
                    }

                    synchronized (mVoiceStreamLock) {
                        if (mPendingPageRequest != null)
                        {
                            VoiceNote.getVoiceNoteInstance().stop();
                            mActiveRelayHostAddress = mPendingPageRequest.omicronRelayServer;
                            OLog.d("XmppRil","createVoiceStream with RelayHostAddress:" + mActiveRelayHostAddress);
                            mAudioClient.createVoiceStream(mActiveRelayHostAddress,
                                    1);
                            enableCallQualityIndication(params);

                            if (!(mPendingPageRequest instanceof OneToOnePageIq &&
                                    ((OneToOnePageIq)mPendingPageRequest).fullDuplex))
                            {
                                mAudioClient.setVoiceStreamState(OslConstants.VS_STATE_LISTENING,
                                            mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                            }
                        }
                        else
                        {
                            selectNextRelayServer();
                            OLog.d("XmppRil","createVoiceStream with RelayHostAddress:" + mActiveRelayHostAddress);
                            mAudioClient.createVoiceStream(mActiveRelayHostAddress,
                                    1);
                            enableCallQualityIndication(params);
                            mAudioClient.setVocoder(FloorStatus.DEFAULT_VOCODER);
                        }

                        mBindingState = BINDING_STATE_IN_PROGRESS;
                    }

                    break;

                case DESTROY_AUDIOSTREAM: // destroy audio stream
                    OLog.d("XmppRil", "DESTROY_AUDIOSTREAM");

                    // The stream is destroyed and the binding fields reset under mVoiceStreamLock,
                    // so a concurrent binding result sees a consistent IDLE state.
                    synchronized (mVoiceStreamLock) {
                        destroyVoiceStream();
                        cancelCallQualityTimer();
                        mLastReceivedCallQuality = AudioQuality.UNKNOWN;

                        mBindingState = BINDING_STATE_IDLE;
                        mReflexiveAddress = null;
                        mActiveRelayHostAddress = "";
                        cancelAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");
                    }
                    break;

                case OMICRON_CALL_STATE_EXPIRED_EVENT: // Omicron timeout
                    handleOmicronTimeout();
                    break;

                case VOICE_NOTES_POST_COMPLETE_EVENT: // voice notes file upload end

                    // On an exception, the post data gives the file for a POST_FAILED status. In a
                    // response, code FF reports SENT and any other code with an empty vnId reports
                    // POST_FAILED; other responses report nothing.
                    if(msg.obj != null)
                    {
                        AsyncResult ar = (AsyncResult) msg.obj;
                        if(ar.exception != null)
                        {
                            OLog.e("XmppRil","VoiceNotes File Upload End: did not get a response from server");
                            VoiceNotesPost.VoiceNotesPostData vnPostData = (VoiceNotesPost.VoiceNotesPostData) ar.result;
                            VoiceNotesStatusData vnStatus = new VoiceNotesStatusData
                                           (VoiceNotesStatusData.VoiceNotesStatusType.STATUS_POST_FAILED, "VnId not available", vnPostData.vnUploadFileUri);
                            notifyVoiceNotesStatus(vnStatus);
                            break;
                        }
                        VoiceNotesPost.VoiceNotesPostResponse vnPostRsp = (VoiceNotesPost.VoiceNotesPostResponse) ar.result;
                        if(vnPostRsp.code != null)
                        {
                            if(vnPostRsp.code.equals("FF"))
                            {
                                VoiceNotesStatusData vnStatus  = new VoiceNotesStatusData
                                             (VoiceNotesStatusData.VoiceNotesStatusType.STATUS_SENT, vnPostRsp.vnId,vnPostRsp.vnUploadFileUri);
                                notifyVoiceNotesStatus(vnStatus);
                            }
                            else if(vnPostRsp.vnId.isEmpty())
                            {
                                VoiceNotesStatusData vnStatus = new VoiceNotesStatusData
                                              (VoiceNotesStatusData.VoiceNotesStatusType.STATUS_POST_FAILED, "VnId not available", vnPostRsp.vnUploadFileUri);
                               notifyVoiceNotesStatus(vnStatus);
                            }
                        }
                    }
                    break;
                case VOICE_NOTES_GET_COMPLETE_EVENT: // voice notes file download end
                    // Error 1 in the download input, or response code FF or 01, acknowledges the
                    // page. Only FF also announces the voice note as available.
                    if(msg.obj != null)
                    {
                        AsyncResult ar = (AsyncResult) msg.obj;
                        if(ar.exception != null){
                            VoiceNotesRetriever.VoiceNotesGetData vnGetInput = (VoiceNotesRetriever.VoiceNotesGetData) ar.result;
                            if(vnGetInput.error == 1){
                                sendVoiceNotesPageIqResult(vnGetInput.page.getPacketID(),
                                    vnGetInput.page.cid,vnGetInput.page.orig,vnGetInput.page.ctype);
                            }else{
                                OLog.e("XmppRil","VoiceNotes File Download End: Exception in VoiceNotesRetriever process.");
                            }
                            break;
                        }
                        VoiceNotesGetResponse vnGetResult = (VoiceNotesGetResponse) ar.result;
                        if(vnGetResult.code != null){
                            if(vnGetResult.code.equals("FF")){
                                notifyVoiceNotesAvailable(vnGetResult);
                                sendVoiceNotesPageIqResult(vnGetResult.page.getPacketID(),
                                           vnGetResult.page.cid,vnGetResult.page.orig,vnGetResult.page.ctype);
                            }else if(vnGetResult.code.equals("01")){

                                sendVoiceNotesPageIqResult(vnGetResult.page.getPacketID(),
                                           vnGetResult.page.cid,vnGetResult.page.orig,vnGetResult.page.ctype);
                            }
                        }
                    }
                    break;
                case OMICRON_CONTENT_IQ_EXPIRED_EVENT: // content IQ expired
                    OLog.d("XmppRil","OMICRON_CONTENT_IQ_EXPIRED_EVENT");
                    // The timeout carries the UFMI that was queried, so listeners learn which
                    // capability request timed out.
                    if(null != msg && null != msg.obj){
                        String ufmi = (String)msg.obj;
                        notifyCapabilityRequestStatus(new CapbilityRequestStatus
                                      (CapbilityRequestStatus.CapbilityRequestState.CAP_REQUEST_TIMEOUT, ufmi));
                    }
                    break;
            }
        }
    }

    /* Routes incoming IQ and message packets to the matching handlers */
    class OmicronPacketListener implements PacketListener {
        /**
         * Routes IQs by type and then by class, and messages by the element name of their omic1
         * extension. Private and crowd pages take the 6 s incoming-page lock before being handed
         * on; call alert pages take theirs inside handleCallAlertPage.
         */
        public void processPacket(Packet packet) {
            if (packet instanceof IQ) {
                IQ iq = (IQ) packet;
                if (iq.getType() == IQ.Type.RESULT) {
                    if (iq instanceof StartCallAlertIqResult) {
                        StartCallAlertIqResult resultIq = (StartCallAlertIqResult) iq;
                        // The result's code ends the alert; a code that is not a number makes
                        // parseInt throw here.
                        handleCallAlertEnded(Integer.parseInt(resultIq.code));
                    } else if (iq instanceof StartOneToOneIqResult) {
                        StartOneToOneIqResult resultIq = (StartOneToOneIqResult) iq;
                        handleStartOneToOneIqResult(resultIq);
                    } else if (iq instanceof StartCrowdCallIqResult) {
                        StartCrowdCallIqResult resultIq = (StartCrowdCallIqResult) iq;
                        handleStartCrowdCallIqResult(resultIq);
                    } else if (iq instanceof CapabilityIqResult) {
                        CapabilityIqResult resultIq = (CapabilityIqResult) iq;
                        handleCapIqResult(resultIq);
                    }
                } else if (iq.getType() == IQ.Type.SET) {
                    if (packet instanceof OneToOnePageIq) {
                        acquireWakeLock(XMPP_WAKELOCK_INCOMING_PAGE, XMPP_WAKELOCK_INCOMING_PAGE_PRIVATE_CALL_TIMEOUT);
                        OneToOnePageIq page = (OneToOnePageIq) packet;
                        handleOneToOnePageRequest(page);
                    } else if (packet instanceof CallAlertPageIq) {
                        CallAlertPageIq page = (CallAlertPageIq) packet;
                        handleCallAlertPage(page);
                    } else if (packet instanceof CrowdCallPageIq) {
                        acquireWakeLock(XMPP_WAKELOCK_INCOMING_PAGE, XMPP_WAKELOCK_INCOMING_PAGE_CROWD_CALL_TIMEOUT);
                        handleCrowdCallPageRequest((CrowdCallPageIq) packet);
                    } else if (packet instanceof ModifyPageIq) {
                        handleModifyPageIq((ModifyPageIq) packet);
                    } else if (packet instanceof AdminConfigUpdateIq) {
                        AdminConfigUpdateIq adminConfigUpdate = (AdminConfigUpdateIq) packet;
                        handleAdminConfigUpdate(adminConfigUpdate);
                    } else if (packet instanceof ContentPageIq) {
                        ContentPageIq page = (ContentPageIq) packet;
                        handleContentPage(page);
                    } else if (packet instanceof ContentStatusIq) {
                        ContentStatusIq page = (ContentStatusIq) packet;
                        handleContentStatusIq(page);
                    } else if (packet instanceof CrowdCreatedIndicationIq) {
                        handleCrowdCreatedIndication((CrowdCreatedIndicationIq) packet);
                    } else if (packet instanceof CrowdUpdatedIndicationIq) {
                        handleCrowdUpdatedIndication((CrowdUpdatedIndicationIq) packet);
                    } else if (packet instanceof CrowdDeletedIndicationIq) {
                        handleCrowdDeletedIndication((CrowdDeletedIndicationIq) packet);
                    }
                } else if (iq.getType() == IQ.Type.GET) {
                    if (packet instanceof InCallHeartBeatIq) {
                        handleInCallHeartBeat((InCallHeartBeatIq) packet);
                    }
                } else if (iq.getType() == IQ.Type.ERROR) {
                    // Errors from the call component end the alert or the call.
                    // Undefined-condition errors may carry an omicron-error extension with code,
                    // reason and sid; without one the code is 111. Other errors here pass a null
                    // sid, so an active call with a known sid is not torn down.
                    XMPPError error = iq.getError();
                    String errorCondition = error.getCondition();

                    if (iq.getFrom().equals(Omicron.XMPP_COMPONENT)) {
                        // Error received from omicron.

                        // Determine if there an omicron extension indicating an
                        // application level error
                        if (errorCondition.equals(XMPP_ERROR_UNDEFINED_CONDITION)) {
                            OmicronError ext = (OmicronError) error.getExtension("omicron-error", "omic1");
                            if (ext != null) {
                                String omicronErrorCode = ext.getCode();
                                String omicronErrorReason = ext.getReason();
                                String sid = ext.getSid();
                                handleOmicronApplicationErrorMessage(Integer.parseInt(omicronErrorCode),
                                        omicronErrorReason, sid);
                            } else { // No omicron extension indicating an app
                                     // level error

                                if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                                    handleCallAlertEnded(111);
                                } else {
                                    handleOmicronDispatchCallEnded(111, null);
                                }

                            }

                        } else {
                            int errorConditionCode = 111;

                            if (errorCondition.equals(XMPP_ERROR_FEATURE_NOT_IMPLEMENTED)
                                    || errorCondition.equals(XMPP_ERROR_INTERNAL_SERVER_ERROR)
                                    || errorCondition.equals(XMPP_ERROR_SERVICE_UNAVAILABLE)) {
                                errorConditionCode = 133;
                            } else if (errorCondition.equals(XMPP_ERROR_ITEM_NOT_FOUND)) {
                                errorConditionCode = 230;
                            }

                            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                                handleCallAlertEnded(errorConditionCode);
                            } else {
                                handleOmicronDispatchCallEnded(errorConditionCode, null);
                            }
                        }
                    } else if (iq.getFrom().equals(Omicron.CONTENT_SERVER_COMPONENT)) {
                        // Errors from the content service are not handled
                    }
                }
            } else if (packet instanceof com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) {
                com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message m = (com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) packet;

                // Only the extension in the omic1 namespace is examined, and its element name
                // picks the handler.
                PacketExtension ext = m.getExtension("omic1");
                if (ext != null) {
                    String name = ext.getElementName();
                    if ("floor".equals(name)) {
                        FloorStatus floorStatus = (FloorStatus) ext;
                        handleOmicronFloorStatusMessage(floorStatus);
                    } else if ("end".equals(name)) {
                        CallEnd callEnd = (CallEnd) ext;
                        handleOmicronDispatchCallEnded(Integer.parseInt(callEnd.getCode()), callEnd.getSid());
                    } else if ("my-info".equals(name)) {
                        MyInfoXmpp myinfo = (MyInfoXmpp) ext;
                        handleMyInfoReceived(myinfo);
                    } else if ("cc-status-group2".equals(name)) {
                        handleOmicronParticipantStatusMessage((CrowdCallParticipantStatusGroup) ext);
                    } else if ("location".equals(name)) {
                        notifySharedLocationReceived(new SharedLocation(
                                StringUtils.parseName(packet.getFrom()),
                                ((SharedLocationMessage) ext).getLatitude(),
                                ((SharedLocationMessage) ext).getLongitude()));
                    } else if ("contact-provider".equals(name)){
                        ContactDiscoveryResultPacketExtension result = (ContactDiscoveryResultPacketExtension) ext;
                        handleContactDiscoveryPacketExtension(result);

                    }
                } else {
                    // Messages without extensions are only logged, as legacy early-wakeup packets;
                    // messages with other extensions are dumped for diagnosis.
                    if (m.getExtensions().size() == 0) {
                        OLog.d("XmppRil", "legacy EW packets");
                    } else {
                        OLog.d("XmppRil", "unknown message: " + packet.toXML());
                    }
                }

            }
        }
    }
}
