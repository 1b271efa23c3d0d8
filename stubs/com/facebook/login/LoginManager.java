/*
 * Stand-in for the Facebook SDK (a sign-in and social service that is not rebuilt here): only the
 * members the game calls, written from its callers.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The login screen is started for a result; its success makes a token with the asked
 * permissions current.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static LoginManager sInstance;
    private final Set<String> mAsked = new HashSet<String>();

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, callback, new CallbackManager.Success<LoginResult>() {
            public LoginResult from(Intent data) {
                AccessToken token = new AccessToken(mAsked);
                AccessToken.setCurrentAccessToken(token);
                return new LoginResult(token);
            }
        });
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        mAsked.clear();
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            mAsked.addAll(current.getPermissions());
        }
        mAsked.addAll(permissions);
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").putExtra("permissions", mAsked.toString()), REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
