/*
 * Loads, caches, edits and displays the Modbus gateway settings kept in raldabex.ini and in stored
 * variables. isRTUEnabled reads the file once and fills the static fields; setRTUParams,
 * showConfiguration and userSubmit unbox modbusRTUEnabled, so isRTUEnabled must run first or they
 * throw NullPointerException. userSubmit takes form fields from the UI and writes them through
 * setRTUParams or setTCPServer, and showConfiguration pushes the cached fields back to the UI. In
 * RTU mode the serial parameters and options live in the file; otherwise the frame interval lives
 * in the variable frameinterval!.
 */
package plugins.wsmeasure;

import com.raldabex.raldabex;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

public class ModbusGatewaySettings {
	private static final int FRAME_INTERVAL_DEFAULT = 50;
	private static final int FRAME_INTERVAL_GREENUP = 200;
	private static final boolean SYNC_FRAME_INTERVAL_DEFAULT = true;	
	/**
	 * Null means the file has not been read yet; after the first isRTUEnabled call it holds true
	 * or false.
	 */
	private static Boolean modbusRTUEnabled = null;
	private static int speed, stop, parity, timeout, frameinterval;
	private static boolean modbusTCPServerEnabled = false;
	private static boolean syncFrameInterval = false;
	
	static boolean isSyncFrameIntervalEnabled() {
		return syncFrameInterval;
	}
	
	/**
	 * Example: with frameinterval 50, a GreenUp gateway gets 200 and others 50; with 300, both get
	 * 255.
	 */
	static int getFrameIntervalForGateways(boolean greenUp) {
		// GreenUp gateways use a minimum frame interval
		if (greenUp && frameinterval <= FRAME_INTERVAL_GREENUP) {
			return FRAME_INTERVAL_GREENUP;
		}
		// The frame interval must fit in a single byte
		return frameinterval > 255 ? 255 : frameinterval;
	}
	
	/**
	 * Expects CommPort.serial.Params as "speed,8,stop,parity,0" with an optional sixth timeout
	 * field; any other value, a missing file or a bad number jumps to the outer catch, which turns
	 * off RTU, the TCP server and sync. Later calls return the cached result without rereading the
	 * file.
	 */
	static boolean isRTUEnabled() {
		// try once and cache results
		if (modbusRTUEnabled == null) {
			try {
				Properties ini = new Properties();
				FileInputStream iniStream = new FileInputStream("raldabex.ini");
				ini.load(iniStream);
				iniStream.close();
				modbusRTUEnabled = "MODBUSRTU".equalsIgnoreCase(ini.getProperty("ioServersType.modbusgate"));
				if (modbusRTUEnabled) {
					String s = ini.getProperty("CommPort.serial.Params");
					String[] a = s.split(",");
					int i = Integer.parseInt(a[0]);
					switch (i) {
					case 1200:
					case 2400:
					case 4800:
					case 9600:
					case 19200:
					case 38400:
					case 57600:
					case 115200:
						speed = i;
						break;
					default:
						throw new Exception();
					}
					i = Integer.parseInt(a[1]);
					switch (i) {
					case 8:
						break;
					default:
						throw new Exception();
					}
					i = Integer.parseInt(a[2]);
					switch (i) {
					case 1:
					case 2:
						stop = i;
						break;
					default:
						throw new Exception();
					}
					i = Integer.parseInt(a[3]);
					switch (i) {
					case 0:
					case 1:
					case 2:
						parity = i;
						break;
					default:
						throw new Exception();
					}
					if (Integer.parseInt(a[4]) != 0) {
						throw new Exception();
					}
					// More than six fields leave timeout at 0, since only exactly six is checked.
					if (a.length == 6) {
						i = Integer.parseInt(a[5]);
						if (i < 0) {
							throw new Exception();
						}
						timeout = i;
					} else {
						timeout = 0;
					}
					frameinterval = FRAME_INTERVAL_DEFAULT;
					s = ini.getProperty("ioServersOptions.modbusgate");
					if (s != null) {
						a = s.split(",");
						for (int j = 0; j < a.length; j++) {
							// Options are matched by lowercase prefix, so "FrameInterval = 100" is
							// read as 100; a non-numeric value throws and turns RTU off through
							// the outer catch.
							s = a[j].trim().toLowerCase();
							if (s.startsWith("tcpmodbuseventunitid")) {
								modbusTCPServerEnabled = true;
							} else if (s.startsWith("frameinterval")) {
								frameinterval = Integer.parseInt(s.substring(s.indexOf('=') + 1).trim());
							}
						}
					}
					// Register the local loopback gateway
					user.newGateway(null, "127.0.0.1,Local,,on,-1,-1");
				} else {
					modbusTCPServerEnabled = "MODBUSTCPSERVER".equalsIgnoreCase(ini.getProperty("ioServersType.modbusgate"));
					try {
						// Outside RTU mode the frame interval comes from the stored variable,
						// falling back to 50 when it cannot be parsed.
						frameinterval = Integer.parseInt(user.varGet("frameinterval!"));
					} catch (Exception e) {
						frameinterval = FRAME_INTERVAL_DEFAULT;
					}
				}
				try {
					// Boolean.parseBoolean does not throw and returns false for anything but
					// "true", so the default of true applies only if varGet itself throws.
					syncFrameInterval = Boolean.parseBoolean(user.varGet("syncframeinterval!"));
				} catch (Exception e) {
					syncFrameInterval = SYNC_FRAME_INTERVAL_DEFAULT;
				}
			} catch (Exception e) {
				modbusRTUEnabled = false;
				modbusTCPServerEnabled = false;
				syncFrameInterval = false;
			}
		}
		return modbusRTUEnabled;
	}
	
