/*
 * Logs a user in, by email and password or by a Facebook token, in a background IntentService and
 * broadcasts the outcome locally. startService and startServiceFacebook tag the Intent with a
 * LoginType and the matching credentials. onHandleIntent reads them back, rejects missing ones,
 * sends the request through ComUtilities, and then calls GCMUtilities.register. readResponse turns
 * the reply into a token, a numeric id and a Consumer on success, or an error string. Failure
 * broadcasts carry the email and password that were used, while success broadcasts carry the
 * token, the id and a consumer Bundle.
 */
package com.jalvafen.android.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvafen.android.R;
import com.jalvafen.android.data.Consumer;
import com.jalvafen.android.data.ServerResponse;
import com.jalvafen.android.listeners.ServerResponseListener;
import com.jalvafen.android.utility.ComUtilities;
import com.jalvafen.android.utility.DataUtilities;
import com.jalvafen.android.utility.GCMUtilities;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends IntentService {

	/**
	 * Passed through the Intent as a Serializable enum value, so the sender and onHandleIntent
	 * must share this same type.
	 */
	private enum LoginType {
		EMAIL, FACEBOOK,
	}

	public static final String NOTIFICATION = "com.jalvafen.android.communication.services.loginservice";
	public static final String RESULT_KEY = "reskey";
	public static final String MESSAGE_KEY = "mesKey";

	public static final String EMAIL_KEY = "email";
	public static final String PASSWORD_KEY = "password";

	public static final String FBTOKEN_KEY = "facebook_token";

	public static final String TYPE_KEY = "type";

	/**
	 * These public keys name the fields of the outgoing broadcast. The private lower-case keys
	 * below name fields in the server's JSON, and the two sets differ.
	 */
	public static final String TOKEN_KEY = "tokenKey";
	public static final String ID_KEY = "idKey";

	private final static String successKey = "success";
	private final static String tokenKey = "token";
	private final static String idKey = "id";
	private final static String consumerKey = "consumer";
	private final static String errorMessageKey = "message";

	public LoginService() {
		super(LoginService.class.getSimpleName());
	}

	protected void onHandleIntent(Intent intent) {
		LoginType loginType = LoginType.EMAIL;
		String emailOrToken = null, enteredPassword = null;

		if (intent != null) {
			Bundle extra = intent.getExtras();

			if (extra != null) {
				// The type is read back as the enum object stored by the startService methods.
				// EMAIL stays the default only when the Intent or its extras are null.
				loginType = (LoginType) (extra.get(TYPE_KEY));

				switch (loginType) {
				case EMAIL:
					emailOrToken = extra.getString(EMAIL_KEY);
					enteredPassword = extra.getString(PASSWORD_KEY);
					break;
				case FACEBOOK:
					emailOrToken = extra.getString(FBTOKEN_KEY);
					break;
				}
			}
		}

		// Each failed check publishes a failure and returns early, which also skips the GCM
		// registration at the end of the method.
		switch (loginType) {
		case EMAIL:
			if (emailOrToken == null) {
				publishFailure(getString(R.string.no_email), null, enteredPassword);
				return;
			} else if (enteredPassword == null) {
				publishFailure(getString(R.string.no_password), emailOrToken, null);
				return;
			} else {
				final String email = emailOrToken;
				final String password = enteredPassword;

				ComUtilities.login(emailOrToken, enteredPassword, new ServerResponseListener() {
					public void onResponse(ServerResponse sr) {
						readResponse(email, password, sr);
					}
				});
			}
			break;
		case FACEBOOK:
			if (emailOrToken == null) {
				publishFailure(getString(R.string.no_token), null, null);
				return;
			} else {
				// A Facebook login has no email or password, so failure broadcasts for it carry
				// nulls in both fields.
				final String email = null;
				final String password = null;

				ComUtilities.loginWithFacebook(emailOrToken,
						new ServerResponseListener() {
							public void onResponse(ServerResponse sr) {
								readResponse(email, password, sr);
							}
						});
			}
			break;
		}
		
		// Runs only when a login request was actually sent, after the request call has been made.
		GCMUtilities.register(getApplicationContext());
	}

	private void readResponse(String email, String password,
			ServerResponse serverResponse) {
		if (!DataUtilities.isOk(serverResponse)) {
			try {
				publishFailure(
						(new JSONObject(serverResponse.getMessage()))
								.getString(errorMessageKey), email, password);
			} catch (JSONException e) {
				publishFailure(serverResponse.getStatusMessage(), email,
						password);
			}
		} else {
			try {
				JSONObject json = new JSONObject(serverResponse.getMessage());

				// On success, the reply must hold token, id and consumer. A missing field, or a
				// Consumer that throws ParseException, is reported as the parsing error, with its
				// stack trace printed.
				if (json.getBoolean(successKey))
					publishSuccess(json.getString(tokenKey),
							json.getInt(idKey), new Consumer(
									json.getJSONObject(consumerKey)));
				else
					publishFailure(getString(R.string.error_internal_server),
							email, password);
			} catch (JSONException e) {
				e.printStackTrace();
				publishFailure(getString(R.string.error_parsing), email,
						password);
			} catch (ParseException e) {
				e.printStackTrace();
				publishFailure(getString(R.string.error_parsing), email,
						password);
			}
		}
	}

	/**
	 * Receivers get back the credentials that failed beside the message. Either credential may be
	 * null, for example both are null for a Facebook attempt.
	 */
	private void publishFailure(String response, String email, String password) {
		Intent intent = new Intent(NOTIFICATION);
		Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_KEY, false);
		bundle.putString(MESSAGE_KEY, response);
		bundle.putString(EMAIL_KEY, email);
		bundle.putString(PASSWORD_KEY, password);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * MESSAGE_KEY holds the consumer as a nested Bundle filled by Consumer.addToBundle. The
	 * session token and numeric id go under TOKEN_KEY and ID_KEY.
	 */
	private void publishSuccess(String token, int id, Consumer consumer) {
		Intent intent = new Intent(NOTIFICATION);
		Bundle bundle = new Bundle();
		bundle.putBoolean(RESULT_KEY, true);
		Bundle consBund = new Bundle();
		consumer.addToBundle(consBund);
		bundle.putBundle(MESSAGE_KEY, consBund);
		bundle.putInt(ID_KEY, id);
		bundle.putString(TOKEN_KEY, token);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	public static void startService(Context con, String email, String password) {
		Intent intent = new Intent(con, LoginService.class);
		intent.putExtra(TYPE_KEY, LoginType.EMAIL);
		intent.putExtra(EMAIL_KEY, email);
		intent.putExtra(PASSWORD_KEY, password);
		con.startService(intent);
	}

	public static void startServiceFacebook(Context con, String token) {
		Intent intent = new Intent(con, LoginService.class);
		intent.putExtra(TYPE_KEY, LoginType.FACEBOOK);
		intent.putExtra(FBTOKEN_KEY, token);
		con.startService(intent);
	}
}
