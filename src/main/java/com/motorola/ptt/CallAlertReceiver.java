/*
 * Routes the incoming call-alert broadcasts. A show action with an address extra first closes any
 * ringing alert. It then launches CallAlertBackgroundActivity when the keyguard restricts input,
 * or else updates and shows a single static unlocked dialog. The later and stop-tone actions close
 * ringing alerts and mark them closed, while the dismiss action dismisses both dialogs outright.
 * Each broadcast refreshes mAlertDialogLocked from CallAlertBackgroundActivity's static dialog.
 */
package com.motorola.ptt;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallAlertReceiver extends BroadcastReceiver {

    /**
     * Created on the first unlocked show and reused for later addresses.
     */
    public static IncomingCallAlertDialog mAlertDialog = null;
    public static IncomingCallAlertDialog mAlertDialogLocked = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        mAlertDialogLocked = CallAlertBackgroundActivity.mAlertDialog;
        if (action != null
                && action.equals("com.motorola.ptt.SHOW_IN_CALL_ALERT")) {
            String extra = intent.getStringExtra("address");
            if (extra != null) {
                // Passing false closes the previous ringing alert without calling mtDialogClosed.
                dismissAlertDialog(false);
                KeyguardManager mKeyguardManager = (KeyguardManager) context
                        .getSystemService(Context.KEYGUARD_SERVICE);
                if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
                    CallAlertBackgroundActivity.start(context, extra);
                } else {
                    if (mAlertDialog == null) {
                        mAlertDialog = new IncomingCallAlertDialog(context,
                                extra, true);
                    }
                    mAlertDialog.updateDialog(extra);
                    mAlertDialog.show();
                }
            }
        } else if (action != null
                && action.equals("com.motorola.ptt.ACTION_CALL_ALERT_LATER")) {
            dismissAlertDialog(true);
        } else if (action != null
                && "com.motorola.ptt.DISMISS_INCALL_ALERT".equals(action)) {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            if (mAlertDialogLocked != null) {
                mAlertDialogLocked.dismiss();
            }
        } else if (action != null
                && "com.motorola.ptt.STOP_INCALL_ALERT_TONE".equals(action)) {
            dismissAlertDialog(true);
        }
    }

    /**
     * Acts only on a dialog that is showing and has its MT dialog up, handling the locked copy
     * first, then the unlocked one. For each it stops the ringtone, calls mtDialogClosed if asked,
     * then calls dismissPre.
     */
    private void dismissAlertDialog(boolean setMtDialogClosed) {
        if (mAlertDialogLocked != null && mAlertDialogLocked.isShowingMtDialog()
                && mAlertDialogLocked.isShowing()) {
            // To stop the ringTone because its ringTone is activated the
            // moment starts the dialog.
            mAlertDialogLocked.stopAlertRingtone();
            if (setMtDialogClosed) {
                mAlertDialogLocked.mtDialogClosed();
            }
            mAlertDialogLocked.dismissPre();
        }
        if (mAlertDialog != null && mAlertDialog.isShowingMtDialog()
                && mAlertDialog.isShowing()) {
            // To stop the ringTone because its ringTone is activated the
            // moment starts the dialog.
            mAlertDialog.stopAlertRingtone();
            if (setMtDialogClosed) {
                mAlertDialog.mtDialogClosed();
            }
            mAlertDialog.dismissPre();
        }
    }
}
