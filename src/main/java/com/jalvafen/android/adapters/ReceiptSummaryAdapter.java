/*
 * Feeds an expandable list in which each group is one RetailerReceiptList and its children are
 * that list's RetailerReceipt entries. Group rows show the retailer name and date taken from the
 * first receipt, a pluralised receipt count, and an image loaded through ImageFetcher. Child rows
 * show a short date and a currency amount. Both row kinds reuse inflated views through holders
 * kept in the view tag. setRetailerReceiptLists replaces the whole array and triggers a redraw.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.cache.ImageFetcher;
import com.jalvafen.android.data.RetailerReceipt;
import com.jalvafen.android.data.RetailerReceiptList;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.views.LoadingImageSwitcher;

public class ReceiptSummaryAdapter extends BaseExpandableListAdapter {

	/**
	 * Caches the two child TextViews so that a recycled child row skips findViewById.
	 */
	private static class ChildViewHolder {
		TextView date;
		TextView price;
	}

	/**
	 * The view holder for a retailer group
	 */
	private static class GroupViewHolder {
		TextView retailerName;
		TextView receiptsTotal;
		/**
		 * Wraps the loading layout and the retailer image view together, so that ImageFetcher can
		 * switch between them while the image loads.
		 */
		LoadingImageSwitcher retailer;
		TextView lastDate;
	}

	// Resources
	private final static int GROUP_RESOURCE = R.layout.item_receipt_summary,
			CHILD_RESOURCE = R.layout.item_receipt;

	private Context mContext;
	private ImageFetcher mCache;
	/**
	 * Indexed by group position. Each element's getRetailerReceipts array is indexed by child
	 * position.
	 */
	private RetailerReceiptList[] mRetailerReceiptLists;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the context you're in
	 * @param objects
	 *            The list of objects to show
	 */
	public ReceiptSummaryAdapter(Context context, ImageFetcher cache,
			RetailerReceiptList[] objects) {
		mContext = context;
		mRetailerReceiptLists = objects;
		mCache = cache;
	}

	/**
	 * Sets mRetailerReceiptLists and call notifyDataSetChanged
	 * 
	 * @param objects
	 *            the new list
	 */
	public final void setRetailerReceiptLists(RetailerReceiptList[] objects) {
		// The array reference is kept as given, so later changes to its elements show up on the
		// next redraw.
		mRetailerReceiptLists = objects;
		notifyDataSetChanged();
	}
	
	public final RetailerReceiptList[] getRetailerReceiptLists() {
	    return mRetailerReceiptLists;
	}

	@Override
	public int getGroupCount() {
		return mRetailerReceiptLists.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mRetailerReceiptLists[groupPosition].getRetailerReceipts().length;
	}

	@Override
	public RetailerReceiptList getGroup(int groupPosition) {
		return mRetailerReceiptLists[groupPosition];
	}

	@Override
	public RetailerReceipt getChild(int groupPosition, int childPosition) {
		return mRetailerReceiptLists[groupPosition].getRetailerReceipts()[childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds returns false: after the array
		// changes, the same id can name a different group or receipt.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		final RetailerReceiptList rec = getGroup(groupPosition);

		GroupViewHolder viewHolder;
		// A new row is inflated and its holder stored in the tag once. A recycled row gets its
		// holder back from the tag.
		if (convertView == null) {
			viewHolder = new GroupViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(GROUP_RESOURCE,
					parent, false);
			viewHolder.retailerName = (TextView) convertView
					.findViewById(R.id.TV_retailer_name);
			viewHolder.receiptsTotal = (TextView) convertView
					.findViewById(R.id.TV_receipt_total);
			viewHolder.retailer = new LoadingImageSwitcher(mContext,
					convertView, R.id.loading_layout_retailer, R.id.IV_retailer);
			viewHolder.lastDate = (TextView) convertView
					.findViewById(R.id.TV_receipt_date);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		// len picks the plural form for both strings below. For example, 3 receipts selects the
		// form for 3 and formats 3 into receipt_total.
		int len = rec.getRetailerReceipts().length;

		// The first receipt stands for the whole group: both the name shown here and the date
		// below come from element 0.
		viewHolder.retailerName.setText(String.valueOf(rec.getRetailerReceipts()[0]
				.getRetailerName()));
		viewHolder.receiptsTotal.setText(mContext.getResources().
		        getQuantityString(R.plurals.receipt_total, len, len));

		// Loads the image for the group's image id into this row's switcher. A recycled row gets a
		// new request for its new group.
		mCache.loadImageId(rec.getImageId(), viewHolder.retailer);

		// The medium date of the first receipt is passed as the format argument of the plural
		// chosen by len.
		viewHolder.lastDate.setText(mContext.getResources().getQuantityString(
                R.plurals.receipt_last_purchase_format, len, (len > 0) ? DataUtilities
                        .toMediumDate(rec.getRetailerReceipts()[0].getDate()) : 0));

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final RetailerReceipt newRec = getChild(groupPosition, childPosition);

		ChildViewHolder viewHolder;
		if (convertView == null) {

			viewHolder = new ChildViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(CHILD_RESOURCE,
					parent, false);
			viewHolder.date = (TextView) convertView
					.findViewById(R.id.TV_receipt_date);
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.TV_receipt_price);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChildViewHolder) convertView.getTag();
		}

		// Child rows show only the receipt's short date and its amount formatted as currency.
		viewHolder.date.setText(DataUtilities.toShortDate(newRec.getDate()));
		viewHolder.price.setText(DataUtilities.toCurrency(newRec.getAmount()));

		return convertView;
	}
}
