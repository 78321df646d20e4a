/*
 * Each static callback either has an empty body or returns a constant, without reading its
 * arguments, so calling any of them changes no state.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.util.HashMap;

// The default user code: userCode, Configuration, RequestProcessor and events call these statics directly.
// Every callback leaves things as they are; userCommand/userSubmit return the "### userBase ###" mark, which
// tells Configuration that no user command handler is present (userCommandMode stays 0).
public class user extends userBase
	{
	private static final String NONE="### userBase ###";

	public static String getUserVersion() { return("default"); }

	/**
	 * The overloads differ only in how much session and user context they receive; every one
	 * returns NONE for any arguments, null included.
	 */
	public static String userCommand(String rem, String id) { return(NONE); }
	public static String userCommand(String userid, String rem, String id) { return(NONE); }
	public static String userCommand(String session, String userid, String rem, String id) { return(NONE); }
	public static String userSubmit(String session, String userid, String name, HashMap<String,String> fields) { return(NONE); }
	public static int virtualRemote(String rem, String id) { return(0); } // 0: not handled, <0: handled without log

	/**
	 * The event hooks from here to logoutEvent have empty bodies, except the value-returning ones
	 * below.
	 */
	public static void StartupEvent() {}
	public static void haActiveEvent(boolean active) {}
	public static void DmxStartupEvent(int serverIndex) {}
	public static void IOStartupEvent(int serverIndex) {}
	public static void TimeEvent(long time) {}
	public static void SunPositionEvent(int azimuth, int elevation) {}
	/**
	 * Returns -1 whatever power is passed in; CameraCommandEvent likewise always returns -1.
	 */
	public static int PowerEvent(int power) { return(-1); }
	public static void DmxEvent(int channel, int state) {}
	public static void IOEvent(String name, String value) {}
	public static void varEvent(String name, String value) {}
	public static void SlimPowerEvent(int index, int power) {}
	public static void CameraMotionEvent(String eventName, long remoteTime) {}
	public static void CameraViewEvent(String camera, boolean active) {}
	public static int CameraCommandEvent(String function, String action, String camera) { return(-1); }
	public static void LocationEvent(long MAC, InetAddress address, int zoneId) {}
	public static void LocationBeaconEvent(String session, String address, String userid, String zone, String distance, boolean background) {}
	public static void LocationGeoEvent(String session, String address, String userid, double lat, double lon, double alt, double speed, double course, double ah, double av, double as, double ac, boolean background) {}
	public static void SlimStatusEvent(int index, int status) {}
	public static void SlimVolumeEvent(int index, int volume) {}
	public static void IREvent(boolean received, int irtransid, String event) {}
	/**
	 * Returns true for any timer name and state; PBXCallEvent also returns true for every call.
	 */
	public static boolean UserTimerEvent(String name, boolean active) { return(true); }
	/**
	 * Returns null for any query; WebRootRequestEvent and ModbusEvent also return null whatever
	 * they are given.
	 */
	public static String httpCallEvent(String host, boolean secure, String query) { return(null); }
	/**
	 * Neither stream is read, written or closed here.
	 */
	public static void httpRawEvent(String host, boolean secure, String version, String httpmethod, boolean gzip, String contenttype, String query, String session, String userid, BufferedOutputStream out, BufferedInputStream in) {}
	public static void SysLogEvent(String host, String log) {}
	public static boolean PBXCallEvent(String host, String caller, String called) { return(true); }
	public static String WebRootRequestEvent(InetAddress addr, boolean secure, String useragent) { return(null); }
	public static void DaylightEvent(boolean day) {}
	public static void programTimerEvent(String name) {}
	public static void SchedulerEvent(String groupname, String schedulename) {}
	public static byte[] ModbusEvent(String name, InetAddress addr, int unitid, byte[] pdu) { return(null); }
	public static void uiClearEvent(String session) {}
	public static void pageEvent(String address, String session, String userid, String project, String page) {}
	public static void loginEvent(String address, String session, String userid) {}
	public static void logoutEvent(String address, String session, String userid, boolean reset) {}
	/**
	 * Returns state unchanged. dmxCommandDispatcher calls it with reverse false on each changed
	 * level and clamps the result, so 300 becomes 255 and -5 becomes 0. dmxMonitor calls it with
	 * reverse true on a read-back byte from 0 to 255, so a read-back 200 against a stored 180 is
	 * set as 200.
	 */
	public static int DmxFilter(int channel, int state, boolean reverse) { return(state); }
	}
