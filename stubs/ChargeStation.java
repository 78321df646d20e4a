package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a GreenUp EV charging station of the newer models behind a Modbus TCP gateway (a MeterGateway.Device
 * at a unit of the stand-in MeterGateway): 96 and 98 have an EV plug, 99 and 105 an EV plug and a domestic socket;
 * 96 and 99 are single-phase (on the grid phase `phase`), 98 and 105 three-phase. With its controller mode on, a plugged
 * vehicle requests a charge and waits until the charge controller authorizes it (coil 0xB006 EV, 0xB00A domestic:
 * writing one acknowledges the request); it then draws min(demand, rated x level %) on its lines, the level (coils
 * 0xB008-0xB009: 0 full, 1 and 2 the reductions levelPercent) set by the controller. Unplugging ends the session:
 * it becomes the last history record (input 0xB02E-0xB048; exception 4 while there is none) and adds to the
 * statistics (0xB026-0xB02D). Registers:
 * - discrete inputs 0xB000 power, 0xB001 controller mode;
 * - input 0xB000: high byte 0x02 EV plugged, 0x20 domestic plugged, 0x01/0x10 their authorization command enabled;
 *   low byte 0x01 station error, 0x02 charge request, 0x04 charging, 0x08 waiting; 0xB001 errors (0x01 power fail,
 *   0x02 low battery, 0x30 EV lock, 0x40 EV current limit, 0x180 control pilot, 0xE00 other, 0x1000 domestic current
 *   limit: the errors of a session are these bits shifted right by 4 in its history record);
 *   0xB008-0xB010 station info (flags, reference, date yyww, serial, rated current, hardware and firmware versions),
 *   0xB011 rated current; 0xB012-0xB014 currents, 0xB015-0xB017 session average, 0xB018-0xB01A session peak
 *   (0.01 A a line), 0xB01B charge, 0xB01D idle, 0xB01F waiting time of the session (s, 32 bits);
 * - coils 0xB000 reset, 0xB006/0xB00A authorizations, 0xB007/0xB00B plugs enabled, 0xB008-0xB009 level;
 * - holding 0xB000-0xB003 the station clock (day/month, year, hour/minute, second/0), which starts an hour off.
 * MainMeter is the site's main meter on the plain map of MeterGateway.Meter: its phase currents are a base load plus
 * what the stations draw.
 * Start: java -cp target/test-classes:target/raldabex.jar stubs.ChargeStation <port> [<unit>=<model> ...]
 * (default 2=98 3=98; unit 1 is the main meter, base load 4 A a phase); stdin lines: "plug <unit> ev|dom [userid]",
 * "unplug <unit>", "full <unit>", "demand <unit> <A>", "error <unit> <bits>", "base <A1> <A2> <A3>".
 */
public class ChargeStation extends MeterGateway.Device {

	private static int serials = 1000;
	public final int model, rated, serial = ++serials; // rated current in 0.01 A
	public final boolean threePhase, dom;
	public volatile int phase = 1;
	public final int[] levelPercent = { 100, 75, 50 };
	public volatile boolean power = true, managed = true;
	public volatile double demand = 32; // A the vehicle would take
	public volatile int errors;
	// state written by the controller
	public volatile boolean evAuth, domAuth, evEnabled = true, domEnabled = true;
	public volatile int level;
	public volatile long clockOffset = -3600000;
	// the session: plug 0 none, 1 EV, 2 domestic
	int plug, sessionErrors;
	boolean chgreq, full;
	String userid;
	long intime, since = System.currentTimeMillis();
	double chgSeconds, idleSeconds, waitSeconds;
	final double[] ampSeconds = new double[3], peak = new double[3];
	// history and statistics
	int[] record;
	long lastId, charges;
	final double[] totalAmpSeconds = new double[2], totalSeconds = new double[2];

	public ChargeStation(int model, int ratedAmps) {
		this.model = model;
		this.rated = ratedAmps * 100;
		threePhase = model == 98 || model == 105;
		dom = model == 99 || model == 105;
	}

