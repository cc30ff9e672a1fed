/*
 * Shows one retailer's locations as a list and opens a location intent for the tapped row. The
 * retailer travels in the fragment arguments as a nested bundle written by newInstance and rebuilt
 * in onCreate, so newInstance is the required way to create this fragment. The adapter is built
 * from that retailer once the activity exists, and clicks read their rows back from the same
 * adapter. It reports itself as a sub-screen under the retailers navigation item.
 */
package com.jalvafen.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.LocationAdapter;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.utility.DataUtilities;

/**
 * A fragment for displaying the locations of a retailer. Selecting a location
 * starts a location intent for it.
 * 
 */
public class LocationsFragment extends JalvafenListFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter {
	private static final String RETAILER_KEY = "retailerKey";

	private Retailer retailer;
	private LocationAdapter adapter;

	/**
	 * Nests the retailer's own bundle under one key so that it is kept along with the arguments
	 * when the fragment is re-created.
	 */
	public static LocationsFragment newInstance(Retailer retailer) {
		LocationsFragment fragment = new LocationsFragment();

		Bundle bundle = new Bundle();
		Bundle retailerBundle = new Bundle();

		retailer.addToBundle(retailerBundle);

		bundle.putBundle(RETAILER_KEY, retailerBundle);

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();

		if (bundle != null && bundle.containsKey(RETAILER_KEY)) {
			retailer = new Retailer(bundle.getBundle(RETAILER_KEY));
		} else {
			// Failing here keeps retailer non-null for onActivityCreated and for the click handler
			// that depends on the adapter built from it.
			throw new IllegalArgumentException("Arguments were missing");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		adapter = new LocationAdapter(getActivity(), retailer.getLocations());
		setListAdapter(adapter);
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_locations;
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		DataUtilities.startLocationIntent(getActivity(), adapter.getItem(position));
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.RETAILERS;
	}

	@Override
	public boolean isSubFragment() {
		return true;
	}

	@Override
	public String getTitle(Context context) {
		// The retailer's name is the title; the string resource is used only when no retailer has
		// been read yet.
		return (retailer != null) ? retailer.getName() : context.getString(R.string.locations);
	}
}
