/*
 * Runs the wsmeasure charge controller cycle against a main meter and two stations on a
 * MeterGateway, with control on, meter 1 as the total and a three-second hold time. Setup inserts
 * the three sensors and loads them with a gateway poll, and each cycle() is one scheduler call of
 * the controller. The ordered tests share the stations and the meter, so state carries from one
 * test to the next; for example, test 2 unplugs the charges that test 1 started. They cover
 * sharing the current, storing finished charges, stopping on overload, skipping a silent station,
 * the CS helpers, and waiting for the main meter.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import plugins.wsmeasure.CS;
import plugins.wsmeasure.Polling;
import plugins.wsmeasure.user;
import stubs.ChargeStation;
import stubs.MeterGateway;

/**
 * Plug-in wsmeasure, charge controller: two stand-in three-phase charging stations (16 A) and the main meter behind
 * the stand-in MeterGateway share the site's 32 A a phase (new charges start below 30 A, 10 % hysteresis), through
 * the controller cycle as the scheduler calls it; finished charges and the loggers' tables; stations that do not
 * answer or answer badly.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WsmeasureChargeControllerTest {

	static MeterGateway gw;
	static ChargeStation.MainMeter meter;
	static ChargeStation a, b;

	@BeforeAll
	static void start() throws Exception {
		int port = TestRuntime.freePort();
		gw = MeterGateway.start(port);
		meter = gw.add(1, new ChargeStation.MainMeter());
		// Each station is also added to the meter, so its current counts in the meter's phases.
		a = meter.add(gw.add(2, new ChargeStation(98, 16)));
		b = meter.add(gw.add(3, new ChargeStation(98, 16)));
		TestRuntime.start();
		SystemState.varSet("greenupcontrol!", "true");
		SystemState.varSet("greenuptotalmeterid!", "1");
		// The hold after a stopped charge, in seconds, matched by the three-second sleep in test
		// 3.
		SystemState.varSet("greenupholdtimeminimum!", "3");
		TestRuntime.startPlugins();
		int id = user.newGateway(null, "127.0.0.1:" + port + ",Garage,,on,-1,-1");
		// Sensor 1 is model 3 at address 1, and the stations are model 98 at addresses 2 and 3;
		// the same gateway id fills all three placeholders.
		sql("insert into sensors (sensorid, gatewayid, name, address, modelid) values (1, ?, 'Main', 1, 3), (2, ?, 'A', 2, 98), (3, ?, 'B', 3, 98)", id, id, id);
		userCode.SchedulerEvent("poll_gw_" + id, "status"); // loads the gateway's sensors
	}

	static void sql(String sql, Object... p) throws Exception {
		try (PreparedStatement s = user.databaseConnection.prepareStatement(sql)) {
			for (int i = 0; i < p.length; i++)
				s.setObject(i + 1, p[i]);
			s.execute();
		}
	}

	/**
	 * Column values of every row are joined by single spaces, with nothing else between rows, so
	 * the result reads as one run of values.
	 */
	static String row(String sql) throws Exception {
		try (PreparedStatement s = user.databaseConnection.prepareStatement(sql)) {
			ResultSet r = s.executeQuery();
			StringBuilder sb = new StringBuilder();
			while (r.next())
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
					sb.append(sb.length() > 0 ? " " : "").append(r.getString(i));
			return sb.toString();
		}
	}

	static void cycle() throws Exception {
		userCode.SchedulerEvent("charge_controller", "controller");
	}

	@Test
	@Order(1)
	void theStationsShareTheAvailableCurrent() throws Exception {
		a.plug(false, null);
		cycle();
		assertEquals(16, a.current(), "full current: 4 + 16 A");
		assertTrue(Math.abs(a.clockOffset) < 3000, "the station clocks are set");
		b.plug(false, "04A1B2C3D4E5F6070809");
		cycle();
		assertEquals(12, b.current(), "the first reduction: 16 A more would pass 32 A");
		// 4 A base plus 16 A for A plus 12 A for B gives 32 A on phase 1.
		assertEquals(32, meter.phase(1));
		cycle(); // 32 A: within the hysteresis nothing changes
		assertEquals(16, a.current());
		assertEquals("c", SystemState.uiGet("xchg.s3", "text"));
		meter.setBase(10, 10, 10); // 38 A: the charges step down, the longest at its level first
		cycle();
		// 10 + 16 + 12 = 38 A: A steps to 12 first, then B to 8, which gives 10 + 12 + 8 = 30 A on
		// phase 3.
		assertEquals(12, a.current());
		cycle();
		assertEquals(8, b.current());
		cycle();
		assertEquals(12, a.current());
		assertEquals(30, meter.phase(3));
		meter.setBase(4, 4, 4); // 24 A: they step up again, the earliest reduced first
		cycle();
		// 4 + 16 + 8 = 28 A lets A back to 16, then B rises to 12, making 32 A, which the
		// hysteresis then holds.
		assertEquals(16, a.current());
		assertEquals(8, b.current());
		cycle();
		assertEquals(12, b.current());
		cycle();
		assertEquals(16, a.current());
		assertEquals(12, b.current());
	}

	@Test
	@Order(2)
	void finishedChargesAndTheStationLogsAreStored() throws Exception {
		a.unplug();
		b.unplug();
		cycle();
		// One row per finished charge: sensor, plug, charge id and the user id B was plugged with.
		assertEquals("2 0 1  3 0 1 04A1B2C3D4E5F6070809", row("select sensorid, plug, chargeid, userid from cscharges order by sensorid"));
		assertEquals("1", row("select count(*) from cscharges where sensorid = 3 and avgcurrent between 2400 and 3600 and peakcurrent = 3600 and p3p and intime < outtime"));
		userCode.SchedulerEvent("charge_controller", "logger");
		// The logger counts one charge for each station.
		assertEquals("2 1 3 1", row("select sensorid, totnumcharges from csstat order by sensorid"));
		assertEquals("2 -1 0 0  3 -1 0 0 04A1B2C3D4E5F6070809", row("select sensorid, plug, state, \"CURRENT\", userid from csstate order by sensorid"));
	}

	@Test
	@Order(3)
	void anOverloadStopsAChargeThatRestartsAfterTheHoldTime() throws Exception {
		a.plug(false, null);
		cycle();
		assertEquals(16, a.current());
		// 26 + 16 = 42 A. Two cycles step A down to 8 A, and 26 + 8 = 34 A still exceeds 32 with
		// no lower level left, so the next cycle stops the charge.
		meter.setBase(26, 26, 26);
		cycle();
		cycle();
		assertEquals(8, a.current());
		cycle(); // 34 A at the lowest level: the charge stops
		assertEquals("wait", a.status());
		meter.setBase(4, 4, 4);
		cycle();
		assertEquals("wait", a.status(), "the hold time after a stop");
		// Waits out the three-second hold, after which the next cycle may restart the charge.
		Thread.sleep(3000);
		cycle();
		assertEquals(16, a.current());
		a.unplug();
	}

	@Test
	@Order(4)
	void aStationThatDoesNotAnswerIsFlaggedAndSkipped() throws Exception {
		// After its errors a station is skipped for this many seconds; the value is kept short to
		// match the sleep below.
		SystemState.varSet("greenupcontrolcommerrorskipseconds", "2");
		gw.remove(3);
		// Three cycles against the missing station flag sensor 3.
		for (int i = 0; i < 3; i++)
			cycle();
		assertEquals("true", SystemState.uiGet("xerr.s3", "flag"));
		gw.add(3, b);
		cycle();
		assertEquals("true", SystemState.uiGet("xerr.s3", "flag"), "skipped after three errors");
		Thread.sleep(2000);
		// After the skip time the cycle reaches the station again and clears the flag.
		cycle();
		assertEquals("false", SystemState.uiGet("xerr.s3", "flag"));
	}

	// a CS helper on station B (SensorCache is the plug-in's own: no UI form joins these helpers to the host yet)
	@SuppressWarnings("unchecked")
	static <T> T station(String helper, Object... args) throws Exception {
		// Sensor 3's cache entry goes first, then the given arguments. The first public CS method
		// with that name and argument count is called statically.
		Object[] a = new Object[args.length + 1];
		a[0] = ((Hashtable<Integer, ?>) Polling.sensorCache).get(3);
		System.arraycopy(args, 0, a, 1, args.length);
		for (java.lang.reflect.Method m : CS.class.getMethods())
			if (m.getName().equals(helper) && m.getParameterCount() == a.length)
				return (T) m.invoke(null, a);
		throw new NoSuchMethodException(helper);
	}

	@Test
	@Order(5)
	void theStationHelpersReadAndCommandAStation() throws Exception {
		Hashtable<String, String> info = station("readStationInfo");
		assertEquals("16.0 2.5.1 1.2.0", info.get("ratedcurrent") + " " + info.get("fw") + " " + info.get("hw"));
		b.plug(false, null);
		Hashtable<String, String> command = station("readStationCommandState");
		assertEquals("0 1", command.get("chargestart") + " " + command.get("chargewait"), "waiting for its authorization");
		assertEquals(true, station("writePlugsDisabled", true, true));
		Hashtable<String, String> plugs = station("readPlugsStatus");
		assertEquals("off", plugs.get("ev"));
		assertEquals("idle", b.status());
		assertEquals(true, station("writePlugsDisabled", true, false));
		b.errors = 0x40;
		Hashtable<String, String> errors = station("readChargeErrors");
		assertEquals("0 1 0", errors.get("evlockerror") + " " + errors.get("evchgcurrlimit") + " " + errors.get("evcpfail"), "a current limit only");
		// A hardware reset clears B's error bits to 0.
		assertEquals(true, station("writeHardwareReset"));
		assertEquals(0, b.errors);
		b.unplug();
	}

	@Test
	@Order(6)
	void noChargeStartsWhileTheMainMeterDoesNotAnswer() throws Exception {
		gw.remove(1);
		a.plug(false, null);
		cycle();
		assertEquals("wait", a.status(), "no current is granted without the total load");
		gw.add(1, meter);
		// Once the meter answers again, the same charge starts at full current.
		cycle();
		assertEquals(16, a.current());
		a.unplug();
	}
}
