package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.VoiceNote;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.iden.VoiceNotesStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallEnd;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContactDiscoveryResultPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MyInfoXmpp;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.SharedLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.vn.VoiceNotesGetResponse;
import com.motorola.ptt.vn.VoiceNotesPost;
import com.motorola.ptt.vn.VoiceNotesRetriever;
import com.elrefen.voice.core.VoiceClient;
import com.elrefen.voice.core.XmppState;
import com.elrefen.voice.core.data.Connection;
import com.elrefen.voice.core.manager.BuddyManager;
import com.elrefen.voice.core.manager.CallManager;
import com.elrefen.voice.core.manager.ConnectionManager;

import java.lang.reflect.Method;

public class XmppRil extends DispatchBaseCommands {

    private NdmClient mAudioClient;
    private ConnectionManager mConnectionManager;
    private CallManager mCallManager;
    private BuddyManager mBuddyManager;
    private Handler mJingleHandler;
    private VoiceClient mElrefenClient;
    private PacketManager mPacketManager;
    private PacketListener mKeepAlivePacketListener;
    private volatile boolean mShouldXmppConnect;
    private XmppState mXmppState = XmppState.NONE;
    private volatile boolean mIsXmppAttachingOrRetrying = false;
    private Object mQcRilHookObject;
    private Method mQcRilGoDormantMethod;
    private int mAudioTransportType = 1;
    private OmicronPageIq mPendingPageRequest;
    private Object mVoiceStreamLock;
    private int mBindingState;
    private String mActiveRelayHostAddress;

    private String mReflexiveAddress;
    private long mTxPkts;
    private long mRxPkts;

    volatile long mWatchDogTimestamp;
    private AudioQuality mLastReceivedCallQuality;

    class JingleHandler extends Handler {

        @SuppressWarnings("synthetic-access")
        public JingleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The watchdog timestamp is set for the duration of every message, so a nonzero value
            // means a message is still running and shows when it started; it goes back to zero
            // once the handler returns.
            mWatchDogTimestamp = SystemClock.elapsedRealtime();
            super.dispatchMessage(msg);
            // This is skipped if handleMessage throws, so the timestamp then stays at the start
            // time of the failed message.
            mWatchDogTimestamp = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // initialize XMPP client and packet providers

                    // The client, managers and packet providers are created here once, on the
                    // handler's looper; other messages use mElrefenClient and mPacketManager, so
                    // this message has to run first.
                    mElrefenClient = new VoiceClient();
                    mElrefenClient.setConnectionManager(mConnectionManager);
                    mPacketManager = PacketManager.getInstance();
                    mElrefenClient.setCallManager(mCallManager);

                    mBuddyManager = new BuddyManager(mElrefenClient);
                    mElrefenClient.setBuddyManager(mBuddyManager);

                    // init runs only after the connection, call and buddy managers have been set
                    // on the client.
                    mElrefenClient.init(mContext);

                    // Each IQ element name and namespace pair is mapped to the provider that
                    // parses it; an incoming element with no provider registered here is not
                    // parsed into these packet types.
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

                    // A null filter is passed with the Omicron listener, which is registered only
                    // after every provider above.
                    mPacketManager.addPacketListener(new OmicronPacketListener(), null);

                    break;

                case 1: // start login
                    // A connect request that arrives after connecting is no longer wanted clears
                    // the attaching flag and releases its wake lock, so a later attach is not
                    // blocked.
                    if (mShouldXmppConnect) {

                        // An open or opening state is only logged; login still goes ahead.
                        if ((mXmppState == XmppState.OPEN) || (mXmppState == XmppState.OPENING)) {
                            OLog.d("XmppRil", "XMPP already open or opening, connecting anyway");
                        }

                        SharedPreferences sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(mContext);
                        // An empty STUN address is logged and left unset on the connection; login
                        // goes ahead without it.
                        String stunHostAddress = sharedPreferences.getString("preference_stun_server_address","");

                        Connection connection = new Connection();
                        connection.setUsername(XmppAccount.getUsername());

                        // The XMPP resource name depends on whether Omicron is allowed.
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

                        // Relay addresses are refreshed before login so stream binding later uses
                        // current values.
                        updateHostRelayAddresses();

                        connection.setXmppHost(XmppAccount.getServerAddr());
                        connection.setXmppPort(XmppAccount.getServerPort());

                        connection.setXmppUseSsl(XmppAccount.getEncryptionType());
                        handleLogin(connection);

                    } else {
                        OLog.w("XmppRil", "ignoring connect request");
                        mIsXmppAttachingOrRetrying = false;
                        releaseWakeLock(2);
                    }
                    break;

