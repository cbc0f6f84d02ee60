/*
 * Exercises the rides list screen against the fake server: how current jobs split into In Progress
 * and Upcoming, and how the list follows pulls, server refreshes and pushed statuses. It also
 * covers the duty switch, the navigation drawer and the screens it opens, snooze, the completed
 * jobs screen and the rides map. Most tests start from listWithCards, change the server's rides or
 * the driver's duty, and poll the screen through shown and texts, which join the text of every
 * visible text view. Tests that change shared server data restore it in finally blocks, and settle
 * is called before each new refresh so the reply is not dropped by the screen.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.mivetix.tangodriver.activities.PastRidesListActivity;
import com.mivetix.tangodriver.activities.ProfileActivity;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.activities.RidesMapActivity;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.NavDrawerItem;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.DriverCompletedJobsReceived;
import com.mivetix.tangodriver.services.events.ottoevents.DriverCurrentJobsReceived;
import com.mivetix.tangodriver.services.events.ottoevents.EnableButtonsRequest;
import com.mivetix.tangodriver.view.RideView;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Jobs 4 to 8: the rides list, duty, the drawer, the completed jobs and the map. */
public class RidesListTest extends DriverAppTest {
	/**
	 * The time limit passed to every runUntil call in this class.
	 */
	private static final long WAIT = 20000;

	@Test
	public void currentJobsAreListedInProgressAndUpcomingByPickupTime() {
		// 100231 is EnRoute and so sits under In Progress. 100232 and 100233 are upcoming, with
		// 100232 first as the earlier pickup, and the completed 100218 appears in neither section.
		Activity list = listWithCards();
		String active = texts(list.findViewById(R.id.ride_list_active_jobs_container_LL));
		String upcoming = texts(list.findViewById(R.id.ride_list_inactive_jobs_container_LL));
		assertTrue(active, active.startsWith("In Progress") && active.contains("100231") && active.contains("En Route"));
		assertFalse(active, active.contains("100232") || active.contains("100233"));
		assertTrue(upcoming, upcoming.startsWith("Upcoming") && upcoming.indexOf("100232") < upcoming.indexOf("100233"));
		assertFalse(upcoming, upcoming.contains("100231") || upcoming.contains("100218"));
	}

	@Test
	public void listFollowsTheServerOnPullAndOnTheServersRefresh() throws Exception {
		Activity list = listWithCards();
		// The server's ride is changed in place, and autoRefresh makes the list fetch the current
		// jobs again, as a pull would.
		PtrFrameLayout pull = (PtrFrameLayout) list.findViewById(R.id.container);
		try {
			server.ride("100233").put("status", "Cancelled");
			settle(pull);
			pull.autoRefresh();
			assertTrue(host.runUntil(() -> !shown(list).contains("100233"), WAIT));

			server.ride("100233").put("status", "CarAssign");
			settle(pull);
			// Here the reload is started from the server's side rather than by a pull.
			server.refreshJobList();
			assertTrue(host.runUntil(() -> shown(list).contains("100233"), WAIT));

			// With every current job completed, the list shows the no-rides panel and hides the
			// scroll view that holds the cards.
			for (String conf : new String[] {"100231", "100232", "100233"}) {
				server.ride(conf).put("status", "Completed");
			}
			settle(pull);
			pull.autoRefresh();
			assertTrue(host.runUntil(() -> list.findViewById(R.id.ride_list_ptr_norides_LL).isShown(), WAIT));
			assertFalse(list.findViewById(R.id.internal_scroll_view).isShown());
		} finally {
			// The fixture statuses are restored even when an assertion fails, since the other
			// tests expect them.
			server.ride("100231").put("status", "EnRoute");
			server.ride("100232").put("status", "CarAssign");
			server.ride("100233").put("status", "CarAssign");
		}
		// The restored jobs are pulled once more, so the list ends up showing them again.
		settle(pull);
		pull.autoRefresh();
		assertTrue(host.runUntil(() -> shown(list).contains("100231"), WAIT));
	}

