/*
 * Reads and decodes the register blocks of these meters in pairs. Each read method fetches a fixed
 * run of holding registers through GENERIC.regs and returns only their data bytes, throwing
 * IOException on no answer or a bad reply. The matching decode method turns those bytes into a
 * table of named 32-bit values. Several read methods fetch the same addresses for different
 * variants, while each block has a single decoder. Nothing is kept between calls.
 */
package plugins.wsmeasure;

import java.io.IOException;
import java.util.Hashtable;

/*
 * F4 meters N200 (models 44, 92), N300 (45, 93), N400 (46), and their counter inputs (subaddress "1:<n>" 32-bit,
 * "2:<n>" 12-digit). Register map: the plain map of GENERIC (VIF 0x0000, energy 0x0100/0x0104, THD 0x0200, AvgExt
 * 0x0300, MaxExt 0x0310, MaxBase 0x0320, counters 0x0400 and 0x0500, harmonics 0x0600/0x0700/0x0800), but energies
 * and powers in units of the scale the caller gives: 100 Wh/W for the N200, 10 for the N300 and N400.
 */
public class F4 extends GENERIC {
	/**
	 * 16 registers give 32 bytes, which decodeVIFN200 splits into the eight VIF values in order,
	 * at scale 1.
	 */
	public static byte[] readVIFN200(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0000, 16); }
	public static Hashtable<String, Integer> decodeVIFN200(byte[] data) { return ints(data, 1, VIF); }

	public static byte[] readEnergyPosN200(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0100, 4); }
	/**
	 * The scale multiplies each unsigned count, so with scale 100 a raw Ea of 42 becomes 4200.
	 */
	public static Hashtable<String, Long> decodeEnergyPosN200(byte[] data, int scale) { return longs(data, scale, "Ea", "Er"); }
	public static byte[] readEnergyNegN200(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0104, 4); }
	public static Hashtable<String, Long> decodeEnergyNegN200(byte[] data, int scale) { return longs(data, scale, "Ea-", "Er-"); }

	/**
	 * counter takes the digits after the two-character prefix and drops any "#inv", so "1:3" reads
	 * the 2 registers at 0x0400 + 2*2 = 0x0404.
	 */
	public static byte[] readTotalCounter(String gateway, int unit, String subaddress) throws IOException { return counter(gateway, unit, subaddress, false); }
	/**
	 * Both total decoders work the same way. A 4-byte block (or a 6-byte one from the 12-digit
	 * read) becomes one unsigned value under "Ea", and any other length gives an empty table.
	 */
	public static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] data) { return counter(data); }
	public static Hashtable<String, Long> decodeTotalM3Counter(byte[] data) { return counter(data); }
	/**
	 * The 12-digit counters take 3 registers each. "2:3" reads 0x0500 + 3*2 = 0x0506, 6 bytes that
	 * decode to one 48-bit value.
	 */
	public static byte[] readTotalCounter12(String gateway, int unit, String subaddress) throws IOException { return counter(gateway, unit, subaddress, true); }
	public static Hashtable<String, Long> decodeTotalEnergyCounter12(byte[] data) { return counter(data); }
	public static Hashtable<String, Long> decodeTotalM3Counter12(byte[] data) { return counter(data); }

	public static byte[] readAvgExtN200(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0300, 6); }
	/**
	 * AvgExt and MaxBase values are multiplied by the scale, while the MaxExt currents (mA) are
	 * not. Each of these blocks is 6 registers holding three signed values.
	 */
	public static Hashtable<String, Integer> decodeAvgExtN200(byte[] data, int scale) { return ints(data, scale, AVGEXT); }
	public static byte[] readMaxExtN200(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0310, 6); }
	public static byte[] readMaxExtN300(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0310, 6); }
	public static Hashtable<String, Integer> decodeMaxExtN200(byte[] data) { return ints(data, 1, MAXEXT); }
	public static byte[] readMaxBaseN200(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0320, 6); }
	public static Hashtable<String, Integer> decodeMaxBaseN200(byte[] data, int scale) { return ints(data, scale, MAXBASE); }

	/**
	 * 12 registers hold six signed values: the three current THDs, then the three voltage THDs.
	 */
	public static byte[] readTHDN200(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0200, 12); }
	public static byte[] readTHDN300(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0200, 12); }
	public static Hashtable<String, Integer> decodeTHDN200(byte[] data) { return ints(data, 1, THD); }

	/**
	 * 72 registers give 144 bytes, which is 36 values: orders 3 to 25 with three phases each,
	 * under keys such as "H3I1", "H3I2", "H3I3", "H5I1".
	 */
	public static byte[] readHarmonicIN200(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0600, 72); }
	public static byte[] readHarmonicIN400(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0600, 72); }
	public static Hashtable<String, Integer> decodeHarmonicIN200(byte[] data) { return ints(data, 1, HI); }
	public static byte[] readHarmonicUN200(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0700, 72); }
	public static byte[] readHarmonicUN300(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0700, 72); }
	public static byte[] readHarmonicUN400(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0700, 72); }
	public static byte[] readHarmonicVN200(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0800, 72); }
	public static byte[] readHarmonicVN300(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0800, 72); }
	public static byte[] readHarmonicVN400(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0800, 72); }
	public static Hashtable<String, Integer> decodeHarmonicVN200(byte[] data) { return ints(data, 1, HV); }
}
