package com.jalvafen.android.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;

import com.facebook.appevents.AppEventsLogger;
import com.brabera.barcodeService.client.BarcodeServiceException;
import com.brabera.barcodeService.client.BarcodeServiceListener;
import com.brabera.barcodeService.client.BarcodeServiceStub;
import com.brabera.barcodeService.service.MetaData;
import com.jalvafen.android.BuildConfig;
import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.UpdateDeviceTokenReceiver;
import com.jalvafen.android.communication.receivers.VoucherNotificationReceiver;
import com.jalvafen.android.communication.services.RateOfferService;
import com.jalvafen.android.communication.services.UpdateDeviceTokenService;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.data.OfferCarousel;
import com.jalvafen.android.data.Receipt;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.data.Voucher;
import com.jalvafen.android.enums.BraberaStatus;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.fragments.AddCardOverviewFragment;
import com.jalvafen.android.fragments.CardOverviewFragment;
import com.jalvafen.android.fragments.CategoriesFirstLevelFragment;
import com.jalvafen.android.fragments.HomeFragment;
import com.jalvafen.android.fragments.BraberaDialogFragment;
import com.jalvafen.android.fragments.NavigationDrawerFragment;
import com.jalvafen.android.fragments.OfferDetailFragment;
import com.jalvafen.android.fragments.OfferOverviewFragment;
import com.jalvafen.android.fragments.OfferRetailerFragment;
import com.jalvafen.android.fragments.OfferSavedFragment;
import com.jalvafen.android.fragments.JalvafenIdFragment;
import com.jalvafen.android.fragments.ReceiptDetailFragment;
import com.jalvafen.android.fragments.ReceiptSummaryFragment;
import com.jalvafen.android.fragments.RetailerOverviewFragment;
import com.jalvafen.android.fragments.RetainFragment;
import com.jalvafen.android.fragments.SettingsOverviewFragment;
import com.jalvafen.android.fragments.VoucherDetailFragment;
import com.jalvafen.android.interfaces.BeamSetter;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.BraberaStatusGetter;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.LogoutListener;
import com.jalvafen.android.listeners.TitleListener;
import com.jalvafen.android.utility.GCMUtilities;
import com.jalvafen.android.utility.KeenUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

import io.keen.client.java.KeenClient;

import java.util.Arrays;

/**
 * MainActivity launched after login screen
 * <p/>
 * The MainActivity defines the main container Fragment that holds all the other Fragments.
 */
