/*
 * Drives the ride card on the rides list through a logged-in session and checks each action twice:
 * on screen, and in the fake server's record of the ride. A test logs in and finds a card by
 * confirmation number with card, which also expands the card's body. It then taps buttons by their
 * label with tap, confirms any alert with answer, and polls the server's ride status with
 * waitForStatus. Intents sent to other apps are read back with last, which first lets the host run
 * briefly so the launch has been recorded. Rides beyond the shared fixture are added to the server
 * before logging in, so they are on the first list fetched.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetix.tangodriver.activities.DropReservationActivity;
import com.mivetix.tangodriver.activities.RideDetailActivity;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.view.RideView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The ride card's actions on the rides list, each seen in the server's state. */
public class RideCardTest extends DriverAppTest {
	@Test
	public void enRouteCardOpensDetailsDialerAndNavigation() {
		// The card's first child holds a header and a body. A click on the header toggles the
		// body, so the first click collapses the body that card left expanded and the second click
		// shows it again.
		RideView card = card(logIn(), "100231");
		View header = ((ViewGroup) card.getChildAt(0)).getChildAt(0);
		View body = ((ViewGroup) card.getChildAt(0)).getChildAt(1);
		header.performClick();
		assertEquals(View.GONE, body.getVisibility());
		header.performClick();
		assertTrue(body.isShown());

		find(card, ImageView.class, View::hasOnClickListeners).performClick(); // the details arrow
		waitFor(RideDetailActivity.class);
		assertTrue(host.screen(), host.screen().contains("Conf #  100231") && host.screen().contains("Passenger: Dana Okafor"));
		// Finishing the detail screen returns to the list, and the card is fetched again from the
		// list screen now in front rather than reusing the earlier view.
		host.current().finish();
		card = card(waitFor(RidesListActivity.class), "100231");

		tap(card, "Call Dana Okafor");
		// ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
		Intent dial = last();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:718-555-0142", dial.getDataString());

		tap(card, "Directions");
		// Navigation is requested through the maps app's navigation URI, with the pickup address
		// as its query.
		assertEquals("google.navigation:q=245 5th Ave, Brooklyn, NY 11215", last().getDataString());
	}

	@Test
	public void enRouteToOnLocationNeedsTheDriverAtThePickupThenPickedUp() {
		RideView card = card(logIn(), "100231");
		tap(card, "On Location"); // the device is some 850 m from the pickup, the threshold 300 m
		assertEquals("Not close enough to pickup!", ShadowToast.getTextOfLatestToast());
		// After the refusal the host runs for a second, so any request the tap had sent would have
		// reached the server, and the status must still be unchanged.
		host.run(1000);
		assertEquals("EnRoute", status("100231"));

		// Moving the device onto the pickup point brings it within the threshold; the short run
		// lets the new location reach the app before the next tap.
		host.moveTo(40.6747, -73.9819);
		host.run(500);
		tap(card, "On Location");
		waitForStatus("100231", "OnLocation");
		// The card is fetched afresh from list(), which first runs the host for a second, rather
		// than reusing the earlier view.
		tap(card(list(), "100231"), "Made Pickup");
		waitForStatus("100231", "MadePickup");
	}

	@Test
	public void carAssignCardAcknowledgesThenDirectionsGoEnRouteFirstThenCancel() {
		RideView card = card(logIn(), "100232");
		tap(card, "Acknowledge Job");
		// The acknowledgement is seen in the server's ride record, where driver_ack turns
		// non-empty.
		assertTrue(host.runUntil(() -> !server.ride("100232").optString("driver_ack").isEmpty(), 10000));
		// The server records the ack before it answers; the card hides the button only when that
		// answer reaches the main looper, a moment later.
		host.runUntil(() -> text(card, "Acknowledge Job").getVisibility() == View.GONE, 10000);
		assertEquals(View.GONE, text(card, "Acknowledge Job").getVisibility());

		tap(card, "Directions");
		// A short run gives any navigation intent time to be recorded before the test checks that
		// none was.
		host.run(200);
		assertTrue(host.otherApps().isEmpty()); // no navigation before the driver answers the prompt
		// The prompt is a custom dialog, so its yes button is found by id rather than through the
		// AlertDialog button constants.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
		waitForStatus("100232", "EnRoute");
		assertTrue(host.runUntil(() -> !host.otherApps().isEmpty(), 10000));
		assertEquals("google.navigation:q=620 Atlantic Ave, Brooklyn, NY 11217", last().getDataString());

		tap(card(list(), "100232"), "Cancel Job");
		// Cancelling asks for confirmation, and the positive button confirms it.
		answer(DialogInterface.BUTTON_POSITIVE);
		waitForStatus("100232", "Cancelled");
	}

