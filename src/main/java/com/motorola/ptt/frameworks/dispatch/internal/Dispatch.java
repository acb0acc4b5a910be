/*
 * Declares the contract of a push-to-talk dispatch service that spans several technologies. It
 * covers attaching and detaching, dialing group, private, crowd and call-alert calls, affiliating
 * to talkgroups, reading service and call state, and ping diagnostics. Clients learn of changes by
 * registering an Android Handler with a message code and a user object for each kind of event, and
 * they later unregister that Handler. Several operations have overloads that take an explicit
 * Technology. The dial and full-duplex methods declare DispatchCallStateException.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.os.Handler;

import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SharedLocation;

public interface Dispatch {

    /**
     * Names the transport that a call, an affiliation or a service-state query refers to; UNKNOWN
     * is a listed value in its own right.
     */
    enum Technology {
        UNKNOWN,
        IDEN,
        POC,
        NDM,
        QCHAT,
        OMICRON
    }
    
    /**
     * Coarse state with two values, returned by getDispatchState and observable through
     * registerForDispatchStateChanged.
     */
    enum DispatchState {
        IDLE,
        IN_DISPATCH
    }

    DispatchServiceState getDispatchServiceState();

    DispatchServiceState getDispatchServiceState(Technology tech);

    DispatchState getDispatchState();

    void attach(boolean fullAttach);

    void attach();

    void detach(boolean silent);

    /**
     * Register and unregister methods come in pairs: each register method takes the Handler, the
     * message code it will receive and a user object, and the matching unregister method takes
     * only the Handler.
     */
    void registerForAttachStatusChanged(Handler h, int what, Object obj);

    void unregisterForAttachStatusChanged(Handler h);

    void reattachXmpp();

    void acceptFullDuplex() throws DispatchCallStateException;

    void rejectFullDuplex() throws DispatchCallStateException;

    DispatchConnection dialCrowd(String phoneNumber) throws
        DispatchCallStateException;

    DispatchConnection dialGroup(int talkgroup, int duplexMode) throws
        DispatchCallStateException;

    DispatchConnection dialGroup(int talkgroup, int duplexMode, Technology tech)
        throws DispatchCallStateException;

    DispatchConnection dialPrivate(String phoneNumber, Technology tech) throws
        DispatchCallStateException;

    void registerForDispatchStateChanged(Handler h, int what, Object obj);

    void unregisterForDispatchStateChanged(Handler h);

    void registerForIncomingDispatchConnection(Handler h, int what, Object obj);

    void unregisterForIncomingDispatchConnection(Handler h);

    void registerForDispatchCallStatus(Handler h, int what, Object obj);

    void unregisterForDispatchCallStatus(Handler h);

    void registerForDispatchDisconnect(Handler h, int what, Object obj);

    void unregisterForDispatchDisconnect(Handler h);

    void registerForDispatchServiceStateChanged(Handler h, int event,
            Object obj);

    void unregisterForDispatchServiceStateChanged(Handler h);

    void registerForListenerAudioQualityScore(Handler h, int event, Object obj);

    void unregisterForListenerAudioQualityScore(Handler h);

    void registerForAffiliationChanged(Handler h, int event, Object obj);

    void unregisterForAffiliationChanged(Handler h);

    void registerForMissedCallNotification(Handler h, int event, Object obj);

    void unregisterForMissedCallNotification(Handler h);

    void registerForSharedLocationReceived(Handler h, int event, Object obj);

    void unregisterForSharedLocationReceived(Handler h);

    void registerForVoiceNotesAvailableNotification(Handler h, int event,
            Object obj);

    void unregisterForVoiceNotesAvailableNotification(Handler h);

    void registerForVoiceNotesStatusNotification(Handler h, int event,
            Object obj);

    void unregisterForVoiceNotesStatusNotification(Handler h);

    void notifySharedLocationReceivedP(SharedLocation sl);

    void postVoiceNotesToHttpServer(String uri, String url);

    void setRadioDormant();

    String getIpDispatchNetworkDescription();

    void sendLocation(String groupCallId, SharedLocation sl);

    void sendCapabilityReq(String groupCallId);

    int getIpDispatchNetworkType();

    String getDispatchId();

    void setDispatchId(String dispatchId);

    DispatchCall getForegroundDispatchCall();

    void affiliateGroup(String groupId);

    void affiliateGroup(String groupId, Technology tech);

    void disableDig();

    void setNativeLogLevel(int level);

    /**
     * A call alert identifies the party by the single string fromTo, and the technology is passed
     * explicitly.
     */
    DispatchConnection dialCallAlert(final String fromTo, Technology tech)
            throws DispatchCallStateException;

    /**
     * Adds a Wi-Fi private-call preference flag to the two-argument dialPrivate.
     */
    DispatchConnection dialPrivate(String phoneNumber, Technology tech,
            boolean preferWifiPrivateCall) throws DispatchCallStateException;

    void setTalkgroupSilentSetting(boolean setting);

    boolean getTalkgroupSilentSetting();

    /**
     * The talkgroup ID here is an int, while affiliateGroup takes the group ID as a String.
     */
    int getLastSelectTalkgroupID();

    void setLastSelectTalkgroupID(int talkgroupID);

    String getSIMSubscriptionInfo();

    String getCurrentMccMnc();

    boolean getBackgroundDataState();

    boolean isXmppConnected();

    /**
     * The startSandPing overloads drop trailing arguments in turn, first payload and then address;
     * stopSandPing takes only the family.
     */
    void startSandPing(int family, String address, final int count,
            final String payload);

    void startSandPing(int family, String address, final int count);

    void startSandPing(int family, final int count);

    void stopSandPing(int family);

    void stopNonInCallSandPings();

    void maskIncomingDispatchCallOnAlternativeTech(Technology technology, boolean disable );

    void foregroundStateChanged(boolean foreground);

    void maskServices(int disabledFlags, boolean disabled, int requestType);

    void validatePtxAuthentication();
}
