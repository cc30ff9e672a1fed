/*
 * Shows the user's stored Jalvafen ID as text and as a CODE_128 barcode image, and, where that
 * format supports beaming, hands an encoded form of the ID to the host activity's BeamSetter.
 * onCreate reads the ID from preferences and prepares the bit sequence and metadata. onCreateView
 * waits for the first layout pass to learn the image size, then runs GetBarcodeTask behind a
 * LoadingSwitcher. onResume starts beaming, and onDestroy cancels the task and stops beaming. The
 * host must implement BeamSetter, which onAttach checks.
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
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.brabera.barcodeService.service.MetaData;
import com.brabera.barcodeService.service.ProductType;
import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.brabera.BraberaGenerator;
import com.jalvafen.android.R;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.BeamSetter;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.utility.KeenUtilities;
import com.jalvafen.android.utility.BraberaUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;
import com.jalvafen.android.views.GetBarcodeTask;
import com.jalvafen.android.views.LoadingSwitcher;

public class JalvafenIdFragment extends Fragment implements TitleSetter, SubFragmentIdentifier, ParentGetter{

	private BeamSetter mBeamSetter;
	private byte[] mBitSeq;
	private ImageView mIdView;
	private LoadingSwitcher mSwitcher;
	private GetBarcodeTask mImageTask;
	private MetaData mMetaData;
	private String mJalvafenId;

	/**
	 * Calls KeenUtilities.jalvafenIdView with the context before creating the fragment, which
	 * takes no arguments.
	 */
	public static JalvafenIdFragment newInstance(Context context){
		KeenUtilities.jalvafenIdView(context);
		return new JalvafenIdFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Rethrows with the activity's name, so a host lacking BeamSetter fails at attach time.
		try {
			mBeamSetter = (BeamSetter) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement BeamSetter");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		mJalvafenId = PreferenceUtilities.getJalvafenId(getActivity());
		// When CODE_128 cannot be beamed, mBitSeq and mMetaData stay null and onResume skips
		// beaming.
		if (BraberaUtilities.supportsBeaming(BarcodeFormat.CODE_128)){
			BraberaGenerator generator = new BraberaGenerator();
			BarCode bc;
			try {
				bc = new BarCode(BraberaUtilities.getBarcodeString(BarcodeFormat.CODE_128), mJalvafenId);
				mBitSeq = generator.generate(bc).toByteArray();
			} catch (BarCodeException e) {
				// A barcode that cannot be built leaves mBitSeq null, which onResume treats as
				// nothing to beam.
				mBitSeq = null;
			}
			mMetaData = new MetaData("Jalvafen", "Jalvafen", ProductType.MEMBER_CARD);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_jalvafen_id, container, false);

		TextView jalvafenIdView = (TextView) v.findViewById(R.id.TV_jalvafen_id);
		jalvafenIdView.setText(mJalvafenId);

		mIdView = (ImageView) v.findViewById(R.id.IV_jalvafen_id);
		this.mSwitcher = new LoadingSwitcher(getActivity(), v, R.id.FL_jalvafen_id);

		// The image view has no size until it is laid out, so the barcode is generated in the
		// first global layout callback from its measured pixels.
		mIdView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener first stops later layout passes from starting more tasks.
				mIdView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int width = mIdView.getMeasuredWidth();
				int height = mIdView.getMeasuredHeight();

				// Shows the loading state without animation while the task draws the barcode.
				mSwitcher.setOtherShownNoAnimation(false);
				mImageTask = new GetBarcodeTask(mSwitcher, mIdView);
				mImageTask.execute(width, height, mJalvafenId, BarcodeFormat.CODE_128);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mBitSeq != null){
			// Runs on every resume; the second argument is 60000*11 = 660000.
			mBeamSetter.startBeaming(mBitSeq, 60000*11, mMetaData);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The task is null if the view was never laid out.
		if (mImageTask != null){
			mImageTask.cancel(true);
		}
		mBeamSetter.stopBeaming(mBitSeq);
	}

	@Override
	public boolean isSubFragment() {
		return false;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.my_jalvafen_id);
	}

	@Override
	public NavigationItems getParent() {
		return NavigationItems.JALVAFEN_ID;
	}

}
