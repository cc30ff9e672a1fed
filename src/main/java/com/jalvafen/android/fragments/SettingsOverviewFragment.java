/*
 * Builds the main settings screen: static entries from the preferences XML (logout, intro and used
 * libraries) plus one entry per retailer, each opening a SettingsDetailFragment. The host activity
 * must implement FragmentReplacer and LogoutListener, which onAttach checks. Retailers come from
 * saved state or, if none were saved, from GetAllRetailersService through a receiver that onCreate
 * registers and onDestroy unregisters. A loading placeholder in the retailers category is removed
 * once data or an error arrives. onSaveInstanceState stores the loaded list so that a recreated
 * fragment shows it without a new request.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.annotation.NonNull;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.GetAllRetailersReceiver;
import com.jalvafen.android.communication.services.GetAllRetailersService;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.LogoutListener;
import com.jalvafen.android.main.AppIntroActivity;
import com.jalvafen.android.utility.PreferenceUtilities;

/**
 * This class <br>
 * - contains the fragment belonging to the settings <br>
 * - listens to logout <br>
 */
public class SettingsOverviewFragment extends PreferenceFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter {

    /**
     * Key of the nested retailers bundle in saved state, written by onSaveInstanceState and read
     * in onCreate.
     */
    public static final String RETAILERS_KEY = "retailersKey";
    private FragmentReplacer fragmentReplacer;
    private GetAllRetailersReceiver receiver;
    /**
     * Null until retailers are restored or received; onCreate and onSaveInstanceState both branch
     * on whether it is null.
     */
    private Retailer[] retailers;
    private PreferenceCategory retailersCategory;
    private LogoutListener logoutListener;

    public static SettingsOverviewFragment newInstance() {
        return new SettingsOverviewFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The casts are made on attach, so a host missing either interface fails immediately with
        // a message naming it, not later on a click.
        try {
            fragmentReplacer = (FragmentReplacer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentReplacer");
        }

        try {
            logoutListener = (LogoutListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LogoutListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the list that onSaveInstanceState stored under RETAILERS_KEY.
        if (savedInstanceState != null && savedInstanceState.containsKey(RETAILERS_KEY)) {
            retailers = Retailer.getRetailersFromBundle(savedInstanceState.getBundle(RETAILERS_KEY));
        }

        setHasOptionsMenu(false);

        addPreferencesFromResource(R.xml.preferences);

        // This category holds the loading placeholder first, and later the retailer entries added
        // by setData.
        retailersCategory = (PreferenceCategory) findPreference(getString(R.string.retailers_category_key));

        Preference logoutButton = findPreference(getString(R.string.logout_key));

        Preference introButton = findPreference(getString(R.string.intro_key));

        Preference usedLibrariesButton = findPreference(getString(R.string.used_libraries_key));

        // Logout clears the shared preferences through PreferenceUtilities before the host is
        // notified.
        logoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PreferenceUtilities.clearSharedPreferences(getActivity());
                logoutListener.onLogout();
                return true;
            }
        });

        introButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent introActivity = new Intent(getActivity(),
                        AppIntroActivity.class);
                // Started from the activity rather than the fragment, so the result for
                // AppIntroActivity.REQUEST_CODE goes to the activity's onActivityResult.
                getActivity().startActivityForResult(introActivity, AppIntroActivity.REQUEST_CODE);
                return true;
            }
        });

        usedLibrariesButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                fragmentReplacer.replaceFragment(UsedLibrariesFragment.newInstance());
                return true;
            }
        });

        // The receiver must exist before the branch below registers it and before onDestroy
        // unregisters it.
        createReceivers();

        // A request is made only when nothing was restored; restored retailers are shown at once.
        if (retailers == null) {
            // Registering before the service starts means a quick reply cannot arrive while no
            // receiver is listening.
            receiver.register(getActivity());
            GetAllRetailersService.startService(getActivity());
        } else {
            // No request is made in this branch, so the placeholder is removed here instead of in
            // the receiver.
            retailersCategory.removePreference(retailersCategory.findPreference(getString(R.string.loading_preference)));
            setData();
        }
    }

    private void createReceivers() {
        receiver = new GetAllRetailersReceiver(true) {
            @Override
            public void onSuccess(Retailer[] ret) {
                // Results that arrive while the fragment is not visible are dropped, and retailers
                // stays null; in that case nothing is saved, and the next creation requests the
                // list again.
                if (isVisible()) {
                    retailers = ret;
                    retailersCategory.removePreference(retailersCategory.findPreference(getString(R.string.loading_preference)));
                    setData();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // On error only the placeholder goes away; the category stays empty and retailers
                // stays null.
                retailersCategory.removePreference(retailersCategory.findPreference(getString(R.string.loading_preference)));
            }
        };
    }

    private void setData() {
        if (retailers != null) {
            // Each listener captures its own final r, so tapping the third entry opens the detail
            // screen for the third retailer in the array.
            for (final Retailer r : retailers) {
                Preference p = new Preference(getActivity());
                p.setTitle(r.getName());

                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        fragmentReplacer.replaceFragment(SettingsDetailFragment.newInstance(r), true);
                        return true;
                    }
                });

                retailersCategory.addPreference(p);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver created in onCreate.
        receiver.unregister(getActivity());
    }

    @Override
    public boolean isSubFragment() {
        // The overview is the top-level settings screen, while the detail fragment reports itself
        // as a sub-fragment.
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings);
    }

    @Override
    public NavigationItems getParent() {
        return NavigationItems.SETTINGS;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once the list is loaded; otherwise a recreated fragment finds no key and
        // starts a new request.
        if (retailers != null) {
            Bundle ret = new Bundle();
            Retailer.addRetailersToBundle(retailers, ret);
            outState.putBundle(RETAILERS_KEY, ret);
        }
    }
}
