/*
 * Order form for one offer: it prefills the buyer's details from stored preferences, checks that
 * the required fields are filled, confirms with a dialog and then sends the order form to the
 * offer's retailer through a background service. The offer and an optional retailer name arrive as
 * arguments from newInstance and are read in onCreate. Offer-derived fields and the image are
 * filled on every resume by updateData, while the editable fields are carried across re-creation
 * in the saved-state bundle. Sending also starts a consumer edit service, and on its success the
 * entered phone and delivery address are stored for later forms.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.ConsumerEditReceiver;
import com.jalvafen.android.communication.receivers.SendOrderFormReceiver;
import com.jalvafen.android.communication.services.ConsumerEditService;
import com.jalvafen.android.communication.services.SendOrderFormService;
import com.jalvafen.android.data.BaseJsonParser;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferAbstract;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.TitleListener;
import com.jalvafen.android.main.Constants;
import com.jalvafen.android.utility.PreferenceUtilities;
import com.jalvafen.android.views.LoadingImageSwitcher;

import java.text.DecimalFormat;

/**
 * A form fragment for a user to fill in in order to send an order form for an
 * offer to a retailer. The user has the option to fill in several details such
 * as a name, email, phone number among other fields.
 * 
 */
public class OfferByEmailFragment extends BaseCacheFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter {
	/**
	 * Keys for the argument bundle; the keys below are for saved instance state.
	 */
	private static final String OFFER_KEY = "offKey";
	private static final String RETAIL_NAME_KEY = "retailNameKey";

	private static final String SIZE_KEY = "sizeKey";
	private static final String NAME_KEY = "nameKey";
	private static final String SURNAME_KEY = "surnameKey";
	private static final String EMAIL_KEY = "emailKey";
	private static final String PHONE_KEY = "phoneKey";
	private static final String REMARK_KEY = "remarkKey";
	private static final String DELIVERY_KEY = "deliveryKey";
	private static final String PRICE_KEY = "priceKey";

	/**
	 * Stays null when the arguments held no offer, in which case updateData leaves the offer
	 * fields and image untouched.
	 */
	private OfferAbstract mOffer;

	private LoadingImageSwitcher mOfferImageView;
	private EditText mJalvafenIdView;
	private EditText mOfferIdView;
	private EditText mProductTitleView;
	private EditText mPriceView;

	private EditText mNameView;
	private EditText mSurnameView;
	private EditText mEmailView;
	private EditText mPhoneNumberView;

	private EditText mSizeView;
	private EditText mRemarkView;
	private EditText mDeliveryView;

	private Button mButton = null;

	private TitleListener mTitleListener;
	private FragmentReplacer mFragmentReplacer;

	/**
	 * Used only to fill the confirmation message in showThanksDialog.
	 */
	private String mRetailName = null;

	/**
	 * Shared by all instances and used only from updateData, which runs on the UI thread during
	 * onResume.
	 */
	private static DecimalFormat mDecimalFormat = new DecimalFormat(Constants.PRICE_FORMAT);

