/*
 * Contract reporting which NavigationItems value a screen sits under.
 */
package com.jalvafen.android.interfaces;

import com.jalvafen.android.enums.NavigationItems;

public interface ParentGetter {
    NavigationItems getParent();
}
