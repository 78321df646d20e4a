/*
 * Tests the dummy I/O server type, which has no device behind it. Server dum has two lights, one
 * dimmer and one automation, and keeps its points in the dummyiostate table. Server web runs in
 * commandstate mode, reached through /x/httpcall with a password and a 2 s timeout. The first test
 * stops and restarts dum to show that stored values come back. The second plays the device side of
 * web over HTTP.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The virtual I/O server (type dummy): no device, its points live in the program and, with persistent, in its table. */
class DummyIOTest {

	@BeforeAll
	static void start() throws Exception {
		TestRuntime.start("ioServers = dum, web",
				"ioServersType.dum = dummy", "ioServersOptions.dum = lights=2, dimmers=1, automations=1, persistent",
				"ioServersType.web = dummy", "ioServersOptions.web = commandstate, httpcallpassword=Se7ret, httpcalltimeoutseconds=2");
	}

	@Test
	void lightsDimmersAndAutomationsFollowCommandsAndSurviveARestart() throws Exception {
		// The monitor is kept so the test can stop it later through quit.
		ioMonitor m = TestRuntime.startIoServer("dum");
		assertEquals("online", TestRuntime.awaitIo("dum.connection", "online"));
		assertEquals("0", SystemState.ioGet("dum.light.2"));
		assertEquals("unknown", SystemState.ioGet("dum.autom.1"));
		String key = TestRuntime.login();
		assertTrue(TestRuntime.get("/x/iocommand?dum.light.1=on.1", key).text().startsWith("ack"));
		assertEquals("1", TestRuntime.awaitIo("dum.light.1", "1"));
		assertTrue(TestRuntime.get("/x/getio?dum.light.1.1", key).text().contains("\"dum.light.1\":["));
		SystemState.ioSet("dum.dimmer.1", "40");
		assertEquals("40%", TestRuntime.awaitIo("dum.dimmer.1", "40%"));
		SystemState.ioSet("dum.dimmer.1", "off");
		// An off dimmer reads "0", not "off".
		assertEquals("0", TestRuntime.awaitIo("dum.dimmer.1", "0"));
		SystemState.ioSet("dum.dimmer.1", "on");
		assertEquals("40%", TestRuntime.awaitIo("dum.dimmer.1", "40%"), "on restores the last level");
		SystemState.ioSet("dum.autom.1", "up");
		assertEquals("up", TestRuntime.awaitIo("dum.autom.1", "up"));
		SystemState.ioSet("dum.autom.1", "stop");
		// "stop" after "up" leaves the automation at "offup".
		assertEquals("offup", TestRuntime.awaitIo("dum.autom.1", "offup"));
		SystemState.ioSet("dum.scene", "Evening");
		// Scene names are stored lower-case.
		assertEquals("evening", TestRuntime.awaitIo("dum.scene", "evening"));

		// Rows are keyed by driver name and full point name.
		try (PreparedStatement s = SystemState.getRaldabexDBConnection().prepareStatement("select value from dummyiostate where drivername = ? and name = ?")) {
			s.setString(1, "dum");
			s.setString(2, "dum.light.1");
			ResultSet r = s.executeQuery();
			assertTrue(r.next());
			assertEquals("1", r.getString(1));
		}
		// a restart reads the table back: discovery does not reset a stored point to 0
		m.quit = true;
		m.join(5000);
		assertEquals("offline", SystemState.ioGet("dum.connection"));
		// Overwriting the point with "lost" means the "1" seen after the restart can only come
		// from the table.
		SystemState.ioWrite("dum.light.1", "lost");
		TestRuntime.startIoServer("dum");
		assertEquals("1", TestRuntime.awaitIo("dum.light.1", "1"));
		assertEquals("offup", SystemState.ioGet("dum.autom.1"));
	}

	@Test
	void httpCallHookReadsWritesAndKeepsTheConnectionAlive() throws Exception {
		TestRuntime.startIoServer("web");
		// no call within httpcalltimeoutseconds: offline
		assertEquals("offline", TestRuntime.awaitIo("web.connection", "offline"));
		// commandstate: a command only shows up as <name>.cmd, for the device to fetch
		SystemState.ioSet("web.light.1", "on");
		// The command appears only under .cmd. The point itself stays unset until the device
		// reports a state.
		assertEquals("on", TestRuntime.awaitIo("web.light.1.cmd", "on"));
		assertNull(SystemState.ioGet("web.light.1"));
		// The reply lists only known names as name=value and skips "nothing". The call also counts
		// as contact, which brings the connection online.
		TestRuntime.Response r = TestRuntime.get("/x/httpcall/web/Se7ret?light.1.cmd&nothing", null);
		assertEquals(200, r.code);
		assertEquals("light.1.cmd=on", r.text(), "known points only");
		assertEquals("online", TestRuntime.awaitIo("web.connection", "online"));
		// the device reports the state it reached
		assertEquals(200, TestRuntime.get("/x/httpcall/web/Se7ret?light.1.state=on", null).code);
		assertEquals("1", TestRuntime.awaitIo("web.light.1", "1"));
		assertNull(SystemState.ioGet("web.__httpcall__.cmd"));
		// a wrong password changes nothing
		try {
			// A wrong password may end in an IOException, which is ignored. After 500 ms the point
			// must still read 1.
			TestRuntime.get("/x/httpcall/web/wrong?light.1.state=off", null);
		} catch (java.io.IOException e) {
		}
		Thread.sleep(500);
		assertEquals("1", SystemState.ioGet("web.light.1"));
	}
}
