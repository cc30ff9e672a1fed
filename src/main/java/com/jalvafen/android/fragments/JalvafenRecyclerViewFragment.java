/*
 * Same scaffolding as the list fragment, but the list is a JalvafenRecyclerView whose layout
 * manager depends on a column-count resource. One column gives a linear list; more give a grid in
 * which each row's span follows the adapter's view type. onCreateView checks the required views,
 * builds the layout manager, adds a divider decoration and creates the LoadingSwitcher, then calls
 * onCreateViewExtended with the fully set up root. The root view is kept for subclasses, and
 * getApp casts the application context to App.
 */
package com.jalvafen.android.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvafen.android.R;
import com.jalvafen.android.main.App;
import com.jalvafen.android.views.DividerItemDecoration;
import com.jalvafen.android.views.LoadingSwitcher;
import com.jalvafen.android.views.JalvafenRecyclerView;

public abstract class JalvafenRecyclerViewFragment extends BaseCacheFragment {

	private View mEmptyView;

	private boolean mFromBackStack;
	private boolean mFirstTime;
	private LoadingSwitcher mSwitcher;
	private JalvafenRecyclerView mRecyclerView;
	private ViewGroup mListContainer;
	private View mRootView;

	public final void setListAdapter(RecyclerView.Adapter adapter) {
		mRecyclerView.setAdapter(adapter);
	}

	public final void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public final void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	public final void setListShown(boolean shown, boolean animate) {
		mSwitcher.setOtherShown(shown, animate);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only set here, so a second onCreateView on the same instance marks it as coming from the
		// back stack for good.
		mFirstTime = true;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(getLayoutId(), container, false);

		mEmptyView = mRootView.findViewById(android.R.id.empty);

		if (mEmptyView == null) {
			throw new IllegalStateException("Has to contain empty view");
		}

		// Setup loading view
		View loadingLayout = mRootView.findViewById(R.id.loading_layout);
		if (loadingLayout == null) {
			throw new IllegalStateException("Has to contain loading view");
		}

		// Setup listcontainer
		mListContainer = (ViewGroup) mRootView.findViewById(R.id.list_container);
		if (mListContainer == null) {
			throw new IllegalStateException("Has to contain listcontainer");
		}

		// Setup list
		mRecyclerView = (JalvafenRecyclerView) mRootView.findViewById(android.R.id.list);
		if (mRecyclerView == null) {
			throw new IllegalStateException("Needs to contain AbsListView");
		}
		mRecyclerView.setEmptyView(mEmptyView);
		RecyclerView.LayoutManager layoutManager;
		// A value of 1 selects a vertical linear list; any other value becomes the grid's span
		// count.
		final int column = getColumnCount();
		if (column == 1) {
			layoutManager = new LinearLayoutManager(getActivity());
		} else {
			layoutManager = new GridLayoutManager(getActivity(), column);
			((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// Example with 3 columns: view types 0 and 2 get span 3 and fill a row, while
					// type 1 gets span 1 so three such items sit side by side.
					int result = -1;

					// The lookup reads mRecyclerView at call time, so it sees null after
					// onDestroyView and the current adapter otherwise.
					if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
						int type = mRecyclerView.getAdapter().getItemViewType(position);
						// View types 0 and 2 fill the whole row, type 1 takes a single column
						switch (type) {
							case 0:
							case 2:
								result = column;
								break;
							case 1:
								result = 1;
								break;
						}
					}

					return result;
				}
			});
		}

		mRecyclerView.setLayoutManager(layoutManager);
		// The decoration goes onto the RecyclerView just inflated, so decorations do not pile up
		// across view recreations.
		mRecyclerView.addItemDecoration(new DividerItemDecoration(getResources()));

		// Built after the layout manager, from the loading layout and list container checked
		// above.
		mSwitcher = new LoadingSwitcher(getActivity(), loadingLayout, mListContainer, true);

		if (mFirstTime) {
			mFirstTime = false;
		} else {
			mFromBackStack = true;
		}
		
		// Called last, with mRootView, the list and the switcher all assigned.
		onCreateViewExtended(mRootView, inflater, savedInstanceState);
		return mRootView;
	}

	/**
	 * The replacement view must have no parent, since addView rejects one; the old empty view is
	 * removed from the container first.
	 */
	public final void setEmptyView(View view) {
		mListContainer.removeView(mEmptyView);
		mEmptyView = view;
		mListContainer.addView(mEmptyView);
		mRecyclerView.setEmptyView(view);
	}

	/**
	 * 
	 * @return True if this fragment is the top fragment on the back stack and other
	 *         fragment is added on top.
	 */
	public final boolean isFromBackStack() {
		return mFromBackStack;
	}

	public final RecyclerView getListView() {
		return mRecyclerView;
	}

	public abstract int getLayoutId();

	public void onCreateViewExtended(View root, LayoutInflater inflater,
			Bundle savedInstanceState) {
		return;
	}

	@Override
	public void onDestroyView() {
		// Cleared before the switcher is torn down, so getListView and the span lookup see null
		// afterwards.
		mRecyclerView = null;
		mSwitcher.destroyView();
		super.onDestroyView();
	}

	protected View getRootView() {
		return mRootView;
	}

	/**
	 * Returns 1 when getResources() gives null, else the configured offer_columns integer.
	 */
	private int getColumnCount() {
		int result = 1;

		if (getResources() != null) {
			result = getResources().getInteger(R.integer.offer_columns);
		}

		return result;
	}

	protected App getApp() {
		// Needs the fragment attached, because the context is reached through getActivity().
		return (App) getActivity().getApplicationContext();
	}
}
