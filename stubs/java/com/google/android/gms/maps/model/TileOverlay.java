package com.google.android.gms.maps.model;

import android.view.View;

/**
 * Stand-in for Google Play services' TileOverlay, which is not served for this build: an overlay
 * on the stand-in map, which is a plain view. Clearing the tile cache redraws that view.
 */
public final class TileOverlay {
    private final TileProvider mTileProvider;
    private final View mMapView;

    public TileOverlay(TileProvider tileProvider, View mapView) {
        mTileProvider = tileProvider;
        mMapView = mapView;
    }

    public void clearTileCache() {
        mMapView.invalidate();
    }
}
