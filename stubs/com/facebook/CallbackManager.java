/*
 * Stand-in for the Facebook SDK (a sign-in and social service that is not rebuilt here): only the
 * members the game calls, written from its callers.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes the results of the login and dialog screens to the callback registered for their
 * request code: RESULT_OK is a success, an "error" extra an error, anything else a cancel.
 */
public class CallbackManager {
    /** Makes the success value of a screen's result. */
    public interface Success<T> {
        T from(Intent data);
    }

    private final Map<Integer, FacebookCallback<Object>> mCallbacks = new HashMap<Integer, FacebookCallback<Object>>();
    private final Map<Integer, Success<?>> mSuccesses = new HashMap<Integer, Success<?>>();

    @SuppressWarnings("unchecked")
    public <T> void register(int requestCode, FacebookCallback<T> callback, Success<T> success) {
        mCallbacks.put(requestCode, (FacebookCallback<Object>) callback);
        mSuccesses.put(requestCode, success);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Object> callback = mCallbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(mSuccesses.get(requestCode).from(data));
        } else {
            callback.onCancel();
        }
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
