/*
 * Mutable holder for one IP dispatch network's state: service status, talkgroup, attach and
 * affiliation progress, UFMI change and the out-of-service reason. The shorter constructors set
 * the flags they do not take to false and the reason to REASON_NONE.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;

/**
 * Class used to hold state associated with an IP Dispatch Network.
 */
public class IpDispatchNetworkStateInfo {
  public boolean inService;
  public int talkgroupId;
  public boolean didOwnUfmiChange;
  public boolean isAffiliating;
  public boolean isAttaching;
  public int outOfServiceReason;

  public IpDispatchNetworkStateInfo (boolean inService,
                                     int talkgroupId) {
    this(inService,
         talkgroupId,
         false,
         false,
         false,
         DispatchServiceState.REASON_NONE);
  }

  public IpDispatchNetworkStateInfo (boolean inService,
                                     int talkgroupId,
                                     boolean isAffiliating) {
    this(inService,
         talkgroupId,
         isAffiliating,
         false,
         false,
         DispatchServiceState.REASON_NONE);
  }

  /**
   * The parameters come in a different order from the fields, with isAffiliating, isAttaching,
   * didOwnUfmiChange and then the reason, so positional calls must follow this order.
   */
  public IpDispatchNetworkStateInfo (boolean inService,
                                     int talkgroupId,
                                     boolean isAffiliating,
                                     boolean isAttaching,
                                     boolean didOwnUfmiChange,
                                     int oosReason) {
    this.inService = inService;
    this.talkgroupId = talkgroupId;
    this.didOwnUfmiChange = didOwnUfmiChange;
    this.isAffiliating = isAffiliating;
    this.isAttaching = isAttaching;
    this.outOfServiceReason = oosReason;
  }
}
