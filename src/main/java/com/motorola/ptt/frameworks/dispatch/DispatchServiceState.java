/*
 * A snapshot of dispatch service status that can be copied and sent through a Parcel: the state,
 * talkgroup id, roaming flag, technology and an out-of-service reason. setStateOutOfService and
 * setStateOff reset the per-service fields together, while each plain setter changes one field.
 * The Parcel constructor, copyFrom and writeToParcel all handle the same five fields and must stay
 * in step.
 */
package com.motorola.ptt.frameworks.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

public class DispatchServiceState implements Parcelable {

    /**
     * State codes; 0 and 2 equal DispatchManager's MOTOTALK_SERVICE_STATE_* values.
     */
    public static final int STATE_IN_SERVICE = 0;
    public static final int STATE_OUT_OF_SERVICE = 1;
    public static final int STATE_POWER_OFF = 2;
    public static final int STATE_OUT_OF_SERVICE_BACKGROUND_LIMITED = 3;

    /**
     * Reason codes kept in mOutOfServiceReason; toString prints the raw number, not a name.
     */
    public static final int REASON_NONE = 0;
    public static final int REASON_NOT_AUTHORIZED = 1;
    public static final int REASON_KILLED_BY_SERVER = 2;
    public static final int REASON_NOT_CONFIGURED = 3;

    /**
     * A new object starts out of service, with talkgroup 0 and roaming false.
     */
    private int mState = STATE_OUT_OF_SERVICE;
    private int mTalkgroupId = 0x0;
    private boolean mRoaming;
    private int mDispatchTechnology;
    private int mOutOfServiceReason;

    /**
     * The technology defaults to DISPATCH_TECHNOLOGY_IDEN.
     */
    public DispatchServiceState() {
        mOutOfServiceReason = REASON_NONE;
        mDispatchTechnology = DispatchManager.DISPATCH_TECHNOLOGY_IDEN;
    }

    public DispatchServiceState(int tech) {
        mOutOfServiceReason = REASON_NONE;
        mDispatchTechnology = tech;
    }

    /**
     * Reads the five fields in writeToParcel's order; roaming travels as an int, and any non-zero
     * value means true.
     */
    public DispatchServiceState(Parcel in) {
        mState = in.readInt();
        mTalkgroupId = in.readInt();
        mRoaming = in.readInt() == 0 ? false : true;
        mDispatchTechnology = in.readInt();
        mOutOfServiceReason = in.readInt();
    }

    /**
     * Copy constructor; every field is an int or a boolean, so the copy shares no objects with the
     * source.
     */
    public DispatchServiceState(DispatchServiceState s) {
        copyFrom(s);
    }

    /**
     * Protected so subclasses can reuse it; a null s throws NullPointerException on the first
     * field read.
     */
    protected void copyFrom(DispatchServiceState s) {
        this.mState = s.mState;
        this.mTalkgroupId = s.mTalkgroupId;
        this.mRoaming = s.mRoaming;
        this.mDispatchTechnology = s.mDispatchTechnology;
        this.mOutOfServiceReason = s.mOutOfServiceReason;
    }

