/*
 * Shows categories as checkable rows and keeps the checked ones in a list. setCategories loads the
 * rows and pre-checks those whose ids are in the given list. getView sets each checkbox from
 * membership in that list. A row click toggles the box, updates the list and reports the change to
 * the optional listener; checking by click replaces any earlier choice.
 */
package com.jalvafen.android.adapters;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Category;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.interfaces.FilterAction;

import java.util.ArrayList;

/*
 * Paint list of selectable categories
 */
public class SelectCategoryAdapter extends BaseAdapter implements FilterAction {

	private static final int RESOURCE_ID = R.layout.item_check_category_header;
	/**
	 * Only used to reach its activity for inflating rows, so getView needs the fragment attached.
	 */
	private Fragment mFragment;
	private ArrayList<Category> mItems;
	/**
	 * Matched with contains and remove, so it relies on Category equality.
	 */
	private ArrayList<Category> mCheckedItems;
	/**
	 * May be null; a click then only updates the checkbox and the checked list.
	 */
	private CheckCategoryListener mListener;

	public SelectCategoryAdapter(Fragment fragment, CheckCategoryListener listener) {

		super();

		mFragment = fragment;
		mItems = new ArrayList<Category>();
		mCheckedItems = new ArrayList<Category>();
		mListener = listener;
	}

	/**
	 * categories must not be null. Checked items are only added to here, never cleared, so earlier
	 * selections survive a reload.
	 */
	public void setCategories(Category[] categories, ArrayList<Integer> selectedCategoryIds) {
		// A new list is assigned, so a list returned earlier by getCategories keeps the old
		// categories.
		mItems = new ArrayList<Category>();
		for (Category item : categories) {
			mItems.add(item);
		}
		if (selectedCategoryIds != null) {
			for (Category item : mItems) {
				// With ids [3, 7] and categories 3, 5, 7, categories 3 and 7 are added, so more
				// than one can start checked, unlike after a click.
				if (selectedCategoryIds.contains(item.getId())) {
					mCheckedItems.add(item);
				}				
			}
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public void applyFilter(String searchText, FilterData filter) {
	}	

	@Override
	public void cancelFilter() {
	}
	
	public final ArrayList<Category> getCategories() {
		return(mItems);
	}

	@Override
	public int getCount() {
		return(mItems != null ? mItems.size() : 0);
	}

	@Override
	public Category getItem(int position) {
		return(mItems != null ? mItems.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		Category rec;

		rec = getItem(position);
		
		if (v == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(mFragment.getActivity());
			v = inflater.inflate(RESOURCE_ID, parent, false);
			// Attached once per inflated row; it reads the holder from the tag on each click, so
			// it acts on the category bound last, not the one present at inflation.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view != null && view.getTag() != null && view.getTag() instanceof ViewHolder) {
						ViewHolder holder = (ViewHolder) view.getTag();
						boolean toSet = !holder.checkBox.isChecked();
						
						holder.checkBox.setChecked(toSet);
						
						if (toSet) {
							if (!mCheckedItems.contains(holder.item)) {
								// Clearing first keeps at most one category checked after a click;
								// the data-set change redraws other visible rows unchecked.
								// Unchecking changes only this row, so it needs no redraw.
								mCheckedItems.clear();
								mCheckedItems.add(holder.item);
								notifyDataSetChanged();
							}							
						} else {
							if (mCheckedItems.contains(holder.item)) {
								mCheckedItems.remove(holder.item);
							}
						}
						
						if (mListener != null) {
							mListener.onCategoryChecked(holder.item, toSet);
						}
					}
				}
			});
			holder.name = (TextView) v.findViewById(R.id.category_header);
			holder.arrow = (ImageView) v.findViewById(R.id.category_arrow);
			holder.arrow.setVisibility(View.GONE);
			holder.checkBox = (CheckBox) v.findViewById(R.id.category_check);
			// the row click handles checking, so direct touches on the checkbox are consumed
			holder.checkBox.setOnTouchListener((new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			}));
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Keeps the holder pointing at the current category for the shared click listener after
		// recycling.
		holder.item = rec;
		holder.name.setText(rec.getTitle());
		
		// Set both ways because a recycled row may still show its previous category's state.
		if (mCheckedItems.contains(rec)) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
		
		return(v);
	}

	public static class ViewHolder {
		TextView name;
		ImageView arrow;
		public CheckBox checkBox;
		Category item;
	}
	
	//----------------------------------------------------------------
	// Nested Classes/Interfaces
	//----------------------------------------------------------------

	public interface CheckCategoryListener {
		public void onCategoryChecked(Category cat, boolean isChecked);
	}
}
