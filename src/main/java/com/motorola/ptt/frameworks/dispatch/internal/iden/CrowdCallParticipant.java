/*
 * Mutable pair of a participant address and its current status; CrowdCallConnection creates one
 * per crowd member and swaps the status object on updates.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

public class CrowdCallParticipant {
  private String mAddress;

  private CrowdCallParticipantStatus mStatus;

  public CrowdCallParticipant(String address, CrowdCallParticipantStatus status) {
    mAddress = address;
    mStatus = status;
  }

  public void setAddress(String address) {
    mAddress = address;
  }

  public String getAddress() {
    return mAddress;
  }

  public void setStatus(CrowdCallParticipantStatus status) {
    mStatus = status;
  }

  public CrowdCallParticipantStatus getStatus() {
    return mStatus;
  }
}
