/*
 * Describes the navigation menu entries: each constant maps to a title string resource and an icon
 * drawable, and a separate visible list sets which entries the menu shows and in what order.
 * getVisibleOrdinal must agree with the positions filled in getVisibleItems, so reordering one
 * requires reordering the other.
 */
package com.jalvafen.android.enums;

import com.jalvafen.android.R;

public enum NavigationItems {
	
	HOME,
	RETAILERS,
	OFFERS,
	CATEGORIES,
	SAVED,
	MY_CARDS,
	ADD_CARD,
	JALVAFEN_ID,
	RECEIPTS,
	SETTINGS;
	
	/**
	 * SETTINGS is reached through the default branch rather than its own case, so a constant added
	 * without a case would also get the settings title.
	 */
	public final int getTitleResourceId() {
		int titleResId = 0;
		
		switch (this) {
		case HOME:
			titleResId = R.string.home;
			break;
		case RETAILERS:
			titleResId = R.string.retailers;
			break;
		case OFFERS:
			titleResId = R.string.offers;
			break;
		case CATEGORIES:
			titleResId = R.string.categories;
			break;
		case SAVED:
			titleResId = R.string.saved;
			break;
		case MY_CARDS:
			titleResId = R.string.my_cards_menu;
			break;
		case ADD_CARD:
			titleResId = R.string.add_card;
			break;
		case JALVAFEN_ID:
			titleResId = R.string.jalvafen_id;
			break;
		case RECEIPTS:
			titleResId = R.string.receipts;
			break;
		default:
			titleResId = R.string.settings;
			break;
		}
		
		return titleResId;
	}
	
	/**
	 * As with titles, the default branch gives the gear icon to SETTINGS and to any constant
	 * without a case.
	 */
	public final int getImageResourceId() {
		int imageResId = 0;
		
		switch (this) {
		case HOME:
			imageResId = R.drawable.ic_action_home;
			break;
		case RETAILERS:
			imageResId = R.drawable.ic_action_basket;
			break;
		case OFFERS:
			imageResId = R.drawable.ic_action_tag;
			break;
		case CATEGORIES:
			imageResId = R.drawable.ic_action_categories;
			break;
		case SAVED:
			imageResId = R.drawable.ic_action_like_active;
			break;
		case MY_CARDS:
			imageResId = R.drawable.ic_action_creditcard;
			break;
		case ADD_CARD:
			imageResId = R.drawable.ic_action_add;
			break;
		case JALVAFEN_ID:
			imageResId = R.drawable.ic_action_barcode_1;
			break;
		case RECEIPTS:
			imageResId = R.drawable.ic_action_document;
			break;
		default:
			imageResId = R.drawable.ic_action_gear;
			break;
		}
		
		return imageResId;
	}
	
	public static int getTitleResourceId(NavigationItems item) {
		return item.getTitleResourceId();
	}

	public static int getImageResourceId(NavigationItems item) {
		return item.getImageResourceId();
	}
	
	/**
	 * Lazily filled cache; every call to getVisibleItems returns this same array instance.
	 */
	private static NavigationItems[] mVisibleItems = null;
	
	public static int getCountVisibleItems() {
		return getVisibleItems().length;
	}
	
	/**
	 * Nine entries, leaving out OFFERS, so getCountVisibleItems returns 9.
	 */
	public static NavigationItems[] getVisibleItems() {
		if (mVisibleItems == null) {
			mVisibleItems = new NavigationItems[9];
			mVisibleItems[0] = HOME;
			mVisibleItems[1] = RETAILERS;
			mVisibleItems[2] = CATEGORIES;
			mVisibleItems[3] = SAVED;
			mVisibleItems[4] = MY_CARDS;
			mVisibleItems[5] = ADD_CARD;
			mVisibleItems[6] = JALVAFEN_ID;
			mVisibleItems[7] = RECEIPTS;
			mVisibleItems[8] = SETTINGS;
		}
		
		return mVisibleItems;
	}
	
	/**
	 * Gives this item's index in getVisibleItems. OFFERS is not in that list and falls into the
	 * default, getting 8, the same as SETTINGS.
	 */
	public int getVisibleOrdinal() {
		int ordinal = 0;
		
		switch (this) {
		case HOME:
			ordinal = 0;
			break;
		case RETAILERS:
			ordinal = 1;
			break;
		case CATEGORIES:
			ordinal = 2;
			break;
		case SAVED:
			ordinal = 3;
			break;
		case MY_CARDS:
			ordinal = 4;
			break;
		case ADD_CARD:
			ordinal = 5;
			break;
		case JALVAFEN_ID:
			ordinal = 6;
			break;
		case RECEIPTS:
			ordinal = 7;
			break;
		default:
			ordinal = 8;
			break;
		}
		
		return ordinal;
	}
}
