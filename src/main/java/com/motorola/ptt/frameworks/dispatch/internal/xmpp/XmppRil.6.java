package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import com.motorola.ptt.MyInfoManager;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SharedLocation;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentCapReqIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MyInfoXmpp;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PingIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.SharedLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.AndFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTokenFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTypeFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.myInfo.MyInfo;
import com.motorola.ptt.myInfo.MyInfoDAO;
import com.elrefen.voice.core.VoiceClient;
import com.elrefen.voice.core.XmppState;
import com.elrefen.voice.core.manager.BuddyManager;
import java.util.HashMap;
import java.util.Map;

public class XmppRil extends DispatchBaseCommands {
    private XmppState mXmppState = XmppState.NONE;
    private boolean mBlockNotificationToUi = false;
    private PowerManager.WakeLock mXmppWakeLock[] = new PowerManager.WakeLock[5];
    private int mNumAuthenticationFailures = 0;

    private OmicronPageIq mPendingPageRequest;
    private IQ mPendingCallRequest;
    private String mPendingModifyPageIqId;

    private String mActiveSignalingSid = null;
    private String mActiveRelayHostAddress;
    private String mReflexiveAddress;
    private int mBindingState;

    private String mActivePrivateCallAddress = null;

    private boolean mOriginatedCallInP2pChannel = false;

    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();

    private PacketListener mKeepAlivePacketListener;
    private BuddyManager mBuddyManager;
    private Handler mJingleHandler;
    private NdmClient mAudioClient;
    private VoiceClient mElrefenClient;
    private PacketManager mPacketManager;
    private Object mOmicronStateUpdateLock;
    private Object mP2pCallLock;
    private boolean mIsP2pAllowed;

    @Override
    public void startBindingRequest() {
    }

    public BuddyManager getBuddyManager() {
        return this.mBuddyManager;
    }

    /**
     * Removes the resource part after '/', so "a@b/r" becomes "a@b". A null JID becomes "". A '/'
     * at index 0 is left in place.
     */
    private String cleanJid(String jid) {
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
        return isConnected();
    }

    public boolean isConnected() {
        return this.connectionIsOpen();
    }

    public void notifyServiceChanged(boolean inService, int pttState) {
        IpDispatchNetworkStateInfo regInfo = new IpDispatchNetworkStateInfo(inService,
                0, false, false, false, pttState);

        notifyServiceStateChanged(regInfo);
    }

    private void notifyIncomingCallAlert(String ufmi) {
        super.notifyRing(2);
        notifyDispatchCallStatus(ufmi);

    }

    @Override
    public void resetNumAuthenticationFailures() {
        mNumAuthenticationFailures = 0;
    }

    @Override
    public void respondToFullDuplex(boolean accept) {
        if (accept) {
            respondToFullDuplex(accept, -1, null);
        } else {
            // A rejection is sent with code 235 and reason "call-target-rejected". Acceptance uses
            // -1 and a null reason.
            respondToFullDuplex(accept, 235,
                    "call-target-rejected");
        }
    }

    private void respondToFullDuplex(final boolean accept, final int code, final String reason) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                // Event 18 must be allowed in the current state, or the whole response is dropped
                // with only a log entry.
                if (OmicronStates.canHandleEventInCurrentState(18)) {
                    mJingleHandler.removeMessages(8);
                    // An incoming one-to-one page gets its answer as a page response. Any other
                    // case is answered as a modify-page result to the stored modify IQ id.
                    if (mPendingPageRequest != null
                            && mPendingPageRequest instanceof OneToOnePageIq) {
                        if (accept) {
                            respondToPendingPageRequest();
                        } else {
                            respondToPendingPageRequest(false, code, reason);
                        }
                        mPendingPageRequest = null;
                    } else {
                        int token = mPacketManager.nextPacketToken();
                        ModifyPageIqResult result = null;

                        if (accept) {
                            result = new ModifyPageIqResult(mActiveSignalingSid, accept);
                        } else {
                            result = new ModifyPageIqResult(mActiveSignalingSid, false, code,
                                    reason);
                        }

                        mElrefenClient.sendIq(token, "result",
                                "call.ptt-service.example", result.getChildElementXML(),
                                mPendingModifyPageIqId);
                    }

                    // Accepting moves to state 14 and arms the 10000 ms timeout (message 8).
                    // Rejecting ends the call with code 236.
                    if (accept) {
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(14, 12);
                        }
                        mJingleHandler
                                .sendEmptyMessageDelayed(
                                        8,
                                        10000L);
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
        return (mXmppState == XmppState.OPEN);
    }

