package plugins.wsmeasure;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

/*
 * Generic energy meter (model 43): one 32-bit active energy counter (Wh) in a holding register pair that the sensor
 * subaddress names ("<register>", decimal or 0x-hex; empty: 0x0100, the energy register of the plain map below).
 *
 * This class also holds the plain register map that EMDX3, IME, F4, ENTES, CONTREL and ALPTEC read (they extend it for
 * the helpers below). Holding registers (FC 03), every value a 32-bit pair, high word first (energies and counters
 * unsigned, the rest signed):
 *   0x0000 VIF      I1 I2 I3 In (mA), V1 V2 V3 (0.1 V), F (0.01 Hz)
 *   0x0100 energy+  Ea Er (Wh, varh)                0x0104 energy-  Ea- Er-
 *   0x0200 THD      THDI1 THDI2 THDI3 THDV1 THDV2 THDV3 (0.1 %)
 *   0x0300 AvgExt   AP AQ AS (W, var, VA averaged over the demand period)
 *   0x0310 MaxExt   MI1 MI2 MI3 (maximum demand currents, mA)
 *   0x0320 MaxBase  MP MQ MS (maximum demand W, var, VA)
 *   0x0330 THDStat  THDSV1 THDSV2 THDSV3 (share of the time with a voltage THD above 8 %, 0.1 %)
 *   0x0340 power    P Q S (W, var, VA), PF (x1000)
 *   0x0400 counter inputs: counter n (Wh, or litres for volume) at 0x0400 + 2(n-1)
 *   0x0500 12-digit counter inputs: counter n in 3 registers (48 bits) at 0x0500 + 3(n-1)
 *   0x0600, 0x0700, 0x0800 harmonics of I (I1 I2 I3), U (U12 U23 U31), V (V1 V2 V3): orders 3, 5 ... 25, the three
 *          phases of each order in turn (0.1 %)
 *   0x0900 PFC steps: SR (var), SN (switchings), ST (hours) of each step in turn
 * Discrete inputs (FC 02) from 0x0000: alarm bits. Counter inputs are named by the sensor subaddress "<k>:<n>".
 * A read that gets no answer or a bad reply throws IOException; a decoder gives an empty table for missing data.
 */
public class GENERIC {
	static final String[] VIF = { "I1", "I2", "I3", "In", "V1", "V2", "V3", "F" };
	static final String[] THD = { "THDI1", "THDI2", "THDI3", "THDV1", "THDV2", "THDV3" };
	static final String[] AVGEXT = { "AP", "AQ", "AS" }, MAXEXT = { "MI1", "MI2", "MI3" }, MAXBASE = { "MP", "MQ", "MS" };
	static final String[] THDSTAT = { "THDSV1", "THDSV2", "THDSV3" }, POWER = { "P", "Q", "S", "PF" };
	static final String[] HI = harmonics("I1", "I2", "I3"), HU = harmonics("U12", "U23", "U31"), HV = harmonics("V1", "V2", "V3");

	public static byte[] readTotalEnergy(String gateway, int unit, String subaddress) throws IOException {
		String s = subaddress == null ? "" : subaddress.trim();
		return regs(gateway, unit, s.length() == 0 ? 0x0100 : Integer.decode(s), 2);
	}

	public static Hashtable<String, Long> decodeTotalEnergy(byte[] data) {
		return longs(data, 1, "Ea");
	}

	static byte[] regs(String gateway, int unit, int address, int count) throws IOException {
		return data(user.modbusReadHoldingRegisters(gateway, unit, address, count), 3, 2 * count);
	}

	// the data bytes of a read reply [function, byte count, data...] of n data bytes
	static byte[] data(byte[] pdu, int function, int n) throws IOException {
		if (pdu == null)
			throw new IOException("no answer");
		if (pdu.length != n + 2 || pdu[0] != function || (pdu[1] & 0xFF) != n)
			throw new IOException("bad reply");
		return Arrays.copyOfRange(pdu, 2, pdu.length);
	}

	// n bits of coils (FC 01) or discrete inputs (FC 02) from address, null when they can't be read
	static boolean[] bits(String gateway, int unit, int function, int address, int n) {
		try {
			byte[] d = data(function == 1 ? user.modbusReadCoils(gateway, unit, address, n)
					: user.modbusReadDiscreteInputs(gateway, unit, address, n), function, (n + 7) / 8);
			boolean[] b = new boolean[n];
			for (int i = 0; i < n; i++)
				b[i] = (d[i / 8] & (1 << (i % 8))) != 0;
			return b;
		}
		catch (IOException e) {
			return null;
		}
	}

	static long unsigned(byte[] d, int offset, int size) {
		long v = 0;
		for (int i = 0; i < size; i++)
			v = (v << 8) | (d[offset + i] & 0xFF);
		return v;
	}

	// consecutive unsigned 32-bit values (times scale) under the keys; a null key skips a value
	static Hashtable<String, Long> longs(byte[] d, long scale, String... keys) {
		Hashtable<String, Long> h = new Hashtable<String, Long>();
		for (int i = 0; d != null && i < keys.length && 4 * i + 4 <= d.length; i++)
			if (keys[i] != null)
				h.put(keys[i], scale * unsigned(d, 4 * i, 4));
		return h;
	}

	// consecutive signed 32-bit values (times scale) under the keys
	static Hashtable<String, Integer> ints(byte[] d, int scale, String... keys) {
		Hashtable<String, Integer> h = new Hashtable<String, Integer>();
		for (int i = 0; d != null && i < keys.length && 4 * i + 4 <= d.length; i++)
			h.put(keys[i], scale * (int)unsigned(d, 4 * i, 4));
		return h;
	}

	// counter n of a subaddress "<k>:<n>" (32 bits, or 48 bits for the 12-digit counters)
	static byte[] counter(String gateway, int unit, String subaddress, boolean digits12) throws IOException {
		int n = Integer.parseInt(subaddress.substring(2).replace("#inv", "").trim());
		return digits12 ? regs(gateway, unit, 0x0500 + 3 * (n - 1), 3) : regs(gateway, unit, 0x0400 + 2 * (n - 1), 2);
	}

	static Hashtable<String, Long> counter(byte[] d) {
		Hashtable<String, Long> h = new Hashtable<String, Long>();
		if (d != null && (d.length == 4 || d.length == 6))
			h.put("Ea", unsigned(d, 0, d.length));
		return h;
	}

	// true when one of the keys reaches the limit (a missing block gives false)
	static boolean reaches(Hashtable<String, Integer> v, int limit, String... keys) {
		for (String k : keys)
			if (v.containsKey(k) && v.get(k) >= limit)
				return true;
		return false;
	}

	// the voltage THD of a THD block reaches 8.0 % (EN 50160)
	static boolean thdAlarm(byte[] thd) {
		return reaches(ints(thd, 1, THD), 80, "THDV1", "THDV2", "THDV3");
	}

	private static String[] harmonics(String... phases) {
		String[] k = new String[12 * phases.length];
		for (int h = 0; h < 12; h++)
			for (int p = 0; p < phases.length; p++)
				k[h * phases.length + p] = "H" + (2 * h + 3) + phases[p];
		return k;
	}
}
