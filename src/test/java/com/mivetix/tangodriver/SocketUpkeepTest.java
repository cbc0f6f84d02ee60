package com.mivetix.tangodriver;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mivetix.tangodriver.helper.Global;

import org.junit.Test;

public class SocketUpkeepTest extends DriverAppTest {
	@Test
	public void aDroppedSocketLogsInAgainAndReconnects() {
		logIn();
		assertTrue(host.runUntil(() -> server.connectedDrivers() == 1, 10000));
		String token = Global.authorizeModel.getAccessToken();

		server.dropConnections();
		assertTrue(host.runUntil(() -> server.connectedDrivers() == 0, 2000));
		// the app logs in again (a new token from the server) and connects with it
		assertTrue(host.runUntil(() -> server.connectedDrivers() == 1, 20000));
		assertNotEquals(token, Global.authorizeModel.getAccessToken());
	}
}
