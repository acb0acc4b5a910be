/*
 * Carries a dispatch call's detailed state, call type and technology as three ints that can cross
 * process boundaries through a Parcel. The values are DispatchManager's
 * DETAILED_DISPATCH_CALL_STATE_*, DISPATCH_CALL_TYPE_* and DISPATCH_TECHNOLOGY_* codes. The Parcel
 * constructor and writeToParcel must keep the same field order, and toString turns each code into
 * a label or an INVALID marker.
 */
package com.motorola.ptt.frameworks.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailedDispatchCallState implements Parcelable {
    /**
     * These defaults are always overwritten, because the only constructor reads all three fields
     * from the Parcel.
     */
    private int mState = DispatchManager.DETAILED_DISPATCH_CALL_STATE_IDLE_OR_DISCONNECTED;
    private int mDispatchCallType = DispatchManager.DISPATCH_CALL_TYPE_NONE;
    private int mTechnology = DispatchManager.DISPATCH_TECHNOLOGY_UNKNOWN;
    
    /**
     * Reads state, then call type, then technology, matching writeToParcel; reordering either side
     * would shift the fields on the receiving end.
     */
    public DetailedDispatchCallState(Parcel in)
    {
        mState = in.readInt();
        mDispatchCallType = in.readInt();
        mTechnology = in.readInt();
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) 
    {
        out.writeInt(mState);
        out.writeInt(mDispatchCallType);
        out.writeInt(mTechnology);
    }

    @Override
    public int describeContents() 
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
    
    public int getState()
    {
        return mState;
    }
    
    public int getDispatchCallType()
    {
        return mDispatchCallType;
    }
    
    public int getTechnology()
    {
        return mTechnology;
    }
 
    @Override
    public int hashCode() 
    {
        // Adds the three codes, each times the same factor, so equal objects get equal hashes.
        // Example: state 2, type 1 and tech 3 give (2+1+3)*0x1234 = 27960, the same as state 3,
        // type 2, tech 1.
        return mState * 0x1234 + mDispatchCallType * 0x1234 + mTechnology * 0x1234;
    }
    
    @Override
    public boolean equals(Object o) 
    {
        boolean eq;
        
        // A null argument casts without error and is then rejected by the o != null test; an
        // object of another class fails the cast and gives false.
        try {
            DetailedDispatchCallState s = (DetailedDispatchCallState) o;
            eq = (o != null && 
                  this.mState == s.mState && 
                  this.mDispatchCallType == s.mDispatchCallType && 
                  this.mTechnology == s.mTechnology);
        } catch (ClassCastException e) {
            eq = false;
        }
        
        return eq;
    }    
    
    /**
     * Rebuilds instances through the Parcel constructor; newArray gives typed arrays for array
     * reads.
     */
    public static final Parcelable.Creator<DetailedDispatchCallState> CREATOR 
            = new Parcelable.Creator() 
    {
        @Override
        public DetailedDispatchCallState createFromParcel(Parcel in) 
        {
            return new DetailedDispatchCallState(in);
        }

        @Override
        public DetailedDispatchCallState[] newArray(int size) 
        {
            return new DetailedDispatchCallState[size];
        }
    };
    
    /**
     * Stores the code without a range check; unknown values show as INVALID STATE in toString.
     */
    public void setState(int state)
    {
        this.mState = state;
    }
    
    public void setDispatchCallType(int dispatchCallType)
    {
        this.mDispatchCallType = dispatchCallType;
    }
    
    /**
     * Stores the technology code without a range check; an unknown value shows as INVALID_TECH in
     * toString.
     */
    public void setTechnlogy(int tech)
    {
        this.mTechnology = tech;
    }
    
    /**
     * Joins three labels with commas. Example: state 2, type 1 and tech 2 give "TALKING,
     * PRIVATE_CALL, TECH_POC". Codes outside each switch print INVALID STATE, INVALID_CALL_TYPE or
     * INVALID_TECH.
     */
    public String toString()
    {
        String state;
        String call_type;
        String tech;

        //
        //placard detailed state
        //
        switch(mState) {
            case DispatchManager.DETAILED_DISPATCH_CALL_STATE_IDLE_OR_DISCONNECTED:
                state = "IDLE_OR_DISCONNECTED";
                break;
            case DispatchManager.DETAILED_DISPATCH_CALL_STATE_CONNECTING:
                state = "CONNECTING";   
                break;
            case DispatchManager.DETAILED_DISPATCH_CALL_STATE_TALKING:
                state = "TALKING";                
                break;            
            case DispatchManager.DETAILED_DISPATCH_CALL_STATE_LISTENING:
                state = "LISTENING";                
                break;   
            case DispatchManager.DETAILED_DISPATCH_CALL_STATE_LISTEN_INHIBIT:
                state = "LISTEN_INHIBIT";                
                break;   
            case DispatchManager.DETAILED_DISPATCH_CALL_STATE_TALK_INHIBIT:
                state = "TALK_INHIBIT";                
                break;                  
            default:
                state = "INVALID STATE";
                break;                
        }
        
        //
        //call type
        //
        switch(mDispatchCallType) {
            case DispatchManager.DISPATCH_CALL_TYPE_NONE:                
                call_type = "CALL_TYPE_NONE";
                break;
            case DispatchManager.DISPATCH_CALL_TYPE_PRIVATE_CALL:
                call_type = "PRIVATE_CALL";   
                break;
            case DispatchManager.DISPATCH_CALL_TYPE_TALK_GROUP:
                call_type = "TALK_GROUP";                
                break;            
            case DispatchManager.DISPATCH_CALL_TYPE_CALL_ALERT:
                call_type = "CALL_ALERT";                
                break;   
            case DispatchManager.DISPATCH_CALL_TYPE_SDG_CALL:
                call_type = "SDG_CALL";                
                break;   
            case DispatchManager.DISPATCH_CALL_TYPE_MOTOTALK_PRIVATE_CALL:
                call_type = "MOTOTALK_PRIVATE_CALL";
                break;
            case DispatchManager.DISPATCH_CALL_TYPE_MOTOTALK_GROUP_CALL:
                call_type = "MOTOTALK_GROUP_CALL";
                break;
            default:
                call_type = "INVALID_CALL_TYPE";
                break;                
        }
        
        //
        // technology
        //
        switch(mTechnology) {
            case DispatchManager.DISPATCH_TECHNOLOGY_UNKNOWN:
                tech = "TECH_UNKNOWN";
                break;
            case DispatchManager.DISPATCH_TECHNOLOGY_IDEN:
                tech = "TECH_IDEN";   
                break;
            case DispatchManager.DISPATCH_TECHNOLOGY_POC:
                tech = "TECH_POC";                
                break;            
            case DispatchManager.DISPATCH_TECHNOLOGY_NDM:
                tech = "TECH_NDM";                
                break;   
            case DispatchManager.DISPATCH_TECHNOLOGY_QCHAT:
                tech = "TECH_QCHAT";                
                break; 
            case DispatchManager.DISPATCH_TECHNOLOGY_OMICRON:
                tech = "TECH_OMICRON";                
                break; 
            default:
                tech = "INVALID_TECH";
                break;                
        }   

        return "" + state + ", " + call_type + ", " + tech;
    }     
};
