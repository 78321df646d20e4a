/*
 * Wraps the plain register map for each IME variant as read/decode pairs. A read fetches a fixed
 * block of holding registers through GENERIC.regs and gives its data bytes, throwing IOException
 * on no answer or a bad reply. The matching decode turns those bytes into named 32-bit values.
 * Private helpers hold the shared blocks, so most public methods differ only in the variant they
 * name. Decoders stop at the end of the data, so a shorter block gives only the keys it covers,
 * and no state is kept between calls.
 */
package plugins.wsmeasure;

import java.io.IOException;
import java.util.Hashtable;

/*
 * IME meters: 467x (models 4, 5), 4680 (6, 7), 4684 (8, 18, 19), 4686 (9), 412068 (63), 412074 (94), D4DC (136),
 * CE2DF (141), CE4DF (145, 152), and their counter inputs (subaddress "4:<n>", "5:<n>", "6:<n>"). All of them use the
 * plain map of GENERIC: VIF 0x0000 (the single-phase and DC meters fill I1 only), energy 0x0100/0x0104, THD 0x0200,
 * AvgExt 0x0300, MaxExt 0x0310, MaxBase 0x0320, counters 0x0400; the variants differ in the blocks they have.
 * decodeVIF412068 gives I1 in 0.1 A, the unit the 412068 shows.
 */
