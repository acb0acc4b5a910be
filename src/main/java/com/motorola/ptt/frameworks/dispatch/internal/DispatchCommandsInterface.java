/*
 * Declares the command surface of a dispatch back end in two parts. Requests carry a Message for
 * the asynchronous reply. Register and unregister pairs let a Handler receive events as messages
 * with its own what code and tag. DispatchBaseCommands implements the event-registration part and
 * leaves the requests to its subclasses. Unregister methods take only the Handler.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.frameworks.dispatch.internal.iden.ServiceMaskTracker;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SharedLocation;

public interface DispatchCommandsInterface {
    /**
     * In DispatchBaseCommands these two keep a single target each, so a later call replaces the
     * earlier one, and neither has an unset method.
     */
    public void setOnCallSent(Handler h, int what, Object obj);  
    public void setOnCallStatus(Handler h, int what, Object obj);

    public void setOnCallRing(Handler h, int what, Object obj);
    public void unSetOnCallRing(Handler h);
    
    /**
     * Requests report completion through the given Message. DispatchBaseCommands.unsupported shows
     * the failure form: an AsyncResult whose exception is a CommandException.
     */
    public void hangupDispatch(int callId, Message result);    
    public void hangupDispatch(Message result);
    
    public void dialPrivate(String ufmi, Message result, boolean fullDuplex);    
    public void dialGroup(int talkgroupId, int service, Message result);    
    public void upgradeToFullDuplex(Message result);
    public void requestFloor(int callId, Message result);
    public void requestFloor(Message result);
    public void releaseFloor(int callId, Message result);
    public void releaseFloor(Message result);
    
    public void startBindingRequest();
    
    public void voteToGoDormant();
    
    public void setTalkgroupSilent(boolean silent);
    
    public void detach(Message result, boolean autoReattach);
    public void attach(int domain, boolean authOverride, boolean authorize, int timeout);
    public void maskService(int service, boolean mask);
    public void resetNumAuthenticationFailures();
    
    public void affiliateGroup(String talkGroupId, Message result);

    public void dialCallAlert(String ufmi, Message result);
    public void dialCrowd(String crowd, Message result);
    
    // flag indicating iface initialization
    public boolean isInterfaceConfigured();
    
    public void respondToFullDuplex(boolean accept);
    
    public boolean isAuthenticated();
    public boolean isAuthorized();
    public Dispatch.Technology getDispatchTechnology();
    public String getDispatchId();
    
    /**
     * Call-state, call-ended and busy registrations have no unregister counterpart, so a Handler
     * added to them stays registered.
     */
    public void registerForDispatchCallStateChanged(Handler h, int what, Object obj);

    public void registerForNetworkStateChanged(Handler h, int what, Object obj);
    public void unregisterForNetworkStateChanged(Handler h);
 
    public void registerForCallEnded(Handler h, int what, Object obj);
    public void registerForDispatchBusy(Handler h, int what, Object obj);
    
    public void sendBulkEarlyWakeup(String groupId, int message);
    public void sendEarlyWakeup(String ufmi, int message);
    
    public void sendCapabilityReq(String destUfmi);
    public void registerForCapabilityRequestStatus(Handler h, int what, Object obj);
    public void unregisterForCapabilityRequestStatus(Handler h);
    
    public void registerForVoiceNotesStatus(Handler h, int what, Object obj);
    public void unregisterForVoiceNotesStatus(Handler h);
    public void registerForVoiceNotesAvailable(Handler h, int what, Object obj);
    public void unregisterForVoiceNotesAvailable(Handler h);

    /**
     * Missed-call and shared-location events each keep one target in DispatchBaseCommands, so
     * registering again replaces the previous one.
     */
    public void registerForMissedCallEvents(Handler h, int what, Object obj);
    public void unregisterForMissedCallEvents(Handler h);

    public void registerForSharedLocationReceived(Handler h, int what, Object obj);
    public void unregisterForSharedLocationReceived(Handler h);

    public void sendLocation(String destUfmi, SharedLocation loc);
    
    /**
     * DispatchBaseCommands only stores the tracker; setting it sends no event.
     */
    public void setServiceMaskTracker(ServiceMaskTracker tracker);

    public void registerForCrowdCreated(Handler h, int what, Object obj);
    public void unregisterForCrowdCreated(Handler h);
    public void registerForCrowdDeleted(Handler h, int what, Object obj);
    public void unregisterForCrowdDeleted(Handler h);
    public void registerForCrowdUpdated(Handler h, int what, Object obj);
    public void unregisterForCrowdUpdated(Handler h);

    public void registerForListenerAudioQualityScore(Handler h, int what, Object obj);
    public void unregisterForListenerAudioQualityScore(Handler h);

    public void registerForContactDiscoveryResponse(Handler h, int what, Object obj);
    public void unregisterForContactDiscoveryResponse(Handler h);
    
    public void setNativeLogLevel(int logLevel);
    
    public void sendMyinfoXmpp(String data);
}
