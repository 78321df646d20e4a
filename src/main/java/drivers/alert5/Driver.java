/*
 * Connects the platform to an alarm-panel REST service over HTTP. init reads the config, calls
 * /info, then logs in to get a bearer token. loop then polls systems, areas, devices and events
 * once per poll interval and copies each value into io variables and UI objects. The systems map
 * of System, Area and Device objects is built during the first successful poll; command and the
 * GUI list builders walk it to resolve ids. user handles clicks from web sessions, keeps each
 * session's selection in UI variables and turns button ids into command paths that command posts
 * to the service.
 */
package drivers.alert5;

import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends driverBase. Its ioWrite calls store values under this driver's name, since end and the
 * GUI builders read them back through userBase.ioGet with name plus a dot in front. Calls made
 * directly on userBase add name or UIPREFIX to the key by hand.
 */
public class Driver extends driverBase {

	//==================================================================================

	public static final int DEFAULTSOCKETPORT = 502;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;
	public static final int DEFAULTPOLLINTERVAL = 1000;
	public static final int DEFAULTLOGSIZE = 100;
	/**
	 * Set in init to the driver name plus a dot, and placed in front of every key passed to
	 * userBase.uiSet and uiGet.
	 */
	public static String UIPREFIX;

	//==================================================================================
	public static final String VERSION = "1.0.3";
	//==================================================================================

	private String host = null;
	private boolean gui = true;
	private boolean startupevent = true;
	private int sessionIndex = 0;
	private String name = null;
	private String username = "cliente";
	private String password = "<password>";
	private int logSize = DEFAULTLOGSIZE;
	/**
	 * Milliseconds slept at the end of each loop. init takes a configured value only when it lies
	 * between 100 and 30000; otherwise this default stays.
	 */
	public int pollinterval = 1000;

	/**
	 * Newest-first HTML entries shown in the log widgets, capped at logSize. They are stored as a
	 * serialized Vector in the platform variable named by logsVar, so they survive a restart.
	 */
	private Vector<String> logs;
	/**
	 * Time of the last securityLog call. loop clears the log0 banner once 5000 ms have passed,
	 * then resets this to 0 so the banner is cleared only once.
	 */
	long lastLogTs = 0;
	private String logsVar;
	private String lastLogVar;
	/**
	 * Newest event already written to the log. logs() keeps only events strictly later than this,
	 * and writeLogs stores it in lastLogVar so a restart does not log the same events again.
	 */
	private Log mostRecentLog;
	/**
	 * Events collected by one logs() call, newest first as the service returns them. writeLogs
	 * reverses the list before logging it.
	 */
	private ArrayList<Log> templogs = new ArrayList<Log>();

	/**
	 * Model of the installation: IdApparato maps to a System, whose areas map IdArea to Area,
	 * whose devices map IdDispositivo to Device. It is filled only while firstLoop is true.
	 */
	private HashMap<Integer, System> systems = new HashMap<Integer, System>();

	/**
	 * Up to 10 web session ids that loop refreshes each cycle. addSession reuses slots in
	 * rotation, and every access locks on this list.
	 */
	private ArrayList<String> sessions = new ArrayList<String>();
	
	/**
	 * Bearer token sent on every /protected request. requestAuth sets it and refreshSession
	 * replaces it; sessionToken is kept only to ask for that refresh.
	 */
	private String userToken = "";
	private String sessionToken = "";

	/**
	 * Stays true until one poll of systems, areas and devices succeeds. While it is true, the
	 * status methods rebuild the model and fetch command descriptions.
	 */
	private boolean firstLoop = true;

	//==================================================================================

	public static final String[] WEBOBJECTS = {
		"alert5"
	};

	//==================================================================================

	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name = name;
		// UIPREFIX must be set before any UI call below, since loadLogs and the later status
		// methods all build keys from it.
		UIPREFIX = name + ".";

		try {
			host = config.get("host") + ":" + config.get("port");
		} catch (Exception e) {
			errorLog(name + ": ioServersOption format error [" + name + "] - host ignored");
			return false;
		}

		try {
			gui = Boolean.parseBoolean(config.getOrDefault("gui", "true"));
		} catch (Exception e) {
			errorLog(name + ": ioServersOption format error [" + name + "] - gui ignored");
		}

		// A missing startupevents key yields null, which Boolean.parseBoolean reads as false.
		startupevent = Boolean.parseBoolean(config.get("startupevents"));

		if (config.containsKey("gui")) {
			gui = Boolean.parseBoolean(config.get("gui"));
		}	

		try {
			int timer = Integer.parseInt(config.get("pollinterval"));
			// Example: pollinterval 50 or 60000 is outside 100..30000, so it is ignored and the
			// default 1000 ms stays. A value that is not a number reaches the catch and is ignored
			// as well.
			if (timer >= 100 && timer <= 30000) {
				pollinterval = timer;
			}
		} catch (Exception e) {
			messageLog(name + ": pollinterval ignored");
		}

		try {
			username = config.get("user");
		} catch (Exception e) {
			errorLog(name + ": ioServersOption format error [" + name + "] - user ignored");
			return false;
		}

		try {
			password = config.get("password");
		} catch (Exception e) {
			errorLog(name + ": ioServersOption format error [" + name + "] - password gui ignored");
			return false;
		}

		try {
			int n = Integer.parseInt(config.get("logsize"));
			// A logsize of 0 is accepted. securityLog then trims each new entry away at once, so
			// the on-screen list stays empty.
			if (n >= 0) {
				logSize = n;
			}
		} catch (Exception e) {
			messageLog(name + ": logsize ignored");
		}
		// Must run before the first securityLog call, which writes into logs and needs logsVar for
		// saving.
		loadLogs();

		ioWrite("version", VERSION);

