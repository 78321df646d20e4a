/*
 * Polls a gateway's memory over a serial link and publishes what changed as named I/O points, UI
 * values and power totals. Each polling method reads a block with readRAM, passes it to a
 * MemoryRange cache that reports whether the bytes differ from the last read, and decodes only
 * changed blocks into per-address, per-bit or per-word values. Between block reads the polling
 * methods call commandPolling, so queued outgoing commands in ioqtx are served while long scans
 * run. The -1 and sentinel initial values in the fields make the first successful poll publish
 * everything once.
 */
package com.raldabex;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

class Domino {

    private String serverName;
    private int gatewayID = -1;
    private String commPort;
    private Hashtable<Integer, Device> inputDevices = new Hashtable<Integer, Device>();
    private Hashtable<Integer, Device> outputDevices = new Hashtable<Integer, Device>();
    /**
     * One flag per energy meter; meter i owns the 16 bytes starting at 16*i in energyRange and is
     * published as meter number i+1.
     */
    private boolean[] emDevices = new boolean[3];

    private Vector<MemoryRange> inputRanges = new Vector<Domino.MemoryRange>();
    private Vector<MemoryRange> outputRanges = new Vector<Domino.MemoryRange>();
    private MemoryRange energyRange = null;
    private MemoryRange virtualData = null;
    private MemoryRange[] registersData = null;
    private MemoryRange[] countersData = null;
    private MemoryRange inputModulesFaultData = null;
    private MemoryRange outputModulesFaultData = null;

    private int powerDisplayAddress = -1;
    private int powerSensivity = 50;
    /**
     * Starts at MIN_VALUE+1 rather than MIN_VALUE so the first difference cannot overflow to
     * MIN_VALUE: with totalpower 0 it is MAX_VALUE, whose absolute value exceeds the sensitivity,
     * so the first total is always sent.
     */
    private int powerValue = Integer.MIN_VALUE + 1;

    /**
     * Holds pending command strings that commandPolling drains, at most ten per call.
     */
    ArrayBlockingQueue<String> ioqtx = null;
    /**
     * While these limits stay -1, every point index exceeds them, so the matching polling method
     * publishes nothing.
     */
    private int gwvirtuals = -1;
    private int gwregisters = -1;
    private int gwcounters = -1;
    private long commandErrorLogTimeMillis = 0;
    private long commandErrorLogCounter = 0;

    /**
     * -1 never equals a decoded 0/1 bit, so faultPolling always writes both flags on its first
     * good read.
     */
    private int busFault = -1;
    private int moduleFault = -1;

    class Device {
        int address;
        int type;
        int size;
        boolean input;

        Device(int address, int type, int size, boolean input) {
            this.address = address;
            this.type = type;
            this.input = input;
            this.size = size;
        }
    }

    /**
     * Caches the last bytes read from one gateway memory block so polling can skip decoding when
     * nothing changed.
     */
    class MemoryRange {
        int from;
        int size;
        byte[] data;
        boolean initialized = false;

        MemoryRange(int from, int size) {
            this.from = from;
            this.size = size;
            this.data = new byte[size];
        }

        /**
         * Unlike equalsCopy this never updates the cache, and it always reports a difference
         * before the first copy.
         */
        boolean equals(byte[] newdata) {
            if (initialized) {
                return Arrays.equals(data, newdata);
            } else
                return false;
        }

        /**
         * Returns false on the first call even if the bytes match, so initial values are always
         * decoded; when the lengths differ nothing is copied and the result is false every time,
         * so a short read always counts as changed.
         */
        boolean equalsCopy(byte[] newdata) {
            if (this.data.length == newdata.length) {
                if (initialized) {
                    if (Arrays.equals(data, newdata))
                        return true;
                    else {
                        for (int i = 0; i < data.length; i++)
                            data[i] = newdata[i];
                        return false;
                    }
                } else {
                    for (int i = 0; i < data.length; i++)
                        data[i] = newdata[i];
                    initialized = true;
                    return false;
                }
            } else
                return false;
        }

