package com.jalvafen.android.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of card a retailer takes. The ordinal is stored in SharedPreferences, with 0 as the
 * default, so the constants must not be reordered.
 */
public enum CardType implements Parcelable {
	Jalvafen,
	Own,
	None;

	/**
	 * Reads the JSON card_type: the constant's name in any case ("jalvafen", "own", "none").
	 * Anything else, including "" for a missing key, gives None. Never null.
	 */
	public static CardType parse(String cardType) {
		for (CardType type : values()) {
			if (type.name().equalsIgnoreCase(cardType)) {
				return type;
			}
		}
		return None;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Creator<CardType> CREATOR = new Creator<CardType>() {
		@Override
		public CardType createFromParcel(Parcel source) {
			return values()[source.readInt()];
		}

		@Override
		public CardType[] newArray(int size) {
			return new CardType[size];
		}
	};
}
