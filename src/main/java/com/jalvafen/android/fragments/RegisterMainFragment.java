/*
 * Collects the fields for a new account on one screen, checks them when accept is tapped, and, if
 * all pass, builds a Consumer and starts RegisterService to submit it. Values given to setFBInfo
 * before the view is built prefill the name, email and gender, and go with the request as image
 * URL and token. A RegisterReceiver is registered just before each submission. Its callbacks
 * re-enable the button and, on success, hand the stored email and password to the host activity.
 * The accept button stays disabled from a tap until validation fails or the receiver reports back.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.RegisterReceiver;
import com.jalvafen.android.communication.services.RegisterService;
import com.jalvafen.android.data.Consumer;
import com.jalvafen.android.enums.Gender;
import com.jalvafen.android.interfaces.ActionbarSetter;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.RegistrationSuccessListener;
import com.jalvafen.android.utility.DataUtilities;

public class RegisterMainFragment extends Fragment implements TitleSetter, SubFragmentIdentifier, ActionbarSetter {

    private static final boolean USE_OPTIONAL_FIELDS = false;

    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private EditText repeatPassword;
    private RadioGroup radioGroup;
    private CheckBox checkBox;
    private Button accept;

    /**
     * Both this and registrationSuccessListener are the host activity, cast in onAttach. This one
     * opens the terms screen, and the listener receives the credentials after a successful
     * registration.
     */
    private FragmentReplacer fragmentReplacer;
    private RegistrationSuccessListener registrationSuccessListener;
    /**
     * A new instance is built in createReceivers each time onCreateView runs, and it is registered
     * before every submission.
     */
    private RegisterReceiver receiver;

    // these values are stored if the method setFBInfo() is called
    private String valFirstName;
    private String valLastName;
    private String valEmail;
    /**
     * Null means no gender was supplied and no radio button is preselected; true selects the male
     * button and false the female one.
     */
    private Boolean valGender;
    /**
     * Both this and facebookToken stay null unless setFBInfo was called, and they are passed
     * unchanged into the Consumer on submission.
     */
    private String imageUrl;
    private String facebookToken;

    /**
     * Set in processRegister so the success callback can pass on the submitted credentials; null
     * until a submission happens.
     */
    private String emailValue = null;
    private String passwordValue = null;

    public static Fragment newInstance() { return new RegisterMainFragment(); }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement both FragmentReplacer and RegistrationSuccessListener; a
        // failing cast is rethrown with the activity's description in the message.
        try {
            fragmentReplacer = (FragmentReplacer) activity;
            registrationSuccessListener = (RegistrationSuccessListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_1, container, false);
        firstName = (EditText) v.findViewById(R.id.ET_first_name);
        lastName = (EditText) v.findViewById(R.id.ET_last_name);
        email = (EditText) v.findViewById(R.id.ET_email);
        password = (EditText) v.findViewById(R.id.ET_password);
        repeatPassword = (EditText) v.findViewById(R.id.ET_repeat_password);
        radioGroup = (RadioGroup) v.findViewById(R.id.RG_gender);
        checkBox = (CheckBox) v.findViewById(R.id.CB_terms_of_use);
        accept = (Button) v.findViewById(R.id.BTN_accept);
        TextView termsOfUseView = (TextView) v.findViewById(R.id.TV_terms_of_use);

        // in case this fragment is used with facebook
        if(valFirstName != null)
            firstName.setText(valFirstName);

        if(valLastName != null)
            lastName.setText(valLastName);

        if(valEmail != null)
            email.setText(valEmail);

        if(valGender != null)
            if(valGender)
                radioGroup.check(R.id.RB_male);
            else
                radioGroup.check(R.id.RB_female);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled first so repeated taps cannot start a second submission.
                // Every path below re-enables it, either right away on a validation error or later
                // from the receiver.
                DataUtilities.hideKeyboard(getActivity(), accept);
                accept.setEnabled(false);
                // Errors from a previous attempt are removed so that only the current failures
                // show.
                clearErrors();
                // Names and email are trimmed, so input of only spaces counts as empty; passwords
                // are taken exactly as typed.
                String firstNameText = firstName.getText().toString().trim();
                String lastNameText = lastName.getText().toString().trim();
                String emailText = email.getText().toString().trim();
                String passwordText = password.getText().toString();
                String repeatPasswordText = repeatPassword.getText().toString();
                boolean termsAccepted = checkBox.isChecked();
                Gender gender = Gender.idToGender(radioGroup.getCheckedRadioButtonId());
                boolean error = false;
                View focus = null;
                // Checks run from the bottom field to the top and each failure overwrites focus,
                // so focus ends on the topmost failing field. For example, an empty first name
                // plus mismatched passwords marks both fields but focuses the first name.
                if(!termsAccepted) {
                    checkBox.setError(getString(R.string.not_agreed_tos));
                    error = true;
                    focus = checkBox;
                }

                // This runs before the emptiness check. Two empty passwords are equal, so in that
                // case only the missing-password error appears.
                if(!passwordText.equals(repeatPasswordText)) {
                    repeatPassword.setError(getString(R.string.passwords_differ));
                    error = true;
                    focus = repeatPassword;
                }

                if(passwordText.isEmpty()) {
                    password.setError(getString(R.string.no_password));
                    error = true;
                    focus = password;
                } else if(!DataUtilities.isValidPassword(passwordText)) {
                    password.setError(getString(R.string.password_too_short));
                    error = true;
                    focus = password;
                }

                if(emailText.isEmpty()) {
                    email.setError(getString(R.string.no_email));
                    error = true;
                    focus = email;
                } else if(!DataUtilities.isValidEmail(emailText)) {
                    email.setError(getString(R.string.email_not_valid));
                    error = true;
                    focus = email;
                }

                if(lastNameText.isEmpty()) {
                    lastName.setError(getString(R.string.no_last_name));
                    error = true;
                    focus = lastName;
                }

                if(firstNameText.isEmpty()) {
                    firstName.setError(getString(R.string.no_first_name));
                    error = true;
                    focus = firstName;
                }

                // Any error re-enables the button at once, because no request is sent.
                if(error) {
                    accept.setEnabled(true);
                    if(focus != null)
                        focus.requestFocus();
                } else {
                    processRegister(firstNameText, lastNameText, emailText, passwordText, gender, imageUrl, facebookToken);
                }
            }
        });
        // only the middle part of the terms text is clickable
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(getString(R.string.agree_terms_of_use_prefix));
        ClickableSpan termsOfUseLink = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                fragmentReplacer.replaceFragment(TermsOfUseFragment.newInstance());
            }
        };
        // start and end bracket only the clickable string, so the span covers it and not the
        // prefix or postfix. With a 10-character prefix and 6-character link text, the span runs
        // from 10 up to 16, end excluded.
        int start = text.length();
        text.append(getString(R.string.agree_terms_of_use_clickable));
        int end = text.length();
        text.append(getString(R.string.agree_terms_of_use_postfix));
        text.setSpan(termsOfUseLink, start, end, 0);

        // LinkMovementMethod routes touches on the text to the ClickableSpan; without it the terms
        // link would not respond.
        termsOfUseView.setMovementMethod(LinkMovementMethod.getInstance());
        termsOfUseView.setText(text, TextView.BufferType.SPANNABLE);

        // A fresh receiver replaces the previous one each time the view is created.
        createReceivers();

        return v;
    }

    /**
     * Passing null to setError removes the error icon and message from each of the six validated
     * widgets.
     */
    private void clearErrors() {
        firstName.setError(null);
        lastName.setError(null);
        email.setError(null);
        password.setError(null);
        repeatPassword.setError(null);
        checkBox.setError(null);
    }

    @Override
    public boolean isSubFragment() { return true; }

    @Override
    public String getTitle(Context context) { return context.getString(R.string.register); }

    @Override
    public boolean getActionbar(Context context) { return true; }

    /**
     * Stores values only. They reach the widgets the next time onCreateView runs, and the image
     * URL and token go into every later submission.
     */
    public void setFBInfo(String firstName, String lastName, String email, Boolean gender, String imageUrl, String facebookToken) {
        this.valFirstName = firstName;
        this.valLastName = lastName;
        this.valEmail = email;
        this.valGender = gender;
        this.imageUrl = imageUrl;
        this.facebookToken = facebookToken;
    }

    /**
     * Builds the request from the checked input. The name is first plus a space plus last, so
     * "Ann" and "Lee" give "Ann Lee". Fields this screen does not collect are sent as empty
     * strings or null.
     */
    private void processRegister(String firstName, String lastName, String email, String password, Gender gender, String imageUrl, String facebookToken) {
        // Kept because the success callback needs the submitted credentials after this method has
        // returned.
        emailValue = email;
        passwordValue = password;
        Consumer consumer = new Consumer(
                0,
                firstName + " " + lastName,
                email,
                password,
                "",
                "",
                "",
                "",
                gender,
                null,
                "",
                imageUrl,
                "",
                null,
                null,
                facebookToken);
        // The receiver is registered before the service starts so that it is listening when the
        // service reports its result.
        receiver.register(getActivity());
        RegisterService.startService(getActivity(), consumer);
    }

    private void createReceivers() {
        // Both callbacks re-enable the button. Success also shows a short toast and passes the
        // stored email and password to the activity; errors show the given message in a long
        // toast.
        receiver = new RegisterReceiver(true) {
            @Override
            public void onSuccess(int id) {
                Toast.makeText(getActivity(), R.string.registration_success, Toast.LENGTH_SHORT).show();
                accept.setEnabled(true);
                registrationSuccessListener.onRegistrationSuccess(emailValue, passwordValue);
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                accept.setEnabled(true);
            }
        };
    }
}
