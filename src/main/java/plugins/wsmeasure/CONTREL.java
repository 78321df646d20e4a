/*
 * Fetches a CONTREL meter's measurement blocks as raw bytes and decodes them into named values.
 * Each read gets a fixed run of holding registers through GENERIC.regs, which throws IOException
 * when there is no answer or a bad one. The decode of the same name then maps each 4-byte pair, in
 * order, to the next key.
 */
package plugins.wsmeasure;

import java.io.IOException;
import java.util.Hashtable;

/*
 * CONTREL meter (model 41). Register map: the plain map of GENERIC (VIF 0x0000, energy 0x0100/0x0104, THD 0x0200,
 * AvgExt 0x0300, MaxBase 0x0320).
 */
public class CONTREL extends GENERIC {
	public static byte[] readVIF(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0000, 16); }
	public static Hashtable<String, Integer> decodeVIF(byte[] data) { return ints(data, 1, VIF); }

	public static byte[] readPartialEnergyPos(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0100, 4); }
	/**
	 * Energies decode unsigned into longs, so a counter past 2^31 Wh stays positive; a null or
	 * short array gives only the keys it fully holds.
	 */
	public static Hashtable<String, Long> decodePartialEnergyPos(byte[] data) { return longs(data, 1, "Ea", "Er"); }
	public static byte[] readPartialEnergyNeg(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0104, 4); }
	public static Hashtable<String, Long> decodePartialEnergyNeg(byte[] data) { return longs(data, 1, "Ea-", "Er-"); }

	public static byte[] readAvgExt(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0300, 6); }
	public static Hashtable<String, Integer> decodeAvgExt(byte[] data) { return ints(data, 1, AVGEXT); }
	public static byte[] readMaxBase(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0320, 6); }
	public static Hashtable<String, Integer> decodeMaxBase(byte[] data) { return ints(data, 1, MAXBASE); }

	public static byte[] readTHD(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0200, 12); }
	public static Hashtable<String, Integer> decodeTHD(byte[] data) { return ints(data, 1, THD); }
}