    @Override
	public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mState);
        out.writeInt(mTalkgroupId);
        out.writeInt(mRoaming ? 1 : 0);
        out.writeInt(mDispatchTechnology);
        out.writeInt(mOutOfServiceReason);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getState() {
        return mState;
    }

    public int getTalkgroupId() {
        return mTalkgroupId;
    }

    public boolean getRoaming() {
        return mRoaming;
    }

    public int getDispatchTechnology() {
        return mDispatchTechnology;
    }
   
    public int getOutOfServiceReason() {
        return mOutOfServiceReason;
    }    
    
    /**
     * Leaves roaming out of the hash but checks it in equals, so states that differ only in
     * roaming share a hash. Example: state 0, tgid 10, tech 3 and reason 0 give 13*0x1234 = 60580.
     */
    @Override
    public int hashCode() {
        return mState * 0x1234 + mTalkgroupId * 0x1234 + mDispatchTechnology
                * 0x1234 + mOutOfServiceReason * 0x1234;
    }

    @Override
    public boolean equals(Object o) {
        
        boolean eq;
        
        // A null argument passes the cast and is rejected by o != null; other classes fail the
        // cast and give false.
        try {
            DispatchServiceState s = (DispatchServiceState) o;
            eq = (o != null && this.mState == s.mState
                    && this.mTalkgroupId == s.mTalkgroupId
                    && this.mRoaming == s.mRoaming
                    && mDispatchTechnology == s.mDispatchTechnology
                    && mOutOfServiceReason == s.mOutOfServiceReason);
        } catch (ClassCastException e) {
            eq = false;
        }
        
        return eq;
    }

    public static final Parcelable.Creator<DispatchServiceState> CREATOR = new Parcelable.Creator() {
        @Override
		public DispatchServiceState createFromParcel(Parcel in) {
            return new DispatchServiceState(in);
        }

        @Override
		public DispatchServiceState[] newArray(int size) {
            return new DispatchServiceState[size];
        }
    };

    /**
     * Resets the talkgroup, roaming and reason along with the state; the technology is kept.
     */
    public void setStateOutOfService() {
        mState = STATE_OUT_OF_SERVICE;
        mTalkgroupId = 0x0;
        mRoaming = false;
        mOutOfServiceReason = REASON_NONE;
    }

    /**
     * Same reset as setStateOutOfService, but to STATE_POWER_OFF; the technology is kept.
     */
    public void setStateOff() {
        mState = STATE_POWER_OFF;
        mTalkgroupId = 0x0;
        mRoaming = false;
        mOutOfServiceReason = REASON_NONE;
    }

    /**
     * Changes only the state; the talkgroup, roaming and reason keep their values, unlike the two
     * reset methods above.
     */
    public void setState(int state) {
        mState = state;
    }

    public void setTalkgroupId(int id) {
        this.mTalkgroupId = id;
    }

    public void setRoaming(boolean roaming) {
        this.mRoaming = roaming;
    }

    public void setDispatchTechnlogy(int dispatchTechnology) {
        mDispatchTechnology = dispatchTechnology;
    }
    
    public void setOutOfServiceReason(int outOfServiceReason) {
        mOutOfServiceReason = outOfServiceReason;
    }    

    /**
     * Example: NDM, in service, talkgroup 10, not roaming and reason 0 print "NDM: IN_SERVICE,
     * tgid=10, isRoaming=false, reason=0".
     */
    @Override
    public String toString() {
        String state;
        
        switch (mState) {
            case STATE_IN_SERVICE:
                state = "IN_SERVICE";
                break;
            case STATE_OUT_OF_SERVICE:
                state = "OUT_OF_SERVICE";
                break;
            case STATE_POWER_OFF:
                state = "POWER_OFF";
                break;
            case STATE_OUT_OF_SERVICE_BACKGROUND_LIMITED:
                state = "OUT_OF_SERVICE_BACKGROUND_LIMITED";
                break;
            default:
                state = "invalid state";
                break;
        }

        String tech;
        switch(mDispatchTechnology) {
            case DispatchManager.DISPATCH_TECHNOLOGY_IDEN:
                tech = "IDEN";
                break;
            case DispatchManager.DISPATCH_TECHNOLOGY_POC:
                tech = "POC";
                break;
            case DispatchManager.DISPATCH_TECHNOLOGY_NDM:
                tech = "NDM";
                break;
            case DispatchManager.DISPATCH_TECHNOLOGY_OMICRON:
                tech = "OMICRON";
                break;
            // QCHAT and UNKNOWN have no case here, so both print "unknown tech".
            default:
                tech = "unknown tech";                
                break;                
        }
        return tech + ": " + state + ", tgid=" + mTalkgroupId + ", isRoaming="
                + mRoaming + ", reason=" + mOutOfServiceReason;
    }
};
