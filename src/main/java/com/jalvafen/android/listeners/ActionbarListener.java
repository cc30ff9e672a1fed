/*
 * Host contract for querying and applying action bar visibility for each fragment.
 */
package com.jalvafen.android.listeners;

import android.support.v4.app.Fragment;

public interface ActionbarListener {
	void setActionbar();
	
	void setActionbar(Fragment f);

	boolean getActionbar();

	boolean getActionbar(Fragment f);
}
