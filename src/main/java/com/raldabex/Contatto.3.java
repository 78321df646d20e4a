package com.raldabex;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;


class Contatto {

	private String commPort;
	private String serverName;
	private Hashtable<Integer, Device> inputDevices = new Hashtable<Integer, Device>();
	private Hashtable<Integer, Device> outputDevices = new Hashtable<Integer, Device>();
	private Hashtable<Integer, int[][]> emDevicesParams = new Hashtable<Integer, int[][]>();
	//values in four banks: 0=ACTIVE,1=ACTIVE_NEG,2=REACTIVE,3=REACTIVE_NEG; per bank 0=high word,1=low word,2=thousandths
	private Hashtable<Integer, Integer[][]> emDevicesPartialData = new Hashtable<Integer, Integer[][]>();
	private Vector<MemoryRange> inputRanges = new Vector<MemoryRange>();
	private Vector<MemoryRange> outputRanges = new Vector<MemoryRange>();
	private MemoryRange virtualData = null;
	private MemoryRange modulesFaultData = new MemoryRange(59904, 256); //0xEA00, coils for read fault, input+output
	ArrayBlockingQueue<String> ioqtx = null;//outgoing queue for i/o writing
	private boolean startupevents = false;//records if the initial status readings must write events or not
	private boolean detectevents = false;//records if modules detected must write events or not
	private int gwvirtuals = -1;


	class Device {

		int address;
		int id;
		int options;
		boolean input;
		int length;
		int channels;
		int vfail;
		int rangeid = -1;
		String model;

		Device(int address, int id, int options, boolean input, int length, int channels, int vfail) {
			this.address = address;
			this.id = id;
			this.options = options;
			this.input = input;
			this.length = length;
			this.channels = channels;
			this.vfail = vfail;
			this.model = ids.get(id).model;
		}

		Device(int address, int id, boolean input, int length, int channels, int vfail) {
			this.address = address;
			this.id = id;
			this.options = 0;
			this.input = input;
			this.length = length;
			this.channels = channels;
			this.vfail = vfail;
			this.model = ids.get(id).model;
		}

	}

	//#############################################################################################
	//#	Energy Meters Functions																	#
	//#############################################################################################

	private boolean readEnergyMetersInfo(int device) {
		try {
			byte[] data = readModuleEEPROM(device, 1, 1);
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
		byte[] data;
		int address = device+128;
		int mem;
		try {
			for (int i=0; i<4; i++) {
				mem = (int)256+(16*i);
				data = readModuleRAM(address, mem, 16);
				if (data != null && data[0] == (byte)0xD2 && data[2] == (byte)address && data[3] == (byte)(((int)mem & 0xFF00)>>>8) && data[4] == (byte)(mem & 0x00FF)) {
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
				mem = (int)256+((channels == 4?0x20:0x40)*(channel-1))+(16*i);
				data = readModuleRAM(address, mem, 16);
				if (data != null && data[0] == (byte)0xD2 && data[2] == (byte)address && data[3] == (byte)(((int)mem & 0xFF00)>>>8) && data[4] == (byte)(mem & 0x00FF)) {
					for (int x=0; x< 16; x++) {
						int dalich = x+1+16*i;
						int level = ((int)data[x+5]&0xFF);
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
			if (init && connectedlights) ioWrite(events, 11, "o", channel, device, "all", "unknown");
			return true;
		} catch (Exception e) {}
		return false;
	}

	//#############################################################################################
	//#	MODHT Functions																			#
	//#############################################################################################

	private boolean readMODHTTags(boolean events, int address, int reader) {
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
		int cks = (0x00FF & (int)address) + (0x00FF & (int)code) + (0x00FF & (int)size);
		for (int i=0; i<body.length; i++) {
			cks += (0x00FF & (int)body[i]);
			cks &= 0xFFFF;	
		}
		int c = (((int)(checksum[0])&0xff)<<8)+(((int)(checksum[1])&0xFF));
		c = ~c & 0xFFFF;
		if (cks == c) return true; else return false;
	}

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

	private byte[] read(int command) {
		byte address = (byte)0;
		boolean waitforaddress = true;
		try {
			for (int i=0; i<1024; i++) {
				byte[] b = util.readCommBytes(commPort, 1);
				if (b == null || b.length != 1) return null;
				if (waitforaddress) {
					address = b[0];
					waitforaddress = false;
				} else if ((byte)(command & 0xFF) == b[0]) break;
				else {
					address = b[0];
					waitforaddress = true;
				}
			}
			byte[] sizeheader = util.readCommBytes(commPort, 1);
			int size = sizeheader[0] == (byte)0 ? 256 : (int)(sizeheader[0]&0xFF);
			byte[] body = util.readCommBytes(commPort, size);
			byte[] checksum = util.readCommBytes(commPort, 2);
			if (ckscheck(address, command, sizeheader[0], body, checksum) == true) {
				return body;
			}
		} catch (Exception e) {}
		return null;
	}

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
					device.channels = (int)(idData[3]&0x0F) >= 6 ? 2 : 4;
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
				readDMXStatus(startupevents, device.address);
			} else if (device.id == 0x81) {//DALI module
				byte[] idData = readModuleID(device.address, false);
				if (idData != null && idData.length == 5) {
					device.channels = (int)(idData[3]&0x0F) >= 6 ? 2 : 4;
				}
				for (int ch=1; ch<=device.channels; ch++) {
					readDALIStatus(startupevents, true, device.address, ch, device.channels);
				}
			} else if (device.id == 0x84 || device.id == 0xF6) {//energy meters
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
		} catch (Exception e) {}
	}

	private boolean inputPolling(boolean events) {
		MemoryRange range;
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

}
