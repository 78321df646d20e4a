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

}
