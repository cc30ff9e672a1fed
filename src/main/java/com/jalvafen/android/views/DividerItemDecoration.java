/*
 * Reserves and paints a divider below each RecyclerView child. getItemOffsets adds mHeight pixels
 * of space under every item, and onDraw fills exactly that space with a gray rectangle as wide as
 * the child.
 */
package com.jalvafen.android.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a one dp line under every item, across the item's width, so it works for lists and grids.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mHeight;

    public DividerItemDecoration(Resources resources) {
        mPaint.setColor(resources.getColor(android.R.color.darker_gray));
        // Density is rounded to whole pixels with a floor of 1: density 0.75 gives 1, 1.5 gives 2,
        // 3.0 gives 3.
        mHeight = Math.max(1, Math.round(resources.getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, mHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The offset from getItemOffsets starts past the child's bottom margin, so the line is
            // drawn there and not over the margin.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(child.getLeft(), top, child.getRight(), top + mHeight, mPaint);
        }
    }
}
