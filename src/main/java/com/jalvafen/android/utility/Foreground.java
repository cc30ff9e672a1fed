package com.jalvafen.android.utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Tells listeners when the app comes to the foreground (its first activity starts), goes to the
 * background (its last started activity stops) and exits (its last activity is destroyed). An
 * activity recreated for a configuration change counts as staying.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();

        void onExit();
    }

    private static Foreground sInstance;

    private final ArrayList<Listener> mListeners = new ArrayList<Listener>();
    private boolean mForeground;
    private int mStarted;
    private int mCreated;

    /**
     * Starts tracking the activities of the application. get() returns this instance afterwards.
     */
    public static Foreground init(Application application) {
        sInstance = new Foreground();
        application.registerActivityLifecycleCallbacks(sInstance);
        return sInstance;
    }

    public static Foreground get() {
        return sInstance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mCreated++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStarted++;
        if (!mForeground) {
            mForeground = true;
            for (Listener listener : mListeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStarted--;
        if (mStarted == 0 && !activity.isChangingConfigurations()) {
            mForeground = false;
            for (Listener listener : mListeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mCreated--;
        if (mCreated == 0 && !activity.isChangingConfigurations()) {
            for (Listener listener : mListeners) {
                listener.onExit();
            }
        }
    }
}
