/*
 * Carries a request's outcome through Android Messages: forMessage wraps a message's obj before it
 * is sent, and handlers read userObj, result and exception from msg.obj.
 */
package com.motorola.ptt.frameworks.os;

import android.os.Message;

/**
 * Outcome of an asynchronous request or an event: the caller's own object (userObj), the result
 * and the exception, if any.
 */
public class AsyncResult {

    public Object userObj;
    public Throwable exception;
    public Object result;

    /**
     * Puts a new AsyncResult into m.obj; whatever m.obj held before becomes its userObj, so the
     * requester gets back what it attached to the message.
     */
    public static AsyncResult forMessage(Message m, Object r, Throwable ex) {
        AsyncResult ret = new AsyncResult(m.obj, r, ex);
        // Must run before the message is sent, since the handler reads m.obj.
        m.obj = ret;
        return ret;
    }

    public AsyncResult(Object uo, Object r, Throwable ex) {
        userObj = uo;
        result = r;
        exception = ex;
    }
}
