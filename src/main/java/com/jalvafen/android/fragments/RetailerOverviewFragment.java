/*
 * Shows a list of retailers fetched by a background service and keeps that list across fragment
 * recreation. onCreate restores any saved retailers into a temporary array and builds the result
 * receiver. onActivityCreated then builds the adapter from that array and starts the service only
 * when no retailers are held yet. The receiver fills the adapter and reveals the list. Tapping a
 * row hands an offer fragment for that retailer to the host activity, which must implement
 * FragmentReplacer.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.RetailerAdapter;
import com.jalvafen.android.communication.receivers.GetAllRetailersReceiver;
import com.jalvafen.android.communication.services.GetAllRetailersService;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;

public class RetailerOverviewFragment extends JalvafenListFragment implements
        TitleSetter, SubFragmentIdentifier, ParentGetter {

    /**
     * Bundle key for the saved retailers; whether it is present in saved state is what marks the
     * retailers as already loaded.
     */
    private static final String RETAILERS_KEY = "retailersKey";

    private RetailerAdapter mAdapter;
    private FragmentReplacer mFragmentReplacer;

    /**
     * True once retailers are held, either from the service or from a restored bundle; it decides
     * both whether to fetch and whether to save.
     */
    private boolean mReceivedRetailers;
    private GetAllRetailersReceiver mReceiver;
    /**
     * Holds retailers restored in onCreate until createAndSetAdapters hands them to the adapter
     * and clears the field.
     */
    private Retailer[] mRetailersTemp;

    public static RetailerOverviewFragment newInstance() {
        return new RetailerOverviewFragment();
    }

    public RetailerOverviewFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is the check that the host implements FragmentReplacer, which list clicks
            // rely on; any other host fails here at attach time.
            mFragmentReplacer = (FragmentReplacer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentReplacer");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        if (savedInstanceState != null) {
            // Only the key's presence is tested, because onSaveInstanceState writes it only after
            // retailers were received.
            mReceivedRetailers = savedInstanceState
                            .containsKey(RETAILERS_KEY);
            if (mReceivedRetailers) {
                mRetailersTemp = Retailer.getRetailersFromBundle(savedInstanceState
                                .getBundle(RETAILERS_KEY));
            }
        }
        // Built here so that startServices and onDestroy always find a receiver.
        createReceivers();
    }

    @Override
    public void onCreateViewExtended(View root, LayoutInflater inflater,
            Bundle savedInstance) {
        // When the view is rebuilt from the back stack the flag is cleared, so the list stays
        // hidden and startServices fetches the retailers again.
        if (isFromBackStack()) {
            mReceivedRetailers = false;
        }
        setListShownNoAnimation(mReceivedRetailers);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_retailer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createAndSetAdapters();
        startServices();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mReceivedRetailers) {
            Bundle ret = new Bundle();
            // Before onActivityCreated no adapter exists yet, so the restored array is saved
            // instead, and the data survives a second recreation.
            if (mAdapter == null) {
                Retailer.addRetailersToBundle(mRetailersTemp, ret);
            } else {
                Retailer.addRetailersToBundle(mAdapter.getRetailers(), ret);
            }
            outState.putBundle(RETAILERS_KEY, ret);
        }

    }

    private void createReceivers() {
        // onSuccess replaces the adapter contents and sets the flag; onError only reveals the
        // list, so the flag stays false and a later startServices requests again.
        mReceiver = new GetAllRetailersReceiver(true) {

            @Override
            public void onSuccess(Retailer[] retailers) {
                mAdapter.setRetailers(retailers);

                mReceivedRetailers = true;
                setListShown(true);
            }

            @Override
            public void onError(String errorMessage) {
                setListShown(true);
            }
        };
    }

    private void createAndSetAdapters() {
        if (mAdapter == null) {
            // An empty array stands in when nothing was restored; the field is then nulled so
            // later saves read from the adapter.
            mAdapter = new RetailerAdapter(getActivity(), getImageFetcher(),
                                    mRetailersTemp == null ? new Retailer[0]
                                                    : mRetailersTemp);
            mRetailersTemp = null;
        }
        setListAdapter(mAdapter);
    }

    private void startServices() {
        if (!mReceivedRetailers) {
            // The receiver is registered before the service is started, so the reply has a
            // listener.
            mReceiver.register(getActivity());
            GetAllRetailersService.startService(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mReceiver.unregister(getActivity());
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // The position indexes the adapter's retailer array directly; the replacer gets the new
        // fragment, a tag and true.
        mFragmentReplacer
                        .replaceFragment(OfferRetailerFragment
                                        .newInstance(getActivity(), mAdapter.getRetailers()[position]),
                                                        "OfferRetailerFragment",
                                                        true);
    }

    @Override
    public boolean isSubFragment() {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.retailers);
    }

    @Override
    public NavigationItems getParent() {
        return NavigationItems.RETAILERS;
    }

}
