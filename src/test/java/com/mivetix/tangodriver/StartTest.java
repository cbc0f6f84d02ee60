/*
 * Launching the app through DriverAppTest's launch() must open LandingActivity with its login
 * button visible, and DriverService must be running.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivetix.tangodriver.activities.LandingActivity;
import com.mivetix.tangodriver.services.DriverService;

import org.junit.Test;

public class StartTest extends DriverAppTest {
	@Test
	public void launcherOpensLoginFormAndTheServiceRuns() {
		Activity activity = host.start(launch());
		assertEquals(LandingActivity.class, activity.getClass());
		assertTrue(activity.findViewById(R.id.buttonLogin).isShown());
		assertNotNull(host.service(DriverService.class));
	}
}
