/*
 * Connects the metering plug-in to the host. StartupEvent reads the settings, opens the HSQLDB
 * database and creates its tables, then starts polling and the other parts; the scheduler, timer,
 * command, form and page events route to those parts. databaseConnection acts as the gate: each
 * event method returns at once while it is null, so a failed startup leaves the plug-in idle. The
 * statics are shared across the plug-in: the connection, the settings loaded by settings(), the
 * locale and CSV separators, and Models, built once from MODELS. The report views sum the meterhr
 * column of the consolidation tables into per-month or per-day arrays and price them.
 */
package plugins.wsmeasure;

import com.raldabex.Configuration;
import com.raldabex.userBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/*
 * Entry class of the metering plug-in (userCode.register finds it as plugins.wsmeasure.user): its event methods join
 * the plug-in's parts to the host; its statics hold the plug-in's database, model table and settings.
 * Database: the HSQLDB file database plugins/wsmeasure/data/wsmeasure, its tables created at startup.
 * Settings: persistent variables read at startup, <name>! with the defaults below: greenupcontrol (false), greenuplogic
 * (true), greenupcurrentmaxavailable (32 A), greenupcurrentmaxavailablecharging (30 A), greenupcurrenthysteresis (10 %),
 * greenupchargequantityminimum (5 Ah), greenupholdtimeminimum (300 s), greenupcurrentfirstreduction (75 %),
 * greenupcurrentsecondreduction (50 %), greenupmaxwaitingtimeseconds (300), greenupchargeskiponwaittimeseconds (900),
 * greenuptotalmeterid (-1), dataconsolidationintervalminutes (15), statuspolltime (10 s), smalldisk (false); prices for
 * the costs: energyprice (currency per kWh), gasprice and waterprice (per m3), 0 when unset.
 * Timed jobs (TimeEvent, every minute): CSV energy import; each hour a database checkpoint (with defrag at 03:00), the
 * EMS clock sync and the connector's scheduled transfer; the report mail at 01:00 on the 1st and the alarms clean-up at 03:00.
 */
public class user extends userBase {
	/**
	 * Set only after every table exists, so null means startup failed or has not run yet.
	 */
	public static Connection databaseConnection;
	/**
	 * Set by settings() from the locale. A ',' decimal separator makes ';' the field separator, so
	 * a CSV number never contains the field separator.
	 */
	public static char csvFieldSep = ',', csvDecimalSep = '.';
	public static final byte[] BOM = { (byte)0xEF, (byte)0xBB, (byte)0xBF };
	public static Locale locale = Locale.ENGLISH;
	public static final String version = "1";
	public static boolean greenUpControl = false, greenUpLogic = true;
	public static int greenUpCurrentMaxAvailable = 32, greenUpCurrentMaxAvailableCharging = 30, greenUpCurrentHysteresis = 10;
	public static int greenUpChargeQuantityMinimum = 5, greenUpHoldTimeMinimum = 300;
	public static int greenUpCurrentFirstReduction = 75, greenUpCurrentSecondReduction = 50;
	public static int greenUpMaxWaitingTimeSeconds = 300, greenUpChargeSkipOnWaitTimeSeconds = 900, greenUpTotalMeterId = -1;
	/**
	 * settings() keeps this value to a divisor of 60 minutes.
	 */
	public static Short dataConsolidationIntervalMinutes = 15;
	public static int statusPollTime = 10;
	public static boolean smallDisk = false;
	public static boolean printSettings = false;
	public static long dataErrorTimestamp = 0;

