package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.view.View;
import android.widget.TextView;

import com.mivetix.tangodriver.activities.RidesListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job offers from the dispatcher: the overlay, the queue, the driver's answers, dismissal, the end of
 * the countdown, radius offers. One flow: the socket keeps the first test's context (as a process keeps
 * its application), so a second test in this class would get its offers on a stale one.
 */
public class OffersTest extends DriverAppTest {

	@Test
	public void offersShowWaitTheirTurnAndTakeTheDriversAnswer() throws Exception {
		addJob("100250", 120);
		addJob("100260", 70);
		addJob("100270", 75);
		addJob("100280", 80);
		addJob("100290", 85);
		addJob("100300", 95);
		addJob("100310", 100);
		addJob("100320", 105);
		RidesListActivity list = logIn();

		// the offer: number, pickup time, addresses, and a countdown that the pie chart follows
		server.offerJob("100241");
		assertTrue(host.runUntil(() -> shown(R.id.button_accept) != null, 10000));
		String screen = host.screen();
		for (String text : new String[] {"100241", pickup("100241"), "9 Garfield Pl, Brooklyn, NY 11215", "1 Wall St, New York, NY 10005"}) {
			assertTrue(text + " in\n" + screen, screen.contains(text));
		}
		assertNull("the ride hides Reject and go off duty", shown(R.id.button_reject_offduty));
		host.run(2000);
		int seconds = Integer.parseInt(((TextView) shown(R.id.text_title)).getText().toString().replace("Job Offer - ", ""));
		assertTrue("seconds left " + seconds, seconds > 0 && seconds < 30);
		ShapeDrawable arc = ReflectionHelpers.getField(shown(R.id.pie_chart), "mArc");
		assertEquals(360f * seconds / 30, ((ArcShape) arc.getShape()).getSweepAngle(), 0.01);

		// two more offers wait; after Reject the one with the earliest pickup comes next
		server.offerJob("100250");
		server.offerJob("100240");
		host.run(2000);
		assertFalse(host.screen().contains("100240"));
		shown(R.id.button_reject).performClick();
		assertTrue(host.runUntil(() -> host.screen().contains("100240") && !host.screen().contains("100241"), 10000));
		host.run(2000);
		assertEquals("one offer at a time", 1, allShown(R.id.button_accept).size());
		assertEquals("100240", ((TextView) shown(R.id.text_confirmation_number)).getText().toString());
		assertEquals(Arrays.asList("100241"), rejected());
		assertNotNull(shown(R.id.button_reject_offduty));

		// Accept: the ride is the driver's, the rides list shows it, the waiting offer is dropped
		shown(R.id.button_accept).performClick();
		assertTrue(host.runUntil(() -> server.ride("100240").optInt("driver_id") == 1001 && shown(R.id.button_accept) == null, 10000));
		assertTrue(host.current() instanceof RidesListActivity);
		assertTrue(host.runUntil(() -> host.screen().contains("100240"), 10000));
		host.run(2000);
		assertNull(shown(R.id.button_accept));

		// the server withdraws an offer
		server.offerJob("100260");
		assertTrue(host.runUntil(() -> shown(R.id.button_accept) != null, 10000));
		server.dismissOffer("100260");
		assertTrue(host.runUntil(() -> shown(R.id.button_accept) == null, 5000));

		// the countdown runs out: the offer closes unanswered
		server.setOfferTimeout(3000);
		server.offerJob("100270");
		server.setOfferTimeout(30000);
		assertTrue(host.runUntil(() -> shown(R.id.button_accept) != null, 10000));
		assertTrue(host.runUntil(() -> shown(R.id.button_accept) == null, 8000));
		assertTrue(server.isOfferOpen("100270"));

		// after a Reject the waiting offer shows; one that comes while it shows waits its turn
		server.offerJob("100300");
		assertTrue(host.runUntil(() -> shown(R.id.button_accept) != null, 10000));
		server.offerJob("100310");
		host.run(2000);
		shown(R.id.button_reject).performClick();
		assertTrue(host.runUntil(() -> host.screen().contains("100310") && !host.screen().contains("100300"), 10000));
		server.offerJob("100320");
		host.run(2000);
		assertEquals("one offer at a time", 1, allShown(R.id.button_accept).size());
		assertEquals("100310", ((TextView) shown(R.id.text_confirmation_number)).getText().toString());
		shown(R.id.button_reject).performClick();
		assertTrue(host.runUntil(() -> host.screen().contains("100320") && !host.screen().contains("100310"), 10000));
		shown(R.id.button_reject).performClick();
		assertTrue(host.runUntil(() -> shown(R.id.button_accept) == null, 5000));

		// a radius offer shows only within its radius of the pickup, and not again once rejected
		host.moveTo(41.2, -73.99); // about 35 miles away
		host.run(1000);
		server.offerRadiusJob("100280", 5);
		host.run(3000);
		assertNull(shown(R.id.button_accept));
		host.moveTo(40.678856, -73.990240); // under a mile away
		host.run(1000);
		server.offerRadiusJob("100280", 5);
		assertTrue(host.runUntil(() -> shown(R.id.button_reject) != null && host.screen().contains("100280"), 10000));
		shown(R.id.button_reject).performClick();
		assertTrue(host.runUntil(() -> shown(R.id.button_reject) == null, 5000));
		server.offerRadiusJob("100280", 5);
		host.run(3000);
		assertNull(shown(R.id.button_accept));

		// Reject and go off duty
		server.offerJob("100290");
		assertTrue(host.runUntil(() -> shown(R.id.button_reject_offduty) != null, 10000));
		shown(R.id.button_reject_offduty).performClick();
		assertTrue(host.runUntil(() -> !server.driver(EMAIL).optBoolean("on_duty") && list.findViewById(R.id.state_disabled).getVisibility() == View.VISIBLE, 10000));
		assertEquals(Arrays.asList("100241", "100300", "100310", "100320", "100290"), rejected());
		assertNull(shown(R.id.button_accept));
	}

