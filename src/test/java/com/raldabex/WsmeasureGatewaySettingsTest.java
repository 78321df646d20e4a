/*
 * Checks the wsmeasure Modbus settings page with a serial bridge set up through the ini lines
 * given to TestRuntime.start, next to one Modbus TCP gateway served by MeterGateway. shown opens
 * the page before reading a field, and ini re-reads raldabex.ini from disk, so both see the state
 * the last submit left. A changed form is written only on a second identical submit, because the
 * first answers confirm. Frame interval pushes run on the gateway's syncframeinterval schedule and
 * follow the stored syncframeinterval! flag.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugins.wsmeasure.user;
import stubs.MeterGateway;

/**
 * Plug-in wsmeasure, its Modbus gateway settings with the serial (RTU) bridge configured in raldabex.ini: the settings
 * the page shows, the two-step form that writes the serial parameters, the frame interval and the TCP server to the
 * ini, the frame interval pushed to the Modbus TCP gateways, and a parameter the bridge does not take.
 */
class WsmeasureGatewaySettingsTest {

	static MeterGateway gw;
	static int gateway;

	@BeforeAll
	static void start() throws Exception {
		int port = TestRuntime.freePort();
		gw = MeterGateway.start(port);
		TestRuntime.start("ioServersType.modbusgate = MODBUSRTU", "CommPort.serial.Params = 9600,8,1,0,0",
				"ioServersOptions.modbusgate = frameinterval=60, tcpgatewayport=502, tcpgatewaywhitelist=127.0.0.1");
		TestRuntime.startPlugins();
		gateway = user.newGateway(null, "127.0.0.1:" + port + ",Meters,,on,-1,-1");
	}

	/**
	 * Loads the file afresh on each call, so it reflects the last write.
	 */
	static Properties ini() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("raldabex.ini")) {
			p.load(in);
		}
		return p;
	}

	/**
	 * The page event refreshes the form fields from the current settings before one is read.
	 */
	static String shown(String field) throws Exception {
		userCode.pageEvent("127.0.0.1", "s", "admin", "home", "modbussettings");
		return SystemState.uiGet("modbussettings." + field, "value");
	}

	/**
	 * The positional arguments map in order to the seven form keys, and sync is sent as
	 * syncframeinterval.
	 */
	static void submit(String speed, String stop, String parity, String timeout, String frameinterval, String tcpserver, String sync) throws Exception {
		HashMap<String, String> f = new HashMap<String, String>();
		String[] v = { speed, stop, parity, timeout, frameinterval, tcpserver, sync };
		String[] k = { "speed", "stop", "parity", "timeout", "frameinterval", "tcpserver", "syncframeinterval" };
		for (int i = 0; i < k.length; i++)
			f.put("modbussettings." + k[i], v[i]);
		userCode.userSubmit("s", "admin", "modbussettings", f);
	}

	@Test
	void formWritesTheSerialBridgeToTheIniAndTheFrameIntervalTakesEffect() throws Exception {
		assertEquals(1, WsmeasurePollingTest.query("select count(*) from gateways where address = '127.0.0.1' and name = 'Local'"),
				"the serial bridge is a gateway of its own");
		assertEquals("9600", shown("speed"));
		assertEquals("60", shown("frameinterval"));
		assertEquals("0", shown("tcpserver"));
		userCode.SchedulerEvent("poll_gw_" + gateway, "syncframeinterval");
		assertEquals(50, gw.frameInterval, "no sync while syncframeinterval! is off");

		// The first submit of new values only asks for confirmation and leaves the ini line as it
		// was.
		submit("19200", "2", "1", "500", "80", "1", "1");
		assertEquals("confirm", SystemState.uiGet("xerr.modbussettings", "text"));
		assertEquals("9600,8,1,0,0", ini().getProperty("CommPort.serial.Params"));
		submit("19200", "2", "1", "500", "80", "1", "1");
		assertEquals("", SystemState.uiGet("xerr.modbussettings", "text"));
		// Written on the second submit: speed first, stop bits and parity third and fourth, and
		// the timeout appended, e.g. 19200,8,2,1,0,500.
		assertEquals("19200,8,2,1,0,500", ini().getProperty("CommPort.serial.Params"));
		// The frame interval 80 replaces 60 in the option line.
		assertEquals("frameinterval=80, tcpgatewayport=502, tcpmodbuseventunitid=247", ini().getProperty("ioServersOptions.modbusgate"));
		assertEquals("MODBUSRTU", ini().getProperty("ioServersType.modbusgate"));
		// The sync field's 1 is stored as true.
		assertEquals("true", SystemState.varGet("syncframeinterval!"));
		assertEquals("500", shown("timeout"));
		assertEquals("1", shown("tcpserver"));
		assertEquals("80", shown("frameinterval"));
		userCode.SchedulerEvent("poll_gw_" + gateway, "syncframeinterval");
		// With the flag on, the schedule pushes the new 80 to the TCP gateway.
		assertEquals(80, gw.frameInterval);
	}

	@Test
	void aSpeedTheBridgeDoesNotTakeLeavesTheIniAsItWas() throws Exception {
		// Raw bytes, so the comparison below catches any change to the file, not only to its
		// properties.
		byte[] before = Files.readAllBytes(Paths.get("raldabex.ini"));
		shown("speed");
		// Submitted twice to get past the confirmation step, so the second submit reaches the
		// check that rejects speed 1000.
		submit("1000", "1", "0", "", "50", "0", "0");
		submit("1000", "1", "0", "", "50", "0", "0");
		assertEquals("error", SystemState.uiGet("xerr.modbussettings", "text"));
		assertArrayEquals(before, Files.readAllBytes(Paths.get("raldabex.ini")));
	}
}
