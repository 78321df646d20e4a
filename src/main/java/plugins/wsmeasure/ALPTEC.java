package plugins.wsmeasure;

import java.io.IOException;
import java.util.Hashtable;

/*
 * ALPTEC power factor controllers: 3.2 and 5.2 (models 124, 125: 3 and 5 steps), 8.2 (126: 8 steps), all of the X2
 * family with 13 alarms, and ALPTEC 8 (127: 8 steps, 30 alarms). Register map: the plain map of GENERIC (THD 0x0200,
 * MaxExt 0x0310, MaxBase 0x0320, power 0x0340 with PF x1000, steps 0x0900: SR var, SN switchings, ST hours per step);
 * alarm N is discrete input N (FC 02, from 0x0000).
 */
public class ALPTEC extends GENERIC {
	public static int getNumberOfStepsByModel(int modelid) {
		return modelid == 124 ? 3 : modelid == 125 ? 5 : 8;
	}

	public static Hashtable<String, Boolean> readAlarmsX2(String gateway, int unit) { return alarms(gateway, unit, 13); }
	public static Hashtable<String, Boolean> readAlarms8(String gateway, int unit) { return alarms(gateway, unit, 30); }

	// alarms a0..a<n-1>, null when they can't be read
	private static Hashtable<String, Boolean> alarms(String gateway, int unit, int n) {
		boolean[] b = bits(gateway, unit, 2, 0x0000, n);
		if (b == null)
			return null;
		Hashtable<String, Boolean> h = new Hashtable<String, Boolean>();
		for (int i = 0; i < n; i++)
			h.put("a" + i, b[i]);
		return h;
	}

	public static byte[] readTHDX2(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0200, 12); }
	public static Hashtable<String, Integer> decodeTHDX2(byte[] data) { return ints(data, 1, THD); }
	public static byte[] readTHD8(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0200, 12); }
	public static Hashtable<String, Integer> decodeTHD8(byte[] data) { return ints(data, 1, THD); }

	public static byte[] readMaxExtX2(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0310, 6); }
	public static Hashtable<String, Integer> decodeMaxExtX2(byte[] data) { return ints(data, 1, MAXEXT); }
	public static byte[] readMaxExt8(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0310, 6); }
	public static Hashtable<String, Integer> decodeMaxExt8(byte[] data) { return ints(data, 1, MAXEXT); }
	public static byte[] readMaxBaseX2(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0320, 6); }
	public static Hashtable<String, Integer> decodeMaxBaseX2(byte[] data) { return ints(data, 1, MAXBASE); }

	public static byte[] readPowerX2(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0340, 8); }
	public static Hashtable<String, Integer> decodePowerX2(byte[] data) { return ints(data, 1, POWER); }
	public static byte[] readPower8(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0340, 8); }
	public static Hashtable<String, Integer> decodePower8(byte[] data) { return ints(data, 1, POWER); }

	public static byte[] readSteps3252(String gateway, int unit, int steps) throws IOException { return regs(gateway, unit, 0x0900, 6 * steps); }
	public static Hashtable<String, Integer[]> decodeSteps3252(byte[] data) { return steps(data); }
	public static byte[] readSteps82(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0900, 48); }
	public static Hashtable<String, Integer[]> decodeSteps82(byte[] data) { return steps(data); }
	public static byte[] readSteps8(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0900, 48); }
	public static Hashtable<String, Integer[]> decodeSteps8(byte[] data) { return steps(data); }

	// SR, SN, ST: one value a step
	private static Hashtable<String, Integer[]> steps(byte[] data) {
		Hashtable<String, Integer[]> h = new Hashtable<String, Integer[]>();
		if (data == null)
			return h;
		int n = data.length / 12;
		Integer[] sr = new Integer[n], sn = new Integer[n], st = new Integer[n];
		for (int i = 0; i < n; i++) {
			sr[i] = (int)unsigned(data, 12 * i, 4);
			sn[i] = (int)unsigned(data, 12 * i + 4, 4);
			st[i] = (int)unsigned(data, 12 * i + 8, 4);
		}
		h.put("SR", sr);
		h.put("SN", sn);
		h.put("ST", st);
		return h;
	}
}
