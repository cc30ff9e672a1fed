/*
 * Holds a named set of retailers and an optional filtered view that matches text against each name
 * or long name, ignoring case; getRetailers returns the filtered view while one is set.
 */
package com.jalvafen.android.data;

import java.util.ArrayList;

public class RetailerArray {
	private String mName = null;

	private RetailerSuper[] mRetailers = null;
	private RetailerSuper[] mFilteredRetailers = null;

	public RetailerArray(final String name, final RetailerSuper[] retailers) {
		this.mName = name;
		this.mRetailers = retailers;
	}

	public RetailerSuper[] getRetailers() {
		return this.mFilteredRetailers != null ? this.mFilteredRetailers : this.mRetailers;
	}

	public String getName() {
		return this.mName;
	}

	public void applyFilter(final String value) {
		// A null value leaves the current filter in place, while an empty string matches every
		// item with a non-null name or long name, since contains("") is true.
		if (value != null) {
			this.mFilteredRetailers = null;
			final ArrayList<RetailerSuper> filtered = new ArrayList<>();
			for (final RetailerSuper item : this.mRetailers) {
				if (isSatisfyFilter(item, value)) {
					filtered.add(item);
				}
			}
			if (filtered != null) {
				this.mFilteredRetailers = new RetailerSuper[filtered.size()];
				filtered.toArray(this.mFilteredRetailers);
			}
		}
	}

	public void cancelFilter() {
		this.mFilteredRetailers = null;
	}

	private boolean isSatisfyFilter(final RetailerSuper item, final String value) {
		boolean result = false;
		// Null items never match.
		if (item != null && value != null) {
			if (item.getName() != null) {
				result = item.getName().toLowerCase().contains(value.toLowerCase());
			}
			if (!result && item.getLongName() != null) {
				result = item.getLongName().toLowerCase().contains(value.toLowerCase());
			}
		}

		return result;
	}
}
