/*
 * A ListView that requests the next page when scrolling reaches the end, with a LoadingView footer
 * as the indicator. The internal scroll listener set in init forwards events to the caller's
 * listener. When the last visible position equals the total count, no load is running and more
 * items exist, it sets the loading flag and posts onLoadMoreItems. onFinishLoading clears the
 * flag. Through setHasMoreItems, it also removes the footer or adds it back and re-sets the
 * adapter.
 */
package com.jalvafen.android.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvafen.android.R;
import com.jalvafen.android.interfaces.PagingView;
import com.jalvafen.android.listeners.PagingableListener;

public class PagingListView extends ListView implements PagingView {

    private boolean mIsLoading;
    private boolean mHasMoreItems;
    private PagingableListener mPagingableListener;
    private OnScrollListener mOnScrollListener;

    private LoadingView mLoadingView;
    /**
     * Created in init on the constructing thread, so posted load requests run on that thread's
     * looper.
     */
    private Handler mHandler = null;

    public PagingListView(Context context) {
        super(context);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setIsLoading(boolean isLoading) {
        this.mIsLoading = isLoading;
    }

    public void setPagingableListener(PagingableListener pagingableListener) {
        this.mPagingableListener = pagingableListener;
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        this.mHasMoreItems = hasMoreItems;
        if (!mHasMoreItems) {
            // Unlike the grid version, the footer is detached from the list here rather than
            // hidden.
            removeFooterView(mLoadingView);
        } else {
            // Re-added only when findViewById finds no view with R.id.loading_view in the list.
            if (findViewById(R.id.loading_view) == null) {
                addFooterView(mLoadingView);

                /**
                 * Reset the adapter after adding the footer
                 * so the list picks up the new footer.
                 */
                ListAdapter adapter = ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter();
                // An adapter must already be set, since getAdapter is cast to
                // HeaderViewListAdapter, the wrapper ListView uses when footers exist; passing the
                // inner adapter back makes the list wrap it again with the current footers.
                setAdapter(adapter);
            }
        }
    }

    public boolean hasMoreItems() {
        return mHasMoreItems;
    }

    @Override
    public void onFinishLoading(boolean hasMoreItems) {
        setHasMoreItems(hasMoreItems);
        setIsLoading(false);
    }

    private void init() {
        mHandler = new Handler();
        mIsLoading = false;
        mLoadingView = new LoadingView(getContext());
        // Added before any adapter is set, so a later setAdapter wraps the caller's adapter
        // together with this footer.
        addFooterView(mLoadingView);

        // Forward scroll events to the user's listener and request more items at the end
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // For example, first visible 40 with 10 visible gives 50; with a total of 50 the
                // end is on screen and a load may start.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (!mIsLoading && mHasMoreItems) {
                    if (lastItem == totalItemCount) {
                        if (mPagingableListener != null) {
                            // Set before posting so further scroll events during the same load do
                            // not queue more requests.
                            mIsLoading = true;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mPagingableListener.onLoadMoreItems();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * The internal listener stays registered with the superclass; the given one is only stored and
     * called from it, so paging keeps working whatever listener is set.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        this.mOnScrollListener = l;
    }
}
