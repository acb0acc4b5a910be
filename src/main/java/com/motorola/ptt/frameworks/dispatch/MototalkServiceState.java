package com.motorola.ptt.frameworks.dispatch;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encapsulates a mototalk service state object.
 */
public class MototalkServiceState implements Parcelable {
    /**
     * The dispatch service is in service status.
     */
    public static final int STATE_IN_SERVICE = 0x00;

    /**
     * The dispatch service is powered off.
     */
    public static final int STATE_POWER_OFF = 0x02;

    /**
     * Default value if a given field is not set.
     */
    public static final int INVALID_VALUE = -1;
    
    /**
     * Baseline operation code for receiving all calls.
     */
    public static final int CODE_RECEIVE_ALL = 0x00000000;
    
    /**
     * Operation code to tell the device to stop receiving non-priv calls.
     */
    public static final int CODE_PRIVATE_ONLY = 0x000000FF;

    /**
     * Evaluates to 4660 (0x1234), the common multiplier used by hashCode.
     */
    private static final int HEX_BASE = 16 * 16 * 16 + 2 * 16 * 16
            + 3 * 16 + 4;

    /**
     * These defaults match what setStateOff restores, so a new instance equals one that was just
     * switched off.
     */
    private int mState = STATE_POWER_OFF;

    private int mChannel = INVALID_VALUE;

    private int mCode = INVALID_VALUE;

    private int mNumHops = INVALID_VALUE;

    /**
     * Convenience constructor that creates an empty instance.
     */
    public MototalkServiceState() {
        super();
    }

    /**
     * Deserializing-based constructor.
     * 
     * @param in parcel to read from.
     */
    public MototalkServiceState(final Parcel in) {
        // Read order must match writeToParcel exactly: state, channel, code, numHops.
        mState = in.readInt();
        mChannel = in.readInt();
        mCode = in.readInt();
        mNumHops = in.readInt();
    }
    
    /**
     * Creates a new instance from a Bundle.
     * @param bundle bundle to read from.
     * @return MototalkServiceState instance.
     */
    public static MototalkServiceState newFromBundle(final Bundle bundle) {
        final MototalkServiceState ret = new MototalkServiceState();
        ret.setFromNotifierBundle(bundle);
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(final Parcel out, final int flags) {
        // Write order must match the Parcel constructor; reordering silently swaps fields on the
        // reading side.
        out.writeInt(mState);
        out.writeInt(mChannel);
        out.writeInt(mCode);
        out.writeInt(mNumHops);
    }

    /**
     * {@inheritDoc}
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the value of the state field, which represents the current
     * state of service.
     * 
     * @return the state as an integer.
     */
    public int getState() {
        return mState;
    }
    
    /**
     * Gets the channel corresponding to the system that the
     * device is camped on.
     * 
     * @return dispatch channel number.
     */
    public int getChannel() {
        return mChannel;
    }

    /**
     * Gets the operation code that determines what sort of calls the
     * device should operate as.
     * 
     * @return the integer code of the desired operation.
     */
    public int getCode() {
        return mCode;
    }
    
    /**
     * Gets the number of hops in current system
     * 
     * @return the numbers of hops in current system
     */
    public int getNumHops() {
        return mNumHops;
    }

    /**
     * Creates a CREATOR instance that is used by Parcelable to serialize
     * and deserialize instances of this Object.
     */
    public static final Parcelable.Creator<MototalkServiceState> CREATOR = 
        new Parcelable.Creator<MototalkServiceState>() {
        public MototalkServiceState createFromParcel(final Parcel in) {
            return new MototalkServiceState(in);
        }

        public MototalkServiceState[] newArray(final int size) {
            return new MototalkServiceState[size];
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Every field is multiplied by the same constant, so this equals (sum of fields) * 4660
        // with int wraparound. Equal objects get equal hashes, but swapped field values collide.
        // For the defaults, (2 - 1 - 1 - 1) * 4660 = -4660.
        return mState * HEX_BASE + mChannel * HEX_BASE + mCode * HEX_BASE + mNumHops * HEX_BASE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        MototalkServiceState other = null;
        try {
            // A null obj casts without exception, so null reaches the obj != null test below. Any
            // other type ends in the ClassCastException branch and returns false.
            other = (MototalkServiceState) obj;
        } catch (ClassCastException e) {
            return result;
        }

        if (obj != null && mState == other.mState
                        && mChannel == other.mChannel
                        && mCode == other.mCode
                        && mNumHops == other.mNumHops) {
            result = true;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        String stateTranslation;
        switch (mState) {
        case STATE_IN_SERVICE:
            stateTranslation = "IN_SERVICE";
            break;
        case STATE_POWER_OFF:
            stateTranslation = "POWER_OFF";
            break;
        default:
            // Any value other than the two known state constants ends up here, including
            // INVALID_VALUE.
            stateTranslation = "STATE UNKNOWN!";
            break;
        }

        return stateTranslation + ": chan=" + mChannel + " code=" + mCode
                + " numHops=" + mNumHops;
    }

    /**
     * Sets the state key of a MototalkServiceState to OFF, in addition
     * to resetting the state values.
     */
    public void setStateOff() {
        // Restores exactly the field initializer values.
        mState = STATE_POWER_OFF;
        mChannel = INVALID_VALUE;
        mCode = INVALID_VALUE;
        mNumHops = INVALID_VALUE;
    }

    /**
     * Sets the state to the value of this params, such as
     * {@link #STATE_POWER_OFF} or {@link #STATE_IN_SERVICE}.
     * 
     * @param state new state value.
     */
    public void setState(final int state) {
        mState = state;
    }
    
    /**
     * Sets the channel the device is camped on.
     * 
     * @param channel new channel value.
     */
    public void setChannel(final int channel) {
        mChannel = channel;
    }

    /**
     * Sets the code of the MototalkServiceState to {@link #CODE_RECEIVE_ALL}.
     */
    public void setCodeReceiveAll() {
        mCode = CODE_RECEIVE_ALL;
    }

    /**
     * Sets the code of the MototalkServiceState to {@link #CODE_PRIVATE_ONLY}.
     */
    public void setCodePrivateOnly() {
        mCode = CODE_PRIVATE_ONLY;
    }

    /**
     * Manually sets the code to the given value.
     * 
     * @param code new operation code.
     */
    public void setCode(final int code) {
        mCode = code;
    }
    
    /**
     * Sets the number of hops to the given value.
     * 
     * @param numHops new number of hops.
     */
    public void setNumHops(final int numHops) {
        mNumHops = numHops;
    }
    
    /**
     * Reads the contents of a given {@link android.os.Bundle} into
     * the current service state.
     *  
     * @param bundle bundle to read from.
     */
    private void setFromNotifierBundle(final Bundle bundle) {
        // Bundle.getInt gives 0 for a missing key, not INVALID_VALUE, so a bundle without "state"
        // reads as STATE_IN_SERVICE. Key names must match fillInNotifierBundle.
        mState = bundle.getInt("state");
        mChannel = bundle.getInt("channel");
        mCode = bundle.getInt("code");
        mNumHops = bundle.getInt("numHops");
    }

    /**
     * Fills in a bundle used for notifying other components of the
     * new service state.
     * 
     * @param bundle to be filled in.
     */
    public void fillInNotifierBundle(final Bundle bundle) {
        // Key names must match setFromNotifierBundle, which reads them back.
        bundle.putInt("state", mState);
        bundle.putInt("channel", mChannel);
        bundle.putInt("code", mCode);
        bundle.putInt("numHops", mNumHops);
    }
}
