/*
 * Drives the duelux driver against a DueluxController on a free port, with the tools proxy and
 * event detection on. The tests run in @Order sequence because they depend on one another. The
 * second expects the broadcast "off" from the first, and the last stops the controller. Together
 * they cover published points, dimming, broadcast, UI keys and group locks, clock reading and
 * sync, RAM pages, raw frames, and retries after bad checksums.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.DueluxController;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DueluxDriverTest {

	static DueluxController ctl;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		int port = TestRuntime.freePort();
		ctl = DueluxController.start(port);
		TestRuntime.start("ioServers = dlx", "ioServersType.dlx = duelux", "ioServersIP.dlx = 127.0.0.1", "ioServersPort.dlx = " + port,
				"ioServersOptions.dlx = toolsproxy=true, toolspassword=tp, detectevents=true");
		TestRuntime.startIoServer("dlx");
		key = TestRuntime.login();
		assertEquals("online", TestRuntime.awaitIo("dlx.connection", "online"));
	}

	@Test
	@Order(1)
	void publishesLampsAndInputsAndDimsByCommand() throws Exception {
		String io = TestRuntime.get("/x/getio?0", key).text();
		// The JSON from getio must hold one lamp, one digital input, one analog input and one
		// group key. The whole text is shown on failure.
		assertTrue(io.contains("\"dlx.o2\":[") && io.contains("\"dlx.di1.2\":[") && io.contains("\"dlx.ai3.1\":[") && io.contains("\"dlx.g16\":["), io);
		assertEquals("50%", SystemState.ioGet("dlx.o2"));
		assertEquals("occupancy sensor", SystemState.ioGet("dlx.detected.input.di2.1"));
		assertNull(SystemState.ioGet("dlx.o5"));
		assertEquals("ack", TestRuntime.get("/x/iocommand?dlx.o1=60.c1", key).text());
		assertEquals("60%", TestRuntime.awaitIo("dlx.o1", "60%"));
		SystemState.ioSet("dlx.broadcast", "off");
		assertEquals("off", TestRuntime.awaitIo("dlx.o2", "off"));
		ctl.input(1, 2, true);
		assertEquals("1", TestRuntime.awaitIo("dlx.di1.2", "1"));
	}

	@Test
	@Order(2)
	void uiKeysSwitchALampBackToItsLevelAndLockAGroup() throws Exception {
		// %2E is an encoded ".", so dlx.o2 reaches the virtual remote as one point name.
		assertEquals("ack", TestRuntime.get("/x/virtualremote?on@dlx%2Eo2.c1", key).text());
		// dlx.o2 was switched off by the broadcast in the first test. "on" brings back its 50%.
		assertEquals("50%", TestRuntime.awaitIo("dlx.o2", "50%"));
		assertEquals("ack", TestRuntime.get("/x/virtualremote?1@dlx%2Eg10%2Elock.c1", key).text());
		assertEquals("1", TestRuntime.awaitIo("dlx.g10.lock", "1"));
		assertEquals("0", SystemState.ioGet("dlx.g2.lock"));
	}

	@Test
	@Order(3)
	void clockIsReadAndSynchronised() throws Exception {
		SystemState.ioSet("dlx.clock", "read");
		String d = TestRuntime.awaitIo("dlx.clock.delta", null);
		// After reading, the delta must be within 2 of -3600.
		assertTrue(Math.abs(Long.parseLong(d) + 3600) <= 2, d);
		SystemState.ioSet("dlx.clock", "sync");
		// Waits up to 5 s for the sync to bring the delta within 2 of zero.
		for (int k = 0; k < 50 && Math.abs(Long.parseLong(SystemState.ioGet("dlx.clock.delta"))) > 2; k++)
			Thread.sleep(100);
		assertTrue(Math.abs(Long.parseLong(SystemState.ioGet("dlx.clock.delta"))) <= 2);
	}

	@Test
	@Order(4)
	void toolsPagesAndRawFramesReachTheController() throws Exception {
		TestRuntime.Response r = TestRuntime.get("/duelux/dlx/ram?2200,4", key);
		assertEquals(200, r.code);
		assertEquals("00000032", r.text());
		// Writing hex 0028 (40) at address 2204 shows up as dlx.o3 at 40%.
		r = TestRuntime.request(false, "POST", "/duelux/dlx/ram?2204", key, "0028".getBytes(StandardCharsets.US_ASCII));
		assertEquals(200, r.code);
		assertEquals("40%", TestRuntime.awaitIo("dlx.o3", "40%"));
		// The last two bytes are filled in below with the complemented sum of the first seven, the
		// same checksum as DominoTest.frame.
		byte[] frame = { 0x00, 0x7F, 0x04, 0x00, 0x2F, 0x30, 0x01, 0, 0 };
		int sum = 0;
		for (int i = 0; i < 7; i++)
			sum += frame[i] & 0xFF;
		frame[7] = (byte) (~sum >> 8);
		frame[8] = (byte) ~sum;
		// Unlike DominoTest.raw, this Base64 keeps its padding, and the request carries the login
		// key.
		r = TestRuntime.request(true, "GET", "/x/fxpxt/duelux?tp&dlx&" + Base64.getUrlEncoder().encodeToString(frame), key, null);
		byte[] reply = Base64.getUrlDecoder().decode(r.text());
		// Only the first four bytes of the reply are compared.
		assertArrayEquals(new byte[] { 0x01, 0x7F, 0x01, 0x0F }, java.util.Arrays.copyOf(reply, 4));
	}

	@Test
	@Order(5)
	void badChecksumsAreRetriedAndALostControllerTakesTheDriverOffline() throws Exception {
		// Replies are corrupted from here on. The command below must still land through retries,
		// and the connection must stay online.
		ctl.corrupt(3);
		SystemState.ioSet("dlx.o4", "70");
		assertEquals("70%", TestRuntime.awaitIo("dlx.o4", "70%"));
		assertEquals(70, ctl.level(4));
		assertEquals("online", SystemState.ioGet("dlx.connection"));
		ctl.stop();
		// Once the controller stops, the driver reports the connection offline.
		assertEquals("offline", TestRuntime.awaitIo("dlx.connection", "offline"));
	}
}
