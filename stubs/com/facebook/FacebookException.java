/*
 * Stand-in for the Facebook SDK (a sign-in and social service that is not rebuilt here): only the
 * members the game calls, written from its callers.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
