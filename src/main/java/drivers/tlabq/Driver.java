/*
 * Polls an alarm panel over HTTP JSON-RPC and mirrors its state into the platform's I/O points, UI
 * widgets and security log. init resolves the host, then reads panel identity, zone names and user
 * names, and restores the saved event log. Each loop then fetches diagnostics every tenth cycle,
 * each area, new event records, zones and outputs. Every request runs inside synchronized(this)
 * and writes the shared httpResp field, so commands sent through user or command never interleave
 * with polling. The firstloop flag gates silent I/O writes and the pruning of areas that have no
 * groups.
 */
package drivers.tlabq;

import com.raldabex.Configuration;
import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class Driver extends driverBase {
public static final int COMMANDSQUEUESIZE = 256;
public static final boolean SHUTDOWNWHENSLAVE = true;
public static final String[] WEBOBJECTS = {"tlabq"};
/**
 * Poll delay in milliseconds; init replaces it only with a configured value between 1000 and
 * 30000.
 */
public static final int DEFAULTPOLLINTERVAL = 1000;
/**
 * Caps the configured logSize and is also the highest record index readRecordLog asks for.
 */
public static final int DEFAULTLOGSIZE = 400;

/**
 * When false, ioWrite stores values without raising events until the first loop finishes.
 */
private boolean startupevents;
/**
 * Stays true until a loop completes every request; it affects ioWrite and the pruning of empty
 * areas in readAreaStatus.
 */
private boolean firstloop = true;
private boolean gui = true;
private String name, username, password, host;
/**
 * Cleared at the start of each area sweep; readAreaStatus sets it when any enabled group reports
 * ins other than 0.
 */
private boolean armed = false;
private int pollinterval = DEFAULTPOLLINTERVAL;
private int logSize = DEFAULTLOGSIZE;
/**
 * Records fetched by readRecordLog, newest first; writeLogs reverses them before logging.
 */
private ArrayList<Log> templogs = new ArrayList<Log>();
/**
 * Formatted log lines with the newest at index 0, trimmed to logSize and persisted by saveLogs.
 */
private Vector<String> logs;
private String logsVar, lastLogVar;
/**
 * Newest record already processed; readRecordLog stops paging when it meets an equal record.
 */
private Log mostRecentLog;
/**
 * Runs 0..99 and selects the loops that also fetch diagnostics.
 */
private int generalInfoCounter = 0;
/**
 * Time the log0 banner was last set; 0 means no banner is waiting to be cleared.
 */
private long lastLogTs = 0;
/**
 * Shared by every request; it is written and read only inside synchronized(this) blocks.
 */
private String httpResp;
/**
 * Zone names keyed "z<n>", with extension names under "z<n>e", filled by readZoneNames.
 */
private HashMap<String,String> zones = new HashMap<String,String>();
/**
 * Last non-zero raw status per zone, so readZoneStatus writes points only when a status changes.
 */
private HashMap<String,Integer> zonesStatus = new HashMap<String,Integer>();
/**
 * A concurrent queue, so readAreaStatus can remove an area while loop iterates over it without a
 * ConcurrentModificationException.
 */
private ConcurrentLinkedQueue<Integer> areas = new ConcurrentLinkedQueue<Integer>();


/**
 * Any failure in the sequence below goes to the outer catch, which logs it, marks the driver
 * offline through end() and returns false.
 */
public boolean init(String name, HashMap<String,String> config) {
    try {
        super.init(name);
        this.name=name;

        try {
            // Resolving the name and parsing the port check the configuration early; a missing
            // port, a non-numeric port or an unresolvable host aborts init.
            InetAddress inet = InetAddress.getByName(config.get("host"));
            int port = Integer.parseInt(config.get("port"));
            host = inet.getHostName() + ":" + port;
        } catch (Exception e) {
            throw new Exception(name + ": ioServersOption format error [" + name + "] - host ignored");
        }

        username = config.get("user");
        if (username==null)
            messageLog(name + ": username ignored");

        password = config.get("password");
        if (password==null)
            messageLog(name + ": password ignored");

        // Boolean.parseBoolean returns false for a missing key, so startup events are off unless
        // enabled.
        startupevents = Boolean.parseBoolean(config.get("startupevents"));

        if (config.containsKey("gui"))
            gui = Boolean.parseBoolean(config.get("gui"));

        // A value outside 1000..30000, such as 500, keeps the 1000 ms default without a message;
        // only a parse failure is logged.
        try { int timer = Integer.parseInt(config.get("pollinterval"));
            if (timer >= 1000 && timer <= 30000) pollinterval=timer; }
        catch (Exception e) { messageLog(name + ": pollinterval ignored"); }

        // Values above DEFAULTLOGSIZE keep the default of 400 silently.
        try { int n = Integer.parseInt(config.get("logsize"));
            if (n <= DEFAULTLOGSIZE) logSize = n; }
        catch (Exception e) { messageLog(name + ": logsize ignored"); }

        if (Configuration.language==1) Log.LANGUAGE=1;
        else Log.LANGUAGE=0;

        // The UI starts in the offline state and the zone lists are hidden until data arrives.
        if (gui) {
            uiSet("connection.offline","visible","true");
            uiSet("connection.online","visible","false");
            uiSet("zones.wired.list","panel","false");
            uiSet("zones.radio.list","panel","false");
        }

        // Areas 1 to 4 are tried; the first loop drops any that the panel reports without groups.
        for (int area=1; area<=4; area++)
            areas.add(area);

        synchronized(this) {
            // urlPost returns a three-digit status and one separator before the body, so
            // substring(4) keeps the body; 401 is reported separately from other failures.
            httpResp = urlPost("http://"+host+"/sett/jsonrpc.json", "application/json", prepareStatusRequest("mQgetObj", "ids" , 0), username, password);
            if (httpResp==null)
                throw new Exception(this.name + " - error in HTTP POST request - mQgetObj");
            else if (httpResp.startsWith("401"))
                throw new Exception(this.name + " - unauthorized");
            else if (!httpResp.startsWith("200"))
                throw new Exception(this.name + " - " + httpResp.substring(4));

            readInfo(httpResp.substring(4));
        }

        // Each request is followed by a 100 ms pause, giving the panel a gap between calls.
        sleep(100);

        synchronized(this) {
            JSONObject json =  new JSONObject();
            json.put("method", "m_q_get_zone_names");
            JSONObject params = getOrderedJSONObject();
            json.put("params", params);
            json.put("id", "000");
            // Zone names are fetched in ten ranges; the same params object is updated each time
            // and json.toString() sends the current range.
            for (int idRangeZone=1; idRangeZone<=10; idRangeZone++) {
                params.put("range", idRangeZone);
                httpResp = urlPost("http://"+host+"/sett/jsonrpc.json", "application/json", json.toString(), username, password);
                if (httpResp==null)
                    throw new Exception(this.name + " - error in HTTP POST request - m_q_get_zone_names");
                else if (httpResp.startsWith("401"))
                    throw new Exception(this.name + " - unauthorized");
                else if (!httpResp.startsWith("200"))
                    throw new Exception(this.name + " - " + httpResp.substring(4));
                readZoneNames(httpResp.substring(4));
                sleep(100);
            }
        }

        sleep(100);

        synchronized(this) {
            JSONArray userIds = new JSONArray();
            // A 401 on this request falls into the generic non-200 branch and reports the body
            // text.
            httpResp = urlPost("http://"+host+"/sett/jsonrpc.json", "application/json", prepareStatusRequest("mQgetObj", "cnfUser" , 0), username, password);
            if (httpResp==null)
                throw new Exception(this.name + " - error in HTTP POST request - cnfUser");
            else if (!httpResp.startsWith("200"))
                throw new Exception(this.name + " - " + httpResp.substring(4));

            JSONObject resp = new JSONObject(httpResp.substring(4));
            JSONObject result = resp.getJSONObject("result");
            JSONObject cnfUser = result.getJSONObject("cnfUser");
            userIds = cnfUser.getJSONArray("user");

            JSONObject json =  new JSONObject();
            json.put("method", "m_q_get_user_base_info");
            JSONObject params = getOrderedJSONObject();
            json.put("params", params);
            json.put("id", "000");
            // One request per configured user id, storing each name in the "u<id>.name" point.
            for (int i=0; i < userIds.length(); i++) {
                int ursId = userIds.getInt(i);
                params.put("id", ursId);
                httpResp = urlPost("http://"+host+"/sett/jsonrpc.json", "application/json", json.toString(), username, password);
                if (httpResp==null)
                    throw new Exception(this.name + " - error in HTTP POST request - m_q_get_user_base_info");
                else if (httpResp.startsWith("401"))
                    throw new Exception(this.name + " - unauthorized");
                else if (!httpResp.startsWith("200"))
                    throw new Exception(this.name + " - " + httpResp.substring(4));

                JSONObject resp1 = new JSONObject(httpResp.substring(4));
                JSONObject result1 = resp1.getJSONObject("result");
                JSONObject user = result1.getJSONObject("user");
                String usrName = user.getString("name");
                ioWrite("u" + ursId + ".name", usrName);
                sleep(100);
            }
        }

        // The saved log and marker are restored first, so readRecordLog fetches only records newer
        // than the saved marker before the list is rendered.
        loadLogs();
        readRecordLog();
        logsUiSet();

        messageLog(name + " - driver started | username: "+username+" | password: ****"+" | startupevents: "+startupevents+" | pollinterval: "+pollinterval);
        return true;

    } catch (Exception e) {
        errorLog("Initialization failed - " + e.getLocalizedMessage() + " - " + name);
        end();
        return false;
    }
}

public boolean loop() {
    // Together with the post-increment below, diagnostics are fetched when the counter reads 0,
    // 10, ..., 90: on the first loop and then every tenth loop.
    if (generalInfoCounter >= 100) generalInfoCounter = 0;
    try {
        if (generalInfoCounter++ % 10 == 0) {
            synchronized(this) {
                httpResp = urlPost("http://"+host+"/sett/jsonrpc.json", "application/json", prepareStatusRequest("mQgetObj", "diag" , 0), username, password);
                if (httpResp==null)
                    throw new Exception(this.name + " - error in HTTP POST request - get general info stauts");
                else if (!httpResp.startsWith("200"))
                    throw new Exception(this.name + " - " + httpResp.substring(4));

                readGeneralStatus(httpResp.substring(4));
            }
            sleep(100);
        }

        // readAreaStatus sets armed while scanning the areas, so the combined "ins" point is
        // rebuilt each cycle.
        armed=false;
        for (int areaId : areas) {
            synchronized(this) {
                httpResp = urlPost("http://"+host+"/sett/jsonrpc.json", "application/json", prepareStatusRequest("m_q_get_area", null , areaId), username, password);
                if (httpResp==null)
                    throw new Exception(this.name + " - error in HTTP POST request - get area status");
                else if (!httpResp.startsWith("200"))
                    throw new Exception(this.name + " - " + httpResp.substring(4));

                // '\0' tells readAreaStatus this is a status response, not a command reply, so no
                // group result is selected.
                readAreaStatus(httpResp.substring(4),'\0');
            }
            sleep(100);
        }

        ioWrite("ins", armed? "1":"0");
        if (gui) uiSet("ins", "visible", ""+armed);

        // A failed record request throws here and ends the whole cycle.
        readRecordLog();

        synchronized(this) {
            httpResp = urlPost("http://"+host+"/sett/jsonrpc.json", "application/json", prepareStatusRequest("mQgetObj", "cnfZone" , 0), username, password);
            if (httpResp==null)
                throw new Exception(this.name + " - error in HTTP POST request - get zone status");
            else if (!httpResp.startsWith("200"))
                throw new Exception(this.name + " - " + httpResp.substring(4));

            readZoneStatus(httpResp.substring(4));
        }

        sleep(100);

        synchronized(this) {
            httpResp = urlPost("http://"+host+"/sett/jsonrpc.json", "application/json", prepareStatusRequest("mQgetObj", "cnfOut" , 0), username, password);
            if (httpResp==null)
                throw new Exception(this.name + " - error in HTTP POST request - get output status");
            else if (!httpResp.startsWith("200"))
                throw new Exception(this.name + " - " + httpResp.substring(4));

            readOutputStatus(httpResp.substring(4));
        }

        // Only a cycle in which every request succeeded reaches this point; a failed first cycle
        // keeps silent writes and area pruning for the next attempt.
        if (firstloop) {
            firstloop = false;
            ioWrite("connection", "online");
            securityLog(null, "RALDABEX ONLINE");
            if (gui) {
                uiSet("connection.offline","visible","false");
                uiSet("connection.online","visible","true");
                uiSet("object.container.areas.tabs","visible",""+(areas.size()>1));
            }
        }

        // The log0 banner shown by securityLog is cleared once five seconds have passed since the
        // last event.
        if (lastLogTs != 0 && System.currentTimeMillis() > lastLogTs + 5000) {
            uiSet("log0","value","");
            lastLogTs = 0;
        }

        // The full poll delay applies only after success; a failure waits 1000 ms and returns
        // false.
        sleep(pollinterval);
        return true;

    } catch (Exception e) {
        errorLog(this.name + ": Loop failed - " + e);
        sleep(1000);
        return false;
    }
}

public boolean end() {
    // Reads its own connection point so the offline event and UI switch happen once, even when
    // end() runs repeatedly.
    String conn = userBase.ioGet(name+".connection");
    if (conn==null || !conn.equals("offline")) {
        ioWrite("connection", "offline");
        securityLog(null, "RALDABEX OFFLINE");
        uiSet("connection.offline","visible","true");
        uiSet("connection.online","visible","false");
    }
    return true;
}

/**
 * Handles UI clicks whose id ends in the clicked value after the last dot; for example
 * "object.ins.a1.b.x" gives cmd "object.ins.a1.b", cmds [object, ins, a1, b] and value "x". Arming
 * needs a PIN typed on the PIN pad, kept per session in the pin widget's "_val_" property.
 */
public String user(String session, String user, String id, HashMap<String,String> fields) {
    if (Configuration.verboseLog) messageLog("User command: " + id);

    int sep = id.lastIndexOf('.');
    String cmd = id.substring(0, sep);
    String[] cmds = cmd.split("\\.");
    String value = id.substring(sep+1);

    if (cmds[0].equals("object")) {
        String pin = userBase.uiGet(session, name+".object.pin", "_val_");
        // A stored PIN is reused: an empty one counts as none, an "ok" press refreshes its
        // timestamp, and any other click discards it 15 seconds after that timestamp.
        if (cmds[1].equals("ins")) {
            if (pin!=null) {
                if (pin.isEmpty()) pin=null;
                else if (value.equals("ok")) uiSet(session, "object.pin", "_ts_", ""+System.currentTimeMillis());
                else {
                    long pinTs = 0;
                    try { pinTs = Long.parseLong(userBase.uiGet(session, name+".object.pin", "_ts_")); } catch (Exception e) {}
                    if (System.currentTimeMillis() > pinTs + 15000) pin = null;
                }
            }

            // Without a PIN the pad is cleared and shown, and the ok button is renamed to this
            // command, so pressing ok sends the same id again with the value "ok".
            if (pin==null) {
                uiSet(session, "object.pin", "_val_", "");
                uiSet(session, "object.pin", "value", "");
                uiSet(session, "object.container.pin", "visible", "true");
                uiSet(session, "object.pin.ok", "name", name + "." + cmd);
            } else {
                // cmds[3] "t" targets the whole area ("a1.ins"); a group letter targets that group
                // ("a1.group.b.ins"). The requested state is the opposite of the point's current
                // value.
                String dp = cmds[2];
                if (!cmds[3].equals("t")) dp += ".group." + cmds[3];
                dp += ".ins";
                String dpVal = "1".equals(userBase.ioGet(name + "." + dp))? "0":"1";
                uiSet(session, "object."+dp, "blink", "true");
                uiSet(session, "object.container.pin", "visible", "false");
                // The command carries "state/PIN"; any reply other than 200 clears the stored PIN,
                // so the next attempt asks for it again.
                Integer cmdRes = doCommand(dp, dpVal+"/"+pin);
                if (cmdRes==null || cmdRes != 200)
                    uiSet(session, "object.pin", "_val_", "");
                uiSet(session, "object."+dp, "blink", "false");
            }
        } else if (cmds[1].equals("pin")) {
            if (pin==null) pin = "";
            // "c" deletes the last digit, or hides the pad when it is already empty; other keys
            // append digits up to six.
            if (value.equals("c")) {
                if (pin.length() > 0) pin = pin.substring(0, pin.length()-1);
                else uiSet(session, "object.container.pin", "visible", "false");
            } else if (pin.length() < 6) pin += value;

            uiSet(session, "object.pin", "_val_", pin);
            // The display shows one asterisk per digit while the real digits stay in "_val_".
            uiSet(session, "object.pin", "value", pin.replaceAll(".", "*"));
        }
    }

    return "";
}

/**
 * External writes share the path used by UI clicks; the result code is discarded.
 */
public void command(String name, String value) {doCommand(name, value);}

/**
 * Turns a point name into a panel request: "a<id>..." for area names, arming and group settings,
 * and "o<id>..." for output state, name and "sec". Arming values have the form "state" or
 * "state/PIN", and the PIN goes in as "uCode". Returns the panel's result code for area commands,
 * null otherwise or on failure.
 */
private Integer doCommand(String cmd, String value) {
    try {
        JSONObject json = null;
        Integer cmdRes = null;
        char cmdGrId = '\0';
        if (cmd.startsWith("a")) {
            String[] fields = cmd.split("\\.");
            String id = fields[0].substring(1);
            json = new JSONObject();
            json.put("method", "m_q_set_area");
            json.put("id", "0000");
            JSONObject params = getOrderedJSONObject();
            params.put("aId", Integer.parseInt(id));
            // Groups are always sent as a four-element array in a..d order, matching the order
            // readAreaStatus uses to name them.
            String[] groupIds = {"a","b","c","d"};
            if (fields[1].equals("name")) {
                if (value.length() > 16) throw new Exception("area name too long (max 16 characters)");
                params.put("name", value);
            } if (fields[1].equals("ins")) {
                 JSONArray groups = new JSONArray();
                 String[] val_pin = value.split("/");
                 if (val_pin.length>1) params.put("uCode", val_pin[1]);
                 int val = Integer.parseInt(val_pin[0]);
                 // Only groups whose "en" point is "1" get the new state; the others are sent as
                 // empty objects. For example, "1/1234" with only group b enabled sends grps [{},
                 // {"ins":1}, {}, {}] and uCode "1234".
                 for (int i=0; i < 4; i++) {
                     JSONObject group = new JSONObject();
                     String en = userBase.ioGet(this.name + "." + "a" + id + ".group." + groupIds[i] + ".en");
                     if ("1".equals(en))
                         group.put("ins", val);
                     groups.put(i,group);
                 }
                 params.put("grps", groups);
            } else if (fields[1].equals("group")) {
                JSONArray groups = new JSONArray();
                String groupId = fields[2];
                for (int i=0; i < 4; i++) {
                    JSONObject group = new JSONObject();
                    if (groupIds[i].equals(groupId)) {
                        if (fields[3].equals("name")) {
                            if (value.length() > 16) throw new Exception("group name too long (max 16 characters)");
                            group.put("name", value);
                        } else if (fields[3].equals("ins")) {
                            // Remembers which group was commanded, so readAreaStatus reads only
                            // that group's result code.
                            cmdGrId = groupId.charAt(0);
                            String[] val_pin = value.split("/");
                            int val = Integer.parseInt(val_pin[0]);
                            group.put("ins", val);
                            if (val_pin.length>1) params.put("uCode", val_pin[1]);
                        }
                    }
                    groups.put(i,group);
                }
                params.put("grps", groups);
            }
            json.put("params", params);
        } else if (cmd.startsWith("o")) {
            String[] fields = cmd.split("\\.");
            String id = fields[0].substring(1);
            json = new JSONObject();
            json.put("method", "m_q_set_out");
            json.put("id", "0000");
            JSONObject params = getOrderedJSONObject();
            params.put("id", Integer.parseInt(id));
            // A bare "o<id>" sets the output state directly from the value.
            if (fields.length == 1) {
                params.put("stat", Integer.parseInt(value));
            } else if (fields[1].equals("name")) {
                if (value.length() > 16) throw new Exception("output name too long (max 16 characters)");
                params.put("name", value);
            } else if (fields[1].equals("sec")) {
                params.put("sec", Integer.parseInt(value));
            }
            json.put("params", params);
        }

        // Up to five attempts 100 ms apart; a null or non-200 reply is logged and retried, and the
        // first 200 returns. Only area replies are parsed, so output commands return null even
        // when they succeed.
        for (int i=0; i < 5; i++) {
            synchronized(this) {
                httpResp = urlPost("http://" + host + "/sett/jsonrpc.json", "application/json", json.toString(), username, password);
                if (httpResp == null)
                    errorLog(this.name + " - error in HTTP POST request");
                else if (httpResp.startsWith("200")) {
                    if (cmd.startsWith("a")) {
                        cmdRes = readAreaStatus(httpResp.substring(4), cmdGrId);
                        if (cmdRes!=null && cmdRes != 200) {
                            errorLog(this.name + " - Command " + cmd + " error: " + cmdRes);
                        }
                    }
                    return cmdRes;
                }
                else
                    errorLog(this.name + " - " + httpResp.substring(4));
            }
            sleep(100);
        }
    } catch (Exception e) {
        errorLog(this.name + " - command error - " + cmd + ", " + value + " - " + e.getMessage());
    }
    return null;
}

/**
 * While the first loop is still running and startup events are off, values are stored without
 * raising events, so the initial state does not fire automations.
 */
@Override protected void ioWrite(String name, String value) {if (firstloop && !startupevents) super.ioWriteNoEvents(name, value); else super.ioWrite(name, value);}
@Override protected void ioWriteForced(String name, String value) {super.ioWriteForced(name, value);}


@SuppressWarnings("unchecked")
private void loadLogs() {
    // Both variable names include the driver name, so each instance keeps its own log and marker.
    logsVar = "__RALDABEX__TLABQ_"+name+".log!";
    lastLogVar = "__RALDABEX__TLABQ_"+name+".last_log!";
    ObjectInputStream ois = null;
    // Any failure to read or deserialize the saved Vector leaves an empty log with capacity
    // logSize.
    try {
        String s = userBase.varGet(logsVar);
        if (s==null) logs = new Vector<String>(logSize);
        byte[] data = Base64.decodeBase64(s);
        ois = new ObjectInputStream(new ByteArrayInputStream(data));
        logs = (Vector<String>)ois.readObject();
    } catch (Exception e) {
        logs = new Vector<String>(logSize);
    } finally {
        try {ois.close();} catch (Exception e) {}
    }
    mostRecentLog = Log.readMostRecentLog(userBase.varGet(lastLogVar));
}

/**
 * Connection events pass a null time and go only to the platform security log. Panel records with
 * a time are also prepended to the GUI list, shown in the log0 banner and saved, but only when the
 * GUI is enabled.
 */
void securityLog(String time, String event) {
    if (time!=null) {
        String message = time + " - " + event;
        raldabex.securityLog(name + " - " + message);
        if (gui) {
            logs.add(0, message);
            logsUiSet();
            uiSet("log0", "value", message);
            lastLogTs = System.currentTimeMillis();
            saveLogs();
        }
    } else {
        raldabex.securityLog(name + " - " + event);
    }
}

/**
 * Newest entries sit at index 0, so removing at logSize drops the oldest; with logSize 3 and 5
 * entries, index 3 is removed twice. Each " - " becomes a line break in the rendered HTML.
 */
private void logsUiSet() {
    while (logs.size() > logSize)
        logs.remove(logSize);

    StringBuilder text = new StringBuilder();
    for (int i=0; i < logs.size(); i++) {
        String guiEntry = logs.get(i).replace(" - ", "<br>");
        text.append("<div style=\"padding:3px\">").append(guiEntry).append("<hr></div>");
    }
    uiSet("log", "value", text.toString());
}

/**
 * Stores the log as Base64 of the Java-serialized Vector, the form loadLogs reads back; write
 * errors are ignored.
 */
private void saveLogs() {
    ByteArrayOutputStream out = null;
    ObjectOutputStream oos = null;
    try {
        out = new ByteArrayOutputStream();
        oos = new ObjectOutputStream(out);
        oos.writeObject(logs);
        userBase.varSet(logsVar, new String(Base64.encodeBase64(out.toByteArray())));
    } catch (Exception e) {
    } finally {
        try {out.close();} catch (Exception e) {}
        try {oos.close();} catch (Exception e) {}
    }
}

// Swaps the JSONObject's internal map for a LinkedHashMap so keys keep insertion order
private JSONObject getOrderedJSONObject() {
    JSONObject jsonObject = new JSONObject();
    try {
        // Depends on org.json keeping its entries in a private field named "map"; if the
        // reflection fails, the error is logged and a normal unordered object is returned.
        Field mapField = jsonObject.getClass().getDeclaredField("map");
        mapField.setAccessible(true);
        mapField.set(jsonObject, new LinkedHashMap<Object,Object>());
        mapField.setAccessible(false);
    } catch (Exception e) {errorLog(e.getMessage());}
    return jsonObject;
}

/**
 * Builds the request body for the polling methods: "m_q_get_area" sends aId, "m_q_get_rec" sends
 * ri then num (param "6", id 5 gives ri 6, num 5), "m_q_get_out" sends id, and "mQgetObj" sends
 * oName. Other methods send empty params; a non-numeric record index returns null.
 */
private String prepareStatusRequest(String method, String param, int id) {
    try {
        JSONObject json =  new JSONObject();
        json.put("method", method);
        JSONObject params = getOrderedJSONObject();
        if (method.equals("m_q_get_area"))
            params.put("aId", id);
        else if (method.equals("m_q_get_rec")) {
            params.put("ri", Integer.parseInt(param));
            params.put("num", id);
        } else if (method.equals("m_q_get_out"))
            params.put("id", id);
        else if (method.equals("mQgetObj"))
            params.put("oName", param);
        json.put("params", params);
        json.put("id", "000");
        return json.toString();
    } catch (Exception e) { return null;}
}

/**
 * Every field is optional and written only when present; any parse error is rethrown with context
 * so init fails.
 */
private void readInfo(String resp) throws Exception {
    try {
        JSONObject json = new JSONObject(resp);
        JSONObject result = json.getJSONObject("result");
        JSONObject ids = result.getJSONObject("ids");

        if (ids.has("id")) {
            String id = ids.getString("id");
            ioWrite("id", id);
        }
        if (ids.has("md")) {
            String model = ids.getString("md");
            ioWrite("model", model);
        }
        if (ids.has("fw")) {
            String fw = ids.getString("fw");
            ioWrite("fw", fw);
        }
        if (ids.has("db")) {
            int db = ids.getInt("db");
            ioWrite("dataconfig", ""+db);
        }
        if (ids.has("ta")) {
            int ta = ids.getInt("ta");
            // Access type 240 and 255 are written as words; any other value is written as its
            // number.
            if (ta == 240)
                ioWrite("accesstype", "admin");
            else if (ta == 255)
                ioWrite("accesstype", "no_valid_access");
            else
                ioWrite("accesstype", ""+ta);
        }


    } catch (Exception e) {
        throw new Exception(this.name + " - error reading JSON response in TLABQ info status - " + e.getMessage());
    }
}

/**
 * For each fault key, a present key writes its integer and a missing key writes "0". Only some
 * keys set the combined fault flag. Mains, battery and tamper toggle their own indicators instead,
 * and remote access touches neither. Keys naming a device are written only when present, so the
 * last value stays after the key disappears.
 */
private void readGeneralStatus(String resp) throws Exception {
    try {
        JSONObject json = new JSONObject(resp);
        JSONObject result = json.getJSONObject("result");
        JSONObject diag = result.getJSONObject("diag");

        boolean fault=false;

        if (diag.has("temp")) {
            String s = diag.getString("temp");
            ioWrite("temp", s);
        }
        if (diag.has("cred")) {
            String s = diag.getString("cred");
            ioWrite("credit", s);
        }
        if (diag.has("gsm")) {
            int n = diag.getInt("gsm");
            ioWrite("gsm.fault", "" + n);
            fault=true;
        } else
            ioWrite("gsm.fault", "0");
        if (diag.has("gsmCau")) {
            int n = diag.getInt("gsmCau");
            ioWrite("gsm.fault.cause", "" + n);
        }
        if (diag.has("pstn")) {
            int n = diag.getInt("pstn");
            ioWrite("pstn.fault", "" + n);
            fault=true;
        } else
            ioWrite("pstn.fault", "0");
        if (diag.has("mains")) {
            int n = diag.getInt("mains");
            ioWrite("nopower", "" + n);
            uiSet("nopower", "visible", "true");
        } else {
            ioWrite("nopower", "0");
            uiSet("nopower", "visible", "false");
        }
        if (diag.has("dNoPwr")) {
            int n = diag.getInt("dNoPwr");
            ioWrite("nopower.device", "" + n);
        }
        if (diag.has("batt")) {
            int n = diag.getInt("batt");
            ioWrite("batt.fault", "" + n);
            uiSet("batt.fault", "visible", "true");
        } else {
            ioWrite("batt.fault", "0");
            uiSet("batt.fault", "visible", "false");
        }
        if (diag.has("dBatt")) {
            int n = diag.getInt("dBatt");
            ioWrite("batt.fault.device", "" + n);
        }
        if (diag.has("tamper")) {
            int n = diag.getInt("tamper");
            ioWrite("tamper", "" + n);
            uiSet("tamper", "visible", "true");
        } else {
            ioWrite("tamper", "0");
            uiSet("tamper", "visible", "false");
        }
        if (diag.has("dTamper")) {
            int n = diag.getInt("dTamper");
            ioWrite("tamper.device", "" + n);
        }
        if (diag.has("coerc")) {
            int n = diag.getInt("coerc");
            ioWrite("coercion", "" + n);
            fault=true;
        } else
            ioWrite("coercion", "0");
        if (diag.has("uCoerc")) {
            int n = diag.getInt("uCoerc");
            ioWrite("coercion.user", "" + n);
        }
        if (diag.has("rfI")) {
            int n = diag.getInt("rfI");
            ioWrite("radiointerference", "" + n);
            fault=true;
        } else
            ioWrite("radiointerference", "0");
        if (diag.has("zr")) {
            int n = diag.getInt("zr");
            ioWrite("radiozone.fault", "" + n);
            fault=true;
        } else
            ioWrite("radiozone.fault", "0");
        if (diag.has("dZr")) {
            int n = diag.getInt("dZr");
            ioWrite("radiozone.fault.zone", "" + n);
            fault=true;
        }
        if (diag.has("rfRap")) {
            int n = diag.getInt("rfRap");
            ioWrite("theft", "" + n);
            fault=true;
        } else
            ioWrite("theft", "0");
        if (diag.has("dRfRap")) {
            int n = diag.getInt("dRfRap");
            ioWrite("theft.device", "" + n);
        }
        if (diag.has("rfEmMed")) {
            int n = diag.getInt("rfEmMed");
            ioWrite("medemergency", "" + n);
            fault=true;
        } else
            ioWrite("medemergency", "0");
        if (diag.has("dRfEmMed")) {
            int n = diag.getInt("dRfEmMed");
            ioWrite("medemergency.device", "" + n);
        }
        if (diag.has("sirRf")) {
            int n = diag.getInt("sirRf");
            ioWrite("radiohooter.fault", "" + n);
            fault=true;
        } else
            ioWrite("radiohooter.fault", "0");
        if (diag.has("dSirRf")) {
            int n = diag.getInt("dSirRf");
            ioWrite("radiohooter.fault.device", "" + n);
        }
        if (diag.has("kbr")) {
            int n = diag.getInt("kbr");
            ioWrite("radiokeyboard.fault", "" + n);
            fault=true;
        } else
            ioWrite("radiokeyboard.fault", "0");
        if (diag.has("dKbr")) {
            int n = diag.getInt("dKbr");
            ioWrite("radiokeyboard.fault.device", "" + n);
        }
        if (diag.has("reAcc")) {
            int n = diag.getInt("reAcc");
            ioWrite("remoteaccess", "" + n);
        } else
            ioWrite("remoteaccess", "0");
        if (diag.has("sirRfMan")) {
            JSONArray arr = diag.getJSONArray("sirRfMan");
            String s = "";
            // The ids are joined with a leading comma that substring(1) drops; [2,5] gives "2,5".
            if (!(arr.length()==0)) {
                for (int i=0; i<arr.length(); i++)
                    s = s + "," + arr.getInt(i);
                ioWrite("radiohooter.ids", ""+s.substring(1));
                fault=true;
            }
        }

        if (gui) uiSet("fault", "visible", ""+fault);

    } catch (Exception e) {
        throw new Exception(this.name + " - error reading JSON response in general status - " + e.getMessage());
    }
}

/**
 * Updates one area's points from a status or command reply. Groups are named a, b, c, d by array
 * position. The return value is the first non-200 group result that applies to the command, else
 * 200, or null when no group carried a result.
 */
private Integer readAreaStatus(String resp, char cmdGrId) throws Exception {
    Integer insResult = null;
    try {
        JSONObject json = new JSONObject(resp);
        JSONObject result = json.getJSONObject("result");
        JSONObject area = result.getJSONObject("area");

        int areaId = area.getInt("aId");
        Boolean areaEnabled = null;
        Boolean areaTot = null;
        if (area.has("name")) {
            String s = area.getString("name");
            ioWrite("a" + areaId + ".name", s);
            if (gui) uiSet("a" + areaId + ".name", "value", s);
        }
        if (area.has("all")) {
            ioWrite("a" + areaId + ".alarmgroups", Log.decodeBitmapGroups(area.getInt("all")));
        }
        if (area.has("man")) {
            ioWrite("a" + areaId + ".tampergroups", Log.decodeBitmapGroups(area.getInt("man")));
        }
        if (area.has("pre")) {
            ioWrite("a" + areaId + ".prealarmgroups", Log.decodeBitmapGroups(area.getInt("pre")));
        }
        if (area.has("acc")) {
            ioWrite("a" + areaId + ".blindgroups", Log.decodeBitmapGroups(area.getInt("acc")));
        }

        if (area.has("grps")) {
            char grId='a';
            JSONArray ar = area.getJSONArray("grps");
            JSONObject obj;
            for (int i = 0; i < ar.length(); i++) {
                obj = ar.getJSONObject(i);
                if (obj.has("name")) {
                    String name = obj.getString("name");
                    ioWrite("a" + areaId + ".group."+grId+".name", name);
                    if (gui) uiSet("a"+areaId+".group."+grId+".name", "value", name);
                }
                int en=0;
                if (obj.has("en")) {
                    en = obj.getInt("en");
                    // areaEnabled becomes true if any group has en 1, false if every group that
                    // reports en has 0, and stays null, so nothing is written, if no group reports
                    // it.
                    if (en == 1) areaEnabled = true;
                    else if (areaEnabled == null) areaEnabled = false;

                    ioWrite("a" + areaId + ".group."+grId+".en", ""+en);
                    if (gui) uiSet("a"+areaId+".group."+grId+".en", "visible", ""+(en==1));
                }
                if (obj.has("ins")) {
                    int res200 = 200;
                    boolean isCmdResp = obj.has("result");
                    // Command replies carry a per-group "result"; for a whole-area command
                    // (cmdGrId 0) every group's result counts, for a group command only the
                    // matching letter.
                    if (isCmdResp && (cmdGrId==0 || cmdGrId==grId)) {
                        res200 = obj.getInt("result");
                        if (insResult==null || insResult == 200)
                            insResult = res200;
                    }

                    // A group whose command was refused keeps its previous ins point unchanged.
                    if (res200==200) {
                        int ins = obj.getInt("ins");
                        // In status replies, one enabled group at 0 forces area "ins" to 0 for
                        // good, while any enabled group at a non-zero value sets armed. Groups a=1
                        // and b=0 give area ins "0" but armed true.
                        if (!isCmdResp && en==1) {
                            if (ins == 0) areaTot = false;
                            else {
                                armed=true;
                                if (areaTot == null) areaTot = true;
                            }
                        }
                        ioWrite("a" + areaId + ".group."+grId+".ins", ""+ins);
                        if (gui) uiSet("a"+areaId+".group."+grId+".ins", "visible", ""+(ins==1));
                    }
                }
                grId++;
            }
            if (areaEnabled != null) {
                ioWrite("a" + areaId + ".en", areaEnabled?"1":"0");
                if (gui) uiSet("a" + areaId + ".en", "visible", ""+areaEnabled);
            }
            if (areaTot != null) {
                ioWrite("a" + areaId + ".ins", areaTot? "1":"0");
                if (gui) uiSet("a" + areaId + ".ins", "visible", ""+areaTot);
            }

        } else if (firstloop) {
            areas.remove(areaId);
            if (gui) {
                uiSet("a"+areaId+".en","visible", "false");
                uiSet("a"+areaId+".ins","visible", "false");
                for (char grId='a'; grId<='d'; grId++) {
                    uiSet("a"+areaId+".group."+grId+".en", "visible", "false");
                    uiSet("a"+areaId+".group."+grId+".ins", "visible", "false");
                }
            }
        }
    } catch (Exception e) {
        throw new Exception(this.name + " - error reading JSON response in area status - " + e.getMessage());
    }
    return insResult;
}

private void readOutputStatus(String resp) throws Exception {
    try {
        JSONObject json = new JSONObject(resp);
        JSONObject result = json.getJSONObject("result");
        JSONObject cnfOut = result.getJSONObject("cnfOut");
        JSONArray outputs = cnfOut.getJSONArray("out");

        // Array position i maps to point "o<i+1>"; zero entries are skipped and other values are
        // written in hex, so 17 at index 0 writes "11" to o1.status.
        for (int i=0; i < outputs.length(); i++) {
            int status = outputs.getInt(i);
            if (status != 0){
                String hexVal = Integer.toHexString(status);
                ioWrite("o"+(i+1)+".status", hexVal);
            }
        }

    } catch (Exception e) {
        throw new Exception(this.name + " - error reading JSON response in output status - " + e.getMessage());
    }
}

private void readZoneNames(String resp) throws Exception {
    try {
        JSONObject json = new JSONObject(resp);
        JSONObject result = json.getJSONObject("result");
        JSONArray zoneNames = result.getJSONArray("zoneNames");

        for (int i=0; i < zoneNames.length(); i++) {
            JSONObject zone = zoneNames.getJSONObject(i);
            // Zone indexes from the panel start at 0; index 4 with name "Door" becomes z5, and an
            // "e" field adds a z5e entry.
            String id = "z"+(zone.getInt("i")+1);
            String name = zone.getString("n");
            zones.put(id, name);
            ioWrite(id+".name", name);

            String nameExt = zone.optString("e",null);
            if (nameExt != null) {
                zones.put(id+"e", nameExt);
                ioWrite(id+"e"+".name", nameExt);
            }
        }
    } catch (Exception e) {
        throw new Exception(this.name + " - error reading JSON response in zone names response - " + e.getMessage());
    }
}

/**
 * Decodes each zone's raw status into per-zone points and the combined alarm and alarm-memory
 * flags, and builds the wired and radio label lists. A status of 0 is skipped entirely: no points,
 * no label and no stored status.
 */
private void readZoneStatus(String resp) throws Exception {
    try {
        JSONObject json = new JSONObject(resp);
        JSONObject result = json.getJSONObject("result");
        JSONObject cnfZone = result.getJSONObject("cnfZone");
        int numWiredZone = cnfZone.getInt("nZf");
        JSONArray zoneArray = cnfZone.getJSONArray("zone");

        String id;
        int status;
        Integer prevStatus;
        StringBuilder labelsZf = new StringBuilder();
        StringBuilder labelsZr = new StringBuilder();
        StringBuilder labels;
        String name, nameExt;
        boolean changed=false;
        boolean alarm = false;
        boolean alarmMem = false;
        for (int i=0; i < zoneArray.length(); i++) {
            status = zoneArray.getInt(i);
            if (status != 0){
                int zBypass=0, zTamper=0, zOpen=0, zAlarm=0, zAlarmMem=0;
                id = "z"+(i+1);

                // The combined flags are rebuilt from every non-zero zone on each call, whether or
                // not that zone changed.
                if (status >= 0x20 && status <= 0x23)
                    alarmMem = true;
                else if (status >= 0x40 && status <= 0x43)
                    alarm = true;

                prevStatus = zonesStatus.put(id, status);
                if (prevStatus==null || prevStatus != status) {
                    changed=true;
                    // The low bits of the open, alarm-memory and alarm ranges give zOpen; 0x42
                    // gives zAlarm 1 and zOpen 2, and 0x13 gives zOpen 3 with no alarm.
                    if (status == 0x01) {zBypass = 1;}
                    else if (status == 0x03) {zTamper = 1;}
                    else if (status >= 0x11 && status <= 0x13) {zOpen = status - 0x10;}
                    else if (status >= 0x20 && status <= 0x23) {zAlarmMem = 1; zOpen = status - 0x20;}
                    else if (status >= 0x40 && status <= 0x43) {zAlarm = 1; zOpen = status - 0x40;}

                    ioWrite(id + ".bypass", ""+zBypass);
                    ioWrite(id + ".tamper", ""+zTamper);
                    ioWrite(id + ".open", ""+zOpen);
                    ioWrite(id + ".alarm", ""+zAlarm);
                    ioWrite(id + ".alarm.memory", ""+zAlarmMem);
                }

                if (gui) {
                    // The first nZf entries are wired zones and the rest radio zones; each label
                    // is "name|image", with a second label for an extension name.
                    if (i < numWiredZone) labels = labelsZf;
                    else labels = labelsZr;

                    name = zones.get(id);
                    if (name==null) name="Zone " + (i+1);
                    labels.append(',').append(name).append('|').append(zoneStatusToImg(status, false));
                    nameExt = zones.get(id+"e");
                    if (nameExt!=null)
                        labels.append(',').append(nameExt).append('|').append(zoneStatusToImg(status, true));
                }
            }
        }

        ioWrite("alarm", alarm?"1":"0");
        ioWrite("alarm.memory", alarmMem?"1":"0");

        // The lists are pushed only when some zone's status changed since the last call.
        if (gui && changed) {
            if (labelsZf.length()>0) uiSet("zones.wired.list", "labels", labelsZf.substring(1));
            if (labelsZr.length()>0) uiSet("zones.radio.list", "labels", labelsZr.substring(1));
            uiSet("alarm", "visible", alarm?"true":"false");
            uiSet("alarm.memory", "visible", alarmMem?"true":"false");
        }
    } catch (Exception e) {
        throw new Exception(this.name + " - error reading JSON response in zone status - " + e.getMessage());
    }
}

/**
 * Chooses the image for one zone label. Bypass and tamper use fixed images. In the alarm and open
 * ranges, a low nibble of 3 marks both entries, 1 only the main entry and 2 only the extension.
 * For example, 0x12 shows open for the extension and resting for the main entry, and 0x20 falls
 * through to resting.
 */
private String zoneStatusToImg(int status, boolean ext) {
    if (status == 0x01)
        return "zona_esclusa.png";
    if (status == 0x03)
        return "zona_in_manomissione.png";
    if (status >= 0x40 && status <= 0x43) {
        int intExt = status & 0x0F;
        if (intExt == 3 || (intExt == 1 && !ext) || (intExt == 2 && ext))
            return "zona_in_allarme.png";
    } else if (status >= 0x11 && status <= 0x13 || status >= 0x21 && status <= 0x23) {
        int intExt = status & 0x0F;
        if (intExt == 3 || (intExt == 1 && !ext) || (intExt == 2 && ext))
            return "zona_aperta.png";
    }
    return "zona_a_riposo.png";
}

/**
 * Pages backwards through the panel's records five at a time from index 1 until it meets
 * mostRecentLog. With no marker it reads all 400 records: 80 requests for ri 1, 6, ..., 396.
 */
private void readRecordLog() throws Exception {
    int logStart=1, increment=5;
    Log firstLog=null;
    boolean stop=false;
    templogs.clear();
    while(!stop && logStart <= DEFAULTLOGSIZE) {
        synchronized (this) {
            httpResp = urlPost("http://" + host + "/sett/jsonrpc.json", "application/json", prepareStatusRequest("m_q_get_rec", logStart + "", increment), username, password);
            if (httpResp == null)
                throw new Exception(this.name + " - error in HTTP POST request - mQgetObj");
            else if (!httpResp.startsWith("200"))
                throw new Exception(this.name + " - " + httpResp.substring(4));

            try {
                JSONObject json = new JSONObject(httpResp.substring(4));
                JSONObject result = json.getJSONObject("result");
                JSONArray recs = result.getJSONArray("rec");

                JSONObject rec;
                JSONArray recInfo;
                for (int i = 0; i < recs.length(); i++) {
                    rec = recs.getJSONObject(i);
                    recInfo = rec.getJSONArray("r");
                    // Record values are copied into a fixed 20-slot array; a longer record throws
                    // inside the try, and the rest of that page is dropped.
                    int[] rawLog = new int[20];
                    for (int j = 0; j < recInfo.length(); j++)
                        rawLog[j] = recInfo.getInt(j);
                    Log log = new Log(rawLog);
                    if (mostRecentLog != null && mostRecentLog.equals(log)) {
                        stop = true;
                        break;
                    }
                    if (logStart == 1 && i==0) firstLog = log;
                    templogs.add(log);
                }

            } catch (Exception e) {
                if (isVerboseLog())
                    errorLog(this.name + " - error reading JSON response in record logs - " + e.getMessage());
            }
        }
        sleep(100);
        logStart += increment;
    }

    // The newest record fetched becomes the new marker; if nothing new was read, the old marker
    // stays.
    if (firstLog!=null)
        mostRecentLog = firstLog;

    writeLogs();
}

private void writeLogs() {
    // Reversed to oldest first, because securityLog prepends and the newest must end at index 0;
    // records that decode to an empty message are skipped.
    Collections.reverse(templogs);
    for (Log log : templogs)
    {
        String msg = log.decodeLogMessage(name);
        if (!msg.isEmpty()) {
            securityLog(log.getTime(), msg);
        }
    }

    // The marker is persisted after logging, so a restart resumes after the last processed record.
    if (mostRecentLog!=null)
        userBase.varSet(lastLogVar, mostRecentLog.writeMostRecentLog());
}


}
