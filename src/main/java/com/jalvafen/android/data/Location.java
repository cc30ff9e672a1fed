package com.jalvafen.android.data;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location extends BaseJsonParser {

	// Strings used in JSONObjects, Bundles and SharedPreferences
	private static final String idKey = "id";

	private static final String retailerIdKey = "retailerId";

	private static final String addressKey = "address";

	private static final String longitudeKey = "longitude";

	private static final String latitudeKey = "latitude";

	// Strings used in Bundles and SharedPreferences
	private static final String locationPrefix = "location";

	private static final String locationsInBundleKey = "locationsInBundle";

	private final int retailerId;
	private final int id;
	private final String address;
	private final double longitude;
	private final double latitude;

	public Location(SharedPreferences sharedPreferences, String postFix) {
		this(sharedPreferences.getInt(locationPrefix + retailerIdKey + postFix, 0),
				sharedPreferences.getInt(locationPrefix + idKey + postFix, 0),
				sharedPreferences.getString(locationPrefix + addressKey + postFix, ""), Double.longBitsToDouble(sharedPreferences.getLong(
						locationPrefix + longitudeKey + postFix, Double.doubleToLongBits(0))), Double.longBitsToDouble(sharedPreferences
						.getLong(locationPrefix + latitudeKey + postFix, Double.doubleToLongBits(0))));
	}

	public Location(int retailerId, int id, String address, double longitude, double latitude) {
		this.retailerId = retailerId;
		this.id = id;
		this.address = address;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public Location(JSONObject jsonObject) throws JSONException {
		this(getInt(jsonObject, retailerIdKey), getInt(jsonObject, idKey), getString(jsonObject, addressKey),
				getDouble(jsonObject, longitudeKey), getDouble(jsonObject, latitudeKey));
	}

	public Location(Bundle bundle) {
		this(bundle.getInt(retailerIdKey), bundle.getInt(idKey), bundle.getString(addressKey),
				bundle.getDouble(longitudeKey), bundle.getDouble(latitudeKey));
	}

	/**
	 * Saves the current Location to SharedPreferences. Warning: Please clear
	 * the SharedPreferences before using this, or use a new name for the
	 * preferenceName
	 * 
	 * @param sharedPreferences
	 *            the SharedPreferences to save the Location to.
	 * @return true if saving succeeded, false otherwise
	 */
	public final boolean saveToSharedPreferences(SharedPreferences sharedPreferences, String postFix) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(locationPrefix + retailerIdKey + postFix, getRetailerId());
		editor.putInt(locationPrefix + idKey + postFix, getId());
		editor.putString(locationPrefix + addressKey + postFix, getAddress());
		editor.putLong(locationPrefix + longitudeKey + postFix, Double.doubleToRawLongBits(getLongitude()));
		editor.putLong(locationPrefix + latitudeKey + postFix, Double.doubleToRawLongBits(getLatitude()));
		return editor.commit();
	}

	/**
	 * Creates a Bundle from this Location
	 * 
	 * @param bundle
	 *            The Bundle to add the Location to
	 * @return The Bundle with an added Location object
	 */
	public final Bundle addToBundle(Bundle bundle) {
		bundle.putInt(retailerIdKey, getRetailerId());
		bundle.putInt(idKey, getId());
		bundle.putString(addressKey, getAddress());
		bundle.putDouble(longitudeKey, getLongitude());
		bundle.putDouble(latitudeKey, getLatitude());
		return bundle;
	}

	public int getRetailerId() {
		return retailerId;
	}

	public int getId() {
		return id;
	}

	public String getAddress() {
		return address;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Creates an array of Locations from a JSONArray
	 * 
	 * @param jsonArray
	 *            The JSONArray with Locations to be created
	 * @return The created Location array
	 * @throws JSONException
	 *             if an argument has the wrong type or cannot be found
	 */
	public static Location[] getLocationsFromJSON(JSONArray jsonArray) throws JSONException {
		Location[] ret = new Location[jsonArray.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Location(jsonArray.getJSONObject(i));
		}
		return ret;
	}

	/**
	 * Creates an array of Locations from a Bundle
	 * 
	 * @param bundle
	 *            The Bundle containing the Location data
	 * @return The Location array
	 */
	public static Location[] getLocationsFromBundle(Bundle bundle) {
		Location[] ret = new Location[bundle.getInt(locationsInBundleKey)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Location(bundle.getBundle(locationPrefix + i));
		}
		return ret;
	}

	/**
	 * Adds an array of Locations to a Bundle
	 * 
	 * @param locations
	 *            The array of Locations to add
	 * @param bundle
	 *            The Bundle to add the array to
	 * @return The Bundle with the added Location array
	 */
	public static Bundle addLocationsToBundle(Location[] locations, Bundle bundle) {
		bundle.putInt(locationsInBundleKey, locations.length);
		for (int i = 0; i < locations.length; i++) {
			Bundle b = new Bundle();
			locations[i].addToBundle(b);
			bundle.putBundle(locationPrefix + i, b);
		}
		return bundle;
	}

	public static boolean isContained(SharedPreferences sharedPreferences, String postFix) {
		return sharedPreferences.contains(locationPrefix + idKey + postFix);
	}
}
