package com.jalvafen.android.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvafen.android.R;

/**
 * Progress row shown at the end of a paging list while more items are loading. It carries the id
 * loading_view, by which the paging views find it.
 */
public class LoadingView extends FrameLayout {

    public LoadingView(Context context) {
        super(context);
        setId(R.id.loading_view);
        View.inflate(context, R.layout.item_loading_view, this);
    }
}
