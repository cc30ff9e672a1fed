package com.jalvafen.android.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView that shows footer views below its items, each on a row of its own across the whole
 * width. The set adapter is wrapped: the last row of items is filled up with empty cells, then
 * every footer takes one row, its first cell holding the footer and the other cells empty.
 */
public class HeaderGridView extends GridView {

    private final ArrayList<FooterCell> mFooters = new ArrayList<FooterCell>();
    private FooterAdapter mAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a footer below the items. It shows once an adapter is set.
     */
    public void addFooterView(View v) {
        FooterCell cell = new FooterCell(getContext());
        cell.addView(v);
        mFooters.add(cell);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.release();
        }
        mAdapter = adapter != null ? new FooterAdapter(adapter) : null;
        super.setAdapter(mAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is known only after measuring; the wrapped count depends on it.
        if (mAdapter != null && mAdapter.mColumns != columns()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private int columns() {
        return Math.max(1, getNumColumns());
    }

    /**
     * Holds a footer and measures itself across the whole grid instead of one column.
     */
    private class FooterCell extends FrameLayout {
        FooterCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An invisible cell as high as the cell left of it, so a row keeps the height of its first
     * cell (the grid places the next row below the last cell of a row).
     */
    private static class EmptyCell extends View {
        EmptyCell(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            ViewGroup parent = (ViewGroup) getParent();
            int index = parent != null ? parent.indexOfChild(this) : 0;
            if (index > 0) {
                height = parent.getChildAt(index - 1).getMeasuredHeight();
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    private class FooterAdapter extends BaseAdapter {
        private final ListAdapter mWrapped;
        private int mColumns = 1;
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        FooterAdapter(ListAdapter wrapped) {
            mWrapped = wrapped;
            mWrapped.registerDataSetObserver(mObserver);
        }

        void release() {
            mWrapped.unregisterDataSetObserver(mObserver);
        }

        @Override
        public void notifyDataSetChanged() {
            mColumns = columns();
            super.notifyDataSetChanged();
        }

        /**
         * The number of cells the items take, their last row filled up.
         */
        private int itemCells() {
            int count = mWrapped.getCount();
            return (count + mColumns - 1) / mColumns * mColumns;
        }

        private boolean isItem(int position) {
            return position < mWrapped.getCount();
        }

        @Override
        public int getCount() {
            return itemCells() + mFooters.size() * mColumns;
        }

        @Override
        public Object getItem(int position) {
            return isItem(position) ? mWrapped.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return isItem(position) ? mWrapped.getItemId(position) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return mWrapped.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return isItem(position) && mWrapped.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            return mWrapped.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Footer and empty cells are never recycled.
            return isItem(position) ? mWrapped.getItemViewType(position) : ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isItem(position)) {
                return mWrapped.getView(position, convertView, parent);
            }
            int footerCell = position - itemCells();
            if (footerCell >= 0 && footerCell % mColumns == 0) {
                return mFooters.get(footerCell / mColumns);
            }
            return new EmptyCell(parent.getContext());
        }
    }
}
