package com.jalvafen.android.adapters;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.comparators.CategoryComparator;
import com.jalvafen.android.data.Category;
import com.jalvafen.android.data.CategoryRoot;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.interfaces.ListShownProvider;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 * 
 * Adaptador para el segundo nivel del listado jerárquico de categorias.
 * 
 * 
 */
public class CategorySecondLevelAdapter extends BaseExpandableListAdapter
		implements FilterAction {

	/**
	 * Recurso con el layout de cada elemento.
	 */
	private static final int CHILD_RESOURCE = R.layout.item_category;
	private static final int GROUP_RESOURCE = R.layout.item_category_header;
	private static final int GROUP_CENTER_RESOURCE = R.layout.item_category_header_center;

	private ArrayList<Category> mItems;
	private CategoryRoot mCategoryRoot = null;
	private Fragment mFragment;
	private ListShownProvider mListShownProvider;
	private int mParentId = 0;

	public CategorySecondLevelAdapter(Fragment fragment) {
		mFragment = fragment;
		if (mFragment instanceof ListShownProvider) {
			mListShownProvider = (ListShownProvider) mFragment;
		}
		// Starting with an empty list keeps getChildrenCount, getGroup and getChild from failing
		// before the first load.
		mItems = new ArrayList<Category>();
	}

	public final void setCategories(CategoryRoot categoryRoot, int parentId) {
		// The parent id is set before the reload because the posted rebuild reads mParentId.
		mParentId = parentId;
		mCategoryRoot = categoryRoot;
		updateItems(null, null);
	}

	@Override
	public void applyFilter(String textFilter, FilterData filterData) {
		updateItems(textFilter, filterData);
	}

	@Override
	public void cancelFilter() {
		updateItems(null, null);
	}

	/**
	 * Obtiene la lista de items mostrados.
	 * 
	 * @return The ArrayList<Category> object.
	 */
	public final ArrayList<Category> getCategories() {
		return mItems;
	}

	@Override
	public int getGroupCount() {
		return (mItems != null) ? mItems.size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose subcategory list is null counts as having no children.
		return (mItems.get(groupPosition).getSubCategory() != null) ? mItems
				.get(groupPosition).getSubCategory().size() : 0;
	}

	@Override
	public Category getGroup(int groupPosition) {
		return mItems.get(groupPosition);
	}

	@Override
	public Category getChild(int groupPosition, int childPosition) {
		return mItems.get(groupPosition).getSubCategory().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups, e.g. the first child of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are only positions, which shift when filtering, so they are reported as unstable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View v,
			ViewGroup parent) {

		// Recupera el item que debe mostrarse.
		Category rec = getGroup(groupPosition);
		boolean hasSubCategories = (rec.getSubCategory() != null && rec
				.getSubCategory().size() > 0);

		// A recycled view is kept only when this group has subcategories and the view is the
		// centered layout (root id category_center). A group without subcategories always inflates
		// a fresh header.
		if (v != null
				&& (!hasSubCategories || v.getId() != R.id.category_center)) {
			v = null;
		}

		GroupViewHolder viewHolder;
		if (v == null) {

			// Obtiene la referencia a los subcomponentes de la vista de un item
			// especifico.
			viewHolder = new GroupViewHolder();
			LayoutInflater vi = LayoutInflater.from(mFragment.getActivity());
			if (hasSubCategories) {
				v = vi.inflate(GROUP_CENTER_RESOURCE, parent, false);
			} else {
				v = vi.inflate(GROUP_RESOURCE, parent, false);
			}

			viewHolder.name = (TextView) v.findViewById(R.id.category_header);
			viewHolder.arrow = (ImageView) v.findViewById(R.id.category_arrow);
			v.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) v.getTag();
		}

		viewHolder.name.setText(rec.getTitle());
		// The arrow is only ever hidden and never made visible again. That holds because only
		// centered views are reused, and those are always for groups with subcategories.
		if (hasSubCategories) {
			viewHolder.arrow.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View v, ViewGroup parent) {
		Category rec = getChild(groupPosition, childPosition);

		ChildViewHolder viewHolder;
		if (v == null) {

			// Obtiene la referencia a los subcomponentes de la vista de un item
			// especifico.
			viewHolder = new ChildViewHolder();
			LayoutInflater vi = LayoutInflater.from(mFragment.getActivity());
			v = vi.inflate(CHILD_RESOURCE, parent, false);
			viewHolder.name = (TextView) v.findViewById(R.id.category_item);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ChildViewHolder) v.getTag();
		}

		viewHolder.name.setText(rec.getTitle());
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private void updateItems(final String textFilter,
			final FilterData filterData) {

		// Recupera las categorias e indica que se termino de actualizar el
		// listado.
		if (mListShownProvider != null) {
			mListShownProvider.setListShown(false);
		}
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			protected void onPostExecute(Void v) {
				// The tree is rebuilt here, on the main thread, because the shown groups are the
				// categories' own child lists, which the rebuild clears and refills.
				CategoryRoot root = mCategoryRoot;
				if (root != null) {
					if (textFilter == null && filterData == null) {
						// Without filters the tree comes from getTree(mParentId) in its own order;
						// only a run with filterData is sorted afterwards.
						mItems = root.getTree(mParentId);
					} else {
						mItems = root.getTree(mParentId, textFilter,
								filterData);
						if (mItems != null && filterData != null) {
							Collections.sort(mItems, new CategoryComparator(
									filterData.getFilterSort()));
						}
					}
				}
				notifyDataSetChanged();
				if (mListShownProvider != null) {
					mListShownProvider.setListShown(true);
					mListShownProvider.onDownloadCompleted();
				}
			};

		}.execute();
	}

	/**
	 * Helper class de performance para mantener referencia a los
	 * subcomponentes de la vista de un objeto.
	 */
	private static class GroupViewHolder {

		/**
		 * Referencia al componente que muestra el nombre.
		 */
		TextView name;

		/**
		 * Referencia al componente que muestra el nivel siguiente de
		 * jerarquia.
		 */
		ImageView arrow;

	}

	/**
	 * Helper class de performance para mantener referencia a los
	 * subcomponentes de la vista de un objeto.
	 */
	private static class ChildViewHolder {

		/**
		 * Referencia al componente que muestra el nombre.
		 */
		TextView name;

	}

}
