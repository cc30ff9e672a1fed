/*
 * Lists the user's saved offers page by page, with a search box that restarts the list whenever
 * the term changes. startServices registers GetOffersReceiver and asks GetOffersService for the
 * page starting at the adapter's item count. The receiver appends each non-empty page, and an
 * empty page or an error marks the list complete. mReceivingOffers blocks a second request while
 * one is pending, and mReceivedOffers records completion, which stops the paging listener and lets
 * the offers be saved. The offers and the search term go into the instance state, and restored
 * offers wait in mOffersTemp until the adapter is created.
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

import java.util.ArrayList;

public class OfferSavedFragment extends JalvafenListFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter, SearchView.OnQueryTextListener, SearchView.OnCloseListener{
	//Constants
	private static final String OFFERS_KEY = "offersKey";
	private final static String SEARCH_TERM_KEY = "searchTermKey";

	//UI-components;
	private AutoClearingSearchView mSearchView;
	//Local variables
	private OfferAdapter mAdapter;
	/**
	 * Holds restored offers until createAndSetAdapters passes them to the new adapter, then is set
	 * to null.
	 */
	private Offer[] mOffersTemp;
	private FragmentReplacer mFragmentReplacer;
	private GetOffersReceiver mOffersReceiver;
	private String mSearchString;
	/**
	 * True from the start of a request until its success or error callback.
	 */
	private boolean mReceivingOffers = false;
	/**
	 * True once an empty page or an error has ended paging; only then are the offers saved.
	 */
	private boolean mReceivedOffers;

	public static OfferSavedFragment newInstance(){
		return new OfferSavedFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mFragmentReplacer = (FragmentReplacer) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null){
			// The key exists only if the previous instance had finished loading every page.
			this.mReceivedOffers = savedInstanceState.containsKey(OFFERS_KEY);
			if (this.mReceivedOffers){
				this.mOffersTemp = Offer.getOffersFromBundle(savedInstanceState.getBundle(OFFERS_KEY));
			}
			mSearchString = savedInstanceState.getString(SEARCH_TERM_KEY, null);
		}
		createReceivers();
	}

	@Override
	public void onCreateViewExtended(View root, LayoutInflater inflater, Bundle savedInstanceState) {
		// A view rebuilt from the back stack starts hidden until the reload begun in
		// onActivityCreated answers.
		if (isFromBackStack()){
			mReceivedOffers = false;
		}
		// Without animation, a restored complete list appears at once; otherwise the loading
		// layout shows.
		setListShownNoAnimation(mReceivedOffers);
		// Paging is wired only when the list view implements PagingView.
		if (getListView() instanceof PagingView){
			final PagingView listView = (PagingView) getListView();
			listView.setHasMoreItems(true);
			listView.setPagingableListener(new PagingableListener() {
				@Override
				public void onLoadMoreItems() {
					// Once every page is in, paging is switched off; otherwise the next page is
					// requested unless one is already pending.
					if (mReceivedOffers){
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
		return R.layout.fragment_offer_saved;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search_menu, menu);
		mSearchView = new AutoClearingSearchView(getActivity());
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);
		mSearchView.setIconifiedByDefault(false);
		MenuItem item = menu.findItem(R.id.action_search);
		item.setActionView(mSearchView);
		
		// Restores a saved term by expanding the search action and putting the text back without
		// submitting it.
		if (this.mSearchString != null){
					String text = mSearchString;
					item.expandActionView();
					mSearchView.setQuery(text, false);
		}

		SearchViewFormatter formatter = new SearchViewFormatter();
		formatter.setSearchIconResource(R.drawable.ic_action_search, true, false ). 
						setSearchTextColorResource(android.R.color.white).
						setSearchBackGroundResource(R.drawable.abc_textfield_search_activated_mtrl_alpha).
						setSearchCloseIconResource(R.drawable.ic_action_cancel).format(mSearchView);
		
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:

			break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each activity creation clears the adapter and reloads from offset 0, even after a
		// restore; mReceivingOffers is reset first so startServices is not blocked by an earlier
		// view's request.
		createAndSetAdapters();
		this.mReceivingOffers = false;
		mAdapter.cancelFilter();
		mAdapter.clearOffers();
		startServices();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mReceivedOffers){
			Bundle off = new Bundle();
			// Before the adapter exists, the restored array is saved back unchanged.
			Offer.addOffersToBundle(mAdapter == null ? mOffersTemp : mAdapter.getOffers(), off);
			outState.putBundle(OFFERS_KEY, off);	
		}
		if (this.mSearchString != null){
			outState.putString(SEARCH_TERM_KEY, mSearchString);
		}
	}

	//Private methods
	private void createReceivers() {
		mOffersReceiver = new GetOffersReceiver(OfferListType.SAVED, false) {
			@Override
			public void onSuccess(OfferAbstract[] offers, OfferListType offerType, String searchTerm) {
				final PagingView listView ;
				if (getListView() instanceof PagingView){
					listView = (PagingView) getListView();
				} else {
					listView = null;
				}
				// A non-empty page is appended and leaves paging on. A null or empty page ends
				// paging.
				if (offers != null && offers.length > 0){
					mReceivingOffers = false;
					ArrayList<Offer> list = new ArrayList<Offer>();
					for (int i=0; i < offers.length; i++){
						list.add((Offer) offers[i]);
					}
					mAdapter.addOffers((Offer[]) offers);
					if (listView !=null){
						listView.onFinishLoading(true);
					}
				} else {
					mReceivingOffers = false;
					mReceivedOffers = true;
					if (listView != null){
						listView.onFinishLoading(false);
					}
				}
				// Runs after every page, so the loading layout goes away on the first response.
				setListShown(true);
			}

			@Override
			public void onError(String errorMessage, OfferListType offerListType,String searchterm) {
				// The request is over either way. The rest is ignored unless visible. Otherwise an
				// error ends paging, the same as an empty page.
				mReceivingOffers = false;
				if (isVisible()){
					setListShown(true);
					OfferSavedFragment.this.mReceivedOffers = true;
					if (getListView() instanceof PagingView){
						final PagingView listView = (PagingView) getListView();
						if (listView != null){
							listView.onFinishLoading(false);
						}
					}
				}
			}
		};
	}

	private void createAndSetAdapters() {
		if (mAdapter == null){
			// Created once per fragment instance, so a rebuilt view reuses the same adapter and
			// its offers.
			this.mAdapter = new OfferAdapter(getActivity(), getImageFetcher(), mOffersTemp == null ? new Offer[0] : mOffersTemp);
			mOffersTemp = null;
		}
		setListAdapter(mAdapter);
	}

	private void startServices() {
		// For example, the first call on an empty adapter asks from offset 0, and after a 20-item
		// page the next asks from 20. While a request is pending, the call only shows the list.
		if (!mReceivingOffers){
			this.mReceivingOffers = true;
			int count = 0;
			if (mAdapter != null){
				count = mAdapter.getCount();
			}
			this.mOffersReceiver.setSearchTerm(this.mSearchString);
			this.mOffersReceiver.register(this.getActivity());
			// A null or empty term is sent as null.
			GetOffersService.startSavedService(this.getActivity(), count, this.mSearchString == null || this.mSearchString.isEmpty() ? null : this.mSearchString);
		} else {
			setListShown(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Registered again on each startServices call but unregistered only here.
		this.mOffersReceiver.unregister(this.getActivity());
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		// Opens the clicked offer's detail through the host's FragmentReplacer.
		mFragmentReplacer.replaceFragment(OfferDetailFragment.newInstance(getActivity(), mAdapter.getItem(position)));
	}

	@Override
	public boolean isSubFragment() {
		return false;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.saved);
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.SAVED;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text counts as no term. For example, null to "a" restarts, "a" to "a" does not,
		// and "a" to "" sets null and restarts. If the fragment is not added or has no adapter,
		// only the term is stored for the next startServices.
		String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
		if ((mSearchString == null && newFilter != null) || (mSearchString != null && !mSearchString.equals(newFilter))) {
			mSearchString = newFilter;
			if (isAdded() && mAdapter != null){
				mAdapter.cancelFilter();
				mAdapter.clearOffers();
				// Both flags are cleared so startServices sends a fresh request from offset 0,
				// even while an older one is pending.
				mReceivingOffers = false;
				mReceivedOffers = false;
				setListShown(false);
				startServices();
			}
		}
		return true;
	}

	@Override
	public boolean onClose() {
		// The term is cleared first, so if the cleared query reaches onQueryTextChange it finds
		// null already and starts no reload.
		mSearchString = null;
		if (!TextUtils.isEmpty(mSearchView.getQuery())) {
			mSearchView.setQuery(null, true);
		}
		return true;
	}
}
