/*
 * Contract reporting whether a category-selection mode is active.
 */
package com.jalvafen.android.interfaces;

public interface SelectCategoryGetter {
    boolean isSelectCategory();
}
