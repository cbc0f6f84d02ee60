package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api, which is not served for this build: names an API a
 * GoogleApiClient is built with (here only LocationServices.API).
 */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
