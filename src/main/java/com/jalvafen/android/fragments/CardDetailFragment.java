/*
 * Shows one card together with its retailer's details, starting from either a Card or a Retailer
 * passed through the factory methods, with the retailer id stored alongside in both cases.
 * onCreate rebuilds whatever the arguments and any saved state hold and creates three broadcast
 * receivers. onActivityCreated fills the views, restores the scroll position and starts services
 * only for the pieces still missing. The receivers store the results in shared fields and call
 * updateData, which fills the screen once both card and retailer are known. A failed retailer
 * request falls back to updateDataFromCache, which uses the card alone.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.GetCardsReceiver;
import com.jalvafen.android.communication.receivers.GetPointsReceiver;
import com.jalvafen.android.communication.receivers.GetRetailerReceiver;
import com.jalvafen.android.communication.services.GetCardsService;
import com.jalvafen.android.communication.services.GetPointsService;
import com.jalvafen.android.communication.services.GetRetailerService;
import com.jalvafen.android.data.Card;
import com.jalvafen.android.data.Location;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.utility.ColorUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.KeenUtilities;
import com.jalvafen.android.views.LoadingImageSwitcher;
import com.jalvafen.android.views.LoadingSwitcher;

/**
 * Reports itself as a sub-fragment whose parent navigation item is MY_CARDS, and takes its title
 * from the card or retailer it shows.
 */
