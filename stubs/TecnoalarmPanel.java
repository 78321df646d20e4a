package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for a Tecnoalarm TP8-96 intrusion panel on its TCP port (TecnoOut protocol, as TecnoOut.java speaks it):
 * the client sends a 16-byte IV in clear, then both directions run AES in 128-bit CFB with the 16-byte pass as key.
 * Frames: 0x02, 3-byte BCD user code (low digit first), command, payload length, payload, CRC-16 (reflected 0xA001,
 * init 0xFFFF, low byte first) over all but the last three bytes, as TP panels compute it. A frame with a bad CRC or
 * a code other than the panel's gets a NAK (command 0x15). The panel holds 96 zones (12 per program), 8 programs,
 * 8 outputs, 16 expansion modules (module 1 outputs 1-8 follow the programs: 1 armed, 2 alarm), a 2000-entry log
 * and a keypad display. Commands change that state; a detector opening in an armed program raises an alarm.
 * Usage: TecnoalarmPanel <port> [pass] [code]; then type "open N" / "close N" to move detector N.
 */
public class TecnoalarmPanel {

	public static final int ZONES = 96, PROGRAMS = 8, OUTPUTS = 8, MODULES = 16, LOGSIZE = 2000;
	static final int FIRMWARE = 0x19, MODEL = 35, NAK = 0x15, ACK = 6;
	static final int[] CRC = new int[256];
	static {
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
			CRC[i] = c;
		}
	}

	/** Fault switch for tests: replies leave with a wrong CRC. */
	public volatile boolean badCrc;
	public final int port;
	final byte[] key = new byte[16];
	final String code;
	final int[] zone = new int[ZONES + 1], program = new int[PROGRAMS + 1], output = new int[OUTPUTS + 1];
	final int[][] module = new int[MODULES + 1][33];
	final String[] log = new String[LOGSIZE + 1];
	int logIndex = 0;
	String keys = "";
	private final ServerSocket server;

	TecnoalarmPanel(int port, String pass, String code) throws Exception {
		for (int i = 0; i < pass.length() && i < 16; i++)
			key[i] = (byte) pass.charAt(i);
		this.code = (code + "000000").substring(0, 6);
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		this.port = server.getLocalPort();
		addLog("SYSTEM START");
	}

	public static TecnoalarmPanel start(int port, String pass, String code) throws Exception {
		TecnoalarmPanel p = new TecnoalarmPanel(port, pass, code);
		Thread t = new Thread(p::accept, "tecnoalarm-panel");
		t.setDaemon(true);
		t.start();
		return p;
	}

	public static void main(String[] args) throws Exception {
		TecnoalarmPanel p = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "123456");
		System.out.println("Tecnoalarm panel on 127.0.0.1:" + p.port + " - type: open N | close N");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] a = l.trim().split("\\s+");
			if (a.length == 2)
				p.detector(Integer.parseInt(a[1]), a[0].equals("open"));
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	/** A detector opens or closes; open in an armed program (not excluded) is an alarm. */
	public synchronized void detector(int n, boolean open) {
		zone[n] = open ? zone[n] | 0x40 : zone[n] & ~0x40;
		int p = (n - 1) / 12 + 1;
		int state = program[p] & 0x0f;
		if (open && (zone[n] & 1) == 0 && (state == 3 || state == 5)) {
			zone[n] |= 0x02;
			program[p] |= 0x60;
			addLog("ALARM ZONE " + n + " PROGRAM " + p);
		}
		programOutputs();
	}

	public synchronized int programStatus(int p) {
		return program[p];
	}

	public synchronized int zoneStatus(int n) {
		return zone[n];
	}

	private void accept() {
		while (true)
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "tecnoalarm-panel-client");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				return;
			}
	}

	/** 128-bit CFB, one byte at a time: the shift register holds the last cipher block. */
	private final class Cfb {
		byte[] reg;
		int pos = 16;
		final Cipher aes;

		Cfb(byte[] iv) throws Exception {
			reg = iv.clone();
			aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		}

		byte apply(byte b, boolean encrypt) throws Exception {
			if (pos == 16) {
				reg = aes.doFinal(reg);
				pos = 0;
			}
			byte r = (byte) (reg[pos] ^ b);
			reg[pos++] = encrypt ? r : b;
			return r;
		}
	}

	private void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] iv = new byte[16];
			in.readFully(iv);
			Cfb rx = new Cfb(iv), tx = new Cfb(iv);
			while (true) {
				byte[] head = read(in, rx, 6);
				if (head[0] != 2)
					continue;
				byte[] frame = Arrays.copyOf(head, 8 + (head[5] & 0xff));
				System.arraycopy(read(in, rx, frame.length - 6), 0, frame, 6, frame.length - 6);
				byte[] reply = answer(frame);
				for (int i = 0; i < reply.length; i++)
					reply[i] = tx.apply(reply[i], true);
				out.write(reply);
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	private static byte[] read(DataInputStream in, Cfb rx, int n) throws Exception {
		byte[] b = new byte[n];
		in.readFully(b);
		for (int i = 0; i < n; i++)
			b[i] = rx.apply(b[i], false);
		return b;
	}

	static int crc(byte[] f) {
		int c = 0xffff;
		for (int i = 0; i < f.length - 3; i++)
			c = (c >>> 8) ^ CRC[(c ^ f[i]) & 0xff];
		return c;
	}

	private static int word(byte[] f, int i) {
		return (f[i] & 0xff) | (f[i + 1] & 0xff) << 8;
	}

	private synchronized byte[] answer(byte[] f) {
		int c = crc(f);
		String frameCode = "" + (f[1] & 15) + (f[1] >> 4 & 15) + (f[2] & 15) + (f[2] >> 4 & 15) + (f[3] & 15) + (f[3] >> 4 & 15);
		if ((f[f.length - 2] & 0xff) != (c & 0xff) || (f[f.length - 1] & 0xff) != c >>> 8 || !frameCode.equals(code))
			return frame(f, NAK, new byte[0]);
		int cmd = f[4] & 0xff;
		byte[] p;
		switch (cmd) {
		case 0x01:
			p = new byte[16];
			p[1] = FIRMWARE;
			p[5] = MODEL;
			boolean alarm = false;
			for (int i = 1; i <= PROGRAMS; i++)
				alarm |= (program[i] & 0x20) != 0;
			p[9] = (byte) (alarm ? 0 : 0x40);
			p[14] = (byte) (alarm ? 6 : 0);
			return frame(f, cmd, p);
		case 0x02:
		case 0x21:
		case 0x22:
		case 0x1b: {
			int from = word(f, 6), to = word(f, 8);
			int max = cmd == 0x22 ? PROGRAMS : cmd == 0x1b ? MODULES : ZONES;
			if (from < 1 || to > max || to < from)
				return frame(f, NAK, new byte[0]);
			int size = cmd == 0x02 ? 1 : cmd == 0x1b ? 10 : 30;
			p = new byte[(to - from + 1) * size];
			for (int n = from; n <= to; n++) {
				int o = (n - from) * size;
				if (cmd == 0x02)
					p[o] = (byte) zone[n];
				else if (cmd == 0x1b)
					for (int out = 1; out <= 32; out++) {
						int bit = 1 << ((out - 1) % 8), b = 3 - (out - 1) / 8;
						if ((module[n][out] & 2) != 0)
							p[o + b] |= bit;
						if ((module[n][out] & 1) != 0)
							p[o + b + 4] |= bit;
					}
				else {
					byte[] name = String.format("%-30s", (cmd == 0x21 ? "ZONE " : "PROGRAM ") + n).getBytes(StandardCharsets.UTF_8);
					System.arraycopy(name, 0, p, o, 30);
				}
			}
			return frame(f, cmd, p);
		}
		case 0x03:
		case 0x04: {
			int[] st = cmd == 0x03 ? program : output;
			int n = word(f, 8);
			if (n < 1 || n >= st.length)
				return frame(f, NAK, new byte[0]);
			p = new byte[n];
			for (int i = 0; i < n; i++)
				p[i] = (byte) st[i + 1];
			return frame(f, cmd, p);
		}
		case 0x15:
			p = new byte[47];
			String row1 = (program[1] & 0x0f) == 0 ? "DISARMED" : (program[1] & 0x20) != 0 ? "ALARM" : "ARMED";
			byte[] d = String.format("%-16s%-16s", row1, keys).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(d, 0, p, 0, 32);
			return frame(f, cmd, p);
		case 0x16: {
			int k = f[6] & 0xff;
			keys = k <= 9 && keys.length() < 16 ? keys + "*" : "";
			return frame(f, ACK, new byte[0]);
		}
		case 0x1c:
			return frame(f, cmd, new byte[] { (byte) logIndex, (byte) (logIndex >> 8) });
		case 0x07: {
			int age = word(f, 6);
			int i = ((logIndex - age) % LOGSIZE + LOGSIZE) % LOGSIZE + 1;
			if (age < 1 || log[i] == null)
				return frame(f, NAK, new byte[0]);
			return frame(f, cmd, log[i].getBytes(StandardCharsets.US_ASCII));
		}
		case 0x10:
		case 0x11:
		case 0x12:
			return frame(f, command(cmd, word(f, 6), f[8] & 0xff) ? ACK : NAK, new byte[0]);
		default:
			return frame(f, NAK, new byte[0]);
		}
	}

	/** Program (0 disarm, 1 force, 2 arm, 4 full, 5 partial), zone (0 enable, 1 exclude) and output (0/1) commands. */
	private boolean command(int cmd, int n, int mode) {
		if (cmd == 0x10) {
			if (n < 1 || n > PROGRAMS)
				return false;
			if (mode == 0) {
				program[n] = (program[n] & 0x20) != 0 ? 0x40 : program[n] & 0x40;
				for (int z = (n - 1) * 12 + 1; z <= n * 12; z++)
					zone[z] &= ~0x02;
				addLog("PROGRAM " + n + " DISARMED");
			} else if (mode == 1 || mode == 2 || mode == 4 || mode == 5) {
				for (int z = (n - 1) * 12 + 1; z <= n * 12 && mode == 2; z++)
					if ((zone[z] & 0x41) == 0x40)
						return false;
				program[n] = mode == 5 ? 5 : 3;
				addLog("PROGRAM " + n + (mode == 5 ? " PARTIAL" : " ARMED"));
			} else
				return false;
			programOutputs();
		} else if (cmd == 0x11) {
			if (n < 1 || n > ZONES || mode > 1)
				return false;
			zone[n] = mode == 1 ? zone[n] | 1 : zone[n] & ~1;
			addLog("ZONE " + n + (mode == 1 ? " EXCLUDED" : " INCLUDED"));
		} else {
			if (n < 1 || n > OUTPUTS || mode > 1)
				return false;
			output[n] = mode;
			addLog("OUTPUT " + n + (mode == 1 ? " ON" : " OFF"));
		}
		return true;
	}

	private void programOutputs() {
		for (int p = 1; p <= PROGRAMS; p++)
			module[1][p] = (program[p] & 0x20) != 0 ? 2 : (program[p] & 0x0f) != 0 ? 1 : 0;
	}

	private void addLog(String text) {
		logIndex = logIndex % LOGSIZE + 1;
		log[logIndex] = new SimpleDateFormat("dd/MM HH:mm:ss ").format(new Date()) + text;
	}

	private byte[] frame(byte[] request, int cmd, byte[] payload) {
		byte[] r = new byte[payload.length + 8];
		r[0] = 2;
		System.arraycopy(request, 1, r, 1, 3);
		r[4] = (byte) cmd;
		r[5] = (byte) payload.length;
		System.arraycopy(payload, 0, r, 6, payload.length);
		int c = crc(r) ^ (badCrc ? 0x5a5a : 0);
		r[r.length - 2] = (byte) c;
		r[r.length - 1] = (byte) (c >>> 8);
		return r;
	}
}
