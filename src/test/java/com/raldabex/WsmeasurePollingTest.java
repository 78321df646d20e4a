/*
 * Runs the wsmeasure polling paths against one MeterGateway carrying four devices at units 1 to 4,
 * with sensors 1 to 5 inserted straight into the plug-in's database. Sensor 5 points at unit 9,
 * where no device answers. Each schedule is fired with userCode.SchedulerEvent on the gateway's
 * group. Results are read back from database rows with query and lastRaw, or from variables and UI
 * flags through SystemState. The device objects are shared, so tests that change power, breaker
 * state or presence set them back before ending.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import plugins.wsmeasure.user;
import stubs.MeterGateway;

/**
 * Plug-in wsmeasure, registered by userCode and started as main starts it: gateway start, the meter, std, thd, status,
 * pf and eq polls (through userCode.SchedulerEvent as the scheduler calls it) against the stand-in MeterGateway, the
 * CSV energy import of the minute event, and the error paths: meter not answering, bad reply, gateway down.
 */
class WsmeasurePollingTest {

	static MeterGateway gw;
	static MeterGateway.Meter emdx3, alptec;
	static MeterGateway.Legrand dpx3;
	static MeterGateway.M7tic io;
	static String group, address;

	@BeforeAll
	static void start() throws Exception {
		int port = TestRuntime.freePort();
		gw = MeterGateway.start(port);
		emdx3 = (MeterGateway.Meter) gw.add(1, "plain");
		dpx3 = (MeterGateway.Legrand) gw.add(2, "legrand");
		alptec = (MeterGateway.Meter) gw.add(3, "alptec52");
		io = (MeterGateway.M7tic) gw.add(4, "m7tic");
		TestRuntime.start("eventsLog = true");
		TestRuntime.startPlugins();
		address = "127.0.0.1:" + port;
		int id = user.newGateway(null, address + ",Main,,on,-1,1");
		group = "poll_gw_" + id;
		sql("insert into loads (loadid, name) values (0, 'Lights')");
		// sensor id, gateway, unit, model, load, group
		sensor(1, id, 1, 3, 0, 7);
		sensor(2, id, 2, 21, -1, -1);
		sensor(3, id, 3, 125, -1, -1);
		sensor(4, id, 4, 90, -1, -1);
		sensor(5, id, 9, 0, -1, -1); // no meter at unit 9
	}

	/**
	 * Names each sensor S plus its id and stores the unit as its address.
	 */
	static void sensor(int sensorid, int gatewayid, int unit, int model, int load, int group1) throws Exception {
		sql("insert into sensors (sensorid, gatewayid, name, address, modelid, loadid, group1id) values (?, ?, ?, ?, ?, ?, ?)",
				sensorid, gatewayid, "S" + sensorid, unit, model, load, group1);
	}

	/**
	 * Binds the parameters in order through setObject and executes; the statement is closed even
	 * when execution fails.
	 */
	static void sql(String sql, Object... p) throws Exception {
		try (PreparedStatement s = user.databaseConnection.prepareStatement(sql)) {
			for (int i = 0; i < p.length; i++)
				s.setObject(i + 1, p[i]);
			s.execute();
		}
	}

	/**
	 * Returns the first column of the first row as a long, or -1 when there is no row; a sum over
	 * no rows is SQL NULL, which getLong returns as 0.
	 */
	static long query(String sql, Object... p) throws Exception {
		try (PreparedStatement s = user.databaseConnection.prepareStatement(sql)) {
			for (int i = 0; i < p.length; i++)
				s.setObject(i + 1, p[i]);
			ResultSet r = s.executeQuery();
			return r.next() ? r.getLong(1) : -1;
		}
	}

