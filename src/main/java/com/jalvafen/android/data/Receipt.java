/*
 * Models a sale receipt with its point of sale and item list, built from JSON, from a Bundle or
 * from plain values. The JSON constructor reads the mandatory fields with the JSONObject getters,
 * which throw JSONException when a key is missing. The remaining fields go through the
 * BaseJsonParser helpers. addToBundle stores the point of sale and the items as nested Bundles,
 * which the Bundle constructor expects back under the same keys. The static array helpers create
 * and take RetailerReceipt objects rather than Receipt.
 */
package com.jalvafen.android.data;

import android.os.Bundle;

import com.jalvafen.android.utility.DataUtilities;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Receipt extends BaseJsonParser {
	private static final String receiptsInBundleKey = "receiptsInBundle";
	private static final String receiptPrefix = "receipt";

	private static final String idKey = "id";
	private static final String dateKey = "date";
	private static final String amountKey = "amount";
	private static final String pointOfSaleKey = "pos";
	private static final String retailerIdKey = "retailer";
	private static final String consumerIdKey = "consumerId";
	private static final String isJalvafenKey = "isJalvafen";
	private static final String isWebSaleKey = "isWebSale";
	private static final String statusKey = "status";
	private static final String internalSaleIdKey = "internalSaleId";
	private static final String itemsKey = "items";

	private final int id;
	private final Calendar date;
	private final double amount;
	private final PointOfSale pointOfSale;
	private final int retailerId;
	private final int consumerId;
	private final boolean isJalvafen;
	private final boolean isWebSale;
	private final String status;
	private final String internalSaleId;
	/**
	 * Items come from Item.getItemsFromJSON or Item.getItemsFromBundle and are kept as the array
	 * those return.
	 */
	private final Item[] items;
	
	public Receipt(int id, Calendar date, double amount, PointOfSale pointOfSale, int retailerId, int consumerId, boolean isJalvafen, boolean isWebSale, String status, String internalSaleId, Item[] items) {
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
		this.items = items;
	}

	public Receipt(JSONObject json) throws JSONException, ParseException {
		// Arguments follow the primary constructor's order. In JSON the point of sale is a plain
		// int under pos, while in a Bundle pos holds a nested Bundle with its own posId entry.
		// Items are read with getJSONArray, which throws JSONException when the key is missing.
		this(
			//Mandatory
			json.getInt(idKey),
			DataUtilities.parseDateTime(json.getString(dateKey)),
			DataUtilities.parseAmount(json.getString(amountKey), 0),
			new PointOfSale(json.getInt(pointOfSaleKey)),
			//Optional
			getInt(json, retailerIdKey),
			getInt(json, consumerIdKey),
			getBoolean(json, isJalvafenKey),
			getBoolean(json, isWebSaleKey),
			getString(json, statusKey),
			getString(json, internalSaleIdKey),
			Item.getItemsFromJSON(json.getJSONArray(itemsKey))
		);
	}

	/**
	 * Needs the nested pos Bundle that addToBundle writes: without it getBundle returns null, and
	 * the PointOfSale constructor then calls getInt on null.
	 */
	public Receipt(Bundle bundle) {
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
			Item.getItemsFromBundle(bundle.getBundle(itemsKey))
		);
	}

	/**
	 * Final, so subclasses cannot change the layout that the Bundle constructor reads. The date
	 * and the point of sale must be non-null, since both are dereferenced here.
	 */
	public final Bundle addToBundle(Bundle bundle) {
		bundle.putInt(idKey, getId());

		bundle.putLong(dateKey, getDate().getTimeInMillis());

		bundle.putDouble(amountKey, getAmount());

		Bundle pos = new Bundle();
		getPointOfSale().addToBundle(pos);
		bundle.putBundle(pointOfSaleKey, pos);

		bundle.putInt(retailerIdKey, getRetailerId());

		bundle.putInt(consumerIdKey, getConsumerId());

		bundle.putBoolean(isJalvafenKey, isJalvafen());

		bundle.putBoolean(isWebSaleKey, isWebSale());

		bundle.putString(statusKey, getStatus());

		bundle.putString(internalSaleIdKey, getInternalSaleId());

		Bundle it = new Bundle();
		Item.addItemsToBundle(getItems(), it);
		bundle.putBundle(itemsKey, it);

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

	public Item[] getItems() {
		return items;
	}

	public static RetailerReceipt[] getReceiptsFromJSON(JSONArray json) throws JSONException, ParseException {
		RetailerReceipt[] ret = new RetailerReceipt[json.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new RetailerReceipt(json.getJSONObject(i));
		}
		return ret;
	}

	public static RetailerReceipt[] getReceiptsFromBundle(final Bundle bundle) {
		// A missing count reads as 0 and gives an empty array; otherwise entries are read as
		// receipt0, receipt1 and so on, matching addReceiptsToBundle.
		RetailerReceipt[] ret = new RetailerReceipt[bundle.getInt(receiptsInBundleKey)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new RetailerReceipt(bundle.getBundle(receiptPrefix+i));
		}

		return ret;
	}

	public static Bundle addReceiptsToBundle(final RetailerReceipt[] retailerReceipts, final Bundle bundle) {
		bundle.putInt(receiptsInBundleKey, retailerReceipts.length);
		for (int i = 0; i < retailerReceipts.length; ++i) {
			Bundle bun = new Bundle();
			retailerReceipts[i].addToBundle(bun);
			bundle.putBundle(receiptPrefix+i, bun);
		}

		return bundle;
	}
}
