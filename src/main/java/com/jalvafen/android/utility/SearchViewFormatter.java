package com.jalvafen.android.utility;

import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * Restyles the inner views of a SearchView. Set every value, then call format.
 */
public class SearchViewFormatter {

    private int mSearchIconResource;
    private boolean mSearchIconInside;
    private boolean mSearchIconOutside;
    private int mSearchTextColorResource;
    private int mSearchBackGroundResource;
    private int mSearchCloseIconResource;

    /**
     * @param inside  Whether the icon replaces the one inside the text field.
     * @param outside Whether the icon replaces the search button shown while iconified.
     */
    public SearchViewFormatter setSearchIconResource(int searchIconResource, boolean inside, boolean outside) {
        mSearchIconResource = searchIconResource;
        mSearchIconInside = inside;
        mSearchIconOutside = outside;
        return this;
    }

    public SearchViewFormatter setSearchTextColorResource(int searchTextColorResource) {
        mSearchTextColorResource = searchTextColorResource;
        return this;
    }

    public SearchViewFormatter setSearchBackGroundResource(int searchBackGroundResource) {
        mSearchBackGroundResource = searchBackGroundResource;
        return this;
    }

    public SearchViewFormatter setSearchCloseIconResource(int searchCloseIconResource) {
        mSearchCloseIconResource = searchCloseIconResource;
        return this;
    }

    public void format(SearchView searchView) {
        Resources resources = searchView.getResources();
        if (mSearchIconInside) {
            ((ImageView) searchView.findViewById(internalId(resources, "search_mag_icon"))).setImageResource(mSearchIconResource);
        }
        if (mSearchIconOutside) {
            ((ImageView) searchView.findViewById(internalId(resources, "search_button"))).setImageResource(mSearchIconResource);
        }
        ((TextView) searchView.findViewById(internalId(resources, "search_src_text")))
                .setTextColor(resources.getColor(mSearchTextColorResource));
        searchView.findViewById(internalId(resources, "search_plate")).setBackgroundResource(mSearchBackGroundResource);
        ((ImageView) searchView.findViewById(internalId(resources, "search_close_btn"))).setImageResource(mSearchCloseIconResource);
    }

    /**
     * The ids of SearchView's inner views are not public, so they are looked up by name.
     */
    private static int internalId(Resources resources, String name) {
        return resources.getIdentifier("android:id/" + name, null, null);
    }
}
