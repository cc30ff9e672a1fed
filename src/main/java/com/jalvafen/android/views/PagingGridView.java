/*
 * A header grid that asks for the next page when scrolling reaches its last item. A LoadingView
 * footer is added at construction. An internal scroll listener forwards each event to the caller's
 * listener. Then, if no load is running and more items exist, it marks loading and posts
 * onLoadMoreItems to the handler. The caller ends each load with onFinishLoading, which clears the
 * loading flag and shows or hides the footer.
 */
package com.jalvafen.android.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.jalvafen.android.R;
import com.jalvafen.android.interfaces.PagingView;
import com.jalvafen.android.listeners.PagingableListener;

public class PagingGridView extends HeaderGridView implements PagingView {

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

    public PagingGridView(Context context) {
        super(context);
        init();
    }

    public PagingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagingGridView(Context context, AttributeSet attrs, int defStyle) {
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
            // The footer stays attached; with no more items it is only hidden.
            mLoadingView.setVisibility(View.GONE);
        } else {
            // It is shown again only when findViewById finds no view with R.id.loading_view in
            // this grid's hierarchy.
            if (findViewById(R.id.loading_view) == null) {
                mLoadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean hasMoreItems() {
        return mHasMoreItems;
    }

    public void onFinishLoading(boolean hasMoreItems) {
        setHasMoreItems(hasMoreItems);
        setIsLoading(false);
    }

    private void init() {
        mHandler = new Handler();
        mIsLoading = false;
        mLoadingView = new LoadingView(getContext());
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

                // For example, first visible 20 with 8 visible gives 28; with 28 in total the end
                // has been reached and a load may start.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (!mIsLoading && mHasMoreItems) {
                    if (lastItem == totalItemCount) {
                        if (mPagingableListener != null) {
                            // Set before posting so further scroll events during the same load do
                            // not queue more requests.
                            mIsLoading = true;
                            // Posting runs the callback after the current scroll dispatch rather
                            // than from inside it.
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
     * called from it, and null stops the forwarding.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        this.mOnScrollListener = l;
    }
}
