package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.util.LongSparseArray;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.accounts.OmicronLoginParams;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.TelephonyUtils;
import com.motorola.ptt.vn.VoiceNotesPost;
import com.motorola.ptt.vn.VoiceNotesRetriever;
import com.elrefen.voice.core.VoiceClient;
import com.elrefen.voice.core.XmppState;
import com.elrefen.voice.core.data.Connection;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class XmppRil extends DispatchBaseCommands {

    private VoiceClient mElrefenClient;
    private XmppState mXmppState = XmppState.NONE;
    private volatile int mXmppConnectionAttempts = 0;
    private volatile boolean mIsXmppAttachingOrRetrying = false;
    private Random mRandomGenerator = new Random();

    private static String sAppInfo;

    private int mVocoder;
    private HashMap<String, Integer> mVocoderOptions;

    private String mReflexiveAddress;

    // Audio connection type: 1 = relay, 128 = p2p
    private int mAudioTransportType = 1;

    private String mActivePrivateCallAddress = null;
    private Long mOriginatedP2pSid = null;
    private String mOriginatedP2pTarget = null;
    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId =
            new LongSparseArray<String>();

    private AudioQuality mLastReceivedCallQuality;
    private boolean mCallQualitySelfCapable;
    private long mTxPkts;
    private long mRxPkts;

    private boolean mFastDormancyCapable;
    private boolean mQcRilClassLoaded;
    private Object mOmicronStateUpdateLock;
    private Object mP2pCallLock;

    private NdmClient mAudioClient;
    private VoiceNotesPost mVnDataPost;
    private VoiceNotesRetriever mVnDataRetriever;
    private OmicronPageIq mPendingPageRequest;
    private Handler mJingleHandler;

    private Class mQcRilHookClass;
    private Object mQcRilHookObject;
    private Method mQcRilGoDormantMethod;

    private boolean loadQcRilClassAttempt2() {
        boolean status = true;
        Class[] cs = new Class[1];

        try {
            PathClassLoader myClassLoader = new PathClassLoader("/system/framework/" + "qcrilhook.jar",
                      ClassLoader.getSystemClassLoader());

            // Passing true for initialize runs the class's static initializers now, so failures
            // surface inside this try block.
            mQcRilHookClass = Class.forName("com.qualcomm.qcrilhook.QcRilHook", true, myClassLoader);
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod("qcRilGoDormant", new Class[] {String.class});
            mQcRilGoDormantMethod.setAccessible(true);
            cs[0] = Context.class;
            Class<?>[] type = cs;
            // The hook object is built with its Context constructor. Any reflection failure is
            // caught and reported as false instead of being thrown.
            mQcRilHookObject = mQcRilHookClass.getConstructor(type).newInstance(mContext);

        } catch (Exception e) {
            status = false;
            OLog.e("XmppRil", "loadQcRilClassAttemp2():" + e.toString());
        }
        return status;
    }

    private boolean checkManufactureCompatibility() {
        boolean status = true;
        final String MANUFACTURER_SONY = "sony";
        String manufCompatClass = "com.sonyericsson.android.semcrilextension.IQcSemcService";

        // On Sony devices the extra class must also load from the same jar for the check to pass.
        // Other manufacturers always pass.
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
        // The hook class is loaded once, on the first vote. After that, the cached result decides
        // whether dormancy can be used, even if loading failed.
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
                // Going dormant during an active voice call is skipped.
                if (tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                    // Message 3 is posted with a 1 s delay. Packet counters are taken now so the
                    // handler can compare them and see whether traffic happened in that second.
                    mJingleHandler.sendMessageDelayed(
                      mJingleHandler.obtainMessage(3), 1000);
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
        // The keep-alive alarm starts only once the session is logged in. setAlarm replaces any
        // earlier keep-alive alarm with the same action.
        setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM", XmppAccount.getXmppKeepAliveInterval());
        notifyServiceChanged(true, 0);
        releaseWakeLock(2);

        // Cleanup old P2P calls
        closeOutgoingP2pChannel(true);
        List<Long> callsToKill = new ArrayList<Long>();
        // Jingle ids are collected under the lock, but endCall runs after it is released. This
        // keeps calls into the client out of the critical section.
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
        // Only the active private call's peer counts. A p2p channel dying for any other jid leaves
        // the audio transport unchanged.
        if (mActivePrivateCallAddress != null && jid.equals(bareJidToJingleJid(mActivePrivateCallAddress))) {
            if (mAudioTransportType == 128) {
                OLog.w("XmppRil", "P2p channel died. Reverting back to relay");
                mAudioTransportType = 1;
                // The voice stream is reconfigured for relay only in Omicron states 7, 8 and 16.
                // In other states just the transport type and debug overlay change.
                switch (OmicronStates.getOmicronCurrentState()) {
                    case 7:
                        mAudioClient.setVoiceStreamState(
                                1, mAudioTransportType,
                                mVocoder, parseAndConfigureVocoderOptions(mVocoder, mVocoderOptions));
                        break;
                    case 16:
                        // Switch to Full Duplex
                        mAudioClient.setVoiceStreamStateDuplex(3, mAudioTransportType,
                                mVocoder, MainApp.getInstance().getApplicationContext());
                        break;
                    case 8:
                        mAudioClient.setVoiceStreamState(
                                2, mAudioTransportType,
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
        // A pending reconnect alarm is cancelled first, so a login already under way is not
        // followed by a second one from the alarm.
        cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");

        if (mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING) {
            OLog.d("XmppRil", "handleLogin, already opening or open, connecting anyway");
        }

        // The attempt is counted before login is tried, even if the device-id or permission checks
        // below skip the login. A skipped attempt still moves the backoff in
        // scheduleXmppReconnection to a later tier.
        mXmppConnectionAttempts += 1;

        // The string is fixed at "0", so parsing always succeeds and portAllocatorFlags is 0.
        String portAllocatorFlagsString = "0";
        int portAllocatorFlags = 0;

        try {
            portAllocatorFlags = Integer.parseInt(portAllocatorFlagsString);
        } catch (NumberFormatException e) {
            OLog.e("XmppRil", "handleLogin, invalid int for portAllocatorFlagsString, "
                    + portAllocatorFlagsString);
        }

        // Login is skipped without telephony permission or with an empty device id. No reconnect
        // is scheduled from here in that case.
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
                processPostLogin();
            }
        }
    }

    void scheduleXmppReconnection() {
        int numSeconds = 0;

        // Backoff tiers: attempts 0-2 wait 10 s, 3-8 wait 30 s, 9-1000 wait a random 10 to 310 s.
        // mXmppConnectionAttempts is raised in handleLogin and reset to 0 only by handleLoggedIn,
        // so the tiers climb with consecutive failed logins.
        if (mXmppConnectionAttempts < 3) {
            // Attempt to reconnect after 10 seconds
            numSeconds = 10;

        } else if (mXmppConnectionAttempts < 9) {
            // Attempt to reconnect after 30 seconds
            numSeconds = 30;

        } else if (mXmppConnectionAttempts <= 1000) {
            // Attempt to reconnect after 10 seconds up to a max of 310 seconds
            numSeconds = mRandomGenerator.nextInt(301) + 10;
        } else {
            OLog.w("XmppRil", "reached max connections attempts (" + mXmppConnectionAttempts
                    + "), giving up!");
            // Reset connection lock
            mIsXmppAttachingOrRetrying = false;
        }
        // numSeconds stays 0 only in the give-up branch, so this check is what stops any further
        // alarm there.
        if (numSeconds > 0) {
            OLog.d("XmppRil", "scheduling reconnection to XMPP Server in " + numSeconds + " seconds"
                    + " (numAttempts=" + mXmppConnectionAttempts + ")");
            // The delay is in milliseconds, e.g. 30 s becomes 30000 ms.
            setAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM", numSeconds * 1000);
        }
    }

    @SuppressLint("NewApi")
    public void setAlarm(String event, long delayMillis) {
        Intent intent = new Intent(event);
        // Request code 0 and flags 0 mean every call with the same action string maps to the same
        // PendingIntent. Setting an alarm again replaces the earlier one for that event instead of
        // adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // From API 19 AlarmManager.set() may be batched and delivered late. setExact keeps
        // reconnect and keep-alive timing, and ELAPSED_REALTIME_WAKEUP wakes the device from
        // sleep.
        if (Build.VERSION.SDK_INT >= 19)
            mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);
        else
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);
    }

    public void cancelAlarm(String event) {
        Intent intent = new Intent(event);
        // This must build an Intent equal to the one in setAlarm (same action, request code 0) to
        // match and cancel that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pendingIntent);
        // Cancelling the PendingIntent as well stops it from being reused by a later getBroadcast
        // call with the same identity.
        pendingIntent.cancel();
    }

    public XmppState getState() {
        return mXmppState;
    }

    public void logRegistrationKpi(String username) {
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

        // The state change is made under mOmicronStateUpdateLock so it cannot interleave with
        // other Omicron state updates.
        synchronized (mOmicronStateUpdateLock) {
            OmicronStates.setOmicronStateAndEvent(13, 12);
        }
        // Any earlier message 8 is removed before a new one is queued, so only one 10 s timer is
        // ever pending for the latest crowd-call start.
        mJingleHandler.removeMessages(8);
        mJingleHandler.sendEmptyMessageDelayed(8, 10000);
    }

    /**
     * Responds to a page request with the previously stored reflexive address.
     */
    private void respondToPendingPageRequest() {
        respondToPendingPageRequest(true, 0, "");
    }

    /**
     * Responds to a page request.
     */
    private void respondToPendingPageRequest(boolean accepted, int rejectCode,
            String rejectReason) {
        // A rejection sends an empty address and channel -1 instead of the reflexive address and
        // floor channel.
        String address = accepted ? mReflexiveAddress : "";
        int channelNumber = accepted ? getFloorChannel() : -1;

        IQ packet = null;
        // Only one-to-one and crowd-call page requests get a reply. For any other type, or null,
        // nothing is sent.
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
        notifyRing(99);
        // The queue holds the four entries below, in a fixed order: types 0, 11, 9, 12.
        ArrayList<CallStatusData> crQueue = new ArrayList<CallStatusData>(6);

        CallStatusData data = new CallStatusData();
        data.data = originatorAddress;
        data.type = 0;
        crQueue.add(data);

        data = new CallStatusData();
        data.data = originatorAddress;
        data.type = 11;
        crQueue.add(data);

        data = new CallStatusData();
        data.data = Integer.valueOf(1).toString();
        data.type = 9;
        crQueue.add(data);

        data = new CallStatusData();
        data.data = crowdAddress;
        data.type = 12;
        crQueue.add(data);

        if (mCallStatusRegistrant != null) {
            mCallStatusRegistrant.notifyRegistrant(new
                    AsyncResult(null, crQueue, null));
        }
    }

    @Override
    public void notifyListenerAudioQualityScore(AudioQuality qualityScore) {
        if (mCallQualitySelfCapable) {
            AudioQuality toBeNotifiedQuality = qualityScore;
            // The shown score depends on the previous raw score. After GOOD or UNKNOWN it is shown
            // as GOOD. After FAIR, POOR is raised to FAIR. After POOR the new score passes through
            // unchanged.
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
            // The raw score is stored, not the adjusted one, so the smoothing looks back one step
            // only.
            mLastReceivedCallQuality = qualityScore;
            scheduleCallQualityIndicationTimer(toBeNotifiedQuality);
            super.notifyListenerAudioQualityScore(toBeNotifiedQuality);
        }
    }

    public void postVoiceNotesToHttpServer(String address, String fileUriStr) {
        String sourceJID = getDispatchId();
        String targetJid = address + "@" + XmppAccount.getDomain();
        postVoiceNotesToHttpServer(sourceJID, targetJid, fileUriStr);
    }

    private void postVoiceNotesToHttpServer(String sourceJID, String targetJIDs,
            String voiceNotesUploadFileUri) {
        mVnDataPost.postVnToServer(sourceJID, targetJIDs, voiceNotesUploadFileUri,
                mJingleHandler.obtainMessage(9));
    }

    public void getVoiceNotesFromServer(ContentPageIq iq, final String cType) {
        mVnDataRetriever.getVnFromServer(iq, getDispatchId(),
                mJingleHandler.obtainMessage(10));
    }


    private void handleCrowdCreatedIndication(final CrowdCreatedIndicationIq crowdCreatedIndicationIq) {
        // Handling is posted to the jingle handler, so crowd notifications and acks run in order
        // on its thread.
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

                // The ack is sent only after listeners have been notified.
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
        handleCrowdUpdatedIndication(crowdUpdatedIndicationIq, true);
    }

    /**
     * With sendAck false the update is applied locally but no result is returned to the server.
     */
    private void handleCrowdUpdatedIndication(final CrowdUpdatedIndicationIq crowdUpdatedIndicationIq, final boolean sendAck) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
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
        // Returns false before the client exists. The setting is not kept for later, so it must be
        // applied again after the client is created.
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
}
