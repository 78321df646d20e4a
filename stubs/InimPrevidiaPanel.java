package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a fire panel's Modbus TCP interface (unit 1): input registers 0-2999 read with function 04, coils
 * written with function 05, anything else answered with an exception. Registers hold two status bytes each (the odd
 * item in the low byte): 0 general (high: night, silence, patrol, buzzer silenced; low: alarm, prealarm, notice, fault,
 * disabled), 100-599 zones, 600-799 groups, 1001+120(l-1) the 240 devices of loop l, 900-931 the channels of 16 I/O
 * modules (bit 0 alarm, 1 prealarm, 4 disabled, 6 output on for channels; 5 output for devices). Coils: 100+z-1 disable
 * zone z, 5700+240(l-1)+d-1 disable device d of loop l, 1100+4(m-1)+c-1 output of module m channel c, 21001 buzzer off,
 * 21002 silence, 21003 patrol, 21005 reset (clears every alarm and prealarm).
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.InimPrevidiaPanel <port>; stdin lines
 * "zone <z>" (fire alarm in a zone), "device <l> <d>" (alarm of a device), "busy <0|1>".
 */
public class InimPrevidiaPanel {

	private final int[] reg = new int[3000];
	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private volatile boolean busy;

	private InimPrevidiaPanel(int port) throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed())
				try {
					Socket s = server.accept();
					clients.add(s);
					new Thread(() -> serve(s)).start();
				} catch (Exception e) {
				}
		});
		t.start();
	}

	public static InimPrevidiaPanel start(int port) throws Exception {
		return new InimPrevidiaPanel(port);
	}

	public static void main(String[] args) throws Exception {
		InimPrevidiaPanel p = start(Integer.parseInt(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("zone"))
				p.zoneAlarm(Integer.parseInt(w[1]));
			else if (w[0].equals("device"))
				p.deviceAlarm(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			else if (w[0].equals("busy"))
				p.busy(w[1].equals("1"));
		}
	}

	public void stop() throws Exception {
		server.close();
		for (Socket s : clients)
			s.close();
	}

	/** Every request gets the exception "device busy" while on. */
	public void busy(boolean on) {
		busy = on;
	}

	public synchronized void zoneAlarm(int z) {
		bit(100, z, 0, true);
		bit(0, 1, 0, true);
	}

	public synchronized void deviceAlarm(int loop, int d) {
		bit(1001 + 120 * (loop - 1), d, 0, true);
		bit(0, 1, 0, true);
	}

	// bit b of the status byte of item n (1-based) in the table at register base: odd items low byte, even high
	private void bit(int base, int n, int b, boolean on) {
		int r = base + (n - 1) / 2, mask = 1 << (b + (n % 2 == 1 ? 0 : 8));
		reg[r] = on ? reg[r] | mask : reg[r] & ~mask;
	}

	private synchronized byte[] pdu(byte[] p) {
		int fc = p[0] & 0xFF, a = (p[1] & 0xFF) << 8 | (p[2] & 0xFF), v = (p[3] & 0xFF) << 8 | (p[4] & 0xFF);
		if (busy)
			return new byte[] { (byte) (fc | 0x80), 6 };
		if (fc == 4) {
			if (v < 1 || v > 125 || a + v > reg.length)
				return new byte[] { (byte) 0x84, 2 };
			byte[] r = new byte[2 + 2 * v];
			r[0] = 4;
			r[1] = (byte) (2 * v);
			for (int i = 0; i < v; i++) {
				r[2 + 2 * i] = (byte) (reg[a + i] >> 8);
				r[3 + 2 * i] = (byte) reg[a + i];
			}
			return r;
		}
		if (fc != 5 || (v != 0 && v != 0xFF00))
			return new byte[] { (byte) (fc | 0x80), 1 };
		boolean on = v != 0;
		if (a >= 100 && a < 1100)
			bit(100, a - 99, 4, on);
		else if (a >= 1100 && a < 1164)
			bit(900, a - 1099, 6, on);
		else if (a >= 5700 && a < 5700 + 240 * 16)
			bit(1001 + 120 * ((a - 5700) / 240), (a - 5700) % 240 + 1, 4, on);
		else if (a >= 21001 && a <= 21003)
			bit(0, 2, a == 21001 ? 3 : a == 21002 ? 1 : 2, on);
		else if (a == 21005 && on)
			for (int r = 0; r < reg.length; r++)
				if (r < 900 || r > 931)
					reg[r] &= ~0x0303;
		return p;
	}

	private void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] h = new byte[7];
				in.readFully(h);
				byte[] p = new byte[((h[4] & 0xFF) << 8 | (h[5] & 0xFF)) - 1];
				in.readFully(p);
				byte[] r = h[6] == 1 ? pdu(p) : new byte[] { (byte) (p[0] | 0x80), 0x0B };
				byte[] f = new byte[7 + r.length];
				System.arraycopy(h, 0, f, 0, 7);
				f[4] = (byte) ((r.length + 1) >> 8);
				f[5] = (byte) (r.length + 1);
				System.arraycopy(r, 0, f, 7, r.length);
				out.write(f);
				out.flush();
			}
		} catch (Exception e) {
		}
	}
}
