/*
 * Drives LoginProvider and DriverSocketClient directly against the server that DriverAppTest
 * provides, with no activity involved, and waits on host.runUntil because every answer arrives
 * asynchronously. The login helper stores whichever callback fires in the one-slot answer array,
 * and each test casts it to the type it expects. The rides test logs in first and stores the
 * result in Global.authorizeModel before asking the socket for the current jobs.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.services.DriverSocketClient;
import com.mivetix.tangodriver.services.login.AuthorizeModel;
import com.mivetix.tangodriver.services.login.LoginException;
import com.mivetix.tangodriver.services.login.LoginProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's login and socket clients against the stand-in server, without the screens. */
public class ServerTest extends DriverAppTest {
	/**
	 * One slot that the anonymous callbacks can write to. Null means no answer yet, and that is
	 * the condition login polls on.
	 */
	private final Object[] answer = new Object[1];

	private void login(String password) {
		LoginProvider.login(RuntimeEnvironment.getApplication(), EMAIL, password, new LoginProvider.Callback() {
			public void onLoginSuccess(AuthorizeModel model, String response) {
				answer[0] = model;
			}

			public void onLoginFailure(LoginException e) {
				answer[0] = e;
			}
		});
		// Fails the test if neither callback has fired within 10000 ms. A failure where a success
		// was expected shows up later as a ClassCastException at the caller's cast.
		assertTrue(host.runUntil(() -> answer[0] != null, 10000));
	}

	@Test
	public void loginAndCurrentJobsBringBackTheDriversRides() throws Exception {
		login(PASSWORD);
		// Set before getCurrentJobs, so the socket request is made after a completed login.
		Global.authorizeModel = (AuthorizeModel) answer[0];
		DriverSocketClient.getCurrentJobs();
		assertTrue(host.runUntil(() -> Global.allRides != null, 10000));
		// The ids are sorted because the test does not fix the order in which rides arrive. All
		// three ids have the same length, so string order matches numeric order.
		assertArrayEquals(new String[] {"100231", "100232", "100233"},
				Arrays.stream(Global.allRides).map(Ride::getConfirmationNumber).sorted().toArray());
	}

	@Test
	public void wrongPasswordIsRefused() {
		login("wrong");
		assertEquals(LoginException.INVALID_EMAIL_OR_PASSWORD, ((LoginException) answer[0]).getErrorCode());
	}

	/** With no stored password the server refuses the login with a 200; each way of logging in reports it once. */
	@Test
	public void aLoginWithoutAPasswordFailsOnce() {
		List<LoginException> failures = new ArrayList<>();
		LoginProvider.Callback callback = new LoginProvider.Callback() {
			public void onLoginSuccess(AuthorizeModel model, String response) {
			}

			public void onLoginFailure(LoginException e) {
				failures.add(e);
			}
		};
		LoginProvider.login(RuntimeEnvironment.getApplication(), EMAIL, null, callback);
		LoginProvider.loginV2("ServerTest", RuntimeEnvironment.getApplication(), EMAIL, null, callback);
		// Waits for at least two reports, then runs one more second so that a late duplicate would
		// still be counted. The assertion that exactly two arrived means one report per login
		// method.
		assertTrue(host.runUntil(() -> failures.size() >= 2, 10000));
		host.run(1000);
		assertEquals(2, failures.size());
	}
}
