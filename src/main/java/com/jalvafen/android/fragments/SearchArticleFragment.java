/*
 * Lists offers that match a search term and the host SearchActivity's filter, loaded from a
 * background service one page at a time. Tapping an offer returns it to the caller as the activity
 * result. startServices requests the page that starts at the number of offers already loaded, and
 * the receiver appends each page. An empty page or an error sets mReceivedOffers, which stops
 * paging. applyFilter and cancelFilter clear the adapter and both flags and load again from index
 * 0, while mReceivingOffers keeps two requests from running at the same time.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.OfferAdapter;
import com.jalvafen.android.communication.receivers.GetOffersReceiver;
import com.jalvafen.android.communication.services.GetOffersService;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.data.FilterPrice;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferAbstract;
import com.jalvafen.android.enums.FilterSort;
import com.jalvafen.android.enums.OfferListType;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.PagingView;
import com.jalvafen.android.listeners.PagingableListener;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.main.SearchActivity;

import java.util.ArrayList;

public class SearchArticleFragment extends JalvafenListFragment
                implements FilterAction {
    private static final String OFFERS_KEY = "offersKey";
    /**
     * Bundle key for the current search term.
     */
    private static final String SEARCH_TERM_KEY = "searchTermKey";

    private OfferAdapter mAdapter;
    private FragmentReplacer mFragmentReplacer;
    private GetOffersReceiver mOffersReceiver;
    /**
     * Holds offers restored in onCreate until the adapter is built.
     */
    private Offer[] mOffersTemp;
    private String mSearchString;

    /**
     * True after an empty page or an error: no further pages are requested, and the paging
     * listener turns off "has more".
     */
    private boolean mReceivedOffers;
    /**
     * True while a request is outstanding; startServices will not issue a second one while it is
     * set.
     */
    private boolean mReceivingOffers = false;

    public static OfferOverviewFragment newInstance() {
        return new OfferOverviewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            mReceivedOffers = savedInstanceState
                            .containsKey(OFFERS_KEY);
            if (mReceivedOffers) {
                mOffersTemp = Offer.getOffersFromBundle(savedInstanceState
                                .getBundle(OFFERS_KEY));
            }
            // Stays null when no term was saved.
            mSearchString = savedInstanceState.getString(
                            SEARCH_TERM_KEY, null);
        }
        createReceivers();
    }

    @Override
    public void onCreateViewExtended(View root, LayoutInflater inflater,
            Bundle savedInstanceState) {
        setListShownNoAnimation(mReceivedOffers);
        // Paging is wired only when the list view implements PagingView; otherwise loads come only
        // from onActivityCreated and the filter calls.
        if (getListView() instanceof PagingView) {
            final PagingView listView = (PagingView) getListView();
            listView.setHasMoreItems(true);
            listView.setPagingableListener(new PagingableListener() {
                @Override
                public void onLoadMoreItems() {
                    // Once an empty page has set mReceivedOffers, the next scroll to the end only
                    // clears "has more" and sends no request.
                    if (mReceivedOffers) {
                        listView.setHasMoreItems(false);
                    } else if (!mReceivingOffers) {
                        startServices();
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createAndSetAdapters();
        // Flags and adapter are reset here, so offers restored in onCreate are cleared again and
        // loading restarts from index 0 with the list hidden.
        mReceivingOffers = false;
        mReceivedOffers = false;
        mAdapter.cancelFilter();
        mAdapter.clearOffers();
        setListShown(false);
        startServices();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mFragmentReplacer = (FragmentReplacer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentReplacer");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mirrors onCreate; when the adapter has not been built yet, the restored array is saved
        // instead.
        if (mReceivedOffers) {
            Bundle off = new Bundle();
            Offer.addOffersToBundle(
                            mAdapter == null ? mOffersTemp : mAdapter
                                            .getOffers(), off);
            outState.putBundle(OFFERS_KEY, off);
        }
        if (mSearchString != null) {
            outState.putString(SEARCH_TERM_KEY, mSearchString);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOffersReceiver.unregister(getActivity());
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        Intent i = new Intent(getActivity(), MainActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("offer", true);
        // The chosen offer goes into a bundle with an "offer" flag under the "extras" key, is set
        // as the RESULT_OK result on an intent for MainActivity, and the activity finishes.
        Offer offer = mAdapter.getItem(position);
        Offer.addOffersToBundle(new Offer[] { offer }, b);
        i.putExtra("extras", b);
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    @Override
    public void applyFilter(String searchText, FilterData filter) {

        // Resets paging so the view expects more items and stops its loading indicator.
        if (getListView() instanceof PagingView) {
            final PagingView listView = (PagingView) getListView();
            listView.setHasMoreItems(true);
            listView.onFinishLoading(false);
        }

        // Clearing is needed because the next start index is the adapter's offer count, so an
        // empty adapter requests from index 0.
        mAdapter.cancelFilter();
        mAdapter.clearOffers();

        // Only the term is stored here; startServices reads the filter itself from SearchActivity.
        mSearchString = searchText;

        // Clearing the busy flag lets startServices issue a new request even if one was still
        // outstanding.
        mReceivingOffers = false;
        mReceivedOffers = false;
        setListShown(false);
        startServices();
    }

    @Override
    public void cancelFilter() {

        if (getListView() instanceof PagingView) {
            final PagingView listView = (PagingView) getListView();
            listView.setHasMoreItems(true);
            listView.onFinishLoading(false);
        }

        mAdapter.cancelFilter();
        mAdapter.clearOffers();

        // Same reset as applyFilter, except that the search term is dropped.
        mSearchString = null;

        mReceivingOffers = false;
        mReceivedOffers = false;
        setListShown(false);
        startServices();
    }
    
    /**
     * Returns null when the fragment is detached or its host is not a SearchActivity.
     */
    private SearchActivity getSearchActivity(){
        SearchActivity result = null;
        
        if(getActivity() != null) {
            if(getActivity() instanceof SearchActivity) {
                result = ((SearchActivity) getActivity());
            }
        }
        return result;        
    }

    private void createReceivers() {
        mOffersReceiver = new GetOffersReceiver(OfferListType.LIST, false) {

            @Override
            public void onSuccess(OfferAbstract[] offers, OfferListType type, String searchTerm) {

                // Replies are handled only while the fragment is visible; otherwise no flag
                // changes.
                if (isVisible()) {
                    PagingView listView = null;
                    if (getListView() instanceof PagingView) {
                        listView = (PagingView) getListView();
                    }

                    // A non-empty page is appended and the view is told more may follow; a null or
                    // empty page marks the end of the results.
                    if (offers != null && offers.length > 0) {
                        mReceivingOffers = false;
                        mAdapter.addOffers((Offer[])offers);
                        if (listView != null) {
                            listView.onFinishLoading(true);
                        }
                    } else {
                        mReceivingOffers = false;
                        mReceivedOffers = true;
                        if (listView != null) {
                            listView.onFinishLoading(false);
                        }
                    }
                    
                    //trigger applying the filter
                    if(mSearchString == null && getSearchActivity().getFilterData() == null) {                        
                        mAdapter.cancelFilter();
                    } else {
                        mAdapter.applyFilter(mSearchString, getSearchActivity().getFilterData());
                    }

                    // The list is revealed after every handled page, whether or not it added
                    // offers.
                    setListShown(true);
                }
            }

            @Override
            public void onError(String errorMessage, OfferListType type, String searchTerm) {
                // An error is treated like the end of the results, so paging stops.
                if (isVisible()) {
                    setListShown(true);
                    mReceivedOffers = true;

                    if (getListView() instanceof PagingView) {
                        PagingView listView = (PagingView) getListView();
                        if (listView != null) {
                            listView.onFinishLoading(false);
                        }
                    }
                }
            }
        };
    }

    private void createAndSetAdapters() {
        if (mAdapter == null) {
            // The restored array is passed as is, null when nothing was restored.
            mAdapter = new OfferAdapter(getActivity(), getImageFetcher(),
                            mOffersTemp);
            mOffersTemp = null;
        }
        setListAdapter(mAdapter);
    }

    private void startServices() {
        if (!mReceivingOffers) {
            mReceivingOffers = true;

            // The next page starts after the offers already loaded, shown or filtered out. With 20
            // loaded, the request starts at index 20.
            int startIndex = 0;
            if (mAdapter != null && mAdapter.getOffers() != null) {
                startIndex = mAdapter.getOffers().length;
            }

            // The receiver is given the current term before it is registered for this request.
            mOffersReceiver.setSearchTerm(mSearchString);

            mOffersReceiver.register(getActivity());                                                       
            
            // Category ids are sent only when the filter lists at least one; sort and price stay
            // null when there is no filter data.
            ArrayList<Integer> filterCategoryIds = null;
            FilterSort sort = null;            
            if (getSearchActivity().getFilterData() != null) {
                if (getSearchActivity().getFilterData().getCategoryIds().size() > 0) {
                    filterCategoryIds = getSearchActivity().getFilterData().getCategoryIds();
                }
                if(getSearchActivity() != null && getSearchActivity().getFilterData() != null) {
                    sort = getSearchActivity().getFilterData().getFilterSort();
                } else {
                    sort = null;
                }
            }
            
            FilterPrice price = null;
            if(getSearchActivity().getFilterData() != null) {
                price = getSearchActivity().getFilterData().getFilterPrices(); 
            }
            
            // Requests one page that starts at startIndex, using the term and the filter parts
            // gathered above.
            GetOffersService.startListCategoryService(
                            getActivity(), filterCategoryIds, mSearchString, startIndex, sort, price);
            
        } else {
            // While a request is outstanding no new one is sent; the list is revealed and the
            // current term and filter are applied to the offers already loaded.
            setListShown(true);
            
            //trigger applying the filter            
            if(mSearchString == null && getSearchActivity().getFilterData() == null) {                        
                mAdapter.cancelFilter();
            } else {
                mAdapter.applyFilter(mSearchString, getSearchActivity().getFilterData());
            }
        }
    }
}
