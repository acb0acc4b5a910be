/*
 * A mutable holder, filled through setters, that describes a missed dispatch call: its technology,
 * reason, call type, address and address type, plus a crowd id. Equality, hashing and toString
 * cover every field except the crowd id.
 */
package com.motorola.ptt.frameworks.dispatch;

public class DispatchCallMissedEvent {
    
    /**
     * Reason codes; toString gives a name only to REASON_MASKED.
     */
    public static final int REASON_NONE = 0;
    public static final int REASON_MASKED = 1;
    
    /**
     * This class's own call-type numbers, which differ from DispatchManager's DISPATCH_CALL_TYPE_*
     * values: 3 here is a group call, while DispatchManager uses 3 for a call alert.
     */
    public static final int CALL_TYPE_PRIVATE_CALL = 1;
    public static final int CALL_TYPE_GROUP_CALL = 3;
    public static final int CALL_TYPE_CALL_ALERT = 4;
    public static final int CALL_TYPE_FULL_DUPLEX_CALL = 5;
    public static final int CALL_TYPE_CROWD_CALL = 6;
    
    /**
     * Address-type codes; ADDRESS_TYPE_CC_ID has no toString label and prints as its number, 2.
     */
    public static final int ADDRESS_TYPE_UFMI = 0;
    public static final int ADDRESS_TYPE_TG_ID = 1;
    public static final int ADDRESS_TYPE_CC_ID = 2;
   
    /**
     * The defaults describe an NDM, masked private call to a UFMI address, with no address set.
     */
    private int mTechnology = DispatchManager.DISPATCH_TECHNOLOGY_NDM;
    private int mReason = REASON_MASKED;
    private int mCallType = CALL_TYPE_PRIVATE_CALL;
    private int mAddressType = ADDRESS_TYPE_UFMI;
    private String mAddress;
    /**
     * Not part of equals, hashCode or toString, so two events that differ only here compare equal.
     */
    private String mCrowdId;

    public int getTechnology() {
        return mTechnology;
    }

    public int getReason() {
        return mReason;
    }

    public int getCallType() {
        return mCallType;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getAddressType() {
        return mAddressType;
    }

    /**
     * Multiplies the int fields by a shared factor and adds the address's hash, or 0 for a null
     * address. Example: tech 3, reason 1, call type 1, address type 0 and a null address give
     * (3+1+1+0)*0x1234 = 23300.
     */
    public int hashCode() {
        int hash = 0;
        
        hash = mTechnology * 0x1234 + 
               mReason * 0x1234 +
               mCallType* 0x1234 + 
               (mAddress == null ? 0 : mAddress.hashCode()) + 
               mAddressType* 0x1234;
        
        return hash;
    }

    public boolean equals(Object o) {
        
        boolean eq;
        
        // A null argument casts without error and is rejected by o != null, and another class
        // fails the cast and gives false; addresses are compared so that null is handled.
        try {
            DispatchCallMissedEvent s = (DispatchCallMissedEvent) o;
            eq = (o != null && mTechnology == s.mTechnology
                    && mReason == s.mReason && mCallType == s.mCallType
                    && (mAddress == null ? s.mAddress == null : mAddress.equals(s.mAddress))
                    && mAddressType == s.mAddressType);
        } catch (ClassCastException e) {
            eq = false;
        }
        
        return eq;
    }
    
    /**
     * Builds a debug string of labelled fields. For the defaults with a null address it gives "
     * mTechnology:NDM mReason:MASKED mCallType:PC mAddress:null mAddressType:UFMI", starting with
     * a space.
     */
    public String toString() {
        String technology;
        String reason;
        String callType;
        String addressType;        
        
        switch(mTechnology) {
            case DispatchManager.DISPATCH_TECHNOLOGY_NDM:
                technology = "NDM";
                break;                
            case DispatchManager.DISPATCH_TECHNOLOGY_OMICRON:
                technology = "OMICRON";
                break;        
            default:
                technology = "N/A";
                break;                
        }   
        
        switch(mReason) {
            case REASON_MASKED:
                reason = "MASKED";
                break;
            default:
                reason = "N/A";
                break;                
        }          
        
        switch(mCallType) {
            case CALL_TYPE_PRIVATE_CALL:
                callType = "PC";
                break;
            case CALL_TYPE_GROUP_CALL:
                callType = "GC";   
                break;
            case CALL_TYPE_FULL_DUPLEX_CALL:
                callType = "FD";                
                break;  
            default:
                // Call types without a short label, such as a call alert (4) or a crowd call (6),
                // print as their number.
                callType = String.valueOf(mCallType);
                break;                
        }     
        
        switch(mAddressType) {
            case ADDRESS_TYPE_UFMI:
                addressType = "UFMI";
                break;
            case ADDRESS_TYPE_TG_ID:
                addressType = "TGID";
                break;
            default:
                addressType = String.valueOf(mAddressType);
                break;                
        }
        
        return " mTechnology:" +
                technology +
                " mReason:" +
                reason +
                " mCallType:" +
                callType +
                " mAddress:" +
                mAddress +
                " mAddressType:" +
                addressType;
    }
    
    public void setTechnology(int technology)
    {
        this.mTechnology = technology;
    }
    
    public void setReason(int reason)
    {
        this.mReason = reason;
    }

    public void setCallType(int callType)
    {
        this.mCallType = callType;
    }
    
    public void setAddress(String address)
    {
        this.mAddress = address;
    }
    
    public void setAddressType(int addressType)
    {
        this.mAddressType = addressType;
    }

    /**
     * Only stored here; nothing else in this class reads it.
     */
    public void setCrowdId(String crowdCallId) {
        mCrowdId = crowdCallId;
    }
    
    public String getCrowdId() {
        return mCrowdId;
    }
}
