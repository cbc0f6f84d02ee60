/*
 * Keeps an in-memory schedule of ride time windows and builds from it a sorted list of Start and
 * End markers that answers whether a time is free. calculateSchedule gives new uncancelled rides a
 * one-hour window, drops known rides that are now cancelled, and starts GetScheduleTask to fetch
 * the driving duration from a directions web service. When the task finishes, onPostExecute widens
 * that window and calls buildAvailability again. Other helpers format addresses, detect a running
 * DriverService, and copy the driver's profile from server JSON into SessionManager and the
 * sidebar views.
 */
package com.mivetix.tangodriver.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.services.DriverService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DriverHelper {
    private static final String TAG = "Driver Helper";

    // Hash map for ride times
    private static HashMap<String, Date[]> rideTimes = new HashMap<String, Date[]>();
    /**
     * Time-ordered Start/End markers rebuilt by buildAvailability from rideTimes, which maps each
     * confirmation number to a {pickup, estimated end} pair.
     */
    private static ArrayList<RideTime> availability = new ArrayList<RideTime>();

    /**
     * Joins every address line with ", ", so the lines "1 Main St" and "Springfield" give "1 Main
     * St, Springfield". A max index of -1 gives an empty string.
     */
    public static String formatAddress(Address address) {
	StringBuilder result = new StringBuilder();
	int max = address.getMaxAddressLineIndex();
	for (int i = 0; i <= max; i++) {
	    String line = address.getAddressLine(i);
	    if (result.length() > 0) {
		result.append(", ");
		result.append(line);
	    } else {
		result.append(line);
	    }
	}

	return result.toString();
    }
    
    /**
     * Scans all running services for one whose class name equals DriverService's name.
     */
    public static boolean isMyServiceRunning(Context context) {
	ActivityManager manager = (ActivityManager) context
		.getSystemService(Context.ACTIVITY_SERVICE);
	for (ActivityManager.RunningServiceInfo service : manager
		.getRunningServices(Integer.MAX_VALUE)) {
	    if (DriverService.class.getName().equals(
		    service.service.getClassName())) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Does nothing when context is null. A missing required key makes getString, getBoolean or
     * getJSONArray throw JSONException, which skips every later step and is only logged.
     * DisableLogout defaults to false, driverImage is optional and EnRouteThreshold defaults to 0.
     * Sidebar views are updated only where they exist.
     */
    public static void setDriverVariables(Context context, JSONObject userData) {
	if (context != null) {
	    try {
		SessionManager sessionManager = new SessionManager(context);

		String firstName = userData.getString("FirstName");
		String lastName = userData.getString("LastName");
		String carNumber = userData.getString("CarNumber");

		if (Global.sidebarTextFirstName != null) {
		    Global.sidebarTextFirstName.setText(firstName);
		}
		if (Global.sidebarTextLastName != null) {
		    Global.sidebarTextLastName.setText(lastName);
		}
		if (Global.sidebarTextCarNumber != null) {
		    Global.sidebarTextCarNumber.setText(carNumber);
		}
		sessionManager.setProfileInfo(firstName, lastName, carNumber);
		sessionManager.setLogoutDisabled(userData.optBoolean(
			"DisableLogout", false));
		sessionManager.setCloseout(userData
			.getBoolean("RequireCloseout"));
		sessionManager.setSignature(userData
			.getBoolean("RequireCloseoutSignature"));
		sessionManager.setCompany(userData.getString("CompanyID"));
		sessionManager.setCarId(userData.getString("CarID"));

		if (userData.has("driverImage")) {
		    sessionManager.setDriverImage(userData
			    .getString("driverImage"));
		}

		int j;

		// Joins the array into a comma-separated string, so ["A","B"] becomes "A,B" and an empty
		// array gives "".
		JSONArray offCustomers = userData.getJSONArray("OffCustomers");
		String customersString = "";
		for (j = 0; j < offCustomers.length(); j++) {
		    if (customersString.length() < 1) {
			customersString += offCustomers.getString(j);
		    } else {
			customersString += "," + offCustomers.getString(j);
		    }
		}
		sessionManager.setOffCustomers(customersString);

		JSONArray offAccounts = userData.getJSONArray("OffAccounts");
		String accountsString = "";
		for (j = 0; j < offAccounts.length(); j++) {
		    if (accountsString.length() < 1) {
			accountsString += offAccounts.getString(j);
		    } else {
			accountsString += "," + offAccounts.getString(j);
		    }
		}
		sessionManager.setOffAccounts(accountsString);

		// Read in the time to en route
		int timeToEnRouteThreshold = userData.optInt(
			"EnRouteThreshold", 0);
		sessionManager.setEnRouteThreshold(timeToEnRouteThreshold);
	    } catch (JSONException e) {
		Console.wtf(TAG, "problem setting driver variables "
			+ e.getMessage());
		e.printStackTrace();
	    }
	}
    }

    /**
     * A known ride that is now cancelled is removed. A new, uncancelled ride gets a placeholder
     * end and, when it has at least two stops, a directions request. Other rides are left as they
     * are. A JSONException skips the remaining rides and the rebuild.
     */
    public static void calculateSchedule(JSONArray rides) {
	try {
	    for (int i = 0; i < rides.length(); i++) {
		Ride ride = new Ride(rides.getJSONObject(i));

		if (rideTimes.containsKey(ride.getConfirmationNumber())
			&& ride.isCancelled()) {
		    rideTimes.remove(ride.getConfirmationNumber());
		} else if (!rideTimes.containsKey(ride.getConfirmationNumber())
			&& !ride.isCancelled()) {
		    // This is a new ride that isn't cancelled.
		    // Start with a rough one hour estimate
		    Date d[] = { ride.getPickupTime(),
			    new Date(ride.getPickupTime().getTime() + 3600000) };
		    // The placeholder window runs from pickup to pickup plus 3,600,000 ms (one hour) until
		    // a directions result replaces it.
		    rideTimes.put(ride.getConfirmationNumber(), d);

		    // Need to request the time to destination
		    String destinationLat = "";
		    String destinationLon = "";
		    String originLat = "";
		    String originLon = "";

		    // Find the destination we want to calculate the distance to
		    int last = ride.getmStops().length;
		    // With two or more stops, the first stop is the origin and the last is the
		    // destination; a null stop leaves the remaining fields as they were.
		    if (last >= 2) {
			// Read the latitude/longitude from the stops
			try {
			    destinationLat = ""
				    + ride.getmStops()[last - 1].getmLatitude();
			    destinationLon = ""
				    + ride.getmStops()[last - 1].getmLongitude();
			    originLat = "" + ride.getmStops()[0].getmLatitude();
			    originLon = "" + ride.getmStops()[0].getmLongitude();
			} catch (NullPointerException npe) {
			    // Skip when a stop is missing
			    npe.printStackTrace();
			}
		    } else {
			// With fewer than two stops, the ride's own pickup and drop-off coordinates are used.
			try {
			    destinationLat = ride.getDropOffLatitude();
			    destinationLon = ride.getDropOffLongitude();
			    originLat = ride.getPickupLatitude();
			    originLon = ride.getPickupLongitude();
			} catch (NullPointerException e) {
			    // Read the latitude/longitude from the stops
			    destinationLat = ""
				    + ride.getmStops()[last - 1].getmLatitude();
			    destinationLon = ""
				    + ride.getmStops()[last - 1].getmLongitude();
			    originLat = "" + ride.getmStops()[0].getmLatitude();
			    originLon = "" + ride.getmStops()[0].getmLongitude();
			}
		    }
		    // destinationLat stays empty, or null for a ride with fewer than two stops, when no
		    // destination could be read, and then no request is sent.
		    if (destinationLat != null && destinationLat.length() > 0) {
			// Make sure there is a destination
			Location origin = new Location("");
			origin.setLatitude(Double.parseDouble(originLat));
			origin.setLongitude(Double.parseDouble(originLon));

			Location destination = new Location("");
			destination.setLatitude(Double.parseDouble(destinationLat));
			destination.setLongitude(Double.parseDouble(destinationLon));

			GetScheduleTask retrievalTask = new GetScheduleTask();
			retrievalTask.setRide(ride);
			// The task runs asynchronously, so its result reaches rideTimes only later, in
			// onPostExecute. The buildAvailability call below still sees the placeholder end.
			retrievalTask.execute(origin, destination);
		    }
		}
	    }

	    // Rebuilds the markers from the whole map, including placeholder windows for rides whose
	    // directions are still pending.
	    buildAvailability();
	} catch (JSONException e) {
	    e.printStackTrace();
	}
    }

    /**
     * With no markers, any time counts as free. Otherwise d is free only if the last marker
     * before it is an End.
     */
    public static boolean isTimeAvailable(Date d) {
	boolean foundGap = true;
	// This is where we will go through all the available time
	if (availability.size() >= 1) {
	    foundGap = false;
	    // Markers are expected in time order, and the loop keeps the type of the last marker
	    // strictly before d. With Start 9:00 and End 10:00: 9:30 gives false, 10:30 gives true,
	    // and 8:00 gives false because no marker precedes it.
	    for (int i = 0; i < availability.size(); i++) {
		RideTime rt = availability.get(i);
		if (d.after(rt.getTime())) {
		    foundGap = rt.getType().equals(TimeType.End);
		}
	    }
	    return foundGap;
	} else {
	    return foundGap;
	}
    }

    /**
     * Rebuilds the markers one ride at a time, merging overlapping windows so that Start and End
     * alternate; the method is synchronized on the class because both calculateSchedule and
     * onPostExecute call it. Example: with Start 9:00 and End 10:00, a ride from 9:30 to 11:00
     * adds no Start, and its end replaces End 10:00, giving Start 9:00 and End 11:00. A ride from
     * 7:00 to 8:00 is inserted in front, giving four markers.
     */
    public static synchronized void buildAvailability() {
	availability.clear();
	for (Date[] d : rideTimes.values()) {
	    // First thing is to insert the start time
	    boolean insert = true;
	    int index;
	    // Finds the first marker later than the ride's start; if that marker is an End, the start
	    // already lies inside a window and is skipped.
	    for (index = 0; index < availability.size(); index++) {
		RideTime rt = availability.get(index);
		if (d[0].before(rt.getTime())) {
		    if (rt.getType().equals(TimeType.End)) {
			insert = false;
		    }
		    break;
		}
	    }

	    // Don't insert a start right after another start, so starts
	    // don't pile up without an end
	    if (index > 0) {
		RideTime prev = availability.get(index - 1);
		if (prev.getType().equals(TimeType.Start)) {
		    insert = false;
		}
	    }

	    if (insert) {
		availability.add(index, new RideTime(d[0], TimeType.Start));
	    }

	    // Second thing is to insert the end time
	    insert = true;
	    // Same search for the ride's end; a later End means an existing window already covers this
	    // end.
	    for (index = 0; index < availability.size(); index++) {
		RideTime rt = availability.get(index);
		if (d[1].before(rt.getTime())) {
		    if (rt.getType().equals(TimeType.End)) {
			insert = false;
		    }
		    break;
		}
	    }

	    // A preceding end is replaced by the new end
	    if (insert) {
		if (index > 0) {
		    RideTime prev = availability.get(index - 1);
		    if (prev.getType().equals(TimeType.End)) {
			availability.remove(prev);
			index--;
		    }
		}
		availability.add(index, new RideTime(d[1], TimeType.End));
	    }
	}

	Console.d(TAG, availability.toString());
    }

    /**
     * One marker: a time and whether it opens or closes a busy window.
     */
    public static class RideTime {

	private Date time;
	private TimeType type;

	public RideTime(Date time, TimeType type) {
	    this.time = time;
	    this.type = type;
	}

	public Date getTime() {
	    return time;
	}

	public void setTime(Date time) {
	    this.time = time;
	}

	public TimeType getType() {
	    return type;
	}

	public void setType(TimeType type) {
	    this.type = type;
	}

	/**
	 * Renders the marker as a small JSON-like object for the debug log.
	 */
	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();

	    sb.append("{\"time\":\"");
	    sb.append(time.toString());
	    sb.append("\", ");
	    sb.append("\"type\":\"");
	    sb.append(type.toString());
	    sb.append("\"}");

	    return sb.toString();
	}
    }

    /**
     * Fetches the driving duration, in seconds, from origin to destination for one ride; setRide
     * must be called before execute. Any network or JSON failure yields 0.
     */
    static class GetScheduleTask extends AsyncTask<Location, Void, Integer> {
	private Ride ride;

	@Override
	protected Integer doInBackground(Location... locations) {
	    int result = 0;
	    // Origin and destination
	    Location origin = locations[0];
	    Location destination = locations[1];

	    // The request carries both points as "lat,lon" pairs and asks for driving mode.
	    StringBuilder sb = new StringBuilder();

	    sb.append("http://maps.googleapis.com/maps/api/directions/json?");
	    sb.append("origin=");
	    sb.append(Double.toString(origin.getLatitude()));
	    sb.append(",");
	    sb.append(Double.toString(origin.getLongitude()));
	    sb.append("&destination=");
	    sb.append(Double.toString(destination.getLatitude()));
	    sb.append(",");
	    sb.append(Double.toString(destination.getLongitude()));
	    sb.append("&mode=driving&sensor=true");
	    try {

		URL url = new URL(sb.toString());
		HttpURLConnection con = (HttpURLConnection) url
			.openConnection();
		con.setRequestMethod("GET");
		con.setDoOutput(false);
		con.setDoInput(true);

		con.connect();

		InputStream is = con.getInputStream();

		BufferedReader bReader = new BufferedReader(
			new InputStreamReader(is));

		String line = "";
		String response = "";
		while ((line = bReader.readLine()) != null) {
		    response += line;
		}

		bReader.close();
		is.close();

		con.disconnect();

		JSONObject directions = (JSONObject) (new JSONTokener(response))
			.nextValue();

		// Uses the first route and its first leg; duration.value is in seconds.
		JSONArray routes = directions.getJSONArray("routes");
		JSONObject route = routes.getJSONObject(0);
		Console.i("DISTANCE API", route.toString());
		route.getString("summary");

		JSONArray legs = route.getJSONArray("legs");
		JSONObject leg = legs.getJSONObject(0);
		JSONObject duration = leg.getJSONObject("duration");

		result = duration.getInt("value");

	    } catch (MalformedURLException e) {
		e.printStackTrace();
	    } catch (ProtocolException e) {
		e.printStackTrace();
	    } catch (JSONException jex) {
		jex.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
	    // Only a positive duration updates the window: end = pickup + duration × 1000 ms + 900,000
	    // ms. For example, 1,200 s gives pickup plus 35 minutes. The markers are rebuilt in either
	    // case.
	    if (result > 0) {
		Date d[] = {
			ride.getPickupTime(),
			new Date(ride.getPickupTime().getTime() + result * 1000 + 900000) };
		rideTimes.put(ride.getConfirmationNumber(), d);
	    }
	    buildAvailability();
	}

	void setRide(Ride ride) {
	    this.ride = ride;
	}
    }
}
