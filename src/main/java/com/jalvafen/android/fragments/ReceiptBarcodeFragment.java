/*
 * Shows a receipt's sale id as a CODE_128 barcode image and, where supported, also beams it
 * through the hosting activity. newInstance stores the id in the arguments; onCreate reads it back
 * and, if beaming CODE_128 is supported, encodes it into a byte sequence with metadata.
 * onCreateView waits until the image has a nonzero measured size, then starts a GetBarcodeTask at
 * that size while the LoadingSwitcher shows loading. onResume starts beaming when bytes exist, and
 * onDestroy cancels the task and stops beaming. The host activity must implement BeamSetter, which
 * onAttach checks.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.brabera.barcodeService.service.MetaData;
import com.brabera.barcodeService.service.ProductType;
import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.brabera.BraberaGenerator;
import com.jalvafen.android.R;
import com.jalvafen.android.data.Receipt;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.BeamSetter;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.utility.BraberaUtilities;
import com.jalvafen.android.views.GetBarcodeTask;
import com.jalvafen.android.views.LoadingSwitcher;

public class ReceiptBarcodeFragment extends Fragment implements TitleSetter,
		SubFragmentIdentifier, ParentGetter {

	// Instance keys
	private static final String BARCODE_KEY = "barcodeKey";

	// Instance variables
	private BeamSetter mBeamSetter;
	private ImageView mImage;

	// Data to fetch
	private GetBarcodeTask mImageTask;
	private String mBarcode;
	private MetaData mMetaData;
	private byte[] mBitSeq;

	private LoadingSwitcher mSwitcher;

	public static ReceiptBarcodeFragment newInstance(String barcode) {
		final ReceiptBarcodeFragment fragment = new ReceiptBarcodeFragment();
		final Bundle bundle = new Bundle();
		bundle.putString(BARCODE_KEY, barcode);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static ReceiptBarcodeFragment newInstance(Receipt receipt) {
		// The receipt's internal sale id becomes the barcode text.
		return newInstance(receipt.getInternalSaleId());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that is not a BeamSetter fails at attach time, with the activity named in the
			// message.
			mBeamSetter = (BeamSetter) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement BeamSetter");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);

		final Bundle b = getArguments();
		// The fragment must be created through newInstance; a missing bundle or key throws here.
		if (b == null || !b.containsKey(BARCODE_KEY)) {
			throw new IllegalArgumentException("Arguments were missing.");
		}

		mBarcode = b.getString(BARCODE_KEY);

		// Bytes and metadata are built only when beaming is supported; otherwise mBitSeq stays
		// null and onResume skips beaming.
		if (BraberaUtilities.supportsBeaming(BarcodeFormat.CODE_128)) {
			final BraberaGenerator generator = new BraberaGenerator();

			try {
				final BarCode barCode = new BarCode(BraberaUtilities.getBarcodeString(BarcodeFormat.CODE_128), mBarcode);
				mBitSeq = generator.generate(barCode).toByteArray();
			} catch (BarCodeException e) {
				mBitSeq = null;
			}

			mMetaData = new MetaData("Jalvafen", "Jalvafen", ProductType.MEMBER_CARD);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_receipt_barcode, container, false);

		mImage = (ImageView) v.findViewById(R.id.IV_barcode);

		mSwitcher = new LoadingSwitcher(getActivity(), v.findViewById(R.id.loading_layout), mImage);

		// Get correct width and height
		mImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final int width = mImage.getMeasuredWidth();
				final int height = mImage.getMeasuredHeight();

				// On some device sizes these are zero first, so we need to make
				// sure we keep waiting.
				if (width > 0 && height > 0) {
					// The listener is removed once a real size is known, so only one task starts
					// per created view.
					mImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					// The loading layout replaces the image before the task starts; the task
					// receives the switcher and the image.
					mSwitcher.setOtherShownNoAnimation(false);
					mImageTask = new GetBarcodeTask(mSwitcher, mImage);

					// The measured width and height set the size of the barcode to render.
					mImageTask.execute(width, height, mBarcode, BarcodeFormat.CODE_128);
				}
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so beaming restarts each time the fragment returns to the
		// foreground.
		if (mBitSeq != null) {
			// Setup beaming mode
			mBeamSetter.startBeaming(mBitSeq, 660000L, mMetaData);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The task exists only if a layout pass gave the image a nonzero size.
		if (mImageTask != null) {
			mImageTask.cancel(true);
		}
		
		// Beaming is stopped with the same byte sequence onResume started it with.
		mBeamSetter.stopBeaming(mBitSeq);
	}

	@Override
	public boolean isSubFragment() {
		// Marks this screen as a sub-screen whose parent is the receipts item.
		return true;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.receipt);
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.RECEIPTS;
	}
}
