package com.raldabex;

/**
 * Finds the I/O drivers of the drivers.<type> packages: an ioServersType that no built-in driver
 * takes is a driver when drivers.<type>.Driver extends driverBase. Its optional static fields
 * DEFAULTSOCKETPORT, COMMANDSQUEUESIZE, SHUTDOWNWHENSLAVE and WEBOBJECTS give the server's
 * defaults.
 */
public class DriversWrapper {

	private static final int DEFAULTCOMMANDSQUEUESIZE = 256;

	private static Class<?> driverClass(String type) {
		try {
			if (type == null || !type.matches("\\w+"))
				return null;
			Class<?> c = Class.forName("drivers." + type + ".Driver");
			return driverBase.class.isAssignableFrom(c) ? c : null;
		} catch (Throwable e) {
			return null;
		}
	}

	private static Object staticField(String type, String field) {
		try {
			return driverClass(type).getField(field).get(null);
		} catch (Throwable e) {
			return null;
		}
	}

	static boolean isDriver(String type) {
		return driverClass(type) != null;
	}

	static int myDefaultSocketPort(String type) {
		Object o = staticField(type, "DEFAULTSOCKETPORT");
		return o instanceof Integer ? ((Integer) o).intValue() : 0;
	}

	static int myCommandsQueueSize(String type) {
		Object o = staticField(type, "COMMANDSQUEUESIZE");
		return o instanceof Integer ? ((Integer) o).intValue() : DEFAULTCOMMANDSQUEUESIZE;
	}

	static boolean myShutdownWhenSlave(String type) {
		Object o = staticField(type, "SHUTDOWNWHENSLAVE");
		return o instanceof Boolean ? ((Boolean) o).booleanValue() : true;
	}

	static void register(String name, String type) {
		Object o = staticField(type, "WEBOBJECTS");
		if (o instanceof String[])
			Configuration.addWebObjects(type, (String[]) o);
	}
}
