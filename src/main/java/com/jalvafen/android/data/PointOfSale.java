/*
 * Wraps the id of one point of sale and converts it to and from JSON and Bundles under the key
 * posId. The array helpers store a count plus indexed sub-bundles, and they accept null or absent
 * input.
 */
package com.jalvafen.android.data;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointOfSale {
	private static final String pointOfSalesInBundleKey = "pointOfSalesInBundle";
	private static final String pointOfSalePrefix = "pointOfSale";

	/**
	 * Names both the JSON field and the Bundle entry.
	 */
	private static final String idKey = "posId";

	private final int id;

	public PointOfSale(int id) {
		this.id = id;
	}

	public PointOfSale(JSONObject json) throws JSONException {
		this(json.getInt(idKey));
	}

	public PointOfSale(Bundle bundle) {
		this(bundle.getInt(idKey));
	}

	public Bundle addToBundle(final Bundle bundle) {
		bundle.putInt(idKey, this.id);

		return bundle;
	}

	public int getId() {
		return this.id;
	}


	public static PointOfSale[] getPointOfSalesFromJSON(JSONObject json, String key) throws JSONException {
		// isNull is true both for a missing key and for a JSON null, and either case gives an
		// empty array.
		return !json.isNull(key) ? getPointOfSalesFromJSON(json.getJSONArray(key)) : new PointOfSale[0];
	}

	public static PointOfSale[] getPointOfSalesFromJSON(JSONArray json) throws JSONException {
		PointOfSale[] ret = new PointOfSale[json.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new PointOfSale(json.getJSONObject(i));
		}
		return ret;
	}

	public static PointOfSale[] getPointOfSalesFromBundle(final Bundle bundle) {
		PointOfSale[] ret = null;
		// Returns null, not an empty array, when the bundle is null or has no count.
		if (bundle != null && bundle.containsKey(pointOfSalesInBundleKey)) {
			ret = new PointOfSale[bundle.getInt(pointOfSalesInBundleKey)];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = new PointOfSale(bundle.getBundle(pointOfSalePrefix+i));
			}
		}

		return ret;
	}

	public static Bundle addPointsOfSaleToBundle(final PointOfSale[] pointOfSales, final Bundle bundle) {
		// A null array writes nothing, so reading the Bundle back yields null again.
		if (pointOfSales != null) {
			bundle.putInt(pointOfSalesInBundleKey, pointOfSales.length);
			for (int i = 0; i < pointOfSales.length; ++i) {
				Bundle bun = new Bundle();
				pointOfSales[i].addToBundle(bun);
				bundle.putBundle(pointOfSalePrefix+i, bun);
			}
		}

		return bundle;
	}
}
