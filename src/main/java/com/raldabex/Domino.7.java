/*
 * Turns a text command made of an id, a port and a state into writes to a bus device, choosing the
 * encoding by the device type stored for that address. deviceCommand first handles the gateway ids
 * for virtual points, registers, counters and the clock. For any other id it parses the address,
 * looks it up in outputDevices and switches on the device type to build the number pair passed to
 * writeOutput. Several types break out of the switch into a shared tail that handles level, ramp
 * and threshold settings. Feedback and remembered levels go through ioWrite, ioStore and ioRead,
 * and clock and DMX state through SystemState, all keyed by serverName and the address.
 */
package com.raldabex;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

class Domino {

    /**
     * One configured device on the bus, one per address in outputDevices. deviceCommand uses its
     * type to pick the command branch and its address to target the writes.
     */
    class Device {
        int address;
        int type;
        int size;
        boolean input;

        Device (int address, int type, int size, boolean input) {
            this.address = address;
            this.type = type;
            this.input = input;
            this.size =  size;
        }
    }

    /**
     * Prefix for the SystemState keys such as serverName + ".clock". Also part of the key
     * serverName + ".o" + address that is searched in the DMX device list.
     */
    private String serverName;
    /**
     * Maps a bus address to its Device. An address that is not present makes deviceCommand return
     * without writing anything.
     */
    private Hashtable<Integer, Domino.Device> outputDevices = new Hashtable<>();
    /**
     * One bit per address, read at index address - 1, so address 1 uses bit 0. When the bit is
     * set, blind devices of types 0x24 and 0x44 accept position values as well as stop, up and
     * down.
     */
    private BitSet dftpPositionEnabled = new BitSet(256);
    /**
     * Holds keys of the form address * 100 + group, so group 3 of address 5 is 503. A group listed
     * here still has its command sent, but no "off"/"NN%" feedback is written for it.
     */
    private HashSet<Integer> dfdali64Group = new HashSet<>();
    // gw virtual variables
    private int gwvirtuals = -1;
    /**
     * The gateway counts start at -1, so until they are set no index passes the range checks and
     * v0, r0 and c0 commands do nothing. Virtual points accept 1 through gwvirtuals. Registers and
     * counters accept 0 through their count inclusive.
     */
    private int gwregisters = -1;
    private int gwcounters = -1;


