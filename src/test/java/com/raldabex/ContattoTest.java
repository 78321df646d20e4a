/*
 * Runs three contatto I/O servers against local ContattoGateway processes and checks that modules
 * found on the bus are published, that commands reach the gateway and come back, that bus input
 * changes appear, that raw frames pass through, and that gateways which do not answer or fail the
 * checksum stay offline. Setup runs once, and every test shares the running program and the
 * gateway in gw. Point values therefore carry from one test to the next.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ContattoGateway;

class ContattoTest {

	static ContattoGateway gw;

	// c1 on the stand-in, c2 on a port nobody listens on, c3 on a stand-in whose replies fail the checksum
	@BeforeAll
	static void start() throws Exception {
		// Started on port 0, the gateway's real listening port is read back through port() when
		// the configuration is built.
		gw = ContattoGateway.start(0);
		ContattoGateway bad = ContattoGateway.start(0);
		bad.badChecksum = true;
		// Index i-1 holds the port for server ci. For example, c2 gets a free port where nothing
		// listens.
		int[] ports = { gw.port(), TestRuntime.freePort(), bad.port() };
		List<String> ini = new ArrayList<String>(List.of("ioServers = c1 c2 c3", "CommPorts = gw1 gw2 gw3",
				"ioServersOptions.c1 = toolspassword=secret"));
		// Builds each server's keys from its index. For i = 2 this gives ioServersComm.c2 = gw2
		// and CommPort.gw2.Port = ports[1].
		for (int i = 1; i <= 3; i++)
			ini.addAll(List.of("ioServersType.c" + i + " = contatto", "ioServersComm.c" + i + " = gw" + i, "CommPort.gw" + i + ".Type = server",
					"CommPort.gw" + i + ".IP = 127.0.0.1", "CommPort.gw" + i + ".Port = " + ports[i - 1]));
		TestRuntime.start(ini.toArray(new String[0]));
		for (int i = 1; i <= 3; i++)
			TestRuntime.startIoServer("c" + i);
		// Only c1 is awaited, because c2 and c3 are expected to stay offline.
		assertEquals("online", TestRuntime.awaitIo("c1.connection", "online"));
	}

	@Test
	void discoveredModulesArePublished() throws Exception {
		assertEquals("0", SystemState.ioGet("c1.i1.2"));
		assertEquals("0", SystemState.ioGet("c1.o2.8"));
		assertEquals("off", SystemState.ioGet("c1.o3"));
		assertEquals("off", SystemState.ioGet("c1.o4.1.1"));
		assertNull(SystemState.ioGet("c1.o4.1.3"));
		assertTrue(TestRuntime.get("/x/getio?0", TestRuntime.login()).text().contains("c1.o2.8"));
	}

	@Test
	void commandsReachTheGatewayAndComeBack() throws Exception {
		assertEquals("ack", TestRuntime.get("/x/iocommand?c1.o2.3=on.x", TestRuntime.login()).text());
		assertEquals("1", TestRuntime.awaitIo("c1.o2.3", "1"));
		// Point 3 of module 2 is bit value 1 << (3 - 1) = 4 in the low byte of the gateway's
		// output word.
		assertEquals(4, gw.output(2) & 0xFF);
		SystemState.ioSet("c1.o3", "40%");
		assertEquals("40%", TestRuntime.awaitIo("c1.o3", "40%"));
		SystemState.ioSet("c1.o3", "off");
		assertEquals("off", TestRuntime.awaitIo("c1.o3", "off"));
		SystemState.ioSet("c1.o3", "on");
		// "on" after "off" brings back the 40% set earlier, not full level.
		assertEquals("40%", TestRuntime.awaitIo("c1.o3", "40%"));
	}

	@Test
	void daliLampOnReturnsToItsLastLevel() throws Exception {
		SystemState.ioSet("c1.o4.1.1", "1/2");
		assertEquals("50%", TestRuntime.awaitIo("c1.o4.1.1", "50%"));
		SystemState.ioSet("c1.o4.1.1", "off");
		assertEquals("off", TestRuntime.awaitIo("c1.o4.1.1", "off"));
		SystemState.ioSet("c1.o4.1.1", "on");
		// The module refresh reads the lamp back, so the restored 50% shows up.
		SystemState.ioSet("c1.o4.1", "refresh");
		assertEquals("50%", TestRuntime.awaitIo("c1.o4.1.1", "50%"));
	}

	@Test
	void inputChangedOnTheBusIsPublished() throws Exception {
		// 0x0081 sets bits 0 and 7, so inputs 1 and 8 read 1 and input 2 reads 0.
		gw.setInput(1, 0x0081);
		assertEquals("1", TestRuntime.awaitIo("c1.i1.8", "1"));
		assertEquals("1", SystemState.ioGet("c1.i1.1"));
		assertEquals("0", SystemState.ioGet("c1.i1.2"));
	}

	@Test
	void rawMessagesPassThrough() throws Exception {
		assertArrayEquals(DominoTest.frame(0, 0x6F, 1, 0x28), raw(0, 0x6F, 4, 0x04, 0x77, 0x10, 1));
		assertArrayEquals(DominoTest.frame(0, 0x40, 1, 0), raw(0, 0x40, 1, 9));
	}

	@Test
	void gatewayNotAnsweringOrFailingTheChecksumStaysOffline() throws Exception {
		assertEquals("offline", TestRuntime.awaitIo("c2.connection", "offline"));
		assertEquals("offline", TestRuntime.awaitIo("c3.connection", "offline"));
		// The gateway on c3 never gave a valid reply, so none of its inputs were ever published.
		assertNull(SystemState.ioGet("c3.i1.1"));
	}

	/**
	 * Adds a checksum to the bytes with DominoTest.frame, sends them URL-safe Base64 without
	 * padding under password secret to server c1, and returns the decoded reply frame.
	 */
	private static byte[] raw(int... b) throws Exception {
		String q = Base64.getUrlEncoder().withoutPadding().encodeToString(DominoTest.frame(b));
		return Base64.getUrlDecoder().decode(TestRuntime.request(true, "GET", "/x/fxpxt/contatto?secret&c1&" + q, null, null).text());
	}
}
