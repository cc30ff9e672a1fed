/*
 * Server sort orders whose string forms put a + or - sign before a field name.
 */
package com.jalvafen.android.enums;

public enum ServerSort {
	DatePlus,
	DateMinus,
	TitlePlus,
	TitleMinus,
	DateRatePlus,
	DateRateMinus,
	PricePlus,
	PriceMinus;
	
	/**
	 * Builds the value from the sign and the field: PriceMinus gives "-price" and DateRatePlus
	 * gives "+date-rated".
	 */
	@Override
	public String toString() {
		String value = null;
		
		switch (this) {
		case DateMinus:
			value = "-date";
			break;
		case DatePlus:
			value = "+date";
			break;
		case DateRateMinus:
			value = "-date-rated";
			break;
		case DateRatePlus:
			value = "+date-rated";
			break;
		case PriceMinus:
			value = "-price";
			break;
		case PricePlus:
			value = "+price";
			break;
		case TitleMinus:
			value = "-title";
			break;
		case TitlePlus:
			value = "+title";
			break;
		default:
			break;
		}
		
		return value;
	}
}
