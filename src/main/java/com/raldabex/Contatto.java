package com.raldabex;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

class Contatto
{
	public static final String WebObjects[] = {"3button", "button", "buttonicon", "buttonimage", "dimmer", "temp", "tempmini"};

	private static final int UNDEF  = -1;
	private static final int LIGHT  = 1;
	private static final int AUTOM  = 2;
	private static final int DIMMER = 11;
	
	private String commPort;
	private String commPortMain;
	private String commPortFailover;
	private boolean commFailoverActive = false;

	private String serverName;

	private int language = (Configuration.language <= 2) ? Configuration.language : 0;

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

	private Hashtable<Integer, DeviceFeatures> ids = new Hashtable<Integer, DeviceFeatures>();
	
	private Hashtable<String, String> states = new Hashtable<String, String>();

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

	private Hashtable<Integer, Device> inputDevices = new Hashtable<Integer, Device>();

	private Hashtable<Integer, Device> outputDevices = new Hashtable<Integer, Device>();
	
	private Hashtable<Integer, int[][]> emDevicesParams = new Hashtable<Integer, int[][]>();
	
	private Hashtable<Integer, Integer[][]> emDevicesPartialData = new Hashtable<Integer, Integer[][]>();
	private int emPowerSensivity = 50;
	private int emPower = -2147483647; 				// last known consumed power
	int emPowerDisplayAddress = 0;
	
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

		boolean equals(byte[] buffer)
		{
			if (initialized)
				return Arrays.equals(data, buffer);
			else
				return false;
		}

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

	private byte[][] modhtReaderTag = new byte[128][2];

	private Vector<MemoryRange> inputRanges = new Vector<MemoryRange>();

	private Vector<MemoryRange> outputRanges = new Vector<MemoryRange>();

	private MemoryRange virtualData = null;

	private MemoryRange[] registersData = null;

	private MemoryRange[] countersData = null;
	
	private MemoryRange modulesFaultData = new MemoryRange(0xEA00, 0x100); 

	private static final String[][] TEXT = 
		{
			{"ON", "OFF", "SUMMER", "WINTER", "AUTO", "MAN", "FAULT", "MIN", "MED", "MAX"},
			{"ON", "OFF", "ESTATE", "INVERNO", "AUTO", "MAN", "GUASTO", "MIN", "MED", "MAX"},
			{"ON", "OFF", "&Eacute;T&Eacute;", "HIVER", "AUTO", "MAN", "FAUTE", "MIN", "MED", "MAX"},
		};

	ArrayBlockingQueue<String> ioqtx = null;

	private boolean startupevents = false;
	private boolean inputdiscovery = false;
	private boolean virtualdiscovery = false;
	private boolean outputdiscovery = true;
	private boolean detectevents = false;

	private boolean disablemodhtpulsereset = false;
	
	private int gwvirtuals = -1;
	private int gwregisters = -1;
	private int gwcounters = -1;
	
	private long writeRawMessageTimeMillis = 0;
	private long commandErrorLogTimeMillis = 0;
	private long commandErrorLogCounter = 0;
	private long toolsCommand = 0;
	private boolean bootMode = false; 

	private boolean synchronousEvents;
    private long modulesFaultNextPollingTimestampMillis = 0;
    private long faultNextPollingTimestampMillis = 0;
    private int busFault = -1;
    private int moduleFault = -1;

