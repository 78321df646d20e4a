/*
 * Reads every measurement block of an EMDX3 meter and of its pulse counter inputs. Each read
 * returns raw bytes from GENERIC.regs for a fixed register count, two registers per 32-bit value,
 * and throws IOException when there is no answer or a bad one. The decode of the same name turns
 * those bytes into named values. Counter reads take the input number from the sensor subaddress.
 * The two checks decode bytes from readTHD or readHarmonicU again and compare the voltages with
 * limits.
 */
package plugins.wsmeasure;

import java.io.IOException;
import java.util.Hashtable;

/*
 * EMDX3 meters (models 0-3) and their pulse counter inputs (subaddress "0:<n>", models 10-17, 61, 64 in Wh and 39, 40
 * in litres). Register map: the plain map of GENERIC, with every block: VIF 0x0000, energy 0x0100/0x0104 (the partial
 * counters), THD 0x0200, AvgExt 0x0300, MaxExt 0x0310, MaxBase 0x0320, THDStat 0x0330, counters 0x0400, harmonics of
 * I/U/V 0x0600/0x0700/0x0800.
 */
public class EMDX3 extends GENERIC {
	public static byte[] readVIF(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0000, 16); }
	public static Hashtable<String, Integer> decodeVIF(byte[] data) { return ints(data, 1, VIF); }

	public static byte[] readPartialEnergyPos(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0100, 4); }
	public static Hashtable<String, Long> decodePartialEnergyPos(byte[] data) { return longs(data, 1, "Ea", "Er"); }
	public static byte[] readPartialEnergyNeg(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0104, 4); }
	public static Hashtable<String, Long> decodePartialEnergyNeg(byte[] data) { return longs(data, 1, "Ea-", "Er-"); }

	/**
	 * For subaddress "0:3" the text after the first two characters is 3, so this reads 2 registers
	 * at 0x0404; a trailing "#inv" is dropped before parsing, and a non-numeric rest throws
	 * NumberFormatException.
	 */
	public static byte[] readTotalEnergyCounter(String gateway, int unit, String subaddress) throws IOException { return counter(gateway, unit, subaddress, false); }
	/**
	 * A 4- or 6-byte array decodes as one unsigned value under "Ea"; null or any other length
	 * gives an empty table.
	 */
	public static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] data) { return counter(data); }
	public static byte[] readTotalM3Counter(String gateway, int unit, String subaddress) throws IOException { return counter(gateway, unit, subaddress, false); }
	public static Hashtable<String, Long> decodeTotalM3Counter(byte[] data) { return counter(data); }

	public static byte[] readTHD(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0200, 12); }
	public static Hashtable<String, Integer> decodeTHD(byte[] data) { return ints(data, 1, THD); }
	/**
	 * True when any of THDV1 to THDV3 is 80 or more, that is 8.0 %: a THDV2 of 85 alarms, 79 on
	 * every phase does not, and current THD is not looked at.
	 */
	public static boolean chechTHD(byte[] data) { return thdAlarm(data); }

	public static byte[] readAvgExt(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0300, 6); }
	public static Hashtable<String, Integer> decodeAvgExt(byte[] data) { return ints(data, 1, AVGEXT); }
	public static byte[] readMaxExt(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0310, 6); }
	public static Hashtable<String, Integer> decodeMaxExt(byte[] data) { return ints(data, 1, MAXEXT); }
	public static byte[] readMaxBase(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0320, 6); }
	public static Hashtable<String, Integer> decodeMaxBase(byte[] data) { return ints(data, 1, MAXBASE); }
	public static byte[] readTHDStat(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0330, 6); }
	public static Hashtable<String, Integer> decodeTHDStat(byte[] data) { return ints(data, 1, THDSTAT); }

	public static byte[] readHarmonicI(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0600, 72); }
	public static Hashtable<String, Integer> decodeHarmonicI(byte[] data) { return ints(data, 1, HI); }
	public static byte[] readHarmonicU(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0700, 72); }
	public static Hashtable<String, Integer> decodeHarmonicU(byte[] data) { return ints(data, 1, HU); }
	public static byte[] readHarmonicV(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0800, 72); }
	public static Hashtable<String, Integer> decodeHarmonicV(byte[] data) { return ints(data, 1, HV); }

	// a voltage harmonic (U) above its EN 50160 limit
	public static boolean checkHarmonicU(byte[] data) {
		Hashtable<String, Integer> v = decodeHarmonicU(data);
		// HU holds 12 orders of 3 phases, so i / 3 picks the order's limit: i = 4 is H5U23,
		// checked against EN50160LIMITS[1]. A value equal to its limit does not alarm, and keys
		// missing from short data are skipped.
		for (int i = 0; i < HU.length; i++)
			if (v.containsKey(HU[i]) && v.get(HU[i]) > EMS.EN50160LIMITS[i / 3])
				return true;
		return false;
	}
}
