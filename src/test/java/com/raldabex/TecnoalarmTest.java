/*
 * Runs two stubs.TecnoalarmPanel servers, one answering with bad CRCs, configures both as
 * tecnoalarm I/O servers, and migrates a tecnoalarm.ini file into raldabex.ini before any test
 * runs. Tests start I/O monitors through TestRuntime.startIoServer and poll I/O points with
 * awaitIo, which waits up to 20 s per point. The two command tests share the alarm monitor through
 * startAlarm and the same static panel, so a detector or output changed by one is still in that
 * state for the other.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.TecnoalarmPanel;

/** TecnoalarmDriver + TecnoOut against the stand-in panel (stubs/TecnoalarmPanel), and the tecnoalarm.ini migration. */
class TecnoalarmTest {

	static TecnoalarmPanel panel, broken;
	static String ini;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets each panel take a free port, read back as panel.port; both use the password
		// and code given in the options below.
		panel = TecnoalarmPanel.start(0, "Pass1234", "012345");
		broken = TecnoalarmPanel.start(0, "Pass1234", "012345");
		// Only this second panel answers with a bad CRC; its server is configured exactly like
		// alarm.
		broken.badCrc = true;
		// Options are comma-separated key=value pairs; polltime is 200 and outputexp=1 enables the
		// output expansion whose points are checked later.
		String options = "model=tp8-96, code=012345, pass=Pass1234, polltime=200, outputexp=1";
		TestRuntime.start("ioServers = alarm, broken",
				"ioServersType.alarm = tecnoalarm", "ioServersIP.alarm = 127.0.0.1", "ioServersPort.alarm = " + panel.port, "ioServersOptions.alarm = " + options,
				"ioServersType.broken = tecnoalarm", "ioServersIP.broken = 127.0.0.1", "ioServersPort.broken = " + broken.port, "ioServersOptions.broken = " + options);
		// the next start finds tecnoalarm.ini: Configuration.initialize migrates it, and the start after reads the result
		TestRuntime.write("tecnoalarm.ini", "# panels\nold.address = 127.0.0.1\nold.port = " + panel.port + "\nold.code = 012345\nold.pass = Pass1234\n"
				+ "old.model = tp8-96\nold.polltime = 300\nalarm.address = 10.0.0.8\nalarm.model = tp8-64\nalarm.code = 1\nnomodel.address = 10.0.0.9\n");
		Configuration.initialize();
		// Read between the two initialize calls, so ini holds the text the migration wrote.
		ini = new String(Files.readAllBytes(Paths.get("raldabex.ini")), StandardCharsets.UTF_8);
		Configuration.initialize();
		// ioInitialize runs after the second initialize so the I/O server list includes the
		// migrated old entry.
		SystemState.ioInitialize();
	}

	@Test
	void migrationMovesCompletePanelsIntoIoServers() throws Exception {
		// The migrated block writes the type in upper case and the options in the order polltime,
		// pass, code, model, not the order used in tecnoalarm.ini.
		assertTrue(ini.contains("ioServers = alarm, broken, old\n\nioServersType.old = TECNOALARM\nioServersIP.old = 127.0.0.1\nioServersPort.old = " + panel.port
				+ "\nioServersOptions.old = polltime=300, pass=Pass1234, code=012345, model=tp8-96\n"), ini);
		// the existing server id and the entry without model and code stay in tecnoalarm.ini, the migrated one is gone
		String left = new String(Files.readAllBytes(Paths.get("tecnoalarm.ini")), StandardCharsets.UTF_8);
		assertFalse(left.contains("old."), left);
		assertTrue(left.contains("# panels") && left.contains("alarm.model = tp8-64") && left.contains("nomodel.address"), left);
		// ioServersIndex maps a server name to its position in the parallel vectors such as
		// ioServersType.
		int i = Configuration.ioServersIndex.get("old");
		assertEquals(Configuration.TECNOALARM, Configuration.ioServersType.elementAt(i).intValue());
		// the code keeps its leading zero, so the panel takes it
		ioMonitor m = TestRuntime.startIoServer("old");
		assertEquals("online", TestRuntime.awaitIo("old.connection", "online"));
		// Setting quit asks the old server's monitor to stop; the test does not wait for it.
		m.quit = true;
	}

	/**
	 * The null check starts the alarm monitor only when none exists yet, so both tests that call
	 * this share one monitor whichever runs first.
	 */
	private static synchronized void startAlarm() throws Exception {
		if (SystemState.ioServersMonitorThreadGet(Configuration.ioServersIndex.get("alarm")) == null)
			TestRuntime.startIoServer("alarm");
		assertEquals("online", TestRuntime.awaitIo("alarm.connection", "online"));
	}

	@Test
	void panelStatusAndCommandsGoBothWays() throws Exception {
		startAlarm();
		// Once online, the firmware version and the initial status points are read directly, while
		// names are polled below.
		assertEquals("1.9", SystemState.ioGet("alarm.firmware.version"));
		assertEquals("1", SystemState.ioGet("alarm.system.normal"));
		assertEquals("off", SystemState.ioGet("alarm.program.1.status"));
		assertEquals("0", SystemState.ioGet("alarm.zone.96.active"));
		assertEquals("ZONE 96", TestRuntime.awaitIo("alarm.zone.96.name", "ZONE 96"));
		assertEquals("PROGRAM 8", TestRuntime.awaitIo("alarm.program.8.name", "PROGRAM 8"));

		SystemState.ioSet("alarm.program.1", "arm");
		assertEquals("armed", TestRuntime.awaitIo("alarm.program.1.status", "armed"));
		// Arming program 1 sets output expansion point 1.1 to 1; during the alarm below it turns
		// 2.
		assertEquals("1", TestRuntime.awaitIo("alarm.outputexp.1.1.status", "1"));
		// A null value waits for any value at all; the newest log entry must end with the arm
		// message.
		assertTrue(TestRuntime.awaitIo("alarm.log0", null).endsWith("PROGRAM 1 ARMED"));
		// Opening detector 3 while program 1 is armed raises the program, zone and outdoor siren
		// alarms and clears system.normal.
		panel.detector(3, true);
		assertEquals("1", TestRuntime.awaitIo("alarm.program.1.alarm", "1"));
		assertEquals("1", TestRuntime.awaitIo("alarm.zone.3.alarm", "1"));
		assertEquals("1", TestRuntime.awaitIo("alarm.system.outdoorsiren", "1"));
		assertEquals("0", SystemState.ioGet("alarm.system.normal"));
		assertEquals("2", TestRuntime.awaitIo("alarm.outputexp.1.1.status", "2"));
		SystemState.ioSet("alarm.program.1", "disarm");
		assertEquals("off", TestRuntime.awaitIo("alarm.program.1.status", "off"));
		// After disarming, alarmmemory stays 1 while the zone alarm returns to 0.
		assertEquals("1", SystemState.ioGet("alarm.program.1.alarmmemory"));
		assertEquals("0", TestRuntime.awaitIo("alarm.zone.3.alarm", "0"));
		panel.detector(3, false);

		SystemState.ioSet("alarm.output.3", "on");
		assertEquals("1", TestRuntime.awaitIo("alarm.output.3.status", "1"));
		SystemState.ioSet("alarm.zone.7", "disable");
		assertEquals("1", TestRuntime.awaitIo("alarm.zone.7.excluded", "1"));
		// a keypad key from the UI goes to the panel and its display comes back
		assertEquals("", PluginsWrapper.interceptUserKeys(null, null, "alarm.key", "5", null));
		assertEquals("*", SystemState.uiGet("alarmdisplay2", "value").trim());
		assertEquals("DISARMED", SystemState.uiGet("alarmdisplay1", "value").trim());
	}

	@Test
	void refusedCommandsLeaveThePanelAsItWas() throws Exception {
		startAlarm();
		panel.detector(14, true);
		assertEquals("1", TestRuntime.awaitIo("alarm.zone.14.active", "1"));
		SystemState.ioSet("alarm.program.2", "arm");          // a detector of program 2 is open
		SystemState.ioSet("alarm.program.3", "arm.999999");   // not the panel's code
		SystemState.ioSet("alarm.output.2", "on.012345");     // a good code after them, to know both were handled
		assertEquals("1", TestRuntime.awaitIo("alarm.output.2.status", "1"));
		// Both arm commands were refused, so both programs are still off.
		assertEquals("off", SystemState.ioGet("alarm.program.2.status"));
		assertEquals("off", SystemState.ioGet("alarm.program.3.status"));
		// force arms program 2 despite open detector 14, and the panel itself then reports status
		// 3 for it.
		SystemState.ioSet("alarm.program.2", "force");
		assertEquals("armed", TestRuntime.awaitIo("alarm.program.2.status", "armed"));
		assertEquals(3, panel.programStatus(2));
	}

	@Test
	void badReplyCrcKeepsTheServerOfflineAndEndsItsMonitor() throws Exception {
		// With every reply rejected for its CRC, the monitor thread ends within 25 s and sets no
		// connection or status point.
		ioMonitor m = TestRuntime.startIoServer("broken");
		m.join(25000);
		assertFalse(m.isAlive());
		assertNull(SystemState.ioGet("broken.connection"));
		assertNull(SystemState.ioGet("broken.system.normal"));
		assertFalse(SystemState.ioServersInitializedGet(Configuration.ioServersIndex.get("broken")));
	}
}
