/*
 * Lets the user request a password reset code by email and then move on to entering that code. The
 * send button validates the email, registers a ForgotPasswordReceiver and starts
 * ForgotPasswordService. On success the receiver opens EnterCodeFragment with the typed address. A
 * second button opens the same code screen at once, without sending anything.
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
import com.jalvafen.android.communication.receivers.ForgotPasswordReceiver;
import com.jalvafen.android.communication.services.ForgotPasswordService;
import com.jalvafen.android.interfaces.ActionbarSetter;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.utility.DataUtilities;

public class ResetPasswordFragment extends Fragment implements TitleSetter, SubFragmentIdentifier, ActionbarSetter {

    private EditText email;
    private Button send;

    /**
     * The host activity, cast in onAttach and used only to swap in EnterCodeFragment.
     */
    private FragmentReplacer fragmentReplacer;

    /**
     * Built once in onCreate and registered again before each send.
     */
    private ForgotPasswordReceiver receiver;

    public static Fragment newInstance() {
        return new ResetPasswordFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement FragmentReplacer fails here with a
            // descriptive ClassCastException.
            fragmentReplacer = (FragmentReplacer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createReceivers();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reset_password, container, false);
        email = (EditText) v.findViewById(R.id.ET_email);
        send = (Button) v.findViewById(R.id.BTN_send);
        Button enter = (Button) v.findViewById(R.id.BTN_enter_code);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataUtilities.hideKeyboard(getActivity(), send);
                clearErrors();
                // The button stays disabled until validation fails or the receiver answers, so
                // further taps are ignored while a request is pending.
                send.setEnabled(false);
                // The email is not trimmed, so leading or trailing spaces reach the checks
                // unchanged.
                String emailText = email.getText().toString();
                boolean error = false;
                View focus = null;
                if(emailText.isEmpty()) {
                    error = true;
                    focus = email;
                    email.setError(getString(R.string.no_email));
                } else if(!DataUtilities.isValidEmail(emailText)) {
                    error = true;
                    focus = email;
                    email.setError(getString(R.string.email_not_valid));
                }
                if(error) {
                    send.setEnabled(true);
                    if(focus != null)
                        focus.requestFocus();
                } else {
                    // Registering first means the receiver is already listening when the service
                    // replies.
                    receiver.register(getActivity());
                    ForgotPasswordService.startService(getActivity(), emailText);
                }
            }
        });

        // Opens the code screen without sending anything. The field's current text, which may be
        // empty or invalid, is passed along.
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEnterCodeFragment();
            }
        });
        return v;
    }

    private void createReceivers() {
        receiver = new ForgotPasswordReceiver(true) {
            @Override
            public void onSuccess() {
                Toast.makeText(getActivity(), R.string.code_mail_sent, Toast.LENGTH_LONG).show();
                openEnterCodeFragment();
                send.setEnabled(true);
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                send.setEnabled(true);
            }
        };
    }

    private void clearErrors() {
        email.setError(null);
    }

    /**
     * Reads the email field at call time, so both the receiver path and the direct button pass the
     * latest text.
     */
    private void openEnterCodeFragment() {
        fragmentReplacer.replaceFragment(EnterCodeFragment.newInstance(email.getText().toString()));
    }

    @Override
    public boolean isSubFragment() { return true; }

    @Override
    public String getTitle(Context context) { return context.getString(R.string.reset_password); }

    @Override
    public boolean getActionbar(Context context) { return true; }
}
