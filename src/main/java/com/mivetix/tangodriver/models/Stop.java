/*
 * Describes one stop of a ride: address parts, coordinates, order, wait-time stamps and a distance
 * threshold. Three constructors fill it: one from explicit values, one from JSON whose Address
 * object uses lowercase keys, and one, chosen by the extra boolean, from a second JSON layout with
 * capitalized keys and some top-level fields. The wait-time start and end strings drive
 * hasStartWaitTime, hasEndWaitTime and isStopInProgress.
 */
package com.mivetix.tangodriver.models;

import com.mivetix.tangodriver.helper.Console;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Stop implements Serializable {

    /**
     * In every constructor only the exact string "false" makes a stop inactive; "False", "0" or an
     * empty string all count as active.
     */
    private boolean stopActive = false;
    private String mActiveString;
    private String mConfirmationNumber;
    /**
     * The lowercase JSON constructor sets -1 when StopOrder is missing, while the other JSON
     * constructor uses 0.
     */
    private int mStopOrder = -1;

    private String mZipCode;
    private String mTimeZone;
    private String mAddress;
    private String mState;
    private String mStreetNumber;
    private String mStreetName;
    private String mCity;
    private String mCountry;
    private String mZone;
    private double mLatitude = 0.0;
    private double mLongitude = 0.0;
    private String mID; // unique string used to distinguish each stop
    private String mAreaType;
    private String mWaitTime;
    private String mComment;
    private String mVersion;

    /* Driver Stops */
    private String waitTimeStart;
    private String waitTimeEnd;
    private long distanceThreshold = 149597870700L; // the distance we calculate to flag if a driver is at a stop when trying to do so

    private String county;

    /**
     * isActive must be non-null because matches is called on it; all other values are stored as
     * given, with no parsing or defaults.
     */
    public Stop(String isActive, String confirmationNumber, int stopOrder, String zipCode, String timeZone, String address, String state, String streetNumber, String streetName, String city, String country, String zone, double latitude, double longitude, String id, String areaType, String waitTime, String comment, String version, String waitTimeStart, String waitTimeEnd) {
        // store a string of whether or not the stop is active
        mActiveString = isActive;
        this.stopActive = !isActive.matches("false"); // if explicitly "false" - set to false, else set to true

        this.mConfirmationNumber = confirmationNumber;

        this.mStopOrder = stopOrder;

        this.mZipCode = zipCode;
        this.mTimeZone = timeZone;
        this.mAddress = address;
        this.mState = state;
        this.mStreetNumber = streetNumber;
        this.mStreetName = streetName;
        this.mCity = city;
        this.mCountry = country;
        this.mZone = zone;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mID = id;
        this.mAreaType = areaType;
        this.mWaitTime = waitTime;
        this.mComment = comment;
        this.mVersion = version;
        this.waitTimeStart = waitTimeStart;
        this.waitTimeEnd = waitTimeEnd;
    }

    /**
     * Missing required keys (Active, ConfirmationNumber, every Address string, ID, AreaTypeID,
     * WaitTime, Comment, Version) throw JSONException out of the constructor; only StopOrder,
     * coordinates, wait times and the threshold have fallbacks.
     */
    public Stop(JSONObject stopDetails) throws JSONException {
        if(stopDetails.getString("Active").matches("false")) {this.stopActive = false;} else {this.stopActive = true;} // explicitly check "false" to indicate explicitly not active else set to true

        this.mConfirmationNumber = stopDetails.getString("ConfirmationNumber");
        try {
            this.mStopOrder = stopDetails.getInt("StopOrder");
        } catch(JSONException e) {
            this.mStopOrder = -1;
        }

        // The Address object is looked up again for each field, and its keys here are lowercase,
        // unlike in the other JSON constructor.
        this.mZipCode = stopDetails.getJSONObject("Address").getString("zip");
        this.mTimeZone = stopDetails.getJSONObject("Address").getString("timezone");
        this.mAddress = stopDetails.getJSONObject("Address").getString("address");
        this.mState = stopDetails.getJSONObject("Address").getString("state");
        this.mStreetNumber = stopDetails.getJSONObject("Address").getString("streetNumber");
        this.mStreetName = stopDetails.getJSONObject("Address").getString("streetName");
        this.mCity = stopDetails.getJSONObject("Address").getString("city");
        this.mCountry = stopDetails.getJSONObject("Address").getString("country");
        this.mZone = stopDetails.getJSONObject("Address").getString("zone");

        // Both coordinates are reset together, so a latitude is never kept without its longitude;
        // a missing or non-numeric value gives 0,0 with a warning.
        try {
            this.mLatitude = stopDetails.getJSONObject("Address").getDouble("latitude");
            this.mLongitude = stopDetails.getJSONObject("Address").getDouble("longitude");
        } catch (JSONException e) {
            Console.w("Stop", "cant get lat/lng as a double, defaulting to 0,0");
            this.mLatitude = 0.0;
            this.mLongitude = 0.0;
        }

        this.mID = stopDetails.getString("ID");
        this.mAreaType = stopDetails.getString("AreaTypeID");
        this.mWaitTime = stopDetails.getString("WaitTime");
        this.mComment = stopDetails.getString("Comment");
        this.mVersion = stopDetails.getString("Version");

        /* Driver stops */
        this.waitTimeStart = stopDetails.optString("WaitTimeStart", null);
        // Missing wait-time keys leave null, which hasStartWaitTime and hasEndWaitTime treat the
        // same as an empty string.
        this.waitTimeEnd = stopDetails.optString("WaitTimeEnd", null);
        // A missing key yields the same value the next line uses for 0, and a negative threshold
        // is stored unchanged.
        this.distanceThreshold = stopDetails.optLong("DistanceThreshold", 149597870700L);
        if (this.distanceThreshold == 0) this.distanceThreshold = 149597870700L; // if it comes in at 0, set to default thresh
    }

    /**
     * Reads the second JSON layout: capitalized Address keys, TimeZone and Zone at the top level,
     * AreaType instead of AreaTypeID, and Comment nested in its own object. The boolean argument
     * only selects this overload and is not read.
     */
    public Stop(JSONObject stopDetails, boolean scheduledConstructor) throws JSONException {

        this.stopActive = !stopDetails.getString("Active").matches("false"); // if we get a "false" we set as not active, else active

        this.mConfirmationNumber = stopDetails.getString("ConfirmationNumber");
        try {
            this.mStopOrder = stopDetails.getInt("StopOrder");
        }catch (JSONException e) {
            // A missing StopOrder becomes 0 here, not the -1 used by the other JSON constructor.
            this.mStopOrder = 0;
        }

        this.mZipCode = stopDetails.getJSONObject("Address").getString("Zipcode");
        this.mTimeZone = stopDetails.getString("TimeZone");
        this.mAddress = stopDetails.getJSONObject("Address").getString("FormattedAddress");
        this.mState = stopDetails.getJSONObject("Address").getString("State");
        this.mStreetNumber = stopDetails.getJSONObject("Address").getString("StreetNumber");
        this.mStreetName = stopDetails.getJSONObject("Address").getString("StreetName");
        this.mCity = stopDetails.getJSONObject("Address").getString("City");
        this.mCountry = stopDetails.getJSONObject("Address").getString("Country");
        // optString gives an empty string rather than null when Zone is absent.
        this.mZone = stopDetails.optString("Zone");

        // Failure here only prints the trace: if latitude parses but longitude does not, latitude
        // keeps its value and longitude stays 0.0.
        try {
            this.mLatitude = stopDetails.getJSONObject("Address").getDouble("Latitude");
            this.mLongitude = stopDetails.getJSONObject("Address").getDouble("Longitude");
        }catch (JSONException e) {

            e.printStackTrace();
        }

        this.mID = stopDetails.getString("ID");
        this.mAreaType = stopDetails.getString("AreaType");
        this.mWaitTime = stopDetails.getString("WaitTime");

        // Comment is an object in this layout, and the text is its inner "Comment" key.
        this.mComment = stopDetails.getJSONObject("Comment").getString("Comment");
        this.mVersion = stopDetails.getString("Version");

        /* Driver Stops */
        this.waitTimeStart = stopDetails.optString("WaitTimeStart", null);
        this.waitTimeEnd = stopDetails.optString("WaitTimeEnd", null);
        this.distanceThreshold = stopDetails.optLong("DistanceThreshold", 149597870700L); // default is large enough that any distance passes the check
        if (this.distanceThreshold == 0) this.distanceThreshold = 149597870700L; // if it comes in at 0, set to default thresh
    }

    public String getCounty() { return this.county; }

    public String getWaitTimeStart() {
        return this.waitTimeStart;
    }

    public String getWaitTimeEnd() {
        return this.waitTimeEnd;
    }

    public String getmConfirmationNumber() {
        return mConfirmationNumber;
    }

    public String getmAddress() {
        return mAddress;
    }


    public String getmZone() {
        return mZone;
    }

    public double getmLatitude() {
        return mLatitude;
    }

    public double getmLongitude() {
        return mLongitude;
    }

    public String getmID() {
        return mID;
    }

    public String getmComment() {
        return mComment;
    }

    public long getDistanceThreshold() {
        return distanceThreshold;
    }

    public void setDistanceThreshold(long distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    /**
     * Null and empty strings both count as no start time.
     */
    public boolean hasStartWaitTime() {
        return getWaitTimeStart() != null && !getWaitTimeStart().isEmpty();
    }

    public boolean hasEndWaitTime() {
        return getWaitTimeEnd() != null && !getWaitTimeEnd().isEmpty();
    }

    /**
     * For example, start set and end null gives true, both set gives false, and neither set gives
     * false.
     */
    public boolean isStopInProgress() {
        return hasStartWaitTime() && !hasEndWaitTime();
    }

    /**
     * Short form for logs; toStringStop adds the confirmation number and coordinates.
     */
    @Override
    public String toString() {
        return "Stop{" +
                "mAddress='" + mAddress + '\'' +
                ", mStopOrder=" + mStopOrder +
                ", mID='" + mID + '\'' +
                '}';
    }

    public String toStringStop() {
        return "Stop " + mStopOrder + " conf " + mConfirmationNumber + "{" +
                "mLongitude=" + mLongitude +
                ", mLatitude=" + mLatitude +
                ", mAddress='" + mAddress + '\'' +
                '}';
    }

    public String getmCountry() {
        return mCountry;
    }

    public String getmState() {
        return mState;
    }

    public String getmStreetNumber() {
        return mStreetNumber;
    }

    public String getmStreetName() {
        return mStreetName;
    }

    public String getmCity() {
        return mCity;
    }

    public String getmZipCode() {
        return mZipCode;
    }

    public int getmStopOrder() {
        return mStopOrder;
    }

    public String getmWaitTime() {
        return mWaitTime;
    }
}
