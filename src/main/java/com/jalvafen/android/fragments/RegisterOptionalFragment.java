/*
 * Second registration screen: it receives the first screen's values as fragment arguments, lets
 * the user add address, postal code, phone and a birth date, and submits everything at once
 * through RegisterService. newInstance writes the arguments and onCreate reads them back, refusing
 * to run without them, then builds the receiver. The birth date comes from a DatePickerFragment
 * whose result returns through onActivityResult. No field here is validated; the accept button is
 * disabled on submit and re-enabled by the receiver's callbacks.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.RegisterReceiver;
import com.jalvafen.android.communication.services.RegisterService;
import com.jalvafen.android.data.Consumer;
import com.jalvafen.android.enums.Gender;
import com.jalvafen.android.interfaces.ActionbarSetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.RegistrationSuccessListener;
import com.jalvafen.android.utility.DataUtilities;

import java.util.Calendar;

public class RegisterOptionalFragment extends Fragment implements TitleSetter, SubFragmentIdentifier, ActionbarSetter {

    /**
     * The request code the date picker's result must carry to be accepted in onActivityResult.
     */
    private static final int DATE_REQUEST = 1;

    /**
     * Years subtracted from today to get the picker's starting date when no date has been chosen
     * yet.
     */
    private static final int DEFAULT_AGE = 16;

    private TextView birthdate;
    /**
     * Null until a date is picked and submitted as is, so a registration without a chosen date
     * sends null.
     */
    private Calendar date;
    private EditText address;
    private EditText postal;
    private EditText phone;
    private Button accept;

    /**
     * Argument keys shared by newInstance and onCreate; all seven must be present for onCreate to
     * proceed.
     */
    private static final String FIRST_NAME_KEY = "firstNameKey";
    private static final String LAST_NAME_KEY = "lastNameKey";
    private static final String EMAIL_KEY = "emailKey";
    private static final String PASSWORD_KEY = "passwordKey";
    private static final String GENDER_KEY = "genderKey";
    private static final String IMAGEURL_KEY = "imageUrlKey";
    private static final String FBTOKEN_KEY = "facebookTokenKey";

    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private Gender gender;
    private String imageUrl;
    private String facebookToken;

    private RegistrationSuccessListener registrationSuccessListener;

    private RegisterReceiver receiver;

    /**
     * Gender must not be null, since its ordinal is taken. The other strings may be null, and
     * their keys are still written.
     */
    public static Fragment newInstance(String firstName, String lastName, String email, String password, Gender gender, String imageUrl, String facebookToken) {
        Fragment f = new RegisterOptionalFragment();
        Bundle args = new Bundle();
        args.putString(FIRST_NAME_KEY, firstName);
        args.putString(LAST_NAME_KEY, lastName);
        args.putString(EMAIL_KEY, email);
        args.putString(PASSWORD_KEY, password);
        // Storing the ordinal ties the saved value to the enum's declaration order, which onCreate
        // reverses through values().
        args.putInt(GENDER_KEY, gender.ordinal());
        args.putString(IMAGEURL_KEY, imageUrl);
        args.putString(FBTOKEN_KEY, facebookToken);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            registrationSuccessListener = (RegistrationSuccessListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RegistrationSuccessListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // A Bundle holding a key with a null value still passes containsKey, so only missing keys
        // are rejected, not null values.
        if(b == null
                || !b.containsKey(FIRST_NAME_KEY)
                || !b.containsKey(LAST_NAME_KEY)
                || !b.containsKey(EMAIL_KEY)
                || !b.containsKey(PASSWORD_KEY)
                || !b.containsKey(GENDER_KEY)
                || !b.containsKey(IMAGEURL_KEY)
                || !b.containsKey(FBTOKEN_KEY)) {
            throw new IllegalArgumentException("Not created using the newInstance() function");
        }
        firstName = b.getString(FIRST_NAME_KEY);
        lastName = b.getString(LAST_NAME_KEY);
        email = b.getString(EMAIL_KEY);
        password = b.getString(PASSWORD_KEY);
        // Reverses the ordinal stored by newInstance; a number outside the enum's range would
        // throw ArrayIndexOutOfBoundsException.
        gender = Gender.values()[b.getInt(GENDER_KEY)];
        imageUrl = b.getString(IMAGEURL_KEY);
        facebookToken = b.getString(FBTOKEN_KEY);
        // The receiver is built once per fragment instance here, before any view exists.
        createReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_2, container, false);
        address = (EditText) v.findViewById(R.id.ET_address);
        postal = (EditText) v.findViewById(R.id.ET_postal);
        birthdate = (TextView) v.findViewById(R.id.TV_birthdate);
        phone = (EditText) v.findViewById(R.id.ET_phone);
        accept = (Button) v.findViewById(R.id.BTN_accept);
        // the date view opens a date picker dialog
        birthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogFragment();
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataUtilities.hideKeyboard(getActivity(), accept);
                accept.setEnabled(false);
                // The optional fields are read as typed, without trimming or checks, and are sent
                // even when empty.
                String addressText = address.getText().toString();
                String postalText = postal.getText().toString();
                String phoneText = phone.getText().toString();
                Consumer consumer = new Consumer(
                        0,
                        firstName + " " + lastName,
                        email,
                        password,
                        addressText,
                        postalText,
                        "",
                        phoneText,
                        gender,
                        date,
                        "",
                        imageUrl,
                        "",
                        null,
                        null,
                        facebookToken);
                // Registering before starting the service means the callbacks are in place when
                // the result arrives.
                receiver.register(getActivity());
                RegisterService.startService(getActivity(), consumer);
            }
        });
        return v;
    }

    private void showDialogFragment() {
        // A previously picked date is reopened. Otherwise the picker starts DEFAULT_AGE years
        // back, for example today minus 16 years on the same month and day.
        Calendar c = date;
        if(c == null) {
            c = Calendar.getInstance();
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) - DEFAULT_AGE);
        }
        DialogFragment df = DatePickerFragment.newInstance(0, c);
        // Targeting this fragment with DATE_REQUEST routes the picker's result back into
        // onActivityResult.
        df.setTargetFragment(this, DATE_REQUEST);
        df.show(getFragmentManager(), "datePicker");
    }

    private void createReceivers() {
        receiver = new RegisterReceiver(true) {
            @Override
            public void onSuccess(int id) {
                Toast.makeText(getActivity(), R.string.registration_success, Toast.LENGTH_SHORT).show();
                accept.setEnabled(true);
                // Uses the email and password received as arguments, since this screen does not
                // edit them.
                registrationSuccessListener.onRegistrationSuccess(email, password);
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                accept.setEnabled(true);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with non-empty extras for DATE_REQUEST updates the date; anything else
        // leaves the previous choice and its label unchanged.
        if(resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            if(b == null || b.isEmpty() || requestCode != DATE_REQUEST)
                return;
            // DatePickerFragment.decode turns the extras back into a Calendar, which is stored for
            // submission and shown in medium date format.
            date = DatePickerFragment.decode(b);
            birthdate.setText(DataUtilities.toMediumDate(date));
        }
    }

    @Override
    public boolean isSubFragment() { return true; }

    @Override
    public String getTitle(Context context) { return context.getString(R.string.register); }

    @Override
    public boolean getActionbar(Context context) { return true; }
}
