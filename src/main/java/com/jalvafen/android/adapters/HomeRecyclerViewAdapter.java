/*
 * Feeds a RecyclerView whose position 0 is a header (an auto-scrolling carousel and a horizontal
 * strip of cards), followed by one row per shown offer and, while paging, a trailing loading row.
 * The full offer array is kept in mOriginalItems, and the shown list mItems is rebuilt from it by
 * fillItems on every set, add, filter or cancel, so adapter position p maps to mItems index p - 1.
 * Each offer row is a ViewPager with Title, Like and Dislike pages. A per-row page listener finds
 * its row's OfferPageAdapter through mTableOfferPageAdapter and starts that adapter's timers. The
 * adapter's callbacks, in mOfferClickListener, store and send the rating, then either scroll the
 * pager back slowly or collapse and remove the row. Carousel and card data are stored first and
 * applied to the header at bind time, guarded by the mNeedUpdateCarousel and mNeedUpdateCard
 * flags, with notifyItemChanged(0) posted through mHandler.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.jalvafen.android.R;
import com.jalvafen.android.cache.ImageFetcher;
import com.jalvafen.android.communication.services.RateOfferService;
import com.jalvafen.android.comparators.OfferComparator;
import com.jalvafen.android.data.Card;
import com.jalvafen.android.data.CardSuper;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.enums.OfferPagerEnum;
import com.jalvafen.android.fragments.CardDetailFragment;
import com.jalvafen.android.fragments.CardNQDetailFragment;
import com.jalvafen.android.interfaces.CarouselItem;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.PagingableAdapter;
import com.jalvafen.android.listeners.PagingableListener;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.utility.ArrayUtils;
import com.jalvafen.android.views.LoadingImageSwitcher;
import com.jalvafen.android.views.LoadingSwitcher;
import com.jalvafen.android.views.RecyclingImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * As a PagingableAdapter it exposes setShowLoading and setPagingableListener, which together drive
 * the loading row and the load-more request made near the end of the list in onBindViewHolder.
 */
