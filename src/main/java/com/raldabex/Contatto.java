/*
 * Drives one gateway on a communication port. It finds the modules attached to the gateway and
 * polls their input, output, virtual, register, counter and fault memory areas. Changed bytes
 * become named state values published through SystemState. monitor() owns the whole life cycle: it
 * parses the per-server options, reads the module tables from flash, runs the first polls, then
 * loops until told to quit. Text commands arrive on ioqtx; commandPolling() parses them and
 * deviceCommand() sends them through frame writers that share one retry pattern with failover
 * between a main and a second port. The states table caches every published value, so ioWrite()
 * publishes only changes.
 */
package com.raldabex;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.Enumeration;
import java.util.Calendar;
import java.util.Date;
import java.text.SimpleDateFormat;

/**
 * One instance serves one entry of the Configuration io server lists, chosen by the index passed
 * to monitor(). All instance fields are state for that one gateway.
 */
class Contatto
{
	public static final String WebObjects[] = {"3button", "button", "buttonicon", "buttonimage", "dimmer", "temp", "tempmini"};

	private static final int UNDEF  = -1;
	private static final int LIGHT  = 1;
	private static final int AUTOM  = 2;
	private static final int DIMMER = 11;
	
	/**
	 * Port used by every frame method; it starts as commPortMain and failoverSwitch() swaps it.
	 */
	private String commPort;
	private String commPortMain;
	/**
	 * Second port name, taken from an optional second token of the server's comm setting; null
	 * turns failover off.
	 */
	private String commPortFailover;
	private boolean commFailoverActive = false;

	/**
	 * Prefix of every published and cached state name, so a server named io1 publishes names such
	 * as io1.i5.1.
	 */
	private String serverName;

	/**
	 * Row of TEXT used for user interface labels; a configured value above 2 falls back to row 0,
	 * and the language option may replace it.
	 */
	private int language = (Configuration.language <= 2) ? Configuration.language : 0;

	/**
	 * Static description of a module type, filled by initializeIds(): a model string and fixed
	 * input and output lengths counted in bus addresses, where 0 means readModulesInfo() takes the
	 * length from the module's flash entry instead.
	 */
	class DeviceFeatures
	{
		String model;
		int inlength;
		int outlength;
		
		DeviceFeatures(String model, int inlength, int outlength)
		{
			this.model = model;
			this.inlength = inlength;
			this.outlength = outlength;
		}
	}

	/**
	 * Module id to features, filled once at the start of monitor(); Device constructors look up
	 * the model here, and readModulesInfo() skips ids missing from it.
	 */
	private Hashtable<Integer, DeviceFeatures> ids = new Hashtable<Integer, DeviceFeatures>();
	
	/**
	 * Last value written or stored under each full state name. ioWrite() compares against it so
	 * that only changes are published, and ioRead() answers from it rather than from SystemState.
	 */
	private Hashtable<String, String> states = new Hashtable<String, String>();

	/**
	 * One discovered module at one bus address, built by readModulesInfo(). length is the number
	 * of consecutive addresses it occupies, channels the number of memory ranges (1 to 4) it
	 * appears in, and options a per-type sub mode read by deviceCommand() and deviceStateWrite().
	 */
	class Device
	{
		int address;
		int id;
		int options;
		boolean input;
		int length;
		int channels;
		int vfail;
		String model;
		int rangeid = -1;
		
		Device(int address, int id, boolean input, int length, int channels, int vfail)
		{
			this.address = address;
			this.id = id;
			this.options = 0;
			this.input = input;
			this.length = length;
			this.channels = channels;
			this.vfail = vfail;
			// Throws NullPointerException if id is not in ids; readModulesInfo() builds devices
			// only for ids it found there.
			this.model = ids.get(id).model;
		}

		Device(int address, int id, int options, boolean input, int length, int channels, int vfail)
		{
			this.address = address;
			this.id = id;
			this.options = options;
			this.input = input;
			this.length = length;
			this.channels = channels;
			this.vfail = vfail;
			this.model = ids.get(id).model;
		}
	}

	/**
	 * Input modules keyed by bus address; filled by readModulesInfo(true) and walked on every
	 * changed input range.
	 */
	private Hashtable<Integer, Device> inputDevices = new Hashtable<Integer, Device>();

	/**
	 * Output modules keyed by bus address; deviceCommand() only sends output frames to addresses
	 * found here.
	 */
	private Hashtable<Integer, Device> outputDevices = new Hashtable<Integer, Device>();
	
	/**
	 * Per energy meter address, a 5 by 4 table of 16-bit parameter codes read from module EEPROM.
	 * The row is the word slot within the device's memory and the column is the channel;
	 * deviceStateWrite() switches on these codes to name each word.
	 */
	private Hashtable<Integer, int[][]> emDevicesParams = new Hashtable<Integer, int[][]>();
	
	/**
	 * Per energy meter address, a 4 by 3 table of energy pieces. Rows are the four energy kinds
	 * and columns the high word, the low word and the thousandths part; an entry stays null until
	 * its code has been decoded once.
	 */
	private Hashtable<Integer, Integer[][]> emDevicesPartialData = new Hashtable<Integer, Integer[][]>();
	/**
	 * Minimum change, in the units passed to SystemState.powerSet, before the power display is
	 * updated; the powersensivity option sets it and only accepts positive values.
	 */
	private int emPowerSensivity = 50;
	private int emPower = -2147483647; 				// last known consumed power
	/**
	 * Input address of the meter that feeds SystemState.powerSet; 0 unless the powerdisplay option
	 * sets it.
	 */
	int emPowerDisplayAddress = 0;
	
	/**
	 * A block of gateway RAM that is polled as a whole. from and size form the read request,
	 * channel ties input and output blocks to a device channel, and data keeps the last copy so
	 * that a poll can tell whether anything changed.
	 */
	class MemoryRange
	{
		boolean initialized;
		int from;
		int size;
		int channel;
		byte[] data;

		MemoryRange(int from, int size)
		{
			this.initialized = false;
			this.from = from;
			this.size = size;
			this.channel = 0;
			this.data = new byte[size];
		}

		MemoryRange(int from, int size, int channel)
	    {
		     this.initialized = false;
		     this.from = from;
		     this.size = size;
		     this.channel = channel;
		     this.data = new byte[size];
	    }

		/**
		 * True only after data holds a copy and the buffer matches it byte for byte; this method
		 * never copies.
		 */
		boolean equals(byte[] buffer)
		{
			if (initialized)
				return Arrays.equals(data, buffer);
			else
				return false;
		}

		/**
		 * Returns true only when an earlier copy exists and the new buffer is identical. Any other
		 * buffer of matching length is stored and reported as a change, so the first successful
		 * read always counts as changed. A buffer of another length returns false and is not
		 * stored, so it reads as a change on every poll; a null buffer throws.
		 */
		boolean equalsCopy(byte[] buffer)
		{
			if (data.length == buffer.length)
			{
				if (initialized)
				{
					if (Arrays.equals(data, buffer))
						return true;
					else
					{
						for (int i = 0; i < data.length; i ++)
							data[i] = buffer[i];
						return false;
					}
				}
				else
				{
					for (int i = 0; i < data.length; i ++)
						data[i] = buffer[i];
					initialized = true;
					return false;
				}
			}
			else
				return false;
		}

		/**
		 * Stores the buffer and marks the range initialized without comparing; a buffer of another
		 * length is ignored.
		 */
		void copy(byte[] buffer)
		{
			if (data.length == buffer.length)
			{
				initialized = true;
				for (int i = 0; i < data.length; i ++)
					data[i] = buffer[i];
			}
		}
	}

	/**
	 * Last tag counts seen per input address for two readers: index 0 holds the door nibble and
	 * index 1 the room nibble. deviceStateWrite() compares against them so that tag data is read
	 * only when a count changes. Sized for addresses 0 to 127.
	 */
	private byte[][] modhtReaderTag = new byte[128][2];

	/**
	 * One range per input channel, built by modulesDiscovery(); it stays empty when no input
	 * device was found, and the monitor loop then skips input polling.
	 */
	private Vector<MemoryRange> inputRanges = new Vector<MemoryRange>();

	/**
	 * One range per output channel, built by modulesDiscovery(); empty means the loop skips output
	 * polling.
	 */
	private Vector<MemoryRange> outputRanges = new Vector<MemoryRange>();

	/**
	 * 254 bytes at 0x902 holding up to 2032 virtual points; allocated only when the virtualpoints
	 * option is set.
	 */
	private MemoryRange virtualData = null;

	/**
	 * One 256-byte range per 128 registers, starting at 0x1000 and allocated from the registers
	 * option; writeRegister() uses element 0 as its base address.
	 */
	private MemoryRange[] registersData = null;

	/**
	 * One 256-byte range per 128 counters, starting at 0x1800; writeCounter() uses element 0 as
	 * its base address.
	 */
	private MemoryRange[] countersData = null;
	
	/**
	 * 256 bytes at 0xEA00. The first 128 bytes are indexed by input address and the second 128 by
	 * output address, and modulesFaultPolling() tests each for bit 0x10.
	 */
	private MemoryRange modulesFaultData = new MemoryRange(0xEA00, 0x100); 

	/**
	 * Per-language label words, used as TEXT[language][k] with k as 0 ON, 1 OFF, 2 summer, 3
	 * winter, 4 AUTO, 5 MAN, 6 fault, 7 MIN, 8 MED and 9 MAX; the third row spells accented
	 * letters as HTML entities.
	 */
	private static final String[][] TEXT = 
		{
			{"ON", "OFF", "SUMMER", "WINTER", "AUTO", "MAN", "FAULT", "MIN", "MED", "MAX"},
			{"ON", "OFF", "ESTATE", "INVERNO", "AUTO", "MAN", "GUASTO", "MIN", "MED", "MAX"},
			{"ON", "OFF", "&Eacute;T&Eacute;", "HIVER", "AUTO", "MAN", "FAUTE", "MIN", "MED", "MAX"},
		};

	/**
	 * Queue of text commands for this gateway, taken from Configuration.ioQueueTx in monitor();
	 * commandPolling() drains at most ten items per call.
	 */
	ArrayBlockingQueue<String> ioqtx = null;

	/**
	 * Whether the first polls and the discovery-time reads publish with events; when false,
	 * startup values are cached and published without events.
	 */
	private boolean startupevents = false;
	private boolean inputdiscovery = false;
	private boolean virtualdiscovery = false;
	private boolean outputdiscovery = true;
	/**
	 * When set, modulesDiscovery() publishes each detected module under <server>.detected.input or
	 * .output with its address and length.
	 */
	private boolean detectevents = false;

	/**
	 * When set, deviceStateWrite() leaves the pulse bits of id 241 output words set instead of
	 * writing them back to 0.
	 */
	private boolean disablemodhtpulsereset = false;
	
	/**
	 * -1 means the area is not polled; any other value is the highest virtual point, register or
	 * counter number handled, taken from the options.
	 */
	private int gwvirtuals = -1;
	private int gwregisters = -1;
	private int gwcounters = -1;
	
	/**
	 * Time of the last raw tool message. For one second afterwards the monitor loop sleeps longer,
	 * and writeRawMessageSynchronized() measures its reply timeout from this time.
	 */
	private long writeRawMessageTimeMillis = 0;
	/**
	 * State of logWriteError(): the start of the current ten-second window or five-minute silence,
	 * and how many errors were logged in it, with -1 meaning logging is silenced.
	 */
	private long commandErrorLogTimeMillis = 0;
	private long commandErrorLogCounter = 0;
	/**
	 * Tools mode state set by writeRawMessage(). A future time pauses polling until then, 0 means
	 * no pause, and -1 ends the monitor loop.
	 */
	private long toolsCommand = 0;
	/**
	 * Set when the gateway's id reply showed boot mode; the loop then only waits for the tools
	 * pause to lapse and quits.
	 */
	private boolean bootMode = false; 

	/**
	 * True only while monitor() runs discovery and the first polls, which makes ioWrite() publish
	 * through SystemState.ioWriteSynchronous.
	 */
	private boolean synchronousEvents;
    /**
     * Next time modulesFaultPolling() and faultPolling() may run. Each moves 10 seconds ahead only
     * after a successful poll, so a failed poll is retried on the next loop pass.
     */
    private long modulesFaultNextPollingTimestampMillis = 0;
    private long faultNextPollingTimestampMillis = 0;
    /**
     * Last published fault bits from faultPolling(); the starting -1 differs from any read value,
     * so the first read publishes both.
     */
    private int busFault = -1;
    private int moduleFault = -1;

	/**
	 * Runs the whole life of one gateway on the calling thread and returns only when ioThread.quit
	 * is set or tools mode becomes permanent. ioIndex selects this server's name, queue, ports and
	 * options in the Configuration lists. ioThread.heartbeat is refreshed after each successful
	 * poll.
	 */
	void monitor(int ioIndex, ioMonitor ioThread)
	{
		// Result of the latest poll of each area, kept across loop passes and reported together
		// when verbose logging is on.
		boolean pflagin, pflagout, pflagvirt, pflagreg, pflagcnt, pflagene, pflagfault;
		String errorlabel = null;
		
		pflagin = pflagout = pflagvirt = pflagreg = pflagcnt = pflagene = pflagfault = true; 
		
		// Must run before any Device is built, because Device constructors read the model from
		// ids.
		initializeIds();

		// Marks this server as not ready until the startup polls succeed.
		SystemState.ioServersInitializedSet(ioIndex, false);

		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		ioThread.dispatcher = false;
		
		// The comm setting may hold one or two port names separated by spaces, commas or
		// semicolons, so "a,b" gives main port a and failover port b. Any other number of tokens
		// leaves failover off.
		String sap[] = Configuration.ioServersComm.elementAt(ioIndex).trim().split("[ ,;]+");
		commPortMain = sap[0];
		commPortFailover = (sap.length == 2) ? sap[1] : null;
		commPort = commPortMain;
		
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

        // Options are comma separated key=value pairs, and a key without '=' counts as true, for
        // example "startupevents,registers=200".
        String sa[] = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        for (int i = 0; i < sa.length; i ++)
        {
			try
			{
				// Names the option being parsed when its parse can throw, so that the catch can
				// log which option was ignored.
				errorlabel = null;
				String sb[] = sa[i].split("=");
				String param = sb[0].trim().toLowerCase();
				String value = (sb.length == 1) ? "true" : sb[1].trim();
				
				if (param.equals("startupevents"))
					startupevents = value.equalsIgnoreCase("true");
				else
				if (param.equals("detectevents"))
					detectevents = value.equalsIgnoreCase("true");
				else      
				if (param.equals("toolspassword"))
					HTTPServer.registerContattoHook(serverName + ":" + value, this);
				else
				if (param.equals("inputdiscovery"))
					inputdiscovery = value.equalsIgnoreCase("true");
				else
				if (param.equals("virtualdiscovery"))
					virtualdiscovery = value.equalsIgnoreCase("true");
				else
				if (param.equals("outputdiscovery"))
					outputdiscovery = value.equalsIgnoreCase("true");
				else
				if (param.equals("disablemodhtpulsereset"))
					disablemodhtpulsereset = value.equalsIgnoreCase("true");
				else
				if (param.equals("virtualpoints"))
				{
					try
					{
						// Accepts 1 to 2032; a number outside that range is logged and keeps the
						// previous setting.
						int v = Integer.parseInt(value);
						if (v > 0 && v <= 2032)
							gwvirtuals = v;
						else
							raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
					}
					catch (Exception e)
					{
						// A value that is not a number enables all 2032 points when it is true and
						// turns polling off otherwise.
						gwvirtuals = (value.equalsIgnoreCase("true")) ? 2032 : -1;
					}
				}
				else
				if (param.equals("registers"))
				{
					try
					{
						// Accepts 0 to 1023; 0 still polls register 0.
						int r = Integer.parseInt(value);
						if (r >= 0 && r <= 1023)
							gwregisters = r;
						else
							raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
					}
					catch (Exception e)
					{
						// A non-numeric true selects registers 0 to 127, which is one memory
						// range.
						gwregisters = (value.equalsIgnoreCase("true")) ? 127 : -1;
					}
				}
				else
				if (param.equals("counters"))
				{
					try
					{
						int c = Integer.parseInt(value);
						if (c >= 0 && c <= 1023)
							gwcounters = c;
						else
							raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
					}
					catch (Exception e)
					{
						// A non-numeric true selects counters 0 to 127; anything else turns
						// counter polling off.
						gwcounters = (value.equalsIgnoreCase("true")) ? 127 : -1;
					}
				}
				else
				if (param.equals("powerdisplay"))
				{
					errorlabel = param;
					// A non-numeric value throws and is logged under this option's name.
					emPowerDisplayAddress = Integer.parseInt(value);
				}
				else
				if (param.equals("powersensivity"))
				{
					errorlabel = param;
					int v = Integer.parseInt(value);
					// Zero or negative goes through the same catch as a parse failure, keeping the
					// default of 50.
					if (v <= 0)
						throw new Exception();
					emPowerSensivity = v;
				}
				else
				if (param.equals("language"))
				{
					 // An unknown language code is ignored silently and keeps the previous row.
					 if (value.equalsIgnoreCase("en"))
						 language = 0;
					 else
					 if (value.equalsIgnoreCase("it"))
						 language = 1;
					 else
					 if (value.equalsIgnoreCase("fr"))
						 language = 2;
				}
			}	
			catch (Exception e)
			{
				// One bad option is logged and skipped; the options after it are still parsed.
				if (errorlabel == null)
					raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
				else
					raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + errorlabel + " ignored");
			}
        }

        // Any discovery option turns on the global topology discovery flag; ioWrite() reports
        // devices to SystemState.deviceSet only for the kinds whose flag is on.
        if (inputdiscovery || virtualdiscovery || outputdiscovery)
        	Configuration.systemtopoDiscovery = true;

        if (gwvirtuals != -1)
        	virtualData = new MemoryRange(0x902, 254);
        
        if (gwregisters != -1)
        {
        	// One 256-byte range per 128 registers, rounded up: 127 gives one range, 128 gives
        	// two, and 1023 gives eight ranges from 0x1000 to 0x1700.
        	int ranges = gwregisters/128;
        	registersData = new MemoryRange[ranges + 1];
        	for (int r = 0; r <= ranges; r++)
        		registersData[r] = new MemoryRange(0x1000+(r*256), 256);
        }
        
        if (gwcounters != -1)
        {
        	// Same layout as the registers, starting at 0x1800; 1023 counters end with the range
        	// at 0x1F00.
        	int ranges = gwcounters/128;
        	countersData = new MemoryRange[ranges + 1];
        	for (int r = 0; r <= ranges; r++)
        		countersData[r] = new MemoryRange(0x1800+(r*256), 256);
        }

        // Startup publishing is synchronous, so values from discovery and the first polls are
        // handled before the IOSTART events fire.
        synchronousEvents = true;

    	// A gateway in boot mode is not polled. toolsCommand is set five minutes ahead so the loop
    	// idles, and once toolsCommand no longer lies in the future the loop quits.
    	if (isInBootMode())
    	{
    		bootMode = true;
			toolsCommand = System.currentTimeMillis() + 300000L; 
    		raldabex.messageLog("ioMonitor - starting in boot mode [" + serverName + "]");
    	}
    	else
    		if (! modulesDiscovery())
    		{
    			raldabex.messageLog("ioMonitor - failed to initialize [" + serverName + "]");
    			ioThread.quit = true;
    		}
    		else
       		if (! inputPolling(startupevents) ||
    	   		! outputPolling(startupevents) ||
                ! modulesFaultPolling(startupevents) ||
    	   		(gwvirtuals != -1 && ! virtualPointsPolling(startupevents)) ||
    	   		(gwregisters != -1 && ! registersPolling(startupevents)) ||
    	   		(gwcounters != -1 && ! countersPolling(startupevents)))
    		{
    			ioThread.quit = true;
    		}
       		else
			{
				SystemState.ioWrite(serverName + ".connection", "online");
				SystemState.ioServersInitializedSet(ioIndex, true);
				try
				{
					userCode.IOStartupEvent(ioIndex);
				}
				catch (Exception e)
				{
					raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
				}
                // The first server fires IOSTART without a number while index 2 fires IOSTART2; a
                // second event carries the server name.
                if (ioIndex > 0)
    				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
                else
                	events.eventsExec("IOSTART", 0, 0, null);
                events.eventsExec("IOSTART" + serverName, 0, 0, null);
			}
    	
    	// Registration happens whether or not startup succeeded.
    	PluginsWrapper.register(serverName, 16, this);
    	
    	// From here on ioWrite() publishes asynchronously.
    	synchronousEvents = false;
	
