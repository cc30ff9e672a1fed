/*
 * Shows the offers of one category in a paged recycler list. startServices registers
 * GetOffersReceiver and starts GetOffersService for the category, passing the number already
 * loaded as the start index along with sort and price from the current FilterData. The receiver
 * appends each non-empty page; an empty page or an error marks the list complete, and paging then
 * stops. mReceivingOffers keeps requests from overlapping, and a complete list is saved to the
 * state bundle and restored without fetching again. Tapping an offer returns it as the activity
 * result inside SearchActivity, or otherwise opens its detail.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.RecyclerOfferAdapter;
import com.jalvafen.android.communication.receivers.GetOffersReceiver;
import com.jalvafen.android.communication.services.GetOffersService;
import com.jalvafen.android.data.Category;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.data.FilterPrice;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferAbstract;
import com.jalvafen.android.enums.FilterSort;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.enums.OfferListType;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.interfaces.FilterDataProvide;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.PagingView;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.PagingableListener;
import com.jalvafen.android.main.App;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.main.SearchActivity;

import java.util.ArrayList;

public class CategoriesThirdLevelFragment extends JalvafenRecyclerViewFragment
		implements FilterAction, TitleSetter, SubFragmentIdentifier, ParentGetter {

	/**
	 * Argument key for the id of the category whose offers are listed.
	 */
	public static final String CATEGORY_ID = "categoryId";

	/**
	 * Saved-state key for the offer bundle; it is written only once the list is complete.
	 */
	private static final String OFFERS_KEY = "offersKey";

	public static final String FRAGMENT_KEY = CategoriesThirdLevelFragment.class
			.getSimpleName();

	private RecyclerOfferAdapter mAdapter;

	/**
	 * True once an empty page or an error has ended paging, or a complete list was restored.
	 */
	private boolean mReceivedOffers;
	/**
	 * Offers restored from saved state; they become the adapter's initial content.
	 */
	private Offer[] mOffers;

	private GetOffersReceiver mOffersReceiver;
	
	private FilterDataProvide mFilterDataProvide = null;

	private FragmentReplacer mFragmentReplacer;

	/**
	 * True while a request is in flight, so paging and startServices do not start another.
	 */
	private boolean mReceivingOffers = false;
	
	private int mCategoryId = 0;

	public static CategoriesThirdLevelFragment newInstance() {

		return new CategoriesThirdLevelFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			// The key's presence alone marks the list as complete, since onSaveInstanceState
			// writes it only in that case.
			mReceivedOffers = savedInstanceState.containsKey(OFFERS_KEY);
			if (mReceivedOffers) {
				mOffers = Offer.getOffersFromBundle(savedInstanceState
						.getBundle(OFFERS_KEY));
			}
		}
		
		if(getArguments() != null && getArguments().containsKey(CATEGORY_ID)){
			mCategoryId = getArguments().getInt(CATEGORY_ID);
		}

		// The receiver is created once here, registered in startServices and unregistered in
		// onDestroy.
		createReceivers();
	}

	@Override
	public void onCreateViewExtended(final View view,
			LayoutInflater inflater, Bundle savedInstanceState) {
		// A restored complete list is shown immediately without the loading state.
		setListShownNoAnimation(mReceivedOffers);

		if (getListView() instanceof PagingView) {
			final PagingView listView = (PagingView)getListView();
			// Paging assumes more items until onLoadMoreItems finds the list complete; otherwise
			// it starts a fetch unless one is already running.
			listView.setHasMoreItems(true);
			listView.setPagingableListener(new PagingableListener() {

				@Override
				public void onLoadMoreItems() {
					if (mReceivedOffers)
						listView.setHasMoreItems(false);
					else {
						if (!mReceivingOffers) {
							startServices();
						}
					}

				}
			});
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_offer_followed_all_recycler;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(getActivity() instanceof FilterDataProvide)
			mFilterDataProvide = (FilterDataProvide)getActivity();

		createAndSetAdapters();

		// A finished list restored from saved state is shown as it is.
		if (savedInstanceState != null && mReceivedOffers) {
			return;
		}
		mReceivingOffers = false;
		mReceivedOffers = false;
		mAdapter.clearOffers();
		setListShown(false);
		startServices();
	}

	private RecyclerOfferAdapter.OnItemClickListener mOnItemClickListener = new RecyclerOfferAdapter.OnItemClickListener() {

		@Override
		public void onItemClick(Offer offer) {
			if (offer != null) {
				// Inside SearchActivity the chosen offer goes back to the caller as the result,
				// under an "offer" flag and an "extras" bundle, and the activity finishes.
				if(getActivity() instanceof SearchActivity){
					Intent intent = new Intent(getActivity(), MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("offer", true);
					Offer.addOffersToBundle(new Offer[]{offer}, bundle);
					intent.putExtra("extras", bundle);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}						
				else
					mFragmentReplacer.replaceFragment(OfferDetailFragment
						.newInstance(getActivity(), offer));
			}
		}
	};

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
		if (mReceivedOffers) {
			Bundle off = new Bundle();
			// Saves the adapter's offers when it exists, else the restored array.
			Offer[] offers = mAdapter == null ? mOffers : mAdapter.getOffers();
			Offer.addOffersToBundle(offers, off);
			outState.putBundle(OFFERS_KEY, off);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mOffersReceiver != null)
			mOffersReceiver.unregister(getActivity());
	}

	@Override
	public void applyFilter(String searchQuery, FilterData filter) {
		// Filters only the offers already loaded; no new request is made.
		if (mAdapter != null) {
			mAdapter.applyFilter(searchQuery, filter);
		}
	}

	@Override
	public void cancelFilter() {
		if (mAdapter != null) {
			mAdapter.cancelFilter();
		}
	}

	private void createReceivers() {
		mOffersReceiver = new GetOffersReceiver(
				OfferListType.LIST, false) {

			@Override
			public void onSuccess(OfferAbstract[] offers, OfferListType type, String filter) {
				// The request is over even when its result is ignored, so paging can ask again.
				mReceivingOffers = false;
				// A result arriving while the fragment is not visible is dropped: nothing is
				// appended and the list is not marked complete.
				if (isVisible()){
					PagingView listView = null;
					if(getListView() instanceof PagingView)
					listView = (PagingView) getListView();

					// A non-empty page is appended and tells paging more may follow; an empty page
					// marks the list complete.
					if (offers != null
							&& offers.length > 0) {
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
					
					// Reapplies the current filter so newly added offers obey it.
					if (mFilterDataProvide != null){
						if(mFilterDataProvide.getFilterData() != null)
							mAdapter.applyFilter(null, mFilterDataProvide.getFilterData());
						else
							mAdapter.cancelFilter();
					}
					setListShown(true);					
				}
			}

			@Override
			public void onError(String errorMessage, OfferListType type, String filter) {
				// An error also marks the list complete, so paging stops instead of retrying.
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
		// The adapter is built once, seeded with restored offers or an empty array.
		if (mAdapter == null) {
			mAdapter = new RecyclerOfferAdapter(getActivity(),
					getImageFetcher(),
					mOffers == null ? new Offer[0] : mOffers, mFragmentReplacer,
					mOnItemClickListener);
		}
		setListAdapter(mAdapter);
	}

	private void startServices() {
		// Only starts a request when none is in flight; otherwise it just shows the list and
		// reapplies the filter.
		if (!mReceivingOffers) {
			mReceivingOffers = true;
			int startIndex = 0;
			// The next page starts after the offers already loaded, e.g. with 20 loaded the
			// request starts at index 20.
			if(mAdapter != null)
				startIndex = mAdapter.getOffersItemCount();
			mOffersReceiver.register(getActivity());
			ArrayList<Integer> categories = new ArrayList<Integer>();
			categories.add(mCategoryId);
			FilterSort filterSort = null;
			if(mFilterDataProvide!=null && mFilterDataProvide.getFilterData()!=null)
				filterSort = mFilterDataProvide.getFilterData().getFilterSort();
			FilterPrice filterPrice = null;
			if(mFilterDataProvide!=null && mFilterDataProvide.getFilterData()!=null)
				filterPrice = mFilterDataProvide.getFilterData().getFilterPrices();
			GetOffersService.startListCategoryService(getActivity(), categories, startIndex, filterSort, filterPrice);
		} else {
			setListShown(true);		
			if (mFilterDataProvide != null){
				if(mFilterDataProvide.getFilterData() != null)
					mAdapter.applyFilter(null, mFilterDataProvide.getFilterData());
				else
					mAdapter.cancelFilter();
			}
		}
	}

	@Override
	public App getApp() {
		// Casts the application context to App.
		return (App) getActivity().getApplicationContext();
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.CATEGORIES;
	}

	@Override
	public boolean isSubFragment() {
		return true;
	}

	@Override
	public String getTitle(Context context) {
		// Titles the screen with the category's name, or the generic categories string if the id
		// is not in the tree.
		Category category = CategoriesFirstLevelFragment.sCategoryRoot.getCategory(mCategoryId);
		if (category != null)
			return category.getTitle();
		else
			return context.getString(R.string.categories);
	}

}
