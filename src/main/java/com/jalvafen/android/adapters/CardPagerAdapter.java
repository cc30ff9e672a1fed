/*
 * Builds one pager page per card list, each page drawing its list as a vertical stack of
 * overlapping cards whose retailer logos load through the shared ImageFetcher. Each page root is
 * tagged with its position, so setCardList can find a page that is already on screen and redraw it
 * in place through doDraw. mCardLists and mSwitchers are kept row for row at the same length: a
 * row is null while its list is null, and otherwise holds one LoadingImageSwitcher slot per card.
 * A null list shows the loading state, and an empty list shows a "no cards" view.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.cache.ImageFetcher;
import com.jalvafen.android.interfaces.CardGetter;
import com.jalvafen.android.listeners.OnCardClickListener;
import com.jalvafen.android.utility.ColorUtilities;
import com.jalvafen.android.views.LoadingImageSwitcher;
import com.jalvafen.android.views.LoadingSwitcher;

public class CardPagerAdapter extends PagerAdapter
{

    private static final int RESOURCE_ID = R.layout.item_card_list;
    /**
     * One row per page, and a row may be null. getCount uses the outer length, so the page count
     * is set by the constructor; setCardList only replaces rows.
     */
    private CardGetter[][] mCardLists;
    private Context        mContext;
    private LayoutInflater mLayoutInflater;
    private OnCardClickListener mOnCardClickListener;
    /**
     * Parallel to mCardLists. Slot [page][card] holds the image switcher that doDraw made for that
     * card's logo.
     */
    private LoadingImageSwitcher[][] mSwitchers;
    private ImageFetcher mImageCache;
    
    public CardPagerAdapter(Context context, ImageFetcher imageCache, CardGetter[][] cardLists)
    {
        mContext = context;
        mImageCache = imageCache;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCardLists = cardLists;
        mSwitchers = new LoadingImageSwitcher[cardLists.length][];
        // A row is allocated only for a non-null list. Rows for null lists stay null until
        // setCardList gives them a list, and doDraw never touches such a row.
        for(int i = 0; i < cardLists.length; i++) {
            if(cardLists[i] != null)
                mSwitchers[i] = new LoadingImageSwitcher[cardLists[i].length];
        }
    }
    
    public void setCardList(ViewPager pager, int index, CardGetter[] cardList)
    {
        mCardLists[index] = cardList;
        // The switcher row is rebuilt at the new list's length, so doDraw can index it by card
        // position.
        mSwitchers[index] = new LoadingImageSwitcher[cardList.length];
        // instantiateItem tags each root with Integer.valueOf(position), and the autoboxed index
        // equals that tag. The lookup finds nothing when the page is not instantiated; the page
        // then picks up the new list when it is created.
        View v = pager.findViewWithTag(index);
        if (v != null) {
            doDraw(index,
                   pager.findViewWithTag(index), false);
        }
    }
    
    public CardGetter[] getCardList(int index)
    {
        return mCardLists[index];
    }
    
    public final void setOnCardClickListener(OnCardClickListener onCardClickListener)
    {
        mOnCardClickListener = onCardClickListener;
    }
    
    @Override
    public int getCount()
    {
        return mCardLists.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        View root = mLayoutInflater.inflate(RESOURCE_ID, container, false);
        // This tag is what setCardList searches for to redraw a live page.
        root.setTag(Integer.valueOf(position));
        doDraw(position,
               root, true);
        container.addView(root);
        return root;
    }
    
    /**
     * first is true only when called from instantiateItem. The LoadingSwitcher flag and
     * setOtherShown both receive !first, so a fresh page and a redraw of an existing one are
     * treated differently.
     */
    private void doDraw(final int position,
                        View root,
                        boolean first)
    {
        FrameLayout cardList = (FrameLayout) root.findViewById(R.id.RV_card_list);
        
        LoadingSwitcher switcher = new LoadingSwitcher(mContext,
                                                       root.findViewById(R.id.loading_layout),
                                                       cardList,
                                                       false,
                                                       !first);
        
        // Clearing first lets a redraw from setCardList replace the old cards instead of stacking
        // new ones on top.
        cardList.removeAllViews();
        
        if (mCardLists[position] == null) {
            switcher.setOtherShownNoAnimation(false);
        } else if (mCardLists[position].length == 0) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                       FrameLayout.LayoutParams.MATCH_PARENT);
            TextView t = (TextView) mLayoutInflater.inflate(R.layout.no_cards,
                                                            cardList,
                                                            false);
            cardList.addView(t, lp);
            switcher.setOtherShown(true, !first);
        } else {
            // Each card sits one margin below the previous one. For example, an offset dimension
            // of 8px gives a margin of 16, so the card at i = 2 gets a top margin of 32.
            int margin = ((int) mContext.getResources().getDimension(R.dimen.card_overview_offset)) * 2;
            
            //set margins for cards
            for (int i = 0; i < mCardLists[position].length; i++)
            {
                int retailerColor = mCardLists[position][i].getColor();
                int retailerLogo = mCardLists[position][i].getMainLogo();
                String retailerName = mCardLists[position][i].getName();
                
                
                View cardView = mLayoutInflater.inflate(R.layout.item_card, cardList, false);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cardView.getLayoutParams());
                lp.setMargins(0, i * margin, 0, 0);
    
                // White cards get the light background resource, which must still be a
                // GradientDrawable for the cast below.
                if (retailerColor == Color.WHITE) {
                    cardView.setBackground(mContext.getResources().getDrawable(R.drawable.item_card_background_light));                    
                }
                
                ((GradientDrawable)cardView.getBackground().mutate()).setColor(retailerColor);
                
                // Copied into a final local so the anonymous listener can capture this card's
                // index.
                final int cardIndex = i;
                View.OnClickListener cl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mOnCardClickListener != null)
                            mOnCardClickListener.onCardClick(mCardLists[position][cardIndex]);
                    }
                };
                // Later cards are added on top of earlier ones, and the last card is the one fully
                // visible at the bottom of the stack.
                if(i == mCardLists[position].length - 1) {
                    //only bottom card is actually clickable (for revealing the hidden cards or viewing the card directly)
                    cardView.setOnClickListener(cl);
                }
                
                //The info can always be clicked
                cardView.findViewById(R.id.LL_retailer_info).setOnClickListener(cl);
                
                ((TextView) cardView.findViewById(R.id.TV_retailer_name)).setText(retailerName);
                ((TextView) cardView.findViewById(R.id.TV_retailer_name)).setTextColor(ColorUtilities.foregroundForBackground(retailerColor));
                cardList.addView(cardView);
                // The layout params carrying the stacking margin are applied after addView.
                cardView.setLayoutParams(lp);
                
                mSwitchers[position][i] = new LoadingImageSwitcher(mContext,
                                                       cardView,
                                                       R.id.loading_layout_retailer,
                                                       R.id.IV_retailer);
                
                // The logo loads asynchronously into the switcher made just above.
                mImageCache.loadImageId(retailerLogo, mSwitchers[position][i]);
            }
            
            switcher.setOtherShown(true, !first);
        }
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The object passed in is the root view that instantiateItem returned, so the inflated
        // item_card_list root must be a FrameLayout.
        container.removeView((FrameLayout) object);
    }
}