	private static final String DATABASE = "jdbc:hsqldb:file:plugins/wsmeasure/data/wsmeasure;hsqldb.write_delay_millis=100;hsqldb.lock_file=false";
	// endata, ensdata*, pfsdata: one row per consolidation slot, the key the insert-or-update relies on
	private static final String SLOT = "lyear smallint, lmonth smallint, lday smallint, lhour smallint, lmin smallint, ltime timestamp, meterhr bigint";
	/**
	 * Flag columns shared by the cscharges and csstate tables.
	 */
	private static final String FLAGS = "p3p boolean, pmpf boolean, phwer boolean, phwenr boolean, pevle boolean, pevde boolean, pevce boolean, "
			+ "pevcpe boolean, pevo boolean, pdle boolean, pdce boolean, pdo boolean, poe boolean";
	/**
	 * Each entry is appended to "create cached table if not exists". A table that already exists
	 * is therefore kept unchanged, even if its entry here differs.
	 */
	private static final String[] TABLES = {
		"gateways (gatewayid int primary key, name varchar(100), address varchar(100), rackid int default -1, eqsensorid int default -1, enabled boolean default true)",
		"sensors (sensorid int primary key, gatewayid int, name varchar(100), address int, interfaceaddress int default 0, subaddress varchar(100) default '', "
				+ "scale double default 1, unit varchar(20) default '', modelid int, loadid int default -1, group1id int default -1, group2id int default -1, "
				+ "group3id int default -1, group4id int default -1, group5id int default -1, enabled boolean default true, nototals boolean default false, "
				+ "noalerts boolean default false, priority boolean default false)",
		"loads (loadid int primary key, name varchar(100))",
		"endata (groupid int, loadid int, " + SLOT + ", primary key (groupid, loadid, lyear, lmonth, lday, lhour, lmin))",
		"ensdata (sensorid int, " + SLOT + ", primary key (sensorid, lyear, lmonth, lday, lhour, lmin))",
		"ensdatawater (sensorid int, " + SLOT + ", primary key (sensorid, lyear, lmonth, lday, lhour, lmin))",
		"ensdatagas (sensorid int, " + SLOT + ", primary key (sensorid, lyear, lmonth, lday, lhour, lmin))",
		"pfsdata (sensorid int, " + SLOT + ", samples int, primary key (sensorid, lyear, lmonth, lday, lhour, lmin))",
		"stdata (sensorid int, ltime timestamp, meter int, raw varbinary(4096))",
		"thdata (sensorid int, ltime timestamp, raw varbinary(4096))",
		"eqdata (sensorid int, ltime timestamp, raw varbinary(4096), thderror boolean, herror boolean)",
		"cscharges (time timestamp, sensorid int, side int, plug int, chargeid bigint, userid varchar(100), intime timestamp, outtime timestamp, "
				+ "avgcurrent int, peakcurrent int, chgtime int, waittime int, " + FLAGS + ")",
		"csstat (time timestamp, sensorid int, totnumcharges bigint, totavgcurrent int, totpeakcurrent int, totchgtime bigint, totwaittime bigint)",
		"csstate (time timestamp, sensorid int, plug int, state int, userid varchar(100), \"CURRENT\" int, avgcurrent int, peakcurrent int, "
				+ "chgtime int, waittime int, " + FLAGS + ")",
		"alarms (ts bigint primary key, data varchar(2000) unique, acknowledged boolean)" };

