/*
 * Wraps a Google Play Services fused-location client. The constructor builds and connects it, and
 * on connection it starts high-accuracy updates through a shared listener and posts the last known
 * fix on the main-thread event bus. Each accepted fix is stored in a static field and posted as
 * UserLocationInfoReturned. Accepted fixes also count toward periodic job-list refreshes while the
 * driver socket is down and the session is logged in. A map from stop coordinates to job IDs lets
 * callers check, through checkIfAnyStopsOutOfRange, whether the driver is more than 2000 meters
 * from a stop, which posts DriverLeftStopEvent.
 */
package com.mivetix.tangodriver.services;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.SphericalUtil;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.DriverLeftStopEvent;
import com.mivetix.tangodriver.services.events.ottoevents.TriggerJobListRefreshEvent;
import com.mivetix.tangodriver.services.events.ottoevents.UserLocationInfoReturned;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Every field except mGoogleApiClient and internalLocationListener is static, so all instances
 * share one last location, one event bus, one stop map and one throttle clock; the most recently
 * built instance overwrites them.
 */
public class BetterLocationManager {

    /**
     * Counts accepted fixes received while the socket is disconnected and the user is logged in;
     * any accepted fix outside that state resets it to 0, so it reaches 3 only after three such
     * fixes in a row.
     */
    public static int gpsUpdatesWhileDisconnected = 0;
    static String TAG = "BetterLocationManager";
    /**
     * Written by onConnected and by each accepted fix; it stays null until one of them produces a
     * location.
     */
    static Location mLastKnownLocation;
    /**
     * Set true in onConnected and false on suspension or connection failure.
     */
    static boolean isLocationServicesConnected = false;
    /**
     * Context captured when a client is built; the listener later uses it to create the
     * SessionManager lazily.
     */
    static Context locClientContext;

    // Client used to interact with Google Play Services
    private GoogleApiClient mGoogleApiClient;
    static boolean useEventBus;
    /**
     * Holds the last instance built with useOtto true; disconnectClient and disconnectMyClient
     * unregister this object, and disconnectClient also stops its updates.
     */
    static Object thisObj;
    static SessionManager locationListenerSessionManager;
    /**
     * Keys are stop coordinates and values are job IDs; it stays null until onConnected replaces
     * it with an empty insertion-ordered map, unless the setter fills it first.
     */
    static HashMap<LatLng, String> ridesWaitingAtAStopToCheckIfDriverLeft;
    /**
     * Time of the last accepted fix, used by the 100 ms throttle in defaultLocationListener.
     */
    static GregorianCalendar lastUpdate;
    /**
     * Kept so stopLocationUpdates can remove exactly the listener that was registered.
     */
    private LocationListener internalLocationListener;
    private static LocationRequest internalLocationRequest;
    /**
     * Request code passed to startResolutionForResult, so the activity's onActivityResult can
     * recognize the settings dialog result.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Created by a constructor with useOtto true, or lazily by the listener when a fix arrives and
     * it is still null.
     */
    static MainThreadEventBus mainThreadEventBus;

    public static HashMap<LatLng, String> getRidesWaitingAtAStopToCheckIfDriverLeft() {
        return ridesWaitingAtAStopToCheckIfDriverLeft;
    }

    /**
     * An instance method, but it replaces the static map shared by all instances; a later
     * onConnected overwrites it again.
     */
    public void setRidesWaitingAtAStopToCheckIfDriverLeft(HashMap<LatLng, String> ridesWaitingAtAStopToCheckIfDriverLeft) {
        BetterLocationManager.ridesWaitingAtAStopToCheckIfDriverLeft = ridesWaitingAtAStopToCheckIfDriverLeft;
    }

