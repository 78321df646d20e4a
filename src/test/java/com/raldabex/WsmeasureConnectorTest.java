/*
 * Checks the wsmeasure connector from its settings form to the files an SSH server receives. One
 * SshFileServer serves the whole class: it is rooted at the canonical "remote" directory and
 * accepts user backup with password secret. Four files are written under userdata/, and only a.txt
 * and b.jpg should ever reach the server. Every test begins with configure, which rewrites all
 * settings, so form state left by an earlier test does not carry over. Transfers start through
 * runNow or TimeEvent, and runNow learns that one has ended by polling the connector's log UI
 * field.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.SshFileServer;

/**
 * Plug-in wsmeasure, its connector: the settings form, the copy of userdata/ to the stand-in SSH server as a zip over
 * SCP (mode 1) or as an SFTP mirror (mode 2), started by "run now" or by its day/hour schedule on the hourly time
 * event, and the error path of a refused login.
 */
class WsmeasureConnectorTest {

	static SshServer sshd;
	static Path remote;

	@BeforeAll
	static void start() throws Exception {
		TestRuntime.start();
		TestRuntime.startPlugins();
		// The canonical absolute path roots the server and is what every assertion resolves
		// against, so both look at the same files whatever the working directory.
		remote = new File("remote").getCanonicalFile().toPath();
		sshd = SshFileServer.start(TestRuntime.freePort(), remote, "backup", "secret");
		// The SCP destinations in these tests all lie under zips/, which exists before any
		// transfer writes there.
		Files.createDirectories(remote.resolve("zips"));
		TestRuntime.write("userdata/docs/a.txt", "alpha");
		// A dot file inside a copied folder: every expected tree lists only a.txt and b.jpg, so it
		// must stay behind.
		TestRuntime.write("userdata/docs/.hidden", "x");
		TestRuntime.write("userdata/photos/b.jpg", "bravo");
		// other/ is not among the configured source paths "docs, photos", so this file must not be
		// copied.
		TestRuntime.write("userdata/other/c.txt", "not copied");
	}

	@AfterAll
	static void stop() throws Exception {
		sshd.stop();
	}

	/**
	 * Takes alternating key and value arguments, prefixes each key with "xconnector." and submits
	 * them as one form of user admin in session s. An odd count throws
	 * ArrayIndexOutOfBoundsException at kv[i + 1]. Fields left out are absent from the map, which
	 * lets a test submit only a password and a port.
	 */
	static void submit(String... kv) throws Exception {
		HashMap<String, String> f = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			f.put("xconnector." + kv[i], kv[i + 1]);
		userCode.userSubmit("s", "admin", "xconnector", f);
	}

	/**
	 * Sets every connector field at once, with the server's real port and with day and hour "*" so
	 * a schedule matches any time; only mode, destination and password vary between tests.
	 */
	static void configure(String mode, String destination, String password) throws Exception {
		submit("host", "127.0.0.1", "port", Integer.toString(sshd.getPort()), "user", "backup", "password", password, "mode", mode,
				"source.paths", "docs, photos", "destination", destination, "day", "*", "hour", "*");
	}

	static String log() {
		return SystemState.uiGet("xconnector.log", "value");
	}

	// "run now", then waits for the transfer's last log line
	static String runNow() throws Exception {
		// A snapshot taken before the command, so the wait loop can tell a new entry from the old
		// one.
		String before = log();
		userCode.userCommand("s", "admin", "xconnector.run", "");
		// Waits at most 200 × 50 ms = 10 s while the log is missing or unchanged, or while its
		// newest line (the text before the first CRLF) still says a transfer is starting. After
		// that the newest line is returned whatever it says, and a log that is still null makes
		// the split below throw.
		for (int i = 0; i < 200 && (log() == null || log().equals(before) || log().split("\r\n")[0].endsWith("starting (sftp)")
				|| log().split("\r\n")[0].endsWith("starting (scp)")); i++)
			Thread.sleep(50);
		return log().split("\r\n")[0];
	}

	/**
	 * Maps each regular file's path, relative to root, to its text; the TreeMap's sorted keys make
	 * toString stable, e.g. {docs/a.txt=alpha, photos/b.jpg=bravo}. Files.walk throws if root is
	 * absent, and try-with-resources closes the stream.
	 */
	static TreeMap<String, String> tree(Path root) throws Exception {
		TreeMap<String, String> t = new TreeMap<String, String>();
		try (var s = Files.walk(root)) {
			for (Path p : (Iterable<Path>) s::iterator)
				if (Files.isRegularFile(p))
					t.put(root.relativize(p).toString(), Files.readString(p));
		}
		return t;
	}

