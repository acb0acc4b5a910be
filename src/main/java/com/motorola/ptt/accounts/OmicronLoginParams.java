/*
 * Static helpers that gather login parameters: a one-digit network class code, the device's UTC
 * offset and the app version name. sContext is read from MainApp when the class is first
 * initialized, so the MainApp instance must exist before any call.
 */
package com.motorola.ptt.accounts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class OmicronLoginParams {

    private static final String TAG = "OmicronLoginParams";

    private static final Context sContext = MainApp.getInstance();

    public static String getNetworkTechnology() {
        NetworkInfo wifiInfo = NetworkUtils.getNetworkInfo(sContext, ConnectivityManager.TYPE_WIFI);
        String netclass = "";

        // A connected Wi-Fi network yields "3" whatever the cellular state. Otherwise the cellular
        // network type maps to "2", "0" or "1", and every other type, including unknown, maps to
        // "4".
        if (wifiInfo != null && wifiInfo.isConnected()) {
            netclass = "3";
        } else {
            switch(TelephonyUtils.getNetworkType(sContext)) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                netclass = "2";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // EVDO rev 0
            case TelephonyManager.NETWORK_TYPE_EVDO_A: // EVDO rev A
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // EVDO rev B
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                netclass = "0";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                netclass = "1";
                break;
            default:
                netclass = "4";
            }
        }

        return netclass;
    }

    public static String getCurrentTimezoneOffset() {
        // The formatter uses the device's default time zone rather than the Calendar's GMT zone,
        // so the result is the device's current offset, e.g. "-0500" while DST is in effect.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("Z");
        String str = sdf.format(cal.getTime());
        try {
            //Take only the +/-HHMM part
            str = str.substring(0, 5);
        } catch(Exception e) {
            OLog.e(TAG, "Cannot get time zone", e);
            str = "";
        }

        return str;
    }

    public static String getAppVersion() {
        String v = "";
        try {
            // Returns the empty string if the package info cannot be found.
            v = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).
                    versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }
}
