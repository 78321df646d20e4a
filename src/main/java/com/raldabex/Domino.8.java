/*
 * Translates raw device state bytes into named datapoint values and user-interface updates.
 * deviceStateWrite gets a whole state image and finds a device's two-byte slot from its address,
 * its direction and a base address. It then decodes the bits by a numeric device type and writes
 * each result through ioWrite; for several types it also pushes display text through
 * SystemState.uiSet. The fields hold per-address settings that the decoder reads: register lists
 * and partial-data grids for multi-word meter types, bit sets that turn on other decodings, and
 * group mappings. The power fields keep the last value passed to SystemState.powerSet, so small
 * changes from the chosen meter are not forwarded.
 */
package com.raldabex;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Instance state is read but not written by deviceStateWrite on every call. The name prefix,
 * language row and lookup tables must therefore be in place before state bytes are decoded.
 */
class Domino {
	/**
	 * Prefix of every SystemState.uiSet id built here, joined to the address and the datapoint
	 * name with dots. For example, address 12 gives the server name followed by ".12.temp".
	 */
	private String serverName;
	
	/**
	 * Row index into TEXT for every localized label. Configured values above 2 fall back to row 0,
	 * so a non-negative setting always selects row 0, 1 or 2.
	 */
	private int language = (Configuration.language <= 2) ? Configuration.language : 0;
	
	/**
	 * Devices keyed by address. The multi-word meter types read the size of the entry for their
	 * own address to learn how many 16-bit words to decode, so such a device must be registered
	 * here before its state arrives.
	 */
	private Hashtable<Integer, Device> inputDevices = new Hashtable<Integer, Device>();
	/**
	 * Per-address register list for the multi-word meter types. Entry i gives the meaning of the
	 * i-th 16-bit word of the device's state, and words whose register number has no case are
	 * skipped. The array needs at least as many entries as the device size.
	 */
	private Hashtable<Integer, int[]> emDevicesParams = new Hashtable<Integer, int[]>();
	/**
	 * Per-address 4 by 3 grid of Integer values filled from selected meter registers. This decoder
	 * only stores into it, one cell per register, and never reads the cells back.
	 */
	private Hashtable<Integer, Integer[][]> emDevicesPartialData = new Hashtable<Integer, Integer[][]>();

	/**
	 * Bit address minus one selects, for outputs of types 36 and 68, the decoding that carries a
	 * shutter state and a position in each byte. When the bit is clear, the decoder reads two
	 * state bit pairs from one byte instead.
	 */
	private BitSet dftpPositionEnabled = new BitSet(256);
	/**
	 * Bit address minus one enables decoding of the fan fields for types 170 and 186, in both
	 * directions. When the bit is clear, those bits are ignored.
	 */
	private BitSet dftz2FanEnabled = new BitSet(256);
	
	/**
	 * Maps the address of a type 195 device to its target, coded as base address times 100 plus
	 * group number.
	 */
	private Hashtable<Integer, Integer> dfdali64GroupAddress = new Hashtable<Integer, Integer>();
	/**
	 * Keys coded as base address times 100 plus group port, for example 1203 for group 3 of
	 * address 12. Type 179 skips these groups, because their level arrives through a type 195
	 * device instead.
	 */
	private HashSet<Integer> dfdali64Group = new HashSet<Integer>();
	
	/**
	 * Address whose total power reading is forwarded to SystemState.powerSet. With the default -1,
	 * the comparison fails for any non-negative device address.
	 */
	private int powerDisplayAddress = -1;
	/**
	 * Minimum change that must separate a new total-power reading from powerValue before the
	 * reading is forwarded.
	 */
	private int powerSensivity = 50;
	/**
	 * Last value passed to SystemState.powerSet. It is updated in the same expression that
	 * forwards the new reading.
	 */
	private int powerValue = Integer.MIN_VALUE + 1;