	public static void main(String[] args) throws Exception {
		MeterGateway g = MeterGateway.start(Integer.parseInt(args[0]));
		MainMeter meter = g.add(1, new MainMeter());
		java.util.Hashtable<Integer, ChargeStation> units = new java.util.Hashtable<Integer, ChargeStation>();
		String[] defs = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[] { "2=98", "3=98" };
		for (String d : defs)
			units.put(Integer.parseInt(d.split("=")[0]), meter.add(g.add(Integer.parseInt(d.split("=")[0]), new ChargeStation(Integer.parseInt(d.split("=")[1]), 16))));
		System.out.println("ChargeStation on 127.0.0.1:" + args[0] + ": main meter unit 1, stations " + String.join(" ", defs));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null;)
			try {
				String[] w = l.trim().split("\\s+");
				ChargeStation s = w[0].equals("base") ? null : units.get(Integer.parseInt(w[1]));
				switch (w[0]) {
				case "plug": s.plug(w[2].equals("dom"), w.length > 3 ? w[3] : null); break;
				case "unplug": s.unplug(); break;
				case "full": s.setFull(true); break;
				case "demand": s.demand = Double.parseDouble(w[2]); break;
				case "error": s.errors = Integer.decode(w[2]); break;
				case "base": meter.setBase(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])); break;
				}
				System.out.println(s == null ? "base set" : "unit " + w[1] + ": " + s.status() + " " + s.current() + " A level " + s.level);
			} catch (Exception e) {
				System.out.println("? " + e);
			}
	}

	/** A vehicle (or a domestic load) is plugged in; userid: its card, 10 bytes in hex, or null. */
	public synchronized void plug(boolean domestic, String userid) {
		advance();
		plug = domestic && dom ? 2 : 1;
		this.userid = userid;
		chgreq = managed;
		full = false;
		intime = clock();
		chgSeconds = idleSeconds = waitSeconds = 0;
		java.util.Arrays.fill(ampSeconds, 0);
		java.util.Arrays.fill(peak, 0);
		sessionErrors = errors;
	}

	/** The vehicle leaves: its session becomes the last history record. */
	public synchronized void unplug() {
		advance();
		if (plug == 0)
			return;
		int[] r = new int[27];
		lastId++;
		r[0] = (int) (lastId >> 16);
		r[1] = (int) lastId & 0xFFFF;
		for (int i = 0; i < 5; i++)
			r[2 + i] = userid == null ? (i == 0 ? 0x8000 : 0) : Integer.parseInt(userid.substring(4 * i, 4 * i + 4), 16);
		r[7] = (plug == 1 ? 0x01 : 0) | (sessionErrors & 0x01) << 3 | (threePhase ? 0x40 : 0);
		r[8] = sessionErrors >> 4 & 0x1FF;
		time(r, 9, intime);
		time(r, 13, clock());
		for (int i = 0; i < 3; i++) {
			r[17 + i] = (int) Math.round(chgSeconds == 0 ? 0 : 100 * ampSeconds[i] / chgSeconds);
			r[20 + i] = (int) Math.round(100 * peak[i]);
		}
		r[23] = (int) chgSeconds >> 16;
		r[24] = (int) chgSeconds & 0xFFFF;
		r[25] = (int) waitSeconds >> 16;
		r[26] = (int) waitSeconds & 0xFFFF;
		record = r;
		charges++;
		totalAmpSeconds[plug - 1] += ampSeconds[0];
		totalSeconds[plug - 1] += chgSeconds;
		plug = 0;
		chgreq = full = evAuth = domAuth = false; // an authorization lasts a session
	}

	/** The vehicle needs no more current (it stays plugged, idle). */
	public synchronized void setFull(boolean full) {
		advance();
		this.full = full;
	}

	boolean enabled() { return plug == 1 ? evEnabled : domEnabled; }
	boolean charging() { return plug > 0 && power && enabled() && !full && !chgreq && (!managed || (plug == 1 ? evAuth : domAuth)); }
	boolean waiting() { return plug > 0 && power && enabled() && !full && !charging(); }

	public synchronized String status() {
		return charging() ? "charge" : waiting() ? "wait" : plug > 0 ? "idle" : "available";
	}

	/** The current drawn on each line of the station now (A). */
	public synchronized double current() {
		if (!charging())
			return 0;
		return plug == 2 ? Math.min(demand, 16) : Math.min(demand, rated / 100.0 * levelPercent[Math.min(level, 2)] / 100);
	}

	// the current of a line (0-2) of the station
	double line(int i) {
		return i == 0 || (threePhase && plug == 1) ? current() : 0;
	}

	/** The current the station draws on a grid phase (1-3). */
	public synchronized double gridCurrent(int p) {
		for (int i = 0; i < 3; i++)
			if ((threePhase ? i + 1 : phase) == p && line(i) > 0)
				return line(i);
		return 0;
	}

	@Override
	synchronized void advance() {
		long now = System.currentTimeMillis();
		double s = (now - since) / 1000.0;
		since = now;
		if (plug == 0)
			return;
		sessionErrors |= errors;
		if (charging()) {
			chgSeconds += s;
			for (int i = 0; i < 3; i++) {
				ampSeconds[i] += line(i) * s;
				peak[i] = Math.max(peak[i], line(i));
			}
		}
		else if (waiting())
			waitSeconds += s;
		else
			idleSeconds += s;
	}

	long clock() {
		return System.currentTimeMillis() + clockOffset;
	}

	// a time as 4 registers: day/month, year, hour/minute, second/0
	static void time(int[] r, int i, long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		r[i] = c.get(Calendar.DAY_OF_MONTH) << 8 | (c.get(Calendar.MONTH) + 1);
		r[i + 1] = c.get(Calendar.YEAR);
		r[i + 2] = c.get(Calendar.HOUR_OF_DAY) << 8 | c.get(Calendar.MINUTE);
		r[i + 3] = c.get(Calendar.SECOND) << 8;
	}

	@Override
	synchronized byte[] answer(byte[] p) {
		int a = ((p[1] & 0xFF) << 8) | (p[2] & 0xFF);
		if (p[0] == 4 && a >= 0xB02E && a <= 0xB048 && record == null)
			return new byte[] { (byte) 0x84, 4 }; // no history yet
		return super.answer(p);
	}

	@Override
	Integer register(int table, int a) {
		if (table == 3 && a >= 0xB000 && a <= 0xB003) {
			int[] r = new int[4];
			time(r, 0, clock());
			return r[a - 0xB000];
		}
		if (table != 4)
			return null;
		if (a >= 0xB012 && a <= 0xB01A) {
			int i = (a - 0xB012) % 3;
			double v = a < 0xB015 ? line(i) : a < 0xB018 ? (chgSeconds == 0 ? 0 : ampSeconds[i] / chgSeconds) : peak[i];
			return (int) Math.round(100 * v);
		}
		if (a >= 0xB01B && a <= 0xB020) {
			long v = (long) new double[] { chgSeconds, idleSeconds, waitSeconds }[(a - 0xB01B) / 2];
			return (int) ((a - 0xB01B) % 2 == 0 ? v >> 16 : v & 0xFFFF);
		}
		if (a >= 0xB02E && a <= 0xB048)
			return record[a - 0xB02E];
		switch (a) {
		case 0xB000:
			return (plug == 1 ? 0x0200 : plug == 2 ? 0x2000 : 0) | (managed && plug == 1 ? 0x0100 : 0) | (managed && plug == 2 ? 0x1000 : 0)
					| ((errors & 0x03) != 0 ? 0x01 : 0) | (chgreq && plug > 0 ? 0x02 : 0) | (charging() ? 0x04 : 0) | (waiting() ? 0x08 : 0);
		case 0xB001: return errors;
		case 0xB008: return 0x06; // RFID reader, EV plug lock
		case 0xB009: return model;
		case 0xB00A: return 2115;
		case 0xB00B: return serial;
		case 0xB00C: case 0xB011: return rated;
		case 0xB00D: return 0x0102;
		case 0xB00E: return 0;
		case 0xB00F: return 0x0205;
		case 0xB010: return 0x0100;
		case 0xB026: return (int) (charges >> 16);
		case 0xB027: return (int) charges & 0xFFFF;
		case 0xB028: case 0xB029: // average current of the EV and the domestic charges
			int k = a - 0xB028;
			return (int) Math.round(totalSeconds[k] == 0 ? 0 : 100 * totalAmpSeconds[k] / totalSeconds[k]);
		case 0xB02A: case 0xB02B: case 0xB02C: case 0xB02D: // charge time of the EV and the domestic charges
			long t = (long) totalSeconds[(a - 0xB02A) / 2];
			return (int) ((a - 0xB02A) % 2 == 0 ? t >> 16 : t & 0xFFFF);
		}
		return null;
	}

	@Override
	Boolean bit(int table, int a) {
		if (table == 2)
			return a == 0xB000 ? (Boolean) power : a == 0xB001 ? (Boolean) managed : null;
		if (table != 1)
			return null;
		switch (a) {
		case 0xB000: return false;
		case 0xB006: return evAuth;
		case 0xB007: return evEnabled;
		case 0xB008: return (level & 1) != 0;
		case 0xB009: return (level & 2) != 0;
		case 0xB00A: return dom ? (Boolean) domAuth : null;
		case 0xB00B: return dom ? (Boolean) domEnabled : null;
		}
		return null;
	}

	@Override
	boolean writeCoil(int a, boolean on) {
		switch (a) {
		case 0xB000: // reset: errors cleared, authorizations withdrawn, a plugged vehicle requests again
			if (on) {
				errors = 0;
				evAuth = domAuth = false;
				level = 0;
				chgreq = managed && plug > 0;
			}
			return true;
		case 0xB006:
			evAuth = on;
			chgreq &= plug != 1;
			return true;
		case 0xB007: evEnabled = on; return true;
		case 0xB008: level = (level & 2) | (on ? 1 : 0); return true;
		case 0xB009: level = (level & 1) | (on ? 2 : 0); return true;
		case 0xB00A: if (!dom) return false; domAuth = on; chgreq &= plug != 2; return true;
		case 0xB00B: if (!dom) return false; domEnabled = on; return true;
		}
		return false;
	}

	@Override
	boolean writeRegister(int a, int v) {
		if (a < 0xB000 || a > 0xB003)
			return false;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(clock());
		switch (a) {
		case 0xB000: c.set(Calendar.DAY_OF_MONTH, v >> 8); c.set(Calendar.MONTH, (v & 0xFF) - 1); break;
		case 0xB001: c.set(Calendar.YEAR, v); break;
		case 0xB002: c.set(Calendar.HOUR_OF_DAY, v >> 8); c.set(Calendar.MINUTE, v & 0xFF); break;
		case 0xB003: c.set(Calendar.SECOND, v >> 8); c.set(Calendar.MILLISECOND, 0); break;
		}
		clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
		return true;
	}

	/** The site's main meter: the phase currents are the base load plus the stations' currents. */
	public static class MainMeter extends MeterGateway.Meter {
		public final double[] base = { 4, 4, 4 };
		final List<ChargeStation> stations = new CopyOnWriteArrayList<ChargeStation>();

		public MainMeter() {
			super(1, 0);
		}

		public ChargeStation add(ChargeStation s) {
			stations.add(s);
			return s;
		}

		public synchronized void setBase(double a1, double a2, double a3) {
			advance();
			base[0] = a1;
			base[1] = a2;
			base[2] = a3;
		}

		/** The current of a phase (1-3), A. */
		public double phase(int p) {
			double a = base[p - 1];
			for (ChargeStation s : stations)
				a += s.gridCurrent(p);
			return a;
		}

		@Override
		double flowing() {
			return stations == null ? 0 : volts * (phase(1) + phase(2) + phase(3)) * powerFactor;
		}

		@Override
		long[] block(int b) {
			long[] v = super.block(b);
			for (int p = 1; b == 0x0000 && p <= 3; p++)
				v[p - 1] = r(phase(p) * 1000);
			return v;
		}
	}
}
