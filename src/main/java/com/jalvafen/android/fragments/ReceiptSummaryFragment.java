/*
 * Lists the user's receipts grouped by retailer, with a search field in the action bar. A service
 * fetches the lists and its receiver hands them to the adapter, while the list stays hidden until
 * then. The received lists, scroll position and search term are saved across recreation, so a
 * restored fragment skips the fetch. A changed search term clears the received flag and fetches
 * again. Tapping a receipt replaces this fragment with a ReceiptDetailFragment for that receipt's
 * IDs.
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
import android.widget.ExpandableListView;
import android.widget.SearchView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.ReceiptSummaryAdapter;
import com.jalvafen.android.communication.receivers.GetAllReceiptsReceiver;
import com.jalvafen.android.communication.services.GetAllReceiptsService;
import com.jalvafen.android.data.RetailerReceipt;
import com.jalvafen.android.data.RetailerReceiptList;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.utility.SearchViewFormatter;
import com.jalvafen.android.views.AutoClearingSearchView;

/**
 * Fragment that displays an expandable list with all the user's receipts.
 * Each group is a retailer, children are receipts.
 */
public class ReceiptSummaryFragment extends JalvafenExpandableListFragment implements TitleSetter,
		SubFragmentIdentifier, ParentGetter, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	private static final String ITEM_KEY = "itemKey";
	private static final String OFFSET_KEY = "offsetKey";
	private static final String RECEIPTS_KEY = "receiptsKey";
	private static final String SEARCH_TERM_KEY = "searchTermKey";

	public static ReceiptSummaryFragment newInstance() {
		return new ReceiptSummaryFragment();
	}

	private GetAllReceiptsReceiver mReceiver;
	private ReceiptSummaryAdapter mAdapter;
	private FragmentReplacer mFragmentReplacer;
	/**
	 * True once lists are held; it decides whether the list starts shown, whether lists are saved
	 * and whether startServices fetches.
	 */
	private boolean mReceivedReceipts;
	/**
	 * Holds restored lists only until createAndSetAdapters passes them to the adapter and nulls
	 * this field.
	 */
	private RetailerReceiptList[] mReceiptsTemp;
	private int mOffset;
	private int mFirstVisiblePosition;
	private String mSearchString;
	private AutoClearingSearchView mSearchView;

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
		if (savedInstanceState != null) {
			// The presence of saved lists alone marks them as received, so no fetch follows.
			mReceivedReceipts = savedInstanceState.containsKey(RECEIPTS_KEY);
			if (mReceivedReceipts) {
				mReceiptsTemp = RetailerReceiptList.getRetailerReceiptListsFromBundle(savedInstanceState
						.getBundle(RECEIPTS_KEY));
			}
			// A missing key reads as 0, which restores the list to its top.
			mOffset = savedInstanceState.getInt(OFFSET_KEY);
			mFirstVisiblePosition = savedInstanceState.getInt(ITEM_KEY);
			mSearchString = savedInstanceState.getString(SEARCH_TERM_KEY, null);
		}
		
		createReceivers();
	}

	@Override
	public void onCreateViewExtended(View root, LayoutInflater inflater, Bundle savedInstanceState) {
		// The list appears at once only when restored lists exist; otherwise the loading state
		// shows until the receiver answers.
		setListShownNoAnimation(mReceivedReceipts);
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_receipt_summary;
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
		
		//Retain search item after rotation
		if (mSearchString != null) {
			// The listener callbacks set mSearchString, so the term is copied before expanding and
			// setting the query.
			String text = mSearchString;
			item.expandActionView();
			// Passing false sets the text without submitting; the resulting text change matches
			// mSearchString and so starts no new fetch.
			mSearchView.setQuery(text, false);
		}
		
		new SearchViewFormatter().setSearchIconResource(R.drawable.ic_action_search, true, false).setSearchTextColorResource(android.R.color.white).setSearchBackGroundResource(R.drawable.abc_textfield_search_activated_mtrl_alpha).setSearchCloseIconResource(R.drawable.ic_action_cancel).format(mSearchView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before the receiver's onSuccess uses it, and the saved scroll
		// position is applied only after the adapter is set.
		createAndSetAdapters();
		getListView().setSelectionFromTop(mFirstVisiblePosition, mOffset);
		startServices();
	}

	@Override
	public void onPause() {
		super.onPause();
		ExpandableListView listView = getListView();

		if (listView != null) {
			mFirstVisiblePosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			// The offset is the top of the first visible child, e.g. -20 when that row is scrolled
			// 20 pixels out of view; with no child it is 0.
			mOffset = (v == null) ? 0 : v.getTop();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mReceivedReceipts) {
			Bundle ret = new Bundle();
			// Before onActivityCreated creates the adapter, the restored lists still sit in
			// mReceiptsTemp, so those are saved instead.
			RetailerReceiptList.addRetailerReceiptListsToBundle(
					(mAdapter == null ? mReceiptsTemp : mAdapter.getRetailerReceiptLists()), ret);
			outState.putBundle(RECEIPTS_KEY, ret);
			outState.putInt(ITEM_KEY, mFirstVisiblePosition);
			outState.putInt(OFFSET_KEY, mOffset);
		}
		if (mSearchString != null) {
			outState.putString(SEARCH_TERM_KEY, mSearchString);
		}
	}

	/**
	 * Create the receiver used by this fragment.
	 */
	private void createReceivers() {
		mReceiver = new GetAllReceiptsReceiver(true) {
			@Override
			public void onSuccess(RetailerReceiptList[] retailerReceiptLists, String searchTerm) {
				mAdapter.setRetailerReceiptLists(retailerReceiptLists);
				setListShown(true);
				mReceivedReceipts = true;
			}

			@Override
			public void onError(String errorMessage, String searchTerm) {
				// The list is shown but mReceivedReceipts stays false, so a recreated fragment
				// fetches again.
				setListShown(true);
			}
		};
	}

	/**
	 * Creates and sets adapters used by this fragment
	 */
	private void createAndSetAdapters() {
		// The adapter is built once, starting from restored lists or an empty array, and reused
		// when the view is recreated.
		if (mAdapter == null) {
			mAdapter = new ReceiptSummaryAdapter(getActivity(), getImageFetcher(),
					(mReceiptsTemp == null ? new RetailerReceiptList[0] : mReceiptsTemp));
			mReceiptsTemp = null;
		}
		setListAdapter(mAdapter);
	}

	/**
	 * Starts the services used by this fragment.
	 */
	private void startServices() {
		if (!mReceivedReceipts) {
			mReceiver.setSearchTerm(mSearchString);
			mReceiver.register(getActivity());
			// An empty search term is sent as null, the same as no term.
			GetAllReceiptsService.startService(getActivity(), mSearchString != null
					&& !mSearchString.isEmpty() ? mSearchString : null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mReceiver.unregister(getActivity());
	}

	@Override
	public boolean onChildViewClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		RetailerReceipt retailerReceipt = mAdapter.getChild(groupPosition, childPosition);
		// The detail fragment gets only IDs and fetches the receipt and retailer itself.
		mFragmentReplacer.replaceFragment(ReceiptDetailFragment.newInstance(retailerReceipt.getId(),
				retailerReceipt.getRetailerId()));
		return true;
	}

	@Override
	public boolean isSubFragment() {
		return false;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.receipts);
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.RECEIPTS;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text counts as no filter, so clearing the field and having no term compare equal
		// below.
		String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
		// Goes on only when the term really changes: null to null or "ab" to "ab" stop here, while
		// "ab" to null or null to "a" continue.
		if ((mSearchString != null || newFilter != null)
				&& !(mSearchString != null && mSearchString.equals(newFilter))) {
			mSearchString = newFilter;
			// Before the adapter exists, only the term is stored, and startServices in
			// onActivityCreated picks it up.
			if (isAdded() && mAdapter != null) {

				setListShown(false);
				// Clearing the flag is what lets startServices fetch again with the new term.
				mReceivedReceipts = false;
				setListShown(false);
				startServices();
			}
		}
		return true;
	}

	@Override
	public boolean onClose() {
		// The stored term is cleared first, so the text change caused by emptying the field finds
		// no change.
		mSearchString = null;
		if (!TextUtils.isEmpty(mSearchView.getQuery())) {
			mSearchView.setQuery(null, true);
		}
		return true;
	}
}
