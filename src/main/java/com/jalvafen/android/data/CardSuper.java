/*
 * Holds the fields every card shares and reads them from SharedPreferences, JSON or a Bundle.
 * Saving works as a template: addToBundle and saveToSharedPreferences write these fields and then
 * pass the same bundle or preferences to a subclass hook for its own fields.
 */
package com.jalvafen.android.data;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.jalvafen.android.enums.CardType;
import com.jalvafen.android.interfaces.CardGetter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CardSuper extends BaseJsonParser implements CardGetter {

	private static final String idKey = "id";
	private static final String consumerIdKey = "consumerId";
	private static final String cardIdKey = "cardId";
	private static final String noteKey = "note";
	private static final String cardTypeKey = "card_type";

	private final int id;
	private final int consumerId;
	private String cardId;
	private String note;
	private CardType cardType;

	/**
	 * Used only for SharedPreferences keys, e.g. "CardSuperid"; Bundle and JSON use the bare
	 * names.
	 */
	private static final String PREFIX = "CardSuper";
	
	/**
	 * The card type is stored by ordinal. A missing key gives the first CardType constant, and
	 * reordering the constants changes what saved cards read back as.
	 */
	public CardSuper(SharedPreferences sp) {
		this(sp.getInt(PREFIX + idKey, 0), sp.getInt(PREFIX + consumerIdKey, 0),
				sp.getString(PREFIX +cardIdKey, ""), sp.getString(PREFIX + noteKey, ""),
				CardType.values()[sp.getInt(PREFIX +cardTypeKey, 0)]);
	}
	
	public CardSuper(int id, int consumerId, String cardId, String note,
			CardType cardType) {
		this.id = id;
		this.consumerId = consumerId;
		this.cardId = cardId;
		this.note = note;
		this.cardType = cardType;

	}

	/**
	 * card_type goes through the parser's getString and CardType.parse; the other keys use
	 * JSONObject getters, which throw when a key is missing.
	 */
	public CardSuper(JSONObject json) throws JSONException {

		this(json.getInt(idKey), json.getInt(consumerIdKey), json
				.getString(cardIdKey), json.getString(noteKey),
				CardType.parse(getString(json, cardTypeKey)));

	}

	public CardSuper(Bundle bundle) {
		this(bundle.getInt(idKey), bundle.getInt(consumerIdKey),
				bundle.getString(cardIdKey), bundle.getString(noteKey),
				(CardType) bundle.getParcelable(cardTypeKey));

	}

	public final Bundle addToBundle(Bundle bundle) {
		bundle.putInt(idKey, this.getId());
		bundle.putInt(consumerIdKey, this.getConsumerId());
		bundle.putString(cardIdKey, this.getCardId());
		bundle.putString(noteKey, this.getNote());
		bundle.putParcelable(cardTypeKey, this.getCardType());
		return addToBundleAdded(bundle);

	}

	public final boolean saveToSharedPreferences(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(PREFIX +idKey, this.getId());
		editor.putInt(PREFIX +consumerIdKey, this.getConsumerId());
		editor.putString(PREFIX +cardIdKey, this.getCardId());
		editor.putString(PREFIX +noteKey, this.getNote());
		editor.putInt(PREFIX +cardTypeKey, this.cardType.ordinal());
		// Because && short-circuits, the subclass hook runs only if the base commit succeeded. A
		// null card type throws at ordinal() before anything is committed.
		return editor.commit() && saveToSharedPreferencesExtra(sp);

	}

	/**
	 * The default hook adds nothing; Card overrides it.
	 */
	protected Bundle addToBundleAdded(Bundle bundle) {
		return bundle;
	}

	protected abstract boolean saveToSharedPreferencesExtra(SharedPreferences sp);

	/**
	 * @return the id
	 */
	public final int getId() {
		return this.id;
	}

	/**
	 * @return the consumerId
	 */
	public final int getConsumerId() {
		return this.consumerId;
	}

	/**
	 * @return the cardId
	 */
	public final String getCardId() {
		return this.cardId;
	}

	/**
	 * @param cardId the new cardId
	 */
	public final void setCardId(String cardId) {
		this.cardId=cardId;
	}
	
	/**
	 * Rewrites only the stored card id and leaves the other saved fields as they are, so the next
	 * CardSuper(sp) read returns the new id.
	 */
	public static boolean editSharedPreferences(SharedPreferences sp, String newCardId){
		SharedPreferences.Editor e = sp.edit();
		e.putString(PREFIX + cardIdKey,newCardId);
		return e.commit();
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return this.note;
	}

	/**
	 * @return the card_type
	 */
	public CardType getCardType() {
		return this.cardType;
	}

	public abstract String getRetailerName();

	public abstract int getRetailerColor();

	public abstract int getRetailerWhiteLogoId();

	@Override
	public Object getInstance() {
		return this;
	}

}
