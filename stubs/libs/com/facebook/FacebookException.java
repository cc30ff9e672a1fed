package com.facebook;

/**
 * Stands in for com.facebook.FacebookException of the Facebook SDK 4 (not served here).
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