    /***************************************************************
     * Execute an output command
     ***************************************************************/
    private void deviceCommand(String id, String port, String state) throws Exception {
        // virtual?
        if (id.equalsIgnoreCase("v0")) {
            // Gateway virtual point: the port is the point number. Only 1/0 or on/off states, in
            // any case, produce a write; any other state is ignored without error. A non-numeric
            // port throws NumberFormatException out of deviceCommand.
            int v = Integer.parseInt(port);
            if (v > 0 && v <= gwvirtuals) {
                if (state.equals("1") || state.equalsIgnoreCase("on")) {
                    writeVirtual(v, true);
                } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                    writeVirtual(v, false);
                }
            }
            // Returning here keeps a gateway id such as "v0" from reaching the address parsing
            // below, where its tail would be read as address 0.
            return;
        }
        // register
        if (id.equalsIgnoreCase("r0")) {
            // Register values are parsed as a double and truncated toward zero, so "12.9" writes
            // 12 and "-3.5" writes -3.
            int r = Integer.parseInt(port);
            if (r >= 0 && r <= gwregisters) {
                writeRegister(r, (int)Double.parseDouble(state));
            }
            return;
        }
        // counter
        if (id.equalsIgnoreCase("c0")) {
            int c = Integer.parseInt(port);
            if (c >= 0 && c <= gwcounters) {
                // Counters take the same truncated value as registers, so "7.99" writes 7. An
                // index outside 0..gwcounters is dropped silently.
                writeCounter(c, (int)Double.parseDouble(state));
            }
            return;
        }
        // read clock?
        if (id.equalsIgnoreCase("clock")) {
            // Only "read" and "sync" act. Any other state for the clock id does nothing.
            if (state.equalsIgnoreCase("read")) {
                Date d = readClock();
                // update state
                SystemState.ioWrite(serverName + ".clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
                // The delta is device time minus host time in whole seconds, truncated toward zero
                // by long division. A clock 90.7 s ahead stores "90"; one 0.5 s behind stores "0".
                SystemState.ioWrite(serverName + ".clock.delta", Long.toString((d.getTime() - System.currentTimeMillis()) / 1000));
            } else if (state.equalsIgnoreCase("sync")) {
                // write clock
                writeClock();
                // read clock
                Date d = readClock();
                // update state
                SystemState.ioWrite(serverName + ".clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
                // After a sync the clock is read back rather than assumed, so the stored time and
                // delta show what the device holds after the write.
                SystemState.ioWrite(serverName + ".clock.delta", Long.toString((d.getTime() - System.currentTimeMillis()) / 1000));
            }
            return;
        }
        // The first character of id is skipped and the rest is the address, so "o12" and "x12"
        // both target address 12. A non-numeric tail throws NumberFormatException.
        int address = Integer.parseInt(id.substring(1));
        // An address with no Device falls past this if, and the method returns without writing.
        if (outputDevices.containsKey(address)) {
            Device device = outputDevices.get(address);
            // Each case either finishes and returns, or breaks to reach the shared level, ramp and
            // threshold code after the switch. Types not listed hit the default and do nothing.
            switch (device.type) {
                case 0x0A:
                    {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // Ports 1 to 8 each own one bit, 1 << (p - 1), so port 3 uses 0x04. On
                        // passes 0xFFFF and off passes 0 together with that bit.
                        if (p > 0 && p <= 8) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            } else if (state.equalsIgnoreCase("stop")) {
                                // Stop, up and down treat odd ports as the first of a pair: port 1
                                // uses 0x03, port 3 0x0C, port 5 0x30 and port 7 0xC0. Even ports
                                // return without writing.
                                switch (p) {
                                    case 1: writeOutput(address, 0x03, 0x00); break;
                                    case 3: writeOutput(address, 0x0C, 0x00); break;
                                    case 5: writeOutput(address, 0x30, 0x00); break;
                                    case 7: writeOutput(address, 0xC0, 0x00); break;
                                    default: return;
                                }
                            } else if (state.equalsIgnoreCase("up")) {
                                switch (p) {
                                    // Up always sends 0x55 and down always sends 0xAA; only the
                                    // pair value in the second argument changes. Port 3 up, for
                                    // example, is the pair (0x0C, 0x55).
                                    case 1: writeOutput(address, 0x03, 0x55); break;
                                    case 3: writeOutput(address, 0x0C, 0x55); break;
                                    case 5: writeOutput(address, 0x30, 0x55); break;
                                    case 7: writeOutput(address, 0xC0, 0x55); break;
                                    default: return;
                                }
                            } else if (state.equalsIgnoreCase("down")) {
                                switch (p) {
                                    case 1: writeOutput(address, 0x03, 0xAA); break;
                                    case 3: writeOutput(address, 0x0C, 0xAA); break;
                                    case 5: writeOutput(address, 0x30, 0xAA); break;
                                    case 7: writeOutput(address, 0xC0, 0xAA); break;
                                    default: return;
                                }
                            }
                        }
                    }
                    return;
                // These types do nothing inside the switch and break out, so their ports are
                // handled by the shared code at the end of the method.
                case 0x13:
                case 0x23:
                case 0x33:
                case 0x43:
                case 0x53:
                case 0x63:
                    // handled after the switch
                    break;
                case 0x19:
                    {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // Four on/off ports, bits 0x01 to 0x08. States other than 1/0 and on/off
                        // are ignored.
                        if (p > 0 && p < 5) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                case 0x1A:
                    // This type acts only when no port is given. A command that names a port
                    // returns without writing.
                    if (port == null) {
                        // set level
                        int level;
                        // The level can be a percentage, a fraction or a plain number. "40%" gives
                        // 40, "3/4" gives 100 * 3 / 4 = 75 and "62.8" gives 62. A slash at index 0
                        // does not count as a fraction. Results outside 0..100 are dropped
                        // silently.
                        if (state.endsWith("%")) {
                            level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                        } else {
                            int p;
                            if ((p = state.indexOf('/')) > 0) {
                                level = (int)(100 * Double.parseDouble(state.substring(0, p)) / Double.parseDouble(state.substring(p + 1)));
                            } else {
                                level = (int)Double.parseDouble(state);
                            }
                        }
                        if (level >= 0 && level <= 100) {
                            writeOutput(address, 0x7F, level);
                        }
                    }
                    return;
                case 0x22:
                    {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // Two on/off ports, bits 0x01 and 0x02.
                        if (p > 0 && p < 3) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                case 0x24:
                case 0x44:
                    {
                        // A ".value" suffix is stripped, so "2.value" and "2" address the same
                        // blind.
                        if (port.endsWith(".value")) {
                            port = port.substring(0, port.length() - 6);
                        }
                        int p = Integer.parseInt(port);
                        switch (p) {
                            case 1:
                                // set blind 1
                                if (state.equalsIgnoreCase("stop") || state.equalsIgnoreCase("off") || state.equals("0")) {
                                    // Blind 1 writes with 0x303: stop sends 0x000, up 0x001 and
                                    // down 0x002. The states "0" and "off" count as stop.
                                    writeOutput(address, 0x303, 0x000);
                                } else if (state.equalsIgnoreCase("up")) {
                                    writeOutput(address, 0x303, 0x001);
                                } else if (state.equalsIgnoreCase("down")) {
                                    writeOutput(address, 0x303, 0x002);
                                } else if (dftpPositionEnabled.get(address - 1)) {
                                    int level;
                                    if (state.endsWith("%")) {
                                        level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                                    } else {
                                        int idx;
                                        if ((idx = state.indexOf('/')) > 0) {
                                            level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                                        } else {
                                            level = (int)Double.parseDouble(state);
                                        }
                                    }
                                    if (level < 0 || level > 100) return;
                                    // The blind number goes in the high byte and the percentage in
                                    // the low byte, so "40%" for blind 1 writes 0x0128. Positions
                                    // outside 0..100 return without writing.
                                    writeOutput(address, 0xFFFF, 0x0100 | level);
                                }
                                break;
                            case 2:
                                // set blind 2
                                if (state.equalsIgnoreCase("stop") || state.equalsIgnoreCase("off") || state.equals("0")) {
                                    // Blind 2 uses 0x30C with up 0x004 and down 0x008, which are
                                    // the blind 1 codes shifted left by two bits.
                                    writeOutput(address, 0x30C, 0x000);
                                } else if (state.equalsIgnoreCase("up")) {
                                    writeOutput(address, 0x30C, 0x004);
                                } else if (state.equalsIgnoreCase("down")) {
                                    writeOutput(address, 0x30C, 0x008);
                                } else if (dftpPositionEnabled.get(address - 1)) {
                                    int level;
                                    if (state.endsWith("%")) {
                                        level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                                    } else {
                                        int idx;
                                        if ((idx = state.indexOf('/')) > 0) {
                                            level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                                        } else {
                                            level = (int)Double.parseDouble(state);
                                        }
                                    }
                                    if (level < 0 || level > 100) return;
                                    // "40%" for blind 2 gives 0x0200 | 40 = 0x0228.
                                    writeOutput(address, 0xFFFF, 0x0200 | level);
                                }
                                break;
                            default:
                                // Ports other than 1 and 2 write nothing. A non-numeric port has
                                // already thrown from parseInt.
                                return;
                        }
                    }
                    return;
                case 0x29:
                    {
                        // set raw value
                        int level = (int)Double.parseDouble(state);
                        // The state is truncated and written whole if it fits in 16 bits. "1234.9"
                        // writes 1234, while "70000" is dropped.
                        if (level >= 0 && level <= 0xFFFF) {
                            writeOutput(address, 0xFFFF, level);
                        }
                    }
                    return;
                case 0x2A:
                case 0x3A:
                case 0x99:
                case 0x9F:
                case 0xA9:
                case 0xAF:
                {
                    // Port names are lowered once so matching ignores case. Mode sets bit 0x4000
                    // for summer and clears it for winter. Fan uses 0x03c with min 0x004, med
                    // 0x008, max 0x010 and off 0x020. Fan mode sets 0x040 for manual. Setpoint
                    // uses 0x1F00 with one bit per choice: 1, 2, 3, off and man map to 0x0100
                    // through 0x1000.
                    String l = port.toLowerCase();
                    if (l.equals("mode")) {
                        // set mode
                        if (state.equalsIgnoreCase("summer")) writeOutput(address, 0x4000, 0x4000);
                        else if (state.equalsIgnoreCase("winter")) writeOutput(address, 0x4000, 0x0000);
                    } else if (l.equals("fan")) {
                        // set fan
                        if (state.equalsIgnoreCase("min")) writeOutput(address, 0x03c, 0x004);
                        else if (state.equalsIgnoreCase("med")) writeOutput(address, 0x03c, 0x008);
                        else if (state.equalsIgnoreCase("max")) writeOutput(address, 0x03c, 0x010);
                        else if (state.equalsIgnoreCase("off")) writeOutput(address, 0x03c, 0x020);
                    } else if (l.equals("fan.mode")) {
                        // set fan mode
                        if (state.equalsIgnoreCase("man")) writeOutput(address, 0x040, 0x040);
                        else if (state.equalsIgnoreCase("auto")) writeOutput(address, 0x040, 0x000);
                    } else if (l.equals("setpoint")) {
                        // set setpoint
                        if (state.equalsIgnoreCase("1")) writeOutput(address, 0x1F00, 0x0100);
                        else if (state.equalsIgnoreCase("2")) writeOutput(address, 0x1F00, 0x0200);
                        else if (state.equalsIgnoreCase("3")) writeOutput(address, 0x1F00, 0x0400);
                        else if (state.equalsIgnoreCase("off") || state.equals("0")) writeOutput(address, 0x1F00, 0x0800);
                        else if (state.equalsIgnoreCase("man")) writeOutput(address, 0x1F00, 0x1000);
                    } else if (l.equals("setpoint.temp.1")) {
                        // set temperature setpoint 1
                        int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                        // The state is rounded and 2730 is added; only results from 2830 to 3085
                        // are written, so the rounded state must be 100..355. "215" writes 2945,
                        // but "21.5" rounds to 22, gives 2752 and is dropped. Setpoints 1, 2, 3
                        // and man use address + 1 through + 4.
                        if (v >= 2830 && v <= 3085) writeOutput(address + 1, 0xFFFF, v);
                    } else if (l.equals("setpoint.temp.2")) {
                        // set temperature setpoint 2
                        int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                        if (v >= 2830 && v <= 3085) writeOutput(address + 2, 0xFFFF, v);
                    } else if (l.equals("setpoint.temp.3")) {
                        // set temperature setpoint 3
                        int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                        if (v >= 2830 && v <= 3085) writeOutput(address + 3, 0xFFFF, v);
                    } else if (l.equals("setpoint.temp.man")) {
                        // set temperature setpoint manual
                        int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                        if (v >= 2830 && v <= 3085) writeOutput(address + 4, 0xFFFF, v);
                    } else if (l.equals("setpoint.mode")) {
                        // set temperature control mode
                        if (state.equalsIgnoreCase("man")) writeOutput(address, 0x2000, 0x2000);
                        else if (state.equalsIgnoreCase("auto")) writeOutput(address, 0x2000, 0x0000);
                        else if (state.equalsIgnoreCase("off")) {
                            // Off takes two writes in order: the manual bit 0x2000 is set, then
                            // the setpoint selection is set to the off code 0x0800.
                            writeOutput(address, 0x2000, 0x2000);
                            writeOutput(address, 0x1F00, 0x0800);
                        }
                    } else if (l.startsWith("program.")) {
                        // program
                        boolean winter = false;
                        // "program." is 8 characters long, so the season word must start right
                        // after it. Any other word there ends the command without writing.
                        if (l.indexOf("winter") == 8) winter = true;
                        else if (l.indexOf("summer") == 8) winter = false;
                        else return;
                        if (state.equalsIgnoreCase("refresh")) {
                            // "program.winter" is 14 characters, so that exact length means all
                            // seven days. Longer names carry the day after the dot at index 14, so
                            // "program.summer.3" gives day 3 from substring(15).
                            if (l.length() == 14) {
                                // all days
                                for (int day = 1; day <= 7; day++) {
                                    // Types 0x2A and 0x3A use the DF8RIT program routines, and
                                    // 0x99, 0x9F, 0xA9 and 0xAF use the DFCT ones. The same choice
                                    // is made for refresh, for a whole day and for a single
                                    // period.
                                    if (device.type == 0x2A || device.type == 0x3A) {
                                            readDF8RITProgram(true, device.address, day, winter);
                                    } else {
                                        readDFCTProgram(true, device.address, day, winter);
                                    }
                                }
                            } else {
                                // single day
                                int day = Integer.parseInt(l.substring(15));
                                if (device.type == 0x2A || device.type == 0x3A) {
                                    readDF8RITProgram(true, device.address, day, winter);
                                } else {
                                    readDFCTProgram(true, device.address, day, winter);
                                }
                            }
                        } else if (state.length() == 48) {
                            // set complete day program
                            int day = Integer.parseInt(l.substring(15));
                            // A state of exactly 48 characters is a whole day program and is
                            // passed on as a string. The day must be 1..7.
                            if (day >= 1 && day <= 7) {
                                if (device.type == 0x2A || device.type == 0x3A) {
                                    writeDF8RITProgram(device.address, day, winter, state);
                                } else {
                                    writeDFCTProgram(device.address, day, winter, state);
                                }
                            }
                        } else if (state.length() == 1) {
                            // set period
                            int day = Integer.parseInt(l.substring(15, 16));
                            // For a single period the name is "program.<season>.<day>.<period>".
                            // "program.winter.2.17" gives day 2 from index 15 and period 17 from
                            // index 17, so only a one-digit day fits this layout.
                            int period = Integer.parseInt(l.substring(17));
                            int value = Integer.parseInt(state);
                            // The period value must be 0..3, the period 0..47 and the day 1..7.
                            // Anything else is ignored.
                            if (value >= 0 && value <= 3 && day >= 1 && day <= 7 && period >= 0 && period <= 47) {
                                if (device.type == 0x2A || device.type == 0x3A) {
                                    writeDF8RITProgram(device.address, period, day, winter, value);
                                } else {
                                    writeDFCTProgram(device.address, period, day, winter, value);
                                }
                            }
                        }
                    }
                }
                return;
                case 0x34:
                    // Port 1 is a blind on 0x03 (up 0x001, down 0x002) and port 2 is an output on
                    // bit 0x04. Other numbers return, and a non-numeric port throws.
                    switch (Integer.parseInt(port)) {
                        case 1:
                            // set blind 1
                            if (state.equalsIgnoreCase("stop") || state.equalsIgnoreCase("off") || state.equals("0")) {
                                writeOutput(address, 0x03, 0x000);
                            } else if (state.equalsIgnoreCase("up")) {
                                writeOutput(address, 0x03, 0x001);
                            } else if (state.equalsIgnoreCase("down")) {
                                writeOutput(address, 0x03, 0x002);
                            }
                            break;
                        case 2:
                            // set out 2
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 0x04, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x04, 0x0000);
                            }
                            break;
                        default:
                            return;
                    }
                    return;
                case 0x42:
                case 0x45:
                case 0x52:
                case 0x75:
                case 0x82:
                case 0x85:
                case 0x92:
                    {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // These types share four on/off ports, bits 0x01 to 0x08.
                        if (p > 0 && p < 5) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                case 0x49:
                    // "ae" and "buzzer" are checked before the port is parsed as a number, so
                    // those names never reach Integer.parseInt.
                    if (port.equalsIgnoreCase("ae")) {
                        if (state.equalsIgnoreCase("reset")) {
                            // reset
                            writeOutput(address, 0x100, 0xFFFF);
                            // Reset drives the 0x100 bit with 0xFFFF and then with 0. Both writes
                            // are needed, in this order.
                            writeOutput(address, 0x100, 0x0000);
                        }
                    } else if (port.equalsIgnoreCase("buzzer")) {
                        // turn buzzer on/off
                        if (state.equals("1") || state.equalsIgnoreCase("on")) {
                            writeOutput(address, 0x200, 0xFFFF);
                        } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                            writeOutput(address, 0x200, 0x0000);
                        }
                    } else {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // Ports 1 to 8 are plain on/off bits, the same as for type 0x0A.
                        if (p > 0 && p <= 8) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                case 0x4A:
                    {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // Ports 1 to 4 are on/off bits that also pair up as two blinds. Ports 1
                        // and 3 lead the pairs with 0x03 and 0x0C, using the same 0x55 and 0xAA
                        // codes as type 0x0A.
                        if (p > 0 && p <= 4) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            } else if (state.equalsIgnoreCase("stop")) {
                                switch (p) {
                                    case 1: writeOutput(address, 0x03, 0x00); break;
                                    case 3: writeOutput(address, 0x0C, 0x00); break;
                                    default: return;
                                }
                            } else if (state.equalsIgnoreCase("up")) {
                                switch (p) {
                                    case 1: writeOutput(address, 0x03, 0x55); break;
                                    case 3: writeOutput(address, 0x0C, 0x55); break;
                                    default: return;
                                }
                            } else if (state.equalsIgnoreCase("down")) {
                                switch (p) {
                                    case 1: writeOutput(address, 0x03, 0xAA); break;
                                    case 3: writeOutput(address, 0x0C, 0xAA); break;
                                    default: return;
                                }
                            }
                        } else if (p > 4 && p <= 8 && id.toLowerCase().startsWith("v")) {
                            // virtual switch on/off
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                // Ports 5 to 8 are reached only when the id begins with "v" in
                                // either case. Id "v7" with port "6" writes bit 0x20; with any
                                // other prefix these ports do nothing.
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                case 0x59:
                case 0x69:
                    {
                        // Mode uses bit 0x4000 as in the thermostat group above. Setpoint takes
                        // names or numbers and writes with 0x0B00: 0x0100 for comfort or 1, 0x0200
                        // for eco or 2, and 0x0800 for off or 0.
                        String l = port.toLowerCase();
                        if (l.equals("mode")) {
                            // set mode
                            if (state.equalsIgnoreCase("summer")) writeOutput(address, 0x4000, 0x4000);
                            else if (state.equalsIgnoreCase("winter")) writeOutput(address, 0x4000, 0x0000);
                        } else if (l.equals("setpoint")) {
                            // set setpoint
                            if (state.equalsIgnoreCase("comfort") || state.equalsIgnoreCase("1")) writeOutput(address, 0x0B00, 0x0100);
                            else if (state.equalsIgnoreCase("eco") || state.equalsIgnoreCase("2")) writeOutput(address, 0x0B00, 0x0200);
                            else if (state.equalsIgnoreCase("off") || state.equals("0")) writeOutput(address, 0x0B00, 0x0800);
                        } else if (l.equals("setpoint.temp.comfort")) {
                            // set temperature setpoint comfort
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            // Comfort, eco and limit temperatures go to address + 1, + 2 and + 3,
                            // with the same rounding, 2730 offset and 2830..3085 window as the
                            // other setpoints.
                            if (v >= 2830 && v <= 3085) writeOutput(address + 1, 0xFFFF, v);
                        } else if (l.equals("setpoint.temp.eco")) {
                            // set temperature setpoint eco
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            if (v >= 2830 && v <= 3085) writeOutput(address + 2, 0xFFFF, v);
                        } else if (l.equals("setpoint.temp.limit")) {
                            // set temperature setpoint limit
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            if (v >= 2830 && v <= 3085) writeOutput(address + 3, 0xFFFF, v);
                        }
                    }
                    return;
                case 0x5A:
                    // Same level handling as type 0x1A: only commands without a port act.
                    if (port == null) {
                        // set level
                        int level;
                        if (state.endsWith("%")) {
                            level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                        } else {
                            int p;
                            if ((p = state.indexOf('/')) > 0) {
                                level = (int)(100 * Double.parseDouble(state.substring(0, p)) / Double.parseDouble(state.substring(p + 1)));
                            } else {
                                level = (int)Double.parseDouble(state);
                            }
                        }
                        if (level >= 0 && level <= 100) {
                            writeOutput(address, 0x7F, level);
                        }
                    }
                    return;
                case 0x8A:
                    {
                        String l = port.toLowerCase();
                        if (l.equals("power")) {
                            // power on/off
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                // Each feature owns its own bits. Power is 0x01 and fan speeds 1
                                // to 4 are 0x02, 0x04, 0x08 and 0x10. Mode writes one of five
                                // values within 0x03E0, from auto 0x0020 to dehum 0x0200. Fan
                                // positions are 0x0400 to 0x2000 and swing is 0x4000. Speed,
                                // position and swing accept only "1" and "0".
                                writeOutput(address, 0x01, 0x01);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x01, 0x00);
                            }
                        } else if (l.equals("fan.speed.1")) {
                            // set fan speed 1
                            if (state.equals("1")) writeOutput(address, 0x02, 0x02);
                            else if (state.equals("0")) writeOutput(address, 0x02, 0x00);
                        } else if (l.equals("fan.speed.2")) {
                            // set fan speed 2
                            if (state.equals("1")) writeOutput(address, 0x04, 0x04);
                            else if (state.equals("0")) writeOutput(address, 0x04, 0x00);
                        } else if (l.equals("fan.speed.3")) {
                            // set fan speed 3
                            if (state.equals("1")) writeOutput(address, 0x08, 0x08);
                            else if (state.equals("0")) writeOutput(address, 0x08, 0x00);
                        } else if (l.equals("fan.speed.4")) {
                            // set fan speed 4
                            if (state.equals("1")) writeOutput(address, 0x10, 0x10);
                            else if (state.equals("0")) writeOutput(address, 0x10, 0x00);
                        } else if (l.equals("mode")) {
                            // set mode
                            if (state.equalsIgnoreCase("auto")) writeOutput(address, 0x03E0, 0x0020);
                            else if (state.equalsIgnoreCase("heating")) writeOutput(address, 0x03E0, 0x0040);
                            else if (state.equalsIgnoreCase("cooling")) writeOutput(address, 0x03E0, 0x0080);
                            else if (state.equalsIgnoreCase("fan")) writeOutput(address, 0x03E0, 0x0100);
                            else if (state.equalsIgnoreCase("dehum")) writeOutput(address, 0x03E0, 0x0200);
                        } else if (l.equals("fan.position.1")) {
                            // set fan position 1
                            if (state.equals("1")) writeOutput(address, 0x0400, 0x0400);
                            else if (state.equals("0")) writeOutput(address, 0x0400, 0x00);
                        } else if (l.equals("fan.position.2")) {
                            // set fan position 2
                            if (state.equals("1")) writeOutput(address, 0x0800, 0x0800);
                            else if (state.equals("0")) writeOutput(address, 0x0800, 0x00);
                        } else if (l.equals("fan.position.3")) {
                            // set fan position 3
                            if (state.equals("1")) writeOutput(address, 0x1000, 0x1000);
                            else if (state.equals("0")) writeOutput(address, 0x1000, 0x00);
                        } else if (l.equals("fan.position.4")) {
                            // set fan position 4
                            if (state.equals("1")) writeOutput(address, 0x2000, 0x2000);
                            else if (state.equals("0")) writeOutput(address, 0x2000, 0x00);
                        } else if (l.equals("fan.swing")) {
                            // set fan swing
                            if (state.equals("1")) writeOutput(address, 0x4000, 0x4000);
                            else if (state.equals("0")) writeOutput(address, 0x4000, 0x00);
                        } else if (l.equals("setpoint.temp")) {
                            // set temperature setpoint
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            // This type has a single temperature setpoint, at address + 1, with
                            // the usual rounding and 2830..3085 window.
                            if (v >= 2830 && v <= 3085) writeOutput(address + 1, 0xFFFF, v);
                        }
                    }
                    return;
                case 0xAA:
                case 0xBA:
                    {
                        // Takes the mode, setpoint and temperature commands of types 0x59/0x69,
                        // adds the fan and fan mode codes of the 0x2A group, and adds two dew
                        // point limits.
                        String l = port.toLowerCase();
                        if (l.equals("mode")) {
                            // set mode
                            if (state.equalsIgnoreCase("summer")) writeOutput(address, 0x4000, 0x4000);
                            else if (state.equalsIgnoreCase("winter")) writeOutput(address, 0x4000, 0x0000);
                        } else if (l.equals("fan")) {
                            // set fan
                            if (state.equalsIgnoreCase("min")) writeOutput(address, 0x03c, 0x004);
                            else if (state.equalsIgnoreCase("med")) writeOutput(address, 0x03c, 0x008);
                            else if (state.equalsIgnoreCase("max")) writeOutput(address, 0x03c, 0x010);
                            else if (state.equalsIgnoreCase("off")) writeOutput(address, 0x03c, 0x020);
                        } else if (l.equals("fan.mode")) {
                            // set fan mode
                            if (state.equalsIgnoreCase("man")) writeOutput(address, 0x040, 0x040);
                            else if (state.equalsIgnoreCase("auto")) writeOutput(address, 0x040, 0x000);
                        } else if (l.equals("setpoint")) {
                            // set setpoint
                            if (state.equalsIgnoreCase("comfort") || state.equalsIgnoreCase("1")) writeOutput(address, 0x0B00, 0x0100);
                            else if (state.equalsIgnoreCase("eco") || state.equalsIgnoreCase("2")) writeOutput(address, 0x0B00, 0x0200);
                            else if (state.equalsIgnoreCase("off") || state.equals("0")) writeOutput(address, 0x0B00, 0x0800);
                        } else if (l.equals("setpoint.temp.comfort")) {
                            // set temperature setpoint comfort
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            if (v >= 2830 && v <= 3085) writeOutput(address + 1, 0xFFFF, v);
                        } else if (l.equals("setpoint.temp.eco")) {
                            // set temperature setpoint eco
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            if (v >= 2830 && v <= 3085) writeOutput(address + 2, 0xFFFF, v);
                        } else if (l.equals("setpoint.temp.limit")) {
                            // set temperature setpoint limit
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            if (v >= 2830 && v <= 3085) writeOutput(address + 3, 0xFFFF, v);
                        } else if (port.equalsIgnoreCase("dewpoint.limit.1")) {
                            // Dew point limits are encoded differently from setpoints. "off"
                            // writes 0, and other values are truncated, not rounded, before 2730
                            // is added, with no upper bound: "12.7" writes 2742. Limit 1 goes to
                            // address + 4 and limit 2 to address + 5.
                            int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state) + 2730;
                            // The check drops only results that come out negative, which means
                            // truncated states below -2730.
                            if (v >= 0) writeOutput(address + 4, 0xFFFF, v);
                        } else if (port.equalsIgnoreCase("dewpoint.limit.2")) {
                            int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state) + 2730;
                            if (v >= 0) writeOutput(address + 5, 0xFFFF, v);
                        }
                    }
                    return;
                case 0xBF:
                    // Temperature, lux and wind go to address, address + 1 and address + 2, and
                    // only temperature gets the 2730 offset. "off" writes 0 for each, and a
                    // negative result such as lux "-1" is dropped.
                    if (port.equalsIgnoreCase("temp")) {
                        int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state) + 2730;
                        if (v >= 0) writeOutput(address, 0xFFFF, v);
                    } else if (port.equalsIgnoreCase("lux")) {
                        int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state);
                        if (v >= 0) writeOutput(address + 1, 0xFFFF, v);
                    } else if (port.equalsIgnoreCase("wind")) {
                        int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state);
                        if (v >= 0) writeOutput(address + 2, 0xFFFF, v);
                    }
                    return;
                case 0xE8:
                    // Same dew point encoding as types 0xAA/0xBA, but starting at the device's own
                    // address instead of address + 4.
                    if (port.equalsIgnoreCase("dewpoint.limit.1")) {
                        int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state) + 2730;
                        if (v >= 0) writeOutput(address, 0xFFFF, v);
                    } else if (port.equalsIgnoreCase("dewpoint.limit.2")) {
                        int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state) + 2730;
                        if (v >= 0) writeOutput(address + 1, 0xFFFF, v);
                    }
                    return;
                case 0xEA:
                    // Same reset pulse and numbered port handling as type 0x49, without the
                    // buzzer.
                    if (port.equalsIgnoreCase("ae")) {
                        if (state.equalsIgnoreCase("reset")) {
                            // reset
                            writeOutput(address, 0x100, 0xFFFF);
                            writeOutput(address, 0x100, 0x0000);
                        }
                    } else {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        if (p > 0 && p <= 8) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                // Port 2 is bit 0x80 here. Every other port breaks out to the shared code, so port
                // "1" sets a level there.
                case 0xF3:
                    // out 2
                    if (port.equals("2")) {
                        if (state.equals("1") || state.equalsIgnoreCase("on")) {
                            writeOutput(address, 0x80, 0x80);
                        } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                            writeOutput(address, 0x80, 0x00);
                        }
                        return;
                    }
                    // other ports are handled after the switch
                    break;
                case 0xD3:
                case 0xE3:
                {
                    // Port 1 sets a level 0..100 with the usual percent and fraction rules. "on"
                    // writes 0x7C and sets the level to -1, so the range check below skips a
                    // second write. "off" writes 0.
                    if (port.equals("1")) {
                        // set level
                        int level;
                        int p;
                        if (state.equalsIgnoreCase("off")) {
                            level = 0;
                        } else if (state.endsWith("%")) {
                            level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                        } else if ((p = state.indexOf('/')) > 0) {
                            level = (int)(100 * Double.parseDouble(state.substring(0, p)) / Double.parseDouble(state.substring(p + 1)));
                        } else if (state.equalsIgnoreCase("on")) {
                            level = -1;
                            writeOutput(address, 0x7F, 0x7C);
                        } else {
                            level = (int)Double.parseDouble(state);
                        }
                        if (level >= 0 && level <= 100) {
                            writeOutput(address, 0x7F, level);
                        }
                    }
                    else if (port.equalsIgnoreCase("ramp")) {
                        // "save" writes 0x7F. Numbers 1..10 map to 101..110, and 12..30 map to 110
                        // + (n - 10) / 2 with integer division, so 12 gives 111, 13 also 111 and
                        // 30 gives 120. 40, 50 and 60 map to 0x79, 0x7A and 0x7B. Other numbers,
                        // such as 11 or 35, are ignored.
                        if (state.equalsIgnoreCase("save")) {
                            // write configuration
                            writeOutput(address, 0x7F, 0x7F);
                        } else {
                            // change ramp
                            int level = (int)Double.parseDouble(state);
                            if (level >= 1 && level <= 10) {
                                writeOutput(address, 0x7F, 100 + level);
                            } else if (level >= 12 && level <= 30) {
                                writeOutput(address, 0x7F, 110 + (level - 10) / 2);
                            } else if (level == 40) {
                                writeOutput(address, 0x7F, 0x79);
                            } else if (level == 50) {
                                writeOutput(address, 0x7F, 0x7A);
                            } else if (level == 60) {
                                writeOutput(address, 0x7F, 0x7B);
                            }
                        }
                    }
                    return;
                }
                case 0xD9:
                    {
                        String l = port.toLowerCase();
                        // The number after "led." picks one of six bits, 0x01 to 0x20. "led.0" or
                        // "led.7" writes nothing.
                        if (l.startsWith("led.")) {
                            // switch on/off
                            int p = Integer.parseInt(port.substring(4));
                            if (p > 0 && p < 7) {
                                if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                    writeOutput(address, 1 << (p-1), 0xFFFF);
                                } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                    writeOutput(address, 1 << (p-1), 0);
                                }
                            }
                        } else if (l.equals("disable")) {
                            // set disable
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                // The named features use fixed bits: disable 0x400, dim 0x800,
                                // proximity 0x1000, backlight 0x2000 and buzzer 0x4000. Each is
                                // turned on with 0xFFFF and off with 0.
                                writeOutput(address, 0x400, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x400, 0);
                            }
                        } else if (l.equals("dim")) {
                            // set dim
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 0x800, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x800, 0);
                            }
                        } else if (l.equals("proximity")) {
                            // set proximity
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 0x1000, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x1000, 0);
                            }
                        } else if (l.equals("backlight")) {
                            // set backlight
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 0x2000, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x2000, 0);
                            }
                        } else if (l.equals("buzzer")) {
                            // set buzzer
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 0x4000, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x4000, 0);
                            }
                        }
                    }
                    return;
                case 0xA3: // DALI
                case 0xB3: // DALI
                    // Without a port, "refresh" re-reads status through readDALIStatus for type
                    // 0xA3 and readDALI64Status otherwise. Any other state is truncated and only
                    // its low byte is sent, so "300" sends 44, with no feedback or memory update.
                    if (port == null) {
                        // broadcast
                        if (state.equalsIgnoreCase("refresh")) {
                            // refresh all devices
                            if (device.type == 0xA3) readDALIStatus(true, false, address);
                            else readDALI64Status(true, false, address);
                        } else {
                            int v = (int)Double.parseDouble(state);
                            // set all
                            writeOutput(address, 0xFFFF, v & 0xFF);
                        }
                    } else {
                        // The port is lowered in place so that "ALL" and "Group.2" match the names
                        // below.
                        port = port.toLowerCase();
                        int level;
                        // Port "all" or "0" sets every device at once. The level goes in the low
                        // byte with a zero high byte.
                        if (port.equals("all") || port.equals("0")) {
                            // all
                            // set level
                            if (state.equalsIgnoreCase("off")) {
                                level = 0;
                            } else if (state.equalsIgnoreCase("on")) {
                                // get old level
                                String str = ioRead("o", address, "all.memory");
                                // "on" recalls all.memory, which holds the last non-zero state as
                                // it was typed, so it is parsed with the same percent, fraction
                                // and number rules. With nothing stored, "on" uses 100 and stores
                                // "100".
                                if (str == null) {
                                    level = 100;
                                    ioStore("o", address, "all.memory", "100");
                                } else if (str.endsWith("%")) {
                                    level = (int)Double.parseDouble(str.substring(0, str.length() - 1));
                                } else {
                                    int idx;
                                    if ((idx = str.indexOf('/')) > 0) {
                                        level = (int)(100 * Double.parseDouble(str.substring(0, idx)) / Double.parseDouble(str.substring(idx + 1)));
                                    } else {
                                        level = (int)Double.parseDouble(str);
                                    }
                                }
                            } else if (state.endsWith("%")) {
                                level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                                if (level < 0 || level > 100) return;
                                // Only non-zero levels are remembered, so a later "on" restores
                                // the last brightness rather than 0.
                                if (level > 0) ioStore("o", address, "all.memory", state);
                            } else {
                                int idx;
                                if ((idx = state.indexOf('/')) > 0) {
                                    level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                                    if (level < 0 || level > 100) return;
                                    if (level > 0) ioStore("o", address, "all.memory", state);
                                } else {
                                    level = (int)Double.parseDouble(state);
                                    if (level < 0 || level > 100) return;
                                    if (level > 0) ioStore("o", address, "all.memory", state);
                                }
                            }
                            // Feedback is written before the bus write, as "off" for 0 and as
                            // "NN%" otherwise, using the computed level, so "1/2" is reported as
                            // "50%".
                            ioWrite(true, 0x0b, "o", address, "all", level == 0 ? "off" : (level + "%"));
                            writeOutput(address, 0xFFFF, level & 0xFF);
                        } else if (port.equals("raw")) {
                            // raw command: high byte.low byte
                            String[] sa = state.split("[.]");
                            // Raw takes "high.low" bytes, so "1.200" sends 1 * 256 + 200 = 456. A
                            // state without a dot throws from the array access.
                            int hi = Integer.parseInt(sa[0]);
                            int lo = Integer.parseInt(sa[1]);
                            if (hi >= 0 && hi <= 255 && lo >= 0 && lo <= 255) {
                                // A failing write is caught and reported as "error" feedback
                                // instead of propagating. The state is echoed only after a write
                                // succeeds.
                                try {
                                    writeOutput(address, 0xFFFF, hi * 256 + lo);
                                    ioWrite(true, -1, "o", address, port, state);
                                } catch (Exception e) {
                                    ioWrite(true, -1, "o", address, port, "error");
                                }
                            } else {
                                ioWrite(true, -1, "o", address, port, "error");
                            }
                        } else if (port.startsWith("group.")) {
                            // group
                            int group = Integer.parseInt(port.substring(6));
                            // Groups 1 to 16 are accepted; any other group writes nothing.
                            if (group >= 1 && group <= 16) {
                                // set level
                                if (state.equalsIgnoreCase("off")) level = 0;
                                else if (state.equalsIgnoreCase("on")) {
                                    // get old level
                                    String str = ioRead("o", address, "group." + group + ".memory");
                                    if (str == null) {
                                        level = 100;
                                        ioStore("o", address, "group." + group + ".memory", "100");
                                    } else {
                                        // Stored group memory is parsed here as a plain number.
                                        level = (int)Double.parseDouble(str);
                                    }
                                } else if (state.endsWith("%")) {
                                    level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                                    if (level < 0 || level > 100) return;
                                    if (level > 0) ioStore("o", address, "group." + group + ".memory", state);
                                } else {
                                    int idx;
                                    if ((idx = state.indexOf('/')) > 0) {
                                        level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                                        if (level < 0 || level > 100) return;
                                        if (level > 0) ioStore("o", address, "group." + group + ".memory", state);
                                    } else {
                                        level = (int)Double.parseDouble(state);
                                        ioStore("o", address, "group." + group + ".memory", state);
                                    }
                                }
                                // Feedback is skipped for groups listed in dfdali64Group, but the
                                // bus write still happens. The write puts 0x80 + group in the high
                                // byte, because + binds tighter than &, so group 3 at 50% sends
                                // 0x8332.
                                if (!dfdali64Group.contains((address * 100) + group)) {
                                    ioWrite(true, 0x0b, "o", address, port, level == 0 ? "off" : (level + "%"));
                                }
                                // send group
                                writeOutput(address, 0xFFFF, ((0x80 + group & 0xFF) << 8) + (level & 0xFF));
                            }
                        } else {
                            // individual
                            int p = Integer.parseInt(port);
                            // Individual device numbers run 1..32 for type 0xA3 and 1..64 for type
                            // 0xB3.
                            if (p >= 1 && p <= (device.type == 0xA3 ? 32 : 64)) {
                                // set level
                                if (state.equalsIgnoreCase("off")) level = 0;
                                else if (state.equalsIgnoreCase("on")) {
                                    // get old level
                                    String str = ioRead("o", address, p + ".memory");
                                    if (str == null) {
                                        level = 100;
                                        ioStore("o", address, p + ".memory", "100");
                                    } else {
                                        level = (int)Double.parseDouble(str);
                                    }
                                } else if (state.endsWith("%")) {
                                    level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                                    if (level < 0 || level > 100) return;
                                    if (level > 0) ioStore("o", address, p + ".memory", state);
                                } else {
                                    int idx;
                                    if ((idx = state.indexOf('/')) > 0) {
                                        level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                                        if (level < 0 || level > 100) return;
                                        if (level > 0) ioStore("o", address, p + ".memory", state);
                                    } else {
                                        // A plain number from 101 to 255 is sent raw, with the
                                        // device number in the high byte. Port 2 with "254" sends
                                        // 0x02FE and returns before any memory or feedback update.
                                        level = (int)Double.parseDouble(state);
                                        if (level < 0 || level > 255) return;
                                        if (level > 100) {
                                            writeOutput(address, 0xFFFF, ((p & 0xFF) << 8) + (level & 0xFF));
                                            return;
                                        }
                                        if (level > 0) ioStore("o", address, p + ".memory", state);
                                    }
                                }
                                // For levels 0..100 the feedback comes first and then the write,
                                // so port 2 at "50%" sends 0x0232.
                                ioWrite(true, 0x0b, "o", address, port, level == 0 ? "off" : (level + "%"));
                                writeOutput(address, 0xFFFF, ((p & 0xFF) << 8) + (level & 0xFF));
                            }
                        }
                    }
                    return;
                case 0x93: // DMX
                    // A port starting with "#" is a raw channel. The truncated state goes out with
                    // the channel in the high byte and the value in the low byte, so "#5" with
                    // "200" sends 0x05C8. The state string is stored as memory and echoed as
                    // feedback.
                    if (port.charAt(0) == '#') {
                        int pan = Integer.parseInt(port.substring(1));
                        // raw value
                        int value = (int)Double.parseDouble(state);
                        // set
                        writeOutput(address, 0xFFFF, ((pan & 0xFF) << 8) + (value & 0xFF));
                        ioStore("o", address, pan + ".memory", state);
                        ioWrite(true, -1, "o", address, Integer.toString(pan), state);
                    } else {
                        int pan = Integer.parseInt(port);
                        // compute level
                        int level;
                        // val2 carries the level into the DMX image update below, and it stays -1
                        // for "off".
                        int val2 = -1;
                        if (state.equalsIgnoreCase("off")) {
                            level = 0;
                        } else if (state.equalsIgnoreCase("on")) {
                            // get level from the DMX memory image, if any
                            int cnt = Configuration.dmxServersDeviceId.indexOf(serverName + ".o" + address);
                            // "on" prefers the DMX memory image. The device key's index in
                            // Configuration.dmxServersDeviceId picks a block of 1000 slots, so
                            // index 2 and channel 5 read slot 2005. Without an image it falls back
                            // to stored memory, or to 255 when nothing is stored.
                            if (cnt != -1) {
                                val2 = level = SystemState.dmxMemGet(1000 * cnt + pan);
                                ioStore("o", address, pan + ".memory", Integer.toString(level));
                            } else {
                                // get old level
                                String str = ioRead("o", address, pan + ".memory");
                                if (str == null) {
                                    level = 255;
                                    val2 = 255;
                                    ioStore("o", address, pan + ".memory", "255");
                                } else {
                                    val2 = level = (int) Double.parseDouble(str);
                                }
                            }
                        } else {
                            // Any other state is truncated and becomes both the level and the
                            // remembered value. Only its low byte is sent.
                            val2 = level = (int) Double.parseDouble(state);
                            ioStore("o", address, pan + ".memory", Integer.toString(level));
                        }
                        // send
                        writeOutput(address, 0xFFFF, ((pan & 0xFF) << 8) + (level & 0xFF));
                        // write feedback
                        ioWrite(true, -1, "o", address, Integer.toString(pan), Integer.toString(level));
                        // update dmx image
                        if (pan >= 1 && pan <= 64) {
                            // Only channels 1..64 update the image, at the same 1000 * index +
                            // channel slot used for reading.
                            int cnt = Configuration.dmxServersDeviceId.indexOf(serverName + ".o" + address);
                            if (cnt != -1) SystemState.dmxSet(1000 * cnt + pan, val2);
                        }
                    }
                    return;
                default:
                    return;
            }
            // level, ramp and threshold settings shared by the types that break out of the switch
            if (port.equals("1")) {
                // set level
                int level;
                // This shared code is reached by types 0x13 through 0x63, and by 0xF3 for ports
                // other than 2. Port "1" follows the level rules of types 0xD3/0xE3, except that a
                // fraction is tested before "on".
                if (state.equalsIgnoreCase("off")) {
                    level = 0;
                } else if (state.endsWith("%")) {
                    level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                } else {
                    int idx;
                    if ((idx = state.indexOf('/')) > 0) {
                        level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                    } else if (state.equalsIgnoreCase("on")) {
                        // "on" sends 0x7C on its own. The -1 level keeps the range check from
                        // sending a second write.
                        level = -1;
                        writeOutput(address, 0x7F, 0x7C);
                    } else {
                        level = (int)Double.parseDouble(state);
                    }
                }
                if (level >= 0 && level <= 100) {
                    writeOutput(address, 0x7F, level);
                }
            } else if (port.equalsIgnoreCase("ramp")) {
                // The ramp codes match the 0xD3/0xE3 branch: "save" sends 0x7F, 1..10 map to
                // 101..110, 12..30 map to 111..120, and 40, 50 and 60 map to 0x79, 0x7A and 0x7B.
                if (state.equalsIgnoreCase("save")) {
                    // write configuration
                    writeOutput(address, 0x7F, 0x7F);
                } else {
                    // change ramp
                    int level = (int)Double.parseDouble(state);
                    if (level >= 1 && level <= 10) {
                        writeOutput(address, 0x7F, 100 + level);
                    } else if (level >= 12 && level <= 30) {
                        writeOutput(address, 0x7F, 110 + (level - 10) / 2);
                    } else if (level == 40) {
                        writeOutput(address, 0x7F, 0x79);
                    } else if (level == 50) {
                        writeOutput(address, 0x7F, 0x7A);
                    } else if (level == 60) {
                        writeOutput(address, 0x7F, 0x7B);
                    }
                }
            } else if (port.equalsIgnoreCase("setpoint")) {
                // Each threshold adds a fixed offset so that the three settings occupy separate
                // number bands. A setpoint of 0..1023 becomes 1024..2047, so 500 writes 1524.
                int level = (int)Double.parseDouble(state);
                if (level >= 0 && level <= 1023) {
                    writeOutput(address, 0xFFFF, 1024 + level);
                }
            } else if (port.equalsIgnoreCase("hysteresis")) {
                int level = (int)Double.parseDouble(state);
                // Hysteresis 0..255 becomes 256..511, so 20 writes 276.
                if (level >= 0 && level <= 255) {
                    writeOutput(address, 0xFFFF, 256 + level);
                }
            } else if (port.equalsIgnoreCase("time")) {
                int level = (int)Double.parseDouble(state);
                // Time 0..255 becomes 512..767, so 30 writes 542. Out-of-range values and unknown
                // port names write nothing.
                if (level >= 0 && level <= 255) {
                    writeOutput(address, 0xFFFF, 512 + level);
                }
            }
            return;
        }
    }

}
