package com.motorola.ptt.frameworks.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Subclass this and override onOmegaCallStateChanged to receive call state updates.
 */
public class OmegaListener {
  private static final String TAG = "OmegaListener";

  /**
   * Called when the Omega call state changes.
   * 
   * @param nativeCallState
   *          The new call state.
   */
  public void onOmegaCallStateChanged(int nativeCallState) {
  }

  /**
   * Runs on a Binder thread, so it reposts the update to mHandler instead of calling the override
   * directly.
   */
  public IOmegaListener callback = new IOmegaListener.Stub() {
    @Override
    public void onOmegaCallStateChanged(int nativeCallState) {
      Message.obtain(mHandler, OmegaEvent.EVENT_OMEGA_CALL_STATE,
          nativeCallState, 0 /* unused */, null).sendToTarget();
    }
  };

  /**
   * Handler that dispatches the callbacks published in the IOmegaListener
   * interface.
   */
  Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Any event other than the call state is ignored.
      switch (msg.what) {
      case OmegaEvent.EVENT_OMEGA_CALL_STATE:
        Log.v(TAG, "Receiving EVENT_OMEGA_CALL_STATE, onOmegaCallStateChanged");
        onOmegaCallStateChanged(msg.arg1);
        break;
      }
    }
  };
}
