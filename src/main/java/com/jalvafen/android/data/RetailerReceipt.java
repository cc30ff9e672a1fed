/*
 * Holds one receipt: ids, timestamp, amount, point of sale, flags, status and retailer name. It is
 * built from a server JSON object through DataUtilities parsing, or from a Bundle written by
 * addToBundle. In the Bundle the date is an epoch-millisecond long and the point of sale is a
 * nested Bundle. The static helpers handle arrays as a count key plus child Bundles named
 * "receipt0", "receipt1" and so on, and the two array helpers must be used as a pair because they
 * share that layout.
 */
package com.jalvafen.android.data;

import android.os.Bundle;

import com.jalvafen.android.utility.DataUtilities;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailerReceipt {
	private final static String receiptPrefix = "receipt";
	
	private final static String idKey = "id";
	private final static String dateKey = "date";
	private final static String amountKey = "amount";
	private final static String pointOfSaleKey = "pos";
	private final static String retailerIdKey = "retailer";
	private final static String retailerNameKey = "retailerName";
	private final static String consumerIdKey = "consumerId";
	private final static String isJalvafenKey = "isJalvafen";
	private final static String isWebSaleKey = "isWebSale";
	private final static String statusKey = "status";
	private final static String internalSaleIdKey = "internalSaleId";
	
	private final static String receiptsInBundleKey = "receiptsInBundle";
	
	private final int id;
	/**
	 * The Calendar passed in is stored as is, not copied, so the caller and getDate share the same
	 * mutable object.
	 */
	private final Calendar date;
	private final double amount;
	private final PointOfSale pointOfSale;
	private final int retailerId;
	private final int consumerId;
	private final boolean isJalvafen;
	private final boolean isWebSale;
	private final String status;
	private final String internalSaleId;
	private final String retailerName;
	
	public RetailerReceipt(int id, Calendar date, double amount,
			PointOfSale pointOfSale, int retailerId, int consumerId,
			boolean isJalvafen, boolean isWebSale, String status,
			String internalSaleId, String retailerName) {
		this.id = id;
		this.date = date;
		this.amount = amount;
		this.pointOfSale = pointOfSale;
		this.retailerId = retailerId;
		this.consumerId = consumerId;
		this.isJalvafen = isJalvafen;
		this.isWebSale = isWebSale;
		this.status = status;
		this.internalSaleId = internalSaleId;
		this.retailerName = retailerName;
	}
	
	/**
	 * Every field except internalSaleId is required: getInt, getString and getBoolean throw
	 * JSONException when a key is missing, while optString gives "" for an absent sale id.
	 * ParseException passes through from the DataUtilities date and amount parsing.
	 */
	public RetailerReceipt(JSONObject json) throws JSONException, ParseException {
		this(json.getInt(idKey), 
				DataUtilities.parseDateTime(json.getString(dateKey)),
				DataUtilities.parseAmount(json.getString(amountKey), 0),
				new PointOfSale(json.getInt(pointOfSaleKey)),
				json.getInt(retailerIdKey),
				json.getInt(consumerIdKey),
				json.getBoolean(isJalvafenKey),
				json.getBoolean(isWebSaleKey),
				json.getString(statusKey),
				json.optString(internalSaleIdKey),
				json.getString(retailerNameKey));
	}
	
	/**
	 * Reads the keys that addToBundle writes. Missing primitive keys come back as 0 or false, and
	 * the point of sale is rebuilt from its own nested Bundle.
	 */
	public RetailerReceipt(Bundle bundle) {
		this(bundle.getInt(idKey), 
				DataUtilities.getCalendar(bundle.getLong(dateKey)),
				bundle.getDouble(amountKey),
				new PointOfSale(bundle.getBundle(pointOfSaleKey)),
				bundle.getInt(retailerIdKey),
				bundle.getInt(consumerIdKey),
				bundle.getBoolean(isJalvafenKey),
				bundle.getBoolean(isWebSaleKey),
				bundle.getString(statusKey),
				bundle.getString(internalSaleIdKey),
				bundle.getString(retailerNameKey));
	}
	
	public final Bundle addToBundle(Bundle bundle) {
		bundle.putInt(idKey, getId());
		// Only the instant is kept. The Calendar's time zone is not stored, so the date is rebuilt
		// from milliseconds alone.
		bundle.putLong(dateKey, getDate().getTimeInMillis());
		bundle.putDouble(amountKey, getAmount());
		
		// The point of sale writes into a fresh child Bundle, so its keys cannot overwrite this
		// receipt's keys such as "id".
		Bundle pos = new Bundle();
		getPointOfSale().addToBundle(pos);
		bundle.putBundle(pointOfSaleKey, pos);
		
		bundle.putInt(retailerIdKey, getRetailerId());
		bundle.putInt(consumerIdKey, getConsumerId());
		bundle.putBoolean(isJalvafenKey, isJalvafen());
		bundle.putBoolean(isWebSaleKey, isWebSale());
		bundle.putString(statusKey, getStatus());
		bundle.putString(internalSaleIdKey, getInternalSaleId());
		bundle.putString(retailerNameKey, getRetailerName());
		
		return bundle;
	}

	public int getId() {
		return id;
	}

	public Calendar getDate() {
		return date;
	}

	public double getAmount() {
		return amount;
	}

	public PointOfSale getPointOfSale() {
		return pointOfSale;
	}

	public int getRetailerId() {
		return retailerId;
	}

	public int getConsumerId() {
		return consumerId;
	}

	public boolean isJalvafen() {
		return isJalvafen;
	}

	public boolean isWebSale() {
		return isWebSale;
	}

	public String getStatus() {
		return status;
	}

	public String getInternalSaleId() {
		return internalSaleId;
	}

	public String getRetailerName() {
		return retailerName;
	}
	
	/**
	 * One bad element throws and discards the whole array; no partial result is returned.
	 */
	public static RetailerReceipt[] getReceiptsFromJSON(JSONArray json) throws JSONException, ParseException {
		RetailerReceipt[] ret = new RetailerReceipt[json.length()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = new RetailerReceipt(json.getJSONObject(i));
		}
		return ret;
	}

	public static RetailerReceipt[] getReceiptsFromBundle(Bundle bundle) {
		RetailerReceipt[] ret = new RetailerReceipt[bundle.getInt(receiptsInBundleKey)];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = new RetailerReceipt(bundle.getBundle(receiptPrefix + i));
		}
		return ret;
	}
	
	public static Bundle addReceiptsToBundle(RetailerReceipt[] retailerReceipts, Bundle bundle) {
		// The count is written first; getReceiptsFromBundle sizes its array from it and then reads
		// indices 0 to count-1.
		bundle.putInt(receiptsInBundleKey, retailerReceipts.length);
		Bundle b;
		for(int i = 0; i<retailerReceipts.length; i++) {
			b = new Bundle();
			retailerReceipts[i].addToBundle(b);
			bundle.putBundle(receiptPrefix + i, b);
		}
		return bundle;
	}
}
