/*
 * Static facts about the device, read on demand. The maker and model come from Build, with null
 * turned into an empty string. The storage root is picked once and cached, and it changes only
 * when setStoragePath is called again. The two capability flags are public mutable statics that
 * start off.
 */
package com.motorola.ptt.util;

import android.os.Build;
import android.os.Environment;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * What the code needs to know about the device it runs on: maker, model, where the tuning and test
 * files are kept, and which platform PTT features it has.
 */
public final class DeviceProfile {
    private static final String TAG = "DeviceProfile";

    /**
     * The device has a native PTT platform that keeps dispatch calls in the system call log. The
     * devices this client runs on have none, so it starts off.
     */
    public static boolean mPttCapable = false;

    /**
     * The device has the platform talk group provider. Off for the same reason as mPttCapable.
     */
    public static boolean mIdenTalkGroupCapable = false;

    /**
     * Null until the first getStoragePath or setStoragePath call.
     */
    private static String sStoragePath;

    private DeviceProfile() {
    }

    public static String getManufacturer() {
        // Returns an empty string instead of null, so callers can compare or concatenate without a
        // check.
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /**
     * The external storage root while it is mounted, the data directory otherwise.
     */
    public static synchronized void setStoragePath() {
        // The mount state is checked only here; later calls to getStoragePath return the cached
        // path even if the state has changed.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            sStoragePath = Environment.getDataDirectory().getAbsolutePath();
        }
        OLog.v(TAG, "setStoragePath, path = " + sStoragePath);
    }

    public static synchronized String getStoragePath() {
        // Both methods synchronize on the class, so the lazy set and the read cannot interleave
        // across threads.
        if (sStoragePath == null) {
            setStoragePath();
        }
        return sStoragePath;
    }
}
