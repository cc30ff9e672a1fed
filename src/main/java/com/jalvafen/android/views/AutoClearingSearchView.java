package com.jalvafen.android.views;

import android.content.Context;
import android.support.v7.view.CollapsibleActionView;
import android.widget.SearchView;

/**
 * A SearchView used as a collapsible menu action view. The appcompat action bar calls
 * onActionViewExpanded and onActionViewCollapsed only on views that implement its own
 * CollapsibleActionView; SearchView already has both methods, and onActionViewCollapsed clears
 * the query with setQuery("", false), so the query listener receives the empty text.
 */
public class AutoClearingSearchView extends SearchView implements CollapsibleActionView {

    public AutoClearingSearchView(Context context) {
        super(context);
    }
}
