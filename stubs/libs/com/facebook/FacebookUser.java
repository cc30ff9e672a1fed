package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not part of the Facebook SDK: the setting of the stand-in for Facebook SDK 4 in this package.
 * It is the Facebook account that a Facebook login answers with; the start harness and the tests
 * choose it before the login:
 *
 *     FacebookUser.set(new FacebookUser(accessToken, userId, firstName, lastName, email, gender));
 *
 * With none set (the default, or {@code FacebookUser.set(null)}) every login is cancelled, as
 * when the person closes the Facebook login screen. The /me Graph request answers from this
 * account when it is asked with its access token; a null email or gender is left out of that
 * answer, as for an account that does not share it.
 *
 * A login can also fail, as when Facebook cannot be reached: after
 *
 *     FacebookUser.setError(message);
 *
 * every login answers the callback's onError with a FacebookException of that message, until
 * {@code FacebookUser.setError(null)}.
 */
public final class FacebookUser {

    private static FacebookUser sUser = null;
    private static String sError = null;

    private final String mToken;
    private final String mId;
    private final String mFirstName;
    private final String mLastName;
    private final String mEmail;
    private final String mGender;

    public FacebookUser(String accessToken, String userId, String firstName, String lastName,
                        String email, String gender) {
        mToken = accessToken;
        mId = userId;
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
        mGender = gender;
    }

    public static synchronized void set(FacebookUser user) {
        sUser = user;
    }

    public static synchronized FacebookUser get() {
        return sUser;
    }

    public static synchronized void setError(String message) {
        sError = message;
    }

    public static synchronized String getError() {
        return sError;
    }

    public String getAccessToken() {
        return mToken;
    }

    public String getUserId() {
        return mId;
    }

    /**
     * The /me answer with the fields asked for (a comma separated list, as in the request's
     * "fields" parameter); without a list, the id and the name.
     */
    JSONObject me(String fields) {
        if (fields == null) {
            fields = "id,name";
        }
        JSONObject result = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    result.put(field, mId);
                } else if (field.equals("name")) {
                    result.put(field, mFirstName + " " + mLastName);
                } else if (field.equals("first_name")) {
                    result.put(field, mFirstName);
                } else if (field.equals("last_name")) {
                    result.put(field, mLastName);
                } else if (field.equals("email")) {
                    result.putOpt(field, mEmail);
                } else if (field.equals("gender")) {
                    result.putOpt(field, mGender);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
