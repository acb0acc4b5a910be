/*
 * Sends in-band commands and byte data through the MDTAudioSystem singleton and turns each zero or
 * nonzero return into a result code. It then posts that code to a background handler thread, which
 * passes it to the listener's onIBDataSentConfirm. The send methods return before the listener
 * hears the outcome. setiExchangeListener gives the same listener to MDTAudioSystem and keeps it
 * for these confirmations.
 */
package com.motorola.ptt.frameworks.audio;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 *  @hide
 */

public class iExchange {
  private static final String TAG = iExchange.class.getSimpleName();

  private static final boolean DEBUG = true;

  public static final int IEXCHANGE_IB_ENABLE = 1;

  public static final int IEXCHANGE_IB_DISABLE = 2;

  public static final int IEXCHANGE_IB_ENABLE_SUCCEED = 3;

  public static final int IEXCHANGE_IB_DISABLE_SUCCEED = 4;

  public static final int IEXCHANGE_IB_ENABLE_FAILED = 5;

  public static final int IEXCHANGE_IB_DISABLE_FAILED = 6;

  public static final int IEXCHANGE_IB_DATA_SEND_SUCCEED = 7;

  public static final int IEXCHANGE_IB_SNED_FAILED = 8;

  public static final int IEXCHANGE_OB_DATA_RECEIVED = 9;

  public interface iExchangeListener {

    void onIBDataSentConfirm(int resp_code);

    void onOBDataReceive(byte[] data);
  }

  private iExchangeListener miExchangeListener = null;

  private MDTAudioSystem mMDTAudioSystem = null;

  private EventHandler mEventHandler;

  /**
   * Bound to the looper of the thread started in the constructor, so listener callbacks run on
   * that thread, not on the caller's.
   */
  private class EventHandler extends Handler {
    public EventHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      if (DEBUG) OLog.d(TAG, "enter handleMessage(): have msg: " + msg);
      // Codes 3 to 8 go to onIBDataSentConfirm; 1, 2, 9 and any other value reach the default
      // branch and are only logged.
      switch (msg.what) {
      case IEXCHANGE_IB_ENABLE_SUCCEED:
      case IEXCHANGE_IB_DISABLE_SUCCEED:
      case IEXCHANGE_IB_ENABLE_FAILED:
      case IEXCHANGE_IB_DISABLE_FAILED:
      case IEXCHANGE_IB_DATA_SEND_SUCCEED:
      case IEXCHANGE_IB_SNED_FAILED:
        miExchangeListener.onIBDataSentConfirm(msg.what);
        break;
      default:
        OLog.e(TAG, "Unknown message type " + msg.what);
      }
    }
  }

  public iExchange() {
    mMDTAudioSystem = MDTAudioSystem.getInstance();
    HandlerThread iExAudioThread = new HandlerThread("iExAudioHandler");
    // getLooper waits until the started thread has prepared its looper, so the handler is bound
    // before the constructor returns.
    iExAudioThread.start();
    Looper mIExAudioLooper = iExAudioThread.getLooper();
    mEventHandler = new EventHandler(mIExAudioLooper);
  }

  public int sendiExchangeData(int cmd) {

    // A native return of 0 counts as success; for example cmd 1 returning 0 posts 3, and cmd 2
    // returning nonzero posts 6.
    int retVal = mMDTAudioSystem.iExSendCommand(cmd);
    if (retVal == 0) {
      // For a cmd other than 1 or 2, retVal keeps the raw native value, so a 0 return posts
      // message 0, which the handler logs as unknown.
      if (cmd == IEXCHANGE_IB_ENABLE)
        retVal = IEXCHANGE_IB_ENABLE_SUCCEED;
      else if (cmd == IEXCHANGE_IB_DISABLE)
        retVal = IEXCHANGE_IB_DISABLE_SUCCEED;
    } else {
      if (cmd == IEXCHANGE_IB_ENABLE)
        retVal = IEXCHANGE_IB_ENABLE_FAILED;
      else if (cmd == IEXCHANGE_IB_DISABLE)
        retVal = IEXCHANGE_IB_DISABLE_FAILED;

    }

    if (mEventHandler == null)
      return -1;

    Message m = mEventHandler.obtainMessage(retVal);
    mEventHandler.sendMessage(m);

    // 0 means only that the result was queued; the real outcome comes later through the listener.
    return 0;
  }

  public int sendiExchangeData(byte[] bufferIB) {
    if (DEBUG) {
      String ssp = "";
      for (byte buff : bufferIB) {
        ssp += ((int) buff + " ");
      }
      if (DEBUG) OLog.v(TAG, "sendiExchangeData():" + ssp);
    }
    // Copies every byte into a new array before the native call; a return of 0 maps to 7, anything
    // else to 8.
    byte[] temp = new byte[bufferIB.length];
    for (int i = 0; i < bufferIB.length; ++i) {
      temp[i] = bufferIB[i];
    }
    int retVal = mMDTAudioSystem.iExSendData(temp);
    if (retVal == 0)
      retVal = IEXCHANGE_IB_DATA_SEND_SUCCEED;
    else
      retVal = IEXCHANGE_IB_SNED_FAILED;

    if (mEventHandler == null)
      return -1;

    Message m = mEventHandler.obtainMessage(retVal);
    mEventHandler.sendMessage(m);

    return 0;
  }

  public int setiExchangeListener(iExchangeListener listener) {
    // Registered with both the audio system and this object, so one listener serves both send
    // confirmations and incoming data.
    mMDTAudioSystem.setiExchangeListener(listener);
    this.miExchangeListener = listener;
    return 0;
  }

}
