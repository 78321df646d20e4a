package com.raldabex;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writer thread for the serial port of an I/O server: a CommPort of Type "io" (Id "hwgio_<server>")
 * has no port of its own, so what is written to it waits on Configuration.CommPortsQueueTx and this
 * thread sends it, as is, over the server's socket in SystemState.ioServersSocket.
 */
public class ioCommWriter extends Thread {

	volatile long heartbeat;
	volatile boolean quit = false;

	private int ioIndex;

	ioCommWriter(int i) {
		ioIndex = i;
	}

	public void run() {
		String name = Configuration.ioServersName.elementAt(ioIndex);
		ArrayBlockingQueue<byte[]> txqueue = null;
		for (int k = 0; k < Configuration.CommPorts.size(); k++)
			if (Configuration.CommPortsType.elementAt(k).intValue() == 1 && Configuration.CommPortsId.elementAt(k).equalsIgnoreCase("hwgio_" + name)) {
				txqueue = Configuration.CommPortsQueueTx.elementAt(k);
				break;
			}
		if (txqueue == null) {
			raldabex.errorLog("ioCommWriter - no comm port for this I/O server [" + name + "]");
			return;
		}
		raldabex.messageLog("ioCommWriter - started [" + name + "]");
		heartbeat = System.currentTimeMillis();
		while (!quit)
			try {
				byte[] data = txqueue.poll(1, TimeUnit.SECONDS);
				heartbeat = System.currentTimeMillis();
				if (data != null) {
					Socket socket = SystemState.ioServersSocket[ioIndex];
					if (socket == null) {
						raldabex.errorLog("ioCommWriter - no connection, " + data.length + " bytes dropped [" + name + "]");
						continue;
					}
					synchronized (socket) {
						OutputStream out = socket.getOutputStream();
						out.write(data);
						out.flush();
					}
				}
			} catch (Exception e) {
				raldabex.errorLog("ioCommWriter - Exception in thread loop [" + name + "] - " + e);
				quit = true;
			}
		raldabex.messageLog("ioCommWriter - quit [" + name + "]");
	}
}
