/*
 * Thin wrappers around TelephonyManager that first ask PermissionManager whether telephony
 * permission is held. Without it the query is skipped, a verbose log line is written and a
 * fallback is returned: NETWORK_TYPE_UNKNOWN, SIM_STATE_UNKNOWN or an empty string. With
 * permission, string results that come back null are also turned into an empty string, except in
 * getSimCountryIso.
 */
package com.motorola.ptt.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;

public final class TelephonyUtils {
    private static final String TAG = TelephonyUtils.class.getSimpleName();

    /**
     * Maps a country dialing code to an ISO country code for two countries: "55" gives "BR" and
     * "52" gives "MX". Any other code gives null, and dialingCode must not be null.
     */
    @Nullable
    public static String getIsoCountryCode(String dialingCode) {
        String isoCountryCode = null;
        if (dialingCode.equals("55")) {
            isoCountryCode = "BR";
        } else if (dialingCode.equals("52")) {
            isoCountryCode = "MX";
        }
        return isoCountryCode;
    }

    /**
     * NETWORK_TYPE_UNKNOWN is also the permission-denied result, so the caller cannot tell it
     * apart from a network type the platform reports as unknown.
     */
    public static int getNetworkType(Context context) {
        int phoneNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            phoneNetworkType = telephonyManager.getNetworkType();
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible get network type.");
        }
        return phoneNetworkType;
    }

    /**
     * An empty string comes back both without permission and when the platform returns null.
     */
    public static String getNetworkOperatorName(Context context) {
        String phoneNetworkOperationName = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            phoneNetworkOperationName = telephonyManager.getNetworkOperatorName();
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible get network operator name.");
        }
        return phoneNetworkOperationName == null ? "" : phoneNetworkOperationName;
    }

    public static String getNetworkOperator(Context context) {
        String networkOperator = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            networkOperator = telephonyManager.getNetworkOperator();
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get Network Operator.");
        }
        return networkOperator == null ? "" : networkOperator;
    }

    /**
     * An empty result means either the permission is missing or no serial was reported.
     */
    public static String getSimSerialNumber(Context context) {
        String simSerialNumber = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            simSerialNumber = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible validate Sim Serial Number.");
        }
        return simSerialNumber == null ? "" : simSerialNumber;
    }

    /**
     * Without permission this returns SIM_STATE_UNKNOWN, the same value the platform uses when it
     * cannot determine the SIM state.
     */
    public static int getSimState(Context context) {
        int simState = TelephonyManager.SIM_STATE_UNKNOWN;
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simState = telephonyManager.getSimState();
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible validate Sim State.");
        }
        return simState;
    }

    public static String getSimOperator(Context context) {
        String simOperator = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simOperator = telephonyManager.getSimOperator();
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get SIM Operator.");
        }
        return simOperator == null ? "" : simOperator;
    }

    public static String getLine1Number(Context context) {
        String mobile = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mobile = telephonyManager.getLine1Number();
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get Line 1 Number.");
        }
        return mobile == null ? "" : mobile;
    }

    /**
     * Empty when the permission is missing or no subscriber ID is reported.
     */
    public static String getSubscriberId(Context context) {
        String subscriberId = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = telephonyManager.getSubscriberId();
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get Subscribe ID.");
        }
        return subscriberId == null ? "" : subscriberId;
    }

    /**
     * Unlike the other string getters, the platform value is returned without mapping null to an
     * empty string; only the permission-denied path guarantees an empty string.
     */
    public static String getSimCountryIso(Context context) {
        String simCountryIso = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simCountryIso = telephonyManager.getSimCountryIso();
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get Sim Country Code.");
        }
        return simCountryIso;
    }
}
