package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.NetioSocket;

// the driver always uses port 80: the stand-in gets a loopback address of its own
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetioDriverTest {

	static NetioSocket strip;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		strip = NetioSocket.start("127.0.0.11", 80, "admin", "pw");
		TestRuntime.start("ioServers = strip", "ioServersType.strip = netio", "ioServersIP.strip = 127.0.0.11", "ioServersAuth.strip.User = admin",
				"ioServersAuth.strip.Password = pw", "ioServersOptions.strip = pollinterval=200");
		TestRuntime.startIoServer("strip");
		key = TestRuntime.login();
		assertEquals("online", TestRuntime.awaitIo("strip.connection", "online"));
	}

	@Test
	@Order(1)
	void publishesTheStripAndSwitchesOutputsByCommand() throws Exception {
		assertEquals("NETIO 4All", SystemState.ioGet("strip.model"));
		assertEquals("0", SystemState.ioGet("strip.o2"));
		// "on" switches output 2; the strip's own output state confirms it.
		assertEquals("ack", TestRuntime.get("/x/iocommand?strip.o2=on.x", key).text());
		assertEquals("1", TestRuntime.awaitIo("strip.o2", "1"));
		// The total load changes after the switch and is read back from the device, awaited as
		// "1200".
		assertEquals("1200", TestRuntime.awaitIo("strip.totload", "1200"));
		assertEquals(1, strip.output(2));
		// An input pulse set on the device shows up in the S0 counter of input 1.
		strip.setInput(1, 1);
		assertEquals("1", TestRuntime.awaitIo("strip.i1.s0counter", "1"));
	}

	@Test
	@Order(2)
	void aShortOnSwitchesBackAfterItsDelay() throws Exception {
		// "on&700" switches on and back off after 700 ms; the delay is published in o4.delay.
		assertEquals("ack", TestRuntime.get("/x/iocommand?strip.o4=on&700.x", key).text());
		assertEquals("1", TestRuntime.awaitIo("strip.o4", "1"));
		assertEquals("700", SystemState.ioGet("strip.o4.delay"));
		assertEquals("0", TestRuntime.awaitIo("strip.o4", "0"));
		// "1" is accepted in place of "on" with the same delay.
		assertEquals("ack", TestRuntime.get("/x/iocommand?strip.o3=1&700.x", key).text());
		assertEquals("1", TestRuntime.awaitIo("strip.o3", "1"));
		assertEquals("0", TestRuntime.awaitIo("strip.o3", "0"));
	}

	@Test
	@Order(3)
	void aRejectedPasswordTakesTheDriverOffline() throws Exception {
		// The driver's configured password no longer matches, so the next poll fails and sets
		// offline.
		strip.setPassword("changed");
		assertEquals("offline", TestRuntime.awaitIo("strip.connection", "offline"));
	}
}
