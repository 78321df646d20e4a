/*
 * Polls a panel over Modbus TCP, turns its input-register status bits into named data points, and
 * turns incoming commands into single-coil writes. init reads and clamps the options and loads
 * point display names from an ini file. Each call to loop runs the status readers in a fixed
 * order. Each reader decodes reply bytes bit by bit into "0"/"1" values through the overridden
 * ioWrite, which forwards only changed values, and adds to the shared loopErrorCounter when a read
 * gets no reply or a reply not starting with function code 04. loop then uses that counter either
 * to mark the connection online and pace the next cycle, or to count a failed cycle, call end
 * after five failed cycles in a row and wait 20 seconds. command derives coil addresses from the
 * loop, device, zone, module or channel numbers embedded in point names.
 */
package drivers.inimprevidia;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Scanner;

/**
 * iNIM PREVIDIA driver
 * <p>
 * Reads general panel status, zones and groups status, and
 * devices status by loop over MODBUS TCP.
 */

public class Driver extends driverBase {

    // set constants
    public final static int DEFAULTSOCKETPORT = 502;
    public final static int COMMANDSQUEUESIZE = 256;
    public static final boolean SHUTDOWNWHENSLAVE = true;

    // variables
    private String host = null;     // modbus tcp ip and port
    /**
     * Passed unchanged as the Modbus unit id to every read in the polling cycle and to every coil
     * write in command; a non-numeric option leaves it at 1.
     */
    private int unitid = 1;         // modbus tcp unit id
    /**
     * When false, no uiSet call in this class runs: the connection visibility, the loaded names
     * and the label toggles in ioWrite are all skipped.
     */
    private boolean gui = true;     // driver gui server option
    /**
     * Despite its name, this flag is checked for every changed value in ioWrite, not only at
     * start: when false, every change goes through ioWriteNoEvents instead of ioWrite.
     */
    private boolean startupevent = true; // startup events

    /**
     * Used as the prefix of every log line, in the name.point key that ioWrite passes to
     * userBase.ioGet, and to pick this driver's lines out of the names file.
     */
    private String name = null;
    /**
     * Has three states: -1 before any outcome, 1 after an error-free cycle, and 0 once end has
     * run. Any value at or below 0 lets the next error-free cycle write "online" again and reload
     * the names, while end acts only when the value is not already 0.
     */
    private int online = -1;        // driver online status

    /**
     * Sets the minimum length of one cycle; init clamps it into 1000..30000, and loop sleeps away
     * whatever part of it the reads did not use.
     */
    private int pollingtime = 1000;         // polling time (ms) tuning parameter
    /**
     * Clamped into 1..16 by init; readDevicesStatus issues two requests totalling 120 registers
     * for each loop counted here.
     */
    private int loopsnumber = 16;           // number of iNIM loops status to be read
    /**
     * Clamped into 1..1000 by init; it sets both how many 200-zone blocks are requested and the
     * zone at which decoding stops.
     */
    private int zonesnumber = 1000;         // number of iNIM zones status to be read
    /**
     * Clamped into 1..240 by init; 240 groups need two blocks, and the second block is cut short
     * once the count is reached.
     */
    private int groupsnumber = 240;         // number of iNIM groups status to be read

    /**
     * Counts failed reads within the current cycle. Each reader adds one per null reply or per
     * reply not starting with 04, and loop clears the counter at the end of every cycle, whether
     * it succeeded or not.
     */
    private int loopErrorCounter = 0;       // loop reading errors counter
    /**
     * Number of failed cycles in a row after which loop calls end.
     */
    private int loopErrorThreshold = 5;     // loop errors max threshold
    /**
     * Counts failed cycles in a row. init and each error-free cycle set it back to 0, so only an
     * unbroken run of failures reaches the threshold.
     */
    private int loopErrors = 0;             // loop errors counter
    /**
     * Stays 1 unless the model option is "compact", which sets it to 3. Value 1 selects
     * readIFM4IO, the extra general-status bytes and the ifm4io commands; 3 selects
     * readCompactIOStatus and the compact io commands.
     */
    private int model = 1;                  // iNIM model

    /**
     * Relative path, so it resolves against the process working directory; loadNames reads it.
     */
    private static String FILE1 = "./inimprevidia.ini";


    /**
     * Applies the options from the config map, then loads display names. An absent key keeps the
     * field default. A numeric option that fails to parse keeps the default and logs an error.
     * Out-of-range numbers are clamped, not rejected.
     */
    public boolean init(String name, HashMap<String, String> config) {

        super.init(name);
        this.name = name;

        // The joined host:port string is the address handed to every Modbus read and coil write
        // this driver makes.
        try {
            // read host
            host = config.get("host") + ":" + config.get("port");
        } catch (Exception e) {
            errorLog(name + ": ioServersOption format error [" + name + "] - host ignored");
        }

        // read unit id
        String s = config.get("unitid");
        // Integer.parseInt is only reached when the key is present, so it never sees a null here.
        if (s != null) {
            try {
                unitid = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - unitid ignored");
            }
        }

        // check gui server option
        s = config.get("gui");
        if (s != null) {
            try {
                // Boolean.parseBoolean does not throw. "true" in any letter case gives true, and
                // any other text, including "yes" or "1", gives false.
                gui = Boolean.parseBoolean(s);
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - gui ignored");
            }
        }

        // check startup option
        s = config.get("startupevents");
        if (s != null) {
            try {
                // Parsed like gui: anything but "true", in any letter case, turns events off for
                // every later changed write.
                startupevent = Boolean.parseBoolean(s);
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - startupevents ignored");
            }
        }

        // read driver option polling time
        s = config.get("pollingtime");
        if (s != null) {
            try {
                pollingtime = Integer.parseInt(s);
                // Example: "500" becomes 1000, "45000" becomes 30000 and "2500" stays as is. "abc"
                // throws before the assignment, is logged, and leaves the previous value of 1000.
                if (pollingtime < 1000)
                    pollingtime = 1000;
                else if (pollingtime >= 30000)
                    pollingtime = 30000;
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - pollingtime ignored");
            }
        }

        // read number of loops devices to be read
        s = config.get("loopsnumber");
        if (s != null) {
            try {
                loopsnumber = Integer.parseInt(s);
                // Example: "0" or "-3" becomes 1 and "20" becomes 16.
                if (loopsnumber < 1)
                    loopsnumber = 1;
                else if (loopsnumber >= 16)
                    loopsnumber = 16;
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - loopsnumber ignored");
            }
        }

        // read number of zones to be read
        s = config.get("zonesnumber");
        if (s != null) {
            try {
                zonesnumber = Integer.parseInt(s);
                // Example: "1200" becomes 1000. "0" becomes 1, which still requests one block of
                // 100 registers but decodes only zone 1.
                if (zonesnumber < 1)
                    zonesnumber = 1;
                else if (zonesnumber > 1000)
                    zonesnumber = 1000;
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - zonesnumber ignored");
            }
        }

        // read number of groups to be read
        s = config.get("groupsnumber");
        if (s != null) {
            try {
                groupsnumber = Integer.parseInt(s);
                // Example: "300" becomes 240 and "0" becomes 1; a non-numeric value is logged and
                // keeps 240.
                if (groupsnumber < 1)
                    groupsnumber = 1;
                else if (groupsnumber >= 240)
                    groupsnumber = 240;
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - groupsnumber ignored");
            }
        }

        // read iNIM model
        s = config.get("model");
        if (s != null) {
            try {
                // Only the text "compact", in any letter case, changes the model; any other value
                // leaves model 1.
                if (s.equalsIgnoreCase("compact"))
                    model = 3;
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - groupsnumber ignored");
            }
        }

        // read names from inimprevidia.ini
        try {
            // A missing file is not an error here: it is logged only in verbose mode, and init
            // still goes on. The names are loaded again each time loop brings the driver online.
            loadNames();
        } catch (FileNotFoundException e) {
            if (isVerboseLog())
                messageLog(name + ": cannot load inimprevidia.ini file...");
        }

        // reset errors counter
        loopErrors = 0;

        // Returns true whatever the options held. Nothing here contacts the panel, so its
        // reachability is first tested by loop.
        return true;
    }

