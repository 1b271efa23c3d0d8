/*
 * Stand-in for the Facebook SDK (a sign-in and social service that is not rebuilt here): only the
 * members the game calls, written from its callers.
 */
package com.facebook;

public final class FacebookRequestError {
    private final int mErrorCode;
    private final String mErrorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
