/*
 * Drives a RecyclerView list that puts a carousel header at position 0, then one row per visible
 * offer, then an optional loading row at the end. Each offer row hosts a ViewPager fed by its own
 * OfferPageAdapter. Like and dislike actions record a rating on the Offer, start RateOfferService,
 * and slowly fade the row back to its Title page. Searching and filtering rebuild the visible list
 * mItems from the full array mOriginalItems. Carousel items wait in mOfferCarousel and reach the
 * header's CarouselAdapter on the next header bind, while binding near the end of the list asks
 * the paging listener for more offers.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.jalvafen.android.R;
import com.jalvafen.android.cache.ImageFetcher;
import com.jalvafen.android.communication.services.RateOfferService;
import com.jalvafen.android.comparators.OfferComparator;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.enums.OfferPagerEnum;
import com.jalvafen.android.interfaces.CarouselItem;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.PagingableAdapter;
import com.jalvafen.android.listeners.PagingableListener;
import com.jalvafen.android.utility.ArrayUtils;
import com.jalvafen.android.views.LoadingSwitcher;
import com.jalvafen.android.views.LoadingView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class OfferRetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FilterAction, PagingableAdapter {
    /**
     * View types from getItemViewType. Position 0 is always TYPE_HEADER, the last position is
     * TYPE_LOADING while the loading row is shown, and every other position is TYPE_ITEM.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_LOADING = 2;
    /**
     * Rating stored on the Offer and passed to RateOfferService on like or dislike.
     */
    private static final int LIKE_VALUE = 1;
    private static final int DISLIKE_VALUE = -1;
    /**
     * Layout inflated for each offer row. It must contain the offer_pager ViewPager.
     */
    private static final int RESOURCE_ID = R.layout.item_offer_container;
    /**
     * Tag keys on a row's ViewPager. One holds its LikePageTransformer, the other its
     * CustomSpeedScroller, which is only set once a slow move has been made.
     */
    private static final int TAG_TRANSFORMER = R.id.TAG_TRANSFORMER;
    private static final int TAG_SPEED_SCROLLER = R.id.TAG_SPEED_SCROLLER;
    /**
     * Scroll duration in milliseconds that CustomSpeedScroller uses when default speed is off.
     */
    private static final int LIKE_ANIMATION_DURATION = 3000; //3s
    private final Context mContext;
    private final ImageFetcher mImageFetcher;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Full, unfiltered offer array; mItems is the visible subset rebuilt from it by fillItems.
     */
    private Offer[] mOriginalItems;
    private ArrayList<Offer> mItems;
    /**
     * Stays null until setOfferCarousel or addOfferCarousel is first called; the header bind skips
     * its update while it is null.
     */
    private ArrayList<CarouselItem> mOfferCarousel = null;

    /**
     * Set when the header's carousel adapter must be refreshed. It is cleared only by a header
     * bind that finds mOfferCarousel non-null, so each set pushes the items at most once.
     */
    private boolean mNeedUpdateCarousel = false;

    /**
     * Maps each row's page-change listener to that row's OfferPageAdapter, so the shared listener
     * code can find its row's pager from "this".
     */
    private Hashtable<ViewPager.OnPageChangeListener, OfferPageAdapter> mTableOfferPageAdapter = new Hashtable<>();
    /**
     * Created in the constructor, so it posts to that thread's looper; it defers list
     * notifications, pager moves and load-more calls.
     */
    private Handler mHandler = null;
    private FragmentReplacer mFragmentReplacer;
    /**
     * Most recently created header holder; the carousel start, stop and position methods act on
     * it.
     */
    private HeaderViewHolder mHeaderViewHolder = null;

    private boolean mIsShowLoading = false;
    private LoadingView mLoadingView;
    private PagingableListener mPagingableListener;

    /**
     * One listener shared by every row's OfferPageAdapter; the adapter argument tells which row
     * the event came from.
     */
    private OfferPageAdapter.OfferPageAdapterListener mOfferClickListener = new OfferPageAdapter.OfferPageAdapterListener() {
        @Override
        public void onClick(OfferPageAdapter adapter, Offer offer) {
            if(mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(offer);
            }
        }

        @Override
        public void onDislikeApply(final OfferPageAdapter adapter, Offer offer) {
            // Posted, so the pager move runs after this callback returns, while the rating and
            // service call below happen at once. The close animation is switched on before the
            // slow move back to Title, so that move fades instead of sliding.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(adapter != null && adapter.getViewPager() != null){
                        //Close dislike image and show something else
                        LikePageTransformer transformer = (LikePageTransformer) adapter.getViewPager().getTag(TAG_TRANSFORMER);
                        if(transformer != null){
                            transformer.setIsLikeCloseAnimation(true);
                        }
                        viewPagerSetCurrentItem(adapter.getViewPager(), OfferPagerEnum.Title.ordinal());
                    }
                }
            });
            // The rating is set on the Offer object itself, so it also holds in mOriginalItems and
            // survives a later filter rebuild.
            if(offer != null){
                offer.setRating(DISLIKE_VALUE);
                RateOfferService.startRateService(mContext, offer.getId(), DISLIKE_VALUE);
            }
        }

        @Override
        public void onLikeApply(final OfferPageAdapter adapter, final Offer offer) {
            // Same sequence as onDislikeApply, with LIKE_VALUE.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(adapter != null && adapter.getViewPager() != null) {
                        //Close like image and show something else
                        LikePageTransformer transformer = (LikePageTransformer) adapter.getViewPager().getTag(TAG_TRANSFORMER);
                        if(transformer != null){
                            transformer.setIsLikeCloseAnimation(true);
                        }
                        viewPagerSetCurrentItem(adapter.getViewPager(), OfferPagerEnum.Title.ordinal());
                    }
                }
            });
            if(offer != null){
                offer.setRating(LIKE_VALUE);
                RateOfferService.startRateService(mContext, offer.getId(), LIKE_VALUE);
            }
        }

        @Override
        public void onLikeClick(OfferPageAdapter adapter, Offer offer) {
            // Pages to Like at normal speed; onPageSelected then starts the like timer.
            if(adapter != null && adapter.getViewPager() != null){
                adapter.getViewPager().setCurrentItem(OfferPagerEnum.Like.ordinal(), true);
            }
        }

        @Override
        public void onDislikeClick(OfferPageAdapter adapter, Offer offer) {
            if(adapter != null && adapter.getViewPager() != null){
                adapter.getViewPager().setCurrentItem(OfferPagerEnum.Dislike.ordinal(), true);
            }
        }
    };

    /**
     * Replaces all offers and rebuilds mItems without search or filter, so any active filter is
     * dropped until applyFilter is called again.
     */
    public void setOffers(Offer[] offers) {
        mItems.clear();
        mOriginalItems = offers;
        fillItems(mOriginalItems);
        notifyDataSetChanged();
    }

    /**
     * Appends offers and rebuilds mItems from the combined array with no search or filter. For
     * example, 20 existing offers plus 10 new ones give 30 rows, 31 items counting the header.
     */
    public void addOffers(Offer[] offers) {
        mItems.clear();
        if(mOriginalItems != null) {
            mOriginalItems = ArrayUtils.concat(mOriginalItems, offers);
        } else {
            mOriginalItems = offers;
        }
        fillItems(mOriginalItems);
        notifyDataSetChanged();
    }

    /**
     * Leaves the list with only the header, plus the loading row if it is shown.
     */
    public void clearOffers() {
        mItems.clear();
        mOriginalItems = null;
        notifyDataSetChanged();
    }

    @Override
    public void applyFilter(String searchText, FilterData filter) {
        mItems.clear();
        fillItems(mOriginalItems, searchText, filter);
        notifyDataSetChanged();
    }

    @Override
    public void cancelFilter() {
        // Restores every original offer in array order, since no filter means no sort.
        mItems.clear();
        fillItems(mOriginalItems);
        notifyDataSetChanged();
    }

    public Offer[] getOffers() {
        return mOriginalItems;
    }

    /**
     * Adapter positions are one ahead of mItems because of the header: position 3 reads mItems
     * index 2. Position 0 or the loading position would be out of range.
     */
    public Offer getItem(int position) {
        return mItems.get(position-1); //1 - there is a carousel header
    }

    /**
     * Returns 0 when no header holder has been created yet.
     */
    public int getCurrentCarouselPosition(){
        int result = 0;
        if(mHeaderViewHolder != null && mHeaderViewHolder.header != null){
            result = mHeaderViewHolder.header.getCurrentItem();
        }
        return result;
    }

    public void setCurrentCarouselPosition(int value){
        if(mHeaderViewHolder != null && mHeaderViewHolder.header != null){
            mHeaderViewHolder.header.setCurrentItem(value, false);
        }
    }

    /**
     * Scroller swapped into a ViewPager by viewPagerSetCurrentItem. While default speed is off,
     * every startScroll runs for LIKE_ANIMATION_DURATION whatever duration the pager asked for.
     * The duration is fixed when startScroll is called, so switching back to default only affects
     * later scrolls.
     */
    public class CustomSpeedScroller extends Scroller {

        private boolean mUseDefaultSpeed = true;

        public CustomSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setUseDefaultSpeed(boolean useDefaultSpeed) {
            mUseDefaultSpeed = useDefaultSpeed;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mUseDefaultSpeed ? duration : LIKE_ANIMATION_DURATION);
        }
    }

    /**
     * While the close flag is on, pages fade and are shifted against the pager's scroll, so they
     * cross-fade in place instead of sliding. While it is off, every page is reset to full opacity
     * and no shift.
     */
    private class LikePageTransformer implements ViewPager.PageTransformer {

        private boolean mIsLikeCloseAnimation = false;

        @Override
        public void transformPage(View view, float position) {
            if(mIsLikeCloseAnimation) {
                int pageWidth = view.getWidth();

                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);

                } else if (position < 0) { // [-1,0)
                    // Example: at position -0.25, alpha is 0.75 and translationX is 0.25 times the
                    // width, cancelling the quarter-page slide to the left.
                    view.setAlpha(1 + position);
                    view.setTranslationX(pageWidth * -position);

                } else if (position == 0) { // [0]
                    view.setAlpha(1);
                    view.setTranslationX(0);

                } else if (position <= 1) { // (0,1]
                    view.setAlpha(1 - position);
                    // Example: at position 0.5, alpha is 0.5 and translationX is minus half the
                    // width, holding the page in place as it fades.
                    view.setTranslationX(pageWidth * -position);

                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);

                }
            } else {
                // The reset is needed because views keep the alpha and translation left by an
                // earlier close animation.
                view.setAlpha(1);
                view.setTranslationX(0);
            }
        }

        public void setIsLikeCloseAnimation(boolean value){
            mIsLikeCloseAnimation = value;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Offer offer);
    }

    /**
     * Must be constructed on a thread with a Looper, because the no-argument Handler binds to the
     * current thread's looper. mItems is created before fillItems appends to it.
     */
    public OfferRetailAdapter(Context context,
                              ImageFetcher imageFetcher,
                              Offer[] offers,
                              FragmentReplacer fragmentReplacer,
                              OnItemClickListener onItemClickListener) {
        mImageFetcher = imageFetcher;
        mContext = context;
        mOriginalItems = offers;
        mItems = new ArrayList<>();
        if(mOriginalItems != null){
            fillItems(mOriginalItems);
        }
        mOnItemClickListener = onItemClickListener;
        mHandler = new Handler();
        mFragmentReplacer = fragmentReplacer;
        mLoadingView = new LoadingView(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type returns null.
        RecyclerView.ViewHolder result = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if(viewType == TYPE_ITEM) {
            result = getItemView(inflater, parent);
        } else if(viewType == TYPE_LOADING){
            result = getLoadingView(inflater, parent);
        }
        else if(viewType == TYPE_HEADER) {
            // The header gets a new CarouselAdapter and starts auto-scrolling. It is saved for the
            // carousel methods, and the update flag is set so its first bind pushes any buffered
            // carousel items.
            HeaderViewHolder headerHolder = getHeaderView(inflater, parent);
            result = headerHolder;
            headerHolder.header = (AutoScrollViewPager) headerHolder.itemView.findViewById(R.id.VP_carousel);
            headerHolder.header.setInterval(mContext.getResources().getInteger(R.integer.home_scroll_interval));
            headerHolder.carouselAdapter = new CarouselAdapter(mContext, mImageFetcher, mFragmentReplacer);
            headerHolder.header.setAdapter(headerHolder.carouselAdapter);
            headerHolder.header.setInterval(mContext.getResources().getInteger(R.integer.home_scroll_interval));
            headerHolder.header.startAutoScroll();
            mHeaderViewHolder = headerHolder;
            mNeedUpdateCarousel = true;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // The loading holder matches neither branch, so it is not bound.
                Offer offer = getItem(position);
                itemViewHolder.adapter.setOffer(offer);
                // Fires when one of the last two positions is bound. For example, 10 offers and no
                // loading row give a count of 11, so positions 9 and 10 trigger it. It is posted
                // so the listener runs after the current layout pass. It can fire on every such
                // bind, so the listener must tolerate repeated calls.
                if(position >= (getItemCount()-2) && mPagingableListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPagingableListener.onLoadMoreItems();
                        }
                    });
                }
            } else if(holder instanceof HeaderViewHolder){
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                if(mOfferCarousel != null && mNeedUpdateCarousel) {
                    mNeedUpdateCarousel = false;
                    headerHolder.carouselAdapter.setOffers(mOfferCarousel);
                }
            }
        }
    }

    /**
     * Replaces the carousel items. Null or empty input leaves an empty but non-null list. A full
     * refresh is posted so the header rebinds and pushes the new items.
     */
    public void setOfferCarousel(CarouselItem[] offers){
        if(mOfferCarousel == null){
            mOfferCarousel = new ArrayList<>();
        }
        mOfferCarousel.clear();
        if(offers != null && offers.length > 0){
            Collections.addAll(mOfferCarousel, offers);
        }
        mNeedUpdateCarousel = true;
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } catch (IllegalStateException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Adds only items not already present, as judged by CarouselItem equality. Only position 0 is
     * notified, so only the header rebinds.
     */
    public void addOfferCarousel(CarouselItem[] offers){
        if(mOfferCarousel == null){
            mOfferCarousel = new ArrayList<>();
        }
        if(offers != null && offers.length > 0){
            for(CarouselItem item : offers){
                if(!mOfferCarousel.contains(item)){
                    mOfferCarousel.add(item);
                }
            }
        }
        mNeedUpdateCarousel = true;
        try{
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(0);
                }
            });
        } catch (IllegalStateException ex){
            ex.printStackTrace();
        }
    }

    public int getOriginalOfferCount(){
        return mOriginalItems != null ? mOriginalItems.length : 0;
    }

    /**
     * Count after search and filter, without the header or loading row; getOriginalOfferCount
     * counts the full array.
     */
    public int getOfferCount(){
        return mItems.size();
    }

    @Override
    public int getItemCount() {
        // Example: 5 visible offers with loading shown give 5 + 1 header + 1 loading = 7.
        int itemCount = mItems.size()+1;
        if(mIsShowLoading){
            itemCount++;
        }
        return itemCount; //1 - there is a carousel header
    }

    @Override
    public void setShowLoading(boolean value) {
        // Acts only when the value changes. The posted runnable reads mIsShowLoading when it runs,
        // not the value set here.
        if(mIsShowLoading != value) {
            mIsShowLoading = value;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsShowLoading) {
                        // The flag is already true, so the count includes the loading row and its
                        // index is count minus one.
                        notifyItemInserted(getItemCount() - 1);
                    } else {
                        // The flag is already false, so the count excludes the row and the removed
                        // index equals the new count. For example, with 5 offers the new count is
                        // 6, so index 6 is removed.
                        notifyItemRemoved(getItemCount());
                    }
                }
            });
        }
    }

    @Override
    public void setPagingableListener(PagingableListener listener) {
        mPagingableListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The header check comes first, so position 0 is never reported as loading.
        return isPositionHeader(position)
                ? TYPE_HEADER
                : isPositionLoading(position) ? TYPE_LOADING : TYPE_ITEM;
    }

    private void fillItems(Offer[] offer){
        fillItems(offer, null, null);
    }

    /**
     * Appends to mItems, so callers clear it first. The search runs before the filter, and sorting
     * happens only when a filter is given. A non-null empty searchText matches nothing, because
     * isSatisfySearch returns false for an empty value.
     */
    private void fillItems(Offer[] offer, String searchText, FilterData filter){
        if(offer != null) {
            for (Offer item : offer) {
                boolean needAdd = true;
                if(searchText != null) {
                    needAdd = isSatisfySearch(item, searchText);
                }
                if(needAdd && filter != null) {
                    needAdd = filter.isOfferSatisfy(item);
                }
                if (needAdd) {
                    mItems.add(item);
                }
            }
            if (filter != null){
                Collections.sort(mItems, new OfferComparator(filter.getFilterSort()));
            }
        }
    }

    /**
     * Lower-cases both sides and checks whether the title or description contains the value. Null
     * or empty input returns false.
     */
    private boolean isSatisfySearch(Offer offer, String value){
        boolean result = false;
        if(offer != null && value != null && !value.isEmpty()){
            value = value.toLowerCase();
            if( offer.getTitle().toLowerCase().contains(value) ||
                offer.getDescription().toLowerCase().contains(value)){
                result = true;
            }
        }
        return result;
    }

    /**
     * Replaces ViewPager's private mScroller through reflection, once per pager, and caches the
     * scroller in the pager's tag. It reuses ViewPager's static sInterpolator to keep the same
     * easing. Slow speed is set just before the move; dragging, or scrolling while not on the Like
     * page, sets default speed back. On any reflection failure the pager moves at its normal
     * speed.
     */
    private void viewPagerSetCurrentItem(ViewPager viewPager, int position){
        if (viewPager != null) {
            try {
                CustomSpeedScroller customSpeedScroller =
                        (CustomSpeedScroller) viewPager.getTag(TAG_SPEED_SCROLLER);
                if (customSpeedScroller == null) {
                    Class<?> viewpager = ViewPager.class;
                    Field scrollerField = viewpager.getDeclaredField("mScroller");
                    scrollerField.setAccessible(true);
                    Field interpolator = viewpager.getDeclaredField("sInterpolator");
                    interpolator.setAccessible(true);

                    customSpeedScroller = new CustomSpeedScroller(viewPager.getContext(),
                            (Interpolator) interpolator.get(null));
                    viewPager.setTag(TAG_SPEED_SCROLLER, customSpeedScroller);
                    scrollerField.set(viewPager, customSpeedScroller);
                }
                customSpeedScroller.setUseDefaultSpeed(false);
                viewPager.setCurrentItem(position, true);
            } catch (Exception ex) {
                viewPager.setCurrentItem(position, true);
            }
        }
    }

    private boolean isPositionHeader(int position){
        return position == 0;
    }

    /**
     * True only while the loading row is shown and the position is the last index.
     */
    private boolean isPositionLoading(int position){
        return mIsShowLoading && position == (getItemCount() -1);
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder{
        OfferPageAdapter adapter;
        ViewPager pager;
        boolean needInflate;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder{

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        AutoScrollViewPager header;
        CarouselAdapter carouselAdapter;
        HorizontalScrollView scrollView;
        LoadingSwitcher loadingPager;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // The header holder is left recyclable.
            setIsRecyclable(true);
        }
    }

    protected ItemViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
        // Each row gets its own OfferPageAdapter, LikePageTransformer and page-change listener,
        // and all three are tied to this pager.
        View view = LayoutInflater.from(parent.getContext()).inflate(RESOURCE_ID, parent, false);

        ItemViewHolder viewHolder = new ItemViewHolder(view);
        viewHolder.pager = (ViewPager) view.findViewById(R.id.offer_pager);
        OfferPageAdapter adapter = new OfferPageAdapter(mContext, viewHolder.pager, mImageFetcher, mOfferClickListener);
        viewHolder.adapter = adapter;
        viewHolder.pager.setAdapter(adapter);
        // Rows start on the Title page.
        viewHolder.pager.setCurrentItem(OfferPagerEnum.Title.ordinal());
        LikePageTransformer likeTransformer = new LikePageTransformer();
        viewHolder.pager.setTag(TAG_TRANSFORMER, likeTransformer);
        viewHolder.pager.setPageTransformer(true, likeTransformer);

        viewHolder.needInflate = false;

        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                OfferPageAdapter adapter = null;
                if(mTableOfferPageAdapter.containsKey(this)){
                    adapter = mTableOfferPageAdapter.get(this);
                }
                CustomSpeedScroller customSpeedScroller = (CustomSpeedScroller)
                        adapter.getViewPager().getTag(TAG_SPEED_SCROLLER);
                if(adapter.getViewPager().getCurrentItem() != OfferPagerEnum.Like.ordinal()
                        && customSpeedScroller != null) {
                    customSpeedScroller.setUseDefaultSpeed(true);
                }
            }

            @Override
            public void onPageSelected(int position) {
                OfferPageAdapter adapter = null;
                if(mTableOfferPageAdapter.containsKey(this)){
                    adapter = mTableOfferPageAdapter.get(this);
                }
                if(adapter != null) {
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
                OfferPageAdapter adapter = null;
                if(mTableOfferPageAdapter.containsKey(this)){
                    adapter = mTableOfferPageAdapter.get(this);
                }
                LikePageTransformer transformer = (LikePageTransformer) adapter.getViewPager().getTag(TAG_TRANSFORMER);
                CustomSpeedScroller customSpeedScroller = (CustomSpeedScroller)
                        adapter.getViewPager().getTag(TAG_SPEED_SCROLLER);

                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (transformer != null) {
                            transformer.setIsLikeCloseAnimation(false);
                        }
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        if(transformer != null){
                            transformer.setIsLikeCloseAnimation(false);
                        }
                        if(customSpeedScroller != null){
                            customSpeedScroller.setUseDefaultSpeed(true);
                        }
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        };

        // The entry is put before the listener is registered, so every callback finds its adapter.
        mTableOfferPageAdapter.put(listener, viewHolder.adapter);
        viewHolder.pager.addOnPageChangeListener(listener);

        // The holder is also the tag on both the row view and its pager.
        view.setTag(viewHolder);
        viewHolder.pager.setTag(viewHolder);

        return viewHolder;
    }

    protected HeaderViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) {
        // Inflates the carousel layout; onCreateViewHolder then wires up its VP_carousel pager.
        return new HeaderViewHolder(inflater.inflate(R.layout.carousel, parent, false));
    }

    protected LoadingViewHolder getLoadingView(LayoutInflater inflater, ViewGroup parent) {
        return new LoadingViewHolder(inflater.inflate(R.layout.item_loading_view, parent, false));
    }

    /**
     * Does nothing until a header holder exists.
     */
    public void stopCarousel(){
        if(mHeaderViewHolder != null && mHeaderViewHolder.header != null) {
            mHeaderViewHolder.header.stopAutoScroll();
        }
    }

    public void startCarousel(){
        // Sets the flag and notifies the whole list so the header rebind pushes mOfferCarousel
        // again. It also refreshes the carousel pager's adapter before restarting auto-scroll.
        if(mHeaderViewHolder != null && mHeaderViewHolder.header != null){
            //Recreate carousel
            mNeedUpdateCarousel = true;
            notifyDataSetChanged();
            mHeaderViewHolder.header.getAdapter().notifyDataSetChanged();
            mHeaderViewHolder.header.startAutoScroll();
        }
    }

}
