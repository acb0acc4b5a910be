/*
 * Stores location rows through the content provider at NdmContract.LOCATION_URI, reads them back
 * into LocationInfo objects, and fills in place names by reverse geocoding. locationLookup asks
 * the Geocoder for one address for the stored coordinates. It copies the city, state and country,
 * builds a short description, and writes the row back with updateLocation, so the location must
 * already have a valid id.
 */
package com.motorola.ptt.conversation;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationDAO {
	/**
	 * Ordinals must match the column order in LOCATION_PROJECTION, because getLocation(Cursor)
	 * reads each column by ordinal.
	 */
	public enum LocationProjectionIndexes {
		Id, 
		Latitude, 
		Longitude,
		Country,
		State,
		City,
        Description
	}
	
	public static String[] LOCATION_PROJECTION = new String[] {
		"_id",
		"latitude", 
		"longitude",
		"country",
		"state",
		"city",
        "description"
	};
	
	/**
	 * On success the id parsed from the returned URI is stored in the location; the method returns
	 * false when the insert yields no URI or a negative id.
	 */
	boolean addLocation(Context context, LocationInfo location) {
		Uri locationUri = context.getContentResolver().insert(
				NdmContract.LOCATION_URI, getContentValues(location));
		if (locationUri != null) {
			location.setId(ContentUris.parseId(locationUri));
		}
		return locationUri != null && location.getId() >=0;
	}
	
	public boolean updateLocation(Context context, LocationInfo location) {
		// Updates by id, so the location must have been added first; success means exactly one row
		// changed.
		Uri locationUri = ContentUris.withAppendedId(NdmContract.LOCATION_URI, location.getId());
		int updatedRows = context.getContentResolver()
				.update(locationUri, getContentValues(location), null, null);
		return updatedRows == 1;
	}
	
	/**
	 * When geocoding finds nothing, the location and its row are left unchanged.
	 */
	public void locationLookup(Context context, LocationInfo location) {
		Address fromAddress = getSenderCityName(context, location);
		if (fromAddress != null) {
			location.setCity(fromAddress.getLocality());
			location.setCountry(fromAddress.getCountryName());
			location.setState(fromAddress.getAdminArea());

			// Description priority: "Locality, AdminArea", then "AdminArea, CountryCode", then the
			// country name alone. If none of these parts exists, the previous description is kept.
			if (fromAddress.getLocality() != null && fromAddress.getAdminArea() != null) {
			    location.setDescription(fromAddress.getLocality() + ", " + fromAddress.getAdminArea());
            } else if (fromAddress.getAdminArea() != null && fromAddress.getCountryCode() != null) {
                location.setDescription(fromAddress.getAdminArea() + ", " + fromAddress.getCountryCode());
            } else if (fromAddress.getCountryName() != null){
                location.setDescription(fromAddress.getCountryName());
            }

			// The update result is ignored, so a failed write is not reported to the caller.
			updateLocation(context, location);
		}
}

    public Address getSenderCityName(Context context, LocationInfo location) {

        Geocoder fwdGeocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());

        Address address = null;
        List<Address> senderAddress = null;
            try {
                // Asks for at most one result for the coordinates. I/O and argument errors are
                // logged and lead to a null return instead of being thrown.
                senderAddress = fwdGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            } catch (IOException e) {
                final String errorString = "IO Exception in getFromLocation()";
                OLog.e("Error:", errorString, e);
            } catch (IllegalArgumentException e2) {
                final String errorString = "Illegal arguments  passed to address service";
                OLog.e("Error:", errorString, e2);
            }

            // An empty result list also yields null.
            if (senderAddress != null && senderAddress.size() > 0) {
                address = senderAddress.get(0);
            }

            return address;
        }

	LocationInfo getLocation(Context context, long id) {
		LocationInfo location = null;
		Uri locationUri = ContentUris.withAppendedId(NdmContract.LOCATION_URI, id);
		
        Cursor cursor = null;
        try {
            // The cursor is closed in finally even if reading fails; a missing row returns null.
            cursor = context.getContentResolver().query(locationUri, LOCATION_PROJECTION,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                location = getLocation(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return location;
	}
	
	/**
	 * The id is not included, since inserts let the provider assign it and updates address the row
	 * through the URI.
	 */
	private static ContentValues getContentValues(LocationInfo location) {
		ContentValues values = new ContentValues();
		values.put("latitude", location.getLatitude());
		values.put("longitude", location.getLongitude());
		values.put("country", location.getCountry());
		values.put("state", location.getState());
		values.put("city", location.getCity());
        values.put("description", location.getDescription());
		return values;
	}
	
	/**
	 * Reads the current row without moving the cursor, so the caller must have positioned it and
	 * queried with LOCATION_PROJECTION.
	 */
	public static LocationInfo getLocation(Cursor cursor) {
		LocationInfo location = new LocationInfo();
		
		location.setId(cursor.getLong(LocationProjectionIndexes.Id.ordinal()));
		location.setCoordinates(
		        cursor.getDouble(LocationProjectionIndexes.Latitude.ordinal()),
				cursor.getDouble(LocationProjectionIndexes.Longitude.ordinal()));
		location.setCountry(cursor.getString(LocationProjectionIndexes.Country.ordinal()));
		location.setState(cursor.getString(LocationProjectionIndexes.State.ordinal()));
		location.setCity(cursor.getString(LocationProjectionIndexes.City.ordinal()));
        location.setDescription(cursor.getString(LocationProjectionIndexes.Description.ordinal()));

		return location;
	}	
}
