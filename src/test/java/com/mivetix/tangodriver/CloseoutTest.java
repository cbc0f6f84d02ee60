/*
 * Drives two ride closeouts end to end through the app's screens and checks what the dispatch
 * server records. The signed test turns the signature step on, moves the device onto the drop-off,
 * fills and confirms the voucher, then signs. It checks the closeout, the ride status, the route,
 * the uploaded PNG and the ride's move to the past rides. The second test turns signing off and
 * drops off far from the destination, so the app offers to move the destination to the geocoded
 * current location; it then checks the voucher's upper and lower charge limits and the total. The
 * helpers find voucher fields, read charges the server received, draw a stroke and set the
 * geocoder's answer.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetix.tangodriver.activities.PastRidesListActivity;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.activities.SignatureCaptureActivity;
import com.mivetix.tangodriver.activities.VoucherActivity;
import com.mivetix.tangodriver.helper.GeocoderWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

/** Both closeouts run in one app session, the signed one first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloseoutTest extends DriverAppTest {
	/**
	 * Name order decides which test runs first: the names split at "At" versus "Aw", and 't' sorts
	 * before 'w', so this signed closeout runs first.
	 */
	@Test
	public void dropOffAtDestinationGoesThroughVoucherAndSignatureToCompleted() throws Exception {
		// The flag is written into the server's driver config before the app logs in.
		server.driver(EMAIL).getJSONObject("config").put("RequireCloseoutSignature", true);
		RidesListActivity list = logIn();
		// The status change is made at the server; the list shows Dropped Off for the ride only
		// once the app has it, and waitForButton allows up to 15 s.
		server.updateRideStatus("100231", "MadePickup");
		View droppedOff = waitForButton(list, "100231", "Dropped Off");
		host.run(5500); // the first fixes after a login are not kept in the route
		host.moveTo(40.6600, -73.8800);
		host.run(5500); // the app asks for a fix every 5 s
		host.moveTo(40.6455, -73.7765); // at the JFK drop-off, inside its 500 m
		// Gives the app time to handle the drop-off fix before the click.
		host.run(500);

		// Being within range, the click leads straight to the voucher, with no prompt to move the
		// drop-off.
		droppedOff.performClick();
		VoucherActivity voucher = waitFor(VoucherActivity.class);
		// Base Fare is shown but locked, formatted with a dollar sign and two decimals.
		assertFalse(charge(voucher, "Base Fare").isEnabled());
		assertEquals("$65.00", charge(voucher, "Base Fare").getText().toString());
		// The field takes the digits as cents: typing 1250 shows $12.50.
		charge(voucher, "Tolls").setText("1250");
		assertEquals("$12.50", charge(voucher, "Tolls").getText().toString());
		((EditText) voucher.findViewById(R.id.editComments)).setText("Two bags");
		// Submit opens a confirmation listing every charge as "Name: $x.xx", with a blank line
		// between entries; untouched charges show $0.00.
		voucher.findViewById(R.id.buttonSubmit).performClick();
		AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Verify Charges", shadowOf(verify).getTitle().toString());
		String summary = shadowOf(verify).getMessage().toString();
		assertTrue(summary, summary.contains("Base Fare: $65.00\n\nTolls: $12.50\n\nParking: $0.00"));
		// Confirming sends the closeout. The checks below run as soon as the signature screen
		// appears, so the comments, charges, Completed status and route must already be at the
		// server before the driver signs.
		verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		SignatureCaptureActivity signature = waitFor(SignatureCaptureActivity.class);
		JSONObject closeout = server.closeout("100231");
		assertEquals("Two bags", closeout.getString("Comments"));
		// The charge with ID 2 carries 12.5, the dollar value of the 1250 typed.
		assertEquals(12.5, value(closeout.getJSONArray("Charges"), 2), 0.001);
		assertEquals("Completed", server.ride("100231").getString("status"));
		JSONArray route = server.route("100231");
		// The route's last point is the fix taken at the drop-off.
		assertEquals(40.6455, route.getJSONObject(route.length() - 1).getDouble("Latitude"), 1e-6);

		signature.findViewById(R.id.buttonSignatureSubmit).performClick();
		// Lets the toast for the empty signature be posted.
		host.run(300);
		assertEquals("Please sign first", ShadowToast.getTextOfLatestToast());
		// The drawing view is the frame's first child.
		sign(((ViewGroup) signature.findViewById(R.id.signatureFrame)).getChildAt(0));
		signature.findViewById(R.id.buttonSignatureSubmit).performClick();
		waitFor(RidesListActivity.class);
		byte[] png = server.signature("100231");
		// Bytes 1 to 3 of any PNG file spell "PNG", so this checks that the upload is PNG data.
		assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));

		// The completed ride's card must leave the current list within 15 s.
		assertTrue(host.runUntil(() -> card(list, "100231", true) == null, 15000));
		((ListView) list.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
		PastRidesListActivity past = waitFor(PastRidesListActivity.class);
		assertTrue(host.runUntil(() -> card(past, "100231", true) != null, 15000));
	}

	@Test
	public void dropOffAwayFromDestinationMovesItHereAndVoucherKeepsTheLimits() throws Exception {
		// With no signature required, confirming the voucher returns straight to the list (see the
		// check after submit).
		server.driver(EMAIL).getJSONObject("config").put("RequireCloseoutSignature", false);
		RidesListActivity list = logIn();
		// The destination stop has a DistanceThreshold of 300. Base Fare is fixed at 40, Tolls may
		// go up to 50, and Gratuity must lie between 5 and 60.
		server.addRide(new JSONObject("{confirmation_number: '100250', driver_id: 1001, status: 'MadePickup',"
				+ " pickup_in_minutes: -20, customer: {firstName: 'Ana', lastName: 'Ruiz', phone: '718-555-0190'},"
				+ " stops: [{address: '9 Garfield Pl, Brooklyn', latitude: 40.6752, longitude: -73.9780},"
				+ " {address: '1 Wall St, New York', latitude: 40.7074, longitude: -74.0113, DistanceThreshold: 300}],"
				+ " charges: [{ID: 1, DisplayName: 'Base Fare', Modifyable: 0, Viewable: 1, Value: 40},"
				+ " {ID: 2, DisplayName: 'Tolls', Modifyable: 1, Viewable: 1, Value: 0, Limit: 50},"
				+ " {ID: 5, DisplayName: 'Gratuity', Modifyable: 1, Viewable: 1, Value: 0, Limit: 60, LowerLimit: 5}]}"));
		// Makes the app fetch the job list again so the added ride appears.
		server.refreshJobList();
		View droppedOff = waitForButton(list, "100250", "Dropped Off");

		// 3.6 km from 1 Wall St
		deviceAddress("350 Court St", "Brooklyn", 40.678856, -73.990240);
		// The device is well outside the destination's threshold, so the click raises a prompt
		// instead of opening the voucher.
		droppedOff.performClick();
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt's address is the line the geocoder returned, so the dialog comes after the
		// lookup.
		assertEquals("Not in range of drop off. Set drop off to current location at: 350 Court St?",
				shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// after the signed closeout of the test before, this voucher must stay open
		VoucherActivity voucher = waitFor(VoucherActivity.class);
		host.run(500);
		assertTrue(host.current() == voucher);
		// Accepting moved the destination at the server to the geocoded address and coordinates.
		JSONObject destination = server.ride("100250").getJSONArray("stops").getJSONObject(1).getJSONObject("Address");
		assertEquals("350 Court St", destination.getString("address"));
		assertEquals(40.678856, destination.getDouble("latitude"), 1e-5);

		// 7500 cents is $75, above the Tolls limit of 50.
		charge(voucher, "Tolls").setText("7500");
		voucher.findViewById(R.id.buttonSubmit).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Field over limit", shadowOf(alert).getTitle().toString());
		assertEquals("The amount $75 for Tolls exceeds the limit of $50.00", shadowOf(alert).getMessage().toString());
		charge(voucher, "Tolls").setText("2000");
		// Tolls at $20 is within its limit, but Gratuity at $2 is below its LowerLimit of 5.
		charge(voucher, "Gratuity").setText("200");
		voucher.findViewById(R.id.buttonSubmit).performClick();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Field under limit", shadowOf(alert).getTitle().toString());
		assertEquals("The amount $2 for Gratuity must exceed $5.00", shadowOf(alert).getMessage().toString());
		// $8 lies between 5 and 60, so submit now reaches the confirmation.
		charge(voucher, "Gratuity").setText("800");
		voucher.findViewById(R.id.buttonSubmit).performClick();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Verify Charges", shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(RidesListActivity.class);
		JSONArray charges = server.closeout("100250").getJSONArray("Charges");
		assertEquals(20.0, value(charges, 2), 0.001);
		assertEquals(8.0, value(charges, 5), 0.001);
		// The total is 40 base fare plus 20 tolls plus 8 gratuity, which is 68.00.
		assertEquals("68.00", server.ride("100250").getString("total"));
		// Two seconds later the list is still in front and no signature was uploaded, because
		// signing was off.
		host.run(2000);
		assertTrue(host.current() instanceof RidesListActivity);
		assertNull(server.signature("100250"));
		assertTrue(host.runUntil(() -> card(list, "100250", true) == null, 15000));
	}

	/**
	 * Sends one stroke of four touch events 20 ms apart, starting at the current uptime: DOWN at
	 * t, MOVE at t+20 and t+40, UP at t+60.
	 */
	static void sign(View surface) {
		long t = SystemClock.uptimeMillis();
		float[][] path = {{20, 40}, {90, 10}, {160, 60}, {230, 30}};
		for (int i = 0; i < path.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, path[i][0], path[i][1], 0));
		}
	}

	/**
	 * Returns the Value of the first charge with this ID. If no charge has it, an AssertionError
	 * fails the test and shows the whole array.
	 */
	private static double value(JSONArray charges, int id) throws Exception {
		for (int i = 0; i < charges.length(); i++) {
			if (charges.getJSONObject(i).getInt("ID") == id) {
				return charges.getJSONObject(i).getDouble("Value");
			}
		}
		throw new AssertionError("no charge " + id + " in " + charges);
	}

	/** The value field of the voucher's charge with this name. */
	private static EditText charge(VoucherActivity voucher, String name) {
		ViewGroup content = (ViewGroup) voucher.findViewById(R.id.charges_content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View row = content.getChildAt(i);
			// Compares the row's display name exactly, without trimming.
			if (name.equals(((TextView) row.findViewById(R.id.text_display_name)).getText().toString())) {
				return (EditText) row.findViewById(R.id.edit_charge_value);
			}
		}
		throw new AssertionError("no charge " + name);
	}

	/** The device's geocoder answers this address for the current location. */
	static void deviceAddress(String line, String city, double latitude, double longitude) {
		// Reads GeocoderWrapper's private static geocoder. If it is still null, a new one is
		// created and stored there, so the app and the shadow below share one instance.
		Geocoder geocoder = ReflectionHelpers.getStaticField(GeocoderWrapper.class, "mGeocoder");
		if (geocoder == null) {
			geocoder = new Geocoder(RuntimeEnvironment.getApplication());
			ReflectionHelpers.setStaticField(GeocoderWrapper.class, "mGeocoder", geocoder);
		}
		Address address = new Address(Locale.US);
		address.setAddressLine(0, line);
		address.setLocality(city);
		address.setAdminArea("NY");
		address.setCountryName("United States");
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		// Robolectric's shadow makes every getFromLocation call on this geocoder return this one
		// address.
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
	}
}
