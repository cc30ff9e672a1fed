package com.jalvafen.android.data;

/**
 * The price range of the offer filter, in whole euros. A maximum of MAX_VALUE means no upper
 * bound.
 */
public class FilterPrice {

	private static final int MIN_VALUE = 0;
	private static final int MAX_VALUE = 501;

	private int mMinValue = MIN_VALUE;
	private int mMaxValue = MAX_VALUE;

	public int getMinValue() {
		return mMinValue;
	}

	public void setMinValue(int minValue) {
		this.mMinValue = minValue;
	}

	public int getMaxValue() {
		return mMaxValue;
	}

	public void setMaxValue(int maxValue) {
		this.mMaxValue = maxValue;
	}

	/**
	 * Back to the whole range: 0 to no upper bound.
	 */
	public void clear() {
		mMinValue = MIN_VALUE;
		mMaxValue = MAX_VALUE;
	}
}
