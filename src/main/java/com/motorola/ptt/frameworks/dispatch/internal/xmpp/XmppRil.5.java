package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.VoiceNotesStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContactDiscoveryResultPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MulticastMessageExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Omicron;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.elrefen.voice.core.VoiceClient;
import java.util.ArrayList;
import java.util.Random;

public class XmppRil extends DispatchBaseCommands {
    private static SharedPreferences.OnSharedPreferenceChangeListener spListener = null;

    private class RelayHostData {
        String relayServerAddress = ""; // Address of relay host server
        boolean relayServerFailed = false; // If set, data channel blocked on this particular relay server
    }
    private VoiceClient mElrefenClient;
    private int mNumAuthenticationFailures = 0;
    private volatile boolean mIsXmppAttachingOrRetrying = false;
    private volatile boolean mShouldXmppConnect;
    private String mActiveRelayHostAddress;
    ArrayList<RelayHostData> mRelayHosts;
    private Random mRandomGenerator = new Random();

    private int mAudioTransportType = 1;
    private String mActiveSignalingSid = null;
    private String mActivePrivateCallAddress = null;
    private Object mOmicronStateUpdateLock;

    private IQ mPendingCallRequest;
    private OmicronPageIq mPendingPageRequest;
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;
    private String mPendingModifyPageIqId;

    private NdmClient mAudioClient;

    private Handler mJingleHandler;

    private int mCallAlertState;

