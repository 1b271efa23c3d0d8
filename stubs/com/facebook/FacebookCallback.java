/*
 * Stand-in for the Facebook SDK (a sign-in and social service that is not rebuilt here): only the
 * members the game calls, written from its callers.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
