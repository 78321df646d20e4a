package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Stands in for a DALI lighting controller: its RAM (0x14000 bytes) over TCP, frames
 * [0x00, 0x7F read | 0x7E write, size, A2, A1, A0, len, data..., ~sum16] answered by [0x01, code, size (0 = 256),
 * body (0xFF for a write), ~sum16]; a frame with a bad sum gets no answer. On the same port, a connection that starts
 * with a letter is its HTTP tools page: GET .../ram?<hex address>,<count> shows RAM as hex, POST .../ram?<hex address>
 * writes the hex body. RAM as the controller keeps it: lamps o1-o4 present (0x2F30), levels at 0x2200 (o2 at 50%),
 * input table at 0x3000 (pointer 0x2F40): device 1 a push-button and a switch, device 2 an occupancy sensor, device 3 a
 * light sensor. A group word (0x2280) takes a level 0-100, or 0x70/0x71 to lock/unlock it (bitmap 0x22A2); the
 * broadcast level (0x22C0) goes to every lamp; the clock (0x2F00, BCD at odd offsets) runs an hour behind.
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.DueluxController <port>; stdin lines
 * "di <device> <bit> <0|1>", "ai <device> <value>", "corrupt <replies>".
 */
public class DueluxController {

	private final byte[] ram = new byte[0x14000];
	private final ServerSocket server;
	private final java.util.List<Socket> clients = new java.util.concurrent.CopyOnWriteArrayList<Socket>();
	private long clockOffset = -3600;
	private int corrupt;

