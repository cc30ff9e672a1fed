/*
 * Reports whether a fragment is a sub-screen; LoginActivity then shows the up arrow.
 */
package com.jalvafen.android.interfaces;

public interface SubFragmentIdentifier {
    boolean isSubFragment();
}
