/*
 * Contract for a paging list: set its load-more listener and report whether more items remain.
 */
package com.jalvafen.android.interfaces;

import com.jalvafen.android.listeners.PagingableListener;

public interface PagingView {
    void setPagingableListener(PagingableListener pagingableListener);

    void onFinishLoading(boolean moreItemsExist);

    void setHasMoreItems(boolean hasMoreItems);
}
