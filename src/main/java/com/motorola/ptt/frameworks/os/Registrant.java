/*
 * Pairs a Handler with a message code so an event source can post results to it; RegistrantList
 * keeps many of these and calls notifyRegistrant on each.
 */
package com.motorola.ptt.frameworks.os;

import android.os.Handler;
import android.os.Message;

/**
 * One registration of a Handler for an event: message code what and the registrant's own obj,
 * which travels back as the userObj of each AsyncResult sent.
 */
public class Registrant {

    /**
     * Volatile so a clear() on one thread stops sends from another.
     */
    private volatile Handler mHandler;
    private final int mWhat;
    private final Object mUserObj;

    public Registrant(Handler h, int what, Object obj) {
        mHandler = h;
        mWhat = what;
        mUserObj = obj;
    }

    /** After clear() nothing more is sent. */
    public void clear() {
        mHandler = null;
    }

    /** Sends ar's result and exception to the handler, with this registrant's obj as userObj. */
    public void notifyRegistrant(AsyncResult ar) {
        // Read once, so a clear() between the check and the send cannot leave a null handler in
        // use.
        Handler h = mHandler;
        if (h != null) {
            // A fresh AsyncResult per registrant, so each handler gets its own userObj.
            Message msg = Message.obtain(h, mWhat, new AsyncResult(mUserObj, ar.result, ar.exception));
            h.sendMessage(msg);
        }
    }

    Handler getHandler() {
        return mHandler;
    }
}
