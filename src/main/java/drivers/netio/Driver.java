/*
 * Polls a networked device with switchable outputs and power measurements over HTTP. It reads the
 * device's JSON status at /netio.json and publishes agent, measurement, output and input values as
 * io entries. It also switches outputs by POSTing a JSON action to the same path. init reads
 * config, resolves the host and does one status read; loop repeats that read every pollinterval
 * milliseconds; command posts an action and then interrupts the thread that last ran loop. Writes
 * made while firstloop is still true go out without events unless startupevents is set, and end
 * marks the connection offline.
 */
package drivers.netio;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Driver extends driverBase {

    // *************************************************** CLASS VARIABLES *************************************************
    public static final int COMMANDSQUEUESIZE = 256;
    public static final boolean SHUTDOWNWHENSLAVE = true;
    public static final int DEFAULTPOLLINTERVAL = 1000; // milliseconds

    public boolean startupevents;       // Boolean indicating if events should be generated at startup
    /**
     * Stays true through init's status read and the first successful loop pass; while true and
     * startupevents is false, ioWrite stores values without events.
     */
    public boolean firstloop = true;

    public String name;

    public String host;
    public String username;
    public String password;

    public int pollinterval = DEFAULTPOLLINTERVAL;	// Interval in milliseconds between polling device

    /**
     * Set on every loop call and read by command, so it always refers to the thread that last
     * polled.
     */
    private Thread currentThread;

    // ********************************************* DRIVER FUNCTIONS REQUIRED *********************************************

    /**
     * init function called at program startup (or when module enabled)
     * @param name: driver name
     * @param config: configuration parameters loaded from setup file
     * @return boolean: true if initial settings have been successful (if false driver is considered disabled)
     */
    public boolean init(String name, HashMap<String, String> config) {
        try {
            super.init(name);

            this.name = name;

            // Resolves the configured host and keeps the name InetAddress reports for it; any
            // failure is rethrown with a format message so the outer catch logs it and calls end.
            try {
                // resolve host name
                InetAddress inet = InetAddress.getByName(config.get("host"));
                host = inet.getHostName();
            } catch (Exception e) {
                throw new Exception(name + ": ioServersOption format error ["+name+"] - host ignored");
            }

            username = config.get("user");
            // A missing user or password is only logged, not fatal; both values, null included,
            // are passed unchanged to urlGet and urlPost.
            if (username == null) {
                messageLog(name + ": username ignored");
            }

            password = config.get("password");
            if (password == null) {
                messageLog(name + ": password ignored");
            }

            // parseBoolean gives false for anything but a case-insensitive "true", including a
            // missing key, so startup events are off unless enabled.
            startupevents = Boolean.parseBoolean(config.get("startupevents"));

            try {
                String s = config.get("pollinterval");
                if (s != null && s.trim().length() > 0) {
                    int timer = Integer.parseInt(s);
                    // Out-of-range values such as 50 or 60000 are dropped silently and the 1000 ms
                    // default stays; only a non-numeric value like "1s" reaches the catch and is
                    // logged.
                    if (timer >= 100 && timer <= 30000) {	// must be in range 100-30000
                        pollinterval = timer;
                    }
                }
            } catch (Exception e) {
                messageLog(name + ": pollinterval ignored");
            }

            enableSystemtopoDiscovery();

            String resp = urlGet("http://" + host + "/netio.json", username, password);

            // urlGet results are expected to start with a three-digit HTTP status and one
            // separator character, so "200" means success and substring(4) leaves the JSON body;
            // any other status or a null result makes init return false without logging.
            if (resp != null && resp.startsWith("200")) {

                // Runs while firstloop is true, so without startupevents these first values are
                // stored without events; a malformed body throws into the outer catch.
                readMessage(resp.substring(4));

                messageLog(name + " - driver started" +
                        " | username: " + username +
                        " | password: " + (password == null ? null : "****") +
                        " | startupevents: " + startupevents +
                        " | pollinterval: " + pollinterval);

                return true;
            }

            return false;

        } catch (Exception e) {
            errorLog("Initialization failed - " + e.getLocalizedMessage() + " - " + name);
            // Writes connection offline so a failed start leaves that io value in a known state.
            end();
        }

        return false;
    }

    /**
     * loop function, polls the device status
     * @return boolean: true if everything ok (if false driver is stopped for device error)
     */
    public boolean loop() {

        // Recorded on every pass so command can interrupt the thread that is waiting in sleep
        // between polls.
        currentThread = Thread.currentThread();

        try {
            String resp = urlGet("http://" + host + "/netio.json", username, password);

            // Each listed error status becomes an exception with a readable message; statuses not
            // listed fall through to readMessage, where a non-JSON body raises a format error
            // instead.
            if (resp == null) {
                throw new Exception("error in HTTP GET request");
            }

            if (resp.startsWith("400")) {
                throw new Exception("bad request - control command syntax error");
            }

            if (resp.startsWith("401")) {
                throw new Exception("unauthorized - invalid username or password");
            }

            if (resp.startsWith("403")) {
                throw new Exception("forbidden - read only");
            }

            if (resp.startsWith("500")) {
                throw new Exception("internal server error");
            }

            readMessage(resp.substring(4));

            // first loop iteration is considered OK
            if (firstloop) {
                // Cleared before writing online, so this write takes the event-producing path even
                // when startupevents is off.
                firstloop = false;
                ioWrite("connection", "online");
            }

            // The configured delay applies only on success; on failure the catch waits a fixed
            // 1000 ms before returning false.
            sleep(pollinterval);
            return true;

        } catch (Exception e) {
            // Failures are logged only in verbose mode; the returned false is what signals the
            // error to the caller.
            if (isVerboseLog()) {
                errorLog(name + ": Loop failed - " + e.getMessage());
            }

            sleep(1000L);
        }

        return false;
    }

    /**
     * end function called at module shutdown
     * @return boolean: true if everything ok
     */
    public boolean end() {

        // Reads the current connection value so offline is written only when not already set,
        // avoiding a repeated write when end runs more than once.
        String conn = userBase.ioGet(name+".connection");

        if (conn == null || !conn.equals("offline")) {
            ioWrite("connection","offline");
        }

        return true;
    }

    /**
     * user function called when a user function has to be performed
     * @param session: unique web session string
     * @param user: user name
     * @param id: function to perform
     * @param fields: vars sent from user
     * @return String: a string which specify the result of the function (OK, ERROR, etc.)
     */
    public String user(String session, String user, String id, HashMap<String, String> fields) {
        return "";
    }

    /**
     * Turns an io name like "o3" into output ID 3 by dropping its first character, maps the value
     * to a numeric Action and POSTs {"Outputs":[{...}]}. Values containing "&" use the delayed
     * action codes plus an optional delay, e.g. "on&5000" gives ID 3, Delay 5000, Action 3;
     * without "&", "on" or "1" gives Action 1 and "off" or "0" gives Action 0. Parse or token
     * errors are logged, not thrown.
     */
    public void command(String name, String value) {

        try {
            int output = Integer.parseInt(name.substring(1));

            String resp;

            JSONObject json = new JSONObject();
            JSONArray jsonarray = new JSONArray();
            JSONObject jsonelement = new JSONObject();

            jsonelement.put("ID", output);

            int val = 0;

            // Only the first token is the command and only the second is read as delay; "on&"
            // splits to a single field so no Delay is sent, while "&5000" leaves an empty command
            // and is rejected.
            if (value.contains("&")) { // with delay
                String[] fields = value.split("&");

                value = fields[0];

                if (value.equals("off") || value.equals("0")) {
                    val = 2;
                } else if (value.equals("on") || value.equals("1")) {
                    val = 3;
                } else if (value.equals("flip")) {
                    // flip maps to the same code with or without a suffix, but a delay given with
                    // flip is still added to the element.
                    val = 4;
                } else {
                    throw new Exception("invalid command");
                }

                if (fields.length > 1) {
                    int delay = Integer.parseInt(fields[1]);
                    jsonelement.put("Delay",delay);
                }

            } else {				// no delay
                if (value.equals("on") || value.equals("1")) {
                    val = 1;
                } else if (value.equals("off") || value.equals("0")) {
                    val = 0;
                } else if (value.equals("flip")) {
                    val = 4;
                } else {
                    throw new Exception("invalid command");
                }
            }

            jsonelement.put("Action",val);

            jsonarray.put(jsonelement);
            json.put("Outputs",jsonarray);

            resp = urlPost("http://" + host + "/netio.json", "application/json", json.toString(), username, password);

            if (resp == null) {
                errorLog(this.name+ " - error in HTTP POST request");

            } else {

                // substring(4) strips the status and separator so only the device's message text
                // is logged.
                if (!resp.startsWith("200")) {
                    errorLog(this.name + " - " + resp.substring(4));

                } else {
                    try {
                        // After a successful switch the polling thread is interrupted while it
                        // waits in sleep; any exception here, including a null thread when loop
                        // has not run yet, is ignored by the empty catch.
                        currentThread.interrupt();

                    } catch (Exception e) {}
                }
            }

        } catch (Exception e) {
            errorLog(this.name + " - command error - " + name + ", " + value + " - " + e.getMessage());
        }
    }

    // ********************************************** CUSTOM CLASS FUNCTIONS ***********************************************
    /**
     * Override of IOWRITE function. Events are suppressed during the first loop unless startup events are enabled
     * @param name: io name
     * @param value: io value
     * @return void
     */
    @Override
    protected void ioWrite(String name, String value) {

        // Every write in this class, readMessage's included, passes through here; during the
        // startup window it uses ioWriteNoEvents instead.
        if (firstloop && startupevents == false) {
            super.ioWriteNoEvents(name, value);

        } else {
            super.ioWrite(name, value);
        }
    }

    @Override
    protected void ioWriteForced(String name, String value) {
        super.ioWriteForced(name, value);
    }

    public final static String[] WEBOBJECTS = {"button", "buttonicon", "buttonimage"};

    private void readMessage(String rawMsg) throws Exception {

        // Agent, GlobalMeasure and Outputs are fetched with getJSONObject and getJSONArray, so a
        // body missing any of them fails, as does a value of the wrong type.
        try {
            JSONObject json = new JSONObject(rawMsg);

            JSONObject agent = json.getJSONObject("Agent");

            if (agent.has("DeviceName")) {
                String deviceName = agent.getString("DeviceName");
                ioWrite("name", deviceName);
            }

            if (agent.has("Model")) {
                String model = agent.getString("Model");
                ioWrite("model", model);
            }

            if (agent.has("NumOutputs")) {
                int numOutputs = agent.getInt("NumOutputs");
                ioWrite("numoutputs",""+numOutputs);
            }

            if (agent.has("NumInputs")) {
                int numInputs = agent.getInt("NumInputs");
                ioWrite("numinputs",""+numInputs);
            }

            if (agent.has("Version")) {
                String firmVersion = agent.getString("Version");
                ioWrite("fwversion", firmVersion);
            }

            if (agent.has("JSONVer")) {
                String protVersion = agent.getString("JSONVer");
                ioWrite("jsonversion", protVersion);
            }

            if (agent.has("MAC")) {
                String mac = agent.getString("MAC");
                ioWrite("macaddress",mac);
            }

            if (agent.has("SerialNumber")) {
                String serial = agent.getString("SerialNumber");
                ioWrite("serialnum",serial);
            }

            if (agent.has("Uptime")) {
                // Uptime arrives in seconds and is written in whole minutes by integer division,
                // e.g. 150 gives 2.
                int uptime = agent.getInt("Uptime");
                // seconds to minutes
                ioWrite("uptime", (uptime/60)+"");
            }

            JSONObject measure = json.getJSONObject("GlobalMeasure");

            if (measure.has("Voltage")) {
                double voltage = measure.getDouble("Voltage");
                ioWrite("voltage",""+voltage);
            }

            if (measure.has("Frequency")) {
                double frequency = measure.getDouble("Frequency");
                ioWrite("frequency",""+frequency);
            }

            if (measure.has("TotalCurrent")) {
                int totalCurrent = measure.getInt("TotalCurrent");
                ioWrite("totcurrent",""+totalCurrent);
            }

            if (measure.has("TotalEnergy")) {
                double totalEnergy = measure.getInt("TotalEnergy");
                ioWrite("totenergy",""+totalEnergy);
            }

            if (measure.has("OverallPowerFactor")) {
                double opf = measure.getDouble("OverallPowerFactor");
                ioWrite("opf",""+opf);
            }

            if (measure.has("Phase")) {
                double phase = measure.getDouble("Phase");
                ioWrite("phase",""+phase);
            }

            if (measure.has("TotalLoad")) {
                int load = measure.getInt("TotalLoad");
                ioWrite("totload",""+load);
            }

            if (measure.has("EnergyStart")) {
                String energyStart = measure.getString("EnergyStart");
                ioWrite("energystart",energyStart);
            }

            JSONArray outputs = json.getJSONArray("Outputs");

            for (int i=0; i<outputs.length(); i++) {
                JSONObject output = outputs.getJSONObject(i);
                // Each output's io names are "o" plus its ID, the same form command parses back,
                // e.g. ID 2 gives o2, o2.name and o2.load.
                int outputNum = output.getInt("ID");

                if (output.has("Name")) {
                    String outputName = output.getString("Name");
                    ioWrite("o"+outputNum+".name", outputName);
                }

                if (output.has("State")) {
                    int state = output.getInt("State");
                    deviceSet(1,"o"+outputNum,String.valueOf(state),"ON/OFF");
                    ioWrite("o"+outputNum, ""+state);
                }

                if (output.has("Delay")) {
                    int delay = output.getInt("Delay");
                    ioWrite("o"+outputNum+".delay", ""+delay);
                }

                if (output.has("Current")) {
                    int current = output.getInt("Current");
                    ioWrite("o"+outputNum+".current", ""+current);
                }

                if (output.has("Energy")) {
                    int energy = output.getInt("Energy");
                    ioWrite("o"+outputNum+".energy", ""+energy);
                }

                if (output.has("PowerFactor")) {
                    double powerFactor = output.getDouble("PowerFactor");
                    ioWrite("o"+outputNum+".pf", ""+powerFactor);
                }

                if (output.has("Phase")) {
                    double phase = output.getDouble("Phase");
                    ioWrite("o"+outputNum+".phase", ""+phase);
                }

                if (output.has("Load")) {
                    int load = output.getInt("Load");
                    ioWrite("o"+outputNum+".load", ""+load);
                }

                if (output.has("ReverseEnergy")) {
                    int reverseEnergy = output.getInt("ReverseEnergy");
                    ioWrite("o"+outputNum+".rvenergy", ""+reverseEnergy);
                }
            }

            // Inputs is optional; when present, each entry is published under "i" plus its ID, the
            // same way outputs are.
            if (json.has("Inputs")) {

                JSONArray inputs = json.getJSONArray("Inputs");

                for (int i=0; i<inputs.length(); i++) {
                    JSONObject input = inputs.getJSONObject(i);
                    int inputNum = input.getInt("ID");

                    if (input.has("Name")) {
                        String name = input.getString("Name");
                        ioWrite("i"+inputNum+".name", name);
                    }

                    if (input.has("State")) {
                        int stateIn = input.getInt("State");
                        ioWrite("i"+inputNum, ""+stateIn);
                    }

                    if (input.has("S0Counter")) {
                        int s0counter = input.getInt("S0Counter");
                        ioWrite("i"+inputNum+".s0counter", ""+s0counter);
                    }
                }
            }

        } catch (Exception e) {
            // The caught exception's detail is not carried over; callers see only this message,
            // which makes loop return false and init fail.
            throw new Exception("JSON response format error");
        }
    }
}
