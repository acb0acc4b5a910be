/*
 * Base for dispatch phone objects, acting as a publish/subscribe hub for dispatch events. Each
 * event kind (call state, incoming connection, call status, disconnect, service state, attach
 * status, affiliation, missed call, voice notes status and availability, capability requests,
 * shared location, audio quality) has its own RegistrantList. A listener calls a register method
 * with a Handler, a message code and an object, and calls the matching unregister method to remove
 * that handler. Subclasses report an event through the matching notify method, which wraps the
 * payload in an AsyncResult and passes it to every handler on that list. The Context given at
 * construction is kept for subclasses to read through getContext.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.content.Context;
import android.os.Handler;

import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SharedLocation;
import com.motorola.ptt.frameworks.dispatch.internal.iden.VoiceNotesStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.CapbilityRequestStatus;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.frameworks.os.RegistrantList;
import com.motorola.ptt.vn.VoiceNotesGetResponse;

public abstract class DispatchPhoneBase implements Dispatch {

    /**
     * One list per event kind. The lists are final and created with the object, so register and
     * notify calls never see a null list.
     */
    protected final RegistrantList mDispatchStateRegistrants = new RegistrantList();
    protected final RegistrantList mIncomingDispatchConnectionRegistrants = new RegistrantList();
    protected final RegistrantList mDispatchCallStatusRegistrants = new RegistrantList();
    protected final RegistrantList mDispatchMissedCallRegistrants = new RegistrantList();
    protected final RegistrantList mDispatchVoiceNotesStatusRegistrants = new RegistrantList();
    protected final RegistrantList mDispatchVoiceNotesAvailableRegistrants = new RegistrantList();
    protected final RegistrantList mDispatchCapabilityRequestStatusRegistrants = new RegistrantList();
    protected final RegistrantList mDispatchDisconnectRegistrants = new RegistrantList();
    protected final RegistrantList mDispatchServiceStateRegistrants = new RegistrantList();
    protected final RegistrantList mAttachStatusRegistrants = new RegistrantList();
    protected final RegistrantList mAffiliationChangedRegistrants = new RegistrantList();
    protected final RegistrantList mSharedLocationReceivedRegistrants= new RegistrantList();
    protected final RegistrantList mAudioQualityScoreRegistrants = new RegistrantList();

    /**
     * Set only in the constructor and handed out unchanged by getContext.
     */
    private Context mContext;

    protected DispatchPhoneBase(Context context) {
        this.mContext = context;
    }

    /**
     * Uses addUnique rather than add. The service-state, attach, missed-call, voice-notes,
     * capability, shared-location and audio-quality lists below use add, so the two groups can
     * treat a handler that registers more than once differently.
     */
    public void registerForDispatchStateChanged(Handler h, int what, Object obj) {
        mDispatchStateRegistrants.addUnique(h, what, obj);
    }

    /**
     * Removal is by Handler alone; the message code and object given at registration play no part.
     */
    public void unregisterForDispatchStateChanged(Handler h) {
        mDispatchStateRegistrants.remove(h);
    }

    /**
     * The payload is passed as the result argument with a null exception, which matches the
     * pattern of every other notify method in this class.
     */
    protected void notifyDispatchCallStateChangedP(DispatchCall.State state) {
        AsyncResult ar = new AsyncResult(null, state, null);

        mDispatchStateRegistrants.notifyRegistrants(ar);
    }

    public void registerForIncomingDispatchConnection(Handler h, int what, Object obj) {
        mIncomingDispatchConnectionRegistrants.addUnique(h, what, obj);
    }

    public void unregisterForIncomingDispatchConnection(Handler h) {
        mIncomingDispatchConnectionRegistrants.remove(h);
    }

    /**
     * The new connection object itself is the payload, so handlers receive the same
     * DispatchConnection instance that the subclass created.
     */
    protected void notifyNewIncomingDispatchConnectionP(DispatchConnection cn) {
        AsyncResult ar = new AsyncResult(null, cn, null);

        mIncomingDispatchConnectionRegistrants.notifyRegistrants(ar);
    }



    public void registerForDispatchCallStatus(Handler h, int what, Object obj) {
        mDispatchCallStatusRegistrants.addUnique(h, what, obj);
    }

    public void unregisterForDispatchCallStatus(Handler h) {
        mDispatchCallStatusRegistrants.remove(h);
    }

    /**
     * Sends the status data object as it is, without copying it.
     */
    protected void notifyDispatchCallStatusP(DispatchCallStatusData statusData) {
        AsyncResult ar = new AsyncResult(null, statusData, null);

        mDispatchCallStatusRegistrants.notifyRegistrants(ar);
    }



    public void registerForDispatchDisconnect(Handler h, int what, Object obj) {
        mDispatchDisconnectRegistrants.addUnique(h, what, obj);
    }

    public void unregisterForDispatchDisconnect(Handler h) {
        mDispatchDisconnectRegistrants.remove(h);
    }

    /**
     * Passes the disconnected connection itself. Handlers can call getDisconnectCause on it to
     * learn why it ended.
     */
    protected void notifyDispatchDisconnectP(DispatchConnection cn) {
        AsyncResult ar = new AsyncResult(null, cn, null);

        mDispatchDisconnectRegistrants.notifyRegistrants(ar);
    }




    /**
     * Uses add instead of addUnique, like the other lists registered through add in this class.
     */
    public void registerForDispatchServiceStateChanged(Handler h, int what, Object obj) {
        mDispatchServiceStateRegistrants.add(h, what, obj);
    }

    public void unregisterForDispatchServiceStateChanged(Handler h) {
        mDispatchServiceStateRegistrants.remove(h);
    }

    /**
     * The DispatchServiceState object is passed to handlers unchanged.
     */
    protected void notifyDispatchServiceStateChangedP(DispatchServiceState dss) {
        AsyncResult ar = new AsyncResult(null, dss, null);

        mDispatchServiceStateRegistrants.notifyRegistrants(ar);
    }



    public void registerForAttachStatusChanged(Handler h, int what, Object obj) {
        mAttachStatusRegistrants.add(h, what, obj);
    }

    public void unregisterForAttachStatusChanged(Handler h) {
        mAttachStatusRegistrants.remove(h);
    }

    /**
     * The AttachInfo object is passed through unchanged as the result.
     */
    protected void notifyAttachStatusChangedP(AttachInfo attachInfo) {
        AsyncResult ar = new AsyncResult(null, attachInfo, null);

        mAttachStatusRegistrants.notifyRegistrants(ar);
    }
    
    
    
    public void registerForAffiliationChanged(Handler h, int what, Object obj) {
    	mAffiliationChangedRegistrants.addUnique(h, what, obj);
    }
    
    public void unregisterForAffiliationChanged(Handler h) {
    	mAffiliationChangedRegistrants.remove(h);
    }
    
    /**
     * Builds its AsyncResult the same way as the other notify methods, with the affiliation info
     * as the result.
     */
    protected void notifyAffiliationChangedP(DispatchAffilInfo dispatchAffilInfo) {
    	AsyncResult ar = new AsyncResult(null, dispatchAffilInfo, null);
    	mAffiliationChangedRegistrants.notifyRegistrants(ar);
    }
    

    /**
     * Registered with add, like the voice-notes and capability lists.
     */
    public void registerForMissedCallNotification(Handler h, int what, Object obj) {
        mDispatchMissedCallRegistrants.add(h, what, obj);
    }

    public void unregisterForMissedCallNotification(Handler h) {
        mDispatchMissedCallRegistrants.remove(h);
    }

    /**
     * Unlike the earlier notify methods, this one and those that follow are public, so they can be
     * called from outside the class hierarchy.
     */
    public void notifyMissedCallP(DispatchCallMissedEvent dcme){
        AsyncResult ar = new AsyncResult(null, dcme, null);

        mDispatchMissedCallRegistrants.notifyRegistrants(ar);
    }


    public void registerForVoiceNotesStatusNotification(Handler h, int what, Object obj) {
        mDispatchVoiceNotesStatusRegistrants.add(h, what, obj);
    }

    public void unregisterForVoiceNotesStatusNotification(Handler h) {
        mDispatchVoiceNotesStatusRegistrants.remove(h);
    }

    /**
     * Passes the voice-notes status data through as the result.
     */
    public void notifyVoiceNotesStatusP(VoiceNotesStatusData vnStatus) {
        AsyncResult ar = new AsyncResult(null, vnStatus, null);

        mDispatchVoiceNotesStatusRegistrants.notifyRegistrants(ar);
    }


    public void registerForVoiceNotesAvailableNotification(Handler h, int what, Object obj) {
        mDispatchVoiceNotesAvailableRegistrants.add(h, what, obj);
    }

    public void unregisterForVoiceNotesAvailableNotification(Handler h) {
        mDispatchVoiceNotesAvailableRegistrants.remove(h);
    }

    /**
     * Passes the voice-notes get response through unchanged.
     */
    public void notifyVoiceNotesAvailableP(VoiceNotesGetResponse vnGetResult) {
        AsyncResult ar = new AsyncResult(null, vnGetResult, null);

        mDispatchVoiceNotesAvailableRegistrants.notifyRegistrants(ar);
    }


    public void registerForCapabilityRequestStatus(Handler h, int what, Object obj) {
        mDispatchCapabilityRequestStatusRegistrants.add(h, what, obj);
    }

    public void unregisterForCapabilityRequestStatus(Handler h) {
        mDispatchCapabilityRequestStatusRegistrants.remove(h);
    }

    /**
     * Passes the capability request status object through as the result.
     */
    public void notifyCapabilityRequestStatusP(CapbilityRequestStatus capReqStatus) {
        AsyncResult ar = new AsyncResult(null, capReqStatus, null);

        mDispatchCapabilityRequestStatusRegistrants.notifyRegistrants(ar);
    }

	/**
	 * Implements the Dispatch interface method using add, the same way as the other add-based
	 * lists.
	 */
	@Override
	public void registerForSharedLocationReceived(Handler h, int what,
			Object obj) {
		mSharedLocationReceivedRegistrants.add(h, what, obj);

	}

	@Override
	public void unregisterForSharedLocationReceived(Handler h) {
		mSharedLocationReceivedRegistrants.remove(h);
	}

	/**
	 * Also declared in the Dispatch interface, as the override marks, so outside callers can
	 * trigger this notification too.
	 */
	@Override
	public void notifySharedLocationReceivedP(SharedLocation location) {
		AsyncResult ar = new AsyncResult(null, location, null);

		mSharedLocationReceivedRegistrants.notifyRegistrants(ar);
	}

	/**
	 * Registration for audio-quality scores, again through add.
	 */
	@Override
	public void registerForListenerAudioQualityScore(Handler h, int what,
	        Object obj) {
	    mAudioQualityScoreRegistrants.add(h, what, obj);
	}

	@Override
	public void unregisterForListenerAudioQualityScore(Handler h) {
	    mAudioQualityScoreRegistrants.remove(h);
	}
	
	/**
	 * Reports a listener audio-quality score to every registered handler.
	 */
	public void notifyListenerAudioQualityScoreP(AudioQuality score){
	    AsyncResult ar = new AsyncResult(null, score, null);

        mAudioQualityScoreRegistrants.notifyRegistrants(ar);
	}

    /**
     * Returns the Context passed to the constructor, which may be null if a subclass passed null.
     */
    public Context getContext(){
        return mContext;
    }

}