    private void scheduleKeepalive(long timeUntilNextKeepAliveMs) {
        setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM", timeUntilNextKeepAliveMs);
    }

    private void keepAlive(boolean forced) {
        boolean sentKeepAlive = false;

        // The alarm and any queued message 4 are cleared first so that no two keepalive cycles
        // overlap. Every path below either sends a ping or reschedules.
        cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");
        mJingleHandler.removeMessages(4);

        if (connectionIsOpen()) {
            long now = System.currentTimeMillis();
            long lastNonKeepalivePacketActivityTime = mElrefenClient
                    .getNonKeepalivePacketActivityTime();
            long lastKeepalivePacketSentTime = mElrefenClient
                    .getLastKeepalivePacketSentTime();

            long lastActivityTime = Math.max(lastNonKeepalivePacketActivityTime,
                    lastKeepalivePacketSentTime);

            long lastSyncActivity = forced ? lastNonKeepalivePacketActivityTime : lastActivityTime;

            // A forced call measures inactivity from the last non-keepalive packet only. That way
            // a recent keepalive does not suppress the ping.
            long inactivityTimeMs = (now - lastSyncActivity);
            long inactivityTimeSec = (now - lastActivityTime) / 1000;
            // This is the absolute time when the keepalive interval runs out, counted from the
            // last activity. Example: with an interval of 60000 ms and 20000 ms since last
            // activity, the reminder is scheduled 40000 ms from now.
            long keepAliveReminderMs = now
                    + (XmppAccount.getXmppKeepAliveInterval() - (now - lastActivityTime));

            // A ping is sent only if more than 3 s have passed since any activity and the
            // inactivity is within 3000 ms of the interval. Otherwise the alarm is rearmed for the
            // remaining time.
            if ((inactivityTimeSec > 3)
                    && (inactivityTimeMs >= (XmppAccount.getXmppKeepAliveInterval() - 3000))) {
                sendKeepAlivePing();
                sentKeepAlive = true;
            } else {
                scheduleKeepalive(keepAliveReminderMs - now);
            }
        }

        // Wake lock 0 is kept while a ping is outstanding, since its response or the 15 s timeout
        // (message 5) completes the cycle. Otherwise it is released here.
        if (!sentKeepAlive) {
            releaseWakeLock(0);
        }
    }

    private void sendKeepAlivePing() {
        int packetToken;
        PingIq pingIq;

        packetToken = mPacketManager.nextPacketToken();
        pingIq = new PingIq();
        pingIq.setType(IQ.Type.GET);
        pingIq.setTo(XmppAccount.getServiceName());
        pingIq.setPacketToken(packetToken);

        PacketFilter filter = new AndFilter(new PacketTokenFilter(pingIq.getPacketToken()),
                new PacketTypeFilter(IQ.class));

        // The listener matches only the IQ that carries this ping's token, so responses to other
        // requests don't complete the keepalive.
        mPacketManager.addPacketListener(mKeepAlivePacketListener, filter);

        mElrefenClient.sendPingIq(packetToken, pingIq.getType().toString(), pingIq.getTo(),
                pingIq.getChildElementXML());

        mJingleHandler.sendEmptyMessageDelayed(5, 15000L);

        StatisticsLogger.getInstance().checkToPushLogToServer();
    }

    @Override
    public void sendMyinfoXmpp(String ufmi) {
        // MyInfo is sent only when auto-send is enabled and the connection is open. Otherwise
        // nothing is sent and nothing is reported.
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
        MyInfo myInfo = new MyInfo();

        // Optional fields are copied only when non-empty, so blank values keep the defaults of the
        // new MyInfo. Ufmi1 is always copied.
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

        String jids = ufmi + "@" + XmppAccount.getDomain();

        if (connectionIsOpen()) {
            mElrefenClient.sendRawMessage(jids, new SharedLocationMessage(location).toXML());
        }

    }

