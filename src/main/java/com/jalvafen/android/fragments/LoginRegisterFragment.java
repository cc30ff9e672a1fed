/*
 * Entry screen offering normal login, registration, or login with Facebook. The first two buttons
 * swap in LoginFragment or RegisterMainFragment through the host's FragmentReplacer. The Facebook
 * button starts the SDK login flow from this fragment; its result comes back through
 * onActivityResult, which forwards it to the CallbackManager, which then calls the
 * FacebookLoginCallback registered in onAttach. Attaching therefore has to happen before the
 * button can be used, which the fragment lifecycle guarantees.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.jalvafen.android.R;
import com.jalvafen.android.communication.receivers.FacebookLoginCallback;
import com.jalvafen.android.interfaces.ActionbarSetter;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;

import java.util.ArrayList;

/**
 * A fragment containing buttons for logging in, for the normal registration
 * process and for logging in with a Facebook account.
 * 
 */
public class LoginRegisterFragment extends Fragment implements SubFragmentIdentifier, ActionbarSetter {
	private FragmentReplacer mFragmentReplacer;

	private CallbackManager mFacebookCallbackManager;
	private LoginManager mFacebookLoginManager;

	public static Fragment newInstance() {
		return new LoginRegisterFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mFragmentReplacer = (FragmentReplacer) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
		}

		mFacebookCallbackManager = CallbackManager.Factory.create();
		mFacebookLoginManager = LoginManager.getInstance();
		// The callback gets the activity and the replacer so it can act on the host once the
		// Facebook login answers.
		mFacebookLoginManager.registerCallback(mFacebookCallbackManager, new FacebookLoginCallback(activity, mFragmentReplacer));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_login_register, container, false);

		Button login = (Button) root.findViewById(R.id.BTN_login);
		Button register = (Button) root.findViewById(R.id.BTN_register);
		Button facebook = (Button) root.findViewById(R.id.BTN_facebook);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentReplacer.replaceFragment(LoginFragment.newInstance());
			}
		});
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentReplacer.replaceFragment(RegisterMainFragment.newInstance());
			}
		});
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks only for the public profile and email read permissions; passing this
				// fragment makes the SDK deliver the result to this fragment's onActivityResult.
				ArrayList<String> permissions = new ArrayList<>();
				permissions.add("public_profile");
				permissions.add("email");
				mFacebookLoginManager.logInWithReadPermissions(LoginRegisterFragment.this, permissions);
			}
		});

		return root;
	}

	@Override
	public boolean isSubFragment() {
		// A top-level screen: not a sub-fragment and, through getActionbar, shown without the
		// action bar.
		return false;
	}

	@Override
	public boolean getActionbar(Context context) {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the Facebook login result would never reach the registered
		// FacebookLoginCallback.
		mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

	}
}