	@Test
	public void statusPushedByTheServerMovesItsCard() {
		Activity list = listWithCards();
		try {
			// The pushed status moves 100232 into In Progress, after 100231 which is already
			// there.
			server.updateRideStatus("100232", "EnRoute");
			assertTrue(host.runUntil(() -> texts(list.findViewById(R.id.ride_list_active_jobs_container_LL)).contains("100232"), WAIT));
			String active = texts(list.findViewById(R.id.ride_list_active_jobs_container_LL));
			assertTrue(active, active.indexOf("100231") < active.indexOf("100232"));
			assertFalse(texts(list.findViewById(R.id.ride_list_inactive_jobs_container_LL)).contains("100232"));
		} finally {
			// Pushing CarAssign back returns the card to Upcoming and leaves the server as the
			// other tests expect.
			server.updateRideStatus("100232", "CarAssign");
		}
		assertTrue(host.runUntil(() -> texts(list.findViewById(R.id.ride_list_inactive_jobs_container_LL)).contains("100232"), WAIT));
	}

	@Test
	public void dutyControlTurnsDutyOffAndOnThroughTheServer() {
		Activity list = listWithCards();
		View duty = list.findViewById(R.id.dutyControl);
		// The duty control shows one of its two children, state_enabled or state_disabled, and the
		// driver starts on duty.
		assertTrue(host.runUntil(() -> visible(duty, R.id.state_enabled), WAIT));

		duty.performClick();
		assertTrue(host.runUntil(() -> visible(duty, R.id.state_disabled), WAIT));
		// The server's driver record is checked as well as the screen, so a change shown only
		// locally would fail.
		assertFalse(server.driver(EMAIL).optBoolean("on_duty"));
		assertEquals("You have been set OFF DUTY", ShadowToast.getTextOfLatestToast());

		duty.performClick();
		assertTrue(host.runUntil(() -> visible(duty, R.id.state_enabled), WAIT));
		assertTrue(server.driver(EMAIL).optBoolean("on_duty"));
	}

	@Test
	public void dutyRefusedByTheServerShowsDutyError() {
		Activity list = listWithCards();
		View duty = list.findViewById(R.id.dutyControl);
		// setDuty puts the driver off duty on the server first. holdDuty then makes the server
		// refuse going on duty, with this reason.
		server.setDuty(EMAIL, false, null);
		assertTrue(host.runUntil(() -> visible(duty, R.id.state_disabled), WAIT));
		server.holdDuty(EMAIL, "Vehicle inspection due");
		try {
			duty.performClick();
			// Waits for an alert titled Duty Error. Its message carries the server's reason, and
			// both the control and the server stay off duty.
			assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "Duty Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), WAIT));
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(alert.isShowing());
			assertEquals("Vehicle inspection due", shadowOf(alert).getMessage().toString());
			assertTrue(visible(duty, R.id.state_disabled));
			assertFalse(server.driver(EMAIL).optBoolean("on_duty"));
		} finally {
			// The hold is lifted before duty is set on again, so the shared driver ends as the
			// other tests expect.
			server.holdDuty(EMAIL, null);
			server.setDuty(EMAIL, true, null);
		}
	}

	@Test
	public void drawerShowsTheDriver() {
		Activity list = listWithCards();
		// The drawer header shows the logged-in driver's names, car number and the app version.
		assertEquals("Sam", ((TextView) list.findViewById(R.id.textFirstName)).getText().toString());
		assertEquals("Rivera", ((TextView) list.findViewById(R.id.textLastName)).getText().toString());
		assertTrue(((TextView) list.findViewById(R.id.textCarNumber)).getText().toString().endsWith("T-42"));
		assertTrue(((TextView) list.findViewById(R.id.text_version)).getText().toString().matches("Version \\S+"));
		ImageView image = (ImageView) list.findViewById(R.id.imageDriver);
		assertTrue(host.runUntil(() -> image.getDrawable() != null, WAIT));
		// Universal Image Loader memory cache keys add a size suffix after the URL, so the key is
		// matched by prefix.
		String url = server.getApiUrl() + "DriverImages/driver-1001.png";
		assertTrue(ImageLoader.getInstance().getMemoryCache().keys().toString(),
				ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(key -> key.startsWith(url)));
	}

