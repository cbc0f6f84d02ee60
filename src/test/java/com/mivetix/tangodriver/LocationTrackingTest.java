package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.RouteTracker;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationTrackingTest extends DriverAppTest {
	private static List<Double> latitudes(JSONArray points, String key) throws Exception {
		List<Double> out = new ArrayList<>();
		for (int i = 0; i < points.length(); i++) {
			out.add(points.getJSONObject(i).getDouble(key));
		}
		return out;
	}

	@Test
	public void movesReachTheServerAndTheRideRoute() throws Exception {
		RidesListActivity list = logIn();
		// 100231 is en route, so the route is kept once the fix at login has passed
		File file = new File(list.getFilesDir(), "Route.json");
		assertTrue(host.runUntil(() -> file.exists() && Global.activeRideConfirmNos.contains("100231"), 20000));

		host.run(5000); // the platform hands on a fix at most every 5 s, as the app asks
		host.moveTo(40.71, -73.97);
		host.run(31000); // Route.json is rewritten at most every 30 s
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
		assertTrue(host.runUntil(() -> server.route("100231") != null, 10000));
		assertEquals(route, latitudes(server.route("100231"), "Latitude"));
	}
}
