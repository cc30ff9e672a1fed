/*
 * Starts Foreground tracking when the process starts and records whether the app is in the
 * background, which isInBackground reports.
 */
package com.jalvafen.android.main;

import android.app.Application;

import com.jalvafen.android.utility.Foreground;

public class App extends Application {

    /**
     * This starts false and is changed only by the foreground and background callbacks below.
     */
    private boolean mIsInBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialization comes before addForegroundListener, which reads the instance back through
        // Foreground.get.
        Foreground.init(this);
        addForegroundListener();
    }

    public boolean isInBackground() {
        return mIsInBackground;
    }

    private void addForegroundListener() {
        Foreground.get().addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                mIsInBackground = false;
            }

            @Override
            public void onBecameBackground() {
                mIsInBackground = true;
            }

            @Override
            public void onExit() {

            }
        });
    }
}
