/*
 * Holds the intent action strings for the app-ready broadcast and the alert dialog pop-up and
 * dismiss broadcasts, with separate Omega and iDEN pairs.
 */
package com.motorola.ptt.frameworks.common;

public class OmegaIntent {
  public static final String ACTION_OMEGA_APP_READY = "motorola.intent.OMEGA_APP_READY";
  public static final String ACTION_OMEGA_ALERT_DIALOG_POPUP = "motorola.intent.OMEGA_ALERT_DIALOG_POP_UP";
  public static final String ACTION_OMEGA_ALERT_DIALOG_DISMISS = "motorola.intent.OMEGA_ALERT_DIALOG_DISMISS";

  public static final String ACTION_IDEN_ALERT_DIALOG_POPUP = "motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_POPUP";
  public static final String ACTION_IDEN_ALERT_DIALOG_DISMISS = "motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_DISMISS";
}