	@Test
	void formKeepsTheSettingsAndShowsThem() throws Exception {
		configure("1", "zips/data", "secret");
		assertEquals("127.0.0.1", SystemState.varGet("connectorhost!"));
		assertEquals("docs, photos", SystemState.varGet("connectorsourcepaths!"));
		// The stored password is not echoed: the field shows six asterisks.
		assertEquals("******", SystemState.uiGet("xconnector.password", "value"));
		// Submitting those asterisks back leaves the stored password as it was; a port of 70000 is
		// refused and logged, and the stored port then reads 22.
		submit("password", "******", "port", "70000");
		assertEquals("secret", SystemState.varGet("connectorpassword!"), "the placeholder keeps the password");
		assertEquals("22", SystemState.varGet("connectorport!"));
		assertTrue(log().contains("destination port error: 70000"));
		// A source path that climbs above userdata/ is refused and clears the source list to an
		// empty string.
		submit("source.paths", "../etc");
		assertEquals("", SystemState.varGet("connectorsourcepaths!"));
		// Showing the connector page fills the cipher, MAC and mode fields read below.
		userCode.pageEvent("127.0.0.1", "s", "admin", "home", "connector");
		assertTrue(SystemState.uiGet("xconnector.ciphers", "value").contains("AES128-CTR"));
		assertTrue(SystemState.uiGet("xconnector.macs", "value").contains("HMAC-SHA1"));
		assertEquals("1", SystemState.uiGet("xconnector.mode", "value"));
	}

	@Test
	void runNowCopiesAZipOverScp() throws Exception {
		// %day becomes the two-digit day of the month and .zip is appended, e.g. on the 5th the
		// server receives zips/data-05.zip.
		configure("1", "zips/data-%day", "secret");
		// substring(20) skips the first 20 characters of the newest log line and compares the
		// message that follows.
		assertEquals("transfer completed (scp)", runNow().substring(20));
		String day = String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		TreeMap<String, String> zip = new TreeMap<String, String>();
		// Entry names are relative to userdata/, so each keeps its folder: docs/a.txt,
		// photos/b.jpg.
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(remote.resolve("zips/data-" + day + ".zip")))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				zip.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("{docs/a.txt=alpha, photos/b.jpg=bravo}", zip.toString());
	}

	@Test
	void sftpMirrorSendsOnlyNewerOrChangedFiles() throws Exception {
		configure("2", "mirror", "secret");
		assertEquals("synchronization completed (sftp)", runNow().substring(20));
		assertEquals("{docs/a.txt=alpha, photos/b.jpg=bravo}", tree(remote.resolve("mirror")).toString());
		Files.writeString(remote.resolve("mirror/docs/a.txt"), "ALPHA"); // newer there, same size: kept
		// b.jpg changes size locally (bravo 2), so the second sync must send it.
		TestRuntime.write("userdata/photos/b.jpg", "bravo 2");
		try {
			assertEquals("synchronization completed (sftp)", runNow().substring(20));
			assertEquals("{docs/a.txt=ALPHA, photos/b.jpg=bravo 2}", tree(remote.resolve("mirror")).toString());
		} finally {
			// Restores b.jpg so later tests still find bravo.
			TestRuntime.write("userdata/photos/b.jpg", "bravo");
		}
	}

	@Test
	void scheduleRunsOnTheHourOfAMatchingDay() throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		configure("2", "scheduled", "secret");
		// today % 28 + 1 is never today: days 1 to 27 give the next day and days 28 to 31 give 1
		// to 4, always within 1 to 28.
		submit("day", Integer.toString(c.get(Calendar.DAY_OF_MONTH) % 28 + 1));
		userCode.TimeEvent(c.getTimeInMillis());
		assertFalse(Files.exists(remote.resolve("scheduled")), "not today");
		submit("day", "*");
		c.set(Calendar.MINUTE, 5);
		userCode.TimeEvent(c.getTimeInMillis());
		assertFalse(Files.exists(remote.resolve("scheduled")), "only on the hour");
		c.set(Calendar.MINUTE, 0);
		// With day "*" at minute 0 the sync runs; the assertion follows without waiting, so the
		// sync has finished by the time TimeEvent returns.
		userCode.TimeEvent(c.getTimeInMillis());
		assertEquals("{docs/a.txt=alpha, photos/b.jpg=bravo}", tree(remote.resolve("scheduled")).toString());
	}

	@Test
	void aRefusedLoginIsLoggedAndWritesNothing() throws Exception {
		configure("1", "zips/refused", "wrong");
		// With a wrong password the SCP run logs a write failure for zips/refused.zip; the whole
		// log is passed as the message so it shows if the check fails.
		assertTrue(runNow().endsWith("failed to write (scp) remote file to : zips/refused.zip on server: 127.0.0.1"), log());
		configure("2", "refused", "wrong");
		assertTrue(runNow().contains("generic (sftp) exception"), log());
		// Neither mode leaves anything on the server after a refused login.
		assertFalse(Files.exists(remote.resolve("zips/refused.zip")));
		assertFalse(Files.exists(remote.resolve("refused")));
	}
}
