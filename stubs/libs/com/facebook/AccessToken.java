package com.facebook;

/**
 * Stands in for com.facebook.AccessToken of the Facebook SDK 4 (not served here): the token a
 * login hands out (see FacebookUser).
 */
public final class AccessToken {

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
