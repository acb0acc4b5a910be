/*
 * Holds one location fix and converts it to and from a packed binary form and a broadcast-style
 * Intent. Latitude is stored as a magnitude scaled against 0x7FFFFF and shifted left one bit, with
 * the lowest bit as the south flag. Longitude is a 24-bit two's-complement value scaled against
 * 180 degrees. These are followed by the time, three single-byte fields and, when writing, a
 * trailing reserved byte.
 */
package com.motorola.ptt.ptx.app;

import android.content.Intent;
import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PTXLocation{
    private static final String TAG = "PTXLocation";


    public static final String LOCATION_LATITUDE ="LOCATION_LATITUDE";
    public static final String LOCATION_LONGITUDE ="LOCATION_LONGITUDE";

    private static final byte TYPE_GPS_LOCATION = 0;
    private static final byte TYPE_APPROX_LOCATION = 1;
    private static final byte TYPE_NETWORK_LOCATION = 2;
    
    private static final byte TYPE_CUSTOM_LOCATION = 3;

    /**
     * Longitude uses the low 24 bits of an int: bit 23 marks west, and west values are stored as
     * 0xFFFFFF minus the magnitude plus one.
     */
    private static final int LONG_DIR_MASK = 0x00800000;
    private static final int LONG_TWO_COMP = 0x00FFFFFF;
    private static final int LONG_MAXIMUM = 180;
    private static final int LONG_DENOMINATOR = 0x007FFFFF;
    private static final int LAT_MAXIMUM = 90;
    /**
     * Bit 0 of the latitude word is the sign (set for south); the scaled magnitude sits above it.
     */
    private static final int LAT_DIR_MASK = 0x00000001;
    private static final int LAT_DENOMINATOR = 0x007FFFFF;
    
    
	public float mLatitude;// latitude
	public float mLongtitude;// longitude
	public Long mTime;// time
	public int mUncertaintyCode;// accuracy
	public int mSatellitesNumber;// satellite number
	public int mLocationType;// location type

	/**
	 * Constructor
	 */
    public PTXLocation(float latitude, float longitude) {
        mLatitude = latitude;
        mLongtitude = longitude;
        mTime = Long.valueOf(0);
        mUncertaintyCode = 0;
        mSatellitesNumber = 0;
        mLocationType = TYPE_CUSTOM_LOCATION;
    }

    /**
     * Constructor
     *
     * @param location
     */
	public PTXLocation(Location location) {
		String locprovider = location.getProvider();
		mLatitude = (float) location.getLatitude();
		mLongtitude = (float) location.getLongitude();
		mTime = Long.valueOf(location.getTime());
		// The accuracy is truncated to whole metres and then narrowed to a signed byte, so only
		// its low 8 bits are kept.
		mUncertaintyCode = (byte) location.getAccuracy();
		mSatellitesNumber = 0;
		// Only the gps and network providers set a type; any other provider leaves mLocationType
		// at its int default of 0.
		if (locprovider.equals("gps")) {
			mLocationType = TYPE_GPS_LOCATION;
        } else if (locprovider.equals("network")){
            mLocationType = TYPE_NETWORK_LOCATION;
        }
	}

	/**
     * Constructor
     *
     * @param array
     *
     * @throws IOException
     */
	public PTXLocation(byte[] array) throws IOException
	{
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(array);
		DataInputStream dis = new DataInputStream(byteInputStream);

		// The first 8 bytes of the input are skipped before the latitude word; toVLocateByte's
		// output starts directly with the latitude.
		dis.skipBytes(8);
		int tempLat = dis.readInt();
		// Example: a word of 8388606 has bit 0 clear, and 8388606 >> 1 = 4194303, which gives
		// 4194303 / 8388607 * 90, about 45.0 degrees north.
		mLatitude = ((tempLat >> 1) / (float) LAT_DENOMINATOR) * LAT_MAXIMUM;
		if ((tempLat & LAT_DIR_MASK) == 0x01)
		{
			mLatitude *= -1;
		}

		int tempLong = dis.readInt();
		if ((tempLong & LONG_DIR_MASK) == LONG_DIR_MASK)// west
		{
			// Example: 0xC00001 has bit 23 set, and 0xFFFFFF - 0xC00001 + 1 = 4194303, which gives
			// about 90.0 degrees, negated to west.
			mLongtitude = ((LONG_TWO_COMP - tempLong + 1) / (float) LONG_DENOMINATOR)
					* LONG_MAXIMUM;
			mLongtitude *= -1;
		}
        else
        {
            mLongtitude = (tempLong / (float) LONG_DENOMINATOR) * LONG_MAXIMUM;
        }

		mTime = Long.valueOf(dis.readLong());
		mUncertaintyCode = dis.readByte();
		mSatellitesNumber = dis.readByte();
		mLocationType = dis.readByte();
	}

	/**
	 * Produces 20 bytes: latitude and longitude ints, the time long, uncertainty, satellites,
	 * type, and a zero reserved byte.
	 */
	public static byte[] toVLocateByte(PTXLocation vLoc) {
		ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(byte_out);
		byte[] retArray = null;
		float temp;
		int tempLat;
		int tempLang;

		try {
			tempLat = 0;
			temp = vLoc.mLatitude;

			if (vLoc.mLatitude < 0) {
				temp = temp * -1;
				tempLat = tempLat | LAT_DIR_MASK;
			}
			// Example: 45.0 degrees gives 45 * 8388607 / 90, about 4194303, which is shifted left
			// to 8388606 for the word.
			temp = (temp * LAT_DENOMINATOR) / LAT_MAXIMUM;
			tempLat = tempLat | (((int) temp) << 1);
			dout.writeInt(tempLat);

			tempLang = 0;

			if (vLoc.mLongtitude < 0) {// west
				temp = ((-1 * vLoc.mLongtitude * LONG_DENOMINATOR) / LONG_MAXIMUM);
				tempLang = (int) temp;
				// Example: -90.0 gives a magnitude of about 4194303, stored as 16777215 - 4194303
				// + 1 = 12582913 (0xC00001).
				tempLang = LONG_TWO_COMP - tempLang + 1;
			} else {
				temp = ((vLoc.mLongtitude * LONG_DENOMINATOR) / LONG_MAXIMUM);
				tempLang = (int) temp;
			}
			dout.writeInt(tempLang);

			dout.writeLong(vLoc.mTime.longValue());

			dout.writeByte(vLoc.mUncertaintyCode);
			dout.writeByte(vLoc.mSatellitesNumber);
			dout.writeByte(vLoc.mLocationType);

			dout.writeByte(0);// reserved field

		} catch (IOException e) {

		}

		retArray = byte_out.toByteArray();
        return retArray;
	}


    /**
     * Only latitude and longitude go into the intent, as float extras under the two public keys.
     */
    public Intent toLocationIntent(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(LOCATION_LATITUDE , mLatitude);
        intent.putExtra(LOCATION_LONGITUDE, mLongtitude);
        return intent;
    }



}
