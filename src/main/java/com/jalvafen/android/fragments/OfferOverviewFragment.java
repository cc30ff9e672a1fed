/*
 * Loads offers page by page from GetOffersService, optionally filtered by a term typed into the
 * action-bar search view. Each request starts at the adapter's current count, and a receiver
 * appends the page it gets back. An empty page or an error marks the list complete. Restored state
 * brings back the search term and, if the list was complete, the offers themselves. Tapping an
 * offer opens OfferDetailFragment.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SearchView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.OfferAdapter;
import com.jalvafen.android.communication.receivers.GetOffersReceiver;
import com.jalvafen.android.communication.services.GetOffersService;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferAbstract;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.enums.OfferListType;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.PagingView;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.PagingableListener;
import com.jalvafen.android.utility.SearchViewFormatter;
import com.jalvafen.android.views.AutoClearingSearchView;

/**
 * This fragment shows a paged list of offers that the user may filter with a search term.
 */
public class OfferOverviewFragment extends JalvafenListFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private static final String OFFERS_KEY = "offersKey";
    private static final String SEARCH_TERM_KEY = "searchTermKey";

    private FragmentReplacer mFragmentReplacer;
    private OfferAdapter offerAdapter;
    private GetOffersReceiver offersReceiver;
    /**
     * True once the end of the list is reached (empty page or error); offers are saved only then,
     * so a restored bundle holding them also sets this.
     */
    private boolean receivedOffers;
    /**
     * Blocks a second request while one is in flight.
     */
    private boolean receivingOffers = false;
    /**
     * Offers restored from state, kept until the adapter is built and then released.
     */
    private Offer[] offersTemp;
    private AutoClearingSearchView mSearchView;
    /**
     * Current filter; onQueryTextChange stores null rather than an empty string.
     */
    private String mSearchString;

    public OfferOverviewFragment() {
    }

    // Here we have a 'Factory Method'
    public static OfferOverviewFragment newInstance() {
        return new OfferOverviewFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mFragmentReplacer = (FragmentReplacer) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // The presence of saved offers doubles as the completed flag.
            receivedOffers = savedInstanceState.containsKey(OFFERS_KEY);
            if (receivedOffers) {
                offersTemp = Offer.getOffersFromBundle(savedInstanceState.getBundle(OFFERS_KEY));
            }
            mSearchString = savedInstanceState.getString(SEARCH_TERM_KEY, null);
        }
        createReceivers();
    }

    @Override
    public void onCreateViewExtended(View root, LayoutInflater inflater, Bundle savedInstanceState) {
        // The list shows at once only for a restored complete list; otherwise it stays in its
        // loading state until the first reply.
        setListShownNoAnimation(receivedOffers);
        if (getListView() instanceof PagingView) {
            final PagingView listView = (PagingView) getListView();
            listView.setHasMoreItems(true);
            // Asks for the next page unless the list is complete, in which case it tells the view
            // no more items follow, or a request is already pending.
            listView.setPagingableListener(new PagingableListener() {
                @Override
                public void onLoadMoreItems() {
                    if (receivedOffers) {
                        listView.setHasMoreItems(false);
                    } else {
                        if (!receivingOffers) {
                            startServices();
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_offer_followed_all;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
        mSearchView = new AutoClearingSearchView(this.getActivity());
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
        mSearchView.setIconifiedByDefault(false);
        MenuItem item = menu.findItem(R.id.action_search);
        item.setActionView(mSearchView);
        // A restored term re-expands the search item and puts the text back without submitting it.
        if (mSearchString != null) {
            String text = mSearchString;
            item.expandActionView();
            mSearchView.setQuery(text, false);
        }
        SearchViewFormatter formatter = new SearchViewFormatter();
        formatter.setSearchIconResource(R.drawable.ic_action_search, true, false)
                .setSearchTextColorResource(android.R.color.white)
                .setSearchBackGroundResource(R.drawable.abc_textfield_search_activated_mtrl_alpha)
                .setSearchCloseIconResource(R.drawable.ic_action_cancel)
                .format(mSearchView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createAndSetAdapters();
        // Clears the in-flight flag so startServices sends a request here, starting at the
        // adapter's current count.
        receivingOffers = false;
        startServices();
    }

    private void createReceivers() {
        offersReceiver = new GetOffersReceiver(OfferListType.LIST, false) {
            @Override
            public void onSuccess(OfferAbstract[] offers, OfferListType type, String searchTerm) {
                PagingView listView = getListView() instanceof PagingView ? (PagingView) getListView() : null;
                // A non-empty page is appended and the view told that more may follow; an empty
                // page ends paging and marks the list complete.
                if (offers != null && offers.length > 0) {
                    receivingOffers = false;
                    offerAdapter.addOffers((Offer[]) offers);
                    if (listView != null) {
                        listView.onFinishLoading(true);
                    }
                } else {
                    receivingOffers = false;
                    receivedOffers = true;
                    if (listView != null) {
                        listView.onFinishLoading(false);
                    }
                }
                setListShown(true);
            }

            @Override
            public void onError(String errorMessage, OfferListType type, String searchTerm) {
                // An error also marks the list complete, so scrolling sends no further requests.
                setListShown(true);
                receivedOffers = true;
                if (getListView() instanceof PagingView) {
                    PagingView listView = (PagingView) getListView();
                    if (listView != null) {
                        listView.onFinishLoading(false);
                    }
                }
            }
        };
    }

    private void createAndSetAdapters() {
        // Built only once; later calls reattach the same adapter so loaded offers survive a
        // recreated view.
        if (offerAdapter == null) {
            offerAdapter = new OfferAdapter(getActivity(), getImageFetcher(), (offersTemp == null ? new Offer[0] : offersTemp));
            offersTemp = null;
        }
        setListAdapter(offerAdapter);
    }

    /**
     * The next page starts at the number of offers already held. Example: with 20 offers in the
     * adapter, the request asks from index 20. A null or empty term is sent as null, meaning no
     * filter.
     */
    private void startServices() {
        if (!receivingOffers) {
            receivingOffers = true;
            int startIndex = 0;
            if (offerAdapter != null) {
                startIndex = offerAdapter.getCount();
            }
            offersReceiver.setSearchTerm(mSearchString);
            offersReceiver.register(getActivity());
            GetOffersService.startListService(getActivity(), mSearchString != null ? (mSearchString.isEmpty() ? null : mSearchString) : null, startIndex, null, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (receivedOffers) {
            Bundle off = new Bundle();
            // Uses offersTemp when the adapter has not been built yet, so restored offers are not
            // lost.
            Offer.addOffersToBundle(offerAdapter == null ? offersTemp : offerAdapter.getOffers(), off);
            outState.putBundle(OFFERS_KEY, off);
        }
        if (mSearchString != null) {
            outState.putString(SEARCH_TERM_KEY, mSearchString);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        offersReceiver.unregister(getActivity());
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        mFragmentReplacer.replaceFragment(OfferDetailFragment.newInstance(getActivity(), offerAdapter.getItem(position)));
    }

    /**
     * If this fragment requires a back button in the action bar.
     *
     * @return Whether the fragment is a sub-fragment
     */
    @Override
    public boolean isSubFragment() {
        return false;
    }

    /**
     * The title of the action bar for this fragment.
     *
     * @return A title represented by a string
     */
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.offers);
    }

    /**
     * Returns the fragment parent
     */
    @Override
    public NavigationItems getParent() {
        return NavigationItems.OFFERS;
    }

    /**
     * Nothing more to do on submit, since the list already follows each text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Empty text maps to null. Nothing happens when the new filter equals the old one, including
     * null to null. On a real change, the adapter's filter and offers are cleared and loading
     * restarts at index 0 with the new term. Before the adapter exists, only the term is stored
     * and the first request uses it.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        if (!((mSearchString == null) && (newFilter == null)) && !((mSearchString != null) && mSearchString.equals(newFilter))) {
            mSearchString = newFilter;
            if (isAdded() && (offerAdapter != null)) {
                offerAdapter.cancelFilter();
                offerAdapter.clearOffers();
                receivingOffers = false;
                setListShown(false);
                receivedOffers = false;
                setListShown(false);
                startServices();
            }
        }
        return true;
    }

    /**
     * Clears the stored term first, then empties the field only if it still holds text.
     */
    @Override
    public boolean onClose() {
        mSearchString = null;
        if (!TextUtils.isEmpty(mSearchView.getQuery())) {
            mSearchView.setQuery(null, true);
        }
        return true;
    }
}
