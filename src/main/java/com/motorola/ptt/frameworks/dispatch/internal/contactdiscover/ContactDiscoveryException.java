/*
 * Checked exception for contact discovery failures that carries an int cause code, read back
 * through getCauseCode and compared with the constants below.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

public class ContactDiscoveryException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int CANNOT_CREATE_JSON_RESPONSE = 1;
    public static final int IO_EXCEPTION = 2;

    private int mCauseCode;

    public ContactDiscoveryException(int causeCode) {
        super();

        mCauseCode = causeCode;
    }

    public ContactDiscoveryException(int causeCode, Throwable throwable) {
        super(throwable);

        mCauseCode = causeCode;
    }

    /**
     * No code is set here, so getCauseCode returns 0, which equals neither constant.
     */
    public ContactDiscoveryException(Throwable throwable) {
        super(throwable);
    }

    public int getCauseCode() {
        return mCauseCode;
    }
}
