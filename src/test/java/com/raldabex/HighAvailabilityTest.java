/*
 * Runs a two-host high-availability setup. The slave is this JVM; the master is this class's main,
 * started by ip netns exec inside a network namespace. The master is fed "var name value" lines on
 * its stdin and watched through its log files. The tests run in order: the master takes over and
 * syncs, the link goes down and up, then the master is killed. If the namespace cannot be built,
 * the whole class is skipped.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The slave is this JVM, on the host side of a veth pair; the master is a second JVM (main below) in a network
 * namespace of its own on the other side: two non-loopback addresses, the same HTTP and SysLog ports, as two hosts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HighAvailabilityTest {

	static String ns, masterIp, slaveIp, host;
	static Process master;
	static File masterDir;

	@BeforeAll
	static void start() throws Exception {
		long pid = ProcessHandle.current().pid();
		ns = "rldha" + pid;
		String n = "10.231." + (pid % 200 + 20) + ".", peer = "rha" + pid + "m";
		host = "rha" + pid + "s";
		slaveIp = n + "1";
		masterIp = n + "2";
		// && stops at the first failing command, so net is true only if every step succeeded.
		boolean net = sh("ip", "netns", "add", ns) && sh("ip", "link", "add", host, "type", "veth", "peer", "name", peer)
				&& sh("ip", "link", "set", peer, "netns", ns) && sh("ip", "addr", "add", slaveIp + "/30", "dev", host) && sh("ip", "link", "set", host, "up")
				&& sh("ip", "netns", "exec", ns, "ip", "addr", "add", masterIp + "/30", "dev", peer)
				&& sh("ip", "netns", "exec", ns, "ip", "link", "set", peer, "up") && sh("ip", "netns", "exec", ns, "ip", "link", "set", "lo", "up");
		Assumptions.assumeTrue(net, "no network namespace here (needs root and iproute2)");
		int syslog = TestRuntime.freePort();
		// Both JVMs get the same HA settings; the 3 s timeout governs the waits below.
		String[] ha = { "haMasterIP = " + masterIp, "haSlaveIP = " + slaveIp, "SysLogServerPort = " + syslog, "haTimeoutSeconds = 3" };
		List<String> ini = new ArrayList<String>(List.of(ha));
		ini.add("haMode = slave");
		TestRuntime.start(ini.toArray(new String[0]));
		// as the main loop starts them on the slave
		daemon(new SysLogServer(syslog));
		HighAvailabilityMonitor m = new HighAvailabilityMonitor();
		m.heartbeat = Long.MAX_VALUE;
		daemon(m);

		// The master's own working directory, with its own logs and synced files.
		masterDir = new File("../run-hamaster").getCanonicalFile();
		masterDir.mkdirs();
		// The same java binary and class path; the surefire property is preferred when set.
		List<String> cmd = new ArrayList<String>(List.of("ip", "netns", "exec", ns, ProcessHandle.current().info().command().orElse("java"), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Draldabex.server=" + System.getProperty("raldabex.server"), HighAvailabilityTest.class.getName()));
		cmd.addAll(List.of(ha));
		cmd.addAll(List.of("haMode = master", "HTTPServerPort = " + TestRuntime.port));
		master = new ProcessBuilder(cmd).directory(masterDir).redirectErrorStream(true).redirectOutput(new File(masterDir.getParentFile(), "run-hamaster.out")).start();
	}

	@AfterAll
	static void stop() throws Exception {
		if (master != null)
			master.destroyForcibly().waitFor();
		if (ns != null)
			sh("ip", "netns", "del", ns); // takes the veth pair with it
	}

	@Test
	@Order(1)
	void masterTakesOverAndTheSlaveFollowsItsFilesAndVariables() throws Exception {
		assertTrue(await(() -> masterLog().contains("HA: MASTER ACTIVE"), 60000), "master active");
		assertFalse(SystemState.haActiveStateGet(), "the slave stepped down");
		// Beacons must be newer than the 3 s timeout.
		assertTrue(System.currentTimeMillis() - SystemState.haBeaconTimeGet() < 3000, "the master's beacons arrive");

		// The ! suffix marks a persistent variable, which the slave must pick up.
		command("var $hatest! 42");
		assertTrue(await(() -> "42".equals(SystemState.varGet("$hatest!")), 10000), "a persistent variable follows the master");

		Files.write(new File(masterDir, "hasync.txt").toPath(), "from master".getBytes(StandardCharsets.UTF_8));
		Files.write(new File("slaveonly.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		// Copies the master's files and deletes those the master lacks.
		SystemState.haFilesSync(true); // as the main loop does
		assertEquals("from master", new String(Files.readAllBytes(new File("hasync.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File("slaveonly.txt").exists(), "a file the master does not have is deleted");
	}

	@Test
	@Order(2)
	void afterALinkGapLongerThanTheTimeoutTheSlaveStepsDownAgain() throws Exception {
		sh("ip", "link", "set", host, "down");
		assertTrue(await(SystemState::haActiveStateGet, 15000), "the slave takes over while the link is down");
		sh("ip", "link", "set", host, "up");
		assertTrue(await(() -> !SystemState.haActiveStateGet(), 15000), "the slave steps down once the beacons are back");
		// Waits as long as the timeout again to check that the slave does not take over again.
		Thread.sleep(3000);
		assertFalse(SystemState.haActiveStateGet(), "and stays inactive");
		assertFalse(masterLog().contains("INACTIVE"), "the master stays active");
	}

	@Test
	@Order(3)
	void slaveTakesOverWhenTheMasterIsGone() throws Exception {
		// Relies on the earlier tests having run, since master is reused.
		master.destroyForcibly().waitFor();
		long t = System.currentTimeMillis();
		assertTrue(await(SystemState::haActiveStateGet, 15000));
		// At least one second of missing beacons must pass before the takeover.
		assertTrue(System.currentTimeMillis() - t >= 1000, "not before the beacons have been missing for a while");
	}

	/** The master: the program started as main does, with the HTTP server on the common port and its HA monitor. */
	public static void main(String[] args) throws Exception {
		TestRuntime.start(args);
		daemon(new HTTPServer("www", Configuration.HTTPServerPort, false, 16));
		HighAvailabilityMonitor m = new HighAvailabilityMonitor();
		m.heartbeat = Long.MAX_VALUE;
		daemon(m);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Only "var" lines act; split limit 3 keeps any spaces in the value.
		for (String l; (l = in.readLine()) != null;) {
			String[] s = l.split(" ", 3);
			if (s[0].equals("var"))
				SystemState.varSet(s[1], s[2]);
		}
		// readLine returns null once the test JVM closes the pipe.
		System.exit(0); // the test has gone
	}

	private static void command(String line) throws Exception {
		OutputStream o = master.getOutputStream();
		o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		o.flush();
	}

	private static String masterLog() {
		StringBuilder sb = new StringBuilder();
		// Log files sit one level down, in one directory per year.
		File[] years = new File(masterDir, "logs").listFiles();
		for (File y : years == null ? new File[0] : years)
			for (File f : y.listFiles())
				try {
					sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				} catch (Exception e) {
				}
		return sb.toString();
	}

	private static boolean await(BooleanSupplier c, long millis) throws InterruptedException {
		// Polls every 200 ms and fails once the deadline has passed.
		for (long end = System.currentTimeMillis() + millis; !c.getAsBoolean(); Thread.sleep(200))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	/**
	 * True only on exit status 0; output is discarded and a failure to start gives false.
	 */
	private static boolean sh(String... cmd) {
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			return p.waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	private static void daemon(Thread t) {
		t.setDaemon(true);
		t.start();
	}
}
