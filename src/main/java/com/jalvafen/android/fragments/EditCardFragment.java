/*
 * Edits the id number of one store card. The card arrives in the arguments as a nested bundle, and
 * onCreate rebuilds it and builds the result receiver. The link button checks that the number is
 * not empty, disables itself, registers the receiver and starts EditCardService. It sends the
 * card's id and the new number, with the card's favorite flag and note passed unchanged. The
 * receiver re-enables the button on success or error; on success it also hides the keyboard and
 * pops the back stack. The QR button starts a barcode scan whose result fills the number field
 * through onActivityResult.
 */
package com.jalvafen.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.EditCardReceiver;
import com.jalvafen.android.communication.services.EditCardService;
import com.jalvafen.android.data.Card;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.views.LoadingImageSwitcher;

/**
 * Edit store card fragment
 */
public class EditCardFragment extends BaseCacheFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter {

    /**
     * The card sits in its own bundle under this key, written by Card.addToBundle and read back by
     * the Card constructor.
     */
    private static final String CARD_KEY = "cardKey";

    private LoadingImageSwitcher mSwitcher;
    private EditText mIdCode;
    private Button mLink;
    private Card mCard;
    /**
     * The receiver is built once in onCreate, registered before each request and unregistered in
     * onDestroy.
     */
    private EditCardReceiver mReceiver;

    public static EditCardFragment newInstance(Card card) {
        EditCardFragment fragment = new EditCardFragment();
        Bundle args = new Bundle();
        Bundle bundle = new Bundle();
        card.addToBundle(bundle);
        args.putBundle(CARD_KEY, bundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Creating the fragment through newInstance is required; without arguments it fails at
        // once.
        if (bundle == null) {
            throw new IllegalArgumentException("Not all arguments were provided");
        }

        mCard = new Card(bundle.getBundle(CARD_KEY));

        createReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_card, container, false);

        mSwitcher = new LoadingImageSwitcher(getActivity(), v, R.id.IV_retailer);

        mIdCode = ((EditText) v.findViewById(R.id.ET_card_id));
        mIdCode.setText(mCard.getCardId());
        mLink = (Button) v.findViewById(R.id.BTN_link);

        v.findViewById(R.id.IB_qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting the scan from this fragment routes the scanner's result back to this
                // fragment's onActivityResult.
                IntentIntegrator.forSupportFragment(EditCardFragment.this)
                        .initiateScan();
            }
        });

        mLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until validation fails or the receiver reports back,
                // so one tap starts at most one request.
                mLink.setEnabled(false);
                clearErrors();

                String newCardNumber = mIdCode.getText().toString();

                boolean error = false;
                View focus = null;
                // The empty id is the only check. The focus variable follows the same pattern as
                // the other forms, which check several fields.
                if (newCardNumber.isEmpty()) {
                    error = true;
                    focus = mIdCode;
                    mIdCode.setError(getString(R.string.no_card_id));
                }

                if (error) {
                    mLink.setEnabled(true);
                    if (focus != null) {
                        focus.requestFocus();
                    }
                } else {
                    // The receiver is registered before the service starts, so it is listening
                    // before any result can arrive.
                    mReceiver.register(getActivity());
                    EditCardService.startService(getActivity()
                            , mCard.getId()
                            , newCardNumber
                            , mCard.isFavorite()
                            , mCard.getNote());
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The retailer logo is loaded by id into the switcher, using the image fetcher supplied by
        // BaseCacheFragment.
        getImageFetcher().loadImageId(mCard.getRetailer().getMainLogo(), mSwitcher);
    }

    private void clearErrors() {
        mIdCode.setError(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns null for results that are not from the scanner, and a cancelled scan has no
        // contents; both leave the field untouched.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null && scanResult.getContents() != null) {
            mIdCode.setText(scanResult.getContents());
        }
    }

    private void createReceivers() {
        mReceiver = new EditCardReceiver(true) {
            @Override
            public void onSuccess(int cardId, String cardno, boolean favorite, String note) {
                Toast.makeText(getActivity(), R.string.card_edit_success, Toast.LENGTH_LONG).show();
                mLink.setEnabled(true);
                DataUtilities.hideKeyboard(getActivity(), mLink);
                // With a null name and flags 0, this pops only the top back stack entry, returning
                // to the screen that opened the editor.
                getFragmentManager().popBackStack(null, 0);
            }

            @Override
            public void onError(int cardId, String cardno, boolean favorite, String note, String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                mLink.setEnabled(true);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mReceiver.unregister(getActivity());
    }

    @Override
    public NavigationItems getParent() {
        return NavigationItems.MY_CARDS;
    }

    @Override
    public boolean isSubFragment() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.edit_card);
    }
}
