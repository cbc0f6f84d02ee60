package com.mivetix.tangodriver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mivetix.tangodriver.activities.FirstActivity;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.launcher.Host;
import com.mivetix.tangodriver.stubserver.DispatchServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * The app against the stand-in server, on the stand-in host. Each test class runs in a fresh JVM
 * (see the pom), so the app's statics and the server start anew for each class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriverAppTest {
	public static final String EMAIL = "driver@example.com";
	public static final String PASSWORD = "tango123";

	protected static DispatchServer server;
	protected Host host;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = DispatchServer.withDefaultData();
			server.start();
			server.useForApp();
		}
	}

	@Before
	public void startHost() {
		host = new Host();
	}

	protected Intent launch() {
		return new Intent(RuntimeEnvironment.getApplication(), FirstActivity.class);
	}

	protected Intent link(String query) {
		return launch().setAction(Intent.ACTION_VIEW).setData(Uri.parse("transit-driver://driver-app.example?" + query));
	}

	/** Logs in through the login link, as the launcher does, and waits for the rides list. */
	protected RidesListActivity logIn() {
		host.start(link("action=login&email=" + Uri.encode(EMAIL) + "&password=" + PASSWORD));
		assertTrue(host.runUntil(() -> host.current() instanceof RidesListActivity, 20000));
		return (RidesListActivity) host.current();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T waitFor(Class<T> type) {
		assertTrue("no " + type.getSimpleName() + " but " + host.current(),
				host.runUntil(() -> type.isInstance(host.current()), 20000));
		return (T) host.current();
	}
}
