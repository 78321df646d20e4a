package com.raldabex;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class SystemState {
	
	// Private constants

	private static final Executor exec = Executors.newCachedThreadPool();

	
	// Private system state

	private static Object timeStampMonitor = new Object();
	private static Object pbxSyncMonitor = new Object();
	private static Object httpCallSyncMonitor = new Object();
	public static long timeStamp = 0;
	private static Hashtable<String,Device> devices = new Hashtable<String,Device>();
		
	// Private UI state
	
	private static Hashtable<String, Hashtable<String,UIObject>> uiSessionObjects = new Hashtable<String, Hashtable<String,UIObject>>();
	private static Hashtable<String, Long> uiSessionTime = new Hashtable<String, Long>();
	private static Hashtable<String, String> uiSessionPage = new Hashtable<String, String>();
	
	// Location tracking state
	
	private static Vector<Long> locationMAC = new Vector<Long>();
	private static Vector<InetAddress> locationIP = new Vector<InetAddress>();
	private static Vector<Integer> locationZoneId = new Vector<Integer>();
	private static Vector<String> locationSub = new Vector<String>();
	private static Vector<Long> locationZoneTime = new Vector<Long>();
	
	private static Hashtable<String, String> locationBeaconUserZone = new Hashtable<String, String>();
	private static Hashtable<String, String> locationBeaconSessionZone = new Hashtable<String, String>();
	private static long locationBeaconHousekeepingTimemillis = 0;
	
	// PBX call memory

	private static String [][] pbxCallData = new String[10][4];
	private static int pbxCallIndex = 0;

	
	
	// User timers
	
	private static Hashtable<String, RaldabexTimer> userTimers = new Hashtable<String, RaldabexTimer>();
	
	public static void userTimerStoreAll() throws Exception {
		Properties p = new Properties();
		Enumeration<RaldabexTimer> e = userTimers.elements();
		while (e.hasMoreElements()) {
			RaldabexTimer ht = e.nextElement();
			p.setProperty(ht.getName(), ht.toString());
		}
		util.safePropertiesStore (p, "timers.data");
		haFilesChangeNotify();
	}
	
	public static int userTimerSet(final String name, final Integer hour, final Integer min, final Integer duration, final String days) {
		boolean [] ba = {true,true,true,true,true,true,true};
		try {
			synchronized(timeStampMonitor) {
				timeStamp = currentTimeUnique();
				RaldabexTimer ht = userTimers.get(name);				
				if (days != null && !days.equals("0000000")) {
					boolean nodays = true;
					for (int d=0; d<7; d++) {
						if (days.indexOf(Integer.toString(d+1)) != -1) {
							nodays = false;
						} else ba[d] = false;
					}
					if (nodays) return 0;
				}
				if ((hour != null && (hour < 0 || hour > 23)) ||
					(min != null && (min < 0 || min > 59)) || 
					(duration != null && (duration < 0 || duration > 1439))) {
					return 0;	
				}
				ht.RaldabexTimerSet(
					hour != null ? hour : ht.getHour(),
					min != null ? min : ht.getMin(),
					duration != null ? duration : ht.getDuration(),					
					days != null ? ba : ht.getDays(), 
					timeStamp);
				userTimers.put(name, ht);
				userTimerStoreAll();
				timeStampMonitor.notifyAll();
			}
			return 1;			
		} catch (Exception e){
			raldabex.errorLog("userTimerSet - Generic exception [" + name + "] - " + e.getLocalizedMessage());
		}
		return 0;
	}
	
	public static int userTimerSetMode(final String name, final boolean on) {
		try {
			synchronized(timeStampMonitor) {
				RaldabexTimer ht = userTimers.get(name);
				timeStamp = currentTimeUnique();
				if (!on && ht.getState()) {
					ht.RaldabexTimerSetState(false, timeStamp);
					userCode.UserTimerEvent(name, false);
					final String s = new String (name);
					Runnable task = new Runnable() {
					    public void run() {        
					    	events.eventsExec("TIMER" + s, 0, 0, null);
				        }	
					};
					exec.execute(task);			
				}
				ht.RaldabexTimerSetMode(on, timeStamp);
				userTimers.put(name, ht);
				userTimerStoreAll();
				timeStampMonitor.notifyAll();
			}
			return 1;			
		} catch (Exception e){
			raldabex.errorLog("userTimerSetMode - Generic exception [" + name + "] - " + e.getLocalizedMessage());
		}
		return 0;
	}	

	public static int userTimerSetState(final String name, final boolean active) {
		RaldabexTimer ht = userTimers.get(name);
		try {
			synchronized(timeStampMonitor) {
				timeStamp = currentTimeUnique();
				ht.RaldabexTimerSetState(active, timeStamp);
				userTimers.put(name, ht);
				timeStampMonitor.notifyAll();
			}
			return 1;			
		} catch (Exception e){
			raldabex.errorLog("userTimerSetState - Generic exception [" + name + "] - " + e.getLocalizedMessage());
		}
		return 0;
	}

	public static boolean userTimerGetState(final String name) {
		try {
			return userTimers.get(name).getState();
		} catch (Exception e){}
		return false;
	}
	
	public static String[] userTimerGetDevices(final String name) {
		try {
			synchronized(timeStampMonitor) {
				return userTimers.get(name).getDevices();
			}			
		} catch (Exception e){
			raldabex.errorLog("userTimerGetDevices - Generic exception [" + name + "] - " + e.getLocalizedMessage());
		}
		return null;
	}	
	
	public static Vector<String> userTimersDue(final int dow, final int hour, final int minute) {	
		try {
			Vector<String> timers = null;
			Enumeration<RaldabexTimer> e = userTimers.elements();
			while (e.hasMoreElements()) {
				RaldabexTimer ht = e.nextElement();
				if (ht.getMode() && !ht.getState()) {
					boolean match = false;
					boolean [] days = ht.getDays();
					
					switch (dow) {
					case 1:
						match = days[6];
						break;
					case 2:
						match = days[0];
						break;
					case 3:
						match = days[1];
						break;
					case 4:
						match = days[2];
						break;
					case 5:
						match = days[3];
						break;
					case 6:
						match = days[4];
						break;
					case 7:
						match = days[5];
					}				
					if (match) {
						int t1 = 60 * ht.getHour() + ht.getMin();
						int t2 = (t1 + ht.getDuration())%1440;
						int T = 60 * hour + minute;
						
						if (t1 < t2) {
							if (T >= t1 && T < t2) {
								if (timers == null) timers = new Vector<String>();
								timers.add(ht.getName());
							}																															
						} else if (t1 > t2) {
							if (T < t2 || T >= t1) {
								if (timers == null) timers = new Vector<String>();
								timers.add(ht.getName());
							}																															
						}					
					}
				}
			}
			return timers;
		} catch (Exception e){}		
		return null;
	}
	
	public static Vector<String> userTimersPastDue(final int dow, final int hour, final int minute) {	
		try {
			Vector<String> timers = null;
			Enumeration<RaldabexTimer> e = userTimers.elements();
			while (e.hasMoreElements()) {
				RaldabexTimer ht = e.nextElement();
				if (ht.getState()) {
					boolean match = false;
					boolean [] days = ht.getDays();
					
					switch (dow) {
					case 1:
						match = days[6];
						break;
					case 2:
						match = days[0];
						break;
					case 3:
						match = days[1];
						break;
					case 4:
						match = days[2];
						break;
					case 5:
						match = days[3];
						break;
					case 6:
						match = days[4];
						break;
					case 7:
						match = days[5];
					}				
					if (!match) {
						if (timers == null) timers = new Vector<String>();
						timers.add(ht.getName());
					} else {					
						int t1 = 60 * ht.getHour() + ht.getMin();
						int t2 = (t1 + ht.getDuration())%1440;
						int T = 60 * hour + minute;
						if (t1 < t2) {
							if (!(T >= t1 && T < t2)) {
								if (timers == null) timers = new Vector<String>();
								timers.add(ht.getName());
							}																															
						} else if (t1 > t2) {
							if (T >= t2 && T < t1) {
								if (timers == null) timers = new Vector<String>();
								timers.add(ht.getName());
							}																															
						}
					}
				}
			}
			return timers;
		} catch (Exception e){}		
		return null;
	}

	
	// User location tracking	
	
	public static void locationClientSetZone(final long clientMAC, final int zoneId, final String sub, final boolean associated) {

		InetAddress ip = null;
		
		synchronized(timeStampMonitor) {
			int i = locationMAC.indexOf(clientMAC);
			
			if (i >= 0) {
				int z = locationZoneId.elementAt(i);
				String s = locationSub.elementAt(i);
				if (!associated && (z != zoneId || (sub == null ? s != null : !sub.equals(s)))) return;
				if (z != (associated ? zoneId : -1)) {
					locationZoneId.setElementAt(associated ? zoneId : -1, i);
					ip = locationIP.elementAt(i);
					if (ip != null) {
						timeStamp = SystemState.currentTimeUnique();
						locationZoneTime.setElementAt(timeStamp, i);
						timeStampMonitor.notifyAll();
					}
				}
				if (sub == null ? s != null : !sub.equals(s)) {
					locationSub.setElementAt(sub, i);
				}
			} else {
				locationMAC.add(clientMAC);
				locationIP.add(null);
				locationZoneId.add(associated ? zoneId : -1);
				locationSub.add(sub);
				locationZoneTime.add((long)0);
			}
		}
		
		final InetAddress ipf = ip;				
		final long mac = clientMAC;
		final String macstring = util.printMacAddress(clientMAC);
		final int zone = associated ? zoneId : -1;
		final String zonename = Configuration.getLocationName(zoneId);

		if (associated) {
			raldabex.messageLog("LOCATION: " + macstring + " LOCATED AT " + Configuration.getLocationName(zoneId));
		} else {
			raldabex.messageLog("LOCATION: " + macstring + " POSITION UNKNOWN");
		}
				
		Runnable task = new Runnable() {
			public void run() {
				try {
					userCode.LocationEvent(mac, ipf, zone);
					if (zone == -1) { 
						events.eventsExec("LOCATION" + macstring, 0, 0, null);
					} else {
						events.eventsExec("LOCATION" + macstring, 1, 0, zonename);
					}
				} catch (Exception e) {
					raldabex.errorLog("Exception in user event call: LocationEvent()" + e);
				}
			}
		};
		exec.execute(task);
	}
	
	public static void locationClientSetIP(final InetAddress IP) {
		
		int zone = -1;
		
		if (Configuration.Locations.size() == 0) return;
		
		long clientTrustedIp = Access.checkTrustedIP(IP);
		if (clientTrustedIp != 0) {
			return;
		} else {
			long clientMAC = util.getClientMacAddress(IP);
			if (clientMAC < 0) {
				return;  // not in the trusted list and not in DHCP/ARP tables				
			}
			
			synchronized(timeStampMonitor) {			
				int i = locationMAC.indexOf(clientMAC);
				
				if (i >= 0) {
					InetAddress ip = locationIP.elementAt(i);
					
					if (!IP.equals(ip)) {
						locationIP.setElementAt(IP, i);
						zone = locationZoneId.elementAt(i);
						if (zone >= 0) {
							locationClientSetZone(clientMAC, zone, locationSub.elementAt(i), true);
						}
					} else {
						return; // IP not changed
					}			
				} else {
					locationMAC.add(clientMAC);
					locationIP.add(IP);
					locationZoneId.add(-1);
					locationSub.add(null);
					locationZoneTime.add((long)0);
				}
			}		
		}		
	}	
	
	public static int locationClientGetZone(String mac) {
		try {
			int i = locationMAC.indexOf(Long.valueOf(util.parseMacAddress(mac)));
			if (i >= 0) return locationZoneId.elementAt(i);
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}	
	
	public static String locationClientGetZoneId(InetAddress IP) {
		try {
			int ci = locationIP.indexOf(IP);
			if (ci >= 0) {
				int z = locationZoneId.elementAt(ci);
				if (z >= 0) return Configuration.getLocationName(z);				
			}
		} catch (Exception e) {}
		return null;
	}
	
	public static void locationBeaconSetZone(final String session, final String address, final String user, final String zone, String distance) {	
		try {
			boolean changedUserZone, changedDistance;
			String key = (user + "/" + zone).toUpperCase();
			boolean background = false;
			
			if (distance != null) {
				switch (distance.charAt(0)) {
				case 'B':
					distance = distance.substring(1);
					background = true;
					break;
				case 'F':
					distance = distance.substring(1);
					break;
				default:
					return;
				}
			}
								
			if (distance != null && !distance.equalsIgnoreCase("off")) {
				String now = Long.toString(System.currentTimeMillis());
				String old = locationBeaconUserZone.put(key, distance.toUpperCase() + " " + now);
				if (old == null) {
					changedUserZone = true;
					changedDistance = true;
				} else {
					changedUserZone = false;
					changedDistance = !(old.split(" ")[0].equals(distance.toUpperCase()));
				}
				if (session != null) locationBeaconSessionZone.put(session, zone.toUpperCase() + " " + now);				
			} else {
				changedDistance = changedUserZone = locationBeaconUserZone.remove(key) != null;
				if (session != null) {
					String sz = locationBeaconSessionZone.get(session);
					if (sz != null && zone.equalsIgnoreCase(sz.split(" ")[0])) {
						locationBeaconSessionZone.remove(session);
					}
				}				
			}
			
			final boolean changedUserZoneFinal = changedUserZone;
			final boolean changedDistanceFinal = changedDistance;
			final String sessionFinal = new String (session);
			final String addressFinal = new String (address);
			final String userFinal = user.toLowerCase();
			final String zoneFinal = zone.toLowerCase();
			final String distanceFinal = distance == null ? "off" : distance.toLowerCase();
			final boolean backbroundFinal = background;
				
			Runnable task = new Runnable() {
				public void run() {
					try {
						if (changedUserZoneFinal || changedDistanceFinal) {
							userCode.LocationBeaconEvent(sessionFinal, addressFinal, userFinal, zoneFinal, distanceFinal, backbroundFinal);
						}
						if (changedUserZoneFinal) {
							events.eventsExec("LOCATIONBEACON" + userFinal + zoneFinal, 0, 0, null);
							events.eventsExec("LOCATIONBEACON" + zoneFinal, 0, 0, null);				
						}
					} catch (Exception e) {
						raldabex.errorLog("Exception in user event call: LocationBeaconEvent()" + e);
					}
				}
			};
			exec.execute(task);
		} catch (Exception e) {}
	}

	public static String locationBeaconGetZone(String session) {
		try {
			return locationBeaconSessionZone.get(session).split(" ")[0];
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String locationBeaconGetZone(String user, String zone) {
		try {
			// stored value is "DISTANCE timestamp": return the distance only
			return locationBeaconUserZone.get((user + "/" + zone).toUpperCase()).split(" ")[0];
		} catch (Exception e) {}
		return null;
	}
	
	public static boolean locationBeaconIsZoneOccupied(String zone) {
		try {
			Enumeration<String> keys = locationBeaconUserZone.keys();			
			while (keys.hasMoreElements()) {
				if (keys.nextElement().split("[/]")[1].equalsIgnoreCase(zone)) return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	public static void locationBeaconHousekeeping() {
		
		long now = System.currentTimeMillis();
		final long LOCATION_TIMEOUT_MILLIS = 24 * 60 * 60 * 1000; // 24 hours

		if (now > locationBeaconHousekeepingTimemillis + 60000) {			
			try {
				String key, ts;
				long t;
				Enumeration<String> keys = locationBeaconSessionZone.keys();
				while (keys.hasMoreElements()) {
					key = keys.nextElement();
					ts = locationBeaconSessionZone.get(key).split(" ")[1];
					t = Long.parseLong(ts);
					if (now > t + LOCATION_TIMEOUT_MILLIS) locationBeaconSessionZone.remove(key);
				}
			} catch (Exception e) {}
			
			try {
				String key, ts, value;
				long t;
				Enumeration<String> keys = locationBeaconUserZone.keys();
				while (keys.hasMoreElements()) {
					key = keys.nextElement();
					ts = locationBeaconUserZone.get(key).split(" ")[1];
					t = Long.parseLong(ts);
					if (now > t + LOCATION_TIMEOUT_MILLIS) {
						value = locationBeaconUserZone.remove(key);
						if (value != null) {
							String user = key.split("/")[0].toLowerCase();
							String zone = key.split("/")[1].toLowerCase();
							userCode.LocationBeaconEvent(null, null, user, zone, "off", false);
							events.eventsExec("LOCATIONBEACON" + user + zone, 0, 0, null);
							events.eventsExec("LOCATIONBEACON" + zone, 0, 0, null);
						}
					}
				}
			} catch (Exception e) {}
			
			locationBeaconHousekeepingTimemillis = now;
		}
	}
	
	
	// Generic HTTP call
	
	public static String httpCallSet(final String host, final boolean secure, final String query) {
		synchronized(httpCallSyncMonitor) {
			try {	
				if (query.length() <= 0) return null;
				
				try {
					String ret = userCode.httpCallEvent(host, secure, query);
					int eret = events.eventsExec("HTTP" + query, 0, 0, null);
					if (ret == null && eret == 1) {
						ret = "ack";
					}
					if (Configuration.verboseLog) {
						raldabex.messageLog("HTTP CALL [" + host + "]: " + query + " [" + ret + "]");
					}
					return ret;
				} catch (Exception e) {
					raldabex.errorLog("Exception in user event call: httpCallEvent() - " + e);
				}
			} catch (Exception e){}
			return null;
		}
	}
	
	
	// PBX calls
	
	public static boolean pbxCallSet(final String id, final String host, final String caller, final String called) {		
		
		int foundindex = -1;
		boolean settingcaller = false;
		
		synchronized(pbxSyncMonitor) {
			try {	
				if (caller != null && caller.length() > 0 && called != null && called.length() > 0) {
					final String h = new String (host);
					final String cr = new String (caller);
					final String cd = new String (called);
					Runnable task = new Runnable() {
					    public void run() {        
							try {
								boolean ret = userCode.PBXCallEvent(h, cr, cd);
								raldabex.messageLog("PBX CALL [" + h + "]: FROM: " + cr + " TO: " + cd + (ret ? " [OK]" : " [ERROR]"));
								events.eventsExec("PBX" + cr, 0, 0, cd);
							} catch (Exception e) {
								raldabex.errorLog("Exception in user event call: PBXCallEvent() - " + e);
							}
				        }	
					};
					exec.execute(task);
					return true;
				} else {
					if (caller != null && caller.length() > 0) settingcaller = true;					
					else if (called != null && called.length() > 0) settingcaller = false;					
				}
				
				for (int i=0; i<pbxCallData.length; i++) {
					if (id.equals(pbxCallData[i][0])) {
						foundindex = i;
						break;
					}
				}

				if (foundindex >= 0 && settingcaller) {
					if (pbxCallData[foundindex][3] != null) return pbxCallSet(id, host, caller, pbxCallData[foundindex][3]);
					return false;
				} else if (foundindex >= 0 && !settingcaller) {
					if (pbxCallData[foundindex][2] != null) return pbxCallSet(id, host, pbxCallData[foundindex][2], called);
					return false;
				} else if (foundindex == -1) {
					pbxCallData[pbxCallIndex][0] = new String(id);
					pbxCallData[pbxCallIndex][1] = new String(host);
					pbxCallData[pbxCallIndex][2] = settingcaller ? new String(caller) : null;
					pbxCallData[pbxCallIndex][3] = settingcaller ? null : new String(called);
					pbxCallIndex = pbxCallIndex < pbxCallData.length-1 ? pbxCallIndex+1 : 0;
					return true;					
				}
			} catch (Exception e) {}
			return false;	
		}
	}		
	
	
	// UI interface
	
	public static boolean uiClear(String session) {
		synchronized(SystemState.timeStampMonitor) {
			try {
				uiSessionPage.remove(session);
				uiSessionObjects.get(session).clear();
				uiSessionTime.remove(session);
				return true;
			} catch (Exception e) {}
		}
		return false;
	}	
	
	static void uiGarbageCollector() {
		final long lifetime = System.currentTimeMillis() - 3600000L; // one hour
		Enumeration<String> e = SystemState.uiSessionTime.keys();
		while(e.hasMoreElements()) {
			try {
				String session = e.nextElement();
				if (uiSessionTime.get(session) < lifetime) {
					uiClear(session);
				}
			} catch (Exception e1) {}
		}
	}
		
}
