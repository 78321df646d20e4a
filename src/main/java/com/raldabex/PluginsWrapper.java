package com.raldabex;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Running driver objects by I/O server name, as the drivers register themselves when their monitor
 * starts (DummyIO 23, Domino 8, Contatto 16, TecnoalarmDriver 51, drivers.* 100). It routes UI keys
 * "<server>.<id>" to the driver's keypad or user handler, and ioSet commands of a server without a
 * command queue to the driver's command().
 */
public class PluginsWrapper {

	private static Hashtable<String, Object> drivers = new Hashtable<String, Object>();
	private static Hashtable<String, Integer> types = new Hashtable<String, Integer>();

	static void register(String srv, int type, Object driver) {
		drivers.put(srv.toLowerCase(), driver);
		types.put(srv.toLowerCase(), Integer.valueOf(type));
	}

	/**
	 * The data-point layout of a security panel server, as the SECURITY event reads it: 2 is
	 * program.N.status/alarm (Tecnoalarm); 0 is not a known panel.
	 */
	static int getPlugInType(String name) {
		Integer type = name == null ? null : types.get(name.toLowerCase());
		if (type != null && type.intValue() == Configuration.TECNOALARM)
			return 2;
		return 0;
	}

	/**
	 * Returns the handler's answer, or null when the key is not for a registered driver or the
	 * driver does not handle it.
	 */
	static String interceptUserKeys(String session, String user, String name, String value, HashMap<String,String> fields) {
		if (name == null)
			return null;
		int dot = name.indexOf('.');
		Object driver = drivers.get((dot < 0 ? name : name.substring(0, dot)).toLowerCase());
		if (driver == null)
			return null;
		String rest = dot < 0 ? "" : name.substring(dot + 1);
		String id = rest;
		if (fields == null && value != null && value.length() > 0)
			id = rest.length() == 0 ? value : rest + "." + value;
		try {
			if (driver instanceof driverBase)
				return ((driverBase) driver).user(session, user, id, fields);
			if (driver instanceof TecnoalarmDriver)
				return ((TecnoalarmDriver) driver).keypad(session, user, id.substring(id.lastIndexOf('.') + 1)) == -1 ? "" : null;
			if (driver instanceof DummyIO)
				return id.toLowerCase().startsWith("temp.") ? ((DummyIO) driver).keypad(id) : null;
			// Domino and Contatto keys start with a module address
			if (!id.split("[.]+")[0].matches("\\d+"))
				return null;
			if (driver instanceof Domino)
				return ((Domino) driver).keypad(id);
			if (driver instanceof Contatto)
				return ((Contatto) driver).keypad(id);
		} catch (Exception e) {
			raldabex.errorLog("User key exception: " + name + "=" + value + " - " + e);
		}
		return null;
	}

	static boolean checkIoQueueTx(String servername) {
		return drivers.get(servername.toLowerCase()) instanceof driverBase;
	}

	static void interceptIoQueueTx(String servername, String name, String value) {
		Object driver = drivers.get(servername.toLowerCase());
		if (driver instanceof driverBase)
			((driverBase) driver).command(name, value);
	}
}
