package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' BitmapDescriptor, which is not served for this build: the
 * image of a marker, kept as its drawable resource id.
 */
public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
