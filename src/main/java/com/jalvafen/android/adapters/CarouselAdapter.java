/*
 * Shows one carousel page per CarouselItem, with the item's title and an image. The image is
 * fetched only when the page's image view is attached to a window and still has no drawable.
 * Tapping a page asks the FragmentReplacer to open a fragment chosen from the item's underlying
 * instance: an OfferCarousel or a Campaign. Other instance types ignore the tap.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.cache.ImageFetcher;
import com.jalvafen.android.data.Campaign;
import com.jalvafen.android.data.OfferCarousel;
import com.jalvafen.android.fragments.OfferDetailFragment;
import com.jalvafen.android.fragments.OfferRetailerFragment;
import com.jalvafen.android.interfaces.CarouselItem;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.views.LoadingImageSwitcher;

import java.util.ArrayList;

public class CarouselAdapter extends PagerAdapter
{

    private static final int RESOURCE_ID = R.layout.item_carousel;

    private Context          mContext;
    /**
     * The adapter's own copy, replaced as a whole by setOffers. It is null when setOffers is given
     * null.
     */
    private ArrayList<CarouselItem> mItems;
    private final ImageFetcher                    mImageFetcher;
    private LayoutInflater   mLayoutInflater;
    private FragmentReplacer mFragmentReplacer;

    public CarouselAdapter(Context context, ImageFetcher imageFetcher, FragmentReplacer fragmentReplacer)
    {
        super();
        mContext = context;
        mImageFetcher = imageFetcher;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFragmentReplacer = fragmentReplacer;
        mItems = new ArrayList<CarouselItem>();
    }

    /**
     * The list is copied, so the pages change only here, where the pager is told. A null list
     * gives zero pages.
     */
    public void setOffers(ArrayList<CarouselItem> items)
    {
        mItems = items == null ? null : new ArrayList<CarouselItem>(items);
        notifyDataSetChanged();
    }
    
    public ArrayList<CarouselItem> getOffers()
    {
        // Returns the adapter's internal copy rather than the caller's original list.
        return mItems;
    }

    @Override
    public int getCount()
    {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        View itemView = mLayoutInflater.inflate(RESOURCE_ID, container, false);

        final TextView title = (TextView) itemView.findViewById(R.id.TV_carousel_title);
        final LoadingImageSwitcher imageSwitcher = new LoadingImageSwitcher(mContext, itemView, R.id.loading_layout_carousel, R.id.IV_carousel_picture);
        // Captured once per page, so both listeners below use the item this page was built for.
        final CarouselItem item = mItems.get(position);

        imageSwitcher.getOther().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                // Requiring an empty drawable means a page that is detached and attached again
                // keeps its loaded image instead of fetching it a second time.
                if (imageSwitcher != null
                    && imageSwitcher.getOther() != null
                    && imageSwitcher.getOther().getDrawable() == null
                    && mImageFetcher != null)
                {
                    // Sources are tried in a fixed order: the URL first, then the first entry of a
                    // non-empty id list, and finally the single image id.
                    if (item.getImageUrl() != null)
                    {
                        mImageFetcher.loadImage(item.getImageUrl(), imageSwitcher);
                    }
                    else if (item.getImageIds() != null && item.getImageIds().size() > 0)
                    {
                        mImageFetcher.loadImageId(item.getImageIds().get(0),
                                        imageSwitcher);
                    }
                    else 
                    {
                        mImageFetcher.loadImageId(item.getImageId(),
                                        imageSwitcher);
                    }
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                //nothing to do
            }
        });

        // Only reached when getCount is positive, which means mItems is non-null here.
        title.setText(mItems.get(position).getTitle());

        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (item != null && item.getInstance() != null) {
                    if (item.getInstance() instanceof OfferCarousel) {
                        OfferCarousel offer = (OfferCarousel) item.getInstance();
                        
                        int offerId = offer.getCategoryId();
                        // A "link" offer with a category id other than -1 opens the retailer view
                        // for that retailer and category. Every other offer, including a link
                        // offer whose category id is -1, opens the offer detail instead.
                        if ("link".equals(offer.getType()) && offerId != -1) {
                            mFragmentReplacer.replaceFragment(OfferRetailerFragment.newInstance(offer.getRetailerId(), offerId),
                                                                           "OfferRetailerFragment",
                                                                           true);
                        } else {
                            mFragmentReplacer.replaceFragment(OfferDetailFragment.newInstance(mContext, offer));
                        }
                    } else if (item.getInstance() instanceof Campaign) {
                        Campaign campaign = (Campaign) item.getInstance();
                        mFragmentReplacer.replaceFragment(OfferRetailerFragment.newInstance(campaign), "OfferRetailerFragment",
                                        true);
                    }
                }
            }
        });

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The page object is the inflated item_carousel root, which must be a FrameLayout for this
        // cast.
        container.removeView((FrameLayout) object);
    }
}
