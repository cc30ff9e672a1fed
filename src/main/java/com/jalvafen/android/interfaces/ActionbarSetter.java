/*
 * Lets a fragment tell its host whether the action bar should show.
 */
package com.jalvafen.android.interfaces;

import android.content.Context;

public interface ActionbarSetter {
    boolean getActionbar(Context c);
}