                case 2: // start logout
                    // Pending keep-alive timeout, Omicron timeout, voice notes and content expiry
                    // messages are dropped before logout, so none of them runs against a closed
                    // session.
                    mJingleHandler.removeMessages(5);
                    mJingleHandler.removeMessages(8);
                    mJingleHandler.removeMessages(9);
                    mJingleHandler.removeMessages(10);
                    mJingleHandler.removeMessages(11);
                    // Both the reconnect and keep-alive alarms are cancelled, so neither can start
                    // a new login after this logout.
                    cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");
                    cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");

                    mElrefenClient.logout();
                    notifyServiceChanged(false, 0);
                    // Every wake lock this handler may hold is released, since logout can happen
                    // at any point in a session.
                    releaseWakeLock(0);
                    releaseWakeLock(2);
                    releaseWakeLock(3);
                    releaseWakeLock(4);

                    break;

                case 3: // determine whether to go dormant
                    OLog.d("XmppRil", "DETERMINE_TO_GO_DORMANT");

                    long currTxPkts = TrafficStats.getMobileTxPackets();
                    long currRxPkts = TrafficStats.getMobileRxPackets();

                    // Going dormant is skipped when the mobile packet counters are unsupported or
                    // have moved since the stored mTxPkts and mRxPkts values, so the radio is only
                    // pushed down when no other mobile traffic was seen.
                    if (((currTxPkts == TrafficStats.UNSUPPORTED) && (currRxPkts == TrafficStats.UNSUPPORTED))
                            || (mTxPkts != currTxPkts) || (mRxPkts != currRxPkts)) {
                        OLog.d("XmppRil","QcRilGoDormant NOT sent due to concurrent data traffic");
                    } else
                    {
                        try {
                            // The dormancy call goes through a reflected method and hook object;
                            // any failure, including either of them being null, is caught and
                            // logged, so this message never throws.
                            mQcRilGoDormantMethod.invoke(mQcRilHookObject, "");
                            OLog.d("XmppRil", "QcRilGoDormant sent");
                        } catch (Exception e) {
                            OLog.e("XmppRil", e.toString());
                        }
                    }

                    break;

                case 4: // send keep alive

                    // A missing or null payload counts as false, so plain keep-alive requests need
                    // no object attached.
                    boolean considerLastNonKeepalive = (msg != null) && (msg.obj != null) && ((Boolean)msg.obj);
                    keepAlive(considerLastNonKeepalive);
                    break;

                case 5: // keep alive timeout
                    OLog.w("XmppRil", "xmpp keep alive timeout; restablish connection");

                    // The keep-alive listener is removed before reconnecting, so a late reply to
                    // the timed-out ping is not taken as proof that the link is alive.
                    mPacketManager.removePacketListener(mKeepAlivePacketListener);

                    // A reconnect starts only if a connection is still wanted and no attach or
                    // retry is already running, so repeated timeouts do not stack reconnects.
                    if (mShouldXmppConnect && !mIsXmppAttachingOrRetrying) {
                        attachInternal(true);
                    }

                    // The wake lock is released in every case, whether or not a reconnect was
                    // started.
                    releaseWakeLock(0);
                    break;

                case 6: // start audio stream binding
                    OLog.v("OMICRON_INT_KPI", "XMPP_START_BINDING");
                    AudioQualityIndicationParams params = null;
                    if (null != msg && null != msg.obj && msg.obj instanceof AudioQualityIndicationParams) {
                       params = ((AudioQualityIndicationParams)msg.obj);
                    }