	@Test
	public void goingEnRouteAsksFirstOnlyWhenPickupIsBeyondTheThreshold() throws Exception {
		server.addRide(ride("100252", "CarAssign", "AllowNoShow")); // pickup in 5 min
		RidesListActivity list = logIn();
		// The latest alert is kept so that a tap which raises no warning leaves this same instance
		// as the latest.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(card(list, "100252"), "En Route");
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		waitForStatus("100252", "EnRoute");

		RideView card = card(list(), "100233"); // pickup in 180 min, EnRouteThreshold 60
		tap(card, "En Route");
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pickup time is more than 60 minutes away, are you sure you want to go EnRoute?",
				shadowOf(warning).getMessage().toString());
		// Declining leaves the ride untouched. The second of running lets any request the tap had
		// sent land before the status is checked, and a second tap is then confirmed.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(1000);
		assertEquals("CarAssign", status("100233"));
		tap(card, "En Route");
		answer(DialogInterface.BUTTON_POSITIVE);
		waitForStatus("100233", "EnRoute");
		// this ride does not allow the driver to cancel
		assertTrue(host.runUntil(() -> text(card, "On Location").isShown(), 10000));
		assertFalse(text(card, "Cancel Job").isShown());
	}

	@Test
	public void dropJobSendsTheCommentToDispatch() throws Exception {
		// The ride carries the AllowBailOut option, which this test relies on for the Drop Job
		// button.
		server.addRide(ride("100250", "CarAssign", "AllowBailOut"));
		RideView card = card(logIn(), "100250");
		tap(card, "Drop Job");
		// Confirming the drop opens a separate screen where the comment is entered.
		answer(DialogInterface.BUTTON_POSITIVE);
		DropReservationActivity drop = waitFor(DropReservationActivity.class);
		((EditText) drop.findViewById(R.id.editDropReservationComment)).setText("Flat tire");
		drop.findViewById(R.id.buttonSubmitDropReservation).performClick();
		// The server keeps the submitted bailout on the ride, and the ride goes back to New.
		assertTrue(host.runUntil(() -> server.ride("100250").has("bailout"), 10000));
		assertEquals("Flat tire", server.ride("100250").getJSONObject("bailout").getString("Comment"));
		assertEquals("New", status("100250"));
	}

	@Test
	public void noShowIsReported() throws Exception {
		// The ride is already OnLocation and has AllowNoShow, so the card offers No Show.
		server.addRide(ride("100251", "OnLocation", "AllowNoShow"));
		tap(card(logIn(), "100251"), "No Show");
		answer(DialogInterface.BUTTON_POSITIVE);
		waitForStatus("100251", "NoShow");
	}

	@Test
	public void droppedOffWithNoDestinationYetOffersToSetItHere() throws Exception {
		// The ride is picked up 20 minutes ago and has a single stop, so it has no drop-off yet.
		// Single quotes are swapped for double quotes after the text is built, so the JSON can be
		// written inline without escapes.
		server.addRide(new JSONObject(("{'confirmation_number':'100253','driver_id':1001,'status':'MadePickup',"
				+ "'pickup_in_minutes':-20,'customer':{'firstName':'Kim','lastName':'Lee','phone':'718-555-0190'},"
				+ "'stops':[{'address':'1 Main St, Brooklyn, NY 11201','latitude':40.7033,'longitude':-73.9903}]}").replace('\'', '"')));
		RideView card = card(logIn(), "100253");
		// Sets the street and point the device reports for its position, which the drop-off prompt
		// names.
		CloseoutTest.deviceAddress("350 Court St", "Brooklyn", 40.678856, -73.990240);
		tap(card, "Dropped Off");
		// The prompt is not shown at once, so the test polls for a showing alert before reading
		// its message.
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
		assertEquals("Set drop off to current location at: 350 Court St?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// ---- helpers

	private static JSONObject ride(String confirmation, String status, String option) throws Exception {
		// Builds a ride for driver 1001 with a pickup five minutes away, one driver option set to
		// true, and two stops, a pickup and a drop-off.
		return new JSONObject(("{'confirmation_number':'" + confirmation + "','driver_id':1001,'status':'" + status
				+ "','pickup_in_minutes':5,'customer':{'firstName':'Kim','lastName':'Lee','phone':'718-555-0190'},"
				+ "'driver_options':[{'CI':'" + option + "','Properties':{'Boolean':true}}],"
				+ "'stops':[{'address':'1 Main St, Brooklyn, NY 11201','latitude':40.7033,'longitude':-73.9903},"
				+ "{'address':'2 Main St, Brooklyn, NY 11201','latitude':40.7035,'longitude':-73.9905}]}").replace('\'', '"'));
	}

	/**
	 * Runs the host for a second so pending replies land, then returns the rides list screen in
	 * front.
	 */
	private RidesListActivity list() {
		host.run(1000);
		return waitFor(RidesListActivity.class);
	}

	/**
	 * Looks up the card and fails with the whole screen's text if it is missing. It then expands
	 * the card by clicking its header when the body is collapsed, so every button on it can be
	 * tapped.
	 */
	private RideView card(RidesListActivity list, String confirmation) {
		RideView card = card(list, confirmation, false);
		assertNotNull("no card " + confirmation + " in\n" + host.screen(), card);
		View body = ((ViewGroup) card.getChildAt(0)).getChildAt(1);
		if (body.getVisibility() != View.VISIBLE) {
			((ViewGroup) card.getChildAt(0)).getChildAt(0).performClick();
		}
		return card;
	}

	/**
	 * Fails with the screen's text when the label is absent or not shown, because performClick on
	 * a hidden view would still run its listener.
	 */
	private void tap(View card, String label) {
		TextView button = text(card, label);
		assertTrue("no " + label + " in\n" + host.screen(), button != null && button.isShown());
		button.performClick();
	}

	/**
	 * Clicks the given button of the most recent alert dialog, so an alert must already have been
	 * shown.
	 */
	private void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
	}

	/**
	 * Runs the host for 200 ms and returns the last intent sent to another app; with none sent,
	 * get(-1) throws.
	 */
	private Intent last() {
		host.run(200);
		return host.otherApps().get(host.otherApps().size() - 1);
	}

	/**
	 * optString gives an empty string when the ride has no status.
	 */
	private static String status(String confirmation) {
		return server.ride(confirmation).optString("status");
	}

	/**
	 * Polls the server until the ride reaches the given status, and fails if it does not get there
	 * within the limit.
	 */
	private void waitForStatus(String confirmation, String status) {
		assertTrue(confirmation + " is " + status(confirmation),
				host.runUntil(() -> status.equals(status(confirmation)), 15000));
	}
}
