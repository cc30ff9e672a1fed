/*
 * Orders retailers by name, ignoring case: ascending for AlphabeticalAZ and descending for
 * AlphabeticalZA. Any other FilterSort, a null sort or a null retailer yields 0, so that pair
 * counts as equal. Example: "apple" sorts before "Banana" under AlphabeticalAZ.
 */
package com.jalvafen.android.comparators;

import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.FilterSort;

import java.util.Comparator;

public class RetailerComparator implements Comparator<Retailer> {

    private FilterSort mFilterSort = FilterSort.Relevance;

    public RetailerComparator(FilterSort filterSort) {
        mFilterSort = filterSort;
    }

    @Override
    public int compare(Retailer lhs, Retailer rhs) {
        int ret = 0;

        if (mFilterSort != null && lhs != null && rhs != null) {
            switch (mFilterSort) {
                case AlphabeticalAZ:
                    ret = lhs.getName().compareToIgnoreCase(rhs.getName());
                    break;
                case AlphabeticalZA:
                    ret = rhs.getName().compareToIgnoreCase(lhs.getName());
                    break;
            }
        }

        return ret;
    }
}
