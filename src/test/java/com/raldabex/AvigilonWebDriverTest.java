/*
 * Runs the avigilonweb I/O server against a local stub web service, configured for plain HTTP, a
 * nonce, a key, a user name and 200 ms polling. The tests run in @Order sequence and share the
 * stub. The first triggers door_1's alarm and acknowledges it, and the second expires the stub's
 * sessions and expects the driver to log in again. The third stops the stub and starts a new one
 * on the same port, and the driver must go offline and then come back online.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.AvigilonWeb;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AvigilonWebDriverTest {

	static AvigilonWeb web;
	static String key;
	/**
	 * Kept so that the third test can restart the stub on the same port.
	 */
	static int port;

	@BeforeAll
	static void start() throws Exception {
		port = TestRuntime.freePort();
		web = AvigilonWeb.start(port, "n0nce", "s3cret-key", "operator", "pw");
		TestRuntime.start("ioServers = avig", "ioServersType.avig = avigilonweb", "ioServersIP.avig = 127.0.0.1", "ioServersPort.avig = " + port,
				"ioServersAuth.avig.Password = pw", "ioServersOptions.avig = usessl=false, usernonce=n0nce, userkey=s3cret-key, username=operator, pollingtime=200");
		TestRuntime.startIoServer("avig");
		key = TestRuntime.login();
		assertEquals("online", TestRuntime.awaitIo("avig.connection", "online"));
	}

	@Test
	@Order(1)
	void publishesTheAlarmsAndTriggersAndAcknowledgesOne() throws Exception {
		String io = TestRuntime.get("/x/getio?0", key).text();
		assertTrue(io.contains("\"avig.door_1.state\":[") && io.contains("\"avig.entree_nord.alarm\":["), io);
		assertEquals("ack", TestRuntime.get("/x/iocommand?avig.door_1.command=trigger.c1", key).text());
		assertEquals("1", TestRuntime.awaitIo("avig.door_1.alarm", "1"));
		assertEquals("active", SystemState.ioGet("avig.door_1.state"));
		// Written straight into the I/O state rather than sent through the web command route.
		SystemState.ioSet("avig.door_1.command", "ack");
		assertEquals("1", TestRuntime.awaitIo("avig.door_1.ack", "1"));
		assertEquals("0", SystemState.ioGet("avig.door_1.alarm"));
	}

	@Test
	@Order(2)
	void anExpiredSessionLogsInAgainWithoutARestart() throws Exception {
		web.expireSessions();
		// Changes state on the stub while its sessions are expired, so picking up the change needs
		// a new login.
		web.state("2", "ACTIVE");
		SystemState.ioSet("avig.door_1.command", "trigger");
		long t = System.currentTimeMillis();
		assertEquals("1", TestRuntime.awaitIo("avig.entree_nord.alarm", "1"));
		assertEquals("1", TestRuntime.awaitIo("avig.door_1.alarm", "1"));
		// Both alarms within 5 s show that the driver recovered by logging in again, without a
		// restart.
		assertTrue(System.currentTimeMillis() - t < 5000);
		// The startup login plus at least one after the expiry.
		assertTrue(web.logins.get() >= 2);
	}

	@Test
	@Order(3)
	void aLostServerTakesTheDriverOfflineUntilItIsBack() throws Exception {
		web.stop();
		assertEquals("offline", TestRuntime.awaitIo("avig.connection", "offline"));
		web = AvigilonWeb.start(port, "n0nce", "s3cret-key", "operator", "pw");
		assertEquals("online", TestRuntime.awaitIo("avig.connection", "online"));
	}
}