    @Override
    public void sendCapabilityReq(final String ufmi) {
        if (connectionIsOpen()) {
            OLog.v("XmppRil", "sending content-cap for " + ufmi);
            String targetJid = ufmi + "@" + XmppAccount.getDomain();
            int token = mPacketManager.nextPacketToken();
            ContentCapReqIq cRequest = new ContentCapReqIq();
            cRequest.setType(IQ.Type.GET);
            cRequest.setTo("media.ptt-service.example");
            cRequest.setForUser(targetJid);
            cRequest.setPacketToken(token);
            mElrefenClient.sendIq(token, cRequest.getType().toString(), cRequest.getTo(),
                    cRequest.getChildElementXML());
            // Only one capability timeout (message 11) runs at a time, so a newer request replaces
            // the timer of an older one.
            mJingleHandler.removeMessages(11);
            mJingleHandler.sendMessageDelayed(mJingleHandler.obtainMessage(
                    11, ufmi), 10000L);
        } else {
            // Without an open connection, the caller is told right away instead of waiting for a
            // timeout.
            notifyCapabilityRequestStatus(new CapbilityRequestStatus(
                    CapbilityRequestStatus.CapbilityRequestState.NO_XMPP_CONNECTION, ufmi));
        }
    }

    private void sendVoiceNotesStatusIqResult(String packetid, String status, String cid,
            String ctype, String orig) {
        if (connectionIsOpen()) {
            ContentStatusIqResult vnStatusIqResult = new ContentStatusIqResult();
            vnStatusIqResult.setType(IQ.Type.RESULT);
            vnStatusIqResult.setPacketID(packetid);
            vnStatusIqResult.setTo("media.ptt-service.example");
            vnStatusIqResult.setStatus(status);
            vnStatusIqResult.setCtype(ctype);
            vnStatusIqResult.setStatus(status);
            vnStatusIqResult.setCid(cid);
            vnStatusIqResult.setForUser(orig);
            // The token -1 is used because this is a reply under the sender's packet id, so no
            // response is tracked.
            mElrefenClient.sendIq(-1, vnStatusIqResult.getType().toString(), vnStatusIqResult.getTo(),
                    vnStatusIqResult.getChildElementXML(), vnStatusIqResult.getPacketID());
        }
    }

    private void sendVoiceNotesPageIqResult(String packetid, String cid, String orig, String ctype) {
        if (connectionIsOpen()) {
            ContentPageIqResult vnPageIqResult = new ContentPageIqResult();
            vnPageIqResult.setType(IQ.Type.RESULT);
            vnPageIqResult.setPacketID(packetid);
            vnPageIqResult.setTo("media.ptt-service.example");
            vnPageIqResult.setCid(cid);
            vnPageIqResult.setCtype(ctype);
            vnPageIqResult.setOrig(orig);
            mElrefenClient.sendIq(-1, vnPageIqResult.getType().toString(),
                    vnPageIqResult.getTo(), vnPageIqResult.getChildElementXML(),
                    vnPageIqResult.getPacketID());
        }
    }

    /**
     * Only types 0 to 4 are accepted, which matches the size of the array. The lock times out by
     * itself after guardTimeInMillis.
     */
    public synchronized void acquireWakeLock(int wakelockType, long guardTimeInMillis) {
        switch (wakelockType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                mXmppWakeLock[wakelockType].acquire(guardTimeInMillis);
                break;
            default:
                throw new IllegalArgumentException("invalid wakelockType: "
                        + wakelockType);
        }

    }

    /**
     * Has no range check, so a type outside 0 to 4 throws ArrayIndexOutOfBoundsException. The lock
     * is released only if it is held, so calling this again is harmless.
     */
    public synchronized void releaseWakeLock(int wakelockType) {
        if (mXmppWakeLock[wakelockType].isHeld()) {
            mXmppWakeLock[wakelockType].release();
        }
    }

    public void fetchAddresses(boolean fetch) {
        mElrefenClient.fetch(fetch);
    }

    @Override
    public void dialPrivate(final String targetUfmi, final Message result, final boolean fullDuplex) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException e = null;
                if (!connectionIsOpen()) {
                    OLog.w("XmppRil", "cannot send, xmpp is not connected ("
                            + mXmppState + ")");
                    e = CommandException.fromRilErrno(100, 34054);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }
                // This check runs even after the connection check has set an error, and it can
                // overwrite it. When both fail, the caller gets 34050 rather than 34054.
                if (!OmicronStates.canHandleEventInCurrentState(1)) {
                    OLog.d("XmppRil", "dialPrivate request cannot be processed in the current state: " + OmicronStates.getOmicronCurrentState());
                    e = CommandException.fromRilErrno(100, 34050);
                }

