package stubs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for an IRTrans LAN infrared transceiver, on one port number (TCP and UDP, 127.0.0.1):
 * - UDP commands "snd remote,command" send a code of its remote database, "sndccf <hex words>" sends raw CCF
 *   data; each is answered "RESULT OK" or "RESULT ERROR ..." and a sent code is kept in sent().
 * - TCP clients that open with "ASCI" get every IR code the device receives as "**nnnnn RCV_COD remote,command,0,0".
 * - A received code is also relayed as that line by UDP to the relay address, if one is set.
 * receive(remote, command) is a key press on a remote in front of the device (from main: one "remote,command" a
 * line on stdin). When the UDP port is taken (the program's own IRTrans UDP server on this machine), the device
 * relays from another port and takes no UDP commands.
 * Usage: IRTrans <port> [relayPort] [remote,command ...] (the remote database; empty: every code is known).
 */
public class IRTrans {

	private final ServerSocket tcp;
	private final DatagramSocket udp;
	private final boolean commands;
	private final Set<String> database = new TreeSet<String>();
	private final List<String> sent = new CopyOnWriteArrayList<String>();
	private final List<OutputStream> listeners = new CopyOnWriteArrayList<OutputStream>();
	private volatile InetSocketAddress relay;
	private boolean print;

	private IRTrans(int port, List<String> codes) throws Exception {
		tcp = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		DatagramSocket u;
		boolean c = true;
		try {
			u = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		} catch (Exception e) {
			u = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			c = false;
		}
		udp = u;
		commands = c;
		for (String s : codes)
			database.add(s.toLowerCase());
	}

	public static IRTrans start(int port, String... codes) throws Exception {
		final IRTrans d = new IRTrans(port, List.of(codes));
		daemon(() -> d.acceptLoop());
		if (d.commands)
			daemon(() -> d.udpLoop());
		return d;
	}

	public void relayTo(int port) {
		relay = port > 0 ? new InetSocketAddress(InetAddress.getLoopbackAddress(), port) : null;
	}

	/** The codes sent so far: "remote,command" or "ccf <hex>". */
	public List<String> sent() {
		return new ArrayList<String>(sent);
	}

	/** A key press received by the device's IR eye. */
	public void receive(String remote, String command) {
		String body = "RCV_COD " + remote + "," + command + ",0,0";
		byte[] line = String.format("**%05d %s\n", body.length() + 8, body).getBytes(StandardCharsets.ISO_8859_1);
		for (OutputStream o : listeners) {
			try {
				o.write(line);
				o.flush();
			} catch (Exception e) {
				listeners.remove(o);
			}
		}
		InetSocketAddress r = relay;
		if (r != null)
			try {
				udp.send(new DatagramPacket(line, line.length, r));
			} catch (Exception e) {}
	}

	public void close() {
		try { tcp.close(); } catch (Exception e) {}
		udp.close();
		for (OutputStream o : listeners)
			try { o.close(); } catch (Exception e) {}
		listeners.clear();
	}

	private void acceptLoop() {
		try {
			for (;;) {
				final Socket s = tcp.accept();
				daemon(() -> client(s));
			}
		} catch (Exception e) {}
	}

	private void client(Socket s) {
		try {
			InputStream in = s.getInputStream();
			byte[] mode = in.readNBytes(4);
			if (!new String(mode, StandardCharsets.ISO_8859_1).equals("ASCI")) {
				s.close();
				return;
			}
			listeners.add(s.getOutputStream());
			while (in.read() >= 0)
				;
		} catch (Exception e) {}
		try { s.close(); } catch (Exception e) {}
	}

	private void udpLoop() {
		byte[] buf = new byte[4096];
		try {
			for (;;) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				String result = command(new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1).trim());
				byte[] r = ("**" + String.format("%05d", result.length() + 8) + " " + result + "\n").getBytes(StandardCharsets.ISO_8859_1);
				udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
			}
		} catch (Exception e) {}
	}

	private String command(String c) {
		String lc = c.toLowerCase();
		if (lc.startsWith("sndccf ")) {
			String hex = c.substring(7).trim();
			if (!hex.matches("[0-9A-Fa-f]{4}( [0-9A-Fa-f]{4})*") || hex.length() < 19)
				return "RESULT ERROR CCF format";
			sent.add("ccf " + hex);
			if (print)
				System.out.println("IR sent: ccf " + hex);
			return "RESULT OK";
		}
		if (lc.startsWith("snd ")) {
			String[] rc = c.substring(4).trim().split(",");
			if (rc.length != 2)
				return "RESULT ERROR Command format";
			String code = rc[0].trim() + "," + rc[1].trim();
			if (!database.isEmpty() && !database.contains(code.toLowerCase()))
				return "RESULT ERROR Remote/command not found: " + code;
			sent.add(code);
			if (print)
				System.out.println("IR sent: " + code);
			return "RESULT OK";
		}
		return "RESULT ERROR Unknown command";
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		int relay = args.length > 1 && args[1].matches("[0-9]+") ? Integer.parseInt(args[1]) : 0;
		List<String> codes = new ArrayList<String>();
		for (int i = relay > 0 ? 2 : 1; i < args.length; i++)
			codes.add(args[i]);
		IRTrans d = start(port, codes.toArray(new String[0]));
		d.relayTo(relay);
		d.print = true;
		System.out.println("IRTrans stand-in on 127.0.0.1:" + port + (d.commands ? "" : " (UDP port taken: no commands)")
				+ "; type remote,command to receive a key press");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l = in.readLine(); l != null; l = in.readLine()) {
			String[] rc = l.trim().split(",");
			if (rc.length == 2)
				d.receive(rc[0].trim(), rc[1].trim());
		}
		Thread.sleep(Long.MAX_VALUE);
	}
}
