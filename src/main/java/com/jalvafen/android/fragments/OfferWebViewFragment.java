/*
 * Shows an offer's web page in a WebView, passing the offer's URL through the fragment arguments
 * and covering the page with a loading layout while it loads. The private WebViewClient shows the
 * loading layout when each page starts and swaps in the WebView when it finishes, and it keeps
 * link navigation inside the view. JavaScript is turned on only when a URL is present.
 */
package com.jalvafen.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvafen.android.R;
import com.jalvafen.android.data.OfferAbstract;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;

public class OfferWebViewFragment extends Fragment implements TitleSetter, SubFragmentIdentifier, ParentGetter{

	private static final String OFFER_URL_KEY = "offKey";
	private String mUrl = null;
	private View mLoadingLayout = null;
	private WebView mWebView = null;

	/**
	 * The URL is kept in the arguments, which the framework restores when it recreates the
	 * fragment.
	 */
	public static OfferWebViewFragment newInstance(OfferAbstract offer) {
		OfferWebViewFragment fragment = new OfferWebViewFragment();
		Bundle args = new Bundle();
		args.putString(OFFER_URL_KEY, offer.getUrl());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// A missing key leaves mUrl null. The arguments are present when the fragment is built
		// through newInstance.
		if (b.containsKey(OFFER_URL_KEY)){
			this.mUrl = b.getString(OFFER_URL_KEY);
		}
		setHasOptionsMenu(true);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_web_view, container, false);
		
		this.mLoadingLayout = v.findViewById(R.id.loading_layout);
		this.mLoadingLayout.setVisibility(View.VISIBLE);
		this.mWebView = (WebView) v.findViewById(R.id.WV_site);
		this.mWebView.setWebViewClient(new LocalWebViewClient()); 
		// With a null URL no page loads, so the loading layout stays visible.
		if (this.mUrl != null){
			this.mWebView.getSettings().setJavaScriptEnabled(true);
			this.mWebView.loadUrl(this.mUrl);
		}
		this.mLoadingLayout.setVisibility(View.VISIBLE);
		// The WebView starts invisible, so nothing partial shows before the first onPageFinished.
		this.mWebView.setVisibility(View.INVISIBLE);
		return v;
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.OFFERS;
	}

	@Override
	public boolean isSubFragment() {
		return true;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.app_name);
	}
	
	private class LocalWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        return false;
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	super.onPageStarted(view, url, favicon);
	    	// Every navigation, including followed links, covers the page again until it finishes.
	    	OfferWebViewFragment.this.mLoadingLayout.setVisibility(View.VISIBLE);
	    	OfferWebViewFragment.this.mWebView.setVisibility(View.INVISIBLE);
	    };
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);
	    	OfferWebViewFragment.this.mLoadingLayout.setVisibility(View.GONE);
	    	OfferWebViewFragment.this.mWebView.setVisibility(View.VISIBLE);
	    };
	    
	}  
	
	
	
}
