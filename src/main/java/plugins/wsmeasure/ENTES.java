package plugins.wsmeasure;

import java.io.IOException;
import java.util.Hashtable;

/*
 * ENTES network analysers MPR46S (model 48) and MPR47S (49, with harmonics). Register map: the plain map of GENERIC
 * (VIF 0x0000, energy 0x0100/0x0104, THD 0x0200, AvgExt 0x0300, MaxExt 0x0310, MaxBase 0x0320, harmonics of I 0x0600
 * and V 0x0800).
 */
public class ENTES extends GENERIC {
	public static byte[] readVIFMPR46S(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0000, 16); }
	/**
	 * The values decode signed; a null or short array gives only the values it fully holds.
	 */
	public static Hashtable<String, Integer> decodeVIFMPR46S(byte[] data) { return ints(data, 1, VIF); }

	public static byte[] readEnergyPosMPR46S(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0100, 4); }
	public static Hashtable<String, Long> decodeEnergyPosMPR46S(byte[] data) { return longs(data, 1, "Ea", "Er"); }
	public static byte[] readEnergyNegMPR46S(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0104, 4); }
	public static Hashtable<String, Long> decodeEnergyNegMPR46S(byte[] data) { return longs(data, 1, "Ea-", "Er-"); }

	public static byte[] readAvgExtMPR46S(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0300, 6); }
	public static Hashtable<String, Integer> decodeAvgExtMPR46S(byte[] data) { return ints(data, 1, AVGEXT); }
	public static byte[] readMaxExtMPR46S(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0310, 6); }
	public static Hashtable<String, Integer> decodeMaxExtMPR46S(byte[] data) { return ints(data, 1, MAXEXT); }
	public static byte[] readMaxBaseMPR46S(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0320, 6); }
	public static Hashtable<String, Integer> decodeMaxBaseMPR46S(byte[] data) { return ints(data, 1, MAXBASE); }

	public static byte[] readTHDMPR46S(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0200, 12); }
	public static Hashtable<String, Integer> decodeTHDMPR46S(byte[] data) { return ints(data, 1, THD); }
	/**
	 * Decodes the THD bytes again and alarms when any voltage THD is 80 (8.0 %) or more.
	 */
	public static boolean chechTHDMPR46S(byte[] data) { return thdAlarm(data); }

	/**
	 * 72 registers are 36 values: orders 3 to 25 with three phases each, so H3I1 comes first and
	 * H25I3 last.
	 */
	public static byte[] readHarmonicIMPR47S(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0600, 72); }
	public static Hashtable<String, Integer> decodeHarmonicIMPR47S(byte[] data) { return ints(data, 1, HI); }
	public static byte[] readHarmonicVMPR47S(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0800, 72); }
	public static Hashtable<String, Integer> decodeHarmonicVMPR47S(byte[] data) { return ints(data, 1, HV); }
}
