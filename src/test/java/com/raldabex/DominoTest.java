/*
 * Runs three domino I/O servers against local DominoGateway processes and checks discovery,
 * commands, dimmer and DALI levels, gateway clock sync, input changes, raw frames, polling paused
 * by tools mode and the upload of a wizard zip into the plugins. As in ContattoTest, d2 has no
 * listener and d3 fails the checksum, so both stay offline. All tests share one running program
 * and the gateway in gw. frame() also builds the frames for ContattoTest.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.DominoGateway;

class DominoTest {

	static DominoGateway gw;

	// d1 on the stand-in, d2 on a port nobody listens on, d3 on a stand-in whose replies fail the checksum
	@BeforeAll
	static void start() throws Exception {
		gw = DominoGateway.start(0);
		DominoGateway bad = DominoGateway.start(0);
		bad.badChecksum = true;
		int[] ports = { gw.port(), TestRuntime.freePort(), bad.port() };
		// Only d1 gets the tools password, which raw() needs, and event detection, which publishes
		// d1.detected.input.5.1.
		List<String> ini = new ArrayList<String>(List.of("ioServers = d1 d2 d3", "CommPorts = gw1 gw2 gw3",
				"ioServersOptions.d1 = toolspassword=secret,detectevents=true"));
		for (int i = 1; i <= 3; i++)
			ini.addAll(List.of("ioServersType.d" + i + " = domino", "ioServersComm.d" + i + " = gw" + i, "CommPort.gw" + i + ".Type = server",
					"CommPort.gw" + i + ".IP = 127.0.0.1", "CommPort.gw" + i + ".Port = " + ports[i - 1]));
		TestRuntime.start(ini.toArray(new String[0]));
		for (int i = 1; i <= 3; i++)
			TestRuntime.startIoServer("d" + i);
		assertEquals("online", TestRuntime.awaitIo("d1.connection", "online"));
	}

	@Test
	void discoveredModulesArePublished() throws Exception {
		assertEquals("0", SystemState.ioGet("d1.i1.2"));
		assertEquals("0", SystemState.ioGet("d1.o2.8"));
		assertEquals("man", SystemState.ioGet("d1.o3"));
		assertEquals("off", SystemState.ioGet("d1.o3.1"));
		assertEquals(11, SystemState.deviceFunctionGet("d1.o3.1"));
		assertEquals("off", SystemState.ioGet("d1.o4.1"));
		assertNull(SystemState.ioGet("d1.o4.3"));
		assertEquals("220", SystemState.ioGet("d1.i5.temp"));
		assertEquals("dfiglass/temp", SystemState.ioGet("d1.detected.input.5.1"));
		assertTrue(TestRuntime.get("/x/getio?0", TestRuntime.login()).text().contains("d1.o2.8"));
	}

	@Test
	void commandsReachTheGatewayAndComeBack() throws Exception {
		SystemState.ioSet("d1.o2.3", "on");
		assertEquals("1", TestRuntime.awaitIo("d1.o2.3", "1"));
		// Point 3 of module 2 is bit value 4 in the low byte of output word 2.
		assertEquals(4, gw.output(2) & 0xFF);
		String key = TestRuntime.login();
		assertEquals("ack", TestRuntime.get("/x/iocommand?d1.o3.1=40.x", key).text());
		assertEquals("40%", TestRuntime.awaitIo("d1.o3.1", "40%"));
		SystemState.ioSet("d1.o3.1", "off");
		assertEquals("off", TestRuntime.awaitIo("d1.o3.1", "off"));
		// "on" goes out as its own code, so the dimmer comes back at its last level
		SystemState.ioSet("d1.o3.1", "on");
		assertEquals("40%", TestRuntime.awaitIo("d1.o3.1", "40%"));
	}

	@Test
	void daliLampOnReturnsToItsLastLevel() throws Exception {
		SystemState.ioSet("d1.o4.1", "50%");
		assertEquals("50%", TestRuntime.awaitIo("d1.o4.1", "50%"));
		SystemState.ioSet("d1.o4.1", "off");
		assertEquals("off", TestRuntime.awaitIo("d1.o4.1", "off"));
		SystemState.ioSet("d1.o4.1", "on");
		SystemState.ioSet("d1.o4", "refresh");
		assertEquals("50%", TestRuntime.awaitIo("d1.o4.1", "50%"));
	}

	@Test
	void clockSyncSetsTheGatewayClock() throws Exception {
		SystemState.ioSet("d1.clock", "sync");
		String c = TestRuntime.awaitIo("d1.clock", null);
		// The published clock, in yyyy-MM-dd HH:mm:ss, must lie within 5 s of this machine's time.
		assertTrue(Math.abs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c).getTime() - System.currentTimeMillis()) < 5000, c);
	}

	@Test
	void inputChangedOnTheBusIsPublished() throws Exception {
		// 0x0005 sets bits 0 and 2, so inputs 1 and 3 read 1 and input 2 reads 0.
		gw.setInput(1, 0x0005);
		assertEquals("1", TestRuntime.awaitIo("d1.i1.3", "1"));
		assertEquals("1", SystemState.ioGet("d1.i1.1"));
		assertEquals("0", SystemState.ioGet("d1.i1.2"));
	}

	@Test
	void rawMessagesPassThroughAndToolsModePausesPolling() throws Exception {
		byte[] r = raw(0, 0x7F, 4, 0, 0x04, 0x04, 2);
		// The expected reply carries the gateway's output word 2 as two bytes, high byte first.
		assertArrayEquals(frame(0, 0x7F, 2, gw.output(2) >> 8, gw.output(2) & 0xFF), r);
		// After this request input changes go unseen, until the same request with 2 in place of 1
		// is sent.
		assertArrayEquals(frame(0, 0x40, 1, 0xFF), raw(0, 0x40, 1, 1));
		Thread.sleep(300); // a polling pass under way when the pause came ends
		gw.setInput(1, 0x0008);
		Thread.sleep(1500);
		// Bit 3 was set on input word 1, yet input 4 still reads 0 while polling is paused.
		assertEquals("0", SystemState.ioGet("d1.i1.4"));
		assertArrayEquals(frame(0, 0x40, 1, 0xFF), raw(0, 0x40, 1, 2));
		// Once the second request is sent, polling picks up the change to input 4.
		assertEquals("1", TestRuntime.awaitIo("d1.i1.4", "1"));
	}

	@Test
	void wizardZipIsUnpackedIntoThePlugins() throws Exception {
		new File("plugins").mkdirs();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Builds a zip in memory with one entry. The program unpacks it under plugins/bdwizard,
		// and it is then served at /bdwiz/plan.txt.
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("www/bdwiz/plan.txt"));
			z.write("plan".getBytes());
		}
		assertEquals("ok", TestRuntime.request(true, "POST", "/x/wizard/domino?secret&d1&put", null, b.toByteArray()).text());
		assertEquals("plan", new String(Files.readAllBytes(new File("plugins/bdwizard/www/bdwiz/plan.txt").toPath())));
		assertEquals("plan", TestRuntime.get("/bdwiz/plan.txt", TestRuntime.login()).text());
	}

	@Test
	void gatewayNotAnsweringOrFailingTheChecksumStaysOffline() throws Exception {
		assertEquals("offline", TestRuntime.awaitIo("d2.connection", "offline"));
		assertEquals("offline", TestRuntime.awaitIo("d3.connection", "offline"));
		assertNull(SystemState.ioGet("d3.i1.1"));
	}

	private static byte[] raw(int... b) throws Exception {
		String q = Base64.getUrlEncoder().withoutPadding().encodeToString(frame(b));
		return Base64.getUrlDecoder().decode(TestRuntime.request(true, "GET", "/x/fxpxt/domino?secret&d1&" + q, null, null).text());
	}

	// a frame with its checksum: ~(sum of the bytes) & 0xFFFF, high byte first
	static byte[] frame(int... b) {
		// Example: frame(0, 0x40, 1, 0) sums to 0x41. Its complement 0xFFFFFFBE gives the trailing
		// bytes 0xFF and 0xBE.
		byte[] f = new byte[b.length + 2];
		int sum = 0;
		for (int i = 0; i < b.length; i++)
			sum += (f[i] = (byte) b[i]) & 0xFF;
		// Only bits 8 to 15 of the complement survive the cast, so sums above 0xFFFF wrap.
		f[b.length] = (byte) (~sum >> 8);
		f[b.length + 1] = (byte) ~sum;
		return f;
	}
}
