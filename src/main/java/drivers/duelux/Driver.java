/*
 * Polls a lighting controller over a TCP socket by reading blocks of its memory, comparing each
 * block with a cached copy and publishing only the changed values through ioWrite, and turns
 * textual commands into memory writes. init reads the config, opens the connection, runs input and
 * output discovery and then one polling pass; after that the caller keeps calling loop, while
 * command and user send changes. Every exchange goes through readRAM or the writeRAM overloads,
 * which build frames ending in a complemented 16-bit checksum, send them with writeCommBytes and
 * parse the reply with read. The socket is opened lazily and is closed and reopened after any
 * failed exchange.
 */
package drivers.duelux;

import com.raldabex.driverBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Driver extends driverBase {
	static public final int DEFAULTSOCKETPORT = 80;
	static public final int COMMANDSQUEUESIZE = 256;
	static public final boolean SHUTDOWNWHENSLAVE = false;
	// web keys names:
	static public final String[] WEBOBJECTS = new String[] { "button", "buttonicon", "buttonimage", "dimmer" };
	// input device type names, indexed by type code:
	static private final String[] INPUT_TYPE_NAME = new String[] { null, "push-button", "switch", "occupancy sensor", "light sensor" };
	// driver
	private static final int POLL_INTERVAL_MILLIS = 100;
	/**
	 * Slower sub-polls inside loop: group fade times and area setpoints/delays run at most every
	 * 10 s, lamp on-times every 60 s and fault flags every 4 s, while the main blocks are read on
	 * each 100 ms tick.
	 */
	private static final int SETPOINT_DELAY_FADE_LOOP_INTERVAL_MILLIS = 10000;
	private static final int LAMP_ON_TIME_LOOP_INTERVAL_MILLIS = 60000;
	private static final int FAULT_STATE_LOOP_INTERVAL_MILLIS = 4000;
	// driver datas:
	private String name = null;
	/**
	 * Besides holding the target host and port, this object is the lock that readCommBytes and
	 * writeCommBytes synchronize on, so socket reads and writes never interleave.
	 */
	private InetSocketAddress address = null;
	/**
	 * Null means not connected; readCommBytes and writeCommBytes open it on demand, and closeComm
	 * sets it back to null so the next exchange reconnects.
	 */
	private Socket socket = null;
	private BufferedInputStream bin;
	private BufferedOutputStream bout;
	/**
	 * Set only by init after discovery and the first poll succeed; end publishes "offline" and
	 * closes the socket only when this is true.
	 */
	private boolean online = false;
	/**
	 * Becomes true at the end of the first successful loop pass; until then deviceSet receives an
	 * upper-case label and ioWrite may suppress events.
	 */
	private boolean initialized = false;
	private boolean startupEvents = false; // if false, events cannot be added during init execution (to not put old events on the queue)
	private boolean pollAreasSetpointAndDelayConfiguration = false;
	private boolean groupSystemtopoDiscovery = true;
	private boolean outputSystemtopoDiscovery = true;
	private boolean detectEvents = false;
	private boolean toolsProxy = false;
	/**
	 * Enabled by init only when the matching file in "logs" already exists and is writable
	 * (File.canWrite is false for a missing file), and switched off later if the file stops being
	 * writable.
	 */
	private boolean readCommDump = false;
	private boolean writeCommDump = false;
	/**
	 * Scheduled time of the last poll tick, used by loop to keep a steady 100 ms cadence.
	 */
	private long loopTimemillis = 0L;
	/**
	 * Times of the last slow sub-polls; command sets one of them to 0 after a write so the next
	 * loop pass re-reads that block at once.
	 */
	private long lampOnTimeLoopTimemillis = 0L;
	private long setpointDelayFadeLoopTimemillis = 0L;
	private long faultStateLoopTimemillis = 0L;
	/**
	 * One row of 9 type bytes per input device (64 devices), copied from the controller's input
	 * table; codes 1 to 4 index INPUT_TYPE_NAME, and only column 0 is checked for a light sensor.
	 */
	private byte[][] inputType = new byte[64][9];
	/**
	 * Bit j of byte i of the 8-byte map at 0x2F30 sets entry i*8+j; outputs not flagged here are
	 * neither polled nor accepted by output commands.
	 */
	private boolean[] lampsOnField = new boolean[64];
	/**
	 * Cached copies of the polled memory blocks, compared byte by byte so ioWrite is called only
	 * on change; init fills them with 0xFF so the first poll reports any value that differs from
	 * 0xFF.
	 */
	private byte[] aiState = new byte[128];
	private byte[] diState = new byte[128];
	private byte[] cState = new byte[128];
	private byte[] oState = new byte[128];
	private byte[] gState = new byte[128];
	/**
	 * Two bytes of group lock flags read from 0x22A2.
	 */
	private byte[] gStop = new byte[2];
	/**
	 * Four bytes per lamp (64 lamps) holding the on-time counter.
	 */
	private byte[] toState = new byte[256];
	/**
	 * 16 areas x 8 slots x 2 bytes = 256, laid out exactly like the blocks at 0x13E00 and 0x13F00.
	 */
	private byte[] setpointState = new byte[256];
	private byte[] delayState = new byte[256];
	private byte[] autoState = new byte[16];
	private byte[] broadcastState = new byte[2];
	/**
	 * Bytes 0-1 cache the broadcast fade time; bytes 2-33 cache the 16 group fade times, two bytes
	 * each.
	 */
	private byte[] fadeState = new byte[34];
	/**
	 * Per-device input fault byte and per-lamp output fault byte from the 4-second fault poll.
	 */
	private byte[] iFault = new byte[128];
	private byte[] oFault = new byte[128];
	/**
	 * Last non-zero level seen by polling, per group and per output; an "on" command writes it
	 * back, or 100 if none was seen. Example: g3 polled at 40% and then off, "g3" = "on" writes
	 * 40.
	 */
	private Integer[] gValue = new Integer[64];
	private Integer[] oValue = new Integer[64];
	/**
	 * Same role as gValue and oValue for the broadcast level.
	 */
	private Integer broadcastValue = null;

	// -------------------------------------------------------------------------
	// constructors and initializers
	// -------------------------------------------------------------------------
	public boolean init(String name, HashMap<String, String> config) {
		// Sets up the driver from the config map and returns true only when the controller answers
		// and discovery plus one polling pass all succeed; otherwise it publishes "offline" and
		// returns false.
		super.init(name);
		this.name = name;
		// Mark every cached byte as unknown so the first loop pass publishes every value that
		// differs from 0xFF.
		for (int i = 0; i < aiState.length; i++)
			aiState[i] = (byte) 0xFF;
		for (int i = 0; i < diState.length; i++)
			diState[i] = (byte) 0xFF;
		for (int i = 0; i < cState.length; i++)
			cState[i] = (byte) 0xFF;
		for (int i = 0; i < oState.length; i++)
			oState[i] = (byte) 0xFF;
		for (int i = 0; i < gState.length; i++)
			gState[i] = (byte) 0xFF;
		for (int i = 0; i < gStop.length; i++)
			gStop[i] = (byte) 0xFF;
		for (int i = 0; i < toState.length; i++)
			toState[i] = (byte) 0xFF;
		for (int i = 0; i < setpointState.length; i++)
			setpointState[i] = (byte) 0xFF;
		for (int i = 0; i < delayState.length; i++)
			delayState[i] = (byte) 0xFF;
		for (int i = 0; i < autoState.length; i++)
			autoState[i] = (byte) 0xFF;
		for (int i = 0; i < broadcastState.length; i++)
			broadcastState[i] = (byte) 0xFF;
		for (int i = 0; i < fadeState.length; i++)
			fadeState[i] = (byte) 0xFF;
		for (int i = 0; i < iFault.length; i++)
			iFault[i] = (byte) 0xFF;
		for (int i = 0; i < oFault.length; i++)
			oFault[i] = (byte) 0xFF;
		try {
			// Each key is optional; Boolean.parseBoolean yields true only for "true" in any case,
			// so any other text turns the flag off.
			String s = config.get("startupevents");
			if (s != null)
				startupEvents = Boolean.parseBoolean(s);
			s = config.get("detectevents");
			if (s != null)
				detectEvents = Boolean.parseBoolean(s);
			s = config.get("areasconfiguration");
			if (s != null)
				pollAreasSetpointAndDelayConfiguration = Boolean.parseBoolean(s);
			s = config.get("groupdiscovery");
			if (s != null)
				groupSystemtopoDiscovery = Boolean.parseBoolean(s);
			s = config.get("outputdiscovery");
			if (s != null)
				outputSystemtopoDiscovery = Boolean.parseBoolean(s);
			s = config.get("toolsproxy");
			// The hook registered here is unregistered by end.
			if (s != null && Boolean.parseBoolean(s)) {
				toolsProxy = true;
				registerDueluxHook(name, this, true);
			}
			s = config.get("toolspassword");
			// The hook key is the driver name and the password joined by a colon.
			if (s != null)
				registerDueluxFxpXtHook(name + ":" + s, this);
			// "host" and "port" are required; a missing or non-numeric port throws
			// NumberFormatException, which the catch turns into "offline".
			address = new InetSocketAddress(config.get("host"), Integer.parseInt(config.get("port")));
			byte[] b = readCommBytes(0); // se c'è il server abbiamo quasi finito
			if (b != null) {
				if (new File("logs", name + ".readcomm.log").canWrite()) {
					readCommDump = true;
				}
				if (new File("logs", name + ".writecomm.log").canWrite()) {
					writeCommDump = true;
				}
				// Runs when either group or output discovery is configured.
				if (groupSystemtopoDiscovery || outputSystemtopoDiscovery)
					enableSystemtopoDiscovery();
				// Short-circuit order matters: outputDiscovery must fill lampsOnField before loop
				// polls outputs, and a failure in any step skips the rest.
				if (inputDiscovery() && outputDiscovery() && loop()) {
					online = true;
					ioWrite("connection", "online");
					return true;
				}
			}
			online = false;
			ioWrite("connection", "offline");
		} catch (Exception e) {
			errorLog("Init error: " + e);
			ioWrite("connection", "offline");
		}
		return false;
	}

	// -------------------------------------------------------------------------
	// public methods
	// -------------------------------------------------------------------------
	public boolean loop() {
		// Performs one polling pass: waits for the next 100 ms tick, reads each memory block,
		// publishes changed values, and returns false if any read or write throws. A failed
		// readRAM returns null, so the indexing that follows throws and the catch turns it into
		// false.
		long now = System.currentTimeMillis();
		// Example: last tick at 1000 ms and now 1030 gives a 70 ms sleep and a new tick of 1100;
		// if now is 1250 there is no sleep and the tick resets to 1250, so late passes do not run
		// back to back to catch up.
		long sleepTime = loopTimemillis + POLL_INTERVAL_MILLIS - now;
		if (sleepTime > 0)
			sleep(sleepTime);
		loopTimemillis = (sleepTime > 0) ? loopTimemillis + POLL_INTERVAL_MILLIS : now;
		// execute loop:
		try {
			int v;
			byte[] di = readRAM(0x2000, 128); // real di //
			for (int i = 0; i < 64; i++) {
				// Digital states sit in the odd byte of each 2-byte word: device 6 (i = 5) uses
				// byte 11.
				int idx = i * 2 + 1;
				if (di[idx] != diState[idx]) {
					diState[idx] = di[idx];
					for (int j = 0; j < 8; j++) {
						// Type 1 falls through to type 2, so push-buttons and switches both
						// publish bit j as di(i+1).(j+1); an occupancy sensor publishes only bit 0
						// as ".1".
						switch (inputType[i][j]) {
						case 1 /* push-button */:
							;
						case 2 /* switch */:
							ioWrite("di" + (i + 1) + "." + (j + 1), ((di[idx] & (1 << j)) != 0) ? "1" : "0");
							break;
						case 3 /* occupancy sensor */:
							ioWrite("di" + (i + 1) + ".1", ((di[idx] & (1)) != 0) ? "1" : "0");
							break;
						default /* null */:
							// do nothing
						}
					}
				}
			}
			byte[] ai = readRAM(0x2080, 128); // real ai //
			for (int i = 0; i < 64; i++) {
				// Analog values are big-endian 16-bit words: bytes 0x01, 0x2C publish "300".
				int idx = i * 2;
				if (ai[idx] != aiState[idx] || ai[idx + 1] != aiState[idx + 1]) {
					aiState[idx] = ai[idx];
					aiState[idx + 1] = ai[idx + 1];
					// Only column 0 of the type row decides whether a device is a light sensor.
					switch (inputType[i][0]) {
					case 4 /* light sensor */:
						ioWrite("ai" + (i + 1) + ".1", Integer.toString(((ai[idx] & 0xFF) * 256) + (ai[idx + 1] & 0xFF))); // unsigned int (0-65535)
						break;
					default /* null */:
						// do nothing
					}
				}
			}
			byte[] c = readRAM(0x2100, 128); // real c //
			for (int i = 0; i < 64; i++) {
				// Only bit 0 of the odd byte of each word is published.
				int idx = i * 2 + 1;
				if (c[idx] != cState[idx]) {
					cState[idx] = c[idx];
					ioWrite("c" + (i + 1), ((c[idx] & 1) != 0) ? "1" : "0");
				}
			}
			byte[] ao = readRAM(0x2200, 128); // real ao // only real are tested by lampsOnField
			for (int i = 0; i < 64; i++) {
				if (lampsOnField[i]) { // lamp flag
					int idx = i * 2;
					// Both bytes are compared, but only the low byte is published as the level; a
					// level of 0 becomes "off", and a non-zero level is also stored in oValue.
					if (ao[idx] != oState[idx] || ao[idx + 1] != oState[idx + 1]) {
						oState[idx] = ao[idx];
						oState[idx + 1] = ao[idx + 1];
						v = ao[idx + 1] & 0xFF;
						if (v > 0) {
							oValue[i] = v;
							ioWrite("o" + (i + 1), v + "%");
							if (outputSystemtopoDiscovery)
								deviceSet(11, "o" + (i + 1), v + "%", initialized ? null : "O" + (i + 1));
						} else {
							ioWrite("o" + (i + 1), "off");
							if (outputSystemtopoDiscovery)
								deviceSet(11, "o" + (i + 1), "off", initialized ? null : "O" + (i + 1));
						}
					}
				}
			}
			// The fault pass runs at most every 4 s.
			if (now > faultStateLoopTimemillis + FAULT_STATE_LOOP_INTERVAL_MILLIS) {
				faultStateLoopTimemillis = now;
				// lamp fault
				byte[] aos = readRAM(0x2840, 64); // real ao //
				for (int i = 0; i < 64; i++) {
					if (lampsOnField[i]) { // lamp flag
						if (aos[i] != oFault[i]) {
							oFault[i] = aos[i];
							// Bit 1 of each lamp fault byte is published as ".lf" and bit 0 as
							// ".cgf".
							boolean lf = (aos[i] & 2) > 0;
							boolean cgf = (aos[i] & 1) > 0;
							ioWrite("o" + (i + 1) + ".lf", lf ? "1" : "0");
							ioWrite("o" + (i + 1) + ".cgf", cgf ? "1" : "0");
						}
					}
				}
				// device fault
				byte[] ais = readRAM(0x2800, 64); // real ai //
				boolean analog, digital, ide;
				for (int i = 0; i < 64; i++) {
					analog = false;
					digital = false;
					// All 9 type columns are scanned to tell whether the device has analog inputs,
					// digital inputs or both.
					for (int j = 0; j < 9; j++) {
						switch (inputType[i][j]) {
						case 4 /* analog */:
							analog = true;
							break;
						case 1 /* push-button */:
							;
						case 2 /* switch */:
							;
						case 3 /* occupancy sensor */:
							digital = true;
							break;
						default /* null */:
							// do nothing
						}
					}
					// The ".ide" flag is published on every fault pass for each typed device, not
					// only when its byte changes.
					if (analog || digital) {
						if (ais[i] != iFault[i])
							iFault[i] = ais[i];
						if (analog) {
							ide = (ais[i] & 1) > 0;
							ioWrite("ai" + (i + 1) + ".ide", ide ? "1" : "0");
						}
						if (digital) {
							ide = (ais[i] & 1) > 0;
							ioWrite("di" + (i + 1) + ".ide", ide ? "1" : "0");
						}
					}
				}
			}
			byte[] g = readRAM(0x2280, 32); // real g //
			for (int i = 0; i < 16; i++) {
				int idx = i * 2;
				if (g[idx] != gState[idx] || g[idx + 1] != gState[idx + 1]) {
					gState[idx] = g[idx];
					gState[idx + 1] = g[idx + 1];
					// Group levels follow the same word layout as outputs: low byte is the level
					// and 0 means "off".
					v = g[idx + 1] & 0xFF;
					if (v > 0) {
						gValue[i] = v;
						ioWrite("g" + (i + 1), v + "%");
						if (groupSystemtopoDiscovery)
							deviceSet(11, "g" + (i + 1), v + "%", initialized ? null : "G" + (i + 1));
					} else {
						ioWrite("g" + (i + 1), "off");
						if (groupSystemtopoDiscovery)
							deviceSet(11, "g" + (i + 1), "off", initialized ? null : "G" + (i + 1));
					}
				}
			}
			byte[] gs = readRAM(0x22A2, 2); // group stop
			if (gs != null && gs.length == 2) {
				if (gs[0] != gStop[0] || gs[1] != gStop[1]) {
					gStop[0] = gs[0];
					gStop[1] = gs[1];
					// BitSet.valueOf is little-endian, so bits 0-7 come from gs[0] and bits 8-15
					// from gs[1]; groups 1-8 read bits 8-15 and groups 9-16 read bits 0-7.
					// Example: g1 uses bit 8, which is bit 0 of gs[1].
					BitSet b = BitSet.valueOf(gs);
					for (int i = 1; i <= 8; i++)
						ioWrite("g" + i + ".lock", b.get(8 - 1 + i) ? "1" : "0");
					for (int i = 9; i <= 16; i++)
						ioWrite("g" + i + ".lock", b.get(i - 9) ? "1" : "0");
				}
			}
			// The 4 bytes are the broadcast level word (level in byte 1) followed by the
			// big-endian broadcast fade time.
			byte[] broadcast = readRAM(0x22C0, 4); // real broadcast //
			if (broadcast[0] != broadcastState[0] || broadcast[1] != broadcastState[1]) {
				broadcastState[0] = broadcast[0];
				broadcastState[1] = broadcast[1];
				v = broadcastState[1] & 0xFF;
				if (v > 0) {
					broadcastValue = v;
					ioWrite("broadcast", v + "%");
					if (outputSystemtopoDiscovery)
						deviceSet(11, "broadcast", v + "%", initialized ? null : "BROADCAST");
				} else {
					ioWrite("broadcast", "off");
					if (outputSystemtopoDiscovery)
						deviceSet(11, "broadcast", "off", initialized ? null : "BROADCAST");
				}
			}
			if (broadcast[2] != fadeState[0] || broadcast[3] != fadeState[1]) {
				fadeState[0] = broadcast[2];
				fadeState[1] = broadcast[3];
				ioWrite("broadcast.fadetime", Integer.toString(((broadcast[2] & 0xFF) << 8) + (broadcast[3] & 0xFF))); // unsigned int (0-65535)
			}
			byte[] auto = readRAM(0x2F50, 16); // real auto //
			// One bitmap byte per area; bit j is published as slot j+1's ".auto" flag.
			for (int i = 0; i < 16; i++) {
				if (auto[i] != autoState[i]) {
					autoState[i] = auto[i];
					for (int j = 0; j < 8; j++) {
						ioWrite("a" + (i + 1) + ".s" + (j + 1) + ".auto", ((auto[i] & (1 << j)) != 0) ? "1" : "0");
					}
				}
			}
			if (now > lampOnTimeLoopTimemillis + LAMP_ON_TIME_LOOP_INTERVAL_MILLIS) {
				lampOnTimeLoopTimemillis = now;
				byte[] to = readRAM(0x2E00, 256); // real to //
				for (int i = 0; i < 64; i++) {
					if (lampsOnField[i]) { // lamp flag
						int idx = i * 4;
						if (to[idx] != toState[idx] || to[idx + 1] != toState[idx + 1] || to[idx + 2] != toState[idx + 2] || to[idx + 3] != toState[idx + 3]) {
							toState[idx] = to[idx];
							toState[idx + 1] = to[idx + 1];
							toState[idx + 2] = to[idx + 2];
							toState[idx + 3] = to[idx + 3];
							// The on-time is a big-endian 4-byte value: 00 00 01 00 publishes
							// "256".
							ioWrite("o" + (i + 1) + ".time", Integer.toString(((to[idx] & 0xFF) << 24) + ((to[idx + 1] & 0xFF) << 16) + ((to[idx + 2] & 0xFF) << 8) + (to[idx + 3] & 0xFF)));
						}
					}
				}
			}
			if (now > setpointDelayFadeLoopTimemillis + SETPOINT_DELAY_FADE_LOOP_INTERVAL_MILLIS) {
				setpointDelayFadeLoopTimemillis = now;
				// fade group time
				byte[] fade = readRAM(0x22D0, 32); // real fade //
				for (int i = 0; i < 16; i++) {
					int idx = i * 2;
					// Group fade times are cached from fadeState index 2 onward because indexes
					// 0-1 hold the broadcast fade time.
					if (fade[idx] != fadeState[idx + 2] || fade[idx + 1] != fadeState[idx + 2 + 1]) {
						fadeState[idx + 2] = fade[idx];
						fadeState[idx + 3] = fade[idx + 1];
						ioWrite("g" + (i + 1) + ".fadetime", Integer.toString(((fade[idx] & 0xFF) << 8) + (fade[idx + 1] & 0xFF))); // unsigned int (0-65535)
					}
				}
				// areas setpoints and delays:
				if (pollAreasSetpointAndDelayConfiguration) {
					byte[] sp = readRAM(0x13E00, 256); // real sp //
					for (int i = 0; i < 16; i++) {
						for (int j = 0; j < 8; j++) {
							// Each area takes 16 bytes and each slot 2: area 2, slot 3 uses index
							// 16 + 4 = 20.
							int idx = i * 16 + j * 2;
							if (sp[idx] != setpointState[idx] || sp[idx + 1] != setpointState[idx + 1]) {
								setpointState[idx] = sp[idx];
								setpointState[idx + 1] = sp[idx + 1];
								ioWrite("a" + (i + 1) + ".s" + (j + 1) + ".setpoint", Integer.toString(((sp[idx] & 0xFF) << 8) + (sp[idx + 1] & 0xFF))); // unsigned int (0-65535)
							}
						}
					}
					byte[] delay = readRAM(0x13F00, 256); // real delay //
					for (int i = 0; i < 16; i++) {
						for (int j = 0; j < 8; j++) {
							int idx = i * 16 + j * 2;
							if (delay[idx] != delayState[idx] || delay[idx + 1] != delayState[idx + 1]) {
								delayState[idx] = delay[idx];
								delayState[idx + 1] = delay[idx + 1];
								ioWrite("a" + (i + 1) + ".s" + (j + 1) + ".delay", Integer.toString(((delay[idx] & 0xFF) << 8) + (delay[idx + 1] & 0xFF))); // unsigned int (0-65535)
							}
						}
					}
				}
			}
			// Only after a full pass do later ioWrite calls raise events, so state already present
			// at startup is not reported as new.
			if (!initialized)
				initialized = true; // first loop points: now events can be added on ioWrite
			return true;
		} catch (Exception e) {
			if (this.isVerboseLog())
				this.errorLog("Polling exception: " + e);
		}
		return false;
	}

	/**
	 * Unregisters the tools hook when it was registered, then publishes "offline" and closes the
	 * socket only if the driver was online; it always returns true.
	 */
	public boolean end() {
		if (toolsProxy)
			this.registerDueluxHook(name, this, false);
		if (online) {
			online = false;
			ioWrite("connection", "offline");
			closeComm();
		}
		return true;
	}

	/**
	 * Splits an id at its last dot into command name and value: "a1.s2.setpoint.100" becomes name
	 * "a1.s2.setpoint" with value "100". Returns null when there is no dot after the first
	 * character; command logs its own errors, so any id with such a dot returns an empty string.
	 */
	public String user(String session, String user, String id, HashMap<String, String> fields) {
		int i = id.lastIndexOf('.');
		if (i > 0) {
			try {
				command(id.substring(0, i), id.substring(i + 1));
				return "";
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Dispatches on the lower-cased name prefix; the value keeps its case. Every error, including
	 * parse failures and unknown names, is caught and logged at the end and never reaches the
	 * caller.
	 */
	public void command(String name, String value) {
		try { // driver command
			int v, n;
			name = name.toLowerCase();
			// "clock" must be tested before the "c" prefix, otherwise it would be parsed as a
			// number after the "c".
			if (name.equals("clock")) {
				//
				if (value.equalsIgnoreCase("read")) {
					Date d = readClock();
					ioWrite("clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
					// Delta in whole seconds, positive when the controller clock is ahead of the
					// local clock.
					ioWrite("clock.delta", Long.toString((d.getTime() - System.currentTimeMillis()) / 1000));
				} else if (value.equalsIgnoreCase("sync")) {
					writeClock();
					Date d = readClock();
					ioWrite("clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
					ioWrite("clock.delta", Long.toString((d.getTime() - System.currentTimeMillis()) / 1000));
				}
				//
			} else if (name.startsWith("c")) {
				//
				n = Integer.parseInt(name.substring(1));
				if (n < 1 || n > 64)
					throw new IllegalArgumentException("name error");
				// Targets the odd byte polled at 0x2100: c3 gives 0x2101 + 4 = 0x2105.
				int address = 0x2101 + (n - 1) * 2;
				if (value.equals("1") || (value.equalsIgnoreCase("on"))) {
					writeRAM(address, true);
				} else if (value.equals("0") || (value.equalsIgnoreCase("off"))) {
					writeRAM(address, false);
				} else
					throw new IllegalArgumentException("value error");
				//
			} else if (name.startsWith("o")) {
				//
				String[] na = name.split("[.]");
				if (na.length == 1) {
					//
					n = Integer.parseInt(name.substring(1));
					if (n < 1 || n > 64)
						throw new IllegalArgumentException("name error");
					if (!lampsOnField[n - 1])
						throw new IllegalArgumentException("lamp not detected");
					if (value.equalsIgnoreCase("off")) {
						// A short argument widens to int, so this picks the 2-byte writeRAM
						// overload: high byte 0, low byte the level.
						writeRAM(0x2200 + (n - 1) * 2, (short) 0);
					} else if (value.equalsIgnoreCase("on")) {
						Integer lv = oValue[n - 1];
						if (lv != null && lv > 0)
							writeRAM(0x2200 + (n - 1) * 2, lv.shortValue());
						else
							writeRAM(0x2200 + (n - 1) * 2, (short) 100);
					} else {
						// Accepts "N%", a fraction "num/den" scaled to percent and truncated
						// ("1/4" gives 25, "2/3" gives 66), or a plain number; anything outside 0
						// to 100 is rejected.
						if (value.endsWith("%")) {
							v = Short.parseShort(value.substring(0, value.length() - 1));
						} else {
							int index;
							if ((index = value.indexOf('/')) > 0) {
								double num = Double.parseDouble(value.substring(0, index));
								double den = Double.parseDouble(value.substring(index + 1));
								v = (int) (100 * num / den);
							} else {
								v = Short.parseShort(value);
							}
						}
						if (v >= 0 && v <= 100) {
							writeRAM(0x2200 + (n - 1) * 2, (short) v);
						} else
							throw new IllegalArgumentException("value error");
					}
				} else if (na.length == 2 && na[1].equals("time")) {
					// "oN.time" writes a 4-byte on-time; negative values are ignored without
					// error, and zeroing the timer makes the next loop re-read all on-times.
					n = Integer.parseInt(na[0].substring(1));
					if (n < 1 || n > 64)
						throw new IllegalArgumentException("name error");
					//
					if (!lampsOnField[n - 1])
						throw new IllegalArgumentException("lamp not detected");
					long vl = Long.parseLong(value);
					if (vl >= 0) {
						writeRAM(0x2E00 + (n - 1) * 4, vl);
						lampOnTimeLoopTimemillis = 0;
					}
				}
				//
			} else if (name.startsWith("g")) {
				//
				if (name.endsWith(".fadetime")) {
					// A group number outside 1 to 16 is ignored here without an error.
					n = Integer.parseInt(name.substring(1, name.indexOf('.')));
					if (n >= 1 && n <= 16) {
						//
						v = Integer.parseInt(value);
						if (v >= 0 && v <= 65535) { // unsigned int (0-65535)
							writeRAM(0x22D0 + (n - 1) * 2, v);
							setpointDelayFadeLoopTimemillis = 0;
						} else
							throw new IllegalArgumentException("value error");
					}
				} else if (name.endsWith(".lock")) {
					n = Integer.parseInt(name.substring(1, name.indexOf('.')));
					if (n >= 1 && n <= 16) {
						//
						if (value.equals("0")) {
							writeRAM(0x2280 + (n - 1) * 2, 0x71);
						} else if (value.equals("1")) {
							writeRAM(0x2280 + (n - 1) * 2, 0x70);
						}
					}
				} else {
					// Plain group levels follow the same rules as outputs, but without a
					// detected-lamp check.
					n = Integer.parseInt(name.substring(1));
					if (n < 1 || n > 16)
						throw new IllegalArgumentException("name error");
					if (value.equalsIgnoreCase("off")) {
						writeRAM(0x2280 + (n - 1) * 2, (short) 0);
					} else if (value.equalsIgnoreCase("on")) {
						Integer lv = gValue[n - 1];
						if (lv != null && lv > 0)
							writeRAM(0x2280 + (n - 1) * 2, lv.shortValue());
						else
							writeRAM(0x2280 + (n - 1) * 2, (short) 100);
					} else {
						if (value.endsWith("%")) {
							v = Short.parseShort(value.substring(0, value.length() - 1));
						} else {
							int index;
							if ((index = value.indexOf('/')) > 0) {
								double num = Double.parseDouble(value.substring(0, index));
								double den = Double.parseDouble(value.substring(index + 1));
								v = (int) (100 * num / den);
							} else {
								v = Short.parseShort(value);
							}
						}
						if (v >= 0 && v <= 100) {
							writeRAM(0x2280 + (n - 1) * 2, (short) v);
						} else
							throw new IllegalArgumentException("value error");
					}
				}
				//
			} else if (name.startsWith("broadcast")) {
				//
				if (name.endsWith(".fadetime")) {
					//
					v = Integer.parseInt(value);
					if (v >= 0 && v <= 65535) { // unsigned int (0-65535)
						// 0x22C2 is the fade-time word inside the 4-byte broadcast block polled at
						// 0x22C0.
						writeRAM(0x22C2, v);
						setpointDelayFadeLoopTimemillis = 0;
					} else
						throw new IllegalArgumentException("value error");
				} else {
					if (value.equalsIgnoreCase("off")) {
						writeRAM(0x22C0, (short) 0);
					} else if (value.equalsIgnoreCase("on")) {
						if (broadcastValue != null && broadcastValue > 0)
							writeRAM(0x22C0, broadcastValue.shortValue());
						else
							writeRAM(0x22C0, (short) 100);
					} else {
						if (value.endsWith("%")) {
							v = Short.parseShort(value.substring(0, value.length() - 1));
						} else {
							int index;
							if ((index = value.indexOf('/')) > 0) {
								double num = Double.parseDouble(value.substring(0, index));
								double den = Double.parseDouble(value.substring(index + 1));
								v = (int) (100 * num / den);
							} else {
								v = Short.parseShort(value);
							}
						}
						if (v >= 0 && v <= 100) {
							writeRAM(0x22C0, (short) v);
						} else
							throw new IllegalArgumentException("value error");
					}
				}
				//
			} else if (name.startsWith("a")) {
				//
				String[] na = name.split("[.]");
				// "aA.sS.setpoint" and "aA.sS.delay" write a 16-bit word: a2.s3.setpoint goes to
				// 0x13E00 + 16 + 4 = 0x13E14, index 20 of the polled block. Area or slot numbers
				// out of range are ignored without error.
				if (na.length == 3) {
					int a, s, address;
					if (!na[1].startsWith("s"))
						throw new IllegalArgumentException("name error");
					//
					a = Integer.parseInt(na[0].substring(1));
					s = Integer.parseInt(na[1].substring(1));
					if (a >= 1 && a <= 16 && s >= 1 && s <= 8) {
						v = Integer.parseInt(value);
						if (v >= 0 && v <= 65535) { // unsigned int (0-65535)
							if (na[2].equals("setpoint")) {
								address = 0x13E00 + (a - 1) * 16 + (s - 1) * 2;
								writeRAM(address, v);
								setpointDelayFadeLoopTimemillis = 0;
							} else if (na[2].equals("delay")) {
								address = 0x13F00 + (a - 1) * 16 + (s - 1) * 2;
								writeRAM(address, v);
								setpointDelayFadeLoopTimemillis = 0;
							} else
								throw new IllegalArgumentException("name error");
						} else
							throw new IllegalArgumentException("value error");
					}
				} else if (na.length == 4) {
					//
					if (!na[1].startsWith("s") || !na[2].startsWith("g"))
						throw new IllegalArgumentException("name error");
					//
					int a, s, g, address;
					a = Integer.parseInt(na[0].substring(1));
					s = Integer.parseInt(na[1].substring(1));
					g = Integer.parseInt(na[2].substring(1));
					if (a >= 1 && a <= 16 && s >= 1 && s <= 8 && g >= 1 && g <= 16) {
						v = Integer.parseInt(value);
						if (v >= 0 && v <= 255) {
							// Each group entry is 4 bytes: activation and deactivation in the
							// first word, command-on and command-off in the second. Example:
							// a1.s1.g2 starts at 0x10000 + 4 = 0x10004.
							address = 0x10000 + (a - 1) * 512 + (s - 1) * 64 + (g - 1) * 4;
							if (na[3].equals("activationvalue")) {
								// Read-modify-write keeps the other byte of the word, then a fresh
								// read publishes the byte the controller actually holds. Example:
								// deactivationvalue = 50 with stored bytes 0x64, 0x0A writes
								// 0x6432 and publishes 50.
								byte[] data = readRAM(address, 2);
								v = ((v & 0xFF) << 8) + (data[1] & 0xFF);
								writeRAM(address, v);
								data = readRAM(address, 2);
								ioWrite(name, Integer.toString(data[0] & 0xFF));
							} else if (na[3].equals("deactivationvalue")) {
								byte[] data = readRAM(address, 2);
								v = ((data[0] & 0xFF) << 8) + (v & 0xFF);
								writeRAM(address, v);
								data = readRAM(address, 2);
								ioWrite(name, Integer.toString(data[1] & 0xFF));
							} else if (na[3].equals("commandonvalue")) {
								address += 2;
								byte[] data = readRAM(address, 2);
								v = ((v & 0xFF) << 8) + (data[1] & 0xFF);
								writeRAM(address, v);
								data = readRAM(address, 2);
								ioWrite(name, Integer.toString(data[0] & 0xFF));
							} else if (na[3].equals("commandoffvalue")) {
								address += 2;
								byte[] data = readRAM(address, 2);
								v = ((data[0] & 0xFF) << 8) + (v & 0xFF);
								writeRAM(address, v);
								data = readRAM(address, 2);
								ioWrite(name, Integer.toString(data[1] & 0xFF));
							} else
								throw new IllegalArgumentException("name error");
						} else
							throw new IllegalArgumentException("value error");
					}
				} else
					throw new IllegalArgumentException("name error");
				//
			}
		} catch (Exception e) {
			// Unknown prefixes fall through every branch and do nothing.
			errorLog("Command error: " + name + " = " + value + ": " + e.getMessage());
		}
	}

	// -------------------------------------------------------------------------
	// overridden "hook" methods
	// -------------------------------------------------------------------------
	public void toolsProxyGet(OutputStream raw, Writer out, String file) {
		// Forwards a GET to the web server at the same host and port as the socket: it writes the
		// status and header lines to out, then a blank line, then copies the response body byte by
		// byte to raw.
		InputStream in = null;
		try {
			URL url = new URL("http", address.getHostString(), address.getPort(), file);
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setConnectTimeout(10000); // 10s
			uc.setReadTimeout(600000); // 10m
			uc.setRequestProperty("Set-Cookie", "login=admin");
			// getHeaderFieldKey(0) is null for the status line, so index 0 writes the status line
			// alone; the loop ends when both key and value are null.
			for (int i = 0;; i++) {
				String k = uc.getHeaderFieldKey(i);
				String v = uc.getHeaderField(i);
				if (k != null)
					out.write(k + ": " + v + "\r\n");
				else if (v != null)
					out.write(v + "\r\n");
				else
					break;
			}
			out.write("\r\n");
			out.flush();
			int code = uc.getResponseCode();
			in = (code >= 200 && code < 300) ? uc.getInputStream() : uc.getErrorStream();
			for (;;) {
				int b = in.read();
				if (b == -1)
					break;
				raw.write(b);
			}
			raw.flush();
		} catch (Exception e) {
			errorLog("Tools proxy error: " + file + ": " + e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public void toolsProxyPost(OutputStream raw, Writer out, String file, String contentType, byte[] data) {
		// Same relay as toolsProxyGet for POST: the request body is sent with the given content
		// type and length before the response headers are copied.
		InputStream in = null;
		OutputStream os = null;
		try {
			URL url = new URL("http", address.getHostString(), address.getPort(), file);
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setConnectTimeout(10000); // 10s
			uc.setReadTimeout(600000); // 10m
			uc.setRequestMethod("POST");
			uc.setDoOutput(true);
			uc.setRequestProperty("Set-Cookie", "login=admin");
			uc.setRequestProperty("Content-Type", contentType);
			uc.setRequestProperty("Content-Length", Integer.toString(data.length));
			os = uc.getOutputStream();
			os.write(data);
			os.flush();
			for (int i = 0;; i++) {
				String k = uc.getHeaderFieldKey(i);
				String v = uc.getHeaderField(i);
				if (k != null)
					out.write(k + ": " + v + "\r\n");
				else if (v != null)
					out.write(v + "\r\n");
				else
					break;
			}
			int code = uc.getResponseCode();
			in = (code >= 200 && code < 300) ? uc.getInputStream() : uc.getErrorStream();
			out.write("\r\n");
			out.flush();
			for (;;) {
				int b = in.read();
				if (b == -1)
					break;
				raw.write(b);
			}
			raw.flush();
		} catch (Exception e) {
			errorLog("Tools proxy error: " + file + ": " + e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				os.close();
			} catch (Exception e) {
			}
		}
	}

	// -------------------------------------------------------------------------
	// discovery
	// -------------------------------------------------------------------------
	private boolean inputDiscovery() {
		// Reads the 2-byte big-endian pointer at 0x2F40, then four 256-byte pages from it; each
		// page holds 16 records of 16 bytes, of which the first 9 are kept. Example: page 1,
		// record 2 is device 18 (di18), read from pointer + 256 + 32. Any failed read throws and
		// returns false.
		int pointer = 0;
		byte[] p, b;
		int address = 0x2F40;
		try {
			// input table offset
			p = readRAM(address, 2);
			pointer = ((p[0] & 0xFF) << 8) + (p[1] & 0xFF);
			//
			for (int i = 0; i < 4; i++) {
				b = readRAM(pointer + i * 256, 256);
				for (int k = 0; k < 16; k++) {
					for (int j = 0; j < 9; j++) {
						byte v = b[k * 16 + j];
						inputType[i * 16 + k][j] = v;
						// Column 8 is stored but not reported; 0 and 0xFF mean no device in that
						// column.
						if (j < 8 && v != 0 && v != (byte) 0xFF)
							switch (v) {
							case 1 /* push-button */:
								;
							case 2 /* switch */:
								;
							case 3 /* occupancy sensor */:
								messageLog("ioMonitor - detected input device: di" + (i * 16 + k + 1) + "." + (j + 1) + " = " + INPUT_TYPE_NAME[v]);
								if (detectEvents)
									ioWriteForced("detected.input.di" + (i * 16 + k + 1) + "." + (j + 1), INPUT_TYPE_NAME[v]);
								break;
							case 4 /* light sensor */:
								messageLog("ioMonitor - detected input device: ai" + (i * 16 + k + 1) + "." + (j + 1) + " = " + INPUT_TYPE_NAME[v]);
								if (detectEvents)
									ioWriteForced("detected.input.ai" + (i * 16 + k + 1) + "." + (j + 1), INPUT_TYPE_NAME[v]);
								break;
							default /* null */:
								// do nothing
							}
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Marks detected lamps from the 8-byte bitmap at 0x2F30 and returns false if the read fails.
	 */
	private boolean outputDiscovery() {
		byte[] b;
		int address = 0x2F30;
		try {
			b = readRAM(address, 8);
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					if ((b[i] & (1 << j)) != 0) {
						lampsOnField[i * 8 + j] = true;
						messageLog("ioMonitor - detected output device: o" + (i * 8 + j + 1));
						if (detectEvents)
							ioWriteForced("detected.output.o" + (i * 8 + j + 1), "lamp");
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// -------------------------------------------------------------------------
	// read/write
	// -------------------------------------------------------------------------
	private synchronized byte[] readRAM(int address, int len) { // no messages must be received during this message exchange
		// Frame: 0x00, code 0x7F, 0x04, 24-bit address, length byte, then two checksum bytes. A
		// length of 256 is sent as 0, matching read, which treats a size of 0 as 256.
		byte[] command = new byte[] { 0x00, 0x7F, 0x04, (byte) ((address & 0xFF0000) >>> 16), (byte) ((address & 0xFF00) >>> 8), (byte) (address & 0xFF),
				(byte) (len & 0xFF), (byte) 0xFF, (byte) 0xFF };
		cksfiller(command);
		// Up to 6 attempts; each discards stale input first, and a bad or missing reply closes the
		// socket so the next attempt reconnects. Returns null after 6 failures.
		for (int i = 0; i < 6; i++) {
			readCommBytes(0); // flush previous data
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x7F);
				if (data != null)
					return data;
				else
					closeComm();
			}
		}
		return null;
	}

	private synchronized void writeRAM(int address, boolean value) throws Exception { // no messages must be received during this message exchange
		// Single-byte write with a 16-bit address (the high address byte is always 0); the value
		// byte is 1 for true and 0 for false.
		byte[] command = new byte[] { 0x00, 0x7E, 0x05, (byte) 0x00, (byte) ((address & 0xFF00) >>> 8), (byte) (address & 0xFF), 0x01, 0x00, (byte) 0xFF,
				(byte) 0xFF };
		if (value)
			command[7] = 0x01;
		cksfiller(command);
		for (int i = 0; i < 6; i++) {
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x7E);
				// The only accepted acknowledgement is a one-byte body of 0xFF; anything else
				// closes the socket and retries, and after 6 failures an IOException is thrown.
				if (data != null && data.length == 1 && data[0] == (byte) 0xFF)
					return;
				else
					closeComm();
			}
		}
		throw new IOException();
	}

	/**
	 * Writes the low 16 bits of value big-endian: 65535 sends FF FF and 40 sends 00 28.
	 */
	private synchronized void writeRAM(int address, int value) throws Exception { // no messages must be received during this message exchange
		byte[] command = new byte[] { 0x00, 0x7E, 0x06, (byte) ((address & 0xFF0000) >>> 16), (byte) ((address & 0xFF00) >>> 8), (byte) (address & 0xFF),
				0x02, (byte) ((value & 0xFF00) >>> 8), (byte) (value & 0xFF), (byte) 0xFF, (byte) 0xFF };
		cksfiller(command);
		for (int i = 0; i < 6; i++) {
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x7E);
				if (data != null && data.length == 1 && data[0] == (byte) 0xFF)
					return;
				else
					closeComm();
			}
		}
		throw new IOException();
	}

	/**
	 * Writes the low 32 bits of value big-endian, with the same acknowledgement and retry rules as
	 * the other writes.
	 */
	private synchronized void writeRAM(int address, long value) throws Exception { // no messages must be received during this message exchange
		byte[] command = new byte[] { 0x00, 0x7E, 0x08, (byte) ((address & 0xFF0000) >>> 16), (byte) ((address & 0xFF00) >>> 8), (byte) (address & 0xFF),
				0x04, // size
				(byte) ((value & 0xFF000000L) >>> 24), (byte) ((value & 0xFF0000L) >>> 16), (byte) ((value & 0xFF00L) >>> 8), (byte) (value & 0xFFL),
				(byte) 0xFF, (byte) 0xFF };
		cksfiller(command);
		for (int i = 0; i < 6; i++) {
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x7E);
				if (data != null && data.length == 1 && data[0] == (byte) 0xFF)
					return;
				else
					closeComm();
			}
		}
		throw new IOException();
	}

	// -------------------------------------------------------------------------
	// time management
	// -------------------------------------------------------------------------
	private Date readClock() {
		// Reads the 14-byte clock block at 0x2F00 and builds a local-time Date; returns null if
		// the read fails.
		Calendar cal = Calendar.getInstance();
		try {
			byte[] d = readRAM(0x2F00, 14);
			// clear resets milliseconds and other fields; the month is lowered by one because
			// Calendar months start at 0.
			cal.clear();
			// BCD values at odd offsets: hours, minutes, seconds, day of week, day of month, month, year
			cal.set(2000 + decodeBCD(d[13]), decodeBCD(d[11]) - 1, decodeBCD(d[9]), decodeBCD(d[1]), decodeBCD(d[3]), decodeBCD(d[5]));
			return cal.getTime();
		} catch (Exception e) {
			return null;
		}
	}

	private synchronized void writeClock() throws Exception { // no messages must be received during this message exchange
		// Sends the local time as 14 data bytes to 0x2F00 (the 0x00, 0x2F, 0x00 address and length
		// 0x0E); each BCD value goes into an odd offset of the data, so command index 8 is data
		// byte 1.
		byte[] command = new byte[] { 0x00, 0x7E, 0x12, 0x00, 0x2F, 0x00, 0x0E, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00 };
		Calendar cal = Calendar.getInstance();
		command[8] = encodeBCD(cal.get(Calendar.HOUR_OF_DAY));
		command[10] = encodeBCD(cal.get(Calendar.MINUTE));
		command[12] = encodeBCD(cal.get(Calendar.SECOND));
		// Calendar counts Sunday as 1, so subtracting 1 gives 0 for Sunday through 6 for Saturday.
		command[14] = encodeBCD(cal.get(Calendar.DAY_OF_WEEK) - 1);
		command[16] = encodeBCD(cal.get(Calendar.DAY_OF_MONTH));
		command[18] = encodeBCD(cal.get(Calendar.MONTH) + 1);
		command[20] = encodeBCD(cal.get(Calendar.YEAR) - 2000);
		cksfiller(command);
		for (int i = 0; i < 6; i++) {
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x7E);
				if (data != null && data.length == 1 && data[0] == (byte) 0xFF)
					return;
				else
					closeComm();
			}
		}
		throw new IOException();
	}

	// -------------------------------------------------------------------------
	// low level communications
	// -------------------------------------------------------------------------
	public synchronized byte[] writeRawMessage(byte[] command) { // returns the raw response (null on communication error)
		try {
			byte[] response;
			readCommBytes(0); // flush previous data
			if (writeCommBytes(command) == command.length) {
				byte[] header = readCommBytes(3);
				if (header != null && header.length == 3) {
					int bodylength = (header[2] == 0 ? 256 : header[2] & 0xFF) + 2;
					byte[] body = readCommBytes(bodylength);
					response = Arrays.copyOf(header, header.length + body.length);
					System.arraycopy(body, 0, response, header.length, body.length);
					return response;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	private byte[] readCommBytes(int len) { // null = no socket or socket error
		// With len 0 it only opens the socket if needed and discards any waiting bytes, returning
		// an empty array; otherwise it reads until len bytes arrive or the stream ends. Returns
		// null when the socket cannot be opened or fails.
		synchronized (address) {
			ByteArrayOutputStream buffer = null;
			try { // open socket (if necessary)
				if (socket == null) {
					socket = new Socket();
					socket.connect(address, 3000);
					socket.setSoTimeout(3000);
					socket.setKeepAlive(true);
					bin = new BufferedInputStream(socket.getInputStream());
					bout = new BufferedOutputStream(socket.getOutputStream());
				}
			} catch (Exception e) {
				closeComm();
				if (this.isVerboseLog())
					errorLog("Socket not connected: " + e.getLocalizedMessage());
				return null;
			}
			try {
				if (len == 0) {
					int a = bin.available();
					if (a > 0)
						bin.skip(a);
					return new byte[0];
				} else {
					buffer = new ByteArrayOutputStream(len);
					int totr = 0;
					byte[] bytes = new byte[len];
					while (totr < len) {
						// The scratch array is reused; each chunk is appended to buffer at once,
						// so later reads overwriting it do no harm.
						final int r = bin.read(bytes, 0, len - totr);
						if (r > 0) {
							totr += r;
							buffer.write(bytes, 0, r);
						} else
							break;
					}
					byte[] ba = buffer.toByteArray();
					// Each dump line is a millisecond timestamp followed by the bytes as
					// upper-case two-digit hex.
					if (readCommDump) {
						File f = new File("logs", name + ".readcomm.log");
						if (f.canWrite()) {
							FileOutputStream fos = new FileOutputStream(f, true);
							OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
							osw.write(System.currentTimeMillis() + " ");
							StringBuffer sb = new StringBuffer(ba.length);
							for (int i = 0; i < ba.length; i++) {
								String b = Integer.toHexString(ba[i] & 0xFF).toUpperCase();
								if (b.length() == 1)
									sb.append('0');
								sb.append(b);
							}
							osw.write(sb.toString());
							osw.write("\r\n");
							osw.close();
							fos.close();
						} else
							readCommDump = false;
					}
					return ba;
				}
			} catch (SocketTimeoutException e) {
				// The 3 s socket timeout is not treated as a failure: the socket stays open and
				// the caller gets the shorter array.
				return buffer == null ? new byte[] {} : buffer.toByteArray(); // return the bytes read before the timeout
			} catch (Exception e) {
				closeComm();
				if (this.isVerboseLog())
					errorLog("Socket disconnected (read): " + e.getLocalizedMessage());
				return null;
			}
		}
	}

	private int writeCommBytes(byte[] data) { // 0 = no socket or socket error
		// Returns data.length on success, or 0 when the socket cannot be opened or the write
		// fails, in which case the socket is closed.
		synchronized (address) {
			try { // open socket (if necessary)
				if (socket == null) {
					socket = new Socket();
					socket.connect(address, 3000);
					socket.setSoTimeout(3000);
					socket.setKeepAlive(true);
					bin = new BufferedInputStream(socket.getInputStream());
					bout = new BufferedOutputStream(socket.getOutputStream());
				}
			} catch (Exception e) {
				closeComm();
				if (this.isVerboseLog())
					errorLog("Socket not connected: " + e.getLocalizedMessage());
				return 0;
			}
			try {
				bout.write(data);
				bout.flush();
				if (writeCommDump) {
					File f = new File("logs", name + ".writecomm.log");
					if (f.canWrite()) {
						FileOutputStream fos = new FileOutputStream(f, true);
						OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
						osw.write(System.currentTimeMillis() + " ");
						StringBuffer sb = new StringBuffer(data.length);
						for (int i = 0; i < data.length; i++) {
							String b = Integer.toHexString(data[i] & 0xFF).toUpperCase();
							if (b.length() == 1)
								sb.append('0');
							sb.append(b);
						}
						osw.write(sb.toString());
						osw.write("\r\n");
						osw.close();
						fos.close();
					} else
						writeCommDump = false;
				}
				return data.length;
			} catch (Exception e) {
				closeComm();
				if (this.isVerboseLog())
					errorLog("Socket disconnected (write): " + e.getLocalizedMessage());
				return 0;
			}
		}
	}

	private void closeComm() {
		// Each close has its own try, so a null or already closed stream does not stop the rest;
		// resetting socket to null makes the next exchange reconnect.
		try {
			socket.close();
		} catch (Exception e) {
		}
		try {
			bin.close();
		} catch (Exception e) {
		}
		try {
			bout.close();
		} catch (Exception e) {
		}
		socket = null;
		sleep(100); // min wait between two open sockets
	}

	/**
	 * Scans up to 1024 bytes for an address byte followed by the expected code byte; every
	 * mismatched byte becomes the new candidate address. Example: stream 7F 00 7F with code 0x7F
	 * takes 7F as address, then 00 does not match and becomes the address, and the next 7F
	 * matches. Then it reads the size byte (0 means 256), the body and 2 checksum bytes, and
	 * returns the body only if the checksum verifies.
	 */
	private byte[] read(int command) {
		byte address = 0;
		boolean waitforaddress = true;
		try {
			for (int i = 0; i < 1024; i++) {
				byte[] b = readCommBytes(1);
				if (b != null && b.length == 1) {
					if (waitforaddress) { // address
						address = b[0];
						waitforaddress = false;
					} else { // code
						if (((byte) (command & 0xFF)) == b[0])
							break;
						address = b[0];
						waitforaddress = false; // mismatched byte may be the address of the reply
					}
				} else
					return null;
			}
			byte[] sizeheader = readCommBytes(1);
			final int size = sizeheader[0] == 0 ? 256 : (sizeheader[0] & 0xFF);
			byte[] body = readCommBytes(size);
			byte[] checksum = readCommBytes(2);
			if (ckscheck(address, command, sizeheader[0], body, checksum))
				return body;
			else
				return null;
		} catch (Exception e) {
		}
		return null;
	}

	private boolean ckscheck(int address, int code, int size, byte[] body, byte[] checksum) {
		// Sums address, code, size and body bytes modulo 65536 and compares with the complement of
		// the big-endian received checksum. Example: address 0, code 0x7E, size 1, body FF sum to
		// 0x017E, so FE 81 is accepted.
		int cks = (address & 0xFF) + (code & 0xFF) + (size & 0xFF);
		for (int i = 0; i < body.length; i++)
			cks = (cks + (body[i] & 0xFF)) & 0xFFFF;
		int c = ~(((checksum[0] & 0xFF) << 8) + (checksum[1] & 0xFF)) & 0xFFFF;
		return cks == c;
	}

	/**
	 * Example: readRAM(0x2000, 128) sums 00 7F 04 00 20 00 80 to 0x0123 and appends FE DC.
	 */
	private void cksfiller(byte[] data) { // writes the complemented 16-bit sum into the last two bytes
		int cks = 0;
		for (int i = 0; i < data.length - 2; i++)
			cks = (cks + (data[i] & 0xFF)) & 0xFFFF;
		data[data.length - 2] = (byte) ((~cks >>> 8) & 0xFF);
		data[data.length - 1] = (byte) (~cks & 0xFF);
	}

	/**
	 * Valid for 0 to 99: 45 becomes 0x45.
	 */
	private byte encodeBCD(int data) {
		return (byte) (((data / 10) << 4) | (data % 10));
	}

	private int decodeBCD(byte data) {
		// 0x59 becomes 59.
		return (((data & 0xF0) >> 4) * 10) + (data & 0xF);
	}

	// -------------------------------------------------------------------------
	// override methods
	// -------------------------------------------------------------------------
	@Override
	protected void messageLog(String message) {
		// Appends the driver name so lines from several instances can be told apart.
		super.messageLog(message + " [" + name + "]");
	}

	/**
	 * Appends the driver name so lines from several instances can be told apart.
	 */
	@Override
	protected void errorLog(String message) {
		super.errorLog(message + " [" + name + "]");
	}

	/**
	 * Before the first loop pass finishes, values are stored without raising events unless
	 * startupevents is set; after that every write raises events.
	 */
	@Override
	protected void ioWrite(String message, String value) {
		if (!initialized && !startupEvents)
			super.ioWriteNoEvents(message, value);
		else
			super.ioWrite(message, value);
	}
} // End class.
