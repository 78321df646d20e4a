package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for a Domino bus gateway (DFCP) reached over TCP (the program's CommPort of type server).
 * Frames both ways: [addr][code][len][body, len bytes, 0 = 256][ckH][ckL], ck = ~(sum of the other bytes) & 0xFFFF.
 * A 64 KiB RAM holds the gateway memory map the driver reads: input words at 2*module, output words at
 * 0x400 + 2*module, virtual points at 0x902, fault word at 0x9FC, module inventory at 0xE800 (inputs) and
 * 0xEC00 (outputs), 4 bytes a slot, byte 0 the module type; module RAM (0x5D) holds each DALI lamp's level at
 * 0xFF + lamp. On the bus: module 1 a DF4I (four inputs), module 2 a DF8RIT (eight relays), module 3 a DFDIM
 * dimmer, module 4 a DFDALI with lamps 1 and 2, module 5 a DFIGLASS/TEMP reading 22.0 degrees.
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.DominoGateway <port>; then lines on stdin
 * "input <module> <word>" change an input module as its push-buttons would.
 */
public class DominoGateway {

	protected final byte[] ram = new byte[0x10000];
	protected final int[] dimmerMemory = new int[256];
	protected final byte[][] moduleRam = new byte[256][512];
	private final ServerSocket server;
	/** when set, every reply carries a wrong checksum */
	public volatile boolean badChecksum;

	protected DominoGateway(int port) throws IOException {
		server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		modules();
		Thread t = new Thread(this::accept, getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
	}

	public static DominoGateway start(int port) throws IOException {
		return new DominoGateway(port);
	}

	public static void main(String[] args) throws Exception {
		commands(start(Integer.parseInt(args[0])));
	}

	// reads "input <module> <word>" lines from stdin until it ends
	protected static void commands(DominoGateway g) throws Exception {
		System.out.println(g.getClass().getSimpleName() + " listening on 127.0.0.1:" + g.server.getLocalPort());
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = r.readLine()) != null;) {
			String[] sa = l.trim().split("\\s+");
			if (sa.length == 3 && sa[0].equals("input"))
				g.setInput(Integer.parseInt(sa[1]), Integer.decode(sa[2]));
		}
		while (true)
			Thread.sleep(60000);
	}

	protected void modules() {
		ram[0xE800 + 4 * 1] = 0x41;
		ram[0xEC00 + 4 * 2] = 0x0A;
		ram[0xEC00 + 4 * 3] = 0x63;
		ram[0xEC00 + 4 * 4] = (byte) 0xA3;
		Arrays.fill(moduleRam[4], 0x100, 0x120, (byte) 0xFF);
		moduleRam[4][0x100] = moduleRam[4][0x101] = 0;
		ram[0xE800 + 4 * 5] = 0x38;
		put(2 * 5, 2730 + 220);
	}

	/** sets the input word of a module (channel 1), as its inputs would */
	public synchronized void setInput(int module, int word) {
		put(2 * module, word);
	}

	/** the output word of a module (channel 1) */
	public synchronized int output(int module) {
		return get(0x400 + 2 * module);
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	protected int get(int a) {
		return (ram[a & 0xFFFF] & 0xFF) << 8 | ram[a + 1 & 0xFFFF] & 0xFF;
	}

	protected void put(int a, int w) {
		ram[a & 0xFFFF] = (byte) (w >> 8);
		ram[a + 1 & 0xFFFF] = (byte) w;
	}

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
		}
	}

	private void serve(Socket s) {
		try (Socket c = s) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			while (true) {
				byte[] head = new byte[3];
				in.readFully(head);
				byte[] body = new byte[head[2] == 0 ? 256 : head[2] & 0xFF];
				in.readFully(body);
				int ck = in.readUnsignedShort();
				if (ck != checksum(head, body))
					continue;
				byte[] reply;
				synchronized (this) {
					try {
						reply = answer(head[1] & 0xFF, body);
					} catch (RuntimeException e) { // a request too short for its code gets no reply
						reply = null;
					}
				}
				if (reply == null)
					continue;
				byte[] rh = { 0, head[1], (byte) reply.length };
				int rck = checksum(rh, reply) ^ (badChecksum ? 0x5A5A : 0);
				byte[] f = Arrays.copyOf(rh, 5 + reply.length);
				System.arraycopy(reply, 0, f, 3, reply.length);
				f[f.length - 2] = (byte) (rck >> 8);
				f[f.length - 1] = (byte) rck;
				out.write(f);
				out.flush();
			}
		} catch (IOException e) {
		}
	}

	private static int checksum(byte[] head, byte[] body) {
		int sum = 0;
		for (byte b : head)
			sum += b & 0xFF;
		for (byte b : body)
			sum += b & 0xFF;
		return ~sum & 0xFFFF;
	}

	// the reply body to a request, null for none
	protected byte[] answer(int code, byte[] b) {
		int a = (b.length > 2 ? (b[0] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | b[2] & 0xFF : 0);
		switch (code) {
			case 0x70: // id
				return "FXP-XT STAND-IN".getBytes(StandardCharsets.US_ASCII);
			case 0x73: // gateway model
				return "DFCP    ".getBytes(StandardCharsets.US_ASCII);
			case 0x7F: // read RAM
				return read(ram, a & 0xFFFF, b[3] == 0 ? 256 : b[3] & 0xFF);
			case 0x7E: // write RAM
				for (int i = 0; i < (b[3] & 0xFF) && 4 + i < b.length; i++)
					ram[a + i & 0xFFFF] = b[4 + i];
				return new byte[] { (byte) 0xFF };
			case 0x79: // write output: module, channel, state, mask
				writeOutput(b[0] & 0xFF, b[1] & 0xFF, (b[2] & 0xFF) << 8 | b[3] & 0xFF, (b[4] & 0xFF) << 8 | b[5] & 0xFF);
				return new byte[] { (byte) 0xFF };
			case 0x78: { // write virtual point: 16 points a byte pair, the second byte first
				int v = ((b[0] & 0xFF) << 8 | b[1] & 0xFF) - 1;
				int i = 0x902 + v / 16 * 2 + (v % 16 < 8 ? 1 : 0), bit = 1 << (v % 8);
				ram[i] = (byte) (b[2] != 0 ? ram[i] | bit : ram[i] & ~bit);
				return new byte[] { (byte) 0xFF };
			}
			case 0x5D: // module access: 0x5E reads a byte of the module's RAM
				if (b[0] == 0x5E)
					return new byte[] { (byte) 0xDE, b[1], b[2], moduleRam[b[1] & 0xFF][((b[3] & 0xFF) << 8 | b[2] & 0xFF) & 0x1FF] };
		}
		return null;
	}

	// a DALI level word (lamp or 0 = all in the high byte, level 0..100 in the low byte) into the lamps present
	protected static void dali(byte[] lamps, int from, int n, int word) {
		for (int l = 1; l <= n; l++)
			if ((word >> 8 == 0 || word >> 8 == l) && (word & 0xFF) <= 100 && lamps[from + l - 1] != (byte) 0xFF)
				lamps[from + l - 1] = (byte) word;
	}

	protected static byte[] read(byte[] mem, int from, int len) {
		byte[] r = new byte[len];
		for (int i = 0; i < len; i++)
			r[i] = mem[(from + i) % mem.length];
		return r;
	}

	// the output word takes the masked state; the dimmer takes levels 0..100 and 0x7C (on: its last level),
	// while its ramp and save codes (101..127) leave the level; the DALI module sets lamp (high byte) or all (0)
	protected void writeOutput(int module, int channel, int state, int mask) {
		if ((ram[0xEC00 + 4 * module] & 0xFF) == 0xA3)
			dali(moduleRam[module], 0x100, 32, state);
		if ((ram[0xEC00 + 4 * module] & 0xFF) == 0x63 && mask == 0x7F) {
			int v = state & 0x7F;
			if (v == 0x7C)
				v = dimmerMemory[module] > 0 ? dimmerMemory[module] : 100;
			else if (v > 100)
				return;
			if (v > 0)
				dimmerMemory[module] = v;
			state = v;
		}
		int a = 0x400 + 2 * module;
		put(a, get(a) & ~mask | state & mask);
	}
}
