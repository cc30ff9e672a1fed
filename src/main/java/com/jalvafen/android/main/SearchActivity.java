/*
 * Runs a search screen whose content frame holds one fragment at a time (articles, stores,
 * categories or a filter page) and sends the text typed into an action-bar search box to whichever
 * fragment is shown. The tab radio buttons and the filter button go through showTabFragment. It
 * swaps the fragment, records mCurrentTab, and shows or hides the tabs, filter button and search
 * bar through showPanels and hidePanels. Other fragments swap content through the replaceFragment
 * overloads. Each swap commits synchronously and then reapplies the current search text, and
 * onBackPressed works out mCurrentTab again from the fragment left in the frame.
 */
package com.jalvafen.android.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalvafen.android.R;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.fragments.CategoriesFirstLevelFragment;
import com.jalvafen.android.fragments.CategoriesSecondLevelFragment;
import com.jalvafen.android.fragments.SearchArticleFragment;
import com.jalvafen.android.fragments.SearchFilterFragment;
import com.jalvafen.android.fragments.SearchStoresFragment;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.interfaces.FilterDataProvide;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.SelectCategoryGetter;
import com.jalvafen.android.listeners.TitleListener;

public class SearchActivity extends ActionBarActivity implements
		FragmentReplacer, TitleListener, FilterDataProvide {
	public static final String RESPONSE_EXTRAS_KEY = "extras";
	public static final String RESPONSE_SEARCH_OFFER_KEY = "offer";
	public static final String RESPONSE_SEARCH_RETAILER_KEY = "retailer";
	public static final int REQUEST_SEARCH = 200;

	/**
	 * Tab indexes kept in mCurrentTab. They are not view ids: getTabId maps them to radio button
	 * ids, and only ARTICLE, STORES and SECOND_CATEGORIES have a button.
	 */
	public static final int TAB_ITEM_NONE = -1;
	public static final int TAB_ITEM_ARTICLE = 0;
	public static final int TAB_ITEM_STORES = 1;
	public static final int TAB_ITEM_FIRST_CATEGORIES = 2;
	public static final int TAB_ITEM_SECOND_CATEGORIES = 3;
	public static final int TAB_ITEM_FILTER = 4;

	private AutoCompleteTextView mSearchTextView = null;
	private ImageButton mSearchFilterButton = null;
	private RadioGroup mTabs = null;
	/**
	 * Kept in step with the frame by showTabFragment when it swaps and by updateCurrentTab after a
	 * back press; TAB_ITEM_NONE means no known search fragment is shown.
	 */
	private int mCurrentTab = TAB_ITEM_NONE;
	/**
	 * One Bundle, created on the first tab click and then shared as the arguments of every
	 * fragment that a tab click creates.
	 */
	private Bundle mCurrentTabState = null;
	/**
	 * Null until setFilterData is called and again after resetFilterData; doSearch passes it,
	 * possibly null, to the fragment.
	 */
	private FilterData mFilterData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any caller waiting for a result gets RESULT_CANCELED unless something later sets another
		// result.
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.activity_search);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(
				R.drawable.ic_action_search_back);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setTitle(R.string.search_filter_title);
		mSearchFilterButton = (ImageButton) findViewById(R.id.search_filter);
		mSearchFilterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTabFragment(TAB_ITEM_FILTER);
			}
		});
		// Order matters: initTabs hides the panels, showSearchBar then creates the search box, so
		// the hint set while showing the article tab lands on an existing view.
		initTabs();
		showSearchBar();
		showTabFragment(TAB_ITEM_ARTICLE);
		showPanels();
	}

	public App getApp() {
		return (App) getApplicationContext();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		// Emptying the box fires onTextChanged, which cancels the filter on the current fragment;
		// the case has no break, so the item then also reaches super.onOptionsItemSelected.
		case R.id.action_cancel:
			if (mCurrentTab != TAB_ITEM_FILTER && mSearchTextView != null) {
				mSearchTextView.setText("");
			}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// super pops the back stack, for example removing the filter page that showTabFragment
		// pushed, so the tab is read again from whatever fragment is now in the frame.
		super.onBackPressed();
		updateCurrentTab();
		// The tabs and search bar stay hidden on the filter page and while the shown fragment
		// reports it is selecting a category.
		if (mCurrentTab != TAB_ITEM_FILTER && !isSelectCategory()) {
			showPanels();
		}
		else {
			hidePanels();
		}
	}
	
	/**
	 * False when the frame holds no fragment or one that does not implement SelectCategoryGetter.
	 */
	private boolean isSelectCategory() {
		boolean result = false;
		SelectCategoryGetter selectCategoryGetter = getSelectCategoryGetter();
		if( selectCategoryGetter != null ) {
			result = selectCategoryGetter.isSelectCategory();
		}
		return result;
	}
	
	private SelectCategoryGetter getSelectCategoryGetter() {
		SelectCategoryGetter result = null;
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if( frag instanceof SelectCategoryGetter ) {
			result = (SelectCategoryGetter)frag;
		}
		return result;
	}

	public void showSearchBar() {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			// The custom view is inflated and its listeners attached only on the first call; later
			// calls only refocus the box and show the keyboard.
			if (actionBar.getCustomView() == null) {
				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.search_layout, null);
				actionBar.setCustomView(v);
				mSearchTextView = (AutoCompleteTextView) v
						.findViewById(R.id.search_box);
				mSearchTextView
						.setOnEditorActionListener(new OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								boolean result = false;
								// The IME search key runs the search once more with the full text
								// and closes the keyboard; returning true consumes the action.
								if (actionId == EditorInfo.IME_ACTION_SEARCH
										&& mSearchTextView != null) {
									doSearch(mSearchTextView.getText()
											.toString());
									hideKeyboard(mSearchTextView);
									result = true;
								}
								return result;
							}
						});
				mSearchTextView.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Every edit filters at once: an emptied box cancels the filter on the
						// current fragment, and any other text is applied as a new search.
						String value = mSearchTextView.getText().toString();
						if (value == null || value.isEmpty()) {
							doCancelSearch();
						} else {
							doSearch(value);
						}
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				mSearchTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if( hasFocus ) {
							showKeyboard(v);
						}
						
					}
				});
			}
			mSearchTextView.requestFocus();
			showKeyboard(mSearchTextView);
		}
	}

	public void hideKeyboard(View editTextView) {
		hideKeyboard(editTextView, false);
	}
	
	/**
	 * Posting to the view's queue defers the request until the view's message queue runs it, not
	 * during the current call.
	 */
	public void showKeyboard(final View editTextView) {
		if (editTextView != null) {
			editTextView.post(new Runnable() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(SearchActivity.INPUT_METHOD_SERVICE);
					if (inputManager != null) {
						inputManager.showSoftInput(editTextView, 0);
					}
				}
			});
		}
	}

	private void doSearch(String searchValue) {
		// Null or empty text is ignored here, and so is a fragment that does not implement
		// FilterAction.
		if (searchValue != null && !searchValue.isEmpty()) {
			Fragment frag = getSupportFragmentManager().findFragmentById(
					R.id.content_frame);
			if (frag != null && frag instanceof FilterAction) {
				((FilterAction) frag).applyFilter(searchValue, getFilterData());
			}
		}
	}

	private void doCancelSearch() {
		Fragment frag = getSupportFragmentManager().findFragmentById(
				R.id.content_frame);
		if (frag != null && frag instanceof FilterAction) {
			((FilterAction) frag).cancelFilter();
		}
	}

	@Override
	public void setFilterData(FilterData filterData) {
		mFilterData = filterData;
	}

	@Override
	public void resetFilterData() {
		mFilterData = null;
	}

	@Override
	public void filterUpdated() {
		// do nothing
	}

	@Override
	public FilterData getFilterData() {
		return mFilterData;
	}

	private void initTabs() {
		mTabs = (RadioGroup) findViewById(R.id.tabs);
		// The three radio buttons share one listener, which is a field initializer and so already
		// exists when onCreate calls this.
		if (mTabs != null) {
			RadioButton tabStores = (RadioButton) mTabs
					.findViewById(R.id.tab_stores);
			tabStores.setOnClickListener(mTabClickListener);
			RadioButton tabArticle = (RadioButton) mTabs
					.findViewById(R.id.tab_article);
			tabArticle.setOnClickListener(mTabClickListener);
			RadioButton tabCategories = (RadioButton) mTabs
					.findViewById(R.id.tab_categories);
			tabCategories.setOnClickListener(mTabClickListener);
		}
		// The panels start hidden; onCreate shows them again through showTabFragment and
		// showPanels.
		hidePanels();
	}

	private void hidePanels() {
		// Hides the up arrow together with the tabs, filter button and search box; each view is
		// skipped if it does not exist yet.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		if (mTabs != null) {
			mTabs.setVisibility(View.GONE);
		}
		if (mSearchFilterButton != null) {
			mSearchFilterButton.setVisibility(View.GONE);
		}
		if (getSupportActionBar() != null
				&& getSupportActionBar().getCustomView() != null) {
			getSupportActionBar().getCustomView().setVisibility(View.GONE);
		}
	}

	private void showPanels() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (mTabs != null) {
			mTabs.setVisibility(View.VISIBLE);
			// The matching radio button is checked so the tabs match the fragment after a back
			// press, for example when returning from the filter page to the stores list.
			if (mCurrentTab != TAB_ITEM_NONE) {
				int tabId = getTabId(mCurrentTab);
				if (tabId >= 0) {
					mTabs.check(tabId);
				}
			}
		}
		if (mSearchFilterButton != null) {
			mSearchFilterButton.setVisibility(View.VISIBLE);
		}
		if (getSupportActionBar() != null
				&& getSupportActionBar().getCustomView() != null) {
			getSupportActionBar().getCustomView().setVisibility(View.VISIBLE);
		}
	}

	private int getTabId(int tabItem) {
		// Returns -1 when there are no tabs and for TAB_ITEM_NONE, TAB_ITEM_FIRST_CATEGORIES and
		// TAB_ITEM_FILTER, in which case showPanels checks no button.
		int result = -1;
		if (mTabs != null) {
			switch (tabItem) {
			case TAB_ITEM_ARTICLE:
				result = R.id.tab_article;
				break;
			case TAB_ITEM_FIRST_CATEGORIES:
				// do nothing
				break;
			case TAB_ITEM_SECOND_CATEGORIES:
				result = R.id.tab_categories;
				break;
			case TAB_ITEM_STORES:
				result = R.id.tab_stores;
				break;
			}
		}
		return result;
	}

	private OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isFinishing() && v != null) {
				// The same Bundle is reused for every tab, so a fragment created later sees
				// whatever an earlier one stored in it.
				if (mCurrentTabState == null) {
					mCurrentTabState = new Bundle();
				}
				switch (v.getId()) {
				case R.id.tab_article:
					// Clicking the tab that is already current does nothing, so its fragment and
					// search results are kept.
					if (mCurrentTab != TAB_ITEM_ARTICLE) {
						showTabFragment(TAB_ITEM_ARTICLE, mCurrentTabState);
					}
					break;
				case R.id.tab_stores:
					if (mCurrentTab != TAB_ITEM_STORES) {
						showTabFragment(TAB_ITEM_STORES, mCurrentTabState);
					}
					break;
				case R.id.tab_categories:
					if (mCurrentTab != TAB_ITEM_SECOND_CATEGORIES) {
						showTabFragment(TAB_ITEM_SECOND_CATEGORIES,
								mCurrentTabState);
					}
					break;
				}
			}
		}
	};

	private void showTabFragment(int selectedTabIndex) {
		showTabFragment(selectedTabIndex, null);
	}
	
	private void showTabFragment(int selectedTabIndex, Bundle bundle) {
		if (!isFinishing()) {
			// A fresh empty Bundle is used when none is given, as for the filter button and the
			// first article tab.
			if (bundle == null) {
				bundle = new Bundle();
			}
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment frag = getSupportFragmentManager().findFragmentById(
					R.id.content_frame);
			String tag = null;
			switch (selectedTabIndex) {
			case TAB_ITEM_ARTICLE:
				// Nothing is replaced when this tab is already recorded and its fragment type is
				// in the frame; if the type matches but the tab differs, the same instance is put
				// back with its old arguments.
				if (mCurrentTab != TAB_ITEM_ARTICLE
						|| !(frag instanceof SearchArticleFragment)) {
					mCurrentTab = TAB_ITEM_ARTICLE;
					tag = getString(R.string.search_tab_article);
					if (frag != null && frag instanceof SearchArticleFragment) {
						ft.replace(R.id.content_frame, frag, tag);
					} else {
						frag = new SearchArticleFragment();
						frag.setArguments(bundle);
						ft.replace(R.id.content_frame, frag, tag);
					}
				}
				showPanels();
				if( mSearchTextView != null ) {
					mSearchTextView.setHint(R.string.search_hint_articles);
				}
				break;
			case TAB_ITEM_STORES:
				if (mCurrentTab != TAB_ITEM_STORES
						|| !(frag instanceof SearchStoresFragment)) {
					mCurrentTab = TAB_ITEM_STORES;
					tag = getString(R.string.search_tab_stores);
					if (frag != null && frag instanceof SearchStoresFragment) {
						ft.replace(R.id.content_frame, frag, tag);
					} else {
						frag = new SearchStoresFragment();
						frag.setArguments(bundle);
						ft.replace(R.id.content_frame, frag, tag);
					}
				}
				showPanels();
				if( mSearchTextView != null ) {
					mSearchTextView.setHint(R.string.search_hint_stores);
				}
				break;
			// This tab shows CategoriesFirstLevelFragment, but after a back press updateCurrentTab
			// records that fragment as TAB_ITEM_FIRST_CATEGORIES, so a later click on the
			// categories tab builds it again.
			case TAB_ITEM_SECOND_CATEGORIES:
				if (mCurrentTab != TAB_ITEM_SECOND_CATEGORIES
						|| !(frag instanceof CategoriesFirstLevelFragment)) {
					mCurrentTab = TAB_ITEM_SECOND_CATEGORIES;
					tag = getString(R.string.search_tab_categories);
					if (frag != null
							&& frag instanceof CategoriesFirstLevelFragment) {
						ft.replace(R.id.content_frame, frag, tag);
					} else {
						frag = new CategoriesFirstLevelFragment();
						frag.setArguments(bundle);
						ft.replace(R.id.content_frame, frag, tag);
					}
				}
				showPanels();
				if( mSearchTextView != null ) {
					mSearchTextView.setHint(R.string.search_hint_categories);
				}
				break;
			case TAB_ITEM_FILTER:
				if (mCurrentTab != TAB_ITEM_FILTER
						|| !(frag instanceof SearchFilterFragment)) {
					mCurrentTab = TAB_ITEM_FILTER;
					tag = getString(R.string.search_tab_filter);
					if (frag != null && frag instanceof SearchFilterFragment) {
						ft.replace(R.id.content_frame, frag, tag);
					} else {
						// The filter fragment is given this activity twice, as the second argument
						// and again as the third.
						frag = SearchFilterFragment.newInstance(this, this);
						frag.setArguments(bundle);
						ft.replace(R.id.content_frame, frag, tag);
					}
				}
				// Going to the filter page is always pushed on the back stack, so back returns to
				// the previous tab, where onBackPressed shows the panels again.
				ft.addToBackStack(SearchFilterFragment.class.getSimpleName());
				hidePanels();
				break;
			}
			// The current search text is applied again after every fragment change, once the
			// commit has put the new fragment in the frame.
			ft.commit();
			// Running the commit now puts the new fragment in the frame before applyCurrentSearch
			// looks it up.
			fm.executePendingTransactions();
			applyCurrentSearch();
		}
	}

	/**
	 * Maps the fragment type in the frame to a tab index and falls back to TAB_ITEM_NONE for any
	 * other fragment or an empty frame.
	 */
	private void updateCurrentTab() {
		int result = TAB_ITEM_NONE;
		Fragment frag = getSupportFragmentManager().findFragmentById(
				R.id.content_frame);
		if (frag instanceof SearchArticleFragment) {
			result = TAB_ITEM_ARTICLE;
		} else if (frag instanceof SearchStoresFragment) {
			result = TAB_ITEM_STORES;
		} else if (frag instanceof CategoriesFirstLevelFragment) {
			result = TAB_ITEM_FIRST_CATEGORIES;
		} else if (frag instanceof CategoriesSecondLevelFragment) {
			result = TAB_ITEM_SECOND_CATEGORIES;
		} else if (frag instanceof SearchFilterFragment) {
			result = TAB_ITEM_FILTER;
		}
		mCurrentTab = result;
	}

	/**
	 * The shorter overloads fill in defaults: no back stack name, added to the back stack, and no
	 * tag.
	 */
	@Override
	public void replaceFragment(Fragment f) {
		replaceFragment(f, null, true);
	}

	@Override
	public void replaceFragment(Fragment f, String name) {
		replaceFragment(f, name, true);
	}

	@Override
	public void replaceFragment(Fragment f, boolean addToBackstack) {
		replaceFragment(f, null, addToBackstack);
	}

	@Override
	public void replaceFragment(Fragment f, String name, boolean addToBackstack) {
		replaceFragment(f, name, addToBackstack, null);
	}

	@Override
	public void replaceFragment(Fragment f, String name, boolean addToBackstack,
			String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Replaces whatever the frame holds, so the new fragment takes over the search box input;
		// mCurrentTab is not changed here.
		ft = ft.replace(R.id.content_frame, f, tag);
		if (addToBackstack) {
			ft = ft.addToBackStack(name);
		}
		ft.commit();
		// The synchronous commit lets applyCurrentSearch reach the new fragment, so it opens
		// already filtered by the text in the box.
		fm.executePendingTransactions();
		applyCurrentSearch();
	}

	/**
	 * The title methods keep the action-bar title fixed: nothing is set and both getters return
	 * null.
	 */
	@Override
	public void setApplicableTitle() {
		// Do nothing
	}

	@Override
	public void setApplicableTitle(Fragment f) {
		// Do nothing
	}

	@Override
	public String getApplicableTitle() {
		return null;
	}

	@Override
	public String getApplicableTitle(Fragment f) {
		return null;
	}
	
	/**
	 * The public hideKeyboard always uses the immediate path; the posted path waits for the view's
	 * message queue to run it.
	 */
	private void hideKeyboard(final View editTextView, boolean async) {
		if (editTextView != null) {
			if( async ) {
				editTextView.post(new Runnable() {
					@Override
					public void run() {
						hideKeyboardNow(editTextView);
					}
				});
			}
			else {
				hideKeyboardNow(editTextView);
			}
		}
	}
	
	private void hideKeyboardNow(final View editTextView) {
		InputMethodManager imm = (InputMethodManager) getSystemService(SearchActivity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The view's window token picks which window's keyboard is closed.
			imm.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
		}
	}
	
	private void applyCurrentSearch() {
		if( mSearchTextView != null ) {
			String value = mSearchTextView.getText().toString();
			// Empty text is skipped rather than cancelled, so a newly shown fragment gets no
			// cancelFilter call.
			if( value != null && !value.isEmpty() ) {
				doSearch(value);
			}
		}
	}
}