public class MainActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        TitleListener, FragmentReplacer, FragmentManager.OnBackStackChangedListener, LogoutListener,
        BeamSetter, BraberaStatusGetter
{
    /**
     * The constants for the receiving of intent extras
     */
    public static final String OFFER_KEY = "offerKey";
    public static final String OFFER_LIKE_KEY = "offerLikeKey";
    public static final String STORE_KEY = "storeIdKey";
    public static final String CATEGORY_KEY = "categoryIdKey";
    public static final String CAROUSEL_KEY = "carouselKey";
    public static final String RECEIPT_KEY = "receiptIdKey";
    public static final String VOUCHER_KEY = "voucherKey";

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /** Store whether we already received the select retailer intent */
    private boolean mIsSelectRetailerReceived = false;

    /** To not show the voucher dialog when the app is not active */
    private boolean mIsActive = false;

    /** current status of brabera barcode service */
    private BraberaStatus mBraberaStatus;
    /** current sequence that is being shared via brabera barcode */
    private byte[] mBraberaCurSeq;
    /** brabera barcode service used for brabera beamer */
    private BarcodeServiceStub mBraberaBarcodeService;
    /** listener for the brabera barcode service */
    private BarcodeServiceListener mBraberaBarcodeListener = new BarcodeServiceListener() {
        // Every error, stop or disconnect clears mBraberaCurSeq, so isBeaming(byte[]) and
        // stopBeaming(byte[]) stop matching once the service is no longer beaming that sequence.
        public void onBeamingError(Exception e) {
            // Only BarcodeServiceException carries a code that can be mapped to a status. Any
            // other exception leaves mBraberaStatus unchanged.
            if (e instanceof com.brabera.barcodeService.client.BarcodeServiceException) {
                setBraberaStatus((com.brabera.barcodeService.client.BarcodeServiceException) e);
            }
            mBraberaCurSeq = null;
        }

        public void onServiceConnectionException(Exception e) {
            if (e instanceof com.brabera.barcodeService.client.BarcodeServiceException) {
                setBraberaStatus((com.brabera.barcodeService.client.BarcodeServiceException) e);
            }
            mBraberaCurSeq = null;
        }

        public void onBeamingStopped(String beamItemId, long endTime) {
            mBraberaCurSeq = null;
        }

        public void onServiceConnected() {

        }

        public void onServiceDisconnected() {
            mBraberaCurSeq = null;
        }

        public void onBeamingStarted(String beamItemId, long startTime) {

        }
    };

    /** Receiver for registering updated token on API */
    private UpdateDeviceTokenReceiver mUpdateDeviceTokenReceiver = null;

    /** receiver to receive the notifications in order to show a voucher dialog */
    private VoucherNotificationReceiver mVoucherNotificationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // check google services
        GCMUtilities.checkPlayServices(this);

        // activate keen
        KeenUtilities.initializeKeenClient(this);

        // if not logged in - change screen back to login screen
        if (!PreferenceUtilities.isLoggedIn(this)){
            startLoginActivity();
            finish();
        }
        else
        {
            // if we are logged in, then start intro, when not yet shown
            if (!PreferenceUtilities.isIntroShown(this))
                startIntroActivity();
        }

        // The drawer fragment comes from the inflated layout, so this lookup must follow
        // setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Holds the activity title until a fragment supplies its own through setApplicableTitle.
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // create retain fragment for instances

        RetainFragment.findOrCreateRetainFragment(getSupportFragmentManager());

        // navigation listener used for setting title or ui elements
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // see if we have a bundle - only on the first create: a recreated activity restores
        // the fragments it opened and must not rate the offer again
        Bundle b = getIntent().getExtras();
        if (b != null && savedInstanceState == null)
        {
            // check what is inside this bundle:
            if (b.containsKey(CAROUSEL_KEY))
            {
                // get carousel from bundle
                Bundle bundle = b.getBundle(CAROUSEL_KEY);
                OfferCarousel offerCarousel = new OfferCarousel(bundle);

                // create corresponding fragment
                replaceFragment(OfferRetailerFragment.newInstance(offerCarousel), "OfferRetailerFragment", true);
            }
            else if (b.containsKey(STORE_KEY))
            {
                // get retailer from bundle
                Bundle bundle = b.getBundle(STORE_KEY);
                Retailer retailer = new Retailer(bundle);

                // check if we also have category to filter by
                if (b.containsKey(CATEGORY_KEY))
                {
                    // get category we want to filter on
                    int categoryId = b.getInt(CATEGORY_KEY);

                    // create corresponding fragment with category id passed
                    replaceFragment(OfferRetailerFragment.newInstance(this, retailer, categoryId), "OfferRetailerFragment", true);
                }
                else
                {
                    // create corresponding fragment
                    replaceFragment(OfferRetailerFragment.newInstance(this, retailer), "OfferRetailerFragment", true);
                }
            }
            else if (b.containsKey(OFFER_KEY))
            {
                // get offer from bundle
                Bundle bundle = b.getBundle(OFFER_KEY);
                Offer offer = new Offer(bundle);

                // Check if the offer should be liked
                if(b.containsKey(OFFER_LIKE_KEY))
                    RateOfferService.startRateService(this, offer.getId(), 1);

                // push fragment to the front
                replaceFragment(OfferDetailFragment.newInstance(this, offer));
            }

            else if (b.containsKey(RECEIPT_KEY))
            {
                // get receipt  from bundle
                Bundle bundle = b.getBundle(RECEIPT_KEY);
                Receipt r = new Receipt(bundle);

                // open the receipt summary first, so that it lies beneath the detail
                onNavigationDrawerItemSelected(NavigationItems.RECEIPTS, false);

                // push fragment to the front
                replaceFragment(ReceiptDetailFragment.newInstance(r.getId(), r.getRetailerId()));
            }
            else if (b.containsKey(VOUCHER_KEY))
            {
                Voucher voucher = new Voucher(b.getBundle(VOUCHER_KEY));
                replaceFragment(VoucherDetailFragment.newInstance(voucher));
            }
        }

        // brabera init
        this.mBraberaStatus = BraberaStatus.UNKNOWN;
        // The listener field is initialized at construction, so it already exists when the stub is
        // created here. The status stays UNKNOWN until the listener reports an exception.
        this.mBraberaBarcodeService = new BarcodeServiceStub(this,
                PreferenceUtilities.getJalvafenId(this), false, this.mBraberaBarcodeListener);
        this.mVoucherNotificationReceiver = new VoucherNotificationReceiver() {
            @Override
            public void onSuccess(final Voucher voucher) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mIsActive is true only between onResume and onPause. A voucher that
                        // arrives while the activity is paused is dropped, not queued for later.
                        if (mIsActive)
                            showVoucherDialog(voucher);
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {

            }
        };
        // Registered once per onCreate and unregistered in onDestroy.
        this.mVoucherNotificationReceiver.register(this);

        // register the device token on the API
        updateToken();
    }

    /**
     * Receives the application base context
     *
     * @return App object for this application
     */
    public App getApp(){
        return (App) getApplicationContext();
    }

    /**
     * Whether the select retailer intent was already received
     */
    public boolean isSelectRetailerReceived() {
        return mIsSelectRetailerReceived;
    }

    /**
     * Stores whether the select retailer intent was already received
     */
    public void setSelectRetailerReceived(boolean selectRetailerReceived) {
        this.mIsSelectRetailerReceived = selectRetailerReceived;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        GCMUtilities.checkPlayServices(this);

        // after we came back store the information
        this.mIsActive = true;

        // activate facebook tracking
        facebookTrackingActivate();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            this.mBraberaBarcodeService.onStart();
        } catch (Exception e) {
            // A failure to start the service is routed through the listener, so it updates the
            // status and clears the sequence exactly like a failure the service reports itself.
            this.mBraberaBarcodeListener.onServiceConnectionException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // send queues events
        KeenClient.client().sendQueuedEventsAsync();

        try {
            // Failures are only printed, so mIsActive is still cleared and tracking is still
            // deactivated below.
            this.mBraberaBarcodeService.onPause();
        } catch (Exception braberaException) {
            braberaException.printStackTrace();
        }

        this.mIsActive = false;

        // deactivate facebook tracking
        facebookTrackingDeactivate();
    }

    @Override
    protected void onStop() {
        super.onStop();

        this.mBraberaBarcodeService.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Resolve particular target for bundle (request code 200)
        if (requestCode == SearchActivity.REQUEST_SEARCH && resultCode == Activity.RESULT_OK)
        {
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("extras"))
            {
                Bundle extras = data.getExtras().getBundle("extras");

                if (extras != null)
                {
                    if (extras.containsKey("offer"))
                    {
                        Offer[] offers = Offer.getOffersFromBundle(extras);
                        if (offers != null && offers.length > 0)
                        {
                            Offer offer = offers[0];

                            // open the first offer of the result
                            replaceFragment(OfferDetailFragment.newInstance(this, offer));
                        }
                    }

                    if (extras.containsKey("retailer"))
                    {
                        Retailer[] retailers = Retailer.getRetailersFromBundle(extras);
                        if (retailers != null && retailers.length > 0)
                        {
                            Retailer retailer = retailers[0];

                            // open the offer list of the first retailer of the result
                            replaceFragment(OfferRetailerFragment.newInstance(this, retailer), "OfferRetailerFragment", true);
                        }
                    }
                }
            }
        }

        // Process the result from the tutorial (request code 9000)
        if (requestCode == AppIntroActivity.REQUEST_CODE)
        {
            if (resultCode == AppIntroActivity.RESULT_CODE_ACTION_OPEN_STORE)
            {
                // to be on the safe side we jump home beforehand, that the backstack is setted back to home
                if (getActiveFragment() != null && getActiveFragment() instanceof SettingsOverviewFragment)
                    onBackPressed();

                // Restart the tutorial
                // Go directly to the tutorial store screen
                replaceFragment(OfferRetailerFragment.newInstance(BuildConfig.TUTORIAL_START_STORE_ID, -1), "OfferRetailerFragment", true);
            }
            else if (resultCode == AppIntroActivity.RESULT_CODE_ACTION_OPEN_CARD)
            {
                // jump to add card screen
                onNavigationDrawerItemSelected(NavigationItems.ADD_CARD, false);
            }
            else if (resultCode == AppIntroActivity.RESULT_CODE_ACTION_OPEN_HOME)
            {
                onNavigationDrawerItemSelected(NavigationItems.HOME, false);
            }
        }
    }

    @Override
    public synchronized void startBeaming(byte[] seq, long duration, MetaData metaData) {
        // Does nothing once the stub has been nulled in onDestroy, or while the service reports
        // itself disabled.
        if (this.mBraberaBarcodeService != null && this.mBraberaBarcodeService.isEnabled()) {
            try {
                // Any running beam is stopped before the new one starts, so at most one sequence
                // is beamed at a time.
                if(this.mBraberaBarcodeService.isBeaming())
                    stopBeaming();
                this.mBraberaBarcodeService.startBeaming(seq, metaData, duration);
                // The sequence is stored only after startBeaming returns without throwing. A
                // failed start leaves the previous value for the listener callbacks to clear.
                this.mBraberaCurSeq = seq;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void stopBeaming() {
        try {
            if (this.mBraberaBarcodeService != null && this.mBraberaBarcodeService.isEnabled())
                this.mBraberaBarcodeService.stopBeaming();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopBeaming(byte[] bitSeq) {
        // Arrays.equals compares contents, not identity, so any array with the same bytes as the
        // one last started matches. If both are null they also match, and a stop is issued.
        if (Arrays.equals(this.mBraberaCurSeq, bitSeq))
            stopBeaming();
    }

    @Override
    public boolean isBeaming() {
        try {
            // A RemoteException is reported as "not beaming" rather than propagated.
            return this.mBraberaBarcodeService != null && this.mBraberaBarcodeService.isBeaming();
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public boolean isBeaming(byte[] bitSeq) {
        // True only while the service is beaming and the sequence last started has the same
        // contents as bitSeq.
        return isBeaming() && Arrays.equals(this.mBraberaCurSeq, bitSeq);
    }

    /**
     * Called when a navigation drawer item is selected
     *
     * @param item The selected navigation item
     */
    @Override
    public void onNavigationDrawerItemSelected(NavigationItems item, boolean fromSavedInstanceState)
    {
        // no reloading of state, when already done through saved instance state
        if (!fromSavedInstanceState)
        {
            Fragment fragment;
            boolean isBackStack = true;

            switch (item) {
                case RETAILERS:
                    fragment = RetailerOverviewFragment.newInstance();
                    break;

                case OFFERS:
                    fragment = OfferOverviewFragment.newInstance();
                    break;

                case CATEGORIES:
                    fragment = CategoriesFirstLevelFragment.newInstance();
                    break;

                case SAVED:
                    fragment = OfferSavedFragment.newInstance();
                    break;

                case MY_CARDS:
                    fragment = CardOverviewFragment.newInstance();
                    break;

                case ADD_CARD:
                    fragment = AddCardOverviewFragment.newInstance();
                    break;

                case JALVAFEN_ID:
                    fragment = JalvafenIdFragment.newInstance(this);
                    break;

                case RECEIPTS:
                    fragment = ReceiptSummaryFragment.newInstance();
                    break;

                case SETTINGS:
                    fragment = SettingsOverviewFragment.newInstance();
                    break;

                // also home
                default:
                    fragment = HomeFragment.newInstance();
                    // Home is the only selection committed without a back-stack entry. Back on
                    // Home finds an empty stack and falls through to super.onBackPressed(), which
                    // closes the activity.
                    isBackStack = false;
                    break;
            }

            // clear the whole back stack
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // now override the current fragment with this selection
            replaceFragment(fragment, null, isBackStack, fragment.getClass().getSimpleName());
        }
    }

    public void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        // overriding the title
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setTitle(mTitle);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // destroy brabera stub
        this.mBraberaBarcodeService = null;
        // A null check is needed because onDestroy may run for an activity whose receiver was
        // never assigned.
        if (this.mVoucherNotificationReceiver != null)
            this.mVoucherNotificationReceiver.unregister(this);
        if (this.mUpdateDeviceTokenReceiver != null)
            this.mUpdateDeviceTokenReceiver.unregister(this);
    }

    @Override
    public void onBackPressed()
    {
        // The order matters: an open drawer is closed first, then one back-stack entry is popped,
        // and only an empty stack leaves the activity.
        if (mNavigationDrawerFragment.isDrawerOpen())
            // close drawer
            mNavigationDrawerFragment.closeDrawer();

        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true shows the menu only while the drawer is closed. With the drawer open, the
        // default handling is left in place.
        if (!mNavigationDrawerFragment.isDrawerOpen())
        {
            // restore the title only if the drawer is not showing
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Gets the current active fragment
     *
     * @return reference to the current active fragment
     */
    private Fragment getActiveFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public String getApplicableTitle()
    {
        return getApplicableTitle(getActiveFragment());
    }

    @Override
    public String getApplicableTitle(Fragment f)
    {
        String title;

        // take the title from the fragment, when it provides one
        if (f instanceof TitleSetter)
        {
            title = ((TitleSetter) f).getTitle(this);
        }
        else
        {
            // set general
            title = getString(R.string.app_name);
        }

        return title;
    }

    @Override
    public void setApplicableTitle()
    {
        setApplicableTitle(getActiveFragment());
    }

    @Override
    public void setApplicableTitle(Fragment f)
    {
        mTitle = getApplicableTitle(f);

        // set title only, when the drawer is not open
        if (mNavigationDrawerFragment == null || !mNavigationDrawerFragment.isDrawerOpen())
            getSupportActionBar().setTitle(mTitle);
    }

    private void setApplicableUIElements()
    {
        setApplicableUIElements(getActiveFragment());
    }

    private void setApplicableUIElements(Fragment f)
    {
        // the following code is setting up the "instant" selection of the navigation while
        // forward movement and the delayed correct setting with back movement

        boolean isSub = false;

        // Sub fragments disable the drawer toggle. Any fragment that does not implement
        // SubFragmentIdentifier keeps it enabled.
        if (f instanceof SubFragmentIdentifier)
            isSub = ((SubFragmentIdentifier) f).isSubFragment();

        if (mNavigationDrawerFragment != null)
            mNavigationDrawerFragment.setDrawerToggleEnabled(!isSub);

        // Fragments that do not name a parent highlight the Home item in the drawer.
        NavigationItems sel = NavigationItems.HOME;

        if (f instanceof ParentGetter)
            sel = ((ParentGetter) f).getParent();

        if (mNavigationDrawerFragment != null)
            mNavigationDrawerFragment.setSelectedItem(sel);
    }

    @Override
    public void replaceFragment(Fragment f)
    {
        replaceFragment(f, null, true);
    }

    @Override
    public void replaceFragment(Fragment f, String name)
    {
        replaceFragment(f, name, true);
    }

    @Override
    public void replaceFragment(Fragment f, boolean addToBackStack)
    {
        replaceFragment(f, null, addToBackStack);
    }

    @Override
    public void replaceFragment(Fragment f, String name, boolean addToBackStack)
    {
        replaceFragment(f, name, addToBackStack, null);
    }

    /**
     * Only this overload attaches a tag. Every shorter overload ends here with a null tag.
     */
    @Override
    public void replaceFragment(Fragment f, String name, boolean addToBackStack, String tag)
    {
        // replace by transaction manager
        FragmentTransaction t = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, f, tag);

        if (addToBackStack)
            t = t.addToBackStack(name);

        t.commit();

        // when not adding to stack, change ui elements to reflect change
        if (!addToBackStack)
        {
            setApplicableTitle(f);
            setApplicableUIElements(f);
        }
    }

    @Override
    public void onBackStackChanged()
    {
        // change ui elements, when changing fragment content
        setApplicableTitle();
        setApplicableUIElements();
    }

    @Override
    public void onLogout()
    {
        // start login activity
        startLoginActivity();

        // The activity is finished after the login screen is started, so back from the login
        // screen does not return here.
        finish();
    }

    private void startLoginActivity()
    {
        Intent loginActivity = new Intent(getBaseContext(), LoginActivity.class);
        startActivity(loginActivity);
    }

    private void startIntroActivity()
    {
        Intent introActivity = new Intent(getBaseContext(), AppIntroActivity.class);
        startActivityForResult(introActivity, AppIntroActivity.REQUEST_CODE);
    }

    @Override
    public BraberaStatus getBraberaStatus() {
        return mBraberaStatus;
    }

    /**
     * sets the current brabera status based on the exception that was thrown by the brabera sdk
     * clients
     * @param e exception that occurred while using brabera sdk clients
     */
    private void setBraberaStatus(BarcodeServiceException e){
        switch(e.getCode()){
            case SERVICE_NOT_INSTALLED:
                this.mBraberaStatus = BraberaStatus.NOT_INSTALLED;
                break;
            // An incompatible service is treated the same as a missing one. Every other code maps
            // to NOT_AVAILABLE.
            case SERVICE_NOT_COMPATIBLE:
                this.mBraberaStatus = BraberaStatus.NOT_INSTALLED;
                break;
            default:
                this.mBraberaStatus = BraberaStatus.NOT_AVAILABLE;
                break;
        }
        // The flag is stored before the dialog is shown. Later NOT_INSTALLED errors do not show it
        // again for as long as the preference stays set.
        if(this.mBraberaStatus == BraberaStatus.NOT_INSTALLED
                && !PreferenceUtilities.isSpawnedHome(this)) {
            BraberaDialogFragment df = BraberaDialogFragment.getInstance();
            PreferenceUtilities.setSpawnedHome(this, true);
            df.show(getSupportFragmentManager(), "braberaDialogFragment");
        }
    }

    /** shows an alert dialog with the possibility to open that voucher */
    private void showVoucherDialog(final Voucher voucher){
        // No dialog is shown when the voucher or its template is missing.
        if(voucher != null && voucher.getVoucherTemplate() != null){
            String name = voucher.getVoucherTemplate().getTitle();
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(this.getString(R.string.voucher_dialog_message,
                            name))
                    .setPositiveButton(R.string.voucher_dialog_open,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The voucher detail is pushed onto the back stack, so back
                                    // returns to the screen the dialog appeared over.
                                    replaceFragment(VoucherDetailFragment.newInstance(voucher));
                                    dialogInterface.dismiss();
                                }
                            }
                    )
                    .setNegativeButton(R.string.voucher_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }
                    );
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * update tokens
     */
    private void updateToken() {
        // register receiver
        this.mUpdateDeviceTokenReceiver = new UpdateDeviceTokenReceiver(true) {
            @Override
            public void onSuccess(String registrationToken) {
                // unregister
                if (mUpdateDeviceTokenReceiver != null) {
                    mUpdateDeviceTokenReceiver.unregister(MainActivity.this);
                    mUpdateDeviceTokenReceiver = null;
                }
            }

            @Override
            public void onError(String registrationToken, String errorMessage) {
                // unregister
                if (mUpdateDeviceTokenReceiver != null) {
                    mUpdateDeviceTokenReceiver.unregister(MainActivity.this);
                    mUpdateDeviceTokenReceiver = null;
                }
            }
        };
        this.mUpdateDeviceTokenReceiver.register(this);

        // start service hook
        String token = PreferenceUtilities.getToken(this);
        String deviceToken = GCMUtilities.getRegistrationId(this.getApplicationContext());

        UpdateDeviceTokenService.startService(this, token, deviceToken);
    }

    /**
     * Can be used to start tracking visits through facebook
     */
    private void facebookTrackingActivate()
    {
        // Tracking failures are logged only, so onResume still completes.
        try{
            AppEventsLogger.activateApp(this);
        }
        catch(Exception e)
        {
            Log.e(TAG, "facebookTrackingActivate", e);
        }
    }

    /**
     * Can be used to stop tracking visits through facebook
     */
    private void facebookTrackingDeactivate()
    {
        try
        {
            // Tracking failures are logged only, so onPause still completes.
            AppEventsLogger.deactivateApp(this);
        }
        catch(Exception e)
        {
            Log.e(TAG, "facebookTrackingDeactivate", e);
        }
    }
}
