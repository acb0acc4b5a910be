/*
 * Tracks the A2DP connection through the platform's profile broadcasts: getActions names the two
 * intents to listen for, and isBluetoothA2dpConnected updates the shared static connection flag
 * from whichever one arrives.
 */
package com.motorola.ptt.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

@TargetApi(11)
class BluetoothA2dp11 extends BluetoothA2dpBase {
    public Set<String> getActions() {
        if (mActions == null) {
            mActions = new HashSet<String>();
            mActions.add(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            mActions.add(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        }
        return mActions;
    }

    public boolean isBluetoothA2dpConnected(Intent intent) {
        String action = intent.getAction();

        if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
            mIsBTA2dpConnected = (state == BluetoothA2dp.STATE_CONNECTED);
        } else if (action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)) {
            // Any playing-state broadcast marks the sink connected without reading its extras.
            mIsBTA2dpConnected = true;
        }

        // Other actions leave the flag at its previous value.
        return mIsBTA2dpConnected;
    }
}
