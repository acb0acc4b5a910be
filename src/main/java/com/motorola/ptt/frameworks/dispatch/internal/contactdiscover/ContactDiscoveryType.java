/*
 * Two contact discovery types, EMAIL and PTN, each tied to an int code that getByCode maps back to
 * the constant.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

public enum ContactDiscoveryType {
    EMAIL(1),
    PTN(2);

    private int mCode;

    private ContactDiscoveryType(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Linear scan over values(); a code with no match, such as 3, returns null.
     */
    public static ContactDiscoveryType getByCode(int code) {
        ContactDiscoveryType typeAux = null;

        for (ContactDiscoveryType type : values()) {
            if (type.getCode() == code) {
                typeAux = type;
                break;
            }
        }

        return typeAux;
    }
}
