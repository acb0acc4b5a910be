/*
 * Wraps android.util.Log with an app-wide level and copies every message into the end-user log.
 * Each v, d, i, w and e call first writes "tag: msg" at info to EndUserLogger.mLog whenever
 * EndUserLogger.mLoggingEnabled is true, whatever the level. It then writes to logcat only if
 * sLevel is at or below that call's level. setLogLevel also pushes the level to native code
 * through IpDispatch, and customerKpi bypasses the level once enableCustomerLogging has been
 * called.
 */
package com.motorola.ptt.frameworks.logger;

import android.content.Context;
import android.util.Log;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

/**
 * Base Omega log interface. Messages also go to the end user log when it is enabled.
 */
public final class OLog {
    /**
     * Lower values are more verbose, and a call reaches logcat when sLevel <= its own level. With
     * WARN (3), d (1) is dropped and e (4) is printed; OFF (5) silences all of them, since no
     * method is above ERROR (4).
     */
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int OFF = 5;
    private static final String OMEGA_KPI_TAG = "OMEGA_KPI";
    private static final String OMICRON_KPI_TAG = "OMICRON_KPI";
    //Tags for KPI not intended for customer logging
    public static final String OMICRON_INTERNAL_KPI_TAG = "OMICRON_INT_KPI";
    //Default level is WARN
    private static int sLevel = WARN;
    /**
     * Once enableCustomerLogging sets it, it stays true; nothing in this class clears it.
     */
    private static boolean sCustomerLoggingEnabled = false;

    /**
     * Uses the OMICRON_KPI tag for OMICRON and OMEGA_KPI for any other value, including null. It
     * reaches logcat when customer logging is on or the level is VERBOSE.
     */
    public static void customerKpi(String msg, Dispatch.Technology techVersion) {
        String tag =
            (techVersion == Dispatch.Technology.OMICRON) ? OMICRON_KPI_TAG : OMEGA_KPI_TAG;
        if (EndUserLogger.mLoggingEnabled == true) {
            EndUserLogger.mLog.info(String.format(EndUserLogger.LOG_FORMAT, tag, msg));
        }
        if (sCustomerLoggingEnabled || sLevel <= VERBOSE) {
            Log.v(tag, msg);
        }
    }

    /**
     * All five levels are mirrored at info in the end-user log, so there only the tag hints at the
     * original severity.
     */
    public static void v(String tag, String msg) {
        if (EndUserLogger.mLoggingEnabled == true) {
            EndUserLogger.mLog.info(String.format(EndUserLogger.LOG_FORMAT, tag, msg));
        }
        if (sLevel <= VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable throwable) {
        if (EndUserLogger.mLoggingEnabled == true) {
            EndUserLogger.mLog.info(String.format(EndUserLogger.LOG_FORMAT, tag, msg), throwable);
        }
        if (sLevel <= VERBOSE) {
            Log.v(tag, msg, throwable);
        }
    }

    public static void d(String tag, String msg) {
        if (EndUserLogger.mLoggingEnabled == true) {
            EndUserLogger.mLog.info(String.format(EndUserLogger.LOG_FORMAT, tag, msg));
        }
        if (sLevel <= DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable throwable) {
        if (EndUserLogger.mLoggingEnabled == true) {
            EndUserLogger.mLog.info(String.format(EndUserLogger.LOG_FORMAT, tag, msg), throwable);
        }
        if (sLevel <= DEBUG) {
            Log.d(tag, msg, throwable);
        }
    }

    public static void i(String tag, String msg) {
        if (EndUserLogger.mLoggingEnabled == true) {
            EndUserLogger.mLog.info(String.format(EndUserLogger.LOG_FORMAT, tag, msg));
        }
        if (sLevel <= INFO) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if (EndUserLogger.mLoggingEnabled == true) {
            EndUserLogger.mLog.info(String.format(EndUserLogger.LOG_FORMAT, tag, msg), throwable);
        }
        if (sLevel <= INFO) {
            Log.i(tag, msg, throwable);
        }
    }

    public static void w(String tag, String msg) {
        if (EndUserLogger.mLoggingEnabled == true) {
            EndUserLogger.mLog.info(String.format(EndUserLogger.LOG_FORMAT, tag, msg));
        }
        if (sLevel <= WARN) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (EndUserLogger.mLoggingEnabled == true) {
            EndUserLogger.mLog.info(String.format(EndUserLogger.LOG_FORMAT, tag, msg), throwable);
        }
        if (sLevel <= WARN) {
            Log.w(tag, msg, throwable);
        }
    }

    public static void e(String tag, String msg) {
        if (EndUserLogger.mLoggingEnabled == true) {
            EndUserLogger.mLog.info(String.format(EndUserLogger.LOG_FORMAT, tag, msg));
        }
        if (sLevel <= ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (EndUserLogger.mLoggingEnabled == true) {
            EndUserLogger.mLog.info(String.format(EndUserLogger.LOG_FORMAT, tag, msg), throwable);
        }
        if (sLevel <= ERROR) {
            Log.e(tag, msg, throwable);
        }
    }

    /**
     * Checks Android's per-tag setting, not sLevel. OFF or any unknown value returns false.
     */
    public static boolean isLoggable(String tag, int level) {
        boolean loggable = false;
        switch (level) {
            case VERBOSE:
                loggable = Log.isLoggable(tag, Log.VERBOSE);
                break;
            case DEBUG:
                loggable = Log.isLoggable(tag, Log.DEBUG);
                break;
            case INFO:
                loggable = Log.isLoggable(tag, Log.INFO);
                break;
            case WARN:
                loggable = Log.isLoggable(tag, Log.WARN);
                break;
            case ERROR:
                loggable = Log.isLoggable(tag, Log.ERROR);
                break;
        }
        return loggable;
    }

    /**
     * The native level changes only when the app and its IpDispatch exist; otherwise only sLevel
     * changes.
     */
    public static void setLogLevel(int level) {
        sLevel = level;
        MainApp app = MainApp.getInstance();
        if (app != null && app.getIpDispatch() != null) {
            app.getIpDispatch().setNativeLogLevel(level);
        }
    }

    public static void enableCustomerLogging() {
        sCustomerLoggingEnabled = true;
    }

    public static int getLogLevel() {
        return sLevel;
    }

    /**
     * Debuggable builds default to VERBOSE and other builds to WARN, the same value sLevel starts
     * with.
     */
    public static int getDefaultLogLevel(Context ctx) {
        return (MainApp.isDebuggable(ctx)) ? VERBOSE : WARN;
    }
}
