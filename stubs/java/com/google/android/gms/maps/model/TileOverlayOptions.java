package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' TileOverlayOptions, which is not served for this build:
 * the tile provider of an overlay about to be added to a GoogleMap.
 */
public final class TileOverlayOptions {
    private TileProvider mTileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }
}
