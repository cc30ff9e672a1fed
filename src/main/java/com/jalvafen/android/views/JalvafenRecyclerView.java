/*
 * Extends RecyclerView with two jobs: swapping its own visibility with an optional empty view
 * based on the adapter's item count, and holding paging state that it pushes into a
 * PagingableAdapter. An observer is registered on each adapter passed to setAdapter and drives the
 * empty-view swap. setAdapter also hands the adapter the stored paging listener. So callers set
 * the empty view and paging listener before setAdapter, because later calls only change the
 * fields. onFinishLoading clears the loading flag and updates the adapter's loading indicator
 * through setHasMoreItems.
 */
package com.jalvafen.android.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalvafen.android.interfaces.PagingView;
import com.jalvafen.android.interfaces.PagingableAdapter;
import com.jalvafen.android.listeners.PagingableListener;

public class JalvafenRecyclerView extends RecyclerView implements PagingView {

    /**
     * True while a page is being fetched; here it changes only through setIsLoading and
     * onFinishLoading.
     */
    private boolean mIsLoading;
    private boolean mHasMoreItems;
    private PagingableListener mPagingableListener;
    private OnScrollListener mOnScrollListener;

    private LoadingView mLoadingView;
    private View mEmptyView;

    /**
     * Hides this view and shows mEmptyView when the adapter has no items, and the reverse
     * otherwise, on a whole change and on item range inserts and removes. Nothing happens until
     * both an adapter and an empty view are set.
     */
    private AdapterDataObserver mEmptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            Adapter<?> adapter = getAdapter();
            if (adapter != null && mEmptyView != null) {
                if (adapter.getItemCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }
    };

    public JalvafenRecyclerView(Context context) {
        super(context);
        init();
    }

    public JalvafenRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JalvafenRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering from the old adapter first stops it from toggling this view's visibility
        // after it is replaced.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mEmptyObserver);
        }
        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(mEmptyObserver);
        }

        // Runs the check once right away, so an empty adapter shows the empty view without waiting
        // for a change event; a null adapter leaves visibility as it is.
        mEmptyObserver.onChanged();

        // Any non-null adapter must implement PagingableAdapter, or this cast throws
        // ClassCastException.
        PagingableAdapter pAdapter = (PagingableAdapter) getAdapter();
        if (pAdapter != null) {
            pAdapter.setPagingableListener(mPagingableListener);
        }
    }

    /**
     * Only stores the view; visibility is synced on the next adapter change or setAdapter call.
     */
    public void setEmptyView(View view) {
        mEmptyView = view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return super.onInterceptTouchEvent(e);
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setIsLoading(boolean isLoading) {
        this.mIsLoading = isLoading;
    }

    public void setPagingableListener(PagingableListener pagingableListener) {
        mPagingableListener = pagingableListener;
    }

    /**
     * Passes the flag on as the adapter's show-loading setting, so with hasMoreItems false the
     * adapter is told to stop showing its loading item.
     */
    public void setHasMoreItems(boolean hasMoreItems) {
        mHasMoreItems = hasMoreItems;
        PagingableAdapter adapter = (PagingableAdapter) getAdapter();
        if (adapter != null) {
            adapter.setShowLoading(hasMoreItems);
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

    /**
     * Runs from every constructor; the listener handoff here has effect only if an adapter is
     * already present.
     */
    private void init() {
        mIsLoading = false;

        PagingableAdapter adapter = (PagingableAdapter) getAdapter();
        if (adapter != null) {
            adapter.setPagingableListener(mPagingableListener);
        }
    }

    /**
     * Keeps a reference to the listener while still registering it with RecyclerView as usual.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
        super.setOnScrollListener(l);
    }
}
