package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp (firebase-common is served only in versions built on
 * AndroidX, which does not sit with the support library). Only the member the app calls:
 * initializeApp, which like the real one gives null when the app carries no Firebase project
 * values (google_app_id), as this app does not.
 */
public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        // This always gives null, even where the real call would find project values and return an
        // app.
        return null;
    }
}