	void monitor(int ioIndex, ioMonitor ioThread)
	{
		boolean pflagin, pflagout, pflagvirt, pflagreg, pflagcnt, pflagene, pflagfault;
		String errorlabel = null;
		
		pflagin = pflagout = pflagvirt = pflagreg = pflagcnt = pflagene = pflagfault = true; 
		
		initializeIds();

		SystemState.ioServersInitializedSet(ioIndex, false);

		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		ioThread.dispatcher = false;
		
		String sap[] = Configuration.ioServersComm.elementAt(ioIndex).trim().split("[ ,;]+");
		commPortMain = sap[0];
		commPortFailover = (sap.length == 2) ? sap[1] : null;
		commPort = commPortMain;
		
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

        String sa[] = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        for (int i = 0; i < sa.length; i ++)
        {
			try
			{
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
						int v = Integer.parseInt(value);
						if (v > 0 && v <= 2032)
							gwvirtuals = v;
						else
							raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
					}
					catch (Exception e)
					{
						gwvirtuals = (value.equalsIgnoreCase("true")) ? 2032 : -1;
					}
				}
				else
				if (param.equals("registers"))
				{
					try
					{
						int r = Integer.parseInt(value);
						if (r >= 0 && r <= 1023)
							gwregisters = r;
						else
							raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + param + " ignored");
					}
					catch (Exception e)
					{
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
						gwcounters = (value.equalsIgnoreCase("true")) ? 127 : -1;
					}
				}
				else
				if (param.equals("powerdisplay"))
				{
					errorlabel = param;
					emPowerDisplayAddress = Integer.parseInt(value);
				}
				else
				if (param.equals("powersensivity"))
				{
					errorlabel = param;
					int v = Integer.parseInt(value);
					if (v <= 0)
						throw new Exception();
					emPowerSensivity = v;
				}
				else
				if (param.equals("language"))
				{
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
				if (errorlabel == null)
					raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
				else
					raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - " + errorlabel + " ignored");
			}
        }

        if (inputdiscovery || virtualdiscovery || outputdiscovery)
        	Configuration.systemtopoDiscovery = true;

        if (gwvirtuals != -1)
        	virtualData = new MemoryRange(0x902, 254);
        
        if (gwregisters != -1)
        {
        	int ranges = gwregisters/128;
        	registersData = new MemoryRange[ranges + 1];
        	for (int r = 0; r <= ranges; r++)
        		registersData[r] = new MemoryRange(0x1000+(r*256), 256);
        }
        
        if (gwcounters != -1)
        {
        	int ranges = gwcounters/128;
        	countersData = new MemoryRange[ranges + 1];
        	for (int r = 0; r <= ranges; r++)
        		countersData[r] = new MemoryRange(0x1800+(r*256), 256);
        }

        synchronousEvents = true;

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
                if (ioIndex > 0)
    				events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
                else
                	events.eventsExec("IOSTART", 0, 0, null);
                events.eventsExec("IOSTART" + serverName, 0, 0, null);
			}
    	
    	PluginsWrapper.register(serverName, 16, this);
    	
    	synchronousEvents = false;
	
		while (! ioThread.quit && toolsCommand != -1)
			try
			{
				long t = System.currentTimeMillis();
				
				if (writeRawMessageTimeMillis + 1000 > t)
					Thread.sleep(600); 
				else 
					if (t < ioThread.heartbeat + 20)
						Thread.sleep(100);

				if (toolsCommand > t)
				{
					ioThread.heartbeat = t;
					Thread.sleep(1000);
					continue;
				}
				
				if (bootMode)
				{
					raldabex.messageLog("ioMonitor - leaving boot mode and restarting [" + serverName + "]");
					ioThread.quit = true;
					continue;
				}

				commandPolling();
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
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getMessage());
				ioThread.quit = true;
			}

		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		SystemState.ioWrite(serverName + ".connection", "offline");
	}
			
	private synchronized void writeOutput(int channel, int address, int mask, int state) throws Exception 
	{
		// -- toggle output --
		byte[] data, command = {0x00, (byte) 121, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		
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
				if ((null == (data = read(121))) || (data.length != 1) ||	(data[0] != (byte) 0xFF))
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
	
	private synchronized void writeRegister(int register, int state) throws Exception 
	{
		// -- write register --
		byte[] data, command = {0x00, (byte) 126, 0x06, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00};

		if (register <= gwregisters)
		{
			int address = registersData[0].from+(2*register); 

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
}
