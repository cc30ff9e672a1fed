/*
 * Holds one voucher template record and moves it between JSON, Android Bundles and typed getters.
 * The JSON and Bundle constructors read the same fourteen keys and pass the values to the
 * field-by-field constructor, while addToBundle writes those keys back, so a Bundle written by
 * addToBundle rebuilds the same field values. Static helpers pack and unpack arrays of Voucher
 * objects as a count plus one nested Bundle per element.
 */
package com.jalvafen.android.data;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherTemplate extends BaseJsonParser {

	private int id;
	private String title;
	private String description;
	private String whereToSpend;
	private String actionUrl;
	private int imageId;
	private String validStart;
	private String validEnd;
	private String validDays;
	private String codeType;
	private String state;
	private String createdAt;
	private String updatedAt;
	private int retailerId;
	
	public VoucherTemplate(int id, String title, String description, String whereToSpend, String actionUrl,
					int imageId, String validStart, String validEnd, String validDays, String codeType,
					String state,String createdAt, String updatedAt, int retailerId) {

		this.id = id;
		this.title = title;
		this.description = description;
		this.whereToSpend = whereToSpend;
		this.actionUrl = actionUrl;
		this.imageId = imageId;
		this.validStart = validStart;
		this.validEnd = validEnd;
		this.validDays = validDays;
		this.codeType = codeType;
		this.state = state;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.retailerId = retailerId;
	}

	/**
	 * Any JSONException raised while reading a field aborts construction, since this constructor
	 * declares it and does not catch it.
	 */
	public VoucherTemplate(JSONObject json) throws JSONException {
		this(getInt(json, idKey), getString(json, titleKey), getString(json, descriptionKey), getString(json, whereToSpendKey),
				getString(json, actionUrlKey), getInt(json, imageIdKey), getString(json, validStartKey), getString(json, validEndKey),
				getString(json, validDaysKey), getString(json, codeTypeKey), getString(json, stateKey), getString(json, createdAtKey),
				getString(json, updatedAtKey), getInt(json, retailerIdKey));
	}

	/**
	 * Bundle.getInt returns 0 and getString returns null for absent keys, so a Bundle missing some
	 * keys still yields an object, with those defaults in place.
	 */
	public VoucherTemplate(Bundle bundle) {
		this(bundle.getInt(idKey), bundle.getString(titleKey), bundle.getString(descriptionKey), bundle.getString(whereToSpendKey),
				bundle.getString(actionUrlKey), bundle.getInt(imageIdKey), bundle.getString(validStartKey), bundle.getString(validEndKey),
				bundle.getString(validDaysKey), bundle.getString(codeTypeKey), bundle.getString(stateKey), bundle.getString(createdAtKey),
				bundle.getString(updatedAtKey), bundle.getInt(retailerIdKey));
	}

	/**
	 * Final, so every subclass writes the same fourteen keys. Values are read through the getters,
	 * then the same Bundle goes to addToBundleAdded so a subclass can append entries. The Bundle
	 * passed in is filled in place and returned.
	 */
	public final Bundle addToBundle(Bundle bundle) {

		bundle.putInt(idKey, getId());
		bundle.putString(titleKey, getTitle());
		bundle.putString(descriptionKey, getDescription());
		bundle.putString(whereToSpendKey, getWhereToSpend());
		bundle.putString(actionUrlKey, getActionUrl());
		bundle.putInt(imageIdKey, getImageId());
		bundle.putString(validStartKey, getValidStart());
		bundle.putString(validEndKey, getValidEnd());
		bundle.putString(validDaysKey, getValidDays());
		bundle.putString(codeTypeKey, getCodeType());
		bundle.putString(stateKey, getState());
		bundle.putString(createdAtKey, getCreatedAt());
		bundle.putString(updatedAtKey, getUpdatedAt());
		bundle.putInt(retailerIdKey, getRetailerId());
		
		return addToBundleAdded(bundle);
	}

	/**
	 * Hook called last by addToBundle; the base version adds nothing and returns its argument.
	 */
	protected Bundle addToBundleAdded(Bundle bundle) {
		return bundle;
	}

	/**
	 * Key names shared by the JSON and Bundle paths; renaming one stops Bundles written under the
	 * old name, or JSON using it, from being read back into that field.
	 */
	private static final String idKey = "id";
	private static final String titleKey = "title";
	private static final String descriptionKey = "description";
	private static final String whereToSpendKey = "whereToSpend";
	private static final String actionUrlKey = "actionUrl";
	private static final String imageIdKey = "imageId";
	private static final String validStartKey = "validStart";
	private static final String validEndKey = "validEnd";
	private static final String validDaysKey = "validDays";
	private static final String codeTypeKey = "codeType";
	private static final String stateKey = "state";
	private static final String createdAtKey = "createdAt";
	private static final String updatedAtKey = "updatedAt";
	private static final String retailerIdKey = "retailerId";
	
	/**
	 * Builds one Voucher per array element in index order; an empty array gives a zero-length
	 * result.
	 */
	public static Voucher[] getVouchersFromJSON(JSONArray json) throws JSONException {
		Voucher[] ret = new Voucher[json.length()];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = new Voucher(json.getJSONObject(i));
		}

		return ret;
	}
	/**
	 * The count key and element prefix must match between addVouchersToBundle and
	 * getVouchersFromBundle.
	 */
	private static final String voucherInBundleKey = "voucherTemplateInBundle";
	private static final String voucherPrefix = "voucherTemplate";
	/**
	 * Stores the array length under the count key and each voucher in its own nested Bundle keyed
	 * by prefix plus index; two vouchers give count 2 with keys voucherTemplate0 and
	 * voucherTemplate1.
	 */
	public static Bundle addVouchersToBundle(Voucher[] vouchers, Bundle bundle) {
		bundle.putInt(voucherInBundleKey, vouchers.length);
		for (int i = 0; i < vouchers.length; ++i) {
			Bundle partBundle = new Bundle();
			vouchers[i].addToBundle(partBundle);
			bundle.putBundle(voucherPrefix + i, partBundle);
		}
		
		return bundle;
	}

	/**
	 * Sizes the result from the stored count, which Bundle.getInt reports as 0 when absent, giving
	 * an empty array; each element is rebuilt from the nested Bundle at voucherTemplate plus its
	 * index.
	 */
	public static Voucher[] getVouchersFromBundle(Bundle bundle) {
		Voucher[] ret = new Voucher[bundle.getInt(voucherInBundleKey)];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = new Voucher(bundle.getBundle(voucherPrefix + i));
		}

		return ret;
	}

	public int getId() {
		
		return id;
	}

	public String getTitle() {
		
		return title;
	}

	public String getDescription() {
		
		return description;
	}

	public String getWhereToSpend() {
		
		return whereToSpend;
	}

	public String getActionUrl() {
		
		return actionUrl;
	}

	public int getImageId() {
		
		return imageId;
	}

	public String getValidStart() {
		
		return validStart;
	}

	public String getValidEnd() {
		
		return validEnd;
	}

	public String getValidDays() {
		
		return validDays;
	}

	public String getCodeType() {
		
		return codeType;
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
}