	/**
	 * Returns the raw bytes of the sensor's newest row in the given table, or null when it has
	 * none.
	 */
	static byte[] lastRaw(String table, int sensorid) throws Exception {
		try (PreparedStatement s = user.databaseConnection.prepareStatement("select raw from " + table + " where sensorid = ? order by ltime desc limit 1")) {
			s.setInt(1, sensorid);
			ResultSet r = s.executeQuery();
			return r.next() ? r.getBytes(1) : null;
		}
	}

	/**
	 * Fires one named schedule of this gateway's group, as the scheduler would.
	 */
	static void poll(String schedule) throws Exception {
		userCode.SchedulerEvent(group, schedule);
	}

	@Test
	void gatewayStartRegistersItsPollingSchedules() throws Exception {
		Hashtable<String, Integer> g = Configuration.schedulerGroups.get(group);
		// Intervals in ms: meter 90 s, std 15 min, thd 10 min, status and eq 10 s, pf 1 min.
		assertEquals(90000, g.get("meter"));
		assertEquals(15 * 60000, g.get("std"));
		assertEquals(600000, g.get("thd"));
		assertEquals(10000, g.get("status"));
		assertEquals(60000, g.get("pf"));
		assertEquals(10000, g.get("eq"), "the gateway has an eq sensor");
		// Adding a gateway at an address already known returns the existing id, so the group name
		// stays the same and the table keeps one row.
		assertEquals(group, "poll_gw_" + user.newGateway(null, address + ",Again,,on,-1,-1"), "one gateway an address");
		assertEquals(1, query("select count(*) from gateways where address = ?", address));
		assertTrue(userCode.getUserVersion().contains("wsmeasure 1"));
		assertNotNull(Configuration.schedulerGroups.get("charge_controller"), "the charge controller started with the plug-in");
	}

	@Test
	void meterPollConsolidatesCounterDeltasPerSensorLoadAndGroup() throws Exception {
		emdx3.setPower(3.6e6); // 1 Wh a millisecond
		poll("meter"); // first read: the counter's base
		Thread.sleep(300);
		poll("meter");
		Thread.sleep(300);
		poll("meter");
		long delta = query("select sum(meterhr) from ensdata where sensorid = 1");
		// Two waits of about 300 ms at 1 Wh/ms add about 600 Wh; the lower bound of 500 allows for
		// timing, and the upper bound is the device's whole counter.
		assertTrue(delta >= 500 && delta <= emdx3.energy(), "delta " + delta);
		String last = SystemState.varGet("$energy.1");
		assertTrue(last.matches("\\{\"timestamp\":\"[-0-9: ]+\",\"delta\":\"\\d+\",\"meter\":\"\\d+\"\\}"), last);
		// one row per consolidation slot: the second delta of a slot updates its row
		assertEquals(query("select count(distinct lyear * 100000000 + lmonth * 1000000 + lday * 10000 + lhour * 100 + lmin) from ensdata where sensorid = 1"),
				query("select count(*) from ensdata where sensorid = 1"));
		// Slots start on minutes divisible by 15.
		assertEquals(0, query("select count(*) from ensdata where sensorid = 1 and mod(lmin, 15) <> 0"));
		// Sensor 1 belongs to load 0 and group 7, so the same delta shows in the groupid -2 rows
		// and in group 7's rows for that load.
		assertEquals(delta, query("select sum(meterhr) from endata where groupid = -2 and loadid = 0"));
		assertEquals(delta, query("select sum(meterhr) from endata where groupid = 7 and loadid = 0"));
		assertEquals("false", SystemState.uiGet("xerr.s1", "flag"));
		assertEquals("false", SystemState.uiGet("xerr.g" + group.substring(8), "flag"));
		assertEquals("true", SystemState.uiGet("xerr.s5", "flag"), "a unit that does not answer");
		// Brings the power back down from the 3.6 MW used here.
		emdx3.setPower(2000);
	}