	// model ids (n or n-m), name, capabilities: V VIF, T THD, S THDSTAT, P ENERGYPOS, N ENERGYNEG, B MAXBASE,
	// X MAXEXT, A AVGEXT, H HARMONICS (the columns 2, 4 ... 11 of a Models entry)
	private static final String[] MODELS = { "0-1:EMDX3:VTPBAH", "2-3:EMDX3:VTSPNBXAH", "4-5:IME 467x:VP", "6-7:IME 4680:VPBA",
		"8,18:IME 4684:VPBA", "19:IME 4684:VPB", "9:IME 4686:VPBA", "10-17,61,64:Energy counter:P", "39-40:Volume counter:P",
		"20:DMX3:VPN", "21:DPX3:VTPN", "22-38,50-60:GreenUp:", "41:CONTREL:VTPNBA", "42:DX3:VTPN", "43:Generic meter:P",
		"44-46:F4 N200,F4 N300,F4 N400:VTPNBXAH", "92-93:F4 N200,F4 N300:VTPNBXA", "48:ENTES MPR46S:VTPNBXA",
		"49:ENTES MPR47S:VTPNBXAH", "62:EMS:VTPNH", "63:IME 412068:VP", "90:M7TIC:", "91:M7TIC outputs:", "94:IME 412074:VPBA",
		"96,98,99,105:GreenUp:P", "124-126:ALPTEC 3.2,ALPTEC 5.2,ALPTEC 8.2:TBX", "127:ALPTEC 8:TX", "136:IME D4DC:VPNBA",
		"141:IME CE2DF:VPN", "145:IME CE4DF:VPN", "152:IME CE4DF:VTPNBXA", "188-190:DMX3 EMS,DPX3 EMS,EMS:TPN" };
	/**
	 * The position of a letter is the Models column it sets to "1": V 2, T 4, S 5, P 6, N 7, B 8,
	 * X 9, A 10, H 11. No letter maps to column 0 (the name), 1 or 3, so 1 and 3 stay empty.
	 */
	private static final String CAPABILITIES = "??V?TSPNBXAH";
	/**
	 * Indexed by model id from 0 to 190. An id that no MODELS entry names keeps twelve empty
	 * strings.
	 */
	public static final Vector<String[]> Models = models();
	/**
	 * These are parallel arrays. Configuration.language indexes LOCALES, and localeToId maps the
	 * Java language back to LANGUAGES, for example "zh" to "cn" and "da" to "dk", with "en" for
	 * anything unknown.
	 */
	private static final String[] LANGUAGES = { "en", "it", "fr", "cn", "de", "sl", "pl", "dk" };
	private static final String[] LOCALES = { "en", "it", "fr", "zh", "de", "sl", "pl", "da" };

	public user() {
	}

	public String getUserVersion() {
		return "wsmeasure " + version;
	}

	/**
	 * Settings are read first, so the locale and separators are set even when the database fails.
	 * On a failure the connection is closed and none of the parts started below run.
	 */
	public void StartupEvent() {
		settings();
		Connection c = null;
		try {
			// Creates the directory for the database files if it is missing.
			new File("plugins/wsmeasure/data").mkdirs();
			c = DriverManager.getConnection(DATABASE, "SA", "");
			Statement s = c.createStatement();
			for (String t : TABLES)
				s.execute("create cached table if not exists " + t);
			s.close();
			databaseConnection = c;
		}
		catch (Exception e) {
			errorLog("WSMEASURE: DATABASE ERROR - " + e);
			if (c != null)
				try {
					c.close();
				}
				catch (SQLException x) {
				}
			return;
		}
		// These parts start only once databaseConnection has been set.
		Polling.gatewayStartAll();
		ModbusGatewaySettings.isRTUEnabled();
		ChargeController.init();
		Alarms.init();
		Reports.init();
		Connector.init();
		messageLog("WSMEASURE: STARTED");
	}

	/**
	 * A group starting with "poll_gw_" goes to Polling with its schedule. "charge_controller" runs
	 * either the controller or the logger, where "eqlogger" calls the logger with true. All other
	 * groups and schedules are ignored.
	 */
	public void SchedulerEvent(String group, String schedule) {
		if (databaseConnection == null)
			return;
		if (group.startsWith("poll_gw_"))
			Polling.pollingEvent(group, schedule);
		else if (group.equals("charge_controller")) {
			if (schedule.equals("controller"))
				ChargeController.controller();
			else if (schedule.equals("logger") || schedule.equals("eqlogger"))
				ChargeController.logger(schedule.equals("eqlogger"));
		}
		else if (group.equals("alarms") && schedule.equals("polling"))
			Alarms.polling();
	}