                // These three steps run whether or not an error was found above. The P2P channel
                // is opened and the call address recorded even for a dial that fails.
                openP2pChannel(targetUfmi);
                mActivePrivateCallAddress = targetUfmi;
                mAudioClient.setCallJid(bareJidToJingleJid(targetUfmi));
                if (result != null) {
                    AsyncResult.forMessage(result, null, e);
                    result.sendToTarget();
                }
                if (e == null) {
                    OLog.d("XmppRil", "dialPrivate is called with targetJid: " + targetUfmi
                            + " XmppAccount.getServerAddr()" + XmppAccount.getServerAddr()
                            + " bindingState = " + mBindingState + " fullDuplex = " + fullDuplex);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(2, 1);
                    }

                    notifyDispatchCallSent(targetUfmi, 1, 1);

                    final String finalTargetJidAddr = targetUfmi + "@" + XmppAccount.getDomain();

                    StartOneToOneIq pcIq = new StartOneToOneIq();
                    pcIq.setType(IQ.Type.SET);
                    pcIq.setTo("call.ptt-service.example");
                    int token = mPacketManager.nextPacketToken();
                    pcIq.setPacketToken(token);
                    pcIq.setP2pCapable(isSelfP2PAllowed());
                    // This must be set before getFloorChannel() is called, because that method
                    // only chooses channel 128 when mIsP2pAllowed is true.
                    mIsP2pAllowed = isSelfP2PAllowed();
                    int callchannel = getFloorChannel();
                    pcIq.setCallChannel(callchannel);
                    // Channel 128 means the P2P channel was selected. The flag records which
                    // channel the outgoing call started on.
                    mOriginatedCallInP2pChannel = callchannel == 128;
                    pcIq.setTarget(finalTargetJidAddr);
                    pcIq.setFullDuplex(fullDuplex);

                    // Binding state 2 is the only branch that sends the call request right away.
                    // In states 0 and 1 the request is parked in mPendingCallRequest instead, and
                    // it goes out once binding finishes.
                    if (mBindingState == 2) {
                        DispatchBaseCommands.sApp.getIpDispatch().stopSandPing(1);

                        // Include the reflexive address and the relay server in the call request
                        pcIq.setReflexiveAddress(mReflexiveAddress);
                        pcIq.setRelayServer(mActiveRelayHostAddress);
                        mElrefenClient.sendIq(pcIq.getPacketToken(), pcIq.getType().toString(), "call.ptt-service.example",
                                pcIq.getChildElementXML());
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(3, 12);
                        }
                        mJingleHandler.removeMessages(8);
                        // A full-duplex call waits 22000 ms for the modify response and a
                        // half-duplex call waits 10000 ms. Message 8 carries the timeout, so any
                        // earlier one is removed first to keep just one pending.
                        long modifyMessageResTimeout = fullDuplex ?
                                22000L : 10000L;
                        mJingleHandler.sendEmptyMessageDelayed(8,
                                modifyMessageResTimeout);
                    } else if (mPendingPageRequest != null) {
                        synchronized (mOmicronStateUpdateLock) {
                            // The two sides are compared by the name part of the JID only. A page
                            // from the same user on another resource still counts as the same
                            // peer.
                            if (StringUtils.parseName(mPendingPageRequest.originator).equals(
                                    StringUtils.parseName(finalTargetJidAddr))) {

                                mBlockNotificationToUi = true;

                                /*
                                 * A page was received and a call to the same
                                 * peer was originated, so continue with the
                                 * modify-page handling.
                                 */
                                OmicronStates.setOmicronStateAndEvent(4, 12);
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

                    } else if (mBindingState == 0) {
                        // Message 6 is replaced, not queued, so only the latest dial's audio
                        // quality parameters are kept.
                        mPendingCallRequest = pcIq;
                        mJingleHandler.removeMessages(6);
                        AudioQualityIndicationParams aParams;
                        AudioQualityIndicationParams.CallType callType = (fullDuplex)
                                ? AudioQualityIndicationParams.CallType.FullDuplex
                                : AudioQualityIndicationParams.CallType.Private;
                        aParams = new AudioQualityIndicationParams(callType, targetUfmi );
                        mJingleHandler.sendMessage(mJingleHandler.obtainMessage(6, aParams));
                    } else if (mBindingState == 1) {
                        mPendingCallRequest = pcIq;
                    }
                }
            }
        });
    }

    /**
     * Adds the domain and the "/omicron-1" resource only when they are missing, so calling this
     * again on its own result returns it unchanged.
     */
    private String bareJidToJingleJid(String targetUfmi) {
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
        int channel = 1;
        // Channel 128 is chosen only when an active call address exists, P2P is allowed, and the
        // peer's P2P connection is recorded as true. In every other case the channel stays 1.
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

}
