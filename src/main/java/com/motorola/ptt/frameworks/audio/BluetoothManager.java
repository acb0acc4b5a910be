/*
 * A process-wide singleton that keeps a volatile flag for whether a headset is connected. The
 * constructor sets the flag from the adapter's current HEADSET profile state and registers a
 * receiver for connection changes. The receiver updates the flag and rebroadcasts it locally.
 * Callers read the flag and route audio with connectAudio and disconnectAudio, which only start or
 * stop SCO on the audio manager and do not check the flag.
 */
package com.motorola.ptt.frameworks.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Tracks the Bluetooth headset connection and opens/closes its SCO audio link. Each headset
 * connection change goes out as a local ACTION_BLUETOOTH_STATUS_CHANGED broadcast with
 * BLUETOOTH_STATUS_EXTRA 1 (connected) or 0.
 */
public class BluetoothManager {
    private static final String TAG = BluetoothManager.class.getSimpleName();

    public static final String ACTION_BLUETOOTH_STATUS_CHANGED =
            "com.motorola.ptt.frameworks.audio.ACTION_BLUETOOTH_STATUS_CHANGED";
    public static final String BLUETOOTH_STATUS_EXTRA = "bluetooth_status";

    /**
     * Created lazily under the class lock in getInstance; it holds the application context, so no
     * activity is kept alive by it.
     */
    private static BluetoothManager sInstance = null;

    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * The receiver writes this flag and any caller thread reads it; volatile makes each write
     * visible to those readers.
     */
    private volatile boolean mIsHeadsetConnected = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra counts as disconnected.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED);
            OLog.v(TAG, "headset connection state = " + state);
            // Intermediate states (connecting, disconnecting) change nothing.
            if (state == BluetoothProfile.STATE_CONNECTED
                    || state == BluetoothProfile.STATE_DISCONNECTED) {
                mIsHeadsetConnected = (state == BluetoothProfile.STATE_CONNECTED);
                Intent status = new Intent(ACTION_BLUETOOTH_STATUS_CHANGED);
                status.putExtra(BLUETOOTH_STATUS_EXTRA, mIsHeadsetConnected ? 1 : 0);
                // Sent only through LocalBroadcastManager, so only receivers inside this process
                // get it.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(status);
            }
        }
    };

    public static synchronized BluetoothManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private BluetoothManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the flag keeps its default of false; the receiver is registered
        // either way.
        if (adapter != null) {
            mIsHeadsetConnected = adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                    == BluetoothProfile.STATE_CONNECTED;
        }
        mContext.registerReceiver(mReceiver,
                new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    }

    public boolean isBluetoothHeasetConnected() {
        return mIsHeadsetConnected;
    }

    /** Opens the SCO audio link to the headset. */
    public void connectAudio() {
        OLog.v(TAG, "connectAudio");
        mAudioManager.startBluetoothSco();
    }

    /** Closes the SCO audio link. */
    public void disconnectAudio() {
        OLog.v(TAG, "disconnectAudio");
        mAudioManager.stopBluetoothSco();
    }
}
