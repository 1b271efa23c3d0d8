/*
 * Stand-in for the Facebook SDK (a sign-in and social service that is not rebuilt here): only the
 * members the game calls, written from its callers.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken sCurrent;
    private final Set<String> mPermissions;

    public AccessToken(Collection<String> permissions) {
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
