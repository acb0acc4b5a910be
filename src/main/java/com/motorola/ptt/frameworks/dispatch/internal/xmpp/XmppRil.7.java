package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ReleaseFloor;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RequestFloor;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.UpgradeToFullDuplex;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.elrefen.voice.core.VoiceClient;
import com.elrefen.voice.core.XmppState;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;

public class XmppRil extends DispatchBaseCommands {

    private NdmClient mAudioClient;
    private VoiceClient mElrefenClient;
    private XmppState mXmppState = XmppState.NONE;
    private String mReflexiveAddress;
    private String mActivePrivateCallAddress = null;
    private boolean mIsFirstFloor = true;
    private boolean mOriginatedCallInP2pChannel = false;
    private int mCallAlertState;
    private String mActiveRelayHostAddress;
    private PacketManager mPacketManager; 
    private IQ mPendingCallRequest;
    private int mAudioTransportType = 1;
    private boolean mDidHangup;
    private Object mOmicronStateUpdateLock; 

    // Handler for Jingle-related tasks
	private Handler mJingleHandler;

	// Watchdog timestamp
    volatile long mWatchDogTimestamp;

    private String mActiveSignalingSid = null;
    private Long mOriginatedP2pSid = null;
    private OmicronPageIq mPendingPageRequest;
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;
    
    private int mBindingState;
    private AudioQuality mLastReceivedCallQuality;

    // Reflection methods/class fields for accessing the qcrilHook class.
    private Class           mQcRilHookClass;
    private Method          mQcRilGoDormantMethod;
    private Object          mQcRilHookObject;

