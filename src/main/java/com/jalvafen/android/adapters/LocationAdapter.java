/*
 * Lists store locations, one row per location, showing its address.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvafen.android.data.Location;

/**
 * One row per store location, showing its address.
 */
public class LocationAdapter extends ArrayAdapter<Location> {

	public LocationAdapter(Context context, Location[] locations) {
		super(context, android.R.layout.simple_list_item_1, locations);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or reuses simple_list_item_1, whose root is a TextView, and its
		// default text is then replaced with the address.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getAddress());
		return row;
	}
}