	// Decodes the raw state bytes of one device into its datapoints and UI values
	private void deviceStateWrite(boolean events, boolean input, int address, int type, byte[] data, int baseaddress) {
		// Each address owns two bytes, high byte first, and outputs start 1024 bytes after inputs.
		// For example, address 5 with baseaddress 0 reads data[10] and data[11] as input, or
		// data[1034] and data[1035] as output. Multi-word types read past pointer + 1 into the
		// slots of the following addresses.
		int pointer = (input) ? 2 * address - baseaddress : 1024 + 2 * address - baseaddress;
		// Filled only by the output branch of the type 42 family, so that the setpoint chosen
		// afterwards can show its own temperature.
		int[] setpointvalue = new int[4];

		switch (type) {
		// As input, eight ports from the low byte, where port n comes from bit n minus 1. As
		// output, four bit pairs, each of which becomes either one shutter or two plain outputs.
		case 10:
			if (input) {
				for (int i = 0; i < 8; i++)
					ioWrite(events, 1, "i", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
			} else {
				// output pairs act as shutter up/down while the following devices are of type 26
				boolean r = false;
				// Pair i covers bits 2i and 2i+1 and is named by its odd port 2i+1. For example,
				// with low byte 0x09 and the next two devices of type 26, pair 0 reads 01 and
				// becomes up, and pair 1 reads 10 and becomes down.
				for (int i = 0; i < 4; i++) {
					// The type of the device after this one, checked once per pair, decides
					// whether the pair is a shutter.
					int t = getOutputDeviceType(address + i + 1);
					// Once r has been set by a device of another known type, every later pair
					// decodes as plain outputs, even if a type 26 device follows again.
					if (!r && t == 26) {
						// The value 3 has no case and writes nothing, so the previous state stays.
						switch ((data[pointer + 1] >> (2 * i)) & 3) {
						case 1:
							ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "up");
							break;
						case 2:
							ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "down");
							break;
						// Stopped: the new state comes from the stored one, with up becoming offup
						// and down becoming offdown, so the last direction is kept. With nothing
						// stored the result is unknown, and any other stored value, such as offup,
						// is left alone.
						case 0:
							String state = ioRead("o", address, Integer.toString(2 * i + 1));
							if (state == null)
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "unknown");
							else if (state.equals("up"))
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "offup");
							else if (state.equals("down"))
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "offdown");
						}
					} else {
						// A type of -1 neither qualifies as a shutter nor ends the run, so only
						// that one pair is decoded as plain outputs.
						if (t != -1 && t != 26)
							r = true;
						// In plain mode the pair yields two ports: bit 2i gives port 2i+1 and bit
						// 2i+1 gives port 2i+2.
						ioWrite(events, 1, "o", address, Integer.toString(2 * i + 1), ((data[pointer + 1] & (1 << (2 * i))) > 0) ? "1" : "0");
						ioWrite(events, 1, "o", address, Integer.toString(2 * i + 2), ((data[pointer + 1] & (2 << (2 * i))) > 0) ? "1" : "0");
					}
				}
			}
			break;
		// Two outputs from bits 0 and 1. The input side of this type writes nothing.
		case 34:
			if (!input) {
				ioWrite(events, 1, "o", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
			}
			break;
		// Four outputs from the low nibble. The input side writes nothing.
		case 66:
		case 82:
			if (!input) {
				ioWrite(events, 1, "o", address, "1", ((data[pointer + 1]) & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			}
			break;
		// The result is written to the i datapoint whichever direction the slot came from.
		case 24:
		case 40:
		case 56:
			// temperatures are sent in tenths of a kelvin
			int value = ((data[pointer] & 255) << 8) + (data[pointer + 1] & 255) - 2730;

			// For example, bytes 0x0B 0xB8 give 3000, and 3000 minus 2730 is 270. That is stored
			// as "270" and shown as 27.0 &deg;C, and the UI text is set only when ioWrite returns
			// true.
			if (ioWrite(events, -1, "i", address, "temp", Integer.toString(value)))
				SystemState.uiSet(serverName + "." + address + ".temp", "value", (value / 10.0) + " &deg;C");
			break;
		// Same decoding as the temperature types above, but only for the input side; outputs of
		// this type write nothing.
		case 58:
			if (input) {
				// value was declared in an earlier case. Java switch scope lets later cases reuse
				// it, and each case assigns it before reading it.
				value = ((data[pointer] & 255) << 8) + (data[pointer + 1] & 255) - 2730;

				if (ioWrite(events, -1, "i", address, "temp", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".temp", "value", (value / 10.0) + " &deg;C");
			}
			break;
		// The same four bits map to i ports as input and to v ports as output, so the two halves
		// of one device appear under different datapoint kinds.
		case 69:
		case 133:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1]) & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			} else {
				ioWrite(events, 1, "v", address, "1", ((data[pointer + 1]) & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "v", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "v", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "v", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			}
			break;
		// As input, bits 0 to 3 are i ports 1 to 4 and bits 4 to 7 are v ports 5 to 8. This keeps
		// the port number equal to the bit number plus one across both kinds.
		case 74:
			if (input) {
				for (int i = 0; i < 4; i++)
					ioWrite(events, 1, "i", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
				for (int i = 4; i < 8; i++)
					ioWrite(events, 1, "v", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
			} else {
				// output pairs act as shutter up/down while the following devices are of type 90
				boolean r = false;
				// Same shutter detection as type 10, but with only two pairs and type 90 as the
				// shutter type, so ports 1 to 4 are covered.
				for (int i = 0; i < 2; i++) {
					int t = getOutputDeviceType(address + i + 1);
					// As with type 10, a device of another known type ends shutter decoding for
					// the remaining pair.
					if (!r && t == 90) {
						switch ((data[pointer + 1] >> (2 * i)) & 3) {
						case 1:
							ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "up");
							break;
						case 2:
							ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "down");
							break;
						case 0:
							String state = ioRead("o", address, Integer.toString(2 * i + 1));
							if (state == null)
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "unknown");
							else if (state.equals("up"))
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "offup");
							else if (state.equals("down"))
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "offdown");
						}
					} else {
						if (t != -1 && t != 90)
							r = true;
						ioWrite(events, 1, "o", address, Integer.toString(2 * i + 1), ((data[pointer + 1] & (1 << (2 * i))) > 0) ? "1" : "0");
						ioWrite(events, 1, "o", address, Integer.toString(2 * i + 2), ((data[pointer + 1] & (2 << (2 * i))) > 0) ? "1" : "0");
					}
				}
			}
			break;
		// Four ports from the low nibble, in both directions.
		case 25:
			if (input) {
				for (int i = 0; i < 4; i++)
					ioWrite(events, 1, "i", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
			} else {
				for (int i = 0; i < 4; i++)
					ioWrite(events, 1, "o", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
			}
			break;
		// Four inputs only; output slots of these types are ignored.
		case 65:
		case 97:
		case 145:
			if (input) {
				for (int i = 0; i < 4; i++)
					ioWrite(events, 1, "i", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
			}
			break;
		// Four ports from the low nibble, written as i or o depending on direction.
		case 130:
		case 146:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1]) & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			} else {
				ioWrite(events, 1, "o", address, "1", ((data[pointer + 1]) & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			}
			break;
		// Eight outputs from the low byte, plus two extra flags, ae and buzzer, from bits 0 and 1
		// of the high byte.
		case 73:
			if (!input) {
				ioWrite(events, 1, "o", address, "1", (data[pointer + 1] & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", (data[pointer + 1] & 2) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "3", (data[pointer + 1] & 4) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "4", (data[pointer + 1] & 8) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "5", (data[pointer + 1] & 16) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "6", (data[pointer + 1] & 32) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "7", (data[pointer + 1] & 64) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "8", (data[pointer + 1] & 128) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "ae", (data[pointer] & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "buzzer", (data[pointer] & 2) > 0 ? "1" : "0");
			}
			break;
		// Fifteen inputs: ports 1 to 8 come from bits 0 to 7 of the low byte, and ports 9 to 15
		// from bits 0 to 6 of the high byte. Bit 7 of the high byte is not read.
		case 113:
			if (input) {
				// m steps through the single-bit masks 1, 2, 4 and so on up to 128, alongside the
				// port number.
				int m = 1;
				for (int i = 1; i < 9; i++) {
					ioWrite(events, 1, "i", address, Integer.toString(i), ((data[pointer + 1] & m) > 0) ? "1" : "0");
					m <<= 1;
				}
				// m restarts at 1 because the high byte's bits are counted from bit 0 again.
				m = 1;
				for (int i = 9; i < 16; i++) {
					ioWrite(events, 1, "i", address, Integer.toString(i), ((data[pointer] & m) > 0) ? "1" : "0");
					m <<= 1;
				}
			}
			break;
		
		// Outputs are two shutter channels, decoded one of two ways depending on
		// dftpPositionEnabled; inputs are four plain ports.
		case 36:
		case 68:
			if (!input) {
				if (dftpPositionEnabled.get(address - 1)) {
					// state in the two high bits, position in half percent steps in the low six bits
					for (int i = 1; i <= 2; i++) {					
						String is = Integer.toString(i);
						// Channel 1 reads the low byte and channel 2 the high byte. For example,
						// 0x59 gives (0x59 & 0xc0) >> 6 = 1, so up, and 0x59 & 63 = 25, so 50%.
						switch ((data[((i == 1) ? pointer + 1 : pointer)] & 0xc0) >> 6) {
						case 1:
							ioWrite(events, 2, "o", address, is, "up");
							break;
						case 2:
							ioWrite(events, 2, "o", address, is, "down");
							break;
						case 0:
							String state = ioRead("o", address, is);
							if (state == null)
								ioWrite(events, 2, "o", address, is, "unknown");
							else if (state.equals("up"))
								ioWrite(events, 2, "o", address, is, "offup");
							else if (state.equals("down"))
								ioWrite(events, 2, "o", address, is, "offdown");
						}
						// Position values above 50 are not reported, so neither the datapoint nor
						// the UI value changes. The UI gets the bare number, while the datapoint
						// carries a percent sign.
						value = (data[((i == 1) ? pointer + 1 : pointer)] & 63);
						if (value >= 0 && value <= 50) {
							ioWrite(events, -1, "o", address, is + ".value", (value * 2) + "%");
							SystemState.uiSet(serverName + "." + address + "." + is, "value", Integer.toString(value * 2));
						}
					}
				}
				else {
					// Without position support, both channels share the low byte.
					for (int i = 1; i <= 2; i++) {
						String is = Integer.toString(i);
						// Channel 1 masks bits 0 and 1 and channel 2 masks bits 2 and 3, without
						// shifting, which is why up is 1 or 4 and down is 2 or 8. A masked value
						// of 3 or 12 matches no case and writes nothing.
						switch (data[pointer + 1] & ((i == 1) ? 3 : 12)) { // 3, 12
						case 1:
						case 4: // 1, 4
							ioWrite(events, 2, "o", address, is, "up");
							break;
						case 2:
						case 8: // 2, 8
							ioWrite(events, 2, "o", address, is, "down");
							break;
						// Stopped: the same derivation from the stored state as the other shutter
						// decodings.
						case 0:
							String state = ioRead("o", address, is);
							if (state == null)
								ioWrite(events, 2, "o", address, is, "unknown");
							else if (state.equals("up"))
								ioWrite(events, 2, "o", address, is, "offup");
							else if (state.equals("down"))
								ioWrite(events, 2, "o", address, is, "offdown");
						}
					}
				}
			}
			else {
				// The input half of these types is four plain ports.
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			}
			break;
		// One shutter channel from bits 0 and 1, plus one plain output, port 2, from bit 2.
		case 52:
			if (!input) {
				// The value 3 matches no case, so the shutter keeps its stored state while port 2
				// is still written.
				switch (data[pointer + 1] & 3) {
				case 1:
					ioWrite(events, 2, "o", address, "1", "up");
					break;
				case 2:
					ioWrite(events, 2, "o", address, "1", "down");
					break;
				case 0:
					String state = ioRead("o", address, "1");
					if (state == null)
						ioWrite(events, 2, "o", address, "1", "unknown");
					else if (state.equals("up"))
						ioWrite(events, 2, "o", address, "1", "offup");
					else if (state.equals("down"))
						ioWrite(events, 2, "o", address, "1", "offdown");
				}
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
			}
			break;
		// The whole slot is one unsigned 16-bit value, from 0 to 65535, written without a port
		// name in either direction.
		case 41:
			if (input)
				ioWrite(events, -1, "i", address, null, Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255)));
			else
				ioWrite(events, -1, "o", address, null, Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255)));
			break;
		// Two reset flags for outputs, from bits 0 and 1. Inputs of this type are not decoded
		// here.
		case 137:
			if (!input) {
				ioWrite(events, -1, "o", address, "reset.energy", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, -1, "o", address, "reset.hours", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
			}
			break;
		// As input, four bytes: status flags in the first two and a temperature in bytes 2 and 3.
		// As output, only the setpoint temperature from bytes 2 and 3.
		case 138:
			if (input) {
				// Bit 7 of the high byte reports a fault and replaces the on or off state; the fan
				// and mode fields are still written.
				if ((data[pointer] & 128) > 0)
					ioWrite(events, -1, "i", address, "power", "fault");
				else
					ioWrite(events, -1, "i", address, "power", ((data[pointer + 1] & 1) > 0) ? "on" : "off");
				ioWrite(events, -1, "i", address, "fan.speed.1", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.speed.2", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.speed.3", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.speed.4", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				// The first set bit in this order wins. If none of the five bits is set, mode is
				// not written and keeps its last value.
				if ((data[pointer + 1] & 32) > 0)
					ioWrite(events, -1, "i", address, "mode", "auto");
				else if ((data[pointer + 1] & 64) > 0)
					ioWrite(events, -1, "i", address, "mode", "heating");
				else if ((data[pointer + 1] & 128) > 0)
					ioWrite(events, -1, "i", address, "mode", "cooling");
				else if ((data[pointer] & 1) > 0)
					ioWrite(events, -1, "i", address, "mode", "fan");
				else if ((data[pointer] & 2) > 0)
					ioWrite(events, -1, "i", address, "mode", "dehum");
				ioWrite(events, -1, "i", address, "fan.position.1", ((data[pointer] & 4) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.position.2", ((data[pointer] & 8) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.position.3", ((data[pointer] & 16) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.position.4", ((data[pointer] & 32) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.swing", ((data[pointer] & 64) > 0) ? "1" : "0");
				// The temperature uses the same 2730 offset, so a raw 2980 becomes 250.
				ioWrite(events, -1, "i", address, "temp", Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730));
			} else
				ioWrite(events, -1, "o", address, "setpoint.temp", Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730));
			break;
		// Two unsigned 16-bit values. The first is written for this address; the second sits in
		// the slot of address plus one and is written under that address.
		case 136:
			if (input) {
				ioWrite(events, -1, "i", address, null, Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255)));
				ioWrite(events, -1, "i", address + 1, null, Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255)));
			}
			break;
		// Input only: one unsigned 16-bit value.
		case 248:
			if (input)
				ioWrite(events, -1, "i", address, null, Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255)));
			break;
		case 243:
			// Bit 7 of the low byte is an extra output, port 2. The shared code below masks that
			// bit out of the level with 127.
			if (!input)
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 128) > 0) ? "1" : "0");
			// continues with the common dimmer state below
		case 19:
		case 35:
		case 51:
		case 67:
		case 83:
		case 99:
		case 211:
		case 227:
			// High-byte flags are checked in priority order: program, then fault, then auto, and
			// man when none of them is set.
			if (!input) {
				if ((data[pointer] & 128) > 0)
					ioWrite(events, -1, "o", address, null, "program");
				else if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "o", address, null, "fault");
				else if ((data[pointer] & 32) > 0)
					ioWrite(events, -1, "o", address, null, "auto");
				else
					ioWrite(events, -1, "o", address, null, "man");
				// Seven-bit level: 1 to 100 becomes a percentage, 0 becomes off, and 101 to 127
				// write nothing. For example, 0xB2 & 127 = 50 gives 50%; for type 243 the same
				// byte also sets port 2 on.
				value = data[pointer + 1] & 127;
				if (value > 0 && value <= 100)
					ioWrite(events, 11, "o", address, "1", value + "%");
				else if (value == 0)
					ioWrite(events, 11, "o", address, "1", "off");
			}
			break;
		// Output position only: 0 to 100 goes to the datapoint with a percent sign and to the UI
		// as a bare number, and higher values are dropped.
		case 26:
		case 90:
			if (!input) {
				value = data[pointer + 1] & 127;
				if (value >= 0 && value <= 100) {
					ioWrite(events, -1, "o", address, null, value + "%");
					SystemState.uiSet(serverName + "." + address, "value", Integer.toString(value));
				}
			}
			break;
		// Four ports in both directions from the low nibble.
		case 117:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			} else {
				ioWrite(events, 1, "o", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			}
			break;
		// Thermostat. As input, the first word carries mode, status, fan and setpoint selection,
		// and the second carries the room temperature. As output, five words carry flags and four
		// setpoint temperatures.
		case 42:
		case 153:
		case 159:
		case 169:
		case 175:
			if (input) {
				// Bit 6 of the high byte chooses summer over winter, and the two labels are
				// switched so that exactly one is visible.
				if ((data[pointer] & 64) > 0) {
					if (ioWrite(events, -1, "i", address, "mode", "summer")) {
						SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][2]);
						SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "false");
					}
				} else if (ioWrite(events, -1, "i", address, "mode", "winter")) {
					SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][3]);
					SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "false");
					SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "true");
				}
				// Low two bits: 0 is off, 1 heating and 2 cooling, while 3 writes nothing. Heating
				// and cooling share label text row 0 and differ only in which label is made
				// visible.
				switch (data[pointer + 1] & 3) {
				case 0:
					// The label updates for each status happen only when ioWrite returns true for
					// that status.
					if (ioWrite(events, -1, "i", address, "status", "off")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 1:
					if (ioWrite(events, -1, "i", address, "status", "heating")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "status", "cooling")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "true");
					}
					break;
				}
				
				// Bit 5 set means the fan is off. Otherwise bits 2 to 4 pick min, med or max as
				// the one-hot values 4, 8 and 16, and any other combination writes nothing.
				if ((data[pointer + 1] & 32) == 0) {
					switch (data[pointer + 1] & 28) { // 3 fan
					case 4:
						if (ioWrite(events, -1, "i", address, "fan", "min")) {
							SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][7]);
							SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "true");
							SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
							SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
						}
						break;
					case 8:
						if (ioWrite(events, -1, "i", address, "fan", "med")) {
							SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][8]);
							SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
							SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "true");
							SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
						}
						break;
					case 16:
						if (ioWrite(events, -1, "i", address, "fan", "max")) {
							SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][9]);
							SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
							SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
							SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "true");
						}
						break;
					}
				} else if (ioWrite(events, -1, "i", address, "fan", "off")) {
					SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][1]);
					SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
					SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
					SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
				}
				
				// Bit 6 means manual fan mode. Its UI text is set on every call, using row 5 while
				// the fan runs and row 1 when bit 5 marks it off. The auto text is set only when
				// ioWrite returns true.
				if ((data[pointer + 1] & 64) > 0) {
					ioWrite(events, -1, "i", address, "fan.mode", "man");
					SystemState.uiSet(serverName + "." + address + ".fan.mode", "value", TEXT[language][((data[pointer + 1] & 32) == 0) ? 5 : 1]);
				} else if (ioWrite(events, -1, "i", address, "fan.mode", "auto"))
					SystemState.uiSet(serverName + "." + address + ".fan.mode", "value", TEXT[language][4]);
				
				// The low five bits of the high byte select the setpoint as a one-hot value. 1, 2
				// and 4 are setpoints 1 to 3, 8 is off and 16 is manual; any other value, such as
				// 3, writes nothing.
				switch (data[pointer] & 31) {
				case 1:
					if (ioWrite(events, -1, "i", address, "setpoint", "1")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint", "value", "1");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "setpoint", "2")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint", "value", "2");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
					}
					break;
				case 4:
					if (ioWrite(events, -1, "i", address, "setpoint", "3")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint", "value", "3");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
					}
					break;
				case 8:
					if (ioWrite(events, -1, "i", address, "setpoint", "off")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
					}
					break;
				case 16:
					if (ioWrite(events, -1, "i", address, "setpoint", "man")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint", "value", TEXT[language][5]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "true");
					}
					break;
				}
				
				// Bit 5 of the high byte means a manual setpoint mode, but it is reported as off
				// when the selection field equals 8. A clear bit 5 means auto.
				if ((data[pointer] & 32) > 0) {
					if ((data[pointer] & 31) == 8) {
						if (ioWrite(events, -1, "i", address, "setpoint.mode", "off"))
							SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][1]);
					} else {
						if (ioWrite(events, -1, "i", address, "setpoint.mode", "man"))
							SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][5]);
					}
				} else if (ioWrite(events, -1, "i", address, "setpoint.mode", "auto"))
					SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][4]);
						
				// Bit 7 of the low byte marks a sensor fault and replaces the temperature with the
				// fault text.
				if ((data[pointer + 1] & 128) > 0) {
					if (ioWrite(events, -1, "i", address, "temp", "fault"))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", TEXT[language][6]);
				} else {
					// Room temperature from the second word, bytes 2 and 3.
					value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;
	
					if (ioWrite(events, -1, "i", address, "temp", Integer.toString(value)))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", (value / 10.0) + " &deg;C");
				}
			} else {
				// The output side repeats the fan, fan mode, setpoint mode and season decoding,
				// but without UI updates.
				if ((data[pointer + 1] & 32) == 0) {
					switch (data[pointer + 1] & 28) { // 3 fan
					case 4:
						ioWrite(events, -1, "o", address, "fan", "min");
						break;
					case 8:
						ioWrite(events, -1, "o", address, "fan", "med");
						break;
					case 16:
						ioWrite(events, -1, "o", address, "fan", "max");
						break;
					}
				} else
					ioWrite(events, -1, "o", address, "fan", "off");
				
				if ((data[pointer + 1] & 64) > 0)
					ioWrite(events, -1, "o", address, "fan.mode", "man");
				else
					ioWrite(events, -1, "o", address, "fan.mode", "auto");
				
				if ((data[pointer] & 32) > 0)
					ioWrite(events, -1, "o", address, "setpoint.mode", "man");
				else
					ioWrite(events, -1, "o", address, "setpoint.mode", "auto");

				if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "o", address, "mode", "summer");
				else
					ioWrite(events, -1, "o", address, "mode", "winter");

				// Four setpoints occupy words 1 to 4; each is published on its own and kept in
				// setpointvalue. For example, bytes 0x0B 0xCC give 3020, minus 2730 is 290, shown
				// as 29.0 &deg;C.
				value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;
				setpointvalue[0] = value;
				// The UI text is set only when ioWrite returns true, but setpointvalue is filled
				// regardless, so the selection below always has all four values.
				if (ioWrite(events, -1, "o", address, "setpoint.temp.1", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.1", "value", (value / 10.0) + " &deg;C");
				
				value = ((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730;
				setpointvalue[1] = value;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.2", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.2", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 6] & 255) << 8) + (data[pointer + 7] & 255) - 2730;
				setpointvalue[2] = value;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.3", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.3", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 8] & 255) << 8) + (data[pointer + 9] & 255) - 2730;
				setpointvalue[3] = value;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.man", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.man", "value", (value / 10.0) + " &deg;C");
					
				// The selected setpoint's temperature is copied into the setpoint.temp UI field on
				// every call, while its visibility is set only when ioWrite returns true.
				switch (data[pointer] & 31) {
				case 1:
					if (ioWrite(events, -1, "o", address, "setpoint", "1"))
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (setpointvalue[0] / 10.0) + " &deg;C");
					break;
				case 2:
					if (ioWrite(events, -1, "o", address, "setpoint", "2"))
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (setpointvalue[1] / 10.0) + " &deg;C");
					break;
				case 4:
					if (ioWrite(events, -1, "o", address, "setpoint", "3"))
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (setpointvalue[2] / 10.0) + " &deg;C");
					break;
				case 8:
					// For off, both the text and the hidden state are set only when ioWrite
					// returns true.
					if (ioWrite(events, -1, "o", address, "setpoint", "off")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "false");
					}
					break;
				case 16:
					if (ioWrite(events, -1, "o", address, "setpoint", "man"))
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (setpointvalue[3] / 10.0) + " &deg;C");
					break;
				}
				
			}
			break;
		// Thermostat variant with comfort, eco and off selections. Its input reads the active
		// setpoint from word 2 and the room temperature from word 1.
		case 89:
		case 105:
			if (input) {
				if ((data[pointer] & 64) > 0) {
					if (ioWrite(events, -1, "i", address, "mode", "summer")) {
						SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][2]);
						SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "false");
					}
				} else if (ioWrite(events, -1, "i", address, "mode", "winter")) {
					SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][3]);
					SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "false");
					SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "true");
				}
				
				switch (data[pointer + 1] & 3) {
				case 0:
					if (ioWrite(events, -1, "i", address, "status", "off")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 1:
					if (ioWrite(events, -1, "i", address, "status", "heating")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "status", "cooling")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "true");
					}
					break;
				}
				
				// Bytes 4 and 5 hold the active setpoint temperature. When ioWrite returns true,
				// the fan group is also hidden in the UI.
				value = ((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730;
				if (ioWrite(events, -1, "i", address, "setpoint.temp", Integer.toString(value))) {
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (value / 10.0) + " &deg;C");
					SystemState.uiSet(serverName + "." + address + ".fan.group", "visible", "false");
				}
				
				// Mask 11 keeps bits 0, 1 and 3: 1 is comfort, 2 eco and 8 off. Any other mix,
				// such as 3, writes nothing.
				switch (data[pointer] & 11) {
				case 1:
					if (ioWrite(events, -1, "i", address, "setpoint", "comfort")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][17]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "setpoint", "eco")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][18]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					}
					break;
				case 8:
					if (ioWrite(events, -1, "i", address, "setpoint", "off")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "false");
					}
					break;
				}
						
				// A fault in bit 7 of the low byte replaces the room temperature, as in the type
				// 42 family.
				if ((data[pointer + 1] & 128) > 0) {
					if (ioWrite(events, -1, "i", address, "temp", "fault"))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", TEXT[language][6]);
				} else {
					value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;

					if (ioWrite(events, -1, "i", address, "temp", Integer.toString(value)))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", (value / 10.0) + " &deg;C");
				}
			} else {
				// Output side: a season flag and three setpoint temperatures, comfort, eco and
				// limit. They are shown in the UI fields numbered 1, 2 and man.
				if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "o", address, "mode", "summer");
				else
					ioWrite(events, -1, "o", address, "mode", "winter");

				value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.comfort", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.1", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.eco", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.2", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 6] & 255) << 8) + (data[pointer + 7] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.limit", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.man", "value", (value / 10.0) + " &deg;C");

				// Same mask 11 selection as the input side, written without UI changes.
				switch (data[pointer] & 11) {
				case 1:
					ioWrite(events, -1, "o", address, "setpoint", "comfort");
					break;
				case 2:
					ioWrite(events, -1, "o", address, "setpoint", "eco");
					break;
				case 8:
					ioWrite(events, -1, "o", address, "setpoint", "off");
					break;
				}
			}
			break;
		// Like the 89 family, with additions. Input adds humidity and dew point after the
		// temperature, output adds two dew point limits, and the fan fields are decoded only when
		// enabled in dftz2FanEnabled.
		case 170:
		case 186:
			if (input) {
				if ((data[pointer] & 64) > 0) {
					if (ioWrite(events, -1, "i", address, "mode", "summer")) {
						SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][2]);
						SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "false");
					}
				} else if (ioWrite(events, -1, "i", address, "mode", "winter")) {
					SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][3]);
					SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "false");
					SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "true");
				}
				
				switch (data[pointer + 1] & 3) {
				case 0:
					if (ioWrite(events, -1, "i", address, "status", "off")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 1:
					if (ioWrite(events, -1, "i", address, "status", "heating")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "status", "cooling")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "true");
					}
					break;
				}
				
				// Active setpoint temperature from bytes 4 and 5.
				value = ((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730;
				if (ioWrite(events, -1, "i", address, "setpoint.temp", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (value / 10.0) + " &deg;C");
				
				switch (data[pointer] & 11) {
				case 1:
					if (ioWrite(events, -1, "i", address, "setpoint", "comfort")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][17]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "setpoint", "eco")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][18]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					}
					break;
				case 8:
					if (ioWrite(events, -1, "i", address, "setpoint", "off")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "false");
					}
					break;
				}
						
				// A sensor fault also skips humidity and dew point, so both keep their last
				// values.
				if ((data[pointer + 1] & 128) > 0) {
					if (ioWrite(events, -1, "i", address, "temp", "fault"))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", TEXT[language][6]);
				} else {
					value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;

					if (ioWrite(events, -1, "i", address, "temp", Integer.toString(value)))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", (value / 10.0) + " &deg;C");
				
					// Humidity is a raw word with no offset, shown with a percent sign. The dew
					// point in bytes 8 and 9 uses the 2730 offset.
					value = ((data[pointer + 6] & 255) << 8) + (data[pointer + 7] & 255);
					if (ioWrite(events, -1, "i", address, "humidity", Integer.toString(value)))
						SystemState.uiSet(serverName + "." + address + ".humidity", "value", value + " %");

					value = ((data[pointer + 8] & 255) << 8) + (data[pointer + 9] & 255) - 2730;
					if (ioWrite(events, -1, "i", address, "dewpoint", Integer.toString(value)))
						SystemState.uiSet(serverName + "." + address + ".dewpoint", "value", (value / 10.0) + " &deg;C");
				}
	
				// The fan fields use the same bits as the type 42 family. Here, though, the manual
				// fan mode text is set only when ioWrite returns true.
				if (dftz2FanEnabled.get(address - 1)) {
					if ((data[pointer + 1] & 32) == 0) {
						switch (data[pointer + 1] & 28) { // 3 fan
						case 4:
							if (ioWrite(events, -1, "i", address, "fan", "min")) {
								SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][7]);
								SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "true");
								SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
								SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
							}
							break;
						case 8:
							if (ioWrite(events, -1, "i", address, "fan", "med")) {
								SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][8]);
								SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
								SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "true");
								SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
							}
							break;
						case 16:
							if (ioWrite(events, -1, "i", address, "fan", "max")) {
								SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][9]);
								SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
								SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
								SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "true");
							}
							break;
						}
					} else if (ioWrite(events, -1, "i", address, "fan", "off")) {
						SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
					}
					
					if ((data[pointer + 1] & 64) > 0) {
						if (ioWrite(events, -1, "i", address, "fan.mode", "man"))
							SystemState.uiSet(serverName + "." + address + ".fan.mode", "value", TEXT[language][((data[pointer + 1] & 32) == 0) ? 5 : 1]);
					} else if (ioWrite(events, -1, "i", address, "fan.mode", "auto"))
						SystemState.uiSet(serverName + "." + address + ".fan.mode", "value", TEXT[language][4]);
				}
			} else {
				if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "o", address, "mode", "summer");
				else
					ioWrite(events, -1, "o", address, "mode", "winter");

				value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;
				// Comfort, eco and limit temperatures, with the same layout as the 89 family.
				if (ioWrite(events, -1, "o", address, "setpoint.temp.comfort", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.1", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.eco", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.2", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 6] & 255) << 8) + (data[pointer + 7] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.limit", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.man", "value", (value / 10.0) + " &deg;C");

				// A dew point limit word of exactly 2730 gives 0 after the offset and is reported
				// as off. For example, 2980 gives 250, shown as 25.0 &deg;C.
				value = ((data[pointer + 8] & 255) << 8) + (data[pointer + 9] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "dewpoint.limit.1", (value == 0) ? "off" : Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".dewpoint.limit.1", "value", (value == 0) ? "OFF" : ((value / 10.0) + " &deg;C"));

				value = ((data[pointer + 10] & 255) << 8) + (data[pointer + 11] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "dewpoint.limit.2", (value == 0) ? "off" : Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".dewpoint.limit.2", "value", (value == 0) ? "OFF" : ((value / 10.0) + " &deg;C"));

				switch (data[pointer] & 11) {
				case 1:
					ioWrite(events, -1, "o", address, "setpoint", "comfort");
					break;
				case 2:
					ioWrite(events, -1, "o", address, "setpoint", "eco");
					break;
				case 8:
					ioWrite(events, -1, "o", address, "setpoint", "off");
					break;
				}
				
				// The output fan decoding mirrors the input side and also depends on
				// dftz2FanEnabled.
				if (dftz2FanEnabled.get(address - 1)) {
					if ((data[pointer + 1] & 32) == 0) {
						switch (data[pointer + 1] & 28) { // 3 fan
						case 4:
							ioWrite(events, -1, "o", address, "fan", "min");
							break;
						case 8:
							ioWrite(events, -1, "o", address, "fan", "med");
							break;
						case 16:
							ioWrite(events, -1, "o", address, "fan", "max");
							break;
						}
					} else
						ioWrite(events, -1, "o", address, "fan", "off");
					
					if ((data[pointer + 1] & 64) > 0)
						ioWrite(events, -1, "o", address, "fan.mode", "man");
					else
						ioWrite(events, -1, "o", address, "fan.mode", "auto");
				}
			}
			break;
		case 152:
		case 168:
			if (input) {
				// Signed 16-bit input: values from 32768 up become negative by subtracting 65536.
				// For example, bytes 0xFF 0xFE give 65534 and then -2.
				int v = ((data[pointer] & 255) << 8) + (data[pointer + 1] & 255);
				ioWrite(events, -1, "i", address, null, Integer.toString((v < 32768) ? v : v - 65536));
			}			
			break;
		// Status flags come from the high byte: bit 2 set means polling off, and bit 4 is test.
		// The dali datapoint takes the first of nopower, open and short whose bit is set, and on
		// otherwise.
		case 163:
			if (input) {
				ioWrite(events, -1, "i", address, "polling", ((data[pointer] & 4) > 0) ? "off" : "on");
				ioWrite(events, -1, "i", address, "test", ((data[pointer] & 16) > 0) ? "1" : "0");
				if ((data[pointer] & 8) > 0)
					ioWrite(events, -1, "i", address, "dali", "nopower");
				else if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "i", address, "dali", "open");
				else if ((data[pointer] & 128) > 0)
					ioWrite(events, -1, "i", address, "dali", "short");
				else
					ioWrite(events, -1, "i", address, "dali", "on");
				// Level byte: 255 writes nothing, 128 is fault, 129 unknown and 0 off. Every other
				// value, 130 to 254 included, becomes a percentage.
				value = data[pointer + 1] & 255;
				switch (value) {
				case 255:
					break;
				case 128:
					ioWrite(events, 11, "i", address, "1", "fault");
					break;
				case 129:
					ioWrite(events, 11, "i", address, "1", "unknown");
					break;
				case 0:
					ioWrite(events, 11, "i", address, "1", "off");
					break;
				default:
					ioWrite(events, 11, "i", address, "1", Integer.toString(value) + "%");
				}
			}
			break;
		// Sixteen group flags, plus the same status and level decoding as type 163, except that
		// 130 and 131 are also ignored.
		case 179:
			if (input) {
				// groups that are mapped to a separate device are skipped here
				for (int i = 0; i < 16; i++) {
					// port is the group number starting at 1. It is used both in datapoint names
					// and in the dfdali64Group key address*100+port.
					int port = i + 1;
					if (!dfdali64Group.contains(address * 100 + port)) {
						// Groups 1 to 8 come from bits 0 to 7 of byte pointer+3, and groups 9 to
						// 16 from bits 0 to 7 of byte pointer+2. For example, group 10 tests bit 1
						// of pointer+2.
						if (((int) data[pointer + ((i < 8) ? 3 : 2)] & (1 << ((i < 8) ? i : i - 8))) > 0) {
							ioWrite(events, 1, "i", address, "group." + port, "1");
							// A group that is on gets its remembered level. When no level is
							// stored, 100 is stored and used.
							String m = ioRead("o", address, "group." + port + ".memory");
							int level;
							if (m == null) {
								level = 100;
								ioStore("o", address, "group." + port + ".memory", "100");
							} else
								level = (int) Double.parseDouble(m);
							// The stored level is parsed as a double and truncated, so "75.5"
							// gives 75%, and a stored 0 shows off. This output write passes true
							// for events whatever the caller chose.
							ioWrite(true, 11, "o", address, "group." + port, (level == 0) ? "off" : (level + "%"));
						} else {
							// Group flag cleared: the input is 0 and the output off, and the
							// stored memory is left untouched.
							ioWrite(events, 1, "i", address, "group." + port, "0");
							ioWrite(events, 11, "o", address, "group." + port, "off");
						}
					}
				}
				// Bit 1 of the high byte is the on flag, and bit 2 set means polling is off.
				ioWrite(events, -1, "i", address, "on", ((data[pointer] & 2) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "polling", ((data[pointer] & 4) > 0) ? "off" : "on");
				ioWrite(events, -1, "i", address, "test", ((data[pointer] & 16) > 0) ? "1" : "0");
				if ((data[pointer] & 8) > 0)
					ioWrite(events, -1, "i", address, "dali", "nopower");
				else if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "i", address, "dali", "open");
				else if ((data[pointer] & 128) > 0)
					ioWrite(events, -1, "i", address, "dali", "short");
				else
					ioWrite(events, -1, "i", address, "dali", "on");
				// Here the values 130 and 131 leave the level unchanged, while type 163 reports
				// them as percentages.
				value = data[pointer + 1] & 255;
				switch (value) {
				case 255:
					break;
				case 128:
					ioWrite(events, 11, "i", address, "1", "fault");
					break;
				case 129:
					ioWrite(events, 11, "i", address, "1", "unknown");
					break;
				case 130:
					break;
				case 131:
					break;
				case 0:
					ioWrite(events, 11, "i", address, "1", "off");
					break;
				default:
					ioWrite(events, 11, "i", address, "1", Integer.toString(value) + "%");
				}
			}
			break;
		// A type 195 device reports one level byte for a group owned by another address. Its state
		// is written under that base address's group ports, and a device without a mapping writes
		// nothing.
		case 195:
			if (input) {
				// mapping value holds base address * 100 + group number
				Integer v = dfdali64GroupAddress.get(address);
				if (v != null) {
					// For example, a mapping of 1203 gives base address 12 and group 3.
					int base_address = v / 100;
					int group = v % 100;
					// 255 is unknown, 0 is off and 1 to 254 is a percentage; the input flag is 1
					// for any level above 0. The output writes pass true for events.
					int level = data[pointer + 1] & 255;
					switch (level) {
					case 255:
						ioWrite(events, 1, "i", base_address, "group." + group, "unknown");
						ioWrite(true, 11, "o", base_address, "group." + group, "unknown");
						break;
					case 0:
						ioWrite(events, 1, "i", base_address, "group." + group, "0");
						ioWrite(true, 11, "o", base_address, "group." + group, "off");
						break;
					default:
						ioWrite(events, 1, "i", base_address, "group." + group, "1");
						ioWrite(true, 11, "o", base_address, "group." + group, level + "%");
					}
				}
			}
			break;
		// As input: six buttons, slap and proximity from the low byte, and six led states plus
		// fault from the high byte. As output: six leds from the low byte and five settings from
		// bits 2 to 6 of the high byte.
		case 217:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "5", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "6", ((data[pointer + 1] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "slap", ((data[pointer + 1] & 64) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "proximity", ((data[pointer + 1] & 128) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.1", ((data[pointer] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.2", ((data[pointer] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.3", ((data[pointer] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.4", ((data[pointer] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.5", ((data[pointer] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.6", ((data[pointer] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "fault", ((data[pointer] & 64) > 0) ? "1" : "0");
			} else {
				ioWrite(events, 1, "o", address, "led.1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "led.2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "led.3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "led.4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "led.5", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "led.6", ((data[pointer + 1] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "disable", ((data[pointer] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "dim", ((data[pointer] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "proximity", ((data[pointer] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "backlight", ((data[pointer] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "buzzer", ((data[pointer] & 64) > 0) ? "1" : "0");
			}
			break;
		// Meter with a configurable register list. Word i sits at pointer + 2i and its meaning is
		// params[i], for i below the device size. Both the register list and the partial grid must
		// exist, or nothing is written.
		case 121:
			if (input) {
				// each 16 bit word is decoded according to the configured register list
				int[] params = emDevicesParams.get(address);
				Integer[][] partialdata = emDevicesPartialData.get(address);
				if (params != null && partialdata != null) {
					// Three word decodings appear below. Masking both bytes gives 0 to 65535,
					// while an unmasked high byte shifted left keeps its sign, giving -32768 to
					// 32767. The short cast gives the same signed range. For example, 0xFF 0x38
					// reads 65336 unsigned and -200 signed.
					for (int i = 0; i < inputDevices.get(address).size; i++) {
						switch (params[i]) {
						case 100:
							// Unsigned word, from 0 to 65535.
							ioWrite(events, -1, "i", address, "v12", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 102:
							ioWrite(events, -1, "i", address, "v23", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 104:
							ioWrite(events, -1, "i", address, "v31", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 106:
							ioWrite(events, -1, "i", address, "vtm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 108:
							ioWrite(events, -1, "i", address, "i1", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 110:
							ioWrite(events, -1, "i", address, "i2", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 112:
							ioWrite(events, -1, "i", address, "i3", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 114:
							ioWrite(events, -1, "i", address, "itm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 116:
							// Signed total power. It is forwarded to SystemState.powerSet only for
							// powerDisplayAddress, and only when it has moved more than
							// powerSensivity from powerValue; powerValue is updated in the same
							// call.
							value = ((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255));
							ioWrite(events, -1, "i", address, "ptot", Integer.toString(value));
							if (address == powerDisplayAddress && Math.abs(value - powerValue) > powerSensivity)
								SystemState.powerSet(powerValue = value);
							break;
						case 118:
							// The short cast turns the unsigned word into the range -32768 to
							// 32767, so 0x80 0x00 becomes -32768.
							ioWrite(events, -1, "i", address, "qtot", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 122:
							ioWrite(events, -1, "i", address, "frequency", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 124:
							ioWrite(events, -1, "i", address, "v1n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 126:
							ioWrite(events, -1, "i", address, "v2n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 128:
							ioWrite(events, -1, "i", address, "v3n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 130:
							// The unmasked high byte keeps its sign, giving a signed value for
							// each phase.
							ioWrite(events, -1, "i", address, "p1", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 132:
							ioWrite(events, -1, "i", address, "p2", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 134:
							ioWrite(events, -1, "i", address, "p3", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 136:
							ioWrite(events, -1, "i", address, "q1", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 138:
							ioWrite(events, -1, "i", address, "q2", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 140:
							ioWrite(events, -1, "i", address, "q3", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 148:
							ioWrite(events, -1, "i", address, "s1", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 150:
							ioWrite(events, -1, "i", address, "s2", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 152:
							ioWrite(events, -1, "i", address, "s3", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 154:
							ioWrite(events, -1, "i", address, "stot", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 158:
							ioWrite(events, -1, "i", address, "temperature", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 212:
							ioWrite(events, -1, "i", address, "pm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 216:
							ioWrite(events, -1, "i", address, "qm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4296:
							// Not published as a datapoint: the word fills cell [0][1] of the
							// partial grid, and the neighbouring cases fill rows 1 to 3 of the
							// same column. The two other register groups fill columns 2 and 0.
							partialdata[0][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 4299:
							partialdata[1][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 4302:
							partialdata[2][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 4305:
							partialdata[3][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 8394:
							partialdata[0][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 8397:
							partialdata[1][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 8400:
							partialdata[2][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 8403:
							partialdata[3][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 12408:
							ioWrite(events, -1, "i", address, "pf", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 12430:
							ioWrite(events, -1, "i", address, "pf1", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 12432:
							ioWrite(events, -1, "i", address, "pf2", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 12434:
							ioWrite(events, -1, "i", address, "pf3", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 16584:
							partialdata[0][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 16587:
							partialdata[1][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 16590:
							partialdata[2][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 16593:
							partialdata[3][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 20596:
							// The same signed total power, scaled by 1000 before the powerValue
							// comparison and the powerSet call, so a raw 2 is compared as 2000.
							// The datapoint keeps the raw word.
							value = ((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255));
							ioWrite(events, -1, "i", address, "ptotk", Integer.toString(value));
							value *= 1000;
							if (address == powerDisplayAddress && Math.abs(value - powerValue) > powerSensivity)
								SystemState.powerSet(powerValue = value);
							break;
						case 20598:
							ioWrite(events, -1, "i", address, "qtotk", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 20610:
							ioWrite(events, -1, "i", address, "p1k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20612:
							ioWrite(events, -1, "i", address, "p2k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20614:
							ioWrite(events, -1, "i", address, "p3k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20616:
							ioWrite(events, -1, "i", address, "q1k", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 20618:
							ioWrite(events, -1, "i", address, "q2k", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 20620:
							ioWrite(events, -1, "i", address, "q3k", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 20628:
							ioWrite(events, -1, "i", address, "s1k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20630:
							ioWrite(events, -1, "i", address, "s2k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20632:
							ioWrite(events, -1, "i", address, "s3k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20634:
							ioWrite(events, -1, "i", address, "stotk", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 24732:
							ioWrite(events, -1, "i", address, "hours", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						}
					}
				}
			}
			break;
		// Same register-driven layout as type 121, with different register numbers; outputs carry
		// two reset flags.
		case 229:
			if (input) {
				// each 16 bit word is decoded according to the configured register list
				int[] params = emDevicesParams.get(address);
				Integer[][] partialdata = emDevicesPartialData.get(address);
				if (params != null && partialdata != null) {
					for (int i = 0; i < inputDevices.get(address).size; i++) {
						switch (params[i]) {
						case 4372:
							// Total power as a signed word, forwarded under the same
							// powerDisplayAddress and powerSensivity rule as type 121.
							value = ((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255));
							ioWrite(events, -1, "i", address, "ptot", Integer.toString(value));
							if (address == powerDisplayAddress && Math.abs(value - powerValue) > powerSensivity)
								SystemState.powerSet(powerValue = value);
							break;
						case 4374:
							ioWrite(events, -1, "i", address, "qtot", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4376:
							ioWrite(events, -1, "i", address, "pf", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4418:
							// Unlike ptot, stot is read as unsigned.
							value = ((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255);
							ioWrite(events, -1, "i", address, "stot", Integer.toString(value));
							break;
						case 4420:
							ioWrite(events, -1, "i", address, "p1", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4422:
							ioWrite(events, -1, "i", address, "p2", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4424:
							ioWrite(events, -1, "i", address, "p3", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4426:
							ioWrite(events, -1, "i", address, "q1", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4428:
							ioWrite(events, -1, "i", address, "q2", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4430:
							ioWrite(events, -1, "i", address, "q3", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4432:
							ioWrite(events, -1, "i", address, "s1", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4434:
							ioWrite(events, -1, "i", address, "s2", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4436:
							ioWrite(events, -1, "i", address, "s3", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4438:
							ioWrite(events, -1, "i", address, "pf1", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4440:
							ioWrite(events, -1, "i", address, "pf2", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4442:
							ioWrite(events, -1, "i", address, "pf3", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8460:
							ioWrite(events, -1, "i", address, "i1", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8462:
							ioWrite(events, -1, "i", address, "i2", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8464:
							ioWrite(events, -1, "i", address, "i3", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8484:
							ioWrite(events, -1, "i", address, "itm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8578:
							ioWrite(events, -1, "i", address, "hours", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8582:
							ioWrite(events, -1, "i", address, "temperature", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12544:
							ioWrite(events, -1, "i", address, "v1n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12546:
							ioWrite(events, -1, "i", address, "v2n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12548:
							ioWrite(events, -1, "i", address, "v3n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12550:
							ioWrite(events, -1, "i", address, "v12", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12552:
							ioWrite(events, -1, "i", address, "v23", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12554:
							ioWrite(events, -1, "i", address, "v31", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12562:
							ioWrite(events, -1, "i", address, "frequency", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12576:
							ioWrite(events, -1, "i", address, "vtm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16660:
							// The signed total power times 1000 is what gets compared and
							// forwarded, while the datapoint keeps the raw word.
							value = ((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255));
							ioWrite(events, -1, "i", address, "ptotk", Integer.toString(value));
							value *= 1000;
							if (address == powerDisplayAddress && Math.abs(value - powerValue) > powerSensivity)
								SystemState.powerSet(powerValue = value);
							break;
						case 16662:
							ioWrite(events, -1, "i", address, "qtotk", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16706:
							ioWrite(events, -1, "i", address, "stotk", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16708:
							ioWrite(events, -1, "i", address, "p1k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16710:
							ioWrite(events, -1, "i", address, "p2k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16712:
							ioWrite(events, -1, "i", address, "p3k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16714:
							ioWrite(events, -1, "i", address, "q1k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16716:
							ioWrite(events, -1, "i", address, "q2k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16718:
							ioWrite(events, -1, "i", address, "q3k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16720:
							ioWrite(events, -1, "i", address, "s1k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16722:
							ioWrite(events, -1, "i", address, "s2k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16724:
							ioWrite(events, -1, "i", address, "s3k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						// As the register numbers rise, the partial grid cells are filled in row
						// order 0, 2, 1, 3. Columns 0, 1 and 2 come from the three register
						// groups.
						case 24858:
							partialdata[0][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 24860:
							partialdata[2][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 24894:
							partialdata[1][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 24896:
							partialdata[3][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 28954:
							partialdata[0][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 28956:
							partialdata[2][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 28990:
							partialdata[1][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 28992:
							partialdata[3][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 33050:
							partialdata[0][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 33052:
							partialdata[2][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 33086:
							partialdata[1][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 33088:
							partialdata[3][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						}
					}
				}
			} else {
				// Reset flags from bits 0 and 1 of the low byte.
				ioWrite(events, -1, "o", address, "reset.energy", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, -1, "o", address, "reset.hours", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
			}
			break;
		// Input: raw humidity, temperature and dew point with the 2730 offset, and two limit flags
		// from bits 0 and 1 of byte pointer+7. Output: two limits where a raw word of 0 means off,
		// unlike type 170, where off is a raw 2730.
		case 232:
			if (input) {
				ioWrite(events, -1, "i", address, "humidity", Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255)));
				ioWrite(events, -1, "i", address, "temp", Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730));
				ioWrite(events, -1, "i", address, "dewpoint", Integer.toString(((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730));
				ioWrite(events, -1, "i", address, "dewpoint.limit.1", ((data[pointer + 7] & 1) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "dewpoint.limit.2", ((data[pointer + 7] & 2) > 0) ? "1" : "0");
			} else {
				value = ((data[pointer] & 255) << 8) + (data[pointer + 1] & 255);
				ioWrite(events, -1, "o", address, "dewpoint.limit.1", (value == 0) ? "off" : Integer.toString(value - 2730));
				value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255);
				ioWrite(events, -1, "o", address, "dewpoint.limit.2", (value == 0) ? "off" : Integer.toString(value - 2730));
			}
			break;
		// Input only: eight ports, then words for v, i and s read as unsigned, and p, q and pf
		// read as signed because their high byte is not masked.
		case 185:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "5", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "6", ((data[pointer + 1] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "7", ((data[pointer + 1] & 64) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "8", ((data[pointer + 1] & 128) > 0) ? "1" : "0");
				// Voltage as an unsigned word.
				value = (((int) data[pointer + 2] & 255) << 8) | ((int) data[pointer + 3] & 255);
				ioWrite(events, -1, "i", address, "v", Integer.toString(value));
				value = (((int) data[pointer + 4] & 255) << 8) | ((int) data[pointer + 5] & 255);
				ioWrite(events, -1, "i", address, "i", Integer.toString(value));
				// p is signed: high byte 0xFF and low byte 0x9C give -100.
				value = ((int) data[pointer + 6] << 8) | ((int) data[pointer + 7] & 255);
				ioWrite(events, -1, "i", address, "p", Integer.toString(value));
				value = (((int) data[pointer + 8] & 255) << 8) | ((int) data[pointer + 9] & 255);
				ioWrite(events, -1, "i", address, "s", Integer.toString(value));
				value = ((int) data[pointer + 10] << 8) | ((int) data[pointer + 11] & 255);
				ioWrite(events, -1, "i", address, "q", Integer.toString(value));
				value = ((int) data[pointer + 12] << 8) | ((int) data[pointer + 13] & 255);
				ioWrite(events, -1, "i", address, "pf", Integer.toString(value));
				// energy counter split into three 16 bit words
				long lvalue = 65536000L * ((((int) data[pointer + 18] & 255) << 8) | ((int) data[pointer + 19] & 255));
				// The words at bytes 18, 16 and 14 are weighted 65536000, 1000 and 1, so for
				// example 1, 2 and 3 give 65538003. A long is needed because 65535 times 65536000
				// is beyond the int range.
				lvalue += 1000L * ((((int) data[pointer + 16] & 255) << 8) | ((int) data[pointer + 17] & 255));
				lvalue += (long) ((((int) data[pointer + 14] & 255) << 8) | ((int) data[pointer + 15] & 255));
				ioWrite(events, -1, "i", address, "ae", Long.toString(lvalue));
			}
			break;
		// Same input layout as type 185, plus an output side with eight ports and an ae flag from
		// bit 0 of the high byte.
		case 234:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "5", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "6", ((data[pointer + 1] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "7", ((data[pointer + 1] & 64) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "8", ((data[pointer + 1] & 128) > 0) ? "1" : "0");
				value = (((int) data[pointer + 2] & 255) << 8) | ((int) data[pointer + 3] & 255);
				ioWrite(events, -1, "i", address, "v", Integer.toString(value));
				value = (((int) data[pointer + 4] & 255) << 8) | ((int) data[pointer + 5] & 255);
				ioWrite(events, -1, "i", address, "i", Integer.toString(value));
				value = ((int) data[pointer + 6] << 8) | ((int) data[pointer + 7] & 255);
				ioWrite(events, -1, "i", address, "p", Integer.toString(value));
				value = (((int) data[pointer + 8] & 255) << 8) | ((int) data[pointer + 9] & 255);
				ioWrite(events, -1, "i", address, "s", Integer.toString(value));
				value = ((int) data[pointer + 10] << 8) | ((int) data[pointer + 11] & 255);
				ioWrite(events, -1, "i", address, "q", Integer.toString(value));
				value = ((int) data[pointer + 12] << 8) | ((int) data[pointer + 13] & 255);
				ioWrite(events, -1, "i", address, "pf", Integer.toString(value));
				// energy counter split into three 16 bit words
				long lvalue = 65536000L * ((((int) data[pointer + 18] & 255) << 8) | ((int) data[pointer + 19] & 255));
				// Same weighting as type 185, summed in a long.
				lvalue += 1000L * ((((int) data[pointer + 16] & 255) << 8) | ((int) data[pointer + 17] & 255));
				lvalue += (long) ((((int) data[pointer + 14] & 255) << 8) | ((int) data[pointer + 15] & 255));
				ioWrite(events, -1, "i", address, "ae", Long.toString(lvalue));
			} else {
				ioWrite(events, 1, "o", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "5", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "6", ((data[pointer + 1] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "7", ((data[pointer + 1] & 64) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "8", ((data[pointer + 1] & 128) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "ae", ((data[pointer] & 1) > 0) ? "1" : "0");
			}
			break;
		// Weather input. When bit 6 of byte pointer+6 is set, only fault is written, as 1, and the
		// readings keep their last values. Otherwise temperature, lux, wind and eight flag bits
		// from byte pointer+7 are written, with fault 0.
		case 191:
			if (input) {
				if ((data[pointer + 6] & 64) == 0) {
					ioWrite(events, -1, "i", address, "temp", Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255) - 2730));
					ioWrite(events, -1, "i", address, "lux", Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255)));
					ioWrite(events, -1, "i", address, "wind", Integer.toString(((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255)));
					ioWrite(events, -1, "i", address, "rain", ((data[pointer + 7] & 1) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "night", ((data[pointer + 7] & 2) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "temp.limit", ((data[pointer + 7] & 4) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "lux.limit", ((data[pointer + 7] & 8) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "wind.limit", ((data[pointer + 7] & 16) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "light.south", ((data[pointer + 7] & 32) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "light.west", ((data[pointer + 7] & 64) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "light.east", ((data[pointer + 7] & 128) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "fault", "0");
				} else
					ioWrite(events, -1, "i", address, "fault", "1");
			} else {
				// Output temperature threshold: a raw 0 means off, otherwise the 2730 offset
				// applies. The lux and wind thresholds are raw words.
				value = ((data[pointer] & 255) << 8) + (data[pointer + 1] & 255);
				if (value == 0)
					ioWrite(events, -1, "o", address, "temp", "off");
				else
					ioWrite(events, -1, "o", address, "temp", Integer.toString(value - 2730));
				
				ioWrite(events, -1, "o", address, "lux", Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255)));
				
				ioWrite(events, -1, "o", address, "wind", Integer.toString(((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255)));
			}
			break;
		}
	}

}
