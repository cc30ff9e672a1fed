package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.enums.NavigationItems;

/**
 * The navigation drawer of MainActivity, a static fragment in its layout. It lists
 * NavigationItems.getVisibleItems() and reports taps to the activity, owns the drawer toggle in
 * the action bar and handles the up button: with the toggle enabled it opens and closes the
 * drawer, otherwise it acts as back.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String SELECTED_POSITION_KEY = "selectedPositionKey";

    /** the host activity, told about every selection */
    private NavigationDrawerCallbacks mCallbacks;

    /** drawer indicator and up arrow in the action bar; created in setUp */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /** position in NavigationItems.getVisibleItems(); HOME (0) when first created */
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationDrawerCallbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(SELECTED_POSITION_KEY);
            mFromSavedInstanceState = true;
        }

        // Opens the first screen. After a restore the activity keeps the fragments it restored,
        // and the flag tells it so.
        selectItem(mCurrentSelectedPosition, mFromSavedInstanceState);

        // The up button is handled in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, false);
            }
        });

        mDrawerListView.setAdapter(new ArrayAdapter<NavigationItems>(getActivity(),
                R.layout.item_navigation_drawer, android.R.id.text1, NavigationItems.getVisibleItems()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                NavigationItems item = getItem(position);
                row.setText(item.getTitleResourceId());
                row.setCompoundDrawablesWithIntrinsicBounds(item.getImageResourceId(), 0, 0, 0);
                return row;
            }
        });
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Connects the fragment to the drawer it sits in. Called by the activity once its layout is
     * set.
     *
     * @param fragmentId   id of this fragment's view in the activity layout (the drawer's panel)
     * @param drawerLayout the drawer that holds that panel
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                // calls onCreateOptionsMenu, which restores the screen's title
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // calls onCreateOptionsMenu, which shows the app's title
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // The drawer's open state is known only after its layout, so the indicator is synced
        // then.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Enabled, the up button shows the drawer indicator and opens the drawer; disabled (on sub
     * screens) it shows the up arrow and goes back.
     */
    public void setDrawerToggleEnabled(boolean enabled) {
        mDrawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * Only highlights the item; the screen is already shown. Items not in the list (OFFERS)
     * highlight the entry that getVisibleOrdinal maps them to.
     */
    public void setSelectedItem(NavigationItems item) {
        mCurrentSelectedPosition = item.getVisibleOrdinal();
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }
    }

    private void selectItem(int position, boolean fromSavedInstanceState) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(NavigationItems.getVisibleItems()[position], fromSavedInstanceState);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_POSITION_KEY, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle reloads its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open the action bar shows the app, not the screen beneath.
        if (isDrawerOpen()) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.app_name);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toggle handles home only while its indicator is enabled; on sub screens the up
            // arrow goes back.
            if (!mDrawerToggle.onOptionsItemSelected(item)) {
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Implemented by the activity that holds the drawer.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Opens the screen of the item picked in the drawer (or of the first item at start).
         *
         * @param item                   the selected item
         * @param fromSavedInstanceState true when the drawer was restored from saved state; the
         *                               activity's restored screens are then already in place
         */
        void onNavigationDrawerItemSelected(NavigationItems item, boolean fromSavedInstanceState);
    }
}
