package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Stands in for com.facebook.CallbackManager of the Facebook SDK 4 (not served here). It routes
 * an activity result to what was registered for its request code; the LoginManager registers the
 * login's.
 */
public class CallbackManager {

    private final SparseArray<Callback> mCallbacks = new SparseArray<>();

    private CallbackManager() {
    }

    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    /** Returns whether the result was one of the registered request codes. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mCallbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
