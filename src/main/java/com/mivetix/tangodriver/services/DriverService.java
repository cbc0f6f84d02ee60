/*
 * Runs a sticky background service that collects the driver's location fixes and pushes them to
 * the socket through DriverSocketClient. Fixes arrive either from the Otto bus (locationUpdate,
 * registered in onStartCommand) or directly as a LocationListener, and both paths end in
 * onLocationChanged. That method records the fix in Global and SessionManager, tracks whether the
 * socket is up, and throttles sends to reportLocation. reportLocation appends to the active route
 * through RouteTracker and sends the coordinates, reconnecting the socket first when needed.
 * Shared state lives in static fields and in Global, so the last fix and the outage flag outlive
 * any single service instance.
 */
package com.mivetix.tangodriver.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;
import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.application.TransitDriverApplication;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.RouteTracker;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.SphericalUtil;
import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.LocationUpdate;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.UserLocationInfoReturned;

import java.util.GregorianCalendar;
import java.util.LinkedList;

import org.json.JSONException;

public class DriverService extends Service implements LocationListener {
    public static MediaPlayer mMediaPlayer;
    public static final String SIGNATURE = "com.mivetix.tangodriver.services.DriverService.SIGNATURE";
    public static final String DRIVER_RESULT = "com.mivetix.tangodriver.services.DriverService.UPDATE_UI";
    public static final String DRIVER_JOBS = "com.mivetix.tangodriver.services.DriverService.UPDATE_JOBS";
    public static final String REFRESH_JOB_LIST = "com.mivetix.tangodriver.services.DriverService.REFRESH_JOB_LIST";
    public static final String DRIVER_STATUS = "com.mivetix.tangodriver.services.DriverService.UPDATE_STATUS";
    public static final String DRIVER_MENU = "com.mivetix.tangodriver.services.DriverService.UPDATE_MENU";
    public static Context serviceContext;
    private static final String TAG = "Driver Service";
    private static final int LOCATION_UPDATE_DISTANCE_INTERVAL = 10;
    private static final int LOCATION_UPDATE_TIME_INTERVAL = 0;
    /**
     * Starting delay for reportLocationNoChecks retries; each retry doubles it in place, so the
     * value carries over to later calls, e.g. 1000 then 2000 then 4000 while no fix exists.
     */
    public static int reportLocationNoChecksStartingInterval = 1000;
    static int RECONNECT_DELAY = 2000000000;
    private static Location lastLocation = null;
    private static int locationCounter = 0;
    /**
     * Set on the first fix seen while the socket is down and cleared on the first fix after it is
     * back, so each outage is logged and counted once.
     */
    private static boolean locationConnLost = false;

    /**
     * Counts outages, not fixes: it rises once per false-to-true change of locationConnLost.
     */
    private static int locationConnLostCounter = 0;
    /**
     * Time of the last fix sent, set both here in onLocationChanged and in reportLocation; it lets
     * a fix through at least once every 1000 ms even without movement.
     */
    GregorianCalendar lastReported;
    GregorianCalendar lastLocationReported;
    BetterLocationManager betterLocationManager;
    private boolean backgroundServiceHelpNeeded = false;
    private SessionManager sessionManager;

    //Binder given to clients
    private DriverBinder mBinder = new DriverBinder();
    /**
     * Every fix is appended here, and the whole list is emptied whenever a fix arrives with the
     * socket connected, so it only grows during an outage.
     */
    private LinkedList<LocationUpdate> offlineQueue = new LinkedList<>();

    public static int doubleDelay() {
        return RECONNECT_DELAY * 2;

    }

