/*
 * Shows the first-run intro slides and loads the retailer list in the background. init builds one
 * slide for each image and text pair defined in resources, adds two fixed slides, then registers a
 * GetAllRetailersReceiver and starts GetAllRetailersService. Retailers that arrive are filtered,
 * stored for getRetailers and pushed to any callback set through setRetailersCallback. The
 * receiver unregisters itself after success or error. Done and Back both mark the intro as shown
 * and close the activity.
 */
package com.jalvafen.android.main;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;
import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.GetAllRetailersReceiver;
import com.jalvafen.android.communication.services.GetAllRetailersService;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.fragments.HelpAppIntroFragment;
import com.jalvafen.android.fragments.HelpLastFragment;
import com.jalvafen.android.fragments.HelpSelectStoresFragment;
import com.jalvafen.android.utility.PreferenceUtilities;

import java.util.ArrayList;

public class AppIntroActivity extends AppIntro2 {

    // Constants
    public static final int REQUEST_CODE = 9000;
    public static final int RESULT_CODE_ACTION_OPEN_HOME = 9001;
    public static final int RESULT_CODE_ACTION_OPEN_STORE = 9002;
    public static final int RESULT_CODE_ACTION_OPEN_CARD = 9003;

    // Variables
    private ArrayList<Retailer> mRetailers = null;
    /**
     * The callback only receives data that arrives after it is set, so a caller should also check
     * getRetailers for a list that came earlier.
     */
    private IRetailersCallback mRetailersCallback = null;
    private GetAllRetailersReceiver mGetAllRetailersReceiver;

    @Override
    public void init(Bundle savedInstanceState) {
        Resources res = getResources();
        String[] titles = res.getStringArray(R.array.intro_titles);
        String[] texts = res.getStringArray(R.array.intro_texts);

        // intro_pairs is read as flat pairs: each even index holds an image resource, and the odd
        // index after it holds an index into intro_titles and intro_texts.
        TypedArray ta = res.obtainTypedArray(R.array.intro_pairs);
        int len = ta.length();

        // An empty or odd-length array cannot form pairs, so setup throws.
        if (len % 2 != 0 || len == 0) throw new IllegalArgumentException("Intro resources were mal-defined");

        int[][] mapping = new int[len / 2][2];

        // For example, the entries [imgA, 1, imgB, 0] give {{imgA,1},{imgB,0}}, so the first slide
        // uses title and text 1. A missing image falls back to the logo and a missing index falls
        // back to 0.
        for (int i = 0; i < len/2; ++i) {
            mapping[i][0] = ta.getResourceId(i * 2, R.mipmap.ic_jalvafen_logo);
            mapping[i][1] = ta.getInt(i * 2 + 1, 0);
        }
        // The TypedArray is released once its values have been copied into mapping.
        ta.recycle();

        for(int[] mapEntry : mapping)
            addSlide(HelpAppIntroFragment.newInstance(titles[mapEntry[1]], texts[mapEntry[1]], mapEntry[0], res.getColor(R.color.help_background), res.getColor(R.color.help_text_color)));

        addSlide(HelpSelectStoresFragment.newInstance());
        addSlide(HelpLastFragment.newInstance());


        // The receiver is created first because startRetailersServices calls register on this
        // field.
        createSelectRetailerReceiver();
        startRetailersServices();
    }

    @Override
    public void onDonePressed() {

        PreferenceUtilities.setIntroShown(this, true);
        finish();
    }

    @Override
    public void onBackPressed() {
        PreferenceUtilities.setIntroShown(this, true);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the retailers arrive must not leave the receiver registered.
        if (mGetAllRetailersReceiver != null)
            mGetAllRetailersReceiver.unregister(this);
    }

    /**
     * Stays null until a non-empty result arrives.
     */
    public ArrayList<Retailer> getRetailers() {
        return mRetailers;
    }

    public void setRetailersCallback(IRetailersCallback callback) {
        mRetailersCallback = callback;
    }

    public interface IRetailersCallback {
        void onRetailers(ArrayList<Retailer> retailers);
    }

    private void startRetailersServices() {
        mGetAllRetailersReceiver.register(this);
        GetAllRetailersService.startService(this);
    }
    private void createSelectRetailerReceiver() {
        mGetAllRetailersReceiver = new GetAllRetailersReceiver(true) {

            @Override
            public void onSuccess(Retailer[] retailers) {
                ArrayList<Retailer> arr = new ArrayList<>();
                // A null or empty result leaves mRetailers and the callback untouched, but the
                // receiver is still unregistered below.
                if (retailers != null && retailers.length > 0) {
                    for (Retailer item : retailers) {
                        // Null entries and the retailer named "Jalvafen" are left out of the list.
                        if (item != null && !item.getName().equals("Jalvafen"))
                            arr.add(item);
                    }
                    mRetailers = arr;
                    if(mRetailersCallback !=null)
                    mRetailersCallback.onRetailers(arr);
                }
                // Nulling the field keeps onDestroy from unregistering a second time.
                if (mGetAllRetailersReceiver != null) {
                    mGetAllRetailersReceiver.unregister(AppIntroActivity.this);
                    mGetAllRetailersReceiver = null;
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (mGetAllRetailersReceiver != null) {
                    mGetAllRetailersReceiver.unregister(AppIntroActivity.this);
                    mGetAllRetailersReceiver = null;
                }
            }
        };
    }
}
