/*
 * Groups the int constants for Omega event kinds and states. Event kinds are single bits, such as
 * 0x1 and 0x4, so a subscriber can OR them into the mask passed to OmegaManager.listen.
 */
package com.motorola.ptt.frameworks.common;

public class OmegaEvent {
  public static final int EVENT_OMEGA_NONE = 0x00000000;
  public static final int EVENT_OMEGA_SERVICE_STATE = 0x00000001;
  public static final int EVENT_OMEGA_CALL_STATE = 0x00000002;
  public static final int EVENT_OMEGA_GROUP_STATE = 0x00000004;
  public static final int EVENT_OMEGA_ALERT_STATE = 0x00000008;
  public static final int EVENT_MISSED_OMEGA_CALL = 0x00000010;

  /**
   * Service states use 1 and 2, so 0 is not a valid service state.
   */
  public static final int STATE_OMEGA_SERVICE_STATE_ONLINE = 1;
  public static final int STATE_OMEGA_SERVICE_STATE_OFFLINE = 2;

  /**
   * IDLE is what getOmegaPttCallState returns when the service cannot be reached.
   */
  public static final int OMEGA_CALL_STATE_IDLE = 0;
  public static final int OMEGA_CALL_STATE_OFFHOOK = 1;

  /**
   * These detailed call states take the values 100 to 107 and do not overlap the 0 and 1 values
   * above.
   */
  public static final int STATE_CALL_STATE_IDLE = 100;
  public static final int STATE_CALL_STATE_CONNECTING = 101;
  public static final int STATE_CALL_STATE_CONNECTED = 102;
  public static final int STATE_CALL_STATE_TALKING = 103;
  public static final int STATE_CALL_STATE_TALK_INHIBIT = 104;
  public static final int STATE_CALL_STATE_LISTENING = 105;
  public static final int STATE_CALL_STATE_LISTEN_INHIBIT = 106;
  public static final int STATE_CALL_STATE_DISCONNECTED = 107;
}
