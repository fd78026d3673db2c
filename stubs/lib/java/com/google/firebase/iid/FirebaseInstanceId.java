package com.google.firebase.iid;

/**
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid is served only in versions built on
 * AndroidX). Only the members the app calls: without a Firebase project the device has no push
 * token, so getToken gives null, as the real one does before registration.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
