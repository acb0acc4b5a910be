package com.motorola.ptt;

/**
 * Receives PTT key presses and releases for a private call.
 */
public interface PrivateCallListener {

    /**
     * Called when PTT is pressed.
     */
    void onPttDown();

    /**
     * Called when PTT is released.
     */
    void onPttUp();
}