    /**
     * Runs one polling cycle and returns true only if every read in it succeeded. Because the
     * readers share loopErrorCounter, a single failed block among all the requests marks the whole
     * cycle as failed. Points already decoded in that cycle still keep their new values.
     */
    public boolean loop() {

        // Taken before the first read, so the pacing below counts the time the reads took against
        // pollingtime.
        long currentTimestampStart = System.currentTimeMillis();
        if (isVerboseLog()) {
            messageLog(name + ": starting loop with errors: " + loopErrorCounter);
        }

        // read general, loops, zones, device and ifm io status
        readGeneralStatus();
        // Every reader runs on each cycle, and none is skipped after an earlier one fails. A dead
        // connection therefore still issues every request of the cycle before the cycle is judged.
        readGeneralLoopStatus();
        readZonesStatus();
        readGroupsStatus();
        // After the devices, model 1 reads the module channel block and any other model reads the
        // compact io block; only 1 or 3 can be set. Both blocks start at input register 900.
        readDevicesStatus();

        // read model specific input/output status
        if (model == 1)
            readIFM4IO();
        else
            readCompactIOStatus();

        // check driver errors to write online status
        if (loopErrorCounter == 0) {

            // In an error-free cycle the count of failed cycles restarts, so a later run of
            // failures needs five fresh failures to trigger end.
            if (isVerboseLog()) {
                messageLog(name + ": end of loop ok ");
            }

            // reset errors counter
            loopErrors = 0;

            // driver was offline, writing online
            if (online <= 0) {
                // Reached on the first good cycle and on the first good cycle after end set online
                // to 0. The names file is reread on each such change, not on every cycle.
                online = 1;
                // driver online
                ioWrite("connection", "online");
                // Hides the connection element once the driver is online; end shows it again.
                if (gui)
                    uiSet("connection", "visible", "false");
                // load inimprevidia.ini file
                try {
                    loadNames();
                } catch (FileNotFoundException e) {
                    if (isVerboseLog())
                        messageLog(name + ": cannot load inimprevidia.ini file...");
                }
            }
            // enforcing polling time
            long looptime = System.currentTimeMillis() - currentTimestampStart;
            if (isVerboseLog()) {
                messageLog(name + ": real polling time in ms: " + looptime + " |  user settings polling time: " + pollingtime);
            }
            // Example: with pollingtime 1000, reads that take 350 ms lead to a 650 ms sleep. Reads
            // that take 1200 ms lead to no sleep, so a slow panel stretches the cycle past
            // pollingtime.
            if (looptime < pollingtime) {
                if (isVerboseLog())
                    messageLog(name + ": waiting for ms: " + (pollingtime - looptime));
                sleep(pollingtime - looptime);
            }

            // reset errors counter
            loopErrorCounter = 0;

            // Reached only when no reader counted a failure in this cycle.
            return true;

            // errors during reading
        } else {

            // increment loop errors counter
            loopErrors++;

            // reset errors counter
            loopErrorCounter = 0;

            // check max errors threshold
            if (isVerboseLog())
                messageLog(name + ": number of loops with error " + loopErrors);
            // Example with threshold 5: four failed cycles in a row only log, and the fifth calls
            // end. Every further failed cycle calls end again until a good cycle resets
            // loopErrors; end does nothing while online is already 0.
            if (loopErrors >= loopErrorThreshold) {
                if (isVerboseLog())
                    messageLog(name + ": too many read errors, quit driver");
                // end only sets online to 0, writes "offline" and shows the connection element;
                // this method then still sleeps and returns false.
                end();
            }

            // wait before trying again
            sleep(20000);
            // After any failed cycle this fixed 20-second wait replaces pollingtime, so retries
            // against an unreachable panel are spaced at least that far apart.
            return false;
        }
    }

    /**
     * Reads input registers 0-7 and spreads their bits over the global.* points. In the reply
     * layout indexed here, index 0 is the function code tested through the hex string, and
     * register data starts at index 2 with each register's high byte first. "byte n" in the
     * comments below is therefore reply index n. Bytes 2-5 are decoded for every model, bytes 6-9
     * and 11-17 only when model is below 3, and index 10 is not decoded.
     */
    private void readGeneralStatus () {

        // read general panel status registers (reg. 0-7)
        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 0x0, 8);

