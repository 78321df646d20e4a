/*
 * Connects to an alarm panel over a websocket, polls its state and event log, and turns user
 * interface actions into panel commands. init reads the configuration, restores the stored log,
 * opens the socket and sends a login; loop then requests a read of all items and the latest log
 * entries, refreshes partition and zone widgets and pauses for pollinterval. createJSON builds
 * each request as an insertion-ordered JSONKsenia carrying a CRC_16 field. sendToLares and
 * tryCommandToLares send it and block on readLock or commandLock until flags set outside this
 * class report a reply. user() maps widget ids to command() calls, and security events are kept
 * newest-first in logs and persisted as a session variable.
 */
package drivers.lares4;

import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Driver extends driverBase {
    // Const vars
    public static final int COMMANDSQUEUESIZE = 256; // (2^n)
    public static final boolean SHUTDOWNWHENSLAVE = true;
    public static final int DEFAULTPOLLINTERVAL = 1000;
    public static final int DEFAULTLOGSIZE = 300;
    public static final int WEBSOCKETPORT = 80;
    /**
     * Static, so it holds the prefix of whichever instance ran init most recently; every UI key
     * below is built as this prefix plus a widget id.
     */
    public static String UIPREFIX;

    // UI objects
    public static final String[] WEBOBJECTS = { "lares4" };

    // Private vars
    private String idLogin = "";

    /**
     * readLock and commandLock are the monitors that sendToLares and tryCommandToLares wait on.
     * The three flags are reset to false inside this class and only ever set true from outside it,
     * so the waits end only through those outside writes or a timeout.
     */
    public Object readLock = new Object(); // Threads dialog var
    public Object commandLock = new Object(); // Threads dialog var
    public boolean isStatusOk; // Threads dialog var
    public boolean statusReplied; // Threads dialog var
    public boolean commandOk; // Threads dialog var
    /**
     * firstloop stays true until the first loop() gets past its status read and log read; while it
     * is true and startupevents is false, ioWrite stores values without raising events.
     */
    private boolean startupevents;
    private boolean firstloop = true;
    public boolean gui = true;
    private String name;
    private String username;
    private String password;
    private String host;
    /**
     * Milliseconds slept at the end of each loop(); init only accepts configured values from 1000
     * to 30000.
     */
    private int pollinterval = DEFAULTPOLLINTERVAL;
    private Thread currentThread;
    /**
     * Maximum number of entries kept in logs; securityLog trims the vector to this size after each
     * insert.
     */
    private int logSize = DEFAULTLOGSIZE;
    private Vector<String> logs;
    private String logsVar;
    private String lastLogIndexVar;
    private long lastLogTs = 0;
    private LaresClientEndpoint websocket = null;
    /**
     * Seed 0xFFFF and generator polynomial 0x1021 for CRC_16_calculate.
     */
    private final int SEME_CRC_16_JSON = 65535;
    private final int GEN_POLY_JSON = 4129;
    /**
     * ID of the newest panel log entry already copied into logs. It is persisted under
     * lastLogIndexVar, so a restart does not replay entries that were already shown.
     */
    private int mostRecentLogIndex = 1;
    private ArrayList<String> templogs = new ArrayList<String>();
    /**
     * Holds the entries of the last log reply, newest first as readLogs assumes; readLogs reads it
     * right after sendToLares returns.
     */
    public JSONArray responseLogs;
    /**
     * Number of partitions that the global "armed" command walks through, as IDs 1 to
     * partitionNum.
     */
    public int partitionNum = 1;
    /**
     * UI sessions that have sent events; loop refreshes each one's zone panel. addSession caps the
     * list at 10 entries.
     */
    private ArrayList<String> sessions = new ArrayList<String>();
    private int sessionIndex = 0;
    /**
     * Number of partitions shown and checked in the partition list; init accepts 1 to 30.
     */
    private int maxPartitions = 3;

    // JSON partitions descriptions list
    public HashMap<String, String> partitionsDescs = new HashMap<>();
    // JSON zones descriptions list
    public HashMap<String, String> zonesDescs = new HashMap<>();

    /*
     * Initializes the driver.
     */
    public boolean init(String name, HashMap<String, String> config) {
        try {
            // Initialize the driver instance
            super.init(name);
            // Set global vars
            this.name = name;
            // Written before any UI update, because every uiSet key depends on it.
            UIPREFIX = name + ".";

            // Get driver options values
            // host
            try {
                // The name is resolved and then replaced by its host name, with the fixed
                // websocket port appended, e.g. "panel.local:80"; an unresolvable or missing host
                // aborts init.
                InetAddress inet = InetAddress.getByName(config.get("host"));
                host = inet.getHostName() + ":" + WEBSOCKETPORT;
            } catch (Exception e) {
                throw (new Exception(name + ": ioServersOption format error [" + name + "] - host ignored"));
            }
            // user
            username = config.get("user");
            if (username == null) {
                messageLog(name + ": username ignored");
            }
            // password
            password = config.get("password");
            if (password == null) {
                messageLog(name + ": password ignored");
            }
            // startupevents
            startupevents = Boolean.parseBoolean(config.get("startupevents"));
            // gui
            if (config.containsKey("gui")) {
                gui = Boolean.parseBoolean(config.get("gui"));
            }
            // pollinterval
            int timer = 0;
            try {
                // A missing key passes null here, and parseInt throws, so an absent option is
                // logged as ignored and the default stays.
                timer = Integer.parseInt(config.get("pollinterval"));
                // Out-of-range values are dropped silently, without a log message, keeping
                // DEFAULTPOLLINTERVAL.
                if ((timer >= 1000) && (timer <= 30000)) {
                    pollinterval = timer;
                }
            } catch (Exception e) {
                messageLog(name + ": " + "pollinterval ignored");
            }
            // logsize
            try {
                int n = Integer.parseInt(config.get("logsize"));
                // Zero is accepted and makes securityLog discard every entry right after adding
                // it.
                if (n >= 0) {
                    logSize = n;
                }
            } catch (Exception e) {
                messageLog(name + ": " + "logsize ignored");
            }
            // maxpartitions
            try {
                int n = Integer.parseInt(config.get("maxpartitions"));
                if ((n >= 1) && (n <= 30)) {
                    maxPartitions = n;
                }
            } catch (Exception e) {
                messageLog(name + ": " + "maxpartitions ignored");
            }

            // Load stored logs
            loadLogs();

            // Open websocket
            try {
                Map<String, String> httpHeaders = new HashMap<>();
                // The subprotocol header the panel's websocket endpoint is opened with; it is
                // passed to LaresClientEndpoint together with the URI.
                httpHeaders.put("Sec-WebSocket-Protocol", "KS_WSOCK");
                websocket = new LaresClientEndpoint(this, new URI("ws://" + host + "/KseniaWsock/"),
                        httpHeaders);
                // connectBlocking waits for the handshake; a false result is turned into an
                // exception so the outer catch reports it.
                if (!websocket.connectBlocking()) {
                    throw new Exception("connection failed");
                }
            } catch (Exception e) {
                throw (new Exception("websocket connection error - " + e.getMessage()));
            }

            // Authenticate
            JSONKsenia json = createJSON("login", null, null, "USER");
            try {
                sendToLares(json);
            } catch (Exception e) {
                throw (new Exception("login error"));
            }

            messageLog(name + " - driver started | username: " + username + " | password: ********"
                    + " | startupevents: " + startupevents + " | pollinterval: " + pollinterval);

            return true;
        } catch (Exception e) {
            // Any failure above ends up here; end() still runs, so the connection is marked
            // offline and an open socket is closed.
            errorLog("Initialization failed - " + name + " - " + e.getLocalizedMessage());
            end();
            return false;
        }
    }

    /*
     * Main loop.
     */
    public boolean loop() {
        // Recorded so that command(), running on another thread, can interrupt this thread after a
        // successful command.
        currentThread = Thread.currentThread();
        try {
            // A READ of every item; if no successful reply arrives within 15 seconds, sendToLares
            // throws and this iteration returns false.
            JSONKsenia json = createJSON("read", null, null, "ALL");
            sendToLares(json);

            // Read logs
            readLogs();

            // UI
            // Set partition and zone statuses
            updatePartitionsUIStatus();
            // The list is copied under its lock so addSession can run from user() while the zone
            // panels are being refreshed.
            ArrayList<String> sessionsCopy;
            synchronized (sessions) {
                sessionsCopy = new ArrayList<String>(sessions);
            }
            for (String session : sessionsCopy) {
                updateZoneUIStatuses(session);
            }
            // Get logs
            StringBuilder s = new StringBuilder();
            // Rebuilt on each pass from the stored entries, each followed by a line break, and
            // pushed to the "log" widget's text.
            for (String log : logs) {
                s.append(log + "<br>");
            }
            userBase.uiSet(UIPREFIX + "log", "text", s.toString());

            // Driver goes online at startup
            if (firstloop) {
                // Cleared before ioWrite, so the "online" value is written with events whatever
                // startupevents says.
                firstloop = false;
                ioWrite("connection", "online");
                securityLog("RALDABEX ONLINE");

                // Hides the offline indicator and panel; end() shows them again.
                userBase.uiSet(UIPREFIX + "connection.online", "visible", "false");
                userBase.uiSet(UIPREFIX + "connection.panel", "visible", "false");
            }

            // UI
            if ((lastLogTs != 0) && (System.currentTimeMillis() > lastLogTs + 5000)) {
                // The single-line latest-event widget is blanked once 5 seconds have passed since
                // securityLog last filled it.
                uiSet("log0", "value", "");
                lastLogTs = 0;
            }

            // Pause
            sleep(pollinterval);
            return true;
        } catch (Exception e) {
            // The error is logged only in verbose mode; the 1 second pause keeps a dead connection
            // from spinning the loop.
            if (isVerboseLog()) {
                errorLog(name + ": Loop failed - " + e.getMessage());
            }
            sleep(1000);
            return false;
        }
    }

    /*
     * Terminates the driver.
     */
    public boolean end() {

        // Driver goes offline at shutdown
        String conn = userBase.ioGet(name + ".connection");
        // Skipped when the connection value already reads "offline", so repeated end() calls add
        // only one OFFLINE security entry.
        if (conn == null || !conn.equals("offline")) {
            ioWrite("connection", "offline");
            securityLog("RALDABEX OFFLINE");

            userBase.uiSet(UIPREFIX + "connection.online", "visible", "true");
            userBase.uiSet(UIPREFIX + "connection.panel", "visible", "true");

        }

        try {
            // Exceptions are swallowed, which covers a null websocket when init failed before the
            // socket was created.
            websocket.closeBlocking();
        } catch (Exception e) {
        }

        return true;
    }

    /*
     * Handles user interface events.
     */
    public String user(String session, String user, String id, HashMap<String, String> fields) {
        // Each session that sends an event is remembered so loop() keeps its zone panel up to
        // date.
        addSession(session);

        // A return of "!" marks the event as handled; unknown ids fall through to "".
        if (id.equals("partitions.armed.1")) {
            command("armed", "1");
            return "!";
        } else if (id.equals("partitions.armed.0")) {
            command("armed", "0");
            return "!";
        } else if (id.startsWith("partitions.list")) {
            // Takes the third dot-separated part as the partition number, e.g. "partitions.list.3"
            // gives "3"; an id with fewer parts throws.
            String num = id.split("\\.")[2];

            // The selected number is kept per session so the later subpartition.armed events know
            // which partition to address.
            userBase.uiSet(session, UIPREFIX + "partition.internal", num);

            String desc = num;
            if (partitionsDescs.containsKey(num)) {
                desc = partitionsDescs.get(num);
            }

            userBase
                    .uiSet(session, UIPREFIX + "partition.sel.name", "value", "Partition " + desc);
            userBase.uiSet(session, UIPREFIX + "partition.sel.cont", "visible", "true");

            return "!";
        } else if (id.equals("partition.sel.close")) {
            userBase.uiSet(session, UIPREFIX + "partition.sel.cont", "visible", "false");

            return "!";
        } else if (id.equals("subpartition.armed.1")) {
            // Reads the partition chosen earlier in this session, e.g. "2" becomes the command
            // name "p2.armed".
            String partition = userBase.uiGet(session, UIPREFIX + "partition.internal");
            command("p" + partition + ".armed", "1");

            return "!";
        } else if (id.equals("subpartition.armed.0")) {
            String partition = userBase.uiGet(session, UIPREFIX + "partition.internal");
            command("p" + partition + ".armed", "0");

            return "!";
        } else if (id.startsWith("zones.list")) {
            // Same parsing as the partition list, e.g. "zones.list.7" selects zone "7" for this
            // session.
            String num = id.split("\\.")[2];

            userBase.uiSet(session, UIPREFIX + "zone.internal", num);

            String desc = num;
            if (zonesDescs.containsKey(num)) {
                desc = zonesDescs.get(num);
            }

            userBase.uiSet(session, UIPREFIX + "zone.sel.name", "value", "Zone " + desc);
            userBase.uiSet(session, UIPREFIX + "zone.sel.cont", "visible", "true");
            // Refreshes the zone labels at once instead of waiting for the next loop() pass.
            updateZoneUIStatuses(session);
            return "!";
        } else if (id.equals("zone.sel.close")) {
            userBase.uiSet(session, UIPREFIX + "zone.sel.cont", "visible", "false");

            return "!";
        } else if (id.equals("zone.sel.bypass")) {
            String zone = userBase.uiGet(session, UIPREFIX + "zone.internal");
            command("z" + zone + ".bypass", "1");

            return "!";
        } else if (id.equals("zone.sel.unbypass")) {
            String zone = userBase.uiGet(session, UIPREFIX + "zone.internal");
            command("z" + zone + ".bypass", "0");

            return "!";
        } else {
            // An empty string tells the caller the event was not handled here.
            return "";
        }
    }

    /*
     * Sends a command to the device.
     */
    public void command(String name, String value) {
        JSONKsenia msg = null;
        try {
            // The name selects the request shape: "armed" for all partitions, "p<id>.armed",
            // "z<id>.bypass", "o<id>" for outputs and "s<id>" for scenarios; any other name is
            // ignored.
            if (name.equals("armed")) {
                JSONKsenia json = new JSONKsenia();
                // One JSONKsenia is reused; each pass overwrites ID and MOD, so e.g. with
                // partitionNum 2 the partitions are armed in turn as "1" and then "2". Value "1"
                // maps to MOD "I", anything else to "D".
                for (int i = 0; i < partitionNum; i++) {
                    json.put("ID", String.valueOf(i + 1));
                    json.put("MOD", value.equals("1") ? "I" : "D");

                    msg = createJSON("command", json, "PARTITION", "CMD_ARM_PARTITION");

                    boolean cmd = false;
                    // Each partition gets up to five attempts 100 ms apart; if one partition still
                    // fails, the remaining partitions are not sent.
                    for (int j = 0; j < 5; j++) {
                        if (tryCommandToLares(msg)) {
                            cmd = true;
                            break;
                        }
                        sleep(100);
                    }
                    if (!cmd) {
                        throw new Exception("error arming/disarming all partitions");
                    }
                }

                try {
                    // Interrupts the thread recorded by loop(); the empty catch covers a null
                    // field when loop() has not run yet.
                    currentThread.interrupt();
                } catch (Exception e) {
                }

                return;
            } else if (name.startsWith("p") && name.endsWith("armed")) {
                // For "p4.armed", fields[0] is "p4", and dropping its first character leaves the
                // ID "4".
                String[] fields = name.split("\\.");
                String id = fields[0].substring(1);
                JSONKsenia json = new JSONKsenia();
                json.put("ID", id);
                json.put("MOD", value.equals("1") ? "I" : "D");

                msg = createJSON("command", json, "PARTITION", "CMD_ARM_PARTITION");
            } else if (name.startsWith("z") && name.endsWith("bypass")) {
                String[] fields = name.split("\\.");
                String id = fields[0].substring(1);
                JSONKsenia json = new JSONKsenia();
                json.put("ID", id);
                json.put("BYP", value.equals("1") ? "ON" : "OFF");

                msg = createJSON("command", json, "ZONE", "CMD_BYP_ZONE");
            } else if (name.startsWith("o")) {
                String id = name.substring(1);
                JSONKsenia json = new JSONKsenia();
                json.put("ID", id);
                json.put("STA", value.equals("1") ? "ON" : "OFF");

                msg = createJSON("command", json, "OUTPUT", "CMD_SET_OUTPUT");
            } else if (name.startsWith("s")) {
                // Scenarios only run on value "1"; any other value returns without sending.
                if (!value.equals("1")) {
                    return;
                }

                String id = name.substring(1);
                JSONKsenia json = new JSONKsenia();
                json.put("ID", id);

                msg = createJSON("command", json, "SCENARIO", "CMD_EXE_SCENARIO");
            } else {
                return;
            }

            // Same retry rule as the global arm: five attempts, 100 ms apart, and only a success
            // interrupts the polling thread.
            for (int i = 0; i < 5; i++) {
                if (tryCommandToLares(msg)) {
                    try {
                        currentThread.interrupt();
                    } catch (Exception e) {
                    }

                    return;
                }
                sleep(100);
            }

            throw new Exception("error executing command");
        } catch (Exception e) {
            errorLog(this.name + " - command error - " + name + ": " + value + " - " + e.getMessage());
        }
    }

    /*
     * Sends an I/O data.
     */
    @Override()
    protected void ioWrite(String name, String value) {
        // Suppresses events for writes made before the first loop completes, unless startupevents
        // is set in the configuration.
        if (firstloop && !startupevents) {
            super.ioWriteNoEvents(name, value);
        } else {
            super.ioWrite(name, value);
        }
    }

    /*
     * Sends an I/O data forcing its acceptance.
     */
    @Override()
    protected void ioWriteForced(String name, String value) {
        super.ioWriteForced(name, value);
    }

    // **********************************************************************
    // High level functions
    // **********************************************************************

    /*
     * Load logs from session
     */
    @SuppressWarnings("unchecked")
    private void loadLogs() {
        // Both variable names embed the driver name, so several instances keep separate logs and
        // log indexes.
        logsVar = "__RALDABEX__LARES4_" + this.name + ".log!";
        lastLogIndexVar = "__RALDABEX__LARES4_" + this.name + ".last_log_index!";

        ObjectInputStream ois = null;
        try {
            String s = userBase.varGet(logsVar);
            if (s == null) {
                logs = new Vector<String>(logSize);
            }
            byte[] data = Base64.decodeBase64(s);
            ois = new ObjectInputStream(
                    new ByteArrayInputStream(data));
            // The stored text is Base64 of a Java-serialized Vector; a missing or unreadable value
            // falls to the catch below.
            logs = (Vector<String>) ois.readObject();
        } catch (Exception e) {
            // Any failure starts with an empty log, with capacity logSize.
            logs = new Vector<String>(logSize);
        } finally {
            try {
                ois.close();
            } catch (Exception e) {
            }
        }

        String ind = userBase
                .varGet(lastLogIndexVar);
        if (ind != null) {
            // Restores the newest panel log ID already shown; without a stored value the default
            // of 1 stays.
            mostRecentLogIndex = Integer.parseInt(ind);
        }
    }

    /*
     * Security logging
     */
    void securityLog(String event) {
        String message = event;

        raldabex.securityLog(name + " - " + message);

        // end() called from an init that failed before loadLogs reaches this point with logs still
        // null; the event is then only passed to raldabex.securityLog.
        if (logs == null) {
            return;
        }

        // Update GUI log
        String guiEntry = "<div style=\"font-size:17px\">" + escapeHtml(message) + "</div>";
        // New entries go to index 0, so the vector is ordered newest first.
        logs.add(0, guiEntry);
        // Drops the oldest entries from the tail, e.g. with logSize 300 the 301st entry at index
        // 300 is removed.
        while (logs.size() > logSize) {
            logs.remove(logSize);
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < logs.size(); i++) {
            guiEntry = logs.get(i);
            text.append("<div style=\"padding:3px\">" + guiEntry + "</div>");
        }
        // The full list goes to the "log" widget and the bare message to "log0", which loop()
        // clears 5 seconds after lastLogTs.
        uiSet("log", "value", text.toString());
        uiSet("log0", "value", message);

        lastLogTs = System.currentTimeMillis();

        // Save logs to session vars
        saveLogs();
    }

    /*
     * Update logs to session vars
     */
    private void saveLogs() {
        ByteArrayOutputStream out = null;
        ObjectOutputStream oos = null;
        try {
            out = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(out);
            // The whole vector is written on every new entry, so the stored copy always matches
            // the last displayed list; failures are ignored.
            oos.writeObject(logs);
            userBase.varSet(logsVar,
                    new String(Base64.encodeBase64(out.toByteArray())));
        } catch (Exception e) {
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                oos.close();
            } catch (Exception e) {
            }
        }
    }

    /*
     * JSONObject with insertion order
     */
    private class JSONKsenia extends JSONObject {
        @Override
        public JSONObject put(String key, Object value) throws JSONException {

            try {
                // Reads the private "map" field of JSONObject through reflection so its storage
                // can be swapped.
                Field map = JSONObject.class.getDeclaredField("map");
                map.setAccessible(true);

                Object mapValue = map.get(this); // Could be null

                // On a new object the field is not a LinkedHashMap, so it is replaced before the
                // first key is stored and nothing is lost; later puts keep it. Keys then serialize
                // in insertion order, which createJSON's CRC relies on.
                if (!(mapValue instanceof LinkedHashMap)) {
                    map.set(this, new LinkedHashMap<String, Object>()); // Creates a LinkedHashMap
                                                                        // instead of hash map
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return super.put(key, value);
        }
    }

    /*
     * Calculate CRC-16
     */
    private String CRC_16_calculate(byte[] data) {
        // Processes each byte most significant bit first: the CRC shifts left, the data bit enters
        // at bit 0, and the polynomial is XORed in when a 1 was shifted out of bit 15.
        int dataLen = data.length;
        int dataPos = 0, bitsMask, calculationCrc;
        boolean oldCarry;

        calculationCrc = SEME_CRC_16_JSON;
        while (dataLen > 0) {
            for (bitsMask = 0x80; bitsMask > 0; bitsMask >>= 1) {

                // Bit 15 is tested before the shift, because the int keeps growing past 16 bits
                // and the mask below trims it only at the end.
                oldCarry = (calculationCrc & 32768) != 0;
                calculationCrc <<= 1;
                if ((data[dataPos] & bitsMask) != 0) {
                    calculationCrc++;
                }
                if (oldCarry) {
                    calculationCrc ^= GEN_POLY_JSON;
                }
            }
            dataLen -= 1;
            dataPos += 1;
        }

        // Only the low 16 bits count, printed as lowercase hex padded to four digits, e.g. 0xab
        // becomes "0x00ab".
        String num = Integer.toHexString(calculationCrc & 65535);
        if (num.length() == 1) {
            num = "000" + num;
        } else if (num.length() == 2) {
            num = "00" + num;
        } else if (num.length() == 3) {
            num = "0" + num;
        }

        return ("0x" + num);
    }

    private JSONKsenia createJSON(String cmd, JSONObject pay, String payName, String cmdType) throws Exception {
        try {
            JSONKsenia json = new JSONKsenia();

            // Insertion order fixes the field order in the output: SENDER, RECEIVER, CMD, ID,
            // PAYLOAD_TYPE, PAYLOAD, TIMESTAMP and last CRC_16.
            json.put("SENDER", "0");
            json.put("RECEIVER", "");

            JSONKsenia payload = new JSONKsenia();

            if (cmd.equals("login")) {
                json.put("CMD", "LOGIN");
                json.put("ID", "0");
                json.put("PAYLOAD_TYPE", cmdType);

                // The login payload has only PIN; read, command and logs requests carry ID_LOGIN,
                // which stays empty until setIdLogin is called.
                payload.put("PIN", password);
            } else if (cmd.equals("read")) {
                json.put("CMD", "READ");
                json.put("ID", "0");
                json.put("PAYLOAD_TYPE", cmdType);

                payload.put("ID_LOGIN", idLogin);

                JSONArray range = new JSONArray();
                range.put("ALL");
                range.put("ALL");
                payload.put("ID_ITEMS_RANGE", range);
            } else if (cmd.equals("command")) {
                json.put("CMD", "CMD_USR");
                json.put("ID", "0");
                json.put("PAYLOAD_TYPE", cmdType);

                payload.put("ID_LOGIN", idLogin);
                payload.put("PIN", password);
                payload.put(payName, pay);
            } else if (cmd.equals("logs")) {
                json.put("CMD", "LOGS");
                json.put("ID", "0");
                json.put("PAYLOAD_TYPE", cmdType);

                payload.put("ID_LOGIN", idLogin);
                payload.put("PIN", password);
                payload.put("ID_LOG", "USER");
                payload.put("ITEMS_LOG", String.valueOf(300));
            }

            json.put("PAYLOAD", payload);
            json.put("TIMESTAMP", String.valueOf(System.currentTimeMillis()));

            // The CRC covers the serialized text up to the CRC value: the closing brace is removed
            // and ,"CRC_16" appended, e.g. {"A":"1"} becomes {"A":"1","CRC_16".
            String data = json.toString().substring(0, json.toString().length() - 1) + ",\"CRC_16\"";

            String crc_16 = CRC_16_calculate(data.getBytes());
            // Added last so it also appears last in the serialized message.
            json.put("CRC_16", crc_16);

            return json;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

    }

    /**
     * Stores the login identifier that createJSON puts into ID_LOGIN of later requests.
     */
    public void setIdLogin(String id) {
        this.idLogin = id;
    }

    private void sendToLares(JSONKsenia json) throws Exception {
        // Reset before sending, so a stale success from an earlier request cannot satisfy this
        // one.
        isStatusOk = false;
        synchronized (readLock) {
            // Cleared inside the lock before sending, so a reply counts only once this request has
            // been sent.
            statusReplied = false;
            websocket.send(json.toString());
            // a command's interrupt() may wake this thread before the reply: wait on for the reply
            for (long end = System.currentTimeMillis() + 15000; !statusReplied && System.currentTimeMillis() < end;)
                try { readLock.wait(Math.max(1, end - System.currentTimeMillis())); } catch (InterruptedException e) { }
        }
        // Also thrown when 15 seconds pass without a reply.
        if (!isStatusOk) {
            throw new Exception("error retrieving device status");
        }
    }

    private boolean tryCommandToLares(JSONKsenia json) throws Exception {
        // Unlike sendToLares, a single wait is made; any notify or the 15 second timeout ends it,
        // and the result is whatever commandOk holds then.
        commandOk = false;
        synchronized (commandLock) {
            websocket.send(json.toString());
            commandLock.wait(15000);
        }

        if (!commandOk) {
            return false;
        }

        return true;
    }

    private void readLogs() throws Exception {
        // Cleared on each call so only the entries found in this pass are written.
        templogs.clear();

        JSONKsenia json = createJSON("logs", null, null, "GET_LAST_LOGS");
        sendToLares(json);

        // Find new
        int startIndex = -1;
        // Entries are assumed newest first; startIndex ends as the position of the oldest new
        // entry. E.g. IDs 105, 104, 103, 100 with mostRecentLogIndex 103 give startIndex 1.
        for (int i = 0; i < responseLogs.length(); i++) {
            JSONObject jsonLog = responseLogs.getJSONObject(i);
            int logIndex = Integer.parseInt(jsonLog.getString("ID"));
            if (logIndex > mostRecentLogIndex) {
                startIndex++;
            } else {
                break;
            }
        }
        // -1 means the first entry is not newer than the last one shown, so nothing is added.
        if (startIndex < 0) {
            return;
        }

        // Add new logs
        for (int i = startIndex; i >= 0; i--) {
            // Walking from startIndex down to 0 adds the oldest first, e.g. 104 then 105; since
            // securityLog inserts at the top, 105 ends up first.
            JSONObject jsonLog = responseLogs.getJSONObject(i);
            int logIndex = Integer.parseInt(jsonLog.getString("ID"));
            if (logIndex > mostRecentLogIndex) {
                String time = jsonLog.getString("DATA") + " " + jsonLog.getString("TIME");
                String msg = replaceSpecialChars(jsonLog.getString("EV") + " - " + jsonLog.getString("I1"));
                templogs.add(time + " - " + msg);
            }
        }

        if (startIndex > -1) {
            // The first entry holds the newest ID, 105 in the example, which becomes the new mark.
            mostRecentLogIndex = Integer.parseInt(responseLogs.getJSONObject(0).getString("ID"));
        }

        writeLogs();
    }

    private void writeLogs() {
        // Each entry goes through securityLog, so it is shown, persisted and passed to
        // raldabex.securityLog.
        for (String log : templogs) {
            securityLog(log);
        }

        // Stored after the entries so the next load starts after them.
        userBase
                .varSet(lastLogIndexVar, "" + mostRecentLogIndex);
    }

    private String replaceSpecialChars(String s) throws UnsupportedEncodingException {
        // Panel text is URL-decoded, so "%20" and "+" become spaces; a malformed "%" sequence
        // throws and fails this loop pass.
        return URLDecoder.decode(s, "UTF-8");
    }

    private static String escapeHtml(String s) {
        // Null gives an empty string; the five HTML-sensitive characters are replaced, everything
        // else is copied as is.
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public boolean isDriverInVerboseLog() {
        return isVerboseLog();
    }

    private void addSession(String session) {
        synchronized (sessions) {
        if (sessions.contains(session)) {
            return;
        }

        // sessionIndex wraps at 10, so the 11th distinct session overwrites slot 0, the 12th slot
        // 1, and so on.
        if (sessionIndex >= 10) {
            sessionIndex = 0;
        }

        // Keeps at most 10 sessions, replacing the oldest ones
        if (sessionIndex < sessions.size()) {
            // While fewer than 10 sessions are stored, sessionIndex equals the list size and
            // entries are appended; after wrapping, existing slots are overwritten.
            sessions.set(sessionIndex++, session);
        } else {
            sessions.add(sessionIndex++, session);
        }
        }
    }

    private void updatePartitionsUIStatus() {
        // The tamper and alarm labels are shown if any partition from 1 to maxPartitions reads
        // "1"; the scan stops at the first hit.
        boolean tamper = false;
        for (int i = 1; i <= maxPartitions; i++) {
            String tmp = userBase.ioGet(name + ".p" + i + ".tamper");
            if ((tmp != null) && tmp.equals("1")) {
                tamper = true;
                break;
            }
        }
        if (tamper) {
            userBase.uiSet(UIPREFIX + "partition.tamper.mem.label.1", "visible",
                    "true");
        } else {
            userBase.uiSet(UIPREFIX + "partition.tamper.mem.label.1", "visible",
                    "false");
        }

        boolean alarm = false;
        for (int i = 1; i <= maxPartitions; i++) {
            String alm = userBase.ioGet(name + ".p" + i + ".alarm");
            if ((alm != null) && alm.equals("1")) {
                alarm = true;
                break;
            }
        }
        if (alarm) {
            userBase.uiSet(UIPREFIX + "partition.alarm.mem.label.1", "visible",
                    "true");
        } else {
            userBase.uiSet(UIPREFIX + "partition.alarm.mem.label.1", "visible",
                    "false");
        }

        // Builds comma-prefixed lists, e.g. maxPartitions 3 gives values "1,2,3" and three labels
        // with a lock or unlock icon and the partition description.
        String partVals = "";
        String partLabs = "";
        for (int i = 1; i <= maxPartitions; i++) {
            partVals += "," + i;

            String armed = userBase.ioGet(name + ".p" + i + ".armed");
            String descInt = String.valueOf(i);
            if (partitionsDescs.containsKey(descInt)) {
                descInt = partitionsDescs.get(descInt);
            }

            if ((armed != null) && armed.equals("1")) {
                partLabs += ",<img src=\"/blue/pic/inim/inim-lock.png\" width=\"25\" height=\"25\"> Partition "
                        + descInt;
            } else {
                partLabs += ",<img src=\"/blue/pic/inim/inim-unlock-tr.png\" width=\"25\" height=\"25\"> Partition "
                        + descInt;
            }
        }

        // substring(1) drops the leading comma; maxPartitions is at least 1, so the strings are
        // never empty.
        userBase.uiSet(UIPREFIX + "partitions.list", "values", partVals.substring(1));
        userBase.uiSet(UIPREFIX + "partitions.list", "labels", partLabs.substring(1));
    }

    private void updateZoneUIStatuses(String session) {
        // Null means this session has not picked a zone yet, so there is nothing to show.
        String num = userBase.uiGet(session, UIPREFIX + "zone.internal");
        if (num == null) {
            return;
        }

        // Each label is visible only when its I/O value reads exactly "1"; a missing value hides
        // it.
        String alarm = userBase.ioGet(name + ".z" + num + ".alarm");
        if ((alarm != null) && alarm.equals("1")) {
            userBase.uiSet(session, UIPREFIX + "zone.sel.alarm.label", "visible", "true");
        } else {
            userBase.uiSet(session, UIPREFIX + "zone.sel.alarm.label", "visible", "false");
        }

        String tamper = userBase.ioGet(name + ".z" + num + ".tamper");
        if ((tamper != null) && tamper.equals("1")) {
            userBase.uiSet(session, UIPREFIX + "zone.sel.tamper.label", "visible",
                    "true");
        } else {
            userBase.uiSet(session, UIPREFIX + "zone.sel.tamper.label", "visible",
                    "false");
        }

        String bypass = userBase.ioGet(name + ".z" + num + ".bypass");
        if ((bypass != null) && bypass.equals("1")) {
            userBase.uiSet(session, UIPREFIX + "zone.sel.bypassed.label", "visible",
                    "true");
        } else {
            userBase.uiSet(session, UIPREFIX + "zone.sel.bypassed.label", "visible",
                    "false");
        }

        String error = userBase.ioGet(name + ".z" + num + ".error");
        if ((error != null) && error.equals("1")) {
            userBase.uiSet(session, UIPREFIX + "zone.sel.error.label", "visible",
                    "true");
        } else {
            userBase.uiSet(session, UIPREFIX + "zone.sel.error.label", "visible",
                    "false");
        }
    }
}
