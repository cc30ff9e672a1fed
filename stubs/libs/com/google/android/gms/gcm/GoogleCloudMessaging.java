package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Stands in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services (not
 * served here; the GCM service itself is gone). Registration needs no server: register answers
 * this app's registration id, a UUID made from the app's package name, so it is the same on every
 * call and every run (the start harness and tests get it the same way, or read the one the app
 * stored). A push reaches the app as the broadcast GCM delivers, action
 * com.google.android.c2dm.intent.RECEIVE with the message's data as extras; getMessageType
 * reads it as GCM's client does.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance = null;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        return UUID.nameUUIDFromBytes(mContext.getPackageName().getBytes(Charset.forName("UTF-8")))
                .toString();
    }

    /**
     * The type of a received GCM intent: its "message_type" extra, or MESSAGE_TYPE_MESSAGE for a
     * data message, which carries none; null for an intent that GCM did not deliver.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
