/*
 * Drives a RecyclerView of offers in which each row is a ViewPager whose pages (Title, Like,
 * Dislike, as OfferPagerEnum ordinals) come from a per-row OfferPageAdapter. The full array is
 * kept in mOriginalItems, and the visible, optionally searched, filtered and sorted subset is
 * rebuilt into mItems whenever offers or the filter change. An optional trailing loading row is
 * added when setShowLoading is on, and binding near the end asks PagingableListener for more
 * offers. Page selection starts or stops the page adapter's like or dislike timer. When that
 * adapter reports an apply through mOfferClickListener, the rating is sent via RateOfferService
 * and the pager is scrolled back to Title, slowly and with a fade. The fade comes from the
 * per-pager CustomSpeedScroller and LikePageTransformer stored in ViewPager tags.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.jalvafen.android.R;
import com.jalvafen.android.cache.ImageFetcher;
import com.jalvafen.android.communication.services.RateOfferService;
import com.jalvafen.android.comparators.OfferComparator;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.enums.OfferPagerEnum;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.PagingableAdapter;
import com.jalvafen.android.listeners.PagingableListener;
import com.jalvafen.android.utility.ArrayUtils;
import com.jalvafen.android.views.LoadingView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class RecyclerOfferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        FilterAction, PagingableAdapter {
    private final ImageFetcher mImageCache;
    private final Context mContext;
    /**
     * Full unfiltered array and the only source for rebuilding mItems. mItems holds just the rows
     * currently shown.
     */
    private Offer[] mOriginalItems;
    private ArrayList<Offer> mItems;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter.
     * It defers paging and scroll-back work until the current callback has returned.
     */
    private Handler mHandler = null;
    private OnItemClickListener mOnItemClickListener;
    private FragmentReplacer mFragmentReplacer;
    private boolean mIsShowLoading = false;
    private PagingableListener mPagingableListener;
    private LoadingView mLoadingView;
    /**
     * Lets each row's anonymous page listener find its own OfferPageAdapter by looking itself up
     * with this. One entry is added per item holder created.
     */
    private Hashtable<ViewPager.OnPageChangeListener, OfferPageAdapter> mTableOfferPageAdapter = new Hashtable<>();
    private static final int RESOURCE_ID = R.layout.item_offer_container;
    private static final int LIKE_VALUE = 1;
    private static final int DISLIKE_VALUE = -1;
    /**
     * Scroll duration in milliseconds that CustomSpeedScroller forces while default speed is off.
     */
    private static final int LIKE_ANIMATION_DURATION = 3000;
    /**
     * Length in milliseconds of the collapse run by startDeleteAnimation.
     */
    private static final int DISLIKE_ANIMATION_DURATION = 400;
    /**
     * Resource ids used as keyed tags, so that the scroller and the transformer can be read back
     * from a ViewPager.
     */
    private static final int TAG_SPEED_SCROLLER = R.id.TAG_SPEED_SCROLLER;
    private static final int TAG_TRANSFORMER = R.id.TAG_TRANSFORMER;

    public static final int TYPE_ITEM = 1;
    public static final int TYPE_LOADING = 2;

    public RecyclerOfferAdapter(Context context, ImageFetcher cache, Offer[] items,
            FragmentReplacer replacer, OnItemClickListener onItemClickListener) {
        mImageCache = cache;
        mContext = context;
        // A null array leaves mItems empty until offers are set.
        mOriginalItems = items;
        mItems = new ArrayList<Offer>();
        if (mOriginalItems != null) {
            fillItems(mOriginalItems);
        }
        mOnItemClickListener = onItemClickListener;
        mHandler = new Handler();
        mFragmentReplacer = replacer;
        mLoadingView = new LoadingView(context);
    }

    /**
     * Replaces every offer and rebuilds without search text or filter, so any filter applied
     * earlier is no longer reflected.
     */
    public void setOffers(Offer[] objs) {
        mItems.clear();
        mOriginalItems = objs;
        fillItems(objs);
        notifyDataSetChanged();
    }

    public void clearOffers() {
        mItems.clear();
        mOriginalItems = null;
        notifyDataSetChanged();
    }

    /**
     * Appends to the full array and rebuilds the rows unfiltered from the whole of it. For
     * example, 20 kept plus 10 new gives 30 rows.
     */
    public void addOffers(Offer[] objs) {
        mItems.clear();
        if (mOriginalItems != null) {
            mOriginalItems = ArrayUtils.concat(mOriginalItems, objs);
        } else {
            mOriginalItems = objs;
        }
        fillItems(mOriginalItems);
        notifyDataSetChanged();
    }

    @Override
    public void applyFilter(String text, FilterData filter) {
        // Always restarts from mOriginalItems, so filters do not stack. Applying one filter and
        // then another shows only the second filter's result.
        mItems.clear();
        fillItems(mOriginalItems, text, filter);
        notifyDataSetChanged();
    }

    @Override
    public void cancelFilter() {
        mItems.clear();
        fillItems(mOriginalItems);
        notifyDataSetChanged();
    }

    public Offer[] getOffers() {
        return mOriginalItems;
    }

    /**
     * Indexes mItems only. The loading row's position equals mItems.size(), so it must not be
     * passed here.
     */
    public Offer getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than TYPE_ITEM or TYPE_LOADING yields null.
        RecyclerView.ViewHolder result = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_ITEM) {
            result = getItemView(inflater, parent);
        } else if (viewType == TYPE_LOADING) {
            result = getLoadingView(inflater, parent);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading holders are left as inflated: only offer rows are bound.
        if (holder != null && holder instanceof RecyclerOfferAdapter.ItemViewHolder) {
            final RecyclerOfferAdapter.ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final Offer offer = getItem(position);
            itemViewHolder.adapter.setOffer(offer);
            // Triggers when the bound position is one of the last two counted by getItemCount,
            // which includes the loading row. With 10 offers and no loading row, positions 8 and 9
            // trigger. The call is posted rather than made here, so the listener runs after
            // binding finishes. It can fire again each time those rows rebind.
            if ((position >= getItemCount() - 2) && (mPagingableListener != null)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPagingableListener.onLoadMoreItems();
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = mItems.size();
        if (mIsShowLoading) {
            itemCount++;
        }
        return itemCount;
    }

    /**
     * Counts only offers, excluding the loading row that getItemCount may add.
     */
    public int getOffersItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionLoading(position) ? TYPE_LOADING : TYPE_ITEM;
    }

    @Override
    public void setShowLoading(boolean value) {
        // Notifies only on a real change. With 10 offers, turning the row on inserts at index 10
        // (new count 11 minus 1). Turning it off removes at index 10, which is the new count after
        // the flag is cleared.
        if (mIsShowLoading != value) {
            mIsShowLoading = value;
            if (mIsShowLoading) {
                notifyItemInserted(getItemCount() - 1);
            } else {
                notifyItemRemoved(getItemCount());
            }
        }
    }

    @Override
    public void setPagingableListener(PagingableListener listener) {
        mPagingableListener = listener;
    }

    private void fillItems(Offer[] offer) {
        fillItems(offer, null, null);
    }

    /**
     * Appends to mItems without clearing it, so each caller clears first. An offer must pass the
     * search text when text is non-null and the filter when the filter is non-null. Sorting
     * happens only with a filter; otherwise the array order is kept.
     */
    private void fillItems(Offer[] offer, String text, FilterData filter) {
        if (offer != null) {
            for (Offer item : offer) {
                boolean needAdd = true;
                if (text != null) {
                    needAdd = isSatisfySearch(item, text);
                }
                if (needAdd && filter != null) {
                    needAdd = filter.isOfferSatisfy(item);
                }

                if (needAdd) {
                    mItems.add(item);
                }
            }

            if (filter != null) {
                Collections.sort(mItems, new OfferComparator(filter.getFilterSort()));
            }
        }
    }

    /**
     * Case-insensitive substring match on title or description. An empty string matches nothing,
     * while null text skips the search in fillItems entirely.
     */
    private boolean isSatisfySearch(Offer offer, String text) {
        boolean result = false;
        if (offer != null && text != null && !text.isEmpty()) {
            String lowerCaseText = text.toLowerCase();
            if (offer.getTitle().toLowerCase().contains(lowerCaseText)
                    || offer.getDescription().toLowerCase().contains(lowerCaseText)) {
                result = true;
            }
        }
        return result;
    }

    private boolean isPositionLoading(int position) {
        // The loading row, when shown, is always the last position.
        return mIsShowLoading && (position == getItemCount() - 1);
    }

    /**
     * Collapses the view by pulling its top margin up in proportion to time. For a 200 px view at
     * half time the margin is -100. At the end the view becomes invisible. The view's layout
     * params must be LinearLayout.LayoutParams for the cast to succeed.
     */
    private void startDeleteAnimation(final View view, Animation.AnimationListener animationListener) {
        if (view != null) {
            final int initialHeight = view.getMeasuredHeight();
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
                                .getLayoutParams();
                        params.topMargin = -(int) (initialHeight * interpolatedTime);
                        view.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return false;
                }
            };

            if (animationListener != null) {
                anim.setAnimationListener(animationListener);
            }

            anim.setDuration(DISLIKE_ANIMATION_DURATION);
            view.startAnimation(anim);
        }
    }

    /**
     * Scrolls the pager to item using the slow speed. On first use it replaces ViewPager's private
     * mScroller, through reflection, with a CustomSpeedScroller that keeps ViewPager's own
     * sInterpolator, and caches it in a tag so the swap runs once per pager. If any reflective
     * step throws, it falls back to a normal animated setCurrentItem.
     */
    private void viewPagerSetCurrentItem(ViewPager viewPager, int item) {
        if (viewPager != null) {
            try {
                CustomSpeedScroller customSpeedScroller = (CustomSpeedScroller) viewPager
                        .getTag(TAG_SPEED_SCROLLER);
                if (customSpeedScroller == null) {
                    // Swap ViewPager's private scroller for one whose speed can be slowed down
                    Field scrollerField = null;
                    Class<?> viewpager = ViewPager.class;
                    scrollerField = viewpager.getDeclaredField("mScroller");
                    scrollerField.setAccessible(true);
                    Field interpolator = viewpager.getDeclaredField("sInterpolator");
                    interpolator.setAccessible(true);
                    customSpeedScroller = new CustomSpeedScroller(viewPager.getContext(),
                            (Interpolator) interpolator.get(null));
                    viewPager.setTag(TAG_SPEED_SCROLLER, customSpeedScroller);
                    scrollerField.set(viewPager, customSpeedScroller);
                }
                customSpeedScroller.setUseDefaultSpeed(false);
                viewPager.setCurrentItem(item, true);
            } catch (Exception e1) {
                viewPager.setCurrentItem(item, true);
            }
        }
    }

    protected ItemViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
        // Inflates one offer row, gives it its own page adapter and transformer, starts it on the
        // Title page, and wires a page listener that looks up that adapter through
        // mTableOfferPageAdapter.
        View view = LayoutInflater.from(parent.getContext()).inflate(RESOURCE_ID, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(view);
        viewHolder.pager = (ViewPager) view.findViewById(R.id.offer_pager);
        OfferPageAdapter adapter = new OfferPageAdapter(mContext, viewHolder.pager, mImageCache,
                mOfferClickListener);
        viewHolder.adapter = adapter;
        viewHolder.pager.setAdapter(adapter);
        viewHolder.pager.setCurrentItem(OfferPagerEnum.Title.ordinal());
        LikePageTransformer transformer = new LikePageTransformer();
        viewHolder.pager.setTag(TAG_TRANSFORMER, transformer);
        viewHolder.pager.setPageTransformer(true, transformer);
        viewHolder.needInflate = false;
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                OfferPageAdapter adapter = mTableOfferPageAdapter.containsKey(this) ? mTableOfferPageAdapter
                        .get(this)
                        : null;
                // Turns the slow speed off on scroll frames whenever the pager's current item is
                // not the Like page.
                CustomSpeedScroller customSpeedScroller = (CustomSpeedScroller) adapter
                        .getViewPager().getTag(TAG_SPEED_SCROLLER);
                if (adapter.getViewPager().getCurrentItem() != OfferPagerEnum.Like.ordinal()
                        && customSpeedScroller != null) {
                    customSpeedScroller.setUseDefaultSpeed(true);
                }
            }

            @Override
            public void onPageSelected(int position) {
                OfferPageAdapter adapter = mTableOfferPageAdapter.containsKey(this) ? mTableOfferPageAdapter
                        .get(this)
                        : null;
                if (adapter != null) {
                    // Landing on Dislike or Like starts the matching timer in the page adapter.
                    // Landing on any other page stops it.
                    if (position == OfferPagerEnum.Dislike.ordinal()) {
                        adapter.startDislikeTimer();
                    } else if (position == OfferPagerEnum.Like.ordinal()) {
                        adapter.startLikeTimer();
                    } else {
                        adapter.stopTimer();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                OfferPageAdapter adapter = mTableOfferPageAdapter.containsKey(this) ? mTableOfferPageAdapter
                        .get(this)
                        : null;
                LikePageTransformer transformer = (LikePageTransformer) adapter.getViewPager()
                        .getTag(TAG_TRANSFORMER);
                CustomSpeedScroller customSpeedScroller = (CustomSpeedScroller) adapter
                        .getViewPager().getTag(TAG_SPEED_SCROLLER);
                // Idle and a user drag both switch the fade transformer off, and a drag also
                // restores default speed so that a swipe by hand is not slowed. Settling changes
                // nothing, so a programmatic scroll back keeps its fade.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE: {
                        if (transformer != null) {
                            transformer.setIsLikeCloseAnimation(false);
                        }
                        break;
                    }
                    case ViewPager.SCROLL_STATE_DRAGGING: {
                        if (transformer != null) {
                            transformer.setIsLikeCloseAnimation(false);
                        }
                        if (customSpeedScroller != null) {
                            customSpeedScroller.setUseDefaultSpeed(true);
                        }
                        break;
                    }
                    case ViewPager.SCROLL_STATE_SETTLING: {
                        break;
                    }
                }
            }
        };
        // Must be registered before any page event arrives, or the lookups by this inside the
        // listener find no adapter.
        mTableOfferPageAdapter.put(listener, viewHolder.adapter);
        viewHolder.pager.addOnPageChangeListener(listener);
        view.setTag(viewHolder);
        // The pager's untagged slot holds the row holder. Scroller and transformer sit under their
        // own keyed tags.
        viewHolder.pager.setTag(viewHolder);
        return viewHolder;
    }

    protected LoadingViewHolder getLoadingView(LayoutInflater inflater, ViewGroup parent) {
        return new LoadingViewHolder(inflater.inflate(R.layout.item_loading_view, parent, false));
    }

    /**
     * Routes events from every row's OfferPageAdapter: taps go to mOnItemClickListener, like or
     * dislike clicks move to the matching page, and applies record the rating and close the row.
     */
    private OfferPageAdapter.OfferPageAdapterListener mOfferClickListener = new OfferPageAdapter.OfferPageAdapterListener() {
        @Override
        public void onClick(OfferPageAdapter adapter, Offer offer) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(offer);
            }
        }

        @Override
        public void onDislikeApply(OfferPageAdapter adapter, final Offer offer) {
            // Marks the offer with DISLIKE_VALUE and asks RateOfferService to send that rating for
            // its id.
            if (offer != null) {
                offer.setRating(DISLIKE_VALUE);
                RateOfferService.startRateService(mContext, offer.getId(), DISLIKE_VALUE);
            }
            // Posted so the pager switch runs after this callback returns. It enables the fade,
            // then scrolls back to Title at the slow speed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && adapter.getViewPager() != null) {
                        LikePageTransformer transformer = (LikePageTransformer) adapter
                                .getViewPager().getTag(R.id.TAG_TRANSFORMER);
                        if (transformer != null) {
                            transformer.setIsLikeCloseAnimation(true);
                        }
                        viewPagerSetCurrentItem(adapter.getViewPager(),
                                OfferPagerEnum.Title.ordinal());
                    }
                }
            });
            if (offer != null) {
                offer.setRating(DISLIKE_VALUE);
                RateOfferService.startRateService(mContext, offer.getId(), DISLIKE_VALUE);
            }
        }

        @Override
        public void onLikeApply(OfferPageAdapter adapter, final Offer offer) {
            // Same scroll-back as on dislike. The post runs later, so the rating below is set
            // before the scroll starts.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && adapter.getViewPager() != null) {
                        LikePageTransformer transformer = (LikePageTransformer) adapter
                                .getViewPager().getTag(R.id.TAG_TRANSFORMER);
                        if (transformer != null) {
                            transformer.setIsLikeCloseAnimation(true);
                        }
                        viewPagerSetCurrentItem(adapter.getViewPager(),
                                OfferPagerEnum.Title.ordinal());
                    }
                }
            });
            if (offer != null) {
                offer.setRating(LIKE_VALUE);
                RateOfferService.startRateService(mContext, offer.getId(), LIKE_VALUE);
            }
        }

        @Override
        public void onLikeClick(OfferPageAdapter adapter, Offer offer) {
            // Jumps to the Like page at the pager's normal speed. onPageSelected then starts the
            // like timer.
            if (adapter != null && adapter.getViewPager() != null) {
                adapter.getViewPager().setCurrentItem(OfferPagerEnum.Like.ordinal(), true);
            }

        }

        @Override
        public void onDislikeClick(OfferPageAdapter adapter, Offer offer) {
            // Jumps to the Dislike page, which starts the dislike timer through onPageSelected.
            if (adapter != null && adapter.getViewPager() != null) {
                adapter.getViewPager().setCurrentItem(OfferPagerEnum.Dislike.ordinal(), true);
            }
        }
    };

    public interface OnItemClickListener {
        void onItemClick(Offer offer);
    }

    /**
     * Pairs a row's ViewPager with the OfferPageAdapter bound to it, so onBindViewHolder only has
     * to swap the offer.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        ViewPager pager;
        OfferPageAdapter adapter;
        boolean needInflate;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Scroller that ViewPager uses after the swap in viewPagerSetCurrentItem. While default speed
     * is off, whatever duration ViewPager requests is replaced by LIKE_ANIMATION_DURATION.
     */
    public class CustomSpeedScroller extends Scroller {
        private boolean mUseDefaultSpeed = true;

        public CustomSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setUseDefaultSpeed(boolean value) {
            mUseDefaultSpeed = value;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mUseDefaultSpeed ? duration
                    : LIKE_ANIMATION_DURATION);
        }
    }

    /**
     * When the close flag is set, pages fade out while being shifted back against the scroll, so
     * they fade in place instead of sliding. For a page at -0.5, alpha is 0.5 and translation is
     * half the width. When the flag is off, alpha and translation are reset, because pages keep
     * values from earlier transforms.
     */
    private class LikePageTransformer implements ViewPager.PageTransformer {
        private boolean mIsLikeCloseAnimation = false;

        @Override
        public void transformPage(View view, float position) {
            if (mIsLikeCloseAnimation) {
                int pageWidth = view.getWidth();

                if (position < -1) {
                    view.setAlpha(0f);
                }
                else if (position < 0) {
                    view.setAlpha(1 + position);
                    view.setTranslationX(pageWidth * -position);
                }
                else if (position == 0) {
                    view.setAlpha(1);
                    view.setTranslationX(0);
                }
                else if (position <= 1) {
                    view.setAlpha(1 - position);
                    view.setTranslationX(pageWidth * -position);
                }
                else {
                    view.setAlpha(0f);
                }
            }
            else {
                view.setAlpha(1);
                view.setTranslationX(0);
            }
        }

        public void setIsLikeCloseAnimation(boolean value) {
            mIsLikeCloseAnimation = value;
        }
    }
}