        /**
         * Lengths must match; otherwise the call is silently ignored and initialized is left
         * unchanged.
         */
        void copy(byte[] newdata) {
            if (this.data.length == newdata.length) {
                initialized = true;
                for (int i = 0; i < data.length; i++)
                    data[i] = newdata[i];
            }
        }
    }

    // executes up to 10 queued commands of the form "device=value" or "device.port=value"
    private void commandPolling() {
        // The limit of ten per call keeps one poll step from being stalled by a long queue; items
        // left over wait for the next call.
        int counter = 0;
        try {
            String item;
            while (counter++ < 10 && (item = ioqtx.poll()) != null) {
                // A dot splits the device name from a port name; the '=' is searched after the dot
                // so a port name cannot contain the split point, e.g. "k3.2=1" gives device "k3",
                // port "2", value "1".
                int pointidx = item.indexOf('.');
                if (pointidx == -1) {
                    int equalidx = item.indexOf('=');
                    // An item without '=' makes substring throw; the catch then ends this batch
                    // and that item is lost.
                    deviceCommand(item.substring(0, equalidx), null, item.substring(equalidx + 1));
                } else {
                    int equalidx = item.indexOf('=', pointidx);
                    deviceCommand(item.substring(0, pointidx), item.substring(pointidx + 1, equalidx), item.substring(equalidx + 1));
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean inputPolling(boolean events) {
        try {
            for (int i = 0; i < inputRanges.size(); i++) {
                commandPolling();
                MemoryRange range = inputRanges.elementAt(i);
                byte[] data = readRAM(range.from, range.size);
                if (data == null)
                    return false;
                if (!range.equalsCopy(data)) {
                    // Each device address covers two bytes, so a range starting at byte 20 with
                    // size 8 checks addresses 10 to 13.
                    for (int address = range.from / 2; address < (range.from + range.size) / 2; address++) {
                        Device d = inputDevices.get(address);
                        if (d != null)
                            deviceStateWrite(events, true, address, d.type, data, range.from);
                    }
                }
            }

            // Runs after all input ranges, even unchanged ones, since it takes no range data.
            writeAllEnergyMetersPartialData(events);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean modulesFaultPolling(boolean events) {
        try {
            byte[] data;
            data = readRAM(inputModulesFaultData.from, inputModulesFaultData.size);
            if (!inputModulesFaultData.equalsCopy(data)) {
                // Byte 0 is skipped; bit 0x10 of byte i is the fault flag for the module whose
                // address is i.
                for (int i = 1; i < inputModulesFaultData.size; i++) {
                    if (inputDevices.containsKey(i)) {
                        StringBuffer sb = new StringBuffer(serverName);
                        sb.append(".i");
                        sb.append(i);
                        sb.append(".modulefault");
                        if (events)
                            SystemState.ioWrite(sb.toString(), (((data[i] & 0x10) > 0) ? "1" : "0"));
                        else
                            SystemState.ioWriteNoEvents(sb.toString(), (((data[i] & 0x10) > 0) ? "1" : "0"));
                    }
                }
            }

            data = readRAM(outputModulesFaultData.from, outputModulesFaultData.size);
            if (!outputModulesFaultData.equalsCopy(data)) {
                for (int i = 1; i < outputModulesFaultData.size; i++) {
                    if (outputDevices.containsKey(i)) {
                        StringBuffer sb = new StringBuffer(serverName);
                        sb.append(".o");
                        sb.append(i);
                        sb.append(".modulefault");
                        if (events)
                            SystemState.ioWrite(sb.toString(), (((data[i] & 0x10) > 0) ? "1" : "0"));
                        else
                            SystemState.ioWriteNoEvents(sb.toString(), (((data[i] & 0x10) > 0) ? "1" : "0"));
                    }
                }
                // Both branches return true; only an exception reports failure.
                return true;
            } else
                return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean virtualPointsPolling(boolean events) {
        try {
            commandPolling();
            byte[] data = readRAM(virtualData.from, virtualData.size);
            // Exactly 254 bytes are required; any other length counts as a failed read.
            if (data != null && data.length == 254) {
                if (!virtualData.equalsCopy(data)) {
                    int v;
                    // Every byte pair holds 16 points, second byte first: with i = 2, bit 0 of
                    // data[3] is point 17 and bit 0 of data[2] is point 25.
                    for (int i = 0; i < data.length; i = i + 2) {
                        for (int j = 0; j < 8; j++) {
                            v = i * 8 + j + 1;
                            // Points are numbered from 1, and the scan stops at the first point
                            // above gwvirtuals.
                            if (v > gwvirtuals)
                                return true;
                            ioWrite(events, 1, "v", 0, Integer.toString(v), (((data[i + 1] & (1 << j)) > 0) ? "1" : "0"));
                        }
                        for (int j = 0; j < 8; j++) {
                            v = i * 8 + j + 9;
                            if (v > gwvirtuals)
                                return true;
                            ioWrite(events, 1, "v", 0, Integer.toString(v), (((data[i] & (1 << j)) > 0) ? "1" : "0"));
                        }
                    }
                    return true;
                } else
                    return true;
            } else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean registersPolling(boolean events) {
        try {
            for (int range = 0; range < registersData.length; range++) {
                commandPolling();
                byte[] data = readRAM(registersData[range].from, registersData[range].size);
                // Each register block must be exactly 256 bytes, i.e. 128 big-endian 16-bit words.
                if (data == null || data.length != 256)
                    return false;
                if (!registersData[range].equalsCopy(data)) {
                    int r;
                    for (int i = 0; i < 128; i++) {
                        // Registers are numbered from 0 across blocks: word 5 of block 1 is
                        // register 133; bytes 0x01 0x2C decode to 300.
                        r = i + (range * 128);
                        // Returning here also skips any later blocks, since their numbers would be
                        // higher still.
                        if (r > gwregisters)
                            return true;
                        ioWrite(events, 1, "r", 0, Integer.toString(r), Integer.toString(((data[2 * i] & 0xff) << 8) + (data[2 * i + 1] & 0xff)));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean countersPolling(boolean events) {
        try {
            for (int range = 0; range < countersData.length; range++) {
                commandPolling();
                byte[] data = readRAM(countersData[range].from, countersData[range].size);
                if (data == null || data.length != 256)
                    return false;
                if (!countersData[range].equalsCopy(data)) {
                    int r;
                    for (int i = 0; i < 128; i++) {
                        // Same layout as registers: 128 unsigned big-endian words per block,
                        // numbered from 0, ending at gwcounters.
                        r = i + (range * 128);
                        if (r > gwcounters)
                            return true;
                        ioWrite(events, 1, "c", 0, Integer.toString(r), Integer.toString(((data[2 * i] & 0xff) << 8) + (data[2 * i + 1] & 0xff)));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean faultPolling(boolean events) {
        try {
            // Gateway 1 keeps its status word at address 0 and other gateways at 2556; only the
            // second byte is decoded.
            byte[] data = readRAM((gatewayID == 1) ? 0 : 2556, 2);
            if (data != null && data.length == 2) {
                // Bit 1 is the bus fault flag and bit 0 the module fault flag; these are always
                // written with events, whatever the events argument says.
                int newBusFault = (data[1] & 2) >> 1;
                int newModuleFault = (data[1] & 1);
                if (newBusFault != busFault) {
                    busFault = newBusFault;
                    SystemState.ioWrite(serverName + ".busfault", Integer.toString(busFault));
                }
                if (newModuleFault != moduleFault) {
                    moduleFault = newModuleFault;
                    SystemState.ioWrite(serverName + ".modulefault", Integer.toString(moduleFault));
                }
            } else
                return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean outputPolling(boolean events) {
        try {
            for (int i = 0; i < outputRanges.size(); i++) {
                commandPolling();
                MemoryRange range = outputRanges.elementAt(i);
                byte[] data = readRAM(range.from, range.size);
                if (data == null)
                    return false;
                if (!range.equalsCopy(data)) {
                    // Output blocks are mapped with a 1024-byte offset before halving, so a block
                    // at 1030 of size 4 checks addresses 3 and 4.
                    for (int address = (range.from - 1024) / 2; address < (range.from - 1024 + range.size) / 2; address++) {
                        Device d = outputDevices.get(address);
                        if (d != null)
                            deviceStateWrite(events, false, address, d.type, data, range.from);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each changed value is compared with the last published point value, and only a move larger
     * than powerSensivity is written, so with sensitivity 50 a change from 1000 to 1040 is held
     * back and to 1060 is sent.
     */
    private boolean energyPolling() {
        int totalpower = 0;

        try {
            commandPolling();
            byte[] data = readRAM(energyRange.from, energyRange.size);
            if (data != null)
                if (!energyRange.equalsCopy(data)) {
                    for (int i = 0; i < emDevices.length; i++)
                        if (emDevices[i]) {
                            boolean changes = false;
                            // real power
                            int value = ((data[16 * i + 2] & 0xff) << 8) + (data[16 * i + 3] & 0xff);
                            // The total adds every enabled meter's current real power, whether or
                            // not that meter's value was published.
                            totalpower += value;
                            String last = ioRead("energy.", i + 1, "power.real");
                            if (last == null || Math.abs(value - Integer.parseInt(last)) > powerSensivity) {
                                changes = true;
                                ioWrite(true, -1, "energy.", i + 1, "power.real", Integer.toString(value));
                                SystemState.uiSet(serverName + ".energy." + (i + 1) + ".power", "value", value + " W");
                            }
                            // reactive power
                            value = (data[16 * i + 4] << 8) | (data[16 * i + 5] & 0xff);
                            last = ioRead("energy.", i + 1, "power.reactive");
                            if (last == null || Math.abs(value - Integer.parseInt(last)) > powerSensivity) {
                                changes = true;
                                ioWrite(true, -1, "energy.", i + 1, "power.reactive", Integer.toString(value));
                            }
                            // apparent power
                            value = (data[16 * i + 6] << 8) | (data[16 * i + 7] & 0xff);
                            last = ioRead("energy.", i + 1, "power.apparent");
                            if (last == null || Math.abs(value - Integer.parseInt(last)) > powerSensivity) {
                                changes = true;
                                ioWrite(true, -1, "energy.", i + 1, "power.apparent", Integer.toString(value));
                            }
                            // real power avg
                            value = ((data[16 * i + 10] & 0xff) << 8) + (data[16 * i + 11] & 0xff);
                            last = ioRead("energy.", i + 1, "power.realavg");
                            if (last == null || Math.abs(value - Integer.parseInt(last)) > powerSensivity) {
                                changes = true;
                                ioWrite(true, -1, "energy.", i + 1, "power.realavg", Integer.toString(value));
                            }
                            // reactive power avg
                            value = (data[16 * i + 12] << 8) | (data[16 * i + 13] & 0xff);
                            last = ioRead("energy.", i + 1, "power.reactiveavg");
                            if (last == null || Math.abs(value - Integer.parseInt(last)) > powerSensivity) {
                                changes = true;
                                ioWrite(true, -1, "energy.", i + 1, "power.reactiveavg", Integer.toString(value));
                            }

                            // Cos and the eight load bits are republished only when one of the
                            // power values crossed the threshold, so on their own they never cause
                            // a write.
                            if (changes) {
                                // COS
                                value = (data[16 * i + 8] << 8) | (data[16 * i + 9] & 0xff);
                                ioWrite(true, -1, "energy.", i + 1, "cos", Integer.toString(value));
                                // Load N
                                value = data[16 * i + 1];
                                // Bit c of the byte at offset 1 becomes load.(c+1), giving load.1
                                // to load.8.
                                for (int c = 0; c < 8; c++)
                                    ioWrite(true, -1, "energy.", i + 1, "load." + (c + 1), (((value & (1 << c)) > 0) ? "1" : "0"));
                            }
                        }
                    // The system power figure is set only when powerDisplayAddress is 0, and only
                    // when the total moves beyond the same sensitivity as the per-meter values.
                    if (powerDisplayAddress == 0 && Math.abs(totalpower - powerValue) > powerSensivity) {
                        SystemState.powerSet(totalpower);
                        powerValue = totalpower;
                    }
                }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private Date readClock() {
        Calendar cal = Calendar.getInstance();
        try {
            // Fields are BCD in odd bytes of a 14-byte block: seconds 5, minutes 3, hours 1, day
            // 9, month 11, two-digit year 13; the month is made zero-based for Calendar.
            byte[] d = readRAM(0x0f00, 14);
            cal.clear();
            cal.set(2000 + util.decodeBCD(d[13]), util.decodeBCD(d[11]) - 1, util.decodeBCD(d[9]), util.decodeBCD(d[1]), util.decodeBCD(d[3]), util.decodeBCD(d[5]));
            return cal.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the host clock to the gateway and returns only once it answers with the single byte
     * 255; after six failed tries it throws IOException.
     */
    private void writeClock() throws Exception {
        byte[] command = new byte[] { 0, 0x7e, (byte) 0x12, 0, 0x0f, 0, 0x0e, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Calendar cal = Calendar.getInstance();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        command[8] = util.encodeBCD(cal.get(Calendar.HOUR_OF_DAY));
        command[10] = util.encodeBCD(cal.get(Calendar.MINUTE));
        command[12] = util.encodeBCD(cal.get(Calendar.SECOND));
        // Calendar counts Sunday as 1; the value sent makes Monday 1 and Sunday 7, e.g. Wednesday
        // (4) becomes 3.
        command[14] = util.encodeBCD((dow == 1) ? 7 : dow - 1);
        command[16] = util.encodeBCD(cal.get(Calendar.DAY_OF_MONTH));
        command[18] = util.encodeBCD(cal.get(Calendar.MONTH) + 1);
        command[20] = util.encodeBCD(cal.get(Calendar.YEAR) - 2000);
        // Must run after every field is set, since the check bytes depend on the whole message.
        cksfiller(command);
        for (int i = 0; i < 6; i++) {
            if (util.writeCommBytes(commPort, command) == command.length) {
                byte[] data = read(0x7e);
                if (data != null && data.length == 1 && data[0] == (byte) 255)
                    return;
                else
                    closeComm();
            }
            // After the fourth failed try the link is switched once, leaving two tries on the
            // other path.
            if (i == 3)
                failoverSwitch();
        }
        throw new IOException();
    }

    /**
     * Rate-limits command error logging: errors in a 10-second window are counted, and after 50
     * the log goes silent for 300000 ms (five minutes).
     */
    private void logWriteError(byte[] d) {
        long now = System.currentTimeMillis();
        // -1 marks the silent period; once it has lasted five minutes the counter is reset and
        // logging resumes.
        if (commandErrorLogCounter == -1) {
            if (commandErrorLogTimeMillis < now - (10000 * 30))
                commandErrorLogCounter = 0;
            else
                return;
        }

        // The 51st error in one window logs the notice instead of itself and starts the silent
        // period.
        if (commandErrorLogCounter >= 50) {
            commandErrorLogTimeMillis = now;
            commandErrorLogCounter = -1;
            raldabex.errorLog("ioMonitor - Command Error: Too many errors, log disabled for 5 minutes [" + serverName + "]");
            return;
        } else if (commandErrorLogTimeMillis < (now - 10000)) {
            commandErrorLogTimeMillis = now;
            commandErrorLogCounter = 1;
        } else
            commandErrorLogCounter++;

        raldabex.errorLog("ioMonitor - Command Error: " + util.decodeHex(d) + " [" + serverName + "]");
    }
}
