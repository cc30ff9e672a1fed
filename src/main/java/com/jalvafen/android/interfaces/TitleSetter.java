/*
 * Lets a fragment supply its own action bar title from a Context.
 */
package com.jalvafen.android.interfaces;

import android.content.Context;

public interface TitleSetter {
	String getTitle(Context applicationContext);
}
