/*
 * Records GPS fixes into the Global.activeRoute JSON array while any ride confirmation numbers are
 * active. Each fix is tagged with the active rides and copied to the internal file Route.json at
 * most about every 30 seconds. initializeRouteTracker restores the array from that file when it is
 * null, and must run before appendToRoute or getRideRoute, which read Global.activeRoute directly.
 * sendRideRoute picks the fixes tagged with one confirmation number and uploads them. On success
 * it removes that number from the active set.
 */
package com.mivetix.tangodriver.helper;

import android.content.Context;
import android.location.Location;

import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler;
import com.mivetix.tangodriver.services.http.RequestAction;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteTracker {
	public final static String KEY_ACTIVE = "active_rides";
	public final static String KEY_LATITUDE = "Latitude";
	public final static String KEY_LONGITUDE = "Longitude";
	public final static String KEY_SPEED = "Speed";
	public final static String KEY_TIME_STAMP = "TimeStamp";
	public final static String TAG = "RouteTracker";

	public static void initializeRouteTracker(Context context) {
		// Loads only when the array is null, so later calls keep the route already in memory.
		if (Global.activeRoute == null) {
			if (doesRouteFileExist(context)) {
				Global.activeRoute = getRouteFromFile(context);
			} else {
				Global.activeRoute = new JSONArray();
			}
		}
	}

	/**
	 * Any IO, parse or null-pointer error falls back to an empty array, so the result is never
	 * null.
	 */
	public static JSONArray getRouteFromFile(Context context) {
		Console.wtf(TAG, "getRouteFromFile");
		JSONArray routeToReturn = null;
		try {
			routeToReturn = new JSONArray(
					Utils.returnInternalStorageInfo(context, "Route.json"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException aNPE) {
			aNPE.printStackTrace();
		}

		if (routeToReturn == null)
			routeToReturn = new JSONArray();

		return routeToReturn;
	}

	public static JSONArray getRideRoute(String confirmationNo) {
		JSONArray rideJsonArray = new JSONArray();
		final JSONArray fullJsonArray = Global.activeRoute;
		int fullArraySize = Global.activeRoute.length();
		for (int i = 0; i < fullArraySize; i++) {
			try {
				JSONObject locationUpdateObject = fullJsonArray.getJSONObject(i);
				// A fix with no active_rides key throws here; it is skipped and the loop goes on.
				String activeRides = locationUpdateObject.getString(KEY_ACTIVE);
				// Matches when the number appears anywhere in the tag, for example a fix tagged
				// "A12, B7" is included for "B7".
				if (activeRides.contains(confirmationNo)) {
					rideJsonArray.put(locationUpdateObject);	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return rideJsonArray;
	}

	/**
	 * Copies only latitude, longitude, speed and timestamp from each matching fix and drops the
	 * active_rides tag. A fix missing any of these fields throws before it is put, so it is left
	 * out.
	 */
	public static String getCleanedRideRouteString(String confirmationNo) {
		JSONArray rideJsonArray = new JSONArray();
		final JSONArray fullJsonArray = getRideRoute(confirmationNo);
		int fullArraySize = fullJsonArray.length();
		for (int i = 0; i < fullArraySize; i++) {
			try {
				JSONObject locationUpdateObject = fullJsonArray.getJSONObject(i);
				
				JSONObject newObject = new JSONObject();
				newObject.put(KEY_LATITUDE, locationUpdateObject.getDouble(KEY_LATITUDE));
				newObject.put(KEY_LONGITUDE, locationUpdateObject.getDouble(KEY_LONGITUDE));
				newObject.put(KEY_SPEED, locationUpdateObject.getDouble(KEY_SPEED));
				newObject.put(KEY_TIME_STAMP, locationUpdateObject.getLong(KEY_TIME_STAMP));				
				rideJsonArray.put(newObject);	
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return rideJsonArray.toString();

	}
	
	public static JSONArray getCleanedRideRoute(String confirmationNo) {
		return getRideRoute(confirmationNo);
	}

	/**
	 * Returns the request from sendDriverWay. The callback runs on both success and failure, and
	 * the progress dialog is dismissed in onFinish.
	 */
	public static RequestAction sendRideRoute(final Context context, final String confirmationNumber, Ride ride, final Runnable callback) {
		JSONArray route = getCleanedRideRoute(confirmationNumber);
		return TransportationJSONClientUsage.sendDriverWay(context, confirmationNumber, route, new TransportationJsonResponseHandler.TransportationCallback() {
					
					private void onRequestFinished(String result) {
						Console.wtf(TAG, "onRequestFinished " + result);
						callback.run();
					}

					@Override
					public void onStart() {
						super.onStart();
						Console.wtf(TAG, "pd27 " + context.getClass().getSimpleName());
						ProgressService.showProgress(Global.visibleContext,
							"Sending ride route...");
								
						
					}
		
					@Override
					public void onSuccess(JSONObject response) {
						onRequestFinished("Way successfully sent");
						// Runs after the callback, so the callback still sees this number in the
						// active set.
						Global.activeRideConfirmNos.remove(confirmationNumber);
					}

					@Override
					public void onFailure(String error) {
						onRequestFinished("Error: " + error);
						// On failure the number stays active, so fixes keep being recorded for it.
						Global.closeoutFlag = false;
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
						
						ProgressService.dismissProgress();	
					}
				});	
			}	
	
	/**
	 * Joins the active numbers with ", ": ["A1", "B2"] gives "A1, B2"; a null or empty set gives
	 * "".
	 */
	public static String getActiveRides() {
		String returnString = "";

		if (Global.activeRideConfirmNos != null
				&& Global.activeRideConfirmNos.size() > 0) {
			for (String confirmNo : Global.activeRideConfirmNos) {
				// matches("") is true only for the empty string, so no separator goes before the
				// first number.
				if (!returnString.matches(""))
					returnString += ", ";
				returnString += confirmNo;
			}
		} else {
			returnString = "";
		}

		return returnString;
	}

	public static boolean doesRouteFileExist(Context context) {
		return Utils.checkForFile(context, "Route.json");
	}

	public static boolean isRouteNeeded() {
		if (Global.activeRideConfirmNos != null
				&& Global.activeRideConfirmNos.size() > 0 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing unless at least one ride is active.
	 */
	public static void appendToRoute(Context context, Location location)
	{
		if (isRouteNeeded()) {
			JSONObject locationUpdateObject = new JSONObject();
			GregorianCalendar currentTime = new GregorianCalendar();

			try {
				locationUpdateObject.put(KEY_ACTIVE, getActiveRides());
				locationUpdateObject.put(KEY_LATITUDE, location.getLatitude());
				locationUpdateObject
						.put(KEY_LONGITUDE, location.getLongitude());
				locationUpdateObject.put(KEY_SPEED, location.getSpeed());
				locationUpdateObject.put(KEY_TIME_STAMP,
						currentTime.getTimeInMillis());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// On a JSONException the partly filled object is still appended.
			Global.activeRoute.put(locationUpdateObject);

			// Writes the file when more than 30000 ms have passed since the last write, or at once
			// when none has happened yet. For example, with the last write at 0 s, a fix at 25 s
			// only goes to memory, while one at 31 s writes the whole array and moves the mark to
			// 31 s.
			int dumpTimeInMilliseconds = 30000;
			if (Global.lastRouteDumpTime != null) {
				if (currentTime.getTimeInMillis()
						- Global.lastRouteDumpTime.getTimeInMillis() > dumpTimeInMilliseconds) {
					dumpToFile(context);
					Global.lastRouteDumpTime = currentTime;
				}
			} else {
				dumpToFile(context);
				Global.lastRouteDumpTime = currentTime;
			}
		} else
		{
			// With no active rides the file is deleted, but the in-memory array is kept.
			if (Utils.checkForFile(context, "Route.json"))
				Utils.deleteInternalFile(context, "Route.json");
		}
	}

	/**
	 * Deletes any existing file and writes the whole array again, so the file holds a full
	 * snapshot instead of appended records.
	 */
	private static void dumpToFile(Context context) {
		if (doesRouteFileExist(context)) {
			Utils.deleteInternalFile(context, "Route.json");
		}

		Utils.writeIntoInternalStorage(context, "Route.json",
				Global.activeRoute.toString());
	}

}
