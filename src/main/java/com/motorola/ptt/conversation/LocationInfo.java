/*
 * A plain holder of one stored location. The two coordinates are always set together, and the id
 * setter is package-private. getLatLng builds a map point from the two doubles each time it is
 * called.
 */
package com.motorola.ptt.conversation;

import com.google.android.gms.maps.model.LatLng;

/**
 * A row of the location table: coordinates of a shared location and the place names that
 * LocationDAO.locationLookup fills in. An id of -1 means the row is not stored yet.
 */
public class LocationInfo {
    private long mId = -1;
    private double mLatitude;
    private double mLongitude;
    private String mCountry;
    private String mState;
    private String mCity;
    private String mDescription;

    public long getId() {
        return mId;
    }

    /**
     * Package-private: code outside this package can read the id but not change it.
     */
    void setId(long id) {
        mId = id;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setCoordinates(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public LatLng getLatLng() {
        // A new LatLng on every call, so changing the coordinates later does not alter a point
        // already returned.
        return new LatLng(mLatitude, mLongitude);
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