		try {

			// /info is called first, only to publish the service name and version. Login follows;
			// both need host, and the token from login is needed by every later /protected
			// request.
			if (!requestInfo()) {			
				return false;
			}

			if (!requestAuth()) {
				errorLog(name + " : authorization error");
				return false;
			}

			messageLog(name + " - driver started | username: " + username +  " | password: ********" + 
					" | startupevents: " + startupevent + " | pollinterval: " + pollinterval);
			return true;
		} catch (Exception e) {
			errorLog(name + " : info request error | " + e.toString());
			return false;
		}
	}

	//==================================================================================

	public boolean loop() {

		// Set only after all three status calls succeed, so an error in logs() still counts as a
		// good poll for the first-loop setup.
		boolean polled = false;
		try { 			
			// The order matters on the first loop. areasStatus looks up systems that systemsStatus
			// just created, and devicesStatus looks up those areas.
			systemsStatus();
			areasStatus();
			devicesStatus();
			polled = true;
			logs();
		} catch (Exception e) {
			// IOExceptions from the HTTP calls arrive here, as do runtime errors such as an area
			// whose system is missing from the map. The driver takes any failure as a possible
			// expired token and tries one refresh.
			if (isVerboseLog()) {
				errorLog(name + " : polling error on status request | " + e.toString());
			}
			try {
				// A failed refresh ends the loop by returning false. A successful one goes on to
				// refresh the GUI from the io values of the last good poll.
				if (!refreshSession()) {
					return false;
				}
			} catch (JSONException e1) {
				if (isVerboseLog()) {
					errorLog(name + " : polling error refresh session request | " + e1.toString());
				}
				return false;
			}
		}

		// Runs once, after the first good poll. By then the model is filled, so the selection
		// lists can be built and the connection shown as online.
		if (firstLoop && polled) {

			firstLoop = false;
			initializeUILists();
			ioWrite("connection", "online");
			securityLog("RALDABEX ONLINE");
			userBase.uiSet(UIPREFIX + "connection.online", "visible", "false");
			userBase.uiSet(UIPREFIX + "connection.panel", "visible", "false");
		}

		// Runs on every loop, including after a failed poll, and redraws from the last io values.
		updateGUISystemsInterfaceAndAreaAlarms();			

		ArrayList<String> current;
		// Copies the list under the lock so user() can add sessions from other calls while this
		// loop updates each one without holding the lock.
		synchronized (sessions) {
			current = new ArrayList<String>(sessions);
		}
		for (String session : current) {
			updateGUIAreasAndDevicesInterface(session);
		}

		// java.lang.System is named in full because System refers to the model type in this class.
		if ((lastLogTs != 0) && (java.lang.System.currentTimeMillis() > (lastLogTs + 5000))) {
			uiSet("log0", "value", "");
			lastLogTs = 0;
		}

		sleep(pollinterval);
		return true;
	}

	//==================================================================================

	public boolean end() {
		String conn = userBase.ioGet(name + ".connection");
		// Writes offline and the OFFLINE log entry only when the connection is not already
		// offline, so repeated calls add no duplicate entries.
		if ((conn == null) || (!conn.equals("offline"))) {
			ioWrite("connection", "offline");
			securityLog("RALDABEX OFFLINE");
			userBase.uiSet(UIPREFIX + "connection.online", "visible", "true");
			userBase.uiSet(UIPREFIX + "connection.panel", "visible", "true");
		}

		return true;
	}

	//==================================================================================

	public String user(String session, String user, String id, HashMap<String, String> fields) {	

		// Every UI event records its session, so loop will keep that session's area and device
		// lists current.
		addSession(session);

		String values = "";
		String labels = "";

		// Ids carry the chosen number as the third dot-separated part. For example,
		// "systems.list.3" gives num "3", which is stored as this session's current system for the
		// popup.
		if (id.startsWith("systems.list")) {
			String num = id.split("\\.")[2];
			userBase.uiSet(session, UIPREFIX + "system.internal", num);
			String desc = userBase.ioGet(name + ".sys." + num + ".desc");
			userBase.uiSet(session, UIPREFIX + "system.sel.name", "value", "Apparato " + num + " - " + desc);
			userBase.uiSet(session, UIPREFIX + "system.sel.cont", "visible", "true");
			// Returning "!" marks the event as handled. null at the end leaves unknown ids to the
			// caller.
			return "!";
		}

		if (id.equals("system.sel.close")) {
			userBase.uiSet(session, UIPREFIX + "system.sel.cont", "visible", "false");
			return "!";
		}

		if (id.equals("subsystem.reset.alarms")) {
			String system = userBase.uiGet(session, UIPREFIX + "system.internal");
			// The reset button becomes the path "sys.<id>.command.9", which command posts with
			// IdComando 9.
			int resetAlarms = 9;
			command("sys." + system + ".command." + resetAlarms, "1");
			return "!";
		}

		// Selecting a system clears the area selection and device list, and closes both popups.
		// This keeps an old area id from being looked up under the new system.
		if (id.startsWith("systems.select")) {
			String num = id.split("\\.")[2];
			userBase.uiSet(session, UIPREFIX + "systems.select", "value", num);
			userBase.uiSet(session, UIPREFIX + "area.sel.cont", "visible", "false");
			userBase.uiSet(session, UIPREFIX + "device.sel.cont", "visible", "false");
			StringBuilder valuesBuilder = new StringBuilder();
			StringBuilder labelsBuilder = new StringBuilder();
			int sysId = Integer.parseInt(num);

			// The area dropdown comes from the in-memory model, so it is empty until the first
			// poll has filled systems.
			for (int areaId : systems.get(sysId).areas.keySet()) {
				valuesBuilder.append("," + areaId);
				String desc = systems.get(sysId).areas.get(areaId).desc;
				labelsBuilder.append(",Area - " + desc);
			}

			values = valuesBuilder.toString();
			labels = labelsBuilder.toString();

			// Each builder starts with a leading comma; substring(1) drops it. An empty builder
			// gives an empty string, which avoids an exception.
			userBase.uiSet(session, UIPREFIX + "areas.select", "values", values.length() == 0 ? "" : values.substring(1));
			userBase.uiSet(session, UIPREFIX + "areas.select", "labels", labels.length() == 0 ? "" : labels.substring(1));
			userBase.uiSet(session, UIPREFIX + "areas.select", "value", "");
			userBase.uiSet(session, UIPREFIX + "devices.list", "values", "");
			userBase.uiSet(session, UIPREFIX + "devices.list", "labels", "");

			updateGUIAreasAndDevicesInterface(session);
			return "!";
		}

		if (id.startsWith("areas.select")) {
			String num = id.split("\\.")[2];
			userBase.uiSet(session, UIPREFIX + "areas.select", "value", num);
			userBase.uiSet(session, UIPREFIX + "device.sel.cont", "visible", "false");
			updateGUIAreasAndDevicesInterface(session);
			return "!";
		}

		if (id.startsWith("areas.list")) {
			String num = id.split("\\.")[2];
			userBase.uiSet(session, UIPREFIX + "area.internal", num);
			// The area popup needs the session's selected system, because area io keys are nested
			// under sys.<id>.
			String sysId = userBase.uiGet(session, UIPREFIX + "systems.select", "value");
			String desc = userBase.ioGet(name + ".sys." + sysId + ".area." + num + ".desc");
			userBase.uiSet(session, UIPREFIX + "area.sel.name", "value", "Area - " + desc);
			userBase.uiSet(session, UIPREFIX + "area.sel.cont", "visible", "true");
			return "!";
		}

		if (id.equals("area.sel.close")) {
			userBase.uiSet(session, UIPREFIX + "area.sel.cont", "visible", "false");
			return "!";
		}

		if (id.startsWith("subarea.armed")) {
			String area = userBase.uiGet(session, UIPREFIX + "area.internal");
			// Example: an id ending in "0" sends "area.<id>.command.10", any other ending sends
			// command 13. The area is the one last opened in this session's popup.
			int cmd = id.endsWith("0") ? 10 : 13;
			command("area." + area + ".command." + cmd, "1");
			return "!";
		}

		if (id.startsWith("areas.armed")) {
			String sysId = userBase.uiGet(session, UIPREFIX + "systems.select", "value");
			// Acts on the whole selected system: an id ending in "0" sends command 5, otherwise
			// command 6.
			int cmd = id.endsWith("0") ? 5 : 6;
			command("sys." + sysId + ".command." + cmd, "1");
			return "!";
		}

		if (id.startsWith("devices.list")) {
			String num = id.split("\\.")[2];
			userBase.uiSet(session, UIPREFIX + "device.internal", num);
			String sysId = userBase.uiGet(session, UIPREFIX + "systems.select", "value");
			String areaId = userBase.uiGet(session, UIPREFIX + "areas.select", "value");
			String desc = userBase.ioGet(name + ".sys." + sysId + ".area." + areaId + ".dev." + num + ".desc");
			// device.internal is set just above, so the popup reads the status of the device just
			// clicked.
			updateGUIDevicePopup(session);
			userBase.uiSet(session, UIPREFIX + "device.sel.name", "value", "Dispositivo - " + desc);
			userBase.uiSet(session, UIPREFIX + "device.sel.cont", "visible", "true");
			return "!";
		}

		if (id.equals("device.sel.close")) {
			userBase.uiSet(session, UIPREFIX + "device.sel.cont", "visible", "false");
			return "!";
		}

		if (id.startsWith("device.sel")) {
			String device = userBase.uiGet(session, UIPREFIX + "device.internal");
			int cmd;
			// "unbypass" is tested first because it also ends with "bypass". In the other order it
			// would send 26. device.sel.close is handled above, so it never falls through to
			// command 10.
			if (id.endsWith("unbypass")) {
				cmd = 25;
			} else {
				if (id.endsWith("bypass")) {
					cmd = 26;
				} else {
					cmd = 10;
				}
			}
			command("dev." + device + ".command." + cmd, "1");
			return "!";
		}


		return null;
	}

	//==================================================================================

	@SuppressWarnings("deprecation")
	public void command(String name, String value) {

		URL url;
		HttpURLConnection conn;
		OutputStream os = null;
		BufferedReader in = null;
		JSONObject json;

		try {

			// Expects "<kind>.<id>.command.<IdComando>". Example: "dev.42.command.26" splits to
			// ["dev","42","command","26"], giving IdDispositivo 42 and IdComando 26. Any other
			// value than "1", or any other shape, returns without a request.
			String[] fields = name.split("\\.");
			int idApparato = 0;
			int idArea = 0;
			int idDispositivo = 0;
			int idComando;

			if (name.startsWith("sys") && fields[2].equals("command") && value.equals("1")) {
				idApparato = Integer.parseInt(fields[1]);
			} else if (name.startsWith("area") && fields[2].equals("command") && value.equals("1")) {
				// Area ids are looked up across all systems. break leaves only the inner loop, so
				// the search goes on, and a match in a later system replaces an earlier one.
				for (int systemId : systems.keySet()) {
					System system = systems.get(systemId);
					for (int areaId : system.areas.keySet()) {
						if (areaId == Integer.parseInt(fields[1])) {
							idApparato = systemId;
							break;
						}
					}
				}
				// If no system holds the area, idApparato stays 0 and the request is still sent
				// with that value.
				idArea = Integer.parseInt(fields[1]);
			} else if (name.startsWith("dev") && fields[2].equals("command") && value.equals("1")) {
				// Devices are found the same way across all systems and areas. The last match
				// found sets both idApparato and idArea; if none matches, both stay 0.
				for (int systemId : systems.keySet()) {
					System system = systems.get(systemId);
					for (int areaId : system.areas.keySet()) {
						Area area = system.areas.get(areaId);
						for (int devId : area.devices.keySet()) {
							if (devId == Integer.parseInt(fields[1])) {
								idApparato = systemId;
								idArea = areaId;
								break;
							}
						}
					}
				}
				idDispositivo = Integer.parseInt(fields[1]);
			} else return;	
			
			idComando = Integer.parseInt(fields[3]);
		
			json = new JSONObject();
			// Swaps in an insertion-ordered map, so the four keys are serialized in the order they
			// are put.
			json = getOrderedJSONObject(json);
			json.put("IdApparato", idApparato);
			json.put("IdArea", idArea);
			json.put("IdDispositivo", idDispositivo);
			json.put("IdComando", idComando);

			url = new URL("http://" + host + "/protected/command");
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(5000);
			// Uses the token in place at call time. command does no refresh of its own, so an
			// expired token makes this call fail until loop refreshes it.
			conn.setRequestProperty("Authorization", "Bearer " + userToken);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			os = conn.getOutputStream();
			os.write(json.toString().getBytes());
			os.flush();		

			String output;
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer response = new StringBuffer();
			while ((output = in.readLine()) != null) {
				response.append(output);
			}

			// A non-2xx status makes getInputStream throw. That lands in the catch, which logs
			// only in verbose mode.
			json = new JSONObject(response.toString());

			// The parameter name hides the name field, so these log lines start with the command
			// path, not the driver name.
			String desc = json.getString("descrizione");
			if (isVerboseLog()) {
				if (desc.equals("OK")) {
					messageLog(name + ": command: " + name + ", value: " + value + " | OK");
				} else {
					messageLog(name + ": error executing command: " + name + ", value: " + value + " | " + "command rejected");
				}
			}

		} catch (Exception e) {
			if (isVerboseLog()) {
				errorLog(name + ": error executing command: " + name + ", value: " + value + " | " + e.toString());
			}
		} finally {
			// in or os may still be null if the failure came early. The empty catches absorb the
			// NullPointerException from closing them.
			try { in.close(); } catch (Exception e) {}
			try { os.close(); } catch (Exception e) {}
		}
	}

	//==================================================================================

	private boolean requestInfo() throws JSONException {

		// urlGet from driverBase returns the status and body in one string. This method and
		// requestAuth treat a "200:" prefix as success and parse the rest as JSON.
		String resp = urlGet("http://" + host + "/info", null, null);

		if (resp != null) {
			messageLog(name + " : info request | host: " + host + " | response: " + resp);

			if (resp.startsWith("200:")) {

				String jsonString = resp.substring(4);
				JSONObject obj = new JSONObject(jsonString);
				int errore = obj.getInt("errore");
				ioWrite("global.error", String.valueOf(errore));
				ioWrite("global.desc", obj.getString("descrizione"));

				// The name and version sit two levels deep, in info.info, in the /info reply.
				ioWrite("global.api.name", obj.getJSONObject("info").getJSONObject("info").getString("nome"));
				ioWrite("global.api.version", obj.getJSONObject("info").getJSONObject("info").getString("versione"));					

				return true;
			}

			return false;
		} 
		return false;
	}

	//==================================================================================

	private boolean requestAuth() throws JSONException {

		// Login body built by the JSON library, so any quote in the username or password is
		// escaped.
		String requestBody = new JSONObject()
				.put("username", username)
				.put("password", password)
				.toString();
		String resp = urlPost("http://" + host + "/sessions/create", "application/json", 
				requestBody, null, null);

		// Any reply other than 200 leaves both tokens unchanged and makes init fail with an
		// authorization error.
		if (resp.startsWith("200:")) {

			if (isVerboseLog()) {
				messageLog(name + " : info request | host: " + host);
			}

			String json = resp.substring(4);
			JSONObject obj = new JSONObject(json);

			// The user token authorizes requests; the session token is kept only for the refresh
			// request.
			userToken = obj.getJSONObject("info").getString("user_token");
			sessionToken = obj.getJSONObject("info").getString("session_token");

			return true;
		}

		return false;		
	}

	//==================================================================================

	private void systemsStatus() throws IOException {

		// Lists every system with its status codes. Each code is stored as its text form under
		// sys.<IdApparato>.status.*.
		URL url = new URL("http://" + host + "/protected/app");
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		// Only the connect timeout is set, so a stalled read is not limited here.
		conn.setConnectTimeout(5000);
		conn.setRequestProperty("Authorization", "Bearer " + userToken);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestMethod("GET");

		String output;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer response = new StringBuffer();
			while ((output = in.readLine()) != null) {
				response.append(output);
			}

			String responseBody = response.toString();

			JSONObject obj = new JSONObject(responseBody);
			JSONObject info = obj.getJSONObject("info");
			JSONArray items = info.getJSONArray("apparati");

			for (int i = 0; i < items.length(); i++) {

				JSONObject item = items.getJSONObject(i);
				int idApparato = item.getInt("IdApparato");
				String desc = item.getString("Apparato");
				String type = item.getString("TipoApparato");

				// The model gets entries only on the first loop. A system that appears later is
				// written to io but is left out of the lists and of command lookups.
				if (firstLoop) {
					systems.put(idApparato, new System(desc, type));
					systemCommands(idApparato);
				}

				// A JSON error is logged here and not rethrown. Only IO and runtime errors reach
				// loop and cause a token refresh.
				ioWrite("sys." + idApparato + ".desc", item.getString("Apparato"));
				userBase.uiSet(UIPREFIX + "sys." + idApparato + ".desc", "value", item.getString("Apparato"));
				ioWrite("sys." + idApparato + ".type", type);
				ioWrite("sys." + idApparato + ".status.connection", String.valueOf(item.getInt("StatoOperativo")));
				ioWrite("sys." + idApparato + ".status.system", String.valueOf(item.getInt("StatoApparato")));
				ioWrite("sys." + idApparato + ".status.alarm", String.valueOf(item.getInt("StatoAllarme")));
				ioWrite("sys." + idApparato + ".status.fault", String.valueOf(item.getInt("StatoGuasto")));				
			}		

		} catch (JSONException e) {
			// A parse error stops the rest of this response, but values written for earlier items
			// stay in place.
			if (isVerboseLog()) {
				errorLog(name + " :  systems status request json parsing error | " + e.toString());
			}
		} finally {
			try { in.close(); } catch (Exception e) {}
			conn.disconnect();
		}
	}

	//==================================================================================

	private void areasStatus() throws IOException {

		URL url = new URL("http://" + host + "/protected/aree");
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestProperty("Authorization", "Bearer " + userToken);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestMethod("GET");

		String output;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer response = new StringBuffer();
			while ((output = in.readLine()) != null) {
				response.append(output);
			}

			String responseBody = response.toString();

			JSONObject obj = new JSONObject(responseBody);
			JSONObject info = obj.getJSONObject("info");
			JSONArray items = info.getJSONArray("aree");

			for (int i = 0; i < items.length(); i++) {

				JSONObject item = items.getJSONObject(i);
				int idApparato = item.getInt("IdApparato");
				int idArea = item.getInt("IdArea");
				String desc = item.getString("Area");

				if (firstLoop) {
					// Needs the system created by systemsStatus in this same loop. If the area
					// names an IdApparato that is not in the map, system is null and the error
					// reaches loop.
					System system = systems.get(idApparato);
					system.areas.put(idArea, new Area(desc));
					systems.put(idApparato, system);
					// Area commands are keyed only by area id (area.<id>.command...). This matches
					// command, which finds an area by its id alone.
					areaCommands(idArea);
				}

				ioWrite("sys."+ idApparato +".area." + idArea + ".desc", item.getString("Area"));
				userBase.uiSet(UIPREFIX + "sys."+ idApparato +".area." + idArea + ".desc", "value", item.getString("Area"));
				ioWrite("sys."+ idApparato +".area." + idArea + ".code", String.valueOf(item.getInt("Codice")));
				ioWrite("sys."+ idApparato +".area." + idArea + ".status.connection", String.valueOf(item.getInt("StatoOperativo")));
				ioWrite("sys."+ idApparato +".area." + idArea + ".status.area", String.valueOf(item.getInt("StatoArea")));
				ioWrite("sys."+ idApparato +".area." + idArea + ".status.alarm", String.valueOf(item.getInt("StatoAllarme")));
				ioWrite("sys."+ idApparato +".area." + idArea + ".status.fault", String.valueOf(item.getInt("StatoGuasto")));				
			}		

		} catch (JSONException e) {			
			if (isVerboseLog()) {
				errorLog(name + " :  areas status request json parsing error | " + e.toString());
			}
		} finally {
			try { in.close(); } catch (Exception e) {}
			conn.disconnect();
		}
	}

	//==================================================================================

	private void devicesStatus() throws IOException {

		URL url = new URL("http://" + host + "/protected/dev");
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestProperty("Authorization", "Bearer " + userToken);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestMethod("GET");

		String output;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer response = new StringBuffer();
			while ((output = in.readLine()) != null) {
				response.append(output);
			}

			String responseBody = response.toString();
			JSONObject obj = new JSONObject(responseBody);
			JSONObject info = obj.getJSONObject("info");
			JSONArray items = info.getJSONArray("dispositivi");

			for (int i = 0; i < items.length(); i++) {

				JSONObject item = items.getJSONObject(i);
				int idApparato = item.getInt("IdApparato");
				int idArea = item.getInt("IdArea");
				int idDispositivo = item.getInt("IdDispositivo");
				String desc = item.getString("Dispositivo");

				// The same first-loop build as for areas, one level deeper. Both the system and
				// the area must already exist in the model.
				if (firstLoop) {
					System system = systems.get(idApparato);
					Area area = system.areas.get(idArea);
					area.devices.put(idDispositivo, new Device(desc));
					system.areas.put(idArea, area);
					systems.put(idApparato, system);
					deviceCommands(idDispositivo);
				}

				int statoOperativo = item.getInt("StatoOperativo");
				int statoDispositivo = item.getInt("StatoDispositivo");
				int statoAllarme = item.getInt("StatoAllarme");
				int statoGuasto = item.getInt("StatoGuasto");

				ioWrite("sys."+ idApparato +".area." + idArea + ".dev." + idDispositivo + ".desc", item.getString("Dispositivo"));
				userBase.uiSet(UIPREFIX + "sys."+ idApparato +".area." + idArea + ".dev." + idDispositivo + ".desc", "value", item.getString("Dispositivo"));
				ioWrite("sys."+ idApparato +".area." + idArea + ".dev." + idDispositivo + ".code", String.valueOf(item.getInt("Codice")));
				// The io name status.bypass holds StatoOperativo; the UI below shows the bypass
				// marker when that value is 0.
				ioWrite("sys."+ idApparato +".area." + idArea + ".dev." + idDispositivo + ".status.bypass", String.valueOf(statoOperativo));
				ioWrite("sys."+ idApparato +".area." + idArea + ".dev." + idDispositivo + ".status.open", String.valueOf(statoDispositivo));
				ioWrite("sys."+ idApparato +".area." + idArea + ".dev." + idDispositivo + ".status.alarm", String.valueOf(statoAllarme));				
				ioWrite("sys."+ idApparato +".area." + idArea + ".dev." + idDispositivo + ".status.fault", String.valueOf(statoGuasto));

				// These per-device markers use only the device id in their key, unlike the io
				// keys, which include the system and area.
				if (gui) {
					String visible = (statoOperativo == 0) ? "true" : "false";
					userBase.uiSet(UIPREFIX + "dev." + idDispositivo + ".status.bypass", "visible", visible);
					visible = (statoDispositivo == 1) ? "true" : "false";
					userBase.uiSet(UIPREFIX + "dev." + idDispositivo + ".status.open", "visible", visible);
					visible = (statoAllarme == 1) ? "true" : "false";
					userBase.uiSet(UIPREFIX + "dev." + idDispositivo + ".status.alarm", "visible", visible);
				}
			}

		} catch (JSONException e) {			
			if (isVerboseLog()) {
				errorLog(name + " :  devices status request json parsing error | " + e.toString());
			}
		} finally {
			try { in.close(); } catch (Exception e) {}
			conn.disconnect();
		}
	}

	//==================================================================================

	private void logs() throws Exception {

		// Cleared first, so a request that failed earlier cannot leave its events to be logged a
		// second time.
		templogs.clear();

		URL url = new URL("http://" + host + "/protected/events");
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestProperty("Authorization", "Bearer " + userToken);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");

		JSONObject body = new JSONObject();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// The request covers the last 28 days up to now, newest first, and at most logSize events.
		// Example: with logsize 100, at most 100 events come back per poll.
		c.add(Calendar.DATE, -28);
		body.put("inizio", format.format(c.getTime()));
		body.put("fine", format.format(new Date()));
		body.put("order", "DESC");
		body.put("limit", logSize);

		OutputStream os = null;
		BufferedReader in = null;
		String output;
		try {
			os = conn.getOutputStream();
			os.write(body.toString().getBytes());
			os.flush();	

			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer response = new StringBuffer();
			while ((output = in.readLine()) != null) {
				response.append(output);
			}

			String responseBody = response.toString();

			JSONObject obj = new JSONObject(responseBody);
			JSONObject info = obj.getJSONObject("info");
			JSONArray items = info.getJSONArray("eventi");

			Log firstLog = null;
			// The reply dates use day-month-year order, unlike the year-first request dates above.
			format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

			for (int i = 0; i < items.length(); i++) {

				JSONObject item = items.getJSONObject(i);
				String dateText = item.getString("DataEvento");
				Date date = format.parse(dateText);
				// The list is newest first, so the loop stops at the first event not strictly
				// later than mostRecentLog. An event with the very same timestamp is treated as
				// already logged.
				if (mostRecentLog == null || date.after(mostRecentLog.getTime())) {

					// Read with get and toString so the event text works whether the service sends
					// a string or a number.
					Object desc = item.get("Evento");
					String msg = "Evento: " + desc.toString();

					// Each optional field sits in its own try because getString throws when the
					// key is missing. A missing or empty field is simply left out of the message.
					try {
						String sys = item.getString("Apparato");
						if (!(sys.isEmpty() ))
							msg += ", Apparato: " + sys;
					} catch (Exception e) {}

					try {
						String area = item.getString("Area");
						if (!(area.isEmpty()))
							msg += ", Area: " + area;
					} catch (Exception e) {}

					try {
						String dev = item.getString("Dispositivo");
						if (!(dev.isEmpty()))
							msg += ", Dispositivo: " + dev;
					} catch (Exception e) {}

					try {
						String cdc = item.getString("CodiceTessera");
						if (!(cdc.isEmpty()))
							msg += ", Codice Tessera: " + cdc;
					} catch (Exception e) {}

					try {
						String ana = item.getString("Anagrafica");
						if (!(ana.isEmpty()))
							msg += ", Anagrafica: " + ana;
					} catch (Exception e) {}

					Log log = new Log(date, msg);
					templogs.add(log);

					// Only the event at index 0 can become the new mostRecentLog. If that one is
					// old, the loop breaks before any event is kept.
					if (i == 0) {
						firstLog = log;
					}
				}
				else {
					break;
				}
			}

			// If nothing new arrived, mostRecentLog is left unchanged and writeLogs logs nothing.
			if (firstLog != null) {
				mostRecentLog = firstLog;
			}

			// Example: mostRecentLog 10:00 and events 10:05, 10:02, 09:58 keep the first two and
			// stop at 09:58. mostRecentLog becomes 10:05, and writeLogs logs 10:02 and then 10:05.
			writeLogs();

		} catch (JSONException e) {			
			if (isVerboseLog()) {
				errorLog(name + " :  logs request json parsing error | " + e.toString());
			}
		} finally {
			try { in.close(); } catch (Exception e) {}
			try { os.close(); } catch (Exception e) {}
		}		
	}

	//==================================================================================

	@SuppressWarnings("deprecation")
	private boolean refreshSession() throws JSONException {

		// Sends the session token from login and gets back a new user token. The session token
		// itself is not replaced.
		String requestBody = new JSONObject()
				.put("session_token", sessionToken)
				.toString();
		String resp = urlPost("http://" + host + "/sessions/refresh", "application/json", 
				requestBody, null, null);

		if (resp.startsWith("200:")) {

			if (isVerboseLog()) {
				messageLog(name + " : refresh session request | host: " + host);
			}

			String json = resp.substring(4);
			JSONObject obj = new JSONObject(json);
			userToken = obj.getJSONObject("info").getString("user_token");

			return true;
		}

		return false;
	}

	//==================================================================================

	@SuppressWarnings("unchecked")
	private void loadLogs() {
		// Both variable names include the driver name, so several instances keep separate logs.
		logsVar = "$__RALDABEX__ALERT5_" + name + ".log!";
		lastLogVar = "$__RALDABEX__ALERT5_" + name + ".last_log!";

		ObjectInputStream ois = null;
		try {
			String encoded = userBase.varGet(logsVar);
			if (encoded == null) {
				logs = new Vector<String>(logSize);
			}
			// The stored value is a Base64 text of a Java-serialized Vector<String>, the form that
			// saveLogs writes.
			byte[] data = org.apache.commons.codec.binary.Base64.decodeBase64(encoded);
			ois = new ObjectInputStream(new ByteArrayInputStream(data));
			logs = (Vector<String>) ois.readObject();
		} catch (Exception e) {
			// Any failure, including a missing or unreadable variable, starts an empty log sized
			// for logSize.
			logs = new Vector<String>(logSize);
		} finally {
			try {
				ois.close();
			} catch (Exception e) {}
		}

		// Restores the newest event seen before the restart from the text that writeLogs stored.
		mostRecentLog = Log.readMostRecentLog(userBase.varGet(lastLogVar));
	}

	//==================================================================================

	void securityLog(String event) {
		String message = event;

		raldabex.securityLog(name + " - " + message);

		// The message is HTML-escaped in the entry list, but log0 below gets the raw text.
		String guiEntry = "<div style=\"font-size:12px\">" + escapeHtml(message) + "</div>";
		logs.add(0, guiEntry);

		// Trims from the end, so the oldest entries are dropped once there are more than logSize.
		while (logs.size() > logSize) {
			logs.remove(logSize);
		}

		StringBuilder text = new StringBuilder();
		StringBuilder values = new StringBuilder();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < logs.size(); i++) {
			guiEntry = logs.get(i);
			text.append("<div style=\"padding:3px\">" + guiEntry + "</div>");
			values.append("," + i);
			// The list widget splits labels on commas, so commas inside an entry are written as
			// the entity &#44;.
			labels.append("," + guiEntry.replaceAll(",", "&#44;"));
		}
		uiSet("log", "value", text.toString());
		uiSet("log.list", "values", values.length() == 0 ? "" : values.substring(1));
		uiSet("log.list", "labels", labels.length() == 0 ? "" : labels.substring(1));


		// Shows the newest message as a banner. Recording the time lets loop clear it after 5
		// seconds.
		uiSet("log0", "value", message);
		lastLogTs = java.lang.System.currentTimeMillis();
		saveLogs();
	}

	//==================================================================================

	private void saveLogs() {
		ByteArrayOutputStream out = null;
		ObjectOutputStream oos = null;
		try {
			out = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(out);
			oos.writeObject(logs);
			// Saved after every entry so the log survives a restart. A failure is ignored and the
			// in-memory list stays as it is.
			userBase.varSet(logsVar, new String(org.apache.commons.codec.binary.Base64.encodeBase64(out.toByteArray())));
		} catch (Exception e) {
		} finally {
			try {
				out.close();
			} catch (Exception e) {}
			try {
				oos.close();
			} catch (Exception e) {}
		}
	}

	//==================================================================================

	private void writeLogs() {
		// securityLog puts each entry in front, so logging oldest first leaves the newest event at
		// the top.
		Collections.reverse(templogs);
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		for(Log log : templogs) {
			securityLog(format.format(log.getTime()) + " | " + log.msg);
		}

		if (mostRecentLog != null) {
			// Stored as date, " | " and message, with the same date pattern used for the log text.
			userBase.varSet(lastLogVar, format.format(mostRecentLog.getTime()) + " | " + mostRecentLog.msg);
		}	
	}

	//==================================================================================

	private void systemCommands(int id) throws IOException {

		URL url = new URL("http://" + host + "/protected/app/" + id);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestProperty("Authorization", "Bearer " + userToken);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestMethod("GET");

		String output;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer response = new StringBuffer();
			while ((output = in.readLine()) != null) {
				response.append(output);
			}

			String responseBody = response.toString();

			JSONObject obj = new JSONObject(responseBody);
			JSONObject info = obj.getJSONObject("info");
			JSONArray items = info.getJSONArray("apparati");
			// Reads the first element only, since the request asks for one system by id.
			JSONObject item = items.getJSONObject(0);
			JSONArray commands = item.getJSONArray("Comandi");

			for (int i = 0; i < commands.length(); i++) {

				JSONObject command = commands.getJSONObject(i);
				int IdComando = command.getInt("IdComando");
				String descrizione = command.getString("Descrizione");
				// Command descriptions are published as sys.<id>.command.<IdComando>.desc, next to
				// the paths that command accepts.
				ioWrite("sys." + id + ".command." + IdComando + ".desc", descrizione);
				userBase.uiSet(UIPREFIX + "sys." + id + ".command." + IdComando + ".desc", "value", descrizione);
			}		

		} catch (JSONException e) {
			if (isVerboseLog()) {
				errorLog(name + " :  system commands request json parsing error | " + e.toString());
			}
		} finally {
			try { in.close(); } catch (Exception e) {}
			conn.disconnect();
		}
	}

	//==================================================================================

	private void areaCommands(int id) throws IOException {

		URL url = new URL("http://" + host + "/protected/aree/" + id);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestProperty("Authorization", "Bearer " + userToken);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestMethod("GET");

		String output;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer response = new StringBuffer();
			while ((output = in.readLine()) != null) {
				response.append(output);
			}

			String responseBody = response.toString();

			JSONObject obj = new JSONObject(responseBody);
			JSONObject info = obj.getJSONObject("info");
			JSONArray items = info.getJSONArray("aree");
			JSONObject item = items.getJSONObject(0);
			JSONArray commands = item.getJSONArray("Comandi");

			for (int i = 0; i < commands.length(); i++) {

				JSONObject command = commands.getJSONObject(i);
				int IdComando = command.getInt("IdComando");
				String descrizione = command.getString("Descrizione");
				// Keyed by area id alone, with no system part, matching the area paths built in
				// user.
				ioWrite("area." + id + ".command." + IdComando + ".desc", descrizione);
				userBase.uiSet(UIPREFIX + "area." + id + ".command." + IdComando + ".desc", "value", descrizione);
			}		

		} catch (JSONException e) {
			if (isVerboseLog()) {
				errorLog(name + " :  area commands request json parsing error | " + e.toString());
			}
		} finally {
			try { in.close(); } catch (Exception e) {}
			conn.disconnect();
		}

	}

	//==================================================================================

	private void deviceCommands(int id) throws IOException {

		URL url = new URL("http://" + host + "/protected/dev/" + id);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestProperty("Authorization", "Bearer " + userToken);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestMethod("GET");

		String output;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer response = new StringBuffer();
			while ((output = in.readLine()) != null) {
				response.append(output);
			}

			String responseBody = response.toString();

			JSONObject obj = new JSONObject(responseBody);
			JSONObject info = obj.getJSONObject("info");
			JSONArray items = info.getJSONArray("dispositivi");
			JSONObject item = items.getJSONObject(0);
			JSONArray commands = item.getJSONArray("Comandi");

			for (int i = 0; i < commands.length(); i++) {

				JSONObject command = commands.getJSONObject(i);
				int IdComando = command.getInt("IdComando");
				String descrizione = command.getString("Descrizione");
				// Keyed by device id alone, matching the dev.<id>.command.<n> paths built in user.
				ioWrite("dev." + id + ".command." + IdComando + ".desc", descrizione);
				userBase.uiSet(UIPREFIX + "dev." + id + ".command." + IdComando + ".desc", "value", descrizione);
			}		

		} catch (JSONException e) {
			if (isVerboseLog()) {
				errorLog(name + " :  device commands request json parsing error | " + e.toString());
			}
		} finally {
			try { in.close(); } catch (Exception e) {}
			conn.disconnect();
		}

	}

	//==================================================================================

	private void updateGUISystemsInterfaceAndAreaAlarms() {

		StringBuilder values = new StringBuilder();
		StringBuilder labels = new StringBuilder();

		//STATUS SYS
		for (int sysId : systems.keySet()) {

			// Values are system ids and labels are HTML, both comma-joined. The leading comma is
			// removed below.
			values.append(",").append(sysId);
			labels.append(",");

			String allarme = userBase.ioGet(name + ".sys." + sysId + ".status.alarm");
			// Reads io values written by systemsStatus. If no poll has written them yet, ioGet may
			// return null and equals throws.
			if (allarme.equals("1")) {
				labels.append("<img src=\"/blue/pic/inim/inim-alert.png\" width=\"25\" height=\"25\">");
			} else labels.append("<img src=\"/blue/pic/inim/inim-alert-tr.png\" width=\"25\" height=\"25\">");

			String operativo = userBase.ioGet(name + ".sys." + sysId + ".status.system");
			// A status.system other than "1" shows the name in red.
			if (!operativo.equals("1")) {
				labels.append("<e style=\"color:red\"> Apparato - " + escapeHtml(systems.get(sysId).desc) + "</e>");
			} else labels.append(" Apparato - " + escapeHtml(systems.get(sysId).desc));
		}
		userBase.uiSet(UIPREFIX + "systems.list", "values", values.length() == 0 ? "" : values.substring(1));
		userBase.uiSet(UIPREFIX + "systems.list", "labels", labels.length() == 0 ? "" : labels.substring(1));

		//STATUS AREA GENERALE ALLARME
		String genAlarm = "false";
		// break leaves only the inner loop, but genAlarm stays "true" once set, so the result is
		// right.
		for (int sysId : systems.keySet()) {
			System system = systems.get(sysId);				
			for (int areaId : system.areas.keySet()) {

				String alarm = userBase.ioGet(name + ".sys." + sysId + ".area." + areaId + ".status.alarm");
				if (alarm != null && alarm.equals("1")) {
					genAlarm = "true";
					break;
				}				
			}
		}
		// One shared indicator that is shown when any area of any system is in alarm.
		userBase.uiSet(UIPREFIX + "area.alarm.mem.label.1", "visible", genAlarm);
	}

	//==================================================================================

	private void updateGUIAreasAndDevicesInterface(String session) {

		try {

			StringBuilder values = new StringBuilder();
			StringBuilder labels = new StringBuilder();

			// Each session keeps its own selection, so lists are rebuilt per session from the
			// shared io values.
			String sysId = userBase.uiGet(session, UIPREFIX + "systems.select", "value");
			if (sysId != null && !sysId.isEmpty()) {

				//STATUS AREA LIST
				values = new StringBuilder();
				labels = new StringBuilder();
				// A selected id that is no longer in the model throws here. The catch below logs
				// it and skips the update for this session.
				for (int areaId : systems.get(Integer.parseInt(sysId)).areas.keySet()) {

					values.append(",").append(areaId);
					labels.append(",");

					String desc = userBase.ioGet(name + ".sys." + sysId + ".area." + areaId + ".desc");
					String inserita = userBase.ioGet(name + ".sys." + sysId + ".area." + areaId + ".status.connection");

					// status.connection "1" shows the lock icon; any other value shows the
					// open-lock icon.
					if (inserita.equals("1"))
						labels.append("<img src=\"/blue/pic/inim/inim-lock.png\" width=\"25\" height=\"25\">");

					else labels.append("<img src=\"/blue/pic/inim/inim-unlock-tr.png\" width=\"25\" height=\"25\">");

					labels.append(" Area - " + escapeHtml(desc));
				}

				userBase.uiSet(session, UIPREFIX + "areas.list", "values", values.length() == 0 ? "" : values.substring(1));
				userBase.uiSet(session, UIPREFIX + "areas.list", "labels", labels.length() == 0 ? "" : labels.substring(1));

				//STATUS DEVICE LIST
				String areaId = userBase.uiGet(session, UIPREFIX + "areas.select", "value");
				// Without a chosen area, the device list is emptied, so it never shows devices
				// from a previous area.
				if (areaId != null && !areaId.isEmpty()) {
					values = new StringBuilder();
					labels = new StringBuilder();
					for (int devId : systems.get(Integer.parseInt(sysId)).areas.get(Integer.parseInt(areaId)).devices.keySet()) {
						values.append(",").append(devId);
						labels.append(",");
						String desc = userBase.ioGet(name + ".sys." + sysId + ".area." + areaId + ".dev." + devId + ".desc");
						labels.append("Dispositivo - " + escapeHtml(desc));
					}
					userBase.uiSet(session, UIPREFIX + "devices.list", "values", values.length() == 0 ? "" : values.substring(1));
					userBase.uiSet(session, UIPREFIX + "devices.list", "labels", labels.length() == 0 ? "" : labels.substring(1));
				} else {
					userBase.uiSet(session, UIPREFIX + "devices.list", "values", "");
					userBase.uiSet(session, UIPREFIX + "devices.list", "labels", "");
				}

				// Refreshes the popup for the session's last clicked device, even if that popup is
				// hidden.
				updateGUIDevicePopup(session);

			} else {
				// With no system chosen, both lists are cleared.
				userBase.uiSet(session, UIPREFIX + "areas.list", "values", "");
				userBase.uiSet(session, UIPREFIX + "areas.list", "labels", "");
				userBase.uiSet(session, UIPREFIX + "devices.list", "values", "");
				userBase.uiSet(session, UIPREFIX + "devices.list", "labels", "");
			}

		} catch (Exception e) {
			// Errors are logged only in verbose mode, so one bad session does not stop the others
			// in loop.
			if (isVerboseLog()) {
				errorLog(name + " : error while updating GUI object alert5 | " + e.toString());
			}
		}
	}

	//==================================================================================

	private void addSession(String session) {
		synchronized (sessions) {
			// A duplicate id is ignored, so each session takes at most one slot.
			if (sessions.contains(session)) return;
			// sessionIndex runs 0 to 9 and then wraps. Example: the 11th new session overwrites
			// slot 0, then the 12th overwrites slot 1.
			if(sessionIndex >= 10) sessionIndex = 0;
			// Below 10 entries sessionIndex equals the list size, so add appends; after that, set
			// replaces the oldest slot.
			if (sessions.size() < 10) sessions.add(sessionIndex++,session);
			else sessions.set(sessionIndex++,session);
		}
	}

	//==================================================================================

	private void initializeUILists() {

		try {
			StringBuilder values = new StringBuilder();
			StringBuilder labels = new StringBuilder();

			StringBuilder values2 = new StringBuilder();
			StringBuilder labels2 = new StringBuilder();

			//STATUS SYS
			for (int sysId : systems.keySet()) {

				// values2 and labels2 feed the system dropdown, with plain-text labels and no
				// icons.
				values.append(",").append(sysId);
				values2.append(",").append(sysId);

				labels.append(",");				

				String operativo = userBase.ioGet(name + ".sys." + sysId + ".status.connection");
				String allarme = userBase.ioGet(name + ".sys." + sysId + ".status.alarm");
				if (allarme.equals("1")) {
					labels.append("<img src=\"/blue/pic/inim/inim-alert.png\" width=\"25\" height=\"25\">");
				} else labels.append("<img src=\"/blue/pic/inim/inim-alert-tr.png\" width=\"25\" height=\"25\">");

				// Here a red name means status.connection is "0".
				// updateGUISystemsInterfaceAndAreaAlarms instead tests status.system on later
				// loops.
				if (operativo.equals("0")) {
					labels.append("<e style=\"color:red\"> Apparato - " + escapeHtml(systems.get(sysId).desc) + "</e>");
				} else labels.append(" Apparato - " + escapeHtml(systems.get(sysId).desc));
				labels2.append(",Apparato - " + systems.get(sysId).desc);
			}
			// With no systems, substring(1) on an empty builder throws. The catch logs it and
			// these lists stay unset.
			userBase.uiSet(UIPREFIX + "systems.list", "values", values.substring(1));
			userBase.uiSet(UIPREFIX + "systems.list", "labels", labels.substring(1));

			userBase.uiSet(UIPREFIX + "systems.select", "values", values2.substring(1));
			userBase.uiSet(UIPREFIX + "systems.select", "labels", labels2.substring(1));

			userBase.uiSet(UIPREFIX + "areas.list", "values", "");
			userBase.uiSet(UIPREFIX + "areas.list", "labels", "");
			userBase.uiSet(UIPREFIX + "devices.list", "values", "");
			userBase.uiSet(UIPREFIX + "devices.list", "labels", "");

		} catch (Exception e) {
			if (isVerboseLog()) {
				errorLog(name + " : error while creating GUI lists | " + e.toString());
			}
		}

	}

	//==================================================================================

	private void updateGUIDevicePopup(String session) {

		String open = "";
		String alarm = "";
		String fault = "";
		String bypass = "";

		// All three ids come from this session's selection, so the io key matches the device that
		// the popup names.
		String sysId = userBase.uiGet(session, UIPREFIX + "systems.select", "value");
		String areaId = userBase.uiGet(session, UIPREFIX + "areas.select", "value");
		String devId = userBase.uiGet(session, UIPREFIX + "device.internal");

		open = userBase.ioGet(name + ".sys." + sysId + ".area." + areaId + ".dev." + devId + ".status.open");
		if (open.equals("1")) {
			open = "true";
		} else {
			open = "false";
		}
		userBase.uiSet(session, UIPREFIX + "device.sel.open.label",  "visible", open);

		alarm = userBase.ioGet(name + ".sys." + sysId + ".area." + areaId + ".dev." + devId + ".status.alarm");
		if (alarm.equals("1")) {
			alarm = "true";
		} else {
			alarm = "false";
		}
		userBase.uiSet(session, UIPREFIX + "device.sel.alarm.label",  "visible", alarm);		

		fault = userBase.ioGet(name + ".sys." + sysId + ".area." + areaId + ".dev." + devId + ".status.fault");
		if (fault.equals("1")) {
			fault = "true";
		} else {
			fault = "false";
		}
		userBase.uiSet(session, UIPREFIX + "device.sel.fault.label",  "visible", fault);

		bypass = userBase.ioGet(name + ".sys." + sysId + ".area." + areaId + ".dev." + devId + ".status.bypass");
		// Bypass is shown when the stored StatoOperativo is "0", the same rule devicesStatus uses
		// for its marker.
		if (bypass.equals("0")) {
			bypass = "true";
		} else {
			bypass = "false";
		}
		userBase.uiSet(session, UIPREFIX + "device.sel.bypass.label",  "visible", bypass);
	}

	//==================================================================================

	private JSONObject getOrderedJSONObject(JSONObject jsonObject){
		try {
			// Relies on the library's JSONObject keeping its entries in a private field named
			// "map". If it does not, the error message is logged and the object keeps its normal
			// map.
			Field changeMap = jsonObject.getClass().getDeclaredField("map");
			changeMap.setAccessible(true);
			changeMap.set(jsonObject, new LinkedHashMap<>());
			changeMap.setAccessible(false);
		} catch (Exception e) {
			errorLog(e.getMessage());
		}
		return jsonObject;
	}

	//==================================================================================

	private static String escapeHtml(String s) {
		// null passes through as null. Five characters become entities, for example "A&B" becomes
		// "A&amp;B", so service text cannot add markup to list labels.
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
