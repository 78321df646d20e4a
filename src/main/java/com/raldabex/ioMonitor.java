package com.raldabex;

import java.util.HashMap;

/**
 * Monitor thread of one I/O server, started and watched by the main loop: it runs the driver
 * chosen by the configured type until quit is set or the driver ends. The driver refreshes
 * heartbeat; dispatcher and comm ask the main loop for an ioCommandDispatcher or ioCommWriter on
 * the server's socket.
 */
public class ioMonitor extends Thread {

	volatile long heartbeat;
	volatile boolean quit = false;
	volatile boolean dispatcher = false;
	volatile boolean comm = false;

	/**
	 * The running drivers.<type>.Driver, read by ioCommandDispatcher.
	 */
	volatile driverBase driver = null;

	private int ioIndex;

	ioMonitor(int i) {
		ioIndex = i;
	}

	public void run() {
		String name = Configuration.ioServersName.elementAt(ioIndex);
		int type = Configuration.ioServersType.elementAt(ioIndex).intValue();
		SystemState.ioServersMonitorThreadSet(ioIndex, this);
		try {
			switch (type) {
			case Configuration.DUMMY:
				new DummyIO().monitor(ioIndex, this);
				break;
			case Configuration.TECNOALARM:
				new TecnoalarmDriver().monitor(ioIndex, this);
				break;
			case Configuration.SIP:
				new SIP().monitor(ioIndex, this);
				break;
			case Configuration.AXISDEC:
				new AxisDecoder().monitor(ioIndex, this);
				break;
			case Configuration.DOMINO:
				new Domino().monitor(ioIndex, this);
				break;
			case Configuration.CONTATTO:
				new Contatto().monitor(ioIndex, this);
				break;
			case Configuration.MODBUS:
				new Modbus().monitor(ioIndex, this);
				break;
			case Configuration.SYSTEM:
				new SystemStatus().monitor(ioIndex, this);
				break;
			case Configuration.USERDRIVER:
				userDriver(name);
				break;
			default:
				// the driver of this type is not part of this build: report once and stay idle
				raldabex.errorLog("ioMonitor - no driver for type " + Configuration.ioServersTypeName.elementAt(ioIndex) + " [" + name + "]");
				while (!quit) {
					heartbeat = System.currentTimeMillis();
					pause(1000);
				}
			}
		} catch (Throwable e) {
			raldabex.errorLog("ioMonitor - Exception [" + name + "] - " + e);
		} finally {
			if (SystemState.ioServersMonitorThreadGet(ioIndex) == this)
				SystemState.ioServersMonitorThreadSet(ioIndex, null);
		}
	}

	/**
	 * Runs drivers.<type>.Driver: init, loop while it returns true, end, and again after a pause
	 * until quit. Queued commands reach command() through an ioCommandDispatcher thread.
	 */
	private void userDriver(String name) {
		String type = Configuration.ioServersTypeName.elementAt(ioIndex);
		driverBase d;
		try {
			d = (driverBase) Class.forName("drivers." + type + ".Driver").getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			raldabex.errorLog("ioMonitor - driver " + type + " not loaded [" + name + "] - " + e);
			return;
		}
		driver = d;
		PluginsWrapper.register(name, Configuration.USERDRIVER, d);
		raldabex.messageLog("ioMonitor - started [" + name + "]");
		ioCommandDispatcher commands = null;
		while (!quit) {
			SystemState.ioServersInitializedSet(ioIndex, false);
			boolean running = false;
			heartbeat = System.currentTimeMillis();
			try {
				running = d.init(name, config());
			} catch (Throwable e) {
				raldabex.errorLog("ioMonitor - Exception in driver init [" + name + "] - " + e);
			}
			if (running) {
				SystemState.ioServersInitializedSet(ioIndex, true);
				if (commands == null || !commands.isAlive()) {
					commands = new ioCommandDispatcher(ioIndex);
					commands.heartbeat = Long.MAX_VALUE;
					commands.setDaemon(true);
					commands.start();
				}
				try {
					userCode.IOStartupEvent(ioIndex);
				} catch (Exception e) {
					raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
				}
				events.eventsExec(ioIndex > 0 ? "IOSTART" + ioIndex : "IOSTART", 0, 0, null);
				events.eventsExec("IOSTART" + name, 0, 0, null);
				try {
					while (!quit) {
						heartbeat = System.currentTimeMillis();
						if (!d.loop())
							break;
					}
				} catch (Throwable e) {
					raldabex.errorLog("ioMonitor - Exception in thread loop [" + name + "] - " + e);
				}
			} else
				raldabex.errorLog("ioMonitor - failed to initialize [" + name + "]");
			SystemState.ioServersInitializedSet(ioIndex, false);
			heartbeat = System.currentTimeMillis();
			try {
				d.end();
			} catch (Throwable e) {
				raldabex.errorLog("ioMonitor - Exception in driver end [" + name + "] - " + e);
			}
			for (int t = 0; t < 10 && !quit; t++) {
				heartbeat = System.currentTimeMillis();
				pause(1000);
			}
		}
		if (commands != null)
			commands.quit = true;
		raldabex.errorLog("ioMonitor - quit [" + name + "]");
	}

	/**
	 * host, port, user, password (when set) and comm (when the server is on a comm port), then every
	 * ioServersOptions item "key=value" with the key lower-cased; a bare key is "true".
	 */
	private HashMap<String,String> config() {
		HashMap<String,String> c = new HashMap<String,String>();
		String host = Configuration.ioServersHost.elementAt(ioIndex);
		c.put("host", host == null ? "" : host);
		c.put("port", String.valueOf(Configuration.ioServersPort.elementAt(ioIndex)));
		String s = Configuration.ioServersUser.elementAt(ioIndex);
		if (s != null && s.length() > 0)
			c.put("user", s);
		s = Configuration.ioServersPassword.elementAt(ioIndex);
		if (s != null && s.length() > 0)
			c.put("password", s);
		s = Configuration.ioServersComm.elementAt(ioIndex);
		if (s != null)
			c.put("comm", s);
		s = Configuration.ioServersOptions.elementAt(ioIndex);
		if (s != null)
			for (String item : s.split(",")) {
				int eq = item.indexOf('=');
				String key = (eq < 0 ? item : item.substring(0, eq)).trim().toLowerCase();
				if (key.length() > 0)
					c.put(key, eq < 0 ? "true" : item.substring(eq + 1).trim());
			}
		return c;
	}

	private void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
