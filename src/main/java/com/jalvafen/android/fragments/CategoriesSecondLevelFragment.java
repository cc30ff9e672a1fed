/*
 * Shows the children of one category (mParentId) from the static tree
 * CategoriesFirstLevelFragment.sCategoryRoot as an expandable list, in one of two modes fixed at
 * creation. In browse mode a category with children opens another instance of this fragment one
 * level deeper, and a leaf opens CategoriesThirdLevelFragment with its offers. In select mode a
 * checkbox adapter edits, in place, the category id list of the FilterData from a
 * FilterDataProvide; checks cascade down to descendants and up to ancestors. onCreate reads the
 * mode and parent id, onAttach takes the activity callbacks, and onActivityCreated settles the
 * provider and builds the adapter.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.CategorySecondLevelAdapter;
import com.jalvafen.android.adapters.CheckCategorySecondLevelAdapter;
import com.jalvafen.android.data.Category;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.interfaces.FilterDataProvide;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SelectCategoryGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.TitleListener;

import java.util.ArrayList;

public class CategoriesSecondLevelFragment extends JalvafenExpandableListFragment implements FilterAction,
		TitleSetter, SubFragmentIdentifier, ParentGetter, SelectCategoryGetter {

	/**
	 * Argument key holding the id of the category whose children are listed; without it mParentId
	 * stays 0.
	 */
	public static final String SEARCH_PARENT_ID = "SearchParentId";

	/**
	 * Saved-state key for mIsSelectCategory, which is not kept in the arguments.
	 */
	private static final String SELECT_CATEGORY_KEY = "selectCategoryKey";

	/**
	 * Tag this fragment is pushed under via FragmentReplacer.replaceFragment.
	 */
	public static final String FRAGMENT_KEY = CategoriesSecondLevelFragment.class
			.getSimpleName();

	/**
	 * Browse-mode adapter; createAndSetAdapters builds only the adapter for the current mode, so
	 * the other one stays null and null checks on either field pick the active one.
	 */
	private CategorySecondLevelAdapter mAdapter;

	private CheckCategorySecondLevelAdapter mCheckedAdapter;
	private int mParentId = 0;

	private FragmentReplacer mFragmentReplacer;

	private TitleListener mTitleListener;
	
	/**
	 * In select mode, its FilterData category id list is the selection that checkbox changes edit
	 * in place.
	 */
	private FilterDataProvide mFilterDataProvide = null;
	
	private boolean mIsSelectCategory = false;

	/**
	 * Ignores changes outside select mode or without filter data. Checking adds the category and
	 * its descendants, then walks up adding each ancestor whose children are now all selected;
	 * unchecking removes the category, its descendants and every ancestor. Example: parent P has
	 * children A and B, B is already selected, checking A adds A, then P, then tests P's parent
	 * the same way.
	 */
	private CheckCategorySecondLevelAdapter.CheckCategoryListener mCheckCategoryListener = new CheckCategorySecondLevelAdapter.CheckCategoryListener(){

		@Override
		public void onCategoryChecked(Category category, boolean checked) {
			if(mIsSelectCategory && mFilterDataProvide != null && mFilterDataProvide.getFilterData() != null && category != null){
				if(checked){
					selectCategory(mFilterDataProvide.getFilterData().getCategoryIds(), category);
					selectParentCategory(mFilterDataProvide.getFilterData().getCategoryIds(), category.getParentId());
				}
				else {
					deselectCategory(mFilterDataProvide.getFilterData().getCategoryIds(), category);
					deselectParentCategory(mFilterDataProvide.getFilterData().getCategoryIds(), category.getParentId());
				}
				
				// refresh the adapter's checked state from the updated selection
				if(mCheckedAdapter != null)
					mCheckedAdapter.updateSelections(mFilterDataProvide.getFilterData().getCategoryIds());
			}
		}
		
	};
	
	//goes up through each parent category and removes it from the selection
	private void deselectParentCategory(ArrayList<Integer> selectedCategories, int parent){
		// The walk upward ends where sCategoryRoot.getCategory returns null for the parent id.
		if(selectedCategories != null){
			Category parentCategory = CategoriesFirstLevelFragment.sCategoryRoot.getCategory(parent);
			if(parentCategory != null){
				if(selectedCategories.contains(parentCategory.getId())){
					selectedCategories.remove(Integer.valueOf(parentCategory.getId()));
				}
				// Recurses even when this parent was not selected, so every ancestor above the
				// unchecked category is cleared.
				deselectParentCategory(selectedCategories, parentCategory.getParentId());
			}
		}
	}
	
	//goes to each parent category and adds the category that has all its children selected
	private void selectParentCategory(ArrayList<Integer> selectedCategories, int parent){
		if(selectedCategories != null){
			Category parentCategory = CategoriesFirstLevelFragment.sCategoryRoot.getCategory(parent);
			// A parent with no children is never added here.
			if(parentCategory != null && parentCategory.getSubCategory() != null && parentCategory.getSubCategory().size() > 0){
				boolean childrenAllSelected = true;
				for(Category subItem : parentCategory.getSubCategory()){
					if(!selectedCategories.contains(subItem.getId())){
						childrenAllSelected = false;
						break;
					}
				}
				// Climbs further only after adding this parent; if a child is missing or the
				// parent was already selected, the walk stops.
				if(childrenAllSelected && !selectedCategories.contains(parentCategory.getId())){
					selectedCategories.add(parentCategory.getId());
					selectParentCategory(selectedCategories, parentCategory.getParentId());
				}
			}
		}
	}
	
	/**
	 * Descendants are removed only below categories that were in the list; an unselected category
	 * is left alone along with its subtree.
	 */
	private void deselectCategory(ArrayList<Integer> selectedCategories, Category category){
		if(selectedCategories != null && category != null){
			if(selectedCategories.contains(category.getId())){
				// Integer.valueOf makes ArrayList.remove delete by value rather than by index.
				selectedCategories.remove(Integer.valueOf(category.getId()));
				if(category.getSubCategory() != null && category.getSubCategory().size() > 0)
					for(Category item : category.getSubCategory())
						deselectCategory(selectedCategories, item);
			}
		}		
	}
	
	private void selectCategory(ArrayList<Integer> selectedCategories, Category category){
		if(selectedCategories != null && category != null){
			// The contains check prevents duplicate ids and stops descent into subtrees already
			// added.
			if(!selectedCategories.contains(category.getId())){
				selectedCategories.add(category.getId());
				if(category.getSubCategory() != null && category.getSubCategory().size() > 0)
					for(Category item : category.getSubCategory())
						selectCategory(selectedCategories, item);
			}
		}		
	}
	
	/**
	 * Mode and provider are set as fields, not in the arguments bundle. Saved state keeps the mode,
	 * and a provider that is a fragment is kept as the target fragment.
	 */
	public static CategoriesSecondLevelFragment newInstance(boolean isSelectCategory, FilterDataProvide filterDataProvide){
		CategoriesSecondLevelFragment frag = new CategoriesSecondLevelFragment();
		frag.mIsSelectCategory = isSelectCategory;
		frag.mFilterDataProvide = filterDataProvide;
		if (filterDataProvide instanceof Fragment)
			frag.setTargetFragment((Fragment) filterDataProvide, 0);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The mode is restored from saved state, and the provider is recovered from the target
		// fragment set in newInstance.
		if (savedInstanceState != null) {
			mIsSelectCategory = savedInstanceState.getBoolean(SELECT_CATEGORY_KEY);
			if (getTargetFragment() instanceof FilterDataProvide)
				mFilterDataProvide = (FilterDataProvide) getTargetFragment();
		}
		
		// onChildViewClick passes the clicked category's id here to list its children.
		if(getArguments() != null && getArguments().containsKey(SEARCH_PARENT_ID)) {
			mParentId = getArguments().getInt(SEARCH_PARENT_ID);
		}
	}

	@Override
	public void onCreateViewExtended(final View view,
			LayoutInflater inflater, Bundle savedInstanceState) {
		super.onCreateViewExtended(view, inflater, savedInstanceState);
		
		// The action panel with the cancel button appears only in select mode.
		View actionPanel = view.findViewById(R.id.action_panel);
		if(mIsSelectCategory)actionPanel.setVisibility(View.VISIBLE);
		else actionPanel.setVisibility(View.GONE);
		
		Button cancelButton = (Button)view.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pops back-stack entries down to and including the one named after
				// CategoriesFirstLevelFragment, leaving every level of category selection at once.
				String popstring = CategoriesFirstLevelFragment.class.getSimpleName();
	            getActivity().getSupportFragmentManager().popBackStackImmediate(popstring, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	});		
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_search_categories_second_level;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreate, so an activity that provides filter data replaces any provider from
		// newInstance or the target fragment.
		if(getActivity() instanceof FilterDataProvide)
			mFilterDataProvide = (FilterDataProvide)getActivity();

		createAndSetAdapters();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts fail fast with a readable message if the host activity lacks a required
		// callback.
		try {
			mFragmentReplacer = (FragmentReplacer) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentReplacer");
		}
		try {
			mTitleListener = (TitleListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement TitleListener");
		}
	}

	@Override
	public boolean onChildViewClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Browse mode: a child with children opens this fragment for it via the plain constructor,
		// so the new level is also in browse mode; a leaf opens its offer list.
		if(mAdapter != null){
			Category category = mAdapter.getCategories().get(groupPosition)
					.getSubCategory().get(childPosition);

			if (category.getSubCategory() != null
					&& category.getSubCategory().size() > 0) {
				int parentId = category.getId();
				Bundle args = new Bundle();
				args.putInt(SEARCH_PARENT_ID, parentId);
				CategoriesSecondLevelFragment frag = new CategoriesSecondLevelFragment();
				frag.setArguments(args);
				mFragmentReplacer.replaceFragment(frag, FRAGMENT_KEY, true);
			} else {
				// we've reached last sublevel
				Bundle args = new Bundle();
				args.putInt(CategoriesThirdLevelFragment.CATEGORY_ID, category.getId());
				CategoriesThirdLevelFragment frag = new CategoriesThirdLevelFragment();
				frag.setArguments(args);
				mFragmentReplacer.replaceFragment(frag,
						CategoriesThirdLevelFragment.FRAGMENT_KEY, true);
			}
		}
		// Select mode: only a child with children navigates, and clicks on leaves do nothing
		// beyond being consumed.
		if(mCheckedAdapter != null){
			Category category = mCheckedAdapter.getCategories().get(groupPosition)
					.getSubCategory().get(childPosition);
			
			if (category.getSubCategory() != null
					&& category.getSubCategory().size() > 0) {
				int parentId = category.getId();
				Bundle args = new Bundle();
				args.putInt(SEARCH_PARENT_ID, parentId);
				// newInstance carries the mode and provider; the arguments set next supply only
				// the parent id.
				CategoriesSecondLevelFragment frag = CategoriesSecondLevelFragment.newInstance(mIsSelectCategory, mFilterDataProvide);
				frag.setArguments(args);
				mFragmentReplacer.replaceFragment(frag, FRAGMENT_KEY, true);
			} 
		}
		// the click is always consumed here
		return true;
	}

	@Override
	public void applyFilter(String searchQuery, FilterData filter) {
		// Only the browse adapter is filtered; in select mode this does nothing. Groups are
		// re-expanded because filtering may rebuild them.
		if (mAdapter != null) {
			mAdapter.applyFilter(searchQuery, filter);
			expandAllNodes();
		}
	}

	@Override
	public void cancelFilter() {
		if (mAdapter != null) {
			mAdapter.cancelFilter();
			expandAllNodes();
		}
	}

	private void createAndSetAdapters() {
		// On the first call no adapter exists yet, so the list starts hidden.
		if (mAdapter == null && mCheckedAdapter == null) {
			setListShown(false);
		}
		else{
			setListShown(true);
		}
		
		if(mIsSelectCategory){
			if(mCheckedAdapter == null){
				mCheckedAdapter = new CheckCategorySecondLevelAdapter(this, mCheckCategoryListener);
			}
			// With filter data present, the checkbox adapter is seeded with the current category
			// ids so selected items show checked.
			if (mFilterDataProvide != null && mFilterDataProvide.getFilterData() != null)
				mCheckedAdapter.setCategories(
						CategoriesFirstLevelFragment.sCategoryRoot, mParentId, mFilterDataProvide.getFilterData().getCategoryIds());
			else
				mCheckedAdapter.setCategories(
						CategoriesFirstLevelFragment.sCategoryRoot, mParentId);
			setListAdapter(mCheckedAdapter);
		}
		else{
			if(mAdapter == null){
				mAdapter = new CategorySecondLevelAdapter(this);
				mAdapter.setCategories(
						CategoriesFirstLevelFragment.sCategoryRoot, mParentId);
				// A new browse adapter is filtered once with the provider's current filter data,
				// or has its filter cleared if there is none.
				if (mFilterDataProvide != null)
					if(mFilterDataProvide.getFilterData() != null)
						mAdapter.applyFilter(null, mFilterDataProvide.getFilterData());
					else
						mAdapter.cancelFilter();
			}
			setListAdapter(mAdapter);
		}
		
		// Returning true consumes the group click, so the list never collapses the groups that
		// expandAllNodes opened. Only a childless group in browse mode returns false after opening
		// its offers.
		getListView().setOnGroupClickListener(
				new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// The category comes from whichever adapter exists for the current mode.
						Category category = null;
						if(mAdapter != null)
							category = mAdapter.getCategories().get(groupPosition);
						if(mCheckedAdapter != null)
							category = mCheckedAdapter.getCategories().get(groupPosition);
						boolean expand = true;
						if (category.getSubCategory() == null
								|| category.getSubCategory().size() <= 0) {
							if(!mIsSelectCategory){
								Bundle args = new Bundle();
								args.putInt(CategoriesThirdLevelFragment.CATEGORY_ID,
										category.getId());
								CategoriesThirdLevelFragment frag = new CategoriesThirdLevelFragment();
								frag.setArguments(args);
								mFragmentReplacer.replaceFragment(frag,
										CategoriesThirdLevelFragment.FRAGMENT_KEY, true);
								expand = false;
							}
						}
						
						return expand;
					}
				});

		expandAllNodes();
	}

	private void expandAllNodes() {
		// Expansion is posted to the list view's queue so it runs after the adapter has been set
		// and laid out; it expands every group of the current mode's adapter.
		final ExpandableListView listView = getListView();
		if (listView != null) {
			listView.post(new Runnable() {

				@Override
				public void run() {
					if (listView != null) {
						if(mIsSelectCategory){
							if(mCheckedAdapter != null)
								for (int i = 0; i < mCheckedAdapter.getGroupCount(); i++) {
									listView.expandGroup(i);
								}
						}
						else{
							if(mAdapter != null)
								for (int i = 0; i < mAdapter.getGroupCount(); i++) {
									listView.expandGroup(i);
								}
						}
					}

				}
			});
		}
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.CATEGORIES;
	}

	@Override
	public boolean isSubFragment() {
		return true;
	}

	@Override
	public String getTitle(Context context) {
		// Uses the listed parent's title; with no such category the title falls back to a
		// mode-specific string.
		Category parentCategory = CategoriesFirstLevelFragment.sCategoryRoot.getCategory(mParentId);
		if (parentCategory != null)
			return parentCategory.getTitle();
		else
			return mIsSelectCategory ? context.getString(R.string.filter_category_dialog_title) : context.getString(R.string.categories);
	}

	@Override
	public boolean isSelectCategory() {
		return mIsSelectCategory;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SELECT_CATEGORY_KEY, mIsSelectCategory);
	}

	@Override
	public void onDownloadCompleted() {
		// Re-expands the groups after a download completes.
		expandAllNodes();
	}

	private void refreshTitle(){
		// Lets the title listener apply this fragment's getTitle.
		if(mTitleListener != null)
			mTitleListener.setApplicableTitle(this);
	}

	
}
