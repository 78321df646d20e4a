/*
 * Mirrors an alarm panel, reached through a TecnoOut driver, into I/O server data points and GUI
 * fields, and carries queued commands back to it. monitor parses the server's options, sets model
 * limits and starts a CommandDispatcher thread that turns queued "name=value" strings into driver
 * commands. It then loops, requesting status blocks and passing each reply to a process method
 * that writes a value only when it differs from the copy cached in this object. ioWrite raises
 * events only once genEvents is set, normally when the first cycle succeeds. migrateToIOServer
 * separately converts tecnoalarm.ini entries into raldabex.ini I/O server lines.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one I/O server. The monitor thread, the dispatcher thread and keypad's
 * caller all call methods on driver, so requests to the panel can come from three threads.
 */
public class TecnoalarmDriver {
	static final String WebObjects[] = { "tecnoalarm" };
	/**
	 * Timeout of the dispatcher's queue poll, in milliseconds. monitor ends when the dispatcher's
	 * heartbeat is older than twice this, 60 seconds.
	 */
	private static final int COMMAND_DISPATCHER_HEARTBEAT = 30000;
	/**
	 * Runs the SECURITY events raised by eventsCall, so event handlers run on pool threads instead
	 * of the polling loop.
	 */
	private final Executor exec = Executors.newCachedThreadPool();
	private TecnoOut driver = null;
	private String serverName = null;
	int ioIndex;
	/**
	 * Set by the dispatcher after every queue poll, including empty ones. monitor reads it as a
	 * liveness check.
	 */
	private long commandHeartbeat = 0;
	CommandDispatcher commandDispatcher;
	/**
	 * Chooses between event-raising and silent writes in ioWrite. It stays false through the first
	 * polling cycle unless the startupevents option is true; commOnlineCondition then sets it.
	 */
	private boolean genEvents = false;
	/**
	 * When false, every user.uiSet update in this class is skipped and only data points are
	 * written.
	 */
	private boolean guiSupport = true;
	/**
	 * Code sent with a command that carries none after a dot. It comes from the mandatory code
	 * option.
	 */
	private String userCodeDefault = null;
	/**
	 * Pause after each successful cycle. A failed cycle is retried at once.
	 */
	private int pollingTimeMillis = 1000;
	private boolean persistentConnection = false;
	private InetSocketAddress address = null;
	/**
	 * Command strings queued for this server. Only CommandDispatcher drains them.
	 */
	private ArrayBlockingQueue<String> ioqtx;
	/**
	 * Maximum number of entries kept in logList. logList holds upper-cased panel log lines, newest
	 * first, for the logs GUI field.
	 */
	private int logSize = 50;
	private LinkedList<String> logList = new LinkedList<String>();
	private boolean userLogs = false;
	/**
	 * 16-byte value built from the pass option: one byte per character, cut at 16 characters and
	 * padded with zero bytes when shorter.
	 */
	private byte[] pass = null;
	/**
	 * Per-model limits filled in by the model option. If zones is still 0 after parsing, no valid
	 * model was given and monitor stops.
	 */
	private int zones = 0;
	private int programs = 0;
	private int outputlines = 0;
	/**
	 * Number of expansion modules whose outputs are published as outputexp data points. It is
	 * copied from the outputexp option before outputexp is clamped or raised.
	 */
	private int outputexpdp = 0;
	private int outputexpmax = 0;
	/**
	 * First expansion module whose output bits are read as zone alarm memory; 0 on models without
	 * it.
	 */
	private int outputexpalarmmemoryoffset = 0;
	/**
	 * Highest expansion module polled each cycle.
	 */
	private int outputexp = 0;
	/**
	 * Size of the panel's circular log, used to unwrap the log index when it wraps around.
	 */
	private int logbuffer = 0;
	/**
	 * Selects the 40-byte, 20-column keypad display layout instead of 32 bytes in 16 columns.
	 */
	private boolean seriesEV = false;
	/**
	 * Time of the last keypad key. Within 5 seconds of it, monitor polls only the keypad display
	 * and the expansion outputs.
	 */
	private long keypadTimestamp = 0;
	/**
	 * Cached system flags. The value -1 never matches a 0 or 1 bit, so the first reply writes
	 * every flag.
	 */
	private int systemStandby = -1;
	private int systemFault = -1;
	private int systemLowBattery = -1;
	private int systemNoPower = -1;
	private int systemTamper = -1;
	private int systemRadioFault = -1;
	private int systemDuress = -1;
	private int systemTechZoneOpen = -1;
	private int systemNormal = -1;
	private int systemMaintenance = -1;
	private int systemPanic = -1;
	private int systemIndoorSiren = -1;
	private int systemOutdoorSiren = -1;
	/**
	 * Status caches indexed by panel number, with slot 0 unused; null marks a value never
	 * reported, so the first reply always writes it. zoneStatus covers zones 1 to 512,
	 * programStatus 1 to 32 and outputStatus 1 to 36.
	 */
	private Integer zoneStatus[] = new Integer[513];
	private Integer programStatus[] = new Integer[33];
	private Integer outputStatus[] = new Integer[37];
	/**
	 * Two-bit status per expansion output, stored at index 32 × module + output with outputs 1 to
	 * 32. For example, module 48 output 32 lands at 1568.
	 */
	private Byte[] outputExpStatus = new Byte[1617];
	/**
	 * Last keypad display bytes, replaced whenever a reply differs.
	 */
	private byte[] virtualKeyboardDisplay = new byte[40];
	/**
	 * Last log index read from the panel, -1 until the first reading. That first reading only sets
	 * a baseline and replays no older entries.
	 */
	private int logIndex = -1;
	/**
	 * Time the last log entry was processed. monitor clears log0 ten seconds later.
	 */
	private long logTime = 0;
	/**
	 * Filled from the system status reply. Together with model, it decides whether descriptions
	 * are fetched.
	 */
	private int firmware = 0;
	private int model = -1;
	/**
	 * Set after the first cycle that reaches the description stage without an exception, so names
	 * are requested once per monitor run. A failure part way leaves it false, and the next cycle
	 * retries.
	 */
	private boolean descriptions = false;

	/**
	 * Takes command strings from ioqtx and runs them on driver. quit is checked after each poll
	 * returns, so with an empty queue the thread can take up to 30 seconds to end.
	 */
	private class CommandDispatcher extends Thread {
		public boolean quit = false;

		public void run() {
			try {
				raldabex.messageLog("commandDispatcher - started [" + serverName + "]");
				// Starting value, so monitor's watchdog counts from the thread's start.
				commandHeartbeat = System.currentTimeMillis();
				while (!quit) {
					// poll returns null after 30 seconds without a command. commandExecutor
					// returns true for that too, so an idle queue still refreshes the heartbeat.
					if (commandExecutor(ioqtx.poll(COMMAND_DISPATCHER_HEARTBEAT, TimeUnit.MILLISECONDS)))
						commandHeartbeat = System.currentTimeMillis();
				}
			} catch (Exception x) {
				// Only poll can throw here, since commandExecutor catches its own failures. The
				// thread then ends, and monitor's watchdog stops the server once the heartbeat is
				// over 60 seconds old.
				raldabex.errorLog("ioMonitor - commandDispatcher exception [" + serverName + "] : " + x.getLocalizedMessage());
			}
			raldabex.errorLog("commandDispatcher - quit [" + serverName + "]");
		}

