package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.RouteTracker;
import com.mivetix.tangodriver.services.DriverService;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class LocationTrackingTest extends DriverAppTest {
	private static List<Double> latitudes(JSONArray points, String key) throws Exception {
		List<Double> out = new ArrayList<>();
		for (int i = 0; i < points.length(); i++) {
			out.add(points.getJSONObject(i).getDouble(key));
		}
		return out;
	}

	/**
	 * Runs until the condition holds, at most the given time, while the device, standing where the
	 * host put it, reports a fix every 5 s as the app asks (the stand-in location manager hands on
	 * a fix only when told to). The app records a route point only at a fix that comes once the
	 * rides are known and the login skip is over, so without these fixes the route would hang on
	 * whichever incidental re-post of the last fix happened to come late enough.
	 */
	private boolean runUntilWithFixes(BooleanSupplier condition, long millis) {
		for (long waited = 0; waited < millis; waited += 5000) {
			if (host.runUntil(condition, 5000)) {
				return true;
			}
			host.moveTo(40.678856, -73.990240); // where Host stands the device
		}
		return condition.getAsBoolean();
	}

	@Test
	public void movesReachTheServerAndTheRideRoute() throws Exception {
		RidesListActivity list = logIn();
		// 100231 is en route, so the route is kept once the fix at login has passed
		File file = new File(list.getFilesDir(), "Route.json");
		assertTrue(runUntilWithFixes(() -> file.exists() && Global.activeRideConfirmNos != null
				&& Global.activeRideConfirmNos.contains("100231"), 30000));
		long written = SystemClock.uptimeMillis(); // Route.json was first written at or before this

		host.run(5000); // the platform hands on a fix at most every 5 s, as the app asks
		host.moveTo(40.71, -73.97);
		// Route.json is rewritten at most every 30 s: the next fix comes over 30 s after the first write
		host.run(written + 30500 - SystemClock.uptimeMillis());
		host.moveTo(40.72, -73.96);
		host.run(500);

		List<Double> sent = latitudes(new JSONArray(server.positions()), "latitude");
		assertEquals(Arrays.asList(40.71, 40.72), sent.subList(sent.size() - 2, sent.size()));
		JSONArray kept = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		List<Double> route = latitudes(kept, "Latitude");
		assertEquals(Arrays.asList(40.71, 40.72), route.subList(route.size() - 2, route.size()));
		assertEquals("100231", kept.getJSONObject(kept.length() - 1).getString(RouteTracker.KEY_ACTIVE));

		// at closeout the ride's route goes up
		RouteTracker.sendRideRoute(list, "100231", null, () -> { });
		assertTrue(host.runUntil(() -> server.route("100231") != null, 20000));
		assertEquals(route, latitudes(server.route("100231"), "Latitude"));

		// the fixes the service keeps for a lost socket do not pile up while it is connected
		DriverService service = host.service(DriverService.class);
		assertTrue(ReflectionHelpers.<List<?>>getField(service, "offlineQueue").size() <= 1);
		// the service started again lets its earlier location requests go
		LocationManager locations = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
		int listening = shadowOf(locations).getLocationUpdateListeners().size();
		list.startService(new Intent(list, DriverService.class));
		host.run(1000);
		assertEquals(listening, shadowOf(locations).getLocationUpdateListeners().size());
		// once the system has stopped the service, no fix reaches it and nothing is sent for it
		host.stopService(DriverService.class);
		host.run(5000);
		int sentBefore = server.positions().size();
		host.moveTo(40.73, -73.95);
		host.run(1000);
		assertEquals(sentBefore, server.positions().size());
	}
}
