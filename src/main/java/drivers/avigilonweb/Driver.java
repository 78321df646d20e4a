/*
 * Polls an alarm REST service, mirrors each alarm into IO points and sends ack and trigger
 * commands back to it. init loads the config, builds the base URL and logs in, storing the session
 * that apiCalls reads through the getters. loop then fetches the alarm list on a fixed cadence and
 * writes the state, alarm and ack points for each alarm. command relies on the name-to-id map that
 * loop fills, so an alarm can be acted on only after a poll has seen it. end marks the connection
 * offline and logs out, and the genEvent flag decides whether a write raises events.
 */
package drivers.avigilonweb;

import com.raldabex.driverBase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Driver extends driverBase {

	/**
	 * Used only when the config has no "port"; it is stored as a string because port is a string
	 * field.
	 */
	public static int DEFAULTSOCKETPORT = 8443;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;
	
	public String name = null;
	public String userNonce = null;
	public String getUsernonce() { return userNonce; };
	public String userKey = null;
	public String getUserkey() { return userKey; };
	public String username = null;
	public String getUsername() { return username; };
    public String password = null;
	public String getPassword() { return password; };
    private int pollingtime = 0;
	private long loopTimemillis = 0;
	public String address = null;
	public String getAddress() { return address; };
	public void setAddress(String address) { this.address = address; };
	public String port = null;
	public String getPort() { return port; };
	public void setPort(String port) { this.port = port; };
	public String session = null;
	public String getSession() { return session; };
	public void setSession(String session) { this.session = session; };
	
	/**
	 * Stays false until the first successful poll unless startupevents is "true", so early writes
	 * go through ioWriteNoEvents; every failure path sets it true first so that the offline write
	 * raises an event.
	 */
	private Boolean genEvent = false; 
	private String useSSL = "";
	private String startupevents = null;
	/**
	 * Maps the normalized alarm name to the server id; for duplicate names the first id seen is
	 * kept.
	 */
	HashMap<String, String> nameIdMap = new HashMap<>();

	public boolean init(String name, HashMap<String,String> config) throws JSONException {
		super.init(name);
		this.name=name;
		loadConfig(config);
		if(useSSL != null && !useSSL.equals("true")) {
			address = "http://" + address;
		} else {
			address = "https://" + address;
		}
		if (startupevents != null && startupevents.equals("true")) genEvent = true;
		// Zero also covers a missing or non-numeric pollingtime, because loadConfig leaves it at 0
		// when parseInt throws.
		if (pollingtime ==0) pollingtime=300;
		if(port == null)
			this.setPort(String.valueOf(DEFAULTSOCKETPORT));
		if(isVerboseLog()) messageLog (name + " - AVIGLION-WEB DRIVER STARTUP, "+" | genEvent: "+genEvent+" | pollingtime: "+pollingtime+" | port: "+port+" | host: "+address+" | userNonce: " + userNonce + " | userKey: "+ (userKey != null ? "****" : null) + " | username: " + username + " - driver version: 1.0");
		if(userNonce == null || userKey == null || username == null || password ==null) {
			sendErrorLog("Startup error: Some params are missing (Required params: userNonce, userKey, username, password)");
			genEvent = true;
			ioWrite("connection", "offline");
			return false;	
		}
		try {
			if(isVerboseLog()) messageLog(name + " - AVIGLION-WEB DRIVER LOGS - Trusting certificate");
			apiUtils.trustEveryone();
			if(isVerboseLog()) messageLog(name + " - AVIGLION-WEB DRIVER LOGS - Executing login function");
			this.setSession(apiCalls.AvigilonLogin(this));		
			// A null session from the login call counts as a failure and ends startup with the
			// connection offline.
			if (this.getSession() == null) throw new Exception("login failed");
		} catch (Exception e) {
			sendErrorLog("Startup error: " + e.getMessage());
			genEvent = true;
			ioWrite("connection", "offline");
			return false;
		};
		return true;
	}
	
	public boolean loop() throws JSONException
	{
		try {
			long now = System.currentTimeMillis();
			// Keeps a fixed cadence rather than a fixed pause: with pollingtime 300, a previous
			// mark of 1000 and now at 1100, it sleeps 200 and moves the mark to 1300; on the first
			// call or after an overrun, the result is negative, so it polls at once and resets the
			// mark to now.
			long sleepTime = loopTimemillis + pollingtime - now;
			if(sleepTime>0) {	
				sleep(sleepTime);
				loopTimemillis += pollingtime;		
			} else {
				loopTimemillis = now;
			}
			if(isVerboseLog()) messageLog(name + " - AVIGLION-WEB DRIVER LOGS - Getting alarms status");
			JSONArray allAlarms = apiCalls.getAlarms(this);
			for (int i = 0; i < allAlarms.length(); i++) {
				Object o = allAlarms.getJSONObject(i);
				JSONObject alarmObj = (JSONObject) o;
				// "Front Door.Zone 1" becomes "front_door_zone_1" before removeStrangeChars; a
				// null result from that call skips the alarm entirely.
				String name = alarmObj.getString("name").replace(".","_").replaceAll("\\s+","_").toLowerCase();
				String state = alarmObj.getString("state");
				String alarmId = alarmObj.getString("id");
				String nameFixed = Utils.removeStrangeChars(name);
				if(nameFixed != null) {
					if(!nameIdMap.containsKey(nameFixed))
						nameIdMap.put(nameFixed, alarmId);
					if(isVerboseLog()) messageLog(nameFixed + " - AVIGLION-WEB DRIVER LOGS - The alarm " + nameFixed + " is " + state);
					ioWrite(nameFixed+".state",state.toLowerCase());
					// The alarm point is 1 only for the exact state "ACTIVE", while the ack point
					// below is 1 for any state whose lowercase form contains "ack", so the two
					// points are set independently.
					if(state.equals("ACTIVE"))	{
						ioWrite(nameFixed+".alarm","1");	
					} else {
						ioWrite(nameFixed+".alarm","0");
					}
					if(state.toLowerCase().contains("ack")) {
						ioWrite(nameFixed+".ack","1");
					} else {
						ioWrite(nameFixed+".ack","0");
					}
				}
			}
			// Sends online on the first successful poll, which also switches events on, and again
			// whenever the stored connection point is not "online".
			if(!genEvent || !"online".equals(com.raldabex.userBase.ioGet(this.name + ".connection"))){
				genEvent = true;
				ioWrite("connection", "online");
			}
		} catch (java.io.IOException e) { return false; } catch (Exception e) { sendErrorLog("Polling error: " + e.getMessage()); } // the server is gone: restart
		return true;
	}

	public boolean end() throws JSONException
	{
		// Setting genEvent first makes the offline write raise an event even if no poll ever
		// succeeded; logout errors are ignored so that end always returns true.
		genEvent = true;
		ioWrite("connection", "offline");
		nameIdMap.clear();
		try {
			messageLog(name + " - AVIGLION-WEB DRIVER LOGS - Executing logout function");
			apiCalls.AvigilonLogout(this); 
		} catch (Exception e) { }
		return true;
	}
	
	/**
	 * Every write in this class goes through here, so the genEvent flag alone decides between
	 * evented and silent writes.
	 */
	protected void ioWrite(String name, String value) {
		if (genEvent) super.ioWrite(name, value);
		else {
			super.ioWriteNoEvents(name, value);
		}					
	}
	
	/**
	 * Fields are read in order and parseInt comes last, so a bad or missing pollingtime keeps
	 * every value loaded before it and only logs a warning.
	 */
	private void loadConfig(HashMap<String,String> config) {
		try {
			userNonce = config.get("usernonce");
			userKey = config.get("userkey");
			username = config.get("username");
			password = config.get("password");
			address = config.get("host");
			port = config.get("port");
			startupevents = config.get("startupevents");
			useSSL = config.get("usessl");
			pollingtime = Integer.parseInt(config.get("pollingtime"));			
		} catch (Exception e) {
			sendErrorLog("WARN ioServersOption some params where ignored");
		}
	}
	

	public void sendErrorLog(String msg) {
		errorLog(name+": " +msg);
	}
	
	public boolean verboseLog() {
		return this.isVerboseLog();
	}

	/**
	 * Expects a point name such as "<alarm>.command" and looks up the part before the first dot;
	 * the value is matched without regard to case, and values other than ack or trigger do
	 * nothing.
	 */
	public void command(String name, String value) throws JSONException {
		if(name.contains("command")) {
			String[] fields = name.split("\\.");
			String alarmName = fields[0];
			// Null if no poll has yet seen this alarm name.
			String id = nameIdMap.get(alarmName);
			if(value.equalsIgnoreCase("ack")) {
				try {
					boolean success = apiCalls.ackAlarm(this, id);
					if(!success) this.sendErrorLog("ERROR ack to " + alarmName + " failed");					
				}catch(Exception e) {
					this.sendErrorLog("Exception in request ackAlarm: " + e.toString());
				}
			} else if(value.equalsIgnoreCase("trigger")) {
				try {
					boolean success = apiCalls.triggerAlarm(this, id);
					if(!success) this.sendErrorLog("ERROR trigger to " + alarmName + " failed");					
				}catch(Exception e) {
					this.sendErrorLog("Exception in request triggerAlarm: " + e.toString());
				}
			}
		}
		
	}
	
	
}
