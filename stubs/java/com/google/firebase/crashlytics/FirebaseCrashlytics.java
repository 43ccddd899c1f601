package com.google.firebase.crashlytics;

/** Stand-in for Firebase Crashlytics (a crash-report service, not served): keeps the user id, reports nothing. */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
