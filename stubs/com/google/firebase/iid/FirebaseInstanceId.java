/*
 * Stand-in for Firebase's instance id (served only as AARs that need a configured Firebase app):
 * an id made once from a random UUID and kept for the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
    private final String mId = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getId() {
        return mId;
    }
}
