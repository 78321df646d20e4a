/*
 * Keeps named counter and range loggers in a map and their rows in one shared database table.
 * update calls log, which reads the VarSet values, fits or differences the value and inserts level
 * 0 rows. refresh, called hourly, writes the rates files and runs consolidate to fold old rows
 * into hour, day and month rows. query merges rows of every level for the CSV, statistics and JSON
 * readers. Each instance's methods lock on that instance, so logging, consolidation and reads of
 * one logger do not interleave, and db() creates the table on first use.
 */
package com.raldabex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONObject;

// Counter and range dataloggers (DataLoggers in raldabex.ini), fed by the events DATALOGGER actions and kept in
// the database table "dataloggers". Level 0 holds each logged value, levels 1, 2 and 3 the hour, day and month
// consolidations of older data. A counter logs the increments of a growing reading, a range logger the values.
// Each row also keeps the values of the logger's VarSet variables, so totals can be split by them (e.g. tariffs).
public class DataLogger {

	public static String csvSeparator = ",";
	/**
	 * The index is the value of the level column. "year" (4) is only a grouping for reads: no
	 * shown path stores a level above 3.
	 */
	private static final String[] LEVELS = { "log", "hour", "day", "month", "year" };
	private static final String TIME = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Keys are lower-cased names, and insertion order is kept, so list(null) and getInstancesNames
	 * follow configuration order. Adding the same id again replaces the logger.
	 */
	private static final LinkedHashMap<String, DataLogger> instances = new LinkedHashMap<String, DataLogger>();
	private static int consolidationIntervalHours = 1;
	/**
	 * Starts at 0, so the first refresh consolidates at once.
	 */
	private static long consolidationTime = 0;
	private static boolean tableReady = false;

	private final String name;
	private final boolean counter;
	private int decimals = 2;
	private double resolution = 1;
	private String[] vars = new String[0];
	private int dayHour = 0; // hour at which days (and months) begin for the day consolidation
	private double maxDelta = 0, upperLimit = 0, range = 0;
	private Double origin = 0.0; // null = AVERAGE
	private String outOfRange = "clamp";
	private boolean separateCharts = false, slotAlign = false;
	private String ratesLogFile = "";
	private int[] days = { 0, 7, 62, 730 }; // days before: delete (0 = never), hour, day, month consolidation
	private Double last = null; // last reading (counter) or value (range)
	private long lastTime = 0;
	/**
	 * lo and hi are the current range window. sum and samples total the fitted values for the
	 * AVERAGE origin; they live only in memory, so they restart from zero after a restart or
	 * clear.
	 */
	private double lo, hi, sum;
	private long samples = 0;
	/**
	 * True once lo and hi hold the fixed-origin window. Setting Range or Origin, or clear, resets
	 * it so the next fit rebuilds the window.
	 */
	private boolean window = false;

	private DataLogger(String name, boolean counter) {
		this.name = name.toLowerCase();
		this.counter = counter;
	}

	// Configuration

	public static void setCsvSeparator(String separator) {
		csvSeparator = separator;
	}

	public static void setConsolidationExecutionInterval(int hours) {
		// A value below 1 is raised to 1, so consolidation never runs more than once an hour.
		consolidationIntervalHours = Math.max(1, hours);
	}

	public static void addCounterDatalogger(String id, String decimals, String resolution, String varSet, String hourInterval, String hourConsolidationFactor, String maxDelta, String upperLimit, String separateCharts, String slotAlign, String ratesLogFile) throws Exception {
		DataLogger d = new DataLogger(id, true);
		d.configure(new String[] { "Decimals", decimals, "Resolution", resolution, "VarSet", varSet, "HourInterval", hourInterval,
				"HourConsolidationFactor", hourConsolidationFactor, "CounterMaxDelta", maxDelta, "CounterUpperLimit", upperLimit,
				"SeparateCharts", separateCharts, "SlotAlign", slotAlign, "RatesLogFile", ratesLogFile });
		synchronized (instances) { instances.put(d.name, d); }
	}

	public static void addRangeDatalogger(String id, String decimals, String resolution, String varSet, String hourInterval, String hourConsolidationFactor, String counterRange, String counterOrigin, String outOfRangeMode) throws Exception {
		DataLogger d = new DataLogger(id, false);
		d.configure(new String[] { "Decimals", decimals, "Resolution", resolution, "VarSet", varSet, "HourInterval", hourInterval,
				"HourConsolidationFactor", hourConsolidationFactor, "Range", counterRange, "Origin", counterOrigin, "OutOfRangeMode", outOfRangeMode });
		synchronized (instances) { instances.put(d.name, d); }
	}

