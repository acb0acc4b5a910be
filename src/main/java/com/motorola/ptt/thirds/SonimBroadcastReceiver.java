/*
 * Filters for the device's PTT key-down broadcast and forwards it to the main service binder held
 * by MainApp, as a KeyEvent.ACTION_DOWN with a null target. When the app instance or its binder is
 * not available, the press is logged and dropped, and the service is not started from here.
 */
package com.motorola.ptt.thirds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Receives the PTT key press that Sonim devices broadcast, and hands it to MainService as a key
 * down, the way the screens hand on their PTT key events. Without a target this only floors an
 * ongoing call (a rekey); in idle MainService ignores it.
 */
public class SonimBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SonimBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the key-down action is handled; this receiver forwards no matching key-up.
        if (!"com.sonim.intent.action.PTT_KEY_DOWN".equals(intent.getAction())) {
            return;
        }
        MainApp app = MainApp.getInstance();
        MainService.MainServiceBinder binder = app != null ? app.getMainServiceBinder() : null;
        if (binder == null) {
            OLog.w(TAG, "onReceive, main service not bound, ptt key ignored");
            return;
        }
        binder.processPttKeyEvent(KeyEvent.ACTION_DOWN, null);
    }
}