	/**
	 * Returns false unless RTU mode is on, and validates every argument before writing, so an
	 * invalid speed, stop, parity or a negative timeout returns false with the file and cached
	 * fields unchanged. Builds CommPort.serial.Params in the format isRTUEnabled parses: speed
	 * 9600, stop 1, parity 0, timeout 0 gives "9600,8,1,0,0", and timeout 500 adds ",500". The
	 * options line is replaced as a whole, and a frame interval of 0 or less is written and cached
	 * as 50.
	 */
	static boolean setRTUParams(int speed, int stop, int parity, int timeout, boolean tcpserver, int frameinterval) {
		if (modbusRTUEnabled) {
			try {
				Properties ini = new Properties();
				FileInputStream iniStream = new FileInputStream("raldabex.ini");
				ini.load(iniStream);
				iniStream.close();
				StringBuffer sb = new StringBuffer();
				switch (speed) {
				case 1200:
				case 2400:
				case 4800:
				case 9600:
				case 19200:
				case 38400:
				case 57600:
				case 115200:
					sb.append(speed);
					break;
				default:
					throw new Exception();
				}
				sb.append(',');
				sb.append(8);
				switch (stop) {
				case 1:
				case 2:
					sb.append(',');
					sb.append(stop);
					break;
				default:
					throw new Exception();
				}
				switch (parity) {
				case 0:
				case 1:
				case 2:
					sb.append(',');
					sb.append(parity);
					break;
				default:
					throw new Exception();
				}
				sb.append(',');
				sb.append(0);
				if (timeout < 0) {
					throw new Exception();
				}
				if (timeout > 0) {
					sb.append(',');
					sb.append(timeout);
				}
				ini.put("CommPort.serial.Params", sb.toString());
				
				sb = new StringBuffer();
				if (frameinterval > 0) {
					sb.append("frameinterval=");
					sb.append(frameinterval);
					sb.append(", ");
				}else{
					sb.append("frameinterval=50, ");
				}
				if (tcpserver) {
					// The tcpmodbuseventunitid entry is what isRTUEnabled looks for to turn the
					// TCP server flag on when the file is read.
					sb.append("tcpgatewayport=502, tcpmodbuseventunitid=247");
				} else {
					sb.append("tcpgatewayport=502, tcpgatewaywhitelist=127.0.0.1");
				}
				ini.put("ioServersOptions.modbusgate", sb.toString());

				// Cached fields change only after the store call returns without throwing.
				user.safePropertiesStore(ini, "raldabex.ini");
				ModbusGatewaySettings.speed = speed;
				ModbusGatewaySettings.stop = stop;
				ModbusGatewaySettings.parity = parity;
				ModbusGatewaySettings.timeout = timeout;
				ModbusGatewaySettings.frameinterval = frameinterval > 0 ? frameinterval : FRAME_INTERVAL_DEFAULT;
				modbusTCPServerEnabled = tcpserver;
			} catch (Exception e) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Enabling first asks raldabex.ioLimitsReservationRequest for a slot and returns false when it
	 * gives 0 or less, then adds modbusgate to the comma-separated ioServers list unless an entry
	 * already matches it case-insensitively, and sets its type to MODBUSTCPSERVER. Disabling
	 * rebuilds the list without modbusgate entries, joined by ", ", so "a, modbusgate ,b" becomes
	 * "a, b", and removes the type; if ioServers is absent nothing changes but the file is still
	 * stored.
	 */
	static boolean setTCPServer(boolean tcpserver) {
		try {
			Properties ini = new Properties();
			FileInputStream iniStream = new FileInputStream("raldabex.ini");
			ini.load(iniStream);
			iniStream.close();
			String ioServersOriginal = ini.getProperty("ioServers");
			if (ioServersOriginal != null) {
				ioServersOriginal = ioServersOriginal.trim();
			}
			if (tcpserver) {
				// Checking if more consumers are permitted
				if (raldabex.ioLimitsReservationRequest() <= 0) {
					return false;
				}
				if (ioServersOriginal == null || ioServersOriginal.length() <= 0) {
					ini.put("ioServers", "modbusgate");
				} else {
					boolean found = false;
					String[] a = ioServersOriginal.split(",");
					for (int i = 0; i < a.length; i++) {
						if (a[i].trim().equalsIgnoreCase("modbusgate")) {
							found = true;
							break;
						}
					}
					if (!found) {
						ini.put("ioServers", ioServersOriginal + ", modbusgate");
					}
				}
				ini.put("ioServersType.modbusgate", "MODBUSTCPSERVER");
			} else {
				if (ioServersOriginal != null) {
					StringBuffer sb = new StringBuffer();
					String[] a = ioServersOriginal.split(",");
					for (int i = 0; i < a.length; i++) {
						String s = a[i].trim();
						if (s.equalsIgnoreCase("modbusgate")) {
							continue;
						}
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(s);
					}
					ini.put("ioServers", sb.toString());
					ini.remove("ioServersType.modbusgate");
				}
			}
			user.safePropertiesStore(ini, "raldabex.ini");
			modbusTCPServerEnabled = tcpserver;
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * A zero timeout is shown as an empty field, which userSubmit reads back as 0 because parsing
	 * it fails.
	 */
	static void showConfiguration() {
		user.uiSet("xerr.modbussettings", "text", "");
		user.uiSet("modbussettings.tcpserver", "value", modbusTCPServerEnabled ? "1" : "0");
		user.uiSet("modbussettings.syncframeinterval", "value", syncFrameInterval ? "1" : "0");
		user.uiSet("modbussettings.frameinterval", "value", Integer.toString(frameinterval));
		if (modbusRTUEnabled) {
			user.uiSet("modbussettings.speed", "value", Integer.toString(speed));
			user.uiSet("modbussettings.stop", "value", Integer.toString(stop));
			user.uiSet("modbussettings.parity", "value", Integer.toString(parity));
			user.uiSet("modbussettings.timeout", "value", timeout == 0 ? "" : Integer.toString(timeout));
		}
	}
	
	/**
	 * Works over two submits: the first only sets the error text to "confirm", and the next one,
	 * seeing "confirm", clears it and applies the fields. The sync flag is stored before the other
	 * settings, so it is kept even if they fail. Speed, stop and parity must be numeric strings,
	 * since their parse errors are not caught here.
	 */
	static void userSubmit(String session, String uid, HashMap<String, String> fields) {
		if ("confirm".equals(user.uiGet("xerr.modbussettings", "text"))) {
			user.uiSet("xerr.modbussettings", "text", "");
			boolean syncframeinterval = "1".equals(fields.get("modbussettings.syncframeinterval"));
			user.varSet("syncframeinterval!", Boolean.toString(syncframeinterval));
			syncFrameInterval = syncframeinterval;
			if (modbusRTUEnabled) {
				int speed = Integer.parseInt(fields.get("modbussettings.speed"));
				int stop = Integer.parseInt(fields.get("modbussettings.stop"));
				int parity = Integer.parseInt(fields.get("modbussettings.parity"));
				boolean tcpserver = "1".equals(fields.get("modbussettings.tcpserver"));
				int frameinterval;
				try{
					frameinterval = Integer.parseInt(fields.get("modbussettings.frameinterval"));
					// A frame interval that is 0 or less, blank or non-numeric falls back to 50.
					if(frameinterval<=0)
						throw new IllegalArgumentException();
				}catch(Exception e){
					frameinterval = FRAME_INTERVAL_DEFAULT;
				}
				int timeout;
				try {
					timeout = Integer.parseInt(fields.get("modbussettings.timeout"));
				} catch (Exception e) {
					timeout = 0;
				}
				if (!setRTUParams(speed, stop, parity, timeout, tcpserver, frameinterval)) {
					user.uiSet("xerr.modbussettings", "text", "error");
				}
			} else {
				boolean tcpserver = "1".equals(fields.get("modbussettings.tcpserver"));
				// On failure the method returns before the frame interval is stored.
				if (!setTCPServer(tcpserver)) {
					user.uiSet("xerr.modbussettings", "text", "error");
					return;
				}
				int frameinterval;
				try{
					frameinterval = Integer.parseInt(fields.get("modbussettings.frameinterval"));
					if(frameinterval<=0)
						throw new IllegalArgumentException();
				}catch(Exception e){
					frameinterval = FRAME_INTERVAL_DEFAULT;
				}
				// Stored in the variable that isRTUEnabled reads outside RTU mode, and applied to
				// the cache at once.
				user.varSet("frameinterval!", Integer.toString(frameinterval));
				ModbusGatewaySettings.frameinterval = frameinterval;
			}
		} else {
			user.uiSet("xerr.modbussettings", "text", "confirm");
		}
	}
	
}
