/*
 * Runs three DMX dispatchers: d1 on a local DmxServer, d2 on a port where nothing listens, and d3
 * on a server that is stopped during a test. Tests check that levels reach the server and that ON
 * brings back the stored level. They check that console input merged through an event comes back
 * through the monitor and blocks commands, and that a dispatcher ends when its server is
 * unreachable or lost. The monitor for d1 is started only after its dispatcher reports
 * initialized.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.DmxServer;

class DmxTest {

	// d1 on a stand-in, d2 on a port nobody listens on, d3 on a stand-in that goes away
	static DmxServer dmx, gone;
	/**
	 * One dispatcher per server, indexed 0 to 2 in the order of dmxServers.
	 */
	static dmxCommandDispatcher[] dispatchers = new dmxCommandDispatcher[3];
	static String key;

	@BeforeAll
	static void start() throws Exception {
		int[] ports = new int[3];
		dmx = standIn(ports, 0);
		gone = standIn(ports, 2);
		ports[1] = TestRuntime.freePort();
		// Channel 7 is at 50 before the program starts, so the first test can check that levels
		// are read at start.
		dmx.level(7, 50); // left there by an earlier controller
		TestRuntime.start("dmxServers = d1 d2 d3", "dmxServersIP.d1 = 127.0.0.1", "dmxServersPort.d1 = " + ports[0], "dmxServersIP.d2 = 127.0.0.1",
				"dmxServersPort.d2 = " + ports[1], "dmxServersIP.d3 = 127.0.0.1", "dmxServersPort.d3 = " + ports[2]);
		// The "merge" event puts channel 9 in MERGE mode. The test triggers it with the
		// virtualremote request.
		TestRuntime.write("events.txt", "USER merge : DMX 9 = MERGE\n");
		events.eventsFileCheckLoad();
		key = TestRuntime.login();
		// as the main loop does: the dispatcher, then the monitor once the dispatcher is initialized
		for (int i = 0; i < 3; i++) {
			dispatchers[i] = new dmxCommandDispatcher(i);
			daemon(dispatchers[i]);
		}
		// Waits up to 5 s (50 × 100 ms).
		for (int i = 0; i < 50 && !dispatchers[0].initialized; i++)
			Thread.sleep(100);
		assertTrue(dispatchers[0].initialized);
		daemon(new dmxMonitor(0));
	}

	@Test
	void levelsReachTheServerAndMergedInputComesBack() throws Exception {
		assertEquals(50, SystemState.dmxGet(7), "read from the server at start");
		assertEquals("ack", TestRuntime.get("/x/dmxcommand?5*200.x", key).text());
		assertEquals(200, await(() -> dmx.output(5), 200));
		TestRuntime.get("/x/dmxcommand?5*OFF.x", key);
		assertEquals(0, await(() -> dmx.output(5), 0));
		TestRuntime.get("/x/dmxcommand?5*ON.x", key);
		assertEquals(200, await(() -> dmx.output(5), 200), "ON restores the level kept in memory");

		dmx.input(9, 77);
		assertEquals("ack", TestRuntime.get("/x/virtualremote?1@merge.s1", key).text());
		assertEquals(77, await(() -> SystemState.dmxGet(9), 77), "the console input comes back through the monitor");
		// Mode -3 marks channel 9 as merged, the state in which the commands below are ignored.
		assertEquals(-3, SystemState.dmxGetMode(9));
		dmx.input(9, 90);
		assertEquals(90, await(() -> SystemState.dmxGet(9), 90));
		TestRuntime.get("/x/dmxcommand?9*10.x", key);
		Thread.sleep(500);
		assertEquals(90, SystemState.dmxGet(9), "a merged channel ignores commands");
		assertEquals(90, dmx.output(9));
	}

	@Test
	void unreachableServerIsNeverInitialized() throws Exception {
		// Waits up to 10 s for the dispatcher thread of d2 to end.
		dispatchers[1].join(10000);
		assertFalse(dispatchers[1].isAlive());
		assertFalse(dispatchers[1].initialized);
	}

	@Test
	void serverGoneEndsTheDispatcher() throws Exception {
		for (int i = 0; i < 50 && !dispatchers[2].initialized; i++)
			Thread.sleep(100);
		gone.stop();
		for (int i = 0; i < 20 && dispatchers[2].isAlive(); i++) {
			// Keeps commands flowing, a different value each round, so the dispatcher keeps
			// sending after the server stops. This runs for at most 20 rounds of 300 ms.
			TestRuntime.get("/x/dmxcommand?2001*" + (i + 1) + ".x", key);
			Thread.sleep(300);
		}
		assertFalse(dispatchers[2].isAlive());
		assertFalse(dispatchers[2].initialized, "the main loop then starts a new one");
	}

	private static DmxServer standIn(int[] ports, int i) throws Exception {
		// Retries with a fresh free port when starting fails, since the UDP port at port + 1 may
		// be taken. The IOException is rethrown once k passes 20.
		for (int k = 0;; k++)
			try {
				ports[i] = TestRuntime.freePort();
				return DmxServer.start(ports[i]); // TCP port and UDP port + 1
			} catch (IOException e) {
				if (k > 20)
					throw e;
			}
	}

	/**
	 * Polls up to 100 times, 100 ms apart. It returns the last value read, so a timeout shows the
	 * actual value in the assertion.
	 */
	private static int await(IntSupplier s, int value) throws InterruptedException {
		for (int i = 0; i < 100 && s.getAsInt() != value; i++)
			Thread.sleep(100);
		return s.getAsInt();
	}

	/**
	 * Daemon threads do not keep the JVM alive after the tests end.
	 */
	private static void daemon(Thread t) {
		t.setDaemon(true);
		t.start();
	}
}
