package plugins.wsmeasure;

import java.util.Hashtable;

/*
 * DX3 breaker with measurement (model 42). It has the register map of the Legrand measuring breakers that DMX3DPX3EMS reads (input registers
 * 0x5000-0x5045, multipliers in holding registers 0x5007-0x500B, breaker state in discrete inputs 0x4000-0x4002:
 * off, on, tripped), so the reads and decoders are those of DMX3DPX3EMS, except that decodeVIF gives the currents in
 * A (the charge controller takes them so) and readBreakerState gives null when the breaker doesn't answer.
 */
public class DX3 {
	public static Integer readBreakerState(String gateway, int unit) {
		try {
			return DMX3DPX3EMS.readBreakerState(gateway, unit);
		}
		catch (Exception e) {
			return null;
		}
	}

	public static byte[] readVIF(String gateway, int unit) { return DMX3DPX3EMS.readVIF(gateway, unit); }

	public static Hashtable<String, Integer> decodeVIF(byte[] data) {
		Hashtable<String, Integer> h = DMX3DPX3EMS.decodeVIF(data);
		for (String k : new String[] { "I1", "I2", "I3", "In" })
			if (h.containsKey(k))
				h.put(k, h.get(k) / 1000);
		return h;
	}

	public static byte[] readEnergyPos(String gateway, int unit, boolean inverted) { return DMX3DPX3EMS.readEnergyPos(gateway, unit, inverted); }
	public static Hashtable<String, Long> decodeEnergyPos(byte[] data) { return DMX3DPX3EMS.decodeEnergyPos(data); }
	public static byte[] readEnergyNeg(String gateway, int unit, boolean inverted) { return DMX3DPX3EMS.readEnergyNeg(gateway, unit, inverted); }
	public static Hashtable<String, Long> decodeEnergyNeg(byte[] data) { return DMX3DPX3EMS.decodeEnergyNeg(data); }

	public static byte[] readTHD(String gateway, int unit) { return DMX3DPX3EMS.readTHD(gateway, unit); }
	public static Hashtable<String, Integer> decodeTHD(byte[] data) { return DMX3DPX3EMS.decodeTHD(data); }
	public static boolean chechTHD(byte[] data) { return DMX3DPX3EMS.chechTHD(data); }
}