	@Test
	public void snoozeForEachTimeAndCancel() throws Exception {
		Activity list = listWithCards();
		View snooze = list.findViewById(R.id.menu_link_snooze);
		TextView label = (TextView) list.findViewById(R.id.snoozeButtonTV);
		// Item i of the snooze dialog snoozes for hours[i] hours.
		int[] hours = {1, 2, 4, 8};
		for (int i = 0; i < hours.length; i++) {
			snooze.performClick();
			host.run(100);
			AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Snooze Notification Sounds", shadowOf(choice).getTitle().toString());
			// The deadline is stored in internal storage as milliseconds. With before taken just
			// ahead of the click, item 2 expects before + 4 × 3,600,000 ms, within 5 s.
			long before = System.currentTimeMillis();
			shadowOf(choice).clickOnItem(i);
			host.run(100);
			long deadline = Long.parseLong(Utils.returnInternalStorageInfo(list, "snooze"));
			assertEquals(before + hours[i] * 3600000L, deadline, 5000);
			assertTrue(Utils.isSnoozeActive());
			assertEquals("Cancel Snooze", label.getText().toString());

			// A second click while snoozed cancels the snooze: the stored file is removed and the
			// label returns to Snooze.
			snooze.performClick();
			host.run(100);
			assertFalse(Utils.isSnoozeActive());
			assertFalse(Utils.checkForFile(list, "snooze"));
			assertEquals("Snooze", label.getText().toString());
		}
	}

	@Test
	public void drawerOpensProfile() {
		RidesListActivity list = listWithCards();
		list.findViewById(R.id.menu_link_profiles).performClick();
		waitFor(ProfileActivity.class);
	}

	@Test
	public void completedJobsFromTheDrawerFollowPullAndDuty() throws Exception {
		RidesListActivity list = listWithCards();
		ListView items = (ListView) list.findViewById(R.id.list_slidermenu);
		// With the heat map off, item 1 of the drawer is Completed Jobs. The row view is made from
		// the adapter so its title can be checked before the click.
		View item = items.getAdapter().getView(1, null, items);
		assertEquals("Completed Jobs", ((TextView) item.findViewById(R.id.title)).getText().toString());
		items.performItemClick(item, 1, 1);
		PastRidesListActivity past = waitFor(PastRidesListActivity.class);
		assertTrue(host.runUntil(() -> shown(past).contains("100224"), WAIT));
		String completed = shown(past);
		assertTrue(completed, completed.startsWith("Completed") && completed.contains("100218"));
		assertFalse(completed, completed.contains("100231"));
		host.run(1000); // the screen drops a re-sort within 500 ms of the last one
		try {
			// Cancelling a completed job on the server removes it from the completed list on the
			// next pull, while the other completed jobs stay.
			server.ride("100224").put("status", "Cancelled");
			((PtrFrameLayout) past.findViewById(R.id.container)).autoRefresh();
			assertTrue(host.runUntil(() -> !shown(past).contains("100224"), WAIT));
			assertTrue(shown(past).contains("100218"));
		} finally {
			server.ride("100224").put("status", "Completed");
		}
		// The completed jobs screen has its own duty control, which also goes through the server.
		View duty = past.findViewById(R.id.dutyControl);
		assertTrue(host.runUntil(() -> visible(duty, R.id.state_enabled), WAIT));
		duty.performClick();
		assertTrue(host.runUntil(() -> visible(duty, R.id.state_disabled), WAIT));
		assertFalse(server.driver(EMAIL).optBoolean("on_duty"));
		duty.performClick();
		assertTrue(host.runUntil(() -> visible(duty, R.id.state_enabled), WAIT));
		assertTrue(server.driver(EMAIL).optBoolean("on_duty"));
	}

