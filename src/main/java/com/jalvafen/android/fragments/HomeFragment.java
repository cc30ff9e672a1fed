package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.HomeRecyclerViewAdapter;
import com.jalvafen.android.adapters.RetailerMultiChoiceAdapter;
import com.jalvafen.android.communication.receivers.CarouselPushReceiver;
import com.jalvafen.android.communication.receivers.EditCardReceiver;
import com.jalvafen.android.communication.receivers.GetAllRetailersReceiver;
import com.jalvafen.android.communication.receivers.GetCampaignsReceiver;
import com.jalvafen.android.communication.receivers.GetCardsReceiver;
import com.jalvafen.android.communication.receivers.GetOffersReceiver;
import com.jalvafen.android.communication.receivers.RemoveCardReceiver;
import com.jalvafen.android.communication.services.CarouselNotificationService;
import com.jalvafen.android.communication.services.FollowRetailerService;
import com.jalvafen.android.communication.services.GetAllRetailersService;
import com.jalvafen.android.communication.services.GetCampaignsService;
import com.jalvafen.android.communication.services.GetCardsService;
import com.jalvafen.android.communication.services.GetOffersService;
import com.jalvafen.android.data.Campaign;
import com.jalvafen.android.data.Card;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferAbstract;
import com.jalvafen.android.data.OfferCarousel;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.enums.OfferListType;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.PagingView;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.PagingableListener;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.main.SearchActivity;
import com.jalvafen.android.utility.PreferenceUtilities;

import java.util.ArrayList;

/**
 * The home fragment showing the saved cards, the offer and campaign carousel and the followed offers.
 */
public class HomeFragment extends JalvafenRecyclerViewFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter {

