/*
 * Orders categories by title, ignoring case, A to Z or Z to A by the FilterSort given at
 * construction. Any other sort, a null sort or a null category compares as equal.
 */
package com.jalvafen.android.comparators;

import com.jalvafen.android.data.Category;
import com.jalvafen.android.enums.FilterSort;

import java.util.Comparator;

public class CategoryComparator implements Comparator<Category> {

    private FilterSort mFilterSort = FilterSort.Relevance;

    /**
     * The no-argument form sorts A to Z, replacing the Relevance field default.
     */
    public CategoryComparator() {
        mFilterSort = FilterSort.AlphabeticalAZ;
    }

    public CategoryComparator(FilterSort filterSort) {
        mFilterSort = filterSort;
    }

    @Override
    public int compare(Category lhs, Category rhs) {
        int ret = 0;

        if (mFilterSort != null && lhs != null && rhs != null) {
            switch (mFilterSort) {
                case AlphabeticalAZ:
                    ret = lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    break;
                case AlphabeticalZA:
                    // Swapping the operands reverses the order.
                    ret = rhs.getTitle().compareToIgnoreCase(lhs.getTitle());
                    break;
            }
        }

        return ret;
    }
}
