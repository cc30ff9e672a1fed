/*
 * Maps a user-facing sort choice onto a ServerSort value.
 */
package com.jalvafen.android.enums;

public enum FilterSort {
	Relevance,
	AlphabeticalAZ,
	AlphabeticalZA,
	PriceHighToLow,
	PriceLowToHigh;
	
	/**
	 * Relevance has no case and returns null. AlphabeticalAZ becomes TitlePlus, whose string form
	 * is "+title".
	 */
	public ServerSort toServerSort() {
		ServerSort result = null;
		
		switch (this) {
		case AlphabeticalAZ:
			result = ServerSort.TitlePlus;
			break;
		case AlphabeticalZA:
			result = ServerSort.TitleMinus;
			break;
		case PriceHighToLow:
			result = ServerSort.PriceMinus;
			break;
		case PriceLowToHigh:
			result = ServerSort.PricePlus;
			break;			
		default:
			break;
		}

		return result;
	}
}
