/*
 * Shows one saved card with its retailer name, colors, logo, card number and a rendered barcode,
 * and offers menu actions to toggle favorite, edit or remove it. The card comes in through the
 * arguments, or, when only a retailer was given, it is picked out of the cards GetCardsService
 * returns; the retailer is fetched through GetRetailerService when it is absent. Receivers created
 * in onCreate carry the service results back, and every success path ends in updateData, which
 * fills the views once mCard is known. actionBrabera turns the card into a byte sequence and
 * metadata, which onResume hands to the host's BeamSetter and which onPause and onDestroy stop
 * again.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabera.barcodeService.service.MetaData;
import com.brabera.barcodeService.service.ProductType;
import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.brabera.BraberaGenerator;
import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.EditCardReceiver;
import com.jalvafen.android.communication.receivers.GetCardsReceiver;
import com.jalvafen.android.communication.receivers.GetRetailerReceiver;
import com.jalvafen.android.communication.receivers.RemoveCardReceiver;
import com.jalvafen.android.communication.services.EditCardService;
import com.jalvafen.android.communication.services.GetCardsService;
import com.jalvafen.android.communication.services.GetRetailerService;
import com.jalvafen.android.communication.services.RemoveCardService;
import com.jalvafen.android.data.Card;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.BeamSetter;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.utility.ColorUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.KeenUtilities;
import com.jalvafen.android.utility.BraberaUtilities;
import com.jalvafen.android.views.GetBarcodeTask;
import com.jalvafen.android.views.LoadingImageSwitcher;
import com.jalvafen.android.views.LoadingSwitcher;

/**
 * Declared as a sub-fragment whose navigation parent is MY_CARDS; the host activity must implement
 * FragmentReplacer and BeamSetter, which onAttach checks.
 */
public class CardNQDetailFragment extends BaseCacheFragment implements SubFragmentIdentifier, TitleSetter, ParentGetter {

	private static final String CARD_NQ_KEY = "cardKey";
	private static final String RETAILER_KEY = "retailerKey";
	private static final String RETAILER_ID_KEY = "retailerIdKey";
	private static final String SCROLL_POSITION_KEY = "scrollPositionKey";
	/**
	 * Fraction of the barcode view's measured width given to the rendered barcode, for example a
	 * 500 px wide view yields (int) (500 * 0.80) = 400 px.
	 */
	private static final float HORIZONTAL_SIZE_COEFFICIENT = 0.80f;

	private BeamSetter mBeamSetter;
	private FragmentReplacer mFragmentReplacer;
	private LoadingImageSwitcher mRetailerLoadingSwitcher;
	private LoadingSwitcher mLoadingSwitcher;
	private ImageView mBarcode;
	private TextView mCardId;
	private TextView mBarcodeCardId;
	private GetRetailerReceiver mRetailerReceiver;
	private GetCardsReceiver mCardsReceiver;
	private RemoveCardReceiver mRemoveReceiver;
	private EditCardReceiver mEditCardReceiver;
	private GetBarcodeTask mImageTask;
	private Retailer mRetailer;
	private Card mCard;
	/**
	 * Retailer whose card is shown, used to pick the matching card out of the GetCardsService
	 * result; it stays 0 for a fragment built from a card, because getInt returns 0 for a missing
	 * key.
	 */
	private int mRetailerId;
	private ProgressDialog mProgressDialog;
	private MenuItem mSaveButton;
	/**
	 * Mirrors the card's favorite flag, selects the save icon and is the value negated when the
	 * favorite action is chosen.
	 */
	private boolean mIsSaved;
	private MetaData mMetaData;
	/**
	 * Beam payload from actionBrabera; it is null when the card was never processed or barcode
	 * generation failed, and onResume then skips beaming.
	 */
	private byte[] mBitSeq;
	private ScrollView mRoot;
	/**
	 * Vertical scroll offset from saved state, applied after layout in onActivityCreated; it stays
	 * 0 (top) when nothing was saved.
	 */
	private int mScrollYPosition;

