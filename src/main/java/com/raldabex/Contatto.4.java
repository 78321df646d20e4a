package com.raldabex;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class Contatto {
	private String serverName = null;
	private String commPort = null;
	private Hashtable<Integer, Device> outputDevices = new Hashtable<Integer, Device>();
	private Vector<MemoryRange> outputRanges = new Vector<MemoryRange>();
	private MemoryRange[] registersData = null;
	private MemoryRange[] countersData = null;

	private int gwregisters = -1;
	private int gwcounters = -1;

	private long commandErrorLogTimeMillis = 0;
	private long commandErrorLogCounter = 0;

	// Module Monitoring
	private int busFault = -1;
	private int moduleFault = -1;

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

	private boolean outputPolling(boolean events) {
		int device;
		byte[] data[] = new byte[4][];

		try {
			for (int i = 0; i < outputRanges.size(); i++) {
				commandPolling();

				MemoryRange range = (MemoryRange) outputRanges.elementAt(i);
				data[range.channel - 1] = readRAM(range.from, range.size);
				if (data[range.channel - 1] == null) {
					return false;
				}

				if (!range.equalsCopy(data[range.channel - 1])) {
					Enumeration<Integer> e = outputDevices.keys();
					while (e.hasMoreElements()) {
						device = ((Integer) e.nextElement()).intValue();
						Device d = (Device) outputDevices.get(device);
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

	private void writeClock() throws Exception{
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

	class Device {
		int address;
		int id;
		int options;
		boolean input;
		int length;
		int channels;
		int vfail;
		String model;
		int rangeid = -1;

		Device(int address, int id, int options, boolean input, int length, int channels, int vfail) {
			this.address = address;
			this.id = id;
			this.options = options;
			this.input = input;
			this.length = length;
			this.channels = channels;
			this.vfail = vfail;
			model = ids.get(id).model;
		}

		Device(int address, int id, boolean input, int length, int channels, int vfail) {
			this.address = address;
			this.id = id;
			options = 0;
			this.input = input;
			this.length = length;
			this.channels = channels;
			this.vfail = vfail;
			model = ids.get(id).model;
		}
	}

	public String keypad(String id) {
		
		id = id.toLowerCase();
		try {
			String sa[] = id.split("[.]+");
			int address = Integer.parseInt(sa[0]);
			
			if (outputDevices.containsKey(address)) {
				Device device = (Device) outputDevices.get(address);
				
				if (device.model.equals("CLIMA2")) {
					if (sa[1].equals("setpoint")) {
						if (sa[2].equals("temp")) {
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
					if (sa.length == 3) {
						SystemState.ioSet(serverName + ".o" + sa[0] + "." + sa[1], sa[2]);
					}
				}
			}
		} catch (Exception ee) {
		}
		
		return "";
	}
	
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
}
