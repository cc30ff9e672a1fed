/*
 * Runs one page of an intro ViewPager owned by AppIntroActivity and, when page index 7 is
 * selected, asks the user which retailers to follow. The page-change listener is attached only
 * while the fragment is resumed. The retailer list comes from the activity right away if loaded;
 * otherwise a callback waits for it. The dialog is a multi-choice list that can't be cancelled.
 * Taps move retailer ids between a follow list and an unfollow list. OK starts one follow or
 * unfollow service call per id and moves the pager forward. Cancel moves the pager back one page.
 */
package com.jalvafen.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.RetailerMultiChoiceAdapter;
import com.jalvafen.android.communication.services.FollowRetailerService;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.main.AppIntroActivity;

import java.util.ArrayList;

public class HelpSelectStoresFragment extends BaseCacheFragment {

    public static HelpSelectStoresFragment newInstance() {
        return new HelpSelectStoresFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_select_store, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity must be an AppIntroActivity. The null check covers the fragment being
        // detached.
        AppIntroActivity activity = (AppIntroActivity) getActivity();
        if (activity != null) {
            activity.getPager().addOnPageChangeListener(mPageListener);
        }
    }

    @Override
    public void onPause() {
        // Removing the listener on pause keeps page changes from reaching this fragment while it
        // is not resumed, so the dialog is not opened twice.
        super.onPause();
        AppIntroActivity activity = (AppIntroActivity) getActivity();
        if (activity != null) {
            activity.getPager().removeOnPageChangeListener(mPageListener);
        }
    }

    private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The dialog is tied to this fixed page index, not to which fragment the page holds.
            // Changing the pager's page order means changing this number.
            if (position == 7) {
                AppIntroActivity activity = (AppIntroActivity) getActivity();
                if (activity.getRetailers() != null) {
                    showSelectRetailDialog(activity.getRetailers());
                } else {
                    // If the retailers are not loaded yet, the callback opens the dialog once the
                    // activity delivers them.
                    activity.setRetailersCallback(new AppIntroActivity.IRetailersCallback() {
                        @Override
                        public void onRetailers(ArrayList<Retailer> retailers) {
                            showSelectRetailDialog(retailers);
                        }
                    });
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void showSelectRetailDialog(final ArrayList<Retailer> retailers) {
        // With a null or empty list, no dialog appears and the pager stays on this page.
        if (retailers != null && retailers.size() > 0) {
            // These lists hold the changes to send on OK. Each id sits in at most one of them,
            // because every tap adds it to one list and removes it from the other.
            final ArrayList<Integer> followRetailIds = new ArrayList<>();
            final ArrayList<Integer> unfollowRetailIds = new ArrayList<>();
            RetailerMultiChoiceAdapter adapter = new RetailerMultiChoiceAdapter(getActivity(), retailers, null, getImageFetcher());
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.filter_retail_dialog_title);
            // A null click listener is passed here because taps are handled by the item listener
            // set on the list view below.
            builder.setAdapter(adapter, null);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // One service call is started per id, so N checked retailers cause N follow
                    // requests.
                    if (followRetailIds != null && followRetailIds.size() > 0) {
                        for (int id : followRetailIds) {
                            FollowRetailerService.startFollowService(getActivity(), id);
                        }
                    }
                    if (unfollowRetailIds != null && unfollowRetailIds.size() > 0) {
                        for (int id : unfollowRetailIds) {
                            FollowRetailerService.startUnfollowService(getActivity(), id);
                        }
                    }
                    showNextSlide();
                }
            });

            builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPreviousSlide();
                }
            });

            final AlertDialog alert = builder.create();
            alert.getListView().setItemsCanFocus(false);
            // Multiple-choice mode lets the list view track a checked state for each row, which
            // the item listener reads on every tap.
            alert.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The checked state is read from the row's text1 view. Disabled rows are
                    // ignored and keep whatever lists they are in.
                    CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
                    boolean isChecked = textView.isChecked();
                    if (textView.isEnabled()) {
                        Retailer item = retailers.get(position);
                        if (isChecked) {
                            if (!followRetailIds.contains(item.getId())) {
                                followRetailIds.add(item.getId());
                            }
                            if (unfollowRetailIds.contains(item.getId())) {
                                // Integer.valueOf makes this remove the id as an object. A plain
                                // int would be taken as a list index.
                                unfollowRetailIds.remove(Integer.valueOf(item.getId()));
                            }
                        } else {
                            if (!unfollowRetailIds.contains(item.getId())) {
                                unfollowRetailIds.add(item.getId());
                            }
                            if (followRetailIds.contains(item.getId())) {
                                followRetailIds.remove(Integer.valueOf(item.getId()));
                            }
                        }
                    }
                }
            });
            alert.show();
            // Retailers already followed start checked and are added to the follow list. So on OK,
            // each one still checked is sent to startFollowService again.
            for (int i = 0; i < retailers.size(); i++) {
                if (retailers.get(i).isFollowing()) {
                    followRetailIds.add(retailers.get(i).getId());
                    alert.getListView().setItemChecked(i, true);
                }
            }
        }
    }

    /**
     * The pager moves by one from its current item. Both this helper and showPreviousSlide do
     * nothing if the fragment is detached.
     */
    private void showNextSlide() {
        AppIntroActivity activity = (AppIntroActivity) getActivity();
        if (activity != null) {
            activity.getPager().setCurrentItem(activity.getPager().getCurrentItem() + 1);
        }
    }

    private void showPreviousSlide() {
        AppIntroActivity activity = (AppIntroActivity) getActivity();
        if (activity != null) {
            activity.getPager().setCurrentItem(activity.getPager().getCurrentItem() - 1);
        }
    }
}
