package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.DriverLeftStopEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The alert raised when the driver drives away from a stop in progress (its own JVM: one list screen on the bus). */
public class LeftStopAlertTest extends DriverAppTest {
	@Test
	public void stillWaitingKeepsTheStopOpenAndSoundsGoodClosesIt() throws Exception {
		JSONObject stop = addRideWithAStop("100262", "'WaitTimeStart':'2026-01-01 10:00:00'");
		RidesListActivity list = logIn();
		waitForButton(list, "100262", "Passenger Returned");

		answerLeftStopAlert(DialogInterface.BUTTON_NEGATIVE); // Still Waiting
		host.run(3000);
		assertEquals("", stop.getString("WaitTimeEnd"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // the alert may come again
		answerLeftStopAlert(DialogInterface.BUTTON_POSITIVE); // Sounds Good
		assertTrue(host.runUntil(() -> !stop.optString("WaitTimeEnd").isEmpty(), 10000));
	}

	/** The location check finds the driver gone from the stop; the driver answers the alert. */
	private void answerLeftStopAlert(int button) {
		GlobalEventBus.getInstance().post(new DriverLeftStopEvent("100262"));
		host.run(500);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert != null && alert.isShowing());
		assertEquals("Left Stop Alert", String.valueOf(shadowOf(alert).getTitle()));
		alert.getButton(button).performClick();
	}
}
