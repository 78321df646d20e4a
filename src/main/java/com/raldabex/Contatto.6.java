package com.raldabex;
import java.util.Arrays;
import java.util.Hashtable;

class Contatto {
	
	private String serverName;
	private int language = (Configuration.language <= 2) ? Configuration.language : 0;
	
	// energy measurement device power trigger
	private Hashtable<Integer, int[][]> emDevicesParams = new Hashtable<Integer, int[][]>();
	private Hashtable<Integer, Integer[][]> emDevicesPartialData = new Hashtable<Integer, Integer[][]>();
	private int emPowerSensivity = 50;
	private int emPower = Integer.MIN_VALUE + 1;
	int emPowerDisplayAddress = 0;
	
	private byte[][] modhtReaderTag = new byte[128][2];
	private boolean disablemodhtpulsereset = false;
	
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
			this.model = Contatto.this.ids.get(id).model;
		}
		
		Device(int address, int id, boolean input, int length, int channels, int vfail) {
			this.address = address;
			this.id = id;
			this.options = 0;
			this.input = input;
			this.length = length;
			this.channels = channels;
			this.vfail = vfail;
			this.model = Contatto.this.ids.get(id).model;
		}
	}
	
	private void deviceStateWrite(boolean events, boolean input, Device device, int channel, byte[] s) {
		String ps;
		int val;
		int p = 2*(device.address - 1);
		switch (device.id) {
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
									if ((device.address == emPowerDisplayAddress) && (Math.abs(val - emPower) > emPowerSensivity)) {
										emPower = val;
										SystemState.powerSet(val);
									}
									break;
								case 0x116:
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
					ioWrite(events, -1, "o", device.address, "reset.energy", ((s[p + 1] & 0x01) > 0) ? "1" : "0");
					ioWrite(events, -1, "o", device.address, "reset.hours", ((s[p + 1] & 0x02) > 0) ? "1" : "0");
				}
				break;
			case 84:
			case 85:
			case 90:
				if (input) {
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
					ioWrite(events, -1, "i", device.address, Integer.toString(channel), Integer.toString(s[p + 1] & 0xFF));
				}
				break;
			case 12:
				if (input) {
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
						ioWrite(events, 1, "i", device.address, Integer.toString(o + 1), ((s[p + 1] & (1 << o)) > 0) ? "1" : "0");
					}
				}
				break;
			case 20:
			case 22:
				if (input) {
					for (int o=0;o<8;o++) {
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
							if ((s[p + 1] & 0x20) > 0) {
								if (ioWrite(events, -1, "i", device.address, "temp", "fault")) {
									SystemState.uiSet(serverName + "." + device.address + ".temp", "value", TEXT[language][6]);
									ioStore("i", device.address, "temp.fault", "1");
								}
							}
							else {
								ioStore("i", device.address, "temp.fault", "0");
							}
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
								val = (int) (((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)) - 2730);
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
								val = (int) (((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)) - 2730);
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
					val = (s[p] << 8) | (s[p + 1] & 0xFF);
					ioWrite(events, -1, "i", device.address, Integer.toString(channel), Integer.toString(val));
				}
				break;
			case 145:
			case 146:
				if (input) {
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
							val = (int) (((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
							ioWrite(events, -1, "i", device.address, "pin", Integer.toString(val));
							break;
						case 3:
							val = ((int) ((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
							for (int o=0;o<16;o++) {
								ioWrite(events, -1, "i", device.address, "access.granted." + (o + 1), ((val & (1 << o)) > 0) ? "1" : "0");
							}
							break;
						case 4:
							val = (int) (((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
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
							val = (int) (((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
							for (int o=0;o<16;o++) {
								ioWrite(events, -1, "o", device.address, "lock." + (o + 1), ((val & (1 << o)) > 0) ? "1" : "0");
							}
							break;
						case 4:
							val = (int) (((s[p] & 0xFF) * 256 + (s[p + 1] & 0xFF)));
							for (int o=0;o<14;o++) {
								ioWrite(events, -1, "o", device.address, "lock." + (o + 17), ((val & (1 << o)) > 0) ? "1" : "0");
							}
							ioWrite(events, -1, "o", device.address, "lock.all", ((val & (1 << 14)) > 0) ? "1" : "0");
							break;
					}
				}
				break;
			case 248:
				/* tag reader module */
				if (input) {
					if (channel == 1) {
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
	
}