	public void TimeEvent(long time) {
		if (databaseConnection == null)
			return;
		// The time is read through the default calendar, so hour, minute and day are local values.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		final int hour = c.get(Calendar.HOUR_OF_DAY);
		// Runs on every call. Each job is wrapped so that a failure is logged without stopping the
		// jobs after it.
		job("CSV IMPORT", () -> Polling.csvFileEnergyImport());
		if (printSettings)
			job("SETTINGS", () -> printSettings());
		// the data logger error flag clears an hour after the last error
		if (dataErrorTimestamp > 0 && time - dataErrorTimestamp > 3600000) {
			dataErrorTimestamp = 0;
			uiSet("xerr.datalogger", "flag", "false");
		}
		// Minute 0 selects the hourly jobs, which therefore run once an hour given one call a
		// minute. The checkpoint gets true only in hour 3.
		if (c.get(Calendar.MINUTE) == 0) {
			job("CHECKPOINT", () -> Polling.checkPoint(hour == 3));
			job("EMS CLOCK", () -> EMS.clock());
			job("CONNECTOR", () -> Connector.trigger(false));
			if (hour == 1 && c.get(Calendar.DAY_OF_MONTH) == 1) // the reports of the month that ended
				job("REPORTS", () -> Reports.emailReporter());
			if (hour == 3)
				job("ALARMS CONSOLIDATE", () -> Alarms.consolidate());
		}
	}

	public String userCommand(String session, String userid, String rem, String id) {
		if ("xconnector.run".equals(rem) && databaseConnection != null) {
			// The connector runs on its own daemon thread, so the command returns at once and the
			// thread does not keep the JVM alive.
			Thread t = new Thread(() -> Connector.trigger(true), "wsmeasure-connector");
			t.setDaemon(true);
			t.start();
		}
		return null;
	}

	public String userSubmit(String session, String userid, String name, HashMap<String, String> fields) {
		if (databaseConnection == null || fields == null)
			return null;
		// xconnector is tested first, so a form whose name or fields match both prefixes goes to
		// the connector.
		if (form(name, fields, "xconnector"))
			Connector.userSubmit(session, userid, fields);
		else if (form(name, fields, "modbussettings"))
			ModbusGatewaySettings.userSubmit(session, userid, fields);
		return null;
	}

	public void pageEvent(String address, String session, String userid, String project, String page) {
		if (databaseConnection == null || page == null)
			return;
		// Page names match regardless of case.
		if (page.equalsIgnoreCase("modbussettings"))
			ModbusGatewaySettings.showConfiguration();
		else if (page.equalsIgnoreCase("connector") || page.equalsIgnoreCase("xconnector"))
			Connector.init();
	}

	// a form by its name or by the prefix of its fields
	private static boolean form(String name, HashMap<String, String> fields, String prefix) {
		// The form name matches regardless of case. A field prefix must match exactly and include
		// its dot, so "xconnector.url" matches the prefix "xconnector" but "xconnectorurl" does
		// not.
		if (prefix.equalsIgnoreCase(name))
			return true;
		for (String k : fields.keySet())
			if (k.startsWith(prefix + "."))
				return true;
		return false;
	}

	/**
	 * Catches Exception only, so an Error still propagates to the caller.
	 */
	private static void job(String name, Runnable r) {
		try {
			r.run();
		}
		catch (Exception e) {
			errorLog("WSMEASURE: " + name + " EXCEPTION - " + e);
		}
	}

	private static void printSettings() {
		// The flag is cleared first, so each request logs the gateway list once; newGateway sets
		// it.
		printSettings = false;
		for (GatewayCache g : Polling.gatewayCache.values())
			messageLog("WSMEASURE: GATEWAY [" + g.gatewayid + "] " + g.name + " " + g.address + (g.enabled ? "" : " (disabled)")
					+ " - SENSORS: " + (g.sensors == null ? "not loaded" : Integer.toString(g.sensors.length)));
	}

