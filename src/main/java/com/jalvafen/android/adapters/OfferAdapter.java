/*
 * Shows a flat list of offers, keeping the full set in mOriginalItems and the shown subset in
 * mItems. Each change, whether setting, adding, filtering or cancelling, clears mItems and refills
 * it from mOriginalItems through fillItems, which applies a case-insensitive title or description
 * search, the FilterData test and, with a filter, a sort. Setting or adding offers therefore drops
 * any active search or filter. getView binds text, loads the offer and retailer images through
 * ImageFetcher, and shows the current and old prices, striking through the old one when both are
 * shown.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.cache.ImageFetcher;
import com.jalvafen.android.comparators.OfferComparator;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.main.Constants;
import com.jalvafen.android.utility.ArrayUtils;
import com.jalvafen.android.views.LoadingImageSwitcher;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class OfferAdapter extends BaseAdapter implements FilterAction {

    private final static int RESOURCE_ID = R.layout.item_offer;

    /**
     * Static, so one formatter is shared by every adapter instance.
     */
    private static DecimalFormat mDecimalFormat = new DecimalFormat(
            Constants.PRICE_FORMAT);

    private final Context mContext;
    private final ImageFetcher mCache;
    private ArrayList<Offer> mItems;
    /**
     * Full unfiltered set that every refill starts from; null means no offers.
     */
    private Offer[] mOriginalItems;

    public OfferAdapter(Context context, ImageFetcher cache, Offer[] offer) {
        mCache = cache;
        mContext = context;
        mOriginalItems = offer;
        mItems = new ArrayList<Offer>();
        if (mOriginalItems != null) {
            fillItems(mOriginalItems);
        }
    }

    public void setOffers(Offer[] offers) {
        mItems.clear();
        mOriginalItems = offers;
        fillItems(offers);
        notifyDataSetChanged();
    }

    public void clearOffers() {
        mItems.clear();
        mOriginalItems = null;
        notifyDataSetChanged();
    }

    /**
     * Appends to the originals and refills without search or filter, so the new offers appear
     * unfiltered.
     */
    public void addOffers(Offer[] offers) {
        mItems.clear();
        if (mOriginalItems != null) {
            mOriginalItems = ArrayUtils.concat(mOriginalItems, offers);
        } else {
            mOriginalItems = offers;
        }
        fillItems(mOriginalItems);
        notifyDataSetChanged();
    }

    @Override
    public void applyFilter(String searchText, FilterData filter) {
        mItems.clear();
        fillItems(mOriginalItems, searchText, filter);
        notifyDataSetChanged();
    }

    @Override
    public void cancelFilter() {
        mItems.clear();
        fillItems(mOriginalItems);
        notifyDataSetChanged();
    }

    public Offer[] getOffers() {
        return mOriginalItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Offer getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids change whenever the shown subset changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        Offer offer = getItem(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(RESOURCE_ID,
                    parent, false);
            viewHolder.title = (TextView) convertView
                    .findViewById(R.id.TV_offer_title);
            viewHolder.description = (TextView) convertView
                    .findViewById(R.id.TV_offer_description);
            viewHolder.image = new LoadingImageSwitcher(mContext, convertView,
                    R.id.loading_layout_offer, R.id.IV_offer);
            viewHolder.retailer = new LoadingImageSwitcher(mContext,
                    convertView, R.id.loading_layout_retailer,
                    R.id.IV_retailer);
            viewHolder.price = (TextView) convertView
                    .findViewById(R.id.TV_offer_price);
            viewHolder.oldPrice = (TextView) convertView
                    .findViewById(R.id.TV_offer_old_price);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = ((ViewHolder) convertView.getTag());
        }

        viewHolder.title.setText(offer.getTitle());
        viewHolder.description.setText(offer.getDescription());

        // Image source order: first id in the image id list, else the image URL, else the single
        // image id.
        if (offer.getImageIds() != null && offer.getImageIds().size() > 0) {
            mCache.loadImageId(offer.getImageIds().get(0),
                    viewHolder.image, true);
        } else if (offer.getImageUrl() != null) {
            mCache.loadImage(offer.getImageUrl(), viewHolder.image);
        } else {
            mCache.loadImageId(offer.getImageId(),
                    viewHolder.image, true);
        }
        mCache.loadImageId(offer.getRetailerLogoId(),
                viewHolder.retailer);

        // -1 marks a missing price. The current price shows only when known and different from the
        // original: 80 against 100 shows 80 and strikes through 100, while 100 against 100 hides
        // the current price. INVISIBLE keeps the row layout from shifting.
        if (offer.getActualPrice() != -1
                && offer.getActualPrice() != offer.getOriginalPrice()) {
            viewHolder.price.setVisibility(View.VISIBLE);
            viewHolder.price.setText(mContext.getString(R.string.price_sign)
                    + mDecimalFormat.format(offer.getActualPrice()));
        } else {
            viewHolder.price.setVisibility(View.INVISIBLE);
        }

        if (offer.getOriginalPrice() == -1) {
            viewHolder.oldPrice.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.oldPrice.setVisibility(View.VISIBLE);
            viewHolder.oldPrice.setText(mContext.getString(R.string.price_sign)
                    + mDecimalFormat.format(offer.getOriginalPrice()));
            // The strike-through flag is cleared as well as set because rows are recycled and may
            // keep it from an earlier offer.
            if (viewHolder.price.getVisibility() == View.VISIBLE) {
                viewHolder.oldPrice.setPaintFlags(viewHolder.oldPrice
                        .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                viewHolder.oldPrice.setPaintFlags(viewHolder.oldPrice
                        .getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        return convertView;
    }

    /**
     * Appends to mItems without clearing it; every caller clears first.
     */
    private void fillItems(Offer[] offers) {
        fillItems(offers, null, null);
    }

    private void fillItems(Offer[] offers, String searchText, FilterData filter) {
        if (offers != null) {
            boolean needAdd;
            for (Offer offer : offers) {
                needAdd = true;
                if (searchText != null) {
                    // A null search text skips the search, but an empty one matches nothing, since
                    // isSatisfySearch returns false for it.
                    needAdd = isSatisfySearch(offer, searchText);
                }
                if (needAdd && filter != null) {
                    // Only checked for offers that passed the search.
                    needAdd = filter.isOfferSatisfy(offer);
                }
                if (needAdd) {
                    mItems.add(offer);
                }
            }
            if (filter != null) {
                // Sorts all of mItems after every offer has been added.
                Collections.sort(mItems, new OfferComparator(filter.getFilterSort()));
            }
        }
    }

    private boolean isSatisfySearch(Offer offer, String value) {
        boolean result = false;

        // Title and description are lower-cased and read without null checks, so each offer is
        // expected to have both.
        if (offer != null && value != null && !value.isEmpty()) {
            String valueLower = value.toLowerCase();
            if (offer.getTitle().toLowerCase().contains(valueLower)
                    || offer.getDescription().toLowerCase()
                            .contains(valueLower)) {
                result = true;
            }
        }

        return result;
    }

    private static class ViewHolder {

        TextView title;
        TextView description;
        LoadingImageSwitcher image;
        LoadingImageSwitcher retailer;
        TextView price;
        TextView oldPrice;
    }
}
