package com.jalvafen.android.listeners;

/**
 * Lists that support paging can use this listener to be notified when the user
 * wants to load more items.
 */
public interface PagingableListener {
    /**
     * Called whenever the list asks for the next batch of items.
     */
    void onLoadMoreItems();
}
