package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' LocationServices, which is not served for this build. The
 * fused location API hands on to the platform's LocationManager (its GPS and network providers);
 * the settings check answers SUCCESS.
 */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> forwards =
                new HashMap<LocationListener, android.location.LocationListener>();

        private FusedLocationProviderApi() {
        }

        /** Stops the updates requested for this listener. */
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = forwards.remove(listener);
            if (forward != null) {
                locationManager(client).removeUpdates(forward);
            }
        }

        /** The newest last known fix of the GPS and network providers, or null if neither has one. */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getAllProviders().contains(provider) ? manager.getLastKnownLocation(provider) : null;
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }

        /**
         * Registers with the network provider, and with GPS too for high accuracy, passing each fix
         * on to the listener on the main thread.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager manager = locationManager(client);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            removeLocationUpdates(client, listener); // a listener's new request replaces its old one
            forwards.put(listener, forward);
            for (String provider : manager.getAllProviders()) {
                if (provider.equals(LocationManager.NETWORK_PROVIDER)
                        || (provider.equals(LocationManager.GPS_PROVIDER) && request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                    manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), forward, Looper.getMainLooper());
                }
            }
        }
    }

    public static final class SettingsApi {
        private SettingsApi() {
        }

        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager manager = locationManager(client);
            LocationSettingsStates states = new LocationSettingsStates(manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                    manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            return new PendingResult<LocationSettingsResult>(
                    new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS, null), states));
        }
    }
}
