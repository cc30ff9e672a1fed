package com.facebook;

import android.net.Uri;

/**
 * Stands in for com.facebook.Profile of the Facebook SDK 4 (not served here): the profile of the
 * person logged in with Facebook, set when a login succeeds.
 */
public final class Profile {

    private static Profile sCurrentProfile = null;

    private final String mId;

    public Profile(String id) {
        mId = id;
    }

    public static synchronized Profile getCurrentProfile() {
        return sCurrentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        sCurrentProfile = profile;
    }

    /** The address of the profile picture at this size on the Graph API. */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com").buildUpon()
                .appendPath(mId)
                .appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }
}
