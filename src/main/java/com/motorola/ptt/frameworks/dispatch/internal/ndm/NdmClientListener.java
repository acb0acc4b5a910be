/*
 * Java side of the native NDM client. It receives state transitions, GC, PC and call alert
 * progress, registration results, NAT and binding outcomes and audio quality scores. It also
 * serves what the native code asks of the platform: alarms, timed wake locks, a keep-alive limit
 * and end-user logging. Most methods are one-way notices, and only getMaxKeepAliveWaitTime returns
 * a value.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

/**
 * Callbacks of the native NDM client, as NdmClient forwards them to its NDM and XMPP listeners.
 */
public interface NdmClientListener {

    /**
     * Gives the new state, the previous state and the event that caused the move, all as int
     * codes.
     */
    void stateChangeEvent(int state, int prevState, int event);

    void notifyRSDisabled();

    void notifyGCRequest();

    /**
     * Call role, call modifier and completion reason parameters here and below are single char
     * codes, not enums.
     */
    void notifyGCReceivePagingRequest(char callRoleType);

    void notifyGCPagingResponse();

    void notifyGCChannelLockedLocal();

    void notifyGCChannelLockedRemote(String ufmi, char callModifier);

    void notifyGCOpenChannel(char callRoleType);

    void notifyGCUpdateRequest();

    void notifyGCComplete(char callCompletionReason);

    void notifyGCEot();

    void notifyGCMsgTimeout();

    void notifyPCRequest(String ufmi);

    void notifyPCReceivePagingRequest(String callerUfmi);

    void notifyPCPagingResponse();

    void notifyPCChannelLockedLocal();

    void notifyPCChannelLockedRemote();

    void notifyPCOpenChannel();

    void notifyPCUpdateRequest();

    void notifyPCComplete(char callCompletionReason);

    void notifyPCEot();

    void notifyPCMsgTimeout();

    void notifyCallAlertRequest(String ufmi);

    void notifyCallAlertPagingRequest(String ufmi, char returnCallAlertCode);

    void notifyCallAlertComplete(char callCompletionReason);

    void notifyCallAlertPagingResponse(String ufmi);

    void notifyCallAlertMsgTimeout();

    void notifyUpdRegistrationAccept(String ufmi, char tgMode, String serviceConfigVersion,
            String asg1Ip, String asg2Ip);

    void notifyUpdRegistrationReject(char cause);

    void notifyUpdRegistrationRequest(String ufmi, char tgMode);

    void notifyUpdRegistrationTimeout();

    void notifyMissedPCReceived(String callerUfmi);

    void notifyMissedGCReceived();

    /**
     * Unlike the notify callbacks, these ask the implementation to act: schedule an alarm by id
     * with a delay in seconds, or cancel one by id.
     */
    void scheduleNdmAlarmManagerTimer(int alarmId, int seconds);

    void cancelNdmAlarmManagerTimer(int timerId);

    void notifyNoAudioPacketsReceived(int timeout);

    /**
     * The only method that returns a value to the caller.
     */
    int getMaxKeepAliveWaitTime();

    void notifyNatProcedureComplete();

    void notifyPreNatPCPagingRequest(String ufmi);

    void notifyPreNatGCPagingRequest(char callModifier);

    void notifyNatTimeoutOnPageReq();

    void notifyBindingRequestComplete(int status, int port, String ip);

    void notifyBindingInvalidated();

    /**
     * Timed wake locks are keyed by a timer id and take their timeout in milliseconds, while
     * alarms use seconds.
     */
    void acquireTimedWakeLock(int timerId, int timeoutMilliseconds);

    void releaseTimedWakeLock(int timerId);

    void notifyListenerAudioQualityScore(int mos);

    void printEndUserLogNative(String tag, String msg);
}
