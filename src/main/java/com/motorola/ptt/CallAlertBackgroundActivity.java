package com.motorola.ptt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Show incoming call alert notification when in locked screen.
 */
public class CallAlertBackgroundActivity extends BaseActivity {

    /**
     * Static so the receiver and static helpers can reach the live instance; cleared in onDestroy
     * only if it still points to this one.
     */
    private static CallAlertBackgroundActivity mSelf = null;
    /**
     * Shared with CallAlertReceiver, which reads it to dismiss the locked-screen dialog; created
     * once and reused until stop() or onDestroy of the live instance clears it.
     */
    public static IncomingCallAlertDialog mAlertDialog;
    /**
     * Set by start() before the activity launches, since onCreate and onResume read it rather than
     * the intent.
     */
    private static String extra;
    private static boolean recentlyClosed = false;
    private boolean mVisible = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mSelf = this;
        /*
         * The specified Activity will be visible on top of the lock screen
         */
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (mAlertDialog == null) {
            mAlertDialog = new IncomingCallAlertDialog(this, extra, false);
        }
        mVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is refreshed on every resume so a newer address passed through start()
        // replaces the old one.
        mAlertDialog.updateDialog(extra);
        mAlertDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSelf == this) {
            mSelf = null;
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        }
        recentlyClosed = false;
    }

    public static void start(Context context, String mExtra) {
        extra = mExtra;
        Intent intent = new Intent();
        intent.setClass(context, CallAlertBackgroundActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void stop() {
        if (mSelf != null) {
            if (mAlertDialog != null) {
                // dismiss the dialog and remove CallAlertBackgroundActivity
                // from foreground
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            mSelf.finish();
        }
    }

    public static boolean isActive() {
        // True only between onStart and onStop of a live instance.
        boolean active = mSelf != null && mSelf.mVisible;
        OLog.v("CallAlertBackgroundActivity", "isActive: " + active);
        return active;
    }

    public static void recentlyClosed() {
        recentlyClosed = true;
    }

    public static boolean wasRecentlyClosed() {
        // recentlyClosed is reset in onDestroy, so this only holds while the activity is still
        // visible.
        return isActive() && recentlyClosed;
    }
}
