/*
 * Shares one proximity sensor among any number of callers through a static listener list and a
 * start/stop reference count. The first start registers this object for proximity events and a
 * receiver for headset plug broadcasts, then records itself as the registered instance. The last
 * stop unregisters through that recorded instance. Sensor readings become a near/far state that is
 * sent to every listener through onFaceplant, gated by headset, speaker and Bluetooth state. A
 * headset plug broadcast either forces false or resends the last state.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.util.ArrayList;

public class ProximityListener implements SensorEventListener {

    public static interface ProximitySensorListener {
        void onFaceplant(boolean faceplant);
    }

    private static final String LOG_TAG = "ProximityListener";

    /**
     * The list is static, so listeners added through any instance all get events from whichever
     * instance is registered.
     */
    private static ArrayList<ProximitySensorListener> sListeners = new ArrayList<ProximitySensorListener>();

    private SensorManager mSensorManager;

    private Sensor mProximitySensor;

    private boolean DBG = false;

    private Context mContext;

    private boolean mIsHeadsetPlugin = false;

    private boolean mProximityState = false;

    /**
     * mRef counts start calls minus stop calls across all instances. Registration happens only on
     * the change from 0 to 1.
     */
    private static Integer mRef = Integer.valueOf(0);

    /**
     * The instance whose sensor listener and headset receiver are currently registered.
     */
    private static ProximityListener sRegisteredInstance;



    public ProximityListener(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void startProximitySensor(ProximitySensorListener listener) {
        synchronized (sListeners) {
            sListeners.add(listener);
        }
        synchronized (mRef) {
            if (mRef.intValue() == 0) {
                if (DBG) {
                    OLog.d(LOG_TAG, "startProximitySensor, register sensor event");
                }
                IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                mContext.registerReceiver(mReceiver, filter);
                mSensorManager.registerListener(this, mProximitySensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
                sRegisteredInstance = this;
            }
            mRef++;
        }
    }

    public void stopProximitySensor(ProximitySensorListener listener) {
        synchronized (mRef) {
            mRef--;
            // At zero or below, unregistering goes through sRegisteredInstance. Its sensor
            // listener and receiver are the ones actually registered, and another instance's
            // mReceiver was never registered. Resetting to 0 keeps extra stop calls from driving
            // the count negative.
            if (mRef <= Integer.valueOf(0)) {
                if (DBG) {
                    OLog.d(LOG_TAG, "stopProximitySensor, unregister sensor event");
                }
                (sRegisteredInstance != null ? sRegisteredInstance : this).forceStopProximitySensor();
                sRegisteredInstance = null;
                mRef = Integer.valueOf(0);
            }
        }
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    public void forceStopProximitySensor() {
        // Without a Sensor argument, this drops every sensor registration held by this listener.
        mSensorManager.unregisterListener(this);
        // MainApp.onTerminate also calls this when the sensor was never started; the receiver is
        // then not registered.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            OLog.d(LOG_TAG, "forceStopProximitySensor, receiver not registered");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (DBG) {
            OLog.d(LOG_TAG, "onAccuracyChanged");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (DBG) {
            OLog.d(LOG_TAG, "onSensorChanged, maxValue=" + mProximitySensor.getMaximumRange()
                    + " value=" + event.values[0]);
        }
        boolean isBluetoothOn = false;
        NDMAudioManager ndmAudioManager = NDMAudioManager.getInstance();
        if (ndmAudioManager.isBluetoothConnected() && ndmAudioManager.getUserWantBT() && !ndmAudioManager.isBluetoothDisabled()) {
            isBluetoothOn = true;
        }
        // Readings from the two manufacturers matched here are dropped. The first is dropped only
        // when the value is negative, and the second is always dropped.
        if (DeviceProfile.getManufacturer().equalsIgnoreCase("tct") && (event.values[0] < 0)) {
            if (DBG) OLog.d(LOG_TAG, "ignore this proximity sensor change");
        } else if (DeviceProfile.getManufacturer().equalsIgnoreCase("Sonimtech") ) {
            if (DBG) OLog.d(LOG_TAG, "ignore this proximity sensor change");
        } else {
            // Near means the reading is below the sensor's maximum range. With a maximum of 5, a
            // reading of 0 is near and a reading of 5 is far.
            mProximityState = event.values[0] < mProximitySensor.getMaximumRange();
            // && binds tighter than ||, so there are two ways to dispatch. The first is no
            // headset, speaker off, and either far or no Bluetooth. The second is far with the
            // speaker on. For example, near with Bluetooth on and the speaker off is not sent, and
            // near with the speaker on is not sent.
            if (!mIsHeadsetPlugin && !isSpeakerOn()
                    && (!mProximityState || !isBluetoothOn)
                    || (!mProximityState && isSpeakerOn())) {
                onFaceplant(mProximityState);
            }
        }
    }

    private void onFaceplant(boolean faceplant) {
        synchronized (sListeners) {
            // Callbacks run while holding the sListeners lock. A listener that starts or stops on
            // the same thread changes the list mid-iteration, which makes ArrayList throw
            // ConcurrentModificationException.
            for (ProximitySensorListener listener : sListeners) {
                listener.onFaceplant(faceplant);
            }
        }
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DBG) {
                OLog.d(LOG_TAG, "onReceive, intent = " + intent);
            }
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A missing state extra reads as 0, meaning unplugged. Plugging in sends false,
                // and unplugging resends the last near/far reading.
                int state = intent.getIntExtra("state", 0);
                mIsHeadsetPlugin = (state != 0);
                if (mIsHeadsetPlugin) {
                    onFaceplant(false);
                } else {
                    onFaceplant(mProximityState);
                }
            }

        }
    };

    private boolean isSpeakerOn() {
        return MainApp.getInstance().mAudioModeManager.isSpeakerOn();
    }
}
