package plugins.wsmeasure;

import java.util.Hashtable;

/*
 * DPX3 breaker with measurement (model 21): a DMX3 (the reads and decoders it inherits) that also gives THD. It has the register map of the Legrand measuring breakers that DMX3DPX3EMS reads (input registers
 * 0x5000-0x5045, multipliers in holding registers 0x5007-0x500B, breaker state in discrete inputs 0x4000-0x4002:
 * off, on, tripped), so the reads and decoders are those of DMX3DPX3EMS, except that decodeVIF gives the currents in
 * A (the charge controller takes them so) and readBreakerState gives null when the breaker doesn't answer.
 */
public class DPX3 extends DMX3 {
	public static byte[] readTHD(String gateway, int unit) { return DMX3DPX3EMS.readTHD(gateway, unit); }
	public static Hashtable<String, Integer> decodeTHD(byte[] data) { return DMX3DPX3EMS.decodeTHD(data); }
	public static boolean chechTHD(byte[] data) { return DMX3DPX3EMS.chechTHD(data); }
}
