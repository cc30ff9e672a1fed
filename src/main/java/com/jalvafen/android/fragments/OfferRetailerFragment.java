/*
 * Shows one retailer's offers as a paged list under a carousel header of carousel offers and
 * campaigns, with follow, card, filter and info actions. The factories put a retailer, a retailer
 * id, a category id or a campaign into the arguments; onCreate reads them plus any saved state and
 * builds the broadcast receivers, and onActivityCreated builds the adapter and calls
 * startServices. While the retailer is unknown, startServices only fetches it; the retailer
 * receiver then rebuilds the full receiver set and calls startServices again. Later pages come
 * through the paging listener, with the adapter's offer count as offset, and when a category is
 * set the retailer's categories are fetched first so offers can be limited to that category's
 * subtree. A filter screen hands back FilterData through the FilterDataProvide methods, and the
 * list reloads on the next onActivityCreated after filterUpdated.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.OfferRetailAdapter;
import com.jalvafen.android.communication.receivers.AddCardReceiver;
import com.jalvafen.android.communication.receivers.FollowRetailerReceiver;
import com.jalvafen.android.communication.receivers.GetCampaignsReceiver;
import com.jalvafen.android.communication.receivers.GetCategoriesReceiver;
import com.jalvafen.android.communication.receivers.GetOffersReceiver;
import com.jalvafen.android.communication.receivers.GetRetailerReceiver;
import com.jalvafen.android.communication.services.CarouselNotificationService;
import com.jalvafen.android.communication.services.FollowRetailerService;
import com.jalvafen.android.communication.services.GetCampaignsService;
import com.jalvafen.android.communication.services.GetCategoriesService;
import com.jalvafen.android.communication.services.GetOffersService;
import com.jalvafen.android.communication.services.GetRetailerService;
import com.jalvafen.android.data.Campaign;
import com.jalvafen.android.data.Category;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.data.FilterPrice;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferAbstract;
import com.jalvafen.android.data.OfferCarousel;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.CardType;
import com.jalvafen.android.enums.FilterSort;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.enums.OfferListType;
import com.jalvafen.android.interfaces.FilterDataProvide;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.PagingView;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.PagingableListener;
import com.jalvafen.android.listeners.TitleListener;
import com.jalvafen.android.utility.KeenUtilities;

import java.util.ArrayList;

/**
 * Fragment for list of offers for a retailer
 */
public class OfferRetailerFragment extends JalvafenRecyclerViewFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter, FilterDataProvide
{
    /**
     * Keys shared by the argument bundle and the saved-state bundle; CAMPAIGN_KEY holds one
     * campaign in the arguments but the array of received campaigns in saved state, which do not
     * clash because they are separate bundles.
     */
    private static final String RETAILER_KEY = "retailerKey";
    private static final String RETAILER_ID_KEY = "retailerIdKey";
    private static final String CATEGORY_ID_KEY = "categoryIdKey";
    private static final String OFFERS_KEY = "offersKey";
    private static final String CAROUSEL_OFFERS_KEY = "carouselOffersKey";
    private static final String CAMPAIGN_KEY = "carouselCampaignKey";
    private static final String DO_FOLLOW_KEY = "doFollowKey";

    private static final String HEADER_POSITION_KEY = "headerPosKey";
    private static final String IS_FOLLOWING_KEY = "isFollowedKey";

    /**
     * Passed to AddCardDetailFragment as the key of the screen that opened it.
     */
    public static final String FRAGMENT_KEY = "OfferRetailerFragment";

    /**
     * Null until the retailer is passed in or fetched; while it is null, mRetailerId is the id
     * used to fetch it and every other request waits.
     */
    private Retailer mRetailer;
    private int mRetailerId;
    /**
     * Offers, carousel offers and campaigns last received or restored; the carousel start
     * broadcast and onSaveInstanceState read them back.
     */
    private Offer[] mOfferItems;
    private OfferCarousel[] mCarouselItems;
    private Campaign[] mCampaignsItems;

    /**
     * True while an offers or categories request is in flight, so paging and startServices send at
     * most one such request at a time.
     */
    private boolean mReceivingOffers;
    /**
     * These three flags stop a repeat request once the data is in; mReceivedOffers means the last
     * page was reached, either by an empty page or by an error on a paging list.
     */
    private boolean mReceivedCarousel;
    private boolean mReceivedCampaigns;
    private boolean mReceivedOffers;

    private OfferRetailAdapter mOfferAdapter;
    private FragmentReplacer mFragmentReplacer;
    private TitleListener mTitleListener;

    /**
     * Registered only between onResume and onPause, so carousel start and stop broadcasts are
     * ignored while paused.
     */
    private BroadcastReceiver mStopStartCarouselReceiver;

    /**
     * Set from saved state when a follow request was still pending at save time; the button then
     * starts disabled and startServices resends the request once.
     */
    private boolean mDoFollow;
    private boolean mIsFollowing;

