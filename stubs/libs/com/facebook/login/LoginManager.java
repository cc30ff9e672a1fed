package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookUser;
import com.facebook.Profile;

import java.util.Collection;

/**
 * Stands in for com.facebook.login.LoginManager of the Facebook SDK 4 (not served here). There is
 * no Facebook app or login screen on this host, so a login is answered at once with the account
 * set in FacebookUser: the answer comes back, posted on the main thread, as the activity result
 * of the fragment that asked (request code LOGIN_REQUEST_CODE), which hands it to its
 * CallbackManager. With no FacebookUser set the result is RESULT_CANCELED, so the callback's
 * onCancel runs; otherwise the account's token and profile make the callback's onSuccess run.
 * With an error set in FacebookUser (FacebookUser.setError) the callback's onError runs instead,
 * with a FacebookException of that message.
 */
public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static final String EXTRA_USER_ID = "com.facebook.login.user_id";
    private static final String EXTRA_ERROR = "com.facebook.login.error";

    private static LoginManager sInstance = null;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra(EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else if (resultCode == Activity.RESULT_OK) {
                    Profile.setCurrentProfile(new Profile(data.getStringExtra(EXTRA_USER_ID)));
                    callback.onSuccess(new LoginResult(
                            new AccessToken(data.getStringExtra(EXTRA_TOKEN))));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final FacebookUser user = FacebookUser.get();
        final Intent data = new Intent();
        final String error = FacebookUser.getError();
        final int resultCode;
        if (error != null) {
            resultCode = Activity.RESULT_OK;
            data.putExtra(EXTRA_ERROR, error);
        } else if (user == null) {
            resultCode = Activity.RESULT_CANCELED;
        } else {
            resultCode = Activity.RESULT_OK;
            data.putExtra(EXTRA_TOKEN, user.getAccessToken());
            data.putExtra(EXTRA_USER_ID, user.getUserId());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(LOGIN_REQUEST_CODE, resultCode, data);
            }
        });
    }
}
