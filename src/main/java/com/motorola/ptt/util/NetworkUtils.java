/*
 * Reads Android connectivity state through ConnectivityManager: by network type, for the active
 * network, or for all networks, with boolean and type-code helpers built on those lookups. On API
 * 23 and newer, lookups walk getAllNetworks and ask for each network's info. Older releases use
 * the type-indexed getNetworkInfo and getAllNetworkInfo calls. When the system service is missing,
 * each lookup logs a warning and returns null or an empty array.
 */
package com.motorola.ptt.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;

public final class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Returns the first network whose type equals networkInfoType, or null when none matches or
     * the service is absent. On API 23 and newer, the order of getAllNetworks decides which
     * network wins when several share a type.
     */
    public static NetworkInfo getNetworkInfo(@NonNull Context context, int networkInfoType) {
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            OLog.w(TAG, "Can't get wifi network info. Connectivity Manager is null. ");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(network);
                    if ((info != null) && (info.getType() == networkInfoType)) {
                        networkInfo = info;
                        break;
                    }
                }
            } else {
                networkInfo = connectivityManager.getNetworkInfo(networkInfoType);
            }
        }

        return networkInfo;
    }

    /**
     * Only connection state counts here; the one-argument overload also requires isAvailable.
     */
    public static boolean isNetworkConnected(@NonNull Context context, int networkInfoType) {
        NetworkInfo networkInfo = getNetworkInfo(context, networkInfoType);
        return ((networkInfo != null) && (networkInfo.isConnected()));
    }

    public static NetworkInfo getActiveNetworkInfo(@NonNull Context context) {
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } else {
            OLog.w(TAG, "Can't get active network info. Connectivity Manager is null. ");
        }

        return networkInfo;
    }

    public static NetworkInfo[] getAllNetworkInfo(Context context) {
        // Starts as an empty array, so callers get a non-null result even when the service is
        // missing.
        NetworkInfo networkInfoList[] = {};
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            OLog.w(TAG,
                    "isNetworkConnectionAvaiable, Can't get network connection info. Connectivity Manager is null. ");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<NetworkInfo> infos = new ArrayList<NetworkInfo>();
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(network);
                    // Networks whose info is null are skipped, so the result can be shorter than
                    // getAllNetworks.
                    if (info != null) {
                        infos.add(info);
                    }
                }
                networkInfoList = infos.toArray(new NetworkInfo[] {});
            } else {
                networkInfoList = connectivityManager.getAllNetworkInfo();
            }
        }

        return networkInfoList;
    }

    public static int getActiveNetworkType(Context context) {
        // -1 means there is no active network; otherwise the ConnectivityManager type constant is
        // returned.
        int type = -1;
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null) {
            type = info.getType();
        }
        return type;
    }

    /**
     * Looks at the active network rather than a given type, and needs both isAvailable and
     * isConnected to be true.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        NetworkInfo info = getActiveNetworkInfo(context);
        if ((info != null) && (info.isAvailable()) && (info.isConnected())) {
            isConnected = true;
        }
        return isConnected;
    }

}
