package com.mivetix.tangodriver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivetix.tangodriver.activities.FirstActivity;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.launcher.Host;
import com.mivetix.tangodriver.stubserver.DispatchServer;
import com.mivetix.tangodriver.view.RideView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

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

	/** The first view under root (root included), depth first, that is a T and passes the test, or null. */
	protected static <T> T find(View root, Class<T> type, Predicate<T> test) {
		if (type.isInstance(root) && test.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The TextView under root whose trimmed text is this, shown or not, or null. */
	protected static TextView text(View root, String text) {
		return find(root, TextView.class, view -> text.equals(view.getText().toString().trim()));
	}

	/** The shown TextView under root whose text is exactly this, or null. */
	protected static TextView shownText(View root, String text) {
		return find(root, TextView.class, view -> view.isShown() && text.equals(view.getText().toString()));
	}

	/** The ride card on the screen with the header "Conf #  conf": found by shownText if shown, else by text. */
	protected static RideView card(Activity screen, String conf, boolean shown) {
		String header = "Conf #  " + conf;
		return find(screen.getWindow().getDecorView(), RideView.class,
				card -> (shown ? shownText(card, header) : text(card, header)) != null);
	}

	/** The shown view with this text on the ride's card (its header shown), or null. */
	protected static View button(Activity screen, String conf, String label) {
		RideView card = card(screen, conf, true);
		return card == null ? null : shownText(card, label);
	}

	protected View waitForButton(Activity screen, String conf, String label) {
		assertTrue("no " + label + " on " + conf + "\n" + host.screen(),
				host.runUntil(() -> button(screen, conf, label) != null, 15000));
		return button(screen, conf, label);
	}

	/** Adds a ride picked up 20 min ago in Brooklyn whose middle stop also has stopFields; returns that stop at the server. */
	protected static JSONObject addRideWithAStop(String conf, String stopFields) throws Exception {
		server.addRide(new JSONObject(("{'confirmation_number':'" + conf + "','driver_id':1001,'status':'MadePickup',"
				+ "'pickup_in_minutes':-20,'customer':{'firstName':'Kim','lastName':'Lee','phone':'718-555-0190'},"
				+ "'stops':[{'address':'1 Main St, Brooklyn, NY 11201','latitude':40.7033,'longitude':-73.9903},"
				+ "{'address':'55 Water St, Brooklyn, NY 11201','latitude':40.7031,'longitude':-73.9901," + stopFields + "},"
				+ "{'address':'2 Main St, Brooklyn, NY 11201','latitude':40.7035,'longitude':-73.9905}]}").replace('\'', '"')));
		return server.ride(conf).getJSONArray("stops").getJSONObject(1);
	}
}
