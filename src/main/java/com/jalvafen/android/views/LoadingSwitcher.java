package com.jalvafen.android.views;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.jalvafen.android.R;

/**
 * Switch between loading indicator and another view.
 */
public class LoadingSwitcher {

    private boolean mOtherShown;
    private View mLoadingLayout;
    private View mOther;
    private Context mContext;

    /**
     * Constructor.
     *
     * @param context       The context used to load the fade animations
     * @param loadingLayout The layout which is filled with the loadingcircle and text
     * @param other         The view to switch to.
     * @param showSwitcher  Whether the other view is shown initially.
     */
    public LoadingSwitcher(Context context, View loadingLayout, View other, boolean showSwitcher) {
        this(context, loadingLayout, other, showSwitcher, false);
    }

    public LoadingSwitcher(Context context, View loadingLayout, View other) {
        this(context, loadingLayout, other, true);
    }

    public LoadingSwitcher(Context context, View parent, int loadingLayoutId, int otherId) {
        this(context, parent.findViewById(loadingLayoutId), parent.findViewById(otherId));
    }

    public LoadingSwitcher(Context context, View parent, int otherId) {
        this(context, parent, R.id.loading_layout, otherId);
    }

    /**
     * showOther picks the first view shown, and animate decides whether that first switch fades.
     */
    public LoadingSwitcher(Context context, View loadingLayout, View other, boolean showOther, boolean animate) {
        mContext = context;
        mLoadingLayout = loadingLayout;
        mOther = other;
        // Start in the opposite state so the initial call below takes effect
        mOtherShown = !showOther;
        setOtherShown(showOther, animate);
    }

    /**
     * Returns whether the other view is currently shown.
     *
     * @return True if the other view is shown, false if the loading layout is shown.
     */
    public final boolean isOtherShown() {
        return mOtherShown;
    }

    /**
     * Sets whether or not to show the mOther view, with animation.
     */
    public final void setOtherShown(boolean showOther) {
        setOtherShown(showOther, true);
    }

    public final void setOtherShownNoAnimation(boolean showOther) {
        setOtherShown(showOther, false);
    }

    /**
     * Sets whether or not to show the mOther view and has a last parameter for whether or not to animate.
     */
    public final void setOtherShown(boolean showOther, boolean animate) {
        // Does nothing when the requested state is already shown, or when the context or either
        // view is null, as after destroyView. The flag changes only when the views are actually
        // switched.
        if (mOtherShown != showOther) {
            Context context = mContext;
            View loading = mLoadingLayout;
            View other = mOther;
            if (context != null && loading != null && other != null) {
                mOtherShown = showOther;

                if (showOther) {
                    if (animate) {
                        loading.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                        other.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                    } else {
                        // Stops any fade still running from an earlier animated switch, so it
                        // cannot play over the immediate change.
                        loading.clearAnimation();
                        other.clearAnimation();
                    }
                    // Visibility is set at once in both paths; the fades only shape how the change
                    // looks.
                    loading.setVisibility(View.GONE);
                    other.setVisibility(View.VISIBLE);
                } else {
                    if (animate) {
                        loading.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                        other.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                    } else {
                        loading.clearAnimation();
                        other.clearAnimation();
                    }
                    loading.setVisibility(View.VISIBLE);
                    other.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs the destroy hook while the references are still set, then drops them. Afterwards the
     * flag reads as loading shown, so setOtherShown(false) does nothing even after new views are
     * set.
     */
    public final void destroyView() {
        destroy();
        mContext = null;
        mLoadingLayout = null;
        mOther = null;
        mOtherShown = false;
    }

    /**
     * Empty hook for subclasses.
     */
    protected void destroy() {

    }

    public void setContext(Context context) { mContext = context; }

    public void setLoadingLayout(View loadingLayout) { mLoadingLayout = loadingLayout; }

    public View getLoadingLayout() { return mLoadingLayout; }

    public void setOther(View other) { mOther = other; }

}
