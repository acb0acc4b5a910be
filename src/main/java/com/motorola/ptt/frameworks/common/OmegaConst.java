package com.motorola.ptt.frameworks.common;

/**
 * Native call state values, 0 through 2, compared as plain ints.
 */
public class OmegaConst {
  /**
   * Indicates that there is no call on the device
   */
  public static final int NATIVE_CALL_STATE_IDLE = 0;

  /**
   * Indicates that the device has an incoming call
   */
  public static final int NATIVE_CALL_STATE_RINGING = 1;

  /**
   * Indicates that the device is on a call
   */
  public static final int NATIVE_CALL_STATE_OFFHOOK = 2;
}
