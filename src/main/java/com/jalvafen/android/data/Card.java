/*
 * Adds a retailer id, favorite flag, points, date added and an optional retailer object to the
 * fields kept by CardSuper, and reads or writes them through SharedPreferences, JSON or a Bundle.
 * CardSuper writes its own fields first and then calls this class's hooks for the rest, so both
 * sets end up in the same bundle or preferences file. Name, color and logos are taken from the
 * retailer, and static helpers pack, unpack and split arrays of cards.
 */
package com.jalvafen.android.data;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.jalvafen.android.enums.CardType;
import com.jalvafen.android.utility.DataUtilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A card held at a non-Jalvafen retailer. Name, color and logos come from the retailer, which may be
 * null; then the getters return null or 0.
 */
public class Card extends CardSuper {

	private static final String pointsKey = "points";
	private static final String retailerIdKey = "retailerId";
	private static final String favoriteKey = "favorite";
	private static final String dateAddedKey = "dateAdded";
	private static final String retailerKey = "retailer";

	private final int retailerId;
	private boolean favorite;
	private final double points;
	private final Calendar dateAdded;
	private RetailerNonJalvafen retailer;

	/**
	 * SharedPreferences keys are this prefix plus a field key, e.g. "cardpoints". Because the keys
	 * are fixed, a preferences file holds one card, and a later save overwrites it. The prefix
	 * also names each card's child bundle in addCardsToBundle.
	 */
	private static final String cardPrefix = "card";

	private static final String cardsInBundleKey = "cardsInBundle";

	public Card(SharedPreferences sp) {
		super(sp);
		// Missing keys give 0, false, 0.0 and the epoch, so an empty file yields a zeroed card.
		this.retailerId = sp.getInt(cardPrefix + retailerIdKey, 0);
		this.favorite = sp.getBoolean(cardPrefix + favoriteKey, false);
		// SharedPreferences has no double type, so points are kept as the raw bits of the double
		// in a long.
		this.points = Double.longBitsToDouble(sp.getLong(cardPrefix
				+ pointsKey, Double.doubleToLongBits(0.)));
		dateAdded = Calendar.getInstance();
		dateAdded.setTimeInMillis(sp.getLong(cardPrefix + dateAddedKey, 0));
		// A card saved without a retailer reads back without one, whatever retailer keys an
		// earlier save left. Saves from before this flag read back a retailer, as they did.
		this.retailer = sp.getBoolean(cardPrefix + retailerKey, true) ? new RetailerNonJalvafen(sp)
				: null;

	}

	public Card(int id, int consumerId, int retailerId, boolean favorite,
			RetailerNonJalvafen retailer, String cardId, String note,
			double points, Calendar dateAdded, CardType cardType) {
		super(id, consumerId, cardId, note, cardType);
		this.retailerId = retailerId;
		this.favorite = favorite;
		this.points = points;
		this.dateAdded = dateAdded;
		this.retailer = retailer;

	}

	public Card(JSONObject json) throws JSONException, ParseException {
		super(json);
		this.retailerId = getInt(json, retailerIdKey);
		this.favorite = getBoolean(json, favoriteKey);
		this.points = getDouble(json, pointsKey);
		this.dateAdded = DataUtilities.parseDateTime(json
				.getString(dateAddedKey));
		// The retailer is built only when its key is present; dateAdded above has no such check
		// and throws JSONException if it is absent.
		if (json.has(retailerKey))
			this.retailer = new RetailerNonJalvafen(
					json.getJSONObject(retailerKey));
		else
			this.retailer = null;

	}

	/**
	 * Reads the flat keys that addToBundleAdded writes. Absent numbers and flags come back as 0 or
	 * false, and the retailer comes back only when a nested bundle was stored.
	 */
	public Card(Bundle bundle) {
		super(bundle);
		this.retailerId = bundle.getInt(retailerIdKey);
		this.favorite = bundle.getBoolean(favoriteKey);
		this.points = bundle.getDouble(pointsKey);
		this.dateAdded = DataUtilities.getCalendar(bundle.getLong(dateAddedKey));
		if (bundle.containsKey(retailerKey))
			this.retailer = new RetailerNonJalvafen(
					bundle.getBundle(retailerKey));
		else
			this.retailer = null;

	}

