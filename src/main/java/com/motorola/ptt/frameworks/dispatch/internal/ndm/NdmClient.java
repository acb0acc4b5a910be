/*
 * Wraps a native dispatch engine for two Java listeners. Java reaches the engine through the
 * native methods, and events are delivered through the public non-native notify, state, timer,
 * keep-alive, wake-lock and logging methods. Most of these forward the same arguments to the NDM
 * listener and then to the XMPP listener; getMaxKeepAliveWaitTime and printEndUserLogNative use
 * only the NDM listener, and notifyListenerAudioQualityScore only the XMPP one. Both listeners
 * must be registered through init(listener, mode) before native init runs, and no forwarding
 * method checks for null, so every event must come after both registrations.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;

import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;

public class NdmClient {

    /**
     * Listener registered with NDM_MODE; it is also the only source for the keep-alive wait time
     * and for end-user log output.
     */
    private NdmClientListener ndmClientListener;
    /**
     * Listener registered with XMPP_MODE; it is the only one told the audio quality score.
     */
    private NdmClientListener xmppClientListener;

    /**
     * Native setup, called from the public init only after both listeners are non-null; the public
     * overload has the same name but takes arguments.
     */
    private native void init();

    public native void enableQualityInd(boolean enabled);

    // mode 1 registers the NDM listener, mode 2 the XMPP listener; native init runs once both are set
    public void init(NdmClientListener mClientListener, int mode) {

        // A mode matching neither constant stores nothing, yet the readiness check below still
        // runs, so it can still start native init if both listeners were already set.
        if (mode == DispatchBaseCommands.NDM_MODE)
        {
             ndmClientListener = mClientListener;
        }
        else if (mode == DispatchBaseCommands.XMPP_MODE)
        {
            xmppClientListener = mClientListener;
        }

        // The check runs on every call, so registering either listener again after both are set
        // starts native init a second time.
        if ((ndmClientListener != null) && (xmppClientListener != null))
        {
              init();
        }
    }

    public native int connect(NdmConfigData ndmConfigData);
    public native int disconnect(boolean graceful);
    public native int connectXmpp();

    public native void setEvrcParams(int evrcParams, int Frames);

    public native void setCallJid(String jid);
    public native void setCallID(long callID);

    public native int dialGroup();
    public native int dialPrivate(int targetPTTId, int target_MS_Min, int target_MS_Max);
    public native int dialCallAlert(int targetPTTId, int target_MS_Min, int target_MS_Max);

    public native int requestFloor();
    public native int releaseFloor();
    public native void createLocalVoiceStream();
    public native void createVoiceStream(String srcId, int srcPttId);
    public native void FDSetSpeakerphoneState(boolean on);
    public native void muteDuplexMicrophone(boolean on);
    public native void destroyVoiceStream();
    public native void destroyLocalVoiceStream();
    public native void setVoiceStreamState(int state, int transport, int vocoder, int timeout);

    /**
     * Passes -1 as the timeout argument to the native four-argument setVoiceStreamState.
     */
    public void setVoiceStreamState(int state, int transport, int vocoder) {
        setVoiceStreamState(state, transport, vocoder, -1);
    }

    public native void setLocalVoiceStreamState(int state, int transport);
    public native void setVoiceStreamStateDuplex(int state, int transport, int vocoder, android.content.Context con);
    public native void setLocalVocoder(int vocoder);
    public native int getSuportedVocoders();
    public native int affiliateGroup(int pttId);

    public native int getCurrentPosition();
    public native int setTalkgroupSilent(boolean talkgroupSilent);
    public native void setCurrentPosition(int position);
    public native void setVocoder(int vocoderId);
    public native int maskService(int service, int major, int minor);
    public native int abort();
    /**
     * Takes the same alarmId and seconds pair that scheduleAlarmManagerTimer hands on to the
     * listeners.
     */
    public native void onAlarmManagerTimeout(int alarmId, int seconds);
    public native int initVoiceNote(int record, String strFileName);
    public native int recordedDataReady(short[] data, int count);
    public native void setVoiceNotePause(boolean forcePause);
    /**
     * Static natives like this one need no NdmClient instance.
     */
    public native static void setActiveAudioAccessory(int headset);
    public native void setNativeVolume(int stream_type_);
    public native void setNativeAppPath(String path_);
    public native String getDispatchId();
    public native void tick();
    public native void statLogAudioCreate();
    public native void statLogAudioReset();
    public native void statLogAudioDestroy();
    public native void statLogAudioPrint();
    public native int statLogAudioGetSum();
    public native int statLogAudioGetCDFN();
    public native void statLogAudioPopulate(StatisticsLogger.FloorRecord.PacketSummary packetSum);
    public native void statLogAudioPopulateMedia(StatisticsLogger.CallRecord.mediaRecord media);

    public native static int saveAudioEqCoeffs(short coeffarray[], int vocoderHandle, int resolution, int action);

    public native static void setNsTuningMode(boolean on);
    public native static void setEndUserLoggingNative(int logLevel);
    public native void setNativeLogLevel(int logLevel);
    public native static void setLocalPresenceState(int onlineState);


    /**
     * Calls the NDM listener first, then the XMPP listener; if the first call throws, the second
     * is never made. The notify methods below keep the same order unless noted.
     */
    public void stateChangeEvent(int state, int prevState, int event) {

        ndmClientListener.stateChangeEvent(state, prevState, event);
        xmppClientListener.stateChangeEvent(state, prevState, event);

    }

    public void notifyRSDisabled() {

        ndmClientListener.notifyRSDisabled();
        xmppClientListener.notifyRSDisabled();

    }

    public void notifyGCRequest() {

        ndmClientListener.notifyGCRequest();
        xmppClientListener.notifyGCRequest();

    }

    /**
     * The role code char is passed to both listeners unchanged and is not interpreted here.
     */
    public void notifyGCReceivePagingRequest(char callRoleType) {

        ndmClientListener.notifyGCReceivePagingRequest(callRoleType);
        xmppClientListener.notifyGCReceivePagingRequest(callRoleType);

    }

    public void notifyGCPagingResponse() {

        ndmClientListener.notifyGCPagingResponse();
        xmppClientListener.notifyGCPagingResponse();

    }

    public void notifyGCChannelLockedLocal() {

        ndmClientListener.notifyGCChannelLockedLocal();
        xmppClientListener.notifyGCChannelLockedLocal();

    }

    /**
     * Both the UFMI string and the modifier char reach each listener in the same order.
     */
    public void notifyGCChannelLockedRemote(String ufmi,char call_modifer) {

        ndmClientListener.notifyGCChannelLockedRemote(ufmi,call_modifer);
        xmppClientListener.notifyGCChannelLockedRemote(ufmi,call_modifer);

    }

    public void notifyGCOpenChannel(char callRoleType) {

        ndmClientListener.notifyGCOpenChannel(callRoleType);
        xmppClientListener.notifyGCOpenChannel(callRoleType);

    }

    public void notifyGCUpdateRequest() {

        ndmClientListener.notifyGCUpdateRequest();
        xmppClientListener.notifyGCUpdateRequest();

    }

    /**
     * The completion reason char is forwarded as-is to both listeners.
     */
    public void notifyGCComplete(char callCompletionReason) {

        ndmClientListener.notifyGCComplete(callCompletionReason);
        xmppClientListener.notifyGCComplete(callCompletionReason);

    }

    public void notifyGCEot() {

        ndmClientListener.notifyGCEot();
        xmppClientListener.notifyGCEot();

    }

    public void notifyGCMsgTimeout() {

        ndmClientListener.notifyGCMsgTimeout();
        xmppClientListener.notifyGCMsgTimeout();

    }

    public void notifyPCRequest(String ufmi) {

        ndmClientListener.notifyPCRequest(ufmi);
        xmppClientListener.notifyPCRequest(ufmi);

    }

    public void notifyPCReceivePagingRequest(String callerUFMI) {

        ndmClientListener.notifyPCReceivePagingRequest(callerUFMI);
        xmppClientListener.notifyPCReceivePagingRequest(callerUFMI);

    }

    public void notifyPCPagingResponse() {

        ndmClientListener.notifyPCPagingResponse();
        xmppClientListener.notifyPCPagingResponse();

    }

    public void notifyPCChannelLockedLocal() {

        ndmClientListener.notifyPCChannelLockedLocal();
        xmppClientListener.notifyPCChannelLockedLocal();

    }

    public void notifyPCChannelLockedRemote() {

        ndmClientListener.notifyPCChannelLockedRemote();
        xmppClientListener.notifyPCChannelLockedRemote();

    }

    public void notifyPCOpenChannel() {

        ndmClientListener.notifyPCOpenChannel();
        xmppClientListener.notifyPCOpenChannel();

    }

    public void notifyPCUpdateRequest() {

        ndmClientListener.notifyPCUpdateRequest();
        xmppClientListener.notifyPCUpdateRequest();

    }

    public void notifyPCComplete(char callCompletionReason) {

        ndmClientListener.notifyPCComplete(callCompletionReason);
        xmppClientListener.notifyPCComplete(callCompletionReason);

    }

    public void notifyPCEot() {

        ndmClientListener.notifyPCEot();
        xmppClientListener.notifyPCEot();

    }

    public void notifyPCMsgTimeout() {

        ndmClientListener.notifyPCMsgTimeout();
        xmppClientListener.notifyPCMsgTimeout();

    }

    public void notifyCallAlertRequest(String ufmi) {

        ndmClientListener.notifyCallAlertRequest(ufmi);
        xmppClientListener.notifyCallAlertRequest(ufmi);

    }

    public void notifyCallAlertPagingRequest(String ufmi, char returncallAlertCode) {

        // The UFMI string and the return code char go unchanged to both listeners.
        ndmClientListener.notifyCallAlertPagingRequest(ufmi, returncallAlertCode);
        xmppClientListener.notifyCallAlertPagingRequest(ufmi, returncallAlertCode);

    }

    public void notifyCallAlertComplete(char callCompletionReason) {

        ndmClientListener.notifyCallAlertComplete(callCompletionReason);
        xmppClientListener.notifyCallAlertComplete(callCompletionReason);

    }
    public void notifyCallAlertPagingResponse(String ufmi) {

        ndmClientListener.notifyCallAlertPagingResponse(ufmi);
        xmppClientListener.notifyCallAlertPagingResponse(ufmi);

    }

    public void notifyCallAlertMsgTimeout() {

        ndmClientListener.notifyCallAlertMsgTimeout();
        xmppClientListener.notifyCallAlertMsgTimeout();

    }

    /**
     * All four strings and the tg_mode char are handed on in the same order; null strings are not
     * checked here.
     */
    public void notifyUpdRegistrationAccept(String ufmi, char tg_mode, String service_config_version, String Asg1Ip,String Asg2Ip) {

        ndmClientListener.notifyUpdRegistrationAccept(ufmi, tg_mode, service_config_version,Asg1Ip, Asg2Ip);
        xmppClientListener.notifyUpdRegistrationAccept(ufmi, tg_mode, service_config_version,Asg1Ip,Asg2Ip);

    }

    public void notifyUpdRegistrationReject(char cause) {

        ndmClientListener.notifyUpdRegistrationReject(cause);
        xmppClientListener.notifyUpdRegistrationReject(cause);

    }

    public void notifyUpdRegistrationRequest(String ufmi, char tg_mode) {

        ndmClientListener.notifyUpdRegistrationRequest(ufmi, tg_mode);
        xmppClientListener.notifyUpdRegistrationRequest(ufmi, tg_mode);

    }

    public void notifyUpdRegistrationTimeout() {

        ndmClientListener.notifyUpdRegistrationTimeout();
        xmppClientListener.notifyUpdRegistrationTimeout();

    }

    public void notifyMissedPCReceived(String callerUFMI) {

        ndmClientListener.notifyMissedPCReceived(callerUFMI);
        xmppClientListener.notifyMissedPCReceived(callerUFMI);

    }

    public void notifyMissedGCReceived() {

        ndmClientListener.notifyMissedGCReceived();
        xmppClientListener.notifyMissedGCReceived();

    }

    /**
     * Both listeners' scheduleNdmAlarmManagerTimer receive the same alarmId and seconds.
     */
    public void scheduleAlarmManagerTimer(int alarmId, int seconds) {

        ndmClientListener.scheduleNdmAlarmManagerTimer(alarmId, seconds);
        xmppClientListener.scheduleNdmAlarmManagerTimer(alarmId, seconds);

    }

    /**
     * The timerId goes unchanged to both listeners' cancelNdmAlarmManagerTimer.
     */
    public void cancelAlarmManagerTimer(int timerId) {

        ndmClientListener.cancelNdmAlarmManagerTimer(timerId);
        xmppClientListener.cancelNdmAlarmManagerTimer(timerId);

    }

    public void notifyNoAudioPacketsReceived(int timeout) {

          // The timeout value is passed to both listeners exactly as received.
          ndmClientListener.notifyNoAudioPacketsReceived(timeout);
          xmppClientListener.notifyNoAudioPacketsReceived(timeout);

    }

    /**
     * Returns only the NDM listener's value; the XMPP listener is never asked, and this throws if
     * the NDM listener is still null.
     */
    public int getMaxKeepAliveWaitTime() {

         return ndmClientListener.getMaxKeepAliveWaitTime();

    }

    public void notifyNatProcedureComplete() {

        ndmClientListener.notifyNatProcedureComplete();
        xmppClientListener.notifyNatProcedureComplete();

    }

    public void notifyPreNatPCPagingRequest(String ufmi) {

        ndmClientListener.notifyPreNatPCPagingRequest(ufmi);
        xmppClientListener.notifyPreNatPCPagingRequest(ufmi);

    }

    public void notifyPreNatGCPagingRequest(char call_modifier) {

        ndmClientListener.notifyPreNatGCPagingRequest(call_modifier);
        xmppClientListener.notifyPreNatGCPagingRequest(call_modifier);

    }



    public void notifyNatTimeoutOnPageReq() {

        ndmClientListener.notifyNatTimeoutOnPageReq();
        xmppClientListener.notifyNatTimeoutOnPageReq();

    }

    /**
     * Status, port and IP string are passed unchanged to both listeners.
     */
    public void notifyBindingRequestComplete(int status, int port, String ip) {

        ndmClientListener.notifyBindingRequestComplete(status, port, ip);
        xmppClientListener.notifyBindingRequestComplete(status, port, ip);

    }

    public void notifyBindingInvalidated() {

        ndmClientListener.notifyBindingInvalidated();
        xmppClientListener.notifyBindingInvalidated();

    }

    /**
     * Both listeners receive the same timerId and timeout in milliseconds; releaseTimedWakeLock
     * below takes the same timerId.
     */
    public void acquireTimedWakeLock(int timerId, int timeoutMilliseconds) {

        ndmClientListener.acquireTimedWakeLock(timerId, timeoutMilliseconds);
        xmppClientListener.acquireTimedWakeLock(timerId, timeoutMilliseconds);

    }

    public void releaseTimedWakeLock(int timerId) {

        ndmClientListener.releaseTimedWakeLock(timerId);
        xmppClientListener.releaseTimedWakeLock(timerId);
    }

    /**
     * Unlike the other notifications, this one reaches only the XMPP listener.
     */
    public void notifyListenerAudioQualityScore(int mos) {

        xmppClientListener.notifyListenerAudioQualityScore(mos);
   }

    /**
     * Only the NDM listener receives the tag and message; the XMPP listener gets no log lines.
     */
    public void printEndUserLogNative(String tag, String msg) {
        ndmClientListener.printEndUserLogNative(tag,msg);
    }

}
