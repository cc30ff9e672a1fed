/*
 * Shows a two-level category tree from a CategoryRoot as an expandable list with a checkbox on
 * every group and child row, and keeps the checked Category objects of both levels in one list.
 * setCategories, applyFilter and cancelFilter all go through updateItems, which hides the list,
 * rebuilds mItems from the root once an empty AsyncTask completes, then refreshes and shows it
 * again. updateSelections instead changes the checks on the current mItems at once, with no
 * rebuild. A checkbox click updates mCheckedItems and then reports the new state to the listener.
 * The fragment supplies the context for inflating rows and, if it implements ListShownProvider,
 * the hiding and showing of the list.
 */
package com.jalvafen.android.adapters;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class CheckCategorySecondLevelAdapter extends BaseExpandableListAdapter implements FilterAction {

    private final static int CHILD_RESOURCE = R.layout.item_check_category;
    private final static int GROUP_RESOURCE = R.layout.item_check_category_header;
    private final static int GROUP_CENTER_RESOURCE = R.layout.item_check_category_header_center;

    private CategoryRoot mCategoryRoot = null;
    /**
     * Passed to CategoryRoot.getTree on every rebuild to pick which part of the tree becomes the
     * groups.
     */
    private int mParentId = 0;

    /**
     * Top-level groups shown by the list; each group's children are read straight from its
     * getSubCategory list.
     */
    private ArrayList<Category> mItems;
    /**
     * Groups and children share this list; contains and remove match by Category.equals, so a
     * category is checked at most once even if both levels add it.
     */
    private ArrayList<Category> mCheckedItems;

    private Fragment mFragment;
    private CheckCategoryListener mListener;
    private ListShownProvider mListShownProvider;

    public CheckCategorySecondLevelAdapter(Fragment fragment, CheckCategoryListener listener) {
        this.mFragment = fragment;
        if (mFragment instanceof ListShownProvider) {
            // If the fragment does not implement ListShownProvider this stays null, and
            // updateItems skips hiding, showing and the completion callback.
            mListShownProvider = (ListShownProvider) mFragment;
        }
        mItems = new ArrayList<Category>();
        mCheckedItems = new ArrayList<Category>();
        mListener = listener;
    }

    public final void setCategories(CategoryRoot categoryRoot, int parentId) {
        // Passing an empty list rather than null makes the rebuild clear every existing check.
        setCategories(categoryRoot, parentId, new ArrayList<Integer>());
    }

    /**
     * selectedIds may be empty, which leaves nothing checked. Matching ids are checked at both
     * levels. Until the posted rebuild runs, the old items stay shown.
     */
    public final void setCategories(CategoryRoot categoryRoot, int parentId, ArrayList<Integer> selectedIds) {
        mParentId = parentId;
        mCategoryRoot = categoryRoot;
        updateItems(null, null, selectedIds);
    }

    /**
     * Works on the current mItems right away, with no rebuild. Ids not found in mItems are
     * ignored, and checked categories no longer in mItems stay checked. Example: group 5 with
     * child 7 and selectedIds [7] leaves 5 unchecked and 7 checked. A null selectedIds only
     * refreshes the rows.
     */
    public final void updateSelections(ArrayList<Integer> selectedIds) {
        if (selectedIds != null) {
            for (Category item : mItems) {
                if (selectedIds.contains(item.getId())) {
                    if (!mCheckedItems.contains(item)) {
                        mCheckedItems.add(item);
                    }
                }
                else if (mCheckedItems.contains(item)) {
                    mCheckedItems.remove(item);
                }
                if (item.getSubCategory() != null && item.getSubCategory().size() > 0) {
                    for (Category subItem : item.getSubCategory()) {
                        if (selectedIds.contains(subItem.getId())) {
                            if (!mCheckedItems.contains(subItem)) {
                                mCheckedItems.add(subItem);
                            }
                        }
                        else if (mCheckedItems.contains(subItem)) {
                            mCheckedItems.remove(subItem);
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void applyFilter(String searchText, FilterData filter) {
        // Rebuilds from the root with no selectedIds, so the current checks are kept.
        updateItems(searchText, filter, null);
    }

    @Override
    public void cancelFilter() {
        // Restores the unfiltered tree and, as with filtering, keeps the checks.
        updateItems(null, null, null);
    }

    /**
     * Returns the live list, not a copy, and a later rebuild replaces it with a different list.
     */
    public final ArrayList<Category> getCategories() {
        return mItems;
    }

    @Override
    public int getGroupCount() {
        return mItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Null subcategories count as no children; getChild has no such check and relies on the
        // list asking only for positions below this count.
        return (mItems.get(groupPosition).getSubCategory() != null ? mItems.get(groupPosition).getSubCategory().size() : 0);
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
        // Ids are positions, which a rebuild or sort can reassign, matching hasStableIds returning
        // false.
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final Category rec = getGroup(groupPosition);
        boolean hasSubCategories = (rec.getSubCategory() != null && rec.getSubCategory().size() > 0);
        // Only a centered header view can be reused, and only for a group with subcategories
        if (convertView != null) {
            if (!hasSubCategories || convertView.getId() != R.id.category_center) {
                convertView = null;
            }
        }
        GroupViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new GroupViewHolder();
            // The fragment must be attached when rows are built, since its activity is the
            // inflation context.
            LayoutInflater vi = LayoutInflater.from(mFragment.getActivity());
            if (hasSubCategories) {
                convertView = vi.inflate(GROUP_CENTER_RESOURCE, parent, false);
            } else {
                convertView = vi.inflate(GROUP_RESOURCE, parent, false);
            }
            viewHolder.name = (TextView) convertView
                    .findViewById(R.id.category_header);
            viewHolder.arrow = (ImageView) convertView.findViewById(R.id.category_arrow);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.category_check);
            // An OnClickListener is used rather than OnCheckedChangeListener, so the setChecked
            // calls made while binding below never report a check to the listener.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && v.getTag() != null) {
                        if (v instanceof CompoundButton && v.getTag() instanceof GroupViewHolder) {
                            CompoundButton buttonView = (CompoundButton) v;
                            // The holder is read from the checkbox tag at click time, so this one
                            // listener follows whichever category the recycled row is currently
                            // bound to.
                            GroupViewHolder holder = (GroupViewHolder) v.getTag();
                            if (buttonView.isChecked()) {
                                if (!mCheckedItems.contains(holder.item)) {
                                    mCheckedItems.add(holder.item);
                                }
                            } else if (mCheckedItems.contains(holder.item)) {
                                mCheckedItems.remove(holder.item);
                            }
                            if (mListener != null) {
                                mListener.onCategoryChecked(holder.item, buttonView.isChecked());
                            }
                        }
                    }
                }
            });
            convertView.setTag(viewHolder);
            viewHolder.checkBox.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        // Rebound on every call, including for reused views, so the click listener acts on the
        // category now shown.
        viewHolder.item = rec;
        viewHolder.name.setText(rec.getTitle());
        if (mCheckedItems.contains(rec)) {
            viewHolder.checkBox.setChecked(true);
        }
        else {
            viewHolder.checkBox.setChecked(false);
        }
        // The arrow is only ever hidden: groups without subcategories always get a freshly
        // inflated view, so it never has to be made visible again.
        if (hasSubCategories) {
            viewHolder.arrow.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        Category rec = getChild(groupPosition, childPosition);
        ChildViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ChildViewHolder();
            // Every child uses one layout, so any convertView can be reused without the id check
            // groups need.
            convertView = LayoutInflater.from(mFragment.getActivity()).inflate(CHILD_RESOURCE, parent, false);
            viewHolder.name = (TextView) convertView.findViewById(R.id.category_item);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.category_check);
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && v.getTag() != null) {
                        if (v instanceof CompoundButton) {
                            CompoundButton buttonView = (CompoundButton) v;
                            // Unlike the group listener, the tag's type is not checked before the
                            // cast.
                            ChildViewHolder holder = (ChildViewHolder) v.getTag();
                            if (buttonView.isChecked()) {
                                if (!mCheckedItems.contains(holder.item)) {
                                    mCheckedItems.add(holder.item);
                                }
                            } else if (mCheckedItems.contains(holder.item)) {
                                mCheckedItems.remove(holder.item);
                            }
                            if (mListener != null) {
                                mListener.onCategoryChecked(holder.item, buttonView.isChecked());
                            }
                        }
                    }
                }
            });
            convertView.setTag(viewHolder);
            viewHolder.checkBox.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) convertView.getTag();
        }
        // Same rebinding as for groups, so clicks on recycled child rows act on the right
        // category.
        viewHolder.item = rec;
        viewHolder.name.setText(rec.getTitle());
        if (mCheckedItems.contains(rec)) {
            viewHolder.checkBox.setChecked(true);
        }
        else {
            viewHolder.checkBox.setChecked(false);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Hides the list, then rebuilds mItems and mCheckedItems on the main thread once the task has
     * run, refreshes and shows the list. With selectedIds, checks are cleared first, so afterwards
     * only ids in selectedIds are checked; a null selectedIds keeps the current checks. With a null
     * root, mItems keeps its previous contents and only the checks change.
     */
    private void updateItems(final String searchText, final FilterData filter,
                             final ArrayList<Integer> selectedIds) {
        if (mListShownProvider != null) {
            mListShownProvider.setListShown(false);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Rebuilt here, on the main thread, because the list reads the tree and the checks,
                // and a checkbox click changes mCheckedItems.
                if (selectedIds != null) {
                    // With selectedIds the checks are rebuilt from scratch; the adds below skip
                    // the contains check because the list was just emptied.
                    mCheckedItems.clear();
                }
                CategoryRoot root = mCategoryRoot;
                if (root != null) {
                    // With neither search text nor filter the plain tree is used; search text
                    // alone keeps getTree's order, and only a filter triggers sorting.
                    if (searchText == null && filter == null) {
                        mItems = root.getTree(mParentId);
                    } else {
                        mItems = root.getTree(mParentId, searchText, filter);
                        if (mItems != null && filter != null) {
                            Collections.sort(mItems, new CategoryComparator(filter.getFilterSort()));
                        }
                    }
                }
                // Guards against getTree returning null, in which case no checks are added.
                if (mItems != null && selectedIds != null) {
                    for (Category item : mItems) {
                        if (selectedIds.contains(item.getId())) {
                            mCheckedItems.add(item);
                        }
                        if (item.getSubCategory() != null && item.getSubCategory().size() > 0) {
                            for (Category subItem : item.getSubCategory()) {
                                if (selectedIds.contains(subItem.getId())) {
                                    mCheckedItems.add(subItem);
                                }
                            }
                        }
                    }
                }
                notifyDataSetChanged();
                if (mListShownProvider != null) {
                    mListShownProvider.setListShown(true);
                    // Called only after the refreshed list is visible again.
                    mListShownProvider.onDownloadCompleted();
                }
            }
        }.execute();
    }

    /**
     * Tagged on both the row view and its checkbox, so getGroupView and the click listener reach
     * the same holder.
     */
    private static class GroupViewHolder {
        TextView name;
        CheckBox checkBox;
        ImageView arrow;
        Category item;
    }

    private static class ChildViewHolder {
        TextView name;
        CheckBox checkBox;
        Category item;
    }

    /**
     * Called after mCheckedItems already reflects the click, with the checkbox's new state.
     */
    public static interface CheckCategoryListener {
        void onCategoryChecked(Category item, boolean checked);
    }
}
