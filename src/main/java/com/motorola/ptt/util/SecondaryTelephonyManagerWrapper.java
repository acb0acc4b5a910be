/*
 * Calls methods of android.telephony.SecondaryTelephonyManager through reflection, so this code
 * compiles and runs where that class does not exist. The constructor looks up the methods once,
 * and each public method invokes one of them on the wrapped object. When a lookup or call fails,
 * the error is logged and a default is returned instead of an exception.
 */
package com.motorola.ptt.util;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.motorola.ptt.frameworks.logger.OLog;

import java.lang.reflect.Method;

public class SecondaryTelephonyManagerWrapper {
    private static final String TAG = "SecondaryTelephonyManagerWrapper-Omega";

    private Object mSecondaryTelephonyMgr;

    private Method mListenMethod;

    private Method mGetCallStateMethod;

    private Method mGetSubscriberIdMethod;

    public SecondaryTelephonyManagerWrapper(Object secondaryTelephonyMgr) {
        mSecondaryTelephonyMgr = secondaryTelephonyMgr;

        // All three lookups share one try block, so a missing class or a missing method leaves
        // that method and every later one null.
        try {
            Class<?> secondaryTelephonyManagerClass = Class
                    .forName("android.telephony.SecondaryTelephonyManager");

            mListenMethod = secondaryTelephonyManagerClass.getMethod("listen",
                    new Class[] {
                            PhoneStateListener.class, int.class
                    });

            mGetCallStateMethod = secondaryTelephonyManagerClass
                    .getMethod("getCallState");

            mGetSubscriberIdMethod = secondaryTelephonyManagerClass
                    .getMethod("getSubscriberId");

        } catch (Throwable t) {
            OLog.e(TAG,
                    "Unable to find android.telephony.SecondaryTelephonyManager methods", t);
        }
    }

    public void listen(PhoneStateListener listener, int events) {
        try {
            if (null != mListenMethod) {
                // events is boxed because Method.invoke takes Object arguments; reflection unboxes
                // it for the int parameter.
                mListenMethod.invoke(mSecondaryTelephonyMgr, new Object[] {
                        listener, new Integer(events)
                });
            }
        } catch (Throwable t) {
            OLog.e(TAG, "listen, unable to call SecondaryTelephonyManager.listen",
                    t);
        }
    }

    /**
     * Returns CALL_STATE_IDLE when the method was not found or the call failed.
     */
    public int getCallState() {
        int callState = TelephonyManager.CALL_STATE_IDLE;

        try {
            if (null != mGetCallStateMethod) {
                Object returnObject = mGetCallStateMethod
                        .invoke(mSecondaryTelephonyMgr);
                callState = ((Integer) returnObject).intValue();
            }
        } catch (Throwable t) {
            OLog.e(TAG,
                    "Unable to call SecondaryTelephonyManager.getCallState", t);
        }

        return callState;
    }

    /**
     * Returns null when the method was not found or the call failed.
     */
    public String getSubscriberId() {
        String id = null;

        try {
            if (null != mGetSubscriberIdMethod) {
                Object returnObject = mGetSubscriberIdMethod
                        .invoke(mSecondaryTelephonyMgr);
                id = ((String) returnObject);
            }
        } catch (Throwable t) {
            OLog.e(TAG,
                    "Unable to call SecondaryTelephonyManager.getSubscriberId", t);
        }

        return id;
    }
}
