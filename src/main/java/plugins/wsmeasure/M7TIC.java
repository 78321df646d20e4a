package plugins.wsmeasure;

/*
 * M7TIC I/O module (model 90: 24 digital inputs, 6 digital outputs, 4 analog inputs; model 91: the outputs only).
 * Register map: digital inputs are discrete inputs 0x0000-0x0017 (FC 02), outputs coils 0x0000-0x0005 (FC 01),
 * analog inputs input registers 0x0000-0x0003 (FC 04, unsigned 16 bits). Each read gives null when it fails.
 */
public class M7TIC {
	public static boolean[] readDecodeDigitalInputsState(String gateway, int unit) {
		return GENERIC.bits(gateway, unit, 2, 0x0000, 24);
	}

	public static boolean[] readDecodeDigitalOutputsState(String gateway, int unit) {
		return GENERIC.bits(gateway, unit, 1, 0x0000, 6);
	}

	public static int[] readDecodeAnalogInputsState(String gateway, int unit) {
		try {
			byte[] d = GENERIC.data(user.modbusReadInputRegisters(gateway, unit, 0x0000, 4), 4, 8);
			int[] v = new int[4];
			for (int i = 0; i < 4; i++)
				v[i] = (int)GENERIC.unsigned(d, 2 * i, 2);
			return v;
		}
		catch (Exception e) {
			return null;
		}
	}
}