    /**
     * Carousel page saved in onPause and onSaveInstanceState, restored in onResume once carousel
     * data exists.
     */
    private int mHeaderPosition;
    private Button mFollowButton;

    private Button mMyCardButton;

    /**
     * -1 means no category; any other value makes startServices fetch categories before offers.
     */
    private int mCurrentCategoryId = -1;
    private Campaign mCurrentCampaign = null;
    /**
     * Set by the first onActivityCreated, so a later view recreation of the same instance keeps
     * its loaded list unless mFilterUpdated is set.
     */
    private boolean mInitialized = false;

    /**
     * Set by filterUpdated and cleared when onActivityCreated reloads.
     */
    private boolean mFilterUpdated=false;
    /**
     * Null means no filter; its sort and price bounds go with each offers request, and the adapter
     * also applies it locally to received pages.
     */
    private FilterData mFilterData = null;
    /**
     * Category ids that offers, carousel offers and campaigns are limited to; null means no
     * category limit.
     */
    private ArrayList<Integer> mFilterCategoryIds;
    private Button mFilterButton;

    /**
     * Opens the offer detail screen for a tapped offer; the retailer name is null if the retailer
     * has not loaded yet, and a null offer is ignored.
     */
    private OfferRetailAdapter.OnItemClickListener mOnItemClickListener = new OfferRetailAdapter.OnItemClickListener()
    {
        @Override
        public void onItemClick(Offer offer)
        {
            if (offer != null)
            {
                mFragmentReplacer.replaceFragment(OfferDetailFragment.newInstance(getActivity(), offer, mRetailer != null ? mRetailer.getName() : null));
            }
        }
    };

    /**
     * Only mRetailerReceiver exists while the retailer is unknown; the others are built by
     * createReceivers once mRetailer is set.
     */
    private GetRetailerReceiver mRetailerReceiver;
    private GetOffersReceiver mCarouselReceiver;
    private GetOffersReceiver mOffersReceiver;
    private GetCampaignsReceiver mCampaignsReceiver;
    private FollowRetailerReceiver mFollowReceiver;
    private AddCardReceiver mAddCardReceiver;
    private GetCategoriesReceiver mCategoriesReceiver;

