/*
 * Tests the alert5 I/O server end to end against a stub API that the setup starts on a free port
 * with a user and a password. The runtime points the server at that stub, and setup fails unless
 * the connection point reports online. The tests run in the order fixed by @Order, and each one
 * relies on what the one before it left behind. Area 1 is armed by an I/O command, then the UI
 * selects system 1 and arms all its areas, then an alarm arrives after the stub's tokens expire.
 * The last test stops the stub, so no test can run after it.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.Alert5Api;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Alert5DriverTest {

	/**
	 * Shared by the tests: the third one expires its tokens and reads its counters, and the fourth
	 * one stops it.
	 */
	static Alert5Api api;
	/**
	 * Session key from the login in start, sent with the web requests and used to address this
	 * client's UI state.
	 */
	static String key;

	@BeforeAll
	static void start() throws Exception {
		int port = TestRuntime.freePort();
		api = Alert5Api.start(port, "cliente", "secret");
		TestRuntime.start("ioServers = alert5", "ioServersType.alert5 = alert5", "ioServersIP.alert5 = 127.0.0.1", "ioServersPort.alert5 = " + port,
				"ioServersAuth.alert5.User = cliente", "ioServersAuth.alert5.Password = secret", "ioServersOptions.alert5 = logsize=20");
		TestRuntime.startIoServer("alert5");
		key = TestRuntime.login();
		assertEquals("online", TestRuntime.awaitIo("alert5.connection", "online"));
	}

	/**
	 * Sends a UI key press for client c1, with the dots in the id escaped: ui("1",
	 * "alert5.systems.select") requests /x/virtualremote?1@alert5%2Esystems%2Eselect.c1.
	 */
	private static String ui(String value, String name) throws Exception {
		return TestRuntime.get("/x/virtualremote?" + value + "@" + name.replace(".", "%2E") + ".c1", key).text();
	}

	@Test
	@Order(1)
	void publishesThePanelAndArmsAnAreaByCommand() throws Exception {
		String io = TestRuntime.get("/x/getio?0", key).text();
		assertTrue(io.contains("\"alert5.sys.1.area.2.dev.3.desc\":[") && io.contains("Volumetrico sala"), io);
		assertEquals("Inserimento", SystemState.ioGet("alert5.area.1.command.13.desc"));
		assertEquals("0", SystemState.ioGet("alert5.sys.1.area.1.status.connection"));
		// The reply is only ack, so the area status is awaited separately.
		assertEquals("ack", TestRuntime.get("/x/iocommand?alert5.area.1.command.13=1.c1", key).text());
		assertEquals("1", TestRuntime.awaitIo("alert5.sys.1.area.1.status.connection", "1"));
		// An area 1 command leaves area 2 unarmed, which the next test relies on.
		assertEquals("0", SystemState.ioGet("alert5.sys.1.area.2.status.connection"));
	}

	@Test
	@Order(2)
	void uiKeysSelectTheSystemAndArmAllItsAreas() throws Exception {
		assertEquals("ack", ui("1", "alert5.systems.select"));
		// Selecting system 1 fills this client's area selector with its two areas.
		assertEquals("1,2", SystemState.uiGet(key + "/c1", "alert5.areas.select", "values"));
		assertEquals("ack", ui("1", "alert5.areas.armed"));
		// Area 2, still 0 after the first test, now comes up armed, so the key armed every area of
		// the selected system.
		assertEquals("1", TestRuntime.awaitIo("alert5.sys.1.area.2.status.connection", "1"));
		assertEquals("ack", ui("1", "alert5.systems.list"));
		assertEquals("Apparato 1 - Centrale Nord", SystemState.uiGet(key + "/c1", "alert5.system.sel.name", "value"));
	}

	@Test
	@Order(3)
	void anExpiredTokenIsRefreshedAndTheAlarmComesThrough() throws Exception {
		api.expireTokens();
		api.alarm(2);
		assertEquals("1", TestRuntime.awaitIo("alert5.sys.1.area.1.dev.2.status.alarm", "1"));
		// One refresh and still the single login from startup: the expired token was renewed, not
		// replaced by a new login.
		assertEquals(1, api.refreshes.get());
		assertEquals(1, api.logins.get());
		assertEquals("true", SystemState.uiGet("alert5.dev.2.status.alarm", "visible"));
		// The memory label can turn visible after the device status does, so it is polled up to 50
		// times, 100 ms apart.
		for (int k = 0; k < 50 && !"true".equals(SystemState.uiGet("alert5.area.alarm.mem.label.1", "visible")); k++)
			Thread.sleep(100);
		assertEquals("true", SystemState.uiGet("alert5.area.alarm.mem.label.1", "visible"));
		assertTrue(SystemState.uiGet("alert5.log", "value").contains("Evento: Allarme, Apparato: Centrale Nord, Area: Piano terra, Dispositivo: Finestra cucina"));
	}

	@Test
	@Order(4)
	void aLostServerTakesTheDriverOffline() throws Exception {
		api.stop();
		assertEquals("offline", TestRuntime.awaitIo("alert5.connection", "offline"));
	}
}