	@Test
	void stdAndThdPollsStoreTheRawBlocksOfEachModel() throws Exception {
		emdx3.setPower(3.6e6);
		// At 1 Wh/ms, the 20 ms wait adds about 20 Wh before the std poll.
		Thread.sleep(20);
		poll("std");
		// EMDX3 (model 3): energy+ energy- AvgExt MaxExt MaxBase THDStat; DPX3: energy+ energy-; ALPTEC 5.2: MaxExt MaxBase 5 steps
		assertEquals(64, lastRaw("stdata", 1).length);
		assertEquals(20, lastRaw("stdata", 2).length);
		assertEquals(84, lastRaw("stdata", 3).length);
		long ea = plugins.wsmeasure.EMDX3.decodePartialEnergyPos(lastRaw("stdata", 1)).get("Ea");
		// The partial energy is positive and cannot exceed the device's whole counter.
		assertTrue(ea > 0 && ea <= emdx3.energy());
		poll("thd");
		assertEquals(150, plugins.wsmeasure.EMDX3.decodeTHD(lastRaw("thdata", 1)).get("THDI2"));
		assertEquals(20, lastRaw("thdata", 2).length);
		assertEquals(24, lastRaw("thdata", 3).length);
		// No datalogger error flag; assertNotEquals also passes when the flag was never set.
		assertNotEquals("true", SystemState.uiGet("xerr.datalogger", "flag"));
	}

	@Test
	void statusPollFollowsBreakerAndIoStates() throws Exception {
		// Inputs and analog values are zero-based on the device but one-based in the variable
		// names: inputs[4] shows as din.5 and analog[1] as ain.2.
		io.inputs[4] = true;
		io.analog[1] = 321;
		poll("status");
		assertEquals("1", SystemState.varGet("$xbreaker.s.2"));
		assertEquals("1", SystemState.uiGet("xbreaker.s2", "value"));
		assertEquals("1", SystemState.varGet("$state.s.4.din.5"));
		assertEquals("0", SystemState.varGet("$state.s.4.din.6"));
		assertEquals("321", SystemState.varGet("$state.s.4.ain.2"));
		assertEquals("0", SystemState.varGet("$state.s.4.dout.1"));
		// A trip reads fault, switching off reads 0, and the breaker is switched back on at the
		// end for later tests.
		dpx3.trip();
		poll("status");
		assertEquals("fault", SystemState.varGet("$xbreaker.s.2"));
		dpx3.setOn(false);
		poll("status");
		assertEquals("0", SystemState.varGet("$xbreaker.s.2"));
		dpx3.setOn(true);
	}

	@Test
	void pfPollAveragesThePowerFactorPerSlot() throws Exception {
		alptec.powerFactor = 0.8;
		poll("pf");
		// The power factor is stored times 1000, so 0.8 gives 800.
		assertTrue(SystemState.varGet("$pf.3").contains("\"pf\":\"800\""));
		alptec.powerFactor = 0.9;
		poll("pf");
		// 800 + 900 = 1700 over 2 samples, an average of 850.
		assertEquals(1700, query("select sum(meterhr) from pfsdata where sensorid = 3"));
		assertEquals(2, query("select sum(samples) from pfsdata where sensorid = 3"));
	}

	@Test
	void eqPollStoresQualityWithItsLimitFlags() throws Exception {
		emdx3.thdV = 100; // 10 %: over the THD limit, and its 3rd harmonic over the EN 50160 limit
		poll("eq");
		assertEquals(1, query("select count(*) from eqdata where sensorid = 1 and thderror and herror"));
		// 12 + 24 + 3 × 144 = 468 bytes.
		assertEquals(12 + 24 + 3 * 144, lastRaw("eqdata", 1).length, "AvgExt, THD, harmonics of I, U and V");
		emdx3.thdV = 30;
		// With thdV back at 30, under both limits, the new row has neither flag.
		poll("eq");
		assertEquals(1, query("select count(*) from eqdata where sensorid = 1 and not thderror and not herror"));
	}

