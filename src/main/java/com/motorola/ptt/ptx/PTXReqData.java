/*
 * A request record passed through a Parcel. writeToParcel and readFromParcel move the public
 * fields in one fixed order, and CREATOR rebuilds instances through the private Parcel
 * constructor.
 */
package com.motorola.ptt.ptx;

import android.os.Parcel;
import android.os.Parcelable;

public final class PTXReqData implements Parcelable {

    public String reqAppBroadcastReceiverClsName;
    public String reqAppBroadcastReceiverPkgName;
    public byte fingerPrint;
    public int reqType;
    public byte request;
    public byte version;
    public byte advertiseContent;
    public byte transport;
    public byte[] data;

    public PTXReqData() {
        // DO NOTHING
    }

    private PTXReqData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public byte[] getData() {
        return data;
    }

    public byte getTransport() {
        return transport;
    }

    /**
     * The order of writes must mirror readFromParcel exactly; a new field has to be added at the
     * same position in both methods or every later field is misread.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reqAppBroadcastReceiverClsName);
        dest.writeString(reqAppBroadcastReceiverPkgName);
        dest.writeByte(fingerPrint);
        dest.writeInt(reqType);
        dest.writeByte(request);
        dest.writeByte(version);
        dest.writeByte(advertiseContent);
        dest.writeByte(transport);
        // always written so that createByteArray() in readFromParcel stays in sync, also for null
        dest.writeByteArray(data);
    }

    public void readFromParcel(Parcel in) {
        this.reqAppBroadcastReceiverClsName = in.readString();
        this.reqAppBroadcastReceiverPkgName = in.readString();
        this.fingerPrint = in.readByte();
        this.reqType = in.readInt();
        this.request = in.readByte();
        this.version = in.readByte();
        this.advertiseContent = in.readByte();
        this.transport = in.readByte();
        // createByteArray gives back null when writeByteArray was given null, so a null data array
        // survives the round trip.
        this.data = in.createByteArray();
    }

    public static final Parcelable.Creator<PTXReqData> CREATOR = new Parcelable.Creator<PTXReqData>() {

        public PTXReqData createFromParcel(Parcel in) {
            return new PTXReqData(in);
        }

        public PTXReqData[] newArray(int size) {
            return new PTXReqData[size];
        }
    };
}
