package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

/**
 * Class containing parameters for Audio Quality Indication
 */
public class AudioQualityIndicationParams {

    /**
     * Possible call types.
     */
    public static enum CallType {
        /**
         * Call is a private call.
         */
        Private,
        /**
         * Call is a full-duplex call.
         */
        FullDuplex;
    }

    /**
     * Named address type, but it holds the call type returned by getCallType.
     */
    private CallType mAddressType;

    private String mAddress;
    /**
     * Constructor.
     *
     * @param addressType The address type.
     * @param address The address value.
     */
    public AudioQualityIndicationParams(CallType addressType, String address) {
        super();
        this.mAddressType = addressType;
        this.mAddress = address;
    }
    /**
     * Gets the address type.
     *
     * @return the address type
     */
    public CallType getCallType() {
        return mAddressType;
    }

    /**
     * Gets the address.
     *
     * @return the address.
     */
    public String getAddress() {
        return mAddress;
    }
}
