/*
 * Drives a Facebook sign-in. When the Facebook SDK reports success, a progress dialog is shown, a
 * LoginReceiver is registered and LoginService is started with the access token. If the receiver
 * reports a consumer, the login and API key are saved and the hosting Activity, which must
 * implement LoginSuccessListener, is notified. If the receiver reports an error, the Graph "me"
 * profile is fetched and a registration fragment pre-filled from it is shown through the
 * FragmentReplacer. Cancel and SDK errors only show a toast.
 */
package com.jalvafen.android.communication.receivers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.jalvafen.android.R;
import com.jalvafen.android.communication.services.LoginService;
import com.jalvafen.android.data.Consumer;
import com.jalvafen.android.fragments.RegisterMainFragment;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.listeners.LoginSuccessListener;
import com.jalvafen.android.utility.PreferenceUtilities;

import org.json.JSONObject;

public class FacebookLoginCallback implements FacebookCallback<LoginResult> {

  private static final String TAG = FacebookLoginCallback.class.getSimpleName();
  private final Activity mContext;
  private final FragmentReplacer mFragmentReplacer;
  private LoginSuccessListener mLoginSuccessListener;
  private ProgressDialog mProgressDialog = null;
  private LoginResult mResult;
  private LoginReceiver mReceiver;

  public FacebookLoginCallback(Activity context, FragmentReplacer frag) {
    mFragmentReplacer = frag;
    mContext = context;
    // The cast fails at construction, with the Activity named in the message, so a missing
    // LoginSuccessListener shows up before any login starts.
    try {
      mLoginSuccessListener = (LoginSuccessListener) mContext;
    } catch (ClassCastException e) {
      throw new ClassCastException(mContext.toString()
          + " must implement LoginSuccessListener");
    }

    // The receiver is built once and reused for each login attempt. Its error path reads mResult,
    // so it relies on onSuccess having stored the login result first.
    mReceiver = new LoginReceiver(true) {
      public void onSuccess(int id, String apikey, Consumer consumer) {
        hideProgressDialog();
        PreferenceUtilities.saveLogin(mContext, consumer);
        PreferenceUtilities.saveToken(mContext, apikey);

        mLoginSuccessListener.onLoginSuccess();
      }

      public void onError(String email, String password, String message) {
        hideProgressDialog();
        // No account for this Facebook login yet: fetch the profile and open registration
        GraphRequest.GraphJSONObjectCallback callback = new GraphRequest
            .GraphJSONObjectCallback() {
          @Override
          public void onCompleted(JSONObject object, GraphResponse response) {
            RegisterMainFragment register = new RegisterMainFragment();
            // Gender becomes true only for the exact string "male"; optString turns a missing
            // field into an empty string, which gives false.
            register.setFBInfo(object.optString("first_name"),
                object.optString("last_name"),
                object.optString("email"),
                (object.optString("gender").equals("male")),
                Profile.getCurrentProfile().getProfilePictureUri(50, 50)
                    .toString(),
                mResult.getAccessToken().getToken());
            mFragmentReplacer.replaceFragment(register);
          }
        };
        GraphRequest request = GraphRequest.newMeRequest(mResult
            .getAccessToken(), callback);
        Bundle parameters = new Bundle();
        // The requested fields include the names, email and gender that onCompleted reads.
        parameters.putString("fields", "id,first_name,last_name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();
      }
    };
  }

  @Override
  public void onSuccess(LoginResult loginResult) {
    showProgressDialog();
    // The result is stored before the receiver is registered and the service started, because the
    // receiver's error path reads its access token.
    mResult = loginResult;
    mReceiver.register(mContext);
    LoginService.startServiceFacebook(mContext, loginResult.getAccessToken()
        .getToken());
  }

  @Override
  public void onCancel() {
    Toast.makeText(mContext,
        mContext.getString(R.string.facebook_login_cancel), Toast.LENGTH_LONG)
        .show();
  }

  @Override
  public void onError(FacebookException e) {
    Toast.makeText(mContext,
        mContext.getString(R.string.facebook_login_error), Toast.LENGTH_LONG)
        .show();
  }

  protected void showProgressDialog() {
    if (mContext != null) {
      // Dialog work is posted to the UI thread, so this can be called from any thread; an existing
      // dialog is reused instead of being created again.
      mContext.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
          }

          mProgressDialog.setCancelable(false);
          mProgressDialog.setMessage(mContext.getString(R.string.logging));
          mProgressDialog.show();
        }
      });
    }
  }

  protected void hideProgressDialog() {
    if (mContext != null) {
      mContext.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Setting the field to null after dismissing makes the next showProgressDialog build a
          // new dialog.
          if (mProgressDialog != null) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
          }
        }
      });
    }
  }
}
