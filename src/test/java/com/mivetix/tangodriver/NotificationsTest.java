package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import com.mivetix.tangodriver.helper.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dispatcher notifications and job assignments: the status-bar notification, its sound, the
 * acknowledgement. One flow: the socket keeps the first test's context, as a process keeps its application.
 */
public class NotificationsTest extends DriverAppTest {

	@Test
	public void notificationsAreShownSoundedAndAcknowledged() throws Exception {
		logIn();
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Context app = RuntimeEnvironment.getApplication();

		// while a snooze is on the notification comes without its sound
		Utils.writeIntoInternalStorage(app, "snooze", String.valueOf(System.currentTimeMillis() + 3600000));
		String snoozed = server.sendNotification("Heavy traffic on the BQE");
		assertTrue(host.runUntil(() -> acknowledged(snoozed) && texts().equals(Arrays.asList("Heavy traffic on the BQE")), 10000));
		host.run(1000);
		assertTrue(players.isEmpty());

		Utils.deleteInternalFile(app, "snooze");
		String sounded = server.sendNotification("Airport pickups at Terminal 4");
		assertTrue(host.runUntil(() -> acknowledged(sounded) && texts().contains("Airport pickups at Terminal 4") && played(players), 10000));

		// a notification that comes while the last beep still plays sounds as well (the player
		// takes a call out of turn as a device's does: as an error)
		shadowOf(players.get(0)).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		String first = server.sendNotification("Lane closed on Atlantic Ave");
		String second = server.sendNotification("Lane open again on Atlantic Ave");
		assertTrue(host.runUntil(() -> acknowledged(first) && acknowledged(second), 10000));
		assertTrue(played(players));

		// an assigned job is notified with its number and pickup time
		String assigned = server.assignJob("100241");
		String pickup = new SimpleDateFormat("EEEE h:mm a").format(
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(server.ride("100241").getString("pickup_time")));
		assertTrue(host.runUntil(() -> acknowledged(assigned) && texts().contains("Conf: 100241\n" + pickup), 10000));

		// the notification stopper (written at logout) keeps both quiet; only the notification is acknowledged
		Utils.writeIntoInternalStorage(app, "notificationstopper", "stop");
		String quiet = server.sendNotification("Garage closes at 10");
		String quietAssigned = server.assignJob("100240");
		assertTrue(host.runUntil(() -> acknowledged(quiet), 10000));
		host.run(2000);
		assertFalse(acknowledged(quietAssigned));
		assertEquals(5, texts().size());
	}

	private static boolean played(List<MediaPlayer> players) {
		State state = players.isEmpty() ? null : shadowOf(players.get(0)).getState();
		return state == State.STARTED || state == State.PLAYBACK_COMPLETED;
	}

	private static boolean acknowledged(String id) {
		for (JSONObject notification : server.notifications()) {
			if (notification.optString("notification_id").equals(id)) {
				return notification.optBoolean("acknowledged");
			}
		}
		return false;
	}

	/** The texts of the notifications in the status bar. */
	private static List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (Notification notification : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return texts;
	}
}
