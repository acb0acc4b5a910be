/*
 * Declares the callbacks that receive call events: missed private calls, state changes, errors,
 * tracker ids and audio playout.
 */
package com.elrefen.voice.core.manager;

public interface CallManager {

  void handleMissedPrivateCall(String callerId);
  void handleCallStateChanged(int state, String callTo, long callId);
  void handleCallError(int reason, long callId);
  void handleCallTrackerId(long trackerId, String callId);
  void handleAudioPlayout();

}
