/*
 * Lets the user link a card for one retailer. The retailer comes in as a nested Bundle in the
 * fragment arguments, and the user types or scans a card ID. The link button hands that ID to
 * AddCardService. The reply arrives through an AddCardReceiver, which is created in onCreate,
 * registered when a request is sent and unregistered in onDestroy. On success the screen goes to
 * MY_CARDS or pops back to the saved tag, may show the Brabera dialog, records that a card was
 * added and asks any HomeFragment to reload its cards. The host must be a MainActivity that also
 * implements NavigationDrawerCallbacks and BraberaStatusGetter.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.AddCardReceiver;
import com.jalvafen.android.communication.services.AddCardService;
import com.jalvafen.android.data.RetailerSuper;
import com.jalvafen.android.enums.CardType;
import com.jalvafen.android.enums.BraberaStatus;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.BraberaStatusGetter;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;
import com.jalvafen.android.views.LoadingImageSwitcher;

/**
 * Fragment to provide the ability to link a card to the authenticated Webservice user
 */
public class AddCardDetailFragment extends BaseCacheFragment implements TitleSetter,
        SubFragmentIdentifier, ParentGetter {

    //region Private constants
    private static final String RETAILER_KEY = "retailerKey";
    /**
     * Argument key for the back-stack entry name to return to after a successful link; a null
     * value sends the user to MY_CARDS instead.
     */
    private static final String POP_TO_KEY = "popToKey";
    //endregion

    //region Private variables
    private RetailerSuper mRetailer;
    private EditText mEditTextIdCode;
    private Button mButtonLink;
    private LoadingImageSwitcher mSwitcher;
    private AddCardReceiver mReceiver;
    private String mPopToKey;
    private MainActivity mActivity;
    private NavigationDrawerFragment.NavigationDrawerCallbacks mNavigationDrawer;
    private BraberaStatusGetter mBraberaStatusGetter;
    //endregion

    //region Constructor
    public AddCardDetailFragment() { }
    //endregion

    //region Abstract method implementations
    //region Creation
    public static AddCardDetailFragment newInstance(RetailerSuper retailer, String popToKey) {
        // Stores the retailer as its own nested Bundle under RETAILER_KEY so onCreate can rebuild
        // it with the RetailerSuper(Bundle) constructor; retailer must not be null, since
        // addToBundle is called on it.
        AddCardDetailFragment frag = new AddCardDetailFragment();
        Bundle args = new Bundle();
        Bundle retailer_bundle = new Bundle();
        retailer.addToBundle(retailer_bundle);
        args.putBundle(RETAILER_KEY, retailer_bundle);
        args.putString(POP_TO_KEY, popToKey);
        frag.setArguments(args);
        return frag;
    }
    /**
     * No pop-to key is passed, so a successful link navigates the drawer to MY_CARDS.
     */
    public static AddCardDetailFragment newInstance(RetailerSuper retailer) {
        return newInstance(retailer, null);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast runs before the guarded casts below, so a host that is not a MainActivity
        // fails here with a plain ClassCastException rather than one of the explanatory messages.
        mActivity = (MainActivity)activity;
        // Rethrowing with the host's name makes a missing interface fail at attach time instead of
        // at the first success callback.
        try {
            mNavigationDrawer = (NavigationDrawerFragment.NavigationDrawerCallbacks)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationDrawerFragment.NavigationDrawerCallbacks");
        }
        try {
            mBraberaStatusGetter = (BraberaStatusGetter)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BraberaStatusGetter");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments are only set by newInstance, so a fragment built with the bare constructor
        // stops here.
        if(args == null) { throw new IllegalArgumentException("Not all arguments were provided"); }
        mPopToKey = args.getString(POP_TO_KEY, null);
        mRetailer = new RetailerSuper(args.getBundle(RETAILER_KEY));

        // The receiver is built once per fragment instance, but it is not registered until a link
        // request is actually sent.
        createReceivers();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_add_card_detail, container, false);
        TextView text_view_description = (TextView)root.findViewById(R.id.TV_description);
        mSwitcher = new LoadingImageSwitcher(getActivity(),root,R.id.IV_retailer);
        mEditTextIdCode = (EditText)root.findViewById(R.id.ET_card_id);
        mButtonLink = (Button)root.findViewById(R.id.BTN_link);
        View imageButtonQRCode = root.findViewById(R.id.IB_qrcode);
        imageButtonQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner reports back through onActivityResult below, which writes the
                // scanned contents into the ID field.
                IntentIntegrator.forSupportFragment(AddCardDetailFragment.this).initiateScan();
            }
        });
        mButtonLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled to block repeat requests. Every path re-enables it:
                // straight away when validation fails, otherwise in the receiver's onSuccess or
                // onError.
                mButtonLink.setEnabled(false);
                clearErrors();
                String id_code = mEditTextIdCode.getText().toString();
                // Jalvafen-type cards take no typed ID (the input row is hidden below), so "-" is
                // sent as a placeholder and the empty check never fails for them.
                if(mRetailer.getCardType() == CardType.Jalvafen) { id_code = "-"; }

                boolean cancel = false;
                View focusView = null;

                // Only a truly empty string is rejected; the text is not trimmed, so an ID made
                // only of spaces is sent as typed.
                if(id_code.isEmpty()) {
                    mEditTextIdCode.setError(getString(R.string.no_card_id));
                    focusView = mEditTextIdCode;
                    cancel = true;
                }

                // focusView is set only by the empty-ID check, so on failure focus moves to the ID
                // field, which shows its error.
                if(cancel) {
                    mButtonLink.setEnabled(true);
                    if(focusView != null) { focusView.requestFocus(); }
                } else {
                    DataUtilities.hideKeyboard(getActivity(), mButtonLink);
                    // Registering before the service starts means the receiver is already
                    // listening when the reply comes. It is registered again on each accepted tap
                    // and unregistered once, in onDestroy.
                    mReceiver.register(getActivity());
                    // The last argument flags a Jalvafen-type card. The receiver gets it back as
                    // cardTypeSentToServer.
                    AddCardService.startService(getActivity(),id_code,mRetailer.getId(),mRetailer.getCardType() == CardType.Jalvafen);
                }
            }
        });

        // For ordinary cards the description names the retailer. For Jalvafen cards the ID row is
        // hidden and the description keeps the text from the layout.
        if(mRetailer.getCardType() != CardType.Jalvafen) {
            text_view_description.setText(String.format(getString(R.string.add_card_description_format), mRetailer.getName()));
        } else {
            root.findViewById(R.id.RV_card_id).setVisibility(View.GONE);
        }

        return root;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The image fetcher is created in BaseCacheFragment.onActivityCreated, so the super call
        // must come first; otherwise getImageFetcher() would still return null here.
        super.onActivityCreated(savedInstanceState);
        //load the retailers logo
        getImageFetcher().loadImageId(mRetailer.getMainLogo(),mSwitcher);
    }
    //endregion

    //region Local methods
    private void clearErrors() {  mEditTextIdCode.setError(null); }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, so any
        // other activity result leaves the field untouched.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(scanResult != null) {
            mEditTextIdCode.setText(scanResult.getContents());
        }
    }
    private void createReceivers() {
        mReceiver = new AddCardReceiver(true) {
            @Override
            public void onSuccess(String cardIDSentToServer, int retailerIDSentToServer, int internalIDFromServer, boolean cardTypeSentToServer) {
                Toast.makeText(getActivity(), R.string.card_add_success, Toast.LENGTH_LONG).show();
                mButtonLink.setEnabled(true);
                // With a null key (the one-argument newInstance) the drawer switches to MY_CARDS.
                // Otherwise entries are popped down to the named one, which stays on the stack
                // because the flag is 0.
                if (mPopToKey == null)
                    mNavigationDrawer.onNavigationDrawerItemSelected(NavigationItems.MY_CARDS, false);
                else
                    getFragmentManager().popBackStack(mPopToKey, 0);
                // isCardAdded is read before setCardAdded below, so the Brabera dialog appears at
                // most for the first non-Jalvafen card added while Brabera is not installed.
                if (mBraberaStatusGetter.getBraberaStatus() == BraberaStatus.NOT_INSTALLED && !cardTypeSentToServer && !PreferenceUtilities.isCardAdded(getActivity())) {
                    BraberaDialogFragment dialog = BraberaDialogFragment.getInstance();
                    dialog.show(getFragmentManager(), "braberaDialogFragment");
                }
                // mActivity is only assigned in onAttach. The card-added flag is written after the
                // dialog check above, and the HomeFragment is found by its simple class name used
                // as its tag, so its list shows the new card.
                if (mActivity != null) {
                    PreferenceUtilities.setCardAdded(mActivity, true);
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    Fragment frag = fm.findFragmentByTag(HomeFragment.class.getSimpleName());
                    if (frag != null && frag instanceof HomeFragment) {
                        ((HomeFragment) frag).reloadCards();
                    }
                }
            }

            @Override
            public void onError(String cardIDSentToServer, int retailerIDSentToServer, String errorMessage, boolean cardTypeSentToServer) {
                // The service's message is shown as is, and the user stays on this screen to
                // correct the ID and try again.
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                mButtonLink.setEnabled(true);
            }
        };
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made when a link request is sent; it runs even if no request
        // was ever made.
        mReceiver.unregister(getActivity());
    }

    @Override
    public NavigationItems getParent() {
        // Both add-card screens report ADD_CARD as their drawer parent.
        return NavigationItems.ADD_CARD;
    }
    //endregion

    @Override
    public boolean isSubFragment() {
        // The overview list returns true here; this detail screen does not count itself a
        // sub-fragment.
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.add_card);
    }
    //endregion
}
