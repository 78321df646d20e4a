package com.raldabex;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

class Contatto
{
	private String commPortMain = null;
	private String commPortFailover = null;
	
	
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
	
	
	private boolean isInBootMode()
	{
		boolean resp = false;
		byte[] data = readId();

		if (data != null && data.length == 68 && data[0] == 0 && data[1] == 0) {
			resp = true;
		}
		return resp;
	}

	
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
			command[8 + i] = (byte) data16[i];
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
			command[8 + i] = (byte) data16[i];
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
			command[9 + i] = (byte) data16[i];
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

	
	private boolean commFailoverActive = false;
	private String serverName;
	private Hashtable<Integer,DeviceFeatures> ids = new Hashtable<Integer,DeviceFeatures>();
	private Hashtable<Integer,Device> inputDevices = new Hashtable<Integer,Device>();
	private Hashtable<Integer,Device> outputDevices = new Hashtable<Integer,Device>();
	private MemoryRange[] countersData = null;
	private int gwcounters = -1;
	private String commPort;
	private long writeRawMessageTimeMillis = 0;
	private long toolsCommand = 0;
	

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
	
	
	byte[] writeRawMessage(byte[] data)
	{
		// check for tools start command
		if (data == null) {
			return null;
		}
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
		writeRawMessageTimeMillis = System.currentTimeMillis();
		return writeRawMessageSynchronized(data, false);
	}
		
	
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
						data = util.readCommBytes(commPort, bodylength);
						response = Arrays.copyOf(header, header.length + data.length);
						System.arraycopy(data, 0, response, header.length, data.length);
						if (Configuration.verboseLog) {
							raldabex.messageLog("ioMonitor - Raw FXP-XT traffic [" + (System.currentTimeMillis() - t) + "ms]: " + util.decodeHex(message) + " > " + (response == null ? "NULL" : util.decodeHex(response)) + " [" + serverName + "]");
						}
						return response;
					}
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
	

	private void closeComm()
	{
		util.closeComm(commPort);
		try { Thread.sleep(100); } catch (InterruptedException e) { }
	}
	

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
			switch (readRAM(0xD008, 2)[0]) {
				case (byte) 1:
					flashbankoffset = 0x200000;
					break;
				default:
					flashbankoffset = 0x0;
					break;
			}
			for (int k = 0; k < 4; k++) {
				data = readFLASH((input ? addrjumpin : addrjumpout) + flashbankoffset + k * factory, 0);
				// a module may span the page boundary, so the next page starts after its last address
				for (int i = pagestartaddress; i < 32; i += iolength) {
					int addr = i + k * 32;
					int j = data[i * 8] & 0xFF;
					if (j > 0 && j < 255) {
						DeviceFeatures features = ids.get(j);
						if (features != null && features.model != null) {
							if (input) {
								iolength = features.inlength == 0 ? data[i * 8 + 2] & 0xFF : features.inlength;
								ch = ((modeloptions1E8[addr * 2 + 1] >>> 6) & 0x3) + 1;
								vfailweight = (modeloptions1E8[addr * 2 + 1] & 0x7) + (modeloptions1E8[addr * 2] & 0xFF);
							} else {
								iolength = features.outlength == 0 ? data[i * 8 + 4] & 0xFF : features.outlength;
								ch = ((modeloptions1E9[addr * 2 + 1] >>> 6) & 0x3) + 1;
								vfailweight = (modeloptions1E9[addr * 2 + 1] & 0x7) + (modeloptions1E9[addr * 2] & 0xFF);
							}
							switch (j) {
								case 80: //0x50: // FXP-xxx-TH
									if (input) {
										options = (data[i * 8 + 4] & 0xFF) == 2 ? 2 : 0;
									} else if (iolength == 1) {
										options = 1; // THAC-FXP-TH: only one analog channel
									} else if (addr == (data[i * 8 + 3] & 0xFF)) {
										// in FXP-TH/FXP-THAC slave modules the first outdevice (iolength=1) is a THAC, the next one is a PWM
										iolength = 1;
										options = 2;
									} else {
										iolength = 1;
										options = 3;
									}
									break;
								case 97: //0x61: // FXP-xxx-8u2
									options = 0;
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
							iolength = 1;
							raldabex.messageLog("ioMonitor - ignored " + (input ? "input" : "output") + " device: " + addr + " = ID:" + j + " [" + serverName + "]");
						}
					} else {
						iolength = 1;
					}
					pagestartaddress = i + iolength > 32 ? i + iolength - 32 : 0;
				}
			}
			return true;
		} catch (Exception e2) {
			return false;
		}
	}

}
