package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * Stand-in for Google Play services' ConnectionResult, which is not served for this build: why a
 * GoogleApiClient could not connect, and the intent that would fix it, if any. The stand-in
 * client always connects, so none is ever made here.
 */
public final class ConnectionResult {
    private final PendingIntent mResolution;

    public ConnectionResult(PendingIntent resolution) {
        mResolution = resolution;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }
}
