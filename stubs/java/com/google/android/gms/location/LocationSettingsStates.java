package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationSettingsStates, which is not served for this build:
 * which of the platform's location providers were on when the settings were checked.
 */
public final class LocationSettingsStates {
    private final boolean mGpsUsable;
    private final boolean mNetworkLocationUsable;

    LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        mGpsUsable = gpsUsable;
        mNetworkLocationUsable = networkLocationUsable;
    }

    public boolean isGpsUsable() {
        return mGpsUsable;
    }

    public boolean isNetworkLocationUsable() {
        return mNetworkLocationUsable;
    }
}
