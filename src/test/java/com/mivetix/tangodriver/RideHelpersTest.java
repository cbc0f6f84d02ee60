/*
 * Checks three helpers directly rather than through screens: the schedule of busy spans built from
 * a driver's rides, the web geocoding request used when the device has no geocoder, and the store
 * that keeps a driver's location points until they are sent. The schedule test builds rides from
 * the server's copies with set pickup times and stop counts. The geocoding test swaps the shared
 * HTTP client for one that records request URLs, and the store test sends the kept points once
 * before and once after logging in.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.helper.DriverHelper;
import com.mivetix.tangodriver.helper.GeocoderWrapper;
import com.mivetix.tangodriver.helper.WayStorage;
import com.mivetix.tangodriver.services.events.ottoevents.UserLocationInfoReturned;
import com.mivetix.tangodriver.services.http.HttpClientProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The busy timeline, the web geocoding request and the kept way of a driver. */
public class RideHelpersTest extends DriverAppTest {
	@Test
	public void timelineHasABusySpanPerRideAndDropsACancelledOne() throws Exception {
		// Tasks handed to the async executor are collected in this list instead of being run.
		List<Runnable> directions = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(directions::add); // a directions request never leaves the test
		JSONObject oneStop = ride("100232", "2030-03-04 09:00:00", 1);
		JSONObject noStops = ride("100233", "2030-03-04 11:00:00", 0);
		DriverHelper.calculateSchedule(new JSONArray().put(oneStop).put(noStops));
		assertTrue("no destination, so no directions", directions.isEmpty());

		// 10:30 lies between the 09:00 and 11:00 pickups and is free, while 11:30 is busy, so the
		// 11:00 ride's span lasts past half an hour.
		assertTrue(DriverHelper.isTimeAvailable(at("2030-03-04 10:30:00")));
		assertFalse(DriverHelper.isTimeAvailable(at("2030-03-04 11:30:00")));
		// The second call passes only the now-cancelled ride, and its span goes. The test expects
		// 09:30, from the first call's 09:00 ride, to stay busy, so spans carry over between
		// calls.
		DriverHelper.calculateSchedule(new JSONArray().put(noStops.put("status", "Cancelled")));
		assertTrue(DriverHelper.isTimeAvailable(at("2030-03-04 11:30:00")));
		assertFalse(DriverHelper.isTimeAvailable(at("2030-03-04 09:30:00")));
	}

	@Test
	public void webGeocodingSendsThePlaceNameAsTyped() {
		ShadowGeocoder.setIsPresent(false); // no geocoding service on the device: the web service is asked
		List<String> sent = new ArrayList<>();
		// The wrapper is built by reflection, and its inner client is replaced with one whose GET
		// records the full URL with its query string. The wrapper is then put into
		// HttpClientProvider's static slot so the geocoder uses it.
		Object client = ReflectionHelpers.callConstructor(HttpClientProvider.AsyncHttpClientWrapper.class);
		ReflectionHelpers.setField(client, "mClient", new AsyncHttpClient() {
			@Override
			public RequestHandle get(String url, RequestParams params, ResponseHandlerInterface handler) {
				sent.add(getUrlWithQueryString(true, url, params)); // kept here, not sent
				return null;
			}
		});
		ReflectionHelpers.setStaticField(HttpClientProvider.class, "mClientWrapper", client);
		try {
			Context app = RuntimeEnvironment.getApplication();
			GeocoderWrapper.fromLocationName(app, "245 5th Ave, Brooklyn", 5, new GeocoderWrapper.GeocoderCallback());
			// The second call also passes a bounding box, and it reaches the web service the same
			// way.
			GeocoderWrapper.fromLocationName(app, "Café Grumpy, Park Slope", 5, 40.6, -74.1, 40.8, -73.9,
					new GeocoderWrapper.GeocoderCallback());
		} finally {
			// Clearing the static slot in finally keeps the recording client out of later tests,
			// even if a call throws.
			ReflectionHelpers.setStaticField(HttpClientProvider.class, "mClientWrapper", null);
		}
		// Each call yields one request. Uri.parse decodes the address parameter, so it compares
		// equal to the text as typed, accented letter and commas included.
		assertEquals(2, sent.size());
		assertEquals("245 5th Ave, Brooklyn", Uri.parse(sent.get(0)).getQueryParameter("address"));
		assertEquals("Café Grumpy, Park Slope", Uri.parse(sent.get(1)).getQueryParameter("address"));
	}

	@Test
	public void wayStorageKeepsItsPointsUntilTheServerHasThem() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The store is keyed by driver id; the pushed location and the location update event each
		// add one point.
		WayStorage storage = new WayStorage(app, "1001");
		storage.pushLocation(location(40.6782, -73.9442));
		storage.locationUpdate(new UserLocationInfoReturned(location(40.6790, -73.9450)));

		WayStorage.sendDriverWay(app, "1001", "100231", null); // not logged in yet: the server refuses it
		assertTrue(host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error"), 10000));
		// A refused send leaves both points in the store.
		assertEquals(2, WayStorage.getWayStorageLength("1001"));

		RidesListActivity list = logIn();
		// Once logged in, the same send succeeds: the server holds both points in the order they
		// were added, and the store is emptied.
		WayStorage.sendDriverWay(list, "1001", "100231", null);
		assertTrue(host.runUntil(() -> "Way successfully sent".equals(ShadowToast.getTextOfLatestToast()), 10000));
		JSONArray route = server.route("100231");
		assertEquals(2, route.length());
		assertEquals(40.6790, route.getJSONObject(1).getDouble("Latitude"), 1e-6);
		assertEquals(0, WayStorage.getWayStorageLength("1001"));
	}

	/** The server's ride, at this pickup time, with its first stops only. */
	private static JSONObject ride(String confirmation, String pickup, int stops) throws Exception {
		// A copy is made through the JSON text, so changing status, time and stops does not alter
		// the server's own ride.
		JSONObject ride = new JSONObject(server.ride(confirmation).toString());
		JSONArray all = ride.getJSONArray("stops");
		JSONArray kept = new JSONArray();
		// Throws if stops exceeds the ride's stop count, since JSONArray.get throws JSONException
		// for a missing index.
		for (int i = 0; i < stops; i++) {
			kept.put(all.get(i));
		}
		return ride.put("status", "CarAssign").put("pickup_time", pickup).put("stops", kept);
	}

	private static Date at(String time) throws Exception {
		// Parsed in the default time zone, in the same wall-clock format as the pickup_time values
		// given above.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
	}

	private static Location location(double latitude, double longitude) {
		// Only latitude and longitude are set; time, accuracy and the other fields stay at their
		// defaults.
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}
}
