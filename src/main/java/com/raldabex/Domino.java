/*
 * Drives one configured I/O server over a serial link: monitor reads the option string, sizes the
 * MemoryRange buffers, checks for boot mode, runs discovery and the first round of polls, then
 * loops polling inputs, outputs, virtual points, registers, counters, faults and energy until quit
 * is set. The write and ID-read methods all build a small fixed-length frame, pass it to
 * cksfiller, send it up to six times and wait for a reply tagged with the same command code
 * through read. A bad reply closes the port, and the fourth attempt switches to the failover port.
 * The synchronized methods let only one of them use commPort at a time.
 */
package com.raldabex;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.Enumeration;
import java.util.Calendar;
import java.util.Date;
import java.text.SimpleDateFormat;

class Domino {

public static final String[] WebObjects = { "3button", "button", "buttonicon", "buttonimage", "dimmer", "temp", "tempmini" };
/**
 * Marks "not set" for gatewayID, busFault and moduleFault; for powerDisplayAddress it means the
 * power display is disabled.
 */
private static final int UNDEF = -1;
private static final int LIGHT = 1;
private static final int AUTOM = 2;
private static final int DIMMER = 11;

private String commPort;
private String commPortMain;
private String commPortFailover;
private boolean commFailoverActive = false;

/**
 * Record stored as the value in inputDevices and outputDevices, keyed by an Integer; note that the
 * constructor takes Size before Input.
 */
class Device {
	int address;
	int type;
	int size;
	boolean input;

	Device (int Address, int Type, int Size, boolean Input) {
		address = Address;
		type = Type;
		input = Input;
		size = Size;
	}
}

/**
 * A block of size bytes starting at device address from, with data holding the last copy read;
 * initialized stays false until a first copy, so equals reports a difference before the first
 * poll.
 */
class MemoryRange {
	int from;
	int size;
	byte[] data;
	boolean initialized = false;

	MemoryRange (int from, int size) {
		this.from = from;
		this.size = size;
		this.data = new byte[size];
	}	

	boolean equals (byte [] m) {
		if(initialized == true)
			return Arrays.equals(data, m);
		return false;
	}

	/**
	 * Returns true only when already initialized and m matches data; otherwise it copies m into
	 * data and returns false, so the first call always reports a change. A length mismatch returns
	 * false and leaves data and initialized unchanged.
	 */
	boolean equalsCopy (byte [] m) {
		if(this.data.length == m.length) {
			if(initialized == true) {
				if(Arrays.equals(data, m) == true)
					return(true);
				for(int p = 0; p < this.data.length; p++)
					data[p] = m[p];
				return(false);
			}
			for(int p = 0; p < this.data.length; p++)
				data[p] = m[p];
			initialized = true;
			return(false);
		}
		return(false);
	}

	/**
	 * Overwrites data and marks the range initialized only when m has the same length; other input
	 * is ignored.
	 */
	void copy (byte [] m) {
		if(this.data.length == m.length) {
			initialized = true;
			for(int p = 0; p < this.data.length; p++)
				data[p] = m[p];
		}
	}
}

// Domino Parameters

private String serverName;
/**
 * Index into the rows of TEXT (0 English, 1 Italian, 2 French); a configured value above 2 falls
 * back to row 0, and the language option can override it.
 */
private int language = Configuration.language <= 2 ? Configuration.language : 0;
private int gatewayID = UNDEF;

private Hashtable<String, String> states = new Hashtable<String, String>();				// states memory
private Hashtable<Integer, Device> inputDevices = new Hashtable<Integer, Device>();
private Hashtable<Integer, Device> outputDevices = new Hashtable<Integer, Device>();
private boolean[] emDevices = new boolean[3];
private Hashtable<Integer, int[]> emDevicesParams = new Hashtable<Integer, int[]>();
private Hashtable<Integer, Integer[][]> emDevicesPartialData = new Hashtable<Integer, Integer[][]>();
private BitSet dftpPositionEnabled = new BitSet(256);
private BitSet dftz2FanEnabled = new BitSet(256);
private Hashtable<Integer, Integer> dfdali64GroupAddress = new Hashtable<Integer, Integer>();
private HashSet<Integer> dfdali64Group = new HashSet<Integer>();


/**
 * The main loop polls inputs or outputs only while the matching vector is non-empty.
 */
private Vector<MemoryRange> inputRanges = new Vector<MemoryRange>();
private Vector<MemoryRange> outputRanges = new Vector<MemoryRange>();

/**
 * While energyRange is null the loop never calls energyPolling.
 */
private MemoryRange energyRange = null;
private MemoryRange virtualData = null;
private MemoryRange[] registersData = null;
private MemoryRange[] countersData = null;
private MemoryRange inputModulesFaultData = null;
private MemoryRange outputModulesFaultData = null;

private int powerDisplayAddress = UNDEF;			// power display address, option powerdisplay (true = 0, false = disabled)
/**
 * The option is given in seconds and stored in milliseconds, e.g. powerinterval=5 gives 5000.
 */
private int powerPollingInterval = 1000;			// energy polling interval (ms), option powerinterval in seconds (default: 1 sec.)
private int powerSensivity = 50;					// power threshold, option powersensivity (default: 50)
private int powerValue = -1*Integer.MAX_VALUE;

/**
 * Taken from Configuration.ioQueueTx for this server's ioIndex when monitor starts.
 */
ArrayBlockingQueue<String> ioqtx = null;

private boolean startupevents = false;
private boolean inputdiscovery = false;
private boolean virtualdiscovery = false;
/**
 * Defaults to true, so monitor sets Configuration.systemtopoDiscovery unless outputdiscovery=false
 * is given.
 */
private boolean outputdiscovery = true;

private boolean detectevents = false;

/**
 * -1 disables the feature; any other value is the highest index accepted, and writeRegister and
 * writeCounter compare against it.
 */
private int gwvirtuals = -1;
private int gwregisters = -1;
private int gwcounters = -1;

/**
 * The loop sleeps 600 ms on each pass that falls within 1000 ms of this timestamp.
 */
private long writeRawMessageTimeMillis = 0;
private long commandErrorLogTimeMillis = 0;
private long commandErrorLogCounter = 0;

/**
 * Timestamp in milliseconds: polling pauses while it lies in the future, and the value -1 ends the
 * monitor loop.
 */
private long toolsCommand = 0;
private boolean bootMode = false;


private boolean synchronousEvents;

/**
 * Both fault polls run at most every 10 seconds; the timestamp moves forward only after a
 * successful poll.
 */
private long modulesFaultNextPollingTimestampMillis = 0;
private long faultNextPollingTimestampMillis = 0;
private int busFault = UNDEF;
private int moduleFault = UNDEF;

/**
 * One row per language index, all rows in the same order, so a column picks the same label in each
 * language.
 */
private static final String[][] TEXT = {
	{"ON", "OFF", "SUMMER", "WINTER", "AUTO", "MAN", "FAULT", "MIN", "MED", "MAX", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN", "COM", "ECO"},
	{"ON", "OFF", "ESTATE", "INVERNO", "AUTO", "MAN", "GUASTO", "MIN", "MED", "MAX", "LUN", "MAR", "MER", "GIO", "VEN", "SAB", "DOM", "COM", "ECO"},
	{"ON", "OFF", "&Eacute;T&Eacute;", "HIVER", "AUTO", "MAN", "FAUTE", "MIN", "MED", "MAX", "LUN", "MAR", "MER", "JEU", "VEN", "SAM", "DIM", "COM", "ECO"}
};



/**
 * Runs for the whole life of one I/O server: it stays uninitialized until every startup poll
 * succeeds, and any failure or exception sets me.quit so the caller can end or restart the
 * monitor.
 */
void monitor(int ioIndex, ioMonitor me) {
	long energytime = 0;
	String errorlabel = null;
	boolean pflagin = true;
	boolean pflagout = true;
	boolean pflagvirt = true;
	boolean pflagreg = true;
	boolean pflagcnt = true;
	boolean pflagene = true;
	boolean pflagfault = true;

	SystemState.ioServersInitializedSet(ioIndex, false);

	serverName = Configuration.ioServersName.elementAt(ioIndex);
	commPort = Configuration.ioServersComm.elementAt(ioIndex);
	ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
	me.dispatcher = false;

	// The comm string is split on spaces, commas or semicolons; "A B" gives A as the main port and
	// B as the failover, and any other number of tokens leaves no failover.
	String sap[] = Configuration.ioServersComm.elementAt(ioIndex).trim().split("[ ,;]+");
	commPort = commPortMain = sap[0];
	commPortFailover = sap.length == 2 ? sap[1] : null;

	raldabex.messageLog("ioMonitor - started [" + serverName + "]");

	// Options are comma-separated name=value pairs, and a bare name counts as "true".
	String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
	for(int i = 0; i < sa.length; i++) {
		// Reset for each option so that an error message names only the option that failed.
		errorlabel = null;			// set param label in error message

		try {
			String[] sb = sa[i].split("=");
			String param = sb[0].trim().toLowerCase();
			String value = (sb.length == 1 ? "true" : sb[1].trim());

			if(param.equals("startupevents")) {						// startupevents = true / false										
				startupevents = value.equalsIgnoreCase("true");
			}  else if(param.equals("detectevents")) {				// detectevents = true / false
				detectevents = value.equalsIgnoreCase("true");
			}  else if(param.equals("toolspassword")) {
				HTTPServer.registerDominoHook(serverName + ":" + value, this);
			}  else if(param.equals("inputdiscovery")) {
				inputdiscovery = value.equalsIgnoreCase("true");
			}  else if(param.equals("virtualdiscovery")) {
				virtualdiscovery = value.equalsIgnoreCase("true");
			}  else if(param.equals("outputdiscovery")) {
				outputdiscovery = value.equalsIgnoreCase("true");
			}  else if(param.equals("virtualpoints")) {
				try {
					// A number from 1 to 2032 is used as given; an out-of-range number is logged
					// and the earlier value kept; a non-number gives 2032 for "true" and -1 for
					// anything else.
					int v = Integer.parseInt(value);
					if(v > 0 && v <= 2032)
						gwvirtuals = v;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
				} catch(Exception e) {
					gwvirtuals = value.equalsIgnoreCase("true") ? 2032 : -1;
				}
			} else if(param.equals("registers")) {
				try {
					int r = Integer.parseInt(value);
					if(r >= 0 && r <= 1023)
						gwregisters = r;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
				} catch(Exception e) {
					// A non-numeric "true" enables 127 registers; any other text disables them.
					gwregisters = value.equalsIgnoreCase("true") ? 127 : -1;
				}
			} else if(param.equals("counters")) {
				try {
					int c = Integer.parseInt(value);
					if(c >= 0 && c <= 1023)
						gwcounters = c;
					else
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
				} catch(Exception e) {
					gwcounters = value.equalsIgnoreCase("true") ? 127 : -1;
				}
			} else if(param.equals("powerdisplay")) {				// power display
				// A value other than true or false must parse as an integer address; a parse
				// failure reaches the outer catch, which logs it under this label.
				errorlabel = param;
				if(value.equalsIgnoreCase("false"))
					powerDisplayAddress = UNDEF;
				else if(value.equalsIgnoreCase("true"))
					powerDisplayAddress = 0;
				else
					powerDisplayAddress = Integer.parseInt(value);
			} else if(param.equals("powersensivity")) {				// power threshold
				errorlabel = param;
				int v = Integer.parseInt(value);
				// Zero or a negative value throws, so the outer catch logs it and the default of
				// 50 stays.
				if(v > 0)
					powerSensivity = v;
				else
					throw new Exception();
			} else if(param.equals("powerinterval")) {				// power polling interval
				errorlabel = param;
				int v = Integer.parseInt(value);
				if(v > 0)
					powerPollingInterval = v * 1000;
				else
					throw new Exception();
			} else if(param.equals("language")) {
				// An unknown language code leaves the current value unchanged.
				if(value.equalsIgnoreCase("en"))
					language = 0;
				else if(value.equalsIgnoreCase("it"))
					language = 1;
				else if(value.equalsIgnoreCase("fr"))
					language = 2;
			}
		} catch (Exception e) {
			if(errorlabel == null)		
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
			else 
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + errorlabel + " ignored");
		}
	}

	if(inputdiscovery == true || virtualdiscovery == true || outputdiscovery == true)
		Configuration.systemtopoDiscovery = true;

	if(gwvirtuals != -1)
		virtualData = new MemoryRange(0x902, 0xfe);

	if(gwregisters != -1) {
		// Registers take two bytes each, so one 256-byte range covers 128 of them; e.g.
		// gwregisters=200 gives ranges=1 and two ranges starting at 0x1000 and 0x1100, while 0
		// still gives one range.
		int ranges = gwregisters / 128;
		registersData = new MemoryRange[ranges + 1];
		for(int r = 0; r <= ranges; r++)
			registersData[r] = new MemoryRange(0x1000 + (r * 256), 0x100);
	}

	if(gwcounters != -1) {
		// Counters follow the register layout from 0x1800, e.g. 127 fits in one range and 128
		// needs two.
		int ranges = gwcounters / 128;
		countersData = new MemoryRange[ranges + 1];
		for(int r = 0; r <= ranges; r++)
			countersData[r] = new MemoryRange(0x1800 + (r * 256), 0x100);
	}

	synchronousEvents = true;					// events scheduled during initialization are always synchronous

	// In boot mode no discovery or polling is done: polling is paused for 300000 ms (five
	// minutes), after which the loop sets quit so the monitor can be started again.
	if(isInBootMode() == true) {
		bootMode = true;
		toolsCommand = System.currentTimeMillis() + 300000;
		raldabex.messageLog("ioMonitor - starting in boot mode [" + serverName + "]");
	} else {
		if(modulesDiscovery() == false) {
			raldabex.messageLog("ioMonitor - failed to initialize [" + serverName + "]");
			me.quit = true;
		} else if(
			inputPolling(startupevents) == true
			&& outputPolling(startupevents) == true
			&& modulesFaultPolling(startupevents) == true
			&& faultPolling(startupevents) == true
			&& (gwvirtuals == -1 || virtualPointsPolling(startupevents) == true)
			&& (gwregisters == -1 || registersPolling(startupevents) == true)
			&& (gwcounters == -1 || countersPolling(startupevents) == true)) {
	
			SystemState.ioWrite(serverName + ".connection", "online");
	
			SystemState.ioServersInitializedSet(ioIndex, true);
			try {
				userCode.IOStartupEvent(ioIndex);
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
			}
			// Index 0 raises "IOSTART" and other indexes "IOSTART<n>", and the server name event
			// follows in every case.
			if(ioIndex > 0)
				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
			else
				events.eventsExec("IOSTART", 0, 0, null);
	
			events.eventsExec("IOSTART" + serverName, 0, 0, null);
		} else {
			me.quit = true;
		}
	}
	// Runs even after a failed initialization, before the loop checks quit.
	PluginsWrapper.register(serverName, 8, this);

	synchronousEvents = false;					// events scheduled during thread loop are always asynchronous
	while(me.quit == false && toolsCommand != -1) {
		try {
			long t = System.currentTimeMillis();		

			// minimum transmission interval
			if(writeRawMessageTimeMillis + 1000 > t)
				Thread.sleep(600);
			else if(t < me.heartbeat + 20)
				Thread.sleep(100);

			if(toolsCommand > t) {					// polling paused while toolsCommand is in the future
				me.heartbeat = t;
				Thread.sleep(1000);
				continue;
			}
			// Reached only after the boot-mode pause has ended, since the branch above skips this
			// pass until then.
			if(bootMode == true) {
				raldabex.messageLog("ioMonitor - leaving boot mode and restarting [" + serverName + "]");
				me.quit = true;
				continue;
			}

			// Hot standby slave continuous monitoring

			if(gatewayID == 1 && SystemState.haActiveStateGet() == false) {
				if(faultNextPollingTimestampMillis < t && faultPolling(true) == true)
					faultNextPollingTimestampMillis = t + 10000;
				me.heartbeat = t;
				Thread.sleep(1000);
				continue;
			}

			// Pending commands are handled before each polling round.
			commandPolling();

			// Each flag keeps the result of its last poll, so the verbose log can name every class
			// that failed; any successful poll refreshes the heartbeat.
			if(inputRanges.size() > 0 && (pflagin = inputPolling(true)) == true				// pflagin will be set false in case of polling error
				) me.heartbeat = t;
			if(outputRanges.size() > 0 && (pflagout = outputPolling(true)) == true
				) me.heartbeat = t;
			if(gwvirtuals != -1 && (pflagvirt = virtualPointsPolling(true)) == true
				) me.heartbeat = t;
			if(gwregisters != -1 && (pflagreg = registersPolling(true)) == true
				) me.heartbeat = t;
			if(gwcounters != -1 && (pflagcnt = countersPolling(true)) == true
				) me.heartbeat = t;

			if(modulesFaultNextPollingTimestampMillis < t && (pflagfault = modulesFaultPolling(true)) == true)
				modulesFaultNextPollingTimestampMillis = t + 10000;

			if(faultNextPollingTimestampMillis < t && faultPolling(true) == true)
				faultNextPollingTimestampMillis = t + 10000;

			// any additional services
			if(energyRange != null && t > (energytime + powerPollingInterval)) {
				// energytime is updated even when the poll fails, so a failing energy poll is
				// retried only after the next interval.
				energytime = t;
				if((pflagene = energyPolling()) == true)
					me.heartbeat = t;
			}

			// Error flags
			if(Configuration.verboseLog && (
				pflagin == false || 
				pflagout == false ||
				pflagvirt == false  ||
				pflagreg == false  ||
				pflagcnt == false  ||
				pflagene == false  ||
				pflagfault == false ) ) {
				// Written only when verboseLog is on, listing every class whose last poll failed.
				StringBuffer sb = new StringBuffer("ioMonitor - Error in thread loop [" + serverName + "] -");
				if(pflagin == false) sb.append(" INPUT");
				if(pflagout == false) sb.append(" OUTPUT");
				if(pflagvirt == false) sb.append(" VIRTUAL");
				if(pflagreg == false) sb.append(" REGISTERS");
				if(pflagcnt == false) sb.append(" COUNTERS");
				if(pflagene == false) sb.append(" ENERGY");
				if(pflagfault == false) sb.append(" FAULT");
				raldabex.errorLog(sb.toString());
			}
		} catch (Exception e) {
			// Any exception ends the loop rather than retrying.
			raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getMessage());
			me.quit = true;
		}
	}
	// Runs after the loop for every exit path, marking the server uninitialized and offline.
	SystemState.ioServersInitializedSet(ioIndex, false);

	raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
	SystemState.ioWrite(serverName + ".connection", "offline");
}



/*
================
writeOutput()
================
*/
private synchronized void writeOutput(int address, int mask, int state)
throws Exception {

	// Byte 0 and the last bytes are left zero here and are handled by cksfiller.
	byte[] command = new byte[11];

	command[1] = (byte)0x79;
	command[2] = (byte)0x06;
	command[3] = (byte)(address & 0xff);
	command[4] = (byte)0x01;
	// State and mask go out as 16-bit big-endian values, e.g. state 0x0103 becomes bytes 0x01,
	// 0x03.
	command[5] = (byte)((state & 0xff00) >>> 8);
	command[6] = (byte)(state & 0xff);
	command[7] = (byte)((mask & 0xff00) >>> 8);
	command[8] = (byte)(mask & 0xff);

	cksfiller(command);	

	// Success means the whole frame was written and the reply is exactly one byte 0xff; anything
	// else closes the port before the next try.
	for(int i = 0; i < 6; i++) {
		if(util.writeCommBytes(commPort, command) == command.length) {
			byte[] data = read((byte)0x79);
			if(data != null && data.length == 1 && (data[0] & 0xff) == 0xff)
				return;
			closeComm();
		}
		//failover switch
		if(i == 3)
			failoverSwitch();
	}
	// Reached only after six failed attempts; the caller gets an IOException.
	logWriteError(command);
	throw(new IOException());
}


/*
================
writeVirtual()
================
*/
private synchronized void writeVirtual(int address, boolean state)
throws Exception {

	byte[] command = new byte[8];

	command[1] = (byte)0x78;
	command[2] = (byte)0x03;
	// The 16-bit point address is sent big-endian, followed by 1 for on or 0 for off.
	command[3] = (byte)((address & 0xff00) >>> 8);
	command[4] = (byte)(address & 0xff);
	command[5] = (byte)(state ? 1: 0);

	cksfiller(command);	

	for(int i = 0; i < 6; i++) {
		if(util.writeCommBytes(commPort, command) == command.length) {
			byte[] data = read((byte)0x78);
			if(data != null && data.length == 1 && (data[0] & 0xff) == 0xff)
				return;
			closeComm();
		}
		//failover switch
		if(i == 3)
			failoverSwitch();
	}
	logWriteError(command);
	throw(new IOException());
}


/*
================
writeRegister()
================
*/
private synchronized void writeRegister(int register, int value)
throws Exception {

	byte[] command = new byte[11];
	
	command[1] = (byte)0x7e;
	command[2] = (byte)0x06;
	command[6] = (byte)0x02;

	// registers polling enabled?
	if(register <= gwregisters) {
		// Each register takes two bytes from the first range's base, e.g. register 5 gives 0x1000
		// + 10 = 0x100A, sent as 0x10, 0x0A.
		int address = registersData[0].from + 2 * register;
		command[4] = (byte)((address & 0xff00) >>> 8);
		command[5] = (byte)(address & 0xff);
		command[7] = (byte)((value & 0xff00) >>> 8);
		command[8] = (byte)(value & 0xff);

		cksfiller(command);	

		for(int i = 0; i < 6; i++) {
			if(util.writeCommBytes(commPort, command) == command.length) {
				byte[] data = read((byte)0x7e);
				if(data != null && data.length == 1 && (data[0] & 0xff) == 0xff)
					return;
				closeComm();
			}
			//failover switch
			if(i == 3)
				failoverSwitch();
		}
		logWriteError(command);
		throw(new IOException());
	}
}


/*
================
writeCounter()
================
*/
private synchronized void writeCounter(int register, int value)
throws Exception {

	byte[] command = new byte[11];
	
	command[1] = (byte)0x7e;
	command[2] = (byte)0x06;
	command[6] = (byte)0x02;

	// counters polling enabled?
	if(register <= gwcounters) {
		// Same frame and command code as writeRegister, but based at the counters range, e.g.
		// counter 3 gives 0x1806.
		int address = countersData[0].from + 2 * register;
		command[4] = (byte)((address & 0xff00) >>> 8);
		command[5] = (byte)(address & 0xff);
		command[7] = (byte)((value & 0xff00) >>> 8);
		command[8] = (byte)(value & 0xff);

		cksfiller(command);	

		for(int i = 0; i < 6; i++) {
			if(util.writeCommBytes(commPort, command) == command.length) {
				byte[] data = read((byte)0x7e);
				if(data != null && data.length == 1 && (data[0] & 0xff) == 0xff)
					return;
				closeComm();
			}
			//failover switch
			if(i == 3)
				failoverSwitch();
		}
		logWriteError(command);
		throw(new IOException());
	}
}


/*
================
isInBootMode()
================
*/
private boolean isInBootMode() {
	byte[] data = readId();
	// Boot mode is recognized by a 0x44-byte ID reply whose first two bytes are zero; a null reply
	// counts as not in boot mode.
	if(data != null && data.length == 0x44 && data[0] == 0 && data[1] == 0)
		return(true);
	return(false);
}



/*
================
readId()
================
*/
private synchronized byte[] readId() {

	byte[] command = new byte[7];
	
	command[1] = (byte)0x70;
	command[2] = (byte)0x02;
	command[3] = (byte)'I';
	command[4] = (byte)'D';

	cksfiller(command);	

	for(int i = 0; i < 6; i++) {
		util.readCommBytes(commPort, 0);  // zero-length read before sending
		if(util.writeCommBytes(commPort, command) == command.length) {
			byte[] data = read((byte)0x70);
			// Any non-null reply is returned without checking its contents; null comes back only
			// after all six attempts have failed.
			if(data != null)
				return(data);
			closeComm();
		}
		//failover switch
		if (i == 3)
			failoverSwitch();
	}
	return(null);
}

