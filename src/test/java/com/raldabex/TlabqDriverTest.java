/*
 * Drives the tlabq I/O server against a TlabqPanel on a free local port, using the same admin
 * credentials the panel was started with. Setup registers the server through runtime settings,
 * starts it, logs in and waits for its connection point to read online. The ordered tests then
 * share that one panel and web key. Test 1 arms area 1, and test 2 relies on that armed state when
 * a wrong code is refused. Test 3 drives a zone from the panel side.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.TlabqPanel;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TlabqDriverTest {

	static TlabqPanel panel;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		int port = TestRuntime.freePort();
		panel = TlabqPanel.start(port, "admin", "secret");
		TestRuntime.start("ioServers = tq", "ioServersType.tq = tlabq", "ioServersIP.tq = 127.0.0.1", "ioServersPort.tq = " + port,
				"ioServersAuth.tq.User = admin", "ioServersAuth.tq.Password = secret");
		TestRuntime.startIoServer("tq");
		key = TestRuntime.login();
		// the first start reads the whole event log (80 requests)
		TestRuntime.awaitIo("tq.connection", "online");
		// The first wait absorbs the long initial read; this second one turns the same wait into
		// an assertion, so setup fails outright if the point never reads online.
		assertEquals("online", TestRuntime.awaitIo("tq.connection", "online"));
	}

	private static String command(String c) throws Exception {
		// The command text goes in the query with a .x suffix, and the reply body comes back as
		// text, such as ack.
		return TestRuntime.get("/x/iocommand?" + c + ".x", key).text();
	}

	@Test
	@Order(1)
	void publishesThePanelAndArmsAnAreaWithAUserCode() throws Exception {
		assertEquals("TP8-88", SystemState.ioGet("tq.model"));
		assertEquals("Cucina", SystemState.ioGet("tq.z2.name"));
		assertEquals("0", SystemState.ioGet("tq.a1.ins"));
		assertNull(SystemState.ioGet("tq.a3.ins"));
		assertTrue(SystemState.uiGet("tq.log", "value").contains("<br>Mains restored"));
		// The part after the slash is the user code sent with the arm request.
		assertEquals("ack", command("tq.a1.ins=1/123456"));
		assertEquals("1", TestRuntime.awaitIo("tq.a1.ins", "1"));
		assertEquals("1", TestRuntime.awaitIo("tq.ins", "1"));
		assertEquals(1, panel.groupIns(1, 1));
		assertEquals("1", SystemState.ioGet("tq.a1.group.b.ins"));
		// Polls the log up to 50 times at 100 ms, about five seconds, because the log entry can
		// arrive after the point has already changed.
		for (int k = 0; k < 50 && !SystemState.uiGet("tq.log", "value").contains("Area armed"); k++)
			Thread.sleep(100);
		assertTrue(SystemState.uiGet("tq.log", "value").contains("Area armed Piano terra (a,b)<br>Mario"));
	}

	@Test
	@Order(2)
	void aWrongUserCodeLeavesTheAreaArmed() throws Exception {
		assertEquals("ack", command("tq.a1.ins=0/000000"));
		assertEquals("ack", command("tq.o1=1")); // commands run in order: this one marks the end of the first
		assertEquals("81", TestRuntime.awaitIo("tq.o1.status", "81"));
		assertEquals("1", SystemState.ioGet("tq.a1.ins"));
		assertEquals(1, panel.groupIns(1, 0));
	}

	@Test
	@Order(3)
	void aZoneAlarmIsPublishedAndLogged() throws Exception {
		panel.setZone(3, 0x41);
		assertEquals("1", TestRuntime.awaitIo("tq.z3.alarm", "1"));
		assertEquals("1", SystemState.ioGet("tq.alarm"));
		assertEquals("1", SystemState.ioGet("tq.z3.open"));
		for (int k = 0; k < 50 && !SystemState.uiGet("tq.log", "value").contains("Zone alarm"); k++)
			Thread.sleep(100);
		assertTrue(SystemState.uiGet("tq.log", "value").contains("Zone alarm Sala"));
	}
}
