/*
 * Tests the fire panel driver against a panel stub on a free port: one loop, 200 zones and 200
 * groups, names read from inimprevidia.ini. The tests run in order and share the session key:
 * first published points and commands, then alarms and reset, then going offline while the stub
 * answers with exceptions and coming back online.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.InimPrevidiaPanel;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InimPrevidiaDriverTest {

	static InimPrevidiaPanel panel;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		int port = TestRuntime.freePort();
		panel = InimPrevidiaPanel.start(port);
		TestRuntime.start("ioServers = fire", "ioServersType.fire = inimprevidia", "ioServersIP.fire = 127.0.0.1", "ioServersPort.fire = " + port,
				"ioServersOptions.fire = unitid=1, loopsnumber=1, zonesnumber=200, groupsnumber=200");
		// Only the fire.* name is expected to apply; other.z1 belongs to no server here.
		TestRuntime.write("inimprevidia.ini", "# names\nfire.z1 = Hall\nother.z1 = Not ours\n");
		TestRuntime.startIoServer("fire");
		key = TestRuntime.login();
		assertEquals("online", TestRuntime.awaitIo("fire.connection", "online"));
	}

	@Test
	@Order(1)
	void publishesThePanelAndDisablesAZoneAndADeviceByCommand() throws Exception {
		String io = TestRuntime.get("/x/getio?0", key).text();
		// Points exist up to zone 200, group 200 and device 240 of loop 1; the next two lines
		// check that nothing exists past 200.
		assertTrue(io.contains("\"fire.global.alarm\":[") && io.contains("\"fire.z200.disabled\":[") && io.contains("\"fire.g200.alarm\":[")
				&& io.contains("\"fire.l1.d240.fault\":[") && io.contains("\"fire.ifm4io.16.c4.out\":["), io);
		assertNull(SystemState.ioGet("fire.z201.alarm"));
		assertNull(SystemState.ioGet("fire.g201.alarm"));
		assertEquals("Hall", SystemState.ioGet("fire.z1.name"));
		assertEquals("ack", TestRuntime.get("/x/iocommand?fire.z5=disable.c1", key).text());
		assertEquals("1", TestRuntime.awaitIo("fire.z5.disabled", "1"));
		SystemState.ioSet("fire.l1.d3", "disable");
		assertEquals("1", TestRuntime.awaitIo("fire.l1.d3.disabled", "1"));
		SystemState.ioSet("fire.ifm4io.2.c3", "1");
		assertEquals("1", TestRuntime.awaitIo("fire.ifm4io.2.c3.out", "1"));
		assertEquals("0", SystemState.ioGet("fire.z4.disabled"));
	}

	@Test
	@Order(2)
	void alarmsShowOnTheUiAndResetClearsThem() throws Exception {
		// An alarm on device 7 of loop 1 and on zone 2.
		panel.deviceAlarm(1, 7);
		panel.zoneAlarm(2);
		assertEquals("1", TestRuntime.awaitIo("fire.global.loop.alarm.1", "1"));
		assertEquals("1", TestRuntime.awaitIo("fire.z2.alarm", "1"));
		assertEquals("1", SystemState.ioGet("fire.l1.d7.alarm"));
		assertEquals("true", SystemState.uiGet("fire.z2.alarm.1.label", "visible"));
		assertEquals("false", SystemState.uiGet("fire.z2.alarm.0.label", "visible"));
		// Reset is sent once through the remote of session c1, then set directly.
		assertEquals("ack", TestRuntime.get("/x/virtualremote?1@fire%2Ereset.c1", key).text());
		SystemState.ioSet("fire.reset", "1");
		assertEquals("0", TestRuntime.awaitIo("fire.global.alarm", "0"));
		assertEquals("0", TestRuntime.awaitIo("fire.z2.alarm", "0"));
	}

	@Test
	@Order(3)
	void exceptionRepliesTakeTheDriverOffline() throws Exception {
		// While busy, the stub answers with exceptions; the driver may take up to 35 s to go
		// offline.
		panel.busy(true);
		String c = null;
		for (int k = 0; k < 35 && !"offline".equals(c = SystemState.ioGet("fire.connection")); k++)
			Thread.sleep(1000);
		assertEquals("offline", c);
		assertEquals("true", SystemState.uiGet("fire.connection", "visible"));
		panel.busy(false);
		for (int k = 0; k < 60 && !"online".equals(c = SystemState.ioGet("fire.connection")); k++)
			Thread.sleep(1000);
		assertEquals("online", c, "back online once the panel answers again");
	}
}