	private static void settings() {
		// A language index outside LOCALES falls back to 0, which is English.
		int l = Configuration.language >= 0 && Configuration.language < LOCALES.length ? Configuration.language : 0;
		locale = new Locale(LOCALES[l]);
		csvDecimalSep = new DecimalFormatSymbols(locale).getDecimalSeparator();
		csvFieldSep = csvDecimalSep == ',' ? ';' : ',';
		greenUpControl = setting("greenupcontrol", greenUpControl);
		greenUpLogic = setting("greenuplogic", greenUpLogic);
		greenUpCurrentMaxAvailable = setting("greenupcurrentmaxavailable", greenUpCurrentMaxAvailable);
		greenUpCurrentMaxAvailableCharging = setting("greenupcurrentmaxavailablecharging", greenUpCurrentMaxAvailableCharging);
		greenUpCurrentHysteresis = setting("greenupcurrenthysteresis", greenUpCurrentHysteresis);
		greenUpChargeQuantityMinimum = setting("greenupchargequantityminimum", greenUpChargeQuantityMinimum);
		greenUpHoldTimeMinimum = setting("greenupholdtimeminimum", greenUpHoldTimeMinimum);
		greenUpCurrentFirstReduction = setting("greenupcurrentfirstreduction", greenUpCurrentFirstReduction);
		greenUpCurrentSecondReduction = setting("greenupcurrentsecondreduction", greenUpCurrentSecondReduction);
		greenUpMaxWaitingTimeSeconds = setting("greenupmaxwaitingtimeseconds", greenUpMaxWaitingTimeSeconds);
		greenUpChargeSkipOnWaitTimeSeconds = setting("greenupchargeskiponwaittimeseconds", greenUpChargeSkipOnWaitTimeSeconds);
		greenUpTotalMeterId = setting("greenuptotalmeterid", greenUpTotalMeterId);
		// A missing or unparsable value keeps the current interval. The check below then keeps 20,
		// while 7, 90 and 0 all fall back to 15.
		int m = setting("dataconsolidationintervalminutes", (int)dataConsolidationIntervalMinutes);
		dataConsolidationIntervalMinutes = (short)(m > 0 && m <= 60 && 60 % m == 0 ? m : 15); // a slot must divide the hour
		// 0 or a negative value becomes 1 second.
		statusPollTime = Math.max(1, setting("statuspolltime", statusPollTime));
		smallDisk = setting("smalldisk", smallDisk);
	}

	/**
	 * The "!" suffix names the persistent variable. Any exception while reading the value or
	 * parsing it as an int returns def.
	 */
	private static int setting(String name, int def) {
		try {
			return Integer.parseInt(varGet(name + "!").trim());
		}
		catch (Exception e) {
			return def;
		}
	}

	/**
	 * Null or blank returns def. Otherwise only "true", in any case, gives true, so "yes" or "1"
	 * gives false.
	 */
	private static boolean setting(String name, boolean def) {
		String v = varGet(name + "!");
		return v == null || v.trim().length() == 0 ? def : Boolean.parseBoolean(v.trim());
	}

	/**
	 * Each MODELS entry is "ids:names:capabilities", where ids is a comma list of n or n-m ranges
	 * and every id must lie within 0 to 190. The n-th id of an entry takes the n-th name, with the
	 * last name repeating. So "44-46:F4 N200,F4 N300,F4 N400" gives 44 N200, 45 N300 and 46 N400,
	 * while "22-38,50-60:GreenUp:" gives all 28 ids the same name.
	 */
	private static Vector<String[]> models() {
		Vector<String[]> v = new Vector<String[]>();
		for (int i = 0; i <= 190; i++) {
			String[] m = new String[12];
			Arrays.fill(m, "");
			v.add(m);
		}
		for (String spec : MODELS) {
			String[] f = spec.split(":");
			String[] names = f[1].split(",");
			int n = 0;
			for (String ids : f[0].split(",")) {
				String[] r = ids.split("-");
				for (int id = Integer.parseInt(r[0]); id <= Integer.parseInt(r[r.length - 1]); id++, n++) {
					String[] m = v.get(id);
					m[0] = names[Math.min(n, names.length - 1)];
					// split drops the trailing empty field of an entry such as "90:M7TIC:". f then
					// has two elements, and the entry sets no capability.
					for (char k : (f.length > 2 ? f[2] : "").toCharArray())
						m[CAPABILITIES.indexOf(k)] = "1";
				}
			}
		}
		return v;
	}