    // The keys for the argument/saved instance bundle.
    private static final String CARDS_KEY = "cardsKey";
    private static final String CAROUSEL_OFFERS_KEY = "carouselOffersKey";
    private static final String CAMPAIGN_KEY = "carouselCampaignKey";
    private static final String OFFERS_KEY = "offersKey";
    private static final String CARD_POSITION_KEY = "cardPositionKey";
    private static final String HEADER_POSITION_KEY = "headerPosKey";
    // The fragment replacer interface.
    private FragmentReplacer mFragmentReplacer;
    // A boolean saying if we already have received carousel items.
    private boolean mReceivedCarousel = false;
    // A boolean saying if we already have received campaign items.
    private boolean mReceivedCampaigns = false;
    // A boolean saying if we already have received card items.
    private boolean mReceivedCards = false;
    // A boolean saying if we already have received offers items.
    private boolean mReceivedOffers = false;
    // A boolean saying if we have ended the offers list.
    private boolean mReceivedAllOffers = false;
    // The card items.
    private ArrayList<Card> mCardsItems = new ArrayList<>();
    // The offer carousel items.
    private OfferCarousel[] mCarouselItems;
    // The campaign items.
    private Campaign[] mCampaignsItems;
    // The offer items.
    private Offer[] mOfferItems;
    // The offer list adapter.
    private HomeRecyclerViewAdapter mOfferAdapter;
    // The position in the card carousel.
    private int mCardPosition;
    // The position in the offer carousel.
    private int mHeaderPosition;
    // The click listener that opens the details of an offer.
    private HomeRecyclerViewAdapter.OnItemClickListener mOnItemClickListener
            = new HomeRecyclerViewAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(Offer item) {
            if (null != item) {
                mFragmentReplacer.replaceFragment(OfferDetailFragment.newInstance(getActivity(), item));
            }
        }
    };
    // The service receiver that receive the carousel offers.
    private GetOffersReceiver mCarouselReceiver;
    // The service receiver that receive the campaigns.
    private GetCampaignsReceiver mCampaignsReceiver;
    // The service receiver that receive the cards.
    private GetCardsReceiver mCardsReceiver;
    // The service receiver that receive the offers.
    private GetOffersReceiver mOffersReceiver;
    // The service receiver that receive push messages about new or changed carousel offers.
    private CarouselPushReceiver mCarouselPushReceiver;
    // The receiver that receive if a card is successfully deleted.
    private RemoveCardReceiver mRemoveReceiver;
    // The receiver that receive if a card is successfully edited.
    private EditCardReceiver mEditReceiver;
    // The receiver for the actions that start or stop the carousel.
    private BroadcastReceiver mStopStartCarouselReceiver;
    private GetAllRetailersReceiver mGetAllRetailersReceiver;

    public HomeFragment() {
        // required empty public constructor.
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Check if the context is the main container.
        try {
            mFragmentReplacer = (FragmentReplacer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // We want menu options to use the option menu in MainActivity.
        setHasOptionsMenu(true);

        // We check if there is a saved instance that we need to restore from.
        if (null != savedInstanceState) {
            // The received flags come from key presence, because onSaveInstanceState writes each
            // data bundle only when that data had arrived. Restored data is therefore not fetched
            // again.
            mReceivedCarousel = savedInstanceState.containsKey(CAROUSEL_OFFERS_KEY);
            mReceivedCampaigns = savedInstanceState.containsKey(CAMPAIGN_KEY);
            mReceivedCards = savedInstanceState.containsKey(CARDS_KEY);
            mReceivedOffers = savedInstanceState.containsKey(OFFERS_KEY);
            if (mReceivedCarousel) {
                mCarouselItems = OfferCarousel.getOfferCarouselsFromBundle(
                        savedInstanceState.getBundle(CAROUSEL_OFFERS_KEY));
            }
            if (mReceivedCampaigns) {
                mCampaignsItems = Campaign.getCampaignsFromBundle(
                        savedInstanceState.getBundle(CAMPAIGN_KEY));
            }
            if (mReceivedCards) {
                Card[] cardList = Card.getCardsFromBundle(
                        savedInstanceState.getBundle(CARDS_KEY));
                mCardsItems.clear();

                if (cardList != null && cardList.length > 0) {
                    for (Card item : cardList) {
                        mCardsItems.add(item);
                    }
                }
            }
            if (mReceivedOffers) {
                mOfferItems = Offer.getOffersFromBundle(
                        savedInstanceState.getBundle(OFFERS_KEY));
            }
            // getInt gives 0 when the key is missing, and CARD_POSITION_KEY is written only once
            // cards were received.
            mCardPosition = savedInstanceState.getInt(CARD_POSITION_KEY);
            mHeaderPosition = savedInstanceState.getInt(HEADER_POSITION_KEY);
        }

        // The retailer prompt is queried once per MainActivity. A host that is not a MainActivity
        // counts as already queried, so no request is made.
        if (!getIsSelectRetailerReceived()) {
            createSelectRetailerReceiver();
            startRetailersServices();
            PreferenceUtilities.setIsSelectRetail(getActivity(), false);
        }

        // We create the receivers.
        createReceivers();

        // The receiver is created once here, registered in onResume and unregistered in onPause,
        // so start and stop broadcasts only act while the fragment is resumed.
        mStopStartCarouselReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case CarouselNotificationService.STOP_CAROUSEL:
                        if (null != mOfferAdapter) {
                            mOfferAdapter.stopCarousel();
                        }
                        break;
                    case CarouselNotificationService.START_CAROUSEL:
                        // Before restarting, the cached offers, offer carousels and campaigns are
                        // pushed into the adapter again.
                        if (null != mOfferAdapter) {
                            if (null != mOfferItems) {
                                mOfferAdapter.setOffers(mOfferItems);
                            }
                            if (null != mCarouselItems) {
                                mOfferAdapter.setOfferCarousel(mCarouselItems);
                            }
                            if (null != mCampaignsItems) {
                                mOfferAdapter.addOfferCarousel(mCampaignsItems);
                            }
                            mOfferAdapter.startCarousel();
                        }
                        break;
                }
            }
        };
    }

    /**
     * The flag lives in MainActivity, so it outlasts a recreation of this fragment.
     */
    private boolean getIsSelectRetailerReceived() {
        boolean isSelectRetailer;
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            isSelectRetailer = ((MainActivity) getActivity()).isSelectRetailerReceived();
        } else {
            isSelectRetailer = true; // do not query getAllRetailers
        }
        return isSelectRetailer;
    }

    private void setIsSelectRetailerReceived(boolean isSelectRetailerReceived) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSelectRetailerReceived(isSelectRetailerReceived);
        }
    }

    @Override
    public void onCreateViewExtended(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        view.findViewById(R.id.IB_jalvafen_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).onNavigationDrawerItemSelected(NavigationItems.JALVAFEN_ID, false);
            }
        });

        // We set up the paging listener.
        if (getListView() instanceof PagingView) {
            final PagingView recyclerView = (PagingView) getListView();

            // The fragment has more items per default, but we change after we have loaded all items.
            recyclerView.setHasMoreItems(true);

            // We set the paging listener.
            recyclerView.setPagingableListener(new PagingableListener() {
                @Override
                public void onLoadMoreItems() {
                    if (mReceivedAllOffers) {
                        // We have received all items so we tell the paging library about this.
                        recyclerView.setHasMoreItems(false);
                    } else {
                        // We should get more offers.
                        mReceivedOffers = false;
                        // Clearing only mReceivedOffers makes startServices fetch the next page of
                        // offers. The other lists are fetched again only if their own flag is
                        // false.
                        startServices();
                    }
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter must exist before startServices runs, because the data receivers use
        // mOfferAdapter without a null check.
        super.onActivityCreated(savedInstanceState);
        // We create the adapters.
        createAndSetAdapters();

        // We start listening for removed and edited cards so the card list is updated after they change.
        mRemoveReceiver.register(getActivity());
        // Both card receivers are released only in onDestroy.
        mEditReceiver.register(getActivity());

        // We start the services.
        startServices();
    }

    @Override
    public void onResume() {
        super.onResume();

        // We start the carousel.
        mOfferAdapter.startCarousel();

        if (null != mStopStartCarouselReceiver) {
            // If we can toggle the carousel we register for intents to start/stop it.
            IntentFilter filter = new IntentFilter(CarouselNotificationService.START_CAROUSEL);
            filter.addAction(CarouselNotificationService.STOP_CAROUSEL);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                    mStopStartCarouselReceiver, filter);
        }
        // Positions saved in onPause or restored from the bundle are reapplied only for carousels
        // that already hold data.
        if (mReceivedCarousel) {
            // We set the old position on the offers carousel specified by the adapter.
            mOfferAdapter.setCurrentCarouselPosition(mHeaderPosition);
        }
        if (mReceivedCards) {
            // We set the old position on the card carousel specified by the adapter.
            mOfferAdapter.setCurrentCardPosition(mCardPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // We stop the carousel.
        mOfferAdapter.stopCarousel();

        // We stop listening for the intents that start/stop the carousel.
        if (null != mStopStartCarouselReceiver) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
                    mStopStartCarouselReceiver);
        }
        // These are the positions that onSaveInstanceState writes, so they are only as current as
        // the last pause.
        if (mReceivedCarousel) {
            // We get the position in the offers carousel.
            mHeaderPosition = mOfferAdapter.getCurrentCarouselPosition();
        }
        if (mReceivedCards) {
            // We get the position in the card carousel.
            mCardPosition = mOfferAdapter.getCurrentCardPosition();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            case R.id.action_search:
                // We open the SearchActivity.
                Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                // This is started from the activity, so the result with request code 200 goes to
                // the activity's onActivityResult and not to this fragment.
                getActivity().startActivityForResult(searchIntent, SearchActivity.REQUEST_SEARCH);
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
    }

    private void createReceivers() {
        // We create the campaigns receiver that receives the campaigns for the carousel.
        mCampaignsReceiver = new GetCampaignsReceiver(true) {
            @Override
            public void onSuccess(Campaign[] campaigns) {
                mCampaignsItems = campaigns;
                // setOfferCarousel replaces the carousel contents, so offer carousels already
                // received are appended again afterwards. This keeps campaigns ahead of offer
                // carousels whichever response arrives first.
                mOfferAdapter.setOfferCarousel(mCampaignsItems);
                mReceivedCampaigns = true;

                if (mReceivedCarousel) {
                    mOfferAdapter.addOfferCarousel(mCarouselItems);
                }
            }

            @Override
            public void onError(String errorMessage) {
            }
        };

        // We create the carousel receiver that receives the carousel data for the offers.
        mCarouselReceiver = new GetOffersReceiver(OfferListType.CAROUSEL, true) {
            @Override
            public void onSuccess(OfferAbstract[] offers, OfferListType type, String info) {
                // The cast requires the carousel list to arrive as an OfferCarousel[] array; any
                // other array type throws ClassCastException.
                mCarouselItems = (OfferCarousel[]) offers;
                mOfferAdapter.addOfferCarousel(mCarouselItems);
                mReceivedCarousel = true;
            }

            @Override
            public void onError(String errorMessage, OfferListType type, String info) {
            }
        };

        // We create the saved cards receiver.
        mCardsReceiver = new GetCardsReceiver(true) {
            @Override
            public void onSuccess(Card[] cardList) {
                // mCardsItems keeps its own copy so removals, edits and saved state can work from
                // it. The adapter still gets cardList as delivered, which may be null.
                mCardsItems.clear();

                if (cardList != null && cardList.length > 0) {
                    for (Card item : cardList) {
                        mCardsItems.add(item);
                    }
                }

                mOfferAdapter.setCards(cardList);
                mReceivedCards = true;
            }

            @Override
            public void onError(String errorMessage) {
            }
        };

        // We create the followed offers receiver.
        mOffersReceiver = new GetOffersReceiver(OfferListType.FOLLOWED, true) {
            @Override
            public void onSuccess(OfferAbstract[] items, OfferListType type, String info) {
                PagingView listView;
                if (getListView() instanceof PagingView) {
                    listView = (PagingView) getListView();
                } else {
                    listView = null;
                }
                // A null or empty page marks the end of the followed list, so the next load-more
                // request turns paging off instead of calling the service.
                if (null != items && items.length > 0) {
                    mReceivedAllOffers = false;
                    // We fill the offers list with the offer items set.
                    mOfferAdapter.addOffers((Offer[]) items);
                    if (null != listView) {
                        // We tell the paging library that there may be more items.
                        listView.onFinishLoading(true);
                    }
                } else {
                    mReceivedAllOffers = true;
                    if (null != listView) {
                        // We have got all items and must tell the paging library.
                        listView.onFinishLoading(false);
                    }
                }
                // mOfferItems holds every page loaded so far, as the adapter does.
                mOfferItems = mOfferAdapter.getOffers();
                mReceivedOffers = true;
                setListShown(true);
            }

            @Override
            public void onError(String errorMessage, OfferListType type, String info) {
                setListShown(true);

                // Setting the flag even on failure stops startServices from retrying by itself;
                // the next load-more request clears it and asks again.
                mReceivedOffers = true;
                if (getListView() instanceof PagingView) {
                    PagingView listView = (PagingView) getListView();
                    if (null != listView) {
                        // An error occurred while we was trying to get more items so we stop this.
                        listView.onFinishLoading(false);
                    }
                }
            }
        };

        // We create the carousel push receiver.
        mCarouselPushReceiver = new CarouselPushReceiver() {
            @Override
            public void onSuccessCarousel(int carouselId, int categoryId) {
                // We should refresh the carousel image.
                mReceivedCarousel = false;
                // Only the carousel flag is cleared, so startServices fetches the carousel again
                // along with any list not yet received. Without an adapter (a fragment restored in
                // the back stack has none until its view is made) onActivityCreated fetches it.
                if (null != mOfferAdapter) {
                    startServices();
                }
            }

            @Override
            public void onSuccessCampaign(int campaignId, int voucherId) {
                // We should refresh the campaign image.
                mReceivedCampaigns = false;
                if (null != mOfferAdapter) {
                    startServices();
                }
            }

            @Override
            public void onError(String errorMessage) {

            }
        };
        mCarouselPushReceiver.register(getActivity());

        mRemoveReceiver = new RemoveCardReceiver(false) {
            @Override
            public void onSuccess(int id) {
                if (null == mOfferAdapter || null == mCardsItems) {
                    return;
                }

                Card deleteItem = null;
                // Cards are matched by numeric id and only the first match is removed. The adapter
                // then gets a fresh array of the cards that remain.
                for (Card item : mCardsItems) {
                    if (item.getId() == id) {
                        deleteItem = item;
                        break;
                    }
                }
                if (deleteItem != null) {
                    mCardsItems.remove(deleteItem);

                    // We convert the card list to an array.
                    Card[] cards = new Card[mCardsItems.size()];
                    for (int i = 0; i < mCardsItems.size(); i++) {
                        cards[i] = mCardsItems.get(i);
                    }
                    // We set the cards.
                    mOfferAdapter.setCards(cards);
                }
            }

            @Override
            public void onError(int id, String errorMessage) {

            }
        };

        mEditReceiver = new EditCardReceiver(false) {
            @Override
            public void onSuccess(int cardId, String newCardId, boolean favorite, String note) {
                if (null == mOfferAdapter || null == mCardsItems) {
                    return;
                }

                Card editItem = null;
                // The matching Card is changed in place. Because mCardsItems holds that same
                // object, saved state picks up the new card id and favourite flag.
                for (Card item : mCardsItems) {
                    if (item.getId() == cardId) {
                        editItem = item;
                        break;
                    }
                }
                if (editItem != null) {
                    editItem.setCardId(newCardId);
                    editItem.setFavorite(favorite);
                }
            }

            @Override
            public void onError(int cardId, String newCardId, boolean favorite, String note, String errorMessage) {

            }
        };
    }

    private void createAndSetAdapters() {
        // The adapter is built once and reused when the view is recreated, so it keeps the offers,
        // cards and carousels it already holds.
        if (null == mOfferAdapter) {
            // We create the adapter for the offers and carousel items.
            mOfferAdapter = new HomeRecyclerViewAdapter(getActivity(), getImageFetcher(),
                    null == mOfferItems ? new Offer[0] : mOfferItems,
                    mFragmentReplacer, mOnItemClickListener);

            // We convert the card list to an array.
            Card[] cards = new Card[mCardsItems.size()];
            mCardsItems.toArray(cards);
            // We add the card array and the campaign and offer carousel items.
            mOfferAdapter.setCards(cards);
            mOfferAdapter.setOfferCarousel(mCarouselItems);
            if (null != mCampaignsItems) {
                mOfferAdapter.addOfferCarousel(mCampaignsItems);
            }
        }

        // We set the adapter for the view.
        setListAdapter(mOfferAdapter);
    }

    /**
     * Requests every list whose received flag is false; the matching receiver sets the flag again
     * when its reply arrives.
     */
    private void startServices() {
        // We check if we already has  received the offers.
        int offset = 0;
        if (!mReceivedOffers) {
            // We get the followed offers starting after the ones we already have.
            if (mOfferAdapter != null) {
                // The offset is the number of offers already loaded, so 20 offers in the adapter
                // request the list from offset 20. With no adapter the request starts at 0.
                offset = mOfferAdapter.getOffersItemCount();
            } else {
                offset = 0;
            }
            // The receiver is registered before the service is started, so it is already listening
            // when the service replies.
            mOffersReceiver.register(getActivity());
            GetOffersService.startFollowedService(getActivity(), offset);
        }
        // We check if we should get the campaigns.
        if (!mReceivedCampaigns) {
            // We start the service that gets the campaigns.
            mCampaignsReceiver.register(getActivity());
            GetCampaignsService.startService(getActivity());
        }
        // We check if we should get the carousels.
        if (!mReceivedCarousel) {
            // We start the service that gets the carousels.
            mCarouselReceiver.register(getActivity());
            GetOffersService.startCarouselService(getActivity());
        }
        if (!mReceivedCards) {
            // We start the service that gets the cards.
            mCardsReceiver.register(getActivity());
            GetCardsService.startService(getActivity());
        }
    }

    /**
     * Tells the fragment it should reload all cards on the next call.
     */
    public void reloadCards() {
        // Only the flag and the shown cards are cleared here. The cards are fetched again the next
        // time startServices runs.
        mReceivedCards = false;
        if (mOfferAdapter != null) {
            mOfferAdapter.setCards(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // We save the position in the offer carousel.
        outState.putInt(HEADER_POSITION_KEY, mHeaderPosition);

        // We check if we has got any carousels.
        if (mReceivedCarousel) {
            // Each bundle is written only for data that has arrived, because onCreate reads the
            // presence of a key as the received flag.
            Bundle car = new Bundle();
            OfferCarousel.addOfferCarouselsToBundle(mCarouselItems, car);
            outState.putBundle(CAROUSEL_OFFERS_KEY, car);
        }
        if (mReceivedCampaigns) {
            Bundle cam = new Bundle();
            Campaign.addCampaignsToBundle(mCampaignsItems, cam);
            outState.putBundle(CAMPAIGN_KEY, cam);
        }
        // We check if we has got any cards.
        if (mReceivedCards) {
            Bundle car = new Bundle();

            // We convert the card list to an array.
            Card[] cards = new Card[mCardsItems.size()];
            mCardsItems.toArray(cards);

            Card.addCardsToBundle(cards, car);
            outState.putBundle(CARDS_KEY, car);
        }
        // We check if we has got any offers.
        if (mReceivedOffers) {
            Bundle off = new Bundle();
            // Prefer the adapter, because it holds every loaded page.
            Offer[] offers = null == mOfferAdapter ? mOfferItems : mOfferAdapter.getOffers();
            Offer.addOffersToBundle(offers, off);
            outState.putBundle(OFFERS_KEY, off);
        }

        // We check if any cards been received, and if they have, save the position in the saved cards carousel.
        if (mReceivedCards) {
            outState.putInt(CARD_POSITION_KEY, mCardPosition);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // We unregister all service receivers.
        mCarouselReceiver.unregister(getActivity());
        mCardsReceiver.unregister(getActivity());
        mOffersReceiver.unregister(getActivity());
        mCarouselPushReceiver.unregister(getActivity());
        mCampaignsReceiver.unregister(getActivity());
        mRemoveReceiver.unregister(getActivity());
        mEditReceiver.unregister(getActivity());
        if (null != mGetAllRetailersReceiver) {
            mGetAllRetailersReceiver.unregister(getActivity());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSubFragment() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.home);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NavigationItems getParent() {
        return NavigationItems.HOME;
    }

    private void startRetailersServices() {
        mGetAllRetailersReceiver.register(getActivity());
        GetAllRetailersService.startService(getActivity());
    }

    private void createSelectRetailerReceiver() {
        mGetAllRetailersReceiver = new GetAllRetailersReceiver(true) {
            @Override
            public void onSuccess(final Retailer[] retailers) {
                // The flag is marked on success and on error, so the retailer prompt is not
                // requested again for this MainActivity.
                setIsSelectRetailerReceived(true);

                // The dialog appears only while the fragment is visible and no retailer other than
                // the one named "Jalvafen" is followed.
                if (isVisible() && retailers != null) {
                    boolean isFollowExist = false;
                    for (Retailer item : retailers) {
                        if (item != null && item.isFollowing() && !item.getName().equals("Jalvafen")) {
                            isFollowExist = true;
                            break;
                        }
                    }

                    if (!isFollowExist) { // show dialog
                        ArrayList<Retailer> arr = new ArrayList<Retailer>();

                        if (retailers != null && retailers.length > 0) {
                            for (Retailer item : retailers) {
                                if (item != null && !item.getName().equals("Jalvafen")) { // exclude Jalvafen brand
                                    arr.add(item);
                                }
                            }

                            showSelectRetailDialog(arr);
                        }
                    }
                }

                // The receiver handles one reply and then removes itself.
                if (null != mGetAllRetailersReceiver) {
                    mGetAllRetailersReceiver.unregister(getActivity());
                    mGetAllRetailersReceiver = null;
                }
            }

            @Override
            public void onError(String errorMessage) {
                setIsSelectRetailerReceived(true);
                if (null != mGetAllRetailersReceiver) {
                    mGetAllRetailersReceiver.unregister(getActivity());
                    mGetAllRetailersReceiver = null;
                }
            }
        };
    }

    private void showSelectRetailDialog(final ArrayList<Retailer> retailers) {
        if (retailers != null && retailers.size() > 0) {
            final ArrayList<Integer> followRetailIds = new ArrayList<Integer>();
            final ArrayList<Integer> unfollowRetailIds = new ArrayList<Integer>();

            RetailerMultiChoiceAdapter adapter = new RetailerMultiChoiceAdapter(getActivity(), retailers, null, getImageFetcher());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.filter_retail_dialog_title);
            builder.setAdapter(adapter, null);
            builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    if (followRetailIds != null && followRetailIds.size() > 0) {
                        for (int id : followRetailIds) {
                            FollowRetailerService.startFollowService(getActivity(), id);
                        }
                    }

                    if (unfollowRetailIds != null && unfollowRetailIds.size() > 0) {
                        for (int id : unfollowRetailIds) {
                            FollowRetailerService.startUnfollowService(getActivity(), id);
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing TO DO
                }
            });
            AlertDialog alert = builder.create();
            alert.getListView().setItemsCanFocus(false);
            alert.getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
                    // In multiple choice mode the list view toggles the check before calling this
                    // listener, so isChecked is already the new state. Each id is moved so it sits
                    // in at most one of the two lists.
                    boolean isChecked = textView.isChecked();

                    if (textView.isEnabled()) {
                        // The position indexes retailers directly, so the adapter must list
                        // retailers in the same order as this list.
                        Retailer item = retailers.get(position);

                        if (isChecked) {
                            if (!followRetailIds.contains(item.getId())) {
                                followRetailIds.add(item.getId());
                            }

                            if (unfollowRetailIds.contains(item.getId())) {
                                // The Integer cast selects remove(Object); a plain int would call
                                // remove(int) and treat the retailer id as a list index, so id 7
                                // would drop the eighth entry or throw.
                                unfollowRetailIds.remove((Integer) item.getId());
                            }

                        } else {
                            if (!unfollowRetailIds.contains(item.getId())) {
                                unfollowRetailIds.add(item.getId());
                            }

                            if (followRetailIds.contains(item.getId())) {
                                followRetailIds.remove((Integer) item.getId());
                            }
                        }
                    }
                }
            });

            alert.show();

            // Retailers already followed start checked and already in the follow list. Pressing OK
            // sends a follow request again for every retailer left checked and an unfollow for
            // every one unchecked, while Cancel sends nothing.
            for (int i = 0; i < retailers.size(); i++) {
                if (retailers.get(i).isFollowing()) {
                    followRetailIds.add(retailers.get(i).getId());
                    alert.getListView().setItemChecked(i, true); // checks checkbox of the respective item
                }
            }
        }
    }
}
