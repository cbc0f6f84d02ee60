/*
 * Shows a map of the driver's current jobs, with markers for pickups, dropoffs and intermediate
 * stops. onStart shows a progress dialog and asks the socket client for the current jobs. Job
 * events redraw the markers from the shared Global.allRides array, either at once or, if the map
 * is not ready yet, from onMapReady. The first usable location event centres the camera, switches
 * the map from its blank initial type to normal and dismisses the dialog; haveMovedMap limits this
 * to once per start. Heat-map helpers turn weighted points from a raw JSON resource into a tile
 * overlay whose cache the camera listener clears when the zoom changes.
 */
package com.mivetix.tangodriver.activities;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.google.maps.android.heatmaps.WeightedLatLng;
import com.squareup.otto.Subscribe;
import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.models.Stop;
import com.mivetix.tangodriver.services.BetterLocationManager;
import com.mivetix.tangodriver.services.DriverServiceException;
import com.mivetix.tangodriver.services.DriverSocketClient;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.DriverCurrentJobsReceived;
import com.mivetix.tangodriver.services.events.ottoevents.UserLocationInfoReturned;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RidesMapActivity extends ActionBarActivity implements OnMapReadyCallback {
    static private final String TAG = "RidesMapActivity";

    /**
     * Fallback source for the last known position when the event's location cannot be read.
     */
    BetterLocationManager betterLocationManager;

    GoogleMap map;

    /**
     * -1 means no zoom has been recorded yet.
     */
    float lastMapZoom = -1;
    /**
     * Set true in onStart, and false after the first location event and in onStop.
     */
    boolean useNewLocation = true;
    /**
     * Once true, location events no longer move the camera; onMapReady and onStop reset it, so
     * each start centres the map again.
     */
    boolean haveMovedMap = false;
    private TileOverlay mOverlay;
    private HeatmapTileProvider mProvider;
    MainThreadEventBus mainThreadEventBus;

    @Subscribe
    public void locationReturned(UserLocationInfoReturned infoReturned) {
        // we already moved it.
        if (map == null || haveMovedMap) {
        } else {
            // If the event has no location, the call below throws NullPointerException and the
            // first fallback runs.
            Location lastKnown = infoReturned.getLocation();

            try {
                // A fix with either coordinate exactly 0 is skipped without moving the camera. The
                // map is still revealed and the dialog dismissed below, and haveMovedMap stays
                // false, so a later event can still centre it.
                if (lastKnown.getLatitude() != 0 && lastKnown.getLongitude() != 0) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(BetterLocationManager.getsLatLngFromLocation(lastKnown), 15));
                    haveMovedMap = true;
                }
            } catch (NullPointerException npe) {
                Console.wtf(TAG, "NPE location 1");
                try {
                    // Second try: the location manager's last known position, at the same zoom of
                    // 15.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(this.betterLocationManager.getLastKnownLocationLatLng(), 15));
                    haveMovedMap = true;
                } catch (NullPointerException npe2) {
                    Console.wtf(TAG, "NPE location 2");
                    // Last resort is (0, 0). haveMovedMap is set anyway, so later events stop
                    // retrying.
                    LatLng brokenLL = new LatLng( 0 , 0 );
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(brokenLL, 15));
                    haveMovedMap = true;
                }
            }

            useNewLocation = false;
            // onMapReady sets the map type to NONE, so map tiles appear only after this first
            // handled location event.
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            ProgressService.dismissProgress();

        }

        // Runs for every event, including those ignored above, and only logs.
        UIThreadProvider.postAction(new Runnable() {
            @Override
            public void run() {
                Console.wtf(TAG, "update");
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ride_map);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Records this activity as the app-wide visible context.
        Global.visibleContext = this;

        Console.wtf(TAG, "Registering Bus 3");
        // The bus is registered before the map is requested, so job events that arrive before the
        // map is ready are received and are drawn later by onMapReady.
        this.mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
        this.mainThreadEventBus.register(this);

        SupportMapFragment supportmapfragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.job_mapNSB);
        // The map arrives asynchronously in onMapReady; until then map is null and the event
        // handlers skip drawing.
        supportmapfragment.getMapAsync(this);
    }

    public void onMapReady(GoogleMap gMap) {
        map = gMap;

        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(true);

        // Shows the device's own position dot, which the My Location button uses.
        map.setMyLocationEnabled(true);
        map.setTrafficEnabled(true);
        // Kept blank until the first location event switches it to the normal type.
        map.setMapType(GoogleMap.MAP_TYPE_NONE);

        // Clears the flag so the next location event centres this new map.
        haveMovedMap = false;

        // lastMapZoom is recorded only on the first camera change. After that, any camera change
        // whose zoom differs from that first value clears the heat-map tile cache.
        map.setOnCameraChangeListener( new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if ( lastMapZoom == -1) {
                    lastMapZoom = cameraPosition.zoom;
                }
                else {
                    if ( cameraPosition.zoom != lastMapZoom) {
                        // Drop cached heatmap tiles so they are redrawn for the new zoom
                        if ( mOverlay != null ) {
                            mOverlay.clearTileCache();
                        }
                    }
                }
            }
        });

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The HTML font tag draws the app name in white on the orange bar.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getString(R.string.app_name) + "</font>"));
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // the rides known so far, jobs that came in before the map was ready among them
        if (Global.allRides != null) {
            // Draws jobs that arrived before the map existed; the null check is needed because
            // showGlobalCurrentRidesOnMap reads the array's length directly.
            showGlobalCurrentRidesOnMap();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Home closes the screen with the same fade used on entry; the superclass result is
            // still returned.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        useNewLocation = true;

        // Dismissed by locationReturned once a map exists, so it stays up until a location event
        // arrives after the map is ready.
        ProgressService.showProgress( this, "Finding location...");

        try {
            // The jobs arrive later as a DriverCurrentJobsReceived event; request failures are
            // only printed, and the old markers stay.
            DriverSocketClient.getCurrentJobs();
        } catch (DriverServiceException e) {
            e.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }
   }

    @Subscribe
    public void currentJobsIn( final DriverCurrentJobsReceived currentJobsReceived) {

        // We actually got a response, update the screen. Before the map is ready, onMapReady
        // draws them.
        if (map != null) {
            showGlobalCurrentRidesOnMap();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

        useNewLocation = false;
        // Reset so the next onStart centres the camera again.
        haveMovedMap = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    private void showGlobalCurrentRidesOnMap( ) {
        if ( Global.allRides.length > 0 ) {
            Console.wtf(TAG, "we have " + Global.allRides.length + " rides to show");
            // map.clear removes every marker and overlay before redrawing, so repeated job events
            // do not stack duplicate markers.
            map.clear();
            for( int i = 0; i < Global.allRides.length; i++ ) {
                showRideOnMap( Global.allRides[i] );
            }
        }
        else
        {
            Console.wtf(TAG, "we have 0 rides to show");
            // With no rides, the map is only emptied.
            map.clear();
        }
    }

    /**
     * The pickup marker is always drawn; other stops are drawn only when their address is non-null
     * and not exactly "TBD", since matches needs the whole string to match.
     */
    private void showRideOnMap( Ride ride ) {
        try {
            Stop[] stops = ride.getmStops();
            // One stop: pickup only.
            if ( stops.length == 1) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title("Job " + ride.getmConfirmationNumberToShow() + " Pickup");
                markerOptions.snippet("Job " + ride.getmConfirmationNumberToShow() + " Pickup");
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.person_pin));
                markerOptions.position(new LatLng(stops[0].getmLatitude(), stops[0].getmLongitude()));
                map.addMarker(markerOptions);
            }
            else if ( stops.length == 2 ) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title("Job " + ride.getmConfirmationNumberToShow() + " Pickup");
                markerOptions.snippet("Job " + ride.getmConfirmationNumberToShow() + " Pickup");
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.person_pin));
                markerOptions.position(new LatLng(stops[0].getmLatitude(), stops[0].getmLongitude()));
                map.addMarker(markerOptions);
                if ( (ride.getmStops()[1].getmAddress() != null) &&
                        (ride.getmStops()[1].getmAddress().matches("TBD") == false ) ) {
                    MarkerOptions markerOptions2 = new MarkerOptions();
                    markerOptions2.title("Job " + ride.getmConfirmationNumberToShow() + " Dropoff");
                    markerOptions2.snippet("Job " + ride.getmConfirmationNumberToShow() + " Dropoff");
                    markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.person_pin));
                    markerOptions2.position( new LatLng(stops[1].getmLatitude(), stops[1].getmLongitude()));
                    map.addMarker(markerOptions2);
                }
            }
            else {        // Multiple stops for this ride
                // Three or more stops: the first is the pickup, the last is the dropoff, and the
                // rest are numbered from 1. For example, four stops give a pickup at index 0, Stop
                // 1, Stop 2, and a dropoff at index 3.
                int numStops = ride.getmStops().length;

                // Pickup
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title("Job " + ride.getmConfirmationNumberToShow() + " Pickup");
                markerOptions.snippet("Job " + ride.getmConfirmationNumberToShow() + " Pickup");
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.person_pin));
                markerOptions.position(new LatLng(stops[0].getmLatitude(), stops[0].getmLongitude()));
                map.addMarker(markerOptions);

                // Destination
                if ( (ride.getmStops()[numStops - 1].getmAddress() != null) &&
                        (ride.getmStops()[numStops - 1].getmAddress().matches("TBD") == false ) ) {
                    MarkerOptions markerOptions2 = new MarkerOptions();
                    markerOptions2.title("Job " + ride.getmConfirmationNumberToShow() + " Dropoff");
                    markerOptions2.snippet("Job " + ride.getmConfirmationNumberToShow() + " Dropoff");
                    markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.person_pin));
                    markerOptions2.position( new LatLng(stops[numStops - 1].getmLatitude(), stops[numStops - 1].getmLongitude()) );
                    map.addMarker(markerOptions2);
                }

                // Stops in the middle
                for( int i = 1; i <= numStops - 2; i++ ) {
                    if ( (ride.getmStops()[i].getmAddress() != null) &&
                         (ride.getmStops()[i].getmAddress().matches("TBD") == false ) ) {
                        MarkerOptions markerOptions2 = new MarkerOptions();
                        markerOptions2.title("Job " + ride.getmConfirmationNumberToShow() + " Stop " + i);
                        markerOptions2.snippet("Job " + ride.getmConfirmationNumberToShow() + " Stop " + i);
                        markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.person_pin));
                        markerOptions2.position(new LatLng(stops[i].getmLatitude(), stops[i].getmLongitude()));
                        map.addMarker(markerOptions2);
                    }
                }
            }
        } catch ( java.lang.NullPointerException npe ) {
            Console.wtf( TAG , "NPE FAIL: " + npe.getMessage());
            npe.printStackTrace();
        }

    }

    private void addHeatMap() {
        List<WeightedLatLng> list = null;

        // Get the data: weighted latitude/longitude positions.
        try {
            // A JSON error is swallowed, and list stays null.
            list = readheatItems( R.raw.sample_heat_weight);
        } catch (JSONException e) {
            /* Ignore if reading data fails */
        }

        // Create a heat map tile provider, passing it salient locations.
        mProvider = new HeatmapTileProvider.Builder().weightedData(list).build();

        // Add a tile overlay to the map, using the heat map tile provider.
        mOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(mProvider));

    }

    private ArrayList<LatLng> readItems( int resource ) throws JSONException {
        ArrayList<LatLng> list = new ArrayList<LatLng>();
        InputStream inputStream = getResources().openRawResource(resource);
        // The "\\A" delimiter makes the whole resource one token, so next() returns the entire
        // file. An empty resource makes next() throw NoSuchElementException.
        String json = new Scanner(inputStream).useDelimiter("\\A").next();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Each array element must be an object with numeric lat, lng and timeRemaining keys; a
            // missing key throws JSONException and stops the read.
            double lat = object.getDouble("lat");
            double lng = object.getDouble("lng");
            double timeRemaining = object.getDouble("timeRemaining");
            list.add(new LatLng(lat, lng));
        }
        return list;
    }

    private ArrayList<WeightedLatLng> readheatItems( int resource ) throws JSONException {
        ArrayList<WeightedLatLng> list = new ArrayList<WeightedLatLng>();
        InputStream inputStream = getResources().openRawResource(resource);
        String json = new Scanner(inputStream).useDelimiter("\\A").next();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            double lat = object.getDouble("lat");
            double lng = object.getDouble("lng");
            double timeRemaining = object.getDouble("timeRemaining");
            // Maps minutes left onto a 0–100 weight: 0 gives 100, 15 gives 75, and 60 gives 0.
            // Values above 60 give negative weights.
            double heatValue = ((60 - timeRemaining) * 100) / 60;
            WeightedLatLng heatmapItem = new WeightedLatLng(new LatLng(lat, lng), heatValue);
            list.add(heatmapItem);
        }
        return list;
    }

    @Override
    public void onBackPressed() {
        // called when back button hardware button is pressed

        super.onBackPressed();

        // Act like the home button was pressed
        this.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Mirrors the registration in onCreate, so the bus stops delivering events to this
        // destroyed activity.
        mainThreadEventBus.unregister(this);
    }

}
