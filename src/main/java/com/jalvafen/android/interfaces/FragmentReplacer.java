/*
 * Contract for swapping the shown fragment; the overloads add an optional back-stack name, a flag
 * for adding to the back stack, and a tag.
 */
package com.jalvafen.android.interfaces;

import android.support.v4.app.Fragment;

public interface FragmentReplacer {
    void replaceFragment(Fragment f);

    void replaceFragment(Fragment f, String name);

    void replaceFragment(Fragment f, boolean addToBackstack);

    void replaceFragment(Fragment f, String name, boolean addToBackstack);

    void replaceFragment(Fragment f, String name, boolean addToBackstack, String tag);
}
