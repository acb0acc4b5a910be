package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.WatchDogTask;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Omicron;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketFilter;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.vn.VoiceNotesPost;
import com.motorola.ptt.vn.VoiceNotesRetriever;
import com.elrefen.voice.core.CallError;
import com.elrefen.voice.core.CallState;
import com.elrefen.voice.core.VoiceClient;
import com.elrefen.voice.core.XmppError;
import com.elrefen.voice.core.XmppState;
import com.elrefen.voice.core.XmppStreamError;
import com.elrefen.voice.core.manager.CallManager;
import com.elrefen.voice.core.manager.ConnectionManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class XmppRil extends DispatchBaseCommands  {
	
    private static String sAppInfo;

	// XMPP connection state
    private XmppState mXmppState = XmppState.NONE;
	private PowerManager.WakeLock[] mXmppWakeLock = new PowerManager.WakeLock[5]; // index 0 - KEEPALIVE
																				  // index 1 - SOCKETREAD
																				  // index 2 - HANDLELOGIN
																				  // index 3 - DISCONNECT
																				  // index 4 - INCOMING_PAGE
	private int mNumAuthenticationFailures = 0;
	private volatile int mXmppConnectionAttempts = 0;
	private volatile boolean mIsXmppAttachingOrRetrying = false;
   
	private final String QCRIL_HOOK_JAR_PATH = "/system/framework/qcrilhook.jar";
	private final String QCRIL_HOOK_CLASS_NAME_1 = "com.android.qualcomm.qcrilhook.QcRilHook";
	private final String QCRIL_HOOK_CLASS_NAME_2 = "com.qualcomm.qcrilhook.QcRilHook";
	private final String QCRIL_GO_DORMANT_METHOD_NAME = "qcRilGoDormant";
	private boolean mFastDormancyCapable = false;
	
	private long mRxPkts = 0;
	private long mTxPkts = 0;
	private boolean mQcRilClassLoaded = false;
	private final int MONITOR_RXTX_PKTS_INTERVAL_MILLIS = 1000;

	private VoiceClient mElrefenClient;
	private PacketManager mPacketManager;

    private String mActiveSignalingSid = null;

    private Object mVoiceStreamLock = new Object();
    private Object mOmicronStateUpdateLock = new Object();
    private Object mP2pCallLock = new Object();
    
    // Tracks P2P connections with other clients. The key of the map is the
    // remote party's jid, the value indicates whether candidates are ready.
    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();

    // The list of received P2P call ids, maps from received call id to remote party
    // jingle id. The remote party jid is removed from mP2pConnections
    // when a call is terminated.
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray<String>();

    // Call id and target of an originated P2P call.
    private Long mOriginatedP2pSid = null;
    private String mOriginatedP2pTarget = null;

	private IQ mPendingCallRequest;
    
	private OmicronPageIq mPendingPageRequest;
	
	private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;
    
	private String mPendingModifyPageIqId = "";
	
	private String mReflexiveAddress;
	
	private NdmClient mAudioClient;
	
	public NdmClientListener mAudioClientListener = new MyAudioClientListener(); 
	
	private final Object mCQITimerLock = new Object();
	
	private AudioQuality mLastReceivedCallQuality = AudioQuality.UNKNOWN;
	
	private volatile boolean mShouldXmppConnect = false;
	
	private VoiceNotesPost mVnDataPost;
	
	private VoiceNotesRetriever mVnDataRetriever;
    
    private int mBindingState = 0;
    
    ArrayList<RelayHostData> mRelayHosts = new ArrayList<RelayHostData>(2);
    private String mActiveRelayHostAddress = "";
    
    // call alert state
    private int mCallAlertState = 0;
    private boolean mDidHangup = false;
    
    private HandlerThread mJingleHandlerThread;
    private Handler mJingleHandler;
    
    private class RelayHostData {
    	String relayServerAddress = "";
    	boolean relayServerFailed = false;
    }
    
    PacketFilter mOmegaPacketFilter = new PacketFilter() {
		public boolean accept(Packet packet) {
			return true;
		}
	};
    
    volatile long mWatchDogTimestamp = 0;
    
    private CallManager mCallManager = new CallManager() {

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
                switch (callState) {
                    case SENT_INITIATE:
                        if (mOriginatedP2pTarget == null) {
                            mElrefenClient.endCall(callId);
                            break;
                        }
                        mOriginatedP2pSid = callId;
                        break;
                    case RECEIVED_INITIATE:
                        if (XmppRil.this.isSelfP2PAllowed()) {
                            if (mP2pConnections.containsKey(remoteJid) && mP2pConnections.get(remoteJid)) {
                                hasValidConnection = true;
                            }
                            if (!hasValidConnection) {
                                OLog.d("XmppRil", "handleCallStateChanged, accepting the P2P call");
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
                        if (mOriginatedP2pTarget != null
                                && remoteJid.equals(XmppRil.this.bareJidToJingleJid(mOriginatedP2pTarget))) {
                            mOriginatedP2pTarget = null;
                            mOriginatedP2pSid = null;
                        }
                        break;
                    case SENT_TERMINATE:
                    case RECEIVED_TERMINATE:
                    case DE_INIT:
                        String jid = mP2pReceivedCallIdToJingleId.get(callId);
                        if (TextUtils.isEmpty(jid)) {
                            if (TextUtils.isEmpty(remoteJid)) {
                                jid = null;
                            } else {
                                jid = remoteJid;
                            }
                        }
                        if (mOriginatedP2pSid != null && callId == mOriginatedP2pSid.longValue()) {
                            mOriginatedP2pSid = null;
                            mOriginatedP2pTarget = null;
                        }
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
            XmppRil.this.notifyMissedPrivateCall(jid, 5);
        }

        @Override
        public void handleAudioPlayout() {
        }
    };
    
    private PacketListener mKeepAlivePacketListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) {
            if (packet.timedOut) {
                OLog.e("XmppRil", "Keep-alive send timeout!");
            }
            mElrefenClient.setNonKeepalivePacketActivityTime(mElrefenClient.getPreviousSavedNonKeepalivePacketSentTime());
            DispatchBaseCommands.sApp.getIpDispatch().setRadioDormant();
            mJingleHandler.removeMessages(5);
            mPacketManager.removePacketListener(this);
            XmppRil.this.scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            XmppRil.this.releaseWakeLock(0);
        }
    };
    
    private ConnectionManager mConnectionManager = new ConnectionManager() {

        @Override
        public void handleXmppError(int error, String data) {
            boolean shouldActivate = true;
            OLog.d("XmppRil", "handleXmppError, " + error + " (" + XmppError.fromInteger(error) + "), data=" + data);
            boolean shouldRetry = true;
            boolean isAuthFailure = false;
            int oosReason = 0;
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
                            mXmppConnectionAttempts = 9;
                            break;
                        default:
                            break;
                    }
                    break;
                case UNAUTHORIZED:
                    isAuthFailure = true;
                    break;
                case DOCUMENT_CLOSED:
                    mXmppConnectionAttempts = 9;
                    break;
                default:
                    break;
            }
            if (OmicronStates.getOmicronCurrentState() != 1) {
                XmppRil.this.handleOmicronDispatchCallEnded(128, mActiveSignalingSid);
            }
            if (mCallAlertState != 0) {
                XmppRil.this.handleCallAlertEnded(128);
            }
            if (isAuthFailure) {
                shouldRetry = false;
                oosReason = 1;
                mNumAuthenticationFailures++;
                if (mNumAuthenticationFailures > 3) {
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
            if (mShouldXmppConnect && shouldRetry) {
                XmppRil.this.scheduleXmppReconnection();
            } else {
                mIsXmppAttachingOrRetrying = false;
            }
            XmppRil.this.notifyServiceChanged(false, oosReason);
            XmppRil.this.releaseWakeLock(3);
            XmppRil.this.releaseWakeLock(2);
            XmppRil.this.releaseWakeLock(0);
            XmppRil.this.releaseWakeLock(4);
        }

        @Override
        public void handleXmppSocketClose(int state) {
            OLog.d("XmppRil", "handleXmppSocketClose, state=" + state);
            if (state == 0) {
                OLog.e("XmppRil", "handleXmppSocketClose, detected FIN");
                mXmppConnectionAttempts = 9;
            }
        }

        @Override
        public void handleXmppStateChanged(int state) {
            XmppState xmppState = XmppState.fromInteger(state);
            OLog.d("XmppRil", "handleXmppStateChanged, state=" + xmppState);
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
            if (wakelockType == 1) {
                XmppRil.this.acquireWakeLock(wakelockType, 500L);
                XmppRil.this.scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            }
        }

        @Override
        public void handleP2pCandidatesReady(boolean ready, String jid, long callId) {
            if (!TextUtils.isEmpty(jid)) {
                synchronized (mP2pCallLock) {
                    OLog.v("XmppRil", "handleCandidatesReady, candidates with remote: " + jid + " call id: " + callId
                            + " ready: " + String.valueOf(ready));
                    boolean previouslyReady = false;
                    if (mP2pConnections.containsKey(jid)) {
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

	public XmppRil(Context context) {
        super(context);
        
        XmppAccount.initialize(context);
        
        mAudioClient = NdmRil.mNdmClient;
        
        mAudioClient.init(mAudioClientListener, 2);
        
        mVnDataPost = new VoiceNotesPost(mContext);
        mVnDataRetriever = new VoiceNotesRetriever(mContext);
        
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
					if (!mJingleHandler.hasMessages(4)) {
						acquireWakeLock(0, 16000);
						mJingleHandler.sendEmptyMessage(4);
					}

				} else if ("ALARM_ASG_CONN_MGR_KEEP_ALIVE"
						.equals(action)) {
					
					if (!mJingleHandler.hasMessages(4)) {
						acquireWakeLock(0, 16000);
						mJingleHandler.sendMessage(mJingleHandler
								.obtainMessage(4, Boolean.valueOf(true)));
					}

				} else if ("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM"
						.equals(action)) {
					OLog.v("XmppRil", "INTENT_BINDING_EXPIRED_ALARM");
					
					if (OmicronStates.getOmicronCurrentState() != 15) {
						synchronized (mVoiceStreamLock) {
							mBindingState = 0; //invalid
						}
						mReflexiveAddress = null;
						mActiveRelayHostAddress = "";
						
					} else {
						OLog.v("XmppRil", "Resetting binding-expired alarm since we're currently in ringing (fd) state");
						setAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM", 15000L);
					}
				} else if ("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM"
						.equals(action)) {	
					
					acquireWakeLock(2, 20000);
					    						
					if (mShouldXmppConnect && mXmppState != XmppState.OPEN && mXmppState != XmppState.OPENING) {
						mJingleHandler.sendEmptyMessage(1);  
					}
				}			
			}}, intentFilter);
		
		mQcRilClassLoaded  = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(
               Context.POWER_SERVICE);
        
        mXmppWakeLock[0] = powerManager.newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_KEEPALIVE");
        mXmppWakeLock[0].setReferenceCounted(false);
        mXmppWakeLock[1] = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_SOCKETREAD");
        mXmppWakeLock[1].setReferenceCounted(false);
        mXmppWakeLock[2] = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_HANDLELOGIN");
        mXmppWakeLock[2].setReferenceCounted(false);
        mXmppWakeLock[3] = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_DISCONNECT");
        mXmppWakeLock[3].setReferenceCounted(false);
        mXmppWakeLock[4] = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_INCOMING_PAGE");
        mXmppWakeLock[4].setReferenceCounted(false);
        
        mJingleHandlerThread = new HandlerThread("JingleHandler");
        mJingleHandlerThread.start();
        mJingleHandler = new JingleHandler(mJingleHandlerThread.getLooper());
        mJingleHandler.sendEmptyMessage(0);
        
        String apk_version = "";
        int apk_version_int = 0;
        try {
            PackageInfo pinfo;
            pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            apk_version = pinfo.versionName;
            apk_version_int = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        
        StringBuilder appInfoBuilder = new StringBuilder();
        appInfoBuilder.append(",").append(apk_version_int);
        appInfoBuilder.append(",").append(apk_version);
        appInfoBuilder.append(",").append(Build.MANUFACTURER);
        appInfoBuilder.append(",").append(Build.MODEL);
        appInfoBuilder.append(",").append(Build.FINGERPRINT);
        sAppInfo = appInfoBuilder.toString();
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        RelayHostData _primary = new RelayHostData();
        _primary.relayServerAddress = sp.getString("preference_primary_relay_server_address", "");
        _primary.relayServerFailed = false;
        
        mRelayHosts.add(_primary);
       
        RelayHostData _secondary = new RelayHostData();
        _secondary.relayServerAddress = sp.getString("preference_secondary_relay_server_address", "");
        _secondary.relayServerFailed = false;
       
        mRelayHosts.add(_secondary);
        
        OLog.v("XmppRil", "mRelayHostAddress Primary=" + mRelayHosts.get(0).relayServerAddress 
        		+ ", mRelayHostAddress Secondary" + mRelayHosts.get(1).relayServerAddress);
        
        initSPListener();
        
	    Omicron.sBloatedOmicronMsgLength = sp.getInt("preference_omicron_bloat_size", 0);	   
    }
}