		/**
		 * Parses "target.number=command.code". For example, "program.3=arm.1234" gives program 3,
		 * command arm and code 1234, while "output.5=on" uses userCodeDefault. Everything is
		 * lower-cased, the code included. Parse and driver failures are swallowed and it always
		 * returns true, so a failed command still counts as dispatcher activity.
		 */
		private boolean commandExecutor(String cmd) throws InterruptedException {
			if (cmd == null)
				return true;
			try {
				int equalidx = cmd.indexOf('=');
				// A command with no '=', or with '=' as its first character, is dropped without a
				// message.
				if (equalidx > 0) {
					String name = cmd.substring(0, equalidx).trim().toLowerCase();
					String value = cmd.substring(equalidx + 1).trim().toLowerCase();
					String command, code;
					int i = value.indexOf('.');
					// Requiring i > 0 means a value that starts with a dot is taken whole as the
					// command, with the default code.
					if (i > 0) {
						command = value.substring(0, i);
						code = value.substring(i + 1);
					} else {
						command = value;
						code = userCodeDefault;
					}
					// Each word maps to the numeric mode passed to commandProgram. Unknown words
					// do nothing.
					if (name.startsWith("program.")) {
						// substring(8) drops "program.". A non-numeric remainder throws and is
						// swallowed below.
						int program = Integer.parseInt(name.substring(8));
						if ("arm".equals(command))
							driver.commandProgram(program, 2, code);
						else if ("force".equals(command))
							driver.commandProgram(program, 1, code);
						else if ("disarm".equals(command))
							driver.commandProgram(program, 0, code);
						else if ("partial".equals(command))
							driver.commandProgram(program, 5, code);
						else if ("full".equals(command))
							driver.commandProgram(program, 4, code);
					} else if (name.startsWith("zone.")) {
						int zone = Integer.parseInt(name.substring(5));
						// enable passes 0 and disable passes 1 to commandZone.
						if ("enable".equals(command))
							driver.commandZone(zone, 0, code);
						else if ("disable".equals(command))
							driver.commandZone(zone, 1, code);
					} else if (name.startsWith("output.")) {
						int out = Integer.parseInt(name.substring(7));
						// Outputs accept 0/off and 1/on. Any other value is ignored.
						if ("0".equals(command) || "off".equals(command))
							driver.commandOutput(out, 0, code);
						else if ("1".equals(command) || "on".equals(command))
							driver.commandOutput(out, 1, code);
					}
				}
			} catch (Exception x) {
			}
			return true;
		}
	}