/*
================
readAuxId()
================
*/
private synchronized byte[] readAuxId() {

	byte[] command = new byte[7];
	
	// Same exchange as readId, using command code 0x73 instead of 0x70.
	command[1] = (byte)0x73;
	command[2] = (byte)0x02;
	command[3] = (byte)'I';
	command[4] = (byte)'D';

	cksfiller(command);	

	for(int i = 0; i < 6; i++) {
		util.readCommBytes(commPort, 0);  // zero-length read before sending
		if(util.writeCommBytes(commPort, command) == command.length) {

			byte[] data = read((byte)0x73);
			if(data != null)
				return(data);
			closeComm();
		}
		//failover switch
		if(i == 3)
			failoverSwitch();
	}
	return(null);
}


	//
	// low level comunication routines
	//

	// read RAM <--> 0x7F
	private synchronized byte[] readRAM(int address, int len)
	{
		byte[] command = new byte[9];

		// The 24-bit address goes big-endian into bytes 3..5; for example 0xE900 becomes 0x00,
		// 0xE9, 0x00, and len keeps only its low byte.
		command[1] = (byte) 0x7F;
		command[2] = (byte) 4;
		command[3] = (byte) ((address & 0xFF0000)>>>16);
		command[4] = (byte) ((address & 0xFF00)>>>8);
		command[5] = (byte) (address & 0xFF);
		command[6] = (byte) (len & 0xFF);
		cksfiller(command);

		// Six attempts; a null reply closes the port before the next try, and after the fourth
		// attempt the port is switched, so attempts five and six use the other port when a
		// failover port exists.
		for (int i = 0; i < 6; i++)
		{
			// Zero-length read before each write, as in the raw path, so a stale reply is not
			// taken for this one.
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length)
			{
				// read is keyed by the command code, presumably to match the reply to this
				// request.
				byte[] data = read((int) command[1]);
				if (data != null) return data;
				else closeComm();
			}
			if (i == 3) failoverSwitch();
		}
		return null;
	}

	// read IRAM <--> 0x7D
	private synchronized byte[] readIRAM(int address, int len)
	{
		byte[] command = new byte[9];

		// Same frame and retry scheme as readRAM, with code 0x7D instead of 0x7F.
		command[1] = (byte) 0x7D;
		command[2] = (byte) 4;
		command[3] = (byte) ((address & 0xFF0000)>>>16);
		command[4] = (byte) ((address & 0xFF00)>>>8);
		command[5] = (byte) (address & 0xFF);
		command[6] = (byte) (len & 0xFF);
		cksfiller(command);

		for (int i = 0; i < 6; i++)
		{
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length)
			{
				byte[] data = read((int) command[1]);
				if (data != null) return data;
				else closeComm();
			}
			if (i == 3) failoverSwitch();
		}
		return null;
	}

	// read module RAM <--> 0x5D
	private synchronized byte[] readModuleRAM(int device , int address)
	{
		byte[] command = new byte[9];

		command[1] = (byte) 0x5D;
		command[2] = (byte) 4;
		command[3] = (byte) 0x5E; // read ram
		command[4] = (byte) (device & 0xFF);
		// Unlike readRAM, the module address goes little-endian: low byte in byte 5, high byte in
		// byte 6.
		command[5] = (byte) (address & 0xFF);
		command[6] = (byte) ((address & 0xFF00)>>>8);
		cksfiller(command);

		for (int i = 0; i < 6; i++)
		{
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length)
			{
				byte[] data = read((int) command[1]);
				if (data != null) return data;
				else closeComm();
			}
			if (i == 3) failoverSwitch();
		}
		return null;
	}

	// read module EEPROM <--> 0x5D
	private synchronized byte[] readModuleEEPROM(int device , int address, boolean input)
	{
		byte[] command = new byte[9];

		command[1] = (byte) 0x5D;
		command[2] = (byte) 4;
		// The input flag picks the subcommand; byte 6 is a fixed value, not part of the address.
		command[3] = (input ? (byte) 0x60 : (byte) 0x61); // read eeprom
		command[4] = (byte) (device & 0xFF);
		command[5] = (byte) (address & 0xFF);
		command[6] = (byte) 0x33;
		cksfiller(command);

		for (int i = 0; i < 6; i++)
		{
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length)
			{
				byte[] data = read((int) command[1]);
				if (data != null) return data;
				else closeComm();
			}
			if (i == 3) failoverSwitch();
		}
		return null;
	}

	// write module EEPROM <--> 0x5D
	private synchronized byte[] writeModuleEEPROM(int device , int address, byte data)
	{
		byte[] command = new byte[9];

		command[1] = (byte) 0x5D;
		command[2] = (byte) 4;
		command[3] = (byte) 0x66; // write eeprom
		command[4] = (byte) (device & 0xFF);
		command[5] = (byte) (address & 0xFF);
		// The data byte takes the place of the high address byte, so only 8-bit EEPROM addresses
		// are writable here.
		command[6] = data;
		cksfiller(command);

		boolean iofail = true;

		for (int i = 0; i < 6; i++)
		{
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length)
			{
				byte[] received = read((int) command[1]); // read ok message
				if (received != null)
				{
					// A reply whose first byte is zero counts as a port that answered, which stops
					// the failover switch, but not as success, so the loop keeps retrying.
					if (received[0] != 0x00)
					{
						// The 200 ms pause after success and between attempts gives the module
						// time before the next frame.
						try { Thread.sleep(200); } catch (Exception e) {}
						return received;
					}
					else iofail = false;
				}
				else closeComm();
			}
			if (i == 3 && iofail) failoverSwitch();
			try { Thread.sleep(200); } catch (Exception e) {}
		}

		// Reached only after all six attempts; the failing frame is logged and null returned.
		logWriteError(command);
		return null;
	}

	// read module EEPROM2 <--> 0x5D
	private synchronized byte[] readModuleEEPROM2(int device , int address)
	{
		byte[] command = new byte[9];

		command[1] = (byte) 0x5D;
		command[2] = (byte) 4;
		command[3] = (byte) 0x46; // read eeprom2
		command[4] = (byte) (device & 0xFF);
		command[5] = (byte) (address & 0xFF);
		// Reads use a 16-bit module address, low byte first.
		command[6] = (byte) (address >> 8 & 0xFF);
		cksfiller(command);

		for (int i = 0; i < 6; i++)
		{
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length)
			{
				byte[] data = read((int) command[1]);
				if (data != null) return data;
				else closeComm();
			}
			if (i == 3) failoverSwitch();
		}
		return null;
	}

	// write module EEPROM2 sequence <--> 0x5D
	private synchronized byte[] writeModuleEEPROM2(int device , int address, byte data)
	{
		byte[] rcommand = new byte[9];
		byte[] wcommand = new byte[9];

		// Both frames share code, length, device and low address byte; they differ in subcommand
		// and byte 6, which holds the high address byte for the read and the data for the write.
		rcommand[1] = wcommand[1] = (byte) 0x5D;
		rcommand[2] = wcommand[2] = (byte) 4;
		rcommand[3] = (byte) 0x46; // read eeprom2
		wcommand[3] = (byte) 0x47; // write eeprom2
		rcommand[4] = wcommand[4] = (byte) (device & 0xFF);
		rcommand[5] = wcommand[5] = (byte) (address & 0xFF);
		rcommand[6] = (byte) (address >> 8 & 0xFF);
		wcommand[6] = data;
		cksfiller(rcommand);
		cksfiller(wcommand);

		boolean iofail = true;

		for (int i = 0; i < 6; i++)
		{
			// Each attempt sends the read, then the write, and returns the write's reply; if the
			// read gets no reply the write is skipped and the port closed.
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, rcommand) == rcommand.length)
			{
				byte[] received = read((int) rcommand[1]); // read old data
				if (received != null)
				{
					if (util.writeCommBytes(commPort, wcommand) == wcommand.length)
					{
						received = read((int) wcommand[1]); // read ok message
						if (received != null)
						{
							if (received[0] != 0x00)
							{
								try { Thread.sleep(200); } catch (Exception e) {}
								return received;
							}
							else iofail = false;
						}
					}
				}
				else closeComm();
			}
			if (i == 3 && iofail) failoverSwitch();
			try { Thread.sleep(200); } catch (Exception e) {}
		}

		logWriteError(wcommand);
		return null;
	}



	//
	// raw message
	//

	byte[] writeRawMessage(byte[] command)
	{
		// tools command
		if (command != null && command.length == 6 && command[1] == (byte) 0x40 && command[2] == 1)
		{
			byte values[] = new byte[6];

			values[0] = command[0];
			values[1] = (byte) 0x40;
			values[2] = (byte) 0x01;

			switch (command[3])
			{
				case 1:
					toolsCommand = System.currentTimeMillis() + 5*60000; // 5 minutes from now
					values[3] = (byte) 0xFF;
					break;
				case 2:
					toolsCommand = 0;
					values[3] = (byte) 0xFF;
					break;
				case 3:
					toolsCommand = -1;
					values[3] = (byte) 0xFF;
					break;
				default: // not recognized
					values[3] = (byte) 0x00;
					break;
			}
			cksfiller(values);

			if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - Raw FXP-XT traffic: " + util.decodeHex(command) + " > " + (values == null ? "NULL" : util.decodeHex(values)) + " [" + serverName + "]");
			return values;
		}

		// regular raw command
		if (command.length == 9 && command[1] == (byte) 0x6B && command[2] == 4) // long timeout
		{
			writeRawMessageTimeMillis = System.currentTimeMillis();
			return writeRawMessageSynchronized(command, true);
		}
		else // normal
		{
			writeRawMessageTimeMillis = System.currentTimeMillis();
			return writeRawMessageSynchronized(command, false);
		}
	} // writeRawMessage

	// works synchronized, avoiding multiple messages sent at the same time
	private synchronized byte[] writeRawMessageSynchronized(byte[] command, boolean longtimeout)
	{
		try
		{
			util.readCommBytes(commPort, 0); // delete the in buffer
			long t = System.currentTimeMillis();
			if (util.writeCommBytes(commPort, command) != command.length) return null;

			writeRawMessageTimeMillis = System.currentTimeMillis();

			byte[] header = null;
			while (true)
			{
				header = util.readCommBytes(commPort, 3);
				if (header != null && header.length == 3)
				{
					// Body length is the header length byte plus 2, with 0 meaning 256; a header
					// length of 4 gives 6 more bytes and a 9-byte reply, the same size as the
					// request frames.
					int bodylength = ((header[2] == 0 ? 256 : header[2] & 0xFF) + 2);
					byte[] body = util.readCommBytes(commPort, bodylength);
					byte[] response = Arrays.copyOf(header, header.length + body.length);
					System.arraycopy(body, 0, response, header.length, body.length);
					if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - Raw FXP-XT traffic [" + (System.currentTimeMillis() - t) + "ms]: " + util.decodeHex(command) + " > " + (response == null ? "NULL" : util.decodeHex(response)) + " [" + serverName + "]");
					return response;
				}
				else if (System.currentTimeMillis() < writeRawMessageTimeMillis + (longtimeout ? 25000 : 5000)) continue;	// time to timeout in ms
				else
				{
					if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - Raw FXP-XT traffic [" + (System.currentTimeMillis() - t) + "ms]: " + util.decodeHex(command) + " > ERROR " + (header == null ? "NULL" : util.decodeHex(header)) + " [" + serverName + "]");
					break;
				}
			}

			return null; // returns only when no answer
		}
		catch (Exception e)
		{
			if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - Raw FXP-XT traffic: " + util.decodeHex(command) + " > Exception [" + serverName + "]");
			return null;
		}
	} // writeRawMessageSynchronized


	//
	// failover switch
	//

	private void failoverSwitch()
	{
		// Toggles between the two ports on every call, so repeated failures alternate; without a
		// failover port it does nothing.
		if (commPortFailover != null)
		{
			if (commFailoverActive)
			{
				commFailoverActive = false;
				commPort = commPortMain;
				raldabex.errorLog("ioMonitor - failover warning [" + serverName + "] - switching to main port");
			}
			else
			{
				commFailoverActive = true;
				commPort = commPortFailover;
				raldabex.errorLog("ioMonitor - failover warning [" + serverName + "] - switching to failover port");
			}
		}
	}


	//
	// close comm with delay
	//

	private void closeComm()
	{
		util.closeComm(commPort);
		// Short pause after closing so the next attempt does not reopen the port at once.
		try { Thread.sleep(100); } catch (InterruptedException e) {}
	}


	//
	// read devices from FXP-XT
	//

	private boolean readModulesInfo(boolean input)
	{
		int length = 1;
		int pagestartaddress = 0;

		try
		{
			// Four pages of 64 modules with 4 bytes each; the first byte of each module's slot is
			// its type, and 0 means empty.
			for (int page = 0; page < 4; page++)
			{
				byte[] data;

				// read gateway cache
				switch (gatewayID)
				{
					case 0:
						// Page 2 of inputs on gateway 0 reads 0xE800 + 0x200 = 0xEA00.
						int address = (input ? 0xE800 : 0xEC00) + page*0x100; // 4 bytes per module, 64 modules per page
						data = readRAM(address, 0);
						break;

					case 1:
						address = (input ? 0x800 : 0xC00) + page*0x100; // 4 bytes per module, 64 modules per page
						data = readIRAM(address, 0);
						break;

					default:
						return false;
				}

				// The loop advances by the size of each device, so the slots a multi-slot device
				// spans are not read as separate modules.
				for (int i = pagestartaddress; i < 64; i += length) // all devices
				{
					int type = data[i * 4] & 0xFF;
					if (type > 0)
					{
						if (input)
						{
							switch (type)
							{
								case 121: // DFA-NA
									// These two types report their size from their own EEPROM
									// instead of the fixed size table.
									length = readDFANASize(i + page*64); // size
									break;

								case 229:
									length = readDFANASize(i + page*64); // size
									break;

								default:
									length = inputDeviceSize(type); // size
									break;
							}

							// A size of 0 or less means unknown or unreadable; the slot is logged
							// and skipped as one slot.
							if (length > 0) inputDevices.put(i + page*64, new Device(i + page*64, type, length, true));
							else
							{
								length = 1;
								raldabex.messageLog("ioMonitor - ignored input device: " + (i + page*64) + " = " + decodeDeviceType(type) + " [" + serverName + "]");
							}
						}
						else
						{
							length = outputDeviceSize(type); // size
							if (length > 0) outputDevices.put(i + page*64, new Device(i + page*64, type, length, false));
							else
							{
								length = 1;
								raldabex.messageLog("ioMonitor - ignored output device: " + (i + page*64) + " = " + decodeDeviceType(type) + " [" + serverName + "]");
							}
						}
					}
					else length = 1;

					// a device spanning the page end makes the next page start later
					pagestartaddress = (i + length > 64 ? i + length - 64 : 0);
				}
			}

			return true;
		}
		catch (Exception e)
		{
			// Any failure, including a null page reply or a page cut off early, aborts the whole
			// scan; devices already added stay in the tables.
			return false;
		}
	}

	// read energy meters rams
	private boolean readEnergyMetersInfo()
	{
		try
		{
			byte[] data = readRAM(0xF200, 1); // F200 -> 11110010 00000000
			// Bit i of the first byte sets emDevices[i]; for example 0x05 marks meters 0 and 2.
			for (int i = 0; i < emDevices.length; i++) emDevices[i] = (data[0] & 1<<i) > 0;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// read DFA-NA size
	private int readDFANASize(int device)
	{
		try
		{
			byte[] data = readModuleEEPROM(device, 1, true);
			// The reply must echo 0xE0, this device number and 1 before its fourth byte is taken
			// as the size.
			if (data == null || data.length != 4 || data[0] != (byte) 0xE0 || data[1] != (byte) device || data[2] != 1 ) return 0;  // controllo
			return data[3];
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	// read DFA-NA Info
	private boolean readDFANAInfo(int device)
	{
		int size = 0;

		try
		{
			size = readDFANASize(device); // size
			// At most 20 parameters fit the fixed params array.
			if (size > 0 && size < 21)
			{
				int[] params = new int[20];
				for(int i = 0; i < size; i++)
				{
					// Each parameter is 16 bits, low byte at EEPROM 16 + 2i and high byte at 17 +
					// 2i; parameter 2 reads addresses 20 and 21.
					byte[] data = readModuleEEPROM(device, 16 + 0*size + i*2, true); // low byte of param
					if (data == null || data.length != 4 || data[0] != (byte) 0xE0 || data[1] != (byte) device ) return false;  // check response
					params[i] = data[3] & 0xFF;

					data = readModuleEEPROM(device, 17 + 0*size + i*2, true); // high byte of param
					if (data == null || data.length != 4 || data[0] != (byte) 0xE0 || data[1] != (byte) device ) return false;  // check response
					params[i] |= ((data[3] & 0xFF) << 8);
				}
				emDevicesParams.put(device, params);

				Integer pdata[][] = new Integer[4][3];
				// The four partial rows start empty, so no energy value is emitted until all three
				// parts of a row arrive.
				for(int i = 0; i < 4; i++) for(int j = 0; j < 3; j++) pdata[i][j] = null;
				emDevicesPartialData.put(device, pdata);

				return true;
			}
			else return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// writes on memory all complete partial energy meter values
	private void writeAllEnergyMetersPartialData(boolean events)
	{
		for (Enumeration<Integer> e = emDevicesPartialData.keys(); e.hasMoreElements();)
		{
			Integer key = e.nextElement();
			Integer pdata[][] = emDevicesPartialData.get(key);
			if (pdata[0][0] != null && pdata[0][1] != null && pdata[0][2] != null)
			{
				// Value = part0 * 65536 + part1 + part2 / 1000; parts 1, 200 and 500 give 65736.5.
				ioWrite(events, -1, "i", key, "energy.active", Double.toString(pdata[0][0]*65536.0 + pdata[0][1] + pdata[0][2]/1000.0));
				// Clearing the row after emitting keeps the same total from being written again
				// until fresh parts come in.
				pdata[0][0] = pdata[0][1] = pdata[0][2] = null;
			}
			if (pdata[1][0] != null && pdata[1][1] != null && pdata[1][2] != null)
			{
				ioWrite(events, -1, "i", key, "energy.activeneg", Double.toString(pdata[1][0]*65536.0 + pdata[1][1] + pdata[1][2]/1000.0));
				pdata[1][0] = pdata[1][1] = pdata[1][2] = null;
			}
			if (pdata[2][0] != null && pdata[2][1] != null && pdata[2][2] != null)
			{
				ioWrite(events, -1, "i", key, "energy.reactive", Double.toString(pdata[2][0]*65536.0 + pdata[2][1] + pdata[2][2]/1000.0));
				pdata[2][0] = pdata[2][1] = pdata[2][2] = null;
			}
			if (pdata[3][0] != null && pdata[3][1] != null && pdata[3][2] != null)
			{
				ioWrite(events, -1, "i", key, "energy.reactiveneg", Double.toString(pdata[3][0]*65536.0 + pdata[3][1] + pdata[3][2]/1000.0));
				pdata[3][0] = pdata[3][1] = pdata[3][2] = null;
			}
		}
	}

	// memorize dmx levels (1 to 64)
	private boolean readDMXStatus(boolean events, int device)
	{
		try
		{
			for (int i=1; i<=64; i++) // dmx commands
			{
				// Channel i is at module RAM address i + 255; the reply must echo 0xDE, the device
				// and the zero-based channel, or the channel is skipped.
				byte[] data = readModuleRAM(device, i+0xFF); // leggo il valore del canale i+255
				if (data != null && data[0] == (byte) 0xDE && data[1] == (byte) (device & 0xFF) && data[2] == (i-1))
				{
					int level = data[3] & 0xFF;
					// The DMX index is the position of "server.o<device>" in the configured list;
					// index 2, channel 5 gives 2005.
					int index = Configuration.dmxServersDeviceId.indexOf(serverName + "." + "o" + device);
					ioStore("o", device, i + ".memory", Integer.toString(level));
					ioWrite(events, -1, "o", device, Integer.toString(i), Integer.toString(level));
					if (index != -1) // avoid not interested -1
					{
						index = 1000 * index + i;
						SystemState.dmxSetInit(index, level);
					}
				}
			}
			// Returns true even when some channels got no valid reply; only an exception returns
			// false.
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// memorize dali levels (1 to 32)
	private boolean readDALIStatus(boolean events, boolean init, int device)
	{
		boolean found = false;

		try
		{
			for (int i = 1; i <= 32; i++) // dali commands
			{
				byte[] data = readModuleRAM(device, i+0xFF); // leggo il valore del canale i+255
				if (data != null && data[0] == (byte) 0xDE && data[1] == (byte) (device & 0xFF) && data[2] == (i-1))
				{
					int level = data[3] & 0xFF;
					switch (level)
					{
						// 0xFF is skipped and 0x80 reported as a fault; any other value is a
						// level, with 0 written as off and only non-zero levels kept as memory.
						case 0xFF:
							break;
						case 0x80:
							found = true;
							ioWrite(events, 11, "o", device, Integer.toString(i), "fault");
							break;
						default:
							found = true;
							if (level > 0) ioStore("o", device, i + ".memory", Integer.toString(level));
							ioWrite(events, 11, "o", device, Integer.toString(i), level == 0 ? "off" : level + "%");
					}
				}
			}
			// On initialisation, once any channel answered, the device's "all" state is reset to
			// unknown.
			if (init && found) ioWrite(events, 11, "o", device, "all", "unknown");
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// memorize dali64 group levels (1 to 16)
	private boolean readDALI64Status(boolean events, boolean init, int device)
	{
		boolean found = false;

		try
		{
			for (int i=1; i<=16; i++) // dali commands
			{
				byte[] data = readModuleRAM(device, i+0xFF); // leggo il valore del canale i+255
				if (data != null && data[0] == (byte) 0xDE && data[1] == (byte) (device & 0xFF) && data[2] == (i-1))
				{
					int level = data[3] & 0xFF;
					// Only levels 0..100 are accepted for groups; anything above is ignored
					// without a fault.
					if (level == 0)
					{
						found = true;
						ioWrite(events, 11, "o", device, "group." + i, "off");
					}
					else if (level > 0 && level <= 100)
					{
						found = true;
						ioStore("o", device, "group." + i + ".memory", Integer.toString(level));
						ioWrite(events, 11, "o", device, "group." + i, level + "%");
					}
				}
			}
			if (init && found) ioWrite(events, 11, "o", device, "all", "unknown");
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

  /*
   * Read from EEPROM and write to Data Points
   */
  /*
   * Daily Programmer
   * 
   * Returns
   * 
   * false if unsuccessful EEPROM read
   * 
   * true if successful
   */
  private boolean readDFCTProgram(boolean events, int device, int day, boolean winter) {
    StringBuffer sb = new StringBuffer();
    // Each day takes 12 EEPROM bytes, winter from 88 and summer from 172. Winter day 3 starts at
    // 88+2*12 = 112, and seven winter days end at 171, right before the summer block.
    int baseaddress = (winter ? 88 : 172) + (day - 1) * 12;

    try {
      for (int i = 0; i < 12; i++) {
        // A reply is accepted only if its first byte is one of two header values and it echoes the
        // low bytes of device and address; any other reply aborts without storing a partial
        // program.
        byte[] data = readModuleEEPROM(device, baseaddress + i, true);
        if (data == null || (data[0] != (byte) 0xe0 && data[0] != (byte) 0xe1) || data[1] != (byte) (device & 0xff)
            || data[2] != (byte) ((baseaddress + i) & 0xff))
          return false;
        // Each byte yields four 2-bit slots, lowest bits first: 0xE4 (11 10 01 00) appends "0123".
        // Twelve bytes give the 48-character program.
        sb.append(data[3] & 0x3);
        sb.append((data[3] & 0xc) >> 2);
        sb.append((data[3] & 0x30) >> 4);
        sb.append((data[3] & 0xc0) >> 6);
      }
      String program = sb.toString();
      // The ".memory" string is what the single-slot writers later fetch with ioRead and patch;
      // events is passed through to ioWrite.
      ioStore("o", device, (winter ? "program.winter." : "program.summer.") + day + ".memory", program);
      ioWrite(events, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean writeDFCTProgram(int device, int period, int day, boolean winter, int value) {
    // Slot period lives in byte period/4, in bit pair period%4. For winter day 1 and period 13
    // this gives address 3+88 = 91 and pair 1, bits 2-3.
    int address = period / 4 + (winter ? 88 : 172) + (day - 1) * 12;

    try {
      byte[] data;
      // Read-modify-write keeps the other three slots in the byte unchanged.
      data = readModuleEEPROM(device, address, true);
      if (data == null || (data[0] != (byte) 0xe0 && data[0] != (byte) 0xe1) || data[1] != (byte) (device & 0xff)
          || data[2] != (byte) (address & 0xff))
        return false;

      byte newvalue;
      // Each case clears one bit pair and ORs in value, which must already be within 0..3 because
      // it is not masked.
      switch (period % 4) {
        case 0:
          newvalue = (byte) ((data[3] & 0xfc) | value);
          break;
        case 1:
          newvalue = (byte) ((data[3] & 0xf3) | (value << 2));
          break;
        case 2:
          newvalue = (byte) ((data[3] & 0xcf) | (value << 4));
          break;
        case 3:
          newvalue = (byte) ((data[3] & 0x3f) | (value << 6));
          break;
        default:
          return false;
      }
      // The write reply must also echo the new byte; otherwise the data points are left as they
      // were.
      data = writeModuleEEPROM(device, address, newvalue);
      if (data == null || (data[0] != (byte) 0xe0 && data[0] != (byte) 0xe1) || data[1] != (byte) (device & 0xff)
          || data[2] != (byte) (address & 0xff) || data[3] != newvalue)
        return false;

      String datapoint = (winter ? "program.winter." : "program.summer.") + day + ".memory";
      // The string is patched only if a ".memory" value was stored earlier; otherwise the EEPROM
      // changes but no data point is updated.
      String program = ioRead("o", device, datapoint);
      if (program != null) {
        StringBuffer sb = new StringBuffer(program);
        sb.setCharAt(period, (char) ('0' + value));
        program = sb.toString();
        ioStore("o", device, datapoint, program);
        ioWrite(true, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean writeDFCTProgram(int device, int day, boolean winter, String program) {
    int baseaddress = (winter ? 88 : 172) + (day - 1) * 12;

    try {

      // Rejects anything but exactly 48 digits from 0 to 3 before any EEPROM write.
      if (program.length() != 48)
        return false;
      for (int i = 0; i < 48; i++) {
        char c = program.charAt(i);
        if (c < '0' || c > '3')
          return false;
      }
      for (int i = 0; i < 12; i++) {
        // Packs four characters into one byte, highest slot first, as the inverse of the read:
        // "0123" becomes 0xE4.
        byte newvalue = (byte) (program.charAt(3 + i * 4) - '0');
        newvalue = (byte) ((newvalue << 2) | (program.charAt(2 + i * 4) - '0'));
        newvalue = (byte) ((newvalue << 2) | (program.charAt(1 + i * 4) - '0'));
        newvalue = (byte) ((newvalue << 2) | (program.charAt(i * 4) - '0'));
        byte[] data = writeModuleEEPROM(device, baseaddress + i, newvalue);
        if (data == null || (data[0] != (byte) 0xe0 && data[0] != (byte) 0xe1) || data[1] != (byte) (device & 0xff)
            || data[2] != (byte) ((baseaddress + i) & 0xff) || data[3] != newvalue) {
          // Bytes written before the failure stay written, so the program is read back to bring
          // the data points in line with the module before returning false.
          readDFCTProgram(true, device, day, winter);
          return false;
        }
      }
      ioStore("o", device, (winter ? "program.winter." : "program.summer.") + day + ".memory", program);
      ioWrite(true, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean readDF8RITProgram(boolean events, int device, int day, boolean winter) {
    StringBuffer sb = new StringBuffer();
    // Same 12-bytes-per-day layout starting at 856, with summer 84 bytes (seven days) later:
    // summer day 2 starts at 856+84+12 = 952.
    int baseaddress = 856 + 84 * (!winter ? 1 : 0) + (day - 1) * 12;

    try {
      for (int i = 0; i < 12; i++) {
        byte[] data = readModuleEEPROM2(device, baseaddress + i);
        // Uses readModuleEEPROM2 and accepts a single header value; the device and the low address
        // byte must still be echoed.
        if (data == null || data[0] != (byte) 0xc6 || data[1] != (byte) (device & 0xff)
            || data[2] != (byte) ((baseaddress + i) & 0xff))
          return false;
        sb.append(data[3] & 0x3);
        sb.append((data[3] & 0xc) >> 2);
        sb.append((data[3] & 0x30) >> 4);
        sb.append((data[3] & 0xc0) >> 6);
      }
      String program = sb.toString();
      ioStore("o", device, (winter ? "program.winter." : "program.summer.") + day + ".memory", program);
      ioWrite(events, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean writeDF8RITProgram(int device, int period, int day, boolean winter, int value) {
    // Same slot arithmetic as the DFCT single-slot write, on this module's address range.
    int address = period / 4 + 856 + 84 * (!winter ? 1 : 0) + (day - 1) * 12;

    try {
      byte[] data;
      data = readModuleEEPROM2(device, address);
      if (data == null || data[0] != (byte) 0xc6 || data[1] != (byte) (device & 0xff)
          || data[2] != (byte) (address & 0xff))
        return false;

      byte newvalue;
      switch (period % 4) {
        case 0:
          newvalue = (byte) ((data[3] & 0xfc) | value);
          break;
        case 1:
          newvalue = (byte) ((data[3] & 0xf3) | (value << 2));
          break;
        case 2:
          newvalue = (byte) ((data[3] & 0xcf) | (value << 4));
          break;
        case 3:
          newvalue = (byte) ((data[3] & 0x3f) | (value << 6));
          break;
        default:
          return false;
      }
      data = writeModuleEEPROM2(device, address, newvalue);
      if (data == null || data[0] != (byte) 0xc6 || data[1] != (byte) (device & 0xff)
          || data[2] != (byte) (address & 0xff) || data[3] != newvalue)
        return false;

      String datapoint = (winter ? "program.winter." : "program.summer.") + day + ".memory";
      String program = ioRead("o", device, datapoint);
      if (program != null) {
        StringBuffer sb = new StringBuffer(program);
        sb.setCharAt(period, (char) ('0' + value));
        program = sb.toString();
        ioStore("o", device, datapoint, program);
        ioWrite(true, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean writeDF8RITProgram(int device, int day, boolean winter, String program) {
    int baseaddress = 856 + 84 * (!winter ? 1 : 0) + (day - 1) * 12;

    try {

      if (program.length() != 48)
        return false;
      for (int i = 0; i < 48; i++) {
        char c = program.charAt(i);
        if (c < '0' || c > '3')
          return false;
      }
      for (int i = 0; i < 12; i++) {
        byte newvalue = (byte) (program.charAt(3 + i * 4) - '0');
        newvalue = (byte) ((newvalue << 2) | (program.charAt(2 + i * 4) - '0'));
        newvalue = (byte) ((newvalue << 2) | (program.charAt(1 + i * 4) - '0'));
        newvalue = (byte) ((newvalue << 2) | (program.charAt(i * 4) - '0'));
        // On a bad reply the program is read back, as in the DFCT full write, so the data points
        // match whatever bytes were already written.
        byte[] data = writeModuleEEPROM2(device, baseaddress + i, newvalue);
        if (data == null || data[0] != (byte) 0xc6 || data[1] != (byte) (device & 0xff)
            || data[2] != (byte) ((baseaddress + i) & 0xff) || data[3] != newvalue) {
          readDF8RITProgram(true, device, day, winter);
          return false;
        }
      }
      ioStore("o", device, (winter ? "program.winter." : "program.summer.") + day + ".memory", program);
      ioWrite(true, -1, "o", device, (winter ? "program.winter." : "program.summer.") + day, program);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean readDFTPConfiguration(int device) {
    try {
      // Reads location 13 with the final flag false, unlike the program reads. The reply must have
      // length 4, the second header value and the echoed device and address.
      byte[] data = readModuleEEPROM(device, 13, false);
      if (data == null || data.length != 4 || data[0] != (byte) 0xe1 || data[1] != (byte) device || data[2] != 13)
        return false;
      if ((data[3] & 1) != 0)
        dftpPositionEnabled.set(device - 1);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean readDFDALI64Configuration(int device) {
    try {
      // Reads sixteen locations from 496 and skips zero values. Device 10 with value 5 at slot 0
      // maps key 12 to 1005 and adds 1005 to dfdali64Group. A failure partway keeps the entries
      // already added.
      for (int i = 0; i < 16; i++) {
        byte[] data = readModuleEEPROM2(device, 496 + i);
        if (data == null || data.length != 4 || data[0] != (byte) 0xc6)
          return false;
        if (data[3] != 0) {
          dfdali64GroupAddress.put((device + 2 + i), device * 100 + data[3]);
          dfdali64Group.add(device * 100 + data[3]);
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /*
   * This method reads and caches for future use configuration of DFTZ2 presence
   * of fans
   */
  private boolean readDFTZ2Configuration(int device) {
    try {
      // Only the reply length and header byte are checked here, not the echoed device or address.
      byte[] data = readModuleEEPROM(device, 1, true);
      if (data == null || data.length != 4 || data[0] != (byte) 0xe0)
        return false;
      if ((data[3] & 8) == 0)
        dftz2FanEnabled.set(device - 1);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /*
   * Communications functions
   */

  /*
   * Checksum check
   */
  private boolean ckscheck(int address, int code, int size, byte[] body, byte[] checksum) {
    // Sums address, code, size and body bytes, keeping the total to 16 bits. The total must equal
    // the complement of the two checksum bytes read high byte first. A size byte of 0 adds nothing
    // even though the body is then 256 bytes long.
    int cks = (address & 0xff) + (code & 0xff) + (size & 0xff);
    for (int i = 0; i < body.length; i++)
      cks = (cks + (body[i] & 0xff)) & 0xffff;
    int expected = (~((((checksum[0] & 0xff) << 8) + (checksum[1] & 0xff)))) & 0xffff;
    if (cks == expected)
      return true;
    else
      return false;
  }

  /*
   * Calculate and set the trailing two checksum bytes of the data
   */
  private static void cksfiller(byte[] data) {
    // Sums every byte except the last two, then stores the 16-bit complement high byte first: a
    // sum of 0x0123 gives 0xFE, 0xDC. The array needs at least two bytes, and its last two are
    // overwritten.
    int cks = 0;
    for (int i = 0; i < data.length - 2; i++)
      cks = (cks + (data[i] & 0xff)) & 0xffff;
    data[data.length - 2] = (byte) ((~cks >>> 8) & 0xff);
    data[data.length - 1] = (byte) (~cks & 0xff);
  }

  private byte[] read(int command) {

    byte address = 0;
    boolean waitforaddress = true;

    try {
      // Bytes are taken in pairs: the first is kept as the sender address, and the second must
      // equal the low byte of command. On a mismatch the unmatched byte is kept as the address of
      // a new pair. At most 1024 bytes are scanned, and a null or short read returns null.
      for (int i = 0; i < 1024; i++) {
        byte[] received = util.readCommBytes(commPort, 1);
        if (received == null || received.length != 1)
          return null;
        if (waitforaddress) {
          address = received[0];
          waitforaddress = false;
        } else {
          if ((byte) (command & 0xff) == received[0])
            break;
          else {
            address = received[0];
            waitforaddress = false;
          }
        }
      }
      byte[] sizeheader = util.readCommBytes(commPort, 1);
      // A size byte of 0 stands for a 256-byte body.
      int size = (sizeheader[0] == 0 ? 256 : sizeheader[0] & 0xff);
      byte[] body = util.readCommBytes(commPort, size);
      byte[] checksum = util.readCommBytes(commPort, 2);

      // Only the body is returned; address, size and checksum are dropped. Any exception yields
      // null.
      if (ckscheck(address, command, sizeheader[0], body, checksum))
        return (body);
      else
        return null;
    } catch (Exception e) {
      return null;
    }
  }

  /*
   * Detects the gateway type and the connected modules, and builds the memory
   * ranges to poll
   */
  private boolean modulesDiscovery() {
    boolean energy = false;

    try {
      // The id string sets gatewayID and the addresses of each side's fault data. An unknown id
      // leaves gatewayID at -1 and both fault ranges null, but discovery continues.
      String sid = new String(readAuxId());
      if (sid.equals("DFCP    ") || sid.equals("DFCP4   ")) {
        gatewayID = 0;
        inputModulesFaultData = new MemoryRange(0xf000, 256);
        outputModulesFaultData = new MemoryRange(0xf100, 256);
      } else if (sid.equals("DFH     ")) {
        gatewayID = 1;
        inputModulesFaultData = new MemoryRange(0xe400, 256);
        outputModulesFaultData = new MemoryRange(0xe500, 256);
      }
    } catch (Exception e) {
      return false;
    }

    // Both module-info reads and the energy-meter read must succeed; otherwise the method returns
    // false before any range is built.
    if (readModulesInfo(true) && readModulesInfo(false)) {
      if (!readEnergyMetersInfo())
        return false;

      for (int i = 0; i < emDevices.length; i++)
        if (emDevices[i]) {
          energy = true;
          raldabex.messageLog("ioMonitor - detected input device: energy meter " + (i + 1) + " [" + serverName + "]");
        }

      if (energy)
        energyRange = new MemoryRange(0xf20, 48);

      // from == 0 means no block is open, which works because the scan starts at address 1.
      int from = 0;
      int size = 0;

      for (int i = 1; i < 256; i++)
        if (inputDevices.containsKey(i)) {
          Device device = inputDevices.get(i);
          int ds = device.size;
          raldabex.messageLog(
              "ioMonitor - detected input device: " + i + "/" + ds + " = " + decodeDeviceType(device.type) + " ["
                  + serverName + "]");
          if (detectevents)
            SystemState.ioWriteForced(serverName + ".detected.input." + device.address + "." + ds,
                decodeDeviceType(device.type).toLowerCase());

          // Example with modules at 1 (size 4), 10 (size 2) and 60 (size 2). Module 1 opens a
          // block. Module 10 gives span 11 ≤ 128 and gap 5 ≤ 32, so size becomes 11. Module 60
          // gives span 61 but gap 48, so a 22-byte block at 2 is closed and 60 opens the next one.
          if (from == 0) {
            from = i;
            size = ds;
          } else
            // Extend the current block while it spans at most 128 addresses
            // and the gap from its end is at most 32 addresses
            if (i - from + ds <= 128 && i - from - size <= 32)
              size = i - from + ds;
            else {
              inputRanges.add(new MemoryRange(from * 2, 2 * size));
              from = i;
              size = ds;
            }

          // intercept analog devices for proper generation of status and alarm
          // data points
          if (device.type == 0x79 || device.type == 0xe5) {
            // Failure is only logged; the module stays in the ranges either way.
            if (readDFANAInfo(i))
              raldabex.messageLog("ioMonitor - input device configuration acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            else {
              raldabex.errorLog("ioMonitor - input device configuration not acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            }
          }
          // intercept DFDALI64 devices for proper generation of status data points
          else if (device.type == 0xb3) {
            if (readDFDALI64Configuration(i))
              raldabex.messageLog("ioMonitor - input device configuration acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            else {
              raldabex.errorLog("ioMonitor - input device configuration not acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            }
          }
          // intercept DFTZ2 devices for proper generation of group statuses
          else if (device.type == 0xaa) {
            // The return value is ignored; on failure the fan bit stays clear, so the fan group is
            // hidden as well.
            readDFTZ2Configuration(i);
            if (!dftz2FanEnabled.get(i - 1))
              SystemState.uiSet(serverName + "." + i + ".fan.group", "visible", "false");
          }
        }

      // Closes the last open block; with no input modules nothing is added.
      if (from > 0) {
        inputRanges.add(new MemoryRange(from * 2, 2 * size));
      }

      from = 0;
      size = 0;

      for (int i = 1; i < 256; i++)
        if (outputDevices.containsKey(i)) {
          Device device = outputDevices.get(i);
          int ds = device.size;
          raldabex.messageLog(
              "ioMonitor - detected output device: " + i + "/" + ds + " = " + decodeDeviceType(device.type) + " ["
                  + serverName + "]");
          if (detectevents)
            SystemState.ioWriteForced(serverName + ".detected.output." + device.address + "." + ds,
                decodeDeviceType(device.type).toLowerCase());

          if (from == 0) {
            from = i;
            size = ds;
          } else
            // Extend the current block while it spans at most 128 addresses
            // and the gap from its end is at most 32 addresses
            if (i - from + ds <= 128 && i - from - size <= 32)
              size = i - from + ds;
            else {
              // Output memory begins 1024 bytes in, so output blocks follow the same merge rules
              // shifted by 1024.
              outputRanges.add(new MemoryRange(1024 + from * 2, 2 * size));
              from = i;
              size = ds;
            }

          // These status reads run during the scan, before the module's output range has been
          // added, and use startupevents as their events flag.
          if (device.type == 0x93) {
            // Read DMX status from the device
            readDMXStatus(startupevents, i);
          } else if (device.type == 0xa3) {
            // Read DALI status from the device
            readDALIStatus(startupevents, true, i);
          } else if (device.type == 0xb3) {
            // Read DALI64 status from the device
            readDALI64Status(startupevents, true, i);
          } else if (device.type == 0x24 || device.type == 0x44) {
            // Read DFTP device position setting status if that is used to determine if
            // either of two positions should be hidden
            if (readDFTPConfiguration(i))
              raldabex.messageLog("ioMonitor - output device configuration acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            else {
              raldabex.errorLog("ioMonitor - output device configuration not acquired: " + i + " = "
                  + decodeDeviceType(device.type) + " [" + serverName + "]");
            }
          }
        }

      if (from > 0) {
        outputRanges.add(new MemoryRange(1024 + from * 2, 2 * size));
      }

      return true;
    }

    // Reached when either module-info read fails.
    return false;
  }

    // executes up to 10 queued commands of the form "device=value" or "device.port=value"
    private void commandPolling() {
        // The limit of ten per call keeps one poll step from being stalled by a long queue; items
        // left over wait for the next call.
        int counter = 0;
        try {
            String item;
            while (counter++ < 10 && (item = ioqtx.poll()) != null) {
                try {
                // A dot splits the device name from a port name; the '=' is searched after the dot
                // so a port name cannot contain the split point, e.g. "k3.2=1" gives device "k3",
                // port "2", value "1".
                int pointidx = item.indexOf('.');
                if (pointidx == -1) {
                    int equalidx = item.indexOf('=');
                    // An item without '=' makes substring throw; the catch then logs that item
                    // and the batch goes on with the next one.
                    deviceCommand(item.substring(0, equalidx), null, item.substring(equalidx + 1));
                } else {
                    int equalidx = item.indexOf('=', pointidx);
                    deviceCommand(item.substring(0, pointidx), item.substring(pointidx + 1, equalidx), item.substring(equalidx + 1));
                }
                } catch (Exception e) {
                    raldabex.errorLog("ioMonitor - Command failed [" + serverName + "] - " + item + " - " + e);
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean inputPolling(boolean events) {
        try {
            for (int i = 0; i < inputRanges.size(); i++) {
                commandPolling();
                MemoryRange range = inputRanges.elementAt(i);
                byte[] data = readRAM(range.from, range.size);
                if (data == null)
                    return false;
                if (!range.equalsCopy(data)) {
                    // Each device address covers two bytes, so a range starting at byte 20 with
                    // size 8 checks addresses 10 to 13.
                    for (int address = range.from / 2; address < (range.from + range.size) / 2; address++) {
                        Device d = inputDevices.get(address);
                        if (d != null)
                            deviceStateWrite(events, true, address, d.type, data, range.from);
                    }
                }
            }

            // Runs after all input ranges, even unchanged ones, since it takes no range data.
            writeAllEnergyMetersPartialData(events);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean modulesFaultPolling(boolean events) {
        try {
            byte[] data;
            data = readRAM(inputModulesFaultData.from, inputModulesFaultData.size);
            if (!inputModulesFaultData.equalsCopy(data)) {
                // Byte 0 is skipped; bit 0x10 of byte i is the fault flag for the module whose
                // address is i.
                for (int i = 1; i < inputModulesFaultData.size; i++) {
                    if (inputDevices.containsKey(i)) {
                        StringBuffer sb = new StringBuffer(serverName);
                        sb.append(".i");
                        sb.append(i);
                        sb.append(".modulefault");
                        if (events)
                            SystemState.ioWrite(sb.toString(), (((data[i] & 0x10) > 0) ? "1" : "0"));
                        else
                            SystemState.ioWriteNoEvents(sb.toString(), (((data[i] & 0x10) > 0) ? "1" : "0"));
                    }
                }
            }

            data = readRAM(outputModulesFaultData.from, outputModulesFaultData.size);
            if (!outputModulesFaultData.equalsCopy(data)) {
                for (int i = 1; i < outputModulesFaultData.size; i++) {
                    if (outputDevices.containsKey(i)) {
                        StringBuffer sb = new StringBuffer(serverName);
                        sb.append(".o");
                        sb.append(i);
                        sb.append(".modulefault");
                        if (events)
                            SystemState.ioWrite(sb.toString(), (((data[i] & 0x10) > 0) ? "1" : "0"));
                        else
                            SystemState.ioWriteNoEvents(sb.toString(), (((data[i] & 0x10) > 0) ? "1" : "0"));
                    }
                }
                // Both branches return true; only an exception reports failure.
                return true;
            } else
                return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean virtualPointsPolling(boolean events) {
        try {
            commandPolling();
            byte[] data = readRAM(virtualData.from, virtualData.size);
            // Exactly 254 bytes are required; any other length counts as a failed read.
            if (data != null && data.length == 254) {
                if (!virtualData.equalsCopy(data)) {
                    int v;
                    // Every byte pair holds 16 points, second byte first: with i = 2, bit 0 of
                    // data[3] is point 17 and bit 0 of data[2] is point 25.
                    for (int i = 0; i < data.length; i = i + 2) {
                        for (int j = 0; j < 8; j++) {
                            v = i * 8 + j + 1;
                            // Points are numbered from 1, and the scan stops at the first point
                            // above gwvirtuals.
                            if (v > gwvirtuals)
                                return true;
                            ioWrite(events, 1, "v", 0, Integer.toString(v), (((data[i + 1] & (1 << j)) > 0) ? "1" : "0"));
                        }
                        for (int j = 0; j < 8; j++) {
                            v = i * 8 + j + 9;
                            if (v > gwvirtuals)
                                return true;
                            ioWrite(events, 1, "v", 0, Integer.toString(v), (((data[i] & (1 << j)) > 0) ? "1" : "0"));
                        }
                    }
                    return true;
                } else
                    return true;
            } else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean registersPolling(boolean events) {
        try {
            for (int range = 0; range < registersData.length; range++) {
                commandPolling();
                byte[] data = readRAM(registersData[range].from, registersData[range].size);
                // Each register block must be exactly 256 bytes, i.e. 128 big-endian 16-bit words.
                if (data == null || data.length != 256)
                    return false;
                if (!registersData[range].equalsCopy(data)) {
                    int r;
                    for (int i = 0; i < 128; i++) {
                        // Registers are numbered from 0 across blocks: word 5 of block 1 is
                        // register 133; bytes 0x01 0x2C decode to 300.
                        r = i + (range * 128);
                        // Returning here also skips any later blocks, since their numbers would be
                        // higher still.
                        if (r > gwregisters)
                            return true;
                        ioWrite(events, 1, "r", 0, Integer.toString(r), Integer.toString(((data[2 * i] & 0xff) << 8) + (data[2 * i + 1] & 0xff)));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean countersPolling(boolean events) {
        try {
            for (int range = 0; range < countersData.length; range++) {
                commandPolling();
                byte[] data = readRAM(countersData[range].from, countersData[range].size);
                if (data == null || data.length != 256)
                    return false;
                if (!countersData[range].equalsCopy(data)) {
                    int r;
                    for (int i = 0; i < 128; i++) {
                        // Same layout as registers: 128 unsigned big-endian words per block,
                        // numbered from 0, ending at gwcounters.
                        r = i + (range * 128);
                        if (r > gwcounters)
                            return true;
                        ioWrite(events, 1, "c", 0, Integer.toString(r), Integer.toString(((data[2 * i] & 0xff) << 8) + (data[2 * i + 1] & 0xff)));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean faultPolling(boolean events) {
        try {
            // Gateway 1 keeps its status word at address 0 and other gateways at 2556; only the
            // second byte is decoded.
            byte[] data = readRAM((gatewayID == 1) ? 0 : 2556, 2);
            if (data != null && data.length == 2) {
                // Bit 1 is the bus fault flag and bit 0 the module fault flag; these are always
                // written with events, whatever the events argument says.
                int newBusFault = (data[1] & 2) >> 1;
                int newModuleFault = (data[1] & 1);
                if (newBusFault != busFault) {
                    busFault = newBusFault;
                    SystemState.ioWrite(serverName + ".busfault", Integer.toString(busFault));
                }
                if (newModuleFault != moduleFault) {
                    moduleFault = newModuleFault;
                    SystemState.ioWrite(serverName + ".modulefault", Integer.toString(moduleFault));
                }
            } else
                return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean outputPolling(boolean events) {
        try {
            for (int i = 0; i < outputRanges.size(); i++) {
                commandPolling();
                MemoryRange range = outputRanges.elementAt(i);
                byte[] data = readRAM(range.from, range.size);
                if (data == null)
                    return false;
                if (!range.equalsCopy(data)) {
                    // Output blocks are mapped with a 1024-byte offset before halving, so a block
                    // at 1030 of size 4 checks addresses 3 and 4.
                    for (int address = (range.from - 1024) / 2; address < (range.from - 1024 + range.size) / 2; address++) {
                        Device d = outputDevices.get(address);
                        if (d != null)
                            deviceStateWrite(events, false, address, d.type, data, range.from);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each changed value is compared with the last published point value, and only a move larger
     * than powerSensivity is written, so with sensitivity 50 a change from 1000 to 1040 is held
     * back and to 1060 is sent.
     */
    private boolean energyPolling() {
        int totalpower = 0;

        try {
            commandPolling();
            byte[] data = readRAM(energyRange.from, energyRange.size);
            if (data != null)
                if (!energyRange.equalsCopy(data)) {
                    for (int i = 0; i < emDevices.length; i++)
                        if (emDevices[i]) {
                            boolean changes = false;
                            // real power
                            int value = ((data[16 * i + 2] & 0xff) << 8) + (data[16 * i + 3] & 0xff);
                            // The total adds every enabled meter's current real power, whether or
                            // not that meter's value was published.
                            totalpower += value;
                            String last = ioRead("energy.", i + 1, "power.real");
                            if (last == null || Math.abs(value - Integer.parseInt(last)) > powerSensivity) {
                                changes = true;
                                ioWrite(true, -1, "energy.", i + 1, "power.real", Integer.toString(value));
                                SystemState.uiSet(serverName + ".energy." + (i + 1) + ".power", "value", value + " W");
                            }
                            // reactive power
                            value = (data[16 * i + 4] << 8) | (data[16 * i + 5] & 0xff);
                            last = ioRead("energy.", i + 1, "power.reactive");
                            if (last == null || Math.abs(value - Integer.parseInt(last)) > powerSensivity) {
                                changes = true;
                                ioWrite(true, -1, "energy.", i + 1, "power.reactive", Integer.toString(value));
                            }
                            // apparent power
                            value = (data[16 * i + 6] << 8) | (data[16 * i + 7] & 0xff);
                            last = ioRead("energy.", i + 1, "power.apparent");
                            if (last == null || Math.abs(value - Integer.parseInt(last)) > powerSensivity) {
                                changes = true;
                                ioWrite(true, -1, "energy.", i + 1, "power.apparent", Integer.toString(value));
                            }
                            // real power avg
                            value = ((data[16 * i + 10] & 0xff) << 8) + (data[16 * i + 11] & 0xff);
                            last = ioRead("energy.", i + 1, "power.realavg");
                            if (last == null || Math.abs(value - Integer.parseInt(last)) > powerSensivity) {
                                changes = true;
                                ioWrite(true, -1, "energy.", i + 1, "power.realavg", Integer.toString(value));
                            }
                            // reactive power avg
                            value = (data[16 * i + 12] << 8) | (data[16 * i + 13] & 0xff);
                            last = ioRead("energy.", i + 1, "power.reactiveavg");
                            if (last == null || Math.abs(value - Integer.parseInt(last)) > powerSensivity) {
                                changes = true;
                                ioWrite(true, -1, "energy.", i + 1, "power.reactiveavg", Integer.toString(value));
                            }

                            // Cos and the eight load bits are republished only when one of the
                            // power values crossed the threshold, so on their own they never cause
                            // a write.
                            if (changes) {
                                // COS
                                value = (data[16 * i + 8] << 8) | (data[16 * i + 9] & 0xff);
                                ioWrite(true, -1, "energy.", i + 1, "cos", Integer.toString(value));
                                // Load N
                                value = data[16 * i + 1];
                                // Bit c of the byte at offset 1 becomes load.(c+1), giving load.1
                                // to load.8.
                                for (int c = 0; c < 8; c++)
                                    ioWrite(true, -1, "energy.", i + 1, "load." + (c + 1), (((value & (1 << c)) > 0) ? "1" : "0"));
                            }
                        }
                    // The system power figure is set only when powerDisplayAddress is 0, and only
                    // when the total moves beyond the same sensitivity as the per-meter values.
                    if (powerDisplayAddress == 0 && Math.abs(totalpower - powerValue) > powerSensivity) {
                        SystemState.powerSet(totalpower);
                        powerValue = totalpower;
                    }
                }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private Date readClock() {
        Calendar cal = Calendar.getInstance();
        try {
            // Fields are BCD in odd bytes of a 14-byte block: seconds 5, minutes 3, hours 1, day
            // 9, month 11, two-digit year 13; the month is made zero-based for Calendar.
            byte[] d = readRAM(0x0f00, 14);
            cal.clear();
            cal.set(2000 + util.decodeBCD(d[13]), util.decodeBCD(d[11]) - 1, util.decodeBCD(d[9]), util.decodeBCD(d[1]), util.decodeBCD(d[3]), util.decodeBCD(d[5]));
            return cal.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the host clock to the gateway and returns only once it answers with the single byte
     * 255; after six failed tries it throws IOException.
     */
    private void writeClock() throws Exception {
        byte[] command = new byte[] { 0, 0x7e, (byte) 0x12, 0, 0x0f, 0, 0x0e, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Calendar cal = Calendar.getInstance();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        command[8] = util.encodeBCD(cal.get(Calendar.HOUR_OF_DAY));
        command[10] = util.encodeBCD(cal.get(Calendar.MINUTE));
        command[12] = util.encodeBCD(cal.get(Calendar.SECOND));
        // Calendar counts Sunday as 1; the value sent makes Monday 1 and Sunday 7, e.g. Wednesday
        // (4) becomes 3.
        command[14] = util.encodeBCD((dow == 1) ? 7 : dow - 1);
        command[16] = util.encodeBCD(cal.get(Calendar.DAY_OF_MONTH));
        command[18] = util.encodeBCD(cal.get(Calendar.MONTH) + 1);
        command[20] = util.encodeBCD(cal.get(Calendar.YEAR) - 2000);
        // Must run after every field is set, since the check bytes depend on the whole message.
        cksfiller(command);
        for (int i = 0; i < 6; i++) {
            if (util.writeCommBytes(commPort, command) == command.length) {
                byte[] data = read(0x7e);
                if (data != null && data.length == 1 && data[0] == (byte) 255)
                    return;
                else
                    closeComm();
            }
            // After the fourth failed try the link is switched once, leaving two tries on the
            // other path.
            if (i == 3)
                failoverSwitch();
        }
        throw new IOException();
    }

    /**
     * Rate-limits command error logging: errors in a 10-second window are counted, and after 50
     * the log goes silent for 300000 ms (five minutes).
     */
    private void logWriteError(byte[] d) {
        long now = System.currentTimeMillis();
        // -1 marks the silent period; once it has lasted five minutes the counter is reset and
        // logging resumes.
        if (commandErrorLogCounter == -1) {
            if (commandErrorLogTimeMillis < now - (10000 * 30))
                commandErrorLogCounter = 0;
            else
                return;
        }

        // The 51st error in one window logs the notice instead of itself and starts the silent
        // period.
        if (commandErrorLogCounter >= 50) {
            commandErrorLogTimeMillis = now;
            commandErrorLogCounter = -1;
            raldabex.errorLog("ioMonitor - Command Error: Too many errors, log disabled for 5 minutes [" + serverName + "]");
            return;
        } else if (commandErrorLogTimeMillis < (now - 10000)) {
            commandErrorLogTimeMillis = now;
            commandErrorLogCounter = 1;
        } else
            commandErrorLogCounter++;

        raldabex.errorLog("ioMonitor - Command Error: " + util.decodeHex(d) + " [" + serverName + "]");
    }

	/**
	 * Commands look like "<address>.<field>[.<sub>...]", for example "12.fan.up" or
	 * "12.setpoint.temp.man.+". The result is always "", whether the command was applied, ignored
	 * or failed.
	 */
	public String keypad(String id) {
		// Lower-casing first lets "UP", "Winter" and the like match the lower-case literals
		// compared below.
		String key = id.toLowerCase();
		try {
			// The regex "[.]+" treats a run of dots as one separator, so "12..fan" splits like
			// "12.fan"; a leading dot gives an empty first part, parseInt throws and the catch
			// returns "".
			String[] parts = key.split("[.]+");
			int address = Integer.parseInt(parts[0]);
			// Unknown addresses are dropped silently rather than raising an error.
			if (!outputDevices.containsKey(address))
				return "";
			Device device = outputDevices.get(address);
			// Each case returns on its own; a type with no case reaches default and does nothing.
			switch (device.type) {
			// Single-value devices: "<a>.<v>" writes v straight to ".o<a>"; a command with no
			// second part throws on parts[1] and yields "".
			case 26: {
				SystemState.ioSet(serverName + ".o" + parts[0], parts[1]);
				return "";
			}
			// Here the second part picks a sub-key, so "<a>.<k>.<v>" writes v to ".o<a>.<k>".
			case 36:
			case 68: {
				SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
				return "";
			}
			// Group with temperature setpoints, summer/winter mode, fan speed and a weekly
			// program; temperatures are integers on a 5-unit grid kept within 100..355.
			case 42:
			case 58:
			case 153:
			case 159:
			case 169:
			case 175: {
				if (parts[1].equals("setpoint")) {
					if (parts[2].equals("temp")) {
						// Four parts ("<a>.setpoint.temp.up|down") step whichever setpoint is
						// active and always write the result to the manual setpoint, switching the
						// device to "man".
						if (parts.length == 4) {
							String setpoint = SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint");
							// An active setpoint of "off" or "0" has no temperature of its own, so
							// the manual value is stepped instead.
							if (setpoint.equals("off") || setpoint.equals("0"))
								setpoint = "man";
							int current = Integer.parseInt(SystemState.ioGet(serverName + ".o" + parts[0]
									+ ".setpoint.temp." + setpoint));
							if (parts[3].equals("up")) {
								// Integer division snaps to the 5-grid before stepping: 212/5 =
								// 42, (42+1)*5 = 215; from 215 the result is 220. Going down, 212
								// gives (42-1)*5 = 205.
								int value = (current / 5 + 1) * 5;
								// Out-of-range steps are ignored, so at 355 "up" gives 360 and
								// nothing is written.
								if (value >= 100 && value <= 355) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp.man",
											Integer.toString(value));
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "man");
								}
								return "";
							} else
								if (parts[3].equals("down")) {
									int value = (current / 5 - 1) * 5;
									if (value >= 100 && value <= 355) {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp.man",
												Integer.toString(value));
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "man");
										return "";
									}
									return "";
								}
							return "";
						} else {
							// Five or more parts: parts[3] names the setpoint ("man" or a number)
							// and parts[4] is up, down, +, - or a literal temperature.
							int current = Integer.parseInt(SystemState.ioGet(serverName + ".o" + parts[0]
									+ ".setpoint.temp." + parts[3]));
							int value = 0;
							// A literal that is not numeric throws NumberFormatException and the
							// catch returns "".
							if (parts[4].equals("up") || parts[4].equals("+"))
								value = (current / 5 + 1) * 5;
							else
								if (parts[4].equals("down") || parts[4].equals("-"))
									value = (current / 5 - 1) * 5;
								else
									value = Integer.parseInt(parts[4]);
							// The manual setpoint is written for any value in 100..355; a numbered
							// setpoint is written only when checkSetpointsSorted accepts it for
							// this address and index, and a non-numeric index throws into the
							// catch.
							if (value >= 100 && value <= 355)
								if ("man".equals(parts[3])) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp.man",
											Integer.toString(value));
									return "";
								} else
									if (checkSetpointsSorted(Integer.parseInt(parts[0]), Integer.parseInt(parts[3]),
											value))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp."
												+ parts[3], Integer.toString(value));
							return "";
						}
					} else
						if (parts[2].equals("mode")) {
							// With no argument the setpoint mode cycles man -> off -> auto -> man,
							// starting from the current ".i" value; any other current value writes
							// nothing.
							if (parts.length == 3) {
								if ("man".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint.mode")))
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.mode", "off");
								else
									if ("auto"
											.equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint.mode")))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.mode", "man");
									else
										if ("off".equals(
												SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint.mode")))
											SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.mode",
													"auto");
								return "";
							} else
								if (parts.length == 4)
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.mode", parts[3]);
							// With more than four parts nothing is written, but "" is still
							// returned.
							return "";
						} else {
							// Any other setpoint sub-field is written as given: "<a>.setpoint.x"
							// writes "x" to ".o<a>.setpoint".
							SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
							return "";
						}
				} else if (parts[1].equals("mode")) {
					// A bare "<a>.mode" toggles summer and winter; an unset or other value leaves
					// the mode untouched.
					if (parts.length == 2) {
						if ("summer".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
							SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "winter");
						else
							if ("winter".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
								SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "summer");
						return "";
					} else {
						SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
						return "";
					}
				}
				else if (parts[1].equals("fan")) {
					// A bare "<a>.fan" steps through the cycle off -> min -> med -> max -> auto ->
					// off.
					if (parts.length == 2) {
						String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
						// The "off" test must come before the auto test, so a stopped fan in auto
						// mode starts at "min" in manual instead of being forced off again.
						if ("off".equals(fan)) {
							SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
							SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
							return "";
						} else
							if ("auto".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode"))) {
								SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
								SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "off");
								return "";
							} else
								if ("min".equals(fan)) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
									return "";
								} else
									if ("med".equals(fan)) {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "max");
										return "";
									} else
										if ("max".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "auto");
											return "";
										}
					} else
						if (parts[2].equals("mode")) {
							// "<a>.fan.mode" swaps man and auto; "<a>.fan.mode.<v>" writes v as
							// given.
							if (parts.length == 3) {
								if ("man".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode")))
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "auto");
								else
									if ("auto".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode")))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
								return "";
							} else
								if (parts.length == 4)
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", parts[3]);
							return "";
						} else
							if (parts.length == 3)
								if (parts[2].equals("up") || parts[2].equals("+")) {
									String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
									if ("off".equals(fan)) {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
										return "";
									} else
										if ("min".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
											return "";
										} else
											if ("med".equals(fan)) {
												SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "max");
												return "";
											}
								} else
									if (parts[2].equals("down") || parts[2].equals("-")) {
										String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
										if ("min".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "off");
											return "";
										} else
											if ("med".equals(fan)) {
												SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
												return "";
											} else
												if ("max".equals(fan)) {
													SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
													return "";
												}
									} else {
										// Any other third part is taken as a literal speed and
										// written unchanged; extra parts after it are ignored.
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", parts[2]);
										return "";
									}

					return "";
				} else
					if (parts[1].equals("program"))
						if (parts[2].equals("refresh")) {
							// "refresh" moves the program cursor to the current local day and
							// half-hour slot, rescales the chart and redraws it.
							Calendar cal = Calendar.getInstance();
							// program days run from 1 (Monday) to 7 (Sunday)
							int day;
							// Calendar numbers Sunday as 1; this remaps to Monday = 1 .. Sunday =
							// 7. DAY_OF_WEEK is always one of these seven, and the default only
							// gives day a definite value.
							switch (cal.get(Calendar.DAY_OF_WEEK)) {
							case Calendar.MONDAY:
								day = 1;
								break;
							case Calendar.TUESDAY:
								day = 2;
								break;
							case Calendar.WEDNESDAY: {
								day = 3;
								break;
							}
							case Calendar.THURSDAY: {
								day = 4;
								break;
							}
							case Calendar.FRIDAY: {
								day = 5;
								break;
							}
							case Calendar.SATURDAY: {
								day = 6;
								break;
							}
							case Calendar.SUNDAY:
								day = 7;
								break;
							default:
								day = 1;
							}
							// half-hour slot of the day, 0 to 47
							int period = 2 * cal.get(Calendar.HOUR_OF_DAY) + (cal.get(Calendar.MINUTE) < 30 ? 0 : 1);
							// At 14:45 the slot is 2*14 + 1 = 29; at 00:10 it is 0, so slots run
							// 0..47.
							ioStore("o", address, "program.day.memory", Integer.toString(day));
							ioStore("o", address, "program.period.memory", Integer.toString(period));
							// The three numbered setpoints are stored as integers and divided by
							// 10 here, so "205" becomes 20.5; a missing or non-numeric value
							// throws and nothing below runs.
							Double[] setpoints = new Double[3];
							setpoints[0] = Double
									.parseDouble(SystemState.ioGet(serverName + ".o" + address + ".setpoint.temp.1"))
									/ 10;
							setpoints[1] = Double
									.parseDouble(SystemState.ioGet(serverName + ".o" + address + ".setpoint.temp.2"))
									/ 10;
							setpoints[2] = Double
									.parseDouble(SystemState.ioGet(serverName + ".o" + address + ".setpoint.temp.3"))
									/ 10;
							// Sorting ascending makes index 0 the lowest and index 2 the highest,
							// whatever their numbering.
							Arrays.sort(setpoints);
							SystemState.uiSet(serverName + "." + address + ".program.chart", "bgcolor", "transparent");
							SystemState.uiSet(serverName + "." + address + ".program.chart", "drawaxis", "false");
							// The origin sits a third of the spread below the lowest setpoint: for
							// 18.0, 20.0, 21.5 it is 18.0 - 3.5/3 = 16.83..., and the value range
							// ends 0.1 above the highest, at 21.6.
							SystemState.uiSet(
									serverName + "." + address + ".program.chart",
									"origin",
									Double.toString(
											setpoints[0] - (setpoints[2] - setpoints[0]) / 3));
							SystemState.uiSet(
									serverName + "." + address + ".program.chart",
									"valuerange",
									(setpoints[0] - (setpoints[2] - setpoints[0]) / 3) + "," + (setpoints[2] + 0.1));
							// Types 42 and 58 redraw with df8ritProgramDisplayRefresh and the rest
							// of this group with dfctProgramDisplayRefresh; every program command
							// below makes the same choice.
							if (device.type != 42 && device.type != 58)
								dfctProgramDisplayRefresh(
										true, address, day, period);
							else
								df8ritProgramDisplayRefresh(
										true, address, day, period);
							return "";
						} else
							if (parts[2].equals("day")) {
								// "day" advances the edited day, wrapping Sunday (7) to Monday
								// (1), and puts the cursor back on slot 0.
								int day = Integer.parseInt(ioRead("o", Integer.parseInt(parts[0]), "program.day.memory"));
								day = day < 7 ? day + 1 : 1;
								ioStore("o", address, "program.day.memory", Integer.toString(day));
								ioStore("o", address, "program.period.memory", "0");
								if (device.type != 42 && device.type != 58)
									dfctProgramDisplayRefresh(
											true, address, day, 0);
								else
									df8ritProgramDisplayRefresh(
											true, address, day, 0);
								return "";
							} else
								if (parts[2].equals("left")) {
									int day = Integer
											.parseInt(ioRead("o", Integer.parseInt(parts[0]), "program.day.memory"));
									int period = Integer
											.parseInt(ioRead("o", Integer.parseInt(parts[0]), "program.period.memory"));
									// "left" moves one slot back, wrapping from 0 to 47 on the
									// same day; the day itself never changes.
									period = period > 0 ? period - 1 : 47;
									ioStore("o", address, "program.period.memory", Integer.toString(period));
									if (device.type != 42
											&& device.type != 58)
										dfctProgramDisplayRefresh(
												false, address, day, period);
									else
										df8ritProgramDisplayRefresh(
												false, address, day, period);
									return "";
								} else
									if (parts[2].equals("setpoint")) {
										// The season comes from the device's ".i" mode: exactly
										// "winter" picks the winter programs, anything else, unset
										// included, the summer ones.
										boolean winter = "winter"
												.equals(SystemState.ioGet(serverName + ".i" + address + ".mode"));
										int day = Integer
												.parseInt(ioRead("o", Integer.parseInt(parts[0]), "program.day.memory"));
										int period = Integer.parseInt(
												ioRead("o", Integer.parseInt(parts[0]), "program.period.memory"));
										String program = ioRead(
												"o", address,
												(winter ? "program.winter" : "program.summer") + "." + day + ".memory");
										// cycle the period's setpoint digit 0..3
										int setpoint = program.charAt(period) - '0';
										// Each character of the day string is one slot's setpoint
										// digit; the digit at the cursor cycles 0 -> 1 -> 2 -> 3
										// -> 0, so '3' becomes '0'. A string shorter than period+1
										// throws and the catch returns "".
										StringBuffer sb = new StringBuffer(program);
										sb.setCharAt(period, (char) ('0' + (setpoint < 3 ? setpoint + 1 : 0)));
										program = sb.toString();
										ioStore(
												"o", address,
												(winter ? "program.winter" : "program.summer") + "." + day + ".memory",
												program);
										if (device.type != 42
												&& device.type != 58)
											dfctProgramDisplayRefresh(
													false, address, day, period);
										else
											df8ritProgramDisplayRefresh(
													false, address, day, period);
										return "";
									} else
										if (parts[2].equals("right")) {
											int day = Integer.parseInt(
													ioRead("o", Integer.parseInt(parts[0]), "program.day.memory"));
											int period = Integer.parseInt(
													ioRead("o", Integer.parseInt(parts[0]), "program.period.memory"));
											// "right" moves one slot forward, wrapping from 47
											// back to 0 on the same day.
											period = period < 47 ? period + 1 : 0;
											ioStore("o", address, "program.period.memory", Integer.toString(period));
											if (device.type != 42
													&& device.type != 58)
												dfctProgramDisplayRefresh(
														false, address, day, period);
											else
												df8ritProgramDisplayRefresh(
														false, address, day, period);
											return "";
										} else
											if (parts[2].equals("copy")) {
												// "copy" duplicates the current day's program onto
												// the next day for the active season and then moves
												// the cursor there, so repeated copies spread one
												// day across the week; Sunday copies onto Monday.
												boolean winter = "winter"
														.equals(SystemState.ioGet(serverName + ".i" + address + ".mode"));
												int day = Integer.parseInt(ioRead(
														"o", Integer.parseInt(parts[0]), "program.day.memory"));
												String program = ioRead(
														"o", address,
														(winter ? "program.winter" : "program.summer") + "." + day
																+ ".memory");
												day = day < 7 ? day + 1 : 1;
												ioStore(
														"o", address,
														(winter ? "program.winter" : "program.summer") + "." + day
																+ ".memory",
														program);
												ioStore("o", address, "program.day.memory", Integer.toString(day));
												ioStore("o", address, "program.period.memory", "0");
												if (device.type != 42
														&& device.type != 58)
													dfctProgramDisplayRefresh(
															false, address, day, 0);
												else
													df8ritProgramDisplayRefresh(
															false, address, day, 0);
												return "";
											} else
												if (parts[2].equals("save")) {
													// "save" is the only program command that writes to
													// the device: it sends the edited string for the
													// current day and season to
													// ".o<a>.program.<season>.<day>"; the other commands
													// only change memory and the display.
													boolean winter = "winter"
															.equals(SystemState
																	.ioGet(serverName + ".i" + address + ".mode"));
													int day = Integer.parseInt(ioRead(
															"o", Integer.parseInt(parts[0]), "program.day.memory"));
													String program = ioRead(
															"o", address,
															(winter ? "program.winter" : "program.summer") + "." + day
																	+ ".memory");
													SystemState.ioSet(
															serverName + ".o" + address
																	+ (winter ? ".program.winter."
																			: ".program.summer.")
																	+ day,
															program);
													return "";
												}
				// Unrecognised "program" sub-commands and unmatched fields end here without a
				// write.
				return "";
			}
			case 89:
			case 105: {
				// Group whose setpoints are named comfort, eco and limit; stepped or out-of-range
				// values are clamped into 100..355 instead of being dropped.
				if (parts[1].equals("setpoint")) {
					if (parts[2].equals("temp")) {
						// If the active setpoint is neither comfort nor eco, the device is
						// switched to comfort first, and that setpoint is the one adjusted.
						String setpoint = SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint");
						if (setpoint.equals("comfort") || setpoint.equals("eco")) {
						} else {
							SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "comfort");
							setpoint = "comfort";
						}
						// Only "up" and "down" are accepted here; any other fourth part leaves
						// value at -1, the marker for "write nothing".
						if (parts.length == 4) {
							int current = Integer.parseInt(SystemState.ioGet(serverName + ".o" + parts[0]
									+ ".setpoint.temp." + setpoint));
							int value = -1;
							if (parts[3].equals("up"))
								value = (current / 5 + 1) * 5;
							else
								if (parts[3].equals("down"))
									value = (current / 5 - 1) * 5;
							// Clamping example: at 100, "down" gives 95, which is written as 100;
							// at 355, "up" gives 360, written as 355.
							if (value >= 0 && value < 100) {
								SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint, "100");
								return "";
							} else
								if (value > 355) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
											"355");
									return "";
								} else
									if (value != -1)
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
												Integer.toString(value));
							return "";
						} else {
							// Index mapping: 1 -> comfort, 2 -> eco, "man" -> limit; any other
							// index returns at once with no write.
							if (parts[3].equals("1"))
								setpoint = "comfort";
							else
								if (parts[3].equals("2"))
									setpoint = "eco";
								else
									if (parts[3].equals("man"))
										setpoint = "limit";
									else
										return "";
							int current = Integer.parseInt(
									SystemState.ioGet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint));
							int value = -1;
							if (parts[4].equals("up") || parts[4].equals("+"))
								value = (current / 5 + 1) * 5;
							else
								if (parts[4].equals("down") || parts[4].equals("-"))
									value = (current / 5 - 1) * 5;
								else
									value = Integer.parseInt(parts[4]);
							if (value >= 0 && value < 100) {
								SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint, "100");
								return "";
							} else
								if (value > 355) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
											"355");
									return "";
								} else
									if (value != -1)
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
												Integer.toString(value));
							return "";
						}
					} else
						if (parts[2].equals("mode")) {
							if (parts.length == 3) {
								if ("eco".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "off");
								else
									if ("comfort"
											.equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "eco");
									else
										if ("off".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
											SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "comfort");
								return "";
							} else
								if (parts.length == 4)
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", parts[3]);
							return "";
						} else {
							SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
							return "";
						}
				} else if (parts[1].equals("mode")) {
					if (parts.length == 2) {
						if ("summer".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
							SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "winter");
						else
							if ("winter".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
								SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "summer");
						return "";
					} else {
						SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
						return "";
					}
				}
				return "";
			}
			// Like type 26, "<a>.<v>" writes v straight to ".o<a>".
			case 90: {
				SystemState.ioSet(serverName + ".o" + parts[0], parts[1]);
				return "";
			}
			// Same commands as the 89/105 group plus fan control and dew-point limits; here the
			// four-part form also takes a literal temperature.
			case 170:
			case 186: {
				if (parts[1].equals("setpoint")) {
					if (parts[2].equals("temp")) {
						String setpoint = SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint");
						if (setpoint.equals("comfort") || setpoint.equals("eco")) {
						} else {
							SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "comfort");
							setpoint = "comfort";
						}
						if (parts.length == 4) {
							int current = Integer.parseInt(SystemState.ioGet(serverName + ".o" + parts[0]
									+ ".setpoint.temp." + setpoint));
							int value = -1;
							if (parts[3].equals("up"))
								value = (current / 5 + 1) * 5;
							else
								if (parts[3].equals("down"))
									value = (current / 5 - 1) * 5;
								else
									value = Integer.parseInt(parts[3]);
							if (value >= 0 && value < 100) {
								SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint, "100");
								return "";
							} else
								if (value > 355) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
											"355");
									return "";
								} else
									if (value != -1)
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
												Integer.toString(value));
							return "";
						} else {
							// An unknown index uses break, which leaves the switch and reaches the
							// return after it, so the result is still "".
							if (parts[3].equals("1"))
								setpoint = "comfort";
							else
								if (parts[3].equals("2"))
									setpoint = "eco";
								else
									if (parts[3].equals("man"))
										setpoint = "limit";
									else
										break;
							int current = Integer.parseInt(
									SystemState.ioGet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint));
							int value = -1;
							if (parts[4].equals("up") || parts[4].equals("+"))
								value = (current / 5 + 1) * 5;
							else
								if (parts[4].equals("down") || parts[4].equals("-"))
									value = (current / 5 - 1) * 5;
								else
									value = Integer.parseInt(parts[4]);
							// Unlike the four-part form, this path does not clamp: values 0..354
							// are written and anything else is dropped, so 355 itself is rejected
							// here.
							if (value >= 0 && value < 355)
								SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint.temp." + setpoint,
										Integer.toString(value));
							return "";
						}
					} else
						if (parts[2].equals("mode")) {
							if (parts.length == 3) {
								if ("eco".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "off");
								else
									if ("comfort".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "eco");
									else
										if ("off".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".setpoint")))
											SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", "comfort");
								return "";
							} else
								if (parts.length == 4)
									SystemState.ioSet(serverName + ".o" + parts[0] + ".setpoint", parts[3]);
							return "";
						} else {
							SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
							return "";
						}
				} else if (parts[1].equals("mode")) {
					if (parts.length == 2) {
						if ("summer".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
							SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "winter");
						else
							if ("winter".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".mode")))
								SystemState.ioSet(serverName + ".o" + parts[0] + ".mode", "summer");
						return "";
					} else {
						SystemState.ioSet(serverName + ".o" + parts[0] + "." + parts[1], parts[2]);
						return "";
					}
				}
				else if (parts[1].equals("fan")) {
					if (parts.length == 2) {
						String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
						if ("off".equals(fan)) {
							SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
							SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
							return "";
						} else
							if ("auto".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode"))) {
								SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
								SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "off");
								return "";
							} else
								if ("min".equals(fan)) {
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
									return "";
								} else
									if ("med".equals(fan)) {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "max");
										return "";
									} else
										if ("max".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "auto");
											return "";
										}
					} else
						if (parts[2].equals("mode")) {
							if (parts.length == 3) {
								if ("man".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode")))
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "auto");
								else
									if ("auto".equals(SystemState.ioGet(serverName + ".i" + parts[0] + ".fan.mode")))
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", "man");
								return "";
							} else
								if (parts.length == 4)
									SystemState.ioSet(serverName + ".o" + parts[0] + ".fan.mode", parts[3]);
							return "";
						} else
							if (parts.length == 3)
								if (parts[2].equals("up") || parts[2].equals("+")) {
									String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
									if ("off".equals(fan)) {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
										return "";
									} else
										if ("min".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
											return "";
										} else
											if ("med".equals(fan)) {
												SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "max");
												return "";
											}
								} else
									if (parts[2].equals("down") || parts[2].equals("-")) {
										String fan = SystemState.ioGet(serverName + ".i" + parts[0] + ".fan");
										if ("min".equals(fan)) {
											SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "off");
											return "";
										} else
											if ("med".equals(fan)) {
												SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "min");
												return "";
											} else
												if ("max".equals(fan)) {
													SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", "med");
													return "";
												}
									} else {
										SystemState.ioSet(serverName + ".o" + parts[0] + ".fan", parts[2]);
										return "";
									}

					return "";
				} else
					if (parts[1].equals("dewpoint"))
						if (parts[2].equals("limit"))
							if ((parts[3].equals("1")) || (parts[3].equals("2"))) {
								// "<a>.dewpoint.limit.<1|2>.<step or value>" adjusts one of two
								// limits; a stored or requested "off" counts as 0, so "up" from
								// off gives (0/5+1)*5 = 5.
								String vs = SystemState.ioGet(serverName + ".o" + parts[0] + ".dewpoint.limit." + parts[3]);
								int current = vs.equalsIgnoreCase("off") ? 0 : Integer.parseInt(vs);
								int value;
								if (parts[4].equals("up") || parts[4].equals("+"))
									value = (current / 5 + 1) * 5;
								else
									if (parts[4].equals("down") || parts[4].equals("-"))
										value = (current / 5 - 1) * 5;
									else
										value = parts[4].equalsIgnoreCase("off") ? 0 : Integer.parseInt(parts[4]);
								// Only 0..354 is written, so turning a limit "off" stores "0", not
								// "off".
								if (value >= 0 && value < 355) {
									SystemState.ioSet(
											serverName + ".o" + parts[0] + ".dewpoint.limit." + parts[3],
											Integer.toString(value));
									return "";
								}
							}
				return "";
			}
			// Device types with no case here are registered but accept no keypad commands.
			default:
				return "";
			}
			// Reached only through the break at the unknown setpoint index of types 170/186.
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns true when newvalue keeps setpoint 1 < 2 < 3 against the stored values. The
	 * comparisons are strict, so matching a neighbour fails. A missing or unparsable neighbour
	 * allows the change, and a setpoint number other than 1 to 3 rejects it.
	 */
	private boolean checkSetpointsSorted(int address, int setpoint, int newvalue)
	{
		try {
			switch (setpoint) {
				case 1:
					if (newvalue < Integer.parseInt(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.2")))
						return true;
					else
						return false;
				case 2:
					// With 180 and 220 stored for setpoints 1 and 3, a new value of 200 passes and
					// 220 fails.
					if ((newvalue > Integer.parseInt(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.1")))
					&&  (newvalue < Integer.parseInt(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.3"))) )
						return true;
					else
						return false;
				case 3:
					if (newvalue > Integer.parseInt(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.2")))
						return true;
					else
						return false;
			}
		} catch (Exception ex) {
			// unable to compare...
			return true;
		}
		return false;
	}
	private void dfctProgramDisplayRefresh(boolean read, int address, int day, int period)
	{
		// values[0] is the bar height charted for periods without a setpoint, placed below the lowest setpoint
		final Double[] values = { 0.0, 0.0, 0.0, 0.0 };
		final Double[] sorted = { 0.0, 0.0, 0.0 };
		// Any mode other than "winter", including a missing one, selects the summer program.
		boolean winter = "winter".equals(SystemState.ioGet(serverName+".i"+address+".mode"));

		// Stored setpoints are in tenths of a degree, so 215 becomes 21.5.
		values[1] = sorted[0] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.1")) / 10;
		values[2] = sorted[1] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.2")) / 10;
		values[3] = sorted[2] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.3")) / 10;
		// Only the copy is sorted, so values stays in setpoint order while sorted yields the
		// minimum and maximum whatever slot holds them.
		Arrays.sort(sorted);
		// Setpoints 16.0, 20.0 and 18.0 sort to 16, 18, 20, giving 16 - 4/4 = 15.0.
		values[0] = sorted[0] - ((sorted[2] - sorted[0]) / 4);

		if (read) readDFCTProgram(false, address, day, winter);

		// Each character is assumed to be a digit from 0 to 3: 0 means no setpoint, and otherwise
		// it is the setpoint number used to index values and the setpoint keys.
		final String program = ioRead("o", address, (winter ? "program.winter." : "program.summer.") + day + ".memory");
		final String value = (program.charAt(period) == '0') ? TEXT[language][1] : Double.toString(Double.parseDouble(
			SystemState.ioGet(serverName+".o" + address + ".setpoint.temp."+(program.charAt(period) - '0'))) / 10);
		// Each period is half an hour. Period 19 gives "09:30" and period 20 gives "10:00".
		final String time = ((period / 2) > 9 ? (period / 2) : "0" + (period / 2)) + ((period % 2 == 0) ? ":00" : ":30");

		final StringBuffer chartbarcolors = new StringBuffer();
		final StringBuffer chartvalues = new StringBuffer();
		// Builds one comma-separated bar per program character, and only the bar at period is
		// yellow.
		for (int i = 0; i < program.length(); i++) {
			if (i > 0) { chartbarcolors.append(','); chartvalues.append(','); }
			chartbarcolors.append((period == i) ? "yellow" : "gray");
			chartvalues.append(values[program.charAt(i) - '0']);
		}

		// Row entries from 9 onward hold the day labels, indexed by day.
		SystemState.uiSet(serverName+"."+address+".program.pointer", "value", TEXT[language][9 + day] + " " + time + " " + value);
		SystemState.uiSet(serverName+"."+address+".program.chart", "values", chartvalues.toString());
		SystemState.uiSet(serverName+"."+address+".program.chart", "barcolors", chartbarcolors.toString());

		SystemState.uiSet(serverName+"."+address+".program.setpoint.min", "value", Double.toString(values[1]));
		SystemState.uiSet(serverName+"."+address+".program.setpoint.med", "value", Double.toString(values[2]));
		SystemState.uiSet(serverName+"."+address+".program.setpoint.max", "value", Double.toString(values[3]));
	}
	/**
	 * Same as dfctProgramDisplayRefresh, except that it calls readDF8RITProgram when read is set.
	 */
	private void df8ritProgramDisplayRefresh(boolean read, int address, int day, int period)
	{
		// values[0] is the bar height charted for periods without a setpoint, placed below the lowest setpoint
		final Double[] values = { 0.0, 0.0, 0.0, 0.0 };
		final Double[] sorted = { 0.0, 0.0, 0.0 };
		boolean winter = "winter".equals(SystemState.ioGet(serverName+".i"+address+".mode"));

		values[1] = sorted[0] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.1")) / 10;
		values[2] = sorted[1] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.2")) / 10;
		values[3] = sorted[2] = Double.parseDouble(SystemState.ioGet(serverName+".o"+address+".setpoint.temp.3")) / 10;
		Arrays.sort(sorted);
		values[0] = sorted[0] - ((sorted[2] - sorted[0]) / 4);

		if (read) readDF8RITProgram(false, address, day, winter);

		final String program = ioRead("o", address, (winter ? "program.winter." : "program.summer.") + day + ".memory");
		final String value = (program.charAt(period) == '0') ? TEXT[language][1] : Double.toString(Double.parseDouble(
			SystemState.ioGet(serverName+".o" + address + ".setpoint.temp."+(program.charAt(period) - '0'))) / 10);
		final String time = ((period / 2) > 9 ? (period / 2) : "0" + (period / 2)) + ((period % 2 == 0) ? ":00" : ":30");

		final StringBuffer chartbarcolors = new StringBuffer();
		final StringBuffer chartvalues = new StringBuffer();
		for (int i = 0; i < program.length(); i++) {
			if (i > 0) { chartbarcolors.append(','); chartvalues.append(','); }
			chartbarcolors.append((period == i) ? "yellow" : "gray");
			chartvalues.append(values[program.charAt(i) - '0']);
		}

		SystemState.uiSet(serverName+"."+address+".program.pointer", "value", TEXT[language][9 + day] + " " + time + " " + value);
		SystemState.uiSet(serverName+"."+address+".program.chart", "values", chartvalues.toString());
		SystemState.uiSet(serverName+"."+address+".program.chart", "barcolors", chartbarcolors.toString());

		SystemState.uiSet(serverName+"."+address+".program.setpoint.min", "value", Double.toString(values[1]));
		SystemState.uiSet(serverName+"."+address+".program.setpoint.med", "value", Double.toString(values[2]));
		SystemState.uiSet(serverName+"."+address+".program.setpoint.max", "value", Double.toString(values[3]));
	}


    /***************************************************************
     * Execute an output command
     ***************************************************************/
    private void deviceCommand(String id, String port, String state) throws Exception {
        // virtual?
        if (id.equalsIgnoreCase("v0")) {
            // Gateway virtual point: the port is the point number. Only 1/0 or on/off states, in
            // any case, produce a write; any other state is ignored without error. A non-numeric
            // port throws NumberFormatException out of deviceCommand.
            int v = Integer.parseInt(port);
            if (v > 0 && v <= gwvirtuals) {
                if (state.equals("1") || state.equalsIgnoreCase("on")) {
                    writeVirtual(v, true);
                } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                    writeVirtual(v, false);
                }
            }
            // Returning here keeps a gateway id such as "v0" from reaching the address parsing
            // below, where its tail would be read as address 0.
            return;
        }
        // register
        if (id.equalsIgnoreCase("r0")) {
            // Register values are parsed as a double and truncated toward zero, so "12.9" writes
            // 12 and "-3.5" writes -3.
            int r = Integer.parseInt(port);
            if (r >= 0 && r <= gwregisters) {
                writeRegister(r, (int)Double.parseDouble(state));
            }
            return;
        }
        // counter
        if (id.equalsIgnoreCase("c0")) {
            int c = Integer.parseInt(port);
            if (c >= 0 && c <= gwcounters) {
                // Counters take the same truncated value as registers, so "7.99" writes 7. An
                // index outside 0..gwcounters is dropped silently.
                writeCounter(c, (int)Double.parseDouble(state));
            }
            return;
        }
        // read clock?
        if (id.equalsIgnoreCase("clock")) {
            // Only "read" and "sync" act. Any other state for the clock id does nothing.
            if (state.equalsIgnoreCase("read")) {
                Date d = readClock();
                // update state
                SystemState.ioWrite(serverName + ".clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
                // The delta is device time minus host time in whole seconds, truncated toward zero
                // by long division. A clock 90.7 s ahead stores "90"; one 0.5 s behind stores "0".
                SystemState.ioWrite(serverName + ".clock.delta", Long.toString((d.getTime() - System.currentTimeMillis()) / 1000));
            } else if (state.equalsIgnoreCase("sync")) {
                // write clock
                writeClock();
                // read clock
                Date d = readClock();
                // update state
                SystemState.ioWrite(serverName + ".clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
                // After a sync the clock is read back rather than assumed, so the stored time and
                // delta show what the device holds after the write.
                SystemState.ioWrite(serverName + ".clock.delta", Long.toString((d.getTime() - System.currentTimeMillis()) / 1000));
            }
            return;
        }
        // The first character of id is skipped and the rest is the address, so "o12" and "x12"
        // both target address 12. A non-numeric tail throws NumberFormatException.
        int address = Integer.parseInt(id.substring(1));
        // An address with no Device falls past this if, and the method returns without writing.
        if (outputDevices.containsKey(address)) {
            Device device = outputDevices.get(address);
            // Each case either finishes and returns, or breaks to reach the shared level, ramp and
            // threshold code after the switch. Types not listed hit the default and do nothing.
            switch (device.type) {
                case 0x0A:
                    {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // Ports 1 to 8 each own one bit, 1 << (p - 1), so port 3 uses 0x04. On
                        // passes 0xFFFF and off passes 0 together with that bit.
                        if (p > 0 && p <= 8) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            } else if (state.equalsIgnoreCase("stop")) {
                                // Stop, up and down treat odd ports as the first of a pair: port 1
                                // uses 0x03, port 3 0x0C, port 5 0x30 and port 7 0xC0. Even ports
                                // return without writing.
                                switch (p) {
                                    case 1: writeOutput(address, 0x03, 0x00); break;
                                    case 3: writeOutput(address, 0x0C, 0x00); break;
                                    case 5: writeOutput(address, 0x30, 0x00); break;
                                    case 7: writeOutput(address, 0xC0, 0x00); break;
                                    default: return;
                                }
                            } else if (state.equalsIgnoreCase("up")) {
                                switch (p) {
                                    // Up always sends 0x55 and down always sends 0xAA; only the
                                    // pair value in the second argument changes. Port 3 up, for
                                    // example, is the pair (0x0C, 0x55).
                                    case 1: writeOutput(address, 0x03, 0x55); break;
                                    case 3: writeOutput(address, 0x0C, 0x55); break;
                                    case 5: writeOutput(address, 0x30, 0x55); break;
                                    case 7: writeOutput(address, 0xC0, 0x55); break;
                                    default: return;
                                }
                            } else if (state.equalsIgnoreCase("down")) {
                                switch (p) {
                                    case 1: writeOutput(address, 0x03, 0xAA); break;
                                    case 3: writeOutput(address, 0x0C, 0xAA); break;
                                    case 5: writeOutput(address, 0x30, 0xAA); break;
                                    case 7: writeOutput(address, 0xC0, 0xAA); break;
                                    default: return;
                                }
                            }
                        }
                    }
                    return;
                // These types do nothing inside the switch and break out, so their ports are
                // handled by the shared code at the end of the method.
                case 0x13:
                case 0x23:
                case 0x33:
                case 0x43:
                case 0x53:
                case 0x63:
                    // handled after the switch
                    break;
                case 0x19:
                    {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // Four on/off ports, bits 0x01 to 0x08. States other than 1/0 and on/off
                        // are ignored.
                        if (p > 0 && p < 5) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                case 0x1A:
                    // This type acts only when no port is given. A command that names a port
                    // returns without writing.
                    if (port == null) {
                        // set level
                        int level;
                        // The level can be a percentage, a fraction or a plain number. "40%" gives
                        // 40, "3/4" gives 100 * 3 / 4 = 75 and "62.8" gives 62. A slash at index 0
                        // does not count as a fraction. Results outside 0..100 are dropped
                        // silently.
                        if (state.endsWith("%")) {
                            level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                        } else {
                            int p;
                            if ((p = state.indexOf('/')) > 0) {
                                level = (int)(100 * Double.parseDouble(state.substring(0, p)) / Double.parseDouble(state.substring(p + 1)));
                            } else {
                                level = (int)Double.parseDouble(state);
                            }
                        }
                        if (level >= 0 && level <= 100) {
                            writeOutput(address, 0x7F, level);
                        }
                    }
                    return;
                case 0x22:
                    {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // Two on/off ports, bits 0x01 and 0x02.
                        if (p > 0 && p < 3) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                case 0x24:
                case 0x44:
                    {
                        // A ".value" suffix is stripped, so "2.value" and "2" address the same
                        // blind.
                        if (port.endsWith(".value")) {
                            port = port.substring(0, port.length() - 6);
                        }
                        int p = Integer.parseInt(port);
                        switch (p) {
                            case 1:
                                // set blind 1
                                if (state.equalsIgnoreCase("stop") || state.equalsIgnoreCase("off") || state.equals("0")) {
                                    // Blind 1 writes with 0x303: stop sends 0x000, up 0x001 and
                                    // down 0x002. The states "0" and "off" count as stop.
                                    writeOutput(address, 0x303, 0x000);
                                } else if (state.equalsIgnoreCase("up")) {
                                    writeOutput(address, 0x303, 0x001);
                                } else if (state.equalsIgnoreCase("down")) {
                                    writeOutput(address, 0x303, 0x002);
                                } else if (dftpPositionEnabled.get(address - 1)) {
                                    int level;
                                    if (state.endsWith("%")) {
                                        level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                                    } else {
                                        int idx;
                                        if ((idx = state.indexOf('/')) > 0) {
                                            level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                                        } else {
                                            level = (int)Double.parseDouble(state);
                                        }
                                    }
                                    if (level < 0 || level > 100) return;
                                    // The blind number goes in the high byte and the percentage in
                                    // the low byte, so "40%" for blind 1 writes 0x0128. Positions
                                    // outside 0..100 return without writing.
                                    writeOutput(address, 0xFFFF, 0x0100 | level);
                                }
                                break;
                            case 2:
                                // set blind 2
                                if (state.equalsIgnoreCase("stop") || state.equalsIgnoreCase("off") || state.equals("0")) {
                                    // Blind 2 uses 0x30C with up 0x004 and down 0x008, which are
                                    // the blind 1 codes shifted left by two bits.
                                    writeOutput(address, 0x30C, 0x000);
                                } else if (state.equalsIgnoreCase("up")) {
                                    writeOutput(address, 0x30C, 0x004);
                                } else if (state.equalsIgnoreCase("down")) {
                                    writeOutput(address, 0x30C, 0x008);
                                } else if (dftpPositionEnabled.get(address - 1)) {
                                    int level;
                                    if (state.endsWith("%")) {
                                        level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                                    } else {
                                        int idx;
                                        if ((idx = state.indexOf('/')) > 0) {
                                            level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                                        } else {
                                            level = (int)Double.parseDouble(state);
                                        }
                                    }
                                    if (level < 0 || level > 100) return;
                                    // "40%" for blind 2 gives 0x0200 | 40 = 0x0228.
                                    writeOutput(address, 0xFFFF, 0x0200 | level);
                                }
                                break;
                            default:
                                // Ports other than 1 and 2 write nothing. A non-numeric port has
                                // already thrown from parseInt.
                                return;
                        }
                    }
                    return;
                case 0x29:
                    {
                        // set raw value
                        int level = (int)Double.parseDouble(state);
                        // The state is truncated and written whole if it fits in 16 bits. "1234.9"
                        // writes 1234, while "70000" is dropped.
                        if (level >= 0 && level <= 0xFFFF) {
                            writeOutput(address, 0xFFFF, level);
                        }
                    }
                    return;
                case 0x2A:
                case 0x3A:
                case 0x99:
                case 0x9F:
                case 0xA9:
                case 0xAF:
                {
                    // Port names are lowered once so matching ignores case. Mode sets bit 0x4000
                    // for summer and clears it for winter. Fan uses 0x03c with min 0x004, med
                    // 0x008, max 0x010 and off 0x020. Fan mode sets 0x040 for manual. Setpoint
                    // uses 0x1F00 with one bit per choice: 1, 2, 3, off and man map to 0x0100
                    // through 0x1000.
                    String l = port.toLowerCase();
                    if (l.equals("mode")) {
                        // set mode
                        if (state.equalsIgnoreCase("summer")) writeOutput(address, 0x4000, 0x4000);
                        else if (state.equalsIgnoreCase("winter")) writeOutput(address, 0x4000, 0x0000);
                    } else if (l.equals("fan")) {
                        // set fan
                        if (state.equalsIgnoreCase("min")) writeOutput(address, 0x03c, 0x004);
                        else if (state.equalsIgnoreCase("med")) writeOutput(address, 0x03c, 0x008);
                        else if (state.equalsIgnoreCase("max")) writeOutput(address, 0x03c, 0x010);
                        else if (state.equalsIgnoreCase("off")) writeOutput(address, 0x03c, 0x020);
                    } else if (l.equals("fan.mode")) {
                        // set fan mode
                        if (state.equalsIgnoreCase("man")) writeOutput(address, 0x040, 0x040);
                        else if (state.equalsIgnoreCase("auto")) writeOutput(address, 0x040, 0x000);
                    } else if (l.equals("setpoint")) {
                        // set setpoint
                        if (state.equalsIgnoreCase("1")) writeOutput(address, 0x1F00, 0x0100);
                        else if (state.equalsIgnoreCase("2")) writeOutput(address, 0x1F00, 0x0200);
                        else if (state.equalsIgnoreCase("3")) writeOutput(address, 0x1F00, 0x0400);
                        else if (state.equalsIgnoreCase("off") || state.equals("0")) writeOutput(address, 0x1F00, 0x0800);
                        else if (state.equalsIgnoreCase("man")) writeOutput(address, 0x1F00, 0x1000);
                    } else if (l.equals("setpoint.temp.1")) {
                        // set temperature setpoint 1
                        int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                        // The state is rounded and 2730 is added; only results from 2830 to 3085
                        // are written, so the rounded state must be 100..355. "215" writes 2945,
                        // but "21.5" rounds to 22, gives 2752 and is dropped. Setpoints 1, 2, 3
                        // and man use address + 1 through + 4.
                        if (v >= 2830 && v <= 3085) writeOutput(address + 1, 0xFFFF, v);
                    } else if (l.equals("setpoint.temp.2")) {
                        // set temperature setpoint 2
                        int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                        if (v >= 2830 && v <= 3085) writeOutput(address + 2, 0xFFFF, v);
                    } else if (l.equals("setpoint.temp.3")) {
                        // set temperature setpoint 3
                        int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                        if (v >= 2830 && v <= 3085) writeOutput(address + 3, 0xFFFF, v);
                    } else if (l.equals("setpoint.temp.man")) {
                        // set temperature setpoint manual
                        int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                        if (v >= 2830 && v <= 3085) writeOutput(address + 4, 0xFFFF, v);
                    } else if (l.equals("setpoint.mode")) {
                        // set temperature control mode
                        if (state.equalsIgnoreCase("man")) writeOutput(address, 0x2000, 0x2000);
                        else if (state.equalsIgnoreCase("auto")) writeOutput(address, 0x2000, 0x0000);
                        else if (state.equalsIgnoreCase("off")) {
                            // Off takes two writes in order: the manual bit 0x2000 is set, then
                            // the setpoint selection is set to the off code 0x0800.
                            writeOutput(address, 0x2000, 0x2000);
                            writeOutput(address, 0x1F00, 0x0800);
                        }
                    } else if (l.startsWith("program.")) {
                        // program
                        boolean winter = false;
                        // "program." is 8 characters long, so the season word must start right
                        // after it. Any other word there ends the command without writing.
                        if (l.indexOf("winter") == 8) winter = true;
                        else if (l.indexOf("summer") == 8) winter = false;
                        else return;
                        if (state.equalsIgnoreCase("refresh")) {
                            // "program.winter" is 14 characters, so that exact length means all
                            // seven days. Longer names carry the day after the dot at index 14, so
                            // "program.summer.3" gives day 3 from substring(15).
                            if (l.length() == 14) {
                                // all days
                                for (int day = 1; day <= 7; day++) {
                                    // Types 0x2A and 0x3A use the DF8RIT program routines, and
                                    // 0x99, 0x9F, 0xA9 and 0xAF use the DFCT ones. The same choice
                                    // is made for refresh, for a whole day and for a single
                                    // period.
                                    if (device.type == 0x2A || device.type == 0x3A) {
                                            readDF8RITProgram(true, device.address, day, winter);
                                    } else {
                                        readDFCTProgram(true, device.address, day, winter);
                                    }
                                }
                            } else {
                                // single day
                                int day = Integer.parseInt(l.substring(15));
                                if (device.type == 0x2A || device.type == 0x3A) {
                                    readDF8RITProgram(true, device.address, day, winter);
                                } else {
                                    readDFCTProgram(true, device.address, day, winter);
                                }
                            }
                        } else if (state.length() == 48) {
                            // set complete day program
                            int day = Integer.parseInt(l.substring(15));
                            // A state of exactly 48 characters is a whole day program and is
                            // passed on as a string. The day must be 1..7.
                            if (day >= 1 && day <= 7) {
                                if (device.type == 0x2A || device.type == 0x3A) {
                                    writeDF8RITProgram(device.address, day, winter, state);
                                } else {
                                    writeDFCTProgram(device.address, day, winter, state);
                                }
                            }
                        } else if (state.length() == 1) {
                            // set period
                            int day = Integer.parseInt(l.substring(15, 16));
                            // For a single period the name is "program.<season>.<day>.<period>".
                            // "program.winter.2.17" gives day 2 from index 15 and period 17 from
                            // index 17, so only a one-digit day fits this layout.
                            int period = Integer.parseInt(l.substring(17));
                            int value = Integer.parseInt(state);
                            // The period value must be 0..3, the period 0..47 and the day 1..7.
                            // Anything else is ignored.
                            if (value >= 0 && value <= 3 && day >= 1 && day <= 7 && period >= 0 && period <= 47) {
                                if (device.type == 0x2A || device.type == 0x3A) {
                                    writeDF8RITProgram(device.address, period, day, winter, value);
                                } else {
                                    writeDFCTProgram(device.address, period, day, winter, value);
                                }
                            }
                        }
                    }
                }
                return;
                case 0x34:
                    // Port 1 is a blind on 0x03 (up 0x001, down 0x002) and port 2 is an output on
                    // bit 0x04. Other numbers return, and a non-numeric port throws.
                    switch (Integer.parseInt(port)) {
                        case 1:
                            // set blind 1
                            if (state.equalsIgnoreCase("stop") || state.equalsIgnoreCase("off") || state.equals("0")) {
                                writeOutput(address, 0x03, 0x000);
                            } else if (state.equalsIgnoreCase("up")) {
                                writeOutput(address, 0x03, 0x001);
                            } else if (state.equalsIgnoreCase("down")) {
                                writeOutput(address, 0x03, 0x002);
                            }
                            break;
                        case 2:
                            // set out 2
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 0x04, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x04, 0x0000);
                            }
                            break;
                        default:
                            return;
                    }
                    return;
                case 0x42:
                case 0x45:
                case 0x52:
                case 0x75:
                case 0x82:
                case 0x85:
                case 0x92:
                    {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // These types share four on/off ports, bits 0x01 to 0x08.
                        if (p > 0 && p < 5) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                case 0x49:
                    // "ae" and "buzzer" are checked before the port is parsed as a number, so
                    // those names never reach Integer.parseInt.
                    if (port.equalsIgnoreCase("ae")) {
                        if (state.equalsIgnoreCase("reset")) {
                            // reset
                            writeOutput(address, 0x100, 0xFFFF);
                            // Reset drives the 0x100 bit with 0xFFFF and then with 0. Both writes
                            // are needed, in this order.
                            writeOutput(address, 0x100, 0x0000);
                        }
                    } else if (port.equalsIgnoreCase("buzzer")) {
                        // turn buzzer on/off
                        if (state.equals("1") || state.equalsIgnoreCase("on")) {
                            writeOutput(address, 0x200, 0xFFFF);
                        } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                            writeOutput(address, 0x200, 0x0000);
                        }
                    } else {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // Ports 1 to 8 are plain on/off bits, the same as for type 0x0A.
                        if (p > 0 && p <= 8) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                case 0x4A:
                    {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        // Ports 1 to 4 are on/off bits that also pair up as two blinds. Ports 1
                        // and 3 lead the pairs with 0x03 and 0x0C, using the same 0x55 and 0xAA
                        // codes as type 0x0A.
                        if (p > 0 && p <= 4) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            } else if (state.equalsIgnoreCase("stop")) {
                                switch (p) {
                                    case 1: writeOutput(address, 0x03, 0x00); break;
                                    case 3: writeOutput(address, 0x0C, 0x00); break;
                                    default: return;
                                }
                            } else if (state.equalsIgnoreCase("up")) {
                                switch (p) {
                                    case 1: writeOutput(address, 0x03, 0x55); break;
                                    case 3: writeOutput(address, 0x0C, 0x55); break;
                                    default: return;
                                }
                            } else if (state.equalsIgnoreCase("down")) {
                                switch (p) {
                                    case 1: writeOutput(address, 0x03, 0xAA); break;
                                    case 3: writeOutput(address, 0x0C, 0xAA); break;
                                    default: return;
                                }
                            }
                        } else if (p > 4 && p <= 8 && id.toLowerCase().startsWith("v")) {
                            // virtual switch on/off
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                // Ports 5 to 8 are reached only when the id begins with "v" in
                                // either case. Id "v7" with port "6" writes bit 0x20; with any
                                // other prefix these ports do nothing.
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                case 0x59:
                case 0x69:
                    {
                        // Mode uses bit 0x4000 as in the thermostat group above. Setpoint takes
                        // names or numbers and writes with 0x0B00: 0x0100 for comfort or 1, 0x0200
                        // for eco or 2, and 0x0800 for off or 0.
                        String l = port.toLowerCase();
                        if (l.equals("mode")) {
                            // set mode
                            if (state.equalsIgnoreCase("summer")) writeOutput(address, 0x4000, 0x4000);
                            else if (state.equalsIgnoreCase("winter")) writeOutput(address, 0x4000, 0x0000);
                        } else if (l.equals("setpoint")) {
                            // set setpoint
                            if (state.equalsIgnoreCase("comfort") || state.equalsIgnoreCase("1")) writeOutput(address, 0x0B00, 0x0100);
                            else if (state.equalsIgnoreCase("eco") || state.equalsIgnoreCase("2")) writeOutput(address, 0x0B00, 0x0200);
                            else if (state.equalsIgnoreCase("off") || state.equals("0")) writeOutput(address, 0x0B00, 0x0800);
                        } else if (l.equals("setpoint.temp.comfort")) {
                            // set temperature setpoint comfort
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            // Comfort, eco and limit temperatures go to address + 1, + 2 and + 3,
                            // with the same rounding, 2730 offset and 2830..3085 window as the
                            // other setpoints.
                            if (v >= 2830 && v <= 3085) writeOutput(address + 1, 0xFFFF, v);
                        } else if (l.equals("setpoint.temp.eco")) {
                            // set temperature setpoint eco
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            if (v >= 2830 && v <= 3085) writeOutput(address + 2, 0xFFFF, v);
                        } else if (l.equals("setpoint.temp.limit")) {
                            // set temperature setpoint limit
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            if (v >= 2830 && v <= 3085) writeOutput(address + 3, 0xFFFF, v);
                        }
                    }
                    return;
                case 0x5A:
                    // Same level handling as type 0x1A: only commands without a port act.
                    if (port == null) {
                        // set level
                        int level;
                        if (state.endsWith("%")) {
                            level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                        } else {
                            int p;
                            if ((p = state.indexOf('/')) > 0) {
                                level = (int)(100 * Double.parseDouble(state.substring(0, p)) / Double.parseDouble(state.substring(p + 1)));
                            } else {
                                level = (int)Double.parseDouble(state);
                            }
                        }
                        if (level >= 0 && level <= 100) {
                            writeOutput(address, 0x7F, level);
                        }
                    }
                    return;
                case 0x8A:
                    {
                        String l = port.toLowerCase();
                        if (l.equals("power")) {
                            // power on/off
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                // Each feature owns its own bits. Power is 0x01 and fan speeds 1
                                // to 4 are 0x02, 0x04, 0x08 and 0x10. Mode writes one of five
                                // values within 0x03E0, from auto 0x0020 to dehum 0x0200. Fan
                                // positions are 0x0400 to 0x2000 and swing is 0x4000. Speed,
                                // position and swing accept only "1" and "0".
                                writeOutput(address, 0x01, 0x01);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x01, 0x00);
                            }
                        } else if (l.equals("fan.speed.1")) {
                            // set fan speed 1
                            if (state.equals("1")) writeOutput(address, 0x02, 0x02);
                            else if (state.equals("0")) writeOutput(address, 0x02, 0x00);
                        } else if (l.equals("fan.speed.2")) {
                            // set fan speed 2
                            if (state.equals("1")) writeOutput(address, 0x04, 0x04);
                            else if (state.equals("0")) writeOutput(address, 0x04, 0x00);
                        } else if (l.equals("fan.speed.3")) {
                            // set fan speed 3
                            if (state.equals("1")) writeOutput(address, 0x08, 0x08);
                            else if (state.equals("0")) writeOutput(address, 0x08, 0x00);
                        } else if (l.equals("fan.speed.4")) {
                            // set fan speed 4
                            if (state.equals("1")) writeOutput(address, 0x10, 0x10);
                            else if (state.equals("0")) writeOutput(address, 0x10, 0x00);
                        } else if (l.equals("mode")) {
                            // set mode
                            if (state.equalsIgnoreCase("auto")) writeOutput(address, 0x03E0, 0x0020);
                            else if (state.equalsIgnoreCase("heating")) writeOutput(address, 0x03E0, 0x0040);
                            else if (state.equalsIgnoreCase("cooling")) writeOutput(address, 0x03E0, 0x0080);
                            else if (state.equalsIgnoreCase("fan")) writeOutput(address, 0x03E0, 0x0100);
                            else if (state.equalsIgnoreCase("dehum")) writeOutput(address, 0x03E0, 0x0200);
                        } else if (l.equals("fan.position.1")) {
                            // set fan position 1
                            if (state.equals("1")) writeOutput(address, 0x0400, 0x0400);
                            else if (state.equals("0")) writeOutput(address, 0x0400, 0x00);
                        } else if (l.equals("fan.position.2")) {
                            // set fan position 2
                            if (state.equals("1")) writeOutput(address, 0x0800, 0x0800);
                            else if (state.equals("0")) writeOutput(address, 0x0800, 0x00);
                        } else if (l.equals("fan.position.3")) {
                            // set fan position 3
                            if (state.equals("1")) writeOutput(address, 0x1000, 0x1000);
                            else if (state.equals("0")) writeOutput(address, 0x1000, 0x00);
                        } else if (l.equals("fan.position.4")) {
                            // set fan position 4
                            if (state.equals("1")) writeOutput(address, 0x2000, 0x2000);
                            else if (state.equals("0")) writeOutput(address, 0x2000, 0x00);
                        } else if (l.equals("fan.swing")) {
                            // set fan swing
                            if (state.equals("1")) writeOutput(address, 0x4000, 0x4000);
                            else if (state.equals("0")) writeOutput(address, 0x4000, 0x00);
                        } else if (l.equals("setpoint.temp")) {
                            // set temperature setpoint
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            // This type has a single temperature setpoint, at address + 1, with
                            // the usual rounding and 2830..3085 window.
                            if (v >= 2830 && v <= 3085) writeOutput(address + 1, 0xFFFF, v);
                        }
                    }
                    return;
                case 0xAA:
                case 0xBA:
                    {
                        // Takes the mode, setpoint and temperature commands of types 0x59/0x69,
                        // adds the fan and fan mode codes of the 0x2A group, and adds two dew
                        // point limits.
                        String l = port.toLowerCase();
                        if (l.equals("mode")) {
                            // set mode
                            if (state.equalsIgnoreCase("summer")) writeOutput(address, 0x4000, 0x4000);
                            else if (state.equalsIgnoreCase("winter")) writeOutput(address, 0x4000, 0x0000);
                        } else if (l.equals("fan")) {
                            // set fan
                            if (state.equalsIgnoreCase("min")) writeOutput(address, 0x03c, 0x004);
                            else if (state.equalsIgnoreCase("med")) writeOutput(address, 0x03c, 0x008);
                            else if (state.equalsIgnoreCase("max")) writeOutput(address, 0x03c, 0x010);
                            else if (state.equalsIgnoreCase("off")) writeOutput(address, 0x03c, 0x020);
                        } else if (l.equals("fan.mode")) {
                            // set fan mode
                            if (state.equalsIgnoreCase("man")) writeOutput(address, 0x040, 0x040);
                            else if (state.equalsIgnoreCase("auto")) writeOutput(address, 0x040, 0x000);
                        } else if (l.equals("setpoint")) {
                            // set setpoint
                            if (state.equalsIgnoreCase("comfort") || state.equalsIgnoreCase("1")) writeOutput(address, 0x0B00, 0x0100);
                            else if (state.equalsIgnoreCase("eco") || state.equalsIgnoreCase("2")) writeOutput(address, 0x0B00, 0x0200);
                            else if (state.equalsIgnoreCase("off") || state.equals("0")) writeOutput(address, 0x0B00, 0x0800);
                        } else if (l.equals("setpoint.temp.comfort")) {
                            // set temperature setpoint comfort
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            if (v >= 2830 && v <= 3085) writeOutput(address + 1, 0xFFFF, v);
                        } else if (l.equals("setpoint.temp.eco")) {
                            // set temperature setpoint eco
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            if (v >= 2830 && v <= 3085) writeOutput(address + 2, 0xFFFF, v);
                        } else if (l.equals("setpoint.temp.limit")) {
                            // set temperature setpoint limit
                            int v = (int)(Math.round(Double.parseDouble(state)) + 2730);
                            if (v >= 2830 && v <= 3085) writeOutput(address + 3, 0xFFFF, v);
                        } else if (port.equalsIgnoreCase("dewpoint.limit.1")) {
                            // Dew point limits are encoded differently from setpoints. "off"
                            // writes 0, and other values are truncated, not rounded, before 2730
                            // is added, with no upper bound: "12.7" writes 2742. Limit 1 goes to
                            // address + 4 and limit 2 to address + 5.
                            int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state) + 2730;
                            // The check drops only results that come out negative, which means
                            // truncated states below -2730.
                            if (v >= 0) writeOutput(address + 4, 0xFFFF, v);
                        } else if (port.equalsIgnoreCase("dewpoint.limit.2")) {
                            int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state) + 2730;
                            if (v >= 0) writeOutput(address + 5, 0xFFFF, v);
                        }
                    }
                    return;
                case 0xBF:
                    // Temperature, lux and wind go to address, address + 1 and address + 2, and
                    // only temperature gets the 2730 offset. "off" writes 0 for each, and a
                    // negative result such as lux "-1" is dropped.
                    if (port.equalsIgnoreCase("temp")) {
                        int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state) + 2730;
                        if (v >= 0) writeOutput(address, 0xFFFF, v);
                    } else if (port.equalsIgnoreCase("lux")) {
                        int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state);
                        if (v >= 0) writeOutput(address + 1, 0xFFFF, v);
                    } else if (port.equalsIgnoreCase("wind")) {
                        int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state);
                        if (v >= 0) writeOutput(address + 2, 0xFFFF, v);
                    }
                    return;
                case 0xE8:
                    // Same dew point encoding as types 0xAA/0xBA, but starting at the device's own
                    // address instead of address + 4.
                    if (port.equalsIgnoreCase("dewpoint.limit.1")) {
                        int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state) + 2730;
                        if (v >= 0) writeOutput(address, 0xFFFF, v);
                    } else if (port.equalsIgnoreCase("dewpoint.limit.2")) {
                        int v = state.equalsIgnoreCase("off") ? 0 : (int)Double.parseDouble(state) + 2730;
                        if (v >= 0) writeOutput(address + 1, 0xFFFF, v);
                    }
                    return;
                case 0xEA:
                    // Same reset pulse and numbered port handling as type 0x49, without the
                    // buzzer.
                    if (port.equalsIgnoreCase("ae")) {
                        if (state.equalsIgnoreCase("reset")) {
                            // reset
                            writeOutput(address, 0x100, 0xFFFF);
                            writeOutput(address, 0x100, 0x0000);
                        }
                    } else {
                        // switch on/off
                        int p = Integer.parseInt(port);
                        if (p > 0 && p <= 8) {
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 1 << (p-1), 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 1 << (p-1), 0);
                            }
                        }
                    }
                    return;
                // Port 2 is bit 0x80 here. Every other port breaks out to the shared code, so port
                // "1" sets a level there.
                case 0xF3:
                    // out 2
                    if (port.equals("2")) {
                        if (state.equals("1") || state.equalsIgnoreCase("on")) {
                            writeOutput(address, 0x80, 0x80);
                        } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                            writeOutput(address, 0x80, 0x00);
                        }
                        return;
                    }
                    // other ports are handled after the switch
                    break;
                case 0xD3:
                case 0xE3:
                {
                    // Port 1 sets a level 0..100 with the usual percent and fraction rules. "on"
                    // writes 0x7C and sets the level to -1, so the range check below skips a
                    // second write. "off" writes 0.
                    if (port.equals("1")) {
                        // set level
                        int level;
                        int p;
                        if (state.equalsIgnoreCase("off")) {
                            level = 0;
                        } else if (state.endsWith("%")) {
                            level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                        } else if ((p = state.indexOf('/')) > 0) {
                            level = (int)(100 * Double.parseDouble(state.substring(0, p)) / Double.parseDouble(state.substring(p + 1)));
                        } else if (state.equalsIgnoreCase("on")) {
                            level = -1;
                            writeOutput(address, 0x7F, 0x7C);
                        } else {
                            level = (int)Double.parseDouble(state);
                        }
                        if (level >= 0 && level <= 100) {
                            writeOutput(address, 0x7F, level);
                        }
                    }
                    else if (port.equalsIgnoreCase("ramp")) {
                        // "save" writes 0x7F. Numbers 1..10 map to 101..110, and 12..30 map to 110
                        // + (n - 10) / 2 with integer division, so 12 gives 111, 13 also 111 and
                        // 30 gives 120. 40, 50 and 60 map to 0x79, 0x7A and 0x7B. Other numbers,
                        // such as 11 or 35, are ignored.
                        if (state.equalsIgnoreCase("save")) {
                            // write configuration
                            writeOutput(address, 0x7F, 0x7F);
                        } else {
                            // change ramp
                            int level = (int)Double.parseDouble(state);
                            if (level >= 1 && level <= 10) {
                                writeOutput(address, 0x7F, 100 + level);
                            } else if (level >= 12 && level <= 30) {
                                writeOutput(address, 0x7F, 110 + (level - 10) / 2);
                            } else if (level == 40) {
                                writeOutput(address, 0x7F, 0x79);
                            } else if (level == 50) {
                                writeOutput(address, 0x7F, 0x7A);
                            } else if (level == 60) {
                                writeOutput(address, 0x7F, 0x7B);
                            }
                        }
                    }
                    return;
                }
                case 0xD9:
                    {
                        String l = port.toLowerCase();
                        // The number after "led." picks one of six bits, 0x01 to 0x20. "led.0" or
                        // "led.7" writes nothing.
                        if (l.startsWith("led.")) {
                            // switch on/off
                            int p = Integer.parseInt(port.substring(4));
                            if (p > 0 && p < 7) {
                                if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                    writeOutput(address, 1 << (p-1), 0xFFFF);
                                } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                    writeOutput(address, 1 << (p-1), 0);
                                }
                            }
                        } else if (l.equals("disable")) {
                            // set disable
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                // The named features use fixed bits: disable 0x400, dim 0x800,
                                // proximity 0x1000, backlight 0x2000 and buzzer 0x4000. Each is
                                // turned on with 0xFFFF and off with 0.
                                writeOutput(address, 0x400, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x400, 0);
                            }
                        } else if (l.equals("dim")) {
                            // set dim
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 0x800, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x800, 0);
                            }
                        } else if (l.equals("proximity")) {
                            // set proximity
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 0x1000, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x1000, 0);
                            }
                        } else if (l.equals("backlight")) {
                            // set backlight
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 0x2000, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x2000, 0);
                            }
                        } else if (l.equals("buzzer")) {
                            // set buzzer
                            if (state.equals("1") || state.equalsIgnoreCase("on")) {
                                writeOutput(address, 0x4000, 0xFFFF);
                            } else if (state.equals("0") || state.equalsIgnoreCase("off")) {
                                writeOutput(address, 0x4000, 0);
                            }
                        }
                    }
                    return;
                case 0xA3: // DALI
                case 0xB3: // DALI
                    // Without a port, "refresh" re-reads status through readDALIStatus for type
                    // 0xA3 and readDALI64Status otherwise. Any other state is truncated and only
                    // its low byte is sent, so "300" sends 44, with no feedback or memory update.
                    if (port == null) {
                        // broadcast
                        if (state.equalsIgnoreCase("refresh")) {
                            // refresh all devices
                            if (device.type == 0xA3) readDALIStatus(true, false, address);
                            else readDALI64Status(true, false, address);
                        } else {
                            int v = (int)Double.parseDouble(state);
                            // set all
                            writeOutput(address, 0xFFFF, v & 0xFF);
                        }
                    } else {
                        // The port is lowered in place so that "ALL" and "Group.2" match the names
                        // below.
                        port = port.toLowerCase();
                        int level;
                        // Port "all" or "0" sets every device at once. The level goes in the low
                        // byte with a zero high byte.
                        if (port.equals("all") || port.equals("0")) {
                            // all
                            // set level
                            if (state.equalsIgnoreCase("off")) {
                                level = 0;
                            } else if (state.equalsIgnoreCase("on")) {
                                // get old level
                                String str = ioRead("o", address, "all.memory");
                                // "on" recalls all.memory, which holds the last non-zero state as
                                // it was typed, so it is parsed with the same percent, fraction
                                // and number rules. With nothing stored, "on" uses 100 and stores
                                // "100".
                                if (str == null) {
                                    level = 100;
                                    ioStore("o", address, "all.memory", "100");
                                } else if (str.endsWith("%")) {
                                    level = (int)Double.parseDouble(str.substring(0, str.length() - 1));
                                } else {
                                    int idx;
                                    if ((idx = str.indexOf('/')) > 0) {
                                        level = (int)(100 * Double.parseDouble(str.substring(0, idx)) / Double.parseDouble(str.substring(idx + 1)));
                                    } else {
                                        level = (int)Double.parseDouble(str);
                                    }
                                }
                            } else if (state.endsWith("%")) {
                                level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                                if (level < 0 || level > 100) return;
                                // Only non-zero levels are remembered, so a later "on" restores
                                // the last brightness rather than 0.
                                if (level > 0) ioStore("o", address, "all.memory", state);
                            } else {
                                int idx;
                                if ((idx = state.indexOf('/')) > 0) {
                                    level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                                    if (level < 0 || level > 100) return;
                                    if (level > 0) ioStore("o", address, "all.memory", state);
                                } else {
                                    level = (int)Double.parseDouble(state);
                                    if (level < 0 || level > 100) return;
                                    if (level > 0) ioStore("o", address, "all.memory", state);
                                }
                            }
                            // Feedback is written before the bus write, as "off" for 0 and as
                            // "NN%" otherwise, using the computed level, so "1/2" is reported as
                            // "50%".
                            ioWrite(true, 0x0b, "o", address, "all", level == 0 ? "off" : (level + "%"));
                            writeOutput(address, 0xFFFF, level & 0xFF);
                        } else if (port.equals("raw")) {
                            // raw command: high byte.low byte
                            String[] sa = state.split("[.]");
                            // Raw takes "high.low" bytes, so "1.200" sends 1 * 256 + 200 = 456. A
                            // state without a dot throws from the array access.
                            int hi = Integer.parseInt(sa[0]);
                            int lo = Integer.parseInt(sa[1]);
                            if (hi >= 0 && hi <= 255 && lo >= 0 && lo <= 255) {
                                // A failing write is caught and reported as "error" feedback
                                // instead of propagating. The state is echoed only after a write
                                // succeeds.
                                try {
                                    writeOutput(address, 0xFFFF, hi * 256 + lo);
                                    ioWrite(true, -1, "o", address, port, state);
                                } catch (Exception e) {
                                    ioWrite(true, -1, "o", address, port, "error");
                                }
                            } else {
                                ioWrite(true, -1, "o", address, port, "error");
                            }
                        } else if (port.startsWith("group.")) {
                            // group
                            int group = Integer.parseInt(port.substring(6));
                            // Groups 1 to 16 are accepted; any other group writes nothing.
                            if (group >= 1 && group <= 16) {
                                // set level
                                if (state.equalsIgnoreCase("off")) level = 0;
                                else if (state.equalsIgnoreCase("on")) {
                                    // get old level
                                    String str = ioRead("o", address, "group." + group + ".memory");
                                    if (str == null) {
                                        level = 100;
                                        ioStore("o", address, "group." + group + ".memory", "100");
                                    } else {
                                        // Stored group memory is parsed here as a plain number.
                                        level = (int)Double.parseDouble(str);
                                    }
                                } else if (state.endsWith("%")) {
                                    level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                                    if (level < 0 || level > 100) return;
                                    if (level > 0) ioStore("o", address, "group." + group + ".memory", Integer.toString(level));
                                } else {
                                    int idx;
                                    if ((idx = state.indexOf('/')) > 0) {
                                        level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                                        if (level < 0 || level > 100) return;
                                        if (level > 0) ioStore("o", address, "group." + group + ".memory", Integer.toString(level));
                                    } else {
                                        level = (int)Double.parseDouble(state);
                                        ioStore("o", address, "group." + group + ".memory", state);
                                    }
                                }
                                // Feedback is skipped for groups listed in dfdali64Group, but the
                                // bus write still happens. The write puts 0x80 + group in the high
                                // byte, because + binds tighter than &, so group 3 at 50% sends
                                // 0x8332.
                                if (!dfdali64Group.contains((address * 100) + group)) {
                                    ioWrite(true, 0x0b, "o", address, port, level == 0 ? "off" : (level + "%"));
                                }
                                // send group
                                writeOutput(address, 0xFFFF, ((0x80 + group & 0xFF) << 8) + (level & 0xFF));
                            }
                        } else {
                            // individual
                            int p = Integer.parseInt(port);
                            // Individual device numbers run 1..32 for type 0xA3 and 1..64 for type
                            // 0xB3.
                            if (p >= 1 && p <= (device.type == 0xA3 ? 32 : 64)) {
                                // set level
                                if (state.equalsIgnoreCase("off")) level = 0;
                                else if (state.equalsIgnoreCase("on")) {
                                    // get old level
                                    String str = ioRead("o", address, p + ".memory");
                                    if (str == null) {
                                        level = 100;
                                        ioStore("o", address, p + ".memory", "100");
                                    } else {
                                        level = (int)Double.parseDouble(str);
                                    }
                                } else if (state.endsWith("%")) {
                                    level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                                    if (level < 0 || level > 100) return;
                                    if (level > 0) ioStore("o", address, p + ".memory", Integer.toString(level));
                                } else {
                                    int idx;
                                    if ((idx = state.indexOf('/')) > 0) {
                                        level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                                        if (level < 0 || level > 100) return;
                                        if (level > 0) ioStore("o", address, p + ".memory", Integer.toString(level));
                                    } else {
                                        // A plain number from 101 to 255 is sent raw, with the
                                        // device number in the high byte. Port 2 with "254" sends
                                        // 0x02FE and returns before any memory or feedback update.
                                        level = (int)Double.parseDouble(state);
                                        if (level < 0 || level > 255) return;
                                        if (level > 100) {
                                            writeOutput(address, 0xFFFF, ((p & 0xFF) << 8) + (level & 0xFF));
                                            return;
                                        }
                                        if (level > 0) ioStore("o", address, p + ".memory", state);
                                    }
                                }
                                // For levels 0..100 the feedback comes first and then the write,
                                // so port 2 at "50%" sends 0x0232.
                                ioWrite(true, 0x0b, "o", address, port, level == 0 ? "off" : (level + "%"));
                                writeOutput(address, 0xFFFF, ((p & 0xFF) << 8) + (level & 0xFF));
                            }
                        }
                    }
                    return;
                case 0x93: // DMX
                    // A port starting with "#" is a raw channel. The truncated state goes out with
                    // the channel in the high byte and the value in the low byte, so "#5" with
                    // "200" sends 0x05C8. The state string is stored as memory and echoed as
                    // feedback.
                    if (port.charAt(0) == '#') {
                        int pan = Integer.parseInt(port.substring(1));
                        // raw value
                        int value = (int)Double.parseDouble(state);
                        // set
                        writeOutput(address, 0xFFFF, ((pan & 0xFF) << 8) + (value & 0xFF));
                        ioStore("o", address, pan + ".memory", state);
                        ioWrite(true, -1, "o", address, Integer.toString(pan), state);
                    } else {
                        int pan = Integer.parseInt(port);
                        // compute level
                        int level;
                        // val2 carries the level into the DMX image update below, and it stays -1
                        // for "off".
                        int val2 = -1;
                        if (state.equalsIgnoreCase("off")) {
                            level = 0;
                        } else if (state.equalsIgnoreCase("on")) {
                            // get level from the DMX memory image, if any
                            int cnt = Configuration.dmxServersDeviceId.indexOf(serverName + ".o" + address);
                            // "on" prefers the DMX memory image. The device key's index in
                            // Configuration.dmxServersDeviceId picks a block of 1000 slots, so
                            // index 2 and channel 5 read slot 2005. Without an image it falls back
                            // to stored memory, or to 255 when nothing is stored.
                            if (cnt != -1) {
                                val2 = level = SystemState.dmxMemGet(1000 * cnt + pan);
                                ioStore("o", address, pan + ".memory", Integer.toString(level));
                            } else {
                                // get old level
                                String str = ioRead("o", address, pan + ".memory");
                                if (str == null) {
                                    level = 255;
                                    val2 = 255;
                                    ioStore("o", address, pan + ".memory", "255");
                                } else {
                                    val2 = level = (int) Double.parseDouble(str);
                                }
                            }
                        } else {
                            // Any other state is truncated and becomes both the level and the
                            // remembered value. Only its low byte is sent.
                            val2 = level = (int) Double.parseDouble(state);
                            ioStore("o", address, pan + ".memory", Integer.toString(level));
                        }
                        // send
                        writeOutput(address, 0xFFFF, ((pan & 0xFF) << 8) + (level & 0xFF));
                        // write feedback
                        ioWrite(true, -1, "o", address, Integer.toString(pan), Integer.toString(level));
                        // update dmx image
                        if (pan >= 1 && pan <= 64) {
                            // Only channels 1..64 update the image, at the same 1000 * index +
                            // channel slot used for reading.
                            int cnt = Configuration.dmxServersDeviceId.indexOf(serverName + ".o" + address);
                            if (cnt != -1) SystemState.dmxSet(1000 * cnt + pan, val2);
                        }
                    }
                    return;
                default:
                    return;
            }
            // level, ramp and threshold settings shared by the types that break out of the switch
            if (port.equals("1")) {
                // set level
                int level;
                // This shared code is reached by types 0x13 through 0x63, and by 0xF3 for ports
                // other than 2. Port "1" follows the level rules of types 0xD3/0xE3, except that a
                // fraction is tested before "on".
                if (state.equalsIgnoreCase("off")) {
                    level = 0;
                } else if (state.endsWith("%")) {
                    level = (int)Double.parseDouble(state.substring(0, state.length() - 1));
                } else {
                    int idx;
                    if ((idx = state.indexOf('/')) > 0) {
                        level = (int)(100 * Double.parseDouble(state.substring(0, idx)) / Double.parseDouble(state.substring(idx + 1)));
                    } else if (state.equalsIgnoreCase("on")) {
                        // "on" sends 0x7C on its own. The -1 level keeps the range check from
                        // sending a second write.
                        level = -1;
                        writeOutput(address, 0x7F, 0x7C);
                    } else {
                        level = (int)Double.parseDouble(state);
                    }
                }
                if (level >= 0 && level <= 100) {
                    writeOutput(address, 0x7F, level);
                }
            } else if (port.equalsIgnoreCase("ramp")) {
                // The ramp codes match the 0xD3/0xE3 branch: "save" sends 0x7F, 1..10 map to
                // 101..110, 12..30 map to 111..120, and 40, 50 and 60 map to 0x79, 0x7A and 0x7B.
                if (state.equalsIgnoreCase("save")) {
                    // write configuration
                    writeOutput(address, 0x7F, 0x7F);
                } else {
                    // change ramp
                    int level = (int)Double.parseDouble(state);
                    if (level >= 1 && level <= 10) {
                        writeOutput(address, 0x7F, 100 + level);
                    } else if (level >= 12 && level <= 30) {
                        writeOutput(address, 0x7F, 110 + (level - 10) / 2);
                    } else if (level == 40) {
                        writeOutput(address, 0x7F, 0x79);
                    } else if (level == 50) {
                        writeOutput(address, 0x7F, 0x7A);
                    } else if (level == 60) {
                        writeOutput(address, 0x7F, 0x7B);
                    }
                }
            } else if (port.equalsIgnoreCase("setpoint")) {
                // Each threshold adds a fixed offset so that the three settings occupy separate
                // number bands. A setpoint of 0..1023 becomes 1024..2047, so 500 writes 1524.
                int level = (int)Double.parseDouble(state);
                if (level >= 0 && level <= 1023) {
                    writeOutput(address, 0xFFFF, 1024 + level);
                }
            } else if (port.equalsIgnoreCase("hysteresis")) {
                int level = (int)Double.parseDouble(state);
                // Hysteresis 0..255 becomes 256..511, so 20 writes 276.
                if (level >= 0 && level <= 255) {
                    writeOutput(address, 0xFFFF, 256 + level);
                }
            } else if (port.equalsIgnoreCase("time")) {
                int level = (int)Double.parseDouble(state);
                // Time 0..255 becomes 512..767, so 30 writes 542. Out-of-range values and unknown
                // port names write nothing.
                if (level >= 0 && level <= 255) {
                    writeOutput(address, 0xFFFF, 512 + level);
                }
            }
            return;
        }
    }

	// Decodes the raw state bytes of one device into its datapoints and UI values
	private void deviceStateWrite(boolean events, boolean input, int address, int type, byte[] data, int baseaddress) {
		// Each address owns two bytes, high byte first, and outputs start 1024 bytes after inputs.
		// For example, address 5 with baseaddress 0 reads data[10] and data[11] as input, or
		// data[1034] and data[1035] as output. Multi-word types read past pointer + 1 into the
		// slots of the following addresses.
		int pointer = (input) ? 2 * address - baseaddress : 1024 + 2 * address - baseaddress;
		// Filled only by the output branch of the type 42 family, so that the setpoint chosen
		// afterwards can show its own temperature.
		int[] setpointvalue = new int[4];

		switch (type) {
		// As input, eight ports from the low byte, where port n comes from bit n minus 1. As
		// output, four bit pairs, each of which becomes either one shutter or two plain outputs.
		case 10:
			if (input) {
				for (int i = 0; i < 8; i++)
					ioWrite(events, 1, "i", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
			} else {
				// output pairs act as shutter up/down while the following devices are of type 26
				boolean r = false;
				// Pair i covers bits 2i and 2i+1 and is named by its odd port 2i+1. For example,
				// with low byte 0x09 and the next two devices of type 26, pair 0 reads 01 and
				// becomes up, and pair 1 reads 10 and becomes down.
				for (int i = 0; i < 4; i++) {
					// The type of the device after this one, checked once per pair, decides
					// whether the pair is a shutter.
					int t = getOutputDeviceType(address + i + 1);
					// Once r has been set by a device of another known type, every later pair
					// decodes as plain outputs, even if a type 26 device follows again.
					if (!r && t == 26) {
						// The value 3 has no case and writes nothing, so the previous state stays.
						switch ((data[pointer + 1] >> (2 * i)) & 3) {
						case 1:
							ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "up");
							break;
						case 2:
							ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "down");
							break;
						// Stopped: the new state comes from the stored one, with up becoming offup
						// and down becoming offdown, so the last direction is kept. With nothing
						// stored the result is unknown, and any other stored value, such as offup,
						// is left alone.
						case 0:
							String state = ioRead("o", address, Integer.toString(2 * i + 1));
							if (state == null)
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "unknown");
							else if (state.equals("up"))
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "offup");
							else if (state.equals("down"))
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "offdown");
						}
					} else {
						// A type of -1 neither qualifies as a shutter nor ends the run, so only
						// that one pair is decoded as plain outputs.
						if (t != -1 && t != 26)
							r = true;
						// In plain mode the pair yields two ports: bit 2i gives port 2i+1 and bit
						// 2i+1 gives port 2i+2.
						ioWrite(events, 1, "o", address, Integer.toString(2 * i + 1), ((data[pointer + 1] & (1 << (2 * i))) > 0) ? "1" : "0");
						ioWrite(events, 1, "o", address, Integer.toString(2 * i + 2), ((data[pointer + 1] & (2 << (2 * i))) > 0) ? "1" : "0");
					}
				}
			}
			break;
		// Two outputs from bits 0 and 1. The input side of this type writes nothing.
		case 34:
			if (!input) {
				ioWrite(events, 1, "o", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
			}
			break;
		// Four outputs from the low nibble. The input side writes nothing.
		case 66:
		case 82:
			if (!input) {
				ioWrite(events, 1, "o", address, "1", ((data[pointer + 1]) & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			}
			break;
		// The result is written to the i datapoint whichever direction the slot came from.
		case 24:
		case 40:
		case 56:
			// temperatures are sent in tenths of a kelvin
			int value = ((data[pointer] & 255) << 8) + (data[pointer + 1] & 255) - 2730;

			// For example, bytes 0x0B 0xB8 give 3000, and 3000 minus 2730 is 270. That is stored
			// as "270" and shown as 27.0 &deg;C, and the UI text is set only when ioWrite returns
			// true.
			if (ioWrite(events, -1, "i", address, "temp", Integer.toString(value)))
				SystemState.uiSet(serverName + "." + address + ".temp", "value", (value / 10.0) + " &deg;C");
			break;
		// Same decoding as the temperature types above, but only for the input side; outputs of
		// this type write nothing.
		case 58:
			if (input) {
				// value was declared in an earlier case. Java switch scope lets later cases reuse
				// it, and each case assigns it before reading it.
				value = ((data[pointer] & 255) << 8) + (data[pointer + 1] & 255) - 2730;

				if (ioWrite(events, -1, "i", address, "temp", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".temp", "value", (value / 10.0) + " &deg;C");
			}
			break;
		// The same four bits map to i ports as input and to v ports as output, so the two halves
		// of one device appear under different datapoint kinds.
		case 69:
		case 133:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1]) & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			} else {
				ioWrite(events, 1, "v", address, "1", ((data[pointer + 1]) & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "v", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "v", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "v", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			}
			break;
		// As input, bits 0 to 3 are i ports 1 to 4 and bits 4 to 7 are v ports 5 to 8. This keeps
		// the port number equal to the bit number plus one across both kinds.
		case 74:
			if (input) {
				for (int i = 0; i < 4; i++)
					ioWrite(events, 1, "i", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
				for (int i = 4; i < 8; i++)
					ioWrite(events, 1, "v", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
			} else {
				// output pairs act as shutter up/down while the following devices are of type 90
				boolean r = false;
				// Same shutter detection as type 10, but with only two pairs and type 90 as the
				// shutter type, so ports 1 to 4 are covered.
				for (int i = 0; i < 2; i++) {
					int t = getOutputDeviceType(address + i + 1);
					// As with type 10, a device of another known type ends shutter decoding for
					// the remaining pair.
					if (!r && t == 90) {
						switch ((data[pointer + 1] >> (2 * i)) & 3) {
						case 1:
							ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "up");
							break;
						case 2:
							ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "down");
							break;
						case 0:
							String state = ioRead("o", address, Integer.toString(2 * i + 1));
							if (state == null)
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "unknown");
							else if (state.equals("up"))
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "offup");
							else if (state.equals("down"))
								ioWrite(events, 2, "o", address, Integer.toString(2 * i + 1), "offdown");
						}
					} else {
						if (t != -1 && t != 90)
							r = true;
						ioWrite(events, 1, "o", address, Integer.toString(2 * i + 1), ((data[pointer + 1] & (1 << (2 * i))) > 0) ? "1" : "0");
						ioWrite(events, 1, "o", address, Integer.toString(2 * i + 2), ((data[pointer + 1] & (2 << (2 * i))) > 0) ? "1" : "0");
					}
				}
			}
			break;
		// Four ports from the low nibble, in both directions.
		case 25:
			if (input) {
				for (int i = 0; i < 4; i++)
					ioWrite(events, 1, "i", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
			} else {
				for (int i = 0; i < 4; i++)
					ioWrite(events, 1, "o", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
			}
			break;
		// Four inputs only; output slots of these types are ignored.
		case 65:
		case 97:
		case 145:
			if (input) {
				for (int i = 0; i < 4; i++)
					ioWrite(events, 1, "i", address, Integer.toString(i + 1), ((data[pointer + 1] & (1 << i)) > 0) ? "1" : "0");
			}
			break;
		// Four ports from the low nibble, written as i or o depending on direction.
		case 130:
		case 146:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1]) & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			} else {
				ioWrite(events, 1, "o", address, "1", ((data[pointer + 1]) & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			}
			break;
		// Eight outputs from the low byte, plus two extra flags, ae and buzzer, from bits 0 and 1
		// of the high byte.
		case 73:
			if (!input) {
				ioWrite(events, 1, "o", address, "1", (data[pointer + 1] & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", (data[pointer + 1] & 2) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "3", (data[pointer + 1] & 4) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "4", (data[pointer + 1] & 8) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "5", (data[pointer + 1] & 16) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "6", (data[pointer + 1] & 32) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "7", (data[pointer + 1] & 64) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "8", (data[pointer + 1] & 128) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "ae", (data[pointer] & 1) > 0 ? "1" : "0");
				ioWrite(events, 1, "o", address, "buzzer", (data[pointer] & 2) > 0 ? "1" : "0");
			}
			break;
		// Fifteen inputs: ports 1 to 8 come from bits 0 to 7 of the low byte, and ports 9 to 15
		// from bits 0 to 6 of the high byte. Bit 7 of the high byte is not read.
		case 113:
			if (input) {
				// m steps through the single-bit masks 1, 2, 4 and so on up to 128, alongside the
				// port number.
				int m = 1;
				for (int i = 1; i < 9; i++) {
					ioWrite(events, 1, "i", address, Integer.toString(i), ((data[pointer + 1] & m) > 0) ? "1" : "0");
					m <<= 1;
				}
				// m restarts at 1 because the high byte's bits are counted from bit 0 again.
				m = 1;
				for (int i = 9; i < 16; i++) {
					ioWrite(events, 1, "i", address, Integer.toString(i), ((data[pointer] & m) > 0) ? "1" : "0");
					m <<= 1;
				}
			}
			break;
		
		// Outputs are two shutter channels, decoded one of two ways depending on
		// dftpPositionEnabled; inputs are four plain ports.
		case 36:
		case 68:
			if (!input) {
				if (dftpPositionEnabled.get(address - 1)) {
					// state in the two high bits, position in half percent steps in the low six bits
					for (int i = 1; i <= 2; i++) {					
						String is = Integer.toString(i);
						// Channel 1 reads the low byte and channel 2 the high byte. For example,
						// 0x59 gives (0x59 & 0xc0) >> 6 = 1, so up, and 0x59 & 63 = 25, so 50%.
						switch ((data[((i == 1) ? pointer + 1 : pointer)] & 0xc0) >> 6) {
						case 1:
							ioWrite(events, 2, "o", address, is, "up");
							break;
						case 2:
							ioWrite(events, 2, "o", address, is, "down");
							break;
						case 0:
							String state = ioRead("o", address, is);
							if (state == null)
								ioWrite(events, 2, "o", address, is, "unknown");
							else if (state.equals("up"))
								ioWrite(events, 2, "o", address, is, "offup");
							else if (state.equals("down"))
								ioWrite(events, 2, "o", address, is, "offdown");
						}
						// Position values above 50 are not reported, so neither the datapoint nor
						// the UI value changes. The UI gets the bare number, while the datapoint
						// carries a percent sign.
						value = (data[((i == 1) ? pointer + 1 : pointer)] & 63);
						if (value >= 0 && value <= 50) {
							ioWrite(events, -1, "o", address, is + ".value", (value * 2) + "%");
							SystemState.uiSet(serverName + "." + address + "." + is, "value", Integer.toString(value * 2));
						}
					}
				}
				else {
					// Without position support, both channels share the low byte.
					for (int i = 1; i <= 2; i++) {
						String is = Integer.toString(i);
						// Channel 1 masks bits 0 and 1 and channel 2 masks bits 2 and 3, without
						// shifting, which is why up is 1 or 4 and down is 2 or 8. A masked value
						// of 3 or 12 matches no case and writes nothing.
						switch (data[pointer + 1] & ((i == 1) ? 3 : 12)) { // 3, 12
						case 1:
						case 4: // 1, 4
							ioWrite(events, 2, "o", address, is, "up");
							break;
						case 2:
						case 8: // 2, 8
							ioWrite(events, 2, "o", address, is, "down");
							break;
						// Stopped: the same derivation from the stored state as the other shutter
						// decodings.
						case 0:
							String state = ioRead("o", address, is);
							if (state == null)
								ioWrite(events, 2, "o", address, is, "unknown");
							else if (state.equals("up"))
								ioWrite(events, 2, "o", address, is, "offup");
							else if (state.equals("down"))
								ioWrite(events, 2, "o", address, is, "offdown");
						}
					}
				}
			}
			else {
				// The input half of these types is four plain ports.
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			}
			break;
		// One shutter channel from bits 0 and 1, plus one plain output, port 2, from bit 2.
		case 52:
			if (!input) {
				// The value 3 matches no case, so the shutter keeps its stored state while port 2
				// is still written.
				switch (data[pointer + 1] & 3) {
				case 1:
					ioWrite(events, 2, "o", address, "1", "up");
					break;
				case 2:
					ioWrite(events, 2, "o", address, "1", "down");
					break;
				case 0:
					String state = ioRead("o", address, "1");
					if (state == null)
						ioWrite(events, 2, "o", address, "1", "unknown");
					else if (state.equals("up"))
						ioWrite(events, 2, "o", address, "1", "offup");
					else if (state.equals("down"))
						ioWrite(events, 2, "o", address, "1", "offdown");
				}
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
			}
			break;
		// The whole slot is one unsigned 16-bit value, from 0 to 65535, written without a port
		// name in either direction.
		case 41:
			if (input)
				ioWrite(events, -1, "i", address, null, Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255)));
			else
				ioWrite(events, -1, "o", address, null, Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255)));
			break;
		// Two reset flags for outputs, from bits 0 and 1. Inputs of this type are not decoded
		// here.
		case 137:
			if (!input) {
				ioWrite(events, -1, "o", address, "reset.energy", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, -1, "o", address, "reset.hours", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
			}
			break;
		// As input, four bytes: status flags in the first two and a temperature in bytes 2 and 3.
		// As output, only the setpoint temperature from bytes 2 and 3.
		case 138:
			if (input) {
				// Bit 7 of the high byte reports a fault and replaces the on or off state; the fan
				// and mode fields are still written.
				if ((data[pointer] & 128) > 0)
					ioWrite(events, -1, "i", address, "power", "fault");
				else
					ioWrite(events, -1, "i", address, "power", ((data[pointer + 1] & 1) > 0) ? "on" : "off");
				ioWrite(events, -1, "i", address, "fan.speed.1", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.speed.2", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.speed.3", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.speed.4", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				// The first set bit in this order wins. If none of the five bits is set, mode is
				// not written and keeps its last value.
				if ((data[pointer + 1] & 32) > 0)
					ioWrite(events, -1, "i", address, "mode", "auto");
				else if ((data[pointer + 1] & 64) > 0)
					ioWrite(events, -1, "i", address, "mode", "heating");
				else if ((data[pointer + 1] & 128) > 0)
					ioWrite(events, -1, "i", address, "mode", "cooling");
				else if ((data[pointer] & 1) > 0)
					ioWrite(events, -1, "i", address, "mode", "fan");
				else if ((data[pointer] & 2) > 0)
					ioWrite(events, -1, "i", address, "mode", "dehum");
				ioWrite(events, -1, "i", address, "fan.position.1", ((data[pointer] & 4) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.position.2", ((data[pointer] & 8) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.position.3", ((data[pointer] & 16) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.position.4", ((data[pointer] & 32) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "fan.swing", ((data[pointer] & 64) > 0) ? "1" : "0");
				// The temperature uses the same 2730 offset, so a raw 2980 becomes 250.
				ioWrite(events, -1, "i", address, "temp", Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730));
			} else
				ioWrite(events, -1, "o", address, "setpoint.temp", Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730));
			break;
		// Two unsigned 16-bit values. The first is written for this address; the second sits in
		// the slot of address plus one and is written under that address.
		case 136:
			if (input) {
				ioWrite(events, -1, "i", address, null, Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255)));
				ioWrite(events, -1, "i", address + 1, null, Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255)));
			}
			break;
		// Input only: one unsigned 16-bit value.
		case 248:
			if (input)
				ioWrite(events, -1, "i", address, null, Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255)));
			break;
		case 243:
			// Bit 7 of the low byte is an extra output, port 2. The shared code below masks that
			// bit out of the level with 127.
			if (!input)
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 128) > 0) ? "1" : "0");
			// continues with the common dimmer state below
		case 19:
		case 35:
		case 51:
		case 67:
		case 83:
		case 99:
		case 211:
		case 227:
			// High-byte flags are checked in priority order: program, then fault, then auto, and
			// man when none of them is set.
			if (!input) {
				if ((data[pointer] & 128) > 0)
					ioWrite(events, -1, "o", address, null, "program");
				else if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "o", address, null, "fault");
				else if ((data[pointer] & 32) > 0)
					ioWrite(events, -1, "o", address, null, "auto");
				else
					ioWrite(events, -1, "o", address, null, "man");
				// Seven-bit level: 1 to 100 becomes a percentage, 0 becomes off, and 101 to 127
				// write nothing. For example, 0xB2 & 127 = 50 gives 50%; for type 243 the same
				// byte also sets port 2 on.
				value = data[pointer + 1] & 127;
				if (value > 0 && value <= 100)
					ioWrite(events, 11, "o", address, "1", value + "%");
				else if (value == 0)
					ioWrite(events, 11, "o", address, "1", "off");
			}
			break;
		// Output position only: 0 to 100 goes to the datapoint with a percent sign and to the UI
		// as a bare number, and higher values are dropped.
		case 26:
		case 90:
			if (!input) {
				value = data[pointer + 1] & 127;
				if (value >= 0 && value <= 100) {
					ioWrite(events, -1, "o", address, null, value + "%");
					SystemState.uiSet(serverName + "." + address, "value", Integer.toString(value));
				}
			}
			break;
		// Four ports in both directions from the low nibble.
		case 117:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			} else {
				ioWrite(events, 1, "o", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
			}
			break;
		// Thermostat. As input, the first word carries mode, status, fan and setpoint selection,
		// and the second carries the room temperature. As output, five words carry flags and four
		// setpoint temperatures.
		case 42:
		case 153:
		case 159:
		case 169:
		case 175:
			if (input) {
				// Bit 6 of the high byte chooses summer over winter, and the two labels are
				// switched so that exactly one is visible.
				if ((data[pointer] & 64) > 0) {
					if (ioWrite(events, -1, "i", address, "mode", "summer")) {
						SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][2]);
						SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "false");
					}
				} else if (ioWrite(events, -1, "i", address, "mode", "winter")) {
					SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][3]);
					SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "false");
					SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "true");
				}
				// Low two bits: 0 is off, 1 heating and 2 cooling, while 3 writes nothing. Heating
				// and cooling share label text row 0 and differ only in which label is made
				// visible.
				switch (data[pointer + 1] & 3) {
				case 0:
					// The label updates for each status happen only when ioWrite returns true for
					// that status.
					if (ioWrite(events, -1, "i", address, "status", "off")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 1:
					if (ioWrite(events, -1, "i", address, "status", "heating")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "status", "cooling")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "true");
					}
					break;
				}
				
				// Bit 5 set means the fan is off. Otherwise bits 2 to 4 pick min, med or max as
				// the one-hot values 4, 8 and 16, and any other combination writes nothing.
				if ((data[pointer + 1] & 32) == 0) {
					switch (data[pointer + 1] & 28) { // 3 fan
					case 4:
						if (ioWrite(events, -1, "i", address, "fan", "min")) {
							SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][7]);
							SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "true");
							SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
							SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
						}
						break;
					case 8:
						if (ioWrite(events, -1, "i", address, "fan", "med")) {
							SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][8]);
							SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
							SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "true");
							SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
						}
						break;
					case 16:
						if (ioWrite(events, -1, "i", address, "fan", "max")) {
							SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][9]);
							SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
							SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
							SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "true");
						}
						break;
					}
				} else if (ioWrite(events, -1, "i", address, "fan", "off")) {
					SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][1]);
					SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
					SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
					SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
				}
				
				// Bit 6 means manual fan mode. Its UI text is set on every call, using row 5 while
				// the fan runs and row 1 when bit 5 marks it off. The auto text is set only when
				// ioWrite returns true.
				if ((data[pointer + 1] & 64) > 0) {
					ioWrite(events, -1, "i", address, "fan.mode", "man");
					SystemState.uiSet(serverName + "." + address + ".fan.mode", "value", TEXT[language][((data[pointer + 1] & 32) == 0) ? 5 : 1]);
				} else if (ioWrite(events, -1, "i", address, "fan.mode", "auto"))
					SystemState.uiSet(serverName + "." + address + ".fan.mode", "value", TEXT[language][4]);
				
				// The low five bits of the high byte select the setpoint as a one-hot value. 1, 2
				// and 4 are setpoints 1 to 3, 8 is off and 16 is manual; any other value, such as
				// 3, writes nothing.
				switch (data[pointer] & 31) {
				case 1:
					if (ioWrite(events, -1, "i", address, "setpoint", "1")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint", "value", "1");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "setpoint", "2")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint", "value", "2");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
					}
					break;
				case 4:
					if (ioWrite(events, -1, "i", address, "setpoint", "3")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint", "value", "3");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
					}
					break;
				case 8:
					if (ioWrite(events, -1, "i", address, "setpoint", "off")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
					}
					break;
				case 16:
					if (ioWrite(events, -1, "i", address, "setpoint", "man")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint", "value", TEXT[language][5]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "true");
					}
					break;
				}
				
				// Bit 5 of the high byte means a manual setpoint mode, but it is reported as off
				// when the selection field equals 8. A clear bit 5 means auto.
				if ((data[pointer] & 32) > 0) {
					if ((data[pointer] & 31) == 8) {
						if (ioWrite(events, -1, "i", address, "setpoint.mode", "off"))
							SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][1]);
					} else {
						if (ioWrite(events, -1, "i", address, "setpoint.mode", "man"))
							SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][5]);
					}
				} else if (ioWrite(events, -1, "i", address, "setpoint.mode", "auto"))
					SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][4]);
						
				// Bit 7 of the low byte marks a sensor fault and replaces the temperature with the
				// fault text.
				if ((data[pointer + 1] & 128) > 0) {
					if (ioWrite(events, -1, "i", address, "temp", "fault"))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", TEXT[language][6]);
				} else {
					// Room temperature from the second word, bytes 2 and 3.
					value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;
	
					if (ioWrite(events, -1, "i", address, "temp", Integer.toString(value)))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", (value / 10.0) + " &deg;C");
				}
			} else {
				// The output side repeats the fan, fan mode, setpoint mode and season decoding,
				// but without UI updates.
				if ((data[pointer + 1] & 32) == 0) {
					switch (data[pointer + 1] & 28) { // 3 fan
					case 4:
						ioWrite(events, -1, "o", address, "fan", "min");
						break;
					case 8:
						ioWrite(events, -1, "o", address, "fan", "med");
						break;
					case 16:
						ioWrite(events, -1, "o", address, "fan", "max");
						break;
					}
				} else
					ioWrite(events, -1, "o", address, "fan", "off");
				
				if ((data[pointer + 1] & 64) > 0)
					ioWrite(events, -1, "o", address, "fan.mode", "man");
				else
					ioWrite(events, -1, "o", address, "fan.mode", "auto");
				
				if ((data[pointer] & 32) > 0)
					ioWrite(events, -1, "o", address, "setpoint.mode", "man");
				else
					ioWrite(events, -1, "o", address, "setpoint.mode", "auto");

				if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "o", address, "mode", "summer");
				else
					ioWrite(events, -1, "o", address, "mode", "winter");

				// Four setpoints occupy words 1 to 4; each is published on its own and kept in
				// setpointvalue. For example, bytes 0x0B 0xCC give 3020, minus 2730 is 290, shown
				// as 29.0 &deg;C.
				value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;
				setpointvalue[0] = value;
				// The UI text is set only when ioWrite returns true, but setpointvalue is filled
				// regardless, so the selection below always has all four values.
				if (ioWrite(events, -1, "o", address, "setpoint.temp.1", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.1", "value", (value / 10.0) + " &deg;C");
				
				value = ((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730;
				setpointvalue[1] = value;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.2", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.2", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 6] & 255) << 8) + (data[pointer + 7] & 255) - 2730;
				setpointvalue[2] = value;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.3", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.3", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 8] & 255) << 8) + (data[pointer + 9] & 255) - 2730;
				setpointvalue[3] = value;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.man", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.man", "value", (value / 10.0) + " &deg;C");
					
				// The selected setpoint's temperature is copied into the setpoint.temp UI field on
				// every call, while its visibility is set only when ioWrite returns true.
				switch (data[pointer] & 31) {
				case 1:
					if (ioWrite(events, -1, "o", address, "setpoint", "1"))
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (setpointvalue[0] / 10.0) + " &deg;C");
					break;
				case 2:
					if (ioWrite(events, -1, "o", address, "setpoint", "2"))
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (setpointvalue[1] / 10.0) + " &deg;C");
					break;
				case 4:
					if (ioWrite(events, -1, "o", address, "setpoint", "3"))
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (setpointvalue[2] / 10.0) + " &deg;C");
					break;
				case 8:
					// For off, both the text and the hidden state are set only when ioWrite
					// returns true.
					if (ioWrite(events, -1, "o", address, "setpoint", "off")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "false");
					}
					break;
				case 16:
					if (ioWrite(events, -1, "o", address, "setpoint", "man"))
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (setpointvalue[3] / 10.0) + " &deg;C");
					break;
				}
				
			}
			break;
		// Thermostat variant with comfort, eco and off selections. Its input reads the active
		// setpoint from word 2 and the room temperature from word 1.
		case 89:
		case 105:
			if (input) {
				if ((data[pointer] & 64) > 0) {
					if (ioWrite(events, -1, "i", address, "mode", "summer")) {
						SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][2]);
						SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "false");
					}
				} else if (ioWrite(events, -1, "i", address, "mode", "winter")) {
					SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][3]);
					SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "false");
					SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "true");
				}
				
				switch (data[pointer + 1] & 3) {
				case 0:
					if (ioWrite(events, -1, "i", address, "status", "off")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 1:
					if (ioWrite(events, -1, "i", address, "status", "heating")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "status", "cooling")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "true");
					}
					break;
				}
				
				// Bytes 4 and 5 hold the active setpoint temperature. When ioWrite returns true,
				// the fan group is also hidden in the UI.
				value = ((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730;
				if (ioWrite(events, -1, "i", address, "setpoint.temp", Integer.toString(value))) {
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (value / 10.0) + " &deg;C");
					SystemState.uiSet(serverName + "." + address + ".fan.group", "visible", "false");
				}
				
				// Mask 11 keeps bits 0, 1 and 3: 1 is comfort, 2 eco and 8 off. Any other mix,
				// such as 3, writes nothing.
				switch (data[pointer] & 11) {
				case 1:
					if (ioWrite(events, -1, "i", address, "setpoint", "comfort")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][17]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "setpoint", "eco")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][18]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					}
					break;
				case 8:
					if (ioWrite(events, -1, "i", address, "setpoint", "off")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "false");
					}
					break;
				}
						
				// A fault in bit 7 of the low byte replaces the room temperature, as in the type
				// 42 family.
				if ((data[pointer + 1] & 128) > 0) {
					if (ioWrite(events, -1, "i", address, "temp", "fault"))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", TEXT[language][6]);
				} else {
					value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;

					if (ioWrite(events, -1, "i", address, "temp", Integer.toString(value)))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", (value / 10.0) + " &deg;C");
				}
			} else {
				// Output side: a season flag and three setpoint temperatures, comfort, eco and
				// limit. They are shown in the UI fields numbered 1, 2 and man.
				if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "o", address, "mode", "summer");
				else
					ioWrite(events, -1, "o", address, "mode", "winter");

				value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.comfort", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.1", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.eco", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.2", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 6] & 255) << 8) + (data[pointer + 7] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.limit", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.man", "value", (value / 10.0) + " &deg;C");

				// Same mask 11 selection as the input side, written without UI changes.
				switch (data[pointer] & 11) {
				case 1:
					ioWrite(events, -1, "o", address, "setpoint", "comfort");
					break;
				case 2:
					ioWrite(events, -1, "o", address, "setpoint", "eco");
					break;
				case 8:
					ioWrite(events, -1, "o", address, "setpoint", "off");
					break;
				}
			}
			break;
		// Like the 89 family, with additions. Input adds humidity and dew point after the
		// temperature, output adds two dew point limits, and the fan fields are decoded only when
		// enabled in dftz2FanEnabled.
		case 170:
		case 186:
			if (input) {
				if ((data[pointer] & 64) > 0) {
					if (ioWrite(events, -1, "i", address, "mode", "summer")) {
						SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][2]);
						SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "false");
					}
				} else if (ioWrite(events, -1, "i", address, "mode", "winter")) {
					SystemState.uiSet(serverName + "." + address + ".mode", "value", TEXT[language][3]);
					SystemState.uiSet(serverName + "." + address + ".mode.label.summer", "visible", "false");
					SystemState.uiSet(serverName + "." + address + ".mode.label.winter", "visible", "true");
				}
				
				switch (data[pointer + 1] & 3) {
				case 0:
					if (ioWrite(events, -1, "i", address, "status", "off")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 1:
					if (ioWrite(events, -1, "i", address, "status", "heating")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "false");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "status", "cooling")) {
						SystemState.uiSet(serverName + "." + address + ".status", "value", TEXT[language][0]);
						SystemState.uiSet(serverName + "." + address + ".status.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.heating", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".status.label.cooling", "visible", "true");
					}
					break;
				}
				
				// Active setpoint temperature from bytes 4 and 5.
				value = ((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730;
				if (ioWrite(events, -1, "i", address, "setpoint.temp", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "value", (value / 10.0) + " &deg;C");
				
				switch (data[pointer] & 11) {
				case 1:
					if (ioWrite(events, -1, "i", address, "setpoint", "comfort")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][17]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					}
					break;
				case 2:
					if (ioWrite(events, -1, "i", address, "setpoint", "eco")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][18]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "true");
					}
					break;
				case 8:
					if (ioWrite(events, -1, "i", address, "setpoint", "off")) {
						SystemState.uiSet(serverName + "." + address + ".setpoint.mode", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.1", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.2", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.3", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.off", "visible", "true");
						SystemState.uiSet(serverName + "." + address + ".setpoint.label.man", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".setpoint.temp", "visible", "false");
					}
					break;
				}
						
				// A sensor fault also skips humidity and dew point, so both keep their last
				// values.
				if ((data[pointer + 1] & 128) > 0) {
					if (ioWrite(events, -1, "i", address, "temp", "fault"))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", TEXT[language][6]);
				} else {
					value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;

					if (ioWrite(events, -1, "i", address, "temp", Integer.toString(value)))
						SystemState.uiSet(serverName + "." + address + ".temp", "value", (value / 10.0) + " &deg;C");
				
					// Humidity is a raw word with no offset, shown with a percent sign. The dew
					// point in bytes 8 and 9 uses the 2730 offset.
					value = ((data[pointer + 6] & 255) << 8) + (data[pointer + 7] & 255);
					if (ioWrite(events, -1, "i", address, "humidity", Integer.toString(value)))
						SystemState.uiSet(serverName + "." + address + ".humidity", "value", value + " %");

					value = ((data[pointer + 8] & 255) << 8) + (data[pointer + 9] & 255) - 2730;
					if (ioWrite(events, -1, "i", address, "dewpoint", Integer.toString(value)))
						SystemState.uiSet(serverName + "." + address + ".dewpoint", "value", (value / 10.0) + " &deg;C");
				}
	
				// The fan fields use the same bits as the type 42 family. Here, though, the manual
				// fan mode text is set only when ioWrite returns true.
				if (dftz2FanEnabled.get(address - 1)) {
					if ((data[pointer + 1] & 32) == 0) {
						switch (data[pointer + 1] & 28) { // 3 fan
						case 4:
							if (ioWrite(events, -1, "i", address, "fan", "min")) {
								SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][7]);
								SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "true");
								SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
								SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
							}
							break;
						case 8:
							if (ioWrite(events, -1, "i", address, "fan", "med")) {
								SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][8]);
								SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
								SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "true");
								SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
							}
							break;
						case 16:
							if (ioWrite(events, -1, "i", address, "fan", "max")) {
								SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][9]);
								SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
								SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
								SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "true");
							}
							break;
						}
					} else if (ioWrite(events, -1, "i", address, "fan", "off")) {
						SystemState.uiSet(serverName + "." + address + ".fan", "value", TEXT[language][1]);
						SystemState.uiSet(serverName + "." + address + ".fan.label.min", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".fan.label.med", "visible", "false");
						SystemState.uiSet(serverName + "." + address + ".fan.label.max", "visible", "false");
					}
					
					if ((data[pointer + 1] & 64) > 0) {
						if (ioWrite(events, -1, "i", address, "fan.mode", "man"))
							SystemState.uiSet(serverName + "." + address + ".fan.mode", "value", TEXT[language][((data[pointer + 1] & 32) == 0) ? 5 : 1]);
					} else if (ioWrite(events, -1, "i", address, "fan.mode", "auto"))
						SystemState.uiSet(serverName + "." + address + ".fan.mode", "value", TEXT[language][4]);
				}
			} else {
				if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "o", address, "mode", "summer");
				else
					ioWrite(events, -1, "o", address, "mode", "winter");

				value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730;
				// Comfort, eco and limit temperatures, with the same layout as the 89 family.
				if (ioWrite(events, -1, "o", address, "setpoint.temp.comfort", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.1", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.eco", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.2", "value", (value / 10.0) + " &deg;C");

				value = ((data[pointer + 6] & 255) << 8) + (data[pointer + 7] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "setpoint.temp.limit", Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".setpoint.temp.man", "value", (value / 10.0) + " &deg;C");

				// A dew point limit word of exactly 2730 gives 0 after the offset and is reported
				// as off. For example, 2980 gives 250, shown as 25.0 &deg;C.
				value = ((data[pointer + 8] & 255) << 8) + (data[pointer + 9] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "dewpoint.limit.1", (value == 0) ? "off" : Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".dewpoint.limit.1", "value", (value == 0) ? "OFF" : ((value / 10.0) + " &deg;C"));

				value = ((data[pointer + 10] & 255) << 8) + (data[pointer + 11] & 255) - 2730;
				if (ioWrite(events, -1, "o", address, "dewpoint.limit.2", (value == 0) ? "off" : Integer.toString(value)))
					SystemState.uiSet(serverName + "." + address + ".dewpoint.limit.2", "value", (value == 0) ? "OFF" : ((value / 10.0) + " &deg;C"));

				switch (data[pointer] & 11) {
				case 1:
					ioWrite(events, -1, "o", address, "setpoint", "comfort");
					break;
				case 2:
					ioWrite(events, -1, "o", address, "setpoint", "eco");
					break;
				case 8:
					ioWrite(events, -1, "o", address, "setpoint", "off");
					break;
				}
				
				// The output fan decoding mirrors the input side and also depends on
				// dftz2FanEnabled.
				if (dftz2FanEnabled.get(address - 1)) {
					if ((data[pointer + 1] & 32) == 0) {
						switch (data[pointer + 1] & 28) { // 3 fan
						case 4:
							ioWrite(events, -1, "o", address, "fan", "min");
							break;
						case 8:
							ioWrite(events, -1, "o", address, "fan", "med");
							break;
						case 16:
							ioWrite(events, -1, "o", address, "fan", "max");
							break;
						}
					} else
						ioWrite(events, -1, "o", address, "fan", "off");
					
					if ((data[pointer + 1] & 64) > 0)
						ioWrite(events, -1, "o", address, "fan.mode", "man");
					else
						ioWrite(events, -1, "o", address, "fan.mode", "auto");
				}
			}
			break;
		case 152:
		case 168:
			if (input) {
				// Signed 16-bit input: values from 32768 up become negative by subtracting 65536.
				// For example, bytes 0xFF 0xFE give 65534 and then -2.
				int v = ((data[pointer] & 255) << 8) + (data[pointer + 1] & 255);
				ioWrite(events, -1, "i", address, null, Integer.toString((v < 32768) ? v : v - 65536));
			}			
			break;
		// Status flags come from the high byte: bit 2 set means polling off, and bit 4 is test.
		// The dali datapoint takes the first of nopower, open and short whose bit is set, and on
		// otherwise.
		case 163:
			if (input) {
				ioWrite(events, -1, "i", address, "polling", ((data[pointer] & 4) > 0) ? "off" : "on");
				ioWrite(events, -1, "i", address, "test", ((data[pointer] & 16) > 0) ? "1" : "0");
				if ((data[pointer] & 8) > 0)
					ioWrite(events, -1, "i", address, "dali", "nopower");
				else if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "i", address, "dali", "open");
				else if ((data[pointer] & 128) > 0)
					ioWrite(events, -1, "i", address, "dali", "short");
				else
					ioWrite(events, -1, "i", address, "dali", "on");
				// Level byte: 255 writes nothing, 128 is fault, 129 unknown and 0 off. Every other
				// value, 130 to 254 included, becomes a percentage.
				value = data[pointer + 1] & 255;
				switch (value) {
				case 255:
					break;
				case 128:
					ioWrite(events, 11, "i", address, "1", "fault");
					break;
				case 129:
					ioWrite(events, 11, "i", address, "1", "unknown");
					break;
				case 0:
					ioWrite(events, 11, "i", address, "1", "off");
					break;
				default:
					ioWrite(events, 11, "i", address, "1", Integer.toString(value) + "%");
				}
			}
			break;
		// Sixteen group flags, plus the same status and level decoding as type 163, except that
		// 130 and 131 are also ignored.
		case 179:
			if (input) {
				// groups that are mapped to a separate device are skipped here
				for (int i = 0; i < 16; i++) {
					// port is the group number starting at 1. It is used both in datapoint names
					// and in the dfdali64Group key address*100+port.
					int port = i + 1;
					if (!dfdali64Group.contains(address * 100 + port)) {
						// Groups 1 to 8 come from bits 0 to 7 of byte pointer+3, and groups 9 to
						// 16 from bits 0 to 7 of byte pointer+2. For example, group 10 tests bit 1
						// of pointer+2.
						if (((int) data[pointer + ((i < 8) ? 3 : 2)] & (1 << ((i < 8) ? i : i - 8))) > 0) {
							ioWrite(events, 1, "i", address, "group." + port, "1");
							// A group that is on gets its remembered level. When no level is
							// stored, 100 is stored and used.
							String m = ioRead("o", address, "group." + port + ".memory");
							int level;
							if (m == null) {
								level = 100;
								ioStore("o", address, "group." + port + ".memory", "100");
							} else
								level = (int) Double.parseDouble(m);
							// The stored level is parsed as a double and truncated, so "75.5"
							// gives 75%, and a stored 0 shows off. This output write passes true
							// for events whatever the caller chose.
							ioWrite(true, 11, "o", address, "group." + port, (level == 0) ? "off" : (level + "%"));
						} else {
							// Group flag cleared: the input is 0 and the output off, and the
							// stored memory is left untouched.
							ioWrite(events, 1, "i", address, "group." + port, "0");
							ioWrite(events, 11, "o", address, "group." + port, "off");
						}
					}
				}
				// Bit 1 of the high byte is the on flag, and bit 2 set means polling is off.
				ioWrite(events, -1, "i", address, "on", ((data[pointer] & 2) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "polling", ((data[pointer] & 4) > 0) ? "off" : "on");
				ioWrite(events, -1, "i", address, "test", ((data[pointer] & 16) > 0) ? "1" : "0");
				if ((data[pointer] & 8) > 0)
					ioWrite(events, -1, "i", address, "dali", "nopower");
				else if ((data[pointer] & 64) > 0)
					ioWrite(events, -1, "i", address, "dali", "open");
				else if ((data[pointer] & 128) > 0)
					ioWrite(events, -1, "i", address, "dali", "short");
				else
					ioWrite(events, -1, "i", address, "dali", "on");
				// Here the values 130 and 131 leave the level unchanged, while type 163 reports
				// them as percentages.
				value = data[pointer + 1] & 255;
				switch (value) {
				case 255:
					break;
				case 128:
					ioWrite(events, 11, "i", address, "1", "fault");
					break;
				case 129:
					ioWrite(events, 11, "i", address, "1", "unknown");
					break;
				case 130:
					break;
				case 131:
					break;
				case 0:
					ioWrite(events, 11, "i", address, "1", "off");
					break;
				default:
					ioWrite(events, 11, "i", address, "1", Integer.toString(value) + "%");
				}
			}
			break;
		// A type 195 device reports one level byte for a group owned by another address. Its state
		// is written under that base address's group ports, and a device without a mapping writes
		// nothing.
		case 195:
			if (input) {
				// mapping value holds base address * 100 + group number
				Integer v = dfdali64GroupAddress.get(address);
				if (v != null) {
					// For example, a mapping of 1203 gives base address 12 and group 3.
					int base_address = v / 100;
					int group = v % 100;
					// 255 is unknown, 0 is off and 1 to 254 is a percentage; the input flag is 1
					// for any level above 0. The output writes pass true for events.
					int level = data[pointer + 1] & 255;
					switch (level) {
					case 255:
						ioWrite(events, 1, "i", base_address, "group." + group, "unknown");
						ioWrite(true, 11, "o", base_address, "group." + group, "unknown");
						break;
					case 0:
						ioWrite(events, 1, "i", base_address, "group." + group, "0");
						ioWrite(true, 11, "o", base_address, "group." + group, "off");
						break;
					default:
						ioWrite(events, 1, "i", base_address, "group." + group, "1");
						ioWrite(true, 11, "o", base_address, "group." + group, level + "%");
					}
				}
			}
			break;
		// As input: six buttons, slap and proximity from the low byte, and six led states plus
		// fault from the high byte. As output: six leds from the low byte and five settings from
		// bits 2 to 6 of the high byte.
		case 217:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "5", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "6", ((data[pointer + 1] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "slap", ((data[pointer + 1] & 64) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "proximity", ((data[pointer + 1] & 128) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.1", ((data[pointer] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.2", ((data[pointer] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.3", ((data[pointer] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.4", ((data[pointer] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.5", ((data[pointer] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "led.6", ((data[pointer] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "fault", ((data[pointer] & 64) > 0) ? "1" : "0");
			} else {
				ioWrite(events, 1, "o", address, "led.1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "led.2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "led.3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "led.4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "led.5", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "led.6", ((data[pointer + 1] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "disable", ((data[pointer] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "dim", ((data[pointer] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "proximity", ((data[pointer] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "backlight", ((data[pointer] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "buzzer", ((data[pointer] & 64) > 0) ? "1" : "0");
			}
			break;
		// Meter with a configurable register list. Word i sits at pointer + 2i and its meaning is
		// params[i], for i below the device size. Both the register list and the partial grid must
		// exist, or nothing is written.
		case 121:
			if (input) {
				// each 16 bit word is decoded according to the configured register list
				int[] params = emDevicesParams.get(address);
				Integer[][] partialdata = emDevicesPartialData.get(address);
				if (params != null && partialdata != null) {
					// Three word decodings appear below. Masking both bytes gives 0 to 65535,
					// while an unmasked high byte shifted left keeps its sign, giving -32768 to
					// 32767. The short cast gives the same signed range. For example, 0xFF 0x38
					// reads 65336 unsigned and -200 signed.
					for (int i = 0; i < inputDevices.get(address).size; i++) {
						switch (params[i]) {
						case 100:
							// Unsigned word, from 0 to 65535.
							ioWrite(events, -1, "i", address, "v12", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 102:
							ioWrite(events, -1, "i", address, "v23", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 104:
							ioWrite(events, -1, "i", address, "v31", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 106:
							ioWrite(events, -1, "i", address, "vtm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 108:
							ioWrite(events, -1, "i", address, "i1", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 110:
							ioWrite(events, -1, "i", address, "i2", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 112:
							ioWrite(events, -1, "i", address, "i3", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 114:
							ioWrite(events, -1, "i", address, "itm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 116:
							// Signed total power. It is forwarded to SystemState.powerSet only for
							// powerDisplayAddress, and only when it has moved more than
							// powerSensivity from powerValue; powerValue is updated in the same
							// call.
							value = ((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255));
							ioWrite(events, -1, "i", address, "ptot", Integer.toString(value));
							if (address == powerDisplayAddress && Math.abs(value - powerValue) > powerSensivity)
								SystemState.powerSet(powerValue = value);
							break;
						case 118:
							// The short cast turns the unsigned word into the range -32768 to
							// 32767, so 0x80 0x00 becomes -32768.
							ioWrite(events, -1, "i", address, "qtot", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 122:
							ioWrite(events, -1, "i", address, "frequency", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 124:
							ioWrite(events, -1, "i", address, "v1n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 126:
							ioWrite(events, -1, "i", address, "v2n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 128:
							ioWrite(events, -1, "i", address, "v3n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 130:
							// The unmasked high byte keeps its sign, giving a signed value for
							// each phase.
							ioWrite(events, -1, "i", address, "p1", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 132:
							ioWrite(events, -1, "i", address, "p2", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 134:
							ioWrite(events, -1, "i", address, "p3", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 136:
							ioWrite(events, -1, "i", address, "q1", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 138:
							ioWrite(events, -1, "i", address, "q2", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 140:
							ioWrite(events, -1, "i", address, "q3", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 148:
							ioWrite(events, -1, "i", address, "s1", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 150:
							ioWrite(events, -1, "i", address, "s2", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 152:
							ioWrite(events, -1, "i", address, "s3", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 154:
							ioWrite(events, -1, "i", address, "stot", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 158:
							ioWrite(events, -1, "i", address, "temperature", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 212:
							ioWrite(events, -1, "i", address, "pm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 216:
							ioWrite(events, -1, "i", address, "qm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4296:
							// Not published as a datapoint: the word fills cell [0][1] of the
							// partial grid, and the neighbouring cases fill rows 1 to 3 of the
							// same column. The two other register groups fill columns 2 and 0.
							partialdata[0][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 4299:
							partialdata[1][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 4302:
							partialdata[2][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 4305:
							partialdata[3][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 8394:
							partialdata[0][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 8397:
							partialdata[1][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 8400:
							partialdata[2][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 8403:
							partialdata[3][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 12408:
							ioWrite(events, -1, "i", address, "pf", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 12430:
							ioWrite(events, -1, "i", address, "pf1", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 12432:
							ioWrite(events, -1, "i", address, "pf2", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 12434:
							ioWrite(events, -1, "i", address, "pf3", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 16584:
							partialdata[0][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 16587:
							partialdata[1][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 16590:
							partialdata[2][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 16593:
							partialdata[3][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 20596:
							// The same signed total power, scaled by 1000 before the powerValue
							// comparison and the powerSet call, so a raw 2 is compared as 2000.
							// The datapoint keeps the raw word.
							value = ((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255));
							ioWrite(events, -1, "i", address, "ptotk", Integer.toString(value));
							value *= 1000;
							if (address == powerDisplayAddress && Math.abs(value - powerValue) > powerSensivity)
								SystemState.powerSet(powerValue = value);
							break;
						case 20598:
							ioWrite(events, -1, "i", address, "qtotk", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 20610:
							ioWrite(events, -1, "i", address, "p1k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20612:
							ioWrite(events, -1, "i", address, "p2k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20614:
							ioWrite(events, -1, "i", address, "p3k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20616:
							ioWrite(events, -1, "i", address, "q1k", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 20618:
							ioWrite(events, -1, "i", address, "q2k", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 20620:
							ioWrite(events, -1, "i", address, "q3k", Integer.toString((short) (((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255))));
							break;
						case 20628:
							ioWrite(events, -1, "i", address, "s1k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20630:
							ioWrite(events, -1, "i", address, "s2k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20632:
							ioWrite(events, -1, "i", address, "s3k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 20634:
							ioWrite(events, -1, "i", address, "stotk", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 24732:
							ioWrite(events, -1, "i", address, "hours", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						}
					}
				}
			}
			break;
		// Same register-driven layout as type 121, with different register numbers; outputs carry
		// two reset flags.
		case 229:
			if (input) {
				// each 16 bit word is decoded according to the configured register list
				int[] params = emDevicesParams.get(address);
				Integer[][] partialdata = emDevicesPartialData.get(address);
				if (params != null && partialdata != null) {
					for (int i = 0; i < inputDevices.get(address).size; i++) {
						switch (params[i]) {
						case 4372:
							// Total power as a signed word, forwarded under the same
							// powerDisplayAddress and powerSensivity rule as type 121.
							value = ((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255));
							ioWrite(events, -1, "i", address, "ptot", Integer.toString(value));
							if (address == powerDisplayAddress && Math.abs(value - powerValue) > powerSensivity)
								SystemState.powerSet(powerValue = value);
							break;
						case 4374:
							ioWrite(events, -1, "i", address, "qtot", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4376:
							ioWrite(events, -1, "i", address, "pf", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4418:
							// Unlike ptot, stot is read as unsigned.
							value = ((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255);
							ioWrite(events, -1, "i", address, "stot", Integer.toString(value));
							break;
						case 4420:
							ioWrite(events, -1, "i", address, "p1", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4422:
							ioWrite(events, -1, "i", address, "p2", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4424:
							ioWrite(events, -1, "i", address, "p3", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4426:
							ioWrite(events, -1, "i", address, "q1", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4428:
							ioWrite(events, -1, "i", address, "q2", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4430:
							ioWrite(events, -1, "i", address, "q3", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4432:
							ioWrite(events, -1, "i", address, "s1", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4434:
							ioWrite(events, -1, "i", address, "s2", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4436:
							ioWrite(events, -1, "i", address, "s3", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4438:
							ioWrite(events, -1, "i", address, "pf1", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4440:
							ioWrite(events, -1, "i", address, "pf2", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 4442:
							ioWrite(events, -1, "i", address, "pf3", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8460:
							ioWrite(events, -1, "i", address, "i1", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8462:
							ioWrite(events, -1, "i", address, "i2", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8464:
							ioWrite(events, -1, "i", address, "i3", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8484:
							ioWrite(events, -1, "i", address, "itm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8578:
							ioWrite(events, -1, "i", address, "hours", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 8582:
							ioWrite(events, -1, "i", address, "temperature", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12544:
							ioWrite(events, -1, "i", address, "v1n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12546:
							ioWrite(events, -1, "i", address, "v2n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12548:
							ioWrite(events, -1, "i", address, "v3n", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12550:
							ioWrite(events, -1, "i", address, "v12", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12552:
							ioWrite(events, -1, "i", address, "v23", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12554:
							ioWrite(events, -1, "i", address, "v31", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12562:
							ioWrite(events, -1, "i", address, "frequency", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 12576:
							ioWrite(events, -1, "i", address, "vtm", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16660:
							// The signed total power times 1000 is what gets compared and
							// forwarded, while the datapoint keeps the raw word.
							value = ((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255));
							ioWrite(events, -1, "i", address, "ptotk", Integer.toString(value));
							value *= 1000;
							if (address == powerDisplayAddress && Math.abs(value - powerValue) > powerSensivity)
								SystemState.powerSet(powerValue = value);
							break;
						case 16662:
							ioWrite(events, -1, "i", address, "qtotk", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16706:
							ioWrite(events, -1, "i", address, "stotk", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16708:
							ioWrite(events, -1, "i", address, "p1k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16710:
							ioWrite(events, -1, "i", address, "p2k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16712:
							ioWrite(events, -1, "i", address, "p3k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16714:
							ioWrite(events, -1, "i", address, "q1k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16716:
							ioWrite(events, -1, "i", address, "q2k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16718:
							ioWrite(events, -1, "i", address, "q3k", Integer.toString((data[pointer + 2 * i] << 8) | ((int)data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16720:
							ioWrite(events, -1, "i", address, "s1k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16722:
							ioWrite(events, -1, "i", address, "s2k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						case 16724:
							ioWrite(events, -1, "i", address, "s3k", Integer.toString(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255)));
							break;
						// As the register numbers rise, the partial grid cells are filled in row
						// order 0, 2, 1, 3. Columns 0, 1 and 2 come from the three register
						// groups.
						case 24858:
							partialdata[0][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 24860:
							partialdata[2][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 24894:
							partialdata[1][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 24896:
							partialdata[3][0] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 28954:
							partialdata[0][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 28956:
							partialdata[2][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 28990:
							partialdata[1][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 28992:
							partialdata[3][1] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 33050:
							partialdata[0][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 33052:
							partialdata[2][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 33086:
							partialdata[1][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						case 33088:
							partialdata[3][2] = new Integer(((data[pointer + 2 * i] & 255) << 8) + (data[pointer + 1 + 2 * i] & 255));
							break;
						}
					}
				}
			} else {
				// Reset flags from bits 0 and 1 of the low byte.
				ioWrite(events, -1, "o", address, "reset.energy", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, -1, "o", address, "reset.hours", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
			}
			break;
		// Input: raw humidity, temperature and dew point with the 2730 offset, and two limit flags
		// from bits 0 and 1 of byte pointer+7. Output: two limits where a raw word of 0 means off,
		// unlike type 170, where off is a raw 2730.
		case 232:
			if (input) {
				ioWrite(events, -1, "i", address, "humidity", Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255)));
				ioWrite(events, -1, "i", address, "temp", Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255) - 2730));
				ioWrite(events, -1, "i", address, "dewpoint", Integer.toString(((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255) - 2730));
				ioWrite(events, -1, "i", address, "dewpoint.limit.1", ((data[pointer + 7] & 1) > 0) ? "1" : "0");
				ioWrite(events, -1, "i", address, "dewpoint.limit.2", ((data[pointer + 7] & 2) > 0) ? "1" : "0");
			} else {
				value = ((data[pointer] & 255) << 8) + (data[pointer + 1] & 255);
				ioWrite(events, -1, "o", address, "dewpoint.limit.1", (value == 0) ? "off" : Integer.toString(value - 2730));
				value = ((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255);
				ioWrite(events, -1, "o", address, "dewpoint.limit.2", (value == 0) ? "off" : Integer.toString(value - 2730));
			}
			break;
		// Input only: eight ports, then words for v, i and s read as unsigned, and p, q and pf
		// read as signed because their high byte is not masked.
		case 185:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "5", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "6", ((data[pointer + 1] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "7", ((data[pointer + 1] & 64) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "8", ((data[pointer + 1] & 128) > 0) ? "1" : "0");
				// Voltage as an unsigned word.
				value = (((int) data[pointer + 2] & 255) << 8) | ((int) data[pointer + 3] & 255);
				ioWrite(events, -1, "i", address, "v", Integer.toString(value));
				value = (((int) data[pointer + 4] & 255) << 8) | ((int) data[pointer + 5] & 255);
				ioWrite(events, -1, "i", address, "i", Integer.toString(value));
				// p is signed: high byte 0xFF and low byte 0x9C give -100.
				value = ((int) data[pointer + 6] << 8) | ((int) data[pointer + 7] & 255);
				ioWrite(events, -1, "i", address, "p", Integer.toString(value));
				value = (((int) data[pointer + 8] & 255) << 8) | ((int) data[pointer + 9] & 255);
				ioWrite(events, -1, "i", address, "s", Integer.toString(value));
				value = ((int) data[pointer + 10] << 8) | ((int) data[pointer + 11] & 255);
				ioWrite(events, -1, "i", address, "q", Integer.toString(value));
				value = ((int) data[pointer + 12] << 8) | ((int) data[pointer + 13] & 255);
				ioWrite(events, -1, "i", address, "pf", Integer.toString(value));
				// energy counter split into three 16 bit words
				long lvalue = 65536000L * ((((int) data[pointer + 18] & 255) << 8) | ((int) data[pointer + 19] & 255));
				// The words at bytes 18, 16 and 14 are weighted 65536000, 1000 and 1, so for
				// example 1, 2 and 3 give 65538003. A long is needed because 65535 times 65536000
				// is beyond the int range.
				lvalue += 1000L * ((((int) data[pointer + 16] & 255) << 8) | ((int) data[pointer + 17] & 255));
				lvalue += (long) ((((int) data[pointer + 14] & 255) << 8) | ((int) data[pointer + 15] & 255));
				ioWrite(events, -1, "i", address, "ae", Long.toString(lvalue));
			}
			break;
		// Same input layout as type 185, plus an output side with eight ports and an ae flag from
		// bit 0 of the high byte.
		case 234:
			if (input) {
				ioWrite(events, 1, "i", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "5", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "6", ((data[pointer + 1] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "7", ((data[pointer + 1] & 64) > 0) ? "1" : "0");
				ioWrite(events, 1, "i", address, "8", ((data[pointer + 1] & 128) > 0) ? "1" : "0");
				value = (((int) data[pointer + 2] & 255) << 8) | ((int) data[pointer + 3] & 255);
				ioWrite(events, -1, "i", address, "v", Integer.toString(value));
				value = (((int) data[pointer + 4] & 255) << 8) | ((int) data[pointer + 5] & 255);
				ioWrite(events, -1, "i", address, "i", Integer.toString(value));
				value = ((int) data[pointer + 6] << 8) | ((int) data[pointer + 7] & 255);
				ioWrite(events, -1, "i", address, "p", Integer.toString(value));
				value = (((int) data[pointer + 8] & 255) << 8) | ((int) data[pointer + 9] & 255);
				ioWrite(events, -1, "i", address, "s", Integer.toString(value));
				value = ((int) data[pointer + 10] << 8) | ((int) data[pointer + 11] & 255);
				ioWrite(events, -1, "i", address, "q", Integer.toString(value));
				value = ((int) data[pointer + 12] << 8) | ((int) data[pointer + 13] & 255);
				ioWrite(events, -1, "i", address, "pf", Integer.toString(value));
				// energy counter split into three 16 bit words
				long lvalue = 65536000L * ((((int) data[pointer + 18] & 255) << 8) | ((int) data[pointer + 19] & 255));
				// Same weighting as type 185, summed in a long.
				lvalue += 1000L * ((((int) data[pointer + 16] & 255) << 8) | ((int) data[pointer + 17] & 255));
				lvalue += (long) ((((int) data[pointer + 14] & 255) << 8) | ((int) data[pointer + 15] & 255));
				ioWrite(events, -1, "i", address, "ae", Long.toString(lvalue));
			} else {
				ioWrite(events, 1, "o", address, "1", ((data[pointer + 1] & 1) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "2", ((data[pointer + 1] & 2) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "3", ((data[pointer + 1] & 4) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "4", ((data[pointer + 1] & 8) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "5", ((data[pointer + 1] & 16) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "6", ((data[pointer + 1] & 32) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "7", ((data[pointer + 1] & 64) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "8", ((data[pointer + 1] & 128) > 0) ? "1" : "0");
				ioWrite(events, 1, "o", address, "ae", ((data[pointer] & 1) > 0) ? "1" : "0");
			}
			break;
		// Weather input. When bit 6 of byte pointer+6 is set, only fault is written, as 1, and the
		// readings keep their last values. Otherwise temperature, lux, wind and eight flag bits
		// from byte pointer+7 are written, with fault 0.
		case 191:
			if (input) {
				if ((data[pointer + 6] & 64) == 0) {
					ioWrite(events, -1, "i", address, "temp", Integer.toString(((data[pointer] & 255) << 8) + (data[pointer + 1] & 255) - 2730));
					ioWrite(events, -1, "i", address, "lux", Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255)));
					ioWrite(events, -1, "i", address, "wind", Integer.toString(((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255)));
					ioWrite(events, -1, "i", address, "rain", ((data[pointer + 7] & 1) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "night", ((data[pointer + 7] & 2) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "temp.limit", ((data[pointer + 7] & 4) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "lux.limit", ((data[pointer + 7] & 8) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "wind.limit", ((data[pointer + 7] & 16) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "light.south", ((data[pointer + 7] & 32) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "light.west", ((data[pointer + 7] & 64) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "light.east", ((data[pointer + 7] & 128) > 0) ? "1" : "0");
					ioWrite(events, -1, "i", address, "fault", "0");
				} else
					ioWrite(events, -1, "i", address, "fault", "1");
			} else {
				// Output temperature threshold: a raw 0 means off, otherwise the 2730 offset
				// applies. The lux and wind thresholds are raw words.
				value = ((data[pointer] & 255) << 8) + (data[pointer + 1] & 255);
				if (value == 0)
					ioWrite(events, -1, "o", address, "temp", "off");
				else
					ioWrite(events, -1, "o", address, "temp", Integer.toString(value - 2730));
				
				ioWrite(events, -1, "o", address, "lux", Integer.toString(((data[pointer + 2] & 255) << 8) + (data[pointer + 3] & 255)));
				
				ioWrite(events, -1, "o", address, "wind", Integer.toString(((data[pointer + 4] & 255) << 8) + (data[pointer + 5] & 255)));
			}
			break;
		}
	}
	
  // This routine stores the provided state in the state store
  private void ioStore(String prefix, int address, String datapoint, String value)
  {
    // Start by constructing the datapoint name	
    StringBuffer sb = new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    // A null datapoint omits both the dot and the suffix, so serverName "srv", prefix "i", address
    // 3 gives the key "srv.i3".
    if (datapoint != null)
    {
      sb.append('.');
      sb.append(datapoint);
    }
    // Only the cache is touched, so a later ioWrite of this same value returns false and sends
    // nothing to SystemState.
    states.put(sb.toString(), value);
  }
	
  // This routine stores the provided state in the state store and then, if the
  // value has actually changed, writes it to the system state.
  // function is the device function used for device discovery, -1 for none.
  // The return value is true if the value has changed, otherwise it is false.
  private boolean ioWrite(boolean events, int function, String prefix, int address, String datapoint, String value)
  {
    // Start by constructing the datapoint name	
    StringBuffer sb = new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    if (datapoint != null)
    {
      sb.append('.');
      sb.append(datapoint);
    }
    String name = sb.toString();
		
    // Check to see if the value already exists in the state store
    String state = states.get(name);
		
    // A missing entry counts as a change, so the first write of any name always reaches
    // SystemState. The value must be non-null, because Hashtable rejects null values.
    if ((state == null) || (!state.equals(value)))
    {
      // The value has changed so store in the state store and also write to the system state
      states.put(name, value);
			
      // Check to perform device discovery
      if (function != -1)
      {
        Device device;
	      
        // Only the first character of the prefix picks the lookup; any first letter other than
        // 'i', 'o' or 'v' skips discovery.
        switch (prefix.charAt(0))
        {
	      case 'i':
	        // If input device we may need to register it
	        if (inputdiscovery)
	        {
	          device = inputDevices.get(address);
	          // An address missing from the table is skipped silently, and the value is still
	          // written afterwards.
	          if (device != null)
	          {
	            SystemState.deviceSet(
	                                  false, function, name, value,
	                                  decodeDeviceType(device.type));
	          }
	        }
	        break;
	      case 'o':
	        if (outputdiscovery)
	        {
	          device = outputDevices.get(address);
	          if (device != null)
	          {
	            SystemState.deviceSet(
	                                  false, function, name, value,
	                                  decodeDeviceType(device.type));
	          }
	        }
	        break;
	      case 'v':
	        if (virtualdiscovery)
	        {
	          // Address 0 is registered with a fixed type string instead of a table lookup; other
	          // virtual addresses use the type found in outputDevices.
	          if (address == 0)
	          {
	            SystemState.deviceSet(false, function, name, value, "DFCP");
	          }
	          else
	          {
	            device = outputDevices.get(address);
	            if (device != null)
	            {
	              SystemState.deviceSet(
	                                    false, function, name, value,
	                                    decodeDeviceType(device.type));
	            }
	          }
	        }
	        break;
        }
      }
      // With events false the value still goes out through ioWriteNoEvents, so the system state
      // stays in step with the cache either way.
      if (events)
      {
        if (synchronousEvents)
        {
          SystemState.ioWriteSynchronous(name, value);
        }
        else
        {
          SystemState.ioWrite(name, value);
        }
      }
      else
      {
        // Value has changed but no event required
        SystemState.ioWriteNoEvents(name, value);
      }
      // Returns true only when the cache entry was new or held a different value.
      return true;
    }
    // No change so do nothing
    return false;
  }
	
  // This routine reads the state of a datapoint from the local state store
  private String ioRead(String prefix, int address, String datapoint)
  {
    // Start by constructing the datapoint name	
    StringBuffer sb = new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    sb.append('.');
    sb.append(datapoint);
    String name = sb.toString();
    // Check to see if the value already exists in the state store
    return states.get(name);
  }
	
  /**
   * Turns a type code into the string passed as the device type to SystemState.deviceSet. Several
   * codes share one string; for example, 0x0A, 0x1A, 0x2A and 0x3A all give the same result.
   */
  private String decodeDeviceType(int type)
  {
    switch (type)
    {
    case 0x0A:
    case 0x1A: 
    case 0x2A: 
    case 0x3A: 
      return "DF8RIT";
    case 0x0F: return "DFCK";
    case 0x13: return "DFDM";
    case 0x15: return "DFIR";
    case 0x18: return "DFTA";
    case 0x19:
    case 0x29: return "DFLS";
    case 0x22: return "DF2R";
    case 0x23: return "DFDT";
    case 0x24: return "DFTP";
    case 0x28: return "DFTE";
    case 0x33: return "DFDI";
    case 0x34: return "DFTR";
    case 0x38: return "DFIGLASS/TEMP";
    case 0x3F: return "DFCL";
    case 0x41: return "DF4I";
    case 0x42: return "DF4R";
    case 0x43: return "DFDI2";
    case 0x44: return "DFTP/I";
    case 0x45: return "DF4I/V";
    case 0x49:
    case 0xB9: return "DFCC2";
    case 0x4A:
    case 0x5A: return "DF4RI/DF4RIR";
    case 0x52: return "DF4RP";
    case 0x53: return "DFDI2B";
    case 0x55: return "DFGSM";
    case 0x59:
    case 0x69: return "DFTZ";
    case 0x61: return "DF16I";
    case 0x63: return "DFDIM";
    case 0x71: return "DFCK3";
    case 0x75: return "DF4IL";
    case 0x79:
    case 0x89: return "DFANA";
    case 0x81: return "DFCS";
    case 0x82:
    case 0x92: return "DF4RP/I";
    case 0x85: return "DF8IL";
    case 0x88: return "DFAI";
    case 0x8A: return "DFMB-C";
    case 0x91: return "DF8I";
    case 0x93: return "DFDMX";
    case 0x95: return "BRIDGE88";
    case 0x98:
    case 0xA8: return "DFAM2";
    case 0x99:
    case 0xA9:
    case 0x9F:
    case 0xAF: return "DFCT"; 
    case 0xA1: return "DFWRX";
    case 0xA3: return "DFDALI";
    case 0xA5: return "DFGSM3";
    case 0xAA:
    case 0xBA: return "DFTZ2";
    case 0xB3:
    case 0xC3: return "DFDALI64";
    case 0xBF: return "DFMETEO";
    case 0xD3:
    case 0xE3: return "DF4DV";
    case 0xD9: return "DFIGLASS";
    case 0xE5:
    case 0xF5: return "DFANA-M";
    case 0xE8: return "DFRHT";
    case 0xEA:
    case 0xFA: return "DFANA-M/CC";
    case 0xF3: return "DFDV";
    case 0xF8: return "DFLUX";
    case 0xF9: return "DFMOD";
    // Unknown codes are appended in decimal, so code 7 yields "UNDEFINED:7" and 0xFF yields
    // "UNDEFINED:255".
    default:
      return new StringBuilder("UNDEFINED:").append(type).toString();
    }
  }
	
  /**
   * Input-direction size per type code. The cases here are decimal literals, so 26 is the same
   * code as 0x1A in decodeDeviceType. Any unlisted code returns -1, the same value several listed
   * codes return.
   */
  private int inputDeviceSize(int type)
  {
    switch (type)
    {
    case 15: return -1;
    case 19: return 0;
    case 21: return -1;
    case 24: return 1;
    case 25: return 1;
    case 26: return 1;
    case 34: return 0;
    case 10: return 1;
    case 35: return 0;
    case 36: return 0;
    case 40: return 1;
    case 41: return 1;
    case 42: return 2;
    case 51: return 0;
    case 52: return 0;
    case 56: return 1;
    case 63: return -1;
    case 58: return 1;
    case 65: return 1;
    case 66: return 0;
    case 67: return 0;
    case 68: return 1;
    case 69: return 4;
    case 74: return 1;
    case 85: return -1;
    case 97: return 1;
    case 82: return 0;
    case 83: return 0;
    case 90: return 1;
    case 89: 
    case 105: return 3;
    case 99: return 0;
    case 113: return 1;
    case 117: return 1;
    case 129: return -1;
    case 121: return 1;
    case 130: 
    case 146: return 1;
    case 133: return 1;
    case 136: return 2;
    case 145: return 1;
    case 138: return 2;
    case 147: return 0;
    case 149: return -1;
    case 152: 
    case 168: return 1;
    case 153: 
    case 169: return 2;
    case 159: 
    case 175: return 2;
    case 161: return -1;
    case 163: return 1;
    case 165: return -1;
    case 170: 
    case 186: return 5;
    case 179: return 2;
    case 185: return 10;
    case 191: return 4;
    case 195: return 1;
    case 211: 
    case 227: return 0;
    case 217: return 1;

    case 229: return 1;
    case 249: return -1;
    case 234: return 10;
    case 232: return 4;
    case 243: return 0;
    case 248: return 1;
    default:
      return -1;
    }
  }
	
  /**
   * Output-direction counterpart that mixes decimal and hex labels; 0x2A (42) shares a branch with
   * 58 and returns 5. A code can differ by direction: 40 gives 1 in inputDeviceSize but -1 here.
   */
  private int outputDeviceSize(int type)
  {
    switch (type)
    {
    case 10: return 1;
    case 26: return 1;
    case 24: return -1;
    case 25:
    case 41: return 1;
    case 34: return 1;
    case 35: return 1;
    case 36: return 1;
    case 19: return 1;
    case 58:
    case 0x2A: return 5;
    case 69: return 1;
    case 65: return 0;
    case 66: return 1;
    case 40: return -1;
    case 56: return -1;
    case 51: return 1;
    case 52: return 1;
    case 0x4A:
    case 0x5A: return 1;
    case 85: return -1;
    case 97: return 0;
    case 89: 
    case 105: return 4;
    case 67: return 1;
    case 63: return -1;
    case 68: return 1;
    case 83: return 1;
    case 99: return 1; // DFDIM
    case 0xD3: 
    case 0xE3: return 1; // DF4DV output
    case 113: return 0;
    case 117: return 1;
    case 137: return 1; // DFANA
    case 82:
    case 130:
    case 146: return 1;
    case 133: return 1; // DF8IL
    case 129: return -1;
    case 136: return 0; // DFAI
    case 0x91: return 0; // DF8I
    case 138: return 2;
    case 147: return 1; // DFDMX fader
    case 149: return -1;
    case 152:
    case 0xA8: return 0; // DFAM2
    case 153: 
    case 169: return 5; // DFCT
    case 159: 
    case 175: return 5; // DFCT
    case 161: return -1;
    case 163: return 1; // DFDALI
    case 165: return -1;
    case 170: 
    case 186: return 6;
    case 217: return 1;
    case 243: return 1; // DFDV
    case 191: return 3; // DFMETEO
    case 229: return 1;
    case 232: return 2;
    case 249: return -1;
    case 73:
    case 234: return 1;
    case 248: return 0;
    case 0xB3: return 1; // DFDALI64
    default:
      return -1;
    }
  }
	
  // Returns the device type at the given output address, or -1 if unknown
  private int getOutputDeviceType(int address)
  {
    // Consults only outputDevices, so an address present only in inputDevices still yields -1.
    return outputDevices.containsKey(address) ? outputDevices.get(address)
		.type : -1;
  }
}
