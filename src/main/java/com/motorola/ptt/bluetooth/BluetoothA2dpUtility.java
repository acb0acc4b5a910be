/*
 * Static entry point that forwards every call to one shared BluetoothA2dp11 instance, so callers
 * register for its actions and query the connection flag without choosing an implementation.
 */
package com.motorola.ptt.bluetooth;

import android.content.Intent;

import java.util.Set;

public class BluetoothA2dpUtility {

    private static BluetoothA2dpBase mBluetoothA2dp = new BluetoothA2dp11();

    private BluetoothA2dpUtility() {
    }

    public static Set<String> getActions() {
        return mBluetoothA2dp.getActions();
    }

    public static boolean isBluetoothA2dpConnected(Intent intent) {
        return mBluetoothA2dp.isBluetoothA2dpConnected(intent);
    }

    public static boolean isBluetoothA2dpConnected() {
        return mBluetoothA2dp.isBluetoothA2dpConnected();
    }

}