	/**
	 * One-time conversion. It reads tecnoalarm.ini keys of the form "<id>.<setting>" and turns
	 * every id that has an address, model and code into a TECNOALARM I/O server in raldabex.ini. It
	 * then strips those ids' lines from tecnoalarm.ini, or deletes the file when nothing remains.
	 * A missing or unreadable tecnoalarm.ini makes it do nothing. Any I/O error is logged and
	 * leaves in place whatever was already written. The options line it writes uses the comma and
	 * '=' form that monitor parses.
	 */
	static void migrateToIOServer() {
		Properties properties = new Properties();
		// nameh is the ordered list of ids to migrate. Each table holds one setting, keyed by id.
		Vector<String> nameh = new Vector<String>();
		Hashtable<String, Integer> polltimeh = new Hashtable<String, Integer>();
		Hashtable<String, String> passh = new Hashtable<String, String>();
		Hashtable<String, String> codeh = new Hashtable<String, String>();
		Hashtable<String, String> modelh = new Hashtable<String, String>();
		Hashtable<String, String> addressh = new Hashtable<String, String>();
		Hashtable<String, Integer> porth = new Hashtable<String, Integer>();

		try {
			File tecnoalarmfile = new File("tecnoalarm.ini");
			if (!tecnoalarmfile.canRead())
				return;
			FileInputStream propertiesIn = new FileInputStream(tecnoalarmfile);
			properties.load(propertiesIn);
			propertiesIn.close();
			Enumeration<?> e = properties.propertyNames();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				// The id is the text before the first dot, so "a.address" and "a.b.address" both
				// give id a; whichever is seen second is reported as a duplicate. Only ids with an
				// address are written out; the other tables are read just for those ids.
				if (key.endsWith(".address")) {
					String name = key.substring(0, key.indexOf('.'));
					if (name.length() > 0)
						if (!nameh.contains(name)) {
							nameh.add(name);
							addressh.put(name, properties.getProperty(key));
						} else
							user.errorLog("TECNOALARM TECNO OUT DRIVER - Duplicate ID found and skipped converting tecnoalarm.ini to I/O Server: " + name);
				} else if (key.endsWith(".polltime")) {
					String name = key.substring(0, key.indexOf('.'));
					if (name.length() > 0)
						try {
							// polltime, code and port must be integers. A bad value is logged, and
							// only that one setting is skipped.
							polltimeh.put(name, Integer.parseInt(properties.getProperty(key)));
						} catch (Exception x) {
							user.errorLog("TECNOALARM TECNO OUT DRIVER - format error found and skipped converting tecnoalarm.ini to I/O Server: " + key);
						}
				} else if (key.endsWith(".pass")) {
					String name = key.substring(0, key.indexOf('.'));
					if (name.length() > 0)
						try {
							passh.put(name, properties.getProperty(key));
						} catch (Exception x) {
							user.errorLog("TECNOALARM TECNO OUT DRIVER - format error found and skipped converting tecnoalarm.ini to I/O Server: " + key);
						}
				} else if (key.endsWith(".code")) {
					String name = key.substring(0, key.indexOf('.'));
					if (name.length() > 0)
						if (properties.getProperty(key).matches("\\d+"))
							codeh.put(name, properties.getProperty(key)); // as written: a leading zero is part of the code
						else
							user.errorLog("TECNOALARM TECNO OUT DRIVER - format error found and skipped converting tecnoalarm.ini to I/O Server: " + key);
				} else if (key.endsWith(".model")) {
					String name = key.substring(0, key.indexOf('.'));
					if (name.length() > 0)
						try {
							modelh.put(name, properties.getProperty(key));
						} catch (Exception x) {
							user.errorLog("TECNOALARM TECNO OUT DRIVER - format error found and skipped converting tecnoalarm.ini to I/O Server: " + key);
						}
				} else if (key.endsWith(".port")) {
					String name = key.substring(0, key.indexOf('.'));
					if (name.length() > 0)
						try {
							porth.put(name, Integer.parseInt(properties.getProperty(key)));
						} catch (Exception x) {
							user.errorLog("TECNOALARM TECNO OUT DRIVER - format error found and skipped converting tecnoalarm.ini to I/O Server: " + key);
						}
				}
			}
			// Walks backwards so that remove(i) never shifts an entry that is still to be checked.
			for (int i = nameh.size() - 1; i >= 0; i--) {
				String name = nameh.elementAt(i);
				if (!modelh.containsKey(name) || !codeh.containsKey(name)) {
					nameh.remove(i);
					user.errorLog("TECNOALARM TECNO OUT DRIVER - model or code not found converting tecnoalarm.ini to I/O Server: " + name);
				}
			}
			// raldabex.ini is read and rewritten only when at least one id survives.
			if (nameh.size() > 0) {
				String line;
				File hsycofile = new File("raldabex.ini");
				BufferedReader hsycor = new BufferedReader(new InputStreamReader(new FileInputStream(hsycofile), "UTF-8"));
				Vector<String> raldabex = new Vector<String>();
				int ioserversindex = -1;
				String ioserverslist = null;
				while ((line = hsycor.readLine()) != null) {
					raldabex.add(line);
					int eqi = line.indexOf('=');
					// If there are several ioServers lines, the last one wins. Its index is where
					// the new server lines are inserted.
					if (eqi > 0 && line.substring(0, eqi).trim().equalsIgnoreCase("ioservers")) {
						ioserversindex = raldabex.size() - 1;
						ioserverslist = line.substring(eqi + 1).trim();
					}
				}
				hsycor.close();
				// With no ioServers line, one listing all ids is appended after a blank line.
				if (ioserversindex == -1) {
					raldabex.add("");
					StringBuffer sb = new StringBuffer("ioServers = " + nameh.elementAt(0));
					for (int i = 1; i < nameh.size(); i++) {
						sb.append(", ");
						sb.append(nameh.elementAt(i));
					}
					raldabex.add(sb.toString());
					ioserversindex = raldabex.size() - 1;
				} else {
					// Ids already configured as I/O servers are dropped, so existing definitions
					// are not overwritten. The rest are appended to the existing list.
					String[] ioServerIds = ioserverslist.split("[ ,;]+");
					for (int i = 0; i < ioServerIds.length; i++)
						if (nameh.contains(ioServerIds[i])) {
							nameh.remove(ioServerIds[i]);
							user.errorLog("TECNOALARM TECNO OUT DRIVER - Existing I/O Server ID found and skipped converting tecnoalarm.ini to I/O Server: " + ioServerIds[i]);
						}
					if (nameh.size() > 0) {
						StringBuffer sb = new StringBuffer(raldabex.elementAt(ioserversindex));
						for (int i = 0; i < nameh.size(); i++) {
							sb.append(", ");
							sb.append(nameh.elementAt(i));
						}
						raldabex.set(ioserversindex, sb.toString());
					}
				}
				// After the ioServers line come a blank line and, for each id, the lines Type, IP,
				// optional Port and optional Options. Every line is inserted at ioserversindex +
				// 2, so the last insert ends up first. Within an id the inserts run in reverse,
				// and ids are visited last to first, which leaves them in nameh order.
				if (nameh.size() > 0) {
					raldabex.add(ioserversindex + 1, "");
					for (int i = nameh.size() - 1; i >= 0; i--) {
						String name = nameh.elementAt(i);
						StringBuffer sb = new StringBuffer();
						if (polltimeh.containsKey(name)) {
							// Builds "polltime=…, pass=…, code=…, model=…" from the settings
							// present. A comma goes before every item except the first.
							sb.append(sb.length() > 0 ? ", polltime=" : "polltime=");
							sb.append(polltimeh.get(name));
						}
						if (passh.containsKey(name)) {
							sb.append(sb.length() > 0 ? ", pass=" : "pass=");
							sb.append(passh.get(name));
						}
						if (codeh.containsKey(name)) {
							sb.append(sb.length() > 0 ? ", code=" : "code=");
							sb.append(codeh.get(name));
						}
						if (modelh.containsKey(name)) {
							sb.append(sb.length() > 0 ? ", model=" : "model=");
							sb.append(modelh.get(name));
						}
						if (sb.length() > 0)
							raldabex.add(ioserversindex + 2, "ioServersOptions." + name + " = " + sb.toString());
						if (porth.containsKey(name))
							raldabex.add(ioserversindex + 2, "ioServersPort." + name + " = " + porth.get(name));
						raldabex.add(ioserversindex + 2, "ioServersIP." + name + " = " + addressh.get(name));
						raldabex.add(ioserversindex + 2, "ioServersType." + name + " = " + "TECNOALARM");
					}
					// Writes a temporary file beside the original and renames it over raldabex.ini,
					// so a failed write leaves the original as it was. On Windows the original is
					// deleted first, because rename there does not replace an existing file.
					File tempFile = new File((util.isWindows ? "_" : ".~") + hsycofile.getName());
					BufferedWriter hsycow = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
					hsycow.write(raldabex.elementAt(0));
					for (int i = 1; i < raldabex.size(); i++) {
						hsycow.newLine();
						hsycow.write(raldabex.elementAt(i));
					}
					hsycow.close();
					if (util.isWindows)
						hsycofile.delete();
					tempFile.renameTo(hsycofile);
					// The false argument makes the rewritten file writable by all users, not only
					// the owner.
					hsycofile.setWritable(true, false);
					user.messageLog("TECNOALARM TECNO OUT DRIVER - Conversion from tecnoalarm.ini to I/O Server completed");
					// A second pass over tecnoalarm.ini as text keeps every line except
					// "<id>.<setting>=value" lines whose id was migrated. Comments, blank lines
					// and keys with more dots or extra '=' signs are kept.
					BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(tecnoalarmfile), "UTF-8"));
					Vector<String> newtecnoalarmini = new Vector<String>();
					while ((line = in.readLine()) != null) {
						String[] fields = line.split("=");
						if (fields.length == 2) {
							String[] keyParts = fields[0].trim().split("[.]");
							if (keyParts.length == 2)
								if (nameh.contains(keyParts[0].trim()))
									continue;
						}
						newtecnoalarmini.add(line);
					}
					in.close();
					// An empty remainder deletes the file instead of rewriting it.
					if (newtecnoalarmini.size() > 0) {
						tempFile = new File((util.isWindows ? "_" : ".~") + tecnoalarmfile.getName());
						BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
						for (int i = 0; i < newtecnoalarmini.size(); i++) {
							out.write(newtecnoalarmini.get(i));
							out.newLine();
						}
						out.close();
						if (util.isWindows)
							tecnoalarmfile.delete();
						tempFile.renameTo(tecnoalarmfile);
						tecnoalarmfile.setWritable(true, false);
						user.messageLog("TECNOALARM TECNO OUT DRIVER - tecnoalarm.ini updated");
					} else {
						tecnoalarmfile.delete();
						user.messageLog("TECNOALARM TECNO OUT DRIVER - tecnoalarm.ini deleted");
					}
				}
			}
		} catch (Exception x) {
			user.errorLog("TECNOALARM TECNO OUT DRIVER - Unrecoverable error converting tecnoalarm.ini to I/O Server: " + x.getMessage());
		}
	}

	/**
	 * Runs one I/O server until monitorThread.quit is set. It reads and checks the options, starts
	 * the dispatcher, then polls the panel every pollingTimeMillis. On the way out it stops the
	 * dispatcher, marks the server uninitialized, and reports offline only if the server had gone
	 * online. A bad model, or a missing code or model, returns before any thread or connection is
	 * started.
	 */
	void monitor(int ioIndex, ioMonitor monitorThread) {
		long logCleanTime = 0;
		int connectionstatus = -1;
		int loopCounter = 0;
		int errorCounter = 0;
		int pollingstage = 0;

		// The server stays marked uninitialized until commOnlineCondition, after the first full
		// cycle.
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);

		this.ioIndex = ioIndex;
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		address = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		// Options are "key=value" items separated by commas. A key given without a value counts as
		// true.
		String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		for (int i = 0; i < options.length; i++) {
			String[] keyValue = options[i].split("=");
			if (keyValue.length >= 1) {
				String param = keyValue[0].trim().toLowerCase();
				String value = (keyValue.length == 1 ? "true" : keyValue[1].trim());
				if (param.equalsIgnoreCase("polltime"))
					try {
						pollingTimeMillis = Integer.parseInt(value);
					} catch (Exception x) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
					}
				else if (param.equalsIgnoreCase("pass"))
					try {
						// Reading past the end of the value throws
						// StringIndexOutOfBoundsException, which is caught per byte to pad with
						// zero.
						pass = new byte[16];
						for (int j = 0; j < pass.length; j++)
							try {
								pass[j] = (byte) value.charAt(j);
							} catch (Exception x) {
								pass[j] = (byte) 0;
							}
					} catch (Exception x) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
					}
				else if (param.equalsIgnoreCase("code"))
					try {
						userCodeDefault = value;
					} catch (Exception x) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
					}
				else if (param.equalsIgnoreCase("model"))
					if (value.toLowerCase().startsWith("tp16-256")) {
						zones = 256;
						programs = 32;
						outputlines = 16;
						outputexpmax = 32;
						logbuffer = 3000;
						seriesEV = false;
					} else if (value.toLowerCase().startsWith("tp8-64")) {
						zones = 64;
						programs = 8;
						outputlines = 8;
						outputexpmax = 0;
						logbuffer = 2000;
						seriesEV = false;
					} else if (value.toLowerCase().startsWith("tp8-96")) {
						zones = 96;
						programs = 8;
						outputlines = 8;
						outputexpmax = 16;
						logbuffer = 2000;
						seriesEV = false;
					} else if (value.toLowerCase().startsWith("tp16-512")) {
						zones = 512;
						programs = 32;
						outputlines = 32;
						outputexpmax = 48;
						logbuffer = 3000;
						seriesEV = false;
					} else if (value.toLowerCase().startsWith("tp8-88p")) {
						zones = 88;
						programs = 16;
						outputlines = 16;
						outputexpmax = 16;
						// On these models, expansion modules from 5 onward are read as zone alarm
						// memory; see processOutputExpStatus.
						outputexpalarmmemoryoffset = 5;
						logbuffer = 2000;
						seriesEV = false;
					} else if (value.toLowerCase().startsWith("tp8-88")) {
						zones = 88;
						programs = 8;
						outputlines = 8;
						outputexpmax = 16;
						outputexpalarmmemoryoffset = 5;
						logbuffer = 2000;
						seriesEV = false;
					} else if (value.toLowerCase().startsWith("tp20-440")) {
						zones = 440;
						programs = 32;
						outputlines = 32;
						outputexpalarmmemoryoffset = 7;
						outputexpmax = 42;
						logbuffer = 3000;
						seriesEV = false;
					} else if (value.toLowerCase().startsWith("ev10-50")) {
						zones = 50;
						programs = 8;
						outputlines = 36;
						outputexpmax = 17;
						logbuffer = 2000;
						seriesEV = true;
					} else {
						raldabex.errorLog("ioMonitor - ioServersOption model name error [" + serverName + "] - quit");
						return;
					}
				else if (param.equalsIgnoreCase("outputexp"))
					try {
						// outputexpdp keeps the requested count for publishing outputexp points,
						// even when outputexp is changed below.
						outputexp = Integer.parseInt(value);
						outputexpdp = outputexp;
					} catch (Exception x) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
					}
				else if (param.equalsIgnoreCase("logsize"))
					try {
						int size = Integer.parseInt(value);
						// A negative size falls into the catch, and the default of 50 is kept.
						if (size < 0)
							throw new Exception();
						logSize = size;
					} catch (Exception x) {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
					}
				else if (param.equalsIgnoreCase("gui")) {
					if (value.equalsIgnoreCase("true"))
						guiSupport = true;
					else if (value.equalsIgnoreCase("false"))
						guiSupport = false;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
				} else if (param.equalsIgnoreCase("userlogs")) {
					if (value.equalsIgnoreCase("true"))
						userLogs = true;
					else if (value.equalsIgnoreCase("false"))
						userLogs = false;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
				} else if (param.equals("startupevents")) {
					// startupevents=true makes the first cycle's writes raise events. Otherwise
					// they are silent until the server goes online.
					genEvents = value.equalsIgnoreCase("true");
				} else if (param.equals("persistentconnection")) {
					// persistentconnection=true turns off the periodic reconnect in the polling
					// loop.
					persistentConnection = value.equalsIgnoreCase("true");
				}
			}
		}
		// model and code are both mandatory; zones is still 0 when no valid model was given.
		if (zones == 0 || userCodeDefault == null) {
			raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - mandatory  code and/or model parameters not set");
			return;
		}
		// An outputexp above the model's maximum is cut down to that maximum.
		if (outputexp > outputexpmax) {
			outputexp = outputexpmax;
			raldabex.errorLog("ioMonitor - ioServersOption error [" + serverName + "] - outputexp reset to " + outputexpmax);
		}
		// Alarm-memory models must poll every module that carries a zone bit, one module per 32
		// zones starting at the offset. For tp8-88 this gives ceil(88/32) + 5 - 1 = 7, so modules
		// 5 to 7 cover zones 1 to 96; tp20-440 gives 14 + 7 - 1 = 20.
		if (outputexpalarmmemoryoffset > 0) {
			int minOutputExp = (int) Math.ceil(zones / 32.0) + outputexpalarmmemoryoffset - 1;
			if (outputexp < minOutputExp)
				outputexp = minOutputExp;
		}
		// GUI reset, plugin registration and driver creation happen only after the options are
		// valid. The dispatcher starts before the first connect, so any command taken before the
		// link is up is tried, and its failure is dropped.
		displayInit();
		PluginsWrapper.register(serverName, 51, this);
		driver = new TecnoOut(serverName, address, pass, userCodeDefault, seriesEV);
		commandDispatcher = new CommandDispatcher();
		commandDispatcher.start();
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		try {
			// A failed first connect shows up as failed or null replies in the cycle. The process
			// methods turn these into exceptions, which count toward errorCounter.
			driver.connect();
			while (!monitorThread.quit) {
				monitorThread.heartbeat = System.currentTimeMillis();
				pollingstage = 0;
				try {
					// Without persistentconnection, the link is dropped and reopened every 257th
					// cycle, because loopCounter is tested before it is incremented. Reconnection
					// tries 20 times at 250 ms, about 5 seconds; a link that is still down then
					// surfaces as cycle errors.
					if (!persistentConnection)
						if (loopCounter++ > 255) {
							loopCounter = 0;
							driver.disconnect();
							for (int i = 0; i < 20; i++) {
								if (driver.connect())
									break;
								Thread.sleep(250);
							}
						}
					// System, zone, program, output and log polling are skipped while a keypad key
					// was sent within the last 5 seconds. The display and expansion outputs below
					// are still read.
					if (keypadTimestamp == 0 || System.currentTimeMillis() > keypadTimestamp + 5000) {
						keypadTimestamp = 0;
						pollingstage = 1;
						// pollingstage records which request was running, so the error log can
						// show it.
						processSystemStatus(driver.requestSystemStatus());
						pollingstage = 2;
						// Zones are fetched in blocks of 64, from the top down. The 512 and 256
						// cases fall through into the smaller cases, so 512 makes eight requests
						// ending with 1 to 64. The 440 case starts with a 56-zone block, 385 to
						// 440. Other models (50, 88, 96) use one request.
						switch (zones) {
						case 512:
							processZoneStatus(driver.requestZoneStatus(449, 512), 449);
							processZoneStatus(driver.requestZoneStatus(385, 448), 385);
							processZoneStatus(driver.requestZoneStatus(321, 384), 321);
							processZoneStatus(driver.requestZoneStatus(257, 320), 257);
						case 256:
							processZoneStatus(driver.requestZoneStatus(193, 256), 193);
							processZoneStatus(driver.requestZoneStatus(129, 192), 129);
							processZoneStatus(driver.requestZoneStatus(65, 128), 65);
						case 64:
							processZoneStatus(driver.requestZoneStatus(1, 64), 1);
							break;
						case 440:
							processZoneStatus(driver.requestZoneStatus(385, 440), 385);
							processZoneStatus(driver.requestZoneStatus(321, 384), 321);
							processZoneStatus(driver.requestZoneStatus(257, 320), 257);
							processZoneStatus(driver.requestZoneStatus(193, 256), 193);
							processZoneStatus(driver.requestZoneStatus(129, 192), 129);
							processZoneStatus(driver.requestZoneStatus(65, 128), 65);
							processZoneStatus(driver.requestZoneStatus(1, 64), 1);
							break;
						default:
							processZoneStatus(driver.requestZoneStatus(1, zones), 1);
							break;
						}
						pollingstage = 3;
						processProgramStatus(driver.requestProgramStatus(programs));
						pollingstage = 4;
						processOutputStatus(driver.requestOutputStatus(outputlines));
						pollingstage = 5;
						// A zero or negative log index skips log reading for this cycle.
						int lognewindex = driver.requestLogIndex();
						if (lognewindex > 0) {
							if (logIndex == -1)
								logIndex = lognewindex;
							else if (lognewindex != logIndex) {
								// delta counts the entries written since the last index, and a
								// wrapped index is unwound by adding logbuffer. With logbuffer
								// 2000, old index 1998 and new index 3, delta is 3 - 1998 + 2000 =
								// 5, so requestLog is called with 5, 4, 3, 2, 1.
								int delta = lognewindex - logIndex;
								if (delta < 0)
									delta += logbuffer;
								for (int i = delta; i > 0; i--)
									processLog(driver.requestLog(i));
								// logIndex advances only after every entry is processed. An
								// exception part way leaves the old base, and the next cycle
								// re-reads the whole range.
								logIndex = lognewindex;
							}
						}
					}
					pollingstage = 6;
					processVirtualKeyboardStatus(driver.requestVirtualKeyboardStatus());
					pollingstage = 7;
					// Expansion modules are requested up to 12 at a time. With outputexp 20, the
					// calls cover 1 to 12 and 13 to 20.
					for (int i = 1; i <= outputexp; i = i + 12)
						processOutputExpStatus(driver.requestOutputExpStatus(i, (i + 11 > outputexp ? outputexp : i + 11)), i);
					// Clears log0 ten seconds after each new entry. logCleanTime remembers which
					// logTime was already cleared. Both start at 0, so nothing is cleared before
					// the first entry arrives.
					if (logCleanTime != logTime && System.currentTimeMillis() > logTime + 10000) {
						logCleanTime = logTime;
						if (guiSupport)
							user.uiSet(serverName + "log0", "value", "");
					}
					pollingstage = 8;
					if (!descriptions) {
						// Zone and program names are read 4 at a time, and only for the firmware
						// and model values tested here.
						if (firmware >= 0x19 && (model == 35 || model == 36 || model == 45)) {
							for (int i = 1; i <= zones; i += 4)
								processZoneDescription(driver.requestZoneDescription(i, (i + 3 > zones ? zones : i + 3)), i);
							for (int i = 1; i <= programs; i += 4)
								processProgramDescription(driver.requestProgramDescription(i, (i + 3 > programs ? programs : i + 3)), i);
						}
						descriptions = true;
					}
					// The server goes online after the first cycle that completes without an
					// exception, which also turns event raising on.
					if (connectionstatus != 1) {
						connectionstatus = 1;
						commOnlineCondition();
					}
					errorCounter = 0;
					Thread.sleep(pollingTimeMillis);
				} catch (Exception x) {
					// Consecutive failures: the first five are counted and logged in verbose mode,
					// and the sixth ends the monitor. Any clean cycle resets the count. No sleep
					// follows a failure, so the retry is immediate.
					if (errorCounter > 4) {
						monitorThread.quit = true;
					} else {
						errorCounter++;
						if (Configuration.verboseLog)
							raldabex.errorLog("ioMonitor - response error [" + serverName + "] : counter:" + errorCounter + " stage: " + pollingstage + " exception: "
									+ x.getLocalizedMessage());
					}
				}
				// Watchdog on the dispatcher: if its poll has not returned for over 60 seconds,
				// the monitor ends.
				if (commandHeartbeat < System.currentTimeMillis() - COMMAND_DISPATCHER_HEARTBEAT * 2) {
					raldabex.errorLog("ioMonitor - commandDispatcher error [" + serverName + "] : timeout");
					monitorThread.quit = true;
				}
			}
			driver.disconnect();
			// Waits 10 seconds after disconnecting before the method goes on to its cleanup and
			// returns.
			Thread.sleep(10000);
		} catch (Exception x) {
			raldabex.errorLog("ioMonitor - main loop exception [" + serverName + "] : " + x.getLocalizedMessage());
		}
		// The dispatcher sees quit when its next poll returns, at most 30 seconds later if the
		// queue is empty.
		commandDispatcher.quit = true;
		SystemState.ioServersInitializedSet(ioIndex, false);
		if (connectionstatus == 1) {
			connectionstatus = 0;
			commOfflineCondition();
		}
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
	}

	/**
	 * Offline state: writes the connection data point, hides the summary labels, clears the keypad
	 * display and swaps the connection labels.
	 */
	private void commOfflineCondition() {
		ioWrite(serverName + ".connection", "offline");
		if (guiSupport == true) {
			user.uiSet(serverName + ".lock.label", "visible", "false");
			user.uiSet(serverName + ".alarm.label", "visible", "false");
			user.uiSet(serverName + ".tamper.label", "visible", "false");
			user.uiSet(serverName + "display1", "value", "");
			user.uiSet(serverName + "display2", "value", "");
			user.uiSet(serverName + ".connection.label.online", "visible", "false");
			user.uiSet(serverName + ".connection.label.offline", "visible", "true");
		}
	}

	/**
	 * Turns events on first, so the IOSTART events and the online connection write all raise
	 * events. Server 0 gets plain "IOSTART" and the others "IOSTART" plus their index; every
	 * server also gets "IOSTART" plus its name. An exception from the user startup hook is logged
	 * and does not stop the server going online.
	 */
	private void commOnlineCondition() {
		genEvents = true;
		try {
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception x) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + x);
		}
		if (ioIndex > 0)
			events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else
			events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);
		SystemState.ioServersInitializedSet(ioIndex, true);
		ioWrite(serverName + ".connection", "online");
		raldabex.messageLog("TECNOALARM TECNO OUT DRIVER - CONNECTED: " + serverName);
		if (guiSupport) {
			user.uiSet(serverName + ".connection.label.offline", "visible", "false");
			user.uiSet(serverName + ".connection.label.online", "visible", "true");
		}
	}

	/**
	 * A null reply becomes a NullPointerException so the caller's error count handles it; every
	 * process method does the same. Each flag is one bit of byte 14, 15, 17 or 20 and is written
	 * only when it changes.
	 */
	private void processSystemStatus(byte[] data) throws Exception {
		if (data == null)
			throw new NullPointerException();
		// Firmware is shown as the high nibble, a dot, then the low nibble: 0x19 (25) becomes
		// "1.9".
		if (firmware != data[7]) {
			firmware = data[7];
			ioWrite(serverName + ".firmware.version", (firmware / 16) + "." + (firmware % 16));
		}
		// model is only cached here; monitor uses it to decide whether to fetch descriptions.
		if (model != data[11])
			model = data[11];
		int bit = ((data[14] & 1) != 0 ? 1 : 0);
		if (bit != systemStandby) {
			systemStandby = bit;
			ioWrite(serverName + ".system.standby", Integer.toString(bit));
		}
		bit = ((data[14] & 2) != 0 ? 1 : 0);
		if (bit != systemFault) {
			systemFault = bit;
			ioWrite(serverName + ".system.fault", Integer.toString(bit));
		}
		bit = ((data[14] & 4) != 0 ? 1 : 0);
		if (bit != systemLowBattery) {
			systemLowBattery = bit;
			ioWrite(serverName + ".system.lowbattery", Integer.toString(bit));
		}
		bit = ((data[14] & 8) != 0 ? 1 : 0);
		if (bit != systemNoPower) {
			systemNoPower = bit;
			ioWrite(serverName + ".system.nopower", Integer.toString(bit));
		}
		bit = ((data[14] & 0x10) != 0 ? 1 : 0);
		if (bit != systemTamper) {
			systemTamper = bit;
			ioWrite(serverName + ".system.tamper", Integer.toString(bit));
			if (guiSupport)
				user.uiSet(serverName + ".tamper.label", "visible", (systemTamper == 1) ? "true" : "false");
		}
		bit = ((data[14] & 0x20) != 0 ? 1 : 0);
		if (bit != systemRadioFault) {
			systemRadioFault = bit;
			ioWrite(serverName + ".system.radiofault", Integer.toString(bit));
		}
		bit = ((data[14] & 0x40) != 0 ? 1 : 0);
		if (bit != systemDuress) {
			systemDuress = bit;
			ioWrite(serverName + ".system.duress", Integer.toString(bit));
		}
		bit = ((data[14] & 0x80) != 0 ? 1 : 0);
		if (bit != systemTechZoneOpen) {
			systemTechZoneOpen = bit;
			ioWrite(serverName + ".system.techzone", Integer.toString(bit));
		}
		bit = ((data[15] & 0x40) != 0 ? 1 : 0);
		if (bit != systemNormal) {
			systemNormal = bit;
			ioWrite(serverName + ".system.normal", Integer.toString(bit));
		}
		bit = ((data[17] & 0x02) != 0 ? 1 : 0);
		if (bit != systemMaintenance) {
			systemMaintenance = bit;
			ioWrite(serverName + ".system.maintenance", Integer.toString(bit));
		}
		bit = ((data[20] & 0x01) != 0 ? 1 : 0);
		if (bit != systemPanic) {
			systemPanic = bit;
			ioWrite(serverName + ".system.panic", Integer.toString(bit));
		}
		bit = ((data[20] & 0x02) != 0 ? 1 : 0);
		if (bit != systemIndoorSiren) {
			systemIndoorSiren = bit;
			ioWrite(serverName + ".system.indoorsiren", Integer.toString(bit));
		}
		bit = ((data[20] & 0x04) != 0 ? 1 : 0);
		if (bit != systemOutdoorSiren) {
			systemOutdoorSiren = bit;
			ioWrite(serverName + ".system.outdoorsiren", Integer.toString(bit));
		}
	}

	/**
	 * Replies carry a 6-byte header and 2 trailing bytes, and byte 6 + k is zone from + k. With
	 * from 449 and a 72-byte reply, zones 449 to 512 are read. Each changed status byte is split
	 * into eight 0/1 data points. The cablecut label shows when either cable-cut bit (0x04 or
	 * 0x08) is set.
	 */
	private void processZoneStatus(byte[] data, int from) throws Exception {
		int status;
		if (data == null)
			throw new NullPointerException();
		for (int zone = from; zone < from + data.length - 8; zone++) {
			status = data[6 + zone - from] & 0xff;
			if ((zoneStatus[zone] == null) || (status != zoneStatus[zone])) {
				zoneStatus[zone] = status;
				ioWrite(serverName + ".zone." + zone + ".excluded", Integer.toString((status & 0x01) != 0 ? 1 : 0));
				ioWrite(serverName + ".zone." + zone + ".alarm", Integer.toString((status & 0x02) != 0 ? 1 : 0));
				ioWrite(serverName + ".zone." + zone + ".cablecutstatus", Integer.toString((status & 0x04) != 0 ? 1 : 0));
				ioWrite(serverName + ".zone." + zone + ".cablecutalarm", Integer.toString((status & 0x08) != 0 ? 1 : 0));
				ioWrite(serverName + ".zone." + zone + ".lowbattery", Integer.toString((status & 0x10) != 0 ? 1 : 0));
				ioWrite(serverName + ".zone." + zone + ".noradio", Integer.toString((status & 0x20) != 0 ? 1 : 0));
				ioWrite(serverName + ".zone." + zone + ".active", Integer.toString((status & 0x40) != 0 ? 1 : 0));
				ioWrite(serverName + ".zone." + zone + ".radiolearned", Integer.toString((status & 0x80) != 0 ? 1 : 0));
				if (guiSupport) {
					user.uiSet(serverName + ".zone." + zone + ".excluded.label", "visible", Boolean.toString((status & 0x01) != 0));
					user.uiSet(serverName + ".zone." + zone + ".alarm.label", "visible", Boolean.toString((status & 0x02) != 0));
					user.uiSet(serverName + ".zone." + zone + ".cablecut.label", "visible", Boolean.toString((status & 0x0C) != 0));
					user.uiSet(serverName + ".zone." + zone + ".lowbattery.label", "visible", Boolean.toString((status & 0x10) != 0));
					user.uiSet(serverName + ".zone." + zone + ".noradio.label", "visible", Boolean.toString((status & 0x20) != 0));
					user.uiSet(serverName + ".zone." + zone + ".active.label", "visible", Boolean.toString((status & 0x40) != 0));
				}
			}
		}
	}

	/**
	 * Names are 30-byte fields starting at byte 6, decoded as UTF-8 and trimmed. A reply for 4
	 * zones holds 4 fields, numbered from from onward. Names are written on every call, with no
	 * cache.
	 */
	private void processZoneDescription(byte[] data, int from) throws Exception {
		if (data == null)
			throw new NullPointerException();
		for (int n = 0; n < (data.length - 8) / 30; n++) {
			String s = new String(Arrays.copyOfRange(data, 6 + n * 30, 6 + (n + 1) * 30), "UTF-8").trim();
			ioWrite(serverName + ".zone." + (n + from) + ".name", s);
			if (guiSupport)
				user.uiSet(serverName + ".zone." + (n + from) + ".name", "value", s);
		}
	}

	/**
	 * Reply byte 5 + pgm holds program pgm, masked to 7 bits. The low nibble is a state code
	 * mapped to a status word, and codes above 6 write no status. Bit 0x10 is prealarm, 0x20 alarm
	 * and 0x40 alarm memory.
	 */
	private void processProgramStatus(byte[] data) throws Exception {
		boolean change = false;
		boolean alarm = false;
		boolean active = false;
		int status;
		if (data == null)
			throw new NullPointerException();
		for (int pgm = 1; pgm < data.length - 7; pgm++) {
			status = data[5 + pgm] & 0x7f;
			if ((programStatus[pgm] == null) || (status != programStatus[pgm])) {
				programStatus[pgm] = status;
				change = true;
				switch (status & 0x0f) {
				case 0:
					ioWrite(serverName + ".program." + pgm + ".status", "off");
					break;
				case 1:
					active = true;
					ioWrite(serverName + ".program." + pgm + ".status", "preout");
					break;
				case 2:
					active = true;
					ioWrite(serverName + ".program." + pgm + ".status", "out");
					break;
				case 3:
					active = true;
					ioWrite(serverName + ".program." + pgm + ".status", "armed");
					break;
				case 4:
					active = true;
					ioWrite(serverName + ".program." + pgm + ".status", "outpartial");
					break;
				case 5:
					active = true;
					ioWrite(serverName + ".program." + pgm + ".status", "armedpartial");
					break;
				case 6:
					active = true;
					ioWrite(serverName + ".program." + pgm + ".status", "endpartial");
					break;
				}
				if ((status & 0x20) != 0) {
					alarm = true;
					ioWrite(serverName + ".program." + pgm + ".alarm", "1");
				} else
					ioWrite(serverName + ".program." + pgm + ".alarm", "0");
				ioWrite(serverName + ".program." + pgm + ".prealarm", Integer.toString((status & 0x10) != 0 ? 1 : 0));
				ioWrite(serverName + ".program." + pgm + ".alarmmemory", Integer.toString((status & 0x40) != 0 ? 1 : 0));
				// Each changed program schedules one SECURITY event on the executor.
				eventsCall();
				if (guiSupport) {
					user.uiSet(serverName + ".program." + pgm + ".status.label.off", "visible", Boolean.toString((status & 0x0F) == 0));
					user.uiSet(serverName + ".program." + pgm + ".status.label.preout", "visible", Boolean.toString((status & 0x0F) == 1));
					user.uiSet(serverName + ".program." + pgm + ".status.label.out", "visible", Boolean.toString((status & 0x0F) == 2));
					user.uiSet(serverName + ".program." + pgm + ".status.label.armed", "visible", Boolean.toString((status & 0x0F) == 3));
					user.uiSet(serverName + ".program." + pgm + ".status.label.outpartial", "visible", Boolean.toString((status & 0x0F) == 4));
					user.uiSet(serverName + ".program." + pgm + ".status.label.armedpartial", "visible", Boolean.toString((status & 0x0F) == 5));
					user.uiSet(serverName + ".program." + pgm + ".status.label.endpartial", "visible", Boolean.toString((status & 0x0F) == 6));
					user.uiSet(serverName + ".program." + pgm + ".alarm.label", "visible", Boolean.toString((status & 0x20) != 0));
				}
			}
		}
		// The lock and alarm labels are set only when at least one program changed, and only from
		// the programs that changed in this call.
		if (guiSupport) {
			if (change) {
				user.uiSet(serverName + ".lock.label", "visible", Boolean.toString(active));
				user.uiSet(serverName + ".alarm.label", "visible", Boolean.toString(alarm));
			}
		}
	}

	private void processProgramDescription(byte[] data, int from) throws Exception {
		if (data == null)
			throw new NullPointerException();
		for (int n = 0; n < (data.length - 8) / 30; n++) {
			String s = new String(Arrays.copyOfRange(data, 6 + n * 30, 6 + (n + 1) * 30), "UTF-8").trim();
			ioWrite(serverName + ".program." + (n + from) + ".name", s);
			if (guiSupport)
				user.uiSet(serverName + ".program." + (n + from) + ".name", "value", s);
		}
	}

	/**
	 * Byte 5 + out, bit 0, is output out. Replies use the same 6 + 2 byte framing, so a reply for
	 * 16 outputs is read from bytes 6 to 21.
	 */
	private void processOutputStatus(byte[] data) throws Exception {
		int status;
		if (data == null)
			throw new NullPointerException();
		for (int out = 1; out < data.length - 7; out++) {
			status = data[5 + out] & 1;
			if ((outputStatus[out] == null) || (status != outputStatus[out])) {
				outputStatus[out] = status;
				ioWrite(serverName + ".output." + out + ".status", Integer.toString(status));
			}
		}
	}

	/**
	 * Each module takes 10 bytes starting at byte 6, of which the first 8 are used. Bytes 0 to 3
	 * give the high status bit and bytes 4 to 7 the low bit, with status = 2 × high + low. Byte 0
	 * holds outputs 25 to 32 and byte 3 outputs 1 to 8, bit j adding j. Example: bit 0 of byte 3
	 * set and bit 0 of byte 7 clear gives output 1 status 2.
	 */
	private void processOutputExpStatus(byte[] data, int from) throws Exception {
		int status;
		if (data == null)
			throw new NullPointerException();
		for (int n = 0; n < (data.length - 8) / 10; n++)
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 8; j++) {
					// i = 3, j = 0 gives output 1; i = 0, j = 7 gives output 32.
					int outputNumber = 25 - (8 * i) + j;
					int statusIndex = 32 * (from + n) + outputNumber;
					status = 2 * ((data[6 + n * 10 + i] & (1 << j)) != 0 ? 1 : 0) + ((data[6 + n * 10 + i + 4] & (1 << j)) != 0 ? 1 : 0);
					if ((outputExpStatus[statusIndex] == null) || (status != outputExpStatus[statusIndex])) {
						outputExpStatus[statusIndex] = (byte) status;
						// Only modules up to the outputexp option publish outputexp points.
						// Modules polled only for alarm memory are not published.
						if (from + n <= outputexpdp)
							ioWrite(serverName + ".outputexp." + (from + n) + "." + outputNumber + ".status", Integer.toString(status));
						// The module at the offset carries zones 1 to 32, the next one 33 to 64.
						// With offset 5, module 6 output 3 is zone 35. Alarm memory is 1 only for
						// status 1, and zones past the model's count are skipped.
						if (from + n >= outputexpalarmmemoryoffset) {
							int zone = 32 * ((from + n) - outputexpalarmmemoryoffset) + outputNumber;
							if (zone <= zones) {
								ioWrite(serverName + ".zone." + zone + ".alarmmemory", (status == 1) ? "1" : "0");
								if (guiSupport)
									user.uiSet(serverName + ".zone." + zone + ".alarmmemory.label", "visible", (status == 1) ? "true" : "false");
							}
						}
					}
				}
	}

	/**
	 * EV panels send 40 display bytes from byte 12, shown as two 20-character rows; others send 32
	 * bytes from byte 6 as two 16-character rows. Each byte becomes one char. The GUI rows update
	 * only when the bytes differ from the last display.
	 */
	private void processVirtualKeyboardStatus(byte[] data) throws Exception {
		if (data == null)
			throw new NullPointerException();
		byte[] display;
		int rowLength;
		if (seriesEV) {
			display = Arrays.copyOfRange(data, 12, 52);
			rowLength = 20;
		} else {
			display = Arrays.copyOfRange(data, 6, 38);
			rowLength = 16;
		}
		if (!Arrays.equals(display, virtualKeyboardDisplay)) {
			virtualKeyboardDisplay = display;
			if (guiSupport) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < rowLength; i++)
					sb.append((char) (display[i]));
				user.uiSet(serverName + "display1", "value", sb.toString());
				sb = new StringBuffer();
				for (int i = rowLength; i < rowLength * 2; i++)
					sb.append((char) (display[i]));
				user.uiSet(serverName + "display2", "value", sb.toString());
			}
		}
	}

	/**
	 * Bytes from 6 up to, but not including, the last two become one char each. The entry goes to
	 * the security log and the log0 data point before any GUI work.
	 */
	private void processLog(byte[] data) throws Exception {
		long now = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		if (data == null)
			throw new NullPointerException();
		for (int i = 6; i < data.length - 2; i++)
			sb.append((char) (data[i]));
		logTime = now;
		String log = sb.toString();
		raldabex.securityLog(serverName + " - " + log);
		ioWrite(serverName + ".log0", log);
		if (guiSupport) {
			String logEntry = log.toUpperCase();
			// Drops the oldest entry when the list is full, so logList never grows past logSize
			// (one entry when logSize is 0).
			if (logList.size() >= logSize)
				logList.pollLast();
			logList.addFirst(logEntry);
			sb = new StringBuffer();
			for (int i = 0; i < logList.size(); i++) {
				String line = logList.get(i);
				if (sb.length() > 0)
					sb.append("<br>");
				sb.append(line);
			}
			user.uiSet(serverName + "logs", "value", sb.toString());
			if (userLogs)
				logToUser(sb.toString());
			// Copies log1..log19 into log2..log20, highest first, so no field is overwritten
			// before it is copied. A failed read leaves that field as it was.
			for (int i = 20; i >= 2; i--)
				try {
					user.uiSet(serverName + "log" + i, "value", user.uiGet(serverName + "log" + (i - 1), "value"));
				} catch (Exception x) {
				}
			user.uiSet(serverName + "log1", "value", logEntry);
			// log0 is cut to 48 characters plus "...", while log1 keeps the full entry.
			if (logEntry.length() > 48)
				user.uiSet(serverName + "log0", "value", logEntry.substring(0, 48) + "...");
			else
				user.uiSet(serverName + "log0", "value", logEntry);
		}
	}

	/**
	 * Rebuilds the userlogs field from the joined log text. labels gets each entry as shown;
	 * parameters gets a yyyyMMddHHmmss timestamp followed by the text after the first 15
	 * characters. Commas are escaped as &#44; because both lists are comma-separated. A date that
	 * fails to parse aborts the whole update and leaves the field unchanged.
	 */
	private void logToUser(String data) {
		DateFormat displayDateFormat = new SimpleDateFormat("dd/MM HH:mm:ss");
		DateFormat userDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		StringBuffer lsb = new StringBuffer();
		StringBuffer psb = new StringBuffer();
		Calendar calNow = Calendar.getInstance();
		Calendar calLog = Calendar.getInstance();

		String[] entries;
		try {
			// Splits on the separator in either case; empty pieces are skipped below.
			entries = data.split("<br>|<BR>");
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].length() > 0) {
					if (psb.length() > 0) {
						lsb.append(',');
						psb.append(',');
					}
					lsb.append(entries[i].replace(",", "&#44;"));

					// log entries carry no year: assume last year if the month is still ahead
					calLog.setTime(displayDateFormat.parse(entries[i].substring(0, 15)));
					if (calNow.get(Calendar.MONTH) < calLog.get(Calendar.MONTH))
						calLog.set(Calendar.YEAR, calNow.get(Calendar.YEAR) - 1);
					else
						calLog.set(Calendar.YEAR, calNow.get(Calendar.YEAR));

					psb.append(userDateFormat.format(calLog.getTime()) + entries[i].substring(15).replaceAll(",", "&#44;"));
				}
			}
			user.uiSet(serverName + "userlogs", "parameters", psb.toString());
			user.uiSet(serverName + "userlogs", "labels", lsb.toString());
		} catch (Exception x) {
		}
	}

	/**
	 * GUI keypad entry, where id is the key number. Returns -1 once the key was sent and the reply
	 * shown, and 0 when the id is not a number or the send or reply fails. keypadTimestamp is set
	 * after parsing but before the send, so a valid key pauses the heavy polling for 5 seconds
	 * even when the send fails.
	 */
	public int keypad(String session, String userId, String id) {
		try {
			int key = Integer.parseInt(id);
			keypadTimestamp = System.currentTimeMillis();
			processVirtualKeyboardStatus(driver.commandVirtualKeyboardKey(key));
		} catch (Exception x) {
			return 0;
		}
		return -1;
	}

	/**
	 * Startup GUI state: hides the summary labels and sets the log field sizes, log0 to 10 and
	 * log1 to log20 to 12.
	 */
	private void displayInit() {
		if (guiSupport == true) {
			user.uiSet(serverName + ".lock.label", "visible", "false");
			user.uiSet(serverName + ".alarm.label", "visible", "false");
			user.uiSet(serverName + ".tamper.label", "visible", "false");
			user.uiSet(serverName + "log0", "size", "10");
			for (int i = 1; i <= 20; i++)
				user.uiSet(serverName + "log" + i, "size", "12");
		}
	}

	/**
	 * Raises "SECURITY" + serverName on an executor thread. Any exception there is discarded.
	 */
	private void eventsCall() {
		final String key = "SECURITY" + serverName;
		Runnable task = new Runnable() {
			public void run() {
				try {
					events.eventsExec(key, 0, 0, null);
				} catch (Exception x) {
				}
			}
		};
		exec.execute(task);
	}

	/**
	 * Every data point write in this class goes through here, so genEvents decides whether it
	 * raises events.
	 */
	private void ioWrite(String name, String value) {
		if (genEvents == true)
			SystemState.ioWrite(name, value);
		else
			SystemState.ioWriteNoEvents(name, value);
	}

	static int[] crctable = new int[] { 0x0000, 0xC0C1, 0xC181, 0x0140, 0xC301, 0x03C0, 0x0280, 0xC241, 0xC601, 0x06C0, 0x0780, 0xC741, 0x0500, 0xC5C1, 0xC481, 0x0440, 0xCC01,
			0x0CC0, 0x0D80, 0xCD41, 0x0F00, 0xCFC1, 0xCE81, 0x0E40, 0x0A00, 0xCAC1, 0xCB81, 0x0B40, 0xC901, 0x09C0, 0x0880, 0xC841, 0xD801, 0x18C0, 0x1980, 0xD941, 0x1B00, 0xDBC1,
			0xDA81, 0x1A40, 0x1E00, 0xDEC1, 0xDF81, 0x1F40, 0xDD01, 0x1DC0, 0x1C80, 0xDC41, 0x1400, 0xD4C1, 0xD581, 0x1540, 0xD701, 0x17C0, 0x1680, 0xD641, 0xD201, 0x12C0, 0x1380,
			0xD341, 0x1100, 0xD1C1, 0xD081, 0x1040, 0xF001, 0x30C0, 0x3180, 0xF141, 0x3300, 0xF3C1, 0xF281, 0x3240, 0x3600, 0xF6C1, 0xF781, 0x3740, 0xF501, 0x35C0, 0x3480, 0xF441,
			0x3C00, 0xFCC1, 0xFD81, 0x3D40, 0xFF01, 0x3FC0, 0x3E80, 0xFE41, 0xFA01, 0x3AC0, 0x3B80, 0xFB41, 0x3900, 0xF9C1, 0xF881, 0x3840, 0x2800, 0xE8C1, 0xE981, 0x2940, 0xEB01,
			0x2BC0, 0x2A80, 0xEA41, 0xEE01, 0x2EC0, 0x2F80, 0xEF41, 0x2D00, 0xEDC1, 0xEC81, 0x2C40, 0xE401, 0x24C0, 0x2580, 0xE541, 0x2700, 0xE7C1, 0xE681, 0x2640, 0x2200, 0xE2C1,
			0xE381, 0x2340, 0xE101, 0x21C0, 0x2080, 0xE041, 0xA001, 0x60C0, 0x6180, 0xA141, 0x6300, 0xA3C1, 0xA281, 0x6240, 0x6600, 0xA6C1, 0xA781, 0x6740, 0xA501, 0x65C0, 0x6480,
			0xA441, 0x6C00, 0xACC1, 0xAD81, 0x6D40, 0xAF01, 0x6FC0, 0x6E80, 0xAE41, 0xAA01, 0x6AC0, 0x6B80, 0xAB41, 0x6900, 0xA9C1, 0xA881, 0x6840, 0x7800, 0xB8C1, 0xB981, 0x7940,
			0xBB01, 0x7BC0, 0x7A80, 0xBA41, 0xBE01, 0x7EC0, 0x7F80, 0xBF41, 0x7D00, 0xBDC1, 0xBC81, 0x7C40, 0xB401, 0x74C0, 0x7580, 0xB541, 0x7700, 0xB7C1, 0xB681, 0x7640, 0x7200,
			0xB2C1, 0xB381, 0x7340, 0xB101, 0x71C0, 0x7080, 0xB041, 0x5000, 0x90C1, 0x9181, 0x5140, 0x9301, 0x53C0, 0x5280, 0x9241, 0x9601, 0x56C0, 0x5780, 0x9741, 0x5500, 0x95C1,
			0x9481, 0x5440, 0x9C01, 0x5CC0, 0x5D80, 0x9D41, 0x5F00, 0x9FC1, 0x9E81, 0x5E40, 0x5A00, 0x9AC1, 0x9B81, 0x5B40, 0x9901, 0x59C0, 0x5880, 0x9841, 0x8801, 0x48C0, 0x4980,
			0x8941, 0x4B00, 0x8BC1, 0x8A81, 0x4A40, 0x4E00, 0x8EC1, 0x8F81, 0x4F40, 0x8D01, 0x4DC0, 0x4C80, 0x8C41, 0x4400, 0x84C1, 0x8581, 0x4540, 0x8701, 0x47C0, 0x4680, 0x8641,
			0x8201, 0x42C0, 0x4380, 0x8341, 0x4100, 0x81C1, 0x8081, 0x4040 };
}