	public static void setConsolidationDays(String id, String daysBeforeDelete, String daysBeforeMonth, String daysBeforeDay, String daysBeforeHour) {
		try {
			get(id).configure(new String[] { "DaysBeforeDelete", daysBeforeDelete, "DaysBeforeMonthConsolidation", daysBeforeMonth,
					"DaysBeforeDayConsolidation", daysBeforeDay, "DaysBeforeHourConsolidation", daysBeforeHour });
		} catch (Exception e) {
			raldabex.errorLog("DataLogger - unknown datalogger [" + id + "]");
		}
	}

	// The parameters of raldabex.ini (DataLoggers.<id>.<param>), also settable by the events "options" action.
	public static void setOptions(String name, String param, String value) throws Exception {
		get(name).set(param, value);
	}

	public static String[] getInstancesNames() {
		synchronized (instances) {
			// Gives null, not an empty array, when no logger is configured.
			return instances.isEmpty() ? null : instances.keySet().toArray(new String[0]);
		}
	}

	private void configure(String[] params) {
		for (int i = 0; i < params.length; i += 2) {
			// Null or blank values are skipped, so the defaults stay. A bad value is logged and
			// ignored, and the other parameters are still applied.
			if (params[i + 1] == null || params[i + 1].trim().length() == 0) continue;
			try {
				set(params[i], params[i + 1]);
			} catch (Exception e) {
				raldabex.errorLog("Error reading configuration file: DataLoggers." + name + "." + params[i] + " - format error, ignored");
			}
		}
	}

	/**
	 * Synchronized with log and consolidate, so a change made through setOptions never lands
	 * midway through them. The parameter name is case-insensitive and the value is trimmed.
	 */
	private synchronized void set(String param, String value) throws Exception {
		String v = value.trim();
		String p = param.toLowerCase();
		switch (p) {
			case "decimals": decimals = bounded(Integer.parseInt(v), 0, 12); break;
			case "resolution": resolution = Double.parseDouble(v); if (resolution <= 0) throw new Exception(); break;
			// Runs of spaces, commas and semicolons separate names: "a, b;c" gives a, b and c.
			case "varset": vars = v.length() == 0 ? new String[0] : v.split("[ ,;]+"); break;
			case "hourinterval": dayHour = bounded(Integer.parseInt(v), 0, 23); break;
			// HourConsolidationFactor is an alias of DaysBeforeHourConsolidation and sets the same
			// days[1].
			case "hourconsolidationfactor":
			case "daysbeforehourconsolidation": days[1] = bounded(Integer.parseInt(v), 0, 100000); break;
			case "daysbeforedayconsolidation": days[2] = bounded(Integer.parseInt(v), 0, 100000); break;
			case "daysbeforemonthconsolidation": days[3] = bounded(Integer.parseInt(v), 0, 100000); break;
			case "daysbeforedelete": days[0] = bounded(Integer.parseInt(v), 0, 100000); break;
			case "countermaxdelta": maxDelta = Double.parseDouble(v); break;
			case "counterupperlimit": upperLimit = Double.parseDouble(v); break;
			case "separatecharts": separateCharts = Boolean.parseBoolean(v); break;
			case "slotalign": slotAlign = Boolean.parseBoolean(v); break;
			case "rateslogfile": ratesLogFile = v; break;
			case "range": range = Double.parseDouble(v); window = false; break;
			case "origin": origin = v.equalsIgnoreCase("average") ? null : Double.valueOf(v); window = false; break;
			case "outofrangemode":
				// The whole lower-cased value must be one of the three modes, or the parameter is
				// rejected.
				if (!v.toLowerCase().matches("clamp|ratchet|increase")) throw new Exception();
				outOfRange = v.toLowerCase();
				break;
			default: throw new Exception("unknown parameter " + param);
		}
	}

	/**
	 * Values outside [min, max] are rejected rather than clamped; configure reports them as a
	 * format error.
	 */
	private static int bounded(int v, int min, int max) throws Exception {
		if (v < min || v > max) throw new Exception();
		return v;
	}

	private static DataLogger get(String name) throws Exception {
		DataLogger d;
		synchronized (instances) { d = instances.get(name.toLowerCase()); }
		if (d == null) throw new Exception("unknown datalogger " + name);
		return d;
	}

	private static Vector<DataLogger> list(String[] names) throws Exception {
		Vector<DataLogger> v = new Vector<DataLogger>();
		// A null list means every logger. Any unknown name throws, so the whole call fails before
		// anything is written.
		if (names == null) synchronized (instances) { v.addAll(instances.values()); }
		else for (String n : names) v.add(get(n));
		return v;
	}