    private void notifyCrowdCallParticipantStatusRegistrants(CrowdCallParticipantStatusGroup crowdCallParticipantStatusGroup) {
        // Two entries are always sent: the participant statuses as type 14, then type 9 carrying
        // "1".
        ArrayList<CallStatusData> status = new ArrayList<CallStatusData>(2);
        CallStatusData callStatusData = new CallStatusData();
        callStatusData.data = crowdCallParticipantStatusGroup.getStatuses();
        callStatusData.type = 14;
        status.add(callStatusData);
        callStatusData = new CallStatusData();
        callStatusData.data = Integer.valueOf(1).toString();
        callStatusData.type = 9;
        status.add(callStatusData);

        if (mCallStatusRegistrant != null) {
            mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, status, null));
        }
    }

    private void handleAdminConfigUpdate(final AdminConfigUpdateIq adminConfigUpdate) {
        OLog.d("XmppRil", "received a admin-config-update with command:" + adminConfigUpdate.command);

        boolean valid = false;
        String reason = "";

        // Only conf-update-check is acted on. Any other command is answered as invalid with the
        // reason command-not-implemented.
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

        OLog.customerKpi("CALL_ALERT_PAGE," +
                  StringUtils.parseName(page.originator) + "," +
                        sApp.ipDispatch.getIpDispatchNetworkDescription(), Dispatch.Technology.OMICRON);

        boolean valid = true;
        String reason = "";

        // When Omicron is not allowed, the page is still answered, as a rejection. Only accepted
        // pages take the 3 s wake lock.
        if (!MainApp.getInstance().isOmicronAllowed()) {
            OLog.w("XmppRil", "Rejecting call alert page, not allowed");
            valid = false;
            reason = "target-not-omicron-allowed";
        } else {
            acquireWakeLock(4, 3000L);
        }

        CallAlertPageIqResult callAlertPageResponse = new CallAlertPageIqResult(page, valid, reason);
        // The response goes out before the local alert is decided, so an accepted page may still
        // end up as a missed call alert below.
        mElrefenClient.sendIq(-1,
                callAlertPageResponse.getType().toString(),
                callAlertPageResponse.getTo(),
                callAlertPageResponse.getChildElementXML(),
                callAlertPageResponse.getPacketID());

        if(valid)
        {
            String originator = StringUtils.parseName(page.originator);

            // The alert is presented only if service mask 1 is clear, the Omicron state is 1,
            // dispatch is idle and no voice note is being recorded. Anything else turns the alert
            // into a missed call alert with reason 5.
            if (!mServiceMaskTracker.isMasked(1) &&
                    OmicronStates.getOmicronCurrentState() == 1 &&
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
        // Cancels pending message 11 now that a capability result has arrived.
        mJingleHandler.removeMessages(11);
        // An empty cap is treated as 0 so parseInt does not throw; a non-numeric value still
        // throws NumberFormatException.
        if (resultIq.cap.isEmpty()) {
            resultIq.cap = "0";
        }
        addCapabilities(resultIq.getFor(), Integer.parseInt(resultIq.cap));
        String targetUfmi = StringUtils.parseName(resultIq.getFor());
        notifyCapabilityRequestStatus(new CapbilityRequestStatus(
                CapbilityRequestStatus.CapbilityRequestState.CAPABILITY_UPDATED, targetUfmi));
    }

    private void handleContactDiscoveryPacketExtension(final ContactDiscoveryResultPacketExtension result) {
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
        if (statusIq.ctype.equals("vn") || statusIq.ctype.equals("vhd")) {
            if (statusIq.status.equals("dlvr")) {
                VoiceNotesStatusData vnStatus = new VoiceNotesStatusData(VoiceNotesStatusData.VoiceNotesStatusType.STATUS_DELIVERED, statusIq.cid);
                notifyVoiceNotesStatus(vnStatus);
            } else if (statusIq.status.equals("fail")) {
                VoiceNotesStatusData vnStatus = new VoiceNotesStatusData(VoiceNotesStatusData.VoiceNotesStatusType.STATUS_FAILED, statusIq.cid);
                notifyVoiceNotesStatus(vnStatus);
            } else {
                OLog.e("XmppRil", "Unexpected Content status !");
            }
        } else {
           OLog.e("XmppRil", "Not Supported Content Type: " + statusIq.ctype);
        }
        // The result is sent for every status IQ, including unsupported content types and
        // unexpected statuses.
        sendVoiceNotesStatusIqResult(statusIq.getPacketID(), statusIq.status,
                statusIq.cid, statusIq.ctype, statusIq.forUser);
    }

    private void handleContentPage(final ContentPageIq page) {
        if (page.ctype.equals("vhd") || page.ctype.equals("vn")) {
            getVoiceNotesFromServer(page, page.ctype);
        } else {
           OLog.e("XmppRil", "Not Supported Content Type: " + page.ctype);
        }
    }

    private void handleModifyPageIq(final ModifyPageIq modifyPage) {
        mJingleHandler.post(new Runnable() {
            @Override public void run() {
                // A modify page without fullDuplex set gets no response at all.
                if (modifyPage.fullDuplex) {
                    OLog.customerKpi("UPGRADE_FULL_DUPLEX_PAGE", Dispatch.Technology.OMICRON);

                    // In state 1 there is no call to upgrade, so the session is aborted to clear
                    // the plugin state.
                    if (OmicronStates.getOmicronCurrentState() == 1) {
                        OLog.d("XmppRil", "Got ModifyPageIq in IDLE state, send Abort to clear up the stale state in the plugin");
                        abortCall(modifyPage.sid, true);
                    } else if (OmicronStates.canHandleEventInCurrentState(17)) {
                        mAudioClient.setVoiceStreamState(0, mAudioTransportType,
                                0);

                        // The IQ id is stored before either response path runs.
                        mPendingModifyPageIqId = modifyPage.getPacketID();

                        if (!TextUtils.isEmpty(mActivePrivateCallAddress)) {
                            enableCallQualityIndication(new AudioQualityIndicationParams(
                                    AudioQualityIndicationParams.CallType.FullDuplex,
                                    mActivePrivateCallAddress));
                        }

                        // In state 14 the upgrade is answered at once. Any other accepting state
                        // moves to 15 and waits for the user, guarded by message 8.
                        if (OmicronStates.getOmicronCurrentState() == 14) {
                            respondToFullDuplex(true);
                        } else {
                            notifyDispatchCallStateChanged(1101, 1);

                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(15, 12);
                            }
                            // Guard timer for the full duplex upgrade
                            mJingleHandler.removeMessages(8);
                            mJingleHandler.sendEmptyMessageDelayed(8,
                                    22000L);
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
                OLog.e("XmppRil", "handleOmicronTimeout: OmicronState: " + OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));
                // An active call alert is ended with code 192 instead of running the dispatch call
                // teardown.
                if (mCallAlertState != 0) {
                    handleCallAlertEnded(192);
                } else {
                    // Abort the signalling session before the state is reset to 1 below, while the
                    // state and sid are still valid.
                    if (OmicronStates.getOmicronCurrentState() == 6 && mActiveSignalingSid != null) {
                        abortCall(mActiveSignalingSid, false);
                    }

                    sApp.getIpDispatch().stopSandPing(1);
                    int[] data = new int[2];
                    data[0] = 1;

                    // The end reason depends on the state at timeout: 3 and 13 give 33536, all
                    // other states give 33792.
                    if (OmicronStates.getOmicronCurrentState() == 3 ||
                            OmicronStates.getOmicronCurrentState() == 13) {
                        data[1] = 33536;
                    } else {
                        data[1]= 33792;
                    }
                    // Removing before sending keeps a single message 7 in the queue.
                    mJingleHandler.removeMessages(7);
                    mJingleHandler.sendEmptyMessage(7);

                    if(mCallEndedRegistrants != null) {
                        mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, data, null));
                    }

                    // Checked before the pending page is cleared and the state is reset, since
                    // both are needed to report the missed private call.
                    if(OmicronStates.getOmicronCurrentState() == 15 &&
                            mPendingPageRequest != null) {
                        notifyMissedPrivateCall(StringUtils.parseName(mPendingPageRequest.originator), 5, true);
                    }

                    mPendingPageRequest = null;
                    mPendingParticipantStatusGroup = null;
                    mPendingCallRequest = null;
                    mActiveSignalingSid = null;

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }
            }
        });
    }

    private void handleOmicronApplicationErrorMessage(int omicronErrorCode, String omicronErrorReason, String SID) {
        OLog.d("XmppRil", "handleOmicronApplicationErrorMessage: " + omicronErrorCode + " omicronErrorReason: " + omicronErrorReason);
        boolean sendCallEndedMessage = true;
        // Code 98 suppresses the call-ended handling. Code 229 disables the self Omicron server
        // permission and still ends the call.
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
            if (mCallAlertState != 0) {
                handleCallAlertEnded(omicronErrorCode);
            } else {
                handleOmicronDispatchCallEnded(omicronErrorCode, SID);
            }
        }
    }

    private void initSPListener() {
        // The listener is static, so it is registered once per process. It stays bound to the
        // mRelayHosts of the instance that created it.
        if (spListener == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            spListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Changing an address clears that host's failed flag. Both indexes require
                    // mRelayHosts to hold at least two entries.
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

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long time = prefs.getLong("preference_last_xmpp_detach", 0);
        long timeThreshold = prefs.getLong("preference_all_crowds_time_threshold", 604800000L);

        // The stored time defaults to 0, so the first attach always queries all crowds. After that
        // the query runs only once the default of 604800000 ms (seven days) has passed, and the
        // stamp is reset when it does.
        if(System.currentTimeMillis() - time > timeThreshold) {
            prefs.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
            CrowdManager.getInstance().queryAllCrowds();
        }

        // Wake lock 2 is released here only when no connect was requested. Otherwise it stays held
        // for the connect work posted as message 1, bounded by the 20 s timeout.
        acquireWakeLock(2, 20000L);

        boolean didRequestConnect = false;
        boolean isXmppConfigured = XmppAccount.isXmppConfigured();
        OLog.d("XmppRil", "attach, forceAttach=" + forceAttach + ", isXmppConfigured=" + isXmppConfigured);
        if (!isXmppConfigured) {
            OLog.w("XmppRil", "attach request failed, xmpp not configured");
            notifyServiceChanged(false, 3);
        } else if (mIsXmppAttachingOrRetrying || mNumAuthenticationFailures > 3) {
            OLog.w("XmppRil", "ignoring attach request");
        } else {
            didRequestConnect = true;

            // Both flags are set before message 1 is queued, so the handler sees them and a second
            // attach is rejected.
            mShouldXmppConnect = true;
            mIsXmppAttachingOrRetrying = true;
            mJingleHandler.sendEmptyMessage(1);
        }
        if (!didRequestConnect) {
            releaseWakeLock(2);
        }
    }

    private void detachInternal() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long time = prefs.getLong("preference_last_xmpp_detach", 0);
        long timeThreshold = prefs.getLong("preference_all_crowds_time_threshold", 604800000L);

        // The stamp is refreshed only while still inside the threshold. Once it has expired, it is
        // left alone so the next attach still triggers the crowd query.
        if(System.currentTimeMillis() - time < timeThreshold) {
            prefs.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
        }

        acquireWakeLock(3, 3000L);

        // Clearing the attaching flag lets a later attach go through even if a connect attempt was
        // still pending.
        mShouldXmppConnect = false;
        mIsXmppAttachingOrRetrying = false;
        mJingleHandler.sendEmptyMessage(2);
    }

    // Update relay addresses:
    private void updateHostRelayAddresses () {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Requires at least two entries in mRelayHosts. Failed flags are left untouched here.
        mRelayHosts.get(0).relayServerAddress = sharedPrefs.getString("preference_primary_relay_server_address", "");
        mRelayHosts.get(1).relayServerAddress = sharedPrefs.getString("preference_secondary_relay_server_address", "");
        OLog.v("XmppRil", "mRelayHostAddress Primary=" + mRelayHosts.get(0).relayServerAddress + ", mRelayHostAddress Secondary" + mRelayHosts.get(1).relayServerAddress);
    }

    public void processPostLogin() {
        mAudioClient.connectXmpp();
    }

    @Override public void sendEarlyWakeup(String jid, int size) {
        String wkup = "";

        if (size > 0) {
            // Pads the wake-up up to roughly size characters. For example, a 20-character jid
            // gives a minimum of 20 + 32 + 21 + 2 = 75, so size 200 yields a 125-character random
            // value. Any size at or below the minimum yields a 1-character value, and size 0 or
            // less sends an empty body.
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
        // Nothing at all is sent when Omicron is not allowed.
        if (MainApp.getInstance().isOmicronAllowed()) {
            String wkup = "";
            final MulticastMessageExtension multicastMessageExtension = new MulticastMessageExtension(jidNodesAsCsl);
            String multicastMessageXML = multicastMessageExtension.toXML();

            if (size > 0) {
                // Same padding as sendEarlyWakeup, but the multicast XML length plus 45 replaces
                // the jid and uuid lengths. For example, 100 characters of XML gives a minimum of
                // 168.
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
            mElrefenClient.sendChatMessage(jid, state.ordinal(), msgBody);
        }
    }

    /**
     * A jid without '@' makes indexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    String jidToUfmi(String jid) {
        int i = jid.indexOf('@');
        return jid.substring(0, i);
    }

    // Prefer a relay host that has not failed; clears the failed flags on the way
    private void selectNextRelayServer () {
        String blockedRelayServer = "";
        for (RelayHostData relayHost: mRelayHosts) {
            if (relayHost.relayServerFailed) {
                blockedRelayServer = relayHost.relayServerAddress;
                relayHost.relayServerFailed = false;
            } else {
                mActiveRelayHostAddress = relayHost.relayServerAddress;
            }
        }
        // An empty blockedRelayServer means no host was marked failed, or the failed host had an
        // empty address.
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

    /**
     * Marks every host whose address matches the active one, so two hosts with the same address
     * are both flagged. The flag is consumed and cleared by the next selectNextRelayServer call.
     */
    private void setFailedRelayHost() {
        for (RelayHostData relayHost: mRelayHosts) {
            if (relayHost.relayServerAddress.equals(mActiveRelayHostAddress)) {
                relayHost.relayServerFailed = true;
            }
        }
    }
}
