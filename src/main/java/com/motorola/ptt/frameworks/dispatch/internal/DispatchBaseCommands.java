/*
 * Provides the event plumbing shared by dispatch command back ends. Callers register an Android
 * Handler with a message code and a tag, and subclasses report network events through the notify
 * methods, which wrap a payload in an AsyncResult and post it to the registered targets. Two
 * storage styles coexist: ring, call-sent, call-status, missed-call and shared-location events
 * each keep one Registrant that a new registration replaces, while the other events keep a
 * RegistrantList that grows with each registration. The incoming-call helpers send a ring notice
 * followed by a call-status list. unsupported() answers a request Message with an error instead of
 * acting on it. The dial, floor, attach and other request methods of the interface are left to
 * subclasses.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallSentData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ServiceMaskTracker;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SharedLocation;
import com.motorola.ptt.frameworks.dispatch.internal.iden.VoiceNotesStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.CapbilityRequestStatus;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.frameworks.os.Registrant;
import com.motorola.ptt.frameworks.os.RegistrantList;
import com.motorola.ptt.vn.VoiceNotesGetResponse;

import java.util.ArrayList;

public abstract class DispatchBaseCommands implements DispatchCommandsInterface {
    
    /**
     * Extended error codes used as call-status values. notifyCallEnded builds its status by OR-ing
     * a cause into ERR_NORMAL_RELEASE's value, and unsupported() reports ERR_UNSUPPORTED.
     */
    public static final int ERR_BUSY_IN_DISPATCH = 0x84A2;
    public static final int ERR_NORMAL_RELEASE = 0x8400;
    public static final int ERR_ABORTED_NORMAL_RELEASE = 0x8100;
    public static final int ERR_OMICRON_CALL_TIMEOUT = 0x8300;
    public static final int ERR_NOT_AUTHORIZED = 0x8484;
    public static final int ERR_INVALID_TARGET = 0x84A0;
    public static final int ERR_TARGET_NOT_RESPONDING = 0x84C0;
    public static final int ERR_OUT_OF_SERVICE = 0x8506;
    public static final int ERR_SVC_CONFLICT = 0x8504;
    public static final int ERR_UNSUPPORTED = 0x8502;
    
    /**
     * Call-ended and call-status payloads built here always carry this id. The call-sent and
     * call-state notices take their id from the caller instead.
     */
    public static final int DEFAULT_DISPATCH_CALL_ID = 1;
    static final String LOG_TAG = "DispatchBaseCommands-Omega";
    /**
     * Fetched once at class initialization and shared by every instance; whatever getInstance()
     * returns at that moment is kept.
     */
    public static final MainApp sApp = MainApp.getInstance();
    
    public static final int NDM_MODE = 1;
    public static final int XMPP_MODE = 2;

    /**
     * Single-slot targets: each set or register call replaces the previous Registrant, so only the
     * latest handler receives these events and the old one is dropped without notice.
     */
    protected Registrant mRingRegistrant;
    protected Registrant mCallSentRegistrant;
    protected Registrant mCallStatusRegistrant;
    protected Registrant mCallMissedRegistrant;
    /**
     * Multi-target lists: each registration is appended, and each notify passes one AsyncResult to
     * the whole list. They are created with the object, so registration works before any event
     * arrives.
     */
    protected RegistrantList mCallEndedRegistrants = new RegistrantList();
    protected RegistrantList mDispatchBusyRegistrants = new RegistrantList();
    protected RegistrantList mDispatchCallStateRegistrants = new RegistrantList();
    protected RegistrantList mNetworkStateRegistrants = new RegistrantList();

    protected RegistrantList mVoiceNotesStatusRegistrants = new RegistrantList();
    protected RegistrantList mVoiceNotesAvailableRegistrants = new RegistrantList();
    protected RegistrantList mCapabilityRequestRegistrants = new RegistrantList();
    protected RegistrantList mCrowdCreatedResultRegistrants = new RegistrantList();
    protected RegistrantList mCrowdDeletedResultRegistrants = new RegistrantList();
    protected RegistrantList mCrowdUpdatedResultRegistrants = new RegistrantList();
    protected RegistrantList mAudioQualityScoreRegistrants = new RegistrantList();
    protected RegistrantList mContactDiscoveryRegistrants = new RegistrantList();

    protected Registrant mSharedLocationReceivedRegistrant;
    protected Context mContext;

    /**
     * Null until setServiceMaskTracker is called, because the constructor does not set it.
     */
    protected ServiceMaskTracker mServiceMaskTracker;

    /**
     * The context is kept for later lookups of default shared preferences, as in
     * notifyMissedCrowdCall.
     */
    public DispatchBaseCommands(Context context) {
        mContext = context;
    }

    @Override
    public void registerForNetworkStateChanged(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mNetworkStateRegistrants.add(r);
    }

    @Override
    public void unregisterForNetworkStateChanged(Handler h) {
        // Removal is keyed by handler alone, since the what code and tag are not passed in.
        mNetworkStateRegistrants.remove(h);
    }

    @Override
    public void registerForDispatchCallStateChanged(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mDispatchCallStateRegistrants.add(r);
    }

    @Override
    public void setOnCallSent(Handler h, int what, Object obj) {
        mCallSentRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void setOnCallStatus(Handler h, int what, Object obj) {
        mCallStatusRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void registerForCallEnded(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mCallEndedRegistrants.add(r);
    }

    @Override
    public void registerForDispatchBusy(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mDispatchBusyRegistrants.add(r);  
    }

    @Override
    public void registerForVoiceNotesStatus(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mVoiceNotesStatusRegistrants.add(r);
    }

    @Override
    public void unregisterForVoiceNotesStatus(Handler h) {
        mVoiceNotesStatusRegistrants.remove(h);
    }

    @Override
    public void registerForVoiceNotesAvailable(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mVoiceNotesAvailableRegistrants.add(r);
    }

    @Override
    public void unregisterForVoiceNotesAvailable(Handler h) {
        mVoiceNotesAvailableRegistrants.remove(h);
    }

    @Override
    public void registerForCapabilityRequestStatus(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mCapabilityRequestRegistrants.add(r);
    }

    @Override
    public void unregisterForCapabilityRequestStatus(Handler h) {
        mCapabilityRequestRegistrants.remove(h);
    }

    @Override
    public void setOnCallRing(Handler h, int what, Object obj) {
        mRingRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void unSetOnCallRing(Handler h) {
        // The handler argument is not compared; whatever Registrant is held is cleared, and the
        // field keeps pointing at that cleared object rather than becoming null.
        if (mRingRegistrant != null) {
            mRingRegistrant.clear();
        }
    }

    @Override
    public void registerForMissedCallEvents(Handler h, int what, Object obj) {
        mCallMissedRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void unregisterForMissedCallEvents(Handler h) {
        // As with the ring slot, the held Registrant is cleared whatever handler is passed.
        if (mCallMissedRegistrant != null) {
            mCallMissedRegistrant.clear();
        }
    }   
    

    /**
     * Sends the ring notice first, typed full-duplex or private, then the call-status list with
     * the caller's UFMI and, for full duplex, a full-duplex entry, so listeners see the ring
     * before the status.
     */
    protected void notifyIncomingPrivateCall(String callerUfmi, boolean fullDuplex) {
        
        if (fullDuplex) {
            notifyRing(RILConstants.RIL_CALL_TYPE_FULL_DUPLEX);
        } else {
            notifyRing(RILConstants.RIL_CALL_TYPE_PRIVATE);
        }
        notifyDispatchCallStatus(callerUfmi, fullDuplex);
    }

    protected void notifyIncomingGroupCall() {
        notifyRing(RILConstants.RIL_CALL_TYPE_GROUP);
        // No caller UFMI is passed for a group call, so the status list carries an empty string in
        // its UFMI slot.
        String emptyUFMI = "";
        notifyDispatchCallStatus(emptyUFMI);                
    }

    protected void notifyIncomingCallAlert(String ufmi, char msStatusCode) {
        notifyRing(RILConstants.RIL_CALL_TYPE_CALL_ALERT);
        notifyDispatchCallStatus(ufmi);        
    }

    /**
     * The status is {call id, 0x8400 | cause}: a cause of 0x06 gives {1, 0x8406}, and a cause of 0
     * gives ERR_NORMAL_RELEASE itself. The char widens to int, and only the low byte is free of
     * 0x8400's bits, so a cause of 0x100 yields 0x8500.
     */
    protected void notifyCallEnded(char rrcause) {
        int callStatus[] = {DEFAULT_DISPATCH_CALL_ID, 0x8400 | rrcause};
        if (mCallEndedRegistrants != null) {
            mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, callStatus, null));
        }
    }

    protected void notifyDispatchCallSent(String number, int service, int callId) {
        

        // Only number, service and callId come from the caller. The number type and state are
        // fixed values, and subdata is an empty list rather than null.
        CallSentData cd = new CallSentData();
        cd.number = number;
        cd.numberType = 128;
        cd.service = service;
        cd.state = 0;
        cd.callId = callId;
        cd.subdata = new ArrayList<>(0);
        
        // If no call-sent target was set, the record is built and then discarded.
        if (mCallSentRegistrant != null) {
            mCallSentRegistrant.notifyRegistrant(new AsyncResult(null, 
                    cd, null));
        }
    }

    protected void notifyMissedPrivateCall(String callerUfmi, int technology) {
        // Defaults to a half-duplex private call.
        notifyMissedPrivateCall(callerUfmi, technology, false);
    }

    /**
     * Each missed-call helper builds one DispatchCallMissedEvent and posts it to the single
     * missed-call Registrant. When none is set, the event is not built at all.
     */
    protected void notifyMissedPrivateCall(String callerUfmi, int technology, boolean isFullDuplex) {
        if (mCallMissedRegistrant != null){
            DispatchCallMissedEvent dcme = new DispatchCallMissedEvent();
            dcme.setTechnology(technology);
            dcme.setCallType(isFullDuplex ? DispatchCallMissedEvent.CALL_TYPE_FULL_DUPLEX_CALL : DispatchCallMissedEvent.CALL_TYPE_PRIVATE_CALL);
            dcme.setAddressType(DispatchCallMissedEvent.ADDRESS_TYPE_UFMI);
            dcme.setAddress(callerUfmi);
            mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, dcme, null));
        }
    }

    protected void notifyMissedCACall(String callerUfmi, int technology) {
        if (mCallMissedRegistrant != null){
            DispatchCallMissedEvent dcme = new DispatchCallMissedEvent();
            dcme.setTechnology(technology);
            dcme.setCallType(DispatchCallMissedEvent.CALL_TYPE_CALL_ALERT);
            dcme.setAddressType(DispatchCallMissedEvent.ADDRESS_TYPE_UFMI);
            dcme.setAddress(callerUfmi);
            mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, dcme, null));
        }
    }

    /**
     * The talkgroup id is sent as its decimal string with the talkgroup address type, so id 1234
     * becomes "1234".
     */
    protected void notifyMissedGroupCall(int mTalkgroupId, int technology) {
        if (mCallMissedRegistrant != null){
            DispatchCallMissedEvent dcme = new DispatchCallMissedEvent();
            dcme.setTechnology(technology);
            dcme.setCallType(DispatchCallMissedEvent.CALL_TYPE_GROUP_CALL);
            dcme.setAddressType(DispatchCallMissedEvent.ADDRESS_TYPE_TG_ID);
            dcme.setAddress(Integer.toString(mTalkgroupId));
            mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, dcme, null));
        }
    }

    protected void notifyMissedCrowdCall(String originator, String crowdId, int technology) {

        // Default preferences are read on each call, so a change to the preferences_crowd flag
        // applies to the next missed crowd call. When the flag is true the missed call is not
        // reported, and an absent key counts as false.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean crowdCallSilent = sharedPref.getBoolean("preferences_crowd", false);

        if (!crowdCallSilent && mCallMissedRegistrant != null) {
            DispatchCallMissedEvent dcme = new DispatchCallMissedEvent();
            dcme.setTechnology(technology);
            dcme.setCallType(DispatchCallMissedEvent.CALL_TYPE_CROWD_CALL);
            dcme.setAddressType(DispatchCallMissedEvent.ADDRESS_TYPE_CC_ID);
            dcme.setAddress(originator);
            dcme.setCrowdId(crowdId);
            mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, dcme, null));
        }
    }

    /**
     * The payload is a two-int array {state, id}; for example, state 2 on call 1 gives {2, 1}.
     */
    public void notifyDispatchCallStateChanged(int callState, int callId) {
        int cs[] = {callState, callId};
        if (mDispatchCallStateRegistrants != null) {
            mDispatchCallStateRegistrants.notifyRegistrants(new AsyncResult(null, cs, null));
        }
    }

    protected void notifyServiceStateChanged(IpDispatchNetworkStateInfo regInfo) {
        mNetworkStateRegistrants.notifyRegistrants(new AsyncResult(null, regInfo, null));
    }

    protected void notifyRing(int ringType) {
        // The ring payload is {ring type, 1}, and the second element is 1 on every ring sent here.
        int ring[] = {ringType, 1};
        if (mRingRegistrant != null) {
            mRingRegistrant.notifyRegistrant(new AsyncResult(null, ring, null));
        }
    }

    public void notifyDispatchCallStatus(String ufmi) {
        notifyDispatchCallStatus(ufmi, false);
    }

    /**
     * Builds an ordered list: index 0 holds the UFMI, index 1 holds the default call id as the
     * string "1", and index 2 holds the boolean true only for full duplex. A half-duplex list
     * therefore has two entries. Nothing is posted without a call-status target.
     */
    public void notifyDispatchCallStatus(String ufmi, boolean isFullDuplex) {
        ArrayList<CallStatusData> array = new ArrayList<CallStatusData>(3);

        CallStatusData csDataCallerUfmi = new CallStatusData();
        csDataCallerUfmi.data = ufmi;
        csDataCallerUfmi.type = CallStatusData.STATUS_TYPE_UFMI;
        array.add(csDataCallerUfmi);

        CallStatusData csDataCallId = new CallStatusData();
        csDataCallId.data = Integer.valueOf(DEFAULT_DISPATCH_CALL_ID).toString();
        csDataCallId.type = CallStatusData.STATUS_SUBTYPE_CALL_IDENTIFIER;
        array.add(csDataCallId);

        if (isFullDuplex) {
            CallStatusData csDataFullDuplex = new CallStatusData();
            csDataFullDuplex.data = isFullDuplex;
            csDataFullDuplex.type = CallStatusData.STATUS_SUBTYPE_FULL_DUPLEX;
            array.add(csDataFullDuplex);
        }

        if (mCallStatusRegistrant != null) {
            mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, array, null));
        }
    }

    /**
     * The voice-note, capability, crowd and audio-quality notifiers all post their argument
     * unchanged as the AsyncResult result to the matching list.
     */
    public void notifyVoiceNotesStatus(VoiceNotesStatusData vnStatusData) {
        if (mVoiceNotesStatusRegistrants != null) {
            mVoiceNotesStatusRegistrants.notifyRegistrants(new AsyncResult(null, vnStatusData, null));
        }
    }

    public void notifyVoiceNotesAvailable(VoiceNotesGetResponse vnGetResult) {
        if (mVoiceNotesAvailableRegistrants != null) {
            mVoiceNotesAvailableRegistrants.notifyRegistrants(new AsyncResult(null, vnGetResult, null));
        }
    }

    public void notifyCapabilityRequestStatus(CapbilityRequestStatus capRequestStatus) {
        if (mCapabilityRequestRegistrants != null) {
            mCapabilityRequestRegistrants.notifyRegistrants(new AsyncResult(null, capRequestStatus, null));
        }
    }

    /// Shared Location
    @Override
    public void registerForSharedLocationReceived(Handler h, int what, Object obj) {
        mSharedLocationReceivedRegistrant = new Registrant(h, what, obj);
    }

    @Override
    public void unregisterForSharedLocationReceived(Handler h) {
        // Clears the held target without comparing the handler, like the ring and missed-call
        // slots.
        if (mSharedLocationReceivedRegistrant != null) {
            mSharedLocationReceivedRegistrant.clear();
        }
    }

    public void notifySharedLocationReceived(SharedLocation sl) {
        if (mSharedLocationReceivedRegistrant != null) {
            mSharedLocationReceivedRegistrant.notifyRegistrant(new AsyncResult(null, sl, null));
        }
    }
    
    @Override
    public void setServiceMaskTracker(ServiceMaskTracker tracker) {
        // The tracker is only stored; nothing is registered with it and no event is sent.
        mServiceMaskTracker = tracker;
    }

    @Override
    public void registerForCrowdCreated(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mCrowdCreatedResultRegistrants.add(r);
    }

    @Override
    public void unregisterForCrowdCreated(Handler h) {
        mCrowdCreatedResultRegistrants.remove(h);
    }

    public void notifyCrowdCreated(CrowdData crowdData) {
        if (mCrowdCreatedResultRegistrants != null) {
            mCrowdCreatedResultRegistrants.notifyRegistrants(new AsyncResult(null, crowdData, null));
        }
    }

    @Override
    public void registerForCrowdDeleted(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mCrowdDeletedResultRegistrants.add(r);
    }

    @Override
    public void unregisterForCrowdDeleted(Handler h) {
        mCrowdDeletedResultRegistrants.remove(h);
    }

    /**
     * Deletion listeners receive only the crowd id string, not a CrowdData.
     */
    public void notifyCrowdDeleted(String crowdId) {
        if (mCrowdDeletedResultRegistrants != null) {
            mCrowdDeletedResultRegistrants.notifyRegistrants(new AsyncResult(null, crowdId, null));
        }
    }

    @Override
    public void registerForCrowdUpdated(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mCrowdUpdatedResultRegistrants.add(r);
    }

    @Override
    public void unregisterForCrowdUpdated(Handler h) {
        mCrowdUpdatedResultRegistrants.remove(h);
    }

    public void notifyCrowdUpdated(CrowdUpdateMessageData crowdUpdateData) {
        if (mCrowdUpdatedResultRegistrants != null) {
            mCrowdUpdatedResultRegistrants.notifyRegistrants(new AsyncResult(null, crowdUpdateData, null));
        }
    }
    
    @Override
    public void registerForListenerAudioQualityScore(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);
        mAudioQualityScoreRegistrants.add(r);
    }
    
    @Override
    public void unregisterForListenerAudioQualityScore(Handler h) {
        mAudioQualityScoreRegistrants.remove(h);
    }
    
    public void notifyListenerAudioQualityScore(AudioQuality data) {
        if (mAudioQualityScoreRegistrants != null) {
            mAudioQualityScoreRegistrants.notifyRegistrants(new AsyncResult(null, data, null));
        }
    }

    @Override
    public void registerForContactDiscoveryResponse(Handler h, int what, Object obj) {
        mContactDiscoveryRegistrants.add(new Registrant(h, what, obj));
    }

    @Override
    public void unregisterForContactDiscoveryResponse(Handler h) {
        mContactDiscoveryRegistrants.remove(h);
    }
    
    public void notifyContactDiscoveryResponse(ContactDiscoveryResponseData msg) {
        // The list is used without a null check, so subclasses must not set
        // mContactDiscoveryRegistrants to null.
        mContactDiscoveryRegistrants.notifyRegistrants(new AsyncResult(null, msg, null));
    }

    /**
     * Always logs. When a reply Message is given, it attaches a null result and a CommandException
     * built from the extended-error class and ERR_UNSUPPORTED, then sends the Message to its
     * target. With a null Message the caller gets no reply.
     */
    protected void unsupported(Message result) {
        OLog.e(LOG_TAG, "invalid service, returning error");
        if (result != null) {
            CommandException commandExp = CommandException.fromRilErrno(
                    RILConstants.EXTENDED_ERROR, ERR_UNSUPPORTED);
            AsyncResult.forMessage(result, null, commandExp);
            result.sendToTarget();
        }
    }
}