	// Logging

	public static void update(String name, Double value) throws Exception {
		// Null, NaN and infinite values are refused. The value is stored in units of resolution:
		// 10 with resolution 0.5 is logged as 20.
		if (value == null || value.isNaN() || value.isInfinite()) throw new Exception("no value");
		DataLogger d = get(name);
		d.log(value / d.resolution, System.currentTimeMillis());
	}

	public static void clear(String name) throws Exception {
		DataLogger d = get(name);
		synchronized (d) {
			// Deletes the rows of every level and resets the in-memory state. The next log then
			// finds no baseline, so a counter starts again with a zero increment.
			PreparedStatement ps = db().prepareStatement("delete from dataloggers where name=?");
			ps.setString(1, d.name);
			ps.execute();
			ps.close();
			d.last = null;
			d.window = false;
			d.samples = 0;
			d.sum = 0;
		}
	}

	private synchronized void log(double v, long now) throws Exception {
		String vs = varValues();
		// After a restart or clear, the last reading is taken from the newest stored row. With an
		// empty table last stays null.
		if (last == null) baseline();
		if (!counter) {
			v = fit(v);
			insert(0, now, vs, new double[] { 1, v, v, v, v });
		} else if (last == null) {
			// First counter reading: the increment is 0, and the reading is kept so the next call
			// has a base to subtract from.
			insert(0, now, vs, new double[] { 1, 0, 0, 0, v });
		} else {
			// Example: with CounterUpperLimit 10000 and resolution 1, last 9990 and v 5 give -9985
			// + 10000 = 15. Without an upper limit the increment is v itself, 5, as after a reset
			// to zero.
			double delta = v - last;
			if (delta < 0) delta = upperLimit > 0 ? delta + upperLimit / resolution : v; // register rolled over, or reset
			// At least 1 second, so two readings in the same millisecond never divide by zero. The
			// limit is a rate per second in original units: with CounterMaxDelta 10, an increment
			// of 100 in 5 s is 20/s and is logged as 0, though the reading still advances.
			double seconds = Math.max(1, (now - lastTime) / 1000.0);
			if (maxDelta > 0 && delta * resolution / seconds > maxDelta) {
				raldabex.errorLog("DataLogger [" + name + "] - increment over CounterMaxDelta ignored: " + delta);
				delta = 0;
			}
			long t = lastTime;
			// with SlotAlign the increment is shared among the hour slots it spans
			while (slotAlign && t < now) {
				long next = slotStart(1, t) + 3600000L;
				if (next >= now) break;
				double part = delta * (next - t) / (now - lastTime);
				// Stamped one millisecond before the slot boundary, so slotStart places the part
				// in the hour it belongs to.
				insert(0, next - 1, vs, new double[] { 1, part, part, part, v });
				t = next;
			}
			// When no time has passed, the whole increment goes into the final row.
			double part = slotAlign && now > lastTime ? delta * (now - t) / (now - lastTime) : delta;
			insert(0, now, vs, new double[] { 1, part, part, part, v });
		}
		// For a range logger this is the fitted value, not the raw one.
		last = v;
		lastTime = now;
	}

	// Range: values outside the window [origin, origin+range] are clamped, move the window (ratchet) or widen
	// it (increase). With origin AVERAGE the window is centred on the average of the values logged so far.
	private double fit(double v) {
		// A range of 0 turns the window off; the value is still counted toward the average.
		if (range > 0) {
			if (origin == null) {
				double a = samples > 0 ? sum / samples : v;
				lo = a - range / 2;
				hi = a + range / 2;
			} else if (!window) {
				lo = origin;
				hi = origin + range;
				window = true;
			}
			// Example with window 0 to 10 and value 13: ratchet shifts the window to 3 to 13 and
			// keeps 13; increase widens it to 0 to 13 and sets range to 13; clamp logs 10.
			if (v < lo || v > hi) {
				if (outOfRange.equals("ratchet")) {
					double shift = v < lo ? v - lo : v - hi;
					lo += shift;
					hi += shift;
				} else if (outOfRange.equals("increase")) {
					lo = Math.min(lo, v);
					hi = Math.max(hi, v);
					range = hi - lo;
				} else v = Math.max(lo, Math.min(hi, v));
			}
		}
		sum += v;
		samples++;
		return v;
	}

