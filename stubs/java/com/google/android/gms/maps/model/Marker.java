package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' Marker, which is not served for this build: a marker on the
 * stand-in GoogleMap, made from the MarkerOptions it was added with.
 */
public final class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

}
