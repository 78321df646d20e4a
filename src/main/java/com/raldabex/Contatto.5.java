package com.raldabex;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

class Contatto {
	// Device inner class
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

		Device(int address, int id, int options, boolean input, int length,
				int channels, int vfail) {
			this.address = address;
			this.id = id;
			this.options = options;
			this.input = input;
			this.length = length;
			this.channels = channels;
			this.vfail = vfail;
			model = ((DeviceFeatures) ids.get(id)).model;
		}

		Device(int address, int id, boolean input, int length, int channels,
				int vfail) {
			this.address = address;
			this.id = id;
			this.options = 0;
			this.input = input;
			this.length = length;
			this.channels = channels;
			this.vfail = vfail;
			model = ((DeviceFeatures) ids.get(id)).model;
		}
	}

	// Private class fields
	private String serverName;
	private Hashtable<Integer, Device> inputDevices = new Hashtable<Integer, Device>();
	private Hashtable<Integer, Device> outputDevices = new Hashtable<Integer, Device>();
	private int gwvirtuals = -1;
	private int gwregisters = -1;
	private int gwcounters = -1;

	// Send a device command message
	private void deviceCommand(String deviceName, String portName, String value)
			throws Exception {
		// gateway virtual
		if (deviceName.equalsIgnoreCase("v0")) {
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
			int port = Integer.parseInt(portName);
			if (port >= 0 && port <= gwregisters) {
				// only register write is supported
				writeRegister(port, Integer.parseInt(value));
			}
			return;
		}

		// gateway counter
		if (deviceName.equalsIgnoreCase("c0")) {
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
				Date d = readClock();
				SystemState.ioWrite(serverName + ".clock",
						(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(d));
				SystemState.ioWrite(serverName + ".clock.delta",
						Long.toString((d.getTime() - System
								.currentTimeMillis()) / 1000));
			}
			// sync clock
			else if (value.equalsIgnoreCase("sync")) {
				writeClock();
				Date d = readClock();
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
			Device device = (Device) inputDevices.get(address);
			switch (device.id) {
			case 248:
				if (portName.equalsIgnoreCase("write")) {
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
			Device device = (Device) outputDevices.get(address);
			switch (device.id) {
			case 0x22:
				// temperature
				if (portName.equalsIgnoreCase("temp")) {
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
						dmxlevel = -1;
					}
					// on command
					else if (value.equalsIgnoreCase("on")) {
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
					if (port >= 1 && port <= 64) {
						int index = Configuration.dmxServersDeviceId
								.indexOf(serverName + ".o" + address);
						if (index != -1)
							SystemState.dmxSet(1000 * index + port, dmxlevel);
					}
				}
				break;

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
													value);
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
													value);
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
													+ ".memory", value);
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
													+ ".memory", value);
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
							if (port >= 1 && port <= 4 && value.equals("1"))
								writeOutput(port, address, 65535, 0xaa55);
						}
					}
				}
				break;

			case 0x83: {
				int port = Integer.parseInt(portName);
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
}