	/**
	 * Covers the same ids as the two GreenUp entries of MODELS.
	 */
	public static boolean isGreenUpModel(int modelid) {
		return (modelid >= 22 && modelid <= 38) || (modelid >= 50 && modelid <= 60) || modelid == 96 || modelid == 98 || modelid == 99
				|| modelid == 105;
	}

	/**
	 * Covers the ALPTEC ids of MODELS.
	 */
	public static boolean isPFCModel(int modelid) {
		return modelid >= 124 && modelid <= 127;
	}

	// Adds and starts a gateway "address,name,,on|off,rackid,eqsensorid" unless one with that address exists;
	// gives the gateway id, -1 on error.
	public static synchronized int newGateway(String session, String csv) {
		// The method is synchronized, so no other newGateway call runs between reading
		// max(gatewayid) and inserting the row with max + 1.
		PreparedStatement s = null;
		try {
			// Padding plus the -1 split limit gives f at least six fields even for a bare address.
			// For example, "gw1" gives the name "gw1", disabled, with rackid and eqsensorid both
			// -1.
			String[] f = (csv + ",,,,,").split(",", -1);
			String address = f[0].trim(), name = f[1].trim().length() > 0 ? f[1].trim() : address;
			if (address.length() == 0)
				return -1;
			s = databaseConnection.prepareStatement("select gatewayid from gateways where address = ?");
			s.setString(1, address);
			ResultSet rs = s.executeQuery();
			int id = rs.next() ? rs.getInt(1) : -1;
			s.close();
			// An existing address returns its id as it stands: the row is not updated and its
			// polling is not restarted.
			if (id >= 0)
				return id;
			// Gives 1 for an empty table.
			s = databaseConnection.prepareStatement("select coalesce(max(gatewayid), 0) + 1 from gateways");
			rs = s.executeQuery();
			rs.next();
			id = rs.getInt(1);
			s.close();
			// Only "on", in any case, enables the gateway; "off" or an empty field disables it.
			boolean enabled = f[3].trim().equalsIgnoreCase("on");
			int rackid = number(f[4], -1), eqsensorid = number(f[5], -1);
			s = databaseConnection.prepareStatement("insert into gateways (gatewayid, name, address, rackid, eqsensorid, enabled) values (?, ?, ?, ?, ?, ?)");
			s.setInt(1, id);
			s.setString(2, name);
			s.setString(3, address);
			s.setInt(4, rackid);
			s.setInt(5, eqsensorid);
			s.setBoolean(6, enabled);
			s.execute();
			s.close();
			Polling.gatewayStart(id, name, address, rackid, eqsensorid, enabled);
			// Makes the next TimeEvent log the gateway list.
			printSettings = true;
			return id;
		}
		catch (Exception e) {
			errorLog("WSMEASURE: NEW GATEWAY ERROR [" + csv + "] - " + e);
			if (s != null)
				try {
					s.close();
				}
				catch (SQLException x) {
				}
			return -1;
		}
	}

