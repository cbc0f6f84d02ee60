/*
 * Keeps the requests and BLE flag, but nothing in this stub reads them, while the real request
 * carries them to the settings check.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' LocationSettingsRequest, which is not served for this
 * build: the requests whose settings SettingsApi.checkLocationSettings checks.
 */
public final class LocationSettingsRequest {
    private final List<LocationRequest> mRequests;
    private final boolean mNeedBle;

    private LocationSettingsRequest(List<LocationRequest> requests, boolean needBle) {
        mRequests = requests;
        mNeedBle = needBle;
    }

    public static final class Builder {
        private final List<LocationRequest> mRequests = new ArrayList<LocationRequest>();
        private boolean mNeedBle;

        public Builder addLocationRequest(LocationRequest request) {
            mRequests.add(request);
            return this;
        }

        public Builder setNeedBle(boolean needBle) {
            mNeedBle = needBle;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<LocationRequest>(mRequests), mNeedBle);
        }
    }
}
