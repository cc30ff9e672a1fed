/*
 * Ties each offer pager constant to a layout resource id fixed at construction.
 */
package com.jalvafen.android.enums;

import com.jalvafen.android.R;

public enum OfferPagerEnum {
    Like(R.layout.item_offer_like),
    Title(R.layout.item_offer_title),
    Dislike(R.layout.item_offer_dislike);

    private int mLayoutResId;

    OfferPagerEnum(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    /**
     * Returns the layout passed to this constant's constructor.
     */
    public int getLayoutResId() {
        return mLayoutResId;
    }

}
