/*
 * Shows one voucher as a colored card with a retailer logo, an optional template image, validity
 * dates, where to spend it, a website link and a CODE_128 barcode of the voucher code. The voucher
 * travels as a nested Bundle: newInstance puts it in the arguments, onCreate rebuilds it (falling
 * back to saved state), and onSaveInstanceState writes it back with the scroll offset.
 * onCreateView inflates and looks up views and picks the description layout, then onResume calls
 * updateData to fill text, colors and click handlers and to start image loads through the
 * inherited image fetcher. Barcode drawing waits for a layout pass that gives the barcode view a
 * size, runs a GetBarcodeTask, and onDestroy cancels it.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.jalvafen.android.R;
import com.jalvafen.android.data.Voucher;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.utility.ColorUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.views.GetBarcodeTask;
import com.jalvafen.android.views.LoadingImageSwitcher;
import com.jalvafen.android.views.LoadingSwitcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VoucherDetailFragment extends BaseCacheFragment implements SubFragmentIdentifier,
        TitleSetter, ParentGetter {

    /**
     * Key for the nested voucher Bundle, used both in the arguments and in the saved instance
     * state.
     */
    private static final String VOUCHER_KEY = "voucher";
    private static final String SCROLL_POSITION_KEY = "scrollPositionKey";
    /**
     * Share of the barcode view's measured width given to the barcode; a width of 333 px gives
     * (int) 266.4 = 266 px, since the cast truncates.
     */
    private static final float HORIZONTAL_SIZE_COEFFICIENT = 0.8f;

    private FragmentReplacer mFragmentReplacer;
    private GetBarcodeTask mImageTask;
    private TextView mCardId;
    private ImageView mBarcode;
    private LoadingSwitcher mLoadingSwitcher;
    /**
     * Display format for the validity range; it uses the device's default locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Parses timestamps with milliseconds; the trailing Z is matched as a literal, so no time zone
     * is read from the text and the formatter's default zone applies.
     */
    private static final SimpleDateFormat parseDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private Voucher mVoucher;
    private ScrollView mRoot;
    /**
     * Vertical scroll offset restored from saved state and reapplied in onActivityCreated; it
     * stays 0 when nothing was saved.
     */
    private int mScrollYPosition;

    private View mContentSimple = null;
    private View mContentImage = null;

    private LoadingImageSwitcher mRetailerLoadingSwitcher;
    private LoadingImageSwitcher mVoucherImageLoadingSwitcher;

    /**
     * The voucher must be non-null, because addToBundle is called on it directly.
     */
    public static VoucherDetailFragment newInstance(Voucher voucher) {
        VoucherDetailFragment fragment = new VoucherDetailFragment();
        Bundle arguments = new Bundle();
        Bundle voucherBundle = new Bundle();
        voucher.addToBundle(voucherBundle);
        arguments.putBundle(VOUCHER_KEY, voucherBundle);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for any activity that does not implement FragmentReplacer, and the
            // rethrow adds the activity to the message.
            mFragmentReplacer = (FragmentReplacer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        // The arguments take precedence; saved state is only read for the voucher when the
        // arguments did not supply one.
        if (arguments != null && arguments.containsKey(VOUCHER_KEY)) {
            mVoucher = new Voucher(arguments.getBundle(VOUCHER_KEY));
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(VOUCHER_KEY) && mVoucher == null) {
                mVoucher = new Voucher(savedInstanceState.getBundle(VOUCHER_KEY));
            }
            // getInt returns 0 when the key is absent, so the view starts at the top.
            mScrollYPosition = savedInstanceState.getInt(SCROLL_POSITION_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRoot = (ScrollView) inflater.inflate(R.layout.fragment_campaign_detail, container, false);
        mRetailerLoadingSwitcher = new LoadingImageSwitcher(getActivity(), mRoot,
                R.id.loading_layout_retailer, R.id.IV_retailer);
        // Pairs the loading layout with the card container, so the card stays behind the loading
        // view until a voucher is shown.
        mLoadingSwitcher = new LoadingSwitcher(getActivity(), mRoot,
                R.id.loading_layout, R.id.LL_card_container);
        mVoucherImageLoadingSwitcher = new LoadingImageSwitcher(getActivity(), mRoot,
                R.id.loading_layout_voucher_image, R.id.IV_voucher_image);
        mCardId = (TextView) mRoot.findViewById(R.id.TV_card_id);
        mBarcode = (ImageView) mRoot.findViewById(R.id.IV_barcode);

        mContentSimple = mRoot.findViewById(R.id.LL_description_content_simple);
        mContentImage = mRoot.findViewById(R.id.LL_description_content_image);

        if (mVoucher != null) {
            final String cardId = mVoucher.getCode();
            final BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;

            // onGlobalLayout fires on every layout pass; the listener stays registered until the
            // view has a positive width and height, so a first pass with zero size just waits for
            // the next one.
            mBarcode.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            int width = (int) (mBarcode.getMeasuredWidth() * HORIZONTAL_SIZE_COEFFICIENT);
                            int height = mBarcode.getMeasuredHeight();
                            if (width > 0 && height > 0) {
                                // Removing the listener first keeps later layout passes from
                                // starting more barcode tasks from this listener.
                                mBarcode.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                mImageTask = new GetBarcodeTask(mRetailerLoadingSwitcher, mBarcode);
                                mImageTask.execute(width, height, cardId, barcodeFormat);
                            }
                        }
                    });

            // A template with an image id above 0 uses the image description layout; a missing
            // template or an id of 0 or less falls back to the simple one.
            if (mVoucher.getVoucherTemplate() != null && mVoucher.getVoucherTemplate().getImageId() > 0) {
                mContentSimple.setVisibility(View.GONE);
                mContentImage.setVisibility(View.VISIBLE);
            } else {
                mContentSimple.setVisibility(View.VISIBLE);
                mContentImage.setVisibility(View.GONE);
            }
        }
        // With no voucher the switcher is set to false without animation; with one it is set to
        // true with animation, and updateData later does the same.
        if (mVoucher == null) {
            mLoadingSwitcher.setOtherShownNoAnimation(false);
        } else {
            mLoadingSwitcher.setOtherShown(true);
        }

        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posting defers the scroll until the view has been laid out; scrolling earlier could be
        // clamped because the content has no height yet.
        mRoot.post(new Runnable() {
            @Override
            public void run() {
                mRoot.scrollTo(0, mScrollYPosition);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilling on every resume lets the card views reflect the current mVoucher each time the
        // fragment comes back to the front.
        updateData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVoucher != null) {
            Bundle voucherBundle = new Bundle();
            mVoucher.addToBundle(voucherBundle);
            outState.putBundle(VOUCHER_KEY, voucherBundle);
        }
        // When the view was never created mRoot is null, so the previously restored offset is
        // saved again instead of being lost.
        if (mRoot != null) {
            outState.putInt(SCROLL_POSITION_KEY, mRoot.getScrollY());
        } else {
            outState.putInt(SCROLL_POSITION_KEY, mScrollYPosition);
        }
    }

    @Override
    public boolean isSubFragment() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        // Falls back to the generic card title when no voucher is loaded.
        return mVoucher != null ? mVoucher.getName() : context.getString(R.string.my_card);
    }

    @Override
    public NavigationItems getParent() {
        return NavigationItems.MY_CARDS;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageTask != null) {
            // Passing true lets a running barcode task be interrupted, not just skipped if it has
            // not started.
            mImageTask.cancel(true);
        }
    }

    /**
     * Fills every card view from mVoucher and does nothing when it is null. It needs mRoot from
     * onCreateView; without a voucher template the description is empty and the valid row hidden.
     */
    public void updateData() {
        if (mVoucher != null) {
            final String cardId = mVoucher.getCode();
            String address = null;
            // The description string is built from the template's description, or an empty string
            // without a template, and the voucher code.
            final String description = getString(R.string.voucher_description, mVoucher.getVoucherTemplate() != null
                    ? mVoucher.getVoucherTemplate().getDescription() : "", mVoucher.getCode());
            final String url = mVoucher.getRetailer() != null
                    ? mVoucher.getRetailer().getWebsite() : null;
            // Either date comes back null when its text is missing or fails to parse.
            Date validStart = parseDate(mVoucher.getValidStart());
            Date validEnd = parseDate(mVoucher.getValidEnd());

            final String date;
            // The range is shown only when both dates parse; if either is null, the date string is
            // formatted with an empty value.
            if (validStart != null && validEnd != null) {
                date = getString(R.string.voucher_date, new StringBuilder()
                        .append(dateFormat.format(validStart))
                        .append(" - ")
                        .append(dateFormat.format(validEnd))
                        .toString());
            } else {
                date = getString(R.string.voucher_date, "");
            }

            final BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;

            final String name;
            // The retailer's long name is preferred; without a retailer the voucher's own name is
            // shown.
            if (mVoucher.getRetailer() != null) {
                name = mVoucher.getRetailer().getLongName();
            } else {
                name = mVoucher.getName();
            }
            // valid is null without a template, which hides the where-to-spend row further down.
            final String valid = mVoucher.getVoucherTemplate() != null ? getString(R.string.voucher_valid,
                    mVoucher.getVoucherTemplate().getWhereToSpend()) : null;


            // set foreground for background color
            int foreground = ColorUtilities.foregroundForBackground(mVoucher.getColor());
            // Every text view on the card gets the same foreground color, chosen from the voucher
            // color so the text stays readable on that background.
            TextView tv;
            tv = (TextView) mRoot.findViewById(R.id.TV_descriptions_1);
            tv.setText(description);
            tv.setTextColor(foreground);
            tv = (TextView) mRoot.findViewById(R.id.TV_descriptions_2);
            tv.setText(description);
            tv.setTextColor(foreground);
            tv = (TextView) mRoot.findViewById(R.id.TV_retailer_name);
            tv.setText(name);
            tv.setTextColor(foreground);
            tv = (TextView) mRoot.findViewById(R.id.TV_date);
            tv.setText(date);
            tv.setTextColor(foreground);
            // This also hides the date row container, not just the text view.
            if (date == null || date.isEmpty()) {
                // if no date is set, don't show it
                tv.setVisibility(View.GONE);
                mRoot.findViewById(R.id.LL_card_date).setVisibility(View.GONE);
            }
            tv = (TextView) mRoot.findViewById(R.id.TV_valid);
            tv.setText(valid);
            tv.setTextColor(foreground);
            if (valid == null || valid.isEmpty()) {
                // if no place to spend is set, don't show it
                mRoot.findViewById(R.id.LL_card_valid).setVisibility(View.GONE);
            }

            // The click listener is set even when the url row is hidden below; the captured url
            // may be null.
            tv = (TextView) mRoot.findViewById(R.id.TV_url);
            tv.setTextColor(foreground);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataUtilities.startWebsiteIntent(getActivity(), url);
                }
            });

            if (url == null || url.isEmpty()) {
                // if no url is set, don't show it
                mRoot.findViewById(R.id.LL_card_url).setVisibility(View.GONE);
            }

            // The website icon opens the same url as the url text.
            View v = mRoot.findViewById(R.id.IV_website);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataUtilities.startWebsiteIntent(getActivity(), url);
                }
            });

            v = mRoot.findViewById(R.id.IV_valid);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (address != null) {
                        DataUtilities.startLocationIntent(getActivity(), address);
                    }
                }
            });

            LinearLayout container = (LinearLayout) mRoot.findViewById(R.id.LL_card_container);
            // The container's background must be a GradientDrawable, otherwise this cast throws;
            // recoloring it tints the card shape.
            GradientDrawable bgShape = (GradientDrawable) container.getBackground();
            bgShape.setColor(mVoucher.getColor());

            // Only an exact Color.WHITE card gets black dividers; every other color, including
            // near-white ones, gets white dividers.
            if (mVoucher.getColor() == Color.WHITE) {
                container.setDividerDrawable(getResources().getDrawable(R.drawable.voucher_divider_horizontal_black));
            } else {
                container.setDividerDrawable(getResources().getDrawable(R.drawable.voucher_divider_horizontal_white));
            }

            mCardId.setText(cardId);
            // The retailer logo is loaded into its own loading switcher, so the spinner stays
            // until the image arrives.
            getImageFetcher().loadImageId(mVoucher.getMainLogo(), mRetailerLoadingSwitcher);

            // The template image is fetched only under the same condition that made the image
            // description layout visible in onCreateView.
            if (mVoucher.getVoucherTemplate() != null && mVoucher.getVoucherTemplate().getImageId() > 0) {
                getImageFetcher().loadImageId(mVoucher.getVoucherTemplate().getImageId(), mVoucherImageLoadingSwitcher);
            }

            // This waits for a sized layout pass exactly like the listener in onCreateView, then
            // draws the barcode from the voucher code.
            mBarcode.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            int width = (int) (mBarcode.getMeasuredWidth() * HORIZONTAL_SIZE_COEFFICIENT);
                            int height = mBarcode.getMeasuredHeight();
                            if (width > 0 && height > 0) {
                                mBarcode.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                mImageTask = new GetBarcodeTask(mRetailerLoadingSwitcher, mBarcode);
                                mImageTask.execute(width, height, cardId, barcodeFormat);
                            }
                        }
                    });
            // Shows the filled card once all views have their data.
            mLoadingSwitcher.setOtherShown(true);
        }
    }

    /**
     * Turns a timestamp string into a Date, or null when the input is null or does not match
     * parseDateFormat.
     */
    private Date parseDate(String date) {
        Date parsed = null;
        try {
            if (date != null) {
                parsed = parseDateFormat.parse(date);
            }
        } catch (ParseException e) {
            // A parse failure is only logged, so the caller sees null just as for a missing date.
            e.printStackTrace();
        }
        return parsed;
    }
}
