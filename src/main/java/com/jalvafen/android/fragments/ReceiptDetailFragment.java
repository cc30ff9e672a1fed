/*
 * Shows one receipt together with its retailer. Both objects are taken from the arguments or from
 * saved state when present, and a service is started for each one still missing, its result
 * arriving at a receiver. Each successful receiver stores its object and calls setData. setData
 * fills the views and wires the phone, map, website and barcode actions only once both objects
 * exist, then switches from the loading view to the content. createReceivers runs in onCreate,
 * before startServices in onActivityCreated, and onDestroy unregisters both receivers.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.GetReceiptReceiver;
import com.jalvafen.android.communication.receivers.GetRetailerReceiver;
import com.jalvafen.android.communication.services.GetReceiptService;
import com.jalvafen.android.communication.services.GetRetailerService;
import com.jalvafen.android.data.Item;
import com.jalvafen.android.data.Location;
import com.jalvafen.android.data.Receipt;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.TitleListener;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.views.LoadingImageSwitcher;
import com.jalvafen.android.views.LoadingSwitcher;

/**
 * 
 * Fragment that displays the details of a receipt and its retailer.
 * 
 */
public class ReceiptDetailFragment extends BaseCacheFragment implements TitleSetter, SubFragmentIdentifier,
		ParentGetter {

	/**
	 * Keys used in both the argument and saved-state bundles; the two object keys hold nested
	 * bundles, the ID keys hold ints.
	 */
	private static final String RECEIPT_KEY = "recKey";
	private static final String RECEIPT_ID_KEY = "recIdKey";
	private static final String RETAILER_KEY = "retailerKey";
	private static final String RETAILER_ID_KEY = "retailerIdKey";

	/**
	 * Only IDs are passed, so both objects are fetched by the services unless saved state already
	 * holds them.
	 */
	public static ReceiptDetailFragment newInstance(int receiptId, int retailerId) {
		ReceiptDetailFragment instance = new ReceiptDetailFragment();
		Bundle args = new Bundle();
		args.putInt(RECEIPT_ID_KEY, receiptId);
		args.putInt(RETAILER_ID_KEY, retailerId);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * The receipt travels as a nested bundle so onCreate can rebuild it without a fetch; the
	 * retailer is still fetched by its ID. The IDs are stored too because onCreate reads them
	 * unconditionally and the receivers are built with them.
	 */
	public static ReceiptDetailFragment newInstance(Receipt receipt) {
		ReceiptDetailFragment instance = new ReceiptDetailFragment();
		Bundle args = new Bundle();

		Bundle rec = new Bundle();
		receipt.addToBundle(rec);

		args.putBundle(RECEIPT_KEY, rec);
		args.putInt(RETAILER_ID_KEY, receipt.getRetailerId());
		args.putInt(RECEIPT_ID_KEY, receipt.getId());
		instance.setArguments(args);
		return instance;
	}

	/**
	 * True when the object was rebuilt from the arguments; onSaveInstanceState then skips saving
	 * it, since the arguments survive recreation anyway.
	 */
	private boolean mRecContainedInArgs;
	private boolean mRetContainedInArgs;
	private int mReceiptId;
	private int mRetailerId;
	private Receipt mReceipt;
	private Retailer mRetailer;
	private GetReceiptReceiver mReceiptReceiver;
	private GetRetailerReceiver mRetailerReceiver;

	private TextView mPrice;
	private TextView mId;
	private TextView mDate;
	private LoadingImageSwitcher mImage;
	private TableLayout mTable;
	private View mPhone;
	private View mLocation;
	private View mBarcode;
	private View mWebsite;
	private LoadingSwitcher mSwitcher;
	private TextView mRetailerName;

	private FragmentReplacer mFragmentReplacer;
	private TitleListener mTitleListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host that does not implement an interface fails here, with a message naming the
		// activity.
		try {
			mFragmentReplacer = (FragmentReplacer) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
		}

		try {
			mTitleListener = (TitleListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement TitleListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);

		Bundle args = getArguments();
		mReceiptId = args.getInt(RECEIPT_ID_KEY);
		mRetailerId = args.getInt(RETAILER_ID_KEY);

		// Arguments are read first; saved state below only fills an object that is still null.
		if (args.containsKey(RECEIPT_KEY)) {
			mReceipt = new Receipt(args.getBundle(RECEIPT_KEY));
			mRecContainedInArgs = true;
		}
		if (args.containsKey(RETAILER_KEY)) {
			mRetailer = new Retailer(args.getBundle(RETAILER_KEY));
			mRetContainedInArgs = true;
		}

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(RECEIPT_KEY) && mReceipt == null) {
				mReceipt = new Receipt(savedInstanceState.getBundle(RECEIPT_KEY));
			}
			if (savedInstanceState.containsKey(RETAILER_KEY) && mRetailer == null) {
				mRetailer = new Retailer(savedInstanceState.getBundle(RETAILER_KEY));
			}
		}

		// Runs after the IDs are read because the receivers are built with mReceiptId and
		// mRetailerId; they must exist before startServices and onDestroy use them.
		createReceivers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_receipt_detail, container, false);
		mPrice = (TextView) v.findViewById(R.id.TV_price);
		mId = (TextView) v.findViewById(R.id.TV_receipt_id);
		mDate = (TextView) v.findViewById(R.id.TV_date);
		mImage = new LoadingImageSwitcher(getActivity(), v, R.id.loading_layout_retailer, R.id.IV_retailer);
		mTable = (TableLayout) v.findViewById(R.id.TL_item_list);
		mPhone = v.findViewById(R.id.IV_phone);
		mLocation = v.findViewById(R.id.IV_location);
		mBarcode = v.findViewById(R.id.IV_receipt);
		mWebsite = v.findViewById(R.id.IV_website);

		mRetailerName = (TextView) v.findViewById(R.id.TV_retailer_name);

		mSwitcher = new LoadingSwitcher(getActivity(), v, R.id.loading_layout, R.id.SV_layout_holder);
		// While either object is missing, the switcher is set to setOtherShownNoAnimation(false);
		// setData later flips it with setOtherShown(true).
		if (!received()) {
			mSwitcher.setOtherShownNoAnimation(false);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setData comes first so restored data appears at once; startServices then fetches only
		// what is still null.
		setData();
		startServices();
	}

	/**
	 * Both objects are needed: a receipt from the arguments with the retailer not yet fetched
	 * gives false.
	 */
	private boolean received() {
		return mRetailer != null && mReceipt != null;
	}

	/**
	 * Sets the data for the receipt and retailer
	 */
	public void setData() {
		// Called from onActivityCreated and from each receiver's success, so the screen is filled
		// by whichever call finds both objects present; earlier calls do nothing.
		if (received()) {
			mPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataUtilities.startCallIntent(getActivity(), mRetailer.getPhonenr());
				}
			});
			mLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the first location is opened; a null or empty array shows a toast
					// instead.
					Location[] locations = mRetailer.getLocations();
					if (locations == null || locations.length == 0) {
						Toast.makeText(getActivity(), R.string.no_locations, Toast.LENGTH_SHORT).show();
					} else {
						DataUtilities.startLocationIntent(getActivity(), locations[0]);
					}
				}
			});
			mWebsite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataUtilities.startWebsiteIntent(getActivity(), mRetailer.getWebsite());
				}
			});

			// The barcode action appears only for a non-null, non-empty internal sale ID, which
			// the click listener captures.
			final String internalSaleId = mReceipt.getInternalSaleId();
			if (internalSaleId != null && !internalSaleId.isEmpty()) {
				mBarcode.setVisibility(View.VISIBLE);
				mBarcode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mFragmentReplacer.replaceFragment(ReceiptBarcodeFragment.newInstance(internalSaleId));
					}
				});
			} else {
				mBarcode.setVisibility(View.GONE);
			}

			mPrice.setText(DataUtilities.toCurrency(mReceipt.getAmount()));
			mDate.setText(DataUtilities.toMediumDate(mReceipt.getDate()));
			mId.setText(mReceipt.getInternalSaleId());

			mRetailerName.setText(mRetailer.getName());

			getImageFetcher().loadImageId(mRetailer.getMainLogo(), mImage);

			// Rows are cleared first so a repeated call does not append the items a second time.
			mTable.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (Item item : mReceipt.getItems()) {
				// The quantity cell stays empty unless the amount is above zero, e.g. amount 0
				// gives "" while amount 3 gives "3".
				View v = inflater.inflate(R.layout.item_receipt_detail, mTable, false);
				((TextView) v.findViewById(R.id.TV_item_name)).setText(item.getName());
				((TextView) v.findViewById(R.id.TV_item_amount)).setText(item.getAmount() > 0 ? String.valueOf(item
						.getAmount()) : "");
				((TextView) v.findViewById(R.id.TV_item_price)).setText(DataUtilities.toCurrency(item.getPrice()));
				mTable.addView(v);
			}

			mSwitcher.setOtherShown(true);
		}
	}

	/**
	 * Creates the receivers used for this fragment
	 */
	private void createReceivers() {
		// On success the title listener is asked to refresh, because getTitle switches to the
		// retailer's name once mRetailer is set.
		mRetailerReceiver = new GetRetailerReceiver(mRetailerId, true) {
			@Override
			public void onSuccess(Retailer ret) {
				mRetailer = ret;

				mTitleListener.setApplicableTitle();

				setData();
			}

			// On an error the loading view stays in place and the message is shown as a long
			// toast.
			@Override
			public void onError(int retailerId, String errorMessage) {
				// The data won't get set, so the user is told why.
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
		};
		mReceiptReceiver = new GetReceiptReceiver(mReceiptId, true) {
			@Override
			public void onSuccess(Receipt rec) {
				mReceipt = rec;

				setData();
			}

			@Override
			public void onError(int receiptId, String errorMessage) {
				// The data won't get set, so the user is told why.
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
		};
	}

	/**
	 * Starts the services used in this fragment.
	 */
	private void startServices() {
		// Each receiver is registered before its service starts, so it is in place when the result
		// comes back; objects already present are not fetched.
		if (mRetailer == null) {
			mRetailerReceiver.register(getActivity());
			GetRetailerService.startService(getActivity(), mRetailerId);
		}
		if (mReceipt == null) {
			mReceiptReceiver.register(getActivity());
			GetReceiptService.startService(getActivity(), mReceiptId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Fetched or restored objects are saved; objects taken from the arguments are skipped
		// because they are rebuilt from there.
		if (mReceipt != null && !mRecContainedInArgs) {
			Bundle rec = new Bundle();
			mReceipt.addToBundle(rec);

			outState.putBundle(RECEIPT_KEY, rec);
		}

		if (mRetailer != null && !mRetContainedInArgs) {
			Bundle ret = new Bundle();
			mRetailer.addToBundle(ret);

			outState.putBundle(RETAILER_KEY, ret);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mReceiptReceiver.unregister(getActivity());
		mRetailerReceiver.unregister(getActivity());
	}

	@Override
	public boolean isSubFragment() {
		return true;
	}

	@Override
	public String getTitle(Context context) {
		// Until the retailer arrives the title falls back to the generic receipt string.
		return mRetailer != null ? mRetailer.getName() : context.getString(R.string.receipt);
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.RECEIPTS;
	}
}
