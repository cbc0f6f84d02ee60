/*
 * Calls the app's HTTP client, login provider and reply parsers directly, with no screen started,
 * and checks the callbacks and the data stored at the server. One recorder callback appends
 * "success", "failure" or "finish" to a per-test list, and the tests wait on that list through
 * host.runUntil. logInWithoutScreens logs in through LoginProvider and puts the model in
 * Global.authorizeModel before the job request and the stop upload. The last test feeds refused
 * and token-less replies to the parsers and checks that nothing is overwritten or misread.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;

import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.services.DriverSocketClient;
import com.mivetix.tangodriver.services.TransportationJSONClient;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler.TransportationCallback;
import com.mivetix.tangodriver.services.events.ottoevents.DriverCompletedJobsReceived;
import com.mivetix.tangodriver.services.events.ottoevents.DriverCurrentJobsReceived;
import com.mivetix.tangodriver.services.login.AuthorizeModel;
import com.mivetix.tangodriver.services.login.LoginException;
import com.mivetix.tangodriver.services.login.LoginProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/** The app's HTTP client and the replies it parses, against the stand-in server, without the screens. */
public class HttpCallbacksTest extends DriverAppTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so each test starts with an empty list.
	 */
	private final List<String> events = new ArrayList<>();

	private final TransportationCallback recorder = new TransportationCallback() {
		public void onSuccess(JSONObject data) {
			events.add("success");
		}

		public void onFailure(String message) {
			events.add("failure");
		}

		public void onFinish() {
			events.add("finish");
		}
	};

	private void logInWithoutScreens() {
		// A one-element array lets the anonymous callback store a result in a local variable; it
		// ends up holding either the model or the exception.
		Object[] answer = new Object[1];
		LoginProvider.login(app, EMAIL, PASSWORD, new LoginProvider.Callback() {
			public void onLoginSuccess(AuthorizeModel model, String response) {
				answer[0] = model;
			}

			public void onLoginFailure(LoginException e) {
				answer[0] = e;
			}
		});
		assertTrue(host.runUntil(() -> answer[0] != null, 10000));
		// If login failed, the cast throws ClassCastException and the test stops here.
		Global.authorizeModel = (AuthorizeModel) answer[0];
	}

	@Test
	public void aRequestTheServerAnswersWithAnErrorStillFinishes() {
		// The server has no such image and answers with an error; the client must still call
		// onFinish.
		TransportationJSONClient.get(app, "DriverImages/none.png", recorder);
		assertTrue(events.toString(), host.runUntil(() -> events.contains("finish"), 10000));
		// The list must be exactly failure then finish, with no success.
		assertEquals(Arrays.asList("failure", "finish"), events);
	}

	/** A stop added at 15:30 in a city with an accent: the JSON body keeps both. */
	@Test
	public void anAfternoonStopKeepsItsHourAndItsAccentedCity() throws Exception {
		logInWithoutScreens();
		// Cleared first, so the wait below sees the reply to this request and not an older list.
		Global.allRides = null;
		DriverSocketClient.getCurrentJobs();
		assertTrue(host.runUntil(() -> Global.allRides != null, 10000));
		// get() throws if 100232 is not among the current jobs.
		Ride ride = Arrays.stream(Global.allRides).filter(r -> r.getConfirmationNumber().equals("100232")).findFirst().get();
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Carrera 7 32-16");
		address.setLocality("Bogotá");
		address.setLatitude(4.6177);
		address.setLongitude(-74.0686);
		TransportationJSONClientUsage.addStopStartOAuth(app, ride, address,
				new GregorianCalendar(2026, Calendar.JANUARY, 5, 15, 30, 0), recorder);
		assertTrue(host.runUntil(() -> events.contains("success"), 10000));

		JSONArray stops = server.ride("100232").getJSONArray("stops");
		JSONObject added = null;
		for (int i = 0; i < stops.length(); i++) {
			// If several stops match, the last one is kept; if none does, added stays null and the
			// next line throws.
			if (stops.getJSONObject(i).getJSONObject("Address").getString("address").equals("Carrera 7 32-16")) {
				added = stops.getJSONObject(i);
			}
		}
		assertEquals("Bogotá", added.getJSONObject("Address").getString("city"));
		// The 15:30 start keeps its 24-hour hour, and the seconds come out unpadded as "0".
		assertEquals("2026-01-05 15:30:0", added.getString("WaitTimeStart"));
	}

	@Test
	public void repliesWithoutTheirFieldsAreNotMisread() {
		Ride[] rides = new Ride[0];
		Global.allRides = rides;
		Global.pastRides = rides;
		// A refused reply: Status false and no job data.
		String refused = "{\"Command\":\"drivercurrentjobs\",\"Status\":false,\"Message\":\"Not authorized\"}";
		new DriverCurrentJobsReceived(app, refused);
		new DriverCompletedJobsReceived(app, refused);
		// Arrays compare by identity here, so the parsers must leave the same arrays in place.
		assertEquals(rides, Global.allRides);
		assertEquals(rides, Global.pastRides);

		// An error reply with no token: the token is null, but the state is still read.
		AuthorizeModel denied = AuthorizeModel.fromLine("error=access_denied&state=48213397");
		assertNull(denied.getAccessToken());
		assertEquals("48213397", denied.getState());
	}
}