	/**
	 * The offer is stored as a nested bundle; the retailer name key is left out when null, so
	 * onCreate then keeps mRetailName null.
	 */
	public static OfferByEmailFragment newInstance(OfferAbstract offer, String retailName) {
		OfferByEmailFragment fragment = new OfferByEmailFragment();

		Bundle bundle = new Bundle();

		Bundle offerBundle = new Bundle();
		offer.addToBundle(offerBundle);

		bundle.putBundle(OFFER_KEY, offerBundle);
		if (retailName != null) {
			bundle.putString(RETAIL_NAME_KEY, retailName);
		}

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mTitleListener = (TitleListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement TitleListener");
		}
		try {
			mFragmentReplacer = (FragmentReplacer) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();

		if (bundle != null) {
			if (bundle.containsKey(OFFER_KEY)) {
				// The argument bundle is always rebuilt as an Offer, whatever OfferAbstract
				// subtype was passed to newInstance.
				mOffer = new Offer(bundle.getBundle(OFFER_KEY));
			}
			if (bundle.containsKey(RETAIL_NAME_KEY)) {
				mRetailName = bundle.getString(RETAIL_NAME_KEY);
			}
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_email, container, false);

		mJalvafenIdView = (EditText) root.findViewById(R.id.ET_qleverid);
		mOfferIdView = (EditText) root.findViewById(R.id.ET_offer_id);
		mProductTitleView = (EditText) root.findViewById(R.id.ET_product_title);
		mPriceView = (EditText) root.findViewById(R.id.ET_price);
		mNameView = (EditText) root.findViewById(R.id.ET_name);
		mSurnameView = (EditText) root.findViewById(R.id.ET_surname);
		mEmailView = (EditText) root.findViewById(R.id.ET_email);
		mPhoneNumberView = (EditText) root.findViewById(R.id.ET_phone_number);
		mSizeView = (EditText) root.findViewById(R.id.ET_size);
		mRemarkView = (EditText) root.findViewById(R.id.ET_remark);
		mDeliveryView = (EditText) root.findViewById(R.id.ET_delivery);

		mOfferImageView = new LoadingImageSwitcher(getActivity(), root, R.id.loading_layout_offer, R.id.IV_offer);

		mButton = (Button) root.findViewById(R.id.BTN_send);
		// Pressing send only validates and shows the confirmation dialog; the actual send starts
		// from that dialog's OK button.
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();

				if (validateData()) {
					showThanksDialog();
				}
			}
		});

		// Saved text takes precedence over preferences so user edits survive re-creation; the
		// prefill from preferences happens only on a fresh start.
		if (savedInstanceState != null) {
			mPriceView.setText(savedInstanceState.getString(PRICE_KEY));
			mNameView.setText(savedInstanceState.getString(NAME_KEY));
			mSurnameView.setText(savedInstanceState.getString(SURNAME_KEY));
			mEmailView.setText(savedInstanceState.getString(EMAIL_KEY));
			mPhoneNumberView.setText(savedInstanceState.getString(PHONE_KEY));
			mSizeView.setText(savedInstanceState.getString(SIZE_KEY));
			mRemarkView.setText(savedInstanceState.getString(REMARK_KEY));
			mDeliveryView.setText(savedInstanceState.getString(DELIVERY_KEY));
		} else {
			String name = PreferenceUtilities.getLoginName(getActivity());
			if (name != null) {
				// The stored name is split on single spaces: "Ann Marie Smith" fills name "Ann"
				// and surname "Marie" and drops later words, while a name with no space fills only
				// the first field.
				String[] names = name.split(" ");
				if (names != null) {
					if (names.length > 0) {
						mNameView.setText(names[0]);
					}
					if (names.length > 1) {
						mSurnameView.setText(names[1]);
					}
				}
			}
			// Email, phone and delivery address come from preferences; phone and address are the
			// values stored by earlier successful sends.
			mEmailView.setText(PreferenceUtilities.getUserEmail(getActivity()));
			mPhoneNumberView.setText(PreferenceUtilities.getPhone(getActivity()));
			mDeliveryView.setText(PreferenceUtilities.getAddress(getActivity()));
		}

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the fields the user edits are saved. The Jalvafen id, offer id and title are refilled
		// by updateData on every resume.
		outState.putString(PRICE_KEY, mPriceView.getText().toString());
		outState.putString(NAME_KEY, mNameView.getText().toString());
		outState.putString(SURNAME_KEY, mSurnameView.getText().toString());
		outState.putString(EMAIL_KEY, mEmailView.getText().toString());
		outState.putString(PHONE_KEY, mPhoneNumberView.getText().toString());
		outState.putString(SIZE_KEY, mSizeView.getText().toString());
		outState.putString(REMARK_KEY, mRemarkView.getText().toString());
		outState.putString(DELIVERY_KEY, mDeliveryView.getText().toString());

	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Writes the saved values back after the framework's own view-state restore, so these are
		// the values left displayed.
		if (savedInstanceState != null) {
			mPriceView.setText(savedInstanceState.getString(PRICE_KEY));
			mNameView.setText(savedInstanceState.getString(NAME_KEY));
			mSurnameView.setText(savedInstanceState.getString(SURNAME_KEY));
			mEmailView.setText(savedInstanceState.getString(EMAIL_KEY));
			mPhoneNumberView.setText(savedInstanceState.getString(PHONE_KEY));
			mSizeView.setText(savedInstanceState.getString(SIZE_KEY));
			mRemarkView.setText(savedInstanceState.getString(REMARK_KEY));
			mDeliveryView.setText(savedInstanceState.getString(DELIVERY_KEY));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, after view-state restore, so the price set by updateData replaces
		// any restored price.
		updateData();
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
		return getString(R.string.email_fragment_title);
	}

	/**
	 * Does nothing without an offer; otherwise fills the id, offer id, title and price fields and
	 * starts loading the offer image.
	 */
	private void updateData() {
		if (mOffer != null) {
			mJalvafenIdView.setText(PreferenceUtilities.getJalvafenId(getActivity()));
			mOfferIdView.setText(String.valueOf(mOffer.getId()));
			mProductTitleView.setText(mOffer.getTitle());

			// Format price; -1 means there is no actual price
			if (mOffer.getActualPrice() == BaseJsonParser.DEFAULT_DOUBLE_PRICE) {
				// Either branch prepends the price sign resource to the number formatted with the
				// shared DecimalFormat.
				mPriceView.setText(getString(R.string.price_sign) + mDecimalFormat.format(mOffer.getOriginalPrice()));
			} else {
				mPriceView.setText(getString(R.string.price_sign) + mDecimalFormat.format(mOffer.getActualPrice()));
			}
			// Images
			if (mOffer.getImageIds() != null && mOffer.getImageIds().size() > 0) {
				getImageFetcher().loadImageId(mOffer.getImageIds().get(0), mOfferImageView);
			} else if (mOffer.getImageUrl() != null) {
				getImageFetcher().loadImage(mOffer.getImageUrl(), mOfferImageView);
			} else {
				getImageFetcher().loadImageId(mOffer.getImageId(), mOfferImageView);
			}
		}
	}

	/**
	 * Validates again, then starts two independent requests: a consumer edit that stores phone and
	 * address locally only on success, and the order form send whose outcome closes the form. Each
	 * receiver is registered before its service starts so a reply is not missed.
	 */
	private void processSendEmail() {

		if (validateData()) {
			// The activity is captured once so the callbacks can still show a toast after the
			// fragment detaches, when getActivity would return null.
			final Activity context = getActivity();
			String jalvafenId = mJalvafenIdView.getText().toString();
			final String offerId = mOfferIdView.getText().toString();

			final String productTitle = mProductTitleView.getText().toString();
			final String price = mPriceView.getText().toString();

			final String name = mNameView.getText().toString();
			final String surname = mSurnameView.getText().toString();
			final String email = mEmailView.getText().toString();
			final String phoneNumber = mPhoneNumberView.getText().toString();
			final String delivery = mDeliveryView.getText().toString();

			String remark = mRemarkView.getText().toString();
			final String size = mSizeView.getText().toString();

			ConsumerEditReceiver consumerReceiver = new ConsumerEditReceiver(true) {
				@Override
				public void onError() {

				}

				@Override
				public void onSuccess() {
					// Storage failures are printed and swallowed so they cannot crash the receiver
					// callback.
					try {
						PreferenceUtilities.setPhone(context, phoneNumber);
						PreferenceUtilities.setAddress(context, delivery);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			consumerReceiver.register(getActivity());
			ConsumerEditService.startService(getActivity(), delivery, "", "", phoneNumber);

			// Send the order form
			SendOrderFormReceiver sendOrderFormReceiver = new SendOrderFormReceiver() {
				@Override
				public void onError() {
					// Callbacks are posted to the UI thread. Both outcomes show a toast and then
					// leave the form through a back press, unless the user has already left it.
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getString(R.string.email_sent_error), Toast.LENGTH_SHORT).show();
							if (isAdded()) {
								getActivity().onBackPressed();
							}
						}
					});
				}

				@Override
				public void onSuccess() {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getString(R.string.email_sent_success), Toast.LENGTH_SHORT).show();
							if (isAdded()) {
								getActivity().onBackPressed();
							}
						}
					});
				}
			};
			sendOrderFormReceiver.register(getActivity());

			// The retailer id is sent as text and the name and surname are joined with one space
			// into a single full name.
			SendOrderFormService.startService(getActivity(), String.valueOf(mOffer.getRetailerId()), name + " " + surname, delivery, email, offerId, productTitle, size, price);
		}
	}

	/**
	 * Checks name, surname, email, phone and delivery in that order and stops at the first empty
	 * one, so at most one dialog appears; with name and email both empty, only the name dialog is
	 * shown. Size and remark are optional.
	 */
	private boolean validateData() {

		boolean isValid = true;

		String name = mNameView.getText().toString();
		if (name == null || name.isEmpty()) {
			showValidateDialog(getString(R.string.email_body_name));
			isValid = false;
		}

		String surname = mSurnameView.getText().toString();
		if (isValid && (surname == null || surname.isEmpty())) {
			showValidateDialog(getString(R.string.email_body_surname));
			isValid = false;
		}

		String email = mEmailView.getText().toString();
		if (isValid && (email == null || email.isEmpty())) {
			showValidateDialog(getString(R.string.email_body_email));
			isValid = false;
		}

		String phoneNumber = mPhoneNumberView.getText().toString();
		if (isValid && (phoneNumber == null || phoneNumber.isEmpty())) {
			showValidateDialog(getString(R.string.email_body_phone_number));
			isValid = false;
		}

		String delivery = mDeliveryView.getText().toString();
		if (isValid && (delivery == null || delivery.isEmpty())) {
			showValidateDialog(getString(R.string.email_body_delivery_address));
			isValid = false;
		}

		return isValid;
	}

	private void showValidateDialog(String fieldName) {
		// The field name fills the placeholder of the validation message; the OK button only
		// closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.email_validation_message, fieldName)).setTitle(getString(R.string.email_validation_title)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void showThanksDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.email_thanks_message, ((mRetailName != null) ? mRetailName : ""))).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// processSendEmail repeats the validation before it sends anything, then the
				// dialog is dismissed.
				processSendEmail();

				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