	/**
	 * Only the card is packed into the arguments, as a nested bundle under CARD_NQ_KEY.
	 */
	public static CardNQDetailFragment newInstance(Context context, Card card) {
		KeenUtilities.cardView(context, card);
		CardNQDetailFragment fragment = new CardNQDetailFragment();
		Bundle args = new Bundle();
		Bundle c = new Bundle();
		card.addToBundle(c);
		args.putBundle(CARD_NQ_KEY, c);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * No card is stored here, so mCard stays null until GetCardsReceiver finds a card whose
	 * retailer id equals this retailer's id.
	 */
	public static CardNQDetailFragment newInstance(Context context, Retailer retailer) {
		KeenUtilities.cardView(context, retailer.getId());
		CardNQDetailFragment fragment = new CardNQDetailFragment();
		Bundle args = new Bundle();
		Bundle r = new Bundle();
		retailer.addToBundle(r);
		args.putBundle(RETAILER_KEY, r);
		args.putInt(RETAILER_ID_KEY, retailer.getId());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting at attach time makes a host that lacks either interface fail at once with a
			// descriptive ClassCastException instead of at first use.
			mFragmentReplacer = (FragmentReplacer) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
		}
		try {
			mBeamSetter = (BeamSetter) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement BeamSetter");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and mSaveButton is never set.
		setHasOptionsMenu(true);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Arguments take precedence: the saved-state copies below are used only when the
			// arguments lacked them, as for a retailer-only fragment whose card the service had
			// found before state was saved.
			mRetailerId = bundle.getInt(RETAILER_ID_KEY);
			if (bundle.containsKey(CARD_NQ_KEY)) {
				mCard = new Card(bundle.getBundle(CARD_NQ_KEY));
				mIsSaved = mCard.isFavorite();
			}
			if (bundle.containsKey(RETAILER_KEY)) {
				mRetailer = new Retailer(bundle.getBundle(RETAILER_KEY));
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(RETAILER_KEY)) {
				if (mRetailer == null) {
					mRetailer = new Retailer(savedInstanceState.getBundle(RETAILER_KEY));
				}
			}
			if (savedInstanceState.containsKey(CARD_NQ_KEY)) {
				if (mCard == null) {
					mCard = new Card(savedInstanceState.getBundle(CARD_NQ_KEY));
					mIsSaved = mCard.isFavorite();
				}
			}
			mScrollYPosition = savedInstanceState.getInt(SCROLL_POSITION_KEY);
		}
		// Receivers must exist before actionBrabera and before onActivityCreated registers them.
		createReceivers();
		// With the card already known, the beam payload is ready before onResume first runs.
		if (mCard != null) {
			actionBrabera();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = (ScrollView) inflater.inflate(R.layout.fragment_card_detail_nonqlever, container, false);
		mRetailerLoadingSwitcher = new LoadingImageSwitcher(getActivity(), mRoot, R.id.loading_layout_retailer, R.id.IV_retailer);
		mLoadingSwitcher = new LoadingSwitcher(getActivity(), mRoot, R.id.loading_layout, R.id.LL_card_container);
		mCardId = (TextView) mRoot.findViewById(R.id.TV_card_id);
		mBarcodeCardId = (TextView) mRoot.findViewById(R.id.TV_card_id_2);
		mBarcode = (ImageView) mRoot.findViewById(R.id.IV_barcode);
		// The barcode size depends on the laid-out view, so rendering waits for a layout pass with
		// nonzero width and height; the listener then removes itself so that pass starts one
		// GetBarcodeTask.
		if (mCard != null) {
			mBarcode.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int width = (int) (mBarcode.getMeasuredWidth() * HORIZONTAL_SIZE_COEFFICIENT);
					int height = mBarcode.getMeasuredHeight();
					if (width > 0 && height > 0) {
						mBarcode.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						mImageTask = new GetBarcodeTask(mRetailerLoadingSwitcher, mBarcode);
						mImageTask.execute(width, height, mCard.getCardId(), mCard.getRetailer().getBarcodeFormat());
					}
				}
			});
		}
		// Without a card the switcher stays in its false state until updateData finds a card and
		// calls setOtherShown(true).
		if (mCard == null) {
			mLoadingSwitcher.setOtherShownNoAnimation(false);
		} else {
			mLoadingSwitcher.setOtherShown(true);
		}
		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The edit receiver stays registered until onDestroy so favorite toggles and edits report
		// back here; the other receivers are registered only when their request is sent.
		mEditCardReceiver.register(getActivity());
		// Posting defers the scroll until the view has been laid out, so the saved offset has
		// content to scroll into.
		mRoot.post(new Runnable() {
			@Override
			public void run() {
				mRoot.scrollTo(0, mScrollYPosition);
			}
		});
		startServices();
	}

	/**
	 * Each fetch starts only for data still missing, so a fragment restored with both retailer and
	 * card starts neither service.
	 */
	private void startServices() {
		if (mRetailer == null) {
			mRetailerReceiver.register(getActivity());
			GetRetailerService.startService(getActivity(), mRetailerId);
		}
		if (mCard == null) {
			mCardsReceiver.register(getActivity());
			GetCardsService.startService(getActivity());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the views from the current mCard, including changes delivered by receivers while
		// the fragment was not resumed.
		updateData();
		if (mBitSeq != null) {
			mBeamSetter.startBeaming(mBitSeq, 660000L, mMetaData);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume starts beaming again when the screen is shown once more.
		mBeamSetter.stopBeaming(mBitSeq);
	}

	private void createReceivers() {
		mRetailerReceiver = new GetRetailerReceiver(mRetailerId, true) {
			@Override
			public void onSuccess(Retailer ret) {
				CardNQDetailFragment.this.mRetailer = ret;
				CardNQDetailFragment.this.updateData();
			}

			@Override
			public void onError(int retailerId, String errorMessage) {
				CardNQDetailFragment.this.updateData();
			}
		};
		mCardsReceiver = new GetCardsReceiver(true) {
			@Override
			public void onSuccess(Card[] cards) {
				// Takes the first card whose retailer id matches; if none does, mCard stays null
				// and updateData leaves the views as they are.
				for (Card c : cards) {
					if (c.getRetailerId() == mRetailerId) {
						mCard = c;
						break;
					}
				}
				if (mCard != null) {
					// Builds the payload for the found card; only the edit path starts beaming
					// directly, so here it begins at the next onResume.
					actionBrabera();
					mIsSaved = mCard.isFavorite();
					updateSaveStatus();
					mSaveButton.setEnabled(true);
				}
				updateData();
			}

			@Override
			public void onError(String errorMessage) {
				CardNQDetailFragment.this.updateData();
			}

		};
		mRemoveReceiver = new RemoveCardReceiver(true) {

			@Override
			public void onSuccess(int cardId) {
				dismissProgressDialog();
				Toast.makeText(getActivity(), getString(R.string.remove_card_success), Toast.LENGTH_LONG).show();
				// After removal the card no longer exists, so the screen leaves by returning to
				// the previous back-stack entry.
				getFragmentManager().popBackStack();
			}

			@Override
			public void onError(int cardId, String errorMessage) {
				dismissProgressDialog();
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}

		};
		mEditCardReceiver = new EditCardReceiver(false) {
			@Override
			public void onSuccess(int cardId, String newCardId, boolean favorite, String note) {
				// The in-memory card is updated first so actionBrabera rebuilds the payload from
				// the new card id, and the old sequence is stopped before mBitSeq is replaced.
				mCard.setFavorite(favorite);
				mCard.setCardId(newCardId);
				mBeamSetter.stopBeaming(mBitSeq);
				actionBrabera();
				// While shown, the new sequence is beamed at once; otherwise onResume starts it.
				if (isResumed() && mBitSeq != null) {
					mBeamSetter.startBeaming(mBitSeq, 660000L, mMetaData);
				}
				mIsSaved = favorite;
				updateSaveStatus();
				mSaveButton.setEnabled(true);
				mBarcodeCardId.setText(newCardId);
				mCardId.setText(newCardId);
			}

			@Override
			public void onError(int cardId, String newCardId, boolean favorite, String note, String errorMessage) {
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				// Re-enables the button disabled by startChangeFavoriteService; the card and icon
				// keep their previous state.
				mSaveButton.setEnabled(true);
			}
		};
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both objects are saved so a retailer-only fragment whose card was already found need not
		// fetch it again after recreation.
		super.onSaveInstanceState(outState);
		if (mRetailer != null) {
			Bundle ret = new Bundle();
			mRetailer.addToBundle(ret);
			outState.putBundle(RETAILER_KEY, ret);
		}
		if (mCard != null) {
			Bundle c = new Bundle();
			mCard.addToBundle(c);
			outState.putBundle(CARD_NQ_KEY, c);
		}
		// Without a view, the previously restored offset is saved again so it survives repeated
		// recreation.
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
		// Falls back to a generic title while a retailer-only fragment is still waiting for its
		// card.
		return mCard != null ? mCard.getRetailer().getName() : context.getString(R.string.my_card);
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.MY_CARDS;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Receivers are unregistered only here, so results arriving between onPause and onDestroy
		// still reach the fragment.
		dismissProgressDialog();
		if (mRetailerReceiver != null) {
			mRetailerReceiver.unregister(getActivity());
		}
		if (mCardsReceiver != null) {
			mCardsReceiver.unregister(getActivity());
		}
		if (mRemoveReceiver != null) {
			mRemoveReceiver.unregister(getActivity());
		}
		if (mEditCardReceiver != null) {
			mEditCardReceiver.unregister(getActivity());
		}
		if (mImageTask != null) {
			mImageTask.cancel(true);
		}
		mBeamSetter.stopBeaming(mBitSeq);
	}

	/**
	 * Does nothing while mCard is null, so error callbacks that call it leave the loading state
	 * shown. Otherwise it binds phone, location and website handlers that read the retailer on
	 * click, colors the card with the retailer color and a contrasting foreground, loads the white
	 * logo and schedules a barcode render for the next layout with nonzero size.
	 */
	public void updateData() {
		if (mCard != null) {
			View phone = mRoot.findViewById(R.id.IV_phone);
			View location = mRoot.findViewById(R.id.IV_location);
			View website = mRoot.findViewById(R.id.IV_website);
			TextView retailerName = (TextView) mRoot.findViewById(R.id.TV_retailer_name);

			phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataUtilities.startCallIntent(getActivity(), mCard.getRetailer().getPhonenr());
				}
			});

			location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataUtilities.startLocationIntent(getActivity(), mCard.getRetailer().getAddress());
				}
			});

			website.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataUtilities.startWebsiteIntent(getActivity(), mCard.getRetailer().getWebsite());
				}
			});

			retailerName.setText(mCard.getRetailer().getLongName());
			mBarcodeCardId.setText(mCard.getCardId());
			mCardId.setText(mCard.getCardId());
			View cardContainer = mRoot.findViewById(R.id.LL_card_container);
			// The cast requires the card container's background to be a GradientDrawable; its fill
			// is replaced with the retailer color.
			GradientDrawable background = (GradientDrawable) cardContainer.getBackground();
			background.setColor(mCard.getRetailer().getColor());
			int foreground = ColorUtilities.foregroundForBackground(mCard.getRetailer().getColor());
			retailerName.setTextColor(foreground);
			mCardId.setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_card_id_title)).setTextColor(foreground);
			((TextView) mRoot.findViewById(R.id.TV_help)).setTextColor(foreground);
			getImageFetcher().loadImageId(mCard.getRetailerWhiteLogoId(), mRetailerLoadingSwitcher);

			mBarcode.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int width = (int) (mBarcode.getMeasuredWidth() * HORIZONTAL_SIZE_COEFFICIENT);
					int height = mBarcode.getMeasuredHeight();
					if (width > 0 && height > 0) {
						mBarcode.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						mImageTask = new GetBarcodeTask(mRetailerLoadingSwitcher, mBarcode);
						mImageTask.execute(width, height, mCard.getCardId(), mCard.getRetailer().getBarcodeFormat());
					}
				}
			});
			mLoadingSwitcher.setOtherShown(true);
		}
	}

	/**
	 * mSaveButton is null until the options menu exists; onCreateOptionsMenu calls this again
	 * then, so the icon catches up with mIsSaved.
	 */
	private void updateSaveStatus() {
		if (mSaveButton != null) {
			mSaveButton.setIcon(mIsSaved ? R.drawable.ic_action_like_active : R.drawable.ic_action_like);
		}
	}

	private void actionBrabera() {
		// When the card does not support beaming, mBitSeq and mMetaData keep whatever they held
		// before.
		if (mCard != null && BraberaUtilities.supportsBeaming(mCard)) {
			BraberaGenerator generator = new BraberaGenerator();
			try {
				BarCode bc = new BarCode(BraberaUtilities.getBarcodeString(mCard), mCard.getCardId());
				// A BarCodeException leaves the sequence null so onResume and the edit path skip
				// beaming, while the metadata is still set.
				mBitSeq = generator.generate(bc).toByteArray();
			} catch (BarCodeException e) {
				mBitSeq = null;
			}
			mMetaData = new MetaData("Jalvafen", mCard.getRetailer().getName(), ProductType.MEMBER_CARD);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.card_nonqlever_menu, menu);
		mSaveButton = menu.findItem(R.id.action_favourite);
		updateSaveStatus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each of the three card actions consumes the click; any other item goes to the
		// superclass.
		boolean result;
		switch (item.getItemId()) {
		case R.id.action_favourite:
			startChangeFavoriteService();
			result = true;
			break;
		case R.id.action_edit:
			showEditCardFragment();
			result = true;
			break;
		case R.id.action_remove:
			openRemoveDialog();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void showEditCardFragment() {
		if (mFragmentReplacer != null) {
			mFragmentReplacer.replaceFragment(EditCardFragment.newInstance(mCard));
		}
	}

	private void openRemoveDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button acts; the negative one just lets the dialog close.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					removeCard();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.remove_card_approval).setPositiveButton(android.R.string.yes, dialogClickListener)
				.setNegativeButton(android.R.string.no, dialogClickListener).show();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void removeCard() {
		// The indeterminate, non-cancelable dialog holds the user until the remove receiver
		// dismisses it on success or error.
		mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.removing_card), getString(R.string.busy), true, false);
		// Registered just before the request so the result broadcast has a listener.
		mRemoveReceiver.register(getActivity());
		RemoveCardService.startService(getActivity(), mCard.getId());
	}

	private void startChangeFavoriteService() {
		if (mCard != null) {
			mSaveButton.setEnabled(false);
			// Sends the card unchanged except for the negated favorite flag, for example mIsSaved
			// true sends false; the button stays disabled until EditCardReceiver reports success
			// or error.
			EditCardService.startService(getActivity(), mCard.getId(), mCard.getCardId(), !mIsSaved, mCard.getNote());
		}
	}

}
