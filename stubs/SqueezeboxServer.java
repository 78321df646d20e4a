package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a Squeezebox (Logitech Media Server) command line interface on TCP (127.0.0.1, default 9090) with
 * its players. Lines are URL-escaped terms "<playerid> <command> ..."; each is answered by the same line with the
 * "?" terms filled in. Player queries: power, mode, sync, remote, album, current_title, playerpref
 * screensavertimeout, sleep, playlist shuffle|repeat, mixer volume, display ? ?. Player commands: power [0|1],
 * play, stop, pause [0|1], mixer volume N|+N|-N, sleep N, playlist shuffle|repeat N, playerpref
 * screensavertimeout N, sync <playerid>|-, button play|pause|stop|power|volup|voldown. "listen 1" subscribes a
 * connection to the executed commands of all players ("<playerid> <command>"); "version ?" answers the version.
 * Each player plays a playlist of three tracks of one album.
 * Usage: SqueezeboxServer <port> [playerid ...] (default one player 00:04:20:00:00:01).
 */
public class SqueezeboxServer {

	static final class Player {
		int power, volume = 50, sleep, shuffle, repeat, screensaver = 30, track;
		String mode = "stop";
		Player sync;
	}

	private static final String[] TRACKS = { "Morning", "Noon", "Night" };
	private final ServerSocket server;
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final List<PrintWriter> listeners = new CopyOnWriteArrayList<PrintWriter>();

	private SqueezeboxServer(int port, String[] ids) throws Exception {
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		for (String id : ids.length == 0 ? new String[] { "00:04:20:00:00:01" } : ids)
			players.put(id, new Player());
	}

	public static SqueezeboxServer start(int port, String... playerIds) throws Exception {
		final SqueezeboxServer s = new SqueezeboxServer(port, playerIds);
		daemon(() -> s.acceptLoop());
		return s;
	}

	public void close() {
		try { server.close(); } catch (Exception e) {}
		for (PrintWriter w : listeners)
			w.close();
		listeners.clear();
	}

	/** Runs one CLI line (as another controller would send it) and returns the answer line. */
	public synchronized String command(String line) {
		String[] t = line.trim().split(" ");
		for (int i = 0; i < t.length; i++)
			t[i] = URLDecoder.decode(t[i], StandardCharsets.UTF_8);
		Player p = players.get(t[0]);
		if (p == null) {
			if (t.length == 2 && t[0].equals("version") && t[1].equals("?"))
				t[1] = "7.9.2";
			return join(t);
		}
		boolean changed = player(p, t);
		String answer = join(t);
		if (changed)
			for (PrintWriter w : listeners)
				w.println(answer);
		return answer;
	}

	// executes a player command or fills in its query; true when it changed the player
	private boolean player(Player p, String[] t) {
		String c = t.length > 1 ? t[1] : "";
		String a = t.length > 2 ? t[2] : null;
		String b = t.length > 3 ? t[3] : null;
		if ("?".equals(a) && t.length == 3) {
			String v;
			switch (c) {
				case "power": v = "" + p.power; break;
				case "mode": v = p.mode; break;
				case "sync": v = syncList(p); break;
				case "remote": v = "0"; break;
				case "album": v = p.power == 1 ? "Day Songs" : ""; break;
				case "current_title": v = p.power == 1 ? TRACKS[p.track] : ""; break;
				case "sleep": v = "" + p.sleep; break;
				default: return false;
			}
			t[2] = v;
			return false;
		}
		if (c.equals("display") && "?".equals(a) && "?".equals(b)) {
			t[2] = p.power == 0 ? "" : p.mode.equals("play") ? "Now Playing (" + (p.track + 1) + " of 3)" : p.mode.equals("pause") ? "Paused" : "Stopped";
			t[3] = p.power == 0 ? "" : TRACKS[p.track];
			return false;
		}
		if ((c.equals("mixer") && "volume".equals(a) || c.equals("playlist") && ("shuffle".equals(a) || "repeat".equals(a))
				|| c.equals("playerpref") && "screensavertimeout".equals(a)) && b != null) {
			int old = a.equals("volume") ? p.volume : a.equals("shuffle") ? p.shuffle : a.equals("repeat") ? p.repeat : p.screensaver;
			if (b.equals("?")) {
				t[3] = "" + old;
				return false;
			}
			int v;
			try {
				v = b.startsWith("+") || b.startsWith("-") ? old + Integer.parseInt(b) : Integer.parseInt(b);
			} catch (NumberFormatException e) {
				return false;
			}
			if (a.equals("volume"))
				p.volume = Math.max(0, Math.min(100, v));
			else if (a.equals("shuffle"))
				p.shuffle = Math.max(0, Math.min(2, v));
			else if (a.equals("repeat"))
				p.repeat = Math.max(0, Math.min(2, v));
			else
				p.screensaver = Math.max(0, v);
			return true;
		}
		if (c.equals("button") && a != null)
			c = a.equals("volup") ? "volup" : a.equals("voldown") ? "voldown" : a;
		switch (c) {
			case "power":
				p.power = a == null ? 1 - p.power : a.equals("1") ? 1 : 0;
				if (p.power == 0)
					p.mode = "stop";
				return true;
			case "play":
				p.power = 1;
				p.mode = "play";
				return true;
			case "stop":
				p.mode = "stop";
				return true;
			case "pause":
				if (!p.mode.equals("stop"))
					p.mode = "1".equals(a) || a == null && p.mode.equals("play") ? "pause" : "play";
				return true;
			case "volup":
			case "voldown":
				p.volume = Math.max(0, Math.min(100, p.volume + (c.equals("volup") ? 5 : -5)));
				return true;
			case "sleep":
				try { p.sleep = Math.max(0, Integer.parseInt(a)); } catch (Exception e) { return false; }
				return true;
			case "sync":
				if (a == null)
					return false;
				p.sync = a.equals("-") ? null : players.get(a) == p ? null : players.get(a);
				return true;
		}
		return false;
	}

	// the other players of p's sync group, comma separated (escaped as one term), or "-"
	private String syncList(Player p) {
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, Player> e : players.entrySet()) {
			Player q = e.getValue();
			if (q != p && (q.sync == p || p.sync == q || p.sync != null && q.sync == p.sync))
				ids.add(e.getKey());
		}
		return ids.isEmpty() ? "-" : String.join(",", ids);
	}

	private static String join(String[] t) {
		StringBuilder sb = new StringBuilder();
		for (String s : t)
			sb.append(sb.length() > 0 ? " " : "").append(URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"));
		return sb.toString();
	}

	private void acceptLoop() {
		try {
			for (;;) {
				final Socket s = server.accept();
				daemon(() -> client(s));
			}
		} catch (Exception e) {}
	}

	private void client(Socket s) {
		PrintWriter out = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(s.getOutputStream(), true);
			for (String l = in.readLine(); l != null; l = in.readLine()) {
				if (l.trim().equals("listen 1")) {
					listeners.add(out);
					out.println("listen 1");
				} else if (l.trim().equals("listen 0")) {
					listeners.remove(out);
					out.println("listen 0");
				} else
					out.println(command(l));
			}
		} catch (Exception e) {}
		listeners.remove(out);
		try { s.close(); } catch (Exception e) {}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		String[] ids = new String[Math.max(0, args.length - 1)];
		System.arraycopy(args, 1, ids, 0, ids.length);
		start(Integer.parseInt(args[0]), ids);
		System.out.println("Squeezebox CLI stand-in on 127.0.0.1:" + args[0]);
		Thread.sleep(Long.MAX_VALUE);
	}
}
