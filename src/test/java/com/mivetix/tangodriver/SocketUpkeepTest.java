package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mivetix.tangodriver.activities.LandingActivity;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.services.DriverServiceException;
import com.mivetix.tangodriver.services.DriverSocketClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class SocketUpkeepTest extends DriverAppTest {
	@Test
	public void aDroppedSocketLogsInAgainAndReconnects() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		logIn();
		assertTrue(host.runUntil(() -> server.connectedDrivers() == 1, 10000));
		String token = Global.authorizeModel.getAccessToken();

		server.dropConnections();
		assertTrue(host.runUntil(() -> server.connectedDrivers() == 0, 2000));
		// the app logs in again (a new token from the server) and connects with it
		assertTrue(host.runUntil(() -> server.connectedDrivers() == 1, 20000));
		assertNotEquals(token, Global.authorizeModel.getAccessToken());

		// the app is swiped away: from here on only the socket's own upkeep logs in
		host.removeTask();
		deviceTimePasses(10000, () -> false); // what the closed screens had scheduled is done

		// the server is out of reach for a minute: one login waits for it, and reconnects once it is back
		int httpPort = Uri.parse(server.getApiUrl()).getPort();
		int socketPort = Uri.parse(server.getSocketUrl()).getPort();
		server.dropConnections();
		server.stop();
		deviceTimePasses(60000, () -> false);
		int logins = server.logins();
		server.start(httpPort, socketPort);
		assertTrue(deviceTimePasses(60000, () -> server.connectedDrivers() == 1));
		deviceTimePasses(30000, () -> false);
		assertEquals(logins + 1, server.logins());

		// the password no longer works: the logins fail, each after a longer wait; after the ninth
		// the login screen is shown
		server.driver(EMAIL).put("password", "changed");
		logins = server.logins();
		server.dropConnections();
		Application application = RuntimeEnvironment.getApplication();
		assertTrue(deviceTimePasses(1200000, () -> {
			boolean loginScreen = false;
			Intent started;
			while ((started = shadowOf(application).getNextStartedActivity()) != null) {
				loginScreen |= started.getComponent() != null && started.getComponent().getClassName().equals(LandingActivity.class.getName());
			}
			return loginScreen;
		}));
		assertEquals(logins + 9, server.logins());

		// the server goes out of reach: a status update that waits for its answer fails at once
		server.stop();
		assertTrue(host.runUntil(() -> !DriverSocketClient.isConnected(), 5000));
		try {
			DriverSocketClient.updateStatus("100232", Ride.RideStatus.EN_ROUTE, () -> { });
			fail("the status update went nowhere");
		} catch (DriverServiceException expected) {
			assertFalse(DriverSocketClient.hasStatusChangedCallback());
		}
	}

	/** Device time passes in 2 s steps, the app's network threads getting their answers, until done holds. */
	private static boolean deviceTimePasses(long millis, BooleanSupplier done) throws InterruptedException {
		for (long waited = 0; waited < millis; waited += 2000) {
			if (done.getAsBoolean()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}
}