        // A null reply counts as one failed read for the cycle, and no point is written, so every
        // global.* point keeps its last value.
        if (response != null) {
            String responseHex = bytesToHex(response);
            if (isVerboseLog()) {
                messageLog(name + ":  general panel status read: " + responseHex + " | response length: " + response.length);
            }

            // A reply whose first byte is not 0x04, the Modbus read-input-registers function code,
            // is logged and counted as one failed read without writing any point.
            if (responseHex.startsWith("04")) {

                // byte 2
                byte myByte = response[2];

                // Each bit is tested by masking. Java bytes are signed, but the mask still works
                // on negative values: for 0x80, which is -128 as a byte, bit 7 tests true.
                boolean bit0 = (myByte & (1 << 0)) != 0;
                boolean bit1 = (myByte & (1 << 1)) != 0;
                boolean bit2 = (myByte & (1 << 2)) != 0;
                boolean bit3 = (myByte & (1 << 3)) != 0;
                boolean bit4 = (myByte & (1 << 4)) != 0;

                boolean bit5 = (myByte & (1 << 5)) != 0;
                boolean bit6 = (myByte & (1 << 6)) != 0;
                boolean bit7 = (myByte & (1 << 7)) != 0;

                ioWrite("global.night.mode", bit0 ? "1" : "0");
                ioWrite("global.silence", bit1 ? "1" : "0");
                ioWrite("global.patrol", bit2 ? "1" : "0");
                ioWrite("global.buzzer.silence", bit3 ? "1" : "0");

                // The upper nibble of byte 2 becomes a decimal string. For example, 0x35 has bits
                // 4 and 5 set in that nibble and writes access level "3", while its low bits set
                // night mode and patrol.
                ioWrite("global.access.level", convertNibbleToDecimal(bit4, bit5, bit6, bit7));

                // byte 3
                myByte = response[3];

                bit0 = (myByte & (1 << 0)) != 0;
                bit1 = (myByte & (1 << 1)) != 0;
                bit2 = (myByte & (1 << 2)) != 0;
                bit3 = (myByte & (1 << 3)) != 0;
                bit4 = (myByte & (1 << 4)) != 0;

                // Only bits 0-4 of byte 3 are mapped to points; bits 5-7 are not read.
                ioWrite("global.alarm", bit0 ? "1" : "0");
                ioWrite("global.prealarm", bit1 ? "1" : "0");
                ioWrite("global.notice", bit2 ? "1" : "0");
                ioWrite("global.fault", bit3 ? "1" : "0");
                ioWrite("global.disabled", bit4 ? "1" : "0");

                // byte 4
                myByte = response[4];

                bit0 = (myByte & (1 << 0)) != 0;
                bit1 = (myByte & (1 << 1)) != 0;

                ioWrite("global.fault.rs485.1", bit0 ? "1" : "0");
                ioWrite("global.fault.rs485.2", bit1 ? "1" : "0");

                // byte 5
                myByte = response[5];

                bit0 = (myByte & (1 << 0)) != 0;
                bit1 = (myByte & (1 << 1)) != 0;
                bit2 = (myByte & (1 << 2)) != 0;
                bit3 = (myByte & (1 << 3)) != 0;
                bit4 = (myByte & (1 << 4)) != 0;

                ioWrite("global.fault.battery", bit0 ? "1" : "0");
                ioWrite("global.low.battery", bit1 ? "1" : "0");
                ioWrite("global.fault.net", bit2 ? "1" : "0");
                ioWrite("global.rt.net", bit3 ? "1" : "0");
                ioWrite("global.fault.ground", bit4 ? "1" : "0");

                // model specific
                if (model < 3) {
                    // byte 6
                    myByte = response[6];

                    // For the compact model these bytes are not decoded at all, so this method
                    // does not write the ifm*, power-supply and fpmled fault points for it.
                    bit0 = (myByte & (1 << 0)) != 0;
                    bit1 = (myByte & (1 << 1)) != 0;
                    bit2 = (myByte & (1 << 2)) != 0;
                    bit3 = (myByte & (1 << 3)) != 0;
                    bit4 = (myByte & (1 << 4)) != 0;
                    bit5 = (myByte & (1 << 5)) != 0;
                    bit6 = (myByte & (1 << 6)) != 0;
                    bit7 = (myByte & (1 << 7)) != 0;

                    ioWrite("global.fault.ifm16io.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifm16io.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifm16io.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifm16io.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmlan", bit4 ? "1" : "0");
                    ioWrite("global.fault.emergency.cpu", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmnet", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmdial", bit7 ? "1" : "0");

                    // byte 7
                    myByte = response[7];

                    bit0 = (myByte & (1 << 0)) != 0;
                    bit1 = (myByte & (1 << 1)) != 0;
                    bit2 = (myByte & (1 << 2)) != 0;
                    bit3 = (myByte & (1 << 3)) != 0;
                    bit4 = (myByte & (1 << 4)) != 0;
                    bit5 = (myByte & (1 << 5)) != 0;
                    bit6 = (myByte & (1 << 6)) != 0;
                    bit7 = (myByte & (1 << 7)) != 0;

                    ioWrite("global.fault.ifm2l.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.5", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.6", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.7", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.8", bit7 ? "1" : "0");

                    // byte 8
                    myByte = response[8];

                    bit0 = (myByte & (1 << 0)) != 0;
                    bit1 = (myByte & (1 << 1)) != 0;
                    bit2 = (myByte & (1 << 2)) != 0;
                    bit3 = (myByte & (1 << 3)) != 0;
                    bit4 = (myByte & (1 << 4)) != 0;
                    bit5 = (myByte & (1 << 5)) != 0;
                    bit6 = (myByte & (1 << 6)) != 0;
                    bit7 = (myByte & (1 << 7)) != 0;

                    // Units are numbered upward by bit within each byte. Byte 8 carries units 9-16
                    // and byte 9 units 1-8, because byte 8 is the high byte of the same register.
                    // The same pairing holds for bytes 12 and 13 and for bytes 16 and 17.
                    ioWrite("global.fault.ifmext.9", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifmext.10", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifmext.11", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifmext.12", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmext.13", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifmext.14", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmext.15", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmext.16", bit7 ? "1" : "0");

                    // byte 9
                    myByte = response[9];

                    bit0 = (myByte & (1 << 0)) != 0;
                    bit1 = (myByte & (1 << 1)) != 0;
                    bit2 = (myByte & (1 << 2)) != 0;
                    bit3 = (myByte & (1 << 3)) != 0;
                    bit4 = (myByte & (1 << 4)) != 0;
                    bit5 = (myByte & (1 << 5)) != 0;
                    bit6 = (myByte & (1 << 6)) != 0;
                    bit7 = (myByte & (1 << 7)) != 0;

                    ioWrite("global.fault.ifmext.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifmext.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifmext.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifmext.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmext.5", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifmext.6", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmext.7", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmext.8", bit7 ? "1" : "0");

                    // byte 11
                    myByte = response[11];

                    // Index 10, the high byte of register 4, is skipped; its low byte carries
                    // units 17-24.
                    bit0 = (myByte & (1 << 0)) != 0;
                    bit1 = (myByte & (1 << 1)) != 0;
                    bit2 = (myByte & (1 << 2)) != 0;
                    bit3 = (myByte & (1 << 3)) != 0;
                    bit4 = (myByte & (1 << 4)) != 0;
                    bit5 = (myByte & (1 << 5)) != 0;
                    bit6 = (myByte & (1 << 6)) != 0;
                    bit7 = (myByte & (1 << 7)) != 0;

                    ioWrite("global.fault.ifmext.17", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifmext.18", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifmext.19", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifmext.20", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmext.21", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifmext.22", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmext.23", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmext.24", bit7 ? "1" : "0");

                    // byte 12
                    myByte = response[12];

                    bit0 = (myByte & (1 << 0)) != 0;
                    bit1 = (myByte & (1 << 1)) != 0;
                    bit2 = (myByte & (1 << 2)) != 0;
                    bit3 = (myByte & (1 << 3)) != 0;
                    bit4 = (myByte & (1 << 4)) != 0;
                    bit5 = (myByte & (1 << 5)) != 0;
                    bit6 = (myByte & (1 << 6)) != 0;
                    bit7 = (myByte & (1 << 7)) != 0;

                    ioWrite("global.fault.ifm4io.9", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.10", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.11", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.12", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.13", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.14", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.15", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.16", bit7 ? "1" : "0");

                    // byte 13
                    myByte = response[13];

                    bit0 = (myByte & (1 << 0)) != 0;
                    bit1 = (myByte & (1 << 1)) != 0;
                    bit2 = (myByte & (1 << 2)) != 0;
                    bit3 = (myByte & (1 << 3)) != 0;
                    bit4 = (myByte & (1 << 4)) != 0;
                    bit5 = (myByte & (1 << 5)) != 0;
                    bit6 = (myByte & (1 << 6)) != 0;
                    bit7 = (myByte & (1 << 7)) != 0;

                    ioWrite("global.fault.ifm4io.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.5", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.6", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.7", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.8", bit7 ? "1" : "0");

                    // byte 14
                    myByte = response[14];

                    bit0 = (myByte & (1 << 0)) != 0;
                    bit1 = (myByte & (1 << 1)) != 0;
                    bit2 = (myByte & (1 << 2)) != 0;
                    bit3 = (myByte & (1 << 3)) != 0;
                    bit4 = (myByte & (1 << 4)) != 0;
                    bit5 = (myByte & (1 << 5)) != 0;
                    bit6 = (myByte & (1 << 6)) != 0;
                    bit7 = (myByte & (1 << 7)) != 0;

                    // Only the low four bits of byte 14 are mapped, to power supplies 1-4.
                    ioWrite("global.fault.power.supply.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.power.supply.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.power.supply.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.power.supply.4", bit3 ? "1" : "0");

                    // byte 15
                    myByte = response[15];

                    bit0 = (myByte & (1 << 0)) != 0;
                    bit1 = (myByte & (1 << 1)) != 0;
                    bit2 = (myByte & (1 << 2)) != 0;
                    bit3 = (myByte & (1 << 3)) != 0;
                    bit4 = (myByte & (1 << 4)) != 0;
                    bit5 = (myByte & (1 << 5)) != 0;
                    bit6 = (myByte & (1 << 6)) != 0;
                    bit7 = (myByte & (1 << 7)) != 0;

                    // Byte 15 maps bits 0-6 to fpmled points 1-7; bit 7 is not read.
                    ioWrite("global.fault.fpmled.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.fpmled.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.fpmled.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.fpmled.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.fpmled.5", bit4 ? "1" : "0");
                    ioWrite("global.fault.fpmled.6", bit5 ? "1" : "0");
                    ioWrite("global.fault.fpmled.7", bit6 ? "1" : "0");

                    // byte 16
                    myByte = response[16];

                    bit0 = (myByte & (1 << 0)) != 0;
                    bit1 = (myByte & (1 << 1)) != 0;
                    bit2 = (myByte & (1 << 2)) != 0;
                    bit3 = (myByte & (1 << 3)) != 0;
                    bit4 = (myByte & (1 << 4)) != 0;
                    bit5 = (myByte & (1 << 5)) != 0;
                    bit6 = (myByte & (1 << 6)) != 0;
                    bit7 = (myByte & (1 << 7)) != 0;

                    ioWrite("global.fault.ifmr4.9", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.10", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.11", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.12", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.13", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.14", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.15", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.16", bit7 ? "1" : "0");

                    // byte 17
                    myByte = response[17];

                    bit0 = (myByte & (1 << 0)) != 0;
                    bit1 = (myByte & (1 << 1)) != 0;
                    bit2 = (myByte & (1 << 2)) != 0;
                    bit3 = (myByte & (1 << 3)) != 0;
                    bit4 = (myByte & (1 << 4)) != 0;
                    bit5 = (myByte & (1 << 5)) != 0;
                    bit6 = (myByte & (1 << 6)) != 0;
                    bit7 = (myByte & (1 << 7)) != 0;

                    ioWrite("global.fault.ifmr4.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.5", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.6", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.7", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.8", bit7 ? "1" : "0");
                }
            } else {
                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }
                loopErrorCounter++;
            }
        } else {
            if (isVerboseLog())
                messageLog(name + ":  no MODBUS TCP response");
            loopErrorCounter++;
        }
    }

    /**
     * Reads input registers 12 and 13: register 12 holds loop fault flags and register 13 loop
     * disabled flags, one bit per loop. Each register's high byte arrives first and covers loops
     * 9-16, and its low byte covers loops 1-8. For example, register 12 = 0x0102 sets fault for
     * loop 9 and loop 2. All 16 loops are written here whatever loopsnumber holds.
     */
    private void readGeneralLoopStatus () {

        // read general loop status (reg. 12-13)
        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 0xC, 2);

        if (response != null) {
            String responseHex = bytesToHex(response);
            if (isVerboseLog()) {
                messageLog(name + ":  general loop status read: " + responseHex);
            }

            if (responseHex.startsWith("04")) {

                // byte 2
                byte myByte = response[2];

                boolean bit0 = (myByte & (1 << 0)) != 0;
                boolean bit1 = (myByte & (1 << 1)) != 0;
                boolean bit2 = (myByte & (1 << 2)) != 0;
                boolean bit3 = (myByte & (1 << 3)) != 0;
                boolean bit4 = (myByte & (1 << 4)) != 0;
                boolean bit5 = (myByte & (1 << 5)) != 0;
                boolean bit6 = (myByte & (1 << 6)) != 0;
                boolean bit7 = (myByte & (1 << 7)) != 0;

                ioWrite("global.loop.fault.9", bit0 ? "1" : "0");
                ioWrite("global.loop.fault.10", bit1 ? "1" : "0");
                ioWrite("global.loop.fault.11", bit2 ? "1" : "0");
                ioWrite("global.loop.fault.12", bit3 ? "1" : "0");
                ioWrite("global.loop.fault.13", bit4 ? "1" : "0");
                ioWrite("global.loop.fault.14", bit5 ? "1" : "0");
                ioWrite("global.loop.fault.15", bit6 ? "1" : "0");
                ioWrite("global.loop.fault.16", bit7 ? "1" : "0");

                // byte 3
                myByte = response[3];

                bit0 = (myByte & (1 << 0)) != 0;
                bit1 = (myByte & (1 << 1)) != 0;
                bit2 = (myByte & (1 << 2)) != 0;
                bit3 = (myByte & (1 << 3)) != 0;
                bit4 = (myByte & (1 << 4)) != 0;
                bit5 = (myByte & (1 << 5)) != 0;
                bit6 = (myByte & (1 << 6)) != 0;
                bit7 = (myByte & (1 << 7)) != 0;

                ioWrite("global.loop.fault.1", bit0 ? "1" : "0");
                ioWrite("global.loop.fault.2", bit1 ? "1" : "0");
                ioWrite("global.loop.fault.3", bit2 ? "1" : "0");
                ioWrite("global.loop.fault.4", bit3 ? "1" : "0");
                ioWrite("global.loop.fault.5", bit4 ? "1" : "0");
                ioWrite("global.loop.fault.6", bit5 ? "1" : "0");
                ioWrite("global.loop.fault.7", bit6 ? "1" : "0");
                ioWrite("global.loop.fault.8", bit7 ? "1" : "0");

                // byte 4
                myByte = response[4];

                bit0 = (myByte & (1 << 0)) != 0;
                bit1 = (myByte & (1 << 1)) != 0;
                bit2 = (myByte & (1 << 2)) != 0;
                bit3 = (myByte & (1 << 3)) != 0;
                bit4 = (myByte & (1 << 4)) != 0;
                bit5 = (myByte & (1 << 5)) != 0;
                bit6 = (myByte & (1 << 6)) != 0;
                bit7 = (myByte & (1 << 7)) != 0;

                ioWrite("global.loop.disabled.9", bit0 ? "1" : "0");
                ioWrite("global.loop.disabled.10", bit1 ? "1" : "0");
                ioWrite("global.loop.disabled.11", bit2 ? "1" : "0");
                ioWrite("global.loop.disabled.12", bit3 ? "1" : "0");
                ioWrite("global.loop.disabled.13", bit4 ? "1" : "0");
                ioWrite("global.loop.disabled.14", bit5 ? "1" : "0");
                ioWrite("global.loop.disabled.15", bit6 ? "1" : "0");
                ioWrite("global.loop.disabled.16", bit7 ? "1" : "0");

                // byte 5
                myByte = response[5];

                bit0 = (myByte & (1 << 0)) != 0;
                bit1 = (myByte & (1 << 1)) != 0;
                bit2 = (myByte & (1 << 2)) != 0;
                bit3 = (myByte & (1 << 3)) != 0;
                bit4 = (myByte & (1 << 4)) != 0;
                bit5 = (myByte & (1 << 5)) != 0;
                bit6 = (myByte & (1 << 6)) != 0;
                bit7 = (myByte & (1 << 7)) != 0;

                ioWrite("global.loop.disabled.1", bit0 ? "1" : "0");
                ioWrite("global.loop.disabled.2", bit1 ? "1" : "0");
                ioWrite("global.loop.disabled.3", bit2 ? "1" : "0");
                ioWrite("global.loop.disabled.4", bit3 ? "1" : "0");
                ioWrite("global.loop.disabled.5", bit4 ? "1" : "0");
                ioWrite("global.loop.disabled.6", bit5 ? "1" : "0");
                ioWrite("global.loop.disabled.7", bit6 ? "1" : "0");
                ioWrite("global.loop.disabled.8", bit7 ? "1" : "0");
            } else {
                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }
                loopErrorCounter++;
            }
        } else {
            if (isVerboseLog())
                messageLog(name + ":  no MODBUS TCP response");
            loopErrorCounter++;
        }
    }

    // each block of 100 registers holds the status of 200 zones,
    // no more than 5 blocks are read
    private void readZonesStatus () {

        // The number of blocks is the zone count divided by 200 and rounded up, computed in two
        // steps: ceil(n/100), then (x+1)/2. Example: 250 zones give 3, then 2 blocks; 200 give 2,
        // then 1; 201 give 3, then 2; 1000 give 10, then 5.
        int totalzonesloops = divideAndRoundUp(zonesnumber);
        int totalzonesblocks = (totalzonesloops + 1) / 2; // 200 zones a block

        // set read block to no more than 5
        if (totalzonesblocks >= 5)
            totalzonesblocks = 5;

        if (isVerboseLog()) {
            messageLog(name + ":  number of zones: " + zonesnumber + " | reading: " + totalzonesblocks + " blocks of 100 registers");
        }

        // init read block
        int currentregister = 100;  // zone 1 starting register
        // Each register holds a pair of zones, starting with zones 1 and 2 in register 100, so
        // block i starts at register 100 * i with zone (i - 1) * 200 + 1.
        int currentzone = 1;

        for (int i = 1; i <= totalzonesblocks; i++) {

            // The first zone is recomputed from the block number, and the register base advances
            // after every block whatever its outcome. A failed block therefore leaves its zones
            // unchanged but does not shift the numbers or addresses of later blocks.
            currentzone = (i - 1) * 200 + 1;

            int currentindex = 1;

            // read zones status registers in blocks of 100 per each read
            byte[] response = userBase.modbusReadInputRegisters(host, unitid, currentregister, 100);

            if (response != null) {
                String responseHex = bytesToHex(response);
                if (isVerboseLog()) {
                    messageLog(name + ":  zones status read from register " + currentregister + ": " + responseHex + " | response length: " + response.length);
                }

                if (responseHex.startsWith("04")) {

                    // A 100-register reply of 202 bytes gives j = 2..200, one pass per register. j
                    // only counts the passes; currentindex, starting at 1, addresses the register
                    // at indexes currentindex + 1 (high byte) and currentindex + 2 (low byte).
                    for (int j = 2; j < response.length; j += 2) {

                        // low byte of the register
                        byte myByte = response[currentindex + 2];

                        // The low byte, at the odd index, belongs to the odd-numbered zone. For
                        // register bytes 0x00 0x01, zone 1 gets alarm 1 and zone 2 gets all zeros.
                        // Bit 5 is not decoded for zones.
                        boolean bit0 = (myByte & (1 << 0)) != 0;
                        boolean bit1 = (myByte & (1 << 1)) != 0;
                        boolean bit2 = (myByte & (1 << 2)) != 0;
                        boolean bit3 = (myByte & (1 << 3)) != 0;
                        boolean bit4 = (myByte & (1 << 4)) != 0;

                        boolean bit6 = (myByte & (1 << 6)) != 0;
                        boolean bit7 = (myByte & (1 << 7)) != 0;

                        ioWrite("z" + currentzone + ".alarm", bit0 ? "1" : "0");
                        ioWrite("z" + currentzone + ".prealarm", bit1 ? "1" : "0");
                        ioWrite("z" + currentzone + ".notice", bit2 ? "1" : "0");
                        ioWrite("z" + currentzone + ".fault", bit3 ? "1" : "0");
                        ioWrite("z" + currentzone + ".disabled", bit4 ? "1" : "0");
                        ioWrite("z" + currentzone + ".test", bit6 ? "1" : "0");
                        ioWrite("z" + currentzone + ".smoke.disabled", bit7 ? "1" : "0");

                        // The count is checked after each zone, so a count ending on an odd number
                        // stops before that register's high byte. With 5 zones, zone 5 is the low
                        // byte of register 102, and its high byte is not written.
                        currentzone++;

                        // stop reading zones status if zones number has been reached
                        if (currentzone > zonesnumber)
                            break;

                        // high byte of the register
                        myByte = response[currentindex + 1];

                        bit0 = (myByte & (1 << 0)) != 0;
                        bit1 = (myByte & (1 << 1)) != 0;
                        bit2 = (myByte & (1 << 2)) != 0;
                        bit3 = (myByte & (1 << 3)) != 0;
                        bit4 = (myByte & (1 << 4)) != 0;

                        bit6 = (myByte & (1 << 6)) != 0;
                        bit7 = (myByte & (1 << 7)) != 0;

                        ioWrite("z" + currentzone + ".alarm", bit0 ? "1" : "0");
                        ioWrite("z" + currentzone + ".prealarm", bit1 ? "1" : "0");
                        ioWrite("z" + currentzone + ".notice", bit2 ? "1" : "0");
                        ioWrite("z" + currentzone + ".fault", bit3 ? "1" : "0");
                        ioWrite("z" + currentzone + ".disabled", bit4 ? "1" : "0");
                        ioWrite("z" + currentzone + ".test", bit6 ? "1" : "0");
                        ioWrite("z" + currentzone + ".smoke.disabled", bit7 ? "1" : "0");

                        currentzone++;

                        // stop reading zones status if zones number has been reached
                        if (currentzone > zonesnumber)
                            break;

                        // Moves to the next register. Without a break, the passes cover all
                        // registers in the reply.
                        currentindex += 2;
                    }
                } else {
                    if (isVerboseLog()) {
                        messageLog(name + ": response error code: " + responseHex);
                    }
                    loopErrorCounter++;
                }
            } else {
                if (isVerboseLog())
                    messageLog(name + ":  no MODBUS TCP response");
                loopErrorCounter++;
            }

            // update current_register reading next block of 100 registers
            currentregister = currentregister + 100;
        }
    }

    // each block of 100 registers holds the status of 200 groups,
    // no more than 2 blocks are read
    private void readGroupsStatus () {

        // Uses the same block arithmetic as zones: 240 groups give ceil(2.4) = 3, then (3 + 1) / 2
        // = 2 blocks. The second block starts at register 700, and decoding stops after group 240,
        // the high byte of register 719.
        int totalgroupsloops = divideAndRoundUp(groupsnumber);
        int totalgroupsblocks = (totalgroupsloops + 1) / 2; // 200 groups a block

        if (isVerboseLog()) {
            messageLog(name + ":  number of groups: " + groupsnumber + " | reading: " + totalgroupsblocks + " blocks of 100 registers");
        }

        // init read block
        int currentregister = 600;  // group 1 starting register
        // Groups follow the zone range: register 600 holds groups 1 and 2, and register 700 holds
        // groups 201 and 202.
        int currentgroup = 1;

        // max 2 reads blocks of 100 registers
        if (totalgroupsblocks >= 2)
            totalgroupsblocks = 2;

        // With groupsnumber capped at 240 by init, the block count never exceeds this limit of
        // two.
        for (int i = 1; i <= totalgroupsblocks; i++) {

            currentgroup = (i - 1) * 200 + 1;

            int currentindex = 1;

            // read groups status registers in blocks of 100 per each read
            byte[] response = userBase.modbusReadInputRegisters(host, unitid, currentregister, 100);

            if (response != null) {
                String responseHex = bytesToHex(response);
                if (isVerboseLog()) {
                    messageLog(name + ":  groups status read from register " + currentregister + ": " + responseHex + " | response length: " + response.length);
                }

                if (responseHex.startsWith("04")) {

                    for (int j = 2; j < response.length; j += 2) {

                        // low byte of the register
                        byte myByte = response[currentindex + 2];

                        // Groups carry fewer flags than zones, only bits 0, 1, 2 and 4, and the
                        // low byte again maps to the odd-numbered group.
                        boolean bit0 = (myByte & (1 << 0)) != 0;
                        boolean bit1 = (myByte & (1 << 1)) != 0;
                        boolean bit2 = (myByte & (1 << 2)) != 0;
                        boolean bit4 = (myByte & (1 << 4)) != 0;

                        ioWrite("g" + currentgroup + ".alarm", bit0 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".prealarm", bit1 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".notice", bit2 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".disabled", bit4 ? "1" : "0");

                        currentgroup++;

                        // stop reading groups status if groups number has been reached
                        if (currentgroup > groupsnumber)
                            break;

                        // high byte of the register
                        myByte = response[currentindex + 1];

                        bit0 = (myByte & (1 << 0)) != 0;
                        bit1 = (myByte & (1 << 1)) != 0;
                        bit2 = (myByte & (1 << 2)) != 0;
                        bit4 = (myByte & (1 << 4)) != 0;

                        ioWrite("g" + currentgroup + ".alarm", bit0 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".prealarm", bit1 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".notice", bit2 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".disabled", bit4 ? "1" : "0");

                        currentgroup++;

                        // stop reading groups status if groups number has been reached
                        if (currentgroup > groupsnumber)
                            break;

                        currentindex += 2;
                    }
                } else {
                    if (isVerboseLog()) {
                        messageLog(name + ": response error code: " + responseHex);
                    }
                    loopErrorCounter++;
                }
            } else {
                if (isVerboseLog())
                    messageLog(name + ":  no MODBUS TCP response");
                loopErrorCounter++;
            }

            // update current_register reading next block of 100 registers
            currentregister = currentregister + 100;
        }
    }

    // 240 devices per loop: one block of 100 registers and one of 20 per loop
    private void readDevicesStatus () {

        // Reads every device of each configured loop in two requests: 100 registers for devices
        // 1-200, then 20 for devices 201-240. Loop n therefore starts at register 1001 + 120 * (n
        // - 1): loop 1 at 1001 and 1101, loop 3 at 1241 and 1341. All 240 devices are written for
        // each loop, with no count that stops decoding early.
        if (isVerboseLog()) {
            messageLog(name + ":  number of loops: " + loopsnumber);
        }

        // starting register for loop 1 devices
        int currentregister = 1001;

        // loopsnumber only limits how many loops are polled for devices; the fault and disabled
        // flags of all 16 loops come from readGeneralLoopStatus.
        for (int currentloop = 1; currentloop <= loopsnumber; currentloop++) {

            // device number
            int currentdevice = 1;

            int registerblock = 100;

            // These flags sum up the whole loop. They are declared outside the two-request loop,
            // so they gather alarms and prealarms from both requests.
            boolean loopinalarm = false;
            boolean loopinprealarm = false;

            // one block of 100 registers, then one of 20
            for (int k = 0; k <= 1; k++) {

                // Block 0 numbers devices from 1, block 1 from 201.
                currentdevice = 1 + k * 200;

                int currentindex = 1;

                // registerblock also sets how far the address advances after each request, so the
                // two requests together always move the address by 120, whatever their outcome.
                if (k == 1)
                    registerblock = 20;

                // read device
                byte[] response = userBase.modbusReadInputRegisters(host, unitid, currentregister, registerblock);

                if (response != null) {
                    String responseHex = bytesToHex(response);
                    if (isVerboseLog()) {
                        messageLog(name + ":  device status read from register " + currentregister + ": " + responseHex);
                    }

                    if (responseHex.startsWith("04")) {

                        // A 20-register reply gives j = 2..40 and devices 201-240. Each pass
                        // writes the odd device from the low byte and the even device from the
                        // high byte. Bit 7 is not decoded for devices.
                        for (int j = 2; j < response.length; j += 2) {

                            // low byte of the register
                            byte myByte = response[currentindex + 2];

                            boolean bit0 = (myByte & (1 << 0)) != 0;
                            boolean bit1 = (myByte & (1 << 1)) != 0;
                            boolean bit2 = (myByte & (1 << 2)) != 0;
                            boolean bit3 = (myByte & (1 << 3)) != 0;
                            boolean bit4 = (myByte & (1 << 4)) != 0;
                            boolean bit5 = (myByte & (1 << 5)) != 0;
                            boolean bit6 = (myByte & (1 << 6)) != 0;

                            ioWrite("l"+currentloop+".d"+currentdevice+".alarm", bit0 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".prealarm", bit1 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".notice", bit2 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".fault", bit3 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".disabled", bit4 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".out", bit5 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".test", bit6 ? "1" : "0");

                            if (bit0)
                                loopinalarm = true;

                            if (bit1)
                                loopinprealarm = true;

                            currentdevice++;

                            // high byte of the register
                            myByte = response[currentindex + 1];

                            bit0 = (myByte & (1 << 0)) != 0;
                            bit1 = (myByte & (1 << 1)) != 0;
                            bit2 = (myByte & (1 << 2)) != 0;
                            bit3 = (myByte & (1 << 3)) != 0;
                            bit4 = (myByte & (1 << 4)) != 0;
                            bit5 = (myByte & (1 << 5)) != 0;
                            bit6 = (myByte & (1 << 6)) != 0;

                            ioWrite("l"+currentloop+".d"+currentdevice+".alarm", bit0 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".prealarm", bit1 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".notice", bit2 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".fault", bit3 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".disabled", bit4 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".out", bit5 ? "1" : "0");
                            ioWrite("l"+currentloop+".d"+currentdevice+".test", bit6 ? "1" : "0");

                            if (bit0)
                                loopinalarm = true;

                            if (bit1)
                                loopinprealarm = true;

                            // check if last registers has been reached,
                            // write loop alarm and prealarm status
                            if (j == response.length - 2) {
                                // These are written when the last register of each reply is
                                // handled. After block 0 the loop flags reflect devices 1-200, and
                                // after block 1 they are rewritten to cover all 240; if block 1
                                // fails, the values from block 0 stay. Example: an alarm only on
                                // device 215 turns global.loop.alarm.n to 1 at the second write.
                                if (loopinalarm)
                                    ioWrite("global.loop.alarm."+currentloop, "1");
                                else
                                    ioWrite("global.loop.alarm."+currentloop, "0");
                                if (loopinprealarm)
                                    ioWrite("global.loop.prealarm."+currentloop, "1");
                                else
                                    ioWrite("global.loop.prealarm."+currentloop, "0");
                            }

                            currentdevice++;

                            currentindex+=2;
                        }
                    } else {
                        if (isVerboseLog()) {
                            messageLog(name + ": response error code: " + responseHex);
                        }
                        loopErrorCounter++;
                    }
                } else {
                    if (isVerboseLog())
                        messageLog(name + ":  no MODBUS TCP response");
                    loopErrorCounter++;
                }
                // increase register for next device read
                currentregister = currentregister + registerblock;
            }
        }
    }

    /**
     * Reads input registers 900-931 as 16 modules of 4 channels, two channels per register, and
     * writes ifm4io.<module>.c<channel>.* points. Here out is bit 6 and test bit 7, and bit 5 is
     * not decoded. The 04 test runs after the channels are written and only decides whether the
     * read counts as failed.
     */
    private void readIFM4IO() {

        int currenmodule = 1;
        int currenchannel = 1;
        int currentindex = 1;
        byte[] response;
        String responseHex;

        // 32 registers cover 64 channels, so the loop below makes 32 passes over a reply of that
        // size.
        response = userBase.modbusReadInputRegisters(host, unitid, 900, 32);
        responseHex = (response != null) ? bytesToHex(response) : null;
        if (isVerboseLog()) {
            messageLog(name + ":  ifm4io status read: " + responseHex);
        }
        // A null reply writes no channel and counts one failed read.
        if (response != null) {

            // 16 modules of 4 channels
            for (int j = 2; j < response.length; j += 2) {

                byte myByte = response[currentindex + 2];

                boolean bit0 = (myByte & (1 << 0)) != 0;
                boolean bit1 = (myByte & (1 << 1)) != 0;
                boolean bit2 = (myByte & (1 << 2)) != 0;
                boolean bit3 = (myByte & (1 << 3)) != 0;
                boolean bit4 = (myByte & (1 << 4)) != 0;

                boolean bit6 = (myByte & (1 << 6)) != 0;
                boolean bit7 = (myByte & (1 << 7)) != 0;

                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".alarm", bit0 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".prealarm", bit1 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".notice", bit2 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".fault", bit3 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".disabled", bit4 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".out", bit6 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".test", bit7 ? "1" : "0");

                currenchannel++;
                myByte = response[currentindex + 1];

                bit0 = (myByte & (1 << 0)) != 0;
                bit1 = (myByte & (1 << 1)) != 0;
                bit2 = (myByte & (1 << 2)) != 0;
                bit3 = (myByte & (1 << 3)) != 0;
                bit4 = (myByte & (1 << 4)) != 0;
                bit6 = (myByte & (1 << 6)) != 0;
                bit7 = (myByte & (1 << 7)) != 0;

                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".alarm", bit0 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".prealarm", bit1 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".notice", bit2 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".fault", bit3 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".disabled", bit4 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".out", bit6 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel +  ".test", bit7 ? "1" : "0");

                currenchannel++;

                // Trace: channels 1 and 2 leave the counter at 3, which stays. Channels 3 and 4
                // leave it at 5, which resets it to 1 and moves on to the next module. The test
                // therefore fires every second register, which gives four channels per module.
                if (currenchannel >= 4 ) {
                    currenchannel = 1;
                    currenmodule++;
                }

                currentindex+=2;
            }

            if (isVerboseLog()) {
                messageLog(name + ":  general loop status read: " + responseHex);
            }

            if (!responseHex.startsWith("04")) {
                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }
                loopErrorCounter++;
            }
        } else {
            if (isVerboseLog())
                messageLog(name + ":  no MODBUS TCP response");
            loopErrorCounter++;
        }
    }

    /**
     * Compact variant of the module read: registers 0x384 and 0x385 (900 and 901), one byte per io
     * unit. The high byte of register 900 is io 2 and its low byte io 1, and register 901 holds io
     * 4 then io 3 in the same way. Bits 0-6 map as for loop devices, with out on bit 5; bit 7 is
     * not read.
     */
    private void readCompactIOStatus() {

        // read compact io modules status
        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 0x384, 2);

        if (response != null) {
            String responseHex = bytesToHex(response);
            if (isVerboseLog()) {
                messageLog(name + ":  compact io status read: " + responseHex);
            }

            if (responseHex.startsWith("04")) {

                // byte 2
                byte myByte = response[2];

                boolean bit0 = (myByte & (1 << 0)) != 0;
                boolean bit1 = (myByte & (1 << 1)) != 0;
                boolean bit2 = (myByte & (1 << 2)) != 0;
                boolean bit3 = (myByte & (1 << 3)) != 0;
                boolean bit4 = (myByte & (1 << 4)) != 0;
                boolean bit5 = (myByte & (1 << 5)) != 0;
                boolean bit6 = (myByte & (1 << 6)) != 0;

                ioWrite("io.2.alarm", bit0 ? "1" : "0");
                ioWrite("io.2.prealarm", bit1 ? "1" : "0");
                ioWrite("io.2.notice", bit2 ? "1" : "0");
                ioWrite("io.2.fault", bit3 ? "1" : "0");
                ioWrite("io.2.disabled", bit4 ? "1" : "0");
                ioWrite("io.2.out", bit5 ? "1" : "0");
                ioWrite("io.2.test", bit6 ? "1" : "0");

                // byte 3
                myByte = response[3];

                bit0 = (myByte & (1 << 0)) != 0;
                bit1 = (myByte & (1 << 1)) != 0;
                bit2 = (myByte & (1 << 2)) != 0;
                bit3 = (myByte & (1 << 3)) != 0;
                bit4 = (myByte & (1 << 4)) != 0;
                bit5 = (myByte & (1 << 5)) != 0;
                bit6 = (myByte & (1 << 6)) != 0;

                ioWrite("io.1.alarm", bit0 ? "1" : "0");
                ioWrite("io.1.prealarm", bit1 ? "1" : "0");
                ioWrite("io.1.notice", bit2 ? "1" : "0");
                ioWrite("io.1.fault", bit3 ? "1" : "0");
                ioWrite("io.1.disabled", bit4 ? "1" : "0");
                ioWrite("io.1.out", bit5 ? "1" : "0");
                ioWrite("io.1.test", bit6 ? "1" : "0");

                // byte 4
                myByte = response[4];

                bit0 = (myByte & (1 << 0)) != 0;
                bit1 = (myByte & (1 << 1)) != 0;
                bit2 = (myByte & (1 << 2)) != 0;
                bit3 = (myByte & (1 << 3)) != 0;
                bit4 = (myByte & (1 << 4)) != 0;
                bit5 = (myByte & (1 << 5)) != 0;
                bit6 = (myByte & (1 << 6)) != 0;

                ioWrite("io.4.alarm", bit0 ? "1" : "0");
                ioWrite("io.4.prealarm", bit1 ? "1" : "0");
                ioWrite("io.4.notice", bit2 ? "1" : "0");
                ioWrite("io.4.fault", bit3 ? "1" : "0");
                ioWrite("io.4.disabled", bit4 ? "1" : "0");
                ioWrite("io.4.out", bit5 ? "1" : "0");
                ioWrite("io.4.test", bit6 ? "1" : "0");

                // byte 5
                myByte = response[5];

                bit0 = (myByte & (1 << 0)) != 0;
                bit1 = (myByte & (1 << 1)) != 0;
                bit2 = (myByte & (1 << 2)) != 0;
                bit3 = (myByte & (1 << 3)) != 0;
                bit4 = (myByte & (1 << 4)) != 0;
                bit5 = (myByte & (1 << 5)) != 0;
                bit6 = (myByte & (1 << 6)) != 0;

                ioWrite("io.3.alarm", bit0 ? "1" : "0");
                ioWrite("io.3.prealarm", bit1 ? "1" : "0");
                ioWrite("io.3.notice", bit2 ? "1" : "0");
                ioWrite("io.3.fault", bit3 ? "1" : "0");
                ioWrite("io.3.disabled", bit4 ? "1" : "0");
                ioWrite("io.3.out", bit5 ? "1" : "0");
                ioWrite("io.3.test", bit6 ? "1" : "0");
            } else {
                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }
                loopErrorCounter++;
            }
        } else {
            if (isVerboseLog())
                messageLog(name + ":  no MODBUS TCP response");
            loopErrorCounter++;
        }
    }

    /**
     * Marks the driver offline: sets online to 0, writes "offline" to the connection point, and
     * shows the connection element when gui is on. A call while online is already 0 changes
     * nothing, and true is returned either way.
     */
    public boolean end() {

        // check if driver is online
        if (online != 0) {

            // set offline status
            online = 0;

            ioWrite("connection", "offline");
            if (gui)
                uiSet("connection", "visible", "true");
        }
        return true;
    }

    @SuppressWarnings("unused")
    public String user(String session, String user, String id, HashMap<String, String> fields) {
        // Returns an empty string for every request without reading the arguments.
        return "";
    }

    /**
     * Turns a point name and value into one coil write. Branches are tested in order and the first
     * match wins. Any name containing ".d" is treated as a loop device first, then any name
     * containing "z" as a zone, for enable or disable. ifm4io names also contain "io." and are
     * taken by the ifm4io branches before the compact ones. A name matching no branch, or a
     * model-specific branch on the other model, writes nothing.
     */
    public void command(String cname, String value) {

        // Device names look like l<loop>.d<device>: "l2.d5" splits into "l2" and "d5", which gives
        // loop 2 and device 5. Enable clears the coil and disable sets it.
        if (cname.contains(".d") && value.equalsIgnoreCase("enable")) {

            // get the index of loop device
            String loopIndex = cname.split("\\.")[0];
            // remove the label
            loopIndex = loopIndex.replace("l","");

            // get the device index
            String deviceIndex = cname.split("\\.")[1];
            // remove the label
            deviceIndex = deviceIndex.replace("d","");

            // A non-numeric part makes Integer.valueOf throw NumberFormatException, which is not
            // caught here, and no coil is written.
            int loopIndexInt = Integer.valueOf(loopIndex);
            int deviceIndexInt = Integer.valueOf(deviceIndex);

            // calculate the modbus register address
            int register = 5700 + (240 * (loopIndexInt - 1)) + (deviceIndexInt - 1);

            // execute MODBUS TCP write single coil
            userBase.modbusWriteSingleCoil(host, unitid, register, false);
            // Example: loop 2, device 5 gives 5700 + 240 + 4 = 5944. Each loop owns 240
            // consecutive coils, one per device read in readDevicesStatus.
            if (isVerboseLog()) {
                messageLog(name + ": single device enable command, loop: " + loopIndex + " | device: " + deviceIndex + " | register: " + register);
            }

        } else if (cname.contains(".d") && value.equalsIgnoreCase("disable")) {

            // get the index of loop device
            String loopIndex = cname.split("\\.")[0];
            // remove the label
            loopIndex = loopIndex.replace("l","");

            // get the device index
            String deviceIndex = cname.split("\\.")[1];
            // remove the label
            deviceIndex = deviceIndex.replace("d","");

            int loopIndexInt = Integer.valueOf(loopIndex);
            int deviceIndexInt = Integer.valueOf(deviceIndex);

            // calculate the modbus register address
            int register = 5700 + (240 * (loopIndexInt - 1)) + (deviceIndexInt - 1);

            // execute MODBUS TCP write single coil
            userBase.modbusWriteSingleCoil(host, unitid, register, true);
            if (isVerboseLog()) {
                messageLog(name + ": single device disable command, loop: " + loopIndex + " | device: " + deviceIndex + " | register: " + register);
            }

        } else if (cname.contains("z") && value.equalsIgnoreCase("enable")) {

            // get the index zone
            String zoneIndex = cname.replace("z","");

            // Zone names are z<number>, and every "z" is removed: "z15" gives 15 and coil 100 + 14
            // = 114. As for devices, enable writes false and disable writes true.
            int zoneIndexInt = Integer.valueOf(zoneIndex);

            // calculate the modbus register address
            int register = 100 + (zoneIndexInt - 1);

            // execute MODBUS TCP write single coil
            userBase.modbusWriteSingleCoil(host, unitid, register, false);
            if (isVerboseLog()) {
                messageLog(name + ": single zone enable command, zone: " + zoneIndexInt + " | register: " + register);
            }

        } else if (cname.contains("z") && value.equalsIgnoreCase("disable")) {

            // get the index zone
            String zoneIndex = cname.replace("z","");

            int zoneIndexInt = Integer.valueOf(zoneIndex);

            // calculate the modbus register address
            int register = 100 + (zoneIndexInt - 1);

            // execute MODBUS TCP write single coil
            userBase.modbusWriteSingleCoil(host, unitid, register, true);
            if (isVerboseLog()) {
                messageLog(name + ": single zone disable command, zone: " + zoneIndexInt + " | register: " + register);
            }

        } else if (cname.contains("ifm4io.") && value.equalsIgnoreCase("1")) {

            // Names look like ifm4io.<module>.c<channel>: "ifm4io.3.c2" gives module 3, channel 2
            // and output coil 1100 + 8 + 1 = 1109, four coils per module. Value "1" sets the coil
            // and "0" clears it.
            if (model < 3) {
                String moduleIndex = cname.split("\\.")[1];
                String channelIndex = cname.split("\\.")[2];
                // remove the label
                channelIndex = channelIndex.replace("c", "");

                int moduleIndexInt = Integer.valueOf(moduleIndex);
                int channelIndexInt = Integer.valueOf(channelIndex);

                // calculate the modbus register address
                int register = 1100 + ((moduleIndexInt * 4) - 4) + (channelIndexInt - 1);

                // execute MODBUS TCP write single coil
                userBase.modbusWriteSingleCoil(host, unitid, register, true);
                if (isVerboseLog()) {
                    messageLog(name + ": ifm4io out on command, module: " + moduleIndex + " | channel: " + channelIndex + " | register: " + register);
                }
            }

        } else if (cname.contains("ifm4io.") && value.equalsIgnoreCase("0")) {

            if (model < 3) {
                String moduleIndex = cname.split("\\.")[1];
                String channelIndex = cname.split("\\.")[2];
                // remove the label
                channelIndex = channelIndex.replace("c", "");

                int moduleIndexInt = Integer.valueOf(moduleIndex);
                int channelIndexInt = Integer.valueOf(channelIndex);

                // calculate the modbus register address
                int register = 1100 + ((moduleIndexInt * 4) - 4) + (channelIndexInt - 1);

                // execute MODBUS TCP write single coil
                userBase.modbusWriteSingleCoil(host, unitid, register, false);
                if (isVerboseLog()) {
                    messageLog(name + ": ifm4io out off command, module: " + moduleIndex + " | channel: " + channelIndex + " | register: " + register);
                }
            }

        } else if (cname.contains("ifm4io.") && value.equalsIgnoreCase("disable")) {

            if (model < 3) {

                String moduleIndex = cname.split("\\.")[1];
                String channelIndex = cname.split("\\.")[2];
                // remove the label
                channelIndex = channelIndex.replace("c", "");

                // The enable and disable coils follow the same module and channel layout from base
                // 5400: "ifm4io.3.c2" gives 5409. Disable sets the coil and enable clears it.
                int moduleIndexInt = Integer.valueOf(moduleIndex);
                int channelIndexInt = Integer.valueOf(channelIndex);

                // calculate the modbus register address
                int register = 5400 + ((moduleIndexInt * 4) - 4) + (channelIndexInt - 1);

                // execute MODBUS TCP write single coil
                userBase.modbusWriteSingleCoil(host, unitid, register, true);
                if (isVerboseLog()) {
                    messageLog(name + ": ifm4io disable command, module: " + moduleIndex + " | channel: " + channelIndex + " | register: " + register);
                }
            }

        } else if (cname.contains("ifm4io.") && value.equalsIgnoreCase("enable")) {

            if (model < 3) {

                String moduleIndex = cname.split("\\.")[1];
                String channelIndex = cname.split("\\.")[2];
                // remove the label
                channelIndex = channelIndex.replace("c", "");

                int moduleIndexInt = Integer.valueOf(moduleIndex);
                int channelIndexInt = Integer.valueOf(channelIndex);

                // calculate the modbus register address
                int register = 5400 + ((moduleIndexInt * 4) - 4) + (channelIndexInt - 1);

                // execute MODBUS TCP write single coil
                userBase.modbusWriteSingleCoil(host, unitid, register, false);
                if (isVerboseLog()) {
                    messageLog(name + ": ifm4io enable command, module: " + moduleIndex + " | channel: " + channelIndex + " | register: " + register);
                }
            }

        } else if (cname.contains("io.") && value.equalsIgnoreCase("1") && cname.endsWith("out")) {

            // Compact output names look like io.<module>.out: "io.2.out" gives coil 1100 + 1 =
            // 1101. The module is the second dot-separated part, and "1" sets the coil while "0"
            // clears it.
            if (model == 3) {

                String moduleIndex = cname.split("\\.")[1];

                int moduleIndexInt = Integer.valueOf(moduleIndex);

                // calculate the modbus register address
                int register = 1100 + (moduleIndexInt - 1);

                // execute MODBUS TCP write single coil
                userBase.modbusWriteSingleCoil(host, unitid, register, true);
                if (isVerboseLog()) {
                    messageLog(name + ": compact io out on command, module: " + moduleIndex + " | register: " + register);
                }
            }

        } else if (cname.contains("io.") && value.equalsIgnoreCase("0") && cname.endsWith("out")) {

            if (model == 3) {

                String moduleIndex = cname.split("\\.")[1];

                int moduleIndexInt = Integer.valueOf(moduleIndex);

                // calculate the modbus register address
                int register = 1100 + (moduleIndexInt - 1);

                // execute MODBUS TCP write single coil
                userBase.modbusWriteSingleCoil(host, unitid, register, false);
                if (isVerboseLog()) {
                    messageLog(name + ": compact io out off command, module: " + moduleIndex + " | register: " + register);
                }
            }

        } else if (cname.contains("io.") && value.equalsIgnoreCase("disable")) {

            // Compact units use one enable and disable coil per module from base 5400: "io.4"
            // gives 5403, which disable sets and enable clears.
            if (model == 3) {

                String moduleIndex = cname.split("\\.")[1];

                int moduleIndexInt = Integer.valueOf(moduleIndex);

                // calculate the modbus register address
                int register = 5400 + (moduleIndexInt - 1);

                // execute MODBUS TCP write single coil
                userBase.modbusWriteSingleCoil(host, unitid, register, true);
                if (isVerboseLog()) {
                    messageLog(name + ": compact io disable command, module: " + moduleIndex + " | register: " + register);
                }
            }

        } else if (cname.contains("io.") && value.equalsIgnoreCase("enable")) {

            if (model == 3) {

                String moduleIndex = cname.split("\\.")[1];

                int moduleIndexInt = Integer.valueOf(moduleIndex);

                // calculate the modbus register address
                int register = 5400 + (moduleIndexInt - 1);

                // execute MODBUS TCP write single coil
                userBase.modbusWriteSingleCoil(host, unitid, register, false);
                if (isVerboseLog()) {
                    messageLog(name + ": compact io enable command, module: " + moduleIndex + " | register: " + register);
                }
            }

        } else if (cname.equalsIgnoreCase("reset")) {

            // reset coil
            userBase.modbusWriteSingleCoil(host, unitid, 21005, value.equals("1") );
            // The reset coil 21005, like the buzzer, prealarm and patrol coils below, is written
            // true only for the exact value "1"; any other text, including "true", writes false.
            if (isVerboseLog()) {
                messageLog(name + ": reset command");
            }

        } else if (cname.equalsIgnoreCase("mute")) {

            // mute coil
            userBase.modbusWriteSingleCoil(host, unitid, 21002, !value.equals("1") );
            // Mute is inverted: value "1" writes false to coil 21002, and any other value writes
            // true.
            if (isVerboseLog()) {
                messageLog(name + ": mute command");
            }

        } else if (cname.equalsIgnoreCase("buzzeroff")) {

            // force buzzer off
            userBase.modbusWriteSingleCoil(host, unitid, 21001, value.equals("1") );
            if (isVerboseLog()) {
                messageLog(name + ": buzzer off command");
            }

        } else if (cname.equalsIgnoreCase("prealarmoff")) {

            // prealarm off / alarm
            userBase.modbusWriteSingleCoil(host, unitid, 21004, value.equals("1") );
            if (isVerboseLog()) {
                messageLog(name + ": pre alarm off command");
            }

        } else if (cname.equalsIgnoreCase("patrol")) {

            // patrol mode
            userBase.modbusWriteSingleCoil(host, unitid, 21003, value.equals("1") );
            if (isVerboseLog()) {
                messageLog(name + ": patrol mode on command");
            }

        } else if (cname.startsWith("write.coil.register.")) {

            // general user written command
            String register = cname.split("\\.")[3];

            // execute MODBUS TCP write single coil
            userBase.modbusWriteSingleCoil(host, unitid, Integer.valueOf(register), value.equals("1"));
            // The coil address is the fourth dot-separated part: "write.coil.register.21005" with
            // "1" sets coil 21005. A non-numeric address makes Integer.valueOf throw before any
            // write.
            if (isVerboseLog()) {
                messageLog(name + ": write coil register: " + register + " | value: " + value);
            }
        }
    }

    /**
     * Renders the full stack trace of an exception into a string through a StringWriter, so it can
     * be put in a log line.
     */
    public static String getException( Exception ex ) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );
        ex.printStackTrace( pw );
        String sStackTrace = sw.toString(); // stack trace as a string
        return sStackTrace;
    }

    /**
     * Reads lines of the form <driver name>.<point> = <label> and publishes each label as
     * <point>.name without events, also setting it on the gui element when gui is on. The
     * FileNotFoundException from opening the file goes to the caller. An error while reading is
     * logged in verbose mode and stops the remaining lines.
     */
    @SuppressWarnings("resource")
    private void loadNames() throws FileNotFoundException {

        if (isVerboseLog()) {
            messageLog(name + ":  loading inimprevidia.ini file");
        }

        Scanner sc = new Scanner(new File(FILE1));

        try {
            // Splitting on newline alone leaves a carriage return at the end of Windows-style
            // lines; the whitespace removal on the key and the trim on the label strip it.
            sc.useDelimiter("(\\n)");

            while (sc.hasNext()) {
                // Lines of at most one character and lines starting with "#" are skipped by the
                // test below.
                String next = sc.next();

                // exclude comments lines starting with #
                if (next.length() > 1 && !next.startsWith("#") && next != null) {

                    if (isVerboseLog()) {
                        messageLog(name + ":  line: " + next + " | length: " + next.length());
                    }

                    // Only the text between the first and second "=" becomes the label: "panel.z1
                    // = Hall = East" yields "Hall". A line with nothing after its "=" splits into
                    // one part and is skipped.
                    String spl[] = next.split("=");
                    if (spl.length < 2)
                        continue;

                    // All whitespace is removed from the key, so "panel . z1" matches like
                    // "panel.z1".
                    String dp = spl[0].replaceAll("\\s+", "");
                    String n = spl[1].trim();

                    String[] spl2 = dp.split("\\.");

                    // The first dot-separated part of the key must equal the driver name, ignoring
                    // case. Example with the name "panel": the key "panel.z1" becomes point "z1"
                    // and writes z1.name, while keys naming other drivers are ignored.
                    if (name.equalsIgnoreCase(spl2[0])) {
                        dp = dp.replace(name + ".", "");

                        ioWriteNoEvents(dp + ".name", n);
                        if (gui)
                            uiSet(dp + ".name", "value", n);
                    }
                }
            }

        } catch (Exception e) {
            if (isVerboseLog()) {
                messageLog(name + ":  error reading inimprevidia.ini file " + getException(e) );
            }
        }

        // The scanner is created before the try, so a missing file never gets this far; any other
        // outcome closes it here after the loop or the catch.
        sc.close();
    }

    /**
     * Handles every status write the readers make. It compares the value with the one stored under
     * <driver name>.<point> and forwards only changes, mirroring them to the gui. The readers can
     * therefore rewrite every point on every cycle without repeating unchanged values.
     */
    @Override
    protected void ioWrite(String dp, String value) {

        try {
            String oldvalue = userBase.ioGet(name + "." + dp);
            if (!oldvalue.equals(value)) {

                if(!startupevent) {
                    super.ioWriteNoEvents(dp, value);
                }
                else {
                    super.ioWrite(dp, value);
                }

                if (gui) {
                    // Values "0" and "1" toggle a pair of label elements, <point>.1.label and
                    // <point>.0.label, showing exactly one of them. Any other value, such as
                    // access level "5", is set as the element's value.
                    if (value.equals("0") || value.equals("1")) {
                        if (value.equals("1")) {
                            uiSet(dp + ".1.label", "visible", "true");
                            uiSet(dp + ".0.label", "visible", "false");
                        } else {
                            uiSet(dp + ".1.label", "visible", "false");
                            uiSet(dp + ".0.label", "visible", "true");
                        }
                    } else {
                        uiSet(dp, "value", value);
                    }
                }
            }
        } catch (Exception e) {
            // Reached on any exception in the path above. The change check is skipped, so the
            // value is written even if it is unchanged, with the same event choice and gui
            // handling.
            if(!startupevent) {
                super.ioWriteNoEvents(dp, value);
            }
            else {
                super.ioWrite(dp, value);
            }
            if (gui) {
                if (value.equals("0") || value.equals("1")) {
                    if (value.equals("1")) {
                        uiSet(dp + ".1.label", "visible", "true");
                        uiSet(dp + ".0.label", "visible", "false");
                    } else {
                        uiSet(dp + ".1.label", "visible", "false");
                        uiSet(dp + ".0.label", "visible", "true");
                    }
                } else {
                    uiSet(dp, "value", value);
                }
            }
        }
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Converts each byte into two uppercase hex digits: the bytes 0x04 and 0xA5 give "04A5". Every
     * reader uses the result both for logging and for its 04 test.
     */
    private static String bytesToHex(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0..255, so the array index is never
            // negative: 0xA5 is -91 as a byte and 165 after masking, which gives the digits A and
            // 5.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Combines four flags into a decimal string with weights 1, 2, 4 and 8 from b0 to b3: true,
     * false, true, false gives "5", and all true gives "15".
     */
    private static String convertNibbleToDecimal(boolean b0, boolean b1, boolean b2, boolean b3) {

        int decimalValue = 0;

        if (b0)
            decimalValue += 1;
        if (b1)
            decimalValue += 2;
        if (b2)
            decimalValue += 4;
        if (b3)
            decimalValue += 8;

        return String.valueOf(decimalValue);
    }

    /**
     * Returns the count divided by 100 and rounded up: 1 gives 1, 200 gives 2 and 250 gives 3.
     * Both zone and group callers then halve it again to count 200-entry blocks.
     */
    private static int divideAndRoundUp(int zonesNumber) {
        return (int) Math.ceil(zonesNumber / 100.0);
    }
}