public class HomeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FilterAction, PagingableAdapter {
    private static final int RESOURCE_ID = R.layout.item_offer_container;
    /**
     * Duration in milliseconds that CustomSpeedScroller uses in place of the pager's own duration
     * while default speed is off, so the return to Title after a like lasts 3000 ms whatever the
     * distance.
     */
    private static final int LIKE_ANIMATION_DURATION = 3000;
    /**
     * Length in milliseconds of the collapse animation in startDeleteAnimation that runs before a
     * disliked row is removed.
     */
    private static final int DISLIKE_ANIMATION_DURATION = 400;
    /**
     * View tag keys on each row pager: the speed scroller is stored lazily by
     * viewPagerSetCurrentItem, and the transformer is stored when the row is created in
     * getItemView.
     */
    private static final int TAG_SPEED_SCROLLER = R.id.TAG_SPEED_SCROLLER;
    private static final int TAG_TRANSFORMER = R.id.TAG_TRANSFORMER;
    /**
     * Rating values passed both to Offer.setRating and to RateOfferService together with the offer
     * id.
     */
    private static final int LIKE_VALUE = 1;
    private static final int DISLIKE_VALUE = -1;
    /**
     * View types returned by getItemViewType: the header is only position 0, and the loading row
     * is only the last position while mIsShowLoading is set.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_LOADING = 2;
    private final Context mContext;
    private final ImageFetcher mImageCache;
    private OnItemClickListener mOnItemClickListener;
    private FragmentReplacer mFragmentReplacer;
    /**
     * Offers currently shown, possibly filtered and sorted; index i is adapter position i + 1
     * because of the header.
     */
    private ArrayList<Offer> mItems;
    /**
     * Complete offer set from which mItems is rebuilt; a dislike removes the offer here too, so it
     * does not come back when a filter is applied or cancelled.
     */
    private Offer[] mOriginalItems;
    /**
     * Stays null until the first setOfferCarousel or addOfferCarousel call; onBindViewHolder
     * treats null and empty alike and shows the loading view.
     */
    private ArrayList<CarouselItem> mOfferCarousel = null;
    private Card[] mCards = null;
    /**
     * Raised when new data arrives or a header is created, and cleared by the header bind that
     * applies the data, so data set before any header exists still reaches the first bound header.
     */
    private boolean mNeedUpdateCard = false;
    private boolean mNeedUpdateCarousel = false;
    /**
     * Lets each row's page change listener find its own OfferPageAdapter, using the listener
     * itself as the key.
     */
    private Hashtable<ViewPager.OnPageChangeListener, OfferPageAdapter> mTableOfferPageAdapter = new Hashtable<>();
    /**
     * Created in the constructor on the constructing thread's Looper; used to defer notifications,
     * animations and load-more calls until after the current callback or bind pass.
     */
    private Handler mHandler = null;
    /**
     * Most recently created header holder; the position getters, setters and carousel start and
     * stop act on it and do nothing while it is null.
     */
    private HeaderViewHolder mHeaderViewHolder = null;
    private boolean mIsShowLoading = false;
    private PagingableListener mPagingableListener;
    /**
     * Receives the row pager events; both apply callbacks store the rating on the offer and start
     * the rating service with the offer id.
     */
    private OfferPageAdapter.OfferPageAdapterListener mOfferClickListener = new OfferPageAdapter.OfferPageAdapterListener() {
        @Override
        public void onClick(OfferPageAdapter adapter, Offer offer) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(offer);
            }
        }

        @Override
        public void onDislikeApply(final OfferPageAdapter adapter, final Offer offer) {
            if (offer != null) {
                offer.setRating(DISLIKE_VALUE);
                RateOfferService.startRateService(mContext, offer.getId(), DISLIKE_VALUE);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && adapter.getViewPager() != null) {
                        startDeleteAnimation(adapter.getViewPager(), new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Builds a copy one shorter that skips the disliked offer by
                                // reference, and commits it only if the offer is still in mItems.
                                // For example, 5 originals with the offer at index 2 give a new
                                // array of 4 holding old indexes 0, 1, 3 and 4.
                                Offer[] originalItems = new Offer[mOriginalItems.length - 1];
                                int index = 0;
                                if (mItems.contains(offer)) {
                                    for (Offer item : mOriginalItems) {
                                        if (offer != item) {
                                            originalItems[index] = item;
                                            index++;
                                        }
                                    }
                                    ((ItemViewHolder) adapter.getViewPager().getTag()).needInflate = true;
                                    mOriginalItems = originalItems;
                                    // The adapter position is read before removal; the +1 skips
                                    // the header at position 0.
                                    int position = mItems.indexOf(offer) + 1;
                                    mItems.remove(offer);
                                    notifyItemRemoved(position);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onLikeApply(final OfferPageAdapter adapter, Offer offer) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && adapter.getViewPager() != null) {
                        LikePageTransformer transformer = (LikePageTransformer) adapter.getViewPager().getTag(TAG_TRANSFORMER);
                        if (transformer != null) {
                            transformer.setIsLikeCloseAnimation(true);
                        }
                        viewPagerSetCurrentItem(adapter.getViewPager(), OfferPagerEnum.Title.ordinal());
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
            if (adapter != null && adapter.getViewPager() != null) {
                adapter.getViewPager().setCurrentItem(OfferPagerEnum.Like.ordinal(), true);
            }
        }

        @Override
        public void onDislikeClick(OfferPageAdapter adapter, Offer offer) {
            if (adapter != null && adapter.getViewPager() != null) {
                adapter.getViewPager().setCurrentItem(OfferPagerEnum.Dislike.ordinal(), true);
            }
        }
    };

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one, normally the main thread. Null offers leave only the header row.
     */
    public HomeRecyclerViewAdapter(Context context, ImageFetcher cache, Offer[] offers, FragmentReplacer fragmentReplacer, OnItemClickListener onItemClickListener) {
        this.mImageCache = cache;
        this.mContext = context;
        this.mOriginalItems = offers;
        this.mItems = new ArrayList<>();
        if (mOriginalItems != null) {
            fillItems(mOriginalItems);
        }
        this.mOnItemClickListener = onItemClickListener;
        this.mHandler = new Handler();
        this.mFragmentReplacer = fragmentReplacer;
    }

    /**
     * Replaces the full set and drops any filter result; null offers leave only the header.
     */
    public void setOffers(Offer[] offers) {
        mItems.clear();
        mOriginalItems = offers;
        fillItems(mOriginalItems);
        notifyDataSetChanged();
    }

    /**
     * Appends the new offers to the full set and rebuilds mItems unfiltered, so an active search
     * or filter is not applied to the result.
     */
    public void addOffers(Offer[] offers) {
        mItems.clear();
        if (mOriginalItems != null) {
            mOriginalItems = ArrayUtils.concat(mOriginalItems, offers);
        } else {
            mOriginalItems = offers;
        }
        fillItems(mOriginalItems);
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
        mItems.clear();
        fillItems(mOriginalItems);
        notifyDataSetChanged();
    }

    public Offer[] getOffers() {
        return mOriginalItems;
    }

    /**
     * Converts an adapter position to an offer; position 0, the header, would give index -1 and
     * throw.
     */
    public Offer getItem(int position) {
        return mItems.get(position - 1);
    }

    /**
     * Returns 0 when no header has been created yet.
     */
    public int getCurrentCarouselPosition() {
        int result = 0;
        if (mHeaderViewHolder != null && mHeaderViewHolder.header != null) {
            result = mHeaderViewHolder.header.getCurrentItem();
        }
        return result;
    }

    /**
     * Returns the card strip's horizontal scroll offset in pixels, not a card index;
     * setCurrentCardPosition takes the same unit.
     */
    public int getCurrentCardPosition() {
        int result = 0;
        if (mHeaderViewHolder != null && mHeaderViewHolder.scrollView != null) {
            result = mHeaderViewHolder.scrollView.getScrollX();
        }
        return result;
    }

    public void setCurrentCarouselPosition(int value) {
        if (mHeaderViewHolder != null && mHeaderViewHolder.scrollView != null) {
            mHeaderViewHolder.header.setCurrentItem(value, false);
        }
    }

    public void setCurrentCardPosition(final int value) {
        if (mHeaderViewHolder != null && mHeaderViewHolder.scrollView != null) {

            // Deferred through the view's message queue, so the scroll is applied after pending
            // layout of the card strip.
            mHeaderViewHolder.scrollView.post(new Runnable() {
                @Override
                public void run() {
                    mHeaderViewHolder.scrollView.scrollTo(value, 0);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_ITEM) {
            result = getItemView(inflater, parent);
        } else if (viewType == TYPE_LOADING) {
            result = getLoadingView(inflater, parent);
        } else if (viewType == TYPE_HEADER) {
            HeaderViewHolder headerHolder = getHeaderView(inflater, parent);
            result = headerHolder;
            // The header's child views are looked up here because getHeaderView only inflates the
            // layout.
            headerHolder.header = (AutoScrollViewPager) headerHolder.itemView.findViewById(R.id.VP_carousel);
            headerHolder.scrollView = (HorizontalScrollView) headerHolder.itemView.findViewById(R.id.SV_card_list_container);
            headerHolder.cardList = (LinearLayout) headerHolder.itemView.findViewById(R.id.LL_card_list);
            headerHolder.loadingPager = new LoadingSwitcher(mContext, headerHolder.itemView.findViewById(R.id.loading_layout_viewpager), headerHolder.header);
            headerHolder.loadingCards = new LoadingSwitcher(mContext, headerHolder.itemView.findViewById(R.id.loading_layout_cards), headerHolder.scrollView);

            // The navigation tiles cast mContext to MainActivity, so the adapter must be built
            // with that activity as its context.
            headerHolder.itemView.findViewById(R.id.RL_retailers).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).onNavigationDrawerItemSelected(NavigationItems.RETAILERS, false);
                }
            });
            headerHolder.itemView.findViewById(R.id.RL_cards).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).onNavigationDrawerItemSelected(NavigationItems.MY_CARDS, false);
                }
            });
            headerHolder.itemView.findViewById(R.id.RL_category).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).onNavigationDrawerItemSelected(NavigationItems.CATEGORIES, false);
                }
            });
            headerHolder.carouselAdapter = new CarouselAdapter(mContext, mImageCache, mFragmentReplacer);
            // Both switchers start on their loading view without animation until data is bound.
            headerHolder.loadingPager.setOtherShownNoAnimation(false);
            headerHolder.loadingCards.setOtherShownNoAnimation(false);
            headerHolder.header.setAdapter(headerHolder.carouselAdapter);
            // The auto-scroll interval comes from the home_scroll_interval integer resource.
            headerHolder.header.setInterval(mContext.getResources().getInteger(R.integer.home_scroll_interval));
            headerHolder.header.startAutoScroll();

            mHeaderViewHolder = headerHolder;
            mNeedUpdateCarousel = true;
            mNeedUpdateCard = true;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                Offer offer = getItem(position);
                // The layout margin and visibility reset below undo what startDeleteAnimation left
                // on the pager.
                if (itemViewHolder.needInflate) {
                    // A row collapsed by a dislike is opened again, on its Title page.
                    itemViewHolder.needInflate = false;
                    ((LinearLayout.LayoutParams) itemViewHolder.pager.getLayoutParams()).topMargin = 0;
                    itemViewHolder.pager.setVisibility(View.VISIBLE);
                    itemViewHolder.pager.setCurrentItem(OfferPagerEnum.Title.ordinal(), false);
                }
                itemViewHolder.adapter.setOffer(offer);
                // Load-more fires when binding either of the last two positions. For example, with
                // 10 offers and no loading row the count is 11, so binding position 9 or 10
                // triggers it. The call is posted so the listener can change the adapter outside
                // the bind pass.
                if (position >= getItemCount() - 2 && mPagingableListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mPagingableListener.onLoadMoreItems();
                        }
                    });
                }
            } else if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                if (mOfferCarousel != null && mOfferCarousel.size() > 0) {
                    // The carousel adapter is given data only when the flag is set or this holder
                    // (a change animation may bring back an older header) shows other items, so
                    // rebinding a current header does not reset the carousel.
                    if (mNeedUpdateCarousel || !mOfferCarousel.equals(headerHolder.carouselAdapter.getOffers())) {
                        mNeedUpdateCarousel = false;
                        headerHolder.carouselAdapter.setOffers(mOfferCarousel);
                        headerHolder.loadingPager.setOtherShown(mOfferCarousel.size() > 0);
                    }
                } else {
                    // Without carousel data the carousel stays hidden behind its loading view.
                    headerHolder.loadingPager.setOtherShownNoAnimation(false);
                }
                // Cards are rebuilt only once for each raise of the flag, not on every header
                // rebind.
                if (mNeedUpdateCard) {
                    mNeedUpdateCard = false;
                    updateCards(headerHolder);
                }
            }
        }
    }

    /**
     * Replaces the carousel content; null or empty input leaves an empty list, which the header
     * shows as loading.
     */
    public void setOfferCarousel(CarouselItem[] items) {
        if (mOfferCarousel == null) {
            mOfferCarousel = new ArrayList<>();
        }
        mOfferCarousel.clear();
        if (items != null && items.length > 0) {
            for (CarouselItem item : items) {
                mOfferCarousel.add(item);
            }
        }
        mNeedUpdateCarousel = true;
        try {
            // The header refresh is posted rather than called directly, so it does not run inside
            // a layout or scroll pass of the list.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(0);
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends only items not already present according to equals, keeping their order; existing
     * items keep their positions.
     */
    public void addOfferCarousel(CarouselItem[] items) {
        if (mOfferCarousel == null) {
            mOfferCarousel = new ArrayList<>();
        }
        if (items != null && items.length > 0) {
            for (CarouselItem item : items) {
                if (!mOfferCarousel.contains(item)) {
                    mOfferCarousel.add(item);
                }
            }
        }
        mNeedUpdateCarousel = true;
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(0);
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setCards(Card[] cards) {
        // Arrays are compared by reference. Passing the same array again after changing its
        // contents does not refresh the strip, while a new array does, even one with equal
        // contents.
        if (mCards == null || mCards != cards) {
            mCards = cards;
            mNeedUpdateCard = true;
            try {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(0);
                    }
                });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = mItems.size() + 1;
        if (mIsShowLoading) {
            itemCount++;
        }
        return itemCount;
    }

    public int getOffersItemCount() {
        return mItems.size();
    }

    @Override
    public void setShowLoading(boolean value) {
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
    public void setPagingableListener(PagingableListener pagingableListener) {
        mPagingableListener = pagingableListener;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : isPositionLoading(position) ? TYPE_LOADING : TYPE_ITEM;
    }

    /**
     * Rebuilds the whole card strip from mCards. Null mCards leaves the strip and its loading view
     * unchanged, and an empty array shows the no_cards text instead of cards.
     */
    private void updateCards(final HeaderViewHolder holder) {
        if (mCards != null) {
            holder.cardSwitchers = new LoadingImageSwitcher[mCards.length];
            holder.cardList.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Cards are copied into a new array, so sorting does not reorder the caller's mCards
            // array.
            CardSuper[] allCards = new CardSuper[mCards.length];
            int t = 0;
            for (final Card c : mCards) {
                allCards[t++] = c;
            }
            if (allCards.length == 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.weight = 1f;
                TextView text = (TextView) inflater.inflate(R.layout.no_cards, holder.cardList, false);
                holder.cardList.addView(text, lp);
                holder.loadingCards.setOtherShown(true);
            } else {
                Comparator<CardSuper> comp = new Comparator<CardSuper>() {

                    @Override
                    public int compare(CardSuper lhs, CardSuper rhs) {
                        // Favorites first
                        boolean lf = lhs instanceof Card && ((Card) lhs).isFavorite();
                        boolean rf = rhs instanceof Card && ((Card) rhs).isFavorite();
                        // Ties between two favorites or two non-favorites are broken by retailer
                        // name. For example, a favorite named Zeta sorts before a non-favorite
                        // named Alpha.
                        if (lf && rf || !lf && !rf) {
                            return lhs.getRetailerName().compareTo(rhs.getRetailerName());
                        } else if (lf) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                };

                Arrays.sort(allCards, comp);
                for (int i = 0; i < holder.cardSwitchers.length; i++) {
                    final CardSuper c = allCards[i];
                    View root = inflater.inflate(R.layout.item_card_small, holder.cardList, false);
                    RecyclingImageView cardView = (RecyclingImageView) root.findViewById(R.id.IV_card);
                    final LoadingImageSwitcher imageSwitcher = new LoadingImageSwitcher(mContext, root.findViewById(R.id.loading_layout_card), cardView);
                    holder.cardSwitchers[i] = imageSwitcher;

                    cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only Jalvafen and Own cards open a detail screen; any other type does
                            // nothing on click.
                            switch (c.getCardType()) {
                                case Jalvafen:
                                    mFragmentReplacer.replaceFragment(CardDetailFragment.newInstance(mContext, (Card) c));
                                    break;
                                case Own:
                                    mFragmentReplacer.replaceFragment(CardNQDetailFragment.newInstance(mContext, (Card) c));
                                    break;
                            }

                        }
                    });

                    ((GradientDrawable) root.getBackground().mutate()).setColor(c.getRetailerColor());
                    holder.cardList.addView(root);
                    // The retailer logo is requested when the image view is attached and has no
                    // drawable yet, not at inflate time.
                    imageSwitcher.getOther().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            if (imageSwitcher.getOther().getDrawable() == null)
                                mImageCache.loadImageId(c.getRetailerWhiteLogoId(), imageSwitcher);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                        }
                    });
                }

                holder.loadingCards.setOtherShown(true);
            }
        }
    }

    /**
     * No search, filter or sort: offers keep the order of the source array.
     */
    private void fillItems(Offer[] offer) {
        fillItems(offer, null, null);
    }

    /**
     * Appends to mItems without clearing it, so every caller clears first; sorting happens only
     * when a filter is given.
     */
    private void fillItems(Offer[] offer, String searchText, FilterData filter) {
        if (offer != null) {
            for (Offer item : offer) {
                boolean needAdd = true;
                if (searchText != null) {
                    needAdd = isSatisfySearch(item, searchText);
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
     * Case-insensitive substring match on title or description, lowercasing both sides; a null
     * offer or a null or empty value never matches.
     */
    private boolean isSatisfySearch(Offer offer, String value) {
        boolean result = false;
        if (offer != null && value != null && !value.isEmpty()) {
            String s = value.toLowerCase();
            if (offer.getTitle().toLowerCase().contains(s) ||
                    offer.getDescription().toLowerCase().contains(s)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Collapses the view by pulling its top margin up from 0 to minus its measured height, then
     * hides it at the final frame. For example, a height of 300 at interpolated time 0.5 gives a
     * margin of -150. The view's layout params must be LinearLayout.LayoutParams, and
     * onBindViewHolder later resets the margin and visibility.
     */
    private void startDeleteAnimation(final View view, Animation.AnimationListener listener) {
        if (view != null) {
            final int initialHeight = view.getMeasuredHeight();
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                        params.topMargin = -(int) (initialHeight * interpolatedTime);
                        view.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return false;
                }
            };
            if (listener != null) {
                anim.setAnimationListener(listener);
            }
            anim.setDuration(DISLIKE_ANIMATION_DURATION);
            view.startAnimation(anim);
        }
    }

    /**
     * Swaps the pager's private mScroller through reflection for a CustomSpeedScroller built with
     * the pager's own sInterpolator, caches it in the pager's tag, and turns default speed off
     * before scrolling. If reflection fails, the pager still scrolls at normal speed.
     */
    private void viewPagerSetCurrentItem(ViewPager viewPager, int position) {
        if (viewPager != null) {
            try {
                CustomSpeedScroller customSpeedScroller = (CustomSpeedScroller) viewPager.getTag(TAG_SPEED_SCROLLER);
                if (customSpeedScroller == null) {
                    Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
                    scrollerField.setAccessible(true);
                    Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
                    interpolator.setAccessible(true);

                    customSpeedScroller = new CustomSpeedScroller(viewPager.getContext(), (Interpolator) interpolator.get(null));
                    viewPager.setTag(TAG_SPEED_SCROLLER, customSpeedScroller);
                    scrollerField.set(viewPager, customSpeedScroller);
                }

                customSpeedScroller.setUseDefaultSpeed(false);
                viewPager.setCurrentItem(position, true);
            } catch (Exception e) {
                viewPager.setCurrentItem(position, true);
            }
        }
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private boolean isPositionLoading(int position) {
        return mIsShowLoading && position == getItemCount() - 1;
    }

    /**
     * Each row gets its own OfferPageAdapter and LikePageTransformer; both are reachable from the
     * pager through its adapter and tag.
     */
    protected ItemViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(RESOURCE_ID, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(view);
        viewHolder.pager = (ViewPager) view.findViewById(R.id.offer_pager);

        OfferPageAdapter adapter = new OfferPageAdapter(mContext, viewHolder.pager, mImageCache, mOfferClickListener);
        viewHolder.adapter = adapter;
        viewHolder.pager.setAdapter(adapter);
        viewHolder.pager.setCurrentItem(OfferPagerEnum.Title.ordinal());
        LikePageTransformer transformer = new LikePageTransformer();
        viewHolder.pager.setTag(TAG_TRANSFORMER, transformer);
        viewHolder.pager.setPageTransformer(true, transformer);
        viewHolder.needInflate = false;

        // One listener per row. It finds its row adapter by looking itself up in
        // mTableOfferPageAdapter, so it must be put into the table before it is registered on the
        // pager.
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override // когда меняется ViewPager
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                OfferPageAdapter adapter = null;
                if (mTableOfferPageAdapter.containsKey(this)) {
                    adapter = mTableOfferPageAdapter.get(this);
                }
                // Any scroll while the pager is not on Like restores default speed. A scroll
                // already started keeps the duration fixed in startScroll; only later scrolls
                // return to normal speed.
                CustomSpeedScroller customSpeedScroller = (CustomSpeedScroller) adapter.getViewPager().getTag(TAG_SPEED_SCROLLER);
                if (adapter.getViewPager().getCurrentItem() != OfferPagerEnum.Like.ordinal() && customSpeedScroller != null) {
                    customSpeedScroller.setUseDefaultSpeed(true);
                }
            }

            @Override // когда встаёт в положение новой странички, но ещё идёт анимация смены
            public void onPageSelected(int position) {
                OfferPageAdapter adapter = null;
                if (mTableOfferPageAdapter.containsKey(this)) {
                    adapter = mTableOfferPageAdapter.get(this);
                }
                // Any page other than Like or Dislike, such as Title, stops the row's timer.
                if (adapter != null) {
                    if (position == OfferPagerEnum.Dislike.ordinal()) {
                        adapter.startDislikeTimer();
                    } else if (position == OfferPagerEnum.Like.ordinal()) {
                        adapter.startLikeTimer();
                    } else {
                        adapter.stopTimer();
                    }
                }
            }

            @Override // когда меняется состояние прокрутки
            public void onPageScrollStateChanged(int state) {
                OfferPageAdapter adapter = null;
                if (mTableOfferPageAdapter.containsKey(this)) {
                    adapter = mTableOfferPageAdapter.get(this);
                }
                LikePageTransformer transformer = (LikePageTransformer) adapter.getViewPager().getTag(TAG_TRANSFORMER);
                CustomSpeedScroller customSpeedScroller = (CustomSpeedScroller) adapter.getViewPager().getTag(TAG_SPEED_SCROLLER);
                // Idle and dragging turn off the fading close mode, so ordinary swipes look
                // normal; settling leaves it on, so the like close keeps fading until its scroll
                // comes to rest.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (transformer != null) {
                            transformer.setIsLikeCloseAnimation(false);
                        }
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        if (transformer != null) {
                            transformer.setIsLikeCloseAnimation(false);
                        }
                        if (customSpeedScroller != null) {
                            customSpeedScroller.setUseDefaultSpeed(true);
                        }
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        };
        // The table entry is added before the listener is registered, so the first callback can
        // already find its adapter.
        mTableOfferPageAdapter.put(listener, viewHolder.adapter);
        viewHolder.pager.addOnPageChangeListener(listener);
        // Both the row view and its pager carry the holder; the dislike callback reaches it
        // through the pager.
        view.setTag(viewHolder);
        viewHolder.pager.setTag(viewHolder);
        return viewHolder;
    }

    protected HeaderViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) {
        return new HeaderViewHolder(inflater.inflate(R.layout.fragment_home_header, parent, false));
    }

    protected LoadingViewHolder getLoadingView(LayoutInflater inflater, ViewGroup parent) {
        return new LoadingViewHolder(inflater.inflate(R.layout.item_loading_view, parent, false));
    }

    public void stopCarousel() {
        if (mHeaderViewHolder != null && mHeaderViewHolder.scrollView != null) {
            mHeaderViewHolder.header.stopAutoScroll();
        }
    }

    /**
     * Raises the carousel flag and refreshes the whole list, so the next header bind sends the
     * stored carousel data again, then restarts auto-scrolling.
     */
    public void startCarousel() {
        if (mHeaderViewHolder != null && mHeaderViewHolder.scrollView != null) {
            mNeedUpdateCarousel = true;
            notifyDataSetChanged();
            mHeaderViewHolder.header.getAdapter().notifyDataSetChanged();
            mHeaderViewHolder.header.startAutoScroll();
        }
    }

    /**
     * While default speed is off, every scroll it starts lasts LIKE_ANIMATION_DURATION, whatever
     * duration the pager asks for.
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

    public interface OnItemClickListener {
        void onItemClick(Offer offer);
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        ViewPager pager;
        OfferPageAdapter adapter;
        /**
         * Set to true after the row is removed by a dislike; the next bind opens it again.
         */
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
     * Holds the header's carousel and card strip views; cardSwitchers is replaced each time
     * updateCards rebuilds the strip.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        AutoScrollViewPager header;
        CarouselAdapter carouselAdapter;
        HorizontalScrollView scrollView;
        LinearLayout cardList;
        LoadingSwitcher loadingPager;
        LoadingSwitcher loadingCards;
        private LoadingImageSwitcher[] cardSwitchers;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            setIsRecyclable(true);
        }
    }

    /**
     * In close mode, pages fade with their distance from the centre and are shifted against the
     * scroll, so the leaving page fades in place. For example, position -0.5 gives alpha 0.5 and a
     * translation of half the page width. Outside close mode, alpha and translation are reset, so
     * no close-mode values remain on the pages.
     */
    private class LikePageTransformer implements ViewPager.PageTransformer {
        private boolean mIsLikeCloseAnimation = false;

        @Override
        public void transformPage(View view, float position) {
            if (mIsLikeCloseAnimation) {
                int pageWidth = view.getWidth();

                if (position < -1) {
                    view.setAlpha(0);
                } else if (position < 0) {
                    view.setAlpha(1 + position);
                    view.setTranslationX(pageWidth * -position);
                } else if (position == 0) {
                    view.setAlpha(1);
                    view.setTranslationX(0);
                } else if (position <= 1) {
                    view.setAlpha(1 - position);
                    view.setTranslationX(pageWidth * -position);
                } else {
                    view.setAlpha(0);
                }
            } else {
                view.setAlpha(1);
                view.setTranslationX(0);
            }
        }

        public void setIsLikeCloseAnimation(boolean value) {
            mIsLikeCloseAnimation = value;
        }
    }
}
