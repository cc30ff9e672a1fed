/*
 * Gives subclasses a single ImageFetcher that follows the fragment lifecycle. It is created in
 * onActivityCreated, set to keep working on resume, flushed and told to exit early on pause, and
 * closed and dropped on destroy. Subclasses that override these callbacks must call super, and
 * getImageFetcher() returns null before onActivityCreated and after onDestroy. Two helpers show or
 * hide the soft keyboard.
 */
package com.jalvafen.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

import com.jalvafen.android.cache.ImageCache;
import com.jalvafen.android.cache.ImageFetcher;

public abstract class BaseCacheFragment extends Fragment {
    //region Private variables
    private ImageFetcher mImageFetcher;
    //endregion

    //region Constants
    private static final int THUMB_SIZE = 400;
    private static final String IMAGE_CACHE_DIR = "thumbs";
    //endregion

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeCache();
    }
    @Override
    public void onPause() {
        onPauseCache();
        super.onPause();
    }
    @Override
    public void onDestroy() {
        onDestroyCache();
        super.onDestroy();
    }

    //region Cache methods
    protected ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }
    private void onResumeCache() {
        if(mImageFetcher != null) { mImageFetcher.setExitTasksEarly(false); }
    }
    private void onPauseCache() {
        if(mImageFetcher != null) {
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }
    private void onDestroyCache() {
        if(mImageFetcher != null) {
            mImageFetcher.closeCache();
            // Clearing the field lets a later onActivityCreated on the same instance build a new
            // fetcher through initCache.
            mImageFetcher = null;
        }
    }
    private void initCache() {
        // The null check keeps one fetcher per fragment, even though onActivityCreated runs again
        // whenever the view is recreated.
        if (mImageFetcher == null) {
            ImageCache.ImageCacheParams cacheParams =
                    new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

            // The ImageFetcher takes care of loading images into our ImageView children asynchronously
            mImageFetcher = new ImageFetcher(getActivity(), THUMB_SIZE);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        }
    }
    //endregion

    //region Keyboard methods
    /**
     * Shows soft keyboard
     */
    protected void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm != null){
            // SHOW_FORCED with toggleSoftInput flips the keyboard state, so calling this while the
            // keyboard is already showing hides it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
    /**
     * Hides soft keyboard
     */
    protected void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The fragment's view must exist here, since getView() is called directly.
        if(getView().getWindowToken()!=null){
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }
    //endregion
}
