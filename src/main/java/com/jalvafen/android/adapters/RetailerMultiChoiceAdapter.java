/*
 * Binds each retailer to an inflated multi-choice row, showing its name in a checked text view and
 * its main logo loaded through the shared image fetcher. Recycled rows reuse the view holder kept
 * in their tag, so each call only rebinds text and image. The adapter never sets the check mark
 * itself.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.jalvafen.android.R;
import com.jalvafen.android.cache.ImageFetcher;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.views.LoadingImageSwitcher;

import java.util.List;

/**
 * Multi-choice list of retailers with logos. Passing a current retailer turns every row off.
 */
public class RetailerMultiChoiceAdapter extends ArrayAdapter<Retailer> {

	/**
	 * Only whether this is null matters, and only isEnabled reads it; the retailer's fields are
	 * never used here.
	 */
	private Retailer mCurrentRetailer = null;
	private final ImageFetcher mCache;

	public RetailerMultiChoiceAdapter(Context context, List<Retailer> objects, Retailer currentRetailer, ImageFetcher cache) {
		super(context, R.layout.item_multiple_choice, objects);

		mCurrentRetailer = currentRetailer;
		mCache = cache;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder = null;
		Retailer item = getItem(position);

		// A new row looks up its views once and stores them in a holder in the row's tag, so
		// recycled rows skip inflation and lookups.
		if (v == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(getContext());
			v = inflater.inflate(R.layout.item_multiple_choice, parent, false);
			holder.title = (CheckedTextView) v.findViewById(android.R.id.text1);
			holder.image = new LoadingImageSwitcher(getContext(), v, R.id.loading_layout_retailer, R.id.IV_retailer);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Name and logo are set on every call because a recycled row still shows its previous
		// retailer.
		holder.title.setText(item.getName());
		// refresh image
		mCache.loadImageId(item.getMainLogo(), holder.image);
		return v;
	}

	private static class ViewHolder {
		CheckedTextView title;
		LoadingImageSwitcher image;
	}

	@Override
	public boolean isEnabled(int position) {
		// Applies to every position: rows are enabled only when no current retailer was given.
		return (mCurrentRetailer == null);
	}
}
