package plugins.wsmeasure;

import com.raldabex.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class EMS {
	
	public final static int[] EN50160LIMITS = {50, 60, 50, 15, 35, 30, 5, 20, 15, 5, 15, 15};
	
	private static final long SERVICE_SESSION_ERROR_TIMEOUT_MILLIS = 70000;
		
	private static Hashtable<String, HashSet<String>> interfaceCache = new Hashtable<String, HashSet<String>>();
	private static Hashtable<String, Long> serviceSessionErrorTimestampCache = new Hashtable<String, Long>();
	private static Hashtable<String, Vector<LINK>> interfaceLinkCache = new Hashtable<String, Vector<LINK>>();

	public static void discoveryReset(String gateway, int unitid) {
		interfaceCache.remove(gateway + ":" + unitid);
	}
	
	public static boolean discoveryCheck(String gateway, int unitid, String objids) {
		HashSet<String> objects = interfaceCache.get(gateway + ":" + unitid);
		
		if (objects != null) {
			String[] objectIds = objids.split(",");
			
			for (int i=0; i<objectIds.length; i++)
				if (objects.contains(objectIds[i]))
					return true;
			
			return false;
		} else {
			return false;
		}
	}
	
	public static String discoveryGet(String gateway, int unitid) {
		StringBuffer sb = new StringBuffer();
		
		HashSet<String> objects = interfaceCache.get(gateway + ":" + unitid);
		
		if (objects != null) {		
			Iterator<String> i = objects.iterator();
			
			while (i.hasNext()) {
				String object = i.next();
				String capability;
				
				if (object.equals("4201"))
					capability = "generic.input";
				else if (object.equals("4202") || object.equals("4207"))
					capability = "breaker.state";
				else if (object.equals("4204"))
					capability = "breaker.general";
				else if (object.equals("4203"))
					capability = "breaker.position";
				else if (object.equals("4208"))
					capability = "contactor.state";
				else if (object.equals("420A"))
					capability = "generic.output";
				else if (object.equals("420B"))
					capability = "breaker.command";
				else if (object.equals("420C"))
					capability = "breaker.spring";
				else if (object.equals("420E"))
					capability = "contactor.command";
				else if (object.equals("420F"))
					capability = "contactor.state\",\"contactor.command";
				else if (object.equals("5002") || object.equals("5003") || object.equals("5004") || object.equals("5005") || object.equals("5006") || object.equals("5007") || object.equals("5008") || object.equals("5009") || object.equals("500A"))
					capability = "measure";
				else
					capability = null;
				
				if (capability != null) {
					if (sb.length() > 0)
						sb.append(',');
					
					sb.append('"');
					sb.append(capability);
					sb.append('"');
				}
			}
			
			return sb.toString();
		} else {
			return "";
		}
	}
	
	public static boolean discovery(String gateway, int unitid, int retries, boolean reset) {
		return discovery(gateway, unitid, 0, retries, reset);
	}
	
	public static boolean discovery(String gateway, int unitid, int interfaceid, int retries, boolean reset) {
		// check if we need discovery
		if (!reset && interfaceCache.containsKey(gateway + ":" + unitid))
			return true;
		
		// perform the actual discovery
		for (int i=0; i<=retries; i++) {
			try {
				if (i>0) Thread.sleep(1000);
			} catch (InterruptedException e) { }
			
			if (discovery(gateway, unitid, interfaceid))
				return true;
		}
		
		return false;
	}
	
	private static boolean discovery(String gateway, int unitid, int interfaceaddress) {
		Socket sock = new Socket(); // do NOT use user.modbusConnect()
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] config;    // buffered config
		int segments = 1; // number of segments returned
		int address;
		int objlen;
		String obj; // OBJ=
		String art; // ART=
		int artlen;
		String idcode; // IDCODE=
		int idcodelen;
		int i1;
		boolean found = false;
		byte[] reply;
		
		final byte[] OPEN_SERVICE_SESSION = new byte[] { 0x64, 0x00 };
		final byte[] CLOSE_SERVICE_SESSION = new byte[] { 0x64, 0x01 };
		final byte[] OPEN_DIAGNOSTIC_SESSION = new byte[] { 0x68, 0x00 };
		final byte[] READ_CONFIGURATION_REQUEST = new byte[] { 0x68, 0x29, 0x00, 0x00 };
		
		try {
			
			if (interfaceaddress == 0) {
				// try to find current interface address from database
				SensorCache sensor = Polling.searchSensorCache(gateway, unitid);
				if ((sensor != null) && (sensor.interfaceaddress != 0))
					interfaceaddress = sensor.interfaceaddress;
				else // try to detect probable interface address
					interfaceaddress = unitid - (unitid % 10);
			}
			
			// check of pending service session timestamp
			if (serviceSessionErrorTimestampCache.containsKey(gateway + ":" + interfaceaddress)) {
				Long lastTimestamp = serviceSessionErrorTimestampCache.get(gateway + ":" + interfaceaddress);
				if ((lastTimestamp + SERVICE_SESSION_ERROR_TIMEOUT_MILLIS) > System.currentTimeMillis()) {
					if (Configuration.verboseLog)
						user.messageLog("EMS Discovery for interface [" + gateway + ":" + interfaceaddress + "] temporarily suspended due to previous error.");
					return false;
				} else {
					serviceSessionErrorTimestampCache.remove(gateway + ":" + interfaceaddress); // remove old timestamp-cache
				}
			}
								
			sock.setSoTimeout(6000);
			
			// connect to gateway
			String[] hostParts = gateway.split("[:]");
			if (hostParts.length == 1) sock.connect(new InetSocketAddress(gateway, 502), 3000);
			else sock.connect(new InetSocketAddress(hostParts[0], Integer.parseInt(hostParts[1])), 3000);
			
			// connect in service session
			reply = user.modbusSendPdu(sock, interfaceaddress, OPEN_SERVICE_SESSION);
			if (reply[0] != OPEN_SERVICE_SESSION[0]) {
				// remember service session error timestamp
				serviceSessionErrorTimestampCache.put(gateway + ":" + interfaceaddress, System.currentTimeMillis());
				return false;	
			}
			
			// switch to diagnostic session
			reply = user.modbusSendPdu(sock, interfaceaddress, OPEN_DIAGNOSTIC_SESSION);
			if (reply[0] != OPEN_DIAGNOSTIC_SESSION[0]) {
				user.modbusSendPdu(sock, interfaceaddress, CLOSE_SERVICE_SESSION);
				return false;
			}
			
			// read config
			for(int i=1; i<=segments; i++) {
				READ_CONFIGURATION_REQUEST[3] = (byte) i; // segment	
				reply = user.modbusSendPdu(sock, interfaceaddress, READ_CONFIGURATION_REQUEST);	
				if ((reply[0] != READ_CONFIGURATION_REQUEST[0]) || (reply[1] != READ_CONFIGURATION_REQUEST[1]) || (reply[3] != READ_CONFIGURATION_REQUEST[3])) {
					user.modbusSendPdu(sock, interfaceaddress, CLOSE_SERVICE_SESSION);
					return false; // read configuration request error
				}
				
				segments = reply[4]; // total segments
				buffer.write(reply, 6, 2*(reply[5]&0xFF));
			}
			
			config = buffer.toByteArray();
			
			synchronized(interfaceCache) {
				for (i1=0; i1<config.length; ) {
					i1 += 2; // VER
					address = (int) config[i1++]&0xFF; // ADDRESS
					objlen = 2*((int) config[i1++]&0xFF);
					obj = toHexString(Arrays.copyOfRange(config, i1, i1+objlen)); // OBJ
					i1 += objlen;
					artlen = 2*((int) config[i1++]&0xFF);
					art = new String(Arrays.copyOfRange(config, i1, i1+artlen)); // ART
					i1 += artlen;
					idcodelen = 2*((int) config[i1++]&0xFF);
					idcode = toHexString(Arrays.copyOfRange(config, i1, i1+idcodelen)); // IDCODE
					i1 += idcodelen;
					
					if (Configuration.verboseLog)
						user.messageLog("EMS Discovery for interface [" + interfaceaddress + "]: ADDRESS=" + address + ": ART=" + art + "; OBJ=" + obj + "; IDCODE=" + idcode);
					
					HashSet<String> objects = interfaceCache.get(gateway + ":" + address);
					
					if (objects == null) {
						objects = new HashSet<String>();
						interfaceCache.put(gateway + ":" + address, objects);
					}
					
					objects.add(obj);
					
					if (unitid == address)
						found = true;
				}
			}
			
			if (found)
				discoveryLinkReset(gateway, interfaceaddress);
			
			return found;
		} catch (Exception ex) {
			return false;
		} finally {
			// close communication
			try {
				user.modbusSendPdu(sock, interfaceaddress, CLOSE_SERVICE_SESSION);
			} catch (Exception ex) {
			}
			
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static boolean isLinked(String gateway, int deviceaddress) {
		SensorCache sensor = Polling.searchSensorCache(gateway, deviceaddress);
		Vector<LINK> links = interfaceLinkCache.get(gateway + ":" + ((sensor != null) && (sensor.interfaceaddress != 0) ? sensor.interfaceaddress : deviceaddress - (deviceaddress % 10)));
		
		if (links != null) {		
			for (int i=0; i<links.size(); i++) {
				LINK link = links.elementAt(i);
				
				if ((link.modbusAddressLeft == deviceaddress) || (link.modbusAddressRight == deviceaddress))
					return true;
			}
			
			return false;
		} else {
			return false;
		}
	}
	
	private static void discoveryLinkReset(String gateway, int deviceaddress) {
		SensorCache sensor = Polling.searchSensorCache(gateway, deviceaddress);
		interfaceLinkCache.remove(gateway + ":" + ((sensor != null) && (sensor.interfaceaddress != 0) ? sensor.interfaceaddress : deviceaddress - (deviceaddress % 10)));
	}
	
	public static boolean discoveryLink(String gateway, int deviceaddress, int retries) {
		try {
			SensorCache sensor = Polling.searchSensorCache(gateway, deviceaddress);
			int interfaceaddress = (sensor != null) && (sensor.interfaceaddress != 0) ? sensor.interfaceaddress : deviceaddress - (deviceaddress % 10);
				
			// check if we need linkdiscovery
			if (interfaceLinkCache.containsKey(gateway + ":" + interfaceaddress))
				return true;
			
			// perform the actual discovery
			for (int i=0; i<=retries; i++) {
				try {
					if (i>0) Thread.sleep(1000);
				} catch (InterruptedException e) { }
				
				if (discoveryLink(gateway, interfaceaddress))
					return true;
			}
			
			return false;
		} catch (Exception ex) {
			return false;
		}
	}
	
	private static boolean discoveryLink(String gateway, int interfaceaddress) {
		Socket sock = new Socket(); // do NOT use user.modbusConnect()
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int segments = 1; // number of segments returned
		int linkBlocks = 1;
		byte[] reply;
		byte[] configReply;
		boolean found = false;
		
		final byte[] OPEN_SERVICE_SESSION = new byte[] { 0x64, 0x00 };
		final byte[] CLOSE_SERVICE_SESSION = new byte[] { 0x64, 0x01 };
		final byte[] OPEN_DIAGNOSTIC_SESSION = new byte[] { 0x68, 0x00 };
		final byte[] READ_CONFIGURATION_REQUEST = new byte[] { 0x68, 0x29, 0x00, 0x00 };
		final byte[] READ_LINK_CONFIGURATION_REQUEST = new byte[] { 0x68, 0x30, 0x00, 0x00 };
		
		class EMSOBJ {
			String objId;
			int modbusAddress;
			
			EMSOBJ(String objId, int modbusAddress) {
				this.objId = objId;
				this.modbusAddress = modbusAddress;
			}
		}
		
		Hashtable<String, EMSOBJ> objIdCache = new Hashtable<String, EMSOBJ>();
		
		try {
			// check of pending service session timestamp
			if (serviceSessionErrorTimestampCache.containsKey(gateway + ":" + interfaceaddress)) {
				Long lastTimestamp = serviceSessionErrorTimestampCache.get(gateway + ":" + interfaceaddress);
				if ((lastTimestamp + SERVICE_SESSION_ERROR_TIMEOUT_MILLIS) > System.currentTimeMillis()) {
					if (Configuration.verboseLog)
						user.messageLog("EMS Discovery for interface [" + gateway + ":" + interfaceaddress + "] temporarily suspended due to previous error.");
					return false;
				} else {
					serviceSessionErrorTimestampCache.remove(gateway + ":" + interfaceaddress); // remove old timestamp-cache
				}
			}
								
			sock.setSoTimeout(6000);
			
			// connect to gateway
			String[] hostParts = gateway.split("[:]");
			if (hostParts.length == 1) sock.connect(new InetSocketAddress(gateway, 502), 3000);
			else sock.connect(new InetSocketAddress(hostParts[0], Integer.parseInt(hostParts[1])), 3000);
			
			// connect in service session
			reply = user.modbusSendPdu(sock, interfaceaddress, OPEN_SERVICE_SESSION);
			if (reply[0] != OPEN_SERVICE_SESSION[0]) {
				// remember service session error timestamp
				serviceSessionErrorTimestampCache.put(gateway + ":" + interfaceaddress, System.currentTimeMillis());
				return false;	
			}
			
			// switch to diagnostic session
			reply = user.modbusSendPdu(sock, interfaceaddress, OPEN_DIAGNOSTIC_SESSION);
			if (reply[0] != OPEN_DIAGNOSTIC_SESSION[0]) {
				user.modbusSendPdu(sock, interfaceaddress, CLOSE_SERVICE_SESSION);
				return false;
			}
			
			// read config
			for(int i=1; i<=segments; i++) {
				READ_CONFIGURATION_REQUEST[3] = (byte) i; // segment	
				configReply = user.modbusSendPdu(sock, interfaceaddress, READ_CONFIGURATION_REQUEST);	
				if ((configReply[0] != READ_CONFIGURATION_REQUEST[0]) || (configReply[1] != READ_CONFIGURATION_REQUEST[1]) || (configReply[3] != READ_CONFIGURATION_REQUEST[3])) {
					user.modbusSendPdu(sock, interfaceaddress, CLOSE_SERVICE_SESSION);
					return false; // read configuration request error
				}
				
				segments = configReply[4]; // total segments
				buffer.write(configReply, 6, 2*(configReply[5]&0xFF));
			}
			
			byte[] config = buffer.toByteArray();

			synchronized(interfaceCache) {
				for (int i=0; i<config.length; ) {
					i += 2; // skip VER
					int address = (int) config[i++]&0xFF; // read ADDRESS
					int objlen = 2*((int) config[i++]&0xFF);
					String obj = toHexString(Arrays.copyOfRange(config, i, i+objlen)); // OBJ read
					i += objlen;
					
					int artlen = 2*((int) config[i++]&0xFF); // skip ART read
					i += artlen;
					
					int idcodelen = 2*((int) config[i++]&0xFF);
					String idcode = toHexString(Arrays.copyOfRange(config, i, i+idcodelen)); // IDCODE read
					i += idcodelen;
					
					objIdCache.put(idcode, new EMSOBJ(obj, address));
					found = true;
				}
			}
			
			for(int i=1; i<=linkBlocks; i++) {
				READ_LINK_CONFIGURATION_REQUEST[3] = (byte) i; // segment	
				configReply = user.modbusSendPdu(sock, interfaceaddress, READ_LINK_CONFIGURATION_REQUEST);	
				if ((configReply[0] != READ_LINK_CONFIGURATION_REQUEST[0]) || (configReply[1] != READ_LINK_CONFIGURATION_REQUEST[1]) || (configReply[3] != READ_LINK_CONFIGURATION_REQUEST[3])) {
					interfaceLinkCache.remove(gateway + ":" + interfaceaddress);
					user.modbusSendPdu(sock, interfaceaddress, CLOSE_SERVICE_SESSION);
					return false; // read configuration request error
				}
				
				Vector<LINK> links = interfaceLinkCache.get(gateway + ":" + interfaceaddress);
				
				if (links == null) {
					links = new Vector<LINK>();
					interfaceLinkCache.put(gateway + ":" + interfaceaddress, links);
				}			
				
				linkBlocks = configReply[4]; // total blocks
				
				for (int j=0; j<(configReply[5]*2); j+=16) {
					String idl = toHexString(Arrays.copyOfRange(configReply, 14+j, 22+j));
					String idr = toHexString(Arrays.copyOfRange(configReply, 6+j, 14+j));
					
					String objidl;
					int addrl;
					
					if (idl.equals("FFFFFFFFFFFFFFFF")) {
						objidl = null;
						addrl = 0;
					} else {
						EMSOBJ obj = objIdCache.get(idl);
						objidl = obj.objId;
						addrl = obj.modbusAddress;
					}
					
					
					String objidr;
					int addrr;
					
					if (idr.equals("FFFFFFFFFFFFFFFF")) {
						objidr = null;
						addrr = 0;
					} else {
						EMSOBJ obj = objIdCache.get(idr);
						objidr = obj.objId;
						addrr = obj.modbusAddress;
					}
					
					if (linkSwap(objidl, objidr))
						links.add(new LINK(objidr, addrr, objidl, addrl));
					else
						links.add(new LINK(objidl, addrl, objidr, addrr));
				}
			}
			
			// close communication
			user.modbusSendPdu(sock, interfaceaddress, CLOSE_SERVICE_SESSION);
			
			return found;
		} catch (Exception ex) {
			interfaceLinkCache.remove(gateway + ":" + interfaceaddress);
			return false;
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}
	
	private static boolean linkSwap(String objidl, String objidr) {
		try {
			if (objidr.equals("5002")) return true; // measure
			if (objidr.equals("5003")) return true; // measure
			if (objidr.equals("5004")) return true; // measure
			if (objidr.equals("5005")) return true; // measure
			if (objidr.equals("5006")) return true; // measure
			if (objidr.equals("5007")) return true; // measure
			if (objidr.equals("5008")) return true; // measure
			if (objidr.equals("5009")) return true; // measure
			if (objidr.equals("500A")) return true; // measure
			if (objidr.equals("4202")) return true; // Breaker state (INPUT)
			if (objidr.equals("4203")) return true; // Breaker / drawout (INPUT)
			if (objidr.equals("4204")) return true; // Breaker state (INPUT)
			if (objidr.equals("4207")) return true; // Breaker state (INPUT)
			if (objidr.equals("4208")) return true; // Contactor state (INPUT)
			if (objidr.equals("420C")) return true; // Breaker spring charged (INPUT)
			if (objidl.equals("420A")) return true; // Generic output (OUTPUT)
			if (objidl.equals("420B")) return true; // Breaker open and close cmd (OUTPUT)
			if (objidl.equals("420E")) return true; // Contactor cmd (OUTPUT)
			
			if (objidr.equals("4201")) { // Generic input (INPUT)
				if (objidl.equals("420F")) // Contactor cmd/state (INPUT&OUTPUT)
					return true;
				return false;
			} else if (objidr.equals("420F") && objidl.equals("420F")) { // Contactor command and state
				return true;
			}
		} catch (Exception e) {
		}
		
		return false;
	}
	
	public static String selectAllLinks() {
		StringBuffer sb = new StringBuffer();
		
		try {
			sb.append("[");
			
			Enumeration<String> keys = interfaceLinkCache.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String[] aa = key.split("[:]");
				GatewayCache gateway;
				
				if (aa.length < 3)
					gateway = Polling.searchGatewayCache(aa[0]);
				else
					gateway = Polling.searchGatewayCache(aa[0] + ":" + aa[1]);
				
				Vector<LINK> links = interfaceLinkCache.get(key);		
				for (int i=0; i<links.size(); i++) {
					LINK link = links.elementAt(i);
					
					if (sb.charAt(sb.length() - 1) == ']')
						sb.append(",");
					
					sb.append("[");
					
					if (link.objIdLeft != null) {
						SensorCache sensor = Polling.searchSensorCache(gateway.address, link.modbusAddressLeft);
						
						sb.append("\"");
						sb.append(sensor.sensorid);
						sb.append("\",\"");
						sb.append(URLEncoder.encode(sensor.name, "UTF-8").replace('+', ' '));
						sb.append("\",\"");
						sb.append(link.objIdLeft);
						sb.append("\",\"");
						sb.append(sensor.address);
					} else {
						sb.append("\"\",\"\",\"\",\"");
					}
					
					sb.append("\",\"");
					sb.append(gateway.gatewayid);
					sb.append("\",\"");
					sb.append(URLEncoder.encode(gateway.name, "UTF-8").replace('+', ' '));
					sb.append("\"],[");
					
					if (link.objIdRight != null) {
						SensorCache sensor = Polling.searchSensorCache(gateway.address, link.modbusAddressRight);
					
						sb.append("\"");
						sb.append(sensor.sensorid);
						sb.append("\",\"");
						sb.append(URLEncoder.encode(sensor.name, "UTF-8").replace('+', ' '));
						sb.append("\",\"");
						sb.append(link.objIdRight);
						sb.append("\",\"");
						sb.append(sensor.address);
					} else {
						sb.append("\"\",\"\",\"\",\"");
					}
					
					sb.append("\",\"");
					sb.append(gateway.gatewayid);
					sb.append("\",\"");
					sb.append(URLEncoder.encode(gateway.name, "UTF-8").replace('+', ' '));
					sb.append("\"]");
				}
			}
			
			sb.append("]");
			
			return sb.toString();
		} catch (Exception e) {
			return "[]";
		}
	}
	
	/**
	 * Read State for digital breakers (on, off, tripped) based on
	 * breakers: 4202 (state) ,4207 (Open/Close), 4204 (general)
	 * 
	 * @param gateway (example: 192.168.0.120:9500|192.168.0.120)
	 * @param unitid modbus address of the device (example: 11)
	 * 
	 * @return [-2 = no input | -1 = tripped | 0 = open | 1 = close]
	 */
	public static Integer readBreakerState(String gateway, int unitid) {
		if (discovery(gateway, unitid, 0, false)) {
			// check for breaker states
			if (discoveryCheck(gateway, unitid, "4202,4204,4207")) {
				byte[] data = user.modbusReadDiscreteInputs(gateway, unitid, 0x4000, 3); // Breaker State		
				if (data.length == 3) {
					if ((data[2] & 0x04) != 0) // Breaker Tripped
						return -1;	
					
					switch (data[2] & 0x03) {
					case 0x00: // No Input
						return -2;
					case 0x01: // Bit1 = Open
						return 0;
					case 0x02: // Bit2 = Close
						return 1;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Read State for Contactor Breaker (contacts 1 to 4)
	 * based on contactor: 4208 (state) ,420F (Open/Close)
	 * 
	 * @param gateway gateway (example: 192.168.0.120:9500|192.168.0.120)
	 * @param unitid modbus address of the device (example: 11)
	 * 
	 * @return bit set 1-4 (on, off)
	 */
	public static BitSet readContactorState(String gateway, int unitid) {
		BitSet bits = new BitSet();
		byte[] data;
		
		if (discovery(gateway, unitid, 0, false)) {
			// check for contactor states
			if (discoveryCheck(gateway, unitid, "4208,420F")) {
				data = user.modbusReadDiscreteInputs(gateway, unitid, 0x4100, 4); // Contactor State states
				if (data.length == 3) {
					for (int i=0; i<4; i++)
						bits.set(i+1, (data[2] & (1 << i)) != 0);
					
					return bits;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Read Position for breakers (drawout, inserted, test)
	 * based on breakers: 4203 (position)
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return bit set 1,2,3 (drawout, inserted, test)
	 */	
	public static BitSet readBreakerPosition(String gateway, int unitid) {
		BitSet bits = new BitSet();
		
		if (discovery(gateway, unitid, 0, false)) {
			// check for breaker positions
			if (discoveryCheck(gateway, unitid, "4203")) {
				byte[] data = user.modbusReadDiscreteInputs(gateway, unitid, 0x4400, 3); // Breaker Position	
				if (data.length == 3) {
					for (int i=0; i<3; i++)
						bits.set(i+1, (data[2] & (1 << i)) != 0);
					
					return bits;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Read State for generic input (on, off)
	 * based on generic input: 4201
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return bit set 1,2,3 (input 1,2,3)
	 */	
	public static BitSet readGenericInput(String gateway, int unitid) {
		BitSet bits = new BitSet();
		
		if (discovery(gateway, unitid, 0, false)) {
			// check for generic state
			if (discoveryCheck(gateway, unitid, "4201")) {
				byte[] data = user.modbusReadDiscreteInputs(gateway, unitid, 0x1000, 3); // Generic input state	
				if (data.length == 3) {
					for (int i=0; i<3; i++)
						bits.set(i+1, (data[2] & (1 << i)) != 0);
					
					return bits;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Read springs state on breaker (charged, ready)
	 * based on breakers: 420C (Spring Charged)
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return bit set 1,2,3 (2 = charged, 3 = ready)
	 */	
	public static BitSet readSpringState(String gateway, int unitid) {
		BitSet bits = new BitSet();
		
		if (discovery(gateway, unitid, 0, false)) {
			// check for spring state
			if (discoveryCheck(gateway, unitid, "420C")) {
				byte[] data = user.modbusReadDiscreteInputs(gateway, unitid, 0x4500, 3); // Spring state	
				if (data.length == 3) {
					for (int i=0; i<3; i++)
						bits.set(i+1, (data[2] & (1 << i)) != 0);
					
					return bits;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * read breaker commands (open, close)
	 * based on breakers: 420B (Command)
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return bit set 1,2 (open, close)
	 */
	public static BitSet readBreakerCommand(String gateway, int unitid) {
		BitSet bits = new BitSet();
		
		if (discovery(gateway, unitid, 0, false)) {
			// check for breaker command
			if (discoveryCheck(gateway, unitid, "420B")) {
				byte[] data = user.modbusReadCoils(gateway, unitid, 0x4800, 2); // Breaker Open and Close Command
				if (data.length == 3) {
					for (int i=0; i<2; i++)
						bits.set(i+1, (data[2] & (1 << i)) != 0);
					 
					return bits;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * write breaker commands (open, close, on, off)
	 * based on breakers: 420B (Command)
	 *
	 * @param gateway
	 * @param unitid
	 * @param open command is open or close
	 * @param on (on, off)
	 */
	public static boolean writeBreakerCommand(String gateway, int unitid, boolean open, boolean on) {
		byte[] data;
		
		if (discovery(gateway, unitid, 0, false)) {
			// check for breaker command
			if (discoveryCheck(gateway, unitid, "420B")) {
				data = user.modbusWriteSingleCoil(gateway, unitid, open ? 0x4800: 0x4801, on);
				if (data.length == 5)	
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * read contactor commands (energize, deenergize)
	 * based on contactor: 420E (Command)
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return boolean (energize, deenergize)
	 */
	public static Boolean readContactorCommand(String gateway, int unitid) {
		if (discovery(gateway, unitid, 0, false)) {
			// check for contactor command
			if (discoveryCheck(gateway, unitid, "420E,420F")) {
				byte[] data = user.modbusReadCoils(gateway, unitid, 0x4900, 1); // Contactor command
				if (data.length == 3) {
					if (data[2] != 0x00) return true;
					return false;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * write contactor commands (energize, deenergize)
	 * based on contactor: 420E (Command)
	 *
	 * @param gateway
	 * @param unitid
	 * @param energize (energize, deenergize)
	 */
	public static boolean writeContactorCommand(String gateway, int unitid, boolean energize) {
		byte[] data;
		
		if (discovery(gateway, unitid, 0, false)) {
			// check for contactor command
			if (discoveryCheck(gateway, unitid, "420E,420F")) {
				data = user.modbusWriteSingleCoil(gateway, unitid, 0x4900, energize);
				if (data.length == 5)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * read generic commands (1, 2)
	 * based on generic output: 420A (Command)
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return BitSet (1, 2)
	 */
	public static BitSet readGenericOutput(String gateway, int unitid) {
		BitSet bits = new BitSet();
		
		if (discovery(gateway, unitid, 0, false)) {
			// check for generic command
			if (discoveryCheck(gateway, unitid, "420A")) {
				byte[] data = user.modbusReadCoils(gateway, unitid, 0x1100, 2); // Generic Command
				if (data.length == 3) {
					for (int i=0; i<2; i++)
						bits.set(i+1, (data[2] & (1 << i)) != 0);
					 
					return bits;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * write generic output commands
	 * based on generic output: 420A (Command)
	 *
	 * @param gateway
	 * @param unitid
	 * @param index (1, 2)
	 * @param value (on, off)
	 */
	public static boolean writeGenericOutput(String gateway, int unitid, int index, boolean value) {
		byte[] data;
		
		if (discovery(gateway, unitid, 0, false)) {
			// check for generic output
			if (discoveryCheck(gateway, unitid, "420A")) {
				data = user.modbusWriteSingleCoil(gateway, unitid, 0x1100 + index - 1, value);
				if (data.length == 5)	
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Get Breaker Info
	 *
	 * @param sensor
	 * 
	 * @return Hashtable <Object> (state, position, ...)
	 */
	public static Hashtable<String, String> getBreaker(SensorCache sensor) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		
		try {
			// state
			Integer state = readBreakerState(sensor.gatewayaddress, sensor.address);
			if (state != null) {
				switch (state.intValue()) {
				case -2: // No Input
					data.put("state", "noinput");
					break;
				case -1: // Bit3 = Tripped
					data.put("state", "tripped");
					break;
				case 0: 
					data.put("state", "open");
					break;
				case 1:
					data.put("state", "closed");
					break;
				}
			}
			
			// commands
			BitSet bits = readBreakerCommand(sensor.gatewayaddress, sensor.address);
			if (bits != null) {
				data.put("command.open", bits.get(1) ? "true" : "false");
				data.put("command.close", bits.get(2) ? "true" : "false");
			}
			
			// position
			bits = readBreakerPosition(sensor.gatewayaddress, sensor.address);
			if (bits != null) {
				if (bits.get(3))
					data.put("position", "test");
				else if (bits.get(1))
					data.put("position", "drawout");
				else if (bits.get(2))
					data.put("position", "inserted");
			}
			
			// springs
			bits = readSpringState(sensor.gatewayaddress, sensor.address);
			if (bits != null) {
				data.put("spring.charged", bits.get(2) ? "true" : "false");
				data.put("spring.ready", bits.get(3) ? "true" : "false");
			}
			
			return data;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Get Contactor Info
	 *
	 * @param sensor
	 * 
	 * @return Hashtable <Object> (1 .. 4)
	 */
	public static Hashtable<String, String> getContactor(SensorCache sensor) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		
		try {
			BitSet bits = readContactorState(sensor.gatewayaddress, sensor.address);
			if (bits != null)
				for (int i=1; i<=4; i++)
					data.put("contact." + i, bits.get(i) ? "on" : "off");
			
			Boolean c = readContactorCommand(sensor.gatewayaddress, sensor.address);
			if (c != null)
				data.put("command", c.booleanValue() ? "energize" : "deenergize");
					
			return data;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Get Generic Input/Output Info
	 *
	 * @param sensor
	 * 
	 * @return Hashtable <Object> (in:1-3, out:1-2)
	 */
	public static Hashtable<String, String> getGeneric(SensorCache sensor) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		
		try {
			BitSet bits = readGenericInput(sensor.gatewayaddress, sensor.address);
			if (bits != null)
				for (int i=1; i<=3; i++)
					data.put("in." + i, bits.get(i) ? "on" : "off");
			
			bits = readGenericOutput(sensor.gatewayaddress, sensor.address);
			if (bits != null)
				for (int i=1; i<=2; i++)
					data.put("out." + i, bits.get(i) ? "on" : "off");
			
			return data;
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Toggle command for Breaker
	 * 
	 * @param sensor
	 * @param open command is open or close
	 * 
	 * @return breaker info, null=ERROR
	 */
	public static Hashtable<String, String> commandBreaker(SensorCache sensor, boolean open) {
		try {
			BitSet bits = readBreakerCommand(sensor.gatewayaddress, sensor.address);
			Boolean on = bits.get(open ? 1 : 2);		
			
			if (!writeBreakerCommand(sensor.gatewayaddress, sensor.address, open, !on))
				return null;
				
			return getBreaker(sensor);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Toggle command for Contactor
	 * 
	 * @param sensor
	 * 
	 * @return contactor info, null=ERROR
	 */
	public static Hashtable<String, String> commandContactor(SensorCache sensor) {
		try {
			Boolean s = readContactorCommand(sensor.gatewayaddress, sensor.address);
		
			if (!writeContactorCommand(sensor.gatewayaddress, sensor.address, !s))
				return null;
				
			return getContactor(sensor);
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Toggle command for Generic digital output (Toggle)
	 * 
	 * @param sensor
	 * @param index output index (1 .. 2)
	 * 
	 * @return generic info, null=ERROR
	 */
	public static Hashtable<String, String> commandGeneric(SensorCache sensor, int index) {
		try {
			BitSet bits = readGenericOutput(sensor.gatewayaddress, sensor.address);
			Boolean on = bits.get(index);
		
			if (!writeGenericOutput(sensor.gatewayaddress, sensor.address, index, !on))
				return null;
				
			return getGeneric(sensor);
		} catch (Exception e) {	
			return null;
		}
	}
	
	
	/**
	 * Send a command for Generic digital output (On/Off)
	 * 
	 * @param sensor
	 * @param index output index (1 .. 2)
	 * @param value true=on
	 * 
	 * @return generic info, null=ERROR
	 */
	
	public static Hashtable<String, String> commandGeneric(SensorCache sensor, int index, boolean value) {
		try {
			if (!writeGenericOutput(sensor.gatewayaddress, sensor.address, index, value))
				return null;
				
			return getGeneric(sensor);
		} catch (Exception e) {	
			return null;
		}
	}
	
	
	/**
	 * Read Total Energy Counter
	 *
	 * @param gateway
	 * @param unitid
	 * @param subaddress for sensorcache (port 1-2)
	 * 
	 * @return counter modbus data bytes for cache
	 */
	public static byte[] readTotalCounter(String gateway, int unitid, String subaddress) {
		byte[] data = null;
		
		try {
			if (!discovery(gateway, unitid, 0, false) || !discoveryCheck(gateway, unitid, "5001")) // Energy Port object is needed
				return null;			
			
			int port = Integer.parseInt(subaddress.substring(2));
			data = user.modbusReadHoldingRegisters(gateway, unitid, 0x7400 + 0x00000004 * (port-1), 4);
			if (data.length != 10)
				return null; // Invalid Modbus Exception
			
			data = Arrays.copyOfRange(data, 2, data.length); // skip first 2 bytes
		} catch (Exception e) {
			return null;
		}
		
		return data;
	}
		
	/**
	 * Decode Total Energy Counter
	 *
	 * @param data counter modbus data bytes from cache
	 * 
	 * @return hashtable with Ea (total energy)
	 */
	public static Hashtable<String, Long> decodeTotalEnergyCounter(byte[] data) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();
		
		try {
			int weight = toInteger(data, 2);
			int unit = toInteger(data, 0);
			
			switch (unit) {
			case 0x0000: // Wh
				values.put("Ea", toLong(data, 4) * weight / 100);
				break;
			case 0x0001: // kWh
				values.put("Ea", toLong(data, 4) * weight * 10);
				break;
			case 0x0002: // MWh
				values.put("Ea", toLong(data, 4) * weight * 10000);
				break;
			}
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}
	
	/**
	 * Display Total Energy Counter
	 *
	 * @param data counter modbus data bytes from cache
	 * 
	 * @return hashtable with Ea (total energy)
	 */
	public static Hashtable<String, String> displayTotalEnergyCounter(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		Long value = decodeTotalEnergyCounter(data).get("Ea");
		
		if (value != null)
			values.put("Ea", Long.toString(value.longValue()));
		
		return values;
	}
	
	/**
	 * Decode Total M^3 Counters
	 *
	 * @param data counter modbus data bytes from cache
	 * 
	 * @return hashtable with Ea (total counter)
	 */
	public static Hashtable<String, Long> decodeTotalM3Counter(byte[] data) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();
		
		try {
			int weight = toInteger(data, 2);
			int unit = toInteger(data, 0);
			
			switch (unit) {
			case 0x0009: // mm³
				values.put("Ea", toLong(data, 4) * weight * 10);
				break;
			case 0x000A: // cm³
				values.put("Ea", toLong(data, 4) * weight * 10 * 1000L);
				break;
			case 0x000B: // m³
				values.put("Ea", toLong(data, 4) * weight * 10 * 1000000000L);
				break;
			case 0x0017: // "Raw Counter"
				values.put("Ea", toLong(data, 4) * weight / 100);
				break;
			}
		
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}
	
	/**
	 * Display Total M^3 Counter
	 *
	 * @param data counter modbus data bytes from cache
	 * 
	 * @return hashtable with Ea (total counter)
	 */
	public static Hashtable<String, String> displayTotalM3Counter(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		Long value = decodeTotalM3Counter(data).get("Ea");
		
		if (value != null)
			values.put("Ea", Long.toString(value.longValue()));
		
		return values;
	}
	
	/**
	 * Read VIF (V/I / Frequency) for 1-phase/3-phase systems
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return cache data byte array
	 */
	public static byte[] readVIF(String gateway, int unitid) {
		byte[] currents;
		byte[] neutralCurrent;
		byte[] voltages;
		byte[] lineVoltages;
		byte[] frequency;
		byte[] earthLeakage;
		byte[] extra;
		ByteBuffer bb;
		
		// neutral for V and I
		byte[] np = new byte[4];
		np[2] = (byte) 0x80;
		
		// Current Readings
		currents = user.modbusReadInputRegisters(gateway, unitid, 0x5000, 3); // Phase Current (0)
		neutralCurrent = user.modbusReadInputRegisters(gateway, unitid, 0x5003, 1); // Neutral Current (3)
		
		// Voltage Readings
		voltages = user.modbusReadInputRegisters(gateway, unitid, 0x500E, 3); // Phase-to-Neutral Voltage (14)
		lineVoltages = user.modbusReadInputRegisters(gateway, unitid, 0x5011, 3); // Line-to-Line Voltage (17)
		frequency = user.modbusReadInputRegisters(gateway, unitid, 0x5031, 1); // (49)
		
		earthLeakage = user.modbusReadInputRegisters(gateway, unitid, 0x5004, 1); // (4)
		
		if (earthLeakage == null || earthLeakage.length != 4)
			earthLeakage = np;
		
		// unit and weight
		extra = user.modbusReadHoldingRegisters(gateway, unitid, 0x5007, 2); // Weight and Unit
		
		if ((currents == null) || (extra == null) || (currents.length != 8) || (extra.length != 6))
			return new byte[0]; // invalid Buffer
		
		if ((neutralCurrent.length == 4) && (voltages.length == 8) && (lineVoltages.length == 8) && (frequency.length == 4)) {
			// all complete V and I is available
			bb = ByteBuffer.allocate(28);
			bb.put(currents, 2, 6); // two bytes id
			bb.put(neutralCurrent, 2, 2); // two bytes id
			bb.put(voltages, 2, 6); // two bytes id
			bb.put(lineVoltages, 2, 6); // two bytes id
			bb.put(frequency, 2, 2); // two bytes id
			bb.put(earthLeakage, 2, 2); // two bytes id
			bb.put(extra, 2, 4); // two bytes id
			
			return bb.array();
		} else if (neutralCurrent.length == 4) {
			// only Neutral for I
			bb = ByteBuffer.allocate(14);
			bb.put(currents, 2, 6); // two bytes id
			bb.put(neutralCurrent, 2, 2); // two bytes id
			bb.put(earthLeakage, 2, 2); // two bytes id
			bb.put(extra, 2, 4); // two bytes id
			
			return bb.array();
		} else {
			// no Neutral for I or V
			bb = ByteBuffer.allocate(12);
			bb.put(currents, 2, 6); // two bytes id
			bb.put(earthLeakage, 2, 2); // two bytes id
			bb.put(extra, 2, 4); // two bytes id
			
			return bb.array();
		}
	}
	
	/**
	 * Decode VIF (12=3P I, 14=3P I + N, 28=3P I + N, 3P V, F)
	 *
	 * @param data cache data byte array
	 * 
	 * @return values hashtable
	 */
	public static Hashtable<String, Integer> decodeVIF(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		int divv;
		int divi;
		
		try {
			switch (data.length) {
			case 12: // 3P I (mA)
				divi = toInteger(data, 10);
				if (isValid(data, 0, 2)) values.put("I1", 1000 * toInteger(data, 0) / divi);
				if (isValid(data, 2, 2)) values.put("I2", 1000 * toInteger(data, 2) / divi);
				if (isValid(data, 4, 2)) values.put("I3", 1000 * toInteger(data, 4) / divi);
				break;
			case 14: // 3P + N I (mA)
				divi = toInteger(data, 12);
				if (isValid(data, 0, 2)) values.put("I1", 1000 * toInteger(data, 0) / divi);
				if (isValid(data, 2, 2)) values.put("I2", 1000 * toInteger(data, 2) / divi);
				if (isValid(data, 4, 2)) values.put("I3", 1000 * toInteger(data, 4) / divi);
				if (isValid(data, 6, 2)) values.put("In", 1000 * toInteger(data, 6) / divi);
				break;
			case 28: // 3P + N I (mA), 3P V (mV), F
				divv = toInteger(data, 24);
				divi = toInteger(data, 26);
				if (isValid(data, 0, 2)) values.put("I1", 1000 * toInteger(data, 0) / divi);
				if (isValid(data, 2, 2)) values.put("I2", 1000 * toInteger(data, 2) / divi);
				if (isValid(data, 4, 2)) values.put("I3", 1000 * toInteger(data, 4) / divi);
				if (isValid(data, 6, 2)) values.put("In", 1000 * toInteger(data, 6) / divi);
				if (isValid(data, 8, 2)) values.put("V1", 1000 * toInteger(data, 8) / divv);
				if (isValid(data, 10, 2)) values.put("V2", 1000 * toInteger(data, 10) / divv);
				if (isValid(data, 12, 2)) values.put("V3", 1000 * toInteger(data, 12) / divv);
				if (isValid(data, 14, 2)) values.put("U12", 1000 * toInteger(data, 14) / divv);
				if (isValid(data, 16, 2)) values.put("U31", 1000 * toInteger(data, 16) / divv);
				if (isValid(data, 18, 2)) values.put("U23", 1000 * toInteger(data, 18) / divv);
				if (isValid(data, 20, 2)) values.put("F", toInteger(data, 20));
				break;
			}			
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}
	
	/**
	 * Display VIF (12=3P I, 14=3P I + N, 28=3P I + N, 3P V, F)
	 *
	 * @param data cache data byte array
	 * 
	 * @return values hashtable
	 */
	public static Hashtable<String, String> displayVIF(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		Hashtable<String, Integer> decoded;
		
		try {
			decoded = decodeVIF(data);
		
			switch (data.length) {
			case 12: // 3P I (mA)
				values.put("I1", toLongString(decoded.get("I1"), 4, 3, false));
				values.put("I2", toLongString(decoded.get("I2"), 4, 3, false));
				values.put("I3", toLongString(decoded.get("I3"), 4, 3, false));
				break;
			case 14: // 3P + N I (mA)
				values.put("I1", toLongString(decoded.get("I1"), 4, 3, false));
				values.put("I2", toLongString(decoded.get("I2"), 4, 3, false));
				values.put("I3", toLongString(decoded.get("I3"), 4, 3, false));
				values.put("In", toLongString(decoded.get("In"), 4, 3, false));
				break;
			case 28: // 3P + N I (mA), 3P V (mV), F
				values.put("I1", toLongString(decoded.get("I1"), 4, 3, false));
				values.put("I2", toLongString(decoded.get("I2"), 4, 3, false));
				values.put("I3", toLongString(decoded.get("I3"), 4, 3, false));
				values.put("In", toLongString(decoded.get("In"), 4, 3, false));
				values.put("V1", toLongString(decoded.get("V1"), 4, 3, false));
				values.put("V2", toLongString(decoded.get("V2"), 4, 3, false));
				values.put("V3", toLongString(decoded.get("V3"), 4, 3, false));
				values.put("U12", toLongString(decoded.get("U12"), 4, 3, false));
				values.put("U31", toLongString(decoded.get("U31"), 4, 3, false));
				values.put("U23", toLongString(decoded.get("U23"), 4, 3, false));
				values.put("F", toLongString(decoded.get("F"), 4, 2, false));
				break;
			}
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	/**
	 * Read Power Actual (P, Q, S, PF)
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return cache data byte array
	 */
	public static byte[] readPower(String gateway, int unitid, boolean inverted) {
		byte[] data;
		ByteBuffer bb;
		int v;
		
		bb = ByteBuffer.allocate(36);
		
		try {
			if (!discovery(gateway, unitid, 0, false) || !discoveryCheck(gateway, unitid, "5002,5003,5004,5005,5006,5007,5008,5009,500A"))
				return new byte[0]; // invalid Buffer
		
			// P, Q, S, PF
			data = user.modbusReadInputRegisters(gateway, unitid, 0x502A, 6);
			if (inverted) {
				v = -decodeInteger(data, 2, 2, true).intValue();
				v = v < 0 ? 0x8000 | -v : v; // sign and magnitude, as decodeInteger reads it
				data[2] = (byte) (v >>> 8);
				data[3] = (byte) (v);
			}
			bb.put(data, 2, 4); // short id 00 00 at pos 2
			bb.put(data, 10, 4); // short id 00 00 at pos 2
			
			// P1 - P3, Q1 - Q3
			data = user.modbusReadInputRegisters(gateway, unitid, 0x5040, 6);
			if (inverted) {
				for (int i=2; i<8; i+=2) {
					v = -decodeInteger(data, i, 2, true).intValue();
					v = v < 0 ? 0x8000 | -v : v; // sign and magnitude, as decodeInteger reads it
					data[i] = (byte) (v >>> 8);
					data[i+1] = (byte) (v);
				}
			}
			bb.put(data, 2, 12); // short id 00 00 at pos 2
			
			// S1 - S3, PF1 - PF3
			data = user.modbusReadInputRegisters(gateway, unitid, 0x504C, 6);
			bb.put(data, 2, 12); // short id 00 00 at pos 2
			
			// P Q divisor
			data = user.modbusReadHoldingRegisters(gateway, unitid, 0x5009, 2);
			bb.put(data, 2, 4); // short id 00 00 at pos 2
		
			return bb.array();
		} catch (Exception e) {
			return new byte[0];
		}
	}
	
	/**
	 * Decode Power (P, Q, S, PF)
	 *
	 * @param data cache byte array
	 * 
	 * @return values hashtable in W, Var, VA, none
	 */
	public static Hashtable<String, Integer> decodePower(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		int divp;
		int divfp;
		
		try {	
			divp = toInteger(data, 32);
			divfp = toInteger(data, 34);
					
			if (isValid(data, 0, 2)) values.put("P", 1000 * toIntegerSigned(data, 0) / divp);
			if (isValid(data, 2, 2)) values.put("Q", 1000 * toIntegerSigned(data, 2) / divp);
			if (isValid(data, 4, 2)) values.put("S", 1000 * toIntegerSigned(data, 4) / divp);
			if (isValid(data, 6, 2)) values.put("PF", toIntegerSigned(data, 6));
			if (isValid(data, 8, 2)) values.put("P1", 1000 * toIntegerSigned(data, 8) / divfp);
			if (isValid(data, 10, 2)) values.put("P2", 1000 * toIntegerSigned(data, 10) / divfp);
			if (isValid(data, 12, 2)) values.put("P3", 1000 * toIntegerSigned(data, 12) / divfp);
			if (isValid(data, 14, 2)) values.put("Q1", 1000 * toIntegerSigned(data, 14) / divfp);
			if (isValid(data, 16, 2)) values.put("Q2", 1000 * toIntegerSigned(data, 16) / divfp);
			if (isValid(data, 18, 2)) values.put("Q3", 1000 * toIntegerSigned(data, 18) / divfp);
			if (isValid(data, 20, 2)) values.put("S1", 1000 * toIntegerSigned(data, 20) / divfp);
			if (isValid(data, 22, 2)) values.put("S2", 1000 * toIntegerSigned(data, 22) / divfp);
			if (isValid(data, 24, 2)) values.put("S3", 1000 * toIntegerSigned(data, 24) / divfp);
			if (isValid(data, 26, 2)) values.put("PF1", toIntegerSigned(data, 26));
			if (isValid(data, 28, 2)) values.put("PF2", toIntegerSigned(data, 28));
			if (isValid(data, 30, 2)) values.put("PF3", toIntegerSigned(data, 30));
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}
	
	/**
	 * Display Power (P, Q, S, PF)
	 *
	 * @param data cache byte array
	 * 
	 * @return values hashtable in W, Var, VA, none
	 */
	public static Hashtable<String, String> displayPower(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		Hashtable<String, Integer> decoded;
		
		try {
			decoded = decodePower(data);
		
			values.put("P", toLongString(decoded.get("P"), 4, 3, true));
			values.put("Q", toLongString(decoded.get("Q"), 4, 3, true));
			values.put("S", toLongString(decoded.get("S"), 4, 3, true));
			values.put("PF", toLongString(decoded.get("PF"), 4, 2, true));
			values.put("P1", toLongString(decoded.get("P1"), 4, 3, true));
			values.put("P2", toLongString(decoded.get("P2"), 4, 3, true));
			values.put("P3", toLongString(decoded.get("P3"), 4, 3, true));
			values.put("Q1", toLongString(decoded.get("Q1"), 4, 3, true));
			values.put("Q2", toLongString(decoded.get("Q2"), 4, 3, true));
			values.put("Q3", toLongString(decoded.get("Q3"), 4, 3, true));
			values.put("S1", toLongString(decoded.get("S1"), 4, 3, true));
			values.put("S2", toLongString(decoded.get("S2"), 4, 3, true));
			values.put("S3", toLongString(decoded.get("S3"), 4, 3, true));
			values.put("PF1", toLongString(decoded.get("PF1"), 4, 2, true));
			values.put("PF2", toLongString(decoded.get("PF2"), 4, 2, true));
			values.put("PF3", toLongString(decoded.get("PF3"), 4, 2, true));
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	/**
	 * Read THD (Total Harmonic Distortion)
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @ret cache byte array
	 */
	public static byte[] readTHD(String gateway, int unitid) {
		byte[] data;
		ByteBuffer bb;
		
		bb = ByteBuffer.allocate(20);
		
		try {
			if (!discovery(gateway, unitid, 0, false) || !discoveryCheck(gateway, unitid, "5002,5003,5004,5005,5006,5007,5008,5009,500A")) // Total Harmonic Distortion (THD) objects are needed
				return new byte[0]; // invalid Buffer
			
			data = user.modbusReadInputRegisters(gateway, unitid, 0x5020, 10);
			return bb.put(data, 2, 20).array();
		} catch (Exception e) {
			return new byte[0];
		}
	}
	
	/**
	 * Decode THD (Total Harmonic Distortion)
	 *
	 * @param data cache byte array
	 * 
	 * @ret hashtable with "THDI1", "THDI2", "THDI3", "THDIn", THDV1", "THDV2", "THDV3", "THDU12", "THDU31", "THDU23"
	 */
	public static Hashtable<String, Integer> decodeTHD(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		
		try {		
			if (isValid(data, 0, 2)) values.put("THDI1", toInteger(data, 0) * 10);
			if (isValid(data, 2, 2)) values.put("THDI2", toInteger(data, 2) * 10);
			if (isValid(data, 4, 2)) values.put("THDI3", toInteger(data, 4) * 10);
			if (isValid(data, 6, 2)) values.put("THDIn", toInteger(data, 6) * 10);
			
			if (isValid(data, 8, 2)) values.put("THDV1", toInteger(data, 8) * 10);
			if (isValid(data, 10, 2)) values.put("THDV2", toInteger(data, 10) * 10);
			if (isValid(data, 12, 2)) values.put("THDV3", toInteger(data, 12) * 10);
			if (isValid(data, 14, 2)) values.put("THDU12", toInteger(data, 14) * 10);
			if (isValid(data, 16, 2)) values.put("THDU31", toInteger(data, 16) * 10);
			if (isValid(data, 18, 2)) values.put("THDU23", toInteger(data, 18) * 10);
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}
	
	/**
	 * Display THD (Total Harmonic Distortion)
	 *
	 * @param data cache byte array
	 * 
	 * @ret hashtable with "THDI1", "THDI2", "THDI3", "THDIn", THDV1", "THDV2", "THDV3", "THDU12", "THDU31", "THDU23"
	 */
	public static Hashtable<String, String> displayTHD(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		
		try {
			values.put("THDI1", toIntegerString(data, 0, 3, 0, 1, true));
			values.put("THDI2", toIntegerString(data, 2, 3, 0, 1, true));
			values.put("THDI3", toIntegerString(data, 4, 3, 0, 1, true));
			values.put("THDIn", toIntegerString(data, 6, 3, 0, 1, true));
			
			values.put("THDV1", toIntegerString(data, 8, 3, 0, 1, true));
			values.put("THDV2", toIntegerString(data, 10, 3, 0, 1, true));
			values.put("THDV3", toIntegerString(data, 12, 3, 0, 1, true));
			values.put("THDU12", toIntegerString(data, 14, 3, 0, 1, true));
			values.put("THDU31", toIntegerString(data, 16, 3, 0, 1, true));
			values.put("THDU23", toIntegerString(data, 18, 3, 0, 1, true));
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}

	/**
	 * Check THD (Total Harmonic Distortion) en50160
	 *
	 * @param data cache byte array
	 * 
	 * @ret false = OK, true = not OK
	 */
	public static boolean chechTHD(byte[] data) {
		try {
			if ((toInteger(data, 14) >= 80) || (toInteger(data, 16) >= 80) || (toInteger(data, 18) >= 80))
				return true;
			
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Read Energy Positive
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return cache byte array
	 */
	public static byte[] readEnergyPos(String gateway, int unitid, boolean inverted) {
		byte[] data;
		ByteBuffer bb;
		
		bb = ByteBuffer.allocate(10);
		
		try {
			if (!discovery(gateway, unitid, 0, false) || !discoveryCheck(gateway, unitid, "5002,5003,5004,5005,5006,5007,5008,5009,500A"))
				return new byte[0]; // invalid Buffer
			
			// Ea
			data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x5036: 0x5034, 2);
			bb.put(data, 2, 4); // short id 00 00 at pos 2
			
			// Er
			data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x503C: 0x503A, 2);
			bb.put(data, 2, 4); // short id 00 00 at pos 2
			
			// E divisor
			data = user.modbusReadHoldingRegisters(gateway, unitid, 0x500B, 1);
			bb.put(data, 2, 2); // short id 00 00 at pos 2
			
			return bb.array();
		} catch (Exception e) {
			return new byte[0];
		}
	}
	
	/**
	 * Decode Energy Positive
	 *
	 * @param data cache byte array
	 * 
	 * @return hashtable with Ea and Er
	 */
	public static Hashtable<String, Long> decodeEnergyPos(byte[] data) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();		
		
		try {
			int dive = toInteger(data, 8);
			if (isValid(data, 0, 4)) values.put("Ea", (1000L * toLong(data, 0) / dive));
			if (isValid(data, 4, 4)) values.put("Er", (1000L * toLong(data, 4) / dive));
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}
	
	/**
	 * Display Energy Positive
	 *
	 * @param data cache byte array
	 * 
	 * @return hashtable with Ea and Er
	 */
	public static Hashtable<String, String> displayEnergyPos(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		Hashtable<String, Long> decoded;
		
		try {
			decoded = decodeEnergyPos(data);
			values.put("Ea", Long.toString(decoded.get("Ea")));
			values.put("Er", Long.toString(decoded.get("Er")));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}	
	}
	
	/**
	 * Read Energy Negative
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return cache byte array
	 */
	public static byte[] readEnergyNeg(String gateway, int unitid, boolean inverted) {
		byte[] data;
		ByteBuffer bb;
		
		bb = ByteBuffer.allocate(10);
		
		try {
			if (!discovery(gateway, unitid, 0, false) || !discoveryCheck(gateway, unitid, "5002,5003,5004,5005,5006,5007,5008,5009,500A"))
				return new byte[0]; // invalid Buffer
			
			// Ea-
			data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x5034: 0x5036, 2);
			bb.put(data, 2, 4); // short id 00 00 at pos 2
			
			// Er-
			data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x503A: 0x503C, 2);
			bb.put(data, 2, 4); // short id 00 00 at pos 2
			
			// E divisor
			data = user.modbusReadHoldingRegisters(gateway, unitid, 0x500B, 1);
			bb.put(data, 2, 2); // short id 00 00 at pos 2
			
			return bb.array();
		} catch (Exception e) {
			return new byte[0];
		}
	}
	
	/**
	 * Decode Energy Negative
	 *
	 * @param data cache byte array
	 * 
	 * @return hashtable with Ea- and Er-
	 */
	public static Hashtable<String, Long> decodeEnergyNeg(byte[] data) {
		Hashtable<String, Long> values = new Hashtable<String, Long>();
		
		try {
			if (isValid(data, 0, 4)) values.put("Ea-", (1000L * toLong(data, 0) / toInteger(data, 8)));
			if (isValid(data, 4, 4)) values.put("Er-", (1000L * toLong(data, 4) / toInteger(data, 8)));
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Long>();
		}
	}
	
	/**
	 * Display Energy Negative
	 *
	 * @param data cache byte array
	 * 
	 * @return hashtable with Ea- and Er-
	 */
	public static Hashtable<String, String> displayEnergyNeg(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		Hashtable<String, Long> decoded;
		
		try {
			decoded = decodeEnergyNeg(data);
			values.put("Ea-", Long.toString(decoded.get("Ea-")));
			values.put("Er-", Long.toString(decoded.get("Er-")));
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	/**
	 * Read Harmonic Current (mA)
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return cache byte array I1, I2, I3, In
	 */
	public static byte[] readHarmonicI(String gateway, int unitid) {
		ByteBuffer bb;
		byte[] data;
	
		bb = ByteBuffer.allocate(14 * 4);
		
		if (discovery(gateway, unitid, 0, false)) {
			if (discoveryCheck(gateway, unitid, "5002,5005")) {
				data = user.modbusReadInputRegisters(gateway, unitid, 0x507B, 25); // odd Harmonic Phase Current
				return bb.put(data, 2, 50).array();
			} else if (discoveryCheck(gateway, unitid, "5003,5004,5006,5007,5008,5009,500A")) {
				data = user.modbusReadInputRegisters(gateway, unitid, 0x507B, 28); // odd Harmonic Phase Current
				return bb.put(data, 2, 56).array();
			}
		}
		
		return null;
	}
	
	/**
	 * Decode Harmonic Current (mA)
	 *
	 * @param data cache byte array I1, I2, I3, In
	 * 
	 * @return hashtable with H3I1 .. H25In (mA)
	 */
	public static Hashtable<String, Integer> decodeHarmonicI(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		
		try {
			for (int i=0; i<7; i++) {
				if (isValid(data, 0 + 8 * i, 2)) values.put("H" + (3+2*i) + "I1", 10 * toInteger(data, 8 * i));
				if (isValid(data, 2 + 8 * i, 2)) values.put("H" + (3+2*i) + "I2", 10 * toInteger(data, 2 + 8 * i));
				if (isValid(data, 4 + 8 * i, 2)) values.put("H" + (3+2*i) + "I3", 10 * toInteger(data, 4 + 8 * i));
				if (isValid(data, 6 + 8 * i, 2)) values.put("H" + (3+2*i) + "In", 10 * toInteger(data, 6 + 8 * i));
			}
			
			for (int i=7; i<12; i++) {
				values.put("H" + (3+2*i) + "I1", 0);
				values.put("H" + (3+2*i) + "I2", 0);
				values.put("H" + (3+2*i) + "I3", 0);
				values.put("H" + (3+2*i) + "In", 0);
			}
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}
	
	/**
	 * Display Harmonic Current (mA)
	 *
	 * @param data cache byte array I1, I2, I3, In
	 * 
	 * @return hashtable with HI1, HI2, HI3, HIn
	 */
	public static Hashtable<String, String> displayHarmonicI(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sb1 = new StringBuffer("[");
		StringBuffer sb2 = new StringBuffer("[");
		StringBuffer sb3 = new StringBuffer("[");
		StringBuffer sbn = new StringBuffer("[");
		
		try {
			sb1.append(toIntegerString(data, 0, 3, 1, -10, false));
			sb2.append(toIntegerString(data, 2, 3, 1, -10, false));
			sb3.append(toIntegerString(data, 4, 3, 1, -10, false));
			sbn.append(toIntegerString(data, 6, 3, 1, -10, false));
			
			for (int i=1; i<7; i++) {
				sb1.append(',');
				sb1.append(toIntegerString(data, 8 * i, 3, 1, -10, false));
				
				sb2.append(',');
				sb2.append(toIntegerString(data, 2 + 8 * i, 3, 1, -10, false));
				
				sb3.append(',');
				sb3.append(toIntegerString(data, 4 + 8 * i, 3, 1, -10, false));
				
				sbn.append(',');
				sbn.append(toIntegerString(data, 6 + 8 * i, 3, 1, -10, false));
			}
			
			for (int i=7; i<12; i++) {
				sb1.append(",0");
				sb2.append(",0");
				sb3.append(",0");
				sbn.append(",0");
			}
			
			sb1.append(']');
			sb2.append(']');
			sb3.append(']');
			sbn.append(']');
			
			values.put("HI1", sb1.toString());
			values.put("HI2", sb2.toString());
			values.put("HI3", sb3.toString());
			values.put("HIn", sbn.toString());
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	/**
	 * Read Harmonic Voltage (mV)
	 *
	 * @param gateway
	 * @param unitid
	 * 
	 * @return cache byte array V1, V2, V3
	 */
	public static byte[] readHarmonicV(String gateway, int unitid) {
		ByteBuffer bb;
		byte[] data;
	
		bb = ByteBuffer.allocate(14 * 3);
		
		if (discovery(gateway, unitid, 0, false)) {
			if (discoveryCheck(gateway, unitid, "5002,5005")) {
				data = user.modbusReadInputRegisters(gateway, unitid, 0x50CF, 19); // odd Harmonic Phase Voltage
				return bb.put(data, 2, 38).array();
			} else if (discoveryCheck(gateway, unitid, "5003,5004,5006,5007,5008,5009,500A")) {
				data = user.modbusReadInputRegisters(gateway, unitid, 0x50CF, 21); // odd Harmonic Phase Voltage
				return bb.put(data, 2, 42).array();
			}
		}
		
		return null;
	}
	
	/**
	 * Decode Harmonic Voltage (mV)
	 *
	 * @param data cache byte array V1, V2, V3
	 * 
	 * @return hashtable with H3V1 .. H25V3 (mV)
	 */
	public static Hashtable<String, Integer> decodeHarmonicV(byte[] data) {
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		
		try {
			for (int i=0; i<7; i++) {
				if (isValid(data, 0 + 6 * i, 2)) values.put("H" + (3+2*i) + "V1", 10 * toInteger(data, 6 * i));
				if (isValid(data, 2 + 6 * i, 2)) values.put("H" + (3+2*i) + "V2", 10 * toInteger(data, 2 + 6 * i));
				if (isValid(data, 4 + 6 * i, 2)) values.put("H" + (3+2*i) + "V3", 10 * toInteger(data, 4 + 6 * i));
			}
			
			for (int i=7; i<12; i++) {
				values.put("H" + (3+2*i) + "V1", 0);
				values.put("H" + (3+2*i) + "V2", 0);
				values.put("H" + (3+2*i) + "V3", 0);
			}
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, Integer>();
		}
	}
	
	/**
	 * Display Harmonic Voltage (mV)
	 *
	 * @param data cache byte array V1, V2, V3
	 * 
	 * @return hashtable with HV1, HV2, HV3
	 */
	public static Hashtable<String, String> displayHarmonicV(byte[] data) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		StringBuffer sb1 = new StringBuffer("[");
		StringBuffer sb2 = new StringBuffer("[");
		StringBuffer sb3 = new StringBuffer("[");
		
		try {
			sb1.append(toIntegerString(data, 0, 3, 1, -10, false));
			sb2.append(toIntegerString(data, 2, 3, 1, -10, false));
			sb3.append(toIntegerString(data, 4, 3, 1, -10, false));
			
			for (int i=1; i<7; i++) {
				sb1.append(',');
				sb1.append(toIntegerString(data, 6 * i, 3, 1, -10, false));
				
				sb2.append(',');
				sb2.append(toIntegerString(data, 2 + 6 * i, 3, 1, -10, false));
				
				sb3.append(',');
				sb3.append(toIntegerString(data, 4 + 6 * i, 3, 1, -10, false));
			}
			
			for (int i=7; i<12; i++) {
				sb1.append(",0");
				sb2.append(",0");
				sb3.append(",0");
			}
			
			sb1.append(']');
			sb2.append(']');
			sb3.append(']');

			values.put("HV1", sb1.toString());
			values.put("HV2", sb2.toString());
			values.put("HV3", sb3.toString());
			
			return values;
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
	}
	
	
	
	/**********************************************************/
	/* global time synchronization                            */
	/**********************************************************/
	
	public static void clock() {
		Hashtable<String, EMSInterface> emsInterfaceList = new Hashtable<String, EMSInterface>();
		
		String sync = user.varGet("timesync!");
		if ((sync == null) || !sync.equals("1"))
			return;
		
		try {		
			// try to discovery all unique emsInterfaces
			Enumeration<Integer> e = Polling.sensorCache.keys();
			while (e.hasMoreElements()) {
				Integer k = e.nextElement();
				SensorCache sensor = Polling.sensorCache.get(k);

				if (sensor.enabled && ((sensor.modelid == 62) || (sensor.modelid == 188) || (sensor.modelid == 189) || (sensor.modelid == 190)) && Polling.gatewayCache.get(sensor.gatewayid).enabled) {
					int interfaceAddress = getInterfaceAddress(sensor);
					String interfaceId = sensor.gatewayaddress + ":" + interfaceAddress;
											
					if (!emsInterfaceList.containsKey(interfaceId))
						emsInterfaceList.put(interfaceId, new EMSInterface(interfaceAddress, sensor.gatewayname, sensor.gatewayaddress));
				}
			}
			
			Enumeration<String> e1 = emsInterfaceList.keys();
			while (e1.hasMoreElements()) {
				String k = e1.nextElement();
				EMSInterface iface = emsInterfaceList.get(k);
				
				Calendar cal = new GregorianCalendar();
				Calendar now = GregorianCalendar.getInstance();
				
				byte[] data = user.modbusReadHoldingRegisters(iface.gatewayaddress, iface.address, 0x90, 3);

				if ((data == null) || (data.length != 8))
					continue;
				
 				cal.set(2000+data[2], data[3]-1, data[4], data[5], data[6], data[7]);

				long delta = (cal.getTimeInMillis() - now.getTimeInMillis()) / 1000;
				
				if (Math.abs(delta) > 2) { // maximum 2 seconds deviation allowed
					now = GregorianCalendar.getInstance();
					byte[] nowData = new byte[] { (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH),
							(byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND) };
					
					byte[] pdu = user.modbusWriteMultipleRegisters(iface.gatewayaddress, iface.address, 0x90, nowData);
					
					if ((pdu == null) || (pdu.length != 5) || (pdu[0] != 0x10))
						user.messageLog("EMS CLOCK SET ERRROR FOR INTERFACE: " + iface.gatewayaddress + " - " + iface.address + " DELTASEC=" + delta);
					else
						user.messageLog("EMS CLOCK SET FOR INTERFACE: " + iface.gatewayaddress + " - " + iface.address + " DELTASEC=" + delta);
				}
			}		
		} catch (Exception e) {
			user.errorLog("EMS CLOCK POLLING EXCEPTION: " + e.getMessage());
		}
	}
	
	/**
	 * get EMS interface address (modbus) or probable address (aprox.)
	 *
	 * @param SensorCache sensor object
	 * 
	 * @return short id
	 */
	public static int getInterfaceAddress(SensorCache sensor) {
		// return address if available
		if (sensor.interfaceaddress > 0)
			return sensor.interfaceaddress;
		
		// return probable (aprox) address of the interface
		return sensor.address - (sensor.address % 10);
	}
	
	/******************************/
	/* buffer decoder and encoder */
	/******************************/
	
	
	private static long toLong(byte[] data, int index) { // 32-bit counters are unsigned
		return (decodeInteger(data, index, 4, false)).longValue();
	}
	
	public static int toInteger(byte[] data, int index) {
		return (decodeInteger(data, index, 2, false)).intValue();
	}
	
	private static int toIntegerSigned(byte[] data, int index) {
		return (decodeInteger(data, index, 2, true)).intValue();
	}
	
	public static String toLongString(byte[] data, int index, int divideby, boolean signed) {
		long val = decodeInteger(data, index, 4, signed).longValue();

		return Long.toString(val);
	}
	
	private static String toLongString(Integer val, int digits, int decimals, boolean signed) {
		if ((val == null) || (val == Integer.MIN_VALUE))
			return "-";
		
		if (((int) Math.log10(Math.abs(val))) >= (digits + decimals))
			return "###";
		
		if (val == 0)
			return "0";
		else if (val > 0) {
			String s = Double.toString((double) val / Math.pow(10, decimals));
			if (s.length() > digits+1) {
				if (s.charAt(digits) == '.')
					return s.substring(0, digits);
				else
					return s.substring(0, digits+1);
			} else {
				return s;
			}
		} else {
			String s = Double.toString((double) val / Math.pow(10, decimals));
			if (s.length() > digits+2) {
				if (s.charAt(digits+1) == '.')
					return s.substring(0, digits+1);
				else
					return s.substring(0, digits+2);
			} else {
				return s;
			}
		}
	}
	
	/**
	 * get integer as string multiplied by scale
	 *
	 * @param data byte array
	 * @param index position in data
	 * @param scale multiplier
	 * 
	 * @return string representation
	 */
	
	public static String toIntegerString(byte[] data, int index, int scale) {
		int val = decodeInteger(data, index, 2, false).intValue();
		
		if ((data[index] == (byte) 0x80) && (data[index+1] == 0))
			return "";
		
		return Integer.toString(val * scale);
	}
	
	/**
	 * get integer as string divided or multiplied by some scale
	 *
	 * @param data byte array
	 * @param index position in data
	 * @param digits maximum digits before comma
	 * @param decimals digits after comma
	 * @param divideby divide if > 0, multiply if < 0
	 * 
	 * @return string representation
	 */
	private static String toIntegerString(byte[] data, int index, int digits, int decimals, int divideby, boolean signed) {
		int val;
		
		if (divideby > 0)
			val = decodeInteger(data, index, 2, signed).intValue() / divideby;
		else
			val = decodeInteger(data, index, 2, signed).intValue() * (-divideby);
		
		if ((data[index] == (byte) 0x80) && (data[index+1] == 0))
			return "";
		
		if (((int) Math.log10(Math.abs(val))) >= (digits + decimals))
			return "###";
		
		if (val == 0)
			return "0";
		else if (val > 0) {
			String s = Double.toString((double) val / Math.pow(10, decimals));
			if (s.length() > digits+1) {
				if (s.charAt(digits) == '.')
					return s.substring(0, digits);
				else
					return s.substring(0, digits+1);
			} else {
				return s;
			}
		} else {
			String s = Double.toString((double) val / Math.pow(10, decimals));
			if (s.length() > digits+2) {
				if (s.charAt(digits+1) == '.')
					return s.substring(0, digits+1);
				else
					return s.substring(0, digits+2);
			} else {
				return s;
			}
		}
	}
	
	private static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed) {
		try {
			byte[] d = (((index == 0) && (length == 0)) ? data : Arrays.copyOfRange(data, index, index+length));
			
			if (signed) {
				if ((d[0] & 0x80) != 0) {
					d[0] &= 0x7F;
					return new BigInteger(-1, d);
				} else {
					return new BigInteger(d);
				}
			} else {
				return new BigInteger(1, d);
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	private static String toHexString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		String s;
		
		try {
			for (int i=0; i<data.length; i++) {
				s = Integer.toHexString(data[i] & 0xFF).toUpperCase();
				
				if (s.length() == 1)
					sb.append('0');
				
				sb.append(s);
			}
			
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * check if value at position data.size == [0x80, 0x00, etc..] is valid
	 *
	 * @param data byte array
	 * @param index position in data byte array
	 * @param length int & long values
	 * 
	 * @return true=good, false=bad/invalid
	 */
	private static boolean isValid(byte[] data, int offset, int length) {
		try {
			if (data[offset] == (byte) 0x80) {
				for (int i=offset+1; i<offset+length; i++)
					if (data[i] != 0x00)
						return true;
				
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
