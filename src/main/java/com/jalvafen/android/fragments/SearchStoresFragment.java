package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.RetailerAdapter;
import com.jalvafen.android.communication.receivers.GetAllRetailersReceiver;
import com.jalvafen.android.communication.services.GetAllRetailersService;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.main.SearchActivity;

/**
 * Lists all retailers. Tapping one returns it to the calling activity as the result and closes
 * that activity. Search text and filters reach the list through FilterAction.
 */
public class SearchStoresFragment extends JalvafenListFragment implements FilterAction {

    private static final String RETAILERS_KEY = "retailersKey";
    /**
     * The {@link RetailerAdapter} for the list/grid of retailers.
     */
    private RetailerAdapter mAdapter;

    /**
     * The receiver that receives the retailers after the service pulled them from the webservice
     */
    private GetAllRetailersReceiver mReceiver;

    /**
     * A variable that indicates whether this fragment received the retailers or not.
     */
    private boolean mReceivedRetailers;

    /**
     * A variable where, if the retailers are loaded from the bundle after rotation BEFORE the {@link #onActivityCreated(Bundle)} is called,
     * you can store the retailers
     */
    private Retailer[] mRetailersTemp;

    /**
     * The fragment replacer
     */
    private FragmentReplacer mFragmentReplacer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get the retailers from the bundle
        if (savedInstanceState != null) {
            // The key is only written once retailers were received, so its presence also restores
            // the received flag.
            mReceivedRetailers = savedInstanceState.containsKey(RETAILERS_KEY);
            if (mReceivedRetailers) {
                // The adapter does not exist until onActivityCreated, so the retailers wait here.
                // createAndSetAdapters hands them to the adapter and clears this field.
                mRetailersTemp = Retailer.getRetailersFromBundle(savedInstanceState.getBundle(RETAILERS_KEY));
            }
        }

        // Create the receivers
        createReceivers();
    }

    @Override
    public void onCreateViewExtended(View root, LayoutInflater inflater, Bundle savedInstance) {
        // Coming back from the back stack forces a fresh request, because startServices checks
        // this flag.
        if (isFromBackStack()) {
            mReceivedRetailers = false;
        }
        // And set the list shown or not, depending on whether we have already received retailers or not.
        setListShownNoAnimation(mReceivedRetailers);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_search_stores;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Create and set the adapter for the list
        createAndSetAdapters();

        // Start the retrieval of the retailers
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
        // Retailers are saved only once they were received; otherwise the next onCreate finds no
        // key and requests them again. Before the adapter exists, the retailers are still held in
        // mRetailersTemp.
        if (mReceivedRetailers) {
            Bundle ret = new Bundle();
            if (mAdapter == null) {
                Retailer.addRetailersToBundle(mRetailersTemp, ret);
            } else {
                Retailer.addRetailersToBundle(mAdapter.getRetailers(), ret);
            }
            outState.putBundle(RETAILERS_KEY, ret);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mReceiver.unregister(getActivity());
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        Bundle bundle = new Bundle();
        // The chosen retailer is sent back as a one-element array, with the "retailer" flag set,
        // inside the "extras" bundle.
        bundle.putBoolean("retailer", true);
        Retailer retailer = mAdapter.getItem(position);
        Retailer.addRetailersToBundle(new Retailer[]{retailer}, bundle);
        intent.putExtra("extras", bundle);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void applyFilter(String searchText, FilterData filter) {
        // Filter calls that arrive before the adapter exists are ignored. Once data is available,
        // the activity's current filter is applied from startServices or onSuccess.
        if (mAdapter != null) {
            mAdapter.applyFilter(searchText, filter);
        }
    }

    @Override
    public void cancelFilter() {
        if (mAdapter != null) {
            mAdapter.cancelFilter();
        }
    }

    /**
     * Returns null when the host is not a SearchActivity.
     */
    private SearchActivity getSearchActivity() {
        SearchActivity result = null;
        if (getActivity() != null && getActivity() instanceof SearchActivity) {
            result = (SearchActivity) getActivity();
        }
        return result;
    }

    /**
     * Creates the receivers that are needed for the service that requests all the retailers
     */
    private void createReceivers() {
        mReceiver = new GetAllRetailersReceiver(true) {
            @Override
            public void onSuccess(Retailer[] retailers) {
                // Results that arrive while the fragment is not visible are dropped.
                // mReceivedRetailers stays false, so the next startServices requests them again.
                if (isVisible()) {
                    mAdapter.setRetailers(retailers);
                    mReceivedRetailers = true;
                    // The activity's current filter is reapplied to the new data. A null filter
                    // shows the unfiltered list.
                    if (getSearchActivity().getFilterData() != null) {
                        mAdapter.applyFilter(null, getSearchActivity().getFilterData());
                    } else {
                        mAdapter.cancelFilter();
                    }
                    setListShown(true);
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (isVisible()) {
                    // On error the progress view is replaced by whatever the list already holds.
                    // The received flag stays false.
                    setListShown(true);
                }
            }
        };
    }

    /**
     * Creates the adapters for this fragment, and sets them to the views
     */
    private void createAndSetAdapters() {
        if (mAdapter == null) {
            // An empty array stands in when nothing was restored. Clearing mRetailersTemp makes
            // onSaveInstanceState read from the adapter from now on.
            mAdapter = new RetailerAdapter(getActivity(), getImageFetcher(), mRetailersTemp == null ? new Retailer[0] : mRetailersTemp);
            mRetailersTemp = null;
        }

        // And set them to the listview
        setListAdapter(mAdapter);
    }

    /**
     * Starts the services that are needed for this fragment.
     */
    private void startServices() {
        // If this fragment has not received any retailers, perform a new request
        if (!mReceivedRetailers) {
            // Register the receiver
            mReceiver.register(getActivity());
            // Start the service
            GetAllRetailersService.startService(getActivity());
        } else {
            // Make the listview appear
            setListShown(true);
            if (getSearchActivity().getFilterData() != null) {
                mAdapter.applyFilter(null, getSearchActivity().getFilterData());
            } else {
                mAdapter.cancelFilter();
            }
        }
    }

}
