/*
 * Connection for a group call. It adds an area, an area type and the current talker's identifier
 * to the shared connection state, and setters can change all three after construction.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

/**
 * {@hide}
 */

public class GroupCallConnection extends IdenDispatchConnection {
    public static final int AREA_TYPE_LOCAL = 0;
    public static final int AREA_TYPE_WIDE = 1;
    public static final int AREA_TYPE_SELECTED = 2;

    public static final int AREA_TYPE_UNKNOWN = 0xff;

    private int areaType;
    private int area;
    /**
     * Stays null until setTalkerId is called, so getAddress prints talkerId=null before then.
     */
    private String talkerId = null;

    // ***** Constructors
    /* package */GroupCallConnection(Context context, int areaType, int area, IdenCallTracker ct,
            int index, boolean isIncoming1,
            Dispatch.Technology technology) {
        // The parent constructor acquires the wake lock and attaches the tracker's foreground call
        // in CONNECTING before the area fields are set here.
        super(context, ct, index, isIncoming1, technology);
        this.areaType = areaType;
        this.area = area;
    }

    public int getAreaType() {
        return this.areaType;
    }

    public int getArea() {
        return this.area;
    }

    public String getTalkerId() {
        return this.talkerId;
    }

    @Override
    public String getAddress() {
        // Returns a description rather than a dialable address, e.g. area=5, areaType=1,
        // talkerId=null. The base class passes this string as the target key when it records an
        // Omicron failure count.
        StringBuilder sb = new StringBuilder();
        sb.append("area=").append(this.area).append(", ").append("areaType=").append(this.areaType).append(", ")
                .append("talkerId=").append(this.talkerId);
        return sb.toString();
    }

    public void setAreaType(int areaType) {
        this.areaType = areaType;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public void setTalkerId(String dispatchId) {
        this.talkerId = dispatchId;
    }
}
