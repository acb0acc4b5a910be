/*
 * Checked exception with an optional message and no other state.
 */
package com.motorola.ptt.ptx.app;

public class VContactException extends Exception{

    public VContactException() {
    }

    public VContactException(String msg) {
        super(msg);
    }
}
