/*
 * Adds a barcode format, phone number, address and logo id to the base retailer fields, and moves
 * them between SharedPreferences, JSON and Bundle along with the fields of RetailerSuper. Each
 * constructor calls the matching superclass constructor first and then reads its own four keys.
 * RetailerSuper.saveToSharedPreferences and RetailerSuper.addToBundle call the two overridden
 * hooks here at their end, so one call writes the whole object. Arrays go into a parent Bundle as
 * a count plus numbered child Bundles and are read back in the same index order.
 */
package com.jalvafen.android.data;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailerNonJalvafen extends RetailerSuper {
	/**
	 * Differs from the "RetailerSuper" prefix, so both classes' keys can sit in one preferences
	 * file without clashing. It is also the key stem for child Bundles in addRetailersNQToBundle,
	 * for example "retailerNQ0" and "retailerNQ1".
	 */
	private final static String PREFIX = "retailerNQ";
	
	private static final String barcodeKey = "barcode";
	private static final String phoneKey = "phone";
	private static final String addressKey = "address";
	private static final String mainLogoIdKey = "logo_main_id";
	
	private static final String retailersNQInBundleKey = "retailersNQInBundle";
	
	private final BarcodeFormat barcodeFormat;
	private final String phone;
	private final String address;
	private final int logoId;
	
	public RetailerNonJalvafen(SharedPreferences sp) {
		super(sp);
		// With nothing stored, the format defaults to CODE_128, the phone and address to "" and
		// the logo id to -1. A stored name that is not a BarcodeFormat constant makes valueOf
		// throw.
		barcodeFormat = BarcodeFormat.valueOf(sp.getString(PREFIX + barcodeKey, BarcodeFormat.CODE_128.toString()));
		phone = sp.getString(PREFIX + phoneKey, "");
		address = sp.getString(PREFIX + addressKey, "");
		logoId = sp.getInt(PREFIX + mainLogoIdKey, -1);
	}
	
	public RetailerNonJalvafen(JSONObject json) throws JSONException {
		super(json);
		barcodeFormat = getBarcodeFormat(json, barcodeKey);
		phone = getString(json, phoneKey);
		address = getString(json, addressKey);
		logoId = getInt(json, mainLogoIdKey);
	}
	
	public RetailerNonJalvafen(Bundle bundle) {
		super(bundle);
		// Expects a Bundle written by addToBundleAdded: valueOf cannot accept an absent (null)
		// format name.
		barcodeFormat = BarcodeFormat.valueOf(bundle.getString(barcodeKey));
		phone = bundle.getString(phoneKey);
		address = bundle.getString(addressKey);
		logoId = bundle.getInt(mainLogoIdKey);
	}
	
	@Override
	public final boolean saveToSharedPreferencesExtra(SharedPreferences sp) {
		SharedPreferences.Editor e = sp.edit();
		e.putString(PREFIX + barcodeKey, getBarcodeFormat().toString());
		e.putString(PREFIX + phoneKey, getPhonenr());
		e.putString(PREFIX + addressKey, getAddress());
		e.putInt(PREFIX + mainLogoIdKey, getLogoId());
		return e.commit();
	}
	
	@Override
	protected final Bundle addToBundleAdded(Bundle bundle) {
		bundle.putString(barcodeKey, getBarcodeFormat().toString());
		bundle.putString(phoneKey, getPhonenr());
		bundle.putString(addressKey, getAddress());
		bundle.putInt(mainLogoIdKey, getLogoId());
		return bundle;
	}

	public final BarcodeFormat getBarcodeFormat() {
		return barcodeFormat;
	}

	public final String getPhonenr() {
		return phone;
	}

	public final String getAddress() {
		return address;
	}
	
	public int getLogoId() {
		return logoId;
	}

	public static RetailerNonJalvafen[] getRetailersNQFromJSON(JSONArray json) throws JSONException {
		RetailerNonJalvafen[] ret = new RetailerNonJalvafen[json.length()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = new RetailerNonJalvafen(json.getJSONObject(i));
		}
		return ret;
	}
	
	public static RetailerNonJalvafen[] getRetailersNQFromBundle(Bundle bundle) {
		// The array length comes from the count key, so a Bundle without that key gives an empty
		// array.
		RetailerNonJalvafen[] ret = new RetailerNonJalvafen[bundle.getInt(retailersNQInBundleKey)];		
		for(int i = 0; i < ret.length; i++) {
			ret[i] = new RetailerNonJalvafen(bundle.getBundle(PREFIX + i));
		}
		return ret;
	}
	
	public static Bundle addRetailersNQToBundle(RetailerNonJalvafen[] retailers, Bundle bundle) {
		bundle.putInt(retailersNQInBundleKey, retailers.length);
		Bundle b;
		for(int i = 0; i<retailers.length; i++) {
			b = new Bundle();
			// addToBundle is the superclass method; it writes the base fields and then calls
			// addToBundleAdded here for the four extra ones.
			retailers[i].addToBundle(b);
			bundle.putBundle(PREFIX + i, b);
		}
		return bundle;
	}
}