public class CardDetailFragment extends BaseCacheFragment implements
		SubFragmentIdentifier, TitleSetter, ParentGetter {
	/**
	 * CARD_KEY and RETAILER_KEY name nested bundles in both the arguments and the saved state, so
	 * the same keys serve both sources.
	 */
	private static final String CARD_KEY = "cardKey";
	private static final String RETAILER_ID_KEY = "retailerIdKey";
	private static final String RETAILER_KEY = "retailerKey";
	private static final String SCROLL_POSITION_KEY = "scrollPositionKey";
	/**
	 * The receivers are created in onCreate, registered only when their service is started, and
	 * unregistered in onDestroy.
	 */
	private GetCardsReceiver mCardsReceiver;
	private GetPointsReceiver mPointsReceiver;

	/**
	 * The card travels as a nested bundle, and its retailer id is stored separately so onCreate
	 * can request the retailer without unpacking the card; the retailer id is also passed to
	 * KeenUtilities.cardView before the fragment is built.
	 */
	public static CardDetailFragment newInstance(Context appContext,
			Card card) {
		KeenUtilities.cardView(appContext, card.getRetailerId());
		CardDetailFragment fragment = new CardDetailFragment();
		Bundle args = new Bundle();
		Bundle c = new Bundle();
		card.addToBundle(c);
		args.putBundle(CARD_KEY, c);
		args.putInt(RETAILER_ID_KEY, card.getRetailerId());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * With only a retailer given, there is no card yet, so startServices fetches the card list and
	 * the cards receiver picks the one matching this retailer id.
	 */
	public static CardDetailFragment newInstance(Context appContext,
			Retailer retailer) {
		KeenUtilities.cardView(appContext, retailer.getId());
		CardDetailFragment fragment = new CardDetailFragment();
		Bundle args = new Bundle();
		Bundle r = new Bundle();
		retailer.addToBundle(r);
		args.putBundle(RETAILER_KEY, r);
		args.putInt(RETAILER_ID_KEY, retailer.getId());
		fragment.setArguments(args);
		return fragment;
	}

	private View mPhone;
	private View mWebSite;
	private TextView mScanned;
	private TextView mCardId;
	private TextView mPoints;
	private TextView mRetailerName;
	private LoadingImageSwitcher mRetailerImage;
	private FragmentReplacer mFragmentReplacer;
	private ScrollView mRoot;
	private Retailer mRetailer;
	private Card mCard;
	private GetRetailerReceiver mRetailerReceiver;
	private LoadingSwitcher mLoadingSwitcher;
	/**
	 * Read from the arguments with getInt, so it is 0 if the key is absent; used both to request
	 * the retailer and to match a card from the list.
	 */
	private int mRetailerId;
	/**
	 * Restored from saved state and applied in a posted runnable once the view has been laid out.
	 */
	private int mScrollYPosition;
	private View mLocation;

	/**
	 * The host activity must implement FragmentReplacer; a failed cast is rethrown with a message
	 * naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mFragmentReplacer = (FragmentReplacer) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentReplacer");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		Bundle b = getArguments();
		// Arguments exist only when the fragment came from a newInstance method.
		if (b == null) {
			throw new IllegalArgumentException("Missing arguments");
		}
		mRetailerId = b.getInt(RETAILER_ID_KEY);
		if (b.containsKey(CARD_KEY)) {
			mCard = new Card(b.getBundle(CARD_KEY));
		}
		if (b.containsKey(RETAILER_KEY)) {
			mRetailer = new Retailer(b.getBundle(RETAILER_KEY));
		}
		// Saved state fills in only what the arguments lacked, so a fragment built from a Retailer
		// keeps a card fetched earlier and does not ask for the card list again.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(RETAILER_KEY)
					&& mRetailer == null) {
				mRetailer = new Retailer(savedInstanceState
						.getBundle(RETAILER_KEY));
			}
			if (savedInstanceState.containsKey(CARD_KEY) && mCard == null) {
				mCard = new Card(savedInstanceState.getBundle(CARD_KEY));
			}
			mScrollYPosition = savedInstanceState.getInt(SCROLL_POSITION_KEY);
		}
		// Receivers must exist before startServices registers them and before onDestroy
		// unregisters them, so they are built here rather than with the view.
		createReceivers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = (ScrollView) inflater.inflate(R.layout.fragment_card_detail,
				container, false);
		mRetailerName = (TextView) mRoot.findViewById(R.id.TV_retailer_name);
		mPoints = (TextView) mRoot.findViewById(R.id.TV_points);
		mCardId = (TextView) mRoot.findViewById(R.id.TV_card_id);
		mScanned = (TextView) mRoot.findViewById(R.id.TV_scanned);
		mPhone = mRoot.findViewById(R.id.IV_phone);
		mLocation = mRoot.findViewById(R.id.IV_location);
		mWebSite = mRoot.findViewById(R.id.IV_website);

		mRetailerImage = new LoadingImageSwitcher(getActivity(), mRoot,
				R.id.loading_layout_retailer, R.id.IV_retailer);
		mLoadingSwitcher = new LoadingSwitcher(getActivity(), mRoot,
				R.id.loading_layout, R.id.LL_card_container);
		// The loading panel stays up until both pieces are known; when both were restored, the
		// content shows at once without animation.
		if (!receivedAll()) {
			mLoadingSwitcher.setOtherShownNoAnimation(false);
		}
		return mRoot;
	}

	/**
	 * The same condition that updateData checks before touching any view.
	 */
	private boolean receivedAll() {
		return mRetailer != null && mCard != null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateData();
		// Scrolling is posted so it runs after layout, when the content is tall enough for the
		// saved offset to apply.
		mRoot.post(new Runnable() {
			@Override
			public void run() {
				mRoot.scrollTo(0, mScrollYPosition);
			}
		});
		// Services start last because their receivers write into the views created above.
		startServices();
	}

	private void createReceivers() {
		mRetailerReceiver = new GetRetailerReceiver(mRetailerId, true) {
			@Override
			public void onSuccess(Retailer ret) {
				mRetailer = ret;
				updateData();
			}

			@Override
			public void onError(int retailerId, String errorMessage) {
				updateDataFromCache();
			}
		};
		mCardsReceiver = new GetCardsReceiver(true) {
			@Override
			public void onSuccess(Card[] cards) {
				// The first card whose retailer id matches is used; if none matches, mCard stays
				// null and updateData leaves the loading panel showing.
				for (Card c : cards) {
					if (c.getRetailerId() == mRetailerId) {
						mCard = c;
						// Points are requested only once a card is known, since the request needs
						// the card's id.
						startPointsService();
						break;
					}
				}
				updateData();
			}

			@Override
			public void onError(String errorMessage) {
				// If both pieces are already known, this still fills the screen; otherwise nothing
				// changes.
				updateData();
			}
		};
		mPointsReceiver = new GetPointsReceiver(true) {
			@Override
			public void onSuccess(String cardId, int retailerId, double points) {
				// The cast truncates, so 12.9 points show as "12", matching how updateData formats
				// the card's stored points.
				mPoints.setText(String.valueOf((int) points));
			}

			@Override
			public void onError(String cardId, int retailerId, String message) {
			}
		};
	}

	/**
	 * Returns without changes unless both retailer and card are set. The click listeners read
	 * mRetailer when clicked, so they use whatever retailer is stored at that moment.
	 */
	public void updateData() {
		if (mRetailer != null && mCard != null) {
			getImageFetcher().loadImageId(mCard.getRetailerWhiteLogoId(),
					mRetailerImage);
			mPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataUtilities.startCallIntent(getActivity(),
							mRetailer.getPhonenr());
				}
			});
			mLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Location[] locations = mRetailer.getLocations();
					// A retailer with no locations, or a null array, gets a short toast; otherwise
					// only the first location is opened.
					if (locations == null || locations.length == 0) {
						Toast.makeText(getActivity(), R.string.no_locations,
								Toast.LENGTH_SHORT).show();
					} else {
						DataUtilities.startLocationIntent(getActivity(),
								locations[0]);
					}
				}
			});
			mWebSite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataUtilities.startWebsiteIntent(getActivity(),
							mRetailer.getWebsite());
				}
			});

			mScanned.setText(String.format(getString(R.string.card_scanned_format), mRetailer.getNrScanned()));

			// The cast requires the card container's background in the layout to be a
			// GradientDrawable; its fill is replaced with the retailer's colour.
			GradientDrawable cardBg = (GradientDrawable) mRoot
					.findViewById(R.id.LL_card_container).getBackground();
			cardBg.setColor(mCard.getRetailerColor());
			mRetailerName.setText(mCard.getRetailerName());
			mPoints.setText(String.valueOf((int) mCard.getPoints()));
			mCardId.setText(mCard.getCardId());
			// One foreground colour derived from the card's background is applied to values and
			// titles alike so the text stays readable on any retailer colour.
			int foreground = ColorUtilities.foregroundForBackground(mCard
					.getRetailerColor());
			mRetailerName.setTextColor(foreground);
			mCardId.setTextColor(foreground);
			mPoints.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_points_title))
					.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_card_id_title))
					.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_card_id))
					.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_scanned_title))
					.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_scanned))
					.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_help))
					.setTextColor(foreground);

			// Switches from the loading panel to the card content once everything is filled.
			mLoadingSwitcher.setOtherShown(true);
		}
	}

	// Shows the card alone when the retailer could not be loaded.
	public void updateDataFromCache() {
		// Retailer details here come from mCard.getRetailer(); no location listener is set and the
		// scan count is not written.
		if (mCard != null) {

			getImageFetcher().loadImageId(mCard.getRetailerWhiteLogoId(),
					mRetailerImage);
			mPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataUtilities.startCallIntent(getActivity(),
							mCard.getRetailer().getPhonenr());
				}
			});
			mWebSite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataUtilities.startWebsiteIntent(getActivity(),
							mCard.getRetailer().getWebsite());
				}
			});

			GradientDrawable cardBg = (GradientDrawable) mRoot
					.findViewById(R.id.LL_card_container).getBackground();
			cardBg.setColor(mCard.getRetailerColor());
			mRetailerName.setText(mCard.getRetailerName());
			mPoints.setText(String.valueOf((int) mCard.getPoints()));
			mCardId.setText(mCard.getCardId());
			int foreground = ColorUtilities.foregroundForBackground(mCard
					.getRetailerColor());
			mRetailerName.setTextColor(foreground);
			mCardId.setTextColor(foreground);
			mPoints.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_points_title))
					.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_card_id_title))
					.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_card_id))
					.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_scanned_title))
					.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_scanned))
					.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_help))
					.setTextColor(foreground);

			mLoadingSwitcher.setOtherShown(true);
		}
	}

	private void startServices() {
		// Only missing pieces are requested, and each receiver is registered before its service
		// starts so the reply is not missed.
		if (mRetailer == null) {
			mRetailerReceiver.register(getActivity());
			GetRetailerService.startService(getActivity(), mRetailerId);
		}
		if (mCard == null) {
			mCardsReceiver.register(getActivity());
			GetCardsService.startService(getActivity());
		} else {
			// A card that is already known still has its points refreshed from the service.
			startPointsService();
		}
	}

	// The points are asked for the card's server id; the answer replaces the shown points.
	private void startPointsService() {
		// Callers reach this only with mCard set; the card's numeric id is sent as a string along
		// with its retailer id.
		mPointsReceiver.register(getActivity());
		GetPointsService.startService(getActivity(), String.valueOf(mCard.getId()), mCard.getRetailerId());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mRetailer != null) {
			Bundle ret = new Bundle();
			mRetailer.addToBundle(ret);
			outState.putBundle(RETAILER_KEY, ret);
		}
		if (mCard != null) {
			Bundle c = new Bundle();
			mCard.addToBundle(c);
			outState.putBundle(CARD_KEY, c);
		}
		// mRoot is null if the view was never created; the previously restored offset is then kept
		// so it survives another save.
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
	public String getTitle(Context c) {
		// Prefers the card's retailer name and falls back to the retailer's own name when no card
		// is known yet.
		return mCard != null ? mCard.getRetailerName() : mRetailer.getName();
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.MY_CARDS;
	}

	@Override
	public void onDestroy() {
		// Receivers live from onCreate to onDestroy, so replies arriving while the view is being
		// rebuilt are still handled.
		super.onDestroy();
		mRetailerReceiver.unregister(getActivity());
		mCardsReceiver.unregister(getActivity());
		mPointsReceiver.unregister(getActivity());
	}
}
