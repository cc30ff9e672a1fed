/*
 * Named display modes for offers; no behavior is attached to them.
 */
package com.jalvafen.android.enums;

public enum OfferDisplayType {
	RETAILER,
	FOLLOWED_ALL,
	SAVED
}
