package com.jalvafen.android.data;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item extends BaseJsonParser {

	// Strings used in JSONObjects and Bundles
	private static final String idKey = "id";

	private static final String nameKey = "name";

	private static final String amountKey = "amount";

	private static final String priceKey = "price";

	private static final String saleIdKey = "sale";

	private static final String pointOfSaleKey = "posId";

	private static final String retailerIdKey = "retailerId";

	// Strings used in Bundles
	private static final String itemPrefix = "item";

	private static final String itemsInBundleKey = "itemsInBundle";

	private final int id;
	private final String name;
	private final int amount;
	private final double price;
	private final int saleId;
	private final PointOfSale pointOfSale;
	private final int retailerId;

	public Item(int id, String name, int amount, double price, int saleId, PointOfSale pointOfSale, int retailerId) {
		this.id = id;
		this.name = name;
		this.amount = amount;
		this.price = price;
		this.saleId = saleId;
		this.pointOfSale = pointOfSale;
		this.retailerId = retailerId;
	}

	public Item(JSONObject jsonObject) throws JSONException {
		this(getInt(jsonObject, idKey), getString(jsonObject, nameKey), getInt(jsonObject, amountKey),
				getDouble(jsonObject, priceKey), getInt(jsonObject, saleIdKey), jsonObject.has(pointOfSaleKey)? 
				new PointOfSale(jsonObject.getInt(pointOfSaleKey)):new PointOfSale(0), getInt(jsonObject, retailerIdKey));
	}

	public Item(Bundle bundle) {
		this(bundle.getInt(idKey), bundle.getString(nameKey), bundle.getInt(amountKey), bundle.getDouble(priceKey),
				bundle.getInt(saleIdKey), new PointOfSale(bundle.getBundle(pointOfSaleKey)), bundle.getInt(retailerIdKey));
	}

	/**
	 * Creates a Bundle from this Item
	 * 
	 * @param bundle
	 *            The Bundle to add the Item to
	 * @return The Bundle with an added Item object
	 */
	public final Bundle addToBundle(Bundle bundle) {
		bundle.putInt(idKey, getId());
		bundle.putString(nameKey, getName());
		bundle.putInt(amountKey, getAmount());
		bundle.putDouble(priceKey, getPrice());
		bundle.putInt(saleIdKey, getSaleId());
		Bundle b = new Bundle();
		this.getPointOfSale().addToBundle(b);
		bundle.putBundle(pointOfSaleKey, b);
		bundle.putInt(retailerIdKey, getRetailerId());
		return bundle;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getAmount() {
		return amount;
	}

	public double getPrice() {
		return price;
	}

	public int getSaleId() {
		return saleId;
	}

	public PointOfSale getPointOfSale() {
		return pointOfSale;
	}

	public int getRetailerId() {
		return retailerId;
	}

	/**
	 * Creates an array of Items from a JSONArray
	 * 
	 * @param jsonArray
	 *            The JSONArray with Items to be created
	 * @return The created Item array
	 * @throws JSONException
	 *             if an argument has the wrong type or cannot be found
	 */
	public static Item[] getItemsFromJSON(JSONArray jsonArray) throws JSONException {
		Item[] ret = new Item[jsonArray.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Item(jsonArray.getJSONObject(i));
		}
		return ret;
	}

	/**
	 * Creates an array of Items from a Bundle
	 * 
	 * @param bundle
	 *            The Bundle containing the Item data
	 * @return The Item array
	 */
	public static Item[] getItemsFromBundle(Bundle bundle) {
		Item[] ret = new Item[bundle.getInt(itemsInBundleKey)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Item(bundle.getBundle(itemPrefix + i));
		}
		return ret;
	}

	/**
	 * Adds an array of Items to a Bundle
	 * 
	 * @param items
	 *            The array of Items to add
	 * @param bundle
	 *            The Bundle to add the array to
	 * @return The Bundle with the added Item array
	 */
	public static Bundle addItemsToBundle(Item[] items, Bundle bundle) {
		bundle.putInt(itemsInBundleKey, items.length);
		for (int i = 0; i < items.length; i++) {
			Bundle b = new Bundle();
			items[i].addToBundle(b);
			bundle.putBundle(itemPrefix + i, b);
		}
		return bundle;
	}
}
