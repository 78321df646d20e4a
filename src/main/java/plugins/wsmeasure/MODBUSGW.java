/*
 * Reads and writes the frame interval kept in the low byte of register 0x000C at unit 0xFF,
 * returning null or false when the response is not of the expected shape.
 */
package plugins.wsmeasure;

public class MODBUSGW {
	
	public static Integer readFrameInterval(String gateway) {
		byte[] data = user.modbusReadHoldingRegisters(gateway, 0xFF, 0x000C, 1);
		if (data != null && data.length == 4) {
			// return the value
			return data[3] & 0xff;
		}
		return null;
	}
	
	public static boolean writeFrameInterval(String gateway, int i) {
		// Only the low byte is sent, so 300 is written as 44.
		byte b = (byte) (i & 0xff);
		byte[] data = { 0, b };
		data = user.modbusWriteSingleRegister(gateway, 0xFF, 0x000C, data);
		if (data == null || data.length != 5 || data[0] != 6 || data[4] != b) {
			return false;
		}
		return true;
	}
	
}
