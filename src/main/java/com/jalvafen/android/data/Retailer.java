/*
 * Extends RetailerSuper with a white logo id, phone number, scan count, following and card flags,
 * and a list of locations. Each storage form has a matching reader and writer. SharedPreferences
 * keys are the field keys prefixed with retailer, while Bundle entries use the bare keys and keep
 * the locations in a nested Bundle. Static helpers convert arrays through indexed sub-bundles and
 * select retailers by card type.
 */
package com.jalvafen.android.data;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.jalvafen.android.enums.CardType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retailer extends RetailerSuper {
	private static final String jalvafenName = "Jalvafen";

	private static final String retailersInBundleKey = "retailersInBundle";
	/**
	 * Serves as the SharedPreferences prefix, giving keys such as retailerphonenr, and as the
	 * array entry prefix, giving retailer0 and retailer1.
	 */
	private static final String retailerPrefix = "retailer";

	private static final String whiteLogoKey = "logo_white";
	private static final String phonenrKey = "phonenr";
	private static final String nrScannedKey = "nrScanned";
	private static final String followingKey = "following";
	private static final String cardAddedKey = "cardAdded";
	private static final String locationsKey = "locations";

	private final int whiteLogo;
	private final String phonenr;
	private final int nrScanned;
	private boolean following;
	private boolean cardAdded;
	private final Location[] locations;

	public Retailer(SharedPreferences sp) {
		super(sp);

		// Absent preferences fall back to 0, an empty phone number and false.
		this.whiteLogo = sp.getInt(retailerPrefix+whiteLogoKey, 0);
		this.phonenr = sp.getString(retailerPrefix+phonenrKey, "");
		this.nrScanned = sp.getInt(retailerPrefix+nrScannedKey, 0);
		this.following = sp.getBoolean(retailerPrefix+followingKey, false);
		this.cardAdded = sp.getBoolean(retailerPrefix+cardAddedKey, false);

		List<Location> loaded = new ArrayList<>();
		// Reads locations under indexes 0, 1, 2 and so on, and stops at the first index
		// Location.isContained rejects; with entries 0 and 2 only, just location 0 is loaded.
		for (int i = 0; Location.isContained(sp, String.valueOf(i)); ++i) {
			loaded.add(new Location(sp, String.valueOf(i)));
		}

		this.locations = loaded.toArray(new Location[loaded.size()]);
	}

	public Retailer(JSONObject json) throws JSONException {
		super(json);

		this.whiteLogo = getInt(json, whiteLogoKey);
		this.phonenr = getString(json, phonenrKey);
		this.nrScanned = getInt(json, nrScannedKey);
		this.following = getBoolean(json, followingKey);
		this.cardAdded = getBoolean(json, cardAddedKey);

		this.locations = getLocation(json, locationsKey);
	}

	@Override
	protected boolean saveToSharedPreferencesExtra(SharedPreferences sp) {
		boolean ret = true;
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(retailerPrefix+whiteLogoKey, this.getWhiteLogo());
		editor.putString(retailerPrefix+phonenrKey, this.getPhonenr());
		editor.putInt(retailerPrefix+nrScannedKey, this.getNrScanned());
		editor.putBoolean(retailerPrefix+followingKey, this.isFollowing());
		editor.putBoolean(retailerPrefix+cardAddedKey, this.isCardAdded());

		boolean locationsSaved = true;
		for (int i = 0; i < this.locations.length; ++i) {
			// Once a location fails to save, the short-circuit skips every later one; if location
			// 1 fails, locations 2 and 3 are not attempted.
			if (!locationsSaved || !this.locations[i].saveToSharedPreferences(sp, String.valueOf(i))) {
				locationsSaved = false;
			}
		}

		// After a failed location the commit call is skipped, so the scalar fields put on the
		// editor are not written and the method returns false.
		if (!locationsSaved || !editor.commit()) {
			ret = false;
		}

		return ret;
	}

	public Retailer(Bundle bundle) {
		super(bundle);

		this.whiteLogo = bundle.getInt(whiteLogoKey);
		this.phonenr = bundle.getString(phonenrKey);
		this.nrScanned = bundle.getInt(nrScannedKey);
		this.following = bundle.getBoolean(followingKey);
		this.cardAdded = bundle.getBoolean(cardAddedKey);

		this.locations = Location.getLocationsFromBundle(bundle.getBundle(locationsKey));
	}

	/**
	 * Writes the bare keys that the Bundle constructor reads, unlike the prefixed preference keys;
	 * the locations go into a nested Bundle under the locations key.
	 */
	@Override
	public final Bundle addToBundleAdded(final Bundle bundle) {
		bundle.putInt(whiteLogoKey, this.getWhiteLogo());
		bundle.putString(phonenrKey, this.getPhonenr());
		bundle.putInt(nrScannedKey, this.getNrScanned());
		bundle.putBoolean(followingKey, this.isFollowing());
		bundle.putBoolean(cardAddedKey, this.isCardAdded());

		Bundle locs = new Bundle();
		Location.addLocationsToBundle(this.getLocations(), locs);
		bundle.putBundle(locationsKey, locs);

		return bundle;
	}

	public int getWhiteLogo() {
		return this.whiteLogo;
	}

	public String getPhonenr() {
		return this.phonenr;
	}

	public int getNrScanned() {
		return this.nrScanned;
	}

	public boolean isFollowing() {
		return this.following;
	}

	/**
	 * following and cardAdded are the only fields here with setters; every other field is final.
	 */
	public void setIsFollowing(boolean value) {
		this.following = value;
	}

	public boolean isCardAdded() {
		return this.cardAdded;
	}

	public void setCardAdded(boolean cardAdded) { this.cardAdded = cardAdded; }

	public Location[] getLocations() {
		return locations;
	}

	public static Retailer[] getRetailersFromJSON(JSONArray json) throws JSONException {
		Retailer[] ret = new Retailer[json.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Retailer(json.getJSONObject(i));
		}
		return ret;
	}

	public static Retailer[] getRetailersFromBundle(final Bundle bundle) {
		// A missing count reads as 0 and gives an empty array.
		Retailer[] ret = new Retailer[bundle.getInt(retailersInBundleKey)];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = new Retailer(bundle.getBundle(retailerPrefix+i));
		}

		return ret;
	}

	public static Bundle addRetailersToBundle(final Retailer[] retailers, final Bundle bundle) {
		bundle.putInt(retailersInBundleKey, retailers.length);
		for (int i = 0; i < retailers.length; ++i) {
			Bundle bun = new Bundle();
			retailers[i].addToBundle(bun);
			bundle.putBundle(retailerPrefix+i, bun);
		}

		return bundle;
	}

	/**
	 * Keeps retailers with no card, card type Jalvafen and a name other than "Jalvafen". A null name
	 * throws.
	 */
	public static Retailer[] getNoCardRetailers(final Retailer[] retailers) {
		List<Retailer> ret = new ArrayList<>();
		for (Retailer r : retailers) {
			if (!r.isCardAdded() && !r.getName().equals(jalvafenName) && r.getCardType() == CardType.Jalvafen) {
				ret.add(r);
			}
		}

		return ret.toArray(new Retailer[ret.size()]);
	}

	/**
	 * Applies the same test as getNoCardRetailers, except that the card type must be Own; the
	 * input order is kept, and a null name throws.
	 */
	public static Retailer[] getNoJalvafenRetailers(final Retailer[] retailers) {
		List<Retailer> ret = new ArrayList<>();
		for (Retailer r : retailers) {
			if (!r.isCardAdded() && !r.getName().equals(jalvafenName) && r.getCardType() == CardType.Own) {
				ret.add(r);
			}
		}

		return ret.toArray(new Retailer[ret.size()]);
	}

}
