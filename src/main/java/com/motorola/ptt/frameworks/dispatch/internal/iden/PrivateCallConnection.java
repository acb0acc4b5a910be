/*
 * Describes a private call connection addressed by a UFMI, which getAddress returns. Full duplex
 * is false unless it is set at construction or by setFullDuplex.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

public class PrivateCallConnection extends IdenDispatchConnection {

  /**
   * Can be changed after construction, and the change then shows up in getAddress.
   */
  String ufmi;
  boolean fullDuplex;

  public String getUfmi() {
    return ufmi;
  }

  public void setUfmi(String ufmi) {
    this.ufmi = ufmi;
  }

  PrivateCallConnection(Context context, String ufmi, IdenCallTracker ct,
      int index, boolean incoming, Dispatch.Technology tech) {
    this(context, ufmi, ct, index, incoming, tech, false /* fullDuplex */);
  }

  PrivateCallConnection(Context context, String ufmi, IdenCallTracker ct,
    int index, boolean incoming, Dispatch.Technology tech, boolean fullDuplex) {
    super(context, ct, index, incoming, tech);
    this.ufmi = ufmi;
    this.fullDuplex = fullDuplex;
  }

  @Override
  public String getAddress() {
    return ufmi;
  }

  public boolean isFullDuplex() {
    return fullDuplex;
  }

  /**
   * Only ever turns full duplex on; no method on this class turns it back off.
   */
  public void setFullDuplex() {
    this.fullDuplex = true;
  }
}
