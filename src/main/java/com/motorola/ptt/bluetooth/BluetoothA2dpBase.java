/*
 * Keeps the A2DP connection flag in a static shared by all subclass instances; the intent-less
 * read seeds it once from the default adapter, after which it returns whatever the intent-driven
 * updates left.
 */
package com.motorola.ptt.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

abstract class BluetoothA2dpBase {

    protected HashSet<String> mActions;
    protected static boolean mIsBTA2dpConnected = false;
    private static boolean mIsCalled = false;

    protected boolean isBluetoothA2dpConnected() {
        if (mIsCalled == false) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                int state = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    mIsBTA2dpConnected = true;
                }
            }
            // Set even when no adapter exists, so the adapter is queried at most once per process.
            mIsCalled = true;
        }
        return mIsBTA2dpConnected;
    }

    public abstract Set<String> getActions();

    public abstract boolean isBluetoothA2dpConnected(Intent intent);
}