    /**
     * Requests the floor for the active dispatch call.
     * @param result : the request result
     */
    @Override
    public void requestFloor(final Message result) {
    	mJingleHandler.post(new Runnable() {

			public void run() {
                CommandException ex = null;
                if (!connectionIsOpen()) {
                    ex = CommandException.fromRilErrno(100, 34054);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }
                
                if (mActiveSignalingSid == null) {
                	OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    ex = CommandException.fromRilErrno(100, 33952);
                }

                // These checks are independent ifs, not else-ifs. When several fail, the error
                // from the last failing check is the one reported. The state reset for a closed
                // connection still happens even if a later check replaces its error.
                if (!OmicronStates.canHandleEventInCurrentState(3)){
                    OLog.d("XmppRil", "requestFloor request cannot be processed in the current state .. rejecting the request" );
                    ex = CommandException.fromRilErrno(100, 34050);
                }

                if (result != null) {
                    AsyncResult.forMessage(result, null, ex);
                    result.sendToTarget();
                }
                
                if (ex == null) {
					RequestFloor reqFloor = new RequestFloor(mActiveSignalingSid);
					reqFloor.setCallChannel(getFloorChannel());
					// The floor request goes out only after the caller has been told it succeeded,
					// so a send failure is never reported through result.
					mElrefenClient.sendRawMessage("o1.sandclowd.com",
							reqFloor.toXML());
					
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(9, 12);
                    }
                    
                    // Re-arm the watchdog
                    mJingleHandler.removeMessages(8);
					mJingleHandler.sendEmptyMessageDelayed(8,
							10000);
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
    	mJingleHandler.post(new Runnable() {
			public void run() {
                CommandException ex = null;
                if (!connectionIsOpen()) {
                    ex = CommandException.fromRilErrno(100, 34054);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }
                
                if (mActiveSignalingSid == null) {
                	OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    ex = CommandException.fromRilErrno(100, 33952);
                }

                if (!OmicronStates.canHandleEventInCurrentState(4)){
                    OLog.d("XmppRil", "releaseFloor request cannot be processed in the current state .. rejecting the request" );
                    ex = CommandException.fromRilErrno(100, 34050);
                }
                
                if (result != null) {
                    AsyncResult.forMessage(result, null, ex);
                    result.sendToTarget();
                }

                if (ex == null) {
                    if (OmicronStates.getOmicronCurrentState() == 7) {
                        notifyDispatchCallStateChanged(1032, 1);
                    }
                    
                    // Shut down the call quality timer, the call is being torn down here
                    cancelCallQualityTimer();
                    mLastReceivedCallQuality = AudioQuality.UNKNOWN;

                    // Stop the voice stream right away
                    mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);

                    ReleaseFloor relFloor = new ReleaseFloor(mActiveSignalingSid);
                    relFloor.setCallChannel(getFloorChannel());
					mElrefenClient.sendRawMessage("o1.sandclowd.com",
							relFloor.toXML());
					

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(6, 12);
                    }
                    
					mJingleHandler.removeMessages(8);
					
					// Crowd calls get a longer watchdog timeout than other calls.
					DispatchConnection currConn = MainApp
							.getCurrentDispatchConnection();
					// A null connection or any non-crowd connection gets 10000 ms. Only a
					// CrowdCallConnection gets 19000 ms.
					int timeoutTime = (currConn == null || !(currConn instanceof CrowdCallConnection)) ? 10000
							: 19000;
					mJingleHandler.sendEmptyMessageDelayed(8,
							timeoutTime);                   
                }
			}
		});
    }

    @Override
    public void upgradeToFullDuplex(final Message result) {
    	mJingleHandler.post(new Runnable() {

			public void run() {
                CommandException ex = null;
                if (!connectionIsOpen()) {
                    ex = CommandException.fromRilErrno(100, 34054);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }
                
                if (mActiveSignalingSid == null) {
                	OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                	ex = CommandException.fromRilErrno(100, 33952);
                }

                if (!OmicronStates.canHandleEventInCurrentState(15)){
                	OLog.d("XmppRil", "upgradeToFulDuplex request cannot be processed in the current state .. rejecting the request");
                	ex = CommandException.fromRilErrno(100, 34050);
                }

                if (result != null) {
                	AsyncResult.forMessage(result, null, ex);
                	result.sendToTarget();
                }
                
                if (ex == null) {
					mAudioClient.setVoiceStreamState(
							0,
							mAudioTransportType, 0);

					UpgradeToFullDuplex upgradeRequest = new UpgradeToFullDuplex(
							mActiveSignalingSid);
					mElrefenClient.sendRawMessage("o1.sandclowd.com",
							upgradeRequest.toXML());

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(14, 12);
                    }
                    
                    notifyDispatchCallStateChanged(1100, 1);
					mJingleHandler.removeMessages(8);
					// The watchdog here is 12000 + 10000 = 22000 ms, longer than the 10000 ms used
					// after a floor request.
					mJingleHandler.sendEmptyMessageDelayed(8,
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
    	mJingleHandler.post(new Runnable() {
			public void run() {
                if (!connectionIsOpen()) {
                	OLog.d("XmppRil", "cannot send, mElrefenClient is not connected, state=" + mXmppState);
                    final CommandException ex = CommandException.fromRilErrno(100, 34054);
                    if (result != null) {
                    	AsyncResult.forMessage(result, null, ex);
                    	result.sendToTarget();
                    }
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                } else if (!OmicronStates.canHandleEventInCurrentState(9)) {
                	OLog.d("XmppRil", "hangupDispatch request cannot be processed in the current state .. ignoring the request");
                } else if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, end the call since cannot send Abort");
                    final CommandException ex = CommandException.fromRilErrno(100, 33024);
                    if (result != null) {
                    	AsyncResult.forMessage(result, null, ex);
                    	result.sendToTarget();
                    }
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                } else {
                    abortCall(mActiveSignalingSid, false);
					// mDidHangup is set only for calls whose session began in the P2P channel,
					// that is, when mOriginatedP2pSid is set.
					if (mOriginatedP2pSid != null) {
                    	mDidHangup = true;
                    } 
					
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(6, 12);
                    }
                    
					mJingleHandler.removeMessages(8);
					// The cleanup is posted to mJingleHandler, so it runs after this task
					// finishes, with the state already set to 6.
					handleOmicronDispatchCallEnded(128,mActiveSignalingSid);
                }
			}
		});
    }

    /**
     * Cleans up the dispatch call with the given session id and returns to idle.
     */
    private void handleOmicronDispatchCallEnded(final int rrcause,final String SID) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                OLog.d("XmppRil", "Call End:  code=" + rrcause + " in: " + OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));

                mJingleHandler.removeMessages(8);

                String from = null;
				// The pending page and participant group are dropped only when they belong to the
				// session that ended. The originator is kept in from so a missed call can be
				// reported below.
				if (mPendingPageRequest != null
						&& mPendingPageRequest.sid.equals(SID)) {
					from = StringUtils.parseName(mPendingPageRequest.originator);
                    mPendingPageRequest = null;
                    mPendingParticipantStatusGroup = null;
                    sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, false);
                }
				   
                if ((mActiveSignalingSid == null) || (mActiveSignalingSid.equals(SID))){
                if (OmicronStates.getOmicronCurrentState() != 1) {
                    // Removing before sending leaves at most one message 7 queued, even if several
                    // calls end in quick succession.
                    mJingleHandler.removeMessages(7);
                    mJingleHandler.sendEmptyMessage(7);
                    notifyCallEnded((char)rrcause);
                    // The missed-call check reads the state before it is forced to 1 below, so it
                    // must stay ahead of that reset.
                    if (OmicronStates.getOmicronCurrentState() == 15 && from != null) {
						notifyMissedPrivateCall(from,
								5, true);
                    }
                }

                mActiveSignalingSid = null;
                
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(1, 12);
                }

                mActivePrivateCallAddress = null;
                // Call ID 0 and a null JID clear the audio client's link to the ended call. The
                // first-floor and P2P flags are reset for the next call.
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
        mCallAlertState = 0;
        notifyCallEnded((char)rrcause);
        mJingleHandler.removeMessages(8);
    }