    /**
     * Sends Global.lastLocationReturned without any distance or time check; with no fix yet it
     * reschedules itself on the UI thread instead of sending. Send failures, including null
     * pointers and stack overflow, are printed and dropped, so a caller never sees an error.
     */
    public static void reportLocationNoChecks() {
        if (Global.lastLocationReturned != null) {
            try {
                DriverSocketClient.updatePosition(Global.lastLocationReturned.getLatitude(), Global.lastLocationReturned.getLongitude());
            } catch (DriverServiceException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (StackOverflowError soe) {
                soe.printStackTrace();
            }
        } else {
            // No location yet: retry later with a doubled delay
            UIThreadProvider.postActionDelayed(new Runnable() {
                @Override
                public void run() {
                    reportLocationNoChecksStartingInterval *= 2;
                    reportLocationNoChecks();

                }
            }, reportLocationNoChecksStartingInterval);
        }
    }

    /**
     * Plays the notification beep unless snooze is on; the player is created once and reused, a
     * beep still playing is stopped first, and errors from checking or stopping are ignored.
     */
    private static void playSound(Context context) {
        if (!Utils.isSnoozeActive()) {
            if (mMediaPlayer == null) {
                mMediaPlayer = MediaPlayer.create(context, R.raw.latest_notification_beep);
            } else {

                try {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                } catch (Exception e) {

                }
            }


            mMediaPlayer.start();
        } else {
            Console.wtf(TAG, "Snooze Was Active");
        }
    }

    /**
     * Stores a non-null fix in Global only; unlike locationUpdate it does not run the reporting
     * pipeline.
     */
    public static void staticLocationUpdate(UserLocationInfoReturned locationInfoReturned) {
        if (locationInfoReturned.getLocation() != null) {
            Global.lastLocationReturned = locationInfoReturned.getLocation();
        }


    }

    /**
     * Otto delivers UserLocationInfoReturned here once onStartCommand has registered this instance
     * on the main-thread bus; null fixes are logged and not forwarded.
     */
    @Subscribe
    public void locationUpdate(UserLocationInfoReturned locationInfoReturned) {
        if (locationInfoReturned.getLocation() != null) {
            Global.lastLocationReturned = locationInfoReturned.getLocation();
            onLocationChanged(locationInfoReturned.getLocation());

        } else {
            Console.wtf(TAG, "invalid location returned");
        }


    }

    public DriverService() {
        MainThreadEventBus uiThreadBus = new MainThreadEventBus(GlobalEventBus.getInstance());
        uiThreadBus.register(this.getClass());

    }

    /**
     * Each start re-registers on the bus and recreates the location manager, disconnecting any
     * previous client before the new one is made.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Console.i(TAG, "Driver Service Starting");
        // Let it continue running until it is stopped.


        MainThreadEventBus uiThreadBus = new MainThreadEventBus(GlobalEventBus.getInstance());
        uiThreadBus.register(this);
        // Falls back through the application-wide contexts in order until one is non-null; with
        // none, no location manager is created.
        serviceContext = this.getApplicationContext();
        if (serviceContext == null) serviceContext = TransitDriverApplication.getContext();
        if (serviceContext == null) serviceContext = Global.appContext;
        if (serviceContext == null) serviceContext = Global.homeContext;
        if (serviceContext == null) serviceContext = Global.visibleContext;
        if (serviceContext != null) {
            if (betterLocationManager == null) {
                betterLocationManager = new BetterLocationManager(serviceContext, true);
            } else if (betterLocationManager.isConnected()) {
                betterLocationManager.disconnectMyClient();
                betterLocationManager = new BetterLocationManager(serviceContext, true);
            } else {
                betterLocationManager.disconnectMyClient();
                betterLocationManager = new BetterLocationManager(serviceContext, true);
            }

        } else {
            Console.wtf(TAG, "context was null starting driver service");
        }

        // The socket client is started only for a logged-in driver; otherwise sessionManager stays
        // null and onLocationChanged builds one lazily.
        SessionManager session = new SessionManager(this);

        if (session.isLoggedIn()) {


            String driverID = session.getDriverID();
            DriverSocketClient.initializeClient(this, driverID);
            sessionManager = session;
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new MainThreadEventBus(GlobalEventBus.getInstance()).unregister(this);
        if (betterLocationManager != null) {
            betterLocationManager.disconnectMyClient();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also brings up the socket for a logged-in driver when it is down, so a bound
        // client gets a service that has at least tried to connect.
        if (!DriverSocketClient.isConnected()) {
            SessionManager session = new SessionManager(this);
            if (session.isLoggedIn()) {


                String driverID = session.getDriverID();
                DriverSocketClient.initializeClient(this, driverID);
                serviceContext = this;

            }
        }
        return mBinder;
    }

    /**
     * Central handler for every fix: saves it, queues it, updates the outage flag and, while
     * connected, sends it when it moved more than 3 m or when over 1000 ms passed since the last
     * send.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (sessionManager == null) {
            sessionManager = new SessionManager(TransitDriverApplication.getContext());
        }
        sessionManager.setLastLocation(location);

        GregorianCalendar current = new GregorianCalendar();
        LocationUpdate cachedLocation = new LocationUpdate(location, current);
        Global.lastLocationReturned = location;
        try {
            offlineQueue.add(cachedLocation);
        } catch (ClassCastException cce) {

        }

        // Clearing the flag first lets the connected branch below run in this same call.
        if (DriverSocketClient.isConnected() && locationConnLost) {
            locationConnLost = false;
        }

        if (DriverSocketClient.isConnected() && !locationConnLost) {
            // Nothing reads the fixes kept while the socket was down, so they are dropped once it is back.
            offlineQueue.clear();

            if (location == null) {
                reportLocation(location);
            } else {
                LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                // With no earlier report the fix is compared with itself, distance 0, so only the
                // null lastReported or the time test can trigger the send.
                LatLng lastLatLng = Global.lastLocationUpdate == null ? newLatLng : new LatLng(Global.lastLocationUpdate.getLatitude(), Global.lastLocationUpdate.getLongitude());
                double thresholdMeters = 3.0; // distance sensitivity threshold
                // distanceBetweenCoords gives miles and 0.00062137 is miles per meter, so dividing
                // converts to meters: 0.01 miles / 0.00062137 ≈ 16.1 m, above the 3 m threshold.
                double meters = distanceBetweenCoords(newLatLng, lastLatLng) / 0.00062137;
                // Example: a 2 m move 500 ms after the last send is held back; the same move 1200
                // ms after it is sent.
                if (meters > thresholdMeters || lastReported == null || (current.getTimeInMillis() - lastReported.getTimeInMillis() > 1000)) {
                    lastReported = current;
                    reportLocation(location);

                    // Only sent fixes become the comparison point, so slow drift adds up until it
                    // crosses 3 m.
                    Global.lastLocationUpdate = location;
                }
            }

        } else if (!DriverSocketClient.isConnected() && !locationConnLost && !Global.closeAppNow) {
            locationConnLost = true;
            locationConnLostCounter++;
            Console.e(TAG, "301 Socket connection lost.");
        }


    }

    /**
     * Example: 1609.34 m from SphericalUtil becomes 1.60934 km and then about 1.0 mile.
     */
    private double distanceBetweenCoords(LatLng fromCoord, LatLng toCoord) {
        double milesPerKM = 0.621371192237334;
        return milesPerKM * (SphericalUtil.computeDistanceBetween(fromCoord, toCoord) / 1000);
    }

    /**
     * Hides the progress dialog and sends the last stored fix at once through
     * reportLocationNoChecks.
     */
    public void onConnected(Bundle bundles) {
        ProgressService.dismissProgress();
        reportLocationNoChecks();

    }

    /**
     * Stops bus delivery and shows a Disconnected progress dialog on the visible screen; bus fixes
     * resume only after onStartCommand registers again.
     */
    public void onDisconnected() {
        MainThreadEventBus uiThreadBus = new MainThreadEventBus(GlobalEventBus.getInstance());
        uiThreadBus.unregister(this);
        ProgressService.showProgress(Global.visibleContext, "Disconnected");
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!connectionResult.hasResolution()) {
        }


    }


