/*
 * Acts as the dispatch phone that sits in front of a call tracker, a service-state tracker, a SAND
 * pinger and up to two command interfaces, one for NDM and one for XMPP (the OMICRON technology).
 * Public calls are mostly passed straight to the tracker that owns that concern. The
 * package-private notify methods carry tracker events back into the base class notification paths.
 * Overloads that take no technology choose NDM, except crowd calls, which always use OMICRON. The
 * XMPP and NDM interfaces are cast to their concrete classes for features that only those classes
 * offer.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.AttachInfo;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchAffilInfo;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchPhoneBase;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.CapbilityRequestStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.vn.VoiceNotesGetResponse;

public class IdenDispatchPhone extends DispatchPhoneBase {

  static final String LOG_TAG = "Omega";

  /**
   * Owns call state, and is read directly for the dispatch state and foreground call.
   */
  IdenCallTracker mCT;
  SandPinger mSandPinger;
  /**
   * Handles attach, detach, affiliation and network queries for both technologies.
   */
  IdenServiceStateTracker mSST;
  /**
   * Null when the NDM command interface was not supplied.
   */
  ServiceMaskTracker mNdmServiceMaskTracker;
  /**
   * Null when the XMPP command interface was not supplied.
   */
  ServiceMaskTracker mXmppServiceMaskTracker;

  DispatchCommandsInterface mNdmRil;
  DispatchCommandsInterface mXmppRil;

  /**
   * Either command interface may be null; the matching mask tracker is then left null, and only
   * the mask, log-level and talkgroup-silent paths check for that.
   */
  public IdenDispatchPhone(Context context,
      DispatchCommandsInterface ndmRil, DispatchCommandsInterface xmppRil) {
    super(context);

    mNdmRil = ndmRil;
    mXmppRil = xmppRil;

    // The command interfaces are assigned before these helpers receive this, so the fields are
    // already set if their constructors read them.
    mSandPinger = new SandPinger(this);
    mCT = new IdenCallTracker(this);

    mSST = new IdenServiceStateTracker(this);

    if (mNdmRil != null) {
      mNdmServiceMaskTracker = new ServiceMaskTracker(mNdmRil, Dispatch.Technology.NDM);
    }

    if (mXmppRil != null) {
      mXmppServiceMaskTracker = new ServiceMaskTracker(
          mXmppRil,
          Dispatch.Technology.OMICRON);
    }
  }

  /* package */void notifyNewIncomingDispatchConnection(DispatchConnection c) {
    notifyNewIncomingDispatchConnectionP(c);
  }

  /* package */void notifyDispatchCallStatus(DispatchCallStatusData data) {
    notifyDispatchCallStatusP(data);
  }

  /* package */void notifyDispatchDisconnect(DispatchConnection cn) {
    // Unlike the other notify methods, this one notifies the disconnect registrants directly, with
    // the connection as the result.
    mDispatchDisconnectRegistrants.notifyResult(cn);
  }

  /* package */void notifyDispatchServiceStateChanged(DispatchServiceState dss) {
    notifyDispatchServiceStateChangedP(dss);
  }

  /* package */void notifyAttachStatusChanged(AttachInfo attachInfo) {
    OLog.d(LOG_TAG, "notifyAttachStatusChanged(" + attachInfo + ")");
    notifyAttachStatusChangedP(attachInfo);
  }

  /* package */void notifyAffiliationChanged(DispatchAffilInfo dispatchAffilInfo) {
    notifyAffiliationChangedP(dispatchAffilInfo);
  }

  /* package */void notifyMissedCall(DispatchCallMissedEvent dcme) {
    notifyMissedCallP(dcme);
  }

  /* package */void notifyVoiceNotesStatus(VoiceNotesStatusData vnStatus) {

    notifyVoiceNotesStatusP(vnStatus);
  }

  /* package */void notifyVoiceNotesAvailable(VoiceNotesGetResponse vnGetResult) {
    notifyVoiceNotesAvailableP(vnGetResult);
  }

  /* package */void notifyCapabilityRequestStatus(CapbilityRequestStatus capReqStatus) {
    notifyCapabilityRequestStatusP(capReqStatus);
  }

  /* package */void notifyListenerAudioQualityScore(AudioQuality score) {
    notifyListenerAudioQualityScoreP(score);
  }

  /* package */void notifyDispatchCallStateChanged(DispatchCall.State state) {
    notifyDispatchCallStateChangedP(state);
  }

  @Override
  public DispatchConnection dialPrivate(String phoneNumber, Dispatch.Technology tech)
      throws DispatchCallStateException {
    // The two-argument form always dials half duplex.
    return mCT.dialPrivate(phoneNumber, tech, false /* fullDuplex */);
  }

  @Override
  public DispatchConnection dialPrivate(String phoneNumber, Dispatch.Technology tech, boolean fullDuplex)
      throws DispatchCallStateException {
    return mCT.dialPrivate(phoneNumber, tech, fullDuplex);
  }

  @Override
  public DispatchConnection dialCrowd(String phoneNumber) throws DispatchCallStateException {
    return mCT.dialCrowd(phoneNumber, Dispatch.Technology.OMICRON);
  }

  @Override
  public DispatchConnection dialGroup(int domain, int area) throws DispatchCallStateException {
    // The two-argument form always groups over NDM.
    return dialGroup(domain, area, Dispatch.Technology.NDM);
  }

  @Override
  public DispatchConnection dialGroup(int domain, int area, Dispatch.Technology tech)
      throws DispatchCallStateException {
    // The call tracker decides how the domain and area pair is turned into a group call on the
    // given technology.
    return mCT.dialGroup(domain, area, tech);
  }

  @Override
  public DispatchConnection dialCallAlert(String number, Dispatch.Technology tech)
        throws DispatchCallStateException {
    return mCT.dialCallAlert(number, tech);
  }

  @Override
  public void affiliateGroup(String groupNumber) {
    // The one-argument form always affiliates over NDM.
    affiliateGroup(groupNumber, Dispatch.Technology.NDM);
  }

  @Override
  public void affiliateGroup(String groupNumber, Dispatch.Technology tech) {
    mSST.affiliateGroup(groupNumber, tech);
  }

  @Override
  public DispatchServiceState getDispatchServiceState() {
    MainApp mainApp = MainApp.getInstance();
    // The no-argument query follows the app-wide setting: when outgoing OMICRON calls are forced
    // it reports OMICRON state, otherwise NDM state, so callers see the technology that outgoing
    // calls would use.
    if (mainApp.shouldForceOutgoingOmicronCalls()) {
      return mSST.getDispatchServiceState(Dispatch.Technology.OMICRON);
    } else {
      return mSST.getDispatchServiceState(Dispatch.Technology.NDM);
    }
  }

  @Override
  public DispatchServiceState getDispatchServiceState(Dispatch.Technology tech) {
    return mSST.getDispatchServiceState(tech);
  }

  @Override
  public Dispatch.DispatchState getDispatchState() {
    // Returns the tracker's field as it is now, not a copy taken at some earlier point.
    return mCT.dispatchState;
  }

  @Override
  public DispatchCall getForegroundDispatchCall() {
    return mCT.foregroundDispatchCall;
  }

  @Override
  public int getLastSelectTalkgroupID() {
    // The talkgroup id and the silent flag are read from stored NDM settings, not asked of a
    // command interface.
    return NdmSettings.getInstance(getContext()).getInt(NdmSettings.WIFI_PTT_TALKGROUPID);
  }

  @Override
  public void setLastSelectTalkgroupID(int id) {
  }

  @Override
  public boolean getTalkgroupSilentSetting() {
    return NdmSettings.getInstance(getContext()).getBoolean(NdmSettings.WIFI_PTT_TALKGROUP_SILENT);
  }

  @Override
  public void setTalkgroupSilentSetting(boolean silntSetting) {
    // The silent setting is written through the NDM interface but read back from settings, so a
    // read only shows the change once that settings entry holds the new value.
    if (mNdmRil != null) {
      mNdmRil.setTalkgroupSilent(silntSetting);
    }
  }

  /* call this when you want to mask services on a specific tech */
  public void maskServices(int services, boolean shouldMask, int source, Dispatch.Technology tech) {
    // Any technology other than NDM or OMICRON, or a technology whose tracker is null, is ignored.
    if (tech == Dispatch.Technology.NDM && mNdmServiceMaskTracker != null) {
      mNdmServiceMaskTracker.maskServices(services, shouldMask, source);
    } else if (tech == Dispatch.Technology.OMICRON && mXmppServiceMaskTracker != null) {
      mXmppServiceMaskTracker.maskServices(services, shouldMask, source);
    }
  }

  /* use me if you didn't start the DispatchConnection and want to set the mask on all techs */
  @Override
  public void maskServices(int services, boolean shouldMask, int source) {
    // Applies the same mask to each tracker that exists, so with only one interface configured
    // only that one is masked.
    if (mNdmServiceMaskTracker != null) {
      mNdmServiceMaskTracker.maskServices(services, shouldMask, source);
    }

    if (mXmppServiceMaskTracker != null) {
      mXmppServiceMaskTracker.maskServices(services, shouldMask, source);
    }
  }

  @Override
  public void reattachXmpp() {
    ((XmppRil) mXmppRil).reattach();
  }

  @Override
  public void attach() {
    OLog.v(LOG_TAG, "attach");
    // Same as attach(true).
    mSST.attach(true);
  }

  public void initCallChannel(String targetId) {
    // Invalid UFMIs are rejected without an exception and open no channel.
    if (DispatchNumberUtils.isValidUFMI(targetId, false /*throwOnError*/)) {
      DispatchCall dispatchCall = getForegroundDispatchCall();
      // A foreground connection that is incoming blocks opening an outgoing P2P channel; an
      // outgoing or absent one does not.
      if ((dispatchCall != null) &&
            (dispatchCall.getConnection() != null) &&
            (dispatchCall.getConnection().isIncoming())) {
        // an incoming call is in progress, no channel is opened.
      } else {
        ((XmppRil) mXmppRil).openP2pChannel(targetId);
      }
    }
  }

  public void closeCallChannel() {
    ((XmppRil) mXmppRil).closeOutgoingP2pChannel();
  }

  @Override
  public void validatePtxAuthentication() {
    // The NDM authentication check runs only if the user has turned on IP dispatch; otherwise it
    // is only logged.
    if (mSST.isIpDispatchEnabledByUser()) {
      ((NdmRil) mNdmRil).validatePtxAuthentication();
    } else {
      OLog.v(LOG_TAG,
             "validatePtxAuthentication, isIpDispatchEnabledByUser=false, ignoring");
    }
  }

  @Override
  public String getSIMSubscriptionInfo() {
    return mSST.getSIMSubscriptionInfo();
  }

  @Override
  public void disableDig() {
    mSST.disableDig();
  }

  @Override
  public void attach(boolean force) {
    OLog.v(LOG_TAG, "attach with force: " + force);
    mSST.attach(force);
  }

  @Override
  public void detach(boolean sendDeregRequest) {
    mSST.detach(sendDeregRequest);
  }

  @Override
  public String getDispatchId() {
    // Both the read and the write of the own UFMI go through the NDM interface.
    return ((NdmRil) mNdmRil).getDispatchId();
  }

  @Override
  public void setDispatchId(String ufmi) {
    ((NdmRil) mNdmRil).writeOwnUfmi(ufmi);
  }

  /**
   * Returns null for any other technology, and also for a technology whose interface was null at
   * construction.
   */
  public DispatchCommandsInterface getDispatchCommandsInterface(Dispatch.Technology tech) {
    if (tech == Dispatch.Technology.OMICRON) {
      return mXmppRil;
    } else if (tech == Dispatch.Technology.NDM) {
      return mNdmRil;
    }

    return null;
  }

  @Override
  public String getIpDispatchNetworkDescription() {
    // Describes the IP dispatch network that was last attempted, which may not be the one in
    // service.
    return mSST.getAttemptedIpDispatchNetworkDescription();
  }

  @Override
  public int getIpDispatchNetworkType() {
    return mSST.getAttemptedIpDispatchNetworkType();
  }

  @Override
  public void startSandPing(int src, int maxDurationMillis) {
    mSandPinger.startPing(src, maxDurationMillis);
  }

  @Override
  public void startSandPing(int src, String target,
      int maxDurationMillis) {
    mSandPinger.startPing(src, target, maxDurationMillis);
  }

  @Override
  public void startSandPing(int src, String targetsAsCsl,
      int maxDurationMillis, String descriptor) {
    mSandPinger.startPing(src, targetsAsCsl, maxDurationMillis,
        descriptor);
  }

  @Override
  public void stopSandPing(int src) {
    mSandPinger.stopPing(src);
  }

  @Override
  public void stopNonInCallSandPings() {
    // Stops exactly these three ping sources, leaving any other source running.
    mSandPinger.stopPing(SandPinger.SRC_EARLY_WAKEUP_TARGET);
    mSandPinger.stopPing(SandPinger.SRC_SESSION);
    mSandPinger.stopPing(SandPinger.SRC_UI_ACTIVE);
  }

  @Override
  public void setNativeLogLevel(int level) {
    // Each command interface is used only when present, as in the masking paths.
    if (mNdmRil != null) {
      mNdmRil.setNativeLogLevel(level);
    }
    if (mXmppRil != null) {
      mXmppRil.setNativeLogLevel(level);
    }
  }

  @Override
  public void setRadioDormant() {
    OLog.d(LOG_TAG, "setRadioDormant");
    // Only the XMPP interface is asked to vote for radio dormancy.
    mXmppRil.voteToGoDormant();
  }

  @Override
  public void foregroundStateChanged(boolean fgState) {
    mSST.foregroundStateChanged(fgState);
  }

  @Override
  public boolean getBackgroundDataState() {
    return mSST.getBackgroundDataState();
  }

  @Override
  public void acceptFullDuplex() throws DispatchCallStateException {
    // Both accept and reject go through the same tracker method, which can throw if the call state
    // does not allow a response.
    mCT.respondToFullDuplex(true /* accept */);
  }

  @Override
  public void rejectFullDuplex() throws DispatchCallStateException {
    mCT.respondToFullDuplex(false /* don't accept */);
  }

  @Override
  public void maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology callTech, boolean shouldMask) {
    // A call on one technology masks services 84 on the other technology with source 6; a
    // NULL-tech call masks nothing. A missing alternate tracker masks nothing either.
    if (callTech == Dispatch.Technology.NDM) {
      if (mXmppServiceMaskTracker != null) {
        mXmppServiceMaskTracker.maskServices(ServiceMask.INCOMING_VOICE_SERVICES, shouldMask, ServiceMask.SOURCE_MULTI_DISPATCH_SERVICE_LAYER);
      }
    }
    else if (callTech == Dispatch.Technology.OMICRON) {
      if (mNdmServiceMaskTracker != null) {
        mNdmServiceMaskTracker.maskServices(ServiceMask.INCOMING_VOICE_SERVICES, shouldMask, ServiceMask.SOURCE_MULTI_DISPATCH_SERVICE_LAYER);
      }
    }
  }

  @Override
  public void sendCapabilityReq(String targetId) {
    ((XmppRil) mXmppRil).sendCapabilityReq(targetId);
  }

  @Override
  public void postVoiceNotesToHttpServer(String target, String fileName) {
    ((XmppRil) mXmppRil).postVoiceNotesToHttpServer(target, fileName);
  }

  /* package */void notifySharedLocationReceived(SharedLocation location) {
    notifySharedLocationReceivedP(location);
  }

  @Override
  public void sendLocation(String address, SharedLocation location) {
    ((XmppRil) mXmppRil).sendLocation(address, location);
  }

  @Override
  public boolean isXmppConnected() {
    // Reports whether the XMPP session is authenticated, which is stricter than the socket being
    // connected.
    return ((XmppRil) mXmppRil).isAuthenticated();
  }

  @Override
  public String getCurrentMccMnc() {
    return mSST.getCurrentMccMnc();
  }

}