	private static int number(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		}
		catch (Exception e) {
			return def;
		}
	}

	public static String localeToId() {
		int i = Arrays.asList(LOCALES).indexOf(locale.getLanguage());
		return i < 0 ? "en" : LANGUAGES[i];
	}

	// writes the properties to a temporary file beside the file, then moves it in place
	public static void safePropertiesStore(Properties p, String file) throws IOException {
		File f = new File(file).getAbsoluteFile();
		File tmp = new File(f.getParentFile(), ".~" + f.getName());
		// The data is synced to disk before the move, and the atomic rename replaces the file in
		// one step, so a reader sees either the old or the new properties. Files.move throws if
		// the file system cannot move atomically.
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			p.store(out, null);
			out.getFD().sync();
		}
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/*
	 * Data views for the reports. For the instant t: thisyear, lastyear (12 monthly sums), thismonth, lastmonth (31
	 * daily sums) of Wh (litres for water and gas), each with <key>cost (the costs of the same slots, in millionths of
	 * the currency), <key>totalenergy and <key>totalcost (their sums).
	 */
	public static Hashtable<String, String> energyView(long t, int sensorid) {
		try {
			// Water (loadid -3) and gas (-4) sensors read their own tables and prices, while any
			// other sensor reads ensdata at the energy price. Returns null for an unknown sensor
			// or on any error.
			SensorCache sensor = Polling.sensorGet(sensorid);
			if (sensor == null)
				return null;
			String table = sensor.loadid == -3 ? "ensdatawater" : sensor.loadid == -4 ? "ensdatagas" : "ensdata";
			return view(table, "sensorid = ?", new int[] { sensorid }, price(sensor.loadid), t);
		}
		catch (Exception e) {
			errorLog("WSMEASURE: ENERGY VIEW ERROR [" + sensorid + "] - " + e);
			return null;
		}
	}

	// a group of endata (-2 electricity, -3 water, -4 gas, or a user group) and one of its loads (-2: all)
	public static Hashtable<String, String> meterPartialView(long t, int groupid, int loadid) {
		try {
			// loadid -2 sums every load of the group. The price follows the group id, so -3 and -4
			// use the water and gas prices and any other group uses the energy price.
			return loadid == -2 ? view("endata", "groupid = ?", new int[] { groupid }, price(groupid), t)
					: view("endata", "groupid = ? and loadid = ?", new int[] { groupid, loadid }, price(groupid), t);
		}
		catch (Exception e) {
			errorLog("WSMEASURE: PARTIAL VIEW ERROR [" + groupid + "/" + loadid + "] - " + e);
			return null;
		}
	}

	// The totals of electricity: as meterPartialView(t, -2, -2) with the *totalcost values as "<cost> <currency>", and
	// year and month: the loads of this year and month as [[loadid,energy,energy %,cost,cost %],...,[-2,total...]].
	public static Hashtable<String, String> energyTotalView(long t) {
		return totalView(t, -2);
	}

	public static Hashtable<String, String> gasTotalView(long t) {
		return totalView(t, -4);
	}

	public static Hashtable<String, String> waterTotalView(long t) {
		return totalView(t, -3);
	}

	private static Hashtable<String, String> totalView(long t, int groupid) {
		try {
			// totalcost in millionths is converted to whole units: 2500000 gives "2.5 " followed
			// by energycurrency!, which is also used for gas and water.
			Hashtable<String, String> h = view("endata", "groupid = ?", new int[] { groupid }, price(groupid), t);
			String currency = varGet("energycurrency!");
			for (String k : new String[] { "thisyear", "lastyear", "thismonth", "lastmonth" })
				h.put(k + "totalcost", Long.parseLong(h.get(k + "totalcost")) / 1e6 + " " + (currency == null ? "" : currency));
			// Only electricity gets the per-load year and month lists. Month 0 tells loads to
			// cover the whole year.
			if (groupid == -2) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(t);
				h.put("year", loads(c.get(Calendar.YEAR), 0, price(-2)));
				h.put("month", loads(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, price(-2)));
			}
			return h;
		}
		catch (Exception e) {
			errorLog("WSMEASURE: TOTAL VIEW ERROR [" + groupid + "] - " + e);
			return null;
		}
	}

	// price per kWh or m3 of the commodity a load or group id stands for
	private static double price(int id) {
		try {
			// An unset or unparsable price gives 0, which makes every cost 0.
			return Double.parseDouble(varGet((id == -3 ? "water" : id == -4 ? "gas" : "energy") + "price!").trim());
		}
		catch (Exception e) {
			return 0;
		}
	}

	private static Hashtable<String, String> view(String table, String cond, int[] args, double price, long t) throws SQLException {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1;
		Hashtable<String, String> h = new Hashtable<String, String>();
		put(h, "thisyear", series(table, cond, args, y, 0), price);
		put(h, "lastyear", series(table, cond, args, y - 1, 0), price);
		put(h, "thismonth", series(table, cond, args, y, m), price);
		// For January, the last month is month 12 of the year before.
		put(h, "lastmonth", series(table, cond, args, m == 1 ? y - 1 : y, m == 1 ? 12 : m - 1), price);
		return h;
	}

	// sums of meterhr per month of a year (month 0) or per day of a month
	private static long[] series(String table, String cond, int[] args, int year, int month) throws SQLException {
		String col = month > 0 ? "lday" : "lmonth";
		long[] v = new long[month > 0 ? 31 : 12];
		PreparedStatement s = databaseConnection.prepareStatement("select " + col + ", sum(meterhr) from " + table + " where " + cond
				+ " and lyear = ?" + (month > 0 ? " and lmonth = ?" : "") + " group by " + col);
		// Placeholders are bound in the order they appear in the SQL: args first, then year, then
		// month.
		int i = 1;
		for (int a : args)
			s.setInt(i++, a);
		s.setInt(i++, year);
		if (month > 0)
			s.setInt(i, month);
		ResultSet rs = s.executeQuery();
		// A row's day or month, which is 1-based, lands at index n - 1. Slots with no rows stay 0,
		// so a 30-day month leaves index 30 at 0.
		while (rs.next())
			v[rs.getInt(1) - 1] = rs.getLong(2);
		s.close();
		return v;
	}

	/**
	 * For example, 1500 Wh at a price of 0.2 per kWh gives 1500 * 0.2 * 1000 = 300000 millionths,
	 * that is 0.3.
	 */
	private static long cost(long value, double price) {
		return Math.round(value * price * 1000); // Wh (litres) to kWh (m3), and currency to millionths
	}

	private static void put(Hashtable<String, String> h, String key, long[] v, double price) {
		long[] c = new long[v.length];
		// Each slot's cost is rounded on its own and the results are summed, so totalcost is the
		// sum of the listed costs rather than totalenergy priced at once.
		long te = 0, tc = 0;
		for (int i = 0; i < v.length; i++) {
			c[i] = cost(v[i], price);
			te += v[i];
			tc += c[i];
		}
		// Adds four keys per view: the value list, the "cost" list, "totalenergy" and "totalcost",
		// all as strings.
		h.put(key, list(v));
		h.put(key + "cost", list(c));
		h.put(key + "totalenergy", Long.toString(te));
		h.put(key + "totalcost", Long.toString(tc));
	}

	private static String list(long[] v) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < v.length; i++)
			sb.append(i > 0 ? "," : "").append(v[i]);
		return sb.append(']').toString();
	}

	/**
	 * Lists the loads of group -2 by energy, largest first, followed by a -2 row with the totals.
	 * Percentages use integer division and are 0 when the total is 0, so 300 of 1000 Wh gives 30.
	 */
	private static String loads(int year, int month, double price) throws SQLException {
		PreparedStatement s = databaseConnection.prepareStatement("select loadid, sum(meterhr) as e from endata where groupid = ? and lyear = ?"
				+ (month > 0 ? " and lmonth = ?" : "") + " group by loadid order by e desc");
		s.setInt(1, -2);
		s.setInt(2, year);
		if (month > 0)
			s.setInt(3, month);
		ResultSet rs = s.executeQuery();
		Vector<long[]> rows = new Vector<long[]>();
		long te = 0, tc = 0;
		while (rs.next()) {
			long e = rs.getLong(2), c = cost(e, price);
			rows.add(new long[] { rs.getInt(1), e, c });
			te += e;
			tc += c;
		}
		s.close();
		// The total row always comes last, even when no load has data, which gives [[-2,0,0,0,0]].
		rows.add(new long[] { -2, te, tc });
		StringBuilder sb = new StringBuilder("[");
		for (long[] r : rows)
			sb.append(sb.length() > 1 ? "," : "").append('[').append(r[0]).append(',').append(r[1]).append(',').append(te == 0 ? 0 : 100 * r[1] / te)
					.append(',').append(r[2]).append(',').append(tc == 0 ? 0 : 100 * r[2] / tc).append(']');
		return sb.append(']').toString();
	}
}
