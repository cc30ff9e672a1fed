/*
 * Shows the preferences for one retailer, stored in their own shared-preferences file. newInstance
 * packs the retailer into a nested bundle in the fragment arguments, and onCreate rebuilds it from
 * there. onCreate then points the preference manager at PREFERENCE_FILE, inflates the retailer
 * preference XML and appends a notification switch whose key comes from the retailer's id. The
 * fragment reports itself as a sub-fragment under the settings navigation item, titled with the
 * retailer's name.
 */
package com.jalvafen.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.utility.PreferenceUtilities;

/**
 * This fragment is the fragment that defines the settings per retailer
 */
public class SettingsDetailFragment extends PreferenceFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter {

    /**
     * Argument key under which newInstance stores the retailer bundle and onCreate reads it back.
     */
    private static final String RETAILER_KEY = "retIdKey";
    /**
     * Built from the class's fully qualified name plus ".SETTINGS", so moving or renaming the
     * class changes the file name and previously stored values are no longer read.
     */
    public static final String PREFERENCE_FILE = SettingsDetailFragment.class.getName() + ".SETTINGS";

    private Retailer retailer;

    /**
     * The retailer must be non-null, since addToBundle is called on it directly.
     */
    public static SettingsDetailFragment newInstance(Retailer retailer) {
        SettingsDetailFragment fragment = new SettingsDetailFragment();
        Bundle args = new Bundle();
        Bundle retailerBundle = new Bundle();
        retailer.addToBundle(retailerBundle);
        args.putBundle(RETAILER_KEY, retailerBundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        Bundle b = getArguments();
        // Without the retailer argument the screen cannot be built, so a fragment created without
        // newInstance fails here at once.
        if (b != null && b.containsKey(RETAILER_KEY)) {
            this.retailer = new Retailer(getArguments().getBundle(RETAILER_KEY));
        } else {
            throw new IllegalArgumentException("Missing retailer argument");
        }

        // Set before any preference is added, so that the XML preferences and the switch below
        // persist in PREFERENCE_FILE.
        getPreferenceManager().setSharedPreferencesName(PREFERENCE_FILE);

        addPreferencesFromResource(R.xml.retailer_preference);
        // Add the notification switch
        SwitchPreference notificationSwitch = new SwitchPreference(getActivity());
        // The key depends on the retailer id, so each retailer keeps its own on/off value in the
        // same file.
        notificationSwitch.setKey(PreferenceUtilities.generateNotificationId(getActivity(), retailer.getId()));
        notificationSwitch.setTitle(getString(R.string.receive_notifications));

        // Requires retailer_preference to define a PreferenceCategory under this key; otherwise
        // the lookup gives null and the addPreference call below cannot run.
        PreferenceCategory retailerCategory = (PreferenceCategory) getPreferenceManager().findPreference(getString(R.string.retailer_name_category_key));
        retailerCategory.addPreference(notificationSwitch);
    }

    @Override
    public boolean isSubFragment() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        // Uses the generic settings title while no retailer has been set, for example before
        // onCreate has run.
        return retailer != null ? retailer.getName() : context.getString(R.string.settings);
    }

    @Override
    public NavigationItems getParent() {
        return NavigationItems.SETTINGS;
    }
}