public class IME extends GENERIC {
	/**
	 * 16 registers make 32 bytes, which hold the eight VIF values from I1 to F.
	 */
	private static byte[] vif(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0000, 16); }
	/**
	 * energyPos reads Ea and Er, two unsigned 32-bit values in 4 registers; energyNeg reads the
	 * same pair of values from 0x0104.
	 */
	private static byte[] energyPos(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0100, 4); }
	private static byte[] energyNeg(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0104, 4); }
	/**
	 * pos and neg differ only in their key names. Scale 1 keeps Wh and varh as read.
	 */
	private static Hashtable<String, Long> pos(byte[] data) { return longs(data, 1, "Ea", "Er"); }
	private static Hashtable<String, Long> neg(byte[] data) { return longs(data, 1, "Ea-", "Er-"); }

	/**
	 * Every VIF read of this class except the CE4DF one fetches the same full 16-register block.
	 * The per-variant methods exist so callers can name the model they poll.
	 */
	public static byte[] readVIF467x(String gateway, int unit) throws IOException { return vif(gateway, unit); }
	public static Hashtable<String, Integer> decodeVIF467x(byte[] data) { return ints(data, 1, VIF); }
	public static byte[] readVIF468x(String gateway, int unit) throws IOException { return vif(gateway, unit); }
	public static Hashtable<String, Integer> decodeVIF468x(byte[] data) { return ints(data, 1, VIF); }
	public static byte[] readVIF4686(String gateway, int unit) throws IOException { return vif(gateway, unit); }
	public static Hashtable<String, Integer> decodeVIF4686(byte[] data) { return ints(data, 1, VIF); }
	public static byte[] readVIF412068(String gateway, int unit) throws IOException { return vif(gateway, unit); }
	public static Hashtable<String, Integer> decodeVIF412068(byte[] data) {
		Hashtable<String, Integer> h = ints(data, 1, VIF);
		// I1 arrives in mA and is divided by 100 with integer division, which truncates toward
		// zero. For example, 12345 mA becomes 123, that is 12.3 A. All other values stay as read,
		// and a table without I1 (null or empty data) is returned unchanged.
		if (h.containsKey("I1"))
			h.put("I1", h.get("I1") / 100);
		return h;
	}
	public static byte[] readVIFD4DC(String gateway, int unit) throws IOException { return vif(gateway, unit); }
	public static Hashtable<String, Integer> decodeVIFD4DC(byte[] data) { return ints(data, 1, VIF); }
	public static byte[] readVIFCE2DF(String gateway, int unit) throws IOException { return vif(gateway, unit); }
	public static Hashtable<String, Integer> decodeVIFCE2DF(byte[] data) { return ints(data, 1, VIF); }
	// full: the whole VIF block, otherwise the three phase currents only
	public static byte[] readVIFCE4DF(String gateway, int unit, boolean full) throws IOException { return regs(gateway, unit, 0x0000, full ? 16 : 6); }
	/**
	 * A short read of 6 registers decodes to I1, I2 and I3 only, since ints stops where the data
	 * ends. The full read gives all eight keys.
	 */
	public static Hashtable<String, Integer> decodeVIFCE4DF(byte[] data) { return ints(data, 1, VIF); }

	/**
	 * Only D4DC, CE2DF and CE4DF get negative-energy reads here. The positive reads all fetch the
	 * same block through energyPos.
	 */
	public static byte[] readEnergyPos467x(String gateway, int unit) throws IOException { return energyPos(gateway, unit); }
	public static Hashtable<String, Long> decodeEnergyPos467x(byte[] data) { return pos(data); }
	public static byte[] readEnergyPos4680(String gateway, int unit) throws IOException { return energyPos(gateway, unit); }
	public static Hashtable<String, Long> decodeEnergyPos4680(byte[] data) { return pos(data); }
	public static byte[] readEnergyPos4684(String gateway, int unit) throws IOException { return energyPos(gateway, unit); }
	public static byte[] readEnergyPos4686(String gateway, int unit) throws IOException { return energyPos(gateway, unit); }
	public static Hashtable<String, Long> decodeEnergyPos468x(byte[] data) { return pos(data); }
	public static byte[] readEnergyPos412068(String gateway, int unit) throws IOException { return energyPos(gateway, unit); }
	public static Hashtable<String, Long> decodeEnergyPos412068(byte[] data) { return pos(data); }
	public static byte[] readEnergyPos412074(String gateway, int unit) throws IOException { return energyPos(gateway, unit); }
	public static Hashtable<String, Long> decodeEnergyPos412074(byte[] data) { return pos(data); }
	public static byte[] readEnergyPosD4DC(String gateway, int unit) throws IOException { return energyPos(gateway, unit); }
	public static Hashtable<String, Long> decodeEnergyPosD4DC(byte[] data) { return pos(data); }
	public static byte[] readEnergyNegD4DC(String gateway, int unit) throws IOException { return energyNeg(gateway, unit); }
	public static Hashtable<String, Long> decodeEnergyNegD4DC(byte[] data) { return neg(data); }
	public static byte[] readEnergyPosCE2DF(String gateway, int unit) throws IOException { return energyPos(gateway, unit); }
	public static Hashtable<String, Long> decodeEnergyPosCE2DF(byte[] data) { return pos(data); }
	public static byte[] readEnergyNegCE2DF(String gateway, int unit) throws IOException { return energyNeg(gateway, unit); }
	public static Hashtable<String, Long> decodeEnergyNegCE2DF(byte[] data) { return neg(data); }
	public static byte[] readEnergyPosCE4DF(String gateway, int unit) throws IOException { return energyPos(gateway, unit); }
	public static Hashtable<String, Long> decodeEnergyPosCE4DF(byte[] data) { return pos(data); }
	public static byte[] readEnergyNegCE4DF(String gateway, int unit) throws IOException { return energyNeg(gateway, unit); }
	public static Hashtable<String, Long> decodeEnergyNegCE4DF(byte[] data) { return neg(data); }

	/**
	 * The subaddress must be "<k>:<n>" with a one-character k. The text after the first two
	 * characters, less any "#inv", is the counter number, so "5:4" reads 0x0400 + 2*3 = 0x0406, 2
	 * registers.
	 */
	public static byte[] readTotalCounter(String gateway, int unit, String subaddress) throws IOException { return counter(gateway, unit, subaddress, false); }
	/**
	 * Both decoders keep the single unsigned 32-bit value under "Ea", whether it counts Wh or
	 * litres. A block that is not 4 or 6 bytes long gives an empty table.
	 */
	public static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] data) { return counter(data); }
	public static Hashtable<String, Long> decodeTotalM3Counter(byte[] data) { return counter(data); }

	/**
	 * AvgExt is 6 registers holding the three signed values AP, AQ and AS, decoded at scale 1.
	 */
	public static byte[] readAvgExt4680(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0300, 6); }
	public static Hashtable<String, Integer> decodeAvgExt4680(byte[] data) { return ints(data, 1, AVGEXT); }
	public static byte[] readAvgExt4686(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0300, 6); }
	public static Hashtable<String, Integer> decodeAvgExt4686(byte[] data) { return ints(data, 1, AVGEXT); }
	public static byte[] readAvgExtD4DC(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0300, 6); }
	public static Hashtable<String, Integer> decodeAvgExtD4DC(byte[] data) { return ints(data, 1, AVGEXT); }
	public static byte[] readAvgExtCE4DF(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0300, 6); }
	public static Hashtable<String, Integer> decodeAvgExtCE4DF(byte[] data) { return ints(data, 1, AVGEXT); }

	/**
	 * MaxBase at 0x0320 and MaxExt at 0x0310 are each three signed 32-bit values in 6 registers.
	 */
	public static byte[] readMaxBase4680(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0320, 6); }
	public static Hashtable<String, Integer> decodeMaxBase4680(byte[] data) { return ints(data, 1, MAXBASE); }
	public static byte[] readMaxBase4686(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0320, 6); }
	public static Hashtable<String, Integer> decodeMaxBase4686(byte[] data) { return ints(data, 1, MAXBASE); }
	public static byte[] readMaxBaseD4DC(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0320, 6); }
	public static Hashtable<String, Integer> decodeMaxBaseD4DC(byte[] data) { return ints(data, 1, MAXBASE); }
	public static byte[] readMaxBaseCE4DF(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0320, 6); }
	public static Hashtable<String, Integer> decodeMaxBaseCE4DF(byte[] data) { return ints(data, 1, MAXBASE); }
	public static byte[] readMaxExtCE4DF(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0310, 6); }
	public static Hashtable<String, Integer> decodeMaxExtCE4DF(byte[] data) { return ints(data, 1, MAXEXT); }

	/**
	 * The THD block is 12 registers holding six signed values in 0.1 %.
	 */
	public static byte[] readTHDCE4DF(String gateway, int unit) throws IOException { return regs(gateway, unit, 0x0200, 12); }
	public static Hashtable<String, Integer> decodeTHDCE4DF(byte[] data) { return ints(data, 1, THD); }
	/**
	 * Returns true when any of THDV1, THDV2 or THDV3 is 80 or more, that is 8.0 %, so THDV2 = 85
	 * gives true. Null data, or a block too short to hold those keys, gives false.
	 */
	public static boolean chechTHDCE4DF(byte[] data) { return thdAlarm(data); }
}
