/*
 * Starts a stubs.IRTrans device and a stubs.SqueezeboxServer on free ports, points the program at
 * them and at a free syslog port, and loads an events file whose hooks record each arrival in
 * SystemState variables. Each test starts one of the program's listener threads as a daemon,
 * drives the device or server, and polls the variables with await. The two IR tests are ordered:
 * the first closes the IRTrans device, and the second then binds the program's own UDP server to
 * the same shared irPort.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.IRTrans;
import stubs.SqueezeboxServer;

/** Job 5: syslog in, IRTrans out and in (stand-in IRTrans), music players (stand-in Squeezebox CLI server). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SysLogIRSlimTest {

	static final String PLAYER = "00:04:20:00:00:01";
	static int syslogPort, irPort;
	static IRTrans ir;
	static SqueezeboxServer slim;

	@BeforeAll
	static void start() throws Exception {
		syslogPort = TestRuntime.freePort();
		irPort = TestRuntime.freePort();
		int slimPort = TestRuntime.freePort();
		// The device is started with the two codes that are later sent and received: tv,power and
		// tv,mute.
		ir = IRTrans.start(irPort, "tv,power", "tv,mute");
		slim = SqueezeboxServer.start(slimPort, PLAYER);
		TestRuntime.start("SysLogServerPort = " + syslogPort, "IRTrans = ir1", "IRTransIP.ir1 = 127.0.0.1", "IRTransPort = " + irPort,
				"CommPorts = irp", "CommPort.irp.Type = irtrans", "CommPort.irp.Id = 127.0.0.1",
				"slimServerName = 127.0.0.1", "slimServerPort = " + slimPort, "slimPlayers = kitchen", "slimPlayerId.kitchen = " + PLAYER);
		// amp.on is defined only here as a raw code; the IR test expects it sent with a 'ccf '
		// prefix.
		TestRuntime.write("infrared.ini", "amp.on = 0000 006D 0000 0002 0022 0022 0022 0100\n");
		// SysLogEvent counts its calls in $syslogn and keeps the last host and message in $syslog;
		// IREvent writes index and code to $irrx or $irtx depending on rx.
		TestRuntime.write("events.txt", String.join("\n",
				"function SysLogEvent(host, log) : { var n = varGet('$syslogn'); varSet('$syslogn', n == null ? '1' : '' + (Number(n) + 1)); varSet('$syslog', host + ' ' + log); }",
				"function IREvent(rx, index, code) : { varSet(rx ? '$irrx' : '$irtx', index + ' ' + code); }",
				"IR ir1 = \"tv,power\" : $irevent = power",
				"function SlimPowerEvent(index, power) : { varSet('$power', index + ' ' + power); }",
				"MUSIC 0 = PLAY : $music = play", ""));
		events.eventsFileCheckLoad();
	}

	static void daemon(Thread t) {
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Polls every 100 ms up to 100 times, about 10 s, and returns the last value read, so a failed
	 * assertion shows what was there instead.
	 */
	static String await(String var, String value) throws InterruptedException {
		String v = null;
		for (int i = 0; i < 100 && !value.equals(v = SystemState.varGet(var)); i++)
			Thread.sleep(100);
		return v;
	}

	static void send(DatagramSocket s, int port, String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
	}

	@Test
	void syslogDatagramsReachTheUserHookButNotHaMessages() throws Exception {
		daemon(new SysLogServer(syslogPort));
		// Binding happens in the constructor, so a second server on the same port throws
		// SocketException before any datagram is sent.
		assertThrows(SocketException.class, () -> new SysLogServer(syslogPort));
		try (DatagramSocket s = new DatagramSocket()) {
			// A datagram beginning with HA does not reach SysLogEvent: after two datagrams
			// $syslogn is only 1.
			send(s, syslogPort, "HA MASTER BEACON");
			send(s, syslogPort, "<13>Dec 18 10:00:00 nas disk ok\n");
		}
		assertEquals("127.0.0.1 <13>Dec 18 10:00:00 nas disk ok", await("$syslog", "127.0.0.1 <13>Dec 18 10:00:00 nas disk ok"));
		assertEquals("1", SystemState.varGet("$syslogn"));
	}

	@Test
	@Order(1)
	void irCommandsReachTheDeviceAndReceivedCodesRaiseEvents() throws Exception {
		IRTransMonitor monitor = new IRTransMonitor(0);
		daemon(monitor);
		String key = TestRuntime.login();
		// One request carries two commands separated by ';', each remote,command with the target
		// IRTrans after '@'; tv,power is sent by name while amp,on is looked up in infrared.ini
		// and sent as a ccf code.
		assertEquals("ack", TestRuntime.get("/x/irtrans?tv,power;amp,on@ir1", key).text());
		assertEquals(List.of("tv,power", "ccf 0000 006D 0000 0002 0022 0022 0022 0100"), ir.sent());
		// $irtx holds index 0 and the last code sent.
		assertEquals("0 amp,on", SystemState.varGet("$irtx"));
		// A command without a comma and an unknown IRTrans name both answer error and send
		// nothing, so the device still holds exactly two entries.
		assertEquals("error", TestRuntime.get("/x/irtrans?tv@ir1", key).text());
		assertEquals("error", TestRuntime.get("/x/irtrans?tv,power@nosuchir", key).text());
		assertEquals(2, ir.sent().size());
		// Waits up to 5 s while the monitor's heartbeat still equals Long.MAX_VALUE.
		for (int i = 0; i < 50 && monitor.heartbeat == Long.MAX_VALUE; i++)
			Thread.sleep(100);
		Thread.sleep(300); // connected and sent ASCI
		ir.receive("tv", "power");
		assertEquals("power", await("$irevent", "power"));
		assertEquals("0 tv,power", SystemState.varGet("$irrx"));
		ir.close(); // stand-in gone: the monitor ends, main starts it again on its next pass
		// join waits at most 5 s; isAlive false then shows the monitor ended on its own.
		monitor.join(5000);
		assertFalse(monitor.isAlive());
	}

	@Test
	@Order(2)
	void codesRelayedByUdpQueueOnTheIrtransCommPort() throws Exception {
		// IRTransUDPServer takes irPort, which the first test's device released on close.
		daemon(new IRTransUDPServer(irPort));
		IRTrans relay = IRTrans.start(irPort); // the port is the program's now: the device relays from another one
		relay.relayTo(irPort);
		try (DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
			send(other, irPort, "not a known device");
		}
		relay.receive("tv", "mute");
		// readComm on comm port irp returns hex text; ISO-8859-1 decoding maps each byte to one
		// char so startsWith and endsWith see the raw bytes.
		String hex = userBase.readComm("irp", 64);
		String text = new String(java.util.HexFormat.of().parseHex(hex), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("**") && text.endsWith(" RCV_COD tv,mute,0,0\n"), text);
		relay.close();
	}

	@Test
	void musicPlayersFollowTheServerButCommandsNeedALicence() throws Exception {
		daemon(new MusicPlayersPolling());
		SlimMonitor monitor = new SlimMonitor();
		daemon(monitor);
		// Waits up to 5 s for player 0 to report status 0, showing polling has reached the server.
		for (int i = 0; i < 50 && SystemState.musicPlayerGetStatus(0) != 0; i++)
			Thread.sleep(100);
		assertEquals(0, SystemState.musicPlayerGetStatus(0));
		// The player's MAC address with each colon URL-encoded as %3A, the form the server's
		// command lines use.
		String id = "00%3A04%3A20%3A00%3A00%3A01";
		// slimbutton answers error, and the server still reports power 0, so the command was not
		// passed on.
		assertEquals("error", TestRuntime.get("/x/slimbutton?x_poweron@0", TestRuntime.login()).text());
		assertEquals(id + " power 0", slim.command(id + " power ?"));
		Thread.sleep(500); // the monitor listens
		// A play issued on the server directly is picked up by SlimMonitor, which raises the MUSIC
		// 0 = PLAY event and sets status 3.
		slim.command(id + " play"); // another controller
		assertEquals("play", await("$music", "play"));
		assertEquals(3, SystemState.musicPlayerGetStatus(0));
		slim.command(id + " power 0");
		// SlimPowerEvent stores index and power, here player 0 and power 0.
		assertEquals("0 0", await("$power", "0 0"));
		slim.close();
		monitor.join(5000);
		assertFalse(monitor.isAlive());
	}
}
