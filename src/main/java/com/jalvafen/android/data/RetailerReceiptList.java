/*
 * Groups the receipts of one retailer with an image id. In JSON the receipts are an array under
 * "receipts". In a Bundle they are a nested Bundle in the count-plus-indexed layout of
 * RetailerReceipt.addReceiptsToBundle, which RetailerReceipt.getReceiptsFromBundle reads back. The
 * static helpers repeat that layout one level up, with child Bundles named "retailerReceiptList0"
 * and so on.
 */
package com.jalvafen.android.data;

import android.os.Bundle;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailerReceiptList {
	/**
	 * These keys serve both the JSON and the Bundle forms, so the JSON field names must be exactly
	 * "retailerID", "imageID" and "receipts".
	 */
	private final static String retailerIdKey = "retailerID";
	private final static String imageIdKey = "imageID";
	private final static String retailerReceiptsKey = "receipts";
	
	private final static String retailerReceiptListsInBundleKey = "retailerReceiptListsInBundle";
	
	private final static String retailerReceiptListPrefix = "retailerReceiptList"; 
	
	private final int retailerId;
	private final int imageId;
	/**
	 * Stored and returned by reference; changing the array from outside changes this list.
	 */
	private final RetailerReceipt[] retailerReceipts;
	
	public RetailerReceiptList(int retailerId, int imageId,
			RetailerReceipt[] retailerReceipts) {
		this.retailerId = retailerId;
		this.imageId = imageId;
		this.retailerReceipts = retailerReceipts;
	}

	public RetailerReceiptList(JSONObject json) throws JSONException, ParseException {
		this(json.getInt(retailerIdKey),
				json.getInt(imageIdKey),
				RetailerReceipt.getReceiptsFromJSON(json.getJSONArray(retailerReceiptsKey)));
	}
	
	/**
	 * Expects the nested receipts Bundle written by addToBundle; the receipt count is read from
	 * inside that child Bundle.
	 */
	public RetailerReceiptList(Bundle bundle) {
		this(bundle.getInt(retailerIdKey),
				bundle.getInt(imageIdKey),
				RetailerReceipt.getReceiptsFromBundle(bundle.getBundle(retailerReceiptsKey)));
	}
	
	public final Bundle addToBundle(Bundle bundle) {
		bundle.putInt(retailerIdKey, getRetailerId());
		bundle.putInt(imageIdKey, getImageId());
		// The receipts go into their own child Bundle, so the "receiptsInBundle" count and the
		// "receipt0"… keys of different lists never collide in a shared parent.
		Bundle rec = new Bundle();
		RetailerReceipt.addReceiptsToBundle(getRetailerReceipts(), rec);
		bundle.putBundle(retailerReceiptsKey, rec);
		return bundle;
	}

	public int getRetailerId() {
		return retailerId;
	}

	public int getImageId() {
		return imageId;
	}

	public RetailerReceipt[] getRetailerReceipts() {
		return retailerReceipts;
	}

	public static RetailerReceiptList[] getRetailerReceiptListsFromJSON(JSONArray json) throws JSONException, ParseException {
		RetailerReceiptList[] ret = new RetailerReceiptList[json.length()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = new RetailerReceiptList(json.getJSONObject(i));
		}
		return ret;
	}
	
	public static RetailerReceiptList[] getRetailerReceiptListsFromBundle(Bundle bundle) {
		// The length comes from the count key; a parent without it gives an empty array.
		RetailerReceiptList[] ret = new RetailerReceiptList[bundle.getInt(retailerReceiptListsInBundleKey)];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = new RetailerReceiptList(bundle.getBundle(retailerReceiptListPrefix + i));
		}
		return ret;
	}
	
	public static Bundle addRetailerReceiptListsToBundle(RetailerReceiptList[] retailerReceiptLists, Bundle bundle) {
		bundle.putInt(retailerReceiptListsInBundleKey, retailerReceiptLists.length);
		Bundle b;
		for(int i = 0; i<retailerReceiptLists.length; i++) {
			b = new Bundle();
			retailerReceiptLists[i].addToBundle(b);
			bundle.putBundle(retailerReceiptListPrefix + i, b);
		}
		return bundle;
	}
}
