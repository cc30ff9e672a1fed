package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Stands in for com.facebook.GraphRequest of the Facebook SDK 4 (not served here). Only the /me
 * request: it answers from the FacebookUser whose access token it carries, with the fields asked
 * for in the "fields" parameter; with any other token the answer is null. As with the real
 * request, the callback runs later on the main thread.
 */
public class GraphRequest {

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
                                            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookUser user = FacebookUser.get();
                JSONObject me = null;
                if (user != null && user.getAccessToken().equals(mAccessToken.getToken())) {
                    me = user.me(mParameters.getString("fields"));
                }
                mCallback.onCompleted(me, new GraphResponse());
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
