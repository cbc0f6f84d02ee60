package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.mivetix.tangodriver.activities.FirstActivity;
import com.mivetix.tangodriver.activities.LandingActivity;
import com.mivetix.tangodriver.launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensLoginForm() {
		System.setProperty("tangodriver.api_url", "http://127.0.0.1:9/");
		System.setProperty("tangodriver.socket_url", "ws://127.0.0.1:9/driverService");
		Host host = new Host();
		Activity activity = host.start(new Intent(RuntimeEnvironment.getApplication(), FirstActivity.class));
		assertEquals(LandingActivity.class, activity.getClass());
		assertTrue(activity.findViewById(R.id.buttonLogin).isShown());
		System.out.println(host.screen());
	}
}
