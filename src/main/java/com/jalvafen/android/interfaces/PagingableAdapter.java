package com.jalvafen.android.interfaces;

import com.jalvafen.android.listeners.PagingableListener;

/**
 * Adapters implementing will be passed a Pagingable Listener which can be used
 * for getting notified when more items should be loaded.
 */
public interface PagingableAdapter {

    void setPagingableListener(PagingableListener pagingableListener);

    /**
     * Whether the adapter should currently display its loading state while items are fetched.
     */
    void setShowLoading(boolean showLoading);

}
