/*
 * Walks ride 100232 through its stop buttons on the rides list while moving the device, and checks
 * the result in the ride's JSON on the server. The stops and stop helpers read only that ride. The
 * second test adds its own ride and removes the location fix to show that the stop buttons then
 * change nothing on the server.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.services.BetterLocationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StopsTest extends DriverAppTest {
	/**
	 * The ride that the stops and stop helpers read.
	 */
	private static final String CONF = "100232";

	@Test
	public void madeStopPassengerReturnedNewStopAndDropStop() throws Exception {
		RidesListActivity list = logIn();
		server.updateRideStatus(CONF, "MadePickup");
		View madeStop = waitForButton(list, CONF, "Made Stop");

		// 2.7 km from 55 Water St, whose threshold is 300 m
		madeStop.performClick();
		host.run(500);
		assertEquals("Not close enough to stop location", ShadowToast.getTextOfLatestToast());
		// The refused click left stop 1 untouched, so its WaitTimeStart is still empty.
		assertEquals("", stop(1).getString("WaitTimeStart"));

		// These are the coordinates later given as 55 Water St, so this position is within the
		// stop's threshold. The short run lets the new location reach the app before the click.
		host.moveTo(40.7031, -73.9901);
		host.run(300);
		madeStop.performClick();
		View returned = waitForButton(list, CONF, "Passenger Returned");
		assertTrue(stop(1).getString("WaitTimeStart").length() > 0);
		assertTrue(host.screen().contains("Current Stop\n  55 Water St"));

		CloseoutTest.deviceAddress("55 Water St", "Brooklyn", 40.7031, -73.9901);
		returned.performClick();
		View newStop = waitForButton(list, CONF, "New Stop");
		assertTrue(stop(1).getString("WaitTimeEnd").length() > 0);
		assertEquals(null, button(list, CONF, "Passenger Returned"));

		host.moveTo(40.6950, -73.9950);
		host.run(300);
		// The place given here is the one the Add Stop prompt below must name.
		CloseoutTest.deviceAddress("128 Montague St", "Brooklyn", 40.6950, -73.9950);
		newStop.performClick();
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add Stop at 128 Montague St, Brooklyn?", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The stop count goes from 3 to 4 and the added stop sits at index 2, ahead of the stop
		// that was last.
		assertTrue(host.runUntil(() -> stops().length() == 4, 10000));
		JSONObject added = stop(2);
		assertEquals("128 Montague St", added.getJSONObject("Address").getString("address"));
		assertEquals(40.6950, added.getJSONObject("Address").getDouble("latitude"), 1e-5);
		waitForButton(list, CONF, "Passenger Returned");
		assertTrue(host.screen().contains("Current Stop\n  128 Montague St"));

		waitForButton(list, CONF, "Drop Stop").performClick();
		// Drop Stop removes the added stop. The count returns to 3 and index 2 again holds the
		// stop that followed it.
		assertTrue(host.runUntil(() -> stops().length() == 3, 10000));
		assertEquals("89 E 42nd St, New York, NY 10017", stop(2).getJSONObject("Address").getString("address"));
		waitForButton(list, CONF, "Dropped Off");
	}

	@Test
	public void stopWithNoWaitStartIsTheNextStopAndStopButtonsWaitForAFix() throws Exception {
		// This is the stop's JSON as the server holds it, so the edits below change what the
		// server reports after refreshJobList.
		JSONObject stop = addRideWithAStop("100260", "'DistanceThreshold':300");
		stop.remove("WaitTimeStart"); // the dispatcher sent none for this stop
		RidesListActivity list = logIn();
		View madeStop = waitForButton(list, "100260", "Made Stop");
		View newStop = waitForButton(list, "100260", "New Stop");

		// The static last fix is saved here and restored in finally, so later tests still have a
		// location.
		Object fix = ReflectionHelpers.getStaticField(BetterLocationManager.class, "mLastKnownLocation");
		try {
			ReflectionHelpers.setStaticField(BetterLocationManager.class, "mLastKnownLocation", null); // no fix yet
			madeStop.performClick();
			newStop.performClick();
			host.run(1000);
			assertFalse(stop.has("WaitTimeStart"));
			// Without a fix, Made Stop set no WaitTimeStart and New Stop added no stop, so the
			// count stays at 3.
			assertEquals(3, server.ride("100260").getJSONArray("stops").length());

			stop.put("WaitTimeStart", "2026-01-01 10:00:00");
			server.refreshJobList();
			View returned = waitForButton(list, "100260", "Passenger Returned");
			// Cleared again just before the click, so Passenger Returned also finds no fix.
			ReflectionHelpers.setStaticField(BetterLocationManager.class, "mLastKnownLocation", null);
			returned.performClick();
			host.run(1000);
			assertEquals("", stop.getString("WaitTimeEnd"));
		} finally {
			ReflectionHelpers.setStaticField(BetterLocationManager.class, "mLastKnownLocation", fix);
		}
	}

	private JSONArray stops() {
		try {
			return server.ride(CONF).getJSONArray("stops");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * order is the 0-based index in the ride's stops array.
	 */
	private JSONObject stop(int order) throws Exception {
		return stops().getJSONObject(order);
	}
}
