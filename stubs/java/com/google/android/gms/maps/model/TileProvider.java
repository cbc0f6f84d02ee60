package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' TileProvider, which is not served for this build: the
 * source of a tile overlay's images (android-maps-utils' HeatmapTileProvider implements it).
 */
public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