    /**
     * Route points are appended only once appJustLoggedInFlag is false; while it is set, the fix
     * is left out of the route and a task clears the flag after 5000 ms, one task per call. The
     * socket send happens either way, and any error, including one from a null location, is
     * printed and dropped.
     */
    public void reportLocation(Location location) {

        SessionManager session = new SessionManager(this);

        if (session.isLoggedIn()) {

            if (getApplicationContext() != null) {

                if (!Global.appJustLoggedInFlag) {
                    // Without an active route a tracker is initialized before the first point is
                    // appended.
                    if (Global.activeRoute == null) {
                        RouteTracker.initializeRouteTracker(getApplicationContext());
                        RouteTracker.appendToRoute(getApplicationContext(), location);

                    } else {
                        RouteTracker.appendToRoute(getApplicationContext(), location);

                    }

                } else {
                    UIThreadProvider.postActionDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Global.appJustLoggedInFlag = false;
                        }
                    }, 5000L);
                }

            }
            try {

                if (!DriverSocketClient.isConnected()) {
                    String driverID = session.getDriverID();
                    DriverSocketClient.initializeClient(this, driverID);

                }
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                DriverSocketClient.updatePosition(latitude, longitude);
                lastReported = new GregorianCalendar();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Lets in-process clients that bind get this service instance directly.
     */
    public class DriverBinder extends Binder {
        public DriverService getService() {
            // Return this instance so clients can call public methods
            return DriverService.this;
        }
    }


}
