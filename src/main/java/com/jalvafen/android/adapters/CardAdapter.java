/*
 * Feeds an expandable list with one group per RetailerArray, titled by its name, and that array's
 * retailers as its children, each drawn as a one-line row from a platform layout. The filter text
 * is kept in mFilter and handed to every array, and counts and children are read back through
 * getRetailers() on each call. Every filter change ends with notifyDataSetChanged, and replacing
 * the arrays reapplies the stored filter.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalvafen.android.data.RetailerArray;
import com.jalvafen.android.data.RetailerSuper;

/**
 * Retailers to add a card for: one group per RetailerArray, named by it, with its retailers as
 * children. A filter on the retailers' names applies to every group.
 */
public class CardAdapter extends BaseExpandableListAdapter {
	private static final int GROUP_RESOURCE = android.R.layout.simple_expandable_list_item_1;
	private static final int CHILD_RESOURCE = android.R.layout.simple_list_item_1;

	private final LayoutInflater mInflater;
	private RetailerArray[] mRetailerArrays;
	private String mFilter;

	public CardAdapter(Context context, RetailerArray[] retailerArrays) {
		mInflater = LayoutInflater.from(context);
		mRetailerArrays = retailerArrays;
	}

	/**
	 * Replaces the groups. The current filter applies to the new ones too.
	 */
	public void setRetailerArrays(RetailerArray[] retailerArrays) {
		mRetailerArrays = retailerArrays;
		// With no stored filter this goes through cancelFilter, so the new arrays are reset as
		// well.
		applyFilter(mFilter);
	}

	/**
	 * Shows only the retailers whose name contains the text. Null shows all of them.
	 */
	public void applyFilter(String filter) {
		if (filter == null) {
			cancelFilter();
			return;
		}
		// Kept so that setRetailerArrays can apply it to arrays set later.
		mFilter = filter;
		for (RetailerArray array : mRetailerArrays) {
			array.applyFilter(filter);
		}
		// Makes the list reread group and child counts after the arrays were filtered.
		notifyDataSetChanged();
	}

	public void cancelFilter() {
		mFilter = null;
		for (RetailerArray array : mRetailerArrays) {
			array.cancelFilter();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return mRetailerArrays.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mRetailerArrays[groupPosition].getRetailers().length;
	}

	@Override
	public RetailerArray getGroup(int groupPosition) {
		return mRetailerArrays[groupPosition];
	}

	@Override
	public RetailerSuper getChild(int groupPosition, int childPosition) {
		return mRetailerArrays[groupPosition].getRetailers()[childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Taken from the retailer's getId rather than from its position.
		return getChild(groupPosition, childPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		// False, because group ids are plain positions, which can point at other groups once the
		// arrays are replaced.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled convertView skips inflation, and attachToRoot is false because the list
			// adds the row itself.
			convertView = mInflater.inflate(GROUP_RESOURCE, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).getName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(CHILD_RESOURCE, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getChild(groupPosition, childPosition).getName());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
