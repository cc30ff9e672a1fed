/*
 * Shows the top level of a category tree as a list in one of two modes: browsing, where a tap
 * opens the second or third level, or selecting, where checkboxes write category ids straight into
 * the filter data of a FilterDataProvide. Categories are fetched by starting GetCategoriesService
 * and waiting on a GetCategoriesReceiver, and the result becomes a CategoryRoot kept in the static
 * sCategoryRoot and handed to whichever adapter exists. The receiver is created in
 * onCreateViewExtended and must exist before onActivityCreated builds the adapter, registers it
 * and starts the service. The mode, ids and retailer survive recreation through saved state, and
 * the provider is found again as the target fragment or the activity.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.CategoryFirstLevelAdapter;
import com.jalvafen.android.adapters.CheckCategoryFirstLevelAdapter;
import com.jalvafen.android.communication.receivers.GetCategoriesReceiver;
import com.jalvafen.android.communication.services.GetCategoriesService;
import com.jalvafen.android.data.Category;
import com.jalvafen.android.data.CategoryRoot;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.interfaces.FilterDataProvide;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SelectCategoryGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;

import java.util.ArrayList;

/**
 * Callers pick the mode through newInstance. The mode is then fixed for the life of the instance
 * and decides the adapter, the action panel, the title and isSubFragment.
 */
