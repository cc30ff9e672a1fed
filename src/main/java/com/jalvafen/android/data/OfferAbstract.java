/*
 * Holds one offer's fields and moves them between three forms: a JSON object parsed through the
 * BaseJsonParser helpers, an Android Bundle, and plain constructor arguments. The JSON and Bundle
 * constructors both hand their values to the primary constructor. addToBundle writes the same key
 * names that the Bundle constructor reads, so a Bundle round trip restores every field. Subclasses
 * add their own fields after calling super. After construction only the rating can change, through
 * setRating.
 */
package com.jalvafen.android.data;

import android.os.Bundle;

import com.jalvafen.android.utility.DataUtilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OfferAbstract extends BaseJsonParser {
	public static final String TYPE_LINK = "link";

	/**
	 * Each key names both the JSON field and the Bundle entry, so renaming one changes what is
	 * parsed and what is stored.
	 */
	private static final String idKey = "id";
	private static final String retailerIdKey = "retailer";
	private static final String imageIdKey = "image";
	private static final String imageUrlKey = "image_url";
	private static final String offerPriceKey = "offer_price";
	private static final String originalPriceKey = "original_price";
	private static final String actualPriceKey = "actual_price";
	private static final String titleKey = "title";
	private static final String descriptionKey = "description";
	private static final String urlKey = "url";
	private static final String dateKey = "date";
	private static final String retailerLogoIdKey = "retailer_logo_id";
	private static final String categoryIdKey = "category_id";
	private static final String ratingKey = "rating";

	private static final String imagesIdKey = "images";

	/**
	 * The primary constructor always overwrites this empty list with its argument, so the list is
	 * null whenever a caller passes null.
	 */
	private ArrayList<Integer> images = new ArrayList<>();

	private final int id;
	private final int retailerId;
	private int imageId;
	private String imageUrl;
	private final String offerPrice;
	private double originalPrice;
	private double actualPrice;
	private final String title;
	private final String description;
	private final String url;
	private final Calendar date;
	private final int retailerLogoId;
	private int categoryId;
	private int rating;

	public OfferAbstract(int id, int retailerId, int imageId, String imageUrl, String offerPrice, double originalPrice, double actualPrice, String title, String description, String url, Calendar date, int retailerLogoId, int categoryId, int rating, ArrayList<Integer> images){
		this.id = id;
		this.retailerId = retailerId;
		this.imageId = imageId;
		this.imageUrl = imageUrl;
		this.offerPrice = offerPrice;
		this.originalPrice = originalPrice;
		this.actualPrice = actualPrice;
		this.title = title;
		this.description = description;
		this.url = url;
		this.date = date;
		this.retailerLogoId = retailerLogoId;
		this.categoryId = categoryId;
		this.rating = rating;
		this.images = images;
	}

	/**
	 * Arguments must stay in the primary constructor's order. Only the image URL and the rating
	 * are read with an explicit fallback argument (null and 0). The offer price is read as a
	 * string, while the two other prices go through getDoublePrice.
	 */
	public OfferAbstract(JSONObject json) throws JSONException, ParseException {
		this(getInt(json, idKey),
			 getInt(json, retailerIdKey),
			 getInt(json, imageIdKey),
			 getString(json, imageUrlKey, null),
			 getString(json, offerPriceKey),
			 getDoublePrice(json, originalPriceKey),
			 getDoublePrice(json, actualPriceKey),
			 getString(json, titleKey),
			 getString(json, descriptionKey),
			 getString(json, urlKey),
			 getDateTime(json, dateKey),
			 getInt(json, retailerLogoIdKey),
			 getInt(json, categoryIdKey),
			 getInt(json, ratingKey, 0),
			 getIntArray(json, imagesIdKey)
		);
	}

	/**
	 * Missing entries take the Bundle defaults: 0 for ints, 0.0 for doubles, and null for strings
	 * and the image list. The date is rebuilt from the epoch milliseconds that addToBundle stores.
	 */
	public OfferAbstract(Bundle bundle) {
		this(bundle.getInt(idKey),
			 bundle.getInt(retailerIdKey),
			 bundle.getInt(imageIdKey),
			 bundle.getString(imageUrlKey),
			 bundle.getString(offerPriceKey),
			 bundle.getDouble(originalPriceKey),
			 bundle.getDouble(actualPriceKey),
			 bundle.getString(titleKey),
			 bundle.getString(descriptionKey),
			 bundle.getString(urlKey),
			 DataUtilities.getCalendar(bundle.getLong(dateKey)),
			 bundle.getInt(retailerLogoIdKey),
			 bundle.getInt(categoryIdKey),
			 bundle.getInt(ratingKey),
			 bundle.getIntegerArrayList(imagesIdKey)
		);
	}

	/**
	 * Fills and returns the caller's Bundle so calls can be chained, as OfferCarousel does before
	 * adding its type. The date must be non-null, or getTimeInMillis throws.
	 */
	public Bundle addToBundle(Bundle bundle) {
		bundle.putInt(idKey, getId());
		bundle.putInt(retailerIdKey, getRetailerId());
		bundle.putInt(imageIdKey, getImageId());
		bundle.putString(imageUrlKey, getImageUrl());
		bundle.putString(offerPriceKey, getOfferPrice());
		bundle.putDouble(originalPriceKey, getOriginalPrice());
		bundle.putDouble(actualPriceKey, getActualPrice());
		bundle.putString(titleKey, getTitle());
		bundle.putString(descriptionKey, getDescription());
		bundle.putString(urlKey, getUrl());
		// Only the instant in milliseconds is stored, so no other Calendar settings are carried
		// through the Bundle.
		bundle.putLong(dateKey, getDate().getTimeInMillis());
		bundle.putInt(retailerLogoIdKey, getRetailerLogoId());
		bundle.putInt(categoryIdKey, getCategoryId());
		bundle.putInt(ratingKey, getRating());
		bundle.putIntegerArrayList(imagesIdKey, images);

		return bundle;
	}

	public int getId() {
		return id;
	}

	public int getRetailerId() {
		return retailerId;
	}

	public int getImageId() {
		return imageId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Gives the price as its raw string; the numeric prices come from getOriginalPrice and
	 * getActualPrice.
	 */
	@Deprecated
	public String getOfferPrice() {
		return offerPrice;
	}

	public double getOriginalPrice() {
		return originalPrice;
	}

	public double getActualPrice() {
		return actualPrice;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public Calendar getDate() {
		return date;
	}

	public int getRetailerLogoId() {
		return retailerLogoId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int value) {
		this.rating = value;
	}

	/**
	 * Returns the held list itself, so changes made by the caller change this offer; it may be
	 * null.
	 */
	public ArrayList<Integer> getImageIds() {
		return images;
	}
}
