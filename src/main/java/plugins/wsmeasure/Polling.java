/*
 * Polls energy meters, breakers and I/O modules behind configured gateways when the scheduler
 * fires, and stores the readings in the database. gatewayStartAll loads the gateway rows,
 * registers per-gateway schedules in groups named "poll_gw_<id>" and prepares the shared insert
 * and update statements. The scheduler then calls pollingEvent with that group and a schedule name
 * such as "meter", "std", "thd", "eq", "status", "pf" or "syncframeinterval". pollingEvent loads a
 * gateway's sensor list into the two static caches when it is missing, dispatches by model id to
 * device reader classes, and passes the results to save helpers that either upsert per-interval
 * energy rows or insert raw byte blobs. Cache changes happen under configurationSemaphore, and
 * each shared statement is locked while its parameters are set and executed; a separate entry
 * point feeds uploaded per-sensor CSV files through the same upsert helpers.
 */
package plugins.wsmeasure;

import com.raldabex.Configuration;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

public class Polling {
	/**
	 * Maps sensor id to cached sensor. gatewaySensorsReload fills it with every sensor of a
	 * gateway whose list it reloads, and the eq poll and searchSensorCache read from it, so an eq
	 * sensor is found only after its gateway's sensors have been loaded.
	 */
	public static Hashtable<Integer, SensorCache> sensorCache = new Hashtable<Integer, SensorCache>();
	/**
	 * Maps gateway id to cached gateway. gatewayStart creates or replaces entries, gatewayStop
	 * keeps the entry but marks it disabled, and gatewayDelete removes it; gatewayStart(int), the
	 * stop and delete log lines and pollingEvent all expect the entry to exist.
	 */
	public static Hashtable<Integer, GatewayCache> gatewayCache = new Hashtable<Integer, GatewayCache>();
	/**
	 * Monitor held while gateway entries, their sensor arrays or their scheduler registrations
	 * change, so a reload and a start, stop or delete do not interleave their updates.
	 */
	public static Object configurationSemaphore = new Object();
	/**
	 * Wall-clock millis at the end of the latest "meter" pass. It is set even when single sensors
	 * failed, and it stays 0 until the first pass completes.
	 */
	public static long meterPollingEventTime = 0;
	
	/**
	 * Shared prepared statements created once by gatewayStartAll and reused by every save path.
	 * Each is locked with synchronized on itself, or on its insert twin for the update statements,
	 * because parameters are set and executed in separate calls. They are null until
	 * gatewayStartAll has succeeded.
	 */
	private static PreparedStatement ststmt, thstmt, eqstmt,
		eninsertstmt, enupdatestmt, ensinsertstmt, ensupdatestmt,
		enswinsertstmt, enswupdatestmt, ensginsertstmt, ensgupdatestmt,
		pfsinsertstmt, pfsupdatestmt, checkpoint;
	
	/**
	 * Makes checkPoint skip a request that arrives while another checkpoint is running, instead of
	 * queueing it.
	 */
	private static boolean checkpointSemaphore = false;

	/**
	 * Starts every gateway row in id order, then prepares all the statements the save helpers
	 * need. A failure in either step logs, waits 5 seconds and ends the process with exit status
	 * 2, so the process does not go on running with missing statements.
	 */
	public static void gatewayStartAll() {
		try {
			PreparedStatement pstmt = user.databaseConnection.prepareStatement(
					"select gatewayid, name, address, rackid, eqsensorid, enabled from gateways order by gatewayid");
			ResultSet rs = pstmt.executeQuery();
			// Each row goes through gatewayStart, which registers schedules only for enabled
			// gateways. Disabled rows are still cached, so they can be started later by id.
			while (rs.next())
				gatewayStart(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getBoolean(6));
			rs.close();
			// stdata receives the concatenated raw blob of a "std" poll, while thdata and eqdata
			// receive the raw THD and power-quality blobs.
			ststmt = user.databaseConnection.prepareStatement(
					"insert into stdata (sensorid, ltime, meter, raw) values (?, ?, ?, ?)");
			thstmt = user.databaseConnection.prepareStatement(
					"insert into thdata (sensorid, ltime, raw) values (?, ?, ?)");
			eqstmt = user.databaseConnection.prepareStatement(
					"insert into eqdata (sensorid, ltime, raw, thderror, herror) values (?, ?, ?, ?, ?)");
			// The endata, ens* and pfs statements come in insert/update pairs. The helpers try the
			// insert first and, on a duplicate key, run the update, which adds the value to
			// meterhr of the existing interval row instead of overwriting it.
			eninsertstmt = user.databaseConnection.prepareStatement(
					"insert into endata (groupid, loadid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			enupdatestmt = user.databaseConnection.prepareStatement(
					"update endata set meterhr = meterhr + ?, ltime = ? where groupid = ? and loadid = ? and lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");
			ensinsertstmt = user.databaseConnection.prepareStatement(
					"insert into ensdata (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values (?, ?, ?, ?, ?, ?, ?, ?)");
			ensupdatestmt = user.databaseConnection.prepareStatement(
					"update ensdata set meterhr = meterhr + ?, ltime = ? where sensorid = ? and lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");
			enswinsertstmt = user.databaseConnection.prepareStatement(
					"insert into ensdatawater (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values (?, ?, ?, ?, ?, ?, ?, ?)");
			enswupdatestmt = user.databaseConnection.prepareStatement(
					"update ensdatawater set meterhr = meterhr + ?, ltime = ? where sensorid = ? and lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");
			ensginsertstmt = user.databaseConnection.prepareStatement(
					"insert into ensdatagas (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr) values (?, ?, ?, ?, ?, ?, ?, ?)");
			ensgupdatestmt = user.databaseConnection.prepareStatement(
					"update ensdatagas set meterhr = meterhr + ?, ltime = ? where sensorid = ? and lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");
			// The pfsdata insert starts samples at 1 and the update increments it, so each
			// interval row holds a running sum in meterhr together with the count of values added.
			pfsinsertstmt = user.databaseConnection.prepareStatement(
					"insert into pfsdata (sensorid, lyear, lmonth, lday, lhour, lmin, ltime, meterhr, samples) values (?, ?, ?, ?, ?, ?, ?, ?, 1)");
			pfsupdatestmt = user.databaseConnection.prepareStatement(
					"update pfsdata set meterhr = meterhr + ?, samples = samples + 1, ltime = ? where sensorid = ? and lyear = ? and lmonth = ? and lday = ? and lhour = ? and lmin = ?");
			// Plain checkpoint statement reused by checkPoint; the defrag variant is prepared on
			// each call there instead.
			checkpoint = user.databaseConnection.prepareStatement("checkpoint");
		}
		catch (Exception e) {
			// Reached on any failure while reading gateways or preparing statements; the process
			// stops instead of polling without its statements.
			user.errorLog("POLLING: INITIALIZATION ERROR - SYSTEM RESTARTING NOW");
			user.sleep(5000);
			System.exit(2);
		}
	}

	/**
	 * Restarts a gateway from its cached entry, always as enabled. The entry must already exist
	 * from gatewayStartAll or an earlier gatewayStart; otherwise get returns null and the call
	 * throws.
	 */
	public static void gatewayStart(int id) {
		gatewayStart(id, gatewayCache.get(Integer.valueOf(id)).name,
				gatewayCache.get(Integer.valueOf(id)).address,
				gatewayCache.get(Integer.valueOf(id)).rackid,
				gatewayCache.get(Integer.valueOf(id)).eqsensorid, true);
	}

	/**
	 * Caches a new GatewayCache for the id, replacing any previous entry. When the gateway is
	 * enabled, it registers the polling schedules under group "poll_gw_<id>", and pollingEvent
	 * later parses the id back out of that group name.
	 */
	public static void gatewayStart(int id, String name, String address, int rackid, int eqsensorid, boolean enabled) {
		user.messageLog("POLLING: GATEWAY START [" + name + "]");
		synchronized(configurationSemaphore) {
			gatewayCache.put(Integer.valueOf(id), new GatewayCache(id, name, address, rackid, eqsensorid, enabled));
			// A disabled gateway is cached but gets no registrations here; this path does not
			// remove schedules that were registered for it earlier.
			if (enabled) {
				// Intervals are in milliseconds: meter every 90 s, std once per consolidation
				// interval (e.g. 15 minutes -> 900000), thd every 10 minutes, status every
				// statusPollTime seconds, pf and syncframeinterval every 60 s, and eq every 10 s.
				user.schedulerRegister("poll_gw_" + id, "meter",
						90000);
				user.schedulerRegister("poll_gw_" + id, "std",
						user.dataConsolidationIntervalMinutes.shortValue() * 60000);
				user.schedulerRegister("poll_gw_" + id, "thd",
						600000);
				user.schedulerRegister("poll_gw_" + id, "status", user.statusPollTime * 1000);
				user.schedulerRegister("poll_gw_" + id, "pf", 60000);
				// A negative eqsensorid means there is no power-quality sensor, so any eq schedule
				// left over from an earlier start is removed.
				if (eqsensorid >= 0)
					user.schedulerRegister("poll_gw_" + id, "eq", 10000);
				else
					user.schedulerRemove("poll_gw_" + id, "eq");
				user.schedulerRegister("poll_gw_" + id, "syncframeinterval", 60000);
			}
		}
	}

	/**
	 * Marks the gateway's sensor list as stale. The next pollingEvent for it sees sensors == null
	 * and reloads from the database, and eqsensormodel stays -1 until then. A zero
	 * syncframeintervalts makes the next syncframeinterval event apply the frame interval at once
	 * instead of waiting out the 10-minute window.
	 */
	public static void gatewaySensorsUpdate(int id) {
		synchronized(configurationSemaphore) {
			GatewayCache gateway = gatewayCache.get(Integer.valueOf(id));
			gateway.sensors = null;
			gateway.eqsensormodel = -1;
			gateway.syncframeintervalts = 0;
		}
	}

	/**
	 * Removes all seven schedules and marks the cached entry disabled but keeps it, so
	 * gatewayStart(int) can resume with the same name, address and eq sensor. The log line reads
	 * the cache before taking the lock, so the id must be cached.
	 */
	public static void gatewayStop(int id) {
		user.messageLog("POLLING: GATEWAY STOP [" + gatewayCache.get(Integer.valueOf(id)).name + "]");
		synchronized(configurationSemaphore) {
			user.schedulerRemove("poll_gw_" + id, "meter");
			user.schedulerRemove("poll_gw_" + id, "std");
			user.schedulerRemove("poll_gw_" + id, "thd");
			user.schedulerRemove("poll_gw_" + id, "status");
			user.schedulerRemove("poll_gw_" + id, "eq");
			user.schedulerRemove("poll_gw_" + id, "syncframeinterval");
			user.schedulerRemove("poll_gw_" + id, "pf");
			gatewayCache.get(Integer.valueOf(id)).enabled = false;
		}
	}

	/**
	 * Works like gatewayStop but drops the cache entry entirely and sets printSettings. After
	 * this, gatewayStart(int) for the id throws because no entry exists.
	 */
	public static void gatewayDelete(int id) {
		user.messageLog("POLLING: GATEWAY DELETE [" + gatewayCache.get(Integer.valueOf(id)).name + "]");
		synchronized(configurationSemaphore) {
			user.schedulerRemove("poll_gw_" + id, "meter");
			user.schedulerRemove("poll_gw_" + id, "std");
			user.schedulerRemove("poll_gw_" + id, "thd");
			user.schedulerRemove("poll_gw_" + id, "status");
			user.schedulerRemove("poll_gw_" + id, "eq");
			user.schedulerRemove("poll_gw_" + id, "syncframeinterval");
			user.schedulerRemove("poll_gw_" + id, "pf");
			gatewayCache.remove(Integer.valueOf(id));
			user.printSettings = true;
		}
	}

