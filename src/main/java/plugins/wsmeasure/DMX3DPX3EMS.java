package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

public class DMX3DPX3EMS {

	/**
	 * Reads the state of the breaker
	 * @param gateway the gateway string
	 * @param unitid the device unit id
	 * @return the Integer value or 'null'
	 */
	public static Integer readBreakerState(String gateway, int unitid) {
		byte[] data;
		
		data = user.modbusReadDiscreteInputs(gateway, unitid, 0x4000, 0x0003);
		
		if (data.length == 3) {
			if ((data[2] & (1 << 2)) != 0) return -1;
			
			switch ((char) (data[2] & 0x0003)) {
		    case 0x0001: return 0; /* OFF */
		    case 0x0002: return 1; /* ON */
			}
		}
		
		return null;
	}

	/**
	 * Reads instant data: VIF
	 * @param gateway the gateway string
	 * @param unitid the device unit id
	 * @return the entire VIF block
	 */
	public static byte[] readVIF(String gateway, int unitid) {
		byte[][] data = new byte[8][];
		ByteBuffer bb = ByteBuffer.allocate(30);
		byte[] np = new byte[] {-128, 0};
		byte[] one = new byte[] {0, 1};
		
		try {
			data[0] = user.modbusReadInputRegisters(gateway, unitid, 0x5000, 0x0003); // I1 I2 I3
			data[1] = user.modbusReadInputRegisters(gateway, unitid, 0x5003, 0x0001); // In
			data[2] = user.modbusReadInputRegisters(gateway, unitid, 0x500E, 0x0003); // V1 V2 V3
			data[3] = user.modbusReadInputRegisters(gateway, unitid, 0x5011, 0x0003); // U12 U31 U23
			data[4] = user.modbusReadInputRegisters(gateway, unitid, 0x5031, 0x0001); // Fr
			data[5] = user.modbusReadInputRegisters(gateway, unitid, 0x5004, 0x0001); // Ig
			data[6] = user.modbusReadInputRegisters(gateway, unitid, 0x5005, 0x0001); // Id
			data[7] = user.modbusReadHoldingRegisters(gateway, unitid, 0x5007, 0x0002); // multi expo

			for (int i = 0; i < data.length; i++)
				switch (i) {
				case 0: case 2: case 3:
					if (data[i].length == 8) bb.put(data[i], 2, 6);
					else {
						bb.put(np); bb.put(np); bb.put(np);
					}
					break;
				case 7:
					if (data[i].length == 6 && data[i][2] != -128 && data[i][3] != 0) bb.put(data[i], 2, 4);
					else {
						bb.put(one); bb.put(one);
					}
					break;
				default:
					if (data[i].length == 4) bb.put(data[i], 2, 2);
					else {
						bb.put(np);
					}
					
				}
			
			return bb.array();
		}
		catch (Exception e) {
			return new byte[0];
		}
	}
	