	@Override
	protected final boolean saveToSharedPreferencesExtra(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(cardPrefix + retailerIdKey, this.getRetailerId());
		editor.putBoolean(cardPrefix + favoriteKey, this.isFavorite());
		editor.putLong(cardPrefix + pointsKey,
				Double.doubleToRawLongBits(this.getPoints()));
		editor.putLong(cardPrefix + dateAddedKey, this.getDateAdded()
				.getTimeInMillis());
		editor.putBoolean(cardPrefix + retailerKey, this.retailer != null);
		boolean result = editor.commit();

		// The retailer saves into the same preferences only after this commit succeeds; its own
		// save result is not part of the returned value.
		if (result && this.retailer != null)
			retailer.saveToSharedPreferences(sp);

		return result;

	}

	@Override
	public final Bundle addToBundleAdded(Bundle bundle) {
		// Runs from CardSuper.addToBundle after the base fields are written; none of these key
		// names overlap with the base ones.
		bundle.putInt(retailerIdKey, this.getRetailerId());
		bundle.putBoolean(favoriteKey, this.isFavorite());
		bundle.putDouble(pointsKey, this.getPoints());
		bundle.putLong(dateAddedKey, this.getDateAdded().getTimeInMillis());
		if (this.retailer != null) {
			Bundle bundleRetailer = new Bundle();
			retailer.addToBundle(bundleRetailer);
			bundle.putBundle(retailerKey, bundleRetailer);
		}
		return bundle;
	}

	/**
	 * @return the retailerId
	 */
	public int getRetailerId() {
		return this.retailerId;
	}

	/**
	 * @return the isFavorite
	 */
	public boolean isFavorite() {
		return this.favorite;
	}

	/**
	 * The only field here with a setter; the change stays in memory until the card is saved again.
	 */
	public void setFavorite(boolean value) {
		this.favorite = value;

	}

	/**
	 * @return the points
	 */
	public double getPoints() {
		return this.points;
	}

	/**
	 * @return the dateAdded
	 */
	public Calendar getDateAdded() {
		return this.dateAdded;
	}

	@Override
	public String getRetailerName() {
		return this.retailer != null ? this.retailer.getName() : null;
	}

	@Override
	public int getRetailerColor() {
		return this.retailer != null ? this.retailer.getColor() : 0;
	}

	@Override
	public int getRetailerWhiteLogoId() {
		return this.retailer != null ? this.retailer.getLogoId() : 0;
	}

	public int getRetailerMainLogoId() {
		return this.retailer != null ? this.retailer.getMainLogo() : 0;
	}

	/**
	 * Builds one Card per element, in order; the first element that fails to parse ends the call
	 * with its exception.
	 */
	public static Card[] getCardsFromJSON(JSONArray json)
			throws JSONException, ParseException {
		Card[] ret = new Card[json.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Card(json.getJSONObject(i));
		}
		return ret;
	}

	public RetailerNonJalvafen getRetailer() {
		return retailer;
	}

	/**
	 * Expects the layout that addCardsToBundle writes: a count under cardsInBundleKey and each
	 * card under "card" plus its index. With no count the result is an empty array.
	 */
	public static Card[] getCardsFromBundle(Bundle bundle) {
		Card[] ret = new Card[bundle.getInt(cardsInBundleKey)];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Card(bundle.getBundle(cardPrefix + i));
		}
		return ret;
	}

	public static Bundle addCardsToBundle(Card cards[], Bundle bundle) {
		bundle.putInt(cardsInBundleKey, cards.length);
		for (int i = 0; i < cards.length; i++) {
			Bundle b = new Bundle();
			cards[i].addToBundle(b);
			bundle.putBundle(cardPrefix + i, b);
		}
		return bundle;

	}

	/**
	 * Keeps input order. getNonJalvafenCard returns the exact complement.
	 */
	public static Card[] getJalvafenCard(Card cards[]) {
		List<Card> ret = new ArrayList<Card>();
		for (Card item : cards)
			if (item.getCardType() == CardType.Jalvafen)
				ret.add(item);

		return ret.toArray(new Card[ret.size()]);

	}

	/**
	 * Cards with a null type also land here, since null is not Jalvafen.
	 */
	public static Card[] getNonJalvafenCard(Card cards[]) {
		List<Card> ret = new ArrayList<Card>();
		for (Card item : cards)
			if (item.getCardType() != CardType.Jalvafen)
				ret.add(item);

		return ret.toArray(new Card[ret.size()]);

	}

	@Override
	public int getMainLogo() {
		// The main logo counts only when it is above 0; otherwise the white logo id is used. For
		// example, main logo 0 and logo id 42 give 42, and no retailer gives 0.
		return this.retailer == null ? 0
				: this.retailer.getMainLogo() > 0 ? this.retailer.getMainLogo()
						: this.retailer.getLogoId();
	}

	@Override
	public int getColor() {
		return this.getRetailerColor();
	}

	@Override
	public String getName() {
		return this.getRetailerName();
	}

}
