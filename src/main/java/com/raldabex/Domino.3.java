/*
 * Talks to a bus gateway over a serial port. Framed replies are read and checked against their
 * checksum. Module EEPROM locations are read and written to load and change per-day programs of 48
 * slots, and to pick up per-module configuration. A discovery pass identifies the gateway, lists
 * input and output modules and groups their addresses into memory ranges for polling. Program
 * reads unpack EEPROM bytes into a digit string, store it as a ".memory" data point and publish
 * it; single-slot writes patch that stored string, so a read or full write must come first.
 * MemoryRange objects keep the last polled bytes so that only changes are acted on.
 */
package com.raldabex;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

class Domino {

  /**
   * Serial port name passed to every util.readCommBytes call in read().
   */
  private String commPort;

  /*
   * Class to represent physical device and its properties
   */
  class Device {
    /**
     * Module address; the discovery loops only use 1..255.
     */
    int address;
    int type;
    /**
     * Number of consecutive addresses the module occupies; when ranges are built, each address
     * counts as two bytes.
     */
    int size;
    boolean input;

    Device(int address, int type, int size, boolean input) {
      this.address = address;
      this.type = type;
      this.input = input;
      this.size = size;
    }
  }

  /*
   * Class to represent continuous blocks of memory for devices and bindings
   */
  class MemoryRange {
    /**
     * Start address and byte length of the block; data keeps the last copy taken, so a later poll
     * can tell whether anything changed.
     */
    int from;
    int size;
    byte data[];
    /**
     * Stays false until a copy of the right length lands, so the first comparison never reports a
     * match.
     */
    boolean initialized = false;

    MemoryRange(int from, int size) {
      this.from = from;
      this.size = size;
      data = new byte[size];
    }

    /**
     * Compares without copying; an uninitialized range never matches.
     */
    boolean equals(byte[] value) {
      if (initialized)
        return Arrays.equals(data, value);
      else
        return false;

    }

    /**
     * Returns true only when an earlier copy exists and matches; otherwise it stores the new bytes
     * and returns false. A value of the wrong length returns false and leaves both data and
     * initialized untouched.
     */
    boolean equalsCopy(byte[] value) {
      if (data.length == value.length) {
        if (initialized) {
          if (!Arrays.equals(data, value)) {
            for (int i = 0; i < data.length; i++)
              data[i] = value[i];
            return false;
          } else
            return true;
        } else {
          for (int i = 0; i < data.length; i++)
            data[i] = value[i];
          initialized = true;
          return false;
        }
      } else
        return false;
    }

    /**
     * Stores without comparing; a length mismatch is ignored and leaves initialized as it was.
     */
    void copy(byte[] value) {
      if (data.length == value.length) {
        initialized = true;
        for (int i = 0; i < data.length; i++)
          data[i] = value[i];
        return;
      } else
        return;
    }

  }

  private String serverName;
  /**
   * Stays -1 when the id read in modulesDiscovery matches neither known string; 0 and 1 select
   * different fault-data addresses.
   */
  private int gatewayID = -1;
  /**
   * Keyed by module address; modulesDiscovery scans keys 1..255 in ascending order.
   */
  private Hashtable<Integer, Device> inputDevices = new Hashtable<Integer, Device>();
  private Hashtable<Integer, Device> outputDevices = new Hashtable<Integer, Device>();
  /**
   * One flag per energy meter; modulesDiscovery logs meter i+1 for each set flag and creates
   * energyRange if any flag is set.
   */
  private boolean emDevices[] = new boolean[3];
  /**
   * Bit device-1 is set when bit 0 of EEPROM location 13 is set; bits are only ever set, never
   * cleared.
   */
  private BitSet dftpPositionEnabled = new BitSet(256);
  /**
   * Bit device-1 is set when bit 3 of EEPROM location 1 is clear; a failed read leaves the bit
   * clear.
   */
  private BitSet dftz2FanEnabled = new BitSet(256);
  private Hashtable<Integer, Integer> dfdali64GroupAddress = new Hashtable<Integer, Integer>();
  private HashSet<Integer> dfdali64Group = new HashSet<Integer>();
  /**
   * Filled once by modulesDiscovery; input blocks start at address*2 and output blocks at
   * 1024+address*2.
   */
  private Vector<MemoryRange> inputRanges = new Vector<MemoryRange>();
  private Vector<MemoryRange> outputRanges = new Vector<MemoryRange>();
  private MemoryRange energyRange = null;
  private MemoryRange inputModulesFaultData = null;
  private MemoryRange outputModulesFaultData = null;
  /**
   * Passed as the events flag to the DMX and DALI status reads made during discovery.
   */
  private boolean startupevents = false;
  /**
   * When true, discovery publishes one ".detected" data point per module with its lower-cased type
   * name.
   */
  private boolean detectevents = false;