    /**
     * Creates a new instance of OfferRetailerFragment, given a carousel offer.
     *
     * @param carouselOffer
     * @return A new instance of OfferRetailerFragment.
     */
    public static OfferRetailerFragment newInstance(OfferCarousel carouselOffer)
    {
        OfferRetailerFragment fragment = new OfferRetailerFragment();

        // The carousel is set on fields and counts as already received, so startServices does not
        // request it; saved state keeps it. The retailer id and category go into the arguments, so
        // they survive recreation. mRetailer stays null, so the retailer is first fetched by
        // mRetailerId.
        fragment.mCarouselItems = new OfferCarousel[] {carouselOffer};
        fragment.mReceivedCarousel = true;
        Bundle args = new Bundle();
        args.putInt(RETAILER_ID_KEY, carouselOffer.getRetailerId());
        args.putInt(CATEGORY_ID_KEY, carouselOffer.getCategoryId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a new instance of OfferRetailerFragment, given a retailer.
     *
     * @param retailer
     * @return A new instance of OfferRetailerFragment.
     */
    public static OfferRetailerFragment newInstance(Context context, Retailer retailer)
    {
        // The two retailer factories call this with the context; the id, carousel and campaign
        // factories do not.
        KeenUtilities.retailerView(context, retailer);
        OfferRetailerFragment fragment = new OfferRetailerFragment();

        Bundle args = new Bundle();
        Bundle ret = new Bundle();
        // The retailer travels as a nested bundle and is rebuilt in onCreate, so this instance
        // needs no retailer fetch.
        retailer.addToBundle(ret);
        args.putBundle(RETAILER_KEY, ret);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a new instance of OfferRetailerFragment, given a retailer and category id.
     *
     * @param retailer
     * @param categoryId
     * @return A new instance of OfferRetailerFragment.
     */
    public static OfferRetailerFragment newInstance(Context context, Retailer retailer, int categoryId)
    {
        KeenUtilities.retailerView(context, retailer);
        OfferRetailerFragment fragment = new OfferRetailerFragment();

        Bundle args = new Bundle();
        Bundle ret = new Bundle();
        retailer.addToBundle(ret);
        args.putBundle(RETAILER_KEY, ret);
        // Makes startServices fetch categories and limit offers to this category and its
        // subcategories.
        args.putInt(CATEGORY_ID_KEY, categoryId);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a new instance of OfferRetailerFragment.
     *
     * @param retailerId
     * @param categoryId
     * @return A new instance of OfferRetailerFragment.
     */
    public static OfferRetailerFragment newInstance(int retailerId, int categoryId)
    {
        // Only ids are stored, so startServices first fetches the retailer by retailerId; a
        // categoryId of -1 means no category limit.
        OfferRetailerFragment fragment = new OfferRetailerFragment();

        Bundle args = new Bundle();
        args.putInt(RETAILER_ID_KEY, retailerId);
        args.putInt(CATEGORY_ID_KEY, categoryId);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a new instance of OfferRetailerFragment, given a campaign.
     *
     * @param campaign
     */
    public static OfferRetailerFragment newInstance(Campaign campaign)
    {
        // onCreate takes the retailer id and category id from the campaign, and startServices
        // shows just this campaign in the carousel without requesting campaigns or carousel
        // offers. The retailer itself is fetched by id.
        OfferRetailerFragment fragment = new OfferRetailerFragment();
        Bundle cam = new Bundle();
        campaign.addToBundle(cam);
        Bundle args = new Bundle();
        args.putBundle(CAMPAIGN_KEY, cam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The host activity must act as both FragmentReplacer and TitleListener; a failed cast is
        // rethrown with a message naming the activity.
        try
        {
            mFragmentReplacer = (FragmentReplacer) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
        }

        try
        {
            mTitleListener = (TitleListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement TitleListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Arguments are read first and saved state second, so restored flags and data are added to
        // what the arguments set.
        Bundle args = getArguments();

        if (args != null)
        {
            // A full retailer wins over a bare retailer id, since only one of the two is read.
            if (args.containsKey(RETAILER_KEY))
            {
                mRetailer = new Retailer(args.getBundle(RETAILER_KEY));
            }
            else if (args.containsKey(RETAILER_ID_KEY))
            {
                mRetailerId = args.getInt(RETAILER_ID_KEY);
            }
            if (args.containsKey(CATEGORY_ID_KEY))
            {
                mCurrentCategoryId = args.getInt(CATEGORY_ID_KEY);
            }
            // A campaign overrides any retailer id and category id read above.
            if(args.containsKey(CAMPAIGN_KEY)){
                mCurrentCampaign = new Campaign(args.getBundle(CAMPAIGN_KEY));
                mRetailerId = mCurrentCampaign.getRetailerId();
                mCurrentCategoryId = mCurrentCampaign.getCategoryId();
            }
        }

        if (savedInstanceState != null)
        {
            // Both booleans read false when their keys are absent.
            mDoFollow = savedInstanceState.getBoolean(DO_FOLLOW_KEY);
            mIsFollowing = savedInstanceState.getBoolean(IS_FOLLOWING_KEY);
            // The presence of each key marks that data as received, so after a restore
            // startServices does not request carousel offers or campaigns again.
            mReceivedOffers = savedInstanceState.containsKey(OFFERS_KEY);
            mReceivedCarousel = savedInstanceState.containsKey(CAROUSEL_OFFERS_KEY);
            mReceivedCampaigns = savedInstanceState.containsKey(CAMPAIGN_KEY);

            if (mReceivedOffers)
                mOfferItems = Offer.getOffersFromBundle(savedInstanceState.getBundle(OFFERS_KEY));

            if (mReceivedCarousel)
                mCarouselItems = OfferCarousel.getOfferCarouselsFromBundle(savedInstanceState.getBundle(CAROUSEL_OFFERS_KEY));
            if(mReceivedCampaigns){
                mCampaignsItems = Campaign.getCampaignsFromBundle(savedInstanceState.getBundle(CAMPAIGN_KEY));
            }

            // Reads 0 when no position was saved.
            mHeaderPosition = savedInstanceState.getInt(HEADER_POSITION_KEY);
        }
        else
        {
            // On a fresh start the follow state comes from the passed retailer; for a fetched
            // retailer its receiver sets it instead.
            if (mRetailer != null)
                mIsFollowing = mRetailer.isFollowing();
        }
        // With mRetailer still null this builds only the retailer receiver.
        createReceivers();

        mStopStartCarouselReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Both actions do nothing before the adapter exists; STOP only stops the carousel.
                switch (intent.getAction())
                {
                    case CarouselNotificationService.START_CAROUSEL:
                        if (mOfferAdapter != null)
                        {
                            // Restores the stored offers, carousel items and campaigns in the adapter
                            // before the carousel restarts.
                            if (mOfferItems != null)
                                mOfferAdapter.setOffers(mOfferItems);

                            if (mCarouselItems != null)
                                mOfferAdapter.setOfferCarousel(mCarouselItems);
                            if (mCampaignsItems != null)
                                mOfferAdapter.addOfferCarousel(mCampaignsItems);
                            mOfferAdapter.startCarousel();
                        }
                        break;
                    case CarouselNotificationService.STOP_CAROUSEL:
                        if (mOfferAdapter != null)
                        {
                            mOfferAdapter.stopCarousel();
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void onCreateViewExtended(View root, LayoutInflater inflater, Bundle savedInstanceState)
    {
        // Paging works only when the list view implements PagingView; otherwise nothing here asks
        // for further pages.
        if (getListView() instanceof PagingView)
        {
            final PagingView listView = (PagingView) getListView();
            // Starts as true; the offers receiver reports each page's outcome through
            // onFinishLoading.
            listView.setHasMoreItems(true);
            listView.setPagingableListener(new PagingableListener()
            {
                @Override
                public void onLoadMoreItems()
                {
                    // After the last page the list is told to stop asking; otherwise the next page
                    // is requested unless one is already in flight.
                    if (mReceivedOffers)
                        listView.setHasMoreItems(false);
                    else if (!mReceivingOffers)
                        startServices();
                }
            });
        }

        mFollowButton = (Button)root.findViewById(R.id.BTN_following);
        setFollowButtonText();
        // Disabled while a restored follow request is pending; the follow receiver enables it
        // again on success or error.
        mFollowButton.setEnabled(!mDoFollow);
        mFollowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabled until the follow receiver reports back, so taps cannot send overlapping
                // requests. Ignored before the retailer has loaded.
                if (mRetailer == null)
                    return;
                mFollowButton.setEnabled(false);
                startFollowingService();
            }
        });

        mFilterButton= (Button)root.findViewById(R.id.BTN_filter);

        mFilterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Does nothing until the retailer has loaded.
                if (mRetailer != null)
                    showFilterFragment();
            }
        });

        mMyCardButton = (Button)root.findViewById(R.id.BTN_my_card);
        mMyCardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A retailer with card type None has no card screen, so the tap is ignored, as it is
                // before the retailer has loaded.
                if (mRetailer == null || mRetailer.getCardType() != null && mRetailer.getCardType() == CardType.None)
                {
                    return;
                }

                Fragment fragment;
                // Card type Own opens CardNQDetailFragment and any other type the general card
                // detail; without a card, AddCardDetailFragment opens with this fragment's key.
                if (mRetailer.isCardAdded())
                {
                    switch (mRetailer.getCardType()){
                        case Own:
                            fragment = CardNQDetailFragment.newInstance(getActivity(), mRetailer);
                            break;
                        default:
                            fragment = CardDetailFragment.newInstance(getActivity(), mRetailer);
                            break;
                    }
                }
                else
                {
                    fragment = AddCardDetailFragment.newInstance(mRetailer, OfferRetailerFragment.FRAGMENT_KEY);
                }

                mFragmentReplacer.replaceFragment(fragment);
            }
        });
        // Sets the label now if the retailer is already known; the retailer receiver calls it
        // again after a fetch.
        updateCardButton();
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_offer_retailer_list;
    }

    /**
     * Card type None shows the no card label, a missing card shows add card, and an added card
     * keeps the layout's label; nothing changes before the retailer loads.
     */
    private void updateCardButton()
    {
        if (mRetailer != null)
        {
            if (mRetailer.getCardType() != null && mRetailer.getCardType() == CardType.None)
            {
                mMyCardButton.setText(R.string.no_card);
            }
            else if (!mRetailer.isCardAdded()){
                mMyCardButton.setText(R.string.add_card);
            }
        }
    }

    /**
     * Text and left icon both follow mIsFollowing; needs the view to exist and the fragment to be
     * attached.
     */
    private void setFollowButtonText()
    {
        mFollowButton.setText(mIsFollowing ? R.string.following : R.string.follow);
        Drawable drawable = mIsFollowing
                ? getActivity().getResources().getDrawable(R.drawable.ic_action_followed_enable)
                : getActivity().getResources().getDrawable(R.drawable.ic_action_followed_disable);

        mFollowButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.info_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_info:
                // The item is consumed even before the retailer loads, when the tap does nothing.
                if (mRetailer != null)
                    mFragmentReplacer.replaceFragment(LocationsFragment.newInstance(mRetailer));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built once but set again on each new list view.
        createAndSetAdapters();
        // Runs on the first call and after filterUpdated; coming back from the filter screen, for
        // example, clears the offers, reopens paging and calls startServices for offers with the
        // adapter's offer count as offset. mReceivingOffers is not reset here, so a request still
        // in flight blocks a new offers request.
        if (!mInitialized||mFilterUpdated)
        {
            mInitialized=true;
            mFilterUpdated=false;
            mReceivedOffers=false;
            setListShown(false);
            mOfferAdapter.clearOffers();
            startServices();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onActivityCreated has built the adapter by now.
        mOfferAdapter.startCarousel();

        if (mStopStartCarouselReceiver != null)
        {
            IntentFilter filter = new IntentFilter(CarouselNotificationService.START_CAROUSEL);
            filter.addAction(CarouselNotificationService.STOP_CAROUSEL);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mStopStartCarouselReceiver, filter);
        }

        // Restores the carousel page kept in onPause or in saved state.
        if (mReceivedCarousel && mOfferAdapter != null)
        {
            mOfferAdapter.setCurrentCarouselPosition(mHeaderPosition);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The position is read after the carousel stops and kept for onResume.
        mOfferAdapter.stopCarousel();

        if (mReceivedCarousel)
        {
            mHeaderPosition = mOfferAdapter.getCurrentCarouselPosition();
        }

        if (mStopStartCarouselReceiver != null)
        {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mStopStartCarouselReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mOfferAdapter != null)
        {
            // Read back in onCreate under the same key.
            outState.putInt(HEADER_POSITION_KEY, mOfferAdapter.getCurrentCarouselPosition());
        }

        // The adapter holds every page loaded so far, and mOfferItems the same offers as of the
        // last page received, so the adapter is preferred. An empty array is still written so the
        // key's presence marks offers as received after a restore.
        if (mReceivedOffers)
        {
            Bundle off = new Bundle();
            if (mOfferAdapter != null && mOfferAdapter.getOffers() != null)
                Offer.addOffersToBundle(mOfferAdapter.getOffers(), off);
            else if (mOfferItems != null)
                Offer.addOffersToBundle(mOfferItems, off);
            else
                Offer.addOffersToBundle(new Offer[0], off);

            outState.putBundle(OFFERS_KEY, off);
        }

        if (mReceivedCarousel)
        {
            Bundle car = new Bundle();
            // Written only once the carousel is received; the carousel factory counts its single
            // item as received, so that item is saved too.
            OfferCarousel.addOfferCarouselsToBundle(mCarouselItems, car);
            outState.putBundle(CAROUSEL_OFFERS_KEY, car);
        }
        if(mReceivedCampaigns){
            Bundle cam = new Bundle();
            Campaign.addCampaignsToBundle(mCampaignsItems, cam);
            outState.putBundle(CAMPAIGN_KEY, cam);
        }

        // The follow receiver only exists once the retailer is known
        outState.putBoolean(DO_FOLLOW_KEY, mFollowReceiver != null && mFollowReceiver.isRegistered());
        outState.putBoolean(IS_FOLLOWING_KEY, mIsFollowing);
    }

    private void createRetailerReceivers()
    {
        // Fetches by mRetailerId. On success with a retailer, the follow and card buttons and the
        // title are refreshed, createReceivers now builds the full receiver set and startServices
        // moves past the retailer step; a null result changes nothing else.
        mRetailerReceiver = new GetRetailerReceiver(mRetailerId, true)
        {
            @Override
            public void onSuccess(Retailer ret)
            {
                mRetailer = ret;
                if (mRetailer != null)
                {
                    mIsFollowing = mRetailer.isFollowing();
                    setFollowButtonText();
                    updateCardButton();
                    refreshTitle();
                    createReceivers();
                    startServices();
                }
            }


            @Override
            public void onError(int retailerId, String errorMessage)
            {
                // Shows the error and reveals the list, which stays empty because no offers are
                // requested without a retailer.
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                setListShown(true);
            }
        };
    }

    private void createReceivers()
    {
        if (mRetailer == null)
        {
            createRetailerReceivers();
            return;
        }

        // Turns the flat category list into a tree, collects the current category and all its
        // descendants into mFilterCategoryIds, and only then requests offers. Example: categories
        // 5 (parent 0), 7 (parent 5) and 9 (parent 7) with current category 7 give ids [7, 9]; a
        // current category 4 missing from the tree gives just [4].
        mCategoriesReceiver = new GetCategoriesReceiver(true)
        {
            @Override
            public void onSuccess(Category[] categories)
            {
                if(categories!=null&&categories.length>0) {
                    ArrayList<Category> tree=new ArrayList<Category>();
                    buildCategory(tree,categories,null,0);

                    mFilterCategoryIds=new ArrayList<Integer>();

                    Category root=findCategoryById(tree,mCurrentCategoryId);
                    if(root!=null){
                        fetchAllIds(mFilterCategoryIds,root);
                    } else {
                        mFilterCategoryIds.add(mCurrentCategoryId);
                    }
                    // The paging offset is the adapter's original offer count, taken when the
                    // categories arrive.
                    int offset = 0;
                    if (mOfferAdapter != null)
                        offset = mOfferAdapter.getOriginalOfferCount();

                    FilterSort filterSort = null;
                    if (mFilterData != null)
                        filterSort = mFilterData.getFilterSort();

                    FilterPrice filterPrices = null;
                    if (mFilterData != null)
                        filterPrices = mFilterData.getFilterPrices();
                    
                        GetOffersService.startListService(getActivity(), mRetailer.getId(), mFilterCategoryIds, offset, filterSort, filterPrices);

                } else {
                    // With no categories, offers use whatever category limit startServices set
                    // from the filter, or none.
                    int offset = 0;
                    if (mOfferAdapter != null)
                        offset = mOfferAdapter.getOriginalOfferCount();

                    FilterSort filterSort = null;
                    if (mFilterData != null)
                        filterSort = mFilterData.getFilterSort();

                    FilterPrice filterPrices = null;
                    if (mFilterData != null)
                        filterPrices = mFilterData.getFilterPrices();

                    if(mFilterCategoryIds!=null&&mFilterCategoryIds.size()>0){
                        GetOffersService.startListService(getActivity(), mRetailer.getId(), mFilterCategoryIds, offset, filterSort, filterPrices);
                    } else {
                        GetOffersService.startListService(getActivity(), mRetailer.getId(), offset, filterSort, filterPrices);
                    }
                }
            }


            @Override
            public void onError(String errorMessage)
            {
                // The offers request is not sent, so it is no longer in flight.
                mReceivingOffers = false;
                setListShown(true);
            }
        };

        // A non-empty page is appended and paging continues; an empty page marks the last page.
        // Either way the local filter is reapplied or cancelled and the list is shown.
        mOffersReceiver = new GetOffersReceiver(OfferListType.LIST, false)
        {
            @Override
            public void onSuccess(OfferAbstract[] offers, OfferListType type, String searchTerm)
            {
                final PagingView listView = getListView() instanceof PagingView ? (PagingView)getListView() : null;
                if (offers != null && offers.length > 0)
                {
                    mReceivingOffers = false;
                    mOfferAdapter.addOffers((Offer[]) offers);
                    if (listView != null) listView.onFinishLoading(true);
                }
                else
                {
                    mReceivingOffers = false;
                    mReceivedOffers = true;
                    if (listView != null) listView.onFinishLoading(false);
                }
                // mOfferItems holds every page loaded so far, as the adapter does.
                mOfferItems = mOfferAdapter.getOffers();

                // If the filter leaves no visible offers, onFinishLoading(false) is reported, as
                // for an empty page.
                if(mFilterData!=null){
                    mOfferAdapter.applyFilter(null,mFilterData);
                    if(mOfferAdapter.getOfferCount()==0){
                        if (listView != null) listView.onFinishLoading(false);
                    }
                } else {
                    mOfferAdapter.cancelFilter();
                }
                setListShown(true);
            }

            @Override
            public void onError(String errorMessage, OfferListType type, String searchTerm)
            {
                // An error ends paging only when the list supports paging; otherwise the list
                // stays hidden. The request is no longer in flight, so a filter update asks again.
                mReceivingOffers = false;
                if (getListView() instanceof PagingView)
                {
                    setListShown(true);
                    mReceivedOffers = true;
                    ((PagingView)getListView()).onFinishLoading(false);
                }
            }
        };

        // Keeps only this retailer's campaigns and, when mFilterCategoryIds is set as the response
        // arrives, only those in those categories. Example: with ids [7, 9], a campaign of this
        // retailer in category 8 is dropped. The carousel is handed the campaigns only when at
        // least one is left.
        mCampaignsReceiver = new GetCampaignsReceiver(true)
        {
            @Override
            public void onSuccess(Campaign[] campaigns)
            {
                if(mFilterCategoryIds!=null){
                    ArrayList<Campaign> list=new ArrayList<Campaign>();
                    for(Campaign item : campaigns){
                        if(mFilterCategoryIds.contains(item.getCategoryId())&&
                                item.getRetailerId()==mRetailer.getId()){
                            list.add(item);
                        }
                    }
                    mCampaignsItems=new Campaign[list.size()];
                    list.toArray(mCampaignsItems);
                } else {
                    ArrayList<Campaign> list=new ArrayList<Campaign>();
                    for(Campaign item : campaigns){
                        if(item.getRetailerId()==mRetailer.getId()){
                            list.add(item);
                        }
                    }
                    mCampaignsItems=new Campaign[list.size()];
                    list.toArray(mCampaignsItems);
                }
                if(mCampaignsItems.length>0) {
                    mOfferAdapter.setOfferCarousel(mCampaignsItems);
                }
                mReceivedCampaigns = true;
            }

            @Override
            public void onError(String errorMessage)
            {
                setListShown(true);
            }
        };

        // With a category limit only carousel offers in those categories are kept; otherwise the
        // received array is used as is. The result is added to the adapter's carousel.
        mCarouselReceiver = new GetOffersReceiver(OfferListType.CAROUSEL, true)
        {
            @Override
            public void onSuccess(OfferAbstract[] offers, OfferListType type, String searchTerm)
            {
                if(mFilterCategoryIds!=null){
                    ArrayList<OfferAbstract> list=new ArrayList<OfferAbstract>();

                    for(OfferAbstract item:offers){
                        if(mFilterCategoryIds.contains(item.getCategoryId())){
                            list.add(item);
                        }
                    }
                    mCarouselItems = new OfferCarousel[list.size()];
                    list.toArray(mCarouselItems);
                } else {
                    mCarouselItems = (OfferCarousel[])offers;
                }

                mOfferAdapter.addOfferCarousel(mCarouselItems);
                mReceivedCarousel = true;
            }

            @Override
            public void onError(String errorMessage, OfferListType type, String searchTerm)
            {
                setListShown(true);
            }
        };

        // Success stores the follow state the reply reports and re-enables the button; an error
        // only re-enables it, keeping the old state.
        mFollowReceiver = new FollowRetailerReceiver(mRetailer.getId(), true)
        {
            @Override
            public void onSuccess(int retailerId, boolean follow)
            {
                mIsFollowing = follow;
                setFollowButtonText();
                mFollowButton.setEnabled(true);
            }

            @Override
            public void onError(int retailerId, String error)
            {
                mFollowButton.setEnabled(true);
            }
        };

        // On success the retailer is marked as having a card, so the next card button tap opens a
        // card detail screen instead of the add screen. Errors are ignored.
        mAddCardReceiver = new AddCardReceiver(null, null, mRetailer.getId(), true)
        {
            @Override
            public void onSuccess(String sentCardId, int retailerId, int internalCardId, boolean isJalvafen)
            {
                // A page restored below another screen has no button yet; its layout shows my card.
                if (mMyCardButton != null)
                    mMyCardButton.setText(R.string.my_card);
                mRetailer.setCardAdded(true);
            }

            @Override
            public void onError(String sentCardId, int retailerId, String errorMessage, boolean isJalvafen)
            {

            }
        };

        // Listened for only while the retailer has no card.
        if (!mRetailer.isCardAdded())
            mAddCardReceiver.register(getActivity());
    }

    private void createAndSetAdapters()
    {
        if (mOfferAdapter == null)
        {
            // Built with the restored offers, carousel offers and campaigns, or with an empty
            // offer array.
            mOfferAdapter = new OfferRetailAdapter(getActivity(), getImageFetcher(), mOfferItems == null ? new Offer[0] : mOfferItems, mFragmentReplacer, mOnItemClickListener);
            mOfferAdapter.setOfferCarousel(mCarouselItems);
            if(mCampaignsItems!=null) {
                mOfferAdapter.addOfferCarousel(mCampaignsItems);
            }
        }
        setListAdapter(mOfferAdapter);
    }

    private void startRetailerServices()
    {
        // The receiver is registered before the service starts so that its reply can be caught.
        if (mRetailer == null)
        {
            mRetailerReceiver.register(getActivity());
            GetRetailerService.startService(getActivity(), mRetailerId);
        }
    }

    /**
     * Called on first load, after the retailer arrives and for each page; without a retailer it
     * only fetches one. In campaign mode the carousel shows that one campaign; otherwise campaigns
     * and carousel offers are each requested until received. Then, if no offers request is in
     * flight, the next page is requested, directly or through categories when a category is set,
     * and a pending follow request is resent.
     */
    private void startServices()
    {
        if (mRetailer == null)
        {
            startRetailerServices();
            return;
        }

        if(mCurrentCampaign!=null){
            mCampaignsItems = new Campaign[1];
            mCampaignsItems[0]=mCurrentCampaign;
            mOfferAdapter.setOfferCarousel(mCampaignsItems);
        } else {
            if (!mReceivedCampaigns)
            {
                mCampaignsReceiver.register(getActivity());
                GetCampaignsService.startService(getActivity());
            }
            if (!mReceivedCarousel)
            {
                // The list stays hidden until offers or an error arrive.
                setListShown(false);
                mCarouselReceiver.register(getActivity());
                GetOffersService.startCarouselService(getActivity(), mRetailer.getId());
            }
        }

        if (!mReceivingOffers)
        {
            // Set before the request; the offers and categories receivers clear it.
            mReceivingOffers = true;
            int offset = 0;
            if (mOfferAdapter != null)
                offset = mOfferAdapter.getOriginalOfferCount();

            if(mOfferAdapter != null) {

                if(mFilterData!=null) {
                    // The filter's category ids set the limit for each request, and without a
                    // filter there is none; in category mode the categories receiver overwrites
                    // them.
                    mFilterCategoryIds = mFilterData.getCategoryIds();
                } else {
                    mFilterCategoryIds=null;
                }
            }
            mOffersReceiver.register(getActivity());
            // Categories are fetched again for every page, and the categories receiver then sends
            // the offers request itself.
            if(mCurrentCategoryId!=-1) {
                mCategoriesReceiver.register(getActivity());
                if(mRetailer!=null){
                    GetCategoriesService.startCategoriesService(getActivity(), String.valueOf(mRetailer.getId()));
                } else {
                    GetCategoriesService.startCategoriesService(getActivity(), String.valueOf(mRetailerId));
                }
            } else {


                FilterSort filterSort = null;
                if (mFilterData != null)
                    filterSort = mFilterData.getFilterSort();

                FilterPrice filterPrices = null;
                if (mFilterData != null)
                    filterPrices = mFilterData.getFilterPrices();

                // An empty id list is treated like no limit.
                if (mFilterCategoryIds != null && mFilterCategoryIds.size() > 0) {
                    GetOffersService.startListService(getActivity(), mRetailer.getId(), mFilterCategoryIds, offset, filterSort, filterPrices);
                } else {
                    GetOffersService.startListService(getActivity(), mRetailer.getId(), offset,filterSort, filterPrices);
                }
            }
        }

        // Resent once, in the direction held in mIsFollowing, which was saved alongside it.
        if (mDoFollow)
        {
            mDoFollow = false;
            startFollowingService();
        }
    }

    /**
     * Toggles: unfollows when following, follows otherwise. Needs mRetailer and mFollowReceiver,
     * which exist together once createReceivers has run with a retailer.
     */
    private void startFollowingService()
    {
        mFollowReceiver.register(getActivity());
        if (mIsFollowing)
        {
            FollowRetailerService.startUnfollowService(getActivity(), mRetailer.getId());
        }
        else
        {
            FollowRetailerService.startFollowService(getActivity(), mRetailer.getId());
        }
    }

    @Override
    public void onDestroy()
    {
        // Each receiver that was built is unregistered; the null checks cover those never built
        // while the retailer was unknown.
        super.onDestroy();
        if (mRetailerReceiver != null)
        {
            mRetailerReceiver.unregister(getActivity());
        }
        if (mCategoriesReceiver != null)
        {
            mCategoriesReceiver.unregister(getActivity());
        }
        if (mOffersReceiver != null)
        {
            mOffersReceiver.unregister(getActivity());
        }
        if (mCarouselReceiver != null)
        {
            mCarouselReceiver.unregister(getActivity());
        }
        if (mCampaignsReceiver != null)
        {
            mCampaignsReceiver.unregister(getActivity());
        }
        if (mFollowReceiver != null)
        {
            mFollowReceiver.unregister(getActivity());
        }
        if (mAddCardReceiver != null)
        {
            mAddCardReceiver.unregister(getActivity());
        }
    }

    @Override
    public boolean isSubFragment()
    {
        // Marks this as a sub-screen whose navigation parent, per getParent, is RETAILERS.
        return true;
    }

    @Override
    public String getTitle(Context context)
    {
        // Empty until the retailer loads; refreshTitle then asks the host to read it again.
        return (mRetailer != null ? mRetailer.getName() : "");
    }

    private void refreshTitle()
    {
        mTitleListener.setApplicableTitle(this);
    }

    @Override
    public NavigationItems getParent()
    {
        return NavigationItems.RETAILERS;
    }

    private void showFilterFragment(){
        String backStateName = CategoriesFirstLevelFragment.class.getSimpleName();
        // Passes this fragment as the FilterDataProvide so the filter screen can set data and flag
        // the update; the back-stack entry is named after CategoriesFirstLevelFragment.
        mFragmentReplacer.replaceFragment(SearchFilterFragment.newInstance(this, mRetailer, mFragmentReplacer), backStateName, true);
    }
    @Override
    public void setFilterData(FilterData filterData)
    {
        // Only stores the data; the reload waits for filterUpdated and the next onActivityCreated.
        mFilterData=filterData;
    }

    @Override
    public void resetFilterData(){
        mFilterData=null;
    }

    @Override
    public void filterUpdated() {
        // Only sets the flag; onActivityCreated clears it when it reloads.
        mFilterUpdated=true;
    }

    @Override
    public FilterData getFilterData(){
        return mFilterData;
    }

    /**
     * Roots are the categories whose parent id equals parentId, 0 in the one call here.
     */
    private void buildCategory(ArrayList<Category> tree,Category[] items,Category subItem,int parentId){
        buildCategoryTree(tree,items,subItem,parentId);
    }
    /**
     * The top-level pass adds roots to tree and passes every other item as subItem to an inner
     * pass, which appends it to the subcategory list of each item whose id equals its parent id.
     * Deeper levels work because each item is attached to its own parent object; an item whose
     * parent is not in the array ends up nowhere. getSubCategory must return a list, since it is
     * added to directly.
     */
    private void buildCategoryTree(ArrayList<Category> tree,Category[] items,Category subItem,int parentId){
        if(items!=null){
            for(Category item:items){
                if(subItem==null){
                    if(item.getParentId()==parentId){
                        tree.add(item);
                    } else {
                        buildCategoryTree(tree,items,item,parentId);
                    }
                } else {

                    if(subItem.getParentId()==item.getId()){
                        item.getSubCategory().add(subItem);
                    }
                }
            }
        }
    }
    /**
     * Depth-first search through the subcategory lists; returns the first match, or null for a
     * null or empty list or no match.
     */
    private Category findCategoryById(ArrayList<Category> list,int categoryId){
        Category category=null;
        if(list!=null&&list.size()>0) {
            for (Category item : list) {
                if (item.getId()==categoryId) {
                    category=item;
                    break;
                } else {
                    if(item.getSubCategory()!=null&&item.getSubCategory().size()>0){
                        category = findCategoryById(item.getSubCategory(),categoryId);
                        if(category!=null){
                            break;
                        }
                    }
                }
            }
        }
        return category;
    }
    /**
     * Adds the category's id and then, recursively, its descendants in preorder, skipping ids
     * already present; a null list or category adds nothing.
     */
    private void fetchAllIds(ArrayList<Integer> ids, Category category){
        if(ids!=null&&category!=null){
            if(!ids.contains(category.getId())){
                ids.add(category.getId());
            }
            if(category.getSubCategory()!=null&&category.getSubCategory().size()>0){
                for(Category item:category.getSubCategory()){
                    fetchAllIds(ids,item);
                }
            }
        }
    }
}
