package com.facebook;

/**
 * Stands in for com.facebook.FacebookCallback of the Facebook SDK 4 (not served here): the
 * outcome of a Facebook operation such as the login.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
