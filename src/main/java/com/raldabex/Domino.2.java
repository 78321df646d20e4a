/*
 * Talks to a Domino FXP-XT gateway over a comm port and turns the replies into module inventories
 * and I/O state. Each request is a 9-byte frame (command code, length 4, four parameter bytes,
 * then cksfiller) sent by one of the synchronized low-level readers, which retry up to six times
 * and can switch between main and failover port. The discovery routines build the input and output
 * device tables page by page, read energy meter parameters, and read DMX and DALI channel levels
 * into ioStore and ioWrite. Raw frames from outside go through writeRawMessage, which shares the
 * same lock and port.
 */
package com.raldabex;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

//
// Domino Gateway methods for the ioMonitor thread
//

class Domino
{
	// init
	private String commPort; // main port or failover port, depending on commFailoverActive
	/**
	 * Set with commPortFailover; failoverSwitch copies one of the two into commPort, and a null
	 * failover port disables switching.
	 */
	private String commPortMain;
	private String commPortFailover;
	private boolean commFailoverActive = false;
	private String serverName;
	/**
	 * Selects how readModulesInfo reads the gateway cache: 0 uses readRAM, 1 uses readIRAM, and
	 * any other value, including the initial -1, makes discovery fail.
	 */
	private int gatewayID = -1;

	// devices connected to the FXP-XT
	class Device
	{
		/**
		 * Module address 0..255, computed as slot plus page times 64 during discovery.
		 */
		int address;
		int type;
		/**
		 * Number of consecutive 4-byte slots the module occupies; discovery skips that many slots
		 * after it.
		 */
		int size;
		boolean input;

		Device(int address, int type, int size, boolean input)
		{
			this.address = address;
			this.type = type;
			this.input = input;
			this.size = size;
		}
	}

	// internal state
	private Hashtable<Integer,Device> inputDevices = new Hashtable<Integer,Device>();
	/**
	 * Both tables are keyed by the same module address stored in Device.address.
	 */
	private Hashtable<Integer,Device> outputDevices = new Hashtable<Integer,Device>();
	/**
	 * One flag per bit 0..2 of the first byte read from RAM 0xF200.
	 */
	private boolean emDevices[] = new boolean[3]; // if energy meters DFA-NA exist
	private Hashtable<Integer,int[]> emDevicesParams = new Hashtable<Integer,int[]>(); // dfa-na params (device id as key)
	/**
	 * Four rows (active, activeneg, reactive, reactiveneg) of three parts each; a row is emitted
	 * only once all three parts are non-null.
	 */
	private Hashtable<Integer,Integer[][]> emDevicesPartialData = new Hashtable<Integer,Integer[][]>(); // dfa-na partial bytes for 4 values (device id as key)

	/**
	 * Updated before and after the send; the raw-message timeout counts from the post-send value.
	 */
	private long writeRawMessageTimeMillis = 0; // time of the last raw message sent
	/**
	 * Only written here: 5 minutes ahead, 0 or -1, depending on the tools subcommand.
	 */
	private long toolsCommand = 0;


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

}
