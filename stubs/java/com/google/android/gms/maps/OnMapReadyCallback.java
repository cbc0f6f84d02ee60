package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' OnMapReadyCallback, which is not served for this build:
 * told by SupportMapFragment.getMapAsync when the map can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