	/**
	 * Scheduler callback for one gateway and one schedule. The gateway id is the group name after
	 * its 8-character prefix, e.g. "poll_gw_17" -> 17. The sensor list is reloaded first if it is
	 * missing, then one branch runs per schedule name. Most branches loop over the gateway's
	 * sensors with a per-sensor try, so one failing device does not stop the others. An unknown
	 * schedule name does nothing beyond the possible reload.
	 */
	public static void pollingEvent(String groupname, String schedulename) {
		SensorCache sensor = null;
		// The read buffers are declared once for the whole event and reused across sensors; the
		// std branch resets them for each sensor.
		byte[] energypos = null, energyneg = null, avgext = null, maxext = null, maxbase = null, thdstat = null, steps = null;
		byte[] thd = null, hi = null, hu = null, hv = null;
		int[] intvalues = null;
		boolean[] booleanvalues = null;
		Integer status;
		try {
			int gatewayid = Integer.parseInt(groupname.substring(8));
			GatewayCache gateway = gatewayCache.get(gatewayid);
			String gatewayAddress = gateway.address;
			// A null list covers both a new or stale gateway and a reload that failed last time,
			// so a failed reload is retried on the next event. An empty array from a successful
			// reload is not null and is not reloaded again.
			if (gateway.sensors == null)
				gatewaySensorsReload(gatewayid);
			// Status pass: reads breaker or I/O state for each enabled sensor and publishes it as
			// a variable and a UI value. Exceptions are swallowed per sensor, so status read
			// failures never set the sensor error flag.
			if (schedulename.equals("status")) {
				// The loop condition checks sensors for null, so a gateway whose reload failed
				// runs zero iterations.
				for (int i = 0; gateway.sensors != null && i < gateway.sensors.length; i++)
					try {
						sensor = gateway.sensors[i];
						if (sensor.enabled)
							switch (sensor.modelid) {
							// Breaker publishing is driven by changes. sensor.breakerstate holds
							// the last published value, and the var/UI pair is written only when a
							// new reading differs from it. A null reading clears the published
							// state to an empty string, -1 publishes "fault", and 1 and 0 publish
							// themselves; any other value changes nothing.
							case 20: // DMX3
								status = DMX3.readBreakerState(gatewayAddress, sensor.address);
								if (status == null) {
									if (sensor.breakerstate != null) {
										sensor.breakerstate = null;
										user.varSet("$xbreaker.s." + sensor.sensorid, "");
										user.uiSet("xbreaker.s" + sensor.sensorid, "value", "");
									}
								}
								else
									if (status.intValue() == -1) {
										if (sensor.breakerstate != null && sensor.breakerstate.intValue() == -1)
											break;
										sensor.breakerstate = status;
										user.varSet("$xbreaker.s." + sensor.sensorid, "fault");
										user.uiSet("xbreaker.s" + sensor.sensorid, "value", "fault");
									}
									else
										if (status.intValue() == 1) {
											if (sensor.breakerstate != null && sensor.breakerstate.intValue() == 1)
												break;
											sensor.breakerstate = status;
											user.varSet("$xbreaker.s." + sensor.sensorid, "1");
											user.uiSet("xbreaker.s" + sensor.sensorid, "value", "1");
										}
										else
											if (status.intValue() == 0) {
												if (sensor.breakerstate != null && sensor.breakerstate.intValue() == 0)
													break;
												sensor.breakerstate = status;
												user.varSet("$xbreaker.s." + sensor.sensorid, "0");
												user.uiSet("xbreaker.s" + sensor.sensorid, "value", "0");
											}
								break;
							case 21: // DPX3
								status = DPX3.readBreakerState(gatewayAddress, sensor.address);
								if (status == null) {
									if (sensor.breakerstate != null) {
										sensor.breakerstate = null;
										user.varSet("$xbreaker.s." + sensor.sensorid, "");
										user.uiSet("xbreaker.s" + sensor.sensorid, "value", "");
									}
								}
								else
									if (status.intValue() == -1) {
										if (sensor.breakerstate != null && sensor.breakerstate.intValue() == -1)
											break;
										sensor.breakerstate = status;
										user.varSet("$xbreaker.s." + sensor.sensorid, "fault");
										user.uiSet("xbreaker.s" + sensor.sensorid, "value", "fault");
									}
									else
										if (status.intValue() == 1) {
											if (sensor.breakerstate != null && sensor.breakerstate.intValue() == 1)
												break;
											sensor.breakerstate = status;
											user.varSet("$xbreaker.s." + sensor.sensorid, "1");
											user.uiSet("xbreaker.s" + sensor.sensorid, "value", "1");
										}
										else
											if (status.intValue() == 0) {
												if (sensor.breakerstate != null && sensor.breakerstate.intValue() == 0)
													break;
												sensor.breakerstate = status;
												user.varSet("$xbreaker.s." + sensor.sensorid, "0");
												user.uiSet("xbreaker.s" + sensor.sensorid, "value", "0");
											}
								break;
							// This model has no fault branch: a -1 reading matches neither 1 nor 0
							// and leaves the published state as it was.
							case 42: // DX3
								status = DX3.readBreakerState(gatewayAddress, sensor.address);
								if (status == null) {
									if (sensor.breakerstate != null) {
										sensor.breakerstate = null;
										user.varSet("$xbreaker.s." + sensor.sensorid, "");
										user.uiSet("xbreaker.s" + sensor.sensorid, "value", "");
									}
								}
								else
									if (status.intValue() == 1) {
										if (sensor.breakerstate != null && sensor.breakerstate.intValue() == 1)
											break;
										sensor.breakerstate = status;
										user.varSet("$xbreaker.s." + sensor.sensorid, "1");
										user.uiSet("xbreaker.s" + sensor.sensorid, "value", "1");
									}
									else
										if (status.intValue() == 0) {
											if (sensor.breakerstate != null && sensor.breakerstate.intValue() == 0)
												break;
											sensor.breakerstate = status;
											user.varSet("$xbreaker.s." + sensor.sensorid, "0");
											user.uiSet("xbreaker.s" + sensor.sensorid, "value", "0");
										}
								break;
							// For this model -2 is treated like null and clears the published
							// state. The nested ifs publish only on change, the same rule as the
							// cases above written without break.
							case 62: // EMS
								status = EMS.readBreakerState(gatewayAddress, sensor.address);
								if (status == null || status == -2) {
									if (sensor.breakerstate != null) {
										sensor.breakerstate = null;
										user.varSet("$xbreaker.s." + sensor.sensorid, "");
										user.uiSet("xbreaker.s" + sensor.sensorid, "value", "");
									}
								}
								else
									if (status.intValue() == -1) {
										if (sensor.breakerstate == null || sensor.breakerstate.intValue() != -1) {
											sensor.breakerstate = status;
											user.varSet("$xbreaker.s." + sensor.sensorid, "fault");
											user.uiSet("xbreaker.s" + sensor.sensorid, "value", "fault");
										}
									}
									else
										if (status.intValue() == 1) {
											if (sensor.breakerstate == null || sensor.breakerstate.intValue() != 1) {
												sensor.breakerstate = status;
												user.varSet("$xbreaker.s." + sensor.sensorid, "1");
												user.uiSet("xbreaker.s" + sensor.sensorid, "value", "1");
											}
										}
										else
											if (status.intValue() == 0) {
												if (sensor.breakerstate == null || sensor.breakerstate.intValue() != 0) {
													sensor.breakerstate = status;
													user.varSet("$xbreaker.s." + sensor.sensorid, "0");
													user.uiSet("xbreaker.s" + sensor.sensorid, "value", "0");
												}
											}
								// After the breaker read, a link discovery call is made and the
								// link indicator is refreshed on every status pass, whether or not
								// the breaker state changed.
								EMS.discoveryLink(gatewayAddress, sensor.address, 1);
								user.uiSet("xlink.s" + sensor.sensorid, "value", EMS.isLinked(gatewayAddress, sensor.address) ? "1" : "0");
								break;
							// Uses the same breaker rules as model 62, including -2 as a clear.
							// Link state is published from EMS.isLinked, but no discoveryLink call
							// is made here.
							case 188:
							case 189:
							case 190:
								status = DMX3DPX3EMS.readBreakerState(gatewayAddress, sensor.address);
								if (status == null || status == -2) {
									if (sensor.breakerstate != null) {
										sensor.breakerstate = null;
										user.varSet("$xbreaker.s." + sensor.sensorid, "");
										user.uiSet("xbreaker.s" + sensor.sensorid, "value", "");
									}
								}
								else
									if (status.intValue() == -1) {
										if (sensor.breakerstate == null || sensor.breakerstate.intValue() != -1) {
											sensor.breakerstate = status;
											user.varSet("$xbreaker.s." + sensor.sensorid, "fault");
											user.uiSet("xbreaker.s" + sensor.sensorid, "value", "fault");
										}
									}
									else
										if (status.intValue() == 1) {
											if (sensor.breakerstate == null || sensor.breakerstate.intValue() != 1) {
												sensor.breakerstate = status;
												user.varSet("$xbreaker.s." + sensor.sensorid, "1");
												user.uiSet("xbreaker.s" + sensor.sensorid, "value", "1");
											}
										}
										else
											if (status.intValue() == 0) {
												if (sensor.breakerstate == null || sensor.breakerstate.intValue() != 0) {
													sensor.breakerstate = status;
													user.varSet("$xbreaker.s." + sensor.sensorid, "0");
													user.uiSet("xbreaker.s" + sensor.sensorid, "value", "0");
												}
											}
								user.uiSet("xlink.s" + sensor.sensorid, "value", EMS.isLinked(gatewayAddress, sensor.address) ? "1" : "0");
								break;
							// Publishes 24 digital inputs, 6 digital outputs and 4 analog inputs
							// as $state.s.<sensorid>.din, .dout or .ain followed by .<n>, numbered
							// from 1. Each group is skipped when its read returns null. Unlike
							// breaker states, these values are written on every pass, changed or
							// not.
							case 90: // M7TIC
								booleanvalues = M7TIC.readDecodeDigitalInputsState(gatewayAddress, sensor.address);
								if (booleanvalues != null)
									for (int j = 0; j < 24; j++)
										user.varSet("$state.s." + sensor.sensorid + ".din." + (j + 1), booleanvalues[j] ? "1" : "0");
								booleanvalues = M7TIC.readDecodeDigitalOutputsState(gatewayAddress, sensor.address);
								if (booleanvalues != null)
									for (int j = 0; j < 6; j++)
										user.varSet("$state.s." + sensor.sensorid + ".dout." + (j + 1), booleanvalues[j] ? "1" : "0");
								intvalues = M7TIC.readDecodeAnalogInputsState(gatewayAddress, sensor.address);
								if (intvalues != null)
									for (int j = 0; j < 4; j++)
										user.varSet("$state.s." + sensor.sensorid + ".ain." + (j + 1), Integer.toString(intvalues[j]));
								break;
							// Model 91 publishes only the 6 digital outputs.
							case 91:
								booleanvalues = M7TIC.readDecodeDigitalOutputsState(gatewayAddress, sensor.address);
								if (booleanvalues != null)
									for (int j = 0; j < 6; j++)
										user.varSet("$state.s." + sensor.sensorid + ".dout." + (j + 1), booleanvalues[j] ? "1" : "0");
								break;
							}
					}
					catch (Exception e) {
					}
			}
			else if (schedulename.equals("eq")) {
				if (gateway.eqsensorid >= 0) {
					sensor = sensorCache.get(gateway.eqsensorid);
					if (sensor.enabled) {
						// Each reading is taken only when the model's row in the Models table has
						// a non-empty entry in that column. A reading that the model's switch does
						// not cover stays null and is left out of the eq blob.
						if (user.Models.elementAt(sensor.modelid)[10].length() > 0)  // AVGEXT
							switch (sensor.modelid) {
							case 0:
								avgext = EMDX3.readAvgExt(gatewayAddress, sensor.address);
								break;
							case 1:
								avgext = EMDX3.readAvgExt(gatewayAddress, sensor.address);
								break;
							case 2:
								avgext = EMDX3.readAvgExt(gatewayAddress, sensor.address);
								break;
							case 3:
								avgext = EMDX3.readAvgExt(gatewayAddress, sensor.address);
								break;
							case 41: // CONTREL
								avgext = CONTREL.readAvgExt(gatewayAddress, sensor.address);
								break;
							case 44:
							case 45:
							case 46:
							case 92:
							case 93:
								avgext = F4.readAvgExtN200(gatewayAddress, sensor.address);
								break;
							case 48:
							case 49:
								avgext = ENTES.readAvgExtMPR46S(gatewayAddress, sensor.address);
								break;
							case 152:
								avgext = IME.readAvgExtCE4DF(gatewayAddress, sensor.address);
								break;
							}
						if (user.Models.elementAt(sensor.modelid)[4].length() > 0)  // THD
							switch (sensor.modelid) {
							case 0:
								thd = EMDX3.readTHD(gatewayAddress, sensor.address);
								break;
							case 1:
								thd = EMDX3.readTHD(gatewayAddress, sensor.address);
								break;
							case 2:
								thd = EMDX3.readTHD(gatewayAddress, sensor.address);
								break;
							case 3:
								thd = EMDX3.readTHD(gatewayAddress, sensor.address);
								break;
							case 21: // DPX3
								thd = DPX3.readTHD(gatewayAddress, sensor.address);
								break;
							case 41: // CONTREL
								thd = CONTREL.readTHD(gatewayAddress, sensor.address);
								break;
							case 42: // DX3
								thd = DX3.readTHD(gatewayAddress, sensor.address);
								break;
							case 44:
							case 92:
								thd = F4.readTHDN200(gatewayAddress, sensor.address);
								break;
							case 45:
							case 46:
							case 93:
								thd = F4.readTHDN300(gatewayAddress, sensor.address);
								break;
							case 48:
							case 49:
								thd = ENTES.readTHDMPR46S(gatewayAddress, sensor.address);
								break;
							case 62: // EMS
								thd = EMS.readTHD(gatewayAddress, sensor.address);
								break;
							case 124:
							case 125:
							case 126:
								thd = ALPTEC.readTHDX2(gatewayAddress, sensor.address);
								break;
							case 127:
								thd = ALPTEC.readTHD8(gatewayAddress, sensor.address);
								break;
							case 152:
								thd = IME.readTHDCE4DF(gatewayAddress, sensor.address);
								break;
							case 188:
							case 189:
							case 190:
								thd = DMX3DPX3EMS.readTHD(gatewayAddress, sensor.address);
								break;
							}
						// Harmonic reads fill hi, hu and hv. Models 49 and 62 fill only hi and hv,
						// and model 48 has no case here, so the missing parts stay null.
						if (user.Models.elementAt(sensor.modelid)[11].length() > 0)  // HARMONICS
							switch (sensor.modelid) {
							case 0:
								hi = EMDX3.readHarmonicI(gatewayAddress, sensor.address);
								hu = EMDX3.readHarmonicU(gatewayAddress, sensor.address);
								hv = EMDX3.readHarmonicV(gatewayAddress, sensor.address);
								break;
							case 1:
								hi = EMDX3.readHarmonicI(gatewayAddress, sensor.address);
								hu = EMDX3.readHarmonicU(gatewayAddress, sensor.address);
								hv = EMDX3.readHarmonicV(gatewayAddress, sensor.address);
								break;
							case 2:
								hi = EMDX3.readHarmonicI(gatewayAddress, sensor.address);
								hu = EMDX3.readHarmonicU(gatewayAddress, sensor.address);
								hv = EMDX3.readHarmonicV(gatewayAddress, sensor.address);
								break;
							case 3:
								hi = EMDX3.readHarmonicI(gatewayAddress, sensor.address);
								hu = EMDX3.readHarmonicU(gatewayAddress, sensor.address);
								hv = EMDX3.readHarmonicV(gatewayAddress, sensor.address);
								break;
							case 44:
								hi = F4.readHarmonicIN200(gatewayAddress, sensor.address);
								hu = F4.readHarmonicUN200(gatewayAddress, sensor.address);
								hv = F4.readHarmonicVN200(gatewayAddress, sensor.address);
								break;
							case 45:
								hi = F4.readHarmonicIN200(gatewayAddress, sensor.address);
								hu = F4.readHarmonicUN300(gatewayAddress, sensor.address);
								hv = F4.readHarmonicVN300(gatewayAddress, sensor.address);
								break;
							case 46:
								hi = F4.readHarmonicIN400(gatewayAddress, sensor.address);
								hu = F4.readHarmonicUN400(gatewayAddress, sensor.address);
								hv = F4.readHarmonicVN400(gatewayAddress, sensor.address);
								break;
							case 49:
								hi = ENTES.readHarmonicIMPR47S(gatewayAddress, sensor.address);
								hv = ENTES.readHarmonicVMPR47S(gatewayAddress, sensor.address);
								break;
							case 62: // EMS
								hi = EMS.readHarmonicI(gatewayAddress, sensor.address);
								hv = EMS.readHarmonicV(gatewayAddress, sensor.address);
								break;
							}
						// eqdataSave is reached even when every reading was skipped, which writes
						// a row with an empty blob. The error flag is cleared because the reads
						// returned without throwing.
						eqdataSave(sensor, avgext, thd, hi, hu, hv);
						sensorErrorFlag(sensor, false);
					}
				}
			}
			else if (schedulename.equals("thd"))
				for (int i = 0; gateway.sensors != null && i < gateway.sensors.length; i++)
					try {
						sensor = gateway.sensors[i];
						if (sensor.enabled && user.Models.elementAt(sensor.modelid)[4].length() > 0)  // THD
							switch (sensor.modelid) {
							case 0:
								thd = EMDX3.readTHD(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 1:
								thd = EMDX3.readTHD(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 2:
								thd = EMDX3.readTHD(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 3:
								thd = EMDX3.readTHD(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 21: // DPX3
								thd = DPX3.readTHD(gatewayAddress, sensor.address);
								// For this reader a zero-length result is not saved but still
								// counts as a successful poll, so the error flag is cleared.
								// Models 62 and 188-190 follow the same rule.
								if (thd.length != 0)
									thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 41: // CONTREL
								thd = CONTREL.readTHD(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 42: // DX3
								thd = DX3.readTHD(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 44:
							case 92:
								thd = F4.readTHDN200(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 45:
							case 46:
							case 93:
								thd = F4.readTHDN300(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 48:
							case 49:
								thd = ENTES.readTHDMPR46S(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 62: // EMS
								thd = EMS.readTHD(gatewayAddress, sensor.address);
								if (thd.length != 0)
									thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 124:
							case 125:
							case 126:
								thd = ALPTEC.readTHDX2(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 127:
								thd = ALPTEC.readTHD8(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 152:
								thd = IME.readTHDCE4DF(gatewayAddress, sensor.address);
								thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							case 188:
							case 189:
							case 190:
								thd = DMX3DPX3EMS.readTHD(gatewayAddress, sensor.address);
								if (thd.length != 0)
									thdataSave(sensor, thd);
								sensorErrorFlag(sensor, false);
								break;
							}
					}
					catch (Exception e) {
						if (sensor != null) {
							sensorErrorFlag(sensor, true);
							user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename + "] SENSOR: " + sensor.sensorid);
						}
						else
							user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename + "] SENSOR: ?");
					}
			else if (schedulename.equals("meter")) {
				gatewayTest(gateway);
				for (int i = 0; gateway.sensors != null && i < gateway.sensors.length; i++)
					try {
						sensor = gateway.sensors[i];
						if (sensor.enabled && user.Models.elementAt(sensor.modelid)[6].length() > 0) {  // ENERGYPOS
							switch (sensor.modelid) {
							case 0:
								energypos = EMDX3.readPartialEnergyPos(gatewayAddress, sensor.address);
								{
									// The decoder returns a table of values; only its "Ea" entry
									// feeds the delta computation, and the other entries are
									// ignored here.
									long meter = EMDX3.decodePartialEnergyPos(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 1:
								energypos = EMDX3.readPartialEnergyPos(gatewayAddress, sensor.address);
								{
									long meter = EMDX3.decodePartialEnergyPos(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 2:
								energypos = EMDX3.readPartialEnergyPos(gatewayAddress, sensor.address);
								{
									long meter = EMDX3.decodePartialEnergyPos(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 3:
								energypos = EMDX3.readPartialEnergyPos(gatewayAddress, sensor.address);
								{
									long meter = EMDX3.decodePartialEnergyPos(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 4:
								energypos = IME.readEnergyPos467x(gatewayAddress, sensor.address);
								{
									long meter = IME.decodeEnergyPos467x(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 5:
								energypos = IME.readEnergyPos467x(gatewayAddress, sensor.address);
								{
									long meter = IME.decodeEnergyPos467x(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 6:
								energypos = IME.readEnergyPos4680(gatewayAddress, sensor.address);
								{
									long meter = IME.decodeEnergyPos4680(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 7:
								energypos = IME.readEnergyPos4680(gatewayAddress, sensor.address);
								{
									long meter = IME.decodeEnergyPos4680(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 8:
							case 18:
							case 19:
								energypos = IME.readEnergyPos4684(gatewayAddress, sensor.address);
								{
									long meter = IME.decodeEnergyPos468x(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 9:
								energypos = IME.readEnergyPos4686(gatewayAddress, sensor.address);
								{
									long meter = IME.decodeEnergyPos468x(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
							case 17:
							case 61:
							case 64:
								// Counter models choose their reader from the subaddress prefix
								// "0:" to "6:", with "4:", "5:" and "6:" sharing one reader. Any
								// other prefix reads nothing and leaves the error flag as it is,
								// while a null subaddress throws and marks the sensor in error.
								if (sensor.subaddress.startsWith("0:")) {
									energypos = EMDX3.readTotalEnergyCounter(gatewayAddress, sensor.address, sensor.subaddress);
									long meter = EMDX3.decodeTotalEnergyCounter(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
									sensorErrorFlag(sensor, false);
								}
								else if (sensor.subaddress.startsWith("1:")) {
									energypos = F4.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									long meter = F4.decodeTotalEnergyCounter(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
									sensorErrorFlag(sensor, false);
								}
								else if (sensor.subaddress.startsWith("2:")) {
									energypos = F4.readTotalCounter12(gatewayAddress, sensor.address, sensor.subaddress);
									long meter = F4.decodeTotalEnergyCounter12(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
									sensorErrorFlag(sensor, false);
								}
								else if (sensor.subaddress.startsWith("3:")) {
									energypos = EMS.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									long meter = EMS.decodeTotalEnergyCounter(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
									sensorErrorFlag(sensor, false);
								}
								else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) {
									energypos = IME.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									long meter = IME.decodeTotalEnergyCounter(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
									sensorErrorFlag(sensor, false);
								}
								break;
							case 20: // DMX3
								// A subaddress ending in "#inv" passes true to the reader. DMX3
								// and DX3 skip saving a one-element result, while DPX3, EMS and
								// 188-190 skip an empty one; in every case the error flag is still
								// cleared.
								energypos = DMX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
								if (energypos.length != 1) {
									long meter = DMX3.decodeEnergyPos(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 21: // DPX3
								energypos = DPX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
								if (energypos.length != 0) {
									long meter = DPX3.decodeEnergyPos(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 39:
							case 40:
								if (sensor.subaddress.startsWith("0:")) {
									energypos = EMDX3.readTotalM3Counter(gatewayAddress, sensor.address, sensor.subaddress);
									long meter = EMDX3.decodeTotalM3Counter(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
									sensorErrorFlag(sensor, false);
								}
								else if (sensor.subaddress.startsWith("1:")) {
									energypos = F4.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									long meter = F4.decodeTotalM3Counter(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
									sensorErrorFlag(sensor, false);
								}
								else if (sensor.subaddress.startsWith("2:")) {
									energypos = F4.readTotalCounter12(gatewayAddress, sensor.address, sensor.subaddress);
									long meter = F4.decodeTotalM3Counter12(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
									sensorErrorFlag(sensor, false);
								}
								else if (sensor.subaddress.startsWith("3:")) {
									energypos = EMS.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									long meter = EMS.decodeTotalM3Counter(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
									sensorErrorFlag(sensor, false);
								}
								else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) {
									energypos = IME.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									long meter = IME.decodeTotalM3Counter(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
									sensorErrorFlag(sensor, false);
								}
								break;
							case 41: // CONTREL
								energypos = CONTREL.readPartialEnergyPos(gatewayAddress, sensor.address);
								{
									long meter = CONTREL.decodePartialEnergyPos(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 42: // DX3
								energypos = DX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
								if (energypos.length != 1) {
									long meter = DX3.decodeEnergyPos(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 43:
								energypos = GENERIC.readTotalEnergy(gatewayAddress, sensor.address, sensor.subaddress);
								{
									long meter = GENERIC.decodeTotalEnergy(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							// Both model groups use the same reader. The decoder's second argument
							// is 100 for 44 and 92 and 10 for 45, 46 and 93, and stdataSave
							// decodes the std blob with the same pairing.
							case 44:
							case 92:
								energypos = F4.readEnergyPosN200(gatewayAddress, sensor.address);
								{
									long meter = F4.decodeEnergyPosN200(energypos, 100).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 45:
							case 46:
							case 93:
								energypos = F4.readEnergyPosN200(gatewayAddress, sensor.address);
								{
									long meter = F4.decodeEnergyPosN200(energypos, 10).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 48:
							case 49:
								energypos = ENTES.readEnergyPosMPR46S(gatewayAddress, sensor.address);
								{
									long meter = ENTES.decodeEnergyPosMPR46S(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 62: // EMS
								energypos = EMS.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
								if (energypos.length != 0) {
									long meter = EMS.decodeEnergyPos(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 63:
								energypos = IME.readEnergyPos412068(gatewayAddress, sensor.address);
								{
									long meter = IME.decodeEnergyPos412068(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 94:
								energypos = IME.readEnergyPos412074(gatewayAddress, sensor.address);
								{
									long meter = IME.decodeEnergyPos412074(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 96:
							case 98:
							case 99:
							case 105:
								energypos = GreenUpMeasure.readEnergyPos(gatewayAddress, sensor.address);
								{
									long meter = GreenUpMeasure.decodeEnergyPos(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 136:
								energypos = IME.readEnergyPosD4DC(gatewayAddress, sensor.address);
								{
									long meter = IME.decodeEnergyPosD4DC(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 141:
								energypos = IME.readEnergyPosCE2DF(gatewayAddress, sensor.address);
								{
									long meter = IME.decodeEnergyPosCE2DF(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 145:
							case 152:
								energypos = IME.readEnergyPosCE4DF(gatewayAddress, sensor.address);
								{
									long meter = IME.decodeEnergyPosCE4DF(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							case 188:
							case 189:
							case 190:
								energypos = DMX3DPX3EMS.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
								if (energypos.length != 0) {
									long meter = DMX3DPX3EMS.decodeEnergyPos(energypos).get("Ea").longValue();
									meterSave(sensor, meter);
								}
								sensorErrorFlag(sensor, false);
								break;
							}
						}
					}
					catch (Exception e) {
						if (sensor != null) {
							sensorErrorFlag(sensor, true);
							user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename + "] SENSOR: " + sensor.sensorid);
						}
						else
							user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename + "] SENSOR: ?");
					}
				// Set after the whole loop, so it marks the end of the latest pass even when some
				// sensors threw.
				meterPollingEventTime = System.currentTimeMillis();
			}
			else if (schedulename.equals("std"))
				for (int i = 0; gateway.sensors != null && i < gateway.sensors.length; i++)
					try {
						// skip stays true unless at least one reader is chosen for this sensor. A
						// model with no matching cases therefore writes nothing and keeps its
						// error flag.
						boolean skip = true;
						sensor = gateway.sensors[i];
						if (sensor.enabled) {
							// Reset for each sensor because the buffers outlive the loop. Without
							// it, a sensor whose model lacks a column would save the previous
							// sensor's bytes.
							energypos = energyneg = avgext = maxext = maxbase = thdstat = steps = null;
							if (user.Models.elementAt(sensor.modelid)[6].length() > 0)  // ENERGYPOS
								switch (sensor.modelid) {
								case 0:
									skip = false;
									energypos = EMDX3.readPartialEnergyPos(gatewayAddress, sensor.address);
									break;
								case 1:
									skip = false;
									energypos = EMDX3.readPartialEnergyPos(gatewayAddress, sensor.address);
									break;
								case 2:
									skip = false;
									energypos = EMDX3.readPartialEnergyPos(gatewayAddress, sensor.address);
									break;
								case 3:
									skip = false;
									energypos = EMDX3.readPartialEnergyPos(gatewayAddress, sensor.address);
									break;
								case 4:
									skip = false;
									energypos = IME.readEnergyPos467x(gatewayAddress, sensor.address);
									break;
								case 5:
									skip = false;
									energypos = IME.readEnergyPos467x(gatewayAddress, sensor.address);
									break;
								case 6:
									skip = false;
									energypos = IME.readEnergyPos4680(gatewayAddress, sensor.address);
									break;
								case 7:
									skip = false;
									energypos = IME.readEnergyPos4680(gatewayAddress, sensor.address);
									break;
								case 8:
								case 18:
								case 19:
									skip = false;
									energypos = IME.readEnergyPos4684(gatewayAddress, sensor.address);
									break;
								case 9:
									skip = false;
									energypos = IME.readEnergyPos4686(gatewayAddress, sensor.address);
									break;
								case 10:
								case 11:
								case 12:
								case 13:
								case 14:
								case 15:
								case 16:
								case 17:
								case 61:
								case 64:
									if (sensor.subaddress.startsWith("0:")) {
										skip = false;
										energypos = EMDX3.readTotalEnergyCounter(gatewayAddress, sensor.address, sensor.subaddress);
									}
									else if (sensor.subaddress.startsWith("1:")) {
										skip = false;
										energypos = F4.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									}
									else if (sensor.subaddress.startsWith("2:")) {
										skip = false;
										energypos = F4.readTotalCounter12(gatewayAddress, sensor.address, sensor.subaddress);
									}
									else if (sensor.subaddress.startsWith("3:")) {
										skip = false;
										energypos = EMS.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									}
									else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) {
										skip = false;
										energypos = IME.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									}
									break;
								case 20: // DMX3
									skip = false;
									energypos = DMX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
									break;
								case 21: // DPX3
									skip = false;
									energypos = DPX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
									break;
								case 39:
								case 40:
									if (sensor.subaddress.startsWith("0:")) {
										skip = false;
										energypos = EMDX3.readTotalM3Counter(gatewayAddress, sensor.address, sensor.subaddress);
									}
									else if (sensor.subaddress.startsWith("1:")) {
										skip = false;
										energypos = F4.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									}
									else if (sensor.subaddress.startsWith("2:")) {
										skip = false;
										energypos = F4.readTotalCounter12(gatewayAddress, sensor.address, sensor.subaddress);
									}
									else if (sensor.subaddress.startsWith("3:")) {
										skip = false;
										energypos = EMS.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									}
									else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:")) {
										skip = false;
										energypos = IME.readTotalCounter(gatewayAddress, sensor.address, sensor.subaddress);
									}
									break;
								case 41: // CONTREL
									skip = false;
									energypos = CONTREL.readPartialEnergyPos(gatewayAddress, sensor.address);
									break;
								case 42: // DX3
									skip = false;
									energypos = DX3.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
									break;
								case 43:
									skip = false;
									energypos = GENERIC.readTotalEnergy(gatewayAddress, sensor.address, sensor.subaddress);
									break;
								// All five models here use the N200 reader for the raw bytes; the
								// scale difference appears only when stdataSave decodes them.
								case 44:
								case 45:
								case 46:
								case 92:
								case 93:
									skip = false;
									energypos = F4.readEnergyPosN200(gatewayAddress, sensor.address);
									break;
								case 48:
								case 49:
									skip = false;
									energypos = ENTES.readEnergyPosMPR46S(gatewayAddress, sensor.address);
									break;
								case 62: // EMS
									skip = false;
									energypos = EMS.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
									break;
								case 63:
									skip = false;
									energypos = IME.readEnergyPos412068(gatewayAddress, sensor.address);
									break;
								case 94:
									skip = false;
									energypos = IME.readEnergyPos412074(gatewayAddress, sensor.address);
									break;
								case 96:
								case 98:
								case 99:
								case 105:
									skip = false;
									energypos = GreenUpMeasure.readEnergyPos(gatewayAddress, sensor.address);
									break;
								case 136:
									skip = false;
									energypos = IME.readEnergyPosD4DC(gatewayAddress, sensor.address);
									break;
								case 141:
									skip = false;
									energypos = IME.readEnergyPosCE2DF(gatewayAddress, sensor.address);
									break;
								case 145:
								case 152:
									skip = false;
									energypos = IME.readEnergyPosCE4DF(gatewayAddress, sensor.address);
									break;
								case 188:
								case 189:
								case 190:
									skip = false;
									energypos = DMX3DPX3EMS.readEnergyPos(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
									break;
								}
							// Negative-energy reads exist only for the models listed; for any
							// other model energyneg stays null and is left out of the blob.
							if (user.Models.elementAt(sensor.modelid)[7].length() > 0)  // ENERGYNEG
								switch (sensor.modelid) {
								case 2:
									skip = false;
									energyneg = EMDX3.readPartialEnergyNeg(gatewayAddress, sensor.address);
									break;
								case 3:
									skip = false;
									energyneg = EMDX3.readPartialEnergyNeg(gatewayAddress, sensor.address);
									break;
								case 20: // DMX3
									skip = false;
									energyneg = DMX3.readEnergyNeg(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
									break;
								case 21: // DPX3
									skip = false;
									energyneg = DPX3.readEnergyNeg(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
									break;
								case 41: // CONTREL
									skip = false;
									energyneg = CONTREL.readPartialEnergyNeg(gatewayAddress, sensor.address);
									break;
								case 42: // DX3
									skip = false;
									energyneg = DX3.readEnergyNeg(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
									break;
								case 44:
								case 45:
								case 46:
								case 92:
								case 93:
									skip = false;
									energyneg = F4.readEnergyNegN200(gatewayAddress, sensor.address);
									break;
								case 48:
								case 49:
									skip = false;
									energyneg = ENTES.readEnergyNegMPR46S(gatewayAddress, sensor.address);
									break;
								case 62: // EMS
									skip = false;
									energyneg = EMS.readEnergyNeg(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
									break;
								case 136:
									skip = false;
									energyneg = IME.readEnergyNegD4DC(gatewayAddress, sensor.address);
									break;
								case 141:
									skip = false;
									energyneg = IME.readEnergyNegCE2DF(gatewayAddress, sensor.address);
									break;
								case 145:
								case 152:
									skip = false;
									energyneg = IME.readEnergyNegCE4DF(gatewayAddress, sensor.address);
									break;
								case 188:
								case 189:
								case 190:
									skip = false;
									energyneg = DMX3DPX3EMS.readEnergyNeg(gatewayAddress, sensor.address, sensor.subaddress != null && sensor.subaddress.endsWith("#inv"));
									break;
								}
							if (user.Models.elementAt(sensor.modelid)[10].length() > 0)  // AVGEXT
								switch (sensor.modelid) {
								case 0:
									skip = false;
									avgext = EMDX3.readAvgExt(gatewayAddress, sensor.address);
									break;
								case 1:
									skip = false;
									avgext = EMDX3.readAvgExt(gatewayAddress, sensor.address);
									break;
								case 2:
									skip = false;
									avgext = EMDX3.readAvgExt(gatewayAddress, sensor.address);
									break;
								case 3:
									skip = false;
									avgext = EMDX3.readAvgExt(gatewayAddress, sensor.address);
									break;
								case 6:
									skip = false;
									avgext = IME.readAvgExt4680(gatewayAddress, sensor.address);
									break;
								case 7:
									skip = false;
									avgext = IME.readAvgExt4680(gatewayAddress, sensor.address);
									break;
								case 8:
									skip = false;
									avgext = IME.readAvgExt4686(gatewayAddress, sensor.address);
									break;
								case 9:
									skip = false;
									avgext = IME.readAvgExt4686(gatewayAddress, sensor.address);
									break;
								case 18:
									skip = false;
									avgext = IME.readAvgExt4686(gatewayAddress, sensor.address);
									break;
								case 41: // CONTREL
									skip = false;
									avgext = CONTREL.readAvgExt(gatewayAddress, sensor.address);
									break;
								case 44:
								case 45:
								case 46:
								case 92:
								case 93:
									skip = false;
									avgext = F4.readAvgExtN200(gatewayAddress, sensor.address);
									break;
								case 48:
								case 49:
									skip = false;
									avgext = ENTES.readAvgExtMPR46S(gatewayAddress, sensor.address);
									break;
								case 94:
									skip = false;
									avgext = IME.readAvgExt4680(gatewayAddress, sensor.address);
									break;
								case 136:
									skip = false;
									avgext = IME.readAvgExtD4DC(gatewayAddress, sensor.address);
									break;
								case 152:
									skip = false;
									avgext = IME.readAvgExtCE4DF(gatewayAddress, sensor.address);
									break;
								}
							if (user.Models.elementAt(sensor.modelid)[9].length() > 0)  // MAXEXT
								switch (sensor.modelid) {
								case 2:
									skip = false;
									maxext = EMDX3.readMaxExt(gatewayAddress, sensor.address);
									break;
								case 3:
									skip = false;
									maxext = EMDX3.readMaxExt(gatewayAddress, sensor.address);
									break;
								case 44:
								case 92:
									skip = false;
									maxext = F4.readMaxExtN200(gatewayAddress, sensor.address);
									break;
								case 45:
								case 46:
								case 93:
									skip = false;
									maxext = F4.readMaxExtN300(gatewayAddress, sensor.address);
									break;
								case 48:
								case 49:
									skip = false;
									maxext = ENTES.readMaxExtMPR46S(gatewayAddress, sensor.address);
									break;
								case 124:
								case 125:
								case 126:
									skip = false;
									maxext = ALPTEC.readMaxExtX2(gatewayAddress, sensor.address);
									break;
								case 127:
									skip = false;
									maxext = ALPTEC.readMaxExt8(gatewayAddress, sensor.address);
									break;
								case 152:
									skip = false;
									maxext = IME.readMaxExtCE4DF(gatewayAddress, sensor.address);
									break;
								}
							if (user.Models.elementAt(sensor.modelid)[8].length() > 0)  // MAXBASE
								switch (sensor.modelid) {
								case 0:
									skip = false;
									maxbase = EMDX3.readMaxBase(gatewayAddress, sensor.address);
									break;
								case 1:
									skip = false;
									maxbase = EMDX3.readMaxBase(gatewayAddress, sensor.address);
									break;
								case 2:
									skip = false;
									maxbase = EMDX3.readMaxBase(gatewayAddress, sensor.address);
									break;
								case 3:
									skip = false;
									maxbase = EMDX3.readMaxBase(gatewayAddress, sensor.address);
									break;
								case 6:
									skip = false;
									maxbase = IME.readMaxBase4680(gatewayAddress, sensor.address);
									break;
								case 7:
									skip = false;
									maxbase = IME.readMaxBase4680(gatewayAddress, sensor.address);
									break;
								case 8:
									skip = false;
									maxbase = IME.readMaxBase4686(gatewayAddress, sensor.address);
									break;
								case 9:
									skip = false;
									maxbase = IME.readMaxBase4686(gatewayAddress, sensor.address);
									break;
								case 18:
									skip = false;
									maxbase = IME.readMaxBase4686(gatewayAddress, sensor.address);
									break;
								case 19:
									skip = false;
									maxbase = IME.readMaxBase4686(gatewayAddress, sensor.address);
									break;
								case 41: // CONTREL
									skip = false;
									maxbase = CONTREL.readMaxBase(gatewayAddress, sensor.address);
									break;
								case 44:
								case 45:
								case 46:
								case 92:
								case 93:
									skip = false;
									maxbase = F4.readMaxBaseN200(gatewayAddress, sensor.address);
									break;
								case 48:
								case 49:
									skip = false;
									maxbase = ENTES.readMaxBaseMPR46S(gatewayAddress, sensor.address);
									break;
								case 94:
									skip = false;
									maxbase = IME.readMaxBase4680(gatewayAddress, sensor.address);
									break;
								case 124:
								case 125:
								case 126:
									skip = false;
									maxbase = ALPTEC.readMaxBaseX2(gatewayAddress, sensor.address);
									break;
								case 136:
									skip = false;
									maxbase = IME.readMaxBaseD4DC(gatewayAddress, sensor.address);
									break;
								case 152:
									skip = false;
									maxbase = IME.readMaxBaseCE4DF(gatewayAddress, sensor.address);
									break;
								}
							// THDSTAT uses the EMDX3 reader for any model that has the column,
							// with no model switch.
							if (user.Models.elementAt(sensor.modelid)[5].length() > 0) { // THDSTAT
								skip = false;
								thdstat = EMDX3.readTHDStat(gatewayAddress, sensor.address);
							}
							// Step readings are taken for models 124-127 whether or not the Models
							// table has an entry, so those four models are never skipped.
							switch (sensor.modelid) {
							case 124:
							case 125:
								skip = false;
								steps = ALPTEC.readSteps3252(gatewayAddress, sensor.address, ALPTEC.getNumberOfStepsByModel(sensor.modelid));
								break;
							case 126:
								skip = false;
								steps = ALPTEC.readSteps82(gatewayAddress, sensor.address);
								break;
							case 127:
								skip = false;
								steps = ALPTEC.readSteps8(gatewayAddress, sensor.address);
								break;
							}
							if (!skip) {
								// For models 20, 21 and 42, a zero-length energy read suppresses
								// the row, while every other model always saves. In both cases the
								// error flag is cleared.
								if ((sensor.modelid != 20 && sensor.modelid != 21 && sensor.modelid != 42) || (energypos.length != 0))
									stdataSave(sensor, energypos, energyneg, avgext, maxext, maxbase, thdstat, steps);
								sensorErrorFlag(sensor, false);
							}
						}
					}
					catch (Exception e) {
						if (sensor != null) {
							sensorErrorFlag(sensor, true);
							user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename + "] SENSOR: " + sensor.sensorid);
						}
						else
							user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename + "] SENSOR: ?");
					}
			else if (schedulename.equals("pf"))
				for (int i = 0; gateway.sensors != null && i < gateway.sensors.length; i++)
					try {
						sensor = gateway.sensors[i];
						if (sensor.enabled)
							switch (sensor.modelid) {
							case 124:
							case 125:
							case 126:
								// A missing "PF" entry makes intValue throw, and the per-sensor
								// catch turns that into a sensor error.
								pfSave(sensor, ALPTEC.decodePowerX2(ALPTEC.readPowerX2(gatewayAddress, sensor.address)).get("PF").intValue());
								sensorErrorFlag(sensor, false);
								break;
							case 127:
								pfSave(sensor, ALPTEC.decodePower8(ALPTEC.readPower8(gatewayAddress, sensor.address)).get("PF").intValue());
								sensorErrorFlag(sensor, false);
								break;
							}
					}
					catch (Exception e) {
						if (sensor != null) {
							sensorErrorFlag(sensor, true);
							user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename + "] SENSOR: " + sensor.sensorid);
						}
						else
							user.errorLog("POLLING: EVENT EXCEPTION [" + groupname + "/" + schedulename + "] SENSOR: ?");
					}
			else if (schedulename.equals("syncframeinterval")) {
				if (ModbusGatewaySettings.isSyncFrameIntervalEnabled() && gateway.enabled) {
					long now = System.nanoTime();
					if (gateway.syncframeintervalts == 0 || now > gateway.syncframeintervalts + 10*60*1000000000L) {
						// The timestamp is stamped before the read or write, so a failed attempt
						// is retried only after the next 10-minute window.
						gateway.syncframeintervalts = now;
						
						// The interval depends on whether any sensor on this gateway has a model
						// that user.isGreenUpModel accepts; the loop stops at the first such
						// sensor.
						boolean hasGreenUp = false;
						for (int i = 0; gateway.sensors != null && !hasGreenUp && i < gateway.sensors.length; i++)
							if (user.isGreenUpModel(gateway.sensors[i].modelid)) {
								hasGreenUp = true;
							}
						
						// Only the GreenUp flag is passed, so all gateways with the same flag get
						// the same value.
						int frameInterval = ModbusGatewaySettings.getFrameIntervalForGateways(hasGreenUp);
						
						// A gateway at the loopback address is configured through ioSet. A remote
						// one is read first and written only when the read succeeded and the value
						// differs, e.g. current 20 and wanted 50 -> write 50, while current 50 ->
						// no write.
						if (gateway.address.equals("127.0.0.1"))
							user.ioSet("modbusgate.frameinterval", Integer.toString(frameInterval));
						else {
							Integer currentFrameInterval = MODBUSGW.readFrameInterval(gatewayAddress);
							if (currentFrameInterval != null && currentFrameInterval.intValue() != frameInterval) {
								boolean r = MODBUSGW.writeFrameInterval(gatewayAddress, frameInterval);
								// A failed write is logged only when verboseLog is set.
								if (!r && Configuration.verboseLog)
									user.errorLog("POLLING: FRAME INTERVAL WRITE FAILED [" + gatewayAddress + "]");
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			if (sensor != null)
				sensorErrorFlag(sensor, true);
			user.errorLog("POLLING: EVENT/GENERIC EXCEPTION [" + groupname + "/" + schedulename + "]");
		}
	}
	
	/**
	 * Scans userdata/upload, relative to the working directory, and passes each regular file the
	 * process can write to into the per-file import, which ignores names not ending in
	 * _energy.csv. A missing directory makes listFiles return null, and the resulting exception is
	 * swallowed.
	 */
	public static void csvFileEnergyImport() {
		File importDirectory = new File("userdata/upload");
		try {
			File[] files = importDirectory.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.isFile() && f.canWrite())
					csvFileEnergyImport(f);
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Imports one <sensorid>_energy.csv file, e.g. "42_energy.csv": removing the last 11
	 * characters gives sensor 42. Accepted and rejected lines go to "42_energy_ok.csv" and
	 * "42_energy_err.csv", whose names no longer end in _energy.csv, so they are not imported
	 * again. Each accepted row adds its energy to the sensor's interval row and, unless nototals
	 * is set, to the load and group totals, the same path meterSave uses for live deltas.
	 */
	private static void csvFileEnergyImport(File f) {
		BufferedInputStream bin = null;
		OutputStreamWriter okout = null, errout = null;
		Scanner s = null;
		String header = null;
		int i = 0;
		String filename = null;

		try {
			filename = f.getName();
			final File path = f.getParentFile();
			// Names that do not end in _energy.csv, including the _ok and _err outputs, skip the
			// whole block and are left untouched.
			if (filename.endsWith("_energy.csv")) {
				final File csvImportedFile = new File(path, filename.substring(0, filename.length() - 4) + "_ok.csv");
				final File csvRejectedFile = new File(path, filename.substring(0, filename.length() - 4) + "_err.csv");
				// A non-numeric prefix throws here, before any file is opened; the outer catch
				// logs it and the file stays in place.
				final int sensorid = Integer.parseInt(filename.substring(0, filename.length() - 11));
				final SensorCache sensor = sensorGet(sensorid);
				if (sensor != null) {
					bin = new BufferedInputStream(new FileInputStream(f));
					s = new Scanner(bin, "UTF-8");
					// Runs of CR and LF act as one delimiter, so blank lines never reach the
					// parser and both CRLF and LF line endings work.
					s.useDelimiter("[\r\n]+");
					while (s.hasNext()) {
						String line = s.next();
						// The first token is kept as it is and written as the first line of each
						// output file when that file is first opened.
						if (++i == 1)  // header line
							header = line;
						else {
							boolean error = true;
							// A data line must split on ';' or ',' into exactly two fields, a
							// timestamp and an integer energy value.
							final String[] sa = line.split("[;,]");
							if (sa.length == 2)
								try {
									// The timestamp is split on runs of '-', ':' and spaces with a
									// limit of 6. Only year, month, day, hour and minute give 5
									// parts; a seconds field gives 6 parts and the line is
									// rejected.
									final String[] sb = sa[0].split("[-: ]+", 6);
									if (sb.length == 5) {
										short year = Short.parseShort(sb[0]);
										short month = Short.parseShort(sb[1]);
										short day = Short.parseShort(sb[2]);
										short hour = Short.parseShort(sb[3]);
										// Minutes are floored to the consolidation interval, e.g.
										// with a 15-minute interval minute 37 -> 30, so the row
										// lands in the same bucket that live polling would use.
										short minute = roundMinutes(Short.parseShort(sb[4]));
										int energy = Integer.parseInt(sa[1]);
										Calendar now = Calendar.getInstance();
										now.set(Calendar.MILLISECOND, 0);
										// Calendar months are zero-based, hence month - 1. Seconds
										// and millis are zeroed, so the timestamp is exactly the
										// start of the bucket.
										now.set(year, month - 1, day, hour, minute, 0);
										Timestamp ts = new Timestamp(now.getTimeInMillis());
										// Values are added to any existing bucket row rather than
										// replacing it, so every import accumulates onto what is
										// already stored.
										ensdataUpdate(sensor, year, month, day, hour, minute, ts, energy);
										if (!sensor.nototals) {
											// The load total goes to a group equal to loadid when
											// loadid is below -1 (e.g. -3 -> -3) and to group -2
											// otherwise (e.g. loadid 7 -> -2). Each non-negative
											// groupid entry then gets its own row.
											endataUpdate(sensor.loadid < -1 ? sensor.loadid : -2, sensor.loadid, year, month, day, hour, minute, ts, energy);
											for (int g = 0; g < sensor.groupid.length; g++)
												if (sensor.groupid[g] >= 0)
													endataUpdate(sensor.groupid[g], sensor.loadid, year, month, day, hour, minute, ts, energy);
										}
										error = false;
									}
								}
								catch (Exception e1) {
								}
							// Output files are created on first use and truncated when opened, so
							// a file with no rejected lines produces no _err.csv. After the
							// header, each line is preceded by CRLF.
							if (error) {
								if (errout == null) {
									errout = new OutputStreamWriter(new FileOutputStream(csvRejectedFile, false), "UTF-8");
									errout.write(header);
								}
								errout.write("\r\n");
								errout.write(line);
							}
							else {
								if (okout == null) {
									okout = new OutputStreamWriter(new FileOutputStream(csvImportedFile, false), "UTF-8");
									okout.write(header);
								}
								okout.write("\r\n");
								okout.write(line);
							}
						}
					}
					// The source file is deleted only after it has been read to the end. If an
					// exception escapes earlier, the file stays and the outer catch logs it.
					f.delete();
				}
				else {
					// Files for unknown sensors are deleted without writing any ok or err files.
					user.errorLog("IMPORT: SENSOR ENERGY [" + filename + "]: SENSOR [" + sensorid + "] NOT DEFINED");
					f.delete();
				}
			}
		}
		catch (Exception e) {
			user.errorLog("IMPORT: SENSOR ENERGY [" + filename + "]: EXCEPTION");
		}
		finally {
			// bin and s are closed without a null check; when the file was never opened, the
			// resulting exception is swallowed like any other close failure.
			try {
				bin.close();
			}
			catch (Exception e) {
			}
			try {
				if (okout != null)
					okout.close();
			}
			catch (Exception e) {
			}
			try {
				if (errout != null)
					errout.close();
			}
			catch (Exception e) {
			}
			try {
				s.close();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Rebuilds a gateway's sensor array from the sensors table. Each row becomes a new SensorCache
	 * that also replaces the entry in the global sensorCache, and the model of the row matching
	 * eqsensorid is recorded. The database read runs outside the lock; only the final assignment
	 * of sensors and eqsensormodel is synchronized.
	 */
	private static void gatewaySensorsReload(int id) {
		SensorCache[] sensors;
		final Vector<SensorCache> buffer = new Vector<SensorCache>();
		int eqSensorModel = -1;
		final GatewayCache gateway = gatewayCache.get(Integer.valueOf(id));
		try {
			final PreparedStatement pstmt = user.databaseConnection.prepareStatement(
					"select sensorid, name, address, interfaceaddress, subaddress, scale, unit, modelid, loadid, group1id, group2id, group3id, group4id, group5id, enabled, nototals, noalerts, priority from sensors where gatewayid = ?");
			pstmt.setInt(1, id);
			final ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				final int sensorid = rs.getInt(1);
				// Each sensor takes its gateway's name and address at reload time; stdataSave logs
				// them and searchSensorCache matches on the address.
				final SensorCache sensor = new SensorCache(sensorid, id, gateway.name, gateway.address,
						rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getString(5), rs.getDouble(6),
						rs.getString(7), rs.getInt(8), rs.getInt(9), rs.getInt(10), rs.getInt(11),
						rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getBoolean(15), rs.getBoolean(16), rs.getBoolean(17), rs.getBoolean(18));
				buffer.add(sensor);
				// The new object replaces the old entry, and nothing held on the old object for
				// this id is passed to the constructor. Sensors no longer in the table are not
				// removed from sensorCache.
				sensorCache.put(sensorid, sensor);
				if (sensorid == gateway.eqsensorid)
					eqSensorModel = rs.getInt(8);
			}
			rs.close();
			pstmt.close();
			// A gateway with no sensors gets a zero-length array rather than null, so pollingEvent
			// does not reload it on every event; only the failure path below leaves null.
			if (buffer.size() > 0) {
				sensors = buffer.toArray(new SensorCache[buffer.size()]);
				user.messageLog("POLLING: SENSORS UPDATE [" + gateway.name + "]");
			}
			else
				sensors = new SensorCache[0];
		}
		catch (Exception e) {
			// On failure the list is set to null so the next event retries the reload, and
			// eqsensormodel returns to -1.
			user.errorLog("POLLING: SENSORS UPDATE ERROR [" + gateway.name + "]");
			sensors = null;
			eqSensorModel = -1;
		}
		synchronized(configurationSemaphore) {
			gateway.sensors = sensors;
			gateway.eqsensormodel = eqSensorModel;
		}
		// printSettings is set after every reload, whether it succeeded or failed.
		user.printSettings = true;
	}

	/**
	 * Turns a cumulative counter reading into an interval delta, ignoring readings of 0 or less.
	 * The first reading (sensor.meter == -1) only sets the baseline. A later reading counts only
	 * if it is not below the baseline, at most 10,000,000 above it, and the baseline is no older
	 * than 30 minutes. For example, baseline 1000 and reading 1250 eight minutes later stores a
	 * delta of 250. In every other case the baseline is reset and no delta is stored.
	 */
	private static void meterSave(SensorCache sensor, long meter) {
		long delta = 0;
		// Taken once, so the timeout test and the stored metertime use the same instant.
		final long nowmillis = System.currentTimeMillis();
		try {
			if (meter > 0) {
				if (sensor.meter == -1) {  // first read
					sensor.meter = meter;
					sensor.metertime = nowmillis;
				}
				else
					if (sensor.meter <= meter && meter - sensor.meter <= 10000000) {
						// 1800000 ms is 30 minutes without a change. The energy accumulated over
						// that gap is not credited to any bucket; the baseline simply moves to the
						// new reading.
						if (sensor.metertime < nowmillis - 1800000) {  // timeout
							user.messageLog("POLLING: PARTIAL ENERGY RESET [" + sensor.sensorid + "] timeout: " + (nowmillis - sensor.metertime) + " msec.");
							sensor.meter = meter;
							sensor.metertime = nowmillis;
						}
						else
							if (sensor.meter < meter) {  // valid update
								final Calendar now = Calendar.getInstance();
								final Timestamp ts = new Timestamp(now.getTimeInMillis());
								final short lyear = (short)now.get(Calendar.YEAR);
								final short lmonth = (short)(now.get(Calendar.MONTH) + 1);
								final short lday = (short)now.get(Calendar.DAY_OF_MONTH);
								final short lhour = (short)now.get(Calendar.HOUR_OF_DAY);
								// The bucket is taken from the current wall clock with the minute
								// floored, so the whole delta goes to the bucket in which it was
								// observed, not spread over the time since the previous reading.
								final short lmin = roundMinutes((short)now.get(Calendar.MINUTE));
								delta = meter - sensor.meter;
								sensor.meter = meter;
								sensor.metertime = nowmillis;
								ensdataUpdate(sensor, lyear, lmonth, lday, lhour, lmin, ts, delta);
								// The variable holds a small JSON string such as
								// {"timestamp":"...","delta":"250","meter":"1250"}, with every
								// value quoted as a string.
								user.varSet("$energy." + sensor.sensorid, "{" +
										"\"timestamp\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now.getTime()) + "\"," +
										"\"delta\":\"" + delta + "\"," +
										"\"meter\":\"" + meter + "\"" +
										"}");
								if (!sensor.nototals) {
									endataUpdate(sensor.loadid < -1 ? sensor.loadid : -2, sensor.loadid,
											lyear, lmonth, lday, lhour, lmin, ts, delta);
									for (int i = 0; i < sensor.groupid.length; i++)
										if (sensor.groupid[i] >= 0)
											endataUpdate(sensor.groupid[i], sensor.loadid, lyear, lmonth, lday, lhour, lmin, ts, delta);
								}
							}
							else  // unchanged
								if (sensor.meter == meter)
									sensor.metertime = nowmillis;
					}
					else {   // integrity error
						// A lower reading, or a jump of more than 10,000,000, is taken as the new
						// baseline without storing a delta.
						user.messageLog("POLLING: PARTIAL ENERGY RESET [" + sensor.sensorid + "] " + meter + " .. " + sensor.meter);
						sensor.meter = meter;
						sensor.metertime = nowmillis;
					}
			}
		}
		catch (Exception e) {
			// Database failures from the upserts land here. The in-memory baseline has already
			// advanced, so that delta is not retried.
			user.errorLog("POLLING: ENDATA WRITE ERROR [" + sensor.sensorid + "]");
			dataErrorAlert(true);
		}
	}

	/**
	 * Stores one PF sample in the current consolidation bucket and publishes it as $pf.<id>. It
	 * reuses sensor.meter and metertime to hold the latest PF value, the same fields meterSave
	 * uses for energy baselines.
	 */
	private static void pfSave(SensorCache sensor, long meter) {
		try {
			final Calendar now = Calendar.getInstance();
			final long nowts = now.getTimeInMillis();
			final Timestamp ts = new Timestamp(nowts);
			final short lyear = (short)now.get(Calendar.YEAR);
			final short lmonth = (short)(now.get(Calendar.MONTH) + 1);
			final short lday = (short)now.get(Calendar.DAY_OF_MONTH);
			final short lhour = (short)now.get(Calendar.HOUR_OF_DAY);
			final short lmin = roundMinutes((short)now.get(Calendar.MINUTE));
			sensor.meter = meter;
			sensor.metertime = nowts;
			pfsdataUpdate(sensor, lyear, lmonth, lday, lhour, lmin, ts, meter);
			user.varSet("$pf." + sensor.sensorid, "{" +
					"\"timestamp\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now.getTime()) + "\"," +
					"\"pf\":\"" + meter + "\"" +
					"}");
		}
		catch (Exception e) {
			user.errorLog("POLLING: PFSATA WRITE ERROR [" + sensor.sensorid + "]");
			dataErrorAlert(true);
		}
	}

	/**
	 * Writes one stdata row holding the raw readings of a std poll and, when eventsLog is on,
	 * first decodes them for a log line. Logging and storage are separate try blocks, so a decode
	 * failure logs an error and raises the data alert, but the raw row is still inserted.
	 */
	private static void stdataSave(SensorCache sensor, byte[] energypos, byte[] energyneg, byte[] avgext, byte[] maxext, byte[] maxbase, byte[] thdstat, byte[] steps) {
		// The stdata meter column is bound to this constant, so every row gets 0 there.
		final int delta = 0;
		final ByteArrayOutputStream bb = new ByteArrayOutputStream();
		try {
			if (Configuration.eventsLog) {
				final StringBuffer buffer = new StringBuffer(),
					log = new StringBuffer("POLLING: LOGGER [");
				// Decoders are chosen by model to match the readers in the std branch of
				// pollingEvent; readers that were not called left their buffer null.
				switch (sensor.modelid) {
				case 0:
				case 1:
				case 2:
				case 3:
					buffer.append(hashLongToStringBuffer(EMDX3.decodePartialEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(EMDX3.decodePartialEnergyNeg(energyneg)));
					buffer.append(hashToStringBuffer(EMDX3.decodeAvgExt(avgext)));
					buffer.append(hashToStringBuffer(EMDX3.decodeMaxExt(maxext)));
					buffer.append(hashToStringBuffer(EMDX3.decodeMaxBase(maxbase)));
					buffer.append(hashToStringBuffer(EMDX3.decodeTHDStat(thdstat)));
					break;
				case 4:
				case 5:
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos467x(energypos)));
					break;
				case 6:
				case 7:
				case 94:
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos4680(energypos)));
					buffer.append(hashToStringBuffer(IME.decodeAvgExt4680(avgext)));
					buffer.append(hashToStringBuffer(IME.decodeMaxBase4680(maxbase)));
					break;
				case 8:
				case 9:
				case 18:
				case 19:
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos468x(energypos)));
					buffer.append(hashToStringBuffer(IME.decodeAvgExt4686(avgext)));
					buffer.append(hashToStringBuffer(IME.decodeMaxBase4686(maxbase)));
					break;
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 61:
				case 64:
					// The subaddress prefix selects the same decoder family as the reader chosen
					// for that prefix in the std branch.
					if (sensor.subaddress.startsWith("0:"))
						buffer.append(hashLongToStringBuffer(EMDX3.decodeTotalEnergyCounter(energypos)));
					else if (sensor.subaddress.startsWith("1:"))
						buffer.append(hashLongToStringBuffer(F4.decodeTotalEnergyCounter(energypos)));
					else if (sensor.subaddress.startsWith("2:"))
						buffer.append(hashLongToStringBuffer(F4.decodeTotalEnergyCounter12(energypos)));
					else if (sensor.subaddress.startsWith("3:"))
						buffer.append(hashLongToStringBuffer(EMS.decodeTotalEnergyCounter(energypos)));
					else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:"))
						buffer.append(hashLongToStringBuffer(IME.decodeTotalEnergyCounter(energypos)));
					break;
				case 20: // DMX3
					buffer.append(hashLongToStringBuffer(DMX3.decodeEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(DMX3.decodeEnergyNeg(energyneg)));
					break;
				case 21: // DPX3
					buffer.append(hashLongToStringBuffer(DPX3.decodeEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(DPX3.decodeEnergyNeg(energyneg)));
					break;
				case 39:
				case 40:
					if (sensor.subaddress.startsWith("0:"))
						buffer.append(hashLongToStringBuffer(EMDX3.decodeTotalM3Counter(energypos)));
					else if (sensor.subaddress.startsWith("1:"))
						buffer.append(hashLongToStringBuffer(F4.decodeTotalM3Counter(energypos)));
					else if (sensor.subaddress.startsWith("2:"))
						buffer.append(hashLongToStringBuffer(F4.decodeTotalM3Counter12(energypos)));
					else if (sensor.subaddress.startsWith("3:"))
						buffer.append(hashLongToStringBuffer(EMS.decodeTotalM3Counter(energypos)));
					else if (sensor.subaddress.startsWith("4:") || sensor.subaddress.startsWith("5:") || sensor.subaddress.startsWith("6:"))
						buffer.append(hashLongToStringBuffer(IME.decodeTotalM3Counter(energypos)));
					break;
				case 41: // CONTREL
					buffer.append(hashLongToStringBuffer(CONTREL.decodePartialEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(CONTREL.decodePartialEnergyNeg(energyneg)));
					buffer.append(hashToStringBuffer(CONTREL.decodeAvgExt(avgext)));
					buffer.append(hashToStringBuffer(CONTREL.decodeMaxBase(maxbase)));
					break;
				case 42: // DX3
					buffer.append(hashLongToStringBuffer(DX3.decodeEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(DX3.decodeEnergyNeg(energyneg)));
					break;
				case 43:
					buffer.append(hashLongToStringBuffer(GENERIC.decodeTotalEnergy(energypos)));
					break;
				case 44:
				case 92:
					buffer.append(hashLongToStringBuffer(F4.decodeEnergyPosN200(energypos, 100)));
					buffer.append(hashLongToStringBuffer(F4.decodeEnergyNegN200(energyneg, 100)));
					buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, 100)));
					buffer.append(hashToStringBuffer(F4.decodeMaxExtN200(maxext)));
					buffer.append(hashToStringBuffer(F4.decodeMaxBaseN200(maxbase, 100)));
					break;
				case 45:
				case 46:
				case 93:
					buffer.append(hashLongToStringBuffer(F4.decodeEnergyPosN200(energypos, 10)));
					buffer.append(hashLongToStringBuffer(F4.decodeEnergyNegN200(energyneg, 10)));
					buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, 10)));
					buffer.append(hashToStringBuffer(F4.decodeMaxExtN200(maxext)));
					buffer.append(hashToStringBuffer(F4.decodeMaxBaseN200(maxbase, 10)));
					break;
				case 48:
				case 49:
					buffer.append(hashLongToStringBuffer(ENTES.decodeEnergyPosMPR46S(energypos)));
					buffer.append(hashLongToStringBuffer(ENTES.decodeEnergyNegMPR46S(energyneg)));
					buffer.append(hashToStringBuffer(ENTES.decodeAvgExtMPR46S(avgext)));
					buffer.append(hashToStringBuffer(ENTES.decodeMaxExtMPR46S(maxext)));
					buffer.append(hashToStringBuffer(ENTES.decodeMaxBaseMPR46S(maxbase)));
					break;
				case 62: // EMS
					buffer.append(hashLongToStringBuffer(EMS.decodeEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(EMS.decodeEnergyNeg(energyneg)));
					break;
				case 63:
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPos412068(energypos)));
					break;
				case 96:
				case 98:
				case 99:
				case 105:
					buffer.append(hashLongToStringBuffer(GreenUpMeasure.decodeEnergyPos(energypos)));
					break;
				case 136:
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPosD4DC(energypos)));
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyNegD4DC(energyneg)));
					buffer.append(hashToStringBuffer(IME.decodeAvgExtD4DC(avgext)));
					buffer.append(hashToStringBuffer(IME.decodeMaxBaseD4DC(maxbase)));
					break;
				case 141:
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPosCE2DF(energypos)));
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyNegCE2DF(energyneg)));
					break;
				case 145:
				case 152:
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyPosCE4DF(energypos)));
					buffer.append(hashLongToStringBuffer(IME.decodeEnergyNegCE4DF(energyneg)));
					buffer.append(hashToStringBuffer(IME.decodeAvgExtCE4DF(avgext)));
					buffer.append(hashToStringBuffer(IME.decodeMaxExtCE4DF(maxext)));
					buffer.append(hashToStringBuffer(IME.decodeMaxBaseCE4DF(maxbase)));
					break;
				case 124:
				case 125:
				case 126:
				case 127:
					// Steps come back as per-step arrays under "SR", "SN" and "ST", printed as
					// R<n>=, N<n>= and T<n>= for n from 1 to the model's step count.
					Hashtable<String, Integer[]> stepsvalues;
					if (sensor.modelid == 126) {
						buffer.append(hashToStringBuffer(ALPTEC.decodeMaxExtX2(maxext)));
						buffer.append(hashToStringBuffer(ALPTEC.decodeMaxBaseX2(maxbase)));
						stepsvalues = ALPTEC.decodeSteps82(steps);
					}
					else if (sensor.modelid == 127) {
						buffer.append(hashToStringBuffer(ALPTEC.decodeMaxExt8(maxext)));
						stepsvalues = ALPTEC.decodeSteps8(steps);
					}
					else {
						buffer.append(hashToStringBuffer(ALPTEC.decodeMaxExtX2(maxext)));
						buffer.append(hashToStringBuffer(ALPTEC.decodeMaxBaseX2(maxbase)));
						stepsvalues = ALPTEC.decodeSteps3252(steps);
					}
					final Integer[] sr = stepsvalues.get("SR"),
							sn = stepsvalues.get("SN"),
							st = stepsvalues.get("ST");
					for (int i = 0; i < ALPTEC.getNumberOfStepsByModel(sensor.modelid); i++) {
						buffer.append('R');
						buffer.append(i + 1);
						buffer.append('=');
						buffer.append(sr[i]);
						buffer.append(' ');
						buffer.append('N');
						buffer.append(i + 1);
						buffer.append('=');
						buffer.append(sn[i]);
						buffer.append(' ');
						buffer.append('T');
						buffer.append(i + 1);
						buffer.append('=');
						buffer.append(st[i]);
						buffer.append(' ');
					}
					break;
				case 188:
				case 189:
				case 190:
					buffer.append(hashLongToStringBuffer(DMX3DPX3EMS.decodeEnergyPos(energypos)));
					buffer.append(hashLongToStringBuffer(DMX3DPX3EMS.decodeEnergyNeg(energyneg)));
					break;
				}
				log.append(sensor.gatewayname);
				log.append('/');
				log.append(sensor.address);
				// The subaddress is appended only when it is present and non-empty, giving
				// gatewayname/address or gatewayname/address/subaddress.
				if (sensor.subaddress != null && sensor.subaddress.length() > 0) {
					log.append('/');
					log.append(sensor.subaddress);
				}
				log.append("] -- ");
				// An empty decoded buffer, e.g. from a model with no case above or from decoders
				// that returned nothing, is reported as READ ERROR.
				if (buffer.length() > 0) {
					log.append(buffer);
					user.messageLog(log.toString());
				}
				else {
					log.append("READ ERROR");
					user.errorLog(log.toString());
				}
			}
		}
		catch (Exception e) {
			user.errorLog("POLLING: STDATA WRITE ERROR [" + sensor.sensorid + "]");
			dataErrorAlert(true);
		}
		// The blob is the non-null buffers joined in a fixed order: energypos, energyneg, avgext,
		// maxext, maxbase, thdstat, steps. It carries no separators or lengths, so splitting it
		// later depends on knowing which readings the model takes and their sizes.
		try {
			if (energypos != null)
				bb.write(energypos);
			if (energyneg != null)
				bb.write(energyneg);
			if (avgext != null)
				bb.write(avgext);
			if (maxext != null)
				bb.write(maxext);
			if (maxbase != null)
				bb.write(maxbase);
			if (thdstat != null)
				bb.write(thdstat);
			if (steps != null)
				bb.write(steps);
			// Locks the shared statement so that parameter setting and execute calls from
			// concurrent polls do not mix.
			synchronized(ststmt) {
				ststmt.setInt(1, sensor.sensorid);
				// ltime is the time of the insert, not the time the readings were taken.
				ststmt.setTimestamp(2, new Timestamp(new Date().getTime()));
				ststmt.setInt(3, delta);
				ststmt.setBytes(4, bb.toByteArray());
				ststmt.execute();
			}
		}
		catch (Exception e) {
			user.errorLog("POLLING: STDATA WRITE ERROR [" + sensor.sensorid + "]");
			dataErrorAlert(true);
		}
	}

	/**
	 * Adds a value to a group/load total row keyed by group, load and bucket time. It inserts
	 * first; when the insert fails with SQLState 23505, the standard unique-violation code, it
	 * runs the update, which adds the value to meterhr and refreshes ltime. Any other SQL error is
	 * rethrown to the caller.
	 */
	private static void endataUpdate(final int groupid, final int loadid, final short lyear, final short lmonth,
			final short lday, final short lhour, final short lmin, final Timestamp ltime, final long meter) throws Exception {
		// The update statement has no lock of its own. It is used only inside this block, so the
		// insert statement's monitor covers both statements.
		synchronized(eninsertstmt) {
			eninsertstmt.setInt(1, groupid);
			eninsertstmt.setInt(2, loadid);
			eninsertstmt.setShort(3, lyear);
			eninsertstmt.setShort(4, lmonth);
			eninsertstmt.setShort(5, lday);
			eninsertstmt.setShort(6, lhour);
			eninsertstmt.setShort(7, lmin);
			eninsertstmt.setTimestamp(8, ltime);
			eninsertstmt.setLong(9, meter);
			try {
				eninsertstmt.execute();
			}
			catch (SQLException e) {
				if (!e.getSQLState().equals("23505"))
					throw e;
				else {
					enupdatestmt.setLong(1, meter);
					enupdatestmt.setTimestamp(2, ltime);
					enupdatestmt.setInt(3, groupid);
					enupdatestmt.setInt(4, loadid);
					enupdatestmt.setShort(5, lyear);
					enupdatestmt.setShort(6, lmonth);
					enupdatestmt.setShort(7, lday);
					enupdatestmt.setShort(8, lhour);
					enupdatestmt.setShort(9, lmin);

					enupdatestmt.execute();
				}
			}
		}
	}

	/**
	 * Per-sensor counterpart of endataUpdate with the same insert-then-add logic. The table
	 * depends on loadid: -4 writes ensdatagas, -3 writes ensdatawater, and any other value writes
	 * ensdata.
	 */
	private static void ensdataUpdate(final SensorCache sensor, final short lyear, final short lmonth,
			final short lday, final short lhour, final short lmin, final Timestamp ltime, final long meter) throws Exception {
		switch (sensor.loadid) {
		case -4:
			synchronized(ensginsertstmt) {
				ensginsertstmt.setInt(1, sensor.sensorid);
				ensginsertstmt.setShort(2, lyear);
				ensginsertstmt.setShort(3, lmonth);
				ensginsertstmt.setShort(4, lday);
				ensginsertstmt.setShort(5, lhour);
				ensginsertstmt.setShort(6, lmin);

				ensginsertstmt.setTimestamp(7, ltime);
				ensginsertstmt.setLong(8, meter);

				try {
					ensginsertstmt.execute();
				}
				catch (SQLException e) {
					if (!e.getSQLState().equals("23505"))
						throw e;
					else {
						ensgupdatestmt.setLong(1, meter);
						ensgupdatestmt.setTimestamp(2, ltime);

						ensgupdatestmt.setInt(3, sensor.sensorid);
						ensgupdatestmt.setShort(4, lyear);
						ensgupdatestmt.setShort(5, lmonth);
						ensgupdatestmt.setShort(6, lday);
						ensgupdatestmt.setShort(7, lhour);
						ensgupdatestmt.setShort(8, lmin);

						ensgupdatestmt.execute();
					}
				}
			}
			break;
		case -3:
			synchronized(enswinsertstmt) {
				enswinsertstmt.setInt(1, sensor.sensorid);
				enswinsertstmt.setShort(2, lyear);
				enswinsertstmt.setShort(3, lmonth);
				enswinsertstmt.setShort(4, lday);
				enswinsertstmt.setShort(5, lhour);
				enswinsertstmt.setShort(6, lmin);

				enswinsertstmt.setTimestamp(7, ltime);
				enswinsertstmt.setLong(8, meter);

				try {
					enswinsertstmt.execute();
				}
				catch (SQLException e) {
					if (!e.getSQLState().equals("23505"))
						throw e;
					else {
						enswupdatestmt.setLong(1, meter);
						enswupdatestmt.setTimestamp(2, ltime);

						enswupdatestmt.setInt(3, sensor.sensorid);
						enswupdatestmt.setShort(4, lyear);
						enswupdatestmt.setShort(5, lmonth);
						enswupdatestmt.setShort(6, lday);
						enswupdatestmt.setShort(7, lhour);
						enswupdatestmt.setShort(8, lmin);

						enswupdatestmt.execute();
					}
				}
			}
			break;
		default:
			synchronized(ensinsertstmt) {
				ensinsertstmt.setInt(1, sensor.sensorid);
				ensinsertstmt.setShort(2, lyear);
				ensinsertstmt.setShort(3, lmonth);
				ensinsertstmt.setShort(4, lday);
				ensinsertstmt.setShort(5, lhour);
				ensinsertstmt.setShort(6, lmin);

				ensinsertstmt.setTimestamp(7, ltime);
				ensinsertstmt.setLong(8, meter);

				try {
					ensinsertstmt.execute();
				}
				catch (SQLException e) {
					if (!e.getSQLState().equals("23505"))
						throw e;
					else {
						ensupdatestmt.setLong(1, meter);
						ensupdatestmt.setTimestamp(2, ltime);

						ensupdatestmt.setInt(3, sensor.sensorid);
						ensupdatestmt.setShort(4, lyear);
						ensupdatestmt.setShort(5, lmonth);
						ensupdatestmt.setShort(6, lday);
						ensupdatestmt.setShort(7, lhour);
						ensupdatestmt.setShort(8, lmin);

						ensupdatestmt.execute();
					}
				}
			}
			break;
		}
	}

	/**
	 * Insert-then-add upsert for PF samples. On a duplicate bucket the value is added to meterhr
	 * and samples is incremented, so the row keeps both the sum and the count.
	 */
	private static void pfsdataUpdate(final SensorCache sensor, final short lyear, final short lmonth,
			final short lday, final short lhour, final short lmin, final Timestamp ltime, final long meter) throws Exception {
		synchronized(pfsinsertstmt) {
			pfsinsertstmt.setInt(1, sensor.sensorid);
			pfsinsertstmt.setShort(2, lyear);
			pfsinsertstmt.setShort(3, lmonth);
			pfsinsertstmt.setShort(4, lday);
			pfsinsertstmt.setShort(5, lhour);
			pfsinsertstmt.setShort(6, lmin);

			pfsinsertstmt.setTimestamp(7, ltime);
			pfsinsertstmt.setLong(8, meter);

			try {
				pfsinsertstmt.execute();
			}
			catch (SQLException e) {
				if (!e.getSQLState().equals("23505"))
					throw e;
				else {
					pfsupdatestmt.setLong(1, meter);
					pfsupdatestmt.setTimestamp(2, ltime);

					pfsupdatestmt.setInt(3, sensor.sensorid);
					pfsupdatestmt.setShort(4, lyear);
					pfsupdatestmt.setShort(5, lmonth);
					pfsupdatestmt.setShort(6, lday);
					pfsupdatestmt.setShort(7, lhour);
					pfsupdatestmt.setShort(8, lmin);

					pfsupdatestmt.execute();
				}
			}
		}
	}

	/**
	 * Floors a minute to a multiple of the consolidation interval by integer division; with an
	 * interval of 15, minutes 0-14 -> 0, 37 -> 30 and 59 -> 45. An interval of 0 throws
	 * ArithmeticException.
	 */
	private static short roundMinutes(final short min) {
		return (short)((min / user.dataConsolidationIntervalMinutes.shortValue()) * user.dataConsolidationIntervalMinutes.shortValue());
	}

	/**
	 * Inserts the raw THD bytes first and only then, if eventsLog is on, decodes them for a log
	 * line. A decode failure after a successful insert still reports a write error and raises the
	 * data alert.
	 */
	private static void thdataSave(SensorCache sensor, byte[] thd) {
		try {
			synchronized(thstmt) {
				thstmt.setInt(1, sensor.sensorid);
				thstmt.setTimestamp(2, new Timestamp(new Date().getTime()));
				thstmt.setBytes(3, thd);
				thstmt.execute();
			}
			if (Configuration.eventsLog) {
				final StringBuffer buffer = new StringBuffer(),
					log = new StringBuffer("POLLING: LOGGER [");
				switch (sensor.modelid) {
				case 0:
				case 1:
				case 2:
				case 3:
					buffer.append(hashToStringBuffer(EMDX3.decodeTHD(thd)));
					break;
				case 21: // DPX3
					buffer.append(hashToStringBuffer(DPX3.decodeTHD(thd)));
					break;
				case 41: // CONTREL
					buffer.append(hashToStringBuffer(CONTREL.decodeTHD(thd)));
					break;
				case 42: // DX3
					buffer.append(hashToStringBuffer(DX3.decodeTHD(thd)));
					break;
				case 44:
				case 45:
				case 46:
				case 92:
				case 93:
					buffer.append(hashToStringBuffer(F4.decodeTHDN200(thd)));
					break;
				case 48:
				case 49:
					buffer.append(hashToStringBuffer(ENTES.decodeTHDMPR46S(thd)));
					break;
				case 62: // EMS
					buffer.append(hashToStringBuffer(EMS.decodeTHD(thd)));
					break;
				case 152:
					buffer.append(hashToStringBuffer(IME.decodeTHDCE4DF(thd)));
					break;
				case 124:
				case 125:
				case 126:
					buffer.append(hashToStringBuffer(ALPTEC.decodeTHDX2(thd)));
					break;
				case 127:
					buffer.append(hashToStringBuffer(ALPTEC.decodeTHD8(thd)));
					break;
				case 188:
				case 189:
				case 190:
					buffer.append(hashToStringBuffer(DMX3DPX3EMS.decodeTHD(thd)));
					break;
				}
				// Unlike the stdataSave log, this prefix leaves out the subaddress.
				log.append(sensor.gatewayname);
				log.append('/');
				log.append(sensor.address);
				log.append("] -- ");
				if (buffer.length() > 0) {
					log.append(buffer);
					user.messageLog(log.toString());
				}
				else {
					log.append("READ ERROR");
					user.errorLog(log.toString());
				}
			}
		}
		catch (Exception e) {
			user.errorLog("POLLING: THDATA WRITE ERROR [" + sensor.sensorid + "]");
			dataErrorAlert(true);
		}
	}

	/**
	 * Stores one eqdata row: the non-null readings joined in the order avgext, thd, hi, hu, hv,
	 * plus two flags from model-specific checks. Column 4 (thderror) comes from a THD check and
	 * column 5 (herror) from a voltage-harmonic check that only models 0-3 run. Models with no
	 * check get false for both.
	 */
	private static void eqdataSave(SensorCache sensor, byte[] avgext, byte[] thd, byte[] hi, byte[] hu, byte[] hv) {
		final ByteArrayOutputStream bb = new ByteArrayOutputStream();
		try {
			if (avgext != null)
				bb.write(avgext);
			if (thd != null)
				bb.write(thd);
			if (hi != null)
				bb.write(hi);
			if (hu != null)
				bb.write(hu);
			if (hv != null)
				bb.write(hv);
			// The blob and both flags are bound under one lock, so concurrent eq polls cannot mix
			// their parameters.
			synchronized(eqstmt) {
				eqstmt.setInt(1, sensor.sensorid);
				eqstmt.setTimestamp(2, new Timestamp(new Date().getTime()));
				eqstmt.setBytes(3, bb.toByteArray());
				switch (sensor.modelid) {
				case 0:
				case 1:
				case 2:
				case 3:
					eqstmt.setBoolean(4, EMDX3.chechTHD(thd));
					eqstmt.setBoolean(5, EMDX3.checkHarmonicU(hu));
					break;
				case 21: // DPX3
					eqstmt.setBoolean(4, DPX3.chechTHD(thd));
					eqstmt.setBoolean(5, false);
					break;
				case 41: // CONTREL
					eqstmt.setBoolean(4, false);
					eqstmt.setBoolean(5, false);
					break;
				case 42: // DX3
					eqstmt.setBoolean(4, DX3.chechTHD(thd));
					eqstmt.setBoolean(5, false);
					break;
				case 44:
				case 45:
				case 46:
				case 92:
				case 93:
					eqstmt.setBoolean(4, false);
					eqstmt.setBoolean(5, false);
					break;
				case 48:
				case 49:
					eqstmt.setBoolean(4, ENTES.chechTHDMPR46S(thd));
					eqstmt.setBoolean(5, false);
					break;
				case 62: // EMS
					eqstmt.setBoolean(4, EMS.chechTHD(thd));
					eqstmt.setBoolean(5, false);
					break;
				case 152:
					eqstmt.setBoolean(4, IME.chechTHDCE4DF(thd));
					eqstmt.setBoolean(5, false);
					break;
				case 188:
				case 189:
				case 190:
					eqstmt.setBoolean(4, DMX3DPX3EMS.chechTHD(thd));
					eqstmt.setBoolean(5, false);
					break;
				default:
					eqstmt.setBoolean(4, false);
					eqstmt.setBoolean(5, false);
					break;
				}
				eqstmt.execute();
			}
			// Logging happens only after the insert has succeeded. Among the models logged here,
			// only models 0-3 include the hu harmonics in the line.
			if (Configuration.eventsLog) {
				final StringBuffer buffer = new StringBuffer(),
					log = new StringBuffer("POLLING: LOGGER [");
				switch (sensor.modelid) {
				case 0:
				case 1:
				case 2:
				case 3:
					buffer.append(hashToStringBuffer(EMDX3.decodeAvgExt(avgext)));
					buffer.append(hashToStringBuffer(EMDX3.decodeTHD(thd)));
					buffer.append(hashToStringBuffer(EMDX3.decodeHarmonicI(hi)));
					buffer.append(hashToStringBuffer(EMDX3.decodeHarmonicU(hu)));
					buffer.append(hashToStringBuffer(EMDX3.decodeHarmonicV(hv)));
					break;
				case 21: // DPX3
					buffer.append(hashToStringBuffer(DPX3.decodeTHD(thd)));
					break;
				case 41: // CONTREL
					buffer.append(hashToStringBuffer(CONTREL.decodeAvgExt(avgext)));
					buffer.append(hashToStringBuffer(CONTREL.decodeTHD(thd)));
					break;
				case 42: // DX3
					buffer.append(hashToStringBuffer(DX3.decodeTHD(thd)));
					break;
				case 44:
				case 45:
				case 46:
					// The scale argument follows the same pairing as the std path: 100 for 44 and
					// 92, 10 for 45, 46 and 93.
					buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, sensor.modelid == 44 ? 100 : 10)));
					buffer.append(hashToStringBuffer(F4.decodeTHDN200(thd)));
					buffer.append(hashToStringBuffer(F4.decodeHarmonicIN200(hi)));
					buffer.append(hashToStringBuffer(F4.decodeHarmonicVN200(hv)));
					break;
				case 48:
					buffer.append(hashToStringBuffer(ENTES.decodeAvgExtMPR46S(avgext)));
					buffer.append(hashToStringBuffer(ENTES.decodeTHDMPR46S(thd)));
					break;
				case 49:
					buffer.append(hashToStringBuffer(ENTES.decodeAvgExtMPR46S(avgext)));
					buffer.append(hashToStringBuffer(ENTES.decodeTHDMPR46S(thd)));
					buffer.append(hashToStringBuffer(ENTES.decodeHarmonicIMPR47S(hi)));
					buffer.append(hashToStringBuffer(ENTES.decodeHarmonicVMPR47S(hv)));
					break;
				case 62: // EMS
					buffer.append(hashToStringBuffer(EMS.decodeTHD(thd)));
					break;
				case 92:
				case 93:
					buffer.append(hashToStringBuffer(F4.decodeAvgExtN200(avgext, sensor.modelid == 92 ? 100 : 10)));
					buffer.append(hashToStringBuffer(F4.decodeTHDN200(thd)));
					break;
				case 152:
					buffer.append(hashToStringBuffer(IME.decodeAvgExtCE4DF(avgext)));
					buffer.append(hashToStringBuffer(IME.decodeTHDCE4DF(thd)));
					break;
				}
				log.append(sensor.gatewayname);
				log.append('/');
				log.append(sensor.address);
				log.append("] -- ");
				if (buffer.length() > 0) {
					log.append(buffer);
					user.messageLog(log.toString());
				}
				else {
					log.append("READ ERROR");
					user.errorLog(log.toString());
				}
			}
		}
		catch (Exception e) {
			user.errorLog("POLLING: EQDATA WRITE ERROR  [" + sensor.sensorid + "]");
			dataErrorAlert(true);
		}
	}

	/**
	 * Formats a decoded table as "key=value " pairs in Hashtable enumeration order, which is
	 * unspecified. A null table gives an empty buffer, and the callers report READ ERROR when
	 * every part is empty.
	 */
	private static StringBuffer hashToStringBuffer(Hashtable<String, Integer> values) {
		final StringBuffer sb = new StringBuffer();
		String k;
		if (values != null) {
			Enumeration<String> e = values.keys();
			while (e.hasMoreElements()) {
				k = e.nextElement();
				sb.append(k);
				sb.append('=');
				sb.append(values.get(k));
				sb.append(' ');
			}
			return sb;
		}
		else
			return sb;
	}

	/**
	 * Same formatting for tables of Long values, used for the energy counters.
	 */
	private static StringBuffer hashLongToStringBuffer(Hashtable<String, Long> values) {
		final StringBuffer sb = new StringBuffer();
		String k;
		if (values != null) {
			Enumeration<String> e = values.keys();
			while (e.hasMoreElements()) {
				k = e.nextElement();
				sb.append(k);
				sb.append('=');
				sb.append(values.get(k));
				sb.append(' ');
			}
			return sb;
		}
		else
			return sb;
	}

	/**
	 * Probes the gateway with a TCP connect with a 3 s timeout. The gateway error field and its
	 * xerr.g<id> UI flag change only on a transition. Any exception, including an unparsable port
	 * or a timeout, marks the gateway in error.
	 */
	private static void gatewayTest(GatewayCache gateway) {
		try {
			final Socket gwsock = new Socket();
			// Splitting on ':' separates host and port, e.g. "host:1502" connects to port 1502 on
			// host; an address without ':' uses port 502.
			final String[] aa = gateway.address.split("[:]");
			if (aa.length == 1)
				gwsock.connect(new InetSocketAddress(gateway.address, 502), 3000);
			else
				gwsock.connect(new InetSocketAddress(aa[0], Integer.parseInt(aa[1])), 3000);
			// Reaching this point means the connect succeeded; the socket is closed straight away
			// because only reachability is tested.
			if (gwsock.isBound()) {
				gwsock.close();
				if (gateway.error != 0) {
					gateway.error = 0;
					user.uiSet("xerr.g" + gateway.gatewayid, "flag", "false");
				}
				return;
			}
		}
		catch (Exception e) {
		}
		if (gateway.error != 1) {
			gateway.error = 1;
			user.uiSet("xerr.g" + gateway.gatewayid, "flag", "true");
		}
	}

	/**
	 * Changes the sensor's error state only on a transition. The UI flag and the log line are
	 * emitted only when sensor.error changes, so a failure or success repeated on every poll does
	 * not flood the log.
	 */
	public static void sensorErrorFlag(SensorCache sensor, boolean error) {
		if (error) {
			if (sensor.error != 1) {
				sensor.error = 1;
				user.uiSet("xerr.s" + sensor.sensorid, "flag", "true");
				user.errorLog("POLLING: SENSOR ERROR [" + sensor.sensorid + "]");
			}
		}
		else {
			if (sensor.error != 0) {
				sensor.error = 0;
				user.uiSet("xerr.s" + sensor.sensorid, "flag", "false");
				user.messageLog("POLLING: SENSOR OK [" + sensor.sensorid + "]");
			}
		}
	}

	/**
	 * Runs the database checkpoint statement, or "checkpoint defrag" when defrag is set, unless
	 * another call is already in progress. A failure raises the data alert. The duration is always
	 * logged for defrag, and for a plain checkpoint only when it took 500 ms or more.
	 */
	public static void checkPoint(boolean defrag) {
		long t = System.currentTimeMillis();
		// A call made while the flag is set returns at once without running a checkpoint.
		if (!checkpointSemaphore) {
			checkpointSemaphore = true;
			try {
				if (defrag) {
					// The defrag statement is prepared and closed on each call rather than kept
					// like the plain checkpoint.
					final PreparedStatement stmt = user.databaseConnection.prepareStatement(
							"checkpoint defrag");
					stmt.execute();
					stmt.close();
				}
				else
					checkpoint.execute();
			}
			catch (Exception e) {
				user.errorLog("data logger error: CHECKPOINT");
				dataErrorAlert(true);
			}
			long dt = System.currentTimeMillis() - t;
			if (defrag)
				user.messageLog("PROFILING: CHECKPOINTDEFRAG [" + dt + "]");
			else
				if (dt >= 500)
					user.messageLog("PROFILING: CHECKPOINT [" + dt + "]");
			// The flag is cleared on every path through the block, because the catch above handles
			// every exception.
			checkpointSemaphore = false;
		}
	}

	/**
	 * Stores the time of the latest call in user.dataErrorTimestamp and sets the data-logger UI
	 * flag to the given state; every call in this class passes true.
	 */
	public static void dataErrorAlert(final boolean error) {
		user.dataErrorTimestamp = System.currentTimeMillis();
		user.uiSet("xerr.datalogger", "flag", error ? "true" : "false");
	}

	/**
	 * Scans the sensor cache for the first sensor with this gateway address and device address.
	 * Enumeration order is unspecified, so with duplicates any match may be returned. Only sensors
	 * loaded by gatewaySensorsReload are found, and any exception gives null, the same as no
	 * match.
	 */
	public static SensorCache searchSensorCache(String gatewayAddress, int sensorAddress) {
		try {
			SensorCache sensor;
			Enumeration<Integer> e = sensorCache.keys();
			while (e.hasMoreElements()) {
				sensor = sensorCache.get(e.nextElement());
				if (sensor.gatewayaddress.equals(gatewayAddress) && sensor.address == sensorAddress)
					return sensor;
			}
		}
		catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Scans the gateway cache the same way by address and returns the first match, or null when
	 * there is none or the scan throws.
	 */
	public static GatewayCache searchGatewayCache(String gatewayAddress) {
		try {
			GatewayCache gateway;
			Enumeration<Integer> e = gatewayCache.keys();
			while (e.hasMoreElements()) {
				gateway = gatewayCache.get(e.nextElement());
				if (gateway.address.equals(gatewayAddress))
					return gateway;
			}
		}
		catch (Exception e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Reads one sensor directly from the database without touching either cache; the CSV import
	 * uses it. The gateway name and address are passed as null, so they are null on the result. A
	 * missing row and a database error both give null.
	 */
	public static SensorCache sensorGet(int sensorid) {
		try {
			final PreparedStatement pstmt = user.databaseConnection.prepareStatement(
					"select gatewayid, name, address, interfaceaddress, subaddress, scale, unit, modelid, loadid, group1id, group2id, group3id, group4id, group5id, enabled, nototals, noalerts, priority from sensors where sensorid = ?");
			pstmt.setInt(1, sensorid);
			final ResultSet rs = pstmt.executeQuery();
			final SensorCache sensor;
			// Uses the same column layout as gatewaySensorsReload from column 2 on; the gateway id
			// comes from column 1 instead of from the caller.
			if (rs.next())
				sensor = new SensorCache(sensorid, rs.getInt(1),
						null, null, rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getString(5),
						rs.getDouble(6), rs.getString(7), rs.getInt(8), rs.getInt(9), rs.getInt(10), rs.getInt(11),
						rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getBoolean(15), rs.getBoolean(16), rs.getBoolean(17), rs.getBoolean(18));
			else
				sensor = null;
			rs.close();
			pstmt.close();
			return sensor;
		}
		catch (Exception e) {
			return null;
		}
	}
}
