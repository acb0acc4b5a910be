/*
 * Stand-in for the Crashlytics crash-report service (not served here): reports go to the device
 * log instead of a server.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void start(Context context) {
        Log.i(TAG, "crash reporting started for " + context.getPackageName());
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /**
     * Crashlytics records this as a non-fatal for upload; here it is only logged.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "reported", throwable);
    }
}