                    // Stream creation and teardown share mVoiceStreamLock, so the pending page,
                    // relay address and binding state are read and written together.
                    synchronized (mVoiceStreamLock) {
                        // With a pending page the relay server comes from that page; without one a
                        // relay is picked by selectNextRelayServer.
                        if (mPendingPageRequest != null)
                        {
                            // Voice note playback is stopped before the call's voice stream is
                            // created.
                            VoiceNote.getVoiceNoteInstance().stop();
                            mActiveRelayHostAddress = mPendingPageRequest.omicronRelayServer;
                            OLog.d("XmppRil","createVoiceStream with RelayHostAddress:" + mActiveRelayHostAddress);
                            mAudioClient.createVoiceStream(mActiveRelayHostAddress,
                                    1);
                            enableCallQualityIndication(params);

                            // The stream state is set here for every page except a full-duplex
                            // one-to-one page.
                            if (!(mPendingPageRequest instanceof OneToOnePageIq &&
                                    ((OneToOnePageIq)mPendingPageRequest).fullDuplex))
                            {
                                mAudioClient.setVoiceStreamState(2,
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

                        // The binding state becomes 1 on both paths, once the stream has been
                        // requested.
                        mBindingState = 1;
                    }

                    break;

                case 7: // destroy audio stream
                    OLog.d("XmppRil", "DESTROY_AUDIOSTREAM");

                    synchronized (mVoiceStreamLock) {
                        destroyVoiceStream();
                        cancelCallQualityTimer();
                        // Quality state is reset with the stream so the next call does not start
                        // from the last call's reading.
                        mLastReceivedCallQuality = AudioQuality.UNKNOWN;

                        mBindingState = 0;
                        mReflexiveAddress = null;
                        // The relay address is reset to an empty string, not null, which the
                        // string concatenation in the create-stream logging can print.
                        mActiveRelayHostAddress = "";
                        cancelAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");
                    }
                    break;

                case 8: // Omicron timeout
                    handleOmicronTimeout();
                    break;

                case 9: // voice notes file upload end

                    if(msg.obj != null)
                    {
                        AsyncResult ar = (AsyncResult) msg.obj;
                        // On an upload exception, ar.result is read as the post input data so its
                        // file URI can be reported as failed.
                        if(ar.exception != null)
                        {
                            OLog.e("XmppRil","VoiceNotes File Upload End: did not get a response from server");
                            VoiceNotesPost.VoiceNotesPostData vnPostData = (VoiceNotesPost.VoiceNotesPostData) ar.result;
                            VoiceNotesStatusData vnStatus = new VoiceNotesStatusData
                                           (VoiceNotesStatusData.VoiceNotesStatusType.STATUS_POST_FAILED, "VnId not available", vnPostData.vnUploadFileUri);
                            notifyVoiceNotesStatus(vnStatus);
                            // This break leaves the whole switch case, so the success path below
                            // is skipped.
                            break;
                        }
                        VoiceNotesPost.VoiceNotesPostResponse vnPostRsp = (VoiceNotesPost.VoiceNotesPostResponse) ar.result;
                        // Only a response code of "FF" reports the note as sent; any other code
                        // reports failure only when the note id is empty, and no status is sent
                        // otherwise.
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
                case 10: // voice notes file download end
                    if(msg.obj != null)
                    {
                        AsyncResult ar = (AsyncResult) msg.obj;
                        if(ar.exception != null){
                            VoiceNotesRetriever.VoiceNotesGetData vnGetInput = (VoiceNotesRetriever.VoiceNotesGetData) ar.result;
                            // After a download exception, the page result is still sent when error
                            // is 1; otherwise the failure is only logged.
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
                            // For code "FF" the note is announced before the page result is sent;
                            // for "01" only the result is sent, and other codes get no reply.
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
                case 11: // content IQ expired
                    OLog.d("XmppRil","OMICRON_CONTENT_IQ_EXPIRED_EVENT");
                    // The payload is the contact's ufmi string; without it no timeout status is
                    // sent.
                    if(null != msg && null != msg.obj){
                        String ufmi = (String)msg.obj;
                        notifyCapabilityRequestStatus(new CapbilityRequestStatus
                                      (CapbilityRequestStatus.CapbilityRequestState.CAP_REQUEST_TIMEOUT, ufmi));
                    }
                    break;
            }
        }

    }
}
