/*
 * Shows all retailers in an expandable list, split into a Jalvafen group and an Other group, with
 * an action-bar search box that filters the adapter. Retailers are fetched through
 * GetAllRetailersService and delivered to a receiver created in onCreate. Its onSuccess stores
 * them and rebuilds the groups, while onError only ends the loading state. The fetched retailers
 * and the search term are saved across recreation, but coming back from the back stack clears the
 * retailers so they are fetched again. Tapping a retailer opens AddCardDetailFragment through the
 * host's FragmentReplacer.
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
import com.jalvafen.android.adapters.CardAdapter;
import com.jalvafen.android.communication.receivers.GetAllRetailersReceiver;
import com.jalvafen.android.communication.services.GetAllRetailersService;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.data.RetailerArray;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.utility.SearchViewFormatter;
import com.jalvafen.android.views.AutoClearingSearchView;

import java.util.ArrayList;
import java.util.List;

public class AddCardOverviewFragment extends JalvafenExpandableListFragment implements TitleSetter,
        SubFragmentIdentifier, ParentGetter, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    //region Private variables
    private CardAdapter mAdapter;
    private Retailer[] mRetailers;
    /**
     * Set only by a successful fetch in this instance. Restoring mRetailers from saved state
     * leaves it false, so after recreation the adapter starts from the saved retailers while a
     * fresh fetch runs and the list stays in its loading state.
     */
    private boolean mReceivedRetailers;
    private FragmentReplacer mFragmentReplacer;
    private GetAllRetailersReceiver mRetailersReceiver;
    //endregion

    //region Static variables and constants
    private static final String RETAILERS_KEY = "retailersKey";
    private static final String SEARCH_TERM_KEY = "searchTermKey";
    //endregion

    //region Abstract Method Implementations
    //region Creation
    public static AddCardOverviewFragment newInstance() {
        return new AddCardOverviewFragment();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mFragmentReplacer = (FragmentReplacer)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentReplacer");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, and the search box would not
        // appear.
        setHasOptionsMenu(true);
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(RETAILERS_KEY)) {
                mRetailers = Retailer.getRetailersFromBundle(savedInstanceState.getBundle(RETAILERS_KEY));
            }
            // The term is restored before the menu is built, so onCreateOptionsMenu can reopen the
            // search with it.
            mSearchString = savedInstanceState.getString(SEARCH_TERM_KEY, null);
        }
        createReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    private AutoClearingSearchView mSearchView;
    private String mSearchString;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);

        // A new search view is made each time the menu is created and set as the action view of
        // the search item from search_menu.
        mSearchView = new AutoClearingSearchView(getActivity());
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
        mSearchView.setIconifiedByDefault(false);

        MenuItem item = menu.findItem(R.id.action_search);
        item.setActionView(mSearchView);

        // A restored or earlier term expands the item and refills the query without submitting it.
        if(mSearchString != null) {
            String text = mSearchString;
            item.expandActionView();
            mSearchView.setQuery(text, false);
        }

        new SearchViewFormatter()
                .setSearchIconResource(R.drawable.ic_action_search, true, false)
                .setSearchTextColorResource(android.R.color.white)
                .setSearchBackGroundResource(R.drawable.abc_textfield_search_activated_mtrl_alpha)
                .setSearchCloseIconResource(R.drawable.ic_action_cancel)
                .format(mSearchView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tapping the search item moves focus into its search view, while the super call still
        // decides the return value.
        if (item.getItemId() == R.id.action_search && item.getActionView() != null) {
            item.getActionView().requestFocus();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_add_card_overview;
    }

    private void createReceivers() {
        mRetailersReceiver = new GetAllRetailersReceiver(true) {
            @Override
            public void onSuccess(Retailer[] retailers) {
                // The flag is set before updateData because updateData does nothing unless both
                // the flag and the array are present.
                mReceivedRetailers = true;
                mRetailers = retailers;
                updateData();
            }

            @Override
            public void onError(String errorMessage) {
                // On failure the spinner gives way to the list with whatever the adapter already
                // holds; no retry is started here.
                setListShown(true);
            }
        };
    }

    @Override
    public void onCreateViewExtended(View root, LayoutInflater inflater, Bundle savedInstanceState) {
        // Returning from the back stack drops the old data and clears the flag, so the following
        // startServices call fetches again.
        if(isFromBackStack()) {
            mRetailers = null;
            mReceivedRetailers = false;
        }

        setListShownNoAnimation(mRetailers != null && mReceivedRetailers);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before the fetch starts, because onSuccess calls updateData,
        // which uses mAdapter without a null check.
        createAndSetAdapters();
        startServices();
    }

    private void startServices() {
        // The fetch is skipped only when this instance already holds a successful result.
        if(!mReceivedRetailers) {
            mRetailersReceiver.register(getActivity());
            GetAllRetailersService.startService(getActivity(), false);
        }
    }

    private void createAndSetAdapters() {
        // The adapter survives view recreation. Only a new instance builds one, from whatever
        // mRetailers holds at that moment; if it is null, the adapter starts with no groups.
        if(mAdapter == null) {
            mAdapter = new CardAdapter(getActivity(),getRetailerArray());
        }
        setListAdapter(mAdapter);
    }
    /**
     * Builds at most two groups: retailers from getNoCardRetailers under the Jalvafen heading
     * first, then those from getNoJalvafenRetailers under Other. Each group is added only when it
     * is not empty, and a null or empty mRetailers gives an empty array.
     */
    private RetailerArray[] getRetailerArray() {
        List<RetailerArray> arr = new ArrayList<RetailerArray>();

        if(mRetailers != null && mRetailers.length > 0) {
            Retailer[] jalvafenRetailer = Retailer.getNoCardRetailers(mRetailers);
            Retailer[] nonJalvafenRetailer = Retailer.getNoJalvafenRetailers(mRetailers);

            if (jalvafenRetailer != null && jalvafenRetailer.length > 0)
                arr.add(new RetailerArray(getString(R.string.jalvafen_cards), jalvafenRetailer));
            if (nonJalvafenRetailer != null && nonJalvafenRetailer.length > 0)
                arr.add(new RetailerArray(getString(R.string.other), nonJalvafenRetailer));

            // An active search term is applied again to the existing adapter. On the first call
            // from createAndSetAdapters mAdapter is still null, so no filter is applied then.
            if(mSearchString != null && !mSearchString.isEmpty() && mAdapter != null) { mAdapter.applyFilter(mSearchString); }
        }

        return arr.toArray(new RetailerArray[arr.size()]);
    }
    private void updateData() {
        if(mRetailers != null && mReceivedRetailers) {
            mAdapter.setRetailerArrays(getRetailerArray());
            setListShown(true);

            ExpandableListView listView = getListView();
            // Every group is expanded so all retailers show without tapping a heading.
            for(int i=0; i<mAdapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Retailers are saved only after a successful fetch, so a pending or failed fetch leaves
        // the next instance with mRetailers null.
        if(mReceivedRetailers && mRetailers != null) {
            Bundle retailersBundle = new Bundle();
            Retailer.addRetailersToBundle(mRetailers,retailersBundle);
            outState.putBundle(RETAILERS_KEY,retailersBundle);
        }
        if(mSearchString != null) { outState.putString(SEARCH_TERM_KEY,mSearchString); }
    }
    //endregion

    //region Local methods
    @Override
    public boolean onChildViewClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The tapped child is passed as the retailer. The one-argument newInstance means a
        // successful link in the detail screen goes to MY_CARDS. Returning true marks the click as
        // handled.
        mFragmentReplacer.replaceFragment(AddCardDetailFragment.newInstance(mAdapter.getChild(groupPosition, childPosition)));
        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mRetailersReceiver.unregister(getActivity());
    }

    @Override
    public NavigationItems getParent() {
        return NavigationItems.ADD_CARD;
    }
    //endregion

    @Override
    public boolean isSubFragment() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.add_card);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Filtering already follows every text change, so submitting does nothing more than
        // consume the event.
        return true;
    }
    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text becomes null so that "no filter" has a single form. Example: with the term
        // "ab", clearing the box gives null, which differs from "ab", so mSearchString becomes
        // null and applyFilter(null) runs. Clearing again finds both null and calls cancelFilter
        // instead.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Only reapply the filter when it has actually changed.
        if ((mSearchString == null && newFilter == null)
                || (mSearchString != null && mSearchString.equals(newFilter))) {
            if(mSearchString == null && newFilter == null && mAdapter != null) { mAdapter.cancelFilter(); }
            return true;
        }
        mSearchString = newFilter;

        // isAdded keeps the filter from being applied while the fragment is detached; the new term
        // is still stored for later use.
        if(isAdded() && mAdapter != null) { mAdapter.applyFilter(mSearchString); }
        return true;
    }
    @Override
    public boolean onClose() {
        if(mAdapter != null) { mAdapter.cancelFilter(); }
        mSearchString = null;
        // The filter state is already reset above; the query text is cleared only when some text
        // remains.
        if(!TextUtils.isEmpty(mSearchView.getQuery())) {
            mSearchView.setQuery(null, true);
        }
        return true;
    }
    //endregion
}
