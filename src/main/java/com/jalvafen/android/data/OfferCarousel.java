/*
 * Models an offer shown as a carousel item, adding a type string to the fields of OfferAbstract.
 * Static helpers turn JSON arrays and indexed Bundles into arrays of items and back. Factory
 * methods build placeholder items whose layout resource is stored as the image id. Equality and
 * hashing use only the id.
 */
package com.jalvafen.android.data;

import android.os.Bundle;

import com.jalvafen.android.R;
import com.jalvafen.android.interfaces.CarouselItem;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferCarousel extends OfferAbstract implements CarouselItem {
	private static final String offerCarouselsInBundleKey = "offerCarouselsInBundle";
	/**
	 * Array entries go under this prefix plus their index, such as offerCarousel0 and
	 * offerCarousel1, next to the count stored under the key above.
	 */
	private static final String offerCarouselPrefix = "offerCarousel";

	private static final String typeKey = "type";

	private final String mType;

	public OfferCarousel(int id, int retailerId, int imageId, String imageUrl, String offerPrice, double originalPrice, double actualPrice, String title, String description, String url, Calendar date, String type, int retailerLogoId, int categoryId, int rating) {
		// No image list is passed, so getImageIds returns null for offers built this way.
		super(id, retailerId, imageId, imageUrl, offerPrice, originalPrice, actualPrice, title, description, url, date, retailerLogoId, categoryId, rating, null);

		this.mType = type;
	}

	public OfferCarousel(JSONObject json) throws JSONException, ParseException {
		super(json);

		this.mType = getString(json, typeKey);
	}

	public OfferCarousel(Bundle bundle) {
		super(bundle);

		this.mType = bundle.getString(typeKey);
	}

	/**
	 * The superclass writes the shared fields first, and then the type is added to the same
	 * Bundle.
	 */
	@Override
	public final Bundle addToBundle(final Bundle bundle) {
		super.addToBundle(bundle);

		bundle.putString(typeKey, getType());

		return bundle;
	}

	public String getType() {
		return this.mType;
	}

	// START Carousel Section

	public static OfferCarousel[] getOfferCarouselsFromJSON(JSONArray json) throws JSONException, ParseException {
		OfferCarousel[] ret = new OfferCarousel[json.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new OfferCarousel(json.getJSONObject(i));
		}
		return ret;
	}

	public static OfferCarousel[] getOfferCarouselsFromBundle(final Bundle bundle) {
		// A missing count reads as 0 and gives an empty array; a count of 2 reads the sub-bundles
		// offerCarousel0 and offerCarousel1.
		OfferCarousel[] ret = new OfferCarousel[bundle.getInt(offerCarouselsInBundleKey)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new OfferCarousel(bundle.getBundle(offerCarouselPrefix+i));
		}
		return ret;
	}

	public static Bundle addOfferCarouselsToBundle(final OfferCarousel[] offerCarousels, final Bundle bundle) {
		bundle.putInt(offerCarouselsInBundleKey, offerCarousels.length);
		for (int i = 0; i < offerCarousels.length; ++i) {
			Bundle bun = new Bundle();
			offerCarousels[i].addToBundle(bun);
			bundle.putBundle(offerCarouselPrefix+i, bun);
		}

		return bundle;
	}

	//Placeholder carousel item using the default item layout
	public static OfferCarousel defaultOfferCarouselItem() { return defaultOfferCarouselItem(R.layout.carousel_item_default); }

	//Use this for overriding the layout of your carousel holder item
	public static OfferCarousel defaultOfferCarouselItem(int resourceLayout) {
		//We use a constructor with invalid values
		return new OfferCarousel(-1, -1, resourceLayout, null, "", -1, -1, "", "", "", Calendar.getInstance(), "", -1, -1, 0);
	}

	// END Carousel Section

	@Override
	public Object getInstance() {
		return this;
	}

	/**
	 * Only ids are compared, so two placeholder items, both built with id -1, are equal to each
	 * other.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof OfferCarousel && ((OfferCarousel) o).getId() == getId();
	}

	@Override
	public int hashCode() {
		return getId();
	}
}
