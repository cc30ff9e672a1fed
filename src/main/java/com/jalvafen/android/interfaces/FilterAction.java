/*
 * Contract for applying search text with FilterData, or cancelling the filter.
 */
package com.jalvafen.android.interfaces;

import com.jalvafen.android.data.FilterData;

public interface FilterAction {
    void applyFilter(String searchText, FilterData filter);

    void cancelFilter();
}
