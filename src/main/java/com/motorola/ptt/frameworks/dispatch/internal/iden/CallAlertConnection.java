/*
 * Connection subclass that adds only a changeable address on top of IdenDispatchConnection. The
 * constructor passes every other argument to the superclass, and setAddress lets an address that
 * was null at creation be filled in later.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

/**
 * Call alert connection; its address is the other party's UFMI. An incoming alert starts without
 * one and gets it from the call status.
 */
public class CallAlertConnection extends IdenDispatchConnection {

  /**
   * Package-private, so other classes in this package can also set it directly.
   */
  String address;

  CallAlertConnection(Context context, String address, IdenCallTracker ct,
      int index, boolean incoming, Dispatch.Technology tech) {
    super(context, ct, index, incoming, tech);
    this.address = address;
  }

  @Override
  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }
}