  /*
   * Read from EEPROM and write to Data Points
   */
  /*
   * Daily Programmer
   * 
   * Returns
   * 
   * false if unsuccessful EEPROM read
   * 
   * true if successful
   */
  private boolean readDFCTProgram(boolean events, int device, int day, boolean winter) {
    StringBuffer sb = new StringBuffer();
    // Each day takes 12 EEPROM bytes, winter from 88 and summer from 172. Winter day 3 starts at
    // 88+2*12 = 112, and seven winter days end at 171, right before the summer block.
    int baseaddress = (winter ? 88 : 172) + (day - 1) * 12;

    try {
      for (int i = 0; i < 12; i++) {
        // A reply is accepted only if its first byte is one of two header values and it echoes the
        // low bytes of device and address; any other reply aborts without storing a partial
        // program.
        byte[] data = readModuleEEPROM(device, baseaddress + i, true);
        if (data == null || (data[0] != (byte) 0xe0 && data[0] != (byte) 0xe1) || data[1] != (byte) (device & 0xff)
            || data[2] != (byte) ((baseaddress + i) & 0xff))
          return false;
        // Each byte yields four 2-bit slots, lowest bits first: 0xE4 (11 10 01 00) appends "0123".
        // Twelve bytes give the 48-character program.
        sb.append(data[3] & 0x3);
        sb.append((data[3] & 0xc) >> 2);
        sb.append((data[3] & 0x30) >> 4);
        sb.append((data[3] & 0xc0) >> 6);
      }
      String program = sb.toString();
      // The ".memory" string is what the single-slot writers later fetch with ioRead and patch;
      // events is passed through to ioWrite.
      ioStore("o", device, (winter ? "program.winter." : "program.summer.") + day + ".memory", program);
      ioWrite(events, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean writeDFCTProgram(int device, int period, int day, boolean winter, int value) {
    // Slot period lives in byte period/4, in bit pair period%4. For winter day 1 and period 13
    // this gives address 3+88 = 91 and pair 1, bits 2-3.
    int address = period / 4 + (winter ? 88 : 172) + (day - 1) * 12;

    try {
      byte[] data;
      // Read-modify-write keeps the other three slots in the byte unchanged.
      data = readModuleEEPROM(device, address, true);
      if (data == null || (data[0] != (byte) 0xe0 && data[0] != (byte) 0xe1) || data[1] != (byte) (device & 0xff)
          || data[2] != (byte) (address & 0xff))
        return false;

      byte newvalue;
      // Each case clears one bit pair and ORs in value, which must already be within 0..3 because
      // it is not masked.
      switch (period % 4) {
        case 0:
          newvalue = (byte) ((data[3] & 0xfc) | value);
          break;
        case 1:
          newvalue = (byte) ((data[3] & 0xf3) | (value << 2));
          break;
        case 2:
          newvalue = (byte) ((data[3] & 0xcf) | (value << 4));
          break;
        case 3:
          newvalue = (byte) ((data[3] & 0x3f) | (value << 6));
          break;
        default:
          return false;
      }
      // The write reply must also echo the new byte; otherwise the data points are left as they
      // were.
      data = writeModuleEEPROM(device, address, newvalue);
      if (data == null || (data[0] != (byte) 0xe0 && data[0] != (byte) 0xe1) || data[1] != (byte) (device & 0xff)
          || data[2] != (byte) (address & 0xff) || data[3] != newvalue)
        return false;

      String datapoint = (winter ? "program.winter." : "program.summer.") + day + ".memory";
      // The string is patched only if a ".memory" value was stored earlier; otherwise the EEPROM
      // changes but no data point is updated.
      String program = ioRead("o", device, datapoint);
      if (program != null) {
        StringBuffer sb = new StringBuffer(program);
        sb.setCharAt(period, (char) ('0' + value));
        program = sb.toString();
        ioStore("o", device, datapoint, program);
        ioWrite(true, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean writeDFCTProgram(int device, int day, boolean winter, String program) {
    int baseaddress = (winter ? 88 : 172) + (day - 1) * 12;

    try {

      // Rejects anything but exactly 48 digits from 0 to 3 before any EEPROM write.
      if (program.length() != 48)
        return false;
      for (int i = 0; i < 48; i++) {
        char c = program.charAt(i);
        if (c < '0' || c > '3')
          return false;
      }
      for (int i = 0; i < 12; i++) {
        // Packs four characters into one byte, highest slot first, as the inverse of the read:
        // "0123" becomes 0xE4.
        byte newvalue = (byte) (program.charAt(3 + i * 4) - '0');
        newvalue = (byte) ((newvalue << 2) | (program.charAt(2 + i * 4) - '0'));
        newvalue = (byte) ((newvalue << 2) | (program.charAt(1 + i * 4) - '0'));
        newvalue = (byte) ((newvalue << 2) | (program.charAt(i * 4) - '0'));
        byte[] data = writeModuleEEPROM(device, baseaddress + i, newvalue);
        if (data == null || (data[0] != (byte) 0xe0 && data[0] != (byte) 0xe1) || data[1] != (byte) (device & 0xff)
            || data[2] != (byte) ((baseaddress + i) & 0xff) || data[3] != newvalue) {
          // Bytes written before the failure stay written, so the program is read back to bring
          // the data points in line with the module before returning false.
          readDFCTProgram(true, device, day, winter);
          return false;
        }
      }
      ioStore("o", device, (winter ? "program.winter." : "program.summer.") + day + ".memory", program);
      ioWrite(true, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean readDF8RITProgram(boolean events, int device, int day, boolean winter) {
    StringBuffer sb = new StringBuffer();
    // Same 12-bytes-per-day layout starting at 856, with summer 84 bytes (seven days) later:
    // summer day 2 starts at 856+84+12 = 952.
    int baseaddress = 856 + 84 * (!winter ? 1 : 0) + (day - 1) * 12;

    try {
      for (int i = 0; i < 12; i++) {
        byte[] data = readModuleEEPROM2(device, baseaddress + i);
        // Uses readModuleEEPROM2 and accepts a single header value; the device and the low address
        // byte must still be echoed.
        if (data == null || data[0] != (byte) 0xc6 || data[1] != (byte) (device & 0xff)
            || data[2] != (byte) ((baseaddress + i) & 0xff))
          return false;
        sb.append(data[3] & 0x3);
        sb.append((data[3] & 0xc) >> 2);
        sb.append((data[3] & 0x30) >> 4);
        sb.append((data[3] & 0xc0) >> 6);
      }
      String program = sb.toString();
      ioStore("o", device, (winter ? "program.winter." : "program.summer.") + day + ".memory", program);
      ioWrite(events, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean writeDF8RITProgram(int device, int period, int day, boolean winter, int value) {
    // Same slot arithmetic as the DFCT single-slot write, on this module's address range.
    int address = period / 4 + 856 + 84 * (!winter ? 1 : 0) + (day - 1) * 12;

    try {
      byte[] data;
      data = readModuleEEPROM2(device, address);
      if (data == null || data[0] != (byte) 0xc6 || data[1] != (byte) (device & 0xff)
          || data[2] != (byte) (address & 0xff))
        return false;

      byte newvalue;
      switch (period % 4) {
        case 0:
          newvalue = (byte) ((data[3] & 0xfc) | value);
          break;
        case 1:
          newvalue = (byte) ((data[3] & 0xf3) | (value << 2));
          break;
        case 2:
          newvalue = (byte) ((data[3] & 0xcf) | (value << 4));
          break;
        case 3:
          newvalue = (byte) ((data[3] & 0x3f) | (value << 6));
          break;
        default:
          return false;
      }
      data = writeModuleEEPROM2(device, address, newvalue);
      if (data == null || data[0] != (byte) 0xc6 || data[1] != (byte) (device & 0xff)
          || data[2] != (byte) (address & 0xff) || data[3] != newvalue)
        return false;

      String datapoint = (winter ? "program.winter." : "program.summer.") + day + ".memory";
      String program = ioRead("o", device, datapoint);
      if (program != null) {
        StringBuffer sb = new StringBuffer(program);
        sb.setCharAt(period, (char) ('0' + value));
        program = sb.toString();
        ioStore("o", device, datapoint, program);
        ioWrite(true, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean writeDF8RITProgram(int device, int day, boolean winter, String program) {
    int baseaddress = 856 + 84 * (!winter ? 1 : 0) + (day - 1) * 12;

    try {

      if (program.length() != 48)
        return false;
      for (int i = 0; i < 48; i++) {
        char c = program.charAt(i);
        if (c < '0' || c > '3')
          return false;
      }
      for (int i = 0; i < 12; i++) {
        byte newvalue = (byte) (program.charAt(3 + i * 4) - '0');
        newvalue = (byte) ((newvalue << 2) | (program.charAt(2 + i * 4) - '0'));
        newvalue = (byte) ((newvalue << 2) | (program.charAt(1 + i * 4) - '0'));
        newvalue = (byte) ((newvalue << 2) | (program.charAt(i * 4) - '0'));
        // On a bad reply the program is read back, as in the DFCT full write, so the data points
        // match whatever bytes were already written.
        byte[] data = writeModuleEEPROM2(device, baseaddress + i, newvalue);
        if (data == null || data[0] != (byte) 0xc6 || data[1] != (byte) (device & 0xff)
            || data[2] != (byte) ((baseaddress + i) & 0xff) || data[3] != newvalue) {
          readDF8RITProgram(true, device, day, winter);
          return false;
        }
      }
      ioStore("o", device, (winter ? "program.winter." : "program.summer.") + day + ".memory", program);
      ioWrite(true, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean readDFTPConfiguration(int device) {
    try {
      // Reads location 13 with the final flag false, unlike the program reads. The reply must have
      // length 4, the second header value and the echoed device and address.
      byte[] data = readModuleEEPROM(device, 13, false);
      if (data == null || data.length != 4 || data[0] != (byte) 0xe1 || data[1] != (byte) device || data[2] != 13)
        return false;
      if ((data[3] & 1) != 0)
        dftpPositionEnabled.set(device - 1);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean readDFDALI64Configuration(int device) {
    try {
      // Reads sixteen locations from 496 and skips zero values. Device 10 with value 5 at slot 0
      // maps key 12 to 1005 and adds 1005 to dfdali64Group. A failure partway keeps the entries
      // already added.
      for (int i = 0; i < 16; i++) {
        byte[] data = readModuleEEPROM2(device, 496 + i);
        if (data == null || data.length != 4 || data[0] != (byte) 0xc6)
          return false;
        if (data[3] != 0) {
          dfdali64GroupAddress.put((device + 2 + i), device * 100 + data[3]);
          dfdali64Group.add(device * 100 + data[3]);
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /*
   * This method reads and caches for future use configuration of DFTZ2 presence
   * of fans
   */
  private boolean readDFTZ2Configuration(int device) {
    try {
      // Only the reply length and header byte are checked here, not the echoed device or address.
      byte[] data = readModuleEEPROM(device, 1, true);
      if (data == null || data.length != 4 || data[0] != (byte) 0xe0)
        return false;
      if ((data[3] & 8) == 0)
        dftz2FanEnabled.set(device - 1);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /*
   * Communications functions
   */

  /*
   * Checksum check
   */
  private boolean ckscheck(int address, int code, int size, byte[] body, byte[] checksum) {
    // Sums address, code, size and body bytes, keeping the total to 16 bits. The total must equal
    // the complement of the two checksum bytes read high byte first. A size byte of 0 adds nothing
    // even though the body is then 256 bytes long.
    int cks = (address & 0xff) + (code & 0xff) + (size & 0xff);
    for (int i = 0; i < body.length; i++)
      cks = (cks + (body[i] & 0xff)) & 0xffff;
    int expected = (~((((checksum[0] & 0xff) << 8) + (checksum[1] & 0xff)))) & 0xffff;
    if (cks == expected)
      return true;
    else
      return false;
  }

  /*
   * Calculate and set the trailing two checksum bytes of the data
   */
  private static void cksfiller(byte[] data) {
    // Sums every byte except the last two, then stores the 16-bit complement high byte first: a
    // sum of 0x0123 gives 0xFE, 0xDC. The array needs at least two bytes, and its last two are
    // overwritten.
    int cks = 0;
    for (int i = 0; i < data.length - 2; i++)
      cks = (cks + (data[i] & 0xff)) & 0xffff;
    data[data.length - 2] = (byte) ((~cks >>> 8) & 0xff);
    data[data.length - 1] = (byte) (~cks & 0xff);
  }

  private byte[] read(int command) {

    byte address = 0;
    boolean waitforaddress = true;

    try {
      // Bytes are taken in pairs: the first is kept as the sender address, and the second must
      // equal the low byte of command. On a mismatch the next byte starts a new pair. At most 1024
      // bytes are scanned, and a null or short read returns null.
      for (int i = 0; i < 1024; i++) {
        byte[] received = util.readCommBytes(commPort, 1);
        if (received == null || received.length != 1)
          return null;
        if (waitforaddress) {
          address = received[0];
          waitforaddress = false;
        } else {
          if ((byte) (command & 0xff) == received[0])
            break;
          else {
            address = received[0];
            waitforaddress = true;
          }
        }
      }
      byte[] sizeheader = util.readCommBytes(commPort, 1);
      // A size byte of 0 stands for a 256-byte body.
      int size = (sizeheader[0] == 0 ? 256 : sizeheader[0] & 0xff);
      byte[] body = util.readCommBytes(commPort, size);
      byte[] checksum = util.readCommBytes(commPort, 2);

      // Only the body is returned; address, size and checksum are dropped. Any exception yields
      // null.
      if (ckscheck(address, command, sizeheader[0], body, checksum))
        return (body);
      else
        return null;
    } catch (Exception e) {
      return null;
    }
  }

  /*
   * Detects the gateway type and the connected modules, and builds the memory
   * ranges to poll
   */
  private boolean modulesDiscovery() {
    boolean energy = false;

    try {
      // The id string sets gatewayID and the addresses of each side's fault data. An unknown id
      // leaves gatewayID at -1 and both fault ranges null, but discovery continues.
      String sid = new String(readAuxId());
      if (sid.equals("DFCP    ") || sid.equals("DFCP4   ")) {
        gatewayID = 0;
        inputModulesFaultData = new MemoryRange(0xf000, 256);
        outputModulesFaultData = new MemoryRange(0xf100, 256);
      } else if (sid.equals("DFH     ")) {
        gatewayID = 1;
        inputModulesFaultData = new MemoryRange(0xe400, 256);
        outputModulesFaultData = new MemoryRange(0xe500, 256);
      }
    } catch (Exception e) {
      return false;
    }

    // Both module-info reads and the energy-meter read must succeed; otherwise the method returns
    // false before any range is built.
    if (readModulesInfo(true) && readModulesInfo(false)) {
      if (!readEnergyMetersInfo())
        return false;

      for (int i = 0; i < emDevices.length; i++)
        if (emDevices[i]) {
          energy = true;
          raldabex.messageLog("ioMonitor - detected input device: energy meter " + (i + 1) + " [" + serverName + "]");
        }

      if (energy)
        energyRange = new MemoryRange(0xf20, 48);

      // from == 0 means no block is open, which works because the scan starts at address 1.
      int from = 0;
      int size = 0;

      for (int i = 1; i < 256; i++)
        if (inputDevices.containsKey(i)) {
          Device device = inputDevices.get(i);
          int ds = device.size;
          raldabex.messageLog(
              "ioMonitor - detected input device: " + i + "/" + ds + " = " + decodeDeviceType(device.type) + " ["
                  + serverName + "]");
          if (detectevents)
            SystemState.ioWriteForced(serverName + ".detected.input." + device.address + "." + ds,
                decodeDeviceType(device.type).toLowerCase());

          // Example with modules at 1 (size 4), 10 (size 2) and 60 (size 2). Module 1 opens a
          // block. Module 10 gives span 11 ≤ 128 and gap 5 ≤ 32, so size becomes 11. Module 60
          // gives span 61 but gap 48, so a 22-byte block at 2 is closed and 60 opens the next one.
          if (from == 0) {
            from = i;
            size = ds;
          } else
            // Extend the current block while it spans at most 128 addresses
            // and the gap from its end is at most 32 addresses
            if (i - from + ds <= 128 && i - from - size <= 32)
              size = i - from + ds;
            else {
              inputRanges.add(new MemoryRange(from * 2, 2 * size));
              from = i;
              size = ds;
            }

          // intercept analog devices for proper generation of status and alarm
          // data points
          if (device.type == 0x79 || device.type == 0xe5) {
            // Failure is only logged; the module stays in the ranges either way.
            if (readDFANAInfo(i))
              raldabex.messageLog("ioMonitor - input device configuration acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            else {
              raldabex.errorLog("ioMonitor - input device configuration not acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            }
          }
          // intercept DFDALI64 devices for proper generation of status data points
          else if (device.type == 0xb3) {
            if (readDFDALI64Configuration(i))
              raldabex.messageLog("ioMonitor - input device configuration acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            else {
              raldabex.errorLog("ioMonitor - input device configuration not acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            }
          }
          // intercept DFTZ2 devices for proper generation of group statuses
          else if (device.type == 0xaa) {
            // The return value is ignored; on failure the fan bit stays clear, so the fan group is
            // hidden as well.
            readDFTZ2Configuration(i);
            if (!dftz2FanEnabled.get(i - 1))
              SystemState.uiSet(serverName + "." + i + ".fan.group", "visible", "false");
          }
        }

      // Closes the last open block; with no input modules nothing is added.
      if (from > 0) {
        inputRanges.add(new MemoryRange(from * 2, 2 * size));
      }

      from = 0;
      size = 0;

      for (int i = 1; i < 256; i++)
        if (outputDevices.containsKey(i)) {
          Device device = outputDevices.get(i);
          int ds = device.size;
          raldabex.messageLog(
              "ioMonitor - detected output device: " + i + "/" + ds + " = " + decodeDeviceType(device.type) + " ["
                  + serverName + "]");
          if (detectevents)
            SystemState.ioWriteForced(serverName + ".detected.output." + device.address + "." + ds,
                decodeDeviceType(device.type).toLowerCase());

          if (from == 0) {
            from = i;
            size = ds;
          } else
            // Extend the current block while it spans at most 128 addresses
            // and the gap from its end is at most 32 addresses
            if (i - from + ds <= 128 && i - from - size <= 32)
              size = i - from + ds;
            else {
              // Output memory begins 1024 bytes in, so output blocks follow the same merge rules
              // shifted by 1024.
              outputRanges.add(new MemoryRange(1024 + from * 2, 2 * size));
              from = i;
              size = ds;
            }

          // These status reads run during the scan, before the module's output range has been
          // added, and use startupevents as their events flag.
          if (device.type == 0x93) {
            // Read DMX status from the device
            readDMXStatus(startupevents, i);
          } else if (device.type == 0xa3) {
            // Read DALI status from the device
            readDALIStatus(startupevents, true, i);
          } else if (device.type == 0xb3) {
            // Read DALI64 status from the device
            readDALI64Status(startupevents, true, i);
          } else if (device.type == 0x24 || device.type == 0x44) {
            // Read DFTP device position setting status if that is used to determine if
            // either of two positions should be hidden
            if (readDFTPConfiguration(i))
              raldabex.messageLog("ioMonitor - output device configuration acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            else {
              raldabex.errorLog("ioMonitor - output device configuration not acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            }
          }
        }

      if (from > 0) {
        outputRanges.add(new MemoryRange(1024 + from * 2, 2 * size));
      }

      return true;
    }

    // Reached when either module-info read fails.
    return false;
  }
}