	@Test
	void csvEnergyImportFillsTheSlotsAndSortsTheLines() throws Exception {
		// The two good lines fall in the 15-minute slots 10:00 (10:07) and 10:15 (10:20); the line
		// without a separator and the one with a non-numeric value go to the error file.
		TestRuntime.write("userdata/upload/3_energy.csv", "time;Wh\r\n2021-05-04 10:07;1200\r\n2021-05-04 10:20;300\r\nbad line\r\n2021-05-04 10:22;x\r\n");
		// No sensor 99 exists.
		TestRuntime.write("userdata/upload/99_energy.csv", "time;Wh\r\n2021-05-04 10:07;1200\r\n");
		// The current time serves as the minute event that picks up the uploads.
		userCode.TimeEvent(System.currentTimeMillis());
		assertEquals(1200, query("select meterhr from ensdata where sensorid = 3 and lyear = 2021 and lday = 4 and lhour = 10 and lmin = 0"));
		assertEquals(300, query("select meterhr from ensdata where sensorid = 3 and lyear = 2021 and lday = 4 and lhour = 10 and lmin = 15"));
		// Sensor 3 has no load (-1), so 1200 + 300 = 1500 Wh land in that total.
		assertEquals(1500, query("select sum(meterhr) from endata where groupid = -2 and loadid = -1 and lyear = 2021"));
		String ok = new String(Files.readAllBytes(new File("userdata/upload/3_energy_ok.csv").toPath()), StandardCharsets.UTF_8);
		String err = new String(Files.readAllBytes(new File("userdata/upload/3_energy_err.csv").toPath()), StandardCharsets.UTF_8);
		// Both result files keep the header and have no CRLF after their last line.
		assertEquals("time;Wh\r\n2021-05-04 10:07;1200\r\n2021-05-04 10:20;300", ok);
		assertEquals("time;Wh\r\nbad line\r\n2021-05-04 10:22;x", err);
		assertFalse(new File("userdata/upload/3_energy.csv").exists());
		assertFalse(new File("userdata/upload/99_energy.csv").exists(), "a file of an unknown sensor is dropped");
		// the yearly view of the reports sees the imported energy in May
		assertTrue(user.energyView(java.sql.Timestamp.valueOf("2021-12-31 23:59:59").getTime(), 3).get("thisyear").startsWith("[0,0,0,0,1500,"));
	}

	@Test
	void devicesAndAGatewayThatDoNotAnswerFlagTheirSensors() throws Exception {
		// Units 1 and 2 stop answering; the finally block puts the same objects back, so their
		// state carries on.
		gw.remove(1);
		gw.remove(2);
		long before = query("select count(*) from thdata");
		try {
			poll("meter");
			assertEquals("true", SystemState.uiGet("xerr.s1", "flag"));
			assertEquals("true", SystemState.uiGet("xerr.s2", "flag"));
			poll("thd");
			assertEquals("true", SystemState.uiGet("xerr.s1", "flag"));
			assertEquals(before + 2, query("select count(*) from thdata"), "the ALPTEC's THD, and the DPX3's marked as not available");
		} finally {
			gw.add(1, emdx3);
			gw.add(2, dpx3);
		}
		// One good meter poll clears both flags.
		poll("meter");
		assertEquals("false", SystemState.uiGet("xerr.s1", "flag"));
		assertEquals("false", SystemState.uiGet("xerr.s2", "flag"));
		// a gateway that does not answer at all
		int down = user.newGateway(null, "127.0.0.1:" + TestRuntime.freePort() + ",Down,,on,-1,-1");
		sensor(6, down, 1, 3, 0, -1);
		userCode.SchedulerEvent("poll_gw_" + down, "meter");
		assertEquals("true", SystemState.uiGet("xerr.g" + down, "flag"));
		// Its sensor is flagged along with it.
		assertEquals("true", SystemState.uiGet("xerr.s6", "flag"));
	}
}
