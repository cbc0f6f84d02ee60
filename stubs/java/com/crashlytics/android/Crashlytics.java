package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics, a crash-report service not served for this build: what the app hands
 * it is written to android.util.Log instead of being sent.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "User email: " + email);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "User identifier: " + identifier);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + ": " + value);
    }
}
