package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' Tile, which is not served for this build: one encoded
 * image of a tile overlay, with the (int, int, byte[]) constructor android-maps-utils 0.5 calls.
 */
public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
