/*
 * Provides one headless fragment per FragmentManager, found under a fixed tag, whose instance is
 * retained when the activity is recreated.
 */
package com.jalvafen.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class RetainFragment extends Fragment {
    private static final String TAG = "RetainFragment";

    /**
     * Looks the fragment up by tag and adds a new one with no view under that tag when none is
     * found.
     */
    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
        RetainFragment fragment = (RetainFragment) fm
                        .findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance alive when the host activity is recreated.
        setRetainInstance(true);
    }
}