	@Test
	public void mapCentresOnTheDeviceAndMarksEveryStop() {
		RidesListActivity list = listWithCards();
		// The map opens from the list's options menu.
		shadowOf(list).clickMenuItem(R.id.action_gotomap);
		RidesMapActivity mapScreen = waitFor(RidesMapActivity.class);
		GoogleMap map = map(mapScreen);
		host.moveTo(40.6900, -73.9800);
		// The camera target is expected to equal the device's new position.
		assertTrue(host.runUntil(() -> map.getCameraPosition().target.latitude == 40.6900, WAIT));
		assertEquals(-73.9800, map.getCameraPosition().target.longitude, 1e-6);

		// Seven markers: a pickup and a drop-off for each of the three jobs, plus the one middle
		// stop of 100232, each titled by job and role.
		assertTrue(host.runUntil(() -> map.getMarkers().size() == 7, WAIT));
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList(
				"Job 100231 Pickup", "Job 100231 Dropoff", "Job 100232 Pickup", "Job 100232 Stop 1",
				"Job 100232 Dropoff", "Job 100233 Pickup", "Job 100233 Dropoff")));
		// titles was built by iterating getMarkers, so the same index picks that stop's marker,
		// provided the order does not change.
		Marker stop = map.getMarkers().get(titles.indexOf("Job 100232 Stop 1"));
		assertEquals(40.7033, stop.getPosition().latitude, 1e-6);
	}

	@Test
	public void repliesWithoutDataLeaveTheCurrentAndCompletedJobsAsTheyAre() {
		RidesListActivity list = listWithCards();
		// A reply with a failed Result and no jobs is posted straight onto the event bus, as if
		// the current jobs request had returned it, and the list must keep its cards.
		String error = "{\"Result\":{\"Status\":false,\"Message\":\"Session expired\"}}";
		DriverCurrentJobsReceived current = new DriverCurrentJobsReceived(list, "");
		current.setMessage(error);
		GlobalEventBus.getInstance().post(current);
		host.run(1000);
		assertTrue(shown(list).contains("100231") && shown(list).contains("100233"));

		ListView items = (ListView) list.findViewById(R.id.list_slidermenu);
		// performItemClick with a null view still reaches the drawer's listener by position.
		items.performItemClick(null, 1, 1);
		PastRidesListActivity past = waitFor(PastRidesListActivity.class);
		assertTrue(host.runUntil(() -> shown(past).contains("100224"), WAIT));
		// The same failed reply, posted as completed jobs, must leave the completed list as it is.
		DriverCompletedJobsReceived completed = new DriverCompletedJobsReceived(past, "");
		completed.setMessage(error);
		GlobalEventBus.getInstance().post(completed);
		host.run(1000);
		assertTrue(shown(past).contains("100224"));
	}

	@Test
	public void drawerItemsOpenTheirOwnScreenWhicheverFeaturesAreOn() {
		// With the heat map on, Heat Map takes position 1 and Completed Jobs moves to 2. The test
		// expects the Heat Map click to leave the list in front. Global is static, so the flag is
		// reset in finally.
		Global.heatMapEnabled = true;
		try {
			RidesListActivity list = listWithCards();
			ListView items = (ListView) list.findViewById(R.id.list_slidermenu);
			assertEquals("Heat Map", ((NavDrawerItem) items.getAdapter().getItem(1)).getTitle());
			items.performItemClick(null, 1, 1);
			host.run(1000);
			assertSame(list, host.current());
			assertEquals("Completed Jobs", ((NavDrawerItem) items.getAdapter().getItem(2)).getTitle());
			items.performItemClick(null, 2, 2);
			waitFor(PastRidesListActivity.class);
		} finally {
			Global.heatMapEnabled = false;
		}
	}

	@Test
	public void statusCheckersEndWithTheirScreens() {
		RidesListActivity list = listWithCards();
		host.run(1000);
		// Counts the live checker threads once the list has settled. It opens and closes the
		// completed jobs screen twice and recreates the list, and after six seconds it expects the
		// same count, so no closed screen leaves a checker running.
		long running = checkers();
		ListView items = (ListView) list.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < 2; i++) {
			items.performItemClick(null, 1, 1);
			waitFor(PastRidesListActivity.class).onBackPressed();
			waitFor(RidesListActivity.class);
		}
		host.recreate(list); // a configuration change: a new list screen in place of this one
		host.run(6000);
		assertEquals(running, checkers());
	}

	@Test
	public void dutyFromAFocusLinkIsNotSentAgainOnLaterResumes() {
		listWithCards();
		// A focus link that turns duty on is opened over the list. After the driver turns duty off
		// and comes back from the profile screen, the resumed list must not send on-duty again, so
		// the server stays off duty.
		host.start(link("action=focus&on_duty=true"));
		RidesListActivity list = waitFor(RidesListActivity.class);
		View duty = list.findViewById(R.id.dutyControl);
		assertTrue(host.runUntil(() -> visible(duty, R.id.state_enabled), WAIT));
		try {
			duty.performClick();
			assertTrue(host.runUntil(() -> visible(duty, R.id.state_disabled), WAIT));
			list.findViewById(R.id.menu_link_profiles).performClick();
			waitFor(ProfileActivity.class).finish();
			waitFor(RidesListActivity.class);
			host.run(3000);
			assertFalse(server.driver(EMAIL).optBoolean("on_duty"));
		} finally {
			server.setDuty(EMAIL, true, null);
		}
	}

	@Test
	public void cardsGoneFromTheListLeaveTheEventBus() throws Exception {
		RidesListActivity list = listWithCards();
		PtrFrameLayout pull = (PtrFrameLayout) list.findViewById(R.id.container);
		// The card for 100233 is taken before the cancel. Once the refresh drops it, that card
		// must no longer be a handler on the bus, while the card still shown for 100231 is.
		RideView gone = card(list, "100233", false);
		try {
			server.ride("100233").put("status", "Cancelled");
			settle(pull);
			pull.autoRefresh();
			assertTrue(host.runUntil(() -> !shown(list).contains("100233"), WAIT));
			settle(pull);
			assertFalse(cardsOnTheBus().contains(gone));
			assertTrue(cardsOnTheBus().contains(card(list, "100231", true)));
		} finally {
			server.ride("100233").put("status", "CarAssign");
		}
	}

	@Test
	public void jobsArrivingBeforeTheMapIsReadyAreMarkedOnceItIs() {
		RidesListActivity list = listWithCards();
		// The map screen is created and started but not resumed, then a current jobs reply is
		// posted. Markers must appear once the map is ready, and the controller is stopped and
		// destroyed in finally so the screen ends with the test.
		ActivityController<RidesMapActivity> controller = Robolectric.buildActivity(RidesMapActivity.class).create().start();
		try {
			GlobalEventBus.getInstance().post(new DriverCurrentJobsReceived(list, ""));
			GoogleMap map = map(controller.get());
			assertTrue(host.runUntil(() -> map.getMarkers().size() == 7, WAIT));
		} finally {
			controller.stop().destroy();
		}
	}

	/** Logs in and waits for the list to show the three current jobs. */
	private RidesListActivity listWithCards() {
		RidesListActivity list = logIn();
		assertTrue(host.screen(), host.runUntil(() -> shown(list).contains("100233") && shown(list).contains("100231"), WAIT));
		return list;
	}

	/**
	 * Waits as a driver would before the next refresh: the last pull has closed (autoRefresh is
	 * ignored until it has) and the screen has settled. Each job list is handled again 200 ms after
	 * it arrives, so an earlier list must not be replayed over the next one, and the screen drops a
	 * re-sort within 500 ms of the last one, so a list arriving in that window would not be drawn.
	 */
	private void settle(PtrFrameLayout pull) {
		assertTrue("the last pull did not close", host.runUntil(() -> !pull.isRefreshing() && !pull.isAutoRefresh(), WAIT));
		// The second of running covers both the 200 ms replay and the 500 ms window named above.
		host.run(1000);
	}

	/** The screens' status checkers now running. */
	private static long checkers() {
		// Counts live threads by name across the whole process, so a timer thread left by any
		// screen is counted.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.isAlive() && "OnScreenStatusCheckerTimer".equals(thread.getName())).count();
	}

	/** The ride cards registered on the app's event bus. */
	private static List<RideView> cardsOnTheBus() {
		// Reads the bus's private map of handlers by event type; each handler's target field is
		// the subscriber object. It throws a NullPointerException when no handler of
		// EnableButtonsRequest is registered.
		Map<Class<?>, Set<Object>> handlers = ReflectionHelpers.getField(GlobalEventBus.getInstance(), "handlersByType");
		List<RideView> cards = new ArrayList<>();
		for (Object handler : handlers.get(EnableButtonsRequest.class)) {
			Object target = ReflectionHelpers.getField(handler, "target");
			if (target instanceof RideView) {
				cards.add((RideView) target);
			}
		}
		return cards;
	}

	private static boolean visible(View parent, int id) {
		// Checks only the child's own visibility, not whether its parents show it.
		return parent.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static GoogleMap map(FragmentActivity activity) {
		// getMapAsync delivers the map through a callback, and idling the main looper runs that
		// callback. The one-element array then holds the map, or null if the callback has not run.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.job_mapNSB)).getMapAsync(m -> map[0] = m);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		return map[0];
	}

	/** The texts of the rides now shown on the list screen. */
	private static String shown(Activity list) {
		View rides = list.findViewById(R.id.internal_scroll_view);
		// Gives an empty string while the scroll view is hidden, as when the no-rides panel shows,
		// so every job then reads as absent.
		return rides.isShown() ? texts(rides) : "";
	}

	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	/**
	 * Walks the tree depth first in child order, skipping any view that is not VISIBLE together
	 * with its subtree, and adds each text view's trimmed text on its own line.
	 */
	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText().toString().trim()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
