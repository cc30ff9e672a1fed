/*
 * Host contract for computing and applying a title for the active fragment or a given one.
 */
package com.jalvafen.android.listeners;

import android.support.v4.app.Fragment;

public interface TitleListener {
	String getApplicableTitle();
	
	String getApplicableTitle(Fragment f);
	
	void setApplicableTitle();
	
	void setApplicableTitle(Fragment f);
}
