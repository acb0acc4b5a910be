/*
 * Checked exception that holds only a message, so any call operation that throws it must be caught
 * or declared.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * Thrown when the current dispatch call state does not allow the requested call operation.
 */
public class DispatchCallStateException extends Exception {
    private static final long serialVersionUID = 1L;

    public DispatchCallStateException(String message) {
        super(message);
    }
}