public class CategoriesFirstLevelFragment extends JalvafenListFragment implements FilterAction, TitleSetter,
								SubFragmentIdentifier, ParentGetter, SelectCategoryGetter {
	
	//region Members
	private static final String SELECT_CATEGORY_KEY = "selectCategoryKey";
	/**
	 * These keys hold the mode, ids and retailer in the saved-state bundle so onCreate can restore
	 * them.
	 */
	private static final String CATEGORY_IDS_KEY = "categoryIdsKey";
	private static final String RETAILER_ID_KEY = "retailerIdKey";

	private GetCategoriesReceiver mGetCategoriesReceiver;
	private CategoryFirstLevelAdapter mAdapter;
	private CheckCategoryFirstLevelAdapter mCheckedAdapter;
	/**
	 * Set only by a success that arrives while the fragment is visible. Once it is true,
	 * startServices skips the fetch and only reapplies the filter.
	 */
	private boolean mReceivedCategories = false;
	private FragmentReplacer mFragmentReplacer;

	private boolean mIsSelectCategory;
	private FilterDataProvide mFilterDataProvide;
	/**
	 * Passed to CategoryRoot.getInstance with each fetched result. The retailer variant of
	 * newInstance leaves it null.
	 */
	private ArrayList<Integer> mCurrentCategoryIds;
	/**
	 * Boxed so that null can mean no retailer. In that case the service is started without a
	 * retailer id.
	 */
	private Integer mRetailerId;
	
	/**
	 * Static, so it outlives the view. It is cleared in onCreate and before each fetch so that a
	 * tree built earlier is not shown while a new fetch runs.
	 */
	public static CategoryRoot sCategoryRoot = null;
	//endregion
		
	//region Static
	public static CategoriesFirstLevelFragment newInstance() {
		return new CategoriesFirstLevelFragment();
	}
	
	/**
	 * Select-or-browse variant that carries the category ids later passed to
	 * CategoryRoot.getInstance.
	 */
	public static CategoriesFirstLevelFragment newInstance(boolean selectCategory, ArrayList<Integer> categoryIds, FilterDataProvide filterDataProvide) {
		CategoriesFirstLevelFragment result = new CategoriesFirstLevelFragment();
		result.mIsSelectCategory = selectCategory;
		result.mFilterDataProvide = filterDataProvide;
		result.mCurrentCategoryIds = categoryIds;
		// A provider that is a fragment is found again as the target after recreation.
		if (filterDataProvide instanceof Fragment)
			result.setTargetFragment((Fragment) filterDataProvide, 0);
		return result;
	}

	/**
	 * Retailer variant. The ids are set to null and the fetch is limited to this retailer id.
	 */
	public static CategoriesFirstLevelFragment newInstance(boolean selectCategory, int retailerId, FilterDataProvide filterDataProvide) {
		CategoriesFirstLevelFragment result = new CategoriesFirstLevelFragment();
		result.mIsSelectCategory = selectCategory;
		result.mFilterDataProvide = filterDataProvide;
		result.mCurrentCategoryIds = null;
		result.mRetailerId = retailerId;
		if (filterDataProvide instanceof Fragment)
			result.setTargetFragment((Fragment) filterDataProvide, 0);
		return result;
	}
	//endregion
	
	//region Private Methods
	private CheckCategoryFirstLevelAdapter.CheckCategoryListener mCheckCategoryListener = new CheckCategoryFirstLevelAdapter.CheckCategoryListener() {

		@Override
		public void onCategoryChecked(Category category, boolean value) {
			// Acts only in select mode and only when the provider holds filter data. The
			// provider's own id list is edited in place; no copy is made.
			if (mIsSelectCategory && mFilterDataProvide != null && mFilterDataProvide.getFilterData() != null) {
				if (category == null)
					return;

				if (value) {
					selectCategory(mFilterDataProvide.getFilterData().getCategoryIds(), category);
				}
				else {
					deselectCategory(mFilterDataProvide.getFilterData().getCategoryIds(), category);
				}
			}

		}

	};

	/**
	 * Removes the category id, then recurses into its subcategories. It descends only when the id
	 * was present: with [5,6,7] and children 6 and 7 under 5, unchecking 5 gives []. With [6,7],
	 * unchecking 5 changes nothing.
	 */
	private void deselectCategory(ArrayList<Integer> selectedCategories, Category category) {
		if (selectedCategories == null || category == null)
			return;

		if (selectedCategories.contains(category.getId())) {
			// The cast makes this remove the id as a value. Without it, the call would remove by
			// list index.
			selectedCategories.remove((Integer)category.getId());

			if (category.getSubCategory() != null && category.getSubCategory().size() > 0) {
				for (Category subCategory : category.getSubCategory()) {
					deselectCategory(selectedCategories, subCategory);
				}
			}
		}
	}

	/**
	 * Mirror of deselectCategory. From [], checking 5 with children 6 and 7 gives [5,6,7]. When 5
	 * is already present, its children are not visited, so no id is ever added twice.
	 */
	private void selectCategory(ArrayList<Integer> selectedCategories, Category category) {
		if (selectedCategories == null || category == null)
			return;
		
		if (!selectedCategories.contains(category.getId())) {
			selectedCategories.add(category.getId());
			
			if (category.getSubCategory() != null && category.getSubCategory().size() > 0) {
				for (Category subCategory : category.getSubCategory()) {
					selectCategory(selectedCategories, subCategory);
				}
			}
		}
	}
	//endregion
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_search_categories_first_level;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sCategoryRoot = null;
		// The mode, category ids and retailer set by newInstance come back from saved state.
		if (savedInstanceState != null) {
			mIsSelectCategory = savedInstanceState.getBoolean(SELECT_CATEGORY_KEY);
			mCurrentCategoryIds = savedInstanceState.getIntegerArrayList(CATEGORY_IDS_KEY);
			// Without this check, getInt would turn a missing retailer into 0 instead of leaving
			// it null.
			if (savedInstanceState.containsKey(RETAILER_ID_KEY))
				mRetailerId = savedInstanceState.getInt(RETAILER_ID_KEY);
			if (getTargetFragment() instanceof FilterDataProvide)
				mFilterDataProvide = (FilterDataProvide) getTargetFragment();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SELECT_CATEGORY_KEY, mIsSelectCategory);
		outState.putIntegerArrayList(CATEGORY_IDS_KEY, mCurrentCategoryIds);
		// Written only when a retailer was given, matching the containsKey check in onCreate.
		if (mRetailerId != null)
			outState.putInt(RETAILER_ID_KEY, mRetailerId);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	

		// An activity that provides filter data takes precedence over the target fragment restored
		// in onCreate.
		if (getActivity() instanceof FilterDataProvide)
			mFilterDataProvide = (FilterDataProvide)getActivity();
		
		// The adapters must exist first. startServices may refresh mAdapter straight away, and the
		// receiver fills whichever adapter is set.
		createAndSetAdapters();
		startServices();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mFragmentReplacer = (FragmentReplacer) activity;
		}
		catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString()
				+ " must implement FragmentReplacer");
		}
	}
	
	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		Category category = null;
		
		// An id of 0 means no second level is opened.
		int parentId = 0;		
		if (mAdapter  != null) {
			category = mAdapter.getItem(position);
			parentId = category.getId();
			// A root category without children opens its offers, as a leaf does at level 2.
			if (category.getSubCategory() == null || category.getSubCategory().size() <= 0) {
				Bundle args = new Bundle();
				args.putInt(CategoriesThirdLevelFragment.CATEGORY_ID, category.getId());
				CategoriesThirdLevelFragment frag = new CategoriesThirdLevelFragment();
				frag.setArguments(args);
				mFragmentReplacer.replaceFragment(frag, CategoriesThirdLevelFragment.FRAGMENT_KEY, true);
				return;
			}
		}
		
		// In select mode only a category with children opens the next level. A childless row is
		// handled by its checkbox alone.
		if (mCheckedAdapter != null) {
			category = mCheckedAdapter.getItem(position);
			
			if (category.getSubCategory() != null && category.getSubCategory().size() > 0)
				parentId = category.getId();
		}
		
		
		// The second level gets the same mode and provider, so checks made there edit the same
		// filter data.
		if (parentId != 0) {
			Bundle args = new Bundle();
			args.putInt(CategoriesSecondLevelFragment.SEARCH_PARENT_ID, parentId);
			
			CategoriesSecondLevelFragment secondLevelFragment = CategoriesSecondLevelFragment.newInstance(mIsSelectCategory, mFilterDataProvide);
			secondLevelFragment.setArguments(args);
			
			mFragmentReplacer.replaceFragment(secondLevelFragment, CategoriesSecondLevelFragment.FRAGMENT_KEY, true);
			
		}
	}
	
	@Override
	public void applyFilter(String searchQuery, FilterData filterData) {
		// Filtering reaches only the browse adapter; the checked adapter is left as it is.
		if (mAdapter != null) {
			mAdapter.applyFilter(searchQuery, filterData);
		}
	}
	
	@Override
	public void cancelFilter() {
		if (mAdapter != null) {
			mAdapter.cancelFilter();
		}
	}

	@Override
	public void onCreateViewExtended(View view, LayoutInflater inflater,
			Bundle extra) {
		super.onCreateViewExtended(view, inflater, extra);
		
		View actionPanel = view.findViewById(R.id.action_panel);
		
		if (mIsSelectCategory)
			actionPanel.setVisibility(View.VISIBLE);
		else
			actionPanel.setVisibility(View.GONE);
		
		Button cancelBtn = (Button) view.findViewById(R.id.button_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pops the back stack down to and including the entry named with this class's
				// simple name.
				String name = CategoriesFirstLevelFragment.class.getSimpleName();
				getActivity().getSupportFragmentManager().popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		
		// The receiver is only built here. startServices registers it later.
		createReceivers();
	}
	
	//region Implementation Methods
	private void createReceivers() {
		mGetCategoriesReceiver = new GetCategoriesReceiver(true) {
			
			@Override
			public void onSuccess(Category[] categories) {
				// A result that arrives while the fragment is hidden is dropped and
				// mReceivedCategories stays false. The next startServices then fetches again.
				if (isVisible()) {
					mReceivedCategories = true;
					setListShown(true);
					if (mAdapter != null) {
						sCategoryRoot = CategoryRoot.getInstance(categories, mCurrentCategoryIds);
						mAdapter.setCategories(sCategoryRoot);
						if (mFilterDataProvide != null) {
							// A null query with the provider's filter data narrows the list by
							// filter alone. With no filter data, any earlier filter is cleared.
							if (mFilterDataProvide.getFilterData() != null)
								mAdapter.applyFilter(null, mFilterDataProvide.getFilterData());
							else
								mAdapter.cancelFilter();
						}
					}
					
					if (mCheckedAdapter != null) {
						// The checked adapter is given the current selected ids, when they exist,
						// so its checkboxes reflect the filter.
						sCategoryRoot = CategoryRoot.getInstance(categories, mCurrentCategoryIds);
						if (mFilterDataProvide != null && mFilterDataProvide.getFilterData() != null)
							mCheckedAdapter.setCategories(sCategoryRoot, mFilterDataProvide.getFilterData().getCategoryIds());							
						else
							mCheckedAdapter.setCategories(sCategoryRoot);
					}
				}
			}
			
			@Override
			public void onError(String message) {
				// A failed fetch shows the list empty and leaves mReceivedCategories false, so the
				// fetch is retried next time.
				if (isVisible())
					setListShown(true);
			}
		};
	}

	private void startServices() {
		// On the first pass the fetch runs; after categories have arrived, a recreated view only
		// reapplies the filter to the list.
		if (!mReceivedCategories) {
			sCategoryRoot = null;
			mGetCategoriesReceiver.register(getActivity());
			
			// The service takes the retailer id as a string.
			if (mRetailerId != null)
				GetCategoriesService.startCategoriesService(getActivity(), mRetailerId.toString());
			else
				GetCategoriesService.startCategoriesService(getActivity());
		}
		else {
			setListShown(true);
			if (mFilterDataProvide != null && mAdapter != null) {
				if (mFilterDataProvide.getFilterData() != null)
					mAdapter.applyFilter(null, mFilterDataProvide.getFilterData());
				else
					mAdapter.cancelFilter();
			}
		}
	}

	private void createAndSetAdapters() {
		if (mIsSelectCategory) {
			// Adapters are kept in fields so that a recreated view reuses them instead of building
			// new ones.
			if (mCheckedAdapter == null) {
				mCheckedAdapter = new CheckCategoryFirstLevelAdapter(this, mCheckCategoryListener);
			}
			// When a tree is already built, the checked adapter is filled at once rather than
			// waiting for a fetch.
			if (sCategoryRoot != null) {
				if (mFilterDataProvide != null && mFilterDataProvide.getFilterData() != null)
					mCheckedAdapter.setCategories(sCategoryRoot, mFilterDataProvide.getFilterData().getCategoryIds());
				else
					mCheckedAdapter.setCategories(sCategoryRoot);
			}
			setListAdapter(mCheckedAdapter);
		}
		else {
			if (mAdapter == null) {
				mAdapter = new CategoryFirstLevelAdapter(this);
			}
			setListAdapter(mAdapter);
		}
		// The list stays hidden until the receiver or startServices shows it.
		setListShown(false);
	}

	@Override
	public void onDownloadCompleted() {}
	//endregion	
	
	private void fillParentIds(ArrayList<Integer> ids, Category parentCategory) {
		if (ids == null || parentCategory == null)
			return;
		if (parentCategory.getSubCategory() != null && parentCategory.getSubCategory().size() > 0) {
			ids.add(parentCategory.getId());
			
			for (Category category : parentCategory.getSubCategory()) {
				fillParentIds(ids, category);
			}
		}
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.CATEGORIES;
	}

	@Override
	public boolean isSubFragment() {
		// Select mode counts as a sub-fragment; browse mode does not.
		return mIsSelectCategory;
	}

	@Override
	public String getTitle(Context context) {
		// The title follows the mode, using the filter dialog title when selecting.
		return mIsSelectCategory 	? context.getString(R.string.filter_category_dialog_title) 
									: context.getString(R.string.categories);
	}

	@Override
	public boolean isSelectCategory() {
		return mIsSelectCategory;
	}
}
