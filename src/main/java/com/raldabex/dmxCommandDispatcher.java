package com.raldabex;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

// Sends the levels SystemState holds for DMX server i (channels 1000*i+1 .. 1000*i+512) to the server:
// - dmxServersIP/Port: one TCP connection, kept open. At start SystemState.dmxBusStatus reads the server's levels
//   and merge flags. Then, on every change and at least every 5 s, two frames of 514 bytes:
//   171, 0 (start code), 512 levels 0..255   and   178, 0, 512 merge flags (1 = the server's own input drives the channel)
// - dmxServersComm: the same levels frame written to the CommPort; no merge.
// - dmxServersId (a DMX module of a Domino/Contatto I/O server, "server.o<address>"): each changed channel goes
//   to the driver as SystemState.ioSet("<server.o<address>>.<channel>", level | "off"); no merge.
// Merge requests (mode -2) become -3 and unmerge requests (-4) become 0 once sent; buses without merge set them to 0.
class dmxCommandDispatcher extends Thread {
	private static final int SET_LEVELS = 171, SET_MERGE = 178;

	public long heartbeat = 0;
	public boolean quit = false;
	public boolean initialized = false;
	private int dmxIndex;

	dmxCommandDispatcher(int i) {
		dmxIndex = i;
		heartbeat = System.currentTimeMillis();
	}

	public void run() {
		String name = Configuration.getDMXName(dmxIndex);
		InetSocketAddress tcp = Configuration.dmxServersTCPSocket.elementAt(dmxIndex);
		String comm = Configuration.dmxServersComm.elementAt(dmxIndex);
		String device = Configuration.dmxServersDeviceId.elementAt(dmxIndex);
		int offset = dmxIndex * 1000;
		byte[] levels = new byte[514], merge = new byte[514];
		int[] sent = new int[513];
		Socket socket = null;
		OutputStream out = null;
		levels[0] = (byte) SET_LEVELS;
		merge[0] = (byte) SET_MERGE;
		try {
			if (tcp != null) {
				if (!SystemState.dmxBusStatus(dmxIndex)) {
					raldabex.errorLog("dmxCommandDispatcher - DMX server not reachable [" + name + "]");
					return;
				}
				socket = new Socket();
				socket.connect(tcp, 3000);
				socket.setTcpNoDelay(true);
				out = socket.getOutputStream();
			} else SystemState.dmxClearMergeStatus(offset + 1, offset + 512);
			for (int ch = 1; ch <= 512; ch++) sent[ch] = SystemState.dmxGet(offset + ch);
			initialized = true;
			raldabex.messageLog("dmxCommandDispatcher - started [" + name + "]");
			try {
				userCode.DmxStartupEvent(dmxIndex);
			} catch (Exception e) {
				raldabex.errorLog("dmxCommandDispatcher - Exception in user event call: DmxStartupEvent(" + dmxIndex + ") - " + e);
			}
			if (dmxIndex > 0) events.eventsExec("DMXSTART" + dmxIndex, 0, 0, null);
			else events.eventsExec("DMXSTART", 0, 0, null);
			events.eventsExec("DMXSTART" + name, 0, 0, null);
			long stamp = 0, sendTime = 0;
			boolean first = true;
			while (!quit) {
				long last = stamp;
				heartbeat = System.currentTimeMillis();
				stamp = SystemState.dmxDispatchWait(stamp, 1000);
				boolean changed = first, merged = false;
				for (int ch = 1; ch <= 512; ch++) {
					int c = offset + ch, mode = SystemState.dmxGetMode(c);
					boolean update = first || SystemState.dmxTimeGet(c) > last;
					if (tcp == null) {
						if (mode != 0) SystemState.dmxSetMode(c, 0);
					} else {
						byte m = (byte) (mode == -2 || mode == -3 ? 1 : 0);
						merged |= m == 1;
						if (merge[ch + 1] != m) {
							merge[ch + 1] = m;
							changed = true;
						}
					}
					if (!update) continue;
					int v = Math.max(0, SystemState.dmxGet(c));
					if (device != null) {
						if (v != sent[ch] || first) {
							sent[ch] = v;
							if (!first) SystemState.ioSet(device + "." + ch, v == 0 ? "off" : Integer.toString(v));
						}
					} else {
						byte b = (byte) Math.max(0, Math.min(255, userCode.DmxFilter(c, v, false)));
						if (levels[ch + 1] != b) {
							levels[ch + 1] = b;
							changed = true;
						}
					}
				}
				first = false;
				Configuration.dmxBusMerged[dmxIndex] = merged;
				if (device != null || !changed && heartbeat - sendTime < 5000) continue;
				if (out != null) {
					out.write(levels);
					out.write(merge);
					out.flush();
					for (int ch = 1; ch <= 512; ch++) {
						int mode = SystemState.dmxGetMode(offset + ch);
						if (mode == -2 && merge[ch + 1] == 1) SystemState.dmxSetMode(offset + ch, -3);
						else if (mode == -4 && merge[ch + 1] == 0) SystemState.dmxSetMode(offset + ch, 0);
					}
				} else if (util.writeCommBytes(comm, levels) != levels.length) {
					raldabex.errorLog("dmxCommandDispatcher - write error [" + name + "]");
					break;
				}
				sendTime = heartbeat;
			}
		} catch (Exception e) {
			raldabex.errorLog("dmxCommandDispatcher - Exception [" + name + "] - " + e);
		} finally {
			initialized = false;
			Configuration.dmxBusMerged[dmxIndex] = false;
			try { if (socket != null) socket.close(); } catch (Exception e) {}
		}
		raldabex.messageLog("dmxCommandDispatcher - ended [" + name + "]");
	}
}