	private static void addJob(String confirmation, int minutes) throws Exception {
		server.addRide(new JSONObject().put("confirmation_number", confirmation).put("pickup_in_minutes", minutes)
				.put("customer", new JSONObject().put("firstName", "Ann").put("lastName", "Lee").put("phone", "718-555-0111"))
				.put("stops", new JSONArray()
						.put(new JSONObject().put("address", "1 Court St, Brooklyn, NY 11201").put("latitude", 40.6915).put("longitude", -73.9905))
						.put(new JSONObject().put("address", "1 Wall St, New York, NY 10005").put("latitude", 40.7074).put("longitude", -74.0113))));
	}

	/** The pickup time as the offer shows it, e.g. "Monday 3:05 PM". */
	private static String pickup(String confirmation) throws Exception {
		return new SimpleDateFormat("EEEE h:mm a").format(
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(server.ride(confirmation).getString("pickup_time")));
	}

	private static List<String> rejected() {
		List<String> confirmations = new ArrayList<>();
		for (JSONObject rejection : server.rejections()) {
			confirmations.add(rejection.optString("confirmation_number"));
		}
		return confirmations;
	}

	/** The view with this id in the topmost window now shown that has one (the offer is an overlay window), or null. */
	private static View shown(int id) {
		List<View> views = allShown(id);
		return views.isEmpty() ? null : views.get(views.size() - 1);
	}

	/** The views with this id in the windows now shown, bottom to top. */
	private static List<View> allShown(int id) {
		Object global = ReflectionHelpers.callStaticMethod(
				ReflectionHelpers.loadClass(OffersTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
		List<View> roots = ReflectionHelpers.getField(global, "mViews");
		List<View> views = new ArrayList<>();
		for (View root : new ArrayList<>(roots)) {
			View view = root.isAttachedToWindow() ? root.findViewById(id) : null;
			if (view != null && view.isShown()) {
				views.add(view);
			}
		}
		return views;
	}
}
