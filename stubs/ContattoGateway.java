package stubs;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stands in for a Contatto bus gateway reached over TCP (the program's CommPort of type server): the same
 * frames, RAM, virtual points and writes as DominoGateway, plus its FLASH module tables (0x47300 inputs,
 * 0x47700 outputs, 32 records of 8 bytes a page: byte 0 the module id, bytes 2/4 the input/output length).
 * Images per bus channel ch: inputs at 0x0002 + (ch-1)*0x100, outputs at 0x0402 + (ch-1)*0x100, module a at
 * offset 2(a-1). Module access (0x60): 0x5F the module id, 0x52 its RAM, where a DALI module keeps each lamp's
 * level at 0x100 + 0x20*(ch-1) + lamp-1. On the bus: module 1 a MOD8I/A (eight inputs), module 2 a MOD8R
 * (eight relays), module 3 a MOD2DM dimmer, which reports its level on its input word, module 4 a MODDALI
 * (four DALI channels, lamps 1 and 2 on channel 1).
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.ContattoGateway <port>; stdin lines
 * "input <module> <word>" as for DominoGateway.
 */
public class ContattoGateway extends DominoGateway {

	private byte[] flash;

	protected ContattoGateway(int port) throws IOException {
		super(port);
	}

	public static ContattoGateway start(int port) throws IOException {
		return new ContattoGateway(port);
	}

	public static void main(String[] args) throws Exception {
		commands(start(Integer.parseInt(args[0])));
	}

	// module records in the FLASH tables, one bus channel each (RAM 0xE800/0xE900 options left 0)
	@Override
	protected void modules() {
		flash = new byte[0x1000];
		flash[0x300 + 8 * 1] = 0x01;
		flash[0x300 + 8 * 1 + 2] = 1;
		flash[0x700 + 8 * 2] = 0x28;
		flash[0x700 + 8 * 2 + 4] = 1;
		flash[0x300 + 8 * 3] = 0x54;
		flash[0x700 + 8 * 3] = 0x54;
		flash[0x700 + 8 * 4] = (byte) 0x81;
		flash[0x700 + 8 * 4 + 4] = 1;
		Arrays.fill(moduleRam[0x84], 0x100, 0x180, (byte) 0xFF);
		moduleRam[0x84][0x100] = moduleRam[0x84][0x101] = 0;
	}

	@Override
	protected byte[] answer(int code, byte[] b) {
		if (code == 0x6F) { // read FLASH (bank 0)
			int a = (b[0] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | b[2] & 0xFF;
			return read(flash, a - 0x47000, b[3] == 0 ? 256 : b[3] & 0xFF);
		}
		if (code == 0x60 && b[0] == 0x5F) // module id: [3] below 6 means four DALI channels
			return new byte[] { (byte) 0xDF, 1, b[2], 1, 0 };
		if (code == 0x60 && b[0] == 0x52) { // module RAM: id, from, length
			byte[] r = Arrays.copyOf(new byte[] { (byte) 0xD2, b[1], b[2], b[3], b[4] }, 5 + (b[5] & 0xFF));
			System.arraycopy(read(moduleRam[b[2] & 0xFF], (b[3] & 0xFF) << 8 | b[4] & 0xFF, b[5] & 0xFF), 0, r, 5, b[5] & 0xFF);
			return r;
		}
		return super.answer(code, b);
	}

	// the output word takes the masked state; the DALI module sets lamp (high byte) or all (0) on that channel;
	// the dimmer takes 0..100, 0x85 (off) and 0x86 (on: its last level) and shows the level on its input word
	@Override
	protected void writeOutput(int module, int channel, int state, int mask) {
		int off = (channel - 1) * 0x100 + 2 * module;
		put(0x400 + off, get(0x400 + off) & ~mask | state & mask);
		if (flash[0x700 + 8 * module] == (byte) 0x81)
			dali(moduleRam[module | 0x80], 0x100 + 0x20 * (channel - 1), 32, state);
		if (flash[0x700 + 8 * module] != 0x54 || (mask & 0xFF) != 0xFF)
			return;
		int v = state & 0xFF;
		if (v == 0x85)
			v = 0;
		else if (v == 0x86)
			v = dimmerMemory[module] > 0 ? dimmerMemory[module] : 100;
		else if (v > 100)
			return;
		if (v > 0)
			dimmerMemory[module] = v;
		put(off, v);
	}
}
