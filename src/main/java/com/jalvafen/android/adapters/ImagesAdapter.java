/*
 * Backs a ViewPager with one page per image id. Each page is inflated from the carousel layout
 * with its title hidden, and its picture is loaded through the ImageFetcher into a
 * LoadingImageSwitcher. The page view itself is the key object, so isViewFromObject compares by
 * identity and destroyItem removes that same view.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvafen.android.R;
import com.jalvafen.android.cache.ImageFetcher;
import com.jalvafen.android.views.LoadingImageSwitcher;

import java.util.ArrayList;

/**
 * One page per image id of an offer. The pages use the carousel page layout without its title.
 */
public class ImagesAdapter extends PagerAdapter
{

    private static final int RESOURCE_ID = R.layout.item_carousel;

    private final Context mContext;
    private final ImageFetcher mImageFetcher;
    private final LayoutInflater mLayoutInflater;
    /**
     * Starts empty, so getCount is 0 until setImageIds is called.
     */
    private ArrayList<Integer> mImageIds = new ArrayList<Integer>();

    public ImagesAdapter(Context context, ImageFetcher imageFetcher)
    {
        super();
        mContext = context;
        mImageFetcher = imageFetcher;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setImageIds(ArrayList<Integer> imageIds)
    {
        // The list is stored as given, not copied, and a null list would make getCount throw.
        mImageIds = imageIds;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mImageIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View itemView = mLayoutInflater.inflate(RESOURCE_ID, container, false);
        itemView.findViewById(R.id.TV_carousel_title).setVisibility(View.GONE);
        LoadingImageSwitcher imageSwitcher = new LoadingImageSwitcher(mContext, itemView, R.id.loading_layout_carousel, R.id.IV_carousel_picture);
        // Offer pictures are loaded at full size, as in the offer lists.
        mImageFetcher.loadImageId(mImageIds.get(position), imageSwitcher, true);
        // The pager expects instantiateItem to add the page to the container itself, and
        // destroyItem undoes this.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }
}
