/*
 * Offer list kinds, each giving a response key and a flag for specific support.
 */
package com.jalvafen.android.enums;

public enum OfferListType {
	CAROUSEL,
	LIST,
	FOLLOWED,
	SAVED;
	
	/**
	 * CAROUSEL uses "carousel_items"; LIST, FOLLOWED and SAVED all share "offers".
	 */
	public String getKey() {
		String key;
		
		switch (this) {
		case CAROUSEL:
			key = "carousel_items";
			break;
		default:
			key = "offers";
			break;
		}
		
		return key;
	}
	
	public static String getKey(OfferListType type) {
		return type.getKey();
	}
	
	/**
	 * True only for CAROUSEL and LIST.
	 */
	public boolean supportsSpecific() {
		boolean result = true;
		
		switch (this) {
		case CAROUSEL:
		case LIST:
			result = true;
			break;
		default:
			result = false;
			break;
		}
		
		return result;
	}
}
