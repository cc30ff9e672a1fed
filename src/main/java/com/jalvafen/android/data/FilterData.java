/*
 * Holds offer filter settings: a sort order, a price filter, and lists of category and retailer
 * ids. Each getter creates an empty container on first use, so callers can add to it directly. The
 * three check methods test a category, offer or retailer against those lists. An empty id list
 * places no restriction, and a null argument passes. An offer must match both lists only when both
 * are non-empty.
 */
package com.jalvafen.android.data;

import com.jalvafen.android.enums.FilterSort;

import java.util.ArrayList;
import java.util.Iterator;

public class FilterData {

	private FilterSort mFilterSort = FilterSort.Relevance;
	/**
	 * Stays null until getFilterPrices first asks for it.
	 */
	private FilterPrice mFilterPrices = null;
	private ArrayList<Integer> mCategoryIds = null;
	private ArrayList<Integer> mRetailsIds = null;

	public FilterSort getFilterSort() {
		return mFilterSort;
	}

	public void setFilterSort(FilterSort filterSort) {
		this.mFilterSort = filterSort;
	}

	public FilterPrice getFilterPrices() {
		if( mFilterPrices == null ) {
			mFilterPrices = new FilterPrice();
		}
		return mFilterPrices;
	}

	public ArrayList<Integer> getCategoryIds() {
		if( mCategoryIds == null ) {
			mCategoryIds = new ArrayList<Integer>();
		}
		return mCategoryIds;
	}

	public ArrayList<Integer> getRetailsIds() {
		if( mRetailsIds == null ) {
			mRetailsIds = new ArrayList<Integer>();
		}
		return mRetailsIds;
	}
	
	public boolean isCategorySatisfy( Category category ) {
		boolean result = true;	
		if( category != null ) {
			// Filter by category
			if( result && getCategoryIds() != null && getCategoryIds().size() > 0 ) {
				result = false;
				for (Integer item : getCategoryIds()) {
					if( category.getId() == item ) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	public boolean isOfferSatisfy( Offer offer ) {
		boolean result = true;	
		if( offer != null ) {
			// Filter by category
			if( result && getCategoryIds() != null && getCategoryIds().size() > 0 ) {
				// A non-empty list starts by rejecting; with ids [3, 7], an offer in category 7
				// sets the result back to true and stops the loop.
				result = false;
				for (Integer item : getCategoryIds()) {
					if( offer.getCategoryId() == item ) {
						result = true;
						break;
					}
				}
			}
			// Filter by retailer
			if( result && getRetailsIds() != null && getRetailsIds().size() > 0 ) {
				result = false;
				for (Integer item : getRetailsIds()) {
					if( offer.getRetailerId() == item ) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	public boolean isRetailerSatisfy( Retailer retailer ) {
		boolean result = true;	
		if( retailer != null ) {
			// Filter by retailer 
			if( result && getRetailsIds() != null && getRetailsIds().size() > 0 ) {
				result = false;
				for (Integer item : getRetailsIds()) {
					if( retailer.getId() == item ) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
}
