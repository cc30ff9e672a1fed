/*
 * Login form that checks for empty fields, then hands the email and password to a background login
 * service and waits for its broadcast result. The LoginReceiver is built once in onCreate,
 * registered with the activity on each valid submit and unregistered in onDestroy. On success it
 * stores the consumer and token in preferences and tells the hosting activity, which must
 * implement FragmentReplacer and LoginSuccessListener as onAttach enforces. The login button stays
 * disabled from a click until validation fails or the receiver reports back, so a second request
 * cannot be started meanwhile.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.LoginReceiver;
import com.jalvafen.android.communication.services.LoginService;
import com.jalvafen.android.data.Consumer;
import com.jalvafen.android.interfaces.ActionbarSetter;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.LoginSuccessListener;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.PreferenceUtilities;

/**
 * A fragment containing the login form for a user, with a link to reset a
 * forgotten password.
 * 
 */
public class LoginFragment extends Fragment implements TitleSetter, SubFragmentIdentifier, ActionbarSetter {
	private EditText mEmail;
	private EditText mPassword;
	private Button mLogin;

	private LoginReceiver mReceiver;

	private FragmentReplacer mFragmentReplacer;
	private LoginSuccessListener mLoginSuccessListener;

	public static Fragment newInstance() {
		return new LoginFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casting at attach time turns a wrong host into an immediate, descriptive crash rather
		// than a failure on first use.
		try {
			mFragmentReplacer = (FragmentReplacer) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
		}
		try {
			mLoginSuccessListener = (LoginSuccessListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement LoginSuccessListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createReceivers();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		mEmail = (EditText) v.findViewById(R.id.ET_email);
		mPassword = (EditText) v.findViewById(R.id.ET_password);
		mLogin = (Button) v.findViewById(R.id.BTN_login);
		TextView forgotPassword = (TextView) v.findViewById(R.id.TV_forgot_password);

		mLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before validation so a double tap cannot start two requests; it is
				// re-enabled on a validation failure or by either receiver callback.
				mLogin.setEnabled(false);
				DataUtilities.hideKeyboard(getActivity(), mLogin);
				clearErrors();
				String email = mEmail.getText().toString();
				String password = mPassword.getText().toString();
				View focus = null;
				boolean error = false;
				// Both fields are checked so both errors can show at once; when both are empty,
				// focus lands on the password field because it is assigned last.
				if (email.isEmpty()) {
					mEmail.setError(getString(R.string.no_email));
					focus = mEmail;
					error = true;
				}
				if (password.isEmpty()) {
					mPassword.setError(getString(R.string.no_password));
					focus = mPassword;
					error = true;
				}
				if (error) {
					mLogin.setEnabled(true);
					if (focus != null) {
						focus.requestFocus();
					}
				} else {
					// The receiver is registered before the service starts so that a fast reply is
					// not missed.
					mReceiver.register(getActivity());
					LoginService.startService(getActivity(), email, password);
				}
			}
		});
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentReplacer.replaceFragment(ResetPasswordFragment.newInstance());
			}
		});

		return v;
	}

	private void clearErrors() {
		mEmail.setError(null);
		mPassword.setError(null);
	}

	private void createReceivers() {
		mReceiver = new LoginReceiver(true) {
			@Override
			public void onSuccess(int consumerId, String token, Consumer consumer) {
				// Login and token are saved before the listener runs, so the activity already sees
				// the logged-in state when it reacts.
				PreferenceUtilities.saveLogin(getActivity(), consumer);
				PreferenceUtilities.saveToken(getActivity(), token);

				mLogin.setEnabled(true);
				Toast.makeText(getActivity(), R.string.login_success, Toast.LENGTH_SHORT).show();
				mLoginSuccessListener.onLoginSuccess();
			}

			@Override
			public void onError(String email, String password, String errorMessage) {
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
				mLogin.setEnabled(true);
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration done in the click handler; the receiver lives for the whole
		// fragment, not only for its view.
		mReceiver.unregister(getActivity());
	}

	@Override
	public boolean isSubFragment() {
		return true;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.account);
	}

	@Override
	public boolean getActionbar(Context context) {
		return true;
	}
}
