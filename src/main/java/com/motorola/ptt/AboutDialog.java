/*
 * Builds the About alert with the launcher icon, a title, a message formatted from the app name
 * and the installed versionName, and one OK button with no listener, which only dismisses the
 * dialog.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Builds the About dialog: the application name and the installed version.
 */
public class AboutDialog {

    private static final String TAG = "AboutDialog";

    Context mContext;

    public AboutDialog(Context context) {
        mContext = context;
    }

    public AlertDialog create() {
        // Stays empty if the package lookup fails, so the dialog still opens, just without a
        // version.
        String version = "";
        try {
            version = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OLog.e(TAG, "Unable to read the version", e);
        }

        // Only builds the dialog; the caller has to show it.
        return new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.ccr_ic_launcher_mlink)
                .setTitle(R.string.preferences_about_title)
                .setMessage(mContext.getString(R.string.about_message,
                        mContext.getString(R.string.app_name), version))
                .setPositiveButton(R.string.ok_label, null)
                .create();
    }
}
