/*
 * Starts a stubs.SshFileServer serving ../scp, configures a user timer, a root backup to one local
 * and two scp destinations, and a database compact check, then loads events that record timer,
 * scheduler and clock activity in variables. The setup moves both the backup minute and the
 * compact minute to the next minute and starts the user timer, program timer and minute clock
 * threads. The tests then observe those threads through variables and through the files they
 * write.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Calendar;
import java.util.zip.ZipFile;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 3: scheduler, user timers, program timers and the minute clock with its root backup and compact check. */
class TimersTest {

	static SshServer sshd;
	static File scpDir;

	@BeforeAll
	static void start() throws Exception {
		// scpDir lies outside the run folder, so TestRuntime.start, which empties the run folder,
		// leaves it alone.
		scpDir = new File("../scp").getCanonicalFile();
		scpDir.mkdirs();
		sshd = stubs.SshFileServer.start(TestRuntime.freePort(), scpDir.toPath(), "bk", "secret");
		// The backup and compact minutes are loaded as 0 here and overwritten below; %hour in the
		// local file name is replaced with the hour.
		TestRuntime.start("Timers = t1", "RootBackupDay = *", "RootBackupHour = *", "RootBackupMinute = 0",
				"RootBackupDestinations = bk/root-%hour.zip, scp:bk:secret@127.0.0.1:" + sshd.getPort() + ":/root.zip, scp:bk:wrong@127.0.0.1:" + sshd.getPort() + ":/refused.zip",
				"DatabaseCompactEnable = $dbcompact", "DatabaseCompactDay = *", "DatabaseCompactHour = *",
				"DatabaseCompactMinute = 0");
		TestRuntime.write("events.txt", String.join("\n",
				"function SchedulerEvent(g, s) : { var n = varGet('$sched'); varSet('$sched', n == null ? '1' : '' + (Number(n) + 1)); }",
				"TIME : $tick = on",
				"TIMER t1 = ON : $t1 = on",
				"TIMER t1 = OFF : $t1 = off",
				"INIT : $p1 = 0, PROGRAMTIMER p1 = SET 1",
				"PROGRAMTIMER p1 : $p1 + 1",
				"PROGRAMTIMER p2 : $p2 = fired", ""));
		events.eventsFileCheckLoad();
		// the minute clock acts at the first minute change after it starts: aim both at that minute
		if (Calendar.getInstance().get(Calendar.SECOND) >= 57)
			Thread.sleep(4000);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, 1);
		Configuration.RootBackupMinute = Configuration.DatabaseCompactMinute = c.get(Calendar.MINUTE);
		for (Thread t : new Thread[] { new UserTimeCallServer(), new ProgramTimer(), new RaldabexTimerServer() }) {
			t.setDaemon(true);
			t.start();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		sshd.stop();
	}

	/**
	 * Polls seconds * 10 times at 100 ms, so 75 gives about 75 s.
	 */
	static String await(String var, String value, int seconds) throws InterruptedException {
		String v = null;
		for (int i = 0; i < seconds * 10 && !value.equals(v = SystemState.varGet(var)); i++)
			Thread.sleep(100);
		return v;
	}

	@Test
	void schedulerCallsEachRegisteredScheduleUntilRemoved() throws Exception {
		Configuration.schedulerRegister("g", "s", 0); // ignored
		assertNull(Configuration.schedulerGroups.get("g"));
		Configuration.schedulerRegister("g", "s", 300);
		SchedulerServer server = new SchedulerServer("g");
		server.setDaemon(true);
		server.start();
		Thread.sleep(1000);
		int n = Integer.parseInt(SystemState.varGet("$sched"));
		// At 300 ms per call about 3 calls fit in 1 s; the range 3 to 5 leaves slack for timing.
		assertTrue(n >= 3 && n <= 5, "calls in 1 s at 300 ms: " + n);
		Configuration.schedulerRemove("g", "s");
		// Removing the only schedule of group g should end the server thread within 3 s.
		server.join(3000);
		assertFalse(server.isAlive());
	}

	@Test
	void webUserTimerSwitchesOnInItsWindowAndOffByMode() throws Exception {
		String key = TestRuntime.login();
		// The current hour and minute as HHMM, for example 0905, so the timer window starts now.
		String hhmm = String.format("%tH%<tM", Calendar.getInstance());
		// Fields are separated by '*': state 1, timer name, start time, 2, and the digits 1 to 7;
		// the same request with state 0 turns the timer off.
		assertEquals("ack", TestRuntime.get("/x/timers?1*t1*" + hhmm + "*2*1234567", key).text());
		assertEquals("on", await("$t1", "on", 10));
		assertTrue(SystemState.userTimerGetState("t1"));
		assertEquals("ack", TestRuntime.get("/x/timers?0*t1*" + hhmm + "*2*1234567", key).text());
		assertEquals("off", await("$t1", "off", 10));
		// Day digits 8 and 9 lie outside 1 to 7, so the request is refused.
		assertEquals("error", TestRuntime.get("/x/timers?1*t1*" + hhmm + "*2*89", key).text());
	}

	@Test
	void programTimerFiresOnce() throws Exception {
		// The INIT event sets $p1 to 0 and program timer p1 to 1, and p1's event adds 1, so $p1
		// should reach 1 and stay there.
		assertEquals("1", await("$p1", "1", 5));
		SystemState.programTimerSet("p2", 2500000); // about 29 days
		Thread.sleep(2500);
		assertEquals("1", SystemState.varGet("$p1"), "a program timer fires once");
		assertNull(SystemState.varGet("$p2"), "a timer of weeks waits");
	}

	@Test
	void minuteClockRaisesTimeAndRunsRootBackupAndCompactCheck() throws Exception {
		SystemState.varSet("$dbcompact", "1");
		// Up to 75 s, since the TIME event comes only at the next minute change.
		assertEquals("on", await("$tick", "on", 75));
		File remote = new File(scpDir, "root.zip");
		File[] local = null;
		// Waits up to 30 s until the scp copy exists and exactly one local zip has the same
		// length, meaning the upload has finished.
		for (int i = 0; i < 300 && !(remote.isFile() && (local = new File("bk").listFiles()) != null && local.length == 1
				&& remote.length() == local[0].length()); i++)
			Thread.sleep(100);
		// %hour expands to two digits, so a backup made at 09:00 is named root-09.zip.
		assertTrue(local[0].getName().matches("root-[0-2][0-9]\\.zip"), local[0].getName());
		try (ZipFile z = new ZipFile(local[0])) {
			assertNotNull(z.getEntry("raldabex.ini"));
			// The logs/ folder is left out of the backup.
			assertNull(z.getEntry("logs/"));
		}
		assertEquals(local[0].length(), remote.length());
		// The destination with the wrong password writes nothing.
		assertFalse(new File(scpDir, "refused.zip").exists());
		// With $dbcompact set to 1, the compact check writes .dbcompact and requests exit.
		assertTrue(new File(".dbcompact").isFile());
		assertTrue(SystemState.exitRequest);
	}
}