	private String varValues() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < vars.length; i++) {
			// A "$" is added when the name lacks one. An unknown variable gives an empty field:
			// tariff = 1 and a missing zone give "1,".
			String value = SystemState.varGet(vars[i].startsWith("$") ? vars[i] : "$" + vars[i]);
			if (i > 0) sb.append(',');
			sb.append(value == null ? "" : value);
		}
		return sb.toString();
	}

	// the last reading or value, from the database after a restart
	private void baseline() throws Exception {
		// Takes the reading of the newest row of any level. For range rows the reading equals the
		// value, and a consolidated row keeps the latest reading it merged.
		PreparedStatement ps = db().prepareStatement("select reading, time from dataloggers where name=? order by time desc limit 1");
		ps.setString(1, name);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			last = rs.getDouble(1);
			lastTime = rs.getLong(2);
		}
		rs.close();
		ps.close();
	}

	// Database

	private static synchronized Connection db() throws Exception {
		Connection c = SystemState.getRaldabexDBConnection();
		if (!tableReady) {
			Statement s = c.createStatement();
			try { s.execute("create cached table dataloggers (name varchar(256) not null, level int not null, time bigint not null, vars varchar(4096) not null, samples int, value double, minv double, maxv double, reading double)"); } catch (Exception e) {}
			try { s.execute("create index dataloggers_idx on dataloggers (name, level, time)"); } catch (Exception e) {}
			s.close();
			tableReady = true;
		}
		return c;
	}

	// a = { samples, value, min, max, reading }
	private void insert(int level, long time, String vs, double[] a) throws Exception {
		PreparedStatement ps = db().prepareStatement("insert into dataloggers (name, level, time, vars, samples, value, minv, maxv, reading) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
		ps.setString(1, name);
		ps.setInt(2, level);
		ps.setLong(3, time);
		ps.setString(4, vs);
		// Samples are stored as an int, so the double is truncated.
		ps.setInt(5, (int) a[0]);
		for (int i = 1; i < 5; i++) ps.setDouble(i + 5, a[i]);
		ps.execute();
		ps.close();
	}

	// Removes the row with this key and returns it (null if none).
	private double[] take(int level, long time, String vs) throws Exception {
		PreparedStatement ps = db().prepareStatement("select samples, value, minv, maxv, reading from dataloggers where name=? and level=? and time=? and vars=?");
		ps.setString(1, name);
		ps.setInt(2, level);
		ps.setLong(3, time);
		ps.setString(4, vs);
		ResultSet rs = ps.executeQuery();
		double[] a = null;
		if (rs.next()) a = new double[] { rs.getInt(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4), rs.getDouble(5) };
		rs.close();
		ps.close();
		if (a != null) {
			ps = db().prepareStatement("delete from dataloggers where name=? and level=? and time=? and vars=?");
			ps.setString(1, name);
			ps.setInt(2, level);
			ps.setLong(3, time);
			ps.setString(4, vs);
			ps.execute();
			ps.close();
		}
		return a;
	}

	/**
	 * Samples and value add up, min and max combine, and the reading of the later row wins. The
	 * first array is cloned, so later merges do not change the caller's array.
	 */
	private static void merge(TreeMap<String, double[]> map, String key, double[] a) {
		double[] m = map.get(key);
		if (m == null) map.put(key, a.clone());
		else {
			m[0] += a[0];
			m[1] += a[1];
			m[2] = Math.min(m[2], a[2]);
			m[3] = Math.max(m[3], a[3]);
			m[4] = a[4]; // rows are read in time order: the latest reading stays
		}
	}

	// Start of the hour (1), day (2), month (3) or year (4) slot that holds t.
	private long slotStart(int level, long t) {
		// Level 0 returns t unchanged, so grouping by level 0 keeps each row apart.
		if (level == 0) return t;
		Calendar c = Calendar.getInstance();
		// Days and months begin at HourInterval in the default time zone. Example with dayHour 6:
		// a row at 05:00 on the 3rd is shifted to 23:00 on the 2nd, so its day slot starts at
		// 06:00 on the 2nd.
		c.setTimeInMillis(level >= 2 ? t - dayHour * 3600000L : t);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		if (level >= 3) c.set(Calendar.DAY_OF_MONTH, 1);
		if (level >= 4) c.set(Calendar.MONTH, 0);
		if (level >= 2) c.set(Calendar.HOUR_OF_DAY, dayHour);
		return c.getTimeInMillis();
	}

	// Rows of every level in [from,to), added up by slot of the given level and by variable values.
	// Keys are "<time>\n<vars>" in time order.
	private TreeMap<String, double[]> query(long from, long to, int group) throws Exception {
		TreeMap<String, double[]> map = new TreeMap<String, double[]>();
		PreparedStatement ps = db().prepareStatement("select time, vars, samples, value, minv, maxv, reading from dataloggers where name=? and time>=? and time<? order by time");
		ps.setString(1, name);
		ps.setLong(2, from);
		ps.setLong(3, to);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			// The time is zero-padded to 16 digits, so the string order of the keys follows time.
			// Different variable values give separate entries for the same slot.
			merge(map, String.format("%016d\n%s", slotStart(group, rs.getLong(1)), rs.getString(2)),
					new double[] { rs.getInt(3), rs.getDouble(4), rs.getDouble(5), rs.getDouble(6), rs.getDouble(7) });
		}
		rs.close();
		ps.close();
		return map;
	}

	// Moves old rows up one level at a time and deletes those older than DaysBeforeDelete.
	private synchronized void consolidate(long now) throws Exception {
		// Each level takes the rows of the level below that are older than the cut. Levels run
		// from 1 to 3, so rows just moved to hours can move on to days in the same run if they are
		// old enough.
		for (int level = 1; level <= 3; level++) {
			if (days[level] <= 0) continue;
			// The cut is aligned to a slot start of the target level, so only whole slots are
			// merged. With 7 days, rows before the hour that began 7 days ago move to hour rows.
			long cut = slotStart(level, now - days[level] * 86400000L);
			TreeMap<String, double[]> map = new TreeMap<String, double[]>();
			PreparedStatement ps = db().prepareStatement("select time, vars, samples, value, minv, maxv, reading from dataloggers where name=? and level=? and time<? order by time");
			ps.setString(1, name);
			ps.setInt(2, level - 1);
			ps.setLong(3, cut);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				merge(map, String.format("%016d\n%s", slotStart(level, rs.getLong(1)), rs.getString(2)),
						new double[] { rs.getInt(3), rs.getDouble(4), rs.getDouble(5), rs.getDouble(6), rs.getDouble(7) });
			}
			rs.close();
			ps.close();
			if (map.isEmpty()) continue;
			for (Map.Entry<String, double[]> e : map.entrySet()) {
				String[] k = e.getKey().split("\n", 2);
				long time = Long.parseLong(k[0]);
				TreeMap<String, double[]> m = new TreeMap<String, double[]>();
				// A row already stored for that slot and those variable values is merged in, so
				// repeated runs add to it instead of duplicating it.
				double[] old = take(level, time, k[1]);
				if (old != null) merge(m, "", old);
				merge(m, "", e.getValue());
				insert(level, time, k[1], m.get(""));
			}
			// The source rows are deleted only after all merged rows are inserted; an exception
			// before this point leaves them in place.
			ps = db().prepareStatement("delete from dataloggers where name=? and level=? and time<?");
			ps.setString(1, name);
			ps.setInt(2, level - 1);
			ps.setLong(3, cut);
			ps.execute();
			ps.close();
		}
		// Deletion covers every level. With a DaysBeforeDelete of 0 nothing is deleted.
		if (days[0] > 0) {
			PreparedStatement ps = db().prepareStatement("delete from dataloggers where name=? and time<?");
			ps.setString(1, name);
			ps.setLong(2, now - days[0] * 86400000L);
			ps.execute();
			ps.close();
		}
	}

	// Hourly (main loop): rates log files, then consolidation every DataLoggerConsolidationExecutionInterval hours.
	public static void refresh() throws Exception {
		long now = System.currentTimeMillis();
		for (DataLogger d : list(null)) {
			// Only counters with a RatesLogFile write rates; an error in one logger is logged and
			// the others still run.
			if (!d.counter || d.ratesLogFile.length() == 0) continue;
			try {
				synchronized (d) { d.ratesLog(now); }
			} catch (Exception e) {
				raldabex.errorLog("DataLogger [" + d.name + "] - rates log error - " + e);
			}
		}
		// One minute of slack lets an hourly call that comes slightly early still consolidate:
		// with an interval of 1 it runs after 59 minutes.
		if (now - consolidationTime < consolidationIntervalHours * 3600000L - 60000L) return;
		consolidationTime = now;
		for (DataLogger d : list(null)) {
			try {
				d.consolidate(now);
			} catch (Exception e) {
				raldabex.errorLog("DataLogger [" + d.name + "] - consolidation error - " + e);
			}
		}
	}

	// Appends the increments of the last whole hour, by variable values, to <RatesLogFile><yyyyMM>.csv
	private void ratesLog(long now) throws Exception {
		// Example: at 14:25, to is 14:00 and from is 13:00. The month in the file name comes from
		// from, so the run at 00:10 on a month's first day appends to the previous month's file.
		long to = slotStart(1, now);
		long from = slotStart(1, to - 1);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, double[]> e : query(from, to, 1).entrySet()) {
			String[] k = e.getKey().split("\n", 2);
			// One line per set of variable values, holding the total increment (value) of the
			// hour. Rates files get no header.
			sb.append(csvLine(new String[] { new SimpleDateFormat(TIME).format(from), k[1], number(e.getValue()[1]) }));
		}
		if (sb.length() > 0) append(ratesLogFile + new SimpleDateFormat("yyyyMM").format(from) + ".csv", null, sb.toString());
	}

	// Files

	// Appends a line with the current value of each logger, after a header when the file is new.
	public static void saveLog(String[] names, String path, boolean timestamp) throws Exception {
		Vector<DataLogger> v = list(names);
		String[] header = new String[v.size() + (timestamp ? 1 : 0)];
		String[] line = new String[header.length];
		int i = 0;
		if (timestamp) {
			header[0] = "time";
			line[0] = new SimpleDateFormat(TIME).format(new java.util.Date());
			i = 1;
		}
		for (DataLogger d : v) {
			synchronized (d) {
				// A logger with no update since start shows its last stored reading, or an empty
				// field if it has none.
				if (d.last == null) d.baseline();
				header[i] = d.name;
				line[i++] = d.last == null ? "" : d.number(d.last);
			}
		}
		// The header is written only when the file does not exist yet.
		append(path, csvLine(header), csvLine(line));
	}

	// Writes the totals (counter) or averages (range), minimum and maximum of the current hour, day, month and year.
	public static void saveStat(String[] names, String path) throws Exception {
		StringBuilder sb = new StringBuilder(csvLine(new String[] { "name", "type", "period", "time", "vars", "samples", "value", "min", "max" }));
		long now = System.currentTimeMillis();
		SimpleDateFormat f = new SimpleDateFormat(TIME);
		for (DataLogger d : list(names)) {
			for (int g = 1; g <= 4; g++) {
				// Each slot runs from the start of the current hour, day, month or year up to now;
				// the end is now + 1 because query excludes it.
				for (Map.Entry<String, double[]> e : d.query(d.slotStart(g, now), now + 1, g).entrySet()) {
					String[] k = e.getKey().split("\n", 2);
					double[] a = e.getValue();
					sb.append(csvLine(new String[] { d.name, d.counter ? "counter" : "range", LEVELS[g], f.format(Long.parseLong(k[0])), k[1],
							Integer.toString((int) a[0]), d.number(d.counter ? a[1] : a[1] / a[0]), d.number(a[2]), d.number(a[3]) }));
				}
			}
		}
		write(path, sb.toString());
	}

	public static void CSVWrite(String[] names, String path) throws Exception {
		CSVWrite(names, 0, 0, path, null);
	}

	// from/to as yyyyMMddHHmmss (0 = no limit). Without groupby every row is written (the format CSVRead reads);
	// with groupby (hour, day, month, year) the totals (counter) or averages (range) of each slot.
	public static void CSVWrite(String[] names, long from, long to, String path, String groupby) throws Exception {
		SimpleDateFormat p = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat f = new SimpleDateFormat(TIME);
		long start = from == 0 ? 0 : p.parse(Long.toString(from)).getTime();
		// A limit of 0 becomes 0 for from and Long.MAX_VALUE for to; query excludes the end time.
		long end = to == 0 ? Long.MAX_VALUE : p.parse(Long.toString(to)).getTime();
		int group = groupby == null ? 0 : level(groupby);
		StringBuilder sb = new StringBuilder();
		if (group == 0) {
			sb.append(csvLine(new String[] { "name", "level", "time", "vars", "samples", "value", "min", "max", "reading" }));
			for (DataLogger d : list(names)) {
				synchronized (d) {
					PreparedStatement ps = db().prepareStatement("select level, time, vars, samples, value, minv, maxv, reading from dataloggers where name=? and time>=? and time<? order by time, level");
					ps.setString(1, d.name);
					ps.setLong(2, start);
					ps.setLong(3, end);
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						// Times keep their milliseconds and values are written unrounded, so
						// CSVRead restores the same keys and numbers.
						sb.append(csvLine(new String[] { d.name, LEVELS[rs.getInt(1)], new SimpleDateFormat(TIME + ".SSS").format(rs.getLong(2)), rs.getString(3), Integer.toString(rs.getInt(4)),
								Double.toString(rs.getDouble(5)), Double.toString(rs.getDouble(6)), Double.toString(rs.getDouble(7)), Double.toString(rs.getDouble(8)) }));
					}
					rs.close();
					ps.close();
				}
			}
		} else {
			sb.append(csvLine(new String[] { "name", "groupby", "time", "vars", "samples", "value", "min", "max" }));
			for (DataLogger d : list(names)) {
				synchronized (d) {
					for (Map.Entry<String, double[]> e : d.query(start, end, group).entrySet()) {
						String[] k = e.getKey().split("\n", 2);
						double[] a = e.getValue();
						sb.append(csvLine(new String[] { d.name, LEVELS[group], f.format(Long.parseLong(k[0])), k[1], Integer.toString((int) a[0]),
								d.number(d.counter ? a[1] : a[1] / a[0]), d.number(a[2]), d.number(a[3]) }));
					}
				}
			}
		}
		write(path, sb.toString());
	}

	// Reads rows written by CSVWrite (without groupby) for the named loggers. A row whose key (level, time,
	// variable values) exists already is skipped, or replaces it when overwrite is set.
	public static void CSVRead(String[] names, String path, boolean overwrite) throws Exception {
		Vector<DataLogger> v = list(names);
		SimpleDateFormat f = new SimpleDateFormat(TIME);
		int n = 0;
		for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
			String[] c = csvSplit(line);
			// Skips the header and any line that does not split into 9 fields. Names are compared
			// in lower case, and rows of loggers not listed are ignored.
			if (c.length != 9 || c[0].equals("name")) continue;
			for (DataLogger d : v) {
				if (!d.name.equals(c[0].toLowerCase())) continue;
				int level = level(c[1]);
				// level throws for an unknown period; "year" is refused here because no row is
				// stored at that level.
				if (level > 3) throw new Exception("level error: " + line);
				// Times are accepted with or without milliseconds.
				long time = (c[2].indexOf('.') >= 0 ? new SimpleDateFormat(TIME + ".SSS") : f).parse(c[2]).getTime();
				double[] a = { Integer.parseInt(c[4]), Double.parseDouble(c[5]), Double.parseDouble(c[6]), Double.parseDouble(c[7]), Double.parseDouble(c[8]) };
				synchronized (d) {
					double[] old = d.take(level, time, c[3]);
					// take removes the stored row; with overwrite off the old one is put back.
					// Either way one row per key remains, and n counts it.
					d.insert(level, time, c[3], old != null && !overwrite ? old : a);
				}
				n++;
			}
		}
		raldabex.messageLog("DataLogger - " + n + " rows read from " + path);
	}

	private static int level(String name) throws Exception {
		for (int i = 0; i < LEVELS.length; i++) if (LEVELS[i].equalsIgnoreCase(name)) return i;
		throw new Exception("unknown period " + name);
	}

	private static String csvLine(String[] fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) sb.append(csvSeparator);
			String s = fields[i];
			// A field holding the separator, a quote or a newline is quoted, with quotes doubled:
			// a"b becomes "a""b".
			if (s.contains(csvSeparator) || s.contains("\"") || s.contains("\n")) s = "\"" + s.replace("\"", "\"\"") + "\"";
			sb.append(s);
		}
		return sb.append("\r\n").toString();
	}

	/**
	 * Reverses csvLine: a doubled quote inside quotes gives one quote, and separators inside
	 * quotes stay in the field.
	 */
	private static String[] csvSplit(String line) {
		ArrayList<String> l = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c != '"') sb.append(c);
				else if (i + 1 < line.length() && line.charAt(i + 1) == '"') sb.append(line.charAt(++i));
				else quoted = false;
			} else if (c == '"') quoted = true;
			else if (line.startsWith(csvSeparator, i)) {
				l.add(sb.toString());
				sb.setLength(0);
			} else sb.append(c);
		}
		l.add(sb.toString());
		return l.toArray(new String[0]);
	}

	private static void write(String path, String data) throws Exception {
		File f = new File(path);
		// Parent directories are created as needed; write replaces the whole file, append adds to
		// its end.
		if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(f.toPath(), data.getBytes(StandardCharsets.UTF_8));
	}

	private static void append(String path, String header, String data) throws Exception {
		File f = new File(path);
		if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
		boolean exists = f.isFile();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
			if (!exists && header != null) w.write(header);
			w.write(data);
		}
	}

	private String number(double v) {
		// NaN and infinity give an empty field; jsonNumber turns it into null.
		if (Double.isNaN(v) || Double.isInfinite(v)) return "";
		// BigDecimal(double) takes the exact binary value before HALF_UP rounding: 2.675 with 2
		// decimals gives 2.67, because the stored double lies just below 2.675.
		return new BigDecimal(v).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	// Web

	// path "<name>[*<from>[*<to>[*<groupby>]]]" with from/to as yyyyMMddHHmm (default the last 24 hours) and
	// groupby hour, day, month or year (default from the span). An empty name gives the current value of every logger.
	public static String JSONStateGet(String session, String user, String path) throws Exception {
		// Fields are split on "*"; an empty name, or a path that is empty or only stars, lists
		// every logger.
		String[] sa = path.split("[*]");
		StringBuilder sb = new StringBuilder();
		if (sa.length == 0 || sa[0].length() == 0) {
			sb.append("{\"dataloggers\":[");
			boolean sep = false;
			for (DataLogger d : list(null)) {
				synchronized (d) {
					if (d.last == null) d.baseline();
					if (sep) sb.append(','); else sep = true;
					sb.append("{\"name\":").append(JSONObject.quote(d.name)).append(",\"type\":\"").append(d.counter ? "counter" : "range");
					sb.append("\",\"value\":").append(d.last == null ? "null" : d.number(d.last)).append(",\"time\":").append(d.lastTime).append('}');
				}
			}
			return sb.append("]}").toString();
		}
		DataLogger d = get(sa[0]);
		SimpleDateFormat p = new SimpleDateFormat("yyyyMMddHHmm");
		long to = sa.length > 2 && sa[2].length() > 0 ? p.parse(sa[2]).getTime() : System.currentTimeMillis();
		long from = sa.length > 1 && sa[1].length() > 0 ? p.parse(sa[1]).getTime() : to - 86400000L;
		// Without a groupby, a span up to 2 days is grouped by hour, up to 62 days by day, and
		// longer by month; the default 24 hours gives hours.
		int group = sa.length > 3 && sa[3].length() > 0 ? level(sa[3]) : (to - from <= 2 * 86400000L ? 1 : to - from <= 62 * 86400000L ? 2 : 3);
		// "log" (level 0) is refused as a grouping.
		if (group < 1) throw new Exception("groupby error");
		synchronized (d) {
			sb.append("{\"datalogger\":{\"name\":").append(JSONObject.quote(d.name)).append(",\"type\":\"").append(d.counter ? "counter" : "range");
			sb.append("\",\"decimals\":").append(d.decimals).append(",\"separatecharts\":").append(d.separateCharts);
			sb.append(",\"vars\":").append(new org.json.JSONArray(d.vars).toString()).append(",\"groupby\":\"").append(LEVELS[group]);
			sb.append("\",\"from\":").append(from).append(",\"to\":").append(to).append(",\"data\":[");
			boolean sep = false;
			for (Map.Entry<String, double[]> e : d.query(from, to, group).entrySet()) {
				String[] k = e.getKey().split("\n", 2);
				double[] a = e.getValue();
				if (sep) sb.append(','); else sep = true;
				// Each entry is [slot start ms, variable values, samples, value, min, max], with
				// value as a total or an average as in saveStat.
				sb.append('[').append(Long.parseLong(k[0])).append(',').append(JSONObject.quote(k[1])).append(',').append((int) a[0]).append(',');
				sb.append(jsonNumber(d.number(d.counter ? a[1] : a[1] / a[0]))).append(',').append(jsonNumber(d.number(a[2]))).append(',');
				sb.append(jsonNumber(d.number(a[3]))).append(']');
			}
		}
		return sb.append("]}}").toString();
	}

	// Rows logged after ts (ms) for a remote server: at most 10000, "timestamp" is the time of the last one.
	public static String JSONRIOGet(long ts, String name) throws Exception {
		DataLogger d = get(name);
		StringBuilder data = new StringBuilder();
		long last = ts;
		synchronized (d) {
			// Only level 0 rows strictly after ts are returned, at most 10000 per call. Passing
			// the returned timestamp back fetches the next batch; with no rows it stays ts.
			PreparedStatement ps = db().prepareStatement("select time, vars, value, reading from dataloggers where name=? and level=0 and time>? order by time limit 10000");
			ps.setString(1, d.name);
			ps.setLong(2, ts);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				if (data.length() > 0) data.append(',');
				last = rs.getLong(1);
				data.append('[').append(last).append(',').append(JSONObject.quote(rs.getString(2))).append(',');
				// Values and readings are sent unrounded, as logged.
				data.append(JSONObject.numberToString(rs.getDouble(3))).append(',').append(JSONObject.numberToString(rs.getDouble(4))).append(']');
			}
			rs.close();
			ps.close();
		}
		return "{\"datalogger\":{\"name\":" + JSONObject.quote(d.name) + ",\"type\":\"" + (d.counter ? "counter" : "range") +
				"\",\"timestamp\":" + last + ",\"data\":[" + data + "]}}";
	}

	private static String jsonNumber(String s) {
		return s.length() == 0 ? "null" : s;
	}
}
