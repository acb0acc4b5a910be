/*
 * Interprets the legacy A2DP sink broadcast: getActions supplies the single action to register
 * for, and isBluetoothA2dpConnected reads the sink-state extra from a received intent and stores
 * the result in the connection flag shared with BluetoothA2dpBase.
 */
package com.motorola.ptt.bluetooth;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

class BluetoothA2dp10 extends BluetoothA2dpBase {

    private static final String ACTION_SINK_STATE_CHANGED = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";
    private static final String EXTRA_SINK_STATE = "android.bluetooth.a2dp.extra.SINK_STATE";
    private static final String EXTRA_PREVIOUS_SINK_STATE = "android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE";
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTING = 3;
    public static final int STATE_PLAYING = 4;

    public boolean isBluetoothA2dpConnected(Intent intent) {
        int state = intent.getIntExtra(EXTRA_SINK_STATE, STATE_DISCONNECTED);
        // Connected and playing both count as connected; a missing extra defaults to disconnected,
        // so it yields false.
        mIsBTA2dpConnected = (state == STATE_CONNECTED || state == STATE_PLAYING) ? true : false;
        return mIsBTA2dpConnected;
    }

    public Set<String> getActions() {
        if (mActions == null) {
            mActions = new HashSet<String>();
            mActions.add(ACTION_SINK_STATE_CHANGED);
        }
        return mActions;
    }

}
