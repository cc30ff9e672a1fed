/*
 * Base fragment that inflates a layout chosen by a subclass, requires it to hold an empty view, a
 * loading layout, a list container and an ExpandableListView, and wires them together. A
 * LoadingSwitcher toggles the list container against the loading layout through setListShown, and
 * child clicks are forwarded to the overridable onChildViewClick. onCreate marks the first
 * creation, so any later onCreateView on the same instance is flagged as coming from the back
 * stack. Subclasses add their setup in onCreateViewExtended, which runs last in onCreateView once
 * every view exists.
 */
package com.jalvafen.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.jalvafen.android.R;
import com.jalvafen.android.interfaces.ListShownProvider;
import com.jalvafen.android.views.LoadingSwitcher;

public abstract class JalvafenExpandableListFragment extends BaseCacheFragment implements ListShownProvider{
	
	/**
	 * Forwards each child click to onChildViewClick, so a subclass overrides a plain method
	 * instead of installing its own listener.
	 */
	private final ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			return onChildViewClick(parent, v, groupPosition, childPosition, id);
		}
	};
	
	/**
	 * The default returns false, leaving the click unconsumed.
	 */
	public boolean onChildViewClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
		return false;
	}
	
	private ExpandableListView mList;	
	private LoadingSwitcher switcher;
	private View loadingLayout;
	private boolean fromBackStack;
	/**
	 * Set true in onCreate and cleared by the first onCreateView; fromBackStack is set on any
	 * later view creation and never reset.
	 */
	private boolean firstTime;
	private View mEmptyView;
	private ViewGroup mListContainer;
	
	
	/**
	 * Needs onCreateView to have run, because mList is null before it and after onDestroyView.
	 */
	public final void setListAdapter(ExpandableListAdapter adapter){
		mList.setAdapter(adapter);
	}



	@Override
	public final void setListShown(boolean shown){
		setListShown(shown, true);
	}

	public final void setListShownNoAnimation(boolean shown){
		setListShown(shown, false);
	}

	/**
	 * Re-points the switcher at the current activity and views on each call before switching, then
	 * asks it to show or hide the list container.
	 */
	public final void setListShown(boolean shown, boolean animate){
		switcher.setContext(getActivity());
		switcher.setLoadingLayout(loadingLayout);
		switcher.setOther(mListContainer);
		switcher.setOtherShown(shown, animate);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstTime = true;

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each required view is checked right after inflation, so a layout lacking one fails here
		// with IllegalStateException.
		View root = inflater.inflate(getLayoutId(), container, false);

		this.mEmptyView = root.findViewById(android.R.id.empty);
		if (this.mEmptyView == null){
			throw new IllegalStateException("Has to contain empty view");
		}

		this.loadingLayout = root.findViewById(R.id.loading_layout);
		if (loadingLayout == null){
			throw new IllegalStateException("Has to contain loading view");
		}

		this.mListContainer = (ViewGroup) root.findViewById(R.id.list_container);
		if (this.mListContainer == null){
			throw new IllegalStateException("Has to contain listcontainer");
		}

		this.mList = (ExpandableListView) root.findViewById(android.R.id.list);
		if (this.mList == null){
			throw new IllegalStateException("Needs to contain ExpandableListView");
		}
		// The list shows this view whenever its adapter has no items.
		this.mList.setEmptyView(this.mEmptyView);
		this.switcher = new LoadingSwitcher(getActivity(), this.loadingLayout, mListContainer, true);

		this.mList.setOnChildClickListener(mOnChildClickListener);

		// The first view after onCreate leaves fromBackStack false; a view rebuilt without a new
		// onCreate finds firstTime already false and sets it true.
		if (firstTime){
			firstTime = false;
		} else {
			fromBackStack = true;
		}

		onCreateViewExtended(root, inflater, savedInstanceState);
		return root;
	}
	
	public final boolean isFromBackStack(){
		return this.fromBackStack;
	}

	/**
	 * Replaces the empty view inside the list container, so it needs onCreateView to have run.
	 */
	public final void setEmptyView(View view) {
		this.mListContainer.removeView(this.mEmptyView);
		this.mEmptyView = view;
		this.mListContainer.addView(this.mEmptyView);
		this.mList.setEmptyView(view);
	} 

	public final ExpandableListView getListView(){
		return this.mList;
	}

	@Override
	public void onDownloadCompleted(){
		
	}
	
	public void onCreateViewExtended(View root, LayoutInflater inflater, Bundle savedInstanceState){
		
	}

	@Override
	public void onDestroyView() {
		// After this, getListView returns null until the next onCreateView.
		this.mList = null;
		this.switcher.destroyView();
		super.onDestroyView();
	}


	/**
	 * The layout must contain android.R.id.empty, R.id.loading_layout, R.id.list_container and an
	 * ExpandableListView as android.R.id.list.
	 */
	public abstract int getLayoutId();

}
