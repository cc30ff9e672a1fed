/*
 * Contract for holding FilterData: set, get and reset it, and signal updates.
 */
package com.jalvafen.android.interfaces;

import com.jalvafen.android.data.FilterData;

public interface FilterDataProvide {
    void setFilterData(FilterData filterData);


    FilterData getFilterData();

    void filterUpdated();

    void resetFilterData();
}
