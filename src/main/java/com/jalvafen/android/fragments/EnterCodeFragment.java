/*
 * Resets a password using a code the user received, then reports the new credentials to the host
 * activity. The email field is prefilled from the arguments. The button hides the keyboard, clears
 * old errors and validates the code, password and email. If all pass, it registers the receiver
 * and starts ResetPasswordService with the three values. On success the receiver shows a toast and
 * passes the email and password to RegistrationSuccessListener. The host activity must implement
 * that listener, and onAttach enforces it.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.ResetPasswordReceiver;
import com.jalvafen.android.communication.services.ResetPasswordService;
import com.jalvafen.android.interfaces.ActionbarSetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.RegistrationSuccessListener;
import com.jalvafen.android.utility.DataUtilities;

/**
 * Enter code fragment
 */
public class EnterCodeFragment extends Fragment implements TitleSetter, SubFragmentIdentifier, ActionbarSetter {

    private static final String EMAIL_KEY = "emailKey";

    private EditText email;
    private EditText code;
    private EditText password;
    private Button reset;
    private ResetPasswordReceiver receiver;
    private RegistrationSuccessListener registrationSuccessListener;
    private String email_address;

    /**
     * The email only prefills the field. The user may change it, and the field's text at submit
     * time is what gets sent.
     */
    public static Fragment newInstance(String email) {
        Fragment f = new EnterCodeFragment();
        Bundle args = new Bundle();
        args.putString(EMAIL_KEY, email);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.registrationSuccessListener = (RegistrationSuccessListener) activity;
        } catch (ClassCastException e) {
            // The cast is checked at attach time, so a wrong host fails here rather than on the
            // first successful reset.
            throw new ClassCastException(activity.toString() + " must implement RegistrationSuccessListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null, as newInstance ensures. A missing email becomes an empty
        // field.
        email_address = getArguments().getString(EMAIL_KEY, "");

        createReceivers();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_enter_code, container, false);

        email = (EditText) v.findViewById(R.id.ET_email);
        email.setText(email_address);
        code = (EditText) v.findViewById(R.id.ET_code);
        password = (EditText) v.findViewById(R.id.ET_password);
        reset = (Button) v.findViewById(R.id.BTN_enter_code);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataUtilities.hideKeyboard(getActivity(), reset);
                clearErrors();
                // The button is disabled before validation and re-enabled on a validation error or
                // on either receiver callback. This blocks repeat submits while a request runs.
                reset.setEnabled(false);

                String e = email.getText().toString();
                String c = code.getText().toString();
                String p = password.getText().toString();

                // Every failing field shows its own error, but each later check overwrites focus.
                // Focus therefore lands on the last failure in the order code, password, email.
                // With an empty code and a malformed email, both show errors and focus goes to
                // email.
                View focus = null;
                boolean error = false;
                if (c.isEmpty()) {
                    focus = code;
                    error = true;
                    code.setError(getString(R.string.no_code));
                }
                if (!DataUtilities.isValidPassword(p)) {
                    focus = password;
                    error = true;
                    password.setError(getString(R.string.password_too_short));
                }
                if (e.isEmpty()) {
                    focus = email;
                    error = true;
                    email.setError(getString(R.string.no_email));
                } else if (!DataUtilities.isValidEmail(e)) {
                    focus = email;
                    error = true;
                    email.setError(getString(R.string.email_not_valid));
                }

                if (error) {
                    reset.setEnabled(true);
                    if (focus != null) {
                        focus.requestFocus();
                    }
                } else {
                    // Registering before starting the service means the receiver is listening
                    // before any result can arrive.
                    receiver.register(getActivity());
                    ResetPasswordService.startService(getActivity(), e, c, p);
                }
            }
        });

        return v;
    }

    private void clearErrors() {
        email.setError(null);
        code.setError(null);
        password.setError(null);
    }

    private void createReceivers() {
        receiver = new ResetPasswordReceiver(true) {
            @Override
            public void onSuccess(String email, String password) {
                reset.setEnabled(true);
                Toast.makeText(getActivity(), R.string.password_change_success, Toast.LENGTH_LONG).show();
                // The reported email and password come from the receiver's result, not straight
                // from the fields.
                registrationSuccessListener.onRegistrationSuccess(email, password);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                reset.setEnabled(true);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the register call in the button handler.
        receiver.unregister(getActivity());
    }

    @Override
    public boolean isSubFragment() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.reset_password);
    }

    @Override
    public boolean getActionbar(Context context) {
        return true;
    }
}
