/*
 * Checks two broadcast paths. Boot completion and user unlock each start DriverService. A
 * DRIVER_RESULT broadcast carrying a job offer puts the offer on screen even when the ride lacks
 * ride_options.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mivetix.tangodriver.services.DriverService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReceiversTest extends DriverAppTest {
	@Test
	public void bootAndUnlockStartTheDriverService() {
		Application application = RuntimeEnvironment.getApplication();
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT}) {
			shadowOf(application).clearStartedServices(); // the application's own start
			application.sendBroadcast(new Intent(action));
			// Idling the main looper delivers the broadcast to its receiver before the started
			// service is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(action, DriverService.class.getName(),
					shadowOf(application).getNextStartedService().getComponent().getClassName());
		}
	}

	@Test
	public void anOfferWithoutRideOptionsIsShown() throws Exception {
		// The ride is copied through its JSON text, so removing ride_options leaves the server's
		// own record untouched.
		JSONObject ride = new JSONObject(server.ride("100241").toString());
		ride.remove("ride_options");
		String offer = new JSONObject().put("Command", "driveraskassignjob").put("Data", ride).put("OfferTimeOut", 30000).toString();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DriverService.DRIVER_RESULT).putExtra("EXTRA_COMMAND", offer));
		host.run(1000);
		assertTrue(host.screen(), host.screen().contains("Job Offer - ") && host.screen().contains("100241"));
	}
}
