/*
 * Tests the driver's ways in and out of the app. Login works through the landing form, a saved
 * password, a deep link or a broadcast to ExternalReceiver; logout through the drawer, a link or a
 * broadcast; links and broadcasts can also switch duty. The checks read the server's login count,
 * on_duty flag and connected drivers, the saved-password file and the session. Each test ends by
 * finishing its screens. A logout ends the process, so assertAppExits puts in a temporary
 * SecurityManager that turns System.exit into an exception it can check.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.mivetix.tangodriver.activities.LandingActivity;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.helper.EncryptionHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.services.ExternalReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

public class LoginTest extends DriverAppTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Ends the screens this test leaves open. The next test gets a new application and data
	 * directory, but this JVM keeps a live RidesListActivity's status checker thread, which
	 * reconnects the socket whenever it is down, looking for "reloginstop" in this test's
	 * directory: in a later test it would bring the socket back right after the drawer's logout.
	 */
	@After
	public void finishTheScreens() {
		// Finishes the top screen, then runs 100 ms so the one below comes up. The cap of 20 keeps
		// the loop bounded if a screen does not go away.
		for (int i = 0; i < 20 && host.current() != null; i++) {
			host.current().finish();
			host.run(100);
		}
	}

	/**
	 * The landing screen is returned so a test can check that a refused login leaves the same
	 * instance in front.
	 */
	private LandingActivity form(String email, String password) {
		LandingActivity landing = waitFor(LandingActivity.class);
		((EditText) landing.findViewById(R.id.editLoginEmail)).setText(email);
		((EditText) landing.findViewById(R.id.editLoginPassword)).setText(password);
		landing.findViewById(R.id.buttonLogin).performClick();
		return landing;
	}

	/**
	 * Waits up to 20 s for the Save password? dialog, then presses the given button.
	 */
	private void answerSavePassword(int button) {
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save password?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
	}

	private JSONObject savedPassword() throws Exception {
		// The savepassword file holds JSON of the same shape the saved-password test writes.
		return new JSONObject(Utils.returnInternalStorageInfo(app, "savepassword"));
	}

	private boolean onDuty() {
		// A missing on_duty reads as false.
		return server.driver(EMAIL).optBoolean("on_duty");
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() {
		host.start(launch());
		// The count is taken before the empty password; it must not change, so that attempt never
		// reaches the server.
		int logins = server.logins();
		LandingActivity landing = form(EMAIL, "");
		host.run(500);
		assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());
		assertEquals(logins, server.logins());

		form(EMAIL, "wrong");
		assertTrue(host.runUntil(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertSame(landing, host.current());
		assertFalse(new SessionManager(app).isLoggedIn());
	}

	@Test
	public void savedPasswordFillsTheForm() throws Exception {
		// The stored password is encoded with EncryptionHelper, and the form must decode it back
		// to plain text.
		Utils.writeIntoInternalStorage(app, "savepassword", new JSONObject().put("driverID", "1001").put("email", EMAIL)
				.put("appVersion", 1).put("savePassword", true).put("password", EncryptionHelper.encode(PASSWORD)).toString());
		LandingActivity landing = (LandingActivity) host.start(launch());
		assertEquals(EMAIL, ((EditText) landing.findViewById(R.id.editLoginEmail)).getText().toString());
		assertEquals(PASSWORD, ((EditText) landing.findViewById(R.id.editLoginPassword)).getText().toString());
	}

	@Test
	public void loginSavesThePasswordAndOpensTheJobs() throws Exception {
		Utils.writeIntoInternalStorage(app, "reloginstop", "stop"); // left by an earlier logout
		host.start(launch());
		form(EMAIL, PASSWORD);
		answerSavePassword(AlertDialog.BUTTON_POSITIVE);
		waitFor(RidesListActivity.class);
		assertTrue(host.runUntil(() -> host.screen().contains("100233"), 20000));
		assertNotEquals(PASSWORD, savedPassword().getString("password")); // not in plain text
		assertEquals(PASSWORD, EncryptionHelper.decode(savedPassword().getString("password")));
		assertTrue(savedPassword().getBoolean("savePassword"));
		// A successful login removes the stop marker.
		assertFalse(Utils.checkForFile(app, "reloginstop"));
	}

	@Test
	public void dontSaveKeepsNoPasswordAndTheSessionGoesStraightToTheJobs() throws Exception {
		host.start(launch());
		form(EMAIL, PASSWORD);
		answerSavePassword(AlertDialog.BUTTON_NEGATIVE);
		waitFor(RidesListActivity.class);
		assertFalse(savedPassword().getBoolean("savePassword"));
		// Declining stores savePassword false and the literal "nopassword" in place of the
		// password.
		assertEquals("nopassword", savedPassword().getString("password"));

		// The session survives, so launching again skips the landing screen.
		host.start(launch());
		host.run(500);
		assertEquals(RidesListActivity.class, host.current().getClass());
	}

	@Test
	public void logoutFromTheDrawerThenLoginAgainReconnects() {
		logIn().findViewById(R.id.menu_link_logout).performClick();
		waitFor(LandingActivity.class);
		// After the drawer logout the server must see no connected drivers within 5 s.
		assertTrue(host.runUntil(() -> server.connectedDrivers() == 0, 5000));
		assertFalse(new SessionManager(app).isLoggedIn());

		form(EMAIL, PASSWORD);
		answerSavePassword(AlertDialog.BUTTON_NEGATIVE);
		waitFor(RidesListActivity.class);
		// Logging in again must bring exactly one connection back.
		assertTrue(host.runUntil(() -> server.connectedDrivers() == 1, 10000));
	}

	@Test
	public void linksLogInSetDutyAndLogOut() {
		logIn();
		host.start(link("action=focus&on_duty=false"));
		assertTrue(host.runUntil(() -> !onDuty(), 10000));
		host.start(link("action=focus&on_duty=true"));
		assertTrue(host.runUntil(this::onDuty, 10000));

		// The logout link ends the process with exit code 0.
		assertAppExits(() -> host.start(link("action=logout")));
		assertFalse(new SessionManager(app).isLoggedIn());
		assertTrue(host.runUntil(() -> server.connectedDrivers() == 0, 5000));
	}

	@Test
	public void externalBroadcastsLogInSetDutyAndLogOut() {
		Global.consoleOverride = true; // debug mode: the app's console lines reach the log
		broadcast("action=login&email=" + Uri.encode(EMAIL) + "&password=" + PASSWORD);
		waitFor(RidesListActivity.class);
		// Debug logging is switched back off once the login has been checked.
		Global.consoleOverride = false;
		// Even with console lines logged, no log line may contain the password.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(PASSWORD)));
		broadcast("action=focus&on_duty=false");
		assertTrue(host.runUntil(() -> !onDuty(), 10000));
		broadcast("action=focus&on_duty=true");
		assertTrue(host.runUntil(this::onDuty, 10000));

		assertAppExits(() -> broadcast("action=logout"));
		assertFalse(new SessionManager(app).isLoggedIn());
		assertTrue(host.runUntil(() -> server.connectedDrivers() == 0, 5000));
	}

	private void broadcast(String query) {
		// An explicit broadcast to ExternalReceiver with the same URI shape the links use; the 200
		// ms run lets it be handled.
		app.sendBroadcast(new Intent(Intent.ACTION_VIEW, Uri.parse("transit-driver://driver-app.example?" + query))
				.setClass(app, ExternalReceiver.class));
		host.run(200);
	}

	/** A logout restarts the app by ending its process (MagicAppRestart): stop that exit here. */
	@SuppressWarnings("removal")
	private void assertAppExits(Runnable action) {
		// checkPermission allows everything, so the manager blocks only exits. checkExit throws
		// with the status in its message.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The thrown message "exit 0" proves the action called exit with status 0.
			assertEquals("exit 0", assertThrows(SecurityException.class, action::run).getMessage());
		} finally {
			// Removed in finally so later code and the JVM's own exit work normally.
			System.setSecurityManager(null);
		}
	}
}