    public long getWatchDogTimestamp() {
		return mWatchDogTimestamp;
	}

	@Override
    public boolean isInterfaceConfigured() {
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing preference reads as "", so the interface counts as configured only once the
        // value is exactly "true" and an XMPP account exists.
        String isInitialConfigRegComplete = defaultSharedPrefs.getString("preference_config_reg_initial_complete", "");
        
        OLog.v("XmppRil", "isInterfaceConfigured, isInitialConfigRegComplete=" + isInitialConfigRegComplete 
        		+ ", isXmppConfigured=" +  XmppAccount.isXmppConfigured());
        return XmppAccount.isXmppConfigured() && isInitialConfigRegComplete.equals("true");
    }

    @Override
    public void attach(int talkgroupId, boolean isTalkgroupSilent, boolean ptxCfg, int ranType) {
        attachInternal(ptxCfg);
    }

    /**
     * Only an open, opening or starting session is restarted; in any other state this does
     * nothing. The restart always uses false for ptxCfg, whatever the first attach used.
     */
    public void reattach() {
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
        unsupported(result);
    }

    /**
     * Dials a crowd call.
     * @param crowdId : the crowd id
     * @param result : the request result
     */
    @Override
    public void dialCrowd(final String crowdId, final Message result) {
    	mJingleHandler.post(new Runnable(){

			public void run() {
				CommandException ex = null;
				if (!connectionIsOpen()) {
					OLog.w("XmppRil",
							"dialCrowd, Not connected; state: "
									+ mXmppState);
					ex = CommandException.fromRilErrno(
							100,
							34054);
					synchronized (mOmicronStateUpdateLock) {
						OmicronStates.setOmicronStateAndEvent(
								1,
								12);
					}
				} else if (!OmicronStates
						.canHandleEventInCurrentState(1)) {
					OLog.e("XmppRil",
							"Invalid state: "
									+ OmicronStates
											.getOmicronCurrentState());
					ex = CommandException.fromRilErrno(
							100,
							34050);
				} else if (TextUtils.isEmpty(crowdId)) {
					OLog.e("XmppRil", "Invalid parameter crowdId (empty)");
					ex = CommandException.fromRilErrno(
							100,
							34050);
					synchronized (mOmicronStateUpdateLock) {
						OmicronStates.setOmicronStateAndEvent(
								1,
								12);
					}
				}

				if (result != null) {
					AsyncResult.forMessage(result, null, ex);
					result.sendToTarget();
				}

				if (ex == null) {
					synchronized (mOmicronStateUpdateLock) {
						OmicronStates.setOmicronStateAndEvent(
								10,
								14);
					}
					notifyDispatchCallSent(crowdId, 100,
							1);
					// A new crowd call starts with no participant status from any earlier call.
					mPendingParticipantStatusGroup = null;

					StartCrowdCallIq ccIq = new StartCrowdCallIq();

					// Each request takes a fresh packet token from mPacketManager, so a reply can
					// be matched to this IQ.
					int packetToken = mPacketManager.nextPacketToken();
					ccIq.setTo("o1.sandclowd.com");
					ccIq.setType(IQ.Type.SET);
					ccIq.setCrowdId(crowdId);
					ccIq.setCrowdVersion(getCrowdDAO().getCrowdVersion(
							mContext, crowdId));
					ccIq.setRelayServer(mActiveRelayHostAddress);
					ccIq.setPacketToken(packetToken);
					// Without a binding, keep the request pending and start one;
					// while binding is in progress, keep it pending.
					if (mBindingState == 0) {
						// Only one pending request is held. A second dial before binding completes
						// replaces the first.
						mPendingCallRequest = ccIq;
						mJingleHandler.removeMessages(6);
						mJingleHandler.sendEmptyMessage(6);
					} else if (mBindingState == 1) {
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

    /**
     * This runs on the caller's thread, not on mJingleHandler. Like requestFloor, the last failing
     * check decides the error.
     */
    @Override
    public void dialCallAlert(String address, Message result) {
        CommandException ex = null;
        if (!connectionIsOpen()) {
            OLog.w("XmppRil", "cannot send, xmpp is not connected (" + mXmppState + ")");
            ex = CommandException.fromRilErrno(100, 34054);
        }

        if (mCallAlertState != 0) {
            OLog.d("XmppRil", "dialCallAlert request cannot be processed in the current state: " + mCallAlertState);
            ex = CommandException.fromRilErrno(100, 34050);
        }

        if (result != null) {
            AsyncResult.forMessage(result, null, ex);
            result.sendToTarget();
        }

        if (ex == null) {
            String callAlertTarget = address + "@" + XmppAccount.getDomain();
            
            StartCallAlertIq iq = new StartCallAlertIq();
            int packetToken = mPacketManager.nextPacketToken();
            iq.setTo("o1.sandclowd.com");
            iq.setType(IQ.Type.SET);
            iq.setTarget(callAlertTarget);
            iq.setPacketToken(packetToken);
            mElrefenClient.sendIq(packetToken, iq.getType().toString(), iq.getTo(), iq.getChildElementXML());
            notifyDispatchCallSent(callAlertTarget, 2, 1);
            // Setting mCallAlertState to 1 rejects further call alerts until handleCallAlertEnded
            // resets it. The watchdog limits the wait to 10000 ms.
            mCallAlertState = 1;
            mJingleHandler.removeMessages(8);
            mJingleHandler.sendEmptyMessageDelayed(8, 10000);
        }
    }

    @Override
    public void requestFloor(int callId, Message result) {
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
        // The result always reports success, because detachInternal raises no error here.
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
        mAudioClient.setNativeLogLevel(level);
    }

    /**
     * The second attempt runs only when the first fails. Neither runs unless
     * checkManufactureCompatibility passes, and a false return leaves fast dormancy disabled.
     */
    private boolean loadQcRilClass() {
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
        boolean status = true;
        // Any exception during loading, lookup or instantiation returns false. Fields set before
        // the failure keep their values.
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
            // setAccessible allows the declared method to be invoked even when it is not public.
            mQcRilGoDormantMethod.setAccessible(true);
            mQcRilHookObject = mQcRilHookClass.newInstance();
        } catch (Exception exc) {
            status = false;
            OLog.e("XmppRil", "loadQcRilClassAttemp1(): " + exc.toString());
        }
        return status;
    }

}
