/*
 * Reads raw register blocks from a device through a gateway, decodes them into scaled numbers and
 * formats them as strings for display. Each measurement has a read, decode and display method:
 * read returns the register bytes without the response's first two bytes, decode turns each 4-byte
 * group at offsets 0, 4, 8 and 12 into an unsigned big-endian value, and display runs decode and
 * formats each value with four integer digits and three decimals. Decode and display return an
 * empty table when their input cannot be processed, while read methods let exceptions reach the
 * caller.
 */
package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

public class GreenUpMeasure {
	
	/**
	 * The result is 4 bytes; ByteBuffer.put throws if the response holds fewer than 6 bytes, and
	 * that exception reaches the caller.
	 */
	public static byte[] readVIF1p(String gateway, int unitId) throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(4);
		byte[] data;
		// Read registers 0x5000-0x5001
		data = user.modbusReadInputRegisters(gateway, unitId, 0x5000, 2);
		// Copy the register values, skipping the first two bytes of the response
		bb.put(data, 2, 4);
		return bb.array();
	}
	
	public static Hashtable<String, Long> decodeVIF1p(byte[] bvif1p) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();
		try {
			// The raw register value is multiplied by 10; a null array makes toLong throw, so the
			// catch returns an empty table.
			values.put("I1", 10 * toLong(bvif1p, 0));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}
	
	public static Hashtable<String, String> displayVIF1p(byte[] bvif1p) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Long> decoded = decodeVIF1p(bvif1p);
			// If decode returned an empty table, get yields null and toIntegerString gives "", so
			// the key is still present with an empty string. Example: raw 1234 decodes to 12340
			// and is shown as "12.34".
			values.put("I1", toIntegerString(decoded.get("I1"), 4, 3, false));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	public static byte[] readVIF3p(String gateway, int unitId) throws Exception {
		// Twelve bytes hold three 4-byte values in the order decodeVIF3p reads them.
		ByteBuffer bb = ByteBuffer.allocate(12);
		byte[] data;
		// Read registers 0x5000-0x5005
		data = user.modbusReadInputRegisters(gateway, unitId, 0x5000, 6);
		// Copy the register values, skipping the first two bytes of the response
		bb.put(data, 2, 12);
		return bb.array();
	}
	
	public static Hashtable<String, Long> decodeVIF3p(byte[] bvif2p) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();
		try {
			values.put("I1", 10 * toLong(bvif2p, 0));
			values.put("I2", 10 * toLong(bvif2p, 4));
			values.put("I3", 10 * toLong(bvif2p, 8));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}
	
	public static Hashtable<String, String> displayVIF3p(byte[] bvif2p) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Long> decoded = decodeVIF3p(bvif2p);
			values.put("I1", toIntegerString(decoded.get("I1"), 4, 3, false));
			values.put("I2", toIntegerString(decoded.get("I2"), 4, 3, false));
			values.put("I3", toIntegerString(decoded.get("I3"), 4, 3, false));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	public static byte[] readPower1p(String gateway, int unitId) throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(4);
		byte[] data;
		// Read registers 0x503A-0x503B
		data = user.modbusReadInputRegisters(gateway, unitId, 0x503A, 2);
		// Copy the register values, skipping the first two bytes of the response
		bb.put(data, 2, 4);
		return bb.array();
	}
	
	public static Hashtable<String, Long> decodePower1p(byte[] bvif1p) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();
		try {
			// Integer division by 100 truncates, e.g. raw 12399 becomes 123, displayed as "0.123".
			values.put("P", toLong(bvif1p, 0) / 100);
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}
	
	public static Hashtable<String, String> displayPower1p(byte[] bvif1p) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Long> decoded = decodePower1p(bvif1p);
			values.put("P", toIntegerString(decoded.get("P"), 4, 3, false));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	/**
	 * Two separate reads are concatenated: bytes 0-3 hold the total from the first block and bytes
	 * 4-15 the three phase values from the second, matching the offsets in decodePower3p.
	 */
	public static byte[] readPower3p(String gateway, int unitId) throws Exception {
		byte[] data[] = new byte[2][];
		ByteBuffer bb = ByteBuffer.allocate(16);
		// Read registers 0x503A-0x503B (total) and 0x5047-0x504C (phases)
		data[0] = user.modbusReadInputRegisters(gateway, unitId, 0x503A, 2);
		data[1] = user.modbusReadInputRegisters(gateway, unitId, 0x5047, 6);
		// Copy the register values, skipping the first two bytes of each response
		bb.put(data[0], 2, 4);
		bb.put(data[1], 2, 12);
		return bb.array();
	}
	
	public static Hashtable<String, Long> decodePower3p(byte[] bvif2p) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();
		try {
			values.put("P", toLong(bvif2p, 0) / 100);
			values.put("P1", toLong(bvif2p, 4) / 100);
			values.put("P2", toLong(bvif2p, 8) / 100);
			values.put("P3", toLong(bvif2p, 12) / 100);
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}
	
	public static Hashtable<String, String> displayPower3p(byte[] bvif2p) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Long> decoded = decodePower3p(bvif2p);
			values.put("P", toIntegerString(decoded.get("P"), 4, 3, false));
			values.put("P1", toIntegerString(decoded.get("P1"), 4, 3, false));
			values.put("P2", toIntegerString(decoded.get("P2"), 4, 3, false));
			values.put("P3", toIntegerString(decoded.get("P3"), 4, 3, false));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	public static byte[] readEnergyPos(String gateway, int unitId) throws Exception {
		ByteBuffer bb = ByteBuffer.allocate(4);
		byte[] data;
		// Read registers 0x5070-0x5071
		data = user.modbusReadInputRegisters(gateway, unitId, 0x5070, 2);
		// Copy the register values, skipping the first two bytes of the response
		bb.put(data, 2, 4);
		return bb.array();
	}
	
	public static Hashtable<String, Long> decodeEnergyPos(byte[] bvif2p) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();
		try {
			values.put("Ea", toLong(bvif2p, 0));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}
	
	public static Hashtable<String, String> displayEnergyPos(byte[] bvif2p) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Long> decoded = decodeEnergyPos(bvif2p);
			// Unlike the other display methods, the count is printed unscaled; when decode
			// returned an empty table, unboxing the null from get throws, so the catch returns an
			// empty table instead of a table holding "".
			values.put("Ea", Long.toString(decoded.get("Ea")));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	/**
	 * Reads exactly four bytes at offset as an unsigned big-endian number, so the result lies
	 * between 0 and 4294967295 and is never negative. If decodeInteger returns null, longValue
	 * throws NullPointerException, which the decode methods catch.
	 */
	static private long toLong(byte[] number, int offset) {
		return decodeInteger(number, offset, 4, false).longValue();
	}
	
	/**
	 * Scales val down by 10^decimals and cuts the decimal string to fit digits characters plus the
	 * point and any sign. Example with 4 and 3: 12345 gives "12.345", longer than 5 and char 4 is
	 * '4', so "12.34"; 1234567 gives "1234.567", char 4 is '.', so "1234" with no trailing point.
	 * Values with seven or more integer digits, i.e. 10000000 or more, give "###".
	 */
	static private String toIntegerString(Long val, int digits, int decimals, boolean signed) {
		// Returns "###" for numbers that exceed the capacity of the field
		// given by digits and decimals.
		if (val == null) {
			return "";
		}
		// -0x80000000 marks a value that is not available
		if (signed && val == -0x80000000) {
			return "-";
		}
		// For 0, log10 yields negative infinity, which casts to Integer.MIN_VALUE, so zero passes
		// this check and is handled next.
		if ((int) Math.log10(Math.abs(val)) >= digits + decimals) {
			return "###";
		}
		if (val == 0) {
			return "0";
		}
		if (val > 0) {
			String s = Double.toString((double) val / Math.pow(10, decimals));
			if (s.length() > digits + 1) {
				return s.charAt(digits) == '.' ? s.substring(0, digits)
						: s.substring(0, digits + 1);
			}
			return s;
		}
		// Negative values carry a minus sign, so every cut position moves right by one.
		String s = Double.toString((double) val / Math.pow(10, decimals));
		if (s.length() > digits + 2) {
			return s.charAt(digits + 1) == '.' ? s.substring(0, digits + 1)
					: s.substring(0, digits + 2);
		}
		return s;
	}
	
	/**
	 * With offset and length both 0 the whole array is used. copyOfRange pads with zero bytes when
	 * offset + length runs past the end of the array, and any exception, including one from a null
	 * array, yields null.
	 */
	static private BigInteger decodeInteger(byte[] number, int offset, int length,
			boolean signed) {
		try {
			byte[] n = offset == 0 && length == 0 ? number
					: Arrays.copyOfRange(number, offset, offset + length);
			if (signed) {
				return new BigInteger(n);
			}
			return new BigInteger(1, n);
		} catch (Exception e) {
			return null;
		}
	}
	
}
