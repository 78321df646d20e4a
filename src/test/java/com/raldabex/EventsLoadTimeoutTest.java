package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/** An events load that does not end within eventsLoadTimeout (its own JVM: it asks the program to restart). */
class EventsLoadTimeoutTest {

	@Test
	void aHangingLoadIsStoppedAndItsFileSetAsideBeforeARestart() throws Exception {
		TestRuntime.start("eventsLoadTimeout = 1");
		TestRuntime.write("events.txt", "INIT : WAIT = 120\n");
		long t = System.currentTimeMillis();
		events.eventsFileCheckLoad();
		assertTrue(System.currentTimeMillis() - t < 10000);
		assertTrue(events.eventsErrorsJSONGet(null).contains("events.txt+file+reload+timeout"));
		assertFalse(SystemState.exitRequest);
		// 20 s later: renamed to events_unsafe.txt (no longer loaded) and a restart asked for
		for (int i = 0; i < 300 && !SystemState.exitRequest; i++)
			Thread.sleep(100);
		assertTrue(SystemState.exitRequest);
		assertTrue(new File("events_unsafe.txt").isFile());
		assertFalse(new File("events.txt").exists());
	}
}
