/*
 * Stand-in for the company's dispatch backend, which cannot be reached here: the state it keeps.
 * Drivers and rides are loaded from the JSON data file and kept as JSON objects in the shapes the
 * app reads (rides as Ride(JSONObject) parses them, stops as Stop(JSONObject), charges as
 * ChargeModel). Every change the app or the dispatcher makes is written here, so later answers
 * show it. Callers hold the lock of this object while they read or change it.
 */
package com.mivetix.tangodriver.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DispatchState {
    /** Statuses of finished work: shown as completed jobs, no longer as current jobs. */
    static final List<String> DONE = Arrays.asList("Completed", "Closed", "DroppedOff", "NoShow");
    /** Statuses of rides that are off the driver's lists altogether. */
    static final List<String> GONE = Arrays.asList("Cancelled", "LateCancel");

    final List<JSONObject> drivers = new ArrayList<>();
    final Map<String, JSONObject> rides = new LinkedHashMap<>();
    final Map<String, JSONObject> tokens = new HashMap<>();
    final Set<String> openOffers = new HashSet<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, byte[]> signatures = new HashMap<>();
    final Map<String, JSONArray> routes = new HashMap<>();
    final Map<String, JSONObject> closeouts = new HashMap<>();
    final List<JSONObject> positions = new ArrayList<>();
    final List<JSONObject> received = new ArrayList<>();
    final List<JSONObject> notifications = new ArrayList<>();
    final List<JSONObject> rejections = new ArrayList<>();
    final List<JSONObject> cardAuthorizations = new ArrayList<>();
    final JSONObject dispatch;
    String baseUrl = "";
    private int seq = 5000;
    int logins;

    DispatchState(JSONObject data) throws JSONException {
        JSONArray list = data.getJSONArray("drivers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject driver = list.getJSONObject(i);
            if (driver.has("image_png_base64")) {
                images.put(driver.getString("image_file"),
                        Base64.getDecoder().decode(driver.getString("image_png_base64")));
                driver.remove("image_png_base64");
            }
            drivers.add(driver);
        }
        dispatch = data.has("dispatch") ? data.getJSONObject("dispatch") : new JSONObject();
        list = data.getJSONArray("rides");
        for (int i = 0; i < list.length(); i++) {
            addRide(list.getJSONObject(i));
        }
    }

    int nextId() {
        return ++seq;
    }

    static String now() {
        return format(new Date());
    }

    /** The pickup-time format Ride parses (device time zone). */
    static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    // ---- drivers

    static int driverId(JSONObject driver) {
        return driver.optJSONObject("config").optInt("DriverID");
    }

    JSONObject driverByEmail(String email) {
        for (JSONObject driver : drivers) {
            if (driver.optString("email").equalsIgnoreCase(email)) {
                return driver;
            }
        }
        return null;
    }

    JSONObject driverById(String id) {
        for (JSONObject driver : drivers) {
            if (String.valueOf(driverId(driver)).equals(id)) {
                return driver;
            }
        }
        return null;
    }

    String issueToken(JSONObject driver) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, driver);
        return token;
    }

    String imageUrl(JSONObject driver) {
        String file = driver.optString("image_file");
        return images.containsKey(file) ? baseUrl + "DriverImages/" + file : "";
    }

    /** The config answer: the driver's config values plus the whole URL of the driver image. */
    JSONObject config(JSONObject driver) throws JSONException {
        JSONObject config = new JSONObject(driver.getJSONObject("config").toString());
        config.put("driverImage", imageUrl(driver));
        return config;
    }

    // ---- rides

    /**
     * Adds a ride given in the data file's form: "pickup_in_minutes" (from now) becomes
     * "pickup_time", stops are given as plain addresses and are filled out to the Stop shape, and
     * the keys Ride requires get empty defaults. "driver_id" assigns it; without it the job is
     * unassigned and can be offered.
     */
    JSONObject addRide(JSONObject ride) throws JSONException {
        String confirmation = ride.getString("confirmation_number");
        if (ride.has("pickup_in_minutes")) {
            long at = new Date().getTime() + ride.getLong("pickup_in_minutes") * 60000L;
            ride.put("pickup_time", format(new Date(at)));
            ride.remove("pickup_in_minutes");
        }
        Object[] defaults = {"status", "New", "paymenttype_id", "1", "affiliate_number", "",
                "confirmation_to_show", confirmation, "account_id", "0", "account_name", "",
                "passengers", "1", "packages", "0", "comment", "", "driver_ack", "", "ccid", 0};
        for (int i = 0; i < defaults.length; i += 2) {
            if (!ride.has((String) defaults[i])) {
                ride.put((String) defaults[i], defaults[i + 1]);
            }
        }
        for (String key : new String[]{"driver_options", "ride_options", "charges", "stops"}) {
            if (!ride.has(key)) {
                ride.put(key, new JSONArray());
            }
        }
        List<JSONObject> stops = new ArrayList<>();
        JSONArray given = ride.getJSONArray("stops");
        for (int i = 0; i < given.length(); i++) {
            stops.add(stop(confirmation, given.getJSONObject(i)));
        }
        setStops(ride, stops);
        updateTotal(ride);
        rides.put(confirmation, ride);
        return ride;
    }

    /** A stop in the shape Stop(JSONObject) reads, from a plain address with coordinates. */
    JSONObject stop(String confirmation, JSONObject plain) throws JSONException {
        JSONObject address = new JSONObject();
        for (String key : new String[]{"address", "streetNumber", "streetName", "city", "state", "zip", "zone"}) {
            address.put(key, plain.optString(key, ""));
        }
        address.put("country", plain.optString("country", "US"));
        address.put("timezone", plain.optString("timezone", "America/New_York"));
        address.put("latitude", plain.getDouble("latitude"));
        address.put("longitude", plain.getDouble("longitude"));
        JSONObject stop = new JSONObject();
        stop.put("ID", plain.optString("ID", String.valueOf(nextId())));
        stop.put("Active", "true");
        stop.put("ConfirmationNumber", confirmation);
        stop.put("AreaTypeID", plain.optString("AreaTypeID", "1"));
        stop.put("WaitTime", plain.optString("WaitTime", "0"));
        stop.put("Comment", plain.optString("Comment", ""));
        stop.put("Version", "1");
        stop.put("WaitTimeStart", plain.optString("WaitTimeStart", ""));
        stop.put("WaitTimeEnd", plain.optString("WaitTimeEnd", ""));
        stop.put("DistanceThreshold", plain.optLong("DistanceThreshold", 0));
        stop.put("Address", address);
        return stop;
    }

    static List<JSONObject> stops(JSONObject ride) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray stops = ride.getJSONArray("stops");
        for (int i = 0; i < stops.length(); i++) {
            list.add(stops.getJSONObject(i));
        }
        return list;
    }

    /** Stores the stops in order, numbering StopOrder from 0 (the pickup) up. */
    static void setStops(JSONObject ride, List<JSONObject> stops) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < stops.size(); i++) {
            stops.get(i).put("StopOrder", i);
            array.put(stops.get(i));
        }
        ride.put("stops", array);
    }

    static JSONObject stopById(JSONObject ride, String id) throws JSONException {
        for (JSONObject stop : stops(ride)) {
            if (stop.getString("ID").equals(id)) {
                return stop;
            }
        }
        return null;
    }

    /** "total" is the sum of the ride's charge values. */
    static void updateTotal(JSONObject ride) throws JSONException {
        double total = 0;
        JSONArray charges = ride.getJSONArray("charges");
        for (int i = 0; i < charges.length(); i++) {
            total += charges.getJSONObject(i).optDouble("Value", 0);
        }
        ride.put("total", String.format(java.util.Locale.US, "%.2f", total));
    }

    /** Ride status names as the app sends them ("Car Assign", "EnRoute") become the stored ids. */
    static String statusId(String status) {
        return status.trim().replace(" ", "");
    }

    boolean isDrivers(JSONObject ride, JSONObject driver) {
        return ride != null && ride.has("driver_id") && ride.optInt("driver_id") == driverId(driver);
    }

    /** The driver's current jobs (current = true) or completed jobs (current = false). */
    JSONArray jobs(JSONObject driver, boolean current) {
        JSONArray jobs = new JSONArray();
        for (JSONObject ride : rides.values()) {
            String status = ride.optString("status");
            if (isDrivers(ride, driver) && !GONE.contains(status) && DONE.contains(status) != current) {
                jobs.put(ride);
            }
        }
        return jobs;
    }

    /** A copy of the ride for an offer or assignment message, with the extra keys given. */
    static JSONObject copy(JSONObject ride, Object... extra) throws JSONException {
        JSONObject copy = new JSONObject(ride.toString());
        for (int i = 0; i < extra.length; i += 2) {
            copy.put((String) extra[i], extra[i + 1]);
        }
        return copy;
    }

    /** A JSON object from keys and values; a null value leaves its key out. */
    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
