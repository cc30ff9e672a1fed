package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stands in for com.facebook.login.LoginResult of the Facebook SDK 4 (not served here): what a
 * successful login hands to its callback.
 */
public class LoginResult {

    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
