package com.raldabex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

// Reads back the levels of a DMX server while some of its channels are merged (Configuration.dmxBusMerged, kept by
// dmxCommandDispatcher): every 200 ms it sends the datagram [172] to dmxServersIP:dmxServersPort+1 and expects one
// datagram of 513 bytes (start code, 512 output levels). Merged channels (mode -3) take the level read through
// SystemState.dmxSetWhenMerged. Buses without a UDP address (serial, I/O server modules) have nothing to read back.
class dmxMonitor extends Thread {
	private static final int GET_LEVELS = 172;

	public long heartbeat = 0;
	public volatile boolean quit = false;
	private int dmxIndex;

	dmxMonitor(int i) {
		dmxIndex = i;
		heartbeat = System.currentTimeMillis();
	}

	public void run() {
		String name = Configuration.getDMXName(dmxIndex);
		InetSocketAddress udp = Configuration.dmxServersUDPSocket.elementAt(dmxIndex);
		int offset = dmxIndex * 1000, failures = 0;
		byte[] buf = new byte[1024];
		DatagramSocket socket = null;
		raldabex.messageLog("dmxMonitor - started [" + name + "]");
		try {
			if (udp != null) {
				socket = new DatagramSocket();
				socket.connect(udp);
				socket.setSoTimeout(1000);
			}
			while (!quit) {
				heartbeat = System.currentTimeMillis();
				if (socket == null || !Configuration.dmxBusMerged[dmxIndex]) {
					Thread.sleep(500);
					continue;
				}
				socket.send(new DatagramPacket(new byte[] { (byte) GET_LEVELS }, 1));
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					if (++failures >= 10) {
						raldabex.errorLog("dmxMonitor - no answer from DMX server [" + name + "]");
						break;
					}
					continue;
				}
				if (p.getLength() != 513) continue;
				failures = 0;
				for (int ch = 1; ch <= 512; ch++) {
					int c = offset + ch;
					if (SystemState.dmxGetMode(c) == -3) {
						int v = userCode.DmxFilter(c, buf[ch] & 0xFF, true);
						if (v != SystemState.dmxGet(c)) SystemState.dmxSetWhenMerged(c, v);
					}
				}
				Thread.sleep(200);
			}
		} catch (Exception e) {
			raldabex.errorLog("dmxMonitor - Exception [" + name + "] - " + e);
		} finally {
			if (socket != null) socket.close();
		}
		raldabex.messageLog("dmxMonitor - ended [" + name + "]");
	}
}
