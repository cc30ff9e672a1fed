/*
 * Shows one offer's details (title, prices, description, images, retailer logo and a buy or info
 * button) and lets the user like or unlike it from a menu item. The offer arrives in the arguments
 * as a nested bundle, together with a flag telling onCreate whether to rebuild it as an Offer or
 * an OfferCarousel. After the activity is created the views are filled from that offer. For an
 * Offer not yet refreshed, GetOfferService is started to fetch its current rating. Receivers built
 * in onCreate apply each service result and re-enable the rate item. The pending-request, rated
 * and refreshed flags survive recreation, so an unanswered rating request is sent again.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.ImagesAdapter;
import com.jalvafen.android.communication.receivers.GetOfferReceiver;
import com.jalvafen.android.communication.receivers.RateOfferReceiver;
import com.jalvafen.android.communication.services.GetOfferService;
import com.jalvafen.android.communication.services.RateOfferService;
import com.jalvafen.android.data.BaseJsonParser;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferAbstract;
import com.jalvafen.android.data.OfferCarousel;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.TitleListener;
import com.jalvafen.android.main.Constants;
import com.jalvafen.android.utility.KeenUtilities;
import com.jalvafen.android.views.LoadingImageSwitcher;
import com.jalvafen.android.views.LoadingSwitcher;
import com.jalvafen.android.views.RecyclingImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class OfferDetailFragment extends BaseCacheFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter {

    /**
     * Keys shared by the argument and saved-state bundles; OFFER_KEY holds the offer's own bundle
     * in both.
     */
    private static final String OFFER_KEY = "offKey";
    private static final String IS_OFFER_KEY = "isOfferKey";
    private static final String RETAIL_NAME_KEY = "retailNameKey";
    private static final String DO_SAVE_KEY = "doSaveKey";
    private static final String IS_SAVED_KEY = "isSavedKey";
    private static final String UPDATED_KEY = "updatedKey";

    private Context mContext;

    private LoadingImageSwitcher mOfferImageSwitcher;
    private LoadingImageSwitcher mRetailerImage;
    private LoadingSwitcher mSwitcher;
    private RecyclingImageView mOfferImage;
    private Button mButton;
    private TextView mTitle;
    private TextView mPrice;
    private TextView mOldPrice;
    private TextView mDescription;
    private RateOfferReceiver mRateOfferReceiver;
    private GetOfferReceiver mOfferReceiver;
    /**
     * Whether the rating receiver was still registered when state was saved; when true,
     * startServices sends the rating request again.
     */
    private boolean mDoSave;
    /**
     * Whether the user likes the offer; set from the fetched rating and flipped after each
     * successful rating request.
     */
    private boolean mIsRated;
    /**
     * Set once the fetched offer arrives; while false, onCreate builds the offer receiver and
     * startServices requests the offer.
     */
    private boolean mUpdated;
    private MenuItem mRateButton;
    private FragmentReplacer mFragmentReplacer;
    /**
     * Static, so every instance formats prices with the one pattern in Constants.PRICE_FORMAT.
     */
    private static DecimalFormat mDecimalFormat = new DecimalFormat(Constants.PRICE_FORMAT);
    private AutoScrollViewPager mOfferImages;
    private LoadingSwitcher mOfferImagesSwitcher;
    private TitleListener mTitleListener;
    /**
     * True for an Offer, false for an OfferCarousel; only an Offer gets the rate menu and the
     * refresh request.
     */
    private boolean mIsOffer;
    /**
     * Passed on to OfferByEmailFragment; stays null when no name was given.
     */
    private String mRetailName = null;
    private OfferAbstract mOffer;

    public static OfferDetailFragment newInstance(Context context, OfferAbstract offer) {
        return newInstance(context, offer, null);
    }

    /**
     * Calls KeenUtilities.offerView each time an instance is built, then stores the offer as a
     * nested bundle. IS_OFFER_KEY records the concrete type because onCreate must choose the
     * matching constructor to rebuild it. A null retailName leaves its key out.
     */
    public static OfferDetailFragment newInstance(Context context, OfferAbstract offer, String retailName) {
        KeenUtilities.offerView(context, offer);
        OfferDetailFragment fragment = new OfferDetailFragment();
        Bundle args = new Bundle();
        Bundle offerBundle = new Bundle();
        offer.addToBundle(offerBundle);
        args.putBundle(OFFER_KEY, offerBundle);
        args.putBoolean(IS_OFFER_KEY, offer instanceof Offer);
        if (retailName != null) {
            args.putString(RETAIL_NAME_KEY, retailName);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public OfferDetailFragment() {
    }

    /**
     * Throws with a clear message unless the host activity implements both TitleListener and
     * FragmentReplacer, which the title refresh and the button's navigation need.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mTitleListener = (TitleListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TitleListener");
        }
        try {
            mFragmentReplacer = (FragmentReplacer) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
        }
    }

    /**
     * Arguments lacking OFFER_KEY throw, while missing arguments leave mOffer null and mIsOffer
     * false. The saved flags are restored before createReceivers because the offer receiver is
     * built only while mUpdated is false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(OFFER_KEY)) {
                mIsOffer = bundle.getBoolean(IS_OFFER_KEY);
                mOffer = mIsOffer ? new Offer(bundle.getBundle(OFFER_KEY)) : new OfferCarousel(bundle.getBundle(OFFER_KEY));
                if (bundle.containsKey(RETAIL_NAME_KEY)) {
                    mRetailName = bundle.getString(RETAIL_NAME_KEY);
                }
            } else {
                throw new IllegalArgumentException("Offer missing from arguments");
            }
        }
        setHasOptionsMenu(mIsOffer);
        if (savedInstanceState != null) {
            mDoSave = savedInstanceState.getBoolean(DO_SAVE_KEY);
            mIsRated = savedInstanceState.getBoolean(IS_SAVED_KEY);
            mUpdated = savedInstanceState.getBoolean(UPDATED_KEY);
        }
        createReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext is taken here, so it is only set once the view is created.
        View root = inflater.inflate(R.layout.fragment_offer_detail, container, false);
        mContext = getActivity();
        mTitle = (TextView) root.findViewById(R.id.TV_title);
        mPrice = (TextView) root.findViewById(R.id.TV_price);
        mOldPrice = (TextView) root.findViewById(R.id.TV_old_price);
        mDescription = (TextView) root.findViewById(R.id.TV_description);
        mRetailerImage = new LoadingImageSwitcher(getActivity(), root, R.id.loading_layout_retailer, R.id.IV_retailer);
        mButton = (Button) root.findViewById(R.id.BTN_info);
        mSwitcher = new LoadingSwitcher(getActivity(), root, R.id.loading_layout, R.id.SV_layout_holder);
        // Without an offer the main content starts hidden. setData reveals it with
        // setOtherShown(true) once an offer is present.
        if (mOffer == null) {
            mSwitcher.setOtherShownNoAnimation(false);
        }
        mOfferImage = (RecyclingImageView) root.findViewById(R.id.IV_offer);
        mOfferImageSwitcher = new LoadingImageSwitcher(getActivity(), root, R.id.loading_layout_offer, R.id.IV_offer);
        mOfferImages = (AutoScrollViewPager) root.findViewById(R.id.VP_carousel);
        mOfferImagesSwitcher = new LoadingSwitcher(mContext, root.findViewById(R.id.loading_layout_viewpager), mOfferImages);
        // The carousel starts hidden the same way until setData reveals it.
        mOfferImagesSwitcher.setOtherShownNoAnimation(false);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mIsOffer) {
            inflater.inflate(R.menu.favourite_menu, menu);
            mRateButton = menu.findItem(R.id.action_favourite);
            // The rate item starts disabled until the offer has been refreshed. Then a receiver
            // callback enables it (a fetched offer or a finished rating request), so a rating
            // cannot be sent before the current state is known.
            mRateButton.setEnabled(mUpdated);
            // A request resent after recreation keeps the item disabled, even when mUpdated is
            // true, until the rating receiver answers.
            if (mDoSave) {
                mRateButton.setEnabled(false);
            }
            // updateRateStatus does nothing while mRateButton is null, so the icon is set here
            // from mIsRated once the item exists.
            updateRateStatus(mIsRated);
        }
    }

    /**
     * Picks the active or inactive like icon; does nothing before the menu exists.
     */
    private void updateRateStatus(boolean isRated) {
        if (mRateButton != null) {
            mRateButton.setIcon(isRated ? R.drawable.ic_action_like_active : R.drawable.ic_action_like);
        }
    }

    /**
     * The favourite item sends a request that toggles the current rating; any other item goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_favourite:
                startSaveService();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Fills the views before startServices, so the offer is already shown while the rating request
     * and the refresh run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mOffer != null) {
            refreshTitle();
        }
        setData();
        startServices();
    }

    private void setData() {
        if (mOffer != null) {
            mTitle.setText(mOffer.getTitle());
            // The current price is hidden when it is the parser's default (no price) or equals the
            // original price. Example: actual 80 with original 100 shows both, with 100 struck
            // through; actual 100 with original 100 shows only 100, unstruck.
            if (mOffer.getActualPrice() == BaseJsonParser.DEFAULT_DOUBLE_PRICE || mOffer.getActualPrice() == mOffer.getOriginalPrice()) {
                mPrice.setVisibility(View.INVISIBLE);
            } else {
                mPrice.setVisibility(View.VISIBLE);
                mPrice.setText(getString(R.string.price_sign) + mDecimalFormat.format(mOffer.getActualPrice()));
            }
            if (mOffer.getOriginalPrice() == BaseJsonParser.DEFAULT_DOUBLE_PRICE) {
                mOldPrice.setVisibility(View.INVISIBLE);
            } else {
                mOldPrice.setVisibility(View.VISIBLE);
                mOldPrice.setText(getString(R.string.price_sign) + mDecimalFormat.format(mOffer.getOriginalPrice()));
                // The strike-through is applied only when a different current price is shown
                // beside it. It is cleared otherwise so a flag set on this view by an earlier call
                // does not linger.
                if (mPrice.getVisibility() == View.VISIBLE) {
                    mOldPrice.setPaintFlags(mOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    mOldPrice.setPaintFlags(mOldPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
            mDescription.setText(mOffer.getDescription());
            mOfferImagesSwitcher.setOtherShown(true);
            // A non-empty id list fills the carousel. Failing that, an image URL loads into the
            // single image view. Otherwise the lone image id becomes a one-item carousel.
            ArrayList<Integer> items = new ArrayList<Integer>();
            if (mOffer.getImageIds() != null && mOffer.getImageIds().size() > 0) {
                items.addAll(mOffer.getImageIds());
                mOfferImages.setVisibility(View.VISIBLE);
                mOfferImage.setVisibility(View.GONE);
                mOfferImageSwitcher.getLoadingLayout().setVisibility(View.GONE);
            } else if (mOffer.getImageUrl() != null) {
                mOfferImage.setVisibility(View.VISIBLE);
                mOfferImages.setVisibility(View.GONE);
                mOfferImageSwitcher.getLoadingLayout().setVisibility(View.VISIBLE);
                getImageFetcher().loadImage(mOffer.getImageUrl(), mOfferImageSwitcher);
            } else {
                items.add(mOffer.getImageId());
                mOfferImages.setVisibility(View.VISIBLE);
                mOfferImage.setVisibility(View.GONE);
                mOfferImageSwitcher.getLoadingLayout().setVisibility(View.GONE);
            }
            final ImagesAdapter imagesAdapter = new ImagesAdapter(mContext, getImageFetcher());
            imagesAdapter.setImageIds(items);
            mOfferImages.setAdapter(imagesAdapter);
            mOfferImages.setInterval(mContext.getResources().getInteger(R.integer.home_scroll_interval));
            mOfferImages.startAutoScroll();
            getImageFetcher().loadImageId(mOffer.getRetailerLogoId(), mRetailerImage);
            /* set the button after imageSwitcher */
            final boolean hasPrice = (mOffer.getActualPrice() != BaseJsonParser.DEFAULT_DOUBLE_PRICE || mOffer.getOriginalPrice() != BaseJsonParser.DEFAULT_DOUBLE_PRICE);
            if (hasPrice) {
                mButton.setText(R.string.more_buy);
            } else {
                mButton.setText(R.string.more_info);
                if (mOffer.getUrl() != null && !mOffer.getUrl().isEmpty()) {
                    mButton.setVisibility(View.VISIBLE);
                } else {
                    mButton.setVisibility(View.INVISIBLE);
                }
            }
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOffer != null) {
                        // A priced offer from a retailer listed in
                        // Constants.OFFER_BY_EMAIL_RETAILERS opens OfferByEmailFragment with the
                        // retailer name; every other offer opens the web view.
                        if (hasPrice && Constants.OFFER_BY_EMAIL_RETAILERS.contains(mOffer.getRetailerId())) {
                            mFragmentReplacer.replaceFragment(OfferByEmailFragment.newInstance(mOffer, mRetailName));
                        } else {
                            mFragmentReplacer.replaceFragment(OfferWebViewFragment.newInstance(mOffer));
                        }
                    }
                }
            });
            mSwitcher.setOtherShown(true);
        }
    }

    private void createReceivers() {
        if (mIsOffer && (!mUpdated)) {
            // Built only for an Offer not yet refreshed; onDestroy checks for null because this
            // receiver may not exist.
            mOfferReceiver = new GetOfferReceiver(mOffer.getId(), true) {
                @Override
                public void onSuccess(int offerId, Offer offer) {
                    mUpdated = true;
                    // A rating of 1 means liked; any other value counts as not liked.
                    mIsRated = offer.getRating() == 1;
                    updateRateStatus(mIsRated);
                    mRateButton.setEnabled(true);
                }

                @Override
                public void onError(int offerId, String errorMessage) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    // Re-enables the item after an error too, so the user can still rate without a
                    // refreshed state.
                    mRateButton.setEnabled(true);
                }
            };
        }
        // Always built, since the menu can ask for a rating at any time.
        mRateOfferReceiver = new RateOfferReceiver(true) {
            @Override
            public void onSuccess() {
                // Flips the stored state to match the value startSaveService sent.
                mIsRated = !mIsRated;
                updateRateStatus(mIsRated);
                mRateButton.setEnabled(true);
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                // Puts the icon back to mIsRated, undoing the early icon change made by
                // startSaveService.
                updateRateStatus(mIsRated);
                mRateButton.setEnabled(true);
            }
        };
    }

    private void refreshTitle() {
        mTitleListener.setApplicableTitle(this);
    }

    /**
     * A rating request pending from before recreation is sent first, then the offer refresh; both
     * register their receiver before starting the service.
     */
    private void startServices() {
        if (mDoSave) {
            startSaveService();
        }
        if (mIsOffer && !mUpdated) {
            mOfferReceiver.register(getActivity());
            GetOfferService.startService(getActivity(), mOffer.getId());
        }
    }

    /**
     * Shows the new icon right away, then sends the opposite of mIsRated: 1 to like when not
     * rated, 0 to unlike. mIsRated itself only changes when the receiver reports success.
     */
    private void startSaveService() {
        updateRateStatus(!mIsRated);
        // A request resent from onActivityCreated comes before the menu; the menu then disables it.
        if (mRateButton != null) {
            mRateButton.setEnabled(false);
        }
        mRateOfferReceiver.register(getActivity());
        RateOfferService.startRateService(getActivity(), mOffer.getId(), !mIsRated ? 1 : 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle offerBundle = new Bundle();
        mOffer.addToBundle(offerBundle);
        outState.putBundle(OFFER_KEY, offerBundle);
        // A rating receiver that is still registered means a request was unanswered; it is saved
        // as mDoSave so the request is sent again.
        outState.putBoolean(DO_SAVE_KEY, mRateOfferReceiver.isRegistered());
        outState.putBoolean(IS_SAVED_KEY, mIsRated);
        outState.putBoolean(UPDATED_KEY, mUpdated);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The rating receiver always exists, while the offer receiver exists only for an Offer not
        // yet refreshed.
        mRateOfferReceiver.unregister(getActivity());
        if (mOfferReceiver != null) {
            mOfferReceiver.unregister(getActivity());
        }
    }

    /**
     * If this fragment requires a back button in the action bar.
     *
     * @return Whether the fragment is a sub-fragment
     */
    @Override
    public boolean isSubFragment() {
        return true;
    }

    /**
     * The title of the action bar for this fragment.
     *
     * @param context A context
     * @return A title represented by a string
     */
    @Override
    public String getTitle(Context context) {
        // Falls back to the generic offer string when no offer was given.
        return mOffer != null ? mOffer.getTitle() : context.getString(R.string.offer);
    }

    /**
     * Returns the fragment parent
     */
    @Override
    public NavigationItems getParent() {
        return NavigationItems.OFFERS;
    }
}
