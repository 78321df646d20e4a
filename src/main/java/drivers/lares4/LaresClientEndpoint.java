/*
 * Receives replies from the alarm panel over a WebSocket, parses each JSON message and pushes its
 * data into the owning Driver. The Driver also serves as shared state with the thread waiting for
 * the reply. onMessage flags an error reply, records a login id, then hands READ_RES payloads to
 * readAllStatuses or stores command results and logs. It then wakes waiters on the driver's
 * commandLock or readLock. readAllStatuses turns partitions, zones, outputs, system faults and
 * scenarios into driver I/O points such as p1.armed or z3.alarm, mostly as "0"/"1" strings, and
 * refreshes the zone list shown in the UI.
 */
package drivers.lares4;

import com.raldabex.userBase;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaresClientEndpoint extends WebSocketClient {
	private Driver driver;

	/**
	 * Headers go into the opening handshake; the URI is also kept in the inherited uri field.
	 */
	public LaresClientEndpoint(Driver driver, URI serverUri, Map<String,String> httpHeaders) {
		super(serverUri, httpHeaders);
		this.uri = serverUri;
		this.driver = driver;
	}

	public LaresClientEndpoint(URI serverUri) {
		super(serverUri);
	}

	@Override
	public void onMessage(String message) {
		// A reply counts as failed when PAYLOAD_TYPE is ERROR or PAYLOAD.RESULT is FAIL; either
		// one alone is enough.
		boolean payloadError = false;
		// Declared outside the try so the catch block can still tell which waiter to wake; it
		// stays null if the message fails to parse before CMD is read.
		String cmd = null;
		try {
			JSONObject json = new JSONObject(message);
			cmd = json.getString ("CMD");
			String payType = json.getString ("PAYLOAD_TYPE");
			if (payType.equals("ERROR")) {
				payloadError = true;
			}
			JSONObject payload = json.getJSONObject("PAYLOAD");

			String payRes = payload.getString ("RESULT");
			if (payRes.equals("FAIL")) {
				payloadError = true;
			}

			// Any reply carrying ID_LOGIN updates the driver's login id, not only LOGIN_RES.
			if (payload.has("ID_LOGIN")) {
				driver.setIdLogin(payload.getString("ID_LOGIN"));
			}

			if (cmd.equals("READ_RES")) {
				readAllStatuses(payload);
			} else if (cmd.equals("CMD_USR_RES")) {
				// The result is stored before the notify below, so the woken command thread reads
				// the final value.
				driver.commandOk = !payloadError;
			} else if (cmd.equals("LOGS_RES")) {
				driver.responseLogs = payload.getJSONArray("LOGS");
			}

			// Waking is a separate step after the data is stored, so a waiter never sees a reply
			// before its fields are written. CMD_USR_RES wakes command waiters, and the three
			// read-style replies share readLock.
			if (cmd.equals("CMD_USR_RES")) {
				synchronized (driver.commandLock) {
					driver.commandLock.notifyAll();
				}
			} else if (cmd.equals("READ_RES") || cmd.equals("LOGIN_RES") || cmd.equals("LOGS_RES")) {
				driver.isStatusOk = !payloadError;
				synchronized (driver.readLock) {
					// The flag is set inside the lock so a thread that checks statusReplied before
					// waiting cannot miss this notify.
					driver.statusReplied = true;
					driver.readLock.notifyAll();
				}
			}
		} catch (Exception e) {
			if (driver.isDriverInVerboseLog()) {
				userBase.errorLog("exception in message receiving - " + e.getMessage());
			}
			// Constant-first equals keeps this null-safe when parsing failed before CMD was read.
			if ("CMD_USR_RES".equals(cmd)) {
				driver.commandOk = false;
				synchronized (driver.commandLock) {
					driver.commandLock.notifyAll();
				}
			} else if ("READ_RES".equals(cmd) || "LOGIN_RES".equals(cmd) || "LOGS_RES".equals(cmd)) {
				driver.isStatusOk = false;
				synchronized (driver.readLock) {
					driver.statusReplied = true;
					driver.readLock.notifyAll();
				}
			}
		}
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
	}

	@Override
	public void onError(Exception ex) {
	}

	/**
	 * Writes every part of a READ_RES payload as driver I/O points. A JSONException stops
	 * processing at the first missing key and is only logged. Points written before it keep their
	 * new values, and onMessage still reports success unless the reply itself was flagged as
	 * failed.
	 */
	private void readAllStatuses(JSONObject payload) throws Exception {
		try {
			// PARTITIONS ---------------------------------------------------
			JSONArray partitions = payload.getJSONArray("PARTITIONS");
			// Descriptions are written first and cached by id in partitionsDescs.
			for (int i = 0; i < partitions.length(); i++) {
				JSONObject partition = partitions.getJSONObject(i);
				String id = partition.getString("ID");
				String desc = partition.getString("DES");
				driver.ioWrite("p"+id+".desc", desc);
				driver.partitionsDescs.put(id, desc);
			}

			partitions = payload.getJSONArray("STATUS_PARTITIONS");
			// partitionNum is taken from the status array, not the description array.
			driver.partitionNum = partitions.length();
			for (int i = 0; i < partitions.length(); i++) {
				JSONObject partition = partitions.getJSONObject(i);
				String id = partition.getString("ID");

				String arm = partition.getString("ARM");
				// DA and IA both count as armed; any other code, including unknown ones, reads as
				// disarmed.
				if (arm.equals("DA") || arm.equals("IA")) {
					arm = "1";
				} else {
					arm = "0";
				}
				driver.ioWrite("p"+id+".armed", arm);

				// Any code other than OK or AL is reported as mem rather than 0 or 1; the tamper
				// field below follows the same pattern with TAM.
				String alarm = partition.getString("AST");
				if (alarm.equals("OK")) {
					alarm = "0";
				} else if (alarm.equals("AL")) {
					alarm = "1";
				} else {
					alarm = "mem";
				}
				driver.ioWrite("p"+id+".alarm", alarm);

				String tamper = partition.getString("TST");
				if (tamper.equals("OK")) {
					tamper = "0";
				} else if (tamper.equals("TAM")) {
					tamper = "1";
				} else {
					tamper = "mem";
				}
				driver.ioWrite("p"+id+".tamper", tamper);
			}

			// ZONES ---------------------------------------------------
			JSONArray zones = payload.getJSONArray("ZONES");
			for (int i = 0; i < zones.length(); i++) {
				JSONObject zone = zones.getJSONObject(i);
				String id = zone.getString("ID");
				String desc = zone.getString("DES");
				driver.ioWrite("z"+id+".desc", desc);
				driver.zonesDescs.put(id, desc);
			}

			// zonesDescs is filled in the loop above before this one, so the labels can use this
			// payload's zone names.
			zones = payload.getJSONArray("STATUS_ZONES");
			StringBuilder values = new StringBuilder();
			StringBuilder labels = new StringBuilder();
			for (int i = 0; i < zones.length(); i++) {
				JSONObject zone = zones.getJSONObject(i);
				String id = zone.getString("ID");
				String alarm;
				String mask;
				String error;
				String tamper;
				String status = zone.getString("STA");
				// Each STA code sets exactly one of the four flags, except R, which sets none; any
				// unlisted code is treated as an error.
				if (status.equals("R")) {
					alarm = "0";
					mask = "0";
					error = "0";
					tamper = "0";
				} else if (status.equals("A")) {
					alarm = "1";
					mask = "0";
					error = "0";
					tamper = "0";
				} else if (status.equals("FM")) {
					alarm = "0";
					mask = "1";
					error = "0";
					tamper = "0";
				} else if (status.equals("T")) {
					alarm = "0";
					mask = "0";
					error = "0";
					tamper = "1";
				} else {
					alarm = "0";
					mask = "0";
					error = "1";
					tamper = "0";
				}
				driver.ioWrite("z"+id+".alarm", alarm);
				driver.ioWrite("z"+id+".mask", mask);
				driver.ioWrite("z"+id+".tamper", tamper);
				driver.ioWrite("z"+id+".error", error);

				String bypass = zone.getString("BYP");
				// Only NO means not bypassed; any other value sets bypass to 1.
				if (bypass.equals("NO")) {
					bypass = "0";
				} else {
					bypass = "1";
				}
				driver.ioWrite("z"+id+".bypass", bypass);

				// Each entry gets a leading comma that substring(1) strips later. For example,
				// zones 1 and 2 with only zone 1 named Door give values "1,2" and labels "Zone
				// Door,Zone 2".
				values.append("," + id);
				String descInt = id;
				if (driver.zonesDescs.containsKey(descInt)) {
					descInt = driver.zonesDescs.get(id);
				}
				labels.append(",Zone " + descInt);

				// Per-zone widget visibility follows the flags only when the driver runs with a
				// GUI; the zone list below is updated either way.
				if (driver.gui) {
					userBase.uiSet("z"+id+".alarm", "visible", alarm.equals("1") ? "true" : "false");
					userBase.uiSet("z"+id+".mask", "visible", mask.equals("1") ? "true" : "false");
					userBase.uiSet("z"+id+".tamper", "visible", tamper.equals("1") ? "true" : "false");
					userBase.uiSet("z"+id+".error", "visible", error.equals("1") ? "true" : "false");
					userBase.uiSet("z"+id+".bypass", "visible", bypass.equals("1") ? "true" : "false");
				}
			}
			// Skipped for an empty STATUS_ZONES array, where substring(1) would throw.
			if (values.length() > 0) {
				userBase.uiSet(Driver.UIPREFIX+"zones.list", "values", values.substring(1));
				userBase.uiSet(Driver.UIPREFIX+"zones.list", "labels", labels.substring(1));
			}

			// OUTPUTS ---------------------------------------------------
			JSONArray outputs = payload.getJSONArray("OUTPUTS");
			for (int i = 0; i < outputs.length(); i++) {
				JSONObject output = outputs.getJSONObject(i);
				String id = output.getString("ID");
				String desc = output.getString("DES");
				driver.ioWrite("o"+id+".desc", desc);
			}

			outputs = payload.getJSONArray("STATUS_OUTPUTS");
			for (int i = 0; i < outputs.length(); i++) {
				JSONObject output = outputs.getJSONObject(i);
				String id = output.getString("ID");
				String status = output.getString("STA");
				if (status.equals("ON")) {
					status = "1";
				} else {
					status = "0";
				}
				// Output state goes to a point named by the bare id, e.g. o4, with no suffix; only
				// ON gives 1.
				driver.ioWrite("o"+id, status);
			}

			// FAULTS ---------------------------------------------------
			driver.ioWrite("voltage.low", "0");
			driver.ioWrite("batt.low", "0");
			driver.ioWrite("batt.fault", "0");
			driver.ioWrite("pstn.fault", "0");
			driver.ioWrite("credit.low", "0");
			driver.ioWrite("system.fault", "0");
			driver.ioWrite("mobile.fault", "0");

			// Only the first STATUS_SYSTEM entry is read.
			JSONObject system = payload.getJSONArray("STATUS_SYSTEM").getJSONObject(0);
			JSONArray faults = system.getJSONArray("FAULT");
			for (int i = 0; i < faults.length(); i++) {
				String fault = faults.getString(i);
				if (fault.equals("PS_LOW")) {
					driver.ioWrite("voltage.low", "1");
				} else if (fault.equals("LOW_BATT")) {
					driver.ioWrite("batt.low", "1");
				} else if (fault.equals("BAD_BATT")) {
					driver.ioWrite("batt.fault", "1");
				} else if (fault.equals("PSTN")) {
					driver.ioWrite("pstn.fault", "1");
				} else if (fault.equals("SIM_CRE")) {
					driver.ioWrite("credit.low", "1");
				} else if (fault.equals("SYSTEM")) {
					driver.ioWrite("system.fault", "1");
				} else if (fault.equals("MOBILE")) {
					driver.ioWrite("mobile.fault", "1");
				}
			}

			// SCENARIOS ---------------------------------------------------
			JSONArray scenes = payload.getJSONArray("SCENARIOS");
			// Scenario names are published; no scenario status is read here.
			for (int i = 0; i < scenes.length(); i++) {
				JSONObject scene = scenes.getJSONObject(i);
				String id = scene.getString("ID");
				String desc = scene.getString("DES");
				driver.ioWrite("s"+id+".desc", desc);
			}
		} catch (JSONException e) {
			if (driver.isDriverInVerboseLog()) {
				userBase.errorLog("error reading json device status - " + e.getMessage());
			}
		}
	}
}
