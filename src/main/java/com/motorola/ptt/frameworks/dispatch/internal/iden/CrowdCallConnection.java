/*
 * Tracks a crowd call's target address, its participants, the current talker and the originator.
 * Setting the crowd address loads the crowd through CrowdDAO and starts every member as PENDING.
 * Later status maps update only participants already present. Participant lookups, the talker and
 * the originator drop everything from the first '@' on. Participant state is rebuilt each time the
 * address is set, so status updates that arrive before any address is set find no participants and
 * are skipped.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrowdCallConnection extends IdenDispatchConnection {
  private static final String TAG = "CrowdCallConnection";

  /**
   * Held weakly so the connection does not keep the context alive; setCrowdAddress passes
   * mContext.get() to CrowdDAO, which then receives null if the context has been collected.
   */
  private WeakReference<Context> mContext;

  private String mCrowdAddress;

  /**
   * Keyed by each crowd member's address as CrowdDAO returns it. Null until a non-empty member
   * list is set, and cleared rather than nulled when a later list is empty.
   */
  private HashMap<String, CrowdCallParticipant> mParticipants;

  private String mTalker;

  private String mOriginator;
  
  public CrowdCallConnection(Context context,
      IdenCallTracker owner, int callId, boolean incoming,
      Dispatch.Technology category) {
      
    // With no crowd address, participants stay null until setCrowdAddress is called, so
    // getParticipant returns null for every lookup.
    this(context, null, null, owner, callId, incoming, category);
  }

  public CrowdCallConnection(Context context, String crowdAddress,
      String originator, IdenCallTracker owner, int callId,
      boolean incoming, Dispatch.Technology category) {
    super(context, owner, callId, incoming, category);

    mContext = new WeakReference<Context>(context);
    mOriginator = originator;

    if (crowdAddress != null) {
      setCrowdAddress(crowdAddress);
    }
  }

  /**
   * A null member list is treated as empty, which clears any existing participants.
   */
  private void setParticipants(List<CrowdMember> crowdMembers) {
    List<String> participantList = new ArrayList<String>();
    if (crowdMembers != null) {
      for (CrowdMember crowdMember : crowdMembers) {
        participantList.add(crowdMember.getAddress());
      }
    }
    setParticipantAddresses(participantList);
  }

  private void setParticipantAddresses(List<String> participantList) {
    if (participantList == null || participantList.isEmpty()) {
      if (mParticipants != null) {
        mParticipants.clear();
      }
      return;
    }

    // A fresh map replaces the old one, so statuses from earlier updates are discarded and every
    // member restarts as PENDING; a duplicated address keeps a single entry.
    mParticipants = new HashMap<String, CrowdCallParticipant>();

    for (String participant : participantList) {
      mParticipants.put(participant,
          new CrowdCallParticipant(participant,
              new CrowdCallParticipantStatus(CrowdCallParticipantStatus.Status.PENDING)));
    }
  }

  /**
   * Holds the caller's map as passed, including entries for addresses that matched no participant.
   */
  private HashMap<String, CrowdCallParticipantStatus> mLastParticipantStatusUpdate;

  /**
   * Update participant status if they are in the group. Participants that
   * are not found are logged and skipped, so don't rely on this method to
   * fill the participant list.
   */
  public void updateParticipantStatus(HashMap<String, CrowdCallParticipantStatus> participantStatus) {
    mLastParticipantStatusUpdate = participantStatus;

    for (Map.Entry<String, CrowdCallParticipantStatus> status : participantStatus.entrySet()) {
      String participantAddress = status.getKey();

      CrowdCallParticipant participant = getParticipant(participantAddress);

      if (participant == null) {
        OLog.e(TAG, "updateParticipantStatus(): participant " + participantAddress
            + " not found");
        continue;
      }

      participant.setStatus(status.getValue());
    }
  }

  public HashMap<String, CrowdCallParticipantStatus> getLastParticipantStatusUpdate() {
    return mLastParticipantStatusUpdate;
  }

  public HashMap<String, CrowdCallParticipant> getAllParticipants() {
    return mParticipants;
  }

  public CrowdCallParticipant getParticipant(String bareJid) {
    CrowdCallParticipant ccp = null;
    String address = bareJid;

    if (mParticipants == null) {
      return null;
    }

    // Example: "bob@host" is looked up as "bob"; an address without '@' is used unchanged.
    if (bareJid.indexOf("@") != -1) {
      address = bareJid.split("@")[0];
    }

    // Our list of participants contains only user names, so the lookup
    // uses the user part of the address.
    ccp = mParticipants.get(address);

    return ccp;
  }

  public void setCrowdAddress(String crowdAddress) {
    mCrowdAddress = crowdAddress;

   // The crowd is read again on every call; a null result clears the participants.
   Crowd crowd = new CrowdDAO().getCrowd(mContext.get(), crowdAddress, true);

    if (crowd == null) {
      setParticipants(null);
    } else {
      setParticipants(crowd.getCrowdMembers());
    }
  }

  @Override
  public String getAddress() {
    return mCrowdAddress;
  }

  public void setTalker(String talker) {
    if (talker != null) {
      // Null is stored as is; for example "bob@host/res" becomes "bob".
      int index = talker.indexOf("@");
      if (index != -1) {
        talker = talker.substring(0, index);
      }
    }
    mTalker = talker;
  }

  public String getTalker() {
    return mTalker;
  }

  public void setOriginator(String originator) {
    // Only set when no originator is known yet; the domain part is stripped.
    if (TextUtils.isEmpty(mOriginator)) {
      if (originator != null) {
        int index = originator.indexOf("@");
        if (index != -1) {
          originator = originator.substring(0, index);
        }
      }
      // Once a non-empty originator is stored, later calls are ignored, so the first known
      // originator wins; null or empty can still be replaced.
      mOriginator = originator;
    }
  }

  public String getOriginator() {
    return mOriginator;
  }
}
