/*
 * Pairs a loading layout with a RecyclingImageView, starting with the loading layout visible and
 * passing drawables straight to the image view; showing the image is done through the inherited
 * switcher methods.
 */
package com.jalvafen.android.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvafen.android.R;

/**
 * Switch between loading indicator and image view.
 */
public class LoadingImageSwitcher extends LoadingSwitcher {

    private RecyclingImageView mOther;

    public LoadingImageSwitcher(Context context, View loadingLayout, RecyclingImageView other) {
        // Passing false starts with the image hidden and the loading layout shown, without
        // animation.
        super(context, loadingLayout, other, false);

        mOther = other;
    }

    public LoadingImageSwitcher(Context context, View parent, int loadingLayoutId, int otherId) {
        // The view found under otherId must be a RecyclingImageView, or the cast throws.
        this(context, parent.findViewById(loadingLayoutId), (RecyclingImageView) parent.findViewById(otherId));
    }

    public LoadingImageSwitcher(Context context, View parent, int otherId) {
        this(context, parent, R.id.loading_layout, otherId);
    }

    /**
     * Sets the image drawable.
     *
     * @param drawable The bitmap drawable to set.
     */
    public final void setImageBitmapDrawable(BitmapDrawable drawable) {
        mOther.setImageDrawable(drawable);
    }

    public final RecyclingImageView getOther() { return mOther; }

    public final void setImageDrawable(Drawable drawable) {
        mOther.setImageDrawable(drawable);
    }
}
