/*
 * Holds one campaign, built from server JSON or rebuilt from an Android Bundle, and written back
 * into a Bundle so it can travel in Intents. The JSON constructor relies on BaseJsonParser
 * defaults, and the Bundle constructor relies on Bundle defaults. addToBundle writes the keys the
 * Bundle constructor reads. Arrays of campaigns are parsed by getCampaignsFromJSON, and
 * addCampaignsToBundle and getCampaignsFromBundle store them as a count plus indexed sub-Bundles.
 * Equality and hashing use the id alone.
 */
package com.jalvafen.android.data;

import android.os.Bundle;

import com.jalvafen.android.interfaces.CarouselItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign extends BaseJsonParser implements CarouselItem {

	private static final String idKey = "id";
	private static final String titleKey = "title";
	private static final String descriptionKey = "description";
	private static final String requiredRatingsKey = "requiredRatings";
	private static final String imageIdKey = "imageId";
	private static final String activeFromKey = "activeFrom";
	private static final String activeUntilKey = "activeUntil";
	private static final String stateKey = "state";
	private static final String createdAtKey = "createdAt";
	private static final String updatedAtKey = "updatedAt";
	private static final String retailerIdKey = "retailerId";
	private static final String voucherTemplateIdKey = "voucherTemplateId";
	private static final String categoryIdKey = "categoryId";

	/**
	 * Keys in the outer Bundle: the campaign count, and the prefix to which each index is
	 * appended.
	 */
	private static final String campaignInBundleKey = "campaignsInBundle";
	private static final String campaignPrefix = "campaign";

	private int id;
	private String title;
	private String description;
	private String requiredRatings;
	private int imageId;
	private String activeFrom;
	private String activeUntil;
	private String state;
	private String createdAt;
	private String updatedAt;
	private int retailerId;
	private int voucherTemplateId;
	private int categoryId;

	public Campaign(int id, String title, String description, String requiredRatings, int imageId,
			String activeFrom, String activeUntil, String state, String createdAt,
			String updatedAt, int retailerId, int voucherTemplateId, int categoryId) {
		super();
		this.id = id;
		this.title = title;
		this.description = description;
		this.requiredRatings = requiredRatings;
		this.imageId = imageId;
		this.activeFrom = activeFrom;
		this.activeUntil = activeUntil;
		this.state = state;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.retailerId = retailerId;
		this.voucherTemplateId = voucherTemplateId;
		this.categoryId = categoryId;
	}

	/**
	 * Missing or null fields become -1 for ints and "" for strings, so a campaign without an id
	 * gets id -1.
	 */
	public Campaign(JSONObject json) throws JSONException {
		this(getInt(json, idKey), getString(json, titleKey), getString(json, descriptionKey),
				getString(json, requiredRatingsKey), getInt(json, imageIdKey), getString(json,
						activeFromKey), getString(json, activeUntilKey), getString(json, stateKey),
				getString(json, createdAtKey), getString(json, updatedAtKey), getInt(json,
						retailerIdKey), getInt(json, voucherTemplateIdKey), getInt(json,
						categoryIdKey));

	}

	/**
	 * Absent keys give 0 for ints and null for strings here, unlike the JSON path. The bundle must
	 * not be null.
	 */
	public Campaign(Bundle bundle) {
		this(bundle.getInt(idKey), bundle.getString(titleKey), bundle.getString(descriptionKey),
				bundle.getString(requiredRatingsKey), bundle.getInt(imageIdKey),
				bundle.getString(activeFromKey), bundle.getString(activeUntilKey),
				bundle.getString(stateKey), bundle.getString(createdAtKey),
				bundle.getString(updatedAtKey), bundle.getInt(retailerIdKey),
				bundle.getInt(voucherTemplateIdKey), bundle.getInt(categoryIdKey));
	}

	/**
	 * Writes every field under the keys both constructors read, so new Campaign(c.addToBundle(new
	 * Bundle())) has the same field values as c. It ends by calling addToBundleAdded, so
	 * subclasses can add fields without overriding this final method.
	 */
	public final Bundle addToBundle(Bundle bundle) {
		bundle.putInt(idKey, getId());
		bundle.putString(titleKey, getTitle());
		bundle.putString(descriptionKey, getDescription());
		bundle.putString(requiredRatingsKey, getRequiredRatings());
		bundle.putInt(imageIdKey, getImageId());
		bundle.putString(activeFromKey, getActiveFrom());
		bundle.putString(activeUntilKey, getActiveUntil());
		bundle.putString(stateKey, getState());
		bundle.putString(createdAtKey, getCreatedAt());
		bundle.putString(updatedAtKey, getUpdatedAt());
		bundle.putInt(retailerIdKey, getRetailerId());
		bundle.putInt(voucherTemplateIdKey, getVoucherTemplateId());
		bundle.putInt(categoryIdKey, getCategoryId());

		return addToBundleAdded(bundle);
	}

	/**
	 * Hook for subclasses; the base version returns the bundle unchanged.
	 */
	protected Bundle addToBundleAdded(Bundle bundle) {
		return bundle;
	}

	/**
	 * Makes one Campaign per array element, and throws JSONException if any element is not a JSON
	 * object.
	 */
	public static Campaign[] getCampaignsFromJSON(JSONArray json) throws JSONException {
		Campaign[] ret = new Campaign[json.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Campaign(json.getJSONObject(i));
		}
		return ret;
	}

	/**
	 * Example: two campaigns store count 2 under "campaignsInBundle" and sub-Bundles under
	 * "campaign0" and "campaign1". Every entry must be non-null.
	 */
	public static Bundle addCampaignsToBundle(Campaign[] campaigns, Bundle bundle) {
		bundle.putInt(campaignInBundleKey, campaigns.length);
		for (int i = 0; i < campaigns.length; i++) {
			Bundle b = new Bundle();
			campaigns[i].addToBundle(b);
			bundle.putBundle(campaignPrefix + i, b);
		}
		return bundle;
	}

	/**
	 * A bundle without the count yields an empty array. A missing sub-Bundle for an index in range
	 * makes the Bundle constructor fail.
	 */
	public static Campaign[] getCampaignsFromBundle(Bundle bundle) {
		Campaign[] ret = new Campaign[bundle.getInt(campaignInBundleKey)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Campaign(bundle.getBundle(campaignPrefix + i));
		}
		return ret;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * Callers of the CarouselItem interface get null from this and from getImageIds.
	 */
	@Override
	public String getImageUrl() {
		return null;
	}

	public String getDescription() {
		return description;
	}

	public String getRequiredRatings() {
		return requiredRatings;
	}

	@Override
	public int getImageId() {
		return imageId;
	}

	@Override
	public ArrayList<Integer> getImageIds() {
		return null;
	}

	@Override
	public Object getInstance() {
		return this;
	}

	public String getActiveFrom() {
		return activeFrom;
	}

	public String getActiveUntil() {
		return activeUntil;
	}

	public String getState() {
		return state;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public int getRetailerId() {
		return retailerId;
	}

	public int getVoucherTemplateId() {
		return voucherTemplateId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * Two campaigns parsed without an id both have -1 and are equal, matching hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Campaign && ((Campaign) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

}
