package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' UiSettings, which is not served for this build: the map's
 * controls and gestures, kept as set (the stand-in map is a plain view with none of them).
 */
public final class UiSettings {
    private boolean mCompassEnabled;
    private boolean mMyLocationButtonEnabled;
    private boolean mRotateGesturesEnabled;
    private boolean mZoomControlsEnabled;
    private boolean mZoomGesturesEnabled;
    private boolean mScrollGesturesEnabled;
    private boolean mTiltGesturesEnabled;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGesturesEnabled = enabled;
    }
}
