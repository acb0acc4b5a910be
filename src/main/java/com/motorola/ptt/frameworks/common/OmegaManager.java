package com.motorola.ptt.frameworks.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Process-wide wrapper around the bound service. Calls made while it is not connected are logged
 * and otherwise have no effect.
 */
public class OmegaManager {
  private static final String TAG = "OmegaManager";

  private IOmegaInterface mOmegaInterface;

  private ServiceBinderListener mListener;

  public interface ServiceBinderListener {
    /**
     * Indicates Service is connected and ready for use
     * 
     * @param manager
     *          Instance of OmegaManager
     */
    public void onConnected(OmegaManager manager);

    /**
     * Indicates Service is disconnected and no longer available to use
     * 
     * @param manager
     *          Instance of OmegaManager
     */
    public void onDisconnected(OmegaManager manager);
  }

  /**
   * Indicates if Omega is in a push-to-talk call or not
   * 
   * @return the Omega push-to-talk call state, or 0 if the Service can't be
   *         reached
   */
  public int getOmegaPttCallState() {
    // Catching Exception also covers the not-yet-bound case, where mOmegaInterface is null, so 0
    // is returned.
    int inCall = OmegaEvent.OMEGA_CALL_STATE_IDLE;

    try {
      inCall = mOmegaInterface.getOmegaPttCallState();
    } catch (Exception e) {
      Log.e(TAG, "Couldn't reach Service", e);
    }

    return inCall;
  }

  public void notifyNativePttCallState(int nativeCallState) {
    try {
      mOmegaInterface.notifyNativePttCallState(nativeCallState);
    } catch (Exception e) {
      Log.e(TAG, "Couldn't reach Service", e);
    }
  }

  /**
   * Processes bit-masked call from listener
   * 
   * @param listener
   *          Listener for the service
   * @param events
   *          The Events the listener is subscribing too
   * 
   * @see OmegaListener
   * @see com.motorola.ptt.frameworks.common.OmegaEvent
   */
  public void listen(OmegaListener listener, int events) {
    try {
      // Passes the listener's Binder stub, so the service calls back across processes into
      // OmegaListener.
      mOmegaInterface.listen(listener.callback, events);
    } catch (Exception e) {
      Log.e(TAG, "Couldn't reach Service", e);
    }
  }

  /**
   * Creates a Connection to the Service
   * 
   * @param context
   *          The context for the Service
   * @param listener
   *          The Listener that will be used to communicate with the Service.
   * 
   * @see ServiceBinderListener
   */
  public boolean bindService(Context context, ServiceBinderListener listener) {
    // The listener is replaced on every call. Returns true only if already connected, and in that
    // case onConnected is not called again. A false return means binding was requested and
    // onConnected follows asynchronously.
    mListener = listener;
    if (mOmegaInterface == null) {
      Intent intent = new Intent(IOmegaInterface.class.getName());

      context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

      return false;
    }
    return true;
  }

  /**
   * An indicator for the status of the connection to the service.
   * 
   * @return True if there is a connection to the service
   */
  public boolean isServiceConnected() {
    return (mOmegaInterface != null);
  }

  /**
   * Disconnects from the Service
   * 
   * @param context
   *          The context for the Service
   */
  public void unbindService(Context context) {
    try {
      // Unbinding a connection that was never bound throws, and that exception is logged here.
      context.unbindService(mConnection);
    } catch (Exception e) {
      Log.e(TAG, "Failed to disconnect from PttService", e);
    }
    mOmegaInterface = null;
  }

  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder localBinder) {
      // Yields the local implementation when the service is in this process, otherwise a proxy.
      mOmegaInterface = IOmegaInterface.Stub.asInterface(localBinder);

      if (mListener != null)
        mListener.onConnected(OmegaManager.this);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Cleared when the connection is lost, so isServiceConnected reports false and service calls
      // take the logged exception path.
      mOmegaInterface = null;
      Log.i(TAG, "PttService Binding was disconnected");
      if (mListener != null)
        mListener.onDisconnected(OmegaManager.this);
    }
  };

  private static OmegaManager sInstance = null;

  /**
   * Lazily created under the class lock, so concurrent first callers share one instance.
   */
  public static OmegaManager getInstance() {
    synchronized (OmegaManager.class) {
      if (sInstance == null) {
        sInstance = new OmegaManager();
      }

      return sInstance;
    }
  }
}
