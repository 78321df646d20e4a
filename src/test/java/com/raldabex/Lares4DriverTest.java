package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.Lares4Panel;

// The driver always connects to port 80: the stand-in listens on 127.0.0.4:80 (needs root).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Lares4DriverTest {

	static Lares4Panel panel;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		panel = Lares4Panel.start("127.0.0.4", 80, "123456");
		// The auth password has to equal the code the panel was started with, or the driver cannot
		// log in.
		TestRuntime.start("ioServers = lares", "ioServersType.lares = lares4", "ioServersIP.lares = 127.0.0.4", "ioServersAuth.lares.Password = 123456",
				"ioServersOptions.lares = pollinterval=1000, logsize=50");
		TestRuntime.startIoServer("lares");
		key = TestRuntime.login();
		// Setup blocks until the first successful poll, so no test sees an empty I/O table.
		assertEquals("online", TestRuntime.awaitIo("lares.connection", "online"));
	}

	// waits up to 5 s for a UI attribute that holds part
	private static String awaitUi(String id, String attr, String part) throws InterruptedException {
		// Polls every 100 ms at most 50 times (5 s); the last value read is returned even if it
		// never matched, possibly null, so the caller's assertion reports it.
		String v = null;
		for (int k = 0; k < 50 && ((v = SystemState.uiGet(id, attr)) == null || !v.contains(part)); k++)
			Thread.sleep(100);
		return v;
	}

	@Test
	@Order(1)
	void publishesThePanelAndSetsAnOutputAndArmsByCommand() throws Exception {
		// getio?0 dumps all I/O keys; these four show partitions, zones, scenarios and battery are
		// published.
		String io = TestRuntime.get("/x/getio?0", key).text();
		assertTrue(io.contains("\"lares.p3.desc\":[") && io.contains("\"lares.z4.bypass\":[") && io.contains("\"lares.s2.desc\":[")
				&& io.contains("\"lares.batt.low\":["), io);
		assertEquals("Box", SystemState.ioGet("lares.z4.desc"));
		assertTrue(SystemState.uiGet("lares.log", "value").contains("Accesso utente - Installatore"));
		assertEquals("ack", TestRuntime.get("/x/iocommand?lares.o2=1.c1", key).text());
		assertEquals("1", TestRuntime.awaitIo("lares.o2", "1"));
		// Writing the armed key sends the command to the panel; the value is awaited until the
		// next poll confirms it.
		SystemState.ioSet("lares.p2.armed", "1");
		assertEquals("1", TestRuntime.awaitIo("lares.p2.armed", "1"));
		// Triggering scenario s1 arms partition 3, which is seen only through the poll.
		SystemState.ioSet("lares.s1", "1");
		assertEquals("1", TestRuntime.awaitIo("lares.p3.armed", "1"));
	}

	@Test
	@Order(2)
	void uiKeysDisarmAllAndBypassTheSelectedZone() throws Exception {
		// The dots of the UI id are URL-encoded as %2E; key 0 on partitions.armed disarms all
		// partitions, so p1 and p3 both fall to 0.
		assertEquals("ack", TestRuntime.get("/x/virtualremote?0@lares%2Epartitions%2Earmed.c1", key).text());
		assertEquals("0", TestRuntime.awaitIo("lares.p1.armed", "0"));
		assertEquals("0", TestRuntime.awaitIo("lares.p3.armed", "0"));
		// Selecting row 3 of the zone list stores the chosen zone's name in this session's UI
		// state (key + "/c1").
		assertEquals("ack", TestRuntime.get("/x/virtualremote?3@lares%2Ezones%2Elist.c1", key).text());
		assertEquals("Zone Camera", SystemState.uiGet(key + "/c1", "lares.zone.sel.name", "value"));
		// The bypass key acts on the selected zone, so zone 3 is bypassed.
		assertEquals("ack", TestRuntime.get("/x/virtualremote?bypass@lares%2Ezone%2Esel.c1", key).text());
		assertEquals("1", TestRuntime.awaitIo("lares.z3.bypass", "1"));
		assertTrue(awaitUi("lares.log", "value", "Esclusione zona - Camera").contains("Esclusione zona - Camera"));
	}

	@Test
	@Order(3)
	void anAlarmInTheLastPartitionShowsInTheSummary() throws Exception {
		// Zone 4 lies in partition 3, so one alarm shows on both p3 and z4 and in the summary
		// label.
		panel.alarm(4);
		assertEquals("1", TestRuntime.awaitIo("lares.p3.alarm", "1"));
		assertEquals("1", TestRuntime.awaitIo("lares.z4.alarm", "1"));
		assertEquals("true", awaitUi("lares.partition.alarm.mem.label.1", "visible", "true"));
		assertFalse(SystemState.uiGet("lares.log", "value").contains("RALDABEX OFFLINE"), "the commands made the driver reconnect");
	}

	@Test
	@Order(4)
	void aLostPanelTakesTheDriverOffline() throws Exception {
		// Once the panel stops answering, the next failed poll sets the connection offline.
		panel.stop(1000);
		assertEquals("offline", TestRuntime.awaitIo("lares.connection", "offline"));
	}
}
