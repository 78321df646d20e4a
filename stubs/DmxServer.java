package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a DMX512 Ethernet interface with a console input it can merge, as dmxCommandDispatcher,
 * SystemState.dmxBusStatus and dmxMonitor reach it. TCP <port>: the byte 172 asks for the 513 output bytes (start
 * code, 512 levels), 179 for the 513 merge bytes (1 = the console input drives the channel); 171 and 178 are each
 * followed by 513 bytes that set the controller's levels and the merge flags. UDP <port>+1: the datagram [172] is
 * answered with the 513 output bytes. The output of a channel is the console input when merged, else the
 * controller's level.
 */
public class DmxServer {
	private final int[] levels = new int[513], input = new int[513];
	private final boolean[] merge = new boolean[513];
	private final ServerSocket tcp;
	private final DatagramSocket udp;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private volatile boolean open = true;

	public static DmxServer start(int port) throws IOException {
		return new DmxServer(port);
	}

	/** java stubs.DmxServer port; then lines "input <channel> <level>" move the console input. */
	public static void main(String[] args) throws Exception {
		DmxServer d = start(Integer.parseInt(args[0]));
		System.out.println("DmxServer on 127.0.0.1:" + args[0] + " (TCP) and " + (Integer.parseInt(args[0]) + 1) + " (UDP)");
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = r.readLine()) != null;) {
			String[] s = l.trim().split("\\s+");
			if (s.length == 3 && s[0].equals("input"))
				d.input(Integer.parseInt(s[1]), Integer.parseInt(s[2]));
			else
				System.out.println("input <channel> <level>");
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	private DmxServer(int port) throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		tcp = new ServerSocket(port, 10, lo);
		try {
			udp = new DatagramSocket(new InetSocketAddress(lo, port + 1));
		} catch (IOException e) {
			tcp.close();
			throw e;
		}
		daemon(this::accept);
		daemon(this::answer);
	}

	/** The level the interface puts out on a channel (1..512). */
	public synchronized int output(int ch) {
		return merge[ch] ? input[ch] : levels[ch];
	}

	public synchronized boolean merged(int ch) {
		return merge[ch];
	}

	/** Moves the console input of a channel. */
	public synchronized void input(int ch, int level) {
		input[ch] = level & 0xFF;
	}

	/** Sets a channel's level as a controller left it (what the interface reports before anyone connects). */
	public synchronized void level(int ch, int level) {
		levels[ch] = level & 0xFF;
	}

	public void stop() {
		open = false;
		try {
			tcp.close();
		} catch (IOException e) {
		}
		udp.close();
		for (Socket s : clients)
			try {
				s.close();
			} catch (IOException e) {
			}
	}

	private synchronized byte[] frame(boolean flags) {
		byte[] b = new byte[513];
		for (int ch = 1; ch <= 512; ch++)
			b[ch] = (byte) (flags ? (merge[ch] ? 1 : 0) : output(ch));
		return b;
	}

	private synchronized void load(byte[] b, boolean flags) {
		StringBuilder log = new StringBuilder();
		for (int ch = 1; ch <= 512; ch++) {
			int v = b[ch] & 0xFF;
			if (flags ? merge[ch] != (v == 1) : levels[ch] != v)
				log.append(' ').append(ch).append('=').append(v);
			if (flags)
				merge[ch] = v == 1;
			else
				levels[ch] = v;
		}
		if (log.length() > 0)
			System.out.println("DmxServer " + (flags ? "merge" : "levels") + log);
	}

	private void accept() {
		while (open)
			try {
				Socket s = tcp.accept();
				daemon(() -> serve(s));
			} catch (IOException e) {
				// closed
			}
	}

	private void serve(Socket s) {
		clients.add(s);
		try (Socket c = s) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			for (int cmd; open && (cmd = in.read()) != -1;) {
				byte[] b = new byte[513];
				if (cmd == 172 || cmd == 179)
					out.write(frame(cmd == 179));
				else if (cmd == 171 || cmd == 178) {
					in.readFully(b);
					load(b, cmd == 178);
				} else
					break;
				out.flush();
			}
		} catch (IOException e) {
			// the controller went away
		} finally {
			clients.remove(s);
		}
	}

	private void answer() {
		byte[] buf = new byte[16];
		while (open)
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (p.getLength() == 1 && (buf[0] & 0xFF) == 172) {
					byte[] f = frame(false);
					udp.send(new DatagramPacket(f, f.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "DmxServer");
		t.setDaemon(true);
		t.start();
	}
}
