/*
 * Starts the runtime with a dummy I/O server and a Modbus TCP server I/O server. It then drives
 * the admin modbussettings form through page events and submits, and reads the result back from
 * the UI state, the frame interval variable and raldabex.ini. Turning the server off must drop
 * modbusgate from ioServers, remove its type line and store the new frame interval. Turning it on
 * again must end in an error, with ioServers unchanged.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plug-in wsmeasure, its Modbus gateway settings without the serial bridge: the two-step form turns the host's Modbus
 * TCP server I/O server off in raldabex.ini, keeps the frame interval, and cannot turn the server on without a licence.
 */
class WsmeasureTcpServerSettingsTest {

	@BeforeAll
	static void start() throws Exception {
		TestRuntime.start("ioServers = meters, modbusgate", "ioServersType.meters = dummy", "ioServersType.modbusgate = MODBUSTCPSERVER");
		TestRuntime.startPlugins();
	}

	/**
	 * The page event opens the form for session s. The same field map is then submitted twice,
	 * once for each step of the form, and the result is checked only after the second submit.
	 */
	static void submitTwice(String tcpserver, String frameinterval) throws Exception {
		userCode.pageEvent("127.0.0.1", "s", "admin", "home", "modbussettings");
		HashMap<String, String> f = new HashMap<String, String>();
		f.put("modbussettings.tcpserver", tcpserver);
		f.put("modbussettings.frameinterval", frameinterval);
		f.put("modbussettings.syncframeinterval", "1");
		userCode.userSubmit("s", "admin", "modbussettings", f);
		userCode.userSubmit("s", "admin", "modbussettings", f);
	}

	@Test
	void tcpServerGoesOffInTheIniAndOnlyALicenceTurnsItOn() throws Exception {
		userCode.pageEvent("127.0.0.1", "s", "admin", "home", "modbussettings");
		// Before any change the form shows the server on, as the ini written at start lists
		// modbusgate with type MODBUSTCPSERVER.
		assertEquals("1", SystemState.uiGet("modbussettings.tcpserver", "value"));
		assertEquals("50", SystemState.uiGet("modbussettings.frameinterval", "value"));
		submitTwice("0", "120");
		assertEquals("", SystemState.uiGet("xerr.modbussettings", "text"));
		java.util.Properties ini = WsmeasureGatewaySettingsTest.ini();
		assertEquals("meters", ini.getProperty("ioServers"));
		assertNull(ini.getProperty("ioServersType.modbusgate"));
		assertEquals("120", SystemState.varGet("frameinterval!"));
		userCode.pageEvent("127.0.0.1", "s", "admin", "home", "modbussettings");
		assertEquals("0", SystemState.uiGet("modbussettings.tcpserver", "value"));
		assertEquals("120", SystemState.uiGet("modbussettings.frameinterval", "value"));
		submitTwice("1", "120");
		assertEquals("error", SystemState.uiGet("xerr.modbussettings", "text"), "no licence, no more I/O servers");
		assertEquals("meters", WsmeasureGatewaySettingsTest.ini().getProperty("ioServers"));
	}
}
