/*
 * Base fragment for list screens: it inflates the layout a subclass names, requires an empty view,
 * a loading layout, a list container and an AbsListView in it, and connects them. onCreateView
 * looks up each view in turn and throws IllegalStateException if one is missing, then gives the
 * loading layout and container to a LoadingSwitcher that every setListShown variant drives. Item
 * clicks pass through one shared listener that shifts positions past ListView headers before
 * calling onListItemClick. Subclasses supply getLayoutId and may add views in
 * onCreateViewExtended; the other setters rely on views assigned in onCreateView.
 */
package com.jalvafen.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvafen.android.R;
import com.jalvafen.android.interfaces.ListShownProvider;
import com.jalvafen.android.views.LoadingSwitcher;

public abstract class JalvafenListFragment extends BaseCacheFragment implements
		ListShownProvider {

	private View mEmptyView;
	private boolean fromBackStack;
	private boolean firstTime;
	private LoadingSwitcher switcher;
	private AbsListView mList;
	private ViewGroup mListContainer;

	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			// Clicks whose id is below zero are dropped and never reach onListItemClick.
			if (id > -1) {
				// Example: with two header views, raw position 5 becomes 3, the row's index in the
				// adapter; a list that is not a ListView, such as a GridView, keeps the raw
				// position.
				position = mList instanceof ListView ? position
						- ((ListView) mList).getHeaderViewsCount() : position;
				onListItemClick((AbsListView) parent, v, position, id);
			}
		}
	};

	/**
	 * The default ignores clicks; subclasses override it and receive the header-adjusted position.
	 */
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		return;
	}

	public final void setListAdapter(ListAdapter adapter) {
		mList.setAdapter(adapter);
	}

	@Override
	public final void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public final void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * All overloads end here; shown tells the switcher whether the list container it was built
	 * with should replace the loading layout, and animate picks an animated or instant change.
	 */
	public final void setListShown(boolean shown, boolean animate) {
		switcher.setOtherShown(shown, animate);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This flag is set only in onCreate. A second onCreateView on the same instance therefore
		// marks the fragment as fromBackStack, and it stays true from then on.
		firstTime = true;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(getLayoutId(), container, false);

		mEmptyView = root.findViewById(android.R.id.empty);

		if (mEmptyView == null) {
			throw new IllegalStateException("Has to contain empty view");
		}

		// Setup loading view
		View loadingLayout = root.findViewById(R.id.loading_layout);
		if (loadingLayout == null) {
			throw new IllegalStateException("Has to contain loading view");
		}

		// Setup listcontainer
		mListContainer = (ViewGroup) root.findViewById(R.id.list_container);
		if (mListContainer == null) {
			throw new IllegalStateException("Has to contain listcontainer");
		}

		// Setup list
		mList = (AbsListView) root.findViewById(android.R.id.list);
		if (mList == null) {
			throw new IllegalStateException("Needs to contain AbsListView");
		}
		// The list itself shows this view whenever its adapter has no items.
		mList.setEmptyView(mEmptyView);
		// The switcher is rebuilt on every onCreateView because the views it toggles are new each
		// time.
		switcher = new LoadingSwitcher(getActivity(), loadingLayout,
				mListContainer, true);
		mList.setOnItemClickListener(mOnClickListener);

		if (firstTime) {
			firstTime = false;
		} else {
			fromBackStack = true;
		}
		// Runs last, so subclass code already sees every field assigned.
		onCreateViewExtended(root, inflater, savedInstanceState);
		return root;
	}

	/**
	 * The new view must not already have a parent, because addView rejects such a view; the old
	 * one is removed from the container first.
	 */
	public final void setEmptyView(View view) {
		mListContainer.removeView(mEmptyView);
		mEmptyView = view;
		mListContainer.addView(mEmptyView);
		mList.setEmptyView(view);
	}

	/**
	 *
	 * @return True if this fragment is the top fragment on the back stack and other
	 *         fragment is added on top.
	 */
	public final boolean isFromBackStack() {
		return fromBackStack;
	}

	public final AbsListView getListView() {
		return mList;
	}

	public abstract int getLayoutId();

	public void onCreateViewExtended(View root, LayoutInflater inflater,
			Bundle savedInstanceState) {
		return;
	}

	@Override
	public void onDestroyView() {
		// The list is cleared before the switcher is torn down, so getListView returns null once
		// the view is gone.
		mList = null;
		switcher.destroyView();
		super.onDestroyView();
	}

	@Override
	public void onDownloadCompleted() {
		return;
	}
}
