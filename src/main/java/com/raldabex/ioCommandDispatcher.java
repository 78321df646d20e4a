/*
 * Runs one loop per I/O server that takes queued commands and delivers each in turn. It registers
 * itself in SystemState before taking any item and clears that entry on exit. Polling with a
 * one-second timeout keeps the heartbeat fresh while idle and lets a set quit flag end the loop
 * within about a second.
 */
package com.raldabex;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Command thread of one I/O server: takes the "name=value" items that SystemState.ioSet queues on
 * Configuration.ioQueueTx and hands each to the running drivers.<type>.Driver (command), or, for
 * a server whose monitor keeps a socket in SystemState.ioServersSocket, writes it to that socket
 * as a "name=value" line.
 */
public class ioCommandDispatcher extends Thread {

	volatile long heartbeat;
	volatile boolean quit = false;

	private int ioIndex;

	ioCommandDispatcher(int i) {
		ioIndex = i;
	}

	public void run() {
		String name = Configuration.ioServersName.elementAt(ioIndex);
		ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		if (ioqtx == null) {
			raldabex.errorLog("ioCommandDispatcher - no command queue [" + name + "]");
			return;
		}
		SystemState.ioServersCommandDispatcherThreadSet(ioIndex, this);
		raldabex.messageLog("ioCommandDispatcher - started [" + name + "]");
		heartbeat = System.currentTimeMillis();
		// An exception while dispatching is logged and the loop goes on with the next item; only
		// quit ends it.
		while (!quit)
			try {
				String item = ioqtx.poll(1, TimeUnit.SECONDS);
				heartbeat = System.currentTimeMillis();
				if (item != null)
					dispatch(name, item);
			} catch (Exception e) {
				raldabex.errorLog("ioCommandDispatcher - Exception in thread loop [" + name + "] - " + e);
			}
		// Clearing only its own entry leaves a newer dispatcher registered for the same server
		// index in place.
		if (SystemState.ioServersCommandDispatcherThreadGet(ioIndex) == this)
			SystemState.ioServersCommandDispatcherThreadSet(ioIndex, null);
		raldabex.messageLog("ioCommandDispatcher - quit [" + name + "]");
	}

	private void dispatch(String name, String item) throws Exception {
		Object monitor = SystemState.ioServersMonitorThreadGet(ioIndex);
		// The driver is looked up again for each item, so a driver restarted by ioMonitor is used
		// without restarting this thread.
		driverBase driver = monitor instanceof ioMonitor ? ((ioMonitor) monitor).driver : null;
		if (driver != null) {
			// The split is at the first '=': "relay1=on" gives ("relay1", "on"), "reset" gives
			// ("reset", ""), and "a=b=c" gives ("a", "b=c").
			int eq = item.indexOf('=');
			try {
				driver.command(eq < 0 ? item : item.substring(0, eq), eq < 0 ? "" : item.substring(eq + 1));
			} catch (Throwable e) {
				raldabex.errorLog("ioCommandDispatcher - Exception in driver command " + item + " [" + name + "] - " + e);
			}
			// Once a driver exists, the item never goes to the socket, even when command() throws.
			return;
		}
		Socket socket = SystemState.ioServersSocket[ioIndex];
		if (socket == null) {
			raldabex.errorLog("ioCommandDispatcher - no driver running, command dropped: " + item + " [" + name + "]");
			return;
		}
		// The lock on the socket object is the one ioCommWriter also takes, so a command line and
		// queued comm bytes are not interleaved on the wire.
		synchronized (socket) {
			OutputStream out = socket.getOutputStream();
			out.write((item + "\r\n").getBytes("UTF-8"));
			out.flush();
		}
	}
}
