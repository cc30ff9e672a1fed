package com.jalvafen.android.communication.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.jalvafen.android.communication.services.GCMService;

/**
 * Receives the GCM push and hands it to GCMService while holding a wake lock. GCMService releases
 * the lock with completeWakefulIntent when it is done.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The received intent itself is passed on, because GCMService reads the message type from
        // it.
        ComponentName comp = new ComponentName(context, GCMService.class);
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
