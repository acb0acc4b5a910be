/*
 * Parcelable holder for one iExchange send request, so it can cross processes through Binder or
 * intent extras. Fields are public and unchecked. writeToParcel and readFromParcel must list them
 * in the same order, because a Parcel stores values by position with no field names.
 */
package com.motorola.ptt.ptx;

import android.os.Parcel;
import android.os.Parcelable;

public final class IexchangeReqData implements Parcelable
{
    /**
     * Parcelable needs this to rebuild instances. It delegates to the private constructor, which
     * fills the fields through readFromParcel.
     */
    public static final Parcelable.Creator<IexchangeReqData> CREATOR = new Parcelable.Creator<IexchangeReqData>() {

        public IexchangeReqData createFromParcel(Parcel parcel)
        {
            return new IexchangeReqData(parcel);
        }

        public IexchangeReqData[] newArray(int size)
        {
            return new IexchangeReqData[size];
        }

    };
    /**
     * text is declared first but written ninth; declaration order does not matter, only the shared
     * read and write order.
     */
    public String text;
    public String reqAppBroadcastReceiverClassName;
    public String reqAppBroadcastReceiverPkgName;
    public int reqType;
    public String destinationAddress;
    public int localPort;
    public int remotePort;
    public String groupNumber;
    public String area;
    public byte data[];

    public IexchangeReqData()
    {
    }

    private IexchangeReqData(Parcel parcel)
    {
        readFromParcel(parcel);
    }


    /**
     * 0 means the parcel holds no file descriptors.
     */
    public int describeContents()
    {
        return 0;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; a null string written comes back as
     * null.
     */
    public void readFromParcel(Parcel parcel)
    {
        reqAppBroadcastReceiverClassName = parcel.readString();
        reqAppBroadcastReceiverPkgName = parcel.readString();
        reqType = parcel.readInt();
        destinationAddress = parcel.readString();
        localPort = parcel.readInt();
        remotePort = parcel.readInt();
        groupNumber = parcel.readString();
        area = parcel.readString();
        text = parcel.readString();
        // Allocates a new array of the written length, or returns null when null was written.
        data = parcel.createByteArray();
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(reqAppBroadcastReceiverClassName);
        parcel.writeString(reqAppBroadcastReceiverPkgName);
        parcel.writeInt(reqType);
        parcel.writeString(destinationAddress);
        parcel.writeInt(localPort);
        parcel.writeInt(remotePort);
        parcel.writeString(groupNumber);
        parcel.writeString(area);
        parcel.writeString(text);
        // a null array is written as a marker so readFromParcel stays aligned
        parcel.writeByteArray(data);
    }



}
