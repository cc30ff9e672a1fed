package com.jalvafen.android.data;

import android.os.Bundle;

import com.jalvafen.android.utility.DataUtilities;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Offer extends OfferAbstract {

	private static final String pointOfSalesKey = "pos";
	private static final String productIdKey = "product";
	private static final String dateStartKey = "date_start";
	private static final String dateEndKey = "date_end";
	private static final String savedKey = "saved";

	// Strings used in Bundles
	private static final String offerPrefix = "offer";
	private static final String offersInBundleKey = "offersInBundle";

	private final PointOfSale[] pointOfSales;
	private final int productId;
	private final Calendar dateStart;
	private final Calendar dateEnd;
	private final boolean saved;

	public Offer(int id, int retailerId, PointOfSale[] pointOfSales, int productId, int imageId, String imageUrl,
			String offerPrice, double originalPrice, double actualPrice, String title, String description, String url,
			Calendar dateStart, Calendar dateEnd, Calendar dateRead, boolean saved, int retailerLogoId, int categoryId,
			int rating) {

		super(id, retailerId, imageId, imageUrl, offerPrice, originalPrice, actualPrice, title, description, url,
				dateRead, retailerLogoId, categoryId, rating, null);
		this.pointOfSales = pointOfSales;
		this.productId = productId;
		this.dateStart = dateStart;
		this.dateEnd = dateEnd;
		this.saved = saved;

	}

	public Offer(JSONObject jsonObject) throws JSONException, ParseException {
		super(jsonObject);
		this.pointOfSales = PointOfSale.getPointOfSalesFromJSON(jsonObject, pointOfSalesKey);
		this.productId = getInt(jsonObject, productIdKey);
		this.dateStart = getDate(jsonObject, dateStartKey);
		this.dateEnd = getDate(jsonObject, dateEndKey);
		this.saved = getBoolean(jsonObject, savedKey);
	}

	public Offer(Bundle bundle) {
		super(bundle);
		this.pointOfSales = PointOfSale.getPointOfSalesFromBundle(bundle.getBundle(pointOfSalesKey));
		this.productId = bundle.getInt(productIdKey);
		this.dateStart = DataUtilities.getCalendar(bundle.getLong(dateStartKey));
		this.dateEnd = DataUtilities.getCalendar(bundle.getLong(dateEndKey));
		this.saved = bundle.getBoolean(savedKey);

	}

	/**
	 * Creates a Bundle from this Offer
	 * 
	 * @param bundle
	 *            The Bundle to add the Offer to
	 * @return The Bundle with an added Offer object
	 */
	@Override
	public final Bundle addToBundle(Bundle bundle) {
		super.addToBundle(bundle);

		Bundle temp = new Bundle();
		PointOfSale.addPointsOfSaleToBundle(getPointOfSales(), temp);
		bundle.putBundle(pointOfSalesKey, temp);
		bundle.putInt(productIdKey, getProductId());
		bundle.putLong(dateStartKey, getDateStart().getTimeInMillis());
		bundle.putLong(dateEndKey, getDateEnd().getTimeInMillis());
		bundle.putBoolean(savedKey, isSaved());
		return bundle;
	}

	// SubObjects
	public PointOfSale[] getPointOfSales() {
		return pointOfSales;
	}

	public int getProductId() {
		return productId;
	}

	public Calendar getDateStart() {
		return dateStart;
	}

	public Calendar getDateEnd() {
		return dateEnd;
	}

	public boolean isSaved() {
		return saved;
	}

	/**
	 * Creates an array of Offers from a JSONArray
	 * 
	 * @param jsonArray
	 *            The JSONArray with Offers to be created
	 * @return The created Offer array
	 * @throws JSONException
	 * @throws ParseException
	 */
	public static Offer[] getOffersFromJSON(JSONArray jsonArray) throws JSONException, ParseException {
		Offer[] ret = new Offer[jsonArray.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Offer(jsonArray.getJSONObject(i));
		}
		return ret;
	}

	/**
	 * Creates an array of Offers from a Bundle
	 * 
	 * @param bundle
	 *            The Bundle containing the Offer data
	 * @return The Offer array
	 */
	public static Offer[] getOffersFromBundle(Bundle bundle) {
		Offer[] ret = new Offer[bundle.getInt(offersInBundleKey)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Offer(bundle.getBundle(offerPrefix + i));
		}
		return ret;
	}

	/**
	 * Adds an array of Offers to a Bundle
	 * 
	 * @param offers
	 *            The array of Offers to add
	 * @param bundle
	 *            The Bundle to add the array to
	 * @return The Bundle with the added Offer array
	 */
	public static Bundle addOffersToBundle(Offer[] offers, Bundle bundle) {
		bundle.putInt(offersInBundleKey, offers.length);
		for (int i = 0; i < offers.length; i++) {
			Bundle b = new Bundle();
			offers[i].addToBundle(b);
			bundle.putBundle(offerPrefix + i, b);
		}
		return bundle;
	}
}
