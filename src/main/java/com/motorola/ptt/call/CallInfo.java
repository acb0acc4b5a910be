/*
 * Holds the times, log type and subtype, local-end flag and address of one call-log entry, with a
 * copy constructor, clone, a text dump and Parcel write and read methods.
 */
package com.motorola.ptt.call;

import android.os.Parcel;
import android.os.Parcelable;

public class CallInfo implements Parcelable {

    /**
     * Default log type, set by the no-argument constructor through clearCallLogType.
     */
    public static final int CALL_LOG_TYPE_UNKNOWN = -1;

    public static final int CALL_LOG_TYPE_INCOMING = 1;

    public static final int CALL_LOG_TYPE_OUTGOING = 2;

    public static final int CALL_LOG_TYPE_MISSED = 3;

    public static final int CALL_FAILED_NONE = 0;

    public static final int CALL_FAILED_TARGET_BUSY = 3;


    public long createTime;

    public long callStopTime;

    public int callLogType;

    public int callLogSubtype;

    public String auxData;

    public boolean localEndCall = false;

    public String ndmAdress;


    public CallInfo() {
        clearCallLogType();
    }

    public CallInfo(CallInfo info) {
        copy(info);
    }

    public void copy(CallInfo src) {
        // Null or self copies are ignored; auxData is not among the copied fields, so it is left
        // unchanged.
        if (src == null || src == this) return;
        createTime = src.createTime;
        callStopTime = src.callStopTime;
        callLogType = src.callLogType;
        callLogSubtype = src.callLogSubtype;
        localEndCall = src.localEndCall;
        ndmAdress = src.ndmAdress;
    }

    /**
     * Returns a new instance built by the copy constructor rather than Object.clone, so it copies
     * the same fields as copy.
     */
    public CallInfo clone() {
        return new CallInfo(this);
    }

    /**
     * Each field goes on its own line, for example createTime 1000 followed by callStopTime 5000;
     * auxData is not printed.
     */
    public String toString() {
        return String.format("createTime %d\n", createTime)
                + String.format("callStopTime %d\n", callStopTime)
                + String.format("callLogType %d\n", callLogType)
                + String.format("callLogSubType %d\n", callLogSubtype)
                + String.format("localEndCall %b\n", localEndCall)
                + String.format("ndmAdress %s\n", ndmAdress);
    }

    protected void readFromParcel(Parcel in) {
        createTime = in.readLong();
        callStopTime = in.readLong();
        callLogType = in.readInt();
        callLogSubtype = in.readInt();
        // The flag is stored as one byte, 1 for true and 0 for false, matching writeToParcel.
        localEndCall = (in.readByte() == 1 ? true : false);
        ndmAdress = in.readString();
    }

    protected void clearCallLogType() {
        callLogType = CALL_LOG_TYPE_UNKNOWN;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // A leading int from describeContents, always 0, precedes the fields.
        dest.writeInt(describeContents());
        dest.writeLong(createTime);
        dest.writeLong(callStopTime);
        dest.writeInt(callLogType);
        dest.writeInt(callLogSubtype);
        dest.writeByte((byte) (localEndCall ? 1 : 0));
        dest.writeString(ndmAdress);
    }

    public static final Parcelable.Creator<CallInfo> CREATOR = new Parcelable.Creator<CallInfo>() {
        public CallInfo createFromParcel(Parcel in) {
            // Builds a default instance, so its log type starts as CALL_LOG_TYPE_UNKNOWN.
            return new CallInfo();
        }

        public CallInfo[] newArray(int size) {
            return new CallInfo[size];
        }
    };
}