    public BetterLocationManager(Context context, boolean useOtto) {
        Console.wtf(TAG, "BetterLocationManager");
        if (context != null) {
            // useOtto is stored statically, so the last constructor call decides whether
            // disconnectClient unregisters from the bus.
            useEventBus = useOtto;
            if (useEventBus) {
                mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
                thisObj = this;
                mainThreadEventBus.register(this);
                Console.wtf(TAG, "Registering Bus 8");
            }

            // A new instance has no client yet, so a fresh one is built and connect() starts; the
            // callbacks below run later, once the connection resolves.
            if (mGoogleApiClient == null) {
                locClientContext = context;
                buildGoogleApiClient(context, new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {

                        isLocationServicesConnected = true;
                        // Each successful connection starts with an empty stop map, dropping any
                        // entries added before it.
                        ridesWaitingAtAStopToCheckIfDriverLeft = new LinkedHashMap<LatLng, String>();
                        // Updates are requested with the 5 s high-accuracy request before the
                        // cached location is read, so the listener is registered even when no
                        // cached fix exists.
                        requestLocationUpdatesFromClient(defaultLocationRequest(), defaultLocationListener());

                        // getLastLocation can return null when the device has no cached fix; then
                        // nothing is posted and mLastKnownLocation stays null until the first
                        // update arrives.
                        mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (mLastKnownLocation != null) {
                            Console.wtf(TAG, "onConnected lastKnown = " + mLastKnownLocation.toString());
                            if (useEventBus && mainThreadEventBus != null) {
                                Console.wtf(TAG, "Posting onConnected location");
                                mainThreadEventBus.post(new UserLocationInfoReturned(mLastKnownLocation));
                            }
                        } else {
                            Console.wtf(TAG, "onConnected lastKnown was null");
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        isLocationServicesConnected = false;
                    }
                }, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        isLocationServicesConnected = false;
                    }
                });
            } else {
                Console.w(TAG, "Cannot initialize: already connected");
            }
        } else {
            Console.e(TAG, "Cannot initialize: context was null");
        }
    }

    /**
     * Returns a new listener on each call, but every one of them shares the static throttle,
     * counter, bus and session manager.
     */
    public static LocationListener defaultLocationListener() {


        return new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {

                //Limit to 1 location update per 100 ms
                GregorianCalendar now = new GregorianCalendar();
                // Example: fixes arrive at 0 ms, 60 ms and 150 ms. The first is accepted because
                // lastUpdate is null, the second is dropped because 60 is not over 100, and the
                // third is accepted because 150 minus 0 is 150. A dropped fix changes no state.
                if (lastUpdate == null || now.getTime().getTime() - lastUpdate.getTime().getTime() > 100) {
                    lastUpdate = now;
                    Console.d(TAG, "Location changed: " + location.toString());
                    mLastKnownLocation = location;
                    Console.v(TAG, "use eventbus true");
                    if (mainThreadEventBus != null) {
                        Console.v(TAG, "Posting onConnected location");
                        mainThreadEventBus.post(new UserLocationInfoReturned(location));
                    } else {
                        // When the bus is missing, this fix is stored but not posted; the bus is
                        // created and the anonymous listener is registered on it, so later fixes
                        // are posted.
                        mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
                        mainThreadEventBus.register(this);
                        Console.w(TAG, "Posting onConnected location mainthreadeventbus was null");
                    }
                    if (locationListenerSessionManager == null) {
                        // Built on first need from the context saved when the client was built.
                        locationListenerSessionManager = new SessionManager(locClientContext);
                    }
                    //If we are logged in and disconnected, then every 3 gps pings, we trigger a job list refresh
                    if (!DriverSocketClient.isConnected() && locationListenerSessionManager.isLoggedIn()) {
                        gpsUpdatesWhileDisconnected++;
                        // Example: three accepted fixes in a row while disconnected and logged in
                        // take the counter to 1, 2 and 3, and only the third posts
                        // TriggerJobListRefreshEvent; the sixth posts again.
                        if (gpsUpdatesWhileDisconnected % 3 == 0) {
                            mainThreadEventBus.post(new TriggerJobListRefreshEvent());
                        }
                    } else {
                        gpsUpdatesWhileDisconnected = 0;
                    }
                }

            }


        };
    }

    public static LocationRequest defaultLocationRequest() {
        /*
         * Update interval of 5 seconds, fastest interval of 2 seconds,
         * no minimum displacement, high accuracy priority.
         */
        return setupNewLocationRequest(5000, 2000, 0, LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public static LocationRequest idleLocationRequest() {
        // Idle profile: a 60 s interval, a 10 s fastest interval, fixes only after at least 10 m
        // of movement, and low-power priority.
        return setupNewLocationRequest(60000, 10000, 10, LocationRequest.PRIORITY_LOW_POWER);
    }

    /**
     * Builds a request from the four values without validating them; intervals are in milliseconds
     * and displacement is in meters.
     */
    public static LocationRequest setupNewLocationRequest(long interval, long fastestInterval, float smallestDisplacementMeters, int accuracyLevel) {
        LocationRequest mLocationRequest = new LocationRequest();
        // How often to update normally
        mLocationRequest.setInterval(interval);
        // What to set the fastest speed to
        mLocationRequest.setFastestInterval(fastestInterval);
        // Smallest movement to consider a new location
        mLocationRequest.setSmallestDisplacement(smallestDisplacementMeters);
        // Priority for the request
        mLocationRequest.setPriority(accuracyLevel);
        return mLocationRequest;
    }

    /**
     * This unregisters the bus of the last instance built with useOtto, and stops that instance's
     * location updates and Google API client. Any exception from unregister is printed and
     * swallowed.
     */
    public static void disconnectClient() {
        try {
            if (useEventBus) {
                mainThreadEventBus.unregister(thisObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // thisObj is set only by constructors given useOtto true, so an instance built without the
        // bus is not stopped here.
        if (thisObj != null) {
            ((BetterLocationManager) thisObj).stopLocationUpdates();
        }
    }

    public static LatLng getsLatLngFromLocation(Location location) {
        LatLng latLng;
        try {
            // A null location raises NullPointerException, which is caught and mapped to (0, 0),
            // so callers always receive a LatLng.
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            latLng = new LatLng(0, 0);
        }

        return latLng;
    }

    public void addToRidesWaitingAtAStopToCheckIfDriverLeft(LatLng gpsLocation, String jobID) {
        // A coordinate already present keeps its first job ID, so a second job at the exact same
        // LatLng is not recorded; while the map is still null the call does nothing.
        if (ridesWaitingAtAStopToCheckIfDriverLeft != null && !ridesWaitingAtAStopToCheckIfDriverLeft.containsKey(gpsLocation)) {
            ridesWaitingAtAStopToCheckIfDriverLeft.put(gpsLocation, jobID);
        }
    }

    public void removeFromRidesWaitingAtAStopToCheckIfDriverLeft(LatLng gpsLocation, String jobID) {
        // The guard checks that jobID is stored under any key, then removes the entry keyed by
        // gpsLocation, whatever job ID that key holds.
        if (ridesWaitingAtAStopToCheckIfDriverLeft != null && ridesWaitingAtAStopToCheckIfDriverLeft.containsValue(jobID)) {
            ridesWaitingAtAStopToCheckIfDriverLeft.remove(gpsLocation);
        }
    }

    public void checkIfAnyStopsOutOfRange(LatLng newLatestGpsUpdate) {
        if (ridesWaitingAtAStopToCheckIfDriverLeft != null && ridesWaitingAtAStopToCheckIfDriverLeft.size() > 0) {
            // Entries are not removed here, so a stop that is out of range posts again on every
            // later call until the caller removes it.
            for (LatLng stopGps : ridesWaitingAtAStopToCheckIfDriverLeft.keySet()) {
                double distToNewGpsUpdate = distanceBetweenCoords(stopGps, newLatestGpsUpdate);
                // distanceBetweenCoords returns miles, and dividing by 0.00062137 miles per meter
                // converts that back to meters, so the threshold is 2000 m. Example: 1.5 miles /
                // 0.00062137 gives about 2414 m, which posts DriverLeftStopEvent with that stop's
                // job ID.
                if (distToNewGpsUpdate / 0.00062137 > 2000) {
                    //post
                    mainThreadEventBus.post(new DriverLeftStopEvent(ridesWaitingAtAStopToCheckIfDriverLeft.get(stopGps)));
                }
            }
        }
    }

    public void resetRidesWaitingAtAStopToCheckIfDriverLeft(){
        // Clearing first also empties the old map for any caller still holding it from the getter;
        // the replacement is a plain HashMap. The map must be non-null, that is, set by
        // onConnected or the setter.
        ridesWaitingAtAStopToCheckIfDriverLeft.clear();
        ridesWaitingAtAStopToCheckIfDriverLeft = new HashMap<>();
    }

    private double distanceBetweenCoords(LatLng fromCoord, LatLng toCoord) {
        double finalDistanceInM = SphericalUtil.computeDistanceBetween(fromCoord, toCoord);
        // Converts meters to kilometers, then kilometers to miles. Example: 3218.69 m gives
        // 3.21869 km, or about 2.0 miles.
        return (finalDistanceInM / 1000) * 0.621371192237334;
    }

    public void disconnectMyClient() {

        try {
            // Unregisters the last bus-using instance, which may not be this one, then stops this
            // instance's own updates.
            mainThreadEventBus.unregister(thisObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopLocationUpdates();

    }

    /** Removes this instance's location listener and disconnects its Google API client. */
    private void stopLocationUpdates() {
        // An instance whose client was never built has nothing to stop.
        if (mGoogleApiClient != null) {
            if (internalLocationListener != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, internalLocationListener);
            }
            mGoogleApiClient.disconnect();
        }
    }

    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    public LatLng getLastKnownLocationLatLng() {
        // A location must already be stored, because getLatLngFromLocation does not handle null,
        // unlike getsLatLngFromLocation.
        return getLatLngFromLocation(mLastKnownLocation);
    }

    public LatLng getLatLngFromLocation(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * @return true if this client is connected to Google Play Services.
     */
    public boolean isConnected() {
        // Reads this instance's client directly, rather than the static
        // isLocationServicesConnected flag that the callbacks maintain.
        return mGoogleApiClient.isConnected();
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient(Context c, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        mGoogleApiClient = new GoogleApiClient.Builder(c)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(LocationServices.API)
                .build();
        // connect() is asynchronous; the ConnectionCallbacks or OnConnectionFailedListener report
        // the outcome later.
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    /**
     * After connecting, this checks whether the device settings satisfy the default request. The
     * resolution dialog, when needed, is shown from activity.
     */
    protected synchronized void buildGoogleApiClientWithprompt(Context c, Activity activity, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        mGoogleApiClient = new GoogleApiClient.Builder(c)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        // The settings check uses the same default request as the updates, without BLE, and is
        // issued right after connect() without waiting for the connection callback.
        LocationRequest mLocationRequest = BetterLocationManager.defaultLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setNeedBle(false);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // Only RESOLUTION_REQUIRED acts, by showing the system dialog from activity; a
                // SendIntentException is ignored, and SUCCESS and SETTINGS_CHANGE_UNAVAILABLE
                // change nothing.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
    }

    public void requestLocationUpdatesFromClient(LocationRequest locationRequest, LocationListener listener) {
        if (LocationServices.FusedLocationApi != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, listener);
            // The listener and request are stored only when the API object is present; if this
            // branch is skipped, stopLocationUpdates has no listener to remove.
            internalLocationListener = listener;
            internalLocationRequest = locationRequest;
        }
    }

    /**
     * Lets a caller of the three-argument constructor run code once the connection is up and
     * updates have been requested.
     */
    public interface ConnectedCallback {
        void onConnected();
    }

    /**
     * Performs the same setup as the two-argument constructor, but onConnected also calls
     * connectCallback after any last-known location is posted; connectCallback must be non-null.
     */
    public BetterLocationManager(Context context, boolean useOtto, final ConnectedCallback connectCallback) {
        Console.wtf(TAG, "BetterLocationManager");
        if (context != null) {
            useEventBus = useOtto;
            if (useEventBus) {
                mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
                thisObj = this;
                mainThreadEventBus.register(this);
                Console.wtf(TAG, "Registering Bus 8");
            }
            if (mGoogleApiClient == null) {
                locClientContext = context;
                buildGoogleApiClient(context, new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {

                        isLocationServicesConnected = true;
                        ridesWaitingAtAStopToCheckIfDriverLeft = new LinkedHashMap<LatLng, String>();
                        requestLocationUpdatesFromClient(defaultLocationRequest(), defaultLocationListener());

                        mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (mLastKnownLocation != null) {
                            Console.wtf(TAG, "onConnected lastKnown = " + mLastKnownLocation.toString());
                            if (useEventBus && mainThreadEventBus != null) {
                                Console.wtf(TAG, "Posting onConnected location");
                                mainThreadEventBus.post(new UserLocationInfoReturned(mLastKnownLocation));
                            }
                        } else {
                            Console.wtf(TAG, "onConnected lastKnown was null");
                        }
                        connectCallback.onConnected();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        isLocationServicesConnected = false;
                    }
                }, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        isLocationServicesConnected = false;
                    }
                });
            } else {
                Console.w(TAG, "Cannot initialize: already connected");
            }
        } else {
            Console.e(TAG, "Cannot initialize: context was null");
        }
    }
}
