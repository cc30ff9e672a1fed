/*
 * Stores a FilterSort but compares every pair of offers as equal, so a stable sort such as
 * Collections.sort keeps the input order.
 */
package com.jalvafen.android.comparators;

import com.jalvafen.android.data.Offer;
import com.jalvafen.android.enums.FilterSort;

import java.util.Comparator;

public class OfferComparator implements Comparator<Offer> {

    private FilterSort mFilterSort = FilterSort.Relevance;

    public OfferComparator(FilterSort filterSort) {
        mFilterSort = filterSort;
    }

    @Override
    public int compare(Offer lhs, Offer rhs) {
        return 0;
    }
}
