package com.raldabex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Vector;

// Calendar of timer periods kept in scheduler.ini (working directory), one entry a line:
// id,state,start,name,end  with state 1 (on) or 0 (off), start/end as yyyyMMddHHmm, name the timer name.
// While now is inside [start,end) the timer takes the entry's state; a timer named in the calendar is off
// outside its entries.
public class UserScheduler {

	private static final String FILE = "scheduler.ini";
	private static Vector<String[]> entries = new Vector<String[]>();
	private static long stamp = 0;

	public static synchronized void load() {
		Vector<String[]> v = new Vector<String[]>();
		File f = new File(FILE);
		if (f.isFile()) {
			try {
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) continue;
					String[] e = parse(line);
					if (e == null || e[1].equals("delete") || !e[0].matches("[0-9]+")) raldabex.errorLog("UserScheduler - " + FILE + " format error, line ignored: " + line);
					else v.add(e);
				}
			} catch (Exception e) {
				raldabex.errorLog("UserScheduler - error reading " + FILE + " - " + e);
			}
		}
		entries = v;
		stamp = Math.max(stamp + 1, System.currentTimeMillis());
	}

	// -1 when the name has no entry, else 1 (on) or 0 (off) at this moment.
	public static synchronized int state(String name) {
		String now = new SimpleDateFormat("yyyyMMddHHmm").format(new java.util.Date());
		int state = -1;
		for (String[] e : entries) {
			if (!e[3].equalsIgnoreCase(name)) continue;
			if (state == -1) state = 0;
			if (e[2].compareTo(now) <= 0 && now.compareTo(e[4]) < 0) state = Integer.parseInt(e[1]);
		}
		return state;
	}

	// First line the calendar stamp; the entries follow when the caller's stamp ts is older.
	public static synchronized String read(long ts) {
		StringBuilder sb = new StringBuilder();
		sb.append(stamp).append("\r\n");
		if (ts < stamp) for (String[] e : entries) sb.append(String.join(",", e)).append("\r\n");
		return sb.toString();
	}

	// Adds (id empty or "new"), replaces (known id) or deletes (state "delete") an entry; "ack" or "error".
	public static synchronized String write(String line) {
		String[] e = parse(line.trim());
		if (e == null) return "error";
		int index = -1;
		int max = 0;
		for (int i = 0; i < entries.size(); i++) {
			int id = Integer.parseInt(entries.elementAt(i)[0]);
			if (Integer.toString(id).equals(e[0])) index = i;
			max = Math.max(max, id);
		}
		Vector<String[]> v = new Vector<String[]>(entries);
		if (e[1].equals("delete")) {
			if (index == -1) return "error";
			v.remove(index);
		} else if (e[0].length() == 0 || e[0].equals("new")) {
			e[0] = Integer.toString(max + 1);
			v.add(e);
		} else if (index != -1) v.set(index, e);
		else return "error";
		try {
			StringBuilder sb = new StringBuilder("# id,state,start,name,end\n");
			for (String[] x : v) sb.append(String.join(",", x)).append('\n');
			File tmp = new File(FILE + ".tmp");
			Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), new File(FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception x) {
			raldabex.errorLog("UserScheduler - error writing " + FILE + " - " + x);
			return "error";
		}
		entries = v;
		stamp = Math.max(stamp + 1, System.currentTimeMillis());
		SystemState.haFilesChangeNotify();
		raldabex.messageLog("SCHEDULER: " + String.join(",", e));
		return "ack";
	}

	// Checks and normalizes one line; null when it is malformed.
	private static String[] parse(String line) {
		String[] e = line.split(",", -1);
		if (e.length != 5) return null;
		for (int i = 0; i < 5; i++) e[i] = e[i].trim().toLowerCase();
		if (e[1].equals("on")) e[1] = "1";
		else if (e[1].equals("off")) e[1] = "0";
		if (!e[0].matches("|new|[0-9]{1,9}")) return null;
		if (e[1].equals("delete")) return e[0].matches("[0-9]+") ? e : null;
		if (!e[1].matches("[01]") || !e[3].matches("[a-z0-9_.\\-]+")) return null;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
			f.setLenient(false);
			if (!e[2].matches("[0-9]{12}") || !e[4].matches("[0-9]{12}")) return null;
			f.parse(e[2]);
			f.parse(e[4]);
		} catch (Exception x) {
			return null;
		}
		return e[2].compareTo(e[4]) < 0 ? e : null;
	}
}