		// A toolsCommand of -1, set by the permanent tools command, ends the loop just as a quit
		// request does.
		while (! ioThread.quit && toolsCommand != -1)
			try
			{
				long t = System.currentTimeMillis();
				
				// After raw tool traffic in the last second the loop slows to 600 ms per pass;
				// otherwise it sleeps 100 ms only when the heartbeat was refreshed less than 20 ms
				// ago.
				if (writeRawMessageTimeMillis + 1000 > t)
					Thread.sleep(600); 
				else 
					if (t < ioThread.heartbeat + 20)
						Thread.sleep(100);

				// While tools mode is active polling pauses, but the heartbeat keeps advancing.
				if (toolsCommand > t)
				{
					ioThread.heartbeat = t;
					Thread.sleep(1000);
					continue;
				}
				
				// Reached in boot mode only after the tools pause has lapsed.
				if (bootMode)
				{
					raldabex.messageLog("ioMonitor - leaving boot mode and restarting [" + serverName + "]");
					ioThread.quit = true;
					continue;
				}

				// Queued commands run here and again inside each poll between memory reads, so
				// writes do not wait for a whole polling pass.
				commandPolling();
				// The heartbeat advances when any one area polls successfully.
				if (inputRanges.size() > 0 && (pflagin=inputPolling(true)))
					ioThread.heartbeat = t;
				
				if (outputRanges.size() > 0 && (pflagout=outputPolling(true)))
					ioThread.heartbeat = t;
				
				if (gwvirtuals != -1 && (pflagvirt=virtualPointsPolling(true)))
					ioThread.heartbeat = t;
							
				if (gwregisters != -1 && (pflagreg=registersPolling(true)))
					ioThread.heartbeat = t;
				
				if (gwcounters != -1 && (pflagcnt=countersPolling(true)))
					ioThread.heartbeat = t;

				// Module faults and gateway fault bits are checked at most every 10 seconds.
				if (modulesFaultNextPollingTimestampMillis < t && (pflagfault=modulesFaultPolling(true)))
                    modulesFaultNextPollingTimestampMillis = t + 10000;
				
				if (faultNextPollingTimestampMillis < t && faultPolling(true))
                    faultNextPollingTimestampMillis = t + 10000;
				
				// errors logging
				
				if (Configuration.verboseLog)
				{
					if (! pflagin || ! pflagout || ! pflagvirt || ! pflagreg || ! pflagcnt || ! pflagene || ! pflagfault)
					{
						StringBuffer sb = new StringBuffer("ioMonitor - Error in thread loop [" + serverName + "] -");
						if (! pflagin) sb.append(" INPUT");
						if (! pflagout) sb.append(" OUTPUT");
						if (! pflagvirt) sb.append(" VIRTUAL");
						if (! pflagreg) sb.append(" REGISTERS");
						if (! pflagcnt) sb.append(" COUNTERS");
						if (! pflagene) sb.append(" ENERGY");
						if (! pflagfault) sb.append(" FAULT");
						raldabex.errorLog(sb.toString());
					}
				}
			}
			catch (Exception e)
			{				
				// Any exception escaping a pass ends the monitor, and the code after the loop
				// marks the server offline.
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getMessage());
				ioThread.quit = true;
			}

		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		SystemState.ioWrite(serverName + ".connection", "offline");
	}
			
	/**
	 * Sends frame code 121 carrying a module address, a channel and 16-bit state and mask words,
	 * and succeeds when the reply body is the single byte 0xFF. Byte 2 is the body length 6, bytes
	 * 3 to 8 are the fields with words big-endian, and bytes 9 and 10 hold the checksum. It makes
	 * up to six attempts, each after flushing pending input; after six failures it logs the frame
	 * and throws IOException.
	 */
	private synchronized void writeOutput(int channel, int address, int mask, int state) throws Exception 
	{
		// -- toggle output --
		byte[] data, command = {0x00, (byte) 121, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		
		// Example: channel 2, address 12, mask 0x0004 and state 0xFFFF give bytes 3 to 8 as 0C 02
		// FF FF 00 04.
		command[3] = (byte)(address & 0xFF);
		command[4] = (byte)(channel & 0xFF);
		command[5] = (byte)((state & 0xFF00) >>> 8);
		command[6] = (byte)(state & 0xFF);
		command[7] = (byte)((mask & 0xFF00) >>> 8);
		command[8] = (byte)(mask & 0xFF);

		for (int i = 0; i < 6; i++)
		{
			cksfiller(command);
			
			util.readCommBytes(commPort, 0);   // discard current not requested receive buffer
			if (util.writeCommBytes(commPort, command) == command.length)
			{
				// A missing reply, a longer body or any byte other than 0xFF closes the port
				// before the next attempt.
				if ((null == (data = read(121))) || (data.length != 1) ||	(data[0] != (byte) 0xFF))
					closeComm();					
				else
					return;
			}
			// Failover is tried once, after the fourth failed attempt, which leaves two attempts
			// on the other port.
			if (i == 3)
				failoverSwitch();
		}
		logWriteError(command);
		throw new IOException();
	}

	/**
	 * Sets one virtual point with frame code 120: a 16-bit point number and a 0 or 1 byte, so
	 * point 300 set on gives bytes 3 to 5 as 01 2C 01. It uses the same retry, failover and
	 * acknowledgement rules as writeOutput().
	 */
	private synchronized void writeVirtual(int address, boolean state) throws Exception 
	{
		// -- toggle virtual --
		byte[] data, command = {0x00, (byte) 120, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00};

		command[3] = (byte)((address & 0xFF00) >>> 8);
		command[4] = (byte)(address & 0xFF);
		command[5] = (byte)((state) ? 1 : 0);

		for (int i = 0; i < 6; i++)
		{
			cksfiller(command);

			util.readCommBytes(commPort, 0);   // discard current not requested receive buffer
			if (util.writeCommBytes(commPort, command) == command.length)
			{
				if ((null == (data = read(120))) || (data.length != 1) ||	(data[0] != (byte) 0xFF))
					closeComm();
				else
					return;
			}
			if (i == 3)
				failoverSwitch();
		}
		logWriteError(command);
		throw new IOException();
	}
	
	/**
	 * Writes one 16-bit register with frame code 126 into gateway RAM at registersData[0].from
	 * plus two bytes per register, so register 5 lands at 0x100A. A register above gwregisters
	 * returns without sending anything.
	 */
	private synchronized void writeRegister(int register, int state) throws Exception 
	{
		// -- write register --
		byte[] data, command = {0x00, (byte) 126, 0x06, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00};

		if (register <= gwregisters)
		{
			int address = registersData[0].from+(2*register); 

			// Byte 3, the top address byte, stays 0; byte 6 is fixed at 2, and the value goes
			// big-endian into bytes 7 and 8.
			command[4] = (byte)((address & 0xFF00) >>> 8);
			command[5] = (byte)(address & 0xFF);
			command[7] = (byte)((state & 0xFF00) >>> 8);
			command[8] = (byte)(state & 0xFF);

			for (int i = 0; i < 6; i++)
			{
				cksfiller(command);

				util.readCommBytes(commPort, 0);   // discard current not requested receive buffer
				if (util.writeCommBytes(commPort, command) == command.length)
				{
					if ((null == (data = read(126))) || (data.length != 1) ||	(data[0] != (byte) 0xFF))
						closeComm();
					else
						return;
				}
				if (i == 3)
					failoverSwitch();
			}
			logWriteError(command);
			throw new IOException();
		}
	}
	
	
	// Binary protocol: read/write from/to memory
	private synchronized void writeCounter(int address, int value) throws Exception
	{
		// value types: 0 ... FFFF
		boolean writeok = false;
		byte[] response;
		byte[] command = new byte[11];
		command[1] = (byte) 126;
		command[2] = (byte) 6;
		command[6] = (byte) 2;
		
		if (address <= gwcounters) {
			address = countersData[0].from + address * 2;
			command[4] = (byte) ((address & 0xFF00) >>> 8);
			command[5] = (byte) (address & 0xFF);
			command[7] = (byte) ((value & 0xFF00) >>> 8);
			command[8] = (byte) (value & 0xFF);
			
			for (int k = 0; k < 6; k++) {
				Contatto.cksfiller(command);
				util.readCommBytes(commPort, 0);
				if (util.writeCommBytes(commPort, command) == command.length) {
					response = read(126);
					if (response != null && response.length==1 && response[0] == (byte) 255) {
						writeok = true;
						break;
					} else {
						closeComm();
					}
				}
				if (k == 3)
					failoverSwitch();
			}
			if (!writeok) {
				logWriteError(command);
				throw new IOException();
			}
		}
	}
	
	
	/**
	 * Treats a 68-byte id reply whose first two bytes are zero as boot mode; a failed read or any
	 * other reply counts as normal mode.
	 */
	private boolean isInBootMode()
	{
		boolean resp = false;
		byte[] data = readId();

		if (data != null && data.length == 68 && data[0] == 0 && data[1] == 0) {
			resp = true;
		}
		return resp;
	}

	
	/**
	 * Sends frame code 112 with a two-byte body and returns the raw reply body, or null after six
	 * failed attempts. The checksum is filled once because the frame never changes; its bytes sum
	 * to 255, so the checksum bytes are FF 00.
	 */
	private synchronized byte[] readId()
	{
		byte[] response = null;
		byte[] data = new byte[7];

		data[1] = (byte) 112;
		data[2] = (byte) 2;
		data[3] = (byte) 73;
		data[4] = (byte) 68;

		Contatto.cksfiller(data);

		for (int k = 0; k < 6; k++) {
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, data) == data.length) {
				response = read(112);
				if (response != null)
					return response;
				else
					closeComm();
			}
			if (k == 3)
				failoverSwitch();
		}
		return null;
	}

	
	/**
	 * Reads gateway memory with frame code 127: a 24-bit address in bytes 3 to 5 and a one-byte
	 * length. A length of 256 is sent as 0 after masking, the same encoding read() uses for a
	 * 256-byte body. Returns the reply body, or null after six attempts with a port close after
	 * each and failover after the fourth.
	 */
	private synchronized byte[] readRAM(int address, int length)
	{
		boolean readok = false;
		byte[] response = null;
		byte[] command = new byte[9];
		command[1] = (byte) 127;
		command[2] = (byte) 4;
		command[3] = (byte) ((address & 0xFF0000) >>> 16);
		command[4] = (byte) ((address & 0xFF00) >>> 8);
		command[5] = (byte) (address & 0xFF);
		command[6] = (byte) (length & 0xFF);

		for (int k = 0; k < 6; k++) {
			Contatto.cksfiller(command);
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length) {
				response = read(127);
				if (response != null) {
					readok = true;
					break;
				} else
					closeComm();
			}
			if (k == 3)
				failoverSwitch();
		}
		if (readok) {
			return response;
		} else {
			return null;
		}
	}

	
	/**
	 * Same frame layout and retry rules as readRAM() with code 111; readModulesInfo() passes
	 * length 0 and indexes up to byte 252 of the reply.
	 */
	private synchronized byte[] readFLASH(int address, int length)
	{
		boolean readok = false;
		byte[] response = null;
		byte[] command = new byte[9];
		command[1] = (byte) 111;
		command[2] = (byte) 4;
		command[3] = (byte) ((address & 0xFF0000) >>> 16);
		command[4] = (byte) ((address & 0xFF00) >>> 8);
		command[5] = (byte) (address & 0xFF);
		command[6] = (byte) (length & 0xFF);

		for (int k = 0; k < 6; k++) {
			Contatto.cksfiller(command);
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length) {
				response = read(111);
				if (response != null) {
					readok = true;
					break;
				} else
					closeComm();
			}
			if (k == 3)
				failoverSwitch();
		}
		if (readok) {
			return response;
		} else {
			return null;
		}
	}

	
	/**
	 * Asks for a module's identity through frame code 96 with inner code 95. The module id goes in
	 * byte 5 with bit 0x80 set for output modules, so output address 5 is sent as 0x85. Returns
	 * the reply body or null.
	 */
	private synchronized byte[] readModuleID(int moduleid, boolean input)
	{
		byte[] response;
		byte[] command = new byte[8];
		command[1] = (byte) 96;
		command[2] = (byte) 3;
		command[3] = (byte) 95;
		command[4] = (byte) 1;
		if (input)
			command[5] = (byte) (moduleid & 0x7F);
		else
			command[5] = (byte) ((moduleid & 0x7F) | 0x80);
		
		for (int k = 0; k < 6; k++) {
			Contatto.cksfiller(command);
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length) {
				response = read(96);
				if (response != null) {
					return response;
				} else
					closeComm();
			}
			if (k == 3)
				failoverSwitch();
		}
		return null;
	}

	
	/**
	 * Reads up to 255 bytes of a module's own RAM through frame code 96 with inner code 82, with
	 * the module id, a 16-bit start and the length in bytes 5 to 8. The readers here expect five
	 * bytes before the data, so asking for 15 bytes gives a 20-byte body.
	 */
	private synchronized byte[] readModuleRAM(int moduleid, int from, int length)
	{
		byte[] response;
		byte[] command = new byte[11];
		command[1] = (byte) 96;
		command[2] = (byte) 6;
		command[3] = (byte) 82;
		command[4] = (byte) 4;
		command[5] = (byte) (moduleid & 0xFF);
		command[6] = (byte) ((from & 0xFF00) >>> 8);
		command[7] = (byte) (from & 0xFF);
		command[8] = (byte) (length & 0xFF);

		for (int k = 0; k < 6; k++) {
			Contatto.cksfiller(command);
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length) {
				response = read(96);
				if (response != null) {
					return response;
				} else
					closeComm();
			}
			if (k == 3)
				failoverSwitch();
		}
		return null;
	}

	
	/**
	 * Writes bytes into a module's RAM with inner code 83. The frame is 10 plus n bytes; byte 2
	 * counts the 5 plus n bytes after the header and byte 4 the 3 plus n bytes after it. Success
	 * needs a reply whose last byte is 0xFF. A reply without it is retried but does not count as
	 * an I/O failure, so failover happens only when no reply arrived at all. Each failed attempt
	 * and a success are followed by a 200 ms pause.
	 */
	private synchronized boolean writeModuleRAM(int moduleid, int from, byte[] data16)
	{
		byte[] command = new byte[10 + data16.length];
		boolean writeok = false;
		boolean iofail = true;
		command[1] = (byte) 96;
		command[2] = (byte) (5 + data16.length);
		command[3] = (byte) 83;
		command[4] = (byte) (3 + data16.length);
		command[5] = (byte) (moduleid & 0xFF);
		command[6] = (byte) ((from & 0xFF00) >>> 8);
		command[7] = (byte) (from & 0xFF);
		for (int i = 0; i < data16.length; i++) {
			command[8 + i] = data16[i];
		}

		for (int k = 0; k < 6; k++) {
			Contatto.cksfiller(command);
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length) {
				byte[] response = read(96);
				if (response != null) {
					iofail = false;
					if (response[response.length - 1] == (byte) 255) {
						writeok = true;
						break;
					}
				} else
					closeComm();
			}
			if (k == 3)
				if (iofail)
					failoverSwitch();
			try { Thread.sleep(200);
			} catch (Exception e) { }
		}
		if (!writeok) {
			logWriteError(command);
			return false;
		} else {
			try { Thread.sleep(200);
			} catch (Exception e) { }
			return true;
		}
	}

	
	/**
	 * Same frame and retry rules as writeModuleRAM() with inner code 81; used for module EEPROM
	 * settings such as setpoints, deltas, tags and masks.
	 */
	private synchronized boolean writeModuleEEPROM(int moduleid, int from, byte[] data16)
	{
		byte[] command = new byte[10 + data16.length];
		boolean writeok = false;
		boolean iofail = true;
		command[1] = (byte) 96;
		command[2] = (byte) (5 + data16.length);
		command[3] = (byte) 81;
		command[4] = (byte) (3 + data16.length);
		command[5] = (byte) (moduleid & 0xFF);
		command[6] = (byte) ((from & 0xFF00) >>> 8);
		command[7] = (byte) (from & 0xFF);
		for (int i = 0; i < data16.length; i++) {
			command[8 + i] = data16[i];
		}

		for (int k = 0; k < 6; k++) {
			Contatto.cksfiller(command);
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length) {
				byte[] response = read(96);
				if (response != null) {
					iofail = false;
					if (response[response.length - 1] == (byte) 255) {
						writeok = true;
						break;
					}
				} else
					closeComm();
			}
			if (k == 3)
				if (iofail)
					failoverSwitch();
			try { Thread.sleep(200);
			} catch (Exception e) { }
		}
		if (!writeok) {
			logWriteError(command);
			return false;
		} else {
			try { Thread.sleep(200);
			} catch (Exception e) { }
			return true;
		}
	}

	
	/**
	 * Same request as readModuleRAM() with inner code 80; replies carry five bytes before the
	 * data, so reading two bytes gives the 7-byte body that the setpoint readers check for.
	 */
	private synchronized byte[] readModuleEEPROM(int moduleid, int from, int length)
	{
		byte[] response;
		byte[] command = new byte[11];
		command[1] = (byte) 96;
		command[2] = (byte) 6;
		command[3] = (byte) 80;
		command[4] = (byte) 4;
		command[5] = (byte) (moduleid & 0xFF);
		command[6] = (byte) ((from & 0xFF00) >>> 8);
		command[7] = (byte) (from & 0xFF);
		command[8] = (byte) (length & 0xFF);

		for (int k = 0; k < 6; k++) {
			Contatto.cksfiller(command);
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length) {
				response = read(96);
				if (response != null) {
					return response;
				} else
					closeComm();
			}
			if (k == 3)
				failoverSwitch();
		}
		return null;
	}

	
	/**
	 * Like writeModuleEEPROM() with inner code 85, but the start address has 24 bits, so the frame
	 * is 11 plus n bytes with the data from byte 9.
	 */
	private synchronized boolean writeModuleExternalEEPROM(int moduleid, int from, byte[] data16)
	{
		byte[] command = new byte[11 + data16.length];
		boolean writeok = false;
		boolean iofail = true;
		command[0] = 0;
		command[1] = (byte) 96;
		command[2] = (byte) (6 + data16.length);
		command[3] = (byte) 85;
		command[4] = (byte) (4 + data16.length);
		command[5] = (byte) (moduleid & 0xFF);
		command[6] = (byte) ((from & 0xFF0000) >>> 16);
		command[7] = (byte) ((from & 0xFF00) >>> 8);
		command[8] = (byte) (from & 0xFF);
		for (int i = 0; i < data16.length; i++) {
			command[9 + i] = data16[i];
		}

		for (int k = 0; k < 6; k++) {
			Contatto.cksfiller(command);
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length) {
				byte[] response = read(96);
				if (response != null) {
					iofail = false;
					if (response[response.length - 1] == (byte) 255) {
						writeok = true;
						break;
					}
				} else
					closeComm();
			}
			if (k == 3)
				if (iofail)
					failoverSwitch();
			try { Thread.sleep(200);
			} catch (Exception e) { }
		}
		if (!writeok) {
			logWriteError(command);
			return false;
		} else {
			try { Thread.sleep(200);
			} catch (Exception e) { }
			return true;
		}
	}

	
	/**
	 * Like readModuleEEPROM() with inner code 84 and a 24-bit start; replies carry six bytes
	 * before the data, which is the length modEEPROMRead() checks for.
	 */
	private synchronized byte[] readModuleExternalEEPROM(int moduleid, int from, int length)
	{
		byte[] response;
		byte[] command = new byte[12];
		command[1] = (byte) 96;
		command[2] = (byte) 7;
		command[3] = (byte) 84;
		command[4] = (byte) 5;
		command[5] = (byte) (moduleid & 0xFF);
		command[6] = (byte) ((from & 0xFF0000) >>> 16);
		command[7] = (byte) ((from & 0xFF00) >>> 8);
		command[8] = (byte) (from & 0xFF);
		command[9] = (byte) (length & 0xFF);

		Contatto.cksfiller(command);
		for (int k = 0; k < 6; k++) {
			Contatto.cksfiller(command);
			util.readCommBytes(commPort, 0);
			if (util.writeCommBytes(commPort, command) == command.length) {
				response = read(96);
				if (response != null) {
					return response;
				} else
					closeComm();
			}
			if (k == 3)
				failoverSwitch();
		}
		return null;
	}
	
	
	/**
	 * Entry point for tool traffic that passes a complete frame and receives the raw reply frame,
	 * or null. A 6-byte frame whose bytes 1 and 2 are 64 and 1 is answered here and controls tools
	 * mode without reaching the bus; every other frame goes out unchanged through
	 * writeRawMessageSynchronized().
	 */
	byte[] writeRawMessage(byte[] data)
	{
		// check for tools start command
		if (data == null) {
			return null;
		}
		// The reply reuses the caller's address byte and puts 255 in byte 3 for a known
		// sub-command or 0 for an unknown one, then adds a checksum.
		if (data.length == 6 && data[1] == (byte) 64 && data[2] == (byte) 1) {
			byte[] resp = new byte[6];
			resp[0] = data[0];
			resp[1] = (byte) 64;
			resp[2] = (byte) 1;
			switch (data[3]) {
				case 1: // start tools mode
					toolsCommand = System.currentTimeMillis() + 300_000; // 5 minuti di timeout
					resp[3] = (byte) 255;
					break;
				case 2: // stop tools mode
					toolsCommand = 0;
					resp[3] = (byte) 255;
					break;
				case 3: // permanent tools mode
					// -1 also makes the monitor loop end at its next check.
					toolsCommand = -1;
					resp[3] = (byte) 255;
					break;
				default: // unrecognized command
					resp[3] = (byte) 0;
					break;
			}
			Contatto.cksfiller(resp);
			if (Configuration.verboseLog) {
				raldabex.messageLog("ioMonitor - Raw FXP-XT traffic: " + util.decodeHex(data) + " > " + (resp == null ? "NULL" : util.decodeHex(resp)) + " [" + serverName + "]");
			}
			return resp;
		}
		if (data.length == 9 && data[1] == (byte) 107 && data[2] == (byte) 4) {
			// this command needs a long timeout
			writeRawMessageTimeMillis = System.currentTimeMillis();
			return writeRawMessageSynchronized(data, true);
		}		
		// The time is stamped before the lock is taken, so the monitor loop slows down even while
		// this call waits for a poll to release the lock.
		writeRawMessageTimeMillis = System.currentTimeMillis();
		return writeRawMessageSynchronized(data, false);
	}
		
	
	/**
	 * Sends a raw frame and rebuilds the reply from a 3-byte header, the body whose length is in
	 * header byte 2, and two checksum bytes; the checksum is not verified, so the caller receives
	 * exactly what arrived. It keeps asking for a header until one arrives or the timeout passes,
	 * and a timeout or exception returns null.
	 */
	private synchronized byte[] writeRawMessageSynchronized(byte[] message, boolean longtimeout)
	{
		byte[] header;
		byte[] data;
		byte[] response;
		try {
			util.readCommBytes(commPort, 0);
			long t = System.currentTimeMillis();
			if (util.writeCommBytes(commPort, message) == message.length) {
				writeRawMessageTimeMillis = System.currentTimeMillis();
				while (true) {
					header = util.readCommBytes(commPort, 3);
					if (header != null && header.length == 3) {
						// we should now have a header of 3 bytes
						// header[2] holds the body length (0 means 256), followed by the 2 checksum bytes
						int bodylength = header[2] == (byte) 0 ? 256 + 2 : (header[2] & 0xFF) + 2;
						// Example: header byte 2 of 0x04 reads 6 more bytes, and 0x00 reads 258.
						data = util.readCommBytes(commPort, bodylength);
						response = Arrays.copyOf(header, header.length + data.length);
						System.arraycopy(data, 0, response, header.length, data.length);
						if (Configuration.verboseLog) {
							raldabex.messageLog("ioMonitor - Raw FXP-XT traffic [" + (System.currentTimeMillis() - t) + "ms]: " + util.decodeHex(message) + " > " + (response == null ? "NULL" : util.decodeHex(response)) + " [" + serverName + "]");
						}
						return response;
					}
					// The timeout counts from the moment the frame was written: 5 seconds, or 25
					// with longtimeout.
					if (System.currentTimeMillis() >= writeRawMessageTimeMillis + (longtimeout ? 25000 : 5000)) { // response timeout
						break;
					}
				}
				// timeout error
				if (Configuration.verboseLog) {
					raldabex.messageLog("ioMonitor - Raw FXP-XT traffic [" + (System.currentTimeMillis() - t) + "ms]: " + util.decodeHex(message) + " > ERROR " + (header == null ? "NULL" : util.decodeHex(header)) + " [" + serverName + "]");
				}
			}
		} catch (Exception e) {
			if (Configuration.verboseLog) {
				raldabex.messageLog("ioMonitor - Raw FXP-XT traffic: " + util.decodeHex(message) + " > Exception [" + serverName + "]");
			}
		}
		return null;
	}

	
	/**
	 * Toggles between the main and the failover port on each call, so a second call returns to the
	 * main port; without a failover port it does nothing.
	 */
	private void failoverSwitch()
	{
		if (commPortFailover != null) {
			if (commFailoverActive) {
				commFailoverActive = false;
				commPort = commPortMain;
				raldabex.errorLog("ioMonitor - failover warning [" + serverName + "] - switching to main port");
			} else {
				commFailoverActive = true;
				commPort = commPortFailover;
				raldabex.errorLog("ioMonitor - failover warning [" + serverName + "] - switching to failover port");
			}
		}
	}
	

	/**
	 * Closes the current port and waits 100 ms before the caller's next attempt; an interrupt only
	 * shortens the wait.
	 */
	private void closeComm()
	{
		util.closeComm(commPort);
		try { Thread.sleep(100); } catch (InterruptedException e) { }
	}
	

	/**
	 * Builds inputDevices or outputDevices from four 256-byte flash pages of 32 eight-byte entries
	 * each, covering addresses 0 to 127. Byte 0 of an entry is the module id. The module's length
	 * comes from the ids table, or from entry byte 2 for inputs and byte 4 for outputs when the
	 * table says 0. Channel count and vfail weight come from two bytes per address in the option
	 * blocks at 0xE800 and 0xE900. Any exception, including a null read, returns false.
	 */
	private boolean readModulesInfo(boolean input)
	{
		byte data[] = null;
		int flashbankoffset = 0;
		int addrjumpin = 0x47300;
		int factory = 0x100;
		int addrjumpout = 0x47700;
		int iolength = 1;
		int pagestartaddress = 0;
		int ch;
		int options;
		int vfailweight;
		try {
			// we need this data for learning number of channels of each module
			byte[] modeloptions1E8 = readRAM(0xE800, 0);
			byte[] modeloptions1E9 = readRAM(0xE900, 0);
			data = readRAM(0xD008, 2);
			// A first byte of 1 at 0xD008 adds 0x200000 to every page address; any other value
			// reads from the addresses as given.
			switch (readRAM(0xD008, 2)[0]) {
				case (byte) 1:
					flashbankoffset = 0x200000;
					break;
				default:
					flashbankoffset = 0x0;
					break;
			}
			for (int k = 0; k < 4; k++) {
				// Page k covers addresses 32k to 32k+31 at the base plus k times 0x100; input
				// tables start at 0x47300 and output tables at 0x47700.
				data = readFLASH((input ? addrjumpin : addrjumpout) + flashbankoffset + k * factory, 0);
				// a module may span the page boundary, so the next page starts after its last address
				for (int i = pagestartaddress; i < 32; i += iolength) {
					int addr = i + k * 32;
					int j = data[i * 8] & 0xFF;
					// Ids 0 and 255 mark empty entries and advance by one address.
					if (j > 0 && j < 255) {
						DeviceFeatures features = ids.get(j);
						if (features != null && features.model != null) {
							if (input) {
								iolength = features.inlength == 0 ? data[i * 8 + 2] & 0xFF : features.inlength;
								// Bits 6 and 7 of the odd option byte give 1 to 4 channels, so
								// 0x40 gives 2.
								ch = ((modeloptions1E8[addr * 2 + 1] >>> 6) & 0x3) + 1;
								// The weight is the low three bits of the odd option byte added to
								// the whole even byte.
								vfailweight = (modeloptions1E8[addr * 2 + 1] & 0x7) + (modeloptions1E8[addr * 2] & 0xFF);
							} else {
								iolength = features.outlength == 0 ? data[i * 8 + 4] & 0xFF : features.outlength;
								ch = ((modeloptions1E9[addr * 2 + 1] >>> 6) & 0x3) + 1;
								vfailweight = (modeloptions1E9[addr * 2 + 1] & 0x7) + (modeloptions1E9[addr * 2] & 0xFF);
							}
							switch (j) {
								case 80: //0x50: // FXP-xxx-TH
									if (input) {
										// Input modules of id 80 get options 2 when entry byte 4
										// is 2; deviceStateWrite() then decodes output pairs from
										// their input word.
										options = (data[i * 8 + 4] & 0xFF) == 2 ? 2 : 0;
									} else if (iolength == 1) {
										options = 1; // THAC-FXP-TH: only one analog channel
									} else if (addr == (data[i * 8 + 3] & 0xFF)) {
										// in FXP-TH/FXP-THAC slave modules the first outdevice (iolength=1) is a THAC, the next one is a PWM
										iolength = 1;
										options = 2;
									} else {
										// Any other output address of such a module becomes a
										// one-address device with options 3.
										iolength = 1;
										options = 3;
									}
									break;
								case 97: //0x61: // FXP-xxx-8u2
									options = 0;
									// Id 97 is always treated as one channel, whatever its option
									// byte says.
									ch = 1;
									break;
								default:
									options = 0;
									break;
							}
							if (input) {
								inputDevices.put(Integer.valueOf(addr), new Device(addr, j, options, input, iolength, ch, vfailweight));
							} else {
								outputDevices.put(Integer.valueOf(addr), new Device(addr, j, options, input, iolength, ch, vfailweight));
							}
						} else {
							// An unknown id is logged and skipped as one address.
							iolength = 1;
							raldabex.messageLog("ioMonitor - ignored " + (input ? "input" : "output") + " device: " + addr + " = ID:" + j + " [" + serverName + "]");
						}
					} else {
						iolength = 1;
					}
					// Example: a two-address module at index 31 makes the next page start at index
					// 1, skipping the address the module already covers.
					pagestartaddress = i + iolength > 32 ? i + iolength - 32 : 0;
				}
			}
			return true;
		} catch (Exception e2) {
			return false;
		}
	}

	//#############################################################################################
	//#	Energy Meters Functions																	#
	//#############################################################################################

	private boolean readEnergyMetersInfo(int device) {
		// Reads an energy meter's parameter layout from module EEPROM. A count of 1 to 5 sits at
		// EEPROM byte 1, followed by one 8-byte record per slot at 16 plus 8 times the slot, each
		// holding four little-endian 16-bit codes, one per channel; record bytes 14 01 at offsets
		// 5 and 6 give code 0x0114. It also resets the meter's partial energy table to nulls. Any
		// invalid reply returns false.
		try {
			byte[] data = readModuleEEPROM(device, 1, 1);
			// Replies must start with 0xD0 and echo the module address in byte 2; the count sits
			// in byte 5, after the five-byte header.
			if (data != null && data.length == 6 && data[0] == (byte)0xD0 && data[2] == (byte)device) {
				int size = data[5]; //number of parameters
				if (size > 0 && size < 6) {
					int[][] params = new int[5][4];
					for (int i=0; i<size; i++) {
						data = readModuleEEPROM(device, 16+i*8, 8);
						if (data == null || data.length != 13 || data[0] != (byte)0xD0 || data[2] != (byte)device) {
							if (Configuration.verboseLog) raldabex.errorLog("ioMonitor - error reading device configuration: "+device+" ["+serverName+"] - "+(data==null?"NULL":util.decodeHex(data)));
							return false;
						}
						for (int j=0; j<4; j++) {
							params[i][j] = (((int)(data[6+2*j])&0xFF)<<8)+(((int)(data[5+2*j])&0xFF));
						}	
					}
					emDevicesParams.put(device, params);
					Integer[][] pdata = new Integer[4][3];
					for (int i=0; i<4; i++) {
						for (int j=0; j<3; j++) {
							pdata[i][j] = null;
						}
					}
					emDevicesPartialData.put(device, pdata);
					return true;
				}
			}
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Publishes each meter's four energy totals once all three pieces of a kind have been read, as
	 * high word times 65536 plus low word plus the third piece divided by 1000; pieces 1, 10 and
	 * 500 give 65546.5. A kind still missing a piece is skipped, and ioWrite() drops totals that
	 * did not change.
	 */
	private void writeAllEnergyMetersPartialData(boolean events) {
		Integer address;
		Integer[][] pdata;
		final double factor = 65536.000;
		for (Enumeration<Integer> e = emDevicesPartialData.keys(); e.hasMoreElements(); ) {
			address = e.nextElement();
			pdata = emDevicesPartialData.get(address);
			if (pdata[0][0] != null && pdata[0][1] != null && pdata[0][2] != null) {//active en
				ioWrite(events, -1,  "i", address.intValue(), "energy.active", Double.toString((double)pdata[0][0].intValue()*factor+pdata[0][1].intValue()+((double)pdata[0][2].intValue()/1000)));
			}
			if (pdata[1][0] != null && pdata[1][1] != null && pdata[1][2] != null) {//negative active en
				ioWrite(events, -1,  "i", address.intValue(), "energy.activeneg", Double.toString((double)pdata[1][0].intValue()*factor+pdata[1][1].intValue()+((double)pdata[1][2].intValue()/1000)));
			}
			if (pdata[2][0] != null && pdata[2][1] != null && pdata[2][2] != null) {//reactive en
				ioWrite(events, -1,  "i", address.intValue(), "energy.reactive", Double.toString((double)pdata[2][0].intValue()*factor+pdata[2][1].intValue()+((double)pdata[2][2].intValue()/1000)));
			}
			if (pdata[3][0] != null && pdata[3][1] != null && pdata[3][2] != null) {//negative reactive en
				ioWrite(events, -1,  "i", address.intValue(), "energy.reactiveneg", Double.toString((double)pdata[3][0].intValue()*factor+pdata[3][1].intValue()+((double)pdata[3][2].intValue()/1000)));
			}		

		}
	}

	//#############################################################################################
	//#	DMX Functions																			#
	//#############################################################################################


	private boolean readDMXStatus(boolean events, int device) {
		// Reads the 64 channel levels of an id 0x61 output module from its RAM at 256 to 319 in
		// four 16-byte blocks. Each level is published as o<device>.<channel> and also kept as
		// that channel's memory value. When the module is listed in
		// Configuration.dmxServersDeviceId, the level also seeds SystemState at 1000 times the
		// list index plus the channel, so index 2, channel 17 gives 2017.
		byte[] data;
		// Adding 128 sets the same high bit that readModuleID() sets for output modules, since bus
		// addresses stay below 128.
		int address = device+128;
		int mem;
		try {
			for (int i=0; i<4; i++) {
				mem = 256+(16*i);
				data = readModuleRAM(address, mem, 16);
				// A block is used only when the reply starts with 0xD2 and echoes the module and
				// the block address; other blocks are skipped without failing.
				if (data != null && data[0] == (byte)0xD2 && data[2] == (byte)address && data[3] == (byte)((mem & 0xFF00)>>>8) && data[4] == (byte)(mem & 0x00FF)) {
					for (int x=0; x< 16; x++) {
						int ch = x+1+16*i;
						int level = ((int)data[x+5]&0xFF);
						ioStore("o", device, Integer.toString(ch)+".memory", Integer.toString(level));
						ioWrite(events, -1, "o", device, Integer.toString(ch), Integer.toString(level));
						int index = Configuration.dmxServersDeviceId.indexOf(serverName+"."+"o"+device);
						if (index != -1) {
							SystemState.dmxSetInit(1000*index+ch, level);
						}
					}
				}
			}
			return true;
		} catch (Exception e) {}
		return false;
	}

	//#############################################################################################
	//#	DALI Functions																			#
	//#############################################################################################

	private boolean readDALIStatus(boolean events, boolean init, int device, int channel, int channels) {
		byte[] data;
		int address = device+0x80;
		int mem;
		boolean connectedlights = false;
		try {
			for (int i=0; i<(channels == 4?2:4); i++) {
				mem = 256+((channels == 4?0x20:0x40)*(channel-1))+(16*i);
				data = readModuleRAM(address, mem, 16);
				if (data != null && data[0] == (byte)0xD2 && data[2] == (byte)address && data[3] == (byte)((mem & 0xFF00)>>>8) && data[4] == (byte)(mem & 0x00FF)) {
					for (int x=0; x< 16; x++) {
						int dalich = x+1+16*i;
						int level = ((int)data[x+5]&0xFF);
						// An empty slot only resets a lamp that was known before; any ordinary
						// level above 0 is also kept as the lamp's memory.
						switch (level)
						{
							case 0xFF: //empty dali channel
								String st = ioRead("o", channel, device, Integer.toString(dalich));
								if (st != null) ioWrite(events, 11,  "o", channel, device, Integer.toString(dalich), "unknown");
								break;
							case 0x81: //working dali channel without value
								connectedlights = true;
								ioWrite(events, 11,  "o", channel, device, Integer.toString(dalich), "unknown");
								break;
							case 0x80: //fault on dali channel
								connectedlights = true;
								ioWrite(events, 11,  "o", channel, device, Integer.toString(dalich), "fault");
								break;
							default: //working dali channel with value
								connectedlights = true;
								if (level > 0) ioStore("o", channel, device, Integer.toString(dalich)+".memory", Integer.toString(level));
								ioWrite(events, 11,  "o", channel, device, Integer.toString(dalich), (level==0?"off":Integer.toString(level)+"%"));
								break;
						} 
					}
				}
			}
			// At startup a line with any lamp present also sets its all entry to unknown.
			if (init && connectedlights) ioWrite(events, 11, "o", channel, device, "all", "unknown");
			return true;
		} catch (Exception e) {}
		return false;
	}

	//#############################################################################################
	//#	MODHT Functions																			#
	//#############################################################################################

	private boolean readMODHTTags(boolean events, int address, int reader) {
		// Reads the 15-byte tag of reader 0 from module RAM 0x110, or of reader 1 from 0x120, and
		// publishes it as hex under data.door or data.room; an all-zero tag is published as 0. A
		// reply other than 20 bytes returns false.
		try {
			byte[] tagdata = readModuleRAM(address, (reader==0?0x110:0x120), 15);
			if (tagdata != null && tagdata.length == 20) {
				String tagstring = util.decodeHex(Arrays.copyOfRange(tagdata, 5, 20));
				if (tagstring.equals("000000000000000000000000000000") == false) {
					ioWrite(events, -1, "i", address, (reader==0?"data.door":"data.room"), tagstring);
				} else ioWrite(events, -1, "i", address, (reader==0?"data.door":"data.room"), "0");
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	//#############################################################################################
	//#	Common Functions																		#
	//#############################################################################################

	private boolean ckscheck(int address, int code, int size, byte[] body, byte[] checksum) {
		// Receiving side of cksfiller(): it sums the address, code and size bytes and the body
		// into 16 bits and compares the sum with the inverted big-endian value in the two checksum
		// bytes.
		int cks = (0x00FF & address) + (0x00FF & code) + (0x00FF & size);
		for (int i=0; i<body.length; i++) {
			cks += (0x00FF & (int)body[i]);
			cks &= 0xFFFF;	
		}
		int c = (((int)(checksum[0])&0xff)<<8)+(((int)(checksum[1])&0xFF));
		c = ~c & 0xFFFF;
		if (cks == c) return true; else return false;
	}

	/**
	 * Fills the last two bytes of a frame with the bitwise inverse of the 16-bit sum of all
	 * earlier bytes, high byte first; bytes summing to 255 get FF 00. It must run after every
	 * other byte of the frame is set.
	 */
	private static void cksfiller(byte[] data) {
		int cks = 0;
		for (int i=0; i<data.length-2; i++) {
			cks += (0x00FF & (int)data[i]);
			cks &= 0xFFFF;	
		}
		cks = ~cks;
		cks = 0x0000FFFF & cks;
		data[data.length-2] = (byte)((cks & 0xFF00)>>>8);
		data[data.length-1] = (byte)(cks & 0x00FF);
	}

	/**
	 * Waits for the reply to the given code. It scans up to 1024 bytes for an address byte
	 * followed by the code byte, then reads the size byte (0 meaning 256), the body and two
	 * checksum bytes. It returns the body only if ckscheck() accepts it; a timeout, a short read
	 * or any exception gives null.
	 */
	private byte[] read(int command) {
		byte address = (byte)0;
		boolean waitforaddress = true;
		try {
			for (int i=0; i<1024; i++) {
				byte[] b = util.readCommBytes(commPort, 1);
				if (b == null || b.length != 1) return null;
				// Any byte other than the expected code becomes the new candidate address, so
				// stray bytes before the reply are skipped.
				if (waitforaddress) {
					address = b[0];
					waitforaddress = false;
				} else if ((byte)(command & 0xFF) == b[0]) break;
				else {
					address = b[0];
					waitforaddress = false;
				}
			}
			byte[] sizeheader = util.readCommBytes(commPort, 1);
			int size = sizeheader[0] == (byte)0 ? 256 : (sizeheader[0]&0xFF);
			byte[] body = util.readCommBytes(commPort, size);
			byte[] checksum = util.readCommBytes(commPort, 2);
			if (ckscheck(address, command, sizeheader[0], body, checksum) == true) {
				return body;
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Reads both module tables, logs each module, refines line counts of id 0x81 modules and reads
	 * the startup states of id 0x61, 0x81 and energy meter outputs. It then builds one input and
	 * one output MemoryRange per channel. Each range starts two bytes into its 0x100 block and
	 * holds two bytes per address up to the highest address any module occupies. Example: highest
	 * input address 10 and two channels give ranges at 0x0002 and 0x0102 of 20 bytes each.
	 */
	private boolean modulesDiscovery() {
		int maxInputAddress = 0;
		int maxOutputAddress = 0;
		int maxInputChannels = 0;
		int maxOutputChannels = 0;
		if (readModulesInfo(true) == false || readModulesInfo(false) == false) return false;
		for (Enumeration<Integer> e = inputDevices.keys(); e.hasMoreElements(); ) {
			Device device = inputDevices.get(e.nextElement());
			raldabex.messageLog("ioMonitor - detected input device: "+device.address+"/"+device.length+" = "+device.model+" ["+serverName+"]");
			if (detectevents) SystemState.ioWriteForced(serverName+".detected.input."+device.address+"."+device.length, device.model.toLowerCase());
			if (device.address + device.length - 1 > maxInputAddress) maxInputAddress = device.address + device.length - 1;
			if (device.id == 0x81) {//DALI module
				byte[] idData = readModuleID(device.address, false);
				if (idData != null && idData.length == 5) {
					// A low nibble of 6 or more in reply byte 3 gives 2 lines; a smaller value
					// gives 4.
					device.channels = (idData[3]&0x0F) >= 6 ? 2 : 4;
				}
			}
			if (device.channels > maxInputChannels) maxInputChannels = device.channels;
		}
		if (maxInputAddress > 0) {
			for (int i=0; i<maxInputChannels;i++) {
				inputRanges.add(new MemoryRange(i*0x100+0x0002, 2*maxInputAddress, i+1));
			}
		}
		for (Enumeration<Integer> e = outputDevices.keys(); e.hasMoreElements(); ) {
			Device device = outputDevices.get(e.nextElement());
			raldabex.messageLog("ioMonitor - detected output device: "+device.address+"/"+device.length+" = "+device.model+" ["+serverName+"]");
			if (detectevents) SystemState.ioWriteForced(serverName+".detected.output."+device.address+"."+device.length, device.model.toLowerCase());
			if (device.address + device.length - 1 > maxOutputAddress) maxOutputAddress = device.address + device.length - 1;
			if (device.id == 0x61) {//DMX Module
				// These startup reads publish with events only when startupevents is set.
				readDMXStatus(startupevents, device.address);
			} else if (device.id == 0x81) {//DALI module
				byte[] idData = readModuleID(device.address, false);
				if (idData != null && idData.length == 5) {
					device.channels = (idData[3]&0x0F) >= 6 ? 2 : 4;
				}
				for (int ch=1; ch<=device.channels; ch++) {
					readDALIStatus(startupevents, true, device.address, ch, device.channels);
				}
			} else if (device.id == 0x84 || device.id == 0xF6) {//energy meters
				// A meter whose layout cannot be read stays registered, but deviceStateWrite()
				// decodes none of its input words without the parameter table.
				if (readEnergyMetersInfo(device.address) == false) {
					raldabex.errorLog("ioMonitor - error reading device configuration: "+device.address+"/"+device.length+" = "+device.model+" ["+serverName+"]");
				}
			}
			if (device.channels > maxOutputChannels) maxOutputChannels = device.channels;
		}
		if (maxOutputAddress > 0) {
			for (int i=0; i<maxOutputChannels;i++) {
				outputRanges.add(new MemoryRange(i*0x100+0x0402, 2*maxOutputAddress, i+1));
			}
			return true;
		}
		return true;
	}

	/**
	 * Runs at most ten queued commands per call. Each item has the form name.port=value or
	 * name=value, split at the first dot and the first equals sign after it: "o12.3=on" calls
	 * deviceCommand("o12", "3", "on"), and "clock=sync" passes a null port. An exception is logged
	 * and ends the batch; items not yet taken stay queued for the next call.
	 */
	private void commandPolling() {
		int counter = 0;
		try {
			for (String item; counter++ < 10 && (item = ioqtx.poll()) != null;) {	
				int pointidx = item.indexOf('.');
				if (pointidx != -1) {
					int equalidx = item.indexOf('=', pointidx);
					deviceCommand(item.substring(0, pointidx), item.substring(pointidx+1, equalidx), item.substring(equalidx+1));
				} else {
					int equalidx = item.indexOf('=');
					deviceCommand(item.substring(0, equalidx), null, item.substring(equalidx+1));
				}
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in command polling [" + serverName + "] - " + e);
		}
	}

	/**
	 * Reads each input range and, when its bytes changed, decodes every input device with at least
	 * that many channels from the whole buffer, running queued commands before each read. It ends
	 * by publishing the energy totals assembled from the decoded words. A failed read returns
	 * false and leaves the remaining ranges for the next pass.
	 */
	private boolean inputPolling(boolean events) {
		MemoryRange range;
		// Indexed by channel minus one; there are at most four channels.
		byte[][] data = new byte[4][];
		try {
			for (int i=0; i<inputRanges.size(); i++) {
				commandPolling();
				range = inputRanges.elementAt(i);
				data[range.channel-1] = readRAM(range.from, range.size);
				if (data[range.channel-1] == null) return false;
				if (range.equalsCopy(data[range.channel-1]) == false) {
					for (Enumeration<Integer> e = inputDevices.keys(); e.hasMoreElements(); ) {
						Device device = inputDevices.get(e.nextElement());
						if (device.channels >= range.channel) {
							deviceStateWrite(events, true, device, range.channel, data[range.channel-1]);
						}
					}
				}
			}
			writeAllEnergyMetersPartialData(events);
			return true;
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Reads the 256-byte fault block and, only when it changed, publishes modulefault as 1 or 0
	 * for every known address. Inputs read their byte in the first half and outputs in the second
	 * half, testing bit 0x10, so output address 3 is read from byte 131. Address 0 is never
	 * reported, and a failed read throws inside equalsCopy() and returns false.
	 */
	private boolean modulesFaultPolling(boolean events) {
		try {
			byte[] data = readRAM(modulesFaultData.from, modulesFaultData.size);
			if (modulesFaultData.equalsCopy(data) == false) {
				for (int i=1; i< modulesFaultData.size/2; i++) {
					if (inputDevices.containsKey(i) == true) {
						StringBuffer sb = new StringBuffer(serverName);
						sb.append(".i");
						sb.append(i);
						sb.append(".modulefault");
						if (events) 
							SystemState.ioWrite(sb.toString(), (data[i]&0x10)>0?"1":"0");//0x10=module_fault
						else SystemState.ioWriteNoEvents(sb.toString(), (data[i]&0x10)>0?"1":"0");
					}
				}
				for (int i=1; i< modulesFaultData.size/2; i++) {
					if (outputDevices.containsKey(i) == true) {
						StringBuffer sb = new StringBuffer(serverName);
						sb.append(".o");
						sb.append(i);
						sb.append(".modulefault");
						if (events) 
							SystemState.ioWrite(sb.toString(), (data[i+modulesFaultData.size/2]&0x10)>0?"1":"0");//0x10=module_fault
						else SystemState.ioWriteNoEvents(sb.toString(), (data[i+modulesFaultData.size/2]&0x10)>0?"1":"0");
					}
				}
				return true;
			} else return true;//no changes for modules
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Decodes the 254-byte virtual block as 127 pairs of bytes holding 16 points each, with the
	 * second byte of a pair holding the lower eight. For the pair at index 2, bit 0 of byte 3 is
	 * point 17 and bit 0 of byte 2 is point 25. Decoding stops at gwvirtuals, and a reply of
	 * another length fails.
	 */
	private boolean virtualPointsPolling(boolean events) {
		byte[] data;
		try {
			commandPolling();
			data = readRAM(virtualData.from, virtualData.size);
			if (data != null && data.length == 254) {
				if (virtualData.equalsCopy(data) == false) {
					for (int i=0; i< data.length; i+=2) {
						for (int j=0; j<8; j++) {
							int v;
							if ((v = i*8+j+1) > gwvirtuals) return true;
							ioWrite(events, 1, "v", 0, Integer.toString(v), (data[i+1]&(1<<j)) > 0?"1":"0");
						}
						for (int j=0; j<8; j++) {
							int v;
							if ((v = i*8+j+9) > gwvirtuals) return true;
							ioWrite(events, 1, "v", 0, Integer.toString(v), (data[i]&(1<<j)) > 0?"1":"0");
						}
					}
				}
				return true;
			} else return false;
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Reads each 256-byte register range and, when it changed, publishes its 128 big-endian words
	 * as r0.<n>, where n is the range times 128 plus the index; word 3 of range 1 is register 131.
	 * Publishing stops after gwregisters, and any failed read returns false.
	 */
	private boolean registersPolling(boolean events) {
		byte[] data;

		try {
			for (int range = 0; range < registersData.length; range++) {
				commandPolling();

				data = readRAM(registersData[range].from, registersData[range].size);

				if (data == null || data.length != 256) {
					return false;
				}
				if (!registersData[range].equalsCopy(data)) {
					for (int i = 0; i < 128; i++) {
						int r = (range * 128 + i);
						if (r > gwregisters) {
							return true;
						}
						ioWrite(events, 1, "r", 0, Integer.toString(r), Integer.toString(((data[2 * i] & 0xff) << 8) + (data[2 * i + 1] & 0xff)));
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Same as registersPolling() for the counter ranges, published as c0.<n>.
	 */
	private boolean countersPolling(boolean events) {
		byte[] data;
		try {
			for (int range = 0; range < countersData.length; range++) {
				commandPolling();

				data = readRAM(countersData[range].from, countersData[range].size);

				if (data == null || data.length != 256) {
					return false;
				}
				if (!countersData[range].equalsCopy(data)) {
					for (int i = 0; i < 128; i++) {
						int r = (range * 128 + i);
						if (r > gwcounters) {
							return true;
						}
						ioWrite(events, 1, "c", 0, Integer.toString(r), Integer.toString(((data[2 * i] & 0xff) << 8) + (data[2 * i + 1] & 0xff)));
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Reads two status bytes at 0x9fc and publishes bit 1 of the second byte as busfault and bit 0
	 * as modulefault, each only when it differs from the last published value.
	 */
	private boolean faultPolling(boolean events) {
		int newBusFault = -1;
		int newModuleFault = -1;

		try {
			byte[] data = readRAM(0x9fc, 2);
			if (data == null || data.length != 2) {
				return false;
			}

			newBusFault = (data[1] & 2) >> 1;
			newModuleFault = data[1] & 1;

			if (newBusFault != busFault) {
				busFault = newBusFault;
				SystemState.ioWrite(serverName + ".busfault", Integer.toString(busFault));
			}

			if (newModuleFault != moduleFault) {
				moduleFault = newModuleFault;
				SystemState.ioWrite(serverName + ".modulefault", Integer.toString(moduleFault));
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Output counterpart of inputPolling(): each changed output range is decoded for every output
	 * device with enough channels; no energy totals are written here.
	 */
	private boolean outputPolling(boolean events) {
		int device;
		byte[] data[] = new byte[4][];

		try {
			for (int i = 0; i < outputRanges.size(); i++) {
				commandPolling();

				MemoryRange range = outputRanges.elementAt(i);
				data[range.channel - 1] = readRAM(range.from, range.size);
				if (data[range.channel - 1] == null) {
					return false;
				}

				if (!range.equalsCopy(data[range.channel - 1])) {
					Enumeration<Integer> e = outputDevices.keys();
					while (e.hasMoreElements()) {
						device = e.nextElement().intValue();
						Device d = outputDevices.get(device);
						if (d.channels >= range.channel) {
							deviceStateWrite(events, false, d, range.channel, data[range.channel - 1]);
						}
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the 14-byte clock block at 0xF00, whose odd bytes 1, 3, 5, 9, 11 and 13 hold the BCD
	 * hour, minute, second, day, month and two-digit year; the month is lowered by one for
	 * Calendar. A failed read returns null because indexing the null reply throws.
	 */
	private Date readClock() {

		Date date = null;
		Calendar cal = Calendar.getInstance();

		try {
			byte[] d = readRAM(0xf00, 14);
			cal.clear();
			cal.set(2000 + util.decodeBCD(d[13]), util.decodeBCD(d[11]) - 1, util.decodeBCD(d[9]), util.decodeBCD(d[1]), util.decodeBCD(d[3]),
					util.decodeBCD(d[5]));
			date = cal.getTime();
		} catch (Exception e) {
		}

		return date;
	}

	/**
	 * Writes the current local time into the same block with code 126: bytes 3 to 5 hold the
	 * address 0x000F00, byte 6 the length 14, and the data starts at byte 7, so command[8] lands
	 * on block byte 1 and the layout matches readClock(). The weekday goes into block byte 7 with
	 * Sunday as 0. Retry and failover follow writeOutput(), ending in IOException.
	 */
	private synchronized void writeClock() throws Exception{
		byte[] command = { 0, 126, 18, 0, 15, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0 };
		Calendar cal = Calendar.getInstance();

		command[8] = util.encodeBCD(cal.get(Calendar.HOUR_OF_DAY));
		command[10] = util.encodeBCD(cal.get(Calendar.MINUTE));
		command[12] = util.encodeBCD(cal.get(Calendar.SECOND));
		command[14] = util.encodeBCD(cal.get(Calendar.DAY_OF_WEEK) - 1);
		command[16] = util.encodeBCD(cal.get(Calendar.DAY_OF_MONTH));
		command[18] = util.encodeBCD(cal.get(Calendar.MONTH) + 1);
		command[20] = util.encodeBCD(cal.get(Calendar.YEAR) - 2000);

		byte[] data;
		for (int i = 0; i < 6; i++) {
			cksfiller(command);
			util.readCommBytes(commPort, 0);

			if (util.writeCommBytes(commPort, command) == command.length) {
				data = read(command[1]);
				if (data != null && data.length == 1 && data[0] == (byte) 0xff) {
					return;
				}
				closeComm();
			}
			if (i == 3) {
				failoverSwitch();
			}
		}
		throw new IOException();
	}

	/**
	 * Rate-limits write error logging. Within a ten-second window started by its first error, up
	 * to 50 frames are logged; the next error silences logging for five minutes with one notice,
	 * and the first error after that starts a new window. An error more than ten seconds after the
	 * window start also starts a new window.
	 */
	private void logWriteError(byte[] data) {
		long now = System.currentTimeMillis();

		if (commandErrorLogCounter == -1) {
			if (commandErrorLogTimeMillis < now - 300000) {
				commandErrorLogTimeMillis = now;
				commandErrorLogCounter = 1;
			} else {
				return;
			}
		} else if (commandErrorLogCounter >= 50) {
			commandErrorLogTimeMillis = now;
			commandErrorLogCounter = -1;
			raldabex.errorLog("ioMonitor - Command Error: Too many errors, log disabled for 5 minutes [" + serverName + "]");
			return;
		} else if (commandErrorLogTimeMillis < now - 10000) {
			commandErrorLogTimeMillis = now;
			commandErrorLogCounter = 1;
		} else {
			commandErrorLogCounter++;
		}
		raldabex.errorLog("ioMonitor - Command Error: " + util.decodeHex(data) + " [" + serverName + "]");
	}

	/**
	 * Handles keypad commands for output modules whose model is the one registered for id 0xF4,
	 * 0xF3 or 0x82, by reading and setting SystemState values instead of sending frames. id is
	 * split at dots into the address and a path such as setpoint.temp.up or mode. Temperature
	 * steps snap to a multiple of 5 and move by 5; unknown modules, malformed ids and parse errors
	 * are ignored, and the result is always empty.
	 */
	public String keypad(String id) {
		
		id = id.toLowerCase();
		try {
			String sa[] = id.split("[.]+");
			int address = Integer.parseInt(sa[0]);
			
			if (outputDevices.containsKey(address)) {
				Device device = outputDevices.get(address);
				
				if (device.model.equals("CLIMA2")) {
					if (sa[1].equals("setpoint")) {
						if (sa[2].equals("temp")) {
							// Example: 213 snaps to 210, so up gives 215 and down gives 205;
							// results outside 0 to 400 are dropped.
							int s = Integer.parseInt(SystemState.ioGet(serverName + ".o" + sa[0] + ".setpoint.temp"));
							if (sa[3].equals("up") || sa[3].equals("+")) {
								int v = (s / 5 + 1) * 5;
								if (v >= 0 && v <= 400) {
									SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint.temp", Integer.toString(v));
								}
							} else if (sa[3].equals("down") || sa[3].equals("-")) {
								int v = (s / 5 - 1) * 5;
								if (v >= 0 && v <= 400) {
									SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint.temp", Integer.toString(v));
								}
							} else {
								int v = Integer.parseInt(sa[3]);
								if (v >= 0 && v <= 400) {
									SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint.temp", Integer.toString(v));
								}
							}
						} else if (sa[2].equals("mode")) {
							// Without a value the on or off state of the i side is toggled onto
							// the o side; a fourth part is written as given.
							if (sa.length == 3) {
								if ("on".equals(SystemState.ioGet(serverName + ".i" + sa[0]))) {
									SystemState.ioSet(serverName + ".o" + sa[0], "off");
								} else if ("off".equals(SystemState.ioGet(serverName + ".i" + sa[0]))) {
									SystemState.ioSet(serverName + ".o" + sa[0], "on");
								}
							} else if (sa.length == 4) {
								SystemState.ioSet(serverName + ".o" + sa[0], sa[3]);
							}
						}
					} else if (sa[1].equals("mode")) {
						// Mode toggles between summer and winter; any other current value leaves
						// it unchanged.
						if (sa.length == 2) {
							if ("summer".equals(SystemState.ioGet(serverName + ".i" + sa[0] + ".mode"))) {
								SystemState.ioSet(serverName + ".o" + sa[0] + ".mode", "winter");
							} else if ("winter".equals(SystemState.ioGet(serverName + ".i" + sa[0] + ".mode"))) {
								SystemState.ioSet(serverName + ".o" + sa[0] + ".mode", "summer");
							}
						} else {
							SystemState.ioSet(serverName + ".o" + sa[0] + "." + sa[1], sa[2]);
						}
					} else if (sa[1].equals("on") || sa[1].equals("off")) {
						SystemState.ioSet(serverName + ".o" + sa[0], sa[1]);
					}
				} else if (device.model.equals("MODCL")) {
					if (sa[1].equals("setpoint")) {
						if (sa[2].equals("temp")) {
							if (sa.length == 4) {
								// With four parts the step applies to the active setpoint slot,
								// with off or 0 treated as man; the result always goes to the man
								// slot and switches the setpoint to man. The range here is 100 to
								// 355.
								String setpoint = SystemState.ioGet(serverName + ".i" + sa[0] + ".setpoint");
								if (setpoint.equals("off") || setpoint.equals("0")) {
									setpoint = "man";
								}
								
								int s = Integer.parseInt(SystemState.ioGet(serverName + ".o" + sa[0] + ".setpoint.temp." + setpoint));
								
								if (sa[3].equals("up")) {
									int v = (s / 5 + 1) * 5;
									if (v >= 100 && v <= 355) {
										SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint.temp." + "man", Integer.toString(v));
										SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint", "man");
									}
								} else if (sa[3].equals("down")) {
									int v = (s / 5 - 1) * 5;
									if (v >= 100 && v <= 355) {
										SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint.temp." + "man", Integer.toString(v));
										SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint", "man");
									}
								}
							} else {
								// With five parts sa[3] names the slot; the man slot takes any
								// value in range, while numbered slots need checkSetpointsSorted()
								// to keep them in order.
								int s = Integer.parseInt(SystemState.ioGet(serverName + ".o" + sa[0] + ".setpoint.temp." + sa[3]));
								int v = 0;
								if (sa[4].equals("up") || sa[4].equals("+")) {
									v = (s / 5 + 1) * 5;
								} else if (sa[4].equals("down") || sa[4].equals("-")) {
									v = (s / 5 - 1) * 5;
								} else {
									v = Integer.parseInt(sa[4]);
								}
								if (v >= 100 && v <= 355) {
									if ("man".equals(sa[3])) {
										SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint.temp." + "man", Integer.toString(v));
									} else if (checkSetpointsSorted(Integer.parseInt(sa[0]), Integer.parseInt(sa[3]), v)) {
										SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint.temp." + sa[3], Integer.toString(v));
									}
								}
							}
						} else if (sa[2].equals("mode")) {
							// Without a value the setpoint mode cycles man to off, auto to man and
							// off to auto.
							if (sa.length == 3) {
								if ("man".equals(SystemState.ioGet(serverName + ".i" + sa[0] + ".setpoint.mode"))) {
									SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint.mode", "off");
								} else if ("auto".equals(SystemState.ioGet(serverName + ".i" + sa[0] + ".setpoint.mode"))) {
									SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint.mode", "man");
								} else if ("off".equals(SystemState.ioGet(serverName + ".i" + sa[0] + ".setpoint.mode"))) {
									SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint.mode", "auto");
								}
							} else if (sa.length == 4) {
								SystemState.ioSet(serverName + ".o" + sa[0] + ".setpoint.mode", sa[3]);
							}
						} else {
							SystemState.ioSet(serverName + ".o" + sa[0] + "." + sa[1], sa[2]);
						}
					} else if (sa[1].equals("mode")) {
						if (sa.length == 2) {
							if ("summer".equals(SystemState.ioGet(serverName + ".i" + sa[0] + ".mode"))) {
								SystemState.ioSet(serverName + ".o" + sa[0] + ".mode", "winter");
							} else if ("winter".equals(SystemState.ioGet(serverName + ".i" + sa[0] + ".mode"))) {
								SystemState.ioSet(serverName + ".o" + sa[0] + ".mode", "summer");
							}
						} else {
							SystemState.ioSet(serverName + ".o" + sa[0] + "." + sa[1], sa[2]);
						}
					}
				} else if (device.model.equals("MOD4TP")) {
					// For this model only address.name.value is handled, setting
					// o<address>.<name>.
					if (sa.length == 3) {
						SystemState.ioSet(serverName + ".o" + sa[0] + "." + sa[1], sa[2]);
					}
				}
			}
		} catch (Exception ee) {
		}
		
		return "";
	}
	
	/**
	 * Keeps slots 1 < 2 < 3 strictly ordered using the current output values; with slots 200, 220
	 * and 240, a new slot 2 of 230 passes and 250 fails. A missing or unparsable neighbour makes
	 * the check pass, and slots other than 1 to 3 fail.
	 */
	private boolean checkSetpointsSorted(int address, int setpoint, int newvalue) {
		try {
			switch (setpoint) {
			case 1:
				if (newvalue < Integer.parseInt(SystemState.ioGet(serverName + ".o" + address + ".setpoint.temp.2"))) {
					return true;
				}
				return false;
			case 2:
				if (newvalue > Integer.parseInt(SystemState.ioGet(serverName + ".o" + address + ".setpoint.temp.1"))
						&& newvalue < Integer.parseInt(SystemState.ioGet(serverName + ".o" + address + ".setpoint.temp.3"))) {
					return true;
				}
				return false;
			case 3:
				if (newvalue > Integer.parseInt(SystemState.ioGet(serverName + ".o" + address + ".setpoint.temp.2"))) {
					return true;
				}
				return false;
			default:
				return false;
			}
		} catch (Exception ee) {
			return true;
		}
		
	}

	// Send a device command message
	private void deviceCommand(String deviceName, String portName, String value)
			throws Exception {
		// gateway virtual
		if (deviceName.equalsIgnoreCase("v0")) {
			// Virtual points 1 to gwvirtuals accept 1 or on and 0 or off; other values and
			// out-of-range numbers are ignored.
			int port = Integer.parseInt(portName);
			if (port > 0 && port <= gwvirtuals) {
				// only virtual write is supported
				if (value.equals("1") || value.equalsIgnoreCase("on"))
					writeVirtual(port, true);
				else if (value.equals("0") || value.equalsIgnoreCase("off"))
					writeVirtual(port, false);
			}
			return;
		}

		// gateway register
		if (deviceName.equalsIgnoreCase("r0")) {
			// Register numbers 0 to gwregisters accept any integer, of which only the low 16 bits
			// are sent.
			int port = Integer.parseInt(portName);
			if (port >= 0 && port <= gwregisters) {
				// only register write is supported
				writeRegister(port, Integer.parseInt(value));
			}
			return;
		}

		// gateway counter
		if (deviceName.equalsIgnoreCase("c0")) {
			// Counter numbers 0 to gwcounters accept any integer, of which only the low 16 bits
			// are sent.
			int port = Integer.parseInt(portName);
			if (port >= 0 && port <= gwcounters) {
				// only counter write is supported
				writeCounter(port, Integer.parseInt(value));
			}
			return;
		}

		// gateway clock
		if (deviceName.equalsIgnoreCase("clock")) {
			// read clock
			if (value.equalsIgnoreCase("read")) {
				// The reading also publishes clock.delta, the gateway time minus local time in
				// whole seconds; a failed read throws to commandPolling().
				Date d = readClock();
				if (d == null)
					throw new IOException();
				SystemState.ioWrite(serverName + ".clock",
						(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(d));
				SystemState.ioWrite(serverName + ".clock.delta",
						Long.toString((d.getTime() - System
								.currentTimeMillis()) / 1000));
			}
			// sync clock
			else if (value.equalsIgnoreCase("sync")) {
				// Sync writes local time and reads it back, so clock and clock.delta show the
				// result.
				writeClock();
				Date d = readClock();
				if (d == null)
					throw new IOException();
				SystemState.ioWrite(serverName + ".clock",
						(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(d));
				SystemState.ioWrite(serverName + ".clock.delta",
						Long.toString((d.getTime() - System
								.currentTimeMillis()) / 1000));
			}
			return;
		}

		// get module address and data
		int address = Integer.parseInt(deviceName.substring(1));

		// input device commands
		if (inputDevices.containsKey(address)) {
			// The prefix letter is dropped, so i5 and o5 both mean address 5. Input devices are
			// tried first, and an address present in both tables goes through both blocks unless
			// the input block returns.
			Device device = inputDevices.get(address);
			switch (device.id) {
			case 248:
				if (portName.equalsIgnoreCase("write")) {
					// Exactly 30 hex characters give 15 bytes, written into module RAM 0x120
					// followed by a zero byte; the outcome is echoed as o<address>.write.
					if (value.length() == 30) {
						byte[] bytea = new byte[16];
						for (int i = 0; i < 15; i++)
							bytea[i] = (byte) Integer.parseInt(value.substring(
									i * 2, (i + 1) * 2), 16);
						if (writeModuleRAM(address, 0x120, bytea))
							ioWrite(true, -1, "o", device.address, "write",
									value.toUpperCase());
						else
							ioWrite(true, -1, "o", device.address, "write",
									"error");
					}
					return;
				}
				break;
			default:
				break;
			}
		}

		// output device commands
		if (outputDevices.containsKey(address)) {
			Device device = outputDevices.get(address);
			switch (device.id) {
			case 0x22:
				// temperature
				if (portName.equalsIgnoreCase("temp")) {
					// Temperature is sent offset by 2730, so 215 becomes 2945; off sends 0, which
					// deviceStateWrite() reads back as off.
					int level = value.equalsIgnoreCase("off") ? 0
							: (2730 + Integer.parseInt(value));
					if (level >= 0)
						writeOutput(1, address, 65535, level);
				}
				// lux
				else if (portName.equalsIgnoreCase("lux")) {
					int level = value.equalsIgnoreCase("off") ? 0 : Integer
							.parseInt(value);
					if (level >= 0)
						writeOutput(2, address, 65535, level);
				}
				// wind
				else if (portName.equalsIgnoreCase("wind")) {
					int level = value.equalsIgnoreCase("off") ? 0 : Integer
							.parseInt(value);
					if (level >= 0)
						writeOutput(3, address, 65535, level);
				}
				break;

			case 0x23:
				// dew point
				if (portName.equalsIgnoreCase("dewpoint.1")) {
					int level = 2730 + Integer.parseInt(value);
					if (level >= 0)
						writeOutput(1, address, 65535, level);
				} else if (portName.equalsIgnoreCase("dewpoint.2")) {
					int level = 2730 + Integer.parseInt(value);
					if (level >= 0)
						writeOutput(2, address, 65535, level);
				}
				break;

			case 0x28:
			case 0x29:
			case 0x2a:
			case 0x59: {
				// relay or button command
				int port = Integer.parseInt(portName);
				// Port n selects bit n-1 of the mask, with state all ones for on and 0 for off;
				// port 3 on sends mask 0x0004 and state 0xFFFF.
				if (port > 0 && port < 9) {
					if (value.equals("1") || value.equalsIgnoreCase("on"))
						writeOutput(1, address, 1 << (port - 1), 65535);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 1 << (port - 1), 0);
				}
				break;
			}

			case 0x2b:
			case 0x2c:
				// brightness in percents
				if (value.endsWith("%")) {
					// The percent is truncated to an integer and scaled to 0..255, so 50% gives
					// 255*50/100 = 127; the ratio 1/2 also gives 127.
					int level = 255 * (int) Double.parseDouble(value.substring(0,
							value.length() - 1)) / 100;
					if (level >= 0 && level <= 255)
						writeOutput(1, address, 255, level);
				}
				// brightness in ratio
				else {
					int index;
					if ((index = value.indexOf('/')) > 0) {
						int level = (int) (255.0
								* Double.parseDouble(value.substring(0, index)) / Double
									.parseDouble(value.substring(index + 1)));
						if (level >= 0 && level <= 255)
							writeOutput(1, address, 255, level);
					}
					// brightness in steps of 0..255
					else {
						int level = (int) Double.parseDouble(value);
						if (level >= 0 && level <= 255)
							writeOutput(1, address, 255, level);
					}
				}
				break;

			case 0x31:
				// setpoint
				if (portName.equalsIgnoreCase("setpoint")) {
					// Each field has its own channel: setpoint 1, preset 2, delay 3, and the flag
					// bits below on channel 4, matching the id 49 decode in deviceStateWrite().
					int level = (int) Double.parseDouble(value);
					if (level >= 0 && level <= 1000)
						writeOutput(1, address, 65535, level);
				} else if (portName.equalsIgnoreCase("preset")) {
					int level = (int) Double.parseDouble(value);
					if (level >= 0 && level <= 100)
						writeOutput(2, address, 65535, level);
				} else if (portName.equalsIgnoreCase("delay")) {
					int level = (int) Double.parseDouble(value);
					if (level >= 0 && level <= 65535)
						writeOutput(3, address, 65535, level);
				} else if (portName.equalsIgnoreCase("mode")) {
					if (value.equalsIgnoreCase("auto"))
						writeOutput(4, address, 1, 1);
					else if (value.equalsIgnoreCase("man"))
						writeOutput(4, address, 1, 0);
				}
				// instant reset
				else if (portName.equalsIgnoreCase("in.reset")) {
					if (value.equals("1")) {
						writeOutput(4, address, 2, 2);
					} else if (value.equals("0")) {
						writeOutput(4, address, 2, 0);
					}
				}
				// reset on mode change
				else if (portName.equalsIgnoreCase("mode.reset")) {
					if (value.equals("1")) {
						writeOutput(4, address, 4, 4);
					} else if (value.equals("0")) {
						writeOutput(4, address, 4, 0);
					}
				}
				// full reset
				else if (portName.equalsIgnoreCase("full.reset")) {
					if (value.equals("1")) {
						writeOutput(4, address, 8, 8);
					} else if (value.equals("0")) {
						writeOutput(4, address, 8, 0);
					}
				}
				// relay V
				else if (portName.equalsIgnoreCase("v")) {
					if (value.equals("1")) {
						writeOutput(4, address, 16, 16);
					} else if (value.equals("0")) {
						writeOutput(4, address, 16, 0);
					}
				}
				// disable inputs
				else if (portName.equalsIgnoreCase("in.disable")) {
					if (value.equals("1")) {
						writeOutput(4, address, 32, 32);
					} else if (value.equals("0")) {
						writeOutput(4, address, 32, 0);
					}
				}
				// presence
				else if (portName.equalsIgnoreCase("presence")) {
					if (value.equals("1")) {
						writeOutput(4, address, 64, 64);
					} else if (value.equals("0")) {
						writeOutput(4, address, 64, 0);
					}
				}
				break;

			case 0x50: {
				int port = Integer.parseInt(portName);
				// options is 1, 2 or 3 as set by readModulesInfo(); any other value sends nothing.
				switch (device.options) {
				// switch mode
				case 1:
					if (port >= 1 && port <= 4) {
						// relay or button command
						if (value.equals("1") || value.equalsIgnoreCase("on"))
							writeOutput(1, address, 1 << (port - 1), 65535);
						else if (value.equals("0")
								|| value.equalsIgnoreCase("off"))
							writeOutput(1, address, 1 << (port - 1), 0);
					}
					break;
				// relay mode
				case 2:
					// relay driver mode (1-4)
					if (SystemState.deviceFunctionGet(serverName + ".o" + address + ".1") == 1) {
						if (port >= 1 && port <= 4) {
							// external/simulated button command
							if (value.equals("1")
									|| value.equalsIgnoreCase("on"))
								writeOutput(1, address, 1 << (port - 1), 65535);
							else if (value.equals("0")
									|| value.equalsIgnoreCase("off"))
								writeOutput(1, address, 1 << (port - 1), 0);
						}
					}
					// binding mode (1)
					else if (port == 1) {
						if (value.equalsIgnoreCase("stop")
								|| value.equalsIgnoreCase("off")
								|| value.equals("0"))
							writeOutput(1, address, 255, 0);
						else if (value.equalsIgnoreCase("up")) {
							writeOutput(1, address, 255, 0);
							writeOutput(1, address, 255, 1);
						} else if (value.equalsIgnoreCase("down")) {
							writeOutput(1, address, 255, 0);
							writeOutput(1, address, 255, 2);
						} else {
							int level = (int) Double.parseDouble(value);
							if (level > 0 && level < 251)
								writeOutput(1, address, 255, level);
						}
					}
					break;
				// binding/relay mode
				case 3:
					// relay driver mode (3-4)
					if (SystemState.deviceFunctionGet(serverName + ".o" + address + ".3") == 1) {
						if (port >= 3 && port <= 4) {
							// external/simulated button command
							if (value.equals("1")
									|| value.equalsIgnoreCase("on"))
								writeOutput(1, address, 1 << (port - 1), 65535);
							else if (value.equals("0")
									|| value.equalsIgnoreCase("off"))
								writeOutput(1, address, 1 << (port - 1), 0);
						}
					}
					// binding mode (1)
					else if (port == 1) {
						if (value.equalsIgnoreCase("stop")
								|| value.equalsIgnoreCase("off")
								|| value.equals("0"))
							writeOutput(1, address, 255, 0);
						else if (value.equalsIgnoreCase("up")) {
							writeOutput(1, address, 255, 0);
							writeOutput(1, address, 255, 1);
						} else if (value.equalsIgnoreCase("down")) {
							writeOutput(1, address, 255, 0);
							writeOutput(1, address, 255, 2);
						} else {
							int level = (int) Double.parseDouble(value);
							if (level > 0 && level < 251)
								writeOutput(1, address, 255, level);
						}
					}
					break;
				}
				break;
			}

			case 0x51:
			case 0x53: {
				int port = Integer.parseInt(portName);
				if (port > 0 && port < 5) {
					// relay or button command
					if (value.equals("1") || value.equalsIgnoreCase("on"))
						writeOutput(1, address, 1 << (port - 1), 65535);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 1 << (port - 1), 0);
				}
				break;
			}

			case 0x52: {
				int port = Integer.parseInt(portName);
				if (port > 0 && port < 3) {
					// relay or button command
					if (value.equals("1") || value.equalsIgnoreCase("on"))
						writeOutput(1, address, 1 << (port - 1), 65535);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 1 << (port - 1), 0);
				}
				break;
			}

			// Off and on send the fixed codes 0x85 and 0x86. Numeric levels are 0 to 100 in
			// percent or ratio form, or a plain value up to 255.
			case 0x54:
			case 0x55:
			case 0x5a:
				// off command
				if (value.equalsIgnoreCase("off"))
					writeOutput(1, address, 255, 0x85);
				// on command
				else if (value.equalsIgnoreCase("on"))
					writeOutput(1, address, 255, 0x86);
				// change level to specified percents
				else if (value.endsWith("%")) {
					int level = (int) Double.parseDouble(value.substring(0,
							value.length() - 1));
					if (level >= 0 && level <= 100)
						writeOutput(1, address, 255, level);
				}
				// brightness in ratio
				else {
					int index;
					if ((index = value.indexOf('/')) > 0) {
						int level = (int) (100.0
								* Double.parseDouble(value.substring(0, index)) / Double
									.parseDouble(value.substring(index + 1)));
						if (level >= 0 && level <= 100)
							writeOutput(1, address, 255, level);
					}
					// brightness in steps of 0..255
					else {
						int level = (int) Double.parseDouble(value);
						if (level >= 0 && level <= 255)
							writeOutput(1, address, 255, level);
					}
				}
				break;

			case 0x61:
				// '#'-prefixed port: write the level and keep it as memory
				if (portName.charAt(0) == '#') {
					int port = Integer.parseInt(portName.substring(1));
					int level = (int) Double.parseDouble(value);
					// The state word is the port times 256 plus the level, so port 3 at level 200
					// gives 0x03C8; the level is published at once without waiting for a poll.
					writeOutput(1, address, 65535, ((port & 255) << 8)
							+ (level & 255));
					ioStore("o", address, port + ".memory", value);
					ioWrite(true, -1, "o", address, Integer.toString(port), value);
				} else {
					int port = Integer.parseInt(portName);
					int level;
					int dmxlevel;
					// off command
					if (value.equalsIgnoreCase("off")) {
						level = 0;
						// Off publishes 0 but passes -1 to SystemState.dmxSet.
						dmxlevel = -1;
					}
					// on command
					else if (value.equalsIgnoreCase("on")) {
						// On restores the level from the DMX memory when the module is listed in
						// dmxServersDeviceId, else from the cached memory value, else 255.
						int index = Configuration.dmxServersDeviceId
								.indexOf(serverName + ".o" + address);
						if (index != -1) {
							dmxlevel = level = SystemState.dmxMemGet(1000
									* index + port);
							ioStore("o", address, port + ".memory",
									Integer.toString(level));
						} else {
							// find last saved level
							String m = ioRead("o", address, port + ".memory");
							if (m == null) {
								level = 255;
								dmxlevel = 255;
								ioStore("o", address, port + ".memory", "255");
							} else {
								dmxlevel = level = (int) Double.parseDouble(m);
							}
						}
					}
					// level in steps of 0..255
					else {
						dmxlevel = level = (int) Double.parseDouble(value);
						ioStore("o", address, port + ".memory",
								Integer.toString(level));
					}
					writeOutput(1, address, 65535, ((port & 255) << 8)
							+ (level & 255));
					ioWrite(true, -1, "o", address, Integer.toString(port),
							Integer.toString(level));
					// Only channels 1 to 64 are mirrored to SystemState.dmxSet.
					if (port >= 1 && port <= 64) {
						int index = Configuration.dmxServersDeviceId
								.indexOf(serverName + ".o" + address);
						if (index != -1)
							SystemState.dmxSet(1000 * index + port, dmxlevel);
					}
				}
				break;

			// Same command forms as ids 0x54, 0x55 and 0x5a, but sent on channel 3.
			case 0x62:
				// off command
				if (value.equalsIgnoreCase("off"))
					writeOutput(3, address, 255, 0x85);
				// on command
				else if (value.equalsIgnoreCase("on"))
					writeOutput(3, address, 255, 0x86);
				// change level to specified percents
				else if (value.endsWith("%")) {
					int level = (int) Double.parseDouble(value.substring(0,
							value.length() - 1));
					if (level >= 0 && level <= 100)
						writeOutput(3, address, 255, level);
				}
				// brightness in ratio
				else {
					int index;
					if ((index = value.indexOf('/')) > 0) {
						int level = (int) (100.0
								* Double.parseDouble(value.substring(0, index)) / Double
									.parseDouble(value.substring(index + 1)));
						if (level >= 0 && level <= 100)
							writeOutput(3, address, 255, level);
					}
					// brightness in steps of 0..255
					else {
						int level = (int) Double.parseDouble(value);
						if (level >= 0 && level <= 255)
							writeOutput(3, address, 255, level);
					}
				}
				break;

			case 0x81: {
				// A port without a dot is a line number; a port of the form line.target addresses
				// all lamps, a group or one lamp on that line.
				int index = portName == null ? -1 : portName.indexOf('.');
				// channel only
				if (index == -1) {
					int channel = Integer.parseInt(portName);
					if (channel >= 1 && channel <= device.channels) {
						// get status
						if (value.equalsIgnoreCase("refresh")) {
							readDALIStatus(true, false, address, channel,
									device.channels);
						} else {
							// level 0..255
							int level = (int) Double.parseDouble(value);
							// A bare line number takes a raw 0..255 level for the whole line.
							writeOutput(channel, address, 65535, level & 255);
						}
					}
				}
				// channel and lamp address
				else {
					int channel = Integer.parseInt(portName.substring(0, index));
					if (channel >= 1 && channel <= 4) {
						portName = portName.substring(index + 1).toLowerCase();
						// all lamps
						if (portName.equals("all") || portName.equals("0")) {
							// all or 0 broadcasts to the line; on restores all.memory, which may
							// hold a percent, a ratio or a plain value, else 100.
							int level;
							// off command
							if (value.equalsIgnoreCase("off"))
								level = 0;
							// on command
							else if (value.equalsIgnoreCase("on")) {
								String m = ioRead("o", channel, address,
										"all.memory");
								// find last saved level
								if (m == null) {
									level = 100;
									ioStore("o", channel, address,
											"all.memory", "100");
								} else if (m.endsWith("%")) {
									level = (int) Double
											.parseDouble(m.substring(0, m
													.length() - 1));
								} else {
									// compute level from ratio
									if ((index = m.indexOf('/')) > 0) {
										level = (int) (100.0
												* Double.parseDouble(m
														.substring(0, index)) / Double
													.parseDouble(m
															.substring(index + 1)));
									}
									// plain level
									else {
										level = (int) Double.parseDouble(m);
									}
								}
							} else {
								// level in percents
								if (value.endsWith("%")) {
									level = (int) Double
											.parseDouble(value.substring(0,
													value.length() - 1));
									// An out-of-range level breaks out of the switch, so nothing
									// is sent or published.
									if (level < 0 || level > 100)
										break;
									if (level > 0) {
										// store non zero value
										ioStore("o", channel, address,
												"all.memory", value);
									}
								}
								// compute level from ratio
								else if ((index = value.indexOf('/')) > 0) {
									level = (int) (100.0
											* Double.parseDouble(value.substring(
													0, index)) / Double
												.parseDouble(value
														.substring(index + 1)));
									if (level < 0 || level > 100)
										break;
									if (level > 0) {
										// store non zero value
										ioStore("o", channel, address,
												"all.memory", value);
									}
								}
								// level in steps of 0..100
								else {
									level = (int) Double.parseDouble(value);
									if (level < 0 || level > 100)
										break;
									if (level > 0) {
										// store non zero value
										ioStore("o", channel, address,
												"all.memory", value);
									}
								}
							}
							ioWrite(true, 11, "o", channel, address, "all",
									level == 0 ? "off" : level + "%");
							writeOutput(channel, address, 65535, level & 255);
						}
						// group of lamps
						else if (portName.startsWith("group.")) {
							// Groups 1 to 16 are addressed as 128 plus the group in the high byte,
							// so group 2 at 50 percent sends 0x8232.
							int port = Integer.parseInt(portName.substring(6));
							if (port >= 1 && port <= 16) {
								int level;
								// off command
								if (value.equalsIgnoreCase("off"))
									level = 0;
								// on command
								else if (value.equalsIgnoreCase("on")) {
									String m = ioRead("o", channel, address,
											"group." + port + ".memory");
									// find last saved level
									if (m == null) {
										level = 100;
										ioStore("o", channel, address, "group."
												+ port + ".memory", "100");
									} else {
										level = (int) Double.parseDouble(m);
									}
								} else {
									// level in percents
									if (value.endsWith("%")) {
										level = (int) Double
												.parseDouble(value.substring(0,
														value.length() - 1));
										if (level < 0 || level > 100)
											break;
										if (level > 0) {
											// store non zero value
											ioStore("o", channel, address,
													"group." + port + ".memory",
													Integer.toString(level));
										}
									}
									// compute level from ratio
									else if ((index = value.indexOf('/')) > 0) {
										level = (int) (100.0
												* Double.parseDouble(value.substring(
														0, index)) / Double
													.parseDouble(value
															.substring(index + 1)));
										if (level < 0 || level > 100)
											break;
										if (level > 0) {
											// store non zero value
											ioStore("o", channel, address,
													"group." + port + ".memory",
													Integer.toString(level));
										}
									}
									// plain level
									else {
										level = (int) Double.parseDouble(value);
										// store value
										ioStore("o", channel, address, "group."
												+ port + ".memory", value);
									}
								}
								ioWrite(true, -1, "o", channel, address, portName,
										level == 0 ? "off" : level + "%");
								writeOutput(channel, address, 65535, ((128 + port) & 255) << 8
										| (level & 255));
							}
						}
						// single lamp
						else {
							int port;
							port = Integer.parseInt(portName);
							// Lamps 1 to 64 on two-line modules and 1 to 32 otherwise. A plain
							// level above 100 and up to 255 is sent unchanged without being
							// published or stored.
							if (port >= 1
									&& port <= (device.channels == 2 ? 64 : 32)) {
								int level;
								// off command
								if (value.equalsIgnoreCase("off"))
									level = 0;
								// on command
								else if (value.equalsIgnoreCase("on")) {
									String m = ioRead("o", channel, address,
											port + ".memory");
									// find last saved level
									if (m == null) {
										level = 100;
										ioStore("o", channel, address, port
												+ ".memory", "100");
									} else {
										level = (int) Double.parseDouble(m);
									}
								} else {
									// level in percents
									if (value.endsWith("%")) {
										level = (int) Double
												.parseDouble(value.substring(0,
														value.length() - 1));
										if (level < 0 || level > 100)
											break;
										if (level > 0) {
											// store non zero value
											ioStore("o", channel, address, port
													+ ".memory", Integer.toString(level));
										}
									}
									// compute level from ratio
									else if ((index = value.indexOf('/')) > 0) {
										level = (int) (100.0
												* Double.parseDouble(value.substring(
														0, index)) / Double
													.parseDouble(value
															.substring(index + 1)));
										if (level < 0 || level > 100)
											break;
										if (level > 0) {
											// store non zero value
											ioStore("o", channel, address, port
													+ ".memory", Integer.toString(level));
										}
									}
									// level in steps of 0..255
									else {
										level = (int) Double.parseDouble(value);
										if (level < 0 || level > 255)
											break;
										if (level > 100) {
											// direct command mode if level > 100
											writeOutput(channel, address, 65535, ((port & 255) << 8)
													| (level & 255));
											break;
										}
										if (level > 0) {
											// store non zero value
											ioStore("o", channel, address, port
													+ ".memory", value);
										}
									}
								}

								ioWrite(true, 11, "o", channel, address, portName,
										level == 0 ? "off" : level + "%");
								writeOutput(channel, address, 65535, ((port & 255) << 8)
										| (level & 255));
							}
						}
					}
				}
				break;
			}

			case 0x82:
				if (portName == null)
					break;
				{
					String[] sa = portName.split("[.]");
					// movement or position command
					if (sa.length == 1) {
						int port = Integer.parseInt(portName);
						if (port >= 1 && port <= 4) {
							// Each movement is a short sequence of state words on the port's own
							// channel; a number from 0 to 100 is sent as 256 plus the number, so
							// 40 becomes 296.
							if (value.equalsIgnoreCase("stop")
									|| value.equalsIgnoreCase("off"))
								writeOutput(port, address, 65535, 16);
							else if (value.equalsIgnoreCase("up")) {
								writeOutput(port, address, 65535, 16);
								writeOutput(port, address, 65535, 0);
								writeOutput(port, address, 65535, 1);
							} else if (value.equalsIgnoreCase("up1")) {
								writeOutput(port, address, 65535, 16);
								writeOutput(port, address, 65535, 16);
								writeOutput(port, address, 65535, 17);
							} else if (value.equalsIgnoreCase("down")) {
								writeOutput(port, address, 65535, 16);
								writeOutput(port, address, 65535, 16);
								writeOutput(port, address, 65535, 2);
							} else if (value.equalsIgnoreCase("down1")) {
								writeOutput(port, address, 65535, 16);
								writeOutput(port, address, 65535, 16);
								writeOutput(port, address, 65535, 18);
							} else {
								int level = (int) Double.parseDouble(value);
								if (level >= 0 && level <= 100)
									writeOutput(port, address, 65535, 256 + level);
							}
						}
					} else if (sa.length == 2) {
						// position
						if (sa[0].equalsIgnoreCase("position")
								|| sa[0].equalsIgnoreCase("shutter")) {
							int port = Integer.parseInt(sa[1]);
							if (port >= 1 && port <= 4) {
								int level = (int) Double.parseDouble(value);
								if (level >= 0 && level <= 100)
									writeOutput(port, address, 65535, 256 + level);
							}
						}
						// slats
						else if (sa[0].equalsIgnoreCase("slats")) {
							// Slats use 512 plus the value, so 30 sends 542.
							int port = Integer.parseInt(sa[1]);
							if (port >= 1 && port <= 4) {
								int level = (int) Double.parseDouble(value);
								if (level >= 0 && level <= 100)
									writeOutput(port, address, 65535, 512 + level);
							}
						}
						// calibration
						else if (sa[0].equalsIgnoreCase("calibration")) {
							int port = Integer.parseInt(sa[1]);
							// Calibration starts only for value 1 and sends the fixed word 0xAA55.
							if (port >= 1 && port <= 4 && value.equals("1"))
								writeOutput(port, address, 65535, 0xaa55);
						}
					}
				}
				break;

			case 0x83: {
				int port = Integer.parseInt(portName);
				// Ports 0 to 8 share channel 1 with the port in the high byte of the state; memory
				// is kept per port as o<address>.<port>.memory.
				if (port >= 0 && port <= 8) {
					int level;
					// off command
					if (value.equalsIgnoreCase("off"))
						level = 0;
					// on command
					else if (value.equalsIgnoreCase("on")) {
						// find last saved level
						String m = ioRead("o", port, address, "memory");
						if (m == null) {
							level = 100;
							ioStore("o", port, address, "memory", "100");
						} else {
							level = (int) Double.parseDouble(m);
						}
					}
					// level in percents
					else if (value.endsWith("%")) {
						level = (int) Double.parseDouble(value.substring(0,
								value.length() - 1));
						if (level < 0 || level > 100)
							break;
						if (level > 0)
							ioStore("o", port, address, "memory",
									Integer.toString(level));
					} else {
						int index;
						// compute level from ratio
						if ((index = value.indexOf('/')) > 0) {
							level = (int) (100.0
									* Double.parseDouble(value.substring(0, index)) / Double
										.parseDouble(value.substring(index + 1)));
							if (level < 0 || level > 100)
								break;
							if (level > 0)
								ioStore("o", port, address, "memory",
										Integer.toString(level));
						}
						// level in steps of 0..255
						else {
							level = (int) Double.parseDouble(value);
							if (level < 0 || level > 255)
								break;
							if (level > 100) {
								// direct command mode if level > 100
								writeOutput(1, address, 65535, ((port & 255) << 8)
										+ (level & 255));
								break;
							}
							if (level > 0)
								ioStore("o", port, address, "memory",
										Integer.toString(level));
						}
					}
					writeOutput(1, address, 65535, ((port & 255) << 8)
							+ (level & 255));
				}
				break;
			}

			case 0x84:
			case 0xf6: {
				int port;
				// reset.energy and reset.hours are aliases for ports 1 and 2, which set bit 0 or
				// bit 1.
				if (portName.equalsIgnoreCase("reset.energy"))
					port = 1;
				else if (portName.equalsIgnoreCase("reset.hours"))
					port = 2;
				else
					port = Integer.parseInt(portName);
				if (port > 0 && port < 3) {
					// relay or button command
					if (value.equals("1") || value.equalsIgnoreCase("on"))
						writeOutput(1, address, 1 << (port - 1), 65535);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 1 << (port - 1), 0);
				}
				break;
			}

			case 0x91:
			case 0x92: {
				// LEDs 1 to 6 map to bits 0 to 5, and disable, dim, proximity, backlight and
				// buzzer to bits 10 to 14, which the id 145 and 146 output decode reads back from
				// the high byte.
				String portNameLowerCase = portName.toLowerCase();
				// LED
				if (portNameLowerCase.startsWith("led.")) {
					int port = Integer.parseInt(portName.substring(4));
					if (port > 0 && port < 7) {
						if (value.equals("1") || value.equalsIgnoreCase("on"))
							writeOutput(1, address, 1 << (port - 1), 65535);
						else if (value.equals("0")
								|| value.equalsIgnoreCase("off"))
							writeOutput(1, address, 1 << (port - 1), 0);
					}
				}
				// disable
				else if (portNameLowerCase.equals("disable")) {
					if (value.equals("1") || value.equalsIgnoreCase("on"))
						writeOutput(1, address, 1 << 10, 65535);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 1 << 10, 0);
				}
				// dim
				else if (portNameLowerCase.equals("dim")) {
					if (value.equals("1") || value.equalsIgnoreCase("on"))
						writeOutput(1, address, 1 << 11, 65535);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 1 << 11, 0);
				}
				// proximity detection
				else if (portNameLowerCase.equals("proximity")) {
					if (value.equals("1") || value.equalsIgnoreCase("on"))
						writeOutput(1, address, 1 << 12, 65535);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 1 << 12, 0);
				}
				// backlight
				else if (portNameLowerCase.equals("backlight")) {
					if (value.equals("1") || value.equalsIgnoreCase("on"))
						writeOutput(1, address, 1 << 13, 65535);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 1 << 13, 0);
				}
				// buzzer
				else if (portNameLowerCase.equals("buzzer")) {
					if (value.equals("1") || value.equalsIgnoreCase("on"))
						writeOutput(1, address, 1 << 14, 65535);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 1 << 14, 0);
				}
				break;
			}

			case 0xf1:
				if (portName == null)
					break;
				// enable EV management
				if (portName.equalsIgnoreCase("ev.enable")) {
					// Each named flag owns one bit of the channel 1 word, the same bits
					// deviceStateWrite() decodes for id 241 outputs.
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x01, 0x01);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x01, 0x00);
				}
				// enable AUX output management
				else if (portName.equalsIgnoreCase("aux.enable")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x02, 0x02);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x02, 0x00);
				}
				// reset panic mode
				else if (portName.equalsIgnoreCase("panic.reset")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x04, 0x04);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x04, 0x00);
				}
				// busy mode
				else if (portName.equalsIgnoreCase("busy")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x08, 0x08);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x08, 0x00);
				}
				// EV on/off
				else if (portName.equalsIgnoreCase("ev")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x10, 0x10);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x10, 0x00);
				}
				// AUX on/off
				else if (portName.equalsIgnoreCase("aux")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x20, 0x20);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x20, 0x00);
				}
				// reset do not disturb function
				else if (portName.equalsIgnoreCase("dnd.reset")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x40, 0x40);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x40, 0x00);
				}
				// reset service mode status
				else if (portName.equalsIgnoreCase("service.reset")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x80, 0x80);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x80, 0x00);
				}
				// booked
				else if (portName.equalsIgnoreCase("booked")) {
					if (value.equalsIgnoreCase("on") || value.equals("1")) {
						writeOutput(1, address, 0x100, 0x100);
						// A 200 ms pause follows the booked and mode writes; commands run on the
						// polling thread, so polling waits too.
						Thread.sleep(200);
					} else if (value.equalsIgnoreCase("off")
							|| value.equals("0")) {
						writeOutput(1, address, 0x100, 0x00);
						Thread.sleep(200);
					}
				}
				// select summer or winter mode
				else if (portName.equalsIgnoreCase("mode")) {
					if (value.equalsIgnoreCase("summer")) {
						writeOutput(1, address, 0x200, 0x200);
						Thread.sleep(200);
					} else if (value.equalsIgnoreCase("winter")) {
						writeOutput(1, address, 0x200, 0x00);
						Thread.sleep(200);
					}
				}
				// select fan mode
				else if (portName.equalsIgnoreCase("fan")) {
					// Fan mode is a two-bit field under mask 0xC00: off sets 0x400 and auto sets
					// 0x800.
					if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0xc00, 0x400);
					else if (value.equalsIgnoreCase("auto"))
						writeOutput(1, address, 0xc00, 0x800);
				}
				// comfort mode on/off
				else if (portName.equalsIgnoreCase("comfort")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x1000, 0x1000);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x1000, 0x00);
				}
				// third stage on/off
				else if (portName.equalsIgnoreCase("3")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x2000, 0x2000);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x2000, 0x00);
				}
				// fan heating speed minimum on/off
				else if (portName.equalsIgnoreCase("fan.heating.min")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x4000, 0x4000);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x4000, 0x00);
				}
				// fan cooling speed minimum on/off
				else if (portName.equalsIgnoreCase("fan.cooling.min")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x8000, 0x8000);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x8000, 0x00);
				}
				// set tag data
				else if (portName.toLowerCase().startsWith("tag.")) {
					int tag = Integer.parseInt(portName.substring(4));
					// Tags 1 to 5 are 12-byte EEPROM records at 0x30 plus 0x10 per tag, exchanged
					// as 24 hex characters, so tag 2 is at 0x50.
					if (tag >= 1 && tag <= 5) {
						// read tag data
						if (value.equalsIgnoreCase("read")) {
							String data = modEEPROMRead(address,
									0x30 + 0x10 * tag, 12, false);
							if (data != null)
								ioWrite(true, -1, "i", device.address, "tag."
										+ tag, data);
						} else if (value.length() == 24) {
							if (modEEPROMWrite(address, 0x30 + 0x10 * tag,
									value, false))
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(),
										value.toUpperCase());
							else
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(), "error");
						}
					}
				}
				// set mask
				else if (portName.toLowerCase().startsWith("mask")) {
					// read mask data
					if (value.equalsIgnoreCase("read")) {
						// The mask is the 12-byte record at 0x30, just before tag 1.
						String data = modEEPROMRead(address, 0x30, 12, false);
						if (data != null)
							ioWrite(true, -1, "i", device.address, "mask", data);
					} else if (value.length() == 24) {
						if (modEEPROMWrite(address, 0x30, value, false))
							ioWrite(true, -1, "o", device.address,
									portName.toLowerCase(), value.toUpperCase());
						else
							ioWrite(true, -1, "o", device.address,
									portName.toLowerCase(), "error");
					}
				}
				// setpoint deltas
				else if (portName.toLowerCase().startsWith("setpoint.delta")) {
					String[] sa = portName.trim().split("[.]");
					// setpoint.delta reads all four deltas, and setpoint.delta.<season>.<low|high>
					// writes one byte of level times 10 for levels 1 to 9. Winter uses EEPROM 0x1E
					// for high and 0x1F for low, summer 0x2E and 0x2F; reads divide by 10 again,
					// so level 3 is stored as 30.
					switch (sa.length) {
					case 2:
						if (value.equalsIgnoreCase("read")) {
							byte[] data = readModuleEEPROM(address, 0x1e, 2);
							if (data != null && data.length == 7) {
								ioWrite(true, -1, "i", device.address,
										"setpoint.delta.winter.low",
										Integer.toString((data[6] & 0xff) / 10));
								ioWrite(true, -1, "i", device.address,
										"setpoint.delta.winter.high", Integer
												.toString((data[5] & 0xff) / 10));
							}
							data = readModuleEEPROM(address, 0x2e, 2);
							if (data != null && data.length == 7) {
								ioWrite(true, -1, "i", device.address,
										"setpoint.delta.summer.low",
										Integer.toString((data[6] & 0xff) / 10));
								ioWrite(true, -1, "i", device.address,
										"setpoint.delta.summer.high", Integer
												.toString((data[5] & 0xff) / 10));
							}
						}
						break;
					case 4: {
						int level = Integer.parseInt(value);
						if (level < 1 || level > 9)
							break;
						int setpointaddress;
						if ("summer".equalsIgnoreCase(sa[2])) {
							if ("low".equalsIgnoreCase(sa[3]))
								setpointaddress = 0x2f;
							else if ("high".equalsIgnoreCase(sa[3]))
								setpointaddress = 0x2e;
							else
								break;
						} else if ("winter".equalsIgnoreCase(sa[2])) {
							if ("low".equalsIgnoreCase(sa[3]))
								setpointaddress = 0x1f;
							else if ("high".equalsIgnoreCase(sa[3]))
								setpointaddress = 0x1e;
							else
								break;
						} else
							break;
						byte[] data = new byte[1];
						data[0] = (byte) ((level * 10) & 255);
						if (writeModuleEEPROM(device.address, setpointaddress,
								data))
							ioWrite(true, -1, "o", device.address,
									portName.toLowerCase(), Integer.toString(level));
						else
							ioWrite(true, -1, "o", device.address,
									portName.toLowerCase(), "error");
						break;
					}
					default:
						break;
					}
				}
				// set setpoints
				else if (portName.toLowerCase().startsWith("setpoint.")) {
					String[] sa = portName.trim().split("[.]");
					// Setpoints live in EEPROM at 0x10 for winter and 0x20 for summer, with slot 2
					// at +4 and slot 3 at +6, stored big-endian as 2730 plus the value for values
					// 0 to 400. Example: summer slot 2 set to 215 writes 0x0B81 at 0x24.
					if (sa.length == 3) {
						boolean winter;
						int setpointaddress;
						if ("summer".equalsIgnoreCase(sa[1])) {
							winter = false;
							setpointaddress = 0x20;
						} else if ("winter".equalsIgnoreCase(sa[1])) {
							winter = true;
							setpointaddress = 0x10;
						} else {
							break;
						}
						try {
							int setpointnumber = Integer.parseInt(sa[2]);
							switch (setpointnumber) {
							case 1:
								break;
							case 2:
								setpointaddress += 4;
								break;
							case 3:
								setpointaddress += 6;
								break;
							default:
								// An unknown slot number returns from deviceCommand entirely.
								return;
							}
							if (value.equalsIgnoreCase("read")) {
								byte[] data = readModuleEEPROM(address,
										setpointaddress, 2);
								if (data != null && data.length == 7)
									ioWrite(true, -1, "i", device.address,
											"setpoint." + (winter ? "winter" : "summer")
													+ "." + setpointnumber,
											Integer.toString((((data[5] & 0xff)) << 8)
													+ (data[6] & 0xff) - 2730));
								break;
							}
							int level = (int) (2730 + Math.round(Double.parseDouble(value)));
							if (level < 2730 || level > 3130)
								break;
							byte[] data = new byte[2];
							data[0] = (byte) ((level & 0xff00) >>> 8);
							data[1] = (byte) (level & 0xff);
							if (writeModuleEEPROM(device.address, setpointaddress,
									data))
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(), value);
							else
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(), "error");
						} catch (Exception e) {
							break;
						}
					}
				}

				break;

			case 0xf3:
				// With no port, on clears bit 0x1000 and off sets it.
				if (portName == null) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x1000, 0x0000);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x1000, 0x1000);
				} else if (portName.equalsIgnoreCase("mode")) {
					if (value.equalsIgnoreCase("summer"))
						writeOutput(1, address, 0x8000, 0x8000);
					else if (value.equalsIgnoreCase("winter"))
						writeOutput(1, address, 0x8000, 0x0000);
				} else if (portName.equals("setpoint")) {
					// Selecting slot 1, 2 or 3 clears manual bit 0x4000 and holds the slot bit in
					// field 0x3E00 for one second before clearing it; off and man set the field to
					// 0x1000 and 0x2000 and leave it set.
					if (value.equalsIgnoreCase("1")) {
						writeOutput(1, address, 0x4000, 0x0000);
						writeOutput(1, address, 0x3e00, 0x0800);
						Thread.sleep(1000);
						writeOutput(1, address, 0x3e00, 0x0000);
					} else if (value.equalsIgnoreCase("2")) {
						writeOutput(1, address, 0x4000, 0x0000);
						writeOutput(1, address, 0x3e00, 0x0400);
						Thread.sleep(1000);
						writeOutput(1, address, 0x3e00, 0x0000);
					} else if (value.equalsIgnoreCase("3")) {
						writeOutput(1, address, 0x4000, 0x0000);
						writeOutput(1, address, 0x3e00, 0x0200);
						Thread.sleep(1000);
						writeOutput(1, address, 0x3e00, 0x0000);
					} else if (value.equalsIgnoreCase("off") || value.equals("0")) {
						writeOutput(1, address, 0x3e00, 0x1000);
					} else if (value.equalsIgnoreCase("man")) {
						writeOutput(1, address, 0x4000, 0x4000);
						writeOutput(1, address, 0x3e00, 0x2000);
					}
				} else if (portName.equalsIgnoreCase("setpoint.temp.man")) {
					// The manual setpoint uses the low nine bits of channel 1, 0 to 400, matching
					// the decode in deviceStateWrite(); slots 1, 2 and 3 go to channels 4, 3 and 2
					// offset by 2730.
					int level = (int) Math.round(Double.parseDouble(value));
					if (level >= 0 && level <= 400)
						writeOutput(1, address, 0x01ff, level);
				} else if (portName.equalsIgnoreCase("setpoint.temp.1")) {
					int level = (int) (2730 + Math.round(Double.parseDouble(value)));
					if (level >= 2730 && level <= 3130)
						writeOutput(4, address, 0xffff, level);
				} else if (portName.equalsIgnoreCase("setpoint.temp.2")) {
					int level = (int) (2730 + Math.round(Double.parseDouble(value)));
					if (level >= 2730 && level <= 3130)
						writeOutput(3, address, 0xffff, level);
				} else if (portName.equalsIgnoreCase("setpoint.temp.3")) {
					int level = (int) (2730 + Math.round(Double.parseDouble(value)));
					if (level >= 2730 && level <= 3130)
						writeOutput(2, address, 0xffff, level);
				} else if (portName.equals("setpoint.mode")) {
					if (value.equalsIgnoreCase("man")) {
						writeOutput(1, address, 0x4000, 0x4000);
						writeOutput(1, address, 0x3e00, 0x2000);
					} else if (value.equalsIgnoreCase("auto")) {
						writeOutput(1, address, 0x4000, 0x0000);
						writeOutput(1, address, 0x3e00, 0x0000);
					} else if (value.equalsIgnoreCase("off"))
						writeOutput(1, address, 0x3e00, 0x1000);
				}
				break;

			case 0xf4:
				// Same on, off and mode bits as id 0xF3; the setpoint goes to channel 2 and the
				// two deltas, 0 to 127, to channels 3 and 4.
				if (portName == null) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x1000, 0x0000);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x1000, 0x1000);
				} else if (portName.equalsIgnoreCase("mode")) {
					if (value.equalsIgnoreCase("summer"))
						writeOutput(1, address, 0x8000, 0x8000);
					else if (value.equalsIgnoreCase("winter"))
						writeOutput(1, address, 0x8000, 0x0000);
				} else if (portName.equalsIgnoreCase("setpoint.temp")) {
					int level = (int) (2730 + Math.round(Double.parseDouble(value)));
					if (level >= 2730 && level <= 3130)
						writeOutput(2, address, 0xffff, level);
				} else if (portName.equalsIgnoreCase("setpoint.delta.neg")) {
					int level = (int) Math.round(Double.parseDouble(value));
					if (level >= 0 && level <= 127)
						writeOutput(3, address, 0xffff, level);
				} else if (portName.equalsIgnoreCase("setpoint.delta.pos")) {
					int level = (int) Math.round(Double.parseDouble(value));
					if (level >= 0 && level <= 127)
						writeOutput(4, address, 0xffff, level);
				} else if (portName.equalsIgnoreCase("led.1")) {
					// Each LED has a red bit in the low nibble and a green bit in the high nibble,
					// and yellow sets both; LED 2 green sends mask 0x22 and state 0x20.
					if (value.equalsIgnoreCase("r")
							|| value.equalsIgnoreCase("red"))
						writeOutput(1, address, 0x11, 0x01);
					else if (value.equalsIgnoreCase("g")
							|| value.equalsIgnoreCase("green"))
						writeOutput(1, address, 0x11, 0x10);
					else if (value.equalsIgnoreCase("y")
							|| value.equalsIgnoreCase("yellow"))
						writeOutput(1, address, 0x11, 0x11);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 0x11, 0x00);
				} else if (portName.equalsIgnoreCase("led.2")) {
					if (value.equalsIgnoreCase("r")
							|| value.equalsIgnoreCase("red"))
						writeOutput(1, address, 0x22, 0x02);
					else if (value.equalsIgnoreCase("g")
							|| value.equalsIgnoreCase("green"))
						writeOutput(1, address, 0x22, 0x20);
					else if (value.equalsIgnoreCase("y")
							|| value.equalsIgnoreCase("yellow"))
						writeOutput(1, address, 0x22, 0x22);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 0x22, 0x00);
				} else if (portName.equalsIgnoreCase("led.3")) {
					if (value.equalsIgnoreCase("r")
							|| value.equalsIgnoreCase("red"))
						writeOutput(1, address, 0x44, 0x04);
					else if (value.equalsIgnoreCase("g")
							|| value.equalsIgnoreCase("green"))
						writeOutput(1, address, 0x44, 0x40);
					else if (value.equalsIgnoreCase("y")
							|| value.equalsIgnoreCase("yellow"))
						writeOutput(1, address, 0x44, 0x44);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 0x44, 0x00);
				} else if (portName.equalsIgnoreCase("led.4")) {
					if (value.equalsIgnoreCase("r")
							|| value.equalsIgnoreCase("red"))
						writeOutput(1, address, 0x88, 0x08);
					else if (value.equalsIgnoreCase("g")
							|| value.equalsIgnoreCase("green"))
						writeOutput(1, address, 0x88, 0x80);
					else if (value.equalsIgnoreCase("y")
							|| value.equalsIgnoreCase("yellow"))
						writeOutput(1, address, 0x88, 0x88);
					else if (value.equals("0") || value.equalsIgnoreCase("off"))
						writeOutput(1, address, 0x88, 0x00);
				}
				break;

			case 0xf5:
				if (portName == null)
					break;
				// Each flag owns one bit of the channel 1 word, the same bits decoded for id 245
				// outputs.
				if (portName.equalsIgnoreCase("relay")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x01, 0x01);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x01, 0x00);
				} else if (portName.equalsIgnoreCase("relay.forced")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x02, 0x02);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x02, 0x00);
				} else if (portName.equalsIgnoreCase("block")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x10, 0x10);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x10, 0x00);
				} else if (portName.equalsIgnoreCase("access.granted.code")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x0400, 0x0400);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x0400, 0x0000);
				} else if (portName
						.equalsIgnoreCase("access.granted.total.limit")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x0800, 0x0800);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x0800, 0x0000);
				} else if (portName
						.equalsIgnoreCase("access.granted.daily.limit")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x1000, 0x1000);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x1000, 0x0000);
				} else if (portName.equalsIgnoreCase("access.granted.time")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x2000, 0x2000);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x2000, 0x0000);
				} else if (portName.equalsIgnoreCase("access.granted.day")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x4000, 0x4000);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x4000, 0x0000);
				} else if (portName.equalsIgnoreCase("access.granted.expired")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x8000, 0x8000);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x8000, 0x0000);
				}
				// set site data
				else if (portName.toLowerCase().startsWith("site.")) {
					int site = Integer.parseInt(portName.substring(5));
					// Sites 1 to 4 are 8-byte EEPROM records at 0x30 plus 0x10 per site, exchanged
					// as 16 hex characters.
					if (site >= 1 && site <= 4) {
						// read site data
						if (value.equalsIgnoreCase("read")) {
							String data = modEEPROMRead(address, 0x30 + 0x10
									* site, 8, false);
							if (data != null)
								ioWrite(true, -1, "i", device.address, "site."
										+ site, data);
						} else if (value.length() == 16) {
							if (modEEPROMWrite(address, 0x30 + 0x10 * site,
									value, false))
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(),
										value.toUpperCase());
							else
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(), "error");
						}
					}
				}
				// set mask
				else if (portName.toLowerCase().startsWith("mask")) {
					// read mask data
					if (value.equalsIgnoreCase("read")) {
						String data = modEEPROMRead(address, 0x30, 8, false);
						if (data != null)
							ioWrite(true, -1, "i", device.address, "mask", data);
					} else if (value.length() == 16) {
						if (modEEPROMWrite(address, 0x30, value, false))
							ioWrite(true, -1, "o", device.address,
									portName.toLowerCase(), value.toUpperCase());
						else
							ioWrite(true, -1, "o", device.address,
									portName.toLowerCase(), "error");
					}
				}
				// set user data
				else if (portName.toLowerCase().startsWith("user.")) {
					int tag = Integer.parseInt(portName.substring(5));
					// User records 1 to 2000 are 16 bytes each in external EEPROM at 16 times
					// (user minus 1), read as two 8-byte halves, so user 3 is at 0x20. Reset
					// writes two zero bytes at offset 8 of the record.
					if (tag >= 1 && tag <= 2000) {
						// read user data
						if (value.equalsIgnoreCase("read")) {
							String data1 = modEEPROMRead(address, 0x10
									* (tag - 1), 8, true);
							if (data1 != null) {
								String data2 = modEEPROMRead(address, 0x10
										* (tag - 1) + 8, 8, true);
								if (data2 != null)
									ioWrite(true, -1, "i", device.address, "user." + tag,
											data1 + data2);
							}
						}
						// reset count value
						else if (value.equalsIgnoreCase("reset")) {
							if (modEEPROMWrite(address, 0x10 * (tag - 1) + 8,
									"0000", true))
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(),
										value.toLowerCase());
							else
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(), "error");
						} else if (value.length() == 16) {
							if (modEEPROMWrite(address, 0x10 * (tag - 1), value,
									true))
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(),
										value.toUpperCase());
							else
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(), "error");
						}
					}
				}
				// erase all user data
				else if (portName.equalsIgnoreCase("users")
						&& value.equalsIgnoreCase("erase")) {
					// Erase writes a fixed pattern to external EEPROM address 0xFFFFFF and, on
					// success, removes every cached users.N value without events before publishing
					// progress 0.
					if (modEEPROMWrite(address, 0xffffff,
							"AA55C33CAA55C33C", true)) {
						for (int i = 1; i <= 2000; i++) {
							ioWrite(false, -1, "i", device.address, "users." + i,
									null);
							ioWrite(false, -1, "o", device.address, "users." + i,
									null);
						}
						ioWrite(true, -1, "o", device.address,
								"users.erase.progress", "0");
					} else
						ioWrite(true, -1, "o", device.address,
								"users.erase.progress", "error");
				}
				// read erasing progress
				else if (portName.equalsIgnoreCase("users.erase.progress")
						&& value.equalsIgnoreCase("read")) {
					// Progress is a 16-bit pointer read from module RAM 0x57 and divided by 16, so
					// pointer 0x0140 gives 20.
					byte[] data = readModuleRAM(address, 0x57, 2);
					if (data != null && data.length == 7) {
						int pointer = ((data[5] & 0xff) << 8) + (data[6] & 0xff);
						ioWrite(true, -1, "o", device.address,
								"users.erase.progress",
								Integer.toString(pointer / 16));
					} else
						ioWrite(true, -1, "o", device.address,
								"users.erase.progress", "error");
				}
				break;

			case 0xf7:
				if (portName == null)
					break;
				if (portName.equalsIgnoreCase("relay")) {
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(1, address, 0x01, 0x01);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(1, address, 0x01, 0x00);
				} else if (portName.equalsIgnoreCase("lock.all")) {
					// lock.all is bit 14 of channel 4; pins 1 to 16 are bits of channel 3 and pins
					// 17 to 30 are bits 0 to 13 of channel 4, so pin 18 sets bit 1 of channel 4.
					if (value.equalsIgnoreCase("on") || value.equals("1"))
						writeOutput(4, address, 0x4000, 0x4000);
					else if (value.equalsIgnoreCase("off") || value.equals("0"))
						writeOutput(4, address, 0x4000, 0x0000);
				} else if (portName.toLowerCase().startsWith("lock.")) {
					int pin = Integer.parseInt(portName.substring(5));
					if (pin >= 1 && pin <= 16) {
						int mask = ((1 << (pin - 1)));
						if (value.equalsIgnoreCase("on") || value.equals("1"))
							writeOutput(3, address, mask, mask);
						else if (value.equalsIgnoreCase("off")
								|| value.equals("0"))
							writeOutput(3, address, mask, 0x0000);
					} else if (pin >= 17 && pin <= 30) {
						int mask = ((1 << (pin - 17)));
						if (value.equalsIgnoreCase("on") || value.equals("1"))
							writeOutput(4, address, mask, mask);
						else if (value.equalsIgnoreCase("off")
								|| value.equals("0"))
							writeOutput(4, address, mask, 0x0000);
					}
				}
				// set pin data
				else if (portName.toLowerCase().startsWith("pin.")) {
					int pin = Integer.parseInt(portName.substring(4));
					// PIN records 1 to 30 are 8-byte EEPROM records at 8 plus 8 per pin, so pin 1
					// starts at 16.
					if (pin >= 1 && pin <= 30) {
						// read pin data
						if (value.equalsIgnoreCase("read")) {
							String data = modEEPROMRead(address,
									8 + 8 * pin, 8, false);
							if (data != null)
								ioWrite(true, -1, "i", device.address, "pin."
										+ pin, data);
						} else if (value.length() == 16) {
							if (modEEPROMWrite(address, 8 + 8 * pin, value,
									false))
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(),
										value.toUpperCase());
							else
								ioWrite(true, -1, "o", device.address,
										portName.toLowerCase(), "error");
						}
					}
				}
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Decodes one device's part of a changed memory range and publishes the results; the input and
	 * output polls call it with the whole buffer of one channel. Each address owns two bytes at
	 * 2*(address-1), high byte first, so address 5 reads bytes 8 and 9, and multi-address devices
	 * read further words 2*i beyond that. ioWrite() drops values equal to the cached ones.
	 */
	private void deviceStateWrite(boolean events, boolean input, Device device, int channel, byte[] s) {
		String ps;
		int val;
		int p = 2*(device.address - 1);
		switch (device.id) {
			// Input words are named by the parameter codes read at discovery: slot i uses
			// params[i][channel-1] and the word at p plus 2i. Codes marked partial key only fill
			// the partial table for writeAllEnergyMetersPartialData().
			case 132:
				/* energy measurement device */
				if (input) {
					int[][] params = emDevicesParams.get(device.address);
					Integer[][] partialdata = emDevicesPartialData.get(device.address);
					if ((params != null) && (partialdata != null)) {
						for (int i=0;i<device.length;i++) {
							switch (params[i][channel - 1]) {
								case 0x114:
									// ptot
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "ptot", Integer.toString(val));
									// The display power follows this meter only when its address
									// matches powerdisplay and the change exceeds
									// emPowerSensivity.
									if ((device.address == emPowerDisplayAddress) && (Math.abs(val - emPower) > emPowerSensivity)) {
										emPower = val;
										SystemState.powerSet(val);
									}
									break;
								case 0x116:
									// Words are read either signed, by sign-extending the high
									// byte or casting to short, or unsigned; bytes FF 38 give -200
									// signed and 65336 unsigned.
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "qtot", Integer.toString(val));
									break;
								case 0x142:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "stot", Integer.toString(val));
									break;
								case 0x144:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p1", Integer.toString(val));
									break;
								case 0x146:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p2", Integer.toString(val));
									break;
								case 0x148:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p3", Integer.toString(val));
									break;
								case 0x14A:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q1", Integer.toString(val));
									break;
								case 0x14C:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q2", Integer.toString(val));
									break;
								case 0x14E:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q3", Integer.toString(val));
									break;
								case 0x150:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s1", Integer.toString(val));
									break;
								case 0x152:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s2", Integer.toString(val));
									break;
								case 0x154:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s3", Integer.toString(val));
									break;
								case 0x1100:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v1n", Integer.toString(val));
									break;
								case 0x1102:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v2n", Integer.toString(val));
									break;
								case 0x1104:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v3n", Integer.toString(val));
									break;
								case 0x1106:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v12", Integer.toString(val));
									break;
								case 0x1108:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v23", Integer.toString(val));
									break;
								case 0x110A:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v31", Integer.toString(val));
									break;
								case 0x110C:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "i1", Integer.toString(val));
									break;
								case 0x110E:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "i2", Integer.toString(val));
									break;
								case 0x1110:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "i3", Integer.toString(val));
									break;
								case 0x1112:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "frequency", Integer.toString(val));
									break;
								case 0x1120:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "vtm", Integer.toString(val));
									break;
								case 0x1124:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "itm", Integer.toString(val));
									break;
								case 0x3118:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "pf", Integer.toString(val));
									break;
								case 0x3156:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "pf1", Integer.toString(val));
									break;
								case 0x3158:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "pf2", Integer.toString(val));
									break;
								case 0x315A:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "pf3", Integer.toString(val));
									break;
								case 0x411A:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[0][0] = new Integer(val);
									break;
								case 0x411C:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[2][0] = new Integer(val);
									break;
								case 0x413E:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[1][0] = new Integer(val);
									break;
								case 0x4140:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[3][0] = new Integer(val);
									break;
								case 0x5114:
									// ptotk
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "ptotk", Integer.toString(val));
									// The value is multiplied by 1000 before the display
									// comparison, so 3 becomes 3000.
									val *= 1000; 
									if ((device.address == emPowerDisplayAddress) && (Math.abs(val - emPower) > emPowerSensivity)) {
										emPower = val;
										SystemState.powerSet(val);
									}
									break;
								case 0x5116:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "qtotk", Integer.toString(val));
									break;
								case 0x5142:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "stotk", Integer.toString(val));
									break;
								case 0x5144:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p1k", Integer.toString(val));
									break;
								case 0x5146:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p2k", Integer.toString(val));
									break;
								case 0x5148:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p3k", Integer.toString(val));
									break;
								case 0x514A:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q1k", Integer.toString(val));
									break;
								case 0x514C:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q2k", Integer.toString(val));
									break;
								case 0x514E:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q3k", Integer.toString(val));
									break;
								case 0x5150:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s1k", Integer.toString(val));
									break;
								case 0x5152:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s2k", Integer.toString(val));
									break;
								case 0x5154:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s3k", Integer.toString(val));
									break;
								case 0x6182:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "hours", Integer.toString(val));
									break;
								case 0x6186:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "temperature", Integer.toString(val));
									break;
								case 0x711A:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[0][1] = new Integer(val);
									break;
								case 0x711C:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[2][1] = new Integer(val);
									break;
								case 0x713E:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[1][1] = new Integer(val);
									break;
								case 0x7140:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[3][1] = new Integer(val);
									break;
								case 0x811A:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[0][2] = new Integer(val);
									break;
								case 0x811C:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[2][2] = new Integer(val);
									break;
								case 0x813E:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[1][2] = new Integer(val);
									break;
								case 0x8140:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[3][2] = new Integer(val);
									break;
							}
						}
					}
				}
				else {
					// Output words carry only the two reset flags, in bits 0 and 1 of the low
					// byte.
					ioWrite(events, -1, "o", device.address, "reset.energy", ((s[p + 1] & 0x01) > 0) ? "1" : "0");
					ioWrite(events, -1, "o", device.address, "reset.hours", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
				}
				break;
			case 84:
			case 85:
			case 90:
				if (input) {
					// The low seven bits are a percent: 1 to 100 give N%, 0 gives off, and 101 to
					// 127 publish nothing. Both the input and the output names are updated.
					val = s[p + 1] & 0x7F;
					if ((val > 0) && (val <= 100)) {
						ioWrite(events, 11, "o", device.address, null, Integer.toString(val) + "%");
						ioWrite(events, 11, "i", device.address, null, Integer.toString(val) + "%");
					}
					else if (val == 0) {
						ioWrite(events, 11, "o", device.address, null, "off");
						ioWrite(events, 11, "i", device.address, null, "off");
					}
				}
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				if (input) {
					// The low byte is published as a number under the channel.
					ioWrite(events, -1, "i", device.address, Integer.toString(channel), Integer.toString(s[p + 1] & 0xFF));
				}
				break;
			case 12:
				if (input) {
					// A full unsigned big-endian word, so bytes 01 2C give 300.
					val = ((s[p] & 0xFF) << 8) + (s[p + 1] & 0xFF);
					ioWrite(events, -1,  "i", device.address, Integer.toString(channel), Integer.toString(val));
				}
				break;
			case 9:
			case 13:
			case 33:
				if (input) {
					StringBuffer sb = new StringBuffer(serverName).append('.').append('i').append(device.address).append('.').append(channel);
					String name = sb.toString();
					String state = SystemState.ioGet(name);
					// Only the low four bits of the high byte are kept, giving 0 to 4095; with 100
					// stored, a new 101 is skipped and 102 is written.
					val = ((s[p] & 0x0F) << 8) + (s[p + 1] & 0xFF);
					// only changes larger than one step are written
					if (state == null) {
						ioWrite(name, events, -1, "i", device.address, Integer.toString(val));
					}
					else {
						try {
							int oldval = Integer.parseInt(state);
							if (Math.abs(oldval - val) > 1) {
								ioWrite(name, events, -1, "i", device.address, Integer.toString(val));
							}
						}
						catch (Exception ex) {
							ioWrite(name, events, -1, "i", device.address, Integer.toString(val));
						}
					}
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				if (input) {
					for (int o=0;o<8;o++) {
						// Eight inputs from the low byte, with bit 0 as input 1.
						ioWrite(events, 1, "i", device.address, Integer.toString(o + 1), ((s[p + 1] & (1 << o)) > 0) ? "1" : "0");
					}
				}
				break;
			case 20:
			case 22:
				if (input) {
					for (int o=0;o<8;o++) {
						// Each channel adds eight more inputs, so channel 3 publishes inputs 17 to
						// 24.
						ioWrite(events, 1, "i", device.address, Integer.toString(8 * (channel - 1) + o + 1), ((s[p + 1] & (1 << o)) > 0) ? "1" : "0");
					}
				}
				break;
			case 15:
			case 18:
				if (input) {
					for (int o=0;o<4;o++) {
						ioWrite(events, 1, "i", device.address, Integer.toString(o + 1), ((s[p + 1] & (1 << o)) > 0) ? "1" : "0");
					}
				}
				break;
			case 34:
				/* weather station */
				if (input) {
					switch (channel) {
						case  1:
							// Temperatures carry a 2730 offset, so 2945 is published as 215.
							ioWrite(events, -1, "i", device.address, "temp", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF) - 2730));
							break;
						case  2:
							ioWrite(events, -1, "i", device.address, "lux", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
							break;
						case  3:
							ioWrite(events, -1, "i", device.address, "wind", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
							break;
						case  4:
							// fault
							if ((s[p] & 0x40) != 0) {
								// With the fault bit set only fault is published, and the other
								// flags keep their last values.
								ioWrite(events, -1, "i", device.address, "fault", "1");
								break;
							}
							ioWrite(events, -1, "i", device.address, "rain", ((s[p + 1] & 0x01) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "night", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "temp.limit", ((s[p + 1] & 0x04) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "lux.limit", ((s[p + 1] & 0x08) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "wind.limit", ((s[p + 1] & 0x10) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "light.south", ((s[p + 1] & 0x20) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "light.west", ((s[p + 1] & 0x40) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "light.east", ((s[p + 1] & 0x80) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "fault", "0");
							break;
					}
				}
				else {
					switch (channel) {
						case  1:
							val = (s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF);
							if (val == 0) {
								// A zero word means off, matching the off command of id 0x22.
								ioWrite(events, -1, "o", device.address, "temp", "off");
							}
							else {
								ioWrite(events, -1, "o", device.address, "temp", Integer.toString(val - 2730));
							}
							break;
						case  2:
							ioWrite(events, -1, "o", device.address, "lux", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
							break;
						case  3:
							ioWrite(events, -1, "o", device.address, "wind", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
							break;
					}
				}
				break;
			case 35:
				if (input) {
					switch (channel) {
						case 1:
							ioWrite(events, -1, "i", device.address, "rh", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
							break;
						case 2:
							ioWrite(events, -1, "i", device.address, "temp", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF) - 2730));
							break;
						case 3:
							ioWrite(events, -1, "i", device.address, "dewpoint", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF) - 2730));
							break;
						case 4:
							ioWrite(events, -1, "i", device.address, "dewpoint.1", ((s[p + 1] & 0x01) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "dewpoint.2", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
							break;
					}
				}
				else {
					switch (channel) {
						case 1:
							ioWrite(events, -1, "o", device.address, "dewpoint.1", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF) - 2730));
							break;
						case 2:
							ioWrite(events, -1, "o", device.address, "dewpoint.2", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF) - 2730));
							break;
					}
				}
				break;
			case 40:
			case 41:
			case 42:
				if (!input) {
					for (int o=0;o<8;o++) {
						ioWrite(events, 1, "o", device.address, Integer.toString(o + 1), ((s[p + 1] & (1 << o)) > 0) ? "1" : "0");
					}
				}
				break;
			case 43:
			case 44:
				if (!input) {
					val = s[p + 1] & 0xFF;
					// Published as a ratio of 255, such as 128/255, a form deviceCommand() also
					// accepts.
					ioWrite(events, 11, "o", device.address, null, Integer.toString(val) + "/255");
				}
				break;
			case 49:
				/* light sensor */
				if (input) {
					if (channel == 1) {
						StringBuffer sb = new StringBuffer(serverName).append('.').append('i').append(device.address).append('.').append("lux");
						String name = sb.toString();
						String state = SystemState.ioGet(name);
						// Channel 1 lux uses the same 12-bit value and one-step filter as ids 9,
						// 13 and 33.
						val = ((s[p] & 0x0F) << 8) + (s[p + 1] & 0xFF);
						if (state == null) {
							ioWrite(name, events, -1, "i", device.address, Integer.toString(val));
						}
						else {
							try {
								int oldval = Integer.parseInt(state);
								if (Math.abs(oldval - val) > 1) {
									ioWrite(name, events, -1, "i", device.address, Integer.toString(val));
								}
							}
							catch (Exception ex) {
								ioWrite(name, events, -1, "i", device.address, Integer.toString(val));
							}
						}
					}
					else if (channel == 2) {
						ioWrite(events, -1, "i", device.address, "level", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
					}
					else if (channel == 4) {
						// Channel 4 bits mirror the flags that deviceCommand() writes for id 0x31.
						ioWrite(events, -1, "i", device.address, "mode", ((s[p + 1] & 0x01) > 0) ? "auto" : "man");
						ioWrite(events, -1, "i", device.address, "in", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
						ioWrite(events, -1, "i", device.address, "in1", ((s[p + 1] & 0x40) > 0) ? "1" : "0");
						ioWrite(events, -1, "i", device.address, "in2", ((s[p + 1] & 0x80) > 0) ? "1" : "0");
					}
				}
				else {
					if (channel == 1) {
						ioWrite(events, -1, "o", device.address, "setpoint", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
					}
					else if (channel == 2) {
						ioWrite(events, -1, "o", device.address, "preset", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
					}
					else if (channel == 3) {
						ioWrite(events, -1, "o", device.address, "delay", Integer.toString((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
					}
					else if (channel == 4) {
						ioWrite(events, -1, "o", device.address, "mode", ((s[p + 1] & 0x01) > 0) ? "auto" : "man");
						ioWrite(events, -1, "o", device.address, "in.reset", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "mode.reset", ((s[p + 1] & 0x04) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "full.reset", ((s[p + 1] & 0x08) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "v", ((s[p + 1] & 0x10) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "in.disable", ((s[p + 1] & 0x20) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "presence", ((s[p + 1] & 0x40) > 0) ? "1" : "0");
					}
				}
				break;
			case 241:
				if (input) {
					switch (channel) {
						case 1:
							ioWrite(events, -1, "i", device.address, "door", ((s[p + 1] & 0x01) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "window", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "panic", ((s[p + 1] & 0x04) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "busy", ((s[p + 1] & 0x08) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "1", ((s[p + 1] & 0x10) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "2", ((s[p + 1] & 0x20) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "dnd", ((s[p + 1] & 0x40) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "service", ((s[p + 1] & 0x80) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "booked", ((s[p] & 0x01) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "mode", ((s[p] & 0x02) > 0) ? "summer" : "winter");
							switch (s[p] & 0x7C) {
								case 0x04:
									ioWrite(events, -1, "i", device.address, "fan", "off");
									break;
								case 0x08:
									ioWrite(events, -1, "i", device.address, "fan", "auto");
									break;
								case 0x10:
									ioWrite(events, -1, "i", device.address, "fan", "min");
									break;
								case 0x20:
									ioWrite(events, -1, "i", device.address, "fan", "med");
									break;
								case 0x40:
									ioWrite(events, -1, "i", device.address, "fan", "max");
									break;
							}
							ioWrite(events, -1, "i", device.address, "fan.status", ((s[p] & 0x80) > 0) ? "1" : "0");
							break;
						case 2:
							ioWrite(events, -1, "i", device.address, "temp", Integer.toString(((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)) - 2730));
							break;
						case 3:
							ioWrite(events, -1, "i", device.address, "setpoint.temp", Integer.toString(((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)) - 2730));
							break;
						case 4:
							// The low nibble counts tags on the door reader and the high nibble on
							// the room reader; a change triggers a tag data read, and a drop to
							// zero publishes 0.
							byte tags = (byte) (s[p + 1] & 0x0F);
							if (modhtReaderTag[device.address][0] != tags) {
								modhtReaderTag[device.address][0] = tags;
								ioWrite(events, -1, "i", device.address, "tag.door", Integer.toString(tags));
								if (tags != 0) {
									readMODHTTags(events, device.address, 0);
								}	
								else {
									ioWrite(events, -1, "i", device.address, "data.door", "0");
								}
							}
							tags = (byte) ((s[p + 1] & 0xF0) >> 4);
							if (modhtReaderTag[device.address][1] != tags) {
								modhtReaderTag[device.address][1] = tags;
								ioWrite(events, -1, "i", device.address, "tag.room", Integer.toString(tags));
								if (tags != 0) {
									readMODHTTags(events, device.address, 1);
								}	
								else {
									ioWrite(events, -1, "i", device.address, "data.room", "0");
								}
							}
							ioWrite(events, -1, "i", device.address, "pcam.error", ((s[p] & 0x01) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "tpr.error", ((s[p] & 0x02) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "3", ((s[p] & 0x20) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "ev", ((s[p] & 0x40) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "aux", ((s[p] & 0x80) > 0) ? "1" : "0");
							break;
					}
				}
				else {
					if (channel == 1) {
						ioWrite(events, -1, "o", device.address, "ev.enable", ((s[p + 1] & 0x01) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "aux.enable", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
						// Pulse flags panic.reset, dnd.reset and service.reset are published as 1
						// and then cleared on the module unless disablemodhtpulsereset is set;
						// errors of the clearing write are ignored.
						if ((s[p + 1] & 0x04) > 0) {
							ioWrite(events, -1, "o", device.address, "panic.reset", "1");
							if (!disablemodhtpulsereset) try { writeOutput(1, device.address, 0x04, 0); } catch (Exception ex) {}
						}
						else {
							ioWrite(events, -1, "o", device.address, "panic.reset", "0");
						}
						ioWrite(events, -1, "o", device.address, "busy", ((s[p + 1] & 0x08) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "ev", ((s[p + 1] & 0x10) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "aux", ((s[p + 1] & 0x20) > 0) ? "1" : "0");
						if ((s[p + 1] & 0x40) > 0) {
							ioWrite(events, -1, "o", device.address, "dnd.reset", "1");
							if (!disablemodhtpulsereset) try { writeOutput(1, device.address, 0x40, 0); } catch (Exception ex) {}
						}
						else {
							ioWrite(events, -1, "o", device.address, "dnd.reset", "0");
						}
						if ((s[p + 1] & 0x80) > 0) {
							ioWrite(events, -1, "o", device.address, "service.reset", "1");
							if (!disablemodhtpulsereset) try { writeOutput(1, device.address, 0x80, 0); } catch (Exception ex) {}
						}
						else {
							ioWrite(events, -1, "o", device.address, "service.reset", "0");
						}
						// Set fan bits 0x0C in the high byte are cleared the same way through mask
						// 0x0C00.
						if ((s[p] & 0x0C) > 0) {
							if (!disablemodhtpulsereset) try { writeOutput(1, device.address, 0x0C00, 0); } catch (Exception ex) {}
						}
						ioWrite(events, -1, "o", device.address, "comfort", ((s[p] & 0x10) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "3", ((s[p] & 0x20) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "fan.heating.min", ((s[p] & 0x40) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "fan.cooling.min", ((s[p] & 0x80) > 0) ? "1" : "0");
					}
				}
				break;
			case 243:
				if (input) {
					switch (channel) {
						case 1:
							if ((s[p] & 0x80) > 0) {
								// User interface labels change only when ioWrite() reports a new
								// value, and their words come from TEXT for the current language.
								if (ioWrite(events, -1, "i", device.address, "mode", "summer")) {
									SystemState.uiSet(serverName + "." + device.address + ".mode", "value", TEXT[language][2]);
									SystemState.uiSet(serverName + "." + device.address + ".mode.label.summer", "visible", "true");
									SystemState.uiSet(serverName + "." + device.address + ".mode.label.winter", "visible", "false");
								}
							}
							else {
								if (ioWrite(events, -1, "i", device.address, "mode", "winter")) {
									SystemState.uiSet(serverName + "." + device.address + ".mode", "value", TEXT[language][3]);
									SystemState.uiSet(serverName + "." + device.address + ".mode.label.summer", "visible", "false");
									SystemState.uiSet(serverName + "." + device.address + ".mode.label.winter", "visible", "true");
								}
							}
							if ((s[p] & 0x10) == 0) {
								if (ioWrite(events, -1, "i", device.address, null, "on")) {
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "visible", "true");
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.on", "visible", "true");
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.off", "visible", "false");
								}
							}
							else {
								if (ioWrite(events, -1, "i", device.address, null, "off")) {
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.mode", "value", TEXT[language][1]);
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "visible", "false");
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.on", "visible", "false");
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.off", "visible", "true");
								}
							}
							// Status is bits 3 and 4 of the low byte: 0 is off, 0x08 heating and
							// 0x10 cooling, while 0x18 publishes nothing.
							switch (s[p + 1] & 0x18) {
								case 0x00:
									// off
									if (ioWrite(events, -1, "i", device.address, "status", "off")) {
										SystemState.uiSet(serverName + "." + device.address + ".status", "value", TEXT[language][1]);
										SystemState.uiSet(serverName + "." + device.address + ".status.label.off", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.heating", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.cooling", "visible", "false");
									}
									break;
								case 0x08:
									// heating
									if (ioWrite(events, -1, "i", device.address, "status", "heating")) {
										SystemState.uiSet(serverName + "." + device.address + ".status", "value", TEXT[language][0]);
										SystemState.uiSet(serverName + "." + device.address + ".status.label.off", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.heating", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.cooling", "visible", "false");
									}
									break;
								case 0x10:
									// cooling
									if (ioWrite(events, -1, "i", device.address, "status", "cooling")) {
										SystemState.uiSet(serverName + "." + device.address + ".status", "value", TEXT[language][0]);
										SystemState.uiSet(serverName + "." + device.address + ".status.label.off", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.heating", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.cooling", "visible", "true");
									}
									break;
							}
							// Fan speed is one-hot in the low three bits: 0 off, 1 min, 2 med and
							// 4 max; other patterns publish nothing.
							switch (s[p + 1] & 0x07) {
								case 0x00:
									// off
									if (ioWrite(events, -1, "i", device.address, "fan", "off")) {
										SystemState.uiSet(serverName + "." + device.address + ".fan", "value", TEXT[language][1]);
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.min", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.med", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.max", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.max", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.button", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.group", "visible", "true");
									}
									break;
								case 0x01:
									// min
									if (ioWrite(events, -1, "i", device.address, "fan", "min")) {
										SystemState.uiSet(serverName + "." + device.address + ".fan", "value", TEXT[language][7]);
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.min", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.med", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.max", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.button", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.group", "visible", "true");
									}
									break;
								case 0x02:
									// med
									if (ioWrite(events, -1, "i", device.address, "fan", "med")) {
										SystemState.uiSet(serverName + "." + device.address + ".fan", "value", TEXT[language][8]);
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.min", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.med", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.max", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.button", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.group", "visible", "true");
									}
									break;
								case 0x04:
									// max
									if (ioWrite(events, -1, "i", device.address, "fan", "max")) {
										SystemState.uiSet(serverName + "." + device.address + ".fan", "value", TEXT[language][9]);
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.min", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.med", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.max", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".fan.button", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.group", "visible", "true");
									}
									break;
							}
							// A sensor fault publishes temp as fault and caches temp.fault as 1,
							// which stops channel 2 from overwriting temp until the flag clears.
							if ((s[p + 1] & 0x20) > 0) {
								if (ioWrite(events, -1, "i", device.address, "temp", "fault")) {
									SystemState.uiSet(serverName + "." + device.address + ".temp", "value", TEXT[language][6]);
									ioStore("i", device.address, "temp.fault", "1");
								}
							}
							else {
								ioStore("i", device.address, "temp.fault", "0");
							}
							// The setpoint selector is one-hot in bits 1 to 5 of the high byte:
							// 0x10 off, 0x08 slot 1, 0x04 slot 2, 0x02 slot 3 and 0x20 manual. The
							// matching cached slot temperature is shown in tenths, so 215 appears
							// as 21.5 &deg;C.
							switch (s[p] & 0x3E) {
								case 0x10:
									// setpoint off
									if (ioWrite(events, -1, "i", device.address, "setpoint", "off")) {
										SystemState.uiSet(serverName + "." + device.address + ".setpoint", "value", TEXT[language][1]);
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.1", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.2", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.3", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.off", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.man", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "visible", "false");
									}
									break;
								case 0x08:
									// setpoint 1
									if (ioWrite(events, -1, "i", device.address, "setpoint", "1")) {
										SystemState.uiSet(serverName + "." + device.address + ".setpoint", "value", "1");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.1", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.2", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.3", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.off", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.man", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "visible", "true");
									}
									try {
										String v = ioRead("o", device.address, "setpoint.temp.1");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "value", Double.toString(Integer.parseInt(v)/10.0) + " &deg;C");
									} catch (Exception ex) {}
									break;
								case 0x04:
									// setpoint 2
									if (ioWrite(events, -1, "i", device.address, "setpoint", "2")) {
										SystemState.uiSet(serverName + "." + device.address + ".setpoint", "value", "2");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.1", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.2", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.3", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.off", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.man", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "visible", "true");
									}
									try {
										String v = ioRead("o", device.address, "setpoint.temp.2");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "value", Double.toString(Integer.parseInt(v)/10.0) + " &deg;C");
									} catch (Exception ex) {}
									break;
								case 0x02:
									// setpoint 3
									if (ioWrite(events, -1, "i", device.address, "setpoint", "3")) {
										SystemState.uiSet(serverName + "." + device.address + ".setpoint", "value", "3");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.1", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.2", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.3", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.off", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.man", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "visible", "true");
									}
									try {
										String v = ioRead("o", device.address, "setpoint.temp.3");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "value", Double.toString(Integer.parseInt(v)/10.0) + " &deg;C");
									} catch (Exception ex) {}
									break;
								case 0x20:
									// setpoint manual
									if (ioWrite(events, -1, "i", device.address, "setpoint", "man")) {
										SystemState.uiSet(serverName + "." + device.address + ".setpoint", "value", TEXT[language][5]);
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.1", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.2", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.3", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.off", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.man", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "visible", "true");
									}
									try {
										String v = ioRead("o", device.address, "setpoint.temp.man");
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "value", Double.toString(Integer.parseInt(v)/10.0) + " &deg;C");
									} catch (Exception ex) {}
									break;
							}
							// Bit 0x40 marks manual selection, which is reported as off while the
							// selector is off; without the bit the mode is auto.
							if ((s[p] & 0x40) > 0) {
								if ((s[p] & 0x3E) == 0x10) {
									// setpoint mode off
									if (ioWrite(events, -1, "i", device.address, "setpoint.mode", "off")) {
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.mode", "value", TEXT[language][1]);
									}
								}
								else {
									// setpoint mode manual
									if (ioWrite(events, -1, "i", device.address, "setpoint.mode", "man")) {
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.mode", "value", TEXT[language][5]);
									}
								}
							}
							else {
								// setpoint mode automatic
								if (ioWrite(events, -1, "i", device.address, "setpoint.mode", "auto")) {
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.mode", "value", TEXT[language][4]);
								}
							}
							break;
						case 2:
							if (!"1".equals(ioRead("i", device.address, "temp.fault"))) {
								val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)) - 2730;
								if (ioWrite(events, -1, "i", device.address, "temp", Integer.toString(val))) {
									SystemState.uiSet(serverName + "." + device.address + ".temp", "value", Double.toString(val/10.0) + " &deg;C");
									SystemState.uiSet(serverName + "." + device.address + ".temp", "visible", "true");
								}
							}
							break;
					}
				}
				else {
					switch (channel) {
						case 1:
							// Channel 1 carries the manual setpoint in nine bits, bit 0x80 of the
							// high byte as summer and 0x10 as off; channels 2, 3 and 4 hold slots
							// 3, 2 and 1.
							val = (s[p] & 0x01) * 256 + (s[p + 1] & 0xFF);
							// setpoint mode manual
							if (ioWrite(events, -1, "o", device.address, "setpoint.temp.man", Integer.toString(val))) {
								SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp.man", "value", Double.toString(val/10.0) + " &deg;C");
								try {
									if ("man".equals(ioRead("i", device.address, "setpoint"))) { 
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "value", Double.toString(val/10.0) + " &deg;C");
									}
								} catch (Exception ex) {}
							}
							if ((s[p] & 0x80) > 0) {
								ioWrite(events, -1, "o", device.address, "mode", "summer");
							}
							else {
								ioWrite(events, -1, "o", device.address, "mode", "winter");
							}
							if ((s[p] & 0x10) > 0) {
								ioWrite(events, -1, "o", device.address, null, "off");
								ioWrite(events, -1, "o", device.address, "setpoint.mode", "off");
							}
							else {
								ioWrite(events, -1, "o", device.address, null, "on");
								if ((s[p] & 0x40) > 0) {
									ioWrite(events, -1, "o", device.address, "setpoint.mode", "man");
								}
								else {
									ioWrite(events, -1, "o", device.address, "setpoint.mode", "auto");
								}
							}
							break;
						case 2:
							val = (((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)) - 2730);
							if (ioWrite(events, -1, "o", device.address, "setpoint.temp.3", Integer.toString(val))) {
								SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp.3", "value", Double.toString(val/10.0) + " &deg;C");
								try {
									if ("3".equals(ioRead("i", device.address, "setpoint"))) { 
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "value", Double.toString(val/10.0) + " &deg;C");
									}
								} catch (Exception ex) {}
							}
							break;
						case 3:
							val = (((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)) - 2730);
							if (ioWrite(events, -1, "o", device.address, "setpoint.temp.2", Integer.toString(val))) {
								SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp.2", "value", Double.toString(val/10.0) + " &deg;C");
								try {
									if ("2".equals(ioRead("i", device.address, "setpoint"))) { 
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "value", Double.toString(val/10.0) + " &deg;C");
									}
								} catch (Exception ex) {}
							}
							break;
						case 4:
							val = (((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)) - 2730);
							if (ioWrite(events, -1, "o", device.address, "setpoint.temp.1", Integer.toString(val))) {
								SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp.1", "value", Double.toString(val/10.0) + " &deg;C");
								try {
									if ("1".equals(ioRead("i", device.address, "setpoint"))) { 
										SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "value", Double.toString(val/10.0) + " &deg;C");
									}
								} catch (Exception ex) {}
							}
							break;
					}
				}
				break;
			case 244:
				if (input) {
					switch (channel) {
						case 1:
							// Five inputs in the low byte, followed by the same mode and on/off
							// bits as id 243.
							for (int i=0;i<5;i++) {
								ioWrite(events, 1, "i", device.address, Integer.toString(i + 1), ((s[p + 1] & (1 << i)) > 0) ? "1" : "0");
							}
							// status
							if ((s[p] & 0x80) > 0) {
								if (ioWrite(events, -1, "i", device.address, "mode", "summer")) {
									SystemState.uiSet(serverName + "." + device.address + ".mode", "value", TEXT[language][2]);
									SystemState.uiSet(serverName + "." + device.address + ".mode.label.summer", "visible", "true");
									SystemState.uiSet(serverName + "." + device.address + ".mode.label.winter", "visible", "false");
								}
							}
							else {
								if (ioWrite(events, -1, "i", device.address, "mode", "winter")) {
									SystemState.uiSet(serverName + "." + device.address + ".mode", "value", TEXT[language][3]);
									SystemState.uiSet(serverName + "." + device.address + ".mode.label.summer", "visible", "false");
									SystemState.uiSet(serverName + "." + device.address + ".mode.label.winter", "visible", "true");
								}
							}
							if ((s[p] & 0x10) == 0) {
								if (ioWrite(events, -1, "i", device.address, null, "on")) {
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.mode", "value", TEXT[language][0]);
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "visible", "true");
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.on", "visible", "true");
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.off", "visible", "false");
								}
							}
							else {
								if (ioWrite(events, -1, "i", device.address, null, "off")) {
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.mode", "value", TEXT[language][1]);
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "visible", "false");
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.on", "visible", "false");
									SystemState.uiSet(serverName + "." + device.address + ".setpoint.label.off", "visible", "true");
								}
							}
							// Here status is bits 0 and 1 of the high byte, and fan speed is
							// one-hot in bits 5 to 7 of the low byte.
							switch (s[p] & 0x03) {
								case 0x00:
									// off
									if (ioWrite(events, -1, "i", device.address, "status", "off")) {
										SystemState.uiSet(serverName + "." + device.address + ".status", "value", TEXT[language][1]);
										SystemState.uiSet(serverName + "." + device.address + ".status.label.off", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.heating", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.cooling", "visible", "false");
									}
									break;
								case 0x01:
									// heating
									if (ioWrite(events, -1, "i", device.address, "status", "heating")) {
										SystemState.uiSet(serverName + "." + device.address + ".status", "value", TEXT[language][0]);
										SystemState.uiSet(serverName + "." + device.address + ".status.label.off", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.heating", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.cooling", "visible", "false");
									}
									break;
								case 0x02:
									// cooling
									if (ioWrite(events, -1, "i", device.address, "status", "cooling")) {
										SystemState.uiSet(serverName + "." + device.address + ".status", "value", TEXT[language][0]);
										SystemState.uiSet(serverName + "." + device.address + ".status.label.off", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.heating", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".status.label.cooling", "visible", "true");
									}
									break;
							}
							switch (s[p + 1] & 0xE0) {
								case 0x00:
									// off
									if (ioWrite(events, -1, "i", device.address, "fan", "off")) {
										SystemState.uiSet(serverName + "." + device.address + ".fan", "value", TEXT[language][1]);
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.min", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.med", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.max", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.max", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.button", "visible", "false");
									}
									break;
								case 0x20:
									// min
									if (ioWrite(events, -1, "i", device.address, "fan", "min")) {
										SystemState.uiSet(serverName + "." + device.address + ".fan", "value", TEXT[language][7]);
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.min", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.med", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.max", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.button", "visible", "false");
									}
									break;
								case 0x40:
									// med
									if (ioWrite(events, -1, "i", device.address, "fan", "med")) {
										SystemState.uiSet(serverName + "." + device.address + ".fan", "value", TEXT[language][8]);
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.min", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.med", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.max", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.button", "visible", "false");
									}
									break;
								case 0x80:
									// max
									if (ioWrite(events, -1, "i", device.address, "fan", "max")) {
										SystemState.uiSet(serverName + "." + device.address + ".fan", "value", TEXT[language][9]);
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.min", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.med", "visible", "false");
										SystemState.uiSet(serverName + "." + device.address + ".fan.label.max", "visible", "true");
										SystemState.uiSet(serverName + "." + device.address + ".fan.button", "visible", "false");
									}
									break;
							}
							if ((s[p] & 0x04) > 0) {
								if (ioWrite(events, -1, "i", device.address, "temp", "fault")) {
									SystemState.uiSet(serverName + "." + device.address + ".temp", "value", TEXT[language][6]);
									ioStore("i", device.address, "temp.fault", "1");
								}
							}
							else {
								ioStore("i", device.address, "temp.fault", "0");
							}
							break;
						case 2:
							if (!"1".equals(ioRead("i", device.address, "temp.fault"))) {
								val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)) - 2730;
								if (ioWrite(events, -1, "i", device.address, "temp", Integer.toString(val))) {
									SystemState.uiSet(serverName + "." + device.address + ".temp", "value", Double.toString(val/10.0) + " &deg;C");
									SystemState.uiSet(serverName + "." + device.address + ".temp", "visible", "true");
								}
							}
							break;
						case 3:
							val = (((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)) - 2730);
							if (ioWrite(events, -1, "i", device.address, "setpoint.temp", Integer.toString(val))) {
								SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "value", Double.toString(val/10.0) + " &deg;C");
								SystemState.uiSet(serverName + "." + device.address + ".setpoint.temp", "visible", "true");
							}
							break;
						case 4:
							val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF));
							ioWrite(events, -1, "i", device.address, "knob", Integer.toString(val));
							break;
					}
				}
				else {
					switch (channel) {
						case 1:
							for (int i=0;i<4;i++) {
								// For LED i, red bit i and green bit i+4 are shifted down
								// together: 1 is red, 16 green and 17 yellow, and anything else is
								// off.
								switch ((s[p + 1] & (0x11 << i)) >> i) {
									case 1:
										ioWrite(events, -1, "o", device.address, "led." + (i + 1), "red");
										break;
									case 16:
										ioWrite(events, -1, "o", device.address, "led." + (i + 1), "green");
										break;
									case 17:
										ioWrite(events, -1, "o", device.address, "led." + (i + 1), "yellow");
										break;
									default:
										ioWrite(events, -1, "o", device.address, "led." + (i + 1), "off");
										break;
								}
							}
							if ((s[p] & 0x80) > 0) {
								ioWrite(events, -1, "o", device.address, "mode", "summer");
							}
							else {
								ioWrite(events, -1, "o", device.address, "mode", "winter");
							}
							if ((s[p] & 0x10) > 0) {
								ioWrite(events, -1, "o", device.address, null, "off");
							}
							else {
								ioWrite(events, -1, "o", device.address, null, "on");
							}
							break;
						case 2:
							val = (((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)) - 2730);
							ioWrite(events, -1, "o", device.address, "setpoint.temp", Integer.toString(val));
							break;
						case 3:
							val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF));
							ioWrite(events, -1, "o", device.address, "setpoint.delta.neg", Integer.toString(val));
							break;
						case 4:
							val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF));
							ioWrite(events, -1, "o", device.address, "setpoint.delta.pos", Integer.toString(val));
							break;
					}
				}
				break;
			case 80:
				if (input) {
					for (int o=0;o<4;o++) {
						ioWrite(events, 1, "i", device.address, Integer.toString(o + 1), ((s[p + 1] & (1 << o)) > 0) ? "1" : "0");
					}
					// With options 2 the input word also reports two output addresses: bits 4 and
					// 5 for this address and bits 6 and 7 for the next one, either as relays or as
					// up and down states.
					if (device.options == 2) {
						if (SystemState.deviceFunctionGet(serverName + ".o" + device.address + ".1") == 1) {
							ioWrite(events, 1, "o", device.address, "1", ((s[p + 1] & 0x10) > 0) ? "1" : "0");
							ioWrite(events, 1, "o", device.address, "2", ((s[p + 1] & 0x20) > 0) ? "1" : "0");
						}	
						else {
							switch (s[p + 1] & 0x30) {
								case 0x10:
									ioWrite(events, 2, "o", device.address, "1", "up");
									break;
								case 0x20:
									ioWrite(events, 2, "o", device.address, "1", "down");
									break;
								// With neither direction bit set, a known up or down becomes offup
								// or offdown, and a missing state becomes unknown.
								default:
									String state = ioRead("o", device.address, "1");
									if (state == null) {
										ioWrite(events, 2, "o", device.address, "1", "unknown");
									}
									else {
										if (state.equals("up")) {
											ioWrite(events, 2, "o", device.address, "1", "offup");
										}
										else if (state.equals("down")) {
											ioWrite(events, 2, "o", device.address, "1", "offdown");
										}
									}
									break;
							}
						}
						if (SystemState.deviceFunctionGet(serverName + ".o" + (device.address + 1) + ".3") == 1) {
							ioWrite(events, 1, "o", device.address + 1, "3", ((s[p + 1] & 0x40) > 0) ? "1" : "0");
							ioWrite(events, 1, "o", device.address + 1, "4", ((s[p + 1] & 0x80) > 0) ? "1" : "0");
						}	
						else {
							switch (s[p + 1] & 0xC0) {
								case 0x40:
									ioWrite(events, 2, "o", device.address + 1, "1", "up");
									break;
								case 0x80:
									ioWrite(events, 2, "o", device.address + 1, "1", "down");
									break;
								default:
									String state = ioRead("o", device.address + 1, "1");
									if (state == null) {
										ioWrite(events, 2, "o", device.address + 1, "1", "unknown");
									}
									else {
										if (state.equals("up")) {
											ioWrite(events, 2, "o", device.address + 1, "1", "offup");
										}
										else if (state.equals("down")) {
											ioWrite(events, 2, "o", device.address + 1, "1", "offdown");
										}
									}
									break;
							}
						}
					}
					else {
						// Without options 2, bits 4 to 7 are four outputs of this same address.
						ioWrite(events, 1, "o", device.address, "1", ((s[p + 1] & 0x10) > 0) ? "1" : "0");
						ioWrite(events, 1, "o", device.address, "2", ((s[p + 1] & 0x20) > 0) ? "1" : "0");
						ioWrite(events, 1, "o", device.address, "3", ((s[p + 1] & 0x40) > 0) ? "1" : "0");
						ioWrite(events, 1, "o", device.address, "4", ((s[p + 1] & 0x80) > 0) ? "1" : "0");
					}
				}
				break;
			case 89:
				if (input) {
					for (int o=0;o<8;o++) {
						ioWrite(events, 1, "i", device.address, Integer.toString(o + 1), ((s[p + 1] & (1 << o)) > 0) ? "1" : "0");
					}
				}
				else {
					for (int o=0;o<8;o++) {
						ioWrite(events, 1, "o", device.address, Integer.toString(o + 1), ((s[p + 1] & (1 << o)) > 0) ? "1" : "0");
					}
				}
				break;
			case 82:
				if (input) {
					for (int i=0;i<2;i++) {
						ioWrite(events, 1, "i", device.address, Integer.toString(i + 1), ((s[p + 1] & (1 << i)) > 0) ? "1" : "0");
					}
				}
				else {
					for (int i=0;i<2;i++) {
						ioWrite(events, 1, "o", device.address, Integer.toString(i + 1), ((s[p + 1] & (1 << i)) > 0) ? "1" : "0");
					}
				}
				break;
			case 81:
			case 83:
				if (input) {
					for (int i=0;i<4;i++) {
						ioWrite(events, 1, "i", device.address, Integer.toString(i + 1), ((s[p + 1] & (1 << i)) > 0) ? "1" : "0");
					}
				}
				else {
					for (int i=0;i<4;i++) {
						ioWrite(events, 1, "o", device.address, Integer.toString(i + 1), ((s[p + 1] & (1 << i)) > 0) ? "1" : "0");
					}
				}
				break;
			case 98:
				if (!input) {
					switch (channel) {
						case 1:
							// Channel 1 holds a percent level as for ids 84, 85 and 90; channel 3
							// carries four alarm flags in the high byte.
							val = s[p + 1] & 0x7F;
							if ((val > 0) && (val <= 100)) {
								ioWrite(events, 11, "o", device.address, null, Integer.toString(val) + "%");
							}
							else if (val == 0) {
								ioWrite(events, 11, "o", device.address, null, "off");
							}
							break;
						case 3:
							ioWrite(events, -1, "o", device.address, "noline", ((s[p] & 0x10) > 0) ? "1" : "0");
							ioWrite(events, -1, "o", device.address, "overcurrent", ((s[p] & 0x20) > 0) ? "1" : "0");
							ioWrite(events, -1, "o", device.address, "overvoltage", ((s[p] & 0x40) > 0) ? "1" : "0");
							ioWrite(events, -1, "o", device.address, "overtemperature", ((s[p] & 0x80) > 0) ? "1" : "0");
							break;
					}
				}
				break;
			case 130:
				if (input) {
					// Each channel carries two inputs, a calibration flag, a position byte and a
					// direction field in bits 4 and 5 of the high byte, where 1 is up, 2 down and
					// 0 stopped.
					ps = Integer.toString(s[p + 1] & 0xFF);
					ioWrite(events, 1, "i", device.address, Integer.toString(channel * 2 - 1), ((s[p] & 0x01) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, Integer.toString(channel * 2), ((s[p] & 0x02) > 0) ? "1" : "0");
					ioWrite(events, -1, "o", device.address, "calibration." + channel, ((s[p] & 0x80) > 0) ? "1" : "0");
					ioWrite(events, -1, "o", device.address, "position." + channel, ps);
					SystemState.uiSet(serverName + "." + device.address + "." + channel, "value", ps);
					switch ((s[p] >> 4) & 0x03) {
						case 0:
							String state = ioRead("o", device.address, Integer.toString(channel));
							if (state == null) {
								ioWrite(events, 2, "o", device.address, Integer.toString(channel), "unknown");
							}
							else if (state.equals("up")) {
								ioWrite(events, 2, "o", device.address, Integer.toString(channel), "offup");
							}
							else if (state.equals("down")) {
								ioWrite(events, 2, "o", device.address, Integer.toString(channel), "offdown");
							}
							break;
						case 1:
							ioWrite(events, 2, "o", device.address, Integer.toString(channel), "up");
							break;
						case 2:
							ioWrite(events, 2, "o", device.address, Integer.toString(channel), "down");
							break;
					}
				}
				break;
			case 133:
				if (input && ((channel == 1) || (channel == 2))) {
					// Channels 1 and 2 hold signed 16-bit values.
					val = (s[p] << 8) | (s[p + 1] & 0xFF);
					ioWrite(events, -1, "i", device.address, Integer.toString(channel), Integer.toString(val));
				}
				break;
			case 145:
			case 146:
				if (input) {
					// The input word holds six inputs and proximity in the low byte and six LED
					// states in the high byte.
					ioWrite(events, 1, "i", device.address, "1", ((s[p + 1] & 0x01) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "2", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "3", ((s[p + 1] & 0x04) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "4", ((s[p + 1] & 0x08) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "5", ((s[p + 1] & 0x10) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "6", ((s[p + 1] & 0x20) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "proximity", ((s[p + 1] & 0x80) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "led.1", ((s[p] & 0x01) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "led.2", ((s[p] & 0x02) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "led.3", ((s[p] & 0x04) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "led.4", ((s[p] & 0x08) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "led.5", ((s[p] & 0x10) > 0) ? "1" : "0");
					ioWrite(events, 1, "i", device.address, "led.6", ((s[p] & 0x20) > 0) ? "1" : "0");
				}
				else {
					ioWrite(events, 1, "o", device.address, "led.1", ((s[p + 1] & 0x01) > 0) ? "1" : "0");
					ioWrite(events, 1, "o", device.address, "led.2", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
					ioWrite(events, 1, "o", device.address, "led.3", ((s[p + 1] & 0x04) > 0) ? "1" : "0");
					ioWrite(events, 1, "o", device.address, "led.4", ((s[p + 1] & 0x08) > 0) ? "1" : "0");
					ioWrite(events, 1, "o", device.address, "led.5", ((s[p + 1] & 0x10) > 0) ? "1" : "0");
					ioWrite(events, 1, "o", device.address, "led.6", ((s[p + 1] & 0x20) > 0) ? "1" : "0");
					ioWrite(events, 1, "o", device.address, "disable", ((s[p] & 0x04) > 0) ? "1" : "0");
					ioWrite(events, 1, "o", device.address, "dim", ((s[p] & 0x08) > 0) ? "1" : "0");
					ioWrite(events, 1, "o", device.address, "proximity", ((s[p] & 0x10) > 0) ? "1" : "0");
					ioWrite(events, 1, "o", device.address, "backlight", ((s[p] & 0x20) > 0) ? "1" : "0");
					ioWrite(events, 1, "o", device.address, "buzzer", ((s[p] & 0x40) > 0) ? "1" : "0");
				}
				break;
			case 245:
				/* access module */
				if (input) {
					switch (channel) {
						case 1:
							ioWrite(events, -1, "i", device.address, "1", ((s[p + 1] & 0x01) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "2", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "blocked", ((s[p + 1] & 0x10) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "tpr.error", ((s[p + 1] & 0x20) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "access.granted.1", ((s[p + 1] & 0x40) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "access.granted.2", ((s[p + 1] & 0x80) > 0) ? "1" : "0");
							// The denial reason is one-hot in bits 1 to 7 of the high byte,
							// shifted down, running from 0x01 site to 0x40 expired; any other
							// pattern publishes 0.
							switch ((s[p] & 0xFE) >> 1) {
								case 0x01:
									ioWrite(events, -1, "i", device.address, "access.denied", "site");
									break;
								case 0x02:
									ioWrite(events, -1, "i", device.address, "access.denied", "code");
									break;
								case 0x04:
									ioWrite(events, -1, "i", device.address, "access.denied", "total.limit");
									break;
								case 0x08:
									ioWrite(events, -1, "i", device.address, "access.denied", "daily.limit");
									break;
								case 0x10:
									ioWrite(events, -1, "i", device.address, "access.denied", "time");
									break;
								case 0x20:
									ioWrite(events, -1, "i", device.address, "access.denied", "day");
									break;
								case 0x40:
									ioWrite(events, -1, "i", device.address, "access.denied", "expired");
									break;
								default:
									ioWrite(events, -1, "i", device.address, "access.denied", "0");
									break;
							}
							break;
						case 2:
							val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF));
							ioWrite(events, -1, "i", device.address, "denied.code", Integer.toString(val));
							break;
						case 3:
							val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF));
							ioWrite(events, -1, "i", device.address, "granted.2.code", Integer.toString(val));
							break;
						case 4:
							val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF));
							ioWrite(events, -1, "i", device.address, "granted.1.code", Integer.toString(val));
							break;
					}
				}
				else {
					if (channel == 1) {
						// A set relay bit is published as 1 and immediately cleared on the module;
						// errors of that write are ignored.
						if ((s[p + 1] & 0x01) > 0) {
							ioWrite(events, 1, "o", device.address, "relay", "1");
							try { writeOutput(1, device.address, 1, 0); } catch (Exception ex) {}
						}
						else {
							ioWrite(events, 1, "o", device.address, "relay", "0");
						}
						ioWrite(events, 1, "o", device.address, "relay.forced", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
						ioWrite(events, 1, "o", device.address, "block", ((s[p + 1] & 0x10) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "access.granted.code", ((s[p] & 0x04) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "access.granted.total.limit", ((s[p] & 0x08) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "access.granted.daily.limit", ((s[p] & 0x10) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "access.granted.time", ((s[p] & 0x20) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "access.granted.day", ((s[p] & 0x40) > 0) ? "1" : "0");
						ioWrite(events, -1, "o", device.address, "access.granted.expired", ((s[p] & 0x80) > 0) ? "1" : "0");
					}
				}
				break;
			case 246:
				/* energy measurement device */
				if (input) {
					int[][] params = emDevicesParams.get(device.address);
					Integer[][] partialdata = emDevicesPartialData.get(device.address);
					if ((params != null) && (partialdata != null)) {
						for (int i=0;i<device.length;i++) {
							// Same scheme as id 132 with another code set; here a code of the form
							// 0x10xx fills column 1, 0x20xx column 2 and 0x40xx column 0 of the
							// partial table.
							switch (params[i][channel - 1]) {
								case 0x64:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v12", Integer.toString(val));
									break;
								case 0x66:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v23", Integer.toString(val));
									break;
								case 0x68:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v31", Integer.toString(val));
									break;
								case 0x6A:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "vtm", Integer.toString(val));
									break;
								case 0x6C:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "i1", Integer.toString(val));
									break;
								case 0x6E:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "i2", Integer.toString(val));
									break;
								case 0x70:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "i3", Integer.toString(val));
									break;
								case 0x72:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "itm", Integer.toString(val));
									break;
								case 0x74:
									// ptot
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "ptot", Integer.toString(val));
									if ((device.address == emPowerDisplayAddress) && (Math.abs(val - emPower) > emPowerSensivity)) {
										emPower = val;
										SystemState.powerSet(val);
									}
									break;
								case 0x76:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "qtot", Integer.toString(val));
									break;
								case 0x7A:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "frequency", Integer.toString(val));
									break;
								case 0x7C:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v1n", Integer.toString(val));
									break;
								case 0x7E:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v2n", Integer.toString(val));
									break;
								case 0x80:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "v3n", Integer.toString(val));
									break;
								case 0x82:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p1", Integer.toString(val));
									break;
								case 0x84:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p2", Integer.toString(val));
									break;
								case 0x86:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p3", Integer.toString(val));
									break;
								case 0x88:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q1", Integer.toString(val));
									break;
								case 0x8A:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q2", Integer.toString(val));
									break;
								case 0x8C:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q3", Integer.toString(val));
									break;
								case 0x94:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s1", Integer.toString(val));
									break;
								case 0x96:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s2", Integer.toString(val));
									break;
								case 0x98:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s3", Integer.toString(val));
									break;
								case 0x9A:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "stot", Integer.toString(val));
									break;
								case 0x9E:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "temperature", Integer.toString(val));
									break;
								case 0xD4:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "pm", Integer.toString(val));
									break;
								case 0xD8:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "qm", Integer.toString(val));
									break;
								case 0x10C8:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[0][1] = new Integer(val);
									break;
								case 0x10CB:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[1][1] = new Integer(val);
									break;
								case 0x10CE:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[2][1] = new Integer(val);
									break;
								case 0x10D1:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[3][1] = new Integer(val);
									break;
								case 0x20CA:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[0][2] = new Integer(val);
									break;
								case 0x20CD:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[1][2] = new Integer(val);
									break;
								case 0x20D0:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[2][2] = new Integer(val);
									break;
								case 0x20D3:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[3][2] = new Integer(val);
									break;
								case 0x3078:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "pf", Integer.toString(val));
									break;
								case 0x308E:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "pf1", Integer.toString(val));
									break;
								case 0x3090:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "pf2", Integer.toString(val));
									break;
								case 0x3092:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "pf3", Integer.toString(val));
									break;
								case 0x40C8:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[0][0] = new Integer(val);
									break;
								case 0x40CB:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[1][0] = new Integer(val);
									break;
								case 0x40CE:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[2][0] = new Integer(val);
									break;
								case 0x40D1:
									// partial key
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									partialdata[3][0] = new Integer(val);
									break;
								case 0x5074:
									// ptotk
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "ptotk", Integer.toString(val));
									val *= 1000;
									if ((device.address == emPowerDisplayAddress) && (Math.abs(val - emPower) > emPowerSensivity)) {
										emPower = val;
										SystemState.powerSet(val);
									}
									break;
								case 0x5076:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "qtotk", Integer.toString(val));
									break;
								case 0x5082:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p1k", Integer.toString(val));
									break;
								case 0x5084:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p2k", Integer.toString(val));
									break;
								case 0x5086:
									val = (s[p + 2*i] << 8) | (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "p3k", Integer.toString(val));
									break;
								case 0x5088:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q1k", Integer.toString(val));
									break;
								case 0x508A:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q2k", Integer.toString(val));
									break;
								case 0x508C:
									val = (short) (((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF));
									ioWrite(events, -1, "i", device.address, "q3k", Integer.toString(val));
									break;
								case 0x5094:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s1k", Integer.toString(val));
									break;
								case 0x5096:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s2k", Integer.toString(val));
									break;
								case 0x5098:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "s3k", Integer.toString(val));
									break;
								case 0x509A:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "stotk", Integer.toString(val));
									break;
								case 0x609C:
									val = ((s[p + 2*i] & 0xFF) << 8) + (s[p + 1 + 2*i] & 0xFF);
									ioWrite(events, -1, "i", device.address, "hours", Integer.toString(val));
									break;
							}
						}
					}
				}
				else {
					ioWrite(events, -1, "o", device.address, "reset.energy", ((s[p + 1] & 0x01) > 0) ? "1" : "0");
					ioWrite(events, -1, "o", device.address, "reset.hours", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
				}
				break;
			case 129:
				/* DALI gateway */
				if (input) {
					// Single-line status: bit 0x04 clear means polling is on, 0x10 is test, and
					// power, open and short faults are checked in that order. The low byte is lamp
					// 1's level, coded as in readDALIStatus().
					ioWrite(events, -1, "i", channel, device.address, "polling", ((s[p] & 0x04) > 0) ? "off" : "on");
					ioWrite(events, -1, "i", channel, device.address, "test", ((s[p] & 0x10) > 0) ? "1" : "0");
					if ((s[p] & 0x08) > 0) {
						ioWrite(events, -1, "i", channel, device.address, "dali", "nopower");
					}
					else if ((s[p] & 0x40) > 0) {
						ioWrite(events, -1, "i", channel, device.address, "dali", "open");
					}
					else if ((s[p] & 0x80) > 0) {
						ioWrite(events, -1, "i", channel, device.address, "dali", "short");
					}
					else {
						ioWrite(events, -1, "i", channel, device.address, "dali", "on");
					}
					switch (s[p + 1] & 0xFF) {
						case 0:
							ioWrite(events, 11, "i", channel, device.address, "1", "off");
							break;
						case 0x80:
							ioWrite(events, 11, "i", channel, device.address, "1", "fault");
							break;
						case 0x81:
							ioWrite(events, 11, "i", channel, device.address, "1", "unknown");
							break;
						case 0xFF:
							String state = ioRead("i", channel, device.address, "1");
							if (state != null) {
								ioWrite(events, 11, "i", channel, device.address, "1", "unknown");
							}
							break;
						default:
							if ((s[p + 1] & 0xFF) <= 100) {
								ioWrite(events, 11, "i", channel, device.address, "1", Integer.toString(s[p + 1] & 0xFF) + "%");
							}
							break;
					}
				}
				break;
			case 131:
				/* DALI gateway, two channels per frame */
				if (input) {
					for (int c=0;c<=2;c+=2) {
						int channelnum = channel;
						if (c == 2) {
							channelnum += 4;
						}
						ioWrite(events, -1, "i", channelnum, device.address, "polling", ((s[p + c] & 0x04) > 0) ? "off" : "on");
						ioWrite(events, -1, "i", channelnum, device.address, "test", ((s[p + c] & 0x10) > 0) ? "1" : "0");
						if ((s[p + c] & 0x20) > 0) {
							ioWrite(events, -1, "i", channelnum, device.address, "dali", "fault");
						}
						else if ((s[p + c] & 0x40) > 0) {
							ioWrite(events, -1, "i", channelnum, device.address, "dali", "open");
						}
						else if ((s[p + c] & 0x80) > 0) {
							ioWrite(events, -1, "i", channelnum, device.address, "dali", "short");
						}
						else {
							ioWrite(events, -1, "i", channelnum, device.address, "dali", "on");
						}
						if (((s[p + 1 + c] & 0xFF) > 0) && ((s[p + 1 + c] & 0xFF) <= 100)) {
							ioWrite(events, 11, "o", device.address, Integer.toString(channelnum), Integer.toString(s[p + 1 + c] & 0xFF) + "%");
						}
						else if ((s[p + 1 + c] & 0xFF) == 0) {
							ioWrite(events, 11, "o", device.address, Integer.toString(channelnum), "off");
						}
					}
				}
				break;
			case 247:
				if (input) {
					switch (channel) {
						case 1:
							ioWrite(events, -1, "i", device.address, "1", ((s[p + 1] & 0x01) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "2", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
							// The denial reason is one-hot in the low nibble of the high byte.
							switch (s[p] & 0x0F) {
								case 0x01:
									ioWrite(events, -1, "i", device.address, "access.denied", "site");
									break;
								case 0x02:
									ioWrite(events, -1, "i", device.address, "access.denied", "code");
									break;
								case 0x04:
									ioWrite(events, -1, "i", device.address, "access.denied", "time");
									break;
								case 0x08:
									ioWrite(events, -1, "i", device.address, "access.denied", "day");
									break;
								default:
									ioWrite(events, -1, "i", device.address, "access.denied", "0");
									break;
							}
							break;
						case 2:
							val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF));
							ioWrite(events, -1, "i", device.address, "pin", Integer.toString(val));
							break;
						case 3:
							val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF));
							// Channel 3 reports grants 1 to 16 and channel 4 grants 17 to 30, with
							// bit 0 first.
							for (int o=0;o<16;o++) {
								ioWrite(events, -1, "i", device.address, "access.granted." + (o + 1), ((val & (1 << o)) > 0) ? "1" : "0");
							}
							break;
						case 4:
							val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF));
							for (int o=0;o<14;o++) {
								ioWrite(events, -1, "i", device.address, "access.granted." + (o + 17), ((val & (1 << o)) > 0) ? "1" : "0");
							}
							break;
					}
				}
				else {
					switch (channel) {
						case 1:
							if ((s[p + 1] & 0x01) > 0) {
								ioWrite(events, -1, "o", device.address, "relay", "1");
								try { writeOutput(1, device.address, 1, 0); } catch (Exception ex) {}
							}
							else {
								ioWrite(events, -1, "o", device.address, "relay", "0");
							}
							break;
						case 3:
							val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF));
							for (int o=0;o<16;o++) {
								ioWrite(events, -1, "o", device.address, "lock." + (o + 1), ((val & (1 << o)) > 0) ? "1" : "0");
							}
							break;
						case 4:
							val = ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF));
							for (int o=0;o<14;o++) {
								ioWrite(events, -1, "o", device.address, "lock." + (o + 17), ((val & (1 << o)) > 0) ? "1" : "0");
							}
							// Bit 14 of channel 4 is lock.all, matching deviceCommand() for id
							// 0xF7.
							ioWrite(events, -1, "o", device.address, "lock.all", ((val & (1 << 14)) > 0) ? "1" : "0");
							break;
					}
				}
				break;
			case 248:
				/* tag reader module */
				if (input) {
					if (channel == 1) {
						// Bit 0x80 of the high byte flags a reader error and hides the other
						// fields. Otherwise the tag status in the low two bits is cached, and a
						// change reads 15 tag bytes from module RAM 0x100 when a tag is present.
						if ((s[p] & 0x80) == 0) {
							ioWrite(events, -1, "i", device.address, "reader.error", "0");
							ioWrite(events, -1, "i", device.address, "tag.error", ((s[p] & 0x01) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "request.error", ((s[p] & 0x02) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "data.error", ((s[p] & 0x04) > 0) ? "1" : "0");
							ioWrite(events, -1, "i", device.address, "unknown.error", ((s[p] & 0x08) > 0) ? "1" : "0");
							String tagstatus = Integer.toString(s[p + 1] & 0x03);
							if (!tagstatus.equals(ioRead("i", device.address, "tag.status"))) {
								ioStore("i", device.address, "tag.status", tagstatus);
								if ((s[p + 1] & 0x03) != 0) {
									byte[] tagdata = readModuleRAM(device.address, 0x0100, 15);
									if ((tagdata != null) && (tagdata.length == 20)) {
										ioWrite(events, -1, "i", device.address, "data", util.decodeHex(Arrays.copyOfRange(tagdata, 5, 20)));
									}
									else {
										ioWrite(events, -1, "i", device.address, "data", "0");
									}
								}
								else {
									ioWrite(events, -1, "i", device.address, "data", "0");
								}
								ioWrite(events, -1, "i", device.address, "data.write", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
							}
						}
						else {
							ioWrite(events, -1, "i", device.address, "reader.error", "1");
						}
					}
				}
				break;
		}
	}

  /**
   * Converts a hex string to bytes, two characters each, and writes them to internal or external
   * module EEPROM, so "A1B2" becomes A1 B2. An odd last character is dropped, an empty string
   * returns false, and bad hex throws NumberFormatException to the caller.
   */
  private boolean modEEPROMWrite(int address,int eepromaddress, String hex,boolean external)
    {
    int size=hex.length()/2;
    if (size > 0)
      {
      byte[] bytea=new byte[size];
      for (int i=0;i<size;i++)
        bytea[i]=(byte)Integer.parseInt(hex.substring(i*2,(i+1)*2),16);
      return external?writeModuleExternalEEPROM(address,eepromaddress,bytea):writeModuleEEPROM(address,eepromaddress,bytea);
      }
    return false;
    }
  
  /**
   * Reads size bytes and returns them as hex, or null when the reply length is not the header plus
   * size: five header bytes for internal EEPROM and six for external.
   */
  private String modEEPROMRead(int address, int eepromaddress,int size,boolean external)
    {
    if (external)
      {
      byte[] data=readModuleExternalEEPROM(address,eepromaddress,size);
      if (data != null && data.length == size+6)
        return util.decodeHex(Arrays.copyOfRange(data,6,size+6));
      return null;
      }
    byte[] data=readModuleEEPROM(address,eepromaddress,size);
    if (data != null && data.length == size+5)
      return util.decodeHex(Arrays.copyOfRange(data,5,size+5));
    return null;
    }
  
  
  /**
   * Caches a value under the full state name without publishing it, so later ioRead() and
   * ioWrite() comparisons see it; the name is <server>.<prefix><address>[.<datapoint>].
   */
  private void ioStore(String prefix, int address, String datapoint, String value)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    if (datapoint != null)
      {
      sb.append('.');
      sb.append(datapoint);
      }
    states.put(sb.toString(), value);
    }

  /**
   * Channel form of the name, <server>.<prefix><address>.<channel>[.<datapoint>], as in
   * io1.o12.2.all.memory.
   */
  private void ioStore(String prefix, int channel, int address, String datapoint, String value)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    sb.append('.');
    sb.append(channel);
    if (datapoint != null)
      {
      sb.append('.');
      sb.append(datapoint);
      }
    states.put(sb.toString(), value);
    }

  /**
   * Builds the state name and passes it to the name-based ioWrite(); returns whether the value was
   * new.
   */
  private boolean ioWrite(boolean events, int function, String prefix, int address, String datapoint, String value)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    if (datapoint != null)
      {
      sb.append('.');
      sb.append(datapoint);
      }
    String name=sb.toString();
    return ioWrite(name,events,function,prefix,address,value);
    }
  
  /**
   * Channel form of the name; address stays the bare device address so that the discovery lookup
   * still finds the device.
   */
  private boolean ioWrite(boolean events, int function, String prefix, int channel, int address, String datapoint, String value)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    sb.append('.');
    sb.append(channel);
    if (datapoint != null)
      {
      sb.append('.');
      sb.append(datapoint);
      }
    String name=sb.toString();
    return ioWrite(name,events,function,prefix,address,value);
    }
    
  /**
   * Publishes a value only when it differs from the cached one, returning false for an unchanged
   * value. A null value removes the cached entry and is published without events. When function is
   * not -1 and discovery is on for the namespace, the value also goes to SystemState.deviceSet
   * with the device model; virtual points at address 0 use a fixed model string. Events go
   * synchronously during startup, asynchronously afterwards, or not at all when events is false.
   */
  private boolean ioWrite(String name, boolean events,int function, String prefix, int address, String value)
    {
    String state=states.get(name);
    if (value == null)
      {
      states.remove(name);
      SystemState.ioWriteNoEvents(name, value);
      return true;
      }
    if (state != null && state.equals(value))
      return false;
    states.put(name, value);
    if  (function != -1)
      switch (prefix.charAt(0))
        {
        case 'i':
          if (inputdiscovery)
            {
            Device device=inputDevices.get(address);
            if (device != null)
              SystemState.deviceSet(false, function, name, value, device.model);
            }
          break;
        case 'o':
          if (outputdiscovery)
            {
            Device device=outputDevices.get(address);
            if (device != null)
              SystemState.deviceSet(false, function, name, value, device.model);
            }
          break;
        case 'v':
          if (virtualdiscovery)
            {
            if (address == 0)
              {
              SystemState.deviceSet(false, function,name, value, "MCPXT");
              break;
              }
            Device device=outputDevices.get(address);
            if (device != null)
              SystemState.deviceSet(false, function, name, value, device.model);
            }          
          break;
        }
    if (events)
      {
      if (synchronousEvents)
        SystemState.ioWriteSynchronous(name, value);
       else
        SystemState.ioWrite(name, value);
      }
     else
      SystemState.ioWriteNoEvents(name, value);
    return true;
    }
    
  /**
   * Returns the cached value for <server>.<prefix><address>.<datapoint>, or null if nothing was
   * written or stored under it.
   */
  private String ioRead(String prefix, int address, String datapoint)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    sb.append('.');
    sb.append(datapoint);
    String name=sb.toString();
    return states.get(name);
    }

  /**
   * Channel form of ioRead(), reading <server>.<prefix><address>.<channel>.<datapoint>.
   */
  private String ioRead(String prefix, int channel, int address, String datapoint)
    {
    StringBuffer sb=new StringBuffer(serverName);
    sb.append('.');
    sb.append(prefix);
    sb.append(address);
    sb.append('.');
    sb.append(channel);
    sb.append('.');
    sb.append(datapoint);
    String name=sb.toString();
    return states.get(name);
    }

  /**
   * Registers every known module id with its model string and fixed input and output lengths; ids
   * not listed here are skipped during discovery. A length of 0 means readModulesInfo() takes it
   * from the flash entry, while id 0x83, for example, always spans two input addresses and one
   * output address.
   */
  private void initializeIds()
    {
    ids.put(0x01,new DeviceFeatures("MOD8I/A",      0,0));
    ids.put(0x02,new DeviceFeatures("MOD32I/A",     1,0));
    ids.put(0x03,new DeviceFeatures("MOD8INP2/A",   0,0));
    ids.put(0x04,new DeviceFeatures("MOD8INP2/C",   0,0));
    ids.put(0x05,new DeviceFeatures("MOAN/I",       0,0));
    ids.put(0x06,new DeviceFeatures("MOAN/I4",      1,0));
    ids.put(0x07,new DeviceFeatures("MI420",        0,0));
    ids.put(0x08,new DeviceFeatures("MI420-X4",     1,0));
    ids.put(0x09,new DeviceFeatures("MOD4AM12/V/I", 0,0));
    ids.put(0x0A,new DeviceFeatures("MOD2PT",       1,0));
    ids.put(0x0C,new DeviceFeatures("MODCNT",       0,0));
    ids.put(0x0D,new DeviceFeatures("MODNTC",       0,0));
    ids.put(0x0F,new DeviceFeatures("MOD4I/A",      0,0));
    ids.put(0x12,new DeviceFeatures("MOD4I/S",      0,0));
    ids.put(0x14,new DeviceFeatures("MOD32IN",      1,0));
    ids.put(0x16,new DeviceFeatures("MOD32IL",      1,0));
    ids.put(0x21,new DeviceFeatures("MODLUX",       0,0));
    ids.put(0x22,new DeviceFeatures("MODMETEO",     0,0));
    ids.put(0x23,new DeviceFeatures("MODRHT",       0,0));
    ids.put(0x28,new DeviceFeatures("MOD8R",        0,0));
    ids.put(0x29,new DeviceFeatures("MODPNP",       0,0));
    ids.put(0x2A,new DeviceFeatures("MODREL",       0,0));
    ids.put(0x2B,new DeviceFeatures("MOAN/U",       0,0));
    ids.put(0x2C,new DeviceFeatures("MO420",        0,0));
    ids.put(0x31,new DeviceFeatures("MODLC",        0,0));
    ids.put(0x50,new DeviceFeatures("MOD4-4S",      0,0));
    ids.put(0x51,new DeviceFeatures("MOD4-4R",      0,0));
    ids.put(0x52,new DeviceFeatures("MOD2-2R",      0,0));
    ids.put(0x53,new DeviceFeatures("MOD4-4",       0,0));
    ids.put(0x54,new DeviceFeatures("MOD2DM",       1,1));
    ids.put(0x55,new DeviceFeatures("MOD2DV",       1,1));
    ids.put(0x59,new DeviceFeatures("MOD8IL",       0,0));
    ids.put(0x5A,new DeviceFeatures("MOD4DV",       1,1));
    ids.put(0x61,new DeviceFeatures("MODDMX",       0,0));
    ids.put(0x62,new DeviceFeatures("MODDI",        0,0));
    ids.put(0x81,new DeviceFeatures("MODDALI",      0,0));
    ids.put(0x82,new DeviceFeatures("MOD4TP",       1,1));
    ids.put(0x83,new DeviceFeatures("MODDALI8",     2,1));
    ids.put(0x84,new DeviceFeatures("MODANAM",      0,0));
    ids.put(0x85,new DeviceFeatures("MODAM2",       0,0));
    ids.put(0x91,new DeviceFeatures("MODIGLASS",    1,1));
    ids.put(0x92,new DeviceFeatures("MODIGLASS3",   1,1));
    ids.put(0xF1,new DeviceFeatures("MODHT",        0,0));
    ids.put(0xF3,new DeviceFeatures("MODCL",        0,0));
    ids.put(0xF4,new DeviceFeatures("CLIMA2",       0,0));
    ids.put(0xF5,new DeviceFeatures("MODCA",        0,0));
    ids.put(0xF6,new DeviceFeatures("MODANA",       0,0));
    ids.put(0xF7,new DeviceFeatures("MODKB",        0,0));
    ids.put(0xF8,new DeviceFeatures("MODPQ5",       0,0));
    }
}
