/*
 * Builds a two-line list from two string-array resources: each index i becomes a row map with
 * names[i] under NAME_KEY and licenses[i] under LICENSE_KEY, and a SimpleAdapter binds those keys
 * to the two text views of the platform's simple_list_item_2. Through its interfaces it reports
 * itself as a sub screen, supplies its own title and names SETTINGS as its parent.
 */
package com.jalvafen.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.SimpleAdapter;

import com.jalvafen.android.R;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the libraries the app is built with, each with its licence. Reached from the settings.
 */
public class UsedLibrariesFragment extends ListFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter {

    /**
     * Keys of each row map; the adapter's from-array must list them in the same order as the
     * target view ids.
     */
    private static final String NAME_KEY = "name";
    private static final String LICENSE_KEY = "license";

    public static UsedLibrariesFragment newInstance() {
        return new UsedLibrariesFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The two arrays run in parallel: the n-th licence belongs to the n-th library.
        String[] names = getResources().getStringArray(R.array.used_libraries_names);
        String[] licenses = getResources().getStringArray(R.array.used_libraries_licenses);

        List<Map<String, String>> rows = new ArrayList<>();
        // The row count follows names, so three names give three rows, in resource order.
        for (int i = 0; i < names.length; i++) {
            Map<String, String> row = new HashMap<>();
            row.put(NAME_KEY, names[i]);
            row.put(LICENSE_KEY, licenses[i]);
            rows.add(row);
        }

        // NAME_KEY pairs with text1 and LICENSE_KEY with text2, so the name is the upper line and
        // the licence the lower.
        setListAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{NAME_KEY, LICENSE_KEY}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public boolean isSubFragment() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.used_libraries);
    }

    @Override
    public NavigationItems getParent() {
        return NavigationItems.SETTINGS;
    }
}
