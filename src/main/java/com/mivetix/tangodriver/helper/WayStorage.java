/*
 * Records a GPS trail for each account ID and keeps it in that account's SharedPreferences file,
 * so a new instance rebuilds the list when it is constructed. Each constructed instance registers
 * itself in a static map that the static methods and the bus handler use to find it, so the
 * constructor must run before those lookups. pushLocation appends a point only when its
 * coordinates differ from the last one, and commitWay writes that point under indexed keys.
 * sendDriverWay turns the trail into JSON and posts it, and only a successful response clears the
 * memory list and the file through closeWayStorageSession.
 */
package com.mivetix.tangodriver.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler;
import com.mivetix.tangodriver.services.events.ottoevents.UserLocationInfoReturned;
import com.mivetix.tangodriver.services.http.RequestAction;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class WayStorage implements Serializable {

    private static final String TAG = "WayStorage";

    /**
     * Keyed by account ID; constructing a second instance for the same account replaces the
     * earlier entry, and nothing ever removes one.
     */
    private static HashMap<String, WayStorage> mWays = new HashMap<>();

    private String mAccountID;

    /**
     * The in-memory trail; commitWay mirrors each new entry into the preference file.
     */
    private ArrayList<Point> mPoints;

    private Queue<LatLng> latLngQueue;
    private LatLng[] latLngWay;

    /**
     * Editor for this account's own preference file; commitWay and closeSession both go through
     * it.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Latitude and longitude are written to preferences as raw IEEE bit patterns in a long, so
     * they come back exactly; speed is cut to a whole number.
     */
    private static class Point implements Serializable {

        private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";
        /**
         * Shared by all points; formats in the device's default time zone.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(PATTERN);

        private double mLatitude;
        private double mLongitude;
        private long mTimeStamp;
        private double mSpeed;

        /**
         * Takes the raw bit patterns that commitWay wrote and rebuilds the exact doubles; the
         * speed arrives already truncated.
         */
        private Point(long latitude, long longitude, long timeStamp, double speed) 
        {
            mLatitude = Double.longBitsToDouble(latitude);
            mLongitude = Double.longBitsToDouble(longitude);
            mTimeStamp = timeStamp;
            mSpeed = speed;
        }

        public Point(Location location) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            // The timestamp is the wall-clock time when the point is created, not the fix time
            // carried by the Location.
            mTimeStamp = System.currentTimeMillis();
            mSpeed = location.getSpeed();
        }

        public static boolean isDifferent(Point point1, Point point2) 
        {
            // Compares bit patterns, so any change, even in the last bit, counts as different, and
            // speed and time are ignored. 0.0 and -0.0 count as different.
            return Double.doubleToLongBits(point1.mLatitude) != Double.doubleToLongBits(point2.mLatitude) ||
                   Double.doubleToLongBits(point1.mLongitude) != Double.doubleToLongBits(point2.mLongitude);
        }

        public double getSpeed()
        {
            return mSpeed;
        }

        private String getLatitude() { return String.valueOf(mLatitude); }
        private String getLongitude() { return String.valueOf(mLongitude); }

        private String getTimeStamp() {
            Date date = new Date(mTimeStamp);
            return DATE_FORMAT.format(date);
        }

        private long getUnixTimestamp() {
            return mTimeStamp;
        }

        @Override
        public String toString() 
        {
            // Prints seven decimals and the millisecond timestamp, for example "[37.4219983,
            // -122.0840000], 1234".
            return String.format("[%.7f, %.7f], ", mLatitude, mLongitude) + getUnixTimestamp();
        }
    }

    /**
     * Filled in by getKey, for example account "42" gives "WayStoragePreferences_42" and
     * KEY_LATITUDE with index 3 gives "latitude[index{3}]".
     */
    public static final String PREFERENCES_NAME = "WayStoragePreferences_%s";
    public static final String KEY_LENGTH = "length";
    public static final String KEY_LATITUDE = "latitude[index{%s}]";
    public static final String KEY_LONGITUDE = "longitude[index{%s}]";
    public static final String KEY_TIME_STAMP = "time_stamp[index{%s}]";
    public static final String KEY_SPEED = "speed[index{%s}]";

    public WayStorage(Context context, String accountID) 
    {
        Console.wtf(TAG, "WayStorage constructor, acctID=" + accountID);
        mAccountID = accountID;
        mPoints = new ArrayList<>();
        // Registers the instance before the restore, so getWayStorage finds it even when the file
        // holds no points.
        mWays.put(accountID, this);
        SharedPreferences preferences = context.getSharedPreferences(getKey(PREFERENCES_NAME, accountID), Context.MODE_PRIVATE);
        preferences.edit().putString("account_id", mAccountID);
        preferences.edit().commit();
        mEditor = preferences.edit();
        latLngQueue = new PriorityQueue<>();
        
        // restore previously stored points
        int length = preferences.getInt(KEY_LENGTH, 0);
        // A missing or zero length leaves the empty list set above.
        if (length == 0) {
            return;
        }
        ArrayList<Point> points = new ArrayList<>(length);
        
        for (int i = 0; i < length; ++i) {
            // A missing key reads as 0, whose bits decode to 0.0.
            long latitude = preferences.getLong(getKey(KEY_LATITUDE, i), 0);
            long longitude = preferences.getLong(getKey(KEY_LONGITUDE, i), 0);
            long timeStamp = preferences.getLong(getKey(KEY_TIME_STAMP, i), 0);
            // Speed was stored as a long, so it comes back as a whole number.
            long speed = preferences.getLong(getKey(KEY_SPEED, i), 0);
            Point point = new Point(latitude, longitude, timeStamp, speed);
            points.add(point);
        }
        mPoints = points;
    }

    private static String getKey(String key, Object... objects) {
        return String.format(key, objects);
    }

    public static WayStorage getWayStorage(String accountID) {
        Console.wtf(TAG, "getWayStorage");
        // Returns null when no instance has been constructed for this account.
        return mWays.get(accountID);
    }

    public static int getWayStorageLength(String accountID)
    {
        // Throws NullPointerException when no instance is registered for the account.
        return mWays.get(accountID).mPoints.size();
    }

    public static void closeWayStorageSession(String accountID)
    {
        Console.wtf(TAG, "closeWayStorageSession");
        WayStorage wayStorage = mWays.get(accountID);
        if(wayStorage == null)
        {
            // Requires a registered instance; after closing, it resets Global.closeoutFlag and
            // dismisses the progress indicator.
            throw new RuntimeException("wayStorage[" + accountID + "] = null");
        }
        wayStorage.closeSession();
        Global.closeoutFlag = false;
        ProgressService.dismissProgress();
    }

    public static RequestAction sendDriverWay(final Context context, final String accountID, final String confirmationNumber, final Runnable callback)
    {
        Console.wtf(TAG, "sendDriverWay");
        final WayStorage wayStorage = getWayStorage(accountID);
        if (wayStorage == null) {
            throw new NullPointerException("wayStorage[" + accountID + "] == null");
        }

        // The JSON is built now, before the request goes out.
        JSONArray points = wayStorage.toJSON();

        return TransportationJSONClientUsage.sendDriverWay(context, confirmationNumber, points, new TransportationJsonResponseHandler.TransportationCallback(){

            // Shows the toast and runs the optional callback on both success and failure.
            private void onRequestFinished(String message)
            {
                FormHelper.showShortToast(context, message);
                if(callback != null)
                    callback.run();
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                // Clears the trail before the callback runs, so the callback sees an empty
                // storage.
                WayStorage.closeWayStorageSession(accountID);
                onRequestFinished("Way successfully sent");
                ProgressService.dismissProgress();
            }

            @Override
            public void onFailure(String message)
            {
                // The points are kept on failure, so a later call sends them again.
                onRequestFinished("Error: " + message);
                Global.closeoutFlag = false;
                ProgressService.dismissProgress();
            }
        });
    }

    @Subscribe
    public void locationUpdate(UserLocationInfoReturned event) 
    {
        String key = mAccountID;
        WayStorage wayStorage = mWays.get(key);
        if (wayStorage == null) {
            throw new RuntimeException("wayStorage[" + key + "] == null");
        }
        Location location = event.getLocation();
        wayStorage.pushLocation(location);
    }

    public String getAccountID() {
        return mAccountID;
    }

    public void pushLocation(Location location) {
        Point point = new Point(location);
        ArrayList<Point> points = mPoints;
        // The first point is always added.
        if (points.isEmpty()) {
            points.add(point);
            commitWay();
            return;
        }

        int position = points.size() - 1;
        Point lastPoint = points.get(position);
        // A point with the same coordinates as the previous one is dropped, even if its speed or
        // time differs.
        if (!Point.isDifferent(point, lastPoint)) {
            // point has no changes, it won't be added to way.
            return;
        }

        points.add(point);
        commitWay();
    }

    /**
     * Writes only the newest point and the new length; earlier indexes stay as earlier calls wrote
     * them. For example, a third point goes to index 2 and sets length to 3.
     */
    private void commitWay() {
        int index = mPoints.size() - 1;
        int length = index + 1;
        Point point = mPoints.get(index);
        SharedPreferences.Editor editor = mEditor;
        editor.putInt(KEY_LENGTH, length);
        long latitude = Double.doubleToLongBits(point.mLatitude);
        editor.putLong(getKey(KEY_LATITUDE, index), latitude);
        long longitude = Double.doubleToLongBits(point.mLongitude);
        editor.putLong(getKey(KEY_LONGITUDE, index), longitude);
        long timeStamp = point.getUnixTimestamp();
        editor.putLong(getKey(KEY_TIME_STAMP, index), timeStamp);
        // Truncates the speed toward zero, so 4.7 gives 4.
        long speed = (long)point.mSpeed;
        editor.putLong(getKey(KEY_SPEED, index), speed);
        editor.commit();
    }

    public void closeSession() 
    {
        // Clears both the list and the whole account file, including the length, so the next
        // constructor for this account restores nothing.
        mPoints.clear();
        mEditor.clear();
        mEditor.commit();
    }

    public JSONArray toJSON() {
        JSONArray gps = new JSONArray();
        try {
            ArrayList<Point> points = mPoints;
            for (Point point : points) {
                JSONObject pointObj = new JSONObject();
                // Latitude and longitude go out as strings, the timestamp as epoch milliseconds
                // and speed as a number.
                pointObj.put("Longitude", point.getLongitude());
                pointObj.put("Latitude", point.getLatitude());
                pointObj.put("TimeStamp", point.getUnixTimestamp());
                pointObj.put("Speed", point.getSpeed());         
                gps.put(pointObj);
            }
        } catch (Exception e) {

        }

        // If building the JSON throws, the exception is swallowed and only the points added before
        // it are returned.
        return gps;
    }
}