	private DueluxController(int port) throws Exception {
		ram[0x2F30] = 0x0F;
		ram[0x2F40] = 0x30;
		ram[0x2203] = 50;
		ram[0x3000] = 1;
		ram[0x3001] = 2;
		ram[0x3010] = 3;
		ram[0x3020] = 4;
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

	public static DueluxController start(int port) throws Exception {
		return new DueluxController(port);
	}

	public static void main(String[] args) throws Exception {
		DueluxController c = start(Integer.parseInt(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("di"))
				c.input(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3].equals("1"));
			else if (w[0].equals("ai"))
				c.light(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			else if (w[0].equals("corrupt"))
				c.corrupt(Integer.parseInt(w[1]));
		}
	}

	public void stop() throws Exception {
		server.close();
		for (Socket s : clients)
			s.close();
	}

	/** Digital input bit (1-8) of an input device goes on or off. */
	public synchronized void input(int device, int bit, boolean on) {
		int a = 0x2000 + (device - 1) * 2 + 1;
		ram[a] = (byte) (on ? ram[a] | 1 << (bit - 1) : ram[a] & ~(1 << (bit - 1)));
	}

	public synchronized void light(int device, int value) {
		ram[0x2080 + (device - 1) * 2] = (byte) (value >> 8);
		ram[0x2081 + (device - 1) * 2] = (byte) value;
	}

	/** The next replies carry a wrong sum. */
	public synchronized void corrupt(int replies) {
		corrupt = replies;
	}

	public synchronized int level(int lamp) {
		return ram[0x2201 + (lamp - 1) * 2];
	}

	private void serve(Socket s) {
		try (s) {
			PushbackInputStream pin = new PushbackInputStream(s.getInputStream());
			int first = pin.read();
			pin.unread(first);
			if (first == 0)
				frames(new DataInputStream(pin), s.getOutputStream());
			else if (first > 0)
				http(pin, s.getOutputStream());
		} catch (Exception e) {
		}
	}

	private void frames(DataInputStream in, OutputStream out) throws Exception {
		while (true) {
			byte[] h = new byte[3];
			in.readFully(h);
			byte[] f = new byte[3 + (h[2] & 0xFF) + 2];
			System.arraycopy(h, 0, f, 0, 3);
			in.readFully(f, 3, f.length - 3);
			int sum = 0;
			for (int i = 0; i < f.length - 2; i++)
				sum += f[i] & 0xFF;
			if ((~sum & 0xFFFF) != ((f[f.length - 2] & 0xFF) << 8 | (f[f.length - 1] & 0xFF)))
				continue;
			int address = (f[3] & 0xFF) << 16 | (f[4] & 0xFF) << 8 | (f[5] & 0xFF), len = f[6] & 0xFF;
			byte[] body;
			if (f[1] == 0x7F)
				body = read(address, len == 0 ? 256 : len);
			else if (f[1] == 0x7E) {
				write(address, java.util.Arrays.copyOfRange(f, 7, 7 + len));
				body = new byte[] { (byte) 0xFF };
			} else
				continue;
			byte[] r = new byte[3 + body.length + 2];
			r[0] = 0x01;
			r[1] = f[1];
			r[2] = (byte) body.length;
			System.arraycopy(body, 0, r, 3, body.length);
			sum = 0;
			for (int i = 0; i < r.length - 2; i++)
				sum += r[i] & 0xFF;
			synchronized (this) {
				if (corrupt > 0) {
					corrupt--;
					sum++;
				}
			}
			r[r.length - 2] = (byte) (~sum >> 8);
			r[r.length - 1] = (byte) ~sum;
			out.write(r);
			out.flush();
		}
	}

	private synchronized byte[] read(int address, int len) {
		LocalDateTime t = LocalDateTime.now().plusSeconds(clockOffset);
		int[] clock = { t.getHour(), t.getMinute(), t.getSecond(), t.getDayOfWeek().getValue() % 7, t.getDayOfMonth(), t.getMonthValue(), t.getYear() - 2000 };
		for (int i = 0; i < clock.length; i++)
			ram[0x2F01 + 2 * i] = (byte) ((clock[i] / 10) << 4 | clock[i] % 10);
		return java.util.Arrays.copyOfRange(ram, address, address + len);
	}

	private synchronized void write(int address, byte[] data) {
		if (address >= 0x2280 && address < 0x22A0 && data.length == 2 && (data[1] == 0x70 || data[1] == 0x71)) {
			int g = (address - 0x2280) / 2, a = g < 8 ? 0x22A3 : 0x22A2;
			ram[a] = (byte) (data[1] == 0x70 ? ram[a] | 1 << (g % 8) : ram[a] & ~(1 << (g % 8)));
			return;
		}
		System.arraycopy(data, 0, ram, address, data.length);
		if (address == 0x22C0 && data.length == 2)
			for (int l = 0; l < 64; l++)
				if ((ram[0x2F30 + l / 8] & 1 << (l % 8)) != 0)
					ram[0x2201 + 2 * l] = data[1];
		if (address == 0x2F00) {
			int[] v = new int[7];
			for (int i = 0; i < 7; i++)
				v[i] = ((ram[0x2F01 + 2 * i] >> 4) & 0xF) * 10 + (ram[0x2F01 + 2 * i] & 0xF);
			clockOffset = ChronoUnit.SECONDS.between(LocalDateTime.now(), LocalDateTime.of(2000 + v[6], v[5], v[4], v[0], v[1], v[2]));
		}
	}

	private void http(PushbackInputStream in, OutputStream out) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0)
				return;
			head.write(b);
		}
		String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
		String[] req = lines[0].split(" ");
		int length = 0;
		for (String l : lines)
			if (l.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(l.substring(15).trim());
		String body = new String(in.readNBytes(length), StandardCharsets.ISO_8859_1).trim();
		int q = req[1].indexOf("/ram?");
		String status = "200 OK", text = "";
		try {
			String[] a = req[1].substring(q + 5).split(",");
			int address = Integer.parseInt(a[0], 16);
			if (q < 0)
				status = "404 Not Found";
			else if (req[0].equals("POST")) {
				byte[] d = new byte[body.length() / 2];
				for (int i = 0; i < d.length; i++)
					d[i] = (byte) Integer.parseInt(body.substring(2 * i, 2 * i + 2), 16);
				write(address, d);
			} else
				for (byte b : read(address, Integer.parseInt(a[1])))
					text += String.format("%02X", b & 0xFF);
		} catch (Exception e) {
			status = q < 0 ? "404 Not Found" : "400 Bad Request";
		}
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + text.length() + "\r\nConnection: close\r\n\r\n" + text)
				.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
