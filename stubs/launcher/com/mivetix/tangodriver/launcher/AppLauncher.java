/*
 * The README's start command: a launcher that does the host's part and no more. It starts the
 * stand-in dispatch server, boots the app under Robolectric by launching FirstActivity (with the
 * login link when an email and password are given), lets it run against the server, and prints what
 * is on screen each time it changes.
 */
package com.mivetix.tangodriver.launcher;

import android.content.Intent;
import android.net.Uri;

import com.mivetix.tangodriver.activities.FirstActivity;
import com.mivetix.tangodriver.stubserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) {
		if (args.length >= 2) {
			System.setProperty("launcher.email", args[0]);
			System.setProperty("launcher.password", args[1]);
		}
		Result result = new JUnitCore().run(AppLauncher.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		DispatchServer server = DispatchServer.withDefaultData();
		server.start();
		server.useForApp();
		System.out.println("Stand-in server: " + server.getApiUrl() + " and " + server.getSocketUrl());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstActivity.class);
		String email = System.getProperty("launcher.email");
		if (email != null) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("transit-driver://driver-app.example?action=login&email="
					+ Uri.encode(email) + "&password=" + Uri.encode(System.getProperty("launcher.password"))));
		}

		Host host = new Host();
		host.start(intent);
		long end = System.currentTimeMillis() + 1000L * Long.getLong("launcher.seconds", 20);
		String shown = "";
		while (System.currentTimeMillis() < end) {
			String screen = host.screen();
			if (!screen.equals(shown)) {
				System.out.println("---- " + screen);
				shown = screen;
			}
			host.run(250);
		}
		server.stop();
	}
}