	/**
	 * 
	 * @param data the full VIF block
	 * @return a hashtable containing the 13 VIF values: I1, I2, I3, In, V1, V2, V3, U12, U31, U23, F, Ig, Id
	 */
	public static Hashtable<String, Integer> decodeVIF(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		int divv, divi; // divide value integers
		
		try {
			// Coefficient multiplicateur I
			divi = toInteger(data, 28);
			// Coefficient multiplicateur V
			divv = toInteger(data, 26);
			
			putInteger(values, "I1", data, 0, 1000, divi);
			putInteger(values, "I2", data, 2, 1000, divi);
			putInteger(values, "I3", data, 4, 1000, divi);
			putInteger(values, "In", data, 6, 1000, divi);
			
			putInteger(values, "V1", data, 8, 1000, divv);
			putInteger(values, "V2", data, 10, 1000, divv);
			putInteger(values, "V3", data, 12, 1000, divv);
			
			putInteger(values, "U12", data, 14, 1000, divv);
			putInteger(values, "U31", data, 16, 1000, divv);
			putInteger(values, "U23", data, 18, 1000, divv);
			
			putInteger(values, "F", data, 20);

			putInteger(values, "Ig", data, 22);
			putInteger(values, "Id", data, 24);

			return values;
		}
		catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * 
	 * @param data the full VIF block
	 * @return an hastable containing all values converted to String
	 */
	public static Hashtable<String, String> displayVIF(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();

		try {
			Hashtable<String, Integer> decoded = decodeVIF(data);

			values.put("I1", toIntegerString(decoded.get("I1"), 4, 3, false));
			values.put("I2", toIntegerString(decoded.get("I2"), 4, 3, false));
			values.put("I3", toIntegerString(decoded.get("I3"), 4, 3, false));
			values.put("In", toIntegerString(decoded.get("In"), 4, 3, false));
			values.put("V1", toIntegerString(decoded.get("V1"), 4, 3, false));
			values.put("V2", toIntegerString(decoded.get("V2"), 4, 3, false));
			values.put("V3", toIntegerString(decoded.get("V3"), 4, 3, false));
			values.put("U12", toIntegerString(decoded.get("U12"), 4, 3, false));
			values.put("U31", toIntegerString(decoded.get("U31"), 4, 3, false));
			values.put("U23", toIntegerString(decoded.get("U23"), 4, 3, false));
			values.put("F", toIntegerString(decoded.get("F"), 4, 2, false));
			values.put("Ig", toIntegerString(decoded.get("Ig"), 4, 3, true));
			values.put("Id", toIntegerString(decoded.get("Id"), 4, 0, true));

			return values;
		}
		catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Reads the instant power data
	 * @param gateway
	 * @param unitid
	 * @param inverted negate the active and reactive powers
	 * @return byte array containing:		
	 * The full instant power data block: P, Q, S, PF, P1, P2, P3, Q1, Q2, Q3 and the two multipliers
	 */
	public static byte[] readPower(String gateway, int unitid, boolean inverted) {
		byte[][] data = new byte[4][];
		ByteBuffer bb = ByteBuffer.allocate(24);
		byte[] np = new byte[] {-128, 0};
		byte[] one = new byte[] {0, 1};

		try {
			data[0] = user.modbusReadInputRegisters(gateway, unitid, 0x502A, 0x0002); // W + VAr
			data[1] = user.modbusReadInputRegisters(gateway, unitid, 0x502E, 0x0002); // VA + PF
			data[2] = user.modbusReadInputRegisters(gateway, unitid, 0x5040, 0x0006); // Wi + VARi
			data[3] = user.modbusReadHoldingRegisters(gateway, unitid, 0x5009, 0x0002); // multi pexpo

			if (data[0].length == 6) {
				if (inverted) {
					for (int i = 2; i < 6; i += 2) {
						int v = -decodeInteger(data[0], i, 2, true).intValue();
						v = v < 0 ? 0x8000 | -v : v; // sign and magnitude, as decodeInteger reads it
						data[0][i + 0] = (byte) (v >>> 8);
						data[0][i + 1] = (byte) (v);
					}
				}
				bb.put(data[0], 2, 4);
			}
			else {
				bb.put(np); bb.put(np);
			}
 
			if (data[1].length == 6) bb.put(data[1], 2, 4);
			else {
				bb.put(np); bb.put(np);
			}

			if (data[2].length == 14) {
				if (inverted) {
					for (int i = 2; i < 14; i += 2) {
						int v = -decodeInteger(data[2], i, 2, true).intValue();
						v = v < 0 ? 0x8000 | -v : v; // sign and magnitude, as decodeInteger reads it
						data[2][i + 0] = (byte) (v >>> 8);
						data[2][i + 1] = (byte) (v);
					}
				}
				bb.put(data[2], 2, 12);
			}
			else {
				bb.put(np); bb.put(np); bb.put(np); bb.put(np); bb.put(np); bb.put(np);
			}
			
			if (data[3].length == 6 && data[3][2] != -128 && data[3][3] != 0) bb.put(data[3], 2, 4);
			else {
				bb.put(one); bb.put(one);
			}
			
			return bb.array();
		}
		catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * 
	 * @param data full power data block
	 * @return a hastable containing 10 power values: P, Q, S, PF, P1, P2, P3, Q1, Q2, Q3
	 */
	public static Hashtable<String, Integer> decodePower(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		int divp, divfp; // coefficients multiplicateurs de puissance instantanee
		
		try {
			divp = toInteger(data, 20);
			putInteger(values, "P", data, 0, 1000, divp);
			putInteger(values, "Q", data, 2, 1000, divp);
			putInteger(values, "S", data, 4, 1000, divp);
			putInteger(values, "PF", data, 6);

			divfp = toInteger(data, 22);
			putInteger(values, "P1", data, 8, 1000, divfp);
			putInteger(values, "P2", data, 10, 1000, divfp);
			putInteger(values, "P3", data, 12, 1000, divfp);
			putInteger(values, "Q1", data, 14, 1000, divfp);
			putInteger(values, "Q2", data, 16, 1000, divfp);
			putInteger(values, "Q3", data, 18, 1000, divfp);

			return values;
		}
		catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * 
	 * @param data full power data block
	 * @return a Hastable containing converted in textual value the Watt instant data
	 * Example:
		P: Puissance active totale
		Q: Puissance reactive totale
		S: Puissance apparente totale
		PF: Facteur de puissance total
		P1: Puissance active phase 1
		P2: Puissance active phase 2
		P3: Puissance active phase 3
		Q1: Puissance reactive phase 1
		Q2: Puissance reactive phase 2
		Q3: Puissance reactive phase 3
	 */
	public static Hashtable<String, String> displayPower(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodePower(data);

			values.put("P", toIntegerString(decoded.get("P"), 5, 3, true));
			values.put("Q", toIntegerString(decoded.get("Q"), 5, 3, true));
			values.put("S", toIntegerString(decoded.get("S"), 5, 3, true));
			values.put("PF", toIntegerString(decoded.get("PF"), 4, 2, true));
			values.put("P1", toIntegerString(decoded.get("P1"), 5, 3, true));
			values.put("P2", toIntegerString(decoded.get("P2"), 5, 3, true));
			values.put("P3", toIntegerString(decoded.get("P3"), 5, 3, true));
			values.put("Q1", toIntegerString(decoded.get("Q1"), 5, 3, true));
			values.put("Q2", toIntegerString(decoded.get("Q2"), 5, 3, true));
			values.put("Q3", toIntegerString(decoded.get("Q3"), 5, 3, true));

			return values;
		}
		catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Read the total harmonic distortion (THD)
	 * @param gateway
	 * @param unitid
	 * @return byte array containing THDI1, THDI2, THDI3, THDIn, THDV1, THDV2, THDV3, THDU12, THDU31, THDU23
	 */
	public static byte[] readTHD(String gateway, int unitid) {
		byte[][] data = new byte[3][];
		ByteBuffer bb = ByteBuffer.allocate(20);
		byte[] np = new byte[] {-128, 0};
		
		try {
			data[0] = user.modbusReadInputRegisters(gateway, unitid, 0x5020, 0x0003); // THDI1 THDI2 THDI3
			data[1] = user.modbusReadInputRegisters(gateway, unitid, 0x5023, 0x0004); // THDIn THDV1 THDV2 THDV3
			data[2] = user.modbusReadInputRegisters(gateway, unitid, 0x5027, 0x0003); // THDU12 THDU31 THDU23
			
			if (data[0].length == 8) bb.put(data[0], 2, 6);
			else {
				bb.put(np); bb.put(np); bb.put(np);
			}
			
			if (data[1].length == 10) bb.put(data[1], 2, 8);
			else {
				bb.put(np); bb.put(np); bb.put(np); bb.put(np);
			}
			
			if (data[2].length == 8) bb.put(data[2], 2, 6);
			else {
				bb.put(np); bb.put(np); bb.put(np);
			}
			
			return bb.array();
		}
		catch (Exception e) {
			return new byte[0];
		}
	}

	
	/**
	 * Decode the THD block
	 * @param data the block of data returned by calling 'readTHD'
	 * @return a hashtable containing all decoded values (digital)
	 */
	public static Hashtable<String, Integer> decodeTHD(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			putInteger(values, "THDI1", data, 0, 10);
			putInteger(values, "THDI2", data, 2, 10);
			putInteger(values, "THDI3", data, 4, 10);
			putInteger(values, "THDIn", data, 6, 10);
			putInteger(values, "THDV1", data, 8, 10);
			putInteger(values, "THDV2", data, 10, 10);
			putInteger(values, "THDV3", data, 12, 10);
			putInteger(values, "THDU12", data, 14, 10);
			putInteger(values, "THDU31", data, 16, 10);
			putInteger(values, "THDU23", data, 18, 10);

			return values;
		}
		catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * Decode the THD block
	 * @param data the block of data returned by calling 'readTHD'
	 * @return a hashtable containing all decoded values (String)
	 */
	public static Hashtable<String, String> displayTHD(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		try {
			Hashtable<String, Integer> decoded = decodeTHD(data);

			values.put("THDI1", toIntegerString(decoded.get("THDI1"), 3, 1, true));
			values.put("THDI2", toIntegerString(decoded.get("THDI2"), 3, 1, true));
			values.put("THDI3", toIntegerString(decoded.get("THDI3"), 3, 1, true));
			values.put("THDIn", toIntegerString(decoded.get("THDIn"), 3, 1, true));
			values.put("THDV1", toIntegerString(decoded.get("THDV1"), 3, 1, true));
			values.put("THDV2", toIntegerString(decoded.get("THDV2"), 3, 1, true));
			values.put("THDV3", toIntegerString(decoded.get("THDV3"), 3, 1, true));
			values.put("THDU12", toIntegerString(decoded.get("THDU12"), 3, 1, true));
			values.put("THDU31", toIntegerString(decoded.get("THDU31"), 3, 1, true));
			values.put("THDU23", toIntegerString(decoded.get("THDU23"), 3, 1, true));

			return values;
		}
		catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Check whether one of the 3 phases THD line values reaches 8.0%
	 * @param data THD block data
	 * @return false if the 3 phases values are below 8.0% or the block can't be read, true otherwise
	 */
	public static boolean chechTHD(byte[] data) {
		try {
			if (toInteger(data, 14) < 80 && toInteger(data, 16) < 80 && toInteger(data, 18) < 80) return false;
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads positive active and reactive energies from service
	 * @param gateway the gateway string
	 * @param unitid the device unit id
	 * @return byte array containing Ea + Er + multiplier
	 */
	public static byte[] readEnergyPos(String gateway, int unitid, boolean inverted) {
		byte[][] data = new byte[3][];
		ByteBuffer bb = ByteBuffer.allocate(10);
		byte[] np = new byte[] {-128, 0, 0, 0};
		byte[] one = new byte[] {0, 1};

		try {
			data[0] = user.modbusReadInputRegisters(gateway, unitid, (inverted?0x5036:0x5034), 0x0002); // EtPa
			data[1] = user.modbusReadInputRegisters(gateway, unitid, (inverted?0x503C:0x503A), 0x0002); // EtRa
			// energy multiple pexpo
			data[2] = user.modbusReadHoldingRegisters(gateway, unitid, 0x500B, 0x0001);

			for (int i = 0; i < 2; i++) {
				if (data[i].length == 6) bb.put(data[i], 2, 4);
				else {
					bb.put(np);
				}
			}

			if (data[2].length == 4 && data[2][2] != -128 && data[2][3] != 0) bb.put(data[2], 2, 2);
			else {
				bb.put(one);
			}
			
			return bb.array();
		}
		catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Decode the positive active and reactive energy consumed block
	 * @param data the byte array with the consumed and reactive energies returned by calling 'readEnergyPos'
	 * @return a hashtable containing the two energies:  Ea, Er
	 */
	public static Hashtable<String, Long> decodeEnergyPos(byte[] data) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();
		int dive;
		
		try {
			dive = toInteger(data, 8);
			if (isValid(data, 0, 4)) values.put("Ea", (1000L * toLongSigned(data, 0)) / dive);
			if (isValid(data, 4, 4)) values.put("Er", (1000L * toLongSigned(data, 4)) / dive);

			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}
	
	/**
	 * Display the converted positive active and reactive energy consumed block
	 * @param data the block of data returned by calling 'readEnergyPos'
	 * @return a hashtable containing converted Watt-h consumed and reactive energies
	 * Example:
	 * Ea: Energie active de type positive
	 * Er: Energie reactive de type positive
	 */
	public static Hashtable<String, String> displayEnergyPos(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		
		try {
			Hashtable<String, Long> decoded = decodeEnergyPos(data);

			values.put("Ea", Long.toString(decoded.get("Ea")));
			values.put("Er", Long.toString(decoded.get("Er")));

			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	/**
	 * Reads negative active and reactive energies from service
	 * @param gateway the gateway string
	 * @param unitid the device unit id
	 * @return byte array containing Ea + Er + multiplier
	 */
	public static byte[] readEnergyNeg(String gateway, int unitid, boolean inverted) {
		byte[][] data = new byte[3][];
		ByteBuffer bb = ByteBuffer.allocate(10);
		byte[] np = new byte[] {-128, 0, 0, 0};
		byte[] one = new byte[] {0, 1};

		try {
			data[0] = user.modbusReadInputRegisters(gateway, unitid, (inverted?0x5034:0x5036), 0x0002); // EtPa
			data[1] = user.modbusReadInputRegisters(gateway, unitid, (inverted?0x503A:0x503C), 0x0002); // EtRa
			// energy multiple pexpo
			data[2] = user.modbusReadHoldingRegisters(gateway, unitid, 0x500B, 0x0001);

			for (int i = 0; i < 2; i++) {
				if (data[i].length == 6) bb.put(data[i], 2, 4);
				else {
					bb.put(np);
				}
			}

			if (data[2].length == 4 && data[2][2] != -128 && data[2][3] != 0) bb.put(data[2], 2, 2);
			else {
				bb.put(one);
			}
			
			return bb.array();
		}
		catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Decode the negative active and reactive energy consumed block
	 * @param data the byte array with the negative energies returned by calling 'readEnergyNeg'
	 * @return a hashtable containing the two energies:  Ea-, Er-
	 */
	public static Hashtable<String, Long> decodeEnergyNeg(byte[] data) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();
		int dive;
		
		try {
			dive = toInteger(data, 8);
			if (isValid(data, 0, 4)) values.put("Ea-", (1000L * toLongSigned(data, 0)) / dive);
			if (isValid(data, 4, 4)) values.put("Er-", (1000L * toLongSigned(data, 4)) / dive);

			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}

	/**
	 * Display the negative active and reactive energy consumed block
	 * @param data the block of data returned by calling 'readEnergyNeg'
	 * @return a hashtable containing converted Watt-h consumed and reactive energies
	 * Example:
	 * Ea-: Energie active de type negative
	 * Er-: Energie reactive de type negative
	 */
	public static Hashtable<String, String> displayEnergyNeg(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		
		try {
			Hashtable<String, Long> decoded = decodeEnergyNeg(data);

			values.put("Ea-", Long.toString(decoded.get("Ea-")));
			values.put("Er-", Long.toString(decoded.get("Er-")));

			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	/**
	 * Reads instant data: harmonic currents
	 * @param gateway
	 * @param unitid
	 * @return byte array containing 56 harmonic bytes: 7 harmonics, each with I1, I2, I3, In
	 */
	public static byte[] readHarmonicI(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(56);
		byte[] data = user.modbusReadInputRegisters(gateway, unitid, 0x507B, 28);

		if (data.length == 58) return bb.put(data, 2, 56).array();
		return null;
	}

	/**
	 * 
	 * @param data the full byte array containing all harmonic currents, except current DC
	 * @return a hashtable containing the 48 harmonic current values: H3I1, H3I2, H3I3, H3In, H5I1,...
	 */
	public static Hashtable<String, Integer> decodeHarmonicI(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			for (int i = 0; i < 7; i++) {
				putInteger(values, "H" + (2 * i + 3) + "I1", data, 0 + 8 * i, 10);
				putInteger(values, "H" + (2 * i + 3) + "I2", data, 2 + 8 * i, 10);
				putInteger(values, "H" + (2 * i + 3) + "I3", data, 4 + 8 * i, 10);
				putInteger(values, "H" + (2 * i + 3) + "In", data, 6 + 8 * i, 10);
			}
			
			for (int i = 7; i < 12; i++) {
				values.put("H" + (2 *i + 3) + "I1", 0);
				values.put("H" + (2 *i + 3) + "I2", 0);
				values.put("H" + (2 *i + 3) + "I3", 0);
				values.put("H" + (2 *i + 3) + "In", 0);
			}

			return values;
		}
		catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * 
	 * @param data the full byte array containing all harmonic currents, except current DC
	 * @return a hashtable containing all values, converted to String
	 */
	public static Hashtable<String, String> displayHarmonicI(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sb1 = new StringBuffer("[");
		StringBuffer sb2 = new StringBuffer("[");
		StringBuffer sb3 = new StringBuffer("[");
		StringBuffer sbn = new StringBuffer("[");

		try {
			Hashtable<String, Integer> decoded = decodeHarmonicI(data);
			Integer value;
			
			for (int i = 0; i < 7; i++) {
				if (i > 0) {
					sb1.append(',');
					sb2.append(',');
					sb3.append(',');
					sbn.append(',');
				}
				
				value = decoded.get("H" + (2 * i + 3) + "I1");
				sb1.append((value == null?"0":toIntegerString(value, 3, 1, false)));
				value = decoded.get("H" + (2 * i + 3) + "I2");
				sb2.append((value == null?"0":toIntegerString(value, 3, 1, false)));
				value = decoded.get("H" + (2 * i + 3) + "I3");
				sb3.append((value == null?"0":toIntegerString(value, 3, 1, false)));
				value = decoded.get("H" + (2 * i + 3) + "In");
				sbn.append((value == null?"0":toIntegerString(value, 3, 1, false)));
			}

			for (int i = 7; i < 12; i++) {
				sb1.append(",0");
				sb2.append(",0");
				sb3.append(",0");
				sbn.append(",0");
			}

			sb1.append(']');
			sb2.append(']');
			sb3.append(']');
			sbn.append(']');

			values.put("HI1", sb1.toString());
			values.put("HI2", sb2.toString());
			values.put("HI3", sb3.toString());
			values.put("HIn", sbn.toString());

			return values;
		}
		catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Read all harmonic distortion on voltages
	 * @param gateway
	 * @param unitid
	 * @return byte array containing 42 harmonic bytes: 7 harmonics, each with V1, V2, V3
	 */
	public static byte[] readHarmonicV(String gateway, int unitid) {
		ByteBuffer bb = ByteBuffer.allocate(42);
		byte[] data = user.modbusReadInputRegisters(gateway, unitid, 0x50CF, 21);

		if (data.length == 44) return bb.put(data, 2, 42).array();
		
		return null;
	}

	/**
	 * 
	 * @param data the full byte array containing all harmonic voltages, except voltage DC
	 * @return a hashtable containing the 36 harmonic voltage values: H3V1, H3V2, H3V3, H5V1,...
	 */
	public static Hashtable<String, Integer> decodeHarmonicV(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		try {
			for (int i = 0; i < 7; i++) {
				putInteger(values, "H" + (2 * i + 3) + "V1", data, 0 + 6 * i, 10);
				putInteger(values, "H" + (2 * i + 3) + "V2", data, 2 + 6 * i, 10);
				putInteger(values, "H" + (2 * i + 3) + "V3", data, 4 + 6 * i, 10);
			}

			for (int i = 7; i < 12; i++) {
				values.put("H" + (2 *i + 3) + "V1", 0);
				values.put("H" + (2 *i + 3) + "V2", 0);
				values.put("H" + (2 *i + 3) + "V3", 0);
			}

			return values;
		}
		catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}

	/**
	 * 
	 * @param data the full byte array containing all harmonic voltages, except voltage DC
	 * @return a hashtable containing all harmonic voltages, converted to String
	 */
	public static Hashtable<String, String> displayHarmonicV(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sb1 = new StringBuffer("[");
		StringBuffer sb2 = new StringBuffer("[");
		StringBuffer sb3 = new StringBuffer("[");

		try {
			Hashtable<String, Integer> decoded = decodeHarmonicV(data);
			Integer value;
			
			for (int i = 0; i < 7; i++) {
				if (i > 0) {
					sb1.append(',');
					sb2.append(',');
					sb3.append(',');
				}
				
				value = decoded.get("H" + (2 * i + 3) + "V1");
				sb1.append((value == null?"0":toIntegerString(value, 3, 1, false)));
				value = decoded.get("H" + (2 * i + 3) + "V2");
				sb2.append((value == null?"0":toIntegerString(value, 3, 1, false)));
				value = decoded.get("H" + (2 * i + 3) + "V3");
				sb3.append((value == null?"0":toIntegerString(value, 3, 1, false)));
			}

			for (int i = 7; i < 12; i++) {
				sb1.append(",0");
				sb2.append(",0");
				sb3.append(",0");
			}

			sb1.append(']');
			sb2.append(']');
			sb3.append(']');

			values.put("HV1", sb1.toString());
			values.put("HV2", sb2.toString());
			values.put("HV3", sb3.toString());

			return values;
		}
		catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * 
	 * @param data the byte array containing integer values
	 * @return Integer value of a block assuming unsigned
	 */
	public static int toInteger(byte[] data, int index) {
		return decodeInteger(data, index, 2, false).intValue();
	}
	
	/**
	 * 
	 * @param data the byte array containing Wh values
	 * @return signed 32-bit value of a 4 byte block of data
	 */
	private static int toLongSigned(byte[] data, int index) {
		return decodeInteger(data, index, 4, true).intValue();
	}

	/**
	 * Convert a Integer to a String to keep length digits before the decimals, and a number of decimals
	 * @param val the integer value to be converted
	 * @param digits the number of digits to keep
	 * @param decimals the number of decimals the value is scaled by
	 * @param signed is the number to be treated as a signed value
	 * @return the string representation
	 */
	private static String toIntegerString(Integer val, int digits, int decimals, boolean signed) {
		String s;
		
		if (val == null) return "";
		if (signed && val == Integer.MIN_VALUE) return "-";
		if ((int) Math.log10(Math.abs(val)) >= digits + decimals) return "###";
		if (val == 0) return "0";

		if (val > 0) {
			s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > digits + 1) {
				if (s.charAt(digits) == '.') return s.substring(0, digits);
				return s.substring(0, digits + 1);
			}
			return s;
		}
		else {
			s = Double.toString(val / Math.pow(10, decimals));
			if (s.length() > digits + 2) {
				if (s.charAt(digits + 1) == '.') return s.substring(0, digits + 1);
				return s.substring(0, digits + 2);
			}
			return s;
		}
	}
	
	/**
	 * Decodes a block of bytes to a signed or unsigned Integer value
	 * @param data the block of data
	 * @param signed is the value unsigned or signed
	 * @return the integer value
	 */
	private static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed) {
		try {
			byte[] d = (index == 0 && length == 0?data:Arrays.copyOfRange(data, index, index + length));
			if (signed) {
				if ((d[0] & 0xFFFFFF80) != 0) {
					d[0] &= 0x7F;
					return new BigInteger(-1, d);
				}
				else
				return new BigInteger(d);
			}
			return new BigInteger(1, d);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	private static void putInteger(Hashtable<String, Integer> values, String name, byte[] data, int index) {
		putInteger(values, name, data, index, 1);
	}

	private static void putInteger(Hashtable<String, Integer> values, String name, byte[] data, int index, int multi) {
		if (data[index] != -128 || data[index + 1] != 0) values.put(name, decodeInteger(data, index, 2, true).intValue() * multi);
	}

	private static void putInteger(Hashtable<String, Integer> values, String name, byte[] data, int index, int multi, int div) {
		if (data[index] != -128 || data[index + 1] != 0) values.put(name, (decodeInteger(data, index, 2, true).intValue() * multi) / div);
	}

	/**
	 * Check that a block is not the "no value" marker: -128 followed by bytes that are all 0
	 * @param data the entire block of data
	 * @param offset offset in the block
	 * @param length block length
	 * @return false if the first byte is -128 and the following are all 0, true otherwise
	 */
	private static boolean isValid(byte[] data, int offset, int length) {
		try {
			if (data[offset] == -128) {
				for (int i = offset + 1; i < offset + length; i++) {
					if (data[i] != 0) return true;
				}
				return false;
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
}
